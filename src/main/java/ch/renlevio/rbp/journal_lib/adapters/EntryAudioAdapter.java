/*
 * Each audio media item of an entry becomes a row with a selection checkbox, its info text and
 * either a playing or a stopped image. A row is inflated only when no view is given for reuse; its
 * child views are then kept in a ViewHolder stored as the row's tag, so later binds skip the
 * lookups. Selection is kept by the base class: each checkbox carries its media as a tag and uses
 * this adapter as its click listener.
 */
package ch.renlevio.rbp.journal_lib.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import ch.renlevio.rbp.journal_lib.R;
import ch.renlevio.rbp.journal_lib.models.EntryModel;
import ch.renlevio.rbp.journal_lib.models.MediaModel;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an adapter to list audios in a entry.
 * 
 */
public class EntryAudioAdapter extends EntryMediaAdapter {
	
	/**
	 * View holder for optimized rendering.
	 */
	private ViewHolder holder = null;
	
	/**
	 * Default ctor.
	 */
	public EntryAudioAdapter(Context context, EntryModel entry,
			List<MediaModel> medias) {
		super(context, entry, medias);
	}
	
	@Override
	public View getView(int index, View v, ViewGroup parent) {

		// get resource
		MediaModel media = getItem(index);

		// create or update view
		if (v == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.entry_audio_row, parent, false);

			// assign viewholder
			this.holder = new ViewHolder();
			this.holder.checkbox = (CheckBox) v.findViewById(R.id.list_checkbox);
			this.holder.infos = (TextView) v.findViewById(R.id.audio_infos);
			this.holder.playingImage = (ImageView) v.findViewById(R.id.image_playing);
	        this.holder.stoppedImage = (ImageView) v.findViewById(R.id.image_stopped);

			// attach view holder to view
			v.setTag(this.holder);
		} else {
			// get view holder
			this.holder = (ViewHolder) v.getTag();
		}

		// Migrate infos
		String infoString = "";
		// The info text has one line for each value in the media's JSON infos, in the order the
		// key iterator returns them; {a:"x", b:"y"} gives "x\ny", and null infos give an empty
		// text.
		JSONObject jsonInfos = media.getInfos();
		if (jsonInfos != null) {
			Iterator<?> keys = jsonInfos.keys();
			while (keys.hasNext()) {
				String key = (String)keys.next();
				try {
					if (infoString.length() > 0) {
						infoString += "\n";
					}
					infoString += jsonInfos.getString(key);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		this.holder.infos.setText(infoString);
		
		// set checkbox
		this.holder.checkbox.setTag(media);
		// The tag is set again on each bind because the base onClick reads the media from the
		// checkbox tag, so a reused row reports its current item.
		this.holder.checkbox.setOnClickListener(this);

		// play or stop audio resource
        this.holder.playingImage.setVisibility((media.getPlayingInfo().isPlaying ? View.VISIBLE : View.GONE));
        this.holder.stoppedImage.setVisibility((!media.getPlayingInfo().isPlaying ? View.VISIBLE : View.GONE));

		return v;
	}

	class ViewHolder
	{
		CheckBox checkbox;
		TextView infos;
		ImageView playingImage;
        ImageView stoppedImage;
	}
}

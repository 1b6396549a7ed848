/*
 * Each photo media item of an entry becomes a row with its thumbnail, info lines and a selection
 * checkbox. There is no view holder: a reused row has its child views looked up by id on every
 * bind. Clicks on the checkbox go to the base class onClick, which reads the media from the
 * checkbox tag and updates the shared selection list.
 */
package ch.renlevio.rbp.journal_lib.adapters;

import android.content.Context;
import android.graphics.Bitmap;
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
 * Represents an adapter to list photos for an entry.
 * 
 */
public class EntryPhotoAdapter extends EntryMediaAdapter {
	
	public EntryPhotoAdapter(Context context, EntryModel entry, List<MediaModel> medias) {
		super(context, entry, medias);
	}

	@Override
	public View getView(int index, View v, ViewGroup parent) {
		
		// get resource
		MediaModel media = getItem(index);

		// create or update view
		if (v == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.entry_photo_row, parent, false);
		}

		// set bitmap
		ImageView img = (ImageView) v.findViewById(R.id.image);
		// The thumbnail is requested from the shared journal context on every bind, including when
		// the row is reused.
		Bitmap bmp = ch.renlevio.rbp.journal_lib.Context.getInstance().media().getThumbnailBitmap(media);
		// When no thumbnail is returned, the image is cleared, so a recycled row does not show the
		// previous photo.
		if (bmp != null) {
			img.setImageBitmap(bmp);
		} else {
			img.setImageDrawable(null);
		}
		
		// Migrate infos
		String infoString = "";
		TextView infos = (TextView)v.findViewById(R.id.photo_infos);
		// Each value of the JSON infos adds one line, with a newline between values, so two values
		// "x" and "y" show as "x\ny".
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
		infos.setText(infoString);
		
		// set checkbox
		CheckBox checkBox = (CheckBox) v.findViewById(R.id.list_checkbox);
		// Setting the tag on each bind lets a reused checkbox report the media it now shows.
		checkBox.setTag(media);
		checkBox.setOnClickListener(this);

		return v;
	}
}

package ch.renlevio.rbp.journal_lib.adapters;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import ch.renlevio.rbp.journal_lib.R;
import ch.renlevio.rbp.journal_lib.listeners.OnMediaSelectionChangedListener;
import ch.renlevio.rbp.journal_lib.models.EntryModel;
import ch.renlevio.rbp.journal_lib.models.MediaModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class type to show media resources.
 * 
 */
public abstract class EntryMediaAdapter extends ArrayAdapter<MediaModel> implements View.OnClickListener {
	
	/**
	 * List of selected medias.
	 */
	private List<MediaModel> selectedMedias = new ArrayList<MediaModel>();
	
	/**
	 * Listener for adapter item selection change.
	 */
	private OnMediaSelectionChangedListener onMediaSelected = null;

	/**
	 * Ctor.
	 */
	public EntryMediaAdapter(Context context, EntryModel entry, List<MediaModel> medias){
		// The photo row layout is only the base-class default; each subclass inflates its own row
		// in getView.
		super(context, R.layout.entry_photo_row, medias);
	}
	
	/**
	 * Sets the media selection listener. Once added call the listener initialize.
	 * @param listener
	 */
	public void setOnMediaSelectionChangedListener(OnMediaSelectionChangedListener listener) {
		this.onMediaSelected = listener;
		// The listener is called at once with the current selection, so it can set its initial
		// state; a null listener throws here.
		this.onMediaSelected.onEntrySelectionChanged(selectedMedias);
	}
	
	@Override
	public void onClick(View view) {
		// Only clicks on the row checkbox change the selection; subclasses must store the row's
		// MediaModel as the checkbox tag.
		if (view.getId() == R.id.list_checkbox) {

			// on every click, checkbox photo media resource
			CheckBox checkBox = (CheckBox) view;
			MediaModel media = (MediaModel) checkBox.getTag();

			// checkbox is checked
			if (checkBox.isChecked()) {
				// add to selection list
				if (false == selectedMedias.contains(media)) {
					// The contains check keeps the selection free of duplicates.
					selectedMedias.add(media);
				}
			}
			// checkbox is not checked anymore
			else {
				// remove from selection list
				if (true == selectedMedias.contains(media)) {
					selectedMedias.remove(media);
				}
			}

			// notify listeners
			if (null != onMediaSelected) {
				// The listener receives the live selection list, not a copy.
				onMediaSelected.onEntrySelectionChanged(selectedMedias);
			}
		}
	}
	
	/**
	 * Helper method which returns the list of selected medias.
	 * 
	 * @return List of selected medias.
	 */
	public List<MediaModel> getSelectedMedias() {
		// Returns the live list; changes made by the caller also change the selection.
		return selectedMedias;
	}
}

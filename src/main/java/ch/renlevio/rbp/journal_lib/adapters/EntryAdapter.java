package ch.renlevio.rbp.journal_lib.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import ch.renlevio.rbp.journal_lib.R;
import ch.renlevio.rbp.journal_lib.listeners.OnEntrySelectionChangedListener;
import ch.renlevio.rbp.journal_lib.models.EntryModel;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Represents an adapter to list entries in a text list.
 * 
 */
public class EntryAdapter extends ArrayAdapter<EntryModel>
{
    /**
     * List of available entries.
     */
    private List<EntryModel> entries = null;

    /**
     * List of selected entries.
     */
    private List<EntryModel> selectedEntries = new ArrayList<EntryModel>();

    /**
     * Listener for adapter item selection change.
     */
    OnEntrySelectionChangedListener onEntrySelected = null;

    /**
     * Helper: View holder.
     */
    private ViewHolder holder = null;

    /**
     * Ctor. Sets the context and the list of entry items to display.
     * 
     * @param context
     *            Activity context.
     * @param entries
     *            List of entries to display.
     */
    public EntryAdapter(final Context context, final List<EntryModel> entries)
    {
        // The caller's list is shared with the base class; entries.get(index) and the base
        // adapter's items are the same objects.
        super(context, R.layout.entry_row, entries);
        this.entries = entries;
    }

    @Override
    public View getView(int index, View view, ViewGroup parent)
    {
        // get current entry
        final EntryModel entry = entries.get(index);

        // create new row
        if (view == null)
        {
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.entry_row, parent, false);

            // assign viewholder
            this.holder = new ViewHolder();
            this.holder.subject = (TextView) view.findViewById(R.id.subject);
            this.holder.property = (TextView) view.findViewById(R.id.property);
            this.holder.checkBox = (CheckBox) view
                    .findViewById(R.id.list_checkbox);
            this.holder.iconAttachments = (ImageView) view
                    .findViewById(R.id.icon_attachments);

            // receives a list of entry ids which has media
            ch.renlevio.rbp.journal_lib.Context c = ch.renlevio.rbp.journal_lib.Context.getInstance();
            // These id lists are loaded once, when the row is first inflated, using the definition
            // of the entry shown at that moment; recycled rows keep those lists.
            this.holder.entryIdsWithMedia = c.media().getHasByDefinition(
                    c.definition().getById(entry.getDefinitionId()));
            // load entry ids which has maps
            this.holder.entryIdsWithMaps = c.entryMap().getHasByDefinition(
                    c.definition().getById(entry.getDefinitionId()));

            // attach view holder to view
            view.setTag(this.holder);
        }
        else
        {
            // get view holder
            this.holder = (ViewHolder) view.getTag();
        }

        // row text color
        int txtColor = Color.BLACK;
        // Synchronized entries are shown in gray and cannot be selected.
        if (true == entry.getIsSynchronized())
        {
            txtColor = Color.GRAY;
        }

        // set checkbox
        this.holder.checkBox.setEnabled(!entry.getIsSynchronized());
        // Only unsynchronized entries get a click listener, and a new one each time, so the
        // listener always refers to the entry currently bound to this recycled row.
        if (false == entry.getIsSynchronized())
        {
            // set click listener to view
            this.holder.checkBox.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // current checkbox
                    CheckBox checkBox = (CheckBox) view;

                    // checkbox is checked
                    if (checkBox.isChecked())
                    {
                        // add to selection list
                        if (false == selectedEntries.contains(entry))
                        {
                            // The contains check keeps the selection free of duplicates when the
                            // same entry is clicked again.
                            selectedEntries.add(entry);
                        }
                    }
                    // checkbox is not checked anymore
                    else
                    {
                        // remove from selection list
                        if (true == selectedEntries.contains(entry))
                        {
                            selectedEntries.remove(entry);
                        }
                    }

                    // notify listeners
                    if (null != onEntrySelected)
                    {
                        // The listener receives the live selection list, not a copy.
                        onEntrySelected
                                .onEntrySelectionChanged(selectedEntries);
                    }
                }
            });
            // The check state is restored from selectedEntries because a recycled row still
            // carries the previous entry's check state.
            this.holder.checkBox.setChecked(selectedEntries.contains(entry));
        }
        else
        {
            // A synchronized entry is always shown unchecked, whatever its earlier row showed.
            this.holder.checkBox.setChecked(false);
        }

        // set text color
        this.holder.subject.setTextColor(txtColor);
        this.holder.property.setTextColor(txtColor);

        // set content of row
        String subjectText = "";
        if (null != entry.getNumber())
        {
            subjectText += entry.getNumber();
        }
        if (null != entry.getCreatedAt())
        {
            // The separator is added only when a number came first, e.g. "12 | 3 March 2020", or
            // just the date when there is no number.
            subjectText += ((subjectText.length() > 0) ? " | " : "")
                    + DateFormat.getDateInstance(DateFormat.LONG,
                            Locale.getDefault()).format(entry.getCreatedAt());
        }
        // An empty or missing title is shown as "-" so the row never has a blank second line.
        if (null == entry.getTitle() || 0 >= entry.getTitle().length())
        {
            this.holder.property.setText("-");
        }
        else
        {
            this.holder.property.setText(entry.getTitle());
        }
        this.holder.subject.setText(subjectText);

        // set media icon
        if (!this.holder.entryIdsWithMedia.contains(entry.getId())
                && !this.holder.entryIdsWithMaps.contains(entry.getId()))
        {
            // The icon is hidden only when the entry id is in neither the media list nor the map
            // list.
            this.holder.iconAttachments.setVisibility(View.GONE);
        }
        else
        {
            this.holder.iconAttachments.setVisibility(View.VISIBLE);
        }

        return view;
    }

    /**
     * Sets the item selection listener. Once added call the listener
     * initialize.
     * 
     * @param listener
     */
    public void setOnEntrySelectionChangedListener(
            OnEntrySelectionChangedListener listener)
    {
        // The listener is called at once with the current selection, so it can set its initial
        // state; a null listener throws here.
        this.onEntrySelected = listener;
        this.onEntrySelected.onEntrySelectionChanged(selectedEntries);
    }

    /**
     * Helper method which returns the list of selected entries.
     * 
     * @return List of selected entries.
     */
    public List<EntryModel> getSelectedEntries()
    {
        // Returns the live list; changes made by the caller also change the adapter's selection.
        return selectedEntries;
    }

    class ViewHolder
    {
        TextView subject;
        TextView property;
        CheckBox checkBox;
        ImageView iconAttachments;

        List<Integer> entryIdsWithMedia;
        List<Integer> entryIdsWithMaps;
    }
}

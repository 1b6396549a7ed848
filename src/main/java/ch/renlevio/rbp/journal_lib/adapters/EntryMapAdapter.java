package ch.renlevio.rbp.journal_lib.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import ch.renlevio.rbp.journal_lib.R;
import ch.renlevio.rbp.journal_lib.listeners.OnMapSelectionChangedListener;
import ch.renlevio.rbp.journal_lib.models.EntryMapModel;
import ch.renlevio.rbp.journal_lib.models.EntryModel;
import ch.renlevio.rbp.journal_lib.models.MapModel;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Represents an adapter to list the maps of an entry.
 * 
 */
public class EntryMapAdapter extends ArrayAdapter<EntryMapModel>
{
    /**
     * Helper: View holder.
     */
    private ViewHolder holder = null;

    /**
     * List of selected entries.
     */
    private List<EntryMapModel> selectedEntries = new ArrayList<EntryMapModel>();

    /**
     * Listener for adapter item selection change.
     */
    OnMapSelectionChangedListener onMapSelected = null;

    /**
     * The entry parameter is not kept; rows are built only from the entry map list.
     */
    public EntryMapAdapter(final Context context, final EntryModel entry, final List<EntryMapModel> entryMaps)
    {
        // The layout passed here is only the base-class default; getView inflates entry_map_row
        // itself.
        super(context, android.R.layout.simple_list_item_1, entryMaps);
    }

    @Override
    public View getView(int index, View view, ViewGroup parent)
    {
        // get context
        ch.renlevio.rbp.journal_lib.Context c = ch.renlevio.rbp.journal_lib.Context.getInstance();

        // get current entry map item for the list
        final EntryMapModel entryMap = getItem(index);

        // get current map for entry map
        MapModel map = c.map().getById(entryMap.getMapId());

        // create new row
        if (view == null)
        {
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.entry_map_row, parent, false);

            // assign viewholder
            this.holder = new ViewHolder();
            this.holder.mapName = (TextView) view.findViewById(R.id.map_name);
            this.holder.mapInfo = (TextView) view.findViewById(R.id.map_info);
            this.holder.checkBox = (CheckBox) view.findViewById(R.id.list_checkbox);

            // attach view holder to view
            view.setTag(this.holder);
        }
        else
        {
            // get view holder
            this.holder = (ViewHolder) view.getTag();
        }

        // set content of row
        String mapName = map.getName();
        // A non-empty description takes the place of the map's name.
        if (null != map.getDescription() && map.getDescription().length() > 0) mapName = map.getDescription();

        // A reused row shows the check of its new map.
        this.holder.checkBox.setChecked(selectedEntries.contains(entryMap));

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
                    if (false == selectedEntries.contains(entryMap))
                    {
                        // The contains check keeps the selection free of duplicates.
                        selectedEntries.add(entryMap);
                    }
                }
                // checkbox is not checked anymore
                else
                {
                    // remove from selection list
                    if (true == selectedEntries.contains(entryMap))
                    {
                        selectedEntries.remove(entryMap);
                    }
                }

                // notify listeners
                if (null != onMapSelected)
                {
                    onMapSelected.onMapSelectionChanged(selectedEntries);
                }
            }
        });

        // set content
        this.holder.mapName.setText(mapName);

        // set marker info
        Integer markerCount = c.entryMapMarker().getCountByEntryMapId(entryMap.getId());
        // The info line is "<date> | <marker text>", and the date part is left out when there is
        // no modification date.
        String info = "";
        if (null != entryMap.getModifiedAt())
        {
            info += DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault()).format(entryMap.getModifiedAt())
                    + " | ";
        }
        // One marker, several markers (prefixed by the count, e.g. "3 "), and zero markers each
        // use their own string resource.
        if (1 == markerCount)
        {
            info += getContext().getString(R.string.entry_map_one_marker);
        }
        else if (markerCount > 1)
        {
            info += markerCount.toString() + " " + getContext().getString(R.string.entry_map_x_markers);
        }
        else
        {
            info += getContext().getString(R.string.entry_map_no_markers);
        }
        this.holder.mapInfo.setText(info);

        return view;
    }

    /**
     * Sets the item selection listener. Once added call the listener
     * initialize.
     * 
     * @param listener
     */
    public void setOnMapSelectionChangedListener(OnMapSelectionChangedListener listener)
    {
        this.onMapSelected = listener;
        // The listener is called at once with the current selection; a null listener throws here.
        this.onMapSelected.onMapSelectionChanged(selectedEntries);
    }

    /**
     * Helper method which returns the list of selected entries.
     * 
     * @return List of selected entries.
     */
    public List<EntryMapModel> getSelectedMaps()
    {
        // Returns the live selection list, not a copy.
        return selectedEntries;
    }

    /**
     * Holds the looked-up child views of one map row.
     */
    class ViewHolder
    {
        TextView mapName;
        TextView mapInfo;
        CheckBox checkBox;
    }

}

package ch.renlevio.rbp.journal_lib.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ch.renlevio.rbp.journal_lib.R;
import ch.renlevio.rbp.journal_lib.models.EntryDataModel;
import ch.renlevio.rbp.journal_lib.models.EntryModel;
import ch.renlevio.rbp.journal_lib.models.PropertyModel;

import java.util.List;

/**
 * Represents an adapter to list the property values of an entry.
 * 
 */
public class EntryDataAdapter extends ArrayAdapter<PropertyModel>
{
    /**
     * Represents the entry object.
     */
    private EntryModel entry = null;

    /**
     * Helper: View holder.
     */
    private ViewHolder holder = null;

    /**
     * Ctor. Sets the context, the entry and the list of properties to display.
     * 
     * @param context
     *            Activity context.
     * @param entry
     *            Entry whose values are displayed.
     * @param properties
     *            List of properties to display.
     */
    public EntryDataAdapter(final Context context, final EntryModel entry,
            final List<PropertyModel> properties)
    {
        // The layout passed here is only the base-class default; getView inflates
        // entry_property_row itself.
        super(context, android.R.layout.simple_list_item_1, properties);
        this.entry = entry;
    }

    @Override
    public View getView(final int index, View view, final ViewGroup parent)
    {
        // get current property
        final PropertyModel property = getItem(index);

        // get current entry data for entry
        final EntryDataModel data = ch.renlevio.rbp.journal_lib.Context.getInstance().entryData()
                .getByEntryAndPropertyId(entry, property.getId());

        // represents the displayable data
        String propertyText = null;

        // create new row
        if (view == null)
        {
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.entry_property_row, parent, false);

            // assign view holder
            this.holder = new ViewHolder();
            this.holder.propertyName = (TextView) view
                    .findViewById(R.id.propertyName);
            this.holder.propertyValue = (TextView) view
                    .findViewById(R.id.value);
            // attach view holder to view
            view.setTag(this.holder);
        }
        else
        {
            // get view holder
            this.holder = (ViewHolder) view.getTag();
        }

        // The value is converted to text only when data exists; otherwise propertyText stays null
        // and falls through to "-".
        if (null != data)
        {
            propertyText = ch.renlevio.rbp.journal_lib.Context.getInstance().entryData()
                    .getValueAsString(property, data);
        }

        // mark rows without a value
        if (null == propertyText || 0 == propertyText.length())
        {
            propertyText = "-";
            // The background is set in both branches because recycled rows keep the previous row's
            // color; empty values are white, filled values light gray.
            view.setBackgroundColor(Color.WHITE);
        }
        else
        {
            view.setBackgroundColor(Color.LTGRAY);
        }

        // set text
        this.holder.propertyName.setText(property.getName());
        // Name and value are set every time because the row may be a recycled one.
        this.holder.propertyValue.setText(propertyText);

        return view;
    }

    class ViewHolder
    {
        TextView propertyName;
        TextView propertyValue;
    }

}

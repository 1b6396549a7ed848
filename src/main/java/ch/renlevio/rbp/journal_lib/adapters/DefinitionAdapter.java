package ch.renlevio.rbp.journal_lib.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ch.renlevio.rbp.journal_lib.R;
import ch.renlevio.rbp.journal_lib.models.DefinitionModel;

import java.util.List;

/**
 * Represents an adapter to list definition items in a text list.
 * 
 */
public class DefinitionAdapter extends ArrayAdapter<DefinitionModel>
{
    /**
     * List of available definitions.
     */
    private List<DefinitionModel> definitions = null;

    /**
     * Helper: View holder.
     */
    private ViewHolder holder = null;

    /**
     * Ctor. Sets the context and the list of definition items to display.
     * 
     * @param context
     *            Activity context.
     * @param definitions
     *            List of definitions to display.
     */
    public DefinitionAdapter(final Context context,
            final List<DefinitionModel> definitions)
    {
        // The same list is passed to the base class and kept here, so getView reads the rows the
        // adapter was built with.
        super(context, R.layout.definition_row, definitions);
        this.definitions = definitions;
    }

    @Override
    public View getView(int index, View view, ViewGroup parent)
    {
        // get current definition
        DefinitionModel definition = definitions.get(index);

        // create new row
        if (view == null)
        {
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with the parent but without attaching lets the list apply the row's layout
            // params and still add the row itself.
            view = inflater.inflate(R.layout.definition_row, parent, false);

            // assign viewholder
            this.holder = new ViewHolder();
            this.holder.subject = (TextView) view.findViewById(R.id.subject);
            this.holder.entryCount = (TextView) view
                    .findViewById(R.id.entry_count);

            // attach view holder to view
            view.setTag(this.holder);
        }
        else
        {
            // get view holder
            this.holder = (ViewHolder) view.getTag();
        }

        // set content of row
        if (definition.getName().length() > 0)
        {
            this.holder.subject.setText(definition.getName());
        }
        else
        {
            this.holder.subject.setText("");
        }

        // set entry count information
        Integer count = ch.renlevio.rbp.journal_lib.Context.getInstance().entry()
                .getCountByDefinition(definition);
        // A count of zero hides the badge with GONE, so it takes no space in the row.
        if (count > 0)
        {
            // Visibility is set in both branches because a recycled row may still show the
            // previous definition's badge.
            this.holder.entryCount.setText(count.toString());
            this.holder.entryCount.setVisibility(View.VISIBLE);
        }
        else
        {
            this.holder.entryCount.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Holds the looked-up child views of one inflated row.
     */
    class ViewHolder
    {
        TextView subject;
        TextView entryCount;
    }

}

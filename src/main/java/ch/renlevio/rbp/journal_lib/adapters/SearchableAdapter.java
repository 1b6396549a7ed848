/*
 * Holds two lists: the full suggestion list in items, and the adapter's shown list, which the
 * filter replaces. performFiltering reads only items and builds a new list. publishResults clears
 * the shown list and refills it from that result, so filtering never shrinks items.
 */
package ch.renlevio.rbp.journal_lib.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Suggestions for a text field, filtered case-insensitively by "contains" as the user types.
 */
public class SearchableAdapter extends ArrayAdapter<String>
{
	/**
	 * List of all suggestions.
	 */
	private List<String> items = new ArrayList<String>();

	private ContainsFilter filter;

	public SearchableAdapter(final Context context, final List<String> items)
	{
		// Copying the list twice lets clear() in publishResults empty the shown list without
		// touching items.
		super(context, android.R.layout.simple_dropdown_item_1line, new ArrayList<String>(items));
		this.items.addAll(items);
	}

	@Override
	public Filter getFilter()
	{
		if (filter == null)
		{
			filter = new ContainsFilter();
		}

		return filter;
	}

	private class ContainsFilter extends Filter
	{
		@Override
		protected FilterResults performFiltering(final CharSequence constraint)
		{
			Locale localeDefault = Locale.getDefault();
			// A null constraint becomes "", which every item contains, so clearing the text brings
			// back all suggestions.
			String pattern = constraint == null ? "" : constraint.toString().toLowerCase(localeDefault);

			List<String> filtered = new ArrayList<String>();
			for (String item : items)
			{
				// Both sides are lowercased, so "NE" matches "Silene" and "Alpine rose" through
				// "ne".
				if (item.toLowerCase(localeDefault).contains(pattern))
				{
					filtered.add(item);
				}
			}

			FilterResults results = new FilterResults();
			results.values = filtered;
			results.count = filtered.size();
			return results;
		}

		@Override
		@SuppressWarnings("unchecked")
		protected void publishResults(CharSequence constraint, FilterResults results)
		{
			clear();
			addAll((List<String>) results.values);
			notifyDataSetChanged();
		}
	}
}

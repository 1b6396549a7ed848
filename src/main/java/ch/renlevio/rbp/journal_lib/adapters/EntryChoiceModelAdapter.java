package ch.renlevio.rbp.journal_lib.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.Filter;

import ch.renlevio.rbp.journal_lib.exceptions.JournalException;
import ch.renlevio.rbp.journal_lib.models.ChoiceModel;
import ch.renlevio.rbp.journal_lib.models.EntryChoiceModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Represents an adapter to list available choices in a filterable list.
 * 
 */
public class EntryChoiceModelAdapter extends ArrayAdapter<EntryChoiceModel>
{
	/**
	 * List of all items in the adapter.
	 */
	private List<EntryChoiceModel> choices = new ArrayList<EntryChoiceModel>();

	/**
	 * List of filtered choices.
	 */
	private List<EntryChoiceModel> filteredChoices = new ArrayList<EntryChoiceModel>();

	/**
	 * Represents the resource layout id to apply.
	 */
	private int layoutResourceId;

	/**
	 * Represents the event filter.
	 */
	private ContainsFilter filter;

	/**
	 * Ctor.
	 * 
	 * @param context
	 *            Application context.
	 * @param textViewResourceId
	 *            Resource id of a view which holds a valid text control.
	 * @param choices
	 *            List of choice items to add.
	 */
	public EntryChoiceModelAdapter(final Context context,
			final int textViewResourceId, final List<EntryChoiceModel> choices)
			throws JournalException
	{
		// call base class
		super(context, textViewResourceId, choices);

		// set resource id
		this.layoutResourceId = textViewResourceId;

		// add all elements
		this.filteredChoices.addAll(choices);
		// Both lists start as copies of the input; choices is the full set and filteredChoices is
		// the current subset.
		this.choices.addAll(choices);
	}

	@Override
	public View getView(final int position, final View convertView,
			final ViewGroup parent)
	{
		// create row
		View row = convertView;

		// viewholder to optimize getview
		ViewHolder holder;

		// create new row
		if (row == null)
		{
			// create new row
			LayoutInflater inflater = ((Activity) getContext())
					.getLayoutInflater();
			// Uses the constructor's resource id, which must contain a CheckedTextView with id
			// android.R.id.text1.
			row = inflater.inflate(layoutResourceId, parent, false);

			// create viewholder
			holder = new ViewHolder();
			holder.checkedTextView = (CheckedTextView) row
					.findViewById(android.R.id.text1);
			row.setTag(holder);
		}
		else
		{
			// reuse view holder
			holder = (ViewHolder) row.getTag();
		}

		// get choice item
		EntryChoiceModel entryChoiceModel = this.getItem(position);
		// Each row shows only the name of the wrapped choice.
		ChoiceModel choiceModel = entryChoiceModel.getChoiceModel();

		// set the name
		holder.checkedTextView.setText(choiceModel.getName());

		// row is completed
		return row;
	}

	@Override
	public ContainsFilter getFilter()
	{
		// create default filter
		if (filter == null)
		{
			// The filter is created once, on first use, and then reused.
			filter = new ContainsFilter();
		}

		return filter;
	}

	private class ContainsFilter extends Filter
	{
		// Filtering runs on a worker thread and publishing on the UI thread; both lock the filter,
		// so filteredChoices is never copied while it is being refilled.
		@Override
		protected synchronized FilterResults performFiltering(final CharSequence constraint)
		{
			// get current locale to convert to lowercase
			Locale localeDefault = Locale.getDefault();
			// The constraint and each name are lowercased with the default locale, so matching
			// ignores case.
			CharSequence startPattern = constraint == null ? null
					: constraint.toString().toLowerCase(localeDefault);

			// clear filtered items
			filteredChoices.clear();

			// A null or empty constraint restores every choice.
			if (startPattern == null || startPattern.toString().length() <= 0)
			{
				// pattern is null, use all items
				synchronized (this)
				{
					filteredChoices.addAll(choices);
				}
			}
			else
			{
				// iterate over choices
				for (EntryChoiceModel entryChoice : choices)
				{
					// always add selected choices
					if (false == entryChoice.isSelected()
							&& !(entryChoice.getChoiceModel().getName()
									.toLowerCase(localeDefault))
									.contains(startPattern))
					{
						// A choice is kept if it is already selected or its name contains the
						// pattern anywhere, e.g. "ste" matches "Steel" and "Paste".
						continue;
					}

					// add choice item
					filteredChoices.add(entryChoice);
				}
			}

			// The filtered list is built directly in filteredChoices rather than returned in
			// FilterResults.
			return null;
		}

		@Override
		protected synchronized void publishResults(CharSequence constraint,
				FilterResults results)
		{
			// The adapter's items are replaced with the filtered list; the list is copied first so
			// that adding items does not iterate over filteredChoices itself.
			EntryChoiceModelAdapter.this.clear();

			List<EntryChoiceModel> l = new ArrayList<EntryChoiceModel>(
					filteredChoices);
			for (EntryChoiceModel m : l)
			{
				EntryChoiceModelAdapter.this.add(m);
			}
		}
	}

	// view holder to optimize getView
	static class ViewHolder
	{
		/**
		 * Holds the checked text view of one choice row.
		 */
		CheckedTextView checkedTextView;
	}
}

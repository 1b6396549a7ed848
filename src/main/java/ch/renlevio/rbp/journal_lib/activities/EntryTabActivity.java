package ch.renlevio.rbp.journal_lib.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import ch.renlevio.rbp.journal_lib.Context;
import ch.renlevio.rbp.journal_lib.R;
import ch.renlevio.rbp.journal_lib.models.EntryModel;

/**
 * The base class for all tab containers in the entry activity 
 * @see Fragment
 *
 */
public abstract class EntryTabActivity extends Fragment {

	/** The actual entry displayed */
	protected EntryModel entry = null;
	
	/** the id of the tab */
	protected int itemId = 0;
	
	/**
	 * Load entry model
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.reload();
	}
	
	/**
	 * Load the entry model
	 */
	protected void reload()
	{
		try {
			Context c = Context.getInstance();
			
			// The id comes from the host activity's intent under "entity_id"; 0 is used when the
			// extra is missing.
			entry = c.entry().getById(getActivity().getIntent().getIntExtra("entity_id", 0));

		} catch ( Exception x ) {
			showException(x);
		}
	}
	
	/**
	 * Show a modal ok dialog with the exception
	 * @param x Exception
	 */
	protected void showException(Exception x) {
		new AlertDialog.Builder(getActivity())
		.setTitle("Exception")
		.setMessage(x.getMessage())
		.setNegativeButton(getString(R.string.ok), null).show();
	}
	
	/**
	 * Get the activity with the context to use as parent activity
	 * @return main activity
	 */
	protected EntryActivity getEntryActivity() {
		EntryActivity activity = (EntryActivity)getActivity();
		// When the host activity is embedded in a parent, the parent is returned instead; either
		// one must be an EntryActivity or the cast fails.
		if(getActivity().getParent() != null)
			activity = (EntryActivity)getActivity().getParent();
		return activity;
	}
	
	/**
	 * The dialog shows a warning icon; only "yes" runs the listener, while "no" just closes it.
	 */
	protected void getConfirm(String subject, String message, DialogInterface.OnClickListener yes ) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setIcon(R.drawable.ic_action_warning);
		builder.setTitle(subject);
		builder.setMessage(message);
		builder.setPositiveButton(getString(R.string.yes), yes);
		builder.setNegativeButton(getString(R.string.no), null);
		builder.show();
		
	}
	
	public void setTabId(int id)
	{
		this.itemId = id;
	}
	
	public int getTabId()
	{
		return this.itemId;
	}
}

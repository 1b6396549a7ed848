/*
 * Shows the entries of one definition, chosen by the "definition_id" intent extra, as a checkable
 * list, and lets the user edit, remove, create and synchronize them. reloadData fetches the
 * entries on a background thread, works out whether the last sync failed, then rebinds a fresh
 * EntryAdapter on the UI thread. Checkbox changes come back through onEntrySelectionChanged into
 * markedEntries, and updateView opens, retitles or closes a contextual delete bar to match.
 * Reloads happen on every resume and whenever the sync receiver reports a finished sync; the
 * receiver is registered only between onResume and onPause.
 */
package ch.renlevio.rbp.journal_lib.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import ch.renlevio.rbp.journal_lib.Context;
import ch.renlevio.rbp.journal_lib.R;
import ch.renlevio.rbp.journal_lib.adapters.EntryAdapter;
import ch.renlevio.rbp.journal_lib.listeners.OnEntrySelectionChangedListener;
import ch.renlevio.rbp.journal_lib.models.DefinitionModel;
import ch.renlevio.rbp.journal_lib.models.EntryModel;
import ch.renlevio.rbp.journal_lib.models.ProjectModel;
import ch.renlevio.rbp.journal_lib.services.sync.AbstractSyncStateReceiver;
import ch.renlevio.rbp.journal_lib.services.sync.SyncService;

import java.util.ArrayList;
import java.util.List;

public class EntriesActivity extends DefaultHeaderActivity implements AdapterView.OnItemClickListener, View.OnLongClickListener, OnEntrySelectionChangedListener {

	/**
	 * Replaced as a whole by the loading thread; list positions from the view index straight into
	 * it. It starts empty, so an options menu built before the first load has synchronize
	 * disabled.
	 */
	private List<EntryModel> entries = new ArrayList<EntryModel>();
	private ListView entriesListView = null;
	/**
	 * The adapter's current selection, or null when nothing is selected; updateView counts null as
	 * zero.
	 */
	private List<EntryModel> markedEntries = null;
	private DefinitionModel definition = null;
	private ProjectModel project = null;
	private EntryAdapter listAdapter = null;
	/**
	 * Recomputed on each reload and used only to show or hide the cancel-failed-transaction menu
	 * item.
	 */
	private boolean syncFailed = false;
	/**
	 * Non-null only while the contextual bar is open; onDestroyActionMode sets it back to null.
	 */
	private ActionMode mActionMode = null;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// A missing extra yields id 0; any failure in the lookups below is shown through
			// showException, and the breadcrumbs are then not set.
			final int definitionId = getIntent().getIntExtra("definition_id", 0);
			setContentView(R.layout.entries);		
			definition = Context.getInstance().definition().getById(definitionId);
			project = Context.getInstance().project().getById(definition.getProjectId());

			this.setSubject(this.getString(R.string.new_entries));
			this.addBreadcrumb(project.getName());
			this.addBreadcrumb(definition.getName());
			this.setHomeButton(true);
			displayUser();
			
		} catch (Exception x) {
			this.showException(x);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		try {
			// The position is valid here because the adapter was built from this same list.
			final EntryModel e = entries.get(position);
			showEntry(e);
		} catch (Exception x) {
			this.showException(x);
		}
	}
	
	@Override
	public void onEntrySelectionChanged(final List<EntryModel> selectedEntries) {
		markedEntries = selectedEntries;
		updateView();
	}

	@Override
	public boolean onLongClick(View v) {
		return false;
	}

	@Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Only the entry list is registered for context menus; synchronized entries get no items,
        // matching showEntry's refusal to edit them.
        if (v.getId() == R.id.entry_list) {
        	final EntryModel entry = entries.get(((AdapterView.AdapterContextMenuInfo)menuInfo).position);
        	if (null != entry && false == entry.getIsSynchronized()) {             
	            // Item ids 0 and 1 are what onContextItemSelected switches on.
	            menu.add(0, 0, 0, this.getString(R.string.edit));
	            menu.add(0, 1, 0, this.getString(R.string.remove));
        	}
        }
    }	
	
	@Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final EntryModel entry = entries.get(info.position);

        switch(item.getItemId()) {
	        case 0:
	        	showEntry(entry);
	        	break;
	        case 1:
	        	final List<EntryModel> selected = new ArrayList<EntryModel>();
	    		selected.add(entry);
	    		// check only the chosen row so the selection matches the entry being removed
	    		for (int i = 0; i < entriesListView.getChildCount(); i++) {
	    			final View viewItem = entriesListView.getChildAt(i);
	    			final CheckBox checkItem = (CheckBox)viewItem.findViewById(R.id.list_checkbox);
	    			// Clicking, instead of toggling, fires the adapter's selection listener, so
	    			// markedEntries and the action mode follow the checkbox state; child i shows
	    			// list position first visible position + i.
	    			final int position = entriesListView.getFirstVisiblePosition() + i;
	    			if (false == checkItem.isChecked() && position == info.position)  {
	    				checkItem.performClick();
	    			} else if (true == checkItem.isChecked() && position != info.position)  {
	    				checkItem.performClick();
	    			}
	    		}
	        	// removeEntries asks first; if the user cancels, it unchecks the single checked
	        	// row again.
	        	removeEntries(selected);
	    		break;
        }
        // The superclass result is returned, even for the items handled above.
        return super.onContextItemSelected(item);
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		// While registered, a finished sync refreshes the list; unregistering in onPause stops
		// callbacks reaching a paused screen.
		syncStateReceiver.register(this);
        // Reloading on each resume picks up entries changed or created in EntryActivity.
        reloadData();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		syncStateReceiver.unregister(this);
	}

	/**
	 * Only onSyncFinished acts, and it reloads whatever the definition id or success flag.
	 */
	private final AbstractSyncStateReceiver syncStateReceiver = new AbstractSyncStateReceiver() {

		@Override
		public void onMessageUpdate(String message, boolean log) {
		}

		@Override
		public void onSyncStarted(int definitionId) {
		}

		@Override
		public void onSyncFinished(int definitionId, boolean success) {
            reloadData();
		}

		@Override
		public void onProgressStart(String key) {
		}

		@Override
		public void onProgress(String key, int percent) {
		}

		@Override
		public void onProgressStop(String key) {			
		}
	};

	/**
	 * Contextual bar with a single delete action that removes every marked entry after
	 * confirmation.
	 */
	private class ActionBarCallBack implements ActionMode.Callback {
		
	    @Override
	    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
	        boolean handled = false;
	        if (item.getItemId() == R.id.item_delete) {
	            removeEntries(markedEntries);
	            handled = true;
	        }
	        return handled;
	    }

	    @Override
	    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
	        mode.getMenuInflater().inflate(R.menu.delete, menu);
	        return true;
	    }

	    @Override
	    public void onDestroyActionMode(ActionMode mode) {
			// Checked rows are turned off with toggle rather than performClick, so the adapter
			// listener is not fired again; its selection list is then cleared directly. Only rows
			// currently on screen are visited.
			markedEntries = null;
    		for (int i = 0; i < entriesListView.getChildCount(); i++) {
    			final View viewItem = entriesListView.getChildAt(i);
    			final CheckBox checkItem = (CheckBox)viewItem.findViewById(R.id.list_checkbox);
    			if (true == checkItem.isChecked()) {
    				checkItem.toggle();
    			}
    		}
    		listAdapter.getSelectedEntries().clear();
	    	mActionMode = null;
	    }

	    @Override
	    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
	    	// The title is first set here with the singular word; updateView sets the singular or
	    	// plural title on later selection changes.
	    	mode.setTitle(String.valueOf(markedEntries.size()+ " "+getString(R.string.entry)));
	        return true;
	    }
	}
	
	/**
	 * Keeps the contextual bar in step with the selection: opens it for the first mark, finishes
	 * it when the count reaches zero, otherwise retitles it. For example, with the bar already
	 * open and two entries marked, the title becomes "2 " followed by the plural string.
	 */
	private void updateView() {
		final int markedSize = (markedEntries != null) ? markedEntries.size() : 0;
		if (markedSize > 0 && mActionMode == null) {
			// invalidate makes the callback run onPrepareActionMode, which sets the first title.
			mActionMode = EntriesActivity.this.startSupportActionMode(new ActionBarCallBack());
			mActionMode.invalidate();
			
		} else if (markedSize <= 0 && mActionMode != null) {
			// finish leads to onDestroyActionMode, which unchecks the rows and nulls mActionMode.
			mActionMode.finish();
			
		}  else if (mActionMode != null) {
	    	if (markedSize > 1) {
				mActionMode.setTitle(String.valueOf(markedSize+ " "+getString(R.string.entries)));
	    	} else {
				mActionMode.setTitle(String.valueOf(markedSize+ " "+getString(R.string.entry)));
	    	}
		}
		// Rebuilds the options menu so the synchronize state and the failed-transaction item
		// follow entries and syncFailed.
		supportInvalidateOptionsMenu();
	}
	
	/**
	 * The parameter shadows the entries field. An empty list shows no dialog. Confirming removes
	 * each entry through the entry service, then reloads.
	 */
	private void removeEntries(final List<EntryModel> entries) {		
		if (entries.size() > 0) {           			
			confirm(getString(R.string.remove), getString(R.string.are_you_sure), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
					for (EntryModel e : entries) {
	    				Context.getInstance().entry().remove(e);	
					}
					reloadData();	            	
	            }
			},  new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
                	// When exactly one entry was offered and exactly one visible checkbox is
                	// checked, clicking it clears the selection through the adapter listener and
                	// closes the bar.
                	if (entries.size() == 1) {
                		final List<CheckBox> checked = new ArrayList<CheckBox>();
						for (int i = 0; i < entriesListView.getChildCount(); i++) {
			    			final View viewItem = entriesListView.getChildAt(i);
			    			final CheckBox checkItem = (CheckBox)viewItem.findViewById(R.id.list_checkbox);
			    			if (true == checkItem.isChecked()) {
			    				checked.add(checkItem);
			    			}
						}
						if (checked.size() == 1) {
							checked.get(0).performClick();
						}
                	}
	            }
			});
        }		
	}		

	private void clearCurrentTransaction() {
		// The menu item only shows when syncFailed is set; resetting the transaction and reloading
		// then recomputes that flag.
		if (true == syncFailed) {
			confirm(getString(R.string.cancel_failed_transaction), getString(R.string.are_you_sure), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	try {
	            		Context c = Context.getInstance();
	    				c.definition().resetTransaction(definition);
	    				reloadData();
	            	} catch (Exception x) {
           		 		showException(x);
	            	}
	            }
			});
        }		
	}		
	
	private void showEntry(final EntryModel e) { 			
		// Synchronized entries are read-only, so only a toast is shown.
		if (true == e.getIsSynchronized()) {
			Toast.makeText(this, getString(R.string.entry_not_editable_is_synchronized), Toast.LENGTH_LONG).show();             
		} else {
			Intent intent = new Intent(this, EntryActivity.class);
			// The key "entity_id" is the one EntryActivity reads.
			intent.putExtra("entity_id", e.getId());	  			
			startActivity(intent);
		}
	}
	
	private void reloadData() {
		// Progress is shown on the UI thread; the query runs on a separate thread, and the adapter
		// and list wiring happen back on the UI thread, where hideProgress runs.
		this.showProgress(R.string.loading_entries);
        final EntriesActivity activity = this;
        final Runnable returnOnInitData = new Runnable() {
            @Override
            public void run() {
                // A new adapter is made on each reload, so the selection listener and context-menu
                // registration are set up again each time.
                listAdapter = new EntryAdapter(activity, entries);
                listAdapter.setOnEntrySelectionChangedListener(activity);
                entriesListView = (ListView)findViewById(R.id.entry_list);
        		entriesListView.setAdapter(listAdapter);
        		entriesListView.setOnItemClickListener(activity);
        		registerForContextMenu(entriesListView);
        		updateView();
            	hideProgress();
            }
        };
        Runnable runInit = new Runnable() {
            @Override
            public void run() {
				try { 
					entries = Context.getInstance().entry().getByDefinition(definition, "number DESC"); 
		    		syncFailed = false;
					// For example, an open transaction with five entries, three of them
					// synchronized, gives 3 < 5 and so a failure; no transaction with one
					// synchronized entry also fails; an open transaction with all five
					// synchronized, or none synchronized and no transaction, does not.
					int syncCount = 0;
					for (EntryModel entry : entries) {
						if (true == entry.getIsSynchronized()) {
							syncCount++;
						}	
					}
					// an open transaction with unsynchronized entries, or synchronized entries without a transaction, means the last sync failed
		        	if ((null != definition.getTransactionId() && syncCount < entries.size()) || (syncCount > 0 && definition.getTransactionId() == null)) {
						syncFailed = true;
					}
				} catch (final Exception e) {
					EntriesActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
	            	 		showException(e);	
						}
					});
				}
                // This runs after the try/catch, so the list is rebound even when loading failed,
                // then showing the previous entries.
                runOnUiThread(returnOnInitData);
            }
        };
        Thread thread = new Thread(null, runInit ,"loading");
        thread.start();			
	}
	
	private void synchronize() {
		// Once confirmed, the progress screen for this definition is opened and the sync service
		// is started for the same definition id.
		confirm(getString(R.string.synchronize), getString(R.string.synchronize_confirm), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	runOnUiThread(new Runnable() {
        			@Override
        			public void run() {
    					Intent intent = new Intent(EntriesActivity.this, SynchronizeActivity.class);
    					intent.putExtra("definition_id", definition.getId());
    		  			EntriesActivity.this.startActivity(intent);
        			}
            	});
        		SyncService.startActionSync(EntriesActivity.this, definition.getId());
            }
		});		
	}			
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {	    
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.entries_menu, menu);
        return true;	
    }
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem synchronize = menu.findItem(R.id.synchronize);
		MenuItem new_entry = menu.findItem(R.id.new_entry);
		// The new-entry icon is always drawn opaque, while synchronize is disabled and dimmed to
		// alpha 65 of 255 when there are no entries.
		new_entry.getIcon().setAlpha(255);
		if (entries.size() > 0) {
			synchronize.setEnabled(true);
			synchronize.getIcon().setAlpha(255);
		} else {
			synchronize.setEnabled(false);
			synchronize.getIcon().setAlpha(65);
		}
		menu.findItem(R.id.cancel_failed_transaction).setVisible(syncFailed);
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.new_entry) {
            try {
        		// The new entry is opened straight away through showEntry.
        		final EntryModel newEntry = Context.getInstance().entry().create(definition);
    			showEntry(newEntry);
            } catch (final Exception x) {
       		 	EntriesActivity.this.showException(x);	
            }
		}
		if (itemId == R.id.cancel_failed_transaction) {
			clearCurrentTransaction();
		}
		if (itemId == R.id.synchronize) {
			try {
				// Synchronization starts only when requiringInternetConnection returns true.
				if (requiringInternetConnection()) {
	                synchronize();
				}
			} catch (final Exception x) {
				EntriesActivity.this.showException(x);				
			}
		}
		// Every item, handled or not, is still passed to the superclass.
		return super.onOptionsItemSelected(item);
	}		

}

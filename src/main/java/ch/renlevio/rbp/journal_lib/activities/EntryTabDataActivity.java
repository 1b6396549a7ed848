/*
 * Lists the properties of the entry's definition, opens an editor activity chosen by each
 * property's type and writes the returned value into the entry's JSON data under the property's
 * id, saving the entry. The options menu opens a template action mode with two actions: save the
 * entry as its definition's template, or delete that template. updateData reloads the template,
 * which is null when none exists, and that value decides whether the delete item is shown.
 * Deleting a template first strips the values it supplied from this entry, then removes it.
 */
package ch.renlevio.rbp.journal_lib.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import ch.renlevio.rbp.journal_lib.Context;
import ch.renlevio.rbp.journal_lib.R;
import ch.renlevio.rbp.journal_lib.activities.entrydataeditor.DateActivity;
import ch.renlevio.rbp.journal_lib.activities.entrydataeditor.MultiChoiceActivity;
import ch.renlevio.rbp.journal_lib.activities.entrydataeditor.MultiChoiceFilterActivity;
import ch.renlevio.rbp.journal_lib.activities.entrydataeditor.SingleChoiceActivity;
import ch.renlevio.rbp.journal_lib.activities.entrydataeditor.SingleChoiceFilterActivity;
import ch.renlevio.rbp.journal_lib.activities.entrydataeditor.TextActivity;
import ch.renlevio.rbp.journal_lib.adapters.EntryDataAdapter;
import ch.renlevio.rbp.journal_lib.listeners.OnEntryDataListener;
import ch.renlevio.rbp.journal_lib.models.EntryModel;
import ch.renlevio.rbp.journal_lib.models.PropertyModel;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EntryTabDataActivity extends EntryTabActivity implements
		AdapterView.OnItemClickListener, OnEntryDataListener {

	private View dataView = null;
	private EntryDataAdapter listDataAdapter = null;
	/**
	 * Ordered like the list rows, because the adapter gets this same list and onItemClick indexes
	 * it by row position.
	 */
	protected List<PropertyModel> properties = null;
	/**
	 * Template entry for this entry's definition, or null when none exists; refreshed by
	 * updateData.
	 */
	private EntryModel templateEntry = null;
	/**
	 * Template action mode currently open, or null.
	 */
	private ActionMode mActionMode = null;

	// Request codes
	public static final int PROPERTY_EDIT = 1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.dataView = inflater.inflate(R.layout.entry_tab_data, container,
				false);

		try {
			Context c = Context.getInstance();
			this.properties = c.property().getByDefinition(
					c.definition().getById(entry.getDefinitionId()));
			this.listDataAdapter = new EntryDataAdapter(
					c.getAndroidContext(), this.entry, this.properties);

			ListView listData = (ListView) this.dataView
					.findViewById(R.id.entry_data_list);
			listData.setOnItemClickListener(this);
			listData.setAdapter(this.listDataAdapter);

			// Must follow the adapter assignment, since updateData notifies that adapter.
			updateData();

		} catch (Exception x) {
			Context.reportError(x);
			Toast.makeText(Context.getInstance().getAndroidContext(),
					x.getMessage(), Toast.LENGTH_LONG).show();
		}

		setRetainInstance(true);

		return this.dataView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onEntryDataChanged(PropertyModel p, JSONArray newValue) {
		JSONObject oldValue = null;
		try {
			oldValue = this.entry.getData();
			if (oldValue == null) {
				oldValue = new JSONObject();
				this.entry.setData(oldValue);
			}
			oldValue.put(String.valueOf(p.getId()), newValue);
			this.entry.setIsSaved(true);

			Context.getInstance().entry().save(this.entry);
			this.listDataAdapter.notifyDataSetChanged();
		} catch (Exception x) {
			showException(x);
		}
	}

	/**
	 * Reloads the template for the definition, then closes any open action mode so its delete item
	 * is rebuilt with the new template state the next time it opens.
	 */
	private void updateData() {
		Context c = Context.getInstance();
		this.templateEntry = c.entry().getTemplateByDefinition(c.definition().getById(this.entry.getDefinitionId()));
		this.listDataAdapter.notifyDataSetChanged();
		updateView();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		try {
			// Property type picks the editor; for choices the autocomplete flag selects the filter
			// variant. Other types do nothing.
			switch (this.properties.get(position).getType()) {
			case PropertyModel.TYPE_TEXT:
				editPropertyText(position, false);
				break;
			case PropertyModel.TYPE_LONG_TEXT:
				editPropertyText(position, true);
				break;
			case PropertyModel.TYPE_CHOICE:
				if (this.properties.get(position).isAutocomplete()) {
					editPropertyChoiceWithAutocomplete(position);
				} else {
					editPropertyChoice(position);
				}
				break;
			case PropertyModel.TYPE_DATE:
				editPropertyDate(position);
				break;
			case PropertyModel.TYPE_MULTICHOICE:
				if (this.properties.get(position).isAutocomplete()) {
					editPropertyMultiChoiceWithAutocomplete(position);
				} else {
					editPropertyMultiChoice(position);
				}
				break;
			default:
				break;
			}
		} catch (Exception x) {
			showException(x);
		}
	}

	private void editPropertyDate(int position) {
		startEdit(position, DateActivity.class, false);
	}

	private void editPropertyText(int position, boolean longText) {
		startEdit(position, TextActivity.class, longText);
	}

	private void editPropertyChoice(int position) {
		startEdit(position, SingleChoiceActivity.class, false);
	}

	private void editPropertyChoiceWithAutocomplete(int position) {
		startEdit(position, SingleChoiceFilterActivity.class, false);
	}

	private void editPropertyMultiChoiceWithAutocomplete(int position) {
		startEdit(position, MultiChoiceFilterActivity.class, false);
	}

	private void editPropertyMultiChoice(int position) {
		startEdit(position, MultiChoiceActivity.class, false);
	}

	/**
	 * Passes the entry id, the property id and a boolean extra to the editor. That boolean is the
	 * long-text flag for text properties and false for every other type, and the result comes back
	 * in onActivityResult under PROPERTY_EDIT.
	 */
	private void startEdit(int propertyPosition, Class intentClass, boolean extra) {
		Intent i = new Intent(getActivity(), intentClass);
		i.putExtra("entity_id", this.entry.getId());
		i.putExtra("property_id", this.properties.get(propertyPosition).getId());
		i.putExtra("data", extra);
		startActivityForResult(i, PROPERTY_EDIT);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {

		// --- PROPERTY EDIT ---

		case PROPERTY_EDIT:
			switch (resultCode) {
			// Only the OK result carries edited data; any other result, including a cancel,
			// leaves the entry as it is.
			case Context.INTENT_RESULT_OK:
				// The edited property is found from the id returned in the result, defaulting to
				// -1, and the value is parsed from the "data" string as a JSON array.
				PropertyModel property = Context.getInstance().property()
						.getById(data.getIntExtra("property_id", -1));

				try {
					onEntryDataChanged(property, new JSONArray(
							data.getStringExtra("data")));
				} catch (JSONException x) {
					showException(x);
				}
				break;
			default:
				break;
			}
			break;
		default:

		}
	}

	/**
	 * Closes an open template action mode.
	 */
	private void updateView() {
		if (mActionMode != null) {
			mActionMode.finish();
		}
	}

	/**
	 * After confirmation, saves the entry as its definition's template, then calls updateData so
	 * templateEntry holds the new template.
	 */
	private void saveAsTemplate() {
		getConfirm(getString(R.string.are_you_sure),
				getString(R.string.save_as_template_confirm),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						try {
							Context.getInstance().entry()
								.saveAsTemplate(entry);

							getEntryActivity().showMessage(
									getString(R.string.save_as_template_successfully));
							updateData();
						} catch (Exception x) {
							showException(x);
						}
					}
				});
	}

	/**
	 * Does nothing when there is no template. Otherwise, after confirmation, it takes each
	 * property key in the template and keeps only the entry values that equal none of the
	 * template's values when compared as strings. For example, template ["a","b"] and entry
	 * ["a","c"] leave ["c"]. It then saves the entry, removes the template and calls updateData.
	 */
	private void deleteTemplate() {
		if (this.templateEntry != null) {
			getConfirm(getString(R.string.are_you_sure),
					getString(R.string.delete_template_confirm),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								JSONObject templateData = templateEntry.getData();
								JSONObject newData = entry.getData();	

								for (Iterator<?> keys = templateData.keys(); keys.hasNext();) {
									try {
										String propertyId = (String) keys.next();

										JSONArray templateValues = templateData.getJSONArray(propertyId);
										JSONArray entryValues = newData.getJSONArray(propertyId);
										JSONArray newValues = new JSONArray();

									  for (int entryIndex = 0; entryIndex < entryValues.length(); entryIndex++) {
										  boolean fromTemplate = false;
										  for (int templateIndex = 0; templateIndex < templateValues.length(); templateIndex++) {
											  if (templateValues.getString(templateIndex).equals(entryValues.getString(entryIndex))) {
												  fromTemplate = true;
											  }
									  		}
									      if ((fromTemplate) != true) {
										    	 newValues.put(entryValues.get(entryIndex));
										      }
									    }

									  	newData.put(propertyId, newValues);
									  	
									  }catch(Exception e){
										  // Properties that are missing or not stored as arrays are skipped
									  }
								}

								entry.setData(newData);

						    // Save Properties
								entry.setIsSaved(true);
								Context.getInstance().entry().save(entry);

						    // Delete Template
								Context.getInstance().entry()
									.remove(templateEntry);
								getEntryActivity().showMessage(
										 getString(R.string.delete_template_successfully));
								updateData();
						  } catch (Exception x) {
								showException(x);
						  }
						}
				});
	  }
	}

	private void save() {
		this.entry.setIsSaved(true);
		Context.getInstance().entry().save(this.entry);
	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.data_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		if (itemId == R.id.template_toggle) {
			// The template toggle item opens the template action mode.
			mActionMode  = ((ActionBarActivity) getActivity()).startSupportActionMode(new ActionBarCallBack());
			mActionMode.invalidate();
		}
		return super.onOptionsItemSelected(item);
	}

	private class ActionBarCallBack implements ActionMode.Callback {

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// Starts as handled and is set to false only for items other than the two template
			// actions.
			boolean handled = true;	
			int itemId = item.getItemId();
		
			if (itemId == R.id.save_as_template) {
				saveAsTemplate();
			} else if (itemId == R.id.delete_template) {
				deleteTemplate();
			} else {
				handled = false;
			}		
			return handled;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.template_menu, menu);
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			mActionMode = null;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			mode.setTitle(getString(R.string.template));
			// The delete item is hidden when no template exists for the definition.
			if (templateEntry == null) {
				menu.findItem(R.id.delete_template).setVisible(false);
			}
			return true;
		}

	}
}

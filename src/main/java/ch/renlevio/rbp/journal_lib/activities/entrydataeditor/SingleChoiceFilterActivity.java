/*
 * Edits a single-choice property as a single-choice list with a text filter. A row tap replaces
 * selectedIds with that row's choice id, and after each filter pass updateCheckedState rechecks
 * whichever row carries a selected id. Saving writes the first selected id, or -1 when nothing is
 * chosen, as a one-element JSON array.
 */
package ch.renlevio.rbp.journal_lib.activities.entrydataeditor;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;

import ch.renlevio.rbp.journal_lib.Context;
import ch.renlevio.rbp.journal_lib.R;
import ch.renlevio.rbp.journal_lib.adapters.EntryChoiceModelAdapter;
import ch.renlevio.rbp.journal_lib.models.EntryChoiceModel;

import org.json.JSONArray;

public class SingleChoiceFilterActivity extends Base implements View.OnClickListener {

  
  private ListView list = null;
  private ArrayAdapter<EntryChoiceModel> listAdapter = null;
  private EditText filterText = null;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.entry_data_single_choice_filter);
    list = (ListView) findViewById(R.id.data_single_choice_filter);
    
    filterText = (EditText) findViewById(R.id.filterText);
    filterText.addTextChangedListener(new TextWatcher() {

      @Override
      public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        
        getListAdapter().getFilter().filter(charSequence, new Filter.FilterListener() {
          
          @Override
          public void onFilterComplete(int count) {
            
            updateCheckedState();
          }
        });
        listAdapter.notifyDataSetChanged();
      }

      @Override
      public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable editable) {
      }
    });
    
    init();
  }

  protected void init() {
    
    try {
      listAdapter = new EntryChoiceModelAdapter(this, R.layout.list_item_single_choice, entryChoiceModels);
    } catch (Exception x) {
      showException(x);
    }
    list.setAdapter(listAdapter);
    
    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        // entryChoiceModels is the adapter's own list, which the filter narrows, so the position
        // finds the tapped row also while a filter is active.
        EntryChoiceModel clickedEntryChoice = entryChoiceModels.get(position);
        
        // Clearing first keeps the selection to the tapped choice alone, so a tap on 9 after 7
        // leaves selectedIds as [9].
        selectedIds.clear();
        selectedIds.add(clickedEntryChoice.getChoiceModel().getId());
        
        // Refreshes the menu so the clear action shows once a choice exists.
        supportInvalidateOptionsMenu();
      }
    });
    
    updateCheckedState();
  }
  
  protected void updateCheckedState() {
    
    for (int pos = 0; pos < listAdapter.getCount(); pos++) {
      EntryChoiceModel entryChoiceModel = listAdapter.getItem(pos);
      // Model state and row check are both taken from selectedIds, so the check follows the choice
      // id when filtering moves rows.
      entryChoiceModel.setSelected(selectedIds.contains(entryChoiceModel.getChoiceModel().getId()));
      list.setItemChecked(pos, entryChoiceModel.isSelected());
    }
  }

  @Override
  public void onClick(View view) {}
  
  private void saveAndClose() {

    JSONArray newData = new JSONArray();
    // With nothing chosen the array is [-1]; Base skips ids of zero or below when reopening, so
    // nothing is preselected then.
    newData.put((selectedIds.size() > 0 ? selectedIds.get(0) : -1));

    Intent resultIntent = getIntent();
    resultIntent.putExtra("data", newData.toString());
    setResult(Context.INTENT_RESULT_OK, resultIntent);
    finish();
  }
  
  protected void reset() {
    
    // With a stored value, clearing returns the empty array and closes at once; otherwise only the
    // current check, selection and filter text are reset and the screen stays open.
    if (isAModification()) {
      resetAndClose();
    } else {
      if (list.getCheckedItemPosition() > -1) {
        list.setItemChecked(list.getCheckedItemPosition(), false);
      }
      selectedIds.clear();
      filterText.setText("");
    }

    supportInvalidateOptionsMenu();
  }

  
  /**
   * Gives subclasses the adapter as a wildcard type; the filter watcher also goes through it.
   */
  protected ArrayAdapter<?> getListAdapter() {
    return listAdapter;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.actions, menu);
    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // The clear action shows only when a choice is selected, including one preselected from the
    // stored value.
    if (selectedIds.size() > 0) {
      MenuItem no_choice = menu.findItem(R.id.no_choice);
      no_choice.setVisible(true);
    }
    return true;
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    
    int itemId = item.getItemId();
    if (itemId == R.id.save) {
      saveAndClose();
    } else if (itemId == R.id.no_choice) {
      reset();
    }
    return super.onOptionsItemSelected(item);
  }
}

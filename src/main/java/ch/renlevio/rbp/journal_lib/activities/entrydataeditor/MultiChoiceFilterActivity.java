/*
 * Edits a multi-choice property as a checkable list with a text filter. The list's checked
 * positions are the live selection; validateChecked copies them into selectedIds by choice id when
 * savedSelectionInvalid is set, and updateCheckedState copies selectedIds back into checks after
 * each filter pass, because row positions shift as rows are filtered. Saving writes the selected
 * ids as a JSON array of numbers.
 */
package ch.renlevio.rbp.journal_lib.activities.entrydataeditor;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;

import ch.renlevio.rbp.journal_lib.Context;
import ch.renlevio.rbp.journal_lib.R;
import ch.renlevio.rbp.journal_lib.adapters.EntryChoiceModelAdapter;
import ch.renlevio.rbp.journal_lib.models.EntryChoiceModel;

import org.json.JSONArray;

public class MultiChoiceFilterActivity extends Base implements View.OnClickListener {

  
  
  private ListView list = null;
  private ArrayAdapter<EntryChoiceModel> listAdapter = null;
  private TextView filterText;
  
  /**
   * True when the list checks may differ from selectedIds; a row tap sets it, and rebuilding
   * selectedIds or rewriting the checks from it clears it.
   */
  private boolean savedSelectionInvalid = true; 

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.entry_data_multi_choice_filter);
    list = (ListView) findViewById(R.id.data_multi_choice_filter);

    try {
      listAdapter = new EntryChoiceModelAdapter(this, R.layout.list_item_multiple_choice, entryChoiceModels);
    } catch (Exception x) {
      showException(x);
    }
    list.setAdapter(listAdapter);
    
    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        
        // Marks the selection stale and rebuilds it at once, which also refreshes the menu so
        // select-all and clear appear or hide.
        savedSelectionInvalid = true;
        validateChecked();
      }
    });
    
    list.setAdapter(listAdapter);
    list.setItemsCanFocus(true);
    
    filterText = (EditText) findViewById(R.id.filterText);
    filterText.addTextChangedListener(new TextWatcher() {
      
      @Override
      public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        
        listAdapter.getFilter().filter(charSequence, new Filter.FilterListener() {
          
          @Override
          public void onFilterComplete(int count) {
            
            // Runs once filtering finishes, so checks are restored onto the new row positions by
            // choice id.
            updateCheckedState();
          }
        });
        
        listAdapter.notifyDataSetChanged();
      }
      
      @Override
      public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        
        // Captures the checks into selectedIds before the text changes, since the filter pass that
        // follows rewrites the rows and their checks.
        validateChecked();
      }
      
      @Override
      public void afterTextChanged(Editable editable) {
      }
    });
    
    updateCheckedState();
  }
  
  /**
   * Rebuilds selectedIds from the checked positions, reading them by index into entryChoiceModels,
   * the adapter's own list, which the filter narrows to the rows shown.
   */
  private void validateChecked() {
    
    // Skipped when nothing changed since the last sync, so a repeated call does not overwrite
    // selectedIds from checks that were not touched.
    if (savedSelectionInvalid) {
      SparseBooleanArray checked = list.getCheckedItemPositions();
      selectedIds.clear();
      for (int x = 0; x < entryChoiceModels.size(); x++) {
        EntryChoiceModel clickedEntryChoice = entryChoiceModels.get(x);
        // Positions missing from the checked array read as false, so unchecked and never-touched
        // rows both end up unselected.
        clickedEntryChoice.setSelected(checked.get(x));
        if (clickedEntryChoice.isSelected()) {
          selectedIds.add(clickedEntryChoice.getChoiceModel().getId());
        }
      }

      savedSelectionInvalid = false;
    }
    
    supportInvalidateOptionsMenu();
  }
  
  private void updateCheckedState() {

    for (int pos = 0; pos < listAdapter.getCount(); pos++) {
      int id = listAdapter.getItem(pos).getChoiceModel().getId();

      // Checks follow the choice id, not the position: if id 12 moves from position 2 to position
      // 0 after filtering, position 0 is checked.
      if (selectedIds.contains(id)) {
        list.setItemChecked(pos, true);
      } else {
        list.setItemChecked(pos, false);
      }
      savedSelectionInvalid = false;
    }
  }

  private void clearChecked() {
    
    // Clears the saved ids and every model, not only the shown rows, so hidden choices are dropped
    // as well.
    selectedIds.clear();
    for (EntryChoiceModel entryChoice : entryChoiceModels) {
      entryChoice.setSelected(false);
    }
    for (int pos = 0; pos < listAdapter.getCount(); pos++) {
      list.setItemChecked(pos, false);
      savedSelectionInvalid = false;
    }
    supportInvalidateOptionsMenu();
  }
  
  private void allChecked() {

    // Selects only the rows the adapter currently reports, and the contains check keeps an already
    // selected id from being added twice.
    for (int pos = 0; pos < listAdapter.getCount(); pos++) {
      list.setItemChecked(pos, true);
      savedSelectionInvalid = false;
      listAdapter.getItem(pos).setSelected(true);
      int id = listAdapter.getItem(pos).getChoiceModel().getId();
      if (!selectedIds.contains(id)) {
        selectedIds.add(id);
      }
    }
    supportInvalidateOptionsMenu();
  }

  @Override
  public void onClick(View view) {
  }

  private void saveAndClose() {

    // Syncs first so a tap not yet copied into selectedIds is still saved; with choices 7 and 12
    // selected the extra holds [7,12], and with none it holds [].
    validateChecked();
    JSONArray newData = new JSONArray();
    for (int id : selectedIds) {
      newData.put(id);
    }

    Intent resultIntent = getIntent();
    resultIntent.putExtra("data", newData.toString());
    setResult(Context.INTENT_RESULT_OK, resultIntent);
    finish();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.actions, menu);
    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    if (selectedIds.size() > 0) {
      MenuItem no_choice = menu.findItem(R.id.no_choice);
      no_choice.setVisible(true);
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        no_choice.setTitle(R.string.no_choice_short);
      }
    }
    
    // Select-all shows while fewer ids are selected than rows are shown; with 3 rows and 1
    // selected, both it and the clear action are visible.
    if (selectedIds.size() < listAdapter.getCount()) {
      MenuItem select_all = menu.findItem(R.id.select_all);
      select_all.setVisible(true);
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        select_all.setTitle(R.string.select_all_short);
      }
    }

    return true;
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    
    int itemId = item.getItemId();
    if (itemId == R.id.save) {
      saveAndClose();
      
    } else if (itemId == R.id.select_all) {
      allChecked();

      InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(filterText.getWindowToken(), 0);

    } else if (itemId == R.id.no_choice) {
      clearChecked();
      // Emptying the filter fires the text watcher, which refilters to the full list and then
      // unchecks every row from the now empty selectedIds.
      filterText.setText("");

      InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(filterText.getWindowToken(), 0);
    }

    return super.onOptionsItemSelected(item);
  }

}

/*
 * Edits a text property in an AutoCompleteTextView: the first stored string, trimmed, fills the
 * field, and the dropdown suggests the property's choice names plus values stored for this
 * property in entries of the same definition. Saving writes the field text as a one-element JSON
 * array.
 */
package ch.renlevio.rbp.journal_lib.activities.entrydataeditor;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;

import ch.renlevio.rbp.journal_lib.Context;
import ch.renlevio.rbp.journal_lib.R;
import ch.renlevio.rbp.journal_lib.adapters.SearchableAdapter;
import ch.renlevio.rbp.journal_lib.models.EntryChoiceModel;
import ch.renlevio.rbp.journal_lib.models.EntryModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TextActivity extends Base implements View.OnClickListener {

  
  private AutoCompleteTextView editText;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.entry_data_text);
    editText = (AutoCompleteTextView) findViewById(R.id.data_text);

    // The boolean extra "data" selects a multi-line field when true; when false or absent the
    // field is single-line.
    if (!getIntent().getExtras().getBoolean("data")) {
      editText.setSingleLine(true);
    } else {
      editText.setSingleLine(false);
    }

    if (getData() != null && getData().length() > 0) {
      try {
        editText.setText(getData().getString(0).trim());
      } catch (Exception x) {}
    }
    
    setDropdownAdapter();
  }

  // suggestions: choice names plus the first value this property has in other entries of the definition
  private void setDropdownAdapter() {
    // A set drops duplicate suggestions, so a value shared by several entries or equal to a choice
    // name appears once; their order is not kept.
    HashSet<String> set = new HashSet<>();
    for (EntryChoiceModel entryChoice : entryChoiceModels) {
      String name = entryChoice.getChoiceModel().getName();
      set.add(name);
    }
    
    Context ctx = Context.getInstance();
    List<EntryModel> entries = ctx.entry().getByDefinitionId(getEntry().getDefinitionId());
    String propertyId = getProperty().getId().toString();

    for (EntryModel entry : entries) {
      try {
        JSONObject data = entry.getData();

        // names() is null for an empty object; a value under the key that is not an array throws,
        // and only that entry is skipped.
        if ((data != null) && (data.names() != null) && (data.has(propertyId))) {
          JSONArray arr = data.getJSONArray(propertyId);
          if (arr.length() > 0) {
            set.add(arr.getString(0));
          }
        }
      } catch (JSONException e) {}
    }
    
    editText.setAdapter(new SearchableAdapter(this, new ArrayList<String>(set)));
  }

  @Override
  public void onClick(View view) {}

  private void saveAndClose() {

    JSONArray newData = new JSONArray();
    try {
      // The text is stored untrimmed and even when empty; an empty field saves [""], which
      // isAModification later treats as a stored value because its length is one.
      newData.put(0, editText.getText().toString());
    } catch (JSONException e) {}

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
    // The clear action is always shown, unlike the date editor where it needs a stored value.
    MenuItem reset_text = menu.findItem(R.id.reset_text);
    reset_text.setVisible(true);
    return true;
  } 

  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    
    int itemId = item.getItemId();
    if (itemId == R.id.save) {
      saveAndClose();
    } else if (itemId == R.id.reset_text) {
      // Only empties the field and keeps the screen open; nothing is written until the user saves.
      editText.setText("");
    }

    return super.onOptionsItemSelected(item);
  }
}

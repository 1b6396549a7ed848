/*
 * Shared base of the entry value editors: onCreate loads the entry and property named by the
 * intent extras "entity_id" and "property_id", sets breadcrumbs of project, definition and entry
 * number, and wraps each choice of the property in an EntryChoiceModel. For choice and
 * multi-choice properties it then marks the stored choices as selected in both entryChoiceModels
 * and selectedIds, which subclasses read and change. Subclasses close by returning a "data" extra
 * holding a JSON array, either from their own save path or from resetAndClose.
 */
package ch.renlevio.rbp.journal_lib.activities.entrydataeditor;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseIntArray;

import ch.renlevio.rbp.journal_lib.Context;
import ch.renlevio.rbp.journal_lib.activities.DefaultHeaderActivity;
import ch.renlevio.rbp.journal_lib.models.ChoiceModel;
import ch.renlevio.rbp.journal_lib.models.DefinitionModel;
import ch.renlevio.rbp.journal_lib.models.EntryChoiceModel;
import ch.renlevio.rbp.journal_lib.models.EntryDataModel;
import ch.renlevio.rbp.journal_lib.models.EntryModel;
import ch.renlevio.rbp.journal_lib.models.ProjectModel;
import ch.renlevio.rbp.journal_lib.models.PropertyModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class Base extends DefaultHeaderActivity {

  
  private EntryModel entry = null;
  private PropertyModel property = null;
  protected List<EntryChoiceModel> entryChoiceModels = new ArrayList<EntryChoiceModel>();
  /**
   * Maps a choice id to its index in entryChoiceModels so stored ids find their model without a
   * search; for choices with ids 7, 9 and 12 it holds 7 to 0, 9 to 1, 12 to 2.
   */
  private SparseIntArray mapEntryChoice = new SparseIntArray();
  /**
   * Ids of the currently chosen choices; the subclasses change it on taps and write it back when
   * saving.
   */
  protected List<Integer> selectedIds = new ArrayList<Integer>();
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Context c = Context.getInstance();

    try {
      entry = c.entry().getById(getIntent().getIntExtra("entity_id", -1));
    } catch (Exception x) {}

    DefinitionModel definition = c.definition().getById(entry.getDefinitionId());
    ProjectModel project = c.project().getById(definition.getProjectId());
    property = c.property().getById(getIntent().getIntExtra("property_id", -1));

    addBreadcrumb(project.getName());
    addBreadcrumb(definition.getName());
    addBreadcrumb(String.valueOf(entry.getNumber()));
    setHomeButton(true);
    setSubject(property.getName());

    ChoiceModel[] choiceModels = property.getChoiceModels();
    for (int n = 0; n < choiceModels.length; n++) {
      ChoiceModel choiceModel = choiceModels[n];
      EntryChoiceModel entryChoiceModel = new EntryChoiceModel(choiceModel);
      entryChoiceModel.setSelected(false);
      entryChoiceModels.add(entryChoiceModel);
      mapEntryChoice.put(choiceModel.getId(), entryChoiceModels.size() - 1);
    }
   
    EntryDataModel data = c.entryData().getByEntryAndPropertyId(entry, property.getId());

    if (data != null) {
      
      switch (property.getType()) {
        // choice property types: preselect the stored choices
        case PropertyModel.TYPE_CHOICE:
        case PropertyModel.TYPE_MULTICHOICE:
          
          // Stored values are choice ids as strings; ids of zero or below and ids no longer among
          // the property's choices are skipped, so stored ["9","-1"] selects only index 1 and
          // selectedIds becomes [9].
          for (String sId : data.getValues()) {
            int id = Integer.valueOf(sId);
            if (id > 0 && mapEntryChoice.indexOfKey(id) >= 0) {
              int pos = mapEntryChoice.get(id);
              entryChoiceModels.get(pos).setSelected(true);
              selectedIds.add(id);
            }
          }

          break;
        
        default:

          break;
      }
    }
  }

  /**
   * Reads the stored value from the entry's own data object, keyed by the property id as a string;
   * returns null when the entry has no data, the key is missing or its value is not an array.
   */
  protected JSONArray getData() {
    try {
      if (entry.getData() != null) {
        return entry.getData().getJSONArray(String.valueOf(property.getId()));
      }
    } catch (JSONException e) {
    }
    return null;
  }
  
  protected EntryModel getEntry() {
    return entry;
  }

  /**
   * True only when a non-empty array is stored, so a property with no value or an empty array
   * counts as new.
   */
  protected boolean isAModification() {

    JSONArray data = getData();
    return (data != null && data.length() > 0);
  }
  
  protected void resetAndClose() {
    Intent resultIntent = getIntent();
    // An empty array with the OK result tells the caller to clear the stored value; cancel returns
    // without data.
    resultIntent.putExtra("data", (new JSONArray()).toString());
    setResult(Context.INTENT_RESULT_OK, resultIntent);
    finish();
  }

  /**
   * Closes with the cancel result and attaches no data extra.
   */
  protected void discardAndClose() {
    setResult(Context.INTENT_RESULT_CANCEL);
    finish();
  }

  protected PropertyModel getProperty() {
    return property;
  }

}

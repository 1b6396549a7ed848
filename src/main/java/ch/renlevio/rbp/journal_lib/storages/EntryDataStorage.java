/*
 * Turns the values stored in an entry's JSON data into EntryDataModel objects and display text. In
 * that data each key is a property id written as text, and each value is a JSON array of strings.
 * Nothing is cached, because createCacheInstance returns no holder.
 */
package ch.renlevio.rbp.journal_lib.storages;

import ch.renlevio.rbp.journal_lib.Context;
import ch.renlevio.rbp.journal_lib.models.ChoiceModel;
import ch.renlevio.rbp.journal_lib.models.EntryDataModel;
import ch.renlevio.rbp.journal_lib.models.EntryModel;
import ch.renlevio.rbp.journal_lib.models.PropertyModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EntryDataStorage extends Storage {

    public EntryDataStorage(Context c) {
        super(c);
    }


    @Override
    protected Storage.ModelCache createCacheInstance(Object key, Object model) {
        return null;
    }


    /**
     * Builds one result per key of the entry's data. A key whose value is JSON null adds a null
     * element, and a key that is not an integer throws NumberFormatException.
     */
    public List<EntryDataModel> getByEntry(EntryModel entry) {

        List<EntryDataModel> result = new ArrayList<>();

        Iterator<?> propertyIds = entry.getData().keys();

        while (propertyIds.hasNext()) {

            String propertyIdString = (String) propertyIds.next();

            result.add(getByEntryAndPropertyId(entry, Integer.valueOf(propertyIdString).intValue()));
        }

        return result;
    }

    /**
     * Returns null when the entry has no data or the property's key is absent or null. If the
     * value is not an array, the exception is printed and null is returned.
     */
    public EntryDataModel getByEntryAndPropertyId(EntryModel entry, int propertyId) {

        EntryDataModel e = null;

        JSONObject data = entry.getData();

        if (data != null && !data.isNull(String.valueOf(propertyId))) {

            try {

                JSONArray values = data.getJSONArray(String.valueOf(propertyId));

                e = new EntryDataModel();
                e.setEntryId(entry.getId());
                e.setPropertyId(propertyId);

                // A failure partway through the loop leaves a model that holds only the values
                // read so far.
                for (int i = 0; i < values.length(); i++) {
                    e.addValue(values.getString(i));
                }

            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

        return e;
    }


    /**
     * Joins the values in stored order with a comma and a space between them. For example, text
     * values a and b give "a, b", and choice ids 3 and 7 with choices 3=Red and 7=Blue give "Red,
     * Blue".
     */
    public String getValueAsString(PropertyModel p, EntryDataModel data) {

        String v = "";

        ChoiceModel[] choiceModels = p.getChoiceModels();

        for (int i = 0; i < data.getValues().size(); i++) {

            // The separator goes before every value after the first, even when the previous value
            // added nothing, as for an unmatched choice id or a type not handled below.
            if (v.length() > 0) {
                v += ", ";
            }

            switch (p.getType()) {

                // plain values
                case PropertyModel.TYPE_TEXT: case PropertyModel.TYPE_DATE: case PropertyModel.TYPE_LONG_TEXT:
                    v += data.getValues().get(i);
                    break;

                // values holding a choice id
                case PropertyModel.TYPE_CHOICE: case PropertyModel.TYPE_MULTICHOICE:

                    try {
                        // A value that is not a number is printed and skipped, and nothing is
                        // appended for it.
                        Integer id = Integer.valueOf((String) data.getValues().get(i));

                        for (int n = 0; n < choiceModels.length; n++) {

                            if (choiceModels[n].getId() == id) {
                                v += choiceModels[n].getName();
                                break;
                            }
                        }

                    } catch (NumberFormatException x) {
                        x.printStackTrace();
                    }

                    break;
            }
        }

        return v;
    }
}

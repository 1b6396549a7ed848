/*
 * Holds the string values for one property of one entry, identified by an entry id and a property
 * id that are both 0 until set.
 */
package ch.renlevio.rbp.journal_lib.models;

import java.util.ArrayList;
import java.util.List;

public class EntryDataModel {
    private Integer entryId = 0;
    private Integer propertyId = 0;
    /**
     * getValues returns this live list, so changes made by callers reach the model; clearValues
     * followed by addValue replaces the values in order.
     */
    private List<String> values = new ArrayList<>();

    // For multi choices
    private List<ChoiceModel> choices = null;

    public EntryDataModel() {}

    public Integer getEntryId() {
        return entryId;
    }

    public void setEntryId(Integer entryId) {
        this.entryId = entryId;
    }

    public Integer getPropertyId() {
        return propertyId;
    }

    public void setPropertyId(Integer propertyId) {
        this.propertyId = propertyId;
    }

    public void addValue(String value) {
        this.values.add(value);
    }

    public void clearValues() {
        this.values.clear();
    }

    public List<String> getValues() {
        return values;
    }
}

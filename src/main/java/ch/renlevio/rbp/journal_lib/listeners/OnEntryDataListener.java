/*
 * Callback carrying one property together with a JSON array of values for it.
 */
package ch.renlevio.rbp.journal_lib.listeners;

import ch.renlevio.rbp.journal_lib.models.PropertyModel;

import org.json.JSONArray;

public interface OnEntryDataListener {
    void onEntryDataChanged(PropertyModel property, JSONArray values);
}

/*
 * Listener handed a list of EntryMapModel records when the map selection changes.
 */
package ch.renlevio.rbp.journal_lib.listeners;

import ch.renlevio.rbp.journal_lib.models.EntryMapModel;

import java.util.List;

public interface OnMapSelectionChangedListener {
    void onMapSelectionChanged(List<EntryMapModel> maps);
}

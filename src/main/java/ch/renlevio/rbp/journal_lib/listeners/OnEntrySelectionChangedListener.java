/*
 * Single-method listener that receives the list of entries when the selection changes.
 */
package ch.renlevio.rbp.journal_lib.listeners;

import ch.renlevio.rbp.journal_lib.models.EntryModel;

import java.util.List;

/**
 * Callback when selection changed.
 */
public interface OnEntrySelectionChangedListener {
    void onEntrySelectionChanged(List<EntryModel> entries);
}

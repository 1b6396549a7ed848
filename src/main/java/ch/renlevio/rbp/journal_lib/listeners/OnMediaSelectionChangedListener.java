/*
 * Listener receiving a list of MediaModel items through its onEntrySelectionChanged method.
 */
package ch.renlevio.rbp.journal_lib.listeners;

import ch.renlevio.rbp.journal_lib.models.MediaModel;

import java.util.List;

public interface OnMediaSelectionChangedListener {
    void onEntrySelectionChanged(List<MediaModel> medias);
}

/*
 * Progress callbacks in which every call except the upload counter names the progress it concerns
 * by a string id.
 */
package ch.renlevio.rbp.journal_lib.listeners;

/**
 * Callback for synchronization state.
 */
public interface OnSynchronizerListener {
    void onStartProgress(String id, String title);
    void onStopProgress(String id);
    void onProgress(String id, int percent);
    void onItemUploadStats(int loaded, int total);
    void onChangeProgressState(String id, boolean enabled);
}

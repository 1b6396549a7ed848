package ch.renlevio.rbp.journal_lib.listeners;

/**
 * Callback when connectivity changed.
 */
public interface OnConnectionChangedListener {
    /**
     * True when an internet connection is available.
     */
    void onChangeInternetConnection(boolean state);
}

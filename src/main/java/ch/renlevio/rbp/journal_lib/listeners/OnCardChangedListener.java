package ch.renlevio.rbp.journal_lib.listeners;

/**
 * Callback when SD card is (un)mounted.
 */
public interface OnCardChangedListener {
    /**
     * True when the card is mounted.
     */
    void onChangeSDCardState(boolean state);
}

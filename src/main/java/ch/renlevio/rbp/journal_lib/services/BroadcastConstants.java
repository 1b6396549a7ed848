/*
 * Holds the action and extra keys that SyncService and its listener put on local broadcasts and
 * AbstractSyncStateReceiver reads back. Sender and receiver must use the same constants for the
 * events to match. Each value is prefixed with the package name, so it cannot collide with other
 * apps' actions.
 */
package ch.renlevio.rbp.journal_lib.services;

public final class BroadcastConstants {
    public final static String ACTION_SYNC_STARTED =
            "ch.renlevio.rbp.journal_lib.services.ACTION_SYNC_STARTED";
    public final static String ACTION_SYNC_FINISHED =
            "ch.renlevio.rbp.journal_lib.services.ACTION_SYNC_FINISHED";
    public final static String ACTION_CHANGE_PROGRESS_STATE =
            "ch.renlevio.rbp.journal_lib.services.ACTION_CHANGE_PROGRESS_STATE";
    public final static String ACTION_START_PROGRESS =
            "ch.renlevio.rbp.journal_lib.services.ACTION_START_PROGRESS";
    public final static String ACTION_PROGRESS =
            "ch.renlevio.rbp.journal_lib.services.ACTION_PROGRESS";
    public final static String ACTION_STOP_PROGRESS =
            "ch.renlevio.rbp.journal_lib.services.ACTION_STOP_PROGRESS";

    public static final String EXTRA_DEFINITION_ID =
            "ch.renlevio.rbp.journal_lib.services.EXTRA_DEFINITION_ID";
    public static final String EXTRA_SUCCESS =
            "ch.renlevio.rbp.journal_lib.services.EXTRA_SUCCESS";
    public static final String EXTRA_KEY =
            "ch.renlevio.rbp.journal_lib.services.EXTRA_KEY";
    public static final String EXTRA_MESSAGE =
            "ch.renlevio.rbp.journal_lib.services.EXTRA_MESSAGE";
    /**
     * Despite its name, this is an extra key: it carries the boolean that says whether the
     * progress message was also logged.
     */
    public static final String LOG_MESSAGE =
            "ch.renlevio.rbp.journal_lib.services.LOG_MESSAGE";
    /**
     * Carries the int progress value exactly as the synchronizer reported it.
     */
    public static final String EXTRA_PERCENT =
            "ch.renlevio.rbp.journal_lib.services.EXTRA_PERCENT";
}

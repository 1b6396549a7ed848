package ch.renlevio.rbp.journal_lib.services.sync;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import ch.renlevio.rbp.journal_lib.R;
import ch.renlevio.rbp.journal_lib.Synchronizer;
import ch.renlevio.rbp.journal_lib.activities.StartActivity;
import ch.renlevio.rbp.journal_lib.activities.SynchronizeActivity;
import ch.renlevio.rbp.journal_lib.listeners.OnSynchronizerListener;
import ch.renlevio.rbp.journal_lib.services.BroadcastConstants;

/**
 * Runs synchronisation requests on the IntentService worker thread, one intent at a time, as
 * queued by the static start methods. Only the sync action does work: it shows an ongoing
 * notification and runs the shared Synchronizer for the given definition. While it runs,
 * SyncListener relays the synchronizer's progress as local broadcasts. At the end it posts a
 * completed or failed notification. A single NotificationCompat.Builder and one notification id
 * are shared across these steps, so each notify updates the same notification rather than adding a
 * new one.
 */
public class SyncService extends IntentService {
    private static final String TAG = "SyncService";
    /**
     * These action strings are private, so intents for this service are only built by the start
     * methods below.
     */
    private static final String ACTION_SYNC = "ACTION_SYNC";
    private static final String ACTION_UPLOAD = "ACTION_UPLOAD";
    private static final String ACTION_DOWNLOAD = "ACTION_DOWNLOAD";
    private static final String EXTRA_DEFINITION_ID = "EXTRA_DEFINITION_ID";
    /**
     * Every notify call reuses this id, so each update replaces the one shown before.
     */
    private static final int NOTIFICATION_ID = 0;

    private NotificationManager mNotificationManager;
    /**
     * The builder is mutated step by step, and settings persist between calls. After a first run,
     * auto-cancel stays true for later intents handled by the same service instance.
     */
    private NotificationCompat.Builder mNotifyBuilder;

    /**
     * startService queues the intent; onHandleIntent later processes it on the worker thread after
     * any earlier intents.
     */
    public static void startActionSync(Context context, int definitionId) {
        Intent intent = new Intent(context, SyncService.class);
        intent.setAction(ACTION_SYNC);
        intent.putExtra(EXTRA_DEFINITION_ID, definitionId);
        context.startService(intent);
    }

    public static void startActionUpload(Context context, int definitionId) {
        Intent intent = new Intent(context, SyncService.class);
        intent.setAction(ACTION_UPLOAD);
        intent.putExtra(EXTRA_DEFINITION_ID, definitionId);
        context.startService(intent);
    }

    public static void startActionDownload(Context context, int definitionId) {
        Intent intent = new Intent(context, SyncService.class);
        intent.setAction(ACTION_DOWNLOAD);
        intent.putExtra(EXTRA_DEFINITION_ID, definitionId);
        context.startService(intent);
    }

    public SyncService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotifyBuilder = new NotificationCompat.Builder(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_SYNC.equals(action)) {
                // A missing extra gives -1, which is passed on unchanged to the synchronizer.
                final int definitionId = intent.getIntExtra(EXTRA_DEFINITION_ID, -1);
                handleActionSync(definitionId);
            } else if (ACTION_UPLOAD.equals(action)) {
                final int definitionId = intent.getIntExtra(EXTRA_DEFINITION_ID, -1);
                handleActionUpload(definitionId);
            } else if (ACTION_DOWNLOAD.equals(action)) {
                final int definitionId = intent.getIntExtra(EXTRA_DEFINITION_ID, -1);
                handleActionDownload(definitionId);
            }
        }
    }

    /**
     * Posts the in-progress notification first and then runs sync synchronously, so the final
     * notification from sync always overwrites this one.
     */
    private void handleActionSync(int definitionId) {
        Log.d(TAG, "starting sync action");

        // The indeterminate progress bar stays until onItemUploadStats sets a real count or the
        // final notification clears it.
        mNotifyBuilder.setContentTitle(getString(R.string.renlevio_sync))
                .setContentText(getString(R.string.sync_in_progress))
                .setSmallIcon(R.drawable.icon)
                .setProgress(0, 0, true);

        Intent intent = new Intent(this, SynchronizeActivity.class);
        // While syncing, tapping the notification opens SynchronizeActivity.
        mNotifyBuilder.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0));
        mNotificationManager.notify(NOTIFICATION_ID, mNotifyBuilder.build());

        sync(definitionId);

        Log.d(TAG, "finished sync action");
    }

    /**
     * Upload and download requests are only logged; no transfer happens for them.
     */
    private void handleActionUpload(int definitionId) {
        Log.d(TAG, "starting upload action");

        Log.d(TAG, "finished upload action");
    }

    private void handleActionDownload(int definitionId) {
        Log.d(TAG, "starting download action");

        Log.d(TAG, "finished download action");
    }

    /**
     * The outcome is reported twice, as a SYNC_FINISHED broadcast with a success flag and as the
     * final notification. If no shared Context exists yet, one is created from the application
     * context, so the service also works when started without it.
     */
    private void sync(int definitionId) {
        final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);

        try {
            ch.renlevio.rbp.journal_lib.Context context = ch.renlevio.rbp.journal_lib.Context.getInstance();
            if (context == null) {
                context = ch.renlevio.rbp.journal_lib.Context.createInstance(getApplicationContext());
            }

            // When not logged in or offline, nothing runs, yet control falls through to the
            // success path. Receivers then get SYNC_FINISHED with success true and no SYNC_STARTED
            // before it.
            if(context.isLoggedIn() && context.hasInternetConnection()) {
                final Synchronizer synchronizer = context.getSynchronizer();
                synchronizer.addUploadDefinitionId(definitionId);
                // The listener is attached before run so that every progress callback during the
                // run reaches it.
                synchronizer.setOnSynchronizerListener(new SyncListener(this));
                Intent broadcastIntent = new Intent(BroadcastConstants.ACTION_SYNC_STARTED)
                        .putExtra(BroadcastConstants.EXTRA_DEFINITION_ID, definitionId);
                localBroadcastManager.sendBroadcast(broadcastIntent);
                // A failed run rethrows the synchronizer's error, which sends control into the
                // catch block and its failure reporting.
                if(!synchronizer.run()) {
                    throw synchronizer.getError();
                }
            }

            Log.d(TAG, "loginThreadFinished");

            Intent broadcastIntent = new Intent(BroadcastConstants.ACTION_SYNC_FINISHED)
                    .putExtra(BroadcastConstants.EXTRA_DEFINITION_ID, definitionId)
                    .putExtra(BroadcastConstants.EXTRA_SUCCESS, true);
            localBroadcastManager.sendBroadcast(broadcastIntent);

            // After completion, tapping the notification launches StartActivity as a launcher
            // entry, and auto-cancel removes the notification on tap.
            Intent intent = new Intent(this, StartActivity.class);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            mNotifyBuilder.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0));

            mNotifyBuilder.setAutoCancel(true);
            // setProgress(0, 0, false) removes the progress bar from the notification.
            mNotifyBuilder.setContentTitle(getString(R.string.sync_completed_title))
                    .setContentText(getString(R.string.sync_completed_detail))
                    .setProgress(0, 0, false);

            mNotificationManager.notify(NOTIFICATION_ID, mNotifyBuilder.build());
        } catch (Exception ex) {
            Intent broadcastIntent = new Intent(BroadcastConstants.ACTION_SYNC_FINISHED)
                    .putExtra(BroadcastConstants.EXTRA_DEFINITION_ID, definitionId)
                    .putExtra(BroadcastConstants.EXTRA_SUCCESS, false);
            localBroadcastManager.sendBroadcast(broadcastIntent);

            Intent intent = new Intent(this, StartActivity.class);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            mNotifyBuilder.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0));

            mNotifyBuilder.setAutoCancel(true);
            mNotifyBuilder.setContentTitle(getString(R.string.sync_failed))
                    .setContentText(getString(R.string.sync_failed_detail))
                    .setProgress(0, 0, false);

            mNotificationManager.notify(NOTIFICATION_ID, mNotifyBuilder.build());
        }
    }

    /**
     * A non-static inner class, so it can update the service's shared notification builder. Each
     * callback is mapped to the broadcast that AbstractSyncStateReceiver decodes.
     */
    private class SyncListener implements OnSynchronizerListener {
        private LocalBroadcastManager localBroadcastManager = null;

        private SyncListener(Context context) {
            localBroadcastManager = LocalBroadcastManager.getInstance(context);
        }

        @Override
        public void onItemUploadStats(int itemsUploaded, int itemsTotal) {
            Log.d(TAG, "onUploadStats -> itemsUploaded: " + itemsUploaded + " itemsTotal: " + itemsTotal);

            // Example: 3 of 10 shows a determinate bar at 3/10 with the counts in the text. At 10
            // of 10, or with 0 of 0, the bar is removed and the all-done text is shown.
            if (itemsUploaded < itemsTotal) {
                mNotifyBuilder.setProgress(itemsTotal, itemsUploaded, false)
                        .setContentText(itemsUploaded + " von " + itemsTotal + " M\u00e4ngel synchronisiert");
            } else {
                mNotifyBuilder.setProgress(0, 0, false)
                        .setContentText("Alle M\u00e4ngel wurden synchronisiert!");
            }

            mNotificationManager.notify(NOTIFICATION_ID, mNotifyBuilder.build());
        }

        @Override
        public void onChangeProgressState(String message, boolean logMessage) {
            if(logMessage) {
                Log.d(TAG, "onChangeProgressState -> message: " + message);
            }
            Intent intent = new Intent(BroadcastConstants.ACTION_CHANGE_PROGRESS_STATE)
                    .putExtra(BroadcastConstants.EXTRA_MESSAGE, message);
            // The log flag travels with the broadcast, so receivers can tell which messages were
            // also logged here.
            intent.putExtra(BroadcastConstants.LOG_MESSAGE, logMessage);
            localBroadcastManager.sendBroadcast(intent);
        }

        @Override
        public void onStartProgress(String key, String message) {
            Log.d(TAG, "onStartProgress -> key: " + key + " / message: " + message);
            // The message goes out under EXTRA_MESSAGE, but AbstractSyncStateReceiver reads only
            // the key for this action.
            final Intent intent = new Intent(BroadcastConstants.ACTION_START_PROGRESS)
                    .putExtra(BroadcastConstants.EXTRA_KEY, key)
                    .putExtra(BroadcastConstants.EXTRA_MESSAGE, message);
            localBroadcastManager.sendBroadcast(intent);
        }

        @Override
        public void onProgress(String key, int progress) {
            // The progress value is forwarded unchanged under EXTRA_PERCENT, and no range is
            // checked here.
            final Intent intent = new Intent(BroadcastConstants.ACTION_PROGRESS)
                    .putExtra(BroadcastConstants.EXTRA_KEY, key)
                    .putExtra(BroadcastConstants.EXTRA_PERCENT, progress);
            localBroadcastManager.sendBroadcast(intent);
        }

        @Override
        public void onStopProgress(String key) {
            Log.d(TAG, "onStopProgress -> key: " + key);
            final Intent intent = new Intent(BroadcastConstants.ACTION_STOP_PROGRESS)
                    .putExtra(BroadcastConstants.EXTRA_KEY, key);
            localBroadcastManager.sendBroadcast(intent);
        }
    }
}

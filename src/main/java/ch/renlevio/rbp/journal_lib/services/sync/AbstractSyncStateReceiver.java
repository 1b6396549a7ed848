/*
 * Turns the six sync broadcasts into typed callbacks that a subclass implements. register
 * subscribes the receiver through the activity's LocalBroadcastManager, so it only sees broadcasts
 * sent inside this app, such as those from SyncService. Each register needs a matching unregister,
 * or the receiver stays subscribed after the activity is gone. The actions in the filter and the
 * branches in onReceive must stay in step.
 */
package ch.renlevio.rbp.journal_lib.services.sync;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import ch.renlevio.rbp.journal_lib.services.BroadcastConstants;

public abstract class AbstractSyncStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent is ignored. Each recognised action is expected to carry an extras bundle,
        // because getExtras() is used without a check. Missing keys read as 0, false or null.
        if (intent != null) {
            String action = intent.getAction();
            if(BroadcastConstants.ACTION_SYNC_STARTED.equals(action)) {
                int definitionId = intent.getExtras().getInt(BroadcastConstants.EXTRA_DEFINITION_ID);
                onSyncStarted(definitionId);
            } else if(BroadcastConstants.ACTION_SYNC_FINISHED.equals(action)) {
                int definitionId = intent.getExtras().getInt(BroadcastConstants.EXTRA_DEFINITION_ID);
                boolean success = intent.getExtras().getBoolean(BroadcastConstants.EXTRA_SUCCESS);
                onSyncFinished(definitionId, success);
            } else if(BroadcastConstants.ACTION_CHANGE_PROGRESS_STATE.equals(action)) {
                String message = intent.getExtras().getString(BroadcastConstants.EXTRA_MESSAGE);
                boolean logMessage = intent.getExtras().getBoolean(BroadcastConstants.LOG_MESSAGE);
                onMessageUpdate(message, logMessage);
            } else if(BroadcastConstants.ACTION_START_PROGRESS.equals(action)) {
                // Only the progress key is forwarded; the EXTRA_MESSAGE that SyncService also
                // attaches to this action is not read.
                String message = intent.getExtras().getString(BroadcastConstants.EXTRA_KEY);
                onProgressStart(message);
            } else if(BroadcastConstants.ACTION_PROGRESS.equals(action)) {
                String message = intent.getExtras().getString(BroadcastConstants.EXTRA_KEY);
                int progress = intent.getExtras().getInt(BroadcastConstants.EXTRA_PERCENT);
                onProgress(message, progress);
            } else if(BroadcastConstants.ACTION_STOP_PROGRESS.equals(action)) {
                String message = intent.getExtras().getString(BroadcastConstants.EXTRA_KEY);
                onProgressStop(message);
            }
        }
    }

    public void register(Activity activity) {
        // Lists exactly the six actions handled in onReceive; a new action must be added both here
        // and there.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BroadcastConstants.ACTION_SYNC_STARTED);
        intentFilter.addAction(BroadcastConstants.ACTION_SYNC_FINISHED);
        intentFilter.addAction(BroadcastConstants.ACTION_CHANGE_PROGRESS_STATE);
        intentFilter.addAction(BroadcastConstants.ACTION_START_PROGRESS);
        intentFilter.addAction(BroadcastConstants.ACTION_PROGRESS);
        intentFilter.addAction(BroadcastConstants.ACTION_STOP_PROGRESS);
        LocalBroadcastManager.getInstance(activity).registerReceiver(this, intentFilter);
    }

    public void unregister(Activity activity) {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(this);
    }

    public abstract void onSyncStarted(int definitionId);
    public abstract void onSyncFinished(int definitionId, boolean success);
    public abstract void onMessageUpdate(String message, boolean logMessage);
    public abstract void onProgressStart(String key);
    public abstract void onProgress(String key, int percent);
    public abstract void onProgressStop(String key);
}

/*
 * Forwards each broadcast it receives to the shared app Context's connectivityChanged hook, and
 * ignores it while no shared instance exists yet.
 */
package ch.renlevio.rbp.journal_lib.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ConnectivityReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ch.renlevio.rbp.journal_lib.Context appContext = ch.renlevio.rbp.journal_lib.Context.getInstance();
        if (appContext != null) {
            appContext.connectivityChanged();
        }
    }
}

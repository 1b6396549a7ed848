/*
 * Shows the progress of a sync that runs elsewhere, fed by an AbstractSyncStateReceiver registered
 * in onCreate and unregistered in onDestroy. Its callbacks set the status line, prepend logged
 * messages to a capped log, and add, fill or remove progress bars keyed by string, in the same way
 * as the start screen. A successful finish shows a toast and closes; a failed one keeps the screen
 * open with a failure message. Only the status and log texts are kept across recreation, through
 * the instance state bundle.
 */
package ch.renlevio.rbp.journal_lib.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ch.renlevio.rbp.journal_lib.R;
import ch.renlevio.rbp.journal_lib.services.sync.AbstractSyncStateReceiver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SynchronizeActivity extends DefaultActivity {

    private static final String TAG = "SynchronizeActivity";

    /**
     * Bundle keys under which the two texts are saved and restored.
     */
    private final static String BUNDLE_LOGTEXT = "logText";
    private final static String BUNDLE_STATUSTEXT = "statusText";

    private TextView statusText;
    private RelativeLayout progressBarContainer;

    /**
     * Bars shown in progressBarContainer in layout order, each tagged with its key.
     */
    private List<ProgressBar> progressBars = new ArrayList<>();
    private TextView logText = null;

    /**
     * Callbacks update the views directly; the definition id is not used here.
     */
    private final AbstractSyncStateReceiver syncStateReceiver = new AbstractSyncStateReceiver() {

        @Override
        public void onSyncStarted(int definitionId) {

        }

        @Override
        public void onSyncFinished(int definitionId, boolean success) {
            finishWithToast(success);
        }

        @Override
        public void onMessageUpdate(String status, boolean log) {
            setStatusText(status, log);
        }

        @Override
        public void onProgressStart(String key) {
            progressUp(key, null, 0);
        }

        @Override
        public void onProgress(String key, int progress) {
            progressUp(key, null, progress);
        }

        @Override
        public void onProgressStop(String key) {
            progressHide(key);
        }
    };

    // region LifeCycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.synchronize);

        getSupportActionBar().hide();

        statusText = (TextView) findViewById(R.id.status_text);
        // This default text is replaced by the saved one when the activity is recreated.
        statusText.setText(R.string.synchronizing_data);
        logText = (TextView) findViewById(R.id.log);
        progressBarContainer = (RelativeLayout) findViewById(R.id.progressbar_container);

        Animation a = AnimationUtils.loadAnimation(this, R.anim.fadein);
        findViewById(R.id.loading_icon).startAnimation(a);

        // register state receiver for background sync
        syncStateReceiver.register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // unregister state receiver for background sync
        syncStateReceiver.unregister(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putCharSequence(BUNDLE_STATUSTEXT, statusText.getText());
        outState.putCharSequence(BUNDLE_LOGTEXT, logText.getText());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Runs after onCreate, so the saved status replaces the default text set there.
        statusText.setText(savedInstanceState.getCharSequence(BUNDLE_STATUSTEXT));
        logText.setText(savedInstanceState.getCharSequence(BUNDLE_LOGTEXT));
    }

    // endregion
    //region ProgressBar
    private void saveProgressBars(Bundle outState) {
    }

    private void restoreProgressBars(Bundle savedInstanceState) {
    }

    /**
     * Removes the bar tagged with key and lets the next bar take its layout place; returning right
     * after the removal avoids continuing a for-each loop over the changed list.
     */
    private void progressHide(String key)
    {
        // find progressbar which matches the key
        for(ProgressBar progressBar : progressBars)
        {
            if(progressBar.getTag().equals(key))
            {
                // The bar below takes over the removed bar's place in the layout.
                int index = progressBars.indexOf(progressBar);
                if (index + 1 < progressBars.size()) progressBars.get(index + 1).setLayoutParams(progressBar.getLayoutParams());
                progressBarContainer.removeView(progressBar);
                progressBars.remove(progressBar);
                return;
            }
        }
    }

    /**
     * Reuses or creates the bar for key and sets its progress; the receiver always passes null as
     * message, so only setStatusText changes the status line.
     */
    private void progressUp(String key, String message, int progress) {

        ProgressBar progressBar = null;

        // find progressbar which matches the key
        for(ProgressBar progressBarForKey : progressBars) {
            if(progressBarForKey.getTag().equals(key)) {
                progressBar = progressBarForKey;
                break;
            }
        }

        if(progressBar == null)
        {
            RelativeLayout.LayoutParams l = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
            progressBar.setTag(key);
            // Ids count up from 1 past the last bar's id, and the new bar is placed below the
            // last bar. Example: with bars 1 and 3 shown, the new bar gets id 4 below bar 3.
            progressBar.setId(progressBars.size() > 0 ? progressBars.get(progressBars.size() - 1).getId() + 1 : 1);
            progressBar.setPadding(0,0,10,10);

            if (progressBars.size() > 0)
            {
                l.addRule(RelativeLayout.BELOW, progressBars.get(progressBars.size() - 1).getId());
                l.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            }

            progressBarContainer.addView(progressBar, l);
            progressBars.add(progressBar);
        }

        progressBar.setProgress(progress);

        if (message != null && message.length() > 0)
            statusText.setText(message);
    }
    // endregion

    private void setStatusText(final String message, boolean appendLog)
    {
        // Logged, non-empty messages go on top of the log, followed by the old lines. When the old
        // log has more than 30 lines only its last, oldest, line is dropped: 31 old lines become
        // 30, plus the new one. The status line shows the message in every case.
        if (message.length() > 0 && appendLog)
        {
            // Splitting an empty log gives one empty string, so the first message is followed by a
            // separator and an empty line.
            String[] oldLogLines = logText.getText().toString().split(System.getProperty("line.separator"));
            ArrayList<String> l = new ArrayList<>(Arrays.asList(oldLogLines));

            // remove excess lines if over 30
            if (l.size() > 30)
                l.remove(l.size() - 1);

            logText.setText(message + System.getProperty("line.separator") + TextUtils.join(System.getProperty("line.separator"), l));
        }
        statusText.setText(message);
    }


    private void finishWithToast(boolean synced) {
        // Bars are cleared whether or not the sync succeeded.
        progressBarContainer.removeAllViews();
        progressBars.clear();

        if (synced) {
            Toast.makeText(this, getString(R.string.synchronize_successful), Toast.LENGTH_LONG).show();
            finish();
        } else {
            // On failure the screen stays open; the failure text goes to the status line but not
            // to the log.
            setStatusText(getString(R.string.sync_failed), false);
        }
    }
}

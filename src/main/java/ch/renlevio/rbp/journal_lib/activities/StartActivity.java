/*
 * Runs the start flow: a background LoginThread may offer an app update, synchronizes when the
 * user is logged in, online and a sync is flagged, then calls loginThreadFinished on the UI
 * thread. That method opens AdminActivity, ProjectsActivity or LoginActivity for a result, and
 * onActivityResult either restarts the flow through init or finishes. While syncing, Synchronizer
 * callbacks post status text and keyed progress bars to the UI thread. The progressBars list and
 * progressBarContainer must hold the same bars in the same order, since placement and ids are
 * derived from the list's last entry.
 */
package ch.renlevio.rbp.journal_lib.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ch.renlevio.rbp.journal_lib.Context;
import ch.renlevio.rbp.journal_lib.R;
import ch.renlevio.rbp.journal_lib.Synchronizer;
import ch.renlevio.rbp.journal_lib.listeners.OnSynchronizerListener;

import java.util.ArrayList;
import java.util.List;

public class StartActivity extends DefaultActivity
{
	/**
	 * Request codes tell onActivityResult which child screen returned.
	 */
	protected static final int REQUEST_PROJECTS = 10001;
	protected static final int REQUEST_LOGIN = 10002;
    protected static final int REQUEST_ADMIN = 10003;
	private TextView statusText;
    private RelativeLayout progressBarContainer;
    /**
     * Bars shown in progressBarContainer, in layout order; each bar's tag holds its key.
     */
    private List<ProgressBar> progressBars = new ArrayList<>();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.start);

		getSupportActionBar().hide();

		statusText = (TextView) findViewById(R.id.status_text);
        progressBarContainer = (RelativeLayout) findViewById(R.id.progressbar_container);

        // The fade-in is optional: a missing resource or a null animation is ignored.
        try
        {
            Animation a = AnimationUtils.loadAnimation(this, R.anim.fadein);
            if (a != null)
                findViewById(R.id.loading_icon).startAnimation(a);
        }
        catch (Resources.NotFoundException e) {}

		// Keeps the screen on and shows this screen over the lock screen while loading.
		Window w = getWindow();
		w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		w.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		w.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		w.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		init();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

        // Progress state is reset before every branch, so a restarted flow begins with no bars and
        // the waiting text.
        progressBarContainer.removeAllViews();
        progressBars.clear();
        statusText.setText(getString(R.string.please_wait));

		switch (requestCode)
		{
			case REQUEST_PROJECTS:
			{
				switch(resultCode)
				{
					// On a logout from the project list a fresh sync is forced for the next
					// login.
					case Context.INTENT_RESULT_LOGOUT:
					{
                        Context.setNeedsSynchronize(true);
                        Context.logout(this);
						init();
						return;
					}
					// On a reload: keep the login, force a sync, start again.
					case Context.INTENT_RESULT_RELOAD:
					{
                        Context.setNeedsSynchronize(true);
						init();
						return;
					}
					// Any other result from the project list ends this activity too.
					default:
					{
						finish();
						return;
					}
				}
			}
			case REQUEST_LOGIN:
			{
				// Any result but a login falls through to finish().
				if (resultCode == Context.INTENT_RESULT_LOGIN)
				{
                    Context.setNeedsSynchronize(true);
					init();
					return;
				}
				// Breaks out to the finish() call below.
				break;
			}
            case REQUEST_ADMIN:
            {
                switch(resultCode)
                {
                    case Context.INTENT_RESULT_RELOAD:
                    {
                        Context.setNeedsSynchronize(true);
                        init();
                        return;
                    }
                    // Any admin result other than a reload logs out before restarting the login
                    // thread.
                    default:
                    {
                        Context.logout(this);
                        init();
                        return;
                    }
                }
            }
		}

		// Reached by unknown request codes and by login results other than a login.
		finish();
	}

	private void init()
	{
		// A new thread per call; init runs from onCreate and from each restart in
		// onActivityResult.
		LoginThread t = new LoginThread();
		t.start();
	}

    // region Updates
    private void startUpdate(final String link)
    {
        // The dialog can't be cancelled and has only an OK button; the login thread has already
        // returned without calling loginThreadFinished, so the flow does not go on from here.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.new_app_version_available))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        android.content.Context appContext = Context.getInstance().getAndroidContext();
                        // android marketplace
                        Intent updateIntent =
                                new Intent(Intent.ACTION_VIEW)
                                .setData(Uri.parse("market://details?id=" + appContext.getPackageName()));

                        // use alternative website
                        Intent updateIntentWeb =
                                new Intent(Intent.ACTION_VIEW)
                                .setData(Uri.parse(appContext.getString(R.string.default_host) + link));

                        // Tries the market: link first; if no activity can handle it, opens the
                        // web page built from default_host plus the link.
                        try
                        {
                            startActivity(updateIntent);
                        }
                        catch (ActivityNotFoundException e) {
                            startActivity(updateIntentWeb);
                        }
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Removes the bar tagged with key; an unknown key changes nothing. Returning straight after
     * the removal keeps the for-each loop from going on over a changed list, which would throw
     * ConcurrentModificationException.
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
     * Finds the bar tagged with key, creating and placing one if none exists, then sets its
     * progress. Callers here pass null as message, so the status text is left alone.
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
            // The horizontal style shows a determinate bar that setProgress can fill.
            progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
            progressBar.setTag(key);
            // Ids count up from 1 past the last bar's id, and the new bar is placed below the
            // last bar. Example: with bars 1 and 3 shown, the new bar gets id 4 below bar 3.
            progressBar.setId(progressBars.size() > 0 ? progressBars.get(progressBars.size() - 1).getId() + 1 : 1);
            progressBar.setPadding(0,0,10,10);

            // The first bar gets no rules and so sits at the top of the container.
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

	protected void loginThreadFinished(boolean wasSuccessfully)
	{
		// Runs on the UI thread after the login thread. Logged-in admins go to AdminActivity,
		// other logged-in users to ProjectsActivity, and anyone else to LoginActivity; each
		// returns through onActivityResult.
		Context c = Context.getInstance();

		if (c.isLoggedIn())
		{
			// The admin branch leaves the sync flag as it is.
			if (c.getUser().getIsAdmin())
			{
				Intent i = new Intent(this, AdminActivity.class);
				startActivityForResult(i, REQUEST_ADMIN);
			}
			else
			{
				Intent i = new Intent(this, ProjectsActivity.class);
				startActivityForResult(i, REQUEST_PROJECTS);

				// if the initial synchronization failed, continue to synchronize
				Context.setNeedsSynchronize(!wasSuccessfully);
			}
		}
		else
		{
			Intent i = new Intent(this, LoginActivity.class);
			startActivityForResult(i, REQUEST_LOGIN);
		}
	}

	/**
	 * Does the update check and sync off the UI thread; view changes are posted with
	 * runOnUiThread.
	 */
	private class LoginThread extends Thread
	{
		/**
		 * Posts through runOnUiThread because it is called from the worker thread.
		 */
		private void updateStatusText(final int textResourceId)
		{
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					statusText.setText(getString(textResourceId));
				}
			});
		}

        /**
         * Touches the view directly, so it is only called from runnables already on the UI thread.
         * On API 14 and up hyphens and spaces become non-breaking, so a message like "step 1-3" is
         * not split across lines there.
         */
        private void updateStatusText(String text, boolean log)
        {
            String nonBreakingText = text;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                nonBreakingText = text
                        .replace('-', '\u2011')
                        .replace(' ', '\u00a0');
            }
            statusText.setText(nonBreakingText);
        }

		public void run()
		{
			try
			{
				// Creates the shared Context on the first run, when getInstance returns null.
				Context c = Context.getInstance();
				if (c == null)
					c = Context.createInstance(getApplicationContext());

                // check if device has internet connection
				if (c.hasInternetConnection()) {
                    String updateMarketLink = c.getRequiredMarketUpdateLink();
                    if(updateMarketLink != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                startUpdate(updateMarketLink);
                            }
                        });
                        return;
                    }
                }

                // When any of the three checks fails, no sync runs and the flow goes straight to
                // loginThreadFinished(true).
                if(c.isLoggedIn() && c.hasInternetConnection() && Context.needsSynchronize())
                {
                    updateStatusText(R.string.splash_state_load_data);

                    Synchronizer s = c.getSynchronizer();

                    // Each callback posts its work to the UI thread; upload stats are not shown
                    // here.
                    s.setOnSynchronizerListener(new OnSynchronizerListener()
                    {
                        @Override
                        public void onItemUploadStats(int itemsUploaded, int itemsTotal) {
                            // ignoring in this context
                        }

                        @Override
                        public void onChangeProgressState(final String message, final boolean log) {

                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    updateStatusText(message, log);
                                }
                            });
                        }

                        @Override
                        public void onStartProgress(final String key, String message) {

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressUp(key, null, 0);
                                }
                            });
                        }

                        @Override
                        public void onProgress(final String key, final int progress) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressUp(key, null, progress);
                                }
                            });
                        }

                        @Override
                        public void onStopProgress(final String key) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressHide(key);
                                }
                            });
                        }

                    });

                    // A failed run rethrows the synchronizer's stored error, so the catch below
                    // handles it like any other failure.
                    if(!s.run())
                        throw s.getError();
                }

				runOnUiThread(new Runnable()
				{
					public void run()
					{
						loginThreadFinished(true);
					}
				});
			}
			catch (final Exception x)
			{
				// Passing false makes loginThreadFinished flag a sync again for non-admin users
				// who are logged in.
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						Context.reportError(x);
						Toast.makeText(StartActivity.this, x.getMessage(), Toast.LENGTH_LONG).show();
						loginThreadFinished(false);
					}
				});
			}
		}
	}
}

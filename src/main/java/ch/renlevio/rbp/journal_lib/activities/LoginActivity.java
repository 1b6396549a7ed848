/*
 * Shows the login form, fills in the last username and the autologin choice from the private
 * preferences, and logs in with the selected host. The host chooser loads its list on a background
 * thread and shows a single-choice dialog on the UI thread. Login runs on a LoginThread that sends
 * Message objects to a LoginHandler on the UI thread, which updates or hides the splash dialog and
 * calls loginThreadFinished. Connection changes reported to this listener enable or disable the
 * login button, the warning and the chooser menu item.
 */
package ch.renlevio.rbp.journal_lib.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import ch.renlevio.rbp.journal_lib.Context;
import ch.renlevio.rbp.journal_lib.R;
import ch.renlevio.rbp.journal_lib.SplashDialog;
import ch.renlevio.rbp.journal_lib.listeners.OnConnectionChangedListener;
import ch.renlevio.rbp.journal_lib.models.HostModel;

import java.lang.ref.WeakReference;
import java.util.List;

public class LoginActivity extends DefaultHeaderActivity implements View.OnClickListener, OnConnectionChangedListener {

    /**
     * Cache of hosts for the chooser, filled on the first chooseHost call and reset in
     * onChangeInternetConnection so the next chooser loads a fresh list.
     */
    private List<HostModel> filteredHosts = null;

    private TextView usernameView = null;
    private TextView passwordView = null;
    private CheckBox loginPersistsCheckbox = null;
    private SplashDialog splashDialog = null;

    /**
     * Starts as the current user's host; a choice in the host dialog replaces it, and login uses
     * it.
     */
    private HostModel host = null;

    private Button loginButton = null;
    private TextView noInternetConnectionWarningView = null;


    /**
     * The handler is created as the activity is constructed, so it is bound to the main thread's
     * looper and handleMessage runs on the UI thread.
     */
    private final LoginHandler loginHandler = new LoginHandler(this);

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.login);

        this.addBreadcrumb(this.getString(R.string.login_subject));

        Context c = Context.getInstance();
        // Registers for connection changes, which arrive in onChangeInternetConnection.
        c.setOnConnectionChangedListener(this);
        this.host = c.getUser().getHost();

        this.loginButton = (Button) findViewById(R.id.login);
        loginButton.setOnClickListener(this);

        this.usernameView = (TextView) findViewById(R.id.username);
        this.passwordView = (TextView) findViewById(R.id.password);
        this.loginPersistsCheckbox = (CheckBox) findViewById(R.id.login_persist);
        this.noInternetConnectionWarningView = (TextView) findViewById(R.id.no_internet_connection);

        SharedPreferences pref = getSharedPreferences(Context.PREFERENCES_FILENAME, android.content.Context.MODE_PRIVATE);
        // These prefill the fields from the private preferences: the last username, and
        // whether autologin was enabled.
        usernameView.setText(pref.getString(Context.PREFERENCES_USERNAME, null));
        loginPersistsCheckbox.setChecked(pref.getBoolean(Context.PREFERENCES_PERSIST, false));

        this.displayVersionName();

        this.updateView();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.login) {
            // Repeats the check also made in onOptionsItemSelected, so both login entry points
            // refuse to start offline.
            if (!Context.getInstance().hasInternetConnection()) {
                this.showWarning("no internet connection");
            } else {
                this.login(
                        usernameView.getText().toString(),
                        passwordView.getText().toString(),
                        this.host,
                        loginPersistsCheckbox.isChecked());
            }
        }
    }

    private void updateView() {
        // Offline, the button is disabled and the warning is shown; online, the reverse.
        if (true == Context.getInstance().hasInternetConnection()) {
            this.loginButton.setEnabled(true);
            this.noInternetConnectionWarningView.setVisibility(View.GONE);
        } else {
            this.loginButton.setEnabled(false);
            this.noInternetConnectionWarningView.setVisibility(View.VISIBLE);
        }
    }

    private void chooseHost() {
        // The progress indicator stays until the dialog is shown on the UI thread.
        this.showProgress(R.string.please_wait);

        Runnable r = new Runnable() {
            @Override
            public void run() {

                // The list is read once into a local, as the UI thread may clear the field.
                List<HostModel> loadedHosts = filteredHosts;
                if (loadedHosts == null) {
                    loadedHosts = Context.getInstance().host().getAll(true);
                    filteredHosts = loadedHosts;
                }
                final List<HostModel> hosts = loadedHosts;

                // The names array follows the order of hosts, so a dialog index maps straight back
                // through hosts.get(item).
                final CharSequence mapString[] = new CharSequence[hosts.size()];
                int i = 0;
                int selectedHost = -1;
                for (HostModel h : hosts) {
                    mapString[i] = h.getName();
                    if (TextUtils.equals(h.getName(), host.getName())) {
                        // Marks the current host as checked; for hosts A, B, C with current host B
                        // this gives 1. If no name matches it stays -1, and the dialog opens with
                        // no item checked.
                        selectedHost = i;
                    }
                    i++;
                }

                final AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);

                builder.setSingleChoiceItems(mapString, selectedHost, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        host = hosts.get(item);

                        // Rebuilds the menu after the host changes.
                        supportInvalidateOptionsMenu();
                        dialog.dismiss();
                    }
                });

                // Showing the dialog and hiding the progress must happen on the UI thread, not on
                // the loading thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        builder.create().show();

                        LoginActivity.this.hideProgress();
                    }
                });
            }
        };

        Thread thread = new Thread(null, r, "loading_hosts");
        thread.start();
    }

    private void login(final String username, final String password, final HostModel host, final boolean persistLogin) {

        // The splash stays up until LoginHandler hides it on success or failure.
        splashDialog = new SplashDialog(this);
        splashDialog.show();

        // Login Thread
        LoginThread loginThread = new LoginThread(loginHandler, username, password, host, persistLogin);
        loginThread.start();
    }

    /**
     * Only a successful attempt with a logged-in user closes the screen. Otherwise the user stays
     * here and the menu is rebuilt.
     */
    protected void loginThreadFinished(boolean wasSuccessfully) {
        if (wasSuccessfully) {
            if (isLoggedIn()) {
                // The login result tells the caller that login succeeded and the user is
                // logged in.
                this.setResult(Context.INTENT_RESULT_LOGIN);
                finish();
            } else {
                this.supportInvalidateOptionsMenu();
            }
        } else {
            this.supportInvalidateOptionsMenu();
        }
    }

    protected void hideSplash() {
        if (splashDialog != null) {
            // Hides and then dismisses the dialog, so its window is released and not only made
            // invisible.
            splashDialog.hide();
            splashDialog.dismiss();
        }
    }

    @Override
    public void onChangeInternetConnection(boolean isOnline) {
        // Drops the cached hosts, since the list loaded for the earlier connection state may
        // differ.
        this.filteredHosts = null;
        supportInvalidateOptionsMenu();
        this.updateView();
    }

    /**
     * display the application version name in the footer
     */
    private void displayVersionName() {
        String versionName = "";

        try {
            PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            // For a versionName of 1.2 and versionCode 7 this gives "v1.2 (7)". If the package
            // lookup fails, the footer shows an empty string.
            versionName = "v" + packageInfo.versionName + " (" + packageInfo.versionCode + ")";

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        TextView version = (TextView) findViewById(R.id.version_display);
        version.setText(versionName);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.login_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.login) {
            if (!Context.getInstance().hasInternetConnection()) {
                this.showWarning("no internet connection");
            } else {
                this.login(
                        usernameView.getText().toString(),
                        passwordView.getText().toString(),
                        this.host,
                        loginPersistsCheckbox.isChecked());
            }
        } else if (id == R.id.choose_instance) {
            this.chooseHost();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem chooser = menu.findItem(R.id.choose_instance);

        if (Context.getInstance().hasInternetConnection()) {
            chooser.setEnabled(true);
            // Full alpha while online; 65 of 255 dims the icon to show the chooser is disabled.
            chooser.getIcon().setAlpha(255);
        } else {
            chooser.setEnabled(false);
            chooser.getIcon().setAlpha(65);
        }

        return true;
    }


    /**
     * Runs the login off the UI thread and reports back only through handler messages.
     */
    private class LoginThread extends Thread {
        private Handler handler = null;
        private String username = null;
        private String password = null;
        private HostModel host = null;
        private boolean persistLogin = true;

        LoginThread(Handler h) {
            handler = h;
        }

        LoginThread(Handler h, String username, String password, HostModel host, boolean persistLogin) {
            this(h);

            this.username = username;
            this.password = password;
            this.host = host;
            this.persistLogin = persistLogin;
        }

        private void changeState(final boolean running) {
            changeState(running, null);
        }

        private void changeState(final boolean running, Integer rId) {
            Message msg = handler.obtainMessage();

            // arg1 is 0 while running and 1 when finished. For example, changeState(false) sends
            // arg1 1, which makes the handler hide the splash and report success.
            msg.arg1 = running ? 0 : 1;

            if (rId != null) {
                // arg2 carries a string resource id for the splash status. It stays 0 when rId is
                // null.
                msg.arg2 = rId;
            }

            handler.sendMessage(msg);
        }

        @Override
        public void run() {

            try {
                // A new Context instance is created, so the activity is registered again as its
                // connection listener; the registration from onCreate was made on the instance it
                // had then.
                Context c = Context.createInstance(getApplicationContext());
                c.setOnConnectionChangedListener(LoginActivity.this);
                c.login(username, password, host, true, persistLogin);

                changeState(false);
            } catch (Exception x) {
                // A failure travels in msg.obj with arg1 left at 0. The handler checks obj first,
                // so this message is taken as an error and not as a status update.
                Message msg = handler.obtainMessage();
                msg.obj = x;
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Static inner Handler class - does not get a reference to the outer LoginActivity instance
     */
    private static class LoginHandler extends Handler {

        // WeakReference to the outer activity
        private final WeakReference<LoginActivity> mTarget;

        private LoginHandler(final LoginActivity context) {
            // The weak reference lets a queued message arrive after the activity is gone without
            // keeping it in memory.
            this.mTarget = new WeakReference<LoginActivity>(context);
        }

        @Override
        public void handleMessage(final Message msg) {

            super.handleMessage(msg);

            LoginActivity activity = this.mTarget.get();

            // Has the activity been garbage collected?
            if (activity != null) {

                // The order matters: a Throwable in obj means failure, arg1 0 means a status
                // update (msg.arg2 must then be a valid string id), and anything else means the
                // login finished successfully.
                if (msg.obj != null && msg.obj instanceof Throwable) {
                    activity.hideSplash();
                    activity.showException((Throwable) msg.obj);
                    activity.loginThreadFinished(false);
                } else if (msg.arg1 == 0) {
                    activity.splashDialog.setStatus(activity.getString(msg.arg2));
                } else {
                    activity.hideSplash();
                    activity.loginThreadFinished(true);
                }

            }
        }
    }
}

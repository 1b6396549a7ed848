/*
 * Adds action bar helpers, one reusable progress dialog, and standard error, warning and confirm
 * dialogs on top of DefaultActivity. onCreate stores the support action bar, which the breadcrumb,
 * subject, logo and home button helpers use, so those helpers must not run before super.onCreate.
 * Exceptions become a user message by walking the cause chain for known network, web service and
 * login failures. onResume counts resumes and passes the count to onResumeCounted, which
 * subclasses override to run work on a chosen resume.
 */
package ch.renlevio.rbp.journal_lib.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import ch.renlevio.rbp.journal_lib.Context;
import ch.renlevio.rbp.journal_lib.R;
import ch.renlevio.rbp.journal_lib.SplashDialog;
import ch.renlevio.rbp.journal_lib.exceptions.WrongLoginException;
import ch.renlevio.rbp.journal_lib.models.UserModel;
import ch.renlevio.ws.common.ServiceException;

import java.net.SocketException;
import java.net.UnknownHostException;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;

public abstract class DefaultHeaderActivity extends DefaultActivity
{
    public ActionBar actionBar = null;
    private SplashDialog progressDialog = null;
    /**
     * Number of onResume calls so far on this instance; the first resume reports 0.
     */
    private int resumes = 0;

    /**
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        actionBar = getSupportActionBar();
        actionBar.setIcon(R.drawable.icon);
    }

    protected SplashDialog showProgress(int resId)
    {
        return showProgress(getString(resId), getString(R.string.please_wait));
    }

    protected SplashDialog showProgress(String text)
    {
        return showProgress(text, getString(R.string.please_wait));
    }

    protected SplashDialog showProgress(String text, String title)
    {
        // One SplashDialog is created per activity and then reused. On reuse its progress bar is
        // hidden again, so a bar from an earlier run does not reappear.
        if(progressDialog == null)
        {
            progressDialog = new SplashDialog(this);
        }
        else
        {
            progressDialog.hideProgressbar();
        }

        progressDialog.setTitle(title);
        progressDialog.setStatus(text);
        progressDialog.show();

        return progressDialog;
    }

    protected void hideProgress()
    {
        // Dismisses only a dialog that exists and is showing, so calling this twice, or before
        // showProgress, does nothing.
        if(progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }
    }

    /**
     * Maps the first recognised exception type to a string resource, checking x itself and then
     * each cause in turn, and returns null when nothing in the chain matches. For example, a
     * ServiceException wrapping an UnknownHostException yields the web service message, because x
     * is checked before its cause.
     */
    private String getExceptionHandlerMessage(Throwable x)
    {
        String message = null;

        if(x instanceof UnknownHostException)
        {
            message = getString(R.string.exception_unknown_host);
        }
        else if(x instanceof SocketException
            || x instanceof ConnectTimeoutException
            || x instanceof HttpHostConnectException)
        {
            message = getString(R.string.exception_socket);
        }
        else if(x instanceof ServiceException)
        {
            message = getString(R.string.exception_webservice);
        }
        else if(x instanceof WrongLoginException)
        {
            message = getString(R.string.login_failed);
        }

        if(message == null && x.getCause() != null)
        {
            message = getExceptionHandlerMessage(x.getCause());
        }

        return message;
    }

    /**
     * @param x
     */
    protected void showException(Throwable x)
    {
        // Login failures are shown but not passed to Context.reportError; every other exception is
        // reported before the dialog appears.
        if(!(x instanceof WrongLoginException))
        {
            Context.reportError(x);
        }

        String message = getExceptionHandlerMessage(x);
        // Unrecognised exceptions, or a matched resource that is empty, fall back to the generic
        // error text.
        if(message == null || message.length() == 0)
        {
            message = getString(R.string.error_occurred);
        }

        new AlertDialog.Builder(this)
            .setMessage(message)
            .setNegativeButton(getString(R.string.ok), null)
            .show();
    }

    /**
     * Shows a warning message
     *
     * @param warning
     */
    protected void showWarning(String warning)
    {
        new AlertDialog.Builder(DefaultHeaderActivity.this)
            .setTitle(getString(R.string.warning_subject))
            .setMessage(warning)
            .setPositiveButton(getString(R.string.ok),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.cancel();
                    }
                }
            )
            .show();
    }

    /**
     * @param subject
     * @param message
     * @param yes
     */
    protected void confirm(String subject, String message, DialogInterface.OnClickListener yes)
    {
        // A null listener makes the No button simply close the dialog.
        confirm(subject, message, yes, null);
    }

    /**
     * @param subject
     * @param message
     * @param yes
     * @param no
     */
    protected void confirm(String subject, String message, DialogInterface.OnClickListener yes, DialogInterface.OnClickListener no)
    {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setIcon(R.drawable.ic_action_warning);
        b.setTitle(subject);
        b.setMessage(message);
        b.setPositiveButton(getString(R.string.yes), yes);
        b.setNegativeButton(getString(R.string.no), no);
        b.show();
    }

    /**
     * @param breadcrumb
     */
    protected void addBreadcrumb(String breadcrumb)
    {
        CharSequence chars = actionBar.getSubtitle();
        String b = "";

        // Appends to the current subtitle with a > separator. For example, subtitle A followed by
        // addBreadcrumb("B") gives A > B, while an empty subtitle gives just B.
        if(chars != null && chars.length() > 0)
        {
            b = chars.toString();
            b += " > ";
        }

        b += breadcrumb;
        actionBar.setSubtitle(b);
    }

    /**
     * @param subject
     */
    protected void setSubject(String subject)
    {
        actionBar.setTitle(subject);
    }

    /**
     * @param enable
     */
    protected void enableHeaderLogo(boolean enable)
    {
        if(enable)
        {
            // Passing true hides the logo by showing a transparent color resource; passing false
            // shows R.drawable.icon again.
            actionBar.setIcon(android.R.color.transparent);
        }
        else
        {
            actionBar.setIcon(R.drawable.icon);
        }
    }

    /**
     * @param resumeCount
     */
    protected void onResumeCounted(int resumeCount)
    {
    }

    /**
     * Sets current user display
     */
    protected void displayUser()
    {
        Context c = Context.getInstance();
        UserModel user = c.getUser();
        // The loggedin view is optional: a layout without it, or no logged-in user, leaves the
        // screen unchanged.
        TextView loggedInText = (TextView)findViewById(R.id.loggedin);

        if(loggedInText != null && user != null)
        {
            loggedInText.setText(user.getFirstname() + " " + user.getLastname());
        }
    }

    /**
     * @see android.support.v7.app.ActionBarActivity#onResume()
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        // The post-increment passes the count from before this resume, so the first resume after
        // creation gives 0. The counter restarts at 0 whenever the activity is recreated.
        onResumeCounted(resumes++);
    }

    protected boolean isLoggedIn()
    {
        Context c = Context.getInstance();
        // A null Context instance counts as not logged in.
        return c != null && c.isLoggedIn();
    }

    protected boolean hasInternetConnection()
    {
        return Context.getInstance().hasInternetConnection();
    }

    protected boolean requiringInternetConnection()
    {
        return requiringInternetConnection(getString(R.string.no_internet_connection));
    }

    /**
     * Checks of device is connected to internet.
     * If so true is returned. However if there is no active connection, a Toast will be created
     * with the given message which is presented when returning false.
     *
     * @param msg
     * @return
     */
    protected boolean requiringInternetConnection(String msg)
    {
        boolean connected = true;

        if(!hasInternetConnection())
        {
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            connected = false;
        }

        return connected;
    }

    /**
     * Sets home button display
     *
     * @param enable
     */
    protected void setHomeButton(boolean enable)
    {
        actionBar.setHomeButtonEnabled(enable);
        actionBar.setDisplayHomeAsUpEnabled(enable);
    }

    /**
     * @param menuItem
     * @return
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean handled;
        int itemId = menuItem.getItemId();

        // home button
        if (itemId == R.id.homeAsUp || itemId == R.id.home || itemId == android.R.id.home)
        {
            // Every home or up item navigates to StartActivity, whatever parent the current
            // activity has.
            NavUtils.navigateUpTo(this, new Intent(this, StartActivity.class));
            handled = true;
        }
        else
        {
            handled = super.onOptionsItemSelected(menuItem);
        }

        return handled;
    }
}

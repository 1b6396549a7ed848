package ch.renlevio.rbp.journal_lib.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import ch.renlevio.rbp.journal_lib.Context;
import ch.renlevio.rbp.journal_lib.R;

/**
 * Screen of an admin user, who has no data on the device: it shows who is logged in and offers
 * reload and logout; StartActivity reads the result.
 */
public class AdminActivity extends DefaultHeaderActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.admin);
        // Without a home button the screen is left by back or by one of the results below.
        setHomeButton(false);
        displayUser();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The projects menu is reused; only its reload and logout items are handled here, the rest
        // go to super.
        getMenuInflater().inflate(R.menu.projects_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.reload) {
            // On a reload StartActivity checks the login again.
            setResult(Context.INTENT_RESULT_RELOAD);
        } else if (itemId == R.id.logout) {
            setResult(Context.INTENT_RESULT_LOGOUT);
        } else
            return super.onOptionsItemSelected(item);

        // Finishing for both items hands the result set above to the caller.
        finish();
        return true;
    }
}

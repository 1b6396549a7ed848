/*
 * Starts the app under Robolectric with no server reachable and checks that it comes to rest on
 * the login form.
 */
package ch.renlevio.rbp.journal_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import ch.renlevio.rbp.journal_lib.activities.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void withoutServerTheAppEndsOnTheLoginForm() {
        Activity activity = new AppRunner().start().settle(LoginActivity.class, 30000);

        assertEquals(LoginActivity.class, activity.getClass());
        assertTrue(activity.findViewById(R.id.username).isShown());
        assertTrue(activity.findViewById(R.id.password).isShown());
        // Only the button's own visibility flag is checked here, unlike isShown above, which also
        // requires every parent view to be shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login).getVisibility());
    }
}

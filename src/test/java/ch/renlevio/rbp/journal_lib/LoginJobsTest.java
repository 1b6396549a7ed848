/*
 * Covers login, the choice of server and the admin account against the test server. That server
 * answers the login calls and records every request as "METHOD path", which the tests search. A
 * wrong password shows a failure dialog, and losing the connection disables the login button and
 * shows a notice. A good login reaches the projects screen and leaves a database named after the
 * user. Admin credentials lead to the admin screen, whose reload and logout are checked.
 */
package ch.renlevio.rbp.journal_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import ch.renlevio.rbp.journal_lib.activities.AdminActivity;
import ch.renlevio.rbp.journal_lib.activities.LoginActivity;
import ch.renlevio.rbp.journal_lib.activities.ProjectsActivity;

import java.util.Arrays;

import org.junit.Test;

public class LoginJobsTest extends StandInTest {

    @Test
    public void wrongPasswordFailsOfflineDisablesTheButtonRightPasswordLogsIn() {
        // The login helper fills in the credentials and waits for LoginActivity, since a wrong
        // password keeps that screen on top.
        Activity login = login("anna", "wrong", LoginActivity.class);
        TextView message = (TextView) dialog().findViewById(android.R.id.message);
        assertEquals(login.getString(R.string.login_failed), message.getText().toString());
        dialog().dismiss();

        // The button follows connectivity both ways: disabled with the notice while offline,
        // enabled again once online.
        setOnline(false);
        assertFalse(login.findViewById(R.id.login).isEnabled());
        assertEquals(View.VISIBLE, login.findViewById(R.id.no_internet_connection).getVisibility());

        setOnline(true);
        assertTrue(login.findViewById(R.id.login).isEnabled());
        ((TextView) login.findViewById(R.id.password)).setText("meadow");
        login.findViewById(R.id.login).performClick();
        assertEquals(ProjectsActivity.class, app.settle(ProjectsActivity.class, 60000).getClass());
        // Each user gets a database named "DB_" plus the user name.
        assertTrue(java.util.Arrays.asList(login.databaseList()).contains("DB_anna"));
    }

    @Test
    public void theServerChooserOffersAnsweringHostsAndTheLoginGoesToTheChosenOne() {
        app.start().settle(LoginActivity.class, 30000);
        clickMenu(R.id.choose_instance);
        app.settle(null, 3000);

        CharSequence[] hosts = shadowOf(dialog()).getItems();
        // The chooser lists exactly the two hosts that answered, in this order.
        assertEquals(Arrays.asList("Journal", "Journal (development)"), Arrays.asList(hosts[0].toString(), hosts[1].toString()));
        assertEquals(2, hosts.length);
        // The chooser dialog stays open through a change in connectivity and is still used below.
        setOnline(false);
        setOnline(true);
        // Item 1 is the development host, so both login calls below go to paths under /dev.
        shadowOf(dialog()).clickOnItem(1);

        Activity login = app.current();
        ((TextView) login.findViewById(R.id.username)).setText("anna");
        ((TextView) login.findViewById(R.id.password)).setText("meadow");
        login.findViewById(R.id.login).performClick();
        app.settle(ProjectsActivity.class, 60000);

        assertTrue(server.requests().contains("POST /dev/rbp/ws/journal-offline/login_by_credentials"));
        assertTrue(server.requests().contains("POST /dev/rbp/ws/journal-offline/get_journal_data"));
    }

    @Test
    public void anAdminLandsOnTheAdminScreenReloadsAndLogsOut() {
        Activity admin = login("admin", "admin", AdminActivity.class);
        assertEquals(AdminActivity.class, admin.getClass());
        assertEquals("Ada Admin", text(R.id.loggedin));

        clickMenu(R.id.reload);
        assertEquals(AdminActivity.class, app.settle(AdminActivity.class, 30000).getClass());
        // Reloading on the admin screen does not ask the default host for journal data.
        assertFalse(server.requests().contains("POST /rbp/ws/journal-offline/get_journal_data"));

        clickMenu(R.id.logout);
        assertEquals(LoginActivity.class, app.settle(LoginActivity.class, 30000).getClass());
    }
}

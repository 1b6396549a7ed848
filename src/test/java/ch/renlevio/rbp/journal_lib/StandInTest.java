package ch.renlevio.rbp.journal_lib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.internal.view.menu.MenuBuilder;
import android.support.v7.view.ActionMode;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import ch.renlevio.rbp.journal_lib.activities.DefinitionsActivity;
import ch.renlevio.rbp.journal_lib.activities.EntriesActivity;
import ch.renlevio.rbp.journal_lib.activities.LoginActivity;
import ch.renlevio.rbp.journal_lib.activities.ProjectsActivity;

import java.io.File;
import java.lang.reflect.Field;

import journalstub.JournalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Base of the tests that run the app against the stand-in server of stubs/ (at the app's
 * default_host), with a mounted SD card and the app's static state as on a fresh start.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {
    protected JournalServer server;
    /**
     * Not final: restart() replaces it, and the helpers always act on the current runner.
     */
    protected AppRunner app = new AppRunner();

    @Before
    public void startStandIn() throws Exception {
        // Robolectric runs all tests in one JVM, so static singletons would otherwise carry over
        // from the previous test.
        resetApp();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = new JournalServer(new File("stubs"), JournalServer.DEFAULT_PORT, "1.0").start();
    }

    /** The app's static state as a new process has it. */
    private static void resetApp() throws Exception {
        resetStatic(Context.class, "instance", null);
        resetStatic(Context.class, "hostStorage", null);
        resetStatic(Context.class, "needsSynchronize", true);
        resetStatic(ch.renlevio.rbp.journal_lib.storages.IOStorage.class, "instance", null);
        // Its singleton keeps the receivers registered against the previous test's application.
        resetStatic(android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
    }

    /** Starts the app anew, as after its process ended; files, database and settings stay. */
    protected AppRunner restart() throws Exception {
        resetApp();
        app = new AppRunner().start();
        return app;
    }


    @After
    public void stopStandIn() {
        server.stop();
    }

    /**
     * Fails with NoSuchFieldException if the field is renamed, so these names must follow the
     * app's code.
     */
    private static void resetStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** A login stored with "stay logged in", as a previous login leaves it. */
    protected void storeLogin(String username, String password) {
        // Mode 0 is MODE_PRIVATE, the mode the app reads its preferences with.
        SharedPreferences.Editor prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences(Context.PREFERENCES_FILENAME, 0).edit();
        prefs.putString(Context.PREFERENCES_USERNAME, username);
        prefs.putString(Context.PREFERENCES_PASSWORD, password);
        prefs.putBoolean(Context.PREFERENCES_PERSIST, true);
        // commit() writes synchronously, so the login is stored before the app starts reading it.
        prefs.commit();
    }

    protected void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
            .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // Both states report Wi-Fi; only the connected state differs.
        shadowOf(cm).setActiveNetworkInfo(online
            ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
            : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // Receivers learn of the change only through this broadcast; setting the shadow alone
        // changes nothing the app listens to.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        app.settle(null, 300);
    }

    /**
     * Delivers a broadcast to the receivers the manifest resolves for it, as the system does
     * (Robolectric's own registration drops the filters' data schemes).
     */
    protected void broadcast(Intent intent) throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // Each receiver is created anew through its public no-argument constructor, as the system
        // does for manifest receivers, so no state is kept between deliveries.
        for (android.content.pm.ResolveInfo info : context.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            ((android.content.BroadcastReceiver) Class.forName(info.activityInfo.name).newInstance()).onReceive(context, intent);
        }
        app.settle(null, 300);
    }

    /** Starts the app and logs in through the login form; returns the screen it settles on. */
    protected Activity login(String username, String password, Class<? extends Activity> until) {
        Activity login = app.start().settle(LoginActivity.class, 30000);
        ((TextView) login.findViewById(R.id.username)).setText(username);
        ((TextView) login.findViewById(R.id.password)).setText(password);
        // The fields must be filled before the click, because the login reads them when it is
        // pressed.
        login.findViewById(R.id.login).performClick();
        return app.settle(until, 60000);
    }

    /** The top activity's options menu, created and prepared as the action bar does. */
    protected android.view.Menu optionsMenu() {
        // The menu is built fresh on every call, so items that onPrepareOptionsMenu hides or
        // disables show up as they are right now.
        MenuBuilder menu = new MenuBuilder(app.current());
        app.current().onCreateOptionsMenu(menu);
        app.current().onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Selects an item of the top activity's options menu. */
    protected void clickMenu(int itemId) {
        shadowOf(app.current()).clickMenuItem(itemId);
    }

    protected AlertDialog dialog() {
        // Returns the latest dialog shown anywhere in the test, which may belong to an earlier
        // screen; null if none was shown.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Answers the latest dialog with its positive button. */
    protected void confirm() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    protected String text(int viewId) {
        return ((TextView) app.current().findViewById(viewId)).getText().toString();
    }

    /** Logs in with the stored login and opens a list of a project, as the user does. */
    protected Activity openList(int projectPosition, int listPosition) {
        storeLogin("anna", "meadow");
        app.start().settle(ProjectsActivity.class, 60000);
        clickItem(R.id.project_list, projectPosition);
        app.settle(DefinitionsActivity.class, 10000);
        clickItem(R.id.lstDefinitions, listPosition);
        return app.settle(EntriesActivity.class, 10000);
    }

    /** The row view at a list position, after laying the list out. */
    protected View row(int listId, int position) {
        ListView list = (ListView) app.current().findViewById(listId);
        // Without a measure and layout pass, the list has no child views and getChildAt returns
        // null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // Only visible rows exist; a position outside the 800-pixel height gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    protected String rowText(int listId, int position, int viewId) {
        return ((TextView) row(listId, position).findViewById(viewId)).getText().toString();
    }

    protected void clickItem(int listId, int position) {
        ListView list = (ListView) app.current().findViewById(listId);
        // Passes the row and the adapter's id, as a real tap delivers them.
        list.performItemClick(row(listId, position), position, list.getAdapter().getItemId(position));
    }

    protected int count(int listId) {
        return ((ListView) app.current().findViewById(listId)).getAdapter().getCount();
    }

    /** An item of a list's long-press menu, for the row at the position. */
    protected MenuItem contextMenuItem(int listId, int position, int itemId) {
        // The position also serves as the row id.
        final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(row(listId, position), position, position);
        return new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        };
    }

    /** Selects an item of the action mode that the holder (activity or fragment) keeps open. */
    protected ActionMode actionItem(Object holder, int itemId) throws Exception {
        // getDeclaredField does not search superclasses, so the field must be declared on the
        // holder's own class.
        java.lang.reflect.Field field = holder.getClass().getDeclaredField("mActionMode");
        field.setAccessible(true);
        ActionMode mode = (ActionMode) field.get(holder);
        MenuBuilder menu = (MenuBuilder) mode.getMenu();
        // An id of 0 returns the open mode without selecting an item.
        if (itemId != 0) {
            menu.performItemAction(menu.findItem(itemId), 0);
        }
        return mode;
    }

    /** Ticks the rows' check boxes, deletes them through the holder's action mode and confirms. */
    protected void deleteChecked(Object holder, int listId, int... positions) throws Exception {
        // All rows are ticked before the delete item is selected, so one action covers every
        // position given.
        for (int position : positions) {
            row(listId, position).findViewById(R.id.list_checkbox).performClick();
        }
        actionItem(holder, R.id.item_delete);
        confirm();
        app.settle(null, 300);
    }

    /** The tab (fragment) of the entry screen, after showing it. */
    protected <T extends Fragment> T tab(Class<T> cls, int position) {
        ((ViewPager) app.current().findViewById(R.id.pager)).setCurrentItem(position);
        // The pager attaches the fragment only during the settle; null entries of the fragment
        // list are skipped by isInstance.
        app.settle(null, 200);
        for (Fragment fragment : ((FragmentActivity) app.current()).getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(fragment)) {
                return cls.cast(fragment);
            }
        }
        throw new AssertionError("no tab " + cls);
    }

    protected void newEntry() {
        clickMenu(R.id.new_entry);
        app.settle(ch.renlevio.rbp.journal_lib.activities.EntryActivity.class, 10000);
    }
}

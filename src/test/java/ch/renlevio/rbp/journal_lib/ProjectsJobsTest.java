package ch.renlevio.rbp.journal_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import ch.renlevio.rbp.journal_lib.activities.DefinitionsActivity;
import ch.renlevio.rbp.journal_lib.activities.LoginActivity;
import ch.renlevio.rbp.journal_lib.activities.ProjectsActivity;
import ch.renlevio.rbp.journal_lib.models.EntryModel;

import org.junit.Before;
import org.junit.Test;

public class ProjectsJobsTest extends StandInTest {

    /**
     * JUnit runs the base class's startStandIn before this method, so the server is already up
     * when the app starts.
     */
    @Before
    public void openProjects() {
        storeLogin("anna", "meadow");
        app.start().settle(ProjectsActivity.class, 60000);
    }

    @Test
    public void theListShowsProjectsWithTheirSavedEntryCounts() throws Exception {
        Context ctx = Context.getInstance();
        // Two entries are created and only the first is saved, and row 0 is then expected to count
        // 1.
        EntryModel entry = ctx.entry().create(ctx.definition().getById(11));
        entry.setIsSaved(true);
        ctx.entry().save(entry);
        ctx.entry().create(ctx.definition().getById(12));

        // The counts are read at sync time, so a reload is needed before the new entries show in
        // the list.
        clickMenu(R.id.reload);
        app.settle(ProjectsActivity.class, 60000);

        assertEquals("Alpine meadows", rowText(R.id.project_list, 0, R.id.subject));
        assertEquals("Chur", rowText(R.id.project_list, 0, R.id.description));
        assertEquals("1", rowText(R.id.project_list, 0, R.id.entry_count));
    }

    @Test
    public void reloadShowsWhatChangedOnTheServer() throws Exception {
        server.data().getJSONArray("projects").getJSONObject(1).put("name", "Lake survey");
        // Project 0 gets an empty name, which is the case the recycled-view check below needs.
        server.data().getJSONArray("projects").getJSONObject(0).put("name", "");

        clickMenu(R.id.reload);
        app.settle(ProjectsActivity.class, 60000);

        assertEquals("Lake survey", rowText(R.id.project_list, 1, R.id.subject));
        ListView projects = (ListView) app.current().findViewById(R.id.project_list);
        // Row 1's view, which shows "Lake survey", is passed as the view to reuse for position 0.
        // The adapter must then overwrite the subject with "" rather than keep the old text.
        View reused = projects.getAdapter().getView(0, row(R.id.project_list, 1), projects);
        assertEquals("", ((TextView) reused.findViewById(R.id.subject)).getText().toString());
    }

    @Test
    public void listsOpenedForNoKnownProjectShowAnError() {
        // The intent carries no project, so the list screen is expected to stay open and show an
        // error dialog.
        app.current().startActivity(new Intent(app.current(), DefinitionsActivity.class));
        app.settle(DefinitionsActivity.class, 5000);

        assertEquals(DefinitionsActivity.class, app.current().getClass());
        assertTrue(dialog().isShowing());
    }

    @Test
    public void logoutReturnsToTheLoginFormWithTheUsernameKept() {
        clickMenu(R.id.logout);
        // Logout asks first, and confirm() presses the dialog's positive button.
        confirm();

        Activity login = app.settle(LoginActivity.class, 30000);
        assertEquals(LoginActivity.class, login.getClass());
        assertEquals("anna", text(R.id.username));
        assertEquals("", text(R.id.password));
    }
}

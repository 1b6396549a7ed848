package ch.renlevio.rbp.journal_lib;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import ch.renlevio.rbp.journal_lib.activities.LoginActivity;
import ch.renlevio.rbp.journal_lib.activities.ProjectsActivity;
import ch.renlevio.rbp.journal_lib.models.EntryModel;

import org.junit.Before;
import org.junit.Test;

public class ProjectsJobsTest extends StandInTest {

    @Before
    public void openProjects() {
        storeLogin("anna", "meadow");
        app.start().settle(ProjectsActivity.class, 60000);
    }

    private TextView row(int position, int viewId) {
        ListView list = (ListView) app.current().findViewById(R.id.project_list);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return (TextView) list.getChildAt(position).findViewById(viewId);
    }

    @Test
    public void theListShowsProjectsWithTheirSavedEntryCounts() throws Exception {
        Context ctx = Context.getInstance();
        EntryModel entry = ctx.entry().create(ctx.definition().getById(11));
        entry.setIsSaved(true);
        ctx.entry().save(entry);
        ctx.entry().create(ctx.definition().getById(12));

        clickMenu(R.id.reload);
        app.settle(ProjectsActivity.class, 60000);

        assertEquals("Alpine meadows", row(0, R.id.subject).getText().toString());
        assertEquals("Chur", row(0, R.id.description).getText().toString());
        assertEquals("1", row(0, R.id.entry_count).getText().toString());
    }

    @Test
    public void reloadShowsWhatChangedOnTheServer() throws Exception {
        server.data().getJSONArray("projects").getJSONObject(1).put("name", "Lake survey");

        clickMenu(R.id.reload);
        app.settle(ProjectsActivity.class, 60000);

        assertEquals("Lake survey", row(1, R.id.subject).getText().toString());
    }

    @Test
    public void logoutReturnsToTheLoginFormWithTheUsernameKept() {
        clickMenu(R.id.logout);
        confirm();

        Activity login = app.settle(LoginActivity.class, 30000);
        assertEquals(LoginActivity.class, login.getClass());
        assertEquals("anna", text(R.id.username));
        assertEquals("", text(R.id.password));
    }
}

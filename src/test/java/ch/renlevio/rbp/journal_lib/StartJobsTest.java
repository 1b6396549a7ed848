package ch.renlevio.rbp.journal_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import ch.renlevio.rbp.journal_lib.activities.ProjectsActivity;
import ch.renlevio.rbp.journal_lib.activities.StartActivity;
import ch.renlevio.rbp.journal_lib.models.ProjectModel;

import java.util.Map;

import org.junit.Test;

public class StartJobsTest extends StandInTest {

    @Test
    public void storedLoginSynchronizesWithProgressAndShowsTheProjects() {
        storeLogin("anna", "meadow");

        app.start();
        // This keeps the highest number of progress bars seen at any step, because the bars exist
        // only while the sync runs.
        int progressBars = 0;
        long end = System.currentTimeMillis() + 60000;
        while (app.current() instanceof StartActivity && System.currentTimeMillis() < end) {
            app.step();
            if (app.current() instanceof StartActivity) {
                ViewGroup bars = (ViewGroup) app.current().findViewById(R.id.progressbar_container);
                progressBars = Math.max(progressBars, bars.getChildCount());
            }
        }
        Activity activity = app.settle(ProjectsActivity.class, 10000);

        assertTrue(progressBars > 0);
        assertEquals(ProjectsActivity.class, activity.getClass());
        ListView list = (ListView) activity.findViewById(R.id.project_list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Alpine meadows", ((ProjectModel) list.getAdapter().getItem(0)).getName());
        // The sync also downloads map tiles, which the request log shows.
        assertTrue(server.requests().contains("GET /files/meadow_tile_1_1.png"));
    }

    @Test
    public void aNewerVersionShowsTheUpdateDialogAndStopsTheStart() {
        storeLogin("anna", "meadow");
        server.setNewestVersion("1.1");

        // A null target makes settle wait up to 5 s without expecting any particular screen.
        Activity activity = app.start().settle(null, 5000);

        assertEquals(StartActivity.class, activity.getClass());
        assertTrue(dialog().isShowing());
        TextView message = (TextView) dialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.new_app_version_available), message.getText().toString());
        // The start stops before the journal data is ever requested.
        assertFalse(server.requests().contains("POST /rbp/ws/journal-offline/get_journal_data"));
    }

    @Test
    public void aFailedStartUpSyncIsReportedToTheCrashReportEndpoint() throws Exception {
        storeLogin("anna", "meadow");
        // android.graphics.Color.parseColor rejects this value with "Unknown color", which is the
        // text the report must carry.
        server.data().getJSONArray("definitions").getJSONObject(0).getJSONArray("offline_map_markers")
            .getJSONObject(0).put("label_border_color", "not a colour");

        app.start().settle(ProjectsActivity.class, 30000);
        // The report reaches the server on its own thread, so this polls up to 20 s for it to
        // arrive.
        long end = System.currentTimeMillis() + 20000;
        while (server.reports().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }

        assertEquals(1, server.reports().size());
        Map<String, String> report = server.reports().get(0);
        assertTrue(report.get("STACK_TRACE").contains("Unknown color"));
    }
}

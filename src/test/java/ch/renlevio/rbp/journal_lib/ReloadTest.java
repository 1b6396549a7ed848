package ch.renlevio.rbp.journal_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import ch.renlevio.rbp.journal_lib.activities.DefinitionsActivity;
import ch.renlevio.rbp.journal_lib.activities.ProjectsActivity;
import ch.renlevio.rbp.journal_lib.models.PropertyModel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The download of start and reload when the stand-in's data or replies change between syncs. */
public class ReloadTest extends StandInTest {

    /**
     * Returns the object inside the server's data, not a copy that the test builds, so edits made
     * on it reach the next sync.
     */
    private JSONObject definition(int index) throws Exception {
        return server.data().getJSONArray("definitions").getJSONObject(index);
    }

    /**
     * The edit is made before this is called, so both the start's sync and the reload download it.
     */
    private Activity startAndReload() {
        storeLogin("anna", "meadow");
        app.start().settle(ProjectsActivity.class, 60000);
        return reload();
    }

    private Activity reload() {
        clickMenu(R.id.reload);
        return app.settle(ProjectsActivity.class, 60000);
    }

    @Test
    public void anErrorStateOfTheServerKeepsTheLocalProjects() {
        storeLogin("anna", "meadow");
        app.start().settle(ProjectsActivity.class, 60000);
        // The error is set only after the start, so only the reload meets it.
        server.setErrorState("get_journal_data", 100);

        reload();

        assertEquals("stand-in error in get_journal_data", ShadowToast.getTextOfLatestToast());
        // The two projects from the start's sync must still be listed after the failed reload.
        assertEquals(2, count(R.id.project_list));
    }

    @Test
    public void aListTheServerNoLongerSendsIsGoneAfterReload() throws Exception {
        storeLogin("anna", "meadow");
        app.start().settle(ProjectsActivity.class, 60000);
        server.data().getJSONArray("definitions").remove(1);

        reload();
        ((ListView) app.current().findViewById(R.id.project_list)).performItemClick(null, 0, 0);
        app.settle(DefinitionsActivity.class, 10000);

        assertEquals(1, count(R.id.lstDefinitions));
    }

    @Test
    public void aFieldTheServerDroppedIsGoneAfterReload() throws Exception {
        storeLogin("anna", "meadow");
        app.start().settle(ProjectsActivity.class, 60000);
        JSONArray properties = definition(0).getJSONArray("properties");
        // The last property of definition 0 is dropped from the data before the reload.
        properties.remove(properties.length() - 1);

        reload();
        // With the app offline, the restart reads only what the reload stored, with no new sync.
        setOnline(false);
        restart().settle(ProjectsActivity.class, 30000);

        Context ctx = Context.getInstance();
        for (PropertyModel property : ctx.property().getByDefinition(ctx.definition().getById(11))) {
            assertFalse(property.getId() == 107);
        }
        // Property 107 must be gone, and 6 properties must remain for definition 11.
        assertEquals(6, ctx.property().getByDefinition(ctx.definition().getById(11)).size());
    }

    @Test
    public void aMapWithoutDescriptionSynchronizesAgain() throws Exception {
        definition(0).getJSONArray("offline_maps").getJSONObject(0).put("description", JSONObject.NULL);

        startAndReload();

        assertEquals(0, ShadowToast.shownToastCount());
        assertFalse(Context.needsSynchronize());
        assertNotNull(Context.getInstance().map().getById(31));
        // lastIndexOf above 0 means the marker request is logged later than the first logged
        // request.
        assertTrue(server.requests().lastIndexOf("POST /rbp/ws/journal-offline/get_offline_map_marker") > 0);
    }
}

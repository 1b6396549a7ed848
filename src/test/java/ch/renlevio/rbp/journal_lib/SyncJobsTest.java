/*
 * Drives the entries screen through full synchronizations against the server held in the inherited
 * server field, then reads back what that server committed to its journal. Helpers store a
 * complete entry directly through Context's stores, reopen the list so the screen reloads it, and
 * run the sync service on a worker thread while the UI is pumped until the notification leaves its
 * in-progress title. The second test makes the server refuse one entry, then checks that the
 * failed transaction can be cancelled and that a fresh sync sends everything again.
 */
package ch.renlevio.rbp.journal_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.ViewGroup;

import ch.renlevio.rbp.journal_lib.activities.EntriesActivity;
import ch.renlevio.rbp.journal_lib.activities.SynchronizeActivity;
import ch.renlevio.rbp.journal_lib.models.EntryMapMarkerModel;
import ch.renlevio.rbp.journal_lib.models.EntryMapModel;
import ch.renlevio.rbp.journal_lib.models.EntryModel;
import ch.renlevio.rbp.journal_lib.models.MediaModel;
import ch.renlevio.rbp.journal_lib.services.sync.SyncService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Synchronizing a list (Plant sightings) with the stand-in, and cancelling a failed sync. */
public class SyncJobsTest extends StandInTest {

    /** A saved entry with values, a photo, a recording and a map with a marker, as the app stores them. */
    private EntryModel entryWithEverything(String species) throws Exception {
        Context ctx = Context.getInstance();
        // Definition 11 is the list both tests synchronize; the first test expects definition_id
        // 11 on the server.
        EntryModel entry = ctx.entry().create(ctx.definition().getById(11));
        // Field ids map to arrays of values; the first test expects four meta_choices from these
        // four fields, with the two values under 105 joined as the choice "31,33".
        entry.setData(new JSONObject()
            .put("101", new JSONArray().put(species))
            .put("102", new JSONArray().put(12))
            .put("105", new JSONArray().put(31).put(33))
            .put("104", new JSONArray().put("01.06.2026")));
        entry.setIsSaved(true);
        ctx.entry().save(entry);
        // The sizes 1000 and 3000 are the byte counts the server later reports per attachment,
        // summed to 4000 in the first test.
        media(entry, MediaModel.TYPE_PHOTO, 1000);
        media(entry, MediaModel.TYPE_AUDIO, 3000);
        EntryMapModel map = ctx.entryMap().create(ctx.map().getById(31), entry, 1, 0);
        // This rectangle starts at x 10 and is 100 wide; the first test expects position_x 266
        // (256 + 10) and width 100 from it.
        map.setExtract(new android.graphics.RectF(10, 20, 110, 220));
        map.setScale(1f);
        map.setIsSaved(true);
        ctx.entryMap().save(map);
        // Saved after the map so that map.getId() gives the id the map received on its save; left
        // 50 comes back as marker x 306 (256 + 50).
        EntryMapMarkerModel marker = new EntryMapMarkerModel();
        marker.setEntryMapId(map.getId());
        marker.setMapMarkerId(41);
        marker.setLeft(50f);
        marker.setTop(60f);
        ctx.entryMapMarker().save(marker);
        return entry;
    }

    /**
     * Writes size zero bytes to a temp file and stores it as media of the given type for the
     * entry, with a filesize info text that matches the byte count.
     */
    private void media(EntryModel entry, int type, int size) throws Exception {
        File file = Context.getInstance().IO().createTempFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        MediaModel media = MediaModel.create();
        media.setEntryId(entry.getId());
        media.setType(type);
        media.setInfos(new JSONObject().put("filesize", size + " B"));
        Context.getInstance().media().save(media, file);
    }

    /**
     * Goes back, waits, and opens the first definition again so EntriesActivity reloads the
     * entries created directly in the stores.
     */
    private void reopen() {
        app.back();
        app.settle(null, 500);
        clickItem(R.id.lstDefinitions, 0);
        app.settle(EntriesActivity.class, 10000);
    }

    /** Synchronize from the entries menu; the test runs the service intent the app started, as the system would. */
    private SynchronizeActivity synchronize() {
        clickMenu(R.id.synchronize);
        confirm();
        SynchronizeActivity screen = (SynchronizeActivity) app.settle(SynchronizeActivity.class, 10000);
        // Robolectric only records started services, so the test takes the recorded intent and
        // checks that it targets SyncService.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SyncService.class.getName(), service.getComponent().getClassName());
        // create() runs only onCreate; onHandleIntent is protected, so it is invoked by reflection
        // on a separate thread, as an IntentService worker would run it, leaving the main looper
        // free for app.until to pump.
        final SyncService sync = Robolectric.buildIntentService(SyncService.class, service).create().get();
        Thread worker = new Thread(() -> {
            try {
                java.lang.reflect.Method handle = SyncService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(sync, service);
            } catch (Exception e) {
                // A reflection failure ends only the worker thread and does not fail the test by
                // itself.
                throw new IllegalStateException(e);
            }
        });
        worker.start();
        // A one-element array so the lambda can update it; it keeps the largest count of progress
        // bars seen while the sync screen is current.
        final int[] bars = {0};
        app.until(() -> {
            if (app.current() == screen) {
                bars[0] = Math.max(bars[0], ((ViewGroup) screen.findViewById(R.id.progressbar_container)).getChildCount());
            }
            // Done once the worker has finished and notification 0 exists with a title other than
            // R.string.renlevio_sync.
            return !worker.isAlive() && notification() != null && !notification().extras.getString(Notification.EXTRA_TITLE).equals(screen.getString(R.string.renlevio_sync));
        }, 60000);
        // The extra settle lets the app react to the finished sync before the caller asserts.
        app.settle(null, 1000);
        assertTrue(bars[0] > 0);
        return screen;
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // Reads the notification posted with id 0, where the tests expect the sync to report.
        return shadowOf(manager).getNotification(0);
    }

    private String notificationTitle() {
        return notification().extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void synchronizeSendsEntriesFilesAndMapsInOneTransaction() throws Exception {
        openList(0, 0);
        EntryModel entry = entryWithEverything("Gentian");
        reopen();

        SynchronizeActivity screen = synchronize();

        assertTrue(screen.isFinishing());
        assertTrue(((android.widget.TextView) screen.findViewById(R.id.log)).getText().toString().contains("upload entry " + entry.getNumber()));
        assertEquals(screen.getString(R.string.sync_completed_title), notificationTitle());
        assertEquals(EntriesActivity.class, app.current().getClass());
        // After a successful sync the list shows no entries.
        assertEquals(0, count(R.id.entry_list));

        List<JSONObject> journal = server.journal();
        assertEquals(1, journal.size());
        JSONObject sent = journal.get(0);
        assertEquals(11, sent.getInt("definition_id"));
        assertEquals(entry.getNumber().intValue(), sent.getInt("offline_number"));
        // The timestamp is the creation time in whole seconds, sent as a string.
        assertEquals(String.valueOf(entry.getCreatedAt().getTime() / 1000), sent.getString("timestamp"));
        assertEquals(4, sent.getJSONArray("meta_choices").length());
        assertTrue(sent.getJSONArray("meta_choices").toString().contains("\"choice\":\"31,33\""));
        JSONArray files = sent.getJSONArray("attachments");
        assertEquals(2, files.length());
        // Attachment order is not asserted, only the sum of both sizes.
        assertEquals(1000 + 3000, files.getJSONObject(0).getInt("size") + files.getJSONObject(1).getInt("size"));
        JSONObject map = sent.getJSONArray("maps").getJSONObject(0);
        assertEquals(31, map.getInt("offline_map_id"));
        assertEquals(256 + 10, map.getInt("position_x"));
        assertEquals(100, map.getInt("width"));
        JSONObject marker = map.getJSONArray("markers").getJSONObject(0);
        assertEquals(256 + 50, marker.getDouble("x"), 0.01);
        assertEquals(64, marker.getInt("effective_width"));
    }

    @Test
    public void aRefusedEntryFailsTheSyncAndTheFailedTransactionCanBeCancelled() throws Exception {
        openList(0, 0);
        EntryModel first = entryWithEverything("Gentian");
        EntryModel second = entryWithEverything("Edelweiss");
        // refusedEntries holds offline numbers, so set_journal_entry answers success false for the
        // second entry and the sync fails.
        server.refusedEntries.add(second.getNumber());
        reopen();

        SynchronizeActivity screen = synchronize();

        assertEquals(screen.getString(R.string.sync_failed), text(R.id.status_text));
        assertEquals(screen.getString(R.string.sync_failed), notificationTitle());
        // The failed notification carries no progress range.
        assertEquals(0, notification().extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // The transaction is never ended, so nothing reaches the server's journal.
        assertTrue(server.journal().isEmpty());
        app.back();
        app.settle(EntriesActivity.class, 10000);
        assertEquals(2, count(R.id.entry_list));
        Context ctx = Context.getInstance();
        // The first entry was accepted before the refusal, so it is already marked synchronized
        // and definition 11 keeps the transaction id.
        assertTrue(ctx.entry().getById(first.getId()).getIsSynchronized());
        assertNotNull(ctx.definition().getById(11).getTransactionId());

        assertTrue(optionsMenu().findItem(R.id.cancel_failed_transaction).isVisible());
        clickMenu(R.id.cancel_failed_transaction);
        confirm();
        app.settle(null, 500);

        // Cancelling clears the transaction id and resets the synchronized flag on the entry, its
        // media and its map, so all of them are sent again.
        assertNull(ctx.definition().getById(11).getTransactionId());
        assertFalse(ctx.entry().getById(first.getId()).getIsSynchronized());
        for (MediaModel media : ctx.media().getByEntry(first)) {
            assertFalse(media.getIsSynchronized());
        }
        assertFalse(ctx.entryMap().getSavedByEntryId(first.getId()).get(0).getIsSynchronized());

        server.refusedEntries.clear();
        // With the refusals cleared, the new run commits both entries, and the first committed
        // entry again carries its two attachments, so its files were uploaded anew.
        synchronize();
        assertEquals(2, server.journal().size());
        assertEquals(2, server.journal().get(0).getJSONArray("attachments").length());
    }
}

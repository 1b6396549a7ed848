/*
 * Drives the entries screens through the app's real activities. Each test opens a list with the
 * inherited helpers and seeds entries and media straight into the store held by
 * Context.getInstance(). It then reopens the list so a fresh EntriesActivity shows them, and
 * checks rows, toasts, tabs and menus. savedEntry and reopen both expect the entries screen of the
 * first list to be on top, because reopen goes back one screen and clicks definition row 0. Every
 * screen change is awaited with app.settle before the next view lookup, so the views being read
 * belong to the activity that is actually showing.
 */
package ch.renlevio.rbp.journal_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import ch.renlevio.rbp.journal_lib.activities.DefinitionsActivity;
import ch.renlevio.rbp.journal_lib.activities.EntriesActivity;
import ch.renlevio.rbp.journal_lib.activities.EntryActivity;
import ch.renlevio.rbp.journal_lib.activities.ProjectsActivity;
import ch.renlevio.rbp.journal_lib.activities.entrydataeditor.TextActivity;
import ch.renlevio.rbp.journal_lib.models.EntryModel;
import ch.renlevio.rbp.journal_lib.models.MediaModel;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class EntriesJobsTest extends StandInTest {

    /** A saved entry of list 11 (Plant sightings), as the entry screen leaves it. */
    private EntryModel savedEntry(String species, boolean synchronize) throws Exception {
        // Creates the entry from definition 11 through the same store the activities read, so no
        // screen is involved.
        Context ctx = Context.getInstance();
        EntryModel entry = ctx.entry().create(ctx.definition().getById(11));
        // With a null species the entry keeps no data, and the list shows such a row as a grey
        // "-".
        if (species != null) {
            // Entry data is a JSON object keyed by field id, each holding an array of values; here
            // field "101" holds one species name.
            entry.setData(new JSONObject().put("101", new JSONArray().put(species)));
        }
        // Marked saved as the entry screen would leave it. A new entry left without saving is not
        // listed, as aNewEntryOpensTheEntryScreenAndIsListedOnceSaved checks.
        entry.setIsSaved(true);
        entry.setIsSynchronized(synchronize);
        ctx.entry().save(entry);
        return entry;
    }

    /**
     * Going back and opening list 0 again creates a new EntriesActivity, which then shows the
     * entries seeded into the store since the list was first opened.
     */
    private void reopen() {
        app.back();
        app.settle(DefinitionsActivity.class, 10000);
        clickItem(R.id.lstDefinitions, 0);
        app.settle(EntriesActivity.class, 10000);
    }

    @Test
    public void aProjectsListsShowTheirEntryCounts() throws Exception {
        openList(0, 0);
        savedEntry("Gentian", false);
        savedEntry("Edelweiss", false);
        // Two steps back: from the entries screen to the definitions screen, then out to the
        // projects screen. No class is named for that wait, so it takes whatever activity ends up
        // on top.
        app.back();
        app.settle(DefinitionsActivity.class, 10000);
        app.back();
        app.settle(null, 1000);
        clickItem(R.id.project_list, 0);
        app.settle(DefinitionsActivity.class, 10000);

        // The project has two lists and only the first got entries. The second row hides its count
        // view entirely instead of showing "0".
        assertEquals(2, count(R.id.lstDefinitions));
        assertEquals("Plant sightings", rowText(R.id.lstDefinitions, 0, R.id.subject));
        assertEquals("2", rowText(R.id.lstDefinitions, 0, R.id.entry_count));
        assertEquals(View.GONE, row(R.id.lstDefinitions, 1).findViewById(R.id.entry_count).getVisibility());
    }

    @Test
    public void entriesShowNumberTitleAttachmentsAndSynchronizedOnesAreReadOnly() throws Exception {
        openList(0, 0);
        EntryModel withPhoto = savedEntry("Gentian", false);
        // Saved after withPhoto, with no data and already synchronized, and it appears as row 0.
        EntryModel sent = savedEntry(null, true);
        Context ctx = Context.getInstance();
        // An empty file is enough for the media store to keep as the attachment.
        File photo = ctx.IO().createTempFile();
        new FileOutputStream(photo).close();
        MediaModel media = MediaModel.create();
        media.setEntryId(withPhoto.getId());
        // The attachment is stored as audio media; the attachment icon on that entry's row is what
        // is checked.
        media.setType(MediaModel.TYPE_AUDIO);
        media.setInfos(new JSONObject());
        ctx.media().save(media, photo);
        reopen();

        // The subject begins with the entry's number and " | ", followed by the title.
        assertTrue(rowText(R.id.entry_list, 0, R.id.subject).startsWith(sent.getNumber() + " | "));
        assertEquals("-", rowText(R.id.entry_list, 0, R.id.property));
        assertEquals(Color.GRAY, ((TextView) row(R.id.entry_list, 0).findViewById(R.id.property)).getCurrentTextColor());
        assertEquals(View.GONE, row(R.id.entry_list, 0).findViewById(R.id.icon_attachments).getVisibility());
        assertEquals("Gentian", rowText(R.id.entry_list, 1, R.id.property));
        assertEquals(View.VISIBLE, row(R.id.entry_list, 1).findViewById(R.id.icon_attachments).getVisibility());

        // Tapping a synchronized entry must not open it: a toast explains why and the entries
        // screen stays on top.
        clickItem(R.id.entry_list, 0);
        app.settle(null, 500);
        assertEquals(app.current().getString(R.string.entry_not_editable_is_synchronized), ShadowToast.getTextOfLatestToast());
        assertEquals(EntriesActivity.class, app.current().getClass());
    }

    @Test
    public void aNewEntryOpensTheEntryScreenAndIsListedOnceSaved() {
        openList(0, 0);
        // Leaving a new entry without saving adds nothing to the list, which the zero count below
        // shows.
        newEntry();
        assertEquals(EntryActivity.class, app.current().getClass());
        app.back();
        app.settle(EntriesActivity.class, 10000);
        assertEquals(0, count(R.id.entry_list));

        clickMenu(R.id.new_entry);
        app.settle(EntryActivity.class, 10000);
        // The first data field opens its editor; settle(null, ...) returns whichever editor
        // activity comes up.
        clickItem(R.id.entry_data_list, 0);
        Activity editor = app.settle(null, 2000);
        ((TextView) editor.findViewById(R.id.data_text)).setText("Gentian");
        // Saving in the editor returns to the entry screen, and the entry then counts as saved.
        clickMenu(R.id.save);
        app.settle(EntryActivity.class, 10000);
        app.back();
        app.settle(EntriesActivity.class, 10000);

        assertEquals(1, count(R.id.entry_list));
        assertEquals("Gentian", rowText(R.id.entry_list, 0, R.id.property));
    }

    @Test
    public void theEntryScreenHasAMapTabOnlyForMapListsAndFollowsTheSdCard() throws Exception {
        openList(0, 0);
        clickMenu(R.id.new_entry);
        Activity entry = app.settle(EntryActivity.class, 10000);
        ViewPager pager = (ViewPager) entry.findViewById(R.id.pager);
        // The first list has four tabs with the map tab last; the second list, opened below, has
        // no map tab and only three.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals("Data", pager.getAdapter().getPageTitle(0));
        assertEquals("Map", pager.getAdapter().getPageTitle(3));

        // The shadow storage state is changed first and the matching system broadcast sent after,
        // so the notice on the open entry screen shows and hides with the card.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        broadcast(new Intent(Intent.ACTION_MEDIA_REMOVED, Uri.parse("file:///sdcard")));
        assertEquals(View.VISIBLE, entry.findViewById(R.id.state).getVisibility());
        assertEquals(entry.getString(R.string.sd_card_not_presenting), text(R.id.state));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        broadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///sdcard")));
        assertEquals(View.GONE, entry.findViewById(R.id.state).getVisibility());

        app.back();
        app.settle(EntriesActivity.class, 10000);
        app.back();
        app.settle(DefinitionsActivity.class, 10000);
        clickItem(R.id.lstDefinitions, 1);
        app.settle(EntriesActivity.class, 10000);
        clickMenu(R.id.new_entry);
        pager = (ViewPager) app.settle(EntryActivity.class, 10000).findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());

        // An entry opened while the card is out shows the notice from the start.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        app.back();
        app.settle(EntriesActivity.class, 10000);
        clickMenu(R.id.new_entry);
        assertEquals(View.VISIBLE, app.settle(EntryActivity.class, 10000).findViewById(R.id.state).getVisibility());
    }

    /**
     * Builds the long-press menu through the activity's own onCreateContextMenu for the given row,
     * requires exactly two items, then selects itemId as if it were tapped.
     */
    private void contextItem(int listId, int position, int itemId) {
        ContextMenuBuilder menu = new ContextMenuBuilder(app.current());
        app.current().onCreateContextMenu(menu, app.current().findViewById(listId), contextMenuItem(listId, position, itemId).getMenuInfo());
        assertEquals(2, menu.size());
        app.current().onContextItemSelected(contextMenuItem(listId, position, itemId));
    }

    private CheckBox checkBox(int position) {
        return (CheckBox) row(R.id.entry_list, position).findViewById(R.id.list_checkbox);
    }

    @Test
    public void removeFromTheLongPressMenuTicksTheRowShownEvenWhenScrolled() throws Exception {
        openList(0, 0);
        // Thirty rows are more than one screen holds, so the list must scroll to show position 22.
        for (int i = 0; i < 30; i++) {
            savedEntry("Plant " + i, false);
        }
        reopen();
        ListView list = (ListView) app.current().findViewById(R.id.entry_list);
        // Scrolling to 20 makes adapter positions differ from child indexes, which is the case
        // this test covers.
        list.setSelection(20);
        row(R.id.entry_list, 20);

        // Item 1 of the long-press menu removes the row; it should tick only that row's checkbox
        // before asking for confirmation.
        contextItem(R.id.entry_list, 22, 1);

        // Position 22 is ticked and position 20, the first visible row, is not, so the menu marks
        // the pressed row and not the child at the same index.
        assertTrue(checkBox(22).isChecked());
        assertFalse(checkBox(20).isChecked());
        // After confirming, one entry is deleted and 29 remain.
        confirm();
        app.settle(EntriesActivity.class, 5000);
        assertEquals(29, count(R.id.entry_list));
    }

    @Test
    public void severalCheckedEntriesAreDeletedThroughTheActionMode() throws Exception {
        openList(0, 0);
        savedEntry("Gentian", false);
        savedEntry("Edelweiss", false);
        savedEntry("Alpine rose", false);
        reopen();

        checkBox(0).performClick();
        // The action mode's first item counts the checked rows and switches between singular and
        // plural.
        assertEquals("1 entry", actionItem(app.current(), 0).getTitle().toString());
        checkBox(2).performClick();
        assertEquals("2 entries", actionItem(app.current(), 0).getTitle().toString());
        actionItem(app.current(), R.id.item_delete);
        confirm();
        app.settle(EntriesActivity.class, 5000);

        assertEquals(1, count(R.id.entry_list));
        // Edelweiss was saved in the middle, so it is row 1 whichever way the list is sorted, and
        // rows 0 and 2 were the ones deleted.
        assertEquals("Edelweiss", rowText(R.id.entry_list, 0, R.id.property));
    }

    @Test
    public void upFromTheListScreensGoesBackThroughTheStartToTheProjects() {
        openList(0, 0);
        clickMenu(R.id.new_entry);
        app.settle(EntryActivity.class, 10000);
        clickItem(R.id.entry_data_list, 0);
        app.settle(TextActivity.class, 10000);

        // Up from the text editor goes all the way back to the projects screen. The wait is long
        // because several screens are finished on the way.
        clickMenu(android.R.id.home);
        assertEquals(ProjectsActivity.class, app.settle(ProjectsActivity.class, 30000).getClass());

        clickItem(R.id.project_list, 0);
        app.settle(DefinitionsActivity.class, 10000);
        clickMenu(android.R.id.home);
        assertEquals(ProjectsActivity.class, app.settle(ProjectsActivity.class, 30000).getClass());
    }
}

package ch.renlevio.rbp.journal_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.TextView;

import ch.renlevio.rbp.journal_lib.activities.EntriesActivity;
import ch.renlevio.rbp.journal_lib.activities.EntryActivity;
import ch.renlevio.rbp.journal_lib.activities.EntryTabDataActivity;
import ch.renlevio.rbp.journal_lib.activities.entrydataeditor.Base;
import ch.renlevio.rbp.journal_lib.activities.entrydataeditor.DateActivity;
import ch.renlevio.rbp.journal_lib.models.EntryModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Editing an entry's values through the editors its fields pick, and the list's template. */
public class EditorJobsTest extends StandInTest {
    // positions of Plant sightings' fields on the data tab
    private static final int SPECIES = 0, HABITAT = 1, SOIL = 2, OBSERVED = 3, FEATURES = 4, COLOURS = 5, NOTES = 6;

    /**
     * Waits up to 10 s for any editor derived from Base to be on top and quiet, and returns it so
     * a test can find its views or check its class.
     */
    private Activity edit(int field) {
        clickItem(R.id.entry_data_list, field);
        return app.settle(Base.class, 10000);
    }

    private void save() {
        clickMenu(R.id.save);
        // Saving closes the editor, so the wait is for EntryActivity to be back on top.
        app.settle(EntryActivity.class, 10000);
    }

    private String value(int field) {
        // The shown text of the row's value column; an empty value shows as "-", as the asserts
        // below expect.
        return rowText(R.id.entry_data_list, field, R.id.value);
    }

    private void filter(String text) {
        ((TextView) app.current().findViewById(R.id.filterText)).setText(text);
        // With no target class, settle just runs posted work, here the filter's results, for about
        // half a second.
        app.settle(null, 500);
    }

    @Test
    public void textSuggestsChoicesAndOtherEntriesValuesSaveStoresBackKeeps() throws Exception {
        openList(0, 0);
        Context ctx = Context.getInstance();
        // A second entry of definition 11 is saved with a species value, so that value can appear
        // among the suggestions of the new entry's species field.
        EntryModel other = ctx.entry().create(ctx.definition().getById(11));
        other.setData(new JSONObject().put("101", new JSONArray().put("Silene")));
        other.setIsSaved(true);
        ctx.entry().save(other);
        newEntry();

        AutoCompleteTextView text = (AutoCompleteTextView) edit(SPECIES).findViewById(R.id.data_text);
        assertTrue(text.isSingleLine());
        ListAdapter suggestions = text.getAdapter();
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < suggestions.getCount(); i++) {
            items.add(suggestions.getItem(i));
        }
        // Four suggestions in all, including "Silene" from the other entry.
        assertEquals(4, items.size());
        assertTrue(items.contains("Silene") && items.contains("Alpine rose"));
        ((android.widget.Filterable) suggestions).getFilter().filter("NE");
        // Filtering runs on a worker thread and publishes on the main looper, so the count only
        // changes after settling; "NE" keeps the 2 items containing "ne" in any case.
        app.settle(null, 500);
        assertEquals(2, suggestions.getCount());

        text.setText("Gentian");
        save();
        assertEquals("Gentian", value(SPECIES));
        ((TextView) edit(SPECIES).findViewById(R.id.data_text)).setText("Edelweiss");
        // Back leaves the editor without saving, so "Edelweiss" is dropped and the row still shows
        // "Gentian".
        app.back();
        app.settle(EntryActivity.class, 10000);
        assertEquals("Gentian", value(SPECIES));

        app.back();
        app.settle(EntriesActivity.class, 10000);
        // The saved species shows in the first row of the entries list as well.
        assertEquals("Gentian", rowText(R.id.entry_list, 0, R.id.property));
    }

    @Test
    public void longTextIsEditedOnSeveralLines() {
        openList(0, 0);
        newEntry();
        TextView text = (TextView) edit(NOTES).findViewById(R.id.data_text);
        // Unlike the species field, the notes editor allows line breaks, and the saved value keeps
        // them.
        assertFalse(text.isSingleLine());
        text.setText("first line\nsecond line");
        save();
        assertEquals("first line\nsecond line", value(NOTES));
    }

    @Test
    public void dateTodayStoresTodayAndResetClearsIt() {
        openList(0, 0);
        newEntry();
        // A date field opens DateActivity, not the text editor.
        assertEquals(DateActivity.class, edit(OBSERVED).getClass());
        clickMenu(R.id.today);
        app.settle(EntryActivity.class, 10000);
        // Today is stored and shown as two-digit day, two-digit month and four-digit year,
        // separated by dots.
        assertEquals(new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH).format(new Date()), value(OBSERVED));

        edit(OBSERVED);
        clickMenu(R.id.reset_date);
        app.settle(EntryActivity.class, 10000);
        // Resetting the date leaves no value, which shows as "-".
        assertEquals("-", value(OBSERVED));
    }

    @Test
    public void singleChoiceWithAndWithoutFilter() {
        openList(0, 0);
        newEntry();
        edit(HABITAT);
        // The habitat choice list shows no filter box, unlike the soil list below.
        assertFalse(app.current().findViewById(R.id.filterText).isShown());
        // Index 1 of the habitat choices is "Rock".
        clickItem(R.id.data_single_choice_filter, 1);
        save();
        assertEquals("Rock", value(HABITAT));

        edit(SOIL);
        // "PE" leaves one soil choice, "Peat", which is then at index 0 of the filtered list.
        filter("PE");
        assertEquals(1, count(R.id.data_single_choice_filter));
        clickItem(R.id.data_single_choice_filter, 0);
        save();
        assertEquals("Peat", value(SOIL));
    }

    @Test
    public void multiChoiceAndFilteredMultiChoiceWithSelectAllAndNone() {
        openList(0, 0);
        newEntry();
        edit(FEATURES);
        clickItem(R.id.data_multi_choice_filter, 0);
        clickItem(R.id.data_multi_choice_filter, 2);
        save();
        // Choices 0 and 2 are joined with ", " in the order the list shows them.
        assertEquals("Flowering, Damaged", value(FEATURES));

        edit(COLOURS);
        clickMenu(R.id.select_all);
        filter("bl");
        // After select all, the one row left by the "bl" filter is clicked, which deselects it, so
        // the saved value lists only the other three colours.
        clickItem(R.id.data_multi_choice_filter, 0);
        save();
        assertEquals("White, Pink, Yellow", value(COLOURS));

        edit(COLOURS);
        // No choice clears every selection, and the empty value shows as "-".
        clickMenu(R.id.no_choice);
        save();
        assertEquals("-", value(COLOURS));
    }

    private void templateAction(int itemId) throws Exception {
        // Opens the template action mode on the data tab (tab 0). The test checks that the item is
        // offered, that the mode's title and Delete's visibility are set, then runs the item and
        // confirms its dialog.
        EntryTabDataActivity tab = tab(EntryTabDataActivity.class, 0);
        clickMenu(R.id.template_toggle);
        assertTrue(actionItem(tab, 0).getMenu().findItem(itemId).isVisible());
        // The mode is prepared as it opens: titled, and offering Delete only while a template exists.
        assertEquals(app.current().getString(R.string.template), actionItem(tab, 0).getTitle().toString());
        // Delete is visible only in the delete case, because only there does a template exist when
        // the mode opens.
        assertEquals(itemId == R.id.delete_template, actionItem(tab, 0).getMenu().findItem(R.id.delete_template).isVisible());
        actionItem(tab, itemId);
        confirm();
        // A short settle lets the toast and the refreshed rows appear before the asserts.
        app.settle(null, 300);
    }

    @Test
    public void aTemplateFillsNewEntriesUntilDeleted() throws Exception {
        openList(0, 0);
        newEntry();
        edit(HABITAT);
        // Index 2 of the habitat choices is "Forest edge", which the template then stores.
        clickItem(R.id.data_single_choice_filter, 2);
        save();
        templateAction(R.id.save_as_template);
        assertEquals(app.current().getString(R.string.save_as_template_successfully), ShadowToast.getTextOfLatestToast());
        app.back();
        app.settle(EntriesActivity.class, 10000);

        newEntry();
        // A new entry is prefilled from the saved template.
        assertEquals("Forest edge", value(HABITAT));
        templateAction(R.id.delete_template);
        assertEquals(app.current().getString(R.string.delete_template_successfully), ShadowToast.getTextOfLatestToast());
        // Deleting the template also clears the habitat that the template had filled into the open
        // entry.
        assertEquals("-", value(HABITAT));
        app.back();
        app.settle(EntriesActivity.class, 10000);

        newEntry();
        // Once the template is deleted, new entries start with an empty habitat.
        assertEquals("-", value(HABITAT));
    }
}

/*
 * Tests a new entry's map tab and the map editor on the two maps of the Plant sightings list.
 * Native graphics mode lets frame() lay the window out at 480 by 800 and really draw it, so views
 * have sizes and drawn state before the tests touch them. The touch helpers build MotionEvents and
 * dispatch them straight to a view, then let the main looper run. Reflection reads the editor's
 * private marker lists and action mode, which have no public getters.
 */
package ch.renlevio.rbp.journal_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.SystemClock;
import android.support.v7.internal.view.menu.MenuBuilder;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import ch.renlevio.rbp.journal_lib.activities.EntryActivity;
import ch.renlevio.rbp.journal_lib.activities.EntryMapActivity;
import ch.renlevio.rbp.journal_lib.activities.EntryTabMapsActivity;
import ch.renlevio.rbp.journal_lib.models.EntryMapMarkerModel;
import ch.renlevio.rbp.journal_lib.models.EntryMapModel;
import ch.renlevio.rbp.journal_lib.views.MapView;
import ch.renlevio.rbp.journal_lib.views.MapViewMarker;
import ch.renlevio.rbp.journal_lib.views.MapViewTileChooser;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Maps of an entry: the map tab and the map editor, on the stand-in's maps of Plant sightings. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapJobsTest extends StandInTest {
    /**
     * Positions of the two maps in the new-map chooser dialog: the first needs a tile to be
     * chosen, the second opens straight in the map view.
     */
    private static final int MEADOW_PLAN = 0, SPRING_DETAIL = 1;

    private EntryTabMapsActivity mapTab() {
        // The map tab is the fourth tab of the entry screen, at index 3.
        return tab(EntryTabMapsActivity.class, 3);
    }

    private int entryId() {
        // The entry screen's id comes from the "entity_id" extra of its intent; 0 when the extra
        // is missing.
        return app.current().getIntent().getIntExtra("entity_id", 0);
    }

    /** Lays the top activity's window out and draws it, as a frame on the screen does. */
    private void frame() {
        View root = app.current().getWindow().getDecorView();
        // Fixed exact sizes, so every test gets the same geometry and points such as width * 3 / 4
        // land in the same place.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        // Drawing into a bitmap runs onDraw, which the marker hit areas and the tile chooser rely
        // on before the first touch.
        root.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event whose down time and event time are equal. It is recycled after
        // dispatch because obtain draws it from a shared pool.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Two fingers spreading from 100 to 500 px apart around a point, the second lifted first. */
    private void pinch(View view, float x, float y) {
        long down = SystemClock.uptimeMillis();
        int[] spans = {100, 300, 500};
        for (int step = 0; step < 5; step++) {
            // Span per step, for example with x = 240: step 0 puts the single finger at 190; step
            // 1 adds the second finger, giving 190 and 290; step 2 spreads them to 90 and 390;
            // steps 3 and 4 reach 0 and 480.
            int span = spans[Math.min(Math.max(step - 1, 0), 2)];
            // Pointer index 1 is put into the action bits, so the second finger goes down at step
            // 1 and lifts at step 4 while the first stays.
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 1 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                : step == 4 ? MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            int pointers = step == 0 ? 1 : 2;
            MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
            MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
            for (int i = 0; i < pointers; i++) {
                properties[i] = new MotionEvent.PointerProperties();
                properties[i].id = i;
                properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
                coords[i] = new MotionEvent.PointerCoords();
                coords[i].x = x + (i == 0 ? -span : span) / 2f;
                coords[i].y = y;
                coords[i].pressure = 1;
                coords[i].size = 1;
            }
            // Events are spaced 20 ms apart from the same down time, so a gesture detector sees
            // one continuous gesture.
            MotionEvent event = MotionEvent.obtain(down, down + step * 20, action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        // The first finger lifts where it last was, at x - 250.
        touch(view, MotionEvent.ACTION_UP, x - 250, y);
        app.settle(null, 200);
    }

    private void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
        app.settle(null, 200);
    }

    private void drag(View view, float x, float y, float dx, float dy) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        // The move goes halfway and then the full distance, so the view sees a motion in progress
        // before the finger lifts.
        touch(view, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2);
        touch(view, MotionEvent.ACTION_MOVE, x + dx, y + dy);
        touch(view, MotionEvent.ACTION_UP, x + dx, y + dy);
        app.settle(null, 200);
    }

    private <T extends View> T editorView(Class<T> cls) {
        ViewGroup container = (ViewGroup) app.current().findViewById(R.id.editor_container);
        // Returns the container's child only when it is the only child and of the asked type,
        // otherwise null. Callers poll it to wait for the chooser or the map view to take over.
        return container.getChildCount() == 1 && cls.isInstance(container.getChildAt(0)) ? cls.cast(container.getChildAt(0)) : null;
    }

    /** New map (map tab menu), choosing one of the list's active maps. */
    private Activity newMap(int mapPosition) {
        mapTab();
        clickMenu(R.id.choose_new_map);
        AlertDialog chooser = dialog();
        // The chooser must offer exactly the list's two maps.
        assertEquals(2, chooser.getListView().getAdapter().getCount());
        // The position is also passed as the item id.
        chooser.getListView().performItemClick(null, mapPosition, mapPosition);
        Activity editor = app.settle(EntryMapActivity.class, 10000);
        // The editor activity fills its container after starting, so the test waits for a child
        // view and then lays it out to give it a size.
        app.until(() -> editorView(View.class) != null, 10000);
        frame();
        return editor;
    }

    private Object field(Object holder, Class<?> cls, String name) throws Exception {
        // getDeclaredField looks only at the named class itself, so cls must be the class that
        // declares the field.
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(holder);
    }

    @Test
    public void theMapTabChoosesAMapAndTileListsCopiesAndRemovesMaps() throws Exception {
        // Offline maps are switched on in the server's data for the second list before it is
        // opened, so that list gets a map tab even though it has no maps.
        server.data().getJSONArray("definitions").getJSONObject(1).put("is_offline_map_enabled", true);
        openList(0, 1);
        newEntry();
        mapTab();
        assertEquals(View.VISIBLE, app.current().findViewById(R.id.container_no_maps).getVisibility());
        app.back();
        app.settle(null, 500);
        app.back();
        app.settle(null, 500);
        // Back on the definitions screen, the first list is opened; its map tab offers maps to
        // choose from.
        clickItem(R.id.lstDefinitions, 0);
        app.settle(null, 500);
        newEntry();
        EntryTabMapsActivity firstTab = mapTab();
        assertEquals(View.VISIBLE, app.current().findViewById(R.id.container_choose_map).getVisibility());
        // The tab's options menu is built by hand so the visibility of its items can be read.
        // Choosing the latest map stays hidden until a map has been saved.
        MenuBuilder menu = new MenuBuilder(app.current());
        firstTab.onCreateOptionsMenu(menu, app.current().getMenuInflater());
        firstTab.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.choose_latest_map).isVisible());

        newMap(MEADOW_PLAN);
        MapViewTileChooser chooser = editorView(MapViewTileChooser.class);
        assertNotNull(chooser);
        assertEquals(app.current().getString(R.string.map_choose_tile_step_1), text(R.id.info));
        // A drag to the right and back again only pans the chooser and leaves it at step 1.
        drag(chooser, chooser.getWidth() / 4f, chooser.getHeight() / 2f, 40, 0);
        drag(chooser, chooser.getWidth() / 4f + 40, chooser.getHeight() / 2f, -40, 0);
        assertEquals("panning marks no tile", app.current().getString(R.string.map_choose_tile_step_1), text(R.id.info));
        // The first tap marks a tile and moves to step 2; a second tap on the same point confirms
        // it, and the map view replaces the chooser.
        tap(chooser, chooser.getWidth() * 3 / 4f, chooser.getHeight() / 2f + 10);
        assertEquals(app.current().getString(R.string.map_choose_tile_step_2), text(R.id.info));
        tap(chooser, chooser.getWidth() * 3 / 4f, chooser.getHeight() / 2f + 10);
        assertTrue(app.until(() -> editorView(MapView.class) != null, 10000));
        clickMenu(R.id.map_ok);
        app.settle(EntryActivity.class, 10000);

        mapTab();
        assertEquals(1, count(R.id.map_list));
        assertEquals("North slope", rowText(R.id.map_list, 0, R.id.map_name));
        assertTrue(rowText(R.id.map_list, 0, R.id.map_info).endsWith(" | No markers"));
        EntryMapModel saved = Context.getInstance().entryMap().getSavedByEntryId(entryId()).get(0);
        // The tapped point at three quarters of the width is in the right-hand column, stored as
        // tile x 1.
        assertEquals(1, (int) saved.getTilePosX());
        // Saving a map also saves its entry.
        assertTrue(Context.getInstance().entry().getById(entryId()).getIsSaved());
        firstTab.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.choose_latest_map).isVisible());

        app.back();
        app.settle(null, 500);
        newEntry();
        mapTab();
        // In a fresh entry, the latest map reopens directly in the map view, with no tile to
        // choose.
        clickMenu(R.id.choose_latest_map);
        app.settle(EntryMapActivity.class, 10000);
        assertTrue(app.until(() -> editorView(MapView.class) != null, 10000));
        clickMenu(R.id.map_ok);
        app.settle(EntryActivity.class, 10000);
        mapTab();
        assertEquals(1, count(R.id.map_list));

        newMap(SPRING_DETAIL);
        // The second map needs no tile, so the map view is there as soon as the editor opens.
        assertNotNull(editorView(MapView.class));
        clickMenu(R.id.map_ok);
        app.settle(EntryActivity.class, 10000);
        EntryTabMapsActivity tab = mapTab();
        assertEquals(2, count(R.id.map_list));
        ListView maps = (ListView) app.current().findViewById(R.id.map_list);
        View checked = row(R.id.map_list, 0);
        ((CheckBox) checked.findViewById(R.id.list_checkbox)).performClick();
        // getView is given the checked row's view for recycling. Bound to position 1 its checkbox
        // must be clear, and bound to position 0 again it must be checked, so the checked state
        // comes from the position and not from the recycled view.
        assertFalse(((CheckBox) maps.getAdapter().getView(1, checked, maps).findViewById(R.id.list_checkbox)).isChecked());
        CheckBox back = (CheckBox) maps.getAdapter().getView(0, checked, maps).findViewById(R.id.list_checkbox);
        assertTrue(back.isChecked());
        back.performClick();
        // Unticking the only checked row ends the action mode.
        assertNull(field(tab, EntryTabMapsActivity.class, "mActionMode"));

        // Item 1 of the long-press menu removes that map after confirmation.
        tab.onContextItemSelected(contextMenuItem(R.id.map_list, 0, 1));
        confirm();
        app.settle(null, 300);
        assertEquals(1, count(R.id.map_list));
        deleteChecked(tab, R.id.map_list, 0);
        // With no maps left, the tab shows the map choice again, and the store holds no maps for
        // the entry.
        assertEquals(View.VISIBLE, app.current().findViewById(R.id.container_choose_map).getVisibility());
        assertEquals(0, Context.getInstance().entryMap().getAllByEntryId(entryId()).size());
    }

    @Test
    public void theEditorPlacesMovesAndRemovesMarkersChoosesAnExtractAndSaves() throws Exception {
        openList(0, 0);
        newEntry();
        Activity editor = newMap(SPRING_DETAIL);
        MapView map = editorView(MapView.class);

        clickMenu(R.id.add_marker);
        AlertDialog types = dialog();
        ListAdapter rows = types.getListView().getAdapter();
        // Both marker types have an icon with a drawable and a positive height.
        assertEquals(2, rows.getCount());
        for (int i = 0; i < 2; i++) {
            ImageView icon = (ImageView) rows.getView(i, null, types.getListView()).findViewById(R.id.icon);
            assertNotNull(icon.getDrawable());
            assertTrue(icon.getLayoutParams().height > 0);
        }
        types.getListView().performItemClick(null, 0, 0);
        app.settle(null, 200);
        frame();
        @SuppressWarnings("unchecked")
        List<EntryMapMarkerModel> markers = (List<EntryMapMarkerModel>) field(editor, EntryMapActivity.class, "entryMapMarkers");
        assertEquals(1, markers.size());
        float left = markers.get(0).getLeft();
        // The drag starts at the centre of the first marker's movable area, which is only valid
        // after frame() has drawn it.
        MapViewMarker marker = ((List<MapViewMarker>) field(map, MapView.class, "markers")).get(0);
        drag(map, marker.movableArea.centerX(), marker.movableArea.centerY(), 40, 30);
        // Dragging the marker changes its model's left position, not only the view.
        assertNotEquals(left, markers.get(0).getLeft(), 0.5f);
        float top = map.getMatrixY();
        // Spreading two fingers zooms, which moves the map matrix's y offset.
        pinch(map, map.getWidth() / 2f, map.getHeight() / 2f);
        float zoomedTop = map.getMatrixY();
        assertNotEquals(top, zoomedTop, 0.5f);
        // Relaying the map 100 px shorter must not reset the zoom.
        map.layout(0, 0, map.getWidth(), map.getHeight() - 100);
        assertEquals("a layout change keeps the zoomed map", zoomedTop, map.getMatrixY(), 0.5f);

        clickMenu(R.id.add_marker);
        dialog().getListView().performItemClick(null, 1, 1);
        app.settle(null, 200);
        frame();
        MapViewMarker second = ((List<MapViewMarker>) field(map, MapView.class, "markers")).get(1);
        // A tap on the second marker selects it, so remove_marker takes that one and one marker is
        // left.
        tap(map, second.movableArea.centerX(), second.movableArea.centerY());
        clickMenu(R.id.remove_marker);
        assertEquals(1, markers.size());

        clickMenu(R.id.choose_extract);
        frame();
        // In extract mode a tap near the corner and a drag in the middle set the extract rectangle
        // on the editor's model.
        tap(map, 5, 5);
        drag(map, map.getWidth() / 2f, map.getHeight() / 2f, 20, 20);
        RectF extract = ((EntryMapModel) field(editor, EntryMapActivity.class, "entryMap")).getExtract();
        assertNotNull(extract);

        clickMenu(R.id.map_ok);
        app.settle(EntryActivity.class, 10000);
        EntryMapModel saved = Context.getInstance().entryMap().getSavedByEntryId(entryId()).get(0);
        assertEquals(1, Context.getInstance().entryMapMarker().getCountByEntryMapId(saved.getId()).intValue());
        assertTrue(saved.getExtract().width() > 0);
        // The saved map keeps its single marker and an extract of positive width, and its row
        // shows the one-marker text.
        assertTrue(rowText(R.id.map_list, 0, R.id.map_info).endsWith(" | " + app.current().getString(R.string.entry_map_one_marker)));

        Locale shown = Locale.getDefault();
        // The editor is reopened with an Arabic (Egypt) default locale and must still reach its
        // map view. finally restores the previous default so later steps and tests do not run
        // under it.
        Locale.setDefault(new Locale("ar", "EG"));
        try {
            clickItem(R.id.map_list, 0);
            app.settle(EntryMapActivity.class, 10000);
            assertTrue(app.until(() -> editorView(MapView.class) != null, 10000));
        } finally {
            Locale.setDefault(shown);
        }
        // A marker added and then left with back, without OK, is not stored; the saved count stays
        // 1.
        clickMenu(R.id.add_marker);
        dialog().getListView().performItemClick(null, 0, 0);
        app.back();
        app.settle(EntryActivity.class, 10000);
        assertEquals(1, Context.getInstance().entryMapMarker().getCountByEntryMapId(saved.getId()).intValue());
    }

    @Test
    public void fitMapOnASeveralTileMapGoesBackToTheTileChooser() throws Exception {
        openList(0, 0);
        newEntry();
        newMap(MEADOW_PLAN);
        MapViewTileChooser chooser = editorView(MapViewTileChooser.class);
        // Two taps at x = 10 choose a tile in the left column, on a map made of several tiles.
        tap(chooser, 10, chooser.getHeight() / 2f + 10);
        tap(chooser, 10, chooser.getHeight() / 2f + 10);
        assertTrue(app.until(() -> editorView(MapView.class) != null, 10000));

        // Fitting such a map returns the editor to the tile chooser.
        clickMenu(R.id.fit_map);
        assertNotNull(editorView(MapViewTileChooser.class));
    }

    @Test
    @Config(qualifiers = "ldpi")
    public void theMarkerChooserRowsHaveAHeightOnLowDensityScreens() throws Exception {
        openList(0, 0);
        newEntry();
        newMap(SPRING_DETAIL);
        clickMenu(R.id.add_marker);
        AlertDialog types = dialog();
        View row = types.getListView().getAdapter().getView(0, null, types.getListView());
        // With ldpi qualifiers the marker icon row must still get a positive height.
        assertTrue(((LinearLayout.LayoutParams) row.findViewById(R.id.icon).getLayoutParams()).height > 0);
    }
}

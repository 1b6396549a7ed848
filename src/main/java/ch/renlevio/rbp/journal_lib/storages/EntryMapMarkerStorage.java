/*
 * Reads and writes rows of the entry_map_marker table, each placing one marker at a left/top
 * position on an entry map. Every lookup goes to the database, because createCacheInstance returns
 * no cache holder. save chooses between update and insert by probing getById. removeByEntryMapId
 * lets EntryMapStorage delete all of a map's markers before the map itself.
 */
package ch.renlevio.rbp.journal_lib.storages;

import android.content.ContentValues;
import android.database.Cursor;

import ch.renlevio.rbp.journal_lib.Context;
import ch.renlevio.rbp.journal_lib.ModelMapper;
import ch.renlevio.rbp.journal_lib.models.EntryMapMarkerModel;

import java.util.ArrayList;

public class EntryMapMarkerStorage extends Storage {

    class EntryMapMarkerCache extends ModelCache {
        @Override EntryMapMarkerModel getModel() { return (EntryMapMarkerModel) getModelObject(); }
    }

    public EntryMapMarkerStorage(Context c) {
        super(c);
    }


    /**
     * Queries the table directly and returns null when no row has the id.
     */
    public EntryMapMarkerModel getById(int entryMapMarkerId) {
        EntryMapMarkerModel entryMapMarker;

            Cursor c = getDB().query("SELECT * FROM entry_map_marker WHERE id = ?", new String[]{String.valueOf(entryMapMarkerId)});
            entryMapMarker = null;

            if (true == c.moveToFirst()) {

                entryMapMarker = ModelMapper.entryMapMarker(c);
            }

            c.close();

        return entryMapMarker;
    }

    /**
     * Returns every marker of the given entry map, or an empty list when it has none.
     */
    public ArrayList<EntryMapMarkerModel> getByEntryMapId(int entryMapId) {
        Cursor c = getDB().query("SELECT DISTINCT * FROM entry_map_marker WHERE entry_map_id = ?", new String[] { String.valueOf(entryMapId)});

        ArrayList<EntryMapMarkerModel> maps = new ArrayList<>();

        while (c.moveToNext()) {

            maps.add(ModelMapper.entryMapMarker(c));
        }

        c.close();

        return maps;
    }

    /**
     * Returns 0 when the map has no markers.
     */
    public Integer getCountByEntryMapId(int entryMapId) {


        Cursor c = getDB().query("SELECT COUNT(*) FROM entry_map_marker WHERE entry_map_id = ?", new String[]{String.valueOf(entryMapId)});

        Integer counter = 0;

        if (c.moveToFirst()) {
            counter = c.getInt(0);
        }

        c.close();

        return counter;
    }

    // markers are not cached
    @Override
    protected ModelCache createCacheInstance(Object key, Object model) {
        return null;
    }


    /**
     * Deletes every marker of the map in one statement; EntryMapStorage.remove calls this before
     * deleting the map row.
     */
    public void removeByEntryMapId(Integer entryMapId) {
        String query = "DELETE FROM entry_map_marker WHERE entry_map_id = ?";
        getDB().execute(query,new String[]{String.valueOf(entryMapId)});
    }

    /**
     * Deletes by the model's id only; the model object itself is left unchanged.
     */
    public void remove(EntryMapMarkerModel entryMapMarker) {
        String query = "DELETE FROM entry_map_marker WHERE id = ?";
        getDB().execute(query,new String[]{String.valueOf(entryMapMarker.getId())});
    }


    /**
     * Updates when the id already exists in the table and inserts otherwise. An id with no row is
     * inserted with that explicit id, while a model without an id takes the id returned by insert.
     * Nothing is cached afterwards.
     */
    public void save(EntryMapMarkerModel entryMapMarker) {

        ContentValues c = new ContentValues();
        c.put("entry_map_id", entryMapMarker.getEntryMapId());
        c.put("map_marker_id", entryMapMarker.getMapMarkerId());
        c.put("left", entryMapMarker.getLeft());
        c.put("top", entryMapMarker.getTop());


        boolean update = false;
        if (entryMapMarker.getId() != null) {
            c.put("id", entryMapMarker.getId());
            update = (getById(entryMapMarker.getId()) != null);
        }

        if (true == update) {

            getDB().update("entry_map_marker", c, "id=?", new String[] { String.valueOf(entryMapMarker.getId())});

        } else {

            int id = getDB().insert("entry_map_marker", c);
            if (entryMapMarker.getId() == null) {
                entryMapMarker.setId(id);
            }
        }
    }

}

/*
 * Manages entry_map rows, each linking an entry to a map with a tile position, view geometry, an
 * optional extract rectangle and a running number. create and copy build unsaved rows with a fresh
 * number and persist them through save, which stamps modified_at on every write and picks update
 * or insert by probing getById. The per-definition readers require the is_saved flag on both the
 * map row and its entry, so rows made by create or copy stay out of those counts and lookups until
 * flagged as saved. remove deletes the map's markers before the row itself, and nothing is cached.
 */
package ch.renlevio.rbp.journal_lib.storages;

import android.content.ContentValues;
import android.database.Cursor;

import ch.renlevio.rbp.journal_lib.Context;
import ch.renlevio.rbp.journal_lib.Database;
import ch.renlevio.rbp.journal_lib.ModelMapper;
import ch.renlevio.rbp.journal_lib.models.DefinitionModel;
import ch.renlevio.rbp.journal_lib.models.EntryMapModel;
import ch.renlevio.rbp.journal_lib.models.EntryModel;
import ch.renlevio.rbp.journal_lib.models.MapModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EntryMapStorage extends Storage {

    class EntryMapCache extends ModelCache {
        @Override EntryMapModel getModel() { return (EntryMapModel) getModelObject(); }
    }

    public EntryMapStorage(Context c) {
        super(c);
    }


    /**
     * Returns null when no row has the id.
     */
    public EntryMapModel getById(int entryId) {

        EntryMapModel model;

            Cursor c = getDB().query("SELECT DISTINCT * FROM entry_map WHERE id = ?", new String[] { String.valueOf(entryId)});

            if (c.moveToNext()) {

                model = ModelMapper.entryMap(c);

            } else {

                model = null;
            }

            c.close();

        return model;
    }


    /**
     * Only rows flagged as saved are returned, while getAllByEntryId also includes unsaved ones.
     */
    public ArrayList<EntryMapModel> getSavedByEntryId(int entryId) {

        Cursor c = getDB().query("SELECT DISTINCT * FROM entry_map WHERE entry_id = ?  AND is_saved = 1", new String[] { String.valueOf(entryId)});

        ArrayList<EntryMapModel> maps = new ArrayList<>();

        while (c.moveToNext()) {

            maps.add(ModelMapper.entryMap(c));
        }

        c.close();

        return maps;
    }

    public ArrayList<EntryMapModel> getAllByEntryId(int entryId) {

        Cursor c = getDB().query("SELECT DISTINCT * FROM entry_map WHERE entry_id = ?", new String[] {String.valueOf(entryId)});

        ArrayList<EntryMapModel> maps = new ArrayList<>();

        while (c.moveToNext()) {

            maps.add(ModelMapper.entryMap(c));
        }

        c.close();

        return maps;
    }

    /**
     * Picks, among all entries of the definition, the saved map with the newest modified_at; for
     * example, saved maps stamped 10:00 and 11:00 yield the 11:00 one. Returns null when there is
     * none.
     */
    public EntryMapModel getLatestByDefinitionId(int definitionId) {

        Cursor c = getDB().query("SELECT * FROM entry_map em INNER JOIN entry e ON e.id = em.entry_id WHERE e.definition_id = ? AND em.is_saved = 1 ORDER BY em.modified_at DESC LIMIT 1", new String[] {String.valueOf(definitionId)});

        EntryMapModel r = null;

        if (c.moveToNext()) {
            r = ModelMapper.entryMap(c);
        }

        c.close();

        return r;
    }



    /**
     * Returns the ids of saved, non-template entries of the definition that have at least one
     * saved map; DISTINCT lists an entry with several maps only once.
     */
    public List<Integer> getHasByDefinition(DefinitionModel definition) {

        List<Integer> ids = new ArrayList<>();

        Cursor c = getDB().query("SELECT DISTINCT e.id FROM entry e " +
                "INNER JOIN entry_map m " +
                "\tON m.entry_id = e.id " +
                "WHERE e.definition_id = ? " +
                "AND e.is_template = 0 " +
                "AND e.is_saved = 1 " +
                "AND m.is_saved = 1 ", new String[] { String.valueOf(definition.getId()) });

        Integer number = 0;

        while (c.moveToNext()) {

            ids.add(c.getInt(0));
        }

        c.close();

        return ids;
    }


    /**
     * Returns one above the highest number in the whole table, not per entry; for example, a
     * highest number of 41 gives 42.
     */
    private int generateNewMapNumber() {

        Cursor c = getDB().query("SELECT\tMAX(number) FROM entry_map");

        int number = 0;

        if (c.moveToFirst()) {
            number = c.getInt(0) + 1;
        }

        c.close();

        return number;
    }

    /**
     * The entry id is taken from the entry, so the entry must already have an id. The new row is
     * stored as unsaved with a fresh number.
     */
    public EntryMapModel create(MapModel map, EntryModel entry, int tilePosX, int tilePosY) {

        EntryMapModel entryMap = new EntryMapModel();
        entryMap.setEntryId(entry.getId());
        entryMap.setMapId(map.getId());

        entryMap.setTilePosX(tilePosX);
        entryMap.setTilePosY(tilePosY);

        entryMap.setIsSaved(false);
        entryMap.setNumber(generateNewMapNumber());

        save(entryMap);

        return entryMap;
    }

    /**
     * Throws when the original map's entry belongs to another definition. Position, scale, extract
     * and tile position are copied, while the number is new and the row starts unsaved. The
     * original's markers are not copied.
     */
    public EntryMapModel copy(EntryModel entry, EntryMapModel originalEntryMapModel) throws Exception {

        EntryModel me = getContext().entry().getById(originalEntryMapModel.getEntryId());

        if (false == me.getDefinitionId().equals(entry.getDefinitionId())) {
            throw new Exception("not the same definition");
        }

        EntryMapModel newEntryMapModel = new EntryMapModel();
        newEntryMapModel.setEntryId(entry.getId());
        newEntryMapModel.setMapId(originalEntryMapModel.getMapId());

        newEntryMapModel.setLeft(originalEntryMapModel.getLeft());
        newEntryMapModel.setTop(originalEntryMapModel.getTop());
        newEntryMapModel.setScale(originalEntryMapModel.getScale());
        newEntryMapModel.setExtract(originalEntryMapModel.getExtract());
        newEntryMapModel.setTilePosX(originalEntryMapModel.getTilePosX());
        newEntryMapModel.setTilePosY(originalEntryMapModel.getTilePosY());

        newEntryMapModel.setIsSaved(false);
        newEntryMapModel.setNumber(generateNewMapNumber());

        save(newEntryMapModel);

        return newEntryMapModel;
    }


    /**
     * Writes only when the map is flagged as synchronized, so an already reset map causes no save.
     */
    public void resetTransaction(EntryMapModel entryMap) throws Exception {

        if (true == entryMap.getIsSynchronized()) {

            entryMap.setIsSynchronized(false);
            save(entryMap);
        }
    }


    /**
     * Updates when the id already exists and inserts otherwise; a model without an id takes the id
     * returned by insert.
     */
    public void save(EntryMapModel entryMap) {

        ContentValues c = new ContentValues();
        c.put("entry_id", entryMap.getEntryId());
        c.put("map_id", entryMap.getMapId());
        c.put("number", entryMap.getNumber());

        c.put("left", entryMap.getLeft());
        c.put("top", entryMap.getTop());
        c.put("scale", entryMap.getScale());
        c.put("is_synchronized", entryMap.getIsSynchronized() ? 1 : 0);

        // When the extract is null its columns are left out, so an update keeps the extract stored
        // before.
        if (entryMap.getExtract() != null) {
            // The extract rect's right and bottom are stored in the width and height columns, and
            // ModelMapper reads them back as right and bottom.
            c.put("extract_x", entryMap.getExtract().left);
            c.put("extract_y", entryMap.getExtract().top);
            c.put("extract_w", entryMap.getExtract().right);
            c.put("extract_h", entryMap.getExtract().bottom);
        }

        // Stamped on every save, and getLatestByDefinitionId orders by it.
        c.put("modified_at", Database.dateTimeFormatter.format(new Date()));
        c.put("is_saved", entryMap.getIsSaved());
        c.put("tile_pos_x", entryMap.getTilePosX());
        c.put("tile_pos_y", entryMap.getTilePosY());

        boolean update = false;
        if (entryMap.getId() != null) {

            c.put("id", entryMap.getId());
            update = (getById(entryMap.getId()) != null);
        }

        if (true == update) {

            getDB().update("entry_map", c, "id=?", new String[] { String.valueOf(entryMap.getId())});

        } else {

            int id = getDB().insert("entry_map", c);
            if (entryMap.getId() == null) {
                entryMap.setId(id);
            }
        }
    }

    /**
     * The markers are deleted first so none are left pointing at the removed map.
     */
    public void remove(EntryMapModel entryMapModel) {
        String query = "DELETE FROM entry_map WHERE id = ?";
        getContext().entryMapMarker().removeByEntryMapId(entryMapModel.getId());
        getDB().execute(query,new String[]{String.valueOf(entryMapModel.getId())});
    }


    /**
     * Counts joined rows, so an entry with two saved maps counts twice, unlike getHasByDefinition,
     * which lists each entry once.
     */
    public Integer getCountByDefinition(DefinitionModel definition) {

        Cursor c = getDB().query("SELECT COUNT(*) FROM entry e " +
                "INNER JOIN entry_map m " +
                "\tON m.entry_id = e.id " +
                "\tAND m.is_saved = 1 WHERE e.definition_id = ? AND e.is_template = 0 AND e.is_saved = 1", new String[]{String.valueOf(definition.getId())});

        Integer counter = 0;

        if (c.moveToFirst()) {
            counter = c.getInt(0);
        }

        c.close();

        return counter;
    }


    // entry maps are not cached
    @Override
    protected ModelCache createCacheInstance(Object key, Object model) {
        return null;
    }

}

/*
 * Loads, caches and writes rows of the definition table as DefinitionModel objects. getById and
 * getByProject read through the inherited per-id cache and fill it from ModelMapper, and save
 * writes a model and then re-caches it so later lookups see its new state. truncate either flags
 * every live row as deleted or drops the flagged rows, then empties the cache. resetTransaction
 * clears a definition's transaction id and then has the entry storage reset each of its entries.
 */
package ch.renlevio.rbp.journal_lib.storages;

import android.content.ContentValues;
import android.database.Cursor;

import ch.renlevio.rbp.journal_lib.Context;
import ch.renlevio.rbp.journal_lib.ModelMapper;
import ch.renlevio.rbp.journal_lib.models.DefinitionModel;
import ch.renlevio.rbp.journal_lib.models.EntryModel;
import ch.renlevio.rbp.journal_lib.models.ProjectModel;

import java.util.ArrayList;
import java.util.List;

public class DefinitionStorage extends Storage {

    /**
     * Typed cache holder whose getModel casts the stored object back to DefinitionModel.
     */
    class DefinitionCache extends ModelCache {
        @Override DefinitionModel getModel() { return (DefinitionModel)getModelObject(); }
    }



    public DefinitionStorage(Context c) {
        super(c);
    }


    /**
     * Answers from the cache when the id is cached; otherwise queries the row and caches it if
     * found. Returns null when no row has that id.
     */
    public DefinitionModel getById(int definitionId) {

        DefinitionCache cache = getCachedModel(definitionId);
        DefinitionModel model;

        if (cache == null) {

            Cursor c = getDB().query("SELECT * FROM definition WHERE id = ?", new String[] { String.valueOf(definitionId)});
            model = null;

            if (true == c.moveToFirst()) {
                model = ModelMapper.definition(c);
                cacheModel(model);
            }

            c.close();

        } else {

            model = cache.getModel();
        }

        return model;
    }


    /**
     * Writes only when a transaction id is set, so an already cleared definition causes no save,
     * but its entries are reset in either case.
     */
    public void resetTransaction(DefinitionModel definition) throws Exception {

        if (definition.getTransactionId() != null) {

            definition.setTransactionId(null);
            save(definition);
        }

        List<EntryModel> entries = getContext().entry().getByDefinition(definition);

        for (EntryModel entry : entries) {
            getContext().entry().resetTransaction(entry);
        }
    }


    /**
     * Every row read here is also put into the cache under its id. An empty list comes back when
     * the project has no definitions.
     */
    public List<DefinitionModel> getByProject(ProjectModel project) {

        Cursor c = getDB().query("SELECT * FROM definition WHERE  project_id = ?", new String[] {String.valueOf(project.getId())});

        ArrayList<DefinitionModel> definitions = new ArrayList<>();

        while (c.moveToNext()) {

            DefinitionModel m = ModelMapper.definition(c);
            cacheModel(m);
            definitions.add(m);
        }

        c.close();

        return definitions;
    }


    /**
     * Updates when the model has an id that getById finds, which includes a cache hit, and inserts
     * otherwise. A model with an id but no row is inserted with that explicit id, while a model
     * without an id takes the id returned by insert.
     */
    public void save(DefinitionModel d) throws Exception {

        ContentValues c = new ContentValues();
        c.put("definition_name", d.getName());
        c.put("project_id", d.getProjectId());
        c.put("title_property_id", d.getTitlePropertyId());
        c.put("transaction_uid", d.getTransactionId());
        // is_deleted is always written as false, so saving a flagged definition makes it live
        // again.
        c.put("is_deleted", false);
        c.put("is_map_enabled", d.getIsMapEnabled());

        boolean update = false;
        if (d.getId() != null) {

            c.put("id", d.getId());
            update = (getById(d.getId()) != null);
        }

        if (true == update) {

            getDB().update("definition", c, "id=?", new String[] { String.valueOf(d.getId())});

        } else {

            int id = getDB().insert("definition", c);
            if (d.getId() == null) {
                d.setId(id);
            }
        }

        cacheModel(d);
    }


    /**
     * With true, rows already flagged as deleted are removed from the table; with false, every
     * live row is flagged, so nothing is physically removed yet.
     */
    public void truncate(boolean removeMarkedFromDatabase) {

        if (true == removeMarkedFromDatabase) {

            getDB().execute("DELETE FROM definition WHERE is_deleted = 1 ");

        } else {

            ContentValues c = new ContentValues();
            c.put("is_deleted", true);

            getDB().update("definition", c, "is_deleted=?", new String[]{"0"});
        }

        // Both branches change many rows at once, so the whole cache is dropped rather than
        // patched.
        clearCache();
    }


    @Override
    protected Storage.ModelCache createCacheInstance(Object key, Object model) {

        // The key argument is not stored in the holder; only the model is wrapped.
        DefinitionCache c = new DefinitionCache();
        c.setModel(model);
        return c;
    }


    protected DefinitionCache cacheModel(DefinitionModel model) {

        // Keys the cache by the model's id, so the id must already be set; save assigns it before
        // calling this.
        return (DefinitionCache)super.cache(model.getId(), model);
    }


    @Override
    protected DefinitionCache getCachedModel(Object key) {

        return (DefinitionCache)super.getCachedModel(key);
    }
}

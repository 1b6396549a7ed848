/*
 * Reads and writes project rows and caches each model it loads or saves in the inherited cache,
 * keyed by its integer id. getById answers from the cache when it can, and getAll loads every row
 * and refreshes the cache for each one. save looks the id up to choose between update and insert,
 * which itself may fill the cache, then caches the saved object. truncate empties the table and
 * the cache together.
 */
package ch.renlevio.rbp.journal_lib.storages;

import android.content.ContentValues;
import android.database.Cursor;

import ch.renlevio.rbp.journal_lib.Context;
import ch.renlevio.rbp.journal_lib.ModelMapper;
import ch.renlevio.rbp.journal_lib.models.ProjectModel;

import java.util.ArrayList;
import java.util.List;

public class ProjectStorage extends Storage {
    public ProjectStorage(Context c) {
        super(c);
    }

    /**
     * The int id is boxed to Integer, and cache keys are matched with equals, so cached ids must
     * be Integer as well; absent ids return null and are not cached.
     */
    public ProjectModel getById(int projectId) {
        ProjectModel model;
        ProjectCache projectCache = getCachedModel(projectId);
        if (projectCache == null) {
            Cursor c = getDB().query("SELECT * FROM project WHERE id = ?", new String[]{String.valueOf(projectId)});
            if (c.moveToFirst() == true) {
                model = ModelMapper.project(c);
                cacheModel(model);
            } else {
                model = null;
            }
            c.close();
        } else {
            model = projectCache.getModel();
        }
        return model;
    }

    public List<ProjectModel> getAll() {
        String query = "SELECT * FROM project";
        Cursor c = this.getDB().query(query);
        ArrayList<ProjectModel> projects = new ArrayList();
        while (c.moveToNext()) {
            ProjectModel m = ModelMapper.project(c);
            this.cacheModel(m);
            projects.add(m);
        }
        c.close();
        return projects;
    }

    /**
     * @param p ProjectModel
     * @throws Exception
     */
    public void save(ProjectModel p) throws Exception {
        boolean update = false;
        ContentValues c = new ContentValues();
        c.put("project_name", p.getName());
        c.put("location", p.getLocation());
        // A preset id without a row is inserted with that id, e.g. id 7 not found gives an insert
        // with id 7; only a null id takes the generated one.
        if (p.getId() != null) {
            c.put("id", p.getId());
            if (getById(p.getId()) != null) {
                update = true;
            }
        }
        if (update == true) {
            this.getDB().update("project", c, "id=?", new String[]{String.valueOf(p.getId())});
        } else {
            int id = this.getDB().insert("project", c);
            if (p.getId() == null) {
                p.setId(id);
            }
        }
        // The caller's own object is cached, so later getById calls return this same instance.
        cacheModel(p);
    }

    /**
     * Clearing the cache along with the table stops getById from returning deleted projects.
     */
    public void truncate() {
        this.getDB().execute("DELETE FROM project");
        this.clearCache();
    }

    @Override
    protected ModelCache createCacheInstance(Object key, Object model) {
        ProjectCache c = new ProjectCache();
        c.setModel(model);
        return c;
    }

    protected ProjectCache cacheModel(ProjectModel mapModel) {
        return (ProjectCache) super.cache(mapModel.getId(), mapModel);
    }

    @Override
    protected ProjectCache getCachedModel(Object key) {
        return (ProjectCache) super.getCachedModel(key);
    }

    class ProjectCache extends ModelCache {
        ProjectCache() {
        }

        @Override
        ProjectModel getModel() {
            return (ProjectModel) this.getModelObject();
        }
    }
}

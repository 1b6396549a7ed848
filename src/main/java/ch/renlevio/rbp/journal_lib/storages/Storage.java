/*
 * Base for the storage classes: holds the shared context and an in-memory list of cache entries
 * keyed by arbitrary objects. Subclasses supply the entry type through createCacheInstance; cache
 * adds a new entry or overwrites the model of an existing one, and getCachedModel finds entries by
 * a linear equals search. clearCache swaps in a new empty list, and the constructor calls it so
 * the list is in place before any subclass constructor reads it.
 */
package ch.renlevio.rbp.journal_lib.storages;

import ch.renlevio.rbp.journal_lib.Context;
import ch.renlevio.rbp.journal_lib.Database;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

abstract class Storage {

    private Context context = null;
    private List<ModelCache> cachedModels = null;

    public Storage(Context c) {
        this.context = c;
        this.clearCache();
    }

    /**
     * The list is replaced, not emptied, so a list earlier returned by getAllCachedModels keeps
     * the old entries.
     */
    public void clearCache() {
        this.cachedModels = new ArrayList<>();
    }

    /**
     * @return Database
     */
    protected Database getDB() {
        return this.context.getDB();
    }

    /**
     * @return Context
     */
    protected Context getContext() {
        return this.context;
    }

    /**
     * @param key
     * @param model
     * @return ModelCache
     */
    protected ModelCache cache(Object key, Object model) {
        // An existing entry is reused and only its model replaced, so typed fields such as a
        // tile's measured size survive; if createCacheInstance returns null nothing is stored and
        // null is returned.
        ModelCache c = this.getCachedModel(key);
        if (c == null) {
            c = this.createCacheInstance(key, model);
            if (c != null) {
                c.setKey(key);
                this.cachedModels.add(c);
            }
        } else {
            c.setKey(key);
            c.setModel(model);
        }
        return c;
    }

    /**
     * @return List<ModelCache>
     */
    protected List<ModelCache> getAllCachedModels() {
        return this.cachedModels;
    }

    /**
     * @param key
     * @return ModelCache
     */
    protected ModelCache getCachedModel(Object key) {
        ModelCache cache;
        // Linear scan over all entries; keys are compared with equals, so Integer 5 and Long 5 do
        // not match, and an entry stored with a null key makes this throw.
        Iterator<ModelCache> iterator = this.cachedModels.iterator();
        while (iterator.hasNext()) {
            cache = iterator.next();
            if (cache.getKey().equals(key)) {
                return cache;
            }
        }
        return null;
    }

    /**
     * @param key
     * @param model
     * @return ModelCache
     */
    abstract protected ModelCache createCacheInstance(Object key, Object model);

    /**
     * Inner, non-static entry tied to its storage; subclasses override getModel to return the
     * stored object with its concrete type.
     */
    abstract protected class ModelCache {
        private Object key, model;

        /**
         * @param key
         */
        public void setKey(Object key) {
            this.key = key;
        }

        /**
         * @return Object
         */
        public Object getKey() {
            return this.key;
        }

        /**
         * @param model
         */
        public void setModel(Object model) {
            this.model = model;
        }

        /**
         * @return Object
         */
        protected Object getModelObject() {
            return this.model;
        }

        /**
         * @return Object
         */
        abstract Object getModel();
    }
}

/*
 * Manages property rows and keeps the whole table in the inherited cache, loaded when the storage
 * is constructed. getByDefinition filters that in-memory list instead of querying, after reloading
 * it if the cache is empty. getById checks the cache first and caches any row it has to query.
 * save writes the row, caches the saved object and then closes the database.
 */
package ch.renlevio.rbp.journal_lib.storages;

import android.content.ContentValues;
import android.database.Cursor;

import ch.renlevio.rbp.journal_lib.Context;
import ch.renlevio.rbp.journal_lib.ModelMapper;
import ch.renlevio.rbp.journal_lib.models.DefinitionModel;
import ch.renlevio.rbp.journal_lib.models.PropertyModel;

import java.util.ArrayList;
import java.util.List;

public class PropertyStorage extends Storage {
	public PropertyStorage(Context c) {
		super(c);
		this.cacheAll();
	}

	private void cacheAll() {
		// Loads only into an empty cache, so after truncate or clearCache the next getByDefinition
		// reloads; when the table is empty the query reruns on every call.
		if (this.getAllCachedModels().size() == 0) {
			Cursor cursor = this.getDB().query("SELECT * FROM property");
			while (cursor.moveToNext()) {
				PropertyModel m = ModelMapper.property(cursor);
				this.cacheModel(m);
			}
			cursor.close();
		}
	}

	public PropertyModel getById(Integer propertyId) {
		PropertyModel model;
		PropertyCache propertyCache = getCachedModel(propertyId);
		if (propertyCache == null) {
			Cursor c = this.getDB().query("SELECT * FROM property WHERE id = ?", new String[]{String.valueOf(propertyId)});
			if (c.moveToFirst() == true) {
				model = ModelMapper.property(c);
				this.cacheModel(model);
			} else {
				model = null;
			}
			c.close();
		} else {
			model = propertyCache.getModel();
		}
		return model;
	}

	public List<PropertyModel> getByDefinition(DefinitionModel definition) {
		this.cacheAll();
		List<ModelCache> cachedModels = this.getAllCachedModels();
		ArrayList<PropertyModel> properties = new ArrayList();
		for (ModelCache c : cachedModels) {
			PropertyCache pc = (PropertyCache) c;
			// Every cached property needs a non-null definition id or this throws; results come in
			// cache insertion order, not by the ord column.
			if (pc.getModel().getDefinitionId().equals(definition.getId())) {
				properties.add(pc.getModel());
			}
		}

		return properties;
	}

	public void save(PropertyModel p) {
		boolean update = false;
		ContentValues c = new ContentValues();
		c.put("property_name", p.getName());
		c.put("definition_id", p.getDefinitionId());
		c.put("type", p.getType());
		c.put("required", p.getRequired());
		c.put("ord", p.getOrd());
		c.put("is_autocomplete", p.isAutocomplete());
		c.put("autocomplete_after_chars", p.getAutocompleteAfterChars());
		// A null choice list is stored as an empty string.
		if (null != p.getChoices()) {
			c.put("choices", p.getChoices().toString());
		} else {
			c.put("choices", "");
		}
		// Same insert-or-update choice as project saving, except that any positive insert result
		// replaces the model's id.
		if (p.getId() != null) {
			c.put("id", p.getId());
			if (getById(p.getId()) != null) {
				update = true;
			}
		}
		if (update == true) {
			this.getDB().update("property", c, "id=?", new String[]{String.valueOf(p.getId())});
		} else {
			int id = this.getDB().insert("property", c);
			if (id > 0) {
				p.setId(id);
			}
		}

		// The cache is refreshed with the caller's object, and the database is closed at the end
		// of every save.
		this.cacheModel(p);
		this.getDB().close();
	}

	public void truncate() {
		// The cache is cleared too, so getById cannot return deleted properties and cacheAll will
		// reload.
		this.getDB().execute("DELETE FROM property");
		this.clearCache();
	}

	@Override
	protected ModelCache createCacheInstance(Object key, Object model) {
		PropertyCache c = new PropertyCache();
		c.setModel(model);
		return c;
	}

	protected PropertyCache cacheModel(PropertyModel mapModel) {
		return (PropertyCache) super.cache(mapModel.getId(), mapModel);
	}

	@Override
	protected PropertyCache getCachedModel(Object key) {
		return (PropertyCache) super.getCachedModel(key);
	}

	class PropertyCache extends ModelCache {
		PropertyCache() {
		}

		@Override
		PropertyModel getModel() {
			return (PropertyModel) this.getModelObject();
		}
	}
}

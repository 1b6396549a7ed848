/*
 * Stores map tiles in the map_tile table under a text key built from map id and tile position, and
 * keeps each tile's image file in the media directory under a name built from that key. Lookups
 * check the inherited in-memory cache first and fall back to a query whose result is then cached;
 * getByMapId also fills the cache for every tile it loads. save derives the key, then either
 * updates a changed row or inserts a new one and moves the supplied file into place. getSize reads
 * a tile's image dimensions once and keeps them on that tile's cache entry.
 */
package ch.renlevio.rbp.journal_lib.storages;

import android.content.ContentValues;
import android.database.Cursor;

import ch.renlevio.rbp.journal_lib.Context;
import ch.renlevio.rbp.journal_lib.ModelMapper;
import ch.renlevio.rbp.journal_lib.models.EntryMapModel;
import ch.renlevio.rbp.journal_lib.models.MapTileModel;
import ch.renlevio.rbp.journal_lib.services.BitmapService;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class MapTileStorage extends Storage {
	public MapTileStorage(Context c) {
		super(c);
	}

	/**
	 * Joins the three numbers with dashes, e.g. map 3, x 10, y -2 gives "3-10--2"; Locale.ENGLISH
	 * keeps the digits ASCII whatever the device locale is.
	 */
	private String buildPK(int mapId, int posX, int posY) {
		return String.format(Locale.ENGLISH, "%1$d-%2$d-%3$d", mapId, posX, posY);
	}

	public MapTileModel getByEntryMap(EntryMapModel entryMapModel) {
		String pk = this.buildPK(entryMapModel.getMapId(), entryMapModel.getTilePosX(), entryMapModel.getTilePosY());
		return this.getById(pk);
	}

	public MapTileModel getByPosition(int mapId, int posX, int posY) {
		String pk = this.buildPK(mapId, posX, posY);
		return this.getById(pk);
	}

	/**
	 * Misses are not cached, so looking up an absent id queries the database again on every call;
	 * null is returned in that case.
	 */
	public MapTileModel getById(String id) {
		MapTileModel result = null;
		MapTileCache mapModelCache = getCachedModel(id);
		if (null != mapModelCache) {
			result = mapModelCache.getModel();
		} else {
			Cursor c = this.getDB().query("SELECT * FROM map_tile WHERE id = ?", new String[]{id});
			if (c.moveToFirst()) {
				result = ModelMapper.mapTile(c);
				this.cacheModel(result);
			}
			c.close();
		}
		return result;
	}

	public ArrayList<MapTileModel> getByMapId(int mapId) {
		Cursor c = this.getDB().query("SELECT * FROM map_tile WHERE map_id = ? ", new String[]{String.valueOf(mapId)});
		ArrayList<MapTileModel> maps = new ArrayList<>();
		while (c.moveToNext()) {
			MapTileModel mapTileModel = ModelMapper.mapTile(c);
			maps.add(mapTileModel);
			super.cache(mapTileModel.getId(), mapTileModel);
		}
		c.close();
		return maps;
	}

	/**
	 * transfer given file to path of model id and update/persist the model object
	 *
	 * @param m MapTileModel
	 */
	public void save(MapTileModel m, File tempFile) {
		ContentValues c = new ContentValues();
		c.put("map_id", m.getMapId());
		c.put("pos_x", m.getPosX());
		c.put("pos_y", m.getPosY());
		c.put("offset_x", m.getOffsetX());
		c.put("offset_y", m.getOffsetY());
		c.put("checksum", m.getChecksum());

		// The id is always recomputed from map id and position, overwriting any id already set on
		// the model.
		String pk = this.buildPK(m.getMapId(), m.getPosX(), m.getPosY());
		m.setId(pk);

		MapTileModel existingModel = getById(pk);
		if (null != existingModel) {
			// Whether a write happens rests on MapTileModel.equals; an equal stored tile causes no
			// query at all.
			if (false == existingModel.equals(m)) {
				this.getDB().update("map_tile", c, "id=?", new String[]{String.valueOf(m.getId())});
			}
		} else {
			c.put("id", pk);
			this.getDB().insert("map_tile", c);
			// The file is moved only on insert; when the tile already exists the file argument is
			// not used.
			if (null != tempFile) {
				File toFile = this.getFile(pk);
				tempFile.renameTo(toFile);
			}
		}
	}

	/**
	 * Calling getById first makes sure a stored tile has a cache entry; the size is then read from
	 * the tile's file once and memoized, and a tile with no row yields a new two-element array of
	 * zeros.
	 */
	public float[] getSize(MapTileModel tileModel) {
		MapTileCache mapModelCache = this.getCachedModel(tileModel.getId());
		if (null == mapModelCache) {
			this.getById(tileModel.getId());
			mapModelCache = getCachedModel(tileModel.getId());
		}
		float[] size;
		if (null != mapModelCache) {
			if (null == mapModelCache.getSize()) {
				String path = this.getPath(tileModel.getId());
				BitmapService service = new BitmapService();
				mapModelCache.setSize(service.getSize(path));
			}
			size = mapModelCache.getSize();
		} else {
			size = new float[2];
		}
		return size;
	}

	/**
	 * simply save the model
	 *
	 * @param m MapTileModel
	 */
	public void save(MapTileModel m) {
		this.save(m, null);
	}

	/**
	 * E.g. key "3-10--2" gives "<media dir>/om_tile_3-10--2".
	 */
	public String getPath(String mapTileId) {
		return this.getContext().IO().getMediaPath().getAbsolutePath() + "/om_tile_" + mapTileId;
	}

	public File getFile(String mapTileId) {
		File mapFile = new File(this.getPath(mapTileId));
		return mapFile;
	}

	@Override
	protected Storage.ModelCache createCacheInstance(Object key, Object model) {
		MapTileCache c = new MapTileCache();
		c.setModel(model);
		return c;
	}

	protected MapTileCache cacheModel(MapTileModel mapTileModel) {
		return (MapTileCache) super.cache(mapTileModel.getId(), mapTileModel);
	}

	@Override
	protected MapTileCache getCachedModel(Object key) {
		return (MapTileCache) super.getCachedModel(key);
	}

	/**
	 * Cache entry that also holds the tile's measured size, null until getSize first fills it.
	 */
	class MapTileCache extends ModelCache {

		private float[] size = null;

		MapTileCache() {
		}

		@Override
		MapTileModel getModel() {
			return (MapTileModel) this.getModelObject();
		}

		float[] getSize() {
			return this.size;
		}

		void setSize(float[] size) {
			this.size = size;
		}

	}
}

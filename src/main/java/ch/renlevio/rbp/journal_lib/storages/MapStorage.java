package ch.renlevio.rbp.journal_lib.storages;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import ch.renlevio.rbp.journal_lib.Context;
import ch.renlevio.rbp.journal_lib.ModelMapper;
import ch.renlevio.rbp.journal_lib.models.MapModel;

import java.io.File;
import java.util.ArrayList;

/**
 * Storage for maps; each map's image file lives in the media path as "om_" plus the map id.
 */
public class MapStorage extends Storage{

	public MapStorage(Context c) {
		super(c);
	}

	/**
	 * Get a MapModel from localdb by a given Map Id
	 * @param mapId
	 * @return MapModel
	 */
	public MapModel getById(int mapId){
		MapModel model = null;
		MapCache mapModelCache = this.getCachedModel(mapId);
		
		if(mapModelCache == null) {
			Cursor c2 = getDB().query("SELECT * FROM map WHERE id = ?", new String[]{String.valueOf(mapId)});
			if(c2.moveToFirst()) {
				model = ModelMapper.map(c2);
				this.cacheModel(model);
			}
			c2.close();
		}
		else {
			model = mapModelCache.getModel();
		}
		
		return model;
	}
	
	/**
	 * Get Maps by definition id from localdb
	 * @param definitionId
	 * @return List<MapModel>
	 */
	public ArrayList<MapModel> getByDefinitionId(int definitionId)
	{
		Cursor c = getDB().query("SELECT * FROM map WHERE definition_id = ? ORDER BY position", new String[]{String.valueOf(definitionId)});
		ArrayList<MapModel> maps = new ArrayList<MapModel>();
		while (c.moveToNext()) {
			MapModel mapModel = ModelMapper.map(c);
			maps.add(mapModel);
			// Every loaded map is cached so the bitmap methods can find its cache entry.
			super.cache(mapModel.getId(), mapModel);
		}
		c.close();
		return maps;
	}

	/**
	 * Disable all Maps filtered by definition id
	 * @param definitionId
	 */
	public void disableByDefinitionId(int definitionId)
	{
		this.getDB().execute("UPDATE map SET is_active = 0 WHERE definition_id = ?", new String[]{ String.valueOf(definitionId) });
		// The bulk update goes around the cache, so the whole cache is dropped to avoid returning
		// stale is_active values.
		this.clearCache();
	}
	
	public void save(MapModel m, File tempFile) {
		
		ContentValues c = new ContentValues();
		c.put("name", m.getName());
		c.put("description", m.getDescription());
		c.put("definition_id", m.getDefinitionId());
		c.put("is_active", m.getIsActive() ? 1 : 0 );
		c.put("checksum", m.getChecksum());
		c.put("position", m.getPosition());
		c.put("width", m.getWidth());
		c.put("height", m.getHeight());
		c.put("tile_count_x", m.getTileCountX());
		c.put("tile_count_y", m.getTileCountY());
		
		MapModel existingModel = this.getById(m.getId());
		
		// The update runs only when the stored model differs or is the cached instance itself, and
		// the image file is moved only on insert.
		if(null != existingModel) {
			//update
			if(false == existingModel.equals(m) || existingModel == m) {
				this.getDB().update("map", c, "id=?", new String[] {String.valueOf(m.getId())});
				this.cacheModel(m);
			}
		}
		else {
			//insert
			c.put("id", m.getId());
			
			this.getDB().insert("map", c);
			
			//map image
			if(tempFile != null){
				File toFile = getFile(m);
				// The temp file is moved, not copied, into the media path; the result of renameTo
				// is not checked.
				tempFile.renameTo(toFile);
			}
			
		}
	}
	
	public void save(MapModel m) {
		this.save(m, null);
	}

	public void recycleBitmap(MapModel m){
		// A map that is not cached has no bitmap to recycle.
		MapCache c = this.getCachedModel(m.getId());
		if(c != null && c.mapBitmap != null) {
			c.mapBitmap.recycle();
			c.mapBitmap = null;
		}
	}
	

	public Bitmap getBitmap(MapModel m) {
		
		MapCache c = this.getCachedModel(m.getId());
		if(c == null) c = this.cacheModel(m);
		// The decoded bitmap is kept on the cache entry and reused until recycleBitmap clears it.
		if(c.mapBitmap == null) {
			BitmapFactory.Options options = new  BitmapFactory.Options();
			c.mapBitmap = BitmapFactory.decodeFile(Context.getInstance().map()
					.getPath(Integer.valueOf(c.getKey().toString())), options);
			
		}
		
		return c.mapBitmap;
	}

	public String getPath(int mapId) {
		return getContext().IO().getMediaPath().getAbsolutePath()+"/om_" + mapId;
	}

	public File getFile(MapModel m) {
		return this.getFile(m.getId());
	}

	public File getFile(int mapId) {
		File mapFile = new File(this.getPath(mapId));
		return mapFile;
	}
	
	
	class MapCache extends ModelCache {
		
		public Bitmap mapBitmap, mapThumbnailBitmap;
		
		@Override
		MapModel getModel() {
			return (MapModel)this.getModelObject();
		}
	}
	
	/**
	 * Cache Map model and returns the cache instance
	 * @param mapModel
	 * @return MapCache
	 */
	protected MapCache cacheModel(MapModel mapModel){
		return (MapCache)this.cache(mapModel.getId(), mapModel);
	}
	
	/**
	 * Get Cached Map Model
	 * @param key
	 * @return MapCache
	 */
	@Override
	protected MapCache getCachedModel(Object key) {
		return (MapCache)super.getCachedModel(key);
	}
	
	@Override
	protected ModelCache createCacheInstance(Object key, Object model) {
		MapCache c = new MapCache();
		c.setModel(model);
		return c;
	}
	
}

/*
 * Loads and stores map_marker rows and caches each model by id, using MapMarkerCache wrappers on
 * top of Storage's cache. It also builds the file paths under the IOStorage media folder where
 * each marker image and its selected variant are kept. Image sizes are read from the file once per
 * marker id and then kept in markerSizes.
 */
package ch.renlevio.rbp.journal_lib.storages;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.SparseArray;

import ch.renlevio.rbp.journal_lib.Context;
import ch.renlevio.rbp.journal_lib.ModelMapper;
import ch.renlevio.rbp.journal_lib.models.MapMarkerModel;
import ch.renlevio.rbp.journal_lib.services.BitmapService;

import java.io.File;
import java.util.ArrayList;

public class MapMarkerStorage extends Storage{

	SparseArray markerSizes = new SparseArray<float[]>();
	MapMarkerModel defaultMapMarker = null;
	public MapMarkerStorage(Context c) {
		super(c);
	}

	/**
	 * The cache is checked first. On a miss the row is queried and the mapped model is cached;
	 * null is returned when no row exists.
	 */
	public MapMarkerModel getById(int id) {
		MapMarkerModel model = null;
		MapMarkerCache c = this.getCachedModel(id);
		
		if(c == null) {
			Cursor c2 = getDB().query("SELECT * FROM map_marker WHERE id = ?", new String[]{String.valueOf(id)});
			if(true == c2.moveToFirst()) {
				model = ModelMapper.mapMarker(c2);
				this.cacheModel(model);
			}
			c2.close();
		}
		else {
			model = c.getModel();
		}
		return model;
	}
	
	/**
	 * Every row read is cached again, which replaces earlier cached models that have the same id.
	 */
	public ArrayList<MapMarkerModel> getAll() {
		Cursor c = getDB().query("SELECT * FROM map_marker");
		ArrayList<MapMarkerModel> markers = new ArrayList<MapMarkerModel>();
		while(c.moveToNext()) {
			MapMarkerModel m = ModelMapper.mapMarker(c);
			this.cacheModel(m);
			markers.add(m);
		}
		c.close();
		return markers;
	}

	public void save(MapMarkerModel mapMarker) throws Exception {
		boolean update = false;
		ContentValues c = new ContentValues();
		c.put("name", mapMarker.getName());
		c.put("is_single", mapMarker.getIsSingle());
		c.put("offset_x", mapMarker.getOffsetX());
		c.put("offset_y", mapMarker.getOffsetY());
		c.put("label_border_color", mapMarker.getLabelBorderColor());
		c.put("label_position", mapMarker.getLabelPosition());
		c.put("checksum", mapMarker.getChecksum());
		
		// A model that already has an id writes that id explicitly. It is updated when getById
		// finds it in the cache or table, and otherwise inserted under that same id. Only a model
		// without an id takes the id that insert returns.
		if(mapMarker.getId() != null) {
			c.put("id", mapMarker.getId());
			
			if(this.getById(mapMarker.getId()) != null) {
				update = true;
			}
		}
		if(true == update) {
			this.getDB().update("map_marker", c, "id=?", new String[]{String.valueOf(mapMarker.getId())});
		}
		else {
			int id = this.getDB().insert("map_marker", c);
			if(mapMarker.getId() == null) mapMarker.setId(id);
		}
	}

	public String getPath(MapMarkerModel mapMarker) {
		return this.getPath(mapMarker.getId());
	}

	public String getPath(int mapMarkerId) {
		return getContext().IO().getMediaPath().getAbsolutePath()+"/omm_" + mapMarkerId;
	}

	public float[] getSize(int mapMarkerId) {

		float[] size;
		// A negative index means the id has no entry yet. The size is then read from the marker
		// file once and stored, and later calls return the stored array without touching the file.
		int index = markerSizes.indexOfKey(mapMarkerId);
		if(index < 0){
			BitmapService bmp = new BitmapService();
			size = bmp.getSize(getPath(mapMarkerId));
			markerSizes.put(mapMarkerId, size);
		} else {
			size = (float[])markerSizes.get(mapMarkerId);
		}
		return size;
	}
	
	public String getSelectedPath(MapMarkerModel mapMarker) {
		return this.getSelectedPath(mapMarker.getId());
	}

	/**
	 * For marker 7 this gives mediaPath/omm_7.selected, next to the plain image at
	 * mediaPath/omm_7.
	 */
	public String getSelectedPath(int mapMarkerId) {
		return getContext().IO().getMediaPath().getAbsolutePath()+"/omm_" + mapMarkerId + ".selected";
	}

	public File getFile(MapMarkerModel mapMarker) {
		return this.getFile(mapMarker.getId());
	}

	public File getFile(int mapMarkerId) {
		File mapFile = new File(this.getPath(mapMarkerId));
		return mapFile;
	}
	
	public File getSelectedFile(MapMarkerModel mapMarker) {
		return this.getSelectedFile(mapMarker.getId());
	}

	public File getSelectedFile(int mapMarkerId) {
		File mapFile = new File(this.getSelectedPath(mapMarkerId));
		return mapFile;
	}

	class MapMarkerCache extends ModelCache {
		@Override
		MapMarkerModel getModel() {
			return (MapMarkerModel)this.getModelObject();
		}
	}
	
	@Override
	protected ModelCache createCacheInstance(Object key, Object model) {
		// Wrapping every cached model in a MapMarkerCache lets the casts in cacheModel and
		// getCachedModel succeed.
		MapMarkerCache c = new MapMarkerCache();
		c.setModel(model);
		return c;
	}
	
	
	/**
	 * Cache MapMarker model and returns the cache instance
	 * @param m
	 * @return MapMarkerCache
	 */
	protected MapMarkerCache cacheModel(MapMarkerModel m){
		return (MapMarkerCache)this.cache(m.getId(), m);
	}
	
	/**
	 * Get Cached MapMarker Model
	 * @param key
	 * @return MapMarkerCache
	 */
	@Override
	protected MapMarkerCache getCachedModel(Object key) {
		return (MapMarkerCache)super.getCachedModel(key);
	}
}

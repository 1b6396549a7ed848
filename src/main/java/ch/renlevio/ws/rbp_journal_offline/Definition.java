/*
 * Holds a definition record read from and written to JSON. It has id, name, project_id,
 * offline_title_property_id and is_offline_map_enabled scalars, plus lists of Property, OfflineMap
 * and OfflineMapMarker entries. setData maps a missing key or JSON null to a null field and
 * rebuilds each list from its array. getData writes JSON null for unset scalars and always writes
 * all three arrays. An object built with no arguments starts with null scalars and empty lists.
 */
package ch.renlevio.ws.rbp_journal_offline;

import ch.renlevio.ws.common.ServiceException;
import ch.renlevio.ws.common.Type;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Definition extends Type {

	private Integer id;
	private String name;
	private Integer projectId;
	private Integer offlineTitlePropertyId;
	private List<Property> properties;
	private Boolean isOfflineMapEnabled;
	private List<OfflineMap> offlineMaps;
	private List<OfflineMapMarker> offlineMapMarkers;
	
	public Definition() {
		this.init();
	}
	
	public Definition(JSONObject data) throws ServiceException {
		super(data);
	}
	
	private void init() {
		this.id = null;
		this.name = null;
		this.projectId = null;
		this.offlineTitlePropertyId = null;
		// The lists start empty, not null, because getData iterates all three without a null
		// check.
		this.properties = new ArrayList<Property>();
		this.isOfflineMapEnabled = null;
		this.offlineMaps = new ArrayList<OfflineMap>();
		this.offlineMapMarkers = new ArrayList<OfflineMapMarker>();
		
	}
		
	public void setId(Integer id) {
		this.id = id;
	}
	
	public Integer getId() {
		return this.id;
	}
		
	public void setName(String name) {
		this.name = name;
	}
	
	public String getName() {
		return this.name;
	}
		
	public void setProjectId(Integer projectId) {
		this.projectId = projectId;
	}
	
	public Integer getProjectId() {
		return this.projectId;
	}
		
	public void setOfflineTitlePropertyId(Integer offlineTitlePropertyId) {
		this.offlineTitlePropertyId = offlineTitlePropertyId;
	}
	
	public Integer getOfflineTitlePropertyId() {
		return this.offlineTitlePropertyId;
	}
	
	/**
	 * Stores the given list itself, not a copy, so later changes the caller makes show up in this
	 * object and in getData.
	 */
	public void setProperties(List<Property> properties) {
		this.properties = properties;
	}
	
	public List<Property> getProperties() {
		return this.properties;
	}
		
	public void setIsOfflineMapEnabled(Boolean isOfflineMapEnabled) {
		this.isOfflineMapEnabled = isOfflineMapEnabled;
	}
	
	public Boolean getIsOfflineMapEnabled() {
		return this.isOfflineMapEnabled;
	}
	
	public void setOfflineMaps(List<OfflineMap> offlineMaps) {
		this.offlineMaps = offlineMaps;
	}
	
	public List<OfflineMap> getOfflineMaps() {
		return this.offlineMaps;
	}
	
	public void setOfflineMapMarkers(List<OfflineMapMarker> offlineMapMarkers) {
		this.offlineMapMarkers = offlineMapMarkers;
	}
	
	public List<OfflineMapMarker> getOfflineMapMarkers() {
		return this.offlineMapMarkers;
	}
	
	protected void setData(JSONObject data) throws ServiceException {
			// optInt yields 0 for a value it cannot read as a number, so such an id becomes 0, not
			// null; the same holds for project_id and offline_title_property_id.
			this.id = data.isNull("id")
				? null
				: data.optInt("id");

			this.name = data.isNull("name")
				? null
				: data.optString("name");

			this.projectId = data.isNull("project_id")
				? null
				: data.optInt("project_id");

			this.offlineTitlePropertyId = data.isNull("offline_title_property_id")
				? null
				: data.optInt("offline_title_property_id");

			// Each list is replaced with a new one here, so a second setData call drops the
			// entries from the first call instead of adding to them.
			this.properties = new ArrayList<Property>();
			JSONArray propertiesJSONArray = data.optJSONArray("properties");
			// optJSONArray gives no array for a missing key or a value that is not an array, and
			// that leaves the list empty.
			if( propertiesJSONArray != null ) {
				for( int i=0; i<propertiesJSONArray.length(); i++ ) {
					// JSON null elements stay as null entries so indices match the array; for
					// example [ {...}, null, {...} ] gives three entries with the middle one null.
					this.properties.add(propertiesJSONArray.isNull(i)
						? null
						: new Property(propertiesJSONArray.optJSONObject(i)));
				}
			}

			// A value that optBoolean cannot read as a boolean becomes false rather than null.
			this.isOfflineMapEnabled = data.isNull("is_offline_map_enabled")
				? null
				: data.optBoolean("is_offline_map_enabled");

			this.offlineMaps = new ArrayList<OfflineMap>();
			JSONArray offlineMapsJSONArray = data.optJSONArray("offline_maps");
			if( offlineMapsJSONArray != null ) {
				for( int i=0; i<offlineMapsJSONArray.length(); i++ ) {
					this.offlineMaps.add(offlineMapsJSONArray.isNull(i)
						? null
						: new OfflineMap(offlineMapsJSONArray.optJSONObject(i)));
				}
			}

			this.offlineMapMarkers = new ArrayList<OfflineMapMarker>();
			JSONArray offlineMapMarkersJSONArray = data.optJSONArray("offline_map_markers");
			if( offlineMapMarkersJSONArray != null ) {
				for( int i=0; i<offlineMapMarkersJSONArray.length(); i++ ) {
					this.offlineMapMarkers.add(offlineMapMarkersJSONArray.isNull(i)
						? null
						: new OfflineMapMarker(offlineMapMarkersJSONArray.optJSONObject(i)));
				}
			}
	}
	
	protected JSONObject getData() throws ServiceException {
		JSONObject data = new JSONObject();
		try {
				data.put("id", this.id == null ? JSONObject.NULL : this.id);
				data.put("name", this.name == null ? JSONObject.NULL : this.name);
				data.put("project_id", this.projectId == null ? JSONObject.NULL : this.projectId);
				data.put("offline_title_property_id", this.offlineTitlePropertyId == null ? JSONObject.NULL
						: this.offlineTitlePropertyId);
				// Each array is built fresh from every element's own getData, in list order.
				JSONArray propertiesJSONArray = new JSONArray();
				Iterator<Property> propertiesIterator = this.properties.iterator();
				while( propertiesIterator.hasNext() ) {
					propertiesJSONArray.put(propertiesIterator.next().getData());
				}
				data.put("properties", propertiesJSONArray);
				data.put("is_offline_map_enabled", this.isOfflineMapEnabled == null ? JSONObject.NULL : this.isOfflineMapEnabled);
				JSONArray offlineMapsJSONArray = new JSONArray();
				Iterator<OfflineMap> offlineMapsIterator = this.offlineMaps.iterator();
				while( offlineMapsIterator.hasNext() ) {
					offlineMapsJSONArray.put(offlineMapsIterator.next().getData());
				}
				data.put("offline_maps", offlineMapsJSONArray);
				JSONArray offlineMapMarkersJSONArray = new JSONArray();
				Iterator<OfflineMapMarker> offlineMapMarkersIterator = this.offlineMapMarkers.iterator();
				while( offlineMapMarkersIterator.hasNext() ) {
					offlineMapMarkersJSONArray.put(offlineMapMarkersIterator.next().getData());
				}
				// All three arrays are written even when empty, so a record read without
				// offline_maps is written back with an empty array.
				data.put("offline_map_markers", offlineMapMarkersJSONArray);
		} catch (JSONException e) {
			throw new ServiceException(e);
		}
		return data;
	}
		
	
}

package ch.renlevio.ws.rbp_journal_offline;

import ch.renlevio.ws.common.ServiceException;
import ch.renlevio.ws.common.Type;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data type for a map image that can be used offline, with its tile grid and download locations.
 * Every field may be null.
 */
public class OfflineMap extends Type {
	private Integer id;
	
	private String name;
	
	private String description;
	
	private String checksum;
	
	private String downloadUrl;
	
	private Integer width;
	
	private Integer height;
	
	private Integer tileCountX;
	
	private Integer tileCountY;
	
	private String tilesUrl;
	
	private Integer tilesImageWidth;
	
	private Integer tilesImageHeight;
	
	public OfflineMap() {
		init();
	}
	
	public OfflineMap(JSONObject data) throws ServiceException {
		super(data);
	}
	
	private void init() {
		id = null;
		name = null;
		description = null;
		checksum = null;
		downloadUrl = null;
		width = null;
		height = null;
		tileCountX = null;
		tileCountY = null;
		tilesUrl = null;
		tilesImageWidth = null;
		tilesImageHeight = null;
	}
	
	/**
	 * Internal id.
	 * @see Internal id.
	 */
	public void setId(Integer id) {
		this.id = id;
	}
	
	/**
	 * Internal id.
	 * @see Internal id.
	 */
	public Integer getId() {
		return id;
	}
	
	/**
	 * Name.
	 * @see Name.
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Name.
	 * @see Name.
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Description.
	 * @see Description.
	 */
	public void setDescription(String description) {
		this.description = description;
	}
	
	/**
	 * Description.
	 * @see Description.
	 */
	public String getDescription() {
		return description;
	}
	
	/**
	 * One checksum for all tiles.
	 * @see One checksum for all tiles.
	 */
	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}
	
	/**
	 * One checksum for all tiles.
	 * @see One checksum for all tiles.
	 */
	public String getChecksum() {
		return checksum;
	}
	
	/**
	 * Download URL
	 * @see Download URL
	 */
	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}
	
	/**
	 * Download URL
	 * @see Download URL
	 */
	public String getDownloadUrl() {
		return downloadUrl;
	}
	
	/**
	 * Original image width of original image
	 * @see of original image
	 */
	public void setWidth(Integer width) {
		this.width = width;
	}
	
	/**
	 * Original image width of original image
	 * @see of original image
	 */
	public Integer getWidth() {
		return width;
	}
	
	/**
	 * Original image height of original image
	 * @see of original image
	 */
	public void setHeight(Integer height) {
		this.height = height;
	}
	
	/**
	 * Original image height of original image
	 * @see of original image
	 */
	public Integer getHeight() {
		return height;
	}
	
	/**
	 * Count of tiles in X direction
	 * @see Count of tiles in X direction
	 */
	public void setTileCountX(Integer tileCountX) {
		this.tileCountX = tileCountX;
	}
	
	/**
	 * Count of tiles in X direction
	 * @see Count of tiles in X direction
	 */
	public Integer getTileCountX() {
		return tileCountX;
	}
	
	/**
	 * Count of tiles in Y direction
	 * @see Count of tiles in Y direction
	 */
	public void setTileCountY(Integer tileCountY) {
		this.tileCountY = tileCountY;
	}
	
	/**
	 * Count of tiles in Y direction
	 * @see Count of tiles in Y direction
	 */
	public Integer getTileCountY() {
		return tileCountY;
	}
	
	/**
	 * URL to download all tiles
	 * @see URL to download all tiles
	 */
	public void setTilesUrl(String tilesUrl) {
		this.tilesUrl = tilesUrl;
	}
	
	/**
	 * URL to download all tiles
	 * @see URL to download all tiles
	 */
	public String getTilesUrl() {
		return tilesUrl;
	}
	
	/**
	 * Tiles image width
	 * @see Tiles image width
	 */
	public void setTilesImageWidth(Integer tilesImageWidth) {
		this.tilesImageWidth = tilesImageWidth;
	}
	
	/**
	 * Tiles image width
	 * @see Tiles image width
	 */
	public Integer getTilesImageWidth() {
		return tilesImageWidth;
	}
	
	/**
	 * Tiles image height
	 * @see Tiles image height
	 */
	public void setTilesImageHeight(Integer tilesImageHeight) {
		this.tilesImageHeight = tilesImageHeight;
	}
	
	/**
	 * Tiles image height
	 * @see Tiles image height
	 */
	public Integer getTilesImageHeight() {
		return tilesImageHeight;
	}
	
	@Override
	protected void setData(JSONObject data) throws ServiceException {
		// For every int field below, a value optInt cannot read as a number becomes 0, not null. A
		// fractional number is cut to its whole part, for example 2.9 becomes 2.
		id = data.isNull("id") ? null : data.optInt("id");
		name = data.isNull("name") ? null : data.optString("name");
		description = data.isNull("description") ? null : data.optString("description");
		checksum = data.isNull("checksum") ? null : data.optString("checksum");
		downloadUrl = data.isNull("download_url") ? null : data.optString("download_url");
		// width and height describe the full image. tiles_image_width and tiles_image_height are
		// separate fields, and nothing here checks how they relate to the tile counts.
		width = data.isNull("width") ? null : data.optInt("width");
		height = data.isNull("height") ? null : data.optInt("height");
		// No check is made that the tile counts are positive. A value of 0 or a negative count
		// passes through unchanged.
		tileCountX = data.isNull("tile_count_x") ? null : data.optInt("tile_count_x");
		tileCountY = data.isNull("tile_count_y") ? null : data.optInt("tile_count_y");
		tilesUrl = data.isNull("tiles_url") ? null : data.optString("tiles_url");
		tilesImageWidth = data.isNull("tiles_image_width") ? null : data.optInt("tiles_image_width");
		tilesImageHeight = data.isNull("tiles_image_height") ? null : data.optInt("tiles_image_height");
	}
	
	@Override
	protected JSONObject getData() throws ServiceException {
		JSONObject data = new JSONObject();
		
		try {
			// Every key is always written, with JSONObject.NULL for unset fields, so setData of
			// this output gives back the same nulls.
			data.put("id", id == null ? JSONObject.NULL : id);
			data.put("name", name == null ? JSONObject.NULL : name);
			data.put("description", description == null ? JSONObject.NULL : description);
			data.put("checksum", checksum == null ? JSONObject.NULL : checksum);
			data.put("download_url", downloadUrl == null ? JSONObject.NULL : downloadUrl);
			data.put("width", width == null ? JSONObject.NULL : width);
			data.put("height", height == null ? JSONObject.NULL : height);
			data.put("tile_count_x", tileCountX == null ? JSONObject.NULL : tileCountX);
			data.put("tile_count_y", tileCountY == null ? JSONObject.NULL : tileCountY);
			data.put("tiles_url", tilesUrl == null ? JSONObject.NULL : tilesUrl);
			data.put("tiles_image_width", tilesImageWidth == null ? JSONObject.NULL : tilesImageWidth);
			data.put("tiles_image_height", tilesImageHeight == null ? JSONObject.NULL : tilesImageHeight);
		
		} catch (JSONException e) {
			throw new ServiceException(e);
		}
		
		return data;
	}
	
}

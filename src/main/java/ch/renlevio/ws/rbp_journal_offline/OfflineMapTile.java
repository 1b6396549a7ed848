package ch.renlevio.ws.rbp_journal_offline;

import ch.renlevio.ws.common.ServiceException;
import ch.renlevio.ws.common.Type;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data type for one tile of an offline map, giving its grid position, pixel offset and download
 * location. Every field may be null.
 */
public class OfflineMapTile extends Type {
	private Integer posX;
	
	private Integer posY;
	
	private Integer offsetX;
	
	private Integer offsetY;
	
	private String checksum;
	
	private String downloadUrl;
	
	public OfflineMapTile() {
		init();
	}
	
	public OfflineMapTile(JSONObject data) throws ServiceException {
		super(data);
	}
	
	private void init() {
		posX = null;
		posY = null;
		offsetX = null;
		offsetY = null;
		checksum = null;
		downloadUrl = null;
	}
	
	/**
	 * Position X of part
	 * @see Position X of part
	 */
	public void setPosX(Integer posX) {
		this.posX = posX;
	}
	
	/**
	 * Position X of part
	 * @see Position X of part
	 */
	public Integer getPosX() {
		return posX;
	}
	
	/**
	 * Position Y of part
	 * @see Position Y of part
	 */
	public void setPosY(Integer posY) {
		this.posY = posY;
	}
	
	/**
	 * Position Y of part
	 * @see Position Y of part
	 */
	public Integer getPosY() {
		return posY;
	}
	
	/**
	 * Offset X of part
	 * @see Offset X of part
	 */
	public void setOffsetX(Integer offsetX) {
		this.offsetX = offsetX;
	}
	
	/**
	 * Offset X of part
	 * @see Offset X of part
	 */
	public Integer getOffsetX() {
		return offsetX;
	}
	
	/**
	 * Offset Y of part
	 * @see Offset Y of part
	 */
	public void setOffsetY(Integer offsetY) {
		this.offsetY = offsetY;
	}
	
	/**
	 * Offset Y of part
	 * @see Offset Y of part
	 */
	public Integer getOffsetY() {
		return offsetY;
	}
	
	/**
	 * Checksum of offline image
	 * @see Checksum of offline image
	 */
	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}
	
	/**
	 * Checksum of offline image
	 * @see Checksum of offline image
	 */
	public String getChecksum() {
		return checksum;
	}
	
	/**
	 * Download URL of single part (tile)
	 * @see Download URL of single part (tile)
	 */
	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}
	
	/**
	 * Download URL of single part (tile)
	 * @see Download URL of single part (tile)
	 */
	public String getDownloadUrl() {
		return downloadUrl;
	}
	
	@Override
	protected void setData(JSONObject data) throws ServiceException {
		// optInt turns non-numeric values into 0, not null. A malformed tile position therefore
		// lands on grid cell 0 with no error.
		posX = data.isNull("pos_x") ? null : data.optInt("pos_x");
		posY = data.isNull("pos_y") ? null : data.optInt("pos_y");
		offsetX = data.isNull("offset_x") ? null : data.optInt("offset_x");
		offsetY = data.isNull("offset_y") ? null : data.optInt("offset_y");
		checksum = data.isNull("checksum") ? null : data.optString("checksum");
		downloadUrl = data.isNull("download_url") ? null : data.optString("download_url");
	}
	
	@Override
	protected JSONObject getData() throws ServiceException {
		JSONObject data = new JSONObject();
		
		try {
			// Every key is always written, with JSONObject.NULL for unset fields, so setData of
			// this output gives back the same nulls.
			data.put("pos_x", posX == null ? JSONObject.NULL : posX);
			data.put("pos_y", posY == null ? JSONObject.NULL : posY);
			data.put("offset_x", offsetX == null ? JSONObject.NULL : offsetX);
			data.put("offset_y", offsetY == null ? JSONObject.NULL : offsetY);
			data.put("checksum", checksum == null ? JSONObject.NULL : checksum);
			data.put("download_url", downloadUrl == null ? JSONObject.NULL : downloadUrl);
		
		} catch (JSONException e) {
			throw new ServiceException(e);
		}
		
		return data;
	}
	
}

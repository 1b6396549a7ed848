package ch.renlevio.ws.rbp_journal_offline;

import ch.renlevio.ws.common.ServiceException;
import ch.renlevio.ws.common.Type;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data type for one marker placed on an offline map image, or a cluster of markers. Every field
 * may be null.
 */
public class OfflineMapMarker extends Type {
	/**
	 * Center of image.
	 */
	public final static int LABEL_POSITION_CENTER = 0;
	
	/**
	 * Top of image.
	 */
	public final static int LABEL_POSITION_TOP = 1;
	
	/**
	 * Right side of image.
	 */
	public final static int LABEL_POSITION_RIGHT = 2;
	
	/**
	 * Bottom of image.
	 */
	public final static int LABEL_POSITION_BOTTOM = 3;
	
	/**
	 * Left side of image.
	 */
	public final static int LABEL_POSITION_LEFT = 4;
	
	private Integer id;
	
	private Boolean isSingle;
	
	private String name;
	
	private Integer offsetX;
	
	private Integer offsetY;
	
	private String labelBorderColor;
	
	private Integer labelPosition;
	
	private String checksum;
	
	public OfflineMapMarker() {
		init();
	}
	
	public OfflineMapMarker(JSONObject data) throws ServiceException {
		super(data);
	}
	
	private void init() {
		id = null;
		isSingle = null;
		name = null;
		offsetX = null;
		offsetY = null;
		labelBorderColor = null;
		labelPosition = null;
		checksum = null;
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
	 * Is only one marker or are there more (cluster)
	 * @see Is only one marker or are there more (cluster)
	 */
	public void setIsSingle(Boolean isSingle) {
		this.isSingle = isSingle;
	}
	
	/**
	 * Is only one marker or are there more (cluster)
	 * @see Is only one marker or are there more (cluster)
	 */
	public Boolean getIsSingle() {
		return isSingle;
	}
	
	/**
	 * Label of marker
	 * @see Label of marker
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Label of marker
	 * @see Label of marker
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Offset of marker from center of image (X)
	 * @see Offset of marker from center of image (X)
	 */
	public void setOffsetX(Integer offsetX) {
		this.offsetX = offsetX;
	}
	
	/**
	 * Offset of marker from center of image (X)
	 * @see Offset of marker from center of image (X)
	 */
	public Integer getOffsetX() {
		return offsetX;
	}
	
	/**
	 * Offset of marker from center of image (Y)
	 * @see Offset of marker from center of image (Y)
	 */
	public void setOffsetY(Integer offsetY) {
		this.offsetY = offsetY;
	}
	
	/**
	 * Offset of marker from center of image (Y)
	 * @see Offset of marker from center of image (Y)
	 */
	public Integer getOffsetY() {
		return offsetY;
	}
	
	/**
	 * Color of marker border
	 * @see Color of marker border
	 */
	public void setLabelBorderColor(String labelBorderColor) {
		this.labelBorderColor = labelBorderColor;
	}
	
	/**
	 * Color of marker border
	 * @see Color of marker border
	 */
	public String getLabelBorderColor() {
		return labelBorderColor;
	}
	
	/**
	 * Position of label
	 * @see Position of label
	 */
	public void setLabelPosition(Integer labelPosition) {
		this.labelPosition = labelPosition;
	}
	
	/**
	 * Position of label
	 * @see Position of label
	 */
	public Integer getLabelPosition() {
		return labelPosition;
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
	
	@Override
	protected void setData(JSONObject data) throws ServiceException {
		id = data.isNull("id") ? null : data.optInt("id");
		// optBoolean turns an unreadable value into false, so a malformed is_single reads as a
		// cluster, not as unknown.
		isSingle = data.isNull("is_single") ? null : data.optBoolean("is_single");
		name = data.isNull("name") ? null : data.optString("name");
		// Offsets are plain ints and may be negative, since they are measured from the image
		// center. A non-numeric offset becomes 0, which is the center itself.
		offsetX = data.isNull("offset_x") ? null : data.optInt("offset_x");
		offsetY = data.isNull("offset_y") ? null : data.optInt("offset_y");
		labelBorderColor = data.isNull("label_border_color") ? null : data.optString("label_border_color");
		// label_position is stored as given. A value outside 0 to 4, or a non-numeric value read
		// as 0 (center), is not rejected.
		labelPosition = data.isNull("label_position") ? null : data.optInt("label_position");
		checksum = data.isNull("checksum") ? null : data.optString("checksum");
	}
	
	@Override
	protected JSONObject getData() throws ServiceException {
		JSONObject data = new JSONObject();
		
		try {
			// Every key is always written, with JSONObject.NULL for unset fields, so setData of
			// this output gives back the same nulls.
			data.put("id", id == null ? JSONObject.NULL : id);
			data.put("is_single", isSingle == null ? JSONObject.NULL : isSingle);
			data.put("name", name == null ? JSONObject.NULL : name);
			data.put("offset_x", offsetX == null ? JSONObject.NULL : offsetX);
			data.put("offset_y", offsetY == null ? JSONObject.NULL : offsetY);
			data.put("label_border_color", labelBorderColor == null ? JSONObject.NULL : labelBorderColor);
			data.put("label_position", labelPosition == null ? JSONObject.NULL : labelPosition);
			data.put("checksum", checksum == null ? JSONObject.NULL : checksum);
		
		} catch (JSONException e) {
			throw new ServiceException(e);
		}
		
		return data;
	}
	
}

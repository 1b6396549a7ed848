/*
 * Holds one property id and its chosen string value, and converts them to and from a JSON object
 * with keys property_id and choice; a null field is written as JSON null and read back as null, so
 * a round trip keeps missing values.
 */
package ch.renlevio.ws.rbp_journal_offline;

import ch.renlevio.ws.common.ServiceException;
import ch.renlevio.ws.common.Type;

import org.json.JSONException;
import org.json.JSONObject;

public class MetaChoice extends Type {
	private Integer propertyId;
	
	private String choice;
	
	public MetaChoice() {
		init();
	}
	
	public MetaChoice(JSONObject data) throws ServiceException {
		super(data);
	}
	
	private void init() {
		propertyId = null;
		choice = null;
	}
	
	/**
	 * Internal id. Property.
	 * @see Internal id. Property.
	 */
	public void setPropertyId(Integer propertyId) {
		this.propertyId = propertyId;
	}
	
	/**
	 * Internal id. Property.
	 * @see Internal id. Property.
	 */
	public Integer getPropertyId() {
		return propertyId;
	}
	
	/**
	 * Choice of property.
	 * @see Choice of property.
	 */
	public void setChoice(String choice) {
		this.choice = choice;
	}
	
	/**
	 * Choice of property.
	 * @see Choice of property.
	 */
	public String getChoice() {
		return choice;
	}
	
	@Override
	protected void setData(JSONObject data) throws ServiceException {
		// A missing key or a JSON null gives null; a value that is not a number, such as "x",
		// gives 0 from optInt rather than an error.
		propertyId = data.isNull("property_id") ? null : data.optInt("property_id");
		choice = data.isNull("choice") ? null : data.optString("choice");
	}
	
	@Override
	protected JSONObject getData() throws ServiceException {
		JSONObject data = new JSONObject();
		
		try {
			data.put("property_id", propertyId == null ? JSONObject.NULL : propertyId);
			data.put("choice", choice == null ? JSONObject.NULL : choice);

		} catch (JSONException e) {
			throw new ServiceException(e);
		}
		
		return data;
	}
	
}

/*
 * Holds an id and name pair that reads from and writes to JSON. A missing key or JSON null maps to
 * a null field, and a null field maps back to JSON null.
 */
package ch.renlevio.ws.rbp_journal_offline;

import ch.renlevio.ws.common.ServiceException;
import ch.renlevio.ws.common.Type;

import org.json.JSONException;
import org.json.JSONObject;

public class Choice extends Type {

	private Integer id;
	private String name;
	
	public Choice() {
		this.init();
	}
	
	public Choice(JSONObject data) throws ServiceException {
		super(data);
	}
	
	private void init() {
		this.id = null;
		this.name = null;
		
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
		
		
	
	protected void setData(JSONObject data) throws ServiceException {
			// optInt yields 0 for a value it cannot read as a number, so such an id becomes 0
			// rather than null.
			this.id = data.isNull("id")
				? null
				: data.optInt("id");

			this.name = data.isNull("name")
				? null
				: data.optString("name");

	}
	
	protected JSONObject getData() throws ServiceException {
		JSONObject data = new JSONObject();
		try {
				data.put("id", this.id == null ? JSONObject.NULL : this.id);
				data.put("name", this.name == null ? JSONObject.NULL : this.name);
		} catch (JSONException e) {
			throw new ServiceException(e);
		}
		return data;
	}
		
	
}

/*
 * Holds a project's id, name and city, and maps them to and from a JSON object with keys id, name
 * and city. An instance starts either empty, through the no-argument constructor with every field
 * null, or from a JSON object handed to the base type.
 */
package ch.renlevio.ws.rbp_journal_offline;

import ch.renlevio.ws.common.ServiceException;
import ch.renlevio.ws.common.Type;

import org.json.JSONException;
import org.json.JSONObject;

public class Project extends Type {
	private Integer id;
	
	private String name;
	
	private String city;
	
	public Project() {
		init();
	}
	
	public Project(JSONObject data) throws ServiceException {
		super(data);
	}
	
	private void init() {
		id = null;
		name = null;
		city = null;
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
	 * City.
	 * @see City.
	 */
	public void setCity(String city) {
		this.city = city;
	}
	
	/**
	 * City.
	 * @see City.
	 */
	public String getCity() {
		return city;
	}
	
	@Override
	protected void setData(JSONObject data) throws ServiceException {
		// isNull is true for an absent key as well as for JSON null, so both leave the field null.
		id = data.isNull("id") ? null : data.optInt("id");
		name = data.isNull("name") ? null : data.optString("name");
		city = data.isNull("city") ? null : data.optString("city");
	}
	
	@Override
	protected JSONObject getData() throws ServiceException {
		JSONObject data = new JSONObject();
		
		// Every key is written even when its field is null, using JSONObject.NULL, and a
		// JSONException from put is rethrown as ServiceException.
		try {
			data.put("id", id == null ? JSONObject.NULL : id);
			data.put("name", name == null ? JSONObject.NULL : name);
			data.put("city", city == null ? JSONObject.NULL : city);
		
		} catch (JSONException e) {
			throw new ServiceException(e);
		}
		
		return data;
	}
	
}

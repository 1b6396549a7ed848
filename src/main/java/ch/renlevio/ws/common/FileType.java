/*
 * Holds a file as an optional name and a raw byte body, and moves it to and from JSON, where the
 * body travels as Base64 text. The byte constructors clear both fields before setting them, and
 * the JSON constructor fills them through setData.
 */
package ch.renlevio.ws.common;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONException;
import org.json.JSONObject;

public class FileType extends Type {

	private String name;
	private byte[] body;
	
	public FileType(JSONObject data) throws ServiceException {
		this.setData(data);
	}
	
	public FileType(byte[] body) {
		this.init();
		this.setBody(body);
	}
	
	public FileType(byte[] body, String name) {
		this.init();
		this.setName(name);
		this.setBody(body);
	}
	
	public void setName(String name)  {
		this.name = name;
	}
	
	public String getName() {
		return this.name;
	}
	
	public void setBody(byte[] body) {
		this.body = body;
	}
	
	public byte[] getBody() {
		return this.body;
	}

	public void init() {
		this.name = null;
		this.body = null;
	}
	
	protected void setData(JSONObject data) throws ServiceException {
		// optString gives an empty string for a missing name, so a name read this way is not null
		// when the key is absent.
		this.name = data.optString("name");
		this.body = null;
		String base64Body = data.optString("body");
		// An empty or absent body leaves body null, so a null body that getData writes as an empty
		// string reads back as null.
		if( base64Body.length() > 0 ) {
        	byte[] byteBody = base64Body.getBytes();
        	this.body = Base64.decodeBase64(byteBody);
		}
	}
	
	/**
	 * The body is always written Base64 encoded, a missing body as an empty string, and the name
	 * is written as it stands.
	 */
	public JSONObject getData() throws ServiceException {
		JSONObject data = new JSONObject();
		try {
			data.put("name", this.name);
			data.put("body", this.body == null ? "" : new String(Base64.encodeBase64(this.body)));
		} catch (JSONException e) {
			throw new ServiceException(e);
		}
		return data;
	}
}

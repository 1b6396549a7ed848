/*
 * Carries an optional app version string and sends it to the check_app_version operation, wrapping
 * the reply in a CheckAppVersionResponse. The version travels under the key version, as JSON null
 * when unset.
 */
package ch.renlevio.ws.rbp_journal_offline;

import ch.renlevio.ws.common.Client;
import ch.renlevio.ws.common.RequestType;
import ch.renlevio.ws.common.ServiceException;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckAppVersionRequest extends RequestType {

	private String version;
	
	public CheckAppVersionRequest(Client client) {
		super(client);
		this.init();
	}
	
	public CheckAppVersionRequest() {
		this.init();
	}
	
	/**
	 * Fills the version through setData but sets no client, so send fails on an object built this
	 * way.
	 */
	public CheckAppVersionRequest(JSONObject data) throws ServiceException {
		super(data);
	}
	
	private void init() {
		this.version = null;
	}
	

		
		
	public void setVersion(String version) {
		this.version = version;
	}
	
	public String getVersion() {
		return this.version;
	}
	
	protected void setData(JSONObject data) throws ServiceException {
			// isNull is true both for a missing key and for JSON null, and both give null here.
			this.version = data.isNull("version")
				? null
				: data.optString("version");
	}
	
	protected JSONObject getData() throws ServiceException {
		JSONObject data = new JSONObject();
		try {
				data.put("version", this.version == null ? JSONObject.NULL : this.version);
		} catch (JSONException e) {
			throw new ServiceException(e);
		}
		return data;
	}
		
	public CheckAppVersionResponse send() throws ServiceException {
		return new CheckAppVersionResponse(super.sendRequest("check_app_version", this.getData()));
	}
	
}

/*
 * Holds the end_journal_transaction reply: a nullable success flag and a nested State. setData
 * reads them from JSON, and getData writes them back with JSON null for unset fields.
 */
package ch.renlevio.ws.rbp_journal_offline;

import ch.renlevio.ws.common.ServiceException;
import ch.renlevio.ws.common.Type;

import org.json.JSONException;
import org.json.JSONObject;

public class EndJournalTransactionResponse extends Type {

	private Boolean success;
	private State state;
	
	public EndJournalTransactionResponse() {
		this.init();
	}
	
	public EndJournalTransactionResponse(JSONObject data) throws ServiceException {
		super(data);
	}
	
	private void init() {
		this.success = null;
		this.state = null;
		
	}
		
	public void setSuccess(Boolean success) {
		this.success = success;
	}
	
	public Boolean getSuccess() {
		return this.success;
	}
		
	public void setState(State state) {
		this.state = state;
	}
	
	public State getState() {
		return this.state;
	}
		
		
	
	protected void setData(JSONObject data) throws ServiceException {
			// A success value that optBoolean cannot read as a boolean becomes false, not null.
			this.success = data.isNull("success")
				? null
				: data.optBoolean("success");

			// A present state value is handed to State as an object; optJSONObject gives null when
			// the value is not an object.
			this.state = data.isNull("state")
				? null
				: new State(data.optJSONObject("state"));
	}
	
	protected JSONObject getData() throws ServiceException {
		JSONObject data = new JSONObject();
		try {
				data.put("success", this.success == null ? JSONObject.NULL : this.success);
				data.put("state", this.state == null ? JSONObject.NULL : this.state.getData());
		} catch (JSONException e) {
			throw new ServiceException(e);
		}
		return data;
	}
		
	
}

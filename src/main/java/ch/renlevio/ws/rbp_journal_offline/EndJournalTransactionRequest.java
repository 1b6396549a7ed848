/*
 * Carries an optional transaction id and sends it to the end_journal_transaction operation,
 * returning the reply as an EndJournalTransactionResponse. The id travels as transaction_id and is
 * written as JSON null when unset.
 */
package ch.renlevio.ws.rbp_journal_offline;

import ch.renlevio.ws.common.Client;
import ch.renlevio.ws.common.RequestType;
import ch.renlevio.ws.common.ServiceException;

import org.json.JSONException;
import org.json.JSONObject;

public class EndJournalTransactionRequest extends RequestType {

	private String transactionId;
	
	public EndJournalTransactionRequest(Client client) {
		super(client);
		this.init();
	}
	
	public EndJournalTransactionRequest() {
		this.init();
	}
	
	/**
	 * Reads transaction_id through setData but leaves the client unset, so send on this object
	 * fails with no client.
	 */
	public EndJournalTransactionRequest(JSONObject data) throws ServiceException {
		super(data);
	}
	
	private void init() {
		this.transactionId = null;
	}
	

		
		
	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}
	
	public String getTransactionId() {
		return this.transactionId;
	}
	
	protected void setData(JSONObject data) throws ServiceException {
			// A missing key and JSON null both give null; optString takes any other value as text.
			this.transactionId = data.isNull("transaction_id")
				? null
				: data.optString("transaction_id");
	}
	
	protected JSONObject getData() throws ServiceException {
		JSONObject data = new JSONObject();
		try {
				data.put("transaction_id", this.transactionId == null ? JSONObject.NULL : this.transactionId);
		} catch (JSONException e) {
			throw new ServiceException(e);
		}
		return data;
	}
		
	public EndJournalTransactionResponse send() throws ServiceException {
		return new EndJournalTransactionResponse(super.sendRequest("end_journal_transaction", this.getData()));
	}
	
}

/*
 * Holds the reply to opening a journal transaction: a success flag, the transaction id the service
 * returned, and a State. setData reads these three keys from the reply JSON, setting each to null
 * when it is absent or JSON null, and getData writes them back in the same form.
 */
package ch.renlevio.ws.rbp_journal_offline;

import ch.renlevio.ws.common.ServiceException;
import ch.renlevio.ws.common.Type;

import org.json.JSONException;
import org.json.JSONObject;

public class StartJournalTransactionResponse extends Type {
  private Boolean success;
  private String transactionId;
  private State state;
  
  public StartJournalTransactionResponse() {
    init();
  }
  
  public StartJournalTransactionResponse(JSONObject data) throws ServiceException {
    super(data);
  }
  
  private void init() {
    success = null;
    transactionId = null;
    state = null;
  }
  
  public void setSuccess(Boolean success) {
    this.success = success;
  }
  
  public Boolean getSuccess() {
    return success;
  }
  
  public void setTransactionId(String transactionId) {
    this.transactionId = transactionId;
  }
  
  public String getTransactionId() {
    return transactionId;
  }
  
  public void setState(State state) {
    this.state = state;
  }
  
  public State getState() {
    return state;
  }

  protected void setData(JSONObject data) throws ServiceException {
    success = (data.isNull("success") ? null : data.optBoolean("success"));
    // optString yields the text of any non-null value, so an id sent as the number 1001 is kept as
    // the string "1001".
    transactionId = (data.isNull("transaction_id") ? null : data.optString("transaction_id"));
    state = (data.isNull("state") ? null : new State(data.optJSONObject("state")));
  }
  
  protected JSONObject getData() throws ServiceException {
    JSONObject data = new JSONObject();
    try {
      data.put("success", (success == null ? JSONObject.NULL : success));
      data.put("transaction_id", (transactionId == null ? JSONObject.NULL : transactionId));
      data.put("state", (state == null ? JSONObject.NULL : state.getData()));
      return data;
    } catch (JSONException e) {
      // A JSONException from put is rethrown as ServiceException, so callers handle a single
      // exception type.
      throw new ServiceException(e);
    }
  }
}

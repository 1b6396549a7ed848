/*
 * Holds the reply to an attachment call for a journal entry: a success flag and a nested State,
 * and either may be null. setData reads both from JSON, and getData writes them back under the
 * same keys.
 */
package ch.renlevio.ws.rbp_journal_offline;

import ch.renlevio.ws.common.ServiceException;
import ch.renlevio.ws.common.Type;

import org.json.JSONException;
import org.json.JSONObject;

public class SetJournalEntryAttachmentResponse extends Type {
  private Boolean success;
  private State state;
  
  public SetJournalEntryAttachmentResponse() {
    init();
  }
  
  public SetJournalEntryAttachmentResponse(JSONObject data) throws ServiceException {
    super(data);
  }
  
  private void init() {
    success = null;
    state = null;
  }
  
  public void setSuccess(Boolean success) {
    this.success = success;
  }
  
  public Boolean getSuccess() {
    return success;
  }
  
  public void setState(State state) {
    this.state = state;
  }
  
  public State getState() {
    return state;
  }

  protected void setData(JSONObject data) throws ServiceException {
    // isNull is true for a missing key and for an explicit JSON null, so either leaves the field
    // null. A present value that optBoolean cannot read, such as 5, becomes false.
    success = (data.isNull("success") ? null : data.optBoolean("success"));
    state = (data.isNull("state") ? null : new State(data.optJSONObject("state")));
  }
  
  protected JSONObject getData() throws ServiceException {
    JSONObject data = new JSONObject();
    try {
      data.put("success", (success == null ? JSONObject.NULL : success));
      data.put("state", (state == null ? JSONObject.NULL : state.getData()));
      return data;
    } catch (JSONException e) {
      throw new ServiceException(e);
    }
  }
}

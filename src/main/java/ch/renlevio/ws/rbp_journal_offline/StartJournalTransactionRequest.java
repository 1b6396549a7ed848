/*
 * Builds the request that opens a journal transaction for a given definition id. definitionId is
 * the only field. send serialises it and returns the parsed StartJournalTransactionResponse, which
 * carries a transaction id.
 */
package ch.renlevio.ws.rbp_journal_offline;

import ch.renlevio.ws.common.Client;
import ch.renlevio.ws.common.RequestType;
import ch.renlevio.ws.common.ServiceException;

import org.json.JSONException;
import org.json.JSONObject;

public class StartJournalTransactionRequest extends RequestType {
  private Integer definitionId;
  
  public StartJournalTransactionRequest(Client client) {
    super(client);
    init();
  }
  
  public StartJournalTransactionRequest() {
    init();
  }
  
  public StartJournalTransactionRequest(JSONObject data) throws ServiceException {
    super(data);
  }
  
  private void init() {
    definitionId = null;
  }
  
  public void setDefinitionId(Integer definitionId) {
    this.definitionId = definitionId;
  }
  
  public Integer getDefinitionId() {
    return definitionId;
  }

  protected void setData(JSONObject data) throws ServiceException {
    // An absent or JSON null value gives null. A value such as 3.9 is truncated to 3 by optInt.
    definitionId = (data.isNull("definition_id") ? null : data.optInt("definition_id"));
  }
  
  protected JSONObject getData() throws ServiceException {
    JSONObject data = new JSONObject();
    try {
      data.put("definition_id", (definitionId == null ? JSONObject.NULL : definitionId));
      return data;
    } catch (JSONException e) {
      throw new ServiceException(e);
    }
  }
  
  /**
   * An unset definitionId is sent as JSON null, not omitted.
   */
  public StartJournalTransactionResponse send() throws ServiceException {
    return new StartJournalTransactionResponse(super.sendRequest("start_journal_transaction", getData()));
  }
}

/*
 * Builds the request that saves one journal entry within a transaction: a transaction id plus an
 * Entry object nested under the entry key. send serialises both with getData and wraps the service
 * reply in a SetJournalEntryResponse, while setData reads the same shape back.
 */
package ch.renlevio.ws.rbp_journal_offline;

import ch.renlevio.ws.common.Client;
import ch.renlevio.ws.common.RequestType;
import ch.renlevio.ws.common.ServiceException;

import org.json.JSONException;
import org.json.JSONObject;

public class SetJournalEntryRequest extends RequestType {
  private String transactionId;
  private Entry entry;
  
  public SetJournalEntryRequest(Client client) {
    super(client);
    init();
  }
  
  public SetJournalEntryRequest() {
    init();
  }
  
  public SetJournalEntryRequest(JSONObject data) throws ServiceException {
    super(data);
  }
  
  private void init() {
    transactionId = null;
    entry = null;
  }
  
  public void setTransactionId(String transactionId) {
    this.transactionId = transactionId;
  }
  
  public String getTransactionId() {
    return transactionId;
  }
  
  public void setEntry(Entry entry) {
    this.entry = entry;
  }
  
  public Entry getEntry() {
    return entry;
  }

  protected void setData(JSONObject data) throws ServiceException {
    transactionId = (data.isNull("transaction_id") ? null : data.optString("transaction_id"));
    // A missing or JSON null entry key leaves entry null; otherwise the Entry constructor parses
    // the nested object.
    entry = (data.isNull("entry") ? null : new Entry(data.optJSONObject("entry")));
  }
  
  protected JSONObject getData() throws ServiceException {
    JSONObject data = new JSONObject();
    try {
      data.put("transaction_id", (transactionId == null ? JSONObject.NULL : transactionId));
      data.put("entry", (entry == null ? JSONObject.NULL : entry.getData()));
      return data;
    } catch (JSONException e) {
      throw new ServiceException(e);
    }
  }
  
  /**
   * If transactionId or entry was never set, the request still goes out, with JSON null for that
   * key.
   */
  public SetJournalEntryResponse send() throws ServiceException {
    return new SetJournalEntryResponse(super.sendRequest("set_journal_entry", getData()));
  }
}

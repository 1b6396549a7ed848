/*
 * Builds the request that stores a map for a journal entry: offline map identifiers, a transaction
 * id, a rectangle given by position and size, and a list of markers. Callers fill the fields
 * through the setters and then call send. send serialises the fields with getData and wraps the
 * service reply in a SetJournalEntryMapResponse. setData reverses getData using the same
 * snake_case keys.
 */
package ch.renlevio.ws.rbp_journal_offline;

import ch.renlevio.ws.common.Client;
import ch.renlevio.ws.common.RequestType;
import ch.renlevio.ws.common.ServiceException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetJournalEntryMapRequest extends RequestType {
  private Integer offlineMapNumber;
  private String transactionId;
  private Integer offlineNumber;
  private Integer offlineMapId;
  private Integer positionX;
  private Integer positionY;
  private Integer width;
  private Integer height;
  /**
   * init starts this as an empty list, not null, so getData can iterate it on a freshly built
   * request. setMarkers replaces the list reference itself.
   */
  private List<EntryOfflineMapMarker> markers;  
  
  public SetJournalEntryMapRequest(Client client) {
    super(client);
    init();
  }
  
  public SetJournalEntryMapRequest() {
    init();
  }
  
  /**
   * Unlike the other two constructors, this one does not call init; the JSON is handed to the
   * superclass constructor.
   */
  public SetJournalEntryMapRequest(JSONObject data) throws ServiceException {
    super(data);
  }
  
  private void init() {
    offlineMapNumber = null;
    transactionId = null;
    offlineNumber = null;
    offlineMapId = null;
    positionX = null;
    positionY = null;
    width = null;
    height = null;
    markers = new ArrayList<EntryOfflineMapMarker>();
  }
  
  public void setOfflineMapNumber(Integer offlineMapNumber) {
    this.offlineMapNumber = offlineMapNumber;
  }
  
  public Integer getOfflineMapNumber() {
    return offlineMapNumber;
  }
  
  public void setTransactionId(String transactionId) {
    this.transactionId = transactionId;
  }
  
  public String getTransactionId() {
    return transactionId;
  }
  
  public void setOfflineNumber(Integer offlineNumber) {
    this.offlineNumber = offlineNumber;
  }
  
  public Integer getOfflineNumber() {
    return offlineNumber;
  }
  
  public void setOfflineMapId(Integer offlineMapId) {
    this.offlineMapId = offlineMapId;
  }
  
  public Integer getOfflineMapId() {
    return offlineMapId;
  }
  
  public void setPositionX(Integer positionX) {
    this.positionX = positionX;
  }
  
  public Integer getPositionX() {
    return positionX;
  }
  
  public void setPositionY(Integer positionY) {
    this.positionY = positionY;
  }
  
  public Integer getPositionY() {
    return positionY;
  }
  
  public void setWidth(Integer width) {
    this.width = width;
  }
  
  public Integer getWidth() {
    return width;
  }
  
  public void setHeight(Integer height) {
    this.height = height;
  }
  
  public Integer getHeight() {
    return height;
  }
  
  public void setMarkers(List<EntryOfflineMapMarker> markers) {
    this.markers = markers;
  }
  
  public List<EntryOfflineMapMarker> getMarkers() {
    return markers;
  }

  protected void setData(JSONObject data) throws ServiceException {
    // Each integer key reads as null when absent or JSON null. Otherwise optInt converts the
    // value, so "12" becomes 12 and an unparseable "abc" becomes 0.
    offlineMapNumber = (data.isNull("offline_map_number") ? null : data.optInt("offline_map_number"));
    // optString turns a non-string value into its text, so a numeric 42 is stored as "42".
    transactionId = (data.isNull("transaction_id") ? null : data.optString("transaction_id"));
    offlineNumber = (data.isNull("offline_number") ? null : data.optInt("offline_number"));
    offlineMapId = (data.isNull("offline_map_id") ? null : data.optInt("offline_map_id"));
    positionX = (data.isNull("position_x") ? null : data.optInt("position_x"));
    positionY = (data.isNull("position_y") ? null : data.optInt("position_y"));
    width = (data.isNull("width") ? null : data.optInt("width"));
    height = (data.isNull("height") ? null : data.optInt("height"));
    // A new list is made on every call, so markers from an earlier setData are dropped rather than
    // appended to. A missing or non-array markers key leaves the list empty.
    markers = new ArrayList<EntryOfflineMapMarker>();
    JSONArray markersJSONArray = data.optJSONArray("markers");
    if (markersJSONArray != null) {
      for (int i = 0; i < markersJSONArray.length(); i++) {
        // Array order is kept, and a JSON null entry becomes a null element, so [{...},null]
        // yields a list of size two.
        markers.add(markersJSONArray.isNull(i) ? null : new EntryOfflineMapMarker(markersJSONArray.optJSONObject(i)));
      }
    }
  }
  
  protected JSONObject getData() throws ServiceException {
    JSONObject data = new JSONObject();
    try {
      data.put("offline_map_number", (offlineMapNumber == null ? JSONObject.NULL : offlineMapNumber));
      data.put("transaction_id", (transactionId == null ? JSONObject.NULL : transactionId));
      data.put("offline_number", (offlineNumber == null ? JSONObject.NULL : offlineNumber));
      data.put("offline_map_id", (offlineMapId == null ? JSONObject.NULL : offlineMapId));
      data.put("position_x", (positionX == null ? JSONObject.NULL : positionX));
      data.put("position_y", (positionY == null ? JSONObject.NULL : positionY));
      data.put("width", (width == null ? JSONObject.NULL : width));
      data.put("height", (height == null ? JSONObject.NULL : height));
      // The markers key is always written as an array. An empty list gives [] rather than JSON
      // null, unlike the scalar fields.
      JSONArray markersJSONArray = new JSONArray();
      for (Iterator<EntryOfflineMapMarker> markersIterator = markers.iterator(); markersIterator.hasNext();) {
        markersJSONArray.put(markersIterator.next().getData());
      }
      data.put("markers", markersJSONArray);
      return data;
    } catch (JSONException e) {
      throw new ServiceException(e);
    }
  }
  
  /**
   * Sends the current field values under the method name set_journal_entry_map. The JSON is built
   * at this moment, so every needed field must be set before calling.
   */
  public SetJournalEntryMapResponse send() throws ServiceException {
    return new SetJournalEntryMapResponse(super.sendRequest("set_journal_entry_map", getData()));
  }
}

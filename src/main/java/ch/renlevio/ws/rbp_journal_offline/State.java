/*
 * Describes a result status as an integer code plus a message text, and is nested under the state
 * key of the Set and Start responses.
 */
package ch.renlevio.ws.rbp_journal_offline;

import ch.renlevio.ws.common.ServiceException;
import ch.renlevio.ws.common.Type;

import org.json.JSONException;
import org.json.JSONObject;

public class State extends Type {
  /**
   * setData stores whatever integer arrives without checking it against these constants, so a code
   * of 7 is kept as 7.
   */
  public static final int CODE_OK = 0;
  public static final int CODE_NO_ACCESS = 1;
  public static final int CODE_ERROR = 100;
  private Integer code;
  private String message;
  
  public State() {
    init();
  }
  
  public State(JSONObject data) throws ServiceException {
    super(data);
  }
  
  private void init() {
    code = null;
    message = null;
  }
  
  public void setCode(Integer code) {
    this.code = code;
  }
  
  public Integer getCode() {
    return code;
  }
  
  public void setMessage(String message) {
    this.message = message;
  }
  
  public String getMessage() {
    return message;
  }

  protected void setData(JSONObject data) throws ServiceException {
    // A missing code stays null rather than defaulting to CODE_OK, so callers must check for null
    // before comparing.
    code = (data.isNull("code") ? null : data.optInt("code"));
    message = (data.isNull("message") ? null : data.optString("message"));
  }
  
  protected JSONObject getData() throws ServiceException {
    JSONObject data = new JSONObject();
    try {
      data.put("code", (code == null ? JSONObject.NULL : code));
      data.put("message", (message == null ? JSONObject.NULL : message));
      return data;
    } catch (JSONException e) {
      throw new ServiceException(e);
    }
  }
}

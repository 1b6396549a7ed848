package ch.renlevio.ws.rbp_journal_offline;

import ch.renlevio.ws.common.ServiceException;
import ch.renlevio.ws.common.Type;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data type for the login reply. Every field may be null, and null is kept apart from a missing
 * value in both directions.
 */
public class LoginByCredentialsResponse extends Type {
	/**
	 * All available journal entries for this user.
	 */
	public final static String ROLE_ADMIN = "a";
	
	/**
	 * Journal entries related to this user only.
	 */
	public final static String ROLE_MEMBER = "m";
	
	private String role;
	
	private Boolean success;
	
	private String message;
	
	private State state;
	
	private String firstName;
	
	private String lastName;
	
	/**
	 * Starts with all fields null. The JSON constructor leaves field setup to setData, which the
	 * superclass is expected to call.
	 */
	public LoginByCredentialsResponse() {
		init();
	}
	
	public LoginByCredentialsResponse(JSONObject data) throws ServiceException {
		super(data);
	}
	
	private void init() {
		role = null;
		success = null;
		message = null;
		state = null;
		firstName = null;
		lastName = null;
	}
	
	/**
	 * {@link #ROLE_ADMIN} or {@link #ROLE_MEMBER}
	 * @see {@link #ROLE_ADMIN} or {@link #ROLE_MEMBER}
	 */
	public void setRole(String role) {
		this.role = role;
	}
	
	/**
	 * {@link #ROLE_ADMIN} or {@link #ROLE_MEMBER}
	 * @see {@link #ROLE_ADMIN} or {@link #ROLE_MEMBER}
	 */
	public String getRole() {
		return role;
	}
	
	/**
	 * True on success.
	 * @see True on success.
	 */
	public void setSuccess(Boolean success) {
		this.success = success;
	}
	
	/**
	 * True on success.
	 * @see True on success.
	 */
	public Boolean getSuccess() {
		return success;
	}
	
	/**
	 * Something like "login wrong".
	 * @see Something like "login wrong".
	 */
	public void setMessage(String message) {
		this.message = message;
	}
	
	/**
	 * Something like "login wrong".
	 * @see Something like "login wrong".
	 */
	public String getMessage() {
		return message;
	}
	
	/**
	 * State of membership
	 * @see State of membership
	 */
	public void setState(State state) {
		this.state = state;
	}
	
	/**
	 * State of membership
	 * @see State of membership
	 */
	public State getState() {
		return state;
	}
	
	/**
	 * First name
	 * @see First name
	 */
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}
	
	/**
	 * First name
	 * @see First name
	 */
	public String getFirstName() {
		return firstName;
	}
	
	/**
	 * Last name
	 * @see Last name
	 */
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
	
	/**
	 * Last name
	 * @see Last name
	 */
	public String getLastName() {
		return lastName;
	}
	
	@Override
	protected void setData(JSONObject data) throws ServiceException {
		// A key that is absent or holds JSON null becomes Java null. A non-string value is turned
		// into its string form by optString.
		role = data.isNull("role") ? null : data.optString("role");
		// optBoolean gives false for a value it cannot read as a boolean, such as a number. So a
		// present but malformed flag reads as a failed login, not null.
		success = data.isNull("success") ? null : data.optBoolean("success");
		message = data.isNull("message") ? null : data.optString("message");
		// The nested object is parsed into its own State. A present value that is not an object
		// reaches the State constructor as null from optJSONObject.
		state = data.isNull("state") ? null : new State(data.optJSONObject("state"));
		firstName = data.isNull("first_name") ? null : data.optString("first_name");
		lastName = data.isNull("last_name") ? null : data.optString("last_name");
	}
	
	@Override
	protected JSONObject getData() throws ServiceException {
		// Every key is always written, with JSONObject.NULL for unset fields, so a read back
		// through setData gives the same nulls.
		JSONObject data = new JSONObject();
		
		try {
			data.put("role", role == null ? JSONObject.NULL : role);
			data.put("success", success == null ? JSONObject.NULL : success);
			data.put("message", message == null ? JSONObject.NULL : message);
			// The nested state is written as its own JSON object, not as a string.
			data.put("state", state == null ? JSONObject.NULL : state.getData());
			data.put("first_name", firstName == null ? JSONObject.NULL : firstName);
			data.put("last_name", lastName == null ? JSONObject.NULL : lastName);
		
		} catch (JSONException e) {
			throw new ServiceException(e);
		}
		
		return data;
	}
	
}

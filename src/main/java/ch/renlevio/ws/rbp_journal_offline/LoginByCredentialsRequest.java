/*
 * Builds the login_by_credentials call from a username and a password. send serializes both fields
 * with getData, passes them to RequestType.sendRequest under that method name, and wraps the
 * returned JSON in a LoginByCredentialsResponse. Fields that are absent or JSON null in the input
 * read as null, and null fields are sent as JSON null.
 */
package ch.renlevio.ws.rbp_journal_offline;

import ch.renlevio.ws.common.Client;
import ch.renlevio.ws.common.RequestType;
import ch.renlevio.ws.common.ServiceException;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginByCredentialsRequest extends RequestType
{
	private String username;
	private String password;

	/**
	 * Binds the request to a Client and then clears both credentials; the no-argument constructor
	 * only clears them.
	 */
	public LoginByCredentialsRequest(Client client)
	{
		super(client);
		init();
	}

	public LoginByCredentialsRequest()
	{
		init();
	}

	public LoginByCredentialsRequest(JSONObject data) throws ServiceException
	{
		super(data);
	}

	private void init()
	{
		username = null;
		password = null;
	}

	public void setUsername(String username)
	{
		this.username = username;
	}

	public String getUsername()
	{
		return username;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public String getPassword()
	{
		return password;
	}

	@Override
	protected void setData(JSONObject data) throws ServiceException
	{
		// optString returns the text form of non-string values, so a numeric username 42 becomes
		// "42".
		username = !data.isNull("username") ? data.optString("username") : null;
		password = !data.isNull("password") ? data.optString("password") : null;
	}

	@Override
	protected JSONObject getData() throws ServiceException
	{
		JSONObject data = new JSONObject();

		try
		{
			// Both keys are always written, with JSON null standing in for an unset value.
			data.put("username", username == null ? JSONObject.NULL : username);
			data.put("password", password == null ? JSONObject.NULL : password);

			return data;
		}
		catch (JSONException e)
		{
			throw new ServiceException(e);
		}
	}

	public LoginByCredentialsResponse send() throws ServiceException
	{
		// The JSON sent is produced at call time from the current field values.
		return new LoginByCredentialsResponse(super.sendRequest("login_by_credentials", getData()));
	}
}

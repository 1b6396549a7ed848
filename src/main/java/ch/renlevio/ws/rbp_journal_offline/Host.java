/*
 * Describes a server with a display name, a URL and a development-server flag, and converts it to
 * and from JSON. setData turns keys that are absent or JSON null into null fields. getData writes
 * all three keys back, using JSON null for unset fields. The flag is a Boolean object, so unset,
 * true and false stay distinct.
 */
package ch.renlevio.ws.rbp_journal_offline;

import ch.renlevio.ws.common.ServiceException;
import ch.renlevio.ws.common.Type;

import org.json.JSONException;
import org.json.JSONObject;

public class Host extends Type
{
	private String name;
	private String url;
	private Boolean isDevelopmentServer;

	public Host()
	{
		init();
	}

	public Host(JSONObject data) throws ServiceException
	{
		super(data);
	}

	/**
	 * All three fields start null, meaning not yet known.
	 */
	private void init()
	{
		name = null;
		url = null;
		isDevelopmentServer = null;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getUrl()
	{
		return url;
	}

	public void setIsDevelopmentServer(Boolean isDevelopmentServer)
	{
		this.isDevelopmentServer = isDevelopmentServer;
	}

	public Boolean getIsDevelopmentServer()
	{
		return isDevelopmentServer;
	}

	@Override
	protected void setData(JSONObject data) throws ServiceException
	{
		// optString returns the text form of a non-string value, so a numeric name such as 5
		// becomes "5".
		name = !data.isNull("name") ? data.optString("name") : null;
		url = !data.isNull("url") ? data.optString("url") : null;
		// optBoolean gives true for JSON true or the string "true" in any case, and false for
		// other values that are present.
		isDevelopmentServer = !data.isNull("is_development_server") ? data.optBoolean("is_development_server") : null;
	}

	@Override
	protected JSONObject getData() throws ServiceException
	{
		JSONObject data = new JSONObject();

		try
		{
			data.put("name", name == null ? JSONObject.NULL : name);
			data.put("url", url == null ? JSONObject.NULL : url);
			// A null flag is written as JSON null, not false, so the unset state survives
			// serialization.
			data.put("is_development_server", isDevelopmentServer == null ? JSONObject.NULL : isDevelopmentServer);

			return data;
		}
		catch (JSONException e)
		{
			throw new ServiceException(e);
		}
	}
}

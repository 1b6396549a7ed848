/*
 * Builds the get_offline_map call, whose only parameter is the map id. send serializes the id with
 * getData, passes it to RequestType.sendRequest under that method name, and wraps the returned
 * JSON in a GetOfflineMapResponse.
 */
package ch.renlevio.ws.rbp_journal_offline;

import ch.renlevio.ws.common.Client;
import ch.renlevio.ws.common.RequestType;
import ch.renlevio.ws.common.ServiceException;

import org.json.JSONException;
import org.json.JSONObject;

public class GetOfflineMapRequest extends RequestType
{
	private Integer id;

	/**
	 * Binds the request to a Client and clears the id; the no-argument constructor only clears it.
	 */
	public GetOfflineMapRequest(Client client)
	{
		super(client);
		init();
	}

	public GetOfflineMapRequest()
	{
		init();
	}

	public GetOfflineMapRequest(JSONObject data) throws ServiceException
	{
		super(data);
	}

	private void init()
	{
		id = null;
	}

	public void setId(Integer id)
	{
		this.id = id;
	}

	public Integer getId()
	{
		return id;
	}

	@Override
	protected void setData(JSONObject data) throws ServiceException
	{
		// A missing or JSON-null id gives null, and optInt turns "3" into 3.
		id = !data.isNull("id") ? data.optInt("id") : null;
	}

	@Override
	protected JSONObject getData() throws ServiceException
	{
		JSONObject data = new JSONObject();

		try
		{
			// A null id is sent as JSON null rather than left out.
			data.put("id", id == null ? JSONObject.NULL : id);

			return data;
		}
		catch (JSONException e)
		{
			throw new ServiceException(e);
		}
	}
	
	public GetOfflineMapResponse send() throws ServiceException
	{
		return new GetOfflineMapResponse(super.sendRequest("get_offline_map", getData()));
	}
}

/*
 * Builds the get_offline_map_marker call with two parameters, id and map_marker_dimension. send
 * serializes both parameters with getData, passes them to RequestType.sendRequest under that
 * method name, and wraps the returned JSON in a GetOfflineMapMarkerResponse. A missing or
 * JSON-null key reads as null, and a null field is sent as JSON null.
 */
package ch.renlevio.ws.rbp_journal_offline;

import ch.renlevio.ws.common.Client;
import ch.renlevio.ws.common.RequestType;
import ch.renlevio.ws.common.ServiceException;

import org.json.JSONException;
import org.json.JSONObject;

public class GetOfflineMapMarkerRequest extends RequestType
{
	private Integer id;
	private Integer mapMarkerDimension;

	/**
	 * Binds the request to a Client before clearing both parameters; the no-argument constructor
	 * only clears them.
	 */
	public GetOfflineMapMarkerRequest(Client client)
	{
		super(client);
		init();
	}

	public GetOfflineMapMarkerRequest()
	{
		init();
	}

	public GetOfflineMapMarkerRequest(JSONObject data) throws ServiceException
	{
		super(data);
	}

	private void init()
	{
		id = null;
		mapMarkerDimension = null;
	}

	public void setId(Integer id)
	{
		this.id = id;
	}

	public Integer getId()
	{
		return id;
	}

	public void setMapMarkerDimension(Integer mapMarkerDimension)
	{
		this.mapMarkerDimension = mapMarkerDimension;
	}

	public Integer getMapMarkerDimension()
	{
		return mapMarkerDimension;
	}

	@Override
	protected void setData(JSONObject data) throws ServiceException
	{
		// optInt converts numeric strings as well, so "15" gives 15.
		id = !data.isNull("id") ? data.optInt("id") : null;
		mapMarkerDimension = !data.isNull("map_marker_dimension") ? data.optInt("map_marker_dimension") : null;
	}

	@Override
	protected JSONObject getData() throws ServiceException
	{
		JSONObject data = new JSONObject();

		try
		{
			// Unset parameters are written as JSON null, so both keys are always present.
			data.put("id", id == null ? JSONObject.NULL : id);
			data.put("map_marker_dimension", mapMarkerDimension == null ? JSONObject.NULL : mapMarkerDimension);

			return data;
		}
		catch (JSONException e)
		{
			throw new ServiceException(e);
		}
	}
	
	public GetOfflineMapMarkerResponse send() throws ServiceException
	{
		// The parameters are serialized when send is called, not when the setters run.
		return new GetOfflineMapMarkerResponse(super.sendRequest("get_offline_map_marker", getData()));
	}
}

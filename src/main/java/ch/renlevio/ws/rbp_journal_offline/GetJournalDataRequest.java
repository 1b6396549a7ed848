/*
 * Builds the get_journal_data call, whose only parameter is map_marker_dimension. send serializes
 * the parameter with getData, passes it to RequestType.sendRequest under that method name, and
 * wraps the returned JSON in a GetJournalDataResponse. The JSON constructor rebuilds a request
 * from its serialized form.
 */
package ch.renlevio.ws.rbp_journal_offline;

import ch.renlevio.ws.common.Client;
import ch.renlevio.ws.common.RequestType;
import ch.renlevio.ws.common.ServiceException;

import org.json.JSONException;
import org.json.JSONObject;

public class GetJournalDataRequest extends RequestType
{
	private Integer mapMarkerDimension;

	/**
	 * Binds the request to the given Client and then clears the parameter; the no-argument
	 * constructor only clears it.
	 */
	public GetJournalDataRequest(Client client)
	{
		super(client);
		init();
	}

	public GetJournalDataRequest()
	{
		init();
	}

	public GetJournalDataRequest(JSONObject data) throws ServiceException
	{
		super(data);
	}

	private void init()
	{
		mapMarkerDimension = null;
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
		mapMarkerDimension = !data.isNull("map_marker_dimension") ? data.optInt("map_marker_dimension") : null;
	}

	@Override
	protected JSONObject getData() throws ServiceException
	{
		JSONObject data = new JSONObject();

		try
		{
			// An unset dimension is sent as JSON null rather than left out.
			data.put("map_marker_dimension", mapMarkerDimension == null ? JSONObject.NULL : mapMarkerDimension);

			return data;
		}
		catch (JSONException e)
		{
			throw new ServiceException(e);
		}
	}
	
	public GetJournalDataResponse send() throws ServiceException
	{
		// getData runs at call time, so setters called before send decide what is sent.
		return new GetJournalDataResponse(super.sendRequest("get_journal_data", getData()));
	}
}

/*
 * Holds a marker's placement on an offline map, with its marker id, x and y coordinates and
 * effective width and height, and converts it to and from JSON. setData maps absent or JSON-null
 * keys to null fields. getData writes all five keys back, using JSON null for unset values.
 * Coordinates are Floats, while the id and sizes are Integers.
 */
package ch.renlevio.ws.rbp_journal_offline;

import ch.renlevio.ws.common.ServiceException;
import ch.renlevio.ws.common.Type;

import org.json.JSONException;
import org.json.JSONObject;

public class EntryOfflineMapMarker extends Type
{
	private Integer offlineMapMarkerId;
	private Float x;
	private Float y;
	private Integer effectiveWidth;
	private Integer effectiveHeight;
	
	/**
	 * Leaves all five fields null, so a new marker serializes as five JSON nulls until its setters
	 * are called.
	 */
	public EntryOfflineMapMarker()
	{
		init();
	}

	public EntryOfflineMapMarker(JSONObject data) throws ServiceException
	{
		super(data);
	}
	
	private void init()
	{
		offlineMapMarkerId = null;
		x = null;
		y = null;
		effectiveWidth = null;
		effectiveHeight = null;
	}

	public void setOfflineMapMarkerId(Integer offlineMapMarkerId)
	{
		this.offlineMapMarkerId = offlineMapMarkerId;
	}

	public Integer getOfflineMapMarkerId()
	{
		return offlineMapMarkerId;
	}

	public void setX(Float x)
	{
		this.x = x;
	}

	public Float getX()
	{
		return x;
	}

	public void setY(Float y)
	{
		this.y = y;
	}

	public Float getY()
	{
		return y;
	}

	public void setEffectiveWidth(Integer effectiveWidth)
	{
		this.effectiveWidth = effectiveWidth;
	}

	public Integer getEffectiveWidth()
	{
		return effectiveWidth;
	}

	public void setEffectiveHeight(Integer effectiveHeight)
	{
		this.effectiveHeight = effectiveHeight;
	}

	public Integer getEffectiveHeight()
	{
		return effectiveHeight;
	}

	@Override
	protected void setData(JSONObject data) throws ServiceException
	{
		offlineMapMarkerId = !data.isNull("offline_map_marker_id") ? data.optInt("offline_map_marker_id") : null;
		// The value is read as text and then parsed, so both a JSON number and a numeric string
		// work: 12.5 and "12.5" both give 12.5f. Text that is not a number makes Float.parseFloat
		// throw NumberFormatException, which is not wrapped in a ServiceException.
		x = !data.isNull("x") ? Float.parseFloat(data.optString("x")) : null;
		y = !data.isNull("y") ? Float.parseFloat(data.optString("y")) : null;
		// optInt also accepts numeric strings, so "64" gives 64.
		effectiveWidth = !data.isNull("effective_width") ? data.optInt("effective_width") : null;
		effectiveHeight = !data.isNull("effective_height") ? data.optInt("effective_height") : null;
	}

	@Override
	protected JSONObject getData() throws ServiceException
	{
		JSONObject data = new JSONObject();
		
		try 
		{
			data.put("offline_map_marker_id", offlineMapMarkerId == null ? JSONObject.NULL : offlineMapMarkerId);
			// A null coordinate is written as JSON null rather than being left out, so the key is
			// always present in the output.
			data.put("x", x == null ? JSONObject.NULL : x);
			data.put("y", y == null ? JSONObject.NULL : y);
			data.put("effective_width", effectiveWidth == null ? JSONObject.NULL : effectiveWidth);
			data.put("effective_height", effectiveHeight == null ? JSONObject.NULL : effectiveHeight);
			
			return data;
		} 
		catch (JSONException e) 
		{
			throw new ServiceException(e);
		}
	}
}

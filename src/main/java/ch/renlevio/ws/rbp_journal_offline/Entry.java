/*
 * Holds one journal entry and converts it to and from a JSON object with the keys definition_id,
 * offline_number, timestamp and meta_choices. setData reads each scalar key as null when it is
 * absent or JSON null, and rebuilds the nested list from an array of objects. getData writes every
 * key back, using JSON null for unset scalars and an array built from each element's own getData.
 * The no-argument constructor starts from init, while the JSON constructor hands the data to the
 * Type constructor instead.
 */
package ch.renlevio.ws.rbp_journal_offline;

import ch.renlevio.ws.common.ServiceException;
import ch.renlevio.ws.common.Type;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Entry extends Type
{
	private Integer definitionId;
	private Integer offlineNumber;
	private String timestamp;
	/**
	 * Starts as an empty list rather than null after init, so getData can iterate it without a
	 * null check.
	 */
	private List<MetaChoice> metaChoices;
	
	public Entry()
	{
		init();
	}

	public Entry(JSONObject data) throws ServiceException
	{
		// init is not called on this path and the fields have no initializers; an initializer
		// added later would run after super(data) returns and overwrite anything the super
		// constructor stored.
		super(data);
	}
	
	private void init()
	{
		definitionId = null;
		offlineNumber = null;
		timestamp = null;
		metaChoices = new ArrayList<MetaChoice>();
	}

	public void setDefinitionId(Integer definitionId)
	{
		this.definitionId = definitionId;
	}

	public Integer getDefinitionId()
	{
		return definitionId;
	}

	public void setOfflineNumber(Integer offlineNumber)
	{
		this.offlineNumber = offlineNumber;
	}

	public Integer getOfflineNumber()
	{
		return offlineNumber;
	}

	public void setTimestamp(String timestamp)
	{
		this.timestamp = timestamp;
	}

	public String getTimestamp()
	{
		return timestamp;
	}

	public void setMetaChoices(List<MetaChoice> metaChoices)
	{
		this.metaChoices = metaChoices;
	}

	public List<MetaChoice> getMetaChoices()
	{
		return metaChoices;
	}

	@Override
	protected void setData(JSONObject data) throws ServiceException
	{
		JSONArray metaChoicesJSONArray;

		// JSONObject.isNull is true both for a missing key and for an explicit JSON null, so
		// either case gives a null field; optInt also converts numeric strings, so "7" becomes 7.
		definitionId = !data.isNull("definition_id") ? data.optInt("definition_id") : null;
		offlineNumber = !data.isNull("offline_number") ? data.optInt("offline_number") : null;
		timestamp = !data.isNull("timestamp") ? data.optString("timestamp") : null;
		metaChoices = new ArrayList<MetaChoice>();
		// optJSONArray returns null when the key is missing or is not an array, which leaves
		// metaChoices empty; null elements in the array are kept as null entries, so positions
		// match the input.
		metaChoicesJSONArray = data.optJSONArray("meta_choices");
		
		if(metaChoicesJSONArray != null)
			for(int i = 0; i < metaChoicesJSONArray.length(); i++) 
				metaChoices.add(metaChoicesJSONArray.isNull(i) ? null : new MetaChoice(metaChoicesJSONArray.optJSONObject(i)));
	}

	@Override
	protected JSONObject getData() throws ServiceException
	{
		JSONObject data = new JSONObject();
		JSONArray metaChoicesJSONArray;
		Iterator<MetaChoice> metaChoicesIterator;
		
		try 
		{
			data.put("definition_id", definitionId == null ? JSONObject.NULL : definitionId);
			data.put("offline_number", offlineNumber == null ? JSONObject.NULL : offlineNumber);
			data.put("timestamp", timestamp == null ? JSONObject.NULL : timestamp);
			
			metaChoicesJSONArray = new JSONArray();
			
			// Each element is converted through its own getData, so the array keeps the list
			// order.
			for(metaChoicesIterator = metaChoices.iterator(); metaChoicesIterator.hasNext(); )
				metaChoicesJSONArray.put(metaChoicesIterator.next().getData());
			
			data.put("meta_choices", metaChoicesJSONArray);
			
			return data;
		} 
		catch (JSONException e) 
		{
			throw new ServiceException(e);
		}
	}
}

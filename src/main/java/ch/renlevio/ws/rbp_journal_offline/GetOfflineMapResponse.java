/*
 * Parses the get_offline_map reply into the map itself, its list of tiles and a state object, and
 * can serialize them back. setData reads offline_map and state as null when they are absent or
 * JSON null. It rebuilds tiles from a JSON array, and a missing or non-array value gives an empty
 * list. getData writes offline_map, then tiles, then state, using JSON null for unset objects and
 * each tile's own getData for the array.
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

public class GetOfflineMapResponse extends Type
{
	private OfflineMap offlineMap;
	private List<OfflineMapTile> tiles;
	private State state;

	public GetOfflineMapResponse()
	{
		init();
	}

	public GetOfflineMapResponse(JSONObject data) throws ServiceException
	{
		super(data);
	}

	private void init()
	{
		offlineMap = null;
		// tiles starts empty, not null, so getData can loop over it directly.
		tiles = new ArrayList<OfflineMapTile>();
		state = null;
	}

	public void setOfflineMap(OfflineMap offlineMap)
	{
		this.offlineMap = offlineMap;
	}

	public OfflineMap getOfflineMap()
	{
		return offlineMap;
	}

	public void setTiles(List<OfflineMapTile> tiles)
	{
		this.tiles = tiles;
	}

	public List<OfflineMapTile> getTiles()
	{
		return tiles;
	}

	public void setState(State state)
	{
		this.state = state;
	}

	public State getState()
	{
		return state;
	}

	@Override
	protected void setData(JSONObject data) throws ServiceException
	{
		JSONArray tilesJSONArray;

		offlineMap = !data.isNull("offline_map") ? new OfflineMap(data.optJSONObject("offline_map")) : null;
		tiles = new ArrayList<OfflineMapTile>();
		// optJSONArray returns null for a missing key or a non-array value, and tiles then stays
		// empty.
		tilesJSONArray = data.optJSONArray("tiles");

		if (tilesJSONArray != null)
		{
			for (int i = 0; i < tilesJSONArray.length(); i++)
			{
				// A JSON null in the array is kept as a null tile, so the list length and
				// positions match the array, e.g. three input elements give three entries.
				tiles.add(tilesJSONArray.isNull(i) ? null : new OfflineMapTile(tilesJSONArray.optJSONObject(i)));
			}
		}

		state = !data.isNull("state") ? new State(data.optJSONObject("state")) : null;
	}

	@Override
	protected JSONObject getData() throws ServiceException
	{
		JSONObject data = new JSONObject();
		JSONArray tilesJSONArray;
		Iterator<OfflineMapTile> tilesIterator;

		try
		{
			data.put("offline_map", offlineMap == null ? JSONObject.NULL : offlineMap.getData());

			tilesJSONArray = new JSONArray();

			// Tiles are written in list order.
			for (tilesIterator = tiles.iterator(); tilesIterator.hasNext();)
			{
				tilesJSONArray.put(tilesIterator.next().getData());
			}

			data.put("tiles", tilesJSONArray);

			// state is written last and appears as JSON null when unset.
			data.put("state", state == null ? JSONObject.NULL : state.getData());

			return data;
		}
		catch (JSONException e)
		{
			throw new ServiceException(e);
		}
	}
}

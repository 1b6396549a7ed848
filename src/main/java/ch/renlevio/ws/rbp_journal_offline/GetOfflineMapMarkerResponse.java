/*
 * Parses the get_offline_map_marker reply into a marker, two image files and a state object, and
 * can serialize them back. Each of the four keys is independent: a key that is absent or JSON null
 * gives a null field, and any other value is handed to that type's JSON constructor. getData
 * writes all four keys in the same order and uses JSON null for unset members, so a reply that is
 * missing one part still converts.
 */
package ch.renlevio.ws.rbp_journal_offline;

import ch.renlevio.ws.common.FileType;
import ch.renlevio.ws.common.ServiceException;
import ch.renlevio.ws.common.Type;

import org.json.JSONException;
import org.json.JSONObject;

public class GetOfflineMapMarkerResponse extends Type
{
	private OfflineMapMarker offlineMapMarker;
	private FileType image;
	private FileType imageSelected;
	private State state;

	public GetOfflineMapMarkerResponse()
	{
		init();
	}

	public GetOfflineMapMarkerResponse(JSONObject data) throws ServiceException
	{
		super(data);
	}

	private void init()
	{
		// Leaves all four members null, so getData on a new object yields four JSON nulls.
		offlineMapMarker = null;
		image = null;
		imageSelected = null;
		state = null;
	}

	public void setOfflineMapMarker(OfflineMapMarker offlineMapMarker)
	{
		this.offlineMapMarker = offlineMapMarker;
	}

	public OfflineMapMarker getOfflineMapMarker()
	{
		return offlineMapMarker;
	}

	public void setImage(FileType image)
	{
		this.image = image;
	}

	public FileType getImage()
	{
		return image;
	}

	public void setImageSelected(FileType imageSelected)
	{
		this.imageSelected = imageSelected;
	}

	public FileType getImageSelected()
	{
		return imageSelected;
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
		// isNull treats a missing key and an explicit JSON null alike; otherwise optJSONObject
		// supplies the nested object to the matching constructor.
		offlineMapMarker = !data.isNull("offline_map_marker") ? new OfflineMapMarker(data.optJSONObject("offline_map_marker")) : null;
		// image and image_selected use the same FileType conversion and are read independently, so
		// either can be present without the other.
		image = !data.isNull("image") ? new FileType(data.optJSONObject("image")) : null;
		imageSelected = !data.isNull("image_selected") ? new FileType(data.optJSONObject("image_selected")) : null;
		state = !data.isNull("state") ? new State(data.optJSONObject("state")) : null;
	}

	@Override
	protected JSONObject getData() throws ServiceException
	{
		JSONObject data = new JSONObject();

		try
		{
			// Each non-null member is serialized through its own getData; the ServiceException
			// from a nested call passes through unchanged.
			data.put("offline_map_marker", offlineMapMarker == null ? JSONObject.NULL : offlineMapMarker.getData());
			data.put("image", image == null ? JSONObject.NULL : image.getData());
			data.put("image_selected", imageSelected == null ? JSONObject.NULL : imageSelected.getData());
			data.put("state", state == null ? JSONObject.NULL : state.getData());

			return data;
		}
		catch (JSONException e)
		{
			throw new ServiceException(e);
		}
	}
}

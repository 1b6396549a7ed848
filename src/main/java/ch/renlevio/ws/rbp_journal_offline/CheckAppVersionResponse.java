/*
 * Holds the check_app_version reply: the is_newest flag, the newest_version, download_url and
 * comments texts, a nested State and a list of Host entries. setData maps a missing key or JSON
 * null to a null field, and getData writes JSON null back for each unset scalar.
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

public class CheckAppVersionResponse extends Type {

	private Boolean isNewest;
	private String newestVersion;
	private String downloadUrl;
	private String comments;
	private State state;
	/**
	 * Starts empty rather than null so getData can always iterate it; the setter stores the
	 * caller's list itself.
	 */
	private List<Host> hosts;
	
	public CheckAppVersionResponse() {
		this.init();
	}
	
	public CheckAppVersionResponse(JSONObject data) throws ServiceException {
		super(data);
	}
	
	private void init() {
		this.isNewest = null;
		this.newestVersion = null;
		this.downloadUrl = null;
		this.comments = null;
		this.state = null;
		this.hosts = new ArrayList<Host>();
		
	}
		
	public void setIsNewest(Boolean isNewest) {
		this.isNewest = isNewest;
	}
	
	public Boolean getIsNewest() {
		return this.isNewest;
	}
		
	public void setNewestVersion(String newestVersion) {
		this.newestVersion = newestVersion;
	}
	
	public String getNewestVersion() {
		return this.newestVersion;
	}
		
	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}
	
	public String getDownloadUrl() {
		return this.downloadUrl;
	}
		
	public void setComments(String comments) {
		this.comments = comments;
	}
	
	public String getComments() {
		return this.comments;
	}
		
	public void setState(State state) {
		this.state = state;
	}
	
	public State getState() {
		return this.state;
	}
	
	public void setHosts(List<Host> hosts) {
		this.hosts = hosts;
	}
	
	public List<Host> getHosts() {
		return this.hosts;
	}
	
		
	
	protected void setData(JSONObject data) throws ServiceException {
			// A value that optBoolean cannot read as a boolean becomes false, not null.
			this.isNewest = data.isNull("is_newest")
				? null
				: data.optBoolean("is_newest");

			this.newestVersion = data.isNull("newest_version")
				? null
				: data.optString("newest_version");

			this.downloadUrl = data.isNull("download_url")
				? null
				: data.optString("download_url");

			this.comments = data.isNull("comments")
				? null
				: data.optString("comments");

			this.state = data.isNull("state")
				? null
				: new State(data.optJSONObject("state"));

			// The list is rebuilt on each call, so earlier hosts are dropped. A missing hosts key,
			// or one that is not an array, leaves the list empty.
			this.hosts = new ArrayList<Host>();
			JSONArray hostsJSONArray = data.optJSONArray("hosts");
			if( hostsJSONArray != null ) {
				for( int i=0; i<hostsJSONArray.length(); i++ ) {
					// A JSON null entry is kept as a null element so that list positions match
					// array positions; for example [ {...}, null ] gives two elements, the second
					// one null.
					this.hosts.add(hostsJSONArray.isNull(i)
						? null
						: new Host(hostsJSONArray.optJSONObject(i)));
				}
			}
	}
	
	protected JSONObject getData() throws ServiceException {
		JSONObject data = new JSONObject();
		try {
				data.put("is_newest", this.isNewest == null ? JSONObject.NULL : this.isNewest);
				data.put("newest_version", this.newestVersion == null ? JSONObject.NULL : this.newestVersion);
				data.put("download_url", this.downloadUrl == null ? JSONObject.NULL : this.downloadUrl);
				data.put("comments", this.comments == null ? JSONObject.NULL : this.comments);
				// State is written as its own nested JSON object.
				data.put("state", this.state == null ? JSONObject.NULL : this.state.getData());

				JSONArray hostsJSONArray = new JSONArray();
				Iterator<Host> hostsIterator = this.hosts.iterator();
				while( hostsIterator.hasNext() ) {
					hostsJSONArray.put(hostsIterator.next().getData());
				}
				// Hosts are always written as an array, so a reply that had no hosts key comes
				// back with an empty one.
				data.put("hosts", hostsJSONArray);
		} catch (JSONException e) {
			throw new ServiceException(e);
		}
		return data;
	}
		
	
}

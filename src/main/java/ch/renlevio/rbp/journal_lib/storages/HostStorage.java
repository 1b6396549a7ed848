package ch.renlevio.rbp.journal_lib.storages;

import android.content.Context;

import ch.renlevio.rbp.journal_lib.R;
import ch.renlevio.rbp.journal_lib.models.HostModel;
import ch.renlevio.ws.rbp_journal_offline.Host;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the host list in memory and persists it as a serialized object file in app-private
 * storage.
 */
public class HostStorage {

	protected static final String HOSTS_FILENAME = "hosts.obj";
	
	private List<HostModel> hosts;
	private Context androidContext;
	
	public HostStorage(Context androidContext) {
		hosts = new ArrayList<HostModel>();
		this.androidContext = androidContext;
		init();
		// Falls back to a single default host when nothing was loaded from the file.
		if(hosts.size() == 0) {
			hosts.add(new HostModel("pp.journal.example", androidContext.getString(R.string.default_host)));
		}
	}
	
	private void init() {
		
		File file = androidContext.getFileStreamPath(HOSTS_FILENAME);
		if(file.exists()) {
		
			try (FileInputStream fis = androidContext.openFileInput(HOSTS_FILENAME);
				ObjectInputStream ois = new ObjectInputStream(fis)) {
				
				List<HostModel> hostList = (ArrayList<HostModel>)ois.readObject();
	
				for(HostModel host : hostList) {
					hosts.add(host);
				}
			}
			catch(Exception x) {
				x.printStackTrace();
			}
		}
	}

	public void fill(List<Host> wsHosts) {

		// An empty server list keeps the current hosts instead of wiping them.
		if(wsHosts.size() > 0) {
			hosts.clear();
			for(Host wsHost : wsHosts) {
				hosts.add(new HostModel(wsHost.getName(), wsHost.getUrl(), wsHost.getIsDevelopmentServer()));
			}
		}
	}
	
	/**
	 * Saves the hosts to the file system
	 * 
	 */
	public void save() {
		
	    try {
	    	FileOutputStream fos = androidContext.openFileOutput(HOSTS_FILENAME, Context.MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(hosts);
			oos.close();
	    }
	    catch(Exception x) {
	    	x.printStackTrace();
	    }
	}

	/**
	 * Returns a list of hosts.
	 * If validate is set, development hosts which don't respond with HTTP 200 are left out,
	 * and the list is empty without an internet connection.
	 */
	public List<HostModel> getAll(boolean validate) {

		List<HostModel> list = null;
		// Development hosts are probed over the network, so this call blocks for up to the 12 s
		// connect and 12 s read timeouts per host.
		if(true == validate) {
			list = new ArrayList<HostModel>();

			if(ch.renlevio.rbp.journal_lib.Context.getInstance().hasInternetConnection()) {
				for(HostModel h : hosts)
				{
					try
					{
						if(h.getIsDevelopment())
						{
							URL url = new URL(h.getURL());
							HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
							urlc.setRequestProperty("User-Agent", "Android Application:");
							urlc.setRequestProperty("Connection", "close");
							urlc.setConnectTimeout(12000); 
							urlc.setReadTimeout(12000);
							try {
								urlc.connect();
								if (urlc.getResponseCode() == HttpURLConnection.HTTP_OK) 
								{
								    list.add(h);
								}
							} finally {
								urlc.disconnect();
							}
						}
						else 
						{
							list.add(h);
						}
					}
					catch (Exception e)
					{
					}
				}
			}
		} else {
			// Returns the live internal list, not a copy.
			list = this.hosts;
		}
		return list;
	}
	
	/**
	 * Gets a Host by name
	 * @param name
	 * @return Host
	 */
	public HostModel getByName(String name) {
		for(HostModel h : this.hosts){
			if(h.getName().equals(name)){
				return h;
			}
		}
		return null;
	}
	
	/**
	 * Gets a Host by url
	 * @param url
	 * @return Host
	 */
	public HostModel getByUrl(String url) {
		for(HostModel h : this.hosts){
			if(h.getURL().equals(url)
					|| h.getURL().replaceAll("([^a-zA-Z0-9])", "").equals(url)){
				return h;
			}
		}
		return null;
	}
}

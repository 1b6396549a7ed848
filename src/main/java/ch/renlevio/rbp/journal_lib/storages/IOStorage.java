/*
 * Holds the app's working folders: a base folder on external storage, a tmp subfolder for
 * temporary files and a media folder for each user and environment. A single instance is built by
 * init(Context) and shared through getInstance, which returns null until init has run.
 */
package ch.renlevio.rbp.journal_lib.storages;

import android.os.Environment;

import ch.renlevio.rbp.journal_lib.Context;

import java.io.File;
import java.io.IOException;

public class IOStorage {

	protected static IOStorage instance = null;
	private Context context = null;
	private File tmpPath = null;
	private File mediaPath = null;
	private File appPath = null;
	protected IOStorage(Context c) {
		context = c;
		this.appPath = new File(getAppPath());
		if(!this.appPath.exists()) {
			this.appPath.mkdirs();
		}
		
		this.tmpPath = new File(this.appPath.getAbsolutePath() + "/tmp");
		if(!this.tmpPath.exists()) {
			this.tmpPath.mkdirs();
		}

		if(mediaPath == null) {
			// For example, username "u1" with environment postfix "-test" gives
			// appPath/u1-test/media, which keeps media apart per user and environment.
			mediaPath = new File(this.appPath.getAbsolutePath()+"/"+context.getUser().getUsername() +context.getEnvironmentPostfix()+ "/media");
			
			if(false == mediaPath.exists()) {
				mediaPath.mkdirs();
			}
		}
	}

	public static String getAppPath() {
		return Environment.getExternalStorageDirectory() + "/Acme/journal";
	}
	
	public static void init(Context c) {
		instance = new IOStorage(c);
	}
	
	public static IOStorage getInstance() {
		return instance;
	}

	public File getMediaPath() {
		return mediaPath;
	}

	/**
	 * File.createTempFile needs a prefix of at least three characters, and a null postfix becomes
	 * ".tmp". Files are created in tmpPath.
	 */
	public File createTempFile(String prefix, String postfix) throws IOException {
		return File.createTempFile(prefix, postfix, tmpPath); 
	}
	
	public File createTempFile() throws IOException {
		return createTempFile("acme", null);
	}

	public void reset(){
		mediaPath.delete();
		mediaPath.mkdirs();
	}
}

/*
 * Holds the app-wide session state behind one static instance that createInstance builds and
 * logout discards. createInstance reads saved credentials from shared preferences and, when
 * auto-login is on, calls login. login either verifies the user remotely through a Synchronizer
 * and saves the credentials, or rebuilds the user from preferences; both paths end in loginAs,
 * which opens a per-user database and initialises IOStorage. The storage accessors each create one
 * storage object per Context on first use and pass it this Context. Connectivity and SD-card state
 * are read live from the platform and forwarded to optional listeners.
 */
package ch.renlevio.rbp.journal_lib;

import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import ch.renlevio.rbp.journal_lib.listeners.OnCardChangedListener;
import ch.renlevio.rbp.journal_lib.listeners.OnConnectionChangedListener;
import ch.renlevio.rbp.journal_lib.models.HostModel;
import ch.renlevio.rbp.journal_lib.models.UserModel;
import ch.renlevio.rbp.journal_lib.storages.DefinitionStorage;
import ch.renlevio.rbp.journal_lib.storages.EntryDataStorage;
import ch.renlevio.rbp.journal_lib.storages.EntryMapMarkerStorage;
import ch.renlevio.rbp.journal_lib.storages.EntryMapStorage;
import ch.renlevio.rbp.journal_lib.storages.EntryStorage;
import ch.renlevio.rbp.journal_lib.storages.HostStorage;
import ch.renlevio.rbp.journal_lib.storages.IOStorage;
import ch.renlevio.rbp.journal_lib.storages.MapMarkerStorage;
import ch.renlevio.rbp.journal_lib.storages.MapStorage;
import ch.renlevio.rbp.journal_lib.storages.MapTileStorage;
import ch.renlevio.rbp.journal_lib.storages.MediaStorage;
import ch.renlevio.rbp.journal_lib.storages.ProjectStorage;
import ch.renlevio.rbp.journal_lib.storages.PropertyStorage;

import org.acra.ACRA;
import org.acra.ErrorReporter;

public class Context {
	private static Context instance = null;

	//signals for intent results
	public static final int INTENT_RESULT_LOGOUT = 100001;
	public static final int INTENT_RESULT_LOGIN = 100002;
	public static final int INTENT_RESULT_OK = 100003;
	public static final int INTENT_RESULT_CANCEL = 100004;
	public static final int INTENT_RESULT_RELOAD = 100005;
	
    public static final String PREFERENCES_FILENAME = "journal";
    public static final String PREFERENCES_USERNAME = "username";
    public static final String PREFERENCES_PASSWORD = "password";
    public static final String PREFERENCES_FIRSTNAME = "firstname";
    public static final String PREFERENCES_LASTNAME = "lastname";
    public static final String PREFERENCES_PERSIST = "autologin";
    public static final String PREFERENCES_HOST = "host";
    public static final String PREFERENCES_IS_ADMIN = "IS_ADMIN";

    private Database storage = null;
    /**
     * androidContext must be assigned before host() runs, because host() builds HostStorage from
     * it on first use. Field initialisers have already run at this point, so currentUser exists
     * and can take the default host looked up by the URL in the default_host resource.
     */
    public Context(android.content.Context context) {
    	androidContext = context;
    	
    	defaultHost = host().getByUrl(context.getString(R.string.default_host));
    	currentUser.setHost(defaultHost);
    }
    /**
     * The previous database is closed before it is replaced, so switching users leaves only one
     * database open.
     */
    private void setDatabase(String dbPath) {
    	if (storage != null) storage.close();
    	storage = new Database(androidContext, dbPath);
    }    
    private android.content.Context androidContext = null;
    /**
     * Static, so it is shared by every Context and survives logout; it keeps the android context
     * of whichever instance first called host().
     */
    private static HostStorage hostStorage = null;
    
    private UserModel currentUser = new UserModel();
    private boolean isLoggedIn = false;
    private HostModel defaultHost = null;
    private boolean initWSCall=false;
    private String requiredUpdateUrl = null;
    
    /**
     * Static and true at class load; it is never reset by creating a new instance.
     */
    private static boolean needsSynchronize =true;
    public static boolean needsSynchronize() {
    	return needsSynchronize;
    }
    public static void setNeedsSynchronize(boolean c) {
    	needsSynchronize = c;
    }
    
	/**
	 * Replaces any existing instance without closing its database. The update-link lookup may
	 * contact the network before any user is logged in, so it uses the default host unless it is
	 * changed later.
	 */
	public static Context createInstance(android.content.Context context) throws Exception {
		//create new instance
		instance = new Context(context);

        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILENAME, android.content.Context.MODE_PRIVATE);
        
        //get login credentials from preferences
        String username =  preferences.getString(PREFERENCES_USERNAME, null);
        String password = preferences.getString(PREFERENCES_PASSWORD, null);
		String hostName = preferences.getString(PREFERENCES_HOST, null);
		boolean isAdmin = preferences.getBoolean(PREFERENCES_IS_ADMIN, false);
		
		instance.getRequiredMarketUpdateLink();

        // hostName may be null or unknown; a null host is later replaced by defaultHost inside
        // login.
        HostModel host = instance.host().getByName(hostName);
        
        boolean persist = preferences.getBoolean(PREFERENCES_PERSIST, false);
    	// Auto-login needs both a saved username and the saved persist flag. It uses the short
    	// login overload, so there is no remote check and the password is taken as saved.
    	if (username != null && true == persist) {
	        //login
    		instance.login(username, password, host);    	
	        // The admin flag is applied only after login, so loginAs has already chosen whether to
	        // open a database using the model built without it.
	        if (true == isAdmin) {
	        	instance.currentUser.setIsAdmin(true);
	        }
    	}
    	else if (host != null){
    		// Without auto-login, the saved host is still preselected on the default user.
    		instance.getUser().setHost(host);
    	}
    	    	
    	//return instance
    	return instance;
	  }
    
    /**
     * The network is queried until one call succeeds. After that initWSCall stays true and the
     * cached value is returned, even when it is null. A failure or a missing connection leaves
     * initWSCall false, so the next call retries.
     */
    public String getRequiredMarketUpdateLink() {
    	if (initWSCall == false) {
    	if (hasInternetConnection()) {
			try {
				requiredUpdateUrl = createSynchronizer().getRequiredMarketUpdateLink();
				initWSCall = true;
			} catch (Exception x) {
				x.printStackTrace();
			}
    	}
    	}
    	return requiredUpdateUrl;
    }
    
    
    private OnConnectionChangedListener onConnectionChangedListener = null;
    public void setOnConnectionChangedListener(OnConnectionChangedListener l) {
    	onConnectionChangedListener = l;
    }
    
    private OnCardChangedListener onCardChangedListener = null;
    public void setOnCardChangedListener(OnCardChangedListener l) {
    	onCardChangedListener = l;
    }
    
	/**
	 * @return the androidContext
	 */
	public android.content.Context getAndroidContext() {
		return androidContext;
	}
	
	/**
	 * @return the currentUser
	 */
	public UserModel getUser() {
		return currentUser;
	}
	
	public String getPackageName() {
		return getAndroidContext().getPackageName();
	}
	
	/**
	 * Falls back to "-1" when the package manager cannot find this package; getBuildCode and
	 * getAppName use the same fallback.
	 */
	public String getAppVersion() {
		String version = "-1";
		try {
			version = getAndroidContext().getPackageManager().getPackageInfo(
					getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		return version;
	}

	public Integer getBuildCode() {
		Integer buildCode = -1;
		try {
			buildCode = getAndroidContext().getPackageManager().getPackageInfo(
					getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		return buildCode;
	}
	
	public String getAppName() {
		String appName = "-1";

		try {
			PackageManager pm = getAndroidContext().getPackageManager();
			ApplicationInfo ai = pm.getApplicationInfo(getPackageName(), 0);
			appName = pm.getApplicationLabel(ai).toString();
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		return appName;
	}

	/**
	 * Shorthand for a local login: no remote check, and persist false.
	 */
	public void login(String username, String password, HostModel host) throws Exception {
		login(username, password, host, false, false);
	}
	/**
	 * A null host falls back to defaultHost before anything else, so host is non-null in both
	 * branches below.
	 */
	public void login(String username, String password, HostModel host, boolean checkLogin, boolean persist) throws Exception {
		UserModel newUserModel = new UserModel();

		if (host == null) {
			host = defaultHost;
		}
		
		// A remote check keeps its synchronizer in sync, so getSynchronizer reuses it afterwards.
		// A null user model means the check failed, and the synchronizer's stored error is thrown.
		if (true == checkLogin) {
			//check remote login
			sync = createSynchronizer(host);
			newUserModel = sync.checkLogin(username, password);
			
			if (newUserModel == null) {
				throw sync.getError();
			}
			else {
		        SharedPreferences.Editor preferencesEditor = androidContext.getSharedPreferences(PREFERENCES_FILENAME, android.content.Context.MODE_PRIVATE).edit();
		        preferencesEditor.putString(PREFERENCES_USERNAME, username);
		        preferencesEditor.putString(PREFERENCES_PASSWORD, password);
		        preferencesEditor.putString(PREFERENCES_FIRSTNAME, newUserModel.getFirstname());
		        preferencesEditor.putString(PREFERENCES_LASTNAME, newUserModel.getLastname());
		        preferencesEditor.putString(PREFERENCES_HOST, host.getName());
		        // Admins never get auto-login: an admin logging in with persist true still saves
		        // false.
		        preferencesEditor.putBoolean(PREFERENCES_PERSIST, newUserModel.getIsAdmin() ? false : persist);
		        preferencesEditor.putBoolean(PREFERENCES_IS_ADMIN, newUserModel.getIsAdmin());
		        preferencesEditor.commit();				
			}
		}
		else {
			//read firstname and lastname from preferences
	        SharedPreferences preferences = androidContext.getSharedPreferences(PREFERENCES_FILENAME, android.content.Context.MODE_PRIVATE);
	        String firstname =  preferences.getString(PREFERENCES_FIRSTNAME, null);
	        String lastname = preferences.getString(PREFERENCES_LASTNAME, null);
	        
	        newUserModel.setUsername(username);
	        newUserModel.setPassword(password);
	        newUserModel.setFirstname(firstname);
	        newUserModel.setLastname(lastname);
	        
	        newUserModel.setPersist(persist);
		}

		//set provided host
		newUserModel.setHost(host);
		
        //activate provided user model
        loginAs(newUserModel);
	}
	/**
	 * Admins get no database and IOStorage is not initialised for them, so getDB keeps whatever
	 * was set before. The database name is "DB_" plus username plus the host postfix, e.g. user u1
	 * on the default host gives "DB_u1". IOStorage.init runs after setDatabase so it sees the new
	 * database.
	 */
	public void loginAs(UserModel user) {
		currentUser = user;
		
		//init database
		if (false == currentUser.getIsAdmin()) {
			setDatabase("DB_" + currentUser.getUsername() + getEnvironmentPostfix());
			IOStorage.init(this);
		}
		
		isLoggedIn = true;
	}
	public boolean isLoggedIn() {
		return isLoggedIn;
	}

	
    /**
     * Does nothing when no listener is set; otherwise it passes the current connection state.
     */
    public void connectivityChanged() {
    	if (onConnectionChangedListener != null)
    		onConnectionChangedListener.onChangeInternetConnection(hasInternetConnection());
    }
    public void sdCardChanged() {
    	if (onCardChangedListener != null)
    		onCardChangedListener.onChangeSDCardState(isSDCardPresenting());
    }  
    
    /**
     * Set only by a checked login and returned by getSynchronizer; the creating methods do not
     * store what they return.
     */
    private Synchronizer sync = null;
    public Synchronizer createSynchronizer(HostModel host) throws Exception {
    	sync = null;
    	return new Synchronizer(this, host);
    }
    
    /**
     * create a new synchronizer depending on the currently logged in user
     */
    public Synchronizer createSynchronizer() throws Exception {
    	if (false == hasInternetConnection()) {
    		throw new Exception(androidContext.getString(R.string.no_internet_connection)); 
    	}
    	
    	HostModel h = defaultHost;
    	if (getUser() != null) {
    		h = getUser().getHost();
    	}
    	
    	return createSynchronizer(h);
    }
    
    /**
     * Returns the synchronizer from the last checked login if there is one. Otherwise every call
     * builds a fresh synchronizer, which also requires a connection.
     */
    public Synchronizer getSynchronizer() throws Exception {
    	if (sync == null)
    		return createSynchronizer();
    	return sync;
    }
    
    public Database getDB() {
    	return storage;
    }

    public IOStorage IO() {
    	return IOStorage.getInstance();
    }
    
    private ProjectStorage projectStorage = null;
    /**
     * Created on first call and reused for the life of this Context; the other storage accessors
     * below follow the same pattern. After logout and createInstance they start fresh.
     */
    public ProjectStorage project() {
    	if (projectStorage == null)
    		projectStorage = new ProjectStorage(this);
    	return projectStorage;
    }
    
    private DefinitionStorage definitionStorage = null;
    public DefinitionStorage definition() {
    	if (definitionStorage == null)
    		definitionStorage = new DefinitionStorage(this);
    	return definitionStorage;
    }
    
    private EntryStorage entryStorage = null;
    public EntryStorage entry() {
    	if (entryStorage == null)
    		entryStorage = new EntryStorage(this);
    	return entryStorage;
    }
   
    private PropertyStorage propertyStorage = null;
    public PropertyStorage property() {
    	if (propertyStorage == null)
    		propertyStorage = new PropertyStorage(this);
    	return propertyStorage;
    }
    
    private EntryDataStorage entryDataStorage = null;
    public EntryDataStorage entryData() {
    	if (entryDataStorage == null)
    		entryDataStorage = new EntryDataStorage(this);
    	return entryDataStorage;
    }
    
    private MediaStorage mediaStorage = null;
    public MediaStorage media() {
    	if (mediaStorage == null)
    		mediaStorage = new MediaStorage(this);
    	return mediaStorage;
    }
    
    private EntryMapStorage entryMapStorage = null;
    public EntryMapStorage entryMap() {
    	if (entryMapStorage == null)
    		entryMapStorage = new EntryMapStorage(this);
    	return entryMapStorage;
    }
    
    private MapStorage mapStorage = null;
    public MapStorage map() {
    	if (mapStorage == null)
    		mapStorage = new MapStorage(this);
    	return mapStorage;
    }
    
    private MapTileStorage mapTileStorage = null;
    public MapTileStorage mapTile() {
    	if (mapTileStorage == null)
    		mapTileStorage = new MapTileStorage(this);
    	return mapTileStorage;
    }
    
    private MapMarkerStorage mapMarkerStorage = null;
    public MapMarkerStorage mapMarker() {
    	if (mapMarkerStorage == null)
    		mapMarkerStorage = new MapMarkerStorage(this);
    	return mapMarkerStorage;
    }
    
    private EntryMapMarkerStorage entryMapMarkerStorage = null;
    public EntryMapMarkerStorage entryMapMarker() {
    	if (entryMapMarkerStorage == null)
    		entryMapMarkerStorage = new EntryMapMarkerStorage(this);
    	return entryMapMarkerStorage;
    }
    
    /**
     * Unlike the other storages it is static and built from the android context rather than from
     * this Context.
     */
    public HostStorage host() {
    	if (hostStorage == null)
    		hostStorage = new HostStorage(androidContext);
    	return hostStorage;
    }
    
    /**
     * Counts as connected only when an active network exists and reports both available and
     * connected; no connectivity service or no active network gives false.
     */
    public boolean hasInternetConnection() {
    	boolean connected = false;

    	ConnectivityManager cm = (ConnectivityManager) androidContext.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
    	if (cm!=null) {
	    	NetworkInfo info = cm.getActiveNetworkInfo();
	    	if (info != null) {
	    		if (info.isAvailable() && info.isConnected()) {
	    			connected = true;
	    		}
	    		
	    		else {
	    			connected = false;
	    		}
	    	}
    	}
    	
    	return connected;
    }
    
    /**
     * Only the fully mounted state counts, so media mounted read-only or absent gives false.
     */
    public boolean isSDCardPresenting() {
    	boolean presenting = false;
    	String state = Environment.getExternalStorageState();

    	if (Environment.MEDIA_MOUNTED.equals(state)) {
    		presenting = true;
    	}
    	else {
    		presenting = false;
    	}
    	
    	return presenting;
    }

    /**
     * Needs the user's host set. Returns "" for the default host or an empty URL. Any other URL
     * has every non-alphanumeric character removed so it fits in a database name, e.g. "a-b.c/d"
     * becomes "abcd".
     */
    public String getEnvironmentPostfix() {
    	String url = getUser().getHost().getURL();

    	return(
    		getUser().getHost() != null &&
    		url.length() > 0 &&
    		getUser().getHost().getURL().equals(defaultHost.getURL()) == false
    	) ? url.replaceAll("([^a-zA-Z0-9])", "") : "";
    }
    
    /**
     * send error report including the current host and user
     */
    public void reportMyError (Throwable x) {
    	// The host URL and username are attached as custom report data before ACRA handles the
    	// exception.
    	ErrorReporter r = ACRA.getErrorReporter();
    	
    	UserModel currentUser = getUser();
    	if (currentUser != null) {
        	if (currentUser.getHost() != null)
        		r.putCustomData("orbpHost", currentUser.getHost().getURL());
        	
        	r.putCustomData("orbpUser", currentUser.getUsername());
    	}
    	else {
    		r.putCustomData("orbpUser", "no user model");
    	}
    	
        r.handleException(x);    	
    }
    
	/**
	 * Null before createInstance and again after logout.
	 */
	public static Context getInstance() {
		return instance;
	}
	/**
	 * Only the password and the autologin flag are removed; username, host, names and the admin
	 * flag stay in preferences. The database is closed before the instance is dropped.
	 */
	public static void logout(android.content.Context context) {
		if (instance != null) {
	        SharedPreferences.Editor preferencesEditor = context.getSharedPreferences(Context.PREFERENCES_FILENAME, android.content.Context.MODE_PRIVATE).edit();
	        preferencesEditor.remove(PREFERENCES_PASSWORD);
	        preferencesEditor.remove(PREFERENCES_PERSIST);
	        preferencesEditor.commit();
	        
			if (instance.getDB() != null) instance.getDB().close();
			instance = null;
		}
	}
	
	/**
	 * tell your android context to report this error
	 */
	public static void reportError(Throwable x) {
		// Calls through getInstance, so it needs a live instance and is not usable after logout
		// until createInstance runs again.
		Context.getInstance().reportMyError(x);
	}
}

/*
 * A process-wide singleton that brings up and manages the app's local runtime. initialize loads
 * config.txt and applies defaults, picks the port, installs an HTTP cache and a cookie handler,
 * and starts a WebServer with asset, auth, content, media and file route handlers. bootstrapUser
 * downloads and installs the user's database, verifies content keys and runs the first syncs,
 * while syncUser upgrades an existing database and reloads the content keys. Other methods start
 * or stop the background service, block, unblock or log off the user, and wipe local data,
 * reloading the browser shell's WebView on its UI thread. initialize must run first, because it
 * sets the shared context and the server that the later calls use.
 */
package com.elvonia.core.bridge;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.http.HttpResponseCache;
import android.preference.PreferenceManager;
import android.util.Log;

import com.elvonia.handlers.ContentApiHandler;
import com.elvonia.handlers.MediaFileHandler;
import com.elvonia.core.CoreApplication;
import com.elvonia.core.SyncController;
import com.elvonia.core.assets.AssetRequestHandler;
import com.elvonia.core.db.DatabaseManager;
import com.elvonia.core.keystore.LocalKeyStore;
import com.elvonia.core.webshell.BrowserShell;
import com.elvonia.core.webshell.ThreadLocalCookieManager;
import com.elvonia.core.worker.BackgroundWorker;
import com.elvonia.crypto.CryptoFactory;
import com.elvonia.crypto.CryptoUtils;
import com.elvonia.data.GroupRelations;
import com.elvonia.data.ObjectHandler;
import com.elvonia.download2.ApiResult;
import com.elvonia.download2.AppConfig;
import com.elvonia.download2.AppConstants;
import com.elvonia.download2.DatabaseSchema;
import com.elvonia.download2.FileManager;
import com.elvonia.download2.HttpHelper;
import com.elvonia.server.handlers.FileRequestHandler;
import com.elvonia.server.handlers.LocalAuthHandler;
import com.elvonia.app.FileUtils;
import com.elvonia.app.LogHolder;
import com.elvonia.app.WebServer;
import com.elvonia.sync2.SyncManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CoreBootstrap 
{

	/**
	 * Created on the first call to getInstance.
	 */
	private static CoreBootstrap instance;
	/**
	 * Static and set by initialize. Every method that uses it needs initialize to have run.
	 */
	private static  Context appContext;
	private WebServer webServer;
	private BackgroundWorker backgroundWorker;
	private CookieManager cookieManager ;

	private final int defaultPort = 9999;
	/**
	 * Replaced by the config value application_port when that parses to 0..65535.
	 */
	public  int port = defaultPort;
	/**
	 * Read by BridgeRequestTask to decide whether to show its progress dialog.
	 */
	private boolean bootstrapped = false;
	private String progressMessage = ""; 
	private static String logTag = "MobilePlatform";

	private boolean serviceRequested = false;
	/**
	 * These flags are only recorded here and exposed through getters.
	 */
	private boolean jobRequested = false;
	
	public CoreBootstrap()
	{
		
	}
	private boolean startServer()
	{
		try
		{
			// The document root is stored by initialize before the server is started.
			if (getDocumentRoot().length() == 0 )
			{
				LogHolder.getLogger().logger().error("Document root is empty");
				return false;
			}
			
			String encryptList = "";

			// configureDefaults sets this key during initialize, so it normally holds the media
			// extension pattern.
			if ( AppConfig.getInstance().get("encryptedfilelist") != null )
				encryptList = AppConfig.getInstance().get("encryptedfilelist");

			// All five handlers are registered before start().
			webServer = new WebServer(null,port,getDocumentRoot(),encryptList,"");
			webServer.addRouteHandler(new AssetRequestHandler());
			webServer.addRouteHandler(new LocalAuthHandler());
			webServer.addRouteHandler(new ContentApiHandler());
			webServer.addRouteHandler(new MediaFileHandler());
			webServer.addRouteHandler(new FileRequestHandler());
			webServer.start();
			return true;
		}
		catch (Exception exp)
		{
			LogHolder.getLogger().logger().error("Error occurred while starting the server"+exp.getMessage());
			return false;
		}
	}
	
	private void storeDeviceIp()
	{
		String privateIp = LogHolder.getLogger().settings().getDeviceIp();
		AppConfig.getInstance().set("privateip", privateIp);
	}
	private void storeLocalDomain()
	{
		AppConfig.getInstance().set("LOCALDOMAIN", "http://localhost:"+webServer.getPort());
	}

    public static CoreBootstrap getInstance()
    {
        if (instance == null)
        {
            instance = new CoreBootstrap();
        }

        return instance;
    }

    private void installHttpCache(Context context)
	{
		try 
		{
		    // The cache is 10 * 1024 * 1024 = 10485760 bytes.
		    long httpCacheSize = 10 * 1024 * 1024; // 10 MiB
		    File httpCacheDir = new File(context.getApplicationContext().getCacheDir(), "http");
		    HttpResponseCache.install(httpCacheDir, httpCacheSize);
		}
		catch (Exception e) 
		{
			LogHolder.getLogger().logger().error("Error occurred while adding cache dir"+e.getMessage());
		}
    }
	
	private boolean downloadDatabase( String uid , String groups)
	{

		// The archive name swaps ".db" for ".zip" in the database name, e.g. "app.db" becomes
		// "app.zip" in the download directory.
		String downloadfile_path = AppConstants.StoragePaths.getDownloadDirectory() + File.separator + DatabaseManager.databaseName.replace(".db",".zip");
			
		String databaseVersion = LogHolder.getLogger().settings().getDatabaseVersion();

		// The version held in settings is preferred, and the config value is used only when that
		// is empty.
		if ( databaseVersion.length() <= 0 )
			databaseVersion = AppConfig.getInstance().get("database_version");

		String database_url = AppConstants.ApiUrls.downloadUserMetaUrl +
				"&uid=" +  uid + "&version="+ databaseVersion;

		if ( groups.length() > 0)
			database_url += "&groups=" + groups.replace("[","").replace("]","").replace("\"","");

		HttpHelper helper = new HttpHelper();
		ApiResult dbproperty = ApiResult.empty();

		dbproperty = helper.rangeDownload(database_url, downloadfile_path );

		boolean databaseDownloaded = false;

		// Both 200 and 206 count as a successful download.
		if ( dbproperty.getStatusCode() == 200 || dbproperty.getStatusCode() == 206 )
			databaseDownloaded = true;

		if ( ! databaseDownloaded)
			return databaseDownloaded;

		try
		{
			String downloadPath = AppConstants.StoragePaths.getDownloadDirectory();
			// The archive is unpacked into the download directory, and the first ".db" file found
			// there is loaded into the database.
			FileUtils.unzip(downloadfile_path,downloadPath);
			File datafile = FileUtils.findFirstFile(downloadPath,".db");
			
			InputStream istream = new FileInputStream(datafile);
			DatabaseManager.getInstance().loadFromStream(istream);
			
			// The schema is upgraded from the configured version v to v+1, e.g. 3 to 4.
			int previousVersion = Integer.parseInt(AppConfig.getInstance().get("database_version"));
			DatabaseSchema.upgradeDatabase(previousVersion,previousVersion + 1);
			
			// The whole download directory, archive and extracted files included, is deleted
			// before the database is closed.
			FileManager.deletePath(downloadPath);
			DatabaseManager.getInstance().close();
			return true;
		 }
		 catch (Exception e) 
		 {
			LogHolder.getLogger().logger().error("Error occurred while saveUserObject"+e.getMessage());
		 }
		return false;
	}

	private boolean verifyKeys(String key, String algo)
	{
		try
		{
			// Both values are decrypted with LocalKeyStore before the setting is stored. Any
			// exception yields false.
			return ObjectHandler.updateSetting(LocalKeyStore.decrypt(key),LocalKeyStore.decrypt(algo));
		}
		catch (Exception e)
		{

		}

		return false;
	}

	private void storeDocumentRoot(String path)
	{
        AppConfig.getInstance().set("documentroot",path);
	}

	private static void configureDefaults()
	{
		AppConfig.getInstance().set("resource_encrypt","true");
		// The values are regular expressions of file extensions that the server and the handlers
		// read from the config.
		AppConfig.getInstance().set("encryptedfilelist","(.*)(\\.ts|\\.mp4|\\.mp3|\\.png|\\.jpeg|\\.jpg|\\.toc|\\.txt|\\.quiz|\\.page|\\.zip|\\.cid|\\.m3u8)");
		AppConfig.getInstance().set("appencryptedfilelist",
				(AppConfig.getInstance().get("isappencrypted").equals("true") ? "(.*)(\\.css|\\.js|\\.html)" : ""));
		AppConfig.getInstance().set("isappauthendicationenabled","true");
		AppConfig.getInstance().set("downloadfilelist","(.*)(\\.png|\\.jpeg|\\.jpg|\\.gif)");
		AppConfig.getInstance().set("medialist","(.*)(\\.ts|\\.mp3|\\.mp4|\\.emp4|\\.png|\\.jpeg|\\.jpg)");
		// Needs appContext, so this works only after initialize has assigned it.
		AppConfig.getInstance().set("package",appContext.getPackageName());
		AppConfig.getInstance().set("datadir", appContext.getApplicationInfo().dataDir );
	}

	private void initCoreComponents()
	{
		// The worker is created once and becomes LogHolder's logger, which later
		// LogHolder.getLogger() calls rely on.
		if (backgroundWorker == null)
		{

			backgroundWorker = new BackgroundWorker(appContext);
			LogHolder.setLogger(backgroundWorker);
		}
	}

    private void installCookieManager()
    {
        ThreadLocalCookieManager manager = new ThreadLocalCookieManager();
        // The handler becomes the JVM-wide default, and a reference is kept so clearCookies can
        // empty it.
        CookieHandler.setDefault(manager);
        cookieManager = manager;
    }
   
    public String bootstrapUser(String json)
    {
		String errorMessage = "Input json is empty";

        // Empty input returns a failed status with "Input json is empty".
        if ( json.length() > 0 )
        {
		    try
		    {
				JSONObject inputJson = new JSONObject(json);

				// The document root and the caches are deleted before the new database is fetched.
				resetCache();
				boolean isDownloadStarted = false;

				String groups = inputJson.getString("groups");
				isDownloadStarted = downloadDatabase(inputJson.getString("uid"),groups);

				if ( isDownloadStarted )
				{
					ObjectHandler.registerCronJob(inputJson.getString("uid"));

					String deviceKey = LogHolder.getLogger().settings().getDeviceKey();

					if ( deviceKey.length() > 0 )
					{
						// A single-quoted key object is encrypted with the master key at 256 and
						// saved as the license. A failed save is only printed and does not stop
						// bootstrap.
						String deviceString = "{'key':'" + deviceKey + "'}";
						String secretKey = CryptoUtils.getMasterKey();
						String Base64Cipher = CryptoUtils.encryptString(secretKey, 256, deviceString);

						try
						{
							ObjectHandler.saveObject("license", "lic-123", "content", Base64Cipher);
						} catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}

				boolean isVerifiedKey = false;

				if ( isDownloadStarted )
				{
					// An empty key_url selects local verification by username, and otherwise the
					// keys are fetched remotely by uid.
					if (AppConfig.getInstance().get("key_url").length() <= 0)
					{
						isVerifiedKey = verifyLocalKey(inputJson.getString("username"));
					}
					else
					{
						isVerifiedKey = verifyRemoteKey(inputJson.getString("uid"));
					}

					if ( isVerifiedKey )
					{
						Thread.sleep(1000);
						AppConstants.SyncFlags.deactivate();
						LogHolder.getLogger().logger().error(logTag + " bootstrapUser bootstrap Completed");
						// The completed status is written before the later sync steps run. If one
						// of them throws, the catch returns a failed status even though the flag
						// is already set.
						LogHolder.getLogger().preferences().setBootstrapStatus("completed");

						if ( ! LogHolder.getLogger().preferences().getBootstrapStatus().equalsIgnoreCase("completed"))
						{
				 			LogHolder.getLogger().preferences().setValue("cronUpdate", "completed");
						}

						LogHolder.getLogger().logger().error(logTag + " saving installl date");
						BrowserShell.storeInstallDate(CoreApplication.getAppContext());
						LogHolder.getLogger().logger().error(logTag + " bootstrapUser starting syncJob1");
						SyncManager.syncViewHistory();
						AppConstants.SyncFlags.deactivate();
						LogHolder.getLogger().logger().error(logTag + " bootstrapUser saving batch schedule");
						SyncManager.saveUserSchedule(inputJson.getString("uid"));
						SyncManager.downloadLanguages();
						AppConstants.SyncFlags.deactivate();
						setJobRequested(true);
						// Success is reported only after every sync step has returned without
						// throwing.
						return bootstrapStatusJson("Download key store success", "success");
					}
					return bootstrapStatusJson("Download key store failed", "failed");
				}
				else
				{
					// After a failed download, the database is opened again before the failed
					// status is returned.
					DatabaseManager.getInstance().open();
					LogHolder.getLogger().logger().error("bootstrapUser Database is not initialized ");
					return bootstrapStatusJson("Download user meta failed", "failed");
				}

        	}
        	catch (Exception e)
        	{
				Log.e(logTag, "Download Store Failed " + e.getStackTrace());
	    		errorMessage = "Download user meta failed";
        	}
        }

        return bootstrapStatusJson(errorMessage,"failed");
    }
    
    public String bootstrapStatusJson(String message , String status)
    {
    	// This fallback is returned only if building the JSON object throws.
    	String returnMessage = "'bootstrap_status' : 'failed' , 'bootstrap_message' : 'unknown reason'";
    	
    	try
    	{
    		JSONObject json = new JSONObject();
    		// Gives a JSON object with keys bootstrap_status and bootstrap_message, e.g. status
    		// "success" and message "Download key store success".
    		json.put("bootstrap_status",status);
    		json.put("bootstrap_message",message);
    		return json.toString();
    	}
    	catch (Exception exp)
    	{
    		
    	}
    	return returnMessage;
    }
    
    public void setBootstrapped(boolean value)
    {
    	bootstrapped = value;
    }
    public boolean initialize(Context context)
	{
        boolean status = false;

        try
		{
			// The context is stored even on a repeat call.
			appContext = context;

			// Once a server exists, later calls return true without reloading config or restarting
			// anything.
			if ( webServer != null)
				return true;

			initCoreComponents();
			InputStream configStream = appContext.getAssets().open("config.txt");
	    	AppConfig.getInstance().load(configStream);

	    	// store local settings such as encrypt list
	    	configureDefaults();

	    	LocalKeyStore.isAvailable(appContext);

	    	String documentRoot = AppConstants.StoragePaths.getDefaultDirectory();
	    	FileUtils.ensureParentDirs(documentRoot);
	    	storeDocumentRoot(documentRoot);

			String port_string = AppConfig.getInstance().get("application_port");

			if (port_string != null && port_string.length() > 0)
			{
				try
				{
					// A non-numeric value keeps the previous port, and an out-of-range value such
					// as 70000 falls back to 9999.
					port = Integer.parseInt(port_string);

					if (port < 0 || port > 65535)
						port = defaultPort;
				}
				catch (Exception exp)
				{
				}

			}

			installHttpCache(appContext);
			installCookieManager();

			// The local domain is stored only if the server started, the device IP is stored
			// either way, and the server status is returned.
			boolean serverStatus = startServer();
			if (serverStatus)
			{
				storeLocalDomain();
			}
			storeDeviceIp();
			return serverStatus;
	    }
		catch (Exception exp)
		{
			LogHolder.getLogger().logger().error("Error occurred while initialize application"+exp.getMessage());
	    }
	    // Reached only when an exception occurred, so the result is false.
	    return status;
    }
    
    public void setServiceRequested(boolean val)
    {
    	serviceRequested = val;
    }

	public boolean loadEncryptedResources()
	{
		try
		{
			// Runs only when resource_encrypt parses as true, which configureDefaults sets.
			if (AppConfig.getInstance().get("resource_encrypt") != null &&
					Boolean.parseBoolean(AppConfig.getInstance().get("resource_encrypt")) )
			{

				String keyResult = ObjectHandler.getKeyAndAlgo();
				JSONObject json = new JSONObject(keyResult);

				String key = json.getString("key");
				String algo = json.getString("algo");

				// Key and algorithm are stored encrypted under the master key. They are decrypted
				// here and installed for "content".
				key = CryptoUtils.decryptString(CryptoUtils.getMasterKey(), 256, key);
				algo = CryptoUtils.decryptString(CryptoUtils.getMasterKey(), 256, algo);

				CryptoFactory.setKeyWithAlgorithm(key, algo, "content");

				return true;
			}

		}
		catch (Exception e)
		{
			LogHolder.getLogger().logger().error("Error occurred while starting the server" + e.getMessage());
		}

		return false;
	}


    public boolean syncUser(String json)
	{
	    try
	    {
	    	if ( json.length() == 0)
	    		return false;

	    	// Needs an already ready database.
	    	if( ! isDatabaseReady())
	    		return false;

	    	// parseInt throws if the version is missing, and the outer catch then returns false.
	    	int currentVersion = Integer.parseInt(AppConfig.getInstance().get("database_version"));

	    	// close DB and perform upgrade pre set of statements
			DatabaseManager.getInstance().close();
			AppConstants.SyncFlags.deactivate();
			
	    	DatabaseSchema.upgradeDatabase(3,4);

	    	
	    	try
	    	{
	    		String cronUpdated = LogHolder.getLogger().preferences().getValue("cronUpdate");

		    	int syncType = Integer.valueOf(LogHolder.getLogger().settings().getSyncType());
		    	// When the sync type is 2, group relations are added once, and "cronUpdate" is
		    	// then marked completed so later calls skip this step. Failures here are only
		    	// logged.
		    	if (syncType == 2 && ( cronUpdated == null || ! cronUpdated.equals("completed")))    
		    	{
		    		GroupRelations.addRelationsToGroups();
		    		LogHolder.getLogger().preferences().setValue("cronUpdate", "completed");
		    	}
	    	}	
	    	catch (Exception e)
	    	{
	    		LogHolder.getLogger().logger().error("Error updating cron url " + e.getMessage());
	    	}

			// After reloading the keys, the result depends only on whether the username is found
			// in the database.
			loadEncryptedResources();
			return isUserInDb(json);
		}
	    catch (Exception e) 
		{
		    LogHolder.getLogger().logger().error("Error occurred while saveUserObject" + e.getMessage());
		    return false;
		}	
	}
	public String getDocumentRoot()
	{
		return AppConfig.getInstance().get("documentroot");
	}

	public void setJobRequested(boolean val)
    {
    	jobRequested = val;
    }

    public boolean isUserInDb(String jsonstr)
    {
    	try
    	{
    		if ( jsonstr.length() == 0 )
    		{
    			LogHolder.getLogger().logger().error("isUserExistInDB json file is empty = " + jsonstr);
    			return false;
    		}
    		// The record store returns JSON whose "user" field holds an array string. Usernames
    		// are compared ignoring case, so "Alice" matches "alice". Any parse error yields
    		// false.
    		JSONObject jsonObject = new JSONObject(jsonstr);
    		String resultStr = ObjectHandler.getObjectsOfType("user"); 
    		
    		if (resultStr.length() == 0)
    		{
    			LogHolder.getLogger().logger().error("There is no user record in DB");
    			return false;
    		}
    		

    		JSONObject result = new JSONObject(resultStr);
    		JSONArray userArr = new JSONArray(result.getString("user"));

    		for( int i =0; i < userArr.length(); i++ )
    		{
    			JSONObject jsonObj = userArr.getJSONObject(i);
    			String username = jsonObj.getString("username"); 
    			
    			if ( username.equalsIgnoreCase(jsonObject.getString("username")) )
    			{
    				return true;
    			}
    		}
    		
    	} 
    	catch (Exception e)
    	{
	

    	}
    	return false;
    }

    public int getPort()
    {
    	// Reads the port from the running server rather than from the port field.
    	return webServer.getPort();
    }
    
    public boolean verifyLocalKey( String username)
    {
    	try
    	{
			// Two freshly generated random hex values, the second cut to 16 characters, go through
			// verifyKeys. Any exception yields false.
			return verifyKeys(CryptoUtils.generateRandomKeyHex(),CryptoUtils.generateRandomKeyHex().substring(0,16));
    	}
    	catch (Exception e)
    	{
    		return false;
    	}
    }
    
    public void startBackgroundService()
    {
    	try
    	{
    		// The intent is restricted to this package and carries the action that
    		// stopBackgroundService also uses.
    		Intent serviceIntent = new Intent(appContext.getPackageName() + ".ServiceClass");
    		serviceIntent.setPackage(appContext.getPackageName());
    		serviceIntent.setAction("com.elvonia.core.START_BACKGROUND_SERVICE");
    		appContext.getApplicationContext().startService(serviceIntent);
    	}
    	catch (Exception exp)
        {
    		LogHolder.getLogger().logger().error("startService" + exp.getLocalizedMessage());
    	}
    }
    
    public boolean verifyRemoteKey( String uid)
    {
    	try
    	{
    		// key_url is expected to contain a query already, since the uid is appended with "&".
    		String url = AppConfig.getInstance().get("key_url") + "&uid=" + uid;

    		HttpHelper helper = new HttpHelper();
    		ApiResult result = ApiResult.empty();

    		result = helper.get(url);

    		// A status of 200, 206 or 302 is accepted. The body is decrypted with the master key
    		// into JSON with key and algo, which then go to verifyKeys.
    		if ( result.getStatusCode() == 200 || result.getStatusCode() == 206 || result.getStatusCode() == 302 )
    		{
    			String secretKey = CryptoUtils.getMasterKey();
    			String jsonString = CryptoUtils.decryptString(secretKey, 256, result.getBody() );
	
    			JSONObject resultJson = new JSONObject(jsonString);
    			
    			return verifyKeys(resultJson.getString("key"),resultJson.getString("algo") );
    		}
    	}
    	catch (Exception e)
    	{
    		
    	}
    	return false;
    }

    public void stopBackgroundService()
    {
    	
    	try
    	{
    		Intent serviceIntent = new Intent(appContext.getPackageName() + ".ServiceClass");
    		serviceIntent.setPackage(appContext.getPackageName());
    		serviceIntent.setAction("com.elvonia.core.START_BACKGROUND_SERVICE");
    		appContext.stopService(serviceIntent);
    	}
    	catch (Exception exp)
        {
    		LogHolder.getLogger().logger().error("stopService" + exp.getLocalizedMessage());
    		
    	}
    }

    public void setProgressMessage(String progressMessage)
    {
    	this.progressMessage = progressMessage;
    }

	public void clearCaches()
	{
		// Both directories are checked for null, since Android can return null for a cache
		// directory, for example the external one when storage is unavailable.
		if ( appContext.getApplicationContext().getExternalCacheDir() != null )
			  FileManager.deletePath(appContext.getApplicationContext().getExternalCacheDir().getAbsolutePath());

		if ( appContext.getApplicationContext().getCacheDir() != null )
			 FileManager.deletePath(appContext.getApplicationContext().getCacheDir().getAbsolutePath());
	}

	public void blockUser(String uid)
	{
		try
		{
			final String productExpiryPath = AppConstants.StoragePaths.getServerPath() + "/html/productexpiry.html";
			ObjectHandler.blockUser(uid, productExpiryPath);

			// The WebView calls are posted to its own thread, because WebView methods must run on
			// the UI thread.
			final Context shellContext = BrowserShell.getBorwserShellActivity();

			((BrowserShell)shellContext).getWebview().post(new Runnable()
			{
				public void run()
				{
					((BrowserShell) shellContext).getWebview().clearCache(true);
					((BrowserShell) shellContext).loadErrorURL(productExpiryPath);
				}

			});
		}
		catch (Exception e)
		{
			LogHolder.getLogger().logger().error(logTag + " blockUser " + e.getMessage());
		}
	}

	public void resetCache()
	{
		// Deletes the same document root that getDocumentRoot returns, then the app's cache
		// directories.
		FileManager.deletePath(AppConfig.getInstance().get("documentroot"));
		clearCaches();
	}

	public void unblockUser(String uid)
	{
		try
		{
			ObjectHandler.unblockUser(uid);
			final Context shellContext = BrowserShell.getBorwserShellActivity();

			((BrowserShell)shellContext).getWebview().post(new Runnable()
			{
				public void run()
				{
					((BrowserShell) shellContext).getWebview().clearCache(true);
					((BrowserShell) shellContext).loadDefaultUrl("");
				}

			});
		}
		catch (Exception e)
		{
			LogHolder.getLogger().logger().error(logTag + " unblockUser " + e.getMessage());
		}
	}

	public void closeDatabase()
	{
		DatabaseManager.getInstance().close();
	}

	public boolean isDatabaseReady()
	{
		return DatabaseManager.getInstance().isReady();
	}

	public void startCoreServices()
	{
		SyncController.resumeSync();
	}

	@SuppressLint("SimpleDateFormat")
	public boolean isClockInvalid()
	{
    	try
    	{
    		//Get Date from device
        	Calendar cal = Calendar.getInstance();
        	
        	SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
        	String year_current    = sdf.format(cal.getTime());

			// A device year before 2015 counts as an invalid clock, e.g. a year of 2010 returns
			// true. Parse errors return false.
			return Integer.parseInt(year_current) < 2015;
		}
		catch(Exception e)
		{
			Log.e("Download Store ", e.getMessage());
		}
		
		return false;
	}
	
	@SuppressLint("SimpleDateFormat")
	public boolean isProductExpired()
	{
    	try
    	{
    		JSONObject sync = AppConfig.getInstance().getJsonObject("sync");
    		
        	// When product_sync is false, the product never counts as expired.
        	if ( ! sync.getBoolean("product_sync"))
        		return false;
			String productExpiry = ObjectHandler.getProductExpiry();

			// Both the literal "null" and an empty or missing expiry mean the product is not
			// expired.
			if ( "null".equalsIgnoreCase(productExpiry))
				return false;
				
			if ( productExpiry == null || productExpiry.length() <= 0 )
				return false;

			Calendar cal = Calendar.getInstance();
	    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	    	
	    	String date_current    = sdf.format(cal.getTime());
	    	
	    	// Both dates are parsed with the same yyyy-MM-dd format, so times are dropped. The
	    	// product is expired on the expiry day itself and every day after it.
	    	Date expiryDate = sdf.parse(productExpiry);
	    	Date currentDate = sdf.parse(date_current);
	    	
	    	System.out.println(sdf.format(expiryDate));
			System.out.println(sdf.format(currentDate));

			if (currentDate.equals(expiryDate)
					|| currentDate.after(expiryDate))
			{
				LogHolder.getLogger().logger().error("ProductExpired");
				return true;
			}
		}
		catch(Exception e)
		{
			Log.e("isProductExpired", e.getMessage());
		}
    	
    	return false;
	}
	
	public boolean isBootstrapped()
	{
		return bootstrapped;
	}
	
	public String getProgressMessage()
	{
		return progressMessage;
	}

	public void requestServiceStart()
	{
		setServiceRequested(true);
		startBackgroundService();
	}

	public void requestJobStart()
	{
		setJobRequested(true);
		startBackgroundJob();
	}
	
	public void startBackgroundJob()
	{
		try
		{
			// Goes through getInstance rather than this, which is the same object once the
			// singleton exists.
			CoreBootstrap.getInstance().setJobRequested(true);
			CoreBootstrap.getInstance().startBackgroundService();
		}
		catch (Exception e)
		{
			LogHolder.getLogger().logger().error("startBackGroundJOB =" + e.getMessage());
		}
	}
	
	public boolean isServiceRequested()
	{
		return serviceRequested;
	}
	
	public boolean isJobRequested()
	{
		return jobRequested;
	}

	public void clearCookies()
	{
		if ( cookieManager != null )
		{
			// Empties the java.net cookie store installed by initialize and the WebView's cookies.
			// Both are cleared only if that cookie handler was installed.
			cookieManager.getCookieStore().removeAll();
			// The manager keeps its cookies in the WebView's store.
			android.webkit.CookieManager.getInstance().removeAllCookies(null);
		}
	}

	public void logOffUser()
	{
		try
		{
			LogHolder.getLogger().logger().error("Logging off User");

			// Removes the current-user record with id "1" and resets the bootstrap status before
			// the default page is reloaded.
			ObjectHandler.removeObject("currentuser","1");
			LogHolder.getLogger().preferences().setBootstrapStatus(AppConstants.BootstrapStates.readyState);

			LogHolder.getLogger().logger().error("Loading Default Url");

			final Context context = BrowserShell.getBorwserShellActivity();

			((BrowserShell)context).getWebview().post(new Runnable()
			{
				@Override
				public void run()
				{
					((BrowserShell) context).getWebview().clearCache(true);
					((BrowserShell) context).loadDefaultUrl("");
				}

			});
		}
		catch (Exception e)
		{
			LogHolder.getLogger().logger().error(logTag + " logOffUser " + e.getMessage());
		}
	}

	public boolean deleteDatabase()
	{
		try
		{
			// Wipes local state in order: stop the service, delete the documents and caches,
			// resume sync, synchronously clear shared preferences, clear the caches and cookies,
			// and cancel notifications. The WebView is reloaded last. Any exception returns false.
			stopBackgroundService();
			CoreBootstrap.getInstance().resetCache();
			CoreBootstrap.getInstance().startCoreServices();
			PreferenceManager.getDefaultSharedPreferences(CoreApplication.getAppContext()).edit().clear().commit();
			CoreBootstrap.getInstance().clearCaches();
			CoreBootstrap.getInstance().clearCookies();
			((NotificationManager)appContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();

			final Context context = BrowserShell.getBorwserShellActivity();

			((BrowserShell)context).getWebview().post(new Runnable()
			{
				@Override
				public void run()
				{
					((BrowserShell) context).getWebview().clearCache(true);
					((BrowserShell) context).loadDefaultUrl("");
				}

			});
			return true;

		}
		catch (Exception e)
		{
			LogHolder.getLogger().logger().error("deleteDatabase =" + e.getMessage());
		}
		return false;
	}
}

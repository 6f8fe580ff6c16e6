/*
 * Bridges a WebView page to native Android features. Each @JavascriptInterface method takes plain
 * strings, numbers or booleans from script and delegates to a helper such as ObjectHandler,
 * FileManager, DownloadList, CoreBootstrap, AppConfig or the logger's preferences, then returns a
 * string, number or boolean. Most failures are caught, logged through LogHolder and turned into a
 * neutral value such as "", "0", "{}", false or 0. Calls that touch views cast the stored context
 * to BrowserShell and move onto the UI thread with runOnUiThread or a WebView post, because bridge
 * methods run on a thread WebView owns rather than the UI thread. Many queueing calls end with
 * startService so the background service picks up new work, and the static methods reach the
 * context through the most recently constructed instance.
 */
package com.elvonia.core.webshell;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.app.ActivityCompat;

import com.elvonia.auth.AuthUtils;
import com.elvonia.core.CoreApplication;
import com.elvonia.core.R;
import com.elvonia.core.activity.AppRater;
import com.elvonia.core.activity.FBLoginActivity;
import com.elvonia.core.activity.GoogleLoginActivity;
import com.elvonia.core.bridge.BridgeRequestTask;
import com.elvonia.core.bridge.CoreBootstrap;
import com.elvonia.core.db.DatabaseManager;
import com.elvonia.core.notify.NotificationHelper;
import com.elvonia.core.peer.PeerDevice;
import com.elvonia.core.peer.PeerManager;
import com.elvonia.core.permission.PermissionManager;
import com.elvonia.core.report.LogReporter;
import com.elvonia.core.storage.SdCardInfo;
import com.elvonia.core.utils.AppUtils;
import com.elvonia.core.utils.SmsSender;
import com.elvonia.core.utils.VideoPlayer;
import com.elvonia.core.utils.VideoRecorder;
import com.elvonia.core.voice.VoiceInput;
import com.elvonia.core.wifi.WifiHotspot;
import com.elvonia.core.wifi.WifiPeerConnector;
import com.elvonia.cron.CronJob;
import com.elvonia.cron.CronManager;
import com.elvonia.crypto.CryptoUtils;
import com.elvonia.data.FormHandler;
import com.elvonia.data.ObjectHandler;
import com.elvonia.data.PendingEventStore;
import com.elvonia.download2.ApiResult;
import com.elvonia.download2.AppConfig;
import com.elvonia.download2.CommonUtils;
import com.elvonia.download2.DownloadList;
import com.elvonia.download2.FileManager;
import com.elvonia.download2.HttpHelper;
import com.elvonia.download2.AppConstants.StoragePaths;
import com.elvonia.app.LogHolder;
import com.elvonia.app.FileUtils;
import com.elvonia.peersync.PeerSync;
import com.elvonia.sync2.QuizUtil;
import com.elvonia.sync2.SubscriptionSync;
import com.elvonia.sync2.SyncManager;
import com.elvonia.sync2.VideoViewSync;

import java.io.File;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IJavascript{
	/**
	 * Prefix placed in front of the method name in many of the error log lines below.
	 */
	private String CLASSNAME = "IJavascript";
	/**
	 * Location dialog from the last requestLocation call, kept so a second dialog is not stacked
	 * while this one is still showing.
	 */
	private AlertDialog alert;
	private Context context;
	/**
	 * Built on first use and reused, so every location dialog has the same message and buttons.
	 */
	private AlertDialog.Builder builder;
	/**
	 * The most recently constructed instance. The static bridge methods read its context, so a
	 * constructor must have run before any of them is called.
	 */
	private static IJavascript mIJavascript;

	/**
	 * Most methods later cast this context to BrowserShell or Activity, so it is expected to be
	 * the hosting activity. Registering this object as mIJavascript replaces any earlier instance
	 * seen by the static methods.
	 */
	public IJavascript(Context context)
	{
        this.context=context;
		mIJavascript = this;
	}

    /**
     * Shows a non-cancelable dialog asking the user to turn location on. "Yes" opens the system
     * location settings from the current activity and "No" only cancels the dialog. Returns early
     * while the previous dialog is still showing, and logs instead of throwing if the dialog
     * cannot be built or shown.
     */
    private void requestLocation() {
    	try{
    		if (null != alert && alert.isShowing()) return;
			if (null == builder) {
				builder = new AlertDialog.Builder(context);
				builder.setMessage("To user the share function Location needs to enabled.").setCancelable(false).setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								//Request location
								Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								CoreApplication.getActivity().startActivity(myIntent);

							}
						}).setNegativeButton("No", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						//  Action for 'NO' Button
						dialog.cancel();
					}
				});
			}
			// A new dialog is created from the cached builder on each call and stored in alert,
			// which the showing check above reads on the next call.
			alert = builder.create();
			alert.show();
    	}catch (Exception e) {
    		LogHolder.getLogger().getLog().error("requestLocation error showing location request dialog "+e.getMessage());
		}
	}

	/**
	 * Shows a short toast on the application context, so it does not depend on the activity being
	 * in front.
	 */
	@JavascriptInterface
	public void showMessage(String message) {
		Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Reports the WebView's current pixel height. Returns 0 on any failure, including a context
	 * that is not a BrowserShell or a view that is not available.
	 */
	@JavascriptInterface
	public int getWindowHeight() {
		
		try{
				return  ((BrowserShell)context).getWebview().getHeight();
		 } catch (Exception e) {
			LogHolder.getLogger().getLog().error(e.getMessage());
			return 0;
		 }
		
	}
	
	
	/**
	 * Width counterpart of getWindowHeight, with the same fallback of 0.
	 */
	@JavascriptInterface
	public  int getWindowWidth()
	{
		
		try{
		return ((BrowserShell)context).getWebview().getWidth();
	} catch (Exception e) {
		LogHolder.getLogger().getLog().error(e.getMessage());
		return 0;

	 }
}
   
	
	
	/**
	 * Writes script text into the native info log, so page messages appear beside native entries.
	 */
	@JavascriptInterface
	public void logMessage(String message) {
		try {
			LogHolder.getLogger().getLog().info(message);
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error(CLASSNAME + "logMessage"+e.getLocalizedMessage());
		}
	}
	
	@JavascriptInterface
	public void openBrowser(String url) {
		
	
    try{
    	// The trimmed, lower-cased copy is used only for the scheme test; the url passed to
    	// Uri.parse is the original text.
    	if (url.trim().toLowerCase().startsWith("http://") || url.trim().toLowerCase().startsWith("https://")) {
  		  Intent i = new Intent(Intent.ACTION_VIEW);  
  		  i.setData(Uri.parse(url));  
  		  context.startActivity(i);  
    	}else
    	{

    		AppConfig mAppConfig=AppConfig.getInstance();
    		
    		// Prefix the scheme of the API domain
    		url=mAppConfig.get("APIDOMAIN").split("//")[0]+url;
    		
    		Intent i = new Intent(Intent.ACTION_VIEW);  
    		  i.setData(Uri.parse(url));  
    		  context.startActivity(i);  
    	}
    	
    	
    	
	}catch(Exception e){
		  LogHolder.getLogger().getLog().error(e.getMessage());
	} 
	}
	
	@JavascriptInterface
	public void hideVideoView()
	{
		
		((BrowserShell)context).hideVideoView();
			
	}

	/** While set, the back key asks the page's handleBackClick() first. */
	@JavascriptInterface
	public void setCustomHistoryBack(boolean needBack) {
		((BrowserShell)context).setCustomHistoryBack(needBack);
	}
	
	/**
	 * Sends the text through SmsSender; a failure is only logged, so the script gets no signal
	 * that sending failed.
	 */
	@JavascriptInterface
	public void sendSMS(String phonenumber,String msg){
		try{
			SmsSender.sendSms(phonenumber, msg);
		}catch(Exception e){
			LogHolder.getLogger().getLog().error(CLASSNAME + "sentSMS"+e.getLocalizedMessage());
		}
		
	}
	
	/**
	 * Echoes text chosen in the page back to the user in a long toast.
	 */
	@JavascriptInterface
	public void callback(String text) {
	  Toast.makeText(CoreApplication.getAppContext(),"Selected Text: " + text, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Finishes the BrowserShell activity that hosts the page.
	 */
	@JavascriptInterface
	public void closeApplication()
	{
		try{
			((BrowserShell)context).finish();

		} catch (Exception e) {
			LogHolder.getLogger().getLog().error("Exception in closeApplication = " + e.getMessage());
		}
	}
	
	/**
	 * Sends the path to BrowserShell as an OPEN_PDF event and leaves the viewing to its
	 * handleEvents.
	 */
	@JavascriptInterface
	public void openPdf(String PDFPath)
	{
		try{
			((BrowserShell)context).handleEvents(BrowserShell.OPEN_PDF,PDFPath);

		} catch (Exception e) {
			LogHolder.getLogger().getLog().error(CLASSNAME + "openPdf" + e.getLocalizedMessage());
		}
		
	}

	@JavascriptInterface
	public void trackScreen(String screenname)
	{
	}
	
	
	
	/**
	 * Opens the system share chooser for plain text, with the title as subject and the text as
	 * body.
	 */
	@JavascriptInterface
	public void share(String title,String text) {
		try{
		 Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		 sharingIntent.setType("text/plain");
		 sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
		 sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT,text);
		 context.startActivity(Intent.createChooser(sharingIntent,"Share via"));

	} catch (Exception e) {
		  LogHolder.getLogger().getLog().error(e.getMessage());
		}
	}
	
	/**
	 * Starts recording only for paths ending in ".3gp", matched case-sensitively; other paths are
	 * logged at info level and nothing is recorded.
	 */
	@JavascriptInterface
	public void recordAudio(String filepath)
	{
		try{
			if(filepath.endsWith(".3gp"))
			{
				((BrowserShell)context).handleEvents(BrowserShell.RECORD_AUDIO,filepath);

			}
			else
			{
				LogHolder.getLogger().getLog().info("Audio Manager cannot be started. Filepath should contain .3gp Extension");
			}
		}catch(Exception e){
			LogHolder.getLogger().getLog().error(CLASSNAME + "recordAudio"+e.getLocalizedMessage());
		}
	}

	/**
	 * Pulls subscriptions from the server; any exception gives false.
	 */
	@JavascriptInterface
	public boolean updateSubscriptionFromServer() {
		try {
			return SubscriptionSync.syncSubscriptions();
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error("updateSubscriptionFromServer =" + e.getMessage());
			return false;
		}
	}

	/**
	 * An empty string is rejected before parsing. Malformed JSON or a null argument throws inside
	 * the try and also returns false.
	 */
	@JavascriptInterface
	public boolean addOrUpdateUserSubscription(String data) {
		try {
			if (data.length() <= 0) {
				LogHolder.getLogger().getLog().error("addOrUpdateUserSubscription content length zero");
				return false;
			}
			return ObjectHandler.addOrUpdateUserSubscription(new JSONObject(data));

		} catch (Exception e) {
			LogHolder.getLogger().getLog().error("addOrUpdateUserSubscription =" + e.getMessage());
			return false;
		}

	}

	/**
	 * Uses the same empty-input guard; "{}" is returned for empty or unparsable input and for any
	 * lookup failure.
	 */
	@JavascriptInterface
	public String getUserSubscription(String data) {
		try {
			if (data.length() <= 0) {
				LogHolder.getLogger().getLog().error("getUserSubscription content length zero");
				return "{}";
			}
			return ObjectHandler.getUserSubscription(new JSONObject(data));
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error("getUserSubscription = " + e.getMessage());
			return "{}";
		}

	}

	/**
	 * Switches the stored user and refreshes their data. Returns "" for a null or empty uid or
	 * when the forced subscription sync fails. Otherwise it records the uid in preferences, syncs,
	 * reads the subscription, then refreshes video view history and quizzes before returning the
	 * subscription that was read. Only JSONException is caught here, so other exceptions go back
	 * to the caller.
	 */
	@JavascriptInterface
	public String getNewUserSubscription(String uid) {
		try {

			// The lookup object is built before the uid is checked and is used only after the sync
			// succeeds.
			JSONObject obj = new JSONObject();
			obj.put("uid", uid);

			if (null == uid || uid.length() == 0) return "";

			// This writes the same preference as setUserID, so the new uid is in place before the
			// sync below runs.
			LogHolder.getLogger().getPreferences().setUserId(uid);

			if (!SubscriptionSync.syncSubscriptions(true)) return "";

			String result = ObjectHandler.getUserSubscription(obj);
			// Both refreshes run after the result has been read, so they do not change the
			// returned string.
			VideoViewSync.updateVideoViewHistory(true);
			QuizUtil.fetchQuizFromServer(true);
			return result;

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Parses the filter JSON and returns ObjectHandler's history; "" for bad JSON or any lookup
	 * failure.
	 */
	@JavascriptInterface
	public String getVideoViewHistory(String strJSON) {
		try {
			JSONObject obj = new JSONObject(strJSON);
			return ObjectHandler.getVideoViewHistory(obj);
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error("getVideoViewHistory = " + e.getMessage());
		}
		return "";
	}
	
	/**
	 * Four-argument form passes "" in place of the completed-video count.
	 */
	@JavascriptInterface
	public String getVideoViewHistoryByType(String uid,String cid,String mid, String videoType) {
		try {
			
			return ObjectHandler.getVideoViewHistoryByType(uid, cid, mid,videoType,"");
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error("getVideoViewHistory = " + e.getMessage());
		}
		
		return "";
	}
	
	/**
	 * Five-argument form passes noOfCompletedVideo through unchanged.
	 */
	@JavascriptInterface
	public String getVideoViewHistoryByType(String uid,String cid,String mid, String videoType,String noOfCompletedVideo) {
		try {
			
			return ObjectHandler.getVideoViewHistoryByType(uid, cid, mid,videoType,noOfCompletedVideo);
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error("getVideoViewHistory = " + e.getMessage());
		}
		
		return "";
	}
	
	/**
	 * Returns the viewed status for one user and video; "" on failure.
	 */
	@JavascriptInterface
	public String getVideoViewedStatus(String userId,String videoId) {
		try {
			return ObjectHandler.getVideoViewedStatus(userId,videoId);
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error("getVideoViewedStatus = " + e.getMessage());
		}
		return "";
	}
	
	/**
	 * Same empty-input guard as the subscription calls; a parse or save failure returns false.
	 */
	@JavascriptInterface
	public boolean addOrUpdateVideoViewHistory(String strJSON) {
		try {
			if (strJSON.length() <= 0) {
				LogHolder.getLogger().getLog().error("addOrUpdateVideoViewHistory content length zero");
				return false;
			}
			JSONObject obj = new JSONObject(strJSON);
			return ObjectHandler.addOrUpdateVideoViewHistory(obj);
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error("addOrUpdateVideoViewHistory =" + e.getMessage());
			return false;
		}
	}

	/**
	 * Script passes the type first and the id second, while ObjectHandler takes the id first, so
	 * the order is swapped here. Returns 0 on failure.
	 */
	@JavascriptInterface
	public int deleteVideoViewHistoryByType(String contentType, String contentId) {
		try {
			return ObjectHandler.deleteVideoViewHistoryByType(contentId, contentType);
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error("deleteVideoViewHistory = " + e.getMessage());
			return 0;
		}
	}

	/**
	 * Counts history rows for a user; 0 on failure.
	 */
	@JavascriptInterface
	public int getVideoViewHistoryCountByUserID(String userId) {
		try {
			return ObjectHandler.getVideoViewHistoryCountByUserID(userId);
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error("getVideoViewHistoryCount = " + e.getMessage());
		}
		return 0;
	}
	
	/**
	 * Counts history rows for the given ids and video type; 0 on failure.
	 */
	@JavascriptInterface
	public int  getVideoViewHistoryCountByType(String uid,String cid,String mid, String videoType) {
		try {
			return ObjectHandler.getVideoViewHistoryCountByType(uid, cid, mid, videoType);
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error("getVideoViewHistoryCountByType = " + e.getMessage());
		}
		return 0;
	}
	
	/**
	 * Passes "" in place of a video id to the shared ObjectHandler call.
	 */
	@JavascriptInterface
	public int getVideoViewHistoryCompletedCountByType(String uid,String cid,String mid, String videoType) {
		try {
			return ObjectHandler.getVideoViewHistoryCompletedCountByType(uid, cid, mid,videoType,"");
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error("getVideoViewHistoryCount = " + e.getMessage());
		}
		return 0;
	}
	
	/**
	 * Same count with the video id passed through.
	 */
	@JavascriptInterface
	public int getVideoViewHistoryCompletedCountByType(String uid,String cid,String mid, String videoType,String videoId) {
		try {
			return ObjectHandler.getVideoViewHistoryCompletedCountByType(uid, cid, mid,videoType,videoId);
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error("getVideoViewHistoryCount = " + e.getMessage());
		}
		return 0;
	}

	/**
	 * Completed-video count for a user; 0 on failure.
	 */
	@JavascriptInterface
	public int getVideoViewHistoryCompletedCountByUserID(String userId) {
		try {
			return ObjectHandler.getVideoViewHistoryCompletedCountByUserID(userId);
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error("getVideoViewHistoryCount = " + e.getMessage());
		}
		return 0;
	}


	/**
	 * Returns the text "0" on failure, so the page always gets a numeric-looking string.
	 */
	@JavascriptInterface
	public String getTotalVideoWatchedDuration(String uid) {
		try {
			return ObjectHandler.getTotalVideoWatchedDuration(uid);
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error("getVideoViewHistoryCount = " + e.getMessage());
		}
		return "0";
	}

	/**
	 * Returns CoreBootstrap's result text. On an exception a fixed text with bootstrap_status
	 * failed and an unknown-reason message is returned instead.
	 */
	@JavascriptInterface
	public String bootstrapUser(String userId) {
		try {
			return CoreBootstrap.getInstance().bootstrapUser(userId);
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error("bootstrapUser =" + e.getMessage());
			return "'bootstrap_status' : 'failed' , 'bootstrap_message' : 'unknown reason'";
		}
	}

	/**
	 * Delegates to CoreBootstrap.syncUser; false on any exception.
	 */
	@JavascriptInterface
    public boolean initializeUser(final String userId) {
        try {
            return CoreBootstrap.getInstance().syncUser(userId);
        } catch (Exception e) {
            LogHolder.getLogger().getLog().error("initializeUser =" + e.getMessage());
            return false;
        }
    }
	
	/**
	 * Closes the CoreBootstrap database; errors are only logged.
	 */
	@JavascriptInterface
    public void initializeNetworkDataBase() {
        try {
           CoreBootstrap.getInstance().closeDatabase();
        } catch (Exception e) {
            LogHolder.getLogger().getLog().error("initializeUser =" + e.getMessage());
         
        }
    }
	
	/**
	 * Asks CoreBootstrap whether the name is stored; false on failure.
	 */
	@JavascriptInterface
    public boolean isUserExistInDB(String userName) {
        try {
            return CoreBootstrap.getInstance().isUserInDb(userName);
        } catch (Exception e) {
            LogHolder.getLogger().getLog().error("isUserExistInDB =" + e.getMessage());
            return false;
        }
    }

    /**
     * Reports whether the DatabaseManager database exists; false on failure.
     */
    @JavascriptInterface
    public boolean isDBExist(){
	    try{
          return DatabaseManager.getInstance().exists();
        }catch (Exception e){
            LogHolder.getLogger().getLog().error("isDBExist =" + e.getMessage());
            return false;
        }
    }
	
	/**
	 * Writes the same user-id preference that getNewUserSubscription sets.
	 */
	@JavascriptInterface
	public void setUserID(String userID){
		try{
			LogHolder.getLogger().getPreferences().setUserId(userID);
		}catch(Exception e){
			LogHolder.getLogger().getLog().error(CLASSNAME + "setUserID" + e.getLocalizedMessage());
		}
	}
	
	/**
	 * Stores the user name in preferences; errors are logged.
	 */
	@JavascriptInterface
	public void setUserName(String userName){
		try{
			LogHolder.getLogger().getPreferences().setUserName(userName);
		}catch(Exception e){
			LogHolder.getLogger().getLog().error(CLASSNAME + "setUserName" + e.getLocalizedMessage());
		}
	}
	
	/**
	 * Any SIM state other than SIM_STATE_ABSENT, including unknown or locked states, counts as
	 * available. A failure, such as a missing telephony service, counts as not available.
	 */
	@JavascriptInterface
	public boolean isSimcardAvailable() {
		try {
			TelephonyManager tM=(TelephonyManager)context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
			if(tM.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error(CLASSNAME + "isSimCardAvailable" + e.getLocalizedMessage());
			return false;
		}
	}

    /**
     * Returns CoreBootstrap's clock check; false when the check throws.
     */
    @JavascriptInterface
    public boolean isSystemDateChanged() {
        try {
           return CoreBootstrap.getInstance().isClockInvalid();
        } catch (Exception e) {
            LogHolder.getLogger().getLog().error("isUserExistInDB =" + e.getMessage());
        }
        return false;
    }
	
	/**
	 * Removes the old local_auth entry before writing "true", so only one value is stored.
	 */
	@JavascriptInterface
	public void enableLocalAuth()
	{
		try{

			AppConfig mAppConfig=AppConfig.getInstance();
			mAppConfig.remove("local_auth");
			mAppConfig.set("local_auth", "true");
		}catch(Exception e){
			  LogHolder.getLogger().getLog().error(e.getMessage());
			}
	}
	
	/**
	 * Mirror of enableLocalAuth that writes "false".
	 */
	@JavascriptInterface
	public void disableLocalAuth()
	{
		try{

			AppConfig mAppConfig=AppConfig.getInstance();
			mAppConfig.remove("local_auth");
			mAppConfig.set("local_auth", "false");
		}catch(Exception e){
			  LogHolder.getLogger().getLog().error(e.getMessage());
			}
	}
	
	/**
	 * Reads local_auth and reports it disabled unless the value parses as true.
	 * Boolean.parseBoolean ignores case, so "true" or "TRUE" gives false and "false" or any other
	 * text gives true. Returns false if reading the setting fails.
	 */
	@JavascriptInterface
	public boolean isLocalAuthDisabled()
	{
		try{
			AppConfig mAppConfig=AppConfig.getInstance();
			return mAppConfig.get("local_auth")!=""?
					(Boolean.parseBoolean(mAppConfig.get("local_auth"))==true?false:true):true;
		}catch(Exception e){
			  LogHolder.getLogger().getLog().error(e.getMessage());
			  return false;
			}
	}
	
	/**
	 * Opens the messaging app through the SMS MIME type with a fixed "text" body extra.
	 */
	@JavascriptInterface
	public void launchsms(){
	
	
	try{
	     Intent sendIntent = new Intent(Intent.ACTION_MAIN);
	     sendIntent.putExtra("sms_body", "text"); 
	     sendIntent.setType("vnd.android-dir/mms-sms");
	     context.startActivity(sendIntent);
	     }catch(Exception e){
	     LogHolder.getLogger().getLog().error(e.getMessage());
	     }
	}
	
	/**
	 * The peer name is the MAC address, "-", then client_name, the same suffix the hotspot methods
	 * below put on their names.
	 */
	@JavascriptInterface
	public void disableWiFi(String macAdress){
		try{
			String clientname=AppConfig.getInstance().get("client_name");
			PeerManager.getInstance().disableWifi(macAdress+"-"+clientname);
		}catch (Exception e) {
			LogHolder.getLogger().getLog().error(CLASSNAME + "disableWiFi"+e.getLocalizedMessage());
		}
		
	}
	/**
	 * No-argument form passes the string "false" to DeviceInfo; the overload below turns its
	 * boolean into the same kind of string.
	 */
	@JavascriptInterface
	public boolean getNetworkState(){
		try{
			return LogHolder.getLogger().getDeviceInfo().isNetworkAvailable("false");
		}catch (Exception e) {
			LogHolder.getLogger().getLog().error("Exception in getNetworkState = "+e.getMessage());
		}
		return false;
		
	}
	
	@JavascriptInterface
	public boolean getNetworkState(boolean autoDataSwitch){
		try{
			return LogHolder.getLogger().getDeviceInfo().isNetworkAvailable(String.valueOf(autoDataSwitch));
		}catch (Exception e) {
			LogHolder.getLogger().getLog().error("Exception in getNetworkState = "+e.getMessage());
		}
		return false;
		
	}
	
	
	/**
	 * Not exposed to script. When neither the GPS nor the network provider is enabled it shows the
	 * location dialog; getPeerServerList calls it before reading scan results.
	 */
	public void isLocationProviderAvailable(){
		try {
			LocationManager locManager = (LocationManager) CoreApplication.getAppContext().getSystemService(Context.LOCATION_SERVICE);
			if (!locManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				requestLocation();
			}
		}catch (Exception e) {
			LogHolder.getLogger().getLog().error("isLocationProviderAvailable Error "+e.getMessage());
		}
	}

	/**
	 * True when either the GPS or the network provider is enabled; false on failure.
	 */
	@JavascriptInterface
	public boolean isLocationEnabled(){
		try {
			LocationManager locManager = (LocationManager) CoreApplication.getAppContext().getSystemService(Context.LOCATION_SERVICE);
			return locManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		}catch (Exception e) {
			LogHolder.getLogger().getLog().error("isLocationEnabled Error "+e.getMessage());
		}
		return false;
	}

	/**
	 * Opens the system location settings from the current activity.
	 */
	@JavascriptInterface
	public void showLocationSettings(){
		try {
			CoreApplication.getActivity().startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
		}catch (Exception e) {
			LogHolder.getLogger().getLog().error("showLocationSettings Error: "+e.getMessage());
		}
	}

	/**
	 * Builds the hotspot name as ssid, "-", client_name, matching createWiFiHotSpot, so the same
	 * ssid finds the hotspot that was created.
	 */
	@JavascriptInterface
	public void disableWiFiHotSpot(String ssid){
		try{
			WifiHotspot.getInstance(CoreApplication.getAppContext()).disableHotspot(ssid+"-"+AppConfig.getInstance().get("client_name"));
		}catch (Exception e) {
			LogHolder.getLogger().getLog().error(CLASSNAME + "disableWiFiHotSpot"+e.getLocalizedMessage());
		}
		
	}
	
	/**
	 * On Android 6.0 and later, when the app may not write system settings, it opens that
	 * permission screen, then goes on to create the hotspot in the same call without waiting for
	 * the user's choice. The hotspot name is ssid, "-", then client_name.
	 */
	@JavascriptInterface
	public void createWiFiHotSpot(String ssid){
		try{
		    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
		        if (!Settings.System.canWrite(context)) {
		            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
		            intent.setData(Uri.parse("package:" + context.getPackageName()));
		            // FLAG_ACTIVITY_NEW_TASK lets the settings screen start even when the context
		            // is not an activity.
		            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		            context.startActivity(intent);
		        }
		    }
			
			String clientname =AppConfig.getInstance().get("client_name");
			WifiHotspot.getInstance(CoreApplication.getAppContext()).createHotspot(ssid+"-"+clientname,50000);
			
		}catch (Exception e) {
			LogHolder.getLogger().getLog().error("createWiFiHotSpot Error "+e.getMessage());
		}
	}

	/**
	 * Not exposed to script. Reads the access point configuration through reflection, sets its
	 * SSID to ssid plus "-" plus client_name, writes it back and saves. Returns true whether or
	 * not the reflective calls succeeded; failures only print a stack trace.
	 */
	public static boolean updateWifiConfiguration(String ssid) {
		try {
			WifiManager wifiManager = (WifiManager) CoreApplication.getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			// The hotspot configuration is only reachable through hidden WifiManager methods
			WifiConfiguration configuration = (WifiConfiguration) wifiManager.getClass().getMethod("getWifiApConfiguration").invoke(wifiManager);
			configuration.SSID = ssid + "-" + AppConfig.getInstance().get("client_name");
			wifiManager.getClass().getMethod("setWifiApConfiguration", WifiConfiguration.class).invoke(wifiManager, configuration);
			wifiManager.saveConfiguration();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}
	
	/**
	 * Connects Wi-Fi to the peer by MAC through WifiPeerConnector; true once connect returns
	 * without throwing.
	 */
	@JavascriptInterface
	public boolean connectToPeerServer(String macAdress){
		try{
			WifiPeerConnector.connect((WifiManager)CoreApplication.getAppContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE), macAdress,true);
				return true;
		}catch (Exception e) {
			LogHolder.getLogger().getLog().error(CLASSNAME + "connectToPeerServer"+e.getLocalizedMessage());
			return false;
		}
		
	}
	
	/**
	 * After connecting, runs the page's beginSync function on the UI thread with the MAC in single
	 * quotes, so the page can start syncing with that peer.
	 */
	@JavascriptInterface
	public boolean connectToPeerServer(String macAdress,String ipAddress){
		try{
			WifiPeerConnector.connect((WifiManager)CoreApplication.getAppContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE), macAdress,ipAddress,true);
			((BrowserShell)context).runOnUiThread(() -> ((BrowserShell)context).getWebview().loadUrl("javascript:beginSync('"+macAdress+"')"));
			return true;
		}catch (Exception e) {
			LogHolder.getLogger().getLog().error(CLASSNAME + "connectToPeerServer"+e.getLocalizedMessage());
			return false;
		}
		
	}

	/**
	 * Removes relations of one type between two objects; false on failure.
	 */
	@JavascriptInterface
	public boolean removeRelationOfType(String object1, String relation,
			String object2) {
		
		try {
			return ObjectHandler.removeRelationOfType(object1, relation, object2);
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error("Exception in removeRelation =" + e.getStackTrace());
			return false;
		}
	}
	
	/**
	 * Removes one relation identified by objectId; false on failure.
	 */
	@JavascriptInterface
	public boolean removeRelation(String object1, String relation,
			String object2,String objectId) {
		try {
			return ObjectHandler.removeRelation(object1, relation, object2,objectId);
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error("Exception in removeRelation =" + e.getStackTrace());
			return false;
		}
	}

	/**
	 * Four-argument form forwards to ObjectHandler.addRelation with "" as the last argument.
	 */
	@JavascriptInterface
	public boolean addRelation(String object1, String relation, String object2,
			String version) {
		try {
			return ObjectHandler.addRelation(object1, relation, object2, version, "");
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error("Exception in addRelation =" + e.getStackTrace());
			return false;
		}
	}

	/**
	 * Five-argument form passes the extra field and version through in that order.
	 */
	@JavascriptInterface
	public boolean addRelation(String object1, String relation, String object2,String extraField,
			String version) {
		try {
			return ObjectHandler.addRelation(object1, relation, object2, extraField, version);
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error("Exception in addRelation =" + e.getStackTrace());
			return false;
		}
	}

	/**
	 * The whole batch is passed as one string for ObjectHandler to parse; false on failure.
	 */
	@JavascriptInterface
	public boolean addMultipleRelation(String multiplerelation) {
		try {
			return ObjectHandler.addMultipleRelation(multiplerelation);
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error("Exception in addRelation =" + e.getStackTrace());
			return false;
		}
	}
	
	/**
	 * Batch removal counterpart of addMultipleRelation.
	 */
	@JavascriptInterface
	public boolean removeMultipleRelation(String multiplerelation) {
		try {
			return ObjectHandler.removeMultipleRelation(multiplerelation);
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error("Exception in removeMultipleRelation =" + e.getStackTrace());
			return false;
		}
	}

	/**
	 * Removes every relation of the given type from object1.
	 */
	@JavascriptInterface
	public boolean removeAllRelation(String object1, String relation) {
		
		try {
			return ObjectHandler.removeAllRelation(object1, relation);
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error("Exception in removeAllRelation =" + e.getStackTrace());
			return false;
		}
		
	}

	/**
	 * Returns related objects of targetType as text; "" on failure.
	 */
	@JavascriptInterface
	public String getRelationsOfType(String object1, String relation,
			String targetType) {
        try {
            return ObjectHandler.getRelationsOfType(object1, relation, targetType);
        } catch (Exception e) {
            LogHolder.getLogger().getLog().error("Exception in getRelationType =" + e.getStackTrace());
            return "";
        }
     }
	/**
	 * Same lookup narrowed by groupId.
	 */
	@JavascriptInterface
	public String getRelationsOfTypeEx(String object1, String relation,
			String targetType, String groupId) {
		try {
			return ObjectHandler.getRelationsOfTypeEx(object1, relation, targetType, groupId);
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error("Exception in getRelationTypeEX =" + e.getStackTrace());
			return "";
		}
	}

	/**
	 * Four-argument form passes "" as the extra field; 0 on failure.
	 */
	@JavascriptInterface
	public int getRelationObjectCount(String object1, String relation, String object2, String version) {
		try {
			return ObjectHandler.getRelationObjectCount(object1, relation, object2, version, "");
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error("getRelationObjectCount =" + e.getMessage());
			return 0;
		}
	}

	/**
	 * Five-argument form passes extraField through.
	 */
	@JavascriptInterface
	public int getRelationObjectCount(String object1, String relation, String object2, String version, String extraField) {
		try {
			return ObjectHandler.getRelationObjectCount(object1, relation, object2, version, extraField);
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error("getRelationObjectCount =" + e.getMessage());
			return 0;
		}
	}

	/**
	 * Counts relations by target type; 0 on failure.
	 */
	@JavascriptInterface
	public int getRelationObjectCountByType(String object1, String relation, String targetType) {
		try {
			return ObjectHandler.getRelationObjectCountByType(object1, relation, targetType);
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error("getRelationObjectCount =" + e.getMessage());
			return 0;
		}
	}

	/**
	 * Reads one property of one object; "" on failure.
	 */
	@JavascriptInterface
	public String getObjectProperty(String objectType, String objectKey,
			String objectProperty) {
		
		try {
			return ObjectHandler.getObjectProperty(objectType, objectKey,
					objectProperty);
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error("Exception in getobjProperty = " + e.getMessage());
		}
		return "";
	}
	
	/**
	 * One resource can map to several download ids; each one is marked paused with the string
	 * "true".
	 */
	@JavascriptInterface
	public void pauseDownload(String resourceId)
	{
		
		try{
			ArrayList<String> mArrayList = FileManager.getDownloadIds(resourceId);
			for (int i = 0; i < mArrayList.size(); i++) {
				LogHolder.getLogger().getDownloadController().setPaused(mArrayList.get(i), String.valueOf(true));
			}
			}catch(Exception e){
				LogHolder.getLogger().getLog().error(CLASSNAME + "pauseDownload"+e.getLocalizedMessage());
			}
	}
	
	/**
	 * Sets the global pause flag, also as the string "true".
	 */
	@JavascriptInterface
	public void pauseAllDownloads(){
		
		try{
				LogHolder.getLogger().getDownloadController().setAllPaused(String.valueOf(true));
			}catch(Exception e){
				LogHolder.getLogger().getLog().error(CLASSNAME + "pauseDownload"+e.getLocalizedMessage());
			}
		
	}
	
	/**
	 * Clears the global pause flag and then asks the service to start, so queued downloads carry
	 * on.
	 */
	@JavascriptInterface
	public void resumeAllDownloads(){
		
		try{
				LogHolder.getLogger().getDownloadController().setAllPaused(String.valueOf(false));
				startService();
			}catch(Exception e){
				LogHolder.getLogger().getLog().error(CLASSNAME + "resumeAllDownloads"+e.getLocalizedMessage());
			}
		
	}
	
	/**
	 * Unpauses each download id of the resource; startService is called once per id, not once in
	 * total.
	 */
	@JavascriptInterface
	public void resumeDownload(String resourceId)
	{
		try
		{
			ArrayList<String> mArrayList = FileManager.getDownloadIds(resourceId);
			for (int i = 0; i < mArrayList.size(); i++) {
				LogHolder.getLogger().getDownloadController().setPaused(mArrayList.get(i),String.valueOf(false));
				startService();
			}
			
		}
		catch(Exception e){
			LogHolder.getLogger().getLog().error(CLASSNAME + "resumeDownload"+e.getLocalizedMessage());
		}
		
	}
	
	/**
	 * True as soon as any one of the resource's download ids is paused; false when none are,
	 * including a resource with no ids.
	 */
	@JavascriptInterface
	public boolean getFilePauseState(String resourceId)
	{
		try {
			ArrayList<String> mArrayList = FileManager.getDownloadIds(resourceId);
			for (int i = 0; i < mArrayList.size(); i++) {
				if((LogHolder.getLogger().getDownloadController().isPaused(mArrayList.get(i))))
				{
					return true;
				}
			}
			
			
			return false;
		}
		catch(Exception e){
			LogHolder.getLogger().getLog().error(CLASSNAME + "getFilePauseState"+e.getLocalizedMessage());
		}
		return false;
	}
	
	/**
	 * Reads the global pause flag; false on failure.
	 */
	@JavascriptInterface
	public boolean getAllFilePauseState()
	{
		try {
			return LogHolder.getLogger().getDownloadController().isAllPaused();
		}
		catch(Exception e){
			LogHolder.getLogger().getLog().error(CLASSNAME + "getallfilepausestate"+e.getLocalizedMessage());
		}
		return false;
	}
	
	/**
	 * Returns the stored type of an object key; "" on failure.
	 */
	@JavascriptInterface
	public String getObjectType(String key) {
		try {
			return ObjectHandler.getObjectType(key);
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error("Exception in getObjectType = " + e.getMessage());
		}
		return "";

	}

	/**
	 * Reads objects matching type, key and property; "" on failure.
	 */
	@JavascriptInterface
	public String getObjects(String objectType, String objKey,
			String objProperty) {
		
		try {
			return ObjectHandler.getObjects(objectType, objKey, objProperty);
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error("Exception in getObj = " + e.getMessage());
		}
		return "";

	}

	/**
	 * Returns every object of one type as text; getSdCardCIDFromDB reads its result as JSON.
	 */
	@JavascriptInterface
	public String getObjectsOfType(String objectType) {
		try {
			return ObjectHandler.getObjectsOfType(objectType);
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error("Exception in getObjType = " + e.getMessage());
		}
		return "";
	}

	/**
	 * Deletes one object; false on failure.
	 */
	@JavascriptInterface
	public boolean removeObject(String objectKey, String objectType) {
	
		try {
			return ObjectHandler.removeObject(objectKey, objectType);
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error("Exception in removeObj = " + e.getMessage());
		}
		return false;

	}

	/**
	 * Deletes one property from an object; false on failure.
	 */
	@JavascriptInterface
	public boolean removeObjectProperty(String objectKey,
			String objectType, String objectProperty) {
		try {
			return ObjectHandler.removeObjectProperty(objectKey, objectType, objectProperty);
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error("Exception in removeObjPro = " + e.getMessage());
		}
		return false;

	}

	/**
	 * Passes all ten search fields through unchanged; "" on failure.
	 */
	@JavascriptInterface
	public String searchObject(String objectType, String objKey,
			String objProperty,String cid,String mid,String videotype,String valuearray,String type,String searchkey,String searchsortkey) {
		try {
			return ObjectHandler.searchObject(objectType, objKey, objProperty,cid,mid,videotype,valuearray,type,searchkey,searchsortkey);
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error("Exception in searchObject = " + e.getMessage());
		}
		return "";

	}

	/**
	 * Saves one property value on an object; false on failure.
	 */
	@JavascriptInterface
	public boolean saveObject(String objectKey, String objectType,
			String objectProperty, String objectValue) {
		try {
			return ObjectHandler.saveObject(objectKey, objectType, objectProperty,
					objectValue);
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error("Exception in saveObj = " + e.getMessage());
		}
		return false;

	}
	
	/**
	 * Saves a property tied to a user and a course id.
	 */
	@JavascriptInterface
	public boolean saveObjectforUser(String objectKey, String objectType,
			String objectProperty, String objectValue,String userid,String cid) {
		try {
			return ObjectHandler.saveObjectForUser(objectKey, objectType, objectProperty,
					objectValue,userid,cid);
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error("Exception in saveObj = " + e.getMessage());
		}
		return false;

	}
	
    /**
     * Performs a GET through HttpHelper and wraps the response as JSON with "data" for the body
     * and "status" for the code. Returns null on failure, which getHostAddress checks for and
     * downloadM3u8 parses.
     */
    @JavascriptInterface
	public String makeHttpGetCall(String uri) {
		try {
			ApiResult result = new HttpHelper().get(uri);
			JSONObject json = new JSONObject();
			json.put("data", result.getBody());
			json.put("status", result.getStatusCode());

			return json.toString();
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error(CLASSNAME + e.getLocalizedMessage());
			return null;
		}
	}

	/**
	 * POST counterpart of makeHttpGetCall with the same result shape and null on failure.
	 */
	@JavascriptInterface
	public String makeHttpPostCall(String uri, String parameters) {
		try {

			ApiResult result = new HttpHelper().post(uri, parameters);
			JSONObject json = new JSONObject();
			json.put("data", result.getBody());
			json.put("status", result.getStatusCode());
			return json.toString();
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error(CLASSNAME + e.getMessage());
			return null;
		}
	}

	/**
	 * Loads a URL in the WebView on its own thread. URLs containing "auth=true" are first replaced
	 * by AuthUtils' authenticated GET form; other URLs load as given.
	 */
	@JavascriptInterface
	public void navigate(final String url) {
		((BrowserShell)context).getWebview().post(new Runnable(){

			@Override
			public void run() {
				try {
					String target = url.contains("auth=true") ? AuthUtils.getAuthenticatedUrl(url, "GET") : url;
					((BrowserShell)context).getWebview().loadUrl(target);
				} catch (Exception e) {
					LogHolder.getLogger().getLog().error("navigate = " + e.getLocalizedMessage());
				}
			}
		});
	}
	
	/**
	 * Loads the "content" keys before writing to the SD card; any failure returns false without a
	 * log entry.
	 */
	@JavascriptInterface
	public boolean saveFile(String location, String content) {

		try {
			CryptoUtils.loadKeys("content");
			return CommonUtils.saveToSdCard(location, content);

		} catch (Exception e) {
				
			return false;
		}

	}

	/**
	 * Returns the app directory from StoragePaths; "" on failure.
	 */
	@JavascriptInterface
	public String getDataFolder() {
		
		try {
			return	StoragePaths.getAppDirectory();
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error("Exception in getDataFolder = " + e.getMessage());
		}
		return "";

	}
	
	/**
	 * Returns the server path; "" on failure.
	 */
	@JavascriptInterface
	public String getApplicationFolder() {
		
		try {
			return	StoragePaths.getServerPath();
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error("Exception in getAPPFolder = " + e.getMessage());
		}
		return "";

	}

	/**
	 * Returns the default resource directory; "" on failure.
	 */
	@JavascriptInterface
	public String getResourceFolder() {
		try {
			return	StoragePaths.getDefaultDirectory();
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error("Exception in getResourceFolder = " + e.getMessage());
		}
		return "";
	
	}

	/**
	 * Returns the device IP from DeviceInfo; "" on failure.
	 */
	@JavascriptInterface
	public String getLocalIPAddress() {
		try {
			return LogHolder.getLogger().getDeviceInfo().getIpAddress();
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error(e.getMessage());
			return "";
		}
	}
	
	/**
	 * client_name is also the suffix of hotspot and peer names and the value getHostAddress
	 * compares peers against.
	 */
	@JavascriptInterface
	public String getClientName() {
		try {
			return  AppConfig.getInstance().get("client_name");
		} catch (Exception e) {
			 LogHolder.getLogger().getLog().error(CLASSNAME + "getClientName" +  e.getLocalizedMessage());
			return "";
		}
	}
	/**
	 * Normalizes the path with CommonUtils, then asks AuthUtils for the authenticated URL for the
	 * given HTTP method. Both branches on type make the same call. Returns "" on failure.
	 */
	@JavascriptInterface
	public String getAuthenticatedURL(String url,String method,String type) {
		try {
			
			String finalUrl="";
			
			url= CommonUtils.normalizePath(url);
			
			if(type.length()>0 && type.equals("local"))
			{
				finalUrl=AuthUtils.getAuthenticatedUrl(url, method);
				return finalUrl;
			}else{
				
				finalUrl=AuthUtils.getAuthenticatedUrl(url, method);
				return finalUrl;
			}
			
		} catch (Exception e) {
			 LogHolder.getLogger().getLog().error(CLASSNAME + "getAuthURL" +  e.getLocalizedMessage());
			return "";
		}
	}
	
	/**
	 * Returns the devicetype setting, or "" when reading fails.
	 */
	@JavascriptInterface
	public String getDeviceType() {
		try {
			AppConfig mAppConfig=AppConfig.getInstance();
			return mAppConfig.get("devicetype")!=""?mAppConfig.get("devicetype"):"";
		} catch (Exception e) {
			 LogHolder.getLogger().getLog().error(CLASSNAME + "getDeviceType" +  e.getLocalizedMessage());
			return "";
		}
	}
	
	/**
	 * Fills the application's display metrics from the activity's default display and returns the
	 * density scale as text. The context must be an Activity, or the cast fails and "" is
	 * returned.
	 */
	@JavascriptInterface
	public String getDeviceDensity() {
		try {
			 Display display = ((Activity)context).getWindowManager().getDefaultDisplay();
		    DisplayMetrics displayMetrics =
		        context.getApplicationContext().getResources().getDisplayMetrics();

		    display.getMetrics(displayMetrics);
			return String.valueOf(displayMetrics.density);
			 
		} catch (Exception e) {
			 LogHolder.getLogger().getLog().error(CLASSNAME + "getDeviceDensity" +  e.getLocalizedMessage());
			return "";
		}
	}
	
	/**
	 * The orientation text goes to BrowserShell unchanged as a CHANGE_ORIENTATION event.
	 */
	@JavascriptInterface
	public void setDeviceOrientation(String orientation) {
		try {
			((BrowserShell)context).handleEvents(BrowserShell.CHANGE_ORIENTATION,orientation);
		} catch (Exception e) {
			 LogHolder.getLogger().getLog().error(CLASSNAME + "setDeviceOriendation" +  e.getLocalizedMessage());
		}
	}
	
	
	/**
	 * Maps true to an ADD_WEBVIEW_ZOOM event and false to REMOVE_WEBVIEW_ZOOM.
	 */
	@JavascriptInterface
	public void enableZoom(boolean zoomEnabled) {
		try {
			
			
			if(zoomEnabled)
			{
				
				((BrowserShell)context).handleEvents(BrowserShell.ADD_WEBVIEW_ZOOM,null);
			}else{
				((BrowserShell)context).handleEvents(BrowserShell.REMOVE_WEBVIEW_ZOOM,null);
			}
			
		} catch (Exception e) {
			 LogHolder.getLogger().getLog().error(CLASSNAME + "setDeviceOriendation" +  e.getLocalizedMessage());
		}
	}
	
	/**
	 * Sends the same HIDE and SHOW status bar events as hideStatusBar, so both calls have the same
	 * effect.
	 */
	@JavascriptInterface
	public void hideNavigationBar(boolean hideNavBar) {
		try {
			
			
			if(hideNavBar)
			{
				((BrowserShell)context).handleEvents(BrowserShell.HIDE_STATUS_BAR,null);
			}
			else{
				((BrowserShell)context).handleEvents(BrowserShell.SHOW_STATUS_BAR,null);
				}
		} catch (Exception e) {
			 LogHolder.getLogger().getLog().error(CLASSNAME + "setDeviceOriendation" +  e.getLocalizedMessage());
		}
	}

	/**
	 * Hides the keyboard for the focused view of the current activity. With no focused view
	 * getCurrentFocus is null, and the error is logged.
	 */
	@JavascriptInterface
	public void hideSoftKeyboard() {
		try {
			Activity activity = CoreApplication.getActivity();
			((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error("hideSoftKeyboard =" + e.getMessage());
		}
	}
	
	/**
	 * True hides and false shows the status bar.
	 */
	@JavascriptInterface
	public void hideStatusBar(boolean hideStatusBar) {
		try {
			
			
			if(hideStatusBar)
			{
				((BrowserShell)context).handleEvents(BrowserShell.HIDE_STATUS_BAR,null);
			}
			else{
				((BrowserShell)context).handleEvents(BrowserShell.SHOW_STATUS_BAR,null);
				}
		} catch (Exception e) {
			 LogHolder.getLogger().getLog().error(CLASSNAME + "setDeviceOriendation" +  e.getLocalizedMessage());
		}
	}
	
	/**
	 * Reversed sense compared with hideStatusBar: true shows the bars and false hides them.
	 */
	@JavascriptInterface
	public void setStatusAndNavigationBar(boolean hideStatusAndNVBar) {
		try {
			
			
			if(hideStatusAndNVBar)
			{
				((BrowserShell)context).handleEvents(BrowserShell.SHOW_STATUS_BAR,null);
			}
			else{
				((BrowserShell)context).handleEvents(BrowserShell.HIDE_STATUS_BAR,null);
				}
		} catch (Exception e) {
			 LogHolder.getLogger().getLog().error(CLASSNAME + "setDeviceOriendation" +  e.getLocalizedMessage());
		}
	}
	
	/**
	 * Stores the messaging service number in preferences.
	 */
	@JavascriptInterface
	public void setMessageServiceNo(String no) {
		try {
			LogHolder.getLogger().getPreferences().setMessageServiceNo(no);
		} catch (Exception e) {
			 LogHolder.getLogger().getLog().error(CLASSNAME + "setMessageServiceNo" +  e.getLocalizedMessage());
		}
	}
	
	/**
	 * Builds a LogReporter and sends the report; failures are logged.
	 */
	@JavascriptInterface
	public void reportIssue() {
		try {
			LogReporter i=new LogReporter();
			i.report();
		} catch (Exception e) {
			 LogHolder.getLogger().getLog().error(e.getMessage());
		}
	}
	
	@JavascriptInterface
	public void promtVoiceInput() {
		VoiceInput i=new VoiceInput();
		
		i.prompt();
	}
	
	/**
	 * Returns LOCALDOMAIN, falling back to localhost on port 9999 when no value is returned or
	 * reading fails.
	 */
	@JavascriptInterface
	public String getLocalServerPath() {
		try {
			AppConfig mAppConfig=AppConfig.getInstance();
			return mAppConfig.get("LOCALDOMAIN")!=""?mAppConfig.get("LOCALDOMAIN"):"http://localhost:9999";
		} catch (Exception e) {
			 LogHolder.getLogger().getLog().error(CLASSNAME + "getLocalServerPath" +  e.getLocalizedMessage());
			return "http://localhost:9999";
		}
	}
	
	
	
	
	/**
	 * Returns PORTALDOMAIN from AppConfig; "" on failure.
	 */
	@JavascriptInterface
	public String getPortalDomain() {
		try {
			AppConfig mAppConfig=AppConfig.getInstance();
			return mAppConfig.get("PORTALDOMAIN");
		} catch (Exception e) {
			 LogHolder.getLogger().getLog().error("PORTALDOMAIN =" +  e.getMessage());
			return "";
		}
	}
	
	/**
	 * APIDOMAIN is also the source of the scheme that openBrowser puts in front of relative links.
	 */
	@JavascriptInterface
	public String getApiDomain() {
		try {
			AppConfig mAppConfig=AppConfig.getInstance();
			return mAppConfig.get("APIDOMAIN");
		} catch (Exception e) {
			 LogHolder.getLogger().getLog().error("APIDOMAIN =" +  e.getMessage());
			return "";
		}
	}
    /**
     * Port CoreBootstrap reports, as text; "" on failure.
     */
    @JavascriptInterface
	public String getServerListeningPort() {
		try {
			return String.valueOf(CoreBootstrap.getInstance().getPort());
		} catch (Exception e) {
			 LogHolder.getLogger().getLog().error(e.getMessage());
			return "";
		}
	}

	/**
	 * Returns the staticserver setting; "" on failure.
	 */
	@JavascriptInterface
	public String getStaticServerURL() {
		try {
			AppConfig mAppConfig=AppConfig.getInstance();
			return mAppConfig.get("staticserver");
		} catch (Exception e) {
			 LogHolder.getLogger().getLog().error("videoimageserver =" +  e.getMessage());
			return "";
		}
	}

	/**
	 * Returns the videoimageserver setting; "" on failure.
	 */
	@JavascriptInterface
	public String getVideoImageServerUrl() {
		try {
			AppConfig mAppConfig=AppConfig.getInstance();
			return mAppConfig.get("videoimageserver");
		} catch (Exception e) {
			 LogHolder.getLogger().getLog().error("videoimageserver =" +  e.getMessage());
			return "";
		}
	}

	/**
	 * Returns the cloudfronturl setting; "" on failure.
	 */
	@JavascriptInterface
	public String getCloudFrontUrl() {
		try {
			AppConfig mAppConfig=AppConfig.getInstance();
			return mAppConfig.get("cloudfronturl");
		} catch (Exception e) {
			 LogHolder.getLogger().getLog().error("cloudfronturl =" +  e.getMessage());
			return "";
		}
	}
	
	/**
	 * Returns documentroot, or "" when reading fails.
	 */
	@JavascriptInterface
	public String getDocumentRoot() {
		try {
			AppConfig mAppConfig=AppConfig.getInstance();
			return mAppConfig.get("documentroot")!=""?mAppConfig.get("documentroot"):"";
		} catch (Exception e) {
			 LogHolder.getLogger().getLog().error(CLASSNAME + "getDocumentRoot" +  e.getLocalizedMessage());
			return "";
		}
	}
	
	/**
	 * Returns the videocdn setting; "" on failure.
	 */
	@JavascriptInterface
	public String getVideoCdnUrl() {
		try {
			AppConfig mAppConfig=AppConfig.getInstance();
			return mAppConfig.get("videocdn");
		} catch (Exception e) {
			 LogHolder.getLogger().getLog().error("videocdn =" +  e.getMessage());
			return "";
		}
	}
	/**
	 * Recomputes course download status before reading it, so the result reflects the latest
	 * state; "0" on failure.
	 */
	@JavascriptInterface
	public String getAllDownloadStatusByCourse() {
		try {
			ObjectHandler.updateCourseDownloadStatus();
			return ObjectHandler.getAllDownloadStatusByCourse();
		} catch (Exception e) {
			 LogHolder.getLogger().getLog().error(CLASSNAME + " getAllDownloadStatusByCourse()" +  e.getLocalizedMessage());
			return "0";
		}
	}
	
	/**
	 * Writes one course's download status.
	 */
	@JavascriptInterface
	public void addOrUpdateCourseDownloadStatus(String cid,String status) {
		try {
			ObjectHandler.addOrUpdateCourseDownloadStatus(cid, status);
		} catch (Exception e) {
			 LogHolder.getLogger().getLog().error(CLASSNAME + "addOrUpdateCourseDownloadStatus" +  e.getLocalizedMessage());
		}
	}
	
	/**
	 * Writes one category's status under its course.
	 */
	@JavascriptInterface
	public void addOrUpdateCategoryDownloadStatus(String cid,String mid, String status) {
		try {
			ObjectHandler.addOrUpdateCategoryDownloadStatus(cid, mid, status);
		} catch (Exception e) {
			 LogHolder.getLogger().getLog().error(CLASSNAME + "addOrUpdateCategoryDownloadStatus" +  e.getLocalizedMessage());
		}
	}
	
	
	/**
	 * Category counterpart of getAllDownloadStatusByCourse: refresh first, then read; "0" on
	 * failure.
	 */
	@JavascriptInterface
	public String getAllDownloadStatusByCategory() {
		try {
			ObjectHandler.updateCategoryDownloadStatus();
			return ObjectHandler.getAllDownloadStatusByCategory();
		} catch (Exception e) {
			 LogHolder.getLogger().getLog().error(CLASSNAME + " getAllDownloadStatusByCategory "+  e.getLocalizedMessage());
				return "0";
		}
	}
	
	
	/**
	 * Cancels every download under the course id.
	 */
	@JavascriptInterface
	public void cancelDownloads(String cid) {
		try {
				LogHolder.getLogger().getDownloadController().cancelDownloads(cid);
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error(CLASSNAME + "cancelDownloads"+ e.getLocalizedMessage());
		}
	}

	/**
	 * Posts a script call on the WebView's thread that switches the page's player to a fixed
	 * playlist path.
	 */
	@JavascriptInterface
	public void changeVideoSource() {
		((BrowserShell)context).getWebview().post(new Runnable(){

			@Override
			public void run() {
				try {
					((BrowserShell)context).getWebview().loadUrl("javascript:changeVideoSource('file:///sdcard/aa/videolist.m3u8')");
					boolean focusedOnVideo = ((BrowserShell)context).getWebview().getFocusedChild() instanceof VideoView;
				} catch (Exception e) {
					LogHolder.getLogger().getLog().error("changeVideoSource = " + e.getLocalizedMessage());
				}
			}
		});
	}
	
	
	/**
	 * Returns related objects sorted by sorttype; "" on failure.
	 */
	@JavascriptInterface
	public String getAllRelatedObjects(String key, String objecttype,
			String relatedObjecttype,String sorttype) {
		try {
			return ObjectHandler.getAllRelatedObjects(key, objecttype, relatedObjecttype, sorttype);
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error("Exception in getAllRelatedObjects =" + e.getStackTrace());
			return "";
		}
	}

	/**
	 * Runs on the UI thread: the enable_debug value is stored first, then
	 * CustomWebView.setDebugMode is called.
	 */
	@JavascriptInterface
	public void setDebugMode(final String val) {
		try {
			((BrowserShell)context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AppConfig.getInstance().set("enable_debug", val);
					CustomWebView.setDebugMode();
				}
			});
		} catch (Exception e) {
			try {
				LogHolder.getLogger().getLog().error(CLASSNAME + "keepScreenOn" + e.getLocalizedMessage());
			} catch (Exception e1) {
				LogHolder.getLogger().getLog().error("setDebugMode =" + e1.getMessage());
			}
		}
	}

	/**
	 * The window flag has to be changed on the UI thread, so the call goes through runOnUiThread.
	 */
	@JavascriptInterface
	public void keepScreenOn() {
		try {
		    
		    ((BrowserShell)context).runOnUiThread(new Runnable() {
		        @Override
		        public void run() {
		            ((BrowserShell)context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		        }
		    });
			
			
		} catch (Exception e) {
			 LogHolder.getLogger().getLog().error(CLASSNAME + "keepScreenOn" +  e.getLocalizedMessage());
		}
		
	}
	
	/**
	 * Clears the keep-screen-on flag, also on the UI thread.
	 */
	@JavascriptInterface
	public void keepScreenOff() {
		try {
		    ((BrowserShell)context).runOnUiThread(new Runnable() {
		        @Override
		        public void run() {
		            ((BrowserShell)context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		        }
		    });
			
		} catch (Exception e) {
			 LogHolder.getLogger().getLog().error(CLASSNAME + "keepScreenOff" +  e.getLocalizedMessage());
		}
	}
	
	
	/**
	 * Sends a CLEAR_CACHE event to BrowserShell.
	 */
	@JavascriptInterface
	public void clearCache() {
		try {
			((BrowserShell)context).handleEvents(BrowserShell.CLEAR_CACHE,null);
			
			
		} catch (Exception e) {
			 LogHolder.getLogger().getLog().error(CLASSNAME + "clearCache" +  e.getLocalizedMessage());
		}
		
	}
	
	/**
	 * Follows relations from a key to objects of the target type; "" on failure.
	 */
	@JavascriptInterface
	public String getObjectFromRelations(String key, String sourceObjectType,
			String targetObjectType) {
		try {
			return ObjectHandler.getObjectFromRelations(key, sourceObjectType,
					targetObjectType);
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error("Exception in getObjectFromRelations =" + e.getStackTrace());
			return "";
		}
	}

	/**
	 * Returns relations of one type for object1.
	 */
	@JavascriptInterface
	public String getRelations(String object1, String relation) {
		try {
			return ObjectHandler.getRelations(object1, relation);
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error("Exception in getRelation =" + e.getStackTrace());
			return "";
		}
	}
	
	/**
	 * Returns related objects; the Filter variant below also narrows by cid.
	 */
	@JavascriptInterface
	public String getRelatedObjects(String key, String objecttype,
			String relatedObjecttype) {
		try {
			return ObjectHandler.getRelatedObjects(key, objecttype,
					relatedObjecttype);
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error("Exception in getRelatedObjects =" + e.getStackTrace());
			return "";
		}
	}
	
	@JavascriptInterface
	public String getRelatedObjectsFilter(String key, String objecttype,
			String relatedObjecttype,String cid) {
		try {
			return ObjectHandler.getRelatedObjectsFilter(key, objecttype,
					relatedObjecttype,cid);
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error("Exception in getRelatedObjectsFilter =" + e.getStackTrace());
			return "";
		}
	}
	
	/**
	 * Returns related objects ordered by sortkey for the given version.
	 */
	@JavascriptInterface
	public String getRelatedObjectByOffset(String key, String objecttype,
			String relatedObjecttype,String version, String sortkey) {
		try {
			return ObjectHandler.getRelatedObjectByOffset(key, objecttype,
					relatedObjecttype, version, sortkey);
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error("Exception in getRelatedObjectsOffset =" + e.getStackTrace());
			return "";
		}
	}
	
	/**
	 * The degree text must parse as an integer, so "90" works while "90deg" ends in the catch and
	 * returns false. After a successful rotation the page is reloaded through a RELOAD_PAGE event
	 * with the file path.
	 */
	@JavascriptInterface
	public boolean rotateImage(String filepath,String degree){
		try {
			boolean rotate=false;
			rotate=AppUtils.rotateImage(filepath, Integer.parseInt(degree));
			if(rotate)
			{
				((BrowserShell)context).handleEvents(BrowserShell.RELOAD_PAGE,filepath);
			}
			return rotate;
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error("RotateImage = " + e.getMessage());
		}
		return false;
		
	}
	
	/**
	 * Passes the schedule text to SyncManager; failures are logged.
	 */
	@JavascriptInterface
	public void saveUserSchedule(String data) {
		
		try {
             SyncManager.saveUserSchedule(data);
        } catch (Exception e) {
            LogHolder.getLogger().getLog().error("initializeUser =" + e.getMessage());
         
        }
	}
	
	
	/**
	 * Starts VideoRecorder with the target path in the "filepath" extra.
	 */
	@JavascriptInterface
	public void recordVideo(String filepath)
	{
		try{
			
			Intent intent = new Intent();		
			intent.setClass(context, VideoRecorder.class);
			intent.putExtra("filepath", filepath);	
			context.startActivity(intent);
			
			}catch(Exception e){
			LogHolder.getLogger().getLog().error(CLASSNAME + "recordVideo"+e.getLocalizedMessage());
			}
	}
	
	
	
	/**
	 * Static, so it uses mIJavascript's context. With a camera and the CAMERA permission it sends
	 * a TAKE_SNAPSHOT event. Without the permission it stores "CAMERA|" plus the path under
	 * PREMISSIONCALLBACK and requests the permission with request code 1, so no photo is taken in
	 * this call. Devices without a camera get a toast.
	 */
	@JavascriptInterface
	public static void takePhoto(String filepath)
	{
		try{
			
			if (CoreApplication.getAppContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
				if (PermissionManager.hasPermission(Manifest.permission.CAMERA)) {
					((BrowserShell) mIJavascript.context).handleEvents(BrowserShell.TAKE_SNAPSHOT, filepath);
				} else {
					LogHolder.getLogger().getPreferences().setPreference("PREMISSIONCALLBACK", "CAMERA|"+filepath);
					ActivityCompat.requestPermissions(CoreApplication.getActivity(), new String[]{Manifest.permission.CAMERA}, 1);
				}
			} else {
				Toast.makeText(CoreApplication.getAppContext().getApplicationContext(), "You cannot take a photo ", Toast.LENGTH_SHORT).show();
			}
			
			}catch(Exception e){
				LogHolder.getLogger().getLog().error("Exception in take photo = " + e.getMessage());
			}
	}
	
	/**
	 * Sends a RESULT_GALLERY event with an empty argument; openGalary below sends the same event.
	 */
	@JavascriptInterface
	public void openFileExplorer()
	{
		try{
			((BrowserShell)context).handleEvents(BrowserShell.RESULT_GALLERY,"");
			}catch(Exception e){
				LogHolder.getLogger().getLog().error("openFileExplorer = " + e.getMessage());
			}
	}
	
	@JavascriptInterface
	public void openGalary()
	{
		try{
			((BrowserShell)context).handleEvents(BrowserShell.RESULT_GALLERY,"");
		}catch(Exception e){
			LogHolder.getLogger().getLog().error("openFileExplorer = " + e.getMessage());
			}
	}
	
	/**
	 * Launches VideoPlayer with the path in the "filepath" extra; this call is not wrapped in a
	 * try.
	 */
	@JavascriptInterface
	public void sendVideo(String filepath) {
		
		  Intent videoIntent = new Intent(context,VideoPlayer.class).putExtra("filepath", filepath);
		  context.startActivity(videoIntent); 
		}
	
	
	
	/**
	 * onBackPressed is an activity call, so it is posted to the WebView's thread instead of
	 * running on the bridge thread.
	 */
	@JavascriptInterface
	public void goback() {
				    ((BrowserShell)context).getWebview().post(new Runnable(){

				            @Override
				            public void run() {
				                try {
				                    ((BrowserShell)context).onBackPressed();
				                    
				                } catch (Exception e) {
				                    
				                	LogHolder.getLogger().getLog().error("goback = " + e.getLocalizedMessage());
				                }
				            }
				        });
	}

	/**
	 * Stores the URL in preferences for getLastUrl to return.
	 */
	@JavascriptInterface
	public void setLastUrl(String url) {
				try {
					LogHolder.getLogger().getPreferences().setLastUrl(url);
				} catch (Exception e) {
					LogHolder.getLogger().getLog().error(CLASSNAME + "setLastUrl" + e.getLocalizedMessage());
			 }	
	}
	
	@JavascriptInterface
	public String getLastUrl() {
				try {
					return LogHolder.getLogger().getPreferences().getLastUrl();
				} catch (Exception e) {
					LogHolder.getLogger().getLog().error(CLASSNAME + "getLastURL" + e.getLocalizedMessage());
			 }
				return "";
	}

	/**
	 * Stores the bootstrap status text in preferences.
	 */
	@JavascriptInterface
	public void setBootstrapStatus(String status) {
		try {
			LogHolder.getLogger().getPreferences().setBootstrapStatus(status);
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error(CLASSNAME + "setBootstrapStatus" + e.getLocalizedMessage());
		}
	}

	@JavascriptInterface
	public String getBootstrapStatus() {
		try {
			return LogHolder.getLogger().getPreferences().getBootstrapStatus();
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error(CLASSNAME + "getBootstrapStatus" + e.getLocalizedMessage());
		}
		return "";
	}

	/**
	 * Reads any preference by key; "" on failure.
	 */
	@JavascriptInterface
	public String getPreference(String key) {
		try {
			return LogHolder.getLogger().getPreferences().getPreference(key);
		} catch (Exception e) {
		LogHolder.getLogger().getLog().error(CLASSNAME + "getPreference" + e.getLocalizedMessage());
		}
		return "";	
	}

	/**
	 * Writes any preference, including the PREMISSIONCALLBACK and datasync keys used elsewhere in
	 * this class.
	 */
	@JavascriptInterface
	public void setPreference(String key, String value) {
		try {
			LogHolder.getLogger().getPreferences().setPreference(key, value);
		} catch (Exception e) {
		LogHolder.getLogger().getLog().error(CLASSNAME + "getPreference" + e.getLocalizedMessage());
		}
	}
	
	/**
	 * Returns the content list as text; "0" on failure.
	 */
	@JavascriptInterface
	public String getListOfContentToSync() {
		try {
			return DownloadList.getListOfContentToSync().toString();
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error(CLASSNAME + "getListOfContentToSync" +  e.getLocalizedMessage());
		}
		return "0";
	}

   /**
    * Returns "1" only when the datasync preference is exactly "true"; a null, empty or any other
    * value gives "0".
    */
   @JavascriptInterface
    public String isDataSyncHappening() {
        try {
            String temp = LogHolder.getLogger().getPreferences().getPreference("datasync");
            if(temp!=null && temp.length()>0){
                if(temp.equals("true"))
                    return "1";
                else
                    return "0";
            }else{
                return "0";
            }
        } catch (Exception e) {
            LogHolder.getLogger().getLog().error(CLASSNAME + "isDataSyncHappening" +  e.getLocalizedMessage());
        }
        return "0";
        
    }
    
    /**
     * Deletes the file, clears CoreBootstrap caches, then posts a WebView cache clear that
     * includes disk files, so the page stops getting the removed copy from cache.
     */
    @JavascriptInterface
    public void deleteFileFromDocRoot(String path) {
        try {
        	FileManager.deleteFileFromDocRoot(path);
        	CoreBootstrap.getInstance().clearCaches();
		((BrowserShell)context).getWebview().post(new Runnable(){

	            @Override
	            public void run() {
	                	((BrowserShell)context).getWebview().clearCache(true);
	            }
	        });
            
        } catch (Exception e) {
			LogHolder.getLogger().getLog().error("Exception in deleteFileFromDocRoot =" + e.getStackTrace());
		}
    }
    
    /**
     * Deletes a file from internal storage; failures are logged.
     */
    @JavascriptInterface
    public void deleteFileFromInternalMemory(String path) {
        try {
        	FileManager.deleteFileFromInternalMemory(path);
        } catch (Exception e) {
			LogHolder.getLogger().getLog().error("Exception in deleteFileFromDocRoot =" + e.getStackTrace());
		}
    }
    
    /**
     * Needs non-empty object and m ids, otherwise it returns without writing. Writes status "0";
     * enableSubskill writes "1".
     */
    @JavascriptInterface
    public void disableSubskill(String objectId, String objectMId, String mObjectType){
	   		   if(objectId==null || objectId.length()==0)return;
	   			if(objectMId==null || objectMId.length()==0)return;
	   		ObjectHandler.setSubskillStatus(objectId, objectMId, "0", mObjectType, null);
   }
    
    @JavascriptInterface
    public void enableSubskill(String objectId, String objectMId, String mObjectType){
	   		   if(objectId==null || objectId.length()==0)return;
	   			if(objectMId==null || objectMId.length()==0)return;
			ObjectHandler.setSubskillStatus(objectId, objectMId, "1", mObjectType, null);
    }
    /**
     * Returns every subskill status for the object; this call is not wrapped in a try.
     */
    @JavascriptInterface
    public String getAllSubskillStatus(String objectID){
   	    return ObjectHandler.getAllSubskillStatus(objectID);
    	    
    }
    
    /**
     * Resets local state in a fixed order: stop the background service, reset CoreBootstrap's
     * cache, restart core services, wipe the default shared preferences, clear caches and cookies,
     * then clear the WebView cache on its thread. Returns true once these steps have run; an
     * exception at any step returns false and skips the later steps.
     */
    @JavascriptInterface
    public boolean deleteDatabase() {
        try {
        	stopService();
        	CoreBootstrap.getInstance().resetCache();
        	CoreBootstrap.getInstance().startCoreServices();
        	// commit writes synchronously, so the wiped preferences are on disk before the caches
        	// are cleared.
        	PreferenceManager.getDefaultSharedPreferences(CoreApplication.getAppContext()).edit().clear().commit();
        	CoreBootstrap.getInstance().clearCaches();
        	CoreBootstrap.getInstance().clearCookies();
        	((BrowserShell)context).getWebview().post(new Runnable(){

	            @Override
	            public void run() {
	                	((BrowserShell)context).getWebview().clearCache(true);
	            }
	        });
        	
            return true;
        } catch (Exception e) {
            LogHolder.getLogger().getLog().error("deleteDatabase =" + e.getMessage());
            return false;
        
        }
    }

    
	/**
	 * When LOCALDOMAIN is set, the path is run through FileUtils.encodePath before the lookup;
	 * otherwise it is checked as given.
	 */
	@JavascriptInterface
	public boolean isFileAvailable(String path) {
		try {
			if(AppConfig.getInstance().get("LOCALDOMAIN")!="")
			{
				return FileManager.isFileAvailable(FileUtils.encodePath(path));
			}
			else
				return FileManager.isFileAvailable(path);
			
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error(CLASSNAME + "isFileAvailable" + e.getLocalizedMessage());
		}
		return false;
	}

	/**
	 * Checks the document root only; false on failure.
	 */
	@JavascriptInterface
	public boolean isFilePresentInDocRoot(String path) {
		try {
			return FileManager.isFilePresentInDocRoot(path);

		} catch (Exception e) {
			LogHolder.getLogger().getLog().error(CLASSNAME + "isFilePresentInDocRoot" + e.getLocalizedMessage());
		}
		return false;
	}
	
	/**
	 * Checks the SD card only; isContentPosterAvailableInFilesTable uses it as a fallback.
	 */
	@JavascriptInterface
	public boolean isFileAvailableInSDCard(String path) {
		try {
			return FileManager.isFileAvailableInSDCard(path);

		} catch (Exception e) {
			LogHolder.getLogger().getLog().error(CLASSNAME + "isFilePresentInDocRoot" + e.getLocalizedMessage());
		}
		return false;
	}
	
	@JavascriptInterface
	public boolean isFileAvailableInInternalMemory(String path) {
		try {
			return FileManager.isFileAvailableInInternalMemory(path);

		} catch (Exception e) {
			LogHolder.getLogger().getLog().error(CLASSNAME + "isFileAvailableInInternalMemory" + e.getLocalizedMessage());
		}
		return false;
	}
	
	/**
	 * A successful open counts as the asset being there; a missing asset throws, is logged and
	 * gives false.
	 */
	@JavascriptInterface
	public boolean isFileAvailableInAssets(String path) {
		try {
			Context context = CoreApplication.getAppContext();
			AssetManager assetManager =context.getAssets();
			InputStream inputStream = assetManager.open(path);
			return true;

		} catch (Exception e) {
			LogHolder.getLogger().getLog().error(CLASSNAME + " isFileAvailableInAssets "+ e.getLocalizedMessage());
		}
		return false;
	}
	
	/**
	 * True when the path is already in the download list.
	 */
	@JavascriptInterface
	public boolean isFileAddedForDownload(String path) {
		try {
			return DownloadList.isFileAddedForDownload(path);

		} catch (Exception e) {
			LogHolder.getLogger().getLog().error(CLASSNAME + "isFileAvailableInFilesTable" + e.getLocalizedMessage());
		}
		return false;
	}
	
	/**
	 * Returns the availability JSON from DownloadList; "{}" on failure.
	 */
	@JavascriptInterface
	public String isContentAvailable(String nid,String youtubeID,String format,String userId,String fileType) {
		try {
			return DownloadList.isContentAvailable(nid,youtubeID,format,userId,fileType);

		} catch (Exception e) {
			LogHolder.getLogger().getLog().error(CLASSNAME + "isFileAvailableInFilesTable" + e.getLocalizedMessage());
		}
		return "{}";
	}
	
	/**
	 * When the files table reports no poster, falls back to checking the SD card with the nid used
	 * as the path.
	 */
	@JavascriptInterface
	public boolean isContentPosterAvailableInFilesTable(String nid,String youtubeID,String format) {
		try {
			boolean temp = DownloadList.isContentPosterAvailable(nid,youtubeID,format);
			if(!temp)
			{
			      temp = isFileAvailableInSDCard(nid);
			}
			return temp;

		} catch (Exception e) {
			LogHolder.getLogger().getLog().error(CLASSNAME + "isFileAvailableInFilesTable" + e.getLocalizedMessage());
		}
		return false;
	}
	
	/**
	 * Takes a URL-encoded JSON array whose items carry nid, youtubeid, format, usertype and
	 * filetype. Each item's availability JSON gets its nid added and is appended. If any item
	 * throws, the results gathered so far are returned; for three items with the second missing
	 * "format", the array holds only the first item's result.
	 */
	@JavascriptInterface
	public String isMultipleContentAvailable(String jsondata) {
		
		JSONArray result = new JSONArray();
		try {
			// The script sends the array URL-encoded, so it is decoded before JSON parsing.
			jsondata = URLDecoder.decode(jsondata,"UTF-8");
			JSONArray resource = new JSONArray(jsondata);
			if(resource.length()>0)
			{
				for(int i=0;i<resource.length();i++)
				{
					JSONObject obj = resource.getJSONObject(i);
					if(obj!=null)
					{
						JSONObject mResult=new JSONObject(DownloadList.isContentAvailable(obj.getString("nid"),obj.getString("youtubeid"),obj.getString("format"),obj.getString("usertype"),obj.getString("filetype")));
						mResult.put("nid", obj.getString("nid"));
						result.put(mResult);
					}
				}
			}
			
			return result.toString();
			

		} catch (Exception e) {
			LogHolder.getLogger().getLog().error(CLASSNAME + "isMultipleContentAvailable" + e.getLocalizedMessage());
			return result.toString();
		}
	}

	/**
	 * Saves the notes JSON; false on failure.
	 */
	@JavascriptInterface
	public boolean addOrUpdateNotes(String jsondata) {
		try {
			return ObjectHandler.addOrUpdateNotes(jsondata);

		} catch (Exception e) {
			LogHolder.getLogger().getLog().error(CLASSNAME + "addOrUpdateNotes" + e.getLocalizedMessage());
			return false;
		}
	}
	
	/**
	 * Returns the user's notes sorted by sorttype; "[{}]" on failure.
	 */
	@JavascriptInterface
	public String getAllNotesByUserID(String id,String sorttype) {
		try {
			return ObjectHandler.getAllNotesByUserID(id,sorttype);

		} catch (Exception e) {
			LogHolder.getLogger().getLog().error(CLASSNAME + "addOrUpdateNotes" + e.getLocalizedMessage());
	
		}
		
		return "[{}]";
	
	}
	
	/**
	 * Refuses to delete exactly the app, server or default directory; paths below them are
	 * allowed. A refusal is written to the info log through logMessage.
	 */
	@JavascriptInterface
	public void deleteFile(String path) {
		try {
			if(path.toString().contentEquals(StoragePaths.getAppDirectory().toString())==false && path.toString().contentEquals(StoragePaths.getServerPath().toString())==false && path.toString().contentEquals(StoragePaths.getDefaultDirectory().toString())==false)
			{
				FileManager.deleteFile(path);
			}else
			{
				 logMessage("Delete operation on "+path+" is not allowed"); 
			}

		} catch (Exception e) {
			LogHolder.getLogger().getLog().error(CLASSNAME + "deleteFile" + e.getLocalizedMessage());
	
		}
	}
	
	/**
	 * Removes every downloaded resource through FileManager.
	 */
	@JavascriptInterface
	public void deleteAllDownloadedResources() {
		try {
			FileManager.deleteAllDownloadedResources();
			
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error(CLASSNAME + "deleteAllResource" + e.getLocalizedMessage());
	
		}
		
	}
	
	/**
	 * Saves the product expiry JSON; false on failure.
	 */
	@JavascriptInterface
	public boolean addOrUpdateProductExpiry(String json) {
		try {
		    return ObjectHandler.addOrUpdateProductExpiry(json);
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error("addOrUpdateProductExpiry =" +  e.getMessage());
			return false;
		}
	}
	
	// Downloading multiple files 
	@JavascriptInterface
	public void downloadMultipleFile(String jsondata) {
		// Empty input returns at once. The URL-encoded array is decoded, and each item whose
		// objectid is not the text "null" and whose sync flag is false is queued, with
		// startService after each one; items with sync true are skipped. A missing objectid or
		// sync key throws, and because the catch is outside the loop the remaining items are not
		// queued.
		try {
			if (jsondata.length() <= 0)
				return;
			jsondata = URLDecoder.decode(jsondata, "UTF-8");
			System.out.println(jsondata);
			JSONArray resource = new JSONArray(jsondata);
			if (resource.length() > 0) {
				for (int i = 0; i < resource.length(); i++) {
					JSONObject obj = resource.getJSONObject(i);
					if (obj != null) {
						if (obj.get("objectid") != null && !"null".equals(obj.get("objectid"))) {
							boolean synced = obj.getBoolean("sync");
							if (synced == false) {
								FileManager.addDownload(obj);
								startService();
							}
						}
					}
				}
			}
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error(CLASSNAME + "downloadMultipleFile" + e.getLocalizedMessage());
		}
	}
	
	// Downloading a single file 
	@JavascriptInterface
	public void downloadFile(String serverurl, String path, String message,boolean sync ) {
		// With sync set, downloads now with an empty message; otherwise queues with the message
		// and starts the service.
		try {
			if (sync) {
				FileManager.downloadNow(serverurl, path, "");
			} else {
				FileManager.queueDownload(serverurl, path, message);
				startService();
			}

		} catch (Exception e) {
			LogHolder.getLogger().getLog().error(CLASSNAME + "downloadFile" + e.getLocalizedMessage());
		}
	}
	
	// Downloads a single file, right away when "sync" is set, otherwise through the download service
	@JavascriptInterface
	public String downloadFile(String jsondata) {
		
		// The immediate path returns JSON with "data" and "status" from HttpHelper, using
		// serverurl as the source and localurl as the target. The queued path returns "". Only
		// JSONException is caught, so other exceptions go back to the caller.
		try {
			JSONObject json = new JSONObject(jsondata);
			
			if(json.getBoolean("sync"))
			{
				ApiResult result = null;

				HttpHelper h=new HttpHelper();
				result=h.downloadFile(json.getString("serverurl"), json.getString("localurl"), false);
				JSONObject o=new JSONObject();
				o.put("data", result.getBody());
				o.put("status", result.getStatusCode());
				
				return o.toString();
			}else
			{
				FileManager.addDownload(json);
				startService();
			}
			return "";
			
		} catch (JSONException e) {
			LogHolder.getLogger().getLog().error(CLASSNAME + "downloadFile" + e.getLocalizedMessage());
		}
		return "";
	}
	
	
	
	/**
	 * Asks the API for a resource's M3U8 URL and queues it when the status is 200. env must end
	 * with a slash because "api/..." is appended directly; for resourceID 42 the request path is
	 * env followed by api/getM3u8file?nid=42&auth=true.
	 */
	@JavascriptInterface
	public void downloadM3u8(int resourceID, String env) {
		
		try {
			String resourceUrl=env+"api/getM3u8file?nid="+resourceID+"&auth=true";
			String downloadResponse =makeHttpGetCall(resourceUrl);
			JSONObject downloadResponseJson=new JSONObject(downloadResponse);
			
			if(downloadResponseJson.getInt("status")==200)
			{
					String serverurl=downloadResponseJson.getString("data");
					// The JSON uses single quotes, which org.json's parser accepts. The same URL
					// is used as serverurl and localurl, and sync false sends it through the
					// download queue.
					String jsondata="{'objectid':"+resourceID+",'objecttype':'resource','type':'content','serverurl':'"+serverurl+"','localurl':'"+serverurl+"','message':'', 'sync':false,'expiryduration':'1' ,'onComplete':''}";
					downloadFile(jsondata);
				
			}
			
			
		
		} catch (JSONException e) {
			LogHolder.getLogger().getLog().error(CLASSNAME + "downloadM3u8" + e.getLocalizedMessage());
		}
		
	}

	/**
	 * A job that fails to serialize is logged and skipped; the others are still returned. "" if
	 * listing fails.
	 */
	@JavascriptInterface
	public String getAllCronJobs() {
		try {
			JSONArray mJsonArray=new JSONArray();
			for(CronJob cronJob : CronManager.getAllCronJobs())
			{
				JSONObject job  = new JSONObject();
				try {
					job.put("id", cronJob.getId());
					job.put("url", cronJob.getUrl());
					job.put("frequency", cronJob.getFrequency());
					mJsonArray.put(job);
				} catch (Exception e) {
					LogHolder.getLogger().getLog().error(CLASSNAME + "cron job json parse error"+e.getLocalizedMessage());
				}
			}
			return mJsonArray.toString();
		} 
		catch (Exception e) {
			LogHolder.getLogger().getLog().error("Exception in getAllCronJobs = " + e.getMessage());
		}
		return "";
	}
	/**
	 * Registers a job for the URL at the given frequency under the identifier.
	 */
	@JavascriptInterface
	public void registerCronJob(String url,int frequency,String identifier) {
		try {
			CronManager.addCronJob(new CronJob(url,frequency,identifier));
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error("Exception in registerCronJob = " + e.getMessage());
		}
		
	}

	/**
	 * Removes the job with that identifier.
	 */
	@JavascriptInterface
	public void unregisterCronJob(String identifier) {
		try {
			CronManager.removeCronJob(identifier);
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error("Exception in unregisterCronJob = " + e.getMessage());
		}
		
	}
	
	/**
	 * appLaunched runs before the check on every call. True only when the rate dialog was shown.
	 */
	@JavascriptInterface
	public boolean rateMyApp() {
		try {
			AppRater.appLaunched(context);
			if(AppRater.shouldShowRateDialog())
			{
				AppRater.showRateDialog(context, R.style.MyAlertDialogStyle2);
				return true;
			}
			else
			{
				return false;
			}

		} catch (Exception e) {
			LogHolder.getLogger().getLog().error(e.getMessage());
			return false;
		}
		
	}
	/**
	 * Clears every pending event.
	 */
	@JavascriptInterface
	public void removeAllPendingEvent() {
		try {
			PendingEventStore.clearPendingEvents();
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error(CLASSNAME + "removeallPendingEvent" +  e.getLocalizedMessage());
		}
		
	}
	
	/**
	 * Submits stored quizzes; the result is also written to the error log.
	 */
	@JavascriptInterface
	public boolean uploadQuiz() {
		try {

			boolean res= QuizUtil.submitQuizzes();
			LogHolder.getLogger().getLog().error(CLASSNAME + "uploadQuiz " + res);
			return res;
		} catch (Exception e) {
		  LogHolder.getLogger().getLog().error(CLASSNAME + "uploadQuiz" +  e.getLocalizedMessage());
			return false;
		}
		
	}
	
	/**
	 * Returns a JSON object text in every case; when reading fails, the object has no quiz_result
	 * key and "{}" is returned.
	 */
	@JavascriptInterface
	public String getQuizResultsByUid(String uid,String sortkey) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("quiz_result", ObjectHandler.getQuizResultsByUid(uid, sortkey));
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error("Ijavascript getQuizResultsByID " + e.getMessage());
		}
		return obj.toString();
	}
	
	/**
	 * Returns pending events as JSON; "" on failure.
	 */
	@JavascriptInterface
	public String getPendingEvent() {
		try {

			return PendingEventStore.getPendingEventsJson();
		} catch (Exception e) {
		  LogHolder.getLogger().getLog().error(CLASSNAME + "getPendingEvent" +  e.getLocalizedMessage());
			return "";
		}
	}
	
	/**
	 * Removes one pending event by id.
	 */
	@JavascriptInterface
	public void removePendingEvent(String id) {
		
		try {
		PendingEventStore.removePendingEvent(id);
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error(CLASSNAME + "removePendingEvent" +  e.getLocalizedMessage());
		}
		
	}
	
	/**
	 * Counts SMS inbox rows with read = 0. Without the SMS read permission the query throws, and 0
	 * is returned.
	 */
	@JavascriptInterface
	public int getNumberOfUnreadMessages() {
		try {
			Uri uri = Uri.parse("content://sms/inbox");
		    Cursor cursor = context.getContentResolver().query(uri, null, "read = 0", null, null);
		    int count = cursor.getCount();
		    cursor.close();
		    return count;
		}catch (Exception e){
		LogHolder.getLogger().getLog().error(e.getMessage());
		}
		return 0;
		
	}

	/**
	 * Marks a job as requested before starting the background service.
	 */
	@JavascriptInterface
	public void startBackGroundJOB(String data) {
		try {		
			CoreBootstrap.getInstance().setJobRequested(true);
			CoreBootstrap.getInstance().startBackgroundService();

		} catch (Exception e) {
			LogHolder.getLogger().getLog().error("startBackGroundJOB =" + e.getMessage());

		}
		
	}

	/**
	 * Stops the background service; deleteDatabase calls this first.
	 */
	@JavascriptInterface
	public void stopService() {
		
		try {
			CoreBootstrap.getInstance().stopBackgroundService();
		} catch (Exception e) {
		  LogHolder.getLogger().getLog().error(CLASSNAME + "stopService" +  e.getLocalizedMessage());
		}
	}
	

	/**
	 * Requests a service start; the queueing calls in this class end with this call.
	 */
	@JavascriptInterface
	public void startService()	{
		
		try {
			CoreBootstrap.getInstance().requestServiceStart();
		} catch (Exception e) {
		  LogHolder.getLogger().getLog().error(CLASSNAME + "startService" +  e.getLocalizedMessage());
		}
		
	}
	

	/**
	 * Opens data roaming settings in a new task.
	 */
	@JavascriptInterface
	public void openSettings() {
		try {
			Intent intent = new Intent();
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Settings.ACTION_DATA_ROAMING_SETTINGS);
			context.startActivity(intent);		
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error(e.getMessage());
		}
	}

	/**
	 * Returns the MAC address from DeviceInfo; "" on failure.
	 */
	@JavascriptInterface
	public String getDeviceMacAddress() {
	try {
			return LogHolder.getLogger().getDeviceInfo().getMacAddress();
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error("Device Mac Address =" +  e.getMessage());
			return "";
		}
	
	}

	/**
	 * Returns the MD5 hex digest of the text; "" on failure.
	 */
	@JavascriptInterface
	public String getMD5String(String data) {
		
		try {
			return CommonUtils.md5Hex(data);
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error("MD5String =" +  e.getMessage());
			return "";
		}
	}

	/**
	 * Returns the IMEI from DeviceInfo; "" on failure.
	 */
	@JavascriptInterface
	public String getDeviceIMEINumber()	{
		
		try {
			return LogHolder.getLogger().getDeviceInfo().getImei();
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error("DeviceIMEINumber =" +  e.getMessage());
			return "";
		}

	}

	/**
	 * Writes text to the file system; false on failure.
	 */
	@JavascriptInterface
	public boolean saveDataToFileSystem(String path, String data) {
		
		try {
			return CommonUtils.saveToFileSystem(path, data);
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error("saveDataToFileSystem =" +  e.getMessage());
			return false;
		}

	}

	/**
	 * Reads text from the file system; "" on failure.
	 */
	@JavascriptInterface
	public String getDataFromFileSystem(String location) {
		
		try {
			return CommonUtils.readFromFileSystem(location);
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error("getDataFromFileSystem =" +  e.getMessage());
			return "";
		}

	}

	/**
	 * Reads a file from the SD card; generateSdCardCID reads sdcard.cid through the same helper.
	 */
	@JavascriptInterface
	public String getDataFromExternalFileSystem(String filename) {
	    
	    try {
            return CommonUtils.readFromSdCard(filename);
        } catch (Exception e) {
            LogHolder.getLogger().getLog().error("getDataFromExternalFileSystem =" +  e.getMessage());
            return "";
        }
	}

	/**
	 * Reads a file from internal storage; "" on failure.
	 */
	@JavascriptInterface
	public String getDataFromInternalFileSystem(String filename) {

		try {
			return CommonUtils.readFromInternalStorage(filename);
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error("getDataFromInternalFileSystem =" + e.getMessage());
			return "";
		}
	}

	/**
	 * Prefers the card's own CID. When that is null or empty, falls back to generateSdCardCID,
	 * which tries a stored file, then the database, then a random value.
	 */
	@JavascriptInterface
	public String getSdCardCID(String cardName) {
		
		try {

			String chipName = SdCardInfo.getCid();
			if(chipName == null || chipName.length()==0) {
				chipName = generateSdCardCID(cardName);
			}
			return chipName;
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error("Exception in getFileDownloadStatus =" + e.getStackTrace());
			return "";
		}
	}
	
	/**
	 * Expects the form {"sdcard":[{...}]} from ObjectHandler and returns the cid of the first
	 * entry whose chipname matches cardName, ignoring case. Returns "" when nothing matches, or
	 * when the data is null, empty or "{}".
	 */
	@JavascriptInterface
	public String getSdCardCIDFromDB(String cardName) {
	    
	    try {
	        String result = "";
	        String sdCardData = ObjectHandler.getObjectsOfType("sdcard");
	        if(sdCardData!=null && sdCardData.length()>0 && !sdCardData.equals("{}")){
	            JSONObject resultObj = new JSONObject(sdCardData);
	            JSONArray cardNameArray = resultObj.getJSONArray("sdcard");
	            for(int i=0;i<cardNameArray.length();i++){
	                JSONObject obj = cardNameArray.getJSONObject(i);
	                if(obj.getString("chipname").equalsIgnoreCase(cardName)){
	                    result = obj.getString("cid");
	                    return result;
	                }
	            }
	        }
	    } catch (Exception e) {
	            LogHolder.getLogger().getLog().error(" Get SDCARD CID from DB failed " + e.getMessage());
	        
	    }
	    return "";
	}
	/**
	 * Tries, in order: the contents of sdcard.cid on the SD card, the database entry for cardName,
	 * then 16 random bytes in hex. The random value is returned but not saved here, so a later
	 * call can give a different one.
	 */
	@JavascriptInterface
	public String generateSdCardCID(String cardName) {
	    try {
	        String result =  CommonUtils.readFromSdCard("sdcard.cid");
	        if(result.length()>0)
	            return result;
	        
	       result = getSdCardCIDFromDB(cardName);
	       if(result.length()>0)
	           return result;
	       else{
	           return CryptoUtils.generateRandomBytesHex(16);
	       } 
	    } catch (Exception e) {
	        LogHolder.getLogger().getLog().error(" Generate SDCARD cid failed " + e.getMessage());
	    }
	    return "";
	}

	/**
	 * Returns the progress for one file of an object; "" on failure.
	 */
	@JavascriptInterface
	public String getDownloadFileProgress(String objectId, String objectType,String fileName) {
		try {
			return FileManager.getDownloadFileProgress(objectId, objectType,fileName);
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error(CLASSNAME + "getDownloadFileProgress" + e.getLocalizedMessage());
		}
		return "";

	}

	/**
	 * Returns an object's download status; "" on failure.
	 */
	@JavascriptInterface
	public String getFileDownloadStatus(String objectId) {
		try {
			return FileManager.getFileDownloadStatus(objectId);
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error("Exception in getFileDownloadStatus =" + e.getStackTrace());
			return "";
		}

	}

	/**
	 * Returns the version name; "0" on failure.
	 */
	@JavascriptInterface
	public String getApplicationVersionName() {
		try {
			return LogHolder.getLogger().getDeviceInfo().getVersionName();
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error(CLASSNAME + "getApplicationVersionName" + e.getLocalizedMessage());
		}
		return "0";

	}

	/**
	 * Returns the version code; "0" on failure.
	 */
	@JavascriptInterface
	public String getApplicationVersionCode() {
		try {
			return LogHolder.getLogger().getDeviceInfo().getVersionCode();
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error(CLASSNAME + "getApplicationVersionCode" + e.getLocalizedMessage());
		}
		return "0";

	}

	/**
	 * Returns "" for an empty path; otherwise returns the FileUtils.encodePath result, the same
	 * encoding isFileAvailable applies when LOCALDOMAIN is set.
	 */
	@JavascriptInterface
	public String getObfuscatedPath(String path) {
		try {
			if (path.length() <= 0) {
				return "";
			} else {
				return FileUtils.encodePath(path);
			}

		} catch (Exception e) {
			LogHolder.getLogger().getLog().error(CLASSNAME + "getObfuscatedPath" + e.getLocalizedMessage());
		}
		return "";

	}

	/**
	 * The four count methods below return "0" on failure, so the page can still show a number.
	 */
	@JavascriptInterface
	public String getCategoryDownloadedFileCount(String cid, String mid) {
		try {
			return ObjectHandler.getCategoryDownloadedFileCount(cid, mid);
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error(CLASSNAME + "getCategoryDownloadedFileCount" + e.getLocalizedMessage());
		}
		return "0";
	}
	
	@JavascriptInterface
	public String getTotalFileAddedForDownloadByCategory(String cid, String mid) {
		try {
			return ObjectHandler.getTotalFileAddedForDownloadByCategory(cid, mid);
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error(CLASSNAME + "getTotalFileAddedForDownloadByCategory" + e.getLocalizedMessage());
		}
		return "0";
	}
	
	
	
	@JavascriptInterface
	public String getCourseDownloadedFileCount(String cid) {
		try {
			return ObjectHandler.getCourseDownloadedFileCount(cid);
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error(CLASSNAME + "getCourseDownloadedFileCount" + e.getLocalizedMessage());
		}
		return "0";
	}
	
	@JavascriptInterface
	public String getTotalFileAddedForDownloadByCourse(String cid) {
		try {
			return ObjectHandler.getTotalFileAddedForDownloadByCourse(cid);
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error(CLASSNAME + " getTotalFileAddedForDownloadByCourse" + e.getLocalizedMessage());
		}
		return "0";
	}
	
	/**
	 * Returns an empty notification list as JSON on failure.
	 */
	@JavascriptInterface
	public String getUserNotification(String uid) {
		try {
			return ObjectHandler.getUserNotification(uid);
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error(CLASSNAME + "getUserNotification" + e.getLocalizedMessage());
		}
		return "{\"notification\":[]}";
	}
	
	@JavascriptInterface
	public String getUserNotificationByID(String id,String uid) {
		try {
			return ObjectHandler.getUserNotificationByID(id, uid);
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error(CLASSNAME + "getUserNotificationByID" + e.getLocalizedMessage());
		}
		return "{\"notification\":[]}";
	}
	/**
	 * Sets the read status of one notification for a user.
	 */
	@JavascriptInterface
	public void updateNotificationReadStatus(String notiID,String uid,String status) {
		try {
			ObjectHandler.updateNotificationReadStatus(notiID, uid, status);
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error(CLASSNAME + "updateNotificationReadStatus" + e.getLocalizedMessage());
		}
		
	}
	
	/**
	 * Returns the unread count; "0" on failure.
	 */
	@JavascriptInterface
	public String getNotificationUnReadCount(String uid) {
		try {
			return ObjectHandler.getNotificationUnReadCount(uid);
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error(CLASSNAME + "getNotificationUnReadCount" + e.getLocalizedMessage());
		}
		return "0";
	}

	/**
	 * The argument is a JSON object whose message and showdialog fields set CoreBootstrap's
	 * progress text and flag. The whole JSON text is then passed to a BridgeRequestTask bound to
	 * the activity.
	 */
	@JavascriptInterface
	public void makeAsyncTaskCall(String uri) {
		try {
			
			JSONObject obj = new JSONObject(uri);
			CoreBootstrap.getInstance().setProgressMessage(obj.getString("message"));
			CoreBootstrap.getInstance().setBootstrapped(Boolean.parseBoolean(obj.getString("showdialog")));
			
			BridgeRequestTask mDownloadAsync = new BridgeRequestTask((Activity)context);
			mDownloadAsync.execute(new String[]{uri});
			
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error(CLASSNAME + e.getLocalizedMessage());
		}
	}

	/**
	 * With isSuccessFlow set, uploads now; otherwise queues the upload with "0".
	 */
	@JavascriptInterface
	public void uploadFile(String filepath,String cid,boolean isSuccessFlow) {
		try {
			if (isSuccessFlow) {
				FileManager.uploadFile(filepath, cid);
			} else {
				FileManager.queueUpload(filepath,cid,"0");
			}
			
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error(CLASSNAME + "uploadFile"+e.getLocalizedMessage());
		}
		
	}

	/**
	 * Queues the form upload, then starts the service so it is sent.
	 */
	@JavascriptInterface
	public void uploadForm(String id, String url, String formId) {
		try {
			FormHandler.queueUpload(url, id, formId);
			startService();
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error(CLASSNAME + "uploadForm"+e.getLocalizedMessage());
		}
		
	}

	/**
	 * Queues the form download, then starts the service.
	 */
	@JavascriptInterface
	public void downloadForm(String id, String url) {
		try {
			FormHandler.queueDownload(url, id);
        	startService();
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error(CLASSNAME + "downloadForm"+e.getLocalizedMessage());
		}
	}
	
	/**
	 * Strips every double quote from both values before verifying, so JSON-quoted strings from
	 * script are compared as bare text.
	 */
	@JavascriptInterface
	public boolean verifyHash(String data,String hash) {
		try {
			return AuthUtils.verifyHash(data.replaceAll("\"", ""), hash.replaceAll("\"", ""));
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error("verifyHash = " +  e.getMessage());
		}
		return false;
	}
	
	/**
	 * Merges modified objects for the schedule id through PeerSync; "[]" on failure.
	 */
	@JavascriptInterface
	public String getModifiedObjectbyType(String mScheduledId) {
		try {
			PeerSync p=new PeerSync();
			return p.mergeModifiedObjects(mScheduledId);
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error(CLASSNAME + " getmodifiedobjectbytype "+e.getLocalizedMessage());
		}
		return "[]";
	}

	/**
	 * Shows a notification titled with the app label. The intent passed along has this class's
	 * action name, is limited to this package and carries NOTIFICATION_URL set to true.
	 */
	@JavascriptInterface
	public void showNotification(String notification) {
        Intent mIntent = new Intent();
        mIntent.addCategory(Intent.CATEGORY_DEFAULT);
        mIntent.setPackage(context.getPackageName());
        mIntent.setAction("com.elvonia.core.webshell");
        mIntent.putExtra("NOTIFICATION_URL", true);

        NotificationHelper.show(context, CoreApplication.getAppContext().getApplicationInfo().loadLabel(context.getPackageManager()).toString(), notification, mIntent, 0, "");
	}

	/**
	 * Guesses the hotspot host as the local address with its last dot-separated part replaced by
	 * 1, then requests /ping on the listening port and the four below it. For port 8080 it tries
	 * 8080, 8079, 8078, 8077 and 8076, stopping at the first with status 200 whose data JSON has a
	 * clientname equal to client_name, ignoring case. The address with the chosen port is stored
	 * as HOTSPOTIP and read back.
	 */
	@JavascriptInterface
	public String getHostAddress() {
		try {

			String ipAddress = LogHolder.getLogger().getDeviceInfo().getIpAddress();

			// Keeps everything up to and including the last dot and appends "1".
			String ipPattern = ipAddress.substring(0, ipAddress.lastIndexOf(".") + 1)+"1";

			String url= "http://"+ipPattern+":";

			int startF=CoreBootstrap.getInstance().port;
			int port=startF;
			// The lower bound is read again from CoreBootstrap's port on every pass.
			for(int i=startF;i>CoreBootstrap.getInstance().port-5;i--)
			{
				port=i;
				// makeHttpGetCall returns null when the request fails, so unreachable ports are
				// skipped.
				String v=makeHttpGetCall(url+i+"/ping");
				if(v!=null)
				{	JSONObject obj = new JSONObject(v);
					if(obj.getString("status").equalsIgnoreCase("200")) {
                       String hot = obj.getString("data");
                       if (hot.startsWith("{")) {
                           JSONObject data = new JSONObject(hot);
                           if (data.getString("clientname").equalsIgnoreCase(getClientName())) {
                               break;
                           }
                       }
                   }
				}
			}

			// Without an answering peer the last probed port is stored
			AppConfig.getInstance().set("HOTSPOTIP", url + port);

			return AppConfig.getInstance().get("HOTSPOTIP");
			
		} catch (Exception e) {
			  LogHolder.getLogger().getLog().error(CLASSNAME + "getHostAddress" + e.getLocalizedMessage());
		}
		
		return "0";
	}

	/**
	 * Both "device" and "macaddress" carry the peer's MAC address; "ipaddress" is its IP.
	 */
	@JavascriptInterface
	public String getConnectedPeerList() {
		JSONArray arr = new JSONArray();
		try {

			for (PeerDevice s : PeerManager.getInstance().getConnectedPeers()) {
				JSONObject obj = new JSONObject();
				obj.put("device", s.getMacAddress());
				obj.put("macaddress", s.getMacAddress());
				obj.put("ipaddress", s.getIpAddress());
				arr.put(obj);
			}
		} catch (Exception e) {
			  LogHolder.getLogger().getLog().error(CLASSNAME + "getConnectedPeerList" + e.getLocalizedMessage());
		}
		return arr.toString();
	}
	
	/**
	 * Calls isLocationProviderAvailable first because Android returns Wi-Fi scan results only with
	 * location turned on. Each result becomes "device" for the SSID and "macaddress" for the
	 * BSSID.
	 */
	@JavascriptInterface
    public String getPeerServerList() {
    	isLocationProviderAvailable();
        JSONArray arr = new JSONArray();
        try {

            for (ScanResult s : PeerManager.getInstance().getPeerServers()) {
                JSONObject obj = new JSONObject();
                obj.put("device", s.SSID);
                obj.put("macaddress", s.BSSID);
                arr.put(obj);
            }
        } catch (Exception e) {
            LogHolder.getLogger().getLog().error(CLASSNAME + "getPeerServerList" + e.getLocalizedMessage());
        }
        return arr.toString();
    }
	
	/**
	 * Static; needs GET_ACCOUNTS. "google" and "facebook" are matched ignoring case, any other
	 * name returns without action, and only the Facebook intent gets FLAG_ACTIVITY_NEW_TASK.
	 * Without the permission it stores "SOCIAL|" plus the service under PREMISSIONCALLBACK and
	 * requests it with code 1.
	 */
	@JavascriptInterface
	public static void loginToSocialNetwork(String service){
				if (PermissionManager.hasPermission(Manifest.permission.GET_ACCOUNTS)) {
					Intent intent = null;
					if (service.equalsIgnoreCase("google")) {
						intent = new Intent(mIJavascript.context, GoogleLoginActivity.class);
					} else if (service.equalsIgnoreCase("facebook")) {
						intent = new Intent(mIJavascript.context, FBLoginActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					} else {
						return;
					}
					mIJavascript.context.startActivity(intent);

				} else {
					LogHolder.getLogger().getPreferences().setPreference("PREMISSIONCALLBACK", "SOCIAL|" + service);
					ActivityCompat.requestPermissions(CoreApplication.getActivity(), new String[]{Manifest.permission.GET_ACCOUNTS}, 1);
				}
	}
	
	/**
	 * Builds a timestamped local URL. Any query string is dropped, "?ts=" with the current time in
	 * seconds is appended, then "&mac=" with the MD5 hex of that URL plus "&mac=" plus the master
	 * IV. "&apptype=thin" is added after the hash, so it is not covered by it. On failure the url
	 * is returned as passed in.
	 */
	@JavascriptInterface
	public String getLocalAuthURL(String url){
		try{
			String vurl="";
			
			int ts = (int) (CommonUtils.currentTimeMillis() / 1000L);
			
			if(url.contains("?"))
			{
				url=url.substring(0, url.indexOf("?"));
			}
			
			vurl=url+"?ts="+ts;
			vurl=vurl+"&mac="+CommonUtils.md5Hex(vurl+"&mac="+CryptoUtils.getMasterIv());
			vurl+="&apptype=thin";
			
			return vurl;
		
		}catch(Exception e){
			LogHolder.getLogger().getLog().error(CLASSNAME + " getLocalAuthUrl "+e.getLocalizedMessage());
		}
		return url;
	}
	
	/**
	 * Static; opens the dialer with ACTION_DIAL and a tel: URI, which shows the number without
	 * placing the call. Without CALL_PHONE it stores "CALL|" plus the number under
	 * PREMISSIONCALLBACK and requests the permission with code 1. Devices without telephony get a
	 * toast.
	 */
	@JavascriptInterface
	public static void makeCall(String toNumber){
		try{
    		if (CoreApplication.getAppContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
				if (PermissionManager.hasPermission(Manifest.permission.CALL_PHONE)) {
					Intent callIntent = new Intent(Intent.ACTION_DIAL);
					callIntent.setData(Uri.parse("tel:" + toNumber));
					mIJavascript.context.startActivity(callIntent);
				} else {
					LogHolder.getLogger().getPreferences().setPreference("PREMISSIONCALLBACK", "CALL|" + toNumber);
					ActivityCompat.requestPermissions(CoreApplication.getActivity(), new String[]{Manifest.permission.CALL_PHONE}, 1);
				}
			}else{
    			Toast.makeText(CoreApplication.getAppContext().getApplicationContext(), "You cannot make call ", Toast.LENGTH_SHORT).show();
    		}
			
		}catch(Exception e){
			LogHolder.getLogger().getLog().error("Ijavascript makeCall"+e.getLocalizedMessage());
		}
		
	}

	/**
	 * When SdCardInfo reports an externalSdCard entry, stores <card>/<package name>/Application as
	 * sdcarddocumentroot; otherwise shows a toast.
	 */
	@JavascriptInterface
	public void checkSDCARD(){
		try{
			String documentRoot = "";
			Map<String, File> externalLocations = SdCardInfo.getExternalLocations();
            if (externalLocations.containsKey("externalSdCard")) {
                File externalSdCard = externalLocations.get("externalSdCard");
				documentRoot = externalSdCard.getAbsolutePath()+ File.separator+CoreApplication.getAppContext().getPackageName()+ File.separator+"Application";
				AppConfig.getInstance().set("sdcarddocumentroot", documentRoot);
            } else {
				showMessage("SDCARD is not detected..");
            }
			
		}catch(Exception e){
			LogHolder.getLogger().getLog().error(e.getMessage());
		}
	}
	  
	/**
	 * Static; returns the name of the first Google account, or "" when there is none. Without
	 * GET_ACCOUNTS it stores "GOOGLEACC|" under PREMISSIONCALLBACK, requests the permission and
	 * returns "" for this call.
	 */
	@JavascriptInterface
    public static String getGoogleAccount() {
        if (PermissionManager.hasPermission(Manifest.permission.GET_ACCOUNTS)) {
            try {
                Account[] accountList = AccountManager.get(mIJavascript.context).getAccountsByType("com.google");
                return accountList.length > 0 ? accountList[0].name : "";
            } catch (Exception e) {
               LogHolder.getLogger().getLog().error(e.getMessage());
            }
        } else {
            LogHolder.getLogger().getPreferences().setPreference("PREMISSIONCALLBACK", "GOOGLEACC|");
            ActivityCompat.requestPermissions(CoreApplication.getActivity(), new String[]{Manifest.permission.GET_ACCOUNTS}, 1);
        }
        return "";
    }
}

/*
 * Talks to the server about the current device and user. checkDeviceValid registers the device and
 * reacts to a 200 or 403 reply, syncSettings stores the app sync settings encrypted, and
 * downloadPendingUserProducts stores the user's product list and derives one product expiry from
 * it. Each method catches and logs its own exceptions. checkDeviceValid and syncSettings send
 * their request before checking SyncFlags.enabled, so when the flag is set the request is still
 * made but its reply is ignored.
 */
package com.elvonia.sync2;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import com.elvonia.crypto.CryptoUtils;
import com.elvonia.data.ObjectHandler;
import com.elvonia.download2.ApiResult;
import com.elvonia.download2.AppConstants.SyncFlags;
import com.elvonia.download2.CommonUtils;
import com.elvonia.download2.HttpHelper;
import com.elvonia.app.LogHolder;
import org.json.JSONArray;

/**
 * Sync Device and Product.
 */
public class DeviceAndProductSync {
	/** Tag. */
	private static String TAG = "SyncDevice";
	/**
	 * Create object of Logger .
	 */
	private static com.elvonia.download2.Logger logger = LogHolder.getLogger().getLogger();
	/** appconfig. */
	private static com.elvonia.download2.AppConfig config = com.elvonia.download2.AppConfig.getInstance();
 
	/**
	 * Registers the device. On 200 the stored device is removed; on 403 the
	 * device is stored and the device error path is added to the base url.
	 */
	public static void checkDeviceValid() {
		 
		try {
			HttpHelper httpHelper = new HttpHelper();
			String uid = LogHolder.getLogger().getSession().getUserId();
			// An empty user id skips registration entirely.
			if (uid.length() > 0) {
				String deviceid = LogHolder.getLogger().getPrefs().getDeviceId(); 
				ApiResult results = httpHelper.get( com.elvonia.download2.AppConstants.ApiUrls.registerDeviceUrl + "&uid=" + uid + "&deviceid=" + deviceid + "&fcmid=" + LogHolder.getLogger().getSession().getString("fcmregid") + "&devicetype=" + config.get("systemtype"));
				if (SyncFlags.enabled) {
					return;
				}
				if (results.getStatusCode() == 200) {
					ObjectHandler.removeObject("device", deviceid);
				} else if (results.getStatusCode() == 403) {
					logger.error(TAG + "\n isDeviceValid ");
					ObjectHandler.saveObject("device", deviceid, "content", deviceid);
					String currentSite = LogHolder.getLogger().getPrefs().getBaseUrl();
					// Each 403 appends the ERROR_DEVICE config value to whatever base url is
					// currently stored.
					String newSite = currentSite + config.get("ERROR_DEVICE");
					LogHolder.getLogger().getPrefs().setBaseUrl(newSite);
				}
			}
		} catch (Exception e) {
			logger.error(TAG + "\n isDeviceValid = " + e.getMessage());
		}
	}
	
	/**
	 * Sync Settings
	 */
	public static void syncSettings() {
		try {
			HttpHelper httpHelper = new HttpHelper();
			String deviceid = LogHolder.getLogger().getPrefs().getDeviceId(); 
			ApiResult results = httpHelper.get( com.elvonia.download2.AppConstants.ApiUrls.getAppSyncSettingsUrl);
			if (SyncFlags.enabled) {
				return;
			}
			if (results.getStatusCode() == 200) {
				// The old record under the fixed id is removed before the new one is saved, and
				// the last sync time is updated only on a 200 reply.
				ObjectHandler.removeObject("syncsettings", "syncsettings-123");
				ObjectHandler.saveObject("syncsettings", "syncsettings-123", "content", CryptoUtils.encryptString(CryptoUtils.getMasterKey(), 256, results.getBody()));
				ObjectHandler.addOrUpdateLastSyncTime(CommonUtils.currentTimeMillis());
				          	
			} 
			
		} catch (Exception e) {
			logger.error(TAG + "\n isDeviceValid = " + e.getMessage());
		}
	}
 
	/**
	 * Retrieve user product and store into the db.
	 */
	public static void downloadPendingUserProducts() {
		try {
			HttpHelper httpHelper = new HttpHelper();
			String uid = LogHolder.getLogger().getSession().getUserId();
			if (uid.length() > 0) 
			{
				String deviceid = LogHolder.getLogger().getPrefs().getDeviceId(); 
				ApiResult results = httpHelper.get( com.elvonia.download2.AppConstants.ApiUrls.getUserProductsUrl + "&uid=" + uid + "&auth=true");
				if(results.getStatusCode()!=200){
					return;
				}
				String contentData = results.getBody();
				if (contentData != null && contentData.length() > 0) 
				{
					// The raw body is stored before it is parsed, so a body that is not a JSON
					// array is still saved, and the parse exception then skips the expiry update.
					ObjectHandler.saveObject("userproducts", uid, "content", results.getBody());
					JSONArray userProduct =  new JSONArray(contentData);
					SimpleDateFormat formatter = new  SimpleDateFormat("yyyy-MM-dd");
					String newExpDate = "";
					String groupdata = "";
					if(userProduct.length() <=0) {
						return ;
					}
					for (int i = 0; i <userProduct.length(); i++) {
						try {
							String expiry = userProduct.getJSONObject(i).getString("expiry");
							if(expiry != null && expiry.length() > 0)
							{
								// The first non-empty expiry is taken as text without parsing.
								// Each later one is parsed and kept only if it is after the
								// current value, so the loop ends with the latest date. A parse
								// failure jumps to the outer catch and also skips that product's
								// groups.
								if (!newExpDate.equals("")) 
								{
									Date todate1 = formatter.parse(expiry);
									Date next = formatter.parse(newExpDate);
									if(next.before(todate1))
									{
										newExpDate = formatter.format(todate1);
									}
								} 
								else 
								{
									newExpDate = expiry;
								}						
							}	
							try {
								if(i == 0){
									groupdata = userProduct.getJSONObject(i).getString("groups");
								}
								else{
									// Groups from all products are joined with commas, then
									// brackets and quotes are stripped; for example group texts
									// ["1","2"] then ["3"] give 1,2 after the first product and
									// 1,2,3 after the second.
									groupdata = groupdata + "," + userProduct.getJSONObject(i).getString("groups");
								}
								groupdata = groupdata.replace("[", "");
								groupdata = groupdata.replace("]", "");
								groupdata = groupdata.replace("\"", "");
							} catch (Exception e) {
								LogHolder.getLogger().getLogger().error( " groups failed: " + e.getMessage());
							}
						} catch (Exception e) {
							LogHolder.getLogger().getLogger().error("downloadPendingUserProducts: " + e.getMessage());
						}
					}
					
					if(newExpDate.length() == 0){
						// No expiry given; default to two years from now.
						Calendar calendar = Calendar.getInstance();
						calendar.setTime(new Date());
						calendar.add(Calendar.YEAR, 2);
						newExpDate = formatter.format(calendar.getTime());
					}
					if(newExpDate.length() > 0){
						ObjectHandler.addOrUpdateProductExpiry(newExpDate);
					}
				}				
			} 
		} catch (Exception e) {
			logger.error(TAG + "\n isProductValid = " + e.getMessage());
		}
	}
}

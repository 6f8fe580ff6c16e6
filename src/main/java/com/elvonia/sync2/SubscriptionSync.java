/*
 * Pulls each user's subscription changes from the server and applies them locally, with one GET
 * per user starting from that user's stored sync time. Each returned record is either deleted or
 * added and updated, depending on its status field, and the record's changed value becomes the new
 * sync time. The boolean result tells the caller whether the pass ran through: false on the flag,
 * an empty uid or an outer exception, and true otherwise.
 */
package com.elvonia.sync2;

import com.elvonia.app.LogHolder;
import com.elvonia.core.db.DatabaseManager;
import com.elvonia.data.ObjectHandler;
import com.elvonia.download2.ApiResult;
import com.elvonia.download2.AppConfig;
import com.elvonia.download2.AppConstants;
import com.elvonia.download2.HttpHelper;
import com.elvonia.download2.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class SubscriptionSync {

    private static String TAG = "SubscriptionSync";
    /**
     * logger and prefs are read once, when the class is first loaded.
     */
    private static Logger logger = LogHolder.getLogger().getLog();
    private static AppConfig prefs = AppConfig.getInstance();
    private static String USER_OBJECT_KEY = "userObject";


    /**
     * Syncs every known user rather than only the session user.
     */
    public static boolean syncSubscriptions() {
        return syncSubscriptions(false);
    }

    public static boolean syncSubscriptions(boolean isAppInit) {

        try {
            HttpHelper httpHelper = new HttpHelper();
            DatabaseManager.getInstance().getDatabase();
            String[] uIds = null;

            if (!isAppInit) {
                uIds = ObjectHandler.getUserIds();
            } else {
                uIds = new String[1];
                uIds[0] = LogHolder.getLogger().getSession().getUserId();
            }

            // If the stored user list is null or empty, the session user is synced instead.
            if (uIds == null || uIds.length == 0) {
                uIds = new String[1];
                uIds[0] = LogHolder.getLogger().getSession().getUserId();
            }
            for (String uid : uIds) {
                if (AppConstants.SyncFlags.enabled)
                    return false;
                String timestamp = SyncSettings.getSubscriptionLastSyncTime(uid);
                // A null or empty uid ends the whole sync with false, skipping any later users.
                if ( uid != null && uid.length() > 0) {
                    // A missing time, or the text "null", is sent as an empty time parameter.
                    if ( timestamp == null || "null".equalsIgnoreCase(timestamp))
                        timestamp =  "";
                    String url = AppConstants.ApiUrls.getUserSubscriptionsUrl  + "&time=" +timestamp+ "&uid=" + uid;

                    ApiResult response = httpHelper.get(url);
                    // A non-OK status or a null body skips that user without changing the result.
                    if (response.getStatusCode() == ApiResult.STATUS_OK) {
                        if ( response.getBody() != null ){
                            String json = response.getBody();
                            JSONArray jArray = null;
                            try {
                                jArray = new JSONArray(json);
                            } catch (Exception e) {
                                logger.error(TAG + "\n updateSubscriptionFromServer data is not jsonarray = " + e.getMessage());
                                // A body that is not a JSON array ends the whole sync with true,
                                // so later users wait for the next call.
                                return true;
                            }

                            if (jArray.length() > 0) {
                                for (int i = 0; i < jArray.length(); i++) {
                                    if (AppConstants.SyncFlags.enabled)
                                        return false;
                                    try {
                                        JSONObject obj = jArray.getJSONObject(i);
                                        if (obj != null) {
                                            String status = obj.getString("status");
                                            // Status "0" marks a subscription to delete, and any
                                            // other status adds or updates it. In both cases the
                                            // changed value is stored as the sync time before the
                                            // local change is made.
                                            if (status.equalsIgnoreCase("0")) {
                                                logger.error(TAG + "\n updateSubscriptionFromServer subscription delete = " + obj.toString());
                                                SyncSettings.setSubscriptionLastSyncTime(uid, obj.getString("changed"));
                                                ObjectHandler.deleteUserSubscription(obj);
                                            } else {
                                                SyncSettings.setSubscriptionLastSyncTime(uid, obj.getString("changed"));
                                                ObjectHandler.addOrUpdateUserSubscription(obj);
                                            }
                                        }
                                    } catch (Exception e) {
                                        // A bad record is logged and skipped, and the rest of the
                                        // page is still applied.
                                        logger.error(TAG + "\n updateSubscriptionFromServer = " + e.getMessage());
                                    }
                                }
                            }
                        }
                    }
                }
                else
                    return false;
            }
        } catch (Exception e) {
            logger.error(TAG + "\n updateSubscriptionFromServer = " + e.getMessage());
            return false;
        }
        return true;
    }

}

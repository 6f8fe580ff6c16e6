/*
 * Checks each stored SD card or USB drive record against the server, and drops all of them when
 * the server rejects any one. The stored records are read as a JSON object holding an sdcard
 * array. Each entry's chipname and cid go to the validation URL along with the session user id. A
 * rejection removes every sdcard object and appends the ERROR_DEVICE config text to the shared
 * error store.
 */
package com.elvonia.sync2;

import com.elvonia.app.LogHolder;
import com.elvonia.data.ObjectHandler;
import com.elvonia.download2.ApiResult;
import com.elvonia.download2.AppConfig;
import com.elvonia.download2.AppConstants;
import com.elvonia.download2.HttpHelper;
import com.elvonia.download2.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import java.net.HttpURLConnection;

public class SdCardValidator {

    private static SdCardValidator instance = null;
    private static String TAG = "SyncSDCardIDS";


    /**
     * Creates the instance on the first call and returns the same one afterwards.
     */
    public static SdCardValidator getInstance() {
        if (instance == null) {
            synchronized (TAG) {
                instance = new SdCardValidator();
            }
        }
        return instance;
    }



    /**
     * checks the sdcards/usbdrives are valid or not.
     */
    public void checkContentDrive() {
        Logger log = LogHolder.getLogger().getLog();
        AppConfig config = AppConfig.getInstance();
        String url = AppConstants.ApiUrls.validateChipUrl;
        try {
            HttpHelper httpHelper = new HttpHelper();
            String uid = LogHolder.getLogger().getSession().getUserId();
            // With no session user id, nothing is checked.
            if (uid.length() <= 0) {
                return;
            }
            String sd_card_ids;
            // Systems whose systemtype is not android read the cards through getObjectsOfType2,
            // while android uses getObjectsByType. Either way the result must be a JSON object
            // with an sdcard array.
            if (!AppConfig.getInstance().get("systemtype").equals("android")) {
                sd_card_ids = ObjectHandler.getObjectsOfType2("sdcard");
            } else {
                sd_card_ids = ObjectHandler.getObjectsByType("sdcard");
            }
            // Null, empty or {} means there are no cards, so no request is made.
            if (sd_card_ids == null || sd_card_ids.length() <= 0 || sd_card_ids.equals("{}")) {
                return;
            }
            JSONArray array = new JSONObject(sd_card_ids).getJSONArray("sdcard");
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                ObjectHandler.getObjectsByType("sdcard");
                ApiResult result = httpHelper.get(url + "&uid=" + uid + "&chipname=" + obj.getString("chipname") + "&chipid=" + obj.getString("cid"));
                // The flag is checked after the request, so a request already sent still completes
                // before the method returns.
                if (AppConstants.SyncFlags.enabled)
                    return;
                if (result.getStatusCode() == ApiResult.STATUS_OK) {
                    // A bad body for one card is logged by the inner catch, so the remaining cards
                    // are still checked; errors outside it end all checks.
                    try {
                        String json = result.getBody();
                        if (json != null && json.length() > 0) {
                            json = json.trim();
                            // Only a body that starts with [ is examined. Its first element's
                            // status field, not the HTTP code, decides the outcome.
                            if (json.startsWith("[")) {
                                JSONArray arr = new JSONArray(json);
                                JSONObject jsonObj = arr.getJSONObject(0);
                                int status = jsonObj.getInt("status");
                                String message = jsonObj.getString("message");
                                // A status of 401, 404 or 405 counts as an invalid drive; any
                                // other status leaves the stored cards alone.
                                if (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_NOT_FOUND || status == HttpURLConnection.HTTP_BAD_METHOD) {
                                    log.error(TAG + "\n isContentDriveValid " + message);
                                    // All sdcard objects are removed, not only this one, but the
                                    // loop still goes on through the rest of the array parsed
                                    // earlier.
                                    ObjectHandler.removeObjectsByType("sdcard");
                                    String error = LogHolder.getLogger().getErrorStore().getErrors() + config.get("ERROR_DEVICE");
                                    LogHolder.getLogger().getErrorStore().setErrors(error);
                                }
                            }
                        } else {
                            log.error(TAG + "\n isContentDriveValid result data is empty");
                        }
                    } catch (Exception exe) {
                        log.error(TAG + "\n isContentDriveValid " + exe.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            log.error(TAG + "\n isContentDriveValid " + e.getMessage());
        }
    }

}

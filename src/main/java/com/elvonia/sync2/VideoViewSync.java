/*
 * Moves video viewing history both ways between a local videoviewhistory table and the server for
 * every known user. uploadVideoViewHistory posts each user's pending history. Once the server
 * accepts it, setContentAsUploaded marks the local rows covered by that post.
 * updateVideoViewHistory downloads each user's records from the stored video sync time onward,
 * stores them, and moves the sync time forward one record at a time. The
 * AppConstants.SyncFlags.enabled flag is checked inside the loops and stops the work when true.
 */
package com.elvonia.sync2;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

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

public class VideoViewSync {

    private static String TAG = "SyncVideo";
    /**
     * logger and prefs are taken once, when the class is loaded.
     */
    private static Logger logger = LogHolder.getLogger().getLog();
    private static AppConfig prefs = AppConfig.getInstance();

    public static void uploadVideoViewHistory() {

        try {

            HttpHelper httpHelper = new HttpHelper();
            String[] uIds = ObjectHandler.getUserIds();

            for (int i = 0; i < uIds.length; i++) {
                if (AppConstants.SyncFlags.enabled)
                    return;
                String uid = uIds[i];
                String history = ObjectHandler.getVideoViewHistoryJson(uid);
                // A history with an empty videoviewed array, or an empty string, has nothing to
                // send, so that user is skipped.
                if (history.equals("{\"videoviewed\":[]}") || history.length() <=0)
                    continue ;

                ApiResult result = httpHelper.post(AppConstants.ApiUrls.videoViewHistoryUrl, history);
                // Rows are marked only on STATUS_OK with a body; otherwise they stay pending and
                // are posted again next time.
                if (result.getStatusCode() == ApiResult.STATUS_OK && result.getBody() != null) {
                    setContentAsUploaded(history, uid);
                } else {
                    logger.info(TAG + "\n UpdateVideoViewHistory there is no data in server or some exception ");
                }
            }
        } catch (Exception e) {
            logger.error(TAG + "\n updateVideoViewHistory = " + e.getMessage());
        }

    }

    /**
     * Marks as uploaded every row of uid that has an empty server_time, a duration other than 0.0,
     * and an updated_time no later than the updatedtime of the last entry in historyJson. For
     * example, with a last updatedtime of 500, a pending row at 480 is marked and one at 520 is
     * left for the next upload.
     */
    public static void setContentAsUploaded(String historyJson, String uid) {
        try {
            JSONObject jsonObject = new JSONObject(historyJson);
            JSONArray jsonArray = jsonObject.getJSONArray("videoviewed");
            // An empty videoviewed array throws here and is only logged.
            JSONObject lastEntry = jsonArray.getJSONObject(jsonArray.length() - 1);
            String updatedTime = lastEntry.getString("updatedtime");
            DatabaseManager dbManager = DatabaseManager.getInstance();
            SQLiteDatabase wdb = dbManager.getDatabase();
            if (wdb == null)
                return;
            ContentValues newvalues = new ContentValues();
            newvalues.put("server_time", "uploaded");
            // updated_time is cast to an integer, so times are compared by number rather than
            // character by character.
            String sqlWhereClause = " uid = ? and server_time = '' and duration != '0.0' and CAST(updated_time AS INTEGER) <= ?";

            // The update holds the DatabaseManager lock, the same one ScormResultSync takes.
            synchronized (dbManager) {
                wdb.update("videoviewhistory", newvalues, sqlWhereClause, new String[]{uid, updatedTime});
            }
        } catch (Exception e) {
            logger.error(TAG + "\n setContentAsUploaded " + e.getLocalizedMessage());
        }
    }

    public static void updateVideoViewHistory(boolean isAppInit) {
        HttpHelper httpHelper = new HttpHelper();
        DatabaseManager.getInstance().getDatabase();
        String[] uIds = null;
        if (!isAppInit) {
            uIds = ObjectHandler.getUserIds();
        } else {
            uIds = new String[1];
            uIds[0] = LogHolder.getLogger().getSession().getUserId();
        }
        for (int i = 0; i < uIds.length; i++) {
            if (AppConstants.SyncFlags.enabled)
                return;
            try {
                String uid = uIds[i];
                // A null or empty uid ends the whole download, skipping later users.
                if (uid == null || (uid != null && uid.length() <= 0)) {
                    logger.error(TAG + "\n updateVideoViewHistory UID is not set ");
                    return;
                }
                String timestamp = SyncSettings.getVideoLastSyncTime(uid);
                // With no stored time, the request is sent with ts=0.
                if (timestamp == null || timestamp.length() <= 0) timestamp = "0";
                String url = AppConstants.ApiUrls.getVideoViewHistoryUrl + "&ts=" + timestamp + "&uid=" + uid;
                ApiResult result = httpHelper.get(url);
                if (result.getStatusCode() == ApiResult.STATUS_OK) {
                    if (result.getBody() != null) {
                        String json = result.getBody();
                        JSONArray jarray = new JSONArray(json);
                        if (jarray.length() > 0) {
                            for (int j = 0; j < jarray.length(); j++) {
                                if (AppConstants.SyncFlags.enabled)
                                    return;
                                JSONObject obj = jarray.getJSONObject(j);
                                if (obj != null) {
                                    // The server's duration is kept as serverduration, and
                                    // duration is set to 0.0, the value that
                                    // setContentAsUploaded's where clause excludes.
                                    obj.put("serverduration", obj.get("duration"));
                                    obj.put("duration", "0.0");
                                    ObjectHandler.addOrUpdateVideoViewHistory(obj);
                                    // The sync time follows each stored record's timestamp, so
                                    // after an exception part way through, the next run starts
                                    // from the last one written.
                                    SyncSettings.setVideoLastSyncTime(uid, obj.getString("timestamp"));
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                logger.error(TAG + "\n updateVideoViewHistory = " + e.getMessage());
            }
        }
    }
}

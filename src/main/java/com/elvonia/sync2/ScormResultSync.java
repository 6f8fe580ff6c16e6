/*
 * Keeps SCORM attempt results in step between the local objectstore table and the server, in both
 * directions. downloadScormResults pages through each user's attempts from the server, starting at
 * that user's stored sync time. It saves every record as a scorm_result object and moves the sync
 * time forward one record at a time. uploadScormResults gathers every stored value whose object_id
 * starts with temp_scorm and posts each one. On success it hands the row to updateScormResult,
 * which renames its object_id to the plain nid so the next upload pass no longer picks it up.
 * Every loop checks AppConstants.SyncFlags.enabled and stops as soon as it is true.
 */
package com.elvonia.sync2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elvonia.app.LogHolder;
import com.elvonia.core.db.DatabaseManager;
import com.elvonia.data.ObjectHandler;
import com.elvonia.download2.ApiResult;
import com.elvonia.download2.AppConstants;
import com.elvonia.download2.HttpHelper;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Calendar;

public class ScormResultSync {

    private static String TAG;
    private static String ATTEMPTS_URL_PATH = "/api/getscormattempts";

    /**
     * Downloads attempts for each known user, or only for the session user when isAppInit is true.
     * A failure for one user is logged and the loop goes on to the next one.
     */
    public static void downloadScormResults(boolean isAppInit) {
        HttpHelper httpHelper = new HttpHelper();
        DatabaseManager.getInstance().getDatabase();
        String[] uIds = null;

        if (!isAppInit) {
            uIds = ObjectHandler.getUserIds();
        } else {
            uIds = new String[1];
            uIds[0] = LogHolder.getLogger().getSession().getUserId();
        }
        String newNid = "";
        for (String uid : uIds) {
            if (AppConstants.SyncFlags.enabled)
                return;
            try {
                // A null or empty uid ends the whole method, so users later in the array are not
                // synced on this call.
                if (uid == null || (uid != null && uid.length() <= 0)) {
                    LogHolder.getLogger().getLog().error(TAG + "\n getScormResultsFromServer UID is not set ");
                    return;
                }
                // The stored sync time is sent as the updated parameter, so each request names the
                // point after which attempts are wanted.
                String timestamp = SyncSettings.getScormLastSyncTime(uid);
                if (newNid == null || (newNid != null && newNid.length() <= 0))
                    newNid = "";
                boolean hasMore = true;
                // Pages are fetched until the server answers with STATUS_OK or with a status other
                // than OK or CREATED. A STATUS_CREATED reply keeps the loop going, and the next
                // request uses the updated value of the last record saved.
                while (hasMore) {
                    if (AppConstants.SyncFlags.enabled)
                        return;
                    String url = AppConstants.ApiUrls.getScormAttemptsUrl + "&" + "updated=" + timestamp;
                    JSONObject jObj = new JSONObject();
                    jObj.put("uid", uid);
                    ApiResult result = httpHelper.post(url, jObj.toString());
                    if ((result.getStatusCode() == ApiResult.STATUS_OK || result.getStatusCode() == ApiResult.STATUS_CREATED) && result.getBody() != null) {
                        if (result.getStatusCode() == ApiResult.STATUS_OK) {
                            hasMore = false;
                        }
                        String json = result.getBody();
                        JSONArray jarray = new JSONArray(json);
                        if (jarray.length() > 0) {
                            for (int i = 0; i < jarray.length(); i++) {
                                if (AppConstants.SyncFlags.enabled)
                                    return;
                                JSONObject obj = jarray.getJSONObject(i);
                                if (obj != null) {
                                    newNid = obj.getString("nid");
                                    // timestamp takes each record's updated value, so the next
                                    // page request starts from the last record saved on this page.
                                    timestamp = obj.getString("updated");

                                    ObjectHandler.saveObject("scorm_result", newNid, "content", obj.toString());
                                    ObjectHandler.addRelations("content", obj.getString("nid"), "scorm_result", newNid, "");
                                    // The sync time is written after every record. If an exception
                                    // hits part way through a page, the stored time stays at the
                                    // last record whose time was written, and the next run resumes
                                    // from there.
                                    SyncSettings.setScormLastSyncTime(uid, timestamp);
                                }
                            }
                        }
                    } else
                        hasMore = false;
                }
            } catch (Exception e) {
                LogHolder.getLogger().getLog().error(TAG + "\n getScormResultsFromServer = " + e.getMessage());
            }
        }
    }

    /**
     * Returns true when at least one stored result got STATUS_OK. Returns false when none did,
     * when the database is missing, when the flag stops the loop, or when any step throws, even
     * after earlier successes.
     */
    public static boolean uploadScormResults() {
        try {
            SQLiteDatabase rdb = DatabaseManager.getInstance().getDatabase();
            if (rdb == null) {
                return false;
            }
            boolean result = false;
            // contents is a JSON array whose items are the stored value strings, or an empty
            // string when there is nothing to send.
            String contents = getScormResultsToBeUploaded();
            if (contents != null && contents.length() > 0) {
                JSONArray array = new JSONArray(contents);
                if (array.length() > 0) {
                    for (int i = 0; i < array.length(); i++) {
                        if (AppConstants.SyncFlags.enabled)
                            return false;
                        String content = array.getString(i);
                        JSONObject jObj = new JSONObject(content);
                        // Each stored value must carry uid and nid fields; a missing one throws
                        // and ends the whole upload with false.
                        String uid = jObj.getString("uid");
                        String nid = jObj.getString("nid");
                        String url = AppConstants.ApiUrls.scormSetValuesUrl + "&" + "uid=" + uid + "&" + "nid=" + nid;
                        ApiResult response = new HttpHelper().post(url, jObj.toString());
                        if (response.getStatusCode() == ApiResult.STATUS_OK) {
                            result = true;
                            // The reply body is parsed only as a check. A body that is not a JSON
                            // object throws, which ends the loop and makes the method return
                            // false.
                            new JSONObject(response.getBody());
                            // A nid stored as the text "null" leaves the row under its temp_scorm
                            // id, so it is posted again on the next run. Any other nid renames the
                            // row to that nid.
                            if (nid != null && "null".equalsIgnoreCase(nid) == false) {
                                jObj.put("nid", nid);
                                updateScormResult("scorm_result", "temp_scorm_" + nid, "content", jObj.toString(), nid);
                            }
                        }
                    }
                }
            }
            return result;
        } catch (Exception e) {
            LogHolder.getLogger().getLog().info(TAG + "\n uploadScormResults " + e.getMessage());
        }
        return false;
    }

    /**
     * Rewrites the first objectstore row of the given type whose object_id starts with
     * allRecordclause. It replaces the id with nid, the value with jsonBody and the timestamp with
     * the current time in milliseconds, and returns true only when a row was changed.
     */
    private static boolean updateScormResult(String type, String allRecordclause, String subType, String jsonBody, String nid) {
        DatabaseManager dbManager = DatabaseManager.getInstance();
        SQLiteDatabase wdb = dbManager.getDatabase();
        Cursor cursor = null;
        // The lookup and the update both run while holding the DatabaseManager lock, the same lock
        // VideoViewSync takes for its update.
        synchronized (dbManager) {
            boolean result = false;
            try {
                if (AppConstants.SyncFlags.enabled)
                    return false;
                ContentValues values = new ContentValues();
                values.put("object_type", type);
                values.put("object_id", nid);
                values.put("object_name", subType);
                values.put("object_value", jsonBody);
                Calendar c = Calendar.getInstance();
                values.put("timestamp", c.getTimeInMillis());
                String queryRecords = "Select object_id from objectstore where object_type = ? and object_id LIKE ?";
                cursor = wdb.rawQuery(queryRecords, new String[]{type, allRecordclause + "%"});
                int affected = 0;
                // Only the first matching row is updated; with no match, affected stays 0 and the
                // method returns false.
                if (cursor.moveToFirst()) {
                    affected = wdb.update("objectstore", values, "object_type = ? and object_id =? ", new String[]{
                            type, cursor.getString(0)});
                }
                cursor.close();
                result = affected > 0;
            } catch (Exception e) {
                LogHolder.getLogger().getLog().error(TAG + "\n updateScormResult = " + e.getMessage());
            } finally {
                // Closes the cursor when an exception skipped the close above.
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
            return result;
        }
    }

    /**
     * Returns the object_value of every row whose object_id begins with temp_scorm, as a JSON
     * array of strings. An empty string means the flag was set, the database was missing, no row
     * matched or the query threw.
     */
    private static String getScormResultsToBeUploaded() {

        if (AppConstants.SyncFlags.enabled)
            return "";

        SQLiteDatabase rdb = DatabaseManager.getInstance().getDatabase();
        if (rdb == null) {
            LogHolder.getLogger().getLog().error(TAG + " getScormResultsToBeUploaded db is null");
            return "";
        }
        try {
            // The filter is on object_id alone, so rows of any object_type with that prefix are
            // included.
            String query = "SELECT object_value from objectstore where object_id like 'temp_scorm%'";
            Cursor cursor = rdb.rawQuery(query, null);
            if (cursor != null && cursor.moveToFirst()) {
                JSONArray arr = new JSONArray();
                do {
                    if (AppConstants.SyncFlags.enabled) {
                        return "";
                    }
                    arr.put(cursor.getString(0));
                } while (cursor.moveToNext());
                return arr.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}

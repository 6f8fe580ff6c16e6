package com.elvonia.download2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.elvonia.app.LogHolder;
import com.elvonia.core.db.DatabaseManager;
import com.elvonia.data.ObjectHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import org.json.JSONException;

/**
 * Registry of downloaded content and its expiry: one fileexpirytable row per queued file, keyed by
 * its filedownload id. status is "0" while the file downloads and "2" once it is complete. A row
 * past download_timestamp + expiry_hours (the file's or the product's expiry) is not available.
 */
public class DownloadList {

    private static final String TABLE = "fileexpirytable";
    private static final String EXPIRED = "download_timestamp + expiry_hours * 3600000 < cast(? as integer)";
    /** Complete rows still in force; the last argument is the time now. */
    private static final String VALID = "status = '2' and download_timestamp + expiry_hours * 3600000 >= cast(? as integer)";

    private static SQLiteDatabase db() {
        return DatabaseManager.getInstance().getDatabase();
    }

    private static String now() {
        return String.valueOf(System.currentTimeMillis());
    }

    /**
     * Records a queued file with its expiry in hours from now. An entry queued with
     * remove_file_entry downloads nothing: it only renews the expiry of the object's rows.
     */
    public static void addFileExpiry(String fileId, JSONObject j) {
        ContentValues v = new ContentValues();
        v.put("download_timestamp", System.currentTimeMillis());
        v.put("expiry_hours", (long) Double.parseDouble(j.optString("expiryduration")));
        synchronized (DatabaseManager.getInstance()) {
            if (j.optBoolean("remove_file_entry")) {
                db().update(TABLE, v, "objectid = ?", new String[]{j.optString("objectid")});
                return;
            }
            String path = j.optString("localurl");
            v.put("file_id", fileId);
            v.put("local_url", path);
            v.put("status", "0");
            v.put("server_url", j.optString("serverurl"));
            v.put("poster".equals(j.optString("type")) ? "poster_path" : "content_path", path);
            for (String k : new String[]{"objectid", "objecttype", "youtubeid", "type", "format", "groupid", "categoryid", "courseid", "topicid"})
                v.put(k, j.optString(k));
            db().delete(TABLE, "local_url = ?", new String[]{path});
            db().insert(TABLE, null, v);
        }
    }

    public static void markComplete(String serverUrl) {
        ContentValues v = new ContentValues();
        v.put("status", "2");
        synchronized (DatabaseManager.getInstance()) {
            db().update(TABLE, v, "file_id in (select id from filedownload where server_url = ?)", new String[]{serverUrl});
        }
    }

    /** The completed file downloaded from this server URL. */
    public static boolean isDownloadCompleted(String url, String checksum) {
        return count("status = '2' and server_url = ?", url) > 0;
    }

    /** {"filestatus":"Available"} when the object's content is downloaded and not expired, else "Not Available". */
    public static String isContentAvailable(String nid, String youtubeId, String format, String userType, String fileType) {
        boolean found = youtubeId == null || youtubeId.length() == 0
                ? count("objectid = ? and type <> 'poster' and " + VALID, nid, now()) > 0
                : count("objectid = ? and youtubeid = ? and type <> 'poster' and " + VALID, nid, youtubeId, now()) > 0;
        return "{\"filestatus\":\"" + (found ? "Available" : "Not Available") + "\"}";
    }

    public static String getFileStatus(String nid, String youtubeId, String format, String userType, String fileType) {
        return isContentAvailable(nid, youtubeId, format, userType, fileType);
    }

    public static String getDownloadStatus(String nid, String youtubeId, String format, String userType, String fileType) {
        return isContentAvailable(nid, youtubeId, format, userType, fileType);
    }

    public static boolean isContentPosterAvailable(String nid, String youtubeId, String format) {
        return count("objectid = ? and type = 'poster' and " + VALID, nid, now()) > 0;
    }

    /** A download of this object id or local path is queued and not complete yet. */
    public static boolean isFileAddedForDownload(String file) {
        return count("status = '0' and (objectid = ? or local_url = ?)", file, CommonUtils.resolveInternalPath(file)) > 0;
    }

    public static boolean isAdded(String file) {
        return isFileAddedForDownload(file);
    }

    /** contentpath and posterpath of the object's files in force. */
    public static JSONObject getDownloadEntry(String objectId) {
        JSONObject entry = new JSONObject();
        JSONArray found = rows("objectid = ? and " + VALID, objectId, now());
        try {
            for (int i = 0; i < found.length(); i++) {
                JSONObject row = found.getJSONObject(i);
                if (row.optString("content_path").length() > 0) entry.put("contentpath", row.getString("content_path"));
                if (row.optString("poster_path").length() > 0) entry.put("posterpath", row.getString("poster_path"));
            }
        } catch (JSONException e) {
            LogHolder.getLogger().getLogger().error("DownloadList getDownloadEntry " + e.getMessage());
        }
        return entry;
    }

    /** The rows of the downloaded files in force. */
    public static JSONArray getListOfContentToSync() {
        return rows(VALID, now());
    }

    public static JSONArray getContentToDownload() {
        return getListOfContentToSync();
    }

    /** The subtitle ids of a video. */
    public static ArrayList<String> getPlaylist(String objectId) {
        ArrayList<String> ids = new ArrayList<>();
        try {
            JSONArray relations = new JSONArray(ObjectHandler.getRelationsOfType(AppConfig.getInstance().get("OBJECT_VIDEO"), objectId,
                    AppConfig.getInstance().get("CONTENT_SUBTITLE")));
            for (int i = 0; i < relations.length(); i++) ids.add(relations.getJSONObject(i).getString("relobjectid"));
        } catch (JSONException e) {
            LogHolder.getLogger().getLogger().error("DownloadList getPlaylist " + e.getMessage());
        }
        return ids;
    }

    /** Only subtitle files are named here: "<youtubeId>[_<format>].vtt". */
    public static String getFileName(String nid, String youtubeId, String format, String type) {
        return youtubeId + (format.length() > 0 ? "_" + format : "") + ".vtt";
    }

    /** Removes the entry of a filedownload id. */
    public static void remove(String fileId) {
        delete("file_id = ?", fileId);
    }

    public static void removeEntry(String fileId) {
        remove(fileId);
    }

    public static void removeDownload(String fileId) {
        remove(fileId);
    }

    public static void removePoster(String fileId) {
        remove(fileId);
    }

    public static void deleteEntry(String youtubeId) {
        delete("objectid = ? or youtubeid = ?", youtubeId, youtubeId);
    }

    /** Drops the subtitles of a video: their queued downloads, files and entries. */
    public static void removeSubtitles(String objectId) {
        for (String id : getPlaylist(objectId)) dropFiles(rows("objectid = ?", id));
    }

    public static void deletePlaylist(String youtubeId) {
        removeSubtitles(youtubeId);
    }

    public static void clearAll() {
        delete(null);
    }

    /** Licence expiry: removes the expired files with their queued downloads and entries. */
    public static void processQueue() {
        dropFiles(rows(EXPIRED, now()));
    }

    private static void dropFiles(JSONArray found) {
        for (int i = 0; i < found.length(); i++) {
            JSONObject row = (JSONObject) found.opt(i);
            FileManager.removeFileRecord(row.optString("file_id"), "FILEDOWNLOAD");
            FileManager.deleteLocalFile(row.optString("local_url"));
            delete("id = ?", row.optString("id"));
        }
    }

    private static long count(String where, String... args) {
        synchronized (DatabaseManager.getInstance()) {
            return DatabaseUtils.queryNumEntries(db(), TABLE, where, args);
        }
    }

    private static void delete(String where, String... args) {
        synchronized (DatabaseManager.getInstance()) {
            db().delete(TABLE, where, args);
        }
    }

    private static JSONArray rows(String where, String... args) {
        JSONArray found = new JSONArray();
        synchronized (DatabaseManager.getInstance()) {
            try (Cursor cursor = db().query(TABLE, null, where, args, null, null, "id")) {
                while (cursor.moveToNext()) {
                    JSONObject row = new JSONObject();
                    for (int i = 0; i < cursor.getColumnCount(); i++) row.put(cursor.getColumnName(i), cursor.getString(i));
                    found.put(row);
                }
            } catch (JSONException e) {
                LogHolder.getLogger().getLogger().error("DownloadList " + e.getMessage());
            }
        }
        return found;
    }
}

/*
 * Stores and reads, per user id, the last sync time for quiz, video, subscription, notification,
 * notes and scorm data, kept as text columns of one row in the syncsettings table. Each getter
 * runs a parameterized SELECT and turns a missing row, a SQL NULL or the text "null" into an empty
 * string. Each setter except the scorm one checks for the row and then inserts or updates it.
 * Every method does its database work inside a lock on the DatabaseManager singleton, so calls
 * through this class from different threads take turns. Failures are logged and never thrown; the
 * caller gets an empty string or no change.
 */
package com.elvonia.sync2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.elvonia.core.db.DatabaseManager;
import com.elvonia.download2.AppConfig;
import com.elvonia.app.LogHolder;

/**
 * Has only static methods and no instance state; each call fetches the database from
 * DatabaseManager again instead of holding it.
 */
public class SyncSettings {

    /**
     * Prefix for the log lines written by the catch blocks below.
     */
    static String TAG = "SyncHelper";

    /**
     * Returns the stored quiz sync time for the uid. It returns an empty string when the uid is
     * null or empty, no row exists, the column holds NULL or the text "null" in any letter case,
     * or the query throws.
     */
    public static String getQuizLastSyncTime(String elvoniaUid) {
        // An empty uid is rejected before the database is touched, so no row keyed by an empty id
        // is read here.
        if(elvoniaUid==null || elvoniaUid.length()==0)
            return "";

        String lastSyncTime = "";

        Cursor cursor = null;

        try {

            DatabaseManager dbInstance = DatabaseManager.getInstance();
            SQLiteDatabase database = dbInstance.getDatabase();

            String sql = "SELECT quiz_last_sync_time FROM syncsettings where uid = ?";

            // Locks the shared manager so this query cannot interleave with the writes in this
            // class, which lock the same object.
            synchronized (dbInstance) {
                cursor = database.rawQuery(sql,new String[]{elvoniaUid});
                // Only the first row is read; any further rows with the same uid are ignored.
                if(cursor.moveToFirst()) {
                    lastSyncTime = cursor.getString(0);
                    // Example: a column holding SQL NULL gives null, and one holding "NULL"
                    // matches equalsIgnoreCase, so both become ""; any other text is returned
                    // unchanged.
                    if(lastSyncTime==null || lastSyncTime.equalsIgnoreCase("null"))
                        lastSyncTime = "";
                }
                // Closing inside the lock frees the cursor before the lock is released; the
                // finally block then sees it closed and skips a second close.
                if (!cursor.isClosed())
                    cursor.close();
            }

        } catch (Exception e) {
            // Any exception, including one from getInstance or getDatabase, is logged at info
            // level and swallowed, so lastSyncTime stays the empty string.
            LogHolder.getInstance().getLogger().i(TAG+"\n getQuizLastSyncTime = "+e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }

        return lastSyncTime;
    }

    /**
     * Writes value into quiz_last_sync_time for the uid and creates the row if none exists. A null
     * value is stored by ContentValues as SQL NULL.
     */
    public static void setQuizLastSyncTime(String elvoniaUid,String value) {
        if(elvoniaUid==null || elvoniaUid.length()==0)
            return;

        Cursor cursor = null;

        try {
            DatabaseManager dbInstance = DatabaseManager.getInstance();
            SQLiteDatabase database = dbInstance.getDatabase();

            // Both branches use the same values, so an update rewrites uid with its own value and
            // leaves the other sync-time columns untouched.
            ContentValues values = new ContentValues();
            values.put("uid", elvoniaUid);
            values.put("quiz_last_sync_time", value);
            // The existence check and the write happen under one lock, so two threads saving the
            // same uid through this class cannot both see no row and both insert.
            synchronized (dbInstance) {
                // The cursor only tests whether a row exists; its columns are never read.
                cursor = database.query("syncsettings", null, "uid = ?",new String[]{elvoniaUid}, null, null, null);
                if (cursor == null)
                    return;

                // With no row, the insert sets uid and this column and leaves every other column
                // to the table's defaults; with a row, the update changes only the columns in
                // values.
                if(!cursor.moveToFirst()) {
                    database.insert("syncsettings",null, values);
                } else {
                    database.update("syncsettings", values, "uid = ?", new String[] {elvoniaUid});
                }
            }

        } catch (Exception e) {
            // The exception is logged and the write is abandoned; the caller gets no signal that
            // nothing was stored.
            LogHolder.getInstance().getLogger().i(TAG+"\n updateVideoLastSyncTime = "+e.getMessage());
        } finally {
            // Runs on every exit, including the early return inside the lock when the cursor is
            // null.
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
    }

    /**
     * Same lookup and empty-string rules as the quiz getter, but on video_last_sync_time; its log
     * line also carries the uid.
     */
    public static String getVideoLastSyncTime(String elvoniaUid) {
        if(elvoniaUid==null || elvoniaUid.length()==0)
            return "";

        String lastSyncTime = "";

        Cursor cursor = null;

        try {

            DatabaseManager dbInstance = DatabaseManager.getInstance();
            SQLiteDatabase database = dbInstance.getDatabase();

            String sql = "SELECT video_last_sync_time FROM syncsettings where uid = ?";

            synchronized (dbInstance) {
                cursor = database.rawQuery(sql,new String[]{elvoniaUid});
                if(cursor.moveToFirst()) {
                    lastSyncTime = cursor.getString(0);
                    if(lastSyncTime==null || lastSyncTime.equalsIgnoreCase("null"))
                        lastSyncTime = "";
                }
                if (!cursor.isClosed())
                    cursor.close();
            }

        } catch (Exception e) {
            LogHolder.getInstance().getLogger().i(TAG+"\n uid = "+elvoniaUid+ " getVideoLastSyncTime = "+e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }

        return lastSyncTime;
    }

    /**
     * Upserts video_last_sync_time for the uid with the same check-then-insert-or-update steps as
     * the quiz setter.
     */
    public static void setVideoLastSyncTime(String elvoniaUid,String value) {
        if(elvoniaUid==null || elvoniaUid.length()==0)
            return;

        Cursor cursor = null;

        try {
            DatabaseManager dbInstance = DatabaseManager.getInstance();
            SQLiteDatabase database = dbInstance.getDatabase();

            ContentValues values = new ContentValues();
            values.put("uid", elvoniaUid);
            values.put("video_last_sync_time", value);
            // Holding the lock across both the query and the write keeps the decision between
            // insert and update valid until the write is done.
            synchronized (dbInstance) {
                cursor = database.query("syncsettings", null, "uid =?",new String[]{elvoniaUid}, null, null, null);
                if (cursor == null)
                    return;

                if(!cursor.moveToFirst()) {
                    database.insert("syncsettings",null, values);
                } else {
                    database.update("syncsettings", values, "uid = ?", new String[] {elvoniaUid});
                }
            }

        } catch (Exception e) {
            LogHolder.getInstance().getLogger().i(TAG+"\n updateVideoLastSyncTime = "+e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
    }

    /**
     * Reads subscription_last_sync_time with the same empty-string rules as the other getters.
     */
    public static String getSubscriptionLastSyncTime(String elvoniaUid) {
        if(elvoniaUid==null || elvoniaUid.length()==0)
            return "";

        String lastSyncTime = "";

        Cursor cursor = null;

        try {

            DatabaseManager dbInstance = DatabaseManager.getInstance();
            SQLiteDatabase database = dbInstance.getDatabase();

            String sql = "SELECT subscription_last_sync_time FROM syncsettings where uid = ?";

            synchronized (dbInstance) {
                cursor = database.rawQuery(sql,new String[]{elvoniaUid});
                if(cursor.moveToFirst()) {
                    lastSyncTime = cursor.getString(0);
                    if(lastSyncTime==null || lastSyncTime.equalsIgnoreCase("null"))
                        lastSyncTime = "";
                }
                if (!cursor.isClosed())
                    cursor.close();
            }

        } catch (Exception e) {
            LogHolder.getInstance().getLogger().i(TAG+"\n getSubscriptionLastSyncTime = "+e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }

        return lastSyncTime;
    }

    /**
     * Upserts subscription_last_sync_time for the uid; a null value clears the column on update
     * and inserts NULL on a new row.
     */
    public static void setSubscriptionLastSyncTime(String elvoniaUid,String value) {
        if(elvoniaUid==null || elvoniaUid.length()==0)
            return;
        Cursor cursor = null;

        try {
            DatabaseManager dbInstance = DatabaseManager.getInstance();
            SQLiteDatabase database = dbInstance.getDatabase();

            ContentValues values = new ContentValues();
            values.put("uid", elvoniaUid);
            values.put("subscription_last_sync_time", value);
            synchronized (dbInstance) {
                // Only uid is projected, because the query just tests whether the row exists; the
                // other setters fetch every column for the same test.
                cursor = database.query("syncsettings", new String[]{"uid"}, "uid = ?",new String[]{elvoniaUid}, null, null, null);
                if (cursor == null)
                    return;

                if(!cursor.moveToFirst()) {
                    database.insert("syncsettings", null, values);
                } else {
                    database.update("syncsettings", values, "uid = ? ", new String[]{elvoniaUid});
                }
            }

        } catch (Exception e) {
            LogHolder.getInstance().getLogger().i(TAG+"\n updateSubscriptionLastSyncTime = "+e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
    }

    /**
     * Reads notification_last_sync_time with the same empty-string rules as the other getters.
     */
    public static String getNotificationLastSyncTime(String elvoniaUid) {
        if(elvoniaUid==null || elvoniaUid.length()==0)
            return "";

        String lastSyncTime = "";

        Cursor cursor = null;

        try {

            DatabaseManager dbInstance = DatabaseManager.getInstance();
            SQLiteDatabase database = dbInstance.getDatabase();

            String sql = "SELECT notification_last_sync_time FROM syncsettings where uid = ?";

            synchronized (dbInstance) {
                cursor = database.rawQuery(sql,new String[]{elvoniaUid});
                if(cursor.moveToFirst()) {
                    lastSyncTime = cursor.getString(0);
                    if(lastSyncTime==null || lastSyncTime.equalsIgnoreCase("null"))
                        lastSyncTime = "";
                }
                if (!cursor.isClosed())
                    cursor.close();
            }

        } catch (Exception e) {
            LogHolder.getInstance().getLogger().i(TAG+"\n getNotificationLastSyncTime = "+e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }

        return lastSyncTime;
    }

    /**
     * Upserts notification_last_sync_time for the uid by the same check-then-insert-or-update
     * steps.
     */
    public static void setNotificationLastSyncTime(String elvoniaUid,String value) {
        if(elvoniaUid==null || elvoniaUid.length()==0)
            return;
        Cursor cursor = null;

        try {
            DatabaseManager dbInstance = DatabaseManager.getInstance();
            SQLiteDatabase database = dbInstance.getDatabase();

            ContentValues values = new ContentValues();
            values.put("uid", elvoniaUid);
            values.put("notification_last_sync_time", value);
            synchronized (dbInstance) {
                cursor = database.query("syncsettings", null, "uid = ?",new String[]{elvoniaUid}, null, null, null);
                if (cursor == null)
                    return;

                if(!cursor.moveToFirst()) {
                    database.insert("syncsettings",null, values);
                } else {
                    database.update("syncsettings", values, "uid = ?", new String[] {elvoniaUid});
                }
            }

        } catch (Exception e) {
            // This log line includes the uid, so a failure can be matched to the user whose row
            // was being written.
            LogHolder.getInstance().getLogger().i(TAG+"\n uid = "+elvoniaUid+ " updateNotificationLastSyncTime = "+e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
    }

    /**
     * Reads notes_last_sync_time. Unlike the other getters, it leaves the cursor open inside the
     * lock, so only the finally block closes it.
     */
    public static String getNotesLastSyncTime(String elvoniaUid) {
        if(elvoniaUid==null || elvoniaUid.length()==0)
            return "";

        String lastSyncTime = "";

        Cursor cursor = null;

        try {

            DatabaseManager dbInstance = DatabaseManager.getInstance();
            SQLiteDatabase database = dbInstance.getDatabase();

            String sql = "SELECT notes_last_sync_time FROM syncsettings where uid = ?";

            synchronized (dbInstance) {
                cursor = database.rawQuery(sql,new String[]{elvoniaUid});
                if(cursor.moveToFirst()) {
                    // The raw value is checked before it is assigned, so lastSyncTime never holds
                    // null: null or "null" in any case gives "", and other text is kept.
                    String val = cursor.getString(0);
                    if(val==null || val.equalsIgnoreCase("null"))
                        lastSyncTime = "";
                    else
                        lastSyncTime = val;
                }
            }
        } catch (Exception e) {
            LogHolder.getInstance().getLogger().i(TAG+"\n uid "+elvoniaUid+" getNotesLastSyncTime = "+e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }

        return lastSyncTime;
    }

    /**
     * Upserts notes_last_sync_time for the uid by the same check-then-insert-or-update steps.
     */
    public static void setNotesLastSyncTime(String elvoniaUid,String value) {
        if(elvoniaUid==null || elvoniaUid.length()==0)
            return;

        Cursor cursor = null;

        try {
            DatabaseManager dbInstance = DatabaseManager.getInstance();
            SQLiteDatabase database = dbInstance.getDatabase();

            ContentValues values = new ContentValues();
            values.put("uid", elvoniaUid);
            values.put("notes_last_sync_time", value);
            synchronized (dbInstance) {
                cursor = database.query("syncsettings", null, "uid = ?",new String[]{elvoniaUid}, null, null, null);
                if (cursor == null)
                    return;

                if(!cursor.moveToFirst()) {
                    database.insert("syncsettings",null, values);
                } else {
                    database.update("syncsettings", values, "uid = ?", new String[] {elvoniaUid});
                }
            }

        } catch (Exception e) {
            LogHolder.getInstance().getLogger().i(TAG+"\n updateNotesLastSyncTime = "+e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
    }

    /**
     * Reads scorm_last_sync_time with the same empty-string rules as the other getters.
     */
    public static String getScormLastSyncTime(String elvoniaUid) {
        if(elvoniaUid==null || elvoniaUid.length()==0)
            return "";

        String lastSyncTime = "";

        Cursor cursor = null;

        try {

            DatabaseManager dbInstance = DatabaseManager.getInstance();
            SQLiteDatabase database = dbInstance.getDatabase();

            String sql = "SELECT scorm_last_sync_time FROM syncsettings where uid = ?";

            synchronized (dbInstance) {
                cursor = database.rawQuery(sql,new String[]{elvoniaUid});
                if(cursor.moveToFirst()) {
                    lastSyncTime = cursor.getString(0);
                    if(lastSyncTime==null || lastSyncTime.equalsIgnoreCase("null"))
                        lastSyncTime = "";
                }
                if (!cursor.isClosed())
                    cursor.close();
            }

        } catch (Exception e) {
            LogHolder.getInstance().getLogger().i(TAG+"\n getScormLastSyncTime = "+e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }

        return lastSyncTime;
    }


    /**
     * Sets scorm_last_sync_time with a plain UPDATE, so nothing is written when the uid has no row
     * yet, unlike the other setters, which insert. The returned string is "" on every path shown.
     */
    public static String setScormLastSyncTime(String elvoniaUid,String value) {
        if(elvoniaUid==null || elvoniaUid.length()==0)
            return "";
        String lastSyncTime = "";

        Cursor cursor = null;

        try {

            // The update is skipped entirely while this flag is set
            if (com.elvonia.download2.AppConstants.SyncFlags.enabled)
                return "";

            // The flag check comes before the database is fetched, so a skipped call does no
            // database work and returns "".
            DatabaseManager dbInstance = DatabaseManager.getInstance();
            SQLiteDatabase database = dbInstance.getDatabase();

            // A null value cannot be bound as an argument, so it is written as SQL NULL
            String sql = value == null
                    ? "UPDATE syncsettings SET scorm_last_sync_time=NULL where uid=?"
                    : "UPDATE syncsettings SET scorm_last_sync_time=? where uid=?";
            // Example: for a non-null value v, the args {v, uid} fill the two placeholders in
            // order; for null, {uid} fills the single placeholder of the NULL form.
            String[] args = value == null ? new String[]{elvoniaUid} : new String[]{value, elvoniaUid};

            synchronized (dbInstance) {
                // The statement goes through rawQuery, and the cursor runs it when moveToFirst
                // fills it.
                cursor = database.rawQuery(sql,args);
                // An UPDATE yields no result rows, so moveToFirst returns false and lastSyncTime
                // stays "".
                if(cursor.moveToFirst()) {
                    lastSyncTime = cursor.getString(0);
                    if(lastSyncTime==null || lastSyncTime.equalsIgnoreCase("null"))
                        lastSyncTime = "";
                }
                if (!cursor.isClosed())
                    cursor.close();
            }

        } catch (Exception e) {
            // A failure is logged and the method returns "" just as on success, so the return
            // value cannot tell the two apart.
            LogHolder.getInstance().getLogger().i(TAG+"\n updateScormLastSyncTime = "+e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }

        return lastSyncTime;
    }
}

/*
 * Defines and evolves the app's local SQLite schema. createTables builds every table and index
 * with if-not-exists statements, so it can run against an existing database. upgradeDatabase
 * fetches the database from DatabaseManager and walks a chain of migration helpers chosen by the
 * old version number. The helpers wrap each statement in its own try block, so a statement that
 * fails, such as adding a column that already exists, is skipped and the rest still run. Tables
 * made by createTables already carry the columns the migrations add, so the ALTER steps only
 * change databases built earlier.
 */
package com.elvonia.download2;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import com.elvonia.core.db.DatabaseManager;
import com.elvonia.app.LogHolder;

public class DatabaseSchema {

    /**
     * upgradeDatabase takes its versions as arguments and does not read this field.
     */
    public static int databaseVersion = 1;

    /**
     * Read from AppConfig once, when DatabaseSchema is first loaded.
     */
    public static String databaseName = AppConfig.getInstance().get("database_name");

    public static boolean initialized = false;

    /**
     * Runs the migrations starting at the given old version; each step falls
     * through to the later ones and versions outside 2..7 are left untouched.
     */
    public static void upgradeDatabase(int oldVersion, int newVersion) {
        /**
         Migrations that needs to be run
         */
        try {
            // The upgrade works on the database DatabaseManager returns rather than one passed in.
            // newVersion is only handed on to the helpers. An exception escaping any step is
            // caught at the end of the method and dropped, ending the upgrade with no report.
            SQLiteDatabase db = DatabaseManager.getInstance().getDatabase();
            // Cases fall through. For example, oldVersion 4 runs addStatusColumns,
            // createSyncSettingsTable and migrateObjectLanguageAndColumns, breaks, then reaches
            // addSyncSettingsColumns below. oldVersion 2 calls addServerDurationColumns twice; the
            // repeated ALTERs throw on columns that now exist and are caught inside that helper.
            // oldVersion 7 goes straight to addSyncSettingsColumns.
            switch (oldVersion) {
                case 2:
                    addServerDurationColumns(db, oldVersion, newVersion);
                case 3:
                    addServerDurationColumns(db, oldVersion, newVersion);
                case 4:
                    addStatusColumns(db, oldVersion, newVersion);
                case 5:
                    createSyncSettingsTable(db, oldVersion, newVersion);
                case 6:
                    migrateObjectLanguageAndColumns(db, oldVersion, newVersion);
                    break;
                case 7:
                    break;
                // Returning here keeps addSyncSettingsColumns from running for any old version
                // other than 2 to 7.
                default:
                    return;
            }
            // Reached after every case that breaks; it covers columns added later than the
            // fallthrough chain.
            addSyncSettingsColumns(db, oldVersion, newVersion);
        } catch (Exception e) {

        }

    }

    /**
     * Creates the core tables and indexes.
     */
    public static void createTables(SQLiteDatabase db) {
        // Marks the preferences status as started, the same text as
        // AppConstants.BootstrapStates.startedState, before any table is created.
        LogHolder.getLogger().getPreferences().setStatus("started");
        // Every create here uses if not exists, so calling createTables on an existing database
        // keeps its tables and rows and adds only what is absent.
        db.execSQL("create table if not exists formupload(id integer primary key autoincrement,"
                + "form_id text not null,status integer,url text,data text"
                + ")");
        db.execSQL("create table if not exists form(id integer primary key autoincrement,"
                + "form_id text not null,url text,status integer"
                + ")");
        db.execSQL("create table if not exists settings(id integer primary key autoincrement,"
                + "server_log_file_path text,last_sync datetime,serverpath text,is_paused text,password text,key text,product_expiry text,algo text,uid text,cron_last_sync_time text"
                + ")");
        db.execSQL("create table if not exists version(id integer primary key autoincrement,"
                + "serverpath text,app_version text,bin_version text,app_status text,bin_status text,"
                + "last_sync datetime,version_info text" + ")");
        db.execSQL("create table if not exists cron(id integer primary key autoincrement,"
                + "url text not null,frequency integer not null,cron_id text not null" + ")");
        db.execSQL("create table if not exists alertmessages( id integer primary key autoincrement,"
                + "messageid text not null,message text not null,lastseen boolean" + ")");
        db.execSQL("create table if not exists location(id integer primary key autoincrement,"
                + "latitude text ," + "longitude text ," + "collected_time text " + ")");
        db.execSQL("create table if not exists fileupload(id integer primary key autoincrement,"
                + "status integer," + "server_url text not null," + "local_url text not null,"
                + "upload_id text not null)");
        // Columns that migrations add later, such as object_id here, are already part of these
        // definitions, so a database built here needs none of the ALTER steps.
        db.execSQL("create table if not exists filedownload( id integer primary key autoincrement,"
                + "status integer," + "server_url text not null," + "local_url text not null,"
                + "is_paused text not null," + "update_oncomplete text," + "type text,"
                + "object_id type text)");
        // objectstore and objectrelation get composite indexes below, each with object_id and
        // object_type as its leading columns.
        db.execSQL("create table if not exists objectstore(id integer primary key autoincrement,"
                + "object_id text not null," + "object_value text not null,"
                + "object_type text not null," + "object_name text not null ,"
                + "timestamp text not null ," + "server_time text,uid text," + "file_type text,"
                + "type text" + ")");
        db.execSQL("create table if not exists objectrelation(id integer primary key autoincrement,"
                + "object_id text not null  ," + "object_type text not null,"
                + "relation_object_id text not null ,"
                + "relation_object_type text not null ," + "offset integer," + "uid text" + ")");
        db.execSQL("create table if not exists pending_event(id integer primary key autoincrement,"
                + "event_type text not null," + "event_url text not null,"
                + "event_name text not null," + "data_file text not null" + ")");
        db.execSQL("create table if not exists log( id integer primary key autoincrement,"
                + "log_message text not null," + "log_type boolean ," + "log_created date " + ")");
        // download_timestamp and expiry_hours are integers and must be given. The groupid,
        // categoryid, courseid, topicid and server_url columns match those the migrations add to
        // older tables.
        db.execSQL("create table if not exists fileexpirytable( id integer primary key autoincrement,"
                + "file_id text not null," + "local_url text not null,"
                + "download_timestamp INTEGER not null," + "expiry_hours INTEGER not null,"
                + "objectid text not null," + "objecttype text not null," + "youtubeid text,"
                + "status text," + "poster_path text," + "content_path text," + "type text,"
                + "format text," + "prev_youtubeid text," + "groupid text," + "categoryid text,"
                + "courseid text," + "topicid text," + "server_url text" + ")");
        // server_duration defaults to the text 0.0. view_count must be supplied on insert, since
        // it is not null and has no default.
        db.execSQL("create table if not exists videoviewhistory( id integer primary key autoincrement,"
                + "uid text," + "group_id text," + "subject_id text not null,"
                + "resource_id text not null," + "start_time text," + "end_time text,"
                + "agent text," + "course_id text," + "chapter_id text," + "created_time text,"
                + "updated_time text," + "view_count INTEGER not null," + "server_time text,"
                + "duration text," + "server_duration text default '0.0' ," + "status text ,"
                + "view_mode text" + ")");
        // objectstorefts is an FTS3 full-text virtual table declared over the same leading columns
        // as objectstore, without file_type and type.
        db.execSQL("create VIRTUAL table if not exists objectstorefts USING fts3 "
                + "(id integer primary key autoincrement," + "object_id text not null,"
                + "object_value text not null," + "object_type text not null,"
                + "object_name text not null ," + "timestamp text not null ,"
                + "server_time text,uid text" + ")");
        // usersubscription uses vid rather than id as its key column.
        db.execSQL("create table if not exists usersubscription(vid integer primary key autoincrement,"
                + "uid text," + "nid text," + "category_id text," + "collection_id text,"
                + "sku_id text," + "expiry text," + "created_time text," + "server_time text,"
                + "group_id text," + "type text," + "status text" + ")");
        db.execSQL("create table if not exists usernotification(id integer primary key autoincrement,"
                + "uid text," + "object_id text," + "object_value text," + "is_read text,"
                + "created_time text," + "updated_time text," + "server_time text" + ")");
        // delete_note defaults to the text 0 when a row is inserted without it.
        db.execSQL("create table if not exists usernotes(id integer primary key autoincrement,"
                + "uid text," + "nid text," + "resource_id text," + "note text," + "duration text,"
                + "created_time text," + "updated_time text," + "server_time text,"
                + "delete_note text default '0')");
        db.execSQL("create table if not exists syncsettings(id integer primary key autoincrement,"
                + "uid text," + "notes_last_sync_time text," + "notification_last_sync_time text,"
                + "quiz_last_sync_time text," + "subscription_last_sync_time text,"
                + "video_last_sync_time text," + "cron_last_sync_time text,"
                + "scorm_last_sync_time text" + ")");

        // The timestamp column has no declared type, which SQLite accepts.
        db.execSQL("create table if not exists objectlanguage(id integer primary key autoincrement,"
                + "object_id text," + "object_type text," + "lang text," + "timestamp" + ")");

        db.execSQL("create table if not exists categorydownload(id integer primary key autoincrement,"
                + "categoryid text," + "status text," + "lang text," + "timestamp text,"
                + "groupid text" + ")");
        db.execSQL("create table if not exists coursedownload(id integer primary key autoincrement,"
                + "courseid text," + "status text," + "lang text," + "timestamp text" + ")");

        db.execSQL("CREATE INDEX IF NOT EXISTS index_objectstore on objectstore "
                + "(object_id, object_type,object_name)");
        db.execSQL("CREATE INDEX IF NOT EXISTS index_objectstorerel on objectrelation " + "(object_id, object_type,relation_object_id,relation_object_type)");
        db.execSQL("CREATE INDEX IF NOT EXISTS index_crontable on cron (cron_id)");
        db.execSQL("CREATE INDEX IF NOT EXISTS index_videoviewhistory ON videoviewhistory(uid,group_id,subject_id,resource_id) ");
        db.execSQL("CREATE INDEX IF NOT EXISTS index_objectlanguage ON objectlanguage(object_id,object_type,lang) ");
        // usersession and coursestatus are created after the indexes; the migration helpers also
        // create them, for databases from before they existed.
        db.execSQL("create table if not exists usersession(id integer primary key autoincrement,"
                + "uid text," + "created_time text," + "last_login_time text," + "sessionid text,"
                + "expiry text," + "data text" + ")");

        db.execSQL("create table if not exists coursestatus(id integer primary key autoincrement,"
                + "nid text," + "status text," + "servertimestamp text," + "uid text,"
                + "faculty_id text" + ")");

    }

    /**
     * Step for old versions 2 and 3. Each statement has its own try, so an ALTER that SQLite
     * rejects because the column already exists does not stop the later statements. The step also
     * creates usernotes for databases that lack it.
     */
    public static void addServerDurationColumns(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            db.execSQL("ALTER TABLE videoviewhistory ADD COLUMN server_duration type text default '0.0'");
        } catch (Exception ex) {

        }

        try {
            db.execSQL("ALTER TABLE filedownload ADD COLUMN object_id type text");
        } catch (Exception ex) {
        }

        try {
            db.execSQL("create table if not exists usernotes(id integer primary key autoincrement,"
                    + "uid text," + "nid text," + "resource_id text," + "note text,"
                    + "duration text," + "created_time text," + "updated_time text,"
                    + "server_time text," + "delete_note text default '0')");
        } catch (Exception ex) {
        }
    }

    /**
     * Step for old versions 4 and below. It ensures usernotes exists and adds the status column to
     * videoviewhistory, catching each failure separately.
     */
    public static void addStatusColumns(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            db.execSQL("create table if not exists usernotes(id integer primary key autoincrement,"
                    + "uid text," + "nid text," + "resource_id text," + "note text,"
                    + "duration text," + "created_time text," + "updated_time text,"
                    + "server_time text," + "delete_note text default '0')");
        } catch (Exception ex) {
        }

        try {
            db.execSQL("ALTER TABLE videoviewhistory ADD COLUMN status type text");
        } catch (Exception ex) {
        }
    }

    /**
     * Creates syncsettings with its full column set, including uid and cron_last_sync_time. For
     * databases that get the table here, the later ALTERs adding those columns throw and are
     * caught.
     */
    public static void createSyncSettingsTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            db.execSQL("create table if not exists syncsettings(id integer primary key autoincrement,"
                    + "uid text," + "notes_last_sync_time text,"
                    + "notification_last_sync_time text," + "quiz_last_sync_time text,"
                    + "subscription_last_sync_time text," + "video_last_sync_time text,"
                    + "cron_last_sync_time text," + "scorm_last_sync_time text" + ")");
        } catch (Exception ex) {

        }
    }

    /**
     * Last step of the fallthrough chain, run for old versions 2 to 6. It creates the language and
     * download tables and adds the group, category, course and topic columns to fileexpirytable.
     * It also adds new columns to usersubscription and objectstore and creates usersession and
     * coursestatus if they are missing.
     */
    public static void migrateObjectLanguageAndColumns(SQLiteDatabase db, int oldVersion,
                                                       int newVersion) {
        try {
            db.execSQL("create table if not exists objectlanguage(id integer primary key autoincrement,"
                    + "object_id text," + "object_type text," + "lang text," + "timestamp" + ")");
        } catch (Exception ex) {

        }
        try {
            db.execSQL("CREATE INDEX IF NOT EXISTS index_objectlanguage ON objectlanguage(object_id,object_type,lang) ");
        } catch (Exception ex) {

        }

        try {
            db.execSQL("create table if not exists categorydownload(id integer primary key autoincrement,"
                    + "categoryid text," + "status text," + "lang text," + "timestamp text,"
                    + "groupid text)");
        } catch (Exception ex) {

        }
        try {
            db.execSQL("create table if not exists coursedownload(id integer primary key autoincrement,"
                    + "courseid text," + "status text," + "lang text," + "timestamp text)");
        } catch (Exception ex) {

        }
        try {
            db.execSQL("ALTER TABLE fileexpirytable ADD COLUMN groupid type text");
        } catch (Exception ex) {

        }

        try {
            db.execSQL("ALTER TABLE fileexpirytable ADD COLUMN categoryid type text");
        } catch (Exception ex) {

        }

        try {
            db.execSQL("ALTER TABLE fileexpirytable ADD COLUMN courseid type text");
        } catch (Exception ex) {

        }

        try {
            db.execSQL("ALTER TABLE fileexpirytable ADD COLUMN topicid type text");
        } catch (Exception ex) {

        }

        try {
            db.execSQL("ALTER TABLE usersubscription ADD COLUMN group_id type text");
        } catch (Exception ex) {
        }

        try {
            db.execSQL("ALTER TABLE usersubscription ADD COLUMN type type text");
        } catch (Exception ex) {
        }

        try {
            db.execSQL("ALTER TABLE usersubscription ADD COLUMN uid text");
        } catch (Exception ex) {
        }

        try {
            db.execSQL("ALTER TABLE objectstore ADD COLUMN file_type text");
        } catch (Exception ex) {
        }
        try {
            db.execSQL("ALTER TABLE objectstore ADD COLUMN type text");
        } catch (Exception ex) {
        }

        // The backfill shares the try with the ALTER, so it runs only when the uid column is newly
        // added. db.update with a null where clause writes the current token into every existing
        // syncsettings row. If the column already exists, the ALTER throws and no rows change.
        try {
            db.execSQL("alter table syncsettings ADD uid text");
            ContentValues cv = new ContentValues();
            cv.put("uid", LogHolder.getLogger().getPreferences().getToken());
            db.update("syncsettings", cv, null, null);
        } catch (Exception ex) {
        }
        try {
            db.execSQL("create table if not exists usersession(id integer primary key autoincrement,"
                    + "uid text," + "created_time text," + "last_login_time text,"
                    + "sessionid text," + "expiry text," + "data text" + ")");
        } catch (Exception ex) {
        }
        try {
            db.execSQL("alter table syncsettings ADD cron_last_sync_time text");
        } catch (Exception ex) {
        }
        try {
            db.execSQL("create table if not exists coursestatus(id integer primary key autoincrement,"
                    + "nid text," + "status text," + "servertimestamp text," + "uid text,"
                    + "faculty_id text" + ")");
        } catch (Exception ex) {

        }
        // Adds data to usersession tables created before that column existed. A table made just
        // above already has it, so this ALTER then throws and is caught.
        try {
            db.execSQL("alter table usersession ADD data text");
        } catch (Exception ex) {
        }
    }

    /**
     * Runs after every old version from 2 to 7. Each ALTER here throws and is skipped when the
     * column already exists. For example, on a database coming from version 5, the uid column
     * exists by this point, so the uid ALTER fails and the token backfill does not repeat.
     */
    private static void addSyncSettingsColumns(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            db.execSQL("alter table syncsettings ADD uid text");
            ContentValues cv = new ContentValues();
            cv.put("uid", LogHolder.getLogger().getPreferences().getToken());
            db.update("syncsettings", cv, null, null);
        } catch (Exception ex) {
        }
        try {
            db.execSQL("alter table syncsettings ADD cron_last_sync_time text");
        } catch (Exception ex) {
        }
        // view_mode, scorm_last_sync_time, usersubscription status and fileexpirytable server_url
        // are added only in this step, which all old versions 2 to 7 reach.
        try {
            db.execSQL("ALTER TABLE videoviewhistory ADD COLUMN view_mode type text");
        } catch (Exception ex) {
        }

        try {
            db.execSQL("alter table syncsettings ADD scorm_last_sync_time text");
        } catch (Exception ex) {
        }

        try {
            db.execSQL("alter table usersubscription ADD status text");
        } catch (Exception ex) {
        }
        try {
            db.execSQL("ALTER TABLE fileexpirytable ADD COLUMN server_url type text");
        } catch (Exception ex) {
        }
        try {
            db.execSQL("create table if not exists usersession(id integer primary key autoincrement,"
                    + "uid text," + "created_time text," + "last_login_time text,"
                    + "sessionid text," + "expiry text," + "data text" + ")");
        } catch (Exception ex) {
        }
    }

}

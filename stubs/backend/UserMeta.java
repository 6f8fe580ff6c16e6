// Stand-in for the app's backend server: writes the user's database for download/usermeta, an SQLite
// file with the app's schema (download2/DatabaseSchema.createTables) and the user's "user" object.
package backend;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Properties;
import org.json.JSONObject;

/**
 * Builds a fresh SQLite database in a temporary file and returns its bytes. The file is deleted
 * right after it is created, so the driver opens an empty database. The SCHEMA statements then run
 * in order, followed by one objectstore row holding the whole user JSON under the user's uid (type
 * 'user', name 'content', current epoch milliseconds as timestamp) and one settings row holding
 * only that uid. The try block closes the connection before the bytes are read, and the file is
 * deleted afterwards. A user without a string "uid" makes getString throw before the database is
 * opened.
 */
class UserMeta {

    /** The tables and indexes of DatabaseSchema.createTables, in its order. */
    private static final String[] SCHEMA = {
        "create table formupload(id integer primary key autoincrement,form_id text not null,status integer,url text,data text)",
        "create table form(id integer primary key autoincrement,form_id text not null,url text,status integer)",
        "create table settings(id integer primary key autoincrement,server_log_file_path text,last_sync datetime,serverpath text,is_paused text,password text,key text,product_expiry text,algo text,uid text,cron_last_sync_time text)",
        "create table version(id integer primary key autoincrement,serverpath text,app_version text,bin_version text,app_status text,bin_status text,last_sync datetime,version_info text)",
        "create table cron(id integer primary key autoincrement,url text not null,frequency integer not null,cron_id text not null)",
        "create table alertmessages( id integer primary key autoincrement,messageid text not null,message text not null,lastseen boolean)",
        "create table location(id integer primary key autoincrement,latitude text ,longitude text ,collected_time text )",
        "create table fileupload(id integer primary key autoincrement,status integer,server_url text not null,local_url text not null,upload_id text not null)",
        "create table filedownload( id integer primary key autoincrement,status integer,server_url text not null,local_url text not null,is_paused text not null,update_oncomplete text,type text,object_id type text)",
        "create table objectstore(id integer primary key autoincrement,object_id text not null,object_value text not null,object_type text not null,object_name text not null ,timestamp text not null ,server_time text,uid text,file_type text,type text)",
        "create table objectrelation(id integer primary key autoincrement,object_id text not null  ,object_type text not null,relation_object_id text not null ,relation_object_type text not null ,offset integer,uid text)",
        "create table pending_event(id integer primary key autoincrement,event_type text not null,event_url text not null,event_name text not null,data_file text not null)",
        "create table log( id integer primary key autoincrement,log_message text not null,log_type boolean ,log_created date )",
        "create table fileexpirytable( id integer primary key autoincrement,file_id text not null,local_url text not null,download_timestamp INTEGER not null,expiry_hours INTEGER not null,objectid text not null,objecttype text not null,youtubeid text,status text,poster_path text,content_path text,type text,format text,prev_youtubeid text,groupid text,categoryid text,courseid text,topicid text)",
        "create table videoviewhistory( id integer primary key autoincrement,uid text,group_id text,subject_id text not null,resource_id text not null,start_time text,end_time text,agent text,course_id text,chapter_id text,created_time text,updated_time text,view_count INTEGER not null,server_time text,duration text,server_duration text default '0.0' ,status text ,view_mode text)",
        "create VIRTUAL table objectstorefts USING fts3 (id integer primary key autoincrement,object_id text not null,object_value text not null,object_type text not null,object_name text not null ,timestamp text not null ,server_time text,uid text)",
        "create table usersubscription(vid integer primary key autoincrement,uid text,nid text,category_id text,collection_id text,sku_id text,expiry text,created_time text,server_time text,group_id text,type text,status text)",
        "create table usernotification(id integer primary key autoincrement,uid text,object_id text,object_value text,is_read text,created_time text,updated_time text,server_time text)",
        "create table usernotes(id integer primary key autoincrement,uid text,nid text,resource_id text,note text,duration text,created_time text,updated_time text,server_time text,delete_note text default '0')",
        "create table syncsettings(id integer primary key autoincrement,uid text,notes_last_sync_time text,notification_last_sync_time text,quiz_last_sync_time text,subscription_last_sync_time text,video_last_sync_time text,cron_last_sync_time text,scorm_last_sync_time text)",
        "create table objectlanguage(id integer primary key autoincrement,object_id text,object_type text,lang text,timestamp)",
        "create table categorydownload(id integer primary key autoincrement,categoryid text,status text,lang text,timestamp text,groupid text)",
        "create table coursedownload(id integer primary key autoincrement,courseid text,status text,lang text,timestamp text)",
        "CREATE INDEX index_objectstore on objectstore (object_id, object_type,object_name)",
        "CREATE INDEX index_objectstorerel on objectrelation (object_id, object_type,relation_object_id,relation_object_type)",
        "CREATE INDEX index_crontable on cron (cron_id)",
        "CREATE INDEX index_videoviewhistory ON videoviewhistory(uid,group_id,subject_id,resource_id) ",
        "CREATE INDEX index_objectlanguage ON objectlanguage(object_id,object_type,lang) ",
        "create table usersession(id integer primary key autoincrement,uid text,created_time text,last_login_time text,sessionid text,expiry text,data text)",
        "create table coursestatus(id integer primary key autoincrement,nid text,status text,servertimestamp text,uid text,faculty_id text)",
    };

    /** The bytes of a new database holding the schema, the user's object and a settings row of the user. */
    static byte[] database(JSONObject user) throws Exception {
        File file = File.createTempFile("usermeta", ".db");
        file.delete();
        String uid = user.getString("uid");
        try (Connection db = new org.sqlite.JDBC().connect("jdbc:sqlite:" + file.getPath(), new Properties())) {
            try (Statement schema = db.createStatement()) {
                for (String sql : SCHEMA) schema.execute(sql);
            }
            try (PreparedStatement object = db.prepareStatement("insert into objectstore(object_id, object_value, object_type, object_name, timestamp, uid) values(?, ?, 'user', 'content', ?, ?)")) {
                object.setString(1, uid);
                object.setString(2, user.toString());
                object.setString(3, String.valueOf(System.currentTimeMillis()));
                object.setString(4, uid);
                object.executeUpdate();
            }
            try (PreparedStatement settings = db.prepareStatement("insert into settings(uid) values(?)")) {
                settings.setString(1, uid);
                settings.executeUpdate();
            }
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        file.delete();
        return bytes;
    }
}

/*
 * Keeps pending events in the pending_event table, where each row holds a url, a name, a type and
 * the path of a data file whose contents become the event's JSON data. setPendingEvent updates the
 * row for a name and type or inserts one if none exists. getPendingEventsJson turns the first row
 * into a JSON object string, and the id in that string is the key that removePendingEvent and
 * getPendingEventData take. Every method except getPendingEventData locks on the DatabaseManager
 * instance, and removing or replacing a row also deletes its old data file.
 */
package com.elvonia.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elvonia.app.FileUtils;
import com.elvonia.app.LogHolder;
import com.elvonia.core.db.DatabaseManager;
import com.elvonia.download2.AppConstants;
import com.elvonia.download2.CommonUtils;

public class PendingEventStore {


    private static String eventLabel = "Pending Event";

    /**
     * Builds one JSON object from the first pending_event row only: id, event_url, name and
     * event_type as quoted strings, and event_data as the raw text read from the row's data file.
     * It returns "" when AppConstants.SyncFlags.enabled is set, when there is no row, or when the
     * lookup fails.
     */
    public static String getPendingEventsJson(){
        DatabaseManager dbManager 	= DatabaseManager.getInstance();
        SQLiteDatabase db 			= dbManager.getDatabase();
        StringBuilder           eventBuilder    = new StringBuilder("{ \n");
        Cursor                  cursor          = null;
        synchronized (dbManager) {
            try {
                if(AppConstants.SyncFlags.enabled) return ""; // break the subsequent logic
                cursor = db.rawQuery("select id,event_url,event_name,event_type,data_file from pending_event",null);
                if(cursor != null) {
                    if (cursor.moveToFirst()) {
                        String jsonData = FileUtils.readFile(cursor.getString(4));
                        // Empty or blank file contents become an empty JSON array, so event_data
                        // still holds a JSON value.
                        if(jsonData.trim().length() <= 0) jsonData="[]";

                        try {
                            eventBuilder.append("\"id\":\"" + cursor.getString(0) + "\",");
                            eventBuilder.append("\"event_url\":\"" + cursor.getString(1) + "\",");
                            eventBuilder.append("\"name\":\"" + cursor.getString(2) + "\",");
                            eventBuilder.append("\"event_type\":\"" + cursor.getString(3) + "\",");

                            eventBuilder.append("\"event_data\":" + jsonData.trim());
                        }catch (Exception ex) {
                            LogHolder.getLogger().getLogger().error(eventLabel+" pending event" + ex.getMessage());
                        }
                    }
                    eventBuilder.append("}");
                    // The builder starts with three characters (brace, space, newline), so with no
                    // row it ends at length 4 and "" is returned; any appended field pushes it
                    // past 4.
                    return eventBuilder.toString().length() <= 4? "" : eventBuilder.toString() ;
                }
            } catch (Exception ex) {
                LogHolder.getLogger().getLogger().error(eventLabel+" pending event" + ex.getMessage());
                // The field appends have their own catch, so an exception reaching here comes
                // before any field is written, and this check yields "".
                return eventBuilder.toString().length() <= 4? "" : eventBuilder.toString() ;
            } finally {
                if(cursor != null && !cursor.isClosed()) cursor.close();
            }
        }
        return "";
    }

    /**
     * removes a pending event and its data file
     */
    public static void removePendingEvent(String eventId){
        DatabaseManager dbManager	= DatabaseManager.getInstance();
        SQLiteDatabase db			= dbManager.getDatabase();
        synchronized (dbManager) {
            Cursor cursor = null;
            String filePath = "";
            try{
                cursor = db.query("pending_event", new String[]{"data_file"}, "id = ?", new String[]{eventId}, null, null, null);
                if(cursor != null)  {
                    if(cursor.moveToFirst()){
                        filePath = cursor.getString(0);
                    }
                    // The cursor is closed before the delete. The delete runs even when no row
                    // matched; in that case filePath stays empty and the file removal is skipped.
                    if(!cursor.isClosed())
                        cursor.close();
                    db.delete("pending_event", "id = ?", new String[] { eventId });
                    if (filePath.length()>0){
                        CommonUtils.deleteRecursively(filePath);
                    }
                }
            }catch(Exception ex){
                LogHolder.getLogger().getLogger().error(eventLabel+" removePendingEvent" + ex.getMessage());
            }finally {
                if(cursor != null && !cursor.isClosed()) cursor.close();
            }
        }
    }

    /**
     * Stores the pending event for the given name and type; a replaced data file is deleted.
     */
    public static void setPendingEvent(String eventUrl, String eventName, String eventType, String jsonPayload){
        LogHolder.getLogger().getLogger().error("setting pending event "+eventUrl);
        DatabaseManager dbManager	= DatabaseManager.getInstance();
        SQLiteDatabase db			= dbManager.getDatabase();
        Cursor          cursor      = null;
        try {
            String filePathToDelete = null;
            synchronized (dbManager) {
                ContentValues values = new ContentValues();
                values.put("data_file", jsonPayload);
                values.put("event_url", eventUrl);

                // Rows are matched on event_name and event_type. The old data_file path is read
                // first so the file can be deleted once the row points at the new value.
                cursor = db.query("pending_event", new String[] {"id", "data_file"}," event_name = ? and event_type = ?", new String[] {eventName, eventType}, null, null, null);
                // With no cursor the method returns without storing anything.
                if(cursor == null){return;}
                if (cursor.moveToFirst()) {
                    filePathToDelete = cursor.getString(1);
                    cursor.close();
                    // The update changes only data_file and event_url, on every row with this name
                    // and type; event_name and event_type are added to values only for the insert.
                    db.update("pending_event", values, " event_name = ? and event_type = ?", new String[] {eventName, eventType});
                } else {
                    cursor.close();
                    values.put("event_type", eventType);
                    values.put("event_name", eventName);
                    db.insert("pending_event",null, values);
                }
            }

            // The old file is deleted after the synchronized block, so the disk work happens
            // without holding the database lock.
            if(filePathToDelete!= null && filePathToDelete.length()>0){
                CommonUtils.deleteRecursively(filePathToDelete);
            }
        } catch (Exception ex) {
            LogHolder.getLogger().getLogger().error(eventLabel+" Set pending event failed " + ex.getMessage());
        } finally {
            if(cursor != null && !cursor.isClosed()) cursor.close();
        }
    }


    /**
     * Retrieve the file path where the data is stored
     */
    public static String getPendingEventData(String id) {
        SQLiteDatabase db = DatabaseManager.getInstance().getDatabase();
        Cursor cursor = null;
        try {

            // This read takes no lock on the DatabaseManager, and it returns "" for an unknown id
            // or a failed query.
            cursor = db.query("pending_event", new String[]{"data_file"}, "id=?", new String[]{id}, null, null, null);
            if(cursor.moveToFirst()) return cursor.getString(0);

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally{
            if(cursor != null && !cursor.isClosed()) cursor.close();
        }

        return "";
    }

    /**
     * Cleans up the pending events.
     */
    public static void clearPendingEvents(){
        DatabaseManager dbManager	= DatabaseManager.getInstance();
        SQLiteDatabase db			= dbManager.getDatabase();
        synchronized (dbManager) {
            // Deletes every row but no data files, unlike removePendingEvent. With no catch here,
            // exceptions reach the caller.
            db.delete("pending_event", null, null);
        }
    }
}

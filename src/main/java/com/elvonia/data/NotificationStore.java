/*
 * Reads and writes single rows of the local SQLite database that the shared DatabaseManager
 * provides: notification messages keyed by message id, and the id of a downloaded file looked up
 * by its server url. Every method locks on the DatabaseManager instance around its query or
 * insert, so it runs one at a time with other code locking that object, and each method logs
 * errors instead of throwing them.
 */
package com.elvonia.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elvonia.app.LogHolder;
import com.elvonia.core.db.DatabaseManager;
import com.elvonia.download2.Logger;

/**
 * Stores notification messages
 *
 */
public class NotificationStore {

	private static Logger log = LogHolder.getLogger().getLogger();

	/**
	 * fetches notification message from the id
	 */
	public static String getNotificationMessage(String messageId) {
		Cursor messageCursor = null;
		try {
			DatabaseManager dbManager	= DatabaseManager.getInstance();
			SQLiteDatabase db 			= dbManager.getDatabase();
			synchronized (dbManager) {
				String[] columns    = new String[]{"messageid", "message"};
				String selection    = "messageid=?";
				messageCursor       = db.query("alertmessages", columns, selection, new String[] { messageId }, null, null, null);

				// Column 1 is message, the second entry of columns, and only the first matching
				// row is read; the finally block still closes the cursor after this return.
				if (messageCursor.moveToFirst()) { return messageCursor.getString(1);}

			}
		} catch (Exception ex) {
			log.error("getNotificationMsg getNotificationError" + ex.getMessage());
		}
		finally {
			if(messageCursor != null && !messageCursor.isClosed()) messageCursor.close();
		}
		// Reached when no row matches or the query failed, so a caller cannot tell a missing
		// message from a failed lookup.
		return "";
	}


	/**
	 * Stores a notification message under its id
	 */
	public static void insertNotificationMessage(String messageId, String message) {
		try {
			DatabaseManager dbManager 	= DatabaseManager.getInstance();
			SQLiteDatabase db 			= dbManager.getDatabase();
			synchronized (dbManager) {
				ContentValues row = new ContentValues();
				row.put("messageid", messageId);
				row.put("message", message);
				db.insert("alertmessages", null, row);
			}
		} catch (Exception ex) {
			log.error("NotificationMessageHandler  InsertNotificationError" + ex.getMessage());
		}
	}

	/**
	 * Finds the local file id of a download by its server url
	 */
	public static String  getDownloadedFileId(String serverUrl){
		Cursor cursor = null;
		try {
			DatabaseManager dbManager	= DatabaseManager.getInstance();
			SQLiteDatabase db 			= dbManager.getDatabase();
			synchronized (dbManager) {
				String columns[]      	= new String[]{"id"};
				String selection 		= "server_url=?";
				String serverUrls[] 	= new String[] { serverUrl };
				cursor 				    = db.query("filedownload", columns, selection, serverUrls, null, null, null);
				// Only the first row with this url is used, and its id column is read as text; ""
				// is returned below when no row matches.
				if(cursor.moveToFirst()){
					return cursor.getString(0);
				}
			}
		} catch (Exception ex) {
			log.error("getDownloadedFileId getDownloadedFileIdError" + ex.getMessage());
		}
		finally {
			if(cursor != null && !cursor.isClosed()) cursor.close();
		}
		return "";
	}
}

/*
 * Records log entries in a "log" table of the shared database from the app's own messages
 * (log_type "0") and from web console messages (log_type "1"), and lets callers read and clear
 * them. Every database step runs inside a block synchronized on the DatabaseManager singleton, so
 * logging, reading and clearing never interleave. When the manager has no open database, new
 * entries are appended as text to a file instead. That file's path is set by logMessage, which
 * also picks up the shared logger that readLogs uses.
 */
package com.elvonia.core;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.webkit.ConsoleMessage;

import com.elvonia.app.FileUtils;
import com.elvonia.app.LogHolder;
import com.elvonia.core.db.DatabaseManager;
import com.elvonia.download2.AppConstants;
import com.elvonia.download2.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

public class DbLogger {
	private static Logger logger;
	private static String logPath;
	/**
	 * Appends the entry's toString() to the file at logPath, making parent folders and the file
	 * first if needed; each failed step logs its own reason to logcat and writing stops there, and
	 * any exception is caught here.
	 */
	public static void writeToLogFile(final ContentValues values) {
		String msg = "";
		try { 

			if (FileUtils.ensureParentDirs(logPath)) {

				if (FileUtils.createFileIfAbsent(logPath)) {

					if (FileUtils.writeStringToFile(logPath,
							values.toString(), true)) {
						return;
					} else {
						msg = "File witing is Failed";
					}
				} else {
					msg = "Create file Failed";
				}
			} else {
				msg = "Dir Creation Failed";
			}

			// Reached only when one of the three steps returned false; a success returns above.
			Log.e("Write Log File", msg);

		} catch (final Exception e) {
			Log.e("Write Log File",
					"Could not write the log into file", e);
		}
	}

	/**
	 * Builds one text block from the console message's source, line, level and message, then
	 * stores it as a type "1" entry.
	 */
	public static void logConsoleMessage(final ConsoleMessage cm) {

		final DatabaseManager databaseManager = DatabaseManager.getInstance();

		// Holding the manager's monitor keeps this insert from running alongside the other
		// methods' database work.
		synchronized (databaseManager) {

			String text = "";
			final SQLiteDatabase database = databaseManager.getDatabase();

			if (cm.messageLevel().toString().contains("LOG")) {
				text = " error_source : " + cm.sourceId();
				text += "\n line_no : " + cm.lineNumber();
				text += "\n message_level : " + cm.messageLevel();
				text += "\n message : " + cm.message();

			} else {

				text = " error_source : " + cm.sourceId();
				text += "\n line_no : " + cm.lineNumber();
				text += "\n message_level : " + cm.messageLevel();
				text += "\n message : " + cm.message();
			}

			final ContentValues values = new ContentValues();
			values.put("log_message", text);

			values.put("log_type", "1");
			values.put("log_created",
					String.valueOf(Calendar.getInstance().getTimeInMillis()));
			// With no open database the entry goes to the log file, which depends on logPath
			// having been set by an earlier logMessage call.
			if (database != null) {
				database.insert("log", null, values);
			} else {
				writeToLogFile(values);
			}
		}

	}

	/**
	 * Refreshes the static logger and logPath on every call before storing msg as a type "0"
	 * entry; an insert exception is logged, not thrown.
	 */
	public static void logMessage(final String msg) {

		logger = LogHolder.getInstance().getLogger();
		logPath = AppConstants.StoragePaths.getDownloadDirectory() + File.separator
				+ "log.txt";

		final DatabaseManager databaseManager = DatabaseManager.getInstance();

		synchronized (databaseManager) {

			final SQLiteDatabase database = databaseManager.getDatabase();

			final ContentValues values = new ContentValues();
			values.put("log_message", msg);

			values.put("log_type", "0");
			values.put("log_created",
					String.valueOf(Calendar.getInstance().getTimeInMillis()));
			try {
				if (database != null) {

					database.insert("log", null, values);

				} else {
					writeToLogFile(values);
				}
			} catch (final Exception e) {
				Log.e("LogException", "Could not insert the record in table", e);
			}

		}
	}

	/**
	 * Returns up to 100 entries of the given type, newest first, each as "created : <local time>
	 * \n <message>". It returns an empty list when there is no database, and on any exception it
	 * returns the entries added so far.
	 */
	public static ArrayList<String> readLogs(final String logTyp) {

		final DatabaseManager databaseManager = DatabaseManager.getInstance();

		SQLiteDatabase database = null;

		synchronized (databaseManager) {

			ArrayList<String> logs = null;
			try {

				logs = new ArrayList<String>();
				database = databaseManager.getDatabase();

				if (database == null) {
					return logs;
				}

				Cursor cursor;

				// log_created holds epoch milliseconds, so dividing by 1000 gives the seconds that
				// SQLite's 'unixepoch' modifier expects.
				cursor = database
						.rawQuery(
								"select log_created/1000, strftime('%Y-%m-%d %H:%M:%S',log_created/1000,'unixepoch','localtime') , log_message from log "
										+ " where log_type = ? "
										+ " order by log_created DESC limit 100",
								new String[]{logTyp});


				if (cursor.moveToFirst()) {
					// The first row is the newest, so this is the newest entry's time in seconds.
					final long logCreated = cursor.getLong(0);
					do {
						try {
							final String result = "created : "
									+ cursor.getString(1) + " \n " + cursor.getString(2);

							logs.add(result);
						} catch (final Exception e) {
							logger.info("Log activity Log error"
									+ e.getMessage());

						}

					} while (cursor.moveToNext());

					if (!cursor.isClosed()) {
						cursor.close();
					}
					// Deletes rows of every type more than 864000 seconds (ten days) older than
					// that newest entry; for a newest time of 2,000,000,000 s the cut-off is
					// 1,999,136,000,000 ms.
					database.delete("log", "log_created < ?",
							new String[]{String.valueOf(
									(logCreated - 864000L) * 1000L)
							}
					);

				}

				if (!cursor.isClosed()) {
					cursor.close();
				}

				return logs;

			} catch (final Exception e) {
				// a failed read returns whatever was collected so far
			}
			return logs;

		}

	}

	/**
	 * A null logType deletes every entry; otherwise only rows of that type are deleted, and
	 * nothing happens when there is no database.
	 */
	public static void clearLogs(final String logType) {

		final DatabaseManager databaseManager = DatabaseManager.getInstance();

		synchronized (databaseManager) {

			final SQLiteDatabase database = databaseManager.getDatabase();

			if (database == null) {
				return;
			}

			if (logType == null) {
				database.delete("log", null, null);
			} else {
				database.delete("log", "log_type = ?",
						new String[]{logType});
			}

		}

	}

}

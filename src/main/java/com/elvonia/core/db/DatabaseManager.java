package com.elvonia.core.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.elvonia.core.CoreApplication;
import com.elvonia.download2.AppConfig;
import com.elvonia.download2.AppConstants;
import com.elvonia.download2.DatabaseSchema;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Holds the one app database, Context.getDatabasePath(database_name). The instance is also the
 * lock that every database writer synchronizes on. Logs go to Logcat only, since the app logger
 * writes through this class.
 */
public class DatabaseManager {

    private static final String TAG = "DatabaseManager";
    private static final DatabaseManager instance = new DatabaseManager();

    /** Written by SyncController; open() and close() hand it on to AppConstants.SyncFlags. */
    public static boolean syncEnabled = true;

    /** The config's database_name; read once the config is loaded. */
    public static String databaseName = configuredName();

    private SQLiteDatabase database;

    public static DatabaseManager getInstance() {
        return instance;
    }

    private static String configuredName() {
        try {
            return AppConfig.getInstance().get("database_name");
        } catch (RuntimeException notLoaded) {
            return null;
        }
    }

    private File databaseFile() {
        Context context = CoreApplication.getAppContext();
        String name = configuredName();
        if (context == null || name == null || name.length() == 0) return null;
        databaseName = name;
        return context.getDatabasePath(name);
    }

    /**
     * The open database; after close() it is opened again. Null while there is no context or
     * config, or when the file cannot be opened.
     */
    public synchronized SQLiteDatabase getDatabase() {
        if (database == null || !database.isOpen()) openDatabase();
        return database;
    }

    /** Opens the database file, creating it with the schema when it does not exist yet. */
    public synchronized void open() {
        syncFlags();
        openDatabase();
    }

    private void openDatabase() {
        if (database != null && database.isOpen()) return;
        database = null;
        File file = databaseFile();
        if (file == null) return;
        try {
            boolean created = !file.exists();
            if (created) file.getParentFile().mkdirs();
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
            if (created) {
                try {
                    DatabaseSchema.createTables(db);
                } catch (RuntimeException e) {
                    // a file without its schema would never get one
                    db.close();
                    file.delete();
                    throw e;
                }
            }
            database = db;
        } catch (Exception e) {
            Log.e(TAG, "open failed " + e.getMessage());
        }
    }

    public synchronized void close() {
        syncFlags();
        if (database != null && database.isOpen()) database.close();
        database = null;
    }

    /** false aborts running sync steps, true lets them run. */
    private static void syncFlags() {
        if (syncEnabled) AppConstants.SyncFlags.deactivate();
        else AppConstants.SyncFlags.activate();
    }

    /** Replaces the database file with a downloaded database and opens it. */
    public synchronized void loadFromStream(InputStream in) throws Exception {
        close();
        File file = databaseFile();
        if (file == null) throw new IllegalStateException("no database path");
        file.getParentFile().mkdirs();
        new File(file.getPath() + "-journal").delete();
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        } finally {
            in.close();
        }
        openDatabase();
    }

    public synchronized boolean exists() {
        File file = databaseFile();
        return file != null && file.exists();
    }

    /** The database file is present and opens. */
    public synchronized boolean isReady() {
        return exists() && getDatabase() != null;
    }
}

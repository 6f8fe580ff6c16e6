/*
 * Keeps download pause and cancel state for files and for all downloads. The global pause flag
 * lives in the is_paused column of the settings table, and each file's flag lives in the
 * filedownload row whose local_url matches its resolved path. Both flags are stored as strings and
 * read back with Boolean.parseBoolean, and the last value read or written is cached in a field.
 * Database work is synchronized on the DatabaseManager singleton. Cancelled paths go into an
 * in-memory list, and isCancelled consumes each matching entry once.
 */
package com.elvonia.download2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elvonia.core.db.DatabaseManager;
import com.elvonia.app.LogHolder;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadStateManager implements DownloadQueue {
    private boolean globalPaused = false;
    /**
     * One flag shared by every key, so it holds only the most recent file's state.
     */
    private boolean filePaused = false;
    /**
     * Each entry is a JSONObject with one "filename" key holding a path already passed through
     * resolveInternalPath.
     */
    private List<JSONObject> canceledFiles = new LinkedList<>();
    private String tag = "DownloadStateManager";
    private String simpleName = DownloadStateManager.class.getSimpleName();
    private Logger logger;

    /**
     * Errors from writes and cancellation go to this logger, while the database read methods log
     * through LogHolder instead.
     */
    public DownloadStateManager(Logger logger) {
        this.logger = logger;
    }

    @Override
    public void setAllPaused(String isPaused) {
        DatabaseManager databaseManager = DatabaseManager.getInstance();
        SQLiteDatabase database = databaseManager.getDatabase();
        // Every database method here locks the same DatabaseManager instance, so pause reads and
        // writes never interleave.
        synchronized (databaseManager) {
            try {
                ContentValues values = new ContentValues();
                values.put("is_paused", isPaused);
                // A null where clause updates every row of settings, not only the first.
                database.update("settings", values, null, null);
                // The cache changes only if the update did not throw. parseBoolean is true only
                // for "true" in any case, so "yes" is stored raw in the table but cached as false.
                setGlobalPaused(Boolean.parseBoolean(isPaused));
            } catch (Exception e) {
                logger.error("\n" + e.getLocalizedMessage());
            }
        }
    }

    /**
     * update value of pause state
     *
     * @param key file path of the download
     * @param isPaused is value true or false
     */
    @Override
    public void setPaused(String key,String isPaused){
        DatabaseManager databaseManager = DatabaseManager.getInstance();
        SQLiteDatabase database = databaseManager.getDatabase();
        synchronized (databaseManager) {
            Cursor query = null;
            try {
                String file_url;
                AppConfig appConfig = AppConfig.getInstance();
                // A non-empty sdcarddocumentroot setting sends the key through the SD-card
                // resolver, otherwise through the internal one.
                if (!(appConfig.get("sdcarddocumentroot").isEmpty())) {
                    file_url = CommonUtils.resolveSdCardPath(key);
                } else {
                    file_url = CommonUtils.resolveInternalPath(key);
                }
                ContentValues contentValues = new ContentValues();
                contentValues.put("is_paused", isPaused);
                // The row is looked up first, so a path with no filedownload row writes nothing
                // and leaves the cached file flag as it was.
                query = database.query("filedownload", null, "local_url = ?", new String[]{file_url}, null, null, null);
                if (query == null) {
                    return;
                } else if (query.moveToFirst()) {
                    // The cursor is closed before the update runs, and the finally block closes it
                    // again only if it is still open.
                    query.close();
                    database.update("filedownload", contentValues, "local_url = ?", new String[]{file_url});
                    setFilePaused(Boolean.parseBoolean(isPaused));
                    if (query != null && !query.isClosed()) {
                        query.close();
                        return;
                    }
                    return;
                } else {
                    if (query != null && !query.isClosed()) {
                        query.close();
                        return;
                    }
                    return;
                }
            } catch (Exception e) {
                logger.error("\n" + e.getLocalizedMessage());
            } finally {
                if (query != null && !query.isClosed()) {
                    query.close();
                }
            }
        }
    }

    @Override
    public boolean isPaused(String key){
        // Reads the database and refreshes the shared file flag, which isLastFilePaused then
        // returns.
        filePaused = getSavedFilePauseState(key);
        return filePaused;
    }

    @Override
    public boolean isLastFilePaused(String key) {
        // Returns the flag cached by the last isPaused, getSavedFilePauseState or setPaused call,
        // for whichever key that was.
        return filePaused;
    }

    @Override
    public boolean isAllPaused() {
        DatabaseManager databaseManager = DatabaseManager.getInstance();
        SQLiteDatabase sqLiteDatabase = databaseManager.getDatabase();
        // With no database this returns false and leaves the cached global flag untouched.
        if (sqLiteDatabase == null) {
            return false;
        }
        synchronized (databaseManager) {
            Cursor cursor = null;
            try {
                cursor = sqLiteDatabase.query("settings", new String[]{"is_paused"}, null, null, null, null, null);
                if (cursor == null) {
                    return false;
                }
                String boolean_str = null;
                // If settings has no row, boolean_str stays null and parseBoolean(null) gives
                // false.
                if (cursor.moveToFirst()) {
                    boolean_str = cursor.getString(0);
                    cursor.close();
                }
                // If the query throws, this line is skipped and the return below gives the
                // previously cached value.
                globalPaused = Boolean.parseBoolean(boolean_str);
            } catch (Exception e2) {
                LogHolder.getLogger().getDefault().error("DownloadStateManager getAllFileSavedPauseState " + e2.getMessage());
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
            return globalPaused;
        }
    }

    @Override
    public boolean isFilePaused(String key) {
        return getSavedFilePauseState(key);
    }

    @Override
    public boolean isFileStopped(String key) {
        // Reads the same per-file is_paused column as isFilePaused.
        return getSavedFilePauseState(key);
    }

    @Override
    public boolean isStopped() {
        // Gives the same database-backed global flag as isAllPaused.
        return isAllPaused();
    }

    @Override
    public boolean isFileCancelled(String key) {
        return isCancelled(key);
    }

    @Override
    public void removeFile(String key) {
        // Deletes the record, subtitles and folder without adding the path to the cancel list.
        deleteCanceledFile(key);
    }

    @Override
    public boolean isGlobalPaused() {
        // Returns the cache without reading the database, so it reflects only the last
        // setAllPaused or isAllPaused call.
        return globalPaused;
    }

    @Override
    public boolean isPaused(){
        return globalPaused;
    }

    /**
     * Check for isPaused state in the database
     *
     * @param key file path of the download
     * @return the saved pause state of the file
     */
    @Override
    public boolean getSavedFilePauseState(String key){
        DatabaseManager databaseManager = DatabaseManager.getInstance();
        SQLiteDatabase sqLiteDatabase = databaseManager.getDatabase();
        if (sqLiteDatabase == null) {
            return false;
        }
        synchronized (databaseManager) {
            Cursor cursor = null;
            String boolean_str = "false";
            try {
                // The key is resolved to an internal path first, and that result is then passed to
                // the SD-card or internal resolver chosen by the config.
                String internalPath = CommonUtils.resolveInternalPath(key);
                AppConfig appConfig = AppConfig.getInstance();
                String file_url = !appConfig.get("sdcarddocumentroot").isEmpty()
                        ? CommonUtils.resolveSdCardPath(internalPath)
                        : CommonUtils.resolveInternalPath(internalPath);
                cursor = sqLiteDatabase.query("filedownload", new String[]{"is_paused"}, "local_url = ? ", new String[]{file_url}, null, null, null);
                if (cursor == null) {
                    return false;
                }
                // With no matching row the default "false" is kept, so an unknown file reads as
                // not paused.
                if (cursor.moveToFirst()) {
                    boolean_str = cursor.getString(0);

                }
                cursor.close();
                filePaused = Boolean.parseBoolean(boolean_str);
                return filePaused;
            } catch (Exception e) {
                LogHolder.getLogger().getDefault().error(simpleName + " getSavedFilePauseState " + e.getMessage());
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
            // Reached only after an exception. It returns "false", or the string already read if
            // the failure came later.
            return Boolean.parseBoolean(boolean_str);
        }
    }

    /**
     * Set global pause state
     *
     * @param globalPaused new global pause state
     */
    public void setGlobalPaused(boolean globalPaused) {
        this.globalPaused = globalPaused;
    }

    /**
     * Set file pause state
     *
     * @param filePaused new file pause state
     */
    public void setFilePaused(boolean filePaused) {
        this.filePaused = filePaused;
    }

    /**
     * Cancel file download
     *
     * @param entryId entry whose files are canceled
     */
    @Override
    public void cancelDownloads(String entryId) {
        try {
            // Each path returned for the entry is handled separately, and an exception stops the
            // loop for the rest.
            ArrayList<String> localPaths = FileManager.getLocalPaths(entryId);
            // Each path goes into the cancel list before deleteCanceledFile removes its record and
            // folder.
            for (int i = 0; i < localPaths.size(); i++) {
                addCanceledFile(localPaths.get(i));
                deleteCanceledFile(localPaths.get(i));
            }
        } catch (Exception e) {
            logger.error(tag + "cancelDownloads" + e.getLocalizedMessage());
        }
    }

    /**
     * Helper function to add file to be canceled to a list
     *
     * @param filePath path of the canceled file
     */
    public void addCanceledFile(String filePath) {
        JSONObject canceledFileInfo = new JSONObject();
        try {
            // Stores the resolved form, so isCancelled matches only callers passing a string equal
            // to it, ignoring case.
            filePath = CommonUtils.resolveInternalPath(filePath);
            canceledFileInfo.put("filename", filePath);
            this.canceledFiles.add(canceledFileInfo);
        } catch (JSONException e) {
            logger.error("\n" + e.getLocalizedMessage());
        }
    }

    /**
     * Check if the file is in the cancel list and remove it from the list
     *
     * @param filename name of the file to look up
     * @return Returns true if file exists in the list
     */
    @Override
    public boolean isCancelled(String filename) {
        try {
            // Entries are compared case-insensitively and the first match is removed. Each
            // addCanceledFile call therefore answers true for exactly one later isCancelled call.
            for (int i = 0; i < this.canceledFiles.size(); i++) {
                // An entry without "filename" throws, is logged, and the method returns false
                // without checking later entries.
                Object value = this.canceledFiles.get(i).get("filename");
                if (value.toString().equalsIgnoreCase(filename)) {
                    this.canceledFiles.remove(i);
                    return true;
                }
            }
        } catch (Exception e) {
            logger.error("\n" + e.getLocalizedMessage());
        }
        return false;
    }

    /**
     * Cancel file download by removing canceled download from the database and the file storage.
     *
     * @param internalPath path of the canceled file
     */
    @Override
    public void deleteCanceledFile(String internalPath) {
        try {
            internalPath = CommonUtils.resolveInternalPath(internalPath);
            // The ID is taken from the resolved path and used both for the FILEDOWNLOAD record and
            // for the DownloadList entry.
            String fileId = FileManager.getFileID(internalPath);
            FileManager.removeFileRecord(fileId, "FILEDOWNLOAD");
            DownloadList.remove(fileId);
            try {
                // The subtitle ID is the last path segment up to its first underscore, e.g.
                // "/data/files/abc123_video.mp4" gives "abc123".
                String[] splittedURL = internalPath.split("/");
                String urlEnd = splittedURL[splittedURL.length - 1];
                String vttFileID = urlEnd.split("_")[0];
                DownloadList.removeSubtitles(vttFileID);
            } catch (Exception subtitleException) {
                // A subtitle failure is logged but does not stop the folder deletion below.
                LogHolder.getLogger().getDefault().error("deleteCanceledFile: Error deleting subtitles for url " + internalPath);
                subtitleException.printStackTrace();
            }
            // Deletes the parent folder, e.g. "/data/files/abc123_video.mp4" gives "/data/files".
            // A path with no "/" makes substring throw, and the outer catch logs it after the
            // record is already removed.
            String deletePath = internalPath.substring(0, internalPath.lastIndexOf("/"));
            FileManager.deletePath(deletePath);
        } catch (Exception e) {
            logger.error("\n" + e.getLocalizedMessage());
        }
    }
}

/*
 * Keeps file transfer jobs as rows in the "filedownload" and "fileupload" tables of the shared
 * SQLite database, runs transfers through HttpHelper, and answers questions about local files and
 * download progress. Download rows enter through addAsyncDownloadFile or addDownloadFromJson,
 * which both skip a pair of server and local paths that is already stored.
 * getAllFilesToBeDownloaded lists rows at status "0" or "1" that are not paused, and downloadFile
 * sets a row to "1" while it runs and to "2" when it finishes. Most methods lock on the string
 * literal "FileManager ", which is one shared object, while updateDownloadStatus, removeFileRecord
 * and getFileID lock on the DatabaseManager instance instead.
 */
package com.elvonia.download2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elvonia.core.db.DatabaseManager;
import com.elvonia.data.NotificationStore;
import com.elvonia.data.ObjectHandler;
import com.elvonia.app.FileUtils;
import com.elvonia.app.LogHolder;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * This class handles downloading and uploading files that are persisted on db
 * This is a static class
 */
public class FileManager {                                                                      
	/**
	 * Delete a directory or a file named with a path
	 */
	public static void deletePath(String userLocalPath) {
		CommonUtils.deleteRecursively(userLocalPath);
	}

	/**
	 * Adds an up load row entry to the database
     * Upload field are url, local file path, status (d/w upstatus), upload_id for file mapping
	 */
	public static void setAsUploadFile(String url, String localPath, String uploadid) {
		SQLiteDatabase db = DatabaseManager.getInstance().getDatabase();
		Cursor cursor = null;
		String CUSTOM_SYNCLOCK = "FileManager ";

		try {
			// A string literal with the same text is the same object in every method here, so this
			// block excludes every other block in the class that locks on "FileManager ", making
			// the check and the insert one step for them.
			synchronized (CUSTOM_SYNCLOCK) {
				// check if file already present in upload table
				cursor = db.query("fileupload", null, "server_url = ? and local_url = ? and upload_id = ?", new String[] { url, localPath, uploadid }, null, null, null);
				if (!cursor.moveToFirst()) {
					cursor.close();
					ContentValues cv = new ContentValues();
					cv.put("server_url", url);
					cv.put("local_url", localPath);
					// New rows start at status "0"; getAllFilesToBeUploaded returns rows at "0" or
					// "1", and updateUploadStatus changes the value by row id.
					cv.put("status", "0");
					cv.put("upload_id", uploadid);
					db.insert("fileupload", null, cv);
				}
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}

		} catch (Exception e) {
			// Failures are only logged, so the caller cannot tell whether a row was added.
			LogHolder.getLogger().getWriter().error(CUSTOM_SYNCLOCK + " setAsUploadFile " + e.getMessage());
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
	}

	/**
	 * Adds a download entry to download database
     * Download fields are url, local file path, status(dow/upstatus), ispaused, update_oncomplete for notification
	 */
	public static void addAsyncDownloadFile(String url, String localPath, String update_oncomplete) {
		SQLiteDatabase db = DatabaseManager.getInstance().getDatabase();
		Cursor cursor = null;
		String CUSTOM_SYNCLOCK = "FileManager ";

		try {
			synchronized (CUSTOM_SYNCLOCK) {
				// check if file already present in download table
				cursor = db.query("filedownload", new String[] { "server_url", "local_url" }, "server_url = ? and local_url = ? ", new String[] { url, localPath }, null, null, null);
				if (!cursor.moveToFirst()) {
					cursor.close();
					ContentValues cv = new ContentValues();
					cv.put("server_url", url);
					cv.put("local_url", localPath);
					cv.put("status", "0");
					// is_paused is stored as the text "false", and getAllFilesToBeDownloaded
					// matches that exact text, so any other value keeps the row out of the pending
					// list.
					cv.put("is_paused", "false");
					cv.put("update_oncomplete", update_oncomplete);
					long id = db.insert("filedownload", null, cv);
					// SQLiteDatabase.insert returns -1 when no row was written, so a notification
					// message, keyed by the new row id, is stored only for a real row.
					if (id != -1) {
						/* insert notification message */
						NotificationStore.insertNotificationMessage(String.valueOf(id), update_oncomplete);
					} else {
						LogHolder.getLogger().getWriter().info("FILE_DOWNLOAD_TABLE insert query is failured.");
					}
				}
				if (cursor != null && !cursor.isClosed())
					cursor.close();
			}
		} catch (Exception e) {
			LogHolder.getLogger().getWriter().error(CUSTOM_SYNCLOCK + " setAsyncDownloadFile " + e.getMessage());
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
	}

	/**
	 * Adds a download row described by a JSON job. It reads localurl and serverurl first, then
	 * type and objectid for a new row, and message when the entry is kept; onComplete, usertype,
	 * remove_file_entry and the id keys are optional. A missing required key throws a
	 * JSONException, which the outer catch only logs.
	 */
	public static void addDownloadFromJson(JSONObject j) {
		SQLiteDatabase db = DatabaseManager.getInstance().getDatabase();
		AppConfig.getInstance();
		String CUSTOM_SYNCLOCK = "FileManager ";
		Cursor cursor = null;
		try {
			synchronized (CUSTOM_SYNCLOCK) {
				String url;
				String localPath;
				String update_oncomplete;
				localPath = j.get("localurl").toString();
				// The path goes under the SD card root only when "sdcarddocumentroot" is
				// configured and usertype equals "lab" in any case; every other job goes under the
				// internal root.
				if (!AppConfig.getInstance().get("sdcarddocumentroot").isEmpty() && j.has("usertype") && j.getString("usertype").equalsIgnoreCase("lab"))
					localPath = CommonUtils.resolveSdCardPath(localPath);
				else
					localPath = CommonUtils.resolveInternalPath(localPath);

				// The resolved path is written back into the caller's object, so j carries the
				// resolved path from here on.
				j.put("localurl", localPath);
				url = j.get("serverurl").toString();
                update_oncomplete=(j.has("onComplete")?j.get("onComplete").toString():"");

				// check if file already present in download table
				cursor = db.query("filedownload", new String[] { "server_url", "local_url" }, "server_url = ? and local_url = ? ", new String[] { url, localPath }, null, null, null);

				if (!cursor.moveToFirst()) {
					cursor.close();
					ContentValues cv = new ContentValues();
					cv.put("server_url", url);
					cv.put("local_url", localPath);
					cv.put("status", "0");
					cv.put("is_paused", "false");
					cv.put("update_oncomplete", update_oncomplete);
					cv.put("type", j.getString("type"));
					cv.put("object_id", j.getString("objectid"));

					long id = db.insert("filedownload", null, cv);
					if (id != -1) {
						// With remove_file_entry true, the row just inserted is deleted again
						// while its expiry is still recorded under that id, and no notification
						// message is stored.
						if (!j.has("remove_file_entry") || !j.getBoolean("remove_file_entry")) {

							setFileExpiry(j, id);
							/* insert notification message */
							NotificationStore.insertNotificationMessage(String.valueOf(id), j.get("message").toString());
						} else {
							db.delete("filedownload", " id = ? ", new String[] { String.valueOf(id) });
							setFileExpiry(j, id);

						}
					} else {
						LogHolder.getLogger().getWriter().error("FILE_DOWNLOAD_TABLE insert query is failured.");
					}
				}
				if (cursor != null && !cursor.isClosed())
					cursor.close();

				try {
					// The test is a substring search on the whole JSON text, so "mp4" or "m3u8" in
					// any key or value triggers it, and it runs even when the row already existed.
					// Its own try keeps a failure here from affecting the row written above.
					if (j.toString().contains("mp4") || j.toString().contains("m3u8")) {
						String categoryId = j.has("categoryid") && !j.isNull("categoryid") ? j.getString("categoryid") : "";
						String groupId = j.has("groupid") ? String.valueOf(j.get("groupid")) : "";
						// addDownloadsFromPlaylist calls back into this method for each playlist
						// item; Java monitors are reentrant, so the nested calls take the same
						// lock this thread already holds.
						addDownloadsFromPlaylist(j.getString("objectid"), j.has("courseid") ? String.valueOf(j.get("courseid")) : "", categoryId, groupId);
					}
				} catch (Exception ex) {
					LogHolder.getLogger().getWriter().error("Error adding subtitles for download. " + ex.getMessage());
					LogHolder.getLogger().getWriter().error(j.toString());
				}

				if (cursor != null && !cursor.isClosed())
					cursor.close();
			}
		} catch (Exception e) {
			LogHolder.getLogger().getWriter().error("File asyn download failure = " + e.getMessage());
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}

	}

	/**
	 * Gives the new row an expiry by passing j, with an expiryduration set, to
	 * DownloadList.addFileExpiry under the row id. The job's own non-empty expiryduration wins;
	 * otherwise the hours from today to the product expiry are used, and with no product expiry
	 * the fixed value "240" is used.
	 */
	private static void setFileExpiry(final JSONObject j, final long id) {
		try {

			String localPath = j.get("localurl").toString();
			if (!AppConfig.getInstance().get("sdcarddocumentroot").isEmpty() && j.has("usertype") && j.getString("usertype").equalsIgnoreCase("lab"))
				localPath = CommonUtils.resolveSdCardPath(localPath);
			else
				localPath = CommonUtils.resolveInternalPath(localPath);
			j.put("localurl", localPath);

			if (j.has("expiryduration") && j.getString("expiryduration").length() > 0) {
				DownloadList.addFileExpiry(String.valueOf(id), j);
			} else {
				final String expiryDate = ObjectHandler.getProductExpiry();
				// "null".equalsIgnoreCase(null) is false, so a null expiry still reaches the null
				// check and falls through to the default; the text "null" is treated as absent
				// too.
				if (!"null".equalsIgnoreCase(expiryDate) && expiryDate != null && expiryDate.length() > 0) {
					Calendar calender = Calendar.getInstance();
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

					// Today is formatted as yyyy-MM-dd before the comparison, so the product
					// expiry is compared at day resolution against the start of today's date.
					Object hours = CommonUtils.hoursBetweenDates(sdf.format(calender.getTime()), expiryDate);

					j.put("expiryduration", hours);
					DownloadList.addFileExpiry(String.valueOf(id), j);
				} else {
					j.put("expiryduration", "240");
					DownloadList.addFileExpiry(String.valueOf(id), j);
				}
			}

		} catch (Exception e) {
			// On failure the row stays in the table with no expiry recorded.
			LogHolder.getLogger().getWriter().error(" Add file expiry = " + e.getMessage());
		}

	}

	/**
	 * Builds a job in the shape addDownloadFromJson reads for one playlist item, from the stored
	 * content object of the "CONTENT_SUBTITLE" type under the given id. Any failure, such as a
	 * missing key or unparsable content, returns an empty object, and addDownloadFromJson then
	 * fails on the missing localurl and logs it.
	 */
	private static JSONObject buildDownloadDetails(String youtubeId, String courseId, String categoryId, String groupId) {
		JSONObject result = new JSONObject();

		try {
			final String type = AppConfig.getInstance().get("CONTENT_SUBTITLE");
			final String strcontent = ObjectHandler.getObject(AppConfig.getInstance().get("CONTENT_SUBTITLE"), youtubeId, "content");
			final JSONObject content = new JSONObject(strcontent);

			JSONObject json = new JSONObject();

			// expiry duration
			String expiryduration = "";
			{

				if (content.has("expiry") && !content.isNull("expiry")) {
					expiryduration = content.getString("expiry");
				}
			}

			// type and objectid
			String objectType = type;
			String objectId = "";
			{
				// With nid 42 and changed 1700 the id becomes "42_1700"; that value replaces
				// youtubeId, so the file name and the youtubeid key use it while the objectid key
				// keeps plain "42".
				objectId = content.getString("nid");
				objectId += "_";
				objectId += content.getString("changed");
				youtubeId = objectId;
			}

			String serverurl = "";
			{
				serverurl = content.getString("filepath");
			}

			// local url
			String localurl = "";
			{
				// The path stays relative, for example "/video/42/" plus the file name, and is
				// resolved to a storage root when addDownloadFromJson reads it.
				localurl = "/video/";
				localurl += content.getString("nid");
				localurl += "/";

				// Format of actual download file name
				localurl += DownloadList.getFileName(content.getString("nid"), objectId, "", AppConfig.getInstance().get("CONTENT_SUBTITLE"));
			}

			json.put("expiryduration", expiryduration);
			json.put("onComplete", "");
			json.put("localurl", localurl);
			json.put("format", "");
			// An empty message means the notification for this row is stored with empty text.
			json.put("message", "");
			json.put("type", type);
			json.put("sync", false);
			json.put("serverurl", serverurl);
			json.put("youtubeid", youtubeId);
			json.put("objecttype", objectType);
			json.put("objectid", content.getString("nid"));
			// Empty ids are left out rather than stored as "", so addDownloadFromJson's has()
			// checks see them as absent.
			if (groupId != null && groupId.length() > 0)
				json.put("groupid", groupId);
			if (courseId != null && courseId.length() > 0)
				json.put("courseid", courseId);
			if (categoryId != null && categoryId.length() > 0)
				json.put("categoryid", categoryId);

			result = json;

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return result;
	}

	/**
	 * Runs under the caller's lock, since it is reached only from inside addDownloadFromJson; each
	 * item gets its own row through the usual duplicate check.
	 */
	private static void addDownloadsFromPlaylist(String objectId, String courseId, String categoryId, String groupId) {
		final ArrayList<String> playlist = DownloadList.getPlaylist(objectId);

		for (String youtubeId : playlist) {
			JSONObject json = buildDownloadDetails(youtubeId, courseId, categoryId, groupId);

			addDownloadFromJson(json);
		}

	}

	/**
	 * Uploads a file through the http helper
	 * @return ApiResult of the upload operation
	 */
	public static ApiResult requestFile(String postUrl, String filepath) {
		HttpHelper httpHelper = new HttpHelper();
		ApiResult result = httpHelper.uploadFile(postUrl, filepath);
		return result;
	}

	/**
	 * Updates the download status
	 * @param url
	 * @param status
	 */
	private static void updateDownloadStatus(String url, String status) {
		// The row is matched on local_url even though the parameter is called url, so callers pass
		// the local path. Status "1" marks a download in progress and "2" one that completed.
		DatabaseManager db_mgr = DatabaseManager.getInstance();
		SQLiteDatabase db = db_mgr.getDatabase();

		synchronized (db_mgr) {

			ContentValues cv = new ContentValues();
			cv.put("status", status);

			db.update("filedownload", cv, "local_url = ?", new String[] { url });
		}

	}

	/**
	 * Updates the upload status
	 * @param id
	 * @param status
	 */
	public static void updateUploadStatus(String id, String status) {
		// Unlike the download status, the upload status is matched by row id.
		String CUSTOM_SYNCLOCK = "FileManager ";
		SQLiteDatabase db = DatabaseManager.getInstance().getDatabase();
		synchronized (CUSTOM_SYNCLOCK) {
			ContentValues cv = new ContentValues();
			cv.put("status", status);
			db.update("fileupload", cv, "id = ?", new String[] { id });
		}
	}

	/**
	 * @return array of files pending to be downloaded
	 */
	public static JSONArray getAllFilesToBeDownloaded() {
		String CUSTOM_SYNCLOCK = "FileManager ";
		SQLiteDatabase db = DatabaseManager.getInstance().getDatabase();
		Cursor cursor = null;
		JSONArray r = new JSONArray();
		try {

			synchronized (CUSTOM_SYNCLOCK) {
				// Status "1" rows are listed too, so a row that downloadFile left at "1" without
				// reaching "2" is offered again. No rows or an error yields an empty array; each
				// element holds id, server_url and local_url as strings.
				cursor = db.query("filedownload", new String[] { "id", "server_url", "local_url" }, " (status = ? or status = ?) and is_paused = ?", new String[] { "0", "1", "false" }, null, null, null);
				if (cursor.moveToFirst()) {
					do {
						JSONObject j = new JSONObject();
						j.put("id", cursor.getString(0));
						j.put("server_url", cursor.getString(1));
						j.put("local_url", cursor.getString(2));
						r.put(j);
					} while (cursor.moveToNext());
				}
				if (cursor != null && !cursor.isClosed())
					cursor.close();
			}

		} catch (Exception e) {
			LogHolder.getLogger().getWriter().info(CUSTOM_SYNCLOCK + " getAllFilesToBeDownloaded " + e.getMessage());
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}

		return r;
	}

	/**
	 * @return array of files pending to be uploaded
	 */
	public static JSONArray getAllFilesToBeUploaded(String upload_id) {
		String CUSTOM_SYNCLOCK = "FileManager ";
		SQLiteDatabase db = DatabaseManager.getInstance().getDatabase();
		Cursor cursor = null;
		JSONArray r = new JSONArray();
		try {
			synchronized (CUSTOM_SYNCLOCK) {
				// upload_id is matched with LIKE and % on both sides, so "7" also matches "17" and
				// "70", an empty id matches every pending row, and % or _ inside the id act as
				// wildcards.
				cursor = db.query("fileupload", new String[] { "id", "server_url", "local_url", "upload_id" }, " (status = ? or status = ?) and upload_id like ?", new String[] { "0", "1", "%" + upload_id + "%" }, null, null, null);
				if (cursor.moveToFirst()) {
					do {
						JSONObject j = new JSONObject();
						j.put("id", cursor.getString(0));
						j.put("server_url", cursor.getString(1));
						j.put("local_url", cursor.getString(2));
						j.put("upload_id", cursor.getString(3));
						r.put(j);
					} while (cursor.moveToNext());
				}
				if (cursor != null && !cursor.isClosed())
					cursor.close();
			}
		} catch (Exception e) {
			LogHolder.getLogger().getWriter().error(CUSTOM_SYNCLOCK + " getAllFilesToBeUploaded " + e.getMessage());
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}

		return r;
	}

	/**
	 * @param localPath
	 * @return true if the file exists
	 */
	public static boolean fileExists(String localPath) {
		// Only the internal storage root is checked.
		File file = new File(CommonUtils.resolveInternalPath(localPath));
		return file.exists();
	}

	/**
	 * Downloads a file based on serverurl
	 * @param serverUrl
	 * @param localPath
	 * @param update_oncomplete
	 * @return true if the download operation was successful
	 */
	public static boolean downloadFile(String serverUrl, String localPath, String update_oncomplete) {
		ApiResult result;
		try {
			/*
			 * m3u8 streams are downloaded as playlists, other files with range downloads.
			 * The download is repeated while only a part of it was received.
			 */
			do {
				// Each pass marks the row "1", downloads, and returns true after setting "2" on
				// STATUS_OK; a STATUS_PARTIAL result starts another pass with a new HttpHelper,
				// and any other code ends the loop.
				HttpHelper httpHelper = new HttpHelper();
				result = ApiResult.empty();
				updateDownloadStatus(localPath, "1");

				// Paths ending in ".m3u8" are fetched as playlists; everything else goes through a
				// range download.
				if (!localPath.endsWith(".m3u8"))
					result = httpHelper.rangeDownload(serverUrl, localPath);
				else
					result = httpHelper.downloadM3u8(serverUrl, localPath);

				if (result.getStatusCode() == ApiResult.STATUS_OK) {
					updateDownloadStatus(localPath, "2");
					return true;
				}
			} while (result.getStatusCode() == ApiResult.STATUS_PARTIAL);

			/* remove streams which does not exist in the server */
			if (result.getStatusCode() == ApiResult.STATUS_NOT_FOUND || result.getStatusCode() == 403) {
				if (update_oncomplete != null && update_oncomplete.length() > 0)
					LogHolder.getLogger().getWriter().info("file local url " + localPath + " is not found. Error code " + result.getStatusCode());
				// A 404 or 403 removes the job: update_oncomplete serves as the filedownload row
				// id here and as the DownloadList key below, so the row is deleted only if the
				// caller passed the id in it. Other failure codes leave the row at "1" and return
				// false.
				removeFileRecord(update_oncomplete, "FILEDOWNLOAD");
				// A server URL containing "downloadposter" is removed from the poster list; any
				// other URL is removed from the download list.
				if (serverUrl.contains("downloadposter"))
					DownloadList.removePoster(update_oncomplete);
				else
					DownloadList.removeDownload(update_oncomplete);
			}
		} catch (Exception e) {
			LogHolder.getLogger().getWriter().error("File downloadFile failure = " + e.getMessage());
		}

		return false;

	}

	/**
	 * Remove download entry from database
	 * @param uniqueId
	 * @param type
	 */
	public static void removeFileRecord(String uniqueId, String type) {
		// A type containing "FILEDOWNLOAD" selects the download table and any other text the
		// upload table; a null type throws a NullPointerException.
		String tablename;
		DatabaseManager db_mgr = DatabaseManager.getInstance();
		SQLiteDatabase db = db_mgr.getDatabase();
		if (type.contains("FILEDOWNLOAD"))
			tablename = "filedownload";
		else
			tablename = "fileupload";
		synchronized (db_mgr) {
			db.delete(tablename, "id= ?", new String[] { uniqueId });
		}
	}

	/**
	 * Zip the database into the upload folder
	 */
	public static void mailDatabaseBackup() {
		// Copies the database file at "datadir" to documentroot/files/upload/<client_name>, zips
		// that copy into the same folder as <userId>_<millis>.zip, and removes the plain copy in
		// the finally block, so only the zip stays behind.
		String db = AppConfig.getInstance().get("datadir");
		AppConstants.StoragePaths.getDownloadDirectory();
		String destination = AppConfig.getInstance().get("documentroot") + "/files/upload/" + AppConfig.getInstance().get("client_name");

		String source = AppConfig.getInstance().get("documentroot") + "/files/upload/";

		String filename = LogHolder.getLogger().getUser().getId() + "_" + System.currentTimeMillis() + ".zip";

		try {
			// A copy left over from an earlier run is deleted first, so the zip holds only the
			// current database.
			if ((new File(destination)).exists()) {
				CommonUtils.deleteRecursively(destination);
			}
			File db_file = new File(db);
			File zipDb = new File(source + "/" + filename);

			FileUtils.ensureParentDirs(destination);
			// The empty zip file is created before zipping, so ZipHelper writes into an existing
			// file.
			zipDb.createNewFile();

			FileUtils.copy(db_file, new File(destination));
			ZipHelper zip = new ZipHelper();
			zip.zipFile(destination, source + "/" + filename);
		} catch (Exception e) {
			LogHolder.getLogger().getWriter().error("FileManager  mailDatabase " + e.getMessage());
		} finally {
			CommonUtils.deleteRecursively(destination);
			(new File(source + "/" + filename)).exists();
		}
	}

	/**
	 * Checks for a file under the internal document root
	 * @param fileName
	 * @return true if the file exists
	 */
	public static boolean isFileAvailableInInternalMemory(String fileName) {
		String nameWithPath = "";
		try {
			// An empty name, "/" or "\" returns false without touching the disk, and a null name
			// throws inside the try and also returns false.
			if (fileName.length() > 0) {
				if (!fileName.equalsIgnoreCase("/") && !fileName.equalsIgnoreCase("\\")) {
					// A plain name such as "a.mp4" becomes "/video/a.mp4"; a name already starting
					// with a slash or backslash gets "video/" put in front instead.
					if (!fileName.startsWith("/") && !fileName.startsWith("\\"))
						nameWithPath = "/video/" + fileName;
					else
						nameWithPath = "video/" + fileName;

					nameWithPath = CommonUtils.resolveInternalPath(FileUtils.encodePath(nameWithPath));

					return FileManager.fileExists(nameWithPath);

				}

			}
		} catch (Exception e) {
			LogHolder.getLogger().getWriter().error("FileManager isFileAvailableInInternalMemory" + e.getLocalizedMessage());
		}
		return false;
	}

	/**
	 * Checks for a file under the SD card document root
	 * @param fileName
	 * @return true if the file exists
	 */
	public static boolean isFileAvailableInDocRoot(String fileName) {
		String nameWithPath = "";
		try {
			if (fileName.length() > 0) {
				if (!fileName.equalsIgnoreCase("/") && !fileName.equalsIgnoreCase("\\")) {
					if (!fileName.startsWith("/") && !fileName.startsWith("\\"))
						nameWithPath = "/video/" + fileName;
					else
						nameWithPath = "video/" + fileName;
					// Builds the path under the same rules as isFileAvailableInInternalMemory but
					// resolves it against the SD card root.
					nameWithPath = CommonUtils.resolveSdCardPath(FileUtils.encodePath(nameWithPath));
					return FileManager.fileExists(nameWithPath);

				}

			}
		} catch (Exception e) {
			LogHolder.getLogger().getWriter().error("FileManager isFilePresentInDocRoot" + e.getLocalizedMessage());
		}
		return false;
	}

	/**
	 * Checks if the file exists in either the SDCard or inbuilt memory
	 * @param fileName
	 * @return true if the file exists
	 */
	public static boolean isFilePresent(String fileName) {
		String nameWithPath = "";
		try {
			if (fileName.length() > 0) {

				if (!fileName.equalsIgnoreCase("/") && !fileName.equalsIgnoreCase("\\")) {
					// No "/video/" prefix is added, and the path is resolved before it is encoded,
					// the reverse order of the two methods above. Internal storage is tried first,
					// then the SD card.
					nameWithPath = FileUtils.encodePath(CommonUtils.resolveInternalPath(fileName));
					File video = new File(nameWithPath);
					if (video.exists()) {
						return true;
					}
					nameWithPath = FileUtils.encodePath(CommonUtils.resolveSdCardPath(fileName));
					video = new File(nameWithPath);
					if (video.exists()) {
						return true;
					}

					return false;
				}

			}
		} catch (Exception e) {
			LogHolder.getLogger().getWriter().error("FileManager isFilePresentInDocRoot" + e.getLocalizedMessage());
		}
		return false;
	}

	/**
	 * Returns progress as "received-total" text. A completed download gives "100-100" and an m3u8
	 * path gives a file count against the stored total. Otherwise the size of the ".part" file in
	 * bytes is set against the contents of the ".len" file, so 5242880 bytes against "10485760"
	 * gives "5242880-10485760". With no ".part" file the result is "0-<total>", and with no ".len"
	 * file it is "0-0".
	 */
	public static String getDownloadProgress(String localPath, String url, String checksum) {
		final String MP4_EXTENSION = ".part";
		final String M3U8_EXTENSION = ".len";
		String docRoot = CommonUtils.resolveInternalPath(localPath);

		String filepart = docRoot + MP4_EXTENSION;

		File mFile;
		boolean downloadCompleted = DownloadList.isDownloadCompleted(url, checksum);
		if (downloadCompleted) {
			return "100-100";
		}
		// check if it is a m3u8 stream
		if (docRoot.endsWith(".m3u8")) {
			return getM3u8DownloadProgress(docRoot);
		}
		downloadCompleted = DownloadList.isDownloadCompleted(url, checksum);
		if (downloadCompleted) {
			return "100-100";
		}
		mFile = new File(filepart);
		if ((new File(docRoot + M3U8_EXTENSION)).exists()) {

			// Total file size
			String tmp = FileUtils.readFile(docRoot + M3U8_EXTENSION);

			if (mFile.exists()) {
				return (mFile.length() + "-" + tmp);
			}
			LogHolder.getLogger().getWriter().info("DownloadFileProgress : .part file is not available");
			return ("0-" + tmp);
		}
		return ("0" + "-" + "0");

	}

	/**
	 * Counts every entry in the playlist's directory against the total stored in "<playlist>.len",
	 * so 12 entries and "40" give "12-40". A missing or empty ".len" gives "0-0". Any exception
	 * gives "", for example when listFiles returns null because the directory is missing.
	 */
	private static String getM3u8DownloadProgress(String docRoot) {

		try {
			String tmp = FileUtils.readFile(docRoot + ".len");

			if (tmp == null || tmp.length() == 0) {
				return "0-0";
			}
			String temp = docRoot;
			if (CommonUtils.isEncodedPath(docRoot))
				temp = FileUtils.encodePath(docRoot);
			File file = new File(temp);
			File dir = new File(file.getParent());
			int currentLength = dir.listFiles().length;
			return currentLength + "-" + tmp;
		} catch (Exception ex) {
			LogHolder.getLogger().getWriter().info(" getM3u8DownloadFileProgress " + ex.getLocalizedMessage());
		}
		return "";
	}

	/**
	 * Gets the download status
	 * @param fileName
	 * @return the stored status, or -1 if there is no entry
	 */
	public static String getDownloadStatus(String fileName) {
		String CUSTOM_SYNCLOCK = "FileManager ";
		SQLiteDatabase db = DatabaseManager.getInstance().getDatabase();
		Cursor cursor = null;
		// "-1" is returned when no row has this path or the query fails; otherwise the stored
		// status comes back, where this class writes "0" for queued, "1" for running and "2" for
		// done.
		String status = "-1";
		try {
			synchronized (CUSTOM_SYNCLOCK) {
				// The name is resolved against the internal root before matching, so only rows
				// stored with an internal path can match.
				fileName = CommonUtils.resolveInternalPath(fileName);
				cursor = db.query("filedownload", new String[] { "status" }, "local_url = ?", new String[] { fileName }, null, null, null);
				if (cursor.moveToFirst()) {
					status = cursor.getString(0);
				}
				if (cursor != null && !cursor.isClosed())
					cursor.close();
			}
		} catch (Exception e) {
			LogHolder.getLogger().getWriter().error(CUSTOM_SYNCLOCK + " getDownloadStatus " + e.getMessage());
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		return status;
	}

	/**
	 * Insert data before the extension in a file path
	 * @param url
	 *            file path
	 * @param word
	 *            value to be inserted
	 * @return the new filepath
	 */
	public static String insertBeforeExtension(String url, String word) {
		String suffix = "";
		String id = "";
		String ext = url.substring(url.lastIndexOf(".") + 1);
		suffix = url.substring(0, url.lastIndexOf("."));
		id = suffix + word;
		url = id + ext;
		return url;

	}

	/**
	 * Clear the video folders
	 */
	public static void clearVideoFolders() {
		// Only the two folders and the DownloadList are cleared; rows in the filedownload table
		// are left as they are.
		deletePath(FileUtils.encodePath((AppConfig.getInstance().get("documentroot") + "/video")));
		deletePath(FileUtils.encodePath((AppConfig.getInstance().get("documentroot") + "/videos")));
		DownloadList.clearAll();
	}

	/**
	 * The DownloadList entry is removed first, even for an empty or slash-only id. The id "42"
	 * then maps to "/video/42" under the internal root, not the SD card, and the folder and its
	 * playlist entry are removed only when that path exists.
	 */
	public static void deleteFileFromDocRoot(String youtubeId) {
		try {
			// delete download entry in DownloadList
			DownloadList.deleteEntry(youtubeId);
			if (youtubeId.length() > 0) {
				if (!youtubeId.equalsIgnoreCase("/") && !youtubeId.equalsIgnoreCase("\\")) {
					String filePath = null;
					filePath = "/video/" + youtubeId;
					if (youtubeId.startsWith("/") || youtubeId.startsWith("\\"))
						filePath = "video/" + youtubeId;

					filePath = FileUtils.encodePath(CommonUtils.resolveInternalPath(filePath));
					File video = new File(filePath);
					if (video.exists()) {

						// Delete the directory
						FileManager.deletePath(filePath);

						DownloadList.deletePlaylist(youtubeId);

					}
				}

			}
		} catch (Exception e) {
			LogHolder.getLogger().getWriter().error("Exception in deleteFileFromDocRoot =" + e.getStackTrace());
		}
	}

	public static void deleteLocalFile(String localurl) {
		try {
			if (localurl.length() > 0) {
				if (!localurl.equalsIgnoreCase("/") && !localurl.equalsIgnoreCase("\\")) {

					// The path is used as given, with no "/video/" prefix, and resolved against
					// the internal root.
					String filePath = FileUtils.encodePath(CommonUtils.resolveInternalPath(localurl));
					File file = new File(filePath);
					if (file.exists()) {
						// Delete the directory
						FileManager.deletePath(filePath);
					}
				}
			}
		} catch (Exception e) {
			LogHolder.getLogger().getWriter().error("Exception in deleteFileFromDocRoot =" + e.getStackTrace());
		}
	}

	/**
	 * Retrieves the file id stored in the filedownload table against the local file path
	 * @argument - local path
	 */
	public static String getFileID(String localUrl) {
		SQLiteDatabase filedownload_db = null;
		Cursor cursor=null;
		try {

			// FILEDOWNLOAD
			DatabaseManager db_mgr = DatabaseManager.getInstance();
			filedownload_db = db_mgr.getDatabase();
			synchronized (db_mgr) {

				String[] columns = new String[] { "id" };
				cursor = filedownload_db.query("filedownload", columns, "local_url=?", new String[] { localUrl }, null, null, null);

				if (cursor.moveToFirst()) {
					
					// Returning from inside the block leaves the cursor open here; the finally
					// block closes it.
					return cursor.getString(0);
				}
				if (cursor != null && !cursor.isClosed())
					cursor.close();

			}
		} catch (Exception e) {
			LogHolder.getLogger().getWriter().error("getFileID " + e.getLocalizedMessage());
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		// "" means no row has exactly this local_url, or the query failed.
		return "";
	}

	/**
	 * Reads the download entry stored against a server url
	 * @param serverUrl
	 * @return the entry details, empty if there is no entry
	 */
	public static JSONObject getDownloadedFileDetails(String serverUrl) {
		String CUSTOM_SYNCLOCK = "FileManager ";
		JSONObject details = new JSONObject();
		Cursor cursor = null;
		try {
			SQLiteDatabase db = DatabaseManager.getInstance().getDatabase();
			synchronized (CUSTOM_SYNCLOCK) {
				// the first column entry selects both id and update_oncomplete
				cursor = db.query("filedownload", new String[] { "id,update_oncomplete", "type", "local_url", "object_id" }, "server_url=?", new String[] { serverUrl }, null, null, null);
				if (cursor.moveToFirst()) {
					// Since the first entry yields two columns, cursor indexes 0 to 4 map to id,
					// update_oncomplete, type, local_url and object_id. Only the first matching
					// row is read, and no match leaves the object empty.
					details.put("id", cursor.getString(0));
					details.put("update_oncomplete", cursor.getString(1));
					details.put("type", cursor.getString(2));
					details.put("localurl", cursor.getString(3));
					details.put("objectid", cursor.getString(4));
				} else if (!cursor.isClosed()) {
					cursor.close();
				}
			}
		} catch (Exception e) {
			LogHolder.getLogger().getWriter().error(" GetDownloadedFileDetails " + e.getMessage());
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		return details;
	}

	public static ArrayList<String> getLocalPaths(String objectId) {
		// For objectId "42" the pattern matches any local_url containing "/42/", such as
		// ".../video/42/a.mp4", but not "/142/"; % or _ inside the id act as wildcards.
		String likeopertor = "%/" + objectId + "/%";
		String CUSTOM_SYNCLOCK = "FileManager ";
		SQLiteDatabase filedownload_db = null;
		Cursor cursor=null;
		ArrayList<String> entries=new ArrayList<String>();
		try {

			// FILEDOWNLOAD
			DatabaseManager db_mgr = DatabaseManager.getInstance();
			filedownload_db = db_mgr.getDatabase();
			synchronized (CUSTOM_SYNCLOCK) {

				String[] localPath = new String[] { "local_url" };
				cursor = filedownload_db.query("filedownload", localPath, "local_url like ?", new String[] { likeopertor }, null, null, null);
					
					if (cursor.moveToFirst()) {					
					
					do{
						entries.add(cursor.getString(0));
					}while(cursor.moveToNext());
				}
				if(cursor!=null && !cursor.isClosed()){
					cursor.close();
				}

			}
		} catch (Exception e) {
			LogHolder.getLogger().getWriter().error(" Get local path failed " + e.getMessage());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return entries;
	}

	// The names the page's bridge uses.
	public static ArrayList<String> getDownloadIds(String objectId) { return getLocalPaths(objectId); }

	public static void addDownload(JSONObject j) { addDownloadFromJson(j); }

	/**
	 * Returns only after downloadFile's loop has ended, on the calling thread.
	 */
	public static boolean downloadNow(String url, String localPath, String update_oncomplete) { return downloadFile(url, localPath, update_oncomplete); }

	/**
	 * Only writes a status "0" row; it starts no transfer.
	 */
	public static void queueDownload(String url, String localPath, String update_oncomplete) { addAsyncDownloadFile(url, localPath, update_oncomplete); }

	public static String getDownloadFileProgress(String localPath, String url, String checksum) { return getDownloadProgress(localPath, url, checksum); }

	public static String getFileDownloadStatus(String fileName) { return getDownloadStatus(fileName); }

	public static boolean isFileAvailable(String fileName) { return isFilePresent(fileName); }

	public static boolean isFilePresentInDocRoot(String fileName) { return isFileAvailableInDocRoot(fileName); }

	public static boolean isFileAvailableInSDCard(String fileName) { return isFileAvailableInDocRoot(fileName); }

	public static void deleteFileFromInternalMemory(String localurl) { deleteLocalFile(localurl); }

	public static void deleteFile(String path) { deletePath(path); }

	public static void deleteAllDownloadedResources() { clearVideoFolders(); }

	public static ApiResult uploadFile(String url, String localPath) { return requestFile(url, localPath); }

	public static void queueUpload(String url, String localPath, String uploadid) { setAsUploadFile(url, localPath, uploadid); }

	public static String resolveAesKeyUrl(String content) {
		if(content.contains("EXT-X-KEY:METHOD=AES-128"))
		{
			try{
			// The key URL is cut from the second comma-separated field of the whole text, between
			// its first pair of double quotes. For a key line with METHOD first and URI second,
			// that field is the URI attribute, and the text inside the quotes is the absolute URL.
			// Text without quotes there, or a URL that is not valid, throws; the exception is
			// printed and the content is returned unchanged.
			String oldKeyUrl = content.split(",")[1].split("\"")[1].replace("\"", "");
			URL aesKeyUrl = new URL(oldKeyUrl);
			// The scheme and host are dropped and the leading slash cut, so the example becomes
			// keys/k1?t=abc, a path relative to the playlist; a URL without a query keeps none.
			String newKeyUrl = aesKeyUrl.getPath().substring(1) + (aesKeyUrl.getQuery() == null ? "" : "?" + aesKeyUrl.getQuery());
			// String.replace rewrites every occurrence of the old URL, so every line that uses the
			// same key gets the relative form.
			content = content.replace(oldKeyUrl, newKeyUrl);
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
		
		return content;

	}

}

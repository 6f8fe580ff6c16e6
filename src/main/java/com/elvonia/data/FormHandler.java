/*
 * Keeps per-form download and upload jobs in two SQLite tables, "form" and "formupload", keyed by
 * form_id with a text status, and runs them in batches. queueDownload and queueUpload create the
 * row through the constructor and store the URL (for uploads also the form data and its file
 * fields) unless the status contains "1". downloadForms and uploadForms later list rows with
 * status "0" or "1" and handle each one unless SyncFlags.enabled is set. A download writes the
 * response body to a timestamped file and registers a pending event; an upload first sends the
 * form's pending files, writes the returned file ids into the stored data, then posts that data. A
 * finished job has its rows deleted from both tables, and most table access is wrapped in one
 * static lock.
 */
package com.elvonia.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elvonia.core.db.DatabaseManager;
import com.elvonia.download2.CommonUtils;
import com.elvonia.download2.FileManager;
import com.elvonia.download2.HttpHelper;
import com.elvonia.download2.Logger;
import com.elvonia.download2.ApiResult;
import com.elvonia.download2.AppConstants.StoragePaths;
import com.elvonia.download2.AppConstants.SyncFlags;
import com.elvonia.download2.AppConstants.UploadConstants;
import com.elvonia.app.FileUtils;
import com.elvonia.app.LogHolder;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

public class FormHandler {

    /**
     * Shared by every instance and by the static batch methods, so locked reads and writes from
     * different handlers run one at a time; setFileIds and makeDbEntries synchronize on the
     * instance instead.
     */
    private static final Object  lock = new Object();
    private String tag = FormHandler.class.getSimpleName();
    private static String LOG_PREFIX = "Form";
    private DatabaseManager  dbHelper;
    /**
     * Key of this handler's row; makeDbEntries overwrites it with the value read back when the row
     * already exists.
     */
    private String formId ;
    /**
     * Only used by makeDbEntries to pick the table: a type containing UploadConstants.statusOff
     * means "form", anything else "formupload".
     */
    private String formType;
    private static Logger logger = LogHolder.getLogger().getLogger();

    public FormHandler () {}

    public FormHandler (String formId,String type) {
        this.formId = formId;
        this.formType = type;
        dbHelper = DatabaseManager.getInstance();
        // The row must exist before the other methods run, because they only update, query or
        // delete rows and never insert them.
        makeDbEntries();
    }

    /**
     * Only changes the url column of this form's "form" row; with no such row the update affects
     * nothing.
     */
    private void setDownloadUrl (String url) {

        SQLiteDatabase db = dbHelper.getDatabase();
        synchronized (lock) {

            ContentValues values = new ContentValues();
            values.put("url", url);
            db.update("form", values, " form_id = ? ", new String[]{formId});

        }
    }

    /**
     * A form whose download status contains "1" is being downloaded; its URL is left unchanged.
     * A download that does not succeed sets "0" again, so the URL is stored after that pass.
     */
    public static void queueDownload (String url,String formId) {
        try {
            // Passing statusOff makes the constructor use the "form" table, inserting a row with
            // status "0" when none exists.
            FormHandler fh = new FormHandler(formId,UploadConstants.statusOff);
            String status = fh.getDownloadStatus();
            if(!status.contains("1"))
                fh.setDownloadUrl(url);
        } catch (Exception e) {
            logger.error(LOG_PREFIX+ " downloadForm"+e.getLocalizedMessage());
        }
    }
    public static void queueUpload (String url,String formId,String data) {
        FormHandler fh = new FormHandler(formId,UploadConstants.statusOn);
        String status = fh.getUploadStatus();
        // A status containing "1" leaves the stored URL and data as they are; otherwise
        // saveFormData replaces them.
        if(!status.contains("1")) {
            try {
                JSONObject values = new JSONObject();
                values.put("url",url);
                values.put("data",data);
                // Any event name without "FORMDOWNLOAD" takes the upload branch of saveFormData,
                // which needs both "url" and "data".
                fh.saveFormData(values,"FORMUPLOAD");
            }catch (Exception e) {
                logger.error(LOG_PREFIX+ " uploadForm"+e.getLocalizedMessage());

            }
        }

    }

    /**
     * Handles both directions, chosen by whether event contains "FORMDOWNLOAD": download text goes
     * to a file plus a pending event, upload data goes into the formupload row and its file fields
     * are registered.
     */
    private void saveFormData (JSONObject values,String event) {

        boolean isSync = false;
        try {
            String data = values.getString("data");
            // A download takes only JSON array text; anything else returns without saving or logging.
            boolean download = event.contains("FORMDOWNLOAD");
            if(download && (! data.startsWith("[") || ! data.endsWith("]")))
                return;
            // Upload data is not parsed here, so the empty array skips the base64 check and isSync
            // stays false.
            JSONArray array = download ? new JSONArray(data) : new JSONArray();
            if(array.length() > 0 ) {
                try {
                    // Takes the text after the first colon of the first element, e.g. {"k":"abc"}
                    // splits into {"k" and "abc"}, and stripping quotes, braces and backslashes
                    // leaves abc; a value containing a colon is cut at it.
                    String val = array.getJSONObject(0).toString().split(":")[1];
                    val = val.replaceAll("\"","").replaceAll("\\}","").replace("\\","");
                    // A base64-looking first value only changes the name given to the pending
                    // event; a failure here is logged and the save goes on with isSync false.
                    isSync =  CommonUtils.isBase64(val);
                } catch (Exception e) {
                    LogHolder.getLogger().getLogger().error("saveFormData isBase64String failed "+e.getMessage());
                }
            }
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().error("saveFormData invalid data "+e.getMessage());
            // Missing "data" or text that does not parse as a JSON array ends the save with
            // nothing written.
            return;
        }
        try {
            String path , filePath ;
            if(event.contains("FORMDOWNLOAD")){
                path = StoragePaths.getDownloadDirectory();
                // The file lives in the download directory and is named after the current time in
                // milliseconds plus .txt.
                filePath = path+"/"+String.valueOf(Calendar.getInstance().getTimeInMillis())+".txt";
                String syncFileName ;
                // Each file step must succeed before the next; the first failure is logged and no
                // pending event is registered.
                if(FileUtils.ensureParentDirs(filePath) ){

                    if(FileUtils.createFileIfAbsent(filePath)) {
                        // The original text is written trimmed, not the parsed array.
                        if(FileUtils.writeStringToFile(filePath,values.getString("data").trim(),false)){
                            if(isSync)
                                syncFileName = "sync-" + formId;
                            else
                                syncFileName = formId;
                            // The URL is read back from this form's "form" row, and is the empty
                            // string when that row is gone.
                            PendingEventStore.setPendingEvent(getDownloadUrl(),syncFileName,event ,filePath);
                        }
                        else logger.error(LOG_PREFIX + " Write file failed ");
                    }
                    else logger.error(LOG_PREFIX + " File creation failed ");
                }
                else logger.error(LOG_PREFIX + " DIR creation failed ");

            }
            else {
                // The lock covers both the row update and the file registrations that follow.
                synchronized (lock){
                    SQLiteDatabase db = dbHelper.getDatabase();
                    ContentValues value = new ContentValues();
                    value.put("url", values.getString("url"));
                    value.put("data", values.getString("data"));
                    // Only url and data are replaced; the row's status column keeps whatever value
                    // it had.
                    db.update("formupload", value, "form_id = ?", new String[]{formId});
                    value.clear();

                    // fields of the form "file##<a>##<b>" are registered as files to upload
                    JSONObject json = new JSONObject(values.getString("data"));
                    Iterator keys = json.keys();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        // Only values whose text contains "file##" are treated as files, e.g.
                        // "file##a##b" for key photo splits into file, a and b and registers a and
                        // b under the id formId##photo.
                        if(json.getString(key).contains("file##")){
                            // setFileIds splits an id of this shape back into the form id and the
                            // field name to overwrite.
                            String fid = formId+"##"+key;
                            String[] file = json.getString(key).split("##");
                            // A file value with fewer than three parts ends the scan, so keys
                            // after it in iteration order are not registered.
                            if(file.length > 2)
                                FileManager.setAsUploadFile(file[1],file[2],fid);
                            else break;

                        }

                    }
                }
                }
        } catch (Exception  e) {
            logger.error(" save form data failed "+e.getMessage());
        }
    }
    /**
     * download writes "1" while a request runs, "3" after a created response and "0" when the row
     * should be tried again.
     */
    private void setDownloadStatus (String status) {

        try {
            SQLiteDatabase db = dbHelper.getDatabase();
            synchronized (lock) {

                ContentValues values = new ContentValues();
                values.put("status", status);
                db.update("form", values, "form_id = ?", new String[]{formId});
            }
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().error("setDownloadStatus status"+status+" Error: "+e.getMessage());
        }
    }
    /**
     * Replaces one field of the stored upload data with the server's file id; key has the form
     * formId##field, e.g. "42##photo" overwrites field photo in row 42. The data read comes from
     * this handler's own row, which needs status "0" or "1"; any error, including a key without
     * "##", is only logged.
     */
    private synchronized void setFileIds (String key ,String value) {

        try {
        JSONObject json =     getUploadDetails();
        if(json != null ) {
            SQLiteDatabase db = dbHelper.getDatabase();
            String[] row = key.split("##");

            JSONObject values = new JSONObject(json.getString("data"));
            values.remove(row[1]);
            values.put(row[1],value);
            ContentValues cv = new ContentValues();
            cv.put("data", values.toString());
            db.update("formupload", cv, " form_id = ? ", new String[]{row[0]});
        }
        } catch (Exception e) {
            logger.error("set file ids "+e.getMessage());
        }
    }

    /**
     * Holds the static lock for the whole pass, so other locked table access waits until every
     * listed form is handled or the pass stops.
     */
    public static boolean downloadForms () {
        synchronized (lock) {
            boolean status = false;
            try {
                ArrayList<String> forms = getFormsToBeDownloaded();
                if (forms.size() == 0)
                    return status;
                for (String formId : forms) {
                    // Setting SyncFlags.enabled stops the pass and reports false even when earlier
                    // forms were already handled.
                    if (SyncFlags.enabled)
                    {
                        status = false;
                        break;
                    }
                    FormHandler fh = new FormHandler(formId, UploadConstants.statusOff);
                    // Ids starting with s3_upload_ are removed from both tables without any
                    // request.
                    if(formId.startsWith("s3_upload_"))
                        fh.deleteForm();
                    else{
                        if(fh.download())
                            logger.error(fh.formId+" form downloaded successfully");
                        // A download that did not succeed does not make the pass repeat.
                        else continue;
                    }
                    // True once any form was dropped or downloaded.
                    status = true;

                }
                return status;
            } catch (Exception e) {
                LogHolder.getLogger().getLogger().error("downloadForm " + e.getMessage());
                return status;
            }
        }
    }
    /**
     * Unlike downloadForms, no lock is held across forms, and the result is true whenever the list
     * was non-empty and SyncFlags.enabled never stopped the pass, whatever each upload returned.
     */
    public static boolean uploadForms () {

        try {
            boolean status = false;
            ArrayList<String> forms = getAllFormsToBeUploaded();
            if(forms.size() == 0 )
                return status;
            // Checked before the loop and again before every form, so an enabled flag means no
            // further upload starts.
            if (SyncFlags.enabled){
                status = false;
                return  status;
            }

            for (String formId :forms) {
                if (SyncFlags.enabled){
                    status = false;
                    return status;
                }
                FormHandler fh = new FormHandler(formId,UploadConstants.statusOn);
                if(fh.upload())
                    logger.error(fh.formId+" form uploaded successfully");
            }
            return true;
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().error("uploadForm "+e.getMessage());
            return false;
        }
    }
    /**
     * Inserts a row with status "0" only when none exists for formId, so constructing a handler
     * again for the same form adds no duplicate; errors are logged and leave the table unchanged.
     */
    private synchronized void makeDbEntries() {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getDatabase();
            // downloads are tracked in "form", uploads in "formupload"
            String table = "form";
            if(! formType.contains(UploadConstants.statusOff))
                table = "formupload";
            cursor = db.query(table, new String[]{"form_id"}, "form_id = ?", new String[]{formId}, null, null, null);
            if (cursor.moveToFirst()) {
                formId = cursor.getString(0);
                cursor.close();
                logger.info(LOG_PREFIX + " Record alredy inserted in " + table+"  ");
            } else {

                cursor.close();
                ContentValues values = new ContentValues();
                values.put("form_id", formId);
                values.put("status", "0");
                db.insert(table, null, values);
                logger.info(LOG_PREFIX + " Record inserted in " + table+"  ");
            }
        } catch (Exception e) {
            logger.error(LOG_PREFIX + " makeDbEntries Exception " + e.getMessage());

        }finally {
            if(cursor != null && ! cursor.isClosed())
                cursor.close();
        }
    }
    /**
     * Posts the stored data string to the stored URL; returns ApiResult.empty() when no row has
     * status "0" or "1" or when anything throws.
     */
    private ApiResult uploadFormData() {

        ApiResult result = ApiResult.empty();
        try {
            JSONObject json = getUploadDetails();
            if (json == null) return result;
            String url = json.getString("url");
            HttpHelper helper = new HttpHelper();
            result = helper.post(url, json.getString("data"));
        } catch (Exception e) {
            logger.error("uploadFormData failed " + e.getMessage());

        }
        return  result;
    }
    /**
     * Returns true when the form has no pending files, or when at least one pending entry was not
     * skipped by a failed request; upload() posts the form data only then.
     */
    private boolean uploadFiles () {

        boolean status = false ;
        try {
            JSONArray pendingFiles = FileManager.getAllFilesToBeUploaded(formId);
         if(pendingFiles.length()  == 0)
             return  true;
            for (int i =0 ;i<pendingFiles.length();i++){
                JSONObject file = (JSONObject) pendingFiles.get(i);
                String serverUrl = file.getString("server_url");
                String localUrl = file.getString("local_url");
                String id = file.getString("id");
                String uploadId = file.getString("upload_id");
                // Entries for other forms or whose local file is missing are not sent, yet still
                // let the method return true.
                if(uploadId.contains(formId) && FileManager.fileExists(localUrl)) {
                    // The file's own status becomes "1" before the request is made.
                    FileManager.updateUploadStatus(id, "1");
                    ApiResult req = FileManager.requestFile(serverUrl, localUrl);
                    if(req.getStatusCode() == ApiResult.STATUS_OK) {
                        // The response body must be a JSON array whose first object has "fid";
                        // that id is written into the field named by uploadId, so the later form
                        // post carries it.
                        JSONArray result = new JSONArray(req.getBody());
                        setFileIds(uploadId,result.getJSONObject(0).getString("fid"));
                        if(!formId.contains(UploadConstants.uploadCommands[0]))
                            FileManager.deletePath(localUrl);
                        logger.error(LOG_PREFIX + " " + serverUrl + " file uploaded successfully fro the form id -"+formId);

                    }
                    else {
                        logger.error(LOG_PREFIX + " " + serverUrl + " file uplaod failed");
                        continue;
                    }

                }
                status = true;

            }

        }catch (Exception e) {
            logger.error(LOG_PREFIX+ "upload file failed"+e.getMessage());
        }
        return status;
    }
    /**
     * Returns the empty string when the form has no "form" row.
     */
    private String getDownloadUrl () {

        SQLiteDatabase db = dbHelper.getDatabase();
        Cursor cursor = null;
        String ret = "";
        try {
            synchronized (lock) {
                cursor = db.query("form", new String[]{"url"}, " form_id=? ", new String[]{formId}, null, null, null);
                if (cursor.moveToFirst())
                    ret = cursor.getString(0);
            }
        } catch (Exception e) {
            logger.error(LOG_PREFIX+" getDownloadUrl "+e.getMessage());

        }finally {
            if(cursor != null && ! cursor.isClosed())
                cursor.close();
        }
        return ret;
    }
    /**
     * Returns null unless a row exists with status "0" or "1"; uploadFormData treats null as
     * nothing to send.
     */
    private JSONObject getUploadDetails () {

        SQLiteDatabase mDb;
        JSONObject json = null;
        Cursor cursor = null;
        try {

            mDb = dbHelper.getDatabase();
            synchronized (lock) {
                cursor = mDb.query("formupload", new String[]{"url", "data"},
                        "form_id = ? and (status = ? or status = ? )", new String[]{formId, "0", "1"}, null, null, null);
                if (cursor.moveToFirst()) {

                    json = new JSONObject();
                    json.put("url", cursor.getString(0));
                    json.put("data", cursor.getString(1));
                }
            }
        } catch (Exception  e) {
            LogHolder.getLogger().getLogger().error(tag+ " getUploadDetails "+e.getMessage());
        }finally {
            if(cursor != null && ! cursor.isClosed())
                cursor.close();
        }
        return json;
    }
    /**
     * Returns null when no row exists, unlike getDownloadStatus, which returns the empty string.
     */
    private String getUploadStatus () {

       SQLiteDatabase db;
       String status = null;
        Cursor cursor = null;
       try
       {
        db = dbHelper.getDatabase();
        synchronized (lock) {
            cursor = db.query("formupload", new String[]{"status"}, "form_id= ? ", new String[]{formId}, null, null, null);
            if (cursor.moveToFirst()) {
                status = cursor.getString(0);
                cursor.close();
            }

        }
       }
       catch (Exception  e) {
           LogHolder.getLogger().getLogger().error("getUploadStatus "+e.getMessage());
       }finally {
            if(cursor != null && ! cursor.isClosed())
                cursor.close();

        }
       return status;
    }
    private String getDownloadStatus () {

        SQLiteDatabase db = dbHelper.getDatabase();
        Cursor cursor = null;
        String status  = "";
        try {

            synchronized (lock) {
                cursor = db.query("form", new String[]{"status"}, " form_id=? ", new String[]{formId}, null, null, null);
                if (cursor.moveToFirst())
                    status = cursor.getString(0);
            }
        } catch (Exception e) {
            logger.error(LOG_PREFIX+" getDownloadStatus "+e.getMessage());

        }finally {
            if(cursor != null && ! cursor.isClosed())
                cursor.close();
        }
        return status;

    }
    /**
     * Removes the form from both tables, whichever one the handler was built for; later updates
     * for this id change nothing until a constructor inserts the row again.
     */
    private void deleteForm () {

        try {
            SQLiteDatabase db = dbHelper.getDatabase();
            synchronized (lock) {
                logger.error(LOG_PREFIX+" delete form ");
                db.delete("form", "form_id = ?", new String[]{formId});
                db.delete("formupload", "form_id = ?", new String[]{formId});
            }
        }catch (Exception e) {
            LogHolder.getLogger().getLogger().error("deleteForm " + e.getMessage());
        }
    }
    /**
     * Lists forms whose upload row has status "0" or "1"; on a query error the list built so far
     * is returned.
     */
    private static ArrayList<String> getAllFormsToBeUploaded () {

        SQLiteDatabase mDb = DatabaseManager.getInstance().getDatabase();
        ArrayList<String> uploadableForms = new ArrayList<>();
        Cursor cursor = null;
        try {
             synchronized (lock) {
                cursor = mDb.query("formupload", new String[]{"form_id"},
                        "status = ? or status = ? ", new String[]{"0", "1"}, null, null, null);
                if (cursor.moveToFirst()) {
                    do
                        uploadableForms.add(cursor.getString(0));
                    while (cursor.moveToNext());
                }
             }


        } catch (Exception e) {

            logger.error(" getAllFormsToBeUploded "+e.getMessage());
        }
        finally {
            if(cursor != null && ! cursor.isClosed())
                cursor.close();

        }
        return uploadableForms;

    }
    /**
     * Returns an empty list without querying while SyncFlags.enabled is set.
     */
    private static ArrayList<String> getFormsToBeDownloaded () {

        ArrayList <String> activeForms = new ArrayList<>();
        SQLiteDatabase mDb = DatabaseManager.getInstance().getDatabase();
        Cursor cursor = null;
        try {
            if (SyncFlags.enabled)
                return  new ArrayList<>();

            synchronized (lock) {

              cursor = mDb.query("form", new String[]{"form_id"}, "(status = ? OR status = ?)",
                        new String[]{"0", "1"}, null, null, null);
                if (cursor.moveToFirst()) {
                    do {
                        String formId = cursor.getString(0);
                        activeForms.add(formId);
                    }
                    while (cursor.moveToNext());
                }
            }


        } catch (Exception e) {
            logger.error(" getFormsToBeDownloded "+e.getMessage());
        }finally {
            if(cursor != null && ! cursor.isClosed())
                cursor.close();

        }
        return activeForms;
    }


    /**
     * The form data is posted only after uploadFiles returns true, and the rows are deleted only
     * after an OK response; any other outcome leaves them for the next uploadForms pass.
     */
    public boolean upload()
    {
        boolean status = false;
      try {
          boolean isUploadSuccess = false;
          if(uploadFiles())
          {
              ApiResult result = uploadFormData();
              if(result.getStatusCode() == ApiResult.STATUS_OK) {
                  isUploadSuccess = true;
                  String notification_message = null;
                  try {
                      // An optional notification_message field in the stored data is shown
                      // together with the stored URL; without it only a log line is written.
                      JSONObject formData = new JSONObject(getUploadDetails().getString("data"));
                      notification_message = formData.getString("notification_message");
                  } catch (Exception x) {
                      logger.error("no notification is set for file upload");
                  }
                  if (notification_message != null) {
                      LogHolder.getLogger().getNotifier().showNotification(notification_message, getUploadDetails().getString("url"), "");
                  }

              }
          }
          if(isUploadSuccess)
          { status = true;
              // Deletion comes after the notification so getUploadDetails can still read the row
              // above.
              deleteForm();
              logger.error("all file upload done");
          }
      }catch (Exception e) {
          logger.error("upload file failed"+e.getMessage());
      }
        return status;

    }
    /**
     * Fetches the stored URL once and settles the row by response code: OK saves the body and
     * deletes the rows, created marks status "3", which getFormsToBeDownloaded no longer lists, a
     * code from STATUS_BAD_REQUEST up to below STATUS_SERVER_ERROR or an exception deletes the
     * rows, and any other code resets status to "0".
     */
    public boolean download()
    {

        // Status "1" is set before the request so queueDownload keeps the stored URL while this
        // download runs; a row that stays for a later pass gets "0" back, so queueDownload can
        // store its URL again.
        setDownloadStatus("1");
        try {
            ApiResult result = new HttpHelper().get(getDownloadUrl());

            if (result.getStatusCode() == ApiResult.STATUS_OK) {
                try {
                    String data = result.getBody();
                    JSONObject values = new JSONObject().put("data", data);
                    saveFormData(values, "FORMDOWNLOAD");
                    // saveFormData logs its own failures instead of throwing, so the rows are
                    // deleted and true is returned once the response was OK.
                    deleteForm();
                    return true;
                } catch (Exception e) {
                    logger.error("downlaod form failed " + e.getMessage());
                }
            }
            else if ( result.getStatusCode() == ApiResult.STATUS_CREATED) {
                logger.error( " Processing " +formId );
                setDownloadStatus("3");
            }
            else if(result.getStatusCode() >= ApiResult.STATUS_BAD_REQUEST &&
                    result.getStatusCode() < ApiResult.STATUS_SERVER_ERROR ) {
                logger.error( " Deleted form "+formId );
                deleteForm();
            }
            else
                setDownloadStatus("0");
        } catch (Exception  e) {
            // The URL is read again only for this log line, before the rows are removed.
            logger.error( " Exception in download form Deleted form "+ getDownloadUrl());
            deleteForm();
        }

        return false;
    }
}

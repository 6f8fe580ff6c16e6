/*
 * Static helpers for cron job registration, file downloads and HTTP GET calls, plus the step that
 * turns a text file of change entries into pending events. In processTextFile each entry's key
 * names a change and its value a path: the JSON at that path is read through the platform,
 * mapPendingEventType reduces the key to an object type, SubscriptionManager decides whether to
 * keep it, and savePendingEvent writes kept entries to a timestamped file and registers that file
 * in PendingEventStore. Most methods catch and log their own exceptions. processTextFile checks
 * AppConstants.SyncFlags.active before and during the loop so that it can stop early.
 */
package com.elvonia.sync;

import com.elvonia.app.FileUtils;
import com.elvonia.app.LogHolder;
import com.elvonia.cron.CronJob;
import com.elvonia.cron.CronManager;
import com.elvonia.data.ObjectHandler;
import com.elvonia.data.PendingEventStore;
import com.elvonia.data.SubscriptionManager;
import com.elvonia.download2.ApiResult;
import com.elvonia.download2.AppConfig;
import com.elvonia.download2.AppConstants;
import com.elvonia.download2.DownloadList;
import com.elvonia.download2.FileManager;
import com.elvonia.download2.HttpHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncUtil {
    
    /**
     * Returns "[]" when there are no jobs and "" only if listing the jobs fails. A job that cannot
     * be serialized is logged and left out of the array.
     */
    public static String getAllCronJobs() {
        String allCronJobsStr = "";
        try {
            JSONArray jArray = new JSONArray();
            List<CronJob> allCronJobs = CronManager.getAllCronJobs();
            for (CronJob cj : allCronJobs) {
                JSONObject jObj = new JSONObject();
                try {
                    jObj.put("id", cj.getId());
                    jObj.put("url", cj.getUrl());
                    jObj.put("frequency", cj.getFrequency());
                    jArray.put(jObj);
                }
                catch(Exception ex) {
                    LogHolder.getLogger().getLog().error("SyncUtil cron job json parse error" + ex.getMessage());
                }            
            }
            allCronJobsStr = jArray.toString();        
        }
        catch(Exception ex) {
            LogHolder.getLogger().getLog().error("SyncUtil Exception in getAllCronJobs = " + ex.getMessage());
        }
        return allCronJobsStr;
    }
    
    public static void unregisterCronJob(String cjId) {
        try {
            CronManager.removeCronJob(cjId);
        }
        catch(Exception ex) {
            LogHolder.getLogger().getLog().error("SyncUtil Exception in unregisterCronJob = " + ex.getMessage());
        }
    }
    
    /**
     * The user ids are spliced into the URL only when it splits into exactly three parts on "&".
     * For example, "p?a=1&b=2&c=3" with the single user "u1" becomes
     * "p?a=1&b=2&uid=u1&userids=&c=3". With users "u1" and "u2" it becomes
     * "p?a=1&b=2&uid=&userids=u1,u2&c=3". Any other URL is stored unchanged. A frequency that is
     * not an integer makes parseInt throw, so no job is added.
     */
    public static void registerCronJob(String cjUrl, String cjFreq, String cjId)
    {
        try {
            String[] userids = ObjectHandler.getLoggedInUserIds();
            StringBuilder sb = new StringBuilder();
            if (userids.length == 1)
            {
                sb.append("&uid=" + userids[0]);
                sb.append("&userids=");
            }
            else
            {
                sb.append("&uid=");
                sb.append("&userids=");
                for (int x=0; x < userids.length; x++)
                {
                    sb.append(userids[x]);
                    if (x < userids.length-1)
                        sb.append(",");
                }            
            }

            String cjNewUrl = cjUrl;
            String urlArray[] = cjUrl.split("&");
            if (urlArray.length == 3)
                cjNewUrl = urlArray[0] + "&" + urlArray[1] + sb.toString() + "&" + urlArray[2];

            CronJob cj = new CronJob(cjNewUrl, Integer.parseInt(cjFreq), cjId);
            CronManager.addCronJob(cj);
        }
        catch(Exception ex) {
            LogHolder.getLogger().getLog().error("SyncUtil Exception in registerCronJob = " + ex.getMessage());
        }
    }
    
    /**
     * The file name is the current time in milliseconds plus ".txt", placed in the download
     * directory. The file holds the array's JSON text, and its absolute path is registered in
     * PendingEventStore under the given name with the type "FORMDOWNLOAD". A failure is logged
     * with the name and value and is not rethrown.
     */
    private static void savePendingEvent(String name, JSONArray value)
    {
        BufferedWriter out = null;
        String pendingEventId = null;
        try
        {
            String dirPath = AppConstants.StoragePaths.getDownloadDirectory();
            pendingEventId = String.valueOf(Calendar.getInstance().getTimeInMillis()) + ".txt";
            File finalPath = new File(dirPath + "/" + pendingEventId);
            finalPath.createNewFile();
            out = new BufferedWriter(new FileWriter(finalPath));
            out.write(value.toString());

            PendingEventStore.setPendingEvent("", name, "FORMDOWNLOAD", finalPath.getAbsolutePath());
        }
        catch (Exception ex)
        {
            LogHolder.getLogger().getLog().error("savePendingEvent: key=" + name + " value=" + value.toString() + " Error:"  + ex.getMessage());
            ex.printStackTrace();
        }
        finally
        {
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch(IOException ex)
                {
                    LogHolder.getLogger().getLog().error("savePendingEvent: Error closing BufferedWriter");
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Any exception from DownloadList is logged and reported as false, so false can also mean the
     * check failed.
     */
    public static boolean isFileAddedForDownload(String file) {

        try {

            return DownloadList.isAdded(file);

        } catch (Exception ede) {

            LogHolder.getLogger().getLog().error("SyncUtil isFileAddedForDownload failed " + ede.getMessage());
        }
        return false;
    }

    public static void downloadFile(String downloadObjectStr) {

        // Only JSONException is caught here, so any other exception reaches the caller. Downloads are
        // queued and started only when the "sync" check yields false.
        try {
            JSONObject downloadObject = new JSONObject(downloadObjectStr);
            // A missing "sync" key makes getBoolean throw a JSONException, which the catch below
            // logs, so nothing is queued.
            if (downloadObject.getBoolean("sync") == false) {
                FileManager.addDownloadFromJson(downloadObject);
                 LogHolder.getLogger().getPlatform().startDownloads();
            }
        } catch (JSONException jse) {
            LogHolder.getLogger().getLog().error("SyncUtil downloadFile " +  jse.getMessage());
        }

    }
    
    /**
     * On success the result is the response body under "data" and the status code under "status".
     * If the request or the JSON building throws, the fixed fallback is returned, with empty data
     * and the status as the string "-1".
     */
    public static String makeHttpGetCall(String url) {
		
		ApiResult apiResult = ApiResult.empty();
        try {
            HttpHelper httpHelper = new HttpHelper();
            apiResult = httpHelper.get(url);
            
            JSONObject jsonObj = new JSONObject()
                                    .put("data", apiResult.getBody())
                                    .put("status", apiResult.getStatusCode());

            return jsonObj.toString();
            
		} catch (Exception e1) {
            LogHolder.getLogger().getLog().error("SyncUtil MakeHttpGetCall " + e1.getLocalizedMessage());
		}
		return "{\"data\" : \"\",\"status\":\"-1\"}";
    }

    /**
     * Reads a text file holding a JSON array of pending events and saves those that are subscribed.
     * @param file file path on local storage
     */
    public static void processTextFile(String file)
    {
        try
        {
			// Returns at once while the sync flag is set, and again within the loop if the flag is
			// set partway through, so a file may be only partly processed.
			if (AppConstants.SyncFlags.active) return;
            if (file == null || file.length() == 0) return;

            File pendingEventId = new File(file);
            if (!pendingEventId.exists())
            {
                LogHolder.getLogger().getLog().error("processTextFile: text file not found");
                return;
            }

            String str = FileUtils.readFile(file);
            JSONArray array = new JSONArray(str);
			
			SubscriptionManager manager = new SubscriptionManager();

            // Each entry has its own try, so a bad entry is logged and the loop goes on to the
            // next one. Only a file that cannot be read or parsed as an array ends the whole call.
            for (int i = 0; i < array.length(); i++)
            {
                JSONObject obj = array.getJSONObject(i);
                Iterator<String> keys = obj.keys();
                try {
                    if (AppConstants.SyncFlags.active) return;
                    // Only the first key of each entry is handled
                    String key = keys.next();
                    String pathId = obj.getString(key);
                    // The entry's value is a path whose JSON the platform reads. That JSON may be
                    // a single object or an array; either way it ends up as an array, and the
                    // first element supplies the nid.
                    String jsonStr = LogHolder.getLogger().getPlatform().readJson(pathId);
                    // Sleeps for 5 ms after each read. An interruption throws
                    // InterruptedException, which is caught with the entry's other errors.
                    Thread.sleep(5);
                    JSONArray jArray = new JSONArray();
                    JSONObject jObj = null;
                    try
                    {
                        jObj = new JSONObject(jsonStr);
                        jArray.put(jObj);
                    }
                    catch (JSONException jex)
                    {
                        // We get here if this is not a single JSON object but instead is a JSON array.
                        jArray = new JSONArray(jsonStr);
                    }
                    
                    String nid = jArray.getJSONObject(0).getString("nid");
                    String eventType = mapPendingEventType(key);
					
					// Subscription is judged on the mapped type, the first element's nid and that
					// element's JSON. The saved event keeps the original key as its name and
					// stores the whole array.
					if (manager.isSubscribed(eventType, nid, jArray.getJSONObject(0).toString()))
					{
						savePendingEvent(key, jArray);                            
                    }
                }
                catch (Exception ex)
                {
                    LogHolder.getLogger().getLog().error("processTextFile: file=" + file + " Err:" + ex.getMessage());
                    ex.printStackTrace();
                }
            }

        }
        catch (Exception ex)
        {
            LogHolder.getLogger().getLog().error("processTextFile: pendingEventId: " +  file + "  Error:" +  ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Takes the text before the first "order", then the text before its first "-". For example,
     * "supportdocsforchapter-12order3" gives "supportdocsforchapter", which maps to the support
     * docs type. Known base types pass through unchanged, the four compound names map to a base
     * type, and any other prefix is returned as it is. If anything throws, such as on a null
     * input, the input itself is returned.
     */
    private static String mapPendingEventType(String pendingEventStr)
    {
        try
        {
            String pendingEventArr[] = pendingEventStr.split("order");
            String type = pendingEventArr[0].split("-")[0];

            if (type.equals(AppConstants.ObjectTypes.categoryType) || type.equals(AppConstants.ObjectTypes.chapterType) ||
                type.equals(AppConstants.ObjectTypes.courseType) || type.equals(AppConstants.ObjectTypes.bookType) ||
                type.equals(AppConstants.ObjectTypes.quizType) || type.equals(AppConstants.ObjectTypes.supportDocsType))
            {
                return type;
            }
            else if (type.equals("supportdocsforchapter"))
            {
                return AppConstants.ObjectTypes.supportDocsType;
            }
            else if (type.equals("resourcesforchapter"))
            {
                // Unlike the other cases, the video type comes from AppConfig under
                // "OBJECT_VIDEO", so it depends on configuration being loaded.
                return AppConfig.getInstance().get("OBJECT_VIDEO");
            }
            else if (type.equals("quizofcourse"))
            {
                return AppConstants.ObjectTypes.quizType;
            }
            else if (type.equals("booksforcourse"))
            {
                return AppConstants.ObjectTypes.bookType;
            }
            else
            {
                return type;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return pendingEventStr;
    }
        
}

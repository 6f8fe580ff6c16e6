/*
 * Turns downloaded sync events into writes on the local object store and into further requests.
 * dispatchSyncEvent splits an event name such as "quizofcourse-42" into a type and an id, then
 * hands the event_data array to one handler. Handlers write objects with ObjectHandler, queue
 * files with SyncUtil or FileManager, and queue API requests with FormHandler.queueDownload.
 * Relation changes are kept as JSON text in two instance lists and sent in batches, so every
 * handler on one instance shares those buffers. Handlers that take one element per call close the
 * event at the last index; the objectsmodified and notifications handlers also re-register their
 * polling jobs from the newest timestamp.
 */
package com.elvonia.sync;

import com.elvonia.app.LogHolder;
import com.elvonia.data.FormHandler;
import com.elvonia.data.ObjectHandler;
import com.elvonia.data.PendingEventStore;
import com.elvonia.download2.AppConfig;
import com.elvonia.download2.CommonUtils;
import com.elvonia.download2.DownloadList;
import com.elvonia.download2.FileManager;
import com.elvonia.download2.Logger;
import com.elvonia.download2.AppConstants.ApiUrls;
import com.elvonia.download2.AppConstants.StoragePaths;
import com.elvonia.download2.AppConstants.SyncFlags;
import com.elvonia.sync2.TestCollectionSync;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Applies pending sync events to the local object store. The type part of each event name selects
 * a handler. Handlers save objects through ObjectHandler, rebuild relations through the buffered
 * relation lists, and queue follow-up downloads. The keys of those downloads come back here as new
 * event names, and each handler closes its event with removePendingEvent.
 */
public class SyncManager {

    /**
     * Set in the constructor before initConfig runs, because initConfig and getObjectProperty log
     * through it when a config key or stored object fails to parse.
     */
    private Logger      logger;

    /**
     * Holds the category type name read from client-constants. It stays null until initConfig
     * succeeds, and dispatchSyncEvent compares the first part of each event name against it.
     */
    private String      categoryType;
    /**
     * Holds the course type name. It also builds derived event types: "<courseType>order" for
     * ordered course lists and "<courseType>-<id>-created" for newly created courses.
     */
    private String      courseType;
    /**
     * Holds the chapter type name. "<chapterType>order" names the ordered chapter-list events that
     * downloadPendingChapters handles.
     */
    private String      chapterType;
    private String      quizType;
    private String      bookType;
    private String      supportDocsType;
    /**
     * Holds the server path from StoragePaths. downloadResourcePoster uses it as the prefix of a
     * poster's local URL. downloadImage declares a local variable with the same name that hides
     * this field.
     */
    private String      baseUrl;
    /**
     * Read last in initConfig, so a missing BATCH_SCHEDULE key leaves the other type names set.
     * saveBatchSchedule reads the same key again instead of using this field.
     */
    private String      batchScheduleType;
    /**
     * Holds the session user id. It keys the stored "userproducts" object and the product download
     * request, and forms the id of the objectsmodified polling job. refreshModifiedObjects fills
     * it in again if it is empty.
     */
    private String userId;

    /**
     * Loaded as object "currentuser" with id "1"; getObjectProperty gives null when nothing is
     * stored. dispatchSyncEvent reruns initConfig while this is null.
     */
    private JSONObject  currentUser;
    private String userObjectKey = "userObject";
    /**
     * Each entry is one relation written as JSON object text. flushRemovedRelations sends the
     * list's toString form, which is a bracketed, comma-separated JSON array.
     */
    private ArrayList<String> pendingRemoveRelations ;
    /**
     * Filled by the add*Relation helpers and sent by flushPendingRelations. Entries stay here
     * until a flush, so a handler that fails before flushing leaves its entries for the next flush
     * to send.
     */
    private ArrayList<String> pendingAddRelations ;
    

    /**
     * The logger comes first because initConfig can log, and the buffers are created before any
     * handler can append to them.
     */
    public SyncManager(){
        initLogger();
        pendingRemoveRelations = new ArrayList<>();
        pendingAddRelations = new ArrayList<>();
        initConfig();
    }

    /**
     * Every handler calls this with the event's "id" once it has finished with the event. An event
     * that is not removed stays in the pending store.
     */
    public  static void  removePendingEvent(String id){
        PendingEventStore.removePendingEvent(id);

    }


    private void initLogger()
    {
        logger = LogHolder.getLogger().getLogger();
    }

    /**
     * Each getString throws JSONException when its key is missing, which skips every later
     * assignment. For example, a missing OBJECT_BOOK leaves bookType, supportDocsType, baseUrl,
     * userId, currentUser and batchScheduleType null, and dispatchSyncEvent then calls initConfig
     * again.
     */
    private void initConfig() {
        try {
            JSONObject obj = AppConfig.getInstance().getJsonObject("client-constants");
            categoryType = obj.getString("OBJECT_CATEGORY");
            courseType = obj.getString("OBJECT_COURSE");
            chapterType = obj.getString("OBJECT_CHAPTER");
            quizType = obj.getString("OBJECT_QUIZ");
            bookType = obj.getString("OBJECT_BOOK");
            supportDocsType = obj.getString("OBJECT_SUPPORT_DOCS");
            baseUrl = StoragePaths.getServerPath();
            userId = LogHolder.getLogger().getSession().getUserId();
            // The null check in dispatchSyncEvent relies on getObjectProperty returning null for
            // empty stored content, so a user who is not stored yet causes a config reload on
            // every event.
            currentUser = getObjectProperty("currentuser", "1", "content");
            batchScheduleType = obj.getString("BATCH_SCHEDULE");
        } catch (JSONException e) {
            logger.error("Error getting config " + e.getMessage());
        }
    }

    /**
     * Queues a thumbnail download for an object unless the file is already on disk. A null or
     * empty filepath returns at once. The preset and async arguments are not read here: the preset
     * comes from config and the sync mode from FILE_DOWNLOAD_ASYNC.
     */
    private void downloadImage(String fileId, String filepath, String preset, String async) {

        if (filepath == null || !(filepath.length()>0)){
            return;
        }

        // Uses CATEGORY_PRESET when it is set and non-empty, and OBJECT_PRESET otherwise.
        String imagePreset = AppConfig.getInstance().get("CATEGORY_PRESET")!=null&&!AppConfig.getInstance().get("CATEGORY_PRESET").equals("") ? AppConfig.getInstance().get("CATEGORY_PRESET") : AppConfig.getInstance().get("OBJECT_PRESET");

        String fileForUrl = ApiUrls.downloadPosterUrl + "&nid=" + fileId + "&preset=" + imagePreset;

        String urlpath = getPathSuffix(filepath, 3);

        // Needs a '?' in the path. Without one, indexOf returns -1, substring throws, and because
        // this runs outside the try the exception reaches the calling handler's catch.
        String onlyUrlPath = urlpath.substring(0, urlpath.indexOf('?'));

        // decode only the file name part of the path
        String[] paths = onlyUrlPath.split("/");
        // Takes the last segment, for example "a%20b.jpg", which decodeUrl turns into "a b.jpg" so
        // that the local file name matches the decoded server name.
        String fileName = paths[paths.length - 1];
        onlyUrlPath = onlyUrlPath.replace(fileName, decodeUrl(fileName));

        // Adds a leading slash to the decoded path. The result is the document-root-relative key
        // that the ".." check and FileManager.isFilePresent both use.
        String baseUrl = "/" + onlyUrlPath;
        // A path with a ".." segment logs an error and queues nothing.
        if (!isWithinDocumentRoot(baseUrl)) {
            logger.error("Invalid image path in downloadImage: " + baseUrl);
            return;
        }
        // Joins the configured documentroot and the relative path to give the absolute destination
        // written into the download descriptor.
        String localUrl = AppConfig.getInstance().get("documentroot") + baseUrl;

        try {
            // An existing file is never downloaded again. Handlers call deleteMetaImage first when
            // thumbnail_id changes, so that this check lets the new image through.
            if(!FileManager.isFilePresent(baseUrl)) {
                JSONObject data = new JSONObject();
                data.put("objectid", fileId);
                data.put("objecttype", "content");
                data.put("serverurl", fileForUrl);
                data.put("localurl", localUrl);
                data.put("message", "");
                data.put("sync", AppConfig.getInstance().get("FILE_DOWNLOAD_ASYNC"));
                data.put("youtubeid", "");
                data.put("type", "none");
                data.put("format", "");

                // Builds a new JSONObject from the text, so FileManager gets its own object rather
                // than the one filled in above.
                FileManager.addDownloadFromJson(new JSONObject(data.toString()));
            }
        }
        catch(Exception e) {
             e.printStackTrace();
            logger.error("Exception in downloadImageurl" + fileForUrl + " message" + e.getMessage());
        }

    }

    /**
     * Queues a poster image for a resource. The URL's auth flag uses Boolean.valueOf, which gives
     * true only for the text "true" in any case, and false for null or anything else.
     */
    private void downloadResourcePoster(String fileId, String preset, String async, String thumbnailId, String thumbnailFilename, String resourceFile) {
        try {

            String fileForUrl = ApiUrls.downloadPosterUrl + "&nid=" + fileId + "&preset=" + AppConfig.getInstance().get("OBJECT_PRESET") + "&auth=" + Boolean.valueOf(AppConfig.getInstance().get("AUTH_ENABLED"));

            String localPathSuffix;
            // A null thumbnailId selects the configured POSTER_IMAGE_NAME with ".jpg". Any other
            // value, including "", uses thumbnailFilename. The book handler passes "" when it has
            // no thumbnail, so it always takes the filename branch.
            if (thumbnailId == null)
                localPathSuffix = "/video/" + fileId + "/" + AppConfig.getInstance().get("POSTER_IMAGE_NAME") + ".jpg";
            else
                localPathSuffix = "/video/" + fileId + "/" + thumbnailFilename;

             // The descriptor's localurl is built from the server path field, while the presence
             // check below uses only the "/video/<id>/..." suffix.
             String localFullUrl = baseUrl + localPathSuffix;

            if (!isWithinDocumentRoot(localPathSuffix)) {
                logger.error("Invalid poster path in downloadResourcePoster: " + localPathSuffix);
                return;
            }

            // Skips the download when the poster is already present, when resourceFile is null, or
            // when the file type is "pdf". A PDF resource therefore never gets a poster here.
            if (!FileManager.isFilePresent(localPathSuffix) && resourceFile != null && !resourceFile.equals("pdf")) {
                JSONObject data = new JSONObject();

                data.put("objectid", fileId);
                data.put("objecttype", "resource");
                data.put("serverurl", fileForUrl);
                data.put("localurl", localFullUrl);
                data.put("message", "");
                // The sync mode here comes from the caller's async argument; downloadImage reads
                // FILE_DOWNLOAD_ASYNC itself.
                data.put("sync", async);
                data.put("youtubeid", "");
                data.put("type", "poster");
                data.put("format", "");

                SyncUtil.downloadFile(data.toString());
            }

        }
        catch(Exception e) {
            e.printStackTrace();
            logger.error("Exception in downloadResourcePosterImage\n message:" + e.getMessage());
        }
    }
    /**
     * Uses form encoding, so "Group A" becomes "Group+A" and "&" becomes "%26". Java always
     * supports UTF-8, so the fallback that returns the input unchanged does not run in practice.
     */
    private String encodeUrl(String url){
        String encodedGroups;
        try {
            encodedGroups = URLEncoder.encode(url,"UTF-8");
        }
        catch (UnsupportedEncodingException e){
            e.printStackTrace();
            logger.error("error encoding url url: "+ url);
            encodedGroups = url;
        }
        return encodedGroups;
    }
    /**
     * Splits on both "/" and "\" and rejects a path if any segment is exactly "..". A null path is
     * also rejected. For example, "/video/../x" gives false, while "/video/..x" gives true because
     * that segment is "..x".
     */
    private boolean isWithinDocumentRoot(String path) {
        if (path == null)
            return false;
        for (String segment : path.split("[/\\\\]")) {
            if (segment.equals(".."))
                return false;
        }
        return true;
    }
    /**
     * Decodes form encoding, so "+" and "%20" both become a space. On UnsupportedEncodingException
     * it returns the input unchanged.
     */
    private String decodeUrl(String url){
        String decodedGroups;
        try {
            decodedGroups = URLDecoder.decode(url,"UTF-8");
        }
        catch (UnsupportedEncodingException e){
            e.printStackTrace();
            logger.error("error encoding url url: "+ url);
            decodedGroups = url;
        }
        return decodedGroups;
    }

    /**
     * Builds and queues the download of a resource's main file from its stored metadata. The
     * caller in downloadPendingResourceContentMeta saves the new metadata first, so the node read
     * here is the incoming version.
     */
    private void downloadResource(String nid, String youtubeId, String action, String message, String expiryDuration, String onComplete, String courseId, String defaultObjectVideo) {

        String resourceUrl = null;
        try {
            // A null defaultObjectVideo reads the object from the OBJECT_VIDEO store. Every call
            // shown passes null.
            String requestedType = defaultObjectVideo;
            if (requestedType == null) {
                requestedType = AppConfig.getInstance().get("OBJECT_VIDEO");
            }

             String resourceFileData = ObjectHandler.getObjectProperty(requestedType, nid, "content");
            JSONObject node = new JSONObject(resourceFileData);
            // getResourceLocalPath falls back to "/video" when the file type matches none of its
            // branches or a field is missing.
            String localDestPath = getResourceLocalPath(node);
            if (!isWithinDocumentRoot(localDestPath)) {
                logger.error("Invalid resource path in downloadResource: " + localDestPath);
                return;
            }

            String formatText = "";
            // getString throws when "filetype" or "source" is missing, and the outer catch logs
            // the exception with a null URL.
            if (node.getString("filetype").equals("pdf"))
                formatText = "&format=original";
            else
                formatText = "&format=" + AppConfig.getInstance().get("RESOURCE_FORMAT");

            // Resources whose source is "Link" and resources of filetype "html" have no file to
            // fetch, so nothing is queued for them.
            if (!node.getString("source").equals("Link") && !node.getString("filetype").equals("html")) {
                String urlPath;
                // A PDF goes through the zip endpoint only when DOCUMENT_TRANSCODE is "true";
                // every other type uses the plain video endpoint.
                if (node.getString("filetype").equals("pdf") && Boolean.valueOf(AppConfig.getInstance().get("DOCUMENT_TRANSCODE"))) {
                    urlPath = ApiUrls.downloadVideoZipUrl;
                }
                else
                    urlPath = ApiUrls.downloadVideoUrl;
                String appendCourse = "";
                if (courseId!=null && courseId.length()>0)
                    appendCourse = "&courseid="+courseId;

                // Only a "modified" action adds the youtubeid parameter, so a new download request
                // and a replacement request have different URLs.
                if (action.equals("modified"))
                    resourceUrl = urlPath + "&nid=" + nid + "&redirect=true" + formatText + "&youtubeid=" + youtubeId + "&download=true"+appendCourse;
                else
                    resourceUrl = urlPath + "&nid=" + nid + "&redirect=true" + formatText + "&download=true" +appendCourse;

                JSONObject data = new JSONObject();
                data.put("objectid", nid);
                data.put("objecttype", "resource");
                data.put("serverurl", resourceUrl);
                data.put("localurl", localDestPath);
                data.put("message", message);
                data.put("sync", AppConfig.getInstance().get("FILE_DOWNLOAD_ASYNC"));
                data.put("expiryduration", expiryDuration);
                data.put("onComplete", onComplete);
                data.put("youtubeid", youtubeId);
                data.put("format", AppConfig.getInstance().get("RESOURCE_FORMAT"));
                data.put("type", "content");

                SyncUtil.downloadFile(data.toString());
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            logger.error("Exception in downloadResourceAsync\n url:" + resourceUrl  + "\n message" + e.getMessage());
        }
    }

    /**
     * Buffers one relation from commonObject, of type firstElement, to each id in array, of type
     * secondElement. When ordered is true each entry also gets its 1-based position as a JSON
     * number. For example, course "7" with chapters ["3","9"] gives offsets 1 and 2. Nothing is
     * stored until flushPendingRelations runs.
     */
    private void addOneToManyRelation(String firstElement, String commonObject, String secondElement, JSONArray array, boolean ordered){
        try {
            if (!isEmptyArray(array) && commonObject != null && !commonObject.equals("")) {
                for (int i = 0; i < array.length(); i++) {
                    // Empty ids are skipped, but they still use up a position, so ["3","","9"]
                    // gives offsets 1 and 3.
                    if (array.getString(i) != null && array.getString(i).length() > 0 && commonObject != null && commonObject.length() > 0) {
                        try {
                            if (ordered)
                                pendingAddRelations.add("{\"objecttype\":\"" + firstElement + "\",\"objectid\":\"" + commonObject + "\",\"relobjecttype\":\"" + secondElement + "\",\"relobjectid\":\"" + array.getString(i) + "\",\"offset\":" + String.valueOf(i + 1)+"}");
                            else
                                pendingAddRelations.add("{\"objecttype\":\"" + firstElement + "\",\"objectid\":\"" + commonObject + "\",\"relobjecttype\":\"" + secondElement + "\",\"relobjectid\":\"" + array.getString(i)+"\"}");

                        } catch (Exception e) {
                            e.printStackTrace();
                            logger.error("FOR LOOP : method - addOneToManyRelation\n nid - " + array.getString(i) + " data = " + array.getString(i) + " " + e.getMessage());
                        }
                    }
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            logger.error("Exception in addOneToManyRelation\n message:" + e.getMessage());
        }
    }

    /**
     * Buffers one relation from each id in array, of type firstElement, to the single object
     * commonObject. With withOffset every entry gets the same offset, written as a JSON string.
     * For example, groups ["g1","g2"], chapter "c5" and offset "3" give two entries, both with
     * offset "3".
     */
    private void addOrderedManyToOneRelation(String firstElement, JSONArray array, String secondElement, String commonObject, boolean withOffset, String offset){
        try {
            if (!isEmptyArray(array) & commonObject!=null && !commonObject.equals("")) {


                for (int i = 0; i < array.length(); i++) {
                    if (array.getString(i) != null && array.getString(i).length() > 0 && commonObject != null && commonObject.length() > 0) {
                        try {

                            // offset is read only on this branch, so callers pass null or "" when
                            // withOffset is false.
                            if (withOffset) {
                                pendingAddRelations.add("{\"objecttype\":\"" + firstElement + "\",\"objectid\":\"" + array.getString(i) + "\",\"relobjecttype\":\"" + secondElement + "\",\"relobjectid\":\"" + commonObject + "\",\"offset\":\"" + offset.toString() + "\"}");
                            }
                            else {
                                pendingAddRelations.add("{\"objecttype\":\"" + firstElement + "\",\"objectid\":\"" + array.getString(i) + "\",\"relobjecttype\":\"" + secondElement + "\",\"relobjectid\":\"" + commonObject + "\"}");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            logger.error("FOR LOOP : method - addManyToOneRelation\n nid - " + array.getString(i) + " data = " + array.getString(i) + "  " + e.getMessage());
                        }
                    }
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            logger.error("Exception in addManyToOneRelation\n message:" + e.getMessage());
        }
    }
 /**
  * Queues the request for one course. The key is "<courseType>-<id>", or
  * "<courseType>-<id>-created" for a new course. dispatchSyncEvent reads only the first two dash
  * parts of a name, so both keys reach downloadCourses, but they stay separate entries in the
  * queue.
  */
 private void downloadSingleCourse(String courseId, String changed, boolean addUniqueKey) {
     String courseKey;
     try {
         if (addUniqueKey)
             courseKey = courseType + "-" + courseId + "-created";
         else
             courseKey = courseType + "-" + courseId;

         // A missing or empty metasync setting is sent as "false".
         String metaSyncString = AppConfig.getInstance().get("metasync");

         if(metaSyncString==null || metaSyncString.length()==0)
             metaSyncString = "false";

         FormHandler.queueDownload(ApiUrls.getCourseFromIdUrl + "&nid=" + courseId + "&metasync=" + metaSyncString + "&preset=" + AppConfig.getInstance().get("OBJECT_PRESET")
                 + "&changed=" + changed +"&version="+AppConfig.getInstance().get("API_VERSION") , courseKey);
     }catch(Exception e) {
         e.printStackTrace();
         logger.error("Exception in downloadSingleCourse message" + e.getMessage());
     }
 }

    /**
     * Same entry layout as addOrderedManyToOneRelation without an offset. Callers pass a
     * one-element array holding the parent id, for example course ["12"] with book "40", which
     * buffers a relation from course 12 to book 40.
     */
    private void addManyToOneRelation(String firstElement, JSONArray array, String secondElement, String commonObject){
        if (array != null) {
            try {
                if (array.length() > 0 & commonObject!=null && !commonObject.equals("")) {

                    for (int i = 0; i < array.length(); i++) {
                        if (array.getString(i) != null && array.getString(i).length() > 0 && commonObject != null && commonObject.length() > 0) {
                            try {
                                pendingAddRelations.add("{\"objecttype\":\"" + firstElement + "\",\"objectid\":\"" + array.getString(i) + "\",\"relobjecttype\":\"" + secondElement + "\",\"relobjectid\":\"" + commonObject + "\"}");
                            } catch (Exception e) {
                                e.printStackTrace();
                                logger.error("FOR LOOP : method - addManyToOneRelation\n nid - " + array.getString(i) + " data = " + array.getString(i) + "  " + e.getMessage());
                            }
                        }
                    }
                }
            }
            catch(Exception e) {
                e.printStackTrace();
                logger.error("Exception in addManyToOneRelation\n message:" + e.getMessage());
            }
        }
    }

    /**
     * Buffers every pair from the two arrays, so 2 categories and 3 courses give 6 entries. A null
     * array throws on length() and the outer catch logs it.
     */
    private void addManyToManyRelation(String firstElement, JSONArray array, String secondElement, JSONArray array2){
        try {
            for (int i = 0; i < array.length(); i++) {
                for (int j = 0; j < array2.length(); j++) {
                    try {
                        pendingAddRelations.add("{\"objecttype\":\"" + firstElement + "\",\"objectid\":\"" + array.getString(i) + "\",\"relobjecttype\":\"" + secondElement + "\",\"relobjectid\":\"" + array2.getString(j) + "\"}");
                    }
                    catch (Exception e){
                        e.printStackTrace();
                        logger.error("FOR LOOP : method - addManyToManyRelation\n data = " + array2.getString(i) + "  " + e.getMessage());

                    }
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            logger.error("Exception in addManyToManyRelation\n message:" + e.getMessage());
        }
    }
    /**
     * Treats null, a zero-length array, and an array whose only element is JSON null as empty. For
     * example, [] and [null] both give true, while ["a"] gives false.
     */
    private  boolean isEmptyArray(JSONArray array) {
        if (array == null){
            return true;
        }
        try {
            if ( array.length() == 1 && array.isNull(0))
                return true;
            else return array.length() <= 0;
        }
        catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

       /**
        * Stores each batch schedule and links it to its groups. The event is removed in the
        * finally block, so it is removed on an empty array, on a failure, and on success alike.
        */
       private  void saveBatchSchedule(JSONArray array, String eventId) {
        try {
            if (array == null || array.length() == 0)
                return;

            for (int i = 0; i < array.length(); i++) {
                try {
                    String nid = array.getJSONObject(i).getString("nid");
                    // Stored with addObject under the type from initConfig, keyed by the
                    // schedule's nid.
                    ObjectHandler.addObject(batchScheduleType, nid, "content", array.getJSONObject(i).toString());

                    if (array.getJSONObject(i).has("groups")) {
                        try {
                            JSONArray groups = array.getJSONObject(i).getJSONArray("groups");
                            for (int grpIndex = 0; grpIndex < groups.length(); grpIndex++) {
                                // Each relation goes from a group to the schedule and is written
                                // directly rather than buffered. A failure on one schedule is
                                // logged and the loop moves on to the next.
                                ObjectHandler.addRelation(AppConfig.getInstance().get("OBJECT_GROUP"), groups.getString(grpIndex),
                                        AppConfig.getInstance().getJsonObject("client-constants").getString("BATCH_SCHEDULE"),
                                        array.getJSONObject(i).getString("nid"), "");
                            }
                        }
                        catch (JSONException e){
                            // "groups" may hold a single group id instead of an array
                            String singleGroup = array.getJSONObject(i).getString("groups");
                            ObjectHandler.addRelation(AppConfig.getInstance().get("OBJECT_GROUP"), singleGroup,
                                    AppConfig.getInstance().getJsonObject("client-constants").getString("BATCH_SCHEDULE"),
                                    array.getJSONObject(i).getString("nid"), "");
                        }

                    }
                }
                catch (Exception e) {
                    logger.error("saveBatchSchedule: i: " + String.valueOf(i) + " " + e.getMessage());
                }
            }
        }
        catch(Exception e){
            LogHolder.getLogger().getLogger().error("saveBatchSchedule " + e.getMessage());
        }
        finally{
            removePendingEvent(eventId);
        }

    }

    /**
     * Saves each category, replaces its group relations and queues its thumbnail. removePendingEvent runs
     * inside the loop, after each element, always with the same event id.
     */
    private void downloadPendingCategories(JSONArray eventData, JSONObject pendingEventObject) {
        // The outer try only catches a failure to read the event id inside the loop, which would
        // also end the loop.
        try {
            for (int i = 0; i < eventData.length(); i++) {
                 try {
                    JSONObject pendingObjectData = (JSONObject) eventData.get(i);

                    // getCategoryGroups returns an empty array when "group" is missing or is not
                    // an array, so the category is then saved with no group relations.
                    JSONArray newGroups = getCategoryGroups(pendingObjectData);
                    getExistingGroups(pendingObjectData);
                    String data = ObjectHandler.getObjectProperty(categoryType, String.valueOf(pendingObjectData.get("nid")), "content");

                    if (data != null && data.length() > 0) {

                        if (!isEmptyObject(pendingObjectData)) {
                            JSONObject meteData = new JSONObject(data);

                            // Compares the stored thumbnail_id with the incoming one. When they
                            // differ, the old image is deleted so that downloadImage, which skips
                            // files already present, fetches the new one.
                            if (!(meteData.isNull("thumbnail_id")) && !(meteData.getString("thumbnail_id").equals(pendingObjectData.getString("thumbnail_id")))) {
                                deleteMetaImage(categoryType, meteData.getString("nid"));
                            }
                        }
                    }


                    // Group relations are cleared before the save and re-added from the incoming
                    // "group" list, so a group that was dropped on the server does not stay
                    // linked.
                    ObjectHandler.clearRelations(AppConfig.getInstance().get("OBJECT_GROUP"), pendingObjectData.getString("nid"), categoryType);
                    ObjectHandler.saveObject(categoryType, pendingObjectData.getString("nid"), "content", pendingObjectData.toString());

                    // Group relations are rebuilt only when OBJECT_GROUP is configured; without it
                    // the category is saved after its old relations are cleared.
                    if (AppConfig.getInstance().get("OBJECT_GROUP") != null && !AppConfig.getInstance().get("OBJECT_GROUP").equals("")) {
                        addOrderedManyToOneRelation(AppConfig.getInstance().get("OBJECT_GROUP"), newGroups, categoryType, pendingObjectData.getString("nid"), false, "");
                        flushPendingRelations();
                    }

                    downloadImage(pendingObjectData.getString("nid"), pendingObjectData.getString("thumbnail_filename"), AppConfig.getInstance().get("OBJECT_PRESET"), AppConfig.getInstance().get("FILE_DOWNLOAD_ASYNC"));
                    downloadImage(pendingObjectData.getString("nid"), pendingObjectData.getString("thumbnail_filename"), AppConfig.getInstance().get("OBJECT_PRESET"), AppConfig.getInstance().get("FILE_DOWNLOAD_ASYNC"));
                }
                catch(Exception e){
                     e.printStackTrace();
                    logger.error("invalid eventData");
                }
                removePendingEvent(pendingEventObject.getString("id"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("Exception in downloadPendingCategories " + e.getMessage());
        }
    }



    /**
     * Stores the user's product list and sets the product expiry to the latest "expiry" among the
     * products, parsed as yyyy-MM-dd. The event is removed on success and also in the catch.
     */
    private void downloadPendingUserProducts(JSONArray array, JSONObject pendingEventObject, String objectId){
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

            String latestExpiry = "";
            if(array!=null) {
                for (int i = 0; i < array.length(); i++) {
                    try {
                        String expiryDate = "";
                        if (array.getJSONObject(i).has("expiry"))
                            expiryDate = array.getJSONObject(i).getString("expiry");
                        // The first non-empty expiry is kept as written. Each later one replaces
                        // it only if it parses to a later day, in which case it is reformatted. An
                        // entry that fails to parse is logged and skipped.
                        if (expiryDate!=null && expiryDate.length()>0) {
                            if (!latestExpiry.equals("")) {
                                Date a = formatter.parse(expiryDate), b = formatter.parse(latestExpiry);
                                if (b.before(a))
                                    latestExpiry = formatter.format(a);
                            } else
                                latestExpiry = expiryDate;
                        }
                    }
                    catch (Exception e){
                        LogHolder.getLogger().getLogger().error("downloadPendingUserProducts: " + e.getMessage());
                        LogHolder.getLogger().getLogger().error("pendingObjectData " + array.toString() + " error index "+ String.valueOf(i));
                    }
                }
                // no expiry given: default to two years from now
                if(latestExpiry.length()==0){
                    // Calendar.add moves the year forward by two from the current time, and the
                    // formatter keeps only the date part.
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(new Date());
                    calendar.add(Calendar.YEAR, 2);
                    latestExpiry = formatter.format(calendar.getTime());
                }
                // Runs only when the array is non-null. A null array stores nothing, but the event
                // is still removed below.
                ObjectHandler.setProductExpiry(latestExpiry);
                ObjectHandler.saveObject("userproducts", userId, "content", array.toString());
            }
            removePendingEvent(pendingEventObject.getString("id"));
        } catch (Exception e) {
            e.printStackTrace();
            try {

                removePendingEvent(pendingEventObject.getString("id"));
            }
            catch (JSONException e1){
                logger.error("Exception in downloadPendingUserProducts\n message:" + e1.getMessage());
            }
            logger.error("Exception in downloadPendingUserProducts\n message:" + e.getMessage());

        }
    }

    /**
     * Handles one element of a "<courseType>-<id>" event. It does not save the course. Instead it
     * deletes a changed thumbnail, queues ordered course lists for each category and group pair,
     * subtitles, books, quizzes and the image. The ordered lists come back as "<courseType>order"
     * events, and downloadCourse saves the course from those.
     */
    private void downloadCourseObjects(JSONObject pendingEventObject, JSONArray array, int index) {
        String logMessage = null;
        try {
            // Reads the stored version of the course before anything changes, so the thumbnail
            // comparison sees the old thumbnail_id.
            JSONObject orgJsonObj = getObjectProperty(courseType, array.getJSONObject(index).getString("nid"), "content");
            if(orgJsonObj !=null) {
                if (!(orgJsonObj.isNull("thumbnail_id")) && !(orgJsonObj.getString("thumbnail_id").equals(array.getJSONObject(index).getString("thumbnail_id")))) {
                    deleteMetaImage(courseType, orgJsonObj.getString("nid"));
                }
            }
            if (array.getJSONObject(index) != null) {
                JSONArray groups = null;

                if (AppConfig.getInstance().get("OBJECT_GROUP") != null && AppConfig.getInstance().get("OBJECT_GROUP").length() > 0 ) {

                    // Ordered lists are queued only when CHAPTER_ORDER_REQUIRED is "true". The
                    // event name must have a second dash part: for a name without one, indexing
                    // [1] throws and the outer catch logs it.
                    if (Boolean.valueOf(AppConfig.getInstance().get("CHAPTER_ORDER_REQUIRED")) && pendingEventObject.getString("name").split("-")[1] != null) {
                        groups = getCategoryGroups(array.getJSONObject(index));
                        if (groups != null) {
                            for (int j = 0; j < groups.length(); j++) {
                                // Queues one request for each category and group pair, so 2 groups
                                // and 3 categories give 6 requests, each stamped with the current
                                // time so that their URLs differ.
                                for (int k = 0; k < array.getJSONObject(index).getJSONArray(categoryType).length(); k++) {
                                    double dt = CommonUtils.currentTimeMillis();
                                    downloadCoursesForCategoryAsyncWithOrder(array.getJSONObject(index).getJSONArray(categoryType).getString(k), groups.getString(j), String.valueOf(dt));
                                }
                            }
                        }
                    }

                }
                // Matches ".mp4" or ".m3u8" anywhere in the incoming JSON text, but takes the
                // captions from the stored copy. If nothing is stored, orgJsonObj is null and the
                // inner catch logs the missing captions.
                if(array.getJSONObject(index)!=null && ( array.getJSONObject(index).toString().contains(".mp4") || array.getJSONObject(index).toString().contains(".m3u8"))) {
                    try {
                        downloadContentSubtitleResource(orgJsonObj.getJSONArray("captions"), null);
                    }
                    catch ( Exception e){
                        logger.error("Content does not have captions");
                        e.printStackTrace();
                    }
                }

                downloadBooksForCourseAsync(array.getJSONObject(index).getString("nid"));

                downloadQuizOfCourseAsync(array.getJSONObject(index).getString("nid"));

                downloadImage(array.getJSONObject(index).getString("nid"), array.getJSONObject(index).getString("thumbnail_filename"), AppConfig.getInstance().get("OBJECT_PRESET"), AppConfig.getInstance().get("FILE_DOWNLOAD_ASYNC"));
            }

        } catch (Exception e) {
            e.printStackTrace();
            try {

                logMessage = "FOR LOOP : method - downloadPendingCoursesforCategory\n data = " + array.getJSONObject(index)+ "\n message:" + e.getMessage();
            }
            catch (Exception e1){
                logger.error(e1.getMessage());
            }
            logger.error(logMessage);
        }
        // The event is removed after the last element, whether that element failed or not. An
        // empty array never reaches here, and downloadCourses removes that event itself.
        if (index == array.length() - 1){
            try {

            removePendingEvent(pendingEventObject.getString("id"));
        }
            catch (JSONException e){
                logger.error(e.getMessage());
            }
        }
    }


    /**
     * Saves one course from a "<courseType>order" event and rebuilds its relations. Old group,
     * category and chapter links are cleared first. Then new category, group and ordered chapter
     * relations are buffered and sent in a single flush after the thumbnail is queued.
     */
    private void downloadCourse(JSONObject pendingEventObject, JSONArray coursesArray, int index) {
        try {
            JSONObject courseDetails = coursesArray.getJSONObject(index);
            try {
                JSONObject orgJsonObj = getObjectProperty(courseType, courseDetails.getString("nid"), "content");

                // isEmptyObject covers both the null returned for an unstored course and the empty
                // object returned for a null nid.
                if (!isEmptyObject(orgJsonObj) && !(orgJsonObj.isNull("thumbnail_id")) && !(orgJsonObj.getString("thumbnail_id").equals(courseDetails.getString("thumbnail_id")))) {
                    deleteMetaImage(courseType, orgJsonObj.getString("nid"));
                }

                JSONArray groups = getCategoryGroups(courseDetails);
                if (courseDetails != null) {
                    ObjectHandler.saveObject(courseType, courseDetails.getString("nid"), "content", courseDetails.toString());
                    ObjectHandler.clearRelations(AppConfig.getInstance().get("OBJECT_GROUP"), courseDetails.getString("nid"), courseType);
                    ObjectHandler.clearRelations(categoryType, courseDetails.getString("nid"), courseType);
                    ObjectHandler.clearRelatedObjects(courseType, courseDetails.getString("nid"), chapterType);
                    // The clear calls above act directly; this flush only sends removals that
                    // another handler left in the buffer.
                    flushRemovedRelations();
                    addOrderedManyToOneRelation(categoryType, courseDetails.getJSONArray(categoryType), courseType, courseDetails.getString("nid"), false, "");
                    if (AppConfig.getInstance().get("OBJECT_GROUP") != null && AppConfig.getInstance().get("OBJECT_GROUP").length() > 0) {
                        if (Boolean.valueOf(AppConfig.getInstance().get("CHAPTER_ORDER_REQUIRED"))) {
                            // With CHAPTER_ORDER_REQUIRED, the course's position in the event
                            // array becomes the group offset, so the third course gets "3".
                            addOrderedManyToOneRelation(AppConfig.getInstance().get("OBJECT_GROUP"), groups, courseType, courseDetails.getString("nid"), true, String.valueOf(index + 1));
                        } else
                            addOrderedManyToOneRelation(AppConfig.getInstance().get("OBJECT_GROUP"), groups, courseType, courseDetails.getString("nid"), false, null);

                    }
                    addOneToManyRelation(courseType, courseDetails.getString("nid"), chapterType, courseDetails.getJSONArray(chapterType), true);//Chapter relation ordered
                    downloadImage(courseDetails.getString("nid"), courseDetails.getString("thumbnail_filename"), AppConfig.getInstance().get("OBJECT_PRESET"), AppConfig.getInstance().get("FILE_DOWNLOAD_ASYNC"));
                    flushPendingRelations();
                }
            }
            catch(Exception e) {
                 e.printStackTrace();
                String logMessage = "FOR LOOP : method - downloadPendingCoursesforCategory\n data = " + coursesArray.getJSONObject(index)+ "\n message:" + e.getMessage();
                logger.error(logMessage);
            }
            // The pending event is removed only after the last course, so an event still in the
            // store means some courses have not been processed yet.
            if (index == coursesArray.length() - 1){
                removePendingEvent(pendingEventObject.getString("id"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("Exception in downloadPendingCoursesforCategory\n message:" + e.getMessage());
        }
    }

    /**
     * The "booksforcourse-<nid>" key comes back to downloadBooksForCourse with nid as the course
     * id. The timestamp is appended as a double so that repeated requests have different URLs.
     */
    private void downloadBooksForCourseAsync(String nid) {
        try {
            double dt =  new Date().getTime();
            FormHandler.queueDownload(ApiUrls.getBookSofCourseUrl + "&nid=" + nid + "&t=" + dt,"booksforcourse-" + nid);

        } catch (Exception e) {
            e.printStackTrace();
            logger.error("Exception in downloadBooksforCourseAsync message" + e.getMessage());
        }
    }

    /**
     * Queues the ordered course list for one category and group. The group title is read from the
     * stored "group" object, or from CLIENT_GROUP when no group id is given. The request uses the
     * category's "tid", not its nid. Nothing is queued when the category is not stored or the
     * title is empty.
     */
    private void downloadCoursesForCategoryAsyncWithOrder(String categoryId,String group, String timestamp) {
        try {
            String groupTitle = "";
            if(group!=null && group.length()>0) {
                JSONObject result = getObjectProperty("group", group, "content");
                if(result!=null)
                    groupTitle = result.getString("title");
            }
            else{
                if(AppConfig.getInstance().get("CLIENT_GROUP")!=null)
                    groupTitle = AppConfig.getInstance().get("CLIENT_GROUP");
            }

            JSONObject category = getObjectProperty(categoryType, categoryId, "content");
            // The key is "<courseType>order-<categoryId>-<groupTitle>". For example, category "5"
            // and title "Group A" give "courseorder-5-Group A" with groups=Group+A in the URL.
            // dispatchSyncEvent routes that key to downloadPendingCourses.
            if (category != null && groupTitle!=null && groupTitle.length()>0)
                FormHandler.queueDownload(ApiUrls.getCoursesForCategoryUrl + "&nid=" + category.getString("tid") + "&preset=" + AppConfig.getInstance().get("OBJECT_PRESET") + "&groups="+encodeUrl(groupTitle) + "&t="+timestamp, courseType + "order-" + categoryId + "-" + groupTitle);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            logger.error("Exception in downloadCoursesForCategoryAsyncWithOrder message" + e.getMessage());
        }
    }

    /**
     * The unordered variant, called when a course is deleted under CHAPTER_ORDER_REQUIRED. If the
     * group is not stored, getString on the null result throws and the catch logs it. The
     * "<courseType>-<categoryId>" key routes to downloadCourses.
     */
    private void downloadCoursesForCategoryAsync(String categoryId, String group, String timestamp) {
        try {
            String groupTitle = "";
            if(group!=null && !group.equals("")) {
                JSONObject groupObj = getObjectProperty("group", group, "content");
                groupTitle = groupObj.getString("title");
            }
            else{
                if(AppConfig.getInstance().get("CLIENT_GROUP")!=null)
                    groupTitle = AppConfig.getInstance().get("CLIENT_GROUP");
            }
            JSONObject category = getObjectProperty(categoryType, categoryId, "content");
            if (category != null &&  groupTitle!=null && groupTitle.length()>0)
                FormHandler.queueDownload(ApiUrls.getCoursesForCategoryUrl + "&nid=" + category.getString("tid") + "&preset=" + AppConfig.getInstance().get("OBJECT_PRESET") + "&groups="+encodeGroups(groupTitle) + "&t="+timestamp, courseType + "-" + categoryId);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            logger.error("Exception in downloadCoursesForCategoryAsync message" + e.getMessage());
        }
    }

    /**
     * Delegates to encodeUrl, so group titles use the same form encoding as the ordered request.
     */
    private String encodeGroups(String groupTitle) {
        return encodeUrl(groupTitle);
    }

    /**
     * downloadCourse removes the event at the last index, so only an empty array needs its own
     * removal here.
     */
    private void downloadPendingCourses(JSONArray objectData, JSONObject pendingEventObject) {
        for (int i = 0; i < objectData.length(); i++) {
            downloadCourse(pendingEventObject, objectData, i);
        }
        if (objectData.length() == 0){
            try {
                removePendingEvent(pendingEventObject.getString("id"));
            }
            catch (JSONException e1){
                logger.error("Error getting id in downloadPendingCourse " + e1.getMessage());
            }
        }
    }

    /**
     * Same pattern as downloadPendingCourses but through downloadCourseObjects. A failure outside
     * the per-element try also skips the removal.
     */
    private void downloadCourses(JSONArray objectData, JSONObject pendingEventObject) {
        try {
            for (int i = 0; i < objectData.length(); i++) {
                downloadCourseObjects(pendingEventObject,objectData,i);
            }
            if (objectData.length() == 0){
                removePendingEvent(pendingEventObject.getString("id"));
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            logger.error("Exception in downloadPendingCoursesforCategory\n message:" + e.getMessage());
        }
    }

    /**
     * Handles one element of a "<chapterType>-<id>" event. A chapter that lists courses is not
     * saved here: an ordered chapter list is queued for each course, and downloadPendingChapters
     * saves it from those. A chapter with no courses is stored directly and its course links are
     * cleared. Support docs, resources and the thumbnail are queued in both cases.
     */
    private void downloadChapter(JSONArray chaptersArray, JSONObject pendingEventObject, int index) {
        try {
            try {
                // getJSONObject runs before the isNull check, so a JSON null element throws here
                // and the inner catch logs it.
                JSONObject orgJsonObj = getObjectProperty(chapterType, chaptersArray.getJSONObject(index).getString("nid"), "content");

                if (!chaptersArray.isNull(index)) {
                    if (orgJsonObj!=null  &&  orgJsonObj!=null && !orgJsonObj.isNull("thumbnail_id") && !orgJsonObj.getString("thumbnail_id").equals(chaptersArray.getJSONObject(index).getString("thumbnail_id"))) {
                        deleteMetaImage(chapterType, orgJsonObj.getString("nid"));
                    }

                    // A null or missing courseType key sends the chapter down the direct-save
                    // branch.
                    if (!chaptersArray.getJSONObject(index).isNull(courseType)) {

                        JSONArray courseArray = chaptersArray.getJSONObject(index).getJSONArray(courseType);
                        for (int j = 0; j < courseArray.length(); j++) {
                            downloadChaptersForCourseWithOrderAsync(courseArray.getString(j));
                        }
                    } else {
                        ObjectHandler.addObject(chapterType, chaptersArray.getJSONObject(index).getString("nid"), "content", chaptersArray.getJSONObject(index).toString());

                        ObjectHandler.clearRelations(courseType, chaptersArray.getJSONObject(index).getString("nid"), chapterType);
                    }

                    // The "supportdocsforchapter-<nid>" and "resourcesforchapter-<nid>" keys come
                    // back with the chapter nid as the parent id for the relations those handlers
                    // build.
                    downloadSupportingDocsForChapterAsync(chaptersArray.getJSONObject(index).getString("nid"));
                    downloadResourcesForChapterAsync(chaptersArray.getJSONObject(index).getString("nid"));
                    downloadImage(chaptersArray.getJSONObject(index).getString("nid"), chaptersArray.getJSONObject(index).getString("thumbnail_filename"), AppConfig.getInstance().get("OBJECT_PRESET"), AppConfig.getInstance().get("FILE_DOWNLOAD_ASYNC"));
                }
            } catch (Exception e) {
                e.printStackTrace();
                String logMessage = "FOR LOOP : method - downloadPendingChaptersforCourse\n data = " + chaptersArray.getJSONObject(index).toString() + "\n message:" + e.getMessage();
                logger.error(logMessage);
            }
            // As with courses, the event is removed after the last element, whether or not that
            // element failed.
            if (index == chaptersArray.length() - 1) {
                pendingEventObject.getString("id");
                removePendingEvent(pendingEventObject.getString("id"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("Exception in downloadPendingChaptersforCourse\n message:" + e.getMessage());
        }
    }

    /**
     * Stores the quizzes of one course from a "quizofcourse-<id>" event and relinks each quiz to
     * its groups and courses. There is no per-quiz try, so an exception ends the loop, skips the
     * event removal, and is only logged.
     */
    private void downloadQuizOfCourse(JSONArray quizArray, JSONObject pendingEventObject, String objectId){
        try {
            for (int i =0; i < quizArray.length(); i++) {
                JSONObject Quiz = quizArray.getJSONObject(i);
                // The quiz's "changed" value is passed in the slot that other handlers fill with
                // youtube_id. It is also written as youtubeid in the descriptor below.
                JSONObject resourceDownloadStatus = new JSONObject(DownloadList.getDownloadStatus(Quiz.getString("nid"), Quiz.getString("changed"),AppConfig.getInstance().get("RESOURCE_FORMAT"),AppConfig.getInstance().get("USER_PRODUCT_TYPE"),"quiz"));
                boolean requestContains = SyncUtil.isFileAddedForDownload(Quiz.getString("nid"));
                // A re-download descriptor with remove_file_entry is queued only when DownloadList
                // reports "Available" for this nid and changed value and SyncUtil does not already
                // hold a request for the nid.
                if (resourceDownloadStatus.getString("filestatus").equals("Available") && !requestContains) {
                    JSONObject resData = new JSONObject();

                    resData.put("objectid", Quiz.getString("nid"));
                    resData.put("objecttype", "resource");
                    resData.put("serverurl", AppConfig.getInstance().get("documentroot"));
                    resData.put("localurl", AppConfig.getInstance().get("documentroot"));
                    resData.put("message", "");
                    resData.put("sync", AppConfig.getInstance().get("FILE_DOWNLOAD_ASYNC"));
                    resData.put("expiryduration", "");
                    resData.put("onComplete", "");
                    resData.put("youtubeid", Quiz.getString("changed"));
                    resData.put("format", AppConfig.getInstance().get("RESOURCE_FORMAT"));
                    resData.put("type", "content");
                    resData.put("remove_file_entry", "true");

                    SyncUtil.downloadFile(resData.toString());

                }
                ObjectHandler.saveObject(quizType, quizArray.getJSONObject(i).getString("nid"), "content", quizArray.getJSONObject(i).toString());

                JSONArray course = new JSONArray();
                if (quizArray.getJSONObject(i).has("courses") && !quizArray.getJSONObject(i).isNull("courses")) {
                    course = Quiz.getJSONArray("courses");
                }

                JSONArray groups = new JSONArray();
                if (quizArray.getJSONObject(i).has("groups") && !quizArray.getJSONObject(i).isNull("groups")) {
                    groups = quizArray.getJSONObject(i).getJSONArray("groups");
                }
                // Old group relations are cleared and the removal buffer is flushed before new
                // relations are buffered. Otherwise a group dropped on the server would stay
                // linked.
                ObjectHandler.clearRelations(AppConfig.getInstance().get("OBJECT_GROUP"), quizArray.getJSONObject(i).getString("nid"), quizType);
                flushRemovedRelations();
                addOrderedManyToOneRelation(AppConfig.getInstance().get("OBJECT_GROUP"), groups, quizType, quizArray.getJSONObject(i).getString("nid"), false, "");
                // Links each course id to the quiz with the quiz's 1-based position, so the second
                // quiz gets offset "2" under every course it lists.
                addOrderedManyToOneRelation(courseType, course, quizType, quizArray.getJSONObject(i).getString("nid"), true, String.valueOf(i+1));
                flushPendingRelations();
            }
            removePendingEvent(pendingEventObject.getString("id"));
        }
        catch(Exception e) {
            logger.error("Exception in syncdownloadQuiz message" + e.getMessage());
        }
    }

    /**
     * Stores books from "booksforcourse-<id>" events, where objectId is the course, or from
     * "book-<id>" events, where it is null. With a course id, the course's existing book links are
     * cleared first, so afterwards the course is linked to exactly the books in this event.
     */
    private void downloadBooksForCourse(JSONArray booksArray, JSONObject pendingEventObject, String objectId) {
        try {
            JSONArray course = new JSONArray();
            if(objectId!=null) {
                course.put(0, objectId);
                ObjectHandler.clearRelatedObjects(courseType, objectId, bookType);
            }

            for (int i = 0; i < booksArray.length(); i++) {
                JSONObject bookObj = booksArray.getJSONObject(i);

                String currentId = bookObj.getString("nid");
                try {
                    JSONObject orgJsonObj = getObjectProperty(bookType, currentId, "content");

                    if (bookObj != null) {
                        // A non-html book whose url contains "sites/default" gets its url replaced
                        // by the path from getResourcePathFromUrl. That call is a blocking HTTP
                        // request, and its result is "" on any failure.
                        if(!bookObj.getString("filetype").equals("html") && bookObj.getString("url").indexOf("sites/default")>-1) {
                            String resourcePath = getResourcePathFromUrl(currentId, bookObj.getString("filetype"));
                            bookObj.put("url", resourcePath);
                        }

                        if (orgJsonObj != null) {
                            if (!(orgJsonObj.isNull("thumbnail_id")) && !(orgJsonObj.getString("thumbnail_id").equals(bookObj.getString("thumbnail_id")))) {
                                deleteMetaImage(bookType, orgJsonObj.getString("nid"));
                            }


                            // The stored youtube_id is used as the version for the download status
                            // check.
                            JSONObject resourceDownloadStatus = new JSONObject(DownloadList.getDownloadStatus(orgJsonObj.getString("nid"), orgJsonObj.getString("youtube_id"), AppConfig.getInstance().get("RESOURCE_FORMAT"), AppConfig.getInstance().get("USER_PRODUCT_TYPE"), "ebook"));
                            boolean requestContains = SyncUtil.isFileAddedForDownload(orgJsonObj.getString("nid"));
                            if (resourceDownloadStatus.getString("filestatus").equals("Available") && !requestContains) {
                                JSONObject resData = new JSONObject();
                                resData.put("objectid", orgJsonObj.getString("nid"));
                                resData.put("objecttype", "resource");
                                resData.put("serverurl", AppConfig.getInstance().get("documentroot"));
                                resData.put("localurl", AppConfig.getInstance().get("documentroot"));
                                resData.put("message", "");
                                resData.put("sync", AppConfig.getInstance().get("FILE_DOWNLOAD_ASYNC"));
                                resData.put("expiryduration", "");
                                resData.put("onComplete", "");
                                resData.put("youtubeid", orgJsonObj.getString("youtube_id"));
                                resData.put("format", AppConfig.getInstance().get("RESOURCE_FORMAT"));
                                resData.put("type", "content");
                                resData.put("remove_file_entry", "true");

                                SyncUtil.downloadFile(resData.toString());

                            }
                        }

                        JSONArray groups = new JSONArray();
                        // Books keep their groups under "group"; quizzes and test collections use
                        // "groups".
                        if (bookObj.has("group") && !bookObj.isNull("group"))
                            groups = bookObj.getJSONArray("group");

                        ObjectHandler.clearRelations(AppConfig.getInstance().get("OBJECT_GROUP"), currentId, bookType);
                        ObjectHandler.saveObject(bookType, currentId, "content", bookObj.toString());
                        if (objectId != null) {
                            course.put(0, objectId);
                            // The group relation carries the book's 1-based position, for example
                            // "4" for the fourth book. The course relation has no offset.
                            addOrderedManyToOneRelation(AppConfig.getInstance().get("OBJECT_GROUP"), groups, bookType, currentId, true, String.valueOf(i+1));
                            addManyToOneRelation(courseType, course, bookType, currentId);
                            flushPendingRelations();
                        }

                        // A missing or JSON null thumbnail_id becomes "", which is not null, so
                        // downloadResourcePoster uses thumbnail_filename.
                        String thumbnailId = "";
                        if (bookObj.has("thumbnail_id") && !(bookObj.isNull("thumbnail_id")))
                            thumbnailId = String.valueOf(bookObj.get("thumbnail_id"));
                        downloadResourcePoster(currentId, AppConfig.getInstance().get("OBJECT_PRESET"), AppConfig.getInstance().get("FILE_DOWNLOAD_ASYNC"), thumbnailId, bookObj.getString("thumbnail_filename"), bookObj.getString("filetype"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    String logMessage = "FOR LOOP : method - downloadPendingBooksforCourse\n data = " + bookObj.toString() + "\n message:" + e.getMessage();
                    logger.error(logMessage);
                }
            }

            // Runs after the loop even when some books failed, because each book has its own try.
            removePendingEvent(pendingEventObject.getString("id"));
        }
        catch(Exception e) {
            e.printStackTrace();
            logger.error("Exception in downloadPendingBooksforCourse\n message:" + e.getMessage());
        }
    }

    /**
     * Replaces stored subtitle objects and links each to its content. The called handlers pass a
     * null pendingEventObject, so only a direct "contentSubtitle" event is removed here.
     */
    private void downloadContentSubtitleResource(JSONArray resourcesArray, JSONObject pendingEventObject) {
        try {
            for (int i = 0; i < resourcesArray.length(); i++) {
                try {
                    JSONObject captionObj = resourcesArray.getJSONObject(i);

                    String date = captionObj.getString("changed");
                    String currentId = captionObj.getString("nid");
                    String currentObj = ObjectHandler.getObjectProperty(AppConfig.getInstance().get("CONTENT_SUBTITLE"), captionObj.getString("nid"), "content");

                    // For a subtitle that is already stored, a refresh may be queued when the
                    // download status is "Available" and no request exists yet. The stored object
                    // is then deleted so the save below starts from nothing.
                    if (currentObj != null) {
                        try {
                            if (currentObj.length() > 0) {
                                JSONObject orgJsonObj = new JSONObject(currentObj);

                                String downloadStatusString = DownloadList.getDownloadStatus(currentId, date, "", AppConfig.getInstance().get("USER_PRODUCT_TYPE"), AppConfig.getInstance().get("CONTENT_SUBTITLE"));
                                JSONObject resourceDownloadStatus = new JSONObject(downloadStatusString);
                                boolean requestContains = SyncUtil.isFileAddedForDownload(currentId);
                                // The caption JSON itself is the download descriptor, so its
                                // fields must match what FileManager.addDownloadFromJson reads.
                                if (resourceDownloadStatus.getString("filestatus").equals("Available") && !requestContains)
                                    FileManager.addDownloadFromJson(new JSONObject(captionObj.toString()));

                                ObjectHandler.deleteObject(AppConfig.getInstance().get("CONTENT_SUBTITLE"), orgJsonObj.getString("nid"));
                            }
                        }
                        catch (Exception e){
                            logger.error("downloadContentSubtitleResource: Error removing existing subtitle object. " + e.getMessage());
                             e.printStackTrace();
                        }
                    }

                    if (captionObj != null) {
                        if (captionObj.length() > 0) {
                            try {
                                ObjectHandler.saveObject(AppConfig.getInstance().get("CONTENT_SUBTITLE"), currentId, "content", captionObj.toString());
                                // With DOWNLOAD_CONTENT_THROUGH_SYNC the caption file is queued
                                // again after the save, whether or not it was queued above.
                                if (Boolean.valueOf(AppConfig.getInstance().get("DOWNLOAD_CONTENT_THROUGH_SYNC"))) {
                                    FileManager.addDownloadFromJson(new JSONObject(captionObj.toString()));
                                }
                            }
                            catch (Exception e){
                                logger.error("downloadContentSubtitleResource: Error downloading subtitles meta data " + e.getMessage());
                                 e.printStackTrace();
                            }

                            // The relation goes from the OBJECT_VIDEO object named in
                            // "content_nid" to the subtitle. A missing content_nid throws and the
                            // per-caption catch logs it.
                            String captioncontentId = captionObj.getString("content_nid");
                            ObjectHandler.addRelation(AppConfig.getInstance().get("OBJECT_VIDEO"), captioncontentId, AppConfig.getInstance().get("CONTENT_SUBTITLE"), captionObj.getString("nid"), "");
                        }
                    }
                }
                catch (Exception e){
                    logger.error(e.getMessage());
                }
            }
            if(pendingEventObject!=null)
                removePendingEvent(pendingEventObject.getString("id"));
        }
        catch(JSONException e){
            logger.error("downloadContentSubtitleResource: " + e.getMessage());
             e.printStackTrace();
        }
    }

    /**
     * Stores each notification in both "notifications" and "unreadnotifications" after deleting
     * the old copy, then replaces the polling job. An empty array skips straight to the event
     * removal.
     */
    private void downloadNotifications(JSONArray notifications, JSONObject pendingEventObject) {
        if (notifications.length() > 0) {
            for (int i = 0; i < notifications.length(); i++) {
                try {
                    JSONObject notificationObj = notifications.getJSONObject(i);

                    if (notificationObj != null) {
                        ObjectHandler.deleteObject("notifications", notificationObj.getString("nid"));
                        ObjectHandler.saveObject("notifications", notificationObj.getString("nid"), "content", notificationObj.toString());
                        ObjectHandler.saveObject("unreadnotifications", notificationObj.getString("nid"), "content", notificationObj.toString());

                        downloadImage(notificationObj.getString("nid"), notificationObj.getString("thumbnail_filename"), AppConfig.getInstance().get("OBJECT_PRESET"), AppConfig.getInstance().get("FILE_DOWNLOAD_ASYNC"));

                        // The unread set is reread only when NOTIF_COUNT_DISPLAY_ELEMENT is
                        // configured; the parsed result is not used here.
                        if (AppConfig.getInstance().get("NOTIF_COUNT_DISPLAY_ELEMENT") != null && AppConfig.getInstance().get("NOTIF_COUNT_DISPLAY_ELEMENT").length() > 0) {
                            getUnreadNotifications();
                        }
                    }
                } catch (
                        Exception e) {
                    e.printStackTrace();
                    String logMessage = null;
                    try {
                        logMessage = "FOR LOOP : method - downloadNotifications\n nid - " + notifications.getJSONObject(i).getString("nid") + " data = " + notifications.getJSONObject(i);
                    }

                    catch (JSONException e1) {
                        logger.error("downloadNotifications " + e1.getMessage());
                    }
                    logger.error(logMessage);
                }
            }

            // re-register the notifications job starting from the newest entry
            try {
                // "created" is read before the old job is unregistered, so a last element without
                // it leaves the existing job in place and only the error is logged.
                String created = notifications.getJSONObject(notifications.length() - 1).getString("created");
                SyncUtil.unregisterCronJob("notifications");

                if(created==null || created.length()==0)
                    created="0";
                // The new job polls with ts set to the last element's "created", or "0" if that is
                // empty, so the next run fetches only newer notifications. This relies on the
                // array being oldest first.
                SyncUtil.registerCronJob(ApiUrls.getAllNotificationsAnonUrl + "&ts=" + created + "&type=general", String.valueOf(1), "notifications");
            }
            catch (JSONException e1) {
                logger.error("downloadNotifications " + e1.getMessage());
            }

        }
        try {
            removePendingEvent(pendingEventObject.getString("id"));
        } catch (JSONException e1) {
            logger.error("downloadNotifications " + e1.getMessage());
        }
    }

    /**
     * Returns the parsed unread set, or null when parsing fails.
     */
    private JSONObject getUnreadNotifications() {
        JSONObject obj = null;
        try {
            String data = ObjectHandler.getObjects("unreadnotifications");
            if (data != "") {
                obj = new JSONObject(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("Exception in getAllUnreadNotifications\n message:" + e.getMessage());
        }

        return obj;
    }

    /**
     * Handles one resource from a resources event. pendingObjectId is the chapter nid for
     * "resourcesforchapter" events and null for "content" and OBJECT_VIDEO events, and only a
     * chapter id leads to group and chapter relations. The event is removed after the last index.
     */
    private void downloadResourcesForChapter(JSONArray array, JSONObject pendingEventObject, int i, String pendingObjectId) {
        try {
            JSONArray categories = new JSONArray();
            try {
                JSONObject orgObj = getObjectProperty(AppConfig.getInstance().get("OBJECT_VIDEO"), array.getJSONObject(i).getString("nid"), "content");

                if (!isEmptyObject(orgObj)) {
                    if (!(orgObj.isNull("thumbnail_id")) && !(orgObj.getString("thumbnail_id").equals(array.getJSONObject(i).getString("thumbnail_id")))) {
                        deleteMetaImage(AppConfig.getInstance().get("OBJECT_VIDEO"), orgObj.getString("nid"));
                    }

                    String type = "video";
                    // HTML-type and SCORM resources use ISAVAILABLE_HTML_TYPE as the status type;
                    // the check is case-insensitive, so "SCORM 2004" matches. Everything else is
                    // checked as "video".
                    if (orgObj.getString("type").equals(AppConfig.getInstance().get("RESOURCE_TYPE_HTML")) || orgObj.getString("type").toLowerCase().indexOf("scorm") >= 0)
                        type = AppConfig.getInstance().get("ISAVAILABLE_HTML_TYPE");

                    JSONObject resourceDownloadStatus = new JSONObject(DownloadList.getDownloadStatus(orgObj.getString("nid"), orgObj.getString("youtube_id"), AppConfig.getInstance().get("RESOURCE_FORMAT"), AppConfig.getInstance().get("USER_PRODUCT_TYPE"), type));
                    boolean requestContains = SyncUtil.isFileAddedForDownload(orgObj.getString("nid"));
                    if (resourceDownloadStatus.getString("filestatus").equals("Available") && !requestContains) {
                        JSONObject resData = new JSONObject();

                        resData.put("objectid", orgObj.getString("nid"));
                        resData.put("objecttype", "resource");
                        resData.put("serverurl", AppConfig.getInstance().get("documentroot"));
                        resData.put("localurl", AppConfig.getInstance().get("documentroot"));
                        resData.put("message", "");
                        resData.put("sync", AppConfig.getInstance().get("FILE_DOWNLOAD_ASYNC"));
                        resData.put("expiryduration", "");
                        resData.put("onComplete", "");
                        resData.put("youtubeid", orgObj.getString("youtube_id"));
                        resData.put("format", AppConfig.getInstance().get("RESOURCE_FORMAT"));
                        resData.put("type", "content");
                        resData.put("remove_file_entry", "true");

                        SyncUtil.downloadFile(resData.toString());
                    }
                }

                JSONArray groups = new JSONArray();

                if (array.getJSONObject(i).has("group") && !array.getJSONObject(i).isNull("group"))
                    groups = array.getJSONObject(i).getJSONArray("group");

                // Group relations are cleared even when there is no parent chapter, so a resource
                // without a chapter ends up with no group links.
                ObjectHandler.clearRelations(AppConfig.getInstance().get("OBJECT_GROUP"), array.getJSONObject(i).getString("nid"), AppConfig.getInstance().get("OBJECT_VIDEO"));

                flushRemovedRelations();

                if (array.getJSONObject(i) != null) {
                    // Unlike books and support docs, this rewrite applies only when filetype is
                    // "html" and the url contains "sites/default".
                    if (array.getJSONObject(i).has("filetype") && !array.getJSONObject(i).isNull("filetype") && array.getJSONObject(i).getString("filetype").equals("html") && array.getJSONObject(i).getString("url").indexOf("sites/default") > -1) {
                        String resourcePath = getResourcePathFromUrl(array.getJSONObject(i).getString("nid"), array.getJSONObject(i).getString("filetype"));
                        array.getJSONObject(i).put("url", resourcePath);
                    }

                    ObjectHandler.saveObject(AppConfig.getInstance().get("OBJECT_VIDEO"), array.getJSONObject(i).getString("nid"), "content", array.getJSONObject(i).toString());
                    if (pendingObjectId != null) {
                        categories.put(pendingObjectId);
                        // The group offset is the resource's 1-based position in the event, and
                        // the chapter relation goes from the chapter to the resource.
                        addOrderedManyToOneRelation(AppConfig.getInstance().get("OBJECT_GROUP"), groups, AppConfig.getInstance().get("OBJECT_VIDEO"), array.getJSONObject(i).getString("nid"), true, String.valueOf(i+1));
                        addManyToOneRelation(chapterType, categories, AppConfig.getInstance().get("OBJECT_VIDEO"), array.getJSONObject(i).getString("nid"));
                        flushPendingRelations();
                    }

                    // Here captions are taken from the incoming element and only when it has a
                    // "captions" key; downloadCourseObjects uses the stored copy instead.
                    if ((array.getJSONObject(i).toString().contains(".mp4") || array.getJSONObject(i).toString().contains(".m3u8")) && array.getJSONObject(i).has("captions")) {
                        try {
                            downloadContentSubtitleResource(array.getJSONObject(i).getJSONArray("captions"), null);
                        }
                        catch ( Exception e){
                            logger.error("Content does not have captions");
                            e.printStackTrace();
                        }
                    }

                    // Null fields stay null, so a resource without thumbnail_id gets the default
                    // poster name and one without filetype gets no poster.
                    String thumbnailId = null;
                    String filetype = null;
                    String filename = null;

                    if (!array.getJSONObject(i).isNull("thumbnail_id"))
                        thumbnailId = array.getJSONObject(i).getString("thumbnail_id");
                    if (!array.getJSONObject(i).isNull("filetype"))
                        filetype = array.getJSONObject(i).getString("filetype");
                    if (!array.getJSONObject(i).isNull("thumbnail_filename"))
                        filename = array.getJSONObject(i).getString("thumbnail_filename");

                    downloadResourcePoster(array.getJSONObject(i).getString("nid"), AppConfig.getInstance().get("OBJECT_PRESET"), AppConfig.getInstance().get("FILE_DOWNLOAD_ASYNC"), thumbnailId, filename, filetype);
                }
            } catch (Exception e) {
                e.printStackTrace();
                String logMessage = "FOR LOOP : method - downloadPendingResourcesforChapters\n data = " + array.getJSONObject(i) + "\n message:" + e.getMessage();
                logger.error(logMessage);
            }

            if (i == array.length() - 1) {
                removePendingEvent(pendingEventObject.getString("id"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("Exception in downloadPendingResourcesforChaptersTimeOut\n message:" + e.getMessage());

        }
    }

    /**
     * downloadResourcesForChapter removes the event at the last index, so only an empty array is
     * removed here.
     */
    private void downloadPendingResourcesForChapters(JSONArray objectData, JSONObject pendingEventObject, String pendingObjectId) {
        try {
            for (int i = 0; i < objectData.length(); i++) {
                downloadResourcesForChapter(objectData, pendingEventObject, i, pendingObjectId);
            }

            if (objectData.length() == 0)
                removePendingEvent(pendingEventObject.getString("id"));
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("Exception in downloadPendingResourcesforChapters\n message:" + e.getMessage());
        }
    }

    /**
     * The "supportdocsforchapter-<nid>" key routes to downloadPendingSupportDocs with nid as the
     * chapter.
     */
    private void downloadSupportingDocsForChapterAsync(String nid) {
        try {
            long dt = new Date().getTime();
            FormHandler.queueDownload(ApiUrls.getSupportDocsUrl + "&nid=" + nid+"&t="+dt,"supportdocsforchapter-" + nid);
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("Exception in downloadSupportingDocsforChapterAsync message" + e.getMessage());
        }
    }

    /**
     * Mirrors downloadBooksForCourse for support documents, with a chapter as the parent instead
     * of a course. With a parent id, the chapter's support-doc links are cleared first, so the
     * chapter keeps exactly the documents in this event.
     */
    private void downloadPendingSupportDocs(JSONArray booksArray, JSONObject pendingEventObject, String objectId) {
        try {
            JSONArray course = new JSONArray();

            if(objectId!=null) {
                course.put(0, objectId);
                ObjectHandler.clearRelatedObjects(chapterType, objectId, supportDocsType);
            }

            for (int i = 0; i < booksArray.length(); i++) {
                JSONObject bookObj = booksArray.getJSONObject(i);

                String currentId = bookObj.getString("nid");
                try {
                    JSONObject orgJsonObj = getObjectProperty(supportDocsType, currentId, "content");

                    if (bookObj != null) {
                        // The url is rewritten only when filetype is present and not JSON null,
                        // and is not "html".
                        if (bookObj.has("filetype") && !bookObj.isNull("filetype") && !bookObj.getString("filetype").equals("html") && bookObj.getString("url").indexOf("sites/default") > -1) {
                            String resourcePath = getResourcePathFromUrl(currentId, bookObj.getString("filetype"));
                            bookObj.put("url", resourcePath);
                        }

                        if (orgJsonObj != null) {
                            if (!(orgJsonObj.isNull("thumbnail_id")) && !(orgJsonObj.getString("thumbnail_id").equals(bookObj.getString("thumbnail_id")))) {
                                deleteMetaImage(supportDocsType, orgJsonObj.getString("nid"));
                            }

                            // A stored "Document" is checked as "ebook", HTML or SCORM types as
                            // ISAVAILABLE_HTML_TYPE, and anything else as "video".
                            String type = "ebook";
                            if (orgJsonObj.getString("type").equals("Document"))
                                type = "ebook";
                            else if (orgJsonObj.getString("type").equals(AppConfig.getInstance().get("RESOURCE_TYPE_HTML")) || orgJsonObj.getString("type").toLowerCase().indexOf("scorm") >= 0)
                                type = AppConfig.getInstance().get("ISAVAILABLE_HTML_TYPE");
                            else
                                type = "video";

                            JSONObject resourceDownloadStatus = new JSONObject(DownloadList.getDownloadStatus(orgJsonObj.getString("nid"), orgJsonObj.getString("youtube_id"), AppConfig.getInstance().get("RESOURCE_FORMAT"), AppConfig.getInstance().get("USER_PRODUCT_TYPE"), type));
                            boolean requestContains = SyncUtil.isFileAddedForDownload(orgJsonObj.getString("nid"));
                            if (resourceDownloadStatus.getString("filestatus").equals("Available") && !requestContains) {
                                JSONObject resData = new JSONObject();
                                resData.put("objectid", orgJsonObj.getString("nid"));
                                resData.put("objecttype", "resource");
                                resData.put("serverurl", AppConfig.getInstance().get("documentroot"));
                                resData.put("localurl", AppConfig.getInstance().get("documentroot"));
                                resData.put("message", "");
                                resData.put("sync", AppConfig.getInstance().get("FILE_DOWNLOAD_ASYNC"));
                                resData.put("expiryduration", "");
                                resData.put("onComplete", "");
                                resData.put("youtubeid", orgJsonObj.getString("youtube_id"));
                                resData.put("format", AppConfig.getInstance().get("RESOURCE_FORMAT"));
                                resData.put("type", "content");
                                resData.put("remove_file_entry", "true");

                                SyncUtil.downloadFile(resData.toString());
                            }
                        }

                        JSONArray groups = new JSONArray();
                        if (bookObj.has("group") && !bookObj.isNull("group"))
                            groups = bookObj.getJSONArray("group");

                        ObjectHandler.clearRelations(AppConfig.getInstance().get("OBJECT_GROUP"), currentId, supportDocsType);
                        ObjectHandler.saveObject(supportDocsType, currentId, "content", bookObj.toString());

                        if (objectId != null) {
                            course.put(0, objectId);
                            addOrderedManyToOneRelation(AppConfig.getInstance().get("OBJECT_GROUP"), groups, supportDocsType, currentId, true, String.valueOf(i+1));
                            addManyToOneRelation(chapterType, course, supportDocsType, currentId);
                            flushPendingRelations();
                        }

                        String thumbnailId = "";
                        // Only the key's presence is checked, so a JSON null thumbnail_id becomes
                        // the text "null"; either way downloadResourcePoster gets a non-null id
                        // and uses thumbnail_filename.
                        if (bookObj.has("thumbnail_id"))
                            thumbnailId = String.valueOf(bookObj.get("thumbnail_id"));

                        downloadResourcePoster(currentId, AppConfig.getInstance().get("OBJECT_PRESET"), AppConfig.getInstance().get("FILE_DOWNLOAD_ASYNC"), thumbnailId, bookObj.getString("thumbnail_filename"), bookObj.getString("filetype"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    String logMessage = "FOR LOOP : method - downloadPendingSupportDocsforChapter\n data = " + bookObj.toString() + "\n message:" + e.getMessage();
                    logger.error(logMessage);
                }
            }

            removePendingEvent(pendingEventObject.getString("id"));
        }
        catch(Exception e) {
            e.printStackTrace();
            logger.error("Exception in downloadPendingSupportDocsforChapter\n message:" + e.getMessage());
        }
    }
    /**
     * Reads the groups linked to a category, which must come back as {"group":[{"objectid":...}]},
     * and returns their ids as an array. Any JSONException, including a missing "group" key, gives
     * an empty array.
     */
    private  JSONArray getExistingGroups(JSONObject pendingData){
        JSONArray groupsArray;
        try{
            groupsArray = new JSONArray();
            JSONObject existingObject = new JSONObject(ObjectHandler.getRelatedObjects(categoryType, pendingData.getString("nid"), AppConfig.getInstance().get("OBJECT_GROUP")));
           JSONArray existingGroups = existingObject.getJSONArray("group");

            for(int i = 0; i<existingGroups.length(); i++){
                groupsArray.put(existingGroups.getJSONObject(i).getString("objectid"));
            }

        }
        catch (JSONException e){
             groupsArray = new JSONArray();
             logger.error("getExistingGroups " + e.getMessage());
        }
        return groupsArray;
    }


    /**
     * The "quizofcourse-<nid>" key routes to downloadQuizOfCourse.
     */
    private void downloadQuizOfCourseAsync(String nid) {
        try {
            double dt = (new Date().getTime());
            FormHandler.queueDownload(ApiUrls.getQuizOfCourseUrl + "&nid=" + nid + "&t=" + dt,"quizofcourse-" + nid);

        } catch (Exception e) {
            e.printStackTrace();
            logger.error("Exception in downloadQuizOfCourseAsync message" + e.getMessage());
        }
    }

    /**
     * Keyed "<chapterType>-<id>" and routed through downloadChapters to downloadChapter.
     * metasync defaults to "false" when unset.
     */
    private void downloadSingleChapter(String id, String changed) {
        // The "<chapterType>-<id>" key is read back by dispatchSyncEvent, so the id must not
        // contain a dash.
        String metaSyncString = AppConfig.getInstance().get("metasync");

        if(metaSyncString==null || metaSyncString.length()==0)
            metaSyncString = "false";
        try {
            FormHandler.queueDownload(ApiUrls.getChapterFromIdUrl + "&nid=" + id + "&metasync=" + metaSyncString + "&preset=" + AppConfig.getInstance().get("OBJECT_PRESET")
                    + "&changed=" + changed +"&version="+AppConfig.getInstance().get("API_VERSION") ,chapterType + "-" + id);
        }catch(Exception e) {
            e.printStackTrace();
            logger.error("Exception in downloadSingleChapter message" + e.getMessage());
        }
    }

    /**
     * downloadChapter removes the event at the last index; an empty array is removed here.
     */
    private void downloadChapters(JSONArray array, JSONObject pendingEventObject) {
        try{

            for(int i = 0; i < array.length(); i++)
            {
                downloadChapter(array,pendingEventObject,i);
            }
            if (array.length() == 0)
                removePendingEvent(pendingEventObject.getString("id"));
        }
        catch(Exception e){
            e.printStackTrace();
            logger.error("Error downloadPendingChaptersforCourse " + e.getMessage());
        }
    }

    /**
     * Null or an object with no keys counts as empty.
     */
    private boolean isEmptyObject(JSONObject object) {
        if (object == null){
            return true;
        }
        try {
            if (object.length() <= 0) {
                return  true;
            } else {
                return  false;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return  false;
        }
    }

    /**
     * Replaces every ".mp4" in the path, for example "/video/a/b.mp4" becomes "/video/a/b.emp4"; a
     * ".mp3" path is left as it is.
     */
    private String toEncryptedPath(String localDestPath) {
        return localDestPath.replace(".mp4", ".emp4");
    }

    private String  getResourceLocalPath(JSONObject node) {
        String localDestPath = "/video";

        try {
            String fileExtension = ".mp4";
            if (Boolean.valueOf(AppConfig.getInstance().get("ENCRYPTION_ENABLED")))
                fileExtension = ".emp4";

            String urlPath = getPathSuffix(node.getString("resourceurl").split("\\?")[0], 3);
            if (node.getString("filetype").equals("mp3") || node.getString("type").equals("Video")) {
                localDestPath = "/video/" + urlPath;
                if (fileExtension.equals(".emp4"))
                    localDestPath = toEncryptedPath(localDestPath);
            }
            else if (node.getString("filetype").equals("pdf")) {
                localDestPath = "/video/" + urlPath;
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("Exception in getResourceLocalPath\n message" + e.getMessage());
        }

        return localDestPath;
    }

    /**
     * Makes a blocking GET for the resource and returns the path of its file. The status is
     * compared as text, so both 200 and "200" are accepted. The "data" field holds an array as
     * text; the first element's videourl is read under "original" for PDFs and under
     * RESOURCE_FORMAT otherwise. Its query is dropped and the first three segments removed. Any
     * failure returns "".
     */
    private String getResourcePathFromUrl(String nid, String filetype) {
        try {
            String formatText = filetype.equals("pdf") ? "&format=original" : "&format=" + AppConfig.getInstance().get("RESOURCE_FORMAT");
            String response = SyncUtil.makeHttpGetCall(ApiUrls.downloadVideoUrl + "&nid=" + nid + formatText + "&auth="
                    + Boolean.valueOf(AppConfig.getInstance().get("AUTH_ENABLED")));
            JSONObject resData = new JSONObject(response);
            if (String.valueOf(resData.get("status")).equals("200")) {
                try {
                    String data = resData.getString("data");
                    return getPathSuffix(new JSONArray(data).getJSONObject(0).getJSONObject("videourl")
                            .getString(filetype.equals("pdf") ? "original" : AppConfig.getInstance().get("RESOURCE_FORMAT")).split("\\?")[0], 3);
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.error("resData : " + resData.getString("data"));
                    return "";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("url : getResourcePathFromUrl ");
        }
        return "";
    }

    /**
     * Logs and swallows failures, so the reference cleanup that processModifiedObject runs next
     * still happens.
     */
    private void removeObject(String objectType, String objectId){
        try{
            ObjectHandler.deleteObject(objectType, objectId);
        }
        catch(Exception e){
            e.printStackTrace();
            logger.error("Exception in removeObject\n message:" + e.getMessage());
        }
    }

    /**
     * Handles a "resourcecontent" event, which carries full metadata for single resources. For
     * each element it refreshes downloads, tracks HTML5 and SCORM versions, saves the object and
     * its captions, and may queue the main file. With DELETE_DOC_THROUGH_SYNC it may also delete
     * an uploaded document's file. Per-element failures are logged, and the event is removed after
     * the loop.
     */
    private void downloadPendingResourceContentMeta(JSONArray array, JSONObject pendingEventObject){
        try {
            for (int i = 0; i < array.length(); i++) {
                try {
                    JSONObject orgJsonObj = array.getJSONObject(i);

                    // orgObj is the stored version, read before the save further down, and null
                    // for a new resource. Several later branches use it to tell new resources from
                    // changed ones.
                    JSONObject orgObj = getObjectProperty(AppConfig.getInstance().get("OBJECT_VIDEO"), orgJsonObj.getString("nid"), "content");

                    if (orgObj != null) {
                        if (!(orgObj.isNull("thumbnail_id")) && !(orgObj.getString("thumbnail_id").equals(orgJsonObj.getString("thumbnail_id")))) {
                            deleteMetaImage(AppConfig.getInstance().get("OBJECT_VIDEO"), orgObj.getString("nid"));
                        }

                        String type = "video";
                        if (orgObj.getString("type").equals(AppConfig.getInstance().get("RESOURCE_TYPE_HTML")) || orgObj.getString("type").toLowerCase().indexOf("scorm") >= 0)
                            type = AppConfig.getInstance().get("ISAVAILABLE_HTML_TYPE");

                        JSONObject resourceDownloadStatus = new JSONObject(DownloadList.getDownloadStatus(orgObj.getString("nid"), orgObj.getString("youtube_id"), AppConfig.getInstance().get("RESOURCE_FORMAT"), AppConfig.getInstance().get("USER_PRODUCT_TYPE"), type));
                        boolean requestContains = SyncUtil.isFileAddedForDownload(orgObj.getString("nid"));
                        if (resourceDownloadStatus.getString("filestatus").equals("Available") && !requestContains) {
                            JSONObject resData = new JSONObject();

                            resData.put("objectid", orgObj.getString("nid"));
                            resData.put("objecttype", "resource");
                            resData.put("serverurl", AppConfig.getInstance().get("documentroot"));
                            resData.put("localurl", AppConfig.getInstance().get("documentroot"));
                            resData.put("message", "");
                            resData.put("sync", AppConfig.getInstance().get("FILE_DOWNLOAD_ASYNC"));
                            resData.put("expiryduration", "");
                            resData.put("onComplete", "");
                            resData.put("youtubeid", orgObj.getString("youtube_id"));
                            resData.put("format", AppConfig.getInstance().get("RESOURCE_FORMAT"));
                            resData.put("type", "content");
                            resData.put("remove_file_entry", "true");

                            SyncUtil.downloadFile(resData.toString());
                        }
                    }


                    if (array.getJSONObject(i) != null) {
                        if (!array.getJSONObject(i).isNull("filetype") && !array.getJSONObject(i).getString("filetype").equals("") && !array.getJSONObject(i).getString("filetype").equals("html") && array.getJSONObject(i).getString("url").indexOf("sites/default") > -1) {
                            String resourcePath = getResourcePathFromUrl(array.getJSONObject(i).getString("nid"), array.getJSONObject(i).getString("filetype"));
                            array.getJSONObject(i).put("url", resourcePath);
                        }


                        // For html5 or Scorm resources that are already stored, the stored
                        // youtube_id's version part is recorded under the resource nid in the
                        // "html5_changed_youtubeids" object.
                        if ((array.getJSONObject(i).getString("type").equalsIgnoreCase("html5") || array.getJSONObject(i).getString("type").startsWith("Scorm")) && orgObj!=null) {
                            JSONObject objJson ;
                            String contIntg = ObjectHandler.findObject("html5_changed_youtubeids");
                            if (contIntg!=null && contIntg.length()>0)
                                objJson = new JSONObject(contIntg);
                            else
                                objJson = new JSONObject();

                            if(orgObj.has("youtube_id")) {
                                String youtubeId = orgObj.getString("youtube_id");
                                // A youtube_id without "_" that equals the nid records "0";
                                // otherwise the part after the first "_" is recorded, so "123_4"
                                // gives "4". A value without "_" that differs from the nid throws,
                                // and the per-element catch logs it.
                                if (!youtubeId.contains("_") && youtubeId.equals(orgObj.getString("nid")))
                                    youtubeId = "0";
                                else
                                    youtubeId = youtubeId.split("_")[1];
                                objJson.put(array.getJSONObject(i).getString("nid"), youtubeId);
                            }
                            else{
                                logger.error("resource does not have youtube id " + orgObj.toString());
                            }

                            ObjectHandler.saveObject("html5", "html5_changed_youtubeids", "content", objJson.toString());
                        }

                        ObjectHandler.saveObject(AppConfig.getInstance().get("OBJECT_VIDEO"), array.getJSONObject(i).getString("nid"), "content", array.getJSONObject(i).toString());

                        // Only ".mp4" text triggers caption download here; other handlers also
                        // match ".m3u8".
                        if (array.getJSONObject(i).toString().contains(".mp4") && array.getJSONObject(i).has("captions")) {
                            try {
                                downloadContentSubtitleResource(array.getJSONObject(i).getJSONArray("captions"), null);
                            }
                            catch ( Exception e){
                                logger.error("Content does not have captions");
                                e.printStackTrace();
                            }
                        }
                        if (Boolean.valueOf(AppConfig.getInstance().get("DOWNLOAD_CONTENT_THROUGH_SYNC")) && !array.getJSONObject(i).getString("filetype").equals("html")) {
                            // A new resource is downloaded with action "created". A stored one
                            // whose file exists locally is downloaded as "modified" with the
                            // stored youtube_id, and a stored one with no local file is downloaded
                            // again as "created".
                            if(orgObj==null)
                                downloadResource(array.getJSONObject(i).getString("nid"), array.getJSONObject(i).getString("youtube_id"),"created", array.getJSONObject(i).getString("title") + " downloaded successfully", null, null,null, null);
                            else if(orgObj!=null){
                                if(FileManager.isFilePresent(getResourceLocalPath(orgObj)))
                                    downloadResource(array.getJSONObject(i).getString("nid"), orgObj.getString("youtube_id"),"modified", array.getJSONObject(i).getString("title") + " downloaded successfully", null, null,null, null);
                                else
                                    downloadResource(array.getJSONObject(i).getString("nid"), array.getJSONObject(i).getString("youtube_id"),"created", array.getJSONObject(i).getString("title") + " downloaded successfully", null, null,null, null);
                            }
                        }

                        String thumbnailId = null;
                        String filetype = null;

                        if (!array.getJSONObject(i).isNull("thumbnail_id"))
                            thumbnailId = array.getJSONObject(i).getString("thumbnail_id");

                        if (!array.getJSONObject(i).isNull("filetype"))
                            filetype = array.getJSONObject(i).getString("filetype");
                        downloadResourcePoster(array.getJSONObject(i).getString("nid"), AppConfig.getInstance().get("OBJECT_PRESET"), AppConfig.getInstance().get("FILE_DOWNLOAD_ASYNC"), thumbnailId, array.getJSONObject(i).getString("thumbnail_filename"), filetype);
                    }
                    // Deletes the local file of a stored "Document" whose source is "Upload" when
                    // DELETE_DOC_THROUGH_SYNC is "true". An empty or missing url is logged and
                    // nothing is deleted.
                    if (Boolean.valueOf(AppConfig.getInstance().get("DELETE_DOC_THROUGH_SYNC"))) {
                        if (orgObj != null && orgObj.has("type") && orgObj.getString("type").equals("Document") && orgObj.getString("source").equals("Upload")) {
                            if (orgObj.has("url") && !orgObj.isNull("url") && orgObj.getString("url").length() > 0)
                                FileManager.deleteFileFromDocRoot(orgObj.getString("nid"));
                            else {
                                String logMessage = "empty url for delete - downloadPendingResourceContentMeta\n data = " + array.getJSONObject(i).toString();
                                logger.error(logMessage);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    String logMessage = "FOR LOOP : method - downloadPendingResourceContentMeta\n data = " + array.getJSONObject(i).toString() + "\n message:" + e.getMessage();
                    logger.error(logMessage);
                }
            }
            removePendingEvent(pendingEventObject.getString("id"));
        }
        catch(Exception e) {
            e.printStackTrace();
            logger.error("Exception in downloadPendingResourceContentMeta\n message:" + e.getMessage());
        }
    }

    /**
     * Stores each FAQ by nid. A failed save is logged and the loop continues; the event is removed
     * afterwards.
     */
    private void downloadPendingFaqs(JSONArray objectData, JSONObject pendingEventObject){
        try {
            for (int i = 0; i < objectData.length(); i++) {
                JSONObject faq = objectData.getJSONObject(i);

                if (faq != null) {
                    try {
                        ObjectHandler.saveObject("faq", faq.getString("nid"), "content", faq.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                        String logMessage = "FOR LOOP : method - downloadPendingFAQ\n nid - " + faq.getString("nid") + " data = " + faq.toString();
                        logger.error(logMessage);
                    }
                }
            }
            removePendingEvent(pendingEventObject.getString("id"));
        }
        catch(Exception e) {
            e.printStackTrace();
            logger.error("Exception in downloadPendingFAQ\n message:" + e.getMessage());
        }
    }

    /**
     * The "quiz-<id>" key routes to downloadPendingQuizzes.
     */
    private void downloadQuizAsync(String id,String changed) {
        try {
            long dt = new Date().getTime();
            FormHandler.queueDownload(ApiUrls.getQuizFromIdUrl + "&nid=" + id + "&t=" + dt,"quiz-" + id);

        } catch (Exception e) {
            e.printStackTrace();
            logger.error("Exception in syncdownloadQuiz message" + e.getMessage());
        }
    }

    /**
     * Queues the metadata request for one resource-like object and picks the key by type:
     * OBJECT_VIDEO gives "resourcecontent-<nid>", books "book-<nid>", support docs
     * "supportdoc-<nid>", subtitles "contentSubtitle-<nid>". The preset value is used as part of
     * the endpoint name "/api/get<preset>fromid".
     */
    private void downloadSingleResourceMeta(String nid, String changed, String type) {
            try {
                String preset;
                long dt = new Date().getTime();
                String id = "";
                preset = AppConfig.getInstance().get("OBJECT_VIDEO");
                if (type.equals(AppConfig.getInstance().get("OBJECT_VIDEO")))
                    id = "resourcecontent-" + nid;
                else if(type.equals(bookType))
                    id = "book-" + nid;
                else if(type.equals(supportDocsType))
                    id = "supportdoc-" + nid;
                else if(type.equals(AppConfig.getInstance().get("CONTENT_SUBTITLE"))){
                    preset = AppConfig.getInstance().get("CLIPPING_CAPTION_API");
                    id = "contentSubtitle-" + nid;
                }

                if (type == AppConfig.getInstance().get("OBJECT_VIDEO") && Boolean.valueOf(AppConfig.getInstance().get("VIDEO_INDEX_ENABLED"))) {
                    String videoIndexId = "videoindex-" + nid;
                    FormHandler.queueDownload(ApiUrls.getVideoIndexUrl + "&nid=" + nid + "&ts=" + dt,videoIndexId);
                }

                // A type that matches none of the branches leaves id as "", so the request is
                // queued under an empty key.
                FormHandler.queueDownload(AppConfig.getInstance().get("PORTALDOMAIN") + "/api/get" + preset + "fromid?nid=" + nid + "&preset=" + AppConfig.getInstance().get("OBJECT_PRESET")
                + "&changed=" + changed +"&version="+AppConfig.getInstance().get("API_VERSION")+ "&format="+AppConfig.getInstance().get("RESOURCE_FORMAT") , id);
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("Exception in downloadSingleResourceMeta message" + e.getMessage());
            }
    }

    /**
     * Deletes the document-root file of a resource when a stored object for it can be read. The
     * store to read is chosen by type, and support docs are the default.
     */
    private void deleteResource(String nid, String type) {
        try {
            String contentFile;
            String objParam = supportDocsType;
            if (type.equals(AppConfig.getInstance().get("OBJECT_VIDEO"))) {
                objParam = AppConfig.getInstance().get("OBJECT_VIDEO");
            } else if (type.equals(AppConfig.getInstance().get("CONTENT_SUBTITLE"))) {
                objParam = AppConfig.getInstance().get("CONTENT_SUBTITLE");
            } else if (type.equals(bookType)) {
                objParam = bookType;
            }

            contentFile = ObjectHandler.getObjectProperty(objParam, nid, "content");

            JSONObject fileObject = null;
            if (!contentFile.equals(""))
                fileObject = new JSONObject(contentFile);

            if (fileObject != null) {
                FileManager.deleteFileFromDocRoot(nid);
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("Exception in deleteResource message" + e.getMessage());
        }
    }

    /**
     * Used to strip scheme and host from URLs by starting at index 3.
     */
    public String getPathSuffix(String path, int startIndex) {
        // joins the path segments from startIndex on, each prefixed with "/"
        String[] parts = path.split("/");
        String suffix = "";
        // For example, "a/b/c/d/e" with startIndex 3 gives "/d/e". A path that starts with "/",
        // such as "/x/y", splits into "", "x", "y" and gives "". When startIndex is at or past the
        // number of parts, the result is "".
        for (; startIndex < parts.length; startIndex++) {
            suffix = suffix + "/" + parts[startIndex];
        }
        return suffix;
    }

    /**
     * Reads a stored object and parses it. A null nid returns an empty object, not null. Empty or
     * null content returns null, and a parse failure is logged and returns null. Callers test for
     * absence with a null check or with isEmptyObject.
     */
    public JSONObject getObjectProperty(String prefname, String nid, String filetype) {
        JSONObject fileObject = null;
        try {
            if(nid != null) {
                String contentFile = ObjectHandler.getObjectProperty(prefname, nid, filetype);

                if (contentFile != null && contentFile.length() > 0)
                    fileObject = new JSONObject(contentFile);
            }
            else{
                fileObject = new JSONObject();
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("Exception in getObjectProperty\n message:" + e.getMessage());
        }
        return fileObject;
    }

    /**
     * ArrayList.toString joins the entries with ", " inside brackets, so two buffered entries are
     * sent as "[{...}, {...}]", a JSON array. If addRelations throws, clear is skipped and those
     * entries are sent again with the next flush.
     */
    public void flushPendingRelations() {
        if (pendingAddRelations.size() > 0) {
            ObjectHandler.addRelations(pendingAddRelations.toString());
            pendingAddRelations.clear();
        }
    }

    /**
     * The "<chapterType>order-<fileId>" key routes to downloadPendingChapters, which saves
     * chapters with their order.
     */
    private void downloadChaptersForCourseWithOrderAsync(String fileId) {
        try {
            long dt = (new Date().getTime());
            FormHandler.queueDownload(ApiUrls.getChaptersForCourseUrl + "&nid=" + fileId + "&preset=" + AppConfig.getInstance().get("OBJECT_PRESET") + "&ts=" + dt,chapterType + "order-" + fileId);
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("Exception in downloadChaptersForCourseWithOrderAsync message" + e.getMessage());
        }
    }
    /**
     * The "resourcesforchapter-<nid>" key routes to downloadPendingResourcesForChapters with nid
     * as the chapter.
     */
    private void downloadResourcesForChapterAsync(String nid){
        try {
            long dt = new Date().getTime();
            FormHandler.queueDownload(ApiUrls.getVideosForChapterUrl + "&nid=" + nid + "&preset=" + AppConfig.getInstance().get("OBJECT_PRESET") +"&format="+AppConfig.getInstance().get("RESOURCE_FORMAT")+ "&ts=" + dt,"resourcesforchapter-"+nid);
        }
        catch(Exception e) {
            e.printStackTrace();
            logger.error("Exception in downloadResourcesForChapterAsync message" + e.getMessage());

        }
    }
    /**
     * Buffers removal of every pair from the two arrays, the counterpart of addManyToManyRelation;
     * flushRemovedRelations sends them.
     */
    private void removeManyToManyRelation(String mainETName, JSONArray mainEIList, String mainALName, JSONArray mainALIds) {
        try {
            for (int i = 0; i < mainEIList.length(); i++) {
                for (int j = 0; j < mainALIds.length(); j++) {
                    try {
                        pendingRemoveRelations.add("{\"objecttype\":\"" + mainETName + "\",\"objectid\":\"" + mainEIList.getString(i) + "\",\"relobjecttype\":\"" + mainALName + "\",\"relobjectid\":\"" + mainALIds.getString(j)+"\"}");
                    } catch (Exception e) {
                        e.printStackTrace();
                        logger.error("FOR LOOP : method - removeManyToManyRelation\n " + "data = " +mainALIds.getString(i) + "  " + e.getMessage());
                    }
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            logger.error("Exception in removeManyToManyRelation\n message:" + e.getMessage());
        }
    }

    private void flushRemovedRelations(){
        if(pendingRemoveRelations.size()>0) {
            ObjectHandler.removeRelations(pendingRemoveRelations.toString());
            pendingRemoveRelations.clear();
        }
    }

    /**
     * Replaces each folder object. The event is not removed here; the "folder" branch of
     * dispatchSyncEvent removes it after also deleting the first folder's local path.
     */
    private void downloadModifiedFolders(JSONArray array, JSONObject pendingEventObject) {
        for(int i=0; i<array.length(); i++) {
            try {
                JSONObject fileObject = array.getJSONObject(i);
                if (fileObject != null) {
                    ObjectHandler.deleteObject("folder", fileObject.getString("nid"));
                    ObjectHandler.saveObject("folder", fileObject.getString("nid"), "content", fileObject.toString());
                }
            } catch(Exception e) {
                e.printStackTrace();
                String logMessage = null;
                try {
                     logMessage = "FOR LOOP : method - downloadModifiedFolder\n data = " + array.getJSONObject(i).toString();
                }
                catch (JSONException e1){
                    logger.error(e.getMessage());
                }
                logger.error(logMessage + "  " + e.getMessage());
            }
        }
    }

    /**
     * Only the first element is stored. With LIMIT_BOOTSTRAP its description is dropped first, and
     * it is linked from the OBJECT_VIDEO object in "clipping_nid". The event is removed even when
     * storing fails, because the removal comes after the inner try.
     */
    private void downloadPendingVideoIndex(JSONArray array, JSONObject pendingEventObject){
        try {
            try {
                array.toString();
                if (array.length() > 0) {
                    JSONObject indexObject = array.getJSONObject(0);
                    if (!indexObject.isNull("nid")) {
                        if(Boolean.valueOf(AppConfig.getInstance().get("LIMIT_BOOTSTRAP"))){
                            indexObject.remove("description");
                        }
                        ObjectHandler.saveObject(AppConfig.getInstance().get("OBJECT_VIDEO_INDEX"), indexObject.getString("nid"), "content", indexObject.toString());
                        ObjectHandler.addRelation(AppConfig.getInstance().get("OBJECT_VIDEO"), indexObject.getString("clipping_nid"), AppConfig.getInstance().get("OBJECT_VIDEO_INDEX"), indexObject.getString("nid"), "");
                    }
                }

            }
            catch (Exception e) {
                e.printStackTrace();
                String logMessage = "FOR LOOP : method - downloadPendingVideoIndex\n data = " + array.toString()+ "\n message:" + e.getMessage();

                logger.error(logMessage);
            }
            removePendingEvent(pendingEventObject.getString("id"));
        }
        catch (Exception e){
            e.printStackTrace();
            logger.error("Exception in downloadPendingVideoIndex\n message:"+ e.getMessage());
        }


    }

    /**
     * The "folder-<id>" key routes back to the folder branch of dispatchSyncEvent.
     */
    public void downloadSingleFolder(String id,String changed) {
        try{
        FormHandler.queueDownload(ApiUrls.getFolderFromIdUrl + "&nid=" + id + "&changed=" + changed +"&version="+AppConfig.getInstance().get("API_VERSION") ,"folder-" + id);
        }catch(Exception e) {
            e.printStackTrace();
            logger.error("Exception in downloadSingleFolder message" + e.getMessage());
        }
    }

    /**
     * Queues the request for one category, sending an empty uid and every stored user id as a
     * list. For example, ids ["4","9"] give "&uid=&userids=4,9", and no ids give "&uid=&userids=".
     */
    private void downloadSingleCategory(String nid, String changed) {
        try {
            String[] userIds = ObjectHandler.getUserIds();
            StringBuilder userParam = new StringBuilder();
            userParam.append("&uid=").append("&userids=");

            for (int i = 0; i < userIds.length; i++) {
                userParam.append(userIds[i]);
                if(i<userIds.length-1)
                    userParam.append(",");

            }

            String metaSyncString = AppConfig.getInstance().get("metasync");

            if(metaSyncString==null || metaSyncString.length()==0)
                metaSyncString = "false";

            FormHandler.queueDownload(ApiUrls.getCategoryFromIdUrl + "&nid=" + nid + "&metasync=" + metaSyncString + "&preset=" + AppConfig.getInstance().get("OBJECT_PRESET")
                    + "&changed=" + changed + userParam.toString()+ "&version="+AppConfig.getInstance().get("API_VERSION") ,categoryType + "-" + nid);
        }catch(Exception e) {
            e.printStackTrace();
            logger.error("Exception in downloadSingleCategory message" + e.getMessage());
        }
    }

    /**
     * Deletes the local thumbnail recorded in the stored object. Callers run this before saving
     * the incoming metadata, so the path is the old one. The stored filename must contain '?';
     * without one, substring throws and the catch logs it.
     */
    public void deleteMetaImage(String objectType, String objectId){
        try{

            String metaFile = ObjectHandler.getObjectProperty(objectType, objectId, "content");
            JSONObject orgJsonObj = new JSONObject(metaFile);
            if(!orgJsonObj.isNull("thumbnail_filename")){
                String urlpath = getPathSuffix(orgJsonObj.getString("thumbnail_filename"), 3);

                urlpath = urlpath.substring(0, urlpath.indexOf('?'));

                // A file is deleted only if its path has no ".." segment, it exists, and it is not
                // the documentroot value itself.
                if (isWithinDocumentRoot(urlpath) && FileManager.isFilePresent(urlpath) && !urlpath.equals(AppConfig.getInstance().get("documentroot")) && !urlpath.equals("OBJECT_RESOURCE_FOLDER")){
                    FileManager.deleteLocalFile(urlpath);

                }

            }
        }catch(Exception e) {
             e.printStackTrace();
            logger.error("Error deleting metaImage. "+e.getMessage());
        }
    }

    /**
     * Saves chapters from a "<chapterType>order" event and rebuilds their relations. The removals
     * are sent before the additions. That order matters: the category to course pairs are both
     * queued for removal and re-added, and the reverse order would remove the pairs just added.
     * The event is removed after the loop.
     */
    public void downloadPendingChapters(JSONArray array, JSONObject pendingEventObject) {
        try {
            for (int i = 0; i < array.length(); i++) {
                try {
                    JSONObject orgObj = getObjectProperty(chapterType, array.getJSONObject(i).getString("nid"), "content");

                    if (array.get(i) != null) {
                        ObjectHandler.saveObject(chapterType, array.getJSONObject(i).getString("nid"), "content", array.getJSONObject(i).toString());
                        JSONArray groups = new JSONArray();
                        ObjectHandler.clearRelations(AppConfig.getInstance().get("OBJECT_GROUP"), array.getJSONObject(i).getString("nid"), chapterType);
                        ObjectHandler.clearRelations(courseType, array.getJSONObject(i).getString("nid"), chapterType);
                        removeManyToManyRelation(categoryType, array.getJSONObject(i).getJSONArray(categoryType), courseType, array.getJSONObject(i).getJSONArray(courseType));
                        ObjectHandler.clearRelatedObjects(chapterType, array.getJSONObject(i).getString("nid"), AppConfig.getInstance().get("OBJECT_VIDEO"));

                        if (orgObj != null) {
                            if (!orgObj.isNull("thumbnail_id") && !orgObj.getString("thumbnail_id").equals(array.getJSONObject(i).getString("thumbnail_id"))) {
                                deleteMetaImage(chapterType, orgObj.getString("nid"));
                            }
                        }

                        flushRemovedRelations();

                        if (array.getJSONObject(i).has("group"))
                            groups = array.getJSONObject(i).getJSONArray("group");
                        // The same position, for example "2" for the second chapter, is used as
                        // the offset in both the group and the course relations.
                        addOrderedManyToOneRelation(AppConfig.getInstance().get("OBJECT_GROUP"), groups, chapterType, array.getJSONObject(i).getString("nid"),true, String.valueOf(i+1));
                        addOrderedManyToOneRelation(courseType, array.getJSONObject(i).getJSONArray(courseType), chapterType, array.getJSONObject(i).getString("nid"),true, String.valueOf(i+1));
                        addManyToManyRelation(categoryType, array.getJSONObject(i).getJSONArray(categoryType), courseType, array.getJSONObject(i).getJSONArray(courseType));
                        // Resources listed under the OBJECT_VIDEO key are linked to the chapter
                        // without an offset.
                        addOneToManyRelation(chapterType, array.getJSONObject(i).getString("nid"), AppConfig.getInstance().get("OBJECT_VIDEO"), array.getJSONObject(i).getJSONArray(AppConfig.getInstance().get("OBJECT_VIDEO")),false);

                        flushPendingRelations();
                        downloadImage(array.getJSONObject(i).getString("nid"), array.getJSONObject(i).getString("thumbnail_filename"), AppConfig.getInstance().get("OBJECT_PRESET"), AppConfig.getInstance().get("FILE_DOWNLOAD_ASYNC"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    String logMessage = "FOR LOOP : method - downloadPendingChaptersforCourse\n data = " + array.getJSONObject(i) + "\n message:" + e.getMessage();
                    logger.error(logMessage);
                }
            }
            removePendingEvent(pendingEventObject.getString("id"));
        }
        catch(Exception e) {
            e.printStackTrace();
            logger.error("Exception in downloadPendingChaptersforCourse\n message:" + e.getMessage());
        }
    }
    /**
     * Stores each quiz from a "quiz-<id>" event and rebuilds its group and subject links with
     * direct addRelation calls. There is no per-quiz try, so a failure such as a subject that is
     * not stored ends the loop and skips the event removal.
     */
    private void downloadPendingQuizzes(JSONArray array, JSONObject pendingEventObject){
        try{
            for(int i =0 ; i<array.length(); i++) {
                JSONObject Quiz = array.getJSONObject(i);
                JSONObject resourceDownloadStatus = new JSONObject(DownloadList.getDownloadStatus(Quiz.getString("nid"), Quiz.getString("changed"),AppConfig.getInstance().get("RESOURCE_FORMAT"),AppConfig.getInstance().get("USER_PRODUCT_TYPE"),"quiz"));
                boolean requestContains = SyncUtil.isFileAddedForDownload(Quiz.getString("nid"));
                if (resourceDownloadStatus.getString("filestatus").equals("Available") && !requestContains) {
                    JSONObject resData = new JSONObject();

                    resData.put("objectid", Quiz.getString("nid"));
                    resData.put("objecttype", "resource");
                    resData.put("serverurl", AppConfig.getInstance().get("documentroot"));
                    resData.put("localurl", AppConfig.getInstance().get("documentroot"));
                    resData.put("message", "");
                    resData.put("sync", AppConfig.getInstance().get("FILE_DOWNLOAD_ASYNC"));
                    resData.put("expiryduration", "");
                    resData.put("onComplete", "");
                    resData.put("youtubeid", Quiz.getString("changed"));
                    resData.put("format", AppConfig.getInstance().get("RESOURCE_FORMAT"));
                    resData.put("type", "content");
                    resData.put("remove_file_entry", "true");

                    SyncUtil.downloadFile(resData.toString());

                }
                ObjectHandler.saveObject(quizType, array.getJSONObject(i).getString("nid"), "content", array.getJSONObject(i).toString());
                if (array.getJSONObject(i).has("groups")) {
                    // A "groups" value of [] has the text "[]", which passes the length check; the
                    // loop below then adds nothing, but the old group links are still cleared.
                    String group = array.getJSONObject(i).get("groups").toString();

                    if (group != null && group.length() > 0) {
                        JSONArray groups = array.getJSONObject(i).getJSONArray("groups");

                        ObjectHandler.clearRelations(AppConfig.getInstance().get("OBJECT_GROUP"), array.getJSONObject(i).getString("nid"), quizType);
                        for (int k = 0; k < groups.length(); k++) {
                            ObjectHandler.addRelation(AppConfig.getInstance().get("OBJECT_GROUP"), groups.getString(k), quizType, array.getJSONObject(i).getString("nid"), "");
                        }
                    }
                }
                JSONArray subjects;
                if (array.getJSONObject(i).has("subject"))
                    subjects = array.getJSONObject(i).getJSONArray("subject");
                else
                    subjects = new JSONArray();

                ObjectHandler.clearRelations(categoryType, array.getJSONObject(i).getString("nid"), quizType);
                for (int j = 0; j < subjects.length(); j++) {
                    // Subjects are looked up in the category store, and the relation uses the nid
                    // of the object that is found.
                    JSONObject subject = ObjectHandler.lookupObject(categoryType, subjects.getString(j));
                    ObjectHandler.addRelation(categoryType, subject.getString("nid"), quizType, array.getJSONObject(i).getString("nid"), "");
                }
            }
            removePendingEvent(pendingEventObject.getString("id"));
        }
        catch(Exception e) {
            e.printStackTrace();
            logger.error("Exception in syncdownloadQuiz message" + e.getMessage());
        }
    }

   /**
    * Each change is handled by processModifiedObject, and the last one also removes the event and
    * re-registers the polling job. An empty array only removes the event, so the job keeps its old
    * timestamp.
    */
   public void downloadModifiedObjects(JSONArray array, JSONObject pendingEventObject, String ts) {
       try{
           for (int i = 0; i < array.length(); i++) {
               processModifiedObject(pendingEventObject, array, i, ts);
           }
           if (array.length() == 0){
               removePendingEvent(pendingEventObject.getString("id"));
           }
       }
       catch (Exception e){
           e.printStackTrace();
           logger.error("Exception in downloadModifiedObjects\n message:" + e.getMessage());

       }
    }

    /**
     * Acts on one change record by type and operation. For most types, "created" or "modified"
     * with "offline" missing or not "0" queues a fresh download, and "offline" equal to "0" or a
     * "delete" removes the local object. Batch schedules and test collections check for "deleted"
     * instead. The polling job is refreshed after the last record, even if this one failed.
     */
    private void processModifiedObject(JSONObject pendingEventObject, JSONArray array, int i, String ts) {
       try {
           JSONObject object = array.getJSONObject(i);
           String type = object.getString("type");
           // Categories are matched against OBJECT_CATEGORY_TYPE from config, not against the
           // categoryType field.
           if (type.equals(AppConfig.getInstance().get("OBJECT_CATEGORY_TYPE"))) {
               if (object.getString("operation").equals("modified") || object.getString("operation").equals("created"))
                   downloadSingleCategory(object.getString("nid"), object.getString("changed"));
               else if (object.getString("operation").equals("delete")) {
                   ObjectHandler.deleteObject(categoryType, object.getString("nid"));
                   ObjectHandler.removeObjectReferences(object.getString("nid"), "subject");
               }
           } else if (type.equals(courseType)) {
               // For example, "modified" with offline "1" or with no offline key downloads the
               // course, while "modified" with offline "0" goes to the removal branch below.
               if ((object.getString("operation").equals("modified") || object.getString("operation").equals("created")) && (object.isNull("offline") || !object.getString("offline").equals("0"))) {
                   if (Boolean.valueOf(AppConfig.getInstance().get("CHAPTER_ORDER_REQUIRED"))) {
                       if (object.getString("operation").equals("created")) {
                           downloadSingleCourse(object.getString("nid"), object.getString("changed"), true);
                       } else if (object.getString("operation").equals("modified")) {
                           downloadSingleCourse(object.getString("nid"), object.getString("changed"), false);
                       }
                   } else
                       downloadSingleCourse(object.getString("nid"), object.getString("changed"), false);
               } else if ((object.isNull("offline") || object.getString("offline").equals("0") || object.getString("operation").equals("delete"))) {
                   if (Boolean.valueOf(AppConfig.getInstance().get("CHAPTER_ORDER_REQUIRED"))) {
                       // Under CHAPTER_ORDER_REQUIRED, the category course lists are requested
                       // again for every group and category pair of the stored course before it is
                       // deleted. When no course is stored, nothing is deleted here, but the
                       // reference removal below still runs.
                       JSONObject courseObject = getObjectProperty(courseType, object.getString("nid"), "content");
                       if (courseObject != null) {
                           JSONArray groupsArray = courseObject.getJSONArray(AppConfig.getInstance().get("OBJECT_GROUP"));
                           JSONArray categories = courseObject.getJSONArray(categoryType);
                           for (int j = 0; j < groupsArray.length(); j++) {
                               for(int k = 0; k < categories.length(); k++){
                                downloadCoursesForCategoryAsync( categories.getString(k), groupsArray.getString(j), object.getString("changed") );
                               }
                            }
                           ObjectHandler.deleteObject(courseType, object.getString("nid"));
                      }
                  } else
                      ObjectHandler.deleteObject(courseType, object.getString("nid"));
                    ObjectHandler.removeObjectReferences(object.getString("nid"), "course");
               }
           } else if (type.equals(chapterType)) {
               if ((object.getString("operation").equals("modified") || object.getString("operation").equals("created")) && (object.isNull("offline") || !object.getString("offline").equals("0"))) {
                   downloadSingleChapter(object.getString("nid"), object.getString("changed"));
               } else if (object.isNull("offline") || object.getString("offline").equals("0") || object.getString("operation").equals("delete")) {
                   removeObject(chapterType, object.getString("nid"));
                   ObjectHandler.removeObjectReferences(object.getString("nid"), "chapter");
               }
           } else if (type.equals(AppConfig.getInstance().get("OBJECT_VIDEO"))) {
               if ((object.getString("operation").equals("modified") || object.getString("operation").equals("created")) && (object.isNull("offline") || !object.getString("offline").equals("0"))) {
                   String contentType = AppConfig.getInstance().get("OBJECT_VIDEO");
                   // "content_type" picks the store: "supporting doc" leads to support docs,
                   // "ebook" to books, and anything else to OBJECT_VIDEO.
                   // downloadSingleResourceMeta then keys the request to match.
                   if (object.has("content_type") && object.getString("content_type").indexOf("supporting doc") >= 0)
                       contentType = supportDocsType;
                   else if (object.has("content_type") && object.getString("content_type").indexOf("ebook") >= 0)
                       contentType = bookType;

                   downloadSingleResourceMeta(object.getString("nid"), object.getString("changed"), contentType);
               } else if (object.isNull("offline") || object.getString("offline").equals("0") || object.getString("operation").equals("delete")) {
                   // The store holding the nid decides what to remove. Support docs and
                   // OBJECT_VIDEO resources also lose their "resource" references; OBJECT_VIDEO
                   // resources also have their file deleted.
                   String currentObjType = ObjectHandler.getObjectType(object.getString("nid"));
                   if (currentObjType != "") {
                       if (currentObjType.equals(supportDocsType)) {
                           removeObject(supportDocsType, object.getString("nid"));
                           ObjectHandler.removeObjectReferences(object.getString("nid"), "resource");
                       } else if (currentObjType.equals(bookType)) {
                           removeObject(bookType, object.getString("nid"));
                       } else {
                           removeObject(AppConfig.getInstance().get("OBJECT_VIDEO"), object.getString("nid"));
                           ObjectHandler.removeObjectReferences(object.getString("nid"), "resource");
                           deleteResource(object.getString("nid"), AppConfig.getInstance().get("OBJECT_VIDEO"));
                       }
                   }
               }
           } else if (type.equals("faq")) {
               // faq changes need no handling here
           } else if (type.equals(AppConfig.getInstance().get("CONTENT_SUBTITLE"))) {
               if ((object.getString("operation").equals("modified") || object.getString("operation").equals("created")) && (object.isNull("offline") || !object.getString("offline").equals("0"))) {
                   String contentType = AppConfig.getInstance().get("CONTENT_SUBTITLE");
                   downloadSingleResourceMeta(object.getString("nid"), object.getString("changed"), contentType);
               } else if (object.isNull("offline") || object.getString("offline").equals("0") || object.getString("operation").equals("delete")) {
                   String currentObjType = ObjectHandler.getObjectType(object.getString("nid"));
                   if (currentObjType != "") {
                       removeObject(AppConfig.getInstance().get("CONTENT_SUBTITLE"), object.getString("nid"));
                       deleteResource(object.getString("nid"), AppConfig.getInstance().get("CONTENT_SUBTITLE"));
                   }
               }
           } else if (type.equals("quiz")) {
               if ((object.getString("operation").equals("modified") || object.getString("operation").equals("created")) && (object.isNull("offline") || !object.getString("offline").equals("0"))) {
                   downloadQuizAsync(object.getString("nid"), object.getString("changed"));

               } else if (object.getString("operation").equals("modified") && !object.isNull("offline") && object.getString("offline").equals("0") || object.getString("operation").equals("delete")) {
                   removeObject("quiz", object.getString("nid"));
               }
           } else if (type.equals("product")) {
               // Products are fetched again only when the changed product is already among the
               // user's stored products. If nothing is stored, parsing "" throws and the catch
               // logs it.
               String userProductJson = getUserProducts(userId);
               JSONArray products = new JSONArray(userProductJson);
               boolean add = false;
               if (products.length() > 0) {
                   for (int k = 0; k < products.length(); k++) {
                       if (products.getJSONObject(k).getString("nid").equals(object.getString("nid"))) {
                           add = true;
                           break;
                       }
                   }
               }
               if (add == true && (object.getString("operation").equals("modified") || object.getString("operation").equals("created"))) {
                   downloadUserProducts();
               }
           } else if (type.equals("folder")) {
               if (object.getString("operation").equals("modified") || object.getString("operation").equals("created")) {
                   downloadSingleFolder(object.getString("nid"), object.getString("changed"));
                   // The download is queued before the stored folder is read, so the path deleted
                   // belongs to the old folder, which stays stored until the new data arrives.
                   if (object.getString("operation").equals("modified") && object != null) {
                       JSONObject fileObject = getObjectProperty("folder", object.getString("nid"), "content");
                       if (fileObject != null) {
                           deleteModifiedFolder(fileObject);
                       }
                   }
               } else if (object.getString("operation").equals("delete") && object != null) {
                   JSONObject fileObject = getObjectProperty("folder", object.getString("nid"), "content");
                   removeObject("folder", object.getString("nid"));
                   if (fileObject != null) {
                       deleteModifiedFolder(fileObject);
                   }
               }
           } else if (type.equals("command")) {
               VideoViewHistorySync.onModifiedContent(object.toString());
           } else if (type.equals("batch_schedule")) {
               // Download batch schedule when created or modified
               if(object.getString("operation").equals("modified") || object.getString("operation").equals("created")){
                   downloadBatchScheduleAsync(object.getString("nid"), object.getString("changed"));
               }
               // Delete batch schedule if deleted
               else if (object.getString("operation").equals("deleted")) {
                   ObjectHandler.deleteObject(batchScheduleType, object.getString("nid"));
                   ObjectHandler.clearRelations(AppConfig.getInstance().get("OBJECT_GROUP"), object.getString("nid"), batchScheduleType);
               }
           } else if (type.equals("test_collection")) {
               // Download collection when created or modified
               if (object.getString("operation").equals("modified") || object.getString("operation").equals("created")) {
                   downloadTestCollectionAsync(object.getString("nid"), object.getString("changed"));
               } else if (object.getString("operation").equals("deleted")) {
                   ObjectHandler.deleteObject("test_collection", object.getString("nid"));
                   ObjectHandler.clearRelations(AppConfig.getInstance().get("OBJECT_GROUP"), object.getString("nid"), "test_collection");
                   ObjectHandler.clearRelatedObjects("test_collection", object.getString("nid"), "quiz");
               }
           }
       }
        catch(Exception e){
            e.printStackTrace();
            logger.error("Error in objectsModifiedTimeOut " + e.getMessage());
        }
       // Runs after the try so that a failing last record still removes the event and moves the
       // polling timestamp forward.
       if (i == array.length() - 1) {
           refreshModifiedObjects(pendingEventObject, array);
       }
    }
    /**
     * The "test_collection-<nid>" key routes to downloadTestCollections.
     */
    private void downloadTestCollectionAsync(String nid, String changed){
        try {
            FormHandler.queueDownload(AppConfig.getInstance().get("PORTALDOMAIN") + "/api/gettest_collectionbyid?nid=" + nid + "&preset=" + AppConfig.getInstance().get("OBJECT_PRESET") + "&changed=" + changed + "&version="
                    + AppConfig.getInstance().get("API_VERSION") + "&auth=true", "test_collection-" + nid);
        }
        catch (Exception e){
            LogHolder.getLogger().getLogger().error("addBatchScheduleForDownload: nid: " + nid + " Error: " + e.getMessage());
        }
    }
    /**
     * The "<batchScheduleType>-<nid>" key routes to saveBatchSchedule.
     */
    private void downloadBatchScheduleAsync(String nid, String changed){

        try {
            FormHandler.queueDownload(ApiUrls.getBatchScheduleByIdUrl + "&nid=" + nid + "&preset=" + AppConfig.getInstance().get("OBJECT_PRESET") + "&auth=true"+ "&changed=" + changed +"&version="+AppConfig.getInstance().get("API_VERSION"), batchScheduleType + "-" + nid);
        }
        catch (Exception e){
            LogHolder.getLogger().getLogger().error("addBatchScheduleForDownload: nid: " + nid + " Error: " + e.getMessage());
        }
    }
    /**
     * Stores each group object by nid; a failed element is logged and the rest are still stored.
     */
    private void saveGroupMeta(JSONArray groupsArray) {
        if(groupsArray != null && groupsArray.length() != 0){
            for(int i=0; i<groupsArray.length(); i++){
                try{
                    String nid = groupsArray.getJSONObject(i).getString("nid");
                    ObjectHandler.saveObject(AppConfig.getInstance().get("OBJECT_GROUP"), nid, "content", groupsArray.getJSONObject(i).toString());
                }
                catch (Exception e){
                    e.printStackTrace();
                    logger.error("saveGroupMeta: " + e.getMessage());
                }
            }
        }
        return;
    }


    /**
     * Deletes the local directory or file named by the folder's "path" when it is present,
     * non-empty, free of ".." segments, and exists.
     */
    public void deleteModifiedFolder(JSONObject orgJsonObj) {
        try {
            if (orgJsonObj.has("path") && !orgJsonObj.get("path").equals("")) {
                String path = orgJsonObj.getString("path");
                if (isWithinDocumentRoot(path) && FileManager.isFilePresent(path)) {
                    FileManager.deleteLocalFile(path);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            logger.error("Exception in deleteModifiedFolder\n message:" + e.getMessage());
        }
    }

    /**
     * Reads the "group" array. A missing key or a value that is not an array gives an empty array,
     * and a stack trace is logged.
     */
    private JSONArray getCategoryGroups(JSONObject pendingEventData){
        JSONArray groups;
        try{
            groups = pendingEventData.getJSONArray("group");
        }
        catch (Exception e){
            e.printStackTrace();
            logger.error("Exception in getCategoryGroups\n message:" + e.getMessage());
            groups = new JSONArray();
        }
        return groups;
    }

    /**
     * The "product-<userId>" key routes to downloadPendingUserProducts.
     */
    private void downloadUserProducts() {
        try {
            FormHandler.queueDownload(ApiUrls.getUserProductsPortalUrl + "&uid=" + userId,"product-"+userId);
        }
        catch(Exception e) {
            e.printStackTrace();
            logger.error("Exception in downloadUserProducts message" + e.getMessage());
        }
    }

    /**
     * Returns the stored product list text, or "" when it is missing or the read fails.
     */
    private  String getUserProducts(String userid){
        String json = "";
        try {
            json = ObjectHandler.getObjectProperty("userproducts", userid, "content");

            if (json == null) {
                json = "";
            }
        }
        catch (Exception e){
            e.printStackTrace();
            logger.error("Exception in getUserProducts message" + e.getMessage());
        }
        return json;
    }

    // Event names have the form "<type>-<id>"
    public void dispatchSyncEvent(JSONObject pendingEventObject)
    {
        // The first equality match below picks the handler. The type names from config are
        // compared before the fixed names, and an unmatched type leaves the event in the store.
        try
        {
            // While SyncFlags.active is set, the event is returned untouched and stays in the
            // pending store, because removePendingEvent is not called.
            if (SyncFlags.active)
                return;

            // batchScheduleType is not part of this check, so a missing BATCH_SCHEDULE alone does
            // not cause a reload.
            if(categoryType==null || courseType==null ||chapterType==null || quizType==null ||bookType==null || supportDocsType==null || baseUrl==null ||
            userId==null|| currentUser==null)
                initConfig();

            JSONArray objectData;
            // The name "<type>-<id>" is split on every '-', and only parts 0 and 1 are used. E.g.
            // "courseorder-12-A" gives type "courseorder" and id "12"; "notifications" has no id.
            String[] nameParts = pendingEventObject.getString("name").split("-");
            String pendingObjectType = nameParts[0];
            String pendingObjectId = nameParts.length > 1 ? nameParts[1] : null;
            // contentSubtitle event_data is an array like every other; a single object is
            // wrapped in a one-element array so that every handler receives a JSONArray.
            if(pendingObjectType.equals("contentSubtitle")) {
                Object eventData = pendingEventObject.get("event_data");
                objectData = eventData instanceof JSONArray ? (JSONArray) eventData : new JSONArray().put(eventData);
            }
            else {
                objectData = pendingEventObject.getJSONArray("event_data");
            }

            if(pendingObjectType.equals(categoryType))
            {
                downloadPendingCategories(objectData, pendingEventObject);
            }
            else  if(pendingObjectType.equals(courseType))
            {
                downloadCourses(objectData, pendingEventObject);
            }
            else if(pendingObjectType.equals(courseType + "order"))
            {
                downloadPendingCourses(objectData, pendingEventObject);
            }

            else if(pendingObjectType.equals(chapterType +"order"))
            {
                downloadPendingChapters(objectData, pendingEventObject);
            }

            else  if(pendingObjectType.equals(AppConfig.getInstance().get("OBJECT_VIDEO_INDEX")))
            {
                downloadPendingVideoIndex(objectData, pendingEventObject);
            }

            else if(pendingObjectType.equals(chapterType))
            {
                downloadChapters(objectData, pendingEventObject);
            }

            else if(pendingObjectType.equals(AppConfig.getInstance().get("OBJECT_VIDEO")))
            {
                downloadPendingResourcesForChapters(objectData, pendingEventObject, null);
            }

            else if(pendingObjectType.equals("product")){
                // "product-<userId>" events carry the product list, which the handler stores under
                // the session userId.
                downloadPendingUserProducts(objectData, pendingEventObject, null);
            }
            else if(pendingObjectType.equals("book")){
                downloadBooksForCourse(objectData, pendingEventObject, null);
            }

            else if(pendingObjectType.equals("booksforcourse")){
                // "booksforcourse-12" passes "12" as the course to link, while a "book-12" event
                // passes null and saves the books without a course link.
                downloadBooksForCourse(objectData, pendingEventObject, pendingObjectId);
            }
            else if(pendingObjectType.equals("supportdoc")){
                downloadPendingSupportDocs(objectData, pendingEventObject, null);
            }
            else if(pendingObjectType.equals("supportdocsforchapter")){
                downloadPendingSupportDocs(objectData, pendingEventObject, pendingObjectId);
            }
            else if(pendingObjectType.equals("resourcesforchapter")){
                downloadPendingResourcesForChapters(objectData, pendingEventObject, pendingObjectId);
            }
            else if(pendingObjectType.equals("quizofcourse")){
                downloadQuizOfCourse(objectData, pendingEventObject, pendingObjectId);
            }
            else if(pendingObjectType.equals("content")){
                downloadPendingResourcesForChapters(objectData, pendingEventObject, null);
            }
            else if(pendingObjectType.equals("resourcecontent")){
                downloadPendingResourceContentMeta(objectData, pendingEventObject);
            }
            else if(pendingObjectType.equals("faq")){
                downloadPendingFaqs(objectData, pendingEventObject);
            }
            else if(pendingObjectType.equals("quiz")){
                downloadPendingQuizzes(objectData, pendingEventObject);
            }
            else if(pendingObjectType.equals("objectsmodified")){
                // The second part of the event name is passed as the ts argument.
                downloadModifiedObjects(objectData, pendingEventObject, pendingObjectId);
            }
            else if(pendingObjectType.equals("notifications")){
                downloadNotifications(objectData, pendingEventObject);
            }
            else if(pendingObjectType.equals("folder")){
                downloadModifiedFolders(objectData, pendingEventObject);
                // Only the first folder's local path is deleted. An empty array throws here, the
                // catch below logs it, and the event is not removed.
                deleteModifiedFolder(objectData.getJSONObject(0));
                removePendingEvent(pendingEventObject.getString("id"));
            }
            else if (pendingObjectType.equals("contentSubtitle")) {
                downloadContentSubtitleResource(objectData, pendingEventObject);
            }
            else if (pendingObjectType.equals("group")) {
                // Group metadata has no handler that removes its own event, so the removal happens
                // here.
                saveGroupMeta(objectData);
                removePendingEvent(pendingEventObject.getString("id"));
            }
            else if (pendingObjectType.equals(batchScheduleType)) {
                saveBatchSchedule(objectData,pendingEventObject.getString("id"));
            }
            else if(pendingObjectType.equals("test_collection")){
                downloadTestCollections(objectData, pendingEventObject.getString("id"));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            logger.error("Error in download : " + e.getMessage());
        }
    }

    /**
     * Stores each test collection, replaces its group links, and requests question counts for its
     * groups. "groups" may be text holding an array or an actual array; the JSONException fallback
     * reads the second form. An empty or null array returns before the removal at the end, so that
     * event stays pending.
     */
    private void downloadTestCollections(JSONArray testCollections, String eventId) {
        try {
            if (testCollections == null || testCollections.length() == 0)
                return;

            for (int i = 0; i < testCollections.length(); i++) {
                JSONObject testCollectionObj = testCollections.getJSONObject(i);
                ObjectHandler.addObject("test_collection", testCollectionObj.getString("nid"), "content", testCollectionObj.toString());
                JSONArray groups = new JSONArray();
                try {
                    groups = new JSONArray(testCollectionObj.getString("groups"));
                } catch (JSONException e) {
                    groups = testCollectionObj.getJSONArray("groups");
                }

                ObjectHandler.clearRelations(AppConfig.getInstance().get("OBJECT_GROUP"), testCollectionObj.getString("nid"), "test_collection");
                String groupsString = "";
                for (int j = 0; j < groups.length(); j++) {
                    ObjectHandler.addRelation(AppConfig.getInstance().get("OBJECT_GROUP"), String.valueOf(groups.get(j)), "test_collection", testCollectionObj.getString("nid"), "");
                    // Builds a comma-separated list, so groups [3,8] give "3,8".
                    // TestCollectionSync receives it both in its constructor and as the count
                    // argument.
                    groupsString = (groupsString.length() == 0 ? "" : groupsString + ",") + groups.get(j);
                }
                new TestCollectionSync(groupsString).fetchCollectionCounts(testCollectionObj.getString("nid"), groupsString);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        removePendingEvent(eventId);
    }

    /**
     * Removes the event first, then replaces every polling job whose id contains "objectsmodified"
     * with one registered as "objectsmodified-<userId>". For example, jobs "objectsmodified-5" and
     * "notifications" lose only the first. The new ts is the last record's "changed", or "0", so
     * this relies on records being oldest first.
     */
    private void refreshModifiedObjects(JSONObject pendingEventObject, JSONArray array) {
        try{
            removePendingEvent(pendingEventObject.getString("id"));
            if(array.length()>0) {
                // replace any registered objectsmodified job with one starting at the newest change
                String cronJobsString = SyncUtil.getAllCronJobs();
                JSONArray cronJobsArray =  new JSONArray(cronJobsString);
                for(int index=0; index<cronJobsArray.length(); index++){
                    if(cronJobsArray.getJSONObject(index).getString("id").indexOf("objectsmodified")>=0){
                        SyncUtil.unregisterCronJob(cronJobsArray.getJSONObject(index).getString("id"));

                    }
                }
                String ts = array.getJSONObject(array.length()-1).getString("changed");
                // Falls back to the session user when the field is null or empty, so the new job
                // id never uses an empty user id from this field.
                userId = userId!=null && userId.length()!=0 ? userId : LogHolder.getLogger().getSession().getUserId();
                String id = "objectsmodified" + "-" + userId;

                ts = ts == null || ts.length() == 0 ? "0" : ts;

                SyncUtil.registerCronJob(ApiUrls.getObjectsModifiedUrl + "&ts=" + ts + "&version="+AppConfig.getInstance().get("API_VERSION"), String.valueOf(1), id );
            }

        }
        catch(Exception e) {
            e.printStackTrace();
            logger.error(e.getMessage());
        }
    }
}

/*
 * Copies a tree of remote learning content into local storage through ObjectHandler for every
 * logged-in user. The tree runs from groups to categories, courses, chapters, content items and
 * captions, with support documents fetched per chapter. Each level builds a URL, calls
 * SyncUtil.makeHttpGetCall and compares the response "status" with ApiResult.STATUS_OK. It then
 * saves each object, rebuilds its relations by removing and re-adding them with 1-based positions,
 * and descends to the next level. Before descending, a level writes its batch under the userObject
 * key, and checkUserObject replays that record at the start of the next saveAllGroupsForUser.
 * AppConstants.SyncFlags.active is polled between items and ends the walk early when set.
 */
package com.elvonia.sync;

import com.elvonia.app.LogHolder;
import com.elvonia.data.ObjectHandler;
import com.elvonia.data.PendingEventStore;
import com.elvonia.download2.ApiResult;
import com.elvonia.download2.AppConfig;
import com.elvonia.download2.AppConstants;
import com.elvonia.download2.CommonUtils;
import com.elvonia.download2.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the state of one sync walk: object type names read from configuration, the relation
 * buffers that the flush methods send in batches, and the allVideosSynced and hadError flags.
 */
public class ObjectSyncManager {

    private Logger log;
    /**
     * The type fields are filled by loadConfig from client-constants; saveLessonsForCourse and
     * saveContentForLesson declare local variables with the same names that shadow courseType and
     * chapterType, while saveGroupTree reads the chapterType field.
     */
    private String courseType;
    private String chapterType;
    private String categoryType;
    private String quizType;
    private String bookType;
    private String supportDocsType;
    private String currentUserId;
    private String defaultDirectory;
    /**
     * Used as both the object type and the nid of the single stored resume record, so at most one
     * record exists at a time.
     */
    private String userObjectKey = "userObject";
    /**
     * checkUserObject sets this to true before replaying caption fetches; saveSubtitlesForCourse
     * sets it to false on a non-OK status, which stops that loop and keeps the resume record.
     */
    private boolean allVideosSynced;
    private JSONObject currentUserContent;
    /**
     * Reset at the start of saveAllGroupsForUser and set whenever a service answers with a status
     * other than STATUS_OK.
     */
    private boolean hadError;
    /**
     * Sent as one ObjectHandler.removeRelations call by flushPendingGroupLinks; flushing does
     * nothing while the list is empty.
     */
    private ArrayList<String> pendingGroupLinks;
    /**
     * Holds relation JSON object texts queued by the addManyToOneRelation methods until
     * flushPendingRelations sends them together.
     */
    private ArrayList<String> pendingRelations;
	private String batchSchedule;
    /**
     * The logger is set first because loadConfig and getObjectProperty write to log when they
     * fail; the lists are created before any sync method can queue into them.
     */
    public ObjectSyncManager(){
        initLogger();
        pendingGroupLinks = new ArrayList<>();
        pendingRelations = new ArrayList<>();
        loadConfig();
    }

    /**
     * Static pass-through to PendingEventStore; it uses no state of this class.
     */
    public static void removePendingEvent(String str){
        PendingEventStore.removePendingEvent(str);
    }

    /**
     * Queues one relation text per non-blank id in nodeList, linking object with that id to
     * relobject with id nid; nothing is stored until flushPendingRelations runs. Example: object
     * "chapter", nodeList ["12","15"], relobject "docs", nid "40" queue two entries,
     * {"objecttype":"chapter","objectid":"12","relobjecttype":"docs","relobjectid":"40"} and the
     * same with "15".
     */
    private void addManyToOneRelation(String object, JSONArray nodeList, String relobject, String nid) {

        try {

            if (nodeList == null
                    || !(nodeList.length() > 0)
                    & nid == null
                    | nid == "") {
                return;
            }
            for (int i = 0; i < nodeList.length(); i++) {

                // Blank or null ids are skipped one by one, so a list such as ["", "7"] still
                // queues the relation for "7".
                if (nodeList.getString(i) == null || nodeList.getString(i).length() <= 0
                        || nid == null || nid.length() <= 0) {
                    continue;
                }

                try {

                    pendingRelations.add("{\"objecttype\":\"" + object + "\",\"objectid\":\""
                            + nodeList.getString(i) + "\",\"relobjecttype\":\"" + relobject
                            + "\",\"relobjectid\":\"" + nid + "\"}");

                } catch (Exception e) {
                    e.printStackTrace();
                    String log1 = "FOR LOOP : method - addManyToOneRelation\n nid - " + nodeList.getString(i) + " data = " + nodeList.getString(i);
                    log.error(log1 + "  " + e.getMessage());
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
            log.error("Exception in addManyToOneRelation\n message:" + e.getMessage());
        }
    }

    /**
     * Same queueing as addManyToOneRelation; when isOrdered is true, each entry also carries the
     * offset as a string field. Callers pass the item's 1-based position, so the fourth item of a
     * list gets "offset":"4".
     */
    private void addManyToOneRelationWithOffset(String object, JSONArray nodeList, String relobject, String nid, boolean isOrdered, String offset) {

        try {

            // isEmptyJsonArray also treats [null] as empty; the nid checks here are repeated per
            // element below.
            if (isEmptyJsonArray(nodeList)
                    || nid == null
                    || nid == "") {
                return;
            }
            for (int i = 0; i < nodeList.length(); i++) {

                if (nodeList.getString(i) == null || nodeList.getString(i).length() <= 0
                        || nid == null || nid.length() <= 0) {
                    continue;
                }

                try {

                    // With isOrdered false the offset argument is never read.
                    if(isOrdered) {
                        pendingRelations.add("{\"objecttype\":\"" + object + "\",\"objectid\":\""
                                + nodeList.getString(i) + "\",\"relobjecttype\":\"" + relobject
                                + "\",\"relobjectid\":\"" + nid + "\",\"offset\":\"" + offset.toString() + "\"}");
                    }
                    else{
                        pendingRelations.add("{\"objecttype\":\"" + object + "\",\"objectid\":\""
                                + nodeList.getString(i) + "\",\"relobjecttype\":\"" + relobject
                                + "\",\"relobjectid\":\"" + nid + "\"}");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    String log1 = "FOR LOOP : method - addManyToOneRelation\n nid - " + nodeList.getString(i) + " data = " + nodeList.getString(i);
                    log.error(log1 + "  " + e.getMessage());
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
            log.error("Exception in addManyToOneRelation\n message:" + e.getMessage());
        }
    }


	/**
	 * Replaces the groups list in the user's stored content with the nids from data. The same list
	 * goes into currentuser "1" when uid is the logged-in user. An element whose read throws
	 * JSONException is left out.
	 */
	private void updateUserGroups(JSONArray data, String uid){
		try{
			JSONArray groupArray = new JSONArray();
			for(int h=0; h<data.length(); h++){
				try {
					groupArray.put(data.getJSONObject(h).getString("nid"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// The user's stored content is read, given the new groups list and written back whole,
			// so its other keys are kept.
			JSONObject userData = new JSONObject(ObjectHandler.getObjectProperty("user",uid, "content"));
			userData.put("groups",groupArray);
			ObjectHandler.saveObject("user",uid,"content", userData.toString());

			// The same list is mirrored into the currentuser record only when uid matches the
			// logged-in user.
			if(LogHolder.getLogger().getCurrentUser().getUid().equals(uid)){
				JSONObject currentUserData = new JSONObject(ObjectHandler.getObjectProperty("currentuser", "1", "content"));
				currentUserData.put("groups",groupArray);
				ObjectHandler.saveObject("currentuser","1","content", currentUserData.toString());
			}

		} catch (JSONException e) {
            LogHolder.getLogger().getLog().error("uid "+uid+" data "+data.toString());
            LogHolder.getLogger().getLog().error("updateUserGroup "+e.getMessage());
			e.printStackTrace();
		}
	}

    /**
     * Takes a course whose value under the configured chapter key is an array of chapter ids. Each
     * chapter is fetched, saved and related to the course at its 1-based position. If every fetch
     * returns OK, the chapters are written as the resume record and each one's content and support
     * documents are synced.
     */
    private void saveLessonsForCourse(JSONObject course) {
        // Returns before any request when the stop flag is already set; the flag is checked again
        // before each chapter and before each descent.
        if(AppConstants.SyncFlags.active) return;
        try {
            //get constants object
            String chapterType = AppConfig.getInstance().getJsonProperty("client-constants").getString("OBJECT_CHAPTER");
            String courseType = AppConfig.getInstance().getJsonProperty("client-constants").getString("OBJECT_COURSE");
            double changeTime = CommonUtils.currentTimeMillis();

            // isNull is true both for a missing key and for a JSON null, so either case logs and
            // ends the method.
            if(course.isNull(chapterType)) {
                LogHolder.getLogger().getLog().error("saveLessonsForCourse: lesson is empty in course. " + course.toString());
                return;
            }

            JSONArray lessonArrLite = course.getJSONArray(chapterType);

            if (lessonArrLite == null) return;

            JSONArray lessonArray = new JSONArray();

            // Cleared only by a non-OK status; lessons skipped for an empty response or an
            // exception leave it true.
            boolean gotAll = true;
            log.error("lessons " + lessonArrLite.length());
            for (int j = 0; j < lessonArrLite.length(); j++) {
                if(AppConstants.SyncFlags.active) return;

                if (lessonArrLite.isNull(j)) {
                    continue;
                }

                // a failing lesson is skipped, the remaining lessons are still synced
                try {
                    // A missing or blank metasync setting is sent as "false".
                    String metasyncConfig = AppConfig.getInstance().getProperty("metasync");
                    if (metasyncConfig == null || metasyncConfig.length() == 0) {
                        metasyncConfig = "false";
                    }
                    //Get lesson from webservice
                    String lessonsUrl = AppConstants.ApiUrls.getChapterFromIdUrl + "&nid=" + lessonArrLite.getString(j) +
                            "&metasync=" + metasyncConfig +
                            "&preset=" + AppConfig.getInstance().getProperty("OBJECT_PRESET") +
                            "&changed=" + changeTime +
                            "&version=" + AppConfig.getInstance().getProperty("API_VERSION");
                    log.error(lessonsUrl);
                    String lessonsServiceRes = SyncUtil.makeHttpGetCall(lessonsUrl);
                    // An empty response skips only this chapter, unlike a non-OK status, which
                    // ends the loop.
                    if (lessonsServiceRes == null || lessonsServiceRes.length() == 0) {
                        continue;
                    }

                    //the data property holds a nested JSON array
                    JSONObject lessonObj = new JSONObject(lessonsServiceRes);

                    //check service call status before proceeding.
                    if (lessonObj.getInt("status") != ApiResult.STATUS_OK) {
                            gotAll = false;
                            hadError = true;
                            break;
                        }

                    String lessons = lessonObj.getString("data");
                    // Only the first element of the returned data array is used as the chapter.
                    JSONObject lesson = new JSONArray(lessons).getJSONObject(0);

                    //save bundled data
                    lessonArray.put(lesson);

                    try {

                        JSONArray gpArr = new JSONArray();

                        // A missing or null group value leaves gpArr empty, so the old group
                        // relations are deleted below and none are added back.
                        if(lesson.has("group") && !lesson.isNull("group")){
                            gpArr = lesson.getJSONArray("group");

                        }

                        //Remove relations to groups and add them again
                        ObjectHandler.deleteObjectRelation(AppConfig.getInstance().getProperty("OBJECT_GROUP"),lesson.getString("nid"),
                                chapterType);
                        flushPendingGroupLinks();
                        // The offset is the chapter's index in the course list plus one, counting
                        // null slots that were skipped; the third entry gets "3".
                        addManyToOneRelationWithOffset(AppConfig.getInstance().getProperty("OBJECT_GROUP"),gpArr, chapterType,lesson.getString("nid"), true, String.valueOf(j+1));
                        flushPendingRelations();
                    }
                    catch (Exception e){
                        // A failure while relating groups is logged, and the chapter is still
                        // saved and linked to the course below.
                        LogHolder.getLogger().getLog().error("saveLessonsForCourse Error adding relations to groups "+e.getMessage());
                    }

                    //save the chapter
                    ObjectHandler.saveObject(chapterType, lesson.getString("nid"), "content", lesson.toString());

                    //remove relation to the parent course and add it again
                    ObjectHandler.removeObjectRelation(courseType, course.getString("nid"),chapterType,lesson.getString("nid"));

                    ObjectHandler.addRelation(courseType, course.getString("nid"), chapterType, lesson.getString("nid"), String.valueOf(j+1));
                } catch (Exception e) {
                    // Any other failure affects only this chapter; the loop goes on with the next
                    // id.
                    e.printStackTrace();
                }


            }
            // The resume record is written with the chapter type before descending, so an
            // interrupted run resumes at saveContentForLesson for these chapters.
            if(gotAll) {
                addOrUpdateEventData(lessonArray, chapterType);
                for (int k = 0; k < lessonArray.length(); k++) {
                    if(AppConstants.SyncFlags.active) return;
                    saveContentForLesson(lessonArray.getJSONObject(k));

                    // Support documents are fetched with the chapter's nid as the parent id.
                    saveGroupTree(lessonArray.getJSONObject(k).getString("nid"));
                }
            }

        } catch (Exception e) {

            // Errors outside the per-chapter try, such as a missing client-constants key or a
            // non-array chapter value, end the whole method after logging.
            LogHolder.getLogger().getLog().error("course  " + course.toString());
            LogHolder.getLogger().getLog().error("saveLessonsForCourse " + e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * Treats null, zero elements, and a single element for which isNull(0) holds as empty. If checking
     * throws, the array counts as non-empty and the caller goes on to its per-element checks.
     */
    private boolean isEmptyJsonArray(JSONArray nodes) {

        if(nodes == null){
            return true;
        }

        try {
            // Examples: [null] and [] give true, ["5"] gives false.
            if(nodes.length() == 1 && nodes.isNull(0)){
                return true;
            }
            else if(nodes.length() > 0){
                return false;
            }
            else{
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Overwrites the single resume record with {"Type": Type, "data": data}, so each call replaces
     * whatever level was recorded before.
     */
    private void addOrUpdateEventData(JSONArray data, String Type){

        // With an empty array the stored record is first removed; the save below still runs and
        // writes a record whose data array is empty.
        if(data.length() == 0){
            clearUserObject();
        }

        JSONObject eventDataObj = new JSONObject();
        try {
            eventDataObj.put("Type", Type);
            eventDataObj.put("data", data);
            ObjectHandler.saveObject(userObjectKey, userObjectKey, "content", eventDataObj.toString());

        } catch (JSONException e) {
            LogHolder.getLogger().getLog().error("addOrUpdateEventData "+e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Reads the chapter's "content" array of ids, fetches each item from the video service, saves
     * it under OBJECT_VIDEO and relates it to the chapter at its 1-based position. When every
     * fetch returns OK, the items are written as the resume record and their captions are fetched.
     */
    private void saveContentForLesson(JSONObject chapter) {

        try {

            String videoType = AppConfig.getInstance().getProperty("OBJECT_VIDEO");
            //get constants object
            String chapterType = AppConfig.getInstance().getJsonProperty("client-constants").getString("OBJECT_CHAPTER");

            // A chapter without a content key, or with a null one, has nothing to sync.
            if (!chapter.has("content") || chapter.isNull("content")){
                return;
            }

            JSONArray contentArrLite = chapter.getJSONArray("content");
            if (contentArrLite == null || contentArrLite.length() == 0) {
                return;
            }
            JSONArray contentArray = new JSONArray();
            boolean gotAllContent = true;
            for (int i = 0; i < contentArrLite.length(); i++) {
                if(AppConstants.SyncFlags.active) return;

                if (contentArrLite.isNull(i)) {
                    continue;
                }

                long changeTime = CommonUtils.currentTimeMillis();
                //Get content from webservice
                String contentUrl = AppConstants.ApiUrls.getVideoFromIdUrl + "&nid=" + contentArrLite.getString(i) +
                        "&preset=" + AppConfig.getInstance().getProperty("OBJECT_PRESET") +
                        "&changed=" + changeTime +
                        "&version=" + AppConfig.getInstance().getProperty("API_VERSION") +
                        "&format=" + AppConfig.getInstance().getProperty("RESOURCE_FORMAT");

                String contentServiceRes = SyncUtil.makeHttpGetCall(contentUrl);
                log.error(contentUrl);
                // An empty response ends the whole method, so neither the resume record nor the
                // caption step is reached for this chapter.
                if (contentServiceRes == null || contentServiceRes.length() == 0) {
                    return;
                }

                //the data property holds a nested JSON array
                JSONObject conentObj = new JSONObject(contentServiceRes);

                //check service call status before proceeding.
                if (conentObj.getInt("status") == ApiResult.STATUS_OK) {

                    String content = conentObj.getString("data");
                    // As with chapters, only the first object of the data array is used.
                    JSONObject contents = new JSONArray(content).getJSONObject(0);
                    contentArray.put(contents);

                    try {

                        JSONArray gpArr = new JSONArray();

                        if(contents.has("group") && !contents.isNull("group")){
                            gpArr = contents.getJSONArray("group");
                        }

                        // Remove and Re-add group ordering.
                        ObjectHandler.deleteObjectRelation(AppConfig.getInstance().getProperty("OBJECT_GROUP"),contents.getString("nid"),
                                AppConfig.getInstance().getProperty("OBJECT_VIDEO"));
                        flushPendingGroupLinks();
                        addManyToOneRelationWithOffset(AppConfig.getInstance().getProperty("OBJECT_GROUP"),gpArr, AppConfig.getInstance().getProperty("OBJECT_VIDEO"),contents.getString("nid"),true,String.valueOf(i+1));
                        flushPendingRelations();


                    }
                    catch (Exception e){
                        LogHolder.getLogger().getLog().error("saveContentForLesson error relating groups to content "+e.getMessage());
                    }

                    ObjectHandler.saveObject(videoType, contents.getString("nid"), "content", contents.toString());


                    //remove the relation and add it again
                    ObjectHandler.removeObjectRelation(chapterType, chapter.getString("nid"),videoType,contents.getString("nid"));
                    ObjectHandler.addRelation(chapterType, chapter.getString("nid"), videoType, contents.getString("nid"), String.valueOf(i+1));

                } else {
                    gotAllContent = false;
                    hadError = true;
                    break;
                }

            }
            if(!gotAllContent) {
                return;
            }
            // Recorded with the OBJECT_VIDEO type, so checkUserObject resumes at the caption step,
            // and only that branch removes the record again.
            addOrUpdateEventData(contentArray, videoType);

            for(int j=0; j<contentArray.length(); j++){
                if(AppConstants.SyncFlags.active) return;
                saveSubtitlesForCourse(contentArray.getJSONObject(j));
            }

        } catch (Exception e) {

            LogHolder.getLogger().getLog().error("chapter  " + chapter.toString());
            LogHolder.getLogger().getLog().error("saveContentForLesson "+e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * Form-encodes the text as UTF-8, so "My Group" becomes "My+Group". UTF-8 must be supported on
     * every Java platform, and on an UnsupportedEncodingException the input is returned unchanged.
     */
    private String encodeUrl(String str) {
        try {
            return URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException throwable) {
            throwable.printStackTrace();
            log.error("error encoding url url: "+str);
            return str;
        }
    }

    private void initLogger() {
        this.log = LogHolder.getLogger().getLog();
    }

    /**
     * Reads the content item's "captions" array, whose entries are objects with a nid. Each
     * caption is fetched, saved under CONTENT_SUBTITLE and related to the content item at its
     * 1-based position.
     */
    private void saveSubtitlesForCourse(JSONObject content) {

        try {

            String subtitleType = AppConfig.getInstance().getProperty("CONTENT_SUBTITLE");
            String contentType = AppConfig.getInstance().getProperty("OBJECT_VIDEO");

            // No captions key means nothing is fetched and allVideosSynced is left as it was.
            if(!content.has("captions")){
                return;
            }

            JSONArray subtitleArrLite = content.getJSONArray("captions");

            for(int j=0; j<subtitleArrLite.length(); j++){

                // Null entries are skipped, but positions still count them: a caption after one
                // null gets offset "2".
                if(subtitleArrLite.isNull(j)){
                    continue;
                }

                long changeTime = CommonUtils.currentTimeMillis();
                //Get subtitles from webservice
                String subtitleUrl = AppConstants.ApiUrls.getClippingCaptionFromIdUrl + "&nid=" + subtitleArrLite.getJSONObject(j).getString("nid") +
                        "&preset=" + AppConfig.getInstance().getProperty("OBJECT_PRESET") +
                        "&changed=" + changeTime +
                        "&version=" + AppConfig.getInstance().getProperty("API_VERSION") +
                        "&format=" + AppConfig.getInstance().getProperty("RESOURCE_FORMAT");
                String subtitleServiceRes = SyncUtil.makeHttpGetCall(subtitleUrl);
                log.error(subtitleUrl);

                JSONObject subtitleObj = new JSONObject(subtitleServiceRes);

                //check service call status before proceeding.
                if(subtitleObj.getInt("status") == ApiResult.STATUS_OK){

                    String subtitle = subtitleObj.getString("data");
                    // Unlike the chapter and content services, this data value is parsed as a
                    // single object rather than an array.
                    JSONObject subtitles = new JSONObject(subtitle);
                    ObjectHandler.saveObject(subtitleType, subtitles.getString("nid"), "content", subtitles.toString());

                    //remove the relation and add it again
                    ObjectHandler.removeObjectRelation(contentType, content.getString("nid"),subtitleType,subtitles.getString("nid"));
                    ObjectHandler.addRelation(contentType, content.getString("nid"), subtitleType, subtitles.getString("nid"), String.valueOf(j+1));
                }
                else{
                    // The failed caption ends this item's loop and tells checkUserObject to stop
                    // and keep the resume record.
                    allVideosSynced = false;
                    hadError = true;
                    break;
                }

            }

        } catch (Exception e) {
            // An exception is logged but does not clear allVideosSynced, so the replay in
            // checkUserObject continues with the next item.
            LogHolder.getLogger().getLog().error("content  " + content.toString());
            LogHolder.getLogger().getLog().error("saveSubtitlesForCourse "+e.getMessage());
            e.printStackTrace();
        }
    }

	/**
	 * Fields are assigned in order, so a missing key throws and leaves every later field null; a
	 * missing OBJECT_QUIZ, for example, also leaves bookType, supportDocsType, defaultDirectory,
	 * currentUserId, currentUserContent and batchSchedule unset.
	 */
	private void loadConfig(){
		try{
			JSONObject constants = AppConfig.getInstance().getJsonProperty("client-constants");
			categoryType = constants.getString("OBJECT_CATEGORY");
			courseType = constants.getString("OBJECT_COURSE");
			chapterType = constants.getString("OBJECT_CHAPTER");
			quizType = constants.getString("OBJECT_QUIZ");
			bookType = constants.getString("OBJECT_BOOK");
			supportDocsType = constants.getString("OBJECT_SUPPORT_DOCS");
			defaultDirectory = AppConstants.StoragePaths.getDefaultDirectory();
			currentUserId = LogHolder.getLogger().getCurrentUser().getUid();
			// Parsed once at construction; a missing record gives null, as getObjectProperty
			// returns for empty data.
			currentUserContent = getObjectProperty("currentuser","1","content");
			batchSchedule = constants.getString("BATCH_SCHEDULE");
			
		}catch (JSONException e) {
            log.error("Error getting config "+e.getMessage());
		}
	}

    private void flushPendingGroupLinks(){

        if(pendingGroupLinks.size() > 0){
            // ArrayList.toString joins entries as "[a, b]", which with JSON object entries forms a
            // JSON array text.
            ObjectHandler.removeRelations(pendingGroupLinks.toString());
            pendingGroupLinks.clear();
        }

    }

    /**
     * Replays the level stored by addOrUpdateEventData. Group rows are [group, uid] and category
     * rows are [category, group, uid]; course, chapter and video rows are the objects themselves.
     * It does nothing when no record is stored.
     */
    private void checkUserObject() {

        try{

            String userObjectStr =  ObjectHandler.getObjectProperty(userObjectKey, userObjectKey, "content");
            if(userObjectStr == null || userObjectStr.length() == 0){
                return;
            }
            JSONObject userObject = new JSONObject(userObjectStr);
            // An empty object record skips the replay and is left stored.
            if(userObject.length() > 0) {

                String type = userObject.getString("Type");
                JSONArray dataArray = userObject.getJSONArray("data");

                // Rows were written by saveAllGroupsForUser, so each replay fetches that group's
                // categories again.
                if (type.equals(AppConfig.getInstance().getProperty("OBJECT_GROUP"))) {

                    for(int i=0; i<dataArray.length(); i++){
                        JSONArray gps = dataArray.getJSONArray(i);
                        addGroupRelations(gps.getJSONObject(0), gps.getString(1));
                    }

                } else if (type.equals(AppConfig.getInstance().getJsonProperty("client-constants").getString("OBJECT_CATEGORY"))) {

                    for(int i=0;i<dataArray.length(); i++){
                        JSONArray gps = dataArray.getJSONArray(i);
                        saveChaptersForCourse(gps.getJSONObject(0), gps.getJSONObject(1), gps.getString(2));
                    }

                } else if (type.equals(AppConfig.getInstance().getJsonProperty("client-constants").getString("OBJECT_COURSE"))) {

                    for(int i=0;i<dataArray.length(); i++){
                        saveLessonsForCourse(dataArray.getJSONObject(i));
                    }

                } else if (type.equals(AppConfig.getInstance().getJsonProperty("client-constants").getString("OBJECT_CHAPTER"))) {

                    for(int i=0;i<dataArray.length(); i++){
                        saveContentForLesson(dataArray.getJSONObject(i));
                    }

                } else if (type.equals(AppConfig.getInstance().getProperty("OBJECT_VIDEO"))) {

                    allVideosSynced = true;
                    for (int j = 0; j < dataArray.length() && allVideosSynced; j++) {
                        saveSubtitlesForCourse(dataArray.getJSONObject(j));
                    }
                    if(allVideosSynced){
                        clearUserObject();
                    }
                }
            }

        }
        catch (JSONException ex){
            LogHolder.getLogger().getLog().error("check for user Object "+ex.getMessage());
            ex.printStackTrace();
        }
    }

    private void clearUserObject() {
        ObjectHandler.removeObject(userObjectKey, userObjectKey);
    }

    /**
     * A null nid gives an empty object, a missing or empty stored value gives null, and a parse
     * failure is logged and also gives null.
     */
    public JSONObject getObjectProperty(String object_type, String nid, String objectProperty){

        JSONObject response = null;

        try{

            if(nid != null){


                String data = ObjectHandler.getObjectProperty(object_type, nid, objectProperty);

                if(data != null && data.length() > 0){
                    response = new JSONObject(data);
                }
                else{
                    response = null;
                }


            }
            else{
                response = new JSONObject();
            }

        }
        catch(Exception e){
            e.printStackTrace();
            log.error("Exception in getObjectProperty\n message:"+e.getMessage());
        }

        return response;
    }

    /**
     * Sends all queued relations in one addRelations call, then empties the buffer so later
     * flushes do not send them again.
     */
    public void flushPendingRelations(){

        if(pendingRelations.size() > 0){
            ObjectHandler.addRelations(pendingRelations.toString());
            pendingRelations.clear();
        }

    }

    /**
     * Fetches the categories the user sees in the given group, looked up by group title.
     * Categories already stored locally are overwritten and related to the group at once; new ones
     * are related in one batch, recorded as resume rows, saved and then walked down with
     * saveChaptersForCourse.
     */
    public void addGroupRelations(JSONObject groupData, String uid){
		
		ArrayList<String> relations = new ArrayList<>();
		try {
            String categoryType = AppConfig.getInstance().getJsonProperty("client-constants").getString("OBJECT_CATEGORY");
            if (groupData == null || uid == null) {
                return;
            }
            // An empty group object or uid returns without a request.
            if (groupData.length() == 0 || uid.length() == 0) {
                return;
            }

            String group = groupData.getString("title");
            String gpNid = groupData.getString("nid");
            double changed = CommonUtils.currentTimeMillis();

            // Only the group title is URL-encoded; uid and preset are inserted as they are.
            String categoryURL = AppConstants.ApiUrls.getAllCategoriesUrl + "&uid=" + uid +
                    "&preset=" + AppConfig.getInstance().getProperty("OBJECT_PRESET") + "&groups=" + encodeUrl(group) + "&t=" + changed;
            String jsonString = SyncUtil.makeHttpGetCall(categoryURL);

            JSONObject subcatObj = new JSONObject(jsonString);
            if(subcatObj.getInt("status") == ApiResult.STATUS_OK){
                JSONArray newCategory = new JSONArray();

                JSONArray subCatArr = new JSONArray(subcatObj.getString("data"));
                for (int i = 0; i < subCatArr.length(); i++) {
                    // Entries without a nid, or with a null one, are ignored completely.
                    if(subCatArr.getJSONObject(i).has("nid") && !subCatArr.getJSONObject(i).isNull("nid")){

                        String existingObject = ObjectHandler.getObjectProperty(categoryType,subCatArr.getJSONObject(i).getString("nid"), "content");
                        // Categories already stored are refreshed and related right away, and the
                        // walk does not descend into them.
                        if(existingObject != null && existingObject.length() != 0){
                            ObjectHandler.saveObject(AppConfig.getInstance().getJsonProperty("client-constants").getString("OBJECT_CATEGORY"), subCatArr.getJSONObject(i).getString("nid"), "content", subCatArr.getJSONObject(i).toString());
                            // An empty string is passed as the position because categories carry
                            // no order within a group.
                            ObjectHandler.addRelation(AppConfig.getInstance().getProperty("OBJECT_GROUP"), gpNid, categoryType, subCatArr.getJSONObject(i).getString("nid"),"");
                        }
                        else {
                            newCategory.put(subCatArr.getJSONObject(i));
                            if (gpNid != null && gpNid.length() > 0){

                                // Built through JSONObject, so the queued text is a proper JSON
                                // object for the addRelations batch.
                                JSONObject relObj = new JSONObject();
                                relObj.put("objecttype", "group");
                                relObj.put("objectid", gpNid);
                                relObj.put("relobjecttype", AppConfig.getInstance().getJsonProperty("client-constants").getString("OBJECT_CATEGORY"));
                                relObj.put("relobjectid", subCatArr.getJSONObject(i).getString("nid"));
                                relations.add(relObj.toString());

                            }
                        }
                    }
                }
                // Runs even when no new category was found, passing "[]".
                ObjectHandler.addRelations(relations.toString());

                // Each row is [category, group, uid], the layout that checkUserObject reads back
                // for the category type.
                JSONArray subCatDetails = new JSONArray();
                for (int j = 0; j < newCategory.length(); j++) {
                    JSONArray rowData = new JSONArray();
                    rowData.put(newCategory.getJSONObject(j));
                    rowData.put(groupData);
                    rowData.put(uid);
                    subCatDetails.put(rowData);
                }
                // The resume record is replaced only when at least one new category exists.
                if(newCategory.length() > 0) {
                    addOrUpdateEventData(subCatDetails, AppConfig.getInstance().getJsonProperty("client-constants").getString("OBJECT_CATEGORY"));
                }

                for (int i = 0; i < newCategory.length(); i++) {
                    if (AppConstants.SyncFlags.active) {
                        return;
                    }

                    ObjectHandler.saveObject(AppConfig.getInstance().getJsonProperty("client-constants").getString("OBJECT_CATEGORY"), newCategory.getJSONObject(i).getString("nid"), "content", newCategory.getJSONObject(i).toString());
                    log.error("categories " + newCategory.getJSONObject(i).toString());
                    // Descends into the category's courses after saving it; the stop flag is
                    // checked before each category.
                    saveChaptersForCourse(newCategory.getJSONObject(i), groupData, uid);
                }
            }
            else {
                // A non-OK status saves nothing for this group.
                hadError = true;
            }

        } catch (JSONException e) {
            LogHolder.getLogger().getLog().error("uid "+uid+" data "+groupData.toString());
            LogHolder.getLogger().getLog().error("addGroupRelations "+e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Takes a category (coursesList), fetches its courses by the category's "tid", saves each
     * course and relates it to the category's "nid" with no position. It then writes the course
     * list as the resume record and syncs each course's chapters.
     */
    public void saveChaptersForCourse(JSONObject coursesList,JSONObject group, String uid) {
        if(AppConstants.SyncFlags.active) return;
        try {
            //get constants object

            String courseType = AppConfig.getInstance().getJsonProperty("client-constants").getString("OBJECT_COURSE");
            String objectCategory = AppConfig.getInstance().getJsonProperty("client-constants").getString("OBJECT_CATEGORY");
            double changed = CommonUtils.currentTimeMillis();
            // group must also be non-empty, although below it is used only in the error log.
            if(coursesList == null || uid == null) {
                return;
            }
            if(coursesList.length() == 0 || uid.length() == 0 || group == null || group.length() == 0){
                return;
            }

            String chapterUrl = AppConstants.ApiUrls.getCoursesForCategoryUrl + "&nid=" + coursesList.getString("tid") +
                    "&preset=" + AppConfig.getInstance().getProperty("OBJECT_PRESET") +  "&t=" + changed;
            String jsonString = SyncUtil.makeHttpGetCall(chapterUrl);

            JSONObject courseObj = new JSONObject(jsonString);

            if(courseObj.getInt("status") == ApiResult.STATUS_OK){

                // A data value that is an empty string is logged and ends the method without a
                // resume record.
                if(courseObj.has("data") && !courseObj.isNull("data") && String.valueOf(courseObj.get("data")).equals("")) {
                    log.error("saveCourseForCategory: get" + courseType + "sfor" + objectCategory + " returned with empty data");
                    return;
                }
                JSONArray courseArr = new JSONArray(courseObj.getString("data"));
                for (int i = 0; i < courseArr.length(); i++) {
                    try{
						
                        if(AppConstants.SyncFlags.active) {
                            return;
                        }

                        JSONObject course = courseArr.getJSONObject(i);
                        log.error("chapters : "+course.toString());
                        try {
                            JSONArray gpArr = new JSONArray();
                            try{

                                // A course without a group key, or with a null one, makes
                                // getJSONArray below throw; the catch logs it and the course is
                                // still saved, with its old group relations left as they were.
                                if(course.has("group") && !course.isNull("group") && course.getJSONArray("group") == null){
                                    continue;
                                }
                                else{

                                    gpArr = course.getJSONArray("group");

                                    ObjectHandler.deleteObjectRelation(AppConfig.getInstance().getProperty("OBJECT_GROUP"),course.getString("nid"),
                                            courseType);
                                    flushPendingGroupLinks();
                                    // Courses are ordered by their index in the service's array
                                    // plus one.
                                    addManyToOneRelationWithOffset(AppConfig.getInstance().getProperty("OBJECT_GROUP"),gpArr, courseType,course.getString("nid"),true,String.valueOf(i+1));
                                    flushPendingRelations();
                                }
                            }
                            catch (Exception e){
                                LogHolder.getLogger().getLog().error("saveChaptersForCourse error adding relation to groups");
                                e.printStackTrace();
                            }

                            ObjectHandler.saveObject(courseType, course.getString("nid"), "content", course.toString());
                            //remove the relation and add it again
                            ObjectHandler.removeObjectRelation(objectCategory, coursesList.getString("nid"),courseType,course.getString("nid"));
                            ObjectHandler.addRelation(objectCategory, coursesList.getString("nid"), courseType, course.getString("nid"),"");

                        }catch (Exception e){
                            LogHolder.getLogger().getLog().error("saveCourseForCategory: for loop "+courseArr.toString() + " i " + i + " " + e.getMessage());
                        }

                    }catch (Exception e){
                        // Per-course failures are logged with the index, and the loop continues.
                        LogHolder.getLogger().getLog().error("saveCourseForCategory: for loop "+courseArr.toString() + " i " + i + " " + e.getMessage());
                    }

                }
                // The whole fetched list is recorded, even courses that failed above, so a resume
                // retries all of them.
                addOrUpdateEventData(courseArr, courseType);
                for(int j=0; j<courseArr.length(); j++){

                    if(AppConstants.SyncFlags.active) {
                        return;
                    }
                    // Chapters are synced only after every course in the list has been saved and
                    // related.
                    saveLessonsForCourse(courseArr.getJSONObject(j));
                }

            }
            else{
                // A non-OK status saves nothing for this category.
                hadError = true;
            }

        } catch (Exception e) {
            LogHolder.getLogger().getLog().error("uid "+uid+" data "+group.toString() + " category "+ coursesList.toString());
            LogHolder.getLogger().getLog().error("saveChaptersForCourse "+e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * Entry point of a run: clears hadError, replays any interrupted level, then handles each
     * logged-in user. For each user it fetches the groups, stores the group list in the user
     * record, saves each group, records it as the resume row and walks its categories.
     */
    public void saveAllGroupsForUser(){

        hadError = false;
        checkUserObject();
        String[] uids = ObjectHandler.getLoggedInUserIds();
        for(String uid : uids) {

            // The uid is appended unencoded.
            String groups_for_user_url = AppConstants.ApiUrls.getUserGroupsUrl + "&uid=" + uid;
            String jsonResonpse = SyncUtil.makeHttpGetCall(groups_for_user_url);
            try {

                // A response that is not JSON, or that lacks a status, throws here; the catch logs
                // it and the loop moves on to the next user.
                JSONObject groupObj = new JSONObject(jsonResonpse);

                if (groupObj.getInt("status") == ApiResult.STATUS_OK) {

                    String groups = groupObj.getString("data");
                    JSONArray groupArray = new JSONArray(groups);

                    // The user's stored groups list is replaced before the groups themselves are
                    // saved.
                    updateUserGroups(groupArray,uid);

                    for (int i = 0; i < groupArray.length(); i++) {
                        if (AppConstants.SyncFlags.active) return;
                        JSONObject row = groupArray.getJSONObject(i);
                        String nid = row.getString("nid");
                        ObjectHandler.saveObject(AppConfig.getInstance().getProperty("OBJECT_GROUP"), nid, "content", row.toString());

                        JSONArray rowData = new JSONArray();
                        JSONArray array = new JSONArray();
                        rowData.put(row);
                        rowData.put(uid);
                        array.put(rowData);
                        // The record holds just this group as [row, uid]; calls inside
                        // addGroupRelations overwrite it as the walk goes deeper.
                        addOrUpdateEventData(array, AppConfig.getInstance().getProperty("OBJECT_GROUP"));

                        addGroupRelations(row, uid);
                    }
                }

            }
            catch (JSONException e) {
                // Errors are logged per user, so one failing user does not stop the others.
                LogHolder.getLogger().getLog().error("saveAllGroupsForUser "+e.getMessage());
            }

        }
    }

    /* Fetch the support documents of a group and store them with their relations */
    public void saveGroupTree(String subGpNid){

        // Fetches the support documents under the given parent id, which saveLessonsForCourse
        // passes as a chapter nid. Each document is saved under supportDocsType, its group
        // relations are rebuilt in order, and its chapter relations are added without order.
        try{
            if(subGpNid == null || subGpNid.length() == 0){
                return;
            }
            long currentTime = CommonUtils.currentTimeMillis();
            String getHeirarchyUrl = AppConstants.ApiUrls.getSupportDocsUrl + "&nid="+subGpNid+"&t="+currentTime;
            String jsonResponse = SyncUtil.makeHttpGetCall(getHeirarchyUrl);

            // An empty response, a non-OK status or empty data ends the method without saving
            // anything; hadError is not set.
            if(jsonResponse==null || jsonResponse.length()==0){
                return;
            }
            JSONObject json = new JSONObject(jsonResponse);
            if(json.getInt("status") != ApiResult.STATUS_OK){
                return;
            }

            String jsonarray = json.getString("data");
            if(jsonarray==null || jsonarray.length()==0){
                return;
            }
            JSONArray dataArray = new JSONArray(jsonarray);

            for(int i=0; i<dataArray.length(); i++){

                JSONObject reqdata = dataArray.getJSONObject(i);
                JSONArray group = new JSONArray();
                JSONArray chapter = new JSONArray();

                // The group and chapter id lists default to empty arrays when their key is
                // missing, null or blank.
                if(reqdata.has(AppConfig.getInstance().getProperty("OBJECT_GROUP")) && !reqdata.isNull(AppConfig.getInstance().getProperty("OBJECT_GROUP")) &&
                        reqdata.getString(AppConfig.getInstance().getProperty("OBJECT_GROUP")).length() > 0){
                    group = reqdata.getJSONArray(AppConfig.getInstance().getProperty("OBJECT_GROUP"));
                }

                if(reqdata.has(chapterType) && !reqdata.isNull(chapterType) &&
                        reqdata.getString(chapterType).length() > 0){
                    chapter = reqdata.getJSONArray(chapterType);
                }


                // The document is saved before its relations, so it is stored even if building the
                // relations fails later.
                ObjectHandler.saveObject(supportDocsType, reqdata.getString("nid"), "content", reqdata.toString());

                // Old group relations of the document are deleted; old chapter relations are not
                // deleted, only added again.
                ObjectHandler.deleteObjectRelation(AppConfig.getInstance().getProperty("OBJECT_GROUP"), reqdata.getString("nid"), supportDocsType);
                flushPendingGroupLinks();

                if(subGpNid != null) {

                    // Group relations carry the document's 1-based index in the response; chapter
                    // relations carry no offset.
                    addManyToOneRelationWithOffset(AppConfig.getInstance().getProperty("OBJECT_GROUP"), group, supportDocsType, reqdata.getString("nid"),true,String.valueOf(i+1));
                    addManyToOneRelation(chapterType, chapter, supportDocsType, reqdata.getString("nid"));
                    // One flush sends both the group and the chapter relations queued for this
                    // document.
                    flushPendingRelations();
                }

            }
        }
        catch (Exception e){
            // Every failure, whether network, parsing or storage, is only printed, and the method
            // returns quietly.
            e.printStackTrace();
        }

    }
	
}

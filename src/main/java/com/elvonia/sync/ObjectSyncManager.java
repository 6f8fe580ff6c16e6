package com.elvonia.sync;

import com.elvonia.app.LogHolder;
import com.elvonia.data.ObjectHandler;
import com.elvonia.data.PendingEventStore;
import com.elvonia.download2.AppConfig;
import com.elvonia.download2.AppConfig2;
import com.elvonia.download2.CommonUtils;
import com.elvonia.download2.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class ObjectSyncManager {

    private Logger log;
    private String courseType;
    private String chapterType;
    private String categoryType;
    private String quizType;
    private String bookType;
    private String supportDocsType;
    private String currentUserId;
    private String lastSyncTime;
    private String userObjectKey = "userObject";
    /**
     * Set to true only in checkUserObject before captions are re-synced. saveSubtitlesForCourse
     * sets it to false on a non-200 reply, which stops that loop and keeps the checkpoint.
     */
    private boolean allVideosSynced;
    private org.a.c currentUserContent;
    private boolean hadError;
    private ArrayList<String> pendingGroupLinks;
    /**
     * Each entry is a JSON object string. flushPendingRelations sends the list's toString form,
     * e.g. [{"objecttype":"g",...}, {...}], which reads as a JSON array because every element is
     * JSON.
     */
    private ArrayList<String> pendingRelations;
	private String batchSchedule;
    /**
     * The logger is set up first because loadConfig logs through it on failure.
     */
    public ObjectSyncManager(){
        initLogger();
        pendingGroupLinks = new ArrayList<>();
        pendingRelations = new ArrayList<>();
        loadConfig();
    }

    public static void logDebug(String str){
        PendingEventStore.removePendingEvent(str);
    }

    private void addManyToOneRelation(String object, org.a.a_2 nodeList, String relobject, String nid) {

        try {

            if (nodeList == null
                    || !(nodeList.a() > 0)
                    & nid == null
                    | nid == "") {
                return;
            }
            for (int i = 0; i < nodeList.a(); i++) {

                // Empty ids are skipped one by one, so a partly filled array still yields the
                // relations it can.
                if (nodeList.d(i) == null || nodeList.d(i).length() <= 0
                        || nid == null || nid.length() <= 0) {
                    continue;
                }

                try {

                    pendingRelations.add("{\"objecttype\":\"" + object + "\",\"objectid\":\""
                            + nodeList.d(i) + "\",\"relobjecttype\":\"" + relobject
                            + "\",\"relobjectid\":\"" + nid + "\"}");

                } catch (Exception e) {
                    e.printStackTrace();
                    String log1 = "FOR LOOP : method - addManyToOneRelation\n nid - " + nodeList.d(i) + " data = " + nodeList.d(i);
                    log.error(log1 + "  " + e.getMessage());
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
            log.error("Exception in addManyToOneRelation\n message:" + e.getMessage());
        }
    }

    /**
     * Queues one relation per non-empty id in nodeList, each pointing at nid. Nothing is written
     * until flushPendingRelations. When isOrdered is set, every entry gets the same offset, which
     * is the child's position in its parent list. For example, the second lesson in a course puts
     * "2" on each of its group relations.
     */
    private void addManyToOneRelationWithOffset(String object, org.a.a_2 nodeList, String relobject, String nid, boolean isOrdered, String offset) {

        try {

            // Returns early for a null array, an empty array, a one-element array that
            // isEmptyJsonArray treats as empty, or an empty nid.
            if (isEmptyJsonArray(nodeList)
                    || nid == null
                    || nid == "") {
                return;
            }
            for (int i = 0; i < nodeList.a(); i++) {

                if (nodeList.d(i) == null || nodeList.d(i).length() <= 0
                        || nid == null || nid.length() <= 0) {
                    continue;
                }

                try {

                    if(isOrdered) {
                        pendingRelations.add("{\"objecttype\":\"" + object + "\",\"objectid\":\""
                                + nodeList.d(i) + "\",\"relobjecttype\":\"" + relobject
                                + "\",\"relobjectid\":\"" + nid + "\",\"offset\":\"" + offset.toString() + "\"}");
                    }
                    else{
                        pendingRelations.add("{\"objecttype\":\"" + object + "\",\"objectid\":\""
                                + nodeList.d(i) + "\",\"relobjecttype\":\"" + relobject
                                + "\",\"relobjectid\":\"" + nid + "\"}");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    String log1 = "FOR LOOP : method - addManyToOneRelation\n nid - " + nodeList.d(i) + " data = " + nodeList.d(i);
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
	 * org.a.b is left out.
	 */
	private void updateUserGroups(org.a.a_2 data, String uid){
		try{
			org.a.a_2 groupArray = new org.a.a_2();
			for(int h=0; h<data.a(); h++){
				try {
					groupArray.a((Object)data.c(h).g("nid"));
				} catch (org.a.b e) {
					e.printStackTrace();
				}
			}

			org.a.c userData = new org.a.c(ObjectHandler.getObjectProperty("user",uid, "content"));
			userData.a("groups",groupArray);
			ObjectHandler.saveObject("user",uid,"content", userData.toString());

			// The record of the logged-in user is kept in step with its copy under currentuser
			// "1".
			if(LogHolder.getLogger().getCurrentUser().getUid().equals(uid)){
				org.a.c currentUserData = new org.a.c(ObjectHandler.getObjectProperty("currentuser", "1", "content"));
				currentUserData.a("groups",groupArray);
				ObjectHandler.saveObject("currentuser","1","content", currentUserData.toString());
			}

		} catch (org.a.b e) {
            LogHolder.getLogger().getLog().error("uid "+uid+" data "+data.toString());
            LogHolder.getLogger().getLog().error("updateUserGroup "+e.getMessage());
			e.printStackTrace();
		}
	}

    /**
     * Fetches every chapter listed in the course, stores it with its group and course relations,
     * and then descends into content and support documents. The sync flag is checked before each
     * step, and when it is set the method returns with the checkpoint left in place.
     */
    private void saveLessonsForCourse(org.a.c course) {
        if(AppConfig2.SyncFlags.active) return;
        try {
            //get constants object
            String chapterType = AppConfig.getInstance().getJsonProperty("client-constants").g("OBJECT_CHAPTER");
            String courseType = AppConfig.getInstance().getJsonProperty("client-constants").g("OBJECT_COURSE");
            // The current time is sent as changed with the request.
            double changeTime = CommonUtils.currentTimeMillis();

            if(course.i(chapterType)) {
                LogHolder.getLogger().getLog().error("saveLessonsForCourse: lesson is empty in course. " + course.toString());
                return;
            }

            org.a.a_2 lessonArrLite = course.d(chapterType);

            if (lessonArrLite == null) return;

            org.a.a_2 lessonArray = new org.a.a_2();

            boolean gotAll = true;
            log.error("lessons " + lessonArrLite.a());
            for (int j = 0; j < lessonArrLite.a(); j++) {
                if(AppConfig2.SyncFlags.active) return;

                if (lessonArrLite.e(j)) {
                    continue;
                }

                // a failing lesson is skipped, the remaining lessons are still synced
                try {
                    String metasyncConfig = AppConfig.getInstance().getProperty("metasync");
                    if (metasyncConfig == null || metasyncConfig.length() == 0) {
                        metasyncConfig = "false";
                    }
                    //Get lesson from webservice
                    String lessonsUrl = AppConfig2.ApiUrls.getChapterFromIdUrl + "&nid=" + lessonArrLite.d(j) +
                            "&metasync=" + metasyncConfig +
                            "&preset=" + AppConfig.getInstance().getProperty("OBJECT_PRESET") +
                            "&changed=" + changeTime +
                            "&version=" + AppConfig.getInstance().getProperty("API_VERSION");
                    log.error(lessonsUrl);
                    String lessonsServiceRes = SyncUtil.makeHttpGetCall(lessonsUrl);
                    if (lessonsServiceRes == null || lessonsServiceRes.length() == 0) {
                        continue;
                    }

                    //the data property holds a nested JSON array
                    org.a.c lessonObj = new org.a.c(lessonsServiceRes);

                    //check service call status before proceeding.
                    if (lessonObj.c("status") != 200) {
                            gotAll = false;
                            hadError = true;
                            break;
                        }

                    String lessons = lessonObj.g("data");
                    // Only the first element of the nested data array is used as the lesson.
                    org.a.c lesson = new org.a.a_2(lessons).c(0);

                    //save bundled data
                    lessonArray.a(lesson);

                    try {

                        org.a.a_2 gpArr = new org.a.a_2();

                        if(lesson.h("group") && !lesson.i("group")){
                            gpArr = lesson.d("group");

                        }

                        //Remove relations to groups and add them again
                        ObjectHandler.deleteObjectRelation(AppConfig.getInstance().getProperty("OBJECT_GROUP"),lesson.g("nid"),
                                chapterType);
                        flushPendingGroupLinks();
                        addManyToOneRelationWithOffset(AppConfig.getInstance().getProperty("OBJECT_GROUP"),gpArr, chapterType,lesson.g("nid"), true, String.valueOf(j+1));
                        flushPendingRelations();
                    }
                    catch (Exception e){
                        LogHolder.getLogger().getLog().error("saveLessonsForCourse Error adding relations to groups "+e.getMessage());
                    }

                    //save the chapter
                    ObjectHandler.saveObject(chapterType, lesson.g("nid"), "content", lesson.toString());

                    //remove relation to the parent course and add it again
                    ObjectHandler.removeObjectRelation(courseType, course.g("nid"),chapterType,lesson.g("nid"));

                    ObjectHandler.addRelation(courseType, course.g("nid"), chapterType, lesson.g("nid"), String.valueOf(j+1));
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
            // The fetched lessons become the checkpoint before their content is fetched, so an
            // interrupted run resumes at these chapters. When a non-200 reply set gotAll to false,
            // the checkpoint and the children are left alone.
            if(gotAll) {
                addOrUpdateEventData(lessonArray, chapterType);
                for (int k = 0; k < lessonArray.a(); k++) {
                    if(AppConfig2.SyncFlags.active) return;
                    saveContentForLesson(lessonArray.c(k));

                    saveGroupTree(lessonArray.c(k).g("nid"));
                }
            }

        } catch (Exception e) {

            LogHolder.getLogger().getLog().error("course  " + course.toString());
            LogHolder.getLogger().getLog().error("saveLessonsForCourse " + e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * Treats null, zero elements, and a single element for which e(0) holds as empty. If checking
     * throws, the array counts as non-empty and the caller goes on to its per-element checks.
     */
    private boolean isEmptyJsonArray(org.a.a_2 nodes) {

        if(nodes == null){
            return true;
        }

        try {
            if(nodes.a() == 1 && nodes.e(0)){
                return true;
            }
            else if(nodes.a() > 0){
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
     * Overwrites the single checkpoint record with {"Type": Type, "data": data}, so each level of
     * the sync replaces the previous level's checkpoint. An empty data array first removes the
     * record and then writes one with an empty data array, which checkUserObject walks without
     * doing anything.
     */
    private void addOrUpdateEventData(org.a.a_2 data, String Type){

        if(data.a() == 0){
            clearUserObject();
        }

        org.a.c eventDataObj = new org.a.c();
        try {
            eventDataObj.a("Type", (Object) Type);
            eventDataObj.a("data", data);
            ObjectHandler.saveObject(userObjectKey, userObjectKey, "content", eventDataObj.toString());

        } catch (org.a.b e) {
            LogHolder.getLogger().getLog().error("addOrUpdateEventData "+e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Fetches each content item of a chapter in order. A non-200 reply stops the loop. Only when
     * every item arrived does the checkpoint switch to the content list and captions get fetched.
     */
    private void saveContentForLesson(org.a.c chapter) {

        try {

            String videoType = AppConfig.getInstance().getProperty("OBJECT_VIDEO");
            //get constants object
            String chapterType = AppConfig.getInstance().getJsonProperty("client-constants").g("OBJECT_CHAPTER");

            if (!chapter.h("content") || chapter.i("content")){
                return;
            }

            org.a.a_2 contentArrLite = chapter.d("content");
            if (contentArrLite == null || contentArrLite.a() == 0) {
                return;
            }
            org.a.a_2 contentArray = new org.a.a_2();
            boolean gotAllContent = true;
            for (int i = 0; i < contentArrLite.a(); i++) {
                if(AppConfig2.SyncFlags.active) return;

                if (contentArrLite.e(i)) {
                    continue;
                }

                long changeTime = CommonUtils.currentTimeMillis();
                //Get content from webservice
                String contentUrl = AppConfig2.ApiUrls.getVideoFromIdUrl + "&nid=" + contentArrLite.d(i) +
                        "&preset=" + AppConfig.getInstance().getProperty("OBJECT_PRESET") +
                        "&changed=" + changeTime +
                        "&version=" + AppConfig.getInstance().getProperty("API_VERSION") +
                        "&format=" + AppConfig.getInstance().getProperty("RESOURCE_FORMAT");

                String contentServiceRes = SyncUtil.makeHttpGetCall(contentUrl);
                log.error(contentUrl);
                // An empty reply ends the whole lesson rather than skipping one entry, so the
                // remaining content is not fetched and the checkpoint is not switched to content.
                if (contentServiceRes == null || contentServiceRes.length() == 0) {
                    return;
                }

                //the data property holds a nested JSON array
                org.a.c conentObj = new org.a.c(contentServiceRes);

                //check service call status before proceeding.
                if (conentObj.c("status") == 200) {

                    String content = conentObj.g("data");
                    org.a.c contents = new org.a.a_2(content).c(0);
                    contentArray.a(contents);

                    try {

                        org.a.a_2 gpArr = new org.a.a_2();

                        if(contents.h("group") && !contents.i("group")){
                            gpArr = contents.d("group");
                        }

                        // Remove and Re-add group ordering.
                        ObjectHandler.deleteObjectRelation(AppConfig.getInstance().getProperty("OBJECT_GROUP"),contents.g("nid"),
                                AppConfig.getInstance().getProperty("OBJECT_VIDEO"));
                        flushPendingGroupLinks();
                        addManyToOneRelationWithOffset(AppConfig.getInstance().getProperty("OBJECT_GROUP"),gpArr, AppConfig.getInstance().getProperty("OBJECT_VIDEO"),contents.g("nid"),true,String.valueOf(i+1));
                        flushPendingRelations();


                    }
                    catch (Exception e){
                        LogHolder.getLogger().getLog().error("saveContentForLesson error relating groups to content "+e.getMessage());
                    }

                    ObjectHandler.saveObject(videoType, contents.g("nid"), "content", contents.toString());


                    //remove the relation and add it again
                    ObjectHandler.removeObjectRelation(chapterType, chapter.g("nid"),videoType,contents.g("nid"));
                    // The relation order is the 1-based position in the chapter's content list,
                    // for example "1" for the first item.
                    ObjectHandler.addRelation(chapterType, chapter.g("nid"), videoType, contents.g("nid"), String.valueOf(i+1));

                } else {
                    gotAllContent = false;
                    hadError = true;
                    break;
                }

            }
            if(!gotAllContent) {
                return;
            }
            addOrUpdateEventData(contentArray, videoType);

            for(int j=0; j<contentArray.a(); j++){
                if(AppConfig2.SyncFlags.active) return;
                saveSubtitlesForCourse(contentArray.c(j));
            }

        } catch (Exception e) {

            LogHolder.getLogger().getLog().error("chapter  " + chapter.toString());
            LogHolder.getLogger().getLog().error("saveContentForLesson "+e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * If UTF-8 is reported unsupported, the raw string is used in the URL.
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
     * Fetches each caption entry of one content item and relates it to that content with its
     * 1-based position. A non-200 reply marks the video sync as incomplete and skips the remaining
     * captions of this content.
     */
    private void saveSubtitlesForCourse(org.a.c content) {

        try {

            String subtitleType = AppConfig.getInstance().getProperty("CONTENT_SUBTITLE");
            String contentType = AppConfig.getInstance().getProperty("OBJECT_VIDEO");

            // Content without a captions key has nothing to fetch, and allVideosSynced is left as
            // it was.
            if(!content.h("captions")){
                return;
            }

            org.a.a_2 subtitleArrLite = content.d("captions");

            for(int j=0; j<subtitleArrLite.a(); j++){

                if(subtitleArrLite.e(j)){
                    continue;
                }

                long changeTime = CommonUtils.currentTimeMillis();
                //Get subtitles from webservice
                String subtitleUrl = AppConfig2.ApiUrls.getClippingCaptionFromIdUrl + "&nid=" + subtitleArrLite.c(j).g("nid") +
                        "&preset=" + AppConfig.getInstance().getProperty("OBJECT_PRESET") +
                        "&changed=" + changeTime +
                        "&version=" + AppConfig.getInstance().getProperty("API_VERSION") +
                        "&format=" + AppConfig.getInstance().getProperty("RESOURCE_FORMAT");
                String subtitleServiceRes = SyncUtil.makeHttpGetCall(subtitleUrl);
                log.error(subtitleUrl);

                org.a.c subtitleObj = new org.a.c(subtitleServiceRes);

                //check service call status before proceeding.
                if(subtitleObj.c("status") == 200){

                    String subtitle = subtitleObj.g("data");
                    org.a.c subtitles = new org.a.c(subtitle);
                    ObjectHandler.saveObject(subtitleType, subtitles.g("nid"), "content", subtitles.toString());

                    //remove the relation and add it again
                    ObjectHandler.removeObjectRelation(contentType, content.g("nid"),subtitleType,subtitles.g("nid"));
                    ObjectHandler.addRelation(contentType, content.g("nid"), subtitleType, subtitles.g("nid"), String.valueOf(j+1));
                }
                else{
                    allVideosSynced = false;
                    hadError = true;
                    break;
                }

            }

        } catch (Exception e) {
            LogHolder.getLogger().getLog().error("content  " + content.toString());
            LogHolder.getLogger().getLog().error("saveSubtitlesForCourse "+e.getMessage());
            e.printStackTrace();
        }
    }

	/**
	 * The fields are read in order, and the first failing lookup leaves that field and all later
	 * ones null. saveGroupTree relies on chapterType and supportDocsType from here.
	 */
	private void loadConfig(){
		try{
			org.a.c constants = AppConfig.getInstance().getJsonProperty("client-constants");
			categoryType = constants.g("OBJECT_CATEGORY");
			courseType = constants.g("OBJECT_COURSE");
			chapterType = constants.g("OBJECT_CHAPTER");
			quizType = constants.g("OBJECT_QUIZ");
			bookType = constants.g("OBJECT_BOOK");
			supportDocsType = constants.g("OBJECT_SUPPORT_DOCS");
			lastSyncTime = AppConfig2.StoragePaths.getDefaultDirectory();
			currentUserId = LogHolder.getLogger().getCurrentUser().getUid();
			currentUserContent = getObjectProperty("currentuser","1","content");
			batchSchedule = constants.g("BATCH_SCHEDULE");
			
		}catch (org.a.b e) {
            log.error("Error getting config "+e.getMessage());
		}
	}

    /**
     * Sends the list's toString form to removeRelations and clears it. An empty list sends
     * nothing.
     */
    private void flushPendingGroupLinks(){

        if(pendingGroupLinks.size() > 0){
            ObjectHandler.removeRelations(pendingGroupLinks.toString());
            pendingGroupLinks.clear();
        }

    }

    /**
     * Resumes an interrupted sync from the checkpoint record by dispatching on its Type. Each row
     * has the shape it was saved with: group rows are [group, uid], category rows are [category,
     * group, uid], and course, chapter and video rows are the objects themselves. Only the video
     * branch clears the record, and only when every caption fetch succeeded.
     */
    private void checkUserObject() {

        try{

            String userObjectStr =  ObjectHandler.getObjectProperty(userObjectKey, userObjectKey, "content");
            if(userObjectStr == null || userObjectStr.length() == 0){
                return;
            }
            org.a.c userObject = new org.a.c(userObjectStr);
            if(userObject.b() > 0) {

                String type = userObject.g("Type");
                org.a.a_2 dataArray = userObject.d("data");

                if (type.equals(AppConfig.getInstance().getProperty("OBJECT_GROUP"))) {

                    for(int i=0; i<dataArray.a(); i++){
                        org.a.a_2 gps = dataArray.b(i);
                        addGroupRelations(gps.c(0), gps.d(1));
                    }

                } else if (type.equals(AppConfig.getInstance().getJsonProperty("client-constants").g("OBJECT_CATEGORY"))) {

                    for(int i=0;i<dataArray.a(); i++){
                        org.a.a_2 gps = dataArray.b(i);
                        saveChaptersForCourse(gps.c(0), gps.c(1), gps.d(2));
                    }

                } else if (type.equals(AppConfig.getInstance().getJsonProperty("client-constants").g("OBJECT_COURSE"))) {

                    for(int i=0;i<dataArray.a(); i++){
                        saveLessonsForCourse(dataArray.c(i));
                    }

                } else if (type.equals(AppConfig.getInstance().getJsonProperty("client-constants").g("OBJECT_CHAPTER"))) {

                    for(int i=0;i<dataArray.a(); i++){
                        saveContentForLesson(dataArray.c(i));
                    }

                } else if (type.equals(AppConfig.getInstance().getProperty("OBJECT_VIDEO"))) {

                    // The loop condition stops at the first content whose caption fetch failed.
                    // The checkpoint is cleared only when all of them passed.
                    allVideosSynced = true;
                    for (int j = 0; j < dataArray.a() && allVideosSynced; j++) {
                        saveSubtitlesForCourse(dataArray.c(j));
                    }
                    if(allVideosSynced){
                        clearUserObject();
                    }
                }
            }

        }
        catch (org.a.b ex){
            LogHolder.getLogger().getLog().error("check for user Object "+ex.getMessage());
            ex.printStackTrace();
        }
    }

    private void clearUserObject() {
        ObjectHandler.removeObject(userObjectKey, userObjectKey);
    }

    /**
     * A null nid yields an empty object. A missing or empty stored value yields null. A parse
     * failure is logged and also yields null.
     */
    public org.a.c getObjectProperty(String object_type, String nid, String objectProperty){

        org.a.c response = null;

        try{

            if(nid != null){


                String data = ObjectHandler.getObjectProperty(object_type, nid, objectProperty);

                if(data != null && data.length() > 0){
                    response = new org.a.c(data);
                }
                else{
                    response = null;
                }


            }
            else{
                response = new org.a.c();
            }

        }
        catch(Exception e){
            e.printStackTrace();
            log.error("Exception in getObjectProperty\n message:"+e.getMessage());
        }

        return response;
    }

    /**
     * The batch goes out in a single addRelations call. The list is cleared afterwards so the next
     * caller starts empty.
     */
    public void flushPendingRelations(){

        if(pendingRelations.size() > 0){
            ObjectHandler.addRelations(pendingRelations.toString());
            pendingRelations.clear();
        }

    }

    /**
     * Fetches the categories of one group, using the group title URL-encoded as the filter.
     * Categories already stored are overwritten and related at once. New ones have their relations
     * batched, are checkpointed and are then descended into.
     */
    public void addGroupRelations(org.a.c groupData, String uid){
		
		ArrayList<String> relations = new ArrayList<>();
		try {
            String categoryType = AppConfig.getInstance().getJsonProperty("client-constants").g("OBJECT_CATEGORY");
            if (groupData == null || uid == null) {
                return;
            }
            if (groupData.b() == 0 || uid.length() == 0) {
                return;
            }

            String group = groupData.g("title");
            String gpNid = groupData.g("nid");
            double changed = CommonUtils.currentTimeMillis();

            String categoryURL = AppConfig2.ApiUrls.getAllCategoriesUrl + "&uid=" + uid +
                    "&preset=" + AppConfig.getInstance().getProperty("OBJECT_PRESET") + "&groups=" + encodeUrl(group) + "&t=" + changed;
            String jsonString = SyncUtil.makeHttpGetCall(categoryURL);

            org.a.c subcatObj = new org.a.c(jsonString);
            if(subcatObj.c("status") == 200){
                org.a.a_2 newCategory = new org.a.a_2();

                org.a.a_2 subCatArr = new org.a.a_2(subcatObj.g("data"));
                for (int i = 0; i < subCatArr.a(); i++) {
                    if(subCatArr.c(i).h("nid") && !subCatArr.c(i).i("nid")){

                        String existingObject = ObjectHandler.getObjectProperty(categoryType,subCatArr.c(i).g("nid"), "content");
                        if(existingObject != null && existingObject.length() != 0){
                            ObjectHandler.saveObject(AppConfig.getInstance().getJsonProperty("client-constants").g("OBJECT_CATEGORY"), subCatArr.c(i).g("nid"), "content", subCatArr.c(i).toString());
                            ObjectHandler.addRelation(AppConfig.getInstance().getProperty("OBJECT_GROUP"), gpNid, categoryType, subCatArr.c(i).g("nid"),"");
                        }
                        else {
                            newCategory.a(subCatArr.c(i));
                            if (gpNid != null && gpNid.length() > 0){

                                org.a.c relObj = new org.a.c();
                                relObj.a("objecttype", (Object) "group");
                                relObj.a("objectid", (Object) gpNid);
                                relObj.a("relobjecttype", (Object) AppConfig.getInstance().getJsonProperty("client-constants").g("OBJECT_CATEGORY"));
                                relObj.a("relobjectid", (Object) subCatArr.c(i).g("nid"));
                                relations.add(relObj.toString());

                            }
                        }
                    }
                }
                // The batch is sent even when no new category was found, in which case it is the
                // empty list "[]".
                ObjectHandler.addRelations(relations.toString());

                org.a.a_2 subCatDetails = new org.a.a_2();
                for (int j = 0; j < newCategory.a(); j++) {
                    org.a.a_2 rowData = new org.a.a_2();
                    rowData.a(newCategory.c(j));
                    rowData.a(groupData);
                    rowData.a((Object) uid);
                    subCatDetails.a(rowData);
                }
                // The checkpoint is replaced only when new categories exist. A group whose
                // categories are all stored already keeps the group-level checkpoint.
                if(newCategory.a() > 0) {
                    addOrUpdateEventData(subCatDetails, AppConfig.getInstance().getJsonProperty("client-constants").g("OBJECT_CATEGORY"));
                }

                for (int i = 0; i < newCategory.a(); i++) {
                    if (AppConfig2.SyncFlags.active) {
                        return;
                    }

                    ObjectHandler.saveObject(AppConfig.getInstance().getJsonProperty("client-constants").g("OBJECT_CATEGORY"), newCategory.c(i).g("nid"), "content", newCategory.c(i).toString());
                    log.error("categories " + newCategory.c(i).toString());
                    saveChaptersForCourse(newCategory.c(i), groupData, uid);
                }
            }
            else {
                hadError = true;
            }

        } catch (org.a.b e) {
            LogHolder.getLogger().getLog().error("uid "+uid+" data "+groupData.toString());
            LogHolder.getLogger().getLog().error("addGroupRelations "+e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Fetches the courses of one category and stores them with their group and category relations,
     * then checkpoints them and fetches their lessons. The category is looked up by its tid but
     * related by its nid.
     */
    public void saveChaptersForCourse(org.a.c coursesList,org.a.c group, String uid) {
        if(AppConfig2.SyncFlags.active) return;
        try {
            //get constants object

            String courseType = AppConfig.getInstance().getJsonProperty("client-constants").g("OBJECT_COURSE");
            String objectCategory = AppConfig.getInstance().getJsonProperty("client-constants").g("OBJECT_CATEGORY");
            double changed = CommonUtils.currentTimeMillis();
            if(coursesList == null || uid == null) {
                return;
            }
            if(coursesList.b() == 0 || uid.length() == 0 || group == null || group.b() == 0){
                return;
            }

            String chapterUrl = AppConfig2.ApiUrls.getCoursesForCategoryUrl + "&nid=" + coursesList.g("tid") +
                    "&preset=" + AppConfig.getInstance().getProperty("OBJECT_PRESET") +  "&t=" + changed;
            String jsonString = SyncUtil.makeHttpGetCall(chapterUrl);

            org.a.c courseObj = new org.a.c(jsonString);

            if(courseObj.c("status") == 200){

                // An empty data reply is logged and returns without touching the checkpoint.
                if(courseObj.h("data") && !courseObj.i("data") && String.valueOf(courseObj.a("data")).equals("")) {
                    log.error("saveCourseForCategory: get" + courseType + "sfor" + objectCategory + " returned with empty data");
                    return;
                }
                org.a.a_2 courseArr = new org.a.a_2(courseObj.g("data"));
                for (int i = 0; i < courseArr.a(); i++) {
                    try{
						
                        if(AppConfig2.SyncFlags.active) {
                            return;
                        }

                        org.a.c course = courseArr.c(i);
                        log.error("chapters : "+course.toString());
                        try {
                            org.a.a_2 gpArr = new org.a.a_2();
                            try{

                                if(course.h("group") && !course.i("group") && course.d("group") == null){
                                    continue;
                                }
                                else{

                                    gpArr = course.d("group");

                                    ObjectHandler.deleteObjectRelation(AppConfig.getInstance().getProperty("OBJECT_GROUP"),course.g("nid"),
                                            courseType);
                                    flushPendingGroupLinks();
                                    addManyToOneRelationWithOffset(AppConfig.getInstance().getProperty("OBJECT_GROUP"),gpArr, courseType,course.g("nid"),true,String.valueOf(i+1));
                                    flushPendingRelations();
                                }
                            }
                            catch (Exception e){
                                LogHolder.getLogger().getLog().error("saveChaptersForCourse error adding relation to groups");
                                e.printStackTrace();
                            }

                            ObjectHandler.saveObject(courseType, course.g("nid"), "content", course.toString());
                            //remove the relation and add it again
                            ObjectHandler.removeObjectRelation(objectCategory, coursesList.g("nid"),courseType,course.g("nid"));
                            // Category-to-course relations carry an empty offset, so no order is
                            // stored for them.
                            ObjectHandler.addRelation(objectCategory, coursesList.g("nid"), courseType, course.g("nid"),"");

                        }catch (Exception e){
                            LogHolder.getLogger().getLog().error("saveCourseForCategory: for loop "+courseArr.toString() + " i " + i + " " + e.getMessage());
                        }

                    }catch (Exception e){
                        LogHolder.getLogger().getLog().error("saveCourseForCategory: for loop "+courseArr.toString() + " i " + i + " " + e.getMessage());
                    }

                }
                // Every course in the reply is checkpointed, including ones whose storing failed
                // inside the loop.
                addOrUpdateEventData(courseArr, courseType);
                for(int j=0; j<courseArr.a(); j++){

                    if(AppConfig2.SyncFlags.active) {
                        return;
                    }
                    saveLessonsForCourse(courseArr.c(j));
                }

            }
            else{
                hadError = true;
            }

        } catch (Exception e) {
            LogHolder.getLogger().getLog().error("uid "+uid+" data "+group.toString() + " category "+ coursesList.toString());
            LogHolder.getLogger().getLog().error("saveChaptersForCourse "+e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * Entry point for a sync run. It resets hadError, finishes any checkpointed work first, then
     * fetches each logged-in user's groups. A parse error for one user's reply moves on to the
     * next user.
     */
    public void saveAllGroupsForUser(){

        hadError = false;
        checkUserObject();
        String[] uids = ObjectHandler.getLoggedInUserIds();
        for(String uid : uids) {

            String groups_for_user_url = AppConfig2.ApiUrls.getUserGroupsUrl + "&uid=" + uid;
            String jsonResonpse = SyncUtil.makeHttpGetCall(groups_for_user_url);
            try {

                org.a.c groupObj = new org.a.c(jsonResonpse);

                if (groupObj.c("status") == 200) {

                    String groups = groupObj.g("data");
                    org.a.a_2 groupArray = new org.a.a_2(groups);

                    updateUserGroups(groupArray,uid);

                    for (int i = 0; i < groupArray.a(); i++) {
                        if (AppConfig2.SyncFlags.active) return;
                        org.a.c row = groupArray.c(i);
                        String nid = row.g("nid");
                        ObjectHandler.saveObject(AppConfig.getInstance().getProperty("OBJECT_GROUP"), nid, "content", row.toString());

                        org.a.a_2 rowData = new org.a.a_2();
                        org.a.a_2 array = new org.a.a_2();
                        rowData.a(row);
                        rowData.a((Object) uid);
                        array.a(rowData);
                        // Each group is checkpointed as [group, uid] before its categories are
                        // fetched, which matches the row shape the OBJECT_GROUP branch of
                        // checkUserObject reads.
                        addOrUpdateEventData(array, AppConfig.getInstance().getProperty("OBJECT_GROUP"));

                        addGroupRelations(row, uid);
                    }
                }

            }
            catch (org.a.b e) {
                LogHolder.getLogger().getLog().error("saveAllGroupsForUser "+e.getMessage());
            }

        }
    }

    /* Fetch the support documents of a group and store them with their relations */
    public void saveGroupTree(String subGpNid){

        try{
            if(subGpNid == null || subGpNid.length() == 0){
                return;
            }
            long currentTime = CommonUtils.currentTimeMillis();
            String getHeirarchyUrl = AppConfig2.ApiUrls.getSupportDocsUrl + "&nid="+subGpNid+"&t="+currentTime;
            String jsonResponse = SyncUtil.makeHttpGetCall(getHeirarchyUrl);

            if(jsonResponse==null || jsonResponse.length()==0){
                return;
            }
            org.a.c json = new org.a.c(jsonResponse);
            if(json.c("status") != 200){
                return;
            }

            String jsonarray = json.g("data");
            if(jsonarray==null || jsonarray.length()==0){
                return;
            }
            org.a.a_2 dataArray = new org.a.a_2(jsonarray);

            // Each support document is related to its groups with its 1-based position, and to its
            // chapters without an order.
            for(int i=0; i<dataArray.a(); i++){

                org.a.c reqdata = dataArray.c(i);
                org.a.a_2 group = new org.a.a_2();
                org.a.a_2 chapter = new org.a.a_2();

                if(reqdata.h(AppConfig.getInstance().getProperty("OBJECT_GROUP")) && !reqdata.i(AppConfig.getInstance().getProperty("OBJECT_GROUP")) &&
                        reqdata.g(AppConfig.getInstance().getProperty("OBJECT_GROUP")).length() > 0){
                    group = reqdata.d(AppConfig.getInstance().getProperty("OBJECT_GROUP"));
                }

                // chapterType here is the field set by loadConfig, not a local lookup as in the
                // other methods.
                if(reqdata.h(chapterType) && !reqdata.i(chapterType) &&
                        reqdata.g(chapterType).length() > 0){
                    chapter = reqdata.d(chapterType);
                }


                ObjectHandler.saveObject(supportDocsType, reqdata.g("nid"), "content", reqdata.toString());

                // Old group relations of the document are deleted before the new ones are queued,
                // so groups removed on the server are dropped.
                ObjectHandler.deleteObjectRelation(AppConfig.getInstance().getProperty("OBJECT_GROUP"), reqdata.g("nid"), supportDocsType);
                flushPendingGroupLinks();

                if(subGpNid != null) {

                    addManyToOneRelationWithOffset(AppConfig.getInstance().getProperty("OBJECT_GROUP"), group, supportDocsType, reqdata.g("nid"),true,String.valueOf(i+1));
                    addManyToOneRelation(chapterType, chapter, supportDocsType, reqdata.g("nid"));
                    flushPendingRelations();
                }

            }
        }
        catch (Exception e){
            e.printStackTrace();
        }

    }
	
}

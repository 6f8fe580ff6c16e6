/*
 * Holds the app's shared constants in nested classes: camera and bootstrap keys, object type names
 * and server endpoint URLs read from AppConfig, storage directory helpers, upload status codes and
 * a pair of sync flags. The final fields in ObjectTypes and ApiUrls are computed once, when each
 * nested class is first used, so AppConfig must already hold its values by then, and later config
 * changes are not seen. Many ApiUrls paths are built from ObjectTypes, so touching ApiUrls
 * initialises ObjectTypes first. StoragePaths and SyncFlags are the only parts with behaviour; the
 * rest are plain values.
 */
package com.elvonia.download2;

import com.elvonia.app.LogHolder;
import java.io.File;

public class AppConstants {

    /**
     * Keys and action names for camera requests; these fields are public and not final, so any
     * code can reassign them at run time.
     */
    public static class CameraConstants {
        public static String pendingRequest = "";
        public static String typeKey = "type";
        public static String cameraPackage = "com.elvonia.core.camera";
        public static String captureImageAction = "CAPTURE_IMAGE";
        public static String captureVideoAction = "CAPTURE_VIDEO";
    }

    /**
     * State names for the bootstrap flow; startedState holds the same text that
     * DatabaseSchema.createTables writes as the preferences status before it builds the tables.
     */
    public static class BootstrapStates {
        public static String forceBootstrapKey = "force_bootstrap";
        public static String readyState = "ready";
        public static String completedState = "completed";
        public static String startedState = "started";
    }

    /**
     * Object type names come from the client-constants section of AppConfig via getNested and are
     * resolved once, at class initialisation. Where ApiUrls concatenates one of them into a path,
     * a null value would appear as the literal text null, as Java string concatenation does.
     */
    public static class ObjectTypes {
        public static final String quizType = AppConfig.getInstance().getNested("client-constants","OBJECT_QUIZ");
        public static final String bookType = AppConfig.getInstance().getNested("client-constants","OBJECT_BOOK");
        public static final String courseType = AppConfig.getInstance().getNested("client-constants","OBJECT_COURSE");
        public static final String categoryType = AppConfig.getInstance().getNested("client-constants","OBJECT_CATEGORY");
        public static final String chapterType = AppConfig.getInstance().getNested("client-constants","OBJECT_CHAPTER");
        public static final String supportDocsType = AppConfig.getInstance().getNested("client-constants","OBJECT_SUPPORT_DOCS");
    }
    /**
     * Each URL is the APIDOMAIN or PORTALDOMAIN setting, then a path, then an auth query flag.
     * Paths that name an object type splice in the resolved ObjectTypes value; for example, if
     * OBJECT_QUIZ resolves to X, getQuizFromIdUrl becomes the portal domain plus
     * /api/getXfromid?auth=true.
     */
    public static class ApiUrls {
        public static final String createUserUrl=AppConfig.getInstance().get("APIDOMAIN")+"/api/createuser?auth=true";
        public static final String getObjectsModifiedUrl=AppConfig.getInstance().get("APIDOMAIN")+"/api/getobjectsmodified?auth=true";
        public static final String getUserInfoUrl=AppConfig.getInstance().get("APIDOMAIN")+"/api/getuserinfo?auth=true";
        public static final String downloadUserMetaUrl=AppConfig.getInstance().get("APIDOMAIN")+"/api/download/usermeta?auth=true";
        public static final String smartCloudUrl=AppConfig.getInstance().get("APIDOMAIN")+"/api/get/smartcloud?auth=true";
        /**
         * Same path as getUserProductsPortalUrl below; the two differ only in their base domain.
         */
        public static final String getUserProductsUrl=AppConfig.getInstance().get("APIDOMAIN")+"/api/getuserproducts?auth=true";
        public static final String getAppSyncSettingsUrl=AppConfig.getInstance().get("APIDOMAIN")+"/api/getappsyncsettings?auth=true";
        public static final String getBatchScheduleByUserUrl=AppConfig.getInstance().get("APIDOMAIN")+"/api/getbatchschedulebyuser?auth=true";
        public static final String getQuizResultFromIdUrl=AppConfig.getInstance().get("APIDOMAIN")+"/api/getquizresultfromid?auth=true";
        public static final String reviewQuizAttemptUrl=AppConfig.getInstance().get("APIDOMAIN")+"/api/review"+ ObjectTypes.quizType+"attempt?auth=true";
        public static final String updateUserSearchUrl=AppConfig.getInstance().get("APIDOMAIN")+"/api/update/user_search?auth=true";
        public static final String downloadPosterUrl=AppConfig.getInstance().get("PORTALDOMAIN")+"/api/downloadposter?auth=true";
        public static final String getQuizFromIdUrl=AppConfig.getInstance().get("PORTALDOMAIN")+"/api/get"+ ObjectTypes.quizType+"fromid?auth=true";
        public static final String createNoteUrl=AppConfig.getInstance().get("PORTALDOMAIN")+"/api/notes/create?auth=true";
        public static final String updateNoteUrl=AppConfig.getInstance().get("PORTALDOMAIN")+"/api/notes/update?auth=true";
        public static final String getNotesOfUserUrl=AppConfig.getInstance().get("PORTALDOMAIN")+"/api/getnotesofuser?auth=true";
        public static final String deleteNoteUrl=AppConfig.getInstance().get("PORTALDOMAIN")+"/api/notes/delete?auth=true";
        /**
         * Uses auth=false, unlike most endpoints here; notificationsUrl below is built from the
         * same pieces, so the two are equal strings.
         */
        public static final String getAllNotificationsUrl=AppConfig.getInstance().get("PORTALDOMAIN")+"/api/getallnotifications?auth=false";
        public static final String submitQuizUrl=AppConfig.getInstance().get("PORTALDOMAIN")+"/api/quiz/submit?auth=true";
        public static final String getQuizResultsUrl=AppConfig.getInstance().get("PORTALDOMAIN")+"/api/getquizresults?auth=true";
        public static final String scormSetValuesUrl=AppConfig.getInstance().get("PORTALDOMAIN")+"/api/scormsetvalues?auth=true";
        public static final String getScormAttemptsUrl=AppConfig.getInstance().get("PORTALDOMAIN")+"/api/getscormattempts?auth=true";
        public static final String validateChipUrl=AppConfig.getInstance().get("PORTALDOMAIN")+"/api/chip/validate?auth=true";
        public static final String videoViewHistoryUrl=AppConfig.getInstance().get("PORTALDOMAIN")+"/api/videoviewhistory?auth=true";
        public static final String getVideoViewHistoryUrl=AppConfig.getInstance().get("PORTALDOMAIN")+"/api/getvideoviewhistory?auth=true";
        public static final String loginRedirectUrl=AppConfig.getInstance().get("PORTALDOMAIN")+"/api/login/redirect?auth=true";
        public static final String notificationsUrl=AppConfig.getInstance().get("PORTALDOMAIN")+"/api/getallnotifications?auth=false";
        /**
         * Two type names are joined by fixed fragments: with bookType B and courseType C the path
         * is /api/getBsofC.
         */
        public static final String getBooksOfCourseUrl=AppConfig.getInstance().get("PORTALDOMAIN")+"/api/get"+ ObjectTypes.bookType+"sof"+ ObjectTypes.courseType+"?auth=true";
        public static final String getQuizOfCourseUrl=AppConfig.getInstance().get("PORTALDOMAIN")+"/api/get"+ ObjectTypes.quizType+"of"+ ObjectTypes.courseType+"?auth=true";
        public static final String getCoursesForCategoryUrl=AppConfig.getInstance().get("PORTALDOMAIN")+"/api/get"+ ObjectTypes.courseType+"sfor"+ObjectTypes.categoryType+"?auth=true";
        public static final String getBatchScheduleByIdUrl=AppConfig.getInstance().get("PORTALDOMAIN")+"/api/getbatchschedulebyid?auth=true";
        public static final String getCategoryFromIdUrl=AppConfig.getInstance().get("PORTALDOMAIN")+"/api/get"+ ObjectTypes.categoryType+"fromid?auth=true";
        public static final String getCourseFromIdUrl=AppConfig.getInstance().get("PORTALDOMAIN")+"/api/get"+ ObjectTypes.courseType+"fromid?auth=true";
        public static final String getChapterFromIdUrl=AppConfig.getInstance().get("PORTALDOMAIN")+"/api/get"+ ObjectTypes.chapterType+"fromid?auth=true";
        public static final String getUserProductsPortalUrl=AppConfig.getInstance().get("PORTALDOMAIN")+"/api/getuserproducts?auth=true";
        /**
         * Unlike the ObjectTypes values, OBJECT_VIDEO_INDEX, OBJECT_VIDEO, OBJECT_CATEGORIES and
         * CLIPPING_CAPTION_API are read with a top-level get rather than from the client-constants
         * section.
         */
        public static final String getVideoIndexUrl=AppConfig.getInstance().get("PORTALDOMAIN")+"/api/get"+ AppConfig.getInstance().get("OBJECT_VIDEO_INDEX")+"?auth=true";
        public static final String getFolderFromIdUrl=AppConfig.getInstance().get("PORTALDOMAIN")+"/api/getfolderfromid?auth=true";
        public static final String registerDeviceUrl=AppConfig.getInstance().get("PORTALDOMAIN")+"/api/register/device?auth=true";
        public static final String getChaptersForCourseUrl=AppConfig.getInstance().get("PORTALDOMAIN")+"/api/get"+ ObjectTypes.chapterType+"sfor"+ ObjectTypes.courseType+"?auth=true";
        public static final String getSupportDocsUrl=AppConfig.getInstance().get("PORTALDOMAIN")+"/api/get"+ ObjectTypes.supportDocsType+"?auth=true";
        public static final String getVideosForChapterUrl=AppConfig.getInstance().get("PORTALDOMAIN")+"/api/get"+ AppConfig.getInstance().get("OBJECT_VIDEO")+"sfor"+ ObjectTypes.chapterType+"?auth=true";
        public static final String downloadVideoUrl=AppConfig.getInstance().get("PORTALDOMAIN")+"/api/download"+ AppConfig.getInstance().get("OBJECT_VIDEO")+"?auth=true";
        /**
         * The zip variant is the downloadVideoUrl path with /zip appended before the query.
         */
        public static final String downloadVideoZipUrl=AppConfig.getInstance().get("PORTALDOMAIN")+"/api/download"+ AppConfig.getInstance().get("OBJECT_VIDEO")+"/zip?auth=true";
        public static final String getGroupsForUserUrl=AppConfig.getInstance().get("PORTALDOMAIN")+"/api/getgroupsforuser?auth=true";
        public static final String getAllCategoriesUrl=AppConfig.getInstance().get("PORTALDOMAIN")+"/api/getall"+ AppConfig.getInstance().get("OBJECT_CATEGORIES")+"?auth=true";
        public static final String getVideoFromIdUrl=AppConfig.getInstance().get("PORTALDOMAIN")+"/api/get"+ AppConfig.getInstance().get("OBJECT_VIDEO")+"fromid?auth=true";
        public static final String getClippingCaptionFromIdUrl=AppConfig.getInstance().get("PORTALDOMAIN")+"/api/get"+ AppConfig.getInstance().get("CLIPPING_CAPTION_API")+"fromid?auth=true";
        public static final String downloadQuizUrl=AppConfig.getInstance().get("PORTALDOMAIN")+"/api/download"+ ObjectTypes.quizType+"?auth=true";
        public static final String userSubscriptionsUrl=AppConfig.getInstance().get("PORTALDOMAIN")+"/api/user/subscriptions?auth=true";
        public static final String deleteNotificationUrl=AppConfig.getInstance().get("PORTALDOMAIN")+"/api/delete/notification?auth=true";
        public static final String setSubscriptionDetailsUrl=AppConfig.getInstance().get("PORTALDOMAIN")+"/api/setsubscriptiondetails?auth=true";
        public static final String getSubscriptionDetailsUrl=AppConfig.getInstance().get("PORTALDOMAIN")+"/api/getsubscriptiondetails?auth=true";
        // The same URLs under the names some callers use.
        public static final String createNotesUrl=createNoteUrl;
        public static final String updateNotesUrl=updateNoteUrl;
        public static final String deleteNotesUrl=deleteNoteUrl;
        public static final String reviewAttemptUrl=reviewQuizAttemptUrl;
        public static final String getUserSubscriptionsUrl=userSubscriptionsUrl;
        public static final String getUserGroupsUrl=getGroupsForUserUrl;
        public static final String getBookSofCourseUrl=getBooksOfCourseUrl;
        public static final String getAllNotificationsAnonUrl=notificationsUrl;
    }
    /**
     * These helpers resolve paths on every call from the logger's storage handle and AppConfig;
     * nothing is cached between calls.
     */
    public static class StoragePaths{

        /**
         * Absolute path of the storage file handle; the other directory helpers all build on it.
         */
        public static String getRootDirectory() {
            return LogHolder.getLogger().getStorage().getFileHandle().getAbsolutePath();
        }
        /**
         * Returns an empty string when the root path is empty, without touching the file system.
         * Otherwise, for systemtype windows or linux the path gets an /Application suffix, and the
         * directory is created with its parents if it does not exist.
         */
        public static String getAppDirectory() {
            String storagePath = getRootDirectory();
            if (storagePath.length() == 0) {
                return "";
            }

            // equals is called on the systemtype value, so that setting must be present; any other
            // system type keeps the root path unchanged.
            if(AppConfig.getInstance().get("systemtype").equals("windows") || AppConfig.getInstance().get("systemtype").equals("linux")){
                storagePath=storagePath+"/Application";
            }
            File f = new File(storagePath);
            if (!f.exists()) {
                f.mkdirs();
            }
            return storagePath;
        }
        public static String getDefaultDirectory() {
            return getAppDirectory();
        }
        /**
         * A non-empty language preference from storage is returned as the server path; otherwise
         * the path is /app/ plus client_name. Any exception is printed and gives an empty string.
         * A null preference also passes the check and is returned as is, because equalsIgnoreCase
         * with null is false.
         */
        public static String getServerPath(){
            try{
                String pref=LogHolder.getLogger().getStorage().getLanguage();
                if(!"".equalsIgnoreCase(pref)){
                    return pref;
                }
                return "/app/"+AppConfig.getInstance().get("client_name");
            }catch(Exception e){
                e.printStackTrace();
                return "";
            }
        }
        /**
         * When the root directory is empty, getAppDirectory gives an empty string and this returns
         * /download alone.
         */
        public static String getDownloadDirectory() {
            return getAppDirectory()+"/download";
        }
    }
    /**
     * Upload status codes are kept as strings, 0 for off and 1 for on, next to a single upload
     * command name.
     */
    public static class UploadConstants {
        public static String statusOff = "0";
        public static String statusOn = "1";
        public static String[] uploadCommands = {"uploaduserfile"};
    }
    /**
     * The lock makes each activate or deactivate set both flags as one step relative to the other
     * method. volatile makes the writes visible to other threads, but a reader that checks the
     * fields without taking the lock can see one flag changed before the other.
     */
    public static class SyncFlags {

        private static final Object lock = new Object();

        public volatile static boolean enabled = false;
        public volatile static boolean active = false;

        /**
         * Sets the enabled and active flags to true
         */
        public static void activate() {
            synchronized (lock) {
                active = true;
                enabled = true;
            }

        }

        /**
         * Sets the enabled and active flags to false
         */
        public static void deactivate() {
            synchronized (lock) {
                active = false;
                enabled = false;
            }
        }
    }
}

/*
 * Pulls general notifications for each logged-in user from the server, stores them through
 * ObjectHandler, and shows a system notification for each one that ObjectHandler returns true for.
 * fetchNotifications keeps a per-user cursor in SyncSettings, set to the 'modified' value of each
 * notification it shows; with no cursor it starts just before the user's 'created' value, or from
 * "0". processCommands scans each description's paragraphs for device commands, and
 * extractImageUrl scans it for an image to attach. MAILDB, CLEARDATA, LOGOFF and FORCESYNC are
 * acknowledged to the server, and the local row is deleted only when that post succeeds. When
 * AppConstants.SyncFlags.enabled is true, the work stops partway through.
 */
package com.elvonia.sync2;

import android.database.sqlite.SQLiteDatabase;

import com.elvonia.download2.ApiResult;
import com.elvonia.download2.AppConfig;
import com.elvonia.download2.AppConstants;
import com.elvonia.download2.FileManager;
import com.elvonia.download2.HttpHelper;
import com.elvonia.download2.Logger;
import com.elvonia.download2.UserHelper;
import com.elvonia.core.db.DatabaseManager;
import com.elvonia.core.bridge.CoreBootstrap;
import com.elvonia.data.ObjectHandler;
import com.elvonia.app.LogHolder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class NotificationSync {

    private static String tag = "SyncNotification";
    private static Logger logger = LogHolder.getInstance().getLogger();
    private static AppConfig config = AppConfig.getInstance();

    /**
     * Fetches for each user in turn; the flag check between users stops the loop before the next
     * request is made.
     */
    public static void syncAll() {
        for (String uid : ObjectHandler.getLoggedInUserIds()
             ) {
            if(AppConstants.SyncFlags.enabled)
                return;
            fetchNotifications(uid);
        }

    }

    public static void fetchNotifications(String uid) {
        try {
            HttpHelper httpHelper = new HttpHelper();
            SQLiteDatabase db = DatabaseManager.getInstance().getDatabase();
            // A null or empty uid is logged and nothing is fetched.
            if (uid == null || uid != null && uid.length() <= 0) {
                logger.error(tag + "\n SyncNotification UID is not set ");
                return;
            }

            String lastNotificationSync = SyncSettings
                    .getNotificationLastSyncTime(uid);

            // With no stored cursor, the user's 'created' value minus one is used, so
            // notifications stamped exactly at creation time are included; for example, created
            // 500 gives ts 499.
            if (lastNotificationSync == null || (lastNotificationSync != null && lastNotificationSync.length() <= 0)) {
                lastNotificationSync = "";

                try {
                    UserHelper userHelper = UserHelper.getInstance();
                    String createdInfo = userHelper.getUserInfo();

                    // Any exception in this block is swallowed; if parseLong fails, the raw
                    // 'created' text assigned just before it stays as the cursor.
                    if (createdInfo.length() > 0 && createdInfo != null && !createdInfo.equals("{}")) {
                        JSONArray jresult = new JSONArray(createdInfo);
                        lastNotificationSync = jresult
                                .optJSONObject(0).getString("created");

                        long log = Long
                                .parseLong(lastNotificationSync) - 1;
                        lastNotificationSync = String.valueOf(log);
                    }
                } catch (Exception e) {
                }
            }

            // An empty cursor becomes "0", which requests every notification.
            if (lastNotificationSync == null || lastNotificationSync.length() == 0) {
                lastNotificationSync = "0";

            }

            String notificationFilePath = AppConstants.ApiUrls.getAllNotificationsUrl + "&ts=" + lastNotificationSync + "&type=general&uid=" + uid;

            ApiResult result = httpHelper.get(notificationFilePath);

            // A non-OK status ends the fetch without logging.
            if (result.getStatusCode() != ApiResult.STATUS_OK) {
                return;
            }

            String response = result.getBody();

            if(response == null)
                return;

            // The array is walked from its last index to its first, so the cursor finishes at the
            // 'modified' value of the lowest-index entry that gets shown.
            JSONArray JNotification = new JSONArray(response);
            if (JNotification.length() > 0) {
                for (int i = JNotification.length() - 1; i >= 0; i--) {
                    if(AppConstants.SyncFlags.enabled)
                        return;
                    try {
                        JSONObject JNotify = JNotification
                                .optJSONObject(i);
                        if (JNotify == null)
                            continue;

                        // The notification is shown and the cursor advanced only when
                        // addOrUpdateUserNotification returns true; otherwise the entry is passed
                        // over silently.
                        if (ObjectHandler.addOrUpdateUserNotification(uid, JNotify.getString("nid"), JNotify.toString(), JNotify.getString("modified"))) {

                            if(AppConstants.SyncFlags.enabled)
                                return;

                            String title = JNotify.getString("title");
                            title = title.replace("&nbsp;", " ");
                            String cType = JNotify.getString("c_type");
                            // This link, built from LOCALDOMAIN and carrying isread=1 and the
                            // c_type, is the target handed to the notifier.
                            String noftificationLink = AppConfig
                                    .getInstance()
                                    .get("LOCALDOMAIN")
                                    + "//notification?uid="
                                    + uid
                                    + "&nid="
                                    + JNotify.getString("nid")
                                    + "&isread=1&type=" + cType;

                            String description;

                            if (JNotify.has("description"))
                                description = JNotify.getString("description");
                            else
                                description = "";

                            String imageUrl = "";



                            // Without a description, both the command scan and the image lookup
                            // are skipped.
                            if (description != null && description.length() > 0) {

                                // Commands run before the notification is shown.
                                processCommands(JNotify.getString("nid"),description,uid);

                                imageUrl = extractImageUrl(description);
                            }

                            // A found image selects the image notification; otherwise a plain one
                            // is shown with the same title, link and description.
                            if (imageUrl != null && imageUrl.length() > 0) {
                                LogHolder
                                        .getInstance()
                                        .getNotifier()
                                        .showImageNotification(title,
                                                noftificationLink,
                                                imageUrl, description);
                            } else {

                                LogHolder
                                        .getInstance()
                                        .getNotifier()
                                        .showNotification(title,
                                                noftificationLink, description);

                            }

                            SyncSettings.setNotificationLastSyncTime(uid,
                                    JNotify.getString("modified"));

                        }

                    } catch (Exception e) {
                        // A bad entry is logged and skipped, and the loop moves to the next index;
                        // the cursor keeps the value from the last entry that was shown.
                        logger.error(tag
                                + "\n Notification object is not proper = "
                                + e.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            logger.error(tag + "\n getNotificationFromServer = "
                    + e.getMessage());

        }

    }

    /**
     * A nid starting with "fcm" is never acknowledged; any other nid is posted with both nid and
     * uid in the URL and in the JSON body.
     */
    private static void acknowledgeNotification(String nid,String uid){
        try{

            if (nid.startsWith("fcm"))
                return;

            JSONObject JData = new JSONObject();
            JData.put("nid", nid);
            JData.put("uid", uid);



            HttpHelper helper = new HttpHelper();
            ApiResult result = helper.post(AppConstants.ApiUrls.deleteNotificationUrl + "&nid=" + nid + "&uid=" + uid, JData.toString());

            if (result.getStatusCode() == ApiResult.STATUS_OK) {
				// The local row is removed only after the server answers with an OK status.
				deleteNotification(nid, uid);

            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Treats each <p> element as a possible command: its HTML has the <p> tags removed, its spaces
     * removed and is upper-cased, so "<p>Force Sync</p>" becomes FORCESYNC. A paragraph with
     * attributes or nested tags keeps that markup and matches no command, and text that matches
     * none is ignored.
     */
    public static void processCommands(String nid,String message,String uid){

    try {
        // Step 1. Convert to embeded document
        Document doc = Jsoup.parse(message);


        if(doc == null)
            return;

        Elements strongElements = doc.select("p");



        if(strongElements == null){
            return;
        }

        for (Element element : strongElements
                ) {

            if(element == null) {

                return;
            }


            String content = element.toString();

            if(content.startsWith("<p>")){

                content =  element.toString().replace("<p>","").replace("</p>","");
            }

            if (content == null) {
                return;
            }


            content = content.trim().replace(" ", "");
            content = content.toUpperCase();

            switch (content) {

                // The four device-wide commands are each followed by acknowledgeNotification,
                // while BLOCKUSER and UNBLOCKUSER are not.
                case "MAILDB":

                    FileManager.mailDatabaseBackup();
                    acknowledgeNotification(nid, uid);
                    break;
                case "CLEARDATA":
                    CoreBootstrap.getInstance().deleteDatabase();
					acknowledgeNotification(nid, uid);
                    break;

                case "LOGOFF":

                    CoreBootstrap.getInstance().logOffUser();
                    acknowledgeNotification(nid, uid);
                    break;
                case "FORCESYNC":
                    CoreBootstrap.getInstance().requestJobStart();
                    acknowledgeNotification(nid, uid);
                    break;

                case "BLOCKUSER":
                    CoreBootstrap.getInstance().blockUser(uid);
                    break;
				case "UNBLOCKUSER":
                    CoreBootstrap.getInstance().unblockUser(uid);
                    break;

            }

        }

    }catch (Exception e){
        // A failure in parsing or in any command ends the scan of the remaining paragraphs.
        LogHolder.getInstance().getLogger().error("Error fetching the image url " + e.getMessage());
    }



    }



    public static String extractImageUrl(String message) {
        String imageUrl = "";
        try {

            // Step 1. Convert to embeded document
            Document doc = Jsoup.parse(message);

            // Step 2. Get the first image
            Element img = doc.select("img").first();

            if (img != null) {
                imageUrl = img.attr("src");
            }

            if (imageUrl != null && imageUrl.length() > 0) {
                if (!imageUrl.startsWith("http")) {
                    imageUrl = "http:" + imageUrl;
                }

            }

        } catch (Exception e) {
            LogHolder.getInstance().getLogger().error("Error fetching the image url " + e.getMessage());
        }

        return imageUrl;
    }
    /**
     * Removes the usernotification row whose object_id and uid match; an error is only printed.
     */
    private static void  deleteNotification(String nid, String uid){
        SQLiteDatabase db=DatabaseManager.getInstance().getDatabase();
        try {
            db.delete("usernotification",

                    "object_id = ? and uid = ?", new String[]{nid, uid});

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}

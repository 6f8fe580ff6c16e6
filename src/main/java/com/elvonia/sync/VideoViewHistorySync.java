/*
 * Handles a modified-content message that asks for video view history to be deleted.
 * onModifiedContent passes on only messages that carry a "command". deleteVideoViewHistory acts
 * only on a "video_view_history_delete" command with operation "delete" whose change time is later
 * than the install date. It deletes the history records for the id in "param1" under the course
 * type, then follows the course's test_collection relation. For each test collection it removes
 * the collection's quiz_result objects and then the collection, and it removes the relation last.
 * The course type name is "course" unless the "client-constants" config holds OBJECT_COURSE.
 */
package com.elvonia.sync;

import com.elvonia.app.LogHolder;
import com.elvonia.data.ObjectHandler;
import com.elvonia.download2.AppConfig;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Provides VideoViewHistory sync handling
 */
public class VideoViewHistorySync {
    
    private static String TAG = "SyncVideo";

    /**
     * Handler that receives modifiedDownloads and processes it accordingly.
     * @param jsonString modified download JSON
     */
    public static void onModifiedContent(String jsonString) {

        try {

            JSONObject modifiedDownloadJson = new JSONObject(jsonString);
            // Only the presence of "command" is checked here; deleteVideoViewHistory parses the
            // string again and checks the command's value and the operation.
            if (modifiedDownloadJson.has("command")) {

                deleteVideoViewHistory(modifiedDownloadJson.toString());

            }
        } catch (Exception ede) {
            LogHolder.getLogger().getLog().error(" processModifiedContent " + ede.getMessage());
        }
    }

    public static void deleteVideoViewHistory(String modifiedDownloadString) {

        try {
            JSONObject modifiedDownloadJson = new JSONObject(modifiedDownloadString);
            AppConfig appConfig = AppConfig.getInstance();
            String OBJECT_COURSE = "course";
            // If the config has no "client-constants" or no OBJECT_COURSE, or reading it fails,
            // "course" is kept.
            if (appConfig.getJsonObject("client-constants") != null) {
                JSONObject docConstansObj = appConfig.getJsonObject("client-constants");
                try {
                    if (docConstansObj.has("OBJECT_COURSE")) {
                        OBJECT_COURSE = docConstansObj.getString("OBJECT_COURSE");
                    }
                } catch (Exception e) {
                    LogHolder.getLogger().getLog().error(TAG + " " + e.getMessage());
                }
            }
            // A message with a matching command but no "operation" makes getString throw, and the
            // outer catch logs it.
            if ((modifiedDownloadJson.has("command")) && (modifiedDownloadJson.getString("command").equalsIgnoreCase("video_view_history_delete")) && (modifiedDownloadJson.getString("operation").equalsIgnoreCase("delete"))) {
                // Both times are parsed as long epoch values. A missing or non-numeric value
                // throws and ends the call before anything is deleted.
                long app_install_millis = Long.parseLong(LogHolder.getLogger().getPreferences().getString("KEY_INSTALL_DATE"));//get install date epoch
                long contentDeletedMillis = Long.parseLong(modifiedDownloadJson.getString("changed"));//get delete epoch
                // Execute only for deletions made after the app was installed
                if (contentDeletedMillis > app_install_millis) {
                    String videoViewHistoryId = modifiedDownloadJson.getString("param1");
                    int totalVideoViewHistory = ObjectHandler.deleteVideoViewHistoryByType(videoViewHistoryId, OBJECT_COURSE);
                    LogHolder.getLogger().getLog().error(" Total record  deleted for VVH ID " + videoViewHistoryId + " record deleted " + totalVideoViewHistory);
                    String jsonSingleRelation = ObjectHandler.getRelatedObjects(OBJECT_COURSE, videoViewHistoryId, "test_collection");
                    // The cleanup of test collections runs only for a non-empty result that starts
                    // with "{". Otherwise only the history records above are deleted.
                    if ((jsonSingleRelation.length() > 0) && (jsonSingleRelation.startsWith("{"))) {
                        JSONObject testCollectionJSON = new JSONObject(jsonSingleRelation);
                        JSONArray testCollectionIds = testCollectionJSON.getJSONArray("test_collection");
                        for (int index = 0; index < testCollectionIds.length(); index++) {
                            String testCollectionId = testCollectionIds.getString(index);
                            try {
                                // Each collection has its own try, so a collection whose
                                // quiz_result lookup cannot be parsed is logged and skipped and
                                // stays in place, while the others are still processed.
                                String quizResultJson = ObjectHandler.getRelatedObjects("test_collection", testCollectionId, "quiz_result");
                                JSONObject quizResultJSON = new JSONObject(quizResultJson);
                                JSONArray quizResultIds = quizResultJSON.getJSONArray("quiz_result");
                                for (int resultIndex = 0; resultIndex < quizResultIds.length(); resultIndex++) {
                                    try {
                                        JSONObject resultJSON = quizResultIds.getJSONObject(resultIndex);
                                        String quizResultId = resultJSON.getString("result_id");
                                        ObjectHandler.removeObject("quiz_result", quizResultId);
                                    } catch (Exception e) {
                                        LogHolder.getLogger().getLog().error(TAG + " Test Collection Result" + e.getMessage());
                                    }
                                    // Remove quizResultIds
                                }
                                // The collection is removed after its results, even if removing
                                // some of them failed, since each result's failure is caught
                                // inside the loop.
                                ObjectHandler.removeObject("test_collection", testCollectionId);
                                // Remove testCollectionIds
                            } catch (Exception e) {
                                LogHolder.getLogger().getLog().error(TAG + " Test Collection Result" + e.getMessage());
                            }
                        }
                        // The course's whole test_collection relation is deleted after the loop,
                        // including links to collections that were skipped above.
                        ObjectHandler.deleteRelation(OBJECT_COURSE, videoViewHistoryId, "test_collection");
                    }
                }
            }
        } catch (Exception ede) {
            LogHolder.getLogger().getLog().error(" processModifiedContent " + ede.getMessage());
        }

    }
    
}

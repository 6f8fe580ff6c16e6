/*
 * Sends saved search entries to the server one by one and keeps only those that were not accepted.
 * The entries live as a JSON array in the content property of the search object named
 * searchObject, and that same slot is overwritten with whatever is left.
 */
package com.elvonia.sync2;

import com.elvonia.app.LogHolder;
import com.elvonia.core.db.DatabaseManager;
import com.elvonia.data.ObjectHandler;
import com.elvonia.download2.ApiResult;
import com.elvonia.download2.AppConstants;
import com.elvonia.download2.HttpHelper;
import org.json.JSONArray;

public class SearchDataUploader {

    public static void uploadSearchData(){
        DatabaseManager.getInstance().getDatabase();
        String searckJsonObject = ObjectHandler.getObjectProperty("search", "searchObject", "content");
        if (searckJsonObject != null && searckJsonObject.length() > 0) {
            try {
                JSONArray jsonArray = new JSONArray(searckJsonObject);
                if (jsonArray.length() <= 0) {
                    return;
                }
                String urlSearch = AppConstants.ApiUrls.updateUserSearchUrl;
                JSONArray notuploadedArray = new JSONArray();
                // Example: with three entries where the second gets a non-OK status, the stored
                // array becomes just that second entry.
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        // Returning here skips the save below, so every stored entry is kept for
                        // the next run.
                        if (AppConstants.SyncFlags.enabled)
                            return;
                        HttpHelper httpHelper = new HttpHelper();
                        ApiResult response = httpHelper.post(urlSearch, jsonArray.getJSONObject(i).toString());
                        if (response.getStatusCode() != ApiResult.STATUS_OK) {
                            notuploadedArray.put(jsonArray.getJSONObject(i));
                        }
                    } catch (Exception e) {
                        // An entry whose post throws is not added to notuploadedArray, so it is
                        // left out of the saved array.
                        LogHolder.getLogger().getLog().error("uploadSearchData for loop index:" + i + " jsonArray:" + jsonArray);
                    }
                }
                ObjectHandler.saveObject("search", "searchObject", "content", notuploadedArray.toString());
            } catch (Exception e) {
                LogHolder.getLogger().getLog().error("uploadSearchData " + e.getMessage());
            }
        }
    }
}

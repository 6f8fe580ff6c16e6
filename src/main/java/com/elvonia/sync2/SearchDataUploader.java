package com.elvonia.sync2;

import com.elvonia.app.LogHolder;
import com.elvonia.core.db.DatabaseManager;
import com.elvonia.data.ObjectHandler;
import com.elvonia.download2.ApiResult;
import com.elvonia.download2.AppConfig2;
import com.elvonia.download2.HttpHelper;
import org.a.a_2;

/**
 * Posts each pending search entry, then stores back only the entries that got a non-200 response
 * so they are sent again next time.
 */
public class SearchDataUploader {

    public static void uploadSearchData(){
        DatabaseManager.getInstance().getDatabase();
        String searckJsonObject = ObjectHandler.getObjectProperty("search", "searchObject", "content");
        if (searckJsonObject != null && searckJsonObject.length() > 0) {
            try {
                a_2 jsonArray = new a_2(searckJsonObject);
                if (jsonArray.a() <= 0) {
                    return;
                }
                String urlSearch = AppConfig2.ApiUrls.updateUserSearchUrl;
                a_2 notuploadedArray = new a_2();
                for (int i = 0; i < jsonArray.a(); i++) {
                    try {
                        // Returning here skips the save below, so the stored list keeps every
                        // entry, including those already posted.
                        if (AppConfig2.SyncFlags.enabled)
                            return;
                        HttpHelper httpHelper = new HttpHelper();
                        ApiResult response = httpHelper.post(urlSearch, jsonArray.c(i).toString());
                        if (response.getStatusCode() != 200) {
                            notuploadedArray.a(jsonArray.c(i));
                        }
                    } catch (Exception e) {
                        // An entry whose post throws is not added to the retry list, so it is
                        // dropped when the list is saved.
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

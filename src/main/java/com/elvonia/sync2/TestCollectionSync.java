/*
 * Downloads test collections and their quizzes for a set of groups and links them locally, running
 * on its own thread through run. The chain is fetchTestCollections, then fetchCollectionCounts for
 * each collection, then fetchQuizzes for every quiz category with a positive count. All of these
 * are sequential GET requests carrying auth=true and the session user id. Results are saved as
 * objects and tied together through relations between groups, collections and quizzes. Each method
 * catches and prints its own exceptions, so one failing request stops only the rest of that
 * method's work.
 */
package com.elvonia.sync2;

import com.elvonia.app.LogHolder;
import com.elvonia.data.ObjectHandler;
import com.elvonia.download2.ApiResult;
import com.elvonia.download2.AppConfig;
import com.elvonia.download2.HttpHelper;
import org.json.JSONArray;
import org.json.JSONObject;

public class TestCollectionSync implements Runnable {

    /**
     * A JSON array string of group ids, handed to fetchTestCollections when the thread runs.
     */
    private String groups = "";

    public TestCollectionSync(String group) {
        this.groups = group;
    }

    /**
     * type is a category name joined straight into the path, so active becomes
     * /api/test_collection/activequiz.
     */
    private void fetchQuizzes(String type, String collectionId, String groups) {
        try {
            String requestPath = AppConfig.getInstance().get("PORTALDOMAIN") + "/api/test_collection/" + type + "quiz?";
            String params = "auth=true&uid=" + LogHolder.getLogger().getSession().getUserId() + "&nid=" + collectionId + "&groups=" + groups;
            String urlFinal = requestPath + params;
            HttpHelper http = new HttpHelper();
            ApiResult result = http.get(urlFinal);
            if (result.getStatusCode() == ApiResult.STATUS_OK) {
                String resp = result.getBody();
                JSONArray array = new JSONArray(resp);
                String objectQuiz = AppConfig.getInstance().getJsonObject("client-constants").getString("OBJECT_QUIZ");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jObj = new JSONObject(array.getString(i));
                    // Each quiz is saved both through saveQuiz and as a generic object, then
                    // linked to the collection and to every group it lists.
                    ObjectHandler.saveQuiz(jObj, collectionId);
                    ObjectHandler.saveObject(objectQuiz, jObj.getString("nid"), "content", jObj.toString());
                    ObjectHandler.addRelations("test_collection", collectionId, "quiz", jObj.getString("nid"), "");
                    // groups arrives as a string holding a JSON array, so it is parsed a second
                    // time.
                    JSONArray gArray = new JSONArray(jObj.getString("groups"));
                    for (int j = 0; j < gArray.length(); j++) {
                        ObjectHandler.addRelations(AppConfig.getInstance().get("OBJECT_GROUP"), gArray.getString(j), "quiz", jObj.getString("nid"), "");
                    }
                    // If any quiz_result is already linked to this quiz, the quiz is marked
                    // attempted and its test series marked synced.
                    String qresultArr = ObjectHandler.getRelationsOfType(AppConfig.getInstance().get("OBJECT_QUIZ"), jObj.getString("nid"), "quiz_result");
                    if (new JSONArray(qresultArr).length() > 0) {
                        ObjectHandler.markQuizAttempted(jObj.getString("nid"));
                        ObjectHandler.markTestSeriesSynced(jObj.getString("nid"));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * groups must be JSON array text. Its items are joined with commas, so ["a","b"] becomes a,b
     * for the groups parameter here and in each count request.
     */
    public void fetchTestCollections(String groups) {
        try {
            JSONArray arr = new JSONArray(groups);
            String paramGroups = "";
            for (int i = 0; i < arr.length(); i++) {
                String grp = arr.getString(i);
                paramGroups = paramGroups + (paramGroups.length() == 0 ? "" : ",") + grp;
            }
            String requestPath = AppConfig.getInstance().get("PORTALDOMAIN") + "/api/getalltest_collection?";
            String params = "auth=true&uid=" + LogHolder.getLogger().getSession().getUserId()+"&groups="+paramGroups;
            String urlFinal = requestPath + params;
            HttpHelper http = new HttpHelper();
            ApiResult result = http.get(urlFinal);
            if (result.getStatusCode() == ApiResult.STATUS_OK) {
                String resp = result.getBody();
                JSONArray array = new JSONArray(resp);
                // Each collection is saved, linked to every group it lists, and then has its
                // counts fetched before the next collection is handled.
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jObj = array.getJSONObject(i);
                    ObjectHandler.saveObject("test_collection", jObj.getString("nid"), "content", jObj.toString());
                    JSONArray gArray = jObj.getJSONArray("groups");
                    for (int j = 0; j < gArray.length(); j++) {
                        ObjectHandler.addRelations(AppConfig.getInstance().get("OBJECT_GROUP"),gArray.getString(j),"test_collection",jObj.getString("nid"),"");
                    }
                    fetchCollectionCounts(jObj.getString("nid"), paramGroups);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void fetchCollectionCounts(String collectionId, String groups) {
        try {
            String requestPath = AppConfig.getInstance().get("PORTALDOMAIN") + "/api/test_collection/getcount?";
            String params = "auth=true&uid=" + LogHolder.getLogger().getSession().getUserId() + "&nid=" + collectionId + "&groups=" + groups;
            String urlFinal = requestPath + params;
            HttpHelper http = new HttpHelper();
            ApiResult result = http.get(urlFinal);
            if (result.getStatusCode() == ApiResult.STATUS_OK) {
                String resp = result.getBody();
                // The count reply must be a JSON object with active, upcoming, attempted and
                // missed integers. A missing key throws before any relations are cleared.
                JSONObject qCounts = new JSONObject(resp);
                int active = qCounts.getInt("active");
                int upcoming = qCounts.getInt("upcoming");
                int attempted = qCounts.getInt("attempted");
                int missed = qCounts.getInt("missed");
                // Existing collection-to-quiz relations are cleared once, only after the counts
                // parse, so each category adds its quizzes to the links of the categories before it.
                ObjectHandler.deleteRelation("test_collection", collectionId, "quiz");

                // Only categories with a positive count cost a request, so a collection whose
                // counts are all zero ends up with no quiz relations.
                if (active > 0)
                    fetchQuizzes("active", collectionId, groups);
                if (upcoming > 0)
                    fetchQuizzes("upcoming", collectionId, groups);
                if (attempted > 0)
                    fetchQuizzes("attempted", collectionId, groups);
                if (missed > 0)
                    fetchQuizzes("missed", collectionId, groups);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the whole chain for the groups given to the constructor.
     */
    @Override
    public void run() {

        fetchTestCollections(groups);
    }
}

package com.elvonia.sync2;

import com.elvonia.app.LogHolder;
import com.elvonia.data.ObjectHandler;
import com.elvonia.download2.ApiResult;
import com.elvonia.download2.AppConfig;
import com.elvonia.download2.HttpHelper;
import org.a.a_2;
import org.a.c;

/**
 * Fetches test collections for the given groups. For each collection it fetches the counts, then
 * the quizzes of every category whose count is positive.
 */
public class TestCollectionSync implements Runnable {

    private String groups = "";

    /**
     * group must parse as an array of group ids. Otherwise run() logs the error and fetches
     * nothing.
     */
    public TestCollectionSync(String group) {
        this.groups = group;
    }

    /**
     * type is prefixed to "quiz" in the path; for example "active" gives
     * /api/test_collection/activequiz?. Errors are printed and swallowed.
     */
    private void fetchQuizzes(String type, String collectionId, String groups) {
        try {
            String requestPath = AppConfig.getInstance().get("PORTALDOMAIN") + "/api/test_collection/" + type + "quiz?";
            String params = "auth=true&uid=" + LogHolder.getLogger().getSession().getUserId() + "&nid=" + collectionId + "&groups=" + groups;
            String urlFinal = requestPath + params;
            HttpHelper http = new HttpHelper();
            ApiResult result = http.get2(urlFinal);
            if (result.getStatusCode() == 200) {
                String resp = result.getBody();
                a_2 array = new a_2(resp);
                String objectQuiz = AppConfig.getInstance().getJsonObject("client-constants").g("OBJECT_QUIZ");
                for (int i = 0; i < array.a(); i++) {
                    c jObj = new c(array.d(i));
                    ObjectHandler.saveQuiz(jObj, collectionId);
                    ObjectHandler.saveObject(objectQuiz, jObj.g("nid"), "content", jObj.toString());
                    ObjectHandler.addRelations("test_collection", collectionId, "quiz", jObj.g("nid"), "");
                    // Each quiz is linked to every group id listed in its "groups" field.
                    a_2 gArray = new a_2(jObj.g("groups"));
                    for (int j = 0; j < gArray.a(); j++) {
                        ObjectHandler.addRelations(AppConfig.getInstance().get("OBJECT_GROUP"), gArray.d(j), "quiz", jObj.g("nid"), "");
                    }
                    String qresultArr = ObjectHandler.getRelationsOfType(AppConfig.getInstance().get("OBJECT_QUIZ"), jObj.g("nid"), "quiz_result");
                    // A quiz that already has quiz_result relations is marked attempted and
                    // synced.
                    if (new a_2(qresultArr).a() > 0) {
                        ObjectHandler.markQuizAttempted(jObj.g("nid"));
                        ObjectHandler.markTestSeriesSynced(jObj.g("nid"));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void fetchTestCollections(String groups) {
        try {
            a_2 arr = new a_2(groups);
            String paramGroups = "";
            // Joins group ids with commas; for example ["3","7"] gives "3,7". An empty array sends
            // an empty groups parameter.
            for (int i = 0; i < arr.a(); i++) {
                String grp = arr.d(i);
                paramGroups = paramGroups + (paramGroups.length() == 0 ? "" : ",") + grp;
            }
            String requestPath = AppConfig.getInstance().get("PORTALDOMAIN") + "/api/getalltest_collection?";
            String params = "auth=true&uid=" + LogHolder.getLogger().getSession().getUserId()+"&groups="+paramGroups;
            String urlFinal = requestPath + params;
            HttpHelper http = new HttpHelper();
            ApiResult result = http.get2(urlFinal);
            if (result.getStatusCode() == 200) {
                String resp = result.getBody();
                a_2 array = new a_2(resp);
                for (int i = 0; i < array.a(); i++) {
                    c jObj = array.c(i);
                    ObjectHandler.saveObject("test_collection", jObj.g("nid"), "content", jObj.toString());
                    a_2 gArray = jObj.d("groups");
                    for (int j = 0; j < gArray.a(); j++) {
                        ObjectHandler.addRelations(AppConfig.getInstance().get("OBJECT_GROUP"),gArray.d(j),"test_collection",jObj.g("nid"),"");
                    }
                    // One count request is made per collection with the same joined groups,
                    // followed by up to four quiz requests.
                    fetchCollectionCounts(jObj.g("nid"), paramGroups);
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
            ApiResult result = http.get2(urlFinal);
            if (result.getStatusCode() == 200) {
                String resp = result.getBody();
                c qCounts = new c(resp);
                int active = qCounts.c("active");
                int upcoming = qCounts.c("upcoming");
                int attempted = qCounts.c("attempted");
                int missed = qCounts.c("missed");
                // Existing collection-to-quiz relations are cleared once, only after the counts
                // parse, so each category adds its quizzes to the links of the categories before it.
                ObjectHandler.deleteRelation("test_collection", collectionId, "quiz");

                // Only categories with a positive count are requested.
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

    @Override
    public void run() {

        fetchTestCollections(groups);
    }
}

/*
 * Decides whether the user is subscribed to a content object, given its type, its nid and its JSON
 * data. The constructor loads the type names from AppConfig, and isSubscribed uses
 * subscriptionType to pick one of three private checks. Each check either looks up
 * usersubscription rows by a course, group or category id, or, for child objects, counts as
 * subscribed when ObjectHandler.getObjectById returns a non-empty string for any parent id listed
 * in the JSON. With subscriptionType fixed at "group" here, isSubscribed runs the group check.
 */
package com.elvonia.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elvonia.app.LogHolder;
import com.elvonia.core.db.DatabaseManager;
import com.elvonia.download2.AppConfig;
import com.elvonia.download2.CommonUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Filters objects to those the user is subscribed to.
 */
public class SubscriptionManager {


    /**
     * Selects the check in isSubscribed; no code here assigns it after this initializer, so the
     * group check is the one used.
     */
    private String subscriptionType = "group"; //Could be category, group, product...

    /**
     * Type names read from configuration. If a lookup fails, that field and the ones read after it
     * stay null, and comparisons against null never match, so such types reach each check's
     * default result.
     */
    private String categoryType;
    private String courseType;
    private String chapterType;
    private String quizType;
    private String bookType;
    private String supportDocsType;
    private String videoType;

    public SubscriptionManager(){
        try {
            JSONObject types = AppConfig.getInstance().getJsonObject("client-constants");
            this.categoryType = types.getString("OBJECT_CATEGORY");
            this.courseType = types.getString("OBJECT_COURSE");
            this.chapterType = types.getString("OBJECT_CHAPTER");
            this.quizType = types.getString("OBJECT_QUIZ");
            this.bookType = types.getString("OBJECT_BOOK");
            this.supportDocsType = types.getString("OBJECT_SUPPORT_DOCS");
            // OBJECT_VIDEO is read as a top-level config value, not from the client-constants
            // object.
            this.videoType = AppConfig.getInstance().get("OBJECT_VIDEO");
        } catch (JSONException notfoundException) {
            LogHolder.getLogger().getLogger().error("SubscriptionManager: Error initializing constants. Err: " + notfoundException.getMessage());
            notfoundException.printStackTrace();
        }
    }



    /**
     * Product check: a course is subscribed when a usersubscription row has collection_id equal to
     * nid. Chapters, videos, quizzes and support docs are subscribed when any parent id in their
     * JSON resolves through getObjectById, and books when their relations list at least one
     * course. A type with no branch, or a child whose JSON lacks the parent key, reaches the final
     * return true, and any exception gives false.
     */
    private boolean checkProductSubscription(String type, String nid, String json_obj_data){

        try {
            if(type.equals(courseType)){
                SQLiteDatabase db = DatabaseManager.getInstance().getDatabase();
                Cursor c = db.query("usersubscription",new String[]{"nid"},"collection_id=?",new String[]{nid},null,null,null);
                if( c != null && c.moveToFirst() ) {
                    c.close();
                    return true;
                }

                if( c != null &&  !c.isClosed())
                    c.close();
                return false;
            }
            if(type.equals(chapterType)){
                JSONObject jsonObject = new JSONObject(json_obj_data);
                if(jsonObject.has(courseType)){

                    JSONArray allCourses = jsonObject.getJSONArray(courseType);
                    // getObjectById is called once per parent id, and the first non-empty result
                    // returns true; an empty array gives false.
                    for(int index=0;index<allCourses.length();index++){
                        String nid_card  = ObjectHandler.getObjectById(allCourses.getString(index));
                        if(nid_card != null && nid_card.length() > 0)
                            return true;
                    }
                    return false;
                }
            }
            if(type.equals(videoType)){
                JSONObject jsonObject = new JSONObject(json_obj_data);
                if(jsonObject.has(chapterType)){

                    JSONArray allCourses = jsonObject.getJSONArray(chapterType);
                    for(int index=0;index<allCourses.length();index++){
                        String nid_card  = ObjectHandler.getObjectById(allCourses.getString(index));
                        if(nid_card != null && nid_card.length() > 0)
                            return true;
                    }
                    return false;
                }
            }
            if(type.equals(quizType)){
                JSONObject jsonObject = new JSONObject(json_obj_data);
                // Quizzes list their parents under the literal key courses, not under the
                // configured course type name.
                if(jsonObject.has("courses")){

                    JSONArray allCourses = jsonObject.getJSONArray("courses");
                    for(int index=0;index<allCourses.length();index++){
                        String nid_card  = ObjectHandler.getObjectById(allCourses.getString(index));
                        if(nid_card != null && nid_card.length() > 0)
                            return true;
                    }
                    return false;
                }
            }
            if(type.equals(bookType)){
                // A book counts as subscribed when its relations JSON holds a non-empty array
                // under the course type key; a missing array makes getJSONArray throw, and the
                // catch returns false.
                String json = ObjectHandler.getObjectFromRelations(type, nid,courseType);
                if(json == null || json.length() == 0) return false;
                JSONObject jsonObject = new JSONObject(json);
                JSONArray allCourses = jsonObject.getJSONArray(courseType);
                if(allCourses == null || allCourses.length()==0) return false;

                return true;
            }
            if(type.equals(supportDocsType)){
                JSONObject jsonObject = new JSONObject(json_obj_data);
                if(jsonObject.has(chapterType)){

                    JSONArray allCourses = jsonObject.getJSONArray(chapterType);
                    for(int index=0;index<allCourses.length();index++){
                        String nid_card  = ObjectHandler.getObjectById(allCourses.getString(index));
                        if(nid_card != null && nid_card.length() > 0)
                            return true;
                    }
                    return false;
                }
            }
        } catch (Exception ex) {
            LogHolder.getLogger().getLogger().error("checkProductSubscription: type="+type+" nid="+nid);
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    private boolean checkGroupSubscription(String type, String nid, String json_obj_data) {
        Cursor c=null;
        try{
            // Collects the object's group ids and returns true when any usersubscription row has
            // one of them as group_id. When both keys are present, group wins over groups because
            // it is read second; type and nid are not used.
            JSONObject jsonObject = new JSONObject(json_obj_data);

            JSONArray allGroups = new JSONArray();

            if(jsonObject.has("groups")) allGroups  = jsonObject.getJSONArray("groups");
            if(jsonObject.has("group"))  allGroups  = jsonObject.getJSONArray("group");

            // One ? per id keeps the values as bound arguments; for example, groups ["12","40"]
            // gives group_id in (?,?) with the arguments 12 and 40.
            StringBuilder placeholders = new StringBuilder();
            String[] groupIds = new String[allGroups.length()];
            for(int index=0;index<groupIds.length;index++){
                if(index > 0) placeholders.append(",");
                placeholders.append("?");
                groupIds[index] = allGroups.getString(index);
            }
            // An object with neither key leaves the id list empty, and that case returns false
            // whether the query finds nothing or fails; unparsable JSON also returns false.
            String sql = "SELECT nid from usersubscription where group_id in ("+placeholders+")";
            SQLiteDatabase db = DatabaseManager.getInstance().getDatabase();
            c = db.rawQuery(sql, groupIds);
            if (c != null){
                if(c.moveToFirst()) return true;
            }
            return false;

        } catch (Exception ex){
            ex.printStackTrace();
        } finally {
            if(c != null && !c.isClosed()) c.close();
        }
        return false;
    }

    /**
     * Category check: a category is subscribed when a usersubscription row has category_id equal
     * to the tid in its JSON. Courses, chapters and videos are subscribed when any parent id under
     * the next level up (category, course, chapter) resolves through getObjectById. Here a missing
     * parent key makes getJSONArray throw, so the result is false, not the fall-through true of
     * the product check.
     */
    private boolean checkCategorySubscription(String type, String nid, String json_obj_data){
        Cursor c=null;
        try{
            // These first branches compare type names ignoring case; the quiz, book and
            // support-doc branches below use exact equals.
            if(type.equalsIgnoreCase(this.categoryType))  {
                JSONObject jsonObject = new JSONObject(json_obj_data);
                String tid = jsonObject.getString("tid");
                SQLiteDatabase db = DatabaseManager.getInstance().getDatabase();
                c = db.query("usersubscription",new String[]{"nid"},"category_id=?",new String[]{tid},null,null,null);
                if(c.moveToFirst()) return true;
                else return false;
            } else if(type.equalsIgnoreCase(this.courseType)){
                JSONObject jsonObject = new JSONObject(json_obj_data);
                JSONArray parentCategories = jsonObject.getJSONArray(this.categoryType);
                for(int index=0;index<parentCategories.length();index++){
                    String nid_card  = ObjectHandler.getObjectById(parentCategories.getString(index));
                    if(nid_card != null && nid_card.length() > 0)
                        return true;
                }
                return false;
            }
            else if(type.equalsIgnoreCase(this.chapterType)){
                JSONObject jsonObject = new JSONObject(json_obj_data);
                JSONArray parentCategories = jsonObject.getJSONArray(this.courseType);
                for(int index=0;index<parentCategories.length();index++){
                    String nid_card  = ObjectHandler.getObjectById(parentCategories.getString(index));
                    if(nid_card != null && nid_card.length() > 0)
                        return true;
                }
                return false;
            }
            else if(type.equalsIgnoreCase(this.videoType)){
                JSONObject jsonObject = new JSONObject(json_obj_data);
                JSONArray parentCategories = jsonObject.getJSONArray(this.chapterType);
                for(int index=0;index<parentCategories.length();index++){
                    String nid_card  = ObjectHandler.getObjectById(parentCategories.getString(index));
                    if(nid_card != null && nid_card.length() > 0)
                        return true;
                }
                return false;
            }
            else if(type.equalsIgnoreCase(this.videoType)){
                JSONObject jsonObject = new JSONObject(json_obj_data);
                JSONArray parentCategories = jsonObject.getJSONArray(this.chapterType);
                for(int index=0;index<parentCategories.length();index++){
                    String nid_card  = ObjectHandler.getObjectById(parentCategories.getString(index));
                    if(nid_card != null && nid_card.length() > 0)
                        return true;
                }
                return false;
            }
            if(type.equals(this.quizType)){
                JSONObject jsonObject = new JSONObject(json_obj_data);
                if(jsonObject.has("courses")){

                    JSONArray allCourses = jsonObject.getJSONArray("courses");
                    for(int index=0;index<allCourses.length();index++){
                        String nid_card  = ObjectHandler.getObjectById(allCourses.getString(index));
                        if(nid_card != null && nid_card.length() > 0)
                            return true;
                    }
                    return false;
                }
            }if(type.equals(this.bookType)){
                String json = ObjectHandler.getObjectFromRelations(type, nid,courseType);
                if(json == null || json.length() == 0) return false;
                JSONObject jsonObject = new JSONObject(json);
                JSONArray allCourses = jsonObject.getJSONArray(courseType);
                if(allCourses == null || allCourses.length()==0) return false;

                return true;
            }else if(type.equals(this.supportDocsType)){
                JSONObject jsonObject = new JSONObject(json_obj_data);
                if(jsonObject.has(chapterType)){

                    JSONArray allCourses = jsonObject.getJSONArray(chapterType);
                    for(int index=0;index<allCourses.length();index++){
                        String nid_card  = ObjectHandler.getObjectById(allCourses.getString(index));
                        if(nid_card != null && nid_card.length() > 0)
                            return true;
                    }
                    return false;
                }
            }
            // Any type not matched above counts as subscribed, as does a quiz or support doc whose
            // JSON lacks the parent key.
            return true;

        }catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Only the category branch opens a cursor; closing it here covers that branch's early
            // returns.
            if(c != null && !c.isClosed()) c.close();
        }
        return false;
    }

    /**
     * Returns false at once for a null or empty nid or type, before any JSON is parsed. Otherwise
     * subscriptionType picks the check, ignoring case: product and chapter both use the product
     * check, group and category use their own checks, and any other value gives false.
     */
    public boolean isSubscribed(String type, String nid, String json_obj_data) {
        if(nid == null || nid.length() == 0 || type == null || type.length() == 0) return false;
        if(this.subscriptionType.equalsIgnoreCase("product"))
            return checkProductSubscription(type,nid,json_obj_data);
        else if(this.subscriptionType.equalsIgnoreCase("group"))
            return checkGroupSubscription(type,nid,json_obj_data);
        else if(this.subscriptionType.equalsIgnoreCase("category"))
            return checkCategorySubscription(type,nid,json_obj_data);
        else if(this.subscriptionType.equalsIgnoreCase("chapter"))

            return checkProductSubscription(type,nid,json_obj_data);

        return false;
    }

}

/*
 * Selects the user's quizzes that overlap the current day from the local object store, queues
 * downloads of their content archives and posters, records which quiz comes next under the
 * "activequiz" config key and writes the list to quizlist.json in the document root. A second path
 * finds quizzes whose close time passed more than two hours ago and returns their temporary
 * results, each stamped and saved as evaluated. Quiz times are epoch seconds stored as strings
 * inside JSON rows, so each comparison parses them first. Errors are logged and swallowed, so
 * callers get an empty or partial result instead of an exception.
 */
package com.elvonia.quiz;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elvonia.app.LogHolder;
import com.elvonia.app.FileUtils;
import com.elvonia.core.db.DatabaseManager;
import com.elvonia.data.ObjectHandler;
import com.elvonia.download2.AppConfig;
import com.elvonia.download2.AppConstants;
import com.elvonia.download2.CommonUtils;
import com.elvonia.download2.DownloadList;
import com.elvonia.platform.FileDownloader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuizService {

  /**
   * Runs only after the active quiz was chosen, so when more than one nid shares this start key it
   * replaces the stored "activequiz" value with a message listing those nids with the array
   * brackets stripped, e.g. ["12","15"] becomes "12","15".
   */
  private void checkStartTimeConflicts(HashMap quizMap, Long key){
      if(((JSONArray)quizMap.get(key)).length() > 1){
          setQuizAsActive("The following quizes have same start time: " + quizMap.get(key).toString().replaceAll("\\[","").replaceAll("\\]",""));
      }
  }

  private void downloadPoster(JSONObject quiz){
      try{
          String nid = quiz.getString("nid");

          // The poster URL carries the quiz nid, a fixed thumbnail preset and the current user id.
          String serverurl = AppConstants.ApiUrls.downloadPosterUrl + "&nid=" + nid + "&preset=video_thumbnail_large&uid=" + LogHolder.getLogger().getConfig().getUserId();

          String localurl = "/video/" + nid  +"/medium.jpg";

          JSONObject doc = new JSONObject();
          doc.put("localurl",localurl);
          doc.put("format","");
          doc.put("message","");
          doc.put("type","poster");
          doc.put("sync",false);
          doc.put("serverurl",serverurl);
          doc.put("youtubeid","");
          doc.put("objecttype","resource");
          doc.put("objectid",nid);
          FileDownloader fileDownloader = new FileDownloader();

          // The downloader receives the whole descriptor as one JSON string.
          fileDownloader.downloadFile(doc.toString());
      }
      catch(Exception e){
          LogHolder.getLogger().getLogger().error("TestBoxService downloadPoster " + e.getMessage());
      }

  }

  /**
   * The two fields are set on the caller's object before saving, so the returned result carries
   * them even if the save throws.
   */
  private void markQuizAsCompleted(JSONObject quiz){
      try{
          quiz.put("is_evaluated","1");
          quiz.put("time_end",String.valueOf(CommonUtils.epochSeconds()));
          // Stored under the result's own result_id, replacing the earlier record for that id.
          ObjectHandler.saveObject("quiz_result", quiz.getString("result_id"),"content", quiz.toString());
      }

      catch(Exception e){
          LogHolder.getLogger().getLogger().error("TestBoxService markQuizAsCompleted " + e.getMessage());
      }
  }

  
  /**
   * Local midnight at the start of today in the default time zone, in milliseconds.
   */
  private long dayStartMillis(){
      Calendar today = Calendar.getInstance();
      today.set(Calendar.HOUR_OF_DAY, 0);
      today.set(Calendar.MINUTE, 0);
      today.set(Calendar.SECOND, 0);
      today.set(Calendar.MILLISECOND, 0);

      return today.getTimeInMillis();
  }

  private long dayEndMillis(){
      Calendar today = Calendar.getInstance();
      // Hour 24 rolls over to the next day's midnight under the lenient Calendar, so start and end
      // span one day, 86400 seconds on days without a clock change.
      today.set(Calendar.HOUR_OF_DAY, 24);
      today.set(Calendar.MINUTE, 0);
      today.set(Calendar.SECOND, 0);
      today.set(Calendar.MILLISECOND, 0);

      return today.getTimeInMillis();
  }


  public JSONArray getActiveQuizes() {
      JSONArray quizlist = new JSONArray();
      Cursor cursor = null;

      try {

          SQLiteDatabase database = DatabaseManager.getInstance().getDatabase();

          // Matches on the raw JSON text, dropping quizzes whose quiz_open is literally "0" or
          // "1", and keeps only quizzes related to the user's groups.
          String where_cond = "where ost.object_value not like '%quiz_open\":\"0\"%' and ost.object_type = 'quiz' and ost.object_value not like '%quiz_open\":\"1\"%'" +
                " and ort.object_id in (" + ObjectHandler.getUserGroups(LogHolder.getLogger().getConfig().getUserId()) + ")";

          // distinct collapses a quiz that is related to several of the user's groups into one
          // row.
          String query = "select distinct object_value from objectstore ost INNER JOIN objectrelation ort on (ost.object_id == ort.relation_object_id) " + where_cond;

          cursor = database.rawQuery(query, null);

          if (cursor != null && cursor.moveToFirst()) {
              do {
                  JSONObject quiz = null;
                  String active_quiz_json = "";
                  try {
                      active_quiz_json = cursor.getString(0);

                      quiz = new JSONObject(active_quiz_json);
                      long quiz_open = Long.parseLong(quiz.getString("quiz_open"));
                      long quiz_close = Long.parseLong(quiz.getString("quiz_close"));

                      // Divided by 1000 to match the epoch seconds stored in the quiz.
                      long daystart = dayStartMillis()/1000;
                      long dayend = dayEndMillis()/1000;

                      // Keeps quizzes whose open interval overlaps today; with daystart 86400 and
                      // dayend 172800, a quiz opening at 172800 is excluded, while one that opened
                      // earlier and closes at 86401 is kept.
                      if (daystart < quiz_close && dayend > quiz_open) {
                          quizlist.put(quiz);
                      }
                  } catch (Exception e) {
                      // A row with bad JSON or a non-numeric time is logged and skipped; the loop
                      // continues with the next row.
                      active_quiz_json = "getCurrentActiveQuizes err " + e.getMessage();
                      LogHolder.getLogger().getLogger().error(active_quiz_json);
                  }
              }while (cursor.moveToNext());
          }
      } catch (Exception e) {
          LogHolder.getLogger().getLogger().error("getCurrentActiveQuizes " + e.getMessage());
      }finally {
          if(cursor!=null && !cursor.isClosed()){
              cursor.close();
          }
      }

    return quizlist;
  }

  public void setQuizAsActive(String nid){
      try{
          JSONArray jsonArray = new JSONArray();
          jsonArray.put(nid);
          String jsonstr =  jsonArray.toString();
          LogHolder.getLogger().getConfig().set("activequiz", jsonstr);
      }

      catch(Exception e){
          LogHolder.getLogger().getLogger().error("TestBoxService setQuizAsActive " + e.getMessage());
      }

  }

  public void downloadQuiz(JSONObject quiz){
      try{
          String nid = quiz.getString("nid");

          String changed = quiz.getString("changed");

          String title = quiz.getString("title");

          String localurl = "video/" + nid  +"/" + changed + ".zip";

          String serverurl = AppConstants.ApiUrls.downloadQuizUrl + "&quizid=" + nid;

          JSONObject doc = new JSONObject();
          doc.put("expiryduration","");
          doc.put("onComplete","");
          doc.put("localurl",localurl);
          doc.put("format","480");
          doc.put("message",title);
          doc.put("type","content");
          doc.put("sync",false);
          doc.put("serverurl",serverurl);
          doc.put("youtubeid",changed);
          doc.put("objecttype","resource");
          doc.put("courseid","");
          doc.put("objectid",nid);
          doc.put("categoryid", "");
          FileDownloader fileDownloader = new FileDownloader();

          fileDownloader.downloadFile(doc.toString());
      }
      catch(Exception e){
          LogHolder.getLogger().getLogger().error("TestBoxService downloadQuiz " + e.getMessage());
      }
  }

  public void addActiveQuizesToDownload(){
      try{

          JSONArray quizlist = getActiveQuizes();

          HashMap quizMap = new HashMap();

          JSONObject currentActiveQuiz = null;

          for(int i=0 ;i<quizlist.length();i++){
              JSONObject quiz = quizlist.getJSONObject(i);

              String nid = quiz.getString("nid");

              quiz.getString("title");

              String changed = quiz.getString("changed");

              // The lookup is keyed by nid and the "changed" value with a fixed "480" format, so a
              // quiz with a new "changed" value reads as a different file.
              String filestatus =  new JSONObject(DownloadList.getFileStatus(nid, changed, "480", "hybrid", AppConstants.ObjectTypes.quizType)).getString("filestatus");

              // Only the exact status "Not Available" queues the archive and poster.
              if(filestatus.equals("Not Available")){
                 downloadQuiz(quiz);
                 downloadPoster(quiz);
              }

              // Quizzes are keyed two minutes before they open; e.g. quiz_open 10000 gives key
              // 9880.
              Long timestamp = Long.parseLong(quiz.getString("quiz_open")) - 120;
              Long quizCloseTimeStamp = Long.parseLong(quiz.getString("quiz_close"));

              long timestampNow = CommonUtils.epochSeconds();

              // Groups nids by start key so that shared start times can be reported afterwards.
              if(quizMap.containsKey(timestamp)){
                  JSONArray quizList = (JSONArray)quizMap.get(timestamp);
                  quizList.put(nid);
                  quizMap.put(timestamp,quizList);
              }else{
                  JSONArray quizList = new JSONArray();
                  quizList.put(nid);
                  quizMap.put(timestamp, quizList);
              }

              // Among quizzes not yet closed, the one with the earliest key becomes active; on a
              // tie the first one seen stays.
              if(quizCloseTimeStamp > timestampNow){
                  if(currentActiveQuiz == null || timestamp < Long.parseLong(currentActiveQuiz.getString("quiz_open")) - 120){
                      currentActiveQuiz = quiz;
                  }
              }
          }

          // With no open quiz the value becomes an empty JSON array, clearing any earlier active
          // quiz.
          if(currentActiveQuiz == null){
              LogHolder.getLogger().getConfig().set("activequiz", new JSONArray().toString());
          }else{
              setQuizAsActive(currentActiveQuiz.getString("nid"));
          }

          quizMap.keySet().forEach(key -> {
              checkStartTimeConflicts(quizMap, (Long) key);
          });

          // The file gets the whole active list, including quizzes that were already downloaded.
          String filePath = AppConfig.getInstance().get("documentroot") + "/quizlist.json";
          FileUtils.writeStringToFile(filePath,quizlist.toString(),false);
      }

      catch(Exception e){
          e.printStackTrace();
          LogHolder.getLogger().getLogger().error("TestBoxService addActiveQuizesToDownload " + e.getMessage());
      }



  }

  /**
   * Marks and saves temporary quiz results linked to completed quizzes, and returns them.
   */
  public JSONArray getUnsubmittedQuizResults() {
      // Holds the results in query order; it can come back partial if a later row fails.
      JSONArray quizResults = new JSONArray();

      Cursor cursor = null;

      try{
         // The IN list is the comma-joined ids from getCompletedQuizIds, and only result objects
         // whose id starts with temp_quiz are picked up.
         cursor = DatabaseManager.getInstance().getDatabase().rawQuery("select ost.object_value from objectstore ost inner join objectrelation ort on (ost.object_id = ort.relation_object_id)  where ort.relation_object_type = 'quiz_result' and ort.object_id in (" + getCompletedQuizIds().stream().collect(Collectors.joining(",")) + ") and ost.object_id like 'temp_quiz%'",null);

          if(cursor!=null && cursor.moveToFirst()){
              do {
                  // A row that fails to parse ends the whole loop through the outer catch, keeping
                  // the results gathered before it.
                  JSONObject quizresult = new JSONObject(cursor.getString(0));
                  markQuizAsCompleted(quizresult);
                  quizResults.put(quizresult);
              }while (cursor.moveToNext());


          }
      }

      catch(Exception e){
          LogHolder.getLogger().getLogger().error("TestBoxService getUnsubmittedQuizResultsOfCompletedQuizes " + e.getMessage());
      }

      finally {
          if(cursor != null && !cursor.isClosed()){
              cursor.close();
          }
      }

      return quizResults;
  }

  /**
   * Scans every stored quiz, without the user-group join used for active quizzes, and returns the
   * nids of those that closed more than two hours ago.
   */
  public ArrayList<String> getCompletedQuizIds(){

      ArrayList<String> completedQuizID = new ArrayList<>();

      Cursor cursor = null;

      try {

          // Drops quizzes whose quiz_close is literally "0" or "1" before any parsing.
          String query = "select object_value from objectstore where " + "object_value not like '%quiz_close\":\"0\"%' and object_type = 'quiz' and object_value not like '%quiz_close\":\"1\"%'";

          cursor = DatabaseManager.getInstance().getDatabase().rawQuery(query, null);

          if (cursor != null && cursor.moveToFirst()) {
              do {
                  try {
                      JSONObject quiz = new JSONObject(cursor.getString(0));
                      // With quiz_close 1000 the quiz counts as completed once now is 8201 or
                      // later, since 1000 + 7200 = 8200.
                      if(Long.parseLong(quiz.getString("quiz_close")) + 7200 < CommonUtils.epochSeconds()){ // check quiz is completed
                          completedQuizID.add(quiz.getString("nid"));
                      }
                  }catch (Exception e){
                      // A bad row is logged and skipped without stopping the scan.
                      LogHolder.getLogger().getLogger().error("TestBoxService getAllCompletedQuizID err " + e.getMessage());
                  }
              }while (cursor.moveToNext());

          }
        }

          catch(Exception e){
              LogHolder.getLogger().getLogger().error("TestBoxService getAllCompletedQuizID " + e.getMessage());
          }

          finally {
              if (cursor != null && !cursor.isClosed()) {
                  cursor.close();
              }
          }

          return completedQuizID;
  }
}

/*
 * Moves quiz results between the objectstore table and the server by way of a small JSON shape,
 * {"quiz":[...]}, which getQuizJson builds from stored object_value texts for a given id prefix.
 * fetchQuizFromServer pulls results down page by page for each user and saves each one either
 * under its result id or, if its evaluation is pending, under "eval_" plus that id. submitQuizzes
 * posts each local "temp_quiz" row through syncEvaluatedQuiz, which then renames the stored row,
 * its review row and its relations to the id the server returns. checkQuizEvaluations later polls
 * the "eval_" rows and renames each one to the plain id once evaluation is done. Database work is
 * serialized on the DatabaseManager instance, and SyncSettings holds the last result id per user.
 */
package com.elvonia.sync2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elvonia.app.LogHolder;
import com.elvonia.core.db.DatabaseManager;
import com.elvonia.data.ObjectHandler;
import com.elvonia.download2.ApiResult;
import com.elvonia.download2.AppConfig;
import com.elvonia.download2.AppConstants;
import com.elvonia.download2.HttpHelper;
import com.elvonia.download2.Logger;

import java.util.Calendar;
import java.util.HashMap;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Moves quiz results between the local objectstore table and the server. Every loop checks
 * AppConstants.SyncFlags.enabled and stops early when it is set, leaving the remaining rows for a
 * later run.
 */
public class QuizUtil {
	private static String tag = "QuizUtil";
	private static Logger log = LogHolder.getInstance().getLogger();
	private static AppConfig appSettings = AppConfig.getInstance();
	private static HttpHelper httpClient = new HttpHelper();

	/**
	 * Only submitQuizzes reads this map, and it does so while holding the map's own lock.
	 */
	private static HashMap<String, String> pendingResults = new HashMap<String, String>();

	public static String getQuizJson(String type) {
		StringBuilder quizStringBuilder = new StringBuilder();
		quizStringBuilder.append("{\"quiz\":[");
		String[] projection = { "object_type", "object_id", "object_name",
				"object_value", "uid" };
		// In LIKE, each _ matches any one character, so the prefix "eval" selects ids that start
		// with "eval" followed by at least one more character.
		String selection = "object_id like '" + type + "_%'";
		String[] selectionArgs = {};

		Cursor cursor = null;
		try {
			if (AppConstants.SyncFlags.enabled)
				return "";

			DatabaseManager dbManager = DatabaseManager.getInstance();
			SQLiteDatabase db = dbManager.getDatabase();
			if (db != null) {
				synchronized (dbManager) {
					cursor = db.query("objectstore", projection, selection,
							selectionArgs, null, null, null);
					// Each object_value is appended raw, so the result only parses if every stored
					// value is itself JSON; two rows {a} and {b} give {"quiz":[{a},{b}]}.
					if (cursor.moveToFirst()) {
						do {
							if (AppConstants.SyncFlags.enabled)
								return "";
							quizStringBuilder.append(cursor.getString(3));
							// isLast puts a comma between values but none after the final one.
							if (!cursor.isLast()) {
								quizStringBuilder.append(",");
							}
						} while (cursor.moveToNext());
					}
				}
			} else {
				return "";
			}

		} catch (Exception e) {
			// If an exception is caught, the text gathered so far is still closed with "]}" and
			// returned, so callers may get a shortened list.
			log.info(tag + "\n getQuizResult = " + e.getLocalizedMessage());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		quizStringBuilder.append("]}");
		return quizStringBuilder.toString();
	}

	public static void fetchQuizFromServer(boolean forceSync) {

		HttpHelper httpClient = new HttpHelper();
		DatabaseManager.getInstance().getDatabase();

		String[] listOfUids = null;

		// All logged-in users are synced, or only the current user when
		// forceSync is set
		if (!forceSync) {
			// With forceSync false every logged-in user is synced; with forceSync true only the
			// current user is synced.
			listOfUids = ObjectHandler.getLoggedInUserIds();
		} else {
			String uid = LogHolder.getInstance().getUserInfo().getUserId();
			listOfUids = new String[]{uid};
		}

		for (String uid : listOfUids) {
			if (AppConstants.SyncFlags.enabled)
				return;
			String quizUrl = "";
			try {

				// A null or empty uid returns from the whole method, so any users left in the list
				// are not fetched in this run.
				if (uid == null
						|| (uid != null && uid.length() <= 0)) {
					log.error(tag + "\n getQuizFromServer UID is not set ");
					return;
				}

				// The stored value is the last result id received, and it is posted as "result_id"
				// so the server can send only newer results; on a first sync it is empty.
				String lastQuizSyncServerDate = SyncSettings
						.getQuizLastSyncTime(uid);

				if(lastQuizSyncServerDate == null || (lastQuizSyncServerDate != null && lastQuizSyncServerDate.length() <= 0))
				{
					lastQuizSyncServerDate = "";
				}
				
				boolean doSync = true;

				// A STATUS_CREATED reply keeps the loop going for another page, STATUS_OK ends it
				// after that page is saved, and any other status or a null body ends it at once
				// without saving.
				while (doSync) {
					if (AppConstants.SyncFlags.enabled)
						return;

					quizUrl = AppConstants.ApiUrls.getQuizResultsUrl;

					JSONObject postData = new JSONObject();
					// This is rebuilt on each pass, so every request carries the last id saved by
					// the previous page.
					postData.put("result_id", lastQuizSyncServerDate);
					postData.put("uid", uid);

					ApiResult quizResponseObj = httpClient.post(quizUrl,
                            postData.toString());

					if ((quizResponseObj.getStatusCode() != ApiResult.STATUS_OK && quizResponseObj
							.getStatusCode() != ApiResult.STATUS_CREATED)
							|| quizResponseObj.getBody() == null) {
                        doSync = false;
						continue;
					}
					if (quizResponseObj.getStatusCode() == ApiResult.STATUS_OK) {
						doSync = false;
					}

					String jsonString = quizResponseObj.getBody();

					// The body must be a JSON array, otherwise the exception is logged at the
					// outer catch and the method moves on to the next user.
					JSONArray jsonArray = new JSONArray(jsonString);
					if (jsonArray.length() > 0) {

						for (int j = 0; j < jsonArray.length(); j++) {
							if (AppConstants.SyncFlags.enabled)
								return;
							JSONObject jsonObj = jsonArray.getJSONObject(j);
							if (jsonObj != null) {
								String resultIdFromJson = null;
								String evaluatedQuizId = null;

								if (jsonObj
										.has("resultid")) {
									resultIdFromJson = jsonObj
											.getString("resultid");
								} else {
									resultIdFromJson = jsonObj
											.getString("result_id");
								}

								lastQuizSyncServerDate = resultIdFromJson;

								if (jsonObj
										.has("eval_completed")) {
									boolean evaluationCompleted = jsonObj
											.getBoolean("eval_completed");
									// A result whose evaluation is not yet complete is stored as
									// "eval_" + id, and its result_id is rewritten to match, so
									// checkQuizEvaluations polls it later. For example, resultid
									// "57" becomes "eval_57".
									if (!evaluationCompleted) {
										evaluatedQuizId = 
												"eval_" + resultIdFromJson;
										jsonObj.put("result_id", evaluatedQuizId);
									} else {
										evaluatedQuizId = 
												resultIdFromJson;
									}
								} else {
									evaluatedQuizId = resultIdFromJson;
								}

								ObjectHandler.saveObject(
										"quiz_result",
										evaluatedQuizId,
										"content",
										jsonObj.toString());
								// Links the result to the node given by its "nid", under the same
								// id the row was saved with.
								ObjectHandler.addRelations("", jsonObj
										.getString("nid"),
										"quiz_result",
										evaluatedQuizId, "");

								// The plain id without the "eval_" prefix is persisted after every
								// row, so an interrupted run resumes after the last row it saved.
								SyncSettings.setQuizLastSyncTime(uid,
										resultIdFromJson);
							}
						}
					}

				}
			} catch (Exception e) {
				log.error(tag + "\n getQuizFromServer = " + e.getMessage());
			}
		}

	}

	/*
	 * Submits all quizzes whose id starts with "temp_quiz_"
	 */
	public static boolean submitQuizzes() {
		// Kept outside the loop so the finally block can see the id of the quiz being processed.
		String quizResultId = "";
		boolean result = false;
		try {

			SQLiteDatabase database = DatabaseManager.getInstance()
					.getDatabase();
			if (database == null) {
				LogHolder
						.getInstance()
						.getLogger()
						.error(tag + " uploadQuizToServer db is null");

				return false;
			}
			String quizJson = getQuizJson("temp_quiz");
			// An empty string means the sync flag was set or there was no database, so nothing is
			// posted and false is returned.
			if (quizJson.length() > 0) {

				JSONObject jsonObject = new JSONObject(quizJson);
				if (jsonObject.getJSONArray("quiz")
						.length() > 0) {

					JSONArray quizJSONArray = jsonObject
							.getJSONArray("quiz");
					LogHolder
							.getInstance()
							.getLogger()
							.error(System.currentTimeMillis() + " temp_quiz: "
									+ quizJSONArray.length());
					if (quizJSONArray.length() > 0) {

						for (int i = 0; i < quizJSONArray.length(); i++) {
							if (AppConstants.SyncFlags.enabled)
								return false;
							try {

								JSONObject jObj = quizJSONArray
										.getJSONObject(i);
								quizResultId = jObj
										.getString("result_id");
								// Overwritten on each pass, so the value returned reflects only
								// the last quiz processed.
								result = syncEvaluatedQuiz(jObj);

							} catch (Exception e) {

								e.printStackTrace();
							} finally {
								synchronized (pendingResults) {
									if (!pendingResults
											.containsKey(quizResultId)
											&& quizResultId.length() > 0) {
										pendingResults.remove(quizResultId);
									}
								}

							}
						}
					}

				} else {
					LogHolder
							.getInstance()
							.getLogger()
							.error(tag + " uploadQuizToServer quiz arr len is 0");
					// With no temp quizzes this returns false, so false does not always mean an
					// upload failed.
					return false;
				}
			}
			return result;

		} catch (Exception e) {
			log.info(tag + "\n submitQuiz " + e.getMessage());
			return false;
		}

	}

	/**
	 * Repoints every objectrelation row whose relation_object_id equals quizResultId to
	 * evalResultId, and returns true only when at least one row changed.
	 */
	public static boolean updateQuizRelation(String evalResultId,
			String quizResultId) {
		DatabaseManager dbManager = DatabaseManager.getInstance();
		SQLiteDatabase db = dbManager.getDatabase();
		boolean result = false;
		synchronized (dbManager) {
			// Checking if entry is already existing

			Cursor contentCursor = null;
			long count = 0;
			try {
				ContentValues contentValues = new ContentValues();
				contentValues.put("relation_object_id", evalResultId);

				contentCursor = db.query("objectrelation", null,
						"relation_object_id = ? ",
						new String[] { quizResultId }, null, null, null);
				// The cursor only checks that a row exists; it is closed before the update, and
				// the finally block skips it when it is already closed.
				if (contentCursor.moveToFirst()) {
					contentCursor.close();
					String whereClause = "relation_object_id = ?  ";
					String whereArgs[] = new String[] { quizResultId };
					count = db.update("objectrelation", contentValues,
							whereClause, whereArgs);
				}
			} catch (Exception e) {
				log.error(tag + "\n updateQuizRelation = "
						+ e.getLocalizedMessage());
			} finally {
				if (contentCursor != null && !contentCursor.isClosed()) {
					contentCursor.close();
				}
			}
			if (count > 0) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Rewrites all four object columns, object_id included, of the row matching objType and
	 * whereId, which lets a row be renamed, for example from whereId "temp_quiz_3" to objId "57";
	 * it returns true if a row was updated.
	 */
	public static boolean updateQuiz(String objType, String objId,
			String objName, String objValue, String whereId) {

		DatabaseManager dbManager = DatabaseManager.getInstance();
		SQLiteDatabase db = dbManager.getDatabase();
		boolean result = false;
		synchronized (dbManager) {
			// Checking if entry is already existing

			Cursor contentCursor = null;
			long count = 0;
			try {
				ContentValues contentValues = new ContentValues();
				contentValues.put("object_type", objType);
				contentValues.put("object_id", objId);
				contentValues.put("object_name", objName);
				contentValues.put("object_value", objValue);
				// The timestamp is set to the current time in milliseconds on every update.
				contentValues.put("timestamp", Calendar.getInstance()
						.getTimeInMillis());

				contentCursor = db.query("objectstore", null,
						"object_type = ? and object_id =? ", new String[] {
								objType, whereId }, null, null, null);
				if (contentCursor.moveToFirst()) {
					contentCursor.close();
					String whereClause = "object_type = ? and object_id =? ";
					String whereArgs[] = new String[] { objType, whereId };
					count = db.update("objectstore", contentValues,
							whereClause, whereArgs);
				}
			} catch (Exception e) {
				log.error(tag + "\n updatequiz = " + e.getLocalizedMessage());
			} finally {
				if (contentCursor != null && !contentCursor.isClosed()) {
					contentCursor.close();
				}
			}
			if (count > 0) {
				result = true;
			}
		}
		return result;

	}

	/**
	 * Posts one local quiz and, on success, moves its stored row, review row and relations from
	 * the local id to the id the server assigns.
	 */
	public static boolean syncEvaluatedQuiz(JSONObject jObj) {
		boolean result = false;

		try {
			String userIdFromQuiz = jObj.getString("uid");
			// get().toString() makes a numeric 1 and a string "1" compare the same; any other
			// value skips the upload and returns false.
			String isEvaluated = jObj.get("is_evaluated")
					.toString();
			String quizResultId = jObj.getString("result_id");
			if (isEvaluated.equals("1")) {
				String quizUrl = AppConstants.ApiUrls.submitQuizUrl
						+ "&uid=" + userIdFromQuiz;

				ApiResult quizResponseObj = httpClient.post(quizUrl,
						jObj.toString());
				if (quizResponseObj.getStatusCode() == ApiResult.STATUS_OK) {
					JSONObject jsonObject = new JSONObject(
							quizResponseObj.getBody());
					String resultIdFromJSON = null;
					if (jsonObject.has("resultid")) {
						resultIdFromJSON = jsonObject
								.getString("resultid");
					} else {
						resultIdFromJSON = jsonObject
								.getString("result_id");
					}

					// The literal text "null" is treated as no id, so nothing is renamed.
					if (resultIdFromJSON != null
							&& !"null"
									.equalsIgnoreCase(resultIdFromJSON))

					{
						if (AppConstants.SyncFlags.enabled)
							return false;

						String evaluatedQuizId = null;
						if (jsonObject.has("eval_completed")) {
							boolean evaluationCompleted = jsonObject
									.getBoolean("eval_completed");
							if (evaluationCompleted) {
								evaluatedQuizId = resultIdFromJSON;
							} else {
								evaluatedQuizId = "eval_"
										+ resultIdFromJSON;
							}
						} else {
							evaluatedQuizId = resultIdFromJSON;
						}
						// The order matters: the row is found by its old id quizResultId and then
						// given the new id, and the relations are moved from that old id in the
						// same way.
						jObj.put("result_id", evaluatedQuizId);
						updateQuiz("quiz_result",
								evaluatedQuizId, "content",
								jObj.toString(), quizResultId);

						// This is passed the new id, prefix included, so for "eval_57" the row
						// renamed is "temp_review_eval_57".
						renameTempReviewId(evaluatedQuizId);
						updateQuizRelation(evaluatedQuizId, quizResultId);
						// The plain server id is stored without "eval_", so the next fetch
						// continues after this result.
						SyncSettings.setQuizLastSyncTime(userIdFromQuiz,
								resultIdFromJSON);
						result = true;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();

		}

		return result;

	}

	/**
	 * Polls every stored "eval_" result and renames it to its plain id once the server reports its
	 * evaluation complete; rows that are still pending stay unchanged for a later call.
	 */
	public static void checkQuizEvaluations() {
		try {
			SQLiteDatabase database = DatabaseManager.getInstance()
					.getDatabase();
			if (database == null) {
				return;
			}
			String getEvaluatedQuizJson = getQuizJson("eval");
			if (getEvaluatedQuizJson != null
					&& getEvaluatedQuizJson.length() > 0) {
				JSONObject evaluatedJsonObjs = new JSONObject(
						getEvaluatedQuizJson);
				if (evaluatedJsonObjs.getJSONArray("quiz")
						.length() > 0) {
					JSONArray evaluatedJsonArray = evaluatedJsonObjs
							.getJSONArray("quiz");
					if (evaluatedJsonArray.length() > 0) {
						for (int index = 0; index < evaluatedJsonArray.length(); index++) {
							if (AppConstants.SyncFlags.enabled)
								return;
							JSONObject jObj = evaluatedJsonArray
									.getJSONObject(index);
							String userId = jObj.getString("uid");
							String resultIdFromDatabase = jObj
									.getString("result_id");
							if (resultIdFromDatabase
									.contains("eval")) {

								// Takes the part after the first underscore, so "eval_57" gives
								// "57".
								String quizId = resultIdFromDatabase
										.split("_")[1];
								String quizUrl = AppConstants.ApiUrls.getQuizResultFromIdUrl
										+ "&resultid="
										+ quizId
										+ "&uid=" + userId;

								ApiResult quizResponseObj = httpClient
										.get(quizUrl);
								try {
									// Failures while reading this reply are logged for this row
									// only, and the loop moves on to the next one.
									if (quizResponseObj.getStatusCode() == ApiResult.STATUS_OK) {
										JSONObject jsonObject = new JSONObject(
												quizResponseObj.getBody());
										String resultIdFromJSON = jsonObject
												.getString("result_id");

										if (AppConstants.SyncFlags.enabled)
											return;

										if (resultIdFromJSON != null
												&& !"null"
														.equalsIgnoreCase(resultIdFromJSON)) {
											if (jsonObject
													.has("eval_completed")) {
												boolean evaluationCompleted = jsonObject
														.getBoolean("eval_completed");
												// When eval_completed is false or absent, the row
												// keeps its "eval_" id and is checked again on the
												// next call.
												if (evaluationCompleted) {
													jObj.put("result_id",
															resultIdFromJSON);
													// The stored JSON's result_id and the row's
													// object_id both change from "eval_57" to "57".
													updateQuiz(
															"quiz_result",
															resultIdFromJSON,
															"content",
															jObj.toString(),
															resultIdFromDatabase);
													// Relations are moved after the row itself, using
													// the same old and new ids.
													updateQuizRelation(
															resultIdFromJSON,
															resultIdFromDatabase);
												}

											}

										}
									}

								} catch (Exception e) {
									log.error(tag + "\n isQuizEvaluvated "
											+ e.getMessage());
								}

							}

						}
					}
				}
			}
		} catch (Exception e) {
			log.error(tag + "\n isQuizEvaluvated " + e.getMessage());
		}

	}

	// Renames the "temp_review_" entry of a result to the result id itself
	private static void renameTempReviewId(String newReviewId) {

		// Sets object_id to newReviewId on each row whose id is "temp_review_" plus newReviewId,
		// so "57" turns "temp_review_57" into "57"; when no row matches, nothing changes, and
		// errors are printed rather than rethrown.
		SQLiteDatabase database = DatabaseManager.getInstance().getDatabase();
		try {
			String updateSql = "update objectstore set object_id=?";
			String whereClause = " where object_id = ?";
			database.execSQL(updateSql + whereClause, new String[] {
					newReviewId, "temp_review_" + newReviewId });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}

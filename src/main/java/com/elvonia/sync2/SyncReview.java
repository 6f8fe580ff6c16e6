/*
 * Uploads locally stored review attempts whose object_id starts with "temp_review". getTempReviews
 * copies the matching rows into a JSON array text. uploadReviews posts each row's object_value
 * and, on STATUS_OK, calls updateReview to rename the row to the bare id with type "review". A row
 * that fails stays under its temp id and is tried again on a later run.
 */
package com.elvonia.sync2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elvonia.app.LogHolder;
import com.elvonia.core.db.DatabaseManager;
import com.elvonia.download2.ApiResult;
import com.elvonia.download2.AppConstants;
import com.elvonia.download2.HttpHelper;

import java.util.Calendar;
import org.json.JSONArray;
import org.json.JSONObject;

public class SyncReview {
	private static String tag = "SyncReview";

	/**
	 * Returns a JSON array of {object_id, object_value} pairs; if the query fails it returns "[]",
	 * and a row that cannot be converted is left out.
	 */
	private static String getTempReviews(String value) {
		JSONArray tempReviewIds = new JSONArray();
		Cursor cursor = null;
		try {
			// In LIKE, the _ in "temp_review" matches any single character.
			cursor = DatabaseManager
					.getInstance()
					.getDatabase()
					.rawQuery(
							"select object_id, object_value from objectstore where object_id like '"
									+ value + "%'", null);
			if (cursor.moveToFirst()) {
				do {
					try {
						JSONObject JObj = new JSONObject();
						JObj.put("object_id", cursor.getString(0));
						JObj.put("object_value", cursor.getString(1));
						tempReviewIds.put(JObj);
					} catch (Exception E) {
						E.printStackTrace();
					}

				} while (cursor.moveToNext());
			}

		} catch (Exception e) {
			LogHolder.getInstance().getLogger()
					.error(tag + " getReviewsToBeSynced " + e.getMessage());
			return new JSONArray().toString();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return tempReviewIds.toString();
	}

	public static void uploadReviews() {
		SQLiteDatabase database = DatabaseManager.getInstance().getDatabase();
		if (database == null) {
			return;
		}
		try {
			// A snapshot is taken first, so rows renamed during the loop do not change the list
			// being walked.
			String tempReviews = getTempReviews("temp_review");
			JSONArray reviewArray = new JSONArray(tempReviews);
			for (int i = 0; i < reviewArray.length(); i++) {
				if (AppConstants.SyncFlags.enabled)
					return;
				try {
					JSONObject jObj = reviewArray.getJSONObject(i);
					// "temp_review_42" gives "42"; an id without that exact prefix throws here,
					// and the error is logged for that row only.
					String review_id = jObj.getString("object_id").split(
							"temp_review_")[1];
					String url = AppConstants.ApiUrls.reviewAttemptUrl;
					HttpHelper client = new HttpHelper();

					ApiResult quizResponseObj = client.post(url,
							jObj.getString("object_value"));

					// Checked after the post, so a row the server already accepted keeps its temp
					// id if the flag is set at this point.
					if (AppConstants.SyncFlags.enabled)
						return;

					if (quizResponseObj.getStatusCode() == ApiResult.STATUS_OK) {

						// The value is parsed and serialized again, so text that is not valid JSON
						// throws before the row is renamed.
						updateReview("review", review_id, "content",
								new JSONObject(jObj.getString("object_value"))
										.toString(), "temp_review_" + review_id);
					}

				} catch (Exception err) {
					LogHolder
							.getInstance()
							.getLogger()
							.error(tag + " uploadReviews "
									+ reviewArray.get(i) + " i=" + i
									+ "  err:" + err.getMessage());

				}
			}
		} catch (Exception err) {
			LogHolder.getInstance().getLogger()
					.error(tag + " uploadReviews " + err.getMessage());
		}

	}

	/**
	 * The row is matched on objType together with whereId, so only a row already stored with that
	 * type, such as "review", is renamed to objId; it returns true only when a row was updated.
	 */
	public static boolean updateReview(String objType, String objId,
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
				contentValues.put("timestamp", Calendar.getInstance()
						.getTimeInMillis());

				contentCursor = db.query("objectstore", null,
						"object_type = ? and object_id =? ", new String[] {
								objType, whereId }, null, null, null);
				if (contentCursor.moveToFirst()) {
					contentCursor.close();
					String whereClause = "object_type = ? and object_id =? ";
					String whereArgs[] = new String[] { objType, whereId };
					// All four object columns and the current timestamp overwrite the matched row,
					// with object_id included, which is how the temp id is dropped.
					count = db.update("objectstore", contentValues,
							whereClause, whereArgs);
				}
			} catch (Exception e) {
				LogHolder
						.getInstance()
						.getLogger()
						.error(tag + "\n updateReview = "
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
}

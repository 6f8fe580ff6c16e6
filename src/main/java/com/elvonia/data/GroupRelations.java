/*
 * Rebuilds the links between stored content objects and the groups they belong to, one content
 * type at a time. addRelationsToGroups runs a fixed sequence of passes; each pass loads all
 * objects of one type as JSON through ObjectHandler.getObjectsOfType, reads each object's group
 * field and drops the old link before writing it again. Categories and test collections hold a
 * single group id string and call ObjectHandler directly for each object. The other types hold an
 * array of group ids, queue JSON strings in two static lists shared by every pass, then flush
 * removals before additions at the end of the pass.
 */
package com.elvonia.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elvonia.app.LogHolder;
import com.elvonia.core.db.DatabaseManager;
import com.elvonia.download2.AppConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class GroupRelations {

	/**
	 * Queued removal entries, each a JSON object string; created on first use and emptied only by
	 * a successful sendRemovals.
	 */
	private static ArrayList<String> removeRelations;
	/**
	 * Queued addition entries in the same format as removeRelations; created on first use and
	 * emptied only by a successful sendAdditions.
	 */
	private static ArrayList<String> addRelations;

	/**
	 * Adds relationships among objects across groups.
	 */
	public static void addRelationsToGroups() {
		LogHolder.getLogger().getLog().log("add relation to groups start");
		// The language pass runs only when the configured client name is exactly "ExampleClient",
		// and it runs before every group pass.
		if (AppConfig.getInstance().getValue("client_name")
				.equals("ExampleClient")) {
			addLanguageRelations();
		}
		// Passes run in this order and each one flushes its own queue, so a failure in one type
		// does not stop the types after it.
		addCategoryRelation();
		addCourseRelation();
		addChapterRelation();
		addResourceRelation();
		addBookRelation();
		addSupportDocsRelation();
		addQuizRelation();
		addTestCollectionRelation();

		LogHolder.getLogger().getLog().log("add relation to groups end");
	}

	/**
	 * 
	 * Queues relations of many objects to one. For example, if we need to
	 * create relationship of one category and many courses
	 * 
	 * @param objType type of the objects
	 * @param objId ids of the objects
	 * @param relObjtype type of the related object
	 * @param relObjId id of the related object
	 */
	public static void addManyToOneRelation(String objType, JSONArray objId,
			String relObjtype, String relObjId) {
		try {
			// The list is created lazily, so the send methods must handle a null queue when
			// nothing has been queued yet.
			if (addRelations == null) {
				addRelations = new ArrayList<String>();
			}

			if (objId != null && objId.length() > 0
					&& relObjId != null && relObjId != "") {
				// Each id in the array gives one entry paired with the same related object. For
				// example, objType "group", ids ["12","15"], relObjtype "course" and relObjId "7"
				// queue two entries: objectid "12" and objectid "15", both with relobjectid "7".
				for (int i = 0; i < objId.length(); i++) {

					// Empty ids are skipped, so an array such as ["12",""] queues one entry only.
					if ((objId.getString(i) != null) && (objId.getString(i).length() > 0)
							&& (relObjId != null) && (relObjId.length() > 0)) {
						try {
							// The entry is built by string concatenation, so its field names must
							// match what ObjectHandler.addRelations reads from the joined list.
							addRelations.add("{\"objecttype\":\"" + objType
									+ "\",\"objectid\":\"" + objId.getString(i) + "\",\"relobjecttype\":\""
									+ relObjtype + "\",\"relobjectid\":\""
									+ relObjId + "\"}");
						} catch (Exception e) {
							// A failure on one id is logged and the loop moves on to the next id.
							e.printStackTrace();
							String msg = "FOR LOOP : method - addManyToOneRelation"
									+ "\n nid - "
									+ objId.getString(i)
									+ " data = "
									+ objId.getString(i);
							LogHolder.getLogger().getLog().log(msg + "  " + e.getMessage());
						}
					}
				}
			}
		} catch (Exception ex) {
			// Errors outside the per-id block, such as reading the array, end the call after some
			// entries may already have been queued.
			ex.printStackTrace();
			LogHolder
					.getLogger()
					.getLog()
					.log("Exception in addManyToOneRelation\n message:"
							+ ex.getMessage());
		}
	}

	/**
	 * This creates relations between categories and the groups they belong to.
	 */
	public static void addCategoryRelation() {
		try {

			// The type name comes from the "client-constants" JSON object, while the group field
			// key comes from a plain config value.
			String objtypeName = AppConfig.getInstance()
					.getJsonObject("client-constants")
					.getString("OBJECT_CATEGORY");
			String data = ObjectHandler.getObjectsOfType(objtypeName);

			// Missing data is only logged here; parsing it on the next line then throws and the
			// outer catch logs that, so the pass changes nothing.
			if (data == null || data.length() == 0) {
				LogHolder
						.getLogger()
						.getLog()
						.log("addRelationToGroups: objects of type category not present");
			}
			JSONObject resObj = new JSONObject(data);

			// get the array of objects and json objects per object
			JSONArray categories = resObj.getJSONArray(objtypeName);

			for (int index = 0; index < categories.length(); index++) {
				try {

					JSONObject category = categories.getJSONObject(index);
					// A category stores its group as one string, not an array, so it is linked
					// directly instead of through the queues.
					String groupIds = category.getString(AppConfig
							.getInstance().getValue("OBJECT_GROUP"));

					// The existing link for this pair is removed before it is added again, so a
					// rerun writes the same link once more rather than a second copy.
					if (groupIds != null && groupIds.length() != 0) {
						// remove old relations
						ObjectHandler.removeObjectRelation(AppConfig
								.getInstance().getValue("OBJECT_GROUP"), groupIds,
								objtypeName, category.getString("nid"));
						ObjectHandler.addObjectRelation(
								AppConfig.getInstance()
										.getValue("OBJECT_GROUP"), groupIds,
								objtypeName, category.getString("nid"), "");
					}
				} catch (Exception ex) {
					// A bad entry, such as one missing "nid" or the group field, is logged by
					// index and the remaining categories are still processed.
					LogHolder
							.getLogger()
							.getLog()
							.log("addCategoryRelation error creating relation for index "
									+ index + " Error: " + ex.getMessage());
				}
			}
		} catch (Exception ex) {
			LogHolder.getLogger().getLog()
					.log("addCategoryRelation " + ex.getMessage());
		}
	}

	/**
	 * 
	 * Queues removal of relations between objects
	 * 
	 * @param objType type of the objects
	 * @param objId ids of the objects
	 * @param relObjtype type of the related object
	 * @param relObjId id of the related object
	 */
	public static void removeManyToOneRelation(String objType, JSONArray objId,
			String relObjtype, String relObjId) {
		try {
			if (removeRelations == null) {
				removeRelations = new ArrayList<String>();
			}

			// A null or empty id array, or an empty related id, queues nothing.
			if (objId != null && objId.length() > 0
					&& relObjId != null && !relObjId.equals("")) {
				for (int i = 0; i < objId.length(); i++) {

					// This check looks at the array length, not at the single id, so an empty id
					// string is queued here as a removal entry.
					if (objId.getString(i) != null && objId.length() > 0
							&& relObjId != null && !relObjId.equals("")) {
						try {
							removeRelations.add("{\"objecttype\":\"" + objType
									+ "\",\"objectid\":\"" + objId.getString(i) + "\",\"relobjecttype\":\""
									+ relObjtype + "\",\"relobjectid\":\""
									+ relObjId + "\"}");
						} catch (Exception e) {
							e.printStackTrace();
							// The log message holds the failing id; processing goes on with the
							// next id.
							String msg = "FOR LOOP : method - removeManyToOneRelation"
									+ "\n nid - " + objId.getString(i) + " data = "
									+ objId.getString(i);
							LogHolder.getLogger().getLog().log(msg);
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			LogHolder.getLogger().getLog().log(
					"Exception in removeManyToOneRelation objtype" + objType
							+ " objid " + objId.toString() + " relObjType "
							+ relObjtype + " relObjtype " + relObjtype + "\n"
							+ ex.getMessage());
		}
	}

	/**
	 * Sends the queued relation removals and clears the queue.
	 */
	public static void sendRemovals() {
		if (removeRelations != null && removeRelations.size() > 0) {
			// ArrayList.toString joins the entries as "[a, b]"; because each entry is a JSON
			// object, the result reads as a JSON array, for example "[{...}, {...}]".
			ObjectHandler.removeRelations(removeRelations.toString());
			// The queue is cleared only after the call returns; if the call throws, the entries
			// stay and go out with the next flush.
			removeRelations.clear();
		}
	}

	/**
	 * Sends the queued relation additions and clears the queue.
	 */
	public static void sendAdditions() {
		if (addRelations != null && addRelations.size() > 0) {
			// The additions are joined and cleared the same way as removals, and sendRemovals
			// should be called first so that the removal of a pair does not follow its
			// re-addition.
			ObjectHandler.addRelations(addRelations.toString());
			addRelations.clear();
		}
	}

	private static void addLanguageRelations() {
		SQLiteDatabase db = DatabaseManager.getInstance().getDatabase();

		Cursor cursor = null;
		try {
			// LIKE '%language%' matches any row whose stored value contains that text anywhere;
			// the column order here fixes the indexes 0, 1 and 2 read below.
			String sql = "select object_id,object_value,object_type from objectstore where object_value like '%language%'";

			cursor = db.rawQuery(sql, null);
			// When the query returns no cursor there is nothing to process, so the method returns
			// at once.
			if (cursor == null) {
				if ((cursor != null) && (!cursor.isClosed())) {
					cursor.close();
				}
				return;
			}

			if (cursor.moveToFirst()) {
				do {
					// Each row is handled on its own, so one row that fails in saveObjectLanguages
					// does not stop the rest.
					try {
						String objectId = cursor.getString(0);
						String objectValue = cursor.getString(1);
						String objectType = cursor.getString(2);
						ObjectHandler.saveObjectLanguages(objectId, objectType, objectValue);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The cursor is closed on every path, including after an exception part way through
			// the rows.
			if ((cursor != null) && (!cursor.isClosed())) {
				cursor.close();
			}
		}
	}

	/**
	 * This creates relations between courses and the groups they belong to.
	 */
	private static void addCourseRelation() {
		try {
			String objtypeName = AppConfig.getInstance()
					.getJsonObject("client-constants")
					.getString("OBJECT_COURSE");
			String data = ObjectHandler.getObjectsOfType(objtypeName);

			if (data == null || data.length() == 0) {
				LogHolder
						.getLogger()
						.getLog()
						.log("addRelationToGroups: objects of type category not present");
			}
			JSONObject resObj = new JSONObject(data);

			// get the array of objects and json objects per object
			JSONArray courses = resObj
					.getJSONArray(objtypeName);

			for (int index = 0; index < courses.length(); index++) {
				try {

					JSONObject course = courses.getJSONObject(index);
					// getJSONArray throws when the group field is missing or is not an array, and
					// the catch below then skips only that course.
					JSONArray categories = course.getJSONArray(AppConfig
							.getInstance().getValue("OBJECT_GROUP"));

					if (categories != null && categories.length() != 0) {
						// Removal and addition are queued for the same pairs; the flush order at
						// the end of the pass sends the removals first.
						removeManyToOneRelation(AppConfig.getInstance()
								.getValue("OBJECT_GROUP"), categories, objtypeName,
								course.getString("nid"));
						addManyToOneRelation(AppConfig.getInstance()
								.getValue("OBJECT_GROUP"), categories, objtypeName, course
								.getString("nid"));
					}
				} catch (Exception ex) {
					LogHolder
							.getLogger()
							.getLog()
							.log("addCourseRelation error creating relation for index "
									+ index + " Error: " + ex.getMessage());
				}
			}
			// All courses are sent in one batch per queue after the loop, rather than one call per
			// course.
			sendRemovals();
			sendAdditions();
		} catch (Exception ex) {
			LogHolder.getLogger().getLog()
					.log("addCourseRelation Error: " + ex.getMessage());
		}
	}

	/**
	 * This creates relations between chapters and the groups they belong to.
	 */
	private static void addChapterRelation() {
		try {
			String objtypeName = AppConfig.getInstance()
					.getJsonObject("client-constants")
					.getString("OBJECT_CHAPTER");
			String data = ObjectHandler.getObjectsOfType(objtypeName);

			if (data == null || data.length() == 0) {
				LogHolder
						.getLogger()
						.getLog()
						.log("addRelationToGroups: objects of type category not present");
			}
			JSONObject resObj = new JSONObject(data);

			// get the array of objects and json objects per object
			JSONArray chapters = resObj
					.getJSONArray(objtypeName);

			for (int index = 0; index < chapters.length(); index++) {
				try {

					JSONObject chapter = chapters.getJSONObject(index);
					JSONArray courses = chapter.getJSONArray(AppConfig
							.getInstance().getValue("OBJECT_GROUP"));

					if (courses != null && courses.length() != 0) {
						removeManyToOneRelation(AppConfig.getInstance()
								.getValue("OBJECT_GROUP"), courses, objtypeName,
								chapter.getString("nid"));
						addManyToOneRelation(AppConfig.getInstance()
								.getValue("OBJECT_GROUP"), courses, objtypeName, chapter
								.getString("nid"));
					}
				} catch (Exception ex) {
					LogHolder
							.getLogger()
							.getLog()
							.log("addChapterRelation error creating relation for index "
									+ index + " Error: " + ex.getMessage());
				}
			}
			sendRemovals();
			sendAdditions();
		} catch (Exception ex) {
			LogHolder.getLogger().getLog()
					.log("addChapterRelation Error: " + ex.getMessage());
		}
	}

	/**
	 * This creates relations between videos and the groups they belong to.
	 */
	private static void addResourceRelation() {
		try {
			// The video type name is read as a plain config value, unlike the other passes, which
			// read it from "client-constants".
			String objtypeName = AppConfig.getInstance().getValue("OBJECT_VIDEO");
			String data = ObjectHandler.getObjectsOfType(objtypeName);

			if (data == null || data.length() == 0) {
				LogHolder.getLogger().getLog()
						.log("addRelationToGroups: objects of type " + objtypeName + " not present");
			}
			JSONObject resObj = new JSONObject(data);

			// get the array of objects and json objects per object
			JSONArray videos = resObj
					.getJSONArray(objtypeName);

			// Videos take the same queued path as courses and chapters, with the video's "nid" as
			// the related object id.
			for (int index = 0; index < videos.length(); index++) {
				try {

					JSONObject video = videos.getJSONObject(index);
					JSONArray courses = video.getJSONArray(AppConfig
							.getInstance().getValue("OBJECT_GROUP"));

					if (courses != null && courses.length() != 0) {
						removeManyToOneRelation(AppConfig.getInstance()
								.getValue("OBJECT_GROUP"), courses, objtypeName,
								video.getString("nid"));
						addManyToOneRelation(AppConfig.getInstance()
								.getValue("OBJECT_GROUP"), courses, objtypeName, video
								.getString("nid"));
					}
				} catch (Exception ex) {
					LogHolder
							.getLogger()
							.getLog()
							.log("addResourceRelation error creating relation for index "
									+ index + " Error: " + ex.getMessage());
				}
			}
			sendRemovals();
			sendAdditions();
		} catch (Exception ex) {
			LogHolder.getLogger().getLog()
					.log("addResourceRelation Error: " + ex.getMessage());
		}
	}

	/**
	 * creates relationship between books and the groups they belong to
	 */
	private static void addBookRelation() {
		try {
			String objtypeName = AppConfig.getInstance()
					.getJsonObject("client-constants")
					.getString("OBJECT_BOOK");
			String data = ObjectHandler.getObjectsOfType(objtypeName);

			if (data == null || data.length() == 0) {
				LogHolder
						.getLogger()
						.getLog()
						.log("addRelationToGroups: objects of type category not present");
			}
			JSONObject resObj = new JSONObject(data);

			// get the array of objects and json objects per object
			JSONArray books = resObj
					.getJSONArray(objtypeName);

			// Books follow the queued path, and their group array is read under the plain
			// OBJECT_GROUP key.
			for (int index = 0; index < books.length(); index++) {
				try {

					JSONObject book = books.getJSONObject(index);
					JSONArray courses = book.getJSONArray(AppConfig
							.getInstance().getValue("OBJECT_GROUP"));

					if (courses != null && courses.length() != 0) {
						removeManyToOneRelation(AppConfig.getInstance()
								.getValue("OBJECT_GROUP"), courses, objtypeName,
								book.getString("nid"));
						addManyToOneRelation(AppConfig.getInstance()
								.getValue("OBJECT_GROUP"), courses, objtypeName, book
								.getString("nid"));
					}
				} catch (Exception ex) {
					LogHolder
							.getLogger()
							.getLog()
							.log("addBookRelation error creating relation for index "
									+ index + " Error: " + ex.getMessage());
				}
			}
			sendRemovals();
			sendAdditions();
		} catch (Exception ex) {
			LogHolder.getLogger().getLog()
					.log("addBookRelation Error: " + ex.getMessage());
		}
	}

	/**
	 * creates relationship between supportdocs and the groups they belong to
	 */
	private static void addSupportDocsRelation() {
		try {
			String objtypeName = AppConfig.getInstance()
					.getJsonObject("client-constants")
					.getString("OBJECT_SUPPORT_DOCS");
			String data = ObjectHandler.getObjectsOfType(objtypeName);

			if (data == null || data.length() == 0) {
				LogHolder
						.getLogger()
						.getLog()
						.log("addRelationToGroups: objects of type category not present");
			}
			JSONObject resObj = new JSONObject(data);

			// get the array of objects and json objects per object
			JSONArray docs = resObj
					.getJSONArray(objtypeName);

			// Support documents follow the same queued path; a missing or non-array group field
			// skips only that document.
			for (int index = 0; index < docs.length(); index++) {
				try {

					JSONObject doc = docs.getJSONObject(index);
					JSONArray courses = doc.getJSONArray(AppConfig
							.getInstance().getValue("OBJECT_GROUP"));

					if (courses != null && courses.length() != 0) {
						removeManyToOneRelation(AppConfig.getInstance()
								.getValue("OBJECT_GROUP"), courses, objtypeName,
								doc.getString("nid"));
						addManyToOneRelation(AppConfig.getInstance()
								.getValue("OBJECT_GROUP"), courses, objtypeName, doc
								.getString("nid"));
					}
				} catch (Exception ex) {
					LogHolder
							.getLogger()
							.getLog()
							.log("addSupportDocsRelation error creating relation for index "
									+ index + " Error: " + ex.getMessage());
				}
			}
			sendRemovals();
			sendAdditions();
		} catch (Exception ex) {
			LogHolder.getLogger().getLog()
					.log("addSupportDocsRelation Error: " + ex.getMessage());
		}
	}

	private static void addTestCollectionRelation() {
		try {
			String objtypeName = AppConfig.getInstance()
					.getJsonObject("client-constants")
					.getString("OBJECT_TEST_COLLECTION");
			String data = ObjectHandler.getObjectsOfType(objtypeName);

			// Unlike the other passes, empty data skips the parsing and the flush entirely.
			if (data == null || data.length() == 0) {
				LogHolder
						.getLogger()
						.getLog()
						.log("addRelationToGroups: objects of type category not present");
			} else {
				JSONObject resObj = new JSONObject(data);

				// get the array of objects and json objects per object
				JSONArray qc = resObj
						.getJSONArray(objtypeName);

				for (int index = 0; index < qc.length(); index++) {
					// There is no per-item catch here, so one bad entry ends the pass; the
					// remaining entries and the flush are skipped, and the error is only printed.
					JSONObject queCol = qc.getJSONObject(index);
					String groupid = queCol.getString(AppConfig
							.getInstance().getValue("OBJECT_GROUP"));
					// Test collections hold a single group id string and are written directly,
					// like categories.
					if (groupid != null && groupid.length() != 0) {
						// remove old relations
						ObjectHandler.removeObjectRelation(AppConfig
								.getInstance().getValue("OBJECT_GROUP"), groupid,
								objtypeName, queCol.getString("nid"));
						ObjectHandler.addObjectRelation(AppConfig
								.getInstance().getValue("OBJECT_GROUP"), groupid,
								objtypeName, queCol.getString("nid"), "");
					}
				}

				// This pass queues nothing itself, so these flushes send only entries left in the
				// queues after an earlier send threw.
				sendRemovals();
				sendAdditions();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static void addQuizRelation() {
		try {
			String objtypeName = AppConfig.getInstance()
					.getJsonObject("client-constants")
					.getString("OBJECT_QUIZ");
			String data = ObjectHandler.getObjectsOfType(objtypeName);

			if (data == null || data.length() == 0) {
				LogHolder
						.getLogger()
						.getLog()
						.log("addRelationToGroups: objects of type category not present");
			}
			JSONObject resObj = new JSONObject(data);

			// get the array of objects and json objects per object
			JSONArray quiz = resObj
					.getJSONArray(objtypeName);

			for (int index = 0; index < quiz.length(); index++) {
				try {

					JSONObject aquiz = quiz.getJSONObject(index);
					// quizzes list their groups under the plural key
					JSONArray courses = aquiz.getJSONArray(AppConfig
							.getInstance().getValue("OBJECT_GROUP") + "s");

					if (courses != null && courses.length() != 0) {
						// The queued entries use the singular OBJECT_GROUP value as their type,
						// even though the array was read from the plural key.
						removeManyToOneRelation(AppConfig.getInstance()
								.getValue("OBJECT_GROUP"), courses, objtypeName,
								aquiz.getString("nid"));
						addManyToOneRelation(AppConfig.getInstance()
								.getValue("OBJECT_GROUP"), courses, objtypeName, aquiz
								.getString("nid"));
					}
				} catch (Exception ex) {
					LogHolder
							.getLogger()
							.getLog()
							.log("addQuizRelation error creating relation for index "
									+ index + " Error: " + ex.getMessage());
				}
			}
			// Quiz relations are flushed here, before the test collection pass runs.
			sendRemovals();
			sendAdditions();
		} catch (Exception ex) {
			LogHolder.getLogger().getLog()
					.log("addQuizRelation Error: " + ex.getMessage());
		}
	}

}

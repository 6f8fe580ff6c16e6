/*
 * Maps the app's JSON-shaped data onto SQLite through a few private helpers. rows, column, text
 * and count read under the DatabaseManager monitor, while upsert, delete and exec write under it,
 * and each failure goes to the log with an empty or zero result. Objects are objectstore rows
 * keyed by type, id and property name, and the "content" property holds the JSON body that
 * lookupObject and the relation queries read. Relations are directed parent-to-child rows with an
 * optional offset, which related() walks in either direction. Several per-feature tables leave
 * server_time empty for rows that still have to be uploaded.
 */
package com.elvonia.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elvonia.app.LogHolder;
import com.elvonia.core.db.DatabaseManager;
import com.elvonia.cron.CronJob;
import com.elvonia.cron.CronManager;
import com.elvonia.download2.AppConfig;
import com.elvonia.download2.AppConstants;
import com.elvonia.download2.ComponentProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * The local object store: objects (objectstore), relations between them (objectrelation, parent
 * in object_*, child in relation_object_*), the settings row and the per-feature tables. Every
 * member is static, throws nothing and answers "" for nothing. Writes lock the DatabaseManager
 * instance like every other database writer.
 */
public class ObjectHandler {

    private static final String TAG = "ObjectHandler ";
    /**
     * The aliases produce the batch keys objecttype, objectid, relobjecttype and relobjectid.
     * Output of getRelations can therefore be fed straight back to addRelations or
     * removeRelations.
     */
    private static final String RELATION_COLUMNS = "object_type objecttype, object_id objectid, relation_object_type relobjecttype, relation_object_id relobjectid, offset";
    /**
     * Order matters: the first four entries are the row key in addOrUpdateVideoViewHistory. The
     * list also limits which column names deleteVideoViewHistoryByType may put into SQL.
     */
    private static final String[] VIDEO_COLUMNS = {"uid", "group_id", "subject_id", "resource_id", "start_time", "end_time", "agent",
            "course_id", "chapter_id", "created_time", "updated_time", "view_count", "duration", "server_duration", "status", "view_mode"};
    private static final String[] SUBSCRIPTION_COLUMNS = {"uid", "nid", "category_id", "collection_id", "sku_id", "expiry", "group_id", "type", "status"};
    /**
     * resource_id is aliased to resourceid, the key addOrUpdateNotes also accepts.
     */
    private static final String NOTE_COLUMNS = "uid, nid, resource_id resourceid, note, duration, updated_time, server_time, delete_note";

    // ---------------------------------------------------------------- database helpers

    private static void error(String msg) {
        ComponentProvider provider = LogHolder.getLogger();
        // With no provider registered the message is dropped rather than thrown.
        if (provider != null) provider.getLogger().error(TAG + msg);
    }

    private static DatabaseManager lock() {
        // Every helper synchronizes on this one instance, so database work from different threads
        // runs one call at a time.
        return DatabaseManager.getInstance();
    }

    /** Rows as JSON objects keyed by column name; compact drops the underscores of the keys. */
    private static JSONArray rows(String sql, boolean compact, String... args) {
        JSONArray result = new JSONArray();
        DatabaseManager dbm = lock();
        synchronized (dbm) {
            Cursor cursor = null;
            try {
                cursor = dbm.getDatabase().rawQuery(sql, args);
                while (cursor.moveToNext()) {
                    JSONObject row = new JSONObject();
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        // In compact mode "group_id" becomes "groupid", the form the video history
                        // callers read.
                        String key = compact ? cursor.getColumnName(i).replace("_", "") : cursor.getColumnName(i);
                        // SQL NULL becomes "" so that every column key is present. Values come
                        // back as text, numbers included.
                        row.put(key, cursor.isNull(i) ? "" : cursor.getString(i));
                    }
                    result.put(row);
                }
            } catch (Exception e) {
                // A failing query is logged, and the rows gathered before the failure, possibly
                // none, are still returned.
                error(sql + " " + e.getMessage());
            } finally {
                // Closed in finally, so the cursor is freed even when building the JSON throws.
                if (cursor != null) cursor.close();
            }
        }
        return result;
    }

    /** The first column of each row. */
    private static ArrayList<String> column(String sql, String... args) {
        ArrayList<String> result = new ArrayList<String>();
        DatabaseManager dbm = lock();
        synchronized (dbm) {
            Cursor cursor = null;
            try {
                cursor = dbm.getDatabase().rawQuery(sql, args);
                while (cursor.moveToNext()) result.add(cursor.isNull(0) ? "" : cursor.getString(0));
            } catch (Exception e) {
                error(sql + " " + e.getMessage());
            } finally {
                if (cursor != null) cursor.close();
            }
        }
        return result;
    }

    private static String text(String sql, String... args) {
        ArrayList<String> values = column(sql, args);
        // No row, or a failed query, gives "".
        return values.isEmpty() ? "" : values.get(0);
    }

    private static int count(String sql, String... args) {
        String n = text(sql, args);
        // "" means the query failed or found nothing, and counts as 0. A count(*) query otherwise
        // always yields one numeric row.
        return n.length() == 0 ? 0 : Integer.parseInt(n);
    }

    /** Updates the rows that match where, or inserts values when none does. */
    private static boolean upsert(String table, ContentValues values, String where, String... args) {
        DatabaseManager dbm = lock();
        synchronized (dbm) {
            try {
                SQLiteDatabase db = dbm.getDatabase();
                // Update runs first, and the insert happens only when no row matched, so a row the
                // where clause finds is never duplicated. The insert uses only the given values,
                // so key columns must be among them. With a null where, as setting() passes, every
                // row is updated, so settings stays a single row once one exists.
                return db.update(table, values, where, args) > 0 || db.insert(table, null, values) != -1;
            } catch (Exception e) {
                error(table + " upsert " + e.getMessage());
                return false;
            }
        }
    }

    private static int delete(String table, String where, String... args) {
        DatabaseManager dbm = lock();
        synchronized (dbm) {
            try {
                // Returns the number of rows deleted, which most callers ignore.
                return dbm.getDatabase().delete(table, where, args);
            } catch (Exception e) {
                error(table + " delete " + e.getMessage());
                return 0;
            }
        }
    }

    private static void exec(String sql, String... args) {
        DatabaseManager dbm = lock();
        synchronized (dbm) {
            try {
                dbm.getDatabase().execSQL(sql, args);
            } catch (Exception e) {
                error(sql + " " + e.getMessage());
            }
        }
    }

    /** A stored value as JSON where it is JSON, else the text itself. */
    private static Object value(String text) {
        try {
            // Only text starting with { or [ is parsed. For example, "[1,2" fails to parse and
            // comes back as the plain string.
            if (text.startsWith("{")) return new JSONObject(text);
            if (text.startsWith("[")) return new JSONArray(text);
        } catch (JSONException e) {
            // not JSON: kept as text
        }
        return text;
    }

    private static JSONObject object(String text) {
        Object v = value(text);
        // Anything that is not a JSON object yields an empty one, so "" or a stored array gives
        // {}.
        return v instanceof JSONObject ? (JSONObject) v : new JSONObject();
    }

    private static String wrap(String key, JSONArray items) {
        try {
            // Produces {"key":[...]}. JSONObject.put throws only for a null key, and that case
            // gives "".
            return new JSONObject().put(key, items).toString();
        } catch (JSONException e) {
            return "";
        }
    }

    private static String now() {
        // Milliseconds since the epoch, stored as text. Queries cast it to an integer when
        // sorting.
        return String.valueOf(System.currentTimeMillis());
    }

    private static String order(String sort) {
        // Only "desc", in any case, reverses the order. Null or anything else sorts ascending.
        return "desc".equalsIgnoreCase(sort) ? " desc" : "";
    }

    private static String placeholders(int n) {
        StringBuilder sb = new StringBuilder();
        // For example, n=3 gives "?,?,?" and n=0 gives "". An empty "in ()" matches nothing in
        // SQLite.
        for (int i = 0; i < n; i++) sb.append(i == 0 ? "?" : ",?");
        return sb.toString();
    }

    /** Ids from a JSON array (elements or their "tid") or from comma separated text. */
    private static ArrayList<String> ids(Object field) {
        ArrayList<String> result = new ArrayList<String>();
        if (field instanceof JSONArray) {
            JSONArray arr = (JSONArray) field;
            for (int i = 0; i < arr.length(); i++) {
                Object item = arr.opt(i);
                // JSON objects give their "tid" and other elements their text, and empty ids are
                // skipped. For example, [{"tid":"5"},7] gives ["5","7"].
                String id = item instanceof JSONObject ? ((JSONObject) item).optString("tid") : String.valueOf(item);
                if (id.length() > 0) result.add(id);
            }
        } else if (field != null && field != JSONObject.NULL) {
            // Brackets and quotes are stripped before splitting on commas. Both "[\"3\", \"4\"]"
            // and "3, 4" give ["3","4"].
            for (String id : String.valueOf(field).replaceAll("[\\[\\]\"]", "").split(","))
                if (id.trim().length() > 0) result.add(id.trim());
        }
        return result;
    }

    private static String join(ArrayList<String> items) {
        StringBuilder sb = new StringBuilder();
        // The comma is added only once the builder holds text, so ["3","9"] gives "3,9" and an
        // empty list gives "".
        for (String s : items) sb.append(sb.length() == 0 ? "" : ",").append(s);
        return sb.toString();
    }

    // ---------------------------------------------------------------- objects

    private static boolean store(String type, String id, String prop, String value, String uid) {
        // Exactly one row per (type, id, property). Each write refreshes its timestamp, which
        // searchObject and getQuizResultsByUid sort by.
        ContentValues v = new ContentValues();
        v.put("object_type", type);
        v.put("object_id", id);
        v.put("object_name", prop);
        v.put("object_value", value);
        v.put("timestamp", now());
        // uid is written only when given, so an update without a uid keeps the one already stored
        // on the row.
        if (uid != null) v.put("uid", uid);
        return upsert("objectstore", v, "object_type = ? and object_id = ? and object_name = ?", type, id, prop);
    }

    public static boolean saveObject(String type, String id, String prop, String value) {
        return store(type, id, prop, value, null);
    }

    public static void addObject(String type, String id, String prop, String value) {
        saveObject(type, id, prop, value);
    }

    public static boolean saveObjectForUser(String type, String id, String prop, String value, String uid, String cid) {
        return store(type, id, prop, value, uid);
    }

    public static String getObjectProperty(String type, String id, String prop) {
        return text("select object_value from objectstore where object_type = ? and object_id = ? and object_name = ?", type, id, prop);
    }

    public static String getObject(String type, String id, String prop) {
        return getObjectProperty(type, id, prop);
    }

    public static String getObjectById(String id) {
        // The first row by id with this object id, whatever its type or property name.
        return text("select object_value from objectstore where object_id = ? order by id", id);
    }

    public static String findObject(String id) {
        return getObjectById(id);
    }

    /** The stored content of (type, id); an empty object when there is none. */
    public static JSONObject lookupObject(String type, String id) {
        return object(getObjectProperty(type, id, "content"));
    }

    public static String getObjectType(String id) {
        return text("select object_type from objectstore where object_id = ? order by id", id);
    }

    /** {"type":[value, ...]} of every object of the type. */
    public static String getObjectsOfType(String type) {
        return getObjects(type, "", "");
    }

    public static String getObjectsByType(String type) {
        return getObjectsOfType(type);
    }

    public static String getObjectsOfType2(String type) {
        return getObjectsOfType(type);
    }

    public static String getObjects(String type) {
        return getObjectsOfType(type);
    }

    /** Objects of the type, narrowed to one id and one property where those are given. */
    public static String getObjects(String type, String key, String prop) {
        return searchObject(type, key, prop, "", "", "", "", "", "", "");
    }

    /**
     * Objects of the type whose value contains searchkey, narrowed to the given id and property
     * and to children of the given cid and mid; searchsortkey "desc" puts the newest first.
     */
    public static String searchObject(String type, String key, String prop, String cid, String mid, String videotype,
                                      String valuearray, String type2, String searchkey, String searchsortkey) {
        StringBuilder sql = new StringBuilder("select object_value from objectstore where object_type = ?");
        ArrayList<String> args = new ArrayList<String>();
        args.add(type);
        if (key != null && key.length() > 0) { sql.append(" and object_id = ?"); args.add(key); }
        if (prop != null && prop.length() > 0) { sql.append(" and object_name = ?"); args.add(prop); }
        // cid and mid each add one subquery, so when both are given the object must be a child of
        // both. The parent's type is not checked.
        for (String parent : new String[]{cid, mid}) {
            if (parent != null && parent.length() > 0) {
                sql.append(" and object_id in (select relation_object_id from objectrelation where object_id = ?)");
                args.add(parent);
            }
        }
        // searchkey goes into a LIKE pattern between % signs, so a % or _ inside it also acts as a
        // wildcard.
        if (searchkey != null && searchkey.length() > 0) { sql.append(" and object_value like ?"); args.add("%" + searchkey + "%"); }
        // With a sort key the order is timestamp, optionally desc, then id; without one it is id
        // alone. For example, "asc" gives "order by timestamp, id" and "desc" gives "order by
        // timestamp desc, id".
        sql.append(" order by ").append(searchsortkey != null && searchsortkey.length() > 0 ? "timestamp" + order(searchsortkey) + ", " : "").append("id");
        JSONArray items = new JSONArray();
        // Each value is parsed to JSON where it looks like JSON, so the wrapped array holds
        // objects rather than quoted strings.
        for (String v : column(sql.toString(), args.toArray(new String[0]))) items.put(value(v));
        return wrap(type, items);
    }

    public static boolean removeObject(String type, String id) {
        // Reports true whether or not any row was deleted.
        delete("objectstore", "object_type = ? and object_id = ?", type, id);
        return true;
    }

    public static boolean removeObjectProperty(String type, String id, String prop) {
        delete("objectstore", "object_type = ? and object_id = ? and object_name = ?", type, id, prop);
        return true;
    }

    public static void deleteObject(String type, String id) {
        removeObject(type, id);
    }

    public static void removeObjectsByType(String type) {
        delete("objectstore", "object_type = ?", type);
    }

    /** Drops every relation that names the object on either side. */
    public static void removeObjectReferences(String id, String kind) {
        // Only the id is matched, with no type, so links of any other object that shares this id
        // are dropped as well.
        delete("objectrelation", "object_id = ? or relation_object_id = ?", id, id);
    }

    /** Records the language ids listed under "language" in the object's value. */
    public static void saveObjectLanguages(String id, String type, String value) {
        // The old rows are cleared first, so the table ends up mirroring the current list. The
        // upsert below only matters when the list repeats an id, as in ["en","en"], which leaves
        // one row.
        delete("objectlanguage", "object_id = ? and object_type = ?", id, type);
        // An empty or non-object value becomes {}, which has no "language", so ids gets null and
        // nothing is written.
        for (String lang : ids(object(value).opt("language"))) {
            ContentValues v = new ContentValues();
            v.put("object_id", id);
            v.put("object_type", type);
            v.put("lang", lang);
            v.put("timestamp", now());
            upsert("objectlanguage", v, "object_id = ? and object_type = ? and lang = ?", id, type, lang);
        }
    }

    /** The current user's language ids, comma separated. */
    public static String getUserLanguages() {
        // The current user is the "currentuser" object stored under id "1".
        return join(ids(lookupObject("currentuser", "1").opt("language")));
    }

    // ---------------------------------------------------------------- relations

    public static boolean addRelation(String objType, String objId, String relType, String relId, String offset) {
        ContentValues v = new ContentValues();
        v.put("object_type", objType);
        v.put("object_id", objId);
        v.put("relation_object_type", relType);
        v.put("relation_object_id", relId);
        // An empty offset is stored as NULL rather than "". NULL sorts first in ascending order
        // and never equals an offset filter.
        if (offset == null || offset.length() == 0) v.putNull("offset");
        else v.put("offset", offset);
        // The key is the four type and id columns, so adding the same link again only updates its
        // offset.
        return upsert("objectrelation", v, "object_type = ? and object_id = ? and relation_object_type = ? and relation_object_id = ?",
                objType, objId, relType, relId);
    }

    public static void addObjectRelation(String objType, String objId, String relType, String relId, String offset) {
        addRelation(objType, objId, relType, relId, offset);
    }

    public static void addRelations(String objType, String objId, String relType, String relId, String offset) {
        addRelation(objType, objId, relType, relId, offset);
    }

    /** [{"objecttype","objectid","relobjecttype","relobjectid"[,"offset"]}, ...] */
    public static void addRelations(String jsonArray) {
        batch(jsonArray, true);
    }

    public static boolean addMultipleRelation(String jsonArray) {
        return batch(jsonArray, true);
    }

    public static void removeRelations(String jsonArray) {
        batch(jsonArray, false);
    }

    public static boolean removeMultipleRelation(String jsonArray) {
        return batch(jsonArray, false);
    }

    private static boolean batch(String jsonArray, boolean add) {
        DatabaseManager dbm = lock();
        synchronized (dbm) {
            SQLiteDatabase db = dbm.getDatabase();
            try {
                // The JSON is parsed before beginTransaction, so bad input returns false without
                // opening a transaction.
                JSONArray relations = new JSONArray(jsonArray);
                db.beginTransaction();
                // addRelation and removeObjectRelation take this same monitor again, which Java
                // allows because the lock is reentrant. A missing key throws before
                // setTransactionSuccessful, so endTransaction closes the transaction
                // unsuccessfully and false is returned. Single write errors are caught inside
                // upsert and delete instead, and the batch carries on.
                try {
                    for (int i = 0; i < relations.length(); i++) {
                        JSONObject r = relations.getJSONObject(i);
                        String t = r.getString("objecttype"), id = r.getString("objectid");
                        String rt = r.getString("relobjecttype"), rid = r.getString("relobjectid");
                        // optString gives "" when offset is absent, which addRelation stores as
                        // NULL.
                        if (add) addRelation(t, id, rt, rid, r.optString("offset"));
                        else removeObjectRelation(t, id, rt, rid);
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                return true;
            } catch (Exception e) {
                error("relation batch " + e.getMessage());
                return false;
            }
        }
    }

    public static void removeObjectRelation(String objType, String objId, String relType, String relId) {
        delete("objectrelation", "object_type = ? and object_id = ? and relation_object_type = ? and relation_object_id = ?",
                objType, objId, relType, relId);
    }

    public static boolean removeRelation(String objType, String objId, String relType, String relId) {
        removeObjectRelation(objType, objId, relType, relId);
        return true;
    }

    /** Drops the links from every objType parent to one child. */
    public static void clearRelations(String objType, String relId, String relType) {
        // Matches on the child and both types, so the child keeps its links to parents of other
        // types.
        delete("objectrelation", "object_type = ? and relation_object_id = ? and relation_object_type = ?", objType, relId, relType);
    }

    public static void deleteObjectRelation(String objType, String relId, String relType) {
        clearRelations(objType, relId, relType);
    }

    /** Drops the links from one parent to all its relType children. */
    public static void clearRelatedObjects(String objType, String objId, String relType) {
        delete("objectrelation", "object_type = ? and object_id = ? and relation_object_type = ?", objType, objId, relType);
    }

    public static void deleteRelation(String objType, String objId, String relType) {
        clearRelatedObjects(objType, objId, relType);
    }

    public static boolean removeRelationOfType(String objType, String objId, String relType) {
        clearRelatedObjects(objType, objId, relType);
        return true;
    }

    public static boolean removeAllRelation(String objType, String objId) {
        // Covers both directions: rows where the object is the parent and rows where it is the
        // child.
        delete("objectrelation", "(object_type = ? and object_id = ?) or (relation_object_type = ? and relation_object_id = ?)",
                objType, objId, objType, objId);
        return true;
    }

    /**
     * The objects of relType linked with (type, id): its children when forward, its parents when
     * reverse. Each is its stored value with "objectid" added ({"objectid"} alone when nothing is
     * stored, left out when storedOnly). Each filter entry {object_type, object_id (one id or a
     * comma list), relation_object_type} keeps only objects that such a parent also links to.
     */
    private static JSONArray related(String type, String id, String relType, boolean forward, boolean reverse,
                                     JSONArray filter, String offset, String sort, boolean storedOnly) {
        ArrayList<String> args = new ArrayList<String>();
        ArrayList<String> parts = new ArrayList<String>();
        // Forward selects the children of type relType. Reverse selects the parents of type
        // relType that point at (type, id). With both, union merges the two lists and drops
        // repeated (id, offset) pairs.
        if (forward) {
            parts.add("select relation_object_id rid, offset off from objectrelation where object_type = ? and object_id = ? and relation_object_type = ?");
            args.add(type); args.add(id); args.add(relType);
        }
        if (reverse) {
            parts.add("select object_id rid, offset off from objectrelation where relation_object_type = ? and relation_object_id = ? and object_type = ?");
            args.add(type); args.add(id); args.add(relType);
        }
        StringBuilder sql = new StringBuilder("select r.rid, o.object_value from (");
        for (int i = 0; i < parts.size(); i++) sql.append(i == 0 ? "" : " union ").append(parts.get(i));
        // The stored side must have type relType and property "content". "where 1" lets every
        // later condition start with "and".
        sql.append(") r ").append(storedOnly ? "join" : "left join")
                .append(" objectstore o on o.object_type = ? and o.object_id = r.rid and o.object_name = 'content' where 1");
        // This fills the o.object_type placeholder, which comes after the union's placeholders in
        // the SQL text, so args stay in step with the ? marks.
        args.add(relType);
        for (int i = 0; filter != null && i < filter.length(); i++) {
            JSONObject f = filter.optJSONObject(i);
            if (f == null) continue;
            // The id text is split by ids(), so "7,8" gives ["7","8"]. Each filter adds its own
            // subquery, and the filters combine with and.
            ArrayList<String> parents = ids(f.optString("object_id"));
            sql.append(" and r.rid in (select relation_object_id from objectrelation where object_id in (")
                    .append(placeholders(parents.size())).append(")");
            args.addAll(parents);
            for (String col : new String[]{"object_type", "relation_object_type"}) {
                String v = f.optString(col).trim();
                if (v.length() > 0) { sql.append(" and ").append(col).append(" = ?"); args.add(v); }
            }
            sql.append(")");
        }
        // The offset is compared as text against the stored offset, so "2" and "2.0" do not match.
        if (offset != null && offset.length() > 0) { sql.append(" and r.off = ?"); args.add(offset); }
        // Ordered by offset alone, with NULL offsets first when ascending. Rows with equal offsets
        // have no fixed order.
        sql.append(" order by r.off").append(order(sort));
        JSONArray result = new JSONArray();
        JSONArray found = rows(sql.toString(), false, args.toArray(new String[0]));
        for (int i = 0; i < found.length(); i++) {
            JSONObject row = found.optJSONObject(i);
            // A value that is not a JSON object becomes {}, so the item ends up holding only its
            // objectid.
            JSONObject item = object(row.optString("object_value"));
            try {
                item.put("objectid", row.optString("rid"));
            } catch (JSONException e) {
                continue;
            }
            result.put(item);
        }
        return result;
    }

    /** {"relType":[...]} of the objects linked with (type, id) either way. */
    public static String getRelatedObjects(String type, String id, String relType) {
        // Both directions with no filter, so parents of type relType are listed beside the
        // children.
        return wrap(relType, related(type, id, relType, true, true, null, null, null, false));
    }

    public static String getRelatedObjects(String type, String id, String relType, JSONArray relationQuery) {
        return wrap(relType, related(type, id, relType, true, true, relationQuery, null, null, false));
    }

    public static String getRelatedObjects(String type, String id, String relType, String relationQuery) {
        try {
            return getRelatedObjects(type, id, relType, new JSONArray(relationQuery));
        } catch (JSONException e) {
            error("getRelatedObjects " + e.getMessage());
            // Bad query JSON is logged and gives an empty list under relType rather than the
            // unfiltered set.
            return wrap(relType, new JSONArray());
        }
    }

    /** {"relType":[stored value, ...]} of the children of (type, id). */
    public static String getRelatedObjectsJson(String type, String id, String relType) {
        return wrap(relType, related(type, id, relType, true, false, null, null, null, true));
    }

    public static String getAllRelatedObjects(String type, String id, String relType, String sorttype) {
        return wrap(relType, related(type, id, relType, true, true, null, null, sorttype, false));
    }

    /** Children of (type, id) that cid also links to. */
    public static String getRelatedObjectsFilter(String type, String id, String relType, String cid) {
        // Builds {"object_id": cid} with no type keys, so a parent of any type with that id
        // qualifies.
        JSONArray filter = new JSONArray().put(new JSONObject(Collections.singletonMap("object_id", cid)));
        return wrap(relType, related(type, id, relType, true, false, filter, null, null, false));
    }

    /** Children of (type, id) at the given offset (all when empty), in offset order. */
    public static String getRelatedObjectByOffset(String type, String id, String relType, String version, String sortkey) {
        // version is used as the offset to match, and sortkey "desc" reverses the offset order.
        return wrap(relType, related(type, id, relType, true, false, null, version, sortkey, false));
    }

    /** {"targetType":[...]} of the targetType parents that link to (type, id). */
    public static String getObjectFromRelations(String type, String id, String targetType) {
        return wrap(targetType, related(type, id, targetType, false, true, null, null, null, false));
    }

    /** Stored values, as a JSON array, of the type's objects in the group. */
    public static String getObjectsInGroup(String type, String groupId) {
        // The group's parent type is OBJECT_GROUP from AppConfig. The result is a bare array, not
        // wrapped under a key.
        return related(AppConfig.getInstance().get("OBJECT_GROUP"), groupId, type, true, false, null, null, null, true).toString();
    }

    /** Every relation of the object, either side, in the batch format. */
    public static String getRelations(String objType, String objId) {
        return rows("select " + RELATION_COLUMNS + " from objectrelation where (object_type = ? and object_id = ?)"
                + " or (relation_object_type = ? and relation_object_id = ?) order by id", false, objType, objId, objType, objId).toString();
    }

    public static String getRelationsOfType(String type, String id, String relType) {
        return rows("select " + RELATION_COLUMNS + " from objectrelation where object_type = ? and object_id = ?"
                + " and relation_object_type = ? order by offset, id", false, type, id, relType).toString();
    }

    /** As getRelationsOfType, keeping children that are also in the group. */
    public static String getRelationsOfTypeEx(String type, String id, String relType, String groupId) {
        // r.relation_object_type ties the subquery to the outer row's child type, so a child must
        // be linked from the group under the same type.
        return rows("select " + RELATION_COLUMNS + " from objectrelation r where object_type = ? and object_id = ?"
                + " and relation_object_type = ? and relation_object_id in (select relation_object_id from objectrelation"
                + " where object_type = ? and object_id = ? and relation_object_type = r.relation_object_type) order by offset, id",
                false, type, id, relType, AppConfig.getInstance().get("OBJECT_GROUP"), groupId).toString();
    }

    public static int getRelationObjectCount(String type, String id, String relType, String relId, String offset) {
        String sql = "select count(*) from objectrelation where object_type = ? and object_id = ? and relation_object_type = ? and relation_object_id = ?";
        // With no offset, links are counted whatever their offset, NULL included.
        if (offset == null || offset.length() == 0) return count(sql, type, id, relType, relId);
        return count(sql + " and offset = ?", type, id, relType, relId, offset);
    }

    public static int getRelationObjectCountByType(String type, String id, String relType) {
        return count("select count(*) from objectrelation where object_type = ? and object_id = ? and relation_object_type = ?", type, id, relType);
    }

    /** Sends the relations that GroupRelations still holds queued. */
    public static void flushPendingRelations() {
        GroupRelations.sendRemovals();
        GroupRelations.sendAdditions();
    }

    /** The store caches no user object, so there is nothing to clear. */
    public static void clearUserObject() {
    }

    // ---------------------------------------------------------------- users and settings

    /** Ids of the users stored on this device. */
    public static String[] getLoggedInUserIds() {
        // Each objectstore row of type user gives one entry, in row-id order.
        return column("select object_id from objectstore where object_type = 'user' order by id").toArray(new String[0]);
    }

    public static String[] getUserIds() {
        return getLoggedInUserIds();
    }

    /** The user's group ids, comma separated. */
    public static String getUserGroups(String uid) {
        // For example, groups [{"tid":"3"},{"tid":"9"}] gives "3,9". A user not stored gives "".
        return join(ids(lookupObject("user", uid).opt("groups")));
    }

    /** Seeds the user's change-feed and notifications cron jobs, each once. */
    public static void registerCronJob(String uid) {
        // The change-feed job id carries the uid, but "notifications" is one shared id. Only the
        // first user registered on the device gets a notifications job with their uid in its URL.
        cron("objectsmodified-" + uid, AppConstants.ApiUrls.getObjectsModifiedUrl + "&ts=0&uid=" + uid + "&userids=&version="
                + AppConfig.getInstance().get("API_VERSION"));
        cron("notifications", AppConstants.ApiUrls.getAllNotificationsUrl + "&ts=0&uid=" + uid + "&userids=&type=general");
    }

    private static void cron(String cronId, String url) {
        // An existing cron_id skips the add, so repeated calls never duplicate a job. New jobs get
        // frequency 1.
        if (count("select count(*) from cron where cron_id = ?", cronId) > 0) return;
        CronManager.addCronJob(new CronJob(url, 1, cronId));
    }

    /** Marks the user blocked, keeping the page shown instead. */
    public static void blockUser(String uid, String path) {
        // The page path is kept as the user's "content" property, and unblockUser removes it.
        saveObject("blockeduser", uid, "content", path);
    }

    public static void unblockUser(String uid) {
        removeObject("blockeduser", uid);
    }

    private static boolean setting(ContentValues values) {
        // A null where updates every row, or inserts one when the table is empty.
        return upsert("settings", values, null);
    }

    private static String setting(String column) {
        // The column name is concatenated into the SQL. The first row by id is read, and "" comes
        // back when there is none.
        return text("select " + column + " from settings order by id");
    }

    public static boolean updateSetting(String key, String algo) {
        ContentValues v = new ContentValues();
        v.put("key", key);
        v.put("algo", algo);
        return setting(v);
    }

    /** {"key":…,"algo":…} from the settings row; "" when there is none. */
    public static String getKeyAndAlgo() {
        JSONArray row = rows("select key, algo from settings order by id limit 1", false);
        // A row whose key and algo are NULL still comes back, with both as "" because rows() maps
        // NULL to "".
        return row.length() == 0 ? "" : row.optJSONObject(0).toString();
    }

    /** yyyy-MM-dd, or "" when none is set. */
    public static String getProductExpiry() {
        return setting("product_expiry");
    }

    public static void setProductExpiry(String date) {
        addOrUpdateProductExpiry(date);
    }

    public static boolean addOrUpdateProductExpiry(String date) {
        ContentValues v = new ContentValues();
        v.put("product_expiry", date);
        return setting(v);
    }

    public static void addOrUpdateLastSyncTime(long millis) {
        ContentValues v = new ContentValues();
        // The milliseconds are stored as text in the single settings row.
        v.put("last_sync", String.valueOf(millis));
        setting(v);
    }

    // ---------------------------------------------------------------- video view history

    /**
     * Stores one row per (uid, group_id, subject_id, resource_id). Keys are the column names with
     * or without underscores. A row from the server carries "timestamp" as its server_time; any
     * other write leaves server_time "" so that the row goes up with the next upload.
     */
    public static boolean addOrUpdateVideoViewHistory(JSONObject row) {
        ContentValues v = new ContentValues();
        for (String col : VIDEO_COLUMNS) {
            // The underscored name wins when both forms are present. For example, "groupid" fills
            // group_id only when "group_id" is absent.
            String key = row.has(col) ? col : col.replace("_", "");
            if (row.has(key)) v.put(col, row.optString(key));
        }
        String[] keys = new String[4];
        // The four key columns are always set, to "" when missing, so the where below finds
        // exactly the row the insert would create.
        for (int i = 0; i < 4; i++) {
            keys[i] = v.containsKey(VIDEO_COLUMNS[i]) ? v.getAsString(VIDEO_COLUMNS[i]) : "";
            v.put(VIDEO_COLUMNS[i], keys[i]);
        }
        v.put("server_time", row.optString("timestamp"));
        // The current time is used only when the caller gave no updated_time.
        if (!v.containsKey("updated_time")) v.put("updated_time", now());
        String where = "uid = ? and group_id = ? and subject_id = ? and resource_id = ?";
        // A first insert without view_count starts at 1. An update without one keeps the stored
        // count, because the column is left out of the update.
        if (!v.containsKey("view_count") && count("select count(*) from videoviewhistory where " + where, keys) == 0)
            v.put("view_count", 1);
        return upsert("videoviewhistory", v, where, keys);
    }

    private static String videoRows(String where, String... args) {
        return wrap("videoviewed", rows("select * from videoviewhistory where " + where, true, args));
    }

    /** {"videoviewed":[...]} of the user's rows not uploaded yet, oldest first. */
    public static String getVideoViewHistoryJson(String uid) {
        // Rows whose duration text is "0.0" are held back. Ordering casts the millisecond text so
        // that 9 sorts before 10.
        return videoRows("uid = ? and server_time = '' and duration != '0.0' order by cast(updated_time as integer)", uid);
    }

    /** Rows matching every column given in the query. */
    public static String getVideoViewHistory(JSONObject query) {
        StringBuilder where = new StringBuilder("1");
        ArrayList<String> args = new ArrayList<String>();
        for (String col : VIDEO_COLUMNS) {
            String key = query.has(col) ? col : col.replace("_", "");
            // Uses the same key rule as the upsert. An empty query leaves "1" as the where clause,
            // which returns every row.
            if (query.has(key)) { where.append(" and ").append(col).append(" = ?"); args.add(query.optString(key)); }
        }
        return videoRows(where + " order by id", args.toArray(new String[0]));
    }

    /** The where clause (and its arguments) for the user's rows of one course, chapter and view mode. */
    private static String byType(ArrayList<String> args, String uid, String cid, String mid, String type) {
        StringBuilder where = new StringBuilder("uid = ?");
        args.add(uid);
        String[][] filters = {{"course_id", cid}, {"chapter_id", mid}, {"view_mode", type}};
        for (String[] f : filters) {
            // Empty or null filter values add no condition, so "" means any course, chapter or
            // view mode.
            if (f[1] != null && f[1].length() > 0) { where.append(" and ").append(f[0]).append(" = ?"); args.add(f[1]); }
        }
        return where.toString();
    }

    /** The rows of a course/chapter/view mode, at most noOfCompleted when that is a number. */
    public static String getVideoViewHistoryByType(String uid, String cid, String mid, String videoType, String noOfCompleted) {
        ArrayList<String> args = new ArrayList<String>();
        String where = byType(args, uid, cid, mid, videoType) + " order by cast(updated_time as integer) desc";
        // The limit applies only to a plain digit string such as "5". Null, "" or "all" return
        // every row.
        if (noOfCompleted != null && noOfCompleted.matches("\\d+")) { where += " limit ?"; args.add(noOfCompleted); }
        return videoRows(where, args.toArray(new String[0]));
    }

    public static String getVideoViewedStatus(String uid, String videoId) {
        return text("select status from videoviewhistory where uid = ? and resource_id = ? order by id", uid, videoId);
    }

    /** Deletes the rows whose <type>_id is id; the number deleted. */
    public static int deleteVideoViewHistoryByType(String id, String type) {
        String col = type + "_id";
        // type is checked against the known columns before it goes into SQL. "course" deletes by
        // course_id, while "foo" returns 0 and runs nothing.
        return Arrays.asList(VIDEO_COLUMNS).contains(col) ? delete("videoviewhistory", col + " = ?", id) : 0;
    }

    public static int getVideoViewHistoryCountByUserID(String uid) {
        return count("select count(*) from videoviewhistory where uid = ?", uid);
    }

    public static int getVideoViewHistoryCountByType(String uid, String cid, String mid, String type) {
        ArrayList<String> args = new ArrayList<String>();
        return count("select count(*) from videoviewhistory where " + byType(args, uid, cid, mid, type), args.toArray(new String[0]));
    }

    public static int getVideoViewHistoryCompletedCountByType(String uid, String cid, String mid, String type, String videoId) {
        ArrayList<String> args = new ArrayList<String>();
        String where = byType(args, uid, cid, mid, type) + " and status = 'completed'";
        if (videoId != null && videoId.length() > 0) { where += " and resource_id = ?"; args.add(videoId); }
        return count("select count(*) from videoviewhistory where " + where, args.toArray(new String[0]));
    }

    public static int getVideoViewHistoryCompletedCountByUserID(String uid) {
        return count("select count(*) from videoviewhistory where uid = ? and status = 'completed'", uid);
    }

    /** Local and server durations of the user's rows added up. */
    public static String getTotalVideoWatchedDuration(String uid) {
        // total() gives 0.0 rather than NULL when there are no rows, so a user with no history
        // gets "0.0", not "".
        return text("select total(cast(duration as real) + cast(server_duration as real)) from videoviewhistory where uid = ?", uid);
    }

    // ---------------------------------------------------------------- subscriptions

    public static boolean addOrUpdateUserSubscription(JSONObject subscription) {
        ContentValues v = new ContentValues();
        // Only known columns are copied from the JSON, and other keys are ignored.
        for (String col : SUBSCRIPTION_COLUMNS) if (subscription.has(col)) v.put(col, subscription.optString(col));
        v.put("server_time", subscription.optString("changed"));
        // Without an nid nothing is written and false is returned.
        if (!v.containsKey("nid")) return false;
        String uid = subscription.optString("uid");
        // ifnull lets a row stored with a NULL uid match an empty uid. created_time is set only
        // when the row is new, so updates keep the first time.
        if (count("select count(*) from usersubscription where ifnull(uid, '') = ? and nid = ?", uid, v.getAsString("nid")) == 0) v.put("created_time", now());
        return upsert("usersubscription", v, "ifnull(uid, '') = ? and nid = ?", uid, v.getAsString("nid"));
    }

    public static void deleteUserSubscription(JSONObject subscription) {
        delete("usersubscription", "ifnull(uid, '') = ? and nid = ?", subscription.optString("uid"), subscription.optString("nid"));
    }

    /** {"usersubscription":[...]} of the query's uid (all rows without one). */
    public static String getUserSubscription(JSONObject query) {
        String uid = query.optString("uid");
        // An empty uid lists every subscription, ordered by the table's vid column.
        if (uid.length() == 0) return wrap("usersubscription", rows("select * from usersubscription order by vid", false));
        return wrap("usersubscription", rows("select * from usersubscription where uid = ? order by vid", false, uid));
    }

    // ---------------------------------------------------------------- notes

    /**
     * Stores a note by its nid; a "server_nid" re-keys the local temp note. A note from the server
     * carries "changed" as its server_time; a local write leaves it "" to be uploaded.
     */
    public static boolean addOrUpdateNotes(String json) {
        try {
            JSONObject note = new JSONObject(json);
            // getString throws when nid is absent, and that returns false through the catch below.
            String nid = note.getString("nid");
            ContentValues v = new ContentValues();
            // The stored nid becomes server_nid when given, but the lookup uses the incoming nid.
            // For example, temp note "temp_notes_1" with server_nid "88" is updated in place to
            // nid 88.
            v.put("nid", note.optString("server_nid", nid));
            for (String key : new String[]{"uid", "note", "duration", "delete_note"}) if (note.has(key)) v.put(key, note.getString(key));
            // "resourceid" is preferred when both spellings are present.
            String resource = note.has("resourceid") ? "resourceid" : "resource_id";
            if (note.has(resource)) v.put("resource_id", note.getString(resource));
            v.put("server_time", note.optString("changed"));
            v.put("updated_time", now());
            return upsert("usernotes", v, "nid = ?", nid);
        } catch (JSONException e) {
            error("addOrUpdateNotes " + e.getMessage());
            return false;
        }
    }

    public static boolean hasUserNote(String uid, String nid) {
        return count("select count(*) from usernotes where uid = ? and nid = ?", uid, nid) > 0;
    }

    public static void deleteNotes(String nid) {
        delete("usernotes", "nid = ?", nid);
    }

    private static String notes(String where, String... args) {
        return rows("select " + NOTE_COLUMNS + " from usernotes where " + where, false, args).toString();
    }

    /** Notes written here that the server has no id for yet. */
    public static String getNotesToCreate(String uid) {
        // Ids that start with temp_notes_ are local-only notes. Notes marked for deletion are left
        // to getNotesToDelete.
        return notes("uid = ? and nid like 'temp_notes_%' and delete_note != '1' order by id", uid);
    }

    /** Notes the server knows that were changed here since. */
    public static String getNotesToUpdate(String uid) {
        // These notes have a server id but a blank server_time, which the local write path in
        // addOrUpdateNotes leaves.
        return notes("uid = ? and nid not like 'temp_notes_%' and ifnull(server_time, '') = '' and delete_note != '1' order by id", uid);
    }

    public static String getNotesToDelete(String uid) {
        // Deleted notes are listed whatever their server_time, temp notes included.
        return notes("uid = ? and delete_note = '1' order by id", uid);
    }

    public static String getAllNotesByUserID(String uid, String sorttype) {
        return notes("uid = ? and delete_note != '1' order by cast(updated_time as integer)" + order(sorttype), uid);
    }

    // ---------------------------------------------------------------- notifications

    /** Stores the notification; true when it is new or its modified time changed. */
    public static boolean addOrUpdateUserNotification(String uid, String nid, String json, String modified) {
        ArrayList<String> old = column("select updated_time from usernotification where uid = ? and object_id = ?", uid, nid);
        // For example, a stored "170" with modified "170" writes nothing and returns false.
        if (!old.isEmpty() && old.get(0).equals(modified)) return false;
        ContentValues v = new ContentValues();
        v.put("uid", uid);
        v.put("object_id", nid);
        v.put("object_value", json);
        v.put("updated_time", modified);
        // New rows start unread. Updates leave out is_read and created_time, so the stored values
        // stay.
        if (old.isEmpty()) {
            v.put("is_read", "0");
            v.put("created_time", now());
        }
        return upsert("usernotification", v, "uid = ? and object_id = ?", uid, nid);
    }

    private static String notifications(String where, String... args) {
        // Newest first by row id.
        JSONArray found = rows("select object_value, is_read from usernotification where " + where + " order by id desc", false, args);
        JSONArray items = new JSONArray();
        for (int i = 0; i < found.length(); i++) {
            JSONObject item = object(found.optJSONObject(i).optString("object_value"));
            try {
                // is_read is written into the notification's own JSON and overrides any key of
                // that name already there.
                items.put(item.put("is_read", found.optJSONObject(i).optString("is_read")));
            } catch (JSONException e) {
                error("notification " + e.getMessage());
            }
        }
        return wrap("notification", items);
    }

    public static String getUserNotification(String uid) {
        return notifications("uid = ?", uid);
    }

    public static String getUserNotificationByID(String id, String uid) {
        return notifications("object_id = ? and uid = ?", id, uid);
    }

    public static void updateNotificationReadStatus(String id, String uid, String status) {
        exec("update usernotification set is_read = ? where object_id = ? and uid = ?", status, id, uid);
    }

    public static String getNotificationUnReadCount(String uid) {
        // A NULL is_read counts as unread.
        return String.valueOf(count("select count(*) from usernotification where uid = ? and ifnull(is_read, '0') != '1'", uid));
    }

    // ---------------------------------------------------------------- download tallies

    public static void addOrUpdateCourseDownloadStatus(String cid, String status) {
        ContentValues v = new ContentValues();
        v.put("courseid", cid);
        v.put("status", status);
        v.put("timestamp", now());
        upsert("coursedownload", v, "courseid = ?", cid);
    }

    public static void addOrUpdateCategoryDownloadStatus(String cid, String mid, String status) {
        ContentValues v = new ContentValues();
        v.put("categoryid", cid);
        v.put("groupid", mid);
        v.put("status", status);
        v.put("timestamp", now());
        upsert("categorydownload", v, "categoryid = ? and groupid = ?", cid, mid);
    }

    /** Files of the given column's id whose download has completed (fileexpirytable status 2). */
    private static final String DOWNLOADED = "select count(*) from fileexpirytable f where f.status = '2' and ";

    /** Marks "completed" the courses whose every added file has downloaded. */
    public static void updateCourseDownloadStatus() {
        // total(f.status = '2') adds 1 for each downloaded file, and a course is complete when
        // that equals its file count. For example, statuses 2, 2, 1 give 2 out of 3, so the course
        // stays. Rows already completed are never set back here.
        exec("update coursedownload set status = 'completed' where courseid in (select f.courseid from fileexpirytable f"
                + " group by f.courseid having count(*) = total(f.status = '2'))");
    }

    public static void updateCategoryDownloadStatus() {
        // categoryid and groupid are joined with '/' so that the pair compares as one value.
        exec("update categorydownload set status = 'completed' where categoryid || '/' || groupid in (select f.categoryid || '/' || f.groupid"
                + " from fileexpirytable f group by f.categoryid, f.groupid having count(*) = total(f.status = '2'))");
    }

    public static String getAllDownloadStatusByCourse() {
        return rows("select courseid, status from coursedownload order by id", false).toString();
    }

    public static String getAllDownloadStatusByCategory() {
        return rows("select categoryid, groupid, status from categorydownload order by id", false).toString();
    }

    public static String getCourseDownloadedFileCount(String cid) {
        // DOWNLOADED ends in "and ", so only the column condition is appended.
        return String.valueOf(count(DOWNLOADED + "f.courseid = ?", cid));
    }

    public static String getTotalFileAddedForDownloadByCourse(String cid) {
        return String.valueOf(count("select count(*) from fileexpirytable where courseid = ?", cid));
    }

    public static String getCategoryDownloadedFileCount(String cid, String mid) {
        return String.valueOf(count(DOWNLOADED + "f.categoryid = ? and f.groupid = ?", cid, mid));
    }

    public static String getTotalFileAddedForDownloadByCategory(String cid, String mid) {
        return String.valueOf(count("select count(*) from fileexpirytable where categoryid = ? and groupid = ?", cid, mid));
    }

    // ---------------------------------------------------------------- quizzes, sub-skills, course status

    private static String quizType() {
        // The quiz type comes from the client-constants config, and is "" when the key is missing.
        return AppConfig.getInstance().getJsonObject("client-constants").optString("OBJECT_QUIZ");
    }

    /** Saves the quiz of a collection, keeping the attempted/synced marks of the stored copy. */
    public static void saveQuiz(JSONObject quiz, String collectionId) {
        try {
            JSONObject stored = lookupObject(quizType(), quiz.getString("nid"));
            // The incoming quiz replaces the stored body, but the attempted and synced marks of
            // the stored copy carry over.
            for (String mark : new String[]{"attempted", "synced"}) if (stored.has(mark)) quiz.put(mark, stored.get(mark));
            quiz.put("collection_id", collectionId);
            saveObject(quizType(), quiz.getString("nid"), "content", quiz.toString());
        } catch (JSONException e) {
            error("saveQuiz " + e.getMessage());
        }
    }

    private static void markQuiz(String nid, String mark) {
        JSONObject quiz = lookupObject(quizType(), nid);
        try {
            // Only a stored quiz is marked. An id with nothing stored is not created.
            if (quiz.length() > 0) saveObject(quizType(), nid, "content", quiz.put(mark, "1").toString());
        } catch (JSONException e) {
            error("markQuiz " + e.getMessage());
        }
    }

    public static void markQuizAttempted(String nid) {
        markQuiz(nid, "attempted");
    }

    public static void markTestSeriesSynced(String nid) {
        markQuiz(nid, "synced");
    }

    /** The user's quiz_result objects, by time saved ("desc" newest first). */
    public static JSONArray getQuizResultsByUid(String uid, String sortkey) {
        JSONArray results = new JSONArray();
        // Every quiz_result row is read and filtered here in Java. The uid may match the row's
        // column or the uid inside the JSON.
        JSONArray found = rows("select object_value, uid from objectstore where object_type = 'quiz_result' order by timestamp" + order(sortkey), false);
        for (int i = 0; i < found.length(); i++) {
            JSONObject row = found.optJSONObject(i);
            JSONObject result = object(row.optString("object_value"));
            if (uid.equals(row.optString("uid")) || uid.equals(result.optString("uid"))) results.put(result);
        }
        return results;
    }

    /** Sub-skill mId of skill id on ("1") or off ("0"), kept as {mId:{"status","type"}}. */
    public static void setSubskillStatus(String id, String mId, String status, String type, String reference) {
        // Read, change, write of the whole map. Writing mId again replaces its entry, and other
        // sub-skills are kept.
        JSONObject all = object(getAllSubskillStatus(id));
        try {
            all.put(mId, new JSONObject().put("status", status).put("type", type));
            saveObject("subskill", id, "content", all.toString());
        } catch (JSONException e) {
            error("setSubskillStatus " + e.getMessage());
        }
    }

    public static String getAllSubskillStatus(String id) {
        String stored = getObjectProperty("subskill", id, "content");
        // "{}" is the default, so callers always get a parsable object.
        return stored.length() == 0 ? "{}" : stored;
    }

    public static void saveCourseStatus(String nid, String uid, String status, String facultyId, String dateTime) {
        ContentValues v = new ContentValues();
        v.put("nid", nid);
        v.put("uid", uid);
        v.put("status", status);
        v.put("faculty_id", facultyId);
        v.put("servertimestamp", dateTime);
        // One row per (nid, uid). A later save overwrites its status, faculty and server time.
        upsert("coursestatus", v, "nid = ? and uid = ?", nid, uid);
    }

    /** Course status rows that have no server time yet. */
    public static JSONArray getCourseStatusToBeUploaded() {
        JSONArray pending = new JSONArray();
        // Rows with a NULL or empty servertimestamp are pending. Nothing here marks them as sent.
        JSONArray found = rows("select nid, uid, status, faculty_id from coursestatus where ifnull(servertimestamp, '') = '' order by id", false);
        for (int i = 0; i < found.length(); i++) pending.put(found.opt(i));
        return pending;
    }
}

/*
 * Tests ObjectHandler and its helpers on a fresh database: typed JSON objects, relations with
 * filters, video view history, notifications, subscriptions, pending events and the database log.
 * setUp points the app context and AppConfig at the Robolectric application and sets a
 * BackgroundWorker logger. It then closes the DatabaseManager singleton and deletes the database
 * file, so each test starts with no database and its first write creates one. Results come back as
 * JSON objects keyed by type, which list() unwraps.
 */
package com.elvonia.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;

import com.elvonia.app.LogHolder;
import com.elvonia.core.CoreApplication;
import com.elvonia.core.DbLogger;
import com.elvonia.core.db.DatabaseManager;
import com.elvonia.core.worker.BackgroundWorker;
import com.elvonia.download2.AppConfig;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataStoreTest {

    private Application app;
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        CoreApplication.setAppContext(app);
        // config.txt from the app assets supplies database_name, which is used right below to
        // delete the file.
        AppConfig.getInstance().load(app.getAssets().open("config.txt"));
        LogHolder.setLogger(new BackgroundWorker(app));
        // The singleton is closed before the file is deleted so the next access opens a new
        // database rather than carrying on with the earlier test's connection.
        DatabaseManager.getInstance().close();
        app.deleteDatabase(AppConfig.getInstance().get("database_name"));
    }

    /**
     * Returns the array under key from a JSON object answer, such as the "course" array from
     * getObjectsOfType("course").
     */
    private static JSONArray list(String json, String key) throws Exception {
        return new JSONObject(json).getJSONArray(key);
    }

    @Test
    public void databaseIsCreatedOnceWithItsSchemaReopenedAfterCloseAndReplacedFromAStream() throws Exception {
        DatabaseManager dbm = DatabaseManager.getInstance();
        // No file exists before the first write. saveObject creates the database with its schema,
        // and that creation sets the bootstrap status to "started".
        assertFalse(dbm.exists());
        ObjectHandler.saveObject("user", "u1", "content", "{\"username\":\"ann\"}");
        assertTrue(dbm.exists());
        // a schema creation marks the bootstrap "started"; reopening or replacing the file does not
        assertEquals("started", LogHolder.getLogger().getPreferences().getStatus());
        // Setting "completed" here and finding it again after loadFromStream shows that replacing
        // the file does not reset the status.
        LogHolder.getLogger().getPreferences().setStatus("completed");
        File file = app.getDatabasePath(DatabaseManager.databaseName);
        dbm.close();
        // The bytes are copied after close so they hold a complete file; it reopens on the next
        // call.
        byte[] downloaded = Files.readAllBytes(file.toPath());

        assertEquals("{\"username\":\"ann\"}", ObjectHandler.getObjectProperty("user", "u1", "content"));
        ObjectHandler.saveObject("user", "u2", "content", "{}");
        // Loading the copy replaces u2's later insert, so only u1 remains and getLoggedInUserIds
        // has one entry.
        dbm.loadFromStream(new ByteArrayInputStream(downloaded));
        assertTrue(dbm.isReady());
        assertEquals(1, ObjectHandler.getLoggedInUserIds().length);
        assertEquals("completed", LogHolder.getLogger().getPreferences().getStatus());
    }

    @Test
    public void objectsAreUpsertedAndMissingOnesAnswerEmpty() throws Exception {
        ObjectHandler.saveObject("course", "c1", "content", "{\"title\":\"old\"}");
        // Saving the same type and id again replaces the content rather than adding a row.
        assertTrue(ObjectHandler.saveObject("course", "c1", "content", "{\"title\":\"new\"}"));
        JSONArray courses = list(ObjectHandler.getObjectsOfType("course"), "course");
        assertEquals(1, courses.length());
        assertEquals("new", courses.getJSONObject(0).getString("title"));
        assertEquals("course", ObjectHandler.getObjectType("c1"));

        ObjectHandler.removeObject("course", "c1");
        // After removal, every lookup answers an empty string rather than null, and the type list
        // is empty.
        assertEquals("", ObjectHandler.getObjectProperty("course", "c1", "content"));
        assertEquals("", ObjectHandler.getObjectById("c1"));
        assertEquals("", ObjectHandler.getObjectType("c1"));
        assertEquals(0, list(ObjectHandler.getObjectsOfType("course"), "course").length());
    }

    @Test
    public void relationsReadBothWaysInBatchesAndThroughAFilter() throws Exception {
        ObjectHandler.saveObject("course", "c1", "content", "{\"title\":\"C1\"}");
        ArrayList<String> batch = new ArrayList<>();
        // The offset is given once as the string "2" and once as the number 1, and both are
        // accepted.
        batch.add("{\"objecttype\":\"group\",\"objectid\":\"g1\",\"relobjecttype\":\"course\",\"relobjectid\":\"c2\",\"offset\":\"2\"}");
        batch.add("{\"objecttype\":\"group\",\"objectid\":\"g1\",\"relobjecttype\":\"course\",\"relobjectid\":\"c1\",\"offset\":1}");
        ObjectHandler.addRelations(batch.toString());
        // Adding the same batch twice still leaves two children, so duplicates are not stored.
        ObjectHandler.addRelations(batch.toString());

        JSONArray children = list(ObjectHandler.getRelatedObjects("group", "g1", "course"), "course");
        assertEquals(2, children.length());
        // Children are ordered by offset, so c1 (1) comes before c2 (2). Only c1 has saved
        // content, so its title is merged in.
        assertEquals("c1", children.getJSONObject(0).getString("objectid"));
        assertEquals("C1", children.getJSONObject(0).getString("title"));
        // A relation can be read from either end: from the child course back to its group.
        assertEquals("g1", list(ObjectHandler.getObjectFromRelations("course", "c2", "group"), "group").getJSONObject(0).getString("objectid"));
        assertEquals("g1", list(ObjectHandler.getRelatedObjects("course", "c1", "group"), "group").getJSONObject(0).getString("objectid"));

        ObjectHandler.addRelation("category", "k1", "course", "c1", "");
        ObjectHandler.addRelation("category", "k1", "course", "c3", "");
        // The filter's id list and type carry leading spaces that must be ignored. Of k1's
        // courses, only c1 also belongs to group g1 or g9, so c3 is dropped.
        String filter = "[{\"object_type\":\"group\",\"object_id\":\" g1,g9\",\"relation_object_type\":\" course\"}]";
        JSONArray inGroup = list(ObjectHandler.getRelatedObjects("category", "k1", "course", filter), "course");
        assertEquals(1, inGroup.length());
        assertEquals("c1", inGroup.getJSONObject(0).getString("objectid"));

        ObjectHandler.removeRelations(batch.toString());
        // Removing the batch leaves no course under g1.
        assertEquals(0, ObjectHandler.getRelationObjectCountByType("group", "g1", "course"));
    }

    @Test
    public void onlyLocalViewsAwaitUploadAndReadStatusSetsTheUnreadCount() throws Exception {
        // A local view (duration 12.5) is followed by a server view with zero local duration. A
        // second local view replaces 12.5 with 20, and only the local row awaits upload.
        ObjectHandler.addOrUpdateVideoViewHistory(new JSONObject("{\"uid\":\"u1\",\"subjectid\":\"s\",\"resourceid\":\"local\",\"duration\":\"12.5\"}"));
        ObjectHandler.addOrUpdateVideoViewHistory(new JSONObject("{\"uid\":\"u1\",\"subjectid\":\"s\",\"resourceid\":\"server\",\"duration\":\"0.0\",\"serverduration\":\"40\",\"timestamp\":\"99\"}"));
        ObjectHandler.addOrUpdateVideoViewHistory(new JSONObject("{\"uid\":\"u1\",\"subjectid\":\"s\",\"resourceid\":\"local\",\"duration\":\"20\"}"));
        JSONArray pending = list(ObjectHandler.getVideoViewHistoryJson("u1"), "videoviewed");
        assertEquals(1, pending.length());
        assertEquals("local", pending.getJSONObject(0).getString("resourceid"));
        assertEquals("20", pending.getJSONObject(0).getString("duration"));

        // Adding a new notification answers true, and the unread count comes back as a string.
        assertTrue(ObjectHandler.addOrUpdateUserNotification("u1", "n1", "{\"nid\":\"n1\"}", "10"));
        assertTrue(ObjectHandler.addOrUpdateUserNotification("u1", "n2", "{\"nid\":\"n2\"}", "10"));
        assertEquals("2", ObjectHandler.getNotificationUnReadCount("u1"));
        ObjectHandler.updateNotificationReadStatus("n1", "u1", "1");
        // Re-adding n1 after it was marked read answers false and does not make it unread again,
        // so the count drops from 2 to 1.
        assertFalse(ObjectHandler.addOrUpdateUserNotification("u1", "n1", "{\"nid\":\"n1\"}", "10"));
        assertEquals("1", ObjectHandler.getNotificationUnReadCount("u1"));
    }

    @Test
    public void groupRebuildLinksEachGroupToItsObjects() throws Exception {
        // The group field may be a single id or an array. After the rebuild, c1 counts once under
        // both g1 and g2.
        ObjectHandler.saveObject("category", "k1", "content", "{\"nid\":\"k1\",\"group\":\"g1\"}");
        ObjectHandler.saveObject("course", "c1", "content", "{\"nid\":\"c1\",\"group\":[\"g1\",\"g2\"]}");
        ObjectHandler.saveObject("test_collection", "t1", "content", "{\"nid\":\"t1\",\"group\":\"g2\"}");

        GroupRelations.addRelationsToGroups();

        assertEquals(1, ObjectHandler.getRelationObjectCountByType("group", "g1", "category"));
        assertEquals(1, ObjectHandler.getRelationObjectCountByType("group", "g1", "course"));
        assertEquals(1, ObjectHandler.getRelationObjectCountByType("group", "g2", "course"));
        assertEquals(1, ObjectHandler.getRelationObjectCountByType("group", "g2", "test_collection"));
        // The relation is stored only with the group as its object, so reading from t1 toward
        // group finds none.
        assertEquals(0, ObjectHandler.getRelationObjectCountByType("test_collection", "t1", "group"));
    }

    @Test
    public void subscriptionToOneOfTheObjectsGroupsSubscribesIt() throws Exception {
        ObjectHandler.addOrUpdateUserSubscription(new JSONObject("{\"nid\":\"s1\",\"uid\":\"u1\",\"group_id\":\"g1\",\"status\":\"1\"}"));
        SubscriptionManager subscriptions = new SubscriptionManager();
        // An object is subscribed when any one of its groups has an active subscription. Here that
        // is g1, wherever it sits in the list.
        assertTrue(subscriptions.isSubscribed("course", "c1", "{\"groups\":[\"g2\",\"g1\"]}"));
        assertFalse(subscriptions.isSubscribed("course", "c1", "{\"groups\":[\"g2\"]}"));
        // Deleting by nid with status 0 ends the subscription, so g1 alone no longer subscribes
        // the object.
        ObjectHandler.deleteUserSubscription(new JSONObject("{\"nid\":\"s1\",\"uid\":\"u1\",\"status\":\"0\"}"));
        assertFalse(subscriptions.isSubscribed("course", "c1", "{\"groups\":[\"g1\"]}"));
    }

    @Test
    public void pendingEventIsReplacedByNameAndTypeDroppingTheOldFile() throws Exception {
        File first = new File(app.getFilesDir(), "first.txt");
        File second = new File(app.getFilesDir(), "second.txt");
        Files.write(first.toPath(), "[1]".getBytes());
        Files.write(second.toPath(), "[{\"a\":2}]".getBytes());
        // A second event with the same name and type replaces the first and deletes the first's
        // data file.
        PendingEventStore.setPendingEvent("http://h/old", "course-5", "FORMDOWNLOAD", first.getPath());
        PendingEventStore.setPendingEvent("http://h/new", "course-5", "FORMDOWNLOAD", second.getPath());
        assertFalse(first.exists());

        // event_data is the JSON parsed from the remaining event's file, here one object with a =
        // 2.
        JSONObject event = new JSONObject(PendingEventStore.getPendingEventsJson());
        assertEquals("http://h/new", event.getString("event_url"));
        assertEquals(2, event.getJSONArray("event_data").getJSONObject(0).getInt("a"));
    }

    @Test
    public void readingTheLogPurgesEntriesOlderThanTenDays() throws Exception {
        ContentValues old = new ContentValues();
        old.put("log_message", "old");
        old.put("log_type", "0");
        // The old entry is dated 11 days back, that is 950400000 ms, past the ten-day limit.
        old.put("log_created", String.valueOf(System.currentTimeMillis() - 11L * 24 * 3600 * 1000));
        DatabaseManager.getInstance().getDatabase().insert("log", null, old);
        DbLogger.logMessage("new");

        // The first read still returns both entries and purges the old one, so the second read
        // finds only "new".
        assertEquals(2, DbLogger.readLogs("0").size());
        assertEquals(1, DbLogger.readLogs("0").size());
    }
}

/*
 * Tests the background sync against a Backend on port 8089 seeded for user 101. Each setUp sets
 * the context, bootstraps core, installs a BackgroundWorker logger and deletes the database. It
 * then deactivates sync flags and stores user 101 in group 11. Covered cases: a service cycle
 * after bootstrapUser, cron feeds that apply or drop their jobs, the users carried in cron URLs,
 * the group catalogue, and pending events of each kind, including broken ones. Also covered are a
 * form row without URL and the change feed's removals. Pending events are written by the event
 * helper as data files and run through PendingEventProcessor. within runs blocking steps on a
 * separate thread with a time limit.
 */
package com.elvonia.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.elvonia.app.FileUtils;
import com.elvonia.app.LogHolder;
import com.elvonia.core.BackgroundService;
import com.elvonia.core.CoreApplication;
import com.elvonia.core.bridge.CoreBootstrap;
import com.elvonia.core.db.DatabaseManager;
import com.elvonia.core.worker.BackgroundWorker;
import com.elvonia.cron.CronJob;
import com.elvonia.cron.CronManager;
import com.elvonia.data.FormHandler;
import com.elvonia.data.ObjectHandler;
import com.elvonia.data.PendingEventStore;
import com.elvonia.download.DownloadTask;
import com.elvonia.download2.AppConfig;
import com.elvonia.download2.AppConstants;
import com.elvonia.download2.DownloadList;
import com.elvonia.download2.FileManager;
import com.elvonia.download2.PreferenceStore;

import backend.Backend;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Background cycle, cron feeds, pending events and the group catalogue (jobs G1-G3) against the backend stand-in, user 101 of its seed. */
@RunWith(RobolectricTestRunner.class)
public class CronSyncTest {

    private Backend backend;
    private PreferenceStore prefs;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CoreApplication.setAppContext(app);
        CoreBootstrap.getInstance().initialize(app);
        LogHolder.setLogger(new BackgroundWorker(app));
        DatabaseManager.getInstance().close();
        app.deleteDatabase(AppConfig.getInstance().get("database_name"));
        // The sync flags are deactivated in both setUp and tearDown, so each test starts and ends
        // with them off.
        AppConstants.SyncFlags.deactivate();
        // A fixed port, unlike the other tests; the stored thumbnail URL in one test below names
        // the same host and port.
        backend = new Backend(8089, "stubs/backend/seed.json");
        backend.start();
        prefs = LogHolder.getLogger().getPreferences();
        prefs.setUserId("101");
        // User 101 with groups ["11"], the user the catalogue and the cron URLs are built for.
        ObjectHandler.saveObject("user", "101", "content", "{\"uid\":\"101\",\"username\":\"asha\",\"groups\":[\"11\"]}");
    }

    @After
    public void tearDown() {
        backend.stop();
        AppConstants.SyncFlags.deactivate();
    }

    private static String stored(String type, String id) {
        // Returns "" for an object that is not stored, which is how the deletion asserts check
        // removal.
        return ObjectHandler.getObjectProperty(type, id, "content");
    }

    private static String cronUrl(String id) {
        ArrayList<CronJob> jobs = CronManager.getAllCronJobs();
        // Returns null when the job is absent or the job list itself is null.
        if (jobs != null) for (CronJob job : jobs) if (job.getId().equals(id)) return job.getUrl();
        return null;
    }

    /** Files of the object queued for download, done or not. */
    private static int queuedFiles(String objectId) {
        // Counts queued file rows for the object; try-with-resources closes the cursor.
        try (Cursor c = DatabaseManager.getInstance().getDatabase().rawQuery("select id from fileexpirytable where objectid = ?", new String[]{objectId})) {
            return c.getCount();
        }
    }

    private static JSONArray related(String type, String id, String relType) throws Exception {
        // Keeps only each related object's id, so asserts can compare strings such as ["51","52"].
        JSONArray items = new JSONObject(ObjectHandler.getRelatedObjects(type, id, relType)).getJSONArray(relType);
        JSONArray ids = new JSONArray();
        for (int i = 0; i < items.length(); i++) ids.put(items.getJSONObject(i).getString("objectid"));
        return ids;
    }

    /** A downloaded feed or form as the queue holds it: a pending event whose data file holds the array. */
    private static void event(String name, String data) throws Exception {
        // The data file is named after the event and lives in the download directory; the event
        // points at its path.
        String path = AppConstants.StoragePaths.getDownloadDirectory() + "/" + name + ".txt";
        FileUtils.ensureParentDirs(path);
        FileUtils.writeStringToFile(path, data, false);
        PendingEventStore.setPendingEvent("", name, "FORMDOWNLOAD", path);
    }

    /** Runs the step on its own thread, as the service's pool does, and fails if it has not ended in time. */
    private static void within(long millis, Runnable step) throws Exception {
        Thread t = new Thread(step);
        t.start();
        // join only waits; a step that is still running past the limit keeps its thread, but the
        // test fails.
        t.join(millis);
        assertFalse("still running", t.isAlive());
    }

    @Test
    public void serviceCycleAfterBootstrapRunsTheSeededCronJobs() throws Exception {
        String status = CoreBootstrap.getInstance().bootstrapUser("{\"uid\":\"101\",\"username\":\"asha\",\"groups\":[\"11\"]}");
        assertTrue(status, status.contains("success"));
        // Right after bootstrap, the change-feed job for user 101 starts from ts=0.
        assertTrue(cronUrl("objectsmodified-101").contains("ts=0"));

        // create then startCommand runs one service cycle; the loop waits up to two minutes for
        // the datasync preference to read "false".
        ServiceController<BackgroundService> service = Robolectric.buildService(BackgroundService.class).create().startCommand(0, 1);
        try {
            for (long end = System.currentTimeMillis() + 120000; !"false".equals(prefs.getValue("datasync")) && System.currentTimeMillis() < end; )
                Thread.sleep(200);
            // Both cursors moved to the latest change times the feeds returned.
            assertTrue(cronUrl("objectsmodified-101").contains("ts=1700000105"));
            assertTrue(cronUrl("notifications").contains("ts=1700000200"));
            assertEquals("Welcome", new JSONObject(stored("notifications", "71")).getString("title"));
            assertEquals("Physics", new JSONObject(stored("course", "31")).getString("title"));
            assertEquals("[\"51\",\"52\"]", related("chapter", "41", "video").toString());
            // queuing files asked for a download pass; Android hands that start to the running service
            assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
            service.startCommand(0, 2);
            // Waits until no rows are left to download and no task is active.
            for (long end = System.currentTimeMillis() + 120000; (FileManager.getAllFilesToBeDownloaded().length() > 0 || !DownloadTask.activeDownloads.isEmpty()) && System.currentTimeMillis() < end; )
                Thread.sleep(200);
            assertEquals(0, FileManager.getAllFilesToBeDownloaded().length());
            assertEquals("{\"filestatus\":\"Available\"}", DownloadList.getDownloadStatus("71", "", "", "", ""));
        } finally {
            service.destroy();
            // the periodic sync of the same pass stops at its next step; this waits for it
            com.elvonia.sync2.SyncManager.runBackgroundSync();
        }
    }

    @Test
    public void cronJobsFetchTheFeedsAndTheirEventsAreAppliedOrRemoveTheJob() throws Exception {
        ObjectHandler.registerCronJob("101");
        // A job for a feed the backend does not have; after the run it is gone.
        CronManager.addCronJob(new CronJob(AppConstants.ApiUrls.getObjectsModifiedUrl.replace("getobjectsmodified", "nosuchfeed"), 1, "gone-1"));
        within(120000, CronManager::runCronJobs);

        assertNull(cronUrl("gone-1"));
        // Every event the run produced has been applied, so none is pending.
        assertEquals("", PendingEventStore.getPendingEventsJson());
        assertEquals("Motion quiz", new JSONObject(stored("quiz", "61")).getString("title"));
        assertEquals("[\"61\"]", related("category", "21", "quiz").toString());
        // Video 51's files were queued for download.
        assertTrue(queuedFiles("51") > 0);
        assertEquals("Welcome", new JSONObject(stored("unreadnotifications", "71")).getString("title"));

        // a later feed deletes a video and orders the view history of a course deleted
        prefs.putValue("KEY_INSTALL_DATE", "1700000000");
        ObjectHandler.addOrUpdateVideoViewHistory(new JSONObject("{\"uid\":\"101\",\"courseid\":\"31\",\"subjectid\":\"21\",\"resourceid\":\"51\"}"));
        // Two entries appended to the backend's log: a delete of video 52 and a command to delete
        // course 31's view history, with later times than before.
        backend.list("log").put(new JSONObject("{\"type\":\"video\",\"operation\":\"delete\",\"nid\":\"52\",\"changed\":\"1700000300\"}"))
                .put(new JSONObject("{\"type\":\"command\",\"command\":\"video_view_history_delete\",\"operation\":\"delete\",\"param1\":\"31\",\"changed\":\"1700000301\"}"));
        within(120000, CronManager::runCronJobs);

        assertEquals("", stored("video", "52"));
        // Video 52 no longer appears among chapter 41's videos.
        assertEquals("[\"51\"]", related("chapter", "41", "video").toString());
        assertEquals(0, ObjectHandler.getVideoViewHistoryCountByUserID("101"));
        // The cursor moved to the later entry's time, 1700000301.
        assertTrue(cronUrl("objectsmodified-101").contains("ts=1700000301"));
    }

    @Test
    public void cronUrlCarriesTheUsersLoggedInAtEachRun() throws Exception {
        CronManager.addCronJob(new CronJob(AppConstants.ApiUrls.getAllNotificationsUrl + "&ts=4102444800&type=general", 1, "notifications"));
        within(120000, CronManager::runCronJobs);
        // With one stored user, the URL carries uid=101.
        assertTrue(cronUrl("notifications").contains("&uid=101&"));

        ObjectHandler.saveObject("user", "102", "content", "{\"uid\":\"102\",\"username\":\"ravi\",\"groups\":[\"11\"]}");
        within(120000, CronManager::runCronJobs);
        String url = cronUrl("notifications");
        // With two stored users, uid is empty and userids lists both, 101,102.
        assertTrue(url, url.contains("&uid=&userids=101,102&") && !url.contains("&uid=101&"));
    }

    @Test
    public void groupCatalogueIsStoredFromGroupDownToContent() throws Exception {
        // Runs on the test thread and stores the whole tree from group 11 down.
        new ObjectSyncManager().saveAllGroupsForUser();

        assertEquals("[\"11\"]", new JSONObject(stored("user", "101")).getJSONArray("groups").toString());
        assertEquals("Class 9", new JSONObject(stored("group", "11")).getString("title"));
        assertEquals("[\"21\"]", related("group", "11", "category").toString());
        assertEquals("[\"31\"]", related("category", "21", "course").toString());
        assertEquals("[\"41\"]", related("course", "31", "chapter").toString());
        assertEquals("[\"51\",\"52\"]", related("chapter", "41", "video").toString());
        assertEquals("Motion notes", new JSONObject(stored("video", "52")).getString("title"));
        // The second video relation under group 11 has offset 2.
        assertEquals(2, new JSONArray(ObjectHandler.getRelationsOfType("group", "11", "video")).getJSONObject(1).getInt("offset"));
    }

    @Test
    public void eventsOfEveryNameAndDataShapeAreAppliedAndClosed() throws Exception {
        event("group", "[{\"nid\":\"12\",\"title\":\"Class 10\"}]");
        // The name carries the subtitle's id after the dash; content_nid 51 links subtitle 53 to
        // video 51.
        event("contentSubtitle-53", "[{\"nid\":\"53\",\"changed\":\"1\",\"content_nid\":\"51\"}]");
        // a replaced support document drops its old thumbnail
        ObjectHandler.saveObject("supportdocs", "90", "content", "{\"nid\":\"90\",\"type\":\"Document\",\"thumbnail_id\":\"1\",\"thumbnail_filename\":\"http://localhost:8089/files/90/old.jpg?itok=1\"}");
        File old = new File(AppConfig.getInstance().get("documentroot"), "files/90/old.jpg");
        assertTrue(old.getParentFile().mkdirs() && old.createNewFile());
        event("supportdoc-90", "[{\"nid\":\"90\",\"type\":\"Document\",\"filetype\":\"pdf\",\"url\":\"x\",\"thumbnail_id\":\"2\",\"thumbnail_filename\":\"new.jpg\"}]");
        // One processor run applies all three events.
        within(120000, PendingEventProcessor::start);

        assertEquals("", PendingEventStore.getPendingEventsJson());
        assertEquals("Class 10", new JSONObject(stored("group", "12")).getString("title"));
        assertEquals("[\"53\"]", related("video", "51", "subtitle").toString());
        assertFalse(old.exists());
    }

    @Test
    public void aCutShortOrNonJsonEventIsDroppedSoTheNextOneIsApplied() throws Exception {
        // Cut-short JSON: the array and the object are never closed.
        event("notifications", "[{\"nid\":\"71\"");
        event("group-13", "<html>"); // not JSON, yet the lenient parser reads it as a bare word
        event("group-12", "[{\"nid\":\"12\",\"title\":\"Class 10\"}]");
        event("feed", "[]"); // the page's own cron feed: left for the page, and the run still ends
        // Three runs in a row; afterwards only the page's feed event is left, and group 12 is
        // stored.
        within(120000, PendingEventProcessor::start);
        within(120000, PendingEventProcessor::start);
        within(120000, PendingEventProcessor::start);

        assertTrue(PendingEventStore.getPendingEventsJson().contains("\"name\":\"feed\""));
        assertEquals("Class 10", new JSONObject(stored("group", "12")).getString("title"));
    }

    @Test
    public void aPassEndsOnAFormItCannotFetchAndTheFormIsFetchedOnceItsUrlIsStored() throws Exception {
        // the row as queueDownload leaves it before it stores the URL
        new FormHandler("booksforcourse-31", AppConstants.UploadConstants.statusOff);
        within(10000, PendingEventProcessor::start);

        FormHandler.queueDownload(AppConstants.ApiUrls.getBookSofCourseUrl + "&nid=31", "booksforcourse-31");
        // Once the URL is stored, downloadForms fetches the form, removes its row and leaves a
        // FORMDOWNLOAD event.
        FormHandler.downloadForms();

        assertEquals(0, DatabaseUtils.queryNumEntries(DatabaseManager.getInstance().getDatabase(), "form"));
        JSONObject event = new JSONObject(PendingEventStore.getPendingEventsJson());
        assertEquals("booksforcourse-31", event.getString("name"));
        assertEquals("FORMDOWNLOAD", event.getString("event_type"));
    }

    @Test
    public void changeFeedRemovesOfflineCoursesAndDeletedSubtitlesAndFetchesDocumentsAsDocuments() throws Exception {
        ObjectHandler.saveObject("course", "31", "content", "{\"nid\":\"31\"}");
        ObjectHandler.saveObject("subtitle", "53", "content", "{\"nid\":\"53\"}");
        // Three changes: course 31 modified with offline "0", subtitle 53 deleted, and video 52
        // marked as a supporting doc.
        event("objectsmodified-101", "[{\"type\":\"course\",\"operation\":\"modified\",\"offline\":\"0\",\"nid\":\"31\",\"changed\":\"1700000400\"},"
                + "{\"type\":\"subtitle\",\"operation\":\"delete\",\"nid\":\"53\",\"changed\":\"1700000401\"},"
                + "{\"type\":\"video\",\"operation\":\"modified\",\"content_type\":\"supporting doc\",\"nid\":\"52\",\"changed\":\"1700000402\"}]");
        within(120000, PendingEventProcessor::start);

        assertEquals("", stored("course", "31"));
        assertEquals("", stored("subtitle", "53"));
        assertEquals("", stored("video", "52"));
        // Video 52 is gone from videos and is stored as support document 52 with the seed's title.
        assertEquals("Motion notes", new JSONObject(stored("supportdocs", "52")).getString("title"));
    }
}

/*
 * Exercises the bridge calls that read and write the app's local store and its user data,
 * notifications, cron jobs and pending events, against an HTTP backend on port 8089 seeded from a
 * JSON file. A new Backend is started before each test and stopped after it, so the backend's data
 * starts from the seed in every test. Results cross the bridge as JSON text that the tests parse
 * with org.json, and an empty string stands for nothing found. User 101 in group 11, course 31 and
 * resource 51 recur as the seeded data.
 */
package com.elvonia.core.webshell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.elvonia.data.ObjectHandler;
import com.elvonia.data.PendingEventStore;
import com.elvonia.sync2.NotificationSync;

import java.io.File;
import java.nio.file.Files;

import backend.Backend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Bridge jobs on the app's store and its user (B5, B8-B15, B20), the backend played by the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlatformStoreTest extends BridgeTestBase {

    /**
     * Replaced for every test; tests read what the app sent to it through backend.list.
     */
    private Backend backend;

    @Before
    public void startBackend() throws Exception {
        // Port 8089 matches the api domain in the config, so the bridge's requests reach this
        // server.
        backend = new Backend(8089, "stubs/backend/seed.json");
        backend.start();
    }

    @After
    public void stopBackend() {
        // Stopping after each test frees the port for the next test's backend.
        backend.stop();
    }

    @Test
    public void bootstrapLoadsTheUsersDatabaseOnlyForAKnownUserAndDeleteDatabaseWipesTheSession() throws Exception {
        // uid 999 is unknown to the backend, so bootstrap reports failed and no user row appears.
        assertEquals("failed", new JSONObject(platform.bootstrapUser("{\"uid\":\"999\",\"username\":\"nobody\",\"groups\":[]}")).getString("bootstrap_status"));
        assertFalse(platform.isUserExistInDB("{\"username\":\"asha\"}"));

        // For uid 101 bootstrap succeeds, stores the status completed, creates the database and
        // adds asha; other names stay unknown.
        JSONObject done = new JSONObject(platform.bootstrapUser("{\"uid\":\"101\",\"username\":\"asha\",\"groups\":[\"11\"]}"));
        assertEquals(done.toString(), "success", done.getString("bootstrap_status"));
        assertEquals("completed", platform.getBootstrapStatus());
        assertTrue(platform.isDBExist());
        assertTrue(platform.initializeUser("{\"username\":\"asha\"}"));
        assertFalse(platform.isUserExistInDB("{\"username\":\"ben\"}"));

        // Deleting the database also clears the bootstrap status back to the empty string.
        assertTrue(platform.deleteDatabase());
        assertEquals("", platform.getBootstrapStatus());
    }

    @Test
    public void newUserSubscriptionSyncsTheSignedInUsersSubscriptionsOnly() throws Exception {
        // An empty uid gives an empty string rather than a JSON object.
        assertEquals("", platform.getNewUserSubscription(""));
        // 101's seeded subscription to course 31 comes back with its expiry, while 102 gets an
        // empty array.
        JSONArray mine = new JSONObject(platform.getNewUserSubscription("101")).getJSONArray("usersubscription");
        assertEquals("31", mine.getJSONObject(0).getString("nid"));
        assertEquals("2030-12-31", mine.getJSONObject(0).getString("expiry"));
        assertEquals(0, new JSONObject(platform.getNewUserSubscription("102")).getJSONArray("usersubscription").length());
        // another user's subscription to the same course leaves the first user's
        assertTrue(platform.addOrUpdateUserSubscription("{\"uid\":\"102\",\"nid\":\"31\",\"status\":\"1\"}"));
        assertEquals(1, new JSONObject(platform.getUserSubscription("{\"uid\":\"101\"}")).getJSONArray("usersubscription").length());
        // The product expiry is read back through ObjectHandler directly, not through the bridge.
        assertTrue(platform.addOrUpdateProductExpiry("2031-01-31"));
        assertEquals("2031-01-31", ObjectHandler.getProductExpiry());
    }

    @Test
    public void objectsAreSavedReadAndRemoved() throws Exception {
        // Objects are addressed by type, id and property; content holds JSON text that
        // getObjectProperty returns as stored.
        assertTrue(platform.saveObject("course", "31", "content", "{\"nid\":\"31\",\"title\":\"Physics\"}"));
        assertEquals("Physics", new JSONObject(platform.getObjectProperty("course", "31", "content")).getString("title"));
        // getObjectsOfType lists the objects of a type in an array under that type's name.
        assertEquals("31", new JSONObject(platform.getObjectsOfType("course")).getJSONArray("course").getJSONObject(0).getString("nid"));
        // one property goes, the object's others stay
        assertTrue(platform.saveObject("course", "31", "notes", "read"));
        assertTrue(platform.removeObjectProperty("course", "31", "notes"));
        // A property that is gone reads back as the empty string.
        assertEquals("", platform.getObjectProperty("course", "31", "notes"));
        assertEquals("Physics", new JSONObject(platform.getObjectProperty("course", "31", "content")).getString("title"));
        // removeObject drops the whole object, content included.
        assertTrue(platform.removeObject("course", "31"));
        assertEquals("", platform.getObjectProperty("course", "31", "content"));
    }

    @Test
    public void bothAddRelationFormsStoreTheRelatedIdThatTheCountsAsk() {
        assertTrue(platform.addRelation("course", "31", "chapter", "41"));
        // the five-argument form: the related id, then the extra value (the offset)
        assertTrue(platform.addRelation("course", "31", "chapter", "42", "2"));
        // Each count uses the same argument form that stored the relation: the four-argument count
        // for 41, the five-argument count with offset 2 for 42.
        assertEquals(1, platform.getRelationObjectCount("course", "31", "chapter", "41"));
        assertEquals(1, platform.getRelationObjectCount("course", "31", "chapter", "42", "2"));
        // Counting by type ignores the related id, so both relations count.
        assertEquals(2, platform.getRelationObjectCountByType("course", "31", "chapter"));
        assertTrue(platform.removeRelation("course", "31", "chapter", "41"));
        // getRelationsOfType returns text, so contains checks the ids as substrings.
        assertTrue(platform.getRelationsOfType("course", "31", "chapter").contains("42"));
        assertFalse(platform.getRelationsOfType("course", "31", "chapter").contains("41"));
    }

    @Test
    public void videoViewsAreKeptOncePerResourceCountedAndDeletedByType() {
        // Template filled in by String.format with duration and status; every write uses
        // resourceid 51.
        String view = "{\"uid\":\"101\",\"groupid\":\"11\",\"subjectid\":\"21\",\"resourceid\":\"51\",\"courseid\":\"31\",\"chapterid\":\"41\",\"viewmode\":\"video\",\"duration\":\"%s\",\"status\":\"%s\"}";
        assertTrue(platform.addOrUpdateVideoViewHistory(String.format(view, "30.0", "started")));
        // The second write updates the row for resource 51 instead of adding one, so the count
        // stays 1 and the status becomes completed.
        assertTrue(platform.addOrUpdateVideoViewHistory(String.format(view, "95.0", "completed")));
        assertEquals(1, platform.getVideoViewHistoryCountByUserID("101"));
        assertEquals("completed", platform.getVideoViewedStatus("101", "51"));
        // The completed count filters by course, chapter and view mode: chapter 41 matches, 42
        // does not.
        assertEquals(1, platform.getVideoViewHistoryCompletedCountByType("101", "31", "41", "video"));
        assertEquals(0, platform.getVideoViewHistoryCompletedCountByType("101", "31", "42", "video"));
        // Deleting by course 31 removes the single row and returns that count, 1.
        assertEquals(1, platform.deleteVideoViewHistoryByType("course", "31"));
        assertEquals(0, platform.getVideoViewHistoryCountByUserID("101"));
    }

    @Test
    public void subskillsSwitchOnAndOffAndNeedBothIds() throws Exception {
        // The call with an empty second id stores nothing, so only m1 appears in the status map.
        platform.enableSubskill("s1", "m1", "video");
        platform.enableSubskill("s1", "", "video");
        assertEquals("{\"m1\":{\"status\":\"1\",\"type\":\"video\"}}", platform.getAllSubskillStatus("s1"));
        // Disabling keeps the m1 entry with status 0 rather than removing it.
        platform.disableSubskill("s1", "m1", "video");
        assertEquals("0", new JSONObject(platform.getAllSubskillStatus("s1")).getJSONObject("m1").getString("status"));
    }

    @Test
    public void notesAreUpdatedByIdAndADeletedNoteIsNotListed() throws Exception {
        // Note template: id, uid, resource, duration, text, then an optional extra field placed
        // inside the object.
        String note = "{\"nid\":\"temp_notes_51_%s\",\"uid\":\"101\",\"resourceid\":\"51\",\"duration\":\"%s\",\"note\":\"%s\"%s}";
        assertTrue(platform.addOrUpdateNotes(String.format(note, "12", "12", "speed", "")));
        // Same nid temp_notes_51_12, so the note's text is replaced rather than a second note
        // added.
        assertTrue(platform.addOrUpdateNotes(String.format(note, "12", "12", "speed is distance over time", "")));
        // The delete_note flag keeps this note out of the listing, leaving only the edited one.
        assertTrue(platform.addOrUpdateNotes(String.format(note, "40", "40", "velocity", ",\"delete_note\":\"1\"")));
        JSONArray notes = new JSONArray(platform.getAllNotesByUserID("101", ""));
        assertEquals(1, notes.length());
        assertEquals("speed is distance over time", notes.getJSONObject(0).getString("note"));
    }

    @Test
    public void uploadQuizSendsTheEvaluatedResultAndItComesBackUnderTheServersId() throws Exception {
        // A local result with a temporary id and is_evaluated 1, ready for upload.
        platform.saveObject("quiz_result", "temp_quiz_1", "content", "{\"uid\":\"101\",\"result_id\":\"temp_quiz_1\",\"nid\":\"61\",\"is_evaluated\":\"1\"}");
        assertTrue(platform.uploadQuiz());
        // The id the backend assigned is read from what it received; afterwards the single local
        // result must carry that id instead of temp_quiz_1.
        String serverId = backend.list("quizresults").getJSONObject(0).getString("result_id");
        JSONArray results = new JSONObject(platform.getQuizResultsByUid("101", "")).getJSONArray("quiz_result");
        assertEquals(1, results.length());
        assertEquals(serverId, results.getJSONObject(0).getString("result_id"));
    }

    /**
     * Returns the first posted notification whose extra equals value, or null when none matches.
     */
    private Notification shown(String extra, String value) {
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications())
            if (value.equals(n.extras.getString(extra))) return n;
        return null;
    }

    @Test
    public void syncedNotificationsAreReadAndTheSystemNotificationCarriesTheAppLabel() throws Exception {
        ObjectHandler.saveObject("user", "101", "content", "{\"uid\":\"101\",\"created\":\"1700000000\"}");
        // Notifications are fetched by calling the sync directly; the bridge then reads what it
        // stored.
        NotificationSync.fetchNotifications("101");
        JSONArray items = new JSONObject(platform.getUserNotification("101")).getJSONArray("notification");
        assertEquals("Welcome", items.getJSONObject(0).getString("title"));
        // Counts come back as strings.
        assertEquals("1", platform.getNotificationUnReadCount("101"));
        // Marking notification 71 read for user 101 brings the unread count to 0.
        platform.updateNotificationReadStatus("71", "101", "1");
        assertEquals("0", platform.getNotificationUnReadCount("101"));

        // tapping the synced notification opens the shell on its page
        Intent welcome = shadowOf(shown(Notification.EXTRA_TITLE, "Welcome").contentIntent).getSavedIntent();
        // The saved intent behind the notification's PendingIntent starts a new BrowserShell;
        // setup takes it through create, start and resume, and its web view must load the
        // notification page with uid and nid in the query.
        BrowserShell opened = Robolectric.buildActivity(BrowserShell.class, welcome).setup().get();
        String loaded = shadowOf(opened.getWebview()).getLastLoadedUrl();
        assertTrue(loaded, loaded.contains("/notification?uid=101&nid=71"));

        // The given text becomes the body and the app label the title; the tap intent carries the
        // shell's package name as action and NOTIFICATION_URL set to true.
        platform.showNotification("Exam tomorrow");
        Notification shown = shown(Notification.EXTRA_TEXT, "Exam tomorrow");
        assertEquals("Elvonia", shown.extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals("com.elvonia.core.webshell", tap.getAction());
        assertTrue(tap.getBooleanExtra("NOTIFICATION_URL", false));
    }

    @Test
    public void cronJobsRegisterAndUnregisterPendingEventsReachThePageAndTheServiceStartsAndStops() throws Exception {
        // Registration keeps the id and frequency; the listing is a JSON array, or an empty string
        // once no job remains.
        platform.registerCronJob("http://localhost:8089/api/getobjectsmodified?auth=true&ts=0", 60, "feed");
        JSONObject job = new JSONArray(platform.getAllCronJobs()).getJSONObject(0);
        assertEquals("feed", job.getString("id"));
        assertEquals(60, job.getInt("frequency"));
        platform.unregisterCronJob("feed");
        assertEquals("", platform.getAllCronJobs());

        // The pending event refers to a file by path; getPendingEvent puts that file's JSON under
        // event_data, and removing the event deletes the file.
        File data = new File(app.getFilesDir(), "event.json");
        Files.write(data.toPath(), "[{\"nid\":\"51\"}]".getBytes());
        PendingEventStore.setPendingEvent("http://localhost:8089/api/getobjectsmodified", "feed", "FORMDOWNLOAD", data.getPath());
        JSONObject event = new JSONObject(platform.getPendingEvent());
        assertEquals("51", event.getJSONArray("event_data").getJSONObject(0).getString("nid"));
        platform.removePendingEvent(event.getString("id"));
        assertEquals("", platform.getPendingEvent());
        assertFalse(data.exists());

        // START comes from BridgeTestBase; both the started and the stopped service intent carry
        // it as their action.
        platform.startService();
        assertEquals(START, shadowOf(app).getNextStartedService().getAction());
        platform.stopService();
        assertEquals(START, shadowOf(app).getNextStoppedService().getAction());
    }
}

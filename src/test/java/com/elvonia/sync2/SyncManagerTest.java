/*
 * Runs sync steps of SyncManager, QuizUtil, ScormResultSync, NoteSync and TestCollectionSync
 * against a Backend HTTP server on localhost, filled from a seed file. The tests check both what
 * reaches the server's lists and what the local object store holds afterwards. setUp gives each
 * test a fresh state: it loads the app config, deletes the database, clears the stop flag, starts
 * the server and signs in user 101 of group 11. Each test adds its own local objects through
 * ObjectHandler and its own server items through backend.list, runs one or more steps, then reads
 * both sides back.
 */
package com.elvonia.sync2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.elvonia.app.LogHolder;
import com.elvonia.core.CoreApplication;
import com.elvonia.core.db.DatabaseManager;
import com.elvonia.core.webshell.BrowserShell;
import com.elvonia.core.webshell.IJavascript;
import com.elvonia.core.worker.BackgroundWorker;
import com.elvonia.crypto.CryptoUtils;
import com.elvonia.data.ObjectHandler;
import com.elvonia.download2.AppConfig;
import com.elvonia.download2.AppConstants.SyncFlags;
import com.elvonia.download2.PreferenceStore;
import com.elvonia.quiz.QuizService;

import backend.Backend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The periodic sync steps (job G4) against the backend stand-in, for the signed-in user 101 of its seed. */
@RunWith(RobolectricTestRunner.class)
public class SyncManagerTest {

    private Backend backend;
    private PreferenceStore prefs;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CoreApplication.setAppContext(app);
        // config.txt from the test application's assets supplies application_port and
        // database_name, which the next lines use.
        AppConfig.getInstance().load(app.getAssets().open("config.txt"));
        // stored by CoreBootstrap.initialize once the local server runs; signed URLs keep their host only then
        AppConfig.getInstance().set("LOCALDOMAIN", "http://localhost:" + AppConfig.getInstance().get("application_port"));
        // The logger has to be installed before the end of setUp, where the preference store is
        // read from it.
        LogHolder.setLogger(new BackgroundWorker(app));
        // Closing the shared database first lets deleteDatabase remove its file, so each test
        // begins with an empty store.
        DatabaseManager.getInstance().close();
        app.deleteDatabase(AppConfig.getInstance().get("database_name"));
        // Clears the stop flag, which a failed assertion in the view-history test would otherwise
        // leave set for the tests after it.
        SyncFlags.deactivate();
        backend = new Backend(8089, "stubs/backend/seed.json");
        backend.start();
        prefs = LogHolder.getLogger().getPreferences();
        prefs.setUserId("101");
        // The local user object lists group 11, the group that the tests below link quizzes and
        // schedules to.
        ObjectHandler.saveObject("user", "101", "content", "{\"uid\":\"101\",\"groups\":[\"11\"]}");
    }

    @After
    public void tearDown() {
        // Stopping frees port 8089, which the next test's setUp binds again.
        backend.stop();
    }

    /**
     * Content of one stored object; the tests expect an empty string for an id that was re-keyed
     * or removed.
     */
    private static String stored(String type, String id) {
        return ObjectHandler.getObjectProperty(type, id, "content");
    }

    @Test
    public void firstRunStoresTheRefusedDeviceAndTheLatestProductExpiry() throws Exception {
        // Backend's getuserproducts returns every product of uid 101 whatever its groups, so the
        // step sees both expiries and is expected to keep the later one.
        backend.list("products").put(new JSONObject("{\"uid\":\"101\",\"expiry\":\"2031-01-31\",\"groups\":[\"11\"]}"))
                .put(new JSONObject("{\"uid\":\"101\",\"expiry\":\"2032-06-30\",\"groups\":[\"12\"]}"));

        SyncManager.runOnlyFirstTime();

        // Backend answers register/device with 403 every time; the test expects the device id to
        // be saved as its own device object and the base URL preference to hold error_device.
        String device = prefs.getDeviceId();
        assertEquals(device, stored("device", device));
        assertEquals("error_device", prefs.getBaseUrl());
        assertEquals("2032-06-30", ObjectHandler.getProductExpiry());
    }

    @Test
    public void viewHistoryStepAppliesSubscriptionsRoundTripsViewsAndDropsRefusedChips() throws Exception {
        // The local subscription of nid 32 is active (status 1), while the server lists nid 32
        // with status 0; Backend's user/subscriptions returns it when its changed time is after
        // the request's time parameter.
        ObjectHandler.addOrUpdateUserSubscription(new JSONObject("{\"uid\":\"101\",\"nid\":\"32\",\"group_id\":\"12\",\"status\":\"1\"}"));
        backend.list("subscriptions").put(new JSONObject("{\"uid\":\"101\",\"nid\":\"32\",\"status\":\"0\",\"changed\":\"1700000400\"}"));
        ObjectHandler.addOrUpdateVideoViewHistory(new JSONObject("{\"uid\":\"101\",\"subjectid\":\"31\",\"resourceid\":\"51\",\"duration\":\"42\"}"));
        // Backend's chip/validate answers status 401 for every chip, and this stored chip c9 is
        // expected to be dropped.
        ObjectHandler.saveObject("sdcard", "c9", "content", "{\"chipname\":\"usb\",\"cid\":\"c9\"}");

        // enabled means "stop requested": the whole pass is skipped
        SyncFlags.activate();
        SyncManager.runBackgroundSync();
        assertEquals(0, backend.list("videoviews").length());
        SyncFlags.deactivate();

        SyncManager.syncViewHistory();

        JSONArray subscriptions = new JSONObject(ObjectHandler.getUserSubscription(new JSONObject("{\"uid\":\"101\"}"))).getJSONArray("usersubscription");
        assertEquals(1, subscriptions.length());
        assertEquals("31", subscriptions.getJSONObject(0).getString("nid"));
        // The view reached the server, the local upload queue is empty, and the view read back
        // carries the server's duration as serverduration.
        assertEquals("42", backend.list("videoviews").getJSONObject(0).getString("duration"));
        assertEquals("{\"videoviewed\":[]}", ObjectHandler.getVideoViewHistoryJson("101"));
        JSONObject view = new JSONObject(ObjectHandler.getVideoViewHistory(new JSONObject("{\"uid\":\"101\"}"))).getJSONArray("videoviewed").getJSONObject(0);
        assertEquals("42", view.getString("serverduration"));
        assertEquals("{\"sdcard\":[]}", ObjectHandler.getObjectsByType("sdcard"));
        assertEquals("error_device", prefs.getErrors());
    }

    @Test
    public void syncJobsUploadAndReKeyResultsNotesAndSettingsAndRunRemoteCommands() throws Exception {
        ObjectHandler.saveObject("scorm_result", "temp_scorm_51", "content", "{\"uid\":\"101\",\"nid\":\"51\",\"score\":\"80\"}");
        // Quiz 61 has a quiz_close well after the current time and is linked to group 11, so it is
        // expected in the activequiz preference.
        ObjectHandler.saveObject("quiz", "61", "content", "{\"nid\":\"61\",\"title\":\"Motion quiz\",\"changed\":\"1700000100\",\"quiz_open\":\"1700000000\",\"quiz_close\":\"4102444800\"}");
        ObjectHandler.addRelations("group", "11", "quiz", "61", "");
        ObjectHandler.saveObject("quiz_result", "temp_quiz_1", "content", "{\"uid\":\"101\",\"result_id\":\"temp_quiz_1\",\"nid\":\"61\",\"is_evaluated\":\"1\"}");
        ObjectHandler.addRelations("quiz", "61", "quiz_result", "temp_quiz_1", "");
        // Two local reviews of quiz 61: this one, keyed by the quiz nid, carries the answers; only
        // one review is expected to reach Backend's reviews list.
        ObjectHandler.saveObject("review", "temp_review_61", "content", "{\"uid\":\"101\",\"nid\":\"61\",\"answers\":[0]}");
        // a review kept under the id the server gives the result (the stand-in's first is 1001)
        ObjectHandler.saveObject("review", "temp_review_1001", "content", "{\"uid\":\"101\",\"nid\":\"61\"}");
        ObjectHandler.saveCourseStatus("31", "101", "completed", "", "");
        ObjectHandler.saveObject("search", "searchObject", "content", "[{\"keyword\":\"velocity\"}]");
        // setup() creates, starts and resumes the activity, so its web view and the JavaScript
        // interface registered as Platform exist.
        BrowserShell shell = Robolectric.buildActivity(BrowserShell.class).setup().get();
        IJavascript platform = (IJavascript) shadowOf(shell.getWebview()).getJavascriptInterface("Platform");
        // The note goes in through the Platform bridge under a temp_ nid, which the upload is
        // expected to replace with the nid Backend assigns.
        platform.addOrUpdateNotes("{\"nid\":\"temp_notes_51_12\",\"uid\":\"101\",\"resourceid\":\"51\",\"duration\":\"12\",\"note\":\"Speed is distance over time\"}");
        // A notification for uid 101 whose description holds BLOCKUSER; the test expects it to
        // block the user and send the web view to the product expiry page.
        backend.list("notifications").put(new JSONObject("{\"nid\":\"72\",\"uid\":\"101\",\"title\":\"Account\",\"c_type\":\"general\",\"description\":\"<p>BLOCKUSER</p>\",\"modified\":\"1700000300\"}"));

        SyncManager.runSyncJobs();
        // Runs the tasks that the sync posted to the main looper, so the web view's page load has
        // happened before the last assertion.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("80", new JSONObject(stored("scorm_result", "51")).getString("score"));
        assertEquals("", stored("scorm_result", "temp_scorm_51"));
        assertEquals("[\"61\"]", prefs.getValue("activequiz"));
        // Backend's seq starts at 1000, and both quiz/submit and notes/create take ++seq. The
        // result therefore gets 1001, the id the second review is kept under, only when it is
        // submitted before the note in this run.
        String resultId = backend.list("quizresults").getJSONObject(0).getString("result_id");
        assertEquals(resultId, new JSONObject(stored("quiz_result", resultId)).getString("result_id"));
        assertEquals("", stored("quiz_result", "temp_quiz_1"));
        // getRelationsOfType gives JSON text, hence the quotes around the id.
        assertTrue(ObjectHandler.getRelationsOfType("quiz", "61", "quiz_result").contains("\"" + resultId + "\""));
        assertEquals("61", new JSONObject(stored("review", resultId)).getString("nid"));
        assertEquals(1, backend.list("reviews").length());
        assertEquals("[0]", new JSONObject(stored("review", "61")).getString("answers"));
        JSONArray notes = new JSONArray(ObjectHandler.getAllNotesByUserID("101", ""));
        assertEquals(backend.list("notes").getJSONObject(0).getString("nid"), notes.getJSONObject(0).getString("nid"));
        assertEquals("completed", backend.list("coursestatus").getJSONObject(0).getString("status"));
        assertEquals(0, ObjectHandler.getCourseStatusToBeUploaded().length());
        // Backend returns the seed's syncsettings as they are; locally they are expected under
        // syncsettings-123 in encrypted form, so they are decrypted with the master key before
        // reading.
        String settings = CryptoUtils.decryptString(CryptoUtils.getMasterKey(), 256, stored("syncsettings", "syncsettings-123"));
        assertEquals("1200000", new JSONObject(settings).getString("sync_interval"));
        assertEquals("velocity", backend.list("searches").getJSONObject(0).getString("keyword"));
        assertEquals("[]", stored("search", "searchObject"));
        // Two notifications are expected locally after the sync, the BLOCKUSER one among them.
        assertEquals(2, new JSONObject(ObjectHandler.getUserNotification("101")).getJSONArray("notification").length());
        assertTrue(stored("blockeduser", "101").endsWith("/html/productexpiry.html"));
        assertTrue(shadowOf(shell.getWebview()).getLastLoadedUrl().contains("/html/productexpiry.html"));
    }

    @Test
    public void notesOfALaterUserAreSentWhenTheFirstHasNone() throws Exception {
        // User 101 has no notes here, so all three note changes below belong to the second user,
        // 102.
        ObjectHandler.saveObject("user", "102", "content", "{\"uid\":\"102\",\"groups\":[\"12\"]}");
        backend.list("notes").put(new JSONObject("{\"nid\":\"905\",\"uid\":\"102\",\"note\":\"old\"}"));
        String note = "{\"nid\":\"%s\",\"uid\":\"102\",\"resourceid\":\"51\",\"duration\":\"5\",\"note\":\"%s\"%s}";
        // One note per step: a temp_ nid to create, 905 already on the server to update, and 906
        // flagged delete_note to delete.
        ObjectHandler.addOrUpdateNotes(String.format(note, "temp_notes_51_5", "mass", ""));
        ObjectHandler.addOrUpdateNotes(String.format(note, "905", "new", ""));
        ObjectHandler.addOrUpdateNotes(String.format(note, "906", "gone", ",\"delete_note\":\"1\""));

        NoteSync.getInstance().createNotes();
        NoteSync.getInstance().updateNotes();
        NoteSync.getInstance().deleteNotes();

        // Backend's notes/update changes 905 in place at index 0, while notes/create appends the
        // new note with a seq nid at index 1.
        assertEquals("new", backend.list("notes").getJSONObject(0).getString("note"));
        assertEquals("mass", backend.list("notes").getJSONObject(1).getString("note"));
        // 906 is not on the server, yet Backend still answers the delete with its nid; the local
        // delete queue of 102 is expected to be empty afterwards.
        assertEquals("[]", ObjectHandler.getNotesToDelete("102"));
    }

    @Test
    public void fetchedResultsKeepTheirEvaluationStateAndUploadsKeepTheScormCursor() throws Exception {
        // Backend's getquizresults returns the asked uid's results whose result_id is above the
        // posted one, with a missing one counting as 0. Both 901 and 902 therefore come back in
        // one page of two, answered 200 because no more follow.
        backend.list("quizresults").put(new JSONObject("{\"result_id\":\"901\",\"uid\":\"101\",\"nid\":\"61\",\"eval_completed\":true}"))
                .put(new JSONObject("{\"result_id\":\"902\",\"uid\":\"101\",\"nid\":\"61\",\"eval_completed\":false}"));
        QuizUtil.fetchQuizFromServer(false);
        // only a result still being evaluated waits under "eval_" for checkQuizEvaluations
        assertEquals("901", new JSONObject(stored("quiz_result", "901")).getString("result_id"));
        assertEquals("eval_902", new JSONObject(stored("quiz_result", "eval_902")).getString("result_id"));

        // The cursor is set first. The upload below is expected to leave it as it was, even though
        // Backend's scormsetvalues stamps the record with a newer tick() time.
        SyncSettings.setScormLastSyncTime("101", "1700000500");
        ObjectHandler.saveObject("scorm_result", "temp_scorm_51", "content", "{\"uid\":\"101\",\"nid\":\"51\",\"score\":\"80\"}");
        assertTrue(ScormResultSync.uploadScormResults());
        assertEquals("1700000500", SyncSettings.getScormLastSyncTime("101"));

        // a temp result of a quiz closed long ago is marked evaluated and returned
        ObjectHandler.saveObject("quiz", "63", "content", "{\"nid\":\"63\",\"quiz_open\":\"1000\",\"quiz_close\":\"2000\"}");
        ObjectHandler.saveObject("quiz_result", "temp_quiz_3", "content", "{\"uid\":\"101\",\"result_id\":\"temp_quiz_3\",\"nid\":\"63\",\"is_evaluated\":\"0\"}");
        ObjectHandler.addRelations("quiz", "63", "quiz_result", "temp_quiz_3", "");
        JSONArray unsubmitted = new QuizService().getUnsubmittedQuizResults();
        assertEquals(1, unsubmitted.length());
        assertEquals("1", unsubmitted.getJSONObject(0).getString("is_evaluated"));
    }

    @Test
    public void bootstrapStepsStoreTheScheduleLanguagesAndTestCollectionQuizzes() throws Exception {
        SyncManager.saveUserSchedule("101");
        SyncManager.downloadLanguages();
        // Backend counts the quizzes that name collection 81 by state, then serves each state's
        // list from test_collection/<state>quiz.
        new TestCollectionSync("[\"11\"]").fetchCollectionCounts("81", "11");

        assertEquals("Morning batch", new JSONObject(stored("batch_schedule", "91")).getString("title"));
        assertTrue(ObjectHandler.getRelationsOfType("group", "11", "batch_schedule").contains("\"91\""));
        assertEquals("English", new JSONObject(stored("lang", "843")).getString("name"));
        assertEquals("Motion quiz", new JSONObject(stored("quiz", "61")).getString("title"));
        // 61 is active and 62 upcoming: both categories stay linked
        assertTrue(ObjectHandler.getRelationsOfType("test_collection", "81", "quiz").contains("\"61\""));
        assertTrue(ObjectHandler.getRelationsOfType("test_collection", "81", "quiz").contains("\"62\""));
    }
}

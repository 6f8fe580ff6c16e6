/*
 * Drives the bridge's data-moving calls against a local HTTP backend: download queueing, file
 * storage, upload and form queueing, HTTP calls, hotspot and peer Wi-Fi, and the peer object
 * merge. A backend is started before each test and stopped after it. Each test calls `platform`
 * from BridgeTestBase and checks the outcome through the bridge's own getters, raw database rows,
 * the started service intent, shadowed Android services and the data the backend recorded. One
 * request path is answered by the subclassed backend as if it were a peer's local server; every
 * other request reaches the normal backend.
 */
package com.elvonia.core.webshell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.widget.ImageView;

import com.elvonia.app.LogHolder;
import com.elvonia.core.AppResources;
import com.elvonia.core.db.DatabaseManager;
import com.elvonia.core.qrcode.QrCodeDialog;
import com.elvonia.core.wifi.WifiHotspot;
import com.elvonia.crypto.CryptoFactory;
import com.elvonia.crypto.CryptoUtils;
import com.elvonia.data.ObjectHandler;
import com.elvonia.download2.AppConfig;

import java.io.File;
import java.util.Arrays;

import backend.Backend;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowScanResult;

/** Bridge jobs that move data: downloads, files, uploads, HTTP, peer sharing (B16-B19, B23), against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlatformTransferTest extends BridgeTestBase {

    /**
     * Every file URL, API URL and the hotspot IP is built from this base, which must match the
     * port the backend listens on.
     */
    private static final String BASE = "http://localhost:8089";
    private Backend backend;

    @Before
    public void startBackend() throws Exception {
        // Only the peer-sync URI is answered here, with a fixed list: n1 at timestamp 1, n2 at 6
        // and n3 at 7. The merge test compares local copies against this list; any other request
        // falls through to super.serve and so to the seeded data.
        backend = new Backend(8089, "stubs/backend/seed.json") {
            @Override
            public Response serve(IHTTPSession s) {
                // a peer's local server, for the peer merge
                if (s.getUri().equals("/peersync/getmodifiedobjectbytype"))
                    return newFixedLengthResponse(Response.Status.OK, "application/json", "[{\"objectid\":\"n1\",\"timestamp\":1},{\"objectid\":\"n2\",\"timestamp\":6},{\"objectid\":\"n3\",\"timestamp\":7}]");
                return super.serve(s);
            }
        };
        backend.start();
    }

    @After
    public void stopBackend() {
        // The backend is stopped after every test so the next test's backend can bind the same
        // port again.
        backend.stop();
        // AppConfig is a process-wide singleton and checkSDCARD sets this key in the files test,
        // so it is cleared here to keep the value out of later tests.
        AppConfig.getInstance().set("sdcarddocumentroot", "");
    }

    /**
     * Builds the JSON a page hands to downloadFile, with the id used as both objectid and
     * youtubeid. For example, file("52", "52/notes.pdf", false) gives serverurl
     * BASE/files/52/notes.pdf and localurl /video/52/notes.pdf. The sync flag selects the mode:
     * false queues the file, true fetches it at once.
     */
    private static String file(String objectId, String path, boolean sync) {
        return "{\"objectid\":\"" + objectId + "\",\"youtubeid\":\"" + objectId + "\",\"objecttype\":\"resource\",\"type\":\"content\",\"format\":\"480\",\"serverurl\":\""
                + BASE + "/files/" + path + "\",\"localurl\":\"/video/" + path + "\",\"message\":\"\",\"expiryduration\":\"\",\"sync\":" + sync + "}";
    }

    @Test
    public void downloadsQueuePauseResumeRunAtOnceWhenSyncAndAnM3u8IsQueuedFromItsUrl() throws Exception {
        // A queued download answers with an empty string, is flagged as added, reports status "0"
        // for its local URL and starts the service with the base class's START action.
        assertEquals("", platform.downloadFile(file("52", "52/notes.pdf", false)));
        assertTrue(platform.isFileAddedForDownload("52"));
        assertEquals("0", platform.getFileDownloadStatus("/video/52/notes.pdf"));
        assertEquals(START, shadowOf(app).getNextStartedService().getAction());
        // Pause and resume flip only the flag that getFilePauseState reads; the file stays queued.
        platform.pauseDownload("52");
        assertTrue(platform.getFilePauseState("52"));
        platform.resumeDownload("52");
        assertFalse(platform.getFilePauseState("52"));

        // With sync true, the call itself answers JSON with status 200 and the file exists
        // afterwards, without the service being run.
        JSONObject now = new JSONObject(platform.downloadFile(file("51", "51/poster.jpg", true)));
        assertEquals(200, now.getInt("status"));
        assertTrue(platform.isFileAvailable("/video/51/poster.jpg"));

        // downloadM3u8 takes the numeric id and a base URL and marks id 51 as queued.
        // isContentAvailable for the 480 video still answers "Not Available".
        platform.downloadM3u8(51, BASE + "/");
        assertTrue(platform.isFileAddedForDownload("51"));
        assertEquals("Not Available", new JSONObject(platform.isContentAvailable("51", "51", "480", "", "video")).getString("filestatus"));
    }

    @Test
    public void filesAreSavedReadAndDeletedButNotTheRootFoldersAndTheCardIdIsReadBackFromTheCard() throws Exception {
        // The path is relative to the document root, as the File built below shows. trim() allows
        // trailing whitespace in what is read back.
        assertTrue(platform.saveDataToFileSystem("notes/today.json", "{\"read\":true}"));
        assertEquals("{\"read\":true}", platform.getDataFromFileSystem("notes/today.json").trim());
        File saved = new File(platform.getDocumentRoot(), "notes/today.json");
        File kept = new File(platform.getDataFolder(), "kept.txt");
        kept.getParentFile().mkdirs();
        assertTrue(kept.createNewFile());
        // Deleting the data folder itself leaves the folder and kept.txt in place. Deleting the
        // notes folder under the document root removes today.json.
        platform.deleteFile(platform.getDataFolder());
        assertTrue(kept.exists());
        platform.deleteFile(saved.getParent());
        assertFalse(saved.exists());

        // a removable card: the SD-card id saved on it (encrypted with the content key) comes back
        File storage = app.getExternalFilesDirs(null)[0];
        // The first external files dir is made a removable, mounted volume so that checkSDCARD
        // takes it as a card.
        ShadowEnvironment.setExternalStorageRemovable(storage, true);
        ShadowEnvironment.setExternalStorageState(storage, Environment.MEDIA_MOUNTED);
        platform.checkSDCARD();
        // The card root is the storage path cut just before /Android/. For a path like
        // /x/Android/data/pkg/files the card is /x, and the expected document root is
        // <card>/<package name>/Application.
        String card = storage.getPath().substring(0, storage.getPath().indexOf("/Android/"));
        assertEquals(card + "/" + app.getPackageName() + "/Application", AppConfig.getInstance().get("sdcarddocumentroot"));
        // A fresh content key is installed before saveFile because the card id is written
        // encrypted with it. getSdCardCID then reads it back as CHIP-42.
        CryptoFactory.setKeyWithAlgorithm(CryptoUtils.generateRandomKeyHex(), "algo", "content");
        assertTrue(platform.saveFile("sdcard.cid", "CHIP-42"));
        assertEquals("CHIP-42", platform.getSdCardCID("chip1"));
    }

    @Test
    public void uploadsAndFormsAreQueuedForTheService() throws Exception {
        // answers.txt is never created; only the queued row is checked.
        File answers = new File(app.getFilesDir(), "answers.txt");
        platform.uploadFile(BASE + "/api/upload", answers.getPath(), false);
        platform.uploadForm("f1", BASE + "/api/form/submit", "[{\"answer\":\"42\"}]");
        platform.downloadForm("f2", BASE + "/api/form/f2");
        // Each check reads the first row of fileupload, formupload and form, so these tables must
        // start empty for the test.
        assertEquals(Arrays.asList(BASE + "/api/upload", answers.getPath()), row("select server_url, local_url from fileupload"));
        assertEquals(Arrays.asList(BASE + "/api/form/submit", "[{\"answer\":\"42\"}]"), row("select url, data from formupload where form_id = 'f1'"));
        assertEquals(Arrays.asList(BASE + "/api/form/f2"), row("select url from form where form_id = 'f2'"));
        // Queueing the uploads and forms ends with one START intent for the service.
        assertEquals(START, shadowOf(app).getNextStartedService().getAction());
    }

    /**
     * Runs raw SQL on the shared database and returns the first row's columns as strings. It fails
     * with the SQL as its message when there is no row, and the cursor is closed by
     * try-with-resources.
     */
    private static java.util.List<String> row(String sql) {
        try (Cursor c = DatabaseManager.getInstance().getDatabase().rawQuery(sql, null)) {
            assertTrue(sql, c.moveToFirst());
            String[] values = new String[c.getColumnCount()];
            for (int i = 0; i < values.length; i++) values[i] = c.getString(i);
            return Arrays.asList(values);
        }
    }

    @Test
    public void httpCallsReturnDataAndStatusAndAnAsyncCallAnswersThePagesCallbackButDeviceChecksOnly() throws Exception {
        // The GET answer is JSON holding a numeric status and the response body as a string in
        // data; here that body is itself a JSON array. An unknown uid gives status 404 in the same
        // form.
        JSONObject user = new JSONObject(platform.makeHttpGetCall(BASE + "/api/getuserinfo?uid=101"));
        assertEquals(200, user.getInt("status"));
        assertEquals("asha", new JSONArray(user.getString("data")).getJSONObject(0).getString("username"));
        assertEquals(404, new JSONObject(platform.makeHttpGetCall(BASE + "/api/getuserinfo?uid=999")).getInt("status"));
        // The POST body reaches the backend, which stores it in its searches list.
        assertEquals(200, new JSONObject(platform.makeHttpPostCall(BASE + "/api/update/user_search?uid=101", "{\"keyword\":\"velocity\"}")).getInt("status"));
        assertEquals("velocity", backend.list("searches").getJSONObject(0).getString("keyword"));

        // With the executor set to Runnable::run, the task's background work runs on this thread.
        // idle() then runs the result posted to the main looper, so the callback URL has already
        // been loaded when page() is checked.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        platform.makeAsyncTaskCall("{\"url\":\"" + BASE + "/api/getuserinfo\",\"data\":\"uid=102\",\"method\":\"GET\",\"callback\":\"onUser\",\"message\":\"\",\"showdialog\":\"false\"}");
        idle();
        // The answer comes back as a javascript: URL calling the named callback with the JSON. The
        // loaded URL doubles as the failure message.
        assertTrue(page(), page().startsWith("javascript:onUser({") && page().contains("Ben Ito"));

        platform.setUserID("101");
        // The Device method is a check, not a request. The test expects no onDevice call on the
        // page and "error_device" stored as the base URL in the logger's preferences.
        platform.makeAsyncTaskCall("{\"url\":\"\",\"data\":\"\",\"method\":\"Device\",\"callback\":\"onDevice\",\"message\":\"\",\"showdialog\":\"false\"}");
        idle();
        assertFalse(page().contains("onDevice"));
        assertEquals("error_device", LogHolder.getLogger().getPreferences().getBaseUrl());
    }

    @Test
    public void hotspotAndPeerWifiFollowTheClientNameTheQrDialogShowsTheCodeAndPeerObjectsMerge() throws Exception {
        // After the hotspot is created and disabled, disabling it directly by "tab7-demo" answers
        // false.
        platform.createWiFiHotSpot("tab7");
        platform.disableWiFiHotSpot("tab7");
        assertFalse(WifiHotspot.getInstance(app).disableHotspot("tab7-demo"));

        WifiManager wifi = app.getSystemService(WifiManager.class);
        // Of the two scan results, only the SSID tab7-demo is listed for client tab7, and its
        // BSSID is reported as macaddress.
        shadowOf(wifi).setScanResults(Arrays.asList(ShadowScanResult.newInstance("tab7-demo", "aa:bb", "", -40, 2412),
                ShadowScanResult.newInstance("cafe", "cc:dd", "", -40, 2412)));
        JSONArray servers = new JSONArray(platform.getPeerServerList());
        assertEquals(1, servers.length());
        assertEquals("aa:bb", servers.getJSONObject(0).getString("macaddress"));
        // Connecting adds a configured network whose SSID is wrapped in double quotes, the form
        // WifiConfiguration uses. disableWiFi then removes it again.
        assertTrue(platform.connectToPeerServer("tab7-demo"));
        assertEquals("\"tab7-demo\"", wifi.getConfiguredNetworks().get(0).SSID);
        platform.disableWiFi("tab7");
        assertTrue(wifi.getConfiguredNetworks().isEmpty());

        // The dialog is the object registered on the WebView as the QrCodeDialog JavaScript
        // interface.
        QrCodeDialog qr = (QrCodeDialog) shadowOf(shell.getWebview()).getJavascriptInterface("QrCodeDialog");
        // the page's call comes on the bridge's own thread
        Thread bridge = new Thread(() -> qr.showQrCodeDialog("{\"ssid\":\"tab7-demo\",\"pass\":\"secret\"}"));
        // The call runs on its own thread and is joined, and idle() then runs what it posted to
        // the main looper. Only after that does the dialog exist, with a 500-pixel-wide code
        // bitmap.
        bridge.start();
        bridge.join();
        idle();
        ImageView code = ShadowDialog.getLatestDialog().findViewById(AppResources.IdResources.id_qr_code);
        assertEquals(500, ((BitmapDrawable) code.getDrawable()).getBitmap().getWidth());

        // the peer holds n1 as it is here, a newer n2 and a new n3: only n2 and n3 are taken
        ObjectHandler.saveObject("notes_sync", "n1", "content", "{\"objectid\":\"n1\",\"timestamp\":1}");
        ObjectHandler.saveObject("notes_sync", "n2", "content", "{\"objectid\":\"n2\",\"timestamp\":2}");
        // Pointing HOTSPOTIP at the backend routes the peer request to the overridden URI.
        AppConfig.getInstance().set("HOTSPOTIP", BASE);
        JSONArray merged = new JSONArray(platform.getModifiedObjectbyType("notes_sync"));
        // Two entries come back in the peer's order: n2 with timestamp 6, then n3. n1 is dropped
        // as unchanged.
        assertEquals(2, merged.length());
        assertEquals(6, merged.getJSONObject(0).getLong("timestamp"));
        assertEquals("n3", merged.getJSONObject(1).getString("objectid"));
    }
}

/*
 * Robolectric tests of BrowserShell that cover the first page it loads, the back key and the
 * events the page asks for through handleEvents and the Platform interface. They also cover the
 * results of camera, crop, gallery and file-chooser activities, the WebView and Chrome clients,
 * permission answers and the crash handler. Each test builds and resumes a fresh shell and resets
 * documentroot and FileProvider's cached roots. Outcomes are read through Robolectric's WebView,
 * activity and dialog shadows. assertServed fetches a page URL from the running local server and
 * compares it with the asset, and started skips permission requests to reach the next activity
 * started for a result.
 */
package com.elvonia.core.webshell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.core.content.FileProvider;

import com.elvonia.app.LogHolder;
import com.elvonia.core.AppResources;
import com.elvonia.core.DbLogger;
import com.elvonia.core.worker.BackgroundWorker;
import com.elvonia.download2.AppConfig;
import com.elvonia.download2.PreferenceStore;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class BrowserShellTest {

    private Application app;
    private ActivityController<BrowserShell> controller;
    private BrowserShell shell;
    private PreferenceStore prefs;

    /** The launcher started the way the device starts it, with this test's application behind the provider. */
    @Before
    public void launch() throws Exception {
        app = RuntimeEnvironment.getApplication();
        LogHolder.setLogger(new BackgroundWorker(app));
        // The logger's preference store; tests set the bootstrap status and pending URL through
        // it.
        prefs = LogHolder.getLogger().getPreferences();
        controller = Robolectric.buildActivity(BrowserShell.class).setup();
        shell = controller.get();
        // the config and FileProvider keep the first test's folders for the whole run
        AppConfig.getInstance().set("documentroot", app.getFilesDir().getPath());
        // Private and static, hence reflection and the null target; clearing it makes FileProvider
        // read its roots again for the folder set above.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    private ShadowWebView web() {
        return shadowOf(shell.getWebview());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The shell loaded the web app's page from the local server, which serves it from the assets. */
    private void assertServed(String page) throws Exception {
        String url = web().getLastLoadedUrl();
        // The URL must be the page followed by a ?ts= query, whatever its value.
        assertTrue(url, url.startsWith(AppConfig.getInstance().get("LOCALDOMAIN") + "/app/demo/html/" + page + "?ts="));
        // Fetching it checks the server answers 200 and returns the asset bytes unchanged.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream(); InputStream asset = app.getAssets().open("demo/html/" + page)) {
            assertArrayEquals(asset.readAllBytes(), in.readAllBytes());
        }
    }

    @Test
    public void firstPageIsBootstrapUntilBootstrapCompletesThenIndex() throws Exception {
        assertTrue(web().getJavascriptInterface("Platform") instanceof IJavascript);
        assertServed("bootstrap.html");
        prefs.setBootstrapStatus("completed");
        // The status is read when the activity is created, so the shell is recreated to see it.
        shell = controller.recreate().get();
        assertServed("index.html");
    }

    @Test
    public void aPastProductExpiryShowsTheExpiryPageInPlaceOfTheFirstPage() throws Exception {
        IJavascript page = (IJavascript) web().getJavascriptInterface("Platform");
        // A past date makes the recreated shell open the expiry page, and a far future date
        // restores the usual first page.
        page.addOrUpdateProductExpiry("2020-01-31");
        shell = controller.recreate().get();
        assertServed("productexpiry.html");
        page.addOrUpdateProductExpiry("2999-01-31");
        shell = controller.recreate().get();
        assertServed("bootstrap.html");
    }

    @Test
    public void backStepsThroughHistoryThenFinishes() {
        // the page takes the back key over while it asks to
        IJavascript page = (IJavascript) web().getJavascriptInterface("Platform");
        page.setCustomHistoryBack(true);
        shell.onBackPressed();
        // With the flag set, back runs handleBackClick() in the page instead of moving through
        // history.
        assertEquals("handleBackClick()", web().getLastEvaluatedJavascript());
        page.setCustomHistoryBack(false);
        // It neither stepped the WebView back nor finished the activity.
        assertEquals(0, web().getGoBackInvocations());
        assertFalse(shell.isFinishing());
        // Robolectric's WebView loads nothing: the test plays the two pages the engine would have visited.
        web().pushEntryToHistory(web().getLastLoadedUrl());
        web().pushEntryToHistory(AppConfig.getInstance().get("LOCALDOMAIN") + "/app/demo/html/index.html");
        // With two entries the first back goes back one page; with nothing left, the second
        // finishes the activity.
        shell.onBackPressed();
        assertEquals(1, web().getGoBackInvocations());
        assertFalse(shell.isFinishing());
        shell.onBackPressed();
        assertTrue(shell.isFinishing());
    }

    /** The next activity the shell started for a result, past the permission requests. */
    private ShadowActivity.IntentForResult started() {
        ShadowActivity.IntentForResult next;
        // Permission requests are recorded as started activities too, so they are skipped; null
        // means nothing else was started.
        do next = shadowOf(shell).getNextStartedActivityForResult();
        while (next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.intent.getAction()));
        return next;
    }

    /** Lets an app of the test answer the action (on images of the scheme), as a device's camera and crop apps do. */
    private void handledBy(String action, String scheme) throws Exception {
        // The package name comes from the action's hash, so each action gets its own handler
        // component.
        ComponentName handler = new ComponentName("com.example." + action.hashCode(), "Handler");
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null) {
            filter.addDataScheme(scheme);
            // With a scheme, only image URIs of that scheme match the filter.
            filter.addDataType("image/*");
        }
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(handler);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(handler, filter);
    }

    @Test
    public void pageRequestsDoWhatTheySay() throws Exception {
        ShadowActivity screen = shadowOf(shell);
        handledBy(MediaStore.ACTION_IMAGE_CAPTURE, null);
        handledBy("com.android.camera.action.CROP", "content");
        IJavascript page = (IJavascript) web().getJavascriptInterface("Platform");
        // The last URL asks for a crop, and after the photo and crop results the crop parameter is
        // gone from it.
        page.setLastUrl("/photos/p.jpg?imagepath=/photos/p.jpg&crop=true");
        shell.handleEvents(BrowserShell.TAKE_SNAPSHOT, "/photos/p.jpg");
        ShadowActivity.IntentForResult photo = started();
        // The camera writes to a _temp file beside the target, /photos/p_temp.jpg for
        // /photos/p.jpg.
        assertTrue(photo.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString().endsWith("/photos/p_temp.jpg"));
        screen.receiveResult(photo.intent, Activity.RESULT_OK, new Intent());
        // An OK from the camera leads straight to the crop activity, whose output is the _crop
        // file.
        ShadowActivity.IntentForResult crop = started();
        assertTrue(crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString().endsWith("/photos/p_crop.jpg"));
        screen.receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        assertEquals("/photos/p.jpg?imagepath=/photos/p.jpg", page.getLastUrl());

        shell.handleEvents(BrowserShell.RELOAD_PAGE, null);
        assertEquals(1, web().getReloadInvocations());
        shell.handleEvents(BrowserShell.CHANGE_ORIENTATION, "landscape");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, shell.getRequestedOrientation());
        shell.handleEvents(BrowserShell.ADD_WEBVIEW_ZOOM, null);
        assertTrue(shell.getWebview().getSettings().supportZoom());
        shell.handleEvents(BrowserShell.REMOVE_WEBVIEW_ZOOM, null);
        assertFalse(shell.getWebview().getSettings().supportZoom());
        shell.handleEvents(BrowserShell.HIDE_STATUS_BAR, null);
        assertFalse(shell.getActionBar().isShowing());
        shell.handleEvents(BrowserShell.SHOW_STATUS_BAR, null);
        // Showing the bar is posted to the UI thread, so the looper runs first; hiding took effect
        // at once.
        idle();
        assertTrue(shell.getActionBar().isShowing());

        // The data is the recording's target path, and the recorder dialog opens as a fragment
        // tagged DIALOG_BOX.
        shell.handleEvents(BrowserShell.RECORD_AUDIO, app.getFilesDir() + "/audio/a.3gp");
        idle();
        assertNotNull(shell.getFragmentManager().findFragmentByTag(BrowserShell.DIALOG_BOX));
        // REMOVE_DIALOG_BOX as the data closes the dialog again.
        shell.handleEvents(BrowserShell.RECORD_AUDIO, BrowserShell.REMOVE_DIALOG_BOX);
        idle();
        assertNull(shell.getFragmentManager().findFragmentByTag(BrowserShell.DIALOG_BOX));

        shell.handleEvents(BrowserShell.RESULT_GALLERY, "");
        ShadowActivity.IntentForResult pick = started();
        assertEquals(BrowserShell.RESULT_GALLERY, pick.requestCode);
        screen.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/DCIM/p.jpg")));
        // A file URI result becomes its path, here /sdcard/DCIM/p.jpg, stored as the last URL.
        assertEquals("/sdcard/DCIM/p.jpg", page.getLastUrl());
    }

    /** A device recorder that cannot be prepared, as when its output folder is not writable. */
    @Implements(MediaRecorder.class)
    public static class UnpreparedRecorder extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void prepare() {
            // Every prepare fails with this unchecked exception, and the test expects the shell to
            // survive it.
            throw new IllegalStateException("output not writable");
        }
    }

    @Test
    @Config(shadows = UnpreparedRecorder.class)
    public void aRecordingThatCannotStartLeavesTheRecorderReadyToRecord() {
        shell.handleEvents(BrowserShell.RECORD_AUDIO, app.getFilesDir() + "/audio/a.3gp");
        idle();
        View dialog = shell.getFragmentManager().findFragmentByTag(BrowserShell.DIALOG_BOX).getView();
        Button record = dialog.findViewById(AppResources.IdResources.record_stop);
        // The click tries to start recording; after the failed prepare the button still reads
        // Record and play stays enabled.
        record.performClick();
        assertEquals("Record", record.getText().toString());
        assertTrue(dialog.findViewById(AppResources.IdResources.play_stop).isEnabled());
    }

    @Test
    public void consoleToLogTableIntentLinksAndDialogs() {
        // A console error is written to the log table and read back through readLogs.
        web().getWebChromeClient().onConsoleMessage(
                new ConsoleMessage("page broke", "index.js", 7, ConsoleMessage.MessageLevel.ERROR));
        assertTrue(String.join("\n", DbLogger.readLogs("1")).contains("message : page broke"));

        WebViewClient client = web().getWebViewClient();
        // A link with a package= field opens that package's store page through a market: URI, and
        // the WebView does not load it.
        assertTrue(client.shouldOverrideUrlLoading(shell.getWebview(), "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end"));
        assertEquals("market://details?id=com.example.scanner", shadowOf(shell).getNextStartedActivity().getDataString());
        // a link that only names the word, with no package= field, is left to the WebView
        assertFalse(client.shouldOverrideUrlLoading(shell.getWebview(), "intent://scan/package#Intent;scheme=zxing;end"));

        // Starting a page shows a progress dialog that is dismissed when the page finishes.
        client.onPageStarted(shell.getWebview(), "https://example.org/page", null);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        client.onPageFinished(shell.getWebview(), "https://example.org/page");
        assertFalse(loading.isShowing());

        // Offline, the link is kept from the WebView and a dialog is shown instead.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertTrue(client.shouldOverrideUrlLoading(shell.getWebview(), "https://example.org/next"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theFileChooserIsAnsweredOnceAndClearedOnCancelOrAnEmptyResultAndAnEmptyCropIsLeft() {
        List<Uri[]> answers = new ArrayList<>();
        // The static callback is a list's add, so each answer it gets is recorded.
        CustomWebView.mUploadMessageArray = answers::add;
        // A cancel or an OK without data both answer null once and clear the callback, so no later
        // result can call it again.
        shell.onActivityResult(BrowserShell.FILECHOOSER_RESULTCODE, Activity.RESULT_CANCELED, null);
        assertNull(CustomWebView.mUploadMessageArray);
        CustomWebView.mUploadMessageArray = answers::add;
        shell.onActivityResult(BrowserShell.FILECHOOSER_RESULTCODE, Activity.RESULT_OK, null);
        assertNull(CustomWebView.mUploadMessageArray);
        assertEquals(Arrays.asList(null, null), answers);

        prefs.setPendingUrl("/photos/p.jpg");
        // A crop result without data leaves the pending URL as it was.
        shell.onActivityResult(BrowserShell.CROPING_CODE, Activity.RESULT_OK, null);
        assertEquals("/photos/p.jpg", prefs.getPendingUrl());
    }

    @Test
    public void aDeniedThenGrantedCameraPermissionResumesThePhoto() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        handledBy(MediaStore.ACTION_IMAGE_CAPTURE, null);
        // Without the camera permission, takePhoto asks for it on the shell first.
        IJavascript.takePhoto("/photos/p.jpg");
        assertEquals(Manifest.permission.CAMERA, shadowOf(shell).getLastRequestedPermission().requestedPermissions[0]);

        String[] camera = {Manifest.permission.CAMERA};
        // On denial nothing is started.
        shell.onRequestPermissionsResult(1, camera, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(started());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Once granted, the photo resumes with the same target, giving the _temp output.
        shell.onRequestPermissionsResult(1, camera, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent photo = started().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, photo.getAction());
        assertTrue(photo.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString().endsWith("/photos/p_temp.jpg"));
    }

    @Test
    public void crashIsLoggedThenHandedOn() {
        // The earlier default handler is kept and restored in finally, so later tests run with it
        // again.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] handedOn = new Throwable[1];
        try {
            // Installed before the shell is built, so the shell's handler finds this recording one
            // in place.
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn[0] = e);
            Robolectric.buildActivity(BrowserShell.class).setup();
            RuntimeException crash = new RuntimeException("shell broke");
            // The handler now in place is the shell's, which logs the crash and then passes the
            // same exception on to the handler installed before it.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertTrue(String.join("\n", DbLogger.readLogs("0")).contains("RuntimeException: shell broke"));
            assertSame(crash, handedOn[0]);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}

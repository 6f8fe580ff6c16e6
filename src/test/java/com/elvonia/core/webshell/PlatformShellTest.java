/*
 * Drives the shell's bridge object, platform, the way a page script would, and checks the effects
 * on the Robolectric activity, its window and web view, system services, the local HTTP server and
 * the intents the shell starts. Each test works on the app, shell and platform set up by
 * BridgeTestBase. Intents are read one at a time from the application's started-activity queue
 * through started(), so each assertion takes the intent produced by the call just before it. Calls
 * whose effect shows up later are followed by idle() before the result is checked.
 */
package com.elvonia.core.webshell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.speech.RecognizerIntent;
import android.view.View;

import com.elvonia.core.activity.FBLoginActivity;
import com.elvonia.core.utils.VideoPlayer;
import com.elvonia.core.utils.VideoRecorder;
import com.elvonia.crypto.CryptoUtils;
import com.elvonia.download2.CommonUtils;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

/** Bridge jobs of the shell and the device (B1-B4, B6, B7, B21, B22, B24); the config is the one config.txt gives at start. */
@RunWith(RobolectricTestRunner.class)
public class PlatformShellTest extends BridgeTestBase {

    /**
     * Takes the oldest started activity intent not yet read from the shadow application, so two
     * calls in a row give two different intents, and a call with nothing started gives null.
     */
    private Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void navigateSignsAuthPagesBarsHideAndShowRelativeLinksOpenWithTheApiSchemeAndCloseEnds() {
        // auth=true asks navigate to sign the url; since the url already has a query, the signing
        // parameters are expected after it, joined with &.
        String index = platform.getLocalServerPath() + "/app/demo/html/index.html?auth=true";
        platform.navigate(index);
        // The check comes after idle(), so any work navigate posted has run before page() is read.
        idle();
        // The timestamp differs on every run, so only the fixed accesskey prefix and the presence
        // of authtoken are checked; page() is the failure message so a mismatch shows the actual
        // url.
        assertTrue(page(), page().startsWith(index + "&accesskey=local-app&timestamp=") && page().contains("&authtoken="));

        // Hiding the status bar sets both the fullscreen and hide-navigation flags and also turns
        // zoom off in the web view; hideNavigationBar(false) then clears every flag back to
        // SYSTEM_UI_FLAG_VISIBLE.
        platform.hideStatusBar(true);
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, shell.getWindow().getDecorView().getSystemUiVisibility());
        assertFalse(shell.getWebview().getSettings().supportZoom());
        platform.hideNavigationBar(false);
        assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, shell.getWindow().getDecorView().getSystemUiVisibility());

        platform.openBrowser("//localhost:8089/help");
        assertEquals("http://localhost:8089/help", started().getDataString());
        // isFinishing is true once the activity has been asked to finish.
        platform.closeApplication();
        assertTrue(shell.isFinishing());
    }

    @Test
    public void preferencesAndTheLastPageOutliveARestart() {
        // The #31 fragment must survive storage; startsWith still lets the shell append parameters
        // after it.
        String last = platform.getLocalServerPath() + "/app/demo/html/course.html#31";
        platform.setPreference("theme", "dark");
        platform.setLastUrl(last);
        platform.setBootstrapStatus("started");

        // launch() restarts the shell; preferences and the bootstrap status must persist, while
        // the last url is cleared once the start has used it, so a second restart would not reopen
        // it.
        launch();
        assertEquals("dark", platform.getPreference("theme"));
        // the start opens the last page once
        assertTrue(page(), page().startsWith(last));
        assertEquals("", platform.getLastUrl());
        assertEquals("started", platform.getBootstrapStatus());
        // A key that was never set reads back as the empty string, not null.
        assertEquals("", platform.getPreference("never-set"));
    }

    @Test
    public void configGettersPointThePageAtTheRunningLocalServerAndTheBackend() throws Exception {
        // The expected values are the ones config.txt sets at start; the local server's port is
        // only known at runtime, so the path is built from getServerListeningPort instead of a
        // fixed number.
        assertEquals("demo", platform.getClientName());
        assertEquals("android", platform.getDeviceType());
        assertEquals("http://localhost:8089", platform.getApiDomain());
        assertEquals("http://localhost:8089", platform.getPortalDomain());
        assertEquals("http://localhost:" + platform.getServerListeningPort(), platform.getLocalServerPath());
        // A real HTTP request to /app/<client>/html/index.html shows the server is listening and
        // serves the client's files.
        HttpURLConnection c = (HttpURLConnection) new URL(platform.getLocalServerPath() + "/app/" + platform.getClientName() + "/html/index.html").openConnection();
        assertEquals(200, c.getResponseCode());
        assertTrue(platform.getDocumentRoot().length() > 0);
    }

    @Test
    public void deviceInfoComesFromThePackageAndTheNetworkStateFollowsTheConnection() {
        // The MD5 digest comes back as 32 lowercase hex characters.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", platform.getMD5String("abc"));
        // Version name and code come from the test package's info; the code is returned as a
        // string.
        assertEquals("1.0", platform.getApplicationVersionName());
        assertEquals("1", platform.getApplicationVersionCode());
        assertFalse(platform.isSystemDateChanged());
        // With the default shadow network the page sees a connection; once the active network is
        // set to null, getNetworkState(true) reports none.
        assertTrue(platform.getNetworkState());
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(platform.getNetworkState(true));
    }

    @Test
    public void localAuthGuardsDocumentRootUrlsUntilSignedAndHashesAreCheckedWithTheAppSecret() throws Exception {
        // A path under the document root with no file behind it: once the auth check passes the
        // server answers 404, while 403 means the request was refused before the lookup.
        String file = platform.getLocalServerPath() + "/video/51/notes.txt";
        platform.enableLocalAuth();
        assertFalse(platform.isLocalAuthDisabled());
        assertEquals(403, status(file));
        // The same url signed by getAuthenticatedURL in local mode passes the check and reaches
        // the 404.
        assertEquals(404, status(platform.getAuthenticatedURL(file, "GET", "local")));
        platform.disableLocalAuth();
        assertTrue(platform.isLocalAuthDisabled());
        // With local auth off, the unsigned url gets through as well.
        assertEquals(404, status(file));

        // The expected digest is computed here on its own: HMAC-SHA256 of the text 250 with the
        // app secret as key, hex-encoded in lowercase; verifyHash must accept it even when the
        // value is wrapped in JSON quotes, and reject 251.
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("local-secret".getBytes(), "HmacSHA256"));
        StringBuilder hash = new StringBuilder();
        for (byte b : mac.doFinal("250".getBytes())) hash.append(String.format("%02x", b));
        assertTrue(platform.verifyHash("\"250\"", hash.toString()));
        assertFalse(platform.verifyHash("251", hash.toString()));

        String signed = platform.getLocalAuthURL("http://localhost/cast/a.mp4?old=1");
        // The timestamp depends on the clock, so it is pulled out of the result rather than
        // predicted; the old query is expected to be dropped in favour of ts.
        String ts = signed.replaceAll(".*\\?ts=(\\d+)&.*", "$1");
        String unsigned = "http://localhost/cast/a.mp4?ts=" + ts;
        // mac is the MD5 hex of the unsigned url followed by &mac= and the master IV, and
        // apptype=thin comes after it.
        assertEquals(unsigned + "&mac=" + CommonUtils.md5Hex(unsigned + "&mac=" + CryptoUtils.getMasterIv()) + "&apptype=thin", signed);
    }

    /**
     * getResponseCode returns error codes such as 403 and 404 instead of throwing, so they can be
     * compared directly.
     */
    private static int status(String url) throws Exception {
        return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
    }

    @Test
    public void socialSignInAndGoogleAccountNeedTheAccountsPermissionElseTheActionWaitsForIt() {
        // Without GET_ACCOUNTS the sign-in waits: the marker SOCIAL|google is stored under
        // PREMISSIONCALLBACK and the permission is requested from the shell.
        platform.loginToSocialNetwork("google");
        assertEquals("SOCIAL|google", platform.getPreference("PREMISSIONCALLBACK"));
        assertEquals(Manifest.permission.GET_ACCOUNTS, shadowOf(shell).getLastRequestedPermission().requestedPermissions[0]);

        // Once granted, the google account added to the shadow AccountManager is reported by its
        // name.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        shadowOf(AccountManager.get(shell)).addAccount(new Account("asha@localhost", "com.google"));
        assertEquals("asha@localhost", platform.getGoogleAccount());
        // Facebook sign-in starts FBLoginActivity with FLAG_ACTIVITY_NEW_TASK set.
        platform.loginToSocialNetwork("facebook");
        Intent login = started();
        assertEquals(FBLoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void mediaRequestsOpenTheRecorderPlayerAndSpeechInputAndAudioWantsA3gpFile() {
        // Each media call starts an activity carrying the given path in the filepath extra;
        // started() takes them in order, so each check must follow its own call.
        platform.recordVideo("/video/mine.mp4");
        Intent record = started();
        assertEquals(VideoRecorder.class.getName(), record.getComponent().getClassName());
        assertEquals("/video/mine.mp4", record.getStringExtra("filepath"));
        platform.sendVideo("/video/51/lesson.mp4");
        Intent play = started();
        assertEquals(VideoPlayer.class.getName(), play.getComponent().getClassName());
        assertEquals("/video/51/lesson.mp4", play.getStringExtra("filepath"));
        platform.promtVoiceInput();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started().getAction());

        // recordAudio opens its dialog only for a .3gp path; the .mp3 name leaves none, which is
        // why the null check comes before the second call.
        platform.recordAudio("memo.mp3");
        idle();
        assertNull(ShadowDialog.getLatestDialog());
        platform.recordAudio(app.getFilesDir() + "/memo.3gp");
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void smsIsSentAndACallOpensTheDialer() {
        // The text goes through the default SmsManager, whose shadow records the last destination
        // and body.
        platform.sendSMS("5550100", "Class moved to 10:00");
        ShadowSmsManager.TextSmsParams sms = shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("5550100", sms.getDestinationAddress());
        assertEquals("Class moved to 10:00", sms.getText());

        // The telephony feature and CALL_PHONE are both set up first, and the call then opens the
        // dialer with a tel: uri of the number.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        platform.makeCall("5550100");
        Intent dial = started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5550100", dial.getDataString());
    }

    @Test
    public void rateDialogShowsOnceTheAppWasLaunchedOftenEnough() {
        // The count is kept across calls: the first four calls return false and the fifth returns
        // true and shows the dialog.
        for (int launch = 1; launch < 5; launch++) assertFalse(platform.rateMyApp());
        assertTrue(platform.rateMyApp());
        idle();
        // The dialog is checked after idle() and must offer a positive button.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
    }
}

/*
 * Robolectric tests that hand intents straight to the receivers CoreBroadCastReciever and
 * BroadCastReciever and check what they changed. The checks cover the private IP in AppConfig, the
 * service-requested flag on CoreBootstrap and the URL last loaded into the shell's WebView. They
 * also cover the activities, services and Wi-Fi networks recorded by Robolectric's shadows. A
 * BrowserShell is built and resumed before each test so the receivers have a page to talk to. The
 * AsyncTask executor is replaced so the receiver's background work finishes inside onReceive.
 */
package com.elvonia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;

import com.elvonia.app.LogHolder;
import com.elvonia.core.bridge.CoreBootstrap;
import com.elvonia.core.webshell.BrowserShell;
import com.elvonia.core.worker.BackgroundWorker;
import com.elvonia.download2.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    /**
     * Action of the service start that each receiver event is expected to send.
     */
    private static final String START = "com.elvonia.core.START_BACKGROUND_SERVICE";
    private Application app;
    private ActivityController<BrowserShell> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        LogHolder.setLogger(new BackgroundWorker(app));
        controller = Robolectric.buildActivity(BrowserShell.class).setup();
        // Drops activity starts recorded so far, so getNextStartedActivity later returns the one
        // the receiver made.
        shadowOf(app).clearNextStartedActivities();
        // the receiver's AsyncTask runs at once
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private void receive(Intent intent) {
        // Calls onReceive directly on a new receiver, without a system broadcast.
        new CoreBroadCastReciever().onReceive(app, intent);
    }

    private String page() {
        return shadowOf(controller.get().getWebview()).getLastLoadedUrl();
    }

    @Test
    public void connectivityChangeInFrontRefreshesTheIpAndTellsThePageButNotOnceMinimized() {
        // Seeded with a value no device reports, so a match afterwards shows the receiver wrote
        // the current IP.
        AppConfig.getInstance().set("privateip", "stale");
        CoreBootstrap.getInstance().setServiceRequested(false);
        receive(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(LogHolder.getInstance().getDeviceInfo().getPrivateIp(), AppConfig.getInstance().get("privateip"));
        assertTrue(CoreBootstrap.getInstance().isServiceRequested());
        // A shell in front is sent the javascript: URL that calls onInternetAvailable in the page.
        assertEquals("javascript:onInternetAvailable()", page());

        // Pausing stands for minimizing the app, and about:blank is loaded so that any URL the
        // receiver loads would show.
        controller.pause();
        controller.get().getWebview().loadUrl("about:blank");
        AppConfig.getInstance().set("privateip", "stale");
        receive(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        assertEquals("stale", AppConfig.getInstance().get("privateip"));
        assertEquals("about:blank", page());
    }

    @Test
    public void mediaMountedReopensTheShellPeerCodeJoinsThePeerAndEveryEventStartsTheService() {
        // The mounted volume's path comes as the intent data and is passed on as the SDCARDPATH
        // extra.
        receive(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///mnt/card")));
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals("com.elvonia.core.MainActivity", open.getComponent().getClassName());
        // The intent names MainActivity, which resolves to BrowserShell as its target activity.
        assertEquals(BrowserShell.class.getName(), app.getPackageManager().resolveActivity(open, 0).activityInfo.targetActivity);
        assertEquals("/mnt/card", open.getStringExtra("SDCARDPATH"));

        // The data extra is JSON with ssid and pass. The network is saved with the SSID in double
        // quotes, as WifiConfiguration keeps it, and the page is told to begin syncing with that
        // peer.
        receive(new Intent("com.elvonia.core.BARCODE_AP_DATA").putExtra("data", "{\"ssid\":\"peer\",\"pass\":\"secret\"}"));
        assertEquals("\"peer\"", app.getSystemService(WifiManager.class).getConfiguredNetworks().get(0).SSID);
        assertEquals("javascript:beginSync('peer')", page());
        // The mount and the code were two events, so two service starts are queued.
        assertEquals(START, shadowOf(app).getNextStartedService().getAction());
        assertEquals(START, shadowOf(app).getNextStartedService().getAction());

        CoreBootstrap.getInstance().setServiceRequested(false);
        // The boot receiver sets the service-requested flag again and starts the same service.
        new BroadCastReciever().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(CoreBootstrap.getInstance().isServiceRequested());
        assertEquals(START, shadowOf(app).getNextStartedService().getAction());
    }
}

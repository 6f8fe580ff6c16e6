package com.elvonia.core.webshell;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.elvonia.app.LogHolder;
import com.elvonia.core.db.DatabaseManager;
import com.elvonia.core.worker.BackgroundWorker;
import com.elvonia.download2.AppConstants.SyncFlags;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts the launcher as a user does and plays the page through the bridge its WebView offers as window.Platform. */
abstract class BridgeTestBase {

    static final String START = "com.elvonia.core.START_BACKGROUND_SERVICE";
    Application app;
    BrowserShell shell;
    IJavascript platform;

    @Before
    public void launch() {
        app = RuntimeEnvironment.getApplication();
        LogHolder.setLogger(new BackgroundWorker(app));
        DatabaseManager.getInstance().close();
        SyncFlags.deactivate();
        shell = Robolectric.buildActivity(BrowserShell.class).setup().get();
        platform = (IJavascript) shadowOf(shell.getWebview()).getJavascriptInterface("Platform");
    }

    /** Runs what the bridge posted to the UI thread. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page's last loaded URL. */
    String page() {
        return shadowOf(shell.getWebview()).getLastLoadedUrl();
    }
}

package com.elvonia.core.webshell;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app in its host, Robolectric, the way a device launches it, with the backend stand-in
 * of stubs/ on localhost:8089. Prints the URL the WebView loaded and the local server's answer for
 * it, and keeps the app up until Enter or the given number of seconds. Not a test: README.md
 * ("Starting the app") gives the command; `mvn test` does not run it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /** Argument: seconds to stay up (none or 0: until Enter). */
    public static void main(String[] args) {
        System.setProperty("start.seconds", args.length > 0 ? args[0] : "0");
        Result result = JUnitCore.runClasses(StartApp.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        backend.Backend backend = new backend.Backend(8089, "stubs/backend/seed.json");
        backend.start();
        ActivityController<BrowserShell> shell = Robolectric.buildActivity(BrowserShell.class).setup();
        String url = shadowOf(shell.get().getWebview()).getLastLoadedUrl();
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        System.out.println("Loaded: " + url);
        System.out.println("Local server: " + page.getResponseCode() + " " + page.getResponseMessage()
                + ", " + page.getContentType() + ", " + page.getInputStream().readAllBytes().length + " bytes");

        long seconds = Long.parseLong(System.getProperty("start.seconds"));
        long end = System.currentTimeMillis() + seconds * 1000;
        System.out.println("Up" + (seconds > 0 ? " for " + seconds + " s" : "") + "; Enter stops it.");
        while ((seconds <= 0 || System.currentTimeMillis() < end) && System.in.available() == 0) {
            // the device's main thread: run what the app posts to it, on the real clock
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        shell.pause().stop().destroy();
        backend.stop();
    }
}

package com.elvonia.core.webshell;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlatformBridgeTest {

    /** The launcher's WebView offers the page the bridge as window.Platform. */
    @Test
    public void browserShellWebViewHoldsPlatformBridge() {
        BrowserShell shell = Robolectric.buildActivity(BrowserShell.class).setup().get();
        assertTrue(shadowOf(shell.getWebview()).getJavascriptInterface("Platform") instanceof IJavascript);
    }
}

package com.elvonia.core.worker;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.elvonia.app.LogHolder;
import com.elvonia.core.DbLogger;
import com.elvonia.core.bridge.CoreBootstrap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackgroundWorkerTest {

    @Test
    public void aLineLoggedThroughTheProviderIsReadBackFromTheLogTableOnceADatabaseExists() {
        Application app = RuntimeEnvironment.getApplication();
        // before the config, and so before any database, logging fails quietly
        new BackgroundWorker(app).getLog().error("before the config");
        assertTrue(CoreBootstrap.getInstance().initialize(app));
        LogHolder.getLogger().getLog().error("disk full while saving");
        assertTrue(String.join("\n", DbLogger.readLogs("0")).contains("disk full while saving"));
    }
}

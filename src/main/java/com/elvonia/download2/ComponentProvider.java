/*
 * Gives the download code one place to get its logger, storage, preferences, download queue, user
 * notifier and platform actions. An implementation only has to supply the abstract getters. Every
 * default method below forwards to one of them, so each alias hands back the very same object as
 * its base getter. Notifier and Platform are nested contracts that this provider returns and does
 * not implement itself.
 */
package com.elvonia.download2;

import org.json.JSONException;

public interface ComponentProvider {

    Logger getLogger();

    Logger getLoggerFor(String tag);

    DownloadStorage getStorage();

    PreferenceStore getPreferences();

    DownloadQueue getQueue();

    /**
     * Messages for the user and system notifications.
     */
    interface Notifier {
        String getMessagePrefix();

        void showError(String msg);

        void showMessage(String msg);

        void showNotification(String title, String url, String text);

        void showImageNotification(String title, String url, String imageUrl, String text);
    }

    /**
     * Small platform actions, each handed on to the code that does the work.
     */
    interface Platform {
        void startDownloads();

        String readJson(String pathId);

        boolean isSyncStopped();

        /**
         * The checked JSONException means every caller must catch or declare it when handing over
         * JSON text.
         */
        void addDownload(String json) throws JSONException;

        boolean isRestricted();

        String getUrl();
    }

    Notifier getNotifier();

    Platform getPlatform();

    // The other names the callers use for the same objects.
    default Logger getLog() { return getLogger(); }
    default Logger logger() { return getLogger(); }
    default Logger getWriter() { return getLogger(); }
    default Logger getDefault() { return getLogger(); }
    default Logger getAppLogger() { return getLogger(); }
    default Logger getDefaultLogger() { return getLogger(); }

    /**
     * Every name in this group returns the single store from getPreferences, so a value written
     * through one alias, such as getSession(), is read back through any other, such as
     * getConfig().
     */
    default PreferenceStore preferences() { return getPreferences(); }
    default PreferenceStore getPrefs() { return getPreferences(); }
    default PreferenceStore getSession() { return getPreferences(); }
    default PreferenceStore getAppState() { return getPreferences(); }
    default PreferenceStore getConfig() { return getPreferences(); }
    default PreferenceStore getWebState() { return getPreferences(); }
    default PreferenceStore getUrlStore() { return getPreferences(); }
    default PreferenceStore getBootstrap() { return getPreferences(); }
    default PreferenceStore getCurrentUser() { return getPreferences(); }
    default PreferenceStore getUser() { return getPreferences(); }
    default PreferenceStore getUserInfo() { return getPreferences(); }
    default PreferenceStore getErrorStore() { return getPreferences(); }
    default PreferenceStore getAppSettings() { return getPreferences(); }
    default PreferenceStore getServerSettings() { return getPreferences(); }
    default PreferenceStore settings() { return getPreferences(); }

    /**
     * Device details and the connectivity checks are both reached through the download storage
     * object.
     */
    default DownloadStorage getDeviceInfo() { return getStorage(); }
    default DownloadStorage getNetworkMonitor() { return getStorage(); }

    /**
     * Both names return the same queue, so pause and cancel flags set through one are seen through
     * the other.
     */
    default DownloadQueue getDownloadQueue() { return getQueue(); }
    default DownloadQueue getDownloadController() { return getQueue(); }

    /**
     * All three names return the one Platform object from getPlatform.
     */
    default Platform getFileHandler() { return getPlatform(); }
    default Platform getDownloadPolicy() { return getPlatform(); }
    default Platform getCurrentPage() { return getPlatform(); }
}

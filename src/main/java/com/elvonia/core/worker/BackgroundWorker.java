/*
 * Backs the download library's ComponentProvider with Android pieces. One object acts as provider,
 * notifier and platform, and its inner classes supply logging, preferences and device or storage
 * facts. Prefs and Device call each other for the device id, install id and IP address, and both
 * read the outer fields when called. Messages go out as main-thread toasts or as notifications
 * whose tap opens the web shell with a URL, and download state reuses one fixed notification id.
 */
package com.elvonia.core.worker;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.webkit.WebSettings;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;

import com.elvonia.core.DbLogger;
import com.elvonia.core.bridge.CoreBootstrap;
import com.elvonia.core.notify.NotificationHelper;
import com.elvonia.download2.AppConstants;
import com.elvonia.download2.CommonUtils;
import com.elvonia.download2.ComponentProvider;
import com.elvonia.download2.DownloadQueue;
import com.elvonia.download2.DownloadStateManager;
import com.elvonia.download2.DownloadStorage;
import com.elvonia.download2.FileManager;
import com.elvonia.download2.Logger;
import com.elvonia.download2.PreferenceStore;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app-wide provider that CoreBootstrap registers with LogHolder. It hands out one logger,
 * preference store, device/storage object, download queue and notifier for the whole process.
 * The constructor reads no config: AppConfig is loaded after it.
 */
public class BackgroundWorker implements ComponentProvider, ComponentProvider.Notifier, ComponentProvider.Platform {

    /**
     * One fixed id, so each saveState replaces the previous download notification and clearAll can
     * cancel it by the same number.
     */
    private static final int DOWNLOAD_STATE_NOTIFICATION = 1;

    private final Context context;
    private final Logger logger;
    private final Prefs preferences;
    private final Device storage;
    private final DownloadStateManager queue;

    public BackgroundWorker(Context context) {
        // The application context is kept, so holding it for the life of the process does not pin
        // an activity.
        this.context = context.getApplicationContext();
        logger = new AppLogger("elvonia");
        preferences = new Prefs(PreferenceManager.getDefaultSharedPreferences(this.context));
        storage = new Device();
        // logger is assigned before this line because the queue is built with it.
        queue = new DownloadStateManager(logger);
    }

    public Logger getLogger() { return logger; }

    /**
     * A new logger on each call. Its loop guard is static, so it is shared with every other
     * AppLogger on the same thread.
     */
    public Logger getLoggerFor(String tag) { return new AppLogger(tag); }

    public DownloadStorage getStorage() { return storage; }

    public PreferenceStore getPreferences() { return preferences; }

    public DownloadQueue getQueue() { return queue; }

    public Notifier getNotifier() { return this; }

    public Platform getPlatform() { return this; }

    private String label() {
        // The app label from the manifest, used as the notification title and the message prefix.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /** Opens the shell (the action its manifest entry declares) with the URL as an extra. */
    private Intent tapIntent(String url) {
        // setPackage limits the intent to this app's own components. The tapped URL travels as the
        // "url" extra.
        return new Intent("com.elvonia.core.webshell").addCategory(Intent.CATEGORY_DEFAULT)
                .setPackage(context.getPackageName()).putExtra("url", url);
    }

    /**
     * For example, a label "Reader" gives "Reader: ".
     */
    public String getMessagePrefix() { return label() + ": "; }

    public void showError(String msg) { showMessage(msg); }

    public void showMessage(final String msg) {
        // Toasts need a Looper thread. Posting to the main looper lets download or worker threads
        // call this method.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, msg, Toast.LENGTH_LONG).show());
    }

    public void showNotification(String title, String url, String text) {
        // An empty image URL is passed for notifications without a picture.
        showImageNotification(title, url, "", text);
    }

    public void showImageNotification(String title, String url, String imageUrl, String text) {
        // The id is the hash of title plus URL. Posting the same title and URL again replaces the
        // earlier notification, while a different pair adds a new one.
        NotificationHelper.show(context, title, text, tapIntent(url), (title + url).hashCode(), imageUrl);
    }

    public void startDownloads() { CoreBootstrap.getInstance().requestServiceStart(); }

    public String readJson(String pathId) { return CommonUtils.readFromFileSystem(pathId); }

    public boolean isSyncStopped() { return AppConstants.SyncFlags.enabled; }

    /**
     * A malformed string throws JSONException to the caller before anything is queued.
     */
    public void addDownload(String json) throws JSONException { FileManager.addDownloadFromJson(new JSONObject(json)); }

    /** No rule limits the background downloads. */
    public boolean isRestricted() { return false; }

    public String getUrl() { return preferences.getPendingUrl(); }

    /** Writes to android.util.Log and to the log table that the log screen and LogReporter read. */
    private static class AppLogger implements Logger {
        /** Set while DbLogger runs, so that what DbLogger and the database log does not come back to it. */
        private static final ThreadLocal<Boolean> writing = new ThreadLocal<>();
        private final String tag;

        AppLogger(String tag) { this.tag = tag; }

        public void info(String msg) {
            // String.valueOf turns a null message into "null" because Log rejects a null message.
            // store still receives the raw value.
            Log.i(tag, String.valueOf(msg));
            store(msg);
        }

        public void error(String msg) {
            Log.e(tag, String.valueOf(msg));
            store(msg);
        }

        private void store(String msg) {
            // Only this thread is blocked while the guard is set. Another thread logging at the
            // same time still writes its row.
            if (writing.get() != null) {
                return;
            }
            writing.set(Boolean.TRUE);
            try {
                DbLogger.logMessage(msg);
            } catch (Exception e) {
                // no config or database yet
            } finally {
                // remove rather than set(false), because the check above only tests for null.
                writing.remove();
            }
        }
    }

    /** The app's default SharedPreferences, the store that a reset wipes. */
    private class Prefs implements PreferenceStore {
        private final SharedPreferences store;

        Prefs(SharedPreferences store) { this.store = store; }

        /**
         * Every entry rendered with the map's toString, for example {userid=42, installid=...}.
         */
        public String getString() { return store.getAll().toString(); }

        /**
         * A missing key gives "" rather than null. getInstallId and Device.getDeviceId rely on
         * that when they test the length.
         */
        public String getValue(String key) { return store.getString(key, ""); }

        public boolean contains(String key) { return store.contains(key); }

        public void remove(String key) { store.edit().remove(key).apply(); }

        public String getSecret() { return getValue("secret"); }

        /**
         * The token and the user id share the "userid" key, so setting one overwrites the other.
         */
        public String getToken() { return getUserId(); }

        public void setToken(String token) { setUserId(token); }

        public void setUserId(String id) { putString("userid", id); }

        public String getUserId() { return getValue("userid"); }

        public void setDeviceId(String id) { putString("deviceid", id); }

        /**
         * Goes through Device, which falls back to ANDROID_ID and then the install id. It can
         * therefore return a value that setDeviceId never stored.
         */
        public String getDeviceId() { return storage.getDeviceId(); }

        /**
         * apply writes to disk in the background, but later reads through this store see the new
         * value at once.
         */
        public void putString(String name, String value) { store.edit().putString(name, value).apply(); }

        public String getInstallId() {
            String id = getValue("installid");
            if (id.length() == 0) {
                id = UUID.randomUUID().toString();
                // Created once and persisted, so later calls return the same UUID until the
                // preferences are wiped.
                putString("installid", id);
            }
            return id;
        }

        public String getDeviceIp() { return storage.getIpAddress(); }
    }

    /** Device, network and storage facts. */
    private class Device implements DownloadStorage {

        public String getDeviceId() {
            // The order is the stored "deviceid" preference, then ANDROID_ID, then the install
            // UUID. For example, with no preference and a null ANDROID_ID, getInstallId creates
            // and stores a UUID and that is returned.
            String id = preferences.getValue("deviceid");
            if (id.length() == 0) {
                id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
            return id == null || id.length() == 0 ? preferences.getInstallId() : id;
        }

        /** The IMEI is not readable by apps: the device id stands in, as HttpHelper.buildUrl does. */
        public String getDeviceImei() { return getDeviceId(); }

        /**
         * The MAC address is answered with the device id as well.
         */
        public String getMacAddress() { return getDeviceId(); }

        public String getUserAgent() { return WebSettings.getDefaultUserAgent(context); }

        public File getFileHandle() { return context.getFilesDir(); }

        public String getRootPath() { return getFileHandle().getAbsolutePath(); }

        public String getCachePath() { return context.getCacheDir().getAbsolutePath(); }

        public String getTempPath() { return getCachePath(); }

        public String resolvePath(String input) {
            // Relative names resolve under the files directory, so "a/b.mp4" becomes
            // <filesDir>/a/b.mp4. Absolute paths pass through unchanged.
            return new File(input).isAbsolute() ? input : new File(getFileHandle(), input).getPath();
        }

        public String getEntryPath(String fileId) { return resolvePath(fileId); }

        public boolean exists(String path) { return new File(resolvePath(path)).exists(); }

        /**
         * The boolean result of File.delete is not checked, so a missing file passes silently.
         */
        public void deleteFile(String path) { new File(resolvePath(path)).delete(); }

        public void removeEntry(String fileId) { deleteFile(getEntryPath(fileId)); }

        /**
         * Storage counts as enabled while the app's files directory is writable.
         */
        public boolean isEnabled() { return getFileHandle().canWrite(); }

        /** The last download event, shown as one notification until the next download starts. */
        public void saveState(String msg, String url, String image) {
            // The same id as clearAll, so each new state overwrites the last one on screen.
            NotificationHelper.show(context, label(), msg, tapIntent(url), DOWNLOAD_STATE_NOTIFICATION, image);
        }

        /**
         * The video text becomes the notification message. state is not part of what is shown.
         */
        public void saveEntry(String url, String state, String video, String image) { saveState(video, url, image); }

        public void clearAll() { NotificationManagerCompat.from(context).cancel(DOWNLOAD_STATE_NOTIFICATION); }

        /** Preferences and files are written at once: nothing to flush or reload. */
        public void flush() { }

        public void reload() { }

        public String getSessionToken() { return preferences.getToken(); }

        public String getUserId() { return preferences.getUserId(); }

        public String getBaseUrl() { return preferences.getBaseUrl(); }

        /** A server path that replaces "/app/<client_name>"; "" for none. */
        public String getLanguage() { return preferences.getValue("language"); }

        public boolean isReady() {
            // getActiveNetworkInfo returns null with no network at all, and that case counts as
            // not ready.
            NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            return info != null && info.isConnected();
        }

        public String getIpAddress() {
            try {
                // Returns the first non-loopback IPv4 address in enumeration order and skips IPv6.
                // It returns "" when there is none, or when the listing throws, including a null
                // interface list that Collections.list cannot take.
                for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                        if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                            return address.getHostAddress();
                        }
                    }
                }
            } catch (Exception e) {
                logger.error("BackgroundWorker getIpAddress " + e.getMessage());
            }
            return "";
        }

        public String getVersionName() { return packageInfo().versionName; }

        public String getVersionCode() { return String.valueOf(packageInfo().versionCode); }

        /**
         * Own package lookup. On NameNotFoundException an empty PackageInfo comes back, so
         * versionName is null and versionCode is 0.
         */
        private PackageInfo packageInfo() {
            try {
                return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                return new PackageInfo();
            }
        }
    }
}

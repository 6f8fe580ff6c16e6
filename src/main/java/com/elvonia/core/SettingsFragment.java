/*
 * Builds a settings screen at run time from the "setting_menu" JSON in AppConfig and carries out
 * the action behind each item when it is tapped. The user category shows items whose JSON flags
 * are true, while the system category starts disabled and is enabled only when a configured
 * password is typed into the "enable_system_settings" field. The dump password also adds a "Dump
 * Database" item. onPreferenceClick first builds the bootstrap start URL from the server settings,
 * then picks the action from the tapped item's key: clearing caches and reloading the hosting
 * BrowserShell, restarting background sync, mailing the database or a meta report, opening the log
 * screen, deleting content, or opening WiFi selection.
 */
package com.elvonia.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elvonia.app.FileUtils;
import com.elvonia.app.LogHolder;
import com.elvonia.core.bridge.CoreBootstrap;
import com.elvonia.core.report.MetaReportGenerator;
import com.elvonia.core.utils.AppUtils;
import com.elvonia.core.utils.LogActivity;
import com.elvonia.core.webshell.BrowserShell;
import com.elvonia.download2.AppConfig;
import com.elvonia.download2.AppConstants;
import com.elvonia.download2.CommonUtils;
import com.elvonia.download2.FileManager;
import com.elvonia.download2.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.zip.ZipOutputStream;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment listens to its own items: clicks run actions, and changes are used only for the
 * password check.
 */
public class SettingsFragment extends PreferenceFragment implements
        Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    /**
     * Set in onAttach and used as the context for every item and cast to BrowserShell for web view
     * actions, so the hosting activity must be a BrowserShell for those keys.
     */
    protected Activity activity;
    /**
     * Assigned in onCreate and read again by both listener methods.
     */
    private static AppConfig settings;
    private Logger logger;
    /**
     * Kept as a field so that onPreferenceChange can enable it and add the dump item after the
     * password check.
     */
    PreferenceCategory systemCategory;

    /**
     * Copies the database file at srcPath to destPath, zips that copy into "<client_name>.zip" at
     * an internal path, and mails the zip to the configured test address. Any exception ends the
     * process with only an error log, so a failure after the copy leaves the copy in place.
     */
    private void dumpDatabase(final String srcPath, final String destPath) {

        try {
            final FileInputStream inputStream = new FileInputStream(srcPath);
            final FileOutputStream outputStream = new FileOutputStream(destPath);

            final FileChannel src = inputStream.getChannel();
            final FileChannel dst = outputStream.getChannel();
            // A single transferFrom of src.size() bytes from position 0 copies the whole file.
            dst.transferFrom(src, 0, src.size());

            src.close();
            dst.close();
            inputStream.close();
            outputStream.close();

            // Any earlier zip with the same name is removed before the new one is written.
            final String zipDbFile = CommonUtils.resolveInternalPath(AppConfig.getInstance().get("client_name") + ".zip");
            CommonUtils.deleteRecursively(zipDbFile);

            final FileOutputStream fos = new FileOutputStream(zipDbFile);
            final ZipOutputStream zipOut = new ZipOutputStream(
                    fos);

            FileUtils.addToZip(destPath, zipOut);
            fos.close();
            zipOut.close();

            final String[] mailAttachements = {zipDbFile};

            // The zip file is the only attachment, and the body text is empty.
            AppUtils.sendReportEmail(new String[]{AppConfig.getInstance().get("test_mail_id")}, " Database dump ", mailAttachements, "");
        } catch (final Exception e) {
            logger.error("database Dump creation Fialed");
        }

    }

    @Override
    public void onAttach(final Activity activity) {
        // The activity is stored before onCreate runs, since onCreate needs it as the context for
        // the new items.
        this.activity = activity;
        super.onAttach(activity);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger = LogHolder.getInstance().getLogger();
        settings = AppConfig.getInstance();
        // Every item is added to this screen, which is set at the end whatever happens while
        // parsing.
        final PreferenceScreen rootScreen = getPreferenceManager()
                .createPreferenceScreen(activity);

        try {

            // A missing "setting_menu", "user_settings" or "system_settings" object throws
            // JSONException, so no items are added and an empty screen is shown.
            final JSONObject userSettings = settings.getJsonObject("setting_menu")
                    .getJSONObject("user_settings");

            final JSONObject systemSettings = settings.getJsonObject("setting_menu")
                    .getJSONObject("system_settings");

            final PreferenceCategory userCategory = new PreferenceCategory(activity);
            userCategory.setTitle("User Settings " + AppUtils.getAppVersion(activity.getBaseContext()));

            rootScreen.addPreference(userCategory);

            systemCategory = new PreferenceCategory(activity);
            systemCategory.setTitle("System Settings");
            systemCategory.setKey("system_settings");
            // Kept disabled until onPreferenceChange accepts a password.
            systemCategory.setEnabled(false);

            rootScreen.addPreference(systemCategory);

            // Optional flags are checked with has() first, so a missing key just hides the item.
            if (userSettings.has("force_sync")) {
                if (userSettings.getBoolean("force_sync")) {
                    final Preference forceSync = new Preference(activity);
                    forceSync.setKey("force_sync");
                    forceSync.setTitle("Force Sync");
                    forceSync.setOnPreferenceClickListener(this);
                    forceSync.setDefaultValue(0);
                    userCategory.addPreference(forceSync);

                }
            }

            // The Bootstrap and Mail Database items are always added to the system category, with
            // no JSON flag.
            final Preference pref = new Preference(activity);
            pref.setKey("boot_strap");
            pref.setTitle("BootStrap");
            pref.setDefaultValue(0);
            pref.setOnPreferenceClickListener(this);
            systemCategory.addPreference(pref);

            final Preference mailDPref = new Preference(activity);
            mailDPref.setKey("mail_db");
            mailDPref.setTitle("Mail Database");
            mailDPref.setOnPreferenceClickListener(this);
            systemCategory.addPreference(mailDPref);

            if (systemSettings.has("mail_meta")) {
                if (systemSettings.getBoolean("mail_meta")) {

                    final Preference mailMPref = new Preference(activity);
                    mailMPref.setKey("mail_meta");
                    mailMPref.setTitle("Mail Meta");
                    mailMPref.setDefaultValue(0);
                    systemCategory.addPreference(mailMPref);
                    mailMPref.setOnPreferenceClickListener(this);
                }
            }

            if (systemSettings.has("network_boot_strap")) {
                if (systemSettings.getBoolean("network_boot_strap")) {

                    final Preference netBootStarp = new Preference(activity);
                    netBootStarp.setKey("network_boot_strap");
                    netBootStarp.setTitle("Network Bootstrap");
                    netBootStarp.setDefaultValue(0);
                    systemCategory.addPreference(netBootStarp);
                    netBootStarp.setOnPreferenceClickListener(this);
                }
            }
            if (systemSettings.has("show_log")) {
                if (systemSettings.getBoolean("show_log")) {
                  final  Preference showLog = new Preference(activity);
                    showLog.setKey("show_log");
                    showLog.setTitle("Show Log");
                    showLog.setDefaultValue(0);
                    systemCategory.addPreference(showLog);
                    showLog.setOnPreferenceClickListener(this);
                }
            }

            // Unlike the flags checked with has(), "clear_cache" and "enable_system_settings" must
            // exist: a missing key throws JSONException, and then the items after it are never
            // added.
            if (userSettings.getBoolean("clear_cache")) {
                final Preference clearCache = new Preference(activity);
                clearCache.setKey("clear_cache");
                clearCache.setTitle("Clear Cache");
                clearCache.setDefaultValue(0);
                userCategory.addPreference(clearCache);
                clearCache.setOnPreferenceClickListener(this);
            }
            // Both categories can hold a "show_log" item with the same key, and a click on either
            // one opens the log screen.
            if (userSettings.has("show_log")) {
                if (userSettings.getBoolean("show_log")) {
                   final Preference showLog = new Preference(activity);
                    showLog.setKey("show_log");
                    showLog.setTitle("Show Log");
                    showLog.setDefaultValue(0);
                    userCategory.addPreference(showLog);
                    showLog.setOnPreferenceClickListener(this);
                }
            }
            if (userSettings.has("delete_content") &&
                    userSettings.getBoolean("delete_content")) {

                final Preference deleteContent = new Preference(activity);
                deleteContent.setKey("delete_content");
                deleteContent
                        .setTitle("Delete Content");
                deleteContent.setDefaultValue(0);
                userCategory.addPreference(deleteContent);
                deleteContent.setOnPreferenceClickListener(this);
            }

            if (userSettings.has("wifi_settings") &&
                    userSettings.getBoolean("wifi_settings")) {

                final Preference wifiSettings = new Preference(activity);
                wifiSettings.setKey("wifi_settings");
                wifiSettings
                        .setTitle("WiFi Settings");
                wifiSettings.setDefaultValue(0);
                userCategory.addPreference(wifiSettings);
                wifiSettings.setOnPreferenceClickListener(this);
            }

            // Typed input is hidden as a password, and onPreferenceChange checks it against the
            // configured passwords.
            if (userSettings.getBoolean("enable_system_settings")) {

                final EditTextPreference pwd = new EditTextPreference(
                        activity);
                pwd.setKey("enable_system_settings");
                pwd.setTitle("Enable System Settings");
                pwd.setDialogMessage("please provide password enable system settings");
                pwd.setDialogTitle("Enable System Settings");
                pwd.setOnPreferenceChangeListener(this);
                pwd.getEditText().setInputType(
                        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

                userCategory.addPreference(pwd);

            }

        } catch (final JSONException e) {
            logger.error("settints" + e.getMessage());
        }

        setPreferenceScreen(rootScreen);

    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {}

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // Uses a custom layout for the preference list; passing null as parent inflates it without
        // attaching it to the container.
        return inflater.inflate(AppResources.LayoutResources.preference_setting, null);
    }

    @Override
    public boolean onPreferenceChange(final Preference preference, final Object newValue) {

        final String key = preference.getKey();

        // contains() is used, so any key holding this text is treated as the password field.
        if(key.contains("enable_system_settings")) {
            final String newVal = (String) newValue;

            // the mail password only unlocks the system settings; the dump password also adds the dump option
            if(!settings.get("mail_db_password").equalsIgnoreCase(newVal)) {

                // Input matching neither password is rejected and changes nothing; the comparisons
                // ignore case.
                if(!settings.get("dump_db_password").equalsIgnoreCase(newVal)) {
                    return false;
                }

                // Each accepted dump password adds one more "Dump Database" item, so entering it
                // twice adds two.
                final Preference dbDump = new Preference(activity);
                dbDump.setKey("db_dump");
                dbDump.setTitle("Dump Database");
                dbDump.setOnPreferenceClickListener(this);
                systemCategory.addPreference(dbDump);

            }

            // Either password leads here and enables the whole system category.
            systemCategory.setEnabled(true);
        }
        // Returns false in every case, so Android never saves the typed password as the item's
        // value.
        return false;
    }

    @Override
    public boolean onPreferenceClick(final Preference preference) {

        // The URL is built on every click, whichever item was tapped, though only the reload
        // actions use it.
        final String params = AppUtils.getUrlParams();
        String url;
        final String p = LogHolder.getInstance().getServerSettings().getBaseUrl();

        // With an empty base URL, the server path is prefixed with the LOCALDOMAIN setting. For
        // example, params "a=1" gives LOCALDOMAIN + serverPath + "/html/bootstrap.html?a=1"; with
        // null params there is no "?".
        if ("".equalsIgnoreCase(p)) {

            url = settings.get("LOCALDOMAIN")
                    + AppConstants.StoragePaths.getServerPath()
                    + "/html/bootstrap.html"
                    + (params != null ? "?" + params : "");

        } else {
            url = AppConstants.StoragePaths.getServerPath()
                    + "/html/bootstrap.html"
                    + (params != null ? "?" + params : "");

        }

        // Keys are matched in this order, some with contains() and some with equalsIgnoreCase(),
        // and only the first match runs.
        final String key = preference.getKey();

        // Sets the start URL, clears the core and web view caches, then reloads the shell.
        if (key.contains("clear_cache")) {

            LogHolder.getInstance().getUrlStore().setStartUrl(url);
            CoreBootstrap.getInstance().clearCaches();
            ((BrowserShell) activity).getWebview().clearCache(true);
            ((BrowserShell) activity).loadUrl();

        } else if (key.contains("force_sync")) {

            // Marks a job as requested before starting the service.
            CoreBootstrap.getInstance().setJobRequested(true);
            CoreBootstrap.getInstance().startBackgroundService();

        } else if (key.equalsIgnoreCase("boot_strap")) {
            // Sync is paused before caches are cleared and the page reloaded, and the background
            // service is started again last.
            SyncController.pauseSync();
            CoreBootstrap.getInstance().clearCaches();
            ((BrowserShell) activity).getWebview().clearCache(true);
            LogHolder.getInstance().getUrlStore().setStartUrl(url);
            ((BrowserShell) activity).loadUrl();
            CoreBootstrap.getInstance().startBackgroundService();
        } else if (key.equalsIgnoreCase("network_boot_strap")) {

            // Same URL rule as above, but for the network bootstrap page.
            if ("".equalsIgnoreCase(p)) {

                url = settings.get("LOCALDOMAIN")
                        + AppConstants.StoragePaths.getServerPath()
                        + "/html/networkbootstrap.html"
                        + (params != null ? "?" + params : "");

            } else {
                url = AppConstants.StoragePaths.getServerPath() +
                        "/html/networkbootstrap.html"
                        + (params != null ? "?" + params : "");

            }

            // Wipes all default shared preferences before sync is restarted and the activity is
            // rebuilt with the new start URL.
            PreferenceManager.getDefaultSharedPreferences(CoreApplication.getAppContext()).edit().clear().commit();

            SyncController.startSync();

            CoreBootstrap.getInstance().clearCaches();
            ((BrowserShell) activity).getWebview().clearCache(true);
            LogHolder.getInstance().getUrlStore().setStartUrl(url);
            // Leaves the settings screen before recreating the activity.
            getFragmentManager().popBackStack();
            activity.recreate();

            CoreBootstrap.getInstance().startBackgroundService();
        } else if (key.equalsIgnoreCase("db_dump")) {
            // A copy of the database is left on external storage.
            FileUtils.copy(activity.getDatabasePath(settings.get("database_name")),
                    new File(Environment.getExternalStorageDirectory(), settings.get("database_name")));
        } else if (key.contains("mail_db")) {
            // The database file is copied into the app's cache folder under its own name, then
            // zipped and mailed by dumpDatabase.
            dumpDatabase(activity.getDatabasePath(settings.get("database_name")).getAbsolutePath(),
                    new File(activity.getCacheDir(), settings.get("database_name")).getAbsolutePath());

        } else if (key.contains("mail_meta")) {

            final String[] mailIds = {AppConfig.getInstance().get("test_mail_id")};
            // The report is generated before sending so that meta.csv in the download folder is
            // current.
            final String[] mailAttachements = {AppConstants.StoragePaths.getDownloadDirectory() + "/meta.csv"};
            final MetaReportGenerator meta = new MetaReportGenerator();
            meta.generateReport();
            AppUtils.sendReportEmail(mailIds, " Meta Data ", mailAttachements, "");
        } else if (key.contains("show_log")) {


            // Opens LogActivity.
            final Intent logIntent = new Intent(activity, LogActivity.class);
            startActivity(logIntent);
        } else if (key.contains("delete_content")) {

            // Deletes the configured document root, clears caches, leaves the settings screen and
            // reloads the shell at the start URL.
            FileManager.deletePath(AppConfig.getInstance().get(
                    "documentroot"));
            CoreBootstrap.getInstance().clearCaches();
            ((BrowserShell) activity).getWebview().clearCache(true);
            LogHolder.getInstance().getUrlStore().setStartUrl(url);
            getFragmentManager().popBackStack();
            ((BrowserShell) activity).loadUrl();
        } else if (key.contains("wifi_settings")) {
            // Opens the system WiFi picker with these extras, using request code 1.
            final Intent intent = new Intent(
                    "android.net.wifi.PICK_WIFI_NETWORK");
            intent.putExtra("only_access_points", true);
            intent.putExtra("extra_prefs_show_button_bar", true);
            intent.putExtra("wifi_enable_next_on_connect", true);

            startActivityForResult(intent, 1);
        }

        // Returns true for every key, so each click counts as handled.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}

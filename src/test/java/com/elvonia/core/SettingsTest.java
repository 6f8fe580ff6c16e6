/*
 * Robolectric tests that open the settings screen from the shell's options menu, click its entries
 * and check each effect. The effects are service starts, started activities, files deleted or
 * written, the page the WebView loads and the mail intents offered through a chooser. Setup
 * reloads config.txt from the assets, closes the database, points documentroot at the default
 * storage folder and empties FileProvider's root cache before building the shell. Entries are
 * driven through their click listeners, and the main looper is idled after each click so posted
 * work such as fragment changes has run before the checks.
 */
package com.elvonia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.text.method.PasswordTransformationMethod;
import android.view.Menu;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.core.content.FileProvider;

import com.elvonia.app.LogHolder;
import com.elvonia.core.bridge.CoreBootstrap;
import com.elvonia.core.db.DatabaseManager;
import com.elvonia.core.utils.LogActivity;
import com.elvonia.core.webshell.BrowserShell;
import com.elvonia.core.webshell.IJavascript;
import com.elvonia.core.worker.BackgroundWorker;
import com.elvonia.data.ObjectHandler;
import com.elvonia.download2.AppConfig;
import com.elvonia.download2.AppConstants;
import com.elvonia.download2.CommonUtils;
import com.elvonia.download2.FileManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Application app;
    private BrowserShell shell;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Reloading config.txt returns keys changed by an earlier test to their asset values.
        AppConfig.getInstance().load(app.getAssets().open("config.txt"));
        LogHolder.setLogger(new BackgroundWorker(app));
        DatabaseManager.getInstance().close();
        // the config, the database and FileProvider keep the first test's folders for the whole run
        AppConfig.getInstance().set("documentroot", AppConstants.StoragePaths.getDefaultDirectory());
        // sCache is a private static map in FileProvider, hence reflection and the null target;
        // emptying it makes the provider read its roots again.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        shell = Robolectric.buildActivity(BrowserShell.class).setup().get();
        // The WebView is reset so that page() later shows only what a settings entry loaded.
        shell.getWebview().loadUrl("about:blank");
        shadowOf(app).clearNextStartedActivities();
    }

    private SettingsFragment openSettings() {
        // RoboMenu stands in for the system menu, and findItem finds the item the shell put into
        // it.
        Menu menu = new RoboMenu(shell);
        shell.onCreateOptionsMenu(menu);
        shell.onOptionsItemSelected(menu.findItem(AppResources.IdResources.action_settings));
        // The fragment change is posted, so the looper runs before the fragment is looked up in
        // framelayout.
        shadowOf(Looper.getMainLooper()).idle();
        return (SettingsFragment) shell.getFragmentManager().findFragmentById(AppResources.IdResources.framelayout);
    }

    private static void click(SettingsFragment settings, String key) {
        Preference entry = settings.findPreference(key);
        // Calls the entry's click listener as a tap would, then idles so the work it posted has
        // run.
        entry.getOnPreferenceClickListener().onPreferenceClick(entry);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String page() {
        return shadowOf(shell.getWebview()).getLastLoadedUrl();
    }

    /** The mail the chooser offers: its recipient, then the names of its attachments. */
    private List<String> mail() {
        // The started activity is a chooser, and the send intent it wraps is its EXTRA_INTENT.
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        List<String> parts = new ArrayList<>(Arrays.asList(send.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        // Only the last path segment of each attachment URI is kept; a URI ending in demo.zip
        // gives demo.zip.
        for (Uri uri : send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)) parts.add(uri.getLastPathSegment());
        return parts;
    }

    private static List<String> rows(ListAdapter adapter) {
        List<String> rows = new ArrayList<>();
        // Items are cast to String, so this only serves adapters of strings such as the log list.
        for (int i = 0; i < adapter.getCount(); i++) rows.add((String) adapter.getItem(i));
        return rows;
    }

    @Test
    public void menuOpensSettingsWhoseUserEntriesSyncPickWifiShowTheLogClearTheCacheDeleteContentAndNetworkBootstrap() throws Exception {
        // Logged before settings open, so show_log has this row to find.
        DbLogger.logMessage("opened the course");
        SettingsFragment settings = openSettings();

        // Cleared first so the assertion shows that force_sync set the flag.
        CoreBootstrap.getInstance().setJobRequested(false);
        click(settings, "force_sync");
        assertTrue(CoreBootstrap.getInstance().isJobRequested());
        assertEquals("com.elvonia.core.START_BACKGROUND_SERVICE", shadowOf(app).getNextStartedService().getAction());

        click(settings, "wifi_settings");
        assertEquals("android.net.wifi.PICK_WIFI_NETWORK", shadowOf(shell).getNextStartedActivity().getAction());

        click(settings, "show_log");
        Intent showLog = shadowOf(shell).getNextStartedActivity();
        // The intent the shell started is played into a real LogActivity to read its list.
        LogActivity log = Robolectric.buildActivity(LogActivity.class, showLog).setup().get();
        assertTrue(rows(((ListView) log.findViewById(android.R.id.list)).getAdapter()).toString().contains("opened the course"));

        File cached = new File(app.getCacheDir(), "page.css");
        assertTrue(cached.createNewFile());
        // clear_cache empties the cache folder, loads bootstrap, clears the pending URL and closes
        // the settings fragment.
        click(settings, "clear_cache");
        assertFalse(cached.exists());
        assertTrue(page(), page().contains("/app/demo/html/bootstrap.html"));
        assertEquals("", LogHolder.getLogger().getPreferences().getPendingUrl());
        assertNull(shell.getFragmentManager().findFragmentById(AppResources.IdResources.framelayout));

        File content = new File(AppConfig.getInstance().get("documentroot"), "course/page.html");
        content.getParentFile().mkdirs();
        assertTrue(content.createNewFile());
        // Reset so the bootstrap URL checked below comes from delete_content, not from
        // clear_cache.
        shell.getWebview().loadUrl("about:blank");
        // Settings are opened again because clear_cache removed the fragment.
        click(openSettings(), "delete_content");
        assertFalse(content.exists());
        assertTrue(page(), page().contains("/app/demo/html/bootstrap.html"));

        click(openSettings(), "network_boot_strap");
        // network_boot_strap recreates the activity, so the new instance comes from the static
        // accessor and differs from the one built in setup.
        BrowserShell recreated = (BrowserShell) BrowserShell.getBorwserShellActivity();
        assertNotSame(shell, recreated);
        assertTrue(shadowOf(recreated.getWebview()).getLastLoadedUrl().contains("/app/demo/html/networkbootstrap.html"));
    }

    @Test
    public void passwordsUnlockSystemEntriesThatDumpAndMailTheDatabaseMailTheMetaReportAndBootstrap() throws Exception {
        SettingsFragment settings = openSettings();
        Preference system = settings.findPreference("boot_strap");
        Preference password = settings.findPreference("enable_system_settings");
        assertTrue(((EditTextPreference) password).getEditText().getTransformationMethod() instanceof PasswordTransformationMethod);
        // onPreferenceChange gets the typed value directly; a wrong value leaves boot_strap
        // disabled and the accepted one enables it.
        settings.onPreferenceChange(password, "guess");
        assertFalse(system.isEnabled());
        settings.onPreferenceChange(password, "ADMIN");
        assertTrue(system.isEnabled());
        // db_dump is absent until a second, different value is entered, after which the click
        // below finds it.
        assertNull(settings.findPreference("db_dump"));
        settings.onPreferenceChange(password, "dump");

        DbLogger.logMessage("a row");
        String database = AppConfig.getInstance().get("database_name");
        click(settings, "db_dump");
        // The dump goes to external storage under the database's configured name.
        assertTrue(new File(Environment.getExternalStorageDirectory(), database).length() > 0);
        click(settings, "mail_db");
        // The mail has one attachment, demo.zip, whose entry named after the database is checked
        // non-empty below.
        assertEquals(Arrays.asList("test@localhost", "demo.zip"), mail());
        try (ZipFile zip = new ZipFile(CommonUtils.resolveInternalPath("demo.zip"))) {
            assertTrue(zip.getEntry(database).getSize() > 0);
        }

        // group > category > course > chapter > video; the download folder is gone after a bootstrap
        String[][] tree = {{"group", "g1", "Maths"}, {"category", "c1", "Algebra"}, {"course", "k1", "Basics"},
                {"chapter", "h1", "Sums"}, {"video", "v1", "Adding"}};
        // Each row is saved and related to the row before it, giving the chain g1, c1, k1, h1, v1;
        // relations start at i = 1 because the group has no parent.
        for (int i = 0; i < tree.length; i++) {
            ObjectHandler.saveObject(tree[i][0], tree[i][1], "content", "{\"nid\":\"" + tree[i][1] + "\",\"title\":\"" + tree[i][2] + "\"}");
            if (i > 0) ObjectHandler.addRelation(tree[i - 1][0], tree[i - 1][1], tree[i][0], tree[i][1], "");
        }
        ObjectHandler.addRelation("group", "g1", "course", "k1", "");
        // the first course also has a quiz; a second course has no chapters but a book and a quiz
        String[][] more = {{"course", "k1", "quiz", "q0", "Recap"}, {"category", "c1", "course", "k2", "Shapes"},
                {"group", "g1", "course", "k2", "Shapes"}, {"course", "k2", "book", "b1", "Atlas"}, {"course", "k2", "quiz", "q1", "Angles"}};
        // Each entry is parent type, parent nid, child type, child nid and title, and the child is
        // saved and then related to its parent.
        for (String[] r : more) {
            ObjectHandler.saveObject(r[2], r[3], "content", "{\"nid\":\"" + r[3] + "\",\"title\":\"" + r[4] + "\"}");
            ObjectHandler.addRelation(r[0], r[1], r[2], r[3], "");
        }
        // Deleted first so the test shows mail_meta creates the folder again to write meta.csv.
        FileManager.deletePath(AppConstants.StoragePaths.getDownloadDirectory());
        click(settings, "mail_meta");
        assertEquals(Arrays.asList("test@localhost", "meta.csv"), mail());
        // Each row follows one path from group to leaf, tab-separated under the header. A leaf's
        // title and its nid in brackets go in the column for its type, and columns past the path
        // stay empty. Course k1 gives a video row and a quiz row, and k2 gives a bare row followed
        // by one for its book and one for its quiz.
        assertEquals(Arrays.asList("Group\tcategory\tcourse\tchapter\tvideo\tsupportdocs\tbook\tquiz",
                        "Maths\tAlgebra\tBasics\tSums\tAdding(v1)\t\t\t", "Maths\tAlgebra\tBasics\tSums\t\t\t\tRecap(q0)",
                        "Maths\tAlgebra\tShapes\t\t\t\t\t", "Maths\tAlgebra\tShapes\t\t\t\tAtlas(b1)\t",
                        "Maths\tAlgebra\tShapes\t\t\t\t\tAngles(q1)"),
                Files.readAllLines(new File(AppConstants.StoragePaths.getDownloadDirectory(), "meta.csv").toPath()));

        // boot_strap turns sync off, loads bootstrap and starts the background service.
        click(settings, "boot_strap");
        assertFalse(DatabaseManager.syncEnabled);
        assertTrue(page(), page().contains("/app/demo/html/bootstrap.html"));
        assertEquals("com.elvonia.core.START_BACKGROUND_SERVICE", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void issueReportWritesBothLogsAndMailsThemWithTheUsersAddress() throws Exception {
        // The report looks the user up by this id and takes the email from that user object's
        // content.
        LogHolder.getLogger().getPreferences().setUserId("u1");
        ObjectHandler.saveObject("user", "u1", "content", "{\"email\":\"ann@localhost\"}");
        DbLogger.logMessage("sync failed");

        ((IJavascript) shadowOf(shell.getWebview()).getJavascriptInterface("Platform")).reportIssue();
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The mail goes to the support address, and the user's id and email open the body.
        assertEquals("support@localhost", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("User ID: u1\nEmail : ann@localhost\n"));
        // There are two attachments, the activity log and the web log written to the download
        // folder.
        assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        String folder = AppConstants.StoragePaths.getDownloadDirectory();
        assertTrue(new String(Files.readAllBytes(new File(folder, "activitylog.csv").toPath())).contains("sync failed"));
        // With no web log rows, the file holds only this text.
        assertEquals("No web logs found", new String(Files.readAllBytes(new File(folder, "weblog.csv").toPath())));
    }
}

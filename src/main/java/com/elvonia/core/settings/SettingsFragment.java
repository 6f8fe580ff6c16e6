/*
 * Shows a settings screen with two lists: user actions that are always visible, and system actions
 * that stay hidden until the password typed into a dialog matches. The dialog opens after a long
 * press on the title. onCreate builds both item lists and keeps the host activity, which the
 * handlers later cast to BrowserShell. onCreateView wires both adapters and routes taps by
 * position. System items marked for confirmation go through a confirm dialog, which then
 * dispatches by title in handleMenuItem. The bootstrap actions rebuild the web start URL, clear
 * caches and restart the background service, while the mail action copies, zips and emails the
 * database file.
 */
package com.elvonia.core.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elvonia.app.FileUtils;
import com.elvonia.app.LogHolder;
import com.elvonia.core.AppResources;
import com.elvonia.core.CoreApplication;
import com.elvonia.core.SyncController;
import com.elvonia.core.activity.ConfirmDialog;
import com.elvonia.core.bridge.CoreBootstrap;
import com.elvonia.core.utils.AppUtils;
import com.elvonia.core.utils.LogActivity;
import com.elvonia.core.webshell.BrowserShell;
import com.elvonia.download2.AppConfig;
import com.elvonia.download2.AppConstants;
import com.elvonia.download2.CommonUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.zip.ZipOutputStream;

public class SettingsFragment extends Fragment {

    /**
     * Captured in onCreate from getActivity(). Several handlers cast it to BrowserShell, so any
     * other host type throws ClassCastException on those paths.
     */
    protected Activity activity;
    /**
     * Kept so that a long press while the dialog is showing does not open a second one.
     */
    private Dialog passwordDialog;
    private LinearLayout systemSettingsLayout;
    private final String defaultPassword = "SETTINGS_PASSWORD_PLACEHOLDER";
    private RecyclerView userRecyclerView;
    private RecyclerView systemRecyclerView;
    private SettingsAdapter userSettingsAdapter;
    private SettingsAdapter systemSettingsAdapter;
    private ArrayList<SettingsItem> userItems;
    private ArrayList<SettingsItem> systemItems;
    /**
     * Query string from AppUtils.getUrlParams(). When it is not null, it is appended after '?' to
     * every start URL built here.
     */
    private String webUrlParams;
    private TextView titleView;
    private TextView versionView;
    /**
     * Replaced by each showConfirmDialog call. Its button listeners read this field rather than a
     * local copy.
     */
    private ConfirmDialog confirmDialog;

    public SettingsFragment() {
    }

    /**
     * A non-empty user id gives a URL relative to the server path, and an empty one is prefixed
     * with LOCALDOMAIN from AppConfig. A null id also takes the first branch, because
     * equalsIgnoreCase(null) is false. Example: with server path /app and params a=1, a user with
     * an id gets /app/html/bootstrap.html?a=1.
     */
    private void loadBootstrapPage() {
        String startUrl;
        if (!"".equalsIgnoreCase(LogHolder.getLogger().getBootstrap().getUserId())) {
            startUrl = AppConstants.StoragePaths.getServerPath() + "/html/bootstrap.html" + (this.webUrlParams != null ? "?" + this.webUrlParams : "");
        } else {
            startUrl = AppConfig.getInstance().get("LOCALDOMAIN") + AppConstants.StoragePaths.getServerPath() + "/html/bootstrap.html" + (this.webUrlParams != null ? "?" + this.webUrlParams : "");
        }

        // Sync is paused first. Then the caches and the web view cache are cleared and the start
        // URL is stored, all before loadUrl() runs and the background service starts.
        SyncController.pauseSync();
        CoreBootstrap.getInstance().clearCaches();
        ((BrowserShell) this.activity).getWebview().clearCache(true);
        LogHolder.getLogger().getWebState().setStartUrl(startUrl);
        ((BrowserShell) this.activity).loadUrl();
        CoreBootstrap.getInstance().startBackgroundService();
    }

    /**
     * Builds the URL the same way as loadBootstrapPage but for networkbootstrap.html. Instead of
     * loading in place, it wipes the default shared preferences, resumes sync, pops this fragment
     * and recreates the activity.
     */
    private void loadNetworkBootstrapPage() {
        String startUrl;
        if (!"".equalsIgnoreCase(LogHolder.getLogger().getBootstrap().getUserId())) {
            startUrl = AppConstants.StoragePaths.getServerPath() + "/html/networkbootstrap.html" + (this.webUrlParams != null ? "?" + this.webUrlParams : "");
        } else {
            startUrl = AppConfig.getInstance().get("LOCALDOMAIN") + AppConstants.StoragePaths.getServerPath() + "/html/networkbootstrap.html" + (this.webUrlParams != null ? "?" + this.webUrlParams : "");
        }

        SharedPreferences sharedPrferences = PreferenceManager.getDefaultSharedPreferences(CoreApplication.getAppContext());
        // commit() writes synchronously, so the cleared preferences are persisted before the
        // activity is recreated.
        sharedPrferences.edit().clear().commit();
        SyncController.resumeSync();
        CoreBootstrap.getInstance().clearCaches();
        ((BrowserShell) this.activity).getWebview().clearCache(true);
        LogHolder.getLogger().getWebState().setStartUrl(startUrl);
        getParentFragmentManager().popBackStack();
        this.activity.recreate();
        CoreBootstrap.getInstance().startBackgroundService();
    }

    /**
     * The database file named by the database_name config key is copied into the cache directory
     * under the same name, and that copy is zipped and mailed.
     */
    private void exportDatabase() {
        String databasePath = this.activity.getDatabasePath(AppConfig.getInstance().get("database_name")).getAbsolutePath();
        String exportPath = this.activity.getCacheDir() + "/" + AppConfig.getInstance().get("database_name");
        this.sendDatabaseDump(databasePath, exportPath);
    }

    private void showSystemSettings() {
        this.systemSettingsLayout.setVisibility(View.VISIBLE);
    }

    private void hideSystemSettings() {
        this.systemSettingsLayout.setVisibility(View.GONE);
    }

    /**
     * Matches a confirmed item's title to its action. The first switch turns the string's hash
     * into an index and rechecks each case with equals, so a hash match alone never selects an
     * action. Only the Bootstrap and Network Bootstrap titles are handled. Any other title leaves
     * index at -1 and does nothing.
     */
    private void handleMenuItem(String action) {
        byte index = -1;
        switch (action.hashCode()) {
            case 9956942:
                if (action.equals("Bootstrap")) {
                    index = 0;
                }
                break;
            case -451196228:
                if (action.equals("Network Bootstrap")) {
                    index = 1;
                }
        }

        switch (index) {
            case 0:
                this.loadBootstrapPage();
                break;
            case 1:
                this.loadNetworkBootstrapPage();
        }

    }

    /**
     * Copies startPath to endPath through file channels, zips the copy into <client_name>.zip in
     * internal storage and mails that archive to the test_mail_id address. Any exception is caught
     * and logged as one fixed message, so the caller gets no sign of failure.
     */
    private void sendDatabaseDump(String startPath, String endPath) {
        try {
            FileInputStream fi = new FileInputStream(startPath);
            FileOutputStream fo = new FileOutputStream(endPath);
            FileChannel fic = fi.getChannel();
            FileChannel foc = fo.getChannel();
            // Writes from position 0 of the destination, asking for the whole size of the source.
            // A zero-length database gives an empty copy.
            foc.transferFrom(fic, 0, fic.size());
            fic.close();
            foc.close();
            fi.close();
            fo.close();
            String zipPath = CommonUtils.resolveInternalPath(AppConfig.getInstance().get("client_name") + ".zip");
            // Removes any earlier archive at the zip path before a new one is written there.
            CommonUtils.deleteRecursively(zipPath);
            FileOutputStream zipFileStream = new FileOutputStream(zipPath);
            ZipOutputStream zipStream = new ZipOutputStream(zipFileStream);
            FileUtils.addToZip(endPath, zipStream);
            zipFileStream.close();
            zipStream.close();
            // A single recipient is read from config, and the archive path is the only attachment.
            String[] recipients = new String[]{AppConfig.getInstance().get("test_mail_id")};
            AppUtils.sendReportEmail(recipients, " Database dump ", new String[]{zipPath}, "");
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().error("database Dump creation Fialed");
        }

    }

    /**
     * Inflates the layout, gives each list its own adapter over the lists built in onCreate, and
     * wires the click routing. The fragment lifecycle runs onCreate first, so the lists are never
     * null here.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(AppResources.LayoutResources.fragment_settings, container, false);
        systemSettingsLayout = rootView.findViewById(AppResources.IdResources.settingsView_systemsettings_layout);
        userRecyclerView = rootView.findViewById(AppResources.IdResources.settingsView_usersettings_recyclerview);
        systemRecyclerView = rootView.findViewById(AppResources.IdResources.settingsView_systemsettings_recyclerview);
        versionView = rootView.findViewById(AppResources.IdResources.id_settings_version);
        userSettingsAdapter = new SettingsAdapter(CoreApplication.getAppContext(), userItems);
        systemSettingsAdapter = new SettingsAdapter(CoreApplication.getAppContext(), systemItems);
        RecyclerView.LayoutManager userLayoutManager = new LinearLayoutManager(CoreApplication.getAppContext());
        userRecyclerView.setLayoutManager(userLayoutManager);
        userRecyclerView.setItemAnimator(new DefaultItemAnimator());
        userRecyclerView.setAdapter(userSettingsAdapter);
        LinearLayoutManager systemLayoutManager = new LinearLayoutManager(CoreApplication.getAppContext());
        systemRecyclerView.setLayoutManager(systemLayoutManager);
        systemRecyclerView.setItemAnimator(new DefaultItemAnimator());
        systemRecyclerView.setAdapter(systemSettingsAdapter);
        // The version text is set only when AppUtils returns one. Otherwise the layout's own text
        // stays.
        String version = AppUtils.getAppVersion(this.activity.getBaseContext());
        if (version != null) {
            versionView.setText(version);
        }

        this.titleView = rootView.findViewById(AppResources.IdResources.id_usersettings_text);
        this.titleView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning false leaves the long press unconsumed.
                showPasswordDialog();
                return false;
            }
        });
        // User items are dispatched by position, so these cases must follow the order of the items
        // added in onCreate: 0 is Force Sync, 1 is Clear Cache and 2 is Show Logs.
        userSettingsAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemSelected(int position) {
                switch (position) {
                    case 0:
                        Toast.makeText(CoreApplication.getAppContext(), "Starting force sync", Toast.LENGTH_SHORT).show();
                        // The job-requested flag is set before the service starts.
                        CoreBootstrap.getInstance().setJobRequested(true);
                        CoreBootstrap.getInstance().startBackgroundService();
                        break;
                    case 1:
                        // Clear Cache rebuilds the bootstrap start URL by the same rule as
                        // loadBootstrapPage. Unlike that method, it neither pauses sync nor
                        // restarts the service.
                        String startUrl = "";
                        if (!"".equalsIgnoreCase(LogHolder.getLogger().getBootstrap().getUserId())) {
                            startUrl = AppConstants.StoragePaths.getServerPath() + "/html/bootstrap.html" + (webUrlParams != null ? "?" + webUrlParams : "");
                        } else {
                            startUrl = AppConfig.getInstance().get("LOCALDOMAIN") + AppConstants.StoragePaths.getServerPath() + "/html/bootstrap.html" + (webUrlParams != null ? "?" + webUrlParams : "");
                        }

                        LogHolder.getLogger().getWebState().setStartUrl(startUrl);
                        CoreBootstrap.getInstance().clearCaches();
                        ((BrowserShell) activity).getWebview().clearCache(true);
                        ((BrowserShell) activity).loadUrl();
                        // The fragment is popped and the web view shown again only when exactly
                        // one back stack entry exists. With any other count, the settings screen
                        // stays.
                        if (getParentFragmentManager().getBackStackEntryCount() == 1) {
                            getParentFragmentManager().popBackStack();
                            ((BrowserShell) activity).getWebview().setVisibility(View.VISIBLE);
                            ((BrowserShell) activity).getWebview().invalidate();
                            return;
                        }

                        break;
                    case 2:
                        Intent intent = new Intent(getActivity(), LogActivity.class);
                        startActivity(intent);
                        break;
                }

            }
        });
        // System items check the confirm flag first. Flagged items go through the confirm dialog
        // and are then matched by title. With the items from onCreate, positions 0 and 2 are
        // flagged, so only case 1 (Mail Database) is reached through this switch.
        systemSettingsAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemSelected(int position) {
                SettingsItem item = systemItems.get(position);
                if (item.isConfirmRequired()) {
                    // The item's title serves as the action key that handleMenuItem matches.
                    showConfirmDialog("Are you sure?", item.getTitle());
                } else {
                    switch (position) {
                        case 0:
                            loadBootstrapPage();
                            break;
                        case 1:
                            exportDatabase();
                            break;
                        case 2:
                            loadNetworkBootstrapPage();
                            break;
                    }
                }
            }
        });
        // The system section starts hidden. In this class, only a matching password in
        // showPasswordDialog makes it visible.
        this.hideSystemSettings();
        return rootView;
    }

    // Asks for the password that unlocks the hidden system settings.
    public void showPasswordDialog() {
        // && binds before ||. A new dialog is built when none exists yet, or when the last one is
        // closed and the system section is not visible.
        if (passwordDialog == null || !passwordDialog.isShowing() && systemSettingsLayout.getVisibility() != View.VISIBLE) {
            // Each new dialog replaces the field, so the accept and cancel handlers below dismiss
            // whichever dialog is current.
            passwordDialog = new Dialog(getActivity(), AppResources.StyleResources.AppTheme);
            passwordDialog.setContentView(AppResources.LayoutResources.dialog_text_view);
            EditText passwordInput = passwordDialog.findViewById(AppResources.IdResources.settingsView_password_input);
            TextView acceptButton = passwordDialog.findViewById(AppResources.IdResources.setting_dialog_accept);
            TextView cancelButton = passwordDialog.findViewById(AppResources.IdResources.setting_dialog_cancel);
            acceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The entered text is compared case-insensitively with a fixed string. A match
                    // reveals the system settings, while any other text, including empty text,
                    // shows a toast. In both cases the dialog is dismissed afterwards.
                    if (passwordInput.getText() != null) {
                        String enteredText = passwordInput.getText().toString();
                        if (enteredText != null && enteredText.length() > 0 && enteredText.equalsIgnoreCase("SETTINGS_PASSWORD_PLACEHOLDER")) {
                            showSystemSettings();
                        } else {
                            Toast.makeText(CoreApplication.getAppContext(), "Wrong password", Toast.LENGTH_SHORT).show();
                        }
                    }

                    if (passwordDialog != null && passwordDialog.isShowing()) {
                        passwordDialog.dismiss();
                    }

                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (passwordDialog != null && passwordDialog.isShowing()) {
                        passwordDialog.dismiss();
                    }

                }
            });
            passwordDialog.show();
        }
    }

    /**
     * Builds both lists in display order. The position numbers in onCreateView's listeners depend
     * on this order. Only Bootstrap and Network Bootstrap are created with confirmation turned on.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.userItems = new ArrayList<>();
        this.systemItems = new ArrayList<>();
        this.userItems.add(new SettingsItem("Force Sync", null, AppResources.DrawableResources.sync_icon));
        this.userItems.add(new SettingsItem("Clear Cache", "", AppResources.DrawableResources.clear_cache_icon));
        this.userItems.add(new SettingsItem("Show Logs", "", AppResources.DrawableResources.logs_icon));
        this.systemItems.add(new SettingsItem("Bootstrap", null, AppResources.DrawableResources.network_bootstrap_user, true));
        this.systemItems.add(new SettingsItem("Mail Database", "", AppResources.DrawableResources.mail_db_icon));
        this.systemItems.add(new SettingsItem("Network Bootstrap", "", AppResources.DrawableResources.network_bootstrap_user, true));
        this.webUrlParams = AppUtils.getUrlParams();
        // The activity is captured once here and not refreshed. The handlers use this reference
        // rather than calling getActivity() again.
        this.activity = this.getActivity();
    }

    /**
     * Builds a new dialog on every call, anchored to CoreApplication.getActivity(). The negative
     * button only dismisses it. The positive button dismisses it and then runs handleMenuItem with
     * the action captured here.
     */
    public void showConfirmDialog(String title, final String action) {
        this.confirmDialog = new ConfirmDialog(CoreApplication.getActivity(), AppResources.StyleResources.Theme_Dialog);
        this.confirmDialog.setMessage(title);
        this.confirmDialog.setNegativeListener(new ConfirmDialog.ButtonListener() {
            @Override
            public void onClick() {
                if (confirmDialog != null && confirmDialog.isShowing()) {
                    confirmDialog.dismiss();
                }

            }
        });
        this.confirmDialog.setPositiveListener(new ConfirmDialog.ButtonListener() {
            @Override
            public void onClick() {
                if (confirmDialog != null && confirmDialog.isShowing()) {
                    confirmDialog.dismiss();
                }

                handleMenuItem(action);
            }
        });
        this.confirmDialog.show();
    }

    /**
     * Holds a row's title, icon, action and confirm flag. The action has no getter, so dispatch
     * relies on the title and position instead.
     */
    public class SettingsItem {
        private String title;
        private int iconRes;
        private String action;
        private boolean confirmRequired;

        /**
         * This form leaves confirmation off.
         */
        public SettingsItem(String title, String action, int icon) {
            this.title = title;
            this.action = action;
            this.iconRes = icon;
            this.confirmRequired = false;
        }

        public SettingsItem(String title, String action, int icon, boolean confirmEnabled) {
            this.title = title;
            this.action = action;
            this.iconRes = icon;
            this.confirmRequired = confirmEnabled;
        }

        public String getTitle() {
            return this.title;
        }

        public int getIconRes() {
            return this.iconRes;
        }

        public boolean isConfirmRequired() {
            return this.confirmRequired;
        }
    }

    /**
     * Reports only the adapter position of the tapped row. Each adapter keeps at most one
     * listener.
     */
    public interface OnItemClickListener {
        void onItemSelected(int position);
    }
}

/*
 * Keeps its state in the private "apprater" preferences. appLaunched must run first, because it is
 * the only place that sets prefs, which both the check and the dialog read.
 */
package com.elvonia.core.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.elvonia.app.LogHolder;
import com.elvonia.core.AppResources;

/**
 * Asks the user to rate the app once it has been launched LAUNCHES_UNTIL_PROMPT times.
 * "Rate now" opens the store page, "No, thanks" stops asking, "Remind me later" starts the count again.
 */
public class AppRater {
    static final int LAUNCHES_UNTIL_PROMPT = 5;
    private static final String LAUNCH_COUNT = "launch_count";
    private static final String DONT_SHOW_AGAIN = "dontshowagain";
    private static SharedPreferences prefs;

    public static void appLaunched(Context context) {
        prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        // commit writes synchronously, so the new count is stored before the method returns; the
        // fifth call leaves 5, and shouldShowRateDialog turns true.
        prefs.edit().putLong(LAUNCH_COUNT, prefs.getLong(LAUNCH_COUNT, 0) + 1).commit();
    }

    public static boolean shouldShowRateDialog() {
        return !prefs.getBoolean(DONT_SHOW_AGAIN, false)
                && prefs.getLong(LAUNCH_COUNT, 0) >= LAUNCHES_UNTIL_PROMPT;
    }

    /** Shows the dialog on the main thread; the page's bridge calls from its own thread. */
    public static void showRateDialog(final Context context, final int themeResId) {
        // Posting to the main looper lets callers on any thread show the dialog, since dialogs
        // must be shown on the UI thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                buildDialog(context, themeResId).show();
            }
        });
    }

    private static AlertDialog.Builder buildDialog(final Context context, int themeResId) {
        // One editor, taken when the dialog is built, serves all three buttons; each button
        // commits only its own change.
        final SharedPreferences.Editor editor = prefs.edit();
        return new AlertDialog.Builder(context, themeResId)
                .setTitle(AppResources.StringResources.rta_dialog_title)
                .setMessage(AppResources.StringResources.rta_dialog_message)
                .setPositiveButton(AppResources.StringResources.rta_dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is stored before the store is opened, so the prompt stops even
                        // when no store app can handle the link.
                        editor.putBoolean(DONT_SHOW_AGAIN, true).commit();
                        try {
                            // NEW_TASK lets the intent start from a context that is not an
                            // activity.
                            context.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + context.getPackageName()))
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        } catch (Exception e) {
                            LogHolder.getLogger().getLogger().error("AppRater no store app " + e.getMessage());
                        }
                    }
                })
                .setNeutralButton(AppResources.StringResources.rta_dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Resetting the count to 0 means five more launches must pass before the
                        // dialog qualifies again.
                        editor.putLong(LAUNCH_COUNT, 0).commit();
                    }
                })
                .setNegativeButton(AppResources.StringResources.rta_dialog_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        editor.putBoolean(DONT_SHOW_AGAIN, true).commit();
                    }
                });
    }
}

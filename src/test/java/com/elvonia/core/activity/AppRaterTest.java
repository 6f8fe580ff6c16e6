/*
 * Tests the rating prompt's counter. After LAUNCHES_UNTIL_PROMPT calls to appLaunched the prompt
 * is due. The neutral answer starts the count again, so the prompt is due after as many launches,
 * while the negative answer keeps it from coming due.
 */
package com.elvonia.core.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;

import com.elvonia.core.AppResources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {

    private void launch(Activity activity, int times) {
        // Each call counts one launch.
        for (int i = 0; i < times; i++) AppRater.appLaunched(activity);
    }

    private void answer(Activity activity, int button) {
        // The dialog is shown and the looper idled so it is on screen before a button, chosen by
        // its DialogInterface constant, is clicked.
        AppRater.showRateDialog(activity, AppResources.StyleResources.MyAlertDialogStyle2);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void asksAfterEnoughLaunchesLaterStartsTheCountAgainNoStopsAsking() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        launch(activity, AppRater.LAUNCHES_UNTIL_PROMPT);
        answer(activity, DialogInterface.BUTTON_NEUTRAL);
        // Just after the neutral answer the prompt is not due; a full new count brings it back.
        assertFalse(AppRater.shouldShowRateDialog());
        launch(activity, AppRater.LAUNCHES_UNTIL_PROMPT);
        assertTrue(AppRater.shouldShowRateDialog());

        answer(activity, DialogInterface.BUTTON_NEGATIVE);
        launch(activity, AppRater.LAUNCHES_UNTIL_PROMPT);
        // After the negative answer even a full count of launches leaves the prompt not due.
        assertFalse(AppRater.shouldShowRateDialog());
    }
}

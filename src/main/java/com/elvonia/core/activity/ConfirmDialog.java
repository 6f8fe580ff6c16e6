/*
 * Inflates the confirmation layout in the constructor, so setMessage works at once, and routes
 * each button click to a listener that is set later.
 */
package com.elvonia.core.activity;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.elvonia.core.AppResources;

/**
 * A message with Yes and No buttons. Each button calls its listener.
 */
public class ConfirmDialog extends Dialog {

    public interface ButtonListener {
        void onClick();
    }

    private ButtonListener positiveListener;
    private ButtonListener negativeListener;

    public ConfirmDialog(Activity activity, int themeResId) {
        super(activity, themeResId);
        setContentView(AppResources.LayoutResources.confirmation_alert_dialog);
        findViewById(AppResources.IdResources.dialog_positive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener must be set before the dialog is shown. A click does not dismiss
                // the dialog, so a listener that wants it gone must call dismiss.
                positiveListener.onClick();
            }
        });
        findViewById(AppResources.IdResources.dialog_negative).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same rule as the Yes button: set it before showing, and dismissing is the
                // listener's job.
                negativeListener.onClick();
            }
        });
    }

    public void setMessage(String message) {
        ((TextView) findViewById(AppResources.IdResources.dialog_message)).setText(message);
    }

    public void setPositiveListener(ButtonListener listener) {
        positiveListener = listener;
    }

    public void setNegativeListener(ButtonListener listener) {
        negativeListener = listener;
    }
}

/*
 * Starts the system speech-recognition screen in free-form mode. It is launched from the
 * application context, which is why FLAG_ACTIVITY_NEW_TASK is added. The recognizer's result does
 * not come back to this class, and a device with no recognizer only logs the failure.
 */
package com.elvonia.core.voice;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.speech.RecognizerIntent;

import com.elvonia.app.LogHolder;
import com.elvonia.core.CoreApplication;

/**
 * Opens the platform's speech recognizer.
 */
public class VoiceInput {

    public void prompt() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            CoreApplication.getAppContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogHolder.getLogger().getLog().error("VoiceInput: no speech recognizer " + e.getMessage());
        }
    }
}

package com.elvonia.core.camera;

import android.content.Intent;
import android.graphics.drawable.Drawable;

/**
 * An app that can crop an image: its label, icon and the intent that starts it.
 */
public class CropOption {
    public CharSequence label;
    public Drawable icon;
    public Intent intent;
}

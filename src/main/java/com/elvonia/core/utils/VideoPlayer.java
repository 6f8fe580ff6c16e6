/*
 * Single-screen activity: onCreate inflates the video layout, attaches a MediaController to the
 * VideoView, hands it the intent's path and starts playback at once. It keeps no state between
 * calls.
 */
package com.elvonia.core.utils;

import android.app.Activity;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.elvonia.core.AppResources;

/**
 * Plays the video file named by the "filepath" extra, with playback controls.
 */
public class VideoPlayer extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutResources.video_view);
        VideoView videoView = findViewById(AppResources.IdResources.video_surface_view);
        videoView.setMediaController(new MediaController(this));
        // getStringExtra returns null when the extra is absent, and that null is what reaches
        // setVideoPath.
        videoView.setVideoPath(getIntent().getStringExtra("filepath"));
        videoView.start();
    }
}

/*
 * Shows a camera preview on a SurfaceView and drives a MediaRecorder built around that same
 * camera. The surface callback opens the camera and keeps the holder, so recording can only start
 * once the surface exists. The button toggles on whether recorder is null: the first press builds
 * and starts it, the second stops, frees and closes. Any failure logs and finishes the screen, and
 * release() frees whatever is still held.
 */
package com.elvonia.core.utils;

import android.app.Activity;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import com.elvonia.app.LogHolder;
import com.elvonia.core.AppResources;

/**
 * Records camera video with sound to the file named by the "filepath" extra. The record_stop
 * button starts recording; pressed again it stops and closes the screen.
 */
public class VideoRecorder extends Activity implements SurfaceHolder.Callback {
    private String filePath;
    private SurfaceHolder holder;
    private Camera camera;
    /**
     * Null while idle. The click handler reads this to tell a start press from a stop press.
     */
    private MediaRecorder recorder;
    private Button recordStop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutResources.videorecorder);
        filePath = getIntent().getStringExtra("filepath");
        ((SurfaceView) findViewById(AppResources.IdResources.camera_surface)).getHolder().addCallback(this);
        recordStop = findViewById(AppResources.IdResources.record_stop);
        recordStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recorder == null) {
                    startRecording();
                } else {
                    // stop comes before release. release also nulls both fields, so the later
                    // release from surfaceDestroyed finds nothing left to free.
                    recorder.stop();
                    release();
                    finish();
                }
            }
        });
    }

    private void startRecording() {
        try {
            // The camera has to be unlocked before setCamera so that MediaRecorder can take it
            // over from the preview.
            camera.unlock();
            recorder = new MediaRecorder();
            recorder.setCamera(camera);
            // MediaRecorder needs this order: sources first, then output format, then encoders,
            // then the output file and preview. Only after that may prepare and start run.
            // Reordering these calls throws an IllegalStateException.
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(filePath);
            recorder.setPreviewDisplay(holder.getSurface());
            recorder.prepare();
            recorder.start();
            // The button now reads Stop. recorder is non-null, so the next click takes the stop
            // branch.
            recordStop.setText("Stop");
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().error("VideoRecorder start " + e.getMessage());
            // release frees a recorder that was only half set up, along with the camera, and puts
            // recorder back to null.
            release();
            finish();
        }
    }

    /**
     * Each object is released and set to null, so a second call does nothing, for example from
     * surfaceDestroyed after a stop press.
     */
    private void release() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // Kept for startRecording, which gives this surface to the recorder as its preview.
        holder = surfaceHolder;
        try {
            // Camera.open() with no argument opens the first back-facing camera. It throws when
            // the camera is busy or absent, and that path ends the activity.
            camera = Camera.open();
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().error("VideoRecorder camera " + e.getMessage());
            finish();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // The surface goes away when the screen is left, so the camera and any recorder still held
        // are released here.
        release();
    }
}

/*
 * A dialog fragment that records microphone audio to the file path given in its arguments and
 * plays it back. The record and play buttons are toggles: their current label decides whether a
 * click starts or stops. While one is running the other buttons are disabled, which keeps
 * recording and playback from overlapping. The recorder and player fields hold the live instances,
 * and these are released and set to null on stop, on failure and on dismiss. The done button and
 * onPause both ask the hosting BrowserShell, through toggleAudioManager, to remove the dialog.
 */
package com.elvonia.core.utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvonia.app.LogHolder;
import com.elvonia.core.AppResources;
import com.elvonia.core.webshell.BrowserShell;
import com.elvonia.download2.Logger;

import java.io.File;
import java.io.IOException;

public class AudioRecorderDialog extends DialogFragment {
    private  static  Logger logger = LogHolder.getLogger().getDefaultLogger();
    /**
     * Filled in onAttach from the "filePath" argument; it is both the recorder's output and the
     * player's source.
     */
    String filePath;
    Button recordButton;
    Button playButton;
    Button doneButton;

    /**
     * Non-null only from a successful startRecording until the next stop or failure;
     * recordButtonClick reads it to learn whether recording began.
     */
    private MediaRecorder recorder = null;
    private MediaPlayer player = null;

    // Used to set an error listener on a MediaRecorder, allows us to see when
// there are errors while recording audio.
    private MediaRecorder.OnErrorListener errorListener = new MediaRecorder.OnErrorListener() {
        @Override
        public void onError(MediaRecorder mediaRecorder, int what, int extra) {

            // Shows the what and extra codes as a short toast; the recorder is left running.
            Toast.makeText(getActivity(), "Error: " + what + ", " + extra, Toast.LENGTH_SHORT).show();
        }
    };
    // Used to set an info listener on a MediaRecorder; info events are ignored.
    private MediaRecorder.OnInfoListener infoListener = new MediaRecorder.OnInfoListener() {
        @Override
        public void onInfo(MediaRecorder mediaRecorder, int what, int extra) {


        }
    };


    /**
     * Sets a new recorder to microphone input, 3GPP container and AMR narrowband encoding, writing
     * to filePath. MediaRecorder requires the source before the format and the format before the
     * encoder, so these calls keep that order.
     */
    private void startRecording() {

        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setOutputFile(filePath);
        recorder.setOnErrorListener(errorListener);
        recorder.setOnInfoListener(infoListener);

        // Clicks arrive on the UI thread, where runOnUiThread runs the runnable at once, so
        // prepare and start have finished by the time startRecording returns.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {
                    recorder.prepare();
                    recorder.start();
                }catch(IllegalStateException e){
                    logger.error("Audio Recorder Audio Recorder Failed" + e.getMessage());
                    recordingFailed(e);
                }
                catch (IOException e) {
                    logger.error("Audio Recorder Audio Recorder Failed" + e.getMessage());
                    recordingFailed(e);
               }
            }

        });

    }

    // The unstarted recorder is released, so stop has nothing to stop, and the user is told.
    private void recordingFailed(Exception e) {
        recorder.release();
        recorder = null;
        Toast.makeText(getActivity(), "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
    }

    /**
     * Does nothing when recorder is null, so onDismiss can call it whether or not a recording is
     * under way.
     */
    private void stopRecording() {
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                // stop throws when no audio was captured yet; the recorder is released all the same
                logger.error("Audio Recorder Stop Failed" + e.getMessage());
            }
            recorder.release();
            recorder = null;
        }
    }
    /**
     * When the clip ends, clicking the play button from code runs the stop branch of
     * playButtonClick, which restores the buttons and releases the player. If setDataSource or
     * prepare fails, the failure is only logged.
     */
    private void startPlayback() {
        player = new MediaPlayer();

        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                  playButton.performClick();
            }
        });
        try {
            player.setDataSource(filePath );
            player.prepare();
            player.start();
        } catch (IOException e) {
            logger.error("Audio Recorder Audio Player Failed" + e.getMessage());
        }
    }

    /**
     * Releasing the player ends playback without a separate stop; clearing the field makes a
     * second call do nothing.
     */
    private void stopPlayback() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Asks the host to remove the dialog using the "Remove_Dialog_Box" key; the host must be a
     * BrowserShell.
     */
    public void doneButtonClick(View view){

        ((BrowserShell)getActivity()).toggleAudioManager("Remove_Dialog_Box");

    }

    /**
     * Needs non-null arguments. The path must contain a '/', because lastIndexOf returns -1
     * otherwise and substring throws; for "/sdcard/a/rec.3gp" the directory is "/sdcard/a", which
     * is created if missing, with failure only logged. Without the key, the host is asked to
     * remove the dialog by its own tag.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if(getArguments().containsKey("filePath")){
            filePath = getArguments().getString("filePath");

            if(filePath !=null) {
                String directoryPath = filePath.substring(0, filePath.lastIndexOf("/"));
                File filedir = new File(directoryPath );
                if (filedir.exists() == false) {
                    filedir.mkdirs();
                    if (filedir.exists() == false || filedir.isDirectory() == false) {

                        logger.info("AudioRecorderDirectory creation failed path - " + directoryPath);

                    }
                }
            }
        }else{
            logger.info("file path for recording audio is null");
            ((BrowserShell)getActivity()).toggleAudioManager(getTag());
        }

    }
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // DialogFragment later swaps this content for the view from onCreateView; touching outside
        // does not close it.
        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_DeviceDefault_DialogWhenLarge_NoActionBar);
        dialog.setContentView(AppResources.LayoutResources.audiorecoder);
        dialog.setCanceledOnTouchOutside(false);

        return dialog;

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The image and status text that the click handlers change are looked up through getView()
        // when a click happens.
        View view = inflater.inflate(AppResources.LayoutResources.audiorecoder, null);
        playButton = view.findViewById(AppResources.IdResources.play_stop);
        recordButton = view.findViewById(AppResources.IdResources.record_stop);
        doneButton = view.findViewById(AppResources.IdResources.cancel_done);

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 playButtonClick(v);
            }
        });
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recordButtonClick(v);
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                doneButtonClick(v);
            }
        });

        return view;

    }
    @Override
    public void onDismiss(final DialogInterface unused) {

        super.onDismiss(unused);
        // Frees the recorder and player whenever the dialog closes, whatever state it was in.
        stopRecording();
        stopPlayback();

    }
    @Override
    public void onPause() {

        // Any pause of the fragment also asks the host to remove the dialog.
        super.onPause();
        ((BrowserShell)getActivity()).toggleAudioManager("Remove_Dialog_Box");

    }
    /**
     * A label containing "Play" starts playback, disables record and done, and shows "Stop"; any
     * other label stops playback and re-enables them. Example: after a recording the label reads
     * "Play", a click changes it to "Stop", and when the clip ends onCompletion clicks again to
     * bring back "Play".
     */
    public void playButtonClick(View view){

        Button button = (Button)view;
        String btnText = button.getText().toString();
        if (btnText.contains("Play")){
            ((ImageView)getView().findViewById(AppResources.IdResources.mic_image)).setImageResource(AppResources.DrawableResources.speaker);

            ((TextView)getView().findViewById(AppResources.IdResources.recordingText)).setText("Playing ...");
            recordButton.setEnabled(false);
            // View.findViewById checks the view's own id first, so this finds doneButton itself.
            doneButton.findViewById(AppResources.IdResources.cancel_done).setEnabled(false);
            button.setText("Stop");
            startPlayback();
        }else{
            ((ImageView)getView().findViewById(AppResources.IdResources.mic_image)).setImageResource(AppResources.DrawableResources.audio_recording_stopped);
            ((TextView)getView().findViewById(AppResources.IdResources.recordingText)).setText("Playing Done");
            recordButton.setEnabled(true);
            doneButton.setEnabled(true);
            button.setText("Play");
            stopPlayback();
        }


    }
    /**
     * Uses the same label toggle as playButtonClick, keyed on "Record". Starting disables play and
     * done and relabels done as "Done"; stopping re-enables both so the recording can be played
     * back or accepted.
     */
    public void recordButtonClick(View view){

        Button button = (Button)view;
        String btnText = button.getText().toString();
        if (btnText.contains("Record")){
            startRecording();
            // prepare or start failed: the error is shown and the screen stays as it was
            if (recorder == null) return;
            playButton.setEnabled(false);
            doneButton.setText("Done");
            doneButton.setEnabled(false);
            ((TextView)getView().findViewById(AppResources.IdResources.recordingText)).setText("Recording...");
            ((ImageView)getView().findViewById(AppResources.IdResources.mic_image)).setImageResource(AppResources.DrawableResources.audio_recording_started);
            button.setText("Stop");
        }else{
            ((TextView)getView().findViewById(AppResources.IdResources.recordingText)).setText("Recording Done");
            stopRecording();
            playButton.setEnabled(true);
            doneButton.setEnabled(true);
            ((ImageView)getView().findViewById(AppResources.IdResources.mic_image)).setImageResource(AppResources.DrawableResources.audio_recording_stopped);
            button.setText("Record");
        }


    }
}

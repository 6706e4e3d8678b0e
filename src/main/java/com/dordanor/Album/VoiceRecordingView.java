/*
 * Builds a vertical panel with a title, a status line, Record and Play toggles and a delete link,
 * and binds it to one voice note named in the metadata given to setModel. Clicks, the back press
 * and detaching from the window start or stop a single MediaRecorder or MediaPlayer, and at most
 * one of the two is active at a time. While either is active, a runnable on the main thread calls
 * refreshContent every 200 ms, and refreshContent picks all texts and visibilities from the two
 * fields and the saved file. A finished recording is first written under a temporary name and then
 * renamed, after which the metadata keys are updated and the callback runs.
 */
package com.dordanor.Album;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dd.plist.NSDictionary;
import com.dordanor.BaseActivity;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Utilities.MetadataUtils;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Utilities.iOSTime;
import com.dordanor.Views.Label;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;

import java.io.File;
import java.util.Locale;

/**
 * Records, plays back and deletes a voice note that tells the story of an album (or a photo).
 *
 * The note is an .m4a file in the album folder. The metadata dictionary it is given is changed in
 * place: AudioFile holds the file name, AudioLength the length in whole seconds and
 * AudioTimestamp the recording time. The callback is told after every recording or deletion.
 */
public class VoiceRecordingView extends LinearLayout {

    private static final String LOG_TAG = "VoiceRecordingView";
    /**
     * Three minutes (180000 ms), after which the recorder reports
     * MEDIA_RECORDER_INFO_MAX_DURATION_REACHED and the recording is stopped and kept.
     */
    private static final int MAX_DURATION_MS = 3 * 60 * 1000;
    /**
     * A 200 ms tick lets the elapsed time and playback position labels, shown in whole seconds,
     * update several times per second.
     */
    private static final long TICK_MS = 200;

    /**
     * Told when a note was recorded or deleted, so the owner can refresh what it shows.
     */
    public interface VoiceRecordingCallback {
        void onRecordingChanged();
    }

    private final BaseActivity mActivity;
    private final boolean mForPhoto;
    /**
     * Bound to the main looper so that the ticker's refreshContent calls touch the labels on the
     * UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final Label mTitleLabel;
    private final Label mStatusLabel;
    private final Label mRecordButton;
    private final Label mPlayButton;
    private final Label mDeleteButton;

    /**
     * mAlbumPath and mMetadata stay null until setModel runs; recording, playing and deleting all
     * return early while they are null.
     */
    private File mAlbumPath;
    private NSDictionary mMetadata;
    private VoiceRecordingCallback mCallback;

    /**
     * Non-null exactly while a recording is in progress; refreshContent, the button handlers and
     * the ticker all read this field as the recording state.
     */
    private MediaRecorder mRecorder;
    /**
     * The temporary .tmp file being written, which is kept alongside mRecorder and cleared with
     * it.
     */
    private File mRecordingFile;
    private long mRecordingStart;
    /**
     * Non-null exactly while playback is in progress; stopPlaying nulls it before releasing the
     * player.
     */
    private MediaPlayer mPlayer;

    /**
     * Reposts itself only while a recorder or player exists, so once both stop the ticking ends
     * after at most one more refresh.
     */
    private final Runnable mTicker = new Runnable() {
        @Override
        public void run() {
            refreshContent();
            if (mRecorder != null || mPlayer != null) {
                mHandler.postDelayed(this, TICK_MS);
            }
        }
    };

    /**
     * @param forPhoto Whether the note belongs to a single photo rather than an album; only the
     *                 texts differ.
     */
    public VoiceRecordingView(BaseActivity activity, boolean forPhoto) {
        super(activity);
        mActivity = activity;
        mForPhoto = forPhoto;

        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        final int padding = UIUtils.dpToPxi(StyleGuide.SIZE_DP.EDGE_PADDING, activity);
        setPadding(padding, padding, padding, padding);

        mTitleLabel = new Label(activity);
        mTitleLabel.setStyle(StyleGuide.Style.H5);
        mTitleLabel.setColor(StyleGuide.COLOR.TITLE);
        mTitleLabel.setGravity(Gravity.CENTER);
        addView(mTitleLabel);

        mStatusLabel = new Label(activity);
        mStatusLabel.setStyle(StyleGuide.Style.S);
        mStatusLabel.setColor(StyleGuide.COLOR.TEXT_SECONDARY);
        mStatusLabel.setGravity(Gravity.CENTER);
        LayoutParams statusParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        statusParams.topMargin = padding / 2;
        statusParams.bottomMargin = padding;
        addView(mStatusLabel, statusParams);

        LinearLayout buttons = new LinearLayout(activity);
        buttons.setOrientation(HORIZONTAL);
        buttons.setGravity(Gravity.CENTER);
        addView(buttons);

        // Acts as a toggle, stopping a running recording or asking for the microphone and then
        // starting one.
        mRecordButton = StyleGuide.createActionButton(activity, "Record");
        mRecordButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRecorder != null) {
                    stopRecording();
                } else {
                    startRecordingWithPermission();
                }
            }
        });
        buttons.addView(mRecordButton);

        // Acts as a toggle on mPlayer; refreshContent hides this button while recording, so it
        // never starts playback during a recording.
        mPlayButton = StyleGuide.createActionButton(activity, "Play", StyleGuide.COLOR.BACKGROUND_LIGHT, StyleGuide.COLOR.PRIMARY);
        mPlayButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlayer != null) {
                    stopPlaying();
                } else {
                    startPlaying();
                }
            }
        });
        LayoutParams playParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        playParams.leftMargin = padding / 2;
        buttons.addView(mPlayButton, playParams);

        mDeleteButton = new Label(activity);
        mDeleteButton.setStyle(StyleGuide.Style.F);
        mDeleteButton.setColor(StyleGuide.COLOR.TEXT_SECONDARY);
        mDeleteButton.setText(StringsLocalizer.Localize("Delete recording"));
        mDeleteButton.setPadding(padding, padding / 2, padding, padding / 2);
        mDeleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteRecording();
            }
        });
        LayoutParams deleteParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        deleteParams.topMargin = padding / 2;
        addView(mDeleteButton, deleteParams);

        // Sets the initial texts; with no model yet, getAudioFile is null, so the view shows the
        // "Record the story…" state.
        refreshContent();
    }

    /**
     * @param albumPath The folder the note file is kept in.
     * @param metadata  The metadata that names the note; it is changed in place.
     */
    public void setModel(File albumPath, NSDictionary metadata) {
        // Only stores the references; a recorder or player that is already running keeps going
        // with its own files.
        mAlbumPath = albumPath;
        mMetadata = metadata;
        refreshContent();
    }

    public void setCallback(VoiceRecordingCallback callback) {
        mCallback = callback;
    }

    /**
     * Updates the texts and buttons to the current state: recording, playing, a saved note or
     * none.
     */
    public void refreshContent() {
        // A note counts as present only if the metadata names a file and that file exists on disk,
        // so a stale name shows the empty state.
        final File audioFile = getAudioFile();
        final boolean hasNote = audioFile != null && audioFile.exists();
        final int length = mMetadata != null ? MetadataUtils.getInt(mMetadata, MetadataUtils.KEY_AUDIO_LENGTH) : 0;

        if (mRecorder != null) {
            mTitleLabel.setText(StringsLocalizer.Localize("Recording..."));
            // Elapsed time is truncated to whole seconds, for example 2700 ms since start shows
            // "0:02".
            mStatusLabel.setText(formatSeconds((int) ((SystemClock.elapsedRealtime() - mRecordingStart) / 1000)));
            mRecordButton.setText(StringsLocalizer.Localize("Stop"));
        } else {
            mTitleLabel.setText(StringsLocalizer.Localize(hasNote
                    ? (mForPhoto ? "The story of this photo" : "The story of this album")
                    : (mForPhoto ? "Record the story of this photo" : "Record the story of this album")));
            if (mPlayer != null) {
                int position = 0;
                try {
                    // Milliseconds are turned into whole seconds; a player in a bad state leaves
                    // the position at 0 instead of throwing. For example, 65 s into a 120 s note
                    // reads "1:05 / 2:00".
                    position = mPlayer.getCurrentPosition() / 1000;
                } catch (IllegalStateException ignored) {
                }
                mStatusLabel.setText(formatSeconds(position) + " / " + formatSeconds(length));
            } else {
                mStatusLabel.setText(hasNote ? formatSeconds(length) : StringsLocalizer.Localize("Tap Record and tell it in your own voice"));
            }
            mRecordButton.setText(StringsLocalizer.Localize(hasNote ? "Record again" : "Record"));
        }

        mPlayButton.setText(StringsLocalizer.Localize(mPlayer != null ? "Stop" : "Play"));
        // Play is shown only for a saved note outside recording, and Delete is hidden during
        // playback too, so a file is never removed while it is open.
        mPlayButton.setVisibility(hasNote && mRecorder == null ? VISIBLE : GONE);
        mDeleteButton.setVisibility(hasNote && mRecorder == null && mPlayer == null ? VISIBLE : GONE);
    }

    /**
     * Stops a recording (keeping it) or a playback in progress.
     *
     * @return true when something was stopped, so the back press is used up.
     */
    public boolean onBackPressed() {
        // Stops one thing per press; the checks never both match because startRecording stops
        // playback first.
        if (mRecorder != null) {
            stopRecording();
            return true;
        }
        if (mPlayer != null) {
            stopPlaying();
            return true;
        }
        return false;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Leaving the screen keeps what was recorded so far and ends playback.
        if (mRecorder != null) stopRecording();
        if (mPlayer != null) stopPlaying();
        super.onDetachedFromWindow();
    }

    private File getAudioFile() {
        // Returns null when there is no model, no AudioFile key, or a value that is not a
        // non-empty string; callers treat null as having no note.
        if (mAlbumPath == null || mMetadata == null || !mMetadata.containsKey(MetadataUtils.KEY_AUDIO_FILE)) return null;
        Object name = mMetadata.get(MetadataUtils.KEY_AUDIO_FILE).toJavaObject();
        if (!(name instanceof String) || ((String) name).isEmpty()) return null;
        return new File(mAlbumPath, (String) name);
    }

    private void startRecordingWithPermission() {
        // Needs a model, because the temporary file goes in mAlbumPath and the result is written
        // into mMetadata.
        if (mAlbumPath == null || mMetadata == null) return;
        mActivity.requestPermissions(new BaseActivity.PermissionRequestCallback() {
            @Override
            public void onRequestPermissionsResult(String[] permissions, int[] results) {
                // Only RECORD_AUDIO is requested, so results[0] is its answer; an empty result
                // array, which can come from a cancelled request, is treated as a denial.
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    startRecording();
                } else {
                    mStatusLabel.setText(StringsLocalizer.Localize("Recording needs access to the microphone"));
                }
            }
        }, Manifest.permission.RECORD_AUDIO);
    }

    private void startRecording() {
        // The permission answer can arrive after the view left the window, and
        // onDetachedFromWindow would no longer stop a recorder started then, so no recording
        // starts while detached.
        if (mRecorder != null || !isAttachedToWindow()) return;
        if (mPlayer != null) stopPlaying();

        // Recorded to a temporary name first, so a failed recording never replaces a good one.
        mRecordingFile = new File(mAlbumPath, String.format(Locale.US, "audio_%d.m4a.tmp", System.currentTimeMillis()));
        MediaRecorder recorder = new MediaRecorder();
        try {
            // The order of audio source, output format, encoder and settings followed by prepare
            // is the order MediaRecorder requires; AAC in an MPEG-4 container produces the .m4a
            // file.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioSamplingRate(44100);
            recorder.setAudioEncodingBitRate(96000);
            recorder.setMaxDuration(MAX_DURATION_MS);
            recorder.setOutputFile(mRecordingFile.getAbsolutePath());
            // Reaching the three-minute limit ends the recording through the normal path, so the
            // note is saved just as if Stop had been tapped.
            recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                @Override
                public void onInfo(MediaRecorder mr, int what, int extra) {
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                        stopRecording();
                    }
                }
            });
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            Log.w(LOG_TAG, "Can't start recording: " + e);
            // On failure the recorder is released and the partial temporary file is removed, and
            // mRecorder stays null so the view stays out of the recording state.
            recorder.release();
            mRecordingFile.delete();
            mRecordingFile = null;
            mStatusLabel.setText(StringsLocalizer.Localize("Couldn't start recording"));
            return;
        }

        // The state is published only after start succeeded, and the ticker is reposted once so
        // two ticking loops never run together.
        mRecorder = recorder;
        mRecordingStart = SystemClock.elapsedRealtime();
        EventLogger.logEvent("VOICE_RECORD_START", "Album", !mForPhoto);
        mHandler.removeCallbacks(mTicker);
        mHandler.post(mTicker);
    }

    /**
     * Ends the recording; a note that was captured replaces the current one.
     */
    private void stopRecording() {
        // Fields are cleared before stop(), so a second call from the info listener, the back
        // press or detach finds mRecorder null and returns.
        if (mRecorder == null) return;
        final MediaRecorder recorder = mRecorder;
        final File recorded = mRecordingFile;
        mRecorder = null;
        mRecordingFile = null;
        mHandler.removeCallbacks(mTicker);

        // Length is measured with the elapsed-time clock, which keeps counting in deep sleep and
        // is not affected by changes to the wall clock.
        final long elapsedMs = SystemClock.elapsedRealtime() - mRecordingStart;
        boolean ok = true;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // stop() fails when nothing was captured, e.g. a tap straight after starting.
            ok = false;
        }
        recorder.release();

        // A failed stop or a missing file leaves the earlier note and metadata unchanged, and only
        // the temporary file is removed.
        if (!ok || recorded == null || !recorded.exists()) {
            if (recorded != null) recorded.delete();
            refreshContent();
            return;
        }

        final File oldNote = getAudioFile();
        // Drops the temporary suffix, for example turning audio_<millis>.m4a.tmp into
        // audio_<millis>.m4a.
        final File note = new File(mAlbumPath, recorded.getName().replace(".tmp", ""));
        if (!recorded.renameTo(note)) {
            recorded.delete();
            mStatusLabel.setText(StringsLocalizer.Localize("Couldn't save the recording"));
            return;
        }
        // The old note is deleted only after the new one is in place, and never when both have the
        // same path.
        if (oldNote != null && !oldNote.equals(note)) oldNote.delete();

        // Whole seconds, rounded up, so a short note still counts as having audio.
        final int seconds = (int) Math.max(1, (elapsedMs + 999) / 1000);
        // These writes go straight into the shared dictionary; for example, 2500 ms recorded gives
        // (2500+999)/1000 = 3, and 0 ms gives max(1, 0) = 1.
        mMetadata.put(MetadataUtils.KEY_AUDIO_FILE, note.getName());
        mMetadata.put(MetadataUtils.KEY_AUDIO_LENGTH, seconds);
        mMetadata.put(MetadataUtils.KEY_AUDIO_TIMESTAMP, iOSTime.getTimestamp());
        EventLogger.logEvent("VOICE_RECORD_SAVE", "Length", seconds);

        refreshContent();
        // Runs after refreshContent so that the owner sees the updated metadata and the view
        // already shows the new note.
        if (mCallback != null) mCallback.onRecordingChanged();
    }

    private void startPlaying() {
        final File note = getAudioFile();
        // No playback during a recording or without a file that exists on disk.
        if (note == null || !note.exists() || mRecorder != null) return;

        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(note.getAbsolutePath());
            // At the end of the note, completion releases the player and refreshes the view, so
            // the Play button turns back from "Stop".
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopPlaying();
                }
            });
            // prepare() is synchronous on the calling thread, and any failure in loading or
            // starting releases the player and shows an error.
            player.prepare();
            player.start();
        } catch (Exception e) {
            Log.w(LOG_TAG, "Can't play recording: " + e);
            player.release();
            mStatusLabel.setText(StringsLocalizer.Localize("Couldn't play the recording"));
            return;
        }
        mPlayer = player;
        EventLogger.logEvent("VOICE_RECORD_PLAY");
        mHandler.removeCallbacks(mTicker);
        mHandler.post(mTicker);
    }

    private void stopPlaying() {
        // The field is cleared and the ticker removed before stopping, so the completion listener
        // and the button cannot release the same player twice.
        if (mPlayer == null) return;
        MediaPlayer player = mPlayer;
        mPlayer = null;
        mHandler.removeCallbacks(mTicker);
        try {
            // stop() throws in some player states, for example after an error, but release runs in
            // every case.
            player.stop();
        } catch (IllegalStateException ignored) {
        }
        player.release();
        refreshContent();
    }

    private void deleteRecording() {
        // Refused during a recording; playback is stopped first so the file is closed before it is
        // deleted.
        if (mRecorder != null || mMetadata == null) return;
        if (mPlayer != null) stopPlaying();
        File note = getAudioFile();
        if (note != null) note.delete();
        // All three keys are removed even when no file existed, so the metadata no longer refers
        // to a note.
        mMetadata.remove(MetadataUtils.KEY_AUDIO_FILE);
        mMetadata.remove(MetadataUtils.KEY_AUDIO_LENGTH);
        mMetadata.remove(MetadataUtils.KEY_AUDIO_TIMESTAMP);
        EventLogger.logEvent("VOICE_RECORD_DELETE");

        refreshContent();
        if (mCallback != null) mCallback.onRecordingChanged();
    }

    private static String formatSeconds(int seconds) {
        // Minutes followed by two-digit seconds, for example 75 becomes "1:15" and 5 becomes
        // "0:05"; minutes are not wrapped into hours.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}

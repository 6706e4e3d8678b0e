/*
 * Runs the camera screen in a demo mode where a bundled video plays in the preview area and a
 * bundled still image is saved as the photo. It hosts a CameraXFragment, forwards appear and
 * disappear to it, and supplies the VideoView through createPreviewView. For each stage the caller
 * runs prepareVideo and then playVideo. Once playback passes 3 seconds, prepareCapture allows a
 * shot. capture copies the .jpg asset named after the video into a cache album, hands it to the
 * fragment and runs shot detection on a background thread.
 */
package com.dordanor.CameraNew;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dordanor.Application;
import com.dordanor.BaseActivity;
import com.dordanor.Camera.QuadPostProcessor;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.Album;
import com.dordanor.Content.Library;
import com.dordanor.Controller;
import com.dordanor.Core.FileUtils;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.Label;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.Toolbar;
import com.dordanor.Views.UIUtils;
import com.dordanor.base.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

public class CameraXDemoController extends Controller implements CameraXFragment.CameraXFragmentContainer {
    private final CameraXFragment mFragment;
    private final File demoAlbumFile;

    /**
     * Start time of the latest capture request. A value of 0 means it was aborted, and the delayed
     * save checks for that before writing anything.
     */
    private long mCaptureStart;

    private Label mDemoStageLabel;
    private VideoView mVideoView;

    private String mVideoPath;
    /**
     * -1 until setDemoStage is called, so an event logged before that reads stage 0.
     */
    private int mDemoStage = -1;
    private final int mDemoStageCount = Application.get().getResources().getInteger(R.integer.demoStageCount);

    private final MediaPlayer.OnPreparedListener mVideoPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(final MediaPlayer mp) {
            // Playback resumes from the saved position. When starting from 0 it plays for 100ms
            // and pauses, so a first frame is visible before playVideo starts it. pause can throw
            // IllegalStateException if the player was released in between, which is only logged.
            mp.seekTo(mSeekTo);

            mp.start();

            if (mSeekTo == 0) {
                // Start briefly so a frame gets rendered, then pause
                mVideoView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mp.pause();
                        } catch (IllegalStateException e) {
                            Log.w("CameraXDemoController", "Can't pause media player " + e.getMessage());
                        }
                    }
                }, 100);
            }
        }
    };

    /**
     * Once set, mTookPhoto blocks further captures of the same video until prepareVideo resets it.
     */
    private boolean mTookPhoto = false;
    /**
     * Resume position in milliseconds, saved in onPause and reset to 0 by prepareVideo and after a
     * capture.
     */
    private int mSeekTo = 0;

    public CameraXDemoController(BaseActivity activity) {
        super(activity);
        mFragment = new CameraXFragment(this);

        // Demo photos go to a cache subdirectory. A failed mkdirs is only logged, so later saves
        // into it may fail.
        demoAlbumFile = new File(activity.getCacheDir().getAbsolutePath() + "/album_demo/");

        if (!demoAlbumFile.exists()) {
            final boolean created = demoAlbumFile.mkdirs();

            if (!created){
                Log.w(getClass().getSimpleName(), "Unable to create demo album directory");
            }
        }
    }

    @Override
    public void willAppear() {
        super.willAppear();

        mFragment.onStart();
    }

    @Override
    public void willDisappear() {
        super.willDisappear();

        mFragment.onStop();
    }

    @Override
    protected View createView() {
        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View view = mFragment.onCreateView(inflater, null, null);
        // Padding by the status and navigation bar heights keeps the fragment's content clear of
        // the system bars.
        view.setPadding(0, UIUtils.getStatusBarHeight(), 0, UIUtils.getNavBarHeight(getActivity()));
        return view;
    }

    public boolean isFancyAnimRunning() {
        return mFragment.mCameraFancyAnimationView != null && mFragment.mCameraFancyAnimationView.isAnimRunning();
    }

    @Override
    public void setupBottomBarLeftBtn(ViewGroup btnContainer) {

    }

    public void setDemoStage(int demoStage) {
        this.mDemoStage = demoStage;

        // The label shows a 1-based "part n/N" only when there is more than one stage and the
        // stage is below the count; stage 0 of 3 reads part 1/3. Otherwise the label turns
        // invisible but keeps its space. The stage passed in goes to the animation view in both
        // cases.
        if (mDemoStageCount > 1 && demoStage < mDemoStageCount) {
            mDemoStage = demoStage;

            if (mDemoStageLabel != null) {
                mDemoStageLabel.setVisibility(View.VISIBLE);

                mDemoStageLabel.setText(StringsLocalizer.localize(
                        "Demo - part %d/%d",
                        mDemoStage + 1,
                        mDemoStageCount
                ));
            }
        } else {
            if (mDemoStageLabel != null) {
                mDemoStageLabel.setVisibility(View.INVISIBLE);
            }
        }

        if (mFragment.mCameraFancyAnimationView != null) {
            mFragment.mCameraFancyAnimationView.setDemoStage(demoStage);
        }
    }

    /**
     * Needs createPreviewView to have run, since mVideoView is used directly. The path is kept so
     * capture can find the matching .jpg. State is reset even when the asset cannot be resolved,
     * in which case no video is loaded.
     */
    public void prepareVideo(String videoPath) {
        mSeekTo = 0;
        this.mVideoPath = videoPath;

        final String path = FileUtils.pathForAsset(videoPath, getActivity());

        mFragment.animateShutterHint(false);

        mTookPhoto = false;

        if (path == null) {
            return;
        }

        mVideoView.setVideoURI(Uri.parse("file://" + path));
    }

    public void stopVideo() {
        mVideoView.stopPlayback();
    }

    public void playVideo() {
        mVideoView.start();

        // The shutter hint appears after 3000ms, the same point from which prepareCapture allows a
        // shot.
        mVideoView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mFragment.animateShutterHint(true);
            }
        }, 3000);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saved so the prepared listener can seek back to this position the next time the video is
        // prepared.
        mSeekTo = mVideoView.getCurrentPosition();
    }

    @Override
    public View createPreviewView() {
        mVideoView = new VideoView(getActivity());

        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // On completion, playback loops from 3000ms rather than from 0, so repeats skip
                // the opening and stay capturable. SEEK_CLOSEST needs API 26; older versions use
                // VideoView.seekTo instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mediaPlayer.seekTo(3000, MediaPlayer.SEEK_CLOSEST);
                } else {
                    mVideoView.seekTo(3000);
                }

                mediaPlayer.start();
            }
        });

        mVideoView.setOnPreparedListener(mVideoPreparedListener);

        return mVideoView;
    }

    @Override
    public QuadPostProcessor getPostProcessor() {
        return null;
    }

    @Override
    public boolean isDemoMode() {
        return true;
    }

    @Override
    public void setupToolbar(Toolbar toolbar) {
        mDemoStageLabel = new Label(getActivity());
        mDemoStageLabel.setStyle(StyleGuide.Style.H5);
        mDemoStageLabel.setColor(StyleGuide.COLOR.PRIMARY);

        toolbar.setCenterView(mDemoStageLabel);
    }

    @Override
    public boolean prepareCapture() {
        // A shot is allowed only while the video is playing, before a photo was taken for it, and
        // past 3000ms. At 2500ms this returns false.
        if (!mVideoView.isPlaying()) {
            return false;
        }

        if (mTookPhoto) {
            return false;
        }

        return mVideoView.getCurrentPosition() > 3000;
    }

    @Override
    public void capture() {
        final long captureStart = System.currentTimeMillis();
        mCaptureStart = captureStart;

        // Saving waits 650ms and goes ahead only if this request is still the latest, was not
        // aborted, and began at least 600ms earlier. Example: captures at t=0 and t=200ms. The
        // first runnable fires at 650, sees a start of 200 with only 450ms elapsed, and returns.
        // The second fires at 850, sees 650ms elapsed, and saves.
        mVideoView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mCaptureStart == 0 || (System.currentTimeMillis() - mCaptureStart < 600)) {
                    return;
                }

                if (captureStart != mCaptureStart) {
                    return;
                }

                mTookPhoto = true;

                // The still image asset has the video's path with .jpg in place of .mp4.
                final String assetPath = mVideoPath.replace(".mp4", ".jpg");

                final File picFile = Library.newPhotoFile(demoAlbumFile);

                // The asset is copied to a temp file and then renamed, so picFile only appears
                // once the copy is complete. A failed rename is logged, but the flow goes on with
                // picFile.
                try (InputStream inputStream = getActivity().getAssets().open(assetPath)) {
                    final File tempFile = FileUtils.tempForFile(picFile);
                    try (OutputStream outputStream = new FileOutputStream(tempFile)) {
                        final byte[] buffer = new byte[1024];
                        int read;
                        while ((read = inputStream.read(buffer)) > 0) {
                            outputStream.write(buffer, 0, read);
                        }
                    }

                    if (!tempFile.renameTo(picFile)) {
                        Log.e("CameraXDemoController", "Unable to save picture to : " + picFile);
                    }
                } catch (Exception e) {
                    // A copy failure returns before the video is paused. mTookPhoto is already
                    // true at that point, so further captures are refused until prepareVideo.
                    Log.e("CameraXDemoController", "Unable to take demo photo.", e);
                    return;
                }

                mVideoView.pause();
                mSeekTo = 0;

                // After another 400ms the file goes to the fragment, whose callback broadcasts
                // CameraXActivity.CameraDone locally. Detection runs on a new thread, with the
                // negative and single-shot flags read from resources.
                mVideoView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mFragment.onPictureTaken(picFile, new Runnable() {
                            @Override
                            public void run() {
                                LocalBroadcastManager.getInstance(Application.get()).sendBroadcast(new Intent("CameraXActivity.CameraDone"));
                            }
                        }, true);

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                boolean shootingNegative = Application.get().getResources().getBoolean(R.bool.shootingNegative);
                                boolean shootingJustOne = Application.get().getResources().getBoolean(R.bool.shootingJustOne);
                                Album.runDetectionForShots(Application.get(), Collections.singletonList(picFile.getAbsolutePath()), shootingNegative, shootingJustOne, null);
                            }
                        }).start();
                    }
                }, 400);
            }
        }, 650);

        // The event is logged when the capture is requested, with a 1-based stage number, whether
        // or not the delayed save later goes ahead.
        EventLogger.logEvent("ONBOARD_TAKE_PHOTO_STAGE_" + (mDemoStage + 1));
    }

    @Override
    public void abortCapture() {
        // Zeroing the start time makes any pending delayed save return without saving.
        mCaptureStart = 0;
    }
}

package com.dordanor.Views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A background video player (the onboarding clip): it plays one video, optionally in
 * a loop, scaled into the view by a resize mode, and follows its screen's lifecycle through
 * {@link #pause()}, {@link #resume()} and {@link #teardown()}.
 * <p>
 * Playback begins once the view has a surface and the video is prepared, after the start delay.
 * The start runnable is called when the first frame is on screen, so a placeholder background can
 * be swapped then. Not to be confused with android.widget.VideoView, which the memos use.
 */
public class VideoView extends FrameLayout implements TextureView.SurfaceTextureListener {

    private static final String TAG = "VideoView";

    // Resize modes (the same numbers as the usual player views use).
    private static final int RESIZE_MODE_FIT = 0;
    private static final int RESIZE_MODE_FIXED_WIDTH = 1;
    private static final int RESIZE_MODE_FIXED_HEIGHT = 2;
    private static final int RESIZE_MODE_FILL = 3;
    private static final int RESIZE_MODE_ZOOM = 4;

    private final TextureView mTextureView;
    /**
     * Starts and their delays run on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Matrix mMatrix = new Matrix();

    private Uri mUri;
    private boolean mLoop;
    private long mStartDelay;
    private Runnable mStartRunnable;
    private int mResizeMode = RESIZE_MODE_FIT;

    private Surface mSurface;
    private MediaPlayer mPlayer;
    private boolean mPrepared;
    private boolean mPaused;
    private boolean mStartedOnce;
    private boolean mFirstFrameShown;
    private int mVideoWidth;
    private int mVideoHeight;

    private final Runnable mStartPlayback = new Runnable() {
        @Override
        public void run() {
            // A start may still be queued after pause or release, and this guard drops it.
            // mStartedOnce is set first so that later starts skip the delay.
            if (mPlayer == null || !mPrepared || mPaused) return;
            mStartedOnce = true;
            try {
                mPlayer.start();
            } catch (IllegalStateException e) {
                Log.w(TAG, "Unable to start playback: " + e.getMessage());
            }
        }
    };

    public VideoView(Context context) {
        this(context, null);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mTextureView = new TextureView(context);
        mTextureView.setSurfaceTextureListener(this);
        addView(mTextureView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * How long to wait, once the video is ready, before its first start.
     */
    public void setStartDelay(long delayMs) {
        // Negative delays become 0.
        mStartDelay = Math.max(0, delayMs);
    }

    /**
     * Called once, when the first frame of the video is on screen.
     */
    public void setStartRunnable(Runnable runnable) {
        mStartRunnable = runnable;
    }

    /**
     * How the video fills the view: 0 fits inside it, 1 keeps the view's width and sizes its
     * height to the video, 2 the same for the height, 3 stretches it over the view and 4 zooms it
     * to cover the view, cropping what sticks out.
     */
    public void setResizeMode(int resizeMode) {
        mResizeMode = resizeMode;
        requestLayout();
        // Both steps are needed: the fixed modes change measuring, and FIT and ZOOM change the
        // transform.
        updateTransform();
    }

    /**
     * Loads the video at uri (replacing any earlier one) and plays it, in a loop if asked, as soon
     * as the view can show it.
     */
    public void setup(Uri uri, boolean loop) {
        releasePlayer();
        mUri = uri;
        mLoop = loop;
        mPaused = false;
        mStartedOnce = false;
        mFirstFrameShown = false;
        openIfReady();
    }

    /**
     * Stops playback where it is; {@link #resume()} goes on from there.
     */
    public void pause() {
        mPaused = true;
        mHandler.removeCallbacks(mStartPlayback);
        if (mPlayer != null && mPrepared) {
            try {
                if (mPlayer.isPlaying()) mPlayer.pause();
            } catch (IllegalStateException e) {
                Log.w(TAG, "Unable to pause: " + e.getMessage());
            }
        }
    }

    /**
     * Goes on playing after {@link #pause()}; does nothing while already playing.
     */
    public void resume() {
        mPaused = false;
        if (mPlayer == null) {
            openIfReady();
            return;
        }
        // Not prepared yet: onPrepared posts the start now that mPaused is false.
        if (!mPrepared) return;

        try {
            if (mPlayer.isPlaying()) return;
        } catch (IllegalStateException e) {
            // isPlaying() throws while the player is in an error state; nothing is scheduled then.
            return;
        }

        mHandler.removeCallbacks(mStartPlayback);
        // The start delay is for the first start only.
        mHandler.postDelayed(mStartPlayback, mStartedOnce ? 0 : mStartDelay);
    }

    /**
     * Stops and frees the player for good; the view shows nothing more until the next setup.
     */
    public void teardown() {
        // With the uri cleared, a new surface will not reopen the video.
        mUri = null;
        releasePlayer();
    }

    private void openIfReady() {
        // This runs when the uri or the surface arrives, whichever comes second. A non-null
        // mPlayer stops a second open.
        if (mUri == null || mSurface == null || mPlayer != null) return;

        final MediaPlayer player = new MediaPlayer();
        // mPlayer is set before any listener is registered, so callbacks can compare against it.
        // Callbacks from a released or replaced player are then ignored.
        mPlayer = player;
        mPrepared = false;

        try {
            player.setDataSource(getContext(), mUri);
            player.setSurface(mSurface);
            player.setLooping(mLoop);
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    if (mp != mPlayer) return;
                    mPrepared = true;
                    mVideoWidth = mp.getVideoWidth();
                    mVideoHeight = mp.getVideoHeight();
                    requestLayout();
                    updateTransform();

                    // If paused while preparing, nothing is posted here; resume() posts the start
                    // later.
                    if (!mPaused) {
                        mHandler.removeCallbacks(mStartPlayback);
                        mHandler.postDelayed(mStartPlayback, mStartedOnce ? 0 : mStartDelay);
                    }
                }
            });
            player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                    // A size of 0 means unknown. The last known size is kept so that onMeasure and
                    // updateTransform never divide by 0.
                    if (mp != mPlayer || width == 0 || height == 0) return;
                    mVideoWidth = width;
                    mVideoHeight = height;
                    requestLayout();
                    updateTransform();
                }
            });
            player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) onFirstFrame();
                    return false;
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Log.w(TAG, "Playback error " + what + "/" + extra + " for " + mUri);
                    if (mp == mPlayer) releasePlayer();
                    // Returning true marks the error as handled, so the completion listener is not
                    // called for it.
                    return true;
                }
            });
            player.prepareAsync();
        } catch (Exception e) {
            Log.w(TAG, "Unable to open " + mUri + ": " + e.getMessage());
            // mPlayer is left null, so a later resume() or a new surface tries to open again.
            releasePlayer();
        }
    }

    private void onFirstFrame() {
        // The flag is reset only in setup(), so a recreated surface does not run the start
        // runnable twice.
        if (mFirstFrameShown) return;
        mFirstFrameShown = true;
        if (mStartRunnable != null) mStartRunnable.run();
    }

    private void releasePlayer() {
        mHandler.removeCallbacks(mStartPlayback);
        if (mPlayer != null) {
            MediaPlayer player = mPlayer;
            // The field is cleared before reset(), so callbacks fired during the reset fail their
            // mp != mPlayer checks.
            mPlayer = null;
            mPrepared = false;
            try {
                // A failing reset() is ignored so that release() still runs.
                player.reset();
            } catch (Exception ignored) {
            }
            player.release();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mVideoWidth > 0 && mVideoHeight > 0) {
            if (mResizeMode == RESIZE_MODE_FIXED_WIDTH) {
                int width = MeasureSpec.getSize(widthMeasureSpec);
                // Width 1080 with a 1920x1080 video gives height 1080*1080/1920 = 607; the integer
                // division truncates.
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(width * mVideoHeight / mVideoWidth, MeasureSpec.EXACTLY);
            } else if (mResizeMode == RESIZE_MODE_FIXED_HEIGHT) {
                int height = MeasureSpec.getSize(heightMeasureSpec);
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(height * mVideoWidth / mVideoHeight, MeasureSpec.EXACTLY);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateTransform();
    }

    /**
     * The texture is stretched over the view by default; this scales it back to the video's
     * proportions, around the centre, as the resize mode asks.
     */
    private void updateTransform() {
        int w = getWidth();
        int h = getHeight();
        // An identity matrix leaves the texture stretched over the view. That is used for FILL,
        // for the fixed modes (the view already has the video's proportions) and while any size is
        // still 0.
        mMatrix.reset();

        if (w > 0 && h > 0 && mVideoWidth > 0 && mVideoHeight > 0
                && (mResizeMode == RESIZE_MODE_FIT || mResizeMode == RESIZE_MODE_ZOOM)) {
            float scaleToW = w / (float) mVideoWidth;
            float scaleToH = h / (float) mVideoHeight;
            // View 1080x1920 and video 1920x1080 give scaleToW 0.5625 and scaleToH 1.78. FIT takes
            // 0.5625 and gives texture scales 1.0 by 0.316. ZOOM takes 1.78 and gives 3.16 by 1.0,
            // which crops the sides.
            float scale = mResizeMode == RESIZE_MODE_ZOOM ? Math.max(scaleToW, scaleToH) : Math.min(scaleToW, scaleToH);
            mMatrix.setScale(mVideoWidth * scale / w, mVideoHeight * scale / h, w / 2.0f, h / 2.0f);
        }

        mTextureView.setTransform(mMatrix);
        mTextureView.invalidate();
    }

    // TextureView.SurfaceTextureListener

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        mSurface = new Surface(surfaceTexture);
        openIfReady();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        updateTransform();
    }

    /**
     * Releasing here matters because a player cannot keep playing once its surface is gone.
     * Returning true hands the SurfaceTexture back to be released, so nothing may draw into it
     * afterwards.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Without a surface the player cannot go on; it is opened again (from the start) when the
        // view gets a new one, unless torn down meanwhile.
        releasePlayer();
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
        // After the surface comes back the video reopens from the start, so this makes it wait the
        // start delay again.
        mStartedOnce = false;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        // The first frame reached the screen (some players report no rendering-start info).
        if (mPlayer != null && mPrepared) onFirstFrame();
    }
}

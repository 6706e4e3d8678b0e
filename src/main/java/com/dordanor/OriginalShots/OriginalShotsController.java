/*
 * Shows every shot of one album directory as a two-column grid of thumbnails, each overlaid with
 * its dashed quad outlines, and opens a tapped shot in a full-size ScannedPhotoView layered over
 * the grid. The shot list is built on a background thread by reloadShots and swapped into mShots
 * on the UI thread, where the adapter reads it. Tapping a tile passes its on-screen rectangle to
 * onEditOrOriginalShot, which zooms the single view out of that rectangle. Back shrinks the view
 * into the tile again, and when no single view is showing it reparses the album behind a loading
 * screen before popping to the album controller.
 */
package com.dordanor.OriginalShots;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.PropertyListParser;
import com.dordanor.Album.AlbumController;
import com.dordanor.BaseActivity;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Content.Album;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Controller;
import com.dordanor.ControllerStack;
import com.dordanor.Core.Algo;
import com.dordanor.Core.OpenCV;
import com.dordanor.LoadingScreen.LoadingController;
import com.dordanor.MainActivity;
import com.dordanor.R;
import com.dordanor.SingleShot.ScannedPhotoView;
import com.dordanor.Utilities.Promise;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.Toolbar;
import com.dordanor.Views.UIUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class OriginalShotsController extends Controller {

    /**
     * Directory whose files are listed by reloadShots and reparsed by close.
     */
    private File mAlbumPath;

    private RecyclerView mRecyclerView;
    private FrameLayout mFrameLayout;
    /**
     * Absolute shot paths in grid order, replaced as a whole on the UI thread; the adapter's item
     * count and positions index into it.
     */
    private List<String> mShots;
    private Toolbar mToolbar;
    private float mScreenDensity;
    /**
     * Path set through focusOn; if it is in the reloaded list, the grid scrolls to it and pulses
     * its tile.
     */
    private String mShotToFocusOn;

    private ScannedPhotoView mScannedPhotoView;
    /**
     * Index into mShots of the shot shown in the single view; prev/next jumps change it by their
     * modifier.
     */
    private int mSelectedShot;
    private Album mAlbum;
    private AlbumController mAlbumController;

    /**
     * Set once the controller has disappeared, so pending highlight retries stop rescheduling.
     */
    private boolean mZombie;

    public OriginalShotsController(BaseActivity activity, Album album, AlbumController albumController) {
        super(activity);
        setToolbarVisible(false);
        mAlbumController = albumController;
        mAlbum = album;
        mAlbumPath = album.getFile();
        setStatusBarColor(StyleGuide.COLOR.PRIMARY);
    }

    /**
     * Opens mShots[pos] in the single view: a tap passes blowAnim true and the tile's rectangle, a
     * prev/next jump passes false with the neighbour area. The album controller is marked for
     * reload before the guard, so even an ignored tap marks it. Any failure, such as pos outside
     * mShots, is only logged.
     */
    void onEditOrOriginalShot(int pos, RectF rectF, boolean blowAnim) {

        mAlbumController.markReloadNeeded();

        // A tap while the view is already attached is dropped, because adding a view that already
        // has a parent would throw.
        if (blowAnim && mScannedPhotoView.getParent() != null) {
            return;
        }

        try {
            String shotPath = mShots.get(pos);

            // Neighbours stay null at the ends of the list, e.g. pos 0 has no previous shot and
            // the last index has no next shot.
            String prevShot = null;
            if (pos >= 1)
                prevShot = mShots.get(pos - 1);

            String nextShot = null;
            if (pos < mShots.size() - 1)
                nextShot = mShots.get(pos + 1);

            mScannedPhotoView.setShot(shotPath, -1, -1, mRecyclerView.getHeight(), prevShot, nextShot);
            mScannedPhotoView.zoomFromRect(rectF, !blowAnim);

            // The title is built from mSelectedShot, so callers must set that field before
            // calling.
            refreshToolbar(mSelectedShot);

            if (blowAnim) {
                mFrameLayout.addView(mScannedPhotoView);
                mFrameLayout.postInvalidate();
                // The grid stays visible for 200 ms so it is still behind the view while the zoom
                // starts; only after that is it hidden.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mRecyclerView.setVisibility(View.INVISIBLE);
                    }
                }, 200);
            }
        } catch (Exception ex) {
            Log.d("shotsdbg",ex.toString());
        }

    }

    /**
     * Pulses the tile at index once its thumbnail has loaded, checking every 200 ms. A tile that
     * is still loading causes a retry, and a tile that is not among the attached children ends the
     * attempt. Each retry passes the mZombie check again.
     */
    private void doAnimOnIndex(final int index) {


        if (mZombie)
            return;


        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                View toGlow = null;
                for (int i = 0 ; i < mRecyclerView.getChildCount() ; i++)
                {
                    View candidate = mRecyclerView.getChildAt(i);
                    if (candidate instanceof ShotView)
                    {
                        if (((ShotView)candidate).position() == index)
                        {
                            toGlow = candidate;
                        }
                    }
                }

                if (toGlow != null)
                {
                    if (((ShotView)toGlow).isPhotoLoaded())
                    {
                        // Scales to 110% and back, 200 ms per run; a repeat count of 3 gives four
                        // runs, 800 ms in all.
                        Animation scale = new ScaleAnimation(1,1.1f, 1, 1.1f);
                        scale.setRepeatCount(3);
                        scale.setRepeatMode(Animation.REVERSE);
                        scale.setInterpolator(new LinearInterpolator());
                        scale.setDuration(200);
                        toGlow.startAnimation(scale);
                    }
                    else
                    {
                        doAnimOnIndex(index);
                    }
                }
            }
        },200);
    }

    /**
     * Runs off the UI thread: lists the album directory, filters the paths through
     * Album.getShotsForAlbum, drops moved shots and then publishes the result on the UI thread.
     */
    private void reloadShots() {

        List<String> shotsInDir = new ArrayList<>();
        try
        {
            // If the directory can't be listed, the exception is swallowed and an empty list goes
            // on to the filter.
            File[] albumDir = mAlbumPath.listFiles();
            for( File file :albumDir) {
                shotsInDir.add(file.getAbsolutePath());
            }
        } catch (Exception ex){}

        final List<String> newShots = Album.getShotsForAlbum(shotsInDir, true);

        // Walks backwards so that removing index i doesn't shift the entries still to be checked.
        for (int i = newShots.size() - 1 ; i >= 0 ; i--)
        {
            String shotPath = newShots.get(i);
            String quadsFilePath = shotPath.replace(".jpg","_quads.txt");
            try
            {
                File quadsFile = new File(quadsFilePath);

                // Only quads files under 500 bytes are parsed as a property list; a shot is
                // dropped only when that file has a "Moved" key set to true. A larger, missing or
                // unreadable file keeps the shot.
                if (quadsFile.length() < 500)
                {
                    NSDictionary dict = (NSDictionary) PropertyListParser.parse(quadsFilePath);
                    if (dict.containsKey("Moved"))
                    {
                        NSNumber moved = (NSNumber)dict.get("Moved");
                        if (moved.boolValue())
                        {
                            newShots.remove(i);
                        }
                    }
                }
            } catch (Exception ex){}
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try
                {
                    // The focus index is taken from the new list before mShots is replaced, so the
                    // scroll and the pulse use positions the adapter will report.
                    int index = -1;
                    if (mShotToFocusOn != null)
                    {
                        if (newShots.contains(mShotToFocusOn))
                        {
                            index = newShots.indexOf(mShotToFocusOn);
                        }
                    }
                    // Assigning and notifying on the UI thread keeps the adapter from seeing a
                    // list that changes between layout passes.
                    mShots = newShots;
                    mRecyclerView.getAdapter().notifyDataSetChanged();
                    if (index >= 0)
                    {
                        mRecyclerView.scrollToPosition(index);
                        doAnimOnIndex(index);
                    }
                }
                catch (Exception ex)
                {

                }
            }
        });
    }

    /**
     * Bare holder; all per-item state lives in the ShotView it wraps.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    private CloudUploader mCloudUploader;
    @Override
    public View createView()  {
        // Builds the grid, toolbar and single-shot view, and starts the first shot scan; mShots
        // starts empty, so the grid shows nothing until reloadShots posts its list.
        mScreenDensity = getActivity().getResources().getDisplayMetrics().density;

        mCloudUploader = CloudUploader.getInstance();

        BaseActivity activity = getActivity();
        mFrameLayout = (FrameLayout) LayoutInflater.from(activity).inflate(R.layout.recycler_and_toolbar, null);

        mShots = new ArrayList<>();
        new Thread(new Runnable() {
            @Override
            public void run() {
                reloadShots();
            }
        }).start();

        mRecyclerView = mFrameLayout.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));

        // Change animations are turned off so that notifyItemChanged after a resave redraws the
        // tile without a crossfade.
        mRecyclerView.setHasFixedSize(true);
        ((SimpleItemAnimator)mRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The grid starts below the status bar plus the 56 dp toolbar and stops above the
        // navigation bar.
        layoutParams.topMargin = UIUtils.getStatusBarHeight() + UIUtils.dpToPxi(56, activity);
        layoutParams.bottomMargin = UIUtils.getNavBarHeight(activity);
        mRecyclerView.setLayoutParams(layoutParams);
        mRecyclerView.setPadding(0, 0, 0, 0);
        mRecyclerView.setClipToPadding(false);

        mRecyclerView.setAdapter(new RecyclerView.Adapter<ViewHolder>() {
            @Override
            public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

                ShotView shotView = new ShotView(getActivity(),mCloudUploader);

                // Tiles are half the grid width and 50 dp taller than wide, e.g. a 1080 px grid at
                // density 3 gives 540 x 690 px.
                int width = parent.getMeasuredWidth() / 2;
                int height = (int) (50 * mScreenDensity) + width;
                RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(width, height);

                shotView.setLayoutParams(layoutParams);
                ViewHolder holder = new ViewHolder(shotView);
                shotView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ShotView shotView = (ShotView) v;
                        // Taps on a tile still showing its spinner are ignored, so the zoom always
                        // starts from a drawn thumbnail rectangle.
                        if (!shotView.isPhotoLoaded())
                            return;

                        mSelectedShot = shotView.mPosition;
                        // The rectangle comes from the last draw, already shifted into grid
                        // coordinates by getBlowRect.
                        RectF blowRect = shotView.getBlowRect();
                        OriginalShotsController.this.onEditOrOriginalShot(mSelectedShot, blowRect, true);
                    }
                });
                return holder;
            }

            @Override
            public void onBindViewHolder(final ViewHolder holder, int position) {
                ShotView shotView = (ShotView) holder.itemView;
                shotView.setShot(mShots.get(position), position);
            }

            @Override
            public int getItemCount() {
                return mShots.size();
            }
        });

        mRecyclerView.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
        mToolbar = mFrameLayout.findViewById(R.id.toolbar);
        setupToolbar();

        mFrameLayout.setClipChildren(false);
        mFrameLayout.setClipToPadding(false);

        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        layoutParams.topMargin = UIUtils.getStatusBarHeight() + UIUtils.dpToPxi(56, activity);

        // The single view shares the grid's top margin but has no bottom margin.
        mScannedPhotoView = new ScannedPhotoView(this.getActivity(), getWindowLayout());
        mScannedPhotoView.setLayoutParams(new FrameLayout.LayoutParams(layoutParams));

        mScannedPhotoView.setEditDoneListener(new ScannedPhotoView.OnEditDoneListener() {
            @Override
            public void afterQuadEditDone(boolean scheduled, boolean quadsChanged) {
                // Once quad editing has finished, the single view is detached from the frame.
                mFrameLayout.removeView(mScannedPhotoView);
            }
        });

        mScannedPhotoView.setJumpToPrevNextListener(new ScannedPhotoView.OnJumpToPrevNextListener() {
            @Override
            public void afterJumpToPrevNext(final int modifier, final RectF nextPrevShotArea) {
                // The jump is handled in a later main-thread message. Edits to the current shot
                // are saved and its tile refreshed before the index moves, e.g. a modifier of 1
                // from index 4 saves shot 4, opens shot 5 and scrolls the grid to it.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {

                        if (mScannedPhotoView.didSomething()) {
                            mScannedPhotoView.resaveQuadsFile();
                            mRecyclerView.getAdapter().notifyItemChanged(mSelectedShot);
                        }

                        mSelectedShot += modifier;

                        mRecyclerView.scrollToPosition(mSelectedShot);

                        onEditOrOriginalShot(mSelectedShot, nextPrevShotArea, false);

                    }
                });
            }
        });
        return mFrameLayout;
    }

    /**
     * Marks the controller as gone before the base class handles the disappearance, so queued
     * highlight retries stop.
     */
    public void didDisappear() {
        mZombie = true;
        super.didDisappear();
    }

    /**
     * A negative shot gives the grid title and a close button; otherwise the title counts
     * mSelectedShot + 1 out of mShots.size(), e.g. index 2 of 10 gives "Review 3/10", with a back
     * button. Both buttons route to performBack.
     */
    private void refreshToolbar(int shot) {
        if (shot < 0)
            mToolbar.setTitle(StringsLocalizer.localize("Your scans"), Color.WHITE);
        else
            mToolbar.setTitle(StringsLocalizer.localize("Review %d/%d", mSelectedShot+1, mShots.size()), Color.WHITE);

        DrawableView leftDrawable;
        if (shot < 0)
            leftDrawable = DrawableView.createCloseButton(getActivity(), Color.WHITE);
        else
            leftDrawable = DrawableView.createBackButton(getActivity(), true);

        leftDrawable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performBack();
            }
        });

        mToolbar.setLeftView(leftDrawable);

    }

    /**
     * Pins the toolbar to the top, drawn under the status bar in the primary colour, and starts it
     * in grid mode.
     */
    private void setupToolbar() {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.TOP;
        mToolbar.setLayoutParams(layoutParams);
        mToolbar.setDefaultPadding();
        mToolbar.setBackgroundColor(StyleGuide.COLOR.PRIMARY);
        mToolbar.setIncludeStatusBar(true);

        refreshToolbar(-1);
    }

    /**
     * Leaves the screen: a loading controller is pushed, the album directory is reparsed on a
     * worker thread, and on the main thread the loader is removed and LoadingController.fixAlbum
     * runs. Only when fixAlbum succeeds is the album controller given the new album and the stack
     * popped back to it.
     */
    private void close() {
        MainActivity mainActivity = (MainActivity) getControllerStack().getContainerView().getContext();
        final LoadingController loadingController = new LoadingController(mainActivity);

        getControllerStack().push(loadingController, ControllerStack.fadeTransition());

        // Created on the calling main thread, so the posted runnable returns there; the stack is
        // captured beforehand for use in the success callback.
        final Handler mainThreadHandler = new Handler();
        final ControllerStack stack = this.getControllerStack();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Album newAlbum = Album.parseDirectory(mAlbumPath);
                mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        getControllerStack().remove(loadingController);
                        LoadingController.fixAlbum(newAlbum, getControllerStack(), false, false, false).onSuccess(new Promise.SuccessCallback<Album>() {
                            @Override
                            public void onSuccess(Album value) {
                                mAlbumController.reloadAlbum(newAlbum);
                                stack.popTo(mAlbumController);
                            }
                        });
                    }
                });
            }
        }).start();
    }

    /**
     * Back is always consumed. With the single view attached, in order: a quad edit in progress
     * takes the back itself, a running shrink or blow animation swallows it, and otherwise the
     * view shrinks into its tile. With no single view attached, close() runs.
     */
    public boolean onBack() {


        if (this.mScannedPhotoView.getParent() != null) { // If single shot is active

            if (this.mScannedPhotoView.isEditingQuad()) {
                this.mScannedPhotoView.onBack();
                return true;
            }

            if (mScannedPhotoView.isDoingShrinkOrBlowAnim())
                return true;

            // Fallback target used when the selected tile is scrolled off and has no holder.
            RectF rect = new RectF(0,0,100,100);
            // The grid is made visible again before the shrink so it sits behind the shrinking
            // view.
            this.mRecyclerView.setVisibility(View.VISIBLE);

            RecyclerView.ViewHolder holder = mRecyclerView.findViewHolderForAdapterPosition(mSelectedShot);
            if (holder != null) {
                ShotView shotView = (ShotView) holder.itemView;
                rect = shotView.getBlowRect();
            }

            mScannedPhotoView.shrinkToRect(rect);
            refreshToolbar(-1);

            // Edits are saved only when the view reports a change, and the tile is then refreshed
            // to redraw its quads.
            if (mScannedPhotoView.didSomething()) {
                mScannedPhotoView.resaveQuadsFile();
                mRecyclerView.getAdapter().notifyItemChanged(mSelectedShot);
            }

            return true;
        }

        close();

        return true;
    }

    /**
     * Only takes effect if set before reloadShots publishes its list.
     */
    public void focusOn(String shotPath) {
        mShotToFocusOn = shotPath;
    }

    /**
     * Grid tile that draws a "Shot n" label and either a spinner or the halved thumbnail with its
     * quads outlined in dashed white.
     */
    static class ShotView extends View {

        int mPosition;
        String mShot;
        /**
         * Start angle of the spinner arc in degrees; wraps back to 0 after passing 360.
         */
        int mAnimStage;

        Bitmap mShotThumb;
        /**
         * Rectangle of the spinner or thumbnail from the last draw, in the tile's own coordinates.
         */
        RectF mBlowRect = new RectF();
        List<AnnotatedQuad> mQuads;
        DashPathEffect mDashPathEffect;
        float[] mPntsDst;
        /**
         * Reused for the eight corner coordinates of each quad during drawing.
         */
        Paint mPaint;
        Paint mFramePaint;
        Rect mTextRect;
        Paint mTextPaint;
        float mScreenDensity;

        CloudUploader mCloudUploader;

        /**
         * Created in setShot on the binding thread, so load results come back to that thread.
         */
        Handler mMainThreadHandler;

        public int position() { return mPosition; }

        public ShotView(Context context, CloudUploader cloudUploader) {
            super(context);
            mCloudUploader = cloudUploader;
            mScreenDensity = context.getResources().getDisplayMetrics().density;

            mPntsDst = new float[8];
            mPaint = new Paint();
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(Color.WHITE);

            mFramePaint = new Paint();
            mFramePaint.setStyle(Paint.Style.STROKE);

            mTextRect = new Rect();
            mTextPaint = new Paint();
            mTextPaint.setTypeface(StyleGuide.TYPEFACE.DEFAULT_BOLD);
            mTextPaint.setTextSize(12 * mScreenDensity);
            mTextPaint.setColor(StyleGuide.COLOR.TEXT_BODY);
            mDashPathEffect = new DashPathEffect(new float[] {4 * mScreenDensity, 3 * mScreenDensity}, 0);
        }

        public boolean isPhotoLoaded() { return mShotThumb != null; }
        /**
         * Shifts mBlowRect by the tile's left and top, giving the rectangle in the parent grid's
         * coordinates for the zoom and shrink animations.
         */
        public RectF getBlowRect() {
            return new RectF(mBlowRect.left + getLeft(),
                               mBlowRect.top + getTop(),
                            mBlowRect.right + getLeft(),
                            mBlowRect.bottom + getTop());
        }


        /**
         * Loads the shot's thumbnail on a worker thread. If the file is missing it is downloaded
         * first and the load retried on success; a failed download leaves the spinner running.
         */
        public void tryLoadShot(final String shot) {

            final String thumbnailPath = shot.replaceAll(".jpg", "_thumb.jpg");

            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (!new File(thumbnailPath).exists())
                    {
                        mCloudUploader.downloadFile(thumbnailPath,null,false, new CloudUploader.FileDownloadCallback() {
                            @Override
                            public void afterDownload(String originalPath, boolean success) {
                                if (success) {
                                    tryLoadShot(shot);
                                }
                            }
                        });
                        return;
                    }


                    final Bitmap bitmap = Algo.loadBitmap(new File(thumbnailPath));
                    // The loaded bitmap is scaled to half size with area interpolation and the
                    // source is recycled at once, so only the half-size copy is kept.
                    final Bitmap fullResPhoto = OpenCV.createScaledBitmap(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2, OpenCV.Interpolation.AREA);
                    bitmap.recycle();

                    mMainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The tile may have been rebound to another shot while loading; a
                            // result for a path it no longer shows is recycled instead of being
                            // displayed.
                            if (!mShot.equalsIgnoreCase(shot))
                                fullResPhoto.recycle();
                            else
                            {
                                Log.d("shotsdbg","before recycle");
                                // The previous thumbnail is recycled before being replaced, so one
                                // bitmap at most is held per tile.
                                if (mShotThumb != null)
                                    mShotThumb.recycle();
                                mShotThumb = fullResPhoto;
                                postInvalidate();
                            }
                        }
                    });
                }
            }).start();
        }

        /**
         * Rebinds the tile: the quads are read from the shot's quads file on the calling thread,
         * the old thumbnail is freed so the spinner shows at once, and a fresh load starts.
         */
        public void setShot(String pathToPhoto, int pos) {
            mShot = pathToPhoto;
            mPosition = pos;
            final String quadsFilePath = pathToPhoto.replaceAll(".jpg", "_quads.txt");


            mMainThreadHandler = new Handler();
            mQuads = new ArrayList<AnnotatedQuad>();
            AnnotatedQuad.quadsFromFile(new File(quadsFilePath), mQuads, null);
            if (mShotThumb != null)
            {
                mShotThumb.recycle();
                mShotThumb = null;
            }

            tryLoadShot(pathToPhoto);
        }



        @Override
        protected void dispatchDraw(Canvas canvas) {
            mPaint.setColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
            canvas.drawRect(new Rect(0, 0, getWidth(), getHeight()), mPaint);

            int smallDimOfPhoto = (int)(10 * mScreenDensity);
            int bottomPadding = (int)(15 * mScreenDensity);
            int topPadding = (int)(20 * mScreenDensity);

            String positionString = StringsLocalizer.localize("Shot %d", mPosition+1);

            mTextPaint.setColor(StyleGuide.COLOR.TEXT_BODY);
            mTextRect.set(0,0,canvas.getWidth(), canvas.getHeight());
            mTextPaint.getTextBounds(positionString,0,positionString.length(), mTextRect);
            // The label baseline is topPadding plus half of bottomPadding, e.g. 40 + 15 = 55 px at
            // density 2.
            canvas.drawText(positionString, (getWidth() - mTextRect.width()) / 2, topPadding + bottomPadding / 2, mTextPaint);

            // Without a thumbnail, a 270 degree arc 20 dp wide is drawn 65 dp from the top. The 5
            // degree step and postInvalidate keep it turning frame by frame until a bitmap
            // arrives.
            if (mShotThumb == null) {
                int circleDiameter = (int)(20* mScreenDensity);
                int rectTop = topPadding +  bottomPadding * 3;
                mBlowRect.set((getWidth() - circleDiameter) / 2, rectTop, (getWidth() + circleDiameter) / 2, rectTop + circleDiameter);
                mFramePaint.setColor(StyleGuide.COLOR.TEXT_BODY);
                mFramePaint.setStyle(Paint.Style.STROKE);
                mFramePaint.setStrokeWidth(2 * mScreenDensity);
                mFramePaint.setPathEffect(null);
                canvas.drawArc(mBlowRect, mAnimStage, 270, false, mFramePaint);

                mAnimStage += 5;
                if (mAnimStage > 360)
                    mAnimStage = 0;

                postInvalidate();
            } else {
                int shotWidth = mShotThumb.getWidth();
                int shotHeight = mShotThumb.getHeight();
                // Landscape or square thumbnails fit their longer side into the width minus 10 dp
                // per side, while portrait ones scale their height to the full width. E.g. at
                // width 500 px and density 2, a 400x300 thumbnail gets factor 460/400 = 1.15,
                // giving 460x345 at left 20, top 70; a 300x400 one gets factor 1.25, giving
                // 375x500.
                double factor = (double)(getWidth() - 2 * smallDimOfPhoto) / (double)(Math.max(shotWidth, shotHeight));
                if (shotHeight > shotWidth) {
                    factor = (double)getWidth() / (double)(Math.max(shotWidth, shotHeight));
                }
                int adjustedWidth = (int)(factor * shotWidth);
                int adjustedHeight = (int)(factor * shotHeight);

                int left = (getWidth() - adjustedWidth) / 2;
                int right = (getWidth() + adjustedWidth) / 2;
                int top = bottomPadding + topPadding;
                int bottom = top + adjustedHeight;
                mBlowRect.set(left, top, right, bottom);
                canvas.drawBitmap(mShotThumb, new Rect(0, 0, shotWidth, shotHeight), mBlowRect, null);

                mFramePaint.setColor(Color.WHITE);
                mFramePaint.setStyle(Paint.Style.STROKE);
                mFramePaint.setStrokeWidth(2 * mScreenDensity);
                mFramePaint.setPathEffect(mDashPathEffect);
                mFramePaint.setStrokeCap(Paint.Cap.ROUND);

                Path path = new Path();
                for (int i = 0 ; i < mQuads.size() ; i++)
                {
                    AnnotatedQuad quad = mQuads.get(i);
                    // Quad corners are scaled by factor times 0.5, mirroring the halving in
                    // tryLoadShot, then offset to where the thumbnail is drawn.
                    mPntsDst[0] = (int)(quad.x1 * factor * 0.5) + left;
                    mPntsDst[1] = (int)(quad.y1 * factor * 0.5) + top;
                    mPntsDst[2] =  (int)(quad.x2* factor * 0.5)+ left;
                    mPntsDst[3] = (int)(quad.y2* factor * 0.5) + top;
                    mPntsDst[4] = (int)(quad.x3* factor * 0.5) + left;
                    mPntsDst[5] = (int)(quad.y3* factor * 0.5) + top;
                    mPntsDst[6] = (int)(quad.x4* factor * 0.5) + left;
                    mPntsDst[7] = (int)(quad.y4* factor * 0.5) + top;
                    path.reset();
                    path.moveTo(mPntsDst[0], mPntsDst[1]);
                    path.lineTo(mPntsDst[2], mPntsDst[3]);
                    path.lineTo(mPntsDst[4], mPntsDst[5]);
                    path.lineTo(mPntsDst[6], mPntsDst[7]);
                    // Each quad is closed back to its first corner, so the outline is drawn as
                    // four edges.
                    path.lineTo(mPntsDst[0], mPntsDst[1]);
                    canvas.drawPath(path, mFramePaint);
                }

            }

        }
    }

    /**
     * The controller asks for no runtime permissions.
     */
    @Override
    public String[] requiredPermissions() {
        return new String[0];
    }
}

/*
 * Controls a full-screen viewer for an album's extracted photos, whose view comes from Application
 * and is set up through show. show sets the start index and origin rectangle, hands the photos and
 * a date-range label to the view, and pushes the controller with its own transition. Entering
 * waits for the view's blow animation. Leaving either shrinks back to the origin rectangle while
 * reporting the current index, or, when the view needs the album reloaded, recrops all photos on a
 * background thread behind a loading screen and then calls onReloadAlbum. Screenshots are blocked
 * while the controller is visible.
 */
package com.dordanor.SingleShot;

import android.graphics.Color;
import android.graphics.RectF;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.dordanor.Application;
import com.dordanor.BaseActivity;
import com.dordanor.Content.Album;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Controller;
import com.dordanor.ControllerStack;
import com.dordanor.LoadingScreen.LoadingController;
import com.dordanor.Utilities.Formatter;
import com.dordanor.Utilities.Utils;

import java.util.List;

public class ExtractedPhotoController extends Controller {

    /**
     * onBack receives the index shown on exit and a copy of the origin rectangle; onReloadAlbum is
     * called only after a recrop has finished.
     */
    public interface BackListener {
        public void onBack(int lastPhotoIndex, RectF rect);
        public void onReloadAlbum();
    }

    private BackListener mBackListener;
    /**
     * The rectangle the photo grows from and shrinks back to; show copies the caller's values into
     * it, while setVisualOrigin replaces the object.
     */
    private RectF mVisualOrigin = new RectF();
    private int mStartIndex = 0;
    private Album mAlbum;

    public ExtractedPhotoController(BaseActivity activity, Album album) {
        super(activity);

        mAlbum = album;
        setStatusBarColor(Color.argb(127, 0, 0, 0));
        setNavigationBarColor(Color.TRANSPARENT);
    }

    protected View createView() {
        return Application.get().createExtractedPhotoView(getActivity(), this);
    }

    /**
     * The start index and visual origin are read here, so they must be set before this call, as
     * show does.
     */
    public void setPhotos(List<AnnotatedQuad> photos) {
        // The date label stays empty unless the album's start year is positive.
        String dateStr = (mAlbum.fromYear() > 0) ? Formatter.formatDateRange(mAlbum.metadata()) : "";
        ((ExtractedPhotoView) getView()).setPhotos(photos, mStartIndex, mVisualOrigin, dateStr);
    }

    public void setBackListener(BackListener listener) {
        mBackListener = listener;
    }

    public RectF getVisualOrigin() {
        return mVisualOrigin;
    }

    public void setVisualOrigin(RectF rect) {
        mVisualOrigin = rect;
    }

    public int getStartIndex() {
        return mStartIndex;
    }

    public void setStartIndex(int startIndex) {
        mStartIndex = startIndex;
    }

    public Album getAlbum()
    {
        return mAlbum;
    }

    @Override
    public void afterPop() {
        // Once the controller has left the stack, the view's images are released.
        super.afterPop();

        Log.d("tester", "pop ExtractedPhotoController");
        ((ExtractedPhotoView) getView()).recycleAll();
    }

    public boolean onBack() {
        // Returns whatever the view's own onBack returns.
        return (((ExtractedPhotoView)getView()).onBack());
    }

    public void didAppear() {
        super.didAppear();
        // Screenshots are blocked only between didAppear and willDisappear.
        Utils.disableScreenshots(getActivity(), true);
    }

    public void willDisappear() {
        super.willDisappear();
        Utils.disableScreenshots(getActivity(), false);
    }

    /**
     * Keeps the back listener that was set when the transition was created; later setBackListener
     * calls do not reach it.
     */
    private class MyTransition extends ControllerStack.Transition {
        private BackListener mBackListener;

        private MyTransition(BackListener listener) {
            mBackListener = listener;
        }

        /**
         * The push completes only when the view's blow animation finishes.
         */
        @Override
        public void animateIn(View pushedView, View poppingView, ControllerStack.TransitionCallbacks callbacks) {
            ((ExtractedPhotoView)poppingView).setBlowAnimListener(new Runnable() {
                @Override
                public void run() {
                    callbacks.onComplete();
                }
            });
        }

        @Override
        public void animateOut(View pushedView, final View poppingView, final ControllerStack.TransitionCallbacks callbacks) {

            ExtractedPhotoView v = (ExtractedPhotoView)poppingView;
            // Reload path: a 150 ms fade and a slide down by a quarter of the view's height, after
            // which the pop completes and a full-screen loading screen with Back disabled covers
            // the recrop.
            if (v.needToReloadAlbum()) {
                //make fade-out+slide-down animation
                poppingView.animate()
                        .translationY(poppingView.getHeight() / 4)
                        .alpha(0)
                        .setDuration(150).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        callbacks.onComplete();

                        //show loading spinner and recrop the photos
                        LoadingController loading = new LoadingController(ExtractedPhotoController.this.getActivity());
                        loading.setFullScreen(true);
                        loading.setBackDisabled(true);
                        ExtractedPhotoController.this.getControllerStack().push(loading, ControllerStack.fadeTransition());

                        // The stack and a Handler for this thread are captured before the worker
                        // starts, so the result comes back here.
                        final ControllerStack curCS = ExtractedPhotoController.this.getControllerStack();
                        final Handler mainThread = new Handler();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Recropping runs off the UI thread, and the reload callback runs
                                // only after it returns.
                                v.recropAllPhotos();

                                mainThread.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mBackListener != null) {
                                            mBackListener.onReloadAlbum();
                                        }

                                        // Pops the loading screen pushed just before the worker
                                        // started.
                                        curCS.pop();
                                    }
                                });
                            }
                        }).start();
                    }
                });

            } else {
                ((ExtractedPhotoView)poppingView).setBlowAnimListener(new Runnable() {
                    @Override
                    public void run() {
                        callbacks.onComplete();
                    }
                });

                // The listener and the shrink animation get a copy, so changes they make do not
                // alter mVisualOrigin.
                RectF visualOriginCopy = new RectF(ExtractedPhotoController.this.mVisualOrigin);

                if (mBackListener != null) {
                    // The index is read before the shrink animation starts.
                    mBackListener.onBack(((ExtractedPhotoView) ExtractedPhotoController.this.getView()).getPhotoIndex(), visualOriginCopy);
                }

                ((ExtractedPhotoView) ExtractedPhotoController.this.getView()).performShrinkAnim(visualOriginCopy);
            }
        }
    }

    private MyTransition getTransition() {
        return new MyTransition(mBackListener);
    }

    public static ExtractedPhotoController show(BaseActivity baseActivity,
                                                Album album,
                                                java.util.List<com.dordanor.Content.AnnotatedQuad> photoQuads,
                                                int index,
                                                android.graphics.RectF globalRect,
                                                com.dordanor.SingleShot.ExtractedPhotoController.BackListener backListener) {

        ExtractedPhotoController controller = new ExtractedPhotoController(baseActivity, album);
        controller.setStartIndex(index);
        controller.getVisualOrigin().set(globalRect);
        controller.setPhotos(photoQuads);
        controller.setBackListener(backListener);

        baseActivity.getControllerStack().push(controller,
                controller.getTransition());

        return controller;
    }

    @Override
    public String[] requiredPermissions() {
        // An empty array: the viewer needs no runtime permissions.
        return new String[] {};
    }
}

/*
 * Shows a grid of thumbnails built from a list of AnnotatedQuad items and reports the one the user
 * taps, under a toolbar titled for picking an album cover. The caller sets the quads and a
 * Callback. createView wraps the quads in a grid adapter, and the adapter gives every item view
 * one shared click listener, which turns the tapped view back into its grid position and passes
 * that index to the callback. setQuads has to be called before createView, because that is the
 * only place the adapter is created from mQuads.
 */
package com.dordanor.SingleSelect;

import android.content.res.Configuration;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dordanor.BaseActivity;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Content.SimpleGridViewAdapter;
import com.dordanor.Controller;
import com.dordanor.R;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.GridView;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.Toolbar;
import com.dordanor.Views.UIUtils;

import java.util.List;

public class PhotoSelector extends Controller {

    private GridView mGridView;
    private Toolbar mToolbar;
    private List<AnnotatedQuad> mQuads;
    private Callback mCallback;
    /**
     * One listener shared by all thumbnails; it finds the grid position from the clicked view
     * itself, so recycled views still report their current position.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mCallback != null) {
                // Assumes every clicked view is a GridView.ItemView, which holds because only the
                // adapter's item views get this listener.
                mCallback.onPhotoSelected(mGridView.getPositionForView((GridView.ItemView) v));
            }
        }
    };

    public PhotoSelector(BaseActivity activity) {
        super(activity);
        setStatusBarColor(Color.TRANSPARENT);
    }

    @Override
    protected View createView() {
        BaseActivity activity = getActivity();
        FrameLayout screen = (FrameLayout) LayoutInflater.from(activity).inflate(R.layout.photo_selector, null);
        screen.setPadding(0, 0, 0, UIUtils.getNavBarHeight(getActivity()));

        mGridView = screen.findViewById(R.id.grid);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Pushes the grid below the toolbar, which sits over it at the top of the same
        // FrameLayout, status bar included.
        layoutParams.topMargin = Toolbar.heightForOrientation(Configuration.ORIENTATION_UNDEFINED, true, activity);
        mGridView.setLayoutParams(layoutParams);

        mGridView.setAdapter(new Adapter(mQuads));
        mGridView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        mGridView.setBackgroundColor(Color.WHITE);

        mToolbar = screen.findViewById(R.id.toolbar);
        FrameLayout.LayoutParams toolbarParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        toolbarParams.gravity = Gravity.TOP;
        mToolbar.setLayoutParams(toolbarParams);
        mToolbar.setDefaultPadding();
        mToolbar.setBackgroundColor(StyleGuide.COLOR.PRIMARY);
        mToolbar.setIncludeStatusBar(true);
        mToolbar.setTitle(StringsLocalizer.Localize("Select album cover"), Color.WHITE);

        DrawableView leftView = DrawableView.createCloseButton(activity, Color.WHITE);
        leftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This close button on the left only navigates back and sends nothing to the
                // callback.
                performBack();
            }
        });
        mToolbar.setLeftView(leftView);

        return screen;
    }

    public List<AnnotatedQuad> getQuads() {
        return mQuads;
    }

    public void setQuads(List<AnnotatedQuad> quads) {
        this.mQuads = quads;
    }

    public void willAppear() {
        super.willAppear();
        // Requires createView to have run, because mGridView is assigned there.
        mGridView.reload();
    }

    public Callback getCallback() {
        return mCallback;
    }

    public void setCallback(Callback callback) {
        this.mCallback = callback;
    }

    public interface Callback {
        /**
         * Receives the grid position of the tapped thumbnail, which is the index into the quads
         * list given to setQuads.
         */
        void onPhotoSelected(int position);
    }

    private class Adapter extends SimpleGridViewAdapter<GridView.ThumbView> {

        public Adapter(List<AnnotatedQuad> quads) {
            super(quads);
        }

        @Override
        public GridView.ItemView getItemView(GridView gridView, int position, GridView.ItemView convertView, ViewGroup container) {
            // The cast relies on the superclass building ThumbView items, as its type parameter
            // states.
            GridView.ThumbView view = (GridView.ThumbView) super.getItemView(gridView, position, convertView, container);
            // The listener is set on every call, so reused convertViews also get it.
            view.setOnClickListener(mOnClickListener);
            return view;
        }

    }
}

/*
 * Shows a two-column grid of albums from which the user picks one, under a toolbar with back and
 * close buttons. createView builds the views and the adapter, and each willAppear reloads the
 * album list through that adapter. After each load, the adapter's postAlbumsLoad removes the files
 * registered through addExcludedAlbum and then calls the onAlbumsLoaded hook. Subclasses change
 * the screen through the protected hooks shouldShowNewAlbum, onAlbumsLoaded and createToolbar.
 * Callbacks should be set before createView runs, because the adapter receives them only once,
 * when it is built.
 */
package com.dordanor.SingleSelect;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dordanor.BaseActivity;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Content.Album;
import com.dordanor.Content.Library;
import com.dordanor.Controller;
import com.dordanor.MyAlbums.AlbumsAdapter;
import com.dordanor.R;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.Toolbar;
import com.dordanor.Views.UIUtils;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AlbumSelector extends Controller {
    private Library mLibrary = Library.getDefault();
    private AlbumSelectorAdapter mAdapter;
    private AlbumsAdapter.AlbumAdapterCallbacks mCallbacks;
    protected RecyclerView mRecyclerView;
    /**
     * Holds album files rather than Album objects, so exclusion and removal match albums by File
     * equality, and adding the same album twice keeps one entry.
     */
    private final Set<File> mExcludedAlbums = new HashSet<>();

    public AlbumSelector(BaseActivity activity) {
        super(activity);
        setStatusBarColor(Color.TRANSPARENT);
    }

    @Override
    protected View createView() {
        BaseActivity activity = getActivity();
        FrameLayout screen = (FrameLayout) LayoutInflater.from(activity).inflate(R.layout.recycler_and_toolbar, null);
        // Bottom padding equal to the navigation bar height keeps the last row of the grid above
        // the system navigation bar.
        screen.setPadding(0, 0, 0, UIUtils.getNavBarHeight(getActivity()));

        mRecyclerView = screen.findViewById(R.id.recycler_view);
        mRecyclerView.setVerticalScrollBarEnabled(true);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The toolbar is laid over the top of the same FrameLayout, so the grid is pushed down by
        // the toolbar's height, status bar included, to keep its first row visible.
        layoutParams.topMargin = Toolbar.heightForOrientation(Configuration.ORIENTATION_UNDEFINED, true, activity);
        mRecyclerView.setLayoutParams(layoutParams);
        mRecyclerView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        mRecyclerView.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);

        // The adapter gets whatever mCallbacks holds at this moment; a later setCallbacks call
        // reaches the close button but not this adapter.
        mAdapter = new AlbumSelectorAdapter(getActivity(), CloudUploader.getInstance(), mCallbacks);
        mRecyclerView.setAdapter(mAdapter);

        mRecyclerView.setLayoutManager(new GridLayoutManager(activity, 2));

        createToolbar(activity, screen);

        return screen;
    }

    protected void createToolbar(Context context, ViewGroup screen) {
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        toolbar.setTitle(StringsLocalizer.Localize("Select an album"), Color.WHITE);
        toolbar.setIncludeStatusBar(true);
        toolbar.setDefaultPadding();
        toolbar.setBackgroundColor(StyleGuide.COLOR.PRIMARY);

        DrawableView closeButton = DrawableView.createCloseButton(context, Color.WHITE);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Callbacks are optional, so pressing close with none set does nothing.
                if (mCallbacks != null) {
                    mCallbacks.onCancel();
                }
            }
        });
        toolbar.setRightView(closeButton);

        DrawableView backButton = DrawableView.createBackButton(context, true);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performBack();
            }
        });
        toolbar.setLeftView(backButton);

        FrameLayout.LayoutParams topLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        topLayoutParams.gravity = Gravity.TOP;
        toolbar.setLayoutParams(topLayoutParams);
    }

    public Library getLibrary() {
        return mLibrary;
    }

    public void setLibrary(Library library) {
        this.mLibrary = library;
    }

    public AlbumsAdapter.AlbumAdapterCallbacks getCallbacks() {
        return mCallbacks;
    }

    public void setCallbacks(AlbumsAdapter.AlbumAdapterCallbacks callbacks) {
        this.mCallbacks = callbacks;
    }

    /**
     * Takes effect at the next load, when postAlbumsLoad filters the list; albums already shown
     * stay until reloadAlbums runs.
     */
    public void addExcludedAlbum(Album album) {
        mExcludedAlbums.add(album.getFile());
    }

    public void removeExcludedAlbum(Album album) {
        mExcludedAlbums.remove(album.getFile());
    }

    public void willAppear() {
        super.willAppear();
        // Reloading each time the screen appears also reapplies the excluded set and calls
        // onAlbumsLoaded again.
        reloadAlbums();
    }

    protected void onAlbumsLoaded() {
        // No-op by default; subclasses may override
    }

    protected Filter getAdapterFilter() {
        return null;
    }

    /**
     * Controls whether position 0 is the extra new-album cell, both in getItemViewType and in the
     * header count.
     */
    protected boolean shouldShowNewAlbum() {
        return true;
    }

    public void reloadAlbums() {
        // Requires createView to have run first, because mAdapter is assigned there.
        mAdapter.reloadAlbums();
    }

    /**
     * Returns the adapter's own list, so changes made by the caller change the list the grid is
     * built from.
     */
    public List<File> getAlbums() {
        return mAdapter.getAlbums();
    }

    protected AlbumSelectorAdapter getAdapter() {
        return mAdapter;
    }

    protected class AlbumSelectorAdapter extends AlbumsAdapter implements Filterable {

        public AlbumSelectorAdapter(Context context, CloudUploader uploader, AlbumAdapterCallbacks callbacks) {
            super(context, uploader, callbacks);
        }

        @Override
        public int getItemViewType(int position) {
            // With the header shown and three albums, position 0 gives type 1, positions 1 to 3
            // give type 0 (albums), and position 4 gives -1.
            if (shouldShowNewAlbum() && position == 0)
                return 1;

            if (position < mAlbumFiles.size() + getNumberOfHeaderViews()) {
                return 0;
            }

            return -1;
        }

        @Override
        protected ViewHolder createTypeViewHolder(ViewGroup parent, int viewType) {
            return null;
        }

        @Override
        protected int getNumberOfHeaderViews() {
            return shouldShowNewAlbum() ? 1 : 0;
        }

        @Override
        protected int getNumberOfInlineActionViews() {
            return 0;
        }

        @Override
        protected void postAlbumsLoad() {
            super.postAlbumsLoad();
            // Runs after the superclass has filled mAlbumFiles, so excluded albums never reach the
            // grid and onAlbumsLoaded sees the filtered list.
            mAlbumFiles.removeAll(mExcludedAlbums);
            onAlbumsLoaded();
        }

        @Override
        public Filter getFilter() {
            return null;
        }

        public List<File> getAlbums() {
            return mAlbumFiles;
        }

    }
}

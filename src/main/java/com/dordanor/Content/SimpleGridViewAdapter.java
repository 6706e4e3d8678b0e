package com.dordanor.Content;

import android.view.ViewGroup;

import com.dordanor.Core.FileUtils;
import com.dordanor.Utilities.BitmapRef;
import com.dordanor.Utilities.LocalBitmapLoader;
import com.dordanor.Views.GridView;
import com.dordanor.Views.UIUtils;

import java.util.List;

/**
 * A grid of photo thumbnails, nothing more: one thumb view per photo, its small thumbnail loaded in
 * the background. Subclasses add click handling by overriding
 * {@link #getItemView(GridView, int, GridView.ItemView, ViewGroup)}. (The album screen's grid, with
 * selection and the "add photos" cell, is {@link com.dordanor.Album.GridViewAdapter}.)
 */
public class SimpleGridViewAdapter<T extends GridView.ThumbView> extends GridView.Adapter {

    private final List<AnnotatedQuad> mPhotos;
    private final LocalBitmapLoader mBitmapLoader = new LocalBitmapLoader(getClass().getName());

    public SimpleGridViewAdapter(List<AnnotatedQuad> photos) {
        mPhotos = photos;
    }

    @Override
    public int getItemCount(GridView gridView) {
        return mPhotos != null ? mPhotos.size() : 0;
    }

    @Override
    public GridView.ItemView getItemView(final GridView gridView, final int position, GridView.ItemView convertView, ViewGroup parent) {
        // Recycled views come from this adapter, so they are taken to be of type T.
        @SuppressWarnings("unchecked")
        T thumbView = (T) convertView;
        if (thumbView == null) {
            @SuppressWarnings("unchecked")
            T created = (T) new GridView.ThumbView(parent.getContext());
            thumbView = created;
        }
        // This is set on every bind because a recycled view may come from elsewhere.
        thumbView.getDrawableView().setScaleType(UIUtils.ScaleType.AspectFill);

        // The grid asks only for positions below getItemCount, so the null-list case never reaches
        // this line.
        String file = mPhotos.get(position).getExtractedThumbFile();
        if (FileUtils.pathExists(file)) {
            // The callback goes through the grid for the current view at this position rather than
            // using thumbView, and skips views that are not thumbs.
            BitmapRef bitmapRef = mBitmapLoader.load(file, new LocalBitmapLoader.OnBitmapLoaded() {
                @Override
                public void onBitmapLoaded(String imagePath, BitmapRef bitmapRef) {
                    // the view may have been recycled for another position meanwhile
                    GridView.ItemView itemView = gridView.getItemViewAtPosition(position);
                    if (itemView instanceof GridView.ThumbView)
                        ((GridView.ThumbView) itemView).setBitmapRef(bitmapRef, true);
                }
            });
            // Runs on every bind, so a recycled view never keeps the previous photo's ref.
            thumbView.setBitmapRef(bitmapRef, false);
        } else {
            // Clears the drawable so a recycled view doesn't keep showing another photo.
            thumbView.getDrawableView().setDrawable(null, false);
        }
        return thumbView;
    }
}

/*
 * Opens PhotoViewerActivity with three extras: the base file names of every path in photoPaths, a
 * one-item list holding the full path at currentIndex, and the album file.
 */
package com.dordanor.SingleShot;

import android.content.Intent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.stream.Collectors;

import viewer.PhotoViewerActivity;

class LaunchViewerTask implements Runnable {
    final SinglePhotoActivity activity;

    LaunchViewerTask(SinglePhotoActivity activity) { this.activity = activity; }

    /**
     * Keeps only the last path segment, e.g. /a/b/x.jpg gives x.jpg.
     */
    private static String baseName(String path) {
        return new File(path).getName();
    }

    @Override
    public void run() {
        Intent viewer = new Intent(activity, PhotoViewerActivity.class);
        viewer.putStringArrayListExtra("com.dordanor.fileList",
                activity.photoPaths.stream()
                        .map(p -> baseName(p))
                        .collect(Collectors.toCollection(ArrayList::new)));
        // Unlike the file list, this entry keeps the full path; currentIndex must be a valid index
        // into photoPaths, or get throws.
        viewer.putStringArrayListExtra("com.dordanor.selectedList",
                new ArrayList<>(Collections.singletonList(
                        activity.photoPaths.get(activity.currentIndex))));
        viewer.putExtra("com.dordanor.AlbumFile", activity.albumFile);
        activity.startActivity(viewer);
    }
}

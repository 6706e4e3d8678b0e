/*
 * Builds one collage image from a list of photo paths, using layouts read from the collages.json
 * asset. The constructor loads the layouts and sorts them by cell count. createCollage picks the
 * largest layout that fits, swaps paths for thumbnail files that exist, and renders. Rendering
 * lays out one rectangle per cell, pairs photos and cells by aspect ratio, crops each photo around
 * any detected faces, adds a watermark strip at the bottom and writes a JPEG to the external
 * cache. The static afterCollagePhotoSelect entry point downloads the photos, renders on a worker
 * thread, then returns to the main thread to show a share screen.
 */
package com.dordanor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;
import android.util.Size;
import android.util.SparseArray;

import androidx.fragment.app.FragmentManager;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.LoadingScreen.LoadingFragment;
import com.dordanor.SingleShot.ShareSinglePhotoController;
import com.dordanor.Utilities.AssetsUtils;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.UIUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollageController extends Controller {
    public static final int MIN_PHOTOS = 2;
    public static final int MAX_PHOTOS = 6;

    /**
     * LANDSCAPE treats each layout "line" as a row: rows stack top to bottom and cells split a
     * row's width. PORTRAIT treats lines as columns laid left to right, with cells splitting a
     * column's height.
     */
    private enum Orientation {
        PORTRAIT,
        LANDSCAPE
    }

    /**
     * Pairs one photo with one cell, given as (line index, cell index), and stores the absolute
     * difference between their aspect ratios.
     */
    private static class RatioDiffHolder {
        private Pair<Integer, Integer> cell;
        private String photo;
        private float ratioDiff;

        @Override
        public String toString() {
            return ratioDiff + " / " + cell + " / " + photo;
        }

    }

    /**
     * Wraps one JSON layout, which holds an optional "orientation" and a "lines" array. Each line
     * has a "size" percentage and a "cells" array of percentages along that line. mWatermark is
     * the asset name drawn in the bottom strip.
     */
    private static class Layout {
        private JSONObject mObject;
        private Orientation mOrientation;
        private String mWatermark = "created_with_dordanor.png";

        /**
         * A missing "orientation" gives LANDSCAPE. An unknown value makes valueOf throw, and
         * loadLayouts then stops reading the rest of the layouts.
         */
        private static Layout fromJson(JSONObject object) {
            final Layout layout = new Layout();
            layout.mOrientation = Orientation.valueOf(object.optString("orientation", "LANDSCAPE"));
            layout.mObject = object;
            return layout;
        }

        /**
         * Sums the cell counts of all lines. Any JSON error returns 0, so such a layout sorts last
         * and is chosen only when nothing else fits.
         */
        public int getPhotosCount() {
            try {
                JSONArray lines = mObject.getJSONArray("lines");
                int photosCount = 0;
                for (int i = 0; i < lines.length(); i++) {
                    photosCount += lines.getJSONObject(i).getJSONArray("cells").length();
                }
                return photosCount;
            } catch (Exception e) {
                return 0;
            }
        }

        /**
         * Decodes only each photo's bounds, then scores every photo against every cell and returns
         * the pairs with the closest match first. Example for LANDSCAPE at 1000x700: a line of
         * size 50 is 350 high, a cell of 50 is 500 wide, giving a cell ratio of about 1.43. A
         * 4000x3000 photo (1.33) then scores about 0.10. A JSONException ends the scan and keeps
         * the pairs already built.
         */
        private List<RatioDiffHolder> calculateRatiosDiff(List<String> photos, Size size) {
            final List<RatioDiffHolder> holders = new ArrayList<>();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            boolean isLandscape = mOrientation == Orientation.LANDSCAPE;

            try {
                // for each photo
                for (String file: photos) {
                    // find it's size
                    AssetsUtils.loadImageFromAssets(Application.get(), file, options);
                    float ratio = ((float)options.outWidth / options.outHeight);
                    // for each cell
                    final JSONArray lines = mObject.getJSONArray("lines");
                    final int linesCount = lines.length();
                    for (int i = 0; i < linesCount; i++) {
                        final JSONObject line = lines.getJSONObject(i);
                        final double percent= line.getDouble("size");

                        int width = size.getWidth();
                        int height = size.getHeight();
                        if (isLandscape) {
                            height = (int)(height * percent / 100);
                        } else {
                            width = (int)(width * percent / 100);
                        }

                        final JSONArray portions = line.getJSONArray("cells");
                        final int cellsCount = portions.length();
                        for (int c = 0; c < cellsCount; c++) {
                            final double cellPercent= portions.getDouble(c);
                            int current;
                            int other;

                            if (isLandscape) {
                                current = (int)(width * cellPercent / 100);
                                other = height;
                            } else {
                                other = (int) (height * cellPercent / 100);
                                current = width;
                            }

                            float cellRatio = (float) current / other;
                            RatioDiffHolder holder = new RatioDiffHolder();
                            holder.cell = new Pair<>(i, c);
                            holder.photo = file;
                            holder.ratioDiff =  Math.abs(cellRatio - ratio);
                            holders.add(holder);
                        }
                    }
                }

            } catch (JSONException ignore) {
            }

            // The difference is scaled by 100 and truncated to int, so scores less than 0.01 apart
            // compare as equal.
            Collections.sort(holders, new Comparator<RatioDiffHolder>() {
                @Override
                public int compare(RatioDiffHolder a, RatioDiffHolder b) {
                    return (int)((a.ratioDiff - b.ratioDiff) * 100);
                }
            });

            return holders;
        }

        /**
         * Returns the saved JPEG path, or null if any step throws. The canvas is the requested
         * size plus a watermark strip of 7% of the shorter side, minus one border when the border
         * is complete. At 1000x700: border 14, strip 49, height 735, or 749 without a complete
         * border.
         */
        public String renderWithPhotosNew(Activity activity, List<String> photos, Size size, boolean isCompleteBorder) {
            List<Pair<String, Float>> photoRatios = new ArrayList<>();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            // create photos ratios
            for (String file: photos) {
                // find it's size
                AssetsUtils.loadImageFromAssets(activity, file, options);

                float ratio = ((float)options.outWidth / options.outHeight);
                photoRatios.add(new Pair<>(file, ratio));
            }

            List<Pair<Rect, Float>> regions = new ArrayList<>();

            int width = size.getWidth();
            int height = size.getHeight();
            int newHeight = height;
            // The border is 2% of the shorter side and truncated, so very small sizes can give 0.
            int border = (int)(Math.min(height, width) * 0.02);
            int watermark = (int)(Math.min(width, height) * 0.07);

            newHeight += watermark;
            if (isCompleteBorder) {
                newHeight -= border;
            }

            Bitmap combined = Bitmap.createBitmap(width, newHeight, Bitmap.Config.ARGB_8888);
            Canvas comboImage = new Canvas(combined);
            comboImage.drawColor(Color.WHITE);

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(true);

            final boolean isLandscape = (mOrientation == Orientation.LANDSCAPE);
            try {
                final JSONArray lines = mObject.getJSONArray("lines");
                final int linesCount = lines.length();
                // left and top act as a cursor for the current cell's unshrunk corner. They
                // advance by full cell sizes, so borders never shift later cells.
                int left = 0;
                int top = 0;
                for (int i = 0; i < linesCount; i++) {
                    final JSONObject line = lines.getJSONObject(i);
                    final double percent= line.getDouble("size");

                    // Starts from the whole canvas. Only the line's own axis is scaled by its
                    // "size" percentage.
                    int w = width;
                    int h = height;

                    if (isLandscape) {
                        h = (int)(height * percent / 100);
                    } else {
                        w = (int)(width * percent / 100);
                    }

                    final JSONArray cells = line.getJSONArray("cells");
                    final int cellsCount = cells.length();
                    for (int c = 0; c < cellsCount; c++) {
                        final double cellPercent= cells.getDouble(c);
                        int current;
                        int other;

                        if (isLandscape) {
                            current = (int)(w * cellPercent / 100);
                            other = h;
                        } else {
                            other = (int)(h * cellPercent / 100);
                            current = w;
                        }

                        // The ratio is taken before the border is removed, so the crop matches the
                        // unshrunk cell. drawBitmap then scales that crop into the slightly
                        // smaller rectangle.
                        float ratio = (float)current / other;
                        Rect cell = new Rect(left, top, left + current, top + other);
                        // Each edge moves in by a full border, but outer edges stay put unless the
                        // border is complete. Edges shared with a neighbour then move back by half
                        // a border. With border 14, an inner edge is inset 7 on each side, leaving
                        // a 14-pixel gap, and an outer edge is inset 14.
                        if (isLandscape) {
                            // shrink
                             cell.left += (isCompleteBorder || c != 0) ? border : 0;
                             cell.right -= (isCompleteBorder || c != cellsCount - 1) ? border : 0;
                             cell.top += (isCompleteBorder || i != 0) ? border : 0;
                             cell.bottom -= (isCompleteBorder || i != linesCount - 1) ? border : 0;
                             if (cellsCount > 1) {
                                 if (c > 0) {
                                     cell.left -= border / 2;
                                 }
                                 if (c < cellsCount-1) {
                                     cell.right += border / 2;
                                 }
                             }
                             if (linesCount > 1) {
                                 if (i > 0) {
                                     cell.top -= border / 2;
                                 }
                                 if (i < linesCount-1) {
                                     cell.bottom += border / 2;
                                 }
                             }
                        } else {
                            // shrink
                            cell.top += (isCompleteBorder || c != 0) ? border : 0;
                            cell.bottom -= (isCompleteBorder || c != cellsCount - 1) ? border : 0;
                            cell.left += (isCompleteBorder || i != 0) ? border : 0;
                            cell.right -= (isCompleteBorder || i != linesCount - 1) ? border : 0;
                            if (cellsCount > 1) {
                                if (c > 0) {
                                    cell.top -= border / 2;
                                }
                                if (c < cellsCount-1) {
                                    cell.bottom += border / 2;
                                }
                            }
                            if (linesCount > 1) {
                                if (i > 0) {
                                    cell.left -= border / 2;
                                }
                                if (i < linesCount-1) {
                                    cell.right += border / 2;
                                }
                            }
                        }

                        regions.add(new Pair<>(cell, ratio));
                        // Within a line, the cursor moves along the line by the cell's unshrunk
                        // length.
                        if (isLandscape) {
                            left += current;
                        } else {
                            top += other;
                        }
                    }
                    // set next line's coordinates
                    if (isLandscape) {
                        top += h;
                        left = 0;
                    } else {
                        top = 0;
                        left += w;
                    }
                }

                // sort by ratio
                Collections.sort(regions, new Comparator<Pair<Rect, Float>>() {
                    @Override
                    public int compare(Pair<Rect, Float> a, Pair<Rect, Float> b) {
                        return (int)((a.second - b.second) * 100);
                    }
                });
                Collections.sort(photoRatios, new Comparator<Pair<String, Float>>() {
                    @Override
                    public int compare(Pair<String, Float> a, Pair<String, Float> b) {
                        return (int)((a.second - b.second) * 100);
                    }
                });

                // now iterate over sorted photos
                for (int i = 0; i < regions.size(); i ++) {
                    Bitmap bitmap = AssetsUtils.loadImageFromAssets(activity, photoRatios.get(i).first);
                    // The crop rectangle comes from the full bitmap, and drawBitmap scales it into
                    // the region.
                    Rect crop = cropBitmapToRatio(activity, bitmap, regions.get(i).second);
                    // draw into correct region
                    comboImage.drawBitmap(bitmap, crop, regions.get(i).first, paint);
                    bitmap.recycle();
                }

                // draw watermark
                InputStream istream = activity.getAssets().open(mWatermark != null ? mWatermark : "created_with_dordanor.png" );

                Bitmap watermarkBitmap = BitmapFactory.decodeStream(istream);
                istream.close();
                if (watermarkBitmap == null) {
                    istream = activity.getAssets().open( "created_with_dordanor.png" );
                    watermarkBitmap = BitmapFactory.decodeStream(istream);
                    istream.close();
                }
                // The watermark is 40% of the strip's height, with width scaled to keep its
                // aspect. Example: a 49 strip gives height 19, so a 200x50 image becomes 76x19. It
                // sits 8dp from the right edge, with its top 0.7 of the strip above the canvas
                // bottom (about 700.7 of 735).
                int newWightHeight = (int)(0.4 * watermark);
                int newWatermarkWidth = newWightHeight * watermarkBitmap.getWidth() / watermarkBitmap.getHeight();
                Bitmap scaledWatermark = Bitmap.createScaledBitmap(watermarkBitmap, newWatermarkWidth, newWightHeight, true);
                comboImage.drawBitmap(scaledWatermark, width - scaledWatermark.getWidth() - UIUtils.dpToPx(8.0F, activity), (float) (newHeight - 0.7 * watermark), paint);
                watermarkBitmap.recycle();
                scaledWatermark.recycle();

                // bitmap to file

                File folder = new File(activity.getExternalCacheDir(), "collage");
                folder.mkdirs();
                File file = new File(folder, "collage_new.jpg");

                Log.w("CollageController", "Saved collage : " + file.getAbsolutePath());
                FileOutputStream out = new FileOutputStream(file);
                combined.compress(Bitmap.CompressFormat.JPEG, 85, out);
                out.flush();
                out.close();
                combined.recycle();

                return file.getAbsolutePath();
            } catch (Exception e) {
                Log.w("CollageController", "Failed creating Collage : " + e.getLocalizedMessage());
                return null;
            }
        }
    }

    /**
     * Sorted by photo count, most first. It stays null if the asset fails to open or parse before
     * the list is created.
     */
    private List<Layout> mLayouts;
    /**
     * Passed to rendering as isCompleteBorder. True means the outer edges get a border too.
     */
    private boolean isBorderPadded;

    public CollageController(BaseActivity activity) {
        super(activity);
        isBorderPadded = true;

        loadLayouts();
    }

    public String createCollage(List<String> photos, Size size) {
        return createCollage(photos, size, null);
    }

    /**
     * Both the two-photo orientation and the watermark are written into the shared Layout from
     * mLayouts. They therefore carry over to later calls on the same controller.
     */
    public String createCollage(List<String> photos, Size size, String watermark) {
        final Layout layout = selectBestLayout(photos.size());
        if (layout == null) {
            return null;
        }

        // With two photos, the first photo's shape picks the orientation. Wider than tall gives
        // LANDSCAPE (rows stacked), and square or taller gives PORTRAIT. This reads the path
        // before validatePhotos swaps it.
        if (photos.size() == 2) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            AssetsUtils.loadImageFromAssets(Application.get(), photos.get(0), options);
            layout.mOrientation = options.outWidth > options.outHeight ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
        }

        // Rewrites entries of the caller's list in place, so the list must be mutable.
        validatePhotos(photos);

        if (watermark != null) {
            layout.mWatermark = watermark;
        }
        return layout.renderWithPhotosNew(getActivity(), photos, size, isBorderPadded);
    }

    /**
     * Prefers the "_thumb2.jpg" file, then the original, then "_thumb.jpg". Example: "/x/p.jpg"
     * becomes "/x/p_thumb2.jpg" if that exists. If none exist, the path is left unchanged.
     */
    private void validatePhotos(List<String> photos) {
        for (int i = 0 ; i < photos.size(); i++) {
            String uri = photos.get(i);
            // replaceAll treats its argument as a regex and replaces every ".jpg" in the path, not
            // just the last one.
            uri = uri.replaceAll("\\.jpg", "_thumb2.jpg");
            File file = new File(uri);
            if (file.exists()) {
                photos.set(i, uri);
            } else {
                // validate original
                file = new File(photos.get(i));
                if (!file.exists()) {
                    // validate thumb1
                    uri = photos.get(i);
                    // Drops the last four characters and assumes a four-character extension, so
                    // "/x/p.png" turns into "/x/p_thumb.jpg".
                    uri = uri.substring(0, uri.length() - 4);
                    uri = uri + "_thumb.jpg";
                    file = new File(uri);
                    if (file.exists()) {
                        photos.set(i, uri);
                    }
                }
            }
        }
    }

    /**
     * Because mLayouts is sorted most cells first, this returns the layout with the most cells not
     * above the photo count. Example: layouts of 6, 4 and 2 cells with 5 photos pick the 4-cell
     * one. Equal counts keep file order because the sort is stable. Returns null if every layout
     * needs more photos.
     */
    private Layout selectBestLayout(int size) {
        for (Layout layout : mLayouts) {
            if (layout.getPhotosCount() <= size) {
                return layout;
            }
        }
        return null;
    }

    private void loadLayouts() {
        StringBuilder builder = new StringBuilder();
        try {
            InputStream stream = getActivity().getAssets().open("collages.json");
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
            String line;
            // Lines are joined without separators, which JSON parsing tolerates.
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            reader.close();

            JSONObject root = new JSONObject(builder.toString());
            final JSONArray layouts = root.getJSONArray("layouts");
            final int length = layouts != null ? layouts.length() : 0;

            mLayouts = new ArrayList<>();
            for (int i = 0; i < length; i++) {
                mLayouts.add(i, Layout.fromJson(layouts.getJSONObject(i)));
            }

            // Descending by cell count, which selectBestLayout depends on.
            Collections.sort(mLayouts, new Comparator<Layout>() {
                @Override
                public int compare(Layout a, Layout b) {
                    return b.getPhotosCount() - a.getPhotosCount();
                }
            });

        } catch(Exception e) {
            Log.e("CollageController", "Error loading layouts " + e.getLocalizedMessage());
        }
    }

    /**
     * Affects only collages created after this call.
     */
    public void setBorderPadding(boolean isBorderPadded) {
        this.isBorderPadded = isBorderPadded;
    }

    /**
     * Returns the largest rectangle with the required aspect ratio that fits in the bitmap. It is
     * centred on the box around all detected faces, or on the image centre when none are found,
     * and clamped to the bitmap. Example: a 4000x3000 bitmap at ratio 1.0 gives width 3000. A face
     * centre at x=3500 gives left = min(max(0, 2000), 1000) = 1000, so the crop spans 1000 to
     * 4000.
     */
    private static Rect cropBitmapToRatio(Context context, Bitmap bitmap, Float requiredRatio) {
        Point faceCenter = new Point(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        int left = bitmap.getWidth();
        int top = bitmap.getHeight();
        int right = 0;
        int bottom = 0;

        // detect faces
        Frame frame = new Frame.Builder().setBitmap(bitmap).build();
        // A new detector is built and released on every call.
        FaceDetector detector = new FaceDetector.Builder(context).build();
        SparseArray<Face> faces = detector.detect(frame);
        if (faces.size() > 0) {
            for (int i = 0; i < faces.size(); i++) {
                Face face = faces.valueAt(i);
                left = (int)Math.min(left, face.getPosition().x);
                top = (int)Math.min(top, face.getPosition().y);
                right = (int)Math.max(right, face.getPosition().x + face.getWidth());
                bottom = (int)Math.max(bottom, face.getPosition().y + face.getHeight());
            }
            faceCenter.x = (left + right) / 2;
            faceCenter.y = (top + bottom) / 2;
        }
        detector.release();

        float ratio = (float)bitmap.getWidth() / bitmap.getHeight();
        Rect crop = new Rect();
        crop.left = 0;
        crop.top = 0;
        int cropWidth = bitmap.getWidth();
        int cropHeight = bitmap.getHeight();
        // Too wide trims the width and keeps the full height. Otherwise the height is trimmed and
        // the full width kept.
        if (ratio > requiredRatio) { // actual is too wide
            cropWidth = (int)(bitmap.getHeight() * requiredRatio);
            crop.left = Math.min(Math.max(0, faceCenter.x - cropWidth / 2), bitmap.getWidth() - cropWidth);
        } else {
            cropHeight = (int)(bitmap.getWidth() / requiredRatio);
            crop.top = Math.min(Math.max(0, faceCenter.y - cropHeight / 2), bitmap.getHeight() - cropHeight);
        }

        crop.right = crop.left + cropWidth;
        crop.bottom = crop.top + cropHeight;

        return crop;
    }

    /**
     * Uses the default watermark asset.
     */
    public static void afterCollagePhotoSelect(final BaseMainActivity activity, final List<String> selectedIds) {
        afterCollagePhotoSelect(activity, selectedIds, null);
    }

    /**
     * Renders at 1000x700 by default.
     */
    public static void afterCollagePhotoSelect(final BaseMainActivity activity, final List<String> selectedIds, String watermark) {
        afterCollagePhotoSelect(activity, selectedIds, watermark, new Size(1000, 700));
    }

    public static void afterCollagePhotoSelect(final BaseMainActivity activity, final List<String> selectedIds, String watermark, Size size) {
        afterCollagePhotoSelect(activity, selectedIds, watermark, size, null);
    }

    /**
     * Shows a loading screen, then asks CloudUploader to download the photos. Rendering runs on a
     * new thread, and the UI work is posted back to the main looper. The loading screen closes
     * whether or not rendering succeeded. The share screen is pushed only when a path comes back,
     * and postShareCallback is handed to it.
     */
    public static void afterCollagePhotoSelect(final BaseMainActivity activity, final List<String> photos, final String watermark, final Size size, final Runnable postShareCallback) {
        final Handler mainThread = new Handler(Looper.getMainLooper());

        final FragmentManager fragmentManager = activity.getSupportFragmentManager();
        LoadingFragment.showLoading(fragmentManager);

        CloudUploader.getInstance().downloadAllFiles(photos, new CloudUploader.MultiFileDownloadCallback() {
            @Override
            public void afterDownload(List<String> objects) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("dev", "collage download done. start creating");
                        // Uses the original photos list, not the objects list passed to the
                        // callback. A new controller is built each time, so layout changes do not
                        // leak between collages.
                        String collagePath = new CollageController(activity).createCollage(photos, size, watermark);
                        mainThread.post(new Runnable() {
                            @Override
                            public void run() {
                                Log.d("dev", "collage created");
                                LoadingFragment.closeLoading(fragmentManager);
                                if(collagePath != null) {
                                    EventLogger.logEvent("COLLAGE_SHOW_SHARE", photos.size());
                                    activity.getControllerStack().push(new ShareSinglePhotoController(activity, collagePath, "COLLAGE", StringsLocalizer.localize("Share collage via"), postShareCallback), activity.getControllerStack().fadeSlideBottomTransition());
                                }
                            }
                        });
                    }
                }).start();
            }
        });
    }

}

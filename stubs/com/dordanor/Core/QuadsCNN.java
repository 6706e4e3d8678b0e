/*
 * Stand-in for the app's quad-detection network (QuadsCNN: a trained CNN run by native code,
 * with its model file copied from the assets). The network can't be had, so this class finds the
 * photos in a shot by plain image analysis: the shot's background colour is taken from its border,
 * the pixels that differ from it form regions, and each large region's bounding box is a photo.
 */
package com.dordanor.Core;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class QuadsCNN {

    /** Longer side of the image the analysis runs on. */
    private static final int WORK_SIZE = 200;
    /** Smallest photo, as a fraction of the shot's area. */
    private static final double MIN_AREA_FRACTION = 0.015;

    private static String sNetworkPath;

    private QuadsCNN() {
    }

    /**
     * Copies the model file from the assets once, as the real network needed. Detection here
     * does not read it.
     * @return whether the model file is in place
     */
    public static synchronized boolean loadNetworkIfNeeded(Context context, String fileName) {
        if (sNetworkPath == null)
            sNetworkPath = FileUtils.copyFile(fileName, context);
        return sNetworkPath != null;
    }

    /**
     * Finds the photos in a shot.
     * @param shot the upright shot (its thumbnail)
     * @param justOne whether the shot holds a single photo
     * @return the photos' corners in the shot's pixels, {x1,y1,...,x4,y4} each, top left first,
     * ordered top to bottom then left to right; the whole shot if nothing stands out
     */
    static List<int[]> detect(Bitmap shot, boolean justOne) {
        int shotWidth = shot.getWidth();
        int shotHeight = shot.getHeight();
        float factor = Math.min(1f, WORK_SIZE / (float) Math.max(shotWidth, shotHeight));
        int w = Math.max(1, Math.round(shotWidth * factor));
        int h = Math.max(1, Math.round(shotHeight * factor));
        Bitmap small = Bitmap.createScaledBitmap(shot, w, h, true);
        int[] pixels = new int[w * h];
        small.getPixels(pixels, 0, w, 0, 0, w, h);
        if (small != shot)
            small.recycle();

        boolean[] mask = foregroundMask(pixels, w, h);
        mask = open(mask, w, h);

        List<int[]> boxes = regions(mask, w, h, (int) (MIN_AREA_FRACTION * w * h));
        boxes = mergeOverlapping(boxes);

        List<int[]> quads = new ArrayList<>();
        if (boxes.isEmpty()) {
            quads.add(new int[]{0, 0, shotWidth, 0, shotWidth, shotHeight, 0, shotHeight});
            return quads;
        }
        if (justOne) {
            int[] all = boxes.get(0).clone();
            for (int[] box : boxes) {
                all[0] = Math.min(all[0], box[0]);
                all[1] = Math.min(all[1], box[1]);
                all[2] = Math.max(all[2], box[2]);
                all[3] = Math.max(all[3], box[3]);
            }
            boxes = Collections.singletonList(all);
        }

        boxes = readingOrder(boxes);

        for (int[] box : boxes) {
            int left = Math.max(0, Math.round(box[0] / factor));
            int top = Math.max(0, Math.round(box[1] / factor));
            int right = Math.min(shotWidth, Math.round((box[2] + 1) / factor));
            int bottom = Math.min(shotHeight, Math.round((box[3] + 1) / factor));
            quads.add(new int[]{left, top, right, top, right, bottom, left, bottom});
        }
        return quads;
    }

    /**
     * Orders boxes as text is read: lines top to bottom (a box whose top is above the middle of
     * a line's first box is in that line), each line left to right.
     */
    private static List<int[]> readingOrder(List<int[]> boxes) {
        List<int[]> byTop = new ArrayList<>(boxes);
        Collections.sort(byTop, new Comparator<int[]>() {
            @Override
            public int compare(int[] a, int[] b) {
                return Integer.compare(a[1], b[1]);
            }
        });

        Comparator<int[]> byLeft = new Comparator<int[]>() {
            @Override
            public int compare(int[] a, int[] b) {
                return Integer.compare(a[0], b[0]);
            }
        };
        List<int[]> result = new ArrayList<>();
        int lineStart = 0;
        for (int i = 1; i <= byTop.size(); i++) {
            int[] first = byTop.get(lineStart);
            if (i == byTop.size() || byTop.get(i)[1] >= (first[1] + first[3]) / 2) {
                List<int[]> line = new ArrayList<>(byTop.subList(lineStart, i));
                Collections.sort(line, byLeft);
                result.addAll(line);
                lineStart = i;
            }
        }
        return result;
    }

    /** Pixels whose colour is far from the background colour (the median of the border). */
    private static boolean[] foregroundMask(int[] pixels, int w, int h) {
        List<Integer> border = new ArrayList<>();
        int ring = Math.max(1, Math.min(w, h) / 50);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (x < ring || y < ring || x >= w - ring || y >= h - ring)
                    border.add(pixels[y * w + x]);
            }
        }
        int[] r = new int[border.size()], g = new int[border.size()], b = new int[border.size()];
        for (int i = 0; i < border.size(); i++) {
            int c = border.get(i);
            r[i] = (c >> 16) & 0xff;
            g[i] = (c >> 8) & 0xff;
            b[i] = c & 0xff;
        }
        int br = median(r), bg = median(g), bb = median(b);

        // the threshold sits above the border's own variation (texture, shading)
        int[] borderDistance = new int[border.size()];
        for (int i = 0; i < border.size(); i++) {
            borderDistance[i] = Math.abs(r[i] - br) + Math.abs(g[i] - bg) + Math.abs(b[i] - bb);
        }
        Arrays.sort(borderDistance);
        int threshold = Math.max(45, borderDistance[(int) (borderDistance.length * 0.9)] * 3 / 2 + 15);

        boolean[] mask = new boolean[w * h];
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            int d = Math.abs(((c >> 16) & 0xff) - br) + Math.abs(((c >> 8) & 0xff) - bg) + Math.abs((c & 0xff) - bb);
            mask[i] = d > threshold;
        }
        return mask;
    }

    /** Erosion then dilation with a 3x3 square: removes specks and thin lines. */
    private static boolean[] open(boolean[] mask, int w, int h) {
        return morph(morph(mask, w, h, true), w, h, false);
    }

    private static boolean[] morph(boolean[] mask, int w, int h, boolean erode) {
        boolean[] out = new boolean[mask.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                boolean value = erode;
                for (int dy = -1; dy <= 1 && value == erode; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        int nx = Math.min(w - 1, Math.max(0, x + dx));
                        int ny = Math.min(h - 1, Math.max(0, y + dy));
                        if (mask[ny * w + nx] != erode) {
                            value = !erode;
                            break;
                        }
                    }
                }
                out[y * w + x] = value;
            }
        }
        return out;
    }

    /** Bounding boxes {left, top, right, bottom} (inclusive) of the 4-connected regions of at least minArea pixels. */
    private static List<int[]> regions(boolean[] mask, int w, int h, int minArea) {
        List<int[]> boxes = new ArrayList<>();
        boolean[] seen = new boolean[mask.length];
        int[] stack = new int[mask.length];
        for (int start = 0; start < mask.length; start++) {
            if (!mask[start] || seen[start])
                continue;
            int size = 0, top = 0;
            int left = w, right = -1, upper = h, lower = -1;
            stack[top++] = start;
            seen[start] = true;
            while (top > 0) {
                int p = stack[--top];
                int x = p % w, y = p / w;
                size++;
                left = Math.min(left, x);
                right = Math.max(right, x);
                upper = Math.min(upper, y);
                lower = Math.max(lower, y);
                if (x > 0 && mask[p - 1] && !seen[p - 1]) { seen[p - 1] = true; stack[top++] = p - 1; }
                if (x < w - 1 && mask[p + 1] && !seen[p + 1]) { seen[p + 1] = true; stack[top++] = p + 1; }
                if (y > 0 && mask[p - w] && !seen[p - w]) { seen[p - w] = true; stack[top++] = p - w; }
                if (y < h - 1 && mask[p + w] && !seen[p + w]) { seen[p + w] = true; stack[top++] = p + w; }
            }
            if (size >= minArea)
                boxes.add(new int[]{left, upper, right, lower});
        }
        return boxes;
    }

    /** Joins boxes that overlap or touch: parts of one photo that the mask split. */
    private static List<int[]> mergeOverlapping(List<int[]> boxes) {
        List<int[]> result = new ArrayList<>(boxes);
        boolean merged = true;
        while (merged) {
            merged = false;
            outer:
            for (int i = 0; i < result.size(); i++) {
                for (int j = i + 1; j < result.size(); j++) {
                    int[] a = result.get(i), b = result.get(j);
                    if (a[0] <= b[2] + 1 && b[0] <= a[2] + 1 && a[1] <= b[3] + 1 && b[1] <= a[3] + 1) {
                        a[0] = Math.min(a[0], b[0]);
                        a[1] = Math.min(a[1], b[1]);
                        a[2] = Math.max(a[2], b[2]);
                        a[3] = Math.max(a[3], b[3]);
                        result.remove(j);
                        merged = true;
                        break outer;
                    }
                }
            }
        }
        return result;
    }

    private static int median(int[] values) {
        int[] sorted = values.clone();
        Arrays.sort(sorted);
        return sorted.length > 0 ? sorted[sorted.length / 2] : 0;
    }
}

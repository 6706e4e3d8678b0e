/*
 * Prints a list of bitmaps through the Android print framework as one print job per page, each
 * fitted whole and in color. print checks that the device supports printing and keeps only usable
 * bitmaps, then hands index 0 to printFrom. printFrom opens the dialog for one page, and its
 * finish callback calls printFrom again with the next index, so the pages are printed one after
 * another. Starts and failures are logged and reported to EventLogger.
 */
package com.dordanor.Utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import androidx.print.PrintHelper;

import com.dordanor.Application;
import com.dordanor.Cloud.EventLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Printing photos through Android's print framework (the system print dialog).
 */
public class PrintUtils {
    private static final String TAG = "PrintUtils";

    private PrintUtils() {
    }

    /**
     * Prints the bitmaps, each fitted whole on its own page. Several bitmaps are printed one after
     * another: the next print dialog opens when the previous job has been handed over or cancelled.
     */
    public static void print(Context context, List<Bitmap> bitmaps) {
        if (!PrintHelper.systemSupportsPrint()) {
            Log.w(TAG, "Printing is not supported on this device");
            EventLogger.logEvent("PRINT_UNSUPPORTED");
            return;
        }

        List<Bitmap> pages = new ArrayList<>();
        // A null list and any null or recycled bitmap are skipped, so [a, null, recycled b] gives
        // a single page.
        if (bitmaps != null) {
            for (Bitmap bitmap : bitmaps) {
                if (bitmap != null && !bitmap.isRecycled()) {
                    pages.add(bitmap);
                }
            }
        }
        if (pages.isEmpty()) {
            Log.w(TAG, "Nothing to print");
            return;
        }

        String jobName = Application.get().getUnLocalizedName();
        printFrom(context, pages, 0, jobName);
    }

    private static void printFrom(final Context context, final List<Bitmap> pages, final int index, final String jobName) {
        PrintHelper printHelper = new PrintHelper(context);
        printHelper.setScaleMode(PrintHelper.SCALE_MODE_FIT);
        printHelper.setColorMode(PrintHelper.COLOR_MODE_COLOR);

        // Only jobs with several pages get a numbered name, so index 1 of 3 pages is named
        // "jobName (2/3)".
        String name = pages.size() > 1
                ? String.format(Locale.ENGLISH, "%s (%d/%d)", jobName, index + 1, pages.size())
                : jobName;
        try {
            printHelper.printBitmap(name, pages.get(index), new PrintHelper.OnPrintFinishCallback() {
                @Override
                public void onFinish() {
                    // Each finished or cancelled job starts the next page. After the last index
                    // the chain ends.
                    if (index + 1 < pages.size()) {
                        printFrom(context, pages, index + 1, jobName);
                    }
                }
            });
            EventLogger.logEvent("PRINT_START", "Page", index + 1, "Pages", pages.size());
        } catch (RuntimeException e) {
            Log.e(TAG, "Could not start printing", e);
            EventLogger.logEvent("PRINT_FAILED", "Reason", e.getMessage());
        }
    }
}

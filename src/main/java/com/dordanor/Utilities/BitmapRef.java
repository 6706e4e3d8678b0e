package com.dordanor.Utilities;

import android.graphics.Bitmap;

/**
 * Reference to bitmap with inc/dec ref counting.
 * Useful when a bitmap needs to be passed around to several users.
 * Contract:
 * - When initially assigned, ref count = 1.
 * - Each user that takes ownership on the bitmap must call increment() to
 * incref the ref count.
 * - When done with the ownership, call decrement() to dec ref count and release ownership.
 * - When ref count reaches zero, the bitmap is recycled.
 */
public class BitmapRef {
    private Bitmap mBitmap;
    private int    mRefCount;

    public BitmapRef(Bitmap initialBitmap) {
        mRefCount = 1;
        set(initialBitmap);
    }

    /** Set bitmap ref, release pointer to previous bitmap and return it **/
    public Bitmap set(Bitmap bitmap) {
        Bitmap old = mBitmap;
        // Setting the same bitmap again keeps its current count; a new bitmap starts at 1 and the
        // old one is returned without being recycled.
        if (old != bitmap) {
            mBitmap = bitmap;
            mRefCount = 1;
        }
        return old;
    }

    /**
     * When user takes ownership of bitmap, call this method to increase refcount
     * and be sure the bitmap won't be freed while in use. Return the underlying bitmap for convenience.
     */
    public Bitmap increment() {
        // After the count reaches zero the object is dead, and further increment or decrement
        // calls throw.
        if(mRefCount <= 0) {
            throw new RuntimeException("Attempting to modify a dead bitmap");
        }

        Bitmap bitmap = mBitmap;
        // With a null bitmap the count is left as is and null is returned.
        if (bitmap != null) {
            ++mRefCount;
        }

        return bitmap;
    }

    /**
     * Decrement the bitmap ref count and recycle if zero.
     */
    public void decrement() {
        if(mRefCount <= 0) {
            throw new RuntimeException("Attempting to modify a dead bitmap");
        }

        Bitmap bitmap = mBitmap;
        if (bitmap != null)
        {
            --mRefCount;
            // Recycling happens only on the last release; any later get() returns null.
            if (mRefCount == 0)
            {
                bitmap.recycle();
                mBitmap = null;
            }
        }
    }

    /** Get the contained bitmap without incrementing ref. Use this only when ownership is not taken. **/
    public Bitmap get() {
        return mBitmap;
    }

    /** Return true if internal BitmapRef is valid (not null and not recycled) **/
    public boolean isValid() {
        return mBitmap != null && !mBitmap.isRecycled();
    }
}

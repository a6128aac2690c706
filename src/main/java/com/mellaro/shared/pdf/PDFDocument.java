/*
 * Opens a PDF through native calls and hands out PDFPage wrappers over native page handles.
 * Handles are cached in a map keyed by page index, so repeated getPage calls for one index reuse a
 * single native page. closePage releases and drops one entry, and close releases every cached page
 * before the document itself. The map and close are guarded by the document's monitor. PDFPage's
 * close is private, so callers free pages through the document.
 */
package com.mellaro.shared.pdf;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.Surface;

import java.util.HashMap;
import java.util.Map;

public class PDFDocument {
    private long mNativeDoc = 0;
    private OnDocumentUnlockingListener mListener;
    private int mDensityDpi = 0;
    private int mPageCount;
    private Map<Integer, Long> mPages = new HashMap<Integer, Long>();

    public PDFDocument(Uri uri) {
        mDensityDpi = Resources.getSystem().getDisplayMetrics().densityDpi;
        mNativeDoc = nativeOpenDocument(uri);
        // The page count is read once here, so getPageCount makes no native call and still answers
        // after close.
        mPageCount = nativeDocumentGetPageCount(mNativeDoc);
    }

    /**
     * A zero handle from a failed open is cached too, so later calls for that index return null
     * without retrying until closePage removes the entry. Each call builds a new PDFPage that
     * shares the cached handle.
     */
    public PDFPage getPage(int index) {
        long pHandle;
        synchronized (this) {
            Integer key = new Integer(index);
            if (mPages.containsKey(key))
                pHandle = mPages.get(key);
            else {
                pHandle = new Long(nativeOpenPage(mNativeDoc, index));
                mPages.put(key, pHandle);
            }
        }
        if (pHandle != 0)
            return new PDFPage(pHandle);

        return null;
    }

    public void render(int index) {

    }

    /**
     * PDFPage objects already returned for this index keep the released handle and must not be
     * used afterward; a later getPage opens a fresh one.
     */
    public void closePage(int index) {
        synchronized (this) {
            Integer key = new Integer(index);
            if (mPages.containsKey(key))
                nativeClosePage(mPages.remove(key));
        }
    }

    public void setListener(OnDocumentUnlockingListener listener) {
        mListener = listener;
    }

    private String unlockDocumentWithPassword() {
        if (mListener != null)
            return mListener.getDocumentPassword();
        return null;
    }

    /**
     * Pages are released before the document handle, and zeroing mNativeDoc makes a repeated close
     * a no-op.
     */
    public void close() {
        synchronized (this) {
            if (mNativeDoc != 0) {
                if (mPages.size() > 0) {
                    for (long pHandle : mPages.values())
                        nativeClosePage(pHandle);
                }
                mPages.clear();

                nativeCloseDocument(mNativeDoc);
                mNativeDoc = 0;
            }
        }
    }

    public int getPageCount() {
        return mPageCount;
    }

    public class PDFPage {
        private long mNativePage = 0;
        private int mWidth = 0;
        private int mHeight = 0;

        public PDFPage(long pHandle) {
            mNativePage = pHandle;
            mWidth = nativeGetPageWidth(mNativePage);
            mHeight = nativeGetPageHeight(mNativePage);
        }

        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }

        private void close() {
            if (mNativePage != 0) {
                nativeClosePage(mNativePage);
                mNativePage = 0;
            }
        }

        public void render(Bitmap bitmap, int posX, int posY, int pixelWidth, int pixelHeight, boolean ann) {
            nativeRenderPageBitmap(mNativePage, bitmap, posX, posY, pixelWidth, pixelHeight, ann);
        }

        /**
         * Scales so the shorter side equals size and truncates both sides: a 600x800 page with
         * size 200 gives a scale of about 0.333 and a 200x266 bitmap. Returns null for a zero
         * handle.
         */
        public Bitmap createThumbnail(int size) {
            if (mNativePage == 0)
                return null;

            float scale = (float) size / Math.min(mWidth, mHeight);
            int width = (int) (mWidth * scale);
            int height = (int) (mHeight * scale);
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            nativeRenderPageBitmap(mNativePage, bitmap, 0, 0, width, height, false);
            return bitmap;
        }

    }

    private native long nativeOpenDocument(Uri uri);

    private native void nativeCloseDocument(long pHandle);

    private native int nativeDocumentGetPageCount(long pHandle);

    private native long nativeOpenPage(long pHandle, int index);

    private native long[] nativeOpenPages(long pHandle, int start, int end);

    private native long nativeClosePage(long pHandle);

    private native void nativeClosePages(long[] pHandles);

    private native int nativeGetPageWidth(long pHandle);

    private native int nativeGetPageHeight(long pHandle);

    private native void nativeRenderPage(long nativePage, Surface surface, int x, int y, int width, int height, boolean ann);

    private native void nativeRenderPageBitmap(long nativePage, Bitmap bitmap, int x, int y, int width, int height, boolean ann);

    private interface OnDocumentUnlockingListener {
        public String getDocumentPassword();
    }

}

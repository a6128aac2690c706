/*
 * Loads an image file from a path on a background thread and puts it into an ImageView with a
 * chosen scale type. Creating an ImageLoader starts the load at once, and LoadTask reads the
 * loader's fields when it runs. The static helper looks up the MediaStore file path for the
 * "image_id" column of the current cursor row.
 */
package com.mellaro.shared.photo;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.mellaro.shared.common.Utils;

public class ImageLoader {
    /**
     * Read by LoadTask on both threads. Cleared after a successful display so the loader stops
     * holding the view.
     */
    private String imagePath;
    private ImageView.ScaleType scaleType;
    private ImageView imageView;

    public class LoadTask extends AsyncTask<Void, Void, Drawable> {

        /**
         * Any exception while decoding gives null, and onPostExecute then leaves the view
         * unchanged.
         */
        protected Drawable doInBackground(Void... params) {
            Drawable drawable = null;
            try {
                drawable = BitmapDrawable.createFromPath(imagePath);
            } catch (Exception e) {
            }
            return drawable;
        }

        /**
         * Runs on the UI thread. The scale type is set before the drawable. Nothing is cleared
         * when the decode failed.
         */
        protected void onPostExecute(Drawable drawable) {
            if (drawable == null || imageView == null)
                return;
            imageView.setScaleType(scaleType);
            imageView.setImageDrawable(drawable);
            imageView = null;
            imagePath = null;
        }
    }

    /**
     * The given cursor must already be on a row that has an "image_id" column. The path comes from
     * the DATA column of the first matching MediaStore row. If the query returns null or finds no
     * row, an empty Uri is returned, and the second cursor is closed on both paths.
     */
    public static Uri cursorToImageUri(Cursor cursor, Context context){
        String id = cursor.getString(cursor.getColumnIndex("image_id"));
        String[] filePathColumn = { MediaStore.Images.Media.DATA };
        Cursor cursor_ = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,filePathColumn, MediaStore.Images.Media._ID + "=?", new String[]{id},null);
        if(cursor_!=null && cursor_.moveToFirst()){
            String path = cursor_.getString(cursor_.getColumnIndex(filePathColumn[0]));
            cursor_.close();
            return Uri.parse(path);
        }else {
            if (cursor_ != null)
                cursor_.close();
            return Uri.parse("");
        }
    }
    public ImageLoader(ImageView imageView, ImageView.ScaleType scaleType, String imagePath) {
        this.imagePath = imagePath;
        this.scaleType = scaleType;
        this.imageView = imageView;
        // From Honeycomb on, plain execute() runs tasks one at a time, so the thread pool lets
        // several loads run in parallel.
        if (Utils.hasHoneycomb()) {
            new LoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new LoadTask().execute();
        }
    }
}

/*
 * Holds a photo's Uri and a media id, which is -1 when none is given.
 */
package com.mellaro.shared.photo;

import android.net.Uri;

public class PhotoItem {
    public Uri url;
    public int mediaId;

    public PhotoItem(Uri uri) {
        url = uri;
        mediaId = -1;
    }

    public PhotoItem(Uri uri, int id) {
        mediaId = id;
        url = uri;
    }
}

/*
 * Callback that receives the URI of a photo once it is cached.
 */
package com.mellaro.shared.media;

import android.net.Uri;

public interface OnPhotoCachedListener {
    public void photoCached(Uri uri);
}

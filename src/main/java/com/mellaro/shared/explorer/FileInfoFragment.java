/*
 * Fragment that holds a url field, with empty onEntered and load; hashTag passes
 * "FileInfoFragment" to hashTag(String).
 */
package com.mellaro.shared.explorer;

import android.net.Uri;

import com.mellaro.shared.home.BaseFragment;

public class FileInfoFragment extends BaseFragment {
    @Override
    protected void onEntered() {

    }

    @Override
    public void load() {

    }

    public Uri url;

    @Override
    public void hashTag() {
        hashTag("FileInfoFragment");
    }
}

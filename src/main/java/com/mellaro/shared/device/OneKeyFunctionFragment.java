/*
 * A fragment whose enter and load hooks do nothing; it only registers the tag
 * OneKeyFunctionFragment through hashTag.
 */
package com.mellaro.shared.device;

import com.mellaro.shared.home.BaseFragment;

public class OneKeyFunctionFragment extends BaseFragment {
    @Override
    protected void onEntered() {

    }

    @Override
    public void hashTag() {
        hashTag("OneKeyFunctionFragment");
    }

    @Override
    public void load() {

    }
}

/*
 * Base fragment giving subclasses back navigation and a per-instance TAG. Subclasses must
 * implement the no-argument hashTag, and may call the String version to derive TAG from text.
 */
package com.mellaro.shared.view;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.widget.TextView;

import com.mellaro.shared.common.Utils;

public abstract class ActionBarFragment extends Fragment {
    public String TAG = "ActionBarFragment";

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public abstract void hashTag();

    private TextView label_title;

    /**
     * Pops the top back-stack entry when one exists; with an empty stack the hosting activity is
     * finished instead.
     */
    protected void goback() {
        if (getFragmentManager().getBackStackEntryCount()>0)
        {
            getFragmentManager().popBackStack();
        }else
        {
            getActivity().finish();
        }
    }

    /**
     * TAG keeps its previous value when Utils.MD5 returns null or an empty string.
     */
    protected void hashTag(String text) {
        String hash = Utils.MD5(text);
        if (!TextUtils.isEmpty(hash))
        {
            this.TAG = hash;
        }
    }
}

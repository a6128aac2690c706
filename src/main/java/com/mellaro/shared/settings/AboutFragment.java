/*
 * Settings screen that shows read-only details: the connected device's model name and its kernel
 * and firmware versions, all taken from the Setting singleton, plus the app version. Every value
 * is written once, when the view is first inflated. The view is then cached, so a later change to
 * the current device does not show on screen while this fragment instance reuses that view.
 */
package com.mellaro.shared.settings;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mellaro.shared.R;
import com.mellaro.shared.common.UiUtils;
import com.mellaro.shared.home.BaseFragment;

public class AboutFragment extends BaseFragment {
    @Override
    public void hashTag() {
        hashTag("AboutFragment");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Returning the cached fragmentView keeps the values written on first creation and skips
        // inflating the layout again when the view is recreated.
        if(null != fragmentView){
            return fragmentView;
        }

        // Passing a null parent means the layout params of the XML root are not resolved against a
        // container.
        fragmentView = inflater.inflate(R.layout.view_about, null);

        initTitle(UiUtils.getString(R.string.about));

        //model
        String model = "--";
        // Each known model identifier is compared case-sensitively and null-safely. An unknown or
        // null model leaves the "--" placeholder.
        if(TextUtils.equals("mobiledslr-l1", Setting.instance().currentDevice.model)){
            model = "Aurga C1";
        }

        if(TextUtils.equals("mobiledslr-M1", Setting.instance().currentDevice.model)){
            model = "Aurga M1";
        }

        if(TextUtils.equals("mobiledslr-P1", Setting.instance().currentDevice.model)){
            model = "Aurga P1";
        }

        ((TextView)fragmentView.findViewById(R.id.tv_model)).setText(model);

        //kernel
        if(null != Setting.instance().currentDevice.kernelVersion){
            ((TextView)fragmentView.findViewById(R.id.tv_kernel)).setText(Setting.instance().currentDevice.kernelVersion.toString());
        }

        //fw
        if(null != Setting.instance().currentDevice.version){
            ((TextView)fragmentView.findViewById(R.id.tv_fw)).setText(Setting.instance().currentDevice.version.toString());
        }

        //app
        ((TextView)fragmentView.findViewById(R.id.tv_app)).setText(Setting.getVersion());

        return fragmentView;
    }

    @Override
    protected void onEntered() {

    }

    @Override
    public void load() {
    }
}

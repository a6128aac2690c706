/*
 * Hosts an HDRComposerView screen: onCreateView inflates the layout once, wires the back and merge
 * buttons into the view, registers the view as a MediaCenter listener, queues the URIs for
 * download and then starts the view's load. The caller must set urls and autoRun before the view
 * is created, because both are read there. While the view reports composing, swipe-back is refused
 * and the back action asks for confirmation instead of leaving. onDestroy unregisters the view and
 * drops its fragment reference.
 */
package com.mellaro.shared.photo;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mellaro.shared.R;
import com.mellaro.shared.dialog.MessageDialog;
import com.mellaro.shared.home.BaseFragment;
import com.mellaro.shared.media.MediaCenter;
import com.mellaro.shared.view.BarButton;

import java.util.List;

public class HDRComposerFragment extends BaseFragment {

    private BarButton navBack;
    private HDRComposerView contentView;
    /**
     * Source images; they must be set before onCreateView, which queues them for download and
     * passes them to the view's load.
     */
    public List<Uri> urls;
    public boolean autoRun = false;

    @Override
    public void hashTag() {
        hashTag("HDRComposerFragment");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (contentView != null) {
            contentView.fragment = null;
            MediaCenter.instance().removeListener(contentView);
        }
    }

    @Override
    public boolean canSwipeToBack() {
        if(contentView.composing){
            return false;
        }
        return super.canSwipeToBack();
    }

    @Override
    public void goback()
    {
        if(contentView.composing){
            MessageDialog dialog=MessageDialog.dialogWarnMessage(R.string.images_are_being_processed_do_you_want_to_cancel,R.string.warning);
            dialog.setOnDialogClickListner(new MessageDialog.OnDialogClickListener() {
                @Override
                public void onConfirm(MessageDialog messageDialog, Object param) {
                    // Only raises the view's flag, which the merge progress callback returns
                    // negated to stop the merge; the fragment stays open until composing clears.
                    contentView.canceled=true;
                }

                @Override
                public void onCancel(MessageDialog messageDialog) {

                }
            });
            dialog.cancelButtonHidden=false;
            dialog.show(getFragmentManager(),"AbortImageProcessDialog");
        }else {
            super.goback();
        }
    }

    @Override
    protected void onEntered() {}

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A cached view is returned as is, so listener registration, queueing and loading happen
        // only on the first creation.
        if(fragmentView!=null){
            return fragmentView;
        }
        fragmentView=inflater.inflate(R.layout.view_hdr,null);
        contentView=fragmentView.findViewById(R.id.content_view);
        navBack=fragmentView.findViewById(R.id.nav_back);
        navBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goback();
            }
        });
        contentView.button_merge=fragmentView.findViewById(R.id.nav_merge);
        contentView.fragment=this;
        contentView.autoRun=autoRun;

        String pre=getPreviousFragmentTitle();
        if(!TextUtils.isEmpty(pre)) {
            navBack.setText(pre);
        }

        MediaCenter.instance().addListener(contentView);
        MediaCenter.instance().clearQueue();
        MediaCenter.instance().addMediaURLsToDownloadQueue(this.urls);
        contentView.load(urls);
        return fragmentView;
    }

    @Override
    public void load() {
    }

}

/*
 * Hosts a TimelapseComposerView that works on the given urls. onCreateView links the view to this
 * fragment and the merge button, registers it as a MediaCenter listener, replaces the download
 * queue with the urls, then calls load. While the view's composing flag is set, swipe-back is
 * refused and back asks for confirmation. onDestroy undoes the link and the registration.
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

/**
 * 时间序列
 */
public class TimelapseComposerFragment extends BaseFragment  {
    /**
     * Must be set before onCreateView. The list goes to both the download queue and the view.
     */
    public List<Uri> urls;
    private BarButton navBack;
    private TimelapseComposerView contentView;
    @Override
    public void hashTag() {
        this.hashTag("TimelapseComposerFragment");
    }


    /**
     * Breaks the view's link back to this fragment and unregisters it, so MediaCenter stops
     * calling it.
     */
    public void onDestroy() {
        super.onDestroy();
        if (contentView != null) {
            contentView.fragment = null;
            MediaCenter.instance().removeListener(contentView);
        }
    }

    @Override
    public boolean canSwipeToBack() {
        // Relies on onCreateView having run, because contentView is assigned there.
        if (contentView.composing)
            return false;
        return super.canSwipeToBack();
    }

    @Override
    public void goback() {
        if (contentView.composing) {
            MessageDialog messageDialog = MessageDialog.dialogWarnMessage(R.string.images_are_being_processed_do_you_want_to_cancel, R.string.warning);
            messageDialog.setOnDialogClickListner(new MessageDialog.OnDialogClickListener(){
                @Override
                public void onConfirm(MessageDialog dialog, Object data) {
                    // Confirming only sets the view's canceled flag; this fragment does not leave
                    // here.
                    contentView.canceled = true;
                }
                @Override
                public void onCancel(MessageDialog dialog) {
                }
            });
            messageDialog.cancelButtonHidden = false;
            messageDialog.show(getFragmentManager(), "AbortImageProcessDialog");
        } else {
            super.goback();
        }
    }


    @Override
    protected void onEntered() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // An existing view is returned as is, so the listener and downloads below are set up once
        // per fragment instance.
        if (fragmentView != null) {
            return fragmentView;
        }

        fragmentView = inflater.inflate(R.layout.view_timelapse, null);
        this.contentView = (TimelapseComposerView) fragmentView.findViewById(R.id.content_view);
        navBack = (BarButton) fragmentView.findViewById(R.id.nav_back);
        navBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goback();
            }
        });
        this.contentView.button_merge = (BarButton)fragmentView.findViewById(R.id.nav_merge);
        this.contentView.fragment = this;
        String parent_title = getPreviousFragmentTitle();
        if(!TextUtils.isEmpty(parent_title)){
            navBack.setText(parent_title);
        }
        MediaCenter.instance().addListener(contentView);
        // The queue is cleared first, so only these urls remain queued.
        MediaCenter.instance().clearQueue();
        MediaCenter.instance().addMediaURLsToDownloadQueue(urls);
        this.contentView.load(urls);
        return fragmentView;
    }



    @Override
    public void load() {

    }
}

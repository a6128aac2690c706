/*
 * Hosts a FocusStackComposerView. The fragment wires up the navigation buttons, passes stackType,
 * urls and autoRun to the view, registers the view as a MediaCenter listener and queues the urls
 * for download before the view loads them. While the view's composing flag is set, swipe-back is
 * blocked and back asks for confirmation, which sets the view's canceled flag. onDestroy unhooks
 * the view from the fragment and from MediaCenter. Set the public fields before the view is
 * created, because they are copied only at that point.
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
import com.mellaro.shared.common.UiUtils;
import com.mellaro.shared.dialog.MessageDialog;
import com.mellaro.shared.home.BaseFragment;
import com.mellaro.shared.media.MediaCenter;
import com.mellaro.shared.view.BarButton;

import java.util.List;

public class FocusStackComposerFragment extends BaseFragment {

    private FocusStackComposerView contentView;
    private BarButton navBack;
    /**
     * Copied to the view in onCreateView; changing it afterwards has no effect.
     */
    public boolean autoRun = false;

    public FocusStackComposerView.StackType stackType;
    /**
     * Replaces the whole MediaCenter download queue and is also handed to the view's load.
     */
    public List<Uri> urls;

    @Override
    protected void onEntered() {
    }

    @Override
    public void hashTag() {
        hashTag("FocusStackComposerFragment");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stays null if onCreateView never ran.
        if (contentView != null) {
            contentView.fragment = null;
            MediaCenter.instance().removeListener(contentView);
        }
    }

    @Override
    public boolean canSwipeToBack() {
        if (contentView.composing)
        {
            return false;
        }

        return super.canSwipeToBack();
    }

    @Override
    public void goback() {
        if (contentView.composing)
        {
            MessageDialog messageDialog = MessageDialog.dialogWarnMessage(R.string.images_are_being_processed_do_you_want_to_cancel, R.string.warning);
            messageDialog.setOnDialogClickListner(new MessageDialog.OnDialogClickListener() {
                @Override
                public void onConfirm(MessageDialog messageDialog, Object object) {
                    // Only raises the flag on the view; the fragment does not navigate away here.
                    contentView.canceled = true;
                }

                @Override
                public void onCancel(MessageDialog messageDialog) {

                }
            });
            // Shows both buttons so the user can choose to keep processing.
            messageDialog.cancelButtonHidden = false;
            messageDialog.show(getFragmentManager(), "AbortImageProcessDialog");
        }
        else {
            super.goback();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup viewGroup, @Nullable Bundle savedInstanceState) {
        // Returning the cached view keeps the listener from being registered twice and the
        // downloads from being queued again.
        if (fragmentView != null) {
            return fragmentView;
        }

        // Inflate the layout for this fragment
        fragmentView = inflater.inflate(R.layout.view_focus_stacking, null);
        contentView = (FocusStackComposerView) fragmentView.findViewById(R.id.content_view);

        navBack = fragmentView.findViewById(R.id.nav_back);
        navBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goback();
            }
        });
        // The merge button is in the fragment's layout, so the view gets a reference to it.
        contentView.button_merge = fragmentView.findViewById(R.id.nav_merge);
        contentView.fragment = this;
        contentView.autoRun = this.autoRun;
        contentView.stackType = stackType;

        String title = getPreviousFragmentTitle();
        if (!TextUtils.isEmpty(title)) {
            navBack.setText(title);
        }

        // Only stack types other than FocusStack get the generic composer title.
        if(stackType != FocusStackComposerView.StackType.FocusStack)
        {
            initTitle(UiUtils.getString(R.string.image_composer));
        }

        MediaCenter.instance().addListener(contentView);
        // Clearing first leaves only this screen's urls in the queue.
        MediaCenter.instance().clearQueue();
        MediaCenter.instance().addMediaURLsToDownloadQueue(urls);

        // Runs after the listener is registered and the downloads are queued, so the view sees
        // MediaCenter events for these urls.
        contentView.load(urls);
        return fragmentView;
    }

    @Override
    public void load() {

    }
}

/*
 * Builds the sliding side menu: photo, music and video filter buttons, home, settings, transfer
 * and music buttons, and one row for each available storage. A click only records a pending action
 * code, plus an argument in actionObject for filters and storages, and then asks the host
 * KActivity's sliding menu to show its content. The real work happens in onClosed, which the
 * sliding menu calls once it has closed, because the fragment registers itself as the closed
 * listener in onResume and removes itself in onPause. The storage rows are rebuilt whenever
 * MessageCenter posts a storage-changed notification while the fragment is resumed.
 */
package com.mellaro.shared.home;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.PermissionChecker;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.mellaro.shared.KActivity;
import com.mellaro.shared.R;
import com.mellaro.shared.common.MessageCenter;
import com.mellaro.shared.common.StorageInfo;
import com.mellaro.shared.common.UiUtils;
import com.mellaro.shared.common.Utils;
import com.mellaro.shared.explorer.FileExplorerFragment;
import com.mellaro.shared.explorer.PermissionCheckTask;
import com.mellaro.shared.player.MusicFragment;
import com.mellaro.shared.settings.Setting;
import com.mellaro.shared.settings.SettingFragment;
import com.mellaro.shared.transfer.TransferFragment;

import java.util.ArrayList;
import java.util.List;

public class MenuFragment extends BaseFragment implements SlidingMenu.OnClosedListener {
    /**
     * Codes for the pending action. A value of 0 means nothing is pending, so every code is
     * positive and onClosed tests action > 0.
     */
    private static final int ACTION_FILTER = 1;
    private static final int ACTION_HOME = 2;
    private static final int ACTION_SETTINGS = 3;
    private static final int ACTION_TRANSFER = 4;
    private static final int ACTION_MUSIC = 5;
    private static final int ACTION_STORAGE = 6;

    private LinearLayout content_storage;
    private LinearLayout content_media;

    /**
     * Storages that were flagged available at the last reload, in the order Setting lists them.
     * The list is cleared and refilled on each reload.
     */
    private List<StorageInfo> _storages;

    /**
     * action and actionObject carry a selection from a click to onClosed. actionObject holds the
     * filter number or the chosen StorageInfo.
     */
    private int action;
    private Object actionObject;

    public MenuFragment() {
        this._storages = new ArrayList<>();
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        // A view kept from an earlier call is returned as it is, so the clicks are wired only once
        // and the storage rows already added to content_storage are kept.
        if (fragmentView != null) return fragmentView;
        final View view = inflater.inflate(R.layout.view_menu, null);

        content_storage = (LinearLayout) view.findViewById(R.id.menu_content_storage);
        content_media = (LinearLayout) view.findViewById(R.id.menu_content_media);

        //region button actions
        view.findViewById(R.id.menu_cat_photo).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // The three category buttons send 1, 2 and 3, and onClosed posts that
                        // number unchanged with the file explorer's filter notification.
                        filterFiles(1);
                    }
                }
        );
        view.findViewById(R.id.menu_cat_music).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        filterFiles(2);
                    }
                }
        );
        view.findViewById(R.id.menu_cat_video).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        filterFiles(3);
                    }
                }
        );
        view.findViewById(R.id.menu_home).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        goHome();
                    }
                }
        );
        view.findViewById(R.id.menu_settings).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        goSettings();
                    }
                }
        );
        view.findViewById(R.id.menu_transfer).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        goTransfer();
                    }
                }
        );
        view.findViewById(R.id.menu_music).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        goMusic();
                    }
                }
        );
        //endregion

        fragmentView = view;
        return fragmentView;
    }

    @Override
    public void hashTag() {
        hashTag("MenuFragment");

    }

    /**
     * Closing the menu is what triggers onClosed. When the host is not a KActivity, nothing closes
     * and the recorded action stays pending until some later close.
     */
    private void dismissSlideMenu() {
        if (getActivity() instanceof KActivity) {
            final KActivity activity = ((KActivity) getActivity());
            activity.getSlidingMenu().showContent();
        }
    }


    //region actions
    private void goTransfer() {
        action = ACTION_TRANSFER;
        dismissSlideMenu();
    }

    private void goMusic() {
        action = ACTION_MUSIC;
        dismissSlideMenu();
    }

    private void goSettings() {
        action = ACTION_SETTINGS;
        dismissSlideMenu();
    }

    private void goHome() {
        action = ACTION_HOME;
        dismissSlideMenu();
    }


    /**
     * This is the only button action that carries an argument. For example, tapping the video
     * button leaves action at ACTION_FILTER (1) and actionObject at 3.
     */
    private void filterFiles(final int type) {
        action = ACTION_FILTER;
        actionObject = type;
        dismissSlideMenu();
    }
    //endregion

    @Override
    public void load() {

    }

    @Override
    protected void onEntered() {

    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here and registering in onResume limits storage notifications and close
        // callbacks to the resumed period, so a paused fragment neither rebuilds rows nor runs
        // actions.
        MessageCenter.center().removeObserver(this);
        if (getActivity() instanceof KActivity) {
            final KActivity activity = ((KActivity) getActivity());
            activity.getSlidingMenu().setOnClosedListener(null);
        }
    }

    @Override
    public void onResume() {
        MessageCenter.center().addObserver(this,
                Setting.NOTIFICATION_STORAGE_CHANGED,
                storageChanged);

        if (getActivity() instanceof KActivity) {
            final KActivity activity = ((KActivity) getActivity());
            activity.getSlidingMenu().setOnClosedListener(this);
        }
        super.onResume();
    }

    private MessageCenter.MessageNotification storageChanged = new MessageCenter.MessageNotification() {
        @Override
        public void messageNotified(final Object sender, final Object... info) {
            reloadStorages();
        }
    };

    /**
     * Works in two passes. It first keeps only the storages whose available flag is set, then
     * replaces every row in content_storage with one row per kept storage. content_storage already
     * exists at this point, because the observer is registered only in onResume, which runs after
     * onCreateView.
     */
    private void reloadStorages() {
        _storages.clear();
        for (final StorageInfo info : Setting.instance().storages) {
            if (info.available) {
                this._storages.add(info);
            }
        }

        content_storage.removeAllViews();
        for (final StorageInfo info : _storages) {
            final View view = View.inflate(getContext(), R.layout.cell_menu, null);
            final ImageView iv_icon = (ImageView) view.findViewById(R.id.iv_icon);
            final TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
            final TextView tv_subtitle = (TextView) view.findViewById(R.id.tv_subtitle);

            // Icons are chosen by ordinal range: a type whose ordinal lies between a range's start
            // and its _MAX marker, with the marker excluded, gets that range's icon. The checks
            // run in order, so a later match overrides an earlier one, and a type that matches
            // none gets no image here.
            if (info.type.ordinal() >= StorageInfo.StorageType.StorageUSB.ordinal() &&
                    info.type.ordinal() < StorageInfo.StorageType.StorageUSB_MAX.ordinal())
                iv_icon.setImageResource(R.drawable.cat_usb);

            if (info.type.ordinal() >= StorageInfo.StorageType.StorageSD.ordinal() &&
                    info.type.ordinal() < StorageInfo.StorageType.StorageSD_MAX.ordinal())
                iv_icon.setImageResource(R.drawable.cat_sd);

            if (info.type.ordinal() >= StorageInfo.StorageType.StoragePTP.ordinal() &&
                    info.type.ordinal() < StorageInfo.StorageType.StoragePTP_MAX.ordinal())
                iv_icon.setImageResource(R.drawable.cat_sd);

            if (info.type == StorageInfo.StorageType.StorageOffline)
                iv_icon.setImageResource(R.drawable.cat_app);


            tv_title.setText(info.title);
            tv_subtitle.setText(String.format("%s/%s", Utils.getFileSizeText(info.freeSpace), Utils.getFileSizeText(info.capacity)));
            // The StorageInfo is stored on the row's tag, so the click handler reads the storage
            // from the clicked view.
            view.setTag(info);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    final StorageInfo tag = (StorageInfo) v.getTag();
                    onStorageSelected(tag);
                }
            });

            final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UiUtils.getPixel(56));
            content_storage.addView(view, layoutParams);
        }
    }

    private void onStorageSelected(final StorageInfo v) {
        action = ACTION_STORAGE;
        actionObject = v;
        dismissSlideMenu();
    }

    @Override
    public void onClosed() {
        if (action > 0) {
            final FragmentManager fragmentManager = getFragmentManager();

            if (action == ACTION_FILTER) {
                MessageCenter.center().postNotification(FileExplorerFragment.NOTIFICATION_FILTER, actionObject);
            }

            if (action == ACTION_HOME) {
                // Pops every back-stack entry to return to the root screen. This pop is queued,
                // unlike the immediate pop used for storages.
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }

            if (action == ACTION_MUSIC) {
                showNextFragment(new MusicFragment());
            }

            if (action == ACTION_TRANSFER) {
                showNextFragment(new TransferFragment());
            }

            if (action == ACTION_SETTINGS) {
                showNextFragment(new SettingFragment());
            }

            if (action == ACTION_STORAGE) {
                // The stack is emptied synchronously, so the explorer for the chosen storage is
                // pushed onto an empty stack instead of on top of the earlier screens.
                fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                final StorageInfo storage = (StorageInfo) actionObject;

                // Offline storage needs storage permission. Without it, read and write are both
                // requested and nothing is shown yet.
                if (storage.type == StorageInfo.StorageType.StorageOffline &&
                        PermissionChecker.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, PermissionCheckTask.PERMISSON_TYPE_STORAGE);
                    // the selected storage is kept while permission is requested
                    action = 0;
                    // Returning skips the reset below, so actionObject still holds the StorageInfo
                    // when onRequestPermissionsResult runs.
                    return;
                }
                final FileExplorerFragment explorerFragment = new FileExplorerFragment();
                explorerFragment.title = storage.title;
                explorerFragment.setUri(storage.url);
                showNextFragment(explorerFragment);
            }
        }
        // Clearing both fields at the end means a later close with no new click does nothing.
        action = 0;
        actionObject = null;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults[0] is the answer for READ_EXTERNAL_STORAGE, the first permission in the
        // request. On a grant, the kept StorageInfo is replayed by restoring ACTION_STORAGE and
        // calling onClosed directly, which pops the stack again and opens the explorer. After a
        // denial, actionObject stays set until the next onClosed clears it.
        if (requestCode == PermissionCheckTask.PERMISSON_TYPE_STORAGE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && actionObject instanceof StorageInfo) {
            action = ACTION_STORAGE;
            onClosed();
        }
    }
}

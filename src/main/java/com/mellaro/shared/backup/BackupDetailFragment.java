/*
 * Full-screen fragment that shows progress for one backup or restore run of a given media type.
 * While resumed, it hides the header and footer, sets the window to fullscreen and listens to the
 * BackupCenter singleton. onPause undoes all three, so progress reaches the fragment only while it
 * is resumed. Each progress event whose media type and direction match this fragment updates the
 * status text and the progress bar.
 */
package com.mellaro.shared.backup;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mellaro.shared.home.BaseFragment;
import com.mellaro.shared.view.BarButton;
import com.mellaro.shared.view.GifImageView;

public class BackupDetailFragment extends BaseFragment implements BackupCenter.OnBackupRestoreListener {
    /**
     * Media type code compared with the mediaType of each BackupCenter event; it is also part of
     * the fragment tag.
     */
    public int type;
    private GifImageView imageView;
    private ProgressBar progressBar;
    private TextView text_status;
    /**
     * True for a backup and false for a restore; an event is accepted only when its isRestoring
     * flag is the opposite of this value.
     */
    public boolean isBackingUp;
    private BarButton button_pause;

    public BackupDetailFragment() {
    }

    @Override
    public void onResume() {
        super.onResume();
        footerContentView.setVisibility(View.GONE);
        header.setVisibility(View.GONE);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        BackupCenter.instance().addOnBackupRestoreListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        footerContentView.setVisibility(View.VISIBLE);
        header.setVisibility(View.VISIBLE);
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        BackupCenter.instance().removeOnBackupRestoreListener(this);
    }

    @Override
    public void hashTag() {
        // The tag depends on type, e.g. type 3 gives "BackupDetailFragment3", so each media type
        // gets its own tag.
        hashTag("BackupDetailFragment" + type);
    }

    public BackupDetailFragment(int type, boolean isBackingUp) {
        this.type = type;
        this.isBackingUp = isBackingUp;
        // The tag is built here from the constructor values and built again in onCreate once the
        // fields have been restored.
        hashTag();
        // Kept as arguments, so a fragment the system recreates with the no-arg constructor gets
        // them back in onCreate.
        Bundle arguments = new Bundle();
        arguments.putInt("type", type);
        arguments.putBoolean("isBackingUp", isBackingUp);
        setArguments(arguments);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments exist only when the two-argument constructor ran; without them, type and
        // isBackingUp keep their defaults of 0 and false.
        if (getArguments() != null) {
            type = getArguments().getInt("type");
            isBackingUp = getArguments().getBoolean("isBackingUp");
            hashTag();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (fragmentView != null)
            return fragmentView;
        return fragmentView;
    }

    @Override
    public void onBackupStarting(int mediaType, boolean isRestoring) {
    }

    @Override
    public void onBackupProgressChanged(int mediaType, boolean isRestoring, String status, int progress) {
        // Example: a fragment with isBackingUp true takes events with isRestoring false, so a
        // restore event for the same type is ignored.
        if (mediaType == type && isRestoring == !isBackingUp) {
            text_status.setText(status);
            progressBar.setProgress(progress);
        }
    }


    @Override
    public void onBackupFinished(int mediaType, boolean isRestoring) {
        if (mediaType == type) {
            if (isBackingUp) {
            }
        }
    }

    @Override
    protected void onEntered() {
    }

    @Override
    public void load() {

    }

    @Override
    public void goback() {
        FragmentManager fm = getFragmentManager();
        int stackSize = fm.getBackStackEntryCount();
        // With more than one back stack entry, the whole stack is popped at once, because a null
        // name with POP_BACK_STACK_INCLUSIVE removes every entry. With one entry or none, the base
        // class handles going back.
        if (stackSize > 1) {
            for (int i = stackSize - 2; i >= 0; i--) {
                FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(i);
                BaseFragment fragment = (BaseFragment)fm.findFragmentByTag(entry.getName());
            }
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else {
            super.goback();
        }
    }
}

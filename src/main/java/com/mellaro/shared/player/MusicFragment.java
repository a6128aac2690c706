/*
 * Screen that shows the music player: it inflates its layout once and returns the cached view on
 * later calls, wiring a back button and a playlist button. The embedded MusicView receives player
 * events only while the screen is shown: it is added as an AudioPlayer listener and refreshed in
 * onEntered, and removed in onPause.
 */
package com.mellaro.shared.player;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mellaro.shared.R;
import com.mellaro.shared.home.BaseFragment;
import com.mellaro.shared.view.BarButton;

public class MusicFragment extends BaseFragment {

    MusicView mMusicView;

    @Override
    public void hashTag() {
        super.hashTag("MusicFragment");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Reusing the cached view keeps the same MusicView and buttons when the view is requested
        // again.
        if (fragmentView != null)
            return fragmentView;

        fragmentView = inflater.inflate(R.layout.view_music, null);

        mMusicView = (MusicView) fragmentView.findViewById(R.id.music_view);

        BarButton backButton = (BarButton) fragmentView.findViewById(R.id.nav_back);
        // The back button shows the previous screen's title when there is one.
        String previousFragmentTitle = getPreviousFragmentTitle();
        if (!TextUtils.isEmpty(previousFragmentTitle)) {
            backButton.setText(previousFragmentTitle);
        }
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goback();
            }
        });
        BarButton playListButton = (BarButton) fragmentView.findViewById(R.id.nav_playlist);
        playListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPlayList();
            }
        });

        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onEntered() {
        // Refreshing right after registering shows the current track and state without waiting for
        // the next player message.
        AudioPlayer.sharedInstance().addListener(mMusicView);
        mMusicView.refresh();
    }

    @Override
    public void load() {

    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes the registration added in onEntered, so a hidden screen gets no player
        // callbacks.
        AudioPlayer.sharedInstance().removeListener(mMusicView);
    }

    private void showPlayList() {

    }
}

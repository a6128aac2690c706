/*
 * Shows an audio player screen: a cover image area plus a control panel with track labels, a seek
 * bar, elapsed and remaining time, and transport, shuffle, repeat and share buttons. MusicView
 * receives player callbacks through OnAudioPlayerListener and reads everything from
 * AudioPlayer.sharedInstance(), pushing text, progress and icons into the inner ControlPanel. The
 * panel's buttons call back into the same shared player. Metadata comes from MediaCenter when it
 * reports updated values and from the player otherwise, and the cover comes from a thumbnail file
 * located through Setting. Layout is manual: each onMeasure sizes the children, and the matching
 * onLayout places them using the same split rules, so the two must change together.
 */
package com.mellaro.shared.player;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.annotation.StyleRes;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.facebook.drawee.drawable.ScalingUtils;
import com.mellaro.shared.R;
import com.mellaro.shared.common.UiUtils;
import com.mellaro.shared.media.MediaCenter;
import com.mellaro.shared.media.MediaMetadata;
import com.mellaro.shared.settings.Setting;
import com.mellaro.shared.view.BarButton;
import com.mellaro.shared.view.DensityImageView;

import java.io.File;
import java.text.DecimalFormat;

public class MusicView extends FrameLayout implements OnAudioPlayerListener {

    /**
     * Panel whose children are created in code rather than inflated. Each button forwards to a
     * private method that changes AudioPlayer.sharedInstance() and then refreshes its own icon.
     * MusicView writes labels and progress into this panel's fields directly.
     */
    private class ControlPanel extends FrameLayout {

        /**
         * True while the user drags the seek bar. audioPlayerUpdateProgress skips moving the thumb
         * while this is set, so playback ticks don't fight the finger. It is cleared on release,
         * on a track skip and on new metadata.
         */
        private boolean mSeeking;

        private TextView mLabelAlbum;

        private TextView mLabelArtist;

        private TextView mLabelPlayedTime;

        private TextView mLabelRemainTime;

        private TextView mLabelTitle;

        private BarButton mButtonNext;

        private BarButton mButtonPlay;

        private BarButton mButtonPrev;

        private BarButton mButtonRepeat;

        private BarButton mButtonShare;

        private BarButton mButtonShuffle;

        /**
         * Its max is the track duration and its progress is the player position, both taken from
         * AudioPlayer, so a released thumb value can be passed straight to seek().
         */
        private SeekBar mProgressBar;

        private boolean landscape = false;

        public ControlPanel(@NonNull Context context) {
            super(context);
            initialize(null);
        }

        public ControlPanel(@NonNull Context context, @Nullable AttributeSet attrs) {
            super(context, attrs);
            initialize(attrs);
        }

        public ControlPanel(@NonNull Context context, @Nullable AttributeSet attrs,
                @AttrRes int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            initialize(attrs);
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        public ControlPanel(@NonNull Context context, @Nullable AttributeSet attrs,
                @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
            initialize(attrs);
        }

        /**
         * Builds every child, wires the listeners and applies fixed text styles; attrs is accepted
         * but not read. Every constructor funnels here, so the children exist before any measure,
         * layout or MusicView callback touches them.
         */
        private void initialize(AttributeSet attrs) {
            mLabelAlbum = new TextView(getContext());
            mLabelArtist = new TextView(getContext());
            mLabelPlayedTime = new TextView(getContext());
            mLabelRemainTime = new TextView(getContext());
            mLabelTitle = new TextView(getContext());
            mButtonNext = new BarButton(getContext());
            mButtonPlay = new BarButton(getContext());
            mButtonPrev = new BarButton(getContext());
            mButtonRepeat = new BarButton(getContext());
            mButtonShare = new BarButton(getContext());
            mButtonShuffle = new BarButton(getContext());
            mProgressBar = new SeekBar(getContext());

            mButtonNext.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    forward();
                }
            });

            mButtonPrev.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    rewind();
                }
            });

            mButtonPlay.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    playOrPause();
                }
            });

            mButtonShuffle.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    setShuffle();
                }
            });

            mButtonRepeat.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    setRepeat();
                }
            });

            mProgressBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        // Intermediate drag values are ignored; the seek is issued once, in
                        // onStopTrackingTouch.
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            mSeeking = true;
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // Seek first and then clear the flag, so the next progress tick starts
                            // from the new position instead of snapping the thumb back.
                            AudioPlayer.sharedInstance().seek(seekBar.getProgress());
                            mSeeking = false;
                        }
                    }
            );

            // Children are added once here; their positions come from onLayout below, not from
            // FrameLayout gravity.
            addView(mProgressBar);
            addView(mLabelAlbum);
            addView(mLabelArtist);
            addView(mLabelPlayedTime);
            addView(mLabelRemainTime);
            addView(mLabelTitle);
            addView(mButtonNext);
            addView(mButtonPlay);
            addView(mButtonPrev);
            addView(mButtonRepeat);
            addView(mButtonShare);
            addView(mButtonShuffle);

            // Placeholder times stay until the first audioPlayerUpdateProgress while playing.
            // Played time is right-aligned and remaining time left-aligned, so both hug the seek
            // bar.
            mLabelPlayedTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            mLabelPlayedTime.setTypeface(Typeface.DEFAULT_BOLD);
            mLabelPlayedTime.setGravity(Gravity.RIGHT);
            mLabelPlayedTime.setText("00:00");
            mLabelPlayedTime.setTextColor(UiUtils.getColor(R.color.cellSeparaterGray));
            mLabelRemainTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            mLabelRemainTime.setTypeface(Typeface.DEFAULT_BOLD);
            mLabelRemainTime.setGravity(Gravity.LEFT);
            mLabelRemainTime.setText("-00:00");
            mLabelRemainTime.setTextColor(UiUtils.getColor(R.color.cellSeparaterGray));
            mLabelTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            mLabelTitle.setGravity(Gravity.CENTER);
            mLabelTitle.setTextColor(UiUtils.getColor(R.color.textBlack));
            mLabelArtist.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            mLabelArtist.setGravity(Gravity.CENTER);
            mLabelArtist.setTextColor(UiUtils.getColor(R.color.textGray));
            mLabelAlbum.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            mLabelAlbum.setGravity(Gravity.CENTER);
            mLabelAlbum.setTextColor(UiUtils.getColor(R.color.textGray));

            // These are starting icons only. The shuffle and repeat images are replaced from the
            // player's state by updateShuffleState and updateRepeatState, which run after a tap on
            // those buttons.
            mButtonPrev.setImage(R.drawable.mp_player_prev);
            mButtonPlay.setImage(R.drawable.mp_player_play);
            mButtonNext.setImage(R.drawable.mp_player_next);
            mButtonShuffle.setImage(R.drawable.mp_shuffle_off);
            mButtonRepeat.setImage(R.drawable.mp_repeat_on);
            mButtonShare.setImage(R.drawable.mp_share);
        }

        public void setLandscape(boolean landscape) {
            this.landscape = landscape;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            // scaledDensity includes the user's font scale, so the fixed sizes below grow with the
            // system text size setting as well as with screen density.
            final float density = getResources().getDisplayMetrics().scaledDensity;

            // Text labels get exactly the full panel width and center their text inside it, so
            // long text stays within the panel instead of widening it; height is left
            // unconstrained.
            mLabelTitle.measure(
                    MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.UNSPECIFIED)
            );
            mLabelArtist.measure(
                    MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.UNSPECIFIED)
            );
            mLabelAlbum.measure(
                    MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.UNSPECIFIED)
            );
            // The seek bar is a fixed 221 scaled units wide whatever the panel width; with
            // scaledDensity 2.0 that is 442 px.
            mProgressBar.measure(
                    MeasureSpec.makeMeasureSpec((int) (221 * density), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.UNSPECIFIED)
            );
            // UNSPECIFIED lets each time label take its text's natural width; the 60-unit size is
            // only a hint.
            mLabelPlayedTime.measure(
                    MeasureSpec.makeMeasureSpec((int) (60 * density), MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.UNSPECIFIED)
            );
            mLabelRemainTime.measure(
                    MeasureSpec.makeMeasureSpec((int) (60 * density), MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.UNSPECIFIED)
            );
            // Buttons take their natural size from their images.
            mButtonNext.measure(
                    MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.UNSPECIFIED)
            );
            mButtonPlay.measure(
                    MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.UNSPECIFIED)
            );
            mButtonPrev.measure(
                    MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.UNSPECIFIED)
            );
            mButtonShare.measure(
                    MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.UNSPECIFIED)
            );
            mButtonShuffle.measure(
                    MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.UNSPECIFIED)
            );
            mButtonRepeat.measure(
                    MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.UNSPECIFIED)
            );

            // The panel reports exactly the size it was offered, which matches the EXACTLY specs
            // MusicView measures it with.
            setMeasuredDimension(widthSize, heightSize);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);

            final float density = getResources().getDisplayMetrics().scaledDensity;
            int width = r - l;
            int height = b - t;

            {
                // Vertical positions are fractions of the panel height k, and each child is
                // centered on its line by subtracting half its height. For k = 500 the title
                // centers at y 54, the artist at 97, the album at 139, the seek row at 200 and the
                // button row at 338.
                double k = height;
                int x;
                int y;

                x = mLabelTitle.getMeasuredWidth();
                y = mLabelTitle.getMeasuredHeight();
                // Horizontally centered with (width - x) / 2, which gives 0 for the full-width
                // labels.
                UiUtils.layoutView(
                        mLabelTitle,
                        (width - x) / 2,
                        (int)(0.10931174089068826 * k) - y / 2,
                        x, y
                );

                x = mLabelArtist.getMeasuredWidth();
                y = mLabelArtist.getMeasuredHeight();
                UiUtils.layoutView(
                        mLabelArtist,
                        (width - x) / 2,
                        (int)(0.19433198380566802 * k) - y / 2,
                        x, y
                );

                // The album line moves up into the artist's place when there is no artist
                int bottomY;
                int centerY;
                // Depends on the artist text set by audioPlayerUpdateMetaInfo. For k = 500, an
                // empty artist puts the album at y 97 instead of 139.
                if (!TextUtils.isEmpty(mLabelArtist.getText())) {
                    bottomY = (int) (k * 0.2793522267206478);
                } else {
                    bottomY = (int) (k * 0.19433198380566802);
                }

                x = mLabelAlbum.getMeasuredWidth();
                y = mLabelAlbum.getMeasuredHeight();
                UiUtils.layoutView(
                        mLabelAlbum,
                        (width - x) / 2,
                        bottomY - y / 2,
                        x, y
                );

                // The seek bar, both time labels and, on tablets, the share button share this
                // center line.
                bottomY = (int)(k * 0.4008097165991903);
                centerY = bottomY;
                int centerX = width / 2;

                x = mProgressBar.getMeasuredWidth();
                y = mProgressBar.getMeasuredHeight();
                UiUtils.layoutView(
                        mProgressBar,
                        (width - (x)) / 2,
                        bottomY - (y) / 2,
                        x, y
                );

                x = mLabelPlayedTime.getMeasuredWidth();
                y = mLabelPlayedTime.getMeasuredHeight();
                // The played label's right edge sits 6 scaled units left of a 211-unit span
                // centered on centerX. Example: width 720, density 2 and label width 80 give 360 -
                // 211 - 12 - 80 = 57.
                UiUtils.layoutView(
                        mLabelPlayedTime,
                        (int)(centerX - (211 * density / 2) - (6 * density) - (x)),
                        centerY - y / 2, x, y);

                x = mLabelRemainTime.getMeasuredWidth();
                y = mLabelRemainTime.getMeasuredHeight();
                // The left edge mirrors the played label: 360 + 211 + 12 = 583 for the same width
                // and density.
                UiUtils.layoutView(
                        mLabelRemainTime,
                        (int)(centerX + (211 * density / 2) + (6 * density)),
                        centerY - (y) / 2,
                        x, y);

                x = mButtonShare.getMeasuredWidth();
                y = mButtonShare.getMeasuredHeight();
                // On tablets the share button follows the remaining-time label on the seek row. It
                // reads that label's left edge, so it must be laid out after the label. On phones
                // it goes in the top-right corner, inset by getPixel(12) from both edges.
                if (UiUtils.isTablet()) {
                    UiUtils.layoutView(
                            mButtonShare,
                            (int)(mLabelRemainTime.getLeft() + 44 * density),
                            centerY - y / 2, x, y
                    );
                } else {
                    UiUtils.layoutView(
                            mButtonShare,
                            width - x - UiUtils.getPixel(12),
                            UiUtils.getPixel(12),
                            x, y
                    );
                }

                // Transport row: play is centered, prev and next sit 68 units to either side, and
                // shuffle and repeat sit 124 units out, each offset measured between button
                // centers.
                bottomY = (int)(k * 0.6761133603238867);
                centerY = bottomY;
                centerX = width / 2;

                x = mButtonPlay.getMeasuredWidth();
                y = mButtonPlay.getMeasuredHeight();
                UiUtils.layoutView(
                        mButtonPlay,
                        centerX - x / 2,
                        centerY - y / 2, x, y
                );

                x = mButtonPrev.getMeasuredWidth();
                y = mButtonPrev.getMeasuredHeight();
                UiUtils.layoutView(
                        mButtonPrev,
                        centerX - (x) / 2 - UiUtils.getPixel(68),
                        centerY - (y) / 2, x, y
                );

                x = mButtonNext.getMeasuredWidth();
                y = mButtonNext.getMeasuredHeight();
                UiUtils.layoutView(
                        mButtonNext,
                        centerX - (x) / 2 + UiUtils.getPixel(68),
                        centerY - (y) / 2,
                        x, y
                );

                x = mButtonShuffle.getMeasuredWidth();
                y = mButtonShuffle.getMeasuredHeight();
                UiUtils.layoutView(
                        mButtonShuffle,
                        centerX - (x) / 2 - UiUtils.getPixel(124),
                        centerY - (y) / 2, x, y
                );

                x = mButtonRepeat.getMeasuredWidth();
                y = mButtonRepeat.getMeasuredHeight();
                UiUtils.layoutView(
                        mButtonRepeat,
                        centerX - (x) / 2 + UiUtils.getPixel(124),
                        centerY - (y) / 2, x , y
                );
            }
        }

        /**
         * Derives the icon from the player's current state rather than toggling it, so repeated
         * calls are harmless; MusicView.audioPlayerStateChanged uses it too.
         */
        public void updatePlayPauseState() {
            if (AudioPlayer.sharedInstance().getState() == AudioPlayer.AudioPlayerState.Playing) {
                mButtonPlay.setImage(R.drawable.mp_player_pause);
            } else {
                mButtonPlay.setImage(R.drawable.mp_player_play);
            }
        }

        /**
         * The icon is updated right after the call without waiting for a state callback, so it
         * shows whatever getState reports at this moment.
         */
        private void playOrPause() {
            AudioPlayer.sharedInstance().playOrPause();
            updatePlayPauseState();
        }

        /**
         * Clearing mSeeking keeps progress updates flowing if a skip happens mid-drag; the new
         * track's details arrive through audioPlayerUpdateMetaInfo.
         */
        private void forward() {
            mSeeking = false;
            AudioPlayer.sharedInstance().nextSong(true);
        }

        private void rewind() {
            mSeeking = false;
            AudioPlayer.sharedInstance().prevSong(true);
        }

        /**
         * Flips the player's flag and then reads it back for the icon, so the image reflects what
         * the player actually stored.
         */
        private void setShuffle() {
            AudioPlayer.sharedInstance().setShuffle(!AudioPlayer.sharedInstance().isShuffle());
            updateShuffleState();
        }

        private void updateShuffleState() {
            if (AudioPlayer.sharedInstance().isShuffle()) {
                mButtonShuffle.setImage(R.drawable.mp_shuffle_on);
            } else {
                mButtonShuffle.setImage(R.drawable.mp_shuffle_off);
            }
        }

        /**
         * Maps each repeat mode to its icon; All uses the same mp_repeat_on image that is set at
         * startup.
         */
        private void updateRepeatState() {
            AudioPlayer.AudioPlayerRepeat val = AudioPlayer.sharedInstance().getRepeat();
            switch (val)
            {
                case All:
                    mButtonRepeat.setImage(R.drawable.mp_repeat_on);
                    break;
                case One:
                    mButtonRepeat.setImage(R.drawable.mp_repeat_one);
                    break;
                case None:
                    mButtonRepeat.setImage(R.drawable.mp_repeat_off);
                    break;
            }
        }

        /**
         * Cycles All to One, One to None and None back to All, then writes the new mode and
         * redraws from the player's value.
         */
        private void setRepeat() {
            AudioPlayer.AudioPlayerRepeat val = AudioPlayer.sharedInstance().getRepeat();
            switch (val) {
                case All:
                    val = AudioPlayer.AudioPlayerRepeat.One;
                    break;
                case One:
                    val = AudioPlayer.AudioPlayerRepeat.None;
                    break;
                case None:
                    val = AudioPlayer.AudioPlayerRepeat.All;
                    break;
            }

            AudioPlayer.sharedInstance().setRepeat(val);
            updateRepeatState();
        }
    }

    /**
     * Shows the track's cover thumbnail or the default cover, filling the area left beside or
     * above the control panel.
     */
    private DensityImageView mAlbumImageView;

    /**
     * Hidden with GONE in initialize, but still measured and laid out to the full view size.
     */
    private DensityImageView mBackgroundImageView;

    private ControlPanel mControlPanel;


    private boolean uiNeedUpdate;

    /**
     * Rebuilds the labels, progress range and cover for the current track. MediaCenter's title,
     * artist and album replace the player's own only when the metadata's updated flag is set.
     * Returns with nothing changed when the player has no URL.
     */
    @Override
    public void audioPlayerUpdateMetaInfo() {
        AudioPlayer player = AudioPlayer.sharedInstance();

        Uri url = player.getUrl();
        if (url == null)
            return;

        MediaMetadata metadata = MediaCenter.instance().metadataForURL(url);

        String title = player.getTitle();
        String artist = player.getArtist();
        String album = player.getAlbum();

        if (metadata.updated) {
            title = metadata.title;
            artist = metadata.artist;
            album = metadata.album;
        }

        mControlPanel.mLabelTitle.setText(title);
        mControlPanel.mLabelArtist.setText(artist);
        mControlPanel.mLabelAlbum.setText(album);

        // Resets the seek bar for the new track: progress goes to 0 and max comes from
        // getDuration, in the same units as the getPosition values used by
        // audioPlayerUpdateProgress.
        mControlPanel.mSeeking = false;
        mControlPanel.mProgressBar.setProgress(0);
        mControlPanel.mProgressBar.setMax(player.getDuration());

        boolean success = false;
        if (url != null) {
            // The cover comes from a thumbnail file whose path Setting derives from the track URL;
            // a missing file falls back to the bundled default image.
            String filePath = Setting.instance().getMediaThumbnailPath(url);
            File imageFile = new File(filePath);
            if (imageFile.exists()) {
                success = true;
                // A real cover is fitted inside the view, while the default image is drawn
                // centered at its own size.
                mAlbumImageView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
                mAlbumImageView.setImage(imageFile);
            }
        }

        if (!success) {
            mAlbumImageView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER);
            mAlbumImageView.setImage(R.drawable.mp_default_cover);
        }

        // Refreshes the time labels at once instead of waiting for the next progress callback, but
        // only when the player is playing.
        audioPlayerUpdateProgress();
    }

    @Override
    public void audioPlayerStateChanged() {
        mControlPanel.updatePlayPauseState();
    }

    /**
     * Does nothing unless the player is Playing, so a paused or stopped player keeps the last
     * shown times. Position and duration are treated as milliseconds.
     */
    @Override
    public void audioPlayerUpdateProgress() {
        AudioPlayer player = AudioPlayer.sharedInstance();

        if (player.getState() == AudioPlayer.AudioPlayerState.Playing) {
            int duration = player.getDuration();
            int position = player.getPosition();
            if (! mControlPanel.mSeeking) {
                mControlPanel.mProgressBar.setProgress(position);
            }

            int hours = 0;
            int minutes = 0;
            int seconds = 0;

            // Splits milliseconds into hours, minutes and seconds. Example: 3,725,000 gives 3725
            // s, which is 1 hour with 125 s left, then 2 minutes and 5 seconds, shown as 1:02:05.
            // Under an hour the hours part is dropped, as in 02:05.
            seconds = position / 1000;
            hours = seconds / 3600;
            seconds = seconds % 3600;
            minutes = seconds / 60;
            seconds = seconds % 60;

            if (hours > 0) {
                mControlPanel.mLabelPlayedTime.setText(
                        hours + ":" + df.format(minutes) + ":" + df.format(seconds));
            } else {
                mControlPanel.mLabelPlayedTime.setText(
                        df.format(minutes) + ":" + df.format(seconds));
            }

            // Remaining time is divided after subtracting: duration 4,000,000 and position
            // 3,725,000 give 275 s, shown as -04:35.
            seconds = (duration - position) / 1000;
            hours = seconds / 3600;
            seconds = seconds % 3600;
            minutes = seconds / 60;
            seconds = seconds % 60;

            if (hours > 0) {
                mControlPanel.mLabelRemainTime.setText(
                        "-" + hours + ":" + df.format(minutes) + ":" + df.format(seconds));
            } else {
                mControlPanel.mLabelRemainTime.setText(
                        "-" + df.format(minutes) + ":" + df.format(seconds));
            }

            // postInvalidate schedules a redraw and may be called from a thread other than the UI
            // thread.
            mControlPanel.mLabelPlayedTime.postInvalidate();
            mControlPanel.mLabelRemainTime.postInvalidate();
        }
    }

    /**
     * Pads to two digits, so "00" turns 5 into 05. It is created in initialize, which runs in
     * every constructor before any progress callback can use it.
     */
    private DecimalFormat df;

    /**
     * Pulls metadata, cover, progress and the play/pause icon from the player in one call; shuffle
     * and repeat icons are left as they are.
     */
    public void refresh() {
        audioPlayerUpdateMetaInfo();
        audioPlayerStateChanged();
    }

    public MusicView(
            @NonNull Context context) {
        super(context);
        initialize(null);
    }

    public MusicView(
            @NonNull Context context,
            @Nullable
                    AttributeSet attrs) {
        super(context, attrs);
        initialize(attrs);
    }

    public MusicView(
            @NonNull Context context,
            @Nullable
                    AttributeSet attrs,
            @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(attrs);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public MusicView(
            @NonNull Context context,
            @Nullable
                    AttributeSet attrs,
            @AttrRes int defStyleAttr,
            @StyleRes int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize(attrs);
    }

    /**
     * Shared setup for every constructor. Children are added as background, then cover, then
     * panel, so later ones draw on top where they overlap.
     */
    private void initialize(AttributeSet attrs) {
        mAlbumImageView = new DensityImageView(getContext());
        mAlbumImageView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER);
        mBackgroundImageView = new DensityImageView(getContext());
        mControlPanel = new ControlPanel(getContext());
        df = new DecimalFormat("00");

        addView(mBackgroundImageView);
        addView(mAlbumImageView);
        addView(mControlPanel);

        mAlbumImageView.setBackgroundResource(R.color.albumCoverBackground);
        mAlbumImageView.setImage(R.drawable.mp_default_cover);
        mAlbumImageView.setScaleType(ImageView.ScaleType.CENTER);

        mBackgroundImageView.setVisibility(GONE);
    }

    /**
     * Splits the space between cover and panel. On a phone that is wider than tall, the panel is a
     * 360-unit column and the cover takes the rest of the width. Otherwise the panel is a
     * full-width strip of 247 units (216 on tablets, 80% on small phone screens) and the cover
     * gets the height above it.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final float density = getResources().getDisplayMetrics().scaledDensity;

        // Orientation is inferred from the offered size, not from the device configuration.
        boolean landscape = widthSize > heightSize;
        int panelHeight = (int) (247 * density);

        mBackgroundImageView.measure(
                MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));

        mControlPanel.setLandscape(landscape);

        // Tablets always use the stacked layout, even when wider than tall.
        if (!UiUtils.isTablet() && landscape) {
            int panelWidth = (int) (360 * density);
            mAlbumImageView.measure(
                    MeasureSpec.makeMeasureSpec(widthSize - panelWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY)
            );
            mControlPanel.measure(
                    MeasureSpec.makeMeasureSpec(panelWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY)
            );
        } else {
            if (UiUtils.isTablet()) {
                panelHeight = (int) (216 * density);
            } else if (UiUtils.isSmallScreen()) {
                // The compound assignment truncates back to int: with density 2.0, 494 becomes
                // 395.
                panelHeight *= 0.8f;
            }
            // The cover takes all the height the panel does not.
            mAlbumImageView.measure(
                    MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(heightSize - panelHeight, MeasureSpec.EXACTLY)
            );
            mControlPanel.measure(
                    MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(panelHeight, MeasureSpec.EXACTLY)
            );
        }

        setMeasuredDimension(widthSize, heightSize);
    }

    /**
     * Places the children using the same orientation, tablet and small-screen rules as onMeasure,
     * so the positions match the sizes measured there.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        int width = r - l;
        int height = b - t;

        final float density = getResources().getDisplayMetrics().scaledDensity;
        boolean landscape = width > height;
        int panelHeight = (int) (247 * density);

        UiUtils.layoutView(mBackgroundImageView, 0, 0, width, height);

        if (!UiUtils.isTablet() && landscape) {
            int panelWidth = (int) (360 * density);
            // In landscape the panel sits at the left edge and the cover starts at x = panelWidth.
            // For width 1280 and density 2, the panel spans 0 to 720 and the cover the remaining
            // 560 px.
            UiUtils.layoutView(mAlbumImageView, panelWidth, 0, width - panelWidth, height);
            UiUtils.layoutView(mControlPanel, 0, 0, panelWidth, height);
        } else {
            if (UiUtils.isTablet()) {
                panelHeight = (int) (216 * density);
            } else if (UiUtils.isSmallScreen()) {
                panelHeight *= 0.8f;
            }
            UiUtils.layoutView(mAlbumImageView, 0, 0, width, height - panelHeight);
            // In the stacked layout the panel is pinned to the bottom. For height 1280 and
            // panelHeight 494, it starts at y 786, under a 786 px cover.
            UiUtils.layoutView(mControlPanel, 0, height - panelHeight, width, panelHeight);
        }
    }
}

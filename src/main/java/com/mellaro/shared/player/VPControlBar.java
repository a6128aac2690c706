/*
 * Bottom control bar for the video screen, with six icon buttons, two time labels and a seek bar.
 * They sit in one row when the bar is at least getPixel(440) wide and in two rows when it is
 * narrower. Play goes straight to NativePlayer; next and previous close the player, then 500 ms
 * later ask the attached VideoFragment to move through its URL list. VideoFragment forwards state
 * messages to playerStateChanged and progress ticks to progressChanged, which also auto-hides the
 * UI after five idle seconds. setVideoFragment must have been called before next, previous or a
 * progress tick runs, since those use the fragment directly.
 */
package com.mellaro.shared.player;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mellaro.shared.R;
import com.mellaro.shared.common.Size;
import com.mellaro.shared.common.UiUtils;
import com.mellaro.shared.view.BarButton;

public class VPControlBar extends FrameLayout {

    /**
     * Set by VideoFragment when its view is built; used by the next and previous runnables and by
     * the auto-hide check.
     */
    private VideoFragment fragment;

    public void setVideoFragment(VideoFragment video) {
        fragment = video;
    }

    private BarButton button_play;
    private BarButton button_prev;
    private BarButton button_next;
    private BarButton button_mirror;
    private BarButton button_setting;
    private BarButton button_volume;
    private TextView  label_played_time;
    /**
     * Despite its name, this label shows the total duration, which progressChanged writes.
     */
    private TextView  label_remain_time;
    private SeekBar   progressBar;
    /**
     * Time in ms of the last resetHiddenTimer call, compared in progressChanged. It starts at 0,
     * so the first progress tick while the bar is visible hides the UI unless resetHiddenTimer has
     * run.
     */
    private long      lastVisibleTime = 0;
    /**
     * True while the user drags the seek bar, so progressChanged leaves the thumb and labels alone
     * instead of pulling them back to the playing position.
     */
    private boolean   seeking         = false;

    public VPControlBar(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        setBackgroundColor(UiUtils.getColor(R.color.videoPlayerBar));

        button_play = new BarButton(context);
        button_play.setImage(R.drawable.vp_play);

        button_prev = new BarButton(context);
        button_prev.setImage(R.drawable.vp_prev);

        button_next = new BarButton(context);
        button_next.setImage(R.drawable.vp_next);

        button_mirror = new BarButton(context);
        button_mirror.setImage(R.drawable.vp_airplay);

        button_setting = new BarButton(context);
        button_setting.setImage(R.drawable.vp_settings);

        button_volume = new BarButton(context);
        button_volume.setImage(R.drawable.vp_volume);

        label_played_time = new TextView(context);
        label_remain_time = new TextView(context);
        // Placeholder text kept until the first progressChanged with a positive duration.
        label_played_time.setText("--:--:--");
        label_remain_time.setText("--:--:--");
        label_played_time.setTextColor(UiUtils.getColor(R.color.videoPlayerTime));
        label_remain_time.setTextColor(UiUtils.getColor(R.color.videoPlayerTime));
        label_played_time.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        label_remain_time.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        label_played_time.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        label_remain_time.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

        progressBar = new SeekBar(context);

        button_next.setPadding(0, 0, 0, 0);
        button_prev.setPadding(0, 0, 0, 0);
        button_play.setPadding(0, 0, 0, 0);
        button_mirror.setPadding(0, 0, 0, 0);
        button_setting.setPadding(0, 0, 0, 0);
        button_volume.setPadding(0, 0, 0, 0);

        // The add order does not decide placement; onLayout positions every child explicitly.
        addView(button_next);
        addView(button_prev);
        addView(button_play);
        addView(button_mirror);
        addView(button_setting);
        addView(button_volume);

        addView(label_played_time);
        addView(label_remain_time);
        addView(progressBar);

        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

            }

            // Marks the start of a drag so progress ticks stop moving the thumb.
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Progress is in milliseconds, because playerStateChanged sets max to duration ×
                // 1000, so dividing by 1000 gives the seek target in seconds. For example,
                // progress 90500 seeks to 90.5.
                double position = seekBar.getProgress();
                NativePlayer.seek(position / 1000.0);
                // Cleared only after the seek call, so the next progress tick reflects the new
                // position.
                seeking = false;
            }
        });
        button_play.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The icon is not switched here; it follows the state message that later reaches
                // playerStateChanged.
                NativePlayer.playOrPause();
            }
        });

        button_next.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current item is closed at once. Any pending next or previous move is
                // cancelled before posting, so rapid taps collapse into a single move 500 ms after
                // the last tap.
                NativePlayer.close();
                removeCallbacks(nextItemRunnable);
                removeCallbacks(prevItemRunnable);
                postDelayed(nextItemRunnable, 500);
            }
        });

        button_prev.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same cancel-and-delay handling as next, scheduling prevItemRunnable instead.
                NativePlayer.close();
                removeCallbacks(nextItemRunnable);
                removeCallbacks(prevItemRunnable);
                postDelayed(prevItemRunnable, 500);
            }
        });
    }

    /**
     * Bar height is getPixel(50) for the one-row layout and getPixel(80) when the width is below
     * getPixel(440), which makes room for a second row of buttons. Buttons are measured
     * unconstrained so they report their natural size, and the time labels get an exact width of
     * getPixel(50).
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = UiUtils.getPixel(50);
        if (UiUtils.getPixel(440) > width) {
            height = UiUtils.getPixel(80);
        }
        setMeasuredDimension(width, height);

        button_next.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
        button_prev.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
        button_play.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
        button_mirror.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
        button_setting.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
        button_volume.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));

        label_played_time.measure(MeasureSpec.makeMeasureSpec(UiUtils.getPixel(50), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
        label_remain_time.measure(MeasureSpec.makeMeasureSpec(UiUtils.getPixel(50), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));

        if (UiUtils.getPixel(440) > width) {
            // Narrow layout: the seek bar spans the width less getPixel(62) on each side for the
            // time labels. For example, a width of 400 px with getPixel(62) = 62 gives 276 px.
            progressBar.measure(MeasureSpec.makeMeasureSpec(width - UiUtils.getPixel(62) * 2, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
        } else {
            // Wide layout: the seek bar takes what is left after six buttons, each counted as wide
            // as button_next, plus getPixel(98) per side for gaps and labels. For example, a width
            // of 800 with 40 px buttons and getPixel(98) = 98 gives 800 − 240 − 196 = 364.
            int buttonWidth = button_next.getMeasuredWidth() * 6 + UiUtils.getPixel(98) * 2;
            progressBar.measure(MeasureSpec.makeMeasureSpec(width - buttonWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The FrameLayout pass runs first; every child is then placed again by layoutView below,
        // so those positions are the ones that count.
        super.onLayout(changed, left, top, right, bottom);
        int width = right - left;
        int height = bottom - top;
        int centerY = height / 2;
        int offsetX = UiUtils.getPixel(24);

        // Narrow two-row layout: buttons go on the bottom row, and the labels and seek bar go on
        // the top row.
        if (width < UiUtils.getPixel(440)) {
            // The button row is centred getPixel(25) above the bottom edge.
            int Ycenter = height - UiUtils.getPixel(25);

            // Button centres are getPixel(60) apart, starting half a step either side of the
            // middle. With width 400 and a step of 60, next, play and prev land at 170, 110 and
            // 50, while mirror, setting and volume land at 230, 290 and 350.
            int Xcenter = width / 2;
            Xcenter -= UiUtils.getPixel(60) / 2;
            Size size_next = UiUtils.getViewMeasuredSize(button_next);
            UiUtils.layoutView(button_next, Xcenter - size_next.width / 2, Ycenter - size_next.height / 2, size_next.width, size_next.height);

            Xcenter -= UiUtils.getPixel(60);
            Size size_play = UiUtils.getViewMeasuredSize(button_play);
            UiUtils.layoutView(button_play, Xcenter - size_play.width / 2, Ycenter - size_play.height / 2, size_play.width, size_play.height);

            Xcenter -= UiUtils.getPixel(60);
            Size size_prev = UiUtils.getViewMeasuredSize(button_prev);
            UiUtils.layoutView(button_prev, Xcenter - size_prev.width / 2, Ycenter - size_prev.height / 2, size_prev.width, size_prev.height);

            Xcenter = width / 2;
            Xcenter += UiUtils.getPixel(60) / 2;
            Size size_mirror = UiUtils.getViewMeasuredSize(button_mirror);
            UiUtils.layoutView(button_mirror, Xcenter - size_mirror.width / 2, Ycenter - size_mirror.height / 2, size_mirror.width, size_mirror.height);

            Xcenter += UiUtils.getPixel(60);
            Size size_setting = UiUtils.getViewMeasuredSize(button_setting);
            UiUtils.layoutView(button_setting, Xcenter - size_setting.width / 2, Ycenter - size_setting.height / 2, size_setting.width, size_setting.height);

            Xcenter += UiUtils.getPixel(60);
            Size size_volume = UiUtils.getViewMeasuredSize(button_volume);
            UiUtils.layoutView(button_volume, Xcenter - size_volume.width / 2, Ycenter - size_volume.height / 2, size_volume.width, size_volume.height);

            int padding = UiUtils.getPixel(8);
            // The top row is centred at (height − getPixel(44)) / 2, for example (80 − 44) / 2 =
            // 18. The labels sit getPixel(8) from each edge, with the seek bar centred between
            // them.
            int YCenter = (height - UiUtils.getPixel(44)) / 2;
            Size size_played_time = UiUtils.getViewMeasuredSize(label_played_time);
            UiUtils.layoutView(label_played_time, padding, YCenter - size_played_time.height / 2, size_played_time.width, size_played_time.height);

            Size size_remain_time = UiUtils.getViewMeasuredSize(label_remain_time);
            UiUtils.layoutView(label_remain_time, width - padding - size_remain_time.width, YCenter - size_remain_time.height / 2, size_remain_time.width, size_remain_time.height);

            Size size_progressBar = UiUtils.getViewMeasuredSize(progressBar);
            UiUtils.layoutView(progressBar, (width - size_progressBar.width) / 2, YCenter - size_progressBar.height / 2, size_progressBar.width, size_progressBar.height);
        } else {
            // Wide one-row layout: prev, play, next and the played-time label run left to right
            // from getPixel(24).
            Size size_prev = UiUtils.getViewMeasuredSize(button_prev);
            UiUtils.layoutView(button_prev, offsetX, centerY - size_prev.height / 2, size_prev.width, size_prev.height);

            offsetX += size_prev.width + UiUtils.getPixel(10);
            Size size_play = UiUtils.getViewMeasuredSize(button_play);
            UiUtils.layoutView(button_play, offsetX, centerY - size_play.height / 2, size_play.width, size_play.height);

            offsetX += size_play.width + UiUtils.getPixel(10);
            Size size_next = UiUtils.getViewMeasuredSize(button_next);
            UiUtils.layoutView(button_next, offsetX, centerY - size_next.height / 2, size_next.width, size_next.height);

            offsetX += size_next.width + UiUtils.getPixel(4);
            Size size_played_time = UiUtils.getViewMeasuredSize(label_played_time);
            UiUtils.layoutView(label_played_time, offsetX, centerY - size_played_time.height / 2, size_played_time.width, size_played_time.height);

            // The offset restarts at the right edge less getPixel(24), and volume, setting, mirror
            // and the total-time label are placed right to left from there.
            offsetX = width - UiUtils.getPixel(24);
            Size size_volume = UiUtils.getViewMeasuredSize(button_volume);
            UiUtils.layoutView(button_volume, offsetX - size_volume.width, centerY - size_volume.height / 2, size_volume.width, size_volume.height);

            offsetX -= size_volume.width + UiUtils.getPixel(10);
            Size size_setting = UiUtils.getViewMeasuredSize(button_setting);
            UiUtils.layoutView(button_setting, offsetX - size_setting.width, centerY - size_setting.height / 2, size_setting.width, size_setting.height);

            offsetX -= size_setting.width + UiUtils.getPixel(10);
            Size size_mirror = UiUtils.getViewMeasuredSize(button_mirror);
            UiUtils.layoutView(button_mirror, offsetX - size_mirror.width, centerY - size_mirror.height / 2, size_mirror.width, size_mirror.height);

            offsetX -= size_mirror.width + UiUtils.getPixel(4);
            Size size_remain_time = UiUtils.getViewMeasuredSize(label_remain_time);
            UiUtils.layoutView(label_remain_time, offsetX - size_remain_time.width, centerY - size_remain_time.height / 2, size_remain_time.width, size_remain_time.height);

            // The seek bar is centred horizontally; its width from onMeasure is meant to fill the
            // gap between the two groups.
            Size size_progressBar = UiUtils.getViewMeasuredSize(progressBar);
            UiUtils.layoutView(progressBar, (width - size_progressBar.width) / 2, centerY - size_progressBar.height / 2, size_progressBar.width, size_progressBar.height);
        }
    }

    /**
     * Posted by the next button's click, 500 ms after the native player is closed.
     */
    private Runnable nextItemRunnable = new Runnable() {
        @Override
        public void run() {
            fragment.nextItem();
        }
    };
    private Runnable prevItemRunnable = new Runnable() {
        @Override
        public void run() {
            fragment.prevItem();
        }
    };

    /**
     * Receives the state code from a state message. On PLAYER_READY the seek bar range becomes the
     * duration in milliseconds, so 5400.5 s gives max 5400500. Stopped, paused and none show the
     * play icon, and every other state, such as loading, ready, done or playing, shows pause.
     */
    public void playerStateChanged(int state) {
        if(state == NativePlayer.STATE_PLAYER_READY) {
            double playerDuration = NativePlayer.getDuration();
            progressBar.setMax((int)(playerDuration * 1000.0));
        }
        if(state == NativePlayer.STATE_STOPPED || state == NativePlayer.STATE_PAUSED || state == NativePlayer.STATE_NONE) {
            button_play.setImage(R.drawable.vp_play);
        } else {
            button_play.setImage(R.drawable.vp_pause);
        }
    }

    /**
     * Restarts the five-second idle window that progressChanged checks; VideoFragment calls it
     * whenever it shows the UI.
     */
    public void resetHiddenTimer() {
        lastVisibleTime = System.currentTimeMillis();
    }

    /**
     * Duration and position are pulled from NativePlayer here, not from the callback's arguments.
     */
    public void progressChanged() {
        // While the user is dragging, both the label updates and the auto-hide check are skipped.
        if(seeking) {
            return;
        }
        double playerDuration = NativePlayer.getDuration();
        double playerPosition = NativePlayer.getPosition();
        // With no positive duration, the labels keep their last text and the thumb does not move.
        if(playerDuration > 0) {
            // Seconds are split into h:m:s. For example, 3725.4 gives 1 h, (3725.4 − 3600) / 60 =
            // 2 min and 3725.4 % 60 = 5 s, shown as 01:02:05.
            int hour = (int)(playerDuration / 3600.0);
            int min = (int)((playerDuration - hour * 3600) / 60.0);
            int sec = (int)(playerDuration % 60);
            label_remain_time.setText(String.format("%02d:%02d:%02d", hour, min, sec));

            hour = (int)(playerPosition / 3600.0);
            min = (int)((playerPosition - hour * 3600) / 60.0);
            sec = (int)(playerPosition % 60);
            label_played_time.setText(String.format("%02d:%02d:%02d", hour, min, sec));
            // Milliseconds, to match the max set in playerStateChanged.
            progressBar.setProgress((int)(playerPosition * 1000.0));
        }
        long timestap = System.currentTimeMillis();
        // Auto-hide: if the bar is visible and more than 5000 ms have passed since
        // resetHiddenTimer, the fragment hides both bars. It runs only on progress ticks, so it
        // depends on playback reporting progress.
        if (getVisibility() == VISIBLE && (timestap - lastVisibleTime) > 5000) {
            fragment.setUIHidden(true);
        }
    }
}

/*
 * SurfaceView that hands its surface to NativePlayer as it is created, resized and destroyed, and
 * wraps the native playback calls. A touch that ends within getPixel(40) of where it began counts
 * as a tap and calls showOrHideUI on the attached VideoFragment.
 */
package com.mellaro.shared.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.mellaro.shared.common.PointF;
import com.mellaro.shared.common.UiUtils;

public class VideoPlayerView extends SurfaceView implements SurfaceHolder.Callback {

    private VideoFragment fragment;

    public void setVideoFragment(VideoFragment video) {
        fragment = video;
    }

    public VideoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        NativePlayer.setSurface(holder.getSurface());
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        NativePlayer.resize(width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        NativePlayer.setSurface(null);
    }

    public void start() {
        NativePlayer.start();
    }

    public void stop() {
        NativePlayer.stop();
    }

    public void resume() {
        NativePlayer.resume();
    }

    public void pause() {
        NativePlayer.pause();
    }

    private PointF startPoint = new PointF();
    /**
     * 0 while the touch can still be a tap, 1 once it has moved too far; reset on each
     * ACTION_DOWN.
     */
    private int gestureState = 0;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if(action == MotionEvent.ACTION_DOWN) {
            startPoint.set(event.getX(), event.getY());
            gestureState = 0;
        }
        if(action == MotionEvent.ACTION_MOVE) {
            float tx = event.getX();
            float ty = event.getY();
            float px = tx - startPoint.x;
            float py = ty - startPoint.y;
            // The larger of the two axis offsets, so a move of 30 px right and 30 px down counts
            // as 30, not about 42.
            float distance = Math.max(Math.abs(px), Math.abs(py));
            // A drag beyond the threshold is not treated as a tap
            if(distance > UiUtils.getPixel(40)) {
                gestureState = 1;
            }
        }
        if(action == MotionEvent.ACTION_UP) {
            if(gestureState == 0) {
                fragment.showOrHideUI();
            }
        }
        // Always consumes the event, so the MOVE and UP events of the same gesture keep arriving
        // here.
        return true;
    }
}

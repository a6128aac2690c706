/*
 * Builds a six-slot control bar for a connected camera that lays out along whichever side of the
 * view is longer. Tapping a top-level MenuButton slides it to the leading slot, hides the other
 * five and fills a scrollable SubFunctionBar with option buttons. Tapping the same button again
 * slides it back and restores the row. Option taps either write shared settings on the DSLRClient
 * singleton (timer, composition guide), queue camera commands, or forward the choice to an
 * OnFunctionExecuteListener. The fields state, menu_animating and button_width are shared by the
 * layout code, the click handlers and the animation callbacks, and they must stay in step.
 */
package com.mellaro.shared.dslr;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.MotionEventCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellaro.shared.R;
import com.mellaro.shared.common.PointF;
import com.mellaro.shared.common.UiUtils;
import com.mellaro.shared.common.Utils;
import com.mellaro.shared.dslr.core.CameraInfo;
import com.mellaro.shared.dslr.core.CommandItem;
import com.mellaro.shared.dslr.core.Constants;
import com.mellaro.shared.dslr.core.DSLRClient;
import com.mellaro.shared.dslr.core.OnCommandExecutedListener;
import com.mellaro.shared.view.TranslateAnim;

public class FunctionBar extends FrameLayout implements OnCommandExecutedListener {

    private static final String TAG = "FunctionBar";

    /**
     * Top-level ids run from 100 to 105, and (id - 100) is the slot index used by onLayout and by
     * the expand/collapse animations; for example MENU_TIMER (102) sits in slot 2.
     */
    private static final int MENU_LV = 100, MENU_ADV = 101, MENU_TIMER = 102, MENU_ASSIST = 103, MENU_SCENE = 104, MENU_SETTING = 105;
    /**
     * Option ids are the parent id times 1000 plus a small number, so id / 1000 gives back the
     * parent; onSubMenuClicked relies on this to recognise the whole advanced group.
     */
    private static final int MENU_SUB_LV_ON = 100000, MENU_SUB_LV_OFF = 100001;
    private static final int MENU_SUB_TIMER_OFF = 102001, MENU_SUB_TIMER_3S = 102002, MENU_SUB_TIMER_5S = 102003, MENU_SUB_TIMER_10S = 102004, MENU_SUB_TIMER_20S = 102005;
    private static final int MENU_SUB_ASSIST_OFF = 103001, MENU_SUB_ASSIST_LINE = 103002, MENU_SUB_ASSIST_GRID = 103003, MENU_SUB_ASSIST_GOLDEN_SECTION = 103004, MENU_SUB_ASSIST_TRIANGLE = 103005;
    private static final int MENU_SUB_SETTING_STORAGE = 105001, MENU_SUB_SETTING_DIAGNOSTICS = 105002;
    private static final int MENU_SUB_SCENE_ON = 104001, MENU_SUB_SCENE_OFF = 104002;
    /**
     * These are public so that a listener receiving onFunctionShowAdvanceFeature can compare the
     * id it is given against them.
     */
    public static final int MENU_SUB_ADV_SHOT = 101001, MENU_SUB_ADV_HDR = 101002, MENU_SUB_ADV_FOCUS_STACK = 101003, MENU_SUB_ADV_AUTO_FILTER = 101004, MENU_SUB_ADV_MULTI_CAM = 101005;

    /**
     * Callbacks raised from onMenuClicked and onSubMenuClicked; every call site checks for null,
     * so the bar also works with no listener set.
     */
    public interface OnFunctionExecuteListener {
        void onFunctionDiagnostic();
        void onFunctionSetting();
        void onFunctionMenuCollapsed();
        void onFunctionComposeMethodChanged();
        void onFunctionSceneMode();
        void onFunctionShotTypeChanged();
        void onFunctionShowAdvanceFeature(int featId);
    }

    private OnFunctionExecuteListener onFunctionExecuteListener;

    private MenuButton button_lv;
    private MenuButton button_advance;
    private MenuButton button_settings;
    private MenuButton button_timer;
    private MenuButton button_assist;
    private MenuButton button_scene;

    /**
     * Holds the option buttons of the menu that is currently expanded; it is empty and GONE while
     * the bar is collapsed.
     */
    private SubFunctionBar subBar;
    /**
     * True when the view is taller than it is wide; set in onMeasure and read by the click and
     * scroll code to pick the axis.
     */
    private boolean vertical;
    /**
     * Length of one slot along the long side: one sixth of that side, computed in onMeasure and
     * shared with both nested classes; it stays 0 until the first measure pass.
     */
    private int button_width = 0;

    /**
     * Draws an icon above a two-line label and does its own press handling, so that click delivery
     * and press feedback stay under this class's control.
     */
    private class MenuButton extends FrameLayout {

        private ImageView imageView;
        private TextView textView;
        private OnClickListener clickListener;
        private PointF startPoint = new PointF();
        private int menu_id;
        private boolean animating;

        public MenuButton(@NonNull Context context) {
            super(context);
            imageView = new ImageView(context);
            textView = new TextView(context);
            textView.setLines(2);
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            textView.setTextColor(UiUtils.getColor(R.color.white));
            addView(imageView);
            addView(textView);
        }

        public void setImage(int id) {
            imageView.setImageResource(id);
        }

        public void setText(int id) {
            textView.setText(id);
        }

        public void setText(String t) {
            textView.setText(t);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            int h = MeasureSpec.getSize(heightMeasureSpec);
            // The icon is measured UNSPECIFIED so it keeps its natural drawable size; the label is
            // forced to the button width minus an 8-unit margin, so long text wraps within its two
            // lines.
            imageView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(h, MeasureSpec.UNSPECIFIED));
            textView.measure(MeasureSpec.makeMeasureSpec(w - UiUtils.getPixel(8), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.UNSPECIFIED));
            setMeasuredDimension(w, h);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int parentWidth = right - left;
            int imageHeight = imageView.getMeasuredHeight();
            // Only half of the label's height counts when centering, so the icon plus one line is
            // centered and the second line hangs below. For example, with h=200, an icon height of
            // 80 and a label height of 60, y=(200-80-30)/2=45 and the label starts at 125.
            int textHeight = textView.getMeasuredHeight() / 2;
            int imageWidth = imageView.getMeasuredWidth();
            int x = (parentWidth - imageWidth) / 2;
            int y = (bottom - top - imageHeight - textHeight) / 2;
            UiUtils.layoutView(imageView, x, y, imageWidth, imageHeight);

            int textWidth = textView.getMeasuredWidth();
            int textHeight1 = textView.getMeasuredHeight();
            int xx = (parentWidth - textWidth) / 2;
            int yy = y + imageHeight;
            UiUtils.layoutView(textView, xx, yy, textWidth, textHeight1);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // A disabled button refuses the gesture entirely, so the event goes on to its parent.
            if (!super.isEnabled()) {
                return false;
            }
            int action = MotionEventCompat.getActionMasked(event);
            if (action == MotionEvent.ACTION_DOWN) {
                // The button dims on press; the recorded point is not used for the click test,
                // which only checks the release position.
                setAlpha(0.49019608f);
                startPoint.set((int) event.getX(), (int) event.getY());
            }
            if (action == MotionEvent.ACTION_MOVE) {
                // Dragging off the button restores full opacity, and dragging back dims it again,
                // which shows whether releasing now would click.
                setAlpha(isInside(event) ? 0.49019608f : 1.0f);
            }
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                setAlpha(1.0f);
            }
            // The click fires only when the release lands inside the bounds. When the parent takes
            // over the gesture, the button receives CANCEL instead and no click happens.
            if (action == MotionEvent.ACTION_UP) {
                if (clickListener != null && isInside(event)) {
                    clickListener.onClick(this);
                }
            }
            return true;
        }

        /**
         * Event coordinates are local to this view, so the bounds are 0 up to the width and
         * height.
         */
        private boolean isInside(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            return x >= 0 && x < getWidth() && y >= 0 && y < getHeight();
        }

        @Override
        public void setOnClickListener(@Nullable OnClickListener l) {
            clickListener = l;
        }
    }

    /**
     * A strip of option buttons, each one slot long, that the user can drag along its long axis.
     * Positions snap to whole-slot offsets, animating over 200 ms.
     */
    private class SubFunctionBar extends FrameLayout implements Animation.AnimationListener {

        /**
         * The number of slots scrolled past the leading edge; child i is placed at (i -
         * offsetIndex) slots.
         */
        private int offsetIndex = 0;
        /**
         * Copied from button_width on every measure, and used as the step size for scrolling.
         */
        private int pagerWidth = 0;

        private boolean moving = false, animating = false;
        private PointF startPoint = new PointF();

        public SubFunctionBar(@NonNull Context context) {
            super(context);
        }

        @Override
        public void removeAllViews() {
            super.removeAllViews();
            offsetIndex = 0;
        }

        @Override
        public void addView(View child) {
            super.addView(child);
            int w = getMeasuredWidth(), h = getMeasuredHeight();
            int idx = getChildCount() - 1;
            if (w > h) {
                child.measure(MeasureSpec.makeMeasureSpec(button_width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
                UiUtils.layoutView(child, button_width * idx, 0, button_width, h);
            } else {
                child.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(button_width, MeasureSpec.EXACTLY));
                UiUtils.layoutView(child, 0, button_width * idx, w, button_width);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            int h = MeasureSpec.getSize(heightMeasureSpec);
            // Picks up the parent's latest slot size. Until a measure pass has run, pagerWidth is
            // 0, and the drag-release maths divides by it.
            pagerWidth = button_width;
            for (int i = 0; i < getChildCount(); i++) {
                View v = getChildAt(i);
                if (w > h) {
                    v.measure(MeasureSpec.makeMeasureSpec(button_width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
                } else {
                    v.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(button_width, MeasureSpec.EXACTLY));
                }
            }
            setMeasuredDimension(w, h);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int w = right - left;
            int h = bottom - top;
            for (int i = 0; i < getChildCount(); i++) {
                View v = getChildAt(i);
                int x, y, pw, ph;
                if (w > h) {
                    // A negative result places scrolled-off items before the leading edge, where
                    // they lie outside the bar.
                    x = (i - offsetIndex) * button_width;
                    y = 0;
                    pw = button_width;
                    ph = h;
                } else {
                    x = 0;
                    y = button_width * (i - offsetIndex);
                    pw = w;
                    ph = button_width;
                }
                UiUtils.layoutView(v, x, y, pw, ph);
            }
        }

        /**
         * Animates every child from where it is drawn now to its slot for the given scroll index.
         * Its offsetIndex is updated at once, so a layout pass during the animation already uses
         * the new positions.
         */
        public void moveTo(int index) {
            int[] left = new int[2];
            int[] current = new int[2];
            // Both the bar and the child are read in window coordinates; their difference is the
            // child's current offset inside the bar, including any drag shift applied by
            // onTouchEvent.
            getLocationInWindow(left);
            animating = true;
            for (int i = 0; i < getChildCount(); i++) {
                View v = getChildAt(i);
                v.getLocationInWindow(current);
                int pw, ph, x = 0, y = 0;
                TranslateAnim anim;
                if (vertical) {
                    pw = getMeasuredWidth();
                    ph = pagerWidth;
                    x = 0;
                    y = pagerWidth * (i - index) + (pagerWidth - ph) / 2;
                    // The translation runs from the child's current position to the target. For
                    // example, with pagerWidth 200, child 3 moving to index 1 targets y=400; if it
                    // is now drawn at 550, it moves by -150.
                    anim = new TranslateAnim(0, 0, 0, y - (current[1] - left[1]));
                } else {
                    pw = pagerWidth;
                    ph = getMeasuredHeight();
                    x = pagerWidth * (i - index) + (pagerWidth - pw) / 2;
                    y = (getMeasuredHeight() - ph) / 2;
                    anim = new TranslateAnim(0, x - (current[0] - left[0]), 0, 0);
                }
                // The final bounds stored on the animation are applied in onAnimationEnd, because
                // a view animation changes only where the view is drawn, not its layout position.
                anim.view = v;
                anim.x = x;
                anim.y = y;
                anim.w = pw;
                anim.h = ph;
                anim.setAnimationListener(this);
                anim.setDuration(200);
                v.clearAnimation();
                v.startAnimation(anim);
            }
            offsetIndex = index;
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            int action = ev.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                startPoint.set(ev.getX(), ev.getY());
            }
            // Movement on either axis counts, measured from the DOWN point recorded above, with a
            // threshold of UiUtils.getPixel(20).
            if (action == MotionEvent.ACTION_MOVE && (Math.abs(ev.getX() - startPoint.x) >= UiUtils.getPixel(20) || Math.abs(ev.getY() - startPoint.y) >= UiUtils.getPixel(20))) {
                moving = true;
                return true;
            }
            return super.onInterceptTouchEvent(ev);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int action = event.getAction();
            // While a snap animation runs, every touch is swallowed, so a new drag cannot fight
            // the running animation.
            if (animating) {
                return true;
            }
            // A cancelled drag snaps back to the current scroll position.
            if (action == MotionEvent.ACTION_CANCEL) {
                moving = false;
                moveTo(offsetIndex);
            }
            if (action == MotionEvent.ACTION_UP && moving) {
                int x = (int) event.getX();
                int y = (int) event.getY();
                int offset = vertical ? (int) (y - startPoint.y) : (int) (x - startPoint.x);
                // Integer division truncates toward zero, so the finger must travel at least one
                // full slot to move one step. Dragging toward the start (a positive offset) lowers
                // the index.
                int steps = offset / pagerWidth;
                int target = offsetIndex - steps;
                if (target < 0) {
                    target = 0;
                }
                // The clamp keeps the last item from scrolling past the trailing edge. For
                // example, with a 1000-wide strip, slots of 200, getPixel(20)=40 and five items:
                // 960/200 = 4 visible, so maxOffset is 1. A drag of -450 gives steps -2 and target
                // 2, which is clamped to 1.
                int maxVisiblePages = (Math.max(getMeasuredHeight(), getMeasuredWidth()) - UiUtils.getPixel(20)) / pagerWidth;
                int maxOffset = Math.max(0, getChildCount() - maxVisiblePages);
                if (target > maxOffset) {
                    target = maxOffset;
                }
                moving = false;
                moveTo(target);
            }
            if (action == MotionEvent.ACTION_MOVE && moving) {
                int x = (int) event.getX();
                int y = (int) event.getY();
                // While dragging, the children follow the finger directly by re-laying them out,
                // with no animation; the release then snaps them with moveTo.
                int offset = vertical ? (int) (y - startPoint.y) : (int) (x - startPoint.x);
                for (int i = 0; i < getChildCount(); i++) {
                    View v = getChildAt(i);
                    int pw = v.getMeasuredWidth();
                    int ph = v.getMeasuredHeight();
                    int left, top;
                    if (vertical) {
                        left = 0;
                        top = pagerWidth * (i - offsetIndex) + (pagerWidth - ph) / 2 + offset;
                    } else {
                        left = pagerWidth * (i - offsetIndex) + (pagerWidth - pw) / 2 + offset;
                        top = (getMeasuredHeight() - ph) / 2;
                    }
                    UiUtils.layoutView(v, left, top, pw, ph);
                }
            }
            return true;
        }

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (animation instanceof TranslateAnim) {
                TranslateAnim anim = (TranslateAnim) animation;
                anim.view.clearAnimation();
                UiUtils.layoutView(anim.view, anim.x, anim.y, anim.w, anim.h);
            }
            animating = false;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    /**
     * Routes a tap on a top-level button to onMenuClicked, using the menu_id stored on that
     * button.
     */
    private View.OnClickListener onMenuClickedListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            MenuButton button = (MenuButton) view;
            onMenuClicked(button.menu_id);
        }
    };

    /**
     * Routes a tap on an option button inside subBar to onSubMenuClicked.
     */
    private OnClickListener onSubMenuClickedListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            MenuButton button = (MenuButton) view;
            onSubMenuClicked(button.menu_id);
        }
    };

    public FunctionBar(@NonNull Context context) {
        super(context);
        init();
    }

    public void setOnFunctionExecuteListener(OnFunctionExecuteListener listener) {
        onFunctionExecuteListener = listener;
    }

    @Override
    public void onCommandExecuted(CommandItem cmd) {
        DSLRClient client = DSLRClient.instance();
        CameraInfo info = client.cameraInfo;

        if (info == null) return;

        // Canon resets the live view zoom when live view starts
        if (cmd.command == 32 && info.isCanonCamera()) {
            client.lvZoomRatio = 1;
        }
    }

    public void loadOptions() {

    }

    /**
     * Runs when the top-level button's slide ends, commits its final bounds, and reveals subBar
     * only when it was an expansion; a collapse already hid it before the slide began.
     */
    private void onMenuExpanded(TranslateAnim anim) {

        anim.view.clearAnimation();

        UiUtils.layoutView(anim.view, anim.x, anim.y, anim.w, anim.h);

        if (menu_expanding) {
            subBar.setVisibility(VISIBLE);
        }
    }

    /**
     * Blocks every top-level tap, including the collapse that option taps trigger, for the 200 ms
     * of the slide.
     */
    private boolean menu_animating = false;
    /**
     * Fixed for the whole of one onMenuClicked call and read again in onMenuExpanded when the
     * slide finishes.
     */
    private boolean menu_expanding = false;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    private void onSubMenuClicked(int menu) {
        // Handles a tap on an option button. Some options collapse their menu through
        // onMenuClicked; the others leave it open so they can be tapped repeatedly.
        DSLRClient client = DSLRClient.instance();
        CameraInfo cameraInfo = client.cameraInfo;

        // Without camera info, no option takes effect, not even the local timer or guide settings.
        if (cameraInfo == null) {
            return;
        }

        if (menu == MENU_SUB_LV_ON) {
            // When the state has LIVE_VIEW_MANUAL set, command 40 is queued ahead of the live view
            // command, so it runs first.
            if (Utils.hasAttribute(cameraInfo.state, Constants.DEVICE_STATE_CAMERA_LIVE_VIEW_MANUAL)) {
                CommandItem cmdStop = new CommandItem((byte) 40, null, null);
                cmdStop.requiredState = 1;
                DSLRClient.instance().addCommand(cmdStop);
            }
            CommandItem cmdStartLv = new CommandItem((byte) 32, this, this);
            cmdStartLv.requiredState = 1;
            DSLRClient.instance().addCommand(cmdStartLv);
            // Both live view choices close the live view menu afterwards; because state equals
            // MENU_LV, onMenuClicked runs the collapse path.
            onMenuClicked(MENU_LV);
        }

        if (menu == MENU_SUB_LV_OFF) {
            if (Utils.hasAttribute(cameraInfo.state, Constants.DEVICE_STATE_CAMERA_LIVE_VIEW_MANUAL)) {
                CommandItem cmdStop = new CommandItem((byte) 40, null, null);
                cmdStop.requiredState = 1;
                DSLRClient.instance().addCommand(cmdStop);
            }
            CommandItem cmdStopLv = new CommandItem((byte) 33, this, this);
            cmdStopLv.requiredState = 1;
            DSLRClient.instance().addCommand(cmdStopLv);
            onMenuClicked(MENU_LV);
        }

        // Every advanced option is forwarded with its full id, and the menu stays open.
        if (menu / 1000 == MENU_ADV) {
            if (onFunctionExecuteListener != null) {
                onFunctionExecuteListener.onFunctionShowAdvanceFeature(menu);
            }
        }

        if (menu == MENU_SUB_TIMER_OFF) {
            // The timer choice is stored on the client, and the collapse path in onMenuClicked
            // then copies it onto the timer button's icon and label. If a slide is still running,
            // the value is stored but the menu stays open.
            client.captureTimeout = 0;
            onMenuClicked(MENU_TIMER);
        }

        if (menu == MENU_SUB_TIMER_3S) {
            client.captureTimeout = 3;
            onMenuClicked(MENU_TIMER);
        }

        if (menu == MENU_SUB_TIMER_5S) {
            client.captureTimeout = 5;
            onMenuClicked(MENU_TIMER);
        }

        if (menu == MENU_SUB_TIMER_10S) {
            client.captureTimeout = 10;
            onMenuClicked(MENU_TIMER);
        }

        if (menu == MENU_SUB_TIMER_20S) {
            client.captureTimeout = 20;
            onMenuClicked(MENU_TIMER);
        }

        if (menu == MENU_SUB_ASSIST_OFF) {
            // Clearing the guide also collapses the menu; the MENU_ASSIST path in onMenuClicked
            // sends the compose-changed callback.
            client.composeMethod = 0;
            onMenuClicked(MENU_ASSIST);
        }

        // Tapping the active guide again cycles its variant, otherwise it starts at variant 0
        if (menu == MENU_SUB_ASSIST_LINE) {
            // composeMethod keeps the guide type in its tens digit and the variant in its units
            // digit. Lines have 2 variants (0 to 1); the other guides below have 4 (0 to 3). For
            // example, 22 becomes 23, then 20, and any other guide becomes 10.
            int imageMode = client.composeMethod / 10;
            int assistMode = client.composeMethod % 10;
            if (imageMode == 1) {
                assistMode += 1;
                if (assistMode > 1) {
                    assistMode = 0;
                }
            } else {
                assistMode = 0;
            }
            client.composeMethod = 10 + assistMode;

            if (onFunctionExecuteListener != null) {
                onFunctionExecuteListener.onFunctionComposeMethodChanged();
            }
        }

        // Same cycling as lines with guide type 2: for example, 23 wraps to 20, and 41 becomes 20.
        if (menu == MENU_SUB_ASSIST_GRID) {
            int imageMode = client.composeMethod / 10;
            int assistMode = client.composeMethod % 10;
            if (imageMode == 2) {
                assistMode += 1;
                if (assistMode > 3) {
                    assistMode = 0;
                }
            } else {
                assistMode = 0;
            }
            client.composeMethod = 20 + assistMode;

            if (onFunctionExecuteListener != null) {
                onFunctionExecuteListener.onFunctionComposeMethodChanged();
            }
        }

        if (menu == MENU_SUB_ASSIST_GOLDEN_SECTION) {
            int imageMode = client.composeMethod / 10;
            int assistMode = client.composeMethod % 10;
            if (imageMode == 3) {
                assistMode += 1;
                if (assistMode > 3) {
                    assistMode = 0;
                }
            } else {
                assistMode = 0;
            }
            client.composeMethod = 30 + assistMode;

            if (onFunctionExecuteListener != null) {
                onFunctionExecuteListener.onFunctionComposeMethodChanged();
            }
        }

        if (menu == MENU_SUB_ASSIST_TRIANGLE) {
            int imageMode = client.composeMethod / 10;
            int assistMode = client.composeMethod % 10;
            if (imageMode == 4) {
                assistMode += 1;
                if (assistMode > 3) {
                    assistMode = 0;
                }
            } else {
                assistMode = 0;
            }
            client.composeMethod = 40 + assistMode;

            if (onFunctionExecuteListener != null) {
                onFunctionExecuteListener.onFunctionComposeMethodChanged();
            }
        }


        // Forwards the choice to the listener and leaves the menu expanded.
        if (menu == MENU_SUB_SETTING_STORAGE) {
            if (onFunctionExecuteListener != null) {
                onFunctionExecuteListener.onFunctionSetting();
            }
        }


        if (menu == MENU_SUB_SETTING_DIAGNOSTICS) {
            if (onFunctionExecuteListener != null) {
                onFunctionExecuteListener.onFunctionDiagnostic();
            }
        }
    }

    private void setupSubMenu(int menu) {

        subBar.removeAllViews();

        // The strip is INVISIBLE rather than GONE so it keeps its layout bounds while the
        // top-level button slides; onMenuExpanded shows it afterwards.
        subBar.setVisibility(INVISIBLE);

        // The Off option comes first, so it takes the leading slot.
        if (menu == MENU_LV) {
            MenuButton button1 = new MenuButton(getContext());
            button1.setImage(R.drawable.dslr_lv_off);
            button1.setText(R.string.off);
            button1.menu_id = MENU_SUB_LV_OFF;
            button1.setOnClickListener(onSubMenuClickedListener);
            subBar.addView(button1);

            MenuButton button2 = new MenuButton(getContext());
            button2.setImage(R.drawable.dslr_lv_on);
            button2.setText(R.string.on);
            button2.menu_id = MENU_SUB_LV_ON;
            button2.setOnClickListener(onSubMenuClickedListener);
            subBar.addView(button2);
        }

        if (menu == MENU_ADV) {
            MenuButton button1 = new MenuButton(getContext());
            button1.setImage(R.drawable.dslr_adv_photo);
            button1.setText(R.string.program);
            button1.menu_id = MENU_SUB_ADV_SHOT;
            button1.setOnClickListener(onSubMenuClickedListener);
            subBar.addView(button1);

            MenuButton button2 = new MenuButton(getContext());
            button2.setImage(R.drawable.dslr_adv_hdr);
            button2.setText(R.string.hdr);
            button2.menu_id = MENU_SUB_ADV_HDR;
            button2.setOnClickListener(onSubMenuClickedListener);
            subBar.addView(button2);

            MenuButton button3 = new MenuButton(getContext());
            button3.setImage(R.drawable.dslr_adv_focus_stack);
            button3.setText(R.string.focus_stacking);
            button3.menu_id = MENU_SUB_ADV_FOCUS_STACK;
            button3.setOnClickListener(onSubMenuClickedListener);
            subBar.addView(button3);

            MenuButton button4 = new MenuButton(getContext());
            button4.setImage(R.drawable.dslr_adv_filter);
            button4.setText(R.string.filter);
            button4.menu_id = MENU_SUB_ADV_AUTO_FILTER;
            button4.setOnClickListener(onSubMenuClickedListener);
            subBar.addView(button4);

            MenuButton button5 = new MenuButton(getContext());
            button5.setImage(R.drawable.dslr_adv_bridging);
            button5.setText(R.string.camera_bridging);
            button5.menu_id = MENU_SUB_ADV_MULTI_CAM;
            button5.setOnClickListener(onSubMenuClickedListener);
            subBar.addView(button5);
        }

        if (menu == MENU_TIMER) {
            MenuButton button1 = new MenuButton(getContext());
            button1.setImage(R.drawable.dslr_timer_off);
            button1.setText(R.string.off);
            button1.menu_id = MENU_SUB_TIMER_OFF;
            button1.setOnClickListener(onSubMenuClickedListener);
            subBar.addView(button1);

            MenuButton button2 = new MenuButton(getContext());
            button2.setImage(R.drawable.dslr_timer_on);
            // The label uses the same "<n>s" form that onMenuClicked writes onto the timer button
            // once a value is chosen.
            button2.setText("3s");
            button2.menu_id = MENU_SUB_TIMER_3S;
            button2.setOnClickListener(onSubMenuClickedListener);
            subBar.addView(button2);

            MenuButton button3 = new MenuButton(getContext());
            button3.setImage(R.drawable.dslr_timer_on);
            button3.setText("5s");
            button3.menu_id = MENU_SUB_TIMER_5S;
            button3.setOnClickListener(onSubMenuClickedListener);
            subBar.addView(button3);

            MenuButton button4 = new MenuButton(getContext());
            button4.setImage(R.drawable.dslr_timer_on);
            button4.setText("10s");
            button4.menu_id = MENU_SUB_TIMER_10S;
            button4.setOnClickListener(onSubMenuClickedListener);
            subBar.addView(button4);

            MenuButton button5 = new MenuButton(getContext());
            button5.setImage(R.drawable.dslr_timer_on);
            button5.setText("20s");
            button5.menu_id = MENU_SUB_TIMER_20S;
            button5.setOnClickListener(onSubMenuClickedListener);
            subBar.addView(button5);
        }

        if (menu == MENU_ASSIST) {
            MenuButton button1 = new MenuButton(getContext());
            button1.setImage(R.drawable.dslr_assist_off);
            button1.setText(R.string.off);
            button1.menu_id = MENU_SUB_ASSIST_OFF;
            button1.setOnClickListener(onSubMenuClickedListener);
            subBar.addView(button1);

            MenuButton button2 = new MenuButton(getContext());
            button2.setImage(R.drawable.dslr_assist_horizontal);
            button2.setText(R.string.lines);
            button2.menu_id = MENU_SUB_ASSIST_LINE;
            button2.setOnClickListener(onSubMenuClickedListener);
            subBar.addView(button2);

            MenuButton button3 = new MenuButton(getContext());
            button3.setImage(R.drawable.dslr_assist_grid);
            button3.setText(R.string.grid);
            button3.menu_id = MENU_SUB_ASSIST_GRID;
            button3.setOnClickListener(onSubMenuClickedListener);
            subBar.addView(button3);

            MenuButton button5 = new MenuButton(getContext());
            button5.setImage(R.drawable.dslr_assist_golden);
            button5.setText(R.string.golden_section);
            button5.menu_id = MENU_SUB_ASSIST_GOLDEN_SECTION;
            button5.setOnClickListener(onSubMenuClickedListener);
            subBar.addView(button5);

            MenuButton button4 = new MenuButton(getContext());
            button4.setImage(R.drawable.dslr_assist_triangle);
            button4.setText(R.string.triangle);
            button4.menu_id = MENU_SUB_ASSIST_TRIANGLE;
            button4.setOnClickListener(onSubMenuClickedListener);
            subBar.addView(button4);
        }

        if (menu == MENU_SETTING) {
            MenuButton button1 = new MenuButton(getContext());
            button1.setImage(R.drawable.dslr_settings_save);
            button1.setText(R.string.storage);
            button1.menu_id = MENU_SUB_SETTING_STORAGE;
            button1.setOnClickListener(onSubMenuClickedListener);
            subBar.addView(button1);

        }
    }

    /**
     * Holds 0 while the row of six is shown, or the menu id of the one expanded menu; onLayout
     * uses it to pin that button to slot 0.
     */
    private int state = 0;

    /**
     * Toggles the given top-level menu: it expands when nothing is open (state 0) and collapses
     * when something is. The side effects for specific menus run before the toggle.
     */
    private void onMenuClicked(int menu) {

        // Taps during a running slide are dropped, so state cannot change partway through an
        // animation.
        if (menu_animating) {
            return;
        }

        // These two notify the listener on every tap, whether the menu is opening or closing.
        if (menu == MENU_ADV || menu == MENU_SETTING) {
            if (onFunctionExecuteListener != null) {
                onFunctionExecuteListener.onFunctionMenuCollapsed();
            }
        }

        // Refreshes the top-level timer button from the shared client setting; a value of 0 shows
        // the Off look.
        if (menu == MENU_TIMER) {
            DSLRClient client = DSLRClient.instance();
            if (client.captureTimeout == 0) {
                button_timer.setImage(R.drawable.dslr_timer_off);
                button_timer.setText(R.string.off);
            } else {
                button_timer.setImage(R.drawable.dslr_timer_on);
                button_timer.setText(client.captureTimeout + "s");
            }
        }

        if (menu == MENU_ASSIST) {
            if (onFunctionExecuteListener != null) {
                onFunctionExecuteListener.onFunctionComposeMethodChanged();
            }
        }

        // With a listener set, the scene button is a plain toggle: it flips the flag, notifies the
        // listener and returns before any expand or collapse.
        if (menu == MENU_SCENE) {
            if (onFunctionExecuteListener != null) {
                DSLRClient client = DSLRClient.instance();
                client.sceneMode = !client.sceneMode;
                if (onFunctionExecuteListener != null) {
                    onFunctionExecuteListener.onFunctionSceneMode();
                }
                return;
            }
        }

        // When a menu is already open, any top-level tap collapses it; only the expanded button is
        // still visible to tap.
        menu_expanding = state == 0;

        // 循环执行
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // 确保是按钮
            if (child instanceof MenuButton) {
                MenuButton button = (MenuButton) child;
                if (button.menu_id != menu) {
                    // The other buttons disappear while the chosen one is expanded and come back
                    // on collapse.
                    if (menu_expanding) {
                        button.setVisibility(GONE);
                    } else {
                        button.setVisibility(VISIBLE);
                    }
                } else {
                    button.animating = true;
                    // 处理动画
                    TranslateAnim anim;
                    // On expand, the button slides from its slot to the leading edge. For example,
                    // with button_width 200, MENU_TIMER starts 400 along the axis and ends at 0;
                    // filling subBar and setting state happen first.
                    if (menu_expanding) {
                        setupSubMenu(menu);
                        state = menu;
                        if (vertical) {
                            anim = new TranslateAnim(0, 0, (menu - 100) * button_width, 0);
                            anim.x = 0;
                            anim.y = 0;
                            anim.w = getMeasuredWidth();
                            anim.h = button_width;
                        } else {
                            anim = new TranslateAnim((menu - 100) * button_width, 0, 0, 0);
                            anim.x = 0;
                            anim.y = 0;
                            anim.w = button_width;
                            anim.h = getMeasuredHeight();
                        }
                    } else {
                        // On collapse, subBar is hidden at once and the button slides from slot 0
                        // back to (menu - 100) slots, which is also where its final bounds are
                        // committed.
                        subBar.setVisibility(GONE);
                        if (vertical) {
                            anim = new TranslateAnim(0, 0, 0, (menu - 100) * button_width);
                            anim.x = 0;
                            anim.y = (menu - 100) * button_width;
                            anim.w = getMeasuredWidth();
                            anim.h = button_width;
                        } else {
                            anim = new TranslateAnim(0, (menu - 100) * button_width, 0, 0);
                            anim.x = (menu - 100) * button_width;
                            anim.y = 0;
                            anim.w = button_width;
                            anim.h = getMeasuredHeight();
                        }
                    }
                    // The flag is raised before the animation starts and lowered in its end
                    // callback.
                    menu_animating = true;
                    anim.setDuration(200);
                    anim.view = button;
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // When the slide finishes, the final bounds are committed and both
                            // busy flags are released.
                            TranslateAnim anim = (TranslateAnim) animation;
                            onMenuExpanded(anim);
                            MenuButton button = (MenuButton) anim.view;
                            button.animating = false;
                            menu_animating = false;
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    button.clearAnimation();
                    button.startAnimation(anim);
                }
            }
        }
        // state is cleared only after the loop, because the loop is what decides which button to
        // animate back.
        if (!menu_expanding) {
            state = 0;
        }
    }

    /**
     * Creates the six top-level buttons and subBar, then wires every button to the same listener,
     * which switches on menu_id.
     */
    private void init() {
        this.setBackgroundResource(R.color.dslrFunctionPanelBackground);
        button_lv = new MenuButton(getContext());
        button_advance = new MenuButton(getContext());
        button_assist = new MenuButton(getContext());
        button_scene = new MenuButton(getContext());
        button_settings = new MenuButton(getContext());
        button_timer = new MenuButton(getContext());
        button_lv.menu_id = MENU_LV;
        button_advance.menu_id = MENU_ADV;
        button_timer.menu_id = MENU_TIMER;
        button_assist.menu_id = MENU_ASSIST;
        button_scene.menu_id = MENU_SCENE;
        button_settings.menu_id = MENU_SETTING;
        subBar = new SubFunctionBar(getContext());
        // subBar is added before the buttons, so a FrameLayout draws the buttons above it.
        addView(subBar);
        button_lv.setImage(R.drawable.dslr_lv_off);
        button_lv.setText(R.string.menu_liveview);
        button_advance.setImage(R.drawable.dslr_adv);
        button_advance.setText(R.string.menu_advance);
        button_timer.setImage(R.drawable.dslr_timer_off);
        button_timer.setText(R.string.off);
        button_assist.setImage(R.drawable.dslr_assist);
        button_assist.setText(R.string.menu_assist);
        button_scene.setImage(R.drawable.dslr_scene);
        button_scene.setText(R.string.menu_scene);
        button_settings.setImage(R.drawable.dslr_settings);
        button_settings.setText(R.string.menu_settings);

        button_lv.setOnClickListener(onMenuClickedListener);
        button_advance.setOnClickListener(onMenuClickedListener);
        button_timer.setOnClickListener(onMenuClickedListener);
        button_assist.setOnClickListener(onMenuClickedListener);
        button_scene.setOnClickListener(onMenuClickedListener);
        button_settings.setOnClickListener(onMenuClickedListener);

        addView(button_lv);
        addView(button_advance);
        addView(button_timer);
        addView(button_assist);
        addView(button_scene);
        addView(button_settings);

        // The bar starts collapsed, with no option strip showing.
        subBar.setVisibility(GONE);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        vertical = h > w;
        setMeasuredDimension(w, h);
        if (vertical) {
            // For example, at 200x1200 each slot is 200 tall and subBar is 200x1000; any remainder
            // of h/6 is left unused at the end.
            button_width = h / 6;

            button_lv.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(button_width, MeasureSpec.EXACTLY));
            button_advance.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(button_width, MeasureSpec.EXACTLY));
            button_timer.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(button_width, MeasureSpec.EXACTLY));
            button_assist.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(button_width, MeasureSpec.EXACTLY));
            button_scene.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(button_width, MeasureSpec.EXACTLY));
            button_settings.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(button_width, MeasureSpec.EXACTLY));

            subBar.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h - button_width, MeasureSpec.EXACTLY));
        } else {
            button_width = w / 6;

            button_lv.measure(MeasureSpec.makeMeasureSpec(button_width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            button_advance.measure(MeasureSpec.makeMeasureSpec(button_width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            button_timer.measure(MeasureSpec.makeMeasureSpec(button_width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            button_assist.measure(MeasureSpec.makeMeasureSpec(button_width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            button_scene.measure(MeasureSpec.makeMeasureSpec(button_width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            button_settings.measure(MeasureSpec.makeMeasureSpec(button_width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));

            subBar.measure(MeasureSpec.makeMeasureSpec(w - button_width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int w = right - left;
        int h = bottom - top;
        // The buttons are measured to the full height here, so this offset is 0 in both
        // orientations.
        int y = (h - button_lv.getMeasuredHeight()) / 2;
        if (w > h) {
            for (int i = 0; i < getChildCount(); i++) {
                View v = getChildAt(i);
                if (v instanceof MenuButton) {
                    MenuButton button = (MenuButton) v;
                    // Buttons that are mid-slide are skipped; their animation's end callback sets
                    // their final bounds.
                    if (v.getAnimation() == null) {
                        if (button.menu_id == state) {
                            UiUtils.layoutView(v, 0, y, button_width, h);
                        } else {
                            UiUtils.layoutView(v, (button.menu_id - 100) * button_width, y, button_width, h);
                        }
                    }
                }
            }
            // subBar always sits after the first slot, whether or not it is visible.
            UiUtils.layoutView(subBar, button_width, 0, w - button_width, h);
        } else {
            for (int i = 0; i < getChildCount(); i++) {
                View v = getChildAt(i);
                if (v instanceof MenuButton) {
                    MenuButton button = (MenuButton) v;
                    if (v.getAnimation() == null) {
                        if (button.menu_id == state) {
                            UiUtils.layoutView(v, 0, 0, w, button_width);
                        } else {
                            UiUtils.layoutView(v, 0, (button.menu_id - 100) * button_width, w, button_width);
                        }
                    }
                }
            }
            UiUtils.layoutView(subBar, 0, button_width, w, h - button_width);
        }
    }
}

/*
 * Bottom popup that offers file actions for a list of Uris. show builds a row of menu items from
 * urls, opens a PopupWindow at the bottom of the fragment's view and dims the activity window.
 * Tapping an item dismisses the popup and passes the item's action code, with the same urls, to
 * the confirm listener. The views nest as ActionDialog, then ActionContentView, then a horizontal
 * ActionView holding one ActionItemView per offered action. urls must be set before show, because
 * setupMenus iterates it and reads its size.
 */
package com.mellaro.shared.explorer;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.annotation.StyleRes;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.mellaro.shared.R;
import com.mellaro.shared.common.FileItem;
import com.mellaro.shared.common.UiUtils;
import com.mellaro.shared.home.BaseFragment;
import com.mellaro.shared.settings.Setting;

import java.util.List;

//弹出框布局
public class ActionDialog extends FrameLayout {

    /**
     * Action codes carried by ActionItemView.action and passed unchanged to
     * OnActionDialogConfirmListener; setupMenus in this file assigns only ACTION_OPEN,
     * ACTION_EMAIL, ACTION_COMPOSE_HDR, ACTION_COMPOSE_TIMELAPSE, ACTION_COMPOSE_FOCUS_STACKING,
     * ACTION_COMPOSE_DN_MEAN, ACTION_COMPOSE_DN_MAX and ACTION_RENAME.
     */
    public static final int ACTION_OPEN = 100;
    public static final int ACTION_EMAIL = 101;
    public static final int ACTION_EXPORT_TO_CAMERA = 102;
    public static final int ACTION_ZIP = 103;
    public static final int ACTION_UNZIP = 104;
    public static final int ACTION_RENAME = 105;
    public static final int ACTION_PROPERTY = 106;
    public static final int ACTION_WEIBO = 107;
    public static final int ACTION_WECHAT = 108;
    public static final int ACTION_QQ = 109;
    public static final int ACTION_COMPOSE_HDR = 110;
    public static final int ACTION_COMPOSE_TIMELAPSE = 111;
    public static final int ACTION_COMPOSE_FOCUS_STACKING = 112;
    public static final int ACTION_COMPOSE_FOCUS_STACKING_AUTO = 113;
    public static final int ACTION_COMPOSE_HDR_AUTO = 114;
    public static final int ACTION_COMPOSE_DN_MEAN = 115;
    public static final int ACTION_COMPOSE_DN_MEAN_AUTO = 116;
    public static final int ACTION_COMPOSE_DN_MAX = 117;
    public static final int ACTION_COMPOSE_DN_MAX_AUTO = 118;
    public static final int ACTION_COMPOSE_DN_MEDIUM = 119;
    public static final int ACTION_COMPOSE_DN_MEDIUM_AUTO = 120;
    public static final int ACTION_COMPOSE_DEHAZE = 121;
    public static final int ACTION_COMPOSE_DEHAZE_AUTO = 122;

    /**
     * Receives the chosen action; it may stay null, and then a tap only dismisses the popup.
     */
    private OnActionDialogConfirmListener confirmListener;

    /**
     * Created anew on every call to show; dismiss uses it, so show must have run before dismiss is
     * called.
     */
    private PopupWindow popWin;
    /**
     * Activity window dimmed by show; the dismiss listener reads it to undo the dimming.
     */
    private Window currentWindow;

    /**
     * One listener is shared by every menu item; the View it receives is the ActionItemView that
     * called it from its onTouchEvent, so the cast holds.
     */
    private OnClickListener onActionItemClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            ActionItemView itemView = (ActionItemView) v;
            int action = itemView.action;
            onActionItemClicked(action);
        }
    };

    /**
     * Uris the menu is built for, handed back with the chosen action; setupMenus reads it during
     * show, so assign it before calling show.
     */
    public List<Uri> urls = null;

    public ActionDialog(@NonNull Context context) {
        super(context);
        setBackgroundColor(Color.TRANSPARENT);
        contentView = new ActionContentView(context);
        addView(contentView);
    }

    /**
     * Takes the full size offered by the parent, ignoring the spec modes, and forces the content
     * view to exactly that size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        contentView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    /**
     * The content view covers the whole of this view, starting at its top-left corner.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        UiUtils.layoutView(contentView, 0, 0, right - left, bottom - top);
    }

    public void setOnActionDialogConfirmListener(OnActionDialogConfirmListener listener){
        confirmListener = listener;
    }

    /**
     * Dismisses first, so the popup is gone and the window dimming has been undone by the dismiss
     * listener before the listener acts on the choice.
     */
    private void onActionItemClicked(int action) {
        dismiss();
        if(confirmListener != null){
            confirmListener.onActionConfirm(action, urls);
        }
    }

    public void dismiss() {
        popWin.dismiss();
    }

    /**
     * Does nothing if the fragment has no view yet; the local contentView is the fragment's view
     * and shadows the field, which is why the menu row is reached through this.contentView.
     */
    public void show(BaseFragment fragment) {
        View contentView = fragment.GetFragmentView();
        if (contentView == null) {
            return;
        }
        int contextWidth = contentView.getMeasuredWidth();
        int contextHeight = contentView.getMeasuredHeight();

        // Menu items are chosen here, from the current urls, before the popup is created and
        // shown.
        this.contentView.actionView.setupMenus();

        // Full window width and getPixel(146) high; the last argument makes the popup focusable,
        // so it takes focus while open.
        popWin = new PopupWindow(this, WindowManager.LayoutParams.MATCH_PARENT, UiUtils.getPixel(146), true);
        // A transparent background together with outside-touchable lets a tap outside the popup
        // dismiss it.
        popWin.setBackgroundDrawable(new ColorDrawable(0));
        popWin.setOutsideTouchable(true);
        popWin.setAnimationStyle(R.style.anim_popup);
        popWin.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Restores full opacity and removes the dim flag that show set after opening the
                // popup.
                WindowManager.LayoutParams params = currentWindow.getAttributes();
                params.alpha = 1.0f;
                currentWindow.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                currentWindow.setAttributes(params);
            }
        });
        // The fragment view only supplies the window to attach to; Gravity.BOTTOM with zero
        // offsets puts the popup at the bottom edge.
        popWin.showAtLocation(contentView, Gravity.BOTTOM, 0, 0);

        // Dims the activity window behind the popup to half opacity once it is shown; the dismiss
        // listener above reverses both changes.
        currentWindow = fragment.getActivity().getWindow();
        WindowManager.LayoutParams params = currentWindow.getAttributes();
        params.alpha = 0.5f; //设置透明度
        currentWindow.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        currentWindow.setAttributes(params);
    }

    /**
     * Holds the menu row; created in the constructor and forced to the dialog's full size in
     * onMeasure.
     */
    ActionContentView contentView;

    /**
     * Transparent frame around the menu row that centres the row vertically and insets it
     * horizontally.
     */
    private class ActionContentView extends FrameLayout {
        private static final String TAG = "ActionView";
        private ActionView actionView;

        public ActionContentView(@NonNull Context context) {
            super(context);
            init();
        }

        public ActionContentView(@NonNull Context context, @Nullable AttributeSet attrs) {
            super(context, attrs);
            init();
        }

        public ActionContentView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            init();
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        public ActionContentView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
            init();
        }

        private void init() {
            setBackgroundColor(Color.TRANSPARENT);
            actionView = new ActionView(getContext());
            addView(actionView);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int width = getMeasuredWidth();
            // The row is getPixel(16) narrower than this frame and fixed at getPixel(130) high,
            // whatever height the frame itself got.
            actionView.measure(MeasureSpec.makeMeasureSpec(width - UiUtils.getPixel(16), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(UiUtils.getPixel(130), MeasureSpec.EXACTLY));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            int viewWidth = actionView.getMeasuredWidth();
            int viewHeight = actionView.getMeasuredHeight();
            // Vertical centring: t is half of the frame height left over after the row's height.
            int t = (bottom - top - viewHeight) / 2;
            // Offset getPixel(8) from the left, which, with the getPixel(16) narrowing in
            // onMeasure, leaves equal gaps on both sides.
            UiUtils.layoutView(actionView, UiUtils.getPixel(8), t, viewWidth, viewHeight);
        }
    }

    /**
     * Horizontally scrollable strip whose single LinearLayout child receives the item views added
     * by setupMenus.
     */
    private class ActionView extends HorizontalScrollView {
        private LinearLayout layout;

        public ActionView(@NonNull Context context) {
            super(context);
            init();
        }

        public ActionView(@NonNull Context context, @Nullable AttributeSet attrs) {
            super(context, attrs);
            init();
        }

        public ActionView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            init();
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        public ActionView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
            init();
        }

        /**
         * Scans urls to find whether any entry is a directory and whether all are pictures, then
         * appends one ActionItemView per allowed action. Example: two picture files give Email,
         * HDR, Timelapse, Focus stacking, Denoise mean and Denoise max; one picture gives Open,
         * Email and Rename; a single directory gives only Rename.
         */
        private void setupMenus() {
            Setting.FileType fileType = Setting.FileType.Unknown;
            boolean hasDirectory = false;
            boolean allowComposeHDR = true;
            boolean allowComposeFocusStack = true;
            boolean allowComposeTimelapse = true;
            for (Uri url : urls) {
                if (!TextUtils.equals(url.getScheme(), "file")) {
                    break;
                }
            }

            for (Uri url : urls) {
                if (!url.toString().endsWith("/")) {
                    break;
                }
                if (TextUtils.equals(url.getScheme(), "otg")) {
                    FileItem fileItem = Setting.fileItemForCachedUrl(url);
                }
            }

            // Decides directory status and file type per Uri: a trailing slash marks a directory,
            // but for a ptp Uri a cached FileItem, when found, overrides that with its own
            // isDirectory flag and supplies the name used for type detection.
            for (Uri url : urls) {
                boolean isDirectory = url.toString().endsWith("/");
                if (TextUtils.equals("ptp", url.getScheme())) {
                    FileItem fileItem = Setting.fileItemForCachedUrl(url);
                    if (fileItem != null) {
                        isDirectory = fileItem.isDirectory;
                    }
                }
                // The first directory clears every compose flag and ends the scan, so later
                // entries are not examined.
                if (isDirectory) {
                    hasDirectory = true;
                    allowComposeHDR = false;
                    allowComposeFocusStack = false;
                    allowComposeTimelapse = false;
                    break;
                }
                fileType = null;
                if (!isDirectory) {
                    fileType = Setting.detectFileType(url.getLastPathSegment());
                    if (TextUtils.equals("ptp", url.getScheme())) {
                        FileItem fileItem = Setting.fileItemForCachedUrl(url);
                        if (fileItem != null) {
                            fileType = Setting.detectFileType(fileItem.name);
                        }
                    }
                    // Anything other than Picture or Video becomes Zip; only Picture keeps the
                    // compose flags, so a single video or other file in the selection turns off
                    // HDR, timelapse and focus stacking.
                    if (fileType != Setting.FileType.Picture && fileType != Setting.FileType.Video) {
                        fileType = Setting.FileType.Zip;
                    }
                    if (fileType == Setting.FileType.Picture) {
                        // do nothing
                    } else {
                        allowComposeTimelapse = false;
                        allowComposeHDR = false;
                        allowComposeFocusStack = false;
                    }
                }
            }

            ActionItemView itemView = null;
            LinearLayout.LayoutParams params = null;

            // Open needs exactly one entry and no directory.
            if (urls.size() == 1 && !hasDirectory) {
                itemView = new ActionItemView(getContext());
                itemView.setImage(R.drawable.activity_openin);
                itemView.setText(R.string.open);

                itemView.action = ACTION_OPEN;
                itemView.setOnClickListener(onActionItemClickListener);

                params = new LinearLayout.LayoutParams(UiUtils.getPixel(75), UiUtils.getPixel(90));
                layout.addView(itemView, params);
            }

            // Email needs no directories and at most four entries; with five or more it is left
            // out.
            if (!hasDirectory && urls.size() < 5) {
                itemView = new ActionItemView(getContext());
                itemView.setImage(R.drawable.activity_email);
                itemView.setText(R.string.email);

                itemView.action = ACTION_EMAIL;
                itemView.setOnClickListener(onActionItemClickListener);

                params = new LinearLayout.LayoutParams(UiUtils.getPixel(75), UiUtils.getPixel(90));
                layout.addView(itemView, params);
            }

            // Compose actions need at least two entries, all detected as pictures and none a
            // directory.
            if (allowComposeHDR && urls.size() > 1) {
                itemView = new ActionItemView(getContext());
                itemView.setImage(R.drawable.activity_focus_stack);
                itemView.setText("HDR");

                itemView.action = ACTION_COMPOSE_HDR;
                itemView.setOnClickListener(onActionItemClickListener);

                params = new LinearLayout.LayoutParams(UiUtils.getPixel(75), UiUtils.getPixel(90));
                layout.addView(itemView, params);
            }

            if (allowComposeTimelapse && urls.size() > 1) {
                itemView = new ActionItemView(getContext());
                itemView.setImage(R.drawable.activity_focus_stack);
                itemView.setText(R.string.timelapse);

                itemView.action = ACTION_COMPOSE_TIMELAPSE;
                itemView.setOnClickListener(onActionItemClickListener);

                params = new LinearLayout.LayoutParams(UiUtils.getPixel(75), UiUtils.getPixel(90));
                layout.addView(itemView, params);
            }

            //景深合成
            if (allowComposeFocusStack && urls.size() > 1) {
                itemView = new ActionItemView(getContext());
                itemView.setImage(R.drawable.activity_focus_stack);
                itemView.setText(R.string.focus_stacking);

                itemView.action = ACTION_COMPOSE_FOCUS_STACKING;
                itemView.setOnClickListener(onActionItemClickListener);

                params = new LinearLayout.LayoutParams(UiUtils.getPixel(75), UiUtils.getPixel(90));
                layout.addView(itemView, params);
            }
            //降噪合成
            if (allowComposeFocusStack && urls.size() > 1) {
                itemView = new ActionItemView(getContext());
                itemView.setImage(R.drawable.activity_focus_stack);
                itemView.setText(R.string.denoise_mean);

                // Denoise by mean uses the same allowComposeFocusStack condition as focus
                // stacking, so it appears exactly when focus stacking does, and denoise by max
                // below does the same.
                itemView.action = ACTION_COMPOSE_DN_MEAN;
                itemView.setOnClickListener(onActionItemClickListener);

                params = new LinearLayout.LayoutParams(UiUtils.getPixel(75), UiUtils.getPixel(90));
                layout.addView(itemView, params);
            }
            //降噪合成
            if (allowComposeFocusStack && urls.size() > 1) {
                itemView = new ActionItemView(getContext());
                itemView.setImage(R.drawable.activity_focus_stack);
                itemView.setText(R.string.denoise_max);

                itemView.action = ACTION_COMPOSE_DN_MAX;
                itemView.setOnClickListener(onActionItemClickListener);

                params = new LinearLayout.LayoutParams(UiUtils.getPixel(75), UiUtils.getPixel(90));
                layout.addView(itemView, params);
            }

            // Rename is offered for any single entry, whether file or directory.
            if (urls.size() == 1) {
                itemView = new ActionItemView(getContext());
                itemView.setImage(R.drawable.activity_rename);
                itemView.setText(R.string.rename);

                itemView.action = ACTION_RENAME;
                itemView.setOnClickListener(onActionItemClickListener);

                params = new LinearLayout.LayoutParams(UiUtils.getPixel(75), UiUtils.getPixel(90));
                layout.addView(itemView, params);
            }

            if(urls.size() == 1){
            }else {
            }

            if(urls.size() == 1){
            }else {
            }
        }

        /**
         * setFillViewport stretches the row to at least the strip's width; the row wraps its
         * content horizontally, so the strip scrolls once the items are wider than it, and items
         * sit centred vertically.
         */
        private void init() {
            setBackgroundResource(R.drawable.action_view_bg);
            setFillViewport(true);
            setHorizontalFadingEdgeEnabled(false);
            setHorizontalScrollBarEnabled(false);

            layout = new LinearLayout(getContext());
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setPadding(UiUtils.getPixel(8), 0, UiUtils.getPixel(8), 0);
            layout.setGravity(Gravity.CENTER_VERTICAL);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            addView(layout, params);
        }


    }

    /**
     * Receives the action code of the tapped item together with the dialog's urls list as it
     * stands at the moment of the tap.
     */
    public interface OnActionDialogConfirmListener {
        void onActionConfirm(int action, List<Uri> urls);
    }
}

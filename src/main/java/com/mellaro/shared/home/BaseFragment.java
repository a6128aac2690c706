/*
 * Abstract base for fragments shown in the app's single content container: it tracks whether the
 * fragment is resumed and which instance resumed last, builds a navigation bar whose back button
 * names the fragment below on the back stack, and pushes successors onto that stack under their
 * TAG. Subclasses set TAG through hashTag(), which the constructor calls, and supply onEntered.
 * Below the OS level checked by Utils.supportOsVersion, onCreateAnimation decides whether
 * onEntered and onExit run from an animation-end listener or from onResume and onPause, passing
 * the choice through two flags; above it, onResume and onPause always fire them.
 */
package com.mellaro.shared.home;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mellaro.shared.R;
import com.mellaro.shared.common.UiUtils;
import com.mellaro.shared.common.Utils;
import com.mellaro.shared.view.BarButton;

/**
 * Fragment base class
 */
public abstract class BaseFragment extends Fragment {


    /**
     * Set to whichever instance last ran onResume; nothing in this class clears it on pause or
     * destroy.
     */
    public static BaseFragment currentFragment;

    /**
     * Root view of the fragment; initTitle looks up nav_back and nav_title inside it, so a
     * subclass must assign it before calling initTitle.
     */
    protected View fragmentView;
    protected View header;
    public String title;
    /**
     * True only between onResume and onPause.
     */
    protected boolean visible = false;
    protected boolean loading = false;
    /**
     * When true, onCreateAnimation swaps the slide for a zero-length animation.
     */
    public boolean disablePopupAnimation;
    /**
     * Set by onCreateAnimation and read by onResume; true only when no animation listener will
     * call onEntered.
     */
    private boolean fireEnterEvent;
    private boolean fireExitEvent;
    protected RelativeLayout footerContentView;
    /**
     * Replaced by the MD5 of the subclass name in hashTag(String); showNextFragment uses it as
     * both fragment tag and back-stack name, which getPreviousFragmentTitle depends on.
     */
    public String TAG = "BaseFragment";
    protected String LOG_TAG = null;


    /**
     * Runs from the constructor, before subclass field initializers, so an override must not read
     * subclass fields.
     */
    public abstract void hashTag();

    protected boolean mCanSwipeToBack = true;

    public BaseFragment() {
        LOG_TAG = this.getClass().getName();
        hashTag();
    }

    public View GetFragmentView() {
        return fragmentView;
    }

    /**
     * Pops one entry when the back stack has any; with an empty stack this fragment is the root,
     * so the whole activity is finished.
     */
    public void goback() {
        if (this.getFragmentManager().getBackStackEntryCount() > 0) {
            this.getFragmentManager().popBackStack();
        }
        else {
            this.getActivity().finish();
        }
    }

    public abstract void load();

    /**
     * MD5 of a fixed string always gives the same value, so every instance of a subclass shares
     * one TAG; an empty or null hash keeps the default.
     */
    protected void hashTag(String tag) {
        String hash = Utils.MD5(tag);
        if (!TextUtils.isEmpty(hash)) {
            TAG = hash;
        }
    }

    /**
     * Needs fragmentView to contain a BarButton nav_back and a TextView nav_title; if there is no
     * previous title the button keeps its own text.
     */
    protected void initTitle(String title) {
        String previousTitle = getPreviousFragmentTitle();

        BarButton btn_back = (BarButton) fragmentView.findViewById(R.id.nav_back);
        if (!TextUtils.isEmpty(previousTitle)) {
            btn_back.setText(previousTitle);
        }
        btn_back.setMaxWidth(UiUtils.getPixel(120));

        this.title = title;
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goback();
            }
        });

        TextView titleTextView = ((TextView) fragmentView.findViewById(R.id.nav_title));
        titleTextView.setText(title);
        // A marquee scrolls only on a single line and while the view is selected, hence the
        // following three calls; it repeats six times.
        titleTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        titleTextView.setSingleLine(true);
        titleTextView.setMarqueeRepeatLimit(6);
        titleTextView.setSelected(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        visible = false;
        // The counterpart of onResume: without an exit animation nothing else calls onExit.
        if (fireExitEvent || Utils.supportOsVersion(Build.VERSION_CODES.O)) {
            this.onExit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        currentFragment = this;
        visible = true;
        if (fireEnterEvent || Utils.supportOsVersion(Build.VERSION_CODES.O)) {
            this.onEntered();
        }
    }

    protected abstract void onEntered();

    protected void onExit() {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Returning null keeps the platform default, and onResume and onPause then fire the events
        // through the same version check.
        if (Utils.supportOsVersion(Build.VERSION_CODES.O)) {
            return null;
        }
        if (disablePopupAnimation) {
            // A zero-length animation replaces the slide. No listener is attached, so onEntered is
            // not called from here; the flags let onResume and onPause fire the events instead.
            fireEnterEvent = enter;
            fireExitEvent = !enter;
            Animation animation = new Animation() {
            };
            animation.setDuration(0);
            return animation;
        }
        int resourceId = enter ? R.anim.view_slide_enter : R.anim.view_slide_exit;
        // Clears flags left from an earlier transition so onResume or onPause does not fire a
        // second event next to the listener.
        fireEnterEvent = fireExitEvent = false;
        // Zero means the transaction set no custom animation for this direction. For example,
        // HomeWindow adds MainFragment with a plain replace, so nextAnim is 0, fireEnterEvent
        // becomes true and onEntered runs from onResume.
        if (nextAnim == 0) {
            if (enter) {
                fireEnterEvent = true;
            } else {
                fireExitEvent = true;
            }
            return null;
        }
        Animation animation = AnimationUtils.loadAnimation(getContext(), nextAnim);
        if (enter) {
            // onEntered runs only after the enter animation finishes, not when it starts.
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    onEntered();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        } else {
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    onExit();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
        return animation;
    }


    /**
     * Sets the push animations and the pop animations played when the entry is popped, and records
     * fragment.TAG as the back-stack name. The caller must commit the transaction.
     */
    public void showNextFragment(BaseFragment fragment, FragmentTransaction transaction) {
        transaction.setCustomAnimations(R.anim.view_slide_enter, R.anim.view_slide_exit,  R.anim.view_pop_enter, R.anim.view_pop_exit);
        transaction.replace(R.id.tag_view_content, fragment, fragment.TAG);
        transaction.addToBackStack(fragment.TAG);
    }

    public void showNextFragment(BaseFragment fragment) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        showNextFragment(fragment, transaction);
        transaction.commit();
    }

    public void startLoading() {
    }

    public void stopLoading() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * With n entries the top (n-1) is this fragment and n-2 the one below, e.g. n=3 reads entry 1.
     * It assumes that entry's name is the tag of a BaseFragment still held by the manager, as
     * showNextFragment arranges. With one entry or none, the fragment below is the root added
     * without the back stack, so the home string is returned; a detached fragment gets the back
     * string.
     */
    public String getPreviousFragmentTitle() {
        FragmentManager fragmentManager = getFragmentManager();
        if (null == fragmentManager) {
            return UiUtils.getString(R.string.back);
        }

        int index = fragmentManager.getBackStackEntryCount();
        if (index > 1) {
            String previousTag = fragmentManager.getBackStackEntryAt(index - 2).getName();
            BaseFragment fragment = (BaseFragment) fragmentManager.findFragmentByTag(previousTag);
            return fragment.title;
        }
        else {
            return getResources().getString(R.string.home);
        }
    }

    /**
     * Defaults to true through mCanSwipeToBack; subclasses clear the field to opt out.
     */
    public boolean canSwipeToBack() {
        return this.mCanSwipeToBack ;
    }

}

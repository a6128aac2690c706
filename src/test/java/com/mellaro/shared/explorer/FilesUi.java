package com.mellaro.shared.explorer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mellaro.mobiledslr.AppHost;
import com.mellaro.shared.dialog.MessageDialog;
import com.mellaro.shared.home.BaseFragment;
import com.mellaro.shared.view.BarButton;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** What the file tests do with the screens: find views by text or kind and tap them with a finger. */
final class FilesUi {
    private FilesUi() {
    }

    /** The screen on top (the fragment that last resumed in the content area). */
    static BaseFragment screen() {
        return BaseFragment.currentFragment;
    }

    static <T extends View> List<T> views(View root, Class<T> kind) {
        List<T> out = new ArrayList<>();
        collect(root, kind, out);
        return out;
    }

    private static <T extends View> void collect(View v, Class<T> kind, List<T> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (kind.isInstance(v)) out.add(kind.cast(v));
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), kind, out);
        }
    }

    static TextView text(View root, String text) {
        for (TextView t : views(root, TextView.class)) {
            if (t.isShown() && text.equals(t.getText().toString())) return t;
        }
        return null;
    }

    /** A finger down and up on the middle of v, sent through its window as the screen would. */
    static void touch(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, y, 0);
        v.getRootView().dispatchTouchEvent(down);
        v.getRootView().dispatchTouchEvent(up);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(120)); // a list confirms a tap after its timeouts
    }

    /** Taps the shown text under root. */
    static void tap(View root, String text) {
        TextView t = text(root, text);
        assertTrue("nothing shows \"" + text + "\": " + AppHost.texts(root), t != null);
        touch(t);
    }

    /** The text in the screen's list, scrolling the list until it shows; null if no row has it. */
    static TextView find(View root, String text) {
        TextView t = text(root, text);
        for (AbsListView list : views(root, AbsListView.class)) {
            for (int i = 0; t == null && i < list.getCount(); i++) {
                list.setSelection(i);
                AppHost.run(30);
                t = text(list, text);
            }
        }
        return t;
    }

    /** Taps the row (or cell) of the screen's list that shows text. */
    static void row(View root, String text) {
        TextView t = null;
        for (AbsListView list : views(root, AbsListView.class)) {
            t = t != null ? t : text(list, text);
        }
        t = t != null ? t : find(root, text);
        assertTrue("no row shows \"" + text + "\": " + AppHost.texts(root), t != null);
        touch(t);
    }

    /** Waits until root shows text. */
    static void shows(View root, String text) {
        assertTrue("\"" + text + "\" never showed: " + AppHost.texts(root),
                AppHost.waitFor(() -> text(root, text) != null, 8000));
    }

    /** The names the file list shows, in order. */
    static List<String> names(View root) {
        List<String> out = new ArrayList<>();
        for (TextView t : views(views(root, SwipeGridView.class).get(0), TextView.class)) {
            if (t.getId() == com.mellaro.shared.R.id.cell_label_title) out.add(t.getText().toString());
        }
        return out;
    }

    /** The tool bar (or nav bar) button of the screen with this BarButton.id or view id. */
    static BarButton bar(View root, int id) {
        for (BarButton b : views(root, BarButton.class)) {
            if (b.id == id || b.getId() == id) return b;
        }
        throw new AssertionError("no bar button " + id);
    }

    /** The shown dialog of this kind, once it is up. */
    static <T extends MessageDialog> T dialog(FragmentActivity activity, Class<T> kind) {
        final Object[] found = new Object[1];
        AppHost.waitFor(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (f.getClass() == kind && f.getView() != null && f.getView().isShown()) {
                    found[0] = f;
                    return true;
                }
            }
            return false;
        }, 5000);
        assertTrue("no " + kind.getSimpleName() + " shows", found[0] != null);
        return kind.cast(found[0]);
    }

    /** Types into the dialog's input and taps its OK. */
    static void enter(MessageDialog dialog, String text) {
        views(dialog.getView(), EditText.class).get(0).setText(text);
        tap(dialog.getView(), "OK");
    }

    /** Every text that dialogs of this kind show from now on, in order, changes included. */
    static List<String> watch(FragmentActivity activity, Class<? extends MessageDialog> kind) {
        List<String> seen = new ArrayList<>();
        activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(
                new FragmentManager.FragmentLifecycleCallbacks() {
                    @Override
                    public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle state) {
                        if (f.getClass() != kind) return;
                        for (TextView t : views(v, TextView.class)) {
                            seen.add(t.getText().toString());
                            t.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                }

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {
                                    seen.add(s.toString());
                                }

                                @Override
                                public void afterTextChanged(Editable s) {
                                }
                            });
                        }
                    }
                }, false);
        return seen;
    }

    /** The last popup window shown (the share popup). */
    static View popup() {
        PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return w.getContentView();
    }
}

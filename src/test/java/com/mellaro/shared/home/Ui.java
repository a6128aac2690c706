package com.mellaro.shared.home;

import android.app.Activity;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mellaro.mobiledslr.AppHost;
import com.mellaro.shared.R;
import com.mellaro.shared.view.MenuButton;

import java.lang.reflect.Field;

/** What the home tests do on screen: find views in the window and tap them as a finger would. */
final class Ui {
    private Ui() {
    }

    /** A finger down and up at the middle of view, dispatched through its window. */
    static void tap(View view) {
        if (view.getWidth() == 0 && !AppHost.waitFor(() -> view.getWidth() > 0, 2000) || !view.isAttachedToWindow()) {
            throw new AssertionError("not on screen: " + view);
        }
        // scrolled into sight first, as a user would (e.g. the lower menu entries)
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        int[] xy = new int[2];
        view.getLocationInWindow(xy);
        tapAt(view.getRootView(), xy[0] + view.getWidth() / 2f, xy[1] + view.getHeight() / 2f);
    }

    /** A finger down and up at x, y of the window that root is the top of. */
    static void tapAt(View root, float x, float y) {
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, x, y, 0));
        AppHost.idle();
    }

    /**
     * A pull-to-refresh on layout: the listener the app set, called as the layout does at the end of
     * a pull (its own spinner animation, which would call it, does not run without a drawn screen).
     */
    static void pull(SwipeRefreshLayout layout) {
        Ui.<SwipeRefreshLayout.OnRefreshListener>field(layout, SwipeRefreshLayout.class, "mListener").onRefresh();
        AppHost.idle();
    }

    /** The screen shown in the window's content (the top fragment). */
    static Fragment screen(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.tag_view_content);
    }

    /** The first shown view of that class in the activity's window. */
    static <T extends View> T find(Activity activity, Class<T> type) {
        return find(activity.getWindow().getDecorView(), type, null);
    }

    /** The shown MenuButton labelled text under root. */
    static MenuButton button(View root, String text) {
        return find(root, MenuButton.class, text);
    }

    /** The shown TextView (or MenuButton) under root with that text. */
    static View text(View root, String text) {
        return find(root, View.class, text);
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, Class<T> type, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (type.isInstance(view) && (text == null || text.equals(label(view)))) {
            return (T) view;
        }
        if (view instanceof ViewGroup && !(view instanceof MenuButton)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String label(View view) {
        if (view instanceof MenuButton) {
            return ((MenuButton) view).getTextView().getText().toString();
        }
        return view instanceof TextView ? ((TextView) view).getText().toString() : null;
    }

    /** A private field of a view the code keeps (e.g. MainView's indicators). */
    static <T> T field(Object owner, String name) {
        return field(owner, owner.getClass(), name);
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}

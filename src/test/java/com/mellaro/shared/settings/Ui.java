package com.mellaro.shared.settings;

import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mellaro.mobiledslr.AppHost;
import com.mellaro.mobiledslr.MainActivity;
import com.mellaro.shared.R;
import com.mellaro.shared.dialog.MessageDialog;
import com.mellaro.shared.view.BarButton;
import com.mellaro.shared.view.MenuButton;

import java.util.List;

/** A user's hands on the settings screens: what is on top, taps, dialogs' buttons. */
final class Ui {
    private Ui() {
    }

    static MainActivity activity;

    static FragmentManager fm() {
        return activity.getSupportFragmentManager();
    }

    /** The screen shown in the content frame. */
    static Fragment screen() {
        return fm().findFragmentById(R.id.tag_view_content);
    }

    static View find(int id) {
        return screen().getView().findViewById(id);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Taps a view and lets the main looper run what the tap started. */
    static void tap(View v) {
        if (v instanceof MenuButton || v instanceof BarButton) {
            touch(v); // these click on the finger's lift, not through performClick
        } else {
            v.performClick();
            AppHost.run(50);
        }
    }

    private static void touch(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        AppHost.run(50);
    }

    static void tap(int id) {
        tap(find(id));
    }

    /** Touches the home tile with this label. */
    static void tapTile(String label) {
        touch(tile(activity.getWindow().getDecorView(), label));
    }

    private static MenuButton tile(View v, String label) {
        if (v instanceof MenuButton && label.contentEquals(((MenuButton) v).getTextView().getText())) {
            return (MenuButton) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                MenuButton b = tile(((ViewGroup) v).getChildAt(i), label);
                if (b != null) return b;
            }
        }
        return null;
    }

    /** From the home screen: the Settings tile, then the row with this id. */
    static void openSettingsRow(int rowId) {
        home();
        tapTile("Settings");
        tap(rowId);
    }

    /** Back to the home screen (Home in the sliding menu pops the whole back stack). */
    static void home() {
        closeDialogs();
        fm().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        AppHost.run(50);
    }

    /** The shown dialog with this tag, waiting for it up to ms; null if none came. */
    @SuppressWarnings("unchecked")
    static <T extends MessageDialog> T dialog(String tag, long ms) {
        Object[] found = new Object[1];
        AppHost.waitFor(() -> {
            Fragment f = fm().findFragmentByTag(tag);
            found[0] = f instanceof MessageDialog && f.isAdded() && !f.isRemoving() && f.getView() != null ? f : null;
            return found[0] != null;
        }, ms);
        return (T) found[0];
    }

    static String message(MessageDialog d) {
        return text(d.getView(), R.id.dlg_message);
    }

    static void ok(MessageDialog d) {
        tap(d.getView().findViewById(R.id.dlg_ok));
    }

    static void cancel(MessageDialog d) {
        tap(d.getView().findViewById(R.id.dlg_cancel));
    }

    /** Dialogs left up by a countdown a user would sit through: they go when time has passed. */
    static void closeDialogs() {
        List<Fragment> all = fm().getFragments();
        for (Fragment f : all) {
            if (f instanceof DialogFragment && f.isAdded()) {
                ((DialogFragment) f).dismissAllowingStateLoss();
            }
        }
        AppHost.run(20);
    }
}

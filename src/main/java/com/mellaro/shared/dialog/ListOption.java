/*
 * Holds one entry of an option list: its id, title, selected flag, icon resource and a listener
 * that receives the id. The constructor leaves iconResId at 0.
 */
package com.mellaro.shared.dialog;

public class ListOption {
    public int id;
    public String title;
    public boolean selected;
    public int iconResId;
    public OnOptionListener listener;

    public interface OnOptionListener {
        public void optionSelected(int optionId);
    }

    public ListOption(int optionId, String title, boolean selected, OnOptionListener listener) {
        this.id = optionId;
        this.title = title;
        this.selected = selected;
        this.listener = listener;
    }
}

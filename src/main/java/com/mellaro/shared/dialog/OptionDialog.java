/*
 * Shows a list of options with selection marks and hands the chosen ones back when the confirm
 * button is pressed. setItems fills the shared options list, and initContentView builds the view
 * from the inherited title, message, icon and button settings. It also sizes the list and attaches
 * an adapter that draws each row from the options' selected flags. Row taps flip those flags in
 * place, and the view's icons are updated to match. In single-choice mode exactly one option stays
 * selected, because setItems marks the first option when none is and a tap never clears the last
 * one.
 */
package com.mellaro.shared.dialog;

import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mellaro.shared.R;
import com.mellaro.shared.view.DialogButton;

import java.util.ArrayList;
import java.util.List;

public class OptionDialog extends MessageDialog {
    /**
     * Shared by setItems, the adapter, the tap handler and the confirm listener. The selected
     * flags on these options are the only record of the current choice.
     */
    private List<ListOption> options = new ArrayList<>();
    private OptionAdapter adapter;

    /**
     * Copies the references rather than the options, so marking the first option selected also
     * changes the caller's object. Must run before initContentView, which sizes the list from
     * options.size().
     */
    public void setItems(List<ListOption> items) {
        this.options.clear();
        this.options.addAll(items);
        // make sure at least one option is selected
        boolean hasSelectedItem = false;
        for (ListOption op : options) {
            if (op.selected) {
                hasSelectedItem = true;
                break;
            }
        }
        // An empty list is left as it is. For a list where no option is selected, option 0 becomes
        // selected, so confirming in single mode always returns one option.
        if (!hasSelectedItem && options.size() > 0) {
            options.get(0).selected = true;
        }
    }

    protected ListView dlg_list;

    /**
     * Read on every tap: false means radio-like single choice, true lets each row toggle on and
     * off independently.
     */
    public boolean multipleOptions = false;

    @Override
    protected View initContentView(LayoutInflater layoutInflater) {
        View view = layoutInflater.inflate(R.layout.dialog_list, null);
        dlg_icon = (ImageView) view.findViewById(R.id.dlg_icon);
        dlg_title = (TextView) view.findViewById(R.id.dlg_title);
        dlg_message = (TextView) view.findViewById(R.id.dlg_message);
        button_border = view.findViewById(R.id.dlg_border2);
        dlg_cancel = (DialogButton) view.findViewById(R.id.dlg_cancel);
        dlg_confirm = (DialogButton) view.findViewById(R.id.dlg_ok);
        dlg_button_panel = view.findViewById(R.id.dlg_button_panel);


        dlg_list = (ListView) view.findViewById(R.id.dlg_list);

        // Resource ids of zero or below mean "no icon", and the image view is removed from the
        // layout.
        if (iconResId > 0) {
            dlg_icon.setImageResource(iconResId);
        } else {
            dlg_icon.setVisibility(View.GONE);
        }

        dlg_title.setText(title);
        if (TextUtils.isEmpty(title)) {
            dlg_title.setVisibility(View.GONE);
        }

        dlg_message.setText(message);
        if (TextUtils.isEmpty(message)) {
            dlg_message.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(cancelButtonText)) {
            dlg_cancel.setText(cancelButtonText);
        }
        if (!TextUtils.isEmpty(confirmButtonText)) {
            dlg_confirm.setText(confirmButtonText);
        }

        // With both buttons hidden the whole panel goes. With only one hidden, the divider between
        // them goes too. When confirm is hidden, cancel gets match-parent params so it fills the
        // panel.
        if (cancelButtonHidden && confirmButtonHidden) {
            dlg_button_panel.setVisibility(View.GONE);
        } else {
            if (cancelButtonHidden) {
                dlg_cancel.setVisibility(View.GONE);
                button_border.setVisibility(View.GONE);
            }
            if (confirmButtonHidden) {
                dlg_confirm.setVisibility(View.GONE);
                button_border.setVisibility(View.GONE);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                dlg_cancel.setLayoutParams(params);
            }
        }

        dlg_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OptionDialog.this.onCancel();
                OptionDialog.this.dismiss();
            }
        });

        // Walks the options in list order. Each selected option with a listener gets its id passed
        // to optionSelected, then the whole selected list goes to onConfirm before the dialog
        // closes.
        dlg_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<ListOption> selected = new ArrayList<>();
                for (ListOption op : options) {
                    if (op.selected) {
                        selected.add(op);
                        if (op.listener!=null) {
                            op.listener.optionSelected(op.id);
                        }
                    }
                }
                OptionDialog.this.onConfirm(selected);
                OptionDialog.this.dismiss();
            }
        });

        DisplayMetrics dm = getResources().getDisplayMetrics();
        WindowManager wm = getActivity().getWindowManager();
        Point point = new Point();

        wm.getDefaultDisplay().getSize(point);
        // number of rows that fit on screen
        int optionListHeight = (int) ((int) (point.y - dm.scaledDensity * 175) / (50 * dm.scaledDensity));
        // Fewer options than fit means the list is exactly as tall as its rows: 5 options at scale
        // 3 give 750 px. Otherwise it is capped at the fitting row count and scrolls.
        if (optionListHeight > options.size()) {
            ViewGroup.LayoutParams params = dlg_list.getLayoutParams();
            params.height = (int) (50 * dm.scaledDensity * options.size());
            dlg_list.setLayoutParams(params);
        } else {
            ViewGroup.LayoutParams params = dlg_list.getLayoutParams();
            params.height = (int) (50 * dm.scaledDensity * optionListHeight);
            dlg_list.setLayoutParams(params);
        }
        adapter = new OptionAdapter(getContext());
        dlg_list.setAdapter(adapter);
        // Taps are handled by position into options, since the adapter's getItem returns null and
        // getItemId returns 0.
        dlg_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onItemSelected(view, position);
            }
        });

        return view;
    }

    /**
     * Draws rows straight from the outer options list, so any change to the selected flags shows
     * up the next time a row is bound.
     */
    private class OptionAdapter extends BaseAdapter {
        private Context mContext;
        private LayoutInflater mLayoutInflater;

        public OptionAdapter(Context context) {
            mContext = context;
            mLayoutInflater = LayoutInflater.from(mContext);
        }

        @Override
        public int getCount() {
            return options.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates and caches the child views only for new rows. Recycled rows reuse the
            // holder stored in their tag.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.list_item_option, null);
                ViewHolder holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.list_item_icon);
                holder.title = (TextView) convertView.findViewById(R.id.list_item_title);
                holder.icon2 = (ImageView) convertView.findViewById(R.id.list_item_option_icon);
                convertView.setTag(holder);
            }

            // set row height
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // Matches the 50-unit row height used when the list height was computed.
            convertView.setMinimumHeight((int)(50 * dm.scaledDensity));

            ViewHolder holder = (ViewHolder) convertView.getTag();
            holder.index = position;
            ListOption op = options.get(position);
            if (op.selected) {
                holder.icon.setImageResource(R.drawable.dialog_option_on);
            } else {
                holder.icon.setImageResource(R.drawable.dialog_option_off);
            }
            holder.title.setText(op.title);

            // Non-positive ids clear the second image, so a recycled row does not keep the
            // previous option's icon.
            if (op.iconResId > 0) {
                holder.icon2.setImageResource(op.iconResId);
            } else {
                holder.icon2.setImageDrawable(null);
            }

            return convertView;
        }
    }

    private class ViewHolder {
        int index;
        ImageView icon;
        ImageView icon2;
        TextView title;
    }

    /**
     * Updates both the model and the tapped row's icon directly instead of notifying the adapter.
     */
    private void onItemSelected(View itemView, int position) {
        ListOption op = options.get(position);
        // In single mode, tapping the row that is already selected does nothing, so the choice can
        // never drop to none.
        if (!multipleOptions && op.selected) {
            return;
        }

        op.selected = !op.selected;
        ViewHolder holder = (ViewHolder) itemView.getTag();
        if (op.selected) {
            holder.icon.setImageResource(R.drawable.dialog_option_on);
        } else {
            holder.icon.setImageResource(R.drawable.dialog_option_off);
        }

        // Clears every other flag, then resets icons only on the rows currently attached to the
        // list. Rows scrolled out of view pick up the cleared state when getView binds them again.
        if (!multipleOptions) {
            int count = options.size();
            for (int i=0; i<count; i++) {
                ListOption otherOption = options.get(i);
                if (otherOption == op) {
                    continue;
                }
                otherOption.selected = false;
            }

            int childCount = dlg_list.getChildCount();
            for (int i=0; i<childCount; i++) {
                View child = dlg_list.getChildAt(i);
                if (child == itemView) {
                    continue;
                }
                ViewHolder childHolder = (ViewHolder) child.getTag();
                childHolder.icon.setImageResource(R.drawable.dialog_option_off);
            }
        }
    }
}

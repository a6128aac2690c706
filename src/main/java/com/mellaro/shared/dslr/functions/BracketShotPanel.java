/*
 * Builds a bracketing settings panel for a connected camera: a centered list shows the bracketing
 * type, step and count held in a DSLRIntervalometerItem, and tapping a row slides in an edit page
 * for that value. load queues a property read through DSLRClient, and updateCameraMode turns the
 * single returned property into cameraType, which decides how many rows the main list and the type
 * page show and which bracket types can be picked. onTableViewSelected and pushBack run paired 200
 * ms slide animations that swap the list and an edit page inside _contentView, and canShoot is
 * false while a page is open. The edit pages write straight into item as the user picks or types,
 * so there is no separate save step.
 */
package com.mellaro.shared.dslr.functions;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellaro.shared.R;
import com.mellaro.shared.common.UiUtils;
import com.mellaro.shared.dialog.MessageDialog;
import com.mellaro.shared.dslr.core.CameraInfo;
import com.mellaro.shared.dslr.core.CommandItem;
import com.mellaro.shared.dslr.core.DSLRClient;
import com.mellaro.shared.dslr.core.DSLRIntervalometerItem;
import com.mellaro.shared.dslr.core.OnCommandExecutedListener;
import com.mellaro.shared.dslr.core.PropertyInfo;
import com.mellaro.shared.home.BaseFragment;
import com.mellaro.shared.view.BarButton;
import com.mellaro.shared.view.tableview.TableView;
import com.mellaro.shared.view.tableview.TableViewAdapter;

import java.util.List;

/**
 * Serves as the TableViewAdapter of its own main list, so the row count, row views and taps of
 * _listView all come from the methods below.
 */
public class BracketShotPanel extends FunctionBasePanel implements TableViewAdapter {

	/**
	 * Settings shared by the main list and every edit page; each page writes into it directly and
	 * the main list reads from it when building rows.
	 */
	public DSLRIntervalometerItem item = null;

	private TableView _listView;
	private FrameLayout _contentView;
	private FrameLayout _subview;

	/**
	 * False while an edit page is open or when updateCameraMode finds no usable mode; set true
	 * again when pushBack finishes or a usable mode is read.
	 */
	public boolean canShoot = false;
	private int cameraType = 0;		// 0表明该模式无法进行包围拍摄，1表明可选快门/ISO包围，2表明可选EV/ISO包围，3表明可选EV/快门/ISO包围

	@Override
	public int numberRowsInSection(TableView tableView, int section) {
		// Rows are type, step and count in that order, so modes 1 and 2 show only type and step
		// and the count row appears only in mode 3; mode 0 leaves the list empty until
		// updateCameraMode sets a mode and reloads.
		if (cameraType == 0) {
			return 0;
		}else if (cameraType == 3){
			return 3;
		}else {
			return 2;
		}
	}

	public BracketShotPanel(@NonNull Context context) {
		super(context);
		canShoot = true;
		item = new DSLRIntervalometerItem();
		// Count, step and shots start at 1; bracketType is set later, either by updateCameraMode
		// or by the type page.
		item.bracketCount = 1;
		item.bracketStep = 1;
		item.shots = 1;

		// _listView is at first the only child of _contentView; an edit page is added beside it
		// during a swap, which is why onMeasure sizes at most two children.
		_contentView = new FrameLayout(context);
		_listView = new TableView(context);
		_listView.setAdapter(this);
		_contentView.addView(_listView);

		addView(_contentView);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);

		// With a measured height of 800 and getPixel(40) returning 40, the content gets 800 - 80 =
		// 720; only on a small screen where getPixel(320) is more than the whole height does the
		// pad shrink to getPixel(10).
		int vpad = UiUtils.getPixel(40);
		int dheight = UiUtils.getPixel(320);
		if (UiUtils.isSmallScreen() && dheight > height) {
			vpad = UiUtils.getPixel(10);
		}
		height = height - vpad * 2;

		_contentView.measure(MeasureSpec.makeMeasureSpec(UiUtils.getPixel(320), MeasureSpec.EXACTLY),
			MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		// The list and an edit page get the same size as _contentView so they can slide over one
		// another during the swap animations.
		if(_contentView.getChildCount() > 0) {
			_contentView.getChildAt(0).measure(MeasureSpec.makeMeasureSpec(UiUtils.getPixel(320), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
		if(_contentView.getChildCount() > 1) {
			_contentView.getChildAt(1).measure(MeasureSpec.makeMeasureSpec(UiUtils.getPixel(320), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		int width = r - l;
		int dwidth = UiUtils.getPixel(320);
		int vpad = UiUtils.getPixel(40);
		if (UiUtils.isSmallScreen() && UiUtils.getPixel(320) > b - t) {
			vpad = UiUtils.getPixel(10);
		}

		// Centers the fixed-width content horizontally: width 1080 with dwidth 960 gives left =
		// 60; vpad is worked out as in onMeasure so the top offset matches the height taken off
		// there.
		int left = (width - dwidth) / 2;
		UiUtils.layoutView(_contentView, left, vpad, _contentView.getMeasuredWidth(), _contentView.getMeasuredHeight());
		if(_contentView.getChildCount() > 0) {
			_contentView.getChildAt(0);
		}
		if(_contentView.getChildCount() > 1) {
			_contentView.getChildAt(1);
		}
	}

	@Override
	public View getSectionView(TableView tableView, int section) {
		return null;
	}

	@Override
	public int numberOfSections(TableView tableView) {
		return 1;
	}

	@Override
	public int heightOfSection(TableView tableView, int section) {
		return 0;
	}

	@Override
	public int heightOfRowInSection(TableView tableView, int section, int row)
	{
		return UiUtils.getPixel(44);
	}

	@Override
	public View getRowView(TableView tableView, int section, int row) {
		InfoCell cell = new InfoCell(getContext());
		// Each row is built fresh on every call; bracketType values 0 to 3 show off, EV, shutter
		// speed and ISO, and any other value leaves the value text empty.
		if(row == 0) {
			cell.text_title.setText(R.string.bracketing_type);
			if (item.bracketType == 0 ) cell.text_value.setText(R.string.off);
			if (item.bracketType == 1 ) cell.text_value.setText(R.string.ev);
			if (item.bracketType == 2 ) cell.text_value.setText(R.string.shutter_speed);
			if (item.bracketType == 3 ) cell.text_value.setText(R.string.iso);
		}
		if(row == 1) {
			cell.text_title.setText(R.string.bracketing_step);
			cell.text_value.setText(String.format("%d", item.bracketStep));
		}
		if(row == 2) {
			cell.text_title.setText(R.string.bracketing_count);
			cell.text_value.setText(String.format("%d", item.bracketCount));
		}
		return cell;
	}

	@Override
	public void onTableViewSelected(TableView tableView, int section, int row) {
		// The page is kept in _subview so pushBack and the animators can reach it; a row outside 0
		// to 2 with no page open returns at the null check.
		if(row == 0) {
			_subview = new BracketTypeView(getContext());
		}
		if(row == 1) {
			_subview = new BracketStepView(getContext());
		}
		if(row == 2) {
			_subview = new BracketCountView(getContext());
		}
		if(_subview == null) return;
		canShoot = false;

		// The page is measured and laid out by hand at the content size because the animation
		// starts right away, before a normal layout pass would size it.
		_contentView.addView(_subview);
		int width = _contentView.getMeasuredWidth();
		int height = _contentView.getMeasuredHeight();
		_subview.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
			MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		_subview.layout(0, 0, width, height);
		// The page starts just off the right edge and both views move left by the same width: with
		// width 960 the list goes from 0 to -960 while the page goes from 960 to 0.
		_subview.setX(width);
		ValueAnimator va1 = ValueAnimator.ofFloat(0, -width).setDuration(200);
		ValueAnimator va2 = ValueAnimator.ofFloat(width, 0).setDuration(200);
		va1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float value = (float) animation.getAnimatedValue();
				_listView.setX(value);
			}
		});
		va2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float value = (float) animation.getAnimatedValue();
				// Guards against _subview having been cleared by the end of a pushBack animation.
				if(_subview != null) {
					_subview.setX(value);
				}
			}
		});
		AnimatorSet set = new AnimatorSet().setDuration(200);
		set.playTogether(va1, va2);
		set.setInterpolator(new DecelerateInterpolator());
		set.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// The list is detached only once the slide ends; pushBack treats a list with no
				// parent as the sign that a page is fully shown.
				_contentView.removeView(_listView);
				_contentView.requestLayout();
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}
		});
		set.start();
	}

	/**
	 * Reverses onTableViewSelected. It returns at once while the list is still attached, which
	 * covers both no page being open and a push animation still running, so an early back tap does
	 * nothing.
	 */
	public void pushBack() {
		if (_listView.getParent() != null) {
			return;
		}
		_contentView.addView(_listView);
		int width = _contentView.getMeasuredWidth();
		int height = _contentView.getMeasuredHeight();
		_listView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
			MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		// Sized by hand like the page in onTableViewSelected, then placed one width off the left
		// edge so va1 can slide it from -width back to 0.
		_listView.layout(0, 0, width, height);
		_listView.setX(-width);

		ValueAnimator va1 = ValueAnimator.ofFloat(-width, 0).setDuration(200);
		ValueAnimator va2 = ValueAnimator.ofFloat(0, width).setDuration(200);
		va1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float value = (float) animation.getAnimatedValue();
				_listView.setX(value);
			}
		});
		va2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				if(_subview == null) return;
				float value = (float) animation.getAnimatedValue();
				_subview.setX(value);
			}
		});
		AnimatorSet set = new AnimatorSet().setDuration(200);
		set.playTogether(va1, va2);
		set.setInterpolator(new DecelerateInterpolator());
		set.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// The page is removed and _subview cleared only at the end so va2 can move it for
				// the whole slide; canShoot comes back here, not at the back tap.
				_contentView.removeView(_subview);
				_subview = null;
				_contentView.requestLayout();
				canShoot = true;
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}
		});
		set.start();
	}

	/**
	 * Returns true in every case, without reading item or canShoot.
	 */
	public boolean shoot() {
		return true;
	}

	/**
	 * Row view of the main list: a bold title right-aligned in the left half and the value
	 * left-aligned in the right half.
	 */
	private class InfoCell extends FrameLayout {
		public TextView text_title = new TextView(getContext());
		public TextView text_value = new TextView(getContext());

		public InfoCell(@NonNull Context context) {
			super(context);
			text_title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			text_value.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			text_title.setTextColor(UiUtils.getColor(R.color.textWhite));
			text_value.setTextColor(UiUtils.getColor(R.color.textWhite));
			text_title.setTypeface(Typeface.DEFAULT_BOLD);
			text_title.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			text_value.setGravity(Gravity.CENTER_VERTICAL);
			addView(text_title);
			addView(text_value);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);
			setMeasuredDimension(width, height);
			// Each label is half the width less getPixel(10), leaving a gap across the middle: a
			// 600-wide cell with getPixel(10) = 10 gives two 290-wide labels.
			text_title.measure(MeasureSpec.makeMeasureSpec(width / 2 - UiUtils.getPixel(10), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			text_value.measure(MeasureSpec.makeMeasureSpec(width / 2 - UiUtils.getPixel(10), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			super.onLayout(changed, l, t, r, b);
			int width = text_title.getMeasuredWidth();
			int height = text_title.getMeasuredHeight();
			UiUtils.layoutView(text_title, 0, 0, width, height);
			width = text_value.getMeasuredWidth();
			height = text_value.getMeasuredHeight();
			// The value starts getPixel(10) past the midpoint, x = 310 in the 600-wide example,
			// mirroring the title that ends at 290.
			UiUtils.layoutView(text_value, (r - l) / 2 + UiUtils.getPixel(10), 0, width, height);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Unregisters this panel as a target with CommandItem; load passes this same object as the
		// target of the command it queues.
		CommandItem.removeTarget(this);
	}

	/**
	 * Edit page listing the bracket types the current cameraType allows, with a check mark on the
	 * one held in item.bracketType.
	 */
	private class BracketTypeView extends FrameLayout implements TableViewAdapter{

		private BarButton btnBack = new BarButton(getContext());
		private TextView textTitle = new TextView(getContext());
		private TableView tableView = new TableView(getContext());
		public int _step;
		public int _row;

		@Override
		public int numberOfSections(TableView tableView) {
			return 1;
		}

		@Override
		public View getSectionView(TableView tableView, int section) {
			return null;
		}

		@Override
		public int numberRowsInSection(TableView tableView, int section) {
			// Same counts as the main list, but here each row is a type choice: mode 3 offers
			// three, modes 1 and 2 two each.
			if (cameraType == 0){
				return 0;
			}else if (cameraType == 3){
				return 3;
			}else {
				return 2;
			}
		}

		@Override
		public int heightOfSection(TableView tableView, int section) {
			return 0;
		}

		@Override
		public int heightOfRowInSection(TableView tableView, int section, int row) {
			return UiUtils.getPixel(44);
		}

		@Override
		public View getRowView(TableView tableView, int section, int row) {
			CheckedView cell = new CheckedView(getContext());
			// Row index maps to a type by mode: mode 1 rows are shutter speed (2) and ISO (3),
			// mode 2 rows are EV (1) and ISO (3), mode 3 rows are EV, shutter speed and ISO (1, 2,
			// 3); onTableViewSelected uses the same mapping.
			if (cameraType == 1){
				if (row == 0){
					cell._textView.setText(R.string.shutter_speed);
					cell.setChecked(item.bracketType == 2);
				}
				if (row == 1){
					cell._textView.setText(R.string.iso);
					cell.setChecked(item.bracketType == 3);
				}
			}
			if (cameraType == 2){
				if (row == 0){
					cell._textView.setText(R.string.ev);
					cell.setChecked(item.bracketType == 1);
				}
				if (row == 1){
					cell._textView.setText(R.string.iso);
					cell.setChecked(item.bracketType == 3);
				}
			}
			if (cameraType == 3){
				if (row == 0){
					cell._textView.setText(R.string.ev);
					cell.setChecked(item.bracketType == 1);
				}
				if (row == 1){
					cell._textView.setText(R.string.shutter_speed);
					cell.setChecked(item.bracketType == 2);
				}
				if (row == 2){
					cell._textView.setText(R.string.iso);
					cell.setChecked(item.bracketType == 3);
				}
			}
			return cell;
		}

		@Override
		public void onTableViewSelected(TableView tableView, int section, int row) {
			// The choice is written into item before pushBack, so it stays even though this page
			// is dropped when the slide ends.
			if (cameraType == 1){
				if (row == 0){
					item.bracketType = 2;
				}
				if (row == 1){
					item.bracketType = 3;
				}
			}
			if (cameraType == 2){
				if (row == 0){
					item.bracketType = 1;
				}
				if (row == 1){
					item.bracketType = 3;
				}
			}
			if (cameraType == 3){
				if (row == 0){
					item.bracketType = 1;
				}
				if (row == 1){
					item.bracketType = 2;
				}
				if (row == 2){
					item.bracketType = 3;
				}
			}
			pushBack();
		}

		public BracketTypeView(@NonNull Context context) {
			super(context);
			tableView.setAdapter(this);
			addView(btnBack);
			addView(textTitle);
			addView(tableView);
			btnBack.setImage(R.drawable.nav_back);
			textTitle.setText(R.string.bracketing_type);
			textTitle.setTextColor(UiUtils.getColor(R.color.white));
			textTitle.setGravity(Gravity.CENTER);
			btnBack.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					pushBack();
				}
			});
			load();
		}

		private void load() {
			_listView.reloadData();
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);
			setMeasuredDimension(width, height);
			// The back button takes its own size, the title fills a 44-high header less
			// getPixel(46) on each side, and the table is getPixel(32) narrower and getPixel(57)
			// shorter than the page.
			btnBack.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
			textTitle.measure(MeasureSpec.makeMeasureSpec(width - UiUtils.getPixel(46) * 2, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(UiUtils.getPixel(44), MeasureSpec.EXACTLY));
			tableView.measure(MeasureSpec.makeMeasureSpec(width - UiUtils.getPixel(32), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height - UiUtils.getPixel(57), MeasureSpec.EXACTLY));
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			super.onLayout(changed, left, top, right, bottom);
			int width = btnBack.getMeasuredWidth();
			int height = btnBack.getMeasuredHeight();
			// Button and title are centered on y = getPixel(22), the middle of the header; the
			// table is centered and pinned to the bottom, so a 960-wide page with getPixel(32) =
			// 32 puts the 928-wide table at x = 16.
			UiUtils.layoutView(btnBack, UiUtils.getPixel(16), UiUtils.getPixel(22) - height / 2, width, height);
			width = textTitle.getMeasuredWidth();
			height = textTitle.getMeasuredHeight();
			UiUtils.layoutView(textTitle, (right - left - width) / 2, UiUtils.getPixel(22) - height / 2, width, height);
			width = tableView.getMeasuredWidth();
			height = tableView.getMeasuredHeight();
			UiUtils.layoutView(tableView, (right - left - width) / 2, bottom - top - height, width, height);
		}
	}

	/**
	 * Row of the type list: a label plus a check mark that stays hidden until setChecked(true).
	 */
	private class CheckedView extends FrameLayout {

		private TextView _textView = new TextView(getContext());
		private ImageView _accessaryView;

		public CheckedView(@NonNull Context context) {
			super(context);
			_accessaryView = new ImageView(context);
			addView(_textView);
			addView(_accessaryView);
			_textView.setTextColor(Color.WHITE);
			_textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			_textView.setGravity(Gravity.CENTER_VERTICAL);
			_accessaryView.setImageResource(R.drawable.check_mark);
			_accessaryView.setVisibility(View.GONE);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);
			setMeasuredDimension(width, height);
			// The text leaves getPixel(44) free on each side, the left for indent and the right
			// for the mark, which is measured at its image size.
			_accessaryView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
			_textView.measure(MeasureSpec.makeMeasureSpec(width - UiUtils.getPixel(88), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			super.onLayout(changed, left, top, right, bottom);
			int width = _textView.getMeasuredWidth();
			int height = _textView.getMeasuredHeight();
			UiUtils.layoutView(_textView, UiUtils.getPixel(44), (bottom - top - height) / 2, width, height);
			width = _accessaryView.getMeasuredWidth();
			height = _accessaryView.getMeasuredHeight();
			// Centers the mark within the last getPixel(44) of the row: a 928-wide row, a 44-wide
			// column and a 24-wide image give x = 884 + 10 = 894.
			UiUtils.layoutView(_accessaryView, right - left - UiUtils.getPixel(44) + (UiUtils.getPixel(44) - width) / 2, (bottom - top - height) / 2, width, height);
		}

		/**
		 * The text position does not depend on the mark, so toggling it never shifts the label.
		 */
		public void setChecked(boolean value) {
			if(value) {
				_accessaryView.setVisibility(View.VISIBLE);
			}else {
				_accessaryView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Number entry page for item.bracketStep; the value is stored on each edit and the back button
	 * only slides back.
	 */
	private class BracketStepView extends FrameLayout {

		private BarButton btnBack = new BarButton(getContext());
		private TextView textTitle = new TextView(getContext());
		private EditText editShot = new EditText(getContext());
		private TextView textTip = new TextView(getContext());

		public BracketStepView(@NonNull Context context) {
			super(context);
			addView(btnBack);
			addView(textTitle);
			addView(editShot);
			addView(textTip);
			btnBack.setImage(R.drawable.nav_back);
			editShot.setInputType(InputType.TYPE_CLASS_NUMBER);
			editShot.setBackgroundResource(R.drawable.common_text_field);
			editShot.setTextColor(Color.WHITE);
			editShot.setGravity(Gravity.CENTER);
			// Prefilled from the current step, so leaving the field untouched keeps it.
			editShot.setText(String.format("%d", item.bracketStep));
			editShot.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					String value = s.toString();
					// A digit string too large for int also fails to parse and reaches the checks
					// as 0, not as the 127 cap.
					int step = 0;
					try {
						// Values past 127 are held at 127. Empty or non-numeric text leaves 0,
						// which is stored as 0 because only negatives are corrected.
						step = Integer.parseInt(value);
					} catch (Exception e) {
					}
					// 自动校正数值
					if (step < 0) {
						// A negative value becomes 1, so -5 is stored as 1.
						step = 1;
					}
					if (step > Byte.MAX_VALUE) {
						step = Byte.MAX_VALUE;
					}
					// After the checks step lies in 0 to 127, so the byte cast never wraps.
					item.bracketStep = (byte) step;
				}
			});
			textTitle.setText(R.string.bracketing_step);
			textTitle.setTextColor(UiUtils.getColor(R.color.white));
			textTitle.setGravity(Gravity.CENTER);

			textTip.setText(R.string.bracketing_step_tip);
			textTip.setTextColor(UiUtils.getColor(R.color.white));
			textTip.setGravity(Gravity.CENTER_HORIZONTAL);
			textTip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			textTip.setHorizontallyScrolling(false);
			textTip.setVerticalScrollBarEnabled(false);

			btnBack.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					pushBack();
				}
			});
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);
			setMeasuredDimension(width, height);
			btnBack.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
			textTitle.measure(MeasureSpec.makeMeasureSpec(width - UiUtils.getPixel(46) * 2, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(UiUtils.getPixel(44), MeasureSpec.EXACTLY));
			// The field is getPixel(56) in from each side and getPixel(42) high; the tip is
			// getPixel(80) in from each side with a fixed getPixel(240) height for its wrapped
			// lines.
			editShot.measure(MeasureSpec.makeMeasureSpec(width - UiUtils.getPixel(56) * 2, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(UiUtils.getPixel(42), MeasureSpec.EXACTLY));
			textTip.measure(MeasureSpec.makeMeasureSpec(width - UiUtils.getPixel(80) * 2, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(UiUtils.getPixel(240), MeasureSpec.EXACTLY));
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			super.onLayout(changed, left, top, right, bottom);
			int width = btnBack.getMeasuredWidth();
			int height = btnBack.getMeasuredHeight();
			UiUtils.layoutView(btnBack, UiUtils.getPixel(16), UiUtils.getPixel(22) - height / 2, width, height);
			width = textTitle.getMeasuredWidth();
			height = textTitle.getMeasuredHeight();
			UiUtils.layoutView(textTitle, (right - left - width) / 2, UiUtils.getPixel(22) - height / 2, width, height);
			width = editShot.getMeasuredWidth();
			height = editShot.getMeasuredHeight();
			// The field is centered on y = getPixel(78), below the 44-high header, and the tip
			// starts at y = getPixel(96).
			UiUtils.layoutView(editShot, (right - left - width) / 2, UiUtils.getPixel(78) - height / 2, width, height);
			width = textTip.getMeasuredWidth();
			height = textTip.getMeasuredHeight();
			UiUtils.layoutView(textTip, (right - left - width) / 2, UiUtils.getPixel(96), width, height);
		}
	}

	/**
	 * Number entry page for item.bracketCount, with the same input rules as BracketStepView,
	 * except that empty or non-numeric text keeps the previous count.
	 */
	private class BracketCountView extends FrameLayout {

		private BarButton btnBack = new BarButton(getContext());
		private TextView textTitle = new TextView(getContext());
		private EditText editShot = new EditText(getContext());
		private TextView textTip = new TextView(getContext());

		public BracketCountView(@NonNull Context context) {
			super(context);
			addView(btnBack);
			addView(textTitle);
			addView(editShot);
			addView(textTip);
			btnBack.setImage(R.drawable.nav_back);
			editShot.setInputType(InputType.TYPE_CLASS_NUMBER);
			editShot.setBackgroundResource(R.drawable.common_text_field);
			editShot.setTextColor(Color.WHITE);
			editShot.setGravity(Gravity.CENTER);
			// Prefilled from the current count, so leaving the field untouched keeps it.
			editShot.setText(String.format("%d", item.bracketCount));
			editShot.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					String value = s.toString();
					int count = 0;
					try {
						// Values past 127 are held at 127. Empty or non-numeric text keeps the
						// previous count.
						count = Integer.parseInt(value);
					} catch (Exception e) {
						// Returning also covers a digit string too large for int, which keeps the
						// old count instead of storing 127.
						return;
					}
					// 自动校正数值
					if (count < 0) {
						// A negative value becomes 1, so -3 is stored as 1.
						count = 1;
					}
					if (count > Byte.MAX_VALUE) {
						count = Byte.MAX_VALUE;
					}
					// A typed 0 passes both checks and is stored as 0; after them count lies in 0
					// to 127, so the byte cast never wraps.
					item.bracketCount = (byte) count;
				}
			});
			textTitle.setText(R.string.bracketing_count);
			textTitle.setTextColor(UiUtils.getColor(R.color.white));
			textTitle.setGravity(Gravity.CENTER);

			textTip.setText(R.string.bracketing_count_tip);
			textTip.setTextColor(UiUtils.getColor(R.color.white));
			textTip.setGravity(Gravity.CENTER_HORIZONTAL);
			textTip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			textTip.setHorizontallyScrolling(false);
			textTip.setVerticalScrollBarEnabled(false);

			btnBack.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					pushBack();
				}
			});
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);
			setMeasuredDimension(width, height);
			btnBack.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
			textTitle.measure(MeasureSpec.makeMeasureSpec(width - UiUtils.getPixel(46) * 2, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(UiUtils.getPixel(44), MeasureSpec.EXACTLY));
			// Sized the same way as the step page so both number pages look alike.
			editShot.measure(MeasureSpec.makeMeasureSpec(width - UiUtils.getPixel(56) * 2, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(UiUtils.getPixel(42), MeasureSpec.EXACTLY));
			textTip.measure(MeasureSpec.makeMeasureSpec(width - UiUtils.getPixel(80) * 2, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(UiUtils.getPixel(240), MeasureSpec.EXACTLY));
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			super.onLayout(changed, left, top, right, bottom);
			int width = btnBack.getMeasuredWidth();
			int height = btnBack.getMeasuredHeight();
			UiUtils.layoutView(btnBack, UiUtils.getPixel(16), UiUtils.getPixel(22) - height / 2, width, height);
			width = textTitle.getMeasuredWidth();
			height = textTitle.getMeasuredHeight();
			UiUtils.layoutView(textTitle, (right - left - width) / 2, UiUtils.getPixel(22) - height / 2, width, height);
			width = editShot.getMeasuredWidth();
			height = editShot.getMeasuredHeight();
			UiUtils.layoutView(editShot, (right - left - width) / 2, UiUtils.getPixel(78) - height / 2, width, height);
			width = textTip.getMeasuredWidth();
			height = textTip.getMeasuredHeight();
			UiUtils.layoutView(textTip, (right - left - width) / 2, UiUtils.getPixel(96), width, height);
		}
	}

	/**
	 * Callback for the property read queued by load. It acts only when the result is a list of
	 * exactly one PropertyInfo and camera info is present; otherwise cameraType, canShoot and item
	 * are left as they were.
	 */
	private OnCommandExecutedListener updateCameraMode = new OnCommandExecutedListener() {
		@Override
		public void onCommandExecuted(CommandItem item) {
			// The parameter is the finished command and hides the panel's field, which is reached
			// below as BracketShotPanel.this.item.
			List<PropertyInfo> property = (List<PropertyInfo>) item.result;
			if (property == null) {
				return;
			}
			if (property.size() != 1) {
				return;
			} else {
				PropertyInfo pro = property.get(0);
				CameraInfo cameraInfo = DSLRClient.instance().cameraInfo;
				if (cameraInfo != null) {
					// Each mode that gets set also resets bracketType to the first choice the type
					// page offers for it: shutter speed for mode 1, EV for modes 2 and 3.
					if (cameraInfo.isCanonCamera()) {
						if (pro.currentValue.value == 3) {
							cameraType = 1;
							BracketShotPanel.this.item.bracketType = 2;
						}
						if (pro.currentValue.value == 2) {
							cameraType = 2;
							BracketShotPanel.this.item.bracketType = 1;
						}
						if (pro.currentValue.value == 3) {
							cameraType = 3;
							BracketShotPanel.this.item.bracketType = 1;
						}
					}

					// For Nikon the current value picks the mode: 1 gives mode 1, 3 gives mode 2
					// and 4 gives mode 3; any other value leaves cameraType as it was.
					if (cameraInfo.isNikonCamera()) {
						if (pro.currentValue.value == 1) {
							cameraType = 1;
							BracketShotPanel.this.item.bracketType = 2;
						}
						if (pro.currentValue.value == 3) {
							cameraType = 2;
							BracketShotPanel.this.item.bracketType = 1;
						}
						if (pro.currentValue.value == 4) {
							cameraType = 3;
							BracketShotPanel.this.item.bracketType = 1;
						}
					}

					// canShoot is set true first so a usable mode turns shooting back on; mode 0,
					// which remains only while no branch has matched on any read so far, shows an
					// error dialog through the current fragment's manager and blocks shooting.
					canShoot = true;
					if (cameraType == 0) {
						MessageDialog.dialogErrorMessage(R.string.camera_mode_only_could_be_m_a_s, R.string.error)
								.show(BaseFragment.currentFragment.getFragmentManager(), "MessageDialog");
						canShoot = false;
					}
					// Reloading applies the new row count, which goes from 0 to 2 or 3 once a mode
					// is known.
					_listView.reloadData();
				}
			}

		}
	};

	/**
	 * Queues a read of one brand-specific property: Nikon asks for 0x500E and Canon for 0xD105,
	 * each only if cameraInfo reports it as supported.
	 */
	public void load()
	{
		DSLRClient client = DSLRClient.instance();
		CameraInfo cameraInfo = client.cameraInfo;
		if (cameraInfo == null) {
			return;
		}
		// 读取相机当前的拍摄模式属性
		CommandItem item = new CommandItem((byte) 0x85, this, updateCameraMode);
		if (cameraInfo.isNikonCamera()) {
			if (cameraInfo.supportProperty((short) 0x500E)) {
				item.parameters.add((short) 0x500E);
			}
		}
		if (cameraInfo.isCanonCamera()) {
			if (cameraInfo.supportProperty((short) 0xD105)) {
				item.parameters.add((short) 0xD105);
			}
		}
		// With no supported property nothing is queued and updateCameraMode never runs, so
		// cameraType keeps its value, 0 at first, and the lists stay empty with no dialog.
		if (item.parameters.size() > 0) {
			client.addCommand(item);
		}

	}
}

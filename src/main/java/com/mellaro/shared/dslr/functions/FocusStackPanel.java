/*
 * Builds a focus-stacking settings panel: a centred main list summarises the values of one shared
 * DSLRIntervalometerItem and the intervalometer's global save location, and tapping a row slides
 * in an editor subpage. Every editor writes its value straight into item, or into the client's
 * intervalometer storage, and then calls pushBack to slide the main list back in. load() resets
 * the per-brand defaults and sends one property request. The reply, handled by updateCameraMode,
 * sets cameraType, which decides the bracketing choices BracketTypeView offers. canShoot is false
 * from the moment an editor opens until the return slide has finished.
 */
package com.mellaro.shared.dslr.functions;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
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
import com.mellaro.shared.common.FileItem;
import com.mellaro.shared.common.StorageInfo;
import com.mellaro.shared.common.UiUtils;
import com.mellaro.shared.dslr.core.CameraInfo;
import com.mellaro.shared.dslr.core.CommandItem;
import com.mellaro.shared.dslr.core.DSLRClient;
import com.mellaro.shared.dslr.core.DSLRIntervalometerItem;
import com.mellaro.shared.dslr.core.OnCommandExecutedListener;
import com.mellaro.shared.dslr.core.PropertyInfo;
import com.mellaro.shared.http.HttpFs;
import com.mellaro.shared.image.util.AsyncTask;
import com.mellaro.shared.settings.Setting;
import com.mellaro.shared.view.BarButton;
import com.mellaro.shared.view.tableview.TableView;
import com.mellaro.shared.view.tableview.TableViewAdapter;

import java.util.ArrayList;
import java.util.List;

public class FocusStackPanel extends FunctionBasePanel implements TableViewAdapter {

	/**
	 * Set to false when an editor subpage starts sliding in. It becomes true again only in
	 * pushBack's animation-end callback, so outside code can read it to know whether the main
	 * summary list is the view being shown.
	 */
	public boolean canShoot = true;
	/**
	 * Bracketing capability taken from the camera's property reply. It is 0 until a reply has been
	 * mapped, then 1, 2 or 3. BracketTypeView reads it to decide how many rows to offer and which
	 * bracketType code each row stands for.
	 */
	private int cameraType;
	/**
	 * Reply handler for the command built in load(). It acts only when the result holds exactly
	 * one PropertyInfo and camera info is present. It maps the property's current value to
	 * cameraType by camera brand and then rebuilds the main list.
	 */
	private OnCommandExecutedListener updateCameraMode=new OnCommandExecutedListener() {
		@Override
		public void onCommandExecuted(CommandItem commandItem) {
			@SuppressWarnings("unchecked")
			List<PropertyInfo> r = (List<PropertyInfo>) commandItem.result;
			if (r != null && r.size() == 1) {
				PropertyInfo property = r.get(0);
				CameraInfo cameraInfo = DSLRClient.instance().cameraInfo;
				if(cameraInfo != null){
					// Values that match none of the checks in this brand branch leave cameraType
					// as it was.
					if(cameraInfo.isCanonCamera()){
						if(property.currentValue.value == 3){
							cameraType = 1;
						}
						if(property.currentValue.value == 2){
							cameraType = 2;
						}
						if(property.currentValue.value == 3){
							cameraType = 3;
						}
					}
					// For a Nikon body, value 1 gives type 1, value 3 gives type 2 and value 4
					// gives type 3. Any other value keeps the previous type.
					if(cameraInfo.isNikonCamera()){
						if(property.currentValue.value == 1){
							cameraType = 1;
						}
						if(property.currentValue.value == 3){
							cameraType = 2;
						}
						if(property.currentValue.value == 4){
							cameraType = 3;
						}
					}
					// Rebuilds the main rows once a reply has been mapped, so the summary is
					// redrawn against the new type.
					_listView.reloadData();
				}
			}
		}
	};
	/**
	 * The main summary list. It is a child of _contentView except while an editor subpage is fully
	 * shown: it is removed when the forward slide ends and added back by pushBack.
	 */
	TableView _listView;

	/**
	 * Settings shared by every editor subpage. Its fields are reused: count holds the number of
	 * photos, aperture the direction, shutterSpeed the focus step and iso the step count. The
	 * bracketType, bracketStep and bracketCount fields hold the bracketing choices.
	 */
	public DSLRIntervalometerItem item = new DSLRIntervalometerItem();

	/**
	 * Starts with shots at 1 and count at 3, so three photos are shown. Until a row is picked, the
	 * list is the only child of the content frame.
	 */
	public FocusStackPanel(@NonNull Context context) {
		super(context);
		item.shots = 1;
		item.count = 3;
		_contentView = new FrameLayout(context);
		this.addView(_contentView);
		_listView = new TableView(context);
		_listView.setAdapter(this);
		_contentView.addView(_listView);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Unregisters this panel as a command target. It is the same target object passed to the
		// CommandItem that load() builds.
		CommandItem.removeTarget(this);
		super.onDetachedFromWindow();
	}

	@Override
	public int numberOfSections(TableView tableView) {
		// The six sections, in order, are photos, save location, direction, focus step, step count
		// and bracketing.
		return 6;
	}

	@Override
	public int numberRowsInSection(TableView tableView, int section) {
		// While bracketing is off (bracketType 0), only the type row shows. Otherwise the step and
		// count rows follow it, making 3 rows.
		if(section == 5){
			if (item.bracketType == 0){
				return 1;
			}
			return 3;
		}

		return 1;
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
	public View getSectionView(TableView tableView, int section) {
		return null;
	}

	@Override
	public View getRowView(TableView tableView, int section, int row) {
		// Builds a fresh InfoCell on every call and reads item and the intervalometer storage at
		// that moment, so a reloadData shows the current values.
		InfoCell view = new InfoCell(getContext());
		DSLRClient client = DSLRClient.instance();

		if (section == 0) {
			view.text_title.setText(R.string.photos);
			view.text_value.setText(String.format("%d", item.count));
		}

		if (section == 1) {
			view.text_title.setText(R.string.save_to);
			// The save location lives in the DSLRClient intervalometer, not in item. A null
			// storage means photos stay on the camera.
			if (DSLRClient.instance().intervalometer.storage != null) {
				view.text_value.setText(DSLRClient.instance().intervalometer.storage.title);
			} else {
				view.text_value.setText(R.string.camera);
			}
		}

		if (section == 2) {
			view.text_title.setText(R.string.direction);
			// An aperture of 0 shows near to far. Any other value, such as the 1 that
			// DirectionView writes for its second row, shows far to near.
			if (item.aperture == 0) {
				view.text_value.setText(R.string.near_to_far);
			} else {
				view.text_value.setText(R.string.far_to_near);
			}
		}

		if (section == 3) {
			view.text_title.setText(R.string.focus_step);

			// Without camera info, this row keeps its title but gets no value, because the
			// focus-step label depends on the camera brand.
			if (client.cameraInfo == null) {
				return view;
			}

			// Canon steps are indices 1 to 3, shown as slow, quick and fastest; any other index
			// leaves the value blank. Other brands show the raw number, for example 100 right
			// after load() on a Nikon.
			if(client.cameraInfo.isCanonCamera()){
				switch (item.shutterSpeed){
					case 1:
						view.text_value.setText(R.string.slow);
						break;
					case 2:
						view.text_value.setText(R.string.quick);

						break;
					case 3:
						view.text_value.setText(R.string.fastest);
						break;
				}
			}else{
				view.text_value.setText(String.format("%d",item.shutterSpeed));
			}
		}

		if (section == 4) {
			view.text_title.setText(R.string.step_count);
			// The step count is kept in item.iso.
			view.text_value.setText(String.format("%d",item.iso));
		}

		if (section == 5) {
			if (row == 0) {
				view.text_title.setText(R.string.bracketing_type);
				// Codes here are 0 off, 1 EV, 2 shutter speed and 3 ISO. These are the same codes
				// that BracketTypeView writes.
				if (item.bracketType == 0){
					view.text_value.setText(R.string.off);
				}
				if(item.bracketType == 1){
					view.text_value.setText(R.string.ev);
				}
				if(item.bracketType == 2){
					view.text_value.setText(R.string.shutter_speed);
				}
				if(item.bracketType == 3){
					view.text_value.setText(R.string.iso);
				}
			}
			if (row == 1) {
				view.text_title.setText(R.string.bracketing_step);
				view.text_value.setText(String.format("%d", item.bracketStep));
			}
			if (row == 2) {
				view.text_title.setText(R.string.bracketing_count);
				view.text_value.setText(String.format("%d", item.bracketCount));
			}
		}

		return view;
	}

	FrameLayout _contentView;
	FrameLayout _subview;

	@Override
	public void onTableViewSelected(TableView tableView, int section, int row) {
		// Picks one editor subpage from the section and row. Every editor returns through
		// FocusStackPanel.this.pushBack.
		if (section == 0) {
			_subview = new PhotosView(getContext());
		}

		if (section == 1) {
			_subview = new SaveToView(getContext());
		}

		if (section == 2) {
			_subview = new DirectionView(getContext());
		}

		if (section == 3) {
			_subview = new FocusStepView(getContext());
		}

		if (section == 4) {
			_subview = new FocusCountView(getContext());
		}

		if(section == 5){
			if (row == 0) {
				_subview = new BracketTypeView(getContext());
			}
			if (row == 1) {
				_subview = new BracketStepView(getContext());
			}
			if (row == 2) {
				_subview = new BracketCountView(getContext());
			}
		}

		// A row matching no branch leaves _subview as it was. When no editor is open, the method
		// stops here.
		if (_subview == null) {
			return;
		}
		// Shooting stays blocked until pushBack's return animation has finished.
		canShoot = false;
		_contentView.addView(_subview);

		// The editor is measured and laid out at once at the content frame's current size, so it
		// already has real bounds on the first animation frame. Waiting for the next layout pass
		// would leave it zero-sized while it slides.
		int w = _contentView.getMeasuredWidth();
		int h = _contentView.getMeasuredHeight();

		_subview.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		_subview.layout(0, 0, w, h);
		// Places the editor one content width to the right, just outside the frame, before it
		// slides in.
		_subview.setX(w);
		// va1 moves the list from 0 to -w while va2 moves the editor from w to 0. Both run on the
		// same duration and interpolator, so on every frame their x values differ by exactly w and
		// the two views stay edge to edge. For example, with w = 960, when the list is at -300 the
		// editor is at 660.
		ValueAnimator va1 = ValueAnimator.ofFloat(0, -w).setDuration(200);
		ValueAnimator va2 = ValueAnimator.ofFloat(w, 0).setDuration(200);

		va1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float x = (float) (animation.getAnimatedValue());
				_listView.setX(x);
			}
		});

		va2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float x = (float) (animation.getAnimatedValue());
				// pushBack's end callback clears _subview, so a frame arriving after that must not
				// dereference it.
				if (_subview != null) {
					_subview.setX(x);
				}
			}
		});
		// The set-wide duration and interpolator are applied to both child animators, which keeps
		// the two slides in step.
		AnimatorSet set = new AnimatorSet().setDuration(200);
		set.playTogether(va1, va2);
		set.setInterpolator(new DecelerateInterpolator());
		set.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator aniamtor) {

			}

			@Override
			public void onAnimationEnd(Animator aniamtor) {
				// Once the list is removed, the editor is the only child, so onLayout places it at
				// 0. pushBack is what re-adds the list.
				_contentView.removeView(_listView);
				_contentView.requestLayout();
			}

			@Override
			public void onAnimationCancel(Animator aniamtor) {

			}

			@Override
			public void onAnimationRepeat(Animator aniamtor) {

			}
		});
		set.start();
	}

	/**
	 * Resets the direction, focus step and step count to per-brand defaults, then asks the camera
	 * for one property. The photo count, save location and bracketing settings are left untouched.
	 * Without camera info nothing changes and nothing is sent.
	 */
	public void load() {
		DSLRClient client = DSLRClient.instance();
		CameraInfo cameraInfo = client.cameraInfo;
		if (cameraInfo == null) {
			return;
		}
		item.aperture = 0;
		if (cameraInfo.isNikonCamera()) {
			// A Nikon starts at focus step 100, shown as a number. A Canon starts at 2, the index
			// shown as quick.
			item.shutterSpeed = 100;
		} else if (cameraInfo.isCanonCamera()) {
			item.shutterSpeed = 2;
		}
		item.iso = 1;

		// The panel is passed as the command's target, matching the removeTarget call in
		// onDetachedFromWindow. updateCameraMode receives the command once it has run.
		CommandItem command = new CommandItem((byte) -123, FocusStackPanel.this, updateCameraMode);

		// Only properties the camera reports as supported are added. For any other camera the
		// parameter list stays empty, nothing is sent, and cameraType keeps its previous value.
		if(cameraInfo.isNikonCamera() && cameraInfo.supportProperty((short) 20494)){
			command.parameters.add(Short.valueOf((short) 20494));
		}
		if(cameraInfo.isCanonCamera() && cameraInfo.supportProperty((short) -12027)){
			command.parameters.add(Short.valueOf((short) -12027));
		}
		// Sends only when at least one property was added.
		if(command.parameters.size() > 0){
			client.addCommand(command);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// The content column is fixed at 320dp wide, and its height is the panel height minus
		// padding above and below. For example, with h = 1000 and a padding of 120 px, the column
		// is 760 px tall.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);

		int padding = UiUtils.getPixel(40);
		// Phones held in landscape get the smaller 10dp padding so the list keeps more height.
		// Tablets always keep 40dp.
		if (!UiUtils.isTablet() && w > h) {
			padding = UiUtils.getPixel(10);
		}

		_contentView.measure(MeasureSpec.makeMeasureSpec(UiUtils.getPixel(320), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h - padding * 2, MeasureSpec.EXACTLY));
		// Up to two children are measured to the column size, because during a slide the list and
		// the editor are both attached.
		if (_contentView.getChildCount() > 0) {
			View view = _contentView.getChildAt(0);
			view.measure(
					MeasureSpec.makeMeasureSpec(UiUtils.getPixel(320), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(h - padding * 2, MeasureSpec.EXACTLY));
		}
		if (_contentView.getChildCount() > 1) {
			View view = _contentView.getChildAt(1);
			view.measure(
					MeasureSpec.makeMeasureSpec(UiUtils.getPixel(320), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(h - padding * 2, MeasureSpec.EXACTLY));
		}
		// The panel itself always takes the full size it is offered.
		this.setMeasuredDimension(w, h);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		int w = _contentView.getMeasuredWidth();
		int h = _contentView.getMeasuredHeight();

		// Centres the column in the panel. For example, a 1080 px wide panel with a 960 px column
		// gives a left edge of 60.
		UiUtils.layoutView(_contentView, (r - l - w) / 2, (b - t - h) / 2, w, h);

		View f = null;
		View s = null;
		if (_contentView.getChildCount() > 0) {
			f = _contentView.getChildAt(0);
		}
		if (_contentView.getChildCount() > 1) {
			s = _contentView.getChildAt(1);
		}

		// Two children exist only during a slide. The first child goes one width to the left and
		// the second goes at 0. In pushBack the re-added list is appended after the editor, so
		// there the editor is the first child. The slide's per-frame setX calls then set the
		// positions that are actually shown.
		if (s != null) {
			UiUtils.layoutView(f, -w, 0, w, h);
			UiUtils.layoutView(s, 0, 0, w, h);
		} else {
			// With one child, that child fills the whole column.
			UiUtils.layoutView(f, 0, 0, w, h);
		}
	}

	public void pushBack() {
		// An attached list means no editor is open or a return is already under way. Returning
		// here avoids adding a view that already has a parent, which Android rejects with an
		// exception.
		if (_listView.getParent() != null) {
			return;
		}
		// addView appends, so the list becomes the child after the editor.
		_contentView.addView(_listView);
		int w = _contentView.getMeasuredWidth();
		int h = _contentView.getMeasuredHeight();
		_listView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		_listView.layout(0, 0, w, h);
		// The list starts one width to the left. va1 brings it from -w to 0 while va2 moves the
		// editor from 0 to w, keeping them w apart the whole time.
		_listView.setX(-w);
		ValueAnimator va1 = ValueAnimator.ofFloat(-w, 0).setDuration(200);
		ValueAnimator va2 = ValueAnimator.ofFloat(0, w).setDuration(200);

		va1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float x = (float) (animation.getAnimatedValue());
				_listView.setX(x);
			}
		});

		va2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// _subview is cleared when this same set ends, so late frames skip it.
				if (_subview == null) {
					return;
				}
				float x = (float) (animation.getAnimatedValue());
				_subview.setX(x);
			}
		});
		AnimatorSet set = new AnimatorSet().setDuration(200);
		set.playTogether(va1, va2);
		set.setInterpolator(new DecelerateInterpolator());
		set.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator aniamtor) {

			}

			@Override
			public void onAnimationEnd(Animator aniamtor) {
				// Removes the editor, clears _subview so the next row selection starts fresh, lays
				// out the lone list again and allows shooting once more.
				_contentView.removeView(_subview);
				_subview = null;
				_contentView.requestLayout();
				canShoot = true;
			}

			@Override
			public void onAnimationCancel(Animator aniamtor) {

			}

			@Override
			public void onAnimationRepeat(Animator aniamtor) {

			}
		});
		set.start();
	}

	/**
	 * Editor for the number of photos. It writes item.count on every text change, with no confirm
	 * step; the back button only slides back.
	 */
	private class PhotosView extends FrameLayout {
		private BarButton btnBack = new BarButton(getContext());
		private TextView textTitle = new TextView(getContext());
		private EditText editShot = new EditText(getContext());

		public PhotosView(@NonNull Context context) {
			super(context);

			this.addView(btnBack);
			this.addView(textTitle);
			this.addView(editShot);

			btnBack.setImage(R.drawable.nav_back);
			editShot.setInputType(InputType.TYPE_CLASS_NUMBER);
			editShot.setBackgroundResource(R.drawable.common_text_field);
			editShot.setTextColor(0xFFFFFFFF);
			editShot.setGravity(Gravity.CENTER);
			// The field opens with the current count, for example 3 on a new panel.
			editShot.setText(String.format("%d", item.count));

			editShot.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}

				@Override
				public void afterTextChanged(Editable s) {
					// Each edit is applied immediately. Empty or unparseable text, including
					// values beyond the int range, makes parseInt throw, so 0 is stored.
					String string = s.toString();
					int value = 0;
					try {
						value = Integer.parseInt(string);
					} catch (Exception x) {

					}
					item.count = value;
				}
			});

			textTitle.setText(R.string.number_of_shots);
			textTitle.setTextColor(UiUtils.getColor(R.color.white));
			textTitle.setGravity(Gravity.CENTER);

			btnBack.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					FocusStackPanel.this.pushBack();
				}
			});
		}

		/**
		 * The page takes the full size offered. The back button gets its natural size, the title
		 * is w minus 2×46dp wide and 44dp tall, and the field is w minus 2×56dp wide and 42dp
		 * tall.
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			int w = MeasureSpec.getSize(widthMeasureSpec);
			int h = MeasureSpec.getSize(heightMeasureSpec);
			this.setMeasuredDimension(w, h);

			btnBack.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(h, MeasureSpec.UNSPECIFIED));
			textTitle.measure(
					MeasureSpec.makeMeasureSpec(w - UiUtils.getPixel(46) * 2, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(UiUtils.getPixel(44), MeasureSpec.EXACTLY));
			editShot.measure(
					MeasureSpec.makeMeasureSpec(w - UiUtils.getPixel(56) * 2, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(UiUtils.getPixel(42), MeasureSpec.EXACTLY));
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			super.onLayout(changed, l, t, r, b);
			int w = r - l;

			int x;
			int y;
			int width;
			int height;

			// The back button sits 16dp from the left, vertically centred on the 22dp line, which
			// is the middle of a 44dp header.
			x = UiUtils.getPixel(16);
			y = UiUtils.getPixel(22) - btnBack.getMeasuredHeight() / 2;
			width = btnBack.getMeasuredWidth();
			height = btnBack.getMeasuredHeight();
			UiUtils.layoutView(btnBack, x, y, width, height);

			x = (w - textTitle.getMeasuredWidth()) / 2;
			y = UiUtils.getPixel(22) - textTitle.getMeasuredHeight() / 2;
			width = textTitle.getMeasuredWidth();
			height = textTitle.getMeasuredHeight();
			UiUtils.layoutView(textTitle, x, y, width, height);

			// The field is centred horizontally and centred on the 78dp line. For example, if 42dp
			// is 126 px and 78dp is 234 px, its top is at 171.
			x = (w - editShot.getMeasuredWidth()) / 2;
			y = UiUtils.getPixel(78) - editShot.getMeasuredHeight() / 2;
			width = editShot.getMeasuredWidth();
			height = editShot.getMeasuredHeight();
			UiUtils.layoutView(editShot, x, y, width, height);

		}

	}

	/**
	 * Save-location picker. Row 0 is the camera and the remaining rows are storages found by a
	 * background load. A tap writes the choice to the DSLRClient intervalometer and returns.
	 */
	private class SaveToView extends FrameLayout implements TableViewAdapter {

		private BarButton btnBack = new BarButton(getContext());
		private TextView textTitle = new TextView(getContext());
		private TableView tableView = new TableView(getContext());

		/**
		 * True while a LoadTask is running, so a repeated load() call does not start a second one.
		 */
		private boolean _loadingStorage;

		/**
		 * Replaced only in onPostExecute, by copying the task's own list. Until then the table
		 * shows just the camera row.
		 */
		private List<StorageInfo> _storages = new ArrayList<>();

		public SaveToView(@NonNull Context context) {
			super(context);
			tableView.setAdapter(this);
			this.addView(btnBack);
			this.addView(textTitle);
			this.addView(tableView);

			btnBack.setImage(R.drawable.nav_back);
			textTitle.setText(R.string.save_to);
			textTitle.setTextColor(UiUtils.getColor(R.color.white));
			textTitle.setGravity(Gravity.CENTER);

			btnBack.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					FocusStackPanel.this.pushBack();
				}
			});

			// Loading starts as soon as the page is built, so storage rows appear only after the
			// task completes.
			this.load();
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			int w = MeasureSpec.getSize(widthMeasureSpec);
			int h = MeasureSpec.getSize(heightMeasureSpec);
			this.setMeasuredDimension(w, h);

			btnBack.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(h, MeasureSpec.UNSPECIFIED));
			textTitle.measure(
					MeasureSpec.makeMeasureSpec(w - UiUtils.getPixel(46) * 2, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(UiUtils.getPixel(44), MeasureSpec.EXACTLY));
			// The table is w minus 32dp wide, leaving 16dp on each side, and h minus 57dp tall, so
			// it sits under the header area.
			tableView.measure(
					MeasureSpec.makeMeasureSpec(w - UiUtils.getPixel(32), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(h - UiUtils.getPixel(57), MeasureSpec.EXACTLY));
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			super.onLayout(changed, l, t, r, b);
			int w = r - l;

			int x;
			int y;
			int width;
			int height;

			x = UiUtils.getPixel(16);
			y = UiUtils.getPixel(22) - btnBack.getMeasuredHeight() / 2;
			width = btnBack.getMeasuredWidth();
			height = btnBack.getMeasuredHeight();
			UiUtils.layoutView(btnBack, x, y, width, height);

			x = (w - textTitle.getMeasuredWidth()) / 2;
			y = UiUtils.getPixel(22) - textTitle.getMeasuredHeight() / 2;
			width = textTitle.getMeasuredWidth();
			height = textTitle.getMeasuredHeight();
			UiUtils.layoutView(textTitle, x, y, width, height);

			x = (w - tableView.getMeasuredWidth()) / 2;
			// The table is anchored to the bottom. For example, in a 760 px page with 57dp at 171
			// px, its top is at 589.
			y = b - t - tableView.getMeasuredHeight();
			width = tableView.getMeasuredWidth();
			height = tableView.getMeasuredHeight();
			UiUtils.layoutView(tableView, x, y, width, height);
		}

		public void load() {
			if (_loadingStorage) {
				return;
			}
			_loadingStorage = true;
			new LoadTask().execute();
		}

		private class LoadTask extends AsyncTask<Void, Void, Void> {
			/**
			 * Results are gathered here during doInBackground and copied into _storages only after
			 * the task finishes, so the table's list is not changed while the listing runs.
			 */
			private final List<StorageInfo> _found = new ArrayList<>();

			@Override
			protected Void doInBackground(Void... p) {
				HttpFs httpFs = new HttpFs();
				ArrayList<FileItem> items = new ArrayList<>();
				// Lists the files at the device URI, caches them as storage info in Setting, then
				// walks Setting's storages.
				httpFs.listFiles(Setting.instance().getDeviceUri(), items);
				Setting.cacheStorageInfo(items, 0);
				for (StorageInfo info : Setting.instance().storages) {
					// Keeps storages that are marked available and whose type is declared no later
					// than StorageInternal in the enum.
					if (info.type.ordinal() <= StorageInfo.StorageType.StorageInternal.ordinal() && info.available) {
						_found.add(info);
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				super.onPostExecute(aVoid);
				// Clearing the flag lets a later load() run a fresh listing.
				_loadingStorage = false;
				_storages.clear();
				_storages.addAll(_found);
				tableView.reloadData();
			}
		}

		@Override
		public int numberOfSections(TableView tableView) {
			return 1;
		}

		@Override
		public int numberRowsInSection(TableView tableView, int section) {
			// The extra row is the camera at row 0, and storage i sits at row i + 1. An empty list
			// leaves only the camera row.
			return _storages.size() + 1;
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
		public View getSectionView(TableView tableView, int section) {
			return null;
		}

		@Override
		public View getRowView(TableView tableView, int section, int row) {
			CheckedView view = new CheckedView(getContext());
			if (row == 0) {
				view._textView.setText(R.string.camera);
				// The camera row is checked when no storage is selected.
				view.setChecked(DSLRClient.instance().intervalometer.storage == null);
			} else {
				StorageInfo info = _storages.get(row-1);
				view._textView.setText(info.title);
				// Storages are matched by URL text rather than by object, so a freshly loaded
				// StorageInfo with the same URL as the stored choice still shows checked.
				view.setChecked(TextUtils.equals(info.url.toString(),DSLRClient.instance().intervalometer.storage == null?"":DSLRClient.instance().intervalometer.storage.url.toString()));
			}
			return view;
		}

		@Override
		public void onTableViewSelected(TableView tableView, int section, int row) {
			if(row == 0){
				// The choice is applied at once, before the slide back.
				DSLRClient.instance().intervalometer.storage = null;
			}else{
				StorageInfo info = _storages.get(row - 1);
				DSLRClient.instance().intervalometer.storage = info;
			}
			FocusStackPanel.this.pushBack();
		}
	}

	/**
	 * Direction picker with two fixed rows. The tapped row index is stored directly in
	 * item.aperture: 0 means near to far and 1 means far to near.
	 */
	private class DirectionView extends FrameLayout implements TableViewAdapter {
		private BarButton btnBack = new BarButton(getContext());
		private TextView textTitle = new TextView(getContext());
		private TableView tableView;

		public DirectionView(@NonNull Context context) {
			super(context);

			this.addView(btnBack);
			this.addView(textTitle);
			tableView = new TableView(context);
			tableView.setAdapter(this);
			this.addView(tableView);

			btnBack.setImage(R.drawable.nav_back);
			btnBack.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					FocusStackPanel.this.pushBack();
				}
			});
			textTitle.setText(R.string.direction);
			textTitle.setTextColor(UiUtils.getColor(R.color.white));
			textTitle.setGravity(Gravity.CENTER);

			tableView.reloadData();
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			int w = MeasureSpec.getSize(widthMeasureSpec);
			int h = MeasureSpec.getSize(heightMeasureSpec);
			this.setMeasuredDimension(w, h);

			btnBack.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(h, MeasureSpec.UNSPECIFIED));
			textTitle.measure(
					MeasureSpec.makeMeasureSpec(w - UiUtils.getPixel(46) * 2, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(UiUtils.getPixel(44), MeasureSpec.EXACTLY));
			// Unlike the other pickers, this table spans the full width.
			tableView.measure(
					MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(h - UiUtils.getPixel(57), MeasureSpec.EXACTLY));
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			super.onLayout(changed, l, t, r, b);
			int w = r - l;

			int x;
			int y;
			int width;
			int height;

			x = UiUtils.getPixel(16);
			y = UiUtils.getPixel(22) - btnBack.getMeasuredHeight() / 2;
			width = btnBack.getMeasuredWidth();
			height = btnBack.getMeasuredHeight();
			UiUtils.layoutView(btnBack, x, y, width, height);

			x = (w - textTitle.getMeasuredWidth()) / 2;
			y = UiUtils.getPixel(22) - textTitle.getMeasuredHeight() / 2;
			width = textTitle.getMeasuredWidth();
			height = textTitle.getMeasuredHeight();
			UiUtils.layoutView(textTitle, x, y, width, height);

			x = 0;
			y = b - t - tableView.getMeasuredHeight();
			width = tableView.getMeasuredWidth();
			height = tableView.getMeasuredHeight();
			UiUtils.layoutView(tableView, x, y, width, height);
		}

		@Override
		public int numberOfSections(TableView tableView) {
			return 1;
		}

		@Override
		public int numberRowsInSection(TableView tableView, int section) {
			return 2;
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
		public View getSectionView(TableView tableView, int section) {
			return null;
		}

		@Override
		public View getRowView(TableView tableView, int section, int row) {
			CheckedView view = new CheckedView(getContext());
			if (row == 0) {
				view._textView.setText(R.string.near_to_far);
			} else {
				view._textView.setText(R.string.far_to_near);
			}
			// A row is checked when the stored aperture equals its index. A stored value other
			// than 0 or 1 checks neither row.
			view.setChecked(item.aperture == row);
			return view;
		}

		@Override
		public void onTableViewSelected(TableView tableView, int section, int row) {
			item.aperture = row;
			FocusStackPanel.this.pushBack();
		}
	}

	/**
	 * Focus-step picker whose choices depend on the camera brand. The chosen value is stored in
	 * item.shutterSpeed.
	 */
	private class FocusStepView extends FrameLayout implements TableViewAdapter {

		private BarButton btnBack = new BarButton(getContext());
		private TextView textTitle = new TextView(getContext());
		private TableView tableView = new TableView(getContext());

		/**
		 * Filled once by load() during construction. It stays empty without camera info, so the
		 * list then shows no rows.
		 */
		private List<Integer> _steps = new ArrayList<>();

		public FocusStepView(@NonNull Context context) {
			super(context);

			tableView.setAdapter(this);
			this.addView(btnBack);
			this.addView(textTitle);
			this.addView(tableView);

			btnBack.setImage(R.drawable.nav_back);
			textTitle.setText(R.string.focus_step);
			textTitle.setTextColor(UiUtils.getColor(R.color.white));
			textTitle.setGravity(Gravity.CENTER);

			btnBack.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					FocusStackPanel.this.pushBack();
				}
			});
			this.load();
		}

		private void load() {
			DSLRClient client = DSLRClient.instance();
			if (client.cameraInfo == null) {
				return;
			}
			if(client.cameraInfo.isCanonCamera()){
				// Canon gets indices 1 to 3. Other brands get 1 to 10, then 20 to 100 in steps of
				// 10, then 200 to 500 in steps of 100, which is 10 + 9 + 4 = 23 values.
				for (int i = 1; i < 4; i++) {
					_steps.add(i);
				}
			}else{
				for (int i = 1; i <= 10; i++) {
					_steps.add(i);
				}
				for (int i = 20; i <= 100; i += 10) {
					_steps.add(i);
				}
				for (int i = 200; i <= 500; i += 100) {
					_steps.add(i);
				}
			}

			_listView.reloadData();
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			int w = MeasureSpec.getSize(widthMeasureSpec);
			int h = MeasureSpec.getSize(heightMeasureSpec);
			this.setMeasuredDimension(w, h);

			btnBack.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(h, MeasureSpec.UNSPECIFIED));
			textTitle.measure(
					MeasureSpec.makeMeasureSpec(w - UiUtils.getPixel(46) * 2, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(UiUtils.getPixel(44), MeasureSpec.EXACTLY));
			tableView.measure(
					MeasureSpec.makeMeasureSpec(w - UiUtils.getPixel(32), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(h - UiUtils.getPixel(57), MeasureSpec.EXACTLY));
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			super.onLayout(changed, l, t, r, b);
			int w = r - l;

			int x;
			int y;
			int width;
			int height;

			x = UiUtils.getPixel(16);
			y = UiUtils.getPixel(22) - btnBack.getMeasuredHeight() / 2;
			width = btnBack.getMeasuredWidth();
			height = btnBack.getMeasuredHeight();
			UiUtils.layoutView(btnBack, x, y, width, height);

			x = (w - textTitle.getMeasuredWidth()) / 2;
			y = UiUtils.getPixel(22) - textTitle.getMeasuredHeight() / 2;
			width = textTitle.getMeasuredWidth();
			height = textTitle.getMeasuredHeight();
			UiUtils.layoutView(textTitle, x, y, width, height);

			x = (w - tableView.getMeasuredWidth()) / 2;
			y = b - t - tableView.getMeasuredHeight();
			width = tableView.getMeasuredWidth();
			height = tableView.getMeasuredHeight();
			UiUtils.layoutView(tableView, x, y, width, height);
		}

		@Override
		public int numberOfSections(TableView tableView) {
			return 1;
		}

		@Override
		public int numberRowsInSection(TableView tableView, int section) {
			return _steps.size();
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
		public View getSectionView(TableView tableView, int section) {
			return null;
		}

		@Override
		public View getRowView(TableView tableView, int section, int row) {
			CheckedView view = new CheckedView(getContext());
			// This local named item shadows the panel's field, which is why the check below
			// reaches it through FocusStackPanel.this.
			int item = _steps.get(row);
			DSLRClient client = DSLRClient.instance();
			if (client.cameraInfo != null) {
				if(client.cameraInfo.isCanonCamera()){
					switch (item){
						case 1:
							view._textView.setText(R.string.slow);
							break;
						case 2:
							view._textView.setText(R.string.quick);
							break;
						case 3:
							view._textView.setText(R.string.fastest);
							break;
					}
				}else {
					view._textView.setText(String.format("%d", item));
				}
			}
			// Marks the row whose value equals the current step. For example, a Nikon's default of
			// 100 checks the row labelled 100.
			if(item == FocusStackPanel.this.item.shutterSpeed){
				view.setChecked(true);
			}else{
				view.setChecked(false);
			}
			return view;
		}

		@Override
		public void onTableViewSelected(TableView tableView, int section, int row) {
			// Stores the value from the list, not the row index. For example, row 10 on a Nikon
			// stores 20.
			int step = _steps.get(row);
			FocusStackPanel.this.item.shutterSpeed = step;
			FocusStackPanel.this.pushBack();
		}
	}

	/**
	 * Editor for the step count. It behaves like the photos editor but writes item.iso.
	 */
	private class FocusCountView extends FrameLayout {

		private BarButton btnBack = new BarButton(getContext());
		private TextView textTitle = new TextView(getContext());
		private EditText editShot = new EditText(getContext());

		public FocusCountView(@NonNull Context context) {
			super(context);

			this.addView(btnBack);
			this.addView(textTitle);
			this.addView(editShot);

			btnBack.setImage(R.drawable.nav_back);
			editShot.setInputType(InputType.TYPE_CLASS_NUMBER);
			editShot.setBackgroundResource(R.drawable.common_text_field);
			editShot.setTextColor(0xFFFFFFFF);
			editShot.setGravity(Gravity.CENTER);
			editShot.setText(String.format("%d", item.iso));

			editShot.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}

				@Override
				public void afterTextChanged(Editable s) {
					String string = s.toString();
					int value = 0;
					try {
						value = Integer.parseInt(string);
					} catch (Exception x) {

					}
					// Empty or unparseable text stores 0 here as well.
					item.iso = value;
				}
			});

			textTitle.setText(R.string.step_count);
			textTitle.setTextColor(UiUtils.getColor(R.color.white));
			textTitle.setGravity(Gravity.CENTER);

			btnBack.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					FocusStackPanel.this.pushBack();
				}
			});
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			int w = MeasureSpec.getSize(widthMeasureSpec);
			int h = MeasureSpec.getSize(heightMeasureSpec);
			this.setMeasuredDimension(w, h);

			btnBack.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(h, MeasureSpec.UNSPECIFIED));
			textTitle.measure(
					MeasureSpec.makeMeasureSpec(w - UiUtils.getPixel(46) * 2, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(UiUtils.getPixel(44), MeasureSpec.EXACTLY));
			editShot.measure(
					MeasureSpec.makeMeasureSpec(w - UiUtils.getPixel(56) * 2, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(UiUtils.getPixel(42), MeasureSpec.EXACTLY));
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			super.onLayout(changed, l, t, r, b);
			int w = r - l;

			int x;
			int y;
			int width;
			int height;

			x = UiUtils.getPixel(16);
			y = UiUtils.getPixel(22) - btnBack.getMeasuredHeight() / 2;
			width = btnBack.getMeasuredWidth();
			height = btnBack.getMeasuredHeight();
			UiUtils.layoutView(btnBack, x, y, width, height);

			x = (w - textTitle.getMeasuredWidth()) / 2;
			y = UiUtils.getPixel(22) - textTitle.getMeasuredHeight() / 2;
			width = textTitle.getMeasuredWidth();
			height = textTitle.getMeasuredHeight();
			UiUtils.layoutView(textTitle, x, y, width, height);

			x = (w - editShot.getMeasuredWidth()) / 2;
			y = UiUtils.getPixel(78) - editShot.getMeasuredHeight() / 2;
			width = editShot.getMeasuredWidth();
			height = editShot.getMeasuredHeight();
			UiUtils.layoutView(editShot, x, y, width, height);

		}

	}

	/**
	 * Bracketing-type picker. The rows offered, and the code each row writes, depend on
	 * cameraType.
	 */
	private class BracketTypeView extends FrameLayout implements TableViewAdapter {

		private BarButton btnBack = new BarButton(getContext());
		private TextView textTitle = new TextView(getContext());
		private TableView tableView = new TableView(getContext());

		public BracketTypeView(@NonNull Context context) {
			super(context);

			tableView.setAdapter(this);
			this.addView(btnBack);
			this.addView(textTitle);
			this.addView(tableView);

			btnBack.setImage(R.drawable.nav_back);
			textTitle.setText(R.string.bracketing_type);
			textTitle.setTextColor(UiUtils.getColor(R.color.white));
			textTitle.setGravity(Gravity.CENTER);

			btnBack.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					FocusStackPanel.this.pushBack();
				}
			});
			this.load();
		}

		private void load() {
			_listView.reloadData();
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			int w = MeasureSpec.getSize(widthMeasureSpec);
			int h = MeasureSpec.getSize(heightMeasureSpec);
			this.setMeasuredDimension(w, h);

			btnBack.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(h, MeasureSpec.UNSPECIFIED));
			textTitle.measure(
					MeasureSpec.makeMeasureSpec(w - UiUtils.getPixel(46) * 2, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(UiUtils.getPixel(44), MeasureSpec.EXACTLY));
			tableView.measure(
					MeasureSpec.makeMeasureSpec(w - UiUtils.getPixel(32), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(h - UiUtils.getPixel(57), MeasureSpec.EXACTLY));
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			super.onLayout(changed, l, t, r, b);
			int w = r - l;

			int x;
			int y;
			int width;
			int height;

			x = UiUtils.getPixel(16);
			y = UiUtils.getPixel(22) - btnBack.getMeasuredHeight() / 2;
			width = btnBack.getMeasuredWidth();
			height = btnBack.getMeasuredHeight();
			UiUtils.layoutView(btnBack, x, y, width, height);

			x = (w - textTitle.getMeasuredWidth()) / 2;
			y = UiUtils.getPixel(22) - textTitle.getMeasuredHeight() / 2;
			width = textTitle.getMeasuredWidth();
			height = textTitle.getMeasuredHeight();
			UiUtils.layoutView(textTitle, x, y, width, height);

			x = (w - tableView.getMeasuredWidth()) / 2;
			y = b - t - tableView.getMeasuredHeight();
			width = tableView.getMeasuredWidth();
			height = tableView.getMeasuredHeight();
			UiUtils.layoutView(tableView, x, y, width, height);
		}

		/**
		 * bracketType  1: ev  2:shutter speed   3:iso
		 */
		@Override
		public int numberOfSections(TableView tableView) {
			return 1;
		}

		@Override
		public int numberRowsInSection(TableView tableView, int section) {
			// With cameraType 0, meaning no reply has been mapped, there are no rows, not even
			// Off. Type 3 offers Off, EV, shutter speed and ISO. Types 1 and 2 offer Off plus two
			// choices.
			if(cameraType == 0){
				return 0;
			}else if(cameraType == 3){
				return 4;
			}
			return 3;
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
		public View getSectionView(TableView tableView, int section) {
			return null;
		}

		@Override
		public View getRowView(TableView tableView, int section, int row) {
			CheckedView view = new CheckedView(getContext());
			if(row == 0){
				view._textView.setText(R.string.off);
				view.setChecked(item.bracketType == 0);
			}else{
				// After row 0, what a row means depends on cameraType. Type 1 offers shutter speed
				// and ISO, type 2 offers EV and ISO, and type 3 offers all three. This mapping
				// must match the one in onTableViewSelected.
				if(cameraType == 1){
					if(row == 1){
						view._textView.setText(R.string.shutter_speed);
						view.setChecked(item.bracketType == 2);
					}
					if(row == 2){
						view._textView.setText(R.string.iso);
						view.setChecked(item.bracketType == 3);
					}
				}
				if(cameraType == 2){
					if(row == 1){
						view._textView.setText(R.string.ev);
						view.setChecked(item.bracketType == 1);
					}
					if(row == 2){
						view._textView.setText(R.string.iso);
						view.setChecked(item.bracketType == 3);
					}
				}
				if(cameraType == 3){
					if(row == 1){
						view._textView.setText(R.string.ev);
						view.setChecked(item.bracketType == 1);
					}
					if(row == 2){
						view._textView.setText(R.string.shutter_speed);
						view.setChecked(item.bracketType == 2);
					}
					if(row == 3){
						view._textView.setText(R.string.iso);
						view.setChecked(item.bracketType == 3);
					}
				}

			}
			return view;
		}

		@Override
		public void onTableViewSelected(TableView tableView, int section, int row) {
			// Turns the row back into a bracketType code, mirroring getRowView. Changing one of
			// these two methods requires changing the other.
			if(row == 0){
				item.bracketType = 0;
			}else{
				if(cameraType == 1){
					if(row == 1){
						item.bracketType = 2;
					}
					if(row == 2){
						item.bracketType = 3;
					}
				}
				if(cameraType == 2){
					if(row == 1){
						item.bracketType = 1;
					}
					if(row == 2){
						item.bracketType = 3;
					}
				}
				if(cameraType == 3){
					if(row == 1){
						item.bracketType = 1;
					}
					if(row == 2){
						item.bracketType = 2;
					}
					if(row == 3){
						item.bracketType = 3;
					}
				}
			}
			// Turning bracketing on raises the step and count to at least 1, so a stored 0 becomes
			// 1. Turning it off leaves both values as they are.
			if(item.bracketType != 0){
				if(item.bracketStep <= 0){
					item.bracketStep = 1;
				}
				if(item.bracketCount <= 0){
					item.bracketCount = 1;
				}
			}
			FocusStackPanel.this.pushBack();
		}
	}

	/**
	 * Editor for the bracketing step, with an explanatory tip shown under the field.
	 */
	private class BracketStepView extends FrameLayout {

		private BarButton btnBack = new BarButton(getContext());
		private TextView textTitle = new TextView(getContext());
		private EditText editShot = new EditText(getContext());
		private TextView textTip = new TextView(getContext());

		public BracketStepView(@NonNull Context context) {
			super(context);

			this.addView(btnBack);
			this.addView(textTitle);
			this.addView(editShot);
			this.addView(textTip);

			btnBack.setImage(R.drawable.nav_back);
			editShot.setInputType(InputType.TYPE_CLASS_NUMBER);
			editShot.setBackgroundResource(R.drawable.common_text_field);
			editShot.setTextColor(0xFFFFFFFF);
			editShot.setGravity(Gravity.CENTER);
			editShot.setText(String.format("%d", item.bracketStep));

			editShot.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}

				@Override
				public void afterTextChanged(Editable s) {
					String string = s.toString();
					byte value = 0;
					try {
						// The parsed int is held at 127 before narrowing, so 300 and
						// 200 both become 127. Empty or non-numeric text stays 0.
						value = (byte) Math.min(Integer.parseInt(string), Byte.MAX_VALUE);
					} catch (Exception x) {

					}
					// Negative results are stored as 1. For example, -4 passes the min unchanged,
					// narrows to -4 and becomes 1.
					if(value < 0){
						value = 1;
					}
					item.bracketStep = value;
				}
			});

			textTitle.setText(R.string.bracketing_step);
			textTitle.setTextColor(UiUtils.getColor(R.color.white));
			textTitle.setGravity(Gravity.CENTER);

			textTip.setText(R.string.bracketing_step_tip);
			textTip.setTextColor(UiUtils.getColor(R.color.white));
			textTip.setGravity(Gravity.CENTER_HORIZONTAL);
			textTip.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			textTip.setHorizontallyScrolling(false);
			textTip.setVerticalScrollBarEnabled(false);

			btnBack.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					FocusStackPanel.this.pushBack();
				}
			});
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			int w = MeasureSpec.getSize(widthMeasureSpec);
			int h = MeasureSpec.getSize(heightMeasureSpec);
			this.setMeasuredDimension(w, h);

			btnBack.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(h, MeasureSpec.UNSPECIFIED));
			textTitle.measure(
					MeasureSpec.makeMeasureSpec(w - UiUtils.getPixel(46) * 2, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(UiUtils.getPixel(44), MeasureSpec.EXACTLY));
			editShot.measure(
					MeasureSpec.makeMeasureSpec(w - UiUtils.getPixel(56) * 2, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(UiUtils.getPixel(42), MeasureSpec.EXACTLY));
			// The tip is w minus 2×80dp wide with a fixed height of 240dp.
			textTip.measure(
					MeasureSpec.makeMeasureSpec(w - UiUtils.getPixel(80) * 2, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(UiUtils.getPixel(240), MeasureSpec.EXACTLY));
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			super.onLayout(changed, l, t, r, b);
			int w = r - l;

			int x;
			int y;
			int width;
			int height;

			x = UiUtils.getPixel(16);
			y = UiUtils.getPixel(22) - btnBack.getMeasuredHeight() / 2;
			width = btnBack.getMeasuredWidth();
			height = btnBack.getMeasuredHeight();
			UiUtils.layoutView(btnBack, x, y, width, height);

			x = (w - textTitle.getMeasuredWidth()) / 2;
			y = UiUtils.getPixel(22) - textTitle.getMeasuredHeight() / 2;
			width = textTitle.getMeasuredWidth();
			height = textTitle.getMeasuredHeight();
			UiUtils.layoutView(textTitle, x, y, width, height);

			x = (w - editShot.getMeasuredWidth()) / 2;
			y = UiUtils.getPixel(78) - editShot.getMeasuredHeight() / 2;
			width = editShot.getMeasuredWidth();
			height = editShot.getMeasuredHeight();
			UiUtils.layoutView(editShot, x, y, width, height);

			x = (w - textTip.getMeasuredWidth()) / 2;
			// The tip's top is fixed at 96dp, just below the field, which is centred on 78dp.
			y = UiUtils.getPixel(96);
			width = textTip.getMeasuredWidth();
			height = textTip.getMeasuredHeight();
			UiUtils.layoutView(textTip, x, y, width, height);
		}

	}

	/**
	 * Editor for the bracketing count. It matches the step editor, except that unparseable text
	 * leaves the stored count unchanged.
	 */
	private class BracketCountView extends FrameLayout {

		private BarButton btnBack = new BarButton(getContext());
		private TextView textTitle = new TextView(getContext());
		private EditText editShot = new EditText(getContext());
		private TextView textTip = new TextView(getContext());

		public BracketCountView(@NonNull Context context) {
			super(context);

			this.addView(btnBack);
			this.addView(textTitle);
			this.addView(editShot);
			this.addView(textTip);

			btnBack.setImage(R.drawable.nav_back);
			editShot.setInputType(InputType.TYPE_CLASS_NUMBER);
			editShot.setBackgroundResource(R.drawable.common_text_field);
			editShot.setTextColor(0xFFFFFFFF);
			editShot.setGravity(Gravity.CENTER);
			editShot.setText(String.format("%d", item.bracketCount));

			editShot.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}

				@Override
				public void afterTextChanged(Editable s) {
					String string = s.toString();
					byte value = 0;
					try {
						// Same narrowing as the bracketing step: 300 and 130 are both stored as
						// 127. Empty or non-numeric text keeps the previous count.
						value = (byte) Math.min(Integer.parseInt(string), Byte.MAX_VALUE);
					} catch (Exception x) {
						return;
					}
					// Negative results are stored as 1, as in the step editor.
					if(value < 0){
						value = 1;
					}
					item.bracketCount = value;
				}
			});

			textTitle.setText(R.string.bracketing_count);
			textTitle.setTextColor(UiUtils.getColor(R.color.white));
			textTitle.setGravity(Gravity.CENTER);

			textTip.setText(R.string.bracketing_count_tip);
			textTip.setTextColor(UiUtils.getColor(R.color.white));
			textTip.setGravity(Gravity.CENTER_HORIZONTAL);
			textTip.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			textTip.setHorizontallyScrolling(false);
			textTip.setVerticalScrollBarEnabled(false);

			btnBack.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					FocusStackPanel.this.pushBack();
				}
			});
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			int w = MeasureSpec.getSize(widthMeasureSpec);
			int h = MeasureSpec.getSize(heightMeasureSpec);
			this.setMeasuredDimension(w, h);

			btnBack.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(h, MeasureSpec.UNSPECIFIED));
			textTitle.measure(
					MeasureSpec.makeMeasureSpec(w - UiUtils.getPixel(46) * 2, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(UiUtils.getPixel(44), MeasureSpec.EXACTLY));
			editShot.measure(
					MeasureSpec.makeMeasureSpec(w - UiUtils.getPixel(56) * 2, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(UiUtils.getPixel(42), MeasureSpec.EXACTLY));
			textTip.measure(
					MeasureSpec.makeMeasureSpec(w - UiUtils.getPixel(80) * 2, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(UiUtils.getPixel(240), MeasureSpec.EXACTLY));
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			super.onLayout(changed, l, t, r, b);
			int w = r - l;

			int x;
			int y;
			int width;
			int height;

			x = UiUtils.getPixel(16);
			y = UiUtils.getPixel(22) - btnBack.getMeasuredHeight() / 2;
			width = btnBack.getMeasuredWidth();
			height = btnBack.getMeasuredHeight();
			UiUtils.layoutView(btnBack, x, y, width, height);

			x = (w - textTitle.getMeasuredWidth()) / 2;
			y = UiUtils.getPixel(22) - textTitle.getMeasuredHeight() / 2;
			width = textTitle.getMeasuredWidth();
			height = textTitle.getMeasuredHeight();
			UiUtils.layoutView(textTitle, x, y, width, height);

			x = (w - editShot.getMeasuredWidth()) / 2;
			y = UiUtils.getPixel(78) - editShot.getMeasuredHeight() / 2;
			width = editShot.getMeasuredWidth();
			height = editShot.getMeasuredHeight();
			UiUtils.layoutView(editShot, x, y, width, height);

			x = (w - textTip.getMeasuredWidth()) / 2;
			y = UiUtils.getPixel(96);
			width = textTip.getMeasuredWidth();
			height = textTip.getMeasuredHeight();
			UiUtils.layoutView(textTip, x, y, width, height);
		}

	}

	/**
	 * Picker row with text and a check mark that setChecked shows or hides.
	 */
	private class CheckedView extends FrameLayout {
		private TextView _textView = new TextView(getContext());
		private ImageView _accessaryView;

		public CheckedView(@NonNull Context context) {
			super(context);
			_accessaryView = new ImageView(context);
			this.addView(_textView);
			this.addView(_accessaryView);
			_textView.setTextColor(0xFFFFFFFF);
			_textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			_textView.setGravity(Gravity.CENTER_VERTICAL);
			_accessaryView.setImageResource(R.drawable.check_mark);
			// The mark starts hidden, so a row is unchecked unless setChecked(true) is called.
			_accessaryView.setVisibility(View.GONE);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			int w = MeasureSpec.getSize(widthMeasureSpec);
			int h = MeasureSpec.getSize(heightMeasureSpec);
			this.setMeasuredDimension(w, h);

			_accessaryView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(h, MeasureSpec.UNSPECIFIED));
			// The text starts 44dp from the left and ends 44dp before the right edge. For example,
			// with w = 960 and 44dp at 132 px, the text is 696 px wide and spans 132 to 828.
			_textView.measure(
					MeasureSpec.makeMeasureSpec(w - UiUtils.getPixel(88), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			super.onLayout(changed, l, t, r, b);
			int w = r - l;
			int h = b - t;

			int x;
			int y;
			int width;
			int height;

			x = UiUtils.getPixel(44);
			y = (h - _textView.getMeasuredHeight()) / 2;
			width = _textView.getMeasuredWidth();
			height = _textView.getMeasuredHeight();
			UiUtils.layoutView(_textView, x, y, width, height);

			// Centres the mark in the last 44dp slot. For example, a 60 px mark in a 960 px row
			// with 44dp at 132 px starts at 960 − 132 + 36 = 864.
			x = w - UiUtils.getPixel(44) + (UiUtils.getPixel(44) - _accessaryView.getMeasuredWidth()) / 2;
			y = (h - _accessaryView.getMeasuredHeight()) / 2;
			width = _accessaryView.getMeasuredWidth();
			height = _accessaryView.getMeasuredHeight();
			UiUtils.layoutView(_accessaryView, x, y, width, height);
		}

		/**
		 * GONE rather than INVISIBLE is used for the unchecked state; the row's layout places the
		 * mark the same way in both states.
		 */
		public void setChecked(boolean checked) {
			if (checked) {
				_accessaryView.setVisibility(View.VISIBLE);
			} else {
				_accessaryView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Two-column summary row for the main list, with the bold title on the left and the value on
	 * the right.
	 */
	private class InfoCell extends FrameLayout {
		public TextView text_title;
		public TextView text_value;

		public InfoCell(@NonNull Context context) {
			super(context);

			text_title = new TextView(getContext());
			text_value = new TextView(getContext());

			text_title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			text_value.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

			text_title.setTextColor(UiUtils.getColor(R.color.textWhite));
			text_value.setTextColor(UiUtils.getColor(R.color.textWhite));
			text_title.setTypeface(Typeface.DEFAULT_BOLD);
			// The title is right-aligned, so it ends at the centre gap and faces the value across
			// it.
			text_title.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			text_value.setGravity(Gravity.CENTER_VERTICAL);

			this.addView(text_title);
			this.addView(text_value);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			int w = MeasureSpec.getSize(widthMeasureSpec);
			int h = MeasureSpec.getSize(heightMeasureSpec);
			this.setMeasuredDimension(w, h);

			// Each label is half the width minus 10dp, leaving a 20dp gap at the centre. For
			// example, with w = 960 and 10dp at 30 px, both labels are 450 px wide.
			text_title.measure(
					MeasureSpec.makeMeasureSpec(w / 2 - UiUtils.getPixel(10), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
			text_value.measure(
					MeasureSpec.makeMeasureSpec(w / 2 - UiUtils.getPixel(10), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			super.onLayout(changed, l, t, r, b);

			int x;
			int y;
			int width;
			int height;

			x = 0;
			y = 0;
			width = text_title.getMeasuredWidth();
			height = text_title.getMeasuredHeight();
			UiUtils.layoutView(text_title, x, y, width, height);

			// The value starts 10dp to the right of centre. In the same example, the title spans 0
			// to 450 and the value spans 510 to 960.
			x = (r - l) / 2 + UiUtils.getPixel(10);
			y = 0;
			width = text_value.getMeasuredWidth();
			height = text_value.getMeasuredHeight();
			UiUtils.layoutView(text_value, x, y, width, height);
		}
	}
}

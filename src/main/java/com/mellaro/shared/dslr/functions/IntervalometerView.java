/*
 * Shows and edits one intervalometer program (item) as a six-section table: start time, photo
 * count, interval, bulb duration, bracketing and custom exposure. Tapping a row builds an editor
 * panel, sizes it to the content area and slides it in from the right while the main content
 * slides out to the left. Editors write straight into item, and each returns through pushBack,
 * which slides the content back and drops the editor. The constructor picks up to six camera
 * property codes into _props, chosen by vendor and by what the camera supports. loadCameraSettings
 * then asks the client for their current values and for a mode property, and the replies fill
 * item's exposure fields and cameraType, which decides the bracketing choices. goBack adds item to
 * the client's intervalometer list unless that exact object is already there, and then hands
 * control back to the enclosing panel.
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
import com.mellaro.shared.dslr.core.CameraInfo;
import com.mellaro.shared.dslr.core.CommandItem;
import com.mellaro.shared.dslr.core.DSLRClient;
import com.mellaro.shared.dslr.core.DSLRIntervalometerItem;
import com.mellaro.shared.dslr.core.DevicePropertyUtils;
import com.mellaro.shared.dslr.core.OnCommandExecutedListener;
import com.mellaro.shared.dslr.core.PropertyInfo;
import com.mellaro.shared.dslr.core.PropertyValue;
import com.mellaro.shared.view.BarButton;
import com.mellaro.shared.view.tableview.TableView;
import com.mellaro.shared.view.tableview.TableViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the adapter for its own main table, so the section and row methods below describe the
 * main page. The nested editor classes reuse CheckedView for their pick lists and read and write
 * the same item field.
 */
public class IntervalometerView extends FrameLayout implements TableViewAdapter {

	/**
	 * Main settings table. Its adapter is this view, and it is reloaded after camera replies
	 * change item or cameraType.
	 */
	private TableView _listView;
	/**
	 * Holds the back button, the title and the main table as one unit so the whole page can slide.
	 * It is detached from this view while an editor is shown: it is removed at the end of the
	 * forward animation and added again in pushBack.
	 */
	private FrameLayout _contentView;
	private BarButton _btnBack;
	private TextView _lblTitle;

	/**
	 * Stays 0 until the mode reply arrives, after which updateCameraMode sets it to 1, 2 or 3.
	 * BracketTypeView offers no rows at 0, four rows at 3 and three rows otherwise.
	 */
	private int cameraType;
	
	/**
	 * Ordered property codes. Position i, not the code itself, picks the item field: 0 aperture, 1
	 * shutterSpeed, 2 iso, 3 ev, 4 whiteBalance, 5 colorTemprature. If a selection block in the
	 * constructor adds nothing, every later code moves up one position and so lands on a different
	 * field.
	 */
	private List<Short> _props = new ArrayList<Short>();
	
	/**
	 * Unregisters this view through CommandItem.removeTarget, matching the this that
	 * loadCameraSettings passes as target when it builds its requests.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();		
		CommandItem.removeTarget(this);
	}

	/**
	 * Two-column row. The bold title is right-aligned in the left half and the value starts in the
	 * right half, with a getPixel(10) gap on each side of the middle. For example, width 320 with
	 * getPixel(10) = 10 gives two labels 150 wide, the title at x 0 and the value at x 170.
	 */
	private class InfoCell extends FrameLayout {
		public TextView text_title;
		
		public InfoCell(@NonNull Context context) {
			super(context);
			
			text_title = new TextView(getContext());
			text_value = new TextView(getContext());
			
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
		
		public TextView text_value;
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);
			
			setMeasuredDimension(width, height);
			
			// Each label gets half the width less the gap, and the full row height, so text is
			// centred vertically by its gravity.
			text_title.measure(
					MeasureSpec.makeMeasureSpec(width / 2 - UiUtils.getPixel(10), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

			text_value.measure(
					MeasureSpec.makeMeasureSpec(width / 2 - UiUtils.getPixel(10), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
		
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			super.onLayout(changed, l, t, r, b);
			
			int width = r - l;
			
			int tw = text_title.getMeasuredWidth();
			int th = text_title.getMeasuredHeight();
			
			UiUtils.layoutView(text_title, 0, 0, tw, th);

			int vw = text_value.getMeasuredWidth();
			int vh = text_value.getMeasuredHeight();
			
			// The value starts at the midpoint plus the gap, mirroring the title's right edge at
			// the midpoint minus the gap.
			UiUtils.layoutView(text_value, width / 2 + UiUtils.getPixel(10), 0, vw, vh);
		}
	}

	/**
	 * Always six sections: 0 start, 1 photos, 2 interval, 3 bulb, 4 bracketing and 5 custom
	 * exposure. getRowView and onTableViewSelected branch on these same indices.
	 */
	@Override
	public int numberOfSections(TableView tableView) {
		return 6;
	}
	
	/**
	 * Grows a section only when its feature is on. With a null item every section has one row.
	 */
	@Override
	public int numberRowsInSection(TableView tableView, int section) {
		if (item == null) {
			return 1;
		}
		
		// Bracketing on adds step and count rows under the type row, for rows 0 to 2.
		if (section == 4 && item.bracketType != 0) {
			return 3;
		}
		
		// Custom exposure on adds six property rows under the toggle, whatever the size of _props.
		// Rows whose index is past _props keep an empty title.
		if (section == 5 && item != null && item.customExposure == true) {
			return 7;
		}
		
		return 1;
	}

	@Override
	public int heightOfSection(TableView tableView, int section) {
		return 0;
	}

	/**
	 * Every main row has the same fixed height, and no section header is drawn because the height
	 * is 0 and the view is null.
	 */
	@Override
	public int heightOfRowInSection(TableView tableView, int section, int row) {
		return UiUtils.getPixel(44);
	}

	@Override
	public View getSectionView(TableView tableView, int section) {
		return null;
	}
	
	/**
	 * Row used by the pick lists. 12sp text starts getPixel(44) in from the left, and a check mark
	 * is centred in a getPixel(44)-wide slot at the right edge. The mark is shown only after
	 * setChecked(true), so rows that never match stay unmarked.
	 */
	private class CheckedView extends FrameLayout {
		private TextView _textView;
		private ImageView _accessaryView;
		
		public CheckedView(@NonNull Context context) {
			super(context);
			
			_textView = new TextView(getContext());
			_accessaryView = new ImageView(context);
			
			addView(_textView);
			addView(_accessaryView);
			
			_textView.setTextColor(0xFFFFFFFF);
			_textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			_textView.setGravity(Gravity.CENTER_VERTICAL);
			
			_accessaryView.setImageResource(R.drawable.check_mark);
			
			_accessaryView.setVisibility(GONE);
		}
		
		/**
		 * The check mark is measured unconstrained to its natural size. The text gets the width
		 * less 88, which is the 44 left inset plus the 44 right slot. For example, width 320
		 * leaves a 232-wide text area at x 44.
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);
			
			setMeasuredDimension(width, height);
			
			_accessaryView.measure(
					MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED), 
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
			
			_textView.measure(
					MeasureSpec.makeMeasureSpec(width - UiUtils.getPixel(88), MeasureSpec.EXACTLY), 
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
		
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			super.onLayout(changed, l, t, r, b);
		
			int width = r - l;
			int height = b - t;
		
			int tw = _textView.getMeasuredWidth();
			int th = _textView.getMeasuredHeight();
		
			// The text is centred vertically by its top offset (height - th) / 2, even though it
			// was measured at the full height.
			UiUtils.layoutView(_textView, UiUtils.getPixel(44), (height - th) / 2, tw, th);
			
			int vw = _accessaryView.getMeasuredWidth();
			int vh = _accessaryView.getMeasuredHeight();
			int pw = UiUtils.getPixel(44);
			
			// Centres the mark in the right slot: x = width - 44 + (44 - vw) / 2. For example,
			// width 320 and a 24-wide icon give 276 + 10 = 286.
			UiUtils.layoutView(_accessaryView, width - UiUtils.getPixel(44) + (pw - vw) / 2, (height - vh) / 2, vw, vh);
		}
		
		/**
		 * Uses GONE rather than INVISIBLE. The mark's position is computed from its measured size,
		 * so either choice leaves the text in place.
		 */
		public void setChecked(boolean value) {
			if (value) {
				_accessaryView.setVisibility(VISIBLE);
			} else {
				_accessaryView.setVisibility(GONE);
			}
		}
	}
	

	/**
	 * The program being edited. It is public, so a caller can read it or swap in another one.
	 * numberRowsInSection and getRowView both fall back to single empty rows when it is null.
	 */
	public DSLRIntervalometerItem item = new DSLRIntervalometerItem();
	
	/**
	 * Reply handler for the batch request in loadCameraSettings. It passes the finished command on
	 * to reloadSettings.
	 */
	private OnCommandExecutedListener onPropertiesLoaded = new OnCommandExecutedListener() {
		
		@Override
		public void onCommandExecuted(CommandItem item) {
			reloadSettings(item);
		}
	};

	/**
	 * Handles the single-property mode request. Its result is expected to hold exactly one
	 * PropertyInfo, whose current value is mapped to cameraType according to the vendor.
	 */
	private OnCommandExecutedListener updateCameraMode = new OnCommandExecutedListener() {
		
		@SuppressWarnings("unchecked")
		@Override
		public void onCommandExecuted(CommandItem item) {
			
			List<PropertyInfo> result = (List<PropertyInfo>)item.result;
			
			// Any other result size, including null, leaves cameraType unchanged and skips the
			// reload.
			if (result != null && result.size() == 1) {
				PropertyInfo pi = result.get(0);
				
				// Camera info is read again when the reply arrives. If it is null, nothing is
				// updated.
				CameraInfo cameraInfo = DSLRClient.instance().cameraInfo;
				
				if (cameraInfo != null) {

					// For this vendor, a value of 2 gives cameraType 2 and a value of 3 ends at
					// cameraType 3. Other values leave cameraType as it was.
					if (cameraInfo.isCanonCamera()) {
						if (pi.currentValue.value == 3) {
							IntervalometerView.this.cameraType = 1;
						}

						if (pi.currentValue.value == 2) {
							IntervalometerView.this.cameraType = 2;
						}

						if (pi.currentValue.value == 3) {
							IntervalometerView.this.cameraType = 3;
						}
					}
					
					// For this vendor, values 1, 3 and 4 give cameraType 1, 2 and 3. Other values
					// leave cameraType as it was.
					if (cameraInfo.isNikonCamera()) {
						if (pi.currentValue.value == 1) {
							IntervalometerView.this.cameraType = 1;
						}

						if (pi.currentValue.value == 3) {
							IntervalometerView.this.cameraType = 2;
						}

						if (pi.currentValue.value == 4) {
							IntervalometerView.this.cameraType = 3;
						}
					}
					
					// Redraws the main table once the camera info was present, whether or not
					// cameraType changed.
					IntervalometerView.this._listView.reloadData();
				}
			}
		}
	};
	
	/**
	 * Builds the page and fills _props, but requests nothing from the camera; loadCameraSettings
	 * does that. DSLRClient.instance().cameraInfo is used here without a null check, so a camera
	 * must already be known when this runs.
	 */
	public IntervalometerView(@NonNull Context context) {
		super(context);
		
		// A new program starts at one shot. A value of 0 would show the Max label in the photos
		// row.
		item.shots = 1;
		
		// The header and the table go into _contentView, not straight into this view, so the slide
		// animations can move them as one piece.
		_contentView = new FrameLayout(context);
		addView(_contentView);
		
		_btnBack = new BarButton(context);
		_btnBack.setImage(R.drawable.nav_back);
		_btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		_contentView.addView(_btnBack);
		
		_lblTitle = new TextView(context);
		_lblTitle.setText(R.string.intervalometer);
		_lblTitle.setGravity(Gravity.CENTER);
		_lblTitle.setTextColor(0xFFFFFFFF);
		_lblTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		_contentView.addView(_lblTitle);
		
		_listView = new TableView(context);
		_contentView.addView(_listView);
		_listView.setAdapter(this);
		
		// Six blocks follow, and each adds at most one code. Each block tries a vendor-specific
		// code first and falls back to a generic code. The order of the blocks fixes which item
		// field each position feeds.
		CameraInfo cameraInfo = DSLRClient.instance().cameraInfo;

		// First slot. The middle branch tests supportOperation instead of supportProperty, and it
		// is reached only on this vendor when the vendor property is missing.
		if (cameraInfo.isCanonCamera() && cameraInfo.supportVendorProperty((short)0xd101)) {
			_props.add((short)0xd101);
		} else if (cameraInfo.isCanonCamera() && cameraInfo.supportOperation((short)0xd01d)) {
			_props.add((short)0xd01d);
		} else if( cameraInfo.supportProperty((short)0x5007) ){ 
			_props.add((short)0x5007);
		}
		// Second slot. On the first vendor only vendor codes are tried, and there is no generic
		// fallback, so if it supports neither code this slot is skipped and the later codes shift
		// down. The second vendor gets its own code, and any other camera gets the generic one.
		if (cameraInfo.isCanonCamera() ) {
			if (cameraInfo.supportVendorProperty((short)0xd102)) { 
				_props.add((short)0xd102);
			} else if(cameraInfo.supportProperty((short)0xd01e)){
				_props.add((short)0xd01e);
			}
		} else if (cameraInfo.isNikonCamera() && cameraInfo.supportProperty((short)0xd100)){ 
			_props.add((short)0xd100);
		} else if( cameraInfo.supportProperty((short)0x500d) ){
			_props.add((short)0x500d);
		}

		// Third, fourth and fifth slots follow the same three-step pattern: a vendor property,
		// then a vendor alternative, then a generic property.
		if (cameraInfo.isCanonCamera() && cameraInfo.supportVendorProperty((short)0xd103)) { 
			_props.add((short)0xd103);
		} else if (cameraInfo.isCanonCamera() && cameraInfo.supportProperty((short)0xd01c)){
			_props.add((short)0xd01c);
		} else if( cameraInfo.supportProperty((short)0x500f) ){
			_props.add((short)0x500f);
		}

		if (cameraInfo.isCanonCamera() && cameraInfo.supportVendorProperty((short)0xd104)) {
			_props.add((short)0xd104);
		} else if (cameraInfo.isCanonCamera() && cameraInfo.supportProperty((short)0xd01f)){
			_props.add((short)0xd01f);
		} else if( cameraInfo.supportProperty((short)0x5010) ){
			_props.add((short)0x5010);
		}

		if (cameraInfo.isCanonCamera() && cameraInfo.supportVendorProperty((short)0xd109)) {
			_props.add((short)0xd109);
		} else if (cameraInfo.isCanonCamera() && cameraInfo.supportProperty((short)0xd013)){
			_props.add((short)0xd013);
		} else if( cameraInfo.supportProperty((short)0x5005) ){
			_props.add((short)0x5005);
		}

		// Sixth slot, with no vendor test. Any camera reporting either code gets a sixth entry.
		if (cameraInfo.supportVendorProperty((short)0xd10a)) { 
			_props.add((short)0xd10a);
		} else if(cameraInfo.supportProperty((short)0xd01e)) {
			_props.add((short)0xd01e);
		}
	}

	/**
	 * Builds a fresh InfoCell on every call and fills it by section. The table does not reuse
	 * these cells in the shown code.
	 */
	@Override
	public View getRowView(TableView tableView, int section, int row) {
		InfoCell cell = new InfoCell(getContext());
		
		// A null item yields a blank cell, which matches the single rows that numberRowsInSection
		// returns in that case.
		if (item == null) {
			return cell;
		}
		
		if (section == 0) {
			cell.text_title.setText(R.string.start);
			
			// A start time that item.time reports as empty shows the "now" text. Otherwise the
			// time is shown as zero-padded HH:MM:SS, so 7, 5, 0 becomes "07:05:00".
			if (item.time.isEmpty()) {
				cell.text_value.setText(R.string.now);
			} else {
				cell.text_value.setText(String.format("%02d:%02d:%02d", item.time.hour,
																	item.time.minute,
																	item.time.second));
			}
		}
		
		if (section == 1) {
			cell.text_title.setText(R.string.photos);
			
			if (item.shots == 0) { // 0 : Max
				cell.text_value.setText(R.string.max);
			} else {
				cell.text_value.setText("" + item.shots);
			}
		}
						
		if (section == 2) {
			cell.text_title.setText(R.string.interval);
			
						// The interval is held in seconds and shown as minutes and seconds. 125
						// gives 2'5", 60 gives 1', and 45 gives 45". An interval of 0 gives 0".
						int minute = item.interval / 60;
						int second = item.interval % 60;
			
						if (minute == 0) {
							cell.text_value.setText(String.format("%d\"", 
								second));
						} else if (second == 0) {
							cell.text_value.setText(String.format("%d'", minute));
						} else {
							cell.text_value.setText(String.format("%d'%d\"", minute, second));
						}
		}
		
		if (section == 3) {
			cell.text_title.setText(R.string.bulb_mode);
			
			// A bulbInterval of 0 means the bulb setting is off.
			if (item.bulbInterval == 0) {
				cell.text_value.setText(R.string.off);
			} else {
				// The bulb interval is held in milliseconds, and leftover milliseconds are
				// dropped. For example, 90500 gives minute 1 and second 30, shown as 1'30".
				int minute = item.bulbInterval / 60000;
				int second = (item.bulbInterval % 60000) / 1000;
								
								if (minute == 0) {
									cell.text_value.setText(String.format("%d\"", 
										second));
								} else if (second == 0) {
									cell.text_value.setText(String.format("%d'", minute));
								} else {
									cell.text_value.setText(String.format("%d'%d\"", minute, second));
								}
			}
		}
		
		if (section == 4) {
			if (row == 0) {
				cell.text_title.setText(R.string.bracketing_type);
			
				// Types 0 to 3 each map to one label. Any other value leaves the value text blank.
				if (item.bracketType == 0) {
					cell.text_value.setText(R.string.off);
				}
			
				if (item.bracketType == 1) {
					cell.text_value.setText(R.string.ev);
				}
			
				if (item.bracketType == 2) {
					cell.text_value.setText(R.string.shutter_speed);
				}
			
				if (item.bracketType == 3) {
					cell.text_value.setText(R.string.iso);
				}
			} 
		
			if (row == 1) {
				cell.text_title.setText(R.string.bracketing_step);
				cell.text_value.setText(String.format("%d", item.bracketStep));
			}
		
			if (row == 2) {
				cell.text_title.setText(R.string.bracketing_count);
				cell.text_value.setText(String.format("%d", item.bracketCount));
			}
		} 
		
		if (section == 5) {
			if (row == 0) {
				cell.text_title.setText(R.string.custom_exposure);
				
				if (item.customExposure) {
					cell.text_value.setText(R.string.on);
				} else {
					cell.text_value.setText(R.string.off);
				}
			} else {
								
								// Property rows start after the toggle row, so row 1 maps to
								// _props index 0.
								int index = row - 1;
								short code = 0;
								
								// When the index is past _props, code stays 0 and the title stays
								// empty.
								if (index < _props.size()) {
									code = _props.get(index);
									
									cell.text_title.setText(DevicePropertyUtils.propertyName(code, false));
								}
		
			
				// The index picks the item field in the same order that reloadSettings and
				// CameraSettingView.type use, so all three must change together.
				if (index == 0) {
					cell.text_value.setText(DevicePropertyUtils.propertyValueText(code, item.aperture, false));
				}
				
				if (index == 1) {
					cell.text_value.setText(DevicePropertyUtils.propertyValueText(code, item.shutterSpeed, false));
				}
				
				if (index == 2) {
					cell.text_value.setText(DevicePropertyUtils.propertyValueText(code, item.iso, false));
				}
				
				if (index == 3) {
					cell.text_value.setText(DevicePropertyUtils.propertyValueText(code, item.ev, false));
				}
				
				if (index == 4) {
					cell.text_value.setText(DevicePropertyUtils.propertyValueText(code, item.whiteBalance, false));
				}
				
				if (index == 5) {
					cell.text_value.setText(DevicePropertyUtils.propertyValueText(code, item.colorTemprature, false));
				}
											
			}
		}

		return cell;
	}

	/**
	 * Builds the editor for the tapped row, then slides it in. Each editor reads item when it is
	 * built and writes item back before or at pushBack.
	 */
	@Override
	public void onTableViewSelected(TableView tableView, int section, int row) {
		if (section == 0) {
			_inputView = new StartView(getContext());
		}
		
		if (section == 1) {
			_inputView = new ShotView(getContext());
		}
				
		if (section == 2) {
			_inputView = new IntervalView(getContext());
		}
		
		if (section == 3) {
			_inputView = new BulbView(getContext());
		}
		
		if (section == 4) {
			if (row == 0) {
				_inputView = new BracketTypeView(getContext());
			}
			
			if (row == 1) {
				_inputView = new BracketStepView(getContext());
			}
			
			if (row == 2) {
				_inputView = new BracketCountView(getContext());
			}
		}
		
		if (section == 5) {
			if (row == 0) {
				_inputView = new CustomExposureView(getContext());
			} else {
								// A property row passes both its position, as type, and its code
								// to the editor. If the position is past _props, propertyCode
								// stays 0 and load requests nothing, so the list stays empty.
								int index = row - 1;
								
								CameraSettingView view = new CameraSettingView(getContext());
								view.type = index;
								
								if (index < _props.size()) {
									view.propertyCode = _props.get(index);		
		
									view.textTitle.setText(DevicePropertyUtils.propertyName(view.propertyCode, false));
								}							
								
								_inputView = view;
								// load runs after propertyCode is set, because it reads that code
								// to set the title and build the request.
								view.load();
							}
		}
		
		// Returns without animating when no editor was built.
		if (_inputView == null) {
			return;
		}
		
		// The editor is added and then measured and laid out by hand, so it has real bounds before
		// the animation starts. Its size is taken from _contentView's last measured size.
		addView(_inputView);
		
		final int w = _contentView.getMeasuredWidth();
		final int h = _contentView.getMeasuredHeight();
		
		_inputView.measure(
			MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
			MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)
		);
			
		// Parks the editor one full width to the right, off screen, before it slides in.
		_inputView.layout(0, 0, w, h);
		_inputView.setX(w);
		
		// Both animators run together for 200 ms with a decelerate curve. For a width of 360, the
		// content moves from 0 to -360 while the editor moves from 360 to 0.
		ValueAnimator va1 = ValueAnimator.ofFloat(0, 0 - w).setDuration(200);
		ValueAnimator va2 = ValueAnimator.ofFloat(w, 0).setDuration(200);
			
		va1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float x = (float) animation.getAnimatedValue();
				if (_contentView != null) {
					_contentView.setX(x);
				}
			}
		});
		
		va2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float x = (float) animation.getAnimatedValue();
				if (_inputView != null) {
					_inputView.setX(x);
				}
			}
		});
			
		// The set's own duration matches the two animators, so neither one ends early.
		AnimatorSet animator = new AnimatorSet().setDuration(200);
		animator.playTogether(va1, va2);
		animator.setInterpolator(new DecelerateInterpolator());
		
		animator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
							
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				// The content is removed rather than just hidden, and its X is reset to 0. This
				// leaves it ready for pushBack to add again and lets pushBack's parent check tell
				// that an editor is showing. requestLayout then lets onLayout place the editor at
				// 0.
				if (_contentView != null) {
					removeView(_contentView);
					
					_contentView.setX(0);
				}
				
				requestLayout();
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
								
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {
								
			}
		});
			
		animator.start();
	}

	/**
	 * A container that forces every child to its own full size and lays each child over the whole
	 * area at 0, 0.
	 */
	private class ContentView extends FrameLayout {
		
		public ContentView(@NonNull Context context) {
			super(context);
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);
			
			setMeasuredDimension(width, height);
			
			final int count = getChildCount();
			
			for (int i=0;i<count;i++) {
				View child = getChildAt(i);
				
				child.measure(
					MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
				);
			}
		}
		
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			super.onLayout(changed, l, t, r, b);
			
			int width = r - l;
			int height = b - t;
			
			int count = getChildCount();
			
			for (int i=0;i<count;i++) {
				View child = getChildAt(i);
				
				UiUtils.layoutView(child, 0, 0, width, height);
			}
		}
	}

	/**
	 * The editor currently shown, or null when the main page is showing. onMeasure and onLayout
	 * branch on it, and pushBack clears it when its animation ends.
	 */
	private View _inputView;
	
	/**
	 * Adds item to the client's intervalometer list unless it is already there, then returns
	 * through the grandparent.
	 */
	private void goBack() {
		boolean added = false;
		
		// Compares by identity (==), not by equals. Editing the same program again therefore never
		// appends a second copy, while an equal but separate object would still be added.
		for (DSLRIntervalometerItem i : DSLRClient.instance().intervalometer.items ) {
			if (i == item) {
				added = true;
				break;
			}
		}
				
		// The cast below needs this view's parent's parent to be a ProgramShotPanel. Any other
		// ancestor throws ClassCastException.
		if (!added) {
			DSLRClient.instance().intervalometer.items.add(item);
		}
		
		((ProgramShotPanel)getParent().getParent()).pushBack();
	}
	
	/**
	 * Writes each returned current value into the item field for the position of its code in
	 * _props, then redraws.
	 */
	@SuppressWarnings("unchecked")
	private void reloadSettings(CommandItem item) {
		// Returned codes that are not in _props are ignored. An empty result only triggers the
		// reload.
		for (PropertyInfo info : (List<PropertyInfo>) item.result) {
			for (int i = 0; i < _props.size(); i++) {
				if (info.code == _props.get(i)) {
					// The current value is narrowed to int to fit the item fields.
					int value = (int) info.currentValue.value;
					
					if (i == 0) {
						this.item.aperture = value;
					}
					
					if (i == 1) {
						this.item.shutterSpeed = value;
					}
					
					if (i == 2) {
						this.item.iso = value;
					}
					
					if (i == 3) {
						this.item.ev = value;
					}
					
					if (i == 4) {
						this.item.whiteBalance = value;
					}
					
					if (i == 5) {
						this.item.colorTemprature = value;
					}
					
					// Stops at the first matching position, so a code that appears twice in _props
					// only fills the earlier field.
					break;
				}
			}
		}
		
		_listView.reloadData();
	}
	
	/**
	 * Queues up to two requests with the same command byte, and it does nothing when no camera is
	 * known. The constructor does not call it, so the owner must call it once the view exists.
	 */
	public void loadCameraSettings() {
		DSLRClient client = DSLRClient.instance();
		CameraInfo cameraInfo = client.cameraInfo;
		
		if (cameraInfo == null) {
			return;
		}
		
		// request the current values of the listed properties
		CommandItem settingsItem = new CommandItem((byte) -123, this, onPropertiesLoaded);
		
		// One request lists every code in _props, and its reply goes through onPropertiesLoaded to
		// reloadSettings.
		for (Short code : _props) {
			settingsItem.parameters.add(code);
		}
		
		// An empty _props sends no batch request, and item keeps its current exposure values.
		if (settingsItem.parameters.size() > 0) {
			client.addCommand(settingsItem);
		}
		
		// A second request asks for the vendor's mode property, and its reply goes to
		// updateCameraMode.
		CommandItem modeItem = new CommandItem((byte) -123, this, updateCameraMode);
		
		// If neither vendor test passes, modeItem stays empty and is not sent, so cameraType stays
		// 0 and the bracketing list shows no rows.
		if (cameraInfo.isNikonCamera() && cameraInfo.supportProperty((short)0x500e)) {
			modeItem.parameters.add((short)0x500e);
		}
		
		if (cameraInfo.isCanonCamera() && cameraInfo.supportProperty((short)0xd105)) {
			modeItem.parameters.add((short)0xd105);
		}
		
		if (modeItem.parameters.size() > 0) {
			client.addCommand(modeItem);
		}
	}
	
	/**
	 * Reverses onTableViewSelected. The content slides in from the left while the editor slides
	 * out to the right, and then the editor is dropped.
	 */
	public void pushBack() {
		// If the content is still attached, there is nothing to go back from, so a second tap or a
		// repeated call returns here.
		if (_contentView.getParent() != null) {
			return;
		}
		addView(_contentView);
		
		// Uses this view's own size, which matches the content's size because onMeasure gives the
		// content the full area.
		final int w = getMeasuredWidth();
		final int h = getMeasuredHeight();
		
		_contentView.measure(
			MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
			MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)
		);
		
		_contentView.layout(0, 0, w, h);
		// Parks the content one width to the left before it slides back in.
		_contentView.setX(0 - w);
		
		// The content moves from -w to 0 while the editor moves from 0 to w over 200 ms with a
		// decelerate curve. For example, with w = 360 the content goes from -360 to 0 and the
		// editor from 0 to 360.
		ValueAnimator va1 = ValueAnimator.ofFloat(0 - w, 0).setDuration(200);
		ValueAnimator va2 = ValueAnimator.ofFloat(0, w).setDuration(200);
		
		// Both update listeners stop moving views once _inputView is null.
		va1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float x = (float) animation.getAnimatedValue();
				if (_inputView != null) {
					_contentView.setX(x);
				}
			}
		});
		
		va2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				if (_inputView == null) {
					return;
				}
				
				float x = (float) animation.getAnimatedValue();
				_inputView.setX(x);
			}
		});
		
		AnimatorSet animator = new AnimatorSet().setDuration(200);
		animator.playTogether(va1, va2);
		animator.setInterpolator(new DecelerateInterpolator());
		
		animator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				// The editor leaves the hierarchy only after it is off screen. Clearing _inputView
				// then makes onLayout fill the area with the content again.
				removeView(_inputView);
				_inputView = null;
				
				// Resets both the left edge and the translation, so the next layout pass starts
				// the content at 0.
				_contentView.setLeft(0);
				_contentView.setX(0);
				
				requestLayout();
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {
				
			}
		});
		
		animator.start();
	}
	
	/**
	 * Fills the size it is given. It measures the editor, if there is one, and the content at full
	 * size, then sizes the header and the table.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		
		setMeasuredDimension(width, height);
		
		if (_inputView != null) {
			_inputView.measure(
				MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
			);
		}
		
		// The header and table are children of _contentView, but they are measured here after
		// _contentView, so these specs are the last ones they get in this pass.
		_contentView.measure(
			MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
			MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
		);
		
		// The title gets the width less 92 and a height of 44, which leaves room for the back
		// button at the left.
		_lblTitle.measure(
			MeasureSpec.makeMeasureSpec(width - UiUtils.getPixel(92), MeasureSpec.EXACTLY),
			MeasureSpec.makeMeasureSpec(UiUtils.getPixel(44), MeasureSpec.EXACTLY)
		);
		
		_btnBack.measure(
			MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED),
			MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED)
		);
		
		// The table loses 57 from the height for the header area and 32 from the width for side
		// margins. For example, 360 by 640 gives a 328 by 583 table.
		int pw = UiUtils.getPixel(57);
		
		_listView.measure(
			MeasureSpec.makeMeasureSpec(width - UiUtils.getPixel(32), MeasureSpec.EXACTLY),
			MeasureSpec.makeMeasureSpec(height - pw, MeasureSpec.EXACTLY)
		);
	}
	
	/**
	 * Places the content and the editor by state, then places the header and the table.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		
		int width = r - l;
		int height = b - t;
		
		// While an editor is shown, the content is kept one width to the left, off screen, and the
		// editor fills the area.
		if (_inputView == null) {
			UiUtils.layoutView(_contentView, 0, 0, width, height);
		} else {
			UiUtils.layoutView(_contentView, 0 - width, 0, width, height);
			UiUtils.layoutView(_inputView, 0, 0, width, height);
		}
		
		int p1 = UiUtils.getPixel(16);
		int p2 = UiUtils.getPixel(22);
		int btnBackWidth = _btnBack.getMeasuredWidth();
		int btnBackHeight = _btnBack.getMeasuredHeight();
		
		// The back button sits 16 in from the left, with its centre at y 22.
		UiUtils.layoutView(_btnBack, p1, p2 - btnBackHeight / 2, btnBackWidth, btnBackHeight);
		
		p1 = UiUtils.getPixel(46);
		p2 = UiUtils.getPixel(22);
		int vw = _lblTitle.getMeasuredWidth();
		int vh = _lblTitle.getMeasuredHeight();
		
		// The title is centred horizontally, with its top at 22 - 22 = 0. Because it is 44 high,
		// its centre is also at 22, level with the back button.
		UiUtils.layoutView(_lblTitle, (width - vw) / 2, p2 - UiUtils.getPixel(22), vw, vh);
		
		p1 = UiUtils.getPixel(35);
		
		vw = _listView.getMeasuredWidth();
		vh = _listView.getMeasuredHeight();
		
		// The table is centred horizontally and aligned to the bottom. For example, width 360 and
		// a table 328 wide give x = 16.
		UiUtils.layoutView(_listView, (width - vw) / 2, height - vh, vw, vh);
	}

	/**
	 * Two-row pick list, Off and On, for item.customExposure. A tap stores the choice and returns
	 * at once.
	 */
	private class CustomExposureView extends FrameLayout implements TableViewAdapter {
		private BarButton btnBack = new BarButton(getContext());
		private TextView textTitle = new TextView(getContext());
		
		private TableView tableView;
		
		public CustomExposureView(@NonNull Context context) {
			super(context);
			
			addView(btnBack);
			addView(textTitle);
			
			tableView = new TableView(context);
			tableView.setAdapter(this);
			
			addView(tableView);
			
			btnBack.setImage(R.drawable.nav_back);
			
			btnBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pushBack();
				}
			});

			
			// No title text is set, so the header shows only the back button.
			textTitle.setTextColor(UiUtils.getColor(R.color.white));
			textTitle.setGravity(Gravity.CENTER);
									
			tableView.reloadData();
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);
			
			setMeasuredDimension(width, height);
			
			btnBack.measure(
				MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED)
			);

			textTitle.measure(
				MeasureSpec.makeMeasureSpec(width - UiUtils.getPixel(46) * 2, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(UiUtils.getPixel(44), MeasureSpec.EXACTLY)
			);
									
			tableView.measure(
				MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height - UiUtils.getPixel(57), MeasureSpec.EXACTLY)
			);
		}
		
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			super.onLayout(changed, l, t, r, b);
			
			int p1 = UiUtils.getPixel(16);
			int p2 = UiUtils.getPixel(22);
			
			int vw = btnBack.getMeasuredWidth();
			int vh = btnBack.getMeasuredHeight();
			
			UiUtils.layoutView(btnBack, p1, p2 - vh / 2, vw, vh);

			vw = textTitle.getMeasuredWidth();
			vh = textTitle.getMeasuredHeight();
			
			UiUtils.layoutView(textTitle, (r - l - vw) / 2, p2 - vh / 2, vw, vh);
						
			vw = tableView.getMeasuredWidth();
			vh = tableView.getMeasuredHeight();
									
			UiUtils.layoutView(tableView, 0, b - t - vh, vw, vh);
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
		public int heightOfRowInSection(TableView tableView, int section,
				int row) {
			return UiUtils.getPixel(44);
		}

		@Override
		public View getSectionView(TableView tableView, int section) {
			return null;
		}

		@Override
		public View getRowView(TableView tableView, int section, int row) {
			CheckedView cell = new CheckedView(getContext());
			
			// Row 0 is Off and row 1 is On, matching the comparison used for the check mark.
			if (row == 0) {
				cell._textView.setText(R.string.off);
			} else {
				cell._textView.setText(R.string.on);
			}
			
			// Checks the row that matches the current flag. For example, customExposure false puts
			// the mark on row 0.
			cell.setChecked(IntervalometerView.this.item.customExposure == (row == 1));
			
			return cell;
		}

		/**
		 * Selecting any row stores the choice and returns at once; there is no separate confirm
		 * step.
		 */
		@Override
		public void onTableViewSelected(TableView tableView, int section,
				int row) {
			IntervalometerView.this.item.customExposure = (row == 1);
			pushBack();
		}
		
	}
	
	
	/**
	 * Pick list of the values the camera allows for one property. type says which item field it
	 * edits, in the same 0 to 5 order as _props.
	 */
	private class CameraSettingView extends FrameLayout implements TableViewAdapter {
		
		private BarButton btnBack = new BarButton(getContext());
		private TextView textTitle = new TextView(getContext());
		
		/**
		 * The property whose allowed values are listed. When it is 0, load sends no request and
		 * the list stays empty.
		 */
		public short propertyCode;
		/**
		 * Chooses the item field, in the same order as getRowView and reloadSettings.
		 */
		public int type;
		
		/**
		 * Unregisters this panel as the target of its own request, matching the this that load
		 * passes.
		 */
		@Override
		protected void onDetachedFromWindow() {
			super.onDetachedFromWindow();
			
			CommandItem.removeTarget(this);
		}
		
		/**
		 * Turns the camera's description of one property into _options. It expects a single
		 * PropertyInfo.
		 */
		private OnCommandExecutedListener onPropertyLoaded = new OnCommandExecutedListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onCommandExecuted(CommandItem item) {
				List<PropertyInfo> result = (List<PropertyInfo>) item.result;
				
				// Does nothing unless the result holds exactly one entry.
				if (result.size() == 1 && _options != null) {
					PropertyInfo p = result.get(0);
					
					// Clears the list first, so a repeated reply replaces the list instead of
					// adding to it. A property with no values leaves the list empty.
					_options.clear();
					
					if (p.values != null && p.values.length > 0) {
												// Flag 2 lists the allowed values one by one.
												if (p.flag == 2) {
													 //enumerate 
													for (int i=0;i<p.values.length;i++) {
														PropertyValue v = p.values[i];
														_options.add(v.value);
													}
												} else {
													//range
													final long min = p.values[0].value;
													final long max = p.values[1].value;
													final long step = p.values[2].value;
													
													// Any other flag reads values[0], [1] and [2] as
													// min, max and step, with max included. For example,
													// 100, 400 and 100 give 100, 200, 300, 400.
													long v = min;
													
													while (v <= max) {
														_options.add(v);
														
														v += step;
													}
												}
												
											}
					
					// The row count follows _options.size(), so the table only shows values after
					// this reload.
					tableView.reloadData();
				}
			}
		};
		
		public CameraSettingView(@NonNull Context context) {
			super(context);
			
			addView(btnBack);
			addView(textTitle);
			
			tableView = new TableView(context);
			tableView.setAdapter(this);
			
			addView(tableView);
			
			btnBack.setImage(R.drawable.nav_back);
			
			btnBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pushBack();
				}
			});

			
			textTitle.setTextColor(UiUtils.getColor(R.color.white));
			textTitle.setGravity(Gravity.CENTER);
			
			tableView.reloadData();
		}
		
		/**
		 * The allowed values, kept as long so that 32-bit unsigned values fit.
		 */
		private List<Long> _options = new ArrayList<Long>();
		private TableView tableView;
		
		/**
		 * Sets the title, then asks the camera for this one property, with this panel as target
		 * and onPropertyLoaded as handler.
		 */
		private void load() {
			if (propertyCode != 0) {
				textTitle.setText(DevicePropertyUtils.propertyName(propertyCode, false));
				requestLayout();
				
				// requestLayout above lets the header measure again after the title text changes.
				CommandItem item = new CommandItem((byte) -123, this, onPropertyLoaded);
				item.parameters.add(propertyCode);
				
				DSLRClient.instance().addCommand(item);
			}
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);
			
			setMeasuredDimension(width, height);
			
			btnBack.measure(
				MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED)
			);

			textTitle.measure(
				MeasureSpec.makeMeasureSpec(width - UiUtils.getPixel(46) * 2, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(UiUtils.getPixel(44), MeasureSpec.EXACTLY)
			);
			
			tableView.measure(
			    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
			    MeasureSpec.makeMeasureSpec(height - UiUtils.getPixel(57), MeasureSpec.EXACTLY)
			);
		}
		
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			super.onLayout(changed, l, t, r, b);
			
			int p1 = UiUtils.getPixel(16);
			int p2 = UiUtils.getPixel(22);
			
			int vw = btnBack.getMeasuredWidth();
			int vh = btnBack.getMeasuredHeight();
			
			UiUtils.layoutView(btnBack, p1, p2 - vh / 2, vw, vh);

			vw = textTitle.getMeasuredWidth();
			vh = textTitle.getMeasuredHeight();
			
			UiUtils.layoutView(textTitle, (r - l - vw) / 2, p2 - vh / 2, vw, vh);
			
			vw = tableView.getMeasuredWidth();
			vh = tableView.getMeasuredHeight();
									
			UiUtils.layoutView(tableView, 0, b - t - vh, vw, vh);
		}

		@Override
		public int numberOfSections(TableView tableView) {
			return 1;
		}

		@Override
		public int numberRowsInSection(TableView tableView, int section) {
			return _options.size();
		}

		@Override
		public int heightOfSection(TableView tableView, int section) {
			return 0;
		}

		@Override
		public int heightOfRowInSection(TableView tableView, int section,
				int row) {
			return UiUtils.getPixel(44);
		}

		@Override
		public View getSectionView(TableView tableView, int section) {
			return null;
		}

		@Override
		public View getRowView(TableView tableView, int section, int row) {
			CheckedView cell = new CheckedView(getContext());
			// The value is kept as long, and the int fields it is compared with are widened to
			// long.
			final long value = _options.get(row);
			
			cell._textView.setText(DevicePropertyUtils.propertyValueText(propertyCode,
					value, false));
			
			// type picks which field to compare, so at most one row is checked per value.
			if (type == 0) {
				if (item.aperture == value) {
					cell.setChecked(true);
				}
			}
			
			if (type == 1) {
				if (item.shutterSpeed == value) {
					cell.setChecked(true);
				}
			}
			
			if (type == 2) {
				if (item.iso == value) {
					cell.setChecked(true);
				}
			}
			
			if (type == 3) {
				if (item.ev == value) {
					cell.setChecked(true);
				}
			}
						
			if (type == 4) {
				if (item.whiteBalance == value) {
					cell.setChecked(true);
				}
			}
			
			if (type == 5) {
				if (item.colorTemprature == value) {
					cell.setChecked(true);
				}
			}
			
			return cell;
		}

		@Override
		public void onTableViewSelected(TableView tableView, int section,
				int row) {
			// Keeps only the low 32 bits before narrowing. For example, 0xFFFFFFFF becomes -1 and
			// 0x100000005 becomes 5.
			final int value = (int)(_options.get(row) & 0xFFFFFFFFL);
			
			if (type == 0) {
				item.aperture = value;
			}
			
			if (type == 1) {
				item.shutterSpeed = value;
			}
			
			if (type == 2) {
				item.iso = value;
			}
			
			if (type == 3) {
				item.ev = value;
			}			
			
			if (type == 4) {
				item.whiteBalance = value;
			}
			
			if (type == 5) {
				item.colorTemprature = value;
			}
						
			// Returns straight after the field is written.
			pushBack();
		}
	}
	
	
	/**
	 * Pick list for the bracketing type. Row 0 is always Off, and the other rows depend on
	 * cameraType: 1 offers shutter speed and ISO, 2 offers EV and ISO, and 3 offers all three.
	 */
	private class BracketTypeView extends FrameLayout implements TableViewAdapter {
		private BarButton btnBack = new BarButton(getContext());
		private TextView textTitle = new TextView(getContext());
		
		private TableView tableView;
		
		public BracketTypeView(@NonNull Context context) {
			super(context);
			
			tableView = new TableView(context);
			tableView.setAdapter(this);
			
			addView(btnBack);
			addView(textTitle);
			addView(tableView);
			
			btnBack.setImage(R.drawable.nav_back);
			
			textTitle.setText(R.string.bracketing_type);
			textTitle.setTextColor(UiUtils.getColor(R.color.white));
			textTitle.setGravity(Gravity.CENTER);
			
			btnBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pushBack();
				}
			});
			
			load();
		}
		
		/**
		 * Reloads the outer main table, _listView, not this panel's own table.
		 */
		private void load() {
			_listView.reloadData();
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);
			
			setMeasuredDimension(width, height);
			
			btnBack.measure(
				MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED)
			);

			textTitle.measure(
				MeasureSpec.makeMeasureSpec(width - UiUtils.getPixel(46) * 2, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(UiUtils.getPixel(44), MeasureSpec.EXACTLY)
			);
			
			tableView.measure(
				MeasureSpec.makeMeasureSpec(width - UiUtils.getPixel(32), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height - UiUtils.getPixel(57), MeasureSpec.EXACTLY)
			);
		}
		
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			super.onLayout(changed, l, t, r, b);
			
			int width = r - l;
			
			int p1 = UiUtils.getPixel(16);
			int p2 = UiUtils.getPixel(22);
			
			int vw = btnBack.getMeasuredWidth();
			int vh = btnBack.getMeasuredHeight();
			
			UiUtils.layoutView(btnBack, p1, p2 - vh / 2, vw, vh);

			p2 = UiUtils.getPixel(22);
			
			vw = textTitle.getMeasuredWidth();
			vh = textTitle.getMeasuredHeight();
			
			UiUtils.layoutView(textTitle, (width - vw) / 2, p2 - vh / 2, vw, vh);
			
			vw = tableView.getMeasuredWidth();
			vh = tableView.getMeasuredHeight();
			
			UiUtils.layoutView(tableView, (width-vw)/2, b-t-vh, vw, vh);
		}

		@Override
		public int numberOfSections(TableView tableView) {
			return 1;
		}

		@Override
		public int numberRowsInSection(TableView tableView, int section) {
			// No rows until the mode reply sets cameraType.
			if (cameraType == 0) {
				return 0;
			}
			
			// Only cameraType 3 offers the EV, shutter speed and ISO rows together.
			if (cameraType == 3) { 
				return 4;
			} else {
				return 3;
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
		public View getSectionView(TableView tableView, int section) {
			return null;
		}

		/**
		 * The label and the check mark come from the same row-to-type mapping as
		 * onTableViewSelected, so the two must change together.
		 */
		@Override
		public View getRowView(TableView tableView, int section, int row) {
			CheckedView cell = new CheckedView(getContext());
			
			if (row == 0) {
				cell._textView.setText(R.string.off);
				cell.setChecked(item.bracketType == 0);
			} else {
				
				// cameraType 1 has no EV row, so row 1 is shutter speed (2) and row 2 is ISO (3).
				if (cameraType == 1) {
								
					if (row == 1) {
						cell._textView.setText(R.string.shutter_speed);
						cell.setChecked(item.bracketType == 2);
					}
					
					if (row == 2) {
						cell._textView.setText(R.string.iso);
						cell.setChecked(item.bracketType == 3);
					}
				}
	
				if (cameraType == 2) {
					if (row == 1) {
						cell._textView.setText(R.string.ev);
						cell.setChecked(item.bracketType == 1);
					}
					
					if (row == 2) {
						cell._textView.setText(R.string.iso);
						cell.setChecked(item.bracketType == 3);
					}
				}
								
				if (cameraType == 3) {
					if (row == 1) {
						cell._textView.setText(R.string.ev);
						cell.setChecked(item.bracketType == 1);
					}
					
					if (row == 2) {
						cell._textView.setText(R.string.shutter_speed);
						cell.setChecked(item.bracketType == 2);
					}
					
					if (row == 3) {
						cell._textView.setText(R.string.iso);
						cell.setChecked(item.bracketType == 3);
					}
				}
			}
				
			return cell;
		}

		/**
		 * Converts the tapped row back to a bracketType code through the same table as getRowView,
		 * then returns.
		 */
		@Override
		public void onTableViewSelected(TableView tableView, int section,	int row) {
			if (row == 0) {
				item.bracketType = 0; // off
			} else {
				if (cameraType == 1) {				
					if (row == 1) {
						item.bracketType = 2; // shutter speed
					}
					
					if (row == 2) {
						item.bracketType = 3; // ISO
					}
				}
				
				if (cameraType == 2) {
					if (row == 1) {
						item.bracketType = 1; // EV
					}
					
					if (row == 2) {
						item.bracketType = 3; // ISO
					}
				}
				
				if (cameraType == 3) {
					if (row == 1) {
						item.bracketType = 1; // EV
					}
					
					if (row == 2) {
						item.bracketType = 2; // shutter speed
					}
					
					if (row == 3) {
						item.bracketType = 3; // ISO
					}
				}												
			}
			
			// When bracketing is turned on, a step or count of 0 or below becomes 1, so the new
			// rows show at least 1.
			if (item.bracketType != 0) {
				if (item.bracketStep <= 0) {
					item.bracketStep = 1;
				}
				
				if (item.bracketCount <= 0) {
					item.bracketCount = 1;
				}
			}
						
			pushBack();
		}
	}
	
	/**
	 * Numeric editor for item.bracketStep. The value is written on every edit, so the back button
	 * only returns.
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
			editShot.setTextColor(0xFFFFFFFF);
			editShot.setGravity(Gravity.CENTER);
			// Prefills the field with the current step.
			editShot.setText(String.format("%d", item.bracketStep));
			
						
			editShot.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
					
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					// Runs after every change to the text, including the prefill set above.
					String v = s.toString();
					
					// Starts at 0, so text that cannot be parsed stores 0.
					byte b = 0;
					
					try {
						// Empty or non-numeric text leaves 0. Values past 127 are held at 127. A
						// typed 0 stays 0.
						b = (byte) Math.min(Integer.parseInt(v), Byte.MAX_VALUE);
					} catch (Exception e) {
						
					}
					
					// A negative parsed value becomes 1. For example, "-3" gives 1.
					if (b < 0) {
						b = 1;
					}
					
					item.bracketStep = b;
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
			
			btnBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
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
			
			btnBack.measure(
				MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED)
			);

			textTitle.measure(
				MeasureSpec.makeMeasureSpec(width - UiUtils.getPixel(46) * 2, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(UiUtils.getPixel(44), MeasureSpec.EXACTLY)
			);

			// The field is 56 in from each side and 42 tall, centred at y 78. The tip is 80 in
			// from each side and 240 tall, with its top at y 96.
			editShot.measure(
					MeasureSpec.makeMeasureSpec(width - UiUtils.getPixel(56) * 2, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(UiUtils.getPixel(42), MeasureSpec.EXACTLY)
			);

			textTip.measure(
					MeasureSpec.makeMeasureSpec(width - UiUtils.getPixel(80) * 2, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(UiUtils.getPixel(240), MeasureSpec.EXACTLY)
			);
		}
 
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			super.onLayout(changed, l, t, r, b);
			
			int width = r - l;
			
			int p1 = UiUtils.getPixel(16);
			int p2 = UiUtils.getPixel(22);
			
			int vw = btnBack.getMeasuredWidth();
			int vh = btnBack.getMeasuredHeight();
			
			UiUtils.layoutView(btnBack, p1, p2 - vh / 2, vw, vh);

			p2 = UiUtils.getPixel(22);
			
			vw = textTitle.getMeasuredWidth();
			vh = textTitle.getMeasuredHeight();
			
			UiUtils.layoutView(textTitle, (width - vw) / 2, p2 - vh / 2, vw, vh);

			p1 = UiUtils.getPixel(78);
			
			vw = editShot.getMeasuredWidth();
			vh = editShot.getMeasuredHeight();
			
			UiUtils.layoutView(editShot, (width - vw) / 2, p1 - vh / 2, vw, vh);
			
			p1 = UiUtils.getPixel(96);
			
			vw = textTip.getMeasuredWidth();
			vh = textTip.getMeasuredHeight();
			
			// The tip's top is placed at p1, not centred on it like the field above.
			UiUtils.layoutView(textTip, (width - vw) / 2, p1, vw, vh);
		}
	}
	
	/**
	 * Numeric editor for item.bracketCount. It has the same layout as BracketStepView and also
	 * writes on every edit.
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
			editShot.setTextColor(0xFFFFFFFF);
			editShot.setGravity(Gravity.CENTER);
			editShot.setText(String.format("%d", item.bracketCount));
						
			editShot.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
					
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					String v = s.toString();
					
					byte b = 0;
					
					try {
						// Same parsing as the step editor, except that empty or non-numeric text
						// keeps the previous count.
						b = (byte) Math.min(Integer.parseInt(v), Byte.MAX_VALUE);
					} catch (Exception e) {
						// Returning here skips the write below, so the last good count stays.
						return;
					}
					
					if (b < 0) {
						b = 1;
					}
					
					// Stores the count as a byte, held at 127 at most by the parse above.
					item.bracketCount = b;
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
			
			btnBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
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
			
			btnBack.measure(
				MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED)
			);

			textTitle.measure(
					MeasureSpec.makeMeasureSpec(width - UiUtils.getPixel(46) * 2, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(UiUtils.getPixel(44), MeasureSpec.EXACTLY)
				);

			editShot.measure(
					MeasureSpec.makeMeasureSpec(width - UiUtils.getPixel(56) * 2, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(UiUtils.getPixel(42), MeasureSpec.EXACTLY)
			);

			textTip.measure(
					MeasureSpec.makeMeasureSpec(width - UiUtils.getPixel(80) * 2, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(UiUtils.getPixel(240), MeasureSpec.EXACTLY)
			);
		}
 
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			super.onLayout(changed, l, t, r, b);
			
			int width = r - l;

			// back
			int p1 = UiUtils.getPixel(16);
			int p2 = UiUtils.getPixel(22);
			
			int vw = btnBack.getMeasuredWidth();
			int vh = btnBack.getMeasuredHeight();
			
			UiUtils.layoutView(btnBack, p1, p2 - vh / 2, vw, vh);

			// title
			p2 = UiUtils.getPixel(22);
			
			vw = textTitle.getMeasuredWidth();
			vh = textTitle.getMeasuredHeight();
			
			UiUtils.layoutView(textTitle, (width - vw) / 2, p2 - vh / 2, vw, vh);

			// input
			p1 = UiUtils.getPixel(78);
			
			vw = editShot.getMeasuredWidth();
			vh = editShot.getMeasuredHeight();
			
			UiUtils.layoutView(editShot, (width - vw) / 2, p1 - vh / 2, vw, vh);
			
			// tip
			p1 = UiUtils.getPixel(96);
			
			vw = textTip.getMeasuredWidth();
			vh = textTip.getMeasuredHeight();
			
			UiUtils.layoutView(textTip, (width - vw) / 2, p1, vw, vh);
		}
	}
	
	/**
	 * Minutes and seconds editor for item.bulbInterval, which is held in milliseconds. Unlike the
	 * shot and bracketing editors, it writes only when the back button is tapped.
	 */
	private class BulbView extends FrameLayout {
		private BarButton btnBack = new BarButton(getContext());
		private TextView textTitle = new TextView(getContext());
		private EditText edit_minute = new EditText(getContext());
		private EditText edit_second = new EditText(getContext());
		private TextView text_minute = new TextView(getContext());
		private TextView text_second = new TextView(getContext());
		
		public BulbView(@NonNull Context context) {
			super(context);
			
			addView(btnBack);
			addView(textTitle);
			addView(edit_minute);
			addView(edit_second);
			addView(text_minute);
			addView(text_second);
			
			btnBack.setImage(R.drawable.nav_back);
			
			btnBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// If either field does not parse, both are ignored and the previous interval
					// stays.
					try {
						int minute = Integer.parseInt(edit_minute.getText().toString());
						int second = Integer.parseInt(edit_second.getText().toString());
						
						// Converts to milliseconds. For example, 2 and 30 give (120 + 30) * 1000 =
						// 150000.
						item.bulbInterval = (minute * 60 + second) * 1000;
						
						// Caps the result at 43,200,000 ms, which is 720 minutes.
						if (item.bulbInterval > 43200000) {
							item.bulbInterval = 43200000;
						}
					} catch (Exception e) {
						
					}
					
					// Returns whether or not the parse worked.
					pushBack();
				}
			});

			textTitle.setText(R.string.bulb);
			textTitle.setTextColor(UiUtils.getColor(R.color.white));
			textTitle.setGravity(Gravity.CENTER);

			// Splits the stored milliseconds back into fields. For example, 150000 gives "02" and
			// "30".
			int minute = item.bulbInterval / 1000 / 60;
			int second = (item.bulbInterval % 60000) / 1000;
			
			edit_minute.setText(String.format("%02d", minute));
			edit_minute.setInputType(InputType.TYPE_CLASS_NUMBER);
			edit_minute.setBackgroundResource(R.drawable.common_text_field);
			edit_minute.setTextColor(0xFFFFFFFF);
			edit_minute.setGravity(Gravity.CENTER);
			
			edit_second.setText(String.format("%02d", second));
			edit_second.setInputType(InputType.TYPE_CLASS_NUMBER);
			edit_second.setBackgroundResource(R.drawable.common_text_field);
			edit_second.setTextColor(0xFFFFFFFF);
			edit_second.setGravity(Gravity.CENTER);			
			
			text_minute.setText("m");
			text_minute.setTextColor(UiUtils.getColor(R.color.white));
			text_minute.setGravity(Gravity.CENTER);

			text_second.setText("s");
			text_second.setTextColor(UiUtils.getColor(R.color.white));
			text_second.setGravity(Gravity.CENTER);
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);
			
			setMeasuredDimension(width, height);
			
			btnBack.measure(
				MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED)
			);

			textTitle.measure(
				MeasureSpec.makeMeasureSpec(width - UiUtils.getPixel(46) * 2, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(UiUtils.getPixel(44), MeasureSpec.EXACTLY)
			);

			text_minute.measure(
				MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED)
			);

			text_second.measure(
				MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED)
			);

			// Two equal fields share the row after the outer margins, both unit labels and the 4 +
			// 8 + 4 gaps. For example, width 360 with labels 12 wide gives (360 - 32 - 24 - 16) /
			// 2 = 144.
			int w = (width - UiUtils.getPixel(16) * 2 - text_minute.getMeasuredWidth() - text_second.getMeasuredWidth() - UiUtils.getPixel(16)) / 2;
			
			edit_minute.measure(
				MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(UiUtils.getPixel(42), MeasureSpec.EXACTLY)
			);

			edit_second.measure(
				MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(UiUtils.getPixel(42), MeasureSpec.EXACTLY)
			);
		}
 
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			super.onLayout(changed, l, t, r, b);
			
			int width = r - l;

			// back
			int p1 = UiUtils.getPixel(16);
			int p2 = UiUtils.getPixel(22);
			
			int vw = btnBack.getMeasuredWidth();
			int vh = btnBack.getMeasuredHeight();
			
			UiUtils.layoutView(btnBack, p1, p2 - vh / 2, vw, vh);

			// title
			p2 = UiUtils.getPixel(22);
			
			vw = textTitle.getMeasuredWidth();
			vh = textTitle.getMeasuredHeight();
			
			UiUtils.layoutView(textTitle, (width - vw) / 2, p2 - vh / 2, vw, vh);
			
			p1 = UiUtils.getPixel(78);
			p2 = UiUtils.getPixel(16);
			
			vw = edit_minute.getMeasuredWidth();
			vh = edit_minute.getMeasuredHeight();
			
			// Reading left from x 16, the row holds: field, 4 gap, "m", 8 gap, field, 4 gap, "s".
			// Every piece is centred on y 78.
			UiUtils.layoutView(edit_minute, p2, p1 - vh / 2, vw, vh);
			
			// min
			p2 += (vw + UiUtils.getPixel(4));
			
			vw = text_minute.getMeasuredWidth();
			vh = text_minute.getMeasuredHeight();
			
			UiUtils.layoutView(text_minute, p2, UiUtils.getPixel(78) - vh / 2, vw, vh);

			// sec
			p2 += (vw + UiUtils.getPixel(8));
			
			vw = edit_second.getMeasuredWidth();
			vh = edit_second.getMeasuredHeight();
			
			UiUtils.layoutView(edit_second, p2, UiUtils.getPixel(78) - vh / 2, vw, vh);

			p2 += (vw + UiUtils.getPixel(4));
			
			vw = text_second.getMeasuredWidth();
			vh = text_second.getMeasuredHeight();
			
			UiUtils.layoutView(text_second, p2, UiUtils.getPixel(78) - vh / 2, vw, vh);
		}
	}
	
	/**
	 * Editor for item.time, with hour, minute and second fields separated by colons. It writes
	 * only when the back button is tapped.
	 */
	private class StartView extends FrameLayout {
		
		private BarButton btnBack = new BarButton(getContext());
		private TextView textTitle = new TextView(getContext());
		private EditText edit_hour = new EditText(getContext());
		private EditText edit_minute = new EditText(getContext());
		private EditText edit_second = new EditText(getContext());
		private TextView text_minute = new TextView(getContext());
		private TextView text_second = new TextView(getContext());
		
		
		public StartView(@NonNull Context context) {
			super(context);
			
			addView(btnBack);
			addView(textTitle);
			addView(edit_hour);
			addView(edit_minute);
			addView(edit_second);
			addView(text_minute);
			addView(text_second);
			
			btnBack.setImage(R.drawable.nav_back);
			
			btnBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each field parses on its own, so one bad field becomes 0 without touching
					// the others.
					String str_hour, str_minute, str_second;
					
					str_hour = edit_hour.getText().toString();
					str_minute = edit_minute.getText().toString();
					str_second = edit_second.getText().toString();
					
					int hour = 0;
					int minute = 0;
					int second = 0;
					
					try {
						hour = Integer.parseInt(str_hour);
					} catch (Exception e) {
						
					}
					
					try {
						minute = Integer.parseInt(str_minute);
					} catch (Exception e) {
						
					}
					
					try {
						second = Integer.parseInt(str_second);
					} catch (Exception e) {
						
					}
					
					// Values are stored as typed, narrowed to byte, with no range check. For
					// example, "300" becomes 44.
					item.time.hour = (byte)hour;
					item.time.minute = (byte)minute;
					item.time.second = (byte)second;
					
					pushBack();
				}
			});
			
			textTitle.setText(R.string.start);
			textTitle.setTextColor(UiUtils.getColor(R.color.white));
			textTitle.setGravity(Gravity.CENTER);
			
			// Prefills the fields from the stored time, zero-padded to two digits.
			byte hour = item.time.hour;
			byte minute = item.time.minute;
			byte second = item.time.second;
						
			edit_hour.setText(String.format("%02d", hour));
			edit_hour.setInputType(InputType.TYPE_CLASS_NUMBER);
			edit_hour.setBackgroundResource(R.drawable.common_text_field);
			edit_hour.setTextColor(0xFFFFFFFF);
			edit_hour.setGravity(Gravity.CENTER);
			
			edit_minute.setText(String.format("%02d", minute));
			edit_minute.setInputType(InputType.TYPE_CLASS_NUMBER);
			edit_minute.setBackgroundResource(R.drawable.common_text_field);
			edit_minute.setTextColor(0xFFFFFFFF);
			edit_minute.setGravity(Gravity.CENTER);			
			
			edit_second.setText(String.format("%02d", second));
			edit_second.setInputType(InputType.TYPE_CLASS_NUMBER);
			edit_second.setBackgroundResource(R.drawable.common_text_field);
			edit_second.setTextColor(0xFFFFFFFF);
			edit_second.setGravity(Gravity.CENTER);			
			
			text_minute.setText(":");
			text_minute.setTextColor(UiUtils.getColor(R.color.white));
			text_minute.setGravity(Gravity.CENTER);

			text_second.setText(":");
			text_second.setTextColor(UiUtils.getColor(R.color.white));
			text_second.setGravity(Gravity.CENTER);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);
			
			setMeasuredDimension(width, height);
			
			btnBack.measure(
				MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED)
			);

			textTitle.measure(
				MeasureSpec.makeMeasureSpec(width - UiUtils.getPixel(46) * 2, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(UiUtils.getPixel(44), MeasureSpec.EXACTLY)
			);

			text_minute.measure(
				MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED)
			);

			text_second.measure(
				MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED)
			);

			// Three equal fields share the row, less the 4 + 8 + 4 + 8 gaps. For example, width
			// 360, colons 10 each and getPixel(16) = 16 give (360 - 32 - 20 - 24) / 3 = 94.
			int w = (width - UiUtils.getPixel(16) * 2 - text_minute.getMeasuredWidth() - text_second.getMeasuredWidth() - UiUtils.getPixel(24)) / 3;
			
			edit_hour.measure(
				MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(UiUtils.getPixel(42), MeasureSpec.EXACTLY)
			);

			edit_minute.measure(
					MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(UiUtils.getPixel(42), MeasureSpec.EXACTLY)
			);

			edit_second.measure(
				MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(UiUtils.getPixel(42), MeasureSpec.EXACTLY)
			);
		}
		
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			super.onLayout(changed, l, t, r, b);
			
			int width = r - l;
						
			// back
			int p1 = UiUtils.getPixel(16);
			int p2 = UiUtils.getPixel(22);
			
			int vw = btnBack.getMeasuredWidth();
			int vh = btnBack.getMeasuredHeight();
			
			UiUtils.layoutView(btnBack, p1, p2 - vh / 2, vw, vh);

			// title
			p2 = UiUtils.getPixel(22);
			
			vw = textTitle.getMeasuredWidth();
			vh = textTitle.getMeasuredHeight();
			
			UiUtils.layoutView(textTitle, (width - vw) / 2, p2 - vh / 2, vw, vh);

			// Lays out from x 16: hour, 4 gap, colon, 8 gap, minute, 4 gap, colon, 8 gap, second.
			// These gaps add up to the 24 taken from the width in onMeasure.
			p1 = UiUtils.getPixel(78);
			p2 = UiUtils.getPixel(16);
			
			vw = edit_hour.getMeasuredWidth();
			vh = edit_hour.getMeasuredHeight();
			
			UiUtils.layoutView(edit_hour, p2, p1 - vh / 2, vw, vh);
			
			p2 += (vw + UiUtils.getPixel(4));
			
			vw = text_minute.getMeasuredWidth();
			vh = text_minute.getMeasuredHeight();
			
			UiUtils.layoutView(text_minute, p2, UiUtils.getPixel(78) - vh / 2, vw, vh);
			
			p2 += (vw + UiUtils.getPixel(8));
			
			vw = edit_minute.getMeasuredWidth();
			vh = edit_minute.getMeasuredHeight();
			
			UiUtils.layoutView(edit_minute, p2, UiUtils.getPixel(78) - vh / 2, vw, vh);

			p2 += (vw + UiUtils.getPixel(4));
			
			vw = text_second.getMeasuredWidth();
			vh = text_second.getMeasuredHeight();
			
			UiUtils.layoutView(text_second, p2, UiUtils.getPixel(78) - vh / 2, vw, vh);
			
			p2 += (vw + UiUtils.getPixel(8));
			
			vw = edit_second.getMeasuredWidth();
			vh = edit_second.getMeasuredHeight();
			
			UiUtils.layoutView(edit_second, p2, UiUtils.getPixel(78) - vh / 2, vw, vh);
		}
	}
	
	/**
	 * Minutes and seconds editor for item.interval, which is held in seconds. It writes only when
	 * the back button is tapped.
	 */
	private class IntervalView extends FrameLayout {
		private BarButton btnBack = new BarButton(getContext());
		private TextView textTitle = new TextView(getContext());
		private EditText edit_minute = new EditText(getContext());
		private EditText edit_second = new EditText(getContext());
		private TextView text_minute = new TextView(getContext());
		private TextView text_second = new TextView(getContext());
		
		public IntervalView(@NonNull Context context) {
			super(context);
			
			addView(btnBack);
			addView(textTitle);
			addView(edit_minute);
			addView(edit_second);
			addView(text_minute);
			addView(text_second);
			
			btnBack.setImage(R.drawable.nav_back);
			
			btnBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// If either field does not parse, the previous interval stays.
					try {
						int minute = Integer.parseInt(edit_minute.getText().toString());
						int second = Integer.parseInt(edit_second.getText().toString());
						
						// Carries whole minutes out of the seconds field. For example, 1 and 75
						// become 2 and 15, giving 135.
						minute += second / 60;
						second %= 60;
						
						item.interval = minute * 60 + second;
					} catch (Exception e) {
						
					}
					
					pushBack();
				}
			});
			
			textTitle.setText(R.string.interval);
			textTitle.setTextColor(UiUtils.getColor(R.color.white));
			textTitle.setGravity(Gravity.CENTER);
			
			// Splits the stored seconds into the two fields. For example, 135 gives "02" and "15".
			int minute = item.interval / 60;
			int second = item.interval % 60;
			
			edit_minute.setText(String.format("%02d", minute));
			edit_minute.setInputType(InputType.TYPE_CLASS_NUMBER);
			edit_minute.setBackgroundResource(R.drawable.common_text_field);
			edit_minute.setTextColor(0xFFFFFFFF);
			edit_minute.setGravity(Gravity.CENTER);
			
			edit_second.setText(String.format("%02d", second));
			edit_second.setInputType(InputType.TYPE_CLASS_NUMBER);
			edit_second.setBackgroundResource(R.drawable.common_text_field);
			edit_second.setTextColor(0xFFFFFFFF);
			edit_second.setGravity(Gravity.CENTER);			
			
			text_minute.setText("m");
			text_minute.setTextColor(UiUtils.getColor(R.color.white));
			text_minute.setGravity(Gravity.CENTER);

			text_second.setText("s");
			text_second.setTextColor(UiUtils.getColor(R.color.white));
			text_second.setGravity(Gravity.CENTER);
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);
			
			setMeasuredDimension(width, height);
			
			btnBack.measure(
				MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED)
			);

			textTitle.measure(
				MeasureSpec.makeMeasureSpec(width - UiUtils.getPixel(46) * 2, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(UiUtils.getPixel(44), MeasureSpec.EXACTLY)
			);

			text_minute.measure(
				MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED)
			);

			text_second.measure(
				MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED)
			);

			// Same two-field width rule as BulbView, with 16 for the 4 + 8 + 4 gaps.
			int w = (width - UiUtils.getPixel(16) * 2 - text_minute.getMeasuredWidth() - text_second.getMeasuredWidth() - UiUtils.getPixel(16)) / 2;
			
			edit_minute.measure(
				MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(UiUtils.getPixel(42), MeasureSpec.EXACTLY)
			);

			edit_second.measure(
				MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(UiUtils.getPixel(42), MeasureSpec.EXACTLY)
			);
		}
 
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			super.onLayout(changed, l, t, r, b);
			
			int width = r - l;

			// back
			int p1 = UiUtils.getPixel(16);
			int p2 = UiUtils.getPixel(22);
			
			int vw = btnBack.getMeasuredWidth();
			int vh = btnBack.getMeasuredHeight();
			
			UiUtils.layoutView(btnBack, p1, p2 - vh / 2, vw, vh);

			// title
			p2 = UiUtils.getPixel(22);
			
			vw = textTitle.getMeasuredWidth();
			vh = textTitle.getMeasuredHeight();
			
			UiUtils.layoutView(textTitle, (width - vw) / 2, p2 - vh / 2, vw, vh);
			
			p1 = UiUtils.getPixel(78);
			p2 = UiUtils.getPixel(16);
			
			vw = edit_minute.getMeasuredWidth();
			vh = edit_minute.getMeasuredHeight();
			
			UiUtils.layoutView(edit_minute, p2, p1 - vh / 2, vw, vh);
			
			// min
			p2 += (vw + UiUtils.getPixel(4));
			
			vw = text_minute.getMeasuredWidth();
			vh = text_minute.getMeasuredHeight();
			
			UiUtils.layoutView(text_minute, p2, UiUtils.getPixel(78) - vh / 2, vw, vh);

			// sec
			p2 += (vw + UiUtils.getPixel(8));
			
			vw = edit_second.getMeasuredWidth();
			vh = edit_second.getMeasuredHeight();
			
			UiUtils.layoutView(edit_second, p2, UiUtils.getPixel(78) - vh / 2, vw, vh);

			p2 += (vw + UiUtils.getPixel(4));
			
			vw = text_second.getMeasuredWidth();
			vh = text_second.getMeasuredHeight();
			
			UiUtils.layoutView(text_second, p2, UiUtils.getPixel(78) - vh / 2, vw, vh);
		}
	}
	
	/**
	 * Numeric editor for item.shots. It writes on every edit, so the back button only returns.
	 */
	private class ShotView extends FrameLayout {
		private BarButton btnBack = new BarButton(getContext());
		private TextView textTitle = new TextView(getContext());
		private EditText editShot = new EditText(getContext());
		
		public ShotView(@NonNull Context context) {
			super(context);
			
			addView(btnBack);
			addView(textTitle);
			addView(editShot);
			
			btnBack.setImage(R.drawable.nav_back);
			
			editShot.setText(String.format("%d", item.shots));
			editShot.setInputType(InputType.TYPE_CLASS_NUMBER);
			editShot.setBackgroundResource(R.drawable.common_text_field);
			editShot.setTextColor(0xFFFFFFFF);
			editShot.setGravity(Gravity.CENTER);
			
			editShot.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
					
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					String v = s.toString();
					// Empty or unparseable text stores 0, which the photos row shows as the Max
					// label.
					int h = 0;
					
					try {
						h = Integer.parseInt(v);
					} catch (Exception e) {
						
					}
					
					// Runs for the prefill as well, so opening the editor stores the same value
					// again.
					item.shots = h;
				}
			});
			
			textTitle.setText(R.string.number_of_shots);
			textTitle.setTextColor(UiUtils.getColor(R.color.white));
			textTitle.setGravity(Gravity.CENTER);
			
			btnBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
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
			
			btnBack.measure(
				MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED)
			);

			textTitle.measure(
				MeasureSpec.makeMeasureSpec(width - UiUtils.getPixel(46) * 2, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(UiUtils.getPixel(44), MeasureSpec.EXACTLY)
			);

			// The field is 56 in from each side and 42 tall, centred at y 78, like the bracketing
			// editors but with no tip below.
			editShot.measure(
					MeasureSpec.makeMeasureSpec(width - UiUtils.getPixel(56) * 2, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(UiUtils.getPixel(42), MeasureSpec.EXACTLY)
			);
		}
		
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			super.onLayout(changed, l, t, r, b);
			
			int width = r - l;

			// back
			int p1 = UiUtils.getPixel(16);
			int p2 = UiUtils.getPixel(22);
			
			int vw = btnBack.getMeasuredWidth();
			int vh = btnBack.getMeasuredHeight();
			
			UiUtils.layoutView(btnBack, p1, p2 - vh / 2, vw, vh);

			// title
			p2 = UiUtils.getPixel(22);
			
			vw = textTitle.getMeasuredWidth();
			vh = textTitle.getMeasuredHeight();
			
			UiUtils.layoutView(textTitle, (width - vw) / 2, p2 - vh / 2, vw, vh);

			
			p1 = UiUtils.getPixel(78);
			
			vw = editShot.getMeasuredWidth();
			vh = editShot.getMeasuredHeight();
			
			UiUtils.layoutView(editShot, (width - vw) / 2, p1 - vh / 2, vw, vh);
		}
	}
}

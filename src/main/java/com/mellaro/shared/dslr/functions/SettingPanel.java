/*
 * Shows a centered two-wheel picker for camera settings. The first wheel holds three fixed rows
 * (save destination, capture-to-device switch, storage), then one row per camera property. The
 * second wheel shows the choices for whichever first-wheel row is picked. Building the panel
 * queues a command that reads the supported properties, whose callback fills the first wheel, and
 * starts a background task that collects usable storages. Picks in the second wheel either write
 * fields on the shared DSLRClient instance or queue a command that sets a property on the camera,
 * whose reply replaces the cached property.
 */
package com.mellaro.shared.dslr.functions;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.mellaro.shared.R;
import com.mellaro.shared.common.FileItem;
import com.mellaro.shared.common.StorageInfo;
import com.mellaro.shared.common.UiUtils;
import com.mellaro.shared.dslr.core.CameraInfo;
import com.mellaro.shared.dslr.core.CommandItem;
import com.mellaro.shared.dslr.core.DSLRClient;
import com.mellaro.shared.dslr.core.DevicePropertyUtils;
import com.mellaro.shared.dslr.core.OnCommandExecutedListener;
import com.mellaro.shared.dslr.core.PropertyInfo;
import com.mellaro.shared.dslr.core.PropertyValue;
import com.mellaro.shared.dslr.picker.PickerView;
import com.mellaro.shared.dslr.picker.WheelPicker;
import com.mellaro.shared.http.HttpFs;
import com.mellaro.shared.image.util.AsyncTask;
import com.mellaro.shared.settings.Setting;

import java.util.ArrayList;
import java.util.List;

public class SettingPanel extends FunctionBasePanel implements WheelPicker.OnItemSelectedListener {

    private PickerView _picker;

    /**
     * _loading blocks a second property read while one is pending and is cleared in updateInfo;
     * _loadingStorage does the same for LoadTask and is cleared in its onPostExecute.
     */
    private boolean _loading;
    private boolean _loadingStorage;

    /**
     * Properties from the read command, kept in the same order as first-wheel rows 3 onward, so
     * row r maps to entry r - 3; entries are swapped in place when a set command reports back.
     */
    private List<PropertyInfo> _options = new ArrayList<>();
    /**
     * Storages kept by the last LoadTask; while empty, the storage row offers only n/a and save-to
     * offers only the camera.
     */
    private List<StorageInfo> _storages = new ArrayList<>();

    public SettingPanel(@NonNull Context context) {
        super(context);

        _picker = new PickerView(context);
        addView(_picker);
        _picker.setOnItemSelectedListener(this);

        // Both loads start here: the property read goes through the client's command queue and the
        // storage scan runs on the thread pool, so either may finish first.
        loadSettings();
        load();
    }

    public void load() {
        // Returns at once while a scan is still running, so repeated calls never stack tasks.
        if(_loadingStorage) return;

        _loadingStorage = true;
        new LoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // The panel takes the whole size it is given; only the picker is capped below.
        setMeasuredDimension(width, height);

        // Caps the picker at the pixel sizes UiUtils.getPixel gives for 345 and 180; a smaller
        // panel passes its own width or height through, for example a 300-pixel-wide panel under a
        // larger cap gives a 300-pixel-wide picker.
        int pickerWidth = UiUtils.getPixel(345);
        int pickerHeight = UiUtils.getPixel(180);

        if(width >= pickerWidth) {
            width = pickerWidth;
        }
        if(height >= pickerHeight) {
            height = pickerHeight;
        }

        _picker.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        super.onLayout(changed, left, top, right, bottom);

        int width = _picker.getMeasuredWidth();
        int height = _picker.getMeasuredHeight();
        // Centers the picker using integer division: an 800-pixel-wide panel with a 345-pixel
        // picker gives x = 227.
        int x = (right - left - width) / 2;
        int y = (bottom - top - height) / 2;
        UiUtils.layoutView(_picker, x, y, width, height);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onItemSelected(WheelPicker picker, Object data, int position) {

        // Section 0 is the setting-name wheel and section 1 the choice wheel; a pick in section 0
        // rebuilds section 1, while a pick in section 1 applies the choice.
        int section = _picker.getSection(picker);
        DSLRClient client = DSLRClient.instance();
        if(section == 0) {
            List options = new ArrayList();
            int selected = 0;
            // Save-to offers the camera and, only when storages were found, the storage option.
            if(position == 0 ) {
                options.add(UiUtils.getString(R.string.camera));
                if (_storages.size() > 0) {
                    options.add(UiUtils.getString(R.string.storage));
                }
                // A stored destination beyond the offered rows falls back to row 0; with no
                // storages the list has one entry, so a stored 1 shows the camera.
                if(client.photoDestination < options.size()) {
                    selected = client.photoDestination;
                }
            }
            else if(position == 1) {
                options.add(UiUtils.getString(R.string.off));
                options.add(UiUtils.getString(R.string.on));

                if (client.captureToLocal) {
                    selected = 1;
                }
            }
            else if(position == 2) {
                if (_storages.size() > 0) {
                    for (StorageInfo storage : _storages) {
                        // selected is read before the add, so it becomes the index the matching
                        // storage title is about to take.
                        if (TextUtils.equals(storage.title, client.capturedStorage)) {
                            selected = options.size();
                        }
                        options.add(storage.title);
                    }
                }
                else {
                    options.add(UiUtils.getString(R.string.n_a));
                }
            }
            else {
                PropertyInfo property = _options.get(position - 3);
                // For a range, values holds min, max and step in that order and the choices are
                // every step from min to max; min 0, max 10, step 5 gives 0, 5, 10, and a current
                // value of 5 selects row 1.
                if (property.flag == 1) {//range
                    long min = property.values[0].value;
                    long max = property.values[1].value;
                    long step = property.values[2].value;
                    for (long value = min; value <= max; value += step) {
                        if (value == property.currentValue.value) {
                            selected = options.size();
                        }
                        options.add(DevicePropertyUtils.propertyValueText(property.code,
                                value, false));
                    }
                }
                else if (property.flag == 2) {//enumeration
                    for (PropertyValue value : property.values) {
                        // A dataType of -1 marks string values, matched by text; other types are
                        // matched by number.
                        if(property.dataType == -1) {//string

                            if (TextUtils.equals(property.currentValue.text, value.text)) {
                                selected = options.size();
                            }
                            options.add(value.text);
                        }
                        else {
                            if (value.value == property.currentValue.value) {
                                selected = options.size();
                            }
                            options.add(DevicePropertyUtils.propertyValueText(property.code,
                                    value.value, false));
                        }
                    }
                }
            }

            // An empty list leaves section 1 as it was.
            if(options.size() > 0) {
                _picker.setData(1, options, selected);
            }
        }

        if (section == 1) {
            // The row picked in section 0 decides what position means here.
            int index = _picker.getSelectedRowInSection(0);
            if(index == 0) {
                client.photoDestination = position;
                // Choosing a non-camera destination with no storage yet set defaults to the last
                // path segment of the first storage's URL.
                if(client.photoDestination != 0 && TextUtils.isEmpty(client.capturedStorage) && _storages.size() > 0) {
                    client.capturedStorage = _storages.get(0).url.getLastPathSegment();
                }
            }
            else if(index == 1) {
                client.captureToLocal = position == 1;
            }
            else if(index == 2) {
                if(position < _storages.size()) {
                    client.capturedStorage = _storages.get(position).url.getLastPathSegment();
                }
            }
            else {
                PropertyInfo property = _options.get(index - 3);
                // Parameters are filled in the order code, data type, value; the reply goes to
                // onDevicePropertyUpdated.
                CommandItem cmd = new CommandItem((byte) -126, this,
                        onDevicePropertyUpdated);
                cmd.parameters.add(property.code);
                cmd.parameters.add(property.dataType);
                if (property.flag == 1) {//range
                    int i = 0;
                    long min = property.values[0].value;
                    long max = property.values[1].value;
                    long step = property.values[2].value;
                    // Walks the same steps used to build the choices, so position 2 in the range
                    // 0, 5, 10 sends 10.
                    for (long value = min; value <= max; value += step) {
                        if (i == position) {
                            cmd.parameters.add(value);
                            break;
                        }
                        i++;
                    }
                }
                else if (property.flag == 2) {//enumeration
                    int i = 0;
                    for (PropertyValue value : property.values) {
                        if (i == position) {
                            if(property.dataType == -1) {//string
                                cmd.parameters.add(value.text);
                            }
                            else {
                                cmd.parameters.add(value.value);
                            }
                            break;
                        }
                        i++;
                    }
                }

                // Only three parameters means a value was found for position; otherwise nothing is
                // sent.
                if (cmd.parameters.size() == 3) {
                    client.addCommand(cmd);
                }
            }
        }
    }

    private void loadSettings() {
        DSLRClient client = DSLRClient.instance();
        CameraInfo camera = client.cameraInfo;

        // Skips a new read while one is still pending.
        if (!_loading) {
            _loading = true;

            CommandItem cmd = new CommandItem((byte) -123, this,
                    updateInfo);
            cmd.requiredState = 3;

            // Each code is added only when the camera reports support for it, and the order of
            // adds sets the order of first-wheel rows from row 3.
            if (camera.supportProperty((short) 20484)) {
                cmd.parameters.add((short) 20484);
            }
            if (camera.supportVendorProperty((short) -12000)) {
                cmd.parameters.add((short) -12000);
            }
            if (camera.supportVendorProperty((short) -11999)) {
                cmd.parameters.add((short) -11999);
            }
            if (camera.supportVendorProperty((short) -11998)) {
                cmd.parameters.add((short) -11998);
            }
            if (camera.supportVendorProperty((short) -11997)) {
                cmd.parameters.add((short) -11997);
            }
            // Some codes are only asked for when the camera reports itself as a Nikon.
            if (camera.isNikonCamera() && camera.supportProperty((short) -12239)) {
                cmd.parameters.add((short) -12239);
            }
            if (camera.supportProperty((short) 20483)) {
                cmd.parameters.add((short) 20483);
            }
            if (camera.isNikonCamera() && camera.supportProperty((short) -11959)) {
                cmd.parameters.add((short) -11959);
            }
            if (camera.isNikonCamera() && camera.supportProperty((short) -12266)) {
                cmd.parameters.add((short) -12266);
            }
            if (camera.isNikonCamera() && camera.supportProperty((short) -11960)) {
                cmd.parameters.add((short) -11960);
            }
            // In this pair and the next, the Nikon code is used when possible, otherwise the other
            // code, so at most one of each pair is asked for.
            if (camera.isNikonCamera() && camera.supportProperty((short) -12121)) {
                cmd.parameters.add((short) -12121);
            }
            else if (camera.supportProperty((short) 20516)) {
                cmd.parameters.add((short) 20516);
            }
            if (camera.isNikonCamera() && camera.supportProperty((short) -12128)) {
                cmd.parameters.add((short) -12128);
            }
            else if (camera.supportProperty((short) 20515)) {
                cmd.parameters.add((short) 20515);
            }
            if (camera.isNikonCamera() && camera.supportProperty((short) -12125)) {
                cmd.parameters.add((short) -12125);
            }
            if (camera.supportVendorProperty((short) -11845)) {
                cmd.parameters.add((short) -11845);
            }

            // With no supported codes no command is queued, and the first wheel is never filled.
            if (cmd.parameters.size() > 0) {
                client.addCommand(cmd);
            }
        }
    }

    private OnCommandExecutedListener onDevicePropertyUpdated = new OnCommandExecutedListener() {
        @Override
        public void onCommandExecuted(CommandItem cmd) {

            PropertyInfo newProperty = (PropertyInfo)cmd.result;
            // A missing result leaves the cache unchanged.
            if(newProperty == null) {
                return;
            }
            for(int i = 0; i < _options.size(); ++i) {
                PropertyInfo oldProperty = _options.get(i);
                // Replaces in place at the same index so first-wheel rows still map to index - 3;
                // section 1 is not rebuilt here.
                if(oldProperty.code == newProperty.code) {
                    _options.remove(i);
                    _options.add(i, newProperty);
                    break;
                }
            }
        }
    };

    private OnCommandExecutedListener updateInfo = new OnCommandExecutedListener() {
        @SuppressWarnings("unchecked")
        @Override
        public void onCommandExecuted(CommandItem cmd) {
            _loading = false;

            _options.clear();
            // The result is cast to a list of PropertyInfo, and its order becomes the row order
            // after the three fixed rows.
            _options.addAll((List<PropertyInfo>) cmd.result);

            List list = new ArrayList();
            list.add(UiUtils.getString(R.string.save_to));
            list.add(UiUtils.getString(R.string.capture_photo_to_device));
            list.add(UiUtils.getString(R.string.storage));

            for (PropertyInfo info : _options) {
                String name = DevicePropertyUtils.propertyName(info.code, false);
                list.add(name);
            }
            // The first row is selected after each fill.
            _picker.setData(0, list, 0);
        }
    };

    private class LoadTask extends AsyncTask<Void, Void, Void> {//fills _storages
        /**
         * Filled during the background step and copied into _storages only in onPostExecute, so
         * _storages does not change while the scan runs.
         */
        private final List<StorageInfo> _found = new ArrayList<>();

        @Override
        protected Void doInBackground(Void... voids) {
            HttpFs fs = new HttpFs();
            ArrayList<FileItem> list = new ArrayList<>();
            fs.listFiles(Setting.instance().getDeviceUri(), list);
            // The listing is passed to Setting.cacheStorageInfo, and the storages are then read
            // back from Setting.instance().storages.
            Setting.cacheStorageInfo(list, 0);

            for(StorageInfo storage : Setting.instance().storages) {
                // Keeps only available storages whose type is StorageInternal or any type declared
                // before it in the enum.
                if(storage.type.ordinal() <= StorageInfo.StorageType.StorageInternal.ordinal() &&
                        storage.available) {
                    _found.add(storage);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            _loadingStorage = false;
            _storages.clear();
            _storages.addAll(_found);
            int index = _picker.getSelectedRowInSection(0);
            // After storages change, the choices of the selected row 0, 1 or 2 are rebuilt, as a
            // pick of that row in section 0 does.
            if(index <= 2) {
                onItemSelected(_picker.getWheelPickerInSection(0), null, index);
            }
        }
    }
}

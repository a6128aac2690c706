/*
 * Package-private callback reporting a sender view and two long values.
 */
package com.mellaro.shared.dslr;

import android.view.View;

interface OnValueChangeListener {
    void onValueChanged(View sender, long value1, long value2);
}

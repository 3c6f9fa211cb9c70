/*
 * List preference whose click does nothing, so no dialog opens; its value changes only through
 * setValue.
 */
package com.jalmevia.widget;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class NonListPreference extends ListPreference {

	public NonListPreference(Context context) {
		super(context);
	}
	
	public NonListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onClick() {
	}

	@Override
	public void setValue(String value) {
		String v = getValue();
		super.setValue(value);
		// Notifies the listener after storing, only when a previous value existed and differs.
		if (v != null && !v.equals(value)) {
			callChangeListener(value);
		}
	}
}

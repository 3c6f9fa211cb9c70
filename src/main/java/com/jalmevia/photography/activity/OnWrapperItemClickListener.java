/*
 * Callback for taps in a two-level list, reporting both the group index and the child index of the
 * tapped row.
 */
package com.jalmevia.photography.activity;

import android.view.View;
import android.widget.AdapterView;

interface OnWrapperItemClickListener {
	
	void onGroupItemClickListener(AdapterView<?> parent, View view, int groupIndex, int childIndex, long id);
	
	void onChildItemClickListener(AdapterView<?> parent, View view, int groupIndex, int childIndex, long id);
	
}

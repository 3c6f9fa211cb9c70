/*
 * Callback pair for showing and dismissing a dialog.
 */
package com.jalmevia.socialnetwork.api;

public interface OnLoadListener {

	public void onShowDialog();
	public void onDismissDialog();

}

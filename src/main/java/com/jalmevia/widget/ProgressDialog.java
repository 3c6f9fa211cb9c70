package com.jalmevia.widget;

import android.content.Context;

/**
 * The modal "please wait" dialog with a spinner and a message.
 */
public class ProgressDialog extends android.app.ProgressDialog {

    public ProgressDialog(Context context) {
        super(context);
    }
}

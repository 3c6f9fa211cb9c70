/*
 * Shows an informational alert saying a function is available only in the full version. A null
 * functionName picks the generic message; otherwise the name is formatted into the message text.
 */
package com.jalmevia.util;

import android.app.AlertDialog;
import android.content.Context;

import com.jalmevia.photography.R;

public class PromotFullVersionDialog {

    public static void show(Context context, String functionName) {
        String msg;
        if (functionName == null) {
            msg = context.getString(R.string.alert_msg_available_in_full_version_no_name);
        } else {
            msg = context.getString(R.string.alert_msg_available_in_full_version, functionName);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(R.string.alert_title_notify)
        .setIcon(android.R.drawable.ic_dialog_info)
        .setMessage(msg)
        .setNeutralButton(R.string.btn_ok, null);
        builder.show();
    }

}

package com.jalmevia.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * A panel holding one content view, shown next to an anchor view: below it when the anchor sits in
 * the upper half of the screen, above it otherwise. Key events reach dispatchKeyEvent while it is
 * open, and the listener hears every dismiss.
 */
public class PopupControl extends Dialog {

    public interface OnDismissListener {
        void onDismiss(PopupControl dialog);
    }

    public PopupControl(Context context, final OnDismissListener listener) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(true);
        if (listener != null) {
            setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    listener.onDismiss(PopupControl.this);
                }
            });
        }
    }

    public void setView(View view) {
        setContentView(view);
    }

    public void show(View anchor) {
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        int screenHeight = anchor.getRootView().getHeight();
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.x = location[0];
        if (location[1] > screenHeight / 2) {
            params.gravity = Gravity.BOTTOM | Gravity.LEFT;
            params.y = screenHeight - location[1];
        } else {
            params.gravity = Gravity.TOP | Gravity.LEFT;
            params.y = location[1] + anchor.getHeight();
        }
        window.setAttributes(params);
        show();
    }
}

/*
 * Shows a settings dialog that either creates a password or changes a stored one, keeping it
 * through PasswordSaver. The stored value is read at construction to pick the preference title,
 * and read again each time the dialog view is built, which also picks the layout and sets the
 * mode. onPrepareDialogBuilder removes the dialog's standard buttons, so the layout's confirm and
 * cancel buttons drive everything through onClick(View). The mode is state shared between view
 * creation and clicks, and dismissal resets it to none.
 */
package com.jalmevia.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalmevia.cryptor.PasswordSaver;
import com.jalmevia.photography.R;
import com.jalmevia.socialnetwork.util.TextUtils;

/**
 * Password setting preference
 * 
 */

public class PasswordEditPreference extends DialogPreference implements View.OnClickListener {
    
    /**
     * While the mode is none, a confirm click saves nothing because neither branch allows a save.
     */
    private static final int MODE_NONE = 0;
    private static final int MODE_CREATE_NEW = 1;
    private static final int MODE_MODIFY_ORIGINAL = 2;
    
    private PasswordSaver mPasswordSaver;
    private EditText mNewPasswordInput;
    private EditText mOldPasswordInput;
    private Button mConfirmBtn;
    private Button mCancelBtn;
    
    /**
     * Holds the last stored value read from PasswordSaver. It stays null when none has been found,
     * which makes the builder pick the create title.
     */
    private String mEncryptPassword;
    private int mMode = MODE_NONE;
    
    private int mDialogTitleRes;
    
    public PasswordEditPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }
    
    public PasswordEditPreference(Context context, AttributeSet attrs, int def) {
        super(context, attrs, def);
        init(context, attrs, def);
    }
    
    private void init(Context context, AttributeSet attrs, int def) {
        // Reads the PasswordCheckBoxPreference styleable with the given default style; the array
        // is recycled as soon as the one value is taken.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PasswordCheckBoxPreference, def, 0);
        // index 1 of the styleable holds the dialog title resource
        mDialogTitleRes = typedArray.getResourceId(1, 0);
        typedArray.recycle();
        mPasswordSaver = PasswordSaver.instance();
        // getPassword reports through its return value whether a password exists, and writes the
        // value into this one-element array.
        final String[] encryptPassword = new String[1];
        final boolean hasPassword = mPasswordSaver.getPassword(getContext(), encryptPassword);
        if (hasPassword) {
            mEncryptPassword = encryptPassword[0];
        }

        int titleid = hasPassword ? R.string.settings_modify_password_title
                : R.string.settings_create_password_title;
        setTitle(titleid);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
    }

    @Override
    protected View onCreateDialogView() {
        // Read again here because a password may have been saved since construction; if none is
        // found, the previous field value is kept.
        final String[] encryptPassword = new String[1];
        final boolean hasPassword = mPasswordSaver.getPassword(getContext(), encryptPassword);
        if (hasPassword) {
            mEncryptPassword = encryptPassword[0];
        }
        // Mode, like the layout below, needs a non-empty stored value to offer the
        // old-password field.
        mMode = hasPassword && !TextUtils.isEmpty(mEncryptPassword) ? MODE_MODIFY_ORIGINAL : MODE_CREATE_NEW;
        int layoutId;
        if (hasPassword && !TextUtils.isEmpty(mEncryptPassword)) {
            layoutId = R.layout.modify_password;
        } else {
            layoutId = R.layout.password_input_layout;
        }
        setDialogLayoutResource(layoutId);
        // The superclass inflates the layout set just above, so setDialogLayoutResource must be
        // called first.
        View dialogView = super.onCreateDialogView();
        mNewPasswordInput = (EditText) dialogView.findViewById(R.id.new_password);
        // The create layout may lack this field, in which case it is null; it is only read in
        // modify mode.
        mOldPasswordInput = (EditText) dialogView.findViewById(R.id.old_password);
        mConfirmBtn = (Button) dialogView.findViewById(R.id.btn_ok);
        registerOnClickListener(mConfirmBtn);
        mCancelBtn = (Button) dialogView.findViewById(R.id.btn_cancel);
        registerOnClickListener(mCancelBtn);
        TextView titleDesc = (TextView) dialogView.findViewById(R.id.title_message);
        // A resource id of 0 means the attribute was absent, so the layout's default text stays.
        if (titleDesc != null && mDialogTitleRes > 0) {
            titleDesc.setText(mDialogTitleRes);
        }
        return dialogView;
    }
    
    private void registerOnClickListener(Button btn) {
        if (btn != null) {
            btn.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        super.onClick(dialog, which);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Resetting here means a click arriving after dismissal cannot reuse the last mode.
        mMode = MODE_NONE;
        super.onDismiss(dialog);
    }
    
    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        int titleid = TextUtils.isEmpty(mEncryptPassword) ? R.string.settings_create_password_title
                : R.string.settings_modify_password_title;
        // Null labels remove the three standard buttons, so only the layout's own buttons close
        // the dialog.
        builder.setNegativeButton(null, null).setPositiveButton(null, null)
                                        .setNeutralButton(null, null)
                                        .setTitle(titleid);
    }

    @Override
    public void onClick(View v) {
        if (v == mConfirmBtn) {
            String newPassword = getText(mNewPasswordInput);
            boolean canCreateNew = false;
            boolean isValidOldPassword = false;
            if (mMode == MODE_MODIFY_ORIGINAL) {
                String oldPassword = getText(mOldPasswordInput);
                // Compares the typed text with the stored value exactly. For example, stored "abc"
                // and typed "abc " do not match, so the mismatch error is shown and nothing is
                // saved.
                isValidOldPassword = oldPassword.equals(mEncryptPassword);
                if (isValidOldPassword) {
                    canCreateNew = true;
                } else {
                    showError(mOldPasswordInput, R.string.msg_password_not_match);
                }
            } else if (mMode == MODE_CREATE_NEW) {
                canCreateNew = true;
            }
            
            if (canCreateNew) {
                // This check runs only after the mode allows saving, so in modify mode a wrong old
                // password is reported before an empty new one.
                if (TextUtils.isEmpty(newPassword)) {
                    showError(mNewPasswordInput, R.string.msg_password_is_empty);
                    return;
                }
                
                // If the save fails, the dialog stays open with no message; if it succeeds, the
                // title switches to modify.
                if (mPasswordSaver.savePassword(getContext(), newPassword)) {
                    setTitle(R.string.settings_modify_password_title);
                    getDialog().dismiss();
                }
            }
        } else if (v == mCancelBtn) {
            getDialog().dismiss();
        }
    }
    
    private void showError(EditText edit, int errorDescResId) {
        if (edit != null) {
            CharSequence errorMsg = getContext().getText(errorDescResId);
            edit.setError(errorMsg);
            edit.requestFocus();
        }
    }
    
    private String getText(EditText edit) {
        // Returns null for a missing field rather than an empty string.
        return edit == null ? null : edit.getText().toString();
    }
    
}

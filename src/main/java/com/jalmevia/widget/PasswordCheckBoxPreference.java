/*
 * Checkbox preference that can require the saved password before toggling in one direction.
 * onClick reads the password from PasswordSaver; when protection is off or no password is set, the
 * box toggles as usual. Otherwise it shows a dialog, and the button handler onClick(View) compares
 * the input with the stored password. Only on a match does it perform the toggle and dismiss the
 * dialog. Two styled attributes decide which direction is guarded and the dialog's message text.
 */
package com.jalmevia.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalmevia.cryptor.PasswordSaver;
import com.jalmevia.photography.R;
import com.jalmevia.socialnetwork.util.TextUtils;

public class PasswordCheckBoxPreference extends CheckBoxPreference implements View.OnClickListener {
    
    private Dialog mDialog;
    private boolean mIsShowAlertDialogWhenCheck;
    private boolean mIsActivateProtection = true;
    private EditText mPasswordInput;
    private String mPassword;
    private int mDialogTitleRes;

    /**
     * Reads no attributes, so this instance guards unchecking and sets no custom message.
     */
    public PasswordCheckBoxPreference(Context context) {
        super(context);
    }

    public PasswordCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public PasswordCheckBoxPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }
    
    private void init(Context context, AttributeSet attrs, int defStyle) {
        TypedArray attributes = context.obtainStyledAttributes(attrs,
                R.styleable.PasswordCheckBoxPreference, defStyle, 0);
        // When true, checking asks for the password; when false, unchecking does.
        mIsShowAlertDialogWhenCheck = attributes.getBoolean(0, false);
        mDialogTitleRes = attributes.getResourceId(1, 0);
        attributes.recycle();
    }
    
    @Override
    protected void onClick() {
        String[] pw = new String[1];
        // Toggles without a dialog if protection is off, getPassword returns false, or it leaves
        // an empty password.
        if (!mIsActivateProtection // protection not active
                || !PasswordSaver.instance().getPassword(getContext(), pw) || TextUtils.isEmpty(pw[0])) { // no password
            super.onClick();
        } else {
            // Kept so the dialog's OK handler can compare the input against it later.
            mPassword = pw[0];
            boolean currIsChecked = isChecked();
            boolean showDialog = false;
            // Only one direction is guarded: with the flag set, going from unchecked to checked
            // asks; without it, going from checked to unchecked asks. The other direction toggles
            // freely.
            if (mIsShowAlertDialogWhenCheck && !currIsChecked) {
                showDialog = true;
            } else if (!mIsShowAlertDialogWhenCheck && currIsChecked) {
                showDialog = true;
            }
            if (showDialog) {
                showDialog();
            } else {
                super.onClick();
            }
        }
    }
    
    private void showDialog() {
        View contentView = LayoutInflater.from(getContext()).inflate(
                R.layout.password_input_layout, null);
        
        final Button positiveButton = (Button) contentView.findViewById(R.id.btn_ok);
        registerOnClickListener(positiveButton);
        
        final Button negativeButton = (Button) contentView.findViewById(R.id.btn_cancel);
        registerOnClickListener(negativeButton);
        
        mPasswordInput = (EditText) contentView.findViewById(R.id.new_password);
        
        TextView dialogTitleMsg = (TextView) contentView.findViewById(R.id.title_message);
        // The message is replaced only when a resource id was given.
        if (dialogTitleMsg != null && mDialogTitleRes > 0) {
            dialogTitleMsg.setText(mDialogTitleRes);
        }
        
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getTitle());
        if (contentView != null) {
            builder.setView(contentView);
        }
        
        // Kept so the OK and cancel handlers can dismiss it.
        mDialog = builder.show();
    }
    
    private void showError(EditText edit, int errorDescResId) {
        if (edit != null) {
            CharSequence errorMsg = getContext().getText(errorDescResId);
            edit.setError(errorMsg);
            edit.requestFocus();
        }
    }
    
    private String getText(EditText edit) {
        return (edit == null) ? null : edit.getText().toString();
    }
    
    /**
     * Missing buttons are skipped, so a layout without one simply lacks that action.
     */
    private void registerOnClickListener(Button btn) {
        if (btn != null) btn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_ok) {
            String password = getText(mPasswordInput);
            // Empty input and a wrong password each set an error on the field and keep the dialog
            // open.
            if (!TextUtils.isEmpty(password)) {
                if (password.equals(mPassword)) {
                    // Runs the preference's own click handling, which toggles the checkbox, before
                    // closing the dialog.
                    super.onClick();
                    if (mDialog != null) {
                        mDialog.dismiss();
                    }
                    
                } else {
                    showError(mPasswordInput, R.string.msg_password_not_match);
                }
            } else {
                showError(mPasswordInput, R.string.msg_password_is_empty);
            }
        } else if (v.getId() == R.id.btn_cancel) {
            if (mDialog != null) {
                mDialog.dismiss();
            }
        }
    }
    
    /**
     * Turning protection off lets every click toggle without asking.
     */
    public void activateProtection(boolean isActivate) {
        mIsActivateProtection = isActivate;
    }

}

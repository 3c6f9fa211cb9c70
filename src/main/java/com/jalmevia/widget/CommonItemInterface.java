package com.jalmevia.widget;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

/**
 * Common item interface for showing application custom UI.
 */
public interface CommonItemInterface {
    
    /**
     * Is item visible?
     * @return True if item is visible, otherwise not.
     */
    boolean isVisible();

    /**
     * Show item.
     */
    void appearItem();
    /**
     * Hide Item.
     */
    void disappearItem();

    /**
     * Show another button on the right. See {@link #setRightButtonListener(android.view.View.OnClickListener)}
     * @param resId
     */
    void setRightButton(int resId);
    /**
     * Get Right button view.
     * @return right button view
     */
    View getRightButton();
    /**
     * Enable or disable right button.
     * @param enable
     */
    void setRightButtonEnable(boolean enable);

    /**
     * Show button on the left. See {@link #setLeftButtonListener(android.view.View.OnClickListener)}
     * @param resId
     */
    void setLeftButton(int resId);
    /**
     * Get left button view.
     * @return left button view
     */
    View getLeftButton();
    /**
     * Enable or disable left button.
     * @param enable
     */
    void setLeftButtonEnable(boolean enable);
    /**
     * Set visibility of right button.
     * @param visibility
     */
    void setRightButtonVisible(int visibility);
    /**
     * Callback for right button click event.
     * @param onClickListener
     */
    void setRightButtonListener(View.OnClickListener onClickListener);

    /**
     * Set visibility of left button. 
     * @param visibility
     */
    void setLeftButtonVisible(int visibility);
    /**
     * Callback for left button click event.
     * @param onClickListener
     */
    void setLeftButtonListener(View.OnClickListener onClickListener);

    /**
     * Set title by string resource id.
     * @param resId
     */
    void setTitle(int resId);
    /**
     * Set title.
     * @param title
     */
    void setTitle(String title);
    /**
     * Set title text size.
     * @param size
     */
    void setTitleSize(float size);
    /**
     * Set title visibility.
     * @param visibility
     */
    void setTitleVisible(int visibility);

    /**
     * Show icon on the center. 
     * @param resId
     */
    void setTitleIcon(int resId);
    /**
     * Show center icon.
     * @param bitmap
     */
    void setTitleIcon(Bitmap bitmap);
    /**
     * Get center icon.
     * @return center icon
     */
    ImageView getTitleIcon();
    /**
     * Center icon visibility.
     * @param visibility
     */
    void setTitleIconVisible(int visibility);

    /**
     * Set clickable icon.
     * @param resId
     */
    void setClickableIcon(int resId);
    /**
     * Clickable icon from bitmap.
     * @param bitmap
     */
    void setClickableIcon(Bitmap bitmap);
    /**
     * Get the clickable icon view.
     */
    ImageButton getClickableIcon();
    /**
     * Enable or disable the clickable icon.
     */
    void setClickableIconEnable(boolean enable);
    /**
     * Set visibility of the clickable icon, using the View visibility constants.
     */
    void setClickableIconVisible(int visibility);
    /**
     * Event callback for clickable icon.
     * @param onClickListener
     */
    void setClickableIconListener(View.OnClickListener onClickListener);

    /**
     * Set extension button 1.
     * @param resId
     */
    void setExtensionButton1(int resId);
    /**
     * Get the view of extension button 1.
     */
    View getExtensionButton1();
    /**
     * Enable or disable extension button 1.
     */
    void setExtensionButton1Enable(boolean enable);
    /**
     * Set visibility of extension button 1, using the View visibility constants.
     */
    void setExtensionButton1Visible(int visibility);
    /**
     * Click callback of extension button 1.
     * @param onClickListener
     */
    void setExtensionButton1Listener(View.OnClickListener onClickListener);

    /**
     * Set extension button 2.
     * @param resId
     */
    void setExtensionButton2(int resId);
    /**
     * Get the view of extension button 2.
     */
    View getExtensionButton2();
    /**
     * Enable or disable extension button 2.
     */
    void setExtensionButton2Enable(boolean enable);
    /**
     * Set visibility of extension button 2, using the View visibility constants.
     */
    void setExtensionButton2Visible(int visibility);
    /**
     * Click callback of extension button 2.
     * @param onClickListener
     */
    void setExtensionButton2Listener(View.OnClickListener onClickListener);

}

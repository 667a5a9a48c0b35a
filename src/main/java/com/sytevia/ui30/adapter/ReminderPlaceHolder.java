package com.sytevia.ui30.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Child views of one reminder row, kept as the row's tag by ReminderAdapter and read back by the
 * reminder screens when a row is swiped.
 */
public class ReminderPlaceHolder {
    public int type;
    public TextView txtTitle;
    public TextView subTitle;
    public ImageView imgIcon;
    public View imgRightIcon;
    public View viewBack;
    public View viewFront;
    public View btnRemove;
    public View btnComplete;
    public View btnCancel;
}

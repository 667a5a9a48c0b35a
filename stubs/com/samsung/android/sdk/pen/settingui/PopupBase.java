// Stand-in for the Samsung Pen SDK's internal PopupBase: a PopupWindow tied to an anchor view, the base of the settings drop-downs.
package com.samsung.android.sdk.pen.settingui;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.PopupWindow;

class PopupBase {
	protected final View anchorView;
	protected final PopupWindow popupWindow;
	private Drawable background;

	PopupBase(View anchor) {
		anchorView = anchor;
		popupWindow = new PopupWindow(anchor.getContext());
	}

	protected void setContentView(View contentView) {
		popupWindow.setContentView(contentView);
	}

	protected void setBackgroundDrawable(Drawable background) {
		this.background = background;
	}

	/**
	 * Readies the window before it is shown: its background (transparent if none was given), and
	 * a touch outside closes it.
	 */
	protected void preShow() {
		popupWindow.setBackgroundDrawable(background != null ? background : new ColorDrawable(0));
		popupWindow.setTouchable(true);
		popupWindow.setOutsideTouchable(true);
	}

	public void dismiss() {
		popupWindow.dismiss();
	}
}

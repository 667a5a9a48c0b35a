package com.samsung.android.sdk.pen.settingui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.samsung.android.sdk.pen.SpenSettingPenInfo;
import com.samsung.android.sdk.pen.engine.SpenSurfaceView;
import com.sytevia.gear.R;
import com.sytevia.ui30.ReminderAddSpenActivity;
import com.sytevia.ui30.ReminderTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The handwriting screen's pen settings open this panel, where a pen type, a size and a colour are picked for the canvas. */
@RunWith(RobolectricTestRunner.class)
public class SpenSettingPenLayout2Test {

	@Test
	public void penSettingsPickPenSizeAndColourForTheCanvas() {
		ReminderAddSpenActivity spen = ReminderTestSupport.penScreen(ReminderTestSupport.addScreen());
		ViewGroup container = (ViewGroup) spen.findViewById(R.id.activity_reminder_add_spen_container);
		SpenSurfaceView canvas = (SpenSurfaceView) container.getChildAt(0);
		SpenSettingPenLayout2 panel = (SpenSettingPenLayout2) ((ViewGroup) container.getChildAt(1)).getChildAt(0);
		// The screen starts writing with a blue pen of size 10.
		assertEquals("com.samsung.android.sdk.pen.pen.preload.InkPen", canvas.getPenSettingInfo().name);
		assertEquals(0xFF0000FF, canvas.getPenSettingInfo().color);

		// The pen button, already writing, opens the panel.
		spen.findViewById(R.id.activity_reminder_add_spen_spen_btn).performClick();
		ReminderTestSupport.settle();
		assertTrue(panel.isShown());

		// A tap on the marker in the row of pens.
		View marker = panel.penButtons.get(2);
		ReminderTestSupport.tap((View) marker.getParent(), marker.getLeft() + marker.getWidth() / 2f);
		SpenSettingPenInfo pen = canvas.getPenSettingInfo();
		assertEquals("com.samsung.android.sdk.pen.pen.preload.Marker", pen.name);
		float size = pen.size;
		panel.sizePlusButton.performClick();
		assertTrue(canvas.getPenSettingInfo().size > size);

		// The first swatch of the palette's second row: green.
		ReminderTestSupport.tap(panel.colorPalette, panel.colorPalette.getWidth() / 12f);
		assertEquals(0xFF43A047, canvas.getPenSettingInfo().color);
	}
}

package com.samsung.android.sdk.pen.settingui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.samsung.android.sdk.pen.SpenSettingPenInfo;
import com.samsung.android.sdk.pen.engine.SpenSurfaceView;
import com.sytevia.ui30.EmptyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The pen settings panel on a screen over a canvas: a pen, a size and a colour are picked and the canvas reads them back. */
@RunWith(RobolectricTestRunner.class)
public class SpenSettingPenLayout2Test {

	@Test
	public void panelOnAScreenSetsPenSizeAndColourOnTheCanvas() {
		EmptyActivity activity = Robolectric.buildActivity(EmptyActivity.class).setup().get();
		RelativeLayout screen = new RelativeLayout(activity);
		SpenSurfaceView canvas = new SpenSurfaceView(activity);
		screen.addView(canvas);
		SpenSettingPenLayout2 panel = new SpenSettingPenLayout2(activity, "", screen, 1.0f);
		// The panel sizes itself with LinearLayout params: it sits in a column over the canvas.
		LinearLayout column = new LinearLayout(activity);
		column.addView(panel);
		screen.addView(column);
		activity.setContentView(screen);
		panel.setViewInterface(canvas);
		panel.setVisibility(View.VISIBLE);

		SpenSettingPenInfo marker = new SpenSettingPenInfo();
		marker.name = "com.samsung.android.sdk.pen.pen.preload.Marker";
		marker.size = 24.0f;
		marker.color = 0xFFCC2200;
		panel.setPenInfo(marker);

		SpenSettingPenInfo onCanvas = canvas.getPenSettingInfo();
		assertEquals(marker.name, onCanvas.name);
		assertEquals(24.0f, onCanvas.size, 0.001f);
		assertEquals(0xFFCC2200, onCanvas.color);
		assertSame(panel, column.getChildAt(0));
	}
}

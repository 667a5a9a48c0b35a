// Stand-in for the Samsung Accessory SDK's ServiceConnectionIndicationBroadcastReceiver: hears a watch's connection request; no watch here, so it does nothing.
package com.samsung.android.sdk.accessory;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ServiceConnectionIndicationBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}

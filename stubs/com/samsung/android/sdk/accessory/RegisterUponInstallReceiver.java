// Stand-in for the Samsung Accessory SDK's RegisterUponInstallReceiver: registers the app's agents with the accessory framework; no framework here, so it does nothing.
package com.samsung.android.sdk.accessory;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RegisterUponInstallReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}

package com.sytevia.ui30;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.sytevia.common.EdoLocationManager;
import com.sytevia.gear.EdoTestHelper;
import com.sytevia.stubserver.EdoStubHosts;

/** Shared steps of the outside-service tests: a location fix from the device, and the outside hosts' stand-ins. */
public final class SocialTestSupport {

	private SocialTestSupport() {
	}

	/** The device reports a fix while the app's location manager asks for one. */
	public static void locationFix(double lat, double lng) {
		LocationManager lm = (LocationManager) EdoTestHelper.app().getSystemService(Context.LOCATION_SERVICE);
		final int[] status = {Integer.MIN_VALUE};
		EdoLocationManager.getInstance().updateLocation(s -> status[0] = s);
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setTime(System.currentTimeMillis());
		for (String provider : lm.getAllProviders()) {
			Location l = new Location(fix);
			l.setProvider(provider);
			shadowOf(lm).simulateLocation(l);
		}
		EdoTestHelper.waitFor("the location fix", () -> status[0] != Integer.MIN_VALUE);
		assertEquals(0, status[0]);
	}

	public static EdoStubHosts hosts() {
		return EdoTestHelper.server().hosts();
	}
}

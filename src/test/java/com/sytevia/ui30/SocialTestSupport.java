package com.sytevia.ui30;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.app.Dialog;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sytevia.common.EdoLocationManager;
import com.sytevia.gear.EdoTestHelper;
import com.sytevia.gear.R;
import com.sytevia.stubserver.EdoStubHosts;

import java.net.HttpURLConnection;
import java.net.URL;

import org.brickred.socialauth.android.SocialAuthDialog;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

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

	/** A small PNG, as a photo upload would store it. */
	public static byte[] png() throws Exception {
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** The photo page the viewer shows. */
	static PhotoViewerActivity.TopPhotoFragment currentPage(PhotoViewerActivity activity) {
		final PhotoViewerActivity.TopPhotoFragment[] page = new PhotoViewerActivity.TopPhotoFragment[1];
		final android.support.v4.view.ViewPager pager = activity.findViewById(com.sytevia.gear.R.id.activity_image_viewer_view_pager);
		EdoTestHelper.waitFor("the photo page", () -> {
			for (android.support.v4.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
				if (f instanceof PhotoViewerActivity.TopPhotoFragment && f.getView() != null
						&& f.getArguments().getInt("index") == pager.getCurrentItem()) {
					page[0] = (PhotoViewerActivity.TopPhotoFragment) f;
				}
			}
			return page[0] != null;
		});
		return page[0];
	}

	/** The account screen the intent opens: once it has the data service, its Connect button and the sign-in page. */
	static AccountInfoActivity connectOn(Intent accountScreen) throws Exception {
		AccountInfoActivity info = Robolectric.buildActivity(AccountInfoActivity.class, accountScreen).setup().get();
		EdoTestHelper.waitFor("the account screen", () -> info.dataService != null);
		info.findViewById(R.id.activity_account_info_connect_btn).performClick();
		signInOnPage();
		return info;
	}

	/**
	 * The user signs in on the provider page the shown SocialAuthDialog loaded: the page is fetched as the browser
	 * would (Robolectric's WebView loads nothing), and its redirect is handed to the dialog's WebViewClient.
	 */
	public static void signInOnPage() throws Exception {
		EdoTestHelper.waitFor("the sign-in page", () -> ShadowDialog.getLatestDialog() instanceof SocialAuthDialog
				&& ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		WebView page = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		String url = shadowOf(page).getLastLoadedUrl();
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setInstanceFollowRedirects(false);
		assertEquals(url, 302, conn.getResponseCode());
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, conn.getHeaderField("Location"));
	}
}

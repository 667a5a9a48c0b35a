package com.sytevia.webengine40.clientactions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import com.sytevia.gear.DoitTestSupport;
import com.sytevia.gear.StartTestSupport;
import com.sytevia.ui30.SocialTestSupport;
import com.sytevia.ui30.TaskDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * A photo card's page shares its photo. (Its save, 5730, goes through the platform's ImageDecoder, which only
 * Robolectric's native graphics can run, and that has no Linux Arm build: not tested.)
 */
@RunWith(RobolectricTestRunner.class)
public class EdoActionClientPhotoTest {

	@Test
	public void photoIsShared() throws Exception {
		byte[] png = SocialTestSupport.png();
		SocialTestSupport.hosts().putObject("sytevia-user-images", "top1.png", "image/png", png);
		String url = "https://s3.amazonaws.com/sytevia-user-images/top1.png";
		DoitTestSupport.login("jo@example.com", "secret8", List.of(DoitTestSupport.task("p1", 2083, "Top photo", null)));
		TaskDetailActivity a = DoitTestSupport.openTask("p1");
		DoitTestSupport.page("JSInscreenDo", "cb1", "{\"actionId\":\"5713\",\"shareImageUrl\":\"" + url + "\"}");
		Intent chooser = StartTestSupport.nextScreen(a);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/png", send.getType());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertArrayEquals(png, Files.readAllBytes(Paths.get(stream.getPath())));
	}
}

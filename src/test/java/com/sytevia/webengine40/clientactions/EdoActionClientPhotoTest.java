package com.sytevia.webengine40.clientactions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.sytevia.gear.DoitTestSupport;
import com.sytevia.gear.EdoTestHelper;
import com.sytevia.ui30.SocialTestSupport;
import com.sytevia.ui30.TaskDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/** A photo card's page saves its photo to the device's pictures and shares it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the picture store decodes the downloaded file
public class EdoActionClientPhotoTest {

	@Test
	public void photoIsSavedToThePicturesAndShared() throws Exception {
		byte[] png = SocialTestSupport.png();
		SocialTestSupport.hosts().putObject("sytevia-user-images", "top1.png", "image/png", png);
		String url = "https://s3.amazonaws.com/sytevia-user-images/top1.png";
		DoitTestSupport.login("jo@example.com", "secret8", List.of(DoitTestSupport.task("p1", 2083, "Top photo", null)));
		TaskDetailActivity a = DoitTestSupport.openTask("p1");
		// The device's picture store: the row the save inserts, and the file written for it.
		ShadowContentResolver pictures = shadowOf(a.getContentResolver());
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		pictures.registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), file);

		DoitTestSupport.page("JSInscreenDo", "cb1", "{\"actionId\":\"5730\",\"photo_url\":\"" + url + "\",\"title\":\"Sunset\"}");
		// Published (is_pending 0) once the picture is written.
		EdoTestHelper.waitFor("the saved photo", () -> !pictures.getUpdateStatements().isEmpty());
		ShadowContentResolver.InsertStatement saved = pictures.getInsertStatements().get(0);
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, saved.getUri());
		assertEquals("Sunset", saved.getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
		assertEquals(0, (int) pictures.getUpdateStatements().get(0).getContentValues().getAsInteger(MediaStore.MediaColumns.IS_PENDING));
		assertEquals(8, BitmapFactory.decodeByteArray(file.toByteArray(), 0, file.size()).getWidth());

		DoitTestSupport.page("JSInscreenDo", "cb2", "{\"actionId\":\"5713\",\"shareImageUrl\":\"" + url + "\"}");
		EdoTestHelper.waitFor("the share chooser", () -> shadowOf(a).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/png", send.getType());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertArrayEquals(png, Files.readAllBytes(Paths.get(stream.getPath())));
	}
}

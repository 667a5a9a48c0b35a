package com.sytevia.webengine40;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.SparseArray;

import com.sytevia.gear.EdoTestHelper;
import com.sytevia.gear.StartTestSupport;
import com.sytevia.ui30.SmartTaskActivity;
import com.sytevia.utils.EdoUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** The start's update of the card pages from the server's bundle. */
@RunWith(RobolectricTestRunner.class)
public class EdoWebdoEngineTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A start as a new process makes it: its update has not run and no page is loaded yet. */
	private static Intent start() {
		ReflectionHelpers.setStaticField(EdoWebdoEngine.class, "resourceUpdated", false);
		ReflectionHelpers.<SparseArray<?>>getStaticField(EdoWebdoEngine.class, "webViews").clear();
		return StartTestSupport.launch(StartTestSupport.launchIntent());
	}

	@Test
	public void startTakesTheServersBundleOnlyWhenItChanged() throws Exception {
		// The server's bundle: a copy of the app's own pages, which the test can change.
		Path source = Paths.get("src/main/assets/edong");
		Path bundle = tmp.getRoot().toPath();
		try (Stream<Path> s = Files.walk(source)) {
			for (Path p : s.collect(Collectors.toList())) {
				Path copy = bundle.resolve(source.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(copy);
				} else {
					Files.copy(p, copy);
				}
			}
		}
		EdoTestHelper.server().setWebBundleDir(bundle);
		try {
			// The first start downloads and unzips the bundle.
			EdoWebTestSupport.loginNewUser("pages1@example.com");
			start();
			File cards = new File(EdoUtilities.getHTMLFolder(), "html/cards.html");
			assertArrayEquals(Files.readAllBytes(bundle.resolve("html/cards.html")), Files.readAllBytes(cards.toPath()));

			// Unchanged on the server: the next start is told it is up to date and leaves the copy as it is.
			Files.writeString(cards.toPath(), "the copy as the last download left it");
			start();
			assertEquals("the copy as the last download left it", Files.readString(cards.toPath()));

			// A page changed on the server: the next start takes it, and the card screen loads it.
			Path page = bundle.resolve("html/cards.html");
			Files.writeString(page, Files.readString(page).replace("</body>", "<p>changed on the server</p></body>"));
			Files.setLastModifiedTime(page, FileTime.from(Instant.now().plusSeconds(60)));
			Intent next = start();
			assertEquals(SmartTaskActivity.class.getName(), next.getComponent().getClassName());
			Robolectric.buildActivity(SmartTaskActivity.class, next).setup();
			EdoWebView web = EdoWebdoEngine.getWebView(EdoWebdoEngine.WEBVIEW_CARDS);
			assertEquals("file://" + cards.getAbsolutePath() + "#/cards", shadowOf(web).getLastLoadedUrl());
			assertTrue(Files.readString(cards.toPath()).contains("<p>changed on the server</p>"));

			// The card pages may have the device's location; a page from elsewhere left in the view may not.
			boolean[] allowed = new boolean[2];
			web.getWebChromeClient().onGeolocationPermissionsShowPrompt("file://", (origin, allow, retain) -> allowed[0] = allow);
			web.getWebChromeClient().onGeolocationPermissionsShowPrompt("https://www.example.com", (origin, allow, retain) -> allowed[1] = allow);
			assertArrayEquals(new boolean[] {true, false}, allowed);
		} finally {
			EdoTestHelper.server().setWebBundleDir(source);
		}
	}
}

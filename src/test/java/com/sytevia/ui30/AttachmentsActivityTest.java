package com.sytevia.ui30;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sytevia.common.EdoEnvironment;
import com.sytevia.dal.EdoSmartTaskDAL;
import com.sytevia.gear.EdoTestHelper;
import com.sytevia.gear.StartTestSupport;
import com.sytevia.gear.R;
import com.sytevia.utils.EdoUtilities;
import com.androidquery.util.AQUtility;
import com.sytevia.task.Task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.charset.StandardCharsets;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** E-mail attachments: the card lists the mail's attachments; a downloaded one opens in the viewer. */
@RunWith(RobolectricTestRunner.class)
public class AttachmentsActivityTest {

	@Test
	public void aDownloadedAttachmentFromTheCardIsShown() throws Exception {
		String user = "attach@example.com";
		RecipesTestSupport.loginNewUser(user, "Secret123");
		EdoTestHelper.load();
		// The attachments card as the app keeps it, and the attachment as an earlier download left it in
		// AQuery's temp dir. (A fresh download signs with the hidden S3 keys; their placeholders stay blank.)
		String key = user + "/attachments/notes.txt";
		HashMap<String, Object> attachment = new HashMap<>();
		attachment.put("filename", "notes.txt");
		attachment.put("s3Key", key);
		attachment.put("senderEmail", "bob@example.com");
		attachment.put("subject", "Monday");
		attachment.put("length", 20);
		Task stored = new Task("a1");
		stored.discover(5459);
		stored.group = 5;
		stored.payload.put("attachments", new ArrayList<>(Arrays.asList(attachment)));
		EdoSmartTaskDAL.getInstance().storeSmartTask(stored);
		Task card = EdoSmartTaskDAL.getInstance().getTaskById("a1");
		String url = String.format("https://s3.amazonaws.com/%s/%s", EdoEnvironment.getUserDataBudget(), key);
		Files.write(new File(AQUtility.getTempDir(), EdoUtilities.Md5(url) + "_notes.txt").toPath(),
				"Agenda: budget at 10".getBytes(StandardCharsets.UTF_8));

		Intent open = new Intent(EdoTestHelper.app(), AttachmentsActivity.class).putExtra("TASK_ID", card.taskId);
		AttachmentsActivity list = Robolectric.buildActivity(AttachmentsActivity.class, open).setup().get();
		ListView rows = list.findViewById(R.id.activity_attachments_list);
		EdoTestHelper.waitFor("the attachment rows", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
		shadowOf(rows).populateItems();
		assertEquals("Monday", ((TextView) rows.getChildAt(0).findViewById(R.id.item_attachment_subject_txt)).getText().toString());
		shadowOf(rows).performItemClick(0);
		Intent viewer = StartTestSupport.nextScreen(list);
		assertEquals(AttachmentViewerActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals("text/plain", viewer.getStringExtra("type"));

		AttachmentViewerActivity activity = Robolectric.buildActivity(AttachmentViewerActivity.class, viewer).setup().get();
		FrameLayout container = activity.findViewById(R.id.activity_attachment_viewer_container);
		EdoTestHelper.waitFor("the text", () -> container.getChildCount() > 0
				&& "Agenda: budget at 10".equals(((TextView) container.getChildAt(container.getChildCount() - 1)).getText().toString()));
	}

	@Test
	public void aTextAttachmentStillLoadsAfterTheUserLeftTheViewer() throws Exception {
		File notes = new File(AQUtility.getTempDir(), "notes.txt");
		Files.write(notes.toPath(), "Agenda: budget at 10".getBytes(StandardCharsets.UTF_8));
		// The viewer as the attachments list opens it for a downloaded text file.
		Intent open = new Intent(EdoTestHelper.app(), AttachmentViewerActivity.class)
				.putExtra("filePath", notes.getPath()).putExtra("fileName", "notes.txt").putExtra("type", "text/plain");
		List<Runnable> reads = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(reads::add);
		ActivityController<AttachmentViewerActivity> viewer = Robolectric.buildActivity(AttachmentViewerActivity.class, open).setup();

		// The user leaves the screen before the file is read.
		viewer.pause().stop().saveInstanceState(new Bundle());
		reads.forEach(Runnable::run);
		ShadowLooper.idleMainLooper();

		FrameLayout container = viewer.get().findViewById(R.id.activity_attachment_viewer_container);
		assertEquals("Agenda: budget at 10", ((TextView) container.getChildAt(container.getChildCount() - 1)).getText().toString());
	}
}

package com.sytevia.op;

import static org.junit.Assert.assertTrue;

import com.sytevia.dal.EdoSmartTaskDAL;
import com.sytevia.gear.EdoTestHelper;
import com.sytevia.services.IEdoDataService;
import com.sytevia.task.Task;
import com.sytevia.ui30.RecipesTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/** Logging e-mails to Salesforce: turning the do-it on with auto-log sends each waiting e-mail card to the log action. */
@RunWith(RobolectricTestRunner.class)
public class EdoAutoLogEmailHelperTest {

	@Test
	public void waitingEmailsAreLoggedWhenAutoLogIsTurnedOn() {
		IEdoDataService service = RecipesTestSupport.loginNewUser("autolog@example.com", "Secret123");
		EdoTestHelper.load();
		HashMap<String, Object> salesforce = new HashMap<>();
		salesforce.put("accessToken", "sf-token");
		salesforce.put("instance_url", "https://na1.salesforce.com");
		service.addAccount(30, salesforce);
		Task mail = new Task("mail-1");
		mail.discover(5488);
		mail.state = 1;
		mail.payload.put("subject", "Quote for Acme");
		EdoSmartTaskDAL.getInstance().storeSmartTask(mail);

		HashMap<String, Object> settings = new HashMap<>();
		settings.put("autoLogEmails", true);
		service.saveUserSettings(5488, true, settings);
		EdoTestHelper.waitFor("the logged e-mail", () -> EdoSmartTaskDAL.getInstance().getTaskById("mail-1").state == 6);
		boolean logged = false;
		for (Map<String, Object> action : EdoTestHelper.server().getExecutedActions()) {
			logged |= "mail-1".equals(action.get("taskId"))
					&& String.valueOf(((Map<?, ?>) action.get("payload")).get("enabledActionIds")).equals("[5772]");
		}
		assertTrue(EdoTestHelper.server().getExecutedActions().toString(), logged);
	}
}

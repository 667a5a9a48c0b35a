/*
 * Debug screen that lists purchase test operations and runs the one the user taps, looking up each
 * row's action by its list position in a list built alongside the labels. Purchase rows go through
 * one lazily created EdoPurchaseTest: they show the inline progress bar, and the shared
 * purchaseCallback hides it when the helper reports back. The four EdoPurchaseSMHelper rows build
 * a fresh helper and show a dialog for each call; the call's own callback disposes the helper and
 * hides the dialog. Other rows write canned receipt JSON or flags into preferences, or report a
 * made-up purchase success. Activity results are offered to both helpers before the superclass
 * sees them.
 */
package com.sytevia.test;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.sytevia.account.UserManager;
import com.sytevia.billing.util.EdoPurchaseSMHelper;
import com.sytevia.billing.util.Purchase;
import com.sytevia.customcontrols.EdoProgressDialog;
import com.sytevia.gear.R;
import com.sytevia.op.EdoOpHelperCallback;
import com.sytevia.ui30.BaseActivity;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoReporting;
import com.sytevia.utils.EdoUtilities;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class TestPurchaseActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {
	/**
	 * Also used as the tag for the Log and EdoLog calls throughout this activity.
	 */
	public static final String TAG = "EdoPurchaseHelper";

	/**
	 * Null until the first purchase row is tapped; ensureHelper creates it and then reuses it for
	 * the rest of the activity's life.
	 */
	private EdoPurchaseTest purchaseHelper;

	/**
	 * Each list row maps to one of these; execute runs on the UI thread from onItemClick.
	 */
	private interface Action2 {
		public void execute();
	}

	/**
	 * Kept index-aligned with itemActions, since both are filled only by addItem, so a row's
	 * position picks its action.
	 */
	private List<String> itemLabels;
	private List<Action2> itemActions;

	/**
	 * The action fields used by buildItemLabels are instance field initializers, so they already
	 * hold their objects by the time onCreate runs.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_test_purchase);

		// Fills itemLabels and itemActions as a side effect; the returned array only supplies the
		// adapter's labels.
		String[] items = buildItemLabels();

		ListView list = (ListView) findViewById(R.id.list_view);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.item_simple_text_with_right_arrow, items);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
	}

	/**
	 * Only the purchase helper is torn down here; the other helper is disposed by its own
	 * callbacks.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (purchaseHelper != null) {
			EdoLog.d(TAG, "Destroying helper.");
			purchaseHelper.onDestroy();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		EdoLog.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + ","
				+ data + ")");
		boolean handled = false;
		// Both helpers are always offered the result, even if the first one already handled it,
		// because the second check is a separate if rather than else-if.
		if (purchaseHelper != null
				&& purchaseHelper.onActivityResult(requestCode, resultCode,
						data)) {
			EdoLog.d(TAG, "onActivityResult handled by google iapHelper.");
			handled = true;
		}
		if (samsungHelper != null
				&& samsungHelper.onActivityResult(requestCode, resultCode, data)) {
			EdoLog.d(TAG, "onActivityResult handled by samsung iapHelper.");
			handled = true;
		}

		// The superclass sees the result only when neither helper claimed it.
		if (!handled) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Appending to both lists in one call keeps labels and actions at the same index.
	 */
	private void addItem(String label, Action2 action) {
		itemLabels.add(label);
		itemActions.add(action);
	}

	private String[] buildItemLabels() {
		// Recreated on each call, so calling this again resets the menu instead of appending
		// duplicates.
		itemLabels = new ArrayList<String>();
		itemActions = new ArrayList<TestPurchaseActivity.Action2>();

		// Row order here is the on-screen order and the index that onItemClick uses; inserting a
		// row shifts every later position together with its action.
		addItem("Buy Premium Monthly", premiumMonthlyAction);

		addItem("Buy Premium Annually", premiumAnnualAction);

		addItem("Buy Premium Monthly S5", premiumMonthlyS5Action);

		addItem("Buy Premium Annually S5", premiumAnnualS5Action);

		addItem("Buy Business Annually", businessAnnualAction);
		addItem("Buy Business Annual Promo", businessAnnualPromoAction);
		addItem("Buy Business Annual Standard", businessAnnualStandardAction);
		addItem("Buy Business Monthly Promo", businessMonthlyPromoAction);
		addItem("Buy Business Monthly Standard", businessMonthlyStandardAction);

		addItem("Buy for Catch All Contacts", catchAllAction);

		addItem("Buy for Catch All Salesforce Contacts", catchAllSfAction);

		addItem("Verify with server", verifyServerAction);
		addItem("Remove Purchase Retry Flag", clearRetryFlagAction);

		addItem("log Premium Monthly", logPremiumMonthlyAction);
		addItem("log Premium Annual", logPremiumAnnualAction);
		addItem("log catch all", logCatchAllAction);

		addItem("Get Items (Samsung)", samsungItemsAction);
		addItem("Get Items Inbox (Samsung)", samsungInboxAction);
		addItem("Purchase (Samsung)", samsungPurchaseAction);
		addItem("Verify Purchase (Samsung-Server)", samsungVerifyAction);
		addItem("Verify Purchase (Samsung)", samsungVerifyPurchaseVoAction);

		addItem("Google Subs(premium) Retry", googlePremiumRetryAction);
		addItem("Google Subs(business) Retry", googleBusinessRetryAction);
		addItem("Google In-app Retry", googleInappRetryAction);

		addItem("Premium Congratulations", premiumCongratsAction);
		addItem("Business Congratulations", businessCongratsAction);

		// An empty typed array lets toArray allocate a String[] of the right size.
		return itemLabels.toArray(new String[0]);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Log.i(TAG, "onItemClick position=" + position);
		// Position comes from the adapter built from itemLabels, so it is within the bounds of
		// itemActions.
		Action2 action = itemActions.get(position);
		// A null action would make its row do nothing when tapped rather than throw.
		if (action != null) {
			action.execute();
		}
	}

	/**
	 * The purchase actions share one pattern: show the progress bar, make sure the helper exists,
	 * then start the purchase with purchaseCallback, which hides the bar again.
	 */
	private Action2 premiumMonthlyAction = new Action2() {
		@Override
		public void execute() {
			Log.d(TAG, "Buy Premium Monthly.");
			setProgressVisible(true);

			ensureHelper();

			purchaseHelper.subsPurchase("edo_premium_monthly", 0,
					purchaseCallback);
		}
	};

	private Action2 premiumAnnualAction = new Action2() {
		@Override
		public void execute() {
			Log.d(TAG, "Buy Premium Annually.");
			setProgressVisible(true);

			ensureHelper();

			purchaseHelper.subsPurchase("edo_premium_annual_01", 0,
					purchaseCallback);
		}
	};

	private Action2 premiumMonthlyS5Action = new Action2() {
		@Override
		public void execute() {
			Log.d(TAG, "Buy Premium Monthly S5.");
			setProgressVisible(true);

			ensureHelper();

			purchaseHelper.subsPurchase("edo_premium_monthly_s5", 0,
					purchaseCallback);
		}
	};

	private Action2 premiumAnnualS5Action = new Action2() {
		@Override
		public void execute() {
			Log.d(TAG, "Buy Premium Annually S5.");
			setProgressVisible(true);

			ensureHelper();

			purchaseHelper.subsPurchase("edo_premium_annually_s5", 0,
					purchaseCallback);
		}
	};

	/**
	 * These business rows differ only in the product id passed to subsPurchase; the log text is
	 * the same for all five.
	 */
	private Action2 businessAnnualAction = new Action2() {
		@Override
		public void execute() {
			Log.d(TAG, "Buy Premium Business.");
			setProgressVisible(true);
			ensureHelper();
			purchaseHelper.subsPurchase("edo_business_annual", 0, purchaseCallback);
		}
	};

	private Action2 businessAnnualPromoAction = new Action2() {
		@Override
		public void execute() {
			Log.d(TAG, "Buy Premium Business.");
			setProgressVisible(true);
			ensureHelper();
			purchaseHelper.subsPurchase("edo_business_annual_promo", 0, purchaseCallback);
		}
	};

	private Action2 businessAnnualStandardAction = new Action2() {
		@Override
		public void execute() {
			Log.d(TAG, "Buy Premium Business.");
			setProgressVisible(true);
			ensureHelper();
			purchaseHelper.subsPurchase("edo_business_annual_standard", 0, purchaseCallback);
		}
	};

	private Action2 businessMonthlyPromoAction = new Action2() {
		@Override
		public void execute() {
			Log.d(TAG, "Buy Premium Business.");
			setProgressVisible(true);
			ensureHelper();
			purchaseHelper.subsPurchase("edo_business_monthly_promo", 0, purchaseCallback);
		}
	};

	private Action2 businessMonthlyStandardAction = new Action2() {
		@Override
		public void execute() {
			Log.d(TAG, "Buy Premium Business.");
			setProgressVisible(true);
			ensureHelper();
			purchaseHelper.subsPurchase("edo_business_monthly_standard", 0, purchaseCallback);
		}
	};

	private Action2 verifyServerAction = new Action2() {
		@Override
		public void execute() {
			Log.d(TAG, "Verify with server");

			String receiptStr = buildSubsReceiptJson();
			try {
				Purchase purchase = new Purchase(receiptStr);
			} catch (Exception e) {
				e.printStackTrace();
			}

			ensureHelper();
		}
	};

	/**
	 * Purchases flashback_01 for an account chosen by findCatchAllAccount, passing that one-entry
	 * map to inappPurchase.
	 */
	private Action2 catchAllAction = new Action2() {
		@Override
		public void execute() {
			Log.d(TAG, "Buy flashback_01.");
			setProgressVisible(true);
			ensureHelper();

			Map<String, Object> contact = findCatchAllAccount();
			// With no matching account no purchase is started, so purchaseCallback is never called
			// for this tap.
			if (contact != null) {
				purchaseHelper
						.inappPurchase("flashback_01", 0, purchaseCallback, contact);
			}
		}
	};

	private Action2 catchAllSfAction = new Action2() {
		@Override
		public void execute() {
			Log.d(TAG, "Buy Catch All Contact id=."
					+ "sf_flashback_01");
			setProgressVisible(true);
			ensureHelper();

			Map<String, Object> contact = findCatchAllAccount();
			if (contact != null) {
				purchaseHelper.inappPurchase(
						"sf_flashback_01", 0,
						purchaseCallback, contact);
			}
		}
	};

	/**
	 * Writes lastCheckPurchase as 0 and purchaseError as "1" into preferences; it does not touch
	 * the helpers.
	 */
	private Action2 clearRetryFlagAction = new Action2() {
		@Override
		public void execute() {
			EdoUtilities.setPrefLong("lastCheckPurchase", 0);
			EdoUtilities.setPref("purchaseError", "1");
		}
	};

	/**
	 * Shared by every purchase row; it hides the progress bar whatever op or status is reported
	 * and ignores the result data.
	 */
	EdoOpHelperCallback purchaseCallback = new EdoOpHelperCallback() {
		@Override
		public void callback(int op, int status, String resultData,
				HashMap<String, Object> extData) {
			setProgressVisible(false);
		}
	};

	private Action2 logPremiumMonthlyAction = new Action2() {
		@Override
		public void execute() {
			Log.d(TAG, "Log Premium Monthly.");
			EdoReporting.logPurchaseSuccess("edo_premium_monthly", "0", "0",
					"test");
		}
	};

	private Action2 logPremiumAnnualAction = new Action2() {
		@Override
		public void execute() {
			Log.d(TAG, "Log Premium Annual.");
			EdoReporting.logPurchaseSuccess("edo_business_annual", "0", "0",
					"test");
		}
	};

	private Action2 logCatchAllAction = new Action2() {
		@Override
		public void execute() {
			Log.d(TAG, "Log CatchAll.");
			EdoReporting.logPurchaseSuccess("sf_flashback_05", "0", "0", "test");
		}
	};

	/**
	 * Exists only for the span of one operation: created by createSamsungHelper and cleared by
	 * releaseSamsungHelper in that operation's callback.
	 */
	private EdoPurchaseSMHelper samsungHelper = null;

	/**
	 * Logs the status and result text.
	 */
	EdoOpHelperCallback logCallback = new EdoOpHelperCallback() {
		@Override
		public void callback(int op, int status, String resultData,
				HashMap<String, Object> extData) {
			Log.i(TAG, "result=" + status + " - " + resultData);
		}
	};

	/**
	 * The four actions below follow one pattern: show the dialog, replace any previous helper,
	 * then issue the request; the request's callback logs the result, disposes the helper and
	 * hides the dialog.
	 */
	private Action2 samsungItemsAction = new Action2() {
		@Override
		public void execute() {
			Log.d(TAG, "Get items list (Samsung).");

			showProgress();

			createSamsungHelper();

			samsungHelper.getItemList(1, 15,
					"10", new EdoOpHelperCallback() {
						@Override
						public void callback(int op, int status,
								String resultData, HashMap<String, Object> extData) {
							Log.d(TAG, op + " - " + status + " - " + resultData);
							Log.d(TAG, "" + extData);

							// Release happens before the dialog is hidden, so the helper is gone
							// by the time the screen becomes usable again.
							releaseSamsungHelper();
							hideProgress();
						}
					});
		}
	};

	private Action2 samsungInboxAction = new Action2() {
		@Override
		public void execute() {
			Log.d(TAG, "Get items inbox (Samsung).");

			showProgress();

			createSamsungHelper();

			Date today = new Date();
			// The pattern yields eight digits, year then month then day, to match the fixed start
			// date passed below; the query runs from that start date through today.
			String date = (new SimpleDateFormat("yyyyMMdd", Locale.getDefault()))
					.format(today);

			samsungHelper.getInboxItems(1, 15,
					"20130101", date, new EdoOpHelperCallback() {
						@Override
						public void callback(int op, int status,
								String resultData, HashMap<String, Object> extData) {
							Log.d(TAG, op + " - " + status + " - " + resultData);
							Log.d(TAG, "" + extData);

							releaseSamsungHelper();
							hideProgress();
						}
					});
		}
	};

	private Action2 samsungPurchaseAction = new Action2() {
		@Override
		public void execute() {
			Log.d(TAG, "Purchase item.");

			showProgress();

			createSamsungHelper();

			samsungHelper.subsPurchase("edo_premium_monthly",
					2, new EdoOpHelperCallback() {
						@Override
						public void callback(int op, int status,
								String resultData, HashMap<String, Object> extData) {
							Log.d(TAG, op + " - " + status + " - " + resultData);
							Log.d(TAG, "" + extData);

							releaseSamsungHelper();
							hideProgress();
						}
					});
		}
	};

	/**
	 * Used as developerPayload in the three canned purchase-helper receipts built below.
	 */
	private String accountEmail = "test.user@example.com";

	private Action2 samsungVerifyAction = new Action2() {
		@Override
		public void execute() {
			Log.d(TAG, "Purchase item.");

			showProgress();

			createSamsungHelper();

			// A null receipt, which the builder returns when a put fails, would be passed on to
			// validateSubsPurchaseReceipt as is.
			String receipt = buildSamsungReceiptJson();

			samsungHelper.validateSubsPurchaseReceipt(receipt,
					new EdoOpHelperCallback() {
						@Override
						public void callback(int op, int status,
								String resultData, HashMap<String, Object> extData) {
							Log.d(TAG, op + " - " + status + " - " + resultData);
							Log.d(TAG, "" + extData);

							releaseSamsungHelper();
							hideProgress();
						}
					});
		}
	};

	private Action2 samsungVerifyPurchaseVoAction = new Action2() {
		@Override
		public void execute() {
			Log.d(TAG, "Purchase item.");

			String receipt = buildSamsungReceiptJson();

			PurchaseVo purchase = new PurchaseVo(receipt);
		}
	};

	/**
	 * The three retry rows write a canned receipt into preferences, plus a time stamp in whole
	 * seconds.
	 */
	private Action2 googlePremiumRetryAction = new Action2() {
		@Override
		public void execute() {
			Log.d(TAG, "Purchase item.");

			EdoUtilities.setPref("pendingSubscriptions",
					buildSubsReceiptJson());
			// Dividing by 1000 turns milliseconds into seconds, e.g. 1,500,000,000,123 ms is
			// stored as 1,500,000,000.
			EdoUtilities.setPrefLong("pendingSubsDate1",
					System.currentTimeMillis() / 1000);
		}
	};

	/**
	 * Same key as the premium retry, so this overwrites any premium receipt stored there.
	 */
	private Action2 googleBusinessRetryAction = new Action2() {
		@Override
		public void execute() {
			Log.d(TAG, "Purchase item.");

			EdoUtilities.setPref("pendingSubscriptions",
					buildBusinessReceiptJson());
			EdoUtilities.setPrefLong("pendingSubsDate1",
					System.currentTimeMillis() / 1000);
		}
	};

	/**
	 * Stores the receipt, an account name and a time stamp under three separate keys.
	 */
	private Action2 googleInappRetryAction = new Action2() {
		@Override
		public void execute() {
			Log.d(TAG, "Purchase item.");

			EdoUtilities.setPref("pendingConsumes1", buildInappReceiptJson());
			EdoUtilities.setPref("pendingFlashBackAcct1", "test.account@example.com");
			EdoUtilities.setPrefLong("pendingFlackBackDate1",
					System.currentTimeMillis() / 1000);
		}
	};

	/**
	 * Premium writes 1 and business writes 2 to the same premiumCongrats key, so the row tapped
	 * last decides the stored value.
	 */
	private Action2 premiumCongratsAction = new Action2() {
		@Override
		public void execute() {
			Log.d(TAG, "Premium Congratulations.");

			EdoUtilities.setPrefInt("premiumCongrats", 1);
		}
	};

	private Action2 businessCongratsAction = new Action2() {
		@Override
		public void execute() {
			Log.d(TAG, "Business Congratulations.");

			EdoUtilities.setPrefInt("premiumCongrats", 2);
		}
	};

	/**
	 * Toggles the inline progress bar, which is separate from the dialog used by the four actions
	 * above; GONE also frees its layout space.
	 */
	void setProgressVisible(boolean b) {
		if (b) {
			findViewById(R.id.activity_smart_task_progressBar1).setVisibility(
					View.VISIBLE);
		} else {
			findViewById(R.id.activity_smart_task_progressBar1).setVisibility(
					View.GONE);
		}

	}

	/**
	 * Uses the user name current at first use; later calls keep that helper even if the user name
	 * has since changed.
	 */
	private void ensureHelper() {
		if (purchaseHelper == null) {
			String email = UserManager.getInstance().getUserName();
			purchaseHelper = new EdoPurchaseTest(this,email);
		}
	}

	/**
	 * Returns a one-entry map of key to account for the first usable account, in keySet iteration
	 * order, that has neither catch-all flag set, or null if none qualifies.
	 */
	private static Map<String, Object> findCatchAllAccount() {
		// The account map is expected to hold nested HashMaps, which the unchecked cast inside the
		// loop relies on.
		Map<String, Object> accounts = UserManager.getInstance().getAccount(21);
		for (String key : accounts.keySet()) {
			// Concatenating with "" lets the state parse the same whether it is stored as a String
			// or an Integer.
			@SuppressWarnings("unchecked")
			Map<String, Object> item = (HashMap<String, Object>) accounts
					.get(key);
			// the status can be a string or an int
			int status = Integer.parseInt("" + item.get("state"));
			// identify a usable account
			if (status != -1 && status != 3) {
				// is Catch All account?
				boolean isCatchAll = false;
				// A missing catchAllType makes toString throw; the catch leaves isCatchAll false,
				// so the account is judged on catchAllTypeSf alone. E.g. state 0, no catchAllType,
				// catchAllTypeSf "0" is returned.
				try {
					String sVal = item.get("catchAllType").toString();
					if (sVal != null) {
						isCatchAll = Integer.parseInt(sVal) != 0;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The second flag is read only when the first is absent or zero; any non-zero
				// value in either one excludes the account.
				if (!isCatchAll) {
					// is Catch All SF account?
					try {
						String sVal = item.get("catchAllTypeSf").toString();
						if (sVal != null) {
							isCatchAll = Integer.parseInt(sVal) != 0;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (!isCatchAll) {
					// found one
					Map<String, Object> retval = new HashMap<String, Object>();
					// Wrapping the account under its original key gives inappPurchase the same
					// key-to-account shape as the source map.
					retval.put(key, item);
					return retval;
				}
			}
		}

		// Reached when the map is empty or every account has state -1 or 3 or a non-zero catch-all
		// flag.
		return null;
	}

	/**
	 * Disposes any helper still left from an earlier tap before building the new one, so only one
	 * is ever held.
	 */
	private void createSamsungHelper() {
		if (samsungHelper != null) {
			samsungHelper.dispose();
		}

		String email = UserManager.getInstance().getUserName();
		samsungHelper = new EdoPurchaseSMHelper(this,email);
	}

	private void releaseSamsungHelper() {
		if (samsungHelper != null) {
			samsungHelper.dispose();
			// Nulling the field keeps onActivityResult from passing results to a disposed helper.
			samsungHelper = null;
		}
	}

	/**
	 * Builds a fixed receipt in the SDK's field-name style; returns null if any put throws.
	 */
	private String buildSamsungReceiptJson() {
		JSONObject jobj = new JSONObject();
		String retval = null;

		try {
			jobj.put("mItemDesc",
					"Sample Premium gives executive level organization and perks##46;");
			jobj.put("mCurrencyUnit", "$");
			jobj.put("mPaymentId", "TPMTID20160620USA2159139");
			jobj.put("mPurchaseDate", 1466412856081L);
			jobj.put("mPurchaseId",
					"abae691493c4f423972a795ff11ecbd61055d3b8eaf5416d6f9fec122be74dd7");
			jobj.put("edo_premium_monthly", "edo_premium_monthly");
			jobj.put("mItemName", "Sample Premium Monthly");
			jobj.put("mItemId", "edo_premium_monthly");
			jobj.put("mVerifyUrl",
					"https://iap.samsungapps.com/iap/appsItemVerifyIAPReceipt.as?protocolVersion=2.0");

			// toString serializes the object to compact JSON text, with keys in the JSONObject's
			// own order.
			retval = jobj.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return retval;
	}

	/**
	 * Builds a canned subscription receipt; it is used both by the verify row and as the premium
	 * retry payload.
	 */
	private String buildSubsReceiptJson() {
		JSONObject jobj = new JSONObject();
		String retval = null;

		try {
			jobj.put("itemType", "subs");
			jobj.put(
					"signature",
					"bb7ly6adc67FyrTFtvJ8NIcTRaNa6imCPyE9H2cbzYwhmgfH4qKNUlUvdznM/Ca2WySFa0zVBIYHSRxjGFckjzTNNdv+WuiJ/KZ5Uv14uUu8fsJeTpzPkQPlFEM9IUvQZU6eFVZ1bOlKcOa8cvrYkJY+wpW8ye/NZFGRXQqTBBJGBEucU35FpBR6Gscc2jNZUM/SYzHjXNd/nTIiXji92en/mP+hvES55faX0ZEdbrPPBcvIQs2R/0Fd0SICu9RKjyefsZLGNu5Js5UMlBssG0J5IBN1gn9BYMNXAUL2ToBbPphh80SKHc+zeCDRrv9wKJHsijyQU+0+lV6cLf6GbQ==");
			jobj.put("orderId", "12999763169054705758.1314159986994678");
			jobj.put("packageName", "com.sytevia");
			jobj.put("productId", "edo_premium_monthly_s5");
			// Stored as a String here, while the other two receipts store purchaseTime as a long,
			// so the JSON text differs in type between them.
			jobj.put("purchaseTime", "1394157609530");
			jobj.put("purchaseState", 0);
			jobj.put("developerPayload", accountEmail);
			jobj.put(
					"purchaseToken",
					"cyuhedsejywiblqnmbjyjupi.AO-J1OwY0CZ0GNKmWwaMb45N39m0IykuOzAr-QXGqkJZEUiCXakdLG0ZOuf5vjTolrJeiyE52Rc5cAglbNGMuT3YtiVj1OKBfEp7smITblmy6Kyx5e-htOozeyFfd5Jt1kwT5_CrAY9M");

			// Returns null instead of throwing if any put fails, and callers store or parse that
			// null unchanged.
			retval = jobj.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return retval;
	}

	/**
	 * Same layout as the subscription receipt, with a business product, an empty orderId and a
	 * numeric purchaseTime.
	 */
	private String buildBusinessReceiptJson() {
		JSONObject jobj = new JSONObject();
		String retval = null;

		try {
			jobj.put("itemType", "subs");
			jobj.put(
					"signature",
					"NLdpcWBz1gZOifm8evNVx0nGpwJtY7f3gqmmZP7G5LR0QdUR4gZEJly7Ia3HTtWYuddaMOBfj+B4qEjP7ondZF5ELw1FRPurVHlnlcMFVVDahkCt/Q+rS9djtSKlU1weud9Zc8Ge7n+EVfL3QVoTvdtL9mAExksOwWvzHtn59DSrBzUTFCCqsaPskJuIvL4DXI5v2eQ4mjwhEGTcg5S6J6Rslt52qC+0QOde1SJeAiUXcYVYcOTZikuC/deFoYcvmCJrZ5LlqoYQ+Sf/743IK2U+ZygGCqoB/xZqlW2us3cO1Z2g2XNzFVRersLTvudJs2Cb0MA4vixMY5zr6slq6A==");
			jobj.put("orderId", "");
			jobj.put("packageName", "com.sytevia");
			jobj.put("productId", "edo_business_monthly_standard");
			jobj.put("purchaseTime", 1467777890708L);
			jobj.put("purchaseState", 0);
			jobj.put("developerPayload", accountEmail);
			jobj.put(
					"purchaseToken",
					"djkogneffnjoapcfjfejakhi.AO-J1Ow6r50WHs4Nc1jq1HMLRBQ0TaHgTSdQLywUbqrvNDfL7y631MD0qlSgm7ScxrsPV8UIR8XBymNptpEx32FdIDlUQ-gy1rFxS7SXPvCUSFsPOs37FNjJfPvQ_bIjR5G0Uzw3TYkB");

			retval = jobj.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return retval;
	}

	/**
	 * In-app receipt for flashback_01, used as the pending-consume payload by the in-app retry
	 * row.
	 */
	private String buildInappReceiptJson() {
		JSONObject jobj = new JSONObject();
		String retval = null;

		try {
			jobj.put("itemType", "inapp");
			jobj.put(
					"signature",
					"Gnaqwbj4Q/yzO1DeJEqPmQbtNfhMJ4mVF242e7utZ3FD0FdwehRlR3e44xz6nSkBQy4GR6gCWp6XNUSag253/3zey0amN1VMkeW9X4OiOebQ8ztNgr6p6WZSWmVCgAGucO98MqXMuby0O9zJublYnQr/E7cQ5wrIyAv09abcLR91QUoFOP/7V+dyW4GPxHZNmhesfuLSi+7DpHKGaHwSBp378YHX3s3MaCkTSFLqlBruUHyCY1ucA9S4+i5O9mR+U91Hi1c0GSN+b1C5oeK08MN55N8QlrFK/Gii3AUkQqMDiumW+uSlofGAaKF+/ZcPRtTRtUo9C8TMTi0zyTFouA==");
			jobj.put("orderId", "");
			jobj.put("packageName", "com.sytevia");
			jobj.put("productId", "flashback_01");
			jobj.put("purchaseTime", 1467778038181L);
			jobj.put("purchaseState", 0);
			jobj.put("developerPayload", accountEmail);
			// The same value is stored under both token and purchaseToken, so a reader of either
			// key finds it.
			jobj.put(
					"token",
					"ielfdckpaomneglhnefgifnl.AO-J1OzPvdFhLSKXJKbtx0r3h73N8P2dDS_VRPGrr62QlBk9IkcuGFN_Y6fAKyD-uZE-GOHYgaHnHyDy5oHtohybNWlecHeG-1bQJrytan6cYKS4CWAwuHo");
			jobj.put(
					"purchaseToken",
					"ielfdckpaomneglhnefgifnl.AO-J1OzPvdFhLSKXJKbtx0r3h73N8P2dDS_VRPGrr62QlBk9IkcuGFN_Y6fAKyD-uZE-GOHYgaHnHyDy5oHtohybNWlecHeG-1bQJrytan6cYKS4CWAwuHo");

			retval = jobj.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return retval;
	}

	/**
	 * Created on first use and reused; the four helper actions share this single dialog.
	 */
	private EdoProgressDialog progressDialog = null;

	/**
	 * Any exception from creating or showing the dialog is printed and swallowed, so the action
	 * still goes on to issue its request.
	 */
	private void showProgress() {
		try {
			if (progressDialog == null)
				progressDialog = new EdoProgressDialog(this);
			progressDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * If showProgress never created the dialog, dismiss on the null field throws; the catch prints
	 * it and returns, so callbacks can always call this.
	 */
	private void hideProgress() {
		try {
			progressDialog.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

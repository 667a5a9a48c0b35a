/*
 * Shows the connection screen for one account provider. The provider is resolved from intent
 * extras, and the screen waits for the asynchronous data service callback before building the
 * title, tip list, footer link and buttons, or the list of connected accounts for multi-connection
 * providers. Tapping an account row opens a menu to disconnect it or buy a catch-all feature
 * through one of two in-app purchase helpers. dataService, connectedAccounts, pendingAccountMap
 * and purchaseSku are shared between the menu, the purchase flow and the callbacks. populateView
 * must not run before callback has stored dataService, and the change listener registered there
 * with code 2 is removed with the same code in onDestroy.
 */
package com.sytevia.ui30;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sytevia.account.AccountUtils;
import com.sytevia.account.EdoPermissionCallback;
import com.sytevia.account.PermissionManager;
import com.sytevia.account.UserManager;
import com.sytevia.billing.util.EdoPurchaseHelper;
import com.sytevia.billing.util.EdoPurchaseSMHelper;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.customcontrols.CommonTitle;
import com.sytevia.customcontrols.dialog.EdoDialogHelper;
import com.sytevia.customcontrols.dialog.EdoLoadingDialogFragment;
import com.sytevia.customcontrols.dialog.SimpleFragmentDialogCallback;
import com.sytevia.gear.EdoApplication;
import com.sytevia.gear.R;
import com.sytevia.op.EdoOpHelperCallback;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.services.IEdoDataChanged;
import com.sytevia.services.IEdoDataService;
import com.sytevia.ui30.fragment.EdoPremiumCongratulationsFragment;
import com.sytevia.utils.EdoConfig2;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoReporting;
import com.sytevia.utils.EdoUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Handles button and account-row clicks itself, and receives the data service through
 * IEdoDataCallback.callback once EdoApplication delivers it.
 */
public class AccountInfoActivity extends BaseActivity implements View.OnClickListener,IEdoDataCallback{
    

	/**
	 * Intent extra holding an integer provider type; read only when ACCOUNT_TYPE is absent, and
	 * the provider name is then derived through AccountUtils.getProviderName.
	 */
	public static final String ACCOUNT_ID="account_id";
	/**
	 * Intent extra holding a provider name; it takes precedence over ACCOUNT_ID, and only the text
	 * before the first '|' is kept.
	 */
	public static final String ACCOUNT_TYPE="account_type";
	/**
	 * Boolean extra; when true, a type-1 data change finishes this screen instead of refreshing it
	 * or opening a catch-all page.
	 */
	public static final String FINISH_AFTER_CONNECTED="fac";
	/**
	 * Provider type and name are resolved together in onCreate so that both always describe the
	 * same provider.
	 */
	int providerType;
	String accountType;
	/**
	 * Last connection state read from the data service; 1 and 3 select different button layouts in
	 * updateActionButtons.
	 */
	int connectionState;
	/**
	 * Chooses between the connected-account list with an add button and the single connect/delete
	 * button pair.
	 */
	boolean multiConnection;
	boolean finishAfterConnected;
	IEdoDataService dataService;
	/**
	 * Map from account id to that account's property map, refetched on every
	 * populateConnectedAccounts and read again by the account menu.
	 */
	HashMap<String,Object> connectedAccounts;
	/**
	 * One-entry map keyed by the selected connection's "account" value; rebuilt each time the
	 * action sheet opens and passed to the purchase helper and to markFlashback.
	 */
	HashMap<String,Object> pendingAccountMap;
	/**
	 * Value of the "from" extra; "salesforcecatchall" and "contactscatchall" change the menu
	 * items, the sku mapping and where the screen goes after a connection.
	 */
	String fromSource;
	
	

	
	Button connectButton;
	Button deleteButton;

	
	/**
	 * Tip lists keyed by the provider name exactly as accountType holds it; filled by
	 * initProviderData.
	 */
	Map<String,String[]> tipsByProvider;
	/**
	 * Each note must contain the exact phrase "Privacy Policy", because populateView finds that
	 * phrase to make it clickable.
	 */
	final String facebookNote="Don't worry, we'll never post without your permission.\nCheck our Privacy Policy.";
	final String exchangeNote="Supports Exchange 2007 & above. EWS access required.\n\nYour data is yours and it is securely protected.\nCheck our Privacy Policy.";
	final String defaultPrivacyNote="Your data is yours and it is securely protected.\nCheck our Privacy Policy.";
	final String[] facebookTips=new String[]{"Receive reminders in advance so you can scheduled greetings and gifts for your friends' birthdays",
			"RSVP to event invitations",
			"View tagged photos of you"};
	final String[] twitterTips=new String[]{"Automatically sync my profile photo from Facebook"};
	final String[] linkedinTips=new String[]{"Job change alerts",
			"Invite people you interact with to connect"};
	final String[] googleTips=new String[]{"Access your boarding pass and receive flight status alerts",
			"Track packages automatically",
			"See your reservations for hotels, car rentals, and restaurants",
			"Access tickets for events",
			"RSVP to Evites and calendar events",
			"Get reminders when bills are due",
			"Set up meetings and file receipts",
			"Take various actions on other important emails",
			"Find contact info from past emails using Catch All Contacts",
			"Find missing contact information for customers and leads using Catch All Contacts for Salesforce",
			"With Business: discover contact info to add or update Contacts and Leads",
			"With Business: log emails to Salesforce",
			"With Business: upload documents from Google Drive to related Salesforce objects",
			"With Business: upload attachments to related Salesforce objects"};
	final String[] yahooTips=new String[]{"Access your boarding pass and receive flight status alerts",
			"Track packages automatically",
			"Access tickets for events",
			"RSVP to Evites and calendar events",
			"Get reminders when bills are due",
			"Set up meetings and file receipts",
			"Take various actions on other important emails",
			"Find contact info from past emails using Catch All Contacts"};
	final String[] exchangeTips=new String[]{"Access your boarding pass and receive flight status alerts",
			"Track packages automatically",
			"See your reservations for hotels, car rentals, and restaurants",
			"Access tickets for events",
			"RSVP to Evites and calendar events",
			"Get reminders when bills are due",
			"Set up meetings and file receipts",
			"Take various actions on other important emails",
			"Find contact info from past emails using Catch All Contacts",
					"Find missing contact information for customers and leads using Catch All Contacts for Salesforce",
					"With Business: discover contact info to add or update Contacts and Leads",
					"With Business: log emails to Salesforce",
			"With Business: upload attachments to related Salesforce objects"};
	final String[] imapTips=new String[]{"Access your boarding pass and receive flight status alerts",
			"Track packages automatically",
			"See your reservations for hotels, car rentals, and restaurants",
			"Access tickets for events",
			"RSVP to Evites and calendar events",
			"Get reminders when bills are due",
			"Set up meetings and file receipts",
			"Take various actions on other important emails",
			"Connect to Hotmail, AOL and other email addresses",
			"Find contact info from past emails using Catch All Contacts"};
	final String[] dropboxTips=new String[]{"Automatically backup emails and receipts",
			"Save bill and shipment information",
			"Store flight, hotel, and car rental reservations",
			"Save Instagram & Facebook photos",
			"With Premium: Autosave attachments to Dropbox",
			"With Business: upload documents to related Salesforce objects"};
	final String[] evernoteTips=new String[]{"Automatically backup emails and receipts",
			"Save bill and shipment information",
			"Store flight, hotel, and car rental reservations",
			"Save Instagram & Facebook photos",
			"With Business: log notes to related Salesforce objects",
					"With Business: add contact info from Evernote-scanned business cards to Salesforce"};
	final String[] boxTips=new String[]{"Automatically backup emails and receipts",
			"Save bill and shipment information",
			"Store flight, hotel, and car rental reservations",
			"Save Instagram & Facebook photos",
			"With Business: upload documents to related Salesforce objects",};
	final String[] salesforceTips=new String[]{"Adding a Salesforce connection is only available with a Business SyteVia account and currently works with Group, Professional, Enterprise, Unlimited and Developer editions of Salesforce.",
			"Add or update Contacts and Leads from email and Evernote Business Card Scanner",
			"Log emails with Contacts and Leads",
			"Log meetings to related Salesforce objects",
			"Log Evernote notes to related Salesforce objects",
			"Upload documents from Box, Dropbox, Google Drive and attachments from email",
			"Receive intelligent Opportunity update reminders",
					"View and complete any open Salesforce activities"};
	final String[] instagramTips=new String[]{"See Instagram's trending posts in your feed",
			"View the day's top photos from those you follow",
			"Check out tagged photos of you"};
	final String[] hotmailTips=new String[]{"Access your boarding pass and receive flight status alerts",
			"Track packages automatically",
			"See your reservations for hotels, car rentals, and restaurants",
			"Access tickets for events",
			"RSVP to Evites and calendar events",
			"Get reminders when bills are due",
			"File receipts",
			"Take various actions on other important emails",
			"Find contact info from past emails using Catch All Contacts."};
	
	
	/**
	 * Only two providers have their own footer; every other provider gets defaultPrivacyNote.
	 */
	Map<String,String> providerFooters;

	/**
	 * Created once in onCreate, shown when a payment option is picked and dismissed in
	 * purchaseCallback.
	 */
	EdoLoadingDialogFragment loadingDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_info);
		// Must run before populateView, which reads both provider maps.
		initProviderData();
		
		connectButton=(Button)findViewById(R.id.activity_account_info_connect_btn);
		deleteButton=(Button)findViewById(R.id.activity_account_info_delete_btn);
		connectButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
	
		
		
		
		
		// Cancelable, so the user can dismiss the spinner while a purchase is pending.
		loadingDialog=EdoDialogHelper.loading();
		loadingDialog.setCancelable(true);
		
		Bundle bundle = this.getIntent().getExtras();
		if(bundle!=null){
			if(bundle.containsKey(ACCOUNT_TYPE)){
				accountType=bundle.getString(ACCOUNT_TYPE);
				// A value such as "Google|x" becomes "Google" before the provider type lookup.
				if(accountType!=null&&accountType.indexOf("|")!=-1){
					accountType=accountType.split("\\|")[0];
				}
				providerType=AccountUtils.getProviderType(accountType);
			}
			else if(bundle.containsKey(ACCOUNT_ID)){
				providerType=bundle.getInt(ACCOUNT_ID);
				accountType=AccountUtils.getProviderName(providerType);
			}
			else{
				// Without either extra nothing else is set up and no data service is requested, so
				// the screen stays empty; a null bundle behaves the same way.
				return;
			}
			fromSource=bundle.getString("from");
			finishAfterConnected=bundle.getBoolean(FINISH_AFTER_CONNECTED);

			// Passes this activity, whose callback(int, Object) receives the service and then
			// fills the screen.
			EdoApplication.getDataService(this);

		}
	}
	
	/**
	 * Releases any purchase helper and unregisters the change listener with the same code 2 used
	 * in callback.
	 */
	protected void onDestroy(){
		super.onDestroy();
		disposePurchaseHelpers();
		if(dataService!=null){
			dataService.disconnect(dataChangedListener, 2);
		}
	}

	/**
	 * Ignored once destroyed; otherwise the service is stored before populateView runs, because
	 * every later step reads dataService.
	 */
	public void callback(int code, Object data) {
		if(this.destroyed){
			return;
		}
		dataService=(IEdoDataService) data;
		// Registering the listener here means connection changes refresh the buttons or navigate
		// away while this screen is open.
		dataService.listen(dataChangedListener,2);
		populateView();
	}
	
	private void populateView(){
		// Provider type 25 reads its state up front; the single-connection branch of
		// updateActionButtons reads it again anyway.
		if(providerType==25){
            connectionState=dataService.getConnectionState(providerType);
        }
		multiConnection=AccountUtils.isMultiConnectionAccount(accountType);
		// Two provider keys get a friendlier title; all others show the provider name unchanged.
		String displayName=accountType;
		if("Google".equals(displayName)){
			displayName="Gmail";
		}
		else if("Yahoo".equals(displayName)){
			displayName="Yahoo! Mail";
		}
		CommonTitle common_title=(CommonTitle)findViewById(R.id.activity_account_info_common_title);
		common_title.setTitle(displayName);
		
		String[] tips;
		// Unknown provider names fall back to the first tip array and log an error rather than
		// showing an empty list.
		if(tipsByProvider.containsKey(accountType)){
			tips=tipsByProvider.get(accountType);
		}
		else{
			tips=facebookTips;
			EdoLog.e(TAG, "Unknow account type"+accountType);
		}
		
		ImageView header_img=(ImageView)findViewById(R.id.template_what_can_i_do_with_this_title_img);
		// The drawable name is the lowercased provider plus "_connection", for example "Dropbox"
		// gives "dropbox_connection"; a negative result means no such drawable.
		int resId = EdoUtilities.getResId(accountType.toLowerCase(Locale.US)+"_connection", AccountInfoActivity.this, R.drawable.class);
		if(resId>=0){
			
			header_img.setImageResource(resId);
			header_img.getDrawable().setColorFilter(null);
		}
		else{
			// An unsupported provider stops here with a toast and finish, before tips, footer or
			// buttons are built.
			EdoDialogHelper.toast(displayName+" is not supported.");
			this.finish();
			return;
		}
		
		ViewGroup tipsContainer=(ViewGroup)findViewById(R.id.template_what_can_i_do_with_this_container);
		for(String tip:tips){
			// Inflated against the container for layout parameters but not attached, then added
			// explicitly, so there is one row per tip.
			View item=getLayoutInflater().inflate(R.layout.item_tip, tipsContainer,false);
			TextView tipTxt=(TextView)item.findViewById(R.id.item_tip_txt);
			tipTxt.setText(tip);
			tipsContainer.addView(item);
		}
		
		String footerTxt=defaultPrivacyNote;
		if(providerFooters.containsKey(accountType)){
			footerTxt=providerFooters.get(accountType);
		}
		SpannableString spannableString = new SpannableString(footerTxt);
		final String privacyText="Privacy Policy";
		// For defaultPrivacyNote the phrase starts at index 59 and ends at 73, covering the 14
		// characters of "Privacy Policy".
		int start = footerTxt.indexOf(privacyText);
		int end = start+privacyText.length();
	    PrivacyLinkSpan mLinkSpan = new PrivacyLinkSpan();
	    // The clickable span and the bold style cover the same range, so the bold text is exactly
	    // the tappable link.
	    spannableString.setSpan(mLinkSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    spannableString.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    
	    TextView footer=(TextView)findViewById(R.id.activity_account_info_footer_txt);
	    footer.setText(spannableString);
	    // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan.
	    footer.setMovementMethod(LinkMovementMethod.getInstance());
		updateActionButtons();
	}
	
	/**
	 * Runs after populateView and after each data change event, so the buttons always reflect the
	 * latest state from the data service.
	 */
	private void updateActionButtons(){
		ViewGroup conatiner=(ViewGroup)findViewById(R.id.activity_account_info_connected_account_container);
		if(multiConnection){
			conatiner.setVisibility(View.VISIBLE);
			connectButton.setText("Add Account");
			connectButton.setVisibility(View.VISIBLE);
			deleteButton.setVisibility(View.GONE);
			ViewGroup list=(ViewGroup)findViewById(R.id.activity_account_info_connected_account_list);
			// Multi-connection providers show rows per account instead of the delete button; the
			// connect button adds another account.
			populateConnectedAccounts(list);
		}
		else{
			conatiner.setVisibility(View.GONE);
			// State 1 shows only delete; state 3 shows a Reconnect button plus delete; any other
			// state shows only Connect.
			connectionState=dataService.getConnectionState(providerType);
			if(connectionState==1){
				connectButton.setVisibility(View.GONE);
				deleteButton.setVisibility(View.VISIBLE);
			}
			else{
				connectButton.setVisibility(View.VISIBLE);
				if(connectionState==3){
					connectButton.setText("Reconnect");
					connectButton.setBackgroundResource(R.drawable.edo_button_blue_reconnect_round);
					deleteButton.setVisibility(View.VISIBLE);
				}
				else {
					connectButton.setText("Connect");
					connectButton.setBackgroundResource(R.drawable.edo_button_blue_round);
					deleteButton.setVisibility(View.GONE);
				}
			}
		}
	}
	
	
	/**
	 * Clears and rebuilds the rows from a fresh getConnection map; accounts in state 3 get no row.
	 */
	void populateConnectedAccounts(ViewGroup list){
		list.removeAllViews();
		connectedAccounts=dataService.getConnection(providerType);
		if(connectedAccounts!=null){
			// A divider follows every entry except the last key counted, so three accounts give
			// two dividers even when a row is skipped.
			int totalCount=connectedAccounts.keySet().size();
			int current=0;
			for(String accountId:connectedAccounts.keySet()){
				EdoLog.d(TAG, list+" Account: "+accountId);
				HashMap<String,Object> map=(HashMap<String,Object>)(connectedAccounts.get(accountId));
				Object displayName=map.get("accountDisplayName");
				// The state is parsed from its string form, so both numeric and string values in
				// the map work.
				int state=Integer.parseInt(map.get("state").toString());
				if(state!=3){
					// Accounts without a display name are labelled with their id.
					View row=createAccountRow(displayName==null?accountId:displayName.toString(),accountId,state);
					list.addView(row);
				}
				current++;
				if(current<totalCount){
					ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
					View line=new View(AccountInfoActivity.this);
					line.setLayoutParams(params);
					line.setBackgroundColor(getResources().getColor(R.color.edo_gray_division));
					list.addView(line);
				}
			}
		}

	}
	
	/**
	 * Builds one account row with an expired marker shown only for state -1; the tag carries the
	 * data onClick needs to open the account menu.
	 */
	View createAccountRow(String displayName,String accountId,int state){
		View row=getLayoutInflater().inflate(R.layout.item_account_connection, null);
		TextView nameTxt=(TextView)row.findViewById(R.id.item_account_connection_name);
		View expireSign=row.findViewById(R.id.item_account_connection_expired);
		if(!displayName.equals(accountId)){
			if("Yahoo".equals(accountType)){
			}
		}
		nameTxt.setText(displayName);
		if(state==-1){
			expireSign.setVisibility(View.VISIBLE);
		}
		else{
			expireSign.setVisibility(View.GONE);
		}
		row.setOnClickListener(this);
		// onClick treats any view with a tag as an account row, so this tag is what routes taps to
		// showAccountMenu.
		row.setTag(new ConnectionEntry(accountId,displayName,state));
		return row;
	}



	/**
	 * Routes by view id: the two buttons have fixed ids, and anything else carrying a tag is an
	 * account row.
	 */
	public void onClick(View v) {
		int id=v.getId();
		if(id==R.id.activity_account_info_connect_btn){
			PermissionManager manager=PermissionManager.getInstance();
			// The outcome of the connect attempt arrives in permissionCallback.
			manager.connect(accountType, this,permissionCallback);
		}
		else if(id==R.id.activity_account_info_delete_btn){
			final PermissionManager manager=PermissionManager.getInstance();
			// The confirmation names the provider, and disconnect runs only on the positive
			// button.
			final String message=String.format(getString(R.string.delete_account_confirm), accountType);
			EdoDialogHelper.confirm(this, getString(R.string.app_name), message, 
					getString(R.string.disconnect),
					getString(R.string.stay_connect),
					new SimpleFragmentDialogCallback() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(which==DialogInterface.BUTTON_POSITIVE){
								manager.disconnect(accountType, AccountInfoActivity.this);
							}							
						}
					});
			
		}
		else{
			if(v.getTag()!=null){
				showAccountMenu((ConnectionEntry)v.getTag());
			}
		}
	}
	
	/**
	 * Expired accounts (state -1) get a reconnect, delete or cancel dialog; other accounts get an
	 * action sheet whose first item is always disconnect.
	 */
	private void showAccountMenu(final ConnectionEntry entry){
		if(entry!=null){
			if(entry.state==-1){
				EdoDialogHelper.confirm3(this, "",
                        "Oops! Your " + entry.displayName + " connection has expired. Please reconnect again.",
                        "Reconnect", "Delete",getString(android.R.string.cancel),new SimpleFragmentDialogCallback(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(which==DialogInterface.BUTTON_POSITIVE){
							PermissionManager manager=PermissionManager.getInstance();
							// Reconnect is given the account's stored property map from
							// connectedAccounts.
							HashMap<String,Object> map = (HashMap<String, Object>) connectedAccounts.get(entry.accountId);
							manager.reconnect(accountType, AccountInfoActivity.this, map);
						}
						else if(which==DialogInterface.BUTTON_NEGATIVE){
							dataService.delAccount(providerType, entry.accountId, null);
						}
					}
				});
			}
			else{
				HashMap<String, Object> connection = (HashMap<String, Object>) connectedAccounts.get(entry.accountId);
				if(connection!=null){
					ArrayList<String> list = new ArrayList<String>();
					list.add(getString(R.string.disconnect));
					// A catch-all source offers only its own catch-all item, so the sheet has two
					// entries and index 1 is that item.
					if("salesforcecatchall".equals(fromSource)){
						list.add("Salesforce Catch All");
					}
					else if("contactscatchall".equals(fromSource)){
						list.add("Catch All Contacts");
					}
					else{
						list.add("Catch All Contacts");
						// Config key "sf-catchall-supported-email" lists providers offering the
						// Salesforce item; when absent, a default list of two provider keys is
						// used.
						ArrayList<String> sfCatchAllSupportedList=(ArrayList<String>)EdoConfig2.getAppConfig().get("sf-catchall-supported-email");
						if(sfCatchAllSupportedList==null){
							sfCatchAllSupportedList=new ArrayList<String>();
							sfCatchAllSupportedList.add("Google");
							sfCatchAllSupportedList.add("Exchange");
						}

						for(String provider:sfCatchAllSupportedList){
							// Substring match: any listed entry containing the account type adds
							// the Salesforce item, and the break keeps it from being added twice.
							if(provider.contains(accountType)){
								list.add("Salesforce Catch All");
								break;
							}
						}

					}


					// Stored in a field because the purchase confirmation callbacks and
					// purchaseCallback read it later.
					pendingAccountMap= new HashMap<String, Object>();
					pendingAccountMap.put(connection.get("account").toString(), connection);
					EdoDialogHelper.actionSheet(this, "Please select an action", list.toArray(ArrayUtils.EMPTY_STRING_ARRAY), -1, new SimpleFragmentDialogCallback() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// A negative index means the sheet was dismissed without a choice.
							if(which>=0){
								if(which==0){
									String message=String.format(getString(R.string.delete_account_confirm), entry.displayName);
									EdoDialogHelper.confirm(AccountInfoActivity.this, getString(R.string.disconnect),message,
											new SimpleFragmentDialogCallback(){
												@Override
												public void onClick(DialogInterface arg0, int arg1) {
													if(arg1==DialogInterface.BUTTON_POSITIVE){
														dataService.delAccount(providerType, entry.accountId, null);
													}
												}
											});
								}
								else{
									// The sku is derived from the item index and the source; for
									// the default source with three items, index 1 maps to
									// "flashback_01" and index 2 to "sf_flashback_01".
									String sku=null;
									if("salesforcecatchall".equals(fromSource)){
										if(which==1){
											sku = "sf_flashback_01";
										}
										else{
											sku = "sf_flashback_05";
										}
									}
									else if("contactscatchall".equals(fromSource)){
										if(which==1){
											sku = "flashback_01";
										}
										else{
											sku = "flashback_05";
										}
									}
									else{
										if(which==1){
											sku = "flashback_01";
										}
										else if(which==2){
											sku = "sf_flashback_01";
										}
										else if(which==3){
											sku = "flashback_05";
										}else if(which==4){
											sku = "sf_flashback_05";
										}
									}

									// Temporary accounts cannot buy; the prompt opens
									// SignupOrLoginActivity with type 1 and no purchase starts.
									if(UserManager.getInstance().isTemporaryAccount()){
										String msg="You must create or log in to an SyteVia account before purchasing \"Catch All Contacts\".";
										if("sf_flashback_01".equals(sku)||"sf_flashback_05".equals(sku)){
											msg="You must create or log in to an SyteVia account before purchasing \"Catch All Salesforce Contacts\".";
										}
										EdoDialogHelper.confirm(AccountInfoActivity.this,msg,null,new SimpleFragmentDialogCallback() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												if(which==DialogInterface.BUTTON_POSITIVE){
													Intent intent=new Intent(AccountInfoActivity.this, SignupOrLoginActivity.class);
													intent.putExtra("type", 1);
													AccountInfoActivity.this.startActivity(intent);
												}
											}
										});
									}
									else if(sku!=null){
										Object catchAllType=connection.get("catchAllType");
										// The flag counts as set unless it is null, "0" or "false"
										// in any case, so 1 or "true" mean set and "FALSE" means
										// not set.
										boolean catchAllTypeBool=catchAllType==null?false:!("0".equals(catchAllType.toString())||"false".equalsIgnoreCase(catchAllType.toString()));
										Object catchAllTypeSf=connection.get("catchAllTypeSf");
										boolean catchAllTypeSfBool=catchAllTypeSf==null?false:!("0".equals(catchAllTypeSf.toString())||"false".equalsIgnoreCase(catchAllTypeSf.toString()));
										// A repeat purchase of a feature already flagged on this
										// connection requires an extra confirmation.
										if((catchAllTypeBool&&(sku.equals("flashback_01")||sku.equals("flashback_05")))
												||(catchAllTypeSfBool&&(sku.equals("sf_flashback_01")||sku.equals("sf_flashback_05")))){
											final String capturedSku=sku;
											EdoDialogHelper.confirm(AccountInfoActivity.this
													, "You have purchased this account already, do you really need to purchase this account once more."
													, new SimpleFragmentDialogCallback() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															if(which == DialogInterface.BUTTON_POSITIVE){
																startPurchase(capturedSku,pendingAccountMap);
															}
														}
													});
										}
										else if(sku.equals("sf_flashback_01")
												||sku.equals("sf_flashback_05")){
											// Salesforce purchases need a connected Salesforce account (provider 30)
											if(dataService.getConnectionState(30)==1){
												startPurchase(sku,pendingAccountMap);
											}
											else{
												// On confirmation this same screen opens for
												// provider 30 with FINISH_AFTER_CONNECTED, so it
												// closes itself once connected and returns here.
												EdoDialogHelper.confirm(AccountInfoActivity.this,
														"You must connect a Salesforce account before purchasing \"Catch All Salesforce Contacts\"",
														null,new SimpleFragmentDialogCallback(){
															@Override
															public void onClick(DialogInterface dialog, int which) {
																if(which == DialogInterface.BUTTON_POSITIVE){
																	Intent intent=new Intent(AccountInfoActivity.this, AccountInfoActivity.class);
																	intent.putExtra(FINISH_AFTER_CONNECTED,true);
																	intent.putExtra(ACCOUNT_ID,30);
																	AccountInfoActivity.this.startActivity(intent);
																}
															}
														});
											}
										}
										else{
											startPurchase(sku,pendingAccountMap);
										}
									}
								}
							}
						}
					});
				}
			}
		}
	}
	
	
	/**
	 * Value stored as an account row's tag, holding the id, label and state the menu needs.
	 */
	static class ConnectionEntry{
		public ConnectionEntry(String accountId,String displayName,int state){
			this.accountId=accountId;
			this.displayName=displayName;
			this.state=state;
		}
		public String accountId;
		public String displayName;
		public int state;
	}
	
	/**
	 * Fills both lookup maps; keys must match provider names as AccountUtils returns them.
	 */
	void initProviderData(){
		tipsByProvider=new HashMap<String, String[]>();
		tipsByProvider.put("Facebook", facebookTips);
		tipsByProvider.put("Twitter", twitterTips);
		tipsByProvider.put("LinkedIn", linkedinTips);
		tipsByProvider.put("Google", googleTips);
		tipsByProvider.put("Yahoo", yahooTips);
		tipsByProvider.put("Exchange", exchangeTips);
		tipsByProvider.put("IMAP", imapTips);
		tipsByProvider.put("Dropbox", dropboxTips);
		tipsByProvider.put("Evernote", evernoteTips);
		tipsByProvider.put("Box", boxTips);
		tipsByProvider.put("Salesforce", salesforceTips);
		tipsByProvider.put("Instagram", instagramTips);
		tipsByProvider.put("Hotmail", hotmailTips);

		
		providerFooters=new HashMap<String, String>();
		providerFooters.put("Facebook", facebookNote);
		providerFooters.put("Exchange", exchangeNote);
	}
	
	/**
	 * A nonzero result shows the errorMessage entry from the reason map as a toast when present;
	 * success shows nothing here.
	 */
	EdoPermissionCallback permissionCallback =new EdoPermissionCallback() {
		
		@Override
		public void callback(int ret, HashMap<String, Object> reason) {
            if(destroyed){
                return;
            }
			if(ret!=0){
				if(reason!=null&&reason.containsKey("errorMessage")){
					EdoDialogHelper.toast(reason.get("errorMessage")+"");
				}
			}
		}
	};
	
	/**
	 * Footer link span drawn in blue without an underline; a tap opens the privacy page inside
	 * EdoWebActivity.
	 */
	class PrivacyLinkSpan extends ClickableSpan {
	    public void updateDrawState(TextPaint ds) {
	        super.updateDrawState(ds);
	        ds.setUnderlineText(false);
	        ds.setColor(getResources().getColor(R.color.edo_blue));
	    }

	    public PrivacyLinkSpan() {
			super();
		}

		@Override
	    public void onClick(View widget) {
			Intent intent = new Intent(widget.getContext(),EdoWebActivity.class);
			// The URL is the web app base URL with "/privacy.php" appended.
			String url=EdoEnvironment.getWebAppUrl()+"/privacy.php";
			intent.putExtra("url", url);
			startActivity(intent);
	    }
	}
	
	/**
	 * Reacts only to events with bit 2 set, for example event 3 passes and event 1 is ignored; all
	 * such events refresh the buttons unless a type-1 event navigates away.
	 */
	IEdoDataChanged dataChangedListener=new IEdoDataChanged() {
		
		@Override
		public void callback(int event, int type, String orderId, Map<String,Object> extras) {
			EdoLog.i(TAG, "!!!!!data changed:"+event);
            if(destroyed){
                return;
            }
			if((event&2)==2){
				if(type==1){
					boolean jumped=false;
					// After a connection (type 1), FINISH_AFTER_CONNECTED closes the screen;
					// otherwise a catch-all source opens its page with the new account id.
					if(finishAfterConnected){
						AccountInfoActivity.this.finish();
						jumped=true;
					}
					else{
						if("contactscatchall".equals(fromSource)){
							Intent intent=new Intent(AccountInfoActivity.this,
									ContactsCatchupWebActivity.class);
							if(extras!=null&&extras.containsKey("account")){
								intent.putExtra("account", extras.get("account").toString());
							}
							// CLEAR_TOP reuses an existing instance of the target activity in the
							// back stack instead of stacking another.
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							AccountInfoActivity.this.startActivity(intent);
							jumped=true;
						}
						else if("salesforcecatchall".equals(fromSource)){
							Intent intent=new Intent(AccountInfoActivity.this,
									SalesforceCatchupWebActivity.class);
							if(extras!=null&&extras.containsKey("account")){
								intent.putExtra("account", extras.get("account").toString());
							}
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							AccountInfoActivity.this.startActivity(intent);
							jumped=true;
						}

					}

					if(!jumped){
						updateActionButtons();
					}
				}
				else{
					updateActionButtons();
				}
			}
			
		}
	};
	

    /**
     * Kept in a field because purchaseCallback does not receive the sku it is reporting on.
     */
    private String purchaseSku;
	/**
	 * Throttles requests so a second call within one second, for example 400 ms after the first,
	 * is dropped; the helper is kept in a field so onActivityResult can forward to it.
	 */
	private void startPurchase(final String sku,final HashMap<String,Object> extra){
        // ignore repeated requests within one second
        if(System.currentTimeMillis()-lastPurchaseTime<1000L){
            return;
        }
        lastPurchaseTime=System.currentTimeMillis();
        this.purchaseSku=sku;
		EdoDialogHelper.actionSheet(this,"Choose Payment Option",
				new String[]{"Samsung","Google Play"}, -1, new SimpleFragmentDialogCallback() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(which>=0){
							if(which==0){
								try{
									// The spinner is shown before the helper starts, and
									// purchaseCallback dismisses it.
									loadingDialog.show(getSupportFragmentManager(), "loading");
									String userName=UserManager.getInstance().getUserName();
									samsungPurchaseHelper = new EdoPurchaseSMHelper(AccountInfoActivity.this, userName);
									samsungPurchaseHelper.inappPurchase(sku, 1, purchaseCallback, extra);
								}
								catch(Exception e){
									e.printStackTrace();
								}
							}
							else if(which==1){
								try{
									loadingDialog.show(getSupportFragmentManager(), "loading");
									String userName=UserManager.getInstance().getUserName();
									googlePurchaseHelper = new EdoPurchaseHelper(AccountInfoActivity.this, userName);
									googlePurchaseHelper.inappPurchase(sku, 1, purchaseCallback, extra);
								}
								catch(Exception e){
									e.printStackTrace();
								}
							}
						}

					}
				});
	}

	EdoPurchaseHelper googlePurchaseHelper=null;
	EdoPurchaseSMHelper samsungPurchaseHelper=null;

	long lastPurchaseTime = 0;
	
	/**
	 * purchaseCallback compares the reported request type with 1 for the catch-all purchase; any
	 * other type takes the other success branch.
	 */
	private final int flashbackRequestType=1;
	private final int salesforceRequestType=2;
	
	/**
	 * Offers the result to googlePurchaseHelper first, then samsungPurchaseHelper, and passes it
	 * to super only when neither handles it.
	 */
	@Override
	protected void onActivityResult(int requestCode,int resultCode, Intent returnIntent){
		EdoLog.d(TAG, "onActivityResult("+requestCode+","+resultCode+","+returnIntent);
		// Pass on the activity result to the helper for handling
		boolean handled=false;
		if(googlePurchaseHelper!=null&&googlePurchaseHelper.onActivityResult(requestCode, resultCode, returnIntent)){
			EdoLog.d(TAG, "onActivityResult handled by google purchaseHelper.");
			handled=true;
		}
		else if(samsungPurchaseHelper!=null&&samsungPurchaseHelper.onActivityResult(requestCode, resultCode, returnIntent)){
			EdoLog.d(TAG, "onActivityResult handled by samsung purchaseHelper.");
			handled= true;
		}
		if(!handled){
			super.onActivityResult(requestCode, resultCode, returnIntent);
		}
	}
	/**
	 * Fields are nulled after dispose, so repeat calls from onDestroy and purchaseCallback do
	 * nothing more.
	 */
	private void disposePurchaseHelpers() {
		if (googlePurchaseHelper != null) {
			googlePurchaseHelper.dispose();
			googlePurchaseHelper=null;
		}
		if (samsungPurchaseHelper != null) {
			samsungPurchaseHelper.dispose();
			samsungPurchaseHelper=null;
		}
	}	

	EdoOpHelperCallback purchaseCallback=new EdoOpHelperCallback() {
		@Override
		public void callback(int requestType, final int code, String orderId, HashMap<String, Object> extra) {
			// Helpers are released even when the screen is already destroyed, before the destroyed
			// check returns.
			disposePurchaseHelpers();
            if(destroyed){
                return;
            }
			
			loadingDialog.dismiss();
			if(code==0) {
				if(requestType==flashbackRequestType){
					
					// Records the purchase for the account held in pendingAccountMap under the sku
					// chosen in startPurchase.
					dataService.markFlashback(pendingAccountMap, purchaseSku);
					EdoPremiumCongratulationsFragment dlg=new EdoPremiumCongratulationsFragment();	
					Bundle bundle=new Bundle();
					bundle.putInt("type", 1);
                    bundle.putString("sku", purchaseSku);
					dlg.setArguments(bundle);
					dlg.show(getSupportFragmentManager(), "congratulations");
				}
				else{
					EdoPremiumCongratulationsFragment dlg=new EdoPremiumCongratulationsFragment();
					dlg.setCallback(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Confirming the congratulations dialog opens SmartTaskActivity with
							// from_premium and finishes this screen.
							Intent intent=new Intent(AccountInfoActivity.this, SmartTaskActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.putExtra("from_premium", true);
							AccountInfoActivity.this.startActivity(intent);
							AccountInfoActivity.this.finish();
						}
					});
					dlg.show(getSupportFragmentManager(), "congratulations");
				}
			}
			else {
				// Code -10 shows the orderId text as an alert; other failures toast orderId or a
				// generic message when it is null.
				if (code==-10) {
					String msg=orderId;
					EdoDialogHelper.alert(AccountInfoActivity.this, msg);
				}
				else{
					if(orderId!=null){
						EdoDialogHelper.toast(orderId);
					}
					else{
						EdoDialogHelper.toast("Oops! Purchase failed!");
					}
					
				}
			}
			// Catch-all purchases are reported with source "ConnectionScreen" and the provider
			// type as text, for example 30 becomes "30".
			if (requestType == flashbackRequestType) {
				if(code==0){
					EdoReporting.logPurchaseSuccess2(purchaseSku,"ConnectionScreen",providerType+"");	
				}
				else{
					EdoReporting.logPurchaseError2(purchaseSku, "ConnectionScreen", providerType+"",code+"");
				}
			}
			else{
                if (code == 0)
                    EdoReporting.logPurchaseSuccess(purchaseSku, "Evernote", "Evernote", "Evernote");
                else
                    EdoReporting.logPurchaseError(purchaseSku, "Evernote", "Evernote", "Evernote", code + "");
            }
		}
	};
	
}

/*
 * Shows a grid with one image tile for each entry in EdoConstants.PROVIDERS, tints each tile by
 * that provider's connection state from the data service, and opens AccountInfoActivity for a
 * tapped provider. onCreate builds the grid and asks EdoApplication for the service, and callback
 * stores it and redraws the grid. onResume redraws again on each resume after the first, so states
 * changed on other screens show up. Until the service arrives every tile is drawn grayscale.
 */
package com.sytevia.ui30;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.sytevia.account.AccountUtils;
import com.sytevia.common.EdoConstants;
import com.sytevia.customcontrols.CommonTitle;
import com.sytevia.customcontrols.EdoImageButton;
import com.sytevia.gear.EdoApplication;
import com.sytevia.gear.R;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.services.IEdoDataService;
import com.sytevia.utils.EdoUtilities;

import java.util.HashMap;
import java.util.Locale;

public class LinkedAccountsActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,IEdoDataCallback {
	GridView gridView;
	ProviderGridAdapter providerAdapter;
	/**
	 * Maps a drawable name to its resource id, so the name lookup in getView runs once per name.
	 */
	HashMap<String,Integer> resIdCache;
	IEdoDataService dataService = null;
	/**
	 * hasResumed lets onResume skip the resume that directly follows onCreate. backToSmartList
	 * comes from the launching intent's extras.
	 */
	boolean hasResumed = false,backToSmartList;
	@Override
	public void callback(int status, Object data) {
		
		// The status argument is ignored, and data is taken to be the service.
		dataService= (IEdoDataService) data;
		
		// The service can answer after the activity is gone, so the grid is redrawn only while it
		// is alive.
		if(!destroyed){

			refreshAdapter();
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_linked_accounts);
			
		gridView = (GridView)findViewById(R.id.activity_linked_accounts_grid);
		gridView.setOnItemClickListener(this);
		
		providerAdapter = new ProviderGridAdapter();
		gridView.setAdapter(providerAdapter);
		
		resIdCache = new HashMap<String,Integer>();
		
		CommonTitle commonTitle = (CommonTitle)findViewById(R.id.activity_linked_accounts_common_title);
		commonTitle.setLeftImgCallback(this);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			backToSmartList = extras.getBoolean("backToSmartList");
		} 
		
		// The service is handed to callback(), since this activity passes itself as the callback.
		EdoApplication.getDataService(this);
		
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// The first resume follows onCreate, which has just built the grid. Later resumes, such as
		// returning from AccountInfoActivity, redraw only when the service is already known.
		if(hasResumed){
			
		    if(dataService != null)
		    	refreshAdapter();
		}
		else{
			hasResumed=true;
		}
	}
	
	@Override
	public void onBackPressed() {
		goBack();
	}
	

	private void goBack(){
		if (backToSmartList)
		{

			Intent intent = new Intent(this,SmartTaskActivity.class);
			// CLEAR_TOP brings an existing SmartTaskActivity forward and drops the activities
			// above it. This activity finishes either way.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		
		this.finish();
	}
	
	@Override
	public void onClick(View v) {
		
		if (R.id.common_title_left_img == v.getId())
		{
			goBack();
			
			return;
		}
	}
	

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		
		// A grid position indexes PROVIDERS directly, because getCount returns that array's
		// length.
		String providerName = EdoConstants.PROVIDERS[position];
		
	 	Intent intent = new Intent(LinkedAccountsActivity.this,AccountInfoActivity.class);
	 	intent.putExtra("account_type", providerName);
	 	startActivity(intent);
	}
	
	private void refreshAdapter(){
		providerAdapter.notifyDataSetChanged();
	}
	
	/***
	 * Grid view adapter.
	 *
	 */
	class ProviderGridAdapter extends BaseAdapter{
		/**
		 * Tile side is the screen width minus four small margins, split three ways: a 1080 px
		 * screen with a 16 px margin gives (1080 - 64) / 3 = 338 px.
		 */
		int itemSize = (int)(EdoUtilities.getScreenWidth(LinkedAccountsActivity.this)-(getResources().getDimension(R.dimen.margin_s) * 4))/3;
		int itemSpacing = (int) getResources().getDimension(R.dimen.margin_s_x);
		
		public ProviderGridAdapter() {

		}

		@Override
		public int getCount() {
			return EdoConstants.PROVIDERS.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			EdoImageButton providerIcon = null;
			// New buttons get the square size. Recycled views are reused as they are.
			if(convertView == null){
				AbsListView.LayoutParams param = new AbsListView.LayoutParams(itemSize, itemSize);
				providerIcon = new EdoImageButton(LinkedAccountsActivity.this);
				providerIcon.setLayoutParams(param);
			}
			else{
				providerIcon = (EdoImageButton)convertView;
			}
			
			String providerName = EdoConstants.PROVIDERS[position];
			String resName = null;
			
			// This default is used while the service is unknown. It falls into the last branch, so
			// the tile is grayscale.
			int connectionState =0x0002;
			
			if(dataService != null){
				
				connectionState = dataService.getConnectionState(AccountUtils.getProviderType(providerName));
			}

			// State 3 selects the "_connection_expired" drawable in color. State 1 selects
			// "_connection" in color. Any other state selects "_connection" in grayscale.
			if(connectionState == 3){
				resName = providerName.toLowerCase(Locale.US) + "_connection_expired";
				providerIcon.setBlackWhite(false);

			}
			else if(connectionState == 1){
				resName = providerName.toLowerCase(Locale.US) + "_connection";
				providerIcon.setBlackWhite(false);
			}
			else{
				resName = providerName.toLowerCase(Locale.US) + "_connection";
				providerIcon.setBlackWhite(true);
			}

			int resId = 0;
			if(resIdCache.containsKey(resName))
				resId = resIdCache.get(resName);
			else {
				resId = EdoUtilities.getResId(resName, LinkedAccountsActivity.this, R.drawable.class);
				resIdCache.put(resName, resId);
			}
			
			// The tag holds the drawable name last decoded into this button, so a recycled button
			// showing the same name skips the bitmap decode. A change from state 1 to 3 changes
			// the name and forces a new decode.
			Object tag = providerIcon.getTag();
			if(tag == null || !resName.equals(tag.toString())){
				Bitmap bmp = BitmapFactory.decodeResource(getResources(), resId);
				providerIcon.setImage(bmp);
				providerIcon.setTag(resName);
			}
			
			return providerIcon;
		}
	}

}

/*
 * Shows recipe cards in a full-screen dialog by filling an HTML template and loading it into a
 * WebView. A background AsyncTask reads the template from the HTML folder when that copy exists,
 * or otherwise from app assets, and records which source it used. It then replaces placeholders
 * with the recipe list as JSON, the selected task type and the screen height in dip. displayHtml
 * then loads the page on the UI thread with a base URL that matches the chosen source. The task
 * type comes from the creation arguments or saved state and also decides whether one recipe or all
 * recipes are listed.
 */
package com.sytevia.ui30.fragment;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.sytevia.customcontrols.IconDrawable;
import com.sytevia.gear.EdoApplication;
import com.sytevia.gear.R;
import com.sytevia.recipe.Recipe;
import com.sytevia.recipe.RecipeManager;
import com.sytevia.utils.EdoIOUtilities;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CardCoverFlowFragment extends DialogFragment implements OnClickListener {

	/**
	 * "0" means that all recipes are listed; any other value is looked up as a single recipe type
	 * and is also written into the ${currentId} placeholder.
	 */
	String taskType;
	final String previewHtmlPath = "/html/" + "cardspreview.html";

	/**
	 * A null or empty task type is stored as "0", so the fragment later lists every managed
	 * recipe.
	 */
	public static CardCoverFlowFragment create(String taskType) {

		CardCoverFlowFragment fragment = new CardCoverFlowFragment();
		Bundle bundle = new Bundle();
		if(TextUtils.isEmpty(taskType)){
			bundle.putString("TASK_TYPE", "0");
		}else{
			bundle.putString("TASK_TYPE", taskType);
		}
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = null;
		// Saved state takes priority over the creation arguments, because onSaveInstanceState
		// writes the same "TASK_TYPE" key.
		if (savedInstanceState == null) {
			args = this.getArguments();
		}
		else {
			args = savedInstanceState;
		}
		if (args != null) {
			taskType = args.getString("TASK_TYPE");
		}
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.edo_dialog_menu);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Do NOT call the base class.
		outState.putString("TASK_TYPE", taskType);
	}

	@Override
	public void onStart() {
		super.onStart();
		Window window = getDialog().getWindow();
		WindowManager.LayoutParams wl = window.getAttributes();
		// -1 is MATCH_PARENT in WindowManager.LayoutParams, so the dialog covers the whole screen.
		wl.width = -1;
		wl.height = -1;
		wl.windowAnimations = R.style.edo_dialog_menu_animation_style;
		window.setAttributes(wl);
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
				
		View layoutView = inflater.inflate(R.layout.activity_card_cover_flow, null);
		
		ImageButton closeBtn = (ImageButton) layoutView.findViewById(R.id.activity_card_cover_flow_close_btn);
		closeBtn.setOnClickListener(this);
		IconDrawable iconDrawable = new IconDrawable(getResources(), R.drawable.close);
		iconDrawable.setColor(getResources().getColor(R.color.edo_blue));
		closeBtn.setImageDrawable(iconDrawable);
		final WebView webView = (WebView) layoutView.findViewById(R.id.activity_card_cover_flow_webview);
		webView.setBackgroundColor(Color.TRANSPARENT);
		// The alpha is 178 out of 255, so the transparent background is drawn at about 70%
		// opacity.
		webView.getBackground().setAlpha(178);
		
		
		WebSettings settings = webView.getSettings();

		settings.setSupportZoom(true);
		settings.setJavaScriptEnabled(true);		
		settings.setBuiltInZoomControls(true);
		
		// Reading files and building the recipe list run off the UI thread; onPostExecute then
		// hands the finished HTML to displayHtml on the UI thread.
		new AsyncTask(){
			
			// Written in loadHtml and read in displayHtml, so the base URL points to the same
			// place the template came from.
			boolean useAssets;
			@Override
			protected Object doInBackground(Object... params) {
				return loadHtml((Void[]) params);
			}
			
			@Override
			protected void onPostExecute(Object result) {
				displayHtml((String) result);
			}
			

			protected String loadHtml(Void... params) {
				File HTMLFolder = EdoUtilities.getHTMLFolder();
				String htmlText;
				// The template in the HTML folder wins over the bundled asset only if the folder
				// exists and holds html/cardspreview.html.
				if (HTMLFolder != null && new File(HTMLFolder,previewHtmlPath).exists()) {
					htmlText = EdoIOUtilities.readTextFile(HTMLFolder.getAbsolutePath()+previewHtmlPath);
					useAssets = false;
				}
				else {
					htmlText = EdoIOUtilities.readAssetsFile("edong" + previewHtmlPath);
					useAssets = true;
				}
				// Each card is a map with description, id and title. With type "0", each recipe of
				// each managed recipe group becomes one card.
				List<Map> allRecipes = new ArrayList<Map>();
				if("0".equals(taskType)){
					for (RecipeManager.ManagedRecipe managedRecipe : EdoApplication.getDataService().getManagedRecipe()) {
						for (Recipe recipe : managedRecipe.items) {
							HashMap allmap = new HashMap();
							allmap.put("description", recipe.description);
							allmap.put("id", recipe.doId);                                                                                         
							allmap.put("title", recipe.displayName);
							allRecipes.add(allmap);
						}
					}

				}else{
					// Any other type yields exactly one card, taken from the recipe registered for
					// that type.
					Recipe recipe = RecipeManager.getInstance().getRecipeByType(taskType);

					HashMap allmap = new HashMap();
					allmap.put("description", recipe.description);
					allmap.put("id", recipe.doId);                                                                                         
					allmap.put("title", recipe.displayName);
					allRecipes.add(allmap);


				}      


				String htmlFinally = htmlText.replace("${cards}", EdoUtilities.objToJsonString(allRecipes));		
				htmlFinally = htmlFinally.replace("${currentId}", taskType);
				// Screen height is converted from pixels to dip. For example, 1920 px at density
				// 3.0 gives 640.
				htmlFinally = htmlFinally.replace("${screenHeight}", "" + (int) (EdoUtilities.getScreenHeight(getActivity()) / EdoUtilities.getScreenDip(getActivity())));
				
				return htmlFinally;
			}

			protected void displayHtml(String ret) {
				String baseUrl = null;
				// The base URL lies inside the html folder of the chosen source, so relative links
				// in the page resolve against that folder.
				if (useAssets)
					baseUrl = "file:///android_asset/" + "edong/html/xxx";
				else
					baseUrl = "file://" + EdoUtilities.getHTMLFolder().getAbsolutePath()+"/html/xxx";
				EdoLog.d("baseUrl = ", baseUrl);
				webView.loadDataWithBaseURL(baseUrl, ret, "text/html", "utf-8",  null);
			}
			
		}.execute(new Void[0]);
		
		return layoutView;
	}


	@Override
	public void onClick(View v) {
		// Only the close button has this listener, so any click dismisses the dialog.
		dismiss();	
	}

}

/*
 * Likes or unlikes an Instagram media item for the signed-in user and retries once after asking
 * for permission. execute reads objectId and the optional Unlike flag from the params map. It then
 * sends a POST or DELETE to the media likes endpoint with the stored access token. On the first
 * try, a 400, 401 or 403 reply starts the permission flow, whose callback repeats the request. A
 * second such reply, or a failed permission request, is reported as no permission. Every outcome
 * reaches the caller through reportResult as 0 or -1 with a message.
 */
package com.sytevia.op;

import android.support.v4.app.FragmentActivity;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.sytevia.account.EdoPermissionCallback;
import com.sytevia.account.PermissionManager;
import com.sytevia.account.UserManager;
import com.sytevia.common.EdoAjaxCallback;
import com.sytevia.gear.R;
import com.sytevia.recipe.Recipe;
import com.sytevia.utils.EdoLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EdoLikeInstagramObj
{
	private FragmentActivity		context;
	HashMap<String, Object>			params;
	private EdoOpHelperCallback		resultCallback;
	/**
	 * This flag is set before the permission flow starts, so a later 400, 401 or 403 becomes a
	 * final failure instead of another permission request.
	 */
	boolean							needsPermission	= false;

	public EdoLikeInstagramObj( FragmentActivity ctx, HashMap<String, Object> params, EdoOpHelperCallback callBack )
	{
		this.context = ctx;
		this.params = params;
		this.resultCallback = callBack;
	}

	public void execute()
	{
		likeObject();
	}

	protected void likeObject()
	{
		Object objId = params.get( "objectId" );
		String accessToken = UserManager.getInstance().getAccessToken( 36, null );

		Boolean unlike = (Boolean) params.get( "Unlike" );
		// A missing Unlike entry means like; the cast requires any present value to be a Boolean.
		boolean cancelLike = unlike != null ? unlike.booleanValue() : false;

		EdoLog.v( "EdoLikeInstagram", "Post Instagram Like:" + objId + " unlike?" + cancelLike );

		// A missing object id fails at once with the network-error message, and no request is
		// sent.
		if ( objId == null )
		{
			EdoLog.w( "EdoLikeInstagram", "Invalid request: ObjectId=" + objId + " accessToken="
					+ ( accessToken == null ? "null" : "<hidden>" ) );
			reportResult( -1, context.getString( R.string.network_error ) );
			return;
		}

		String likeUrl = "https://api.instagram.com/v1/media/" + objId + "/likes?access_token=" + accessToken;

		// method 2 is DELETE, 1 is POST
		likeCallback.method( cancelLike ? 2 : 1 );
		( (AjaxCallback) ( (AjaxCallback) likeCallback.url( likeUrl ) ).type( String.class ) ).uiCallback( true );
		likeCallback.async( AQUtility.getContext() );
	}

	private EdoAjaxCallback	likeCallback	= new EdoAjaxCallback()
											{
												@Override
												public void callback( String url, Object object, AjaxStatus status )
												{
													onResponse( url, (String) object, status );
												}

												public void onResponse( String url, String responseObject, AjaxStatus status )
												{
													int resultCode = status.getCode();
													EdoLog.i( "EdoLikeInstagram", resultCode + " " + status.getMessage() );
													switch ( resultCode )
													{
														case 200:
															{
																reportResult( 0, null );
															}
															break;

														case 403:
														case 400:
														case 401: // ask for permission once, then give up
															if ( needsPermission )
															{
																reportResult( -1,
																		context.getString( R.string.error_no_permission ) );
															}
															else
															{
																requestPermission();
															}
															break;
														// A rate-limited reply fails with a fixed English
														// message instead of a string resource.
														case 429:// Rate limit rule
																reportResult( -1,"Failed to like this media.");
															break;
														default: // other connection failure
																reportResult( -1,
																		context.getString( R.string.network_error ) );
															break;
													}
												}
											};

	/**
	 * Runs after the permission flow. On success it reruns likeObject with the same params, and
	 * needsPermission is now true.
	 */
	EdoPermissionCallback	permissionCallback	= new EdoPermissionCallback()
												{

													@Override
													public void callback( int resultStatus, HashMap<String, Object> extras )
													{
														if ( resultStatus == 0 )
														{
															likeObject();
														}
														else
														{
															reportResult( -1,
																	context.getString( R.string.error_no_permission ) );
														}
													}
												};

	private void requestPermission()
	{
		needsPermission = true;
		PermissionManager resMgr = PermissionManager.getInstance();
		List<String> list = new ArrayList<String>();
		// The single action id 5738 is mapped to its permissions, and only the first permission
		// returned is requested.
		list.add( String.valueOf( 5738 ) );
		List<String> permList = Recipe.permissionsForActions( list );
		if ( permList != null && permList.size() > 0 )
		{
			String permissionId = permList.get( 0 );
			resMgr.connect( permissionId, context, permissionCallback );
		}
		else
		{
			// If no permission maps to the action, the attempt ends with the generic fail message.
			reportResult( -1, context.getString( R.string.fail ) );
		}
	}

	private void reportResult( int errorCode, String message )
	{
		// With a null callback every result is silently dropped.
		if ( resultCallback != null )
			resultCallback.callback( 0, errorCode, message, null );
	}
}

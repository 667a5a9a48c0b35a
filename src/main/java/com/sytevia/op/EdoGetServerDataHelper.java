/*
 * Fetches the user's changed data from the server's getData endpoint and sends the last saved
 * staleTime with the request. getDataFromServer builds the request URL and starts the shared
 * ajaxCallback. The response handler does three things: it syncs and persists user data, stores
 * the tasks under genericList through TaskManager, and saves a new staleTime preference only when
 * storing succeeded. The outcome becomes a single int, either an error code or a count of stored
 * tasks, which is handed to the callback given to the constructor. The saved staleTime preference
 * is the only state that links one call to the next.
 */
package com.sytevia.op;

import android.util.Log;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.sytevia.account.UserManager;
import com.sytevia.common.EdoAjaxCallback;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.task.TaskManager;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoUtilities;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;

public final class EdoGetServerDataHelper
{
	public static String	TAG	= "EdoServerData";

	private EdoOpHelperCallback	resultCallback;

	EdoAjaxCallback	ajaxCallback	= new EdoAjaxCallback()
										{
											@Override
											public void callback( String url, Object object, AjaxStatus status )
											{
												onResponse( url, (String) object, status );
											}

											public void onResponse( String url, String response, AjaxStatus status )
											{
												// errorCode stays 0 unless a failure case sets it,
												// and when set it takes priority over successItems
												// in the final result.
												int errorCode = 0;
												int successItems = 0;
												int resultStatus = status.getCode();
												Log.i( TAG, "GetServerData: " + resultStatus );
												switch ( resultStatus )
												{
													// The three statuses -101 to -103 are all reduced to
													// -4, which EdoLoadUserHelper treats as a network
													// error and may toast.
													case -101:
													case -102:
													case -103:
															errorCode = -4;
															break;
													// A 304 leaves both values at 0, so the caller gets
													// 0 and the staleTime preference is not touched.
													case 304:
														break;
													case 200:
														{
															try
															{
																// Bodies of 50 characters or fewer are skipped
																// without raising an error, so they report 0.
																if ( response != null && response.length() > 50 )
																{
																	JsonNode resultObj = EdoUtilities.jsonMapper()
																			.readTree( response );
																	if ( resultObj.has( "user" ) )
																	{
																		Log.i( TAG, "Sync user data from server" );
																		JsonNode userObj = resultObj.get( "user" );
																		// Persisting happens only when syncUser reports
																		// true, and persistPref then runs whatever
																		// persistUser returns.
																		if ( UserManager.getInstance().syncUser( userObj ) )
																		{
																			if ( UserManager.getInstance().persistUser() )
																			{
																			}
																			UserManager.getInstance().persistPref();
																		}
																	}

																	boolean isSuccess = false;
																	if ( resultObj.has( "genericList" ) )
																	{
																		JsonNode tasksObj = resultObj.get( "genericList" );
																		successItems = TaskManager.getInstance()
																				.storeTasks( tasksObj );
																		// A negative count from storeTasks means the store
																		// failed, so the staleTime preference is left as it
																		// was for the next request.
																		isSuccess = successItems >= 0 ? true : false;
																	}

																	if ( isSuccess )
																	{
																		boolean updateStalTime = false;
																		// Check staleTime, and if not sent, use
																		// current timestamp as default.
																		if ( resultObj.has( "staleTime" ) )
																		{
																			long staleTime = EdoUtilities.stringToDateLong( resultObj.get(
																					"staleTime" ).asText() );
																			if ( staleTime != 0 )
																			{
																				EdoUtilities.setPref( "staleTime-102",
																						String.valueOf( staleTime ) );
																				updateStalTime = true;
																			}
																		}

																		// Reached when staleTime is missing or parses to 0.
																		// The fallback is the current time in whole seconds,
																		// so 12,345 ms becomes 12.
																		if ( !updateStalTime )
																		{
																			EdoUtilities
																					.setPref( "staleTime-102",
																						String.valueOf( System
																								.currentTimeMillis() / 1000 ) );
																		}
																	}
																}
															}
															catch ( Exception e )
															{
																e.printStackTrace();
																// Any parse or store exception makes the whole
																// result -1, even when user data was already synced
																// before it.
																errorCode = -1;
															}
															break;
														}
													case 401:
														// An unauthorized reply sets the upgradeToken
														// preference to "1" and reports -1.
														EdoUtilities.setPref( "upgradeToken", "1" );
														errorCode = -1;
														break;
													default:
														errorCode = -1;
														break;
												}

												// For example, a 200 reply with 12 stored tasks
												// gives 12, and a -102 status gives -4.
												final int resultObject = errorCode != 0 ? errorCode : successItems;
												// Because uiCallback(false) was set, the result is
												// handed to AQUtility.post instead of being reported
												// straight from this handler.
												AQUtility.post( new Runnable()
												{
													@Override
													public void run()
													{
														resultCallback.callback( 0, resultObject, null, null );
													}
												} );
											}
										};

	public EdoGetServerDataHelper( EdoOpHelperCallback callBack )
	{
		resultCallback = callBack;
	}

	/*
	 * Get all the data from server side.
	 */
	public void getDataFromServer()
	{
		String url = EdoEnvironment.getServerUrl();

		HashMap<String, String> params = new HashMap<String, String>();
		String staleTime = EdoUtilities.getPref( "staleTime-102" );
		// A missing preference, as on the first load, sends an empty staleTime value.
		if ( staleTime == null )
			staleTime = "";
		params.put( "staleTime", staleTime );
		url = EdoUtilities.buildUrl( url, "/persistence/getData", params );

		EdoLog.d( TAG, "GetData: " + "url=" + url );
		( (AjaxCallback) ( (AjaxCallback) ajaxCallback.url( url ) ).type( String.class ) ).uiCallback( false );
		ajaxCallback.async( AQUtility.getContext() );
	}
}

/*
 * Geocodes a free-text address through the Google Geocoding web service and reports the first
 * match. execute records the requested address, encodes it with sensor=false into a query string,
 * and starts a GET on ajaxCallback. The response handler reads the reply's status and the first
 * entry of results. From that entry it copies formatted_address and the geometry.location lat and
 * lng into an extras map. The callback receives the request code given to the constructor, a
 * status, the formatted address and the extras. When no formatted address was found, the caller's
 * own text is put in the extras as address.
 */
package com.sytevia.op;

import android.util.Log;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.sytevia.common.EdoAjaxCallback;
import com.sytevia.utils.EdoUtilities;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;

public final class EdoGoogleApiHelper
{
	public static String	TAG	= "EdoGoogleApiHelper";

	/**
	 * The request code is returned unchanged so that one callback can tell several requests apart.
	 */
	private int				requestCode;
	private EdoOpHelperCallback	resultCallback;
	private String			formattedAddress;
	/**
	 * The status is 0 on success, -4 for the statuses -101 to -103, -1 for a non-OK reply or a
	 * parse failure, and the raw HTTP code otherwise.
	 */
	private int				resultStatus;
	private HashMap<String, Object>	resultExtras;
	private String			requestAddress;

	EdoAjaxCallback			ajaxCallback	= new EdoAjaxCallback()
													{
														@Override
														public void callback( String url, Object object, AjaxStatus status )
														{
															onResponse( url, (String) object, status );
														}

														public void onResponse( String url, String response, AjaxStatus status )
														{
															resultStatus = 0;
															String resultMessage = status.getMessage();

															int code = status.getCode();
															Log.d( TAG, "Get GoogleAPI Data: " + code + " " + resultMessage );
															// A fresh map is built per response, so keys from an
															// earlier call are not carried into this one.
															resultExtras = new HashMap<String, Object>();
															switch ( code )
															{
																case -101:
																case -102:
																case -103:
																		resultStatus = -4;
																	break;
																case 200:
																	{
																		try
																		{
																			JsonNode subObj = null;
																			JsonNode arrayObj = null;
																			JsonNode dataObj = null;
																			JsonNode responseObj = EdoUtilities
																					.jsonMapper().readTree( response );
																			// Only a status of OK, compared without case, counts
																			// as success; any other status value gives -1.
																			if ( responseObj.has( "status" )
																					&& responseObj.get( "status" )
																							.asText().equalsIgnoreCase( "OK" ) )
																			{
																				arrayObj = responseObj.get( "results" );

																				if ( null != arrayObj
																						&& arrayObj.isArray() )
																				{
																					// Only the first match is used. An empty array
																					// yields null here, and the fields below are then
																					// skipped.
																					dataObj = arrayObj.get( 0 );
																					if ( dataObj != null
																							&& dataObj.has( "formatted_address" ) )
																					{
																						formattedAddress = dataObj.get(
																								"formatted_address" ).asText();
																						resultExtras.put( "address",
																								formattedAddress );
																					}
																					JsonNode locationObj = null;
																					// The lookup walks geometry and then location,
																					// stopping at null, so a match without coordinates
																					// still succeeds with only the address.
																					dataObj = dataObj == null ? null : dataObj
																							.get( "geometry" );
																					locationObj = dataObj == null ? null
																							: dataObj.has( "location" ) ? dataObj
																									.get( "location" ) : null;
																					if ( locationObj != null )
																					{
																						if ( locationObj.has( "lat" ) )
																						{
																							subObj = locationObj.get( "lat" );
																							resultExtras.put( "latitude",
																									subObj.asDouble() );
																						}
																						if ( locationObj.has( "lng" ) )
																						{
																							subObj = locationObj.get( "lng" );
																							resultExtras.put( "longitude",
																									subObj.asDouble() );
																						}
																					}
																				}
																				// The status stays 0 even when results is absent or
																				// holds no coordinates.
																				resultStatus = 0;
																			}
																			else
																			{
																				resultStatus = -1;
																			}
																		}
																		catch ( Exception e )
																		{
																			e.printStackTrace();
																			resultStatus = -1;
																		}
																		break;
																	}
																default:
																	resultStatus = code;
															}

															// This guarantees an address key. For example, a
															// failed lookup of "Main St" still reports address
															// "Main St", while formattedAddress itself is not
															// set.
															if ( !resultExtras.containsKey( "address" ) )
																resultExtras.put( "address", requestAddress );

															AQUtility.post( new Runnable()
															{
																@Override
																public void run()
																{
																	resultCallback
																			.callback(
																					requestCode,
																					resultStatus,
																					formattedAddress,
																					resultExtras );
																}
															} );
														}
													};

	public interface	EdoGetServerDataCallback
	{
		void callback( int resultStatus );
	}

	public EdoGoogleApiHelper( int req, EdoOpHelperCallback callBack )
	{
		requestCode = req;
		resultCallback = callBack;
	}

	public void execute( String address )
	{
		HashMap<String, String> paramsMap = new HashMap<String, String>();
		requestAddress = address;
		paramsMap.put( "address", address );
		paramsMap.put( "sensor", "false" );

		String urlParams = null;
		try
		{
			urlParams = EdoUtilities.buildParamsString( paramsMap );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}

		// If buildParamsString throws, urlParams stays null, and -1 with no extras is reported at
		// once without a request.
		if ( urlParams == null )
		{
			resultCallback.callback( requestCode, -1, null, null );
		}
		else
		{
			String requestUrl = "https://maps.googleapis.com/maps/api/geocode/json?" + urlParams;
			( (AjaxCallback) ( (AjaxCallback) ajaxCallback.url( requestUrl ) ).type( String.class ) ).uiCallback( false );
			ajaxCallback.async( AQUtility.getContext() );
		}
	}
}

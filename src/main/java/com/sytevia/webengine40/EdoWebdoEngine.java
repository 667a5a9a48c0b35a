/*
 * Keeps one cached EdoWebView per small integer id and builds the file URLs they load, taking each
 * page from the downloaded HTML folder when that file exists there and from bundled assets
 * otherwise. The load methods build JavaScript calls carrying user, device or location data and
 * push them into one view or into every cached view. updateResource runs at most once per process:
 * it copies bundled images into the HTML folder, downloads a zipped bundle with a conditional
 * request, then extracts it. The download blocks until done, so the extraction sees the downloaded
 * zip.
 */
package com.sytevia.webengine40;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;
import android.util.SparseArray;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.sytevia.account.UserManager;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.common.EdoLocationManager;
import com.sytevia.utils.EdoIOUtilities;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringEscapeUtils;

public class EdoWebdoEngine
{
    public static final String URL_CARDS = "/html/cards.html#/cards";

    public static final int WEBVIEW_TASKS   = 1;
    public static final int WEBVIEW_CARDS   = 2;
    public static final int WEBVIEW_DOITS   = 3;

    /**
     * Shared by every static method; its entries are only added, never removed. It also serves as
     * the lock for the once-only check in updateResource.
     */
    static private  SparseArray<EdoWebView> webViews = new SparseArray<EdoWebView>();
    /**
     * Set before the update work starts, so a run that fails part way is not retried until the
     * process restarts.
     */
    private static boolean resourceUpdated = false;

    public static final void init(Context context)
    {

    }

    /**
     * Creates and loads the view on first request only; later calls return the same instance
     * whatever page it has moved to since.
     */
    public static final EdoWebView getWebView(int webViewId)
    {
        EdoWebView edoWebView = webViews.get(webViewId);
        if (edoWebView == null)
        {
            Context context = AQUtility.getContext();

            edoWebView = new EdoWebView(context);

            webViews.put(webViewId, edoWebView);

            String url = getUrl(webViewId);
            EdoLog.d("EdoWEngine", "loadUrl:" + url);
            edoWebView.loadUrl(url);
        }

        return edoWebView;
    }

    /**
     * Unknown ids log an error and resolve to the bare asset root, because an empty path still
     * goes through getUrl(String).
     */
    public static final String getUrl(int webViewId)
    {
        String url = "";
        if (webViewId == WEBVIEW_TASKS)
        {
            url = "/html/tasks.html";
        }
        else if (webViewId == WEBVIEW_DOITS)
        {
            url = "/html/doits.html";
        }
        else if (webViewId == WEBVIEW_CARDS)
        {
            url = URL_CARDS;
        }
        else
        {
            EdoLog.e("EdoWEngine", "unknown webview id:" + webViewId);
        }

        return getUrl(url);
    }

    /**
     * Example: "/html/cards.html#/cards" splits at index 16, so the file check uses
     * "/html/cards.html", but the returned URL keeps the "#/cards" fragment.
     */
    public static final String getUrl(String url)
    {
        int iSharp = url.indexOf("#");
        int iQuestion = url.indexOf("?");

        // split at whichever of '#' and '?' comes first
        int iSplit = -1;

        // Each branch also covers the case where only one of the two marks is present; with
        // neither, iSplit stays -1.
        if ((iSharp == -1 && iQuestion != -1) || (iQuestion != -1 && iQuestion < iSharp))
        {
            iSplit = iQuestion;
        }
        else if ((iQuestion == -1 && iSharp != -1) || iSharp < iQuestion)
        {
            iSplit = iSharp;
        }

        String pureUrl = url;

        // A mark at index 0 leaves the whole string as the path to check.
        if (iSplit > 0)
        {
            pureUrl = url.substring(0, iSplit);
        }

        File htmlFolder = EdoUtilities.getHTMLFolder();

        String prefix = "file:///android_asset/edong";

        // Decided per page: a page missing from the downloaded folder still loads from the assets.
        if (!EdoEnvironment.USE_ASSET_RES && htmlFolder != null && new File(htmlFolder, pureUrl).exists())
        {
            prefix = "file://" + EdoUtilities.getHTMLFolder().getAbsolutePath();
        }

        return prefix + url;
    }

    /**
     * Id 0 sends to all views created so far; any other id is ignored until getWebView has created
     * that view.
     */
    public static final void sendJavascript(int webViewId, String statement)
    {
        if (webViewId == 0)
        {
            for (int i = 0; i < webViews.size(); i++)
            {
                EdoWebView webView = webViews.valueAt(i);
                webView.sendJavascript(statement);
            }
        }
        else
        {
            EdoWebView webView = webViews.get(webViewId);
            if (webView != null)
            {
                webView.sendJavascript(statement);
            }
        }
    }

    public static void loadUserInfo(int webviewId, EdoWebView _webView)
    {
        // Both JSON strings are escaped because they are placed inside single-quoted JavaScript
        // string literals.
        String json = String.format("edo.loadUser('%s', '%s')",
                StringEscapeUtils.escapeEcmaScript(EdoUtilities.objToJsonString(UserManager.getInstance().getUserKeyInfo())),
                StringEscapeUtils.escapeEcmaScript(EdoUtilities.objToJsonString(UserManager.getInstance().getBasicAppPrefs())));

        // A given view takes priority over webviewId, which is then unused.
        if (_webView != null)
        {
            _webView.sendJavascript(json);
        }
        else
        {
            EdoWebdoEngine.sendJavascript(webviewId, json);
        }
    }

    public static void loadDeviceInfo(int webviewId, EdoWebView _webView)
    {
        String json = String.format("edo.loadDeviceInfo('%s');",
                                     EdoUtilities.getDeviceInfoStr());

        if (_webView != null)
        {
            _webView.sendJavascript(json);
        }
        else
        {
            EdoWebdoEngine.sendJavascript(webviewId, json);
        }
    }

    public static void loadDeviceAndUser(int webviewId, EdoWebView _webView)
    {
        String json = String.format("edo.loadDeviceAndUser('%s', '%s', '%s')",
                                      EdoUtilities.getDeviceInfoStr(),
                                      StringEscapeUtils.escapeEcmaScript(EdoUtilities.objToJsonString(UserManager.getInstance().getUserKeyInfo())),
                                      StringEscapeUtils.escapeEcmaScript(EdoUtilities.objToJsonString(UserManager.getInstance().getBasicAppPrefs())));

        if (_webView != null)
        {
            _webView.sendJavascript(json);
        }
        else
        {
            EdoWebdoEngine.sendJavascript(webviewId, json);
        }
    }

    /**
     * Builds the same call as the method above but only returns it, leaving the caller to send it.
     */
    public static String loadDeviceAndUser()
    {
        return String.format("edo.loadDeviceAndUser('%s', '%s', '%s')",
                EdoUtilities.getDeviceInfoStr(),
                StringEscapeUtils.escapeEcmaScript(EdoUtilities.objToJsonString(UserManager.getInstance().getUserKeyInfo())),
                StringEscapeUtils.escapeEcmaScript(EdoUtilities.objToJsonString(UserManager.getInstance().getBasicAppPrefs())));
    }

    public static void loadRecentLocations(int webviewId, EdoWebView _webView)
    {
        List<EdoLocationManager.EdoLocation> locations = EdoLocationManager.getInstance().getRecentLocation();

        // With no recent locations nothing is sent, so the page keeps whatever list it had.
        if (locations != null && !locations.isEmpty())
        {
            String json = String.format("edo.loadRecentLocations('%s');",
                    StringEscapeUtils.escapeEcmaScript(EdoUtilities.objToJsonString(locations)));

            if (_webView != null)
            {
                _webView.sendJavascript(json);
            }
            else
            {
                EdoWebdoEngine.sendJavascript(webviewId, json);
            }
        }
    }

    public static void updateCurrentLocation()
    {
        Location location = EdoLocationManager.getInstance().getLocation();
        double lat =0.0;
        double lon = 0.0;
        if (location != null)
        {
            lat = location.getLatitude();
            lon = location.getLongitude();
        }

        // A 0.0/0.0 fix is treated as no fix, as is a null location.
        if(location == null || (lat == 0.0 && lon == 0.0))
        {
            EdoLog.d("EdoWEngine", "Invalid location");
            return;
        }

        // Locale.US keeps '.' as the decimal separator, and %f gives six decimals, e.g. 48.8566
        // becomes "48.856600".
        String json = String.format(Locale.US, "edo.updateCurrentLocation('%f','%f');", lat, lon);

        sendJavascript(0, json);
    }


    public static final void updateResource(Context context)
    {
        // With bundled assets in use nothing is downloaded and resourceUpdated stays false.
        if (! EdoEnvironment.USE_ASSET_RES) {
            // download resource
            synchronized (webViews) {
                if (resourceUpdated) {
                    EdoLog.i("EdoWEngine", "Resource has updated. Do nothing");
                    return;
                }

                resourceUpdated = true;
            }

            File htmlFolder = EdoUtilities.getHTMLFolder();
            if (htmlFolder != null && htmlFolder.isDirectory()) {
                // If the image copy fails, the download and extraction are skipped for this run.
                if (copyImageAssets()) {
                    downloadHtmlResources();
                    unzipHtmlResources();
                }
            }
        }
    }

    /**
     * The "copyAssetImage" pref equal to 1 marks a finished copy; any other value, or a missing or
     * zero-length img entry, forces a new copy.
     */
    private static boolean copyImageAssets()
    {
        Context context = AQUtility.getContext();
        File imgDst = new File(EdoUtilities.getHTMLFolder(), "img");
        int version = EdoUtilities.getPrefInt("copyAssetImage");
        boolean success = true;

        // copy images
        if (!imgDst.exists() || imgDst.length() == 0 || version != 1)
        {
            // Cleared before copying, so a copy that stops part way is redone next time.
            EdoUtilities.setPrefInt("copyAssetImage", 0);
            if (imgDst.exists() || imgDst.mkdirs())
            {
                EdoLog.i("EdoWEngine", "Copy image start");
                success = EdoIOUtilities.copyAssetsImage(context, "edong/img", imgDst.getAbsolutePath());
                if (success)
                    EdoUtilities.setPrefInt("copyAssetImage", 1);
            }
            else
            {
                EdoLog.e("EdoWEngine", "Failed to copy image, skip downloading htmls.");
                success = false;
            }
        }

        return success;
    }

    /**
     * Returns 0 on success or when there is nothing to extract, and -1 when extraction fails.
     */
    private static int unzipHtmlResources()
    {
    	int resultCode = 0;
    	File htmlFolder = EdoUtilities.getHTMLFolder();
    	File zipFile = new File(AQUtility.getTempDir(), "edong.zip");
    	File unzippingFile = null;
    	if (zipFile.exists())
    	{
    		unzippingFile = new File(AQUtility.getTempDir(), "edong.unzipping");
    		// Renaming first lets a zip whose extraction was cut short be found as edong.unzipping
    		// and retried. If the rename fails, the zip is read under its own name.
    		zipFile.renameTo(unzippingFile);
    	}
    	else
    	{
    		// No new zip this run, but a leftover edong.unzipping from an earlier run is still
    		// picked up below.
    		unzippingFile = new File(AQUtility.getTempDir(), "edong.unzipping");
    	}

    	File sourceFile;
    	if (unzippingFile != null && unzippingFile.exists())
    	{
    		sourceFile = unzippingFile;
    	}
    	else if (zipFile != null && zipFile.exists())
    	{
    		sourceFile = zipFile;
    	}
    	else
    	{
    		sourceFile = null;
    	}

    	if (sourceFile != null)
    	{
    	    boolean unZipped = false;
    	    InputStream is = null;
    	    try
    	    {
    	        is = new FileInputStream(sourceFile);
    	        unZipped = EdoIOUtilities.unZipFolder(is, htmlFolder.getAbsolutePath());
    	    } catch (IOException e) {
    	        e.printStackTrace();
    	    }
    	    catch (Exception e2)
            {
                e2.printStackTrace();
            }
    	    finally
    	    {
    	        if (is != null)
    	        {
    	            try
                    {
                        is.close();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
    	        }
    	    }

    		// Clearing Last-Modified makes the next download unconditional. Deleting the main
    		// pages makes getUrl fall back to the bundled assets.
    		if (!unZipped)
    		{
    			EdoUtilities.setPref("Last-Modified", "");
    			deleteOldHtmlFiles();
    		}

    		// Both names are removed whether or not extraction worked, so a bad zip is not
    		// retried.
    		if (unzippingFile != null && unzippingFile.exists())
    		{
    			unzippingFile.delete();
    		}

    		if (zipFile != null && zipFile.exists())
            {
                zipFile.delete();
            }

    		resultCode = unZipped ? 0 : -1;
    	}

    	return resultCode;
    }

    /**
     * File.delete returns false instead of throwing when a file is absent, so missing pages are
     * simply skipped.
     */
    private static void deleteOldHtmlFiles()
    {
    	String root = EdoUtilities.getHTMLFolder().getAbsolutePath();
    	File file = null;
    	try
    	{

    		file = new File(root + "/html/tasks.html");
    		file.delete();

    		file = new File(root + "/html/cards.html");
    		file.delete();

    		file = new File(root + "/html/doits.html");
    		file.delete();

    		file = new File(root + "/html/business.html");
    		file.delete();

    		file = new File(root + "/html/contactCatchAll-3.6.html");
    		file.delete();

    		file = new File(root + "/html/invite.html");
    		file.delete();

    		file = new File(root + "/html/premium-3.6.html");
    		file.delete();

            file = new File(root + "/html/config.json");
            file.delete();
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }

    private static void downloadHtmlResources()
    {
    	final File zipFile = new File(AQUtility.getTempDir(), "edong.zip");
    	// A zip left in the temp folder is extracted as it is, with no new request.
    	if (zipFile.exists())
    	{
    		EdoLog.i("EdoWEngine", "already exist edong.zip. will unzip it.");
    	}
    	else
    	{
			String urlLinkString = EdoEnvironment.getEdongServer() + "/edong.zip";
    		EdoLog.i("EdoWEngine", "downloading edong.zip from " + urlLinkString);
    		AjaxCallback<File> cb = new AjaxCallback<File>(){
    	    	@Override
    	    	public void callback(String url, File object, AjaxStatus status)
    	    	{
    	    		onDownloadComplete(url, object, status);
    	    	}
    			public void onDownloadComplete(String url, File object, AjaxStatus status)
    			{
    				int statusCode = status.getCode();
    				EdoLog.i("EdoWEngine", "Download edong.zip statusCode=" + statusCode);
    				// Last-Modified is saved only if the file was moved into place, so a failed
    				// rename triggers a full download next time.
    				if (statusCode == HttpURLConnection.HTTP_OK)
    				{
    					if (object != null)
    					{
    						EdoLog.i("EdoWEngine", "edong.zip download sucessfully");
    						if (object.renameTo(zipFile))
    						{
    							//Save resource version
    							EdoUtilities.setPref("Last-Modified", status.getHeader("Last-Modified"));
    						}
    					}
    				}
    				else if (statusCode == HttpURLConnection.HTTP_NOT_MODIFIED)
    				{
    					EdoLog.i("EdoWEngine", "edong.zip is already up to date");
    				}
    				else
    				{
    					EdoLog.e("EdoWEngine", "edong.zip download failed");

    					if (object != null)
    					{
    						object.delete();//remove incomplete downloads
    					}
    				}
    			}
    		};
    		// The file type makes AQuery save the response to disk. uiCallback(false) runs the
    		// callback off the UI thread, which block() needs so it does not wait on itself.
    		cb.url(urlLinkString)
    		  .type(File.class)
    		    .uiCallback(false);

    		String lastModified = EdoUtilities.getPref("Last-Modified");
    		if (!TextUtils.isEmpty(lastModified))
    		{
    			// The server can answer 304, which leaves the current files in place.
    			cb.header("If-Modified-Since", lastModified);
    		}
    		cb.async(AQUtility.getContext());
    		// Waits for the callback to finish, so unzipHtmlResources, called next, sees the
    		// renamed zip.
    		cb.block();
    	}
    }
}

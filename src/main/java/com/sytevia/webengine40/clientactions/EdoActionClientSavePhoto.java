/*
 * Downloads the image at the photo_url parameter asynchronously through an AQuery AjaxCallback
 * typed to File, then inserts the downloaded file into the device's media store images. The title
 * parameter names the image when present; otherwise the name is a fixed prefix plus a short date
 * string of the current time. A missing URL, or an exception while setting up the request, returns
 * -1. Otherwise the method returns -13 at once, before the download finishes, and the save happens
 * later in the callback.
 */
package com.sytevia.webengine40.clientactions;

import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoReporting;
import com.sytevia.utils.EdoUtilities;

import java.io.File;
import java.io.FileNotFoundException;

public class EdoActionClientSavePhoto extends EdoBaseAction {

    @Override
    protected int executeInternal() {

        Object photo_url = params.get("photo_url");
        Object title = params.get("title");

        int result;
        FragmentActivity activity = webHost.getHost();

        if (photo_url == null) {
            result = -1;
        } else {
            try {
                AjaxCallback<File> cb  = new AjaxCallback<File>() {
                    @Override
                    public void callback(String url, File object, AjaxStatus status) {
                        saveImage(url, object, status);
                    }

                    public void saveImage(String url, File object, AjaxStatus status) {

                        // A null or missing file means the download failed, so nothing is saved
                        // and nothing is reported.
                        if (object != null && object.exists()) {
                            try {
                                String photoName = title == null ? "Sampleapp-" + EdoUtilities.dateShortString(System.currentTimeMillis()) : title.toString();
                                String url2 = MediaStore.Images.Media.insertImage(AQUtility.getContext().getContentResolver(), object.getAbsolutePath(), photoName, "Sampleapp top photos: "+url);

                                EdoLog.i("EdoClientAction", url2);

                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                };

                cb.url(photo_url.toString()).type(File.class);
                cb.async(AQUtility.getContext());

                result = -13;

            } catch (Exception e) {
                EdoReporting.logError("EdoClientAction", e.getMessage());
                result = -1;
            }
        }

        return result;
    }
}

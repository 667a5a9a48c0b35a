/*
 * Shares an image given by URL. It shows a loading dialog and downloads the file asynchronously
 * with AQuery's file cache enabled. The file is then copied into the temp directory as a PNG that
 * anyone can read, and a chooser opens with an ACTION_SEND intent carrying a file URI to that
 * copy. The loadingDialog field links the start of the request to the callback, which dismisses
 * the dialog whether or not the download worked. A missing URL or host activity returns -1;
 * otherwise -13 is returned before the download completes.
 */
package com.sytevia.webengine40.clientactions;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.sytevia.customcontrols.dialog.EdoDialogHelper;
import com.sytevia.customcontrols.dialog.EdoLoadingDialogFragment;
import com.sytevia.utils.EdoIOUtilities;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoReporting;

import java.io.File;

public class EdoActionClientShareImage extends EdoBaseAction {

    private EdoLoadingDialogFragment loadingDialog;

    @Override
    protected int executeInternal() {
        // Created before the checks below, so on an early -1 return the dialog exists but is not
        // shown.
        loadingDialog = EdoDialogHelper.loading();

        String photoId = (String)params.get("shareImageUrl");

        EdoLog.v("EdoActionClientShareImage", "Sharing image:"+photoId);

        if(photoId==null) {
            EdoLog.w("EdoActionClientShareImage", "invalid imageUrl");
            EdoDialogHelper.toast("Invalid image URL!");
            return -1;
        }

        FragmentActivity activity = webHost.getHost();
        if (activity == null)
            return -1;

        AjaxCallback<File> cb = new AjaxCallback<File>() {
            @Override
            public void callback(String url, File object, AjaxStatus status) {
                shareImage(url, object, status);
            }

            public void shareImage(String url, File object, AjaxStatus status) {
                if(loadingDialog != null){
                    loadingDialog.dismiss();
                }

                if (object != null) {
                    // The copy is named from the cached file's name with a prefix and a .png
                    // suffix, and it is made readable by all so the receiving app can open it
                    // through the file URI.
                    File output = new File(AQUtility.getTempDir(),
                            String.format("Sampleapp_%s.png", object.getName()));
                    EdoIOUtilities.copyFile(object, output);
                    output.setReadable(true, false);

                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setType("image/png");
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + output.getAbsolutePath()));
                    intent.putExtra(Intent.EXTRA_SUBJECT, "Sharing image");
                    try {
                        webHost.startActivityForResult(Intent.createChooser(intent, "Share image via"), null);
                    } catch (ActivityNotFoundException ex) {
                        EdoReporting.logError("EdoActionClientShareImage", ex.getMessage());
                        EdoDialogHelper.toast("Unable to share image!");
                    }
                }else {
                    EdoDialogHelper.toast("Share image failed, please try again later.");
                }
            }
        };


        // Shown before the request starts, so it is on screen by the time the callback dismisses
        // it.
        loadingDialog.show(activity.getSupportFragmentManager(), "Loading...");
        cb.url(photoId).type(File.class).fileCache(true);
        cb.async(AQUtility.getContext());
        return -13;
    }
}

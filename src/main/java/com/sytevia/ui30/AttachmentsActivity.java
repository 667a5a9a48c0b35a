/*
 * Shows the attachments stored in one task's payload as a list, then downloads and opens the one
 * the user taps. onCreate reads the task id from the intent extras and requests the data service.
 * callback then loads the task, copies its "attachments" list into a shared field and binds
 * AttachmentAdapter, which reads that same field for every row. A tap starts an
 * EdoEmailAttchDownloader and shows a loading dialog. When the download finishes, the file opens
 * in AttachmentViewerActivity for text and images, or goes to another app through ACTION_VIEW,
 * depending on the MIME type getMimeType derives from the extension.
 */
package com.sytevia.ui30;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.util.AQUtility;
import com.sytevia.customcontrols.CommonTitle;
import com.sytevia.customcontrols.dialog.EdoBaseDialogFragment;
import com.sytevia.customcontrols.dialog.EdoDialogHelper;
import com.sytevia.customcontrols.dialog.EdoLoadingDialogFragment;
import com.sytevia.gear.EdoApplication;
import com.sytevia.gear.R;
import com.sytevia.op.EdoEmailAttchDownloader;
import com.sytevia.op.EdoOpHelperCallback;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.services.IEdoDataService;
import com.sytevia.task.Task;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class AttachmentsActivity extends BaseSwipeCloseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, EdoBaseDialogFragment.IFragmentDialogCallback, IEdoDataCallback {
    CommonTitle titleBar;
    ListView listView;
    IEdoDataService dataService;
    /**
     * Id read from the TASK_ID extra; callback uses it to look the task up once the data service
     * arrives.
     */
    String taskId;
    /**
     * Stays null until callback loads it, so the title-bar and tip-button clicks do nothing before
     * then.
     */
    Task task;

    /**
     * Each map is one attachment with keys such as filename, s3Key, senderEmail, subject and
     * length. onItemClick and AttachmentAdapter both read this field, and it stays null until
     * callback sets it.
     */
    @SuppressWarnings("unchecked")
    ArrayList<HashMap<String, Object>> attachments;

    /**
     * Created once in initViews and shown for each download; only the callback of the download
     * whose key is still current dismisses it.
     */
    EdoLoadingDialogFragment loadingDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without extras there is no task id to show, so the activity closes at once.
        Bundle bd=getIntent().getExtras();
        if(bd!=null) {
            initViews(bd);
            // The service object comes back through callback, which finishes setting up the list.
            EdoApplication.getDataService(this);
        } else {
            finish();
        }
    }


    @Override
    public void callback(int callbackID, Object result) {
        // The service may arrive after the activity is gone; in that case the views are not
        // touched.
        if (!isActivityDestoryed()) {
            dataService = (IEdoDataService) result;
            task = dataService.getTaskById(taskId);
            // A missing task or a payload value of an unexpected type throws here. The exception
            // is printed and the list gets no adapter, so it shows nothing.
            try {
                attachments = (ArrayList<HashMap<String, Object>>) task.payload.get("attachments");
                AttachmentAdapter adapter = new AttachmentAdapter(this);
                listView.setAdapter(adapter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    void initViews(Bundle bd) {
        taskId = bd.getString("TASK_ID");
        setContentView(R.layout.activity_attachments);

        titleBar = (CommonTitle) findViewById(R.id.activity_attachments_title);
        titleBar.setRightImgCallback(this);
        listView = (ListView) findViewById(R.id.activity_attachments_list);
        listView.setOnItemClickListener(this);
        loadingDialog = EdoDialogHelper.loading("Downloading...", this);

        // In dialog mode the activity is shown as a dialog and its own title bar is hidden;
        // BaseActivity.setTheme reads the same extra to pick the dialog style.
        if (bd.getBoolean("dialog")) {
            ActivityUtils.makeDialog(this, this);
            titleBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (!clickLocked) {
            // ignore further clicks for one second
            clickLocked = true;
            AQUtility.postDelayed(clickUnlockRunnable, 1000L);
            int viewId = v.getId();
            // The right title image opens RecipeDetailActivity with the task's type; the left
            // image has no action here.
            if (viewId == R.id.common_title_right_img) {
                if (task != null) {
                    Intent intent = new Intent(this, RecipeDetailActivity.class);
                    intent.putExtra("TASK_TYPE", task.taskType);
                    startActivity(intent);
                }
            } else if (viewId == R.id.common_title_left_img) {

            } else if (viewId == R.id.common_task_detail_tip_btn) {
                if (task != null) {

                    // Opens the screen ActivityUtils picks for this task, clearing activities
                    // above it, then closes this list; nothing happens if no intent is returned.
                    Intent intent = ActivityUtils.getIntent(this, task);
                    if (intent != null) {
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    }
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        if (!clickLocked) {
            // ignore further clicks for one second
            clickLocked = true;
            AQUtility.postDelayed(clickUnlockRunnable, 1000L);
            // The list position indexes attachments directly, because the adapter shows rows in
            // the same order. A missing key becomes the string "null" through the concatenation.
            HashMap<String, Object> attachment = attachments.get(position);
            String s3Key = "" + attachment.get("s3Key");
            final String fileName = "" + attachment.get("filename");
            loadingDialog.show(getSupportFragmentManager(), "loading");
            // Recorded so that only the latest requested download reacts. An earlier download that
            // finishes later, or one whose dialog was cancelled, is ignored.
            currentS3Key = s3Key;
            new EdoEmailAttchDownloader(1, s3Key, attachment, new EdoOpHelperCallback() {
                @Override
                public void callback(int request, int errCode, String errMsg, HashMap<String, Object> extra) {
                    String s3Key = "" + extra.get("s3Key");
                    if (currentS3Key != null && currentS3Key.equals(s3Key)) {
                        loadingDialog.dismiss();
                        // On success errMsg carries the local path of the downloaded file, which
                        // is used below as the file to open.
                        if (errCode == 0) {
                            // Example: "Report.PDF" has its last dot at 6, giving ext "PDF", which
                            // is lowercased to "pdf" and mapped to application/pdf, so it goes to
                            // ACTION_VIEW. "notes" (no dot) and ".profile" (dot at 0) fail the
                            // check below and raise the unknown-type alert.
                            int lastDotIndex = fileName.lastIndexOf(".");
                            String ext = fileName.substring(lastDotIndex + 1);
                            try {
                                if (lastDotIndex > 0) {
                                    String type = getMimeType(ext.toLowerCase(Locale.US));
                                    // Plain text and the four image extensions open in the in-app
                                    // viewer. Every other type, including octet-stream for unknown
                                    // extensions, is handed to another app.
                                    if ("text/plain".equals(type) || "image/*".equals(type)) {
                                        Intent intent = new Intent(AttachmentsActivity.this, AttachmentViewerActivity.class);
                                        intent.putExtra("filePath", errMsg);
                                        intent.putExtra("fileName", fileName);
                                        intent.putExtra("type", type);
                                        startActivity(intent);
                                    } else {
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        if (type != null) {
                                            intent.setDataAndType(Uri.fromFile(new File(errMsg)), type);
                                        }
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                                        startActivity(intent);
                                    }
                                } else {
                                    EdoDialogHelper.alert(AttachmentsActivity.this, String.format("Can't open %s. Unknow the file type.", fileName));
                                }
                            } catch (ActivityNotFoundException anfe) {
                                EdoDialogHelper.alert(AttachmentsActivity.this, "Oops!", String.format("Please check that you have installed an app that can open the %s file", ext));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Any non-zero errCode counts as a failed download and only shows a
                            // toast.
                            EdoDialogHelper.toast(String.format("Fail to download %s.", fileName));
                        }
                    }
                }
            }).execute();
        }
    }

    @Override
    public void cancel() {
        currentS3Key = null;
    }

    String currentS3Key;

    @Override
    public void dismiss() {

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }

    /**
     * Reads the activity's attachments field on every call, so it shows whatever callback last
     * stored.
     */
    static class AttachmentAdapter extends BaseAdapter {

        AttachmentsActivity activity;

        public AttachmentAdapter(AttachmentsActivity activity) {
            this.activity = activity;
        }

        @Override
        public int getCount() {
            // Zero rows until callback has set attachments.
            return activity.attachments == null ? 0 : activity.attachments.size();
        }

        @Override
        public Object getItem(int position) {
            return activity.attachments.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; rows are identified only by position.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled rows reuse the ViewHolder stored in their tag, so the findViewById lookups
            // run only when a row is first inflated.
            if (convertView == null) {
                convertView = activity.getLayoutInflater().inflate(R.layout.item_attachment, null);
                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.item_attachment_icon);
                holder.titleText = (TextView) convertView.findViewById(R.id.item_attachment_title_txt);
                holder.fromText = (TextView) convertView.findViewById(R.id.item_attachment_from_txt);
                holder.subjectText = (TextView) convertView.findViewById(R.id.item_attachment_subject_txt);
                holder.sizeText = (TextView) convertView.findViewById(R.id.item_attachment_size_txt);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            HashMap<String, Object> attachment = activity.attachments.get(position);
            String fileName = "" + attachment.get("filename");
            holder.titleText.setText(fileName);
            holder.fromText.setText("" + attachment.get("senderEmail"));
            holder.subjectText.setText("" + attachment.get("subject"));
            long length = 0;
            // Only Integer and Long lengths are read; any other type or a missing value leaves 0,
            // which is shown as "0B".
            try {
                Object objLength = attachment.get("length");
                if (objLength instanceof Integer)
                    length = ((Integer) objLength).intValue();
                else if (objLength instanceof Long)
                    length = ((Long) objLength).longValue();
            } catch (Exception e) {
                e.printStackTrace();
            }
            holder.sizeText.setText(formatSize(length));

            int icon = 0;
            // Same extension rule as onItemClick: no dot, or a dot at position 0, leaves icon at
            // 0.
            int lastIndex = fileName.lastIndexOf(".");
            if (lastIndex > 0) {
                String ext = fileName.substring(lastIndex + 1);
                icon = EdoUtilities.getResId(ext.toLowerCase(Locale.US), activity, R.drawable.class);
            }

            // A result that is not positive falls back to the zip drawable and logs the file name.
            if (icon > 0) {
                holder.icon.setImageResource(icon);
            } else {
                holder.icon.setImageResource(R.drawable.zip);
                EdoLog.w("Attachments", "unknow ext:" + fileName);
            }

            return convertView;
        }

        static class ViewHolder {
            ImageView icon;
            TextView titleText;
            TextView fromText;
            TextView subjectText;
            TextView sizeText;
        }

        /**
         * Units are powers of 1024. Example: 1536 gives 1.5, rounded to "2KB"; 5242880 gives
         * "5.0MB"; anything under 1024 is printed as a byte count.
         */
        private final String formatSize(long size) {
            String result;
            if (size < 1024) {
                result = size + "B";
            } else if (size < 1024 * 1024) {
                result = String.format(Locale.US, "%dKB", Math.round(size / 1024f));
            } else if (size < 1024 * 1024 * 1024) {
                result = String.format(Locale.US, "%.1fMB", size / 1024f / 1024f);
            } else {
                result = String.format(Locale.US, "%.1fGB", size / 1024f / 1024f / 1024f);
            }
            return result;
        }
    }


    private final String getMimeType(String ext) {
        String typeReuslt;
        if ("png".equals(ext) || "jpg".equals(ext) || "jpeg".equals(ext)
                || "gif".equals(ext)) {
            typeReuslt = "image/*";
        } else if ("csv".equals(ext)) {
            typeReuslt = "text/csv";
        } else if ("txt".equals(ext) || "json".equals(ext)
                || "xml".equals(ext) || "log".equals(ext)
                || "text".equals(ext)) {
            typeReuslt = "text/plain";
        } else if ("pdf".equals(ext)) {
            typeReuslt = "application/pdf";
        } else if ("ppt".equals(ext) || "pptx".equals(ext)) {
            typeReuslt = "application/vnd.ms-powerpoint";
        } else if ("xls".equals(ext) || "xlsx".equals(ext)) {
            typeReuslt = "application/vnd.ms-excel";
        } else if ("doc".equals(ext) || "docx".equals(ext)) {
            typeReuslt = "application/msword";
        } else if ("htm".equals(ext) || "html".equals(ext) || "php".equals(ext) || "jsp".equals(ext)) {
            typeReuslt = "text/html";
        } else if ("mp3".equals(ext) || "wav".equals(ext) || "ogg".equals(ext) || "amr".equals(ext) || "aac".equals(ext)) {
            typeReuslt = "audio/*";
        } else if ("mp4".equals(ext) || "3gp".equals(ext) || "rmvb".equals(ext) || "avi".equals(ext) || "flv".equals(ext) || "mpeg".equals(ext)) {
            typeReuslt = "video/*";
        } else if ("jar".equals(ext)) {
            typeReuslt = "application/java-archive";
        } else if ("zip".equals(ext)) {
            typeReuslt = "application/zip";
        } else if ("rar".equals(ext)) {
            typeReuslt = "application/x-rar-compressed";
        } else if ("gz".equals(ext)) {
            typeReuslt = "application/gzip";
        } else if ("apk".equals(ext)) {
            typeReuslt = "application/vnd.android.package-archive";
        } else if ("rtf".equals(ext)) {
            typeReuslt = "application/rtf";
        } else {
            EdoLog.w(TAG, "unknow type:" + ext);
            typeReuslt = "application/octet-stream";
        }

        return typeReuslt;
    }

}

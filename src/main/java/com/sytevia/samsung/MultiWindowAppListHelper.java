/*
 * Shows a dialog listing launcher activities of other installed apps that declare multi-window
 * support, then starts the picked one in the split-screen zone opposite the current one. show()
 * builds the filtered list, stores it with the multi-window objects in fields, and hands the list
 * to the dialog through AppListAdapter. launchActivity() later reads those same fields. So it
 * works only after show() has run, and each show() call replaces the list. A dialog click position
 * is used directly as an index into resolveInfos, which stays valid because the adapter shows that
 * list in the same order.
 */
package com.sytevia.samsung;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sytevia.customcontrols.dialog.EdoDialogHelper;
import com.sytevia.gear.R;
import com.sytevia.utils.EdoLog;
import com.samsung.android.sdk.multiwindow.SMultiWindow;
import com.samsung.android.sdk.multiwindow.SMultiWindowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class MultiWindowAppListHelper {
    SMultiWindow multiWindow;
    SMultiWindowActivity multiWindowActivity;

    /**
     * Filtered candidates built by show(); the adapter renders them and launchActivity() indexes
     * into them by dialog position.
     */
    List<ResolveInfo> resolveInfos;
    FragmentActivity activity;

    /**
     * Rebuilds all state on every call: it queries launcher activities, keeps only those eligible
     * for multi-window, and opens the chooser dialog.
     */
    public void show(final FragmentActivity context) {
        this.activity = context;
        multiWindow = new SMultiWindow();
        multiWindowActivity = new SMultiWindowActivity(context);
        resolveInfos = new ArrayList<ResolveInfo>();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER);
        // GET_META_DATA is required so applicationInfo.metaData and activityInfo.metaData are
        // filled in; without it, every entry would fail the support check below.
        List<ResolveInfo> list = context.getPackageManager()
                .queryIntentActivities(mainIntent,
                        PackageManager.GET_META_DATA
                                | PackageManager.GET_SIGNATURES);
        String localPkgName = context.getPackageName();

        for (ResolveInfo ri : list) {
            // An entry qualifies only if its application metadata sets either of the two support
            // keys to true; a missing key reads as false through getBoolean.
            if (ri.activityInfo == null
                    || ri.activityInfo.applicationInfo.metaData == null
                    || !(ri.activityInfo.applicationInfo.metaData
                    .getBoolean("com.sec.android.support.multiwindow") || ri.activityInfo.applicationInfo.metaData
                    .getBoolean("com.samsung.android.sdk.multiwindow.enable"))) {
                // not support multiwindow
                continue;
            }

            // Fullscreen activity
            boolean fullscreen = false;
            // The activity-level STYLE value is a pipe-separated list; for example
            // "fullscreenOnly|other" splits into two items, and because it contains fullscreenOnly
            // the entry is excluded.
            if (ri.activityInfo.metaData != null) {
                String execStyle = ri.activityInfo.metaData
                        .getString("com.sec.android.multiwindow.activity.STYLE");

                if (execStyle != null) {
                    ArrayList<String> items = new ArrayList<String>(
                            Arrays.asList(execStyle.split("\\|")));
                    if (!items.isEmpty()) {
                        if (items.contains("fullscreenOnly")) {
                            fullscreen = true;
                        }
                    }
                }
            }
            boolean bAdd = true;
            if (fullscreen) {
                bAdd = false;
            } else {
                // This is a prefix match, so besides this app's own package it also drops any
                // package whose name begins with it, such as "com.app.demo" when the local name is
                // "com.app".
                if (ri.activityInfo.packageName.startsWith(localPkgName)
                        || ri.activityInfo.packageName.startsWith("sec_container_1")) {
                    // ignore itself
                    EdoLog.i("MultiWindowHelper",
                            "ignore package: " + ri.activityInfo.packageName);
                    bAdd = false;
                }
            }
            if (bAdd) {
                resolveInfos.add(ri);
            }
        }

        // The dialog passes the clicked row index as position, which matches the index in
        // resolveInfos.
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int position) {
                launchActivity(position);
            }
        };


        /* using dialog as choose activity*/
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Multi Window");
        builder.setIcon(R.drawable.icon);
        builder.setCancelable(true);
        // With no candidates, no adapter is set, so the dialog shows only the title and the cancel
        // button.
        if (resolveInfos.size() == 0) {
            builder.setTitle("Multi Window : Empty");
        } else {
            // runningTasks is passed as null, so the adapter takes every count, item and row from
            // resolveInfos.
            builder.setAdapter(
                    new AppListAdapter(context, R.layout.item_multiwindow,
                            null), listener);
        }
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.create().show();
    }

    /**
     * Builds an explicit MAIN intent for the chosen component in a new task, marks it for the
     * other split zone, and starts it; failures end in a toast instead of a crash.
     */
    private void launchActivity(int position) {
        try {
            ResolveInfo ri = resolveInfos.get(position);
            ComponentInfo ci;
            // ResolveInfo carries either activityInfo or serviceInfo; both are ComponentInfo, so
            // package and class name come from whichever one is present.
            if (ri.activityInfo != null) {
                ci = ri.activityInfo;
            } else {
                ci = ri.serviceInfo;
            }

            Intent intent = new Intent("android.intent.action.MAIN");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setComponent(new ComponentName(ci.packageName, ci.name));

            // This only logs; the launch goes ahead whether or not the feature is reported as
            // enabled.
            if (!multiWindow.isFeatureEnabled(1)) {
                EdoLog.e("MultiWindowAppListFragment", "MultiWindowAppListFragment not supported");
            }

            // Zone A sends the new app to zone B and zone B sends it to zone A; when this activity
            // is not tiled, zone A is used.
            int zone = multiWindowActivity.getZoneInfo();
            if (zone == SMultiWindowActivity.ZONE_A) {
                SMultiWindowActivity.makeMultiWindowIntent(intent,
                        SMultiWindowActivity.ZONE_B);
            } else if (zone == SMultiWindowActivity.ZONE_B) {
                SMultiWindowActivity.makeMultiWindowIntent(intent,
                        SMultiWindowActivity.ZONE_A);
            } else {// Not tiled
                SMultiWindowActivity.makeMultiWindowIntent(intent,
                        SMultiWindowActivity.ZONE_A);
            }
            activity.startActivity(intent);
        } catch (SecurityException e) {
            e.printStackTrace();
            EdoDialogHelper.toast("Permission Denial!");
        } catch (Exception e2) {
            e2.printStackTrace();
            EdoDialogHelper.toast("The application is not found!");
        }
    }

    /**
     * Inner class so it can read the outer resolveInfos directly; that list takes precedence over
     * runningTasks in every method.
     */
    class AppListAdapter extends BaseAdapter {
        private int layoutId;
        private List<ActivityManager.RunningTaskInfo> runningTasks;
        private LayoutInflater inflater;
        private Context context;

        public AppListAdapter(Context context, int layoutId,
                              List<ActivityManager.RunningTaskInfo> runningTasks) {
            this.context = context;
            this.layoutId = layoutId;
            this.runningTasks = runningTasks;
            inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            int itemSize = 0;
            if (resolveInfos != null) {
                itemSize = resolveInfos.size();
            } else if (runningTasks != null) {
                itemSize = runningTasks.size();
            }
            return itemSize;
        }

        @Override
        public Object getItem(int position) {
            Object itemSize = null;
            if (resolveInfos != null) {
                itemSize = resolveInfos.get(position);
            } else if (runningTasks != null) {
                itemSize = runningTasks.get(position);
            }
            return itemSize;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when one is given and inflates the layout only for new rows.
            if (convertView == null) {
                convertView = inflater.inflate(layoutId, null);
            }

            // Icon and label are loaded through the package manager each time a row is bound.
            if (resolveInfos != null) {
                ResolveInfo ri = resolveInfos.get(position);
                if (ri != null) {
                    ImageView imageView = (ImageView) convertView
                            .findViewById(R.id.icon);
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageDrawable(ri.loadIcon(context
                            .getPackageManager()));
                    TextView textView = (TextView) convertView
                            .findViewById(R.id.name);
                    textView.setText(ri.loadLabel(context.getPackageManager())
                            .toString());
                }
            } else if (runningTasks != null) {
                ImageView imageView = (ImageView) convertView
                        .findViewById(R.id.icon);
                imageView.setVisibility(View.GONE);
                ActivityManager.RunningTaskInfo runInfo = runningTasks.get(position);
                TextView textView = (TextView) convertView
                        .findViewById(R.id.name);
                textView.setText(runInfo.baseActivity.toString());
                textView.setTextSize(20);
            }
            return convertView;
        }
    }
}

/*
 * Shows a read-only dump of app, device and account values on a debug screen. onCreate inflates
 * the layout and then calls showDebugInfo. That method reads each value from EdoUtilities, joins
 * them into one text of Key:value lines separated by newlines, and sets it on a single TextView.
 * Nothing is stored between calls, so the text reflects the values at the moment the screen is
 * created.
 */
package com.sytevia.test;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.sytevia.gear.EdoApplication;
import com.sytevia.gear.R;
import com.sytevia.ui30.BaseActivity;
import com.sytevia.utils.EdoUtilities;

public class DebugActivity extends BaseActivity implements View.OnClickListener
{
	public static final String TAG = DebugActivity.class.getSimpleName();
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		// The layout must be set before showDebugInfo runs, because that method finds the info
		// TextView by id in this layout.
		setContentView(R.layout.activity_debug);
		showDebugInfo();
	}

    @Override
    public void onClick(View v)
    {
    }

    void showDebugInfo()
    {
        TextView infoTextView = (TextView) findViewById(R.id.activity_debug_info);
        // Every entry ends with a newline, so each key and its value appear on a line of their own
        // in the order appended.
        StringBuilder builder = new StringBuilder();
        builder.append("AppEdition:").append(EdoUtilities.getAppEdition(false)).append("\n");
        builder.append("AppVersion:").append(EdoUtilities.getAppVersion()).append("\n");
        builder.append("ChannelNo:").append(EdoUtilities.getChannelNo(this)).append("\n");
        builder.append("DeviceId:").append(EdoUtilities.getDeviceId()).append("\n");
        builder.append("DeviceType:").append(EdoUtilities.getDeviceType()).append("\n");
        builder.append("Locale:").append(EdoUtilities.getLocale()).append("\n");
		builder.append("OSType:").append(EdoUtilities.getOSType()).append("\n");
        builder.append("OSVersion:").append(EdoUtilities.getOSVersion()).append("\n");
        builder.append("PushToken:").append(EdoUtilities.getPushToken()).append("\n");
        builder.append("ScreenDip:").append(EdoUtilities.getScreenDip(this)).append("\n");
        builder.append("ScreenHeight:").append(EdoUtilities.getScreenHeight(this)).append("\n");
        builder.append("ScreenWidth:").append(EdoUtilities.getScreenWidth(this)).append("\n");
        builder.append("Timezone:").append(EdoUtilities.getTimezone()).append("\n");
        builder.append("TimezoneName:").append(EdoUtilities.getTimezoneName()).append("\n");
        long ts = System.currentTimeMillis();
        builder.append("currentTimeMillis:").append(ts).append("\n");
        builder.append("userName:").append(EdoUtilities.getUserName()).append("\n");
        builder.append("HTMLFolder:").append(EdoUtilities.getHTMLFolder()).append("\n");
        // The environment label is fixed text appended here, not read from any setting or from
        // EdoEnvironment.
        builder.append("Environment:");
        builder.append("Production\n");

        builder.append("DEBUG:").append(EdoApplication.DEBUG).append("\n");

        // The text is set once, after every getter above has returned.
        infoTextView.setText(builder.toString());
    }

}

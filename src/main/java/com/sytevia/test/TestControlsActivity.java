/*
 * A test screen that shows a fixed layout and, on back, returns to SplashActivity with a shutdown
 * extra instead of only closing.
 */
package com.sytevia.test;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import com.sytevia.gear.R;
import com.sytevia.ui30.BaseActivity;
import com.sytevia.ui30.SplashActivity;

public class TestControlsActivity extends BaseActivity{
    public static final String TAG = TestControlsActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_controls);
        greenColor = Color.GREEN;
        blueColor = Color.BLUE;
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(TestControlsActivity.this, SplashActivity.class);
        // CLEAR_TOP with NEW_TASK closes activities above an existing SplashActivity in its task
        // so it receives the shutdown extra; this activity then finishes itself.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("shutdown", true);
        startActivity(intent);
        this.finish();
    }

    int greenColor;
    int blueColor;
}

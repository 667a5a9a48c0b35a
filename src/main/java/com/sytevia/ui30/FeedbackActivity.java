/*
 * Shows a text box for feedback; tapping the right-hand text in the title bar sends the trimmed
 * text as the "feedback" parameter of an analytics event and closes the screen.
 */
package com.sytevia.ui30;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.sytevia.customcontrols.CommonTitle;
import com.sytevia.gear.R;
import com.sytevia.utils.EdoReporting;

import java.util.HashMap;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener{
    final static String TAG=FeedbackActivity.class.getSimpleName();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdoReporting.logEvent("S_Feedback_View");
        setContentView(R.layout.activity_feedback);
        CommonTitle commonTitle=(CommonTitle) findViewById(R.id.activity_feedback_title);
        // The activity is the title's right-text listener, so onClick checks which view was
        // tapped.
        commonTitle.setRightTextCallback(this);
    }

    @Override
    public void onClick(View view) {
        if(view.getId()==R.id.common_title_right_txt)
        {
            EditText editText=(EditText) findViewById(R.id.activity_feedback_edit);
            // Whitespace-only input is sent as an empty string.
            String text=editText.getText().toString().trim();
            HashMap<String,String> params=new HashMap<String, String>();
            params.put("feedback", text);
            EdoReporting.logEventWithParams("R_HateIt_Feedback",params);
            finish();
        }
    }
}

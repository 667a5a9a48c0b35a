/*
 * Converts the status of a Graph API call into a result code and a message for the user. A 200
 * gives 0 with no message. A non-empty error body gives -1, or -6 when its "error" object has type
 * "OAuthException", and the message is taken from that object. Codes -101, -102 and -103 give -4
 * with the network error text, and any other case gives -1 with the generic failure text.
 */
package com.sytevia.op;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.sytevia.gear.R;

import org.json.JSONObject;

public class EdoFacebookOpResult
{
    public int result;
    public String errorMessage;
    public int statusCode;

    private String source = "Webdo";

    public EdoFacebookOpResult(
            String url,
            String jsonString,
            AjaxStatus status)
    {
        statusCode = status.getCode();
        String errorString = status.getError();
        if (statusCode == 200)
        {
            result = 0;
        }
        else if (errorString != null && errorString.length() > 0)
        {
            result = -1; // other error
            errorMessage = AQUtility.getContext().getString(R.string.do_fail);
            // If the body is not JSON, or has no "error" object, the exception is printed and the
            // failure text set above stays. A parsed error with no "message" sets the message to
            // "".
            try
            {
                JSONObject jError = new JSONObject(errorString);
                JSONObject j = jError.optJSONObject("error");
                String type = j.optString("type");
                if ("OAuthException".equals(type))
                {
                    result = -6; // OAuth error
                }
                String msg = j.optString("message");
                errorMessage = msg;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else if (statusCode == -101 || statusCode == -102 || statusCode == -103)
        {
            result = -4; // reported as a network error
            errorMessage = AQUtility.getContext().getString(R.string.network_error);
        }
        else
        {
            result = -1; // other error
            errorMessage = AQUtility.getContext().getString(R.string.do_fail);
        }
    }
}

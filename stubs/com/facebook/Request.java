// Stand-in for the Facebook Android SDK 3 Request (Graph API service, not rebuilt): executeAndWait sends the request
// to https://graph.facebook.com<path> with the session's access token and the parameters, and reads its JSON answer.
package com.facebook;

import android.os.Bundle;

import com.sytevia.utils.EdoLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class Request {
    private static final String TAG = "FacebookRequest";

    private final Session session;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;

    public interface Callback {
        void onCompleted(Response response);
    }

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.session = session;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.httpMethod = httpMethod;
    }

    public Response executeAndWait() {
        try {
            StringBuilder url = new StringBuilder("https://graph.facebook.com").append(graphPath.startsWith("/") ? "" : "/")
                    .append(graphPath).append("?access_token=")
                    .append(URLEncoder.encode(session.getAccessToken() == null ? "" : session.getAccessToken(), "UTF-8"));
            if (parameters != null)
                for (String key : parameters.keySet())
                    url.append('&').append(URLEncoder.encode(key, "UTF-8")).append('=')
                            .append(URLEncoder.encode(String.valueOf(parameters.get(key)), "UTF-8"));
            HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();
            conn.setRequestMethod(httpMethod == null ? "GET" : httpMethod.name());
            int status = conn.getResponseCode();
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; in != null && (n = in.read(buf)) > 0; )
                out.write(buf, 0, n);
            JSONObject json = new JSONObject(out.toString("UTF-8"));
            if (status >= 400 || json.has("error"))
                return new Response(new FacebookRequestError(json.optJSONObject("error") == null ? "HTTP " + status
                        : json.optJSONObject("error").optString("message")));
            return new Response(json);
        } catch (Exception e) {
            EdoLog.e(TAG, "Graph request " + graphPath + " failed", e);
            return new Response(new FacebookRequestError(String.valueOf(e)));
        }
    }
}

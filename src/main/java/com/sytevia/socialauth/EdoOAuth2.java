/*
 * Runs the OAuth 2 authorization-code flow and then signs API calls with the resulting token.
 * getLoginRedirectURL must come first. It records the encoded redirect URI and a random state,
 * which verifyResponse later checks before exchanging the code for a token at the access-token
 * endpoint. The token reply may be form-encoded or JSON, and the parsed token is kept as an
 * AccessGrant. The executeFeed and uploadImage methods attach that grant's key as a request
 * parameter. logout clears the grant and the login state, so the flow must start again.
 */
package com.sytevia.socialauth;

import android.text.TextUtils;

import com.sytevia.utils.EdoLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.brickred.socialauth.Permission;
import org.brickred.socialauth.exception.ProviderStateException;
import org.brickred.socialauth.exception.SocialAuthException;
import org.brickred.socialauth.oauthstrategy.OAuthStrategyBase;
import org.brickred.socialauth.util.AccessGrant;
import org.brickred.socialauth.util.HttpUtil;
import org.brickred.socialauth.util.MethodType;
import org.brickred.socialauth.util.OAuthConfig;
import org.brickred.socialauth.util.OAuthConsumer;
import org.brickred.socialauth.util.Response;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * OAuth 2 authorization-code strategy.
 */
public class EdoOAuth2 implements OAuthStrategyBase {

    private final String logTag = "EdoOAuth2";

    private static final long serialVersionUID = -8431902665718727947L;
    /**
     * One shared generator serves every instance for state values.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Null until verifyResponse succeeds or setAccessGrant is called; the feed methods refuse to
     * run without it.
     */
    private AccessGrant accessGrant;
    private String providerId;
    private OAuthConsumer consumer;
    private String redirectUri;
    /**
     * Set by getLoginRedirectURL; verifyResponse throws ProviderStateException while it is false.
     */
    private boolean loginStarted;
    private Permission permission;
    private String scope;
    /**
     * Name of the parameter that carries the token on API calls; it starts as "access_token" and
     * can be changed through setAccessTokenParameterName.
     */
    private String accessTokenParameterName;
    /**
     * Expected to hold the keys "authorizationURL" and "accessTokenURL", read by the redirect and
     * token-exchange steps.
     */
    private Map<String, String> endpoints;
    /**
     * The state sent in the latest authorization URL; the callback must echo it exactly.
     */
    private String state;

    public EdoOAuth2(final OAuthConfig config,
                     final Map<String, String> endpoints) {
        consumer = new OAuthConsumer(config);
        this.endpoints = endpoints;
        this.permission = Permission.DEFAULT;
        providerId = config.getId();
        // Default name, used until setAccessTokenParameterName replaces it.
        accessTokenParameterName = "access_token";
    }

    @Override
    public String getLoginRedirectURL(final String successUrl) throws Exception {
        EdoLog.i(logTag, "Determining URL for redirection");
        loginStarted = true;
        try {
            // The encoded value is kept so the token request sends the same redirect_uri as the
            // authorization request. If encoding fails, the raw URL is used in both.
            redirectUri = URLEncoder.encode(successUrl, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            redirectUri = successUrl;
        }
        StringBuffer url = new StringBuffer();
        url.append(endpoints.get("authorizationURL"));
        url.append(endpoints.get("authorizationURL").indexOf('?') == -1 ? '?' : '&');
        url.append("client_id=").append(consumer.getConfig().get_consumerKey());
        url.append("&response_type=code");
        url.append("&redirect_uri=").append(redirectUri);
        // Each call makes a new state, so only the most recent authorization URL can pass
        // verification.
        state = newState();
        url.append("&state=").append(state);
        // The scope is appended exactly as set, without URL encoding, and is omitted when null.
        if (scope != null) {
            url.append("&scope=").append(scope);
        }
        String authUrl = url.toString();
        EdoLog.i(logTag, "Redirection to following URL should happen : " + authUrl);
        return authUrl;
    }

    @Override
    public AccessGrant verifyResponse(final Map<String, String> requestParams)
        throws Exception {
        // A token request made without a method type is sent as POST.
        return verifyResponse(requestParams, MethodType.POST.toString());
    }

    @Override
    public AccessGrant verifyResponse(final Map<String, String> requestParams,
                                      String methodType) throws Exception {
        String accToken = null;
        Integer expiresIn = null;
        EdoLog.i(logTag, "Verifying the authentication response from provider");

        if (!loginStarted) {
            throw new ProviderStateException();
        }

        final String returnedState = requestParams.get("state");
        // The callback is rejected when no login state exists, when no state came back, or when
        // the two differ, before the code is ever used.
        if (state == null || returnedState == null || !state.equals(returnedState)) {
            throw new SocialAuthException("State parameter does not match the authorization request");
        }

        final String code = requestParams.get("code");

        if (code == null || code.length() == 0) {
            throw new SocialAuthException("Verification code is null");
        }
        EdoLog.d(logTag, "Verification Code received");
        // If encoding throws, the raw code is sent instead.
        String encodedCode = code;
        try {
            encodedCode = URLEncoder.encode(code, "UTF-8");
        } catch (Exception ie) {
        }
        // The form body carries the client credentials, the same encoded redirect_uri, the code
        // and the authorization_code grant type.
        StringBuffer urlBuffer = new StringBuffer();
        urlBuffer.append("client_id=").append(consumer.getConfig().get_consumerKey());
        urlBuffer.append("&redirect_uri=").append(redirectUri);
        urlBuffer.append("&client_secret=").append(consumer.getConfig().get_consumerSecret());
        urlBuffer.append("&code=").append(encodedCode);
        urlBuffer.append("&grant_type=authorization_code");
        String body = urlBuffer.toString();

        final String accessUrl = endpoints.get("accessTokenURL");

        EdoLog.d(logTag, "URL for Access Token request : " + accessUrl);

        Response serverResponse;
        try {
            // The body goes to the access-token endpoint with the caller's method type and no
            // extra headers.
            serverResponse = HttpUtil.doHttpRequest(accessUrl,
                methodType, body, null);
        } catch (Exception e) {
            throw new SocialAuthException("Error in url : " + accessUrl, e);
        }
        String result;
        try {
            result = serverResponse.getResponseBodyAsString("UTF-8");
        } catch (IOException e) {
            throw new SocialAuthException(e);
        }

        Map<String, Object> otherAttributes = new HashMap<String, Object>();
        // A reply with no "{" is treated as form-encoded. For example,
        // "access_token=abc&expires=3600" gives token "abc" and expiresIn 3600, and any other pair
        // goes into otherAttributes.
        if (result.indexOf("{") < 0) {
            final String[] pairs = result.split("&");
            for (final String pair : pairs) {
                final String[] kv = pair.split("=");
                // A pair without exactly one "=", such as "a" or "a=b=c", makes the whole reply
                // invalid.
                if (kv.length != 2) {
                    throw new SocialAuthException("Unexpected auth response from " + accessUrl);
                }

                if (kv[0].equals("access_token")) {
                    accToken = kv[1];
                } else if (kv[0].equals("expires")) {
                    // In this format the lifetime key is "expires"; a non-numeric value throws
                    // NumberFormatException from here.
                    expiresIn = Integer.valueOf(kv[1]);
                } else {
                    otherAttributes.put(kv[0], kv[1]);
                }
            }
        } else {
            try {
                JSONObject jsonResp = new JSONObject(result);
                if (jsonResp.has("access_token")) {
                    accToken = jsonResp.getString("access_token");
                }
                // In JSON the lifetime key is "expires_in". An empty value leaves expiresIn null
                // rather than failing.
                if (jsonResp.has("expires_in")) {
                    String exp = jsonResp.getString("expires_in");
                    if (!TextUtils.isEmpty(exp))
                        expiresIn = Integer.valueOf(exp);
                }

                // save other attributes
                if (null != accToken){
                    // Every other JSON key, for example "refresh_token" or "token_type", is copied
                    // with its original value type.
                    for (Iterator iterator = jsonResp.keys() ; iterator.hasNext();){
                        String key = (String) iterator.next();
                        if(!"access_token".equals(key) && !"expires_in".equals(key)){
                            otherAttributes.put(key,jsonResp.get(key));
                        }
                    }
                }
            } catch (JSONException je) {
                throw new SocialAuthException("Unexpected auth response from " + accessUrl);
            }
        }

        // Only whether a token arrived is logged, not the token itself.
        EdoLog.d(logTag, "Access Token : " + (accToken != null ? "<received>" : null));
        EdoLog.d(logTag, "Expires : " + expiresIn);
        // Neither reply format guarantees a token, so its absence is the one fatal case after
        // parsing.
        if (accToken == null) {
            throw new SocialAuthException("Access token and expires not found from " + accessUrl);
        }

        accessGrant = new AccessGrant();
        accessGrant.setKey(accToken);
        accessGrant.setAttribute("expires", expiresIn);
        if (otherAttributes.size() > 0)
            accessGrant.setAttributes(otherAttributes);
        // A null permission, set through setPermission(null), falls back to Permission.ALL.
        if (permission != null) {
            accessGrant.setPermission(permission);
        } else {
            accessGrant.setPermission(Permission.ALL);
        }
        // The requested scope is stored on the grant even when it is null.
        accessGrant.setAttribute("scope", scope);
        accessGrant.setProviderId(providerId);

        return accessGrant;
    }

    @Override
    public void setScope(String scope) {
        this.scope = scope;
    }

    @Override
    public void setPermission(Permission p) {
        this.permission = p;
    }

    @Override
    public Response executeFeed(String url) throws Exception {

        // Requires a grant from verifyResponse or setAccessGrant.
        if (accessGrant == null) {
            throw new SocialAuthException("Please call verifyResponse function first to get Access Token");
        }

        String url1 = url;
        url1 += (url1.indexOf('?') != -1 ? '&' : '?') + accessTokenParameterName + "=" + accessGrant.getKey();

        EdoLog.d(logTag, "Calling URL : " + url);
        return HttpUtil.doHttpRequest(url1, MethodType.GET.toString(), null, null);
    }

    @Override
    public Response executeFeed(String url, String methodType, Map<String, String> params,
                                Map<String, String> headerParams, String body) throws Exception {
        if (accessGrant == null) {
            throw new SocialAuthException("Please call verifyResponse function first to get Access Token");
        }

        StringBuffer param = new StringBuffer();
        // The token always comes first; caller params follow without URL encoding, in the map's
        // iteration order.
        param.append(accessTokenParameterName).append("=").append(accessGrant.getKey());

        if (params != null && params.size() > 0) {
            for (String key : params.keySet()) {
                if (param.length() > 0) {
                    param.append("&");
                }
                param.append(key).append("=").append(params.get(key));
            }
        }

        // GET puts the parameters in the query string and POST or PUT appends them to the body.
        // Any other method, such as DELETE, sends neither the token nor the params.
        if (MethodType.GET.toString().equals(methodType)) {
            if (param.length() > 0) {
                if (url.indexOf('?') == -1)
                    url += "?";
                else
                    url += "&";
                url += param.toString();
            }
        } else if (MethodType.POST.toString().equals(methodType) || MethodType.PUT.toString().equals(methodType)) {
            if (param.length() > 0) {
                if (body != null) {
                    // A caller body is kept, with "&" and the parameters added after it.
                    body += "&";
                    body += param.toString();
                } else {
                    body = param.toString();
                }
            }
        }
        EdoLog.d(logTag, "Calling URL\t:\t" + url);
        EdoLog.d(logTag, "Body\t\t:\t" + body);
        EdoLog.d(logTag, "Header Params\t:\t" + headerParams);
        return HttpUtil.doHttpRequest(url, methodType, body, headerParams);
    }

    @Override
    public Response uploadImage(String url, String methodType, Map<String, String> params,
                                Map<String, String> headers, String fileName,
                                InputStream inputStream, String paramName) throws Exception {
        Map<String, String> tmp = new HashMap<>();
        // Caller params are copied after the token, so a param with the same name as the token
        // parameter replaces it.
        tmp.put(accessTokenParameterName, accessGrant.getKey());
        if (params != null && params.size() > 0)
            tmp.putAll(params);
        return HttpUtil.doHttpRequest(url, methodType, tmp, headers, inputStream, fileName, null);
    }

    @Override
    public void setAccessGrant(AccessGrant accessToken) {
        this.accessGrant = accessToken;
    }

    @Override
    public void setAccessTokenParameterName(String accessTokenParam) {
        // Changes the parameter name used by both executeFeed variants and uploadImage from then
        // on.
        this.accessTokenParameterName = accessTokenParam;
    }

    @Override
    public void logout() {
        // Clearing the state and the flag makes verifyResponse fail until a new authorization URL
        // is built.
        accessGrant = null;
        loginStarted = false;
        state = null;
    }

    /**
     * 16 random bytes, each written as two lowercase hex digits, give a 32-character state.
     */
    private static String newState() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * Gets current access grant
     *
     * @return AccessGrant Instance of {@link AccessGrant}
     */
    @Override
    public AccessGrant getAccessGrant() {
        // Null before verifyResponse or setAccessGrant, and again after logout.
        return accessGrant;
    }
}

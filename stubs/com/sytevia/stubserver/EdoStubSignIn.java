// Stand-in for the outside hosts' sign-in services, one piece for each kind of steps the providers share: the OAuth 2.0
// authorization code grant (authorize page, code exchange, refresh) and OAuth 1.0a (request token, authorize page,
// access token, and HMAC-SHA1 signed requests checked as a host checks them). A network knows the app only by the
// consumer key and secret the app itself is given (EdoEnvironment.getProperties, the edo.key.* settings). The authorize
// page signs in the person a test named for the network (signInAs), or a person made up for that sign-in, who agrees at
// once. Codes and tokens are the ones it issued; any other, or one a test had refused, is refused.
package com.sytevia.stubserver;

import static com.sytevia.stubserver.EdoStubServer.nz;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sytevia.common.EdoEnvironment;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class EdoStubSignIn {

    /**
     * What a code or token was issued for: the network, the person, the token secret (OAuth 1.0a) or client id (OAuth
     * 2.0), and the redirect URI or callback.
     */
    static final class Grant {
        final String network;
        final String secret;
        ObjectNode person;
        String redirect;
        String verifier;

        Grant(String network, ObjectNode person, String secret) {
            this.network = network;
            this.person = person;
            this.secret = secret;
        }
    }

    private final Map<String, ObjectNode> signers = new HashMap<>();
    /** OAuth 2.0 codes and OAuth 1.0a request tokens, each good for one exchange. */
    private final Map<String, Grant> pending = new HashMap<>();
    private final Map<String, Grant> tokens = new HashMap<>();
    private final Map<String, Grant> refreshTokens = new HashMap<>();
    private final Set<String> refused;

    EdoStubSignIn(Set<String> refused) {
        this.refused = refused;
    }

    void signInAs(String network, String email, String firstName, String lastName) {
        ObjectNode p = EdoStubServer.JSON.createObjectNode();
        p.put("id", Long.toString(email.hashCode() & 0xffffffffL)).put("email", email)
                .put("first_name", firstName).put("last_name", lastName).put("name", firstName + " " + lastName);
        signers.put(network, p);
    }

    /** The person signing in on the network: the one a test named, or one made up from seed. */
    ObjectNode person(String network, String seed) {
        ObjectNode p = signers.get(network);
        if (p != null)
            return p;
        String id = Long.toString(seed.hashCode() & 0xffffffffL);
        return EdoStubServer.JSON.createObjectNode().put("id", id).put("email", "user" + id + "@" + network + ".example")
                .put("first_name", "User").put("last_name", id).put("name", "User " + id);
    }

    /** The grant of an access token the network issued and still honours, or null. */
    Grant token(String network, String token) {
        Grant g = token == null || refused.contains(token) ? null : tokens.get(token);
        return g != null && g.network.equals(network) ? g : null;
    }

    /** The app's secret for its key on the network (Google knows two: "google" and "googleplus"), or null for another key. */
    private static String secret(String network, String key) {
        for (String id : network.equals("google") ? new String[]{"google", "googleplus"} : new String[]{network}) {
            Properties p = EdoEnvironment.getProperties(id);
            if (p.getProperty(id + ".consumer_key").equals(key))
                return p.getProperty(id + ".consumer_secret");
        }
        return null;
    }

    /** A new token, secret or verifier. */
    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private String issue(Grant g) {
        String token = newId();
        tokens.put(token, g);
        return token;
    }

    // ------------------------------------------------------------------ OAuth 2.0

    /** The authorize page: redirect_uri gets a new code for the person and the state sent. */
    Object[] authorize(EdoStubHosts.Req r, String network) {
        String redirect = r.query.get("redirect_uri");
        String client = r.query.get("client_id");
        if (redirect == null || secret(network, client) == null || !"code".equals(r.query.get("response_type")))
            return oauth2Error(400, "invalid_request");
        String code = UUID.randomUUID().toString();
        Grant g = new Grant(network, person(network, code), client);
        g.redirect = redirect;
        pending.put(code, g);
        String state = r.query.get("state");
        return new Object[]{302, redirect + (redirect.contains("?") ? "&" : "?") + "code=" + enc(code)
                + (state == null ? "" : "&state=" + enc(state))};
    }

    /**
     * The token endpoint: grant_type authorization_code (a code the authorize page gave, once, for the same
     * redirect_uri; with a refresh token if refreshable) or refresh_token, from the app's own client. reply adds the
     * network's fields to the answer.
     */
    Object[] exchange(EdoStubHosts.Req r, String network, boolean refreshable, BiConsumer<Grant, ObjectNode> reply) {
        String client = r.query.get("client_id");
        String secret = secret(network, client);
        if (secret == null || !secret.equals(r.query.get("client_secret")))
            return oauth2Error(401, "invalid_client");
        String grantType = nz(r.query.get("grant_type"));
        Grant g;
        if (grantType.equals("authorization_code")) {
            g = pending.remove(nz(r.query.get("code")));
            if (g == null || !g.network.equals(network) || !g.secret.equals(client) || !g.redirect.equals(r.query.get("redirect_uri")))
                return oauth2Error(400, "invalid_grant");
        } else if (grantType.equals("refresh_token")) {
            g = refreshTokens.get(nz(r.query.get("refresh_token")));
            if (g == null || !g.network.equals(network) || !g.secret.equals(client))
                return oauth2Error(400, "invalid_grant");
        } else {
            return oauth2Error(400, "unsupported_grant_type");
        }
        ObjectNode root = EdoStubServer.JSON.createObjectNode().put("access_token", issue(g));
        if (refreshable && grantType.equals("authorization_code")) {
            String refresh = newId();
            refreshTokens.put(refresh, g);
            root.put("refresh_token", refresh);
        }
        reply.accept(g, root);
        return new Object[]{200, root};
    }

    /** The grant of the bearer token in the Authorization header ("Bearer" or "OAuth") or the access_token parameter. */
    Grant bearer(EdoStubHosts.Req r, String network) {
        Matcher m = Pattern.compile("(?:Bearer|OAuth) (\\S+)").matcher(nz(r.headers.get("authorization")));
        return token(network, m.matches() ? m.group(1) : r.query.get("access_token"));
    }

    private static Object[] oauth2Error(int status, String error) {
        return new Object[]{status, EdoStubServer.JSON.createObjectNode().put("error", error)};
    }

    // ------------------------------------------------------------------ OAuth 1.0a

    /** A signed request for a request token: a new token and secret, which remember oauth_callback. */
    Object[] requestToken(EdoStubHosts.Req r, String network) {
        Map<String, String> p = oauthParams(r);
        String callback = p.get("oauth_callback");
        if (callback == null || !signed(r, p, network, ""))
            return oauth1Error();
        Grant g = new Grant(network, null, newId());
        g.redirect = callback;
        String token = newId();
        pending.put(token, g);
        return new Object[]{200, "oauth_token=" + token + "&oauth_token_secret=" + g.secret + "&oauth_callback_confirmed=true"};
    }

    /** The authorize page: the person signs in on the request token, and the callback gets a verifier. */
    Object[] authorizeToken(EdoStubHosts.Req r, String network) {
        String token = nz(r.query.get("oauth_token"));
        Grant g = pending.get(token);
        if (g == null || !g.network.equals(network) || g.person != null)
            return new Object[]{400, "oauth_problem=token_rejected"};
        g.person = person(network, token);
        g.verifier = newId();
        return new Object[]{302, g.redirect + (g.redirect.contains("?") ? "&" : "?") + "oauth_token=" + token
                + "&oauth_verifier=" + g.verifier};
    }

    /** A signed exchange of an authorized request token and its verifier: an access token and secret (once). */
    Object[] accessToken(EdoStubHosts.Req r, String network, Function<Grant, String> reply) {
        Map<String, String> p = oauthParams(r);
        Grant request = pending.get(nz(p.get("oauth_token")));
        if (request == null || !request.network.equals(network) || request.person == null
                || !request.verifier.equals(p.get("oauth_verifier")) || !signed(r, p, network, request.secret))
            return oauth1Error();
        pending.remove(p.get("oauth_token"));
        Grant g = new Grant(network, request.person, newId());
        String token = issue(g);
        return new Object[]{200, "oauth_token=" + token + "&oauth_token_secret=" + g.secret + reply.apply(g)};
    }

    /** The grant of a request signed with an access token the network issued, or null. */
    Grant signedBy(EdoStubHosts.Req r, String network) {
        Map<String, String> p = oauthParams(r);
        Grant g = token(network, p.get("oauth_token"));
        return g != null && signed(r, p, network, g.secret) ? g : null;
    }

    static Object[] oauth1Error() {
        return new Object[]{401, "oauth_problem=signature_invalid"};
    }

    /** The protocol and request parameters: the OAuth Authorization header's, the query's and a form body's. */
    private static Map<String, String> oauthParams(EdoStubHosts.Req r) {
        Map<String, String> p = new HashMap<>(r.query);
        String auth = nz(r.headers.get("authorization"));
        if (auth.startsWith("OAuth ")) {
            Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(auth);
            while (m.find())
                p.put(m.group(1), java.net.URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
        }
        p.remove("realm");
        return p;
    }

    /**
     * True when p's HMAC-SHA1 signature is the one the app's consumer secret and tokenSecret give for the request's
     * signature base string (RFC 5849 3.4), the consumer key is the app's and the timestamp within five minutes.
     */
    private static boolean signed(EdoStubHosts.Req r, Map<String, String> p, String network, String tokenSecret) {
        String consumerSecret = secret(network, p.get("oauth_consumer_key"));
        String ts = nz(p.get("oauth_timestamp"));
        if (consumerSecret == null || !"HMAC-SHA1".equals(p.get("oauth_signature_method"))
                || !ts.matches("\\d{1,12}") || Math.abs(System.currentTimeMillis() / 1000 - Long.parseLong(ts)) > 300)
            return false;
        List<String[]> pairs = new ArrayList<>();
        for (Map.Entry<String, String> e : p.entrySet())
            if (!e.getKey().equals("oauth_signature"))
                pairs.add(new String[]{enc(e.getKey()), enc(e.getValue())});
        pairs.sort((a, b) -> a[0].equals(b[0]) ? a[1].compareTo(b[1]) : a[0].compareTo(b[0]));
        StringBuilder params = new StringBuilder();
        for (String[] kv : pairs)
            params.append(params.length() == 0 ? "" : "&").append(kv[0]).append('=').append(kv[1]);
        // The path as sent, with percent-encoded unreserved characters decoded.
        Matcher m = Pattern.compile("(?i)%(4[1-9A-F]|5[0-9A]|6[1-9A-F]|7[0-9A]|3[0-9]|2D|2E|5F|7E)").matcher(r.path);
        StringBuilder path = new StringBuilder();
        while (m.find())
            m.appendReplacement(path, Character.toString((char) Integer.parseInt(m.group(1), 16)));
        m.appendTail(path);
        String base = r.method.toUpperCase() + "&" + enc(r.scheme + "://" + r.host + path) + "&" + enc(params.toString());
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec((enc(consumerSecret) + "&" + enc(tokenSecret)).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            byte[] expected = mac.doFinal(base.getBytes(StandardCharsets.UTF_8));
            return MessageDigest.isEqual(expected, Base64.getDecoder().decode(nz(p.get("oauth_signature"))));
        } catch (Exception e) {
            return false;
        }
    }

    /** RFC 3986 percent-encoding, as OAuth 1.0a signs. */
    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }
}

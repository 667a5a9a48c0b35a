// Stand-in for the outside hosts the app's code names literally (Weather Underground, Google Maps geocode,
// distance matrix and static maps, the Google URL shortener, Amazon S3, Facebook Graph, Instagram media, Twitter and
// LinkedIn posts, Salesforce REST, and the sign-in steps and user profile calls of Google, Instagram, Salesforce, Box,
// Twitter, LinkedIn, Yahoo, Evernote and Dropbox, which share EdoStubSignIn's pieces; the Facebook profile answers the
// tokens the Facebook SDK stand-in grants): one HTTP listener on port 80 and
// one HTTPS listener on port 443 of a loopback address, dispatching by Host header and path to small
// handlers that work from the request. A run reaches them by a setting, never by changed URLs: the JVM's
// jdk.net.hosts.file names a hosts-format file, which start() writes with each host name mapped to the
// loopback address it bound (127.0.0.1, or the next free 127.0.0.x when another run holds the ports);
// the HTTPS side uses the test-only self-signed keystore named by edo.hosts.keystore.
package com.sytevia.stubserver;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import static com.sytevia.stubserver.EdoStubServer.nz;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class EdoStubHosts {
    private static final Logger LOG = Logger.getLogger("EdoStubHosts");

    /** The host names the code calls, all served here. */
    static final String[] HOSTS = {"api.wunderground.com", "maps.googleapis.com", "www.googleapis.com",
            "s3.amazonaws.com", "graph.facebook.com", "api.instagram.com", "login.salesforce.com",
            "na1.salesforce.com", "api.box.com", "app.box.com", "api.twitter.com", "api.linkedin.com",
            "accounts.google.com", "goo.gl", "api.login.yahoo.com", "social.yahooapis.com", "www.evernote.com",
            "api.dropbox.com", "www.dropbox.com"};

    /** Places the geocoder knows: name, state, state code, latitude, longitude. */
    static final Object[][] PLACES = {
            {"San Francisco", "California", "CA", 37.7749, -122.4194},
            {"Palo Alto", "California", "CA", 37.4419, -122.1430},
            {"San Jose", "California", "CA", 37.3382, -121.8863},
            {"Oakland", "California", "CA", 37.8044, -122.2712},
            {"Seattle", "Washington", "WA", 47.6062, -122.3321},
            {"New York", "New York", "NY", 40.7128, -74.0060},
            {"Boston", "Massachusetts", "MA", 42.3601, -71.0589},
            {"Chicago", "Illinois", "IL", 41.8781, -87.6298}};

    static final class Req {
        String method;
        String scheme;
        String host;
        String path;
        Map<String, String> query = new LinkedHashMap<>();
        byte[] body;
        Map<String, String> headers = new HashMap<>();
    }

    private HttpServer http;
    private HttpsServer https;
    private String address;

    private final Map<String, byte[]> s3 = new LinkedHashMap<>();
    private final Map<String, String> s3Types = new HashMap<>();
    private final Map<String, Set<String>> likes = new HashMap<>();
    private final List<Map<String, String>> posts = new ArrayList<>();
    private final Set<String> refusedTokens = new HashSet<>();
    private final Map<String, Map<String, ObjectNode>> sobjects = new HashMap<>();
    private int nextSobjectId = 1;
    private final Map<String, ObjectNode> tokenOwners = new HashMap<>();
    private final EdoStubSignIn signIn = new EdoStubSignIn(refusedTokens);
    private final Map<String, String> shortLinks = new HashMap<>();

    static EdoStubHosts start(String keystore) throws Exception {
        EdoStubHosts h = new EdoStubHosts();
        SSLContext ssl = SSLContext.getInstance("TLS");
        char[] pass = System.getProperty("edo.hosts.keystore.password", "test-only").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        ssl.init(kmf.getKeyManagers(), null, null);
        for (int i = 1; i < 255 && h.https == null; i++) {
            InetAddress a = InetAddress.getByAddress(new byte[]{127, 0, 0, (byte) i});
            HttpServer plain = null;
            try {
                plain = HttpServer.create(new InetSocketAddress(a, 80), 0);
                HttpsServer secure = HttpsServer.create(new InetSocketAddress(a, 443), 0);
                secure.setHttpsConfigurator(new HttpsConfigurator(ssl));
                h.http = plain;
                h.https = secure;
                h.address = a.getHostAddress();
            } catch (BindException e) {
                if (plain != null)
                    plain.stop(0);
            }
        }
        if (h.https == null)
            throw new BindException("no loopback address with free ports 80 and 443");
        for (HttpServer s : new HttpServer[]{h.http, h.https}) {
            s.setExecutor(EdoStubServer.daemonPool("EdoStubHosts"));
            s.createContext("/", h::handle);
            s.start();
        }
        writeHostsFile(h.address);
        LOG.info("EdoStubHosts listening on " + h.address + ":80 and :443");
        return h;
    }

    /** Writes the hosts file the jdk.net.hosts.file setting names: localhost, and the outside hosts at address (if any). */
    static void writeHostsFile(String address) throws IOException {
        String hostsFile = System.getProperty("jdk.net.hosts.file");
        if (hostsFile == null)
            return;
        StringBuilder sb = new StringBuilder("127.0.0.1 localhost\n");
        for (String name : HOSTS)
            if (address != null)
                sb.append(address).append(' ').append(name).append('\n');
        Files.createDirectories(Paths.get(hostsFile).toAbsolutePath().getParent());
        Files.write(Paths.get(hostsFile), sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    void stop() {
        http.stop(0);
        https.stop(0);
    }

    // ------------------------------------------------------------------ what the stand-ins hold (for tests)

    /** Stores an object as an upload to S3 would. */
    public synchronized void putObject(String bucket, String key, String contentType, byte[] data) {
        s3.put(bucket + "/" + key, data);
        s3Types.put(bucket + "/" + key, contentType);
    }

    public synchronized byte[] getObject(String bucket, String key) {
        return s3.get(bucket + "/" + key);
    }

    /** The tokens that liked an object on Facebook ("facebook:<id>") or Instagram ("instagram:<id>"). */
    public synchronized Set<String> getLikes(String network, String objectId) {
        Set<String> s = likes.get(network + ":" + objectId);
        return s == null ? Set.of() : new HashSet<>(s);
    }

    /** Every comment and status post, in order: network, target, token, text. */
    public synchronized List<Map<String, String>> getPosts() {
        return new ArrayList<>(posts);
    }

    /** The Salesforce records of one object type (e.g. "Account"), by id. */
    public synchronized Map<String, ObjectNode> getSobjects(String type) {
        return new LinkedHashMap<>(sobjects.getOrDefault(type, Map.of()));
    }

    /** From now on the network answers this token as one lacking the permission (until granted again). */
    public synchronized void refuseToken(String token) {
        refusedTokens.add(token);
    }

    /** The person who signs in next on a network ("google", "twitter", ...); without one, a person is made up for each sign-in. */
    public synchronized void signInAs(String network, String email, String firstName, String lastName) {
        signIn.signInAs(network, email, firstName, lastName);
    }

    /** The person a Facebook token (granted by the SDK stand-in) belongs to: bound on first use to the one signing in. */
    private ObjectNode owner(String network, String token) {
        return tokenOwners.computeIfAbsent(token, t -> signIn.person(network, t));
    }

    // ------------------------------------------------------------------ dispatch

    private void handle(HttpExchange ex) {
        int status = 200;
        String type = "application/json; charset=UTF-8";
        byte[] body;
        try {
            Req r = new Req();
            r.method = ex.getRequestMethod();
            r.scheme = ex instanceof HttpsExchange ? "https" : "http";
            String host = ex.getRequestHeaders().getFirst("Host");
            r.host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            java.net.URI uri = ex.getRequestURI();
            // a path that starts with "//" (Yahoo's authorize page) parses as an authority
            r.path = (uri.getRawAuthority() != null && uri.getScheme() == null ? "//" + uri.getRawAuthority() : "") + uri.getRawPath();
            r.query.putAll(EdoStubServer.form(ex.getRequestURI().getRawQuery()));
            r.body = ex.getRequestBody().readAllBytes();
            ex.getRequestHeaders().forEach((k, v) -> r.headers.put(k.toLowerCase(Locale.ROOT), v.get(0)));
            String ct = r.headers.get("content-type");
            // Form fields come as a form body, or as a plain-text body in form encoding (the comment calls).
            if (ct == null || ct.startsWith("application/x-www-form-urlencoded") || ct.startsWith("text/plain"))
                r.query.putAll(EdoStubServer.form(new String(r.body, StandardCharsets.UTF_8)));
            Object[] reply;
            synchronized (this) {
                reply = route(r);
            }
            status = (Integer) reply[0];
            if (status == 301 || status == 302) {
                ex.getResponseHeaders().set("Location", reply[1].toString());
                body = new byte[0];
            } else if (reply[1] instanceof byte[]) {
                type = (String) reply[2];
                body = (byte[]) reply[1];
            } else {
                body = reply[1].toString().getBytes(StandardCharsets.UTF_8);
            }
            LOG.fine(r.method + " " + r.host + r.path + " -> " + status);
        } catch (Exception e) {
            LOG.log(Level.WARNING, "request failed", e);
            status = 500;
            body = EdoStubServer.JSON.createObjectNode().put("error", String.valueOf(e)).toString()
                    .getBytes(StandardCharsets.UTF_8);
        }
        EdoStubServer.send(ex, LOG, new EdoStubServer.Reply(status, type, body));
    }

    private Object[] route(Req r) throws IOException {
        String[] step = SIGN_IN.get(r.host + r.path.replaceFirst("^/+", "/"));
        if (step != null)
            return signInStep(r, step[0], step[1]);
        switch (r.host) {
            case "api.wunderground.com": return weather(r);
            case "maps.googleapis.com":
                if (r.path.equals("/maps/api/geocode/json"))
                    return geocode(r);
                if (r.path.equals("/maps/api/distancematrix/json"))
                    return distanceMatrix(r);
                if (r.path.equals("/maps/api/staticmap"))
                    return new Object[]{200, EdoStubPages.png(r.query.get("markers") + r.query.get("size")), "image/png"};
                break;
            case "s3.amazonaws.com": return s3(r);
            case "graph.facebook.com": return facebook(r);
            case "api.instagram.com":
                if (r.path.equals("/v1/users/self"))
                    return instagramSelf(r);
                return instagram(r);
            case "www.googleapis.com":
                if (r.path.equals("/oauth2/v1/userinfo"))
                    return googleUserinfo(r);
                if (r.path.equals("/urlshortener/v1/url") && r.method.equals("POST"))
                    return shorten(r);
                break;
            case "goo.gl": {
                String longUrl = shortLinks.get(r.path.substring(1));
                if (longUrl != null)
                    return new Object[]{301, longUrl};
                break;
            }
            case "login.salesforce.com":
                if (r.path.startsWith("/id/"))
                    return salesforceIdentity(r);
                break;
            case "na1.salesforce.com": return salesforce(r);
            case "api.box.com":
                if (r.path.equals("/2.0/users/me"))
                    return boxMe(r);
                break;
            case "api.twitter.com":
                if (r.path.equals("/1.1/statuses/update.json") && r.method.equals("POST"))
                    return oauth1Status(r, "twitter", r.query.get("status"));
                if (r.path.equals("/1.1/users/show.json"))
                    return twitterUser(r);
                break;
            case "api.linkedin.com":
                if (r.path.replace("%7E", "~").equals("/v1/people/~/shares") && r.method.equals("POST")) {
                    Matcher m = Pattern.compile("(?s)<comment>(.*?)</comment>").matcher(new String(r.body, StandardCharsets.UTF_8));
                    return oauth1Status(r, "linkedin", m.find() ? xmlText(m.group(1)) : null);
                }
                if (r.path.replace("%7E", "~").startsWith("/v1/people/~:("))
                    return linkedInPerson(r);
                break;
            case "social.yahooapis.com":
                if (r.path.matches("/v1/user/[^/]+/profile"))
                    return yahooProfile(r);
                break;
            default:
                break;
        }
        return new Object[]{404, EdoStubServer.JSON.createObjectNode().put("error", "Unknown " + r.host + r.path)};
    }

    // ------------------------------------------------------------------ Weather Underground

    /** /api/{key}/conditions|forecast10day/q/{lat},{lng}.json: weather worked out from the latitude and the season. */
    private Object[] weather(Req r) {
        String[] parts = r.path.split("/");
        if (parts.length < 6 || !parts[parts.length - 1].endsWith(".json"))
            return new Object[]{404, "{}"};
        String feature = parts[3];
        String[] ll = parts[parts.length - 1].replace(".json", "").split(",");
        double lat = Double.parseDouble(ll[0]);
        double lng = Double.parseDouble(ll[1]);
        Object[] place = nearest(lat, lng);
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        ObjectNode root = EdoStubServer.JSON.createObjectNode();
        if (feature.equals("conditions")) {
            double c = tempC(lat, today);
            ObjectNode cur = root.putObject("current_observation");
            ObjectNode dl = cur.putObject("display_location");
            dl.put("city", (String) place[0]).put("state", (String) place[2])
                    .put("latitude", ll[0]).put("longitude", ll[1]);
            String[] cond = condition(lat, lng, today);
            int solarHour = (int) Math.floorMod((long) Math.floor(java.time.LocalTime.now(ZoneOffset.UTC).getHour() + lng / 15), 24L);
            boolean night = solarHour < 6 || solarHour >= 18;
            cur.put("weather", cond[0]).put("icon", (night ? "nt_" : "") + cond[1]);
            cur.put("temp_c", round1(c)).put("temp_f", round1(c * 9 / 5 + 32));
            double feels = c - 1.5;
            cur.put("feelslike_c", String.valueOf(round1(feels))).put("feelslike_f", String.valueOf(round1(feels * 9 / 5 + 32)));
        } else if (feature.equals("forecast10day")) {
            ArrayNode days = root.putObject("forecast").putObject("simpleforecast").putArray("forecastday");
            for (int i = 0; i < 10; i++) {
                LocalDate d = today.plusDays(i);
                double c = tempC(lat, d);
                ObjectNode day = days.addObject();
                DayOfWeek dow = d.getDayOfWeek();
                day.putObject("date").put("epoch", String.valueOf(d.atStartOfDay(ZoneOffset.UTC).toEpochSecond()))
                        .put("weekday", dow.getDisplayName(TextStyle.FULL, Locale.US));
                long high = Math.round(c + 5);
                long low = Math.round(c - 5);
                day.putObject("high").put("celsius", String.valueOf(high)).put("fahrenheit", String.valueOf(Math.round((c + 5) * 9 / 5 + 32)));
                day.putObject("low").put("celsius", String.valueOf(low)).put("fahrenheit", String.valueOf(Math.round((c - 5) * 9 / 5 + 32)));
                String[] cond = condition(lat, lng, d);
                day.put("conditions", cond[0]).put("icon", cond[1]);
            }
        } else {
            return new Object[]{404, "{}"};
        }
        return new Object[]{200, root};
    }

    /** Warm at the equator, colder toward the poles, with the season of the hemisphere. */
    static double tempC(double lat, LocalDate day) {
        double season = Math.cos(2 * Math.PI * (day.getDayOfYear() - 200) / 365.0) * Math.signum(lat);
        return 30 - 0.45 * Math.abs(lat) + 8 * season;
    }

    /** Wetter at higher latitudes and on the west coasts; changes from day to day. */
    static String[] condition(double lat, double lng, LocalDate day) {
        String[][] conditions = {{"Clear", "clear"}, {"Partly Cloudy", "partlycloudy"}, {"Mostly Cloudy", "mostlycloudy"},
                {"Cloudy", "cloudy"}, {"Rain", "rain"}, {"Fog", "fog"}};
        int i = (int) (Math.abs(lat) / 10 + Math.abs(lng) / 60 + day.getDayOfYear()) % conditions.length;
        return conditions[i];
    }

    static double round1(double v) {
        return Math.round(v * 10) / 10.0;
    }

    // ------------------------------------------------------------------ Google Maps

    static Object[] nearest(double lat, double lng) {
        Object[] best = PLACES[0];
        double bestKm = Double.MAX_VALUE;
        for (Object[] p : PLACES) {
            double km = km(lat, lng, (Double) p[3], (Double) p[4]);
            if (km < bestKm) {
                bestKm = km;
                best = p;
            }
        }
        return best;
    }

    /** The known place named in an address, or null. */
    static Object[] place(String address) {
        String a = address.toLowerCase(Locale.ROOT);
        for (Object[] p : PLACES)
            if (a.contains(((String) p[0]).toLowerCase(Locale.ROOT)))
                return p;
        return null;
    }

    /** Great-circle distance in kilometres. */
    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** A point given as "lat,lng" or as an address naming a known place; null when unknown. */
    static double[] point(String s) {
        if (s == null)
            return null;
        String[] ll = s.split(",");
        if (ll.length == 2) {
            try {
                return new double[]{Double.parseDouble(ll[0].trim()), Double.parseDouble(ll[1].trim())};
            } catch (NumberFormatException e) {
                // an address
            }
        }
        Object[] p = place(s);
        return p == null ? null : new double[]{(Double) p[3], (Double) p[4]};
    }

    /** ?latlng= finds the nearest known place; ?address= finds the known place the address names. */
    private Object[] geocode(Req r) {
        ObjectNode root = EdoStubServer.JSON.createObjectNode();
        ArrayNode results = root.putArray("results");
        Object[] p = null;
        String address = r.query.get("address");
        double[] at = null;
        if (r.query.get("latlng") != null) {
            at = point(r.query.get("latlng"));
            if (at != null)
                p = nearest(at[0], at[1]);
        } else if (address != null) {
            p = place(address);
            if (p != null)
                at = new double[]{(Double) p[3], (Double) p[4]};
        }
        if (p == null) {
            root.put("status", "ZERO_RESULTS");
            return new Object[]{200, root};
        }
        ObjectNode res = results.addObject();
        res.putArray("types").add("locality").add("political");
        ArrayNode comps = res.putArray("address_components");
        ObjectNode city = comps.addObject().put("long_name", (String) p[0]).put("short_name", (String) p[0]);
        city.putArray("types").add("locality").add("political");
        ObjectNode state = comps.addObject().put("long_name", (String) p[1]).put("short_name", (String) p[2]);
        state.putArray("types").add("administrative_area_level_1").add("political");
        ObjectNode country = comps.addObject().put("long_name", "United States").put("short_name", "US");
        country.putArray("types").add("country").add("political");
        String formatted = (address != null ? address.replaceAll(",.*", "") + ", " : "") + p[0] + ", " + p[2] + ", USA";
        res.put("formatted_address", formatted);
        res.putObject("geometry").putObject("location").put("lat", at[0]).put("lng", at[1]);
        root.put("status", "OK");
        return new Object[]{200, root};
    }

    /** Driving distance as 1.3 times the great-circle distance, at 50 km/h. */
    private Object[] distanceMatrix(Req r) {
        ObjectNode root = EdoStubServer.JSON.createObjectNode();
        double[] from = point(r.query.get("origins"));
        double[] to = point(r.query.get("destinations"));
        root.putArray("origin_addresses").add(String.valueOf(r.query.get("origins")));
        root.putArray("destination_addresses").add(String.valueOf(r.query.get("destinations")));
        ObjectNode el = root.putArray("rows").addObject().putArray("elements").addObject();
        if (from == null || to == null) {
            el.put("status", "NOT_FOUND");
        } else {
            double km = km(from[0], from[1], to[0], to[1]) * 1.3;
            long meters = Math.round(km * 1000);
            long seconds = Math.round(km / 50 * 3600);
            String text = "imperial".equals(r.query.get("units"))
                    ? String.format(Locale.US, "%.1f mi", km / 1.609344) : String.format(Locale.US, "%.1f km", km);
            el.put("status", "OK");
            el.putObject("distance").put("text", text).put("value", meters);
            long mins = Math.max(1, Math.round(seconds / 60.0));
            el.putObject("duration").put("text", mins >= 60 ? (mins / 60) + " hours " + (mins % 60) + " mins" : mins + " mins")
                    .put("value", seconds);
        }
        root.put("status", "OK");
        return new Object[]{200, root};
    }

    // ------------------------------------------------------------------ Amazon S3

    /** Path-style buckets: GET an object, PUT one. */
    private Object[] s3(Req r) {
        String key = URLDecoder.decode(r.path.substring(1), StandardCharsets.UTF_8);
        if (r.method.equals("PUT") || r.method.equals("POST")) {
            s3.put(key, r.body);
            s3Types.put(key, r.headers.getOrDefault("content-type", "application/octet-stream"));
            return new Object[]{200, new byte[0], "application/xml"};
        }
        byte[] data = s3.get(key);
        if (data == null)
            return new Object[]{404, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>NoSuchKey</Code><Key>" + key
                    + "</Key></Error>").getBytes(StandardCharsets.UTF_8), "application/xml"};
        return new Object[]{200, data, s3Types.getOrDefault(key, "application/octet-stream")};
    }

    // ------------------------------------------------------------------ Facebook Graph and Instagram

    /** /v2.2/{id}/likes (POST, DELETE), /v2.2/{id}/comments and /v2.2/me/feed (POST). */
    private Object[] facebook(Req r) {
        String token = r.query.get("access_token");
        String[] parts = r.path.split("/");
        if (r.path.equals("/me") || r.path.equals("/me/picture"))
            return facebookMe(r, token);
        if (parts.length != 4)
            return new Object[]{404, fbError("Unknown path components: " + r.path, "OAuthException", 2500)};
        if (token == null || refusedTokens.contains(token))
            return new Object[]{403, fbError("(#200) Requires extended permission: publish_actions", "OAuthException", 200)};
        String id = parts[2];
        String edge = parts[3];
        if (edge.equals("likes")) {
            like(r, "facebook:" + id, token);
            return new Object[]{200, "true"};
        }
        if (edge.equals("comments") || edge.equals("feed")) {
            String message = r.query.get("message");
            if (message == null || message.isEmpty())
                return new Object[]{400, fbError("(#100) Missing message or attachment", "OAuthException", 100)};
            post("facebook", id, token, message);
            return new Object[]{200, EdoStubServer.JSON.createObjectNode().put("id", id + "_" + posts.size())};
        }
        return new Object[]{404, fbError("Unknown edge " + edge, "OAuthException", 2500)};
    }

    /** Records (or with DELETE withdraws) token's like of the object. */
    private void like(Req r, String object, String token) {
        Set<String> s = likes.computeIfAbsent(object, k -> new HashSet<>());
        if (r.method.equals("DELETE"))
            s.remove(token);
        else
            s.add(token);
    }

    /** /me: the token's person; /me/picture?redirect=false: the picture's address. */
    private Object[] facebookMe(Req r, String token) {
        if (token == null || token.isEmpty())
            return new Object[]{400, fbError("An active access token must be used to query information about the current user.", "OAuthException", 2500)};
        ObjectNode p = owner("facebook", token);
        if (r.path.equals("/me/picture")) {
            ObjectNode root = EdoStubServer.JSON.createObjectNode();
            root.putObject("data").put("url", "https://graph.facebook.com/" + p.path("id").asText() + "/picture").put("is_silhouette", false);
            return new Object[]{200, root};
        }
        return new Object[]{200, p.deepCopy()};
    }

    // ------------------------------------------------------------------ sign-in (EdoStubSignIn) and user profiles

    /** Each network's sign-in steps, as its code calls them: host and path to network and step. */
    private static final Map<String, String[]> SIGN_IN = new HashMap<>();

    static {
        String[][] steps = {
                {"google", "authorize", "accounts.google.com/o/oauth2/auth", "token", "accounts.google.com/o/oauth2/token"},
                {"instagram", "authorize", "api.instagram.com/oauth/authorize", "token", "api.instagram.com/oauth/access_token"},
                {"salesforce", "authorize", "login.salesforce.com/services/oauth2/authorize", "token", "login.salesforce.com/services/oauth2/token"},
                {"box", "authorize", "app.box.com/api/oauth2/authorize", "token", "app.box.com/api/oauth2/token"},
                {"twitter", "request", "api.twitter.com/oauth/request_token", "authorizeToken", "api.twitter.com/oauth/authenticate",
                        "access", "api.twitter.com/oauth/access_token"},
                {"linkedin", "request", "api.linkedin.com/uas/oauth/requestToken", "authorizeToken", "api.linkedin.com/uas/oauth/authenticate",
                        "access", "api.linkedin.com/uas/oauth/accessToken"},
                {"yahoo", "request", "api.login.yahoo.com/oauth/v2/get_request_token", "authorizeToken", "api.login.yahoo.com/oauth/v2/request_auth",
                        "access", "api.login.yahoo.com/oauth/v2/get_token"},
                {"evernote", "request or access", "www.evernote.com/oauth", "authorizeToken", "www.evernote.com/OAuth.action"},
                {"dropbox", "request", "api.dropbox.com/1/oauth/request_token", "authorizeToken", "www.dropbox.com/1/oauth/authorize",
                        "access", "api.dropbox.com/1/oauth/access_token"}};
        for (String[] n : steps)
            for (int i = 1; i < n.length; i += 2)
                SIGN_IN.put(n[i + 1], new String[]{n[0], n[i]});
    }

    private Object[] signInStep(Req r, String network, String step) {
        switch (step) {
            case "authorize":
                return signIn.authorize(r, network);
            case "token":
                return signIn.exchange(r, network, network.equals("salesforce") || network.equals("box"), this::tokenReply);
            case "authorizeToken":
                return signIn.authorizeToken(r, network);
            case "request":
                return signIn.requestToken(r, network);
            case "access":
                return signIn.accessToken(r, network, this::accessReply);
            default: // one endpoint for both tokens: the exchange carries the verifier
                return r.query.containsKey("oauth_verifier") ? signIn.accessToken(r, network, this::accessReply)
                        : signIn.requestToken(r, network);
        }
    }

    /** The network's fields of an OAuth 2.0 token answer. */
    private void tokenReply(EdoStubSignIn.Grant g, ObjectNode root) {
        ObjectNode p = g.person;
        switch (g.network) {
            case "instagram":
                root.putObject("user").put("id", p.path("id").asText()).put("username", screenName(p))
                        .put("full_name", p.path("name").asText()).put("profile_picture", "");
                break;
            case "salesforce":
                root.put("instance_url", "https://na1.salesforce.com").put("id", salesforceId(p)).put("token_type", "Bearer")
                        .put("issued_at", String.valueOf(System.currentTimeMillis()));
                break;
            default: // google, box
                root.put("expires_in", 3600).put("token_type", "Bearer");
                break;
        }
    }

    /** The network's fields of an OAuth 1.0a access token answer, after oauth_token and oauth_token_secret. */
    private String accessReply(EdoStubSignIn.Grant g) {
        String id = g.person.path("id").asText();
        switch (g.network) {
            case "twitter": return "&user_id=" + id + "&screen_name=" + screenName(g.person);
            case "yahoo": return "&oauth_expires_in=3600&oauth_session_handle=" + java.util.UUID.randomUUID()
                    + "&oauth_authorization_expires_in=31536000&xoauth_yahoo_guid=" + yahooGuid(g.person);
            case "evernote": return "&edam_shard=s1&edam_userId=" + id + "&edam_expires=" + (System.currentTimeMillis() + 365L * 86400000)
                    + "&edam_noteStoreUrl=" + EdoStubSignIn.enc("https://www.evernote.com/shard/s1/notestore");
            case "dropbox": return "&uid=" + id;
            default: return "&oauth_expires_in=5183999&oauth_authorization_expires_in=5183999";
        }
    }

    private static String screenName(ObjectNode p) {
        return p.path("email").asText().replaceFirst("@.*", "").replaceAll("\\W", "");
    }

    private static String yahooGuid(ObjectNode p) {
        return "YG" + p.path("id").asText();
    }

    private static String salesforceId(ObjectNode p) {
        return String.format("https://login.salesforce.com/id/00D000000000001AAA/005%012d", Long.parseLong(p.path("id").asText()));
    }

    private static Object[] invalidToken() {
        return new Object[]{401, EdoStubServer.JSON.createObjectNode().put("error", "invalid_token")};
    }

    /** Google: the token's person (access_token= or an Authorization: Bearer header). */
    private Object[] googleUserinfo(Req r) {
        EdoStubSignIn.Grant g = signIn.bearer(r, "google");
        if (g == null)
            return invalidToken();
        ObjectNode p = g.person;
        ObjectNode root = EdoStubServer.JSON.createObjectNode();
        root.put("id", p.path("id").asText()).put("email", p.path("email").asText()).put("verified_email", true)
                .put("name", p.path("name").asText()).put("given_name", p.path("first_name").asText())
                .put("family_name", p.path("last_name").asText());
        return new Object[]{200, root};
    }

    /** Instagram /v1/users/self. */
    private Object[] instagramSelf(Req r) {
        EdoStubSignIn.Grant g = signIn.bearer(r, "instagram");
        if (g == null)
            return instagramError("OAuthAccessTokenException", "The access_token provided is invalid.");
        ObjectNode root = EdoStubServer.JSON.createObjectNode();
        root.putObject("meta").put("code", 200);
        root.putObject("data").put("id", g.person.path("id").asText()).put("username", screenName(g.person))
                .put("full_name", g.person.path("name").asText()).put("profile_picture", "");
        return new Object[]{200, root};
    }

    /** Salesforce identity URL (the token answer's id): the token's own user only. */
    private Object[] salesforceIdentity(Req r) {
        EdoStubSignIn.Grant g = signIn.bearer(r, "salesforce");
        if (g == null)
            return new Object[]{401, "Bad_OAuth_Token"};
        ObjectNode p = g.person;
        String id = salesforceId(p);
        if (!id.endsWith(r.path))
            return new Object[]{403, "Forbidden"};
        ObjectNode root = EdoStubServer.JSON.createObjectNode();
        root.put("id", id).put("user_id", id.substring(id.lastIndexOf('/') + 1)).put("organization_id", "00D000000000001AAA")
                .put("username", p.path("email").asText()).put("display_name", p.path("name").asText())
                .put("email", p.path("email").asText()).put("first_name", p.path("first_name").asText())
                .put("last_name", p.path("last_name").asText()).put("locale", "en_US");
        return new Object[]{200, root};
    }

    /** Box /2.0/users/me. */
    private Object[] boxMe(Req r) {
        EdoStubSignIn.Grant g = signIn.bearer(r, "box");
        if (g == null)
            return invalidToken();
        ObjectNode root = EdoStubServer.JSON.createObjectNode().put("type", "user").put("id", g.person.path("id").asText())
                .put("name", g.person.path("name").asText()).put("login", g.person.path("email").asText());
        return new Object[]{200, root};
    }

    /** Twitter /1.1/users/show.json?screen_name=: the signed-in user (signed request). */
    private Object[] twitterUser(Req r) {
        EdoStubSignIn.Grant g = signIn.signedBy(r, "twitter");
        if (g == null)
            return new Object[]{401, "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}"};
        if (!screenName(g.person).equals(r.query.get("screen_name")))
            return new Object[]{404, "{\"errors\":[{\"code\":50,\"message\":\"User not found.\"}]}"};
        ObjectNode root = EdoStubServer.JSON.createObjectNode().put("id_str", g.person.path("id").asText())
                .put("name", g.person.path("name").asText()).put("screen_name", screenName(g.person)).put("lang", "en");
        return new Object[]{200, root};
    }

    /** LinkedIn /v1/people/~:(fields): the signed-in member as XML (signed request). */
    private Object[] linkedInPerson(Req r) {
        EdoStubSignIn.Grant g = signIn.signedBy(r, "linkedin");
        if (g == null)
            return new Object[]{401, "<error><status>401</status><message>[unauthorized]</message></error>".getBytes(StandardCharsets.UTF_8),
                    "text/xml"};
        ObjectNode p = g.person;
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><person><id>li" + p.path("id").asText()
                + "</id><first-name>" + EdoStubPages.esc(p.path("first_name").asText()) + "</first-name><last-name>"
                + EdoStubPages.esc(p.path("last_name").asText()) + "</last-name><email-address>"
                + EdoStubPages.esc(p.path("email").asText()) + "</email-address></person>";
        return new Object[]{200, xml.getBytes(StandardCharsets.UTF_8), "text/xml;charset=UTF-8"};
    }

    /** Yahoo /v1/user/{guid}/profile: the signed-in user's own profile (signed request). */
    private Object[] yahooProfile(Req r) {
        EdoStubSignIn.Grant g = signIn.signedBy(r, "yahoo");
        if (g == null || !r.path.equals("/v1/user/" + yahooGuid(g.person) + "/profile"))
            return new Object[]{401, "{\"error\":{\"description\":\"Please provide valid credentials.\"}}"};
        ObjectNode p = g.person;
        ObjectNode profile = EdoStubServer.JSON.createObjectNode();
        profile.putObject("profile").put("guid", yahooGuid(p)).put("givenName", p.path("first_name").asText())
                .put("familyName", p.path("last_name").asText()).put("nickname", p.path("first_name").asText())
                .putArray("emails").addObject().put("handle", p.path("email").asText()).put("primary", true);
        return new Object[]{200, profile};
    }

    // ------------------------------------------------------------------ Google URL shortener

    /** {"longUrl": ...}: a goo.gl link for the long URL (the same one each time it is sent), which redirects back to it. */
    private Object[] shorten(Req r) throws IOException {
        String longUrl = EdoStubServer.JSON.readTree(r.body).path("longUrl").asText("");
        ObjectNode root = EdoStubServer.JSON.createObjectNode();
        if (!longUrl.matches("https?://.+")) {
            root.putObject("error").put("code", 400).put("message", "Invalid Value");
            return new Object[]{400, root};
        }
        String code = Long.toString(longUrl.hashCode() & 0xffffffffL, 36);
        while (shortLinks.containsKey(code) && !shortLinks.get(code).equals(longUrl))
            code += "x";
        shortLinks.put(code, longUrl);
        root.put("kind", "urlshortener#url").put("id", "https://goo.gl/" + code).put("longUrl", longUrl);
        return new Object[]{200, root};
    }

    static ObjectNode fbError(String message, String type, int code) {
        ObjectNode root = EdoStubServer.JSON.createObjectNode();
        root.putObject("error").put("message", message).put("type", type).put("code", code);
        return root;
    }

    /** /v1/media/{id}/likes (POST, DELETE) and /v1/media/{id}/comments (POST, text=). */
    private Object[] instagram(Req r) {
        String token = r.query.get("access_token");
        String[] parts = r.path.split("/");
        ObjectNode root = EdoStubServer.JSON.createObjectNode();
        if (parts.length != 5 || !parts[2].equals("media")) {
            root.putObject("meta").put("error_type", "APINotFoundError").put("code", 404).put("error_message", "invalid path");
            return new Object[]{404, root};
        }
        if (refusedTokens.contains(token))
            return instagramError("OAuthPermissionsException", "This request requires scope=likes, but this access token is not authorized with this scope.");
        if (signIn.token("instagram", token) == null)
            return instagramError("OAuthAccessTokenException", "The access_token provided is invalid.");
        String id = parts[3];
        if (parts[4].equals("likes")) {
            like(r, "instagram:" + id, token);
        } else if (parts[4].equals("comments")) {
            post("instagram", id, token, r.query.get("text"));
        }
        root.putObject("meta").put("code", 200);
        root.putNull("data");
        return new Object[]{200, root};
    }

    private static Object[] instagramError(String type, String message) {
        ObjectNode root = EdoStubServer.JSON.createObjectNode();
        root.putObject("meta").put("error_type", type).put("code", 400).put("error_message", message);
        return new Object[]{400, root};
    }

    // ------------------------------------------------------------------ Salesforce

    /** REST API v32.0: queryAll (SELECT fields FROM type [WHERE isDeleted = FALSE] [ORDER BY field]) and sobjects create. */
    private Object[] salesforce(Req r) throws IOException {
        if (signIn.bearer(r, "salesforce") == null)
            return new Object[]{401, "[{\"message\":\"Session expired or invalid\",\"errorCode\":\"INVALID_SESSION_ID\"}]"};
        if (r.path.startsWith("/services/data/v32.0/queryAll")) {
            Matcher m = Pattern.compile("(?i)SELECT\\s+(.+?)\\s+FROM\\s+(\\w+)(?:\\s+WHERE\\s+(.+?))?(?:\\s+ORDER\\s+BY\\s+(\\w+))?\\s*$")
                    .matcher(nz(r.query.get("q")).trim());
            if (!m.matches())
                return new Object[]{400, "[{\"message\":\"unexpected token\",\"errorCode\":\"MALFORMED_QUERY\"}]"};
            String[] fields = m.group(1).split("\\s*,\\s*");
            String type = m.group(2);
            String order = m.group(4);
            List<ObjectNode> rows = new ArrayList<>(sobjects.getOrDefault(type, Map.of()).values());
            if (order != null)
                rows.sort((a, b) -> nz(a.path(order).asText(null)).compareToIgnoreCase(nz(b.path(order).asText(null))));
            ObjectNode root = EdoStubServer.JSON.createObjectNode();
            root.put("totalSize", rows.size()).put("done", true);
            ArrayNode records = root.putArray("records");
            for (ObjectNode row : rows) {
                ObjectNode rec = records.addObject();
                rec.putObject("attributes").put("type", type).put("url", "/services/data/v32.0/sobjects/" + type + "/" + row.path("Id").asText());
                for (String f : fields)
                    rec.set(f, row.get(f));
            }
            return new Object[]{200, root};
        }
        Matcher m = Pattern.compile("/services/data/v32.0/sobjects/(\\w+)/?").matcher(r.path);
        if (m.matches() && r.method.equals("POST")) {
            ObjectNode body = (ObjectNode) EdoStubServer.JSON.readTree(r.body);
            if (nz(body.path("Name").asText(null)).isEmpty())
                return new Object[]{400, "[{\"message\":\"Required fields are missing: [Name]\",\"errorCode\":\"REQUIRED_FIELD_MISSING\"}]"};
            String id = String.format("001%015d", nextSobjectId++);
            body.put("Id", id);
            sobjects.computeIfAbsent(m.group(1), k -> new LinkedHashMap<>()).put(id, body);
            ObjectNode root = EdoStubServer.JSON.createObjectNode().put("id", id).put("success", true);
            root.putArray("errors");
            return new Object[]{201, root};
        }
        return new Object[]{404, "[{\"message\":\"The requested resource does not exist\",\"errorCode\":\"NOT_FOUND\"}]"};
    }

    // ------------------------------------------------------------------ Twitter and LinkedIn (OAuth 1.0a)

    /** A status update signed with the user's OAuth 1.0a token (oauth_token in the Authorization header). */
    private Object[] oauth1Status(Req r, String network, String text) {
        Matcher m = Pattern.compile("oauth_token=\"([^\"]*)\"").matcher(nz(r.headers.get("authorization")));
        String token = m.find() ? URLDecoder.decode(m.group(1), StandardCharsets.UTF_8) : null;
        if (signIn.signedBy(r, network) == null)
            return new Object[]{401, "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}"};
        if (text == null || text.isEmpty())
            return new Object[]{400, "{\"errors\":[{\"code\":170,\"message\":\"Missing required parameter: status.\"}]}"};
        post(network, "me", token, text);
        if (network.equals("linkedin"))
            return new Object[]{201, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><update><update-key>UPDATE-" + posts.size()
                    + "</update-key></update>").getBytes(StandardCharsets.UTF_8), "application/xml"};
        return new Object[]{200, EdoStubServer.JSON.createObjectNode().put("id_str", String.valueOf(posts.size())).put("text", text)};
    }

    static String xmlText(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    private void post(String network, String target, String token, String text) {
        Map<String, String> p = new LinkedHashMap<>();
        p.put("network", network);
        p.put("target", target);
        p.put("token", token);
        p.put("text", text);
        posts.add(p);
    }

}

// Stand-in for the app's own backend (authentication, persistence, configuration, rewards, execution,
// payment, contact storage, services, misc reports, the web app pages and the edong.zip web bundle):
// a small in-memory HTTP server on the JDK's com.sun.net.httpserver, written from the app's callers.
// It runs outside Android (plain `java`), so it logs through java.util.logging, not EdoLog.
package com.sytevia.stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class EdoStubServer {
    private static final Logger LOG = Logger.getLogger("EdoStubServer");
    static final ObjectMapper JSON = new ObjectMapper();

    /** The app's own data files, read at request time from the working directory. */
    static final String CONFIG_FILE = "src/main/assets/data/edoConfigs.json";
    static final String DODEF_FILE = "src/main/assets/data/edoDodef.json";

    /** Account maps of the user object: mail groups keyed by account, and single accounts. */
    static final Set<String> MULTI_ACCOUNTS = Set.of("googleAccount", "yahooAccounts", "exchangeAccounts", "imapAccounts");
    static final Set<String> SINGLE_ACCOUNTS = Set.of("facebookAccount", "twitterAccount", "linkedInAccount",
            "evernoteAccount", "dropboxAccount", "boxAccount", "salesforceAccount", "instagramAccount");
    /** User fields only the server sets. */
    static final Set<String> SERVER_FIELDS = Set.of("userName", "syteviaAccessToken", "accessType", "sequenceId", "createDate");

    static final class Account {
        String userName;
        String password;
        String socialKey;
        int connectionId;
        boolean temporary;
        int accessType;
        int sequenceId;
        ObjectNode user = JSON.createObjectNode();
        final Map<String, ObjectNode> prefs = new LinkedHashMap<>();
        final Map<String, ObjectNode> tasks = new LinkedHashMap<>();
        final Map<String, Long> taskTimes = new HashMap<>();
        final Map<String, ObjectNode> contacts = new LinkedHashMap<>();
        final Map<String, ObjectNode> scheduled = new LinkedHashMap<>();
        final List<ObjectNode> rewards = new ArrayList<>();
        final Map<String, Integer> points = new LinkedHashMap<>();
    }

    static final class Req {
        HttpExchange ex;
        String method;
        String path;
        Map<String, String> query;
        JsonNode body;
        String token;
    }

    static final class Reply {
        int status;
        String type;
        byte[] body;
        Map<String, String> headers = new HashMap<>();

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private HttpServer server;
    private ExecutorService executor;
    private EdoStubHosts hosts;

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Account> socialAccounts = new HashMap<>();
    private final Map<String, Account> tokens = new HashMap<>();
    private final Set<String> validReceipts = new HashSet<>();
    private final Set<String> usedReceipts = new HashSet<>();
    private final List<String[]> mailAccounts = new ArrayList<>();
    private final List<Map<String, Object>> installReports = new ArrayList<>();
    private final List<Map<String, Object>> executedActions = new ArrayList<>();
    private final List<Map<String, Object>> purchases = new ArrayList<>();
    private final List<Map<String, Object>> deletedAccounts = new ArrayList<>();
    private int nextSequenceId = 1;
    /** The pages /edong.zip is made of at request time: the app's own, unless a test points it at a changed copy. */
    private Path webBundleDir = Paths.get("src/main/assets/edong");

    // ------------------------------------------------------------------ start / stop

    public static EdoStubServer start(int port) throws IOException {
        EdoStubServer s = new EdoStubServer();
        s.server = HttpServer.create(new InetSocketAddress(port), 0);
        s.executor = daemonPool("EdoStubServer");
        s.server.setExecutor(s.executor);
        s.server.createContext("/", s::handle);
        s.server.start();
        LOG.info("EdoStubServer listening on port " + s.getPort());
        String keystore = System.getProperty("edo.hosts.keystore");
        if (keystore != null) {
            try {
                s.hosts = EdoStubHosts.start(keystore);
            } catch (Exception e) {
                // e.g. ports 80/443 need root: the app's own backend still runs, the outside hosts don't
                LOG.log(Level.WARNING, "outside hosts stand-in not started", e);
                EdoStubHosts.writeHostsFile(null);
            }
        }
        return s;
    }

    /** A cached pool of daemon threads named name. */
    static ExecutorService daemonPool(String name) {
        return Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        });
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        if (hosts != null)
            hosts.stop();
    }

    public static void main(String[] args) throws Exception {
        URI base = URI.create(System.getProperty("edo.server.url", "http://localhost:18080"));
        start(base.getPort() > 0 ? base.getPort() : 80);
        Thread.currentThread().join();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The outside hosts' stand-ins, or null when no edo.hosts.keystore setting started them. */
    public EdoStubHosts hosts() {
        return hosts;
    }

    // ------------------------------------------------------------------ what the server holds (for tests)

    /** The user object as getData gives it back (without token), or null. */
    public synchronized Map<String, Object> getUser(String userName) {
        Account a = accounts.get(key(userName));
        return a == null ? null : toMap(userJson(a, null));
    }

    /** The social sign-in an account is held under ("2:<Facebook id>", "21:<Google id>"), or null. */
    public synchronized String getSocialKey(String userName) {
        Account a = accounts.get(key(userName));
        return a == null ? null : a.socialKey;
    }

    public synchronized boolean isTemporary(String userName) {
        Account a = accounts.get(key(userName));
        return a != null && a.temporary;
    }

    public synchronized String getUserNameForToken(String token) {
        Account a = tokens.get(token);
        return a == null ? null : a.userName;
    }

    public synchronized List<Map<String, Object>> getTasks(String userName) {
        Account a = accounts.get(key(userName));
        return a == null ? List.of() : toMaps(a.tasks.values());
    }

    public synchronized List<Map<String, Object>> getContacts(String userName) {
        Account a = accounts.get(key(userName));
        return a == null ? List.of() : toMaps(a.contacts.values());
    }

    public synchronized List<Map<String, Object>> getScheduledActions(String userName) {
        Account a = accounts.get(key(userName));
        return a == null ? List.of() : toMaps(a.scheduled.values());
    }

    public synchronized List<Map<String, Object>> getRewards(String userName) {
        Account a = accounts.get(key(userName));
        return a == null ? List.of() : toMaps(a.rewards);
    }

    /** Every executeActions / scheduleAction / unscheduleAction request, in order. */
    public synchronized List<Map<String, Object>> getExecutedActions() {
        return new ArrayList<>(executedActions);
    }

    public synchronized List<Map<String, Object>> getInstallReports() {
        return new ArrayList<>(installReports);
    }

    public synchronized List<Map<String, Object>> getPurchases() {
        return new ArrayList<>(purchases);
    }

    public synchronized List<Map<String, Object>> getDeletedAccounts() {
        return new ArrayList<>(deletedAccounts);
    }

    // ------------------------------------------------------------------ test hooks

    /** A billing service issued this receipt: upgradeUser / verifyInAppPurchase accept it once. */
    public synchronized void acceptReceipt(String receiptId) {
        validReceipts.add(receiptId);
    }

    /** Grants the user one reward of featureId (e.g. INVITE_FRIEND, ONE_MONTH_PREMIUM_FREE). */
    public synchronized void addReward(String userName, String featureId, Map<String, Object> details) {
        Account a = accounts.get(key(userName));
        ObjectNode t = details == null ? JSON.createObjectNode() : JSON.valueToTree(details);
        t.put("featureId", featureId);
        t.put("amount", 1);
        t.put("date", nowSec());
        a.rewards.add(t);
        a.points.merge(featureId, 1, Integer::sum);
    }

    /** A task the server found for the user (as discovery would): getData and getTasksById give it out. */
    public synchronized void addTask(String userName, Map<String, Object> task) {
        Account a = accounts.get(key(userName));
        ObjectNode t = JSON.valueToTree(task);
        putTask(a, text(t, "taskId"), t);
    }

    /** A mail account the /service/imap|exchange|pop validation accepts. */
    public synchronized void addMailAccount(String host, String account, String password) {
        mailAccounts.add(new String[] {host, account, password});
    }

    /**
     * Marks a stored linked account expired (state "-1"), as when its provider stops taking the token: field is the
     * user's account field (e.g. "imapAccounts"), accountId the entry of a multi-account field or null for a single one.
     */
    public synchronized void expireAccount(String userName, String field, String accountId) {
        Account a = accounts.get(key(userName));
        ObjectNode stored = a.user.with(field);
        ((ObjectNode) (accountId == null ? stored : stored.get(accountId))).put("state", "-1");
        a.user.put("lastUpdateTime", String.valueOf(nowSec()));
    }

    /** /edong.zip is made from the pages under dir from now on. */
    public synchronized void setWebBundleDir(Path dir) {
        webBundleDir = dir;
    }

    // ------------------------------------------------------------------ dispatch

    private void handle(HttpExchange ex) {
        Reply reply;
        try {
            Req r = read(ex);
            synchronized (this) {
                reply = route(r);
            }
            LOG.fine(r.method + " " + r.path + " -> " + reply.status);
        } catch (Exception e) {
            LOG.log(Level.WARNING, "request failed", e);
            reply = error(500, String.valueOf(e));
        }
        send(ex, LOG, reply);
    }

    /** Sends reply (no body when it is empty) and closes the exchange; a failure is logged to log. */
    static void send(HttpExchange ex, Logger log, Reply reply) {
        try {
            ex.getResponseHeaders().set("Content-Type", reply.type);
            reply.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
            boolean empty = reply.body == null || reply.body.length == 0;
            ex.sendResponseHeaders(reply.status, empty ? -1 : reply.body.length);
            if (!empty) {
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(reply.body);
                }
            }
        } catch (IOException e) {
            log.log(Level.FINE, "reply failed", e);
        } finally {
            ex.close();
        }
    }

    private Reply route(Req r) throws IOException {
        switch (r.path) {
            case "/authentication/createAccount": return createAccount(r);
            case "/authentication/login": return login(r);
            case "/authentication/registerAccount": return registerAccount(r);
            case "/authentication/logout": return logout(r);
            case "/persistence/storeData": return storeData(r);
            case "/persistence/getData": return getData(r);
            case "/persistence/getTasksById": return getTasksById(r);
            case "/persistence/getCompletedTaskStats": return completedTaskStats(r);
            case "/persistence/getCompletedTasks": return completedTasks(r);
            case "/persistence/upgradeUser": return purchase(r, "subscription");
            case "/payment/verifyInAppPurchase": return purchase(r, "inapp");
            case "/persistence/deletemydata/deleteMyAccount": return deleteMyAccount(r);
            case "/configuration/getEDConfiguration": return dataFile(CONFIG_FILE);
            case "/configuration/getDoDefinitions": return dataFile(DODEF_FILE);
            case "/rewards/getUserRewardsTransactions": return rewardTransactions(r);
            case "/rewards/getUserRewards": return rewardPoints(r);
            case "/rewards/updateUserRewards": return updateRewards(r);
            case "/execution/executeActions": return executeActions(r);
            case "/execution/executeActions/scheduleAction": return scheduleAction(r);
            case "/storage/contact": return contacts(r);
            case "/service/imap":
            case "/service/exchange":
            case "/service/pop": return mailAuth(r);
            case "/service/calendar": return detectCalendar(r);
            case "/service/evernote": return rpcError(r, 404, "No Evernote service is linked to this server");
            case "/do_proposer/proposeDosForUser": return proposeDos(r);
            case "/misc/reportInstall": return record(r, installReports);
            case "/misc/sendAlarm": return ok(JSON.createObjectNode().put("code", 0));
            case "/edong.zip": return edongZip(r);
            default:
                if (r.path.equals("/web") || r.path.startsWith("/web/"))
                    return web(r);
                return error(404, "Unknown path " + r.path);
        }
    }

    // ------------------------------------------------------------------ authentication

    /** The name, password (none for a social account) and social key a create or register asks for, or its refusal. */
    private static final class Identity {
        String name;
        String password;
        String socialKey;
        Reply refusal;
    }

    private Identity identity(JsonNode b, int conn) {
        Identity id = new Identity();
        if (conn == 2 || conn == 21) {
            String accountId = text(b, "accountId");
            if (empty(accountId) || empty(text(b, "oauthAccessToken"))) {
                id.refusal = authFail(1, "accountId and oauthAccessToken are required");
                return id;
            }
            id.socialKey = conn + ":" + accountId;
            if (socialAccounts.containsKey(id.socialKey)) {
                id.refusal = authFail(1, "This account already exists");
                return id;
            }
            id.name = text(b, "email");
            if (empty(id.name) || accounts.containsKey(key(id.name)))
                id.name = accountId;
        } else {
            id.name = text(b, "userName");
            id.password = text(b, "password");
            if (empty(id.name) || empty(id.password)) {
                id.refusal = authFail(2, "A user name and a password are required");
                return id;
            }
        }
        if (accounts.containsKey(key(id.name)))
            id.refusal = authFail(1, "An account for " + id.name + " already exists");
        return id;
    }

    private Reply createAccount(Req r) {
        JsonNode b = r.body;
        int conn = intOf(text(b, "connectionId"));
        Identity id = identity(b, conn);
        if (id.refusal != null)
            return id.refusal;
        String name = id.name;
        Account a = new Account();
        a.temporary = conn == 0;
        a.sequenceId = nextSequenceId++;
        a.user.put("email", empty(text(b, "email")) && conn == 17 ? name : nz(text(b, "email")));
        a.user.put("firstName", nz(text(b, "firstName")));
        a.user.put("lastName", nz(text(b, "lastName")));
        a.user.put("deviceId", nz(text(b, "deviceId")));
        a.user.put("locale", nz(text(b, "locale")));
        a.user.put("cohortId", 1);
        a.user.put("createDate", String.valueOf(nowSec()));
        bind(a, id, conn);
        return authOk(a, issueToken(a));
    }

    private Reply login(Req r) {
        JsonNode b = r.body;
        int conn = intOf(text(b, "connectionId"));
        Account a;
        if (conn == 2 || conn == 21) {
            a = socialAccounts.get(conn + ":" + text(b, "accountId"));
            if (a == null)
                return authFail(1, "No account found for this sign-in");
            if (empty(text(b, "oauthAccessToken")))
                return authFail(1, "oauthAccessToken is required");
        } else {
            a = accounts.get(key(text(b, "userName")));
            if (a == null || a.password == null)
                return authFail(1, "No account found for " + text(b, "userName"));
            if (!a.password.equals(text(b, "password")))
                return authFail(1, "Incorrect password");
        }
        return authOk(a, issueToken(a));
    }

    /** Upgrades the temporary (device) account of body.accessToken to a named or social account. */
    private Reply registerAccount(Req r) {
        JsonNode b = r.body;
        Account a = tokens.get(text(b, "accessToken"));
        if (a == null)
            return error(401, "Invalid access token");
        if (!a.temporary)
            return authFail(3, "Only a temporary account can be registered");
        int conn = intOf(text(b, "connectionId"));
        Identity id = identity(b, conn);
        if (id.refusal != null)
            return id.refusal;
        String name = id.name;
        accounts.remove(key(a.userName));
        a.temporary = false;
        bind(a, id, conn);
        for (String f : new String[] {"email", "firstName", "lastName"})
            if (!empty(text(b, f)))
                a.user.put(f, text(b, f));
        if (conn == 17 && empty(a.user.path("email").asText()))
            a.user.put("email", name);
        return authOk(a, issueToken(a));
    }

    /** Gives a the identity's name, password and social key and the connection, and files it under them. */
    private void bind(Account a, Identity id, int conn) {
        a.userName = id.name;
        a.password = id.password;
        a.socialKey = id.socialKey;
        a.connectionId = conn;
        accounts.put(key(id.name), a);
        if (id.socialKey != null)
            socialAccounts.put(id.socialKey, a);
    }

    private Reply logout(Req r) {
        String t = r.ex.getRequestHeaders().getFirst("EDOUserToken");
        if (empty(t))
            t = text(r.body, "accessToken");
        if (t == null || tokens.remove(t) == null)
            return error(401, "Invalid access token");
        return ok(JSON.createObjectNode().put("code", 0));
    }

    private String issueToken(Account a) {
        String t = UUID.randomUUID().toString().replace("-", "");
        tokens.put(t, a);
        return t;
    }

    /**
     * The caller's account: header EDOUserToken, else a token in the query (accessToken, userName,
     * eat) or the body (accessToken, userName, also inside JSON-RPC params).
     */
    private Account auth(Req r) {
        JsonNode p = r.body.has("params") ? r.body.get("params") : r.body;
        String[] candidates = {r.ex.getRequestHeaders().getFirst("EDOUserToken"), r.query.get("accessToken"),
                r.query.get("userName"), r.query.get("eat"), text(p, "accessToken"), text(p, "userName"),
                text(r.body, "userName")};
        for (String t : candidates) {
            if (t != null && tokens.containsKey(t)) {
                r.token = t;
                return tokens.get(t);
            }
        }
        return null;
    }

    private Reply authOk(Account a, String token) {
        ObjectNode o = JSON.createObjectNode();
        o.put("code", 0);
        o.put("userName", a.userName);
        o.put("accessToken", token);
        return ok(o);
    }

    private Reply authFail(int code, String message) {
        ObjectNode o = JSON.createObjectNode();
        o.put("code", code);
        o.put("errorMessage", message);
        return ok(o);
    }

    // ------------------------------------------------------------------ persistence

    private Reply storeData(Req r) {
        Account a = auth(r);
        if (a == null)
            return unauthorized();
        JsonNode u = r.body.get("user");
        if (u != null && u.isObject()) {
            Iterator<Map.Entry<String, JsonNode>> it = u.fields();
            while (it.hasNext()) {
                Map.Entry<String, JsonNode> f = it.next();
                String name = f.getKey();
                JsonNode v = f.getValue();
                if (MULTI_ACCOUNTS.contains(name)) {
                    ObjectNode stored = a.user.with(name);
                    Iterator<Map.Entry<String, JsonNode>> accts = v.fields();
                    while (accts.hasNext()) {
                        Map.Entry<String, JsonNode> e = accts.next();
                        if ("3".equals(e.getValue().path("state").asText()))
                            stored.remove(e.getKey());
                        else
                            stored.set(e.getKey(), e.getValue());
                    }
                } else if (SINGLE_ACCOUNTS.contains(name)) {
                    if ("3".equals(v.path("state").asText()))
                        a.user.set(name, JSON.createObjectNode());
                    else if (v.size() > 0)
                        a.user.set(name, v);
                } else if (name.equals("doPreferences")) {
                    for (JsonNode p : v) {
                        ObjectNode pref = p.deepCopy();
                        pref.put("lastUpdateTime", String.valueOf(nowSec()));
                        a.prefs.put(p.path("doType").asText(), pref);
                    }
                } else if (!SERVER_FIELDS.contains(name)) {
                    a.user.set(name, v);
                }
            }
            a.user.put("lastUpdateTime", String.valueOf(nowSec()));
        }
        int stored = 0;
        for (JsonNode t : r.body.path("genericList")) {
            String id = text(t, "taskId");
            if (!empty(id) && t.isObject()) {
                putTask(a, id, t.deepCopy());
                stored++;
            }
        }
        return ok(JSON.createObjectNode().put("code", 0).put("storedTasks", stored));
    }

    private Reply getData(Req r) {
        Account a = auth(r);
        if (a == null)
            return unauthorized();
        long stale = longOf(r.query.get("staleTime"));
        ArrayNode list = JSON.createArrayNode();
        for (Map.Entry<String, ObjectNode> e : a.tasks.entrySet())
            if (a.taskTimes.get(e.getKey()) >= stale)
                list.add(e.getValue());
        ObjectNode o = JSON.createObjectNode();
        o.set("user", userJson(a, r.token));
        o.set("genericList", list);
        o.put("staleTime", String.valueOf(nowSec()));
        return ok(o);
    }

    /** userName and syteviaAccessToken first: the app stops reading a user object that lacks them. */
    private ObjectNode userJson(Account a, String token) {
        ObjectNode u = JSON.createObjectNode();
        u.put("userName", a.userName);
        u.put("syteviaAccessToken", nz(token));
        u.setAll(a.user);
        u.put("accessType", a.accessType);
        u.put("sequenceId", a.sequenceId);
        u.putArray("doPreferences").addAll(a.prefs.values());
        return u;
    }

    private Reply getTasksById(Req r) {
        if (!signed(r))
            return error(403, "Missing or wrong EdoRequestToken");
        Account a = auth(r);
        if (a == null)
            return unauthorized();
        ArrayNode list = JSON.createArrayNode();
        for (JsonNode id : r.body.path("taskIds")) {
            ObjectNode t = a.tasks.get(id.asText());
            if (t != null)
                list.add(t);
        }
        return ok(list);
    }

    /** Completed (state 6) stored tasks per do id, time saved from the do definitions' timeSaved. */
    private Reply completedTaskStats(Req r) throws IOException {
        Account a = auth(r);
        if (a == null)
            return unauthorized();
        Map<String, Integer> saved = new HashMap<>();
        File dodef = new File(DODEF_FILE);
        if (dodef.exists())
            for (JsonNode d : JSON.readTree(dodef).path("dodefs"))
                saved.put(d.path("doId").asText(), d.path("timeSaved").asInt());
        ObjectNode o = JSON.createObjectNode();
        int count = 0;
        int time = 0;
        for (ObjectNode t : a.tasks.values()) {
            if (t.path("state").asInt() != 6)
                continue;
            String type = t.path("taskType").asText();
            ObjectNode s = o.with(type);
            int secs = saved.getOrDefault(type, 0);
            s.put("completedCount", s.path("completedCount").asInt() + 1);
            s.put("timeSaved", s.path("timeSaved").asInt() + secs);
            count++;
            time += secs;
        }
        o.putObject("aggregate").put("completedCount", count).put("timeSaved", time);
        return ok(o);
    }

    private Reply completedTasks(Req r) {
        Account a = auth(r);
        if (a == null)
            return unauthorized();
        String type = r.query.get("taskType");
        long stale = longOf(r.query.get("staleTime"));
        ArrayNode list = JSON.createArrayNode();
        for (Map.Entry<String, ObjectNode> e : a.tasks.entrySet()) {
            ObjectNode t = e.getValue();
            long done = longOf(t.path("completedDate").asText());
            if (done == 0)
                done = a.taskTimes.get(e.getKey());
            if (t.path("state").asInt() == 6 && (type == null || type.equals(t.path("taskType").asText())) && done >= stale)
                list.add(t);
        }
        ObjectNode o = JSON.createObjectNode();
        o.set("genericList", list);
        return ok(o);
    }

    private Reply deleteMyAccount(Req r) {
        Account a = auth(r);
        if (a == null)
            return unauthorized();
        accounts.remove(key(a.userName));
        if (a.socialKey != null)
            socialAccounts.remove(a.socialKey);
        tokens.values().removeIf(x -> x == a);
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("userName", a.userName);
        d.put("feedback", text(r.body, "feedback"));
        d.put("time", nowSec());
        deletedAccounts.add(d);
        return ok(JSON.createObjectNode().put("code", 0));
    }

    // ------------------------------------------------------------------ payment

    /** upgradeUser (subscription) and verifyInAppPurchase: only a receipt a billing service issued passes. */
    private Reply purchase(Req r, String kind) {
        Account a = auth(r);
        if (a == null)
            return unauthorized();
        String receipt = text(r.body, "receiptId");
        if (receipt == null || !validReceipts.contains(receipt) || usedReceipts.contains(receipt))
            return error(402, "The receipt was not issued by a billing service");
        usedReceipts.add(receipt);
        String product = nz(text(r.body, "productId"));
        if (kind.equals("subscription"))
            a.accessType = product.contains("business") ? 2 : 1;
        Map<String, Object> p = toMap(r.body);
        p.remove("userName");
        p.put("kind", kind);
        p.put("account", a.userName);
        p.put("time", nowSec());
        purchases.add(p);
        return ok(JSON.createObjectNode().put("code", 0).put("accessType", a.accessType));
    }

    // ------------------------------------------------------------------ configuration / web bundle

    private Reply dataFile(String path) throws IOException {
        File f = new File(path);
        if (!f.exists())
            return error(404, "No data file " + path);
        return new Reply(200, "application/json; charset=UTF-8", Files.readAllBytes(f.toPath()));
    }

    /** The app's web bundle zipped from webBundleDir; 304 when If-Modified-Since is not older. */
    private Reply edongZip(Req r) throws IOException {
        Path dir = webBundleDir;
        if (!Files.isDirectory(dir))
            return error(404, "No web bundle " + dir);
        List<Path> files;
        try (Stream<Path> s = Files.walk(dir)) {
            files = s.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        long modified = 0;
        for (Path p : files)
            modified = Math.max(modified, Files.getLastModifiedTime(p).toMillis() / 1000);
        String since = r.ex.getRequestHeaders().getFirst("If-Modified-Since");
        if (!empty(since)) {
            try {
                if (ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond() >= modified)
                    return new Reply(304, "application/zip", null);
            } catch (Exception e) {
                // unreadable date: send the bundle
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Path p : files) {
                zip.putNextEntry(new ZipEntry(dir.relativize(p).toString().replace(File.separatorChar, '/')));
                zip.write(Files.readAllBytes(p));
                zip.closeEntry();
            }
        }
        Reply reply = new Reply(200, "application/zip", bytes.toByteArray());
        reply.headers.put("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(
                Instant.ofEpochSecond(modified).atZone(ZoneOffset.UTC)));
        return reply;
    }

    // ------------------------------------------------------------------ rewards

    private Reply rewardTransactions(Req r) {
        Account a = auth(r);
        if (a == null)
            return unauthorized();
        long stale = longOf(r.query.get("staleTime"));
        ArrayNode list = JSON.createArrayNode();
        for (ObjectNode t : a.rewards)
            if (t.path("date").asLong() >= stale)
                list.add(t);
        ObjectNode o = JSON.createObjectNode();
        o.set("transactions", list);
        o.put("staleTime", nowSec());
        return ok(o);
    }

    private Reply rewardPoints(Req r) {
        Account a = auth(r);
        if (a == null)
            return unauthorized();
        ObjectNode o = JSON.createObjectNode();
        a.points.forEach(o::put);
        return ok(o);
    }

    /** Redeems one reward of featureId; 400 when the user has none left. */
    private Reply updateRewards(Req r) {
        Account a = auth(r);
        if (a == null)
            return unauthorized();
        String feature = text(r.body, "featureId");
        if (feature == null || a.points.getOrDefault(feature, 0) <= 0)
            return error(400, "No " + feature + " reward left to redeem");
        a.points.merge(feature, -1, Integer::sum);
        ObjectNode t = JSON.createObjectNode();
        t.put("featureId", feature);
        t.put("amount", -1);
        t.put("date", nowSec());
        a.rewards.add(t);
        return ok(JSON.createObjectNode().put("code", 0).put(feature, a.points.get(feature)));
    }

    // ------------------------------------------------------------------ execution

    private Reply executeActions(Req r) {
        Account a = auth(r);
        if (a == null)
            return unauthorized();
        ArrayNode results = JSON.createArrayNode();
        for (JsonNode action : r.body.path("actions")) {
            Map<String, Object> e = new LinkedHashMap<>();
            e.put("kind", "execute");
            e.put("userName", a.userName);
            e.put("doId", text(r.body, "doId"));
            e.put("actionId", text(action, "id"));
            e.put("method", text(action, "method"));
            e.put("params", toMap(action.path("params")));
            e.put("time", nowSec());
            executedActions.add(e);
            ObjectNode res = results.addObject();
            res.set("id", action.get("id"));
            res.putObject("result").put("code", 200);
        }
        ObjectNode result = JSON.createObjectNode().put("code", 200).put("message", "OK");
        result.set("results", results);
        return rpcResult(r, result);
    }

    private Reply scheduleAction(Req r) {
        Account a = auth(r);
        if (a == null)
            return unauthorized();
        String method = nz(text(r.body, "method"));
        JsonNode p = r.body.path("params");
        Map<String, Object> e = toMap(p);
        e.remove("accessToken");
        e.put("kind", method);
        e.put("userName", a.userName);
        e.put("time", nowSec());
        switch (method) {
            case "scheduleAction": {
                ObjectNode s = p.deepCopy();
                s.remove("accessToken");
                s.put("scheduledAt", nowSec());
                a.scheduled.put(text(p, "taskId"), s);
                executedActions.add(e);
                return rpcResult(r, JSON.createObjectNode().put("code", 200).put("message", "Scheduled"));
            }
            case "unscheduleAction": {
                executedActions.add(e);
                if (a.scheduled.remove(text(p, "taskId")) == null)
                    return rpcError(r, 404, "No scheduled action for task " + text(p, "taskId"));
                return rpcResult(r, JSON.createObjectNode().put("code", 200).put("message", "Unscheduled"));
            }
            case "emailContactsList": {
                // The contacts stored through /storage/contact, e-mailed to the given address.
                if (empty(text(p, "email")))
                    return rpcError(r, 400, "No email address");
                int n = 0;
                for (ObjectNode c : a.contacts.values())
                    if (!c.path("deleted").asBoolean() && !c.path("softDeleted").asBoolean())
                        n++;
                if (n == 0)
                    return rpcResult(r, JSON.createObjectNode().put("code", 404).put("message", "No contacts are backed up yet"));
                e.put("contactCount", n);
                executedActions.add(e);
                return rpcResult(r, JSON.createObjectNode().put("code", 200).put("message", "Sent"));
            }
            case "unscheduleMultipleActions": {
                executedActions.add(e);
                int n = 0;
                for (JsonNode t : p.path("taskList"))
                    if (a.scheduled.remove(text(t, "taskId")) != null)
                        n++;
                return rpcResult(r, JSON.createObjectNode().put("code", 200).put("unscheduled", n));
            }
            default:
                return rpcError(r, -32601, "Unknown method " + method);
        }
    }

    // ------------------------------------------------------------------ contact storage

    private Reply contacts(Req r) {
        String method = nz(text(r.body, "method"));
        JsonNode p = r.body.path("params");
        Account a = auth(r);
        if (method.equals("addContacts") || method.equals("recoveryContacts")) {
            if (!signed(r))
                return error(403, "Missing or wrong EdoRequestToken");
            if (a == null)
                a = accounts.get(key(text(p, "userName")));
            if (a == null)
                for (Account x : accounts.values())
                    if (String.valueOf(x.sequenceId).equals(text(p, "sequenceId")))
                        a = x;
        }
        if (a == null)
            return unauthorized();
        String device = nz(text(p, "deviceId"));
        switch (method) {
            case "addContacts": {
                int n = 0;
                for (JsonNode c : p.path("contactObjects")) {
                    String k = device + "/" + text(c, "sourceId");
                    ObjectNode old = a.contacts.get(k);
                    if (c.path("version").asInt() == -1) {
                        if (old != null)
                            old.put("deleted", true);
                    } else {
                        ObjectNode copy = c.deepCopy();
                        copy.put("deviceId", device);
                        a.contacts.put(k, copy);
                    }
                    n++;
                }
                return rpcResult(r, JSON.createObjectNode().put("code", 200).put("stored", n));
            }
            case "recoveryContacts": {
                ArrayNode found = JSON.createArrayNode();
                for (JsonNode id : p.path("sourceIds")) {
                    ObjectNode c = a.contacts.get(device + "/" + id.asText());
                    if (c != null && c.has("recoveryObject"))
                        found.add(c.get("recoveryObject"));
                }
                ObjectNode result = JSON.createObjectNode().put("code", 200);
                result.set("contacts", found);
                return rpcResult(r, result);
            }
            case "softDeleteContacts": {
                int n = 0;
                for (JsonNode c : p.path("contacts")) {
                    String id = text(c, "sourceId") != null ? text(c, "sourceId") : text(c, "_id");
                    for (ObjectNode s : a.contacts.values())
                        if (id != null && id.equals(text(s, "sourceId"))) {
                            s.put("softDeleted", true);
                            n++;
                        }
                }
                return rpcResult(r, JSON.createObjectNode().put("code", 200).put("softDeleted", n));
            }
            default:
                return rpcError(r, -32601, "Unknown method " + method);
        }
    }

    // ------------------------------------------------------------------ services

    /** JSON-RPC "auth" of a mail account against the accounts given to addMailAccount. */
    private Reply mailAuth(Req r) {
        JsonNode p = r.body.path("params");
        String host = nz(text(p, "host"));
        String account = empty(text(p, "account")) ? nz(text(p, "email")) : text(p, "account");
        String password = nz(text(p, "password"));
        boolean hostKnown = host.isEmpty();
        ObjectNode result = JSON.createObjectNode();
        for (String[] m : mailAccounts) {
            hostKnown |= m[0].equalsIgnoreCase(host);
            if ((host.isEmpty() || m[0].equalsIgnoreCase(host)) && m[1].equalsIgnoreCase(account) && m[2].equals(password)) {
                result.put("code", 200).put("message", "OK").put("account", m[1]).put("host", m[0]);
                return rpcResult(r, result);
            }
        }
        if (!hostKnown)
            result.put("code", 404).put("message", "Unknown mail server " + host);
        else
            result.put("code", 401).put("message", "Invalid account or password");
        return rpcResult(r, result);
    }

    private static final Pattern PHONE = Pattern.compile("\\+?\\d[\\d\\- ().]{5,}\\d");
    private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");

    /** JSON-RPC "detect": phone numbers and the address found in each calendar task. */
    private Reply detectCalendar(Req r) {
        ArrayNode out = JSON.createArrayNode();
        for (JsonNode t : r.body.path("params").path("tasks")) {
            ObjectNode payload = JSON.createObjectNode();
            String location = nz(text(t, "location"));
            Matcher m = PHONE.matcher(nz(text(t, "title")) + "\n" + nz(text(t, "notes")) + "\n" + location);
            ArrayNode phones = JSON.createArrayNode();
            while (m.find()) {
                String digits = m.group().replaceAll("\\D", "");
                if (digits.length() >= 7 && digits.length() <= 15 && !DATE.matcher(m.group()).find())
                    phones.add(m.group().trim());
            }
            if (phones.size() > 0)
                payload.set("phoneNumber", phones);
            if (!location.trim().isEmpty()) {
                payload.put("address", location.trim());
                // The place of the meeting, and where the user starts from when the app sent it.
                ObjectNode place = payload.putObject("EDOLocation");
                place.put("taskLocationKeyString", location.trim());
                JsonNode p = r.body.path("params");
                if (p.has("taskStartLocationKeyLat") && p.has("taskStartLocationKeyLong")) {
                    place.put("taskStartLocationKeyLat", text(p, "taskStartLocationKeyLat"));
                    place.put("taskStartLocationKeyLong", text(p, "taskStartLocationKeyLong"));
                }
            }
            if (payload.size() > 0) {
                ObjectNode o = out.addObject();
                o.put("taskId", text(t, "taskId"));
                o.set("payload", payload);
            }
        }
        ObjectNode result = JSON.createObjectNode().put("code", 200);
        result.set("tasks", out);
        return rpcResult(r, result);
    }

    /** The server reads no Facebook stream, so it has no do proposals to give. */
    private Reply proposeDos(Req r) {
        ObjectNode o = JSON.createObjectNode();
        o.putArray("genericList");
        return ok(o);
    }

    // ------------------------------------------------------------------ misc reports

    private Reply record(Req r, List<Map<String, Object>> into) {
        Map<String, Object> e = r.body.isObject() ? toMap(r.body) : new LinkedHashMap<>();
        e.put("query", new LinkedHashMap<>(r.query));
        e.put("userAgent", r.ex.getRequestHeaders().getFirst("User-Agent"));
        Account a = auth(r);
        if (a != null)
            e.put("account", a.userName);
        e.put("time", nowSec());
        into.add(e);
        return ok(JSON.createObjectNode().put("code", 0));
    }

    // ------------------------------------------------------------------ web app pages

    private Reply web(Req r) throws IOException {
        String page = r.path.substring("/web".length());
        if (page.startsWith("/images/") && page.endsWith(".png"))
            return new Reply(200, "image/png", EdoStubPages.png(page));
        switch (page) {
            case "/privacy.php":
                return html(EdoStubPages.page("Privacy Policy", EdoStubPages.PRIVACY));
            case "/tos.php":
                return html(EdoStubPages.page("Terms of Service", EdoStubPages.TERMS));
            case "/faq_mobile.php":
                return html(EdoStubPages.faq(r.query.get("type"), r.query.get("isPremium"), r.query.get("appVersion")));
            case "/reset":
            case "/reset/":
                if (!r.method.equals("POST"))
                    return html(EdoStubPages.resetForm(null));
                Account a = accounts.get(key(r.query.get("userName")));
                if (a == null || a.password == null)
                    return html(EdoStubPages.resetForm("No account found for " + r.query.get("userName") + "."));
                if (empty(r.query.get("password")))
                    return html(EdoStubPages.resetForm("Please enter a new password."));
                a.password = r.query.get("password");
                return html(EdoStubPages.page("Password reset", "Your password has been changed."));
            default:
                return error(404, "Unknown page " + page);
        }
    }

    // ------------------------------------------------------------------ request / reply helpers

    private static Req read(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.ex = ex;
        r.method = ex.getRequestMethod();
        r.path = ex.getRequestURI().getPath();
        r.query = form(ex.getRequestURI().getRawQuery());
        String t = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        r.body = JSON.createObjectNode();
        if (t.startsWith("{") || t.startsWith("[")) {
            try {
                r.body = JSON.readTree(t);
            } catch (IOException e) {
                // not JSON: stays empty
            }
        } else if (!t.isEmpty()) {
            r.query.putAll(form(t));
        }
        return r;
    }

    static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty())
            return m;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private boolean signed(Req r) {
        return !empty(r.ex.getRequestHeaders().getFirst("EdoRequestToken"));
    }

    private static void putTask(Account a, String id, ObjectNode task) {
        a.tasks.put(id, task);
        a.taskTimes.put(id, nowSec());
    }

    private static Reply ok(JsonNode o) {
        return new Reply(200, "application/json; charset=UTF-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply error(int status, String message) {
        ObjectNode o = JSON.createObjectNode().put("code", status).put("errorMessage", message);
        Reply r = ok(o);
        r.status = status;
        return r;
    }

    private static Reply unauthorized() {
        return error(401, "Invalid or missing access token");
    }

    private static Reply rpcResult(Req r, JsonNode result) {
        ObjectNode o = JSON.createObjectNode().put("jsonrpc", "2.0");
        o.set("id", r.body.get("id"));
        o.set("result", result);
        return ok(o);
    }

    private static Reply rpcError(Req r, int code, String message) {
        ObjectNode o = JSON.createObjectNode().put("jsonrpc", "2.0");
        o.set("id", r.body.get("id"));
        o.putObject("error").put("code", code).put("message", message);
        return ok(o);
    }

    private static Reply html(String page) {
        return new Reply(200, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static String text(JsonNode n, String field) {
        JsonNode v = n == null ? null : n.get(field);
        return v == null || v.isNull() ? null : v.asText();
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    static String nz(String s) {
        return s == null ? "" : s;
    }

    private static String key(String userName) {
        return nz(userName).toLowerCase(Locale.ROOT);
    }

    private static int intOf(String s) {
        try {
            return Integer.parseInt(nz(s).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static long longOf(String s) {
        try {
            return (long) Double.parseDouble(nz(s).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static long nowSec() {
        return System.currentTimeMillis() / 1000;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> toMap(JsonNode n) {
        Map<String, Object> m = JSON.convertValue(n, LinkedHashMap.class);
        return m == null ? new LinkedHashMap<>() : m;
    }

    private static List<Map<String, Object>> toMaps(Iterable<? extends JsonNode> nodes) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (JsonNode n : nodes)
            l.add(toMap(n));
        return l;
    }
}

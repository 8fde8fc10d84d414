// A stand-in for the MelvoTix backend (the sign-in and account service), used by the tests and the
// start command. It answers the paths that BackendWorker, OAuthManager and HttpWrapper call, from
// state held in memory and computed from what the app sends. It speaks plain HTTP/1.1 on
// 127.0.0.1 itself (one request per connection) because com.sun.net.httpserver rewrites the
// header name "Set-Cookie" to "Set-cookie", and HttpWrapper only reads cookies under the exact name.
package com.melvotix.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opening a listening socket on a free port in start, it hands each accepted connection to a
 * daemon thread whose serve parses the request and calls handle. handle is synchronized on the
 * instance, so every route and state change runs one at a time under the same lock as the seeding
 * methods and the tests. route picks handlers by path segments through is(), and /v1.0/ paths need
 * a bearer token that oauthToken issued. Account calls find their user through the sessionid
 * cookie in me(), which also extends the session. start must run before url or stop.
 */
public class BackendStub {

    /** An account. Profile, implants, devices, OAuth consents and custom apps are kept as JSON. */
    public static class User {
        public final String id;
        public String pin;
        /** name, email, verified_email, text, links, image, admin_capabilities, date_joined. */
        public final JSONObject profile = new JSONObject();
        /** Chip uid (lower-case hex) to {uid, tag, name, scan_action, url, added}. */
        public final Map<String, JSONObject> implants = new LinkedHashMap<>();
        /** App id to {uid, name, date_added, date_last_seen}: the phones this user's app runs on. */
        public final Map<String, JSONObject> devices = new LinkedHashMap<>();
        /** OAuth consent id to {uid, name, date_added, logo}. */
        public final Map<String, JSONObject> consents = new LinkedHashMap<>();
        /** Custom app uid to its JSON as CustomApp reads it. */
        public final Map<String, JSONObject> customApps = new LinkedHashMap<>();
        /** Addresses a verification mail was sent to. */
        public final List<String> verificationEmails = new ArrayList<>();

        User(String id) { this.id = id; }
    }

    /** A TAM1 challenge: for logging in, for adding a chip, or a partner's auth request. */
    public static class Challenge {
        public final int id;
        public final String kind;       // "login", "add" or "auth"
        public final String tam1;       // 10 random bytes, hex
        public final int key;           // 0..3
        public String userId;           // the account it is for ("add", "auth")
        public String deviceId;         // the app id that asked for it ("login", "add")
        public String requestedByName, requestedByLogo, description, challengeMessage;
        public boolean userApp;
        /** Chip uid that answered it with success, or null. */
        public volatile String answeredBy;
        public volatile boolean used, cancelled;

        Challenge(int id, String kind, String tam1, int key) {
            this.id = id; this.kind = kind; this.tam1 = tam1; this.key = key;
        }

        /** The code a link or push carries: version "01", type 'A', key digit, challenge hex. */
        public String authCode() { return "01A" + key + tam1; }

        /** The data of the push message the backend sends for this request (cmd "auth"). */
        public Map<String, String> pushData() {
            Map<String, String> d = new HashMap<>();
            d.put("cmd", "auth");
            d.put("auth", authCode());
            d.put("id", Integer.toString(id));
            d.put("challenge_message", challengeMessage);
            d.put("description", description);
            d.put("requestedByName", requestedByName);
            d.put("requestedByLogo", requestedByLogo);
            d.put("user_app", userApp ? "t" : "f");
            return d;
        }
    }

    static class Session {
        String userId, deviceId;
        long expiresAt;
    }

    // ---- state (read freely by tests; guarded by this) ----
    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<Integer, Challenge> challenges = new LinkedHashMap<>();
    /** Chips that can only be added to an account with this PIN (add-melvotix). */
    public final Map<String, String> addPins = new HashMap<>();
    /** Image bytes by their SHA-1 hex: avatars and consent logos. */
    public final Map<String, byte[]> images = new HashMap<>();
    public final Map<String, byte[]> requestorLogos = new HashMap<>();
    /** FCM token per app id, as registered with action "fcm". */
    public final Map<String, String> fcmTokens = new HashMap<>();
    /** News notifications sent, as the push data the backend would send. */
    public final List<Map<String, String>> notifications = new ArrayList<>();
    /** Chips whose user was deleted through developer/delete_user. */
    public final List<String> deletedChips = new ArrayList<>();
    public final Set<String> accessTokens = new HashSet<>();
    public int sessionLengthSeconds = 300;
    public volatile String lastClientId;
    /** X-CSRFToken header of the last request that sent one. */
    public volatile String lastCsrfToken;
    public volatile int tokenRequests;
    /** Answers with no Content-Length, as a server that sends its body in chunks or gzipped does. */
    public volatile boolean noContentLength;
    /** Paths answered with 400 Bad Request. */
    public final Set<String> badRequests = new HashSet<>();

    private final Map<String, Session> sessions = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextChallengeId = 1;
    private int nextNewsId = 1;
    private ServerSocket serverSocket;
    private Thread acceptor;

    // ---- lifecycle ----
    public void start() throws IOException {
        serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        acceptor = new Thread(new Runnable() {
            @Override public void run() { acceptLoop(); }
        }, "BackendStub");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public String url() { return "http://127.0.0.1:" + serverSocket.getLocalPort(); }

    /**
     * Returns once the acceptor has ended: while it is blocked in accept() the listening socket
     * stays open after close(), and a connection arriving then would still be served.
     */
    public void stop() {
        try { serverSocket.close(); } catch (IOException ignored) { }
        try { acceptor.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    // ---- seeding and reading ----
    public synchronized String addUser(String name, String email, String pin) {
        User u = new User(hex(8));
        u.pin = pin;
        put(u.profile, "name", name);
        put(u.profile, "email", email);
        put(u.profile, "verified_email", false);
        put(u.profile, "text", "");
        put(u.profile, "links", new JSONArray());
        put(u.profile, "image", JSONObject.NULL);
        put(u.profile, "admin_capabilities", new JSONArray());
        put(u.profile, "date_joined", now());
        users.put(u.id, u);
        return u.id;
    }

    public synchronized void enrolChip(String userId, String chipUid) {
        enrol(users.get(userId), chipUid.toLowerCase(), "spark2");
    }

    public synchronized void associateApp(String userId, String appId) {
        addDevice(users.get(userId), appId, null);
    }

    /** The chip answers invalid-pin on add-melvotix until this PIN comes. */
    public synchronized void requirePinForAdd(String chipUid, String pin) {
        addPins.put(chipUid.toLowerCase(), pin);
    }

    public synchronized void setAdmin(String userId, String... capabilities) {
        put(users.get(userId).profile, "admin_capabilities", new JSONArray(java.util.Arrays.asList(capabilities)));
    }

    /** Ends every session of the user: later calls with its cookie answer as logged out. */
    public synchronized void endSessions(String userId) {
        Iterator<Session> it = sessions.values().iterator();
        while (it.hasNext()) if (it.next().userId.equals(userId)) it.remove();
    }

    public synchronized void endAllSessions() { sessions.clear(); }

    public synchronized boolean hasSession(String userId) {
        for (Session s : sessions.values()) if (s.userId.equals(userId) && s.expiresAt > System.currentTimeMillis()) return true;
        return false;
    }

    /** Forgets every OAuth access token: the next /v1.0/ call gets 401. */
    public synchronized void revokeTokens() { accessTokens.clear(); }

    /** A partner's (or, with userApp, a custom app's) auth request for the user's chip. */
    public synchronized Challenge createAuthRequest(String userId, String requesterName, String logoName, boolean userApp) {
        Challenge c = newChallenge("auth");
        c.userId = userId;
        c.requestedByName = requesterName;
        c.requestedByLogo = logoName;
        c.userApp = userApp;
        c.challengeMessage = "Log in to " + requesterName;
        c.description = requesterName + " asks you to confirm it's you";
        return c;
    }

    public synchronized void setRequestorLogo(String name, byte[] image) { requestorLogos.put(name, image); }

    /** Stores image bytes (as /userimage/ serves them) and returns their hash. */
    public synchronized String addImage(byte[] image) {
        String hash = sha1(image);
        images.put(hash, image);
        return hash;
    }

    /** An OAuth token the user granted to a requester; the logo is served under its hash. */
    public synchronized String addOAuthConsent(String userId, String name, byte[] logo) {
        JSONObject c = new JSONObject();
        String uid = hex(8);
        put(c, "uid", uid);
        put(c, "name", name);
        put(c, "date_added", now());
        put(c, "logo", addImage(logo));
        users.get(userId).consents.put(uid, c);
        return uid;
    }

    public synchronized User user(String userId) { return users.get(userId); }

    public synchronized User userForChip(String chipUid) {
        String uid = chipUid.toLowerCase();
        for (User u : users.values()) if (u.implants.containsKey(uid)) return u;
        return null;
    }

    public synchronized Map<String, String> lastNotification() {
        return notifications.isEmpty() ? null : notifications.get(notifications.size() - 1);
    }

    // ---- HTTP plumbing ----
    static class Req {
        String method, path;
        final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        final Map<String, String> cookies = new HashMap<>();
        byte[] body = new byte[0];

        JSONObject json() {
            try {
                String s = new String(body, StandardCharsets.UTF_8).trim();
                return s.isEmpty() ? new JSONObject() : new JSONObject(s);
            } catch (JSONException e) {
                return new JSONObject();
            }
        }
    }

    static class Res {
        int code = 200;
        String type = "application/json";
        byte[] body;
        final List<String[]> headers = new ArrayList<>();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            final Socket s;
            try {
                s = serverSocket.accept();
            } catch (IOException e) {
                return;
            }
            if (serverSocket.isClosed()) {
                try { s.close(); } catch (IOException ignored) { }
                return;
            }
            Thread t = new Thread(new Runnable() {
                @Override public void run() { serve(s); }
            }, "BackendStub-conn");
            t.setDaemon(true);
            t.start();
        }
    }

    private void serve(Socket s) {
        try {
            InputStream in = s.getInputStream();
            Req q = new Req();
            String[] requestLine = readLine(in).split(" ");
            q.method = requestLine[0];
            String target = requestLine.length > 1 ? requestLine[1] : "/";
            q.path = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                if (colon > 0) q.headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
            String length = q.headers.get("Content-Length");
            if (length != null) {
                q.body = new byte[Integer.parseInt(length)];
                int off = 0;
                while (off < q.body.length) {
                    int n = in.read(q.body, off, q.body.length - off);
                    if (n < 0) break;
                    off += n;
                }
            }
            String cookie = q.headers.get("Cookie");
            if (cookie != null) {
                for (String c : cookie.split(";")) {
                    int eq = c.indexOf('=');
                    if (eq > 0) q.cookies.put(c.substring(0, eq).trim(), c.substring(eq + 1).trim());
                }
            }
            Res r;
            try {
                r = handle(q);
            } catch (Exception e) {
                e.printStackTrace();
                r = detail(500, "Stand-in error: " + e);
            }
            StringBuilder head = new StringBuilder();
            head.append("HTTP/1.1 ").append(r.code).append(' ').append(reason(r.code)).append("\r\n");
            head.append("Content-Type: ").append(r.type).append("\r\n");
            if (!noContentLength) head.append("Content-Length: ").append(r.body.length).append("\r\n");
            head.append("Connection: close\r\n");
            for (String[] h : r.headers) head.append(h[0]).append(": ").append(h[1]).append("\r\n");
            head.append("\r\n");
            OutputStream out = s.getOutputStream();
            out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            out.write(r.body);
            out.flush();
        } catch (Exception e) {
            // A client that went away; nothing to answer.
        } finally {
            try { s.close(); } catch (IOException ignored) { }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') if (c != '\r') b.write(c);
        if (c == -1 && b.size() == 0) throw new IOException("closed");
        return new String(b.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private static String reason(int code) {
        switch (code) {
            case 200: return "OK";
            case 302: return "Found";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            default: return "Error";
        }
    }

    // ---- routing ----
    private synchronized Res handle(Req q) throws Exception {
        if (q.headers.containsKey("X-CSRFToken")) lastCsrfToken = q.headers.get("X-CSRFToken");
        String sid = q.cookies.get("sessionid");
        Res r = route(q);
        boolean setsSession = false;
        for (String[] h : r.headers) if (h[0].equals("Set-Cookie") && h[1].startsWith("sessionid=")) setsSession = true;
        if (sid != null && !setsSession && r.code != 401 && session(q) == null) {
            // Tell the app its session is gone.
            r.headers.add(new String[]{"Set-Cookie", "sessionid=deleted; expires=Thu, 01 Jan 1970 00:00:00 GMT; Max-Age=0; Path=/"});
        }
        return r;
    }

    private Res route(Req q) throws Exception {
        if (badRequests.contains(q.path)) return detail(400, "Bad request.");
        String[] p = q.path.substring(1).split("/");
        if (q.path.equals("/openid/token") || q.path.equals("/openid/token/")) return oauthToken(q);
        if (p[0].equals("v1.0")) {
            String auth = q.headers.get("Authorization");
            if (auth == null || !auth.startsWith("Bearer ") || !accessTokens.contains(auth.substring(7)))
                return detail(401, "Authentication credentials were not provided.");
            return api(q, p);
        }
        if (is(p, "set_userimage")) return setUserImage(q);
        if (is(p, "userimage", "*")) return image(images.get(p[1]));
        if (is(p, "requestor_logo", "*")) return image(requestorLogos.get(p[1]));
        if (is(p, "accounts", "profile", "view")) return profilePage(q);
        if (is(p, "accounts", "login")) return html(200, "<html><body><h1>Log in</h1><p>Tap your MelvoTix in the app.</p></body></html>");
        return detail(404, "Not found.");
    }

    private Res api(Req q, String[] p) throws Exception {
        JSONObject in = q.json();
        if (is(p, "v1.0", "token")) return challengeAnswer(newChallenge("login"), in.optString("device_id", null), null);
        if (is(p, "v1.0", "auth", "*")) return answerAuth(p[2].matches("\\d{1,9}") ? Integer.parseInt(p[2]) : -1, in);
        if (is(p, "v1.0", "login_status")) {
            User u = me(q);
            return u == null ? notLoggedIn() : ok("Logged in");
        }
        if (is(p, "v1.0", "chip", "*", "isclaimed")) {
            User u = userForChip(p[2]);
            return ok("Checked", "known", u != null, "uid", u != null ? p[2].toLowerCase() : JSONObject.NULL);
        }
        if (is(p, "v1.0", "chip", "*", "newuser")) return newUser(p[2].toLowerCase(), in);
        if (is(p, "v1.0", "chip", "*", "developer", "delete_user")) {
            User u = userForChip(p[2]);
            if (u == null) return fail("No user has this MelvoTix", "no-user");
            users.remove(u.id);
            endSessions(u.id);
            deletedChips.add(p[2].toLowerCase());
            return ok("Deleted");
        }
        if (is(p, "v1.0", "app", "*", "register-with-pin")) return registerWithPin(p[2], in);
        if (is(p, "v1.0", "app", "*", "register") && in.optString("action").equals("fcm")) {
            fcmTokens.put(p[2], in.optString("token"));
            return ok("FCM token registered");
        }

        // Everything below acts for the logged-in user.
        User u = me(q);
        if (is(p, "v1.0", "user") && q.method.equals("GET"))
            return u == null ? detail(403, "Not logged in.") : json(200, profileOf(u));
        if (u == null) return notLoggedIn();

        if (is(p, "v1.0", "app", "add-melvotix", "token")) {
            Challenge c = newChallenge("add");
            return challengeAnswer(c, in.optString("device_id", null), u.id);
        }
        if (is(p, "v1.0", "app", "add-melvotix")) return addMelvoTix(u, in);
        if (is(p, "v1.0", "app", "customapp")) return customApp(u, in);
        if (is(p, "v1.0", "app", "*", "register")) {
            if (!in.optString("action").equals("app")) return fail("Unknown action", "invalid-action");
            addDevice(u, p[2], in.optString("name", null));
            session(q).deviceId = p[2];
            return ok("App registered");
        }
        if (is(p, "v1.0", "app", "*", "delete")) {
            if (u.devices.remove(p[2]) == null) return fail("No such device", "not-found");
            Session s = session(q);
            if (p[2].equals(s.deviceId)) sessions.remove(q.cookies.get("sessionid"));
            return ok("Device removed");
        }
        if (is(p, "v1.0", "chip", "*", "set_scan_action")) {
            JSONObject implant = u.implants.get(p[2].toLowerCase());
            if (implant == null) return fail("This MelvoTix isn't yours", "not-found");
            Res bad = setScanAction(implant, in.optString("action", null), in.opt("url"));
            return bad != null ? bad : ok("Scan action set");
        }
        if (is(p, "v1.0", "user")) return updateProfile(u, in.optJSONObject("profile"));
        if (is(p, "v1.0", "user", "implants")) {
            JSONArray list = new JSONArray();
            for (JSONObject i : u.implants.values()) list.put(new JSONObject(i.toString()));
            return ok(null, "implants", list);
        }
        if (is(p, "v1.0", "user", "implants", "*")) {
            JSONObject implant = u.implants.get(p[3].toLowerCase());
            if (implant == null) return fail("This MelvoTix isn't yours", "not-found");
            Res bad = setScanAction(implant, in.optString("scan_action", null), in.opt("url"));
            if (bad != null) return bad;
            put(implant, "name", in.isNull("name") || in.optString("name").isEmpty() ? JSONObject.NULL : in.optString("name"));
            return ok("Implant updated");
        }
        if (is(p, "v1.0", "user", "advanced_settings")) {
            return ok(null, "profile", profileOf(u), "devices", values(u.devices), "tokens", values(u.consents),
                    "apps", values(u.customApps));
        }
        if (is(p, "v1.0", "oauthconsent", "*", "delete")) {
            if (u.consents.remove(p[2]) == null) return fail("No such token", "not-found");
            return ok("Token deleted");
        }
        if (is(p, "v1.0", "user", "email_verification")) {
            String email = u.profile.optString("email");
            if (email.isEmpty()) return fail("No email address to verify", "no-email");
            u.verificationEmails.add(email);
            return ok("Verification email sent to " + email);
        }
        if (is(p, "v1.0", "user", "pin")) {
            if (!in.optString("current_pin").equals(u.pin)) return fail("The current PIN is wrong", "invalid-pin");
            if (in.optString("new_pin").isEmpty()) return fail("The new PIN is empty", "invalid-new-pin");
            u.pin = in.optString("new_pin");
            return ok("PIN changed");
        }
        if (is(p, "v1.0", "notification", "send")) return sendNews(u, in);
        return detail(404, "Not found.");
    }

    // ---- handlers ----
    private Res oauthToken(Req q) {
        tokenRequests++;
        String auth = q.headers.get("Authorization");
        String form = "&" + new String(q.body, StandardCharsets.UTF_8).trim() + "&";
        if (auth == null || !auth.startsWith("Basic ")) return json(401, obj("error", "invalid_client"));
        String creds = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
        if (!creds.contains(":") || creds.startsWith(":")) return json(401, obj("error", "invalid_client"));
        if (!form.contains("&grant_type=client_credentials&"))
            return json(400, obj("error", "unsupported_grant_type"));
        lastClientId = creds.substring(0, creds.indexOf(':'));
        String token = hex(16);
        accessTokens.add(token);
        return json(200, obj("access_token", token, "expires_in", 3600));
    }

    private Challenge newChallenge(String kind) {
        Challenge c = new Challenge(nextChallengeId++, kind, hex(10), random.nextInt(4));
        challenges.put(c.id, c);
        return c;
    }

    private Res challengeAnswer(Challenge c, String deviceId, String userId) {
        c.deviceId = deviceId;
        c.userId = userId;
        JSONObject auth = obj("id", c.id, "tam1", c.tam1, "tam1_key", c.key);
        return json(200, obj("success", false, "message", "Authentication required", "auth", auth));
    }

    private Res answerAuth(int id, JSONObject in) {
        Challenge c = challenges.get(id);
        if (c == null) return fail("Unknown auth request", "unknown-auth");
        if (c.used || c.cancelled) return fail("This request was already handled", "already-handled");
        if (in.optBoolean("cancel")) {
            if (in.has("challenge") && !c.tam1.equals(in.optString("challenge")))
                return fail("Challenge doesn't match", "invalid-challenge");
            c.cancelled = true;
            return ok("Cancelled");
        }
        if (c.kind.equals("add")) return fail("This challenge is for adding a MelvoTix", "invalid-auth");
        if (!in.optString("auth_type").equals("tam1") || in.optString("auth_response").isEmpty())
            return fail("Missing TAM1 response", "invalid-auth");
        c.used = true;
        String chip = in.optString("uid").toLowerCase();
        User u = userForChip(chip);
        if (u == null) return fail("No user has this MelvoTix", "no-user");
        if (c.kind.equals("auth")) {
            if (!u.id.equals(c.userId)) return fail("This MelvoTix doesn't belong to the requesting account", "wrong-user");
            c.answeredBy = chip;
            return ok("Authenticated for " + c.requestedByName);
        }
        String appId = in.optString("app_id");
        if (c.deviceId != null && !c.deviceId.equals(appId)) return fail("This challenge was issued to another app", "wrong-app");
        if (!u.devices.containsKey(appId)) return fail("This app isn't associated with the account", "app-not-associated");
        c.answeredBy = chip;
        touch(u.devices.get(appId));
        Res r = ok("Logged in", "token", hex(16), "length_seconds", sessionLengthSeconds, "user_uid", u.id);
        startSession(r, u, appId);
        return r;
    }

    private Res newUser(String chip, JSONObject in) {
        if (userForChip(chip) != null) return detail(400, "This MelvoTix is already claimed.");
        String name = in.optString("name").trim(), pin = in.optString("pin");
        if (name.isEmpty() || pin.isEmpty()) return detail(400, "Name and PIN are required.");
        User u = users.get(addUser(name, in.optString("email"), pin));
        enrol(u, chip, "spark2");
        Res r = ok("User created", "user_uid", u.id);
        startSession(r, u, null);
        return r;
    }

    private Res registerWithPin(String appId, JSONObject in) {
        User u = userForChip(in.optString("chip_uid"));
        if (u == null) return fail("No user has this MelvoTix", "no-user");
        if (!in.optString("pin").equals(u.pin)) return fail("Incorrect PIN", "invalid-pin");
        addDevice(u, appId, in.optString("name", null));
        Res r = ok(u.profile.optString("name"), "user_id", u.id);
        startSession(r, u, appId);
        return r;
    }

    private Res addMelvoTix(User u, JSONObject in) {
        Challenge c = challenges.get(in.optInt("auth_id", -1));
        if (c == null || !c.kind.equals("add") || !u.id.equals(c.userId)) return fail("Unknown auth request", "unknown-auth");
        if (c.used || c.cancelled) return fail("This request was already handled", "already-handled");
        if (in.optString("auth_response").isEmpty()) return fail("Missing TAM1 response", "invalid-auth");
        String chip = in.optString("uid").toLowerCase();
        if (chip.isEmpty()) return fail("Missing chip uid", "invalid-auth");
        User owner = userForChip(chip);
        String pin = addPins.get(chip);
        if (pin == null && owner != null && owner != u) pin = owner.pin;
        if (owner != u && pin != null && !pin.equals(in.optString("pin"))) return fail("A PIN is needed for this MelvoTix", "invalid-pin");
        c.used = true;
        c.answeredBy = chip;
        if (owner != u) {
            if (owner != null) owner.implants.remove(chip);
            enrol(u, chip, in.optString("chip_type", "spark2"));
        }
        return ok("MelvoTix added", "implant-id", chip);
    }

    /** Sets the implant's scan action and URL, or answers why not. */
    private Res setScanAction(JSONObject implant, String action, Object url) {
        if (!"profile".equals(action) && !"private".equals(action) && !"url".equals(action))
            return fail("Unknown scan action", "invalid-action");
        String urlText = url instanceof String ? (String) url : null;
        if (action.equals("url") && (urlText == null || !(urlText.startsWith("http://") || urlText.startsWith("https://"))))
            return fail("A URL scan action needs an http(s) URL", "invalid-url");
        put(implant, "scan_action", action);
        put(implant, "url", urlText == null || urlText.isEmpty() ? JSONObject.NULL : urlText);
        return null;
    }

    private Res updateProfile(User u, JSONObject profile) {
        if (profile == null) return fail("No profile sent", "invalid-profile");
        if (profile.has("name") && profile.optString("name").trim().isEmpty()) return fail("The name is empty", "invalid-name");
        for (String key : new String[]{"name", "email", "text", "links"}) {
            if (!profile.has(key)) continue;
            if (key.equals("email") && !profile.optString(key).equals(u.profile.optString(key))) put(u.profile, "verified_email", false);
            put(u.profile, key, profile.opt(key));
        }
        return ok("Profile updated");
    }

    private Res customApp(User u, JSONObject in) throws JSONException {
        JSONObject app = in.optJSONObject("app");
        if (app == null) return fail("No app sent", "invalid-app");
        String uid = app.optString("uid");
        JSONObject existing = uid.isEmpty() ? null : u.customApps.get(uid);
        if (!uid.isEmpty() && existing == null) return fail("No such app", "not-found");
        if (in.optString("action").equals("delete")) {
            if (existing == null) return fail("No such app", "not-found");
            u.customApps.remove(uid);
            return ok("App deleted");
        }
        if (!in.optString("action").equals("update")) return fail("Unknown action", "invalid-action");
        if (app.optString("name").trim().isEmpty()) return fail("The app needs a name", "invalid-name");
        if (!app.optString("redirect_url").startsWith("https://")) return fail("The redirect URL must use https", "invalid-redirect");
        boolean created = existing == null;
        if (created) {
            existing = obj("uid", hex(8), "client_id", hex(12), "client_secret", hex(24), "date_created", now());
            u.customApps.put(existing.getString("uid"), existing);
        }
        for (String key : new String[]{"name", "description", "challenge_message", "redirect_url", "callback_url"})
            put(existing, key, app.optString(key));
        return ok(created ? "App created" : "App updated", "app", new JSONObject(existing.toString()));
    }

    private Res sendNews(User u, JSONObject in) {
        JSONArray caps = u.profile.optJSONArray("admin_capabilities");
        if (caps == null || !caps.toString().contains("\"send_news_notifications\""))
            return fail("You may not send notifications", "not-permitted");
        if (in.optString("message").trim().isEmpty()) return fail("The message is empty", "invalid-message");
        Map<String, String> d = new HashMap<>();
        d.put("cmd", in.optString("type", "news"));
        d.put("id", Integer.toString(nextNewsId++));
        d.put("title", in.optString("title"));
        d.put("message", in.optString("message"));
        if (!in.isNull("url")) d.put("url", in.optString("url"));
        notifications.add(d);
        return ok("Sent");
    }

    private Res setUserImage(Req q) {
        User u = me(q);
        if (u == null) return detail(403, "Not logged in.");
        String type = q.headers.get("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) return detail(400, "Not multipart.");
        String boundary = "--" + type.substring(b + 9).trim();
        String body = new String(q.body, StandardCharsets.ISO_8859_1);
        for (int at = body.indexOf(boundary); at >= 0; ) {
            int next = body.indexOf("\r\n" + boundary, at + boundary.length());
            if (next < 0) break;
            int headEnd = body.indexOf("\r\n\r\n", at);
            if (headEnd > 0 && headEnd < next && body.substring(at, headEnd).contains("name=\"file\"")) {
                byte[] data = new byte[next - headEnd - 4];
                System.arraycopy(q.body, headEnd + 4, data, 0, data.length);
                String hash = addImage(data);
                put(u.profile, "image", hash);
                return ok("Image stored", "hash", hash);
            }
            at = next + 2;
        }
        return detail(400, "No file part.");
    }

    private Res profilePage(Req q) {
        User u = me(q);
        if (u == null) {
            Res r = html(302, "<html><body>Please log in.</body></html>");
            r.headers.add(new String[]{"Location", "/accounts/login/?next=/accounts/profile/view/"});
            return r;
        }
        StringBuilder h = new StringBuilder("<html><body><h1>").append(esc(u.profile.optString("name"))).append("</h1>");
        h.append("<p class=\"email\">").append(esc(u.profile.optString("email"))).append("</p>");
        h.append("<p class=\"text\">").append(esc(u.profile.optString("text"))).append("</p><ul>");
        JSONArray links = u.profile.optJSONArray("links");
        for (int i = 0; links != null && i < links.length(); i++) h.append("<li>").append(esc(links.optString(i))).append("</li>");
        return html(200, h.append("</ul></body></html>").toString());
    }

    // ---- sessions ----
    private Session session(Req q) {
        String sid = q.cookies.get("sessionid");
        Session s = sid == null ? null : sessions.get(sid);
        if (s == null || !users.containsKey(s.userId)) return null;
        if (s.expiresAt < System.currentTimeMillis()) {
            sessions.remove(sid);
            return null;
        }
        return s;
    }

    /** The logged-in user of the request, whose session is kept alive by it, or null. */
    private User me(Req q) {
        Session s = session(q);
        if (s == null) return null;
        s.expiresAt = System.currentTimeMillis() + sessionLengthSeconds * 1000L;
        if (s.deviceId != null && users.get(s.userId).devices.containsKey(s.deviceId))
            touch(users.get(s.userId).devices.get(s.deviceId));
        return users.get(s.userId);
    }

    private void startSession(Res r, User u, String deviceId) {
        Session s = new Session();
        s.userId = u.id;
        s.deviceId = deviceId;
        s.expiresAt = System.currentTimeMillis() + sessionLengthSeconds * 1000L;
        String sid = hex(16);
        sessions.put(sid, s);
        r.headers.add(new String[]{"Set-Cookie", "sessionid=" + sid + "; Path=/"});
        r.headers.add(new String[]{"Set-Cookie", "csrftoken=" + hex(16) + "; Path=/"});
    }

    // ---- helpers ----
    private void enrol(User u, String chip, String tag) {
        u.implants.put(chip, obj("uid", chip, "tag", tag, "name", JSONObject.NULL, "scan_action", "profile",
                "url", JSONObject.NULL, "added", now()));
    }

    private void addDevice(User u, String appId, String name) {
        for (User other : users.values()) other.devices.remove(appId);
        String date = now();
        u.devices.put(appId, obj("uid", appId, "name", name == null ? JSONObject.NULL : name, "date_added", date,
                "date_last_seen", date));
    }

    private void touch(JSONObject device) { put(device, "date_last_seen", now()); }

    private static JSONArray values(Map<String, JSONObject> map) throws JSONException {
        JSONArray a = new JSONArray();
        for (JSONObject o : map.values()) a.put(new JSONObject(o.toString()));
        return a;
    }

    private JSONObject profileOf(User u) throws JSONException {
        return new JSONObject(u.profile.toString());
    }

    private static boolean is(String[] path, String... pattern) {
        if (path.length != pattern.length) return false;
        for (int i = 0; i < path.length; i++) if (!pattern[i].equals("*") && !pattern[i].equals(path[i])) return false;
        return true;
    }

    private static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) put(o, (String) kv[i], kv[i + 1]);
        return o;
    }

    private static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static Res ok(String message, Object... kv) {
        JSONObject o = obj(kv);
        put(o, "success", true);
        if (message != null) put(o, "message", message);
        return json(200, o);
    }

    private static Res fail(String message, String code) {
        return json(200, obj("success", false, "message", message, "code", code));
    }

    private static Res notLoggedIn() { return fail("Not logged in", "not-logged-in"); }

    private static Res detail(int code, String detail) { return json(code, obj("detail", detail)); }

    private static Res json(int code, JSONObject o) {
        Res r = new Res();
        r.code = code;
        r.body = o.toString().getBytes(StandardCharsets.UTF_8);
        return r;
    }

    private static Res html(int code, String html) {
        Res r = new Res();
        r.code = code;
        r.type = "text/html; charset=utf-8";
        r.body = html.getBytes(StandardCharsets.UTF_8);
        return r;
    }

    private static Res image(byte[] bytes) {
        if (bytes == null) return detail(404, "Not found.");
        Res r = new Res();
        r.type = "application/octet-stream";
        r.body = bytes;
        return r;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return toHex(b);
    }

    private static String toHex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x & 0xff));
        return s.toString();
    }

    private static String sha1(byte[] data) {
        try {
            return toHex(MessageDigest.getInstance("SHA-1").digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }
}

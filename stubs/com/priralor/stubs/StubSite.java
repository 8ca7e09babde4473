/*
 * Stand-in for the PriraLor site at https://priralor.example, which can't be reached here. It
 * serves, on this machine, the endpoints the app calls: password accounts with cookie sessions,
 * Google's sign-in (not rebuilt: its start page signs in one stand-in Google account and hands a
 * one-time code back to the app), the plan of an account (always the free, unpaid plan), the
 * public ad settings, stored health uploads, the latest Android version, and plain pages. The app's
 * URLs stay as they are: the JVM's hosts file points priralor.example at 127.0.0.1, and the key
 * made by the build (system property stub.site.keystore) is trusted by the tests.
 */
package com.priralor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves the site's endpoints over HTTPS from one handler that picks a branch by method and path.
 * Accounts, sessions and one-time Google handoff codes live in memory maps, keyed by lowercased
 * email, session token and code. Each sign-in stores a fresh random token and sets it as a cookie,
 * and later requests find their account through that cookie. A handoff code is removed when it is
 * redeemed, so it works at most once. Each request is recorded before it is handled, so tests can
 * read that list and the uploaded health days.
 */
public final class StubSite implements AutoCloseable {
    private static final String SESSION_COOKIE = "priralor_session";
    private static final long HANDOFF_LIFETIME_MS = 5 * 60_000L;

    private final HttpsServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, Account> sessions = new ConcurrentHashMap<>();
    private final Map<String, Handoff> handoffs = new ConcurrentHashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private volatile long latestVersionCode = 1;
    private volatile String latestVersionName = "1.0";

    private static final class Account {
        final String uid;
        final String name;
        final String email;
        final String provider;
        final String passwordHash;
        final Map<String, JSONObject> healthDays = new ConcurrentHashMap<>();

        Account(String uid, String name, String email, String provider, String passwordHash) {
            this.uid = uid;
            this.name = name;
            this.email = email;
            this.provider = provider;
            this.passwordHash = passwordHash;
        }

        JSONObject toJson() throws JSONException {
            return new JSONObject().put("uid", uid).put("name", name).put("email", email).put("provider", provider);
        }
    }

    private static final class Handoff {
        final Account account;
        final long expiresAt;

        Handoff(Account account, long expiresAt) {
            this.account = account;
            this.expiresAt = expiresAt;
        }
    }

    /** Starts serving HTTPS on 127.0.0.1 at the given port (443 for the app's URLs). */
    public StubSite(int port) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("stub.site.keystore"))) {
            keyStore.load(input, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        new StubSite(args.length > 0 ? Integer.parseInt(args[0]) : 443);
        System.out.println("The stand-in PriraLor site is serving https://priralor.example/");
    }

    public void setLatestVersion(long versionCode, String versionName) {
        latestVersionCode = versionCode;
        latestVersionName = versionName;
    }

    /** Each request received, as "METHOD /path". */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** The health days uploaded for the account with this email, by date. */
    public Map<String, JSONObject> healthUploads(String email) {
        Account account = accounts.get(email.toLowerCase());
        return account == null ? Collections.emptyMap() : account.healthDays;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        requests.add(method + " " + path);
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Account session = sessions.get(cookie(exchange));
            if ("GET".equals(method) && "/api/android/version".equals(path)) {
                send(exchange, 200, new JSONObject().put("versionCode", latestVersionCode).put("versionName", latestVersionName));
            } else if ("POST".equals(method) && "/api/auth/password/register".equals(path)) {
                register(exchange, new JSONObject(body));
            } else if ("POST".equals(method) && "/api/auth/password/login".equals(path)) {
                JSONObject request = new JSONObject(body);
                Account account = accounts.get(request.optString("email").trim().toLowerCase());
                if (account == null || account.passwordHash == null
                        || !account.passwordHash.equals(hash(request.optString("password")))) {
                    error(exchange, 401, "Incorrect email or password.");
                } else {
                    signIn(exchange, 200, account);
                }
            } else if ("GET".equals(method) && "/api/auth/google/start".equals(path)) {
                startGoogleSignIn(exchange);
            } else if ("POST".equals(method) && "/api/auth/mobile/session".equals(path)) {
                Handoff handoff = handoffs.remove(new JSONObject(body).optString("handoff"));
                if (handoff == null || handoff.expiresAt < System.currentTimeMillis()) {
                    error(exchange, 400, "This Google sign-in has expired. Please try again.");
                } else {
                    signIn(exchange, 200, handoff.account);
                }
            } else if ("GET".equals(method) && "/api/monetization/status".equals(path)) {
                if (session == null) {
                    error(exchange, 401, "Sign in to see your plan.");
                } else {
                    send(exchange, 200, new JSONObject().put("plan", "free").put("entitlementActive", false)
                            .put("adsEnabled", true).put("rewardedAdsEnabled", true));
                }
            } else if ("GET".equals(method) && "/api/monetization/ads/config".equals(path)) {
                send(exchange, 200, new JSONObject().put("adsEnabled", true));
            } else if ("POST".equals(method) && "/api/auth/health-sync".equals(path)) {
                JSONObject day = new JSONObject(body);
                if (session == null) {
                    error(exchange, 401, "Sign in to sync health data.");
                } else if (!day.optString("date").matches("\\d{4}-\\d{2}-\\d{2}")) {
                    error(exchange, 400, "A health day needs its date.");
                } else {
                    session.healthDays.put(day.getString("date"), day);
                    send(exchange, 200, new JSONObject().put("ok", true));
                }
            } else if ("GET".equals(method) && !path.startsWith("/api/")) {
                byte[] page = ("<!DOCTYPE html><html><head><title>PriraLor</title></head><body><h1>PriraLor</h1>"
                        + "<p>" + path + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                exchange.sendResponseHeaders(200, page.length);
                try (OutputStream output = exchange.getResponseBody()) {
                    output.write(page);
                }
            } else {
                error(exchange, 404, "Not found.");
            }
        } catch (JSONException error) {
            error(exchange, 400, "The request body is not valid JSON.");
        } finally {
            exchange.close();
        }
    }

    private void register(HttpExchange exchange, JSONObject request) throws IOException, JSONException {
        String name = request.optString("name").trim();
        String email = request.optString("email").trim().toLowerCase();
        String password = request.optString("password");
        if (name.isEmpty() || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            error(exchange, 400, "Enter your name and a valid email address.");
        } else if (password.length() < 8) {
            error(exchange, 400, "Use a password of at least 8 characters.");
        } else {
            Account account = new Account("u_" + token(12), name, email, "password", hash(password));
            if (accounts.putIfAbsent(email, account) != null) {
                error(exchange, 409, "An account with this email already exists.");
            } else {
                signIn(exchange, 201, account);
            }
        }
    }

    /** Google's own page is not rebuilt: one stand-in Google account signs in at once. */
    private void startGoogleSignIn(HttpExchange exchange) throws IOException, JSONException {
        if (!"returnTo=android".equals(exchange.getRequestURI().getQuery())) {
            error(exchange, 400, "Unknown sign-in return.");
            return;
        }
        Account account = accounts.computeIfAbsent("google.user@priralor.example",
                email -> new Account("g_" + token(12), "Google User", email, "google", null));
        String code = token(36);
        handoffs.put(code, new Handoff(account, System.currentTimeMillis() + HANDOFF_LIFETIME_MS));
        exchange.getResponseHeaders().set("Location", "priralor://google-auth?handoff=" + code);
        exchange.sendResponseHeaders(302, -1);
    }

    private void signIn(HttpExchange exchange, int status, Account account) throws IOException, JSONException {
        String session = token(32);
        sessions.put(session, account);
        exchange.getResponseHeaders().set("Set-Cookie",
                SESSION_COOKIE + "=" + session + "; Path=/; Secure; HttpOnly; SameSite=Lax");
        send(exchange, status, new JSONObject().put("user", account.toJson()));
    }

    private static String cookie(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Cookie");
        if (header == null) return "";
        for (String part : header.split(";")) {
            String[] pair = part.trim().split("=", 2);
            if (pair.length == 2 && SESSION_COOKIE.equals(pair[0])) return pair[1];
        }
        return "";
    }

    private String token(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    private static String hash(String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest);
        } catch (java.security.NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }

    private static void error(HttpExchange exchange, int status, String message) throws IOException {
        try {
            send(exchange, status, new JSONObject().put("error", message));
        } catch (JSONException error) {
            throw new IOException(error);
        }
    }

    private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }
}

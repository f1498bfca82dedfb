package com.alvovan.sdk.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * Stand-in for every server the SDK names, which cannot be had here: the game's account server,
 * the billing server, the news site (WordPress REST), the helpdesk and the countries API. One
 * HttpServer on 127.0.0.1 answers all their paths from the state below; the SDK reaches it through
 * the "pdg.server" setting. The codes it would send by SMS or mail are printed and kept in codes.
 */
public class StubServer {

    /** One account; a guest has a uuid until it is bound. */
    public static class Account {
        public int id;
        public String email = "", country = "", phone = "", password = "", name = "", birthday = "", uuid = "";
        public final Map<String, String> providers = new LinkedHashMap<>();
        boolean fresh = true;
    }

    /** A code sent to "to", waiting to be entered. */
    public static class Verification {
        String kind, to, code, country, password;
        Account account;
        boolean verified;
    }

    public final List<Account> accounts = new ArrayList<>();
    public final Map<String, Account> tokens = new HashMap<>();
    public final Map<String, String> codes = new HashMap<>();
    public final List<Map<String, String>> orders = new ArrayList<>();
    public final List<Map<String, String>> tickets = new ArrayList<>();
    public final Map<String, Verification> verifications = new HashMap<>();
    final Random random = new Random();

    /** The news site's categories and posts, from news.json. */
    public JSONObject news;

    HttpServer server;
    String base;

    /** Starts on a free port and returns its address, e.g. http://127.0.0.1:41234. */
    public String start() throws Exception {
        news = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/news.json")), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "{\"message\":\"Server Error\"}");
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        return base;
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized Account account(String email) {
        for (Account a : accounts) if (a.email.equals(email)) return a;
        return null;
    }

    synchronized void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        Map<String, String> p = form(ex.getRequestURI().getRawQuery());
        if (ex.getRequestMethod().equals("POST")) {
            p.putAll(form(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
        }
        String method = p.containsKey("_method") ? p.get("_method") : ex.getRequestMethod().toLowerCase();
        System.out.println("[stub server] " + method + " " + path + " " + p.keySet());

        if (path.equals("/oauth/token")) {
            if ("client_credentials".equals(p.get("grant_type"))) {
                // Any client_credentials request gets a token, whatever client id and secret it
                // sends. The answer also lacks the token_type that OAuth 2.0 (RFC 6749) requires,
                // and it gives expires_in as a string where the RFC asks for a JSON number.
                send(ex, 200, new JSONObject().put("access_token", token()).put("expires_in", "31536000").toString());
                return;
            }
            Account a = account(p.get("username"));
            loginOr401(ex, a != null && a.password.equals(p.get("password")) ? a : null);
        } else if (path.equals("/api/user/guest")) {
            Account a = newAccount();
            a.uuid = UUID.randomUUID().toString();
            send(ex, 200, new JSONObject().put("uuid", a.uuid).put("id", String.valueOf(a.id)).toString());
        } else if (path.equals("/api/login/guest")) {
            String payload = p.getOrDefault("token", "").split("\\.")[0];
            String uuid = new JSONObject(new String(Base64.getMimeDecoder().decode(payload), StandardCharsets.UTF_8)).getString("uuid");
            Account found = null;
            for (Account a : accounts) if (!a.uuid.isEmpty() && a.uuid.equals(uuid)) found = a;
            loginOr401(ex, found);
        } else if (path.equals("/api/user")) {
            if (invalid(ex, p, "email", account(p.get("email")) != null)) return;
            Account a = newAccount();
            a.email = p.get("email");
            a.password = p.get("password");
            send(ex, 200, verification("register-email", a.email, a).toString());
        } else if (path.equals("/api/user/phone")) {
            if (invalid(ex, p, "phone", byPhone(p.get("country"), p.get("phone")) != null)) return;
            Account a = new Account();
            a.country = p.get("country");
            a.phone = p.get("phone");
            a.password = p.get("password");
            send(ex, 200, verification("register-phone", a.phone, a).toString());
        } else if (path.equals("/api/login/phone")) {
            Account a = byPhone(p.get("country"), p.get("phone"));
            loginOr401(ex, a != null && a.password.equals(p.get("password")) ? a : null);
        } else if (path.equals("/api/login/facebook") || path.equals("/api/login/google")) {
            String provider = path.substring(path.lastIndexOf('/') + 1);
            Account a = byProvider(provider, p.get("token"));
            if (a == null) {
                a = newAccount();
                a.providers.put(provider, p.get("token"));
            }
            loginOr401(ex, a);
        } else if (path.equals("/api/verify")) {
            Verification v = verifications.get(p.get("token"));
            if (v == null) {
                send(ex, 422, error("token", "The verification token is invalid."));
            } else if (method.equals("delete")) {
                verifications.remove(p.get("token"));
                send(ex, 200, "{}");
            } else if (!v.code.equals(p.get("code"))) {
                send(ex, 422, error("code", "The verification code is invalid."));
            } else {
                v.verified = true;
                // A reset keeps its token for the new password; the others are done.
                if (!v.kind.equals("reset-phone")) verifications.remove(p.get("token"));
                if (v.kind.equals("register-phone")) {
                    add(v.account);
                } else if (v.kind.equals("bind-phone")) {
                    v.account.country = v.country;
                    v.account.phone = v.to;
                    v.account.password = v.password;
                    v.account.uuid = "";
                }
                send(ex, 200, "{\"message\":\"Verified.\"}");
            }
        } else if (path.equals("/api/verify/resend")) {
            Verification v = verifications.remove(p.get("token"));
            if (v == null) send(ex, 422, error("token", "The verification token is invalid."));
            else {
                JSONObject data = verification(v.kind, v.to, v.account);
                Verification renewed = verifications.get(data.getString("token"));
                renewed.country = v.country;
                renewed.password = v.password;
                send(ex, 200, data.toString());
            }
        } else if (path.equals("/api/password")) {
            Account a = account(p.get("email"));
            if (a == null || a.email.isEmpty()) send(ex, 422, error("email", "We can't find a user with that e-mail address."));
            else send(ex, 200, verification("reset-email", a.email, a).toString());
        } else if (path.equals("/api/password/phone")) {
            if (method.equals("patch")) {
                Verification v = verifications.get(p.get("token"));
                if (v == null || !v.verified) send(ex, 422, error("token", "The verification token is invalid."));
                else if (invalid(ex, p, "password", false)) return;
                else {
                    v.account.password = p.get("password");
                    verifications.remove(p.get("token"));
                    send(ex, 200, "{\"message\":\"Password changed.\"}");
                }
                return;
            }
            Account a = byPhone(p.get("country"), p.get("phone"));
            if (a == null) send(ex, 422, error("phone", "We can't find a user with that phone number."));
            else send(ex, 200, verification("reset-phone", a.phone, a).toString());
        } else if (path.startsWith("/api/me")) {
            me(ex, path, method, p);
        } else if (path.startsWith("/api/iap/")) {
            p.put("path", path);
            orders.add(p);
            send(ex, 200, "{\"status\":" + (byId(p.get("account")) != null ? 1 : 0) + "}");
        } else if (path.startsWith("/wp-json/wp/v2/")) {
            news(ex, path, p);
        } else if (path.equals("/media/placeholder.png")) {
            sendBytes(ex, 200, "image/png", Files.readAllBytes(Paths.get("stubs/server/placeholder.png")));
        } else if (path.equals("/shareapi/postTicket.php")) {
            tickets.add(p);
            send(ex, 200, "{\"status\":\"success\"}");
        } else if (path.equals("/rest/v2/all")) {
            // Answers with the app's own bundled country.json, read from disk, not the live REST
            // Countries data. It ignores query parameters such as fields, which the public API
            // uses to trim each entry.
            send(ex, 200, new String(Files.readAllBytes(Paths.get("src/main/assets/country.json")), StandardCharsets.UTF_8));
        } else {
            send(ex, 404, "{\"message\":\"Not Found.\"}");
        }
    }

    void me(HttpExchange ex, String path, String method, Map<String, String> p) throws Exception {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Account a = auth == null ? null : tokens.get(auth.replace("Bearer ", ""));
        if (a == null) {
            send(ex, 401, "{\"message\":\"Unauthenticated.\"}");
        } else if (path.equals("/api/me") && method.equals("get")) {
            JSONObject user = user(a);
            a.fresh = false;
            send(ex, 200, user.toString());
        } else if (path.equals("/api/me")) {
            if (p.containsKey("name")) a.name = p.get("name");
            if (p.containsKey("birthday")) a.birthday = p.get("birthday");
            send(ex, 200, user(a).toString());
        } else if (path.equals("/api/me/email")) {
            Account other = account(p.get("email"));
            if (invalid(ex, p, "email", other != null && other != a)) return;
            a.email = p.get("email");
            if (method.equals("patch")) {
                send(ex, 200, user(a).toString());
            } else {
                a.password = p.get("password");
                a.uuid = "";
                send(ex, 200, verification("bind-email", a.email, a).toString());
            }
        } else if (path.equals("/api/me/phone")) {
            if (invalid(ex, p, "phone", byPhone(p.get("country"), p.get("phone")) != null)) return;
            JSONObject data = verification("bind-phone", p.get("phone"), a);
            Verification v = verifications.get(data.getString("token"));
            v.country = p.get("country");
            v.password = p.get("password");
            send(ex, 200, data.toString());
        } else {
            String provider = path.substring(path.lastIndexOf('/') + 1);
            if (method.equals("delete")) {
                a.providers.remove(provider);
            } else if (byProvider(provider, p.get("token")) != null) {
                send(ex, 422, error("token", "This " + provider + " account is already bound."));
                return;
            } else {
                a.providers.put(provider, p.get("token"));
                a.uuid = "";
            }
            send(ex, 200, user(a).toString());
        }
    }

    void news(HttpExchange ex, String path, Map<String, String> p) throws Exception {
        JSONArray posts = news.getJSONArray("posts");
        JSONArray out = new JSONArray();
        if (path.startsWith("/wp-json/wp/v2/categories")) {
            // Every path starting with categories returns the whole list from news.json, even one
            // naming a single id, and all query parameters are ignored. WordPress returns one term
            // object for /categories/<id> and pages its lists at 10 items by default.
            out = news.getJSONArray("categories");
        } else if (path.equals("/wp-json/wp/v2/media")) {
            // WordPress lists media library items and honours include and paging. Here each post
            // whose featured_media is not "0" yields one item, parameters are ignored, and every
            // item's full-size source_url points at the local placeholder.png.
            for (int i = 0; i < posts.length(); i++) {
                String id = posts.getJSONObject(i).getString("featured_media");
                if (id.equals("0")) continue;
                out.put(new JSONObject().put("id", id).put("media_details", new JSONObject().put("sizes",
                        new JSONObject().put("full", new JSONObject().put("source_url", base + "/media/placeholder.png")))));
            }
        } else {
            // WordPress filters posts by category term ids and returns all published posts, 10 per
            // page, when categories is absent. Here a missing parameter becomes [""] and so
            // matches only posts with an empty category, and page and per_page are ignored.
            List<String> wanted = java.util.Arrays.asList(p.getOrDefault("categories", "").split(","));
            for (int i = 0; i < posts.length(); i++) {
                JSONObject post = posts.getJSONObject(i);
                if (!wanted.contains(post.getString("category"))) continue;
                // WordPress gives featured_media as an integer and the category ids as a
                // categories array. Here featured_media is the string from news.json, and no
                // categories field is sent.
                out.put(new JSONObject().put("id", post.getInt("id")).put("link", post.getString("link"))
                        .put("title", new JSONObject().put("rendered", post.getString("title")))
                        .put("content", new JSONObject().put("rendered", post.getString("content")))
                        .put("featured_media", post.getString("featured_media")));
            }
        }
        send(ex, 200, out.toString());
    }

    Account newAccount() {
        Account a = new Account();
        add(a);
        return a;
    }

    public void add(Account a) {
        a.id = 1000 + accounts.size() + 1;
        accounts.add(a);
    }

    Account byId(String id) {
        for (Account a : accounts) if (String.valueOf(a.id).equals(id)) return a;
        return null;
    }

    Account byPhone(String country, String phone) {
        for (Account a : accounts) if (a.country.equals(country) && a.phone.equals(phone)) return a;
        return null;
    }

    Account byProvider(String provider, String identity) {
        for (Account a : accounts) if (identity != null && identity.equals(a.providers.get(provider))) return a;
        return null;
    }

    /** 422 when a field is empty, the confirmation differs, or the value is taken. */
    boolean invalid(HttpExchange ex, Map<String, String> p, String field, boolean taken) throws Exception {
        String message = null;
        if (p.getOrDefault(field, "").isEmpty()) message = "The " + field + " field is required.";
        else if (p.containsKey("password_confirmation") && !p.get("password_confirmation").equals(p.get("password")))
            message = "The password confirmation does not match.";
        else if (taken) message = "The " + field + " has already been taken.";
        if (message != null) send(ex, 422, error(field, message));
        return message != null;
    }

    void loginOr401(HttpExchange ex, Account a) throws Exception {
        if (a == null) {
            send(ex, 401, "{\"message\":\"The user credentials were incorrect.\"}");
            return;
        }
        String token = token();
        tokens.put(token, a);
        // Password, guest, phone and social logins answer alike: there is no token_type, and
        // expires_in is a string rather than the number RFC 6749 asks for.
        send(ex, 200, new JSONObject().put("access_token", token).put("refresh_token", token())
                .put("expires_in", "31536000").toString());
    }

    JSONObject verification(String kind, String to, Account account) throws JSONException {
        Verification v = new Verification();
        v.kind = kind;
        v.to = to;
        v.account = account;
        v.code = String.format("%04d", random.nextInt(10000));
        String token = token();
        verifications.put(token, v);
        codes.put(to, v.code);
        System.out.println("[stub server] code for " + to + ": " + v.code);
        return new JSONObject().put("to", to).put("token", token).put("expired_in", "300");
    }

    JSONObject user(Account a) throws JSONException {
        JSONArray providers = new JSONArray();
        for (Map.Entry<String, String> e : a.providers.entrySet()) {
            providers.put(new JSONObject().put("provider", e.getKey())
                    .put("email", e.getValue() + "@" + e.getKey() + ".example").put("auth_id", e.getValue()));
        }
        return new JSONObject().put("id", String.valueOf(a.id)).put("username", a.email).put("email", a.email)
                .put("name", a.name).put("surname", "").put("gender", "").put("photo", "")
                .put("birthday", a.birthday).put("phone_code", a.country).put("phone_number", a.phone)
                .put("verified", "1").put("uuid", a.uuid).put("providers", providers).put("account", a.fresh);
    }

    static String error(String field, String message) throws JSONException {
        return new JSONObject().put("message", "The given data was invalid.")
                .put("errors", new JSONObject().put(field, new JSONArray().put(message))).toString();
    }

    static String token() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    static Map<String, String> form(String raw) throws UnsupportedEncodingException {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            map.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    static void send(HttpExchange ex, int code, String json) throws IOException {
        sendBytes(ex, code, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    static void sendBytes(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}

/*
 * StubServer: a stand-in for the app's backend (https://www.app.example/api/v1/NAME.php), which
 * cannot be had, and for WeChat's sign-in service (api.weixin.qq.com/sns/...), for the tests and
 * the start command. It is written from what the app sends and reads: it keeps everything in
 * memory (Store), answers from what it holds, and checks user_id/access_token where the app sends
 * them. Replies use the app's envelope {"code":0,"msg":"...","data":...}; a non-zero code is an
 * error with a msg. Only the JDK's HttpServer and Gson are used; it listens on 127.0.0.1 only.
 *
 *   /api/v1/NAME.php   app endpoints (table in Api.install; add one method per endpoint)
 *   /sns/...           WeChat sign-in stand-in (WeChat.install), plain WeChat-style JSON
 *   /im/...            the chat's media upload and its files (Chat)
 *   /oauth/2.0/token   Baidu AI token stand-in (VoiceCards.install), plain JSON
 *   /_test/...         debug routes for tests (last SMS code, config changes, notifications)
 *   /files/NAME/...    files the app downloads (the word dictionaries: Dict; album covers and
 *                      the cards' audio: Cards)
 *   /files/NAME        files the app uploaded (multipart parts with a filename), as they came
 */
package com.zalnera.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubServer {
    public static final String DEMO_PHONE = "13800138000";
    public static final String DEMO_PASSWORD = "123456";
    public static final String DEMO_USER_ID = "10001";
    /** A session the demo account holds from the start (tests may put it in "user_info" prefs). */
    public static final String DEMO_TOKEN = "demo5e5510n0000000000000000000001";

    /** One endpoint: returns the reply's data (any Gson-serialisable value) or throws ApiError. */
    @FunctionalInterface
    public interface Endpoint { Object handle(Req r) throws ApiError; }

    /** An error reply: {"code":code,"msg":msg} (for /sns: {"errcode":code,"errmsg":msg}). */
    public static final class ApiError extends Exception {
        private static final long serialVersionUID = 1L;
        public final int code;

        public ApiError(int code, String msg) { super(msg); this.code = code; }
    }

    /** One request: its endpoint name and its parameters (query string and form body joined). */
    public static final class Req {
        public final String method, name;
        public final Map<String, String> params;
        /** Multipart parts that carried a file, by field name. */
        public final Map<String, Upload> files;
        /** "http://127.0.0.1:PORT/", the base of the links to stored files. */
        public final String root;
        final Store store;

        Req(String method, String name, Map<String, String> params, Map<String, Upload> files, String root, Store store) {
            this.method = method; this.name = name; this.params = params; this.files = files; this.root = root;
            this.store = store;
        }

        public String str(String k) { return params.get(k); }
        public String str(String k, String def) { return params.getOrDefault(k, def); }
        /** The parameter, or ApiError(1, "missing k") when absent or empty. */
        public String need(String k) throws ApiError {
            String v = params.get(k);
            if (v == null || v.isEmpty()) throw new ApiError(1, "missing " + k);
            return v;
        }

        public long num(String k, long def) {
            try { return Long.parseLong(params.get(k).trim()); } catch (RuntimeException e) { return def; }
        }

        /** The signed-in user named by user_id + access_token, or ApiError(20000). */
        public Store.User user() throws ApiError { return store.session(str("user_id"), str("access_token")); }
    }

    /** An uploaded file: its name as sent, content type and bytes. */
    public static final class Upload {
        public final String filename, type;
        public final byte[] data;

        public Upload(String filename, String type, byte[] data) { this.filename = filename; this.type = type; this.data = data; }
    }

    /** A reply sent as it is, without the {"code","msg","data"} envelope. */
    public static final class Raw extends LinkedHashMap<String, Object> {
        private static final long serialVersionUID = 1L;
    }

    /** Data with the "info" map that some replies carry beside it. */
    public static final class WithInfo {
        final Object data;
        final Map<String, Object> info;

        public WithInfo(Object data, Map<String, Object> info) { this.data = data; this.info = info; }
    }

    /** A LinkedHashMap from key, value, key, value ... */
    public static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer http;
    private final ExecutorService pool;
    private final Store store = new Store();
    private final Chat chat;
    private final Map<String, Endpoint> api = new LinkedHashMap<>();
    private final Map<String, Endpoint> sns = new LinkedHashMap<>();
    private final Map<String, Endpoint> oauth = new LinkedHashMap<>();
    private final Map<String, Endpoint> test = new LinkedHashMap<>();
    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    private final Set<String> failing = Collections.synchronizedSet(new HashSet<>());
    /** Log each call to stderr (main turns it on). Unknown endpoints are always logged. */
    public volatile boolean verbose;

    private StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        Api.install(this, store);
        WeChat.install(this, store);
        chat = Chat.install(this, store);
        http.createContext("/im/api/upload.php", ex -> chat.upload(ex, rootUrl()));
        http.createContext("/im/files/", chat::file);
        http.createContext("/api/v1/", ex -> serve(ex, api, "/api/v1/", true));
        http.createContext("/sns/", ex -> serve(ex, sns, "/sns/", false));
        http.createContext("/oauth/", ex -> serve(ex, oauth, "/oauth/", false));
        http.createContext("/_test/", ex -> serve(ex, test, "/_test/", true));
        http.createContext("/files/", this::serveFile);
        http.createContext("/", ex -> reply(ex, 404, Map.of("code", 404, "msg", "no such path")));
    }

    /** Starts a server on 127.0.0.1:port (0 = any free port), seeded with the demo data. */
    public static StubServer start(int port) {
        try {
            StubServer s = new StubServer(port);
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() { return http.getAddress().getPort(); }
    /** The app's API base, e.g. "http://127.0.0.1:8765/api/v1/" (apiUrl = base + NAME + ".php"). */
    public String baseUrl() { return rootUrl() + "api/v1/"; }
    /** "http://127.0.0.1:PORT/": stands for https://api.weixin.qq.com/ too (paths /sns/...). */
    public String rootUrl() { return "http://127.0.0.1:" + port() + "/"; }
    public void stop() { http.stop(0); pool.shutdownNow(); }
    /** The in-memory data, for tests that want to look at or change it directly. */
    public Store store() { return store; }
    /** The chat's state: blocks, replies, feedback and uploads. */
    public Chat chat() { return chat; }
    /** Names of the calls served so far, e.g. "api/v1/user_login", "sns/userinfo". */
    public List<String> calls() { synchronized (calls) { return new ArrayList<>(calls); } }
    /** The next call of app endpoint NAME fails with HTTP 500, as a broken server or network would. */
    public void failNext(String name) { failing.add(name); }
    /** Adds or replaces an app endpoint NAME (served at /api/v1/NAME.php). */
    public void api(String name, Endpoint e) { api.put(name, e); }
    /** Adds a WeChat stand-in route (served at /sns/PATH). */
    public void sns(String path, Endpoint e) { sns.put(path, e); }
    /** Adds a Baidu AI stand-in route (served at /oauth/PATH, e.g. 2.0/token). */
    public void oauth(String path, Endpoint e) { oauth.put(path, e); }
    /** Serves files under /files/NAME/: the handler gets the rest of the path (null when unknown). */
    public void files(String name, java.util.function.Function<String, byte[]> handler) {
        http.createContext("/files/" + name + "/", ex -> {
            byte[] bytes;
            synchronized (store) {
                bytes = handler.apply(ex.getRequestURI().getPath().substring(("/files/" + name + "/").length()));
            }
            ex.sendResponseHeaders(bytes == null ? 404 : 200, bytes == null ? -1 : bytes.length);
            if (bytes != null) ex.getResponseBody().write(bytes);
            ex.close();
        });
    }
    /** Adds a debug route (served at /_test/NAME). */
    public void test(String name, Endpoint e) { test.put(name, e); }

    private void serve(HttpExchange ex, Map<String, Endpoint> table, String prefix, boolean envelope)
            throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(prefix.length());
            String name = path.endsWith(".php") ? path.substring(0, path.length() - 4) : path;
            Endpoint e = table.get(name);
            String where = prefix.substring(1) + name;
            if (e == null) {
                System.err.println("[stub] no endpoint: " + ex.getRequestMethod() + " " + where);
                reply(ex, 404, Map.of("code", 404, "msg", "unknown endpoint " + name));
                return;
            }
            Map<String, String> params = new LinkedHashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, Upload> files = new LinkedHashMap<>();
            if (body.length > 0 && (type == null || type.contains("x-www-form-urlencoded"))) {
                parseForm(new String(body, StandardCharsets.UTF_8), params);
            } else if (body.length > 0 && type.contains("multipart/form-data")) {
                parseMultipart(type, body, params, files);
            }
            calls.add(where);
            if (table == api && failing.remove(name)) throw new IllegalStateException("failing " + name);
            Map<String, Object> out = new LinkedHashMap<>();
            try {
                Object data;
                synchronized (store) {
                    data = e.handle(new Req(ex.getRequestMethod(), name, params, files, rootUrl(), store));
                }
                @SuppressWarnings("unchecked")
                Map<String, Object> plain = data instanceof WithInfo
                        ? map("code", 0, "msg", "ok", "data", ((WithInfo) data).data, "info", ((WithInfo) data).info)
                        : envelope && !(data instanceof Raw) ? map("code", 0, "msg", "ok", "data", data) : (Map<String, Object>) data;
                out.putAll(plain);
            } catch (ApiError err) {
                out.put(envelope ? "code" : "errcode", err.code);
                out.put(envelope ? "msg" : "errmsg", err.getMessage());
            }
            if (verbose) System.err.println("[stub] " + where + " " + params + " -> " + GSON.toJson(out));
            reply(ex, 200, out);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(ex, 500, Map.of("code", 500, "msg", String.valueOf(e)));
        }
    }

    static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    /** Splits a multipart/form-data body: text parts into params, parts with a filename into files. */
    static void parseMultipart(String type, byte[] body, Map<String, String> params, Map<String, Upload> files) {
        String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (int at = all.indexOf(boundary); at >= 0; ) {
            int start = at + boundary.length();
            int next = all.indexOf("\r\n" + boundary, start);
            if (next < 0 || all.startsWith("--", start)) break;
            int head = all.indexOf("\r\n\r\n", start);
            String headers = all.substring(start, head);
            byte[] content = Arrays.copyOfRange(body, head + 4, next);
            String field = headers.replaceAll("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
            if (headers.contains("filename=")) {
                String filename = headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
                String ctype = headers.matches("(?s).*Content-Type: *([^\r\n]+).*")
                        ? headers.replaceAll("(?s).*Content-Type: *([^\r\n]+).*", "$1") : "application/octet-stream";
                files.put(field, new Upload(filename, ctype, content));
            } else {
                params.put(field, new String(content, StandardCharsets.UTF_8));
            }
            at = next + 2;
        }
    }

    private void serveFile(HttpExchange ex) throws IOException {
        Upload f;
        synchronized (store) {
            f = store.files.get(ex.getRequestURI().getPath().substring("/files/".length()));
        }
        if (f == null) {
            reply(ex, 404, Map.of("code", 404, "msg", "no such file"));
            return;
        }
        ex.getResponseHeaders().set("Content-Type", f.type);
        ex.sendResponseHeaders(200, f.data.length);
        ex.getResponseBody().write(f.data);
        ex.close();
    }

    private static void reply(HttpExchange ex, int status, Object json) throws IOException {
        byte[] bytes = GSON.toJson(json).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    /** Starts on port 8765 (or args[0]), logs each call, and blocks. */
    public static void main(String[] a) throws InterruptedException {
        StubServer s = start(a.length > 0 ? Integer.parseInt(a[0]) : 8765);
        s.verbose = true;
        System.out.println("stub server: " + s.baseUrl() + "  (WeChat stand-in: " + s.rootUrl() + "sns/)");
        new CountDownLatch(1).await();
    }
}

/*
 * One JDK HttpsServer with a pool of eight daemon threads answers every request; handle strips the
 * port from the Host header, lower-cases it and hands the request to one method per host. An
 * exception in a handler becomes a JSON 500 error where the headers allow it. File names in URLs
 * must match NAME and are resolved only under the data dir's provider or demo folders. file()
 * serves a whole file or one byte range. The update manifest takes package, version code and
 * version name from aapt output, plus the SHA-256 and size of the described APK. The APK URL can
 * serve other bytes, set through serveRelease.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Test stand-in for the app's outside servers: the access service (access-api.example), the TV
 * update server (updates.example), a playlist provider (provider.example) and the demo stream's
 * host (test-streams.mux.dev). It is not the real servers; every reply is computed from the files
 * in the data dir, the release APK and the request. All four names are served on 127.0.0.1:443
 * and told apart by the Host header.
 */
public final class StubServer {
    private static final String MANAGED = "https://access-api.example/api/managed/";
    // File names in URLs: one segment of letters, digits, dot, underscore and dash, no leading dot.
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_-][A-Za-z0-9._-]*");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d{0,18})-(\\d{0,18})");
    private static final Pattern BADGING = Pattern.compile(
            "package: name='([^']*)' versionCode='([0-9]+)' versionName='([^']*)'");

    // Robolectric loads a copy of this class per sandbox, so the state that must be one per JVM
    // (started, and which release is described and served) lives in system properties.
    private static final String STARTED = "stubs.started";
    private static final String DESCRIBED = "stubs.describedRelease";
    private static final String SERVED = "stubs.servedRelease";

    private StubServer() { }

    /** Starts the server once per JVM; later calls, from any class loader, do nothing. */
    public static void start() {
        synchronized (System.getProperties()) {
            if (System.getProperty(STARTED) == null) startServer();
        }
    }

    private static void startServer() {
        try {
            String keystore = System.getProperty("stubs.keystore");
            if (keystore == null) throw new IllegalStateException("system property stubs.keystore is not set");
            char[] password = System.getProperty("stubs.keystorePassword", "changeit").toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream input = Files.newInputStream(Paths.get(keystore))) { keys.load(input, password); }
            KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            managers.init(keys, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(managers.getKeyManagers(), null, null);
            HttpsServer created = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
            created.setHttpsConfigurator(new HttpsConfigurator(context));
            created.createContext("/", StubServer::handle);
            // Daemon threads, so a test JVM can exit while the server still runs.
            created.setExecutor(Executors.newFixedThreadPool(8, task -> {
                Thread thread = new Thread(task, "stub-server");
                thread.setDaemon(true);
                return thread;
            }));
            // The JDK's dispatcher thread takes its daemon flag from the thread that starts it.
            Thread starter = new Thread(created::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            System.setProperty(STARTED, "true");
        } catch (Exception error) {
            throw new IllegalStateException("stub server did not start: " + error, error);
        }
    }

    /** Which APK /tv-update.json describes; null means the release dir's release.apk. */
    public static void describeRelease(Path apk) { setPath(DESCRIBED, apk); }

    /** Which bytes the manifest's APK URL serves; null means the described APK. */
    public static void serveRelease(Path apk) { setPath(SERVED, apk); }

    /** Back to the default: the release dir's release.apk, described and served. */
    public static void resetRelease() {
        setPath(DESCRIBED, null);
        setPath(SERVED, null);
    }

    private static void setPath(String key, Path apk) {
        if (apk == null) System.clearProperty(key);
        else System.setProperty(key, apk.toAbsolutePath().toString());
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("stub server on https://127.0.0.1:443 (access-api.example, updates.example, provider.example, test-streams.mux.dev)");
        Thread.currentThread().join();
    }

    private static Path data() { return Paths.get(System.getProperty("stubs.data", "stubs/data")); }

    private static Path describedApk() {
        String apk = System.getProperty(DESCRIBED);
        return apk != null ? Paths.get(apk) : Paths.get(System.getProperty("stubs.releaseDir", "target/stubs"), "release.apk");
    }

    private static void handle(HttpExchange exchange) {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":[0-9]*$", "").toLowerCase(Locale.ROOT);
            String path = exchange.getRequestURI().getRawPath();
            switch (host) {
                case "access-api.example": access(exchange, path); break;
                case "provider.example": provider(exchange, path); break;
                case "updates.example": updates(exchange, path); break;
                case "test-streams.mux.dev": demo(exchange, path); break;
                default: error(exchange, 404, "unknown host");
            }
        } catch (Exception failure) {
            // Headers may already be out; then closing the exchange is all that is left.
            try { error(exchange, 500, String.valueOf(failure)); } catch (Exception ignored) { }
        } finally {
            exchange.close();
        }
    }

    // --- access-api.example

    private static void access(HttpExchange exchange, String path) throws IOException {
        Map<?, ?> account = account(exchange);
        if (path.equals("/api/access")) {
            if (!exchange.getRequestMethod().equals("POST")) { error(exchange, 405, "POST only"); return; }
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (account == null) { error(exchange, 401, "unknown or missing token"); return; }
            Object body;
            try { body = Json.parse(text.isBlank() ? "{}" : text); } catch (RuntimeException bad) { body = null; }
            if (!(body instanceof Map)) { error(exchange, 400, "body must be a JSON object"); return; }
            Object url = ((Map<?, ?>) body).get("url");
            StringBuilder reply = new StringBuilder("{\"id\":").append(quote(String.valueOf(account.get("id"))));
            if (url == null) {
                reply.append(",\"canPlay\":").append(Boolean.TRUE.equals(account.get("canPlay")));
            } else {
                String name = url instanceof String && ((String) url).startsWith(MANAGED)
                        ? ((String) url).substring(MANAGED.length()) : null;
                if (providerFile(name) == null) { error(exchange, 404, "unknown managed url"); return; }
                reply.append(",\"canPlay\":").append(mayPlay(account, name))
                        .append(",\"expiresIn\":").append(((Number) account.get("expiresIn")).longValue());
            }
            send(exchange, 200, "application/json", reply.append('}').toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/api/managed/") && exchange.getRequestMethod().equals("GET")) {
            String name = path.substring("/api/managed/".length());
            if (account == null) { error(exchange, 401, "unknown or missing token"); return; }
            Path file = providerFile(name);
            if (file == null) { error(exchange, 404, "unknown managed file"); return; }
            if (!mayPlay(account, name)) { error(exchange, 403, "no access to " + name); return; }
            file(exchange, file);
        } else {
            error(exchange, 404, "not found");
        }
    }

    /** The account whose token the Bearer header carries, or null. */
    private static Map<?, ?> account(HttpExchange exchange) throws IOException {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Bearer ")) return null;
        String token = header.substring(7).trim();
        Map<?, ?> all = (Map<?, ?>) Json.parse(Files.readString(data().resolve("accounts.json")));
        for (Object entry : (List<?>) all.get("accounts")) {
            if (token.equals(((Map<?, ?>) entry).get("token"))) return (Map<?, ?>) entry;
        }
        return null;
    }

    private static boolean mayPlay(Map<?, ?> account, String name) {
        Object managed = account.get("managed");
        return Boolean.TRUE.equals(account.get("canPlay")) && managed instanceof List && ((List<?>) managed).contains(name);
    }

    // --- provider.example

    private static void provider(HttpExchange exchange, String path) throws IOException {
        if (!exchange.getRequestMethod().equals("GET")) { error(exchange, 405, "GET only"); return; }
        if (path.startsWith("/go/") && path.length() > 4) {
            // One real redirect hop to the rest of the path, query kept.
            String query = exchange.getRequestURI().getRawQuery();
            exchange.getResponseHeaders().set("Location", path.substring(3) + (query == null ? "" : "?" + query));
            send(exchange, 302, "text/plain", new byte[0]);
            return;
        }
        Path file = providerFile(path.substring(1));
        if (file == null) error(exchange, 404, "not found");
        else file(exchange, file);
    }

    /** A file of the provider folder (managed names are such files too); null for any other name. */
    private static Path providerFile(String name) {
        if (name == null || !NAME.matcher(name).matches()) return null;
        Path file = data().resolve("provider").resolve(name);
        return Files.isRegularFile(file) ? file : null;
    }

    // --- test-streams.mux.dev

    /** The demo stream's host: a path of file names under the data dir's demo folder, as a file. */
    private static void demo(HttpExchange exchange, String path) throws IOException {
        Path file = data().resolve("demo");
        for (String name : path.substring(1).split("/", -1)) {
            file = NAME.matcher(name).matches() ? file.resolve(name) : null;
            if (file == null) break;
        }
        if (!exchange.getRequestMethod().equals("GET")) error(exchange, 405, "GET only");
        else if (file == null || !Files.isRegularFile(file)) error(exchange, 404, "not found");
        else file(exchange, file);
    }

    // --- updates.example

    private static void updates(HttpExchange exchange, String path) throws Exception {
        if (!exchange.getRequestMethod().equals("GET")) { error(exchange, 405, "GET only"); return; }
        Path apk = describedApk();
        if (path.equals("/tv-update.json")) {
            if (!Files.isRegularFile(apk)) { error(exchange, 404, "no release"); return; }
            String[] badging = badging(apk);
            List<String> notes = new ArrayList<>();
            Path notesFile = data().resolve("release-notes.txt");
            if (Files.isRegularFile(notesFile)) {
                for (String line : Files.readAllLines(notesFile)) if (!line.isBlank() && notes.size() < 3) notes.add(quote(line.trim()));
            }
            String manifest = "{\"versionCode\":" + badging[1] + ",\"versionName\":" + quote(badging[2])
                    + ",\"packageName\":" + quote(badging[0])
                    + ",\"url\":" + quote("https://updates.example/" + apk.getFileName())
                    + ",\"sha256\":" + quote(sha256(apk)) + ",\"sizeBytes\":" + Files.size(apk)
                    + ",\"notes\":[" + String.join(",", notes) + "]}";
            send(exchange, 200, "application/json", manifest.getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/" + apk.getFileName())) {
            String served = System.getProperty(SERVED);
            Path bytes = served != null ? Paths.get(served) : apk;
            if (Files.isRegularFile(bytes)) file(exchange, bytes);
            else error(exchange, 404, "no release");
        } else {
            error(exchange, 404, "not found");
        }
    }

    /** Package name, version code and version name as `aapt dump badging` reports them. */
    private static String[] badging(Path apk) throws Exception {
        Process process = new ProcessBuilder("aapt", "dump", "badging", apk.toString()).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        Matcher match = BADGING.matcher(output);
        if (!match.find()) throw new IOException("aapt found no package line in " + apk);
        return new String[] {match.group(1), match.group(2), match.group(3)};
    }

    private static String sha256(Path file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = Files.newInputStream(file)) {
            byte[] buffer = new byte[65536];
            for (int read; (read = input.read(buffer)) != -1; ) digest.update(buffer, 0, read);
        }
        StringBuilder hex = new StringBuilder();
        for (byte next : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", next & 0xff));
        return hex.toString();
    }

    // --- replies

    /** A file, whole or the one byte range asked for; a malformed Range header is ignored. */
    private static void file(HttpExchange exchange, Path file) throws IOException {
        long length = Files.size(file);
        long from = 0;
        long to = length - 1;
        int code = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher match = range == null ? null : RANGE.matcher(range.trim());
        if (match != null && match.matches() && !(match.group(1).isEmpty() && match.group(2).isEmpty())) {
            if (match.group(1).isEmpty()) {
                from = length - Math.min(length, Long.parseLong(match.group(2)));
            } else {
                from = Long.parseLong(match.group(1));
                if (!match.group(2).isEmpty()) to = Math.min(to, Long.parseLong(match.group(2)));
            }
            if (from > to) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                error(exchange, 416, "range not satisfiable");
                return;
            }
            code = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
        }
        String name = file.getFileName().toString();
        String type = name.endsWith(".m3u") || name.endsWith(".m3u8") ? "audio/x-mpegurl"
                : name.endsWith(".mp4") ? "video/mp4"
                : name.endsWith(".ts") ? "video/mp2t"
                : name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        long count = to - from + 1;
        exchange.sendResponseHeaders(code, count == 0 ? -1 : count);
        if (count == 0) return;
        try (SeekableByteChannel channel = Files.newByteChannel(file); OutputStream output = exchange.getResponseBody()) {
            channel.position(from);
            ByteBuffer buffer = ByteBuffer.allocate(65536);
            while (count > 0) {
                buffer.clear().limit((int) Math.min(buffer.capacity(), count));
                int read = channel.read(buffer);
                if (read < 0) throw new IOException("file shrank: " + file);
                output.write(buffer.array(), 0, read);
                count -= read;
            }
        }
    }

    private static void error(HttpExchange exchange, int code, String message) throws IOException {
        send(exchange, code, "application/json", ("{\"error\":" + quote(message) + "}").getBytes(StandardCharsets.UTF_8));
    }

    /** A complete body with Content-Length; an empty one is sent as length -1, which the JDK writes as 0. */
    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
    }

    private static String quote(String value) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20) out.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            else out.append(c);
        }
        return out.append('"').toString();
    }

    /** Just enough JSON for the data files and request bodies: maps, lists, strings, longs, doubles, booleans, null. */
    private static final class Json {
        private final String text;
        private int at;

        private Json(String text) { this.text = text; }

        static Object parse(String text) {
            Json json = new Json(text);
            Object value = json.value();
            json.space();
            if (json.at != text.length()) throw json.fail();
            return value;
        }

        private Object value() {
            space();
            if (at >= text.length()) throw fail();
            char c = text.charAt(at);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                at++;
                if (!skip('}')) {
                    do { space(); String key = string(); if (!skip(':')) throw fail(); map.put(key, value()); } while (skip(','));
                    if (!skip('}')) throw fail();
                }
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                at++;
                if (!skip(']')) {
                    do { list.add(value()); } while (skip(','));
                    if (!skip(']')) throw fail();
                }
                return list;
            }
            if (c == '"') return string();
            for (String word : new String[] {"true", "false", "null"}) {
                if (text.startsWith(word, at)) { at += word.length(); return word.equals("null") ? null : Boolean.valueOf(word.equals("true")); }
            }
            Matcher number = Pattern.compile("-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?").matcher(text).region(at, text.length());
            if (!number.lookingAt()) throw fail();
            at = number.end();
            return number.group(1) == null && number.group(2) == null ? (Object) Long.valueOf(number.group()) : Double.valueOf(number.group());
        }

        private String string() {
            if (at >= text.length() || text.charAt(at) != '"') throw fail();
            StringBuilder out = new StringBuilder();
            for (at++; at < text.length(); at++) {
                char c = text.charAt(at);
                if (c == '"') { at++; return out.toString(); }
                if (c != '\\') { out.append(c); continue; }
                char e = text.charAt(++at);
                if (e == 'u') { out.append((char) Integer.parseInt(text.substring(at + 1, at + 5), 16)); at += 4; }
                else out.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e == 'b' ? '\b' : e == 'f' ? '\f' : e);
            }
            throw fail();
        }

        private boolean skip(char c) {
            space();
            if (at < text.length() && text.charAt(at) == c) { at++; return true; }
            return false;
        }

        private void space() { while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++; }

        private IllegalArgumentException fail() { return new IllegalArgumentException("bad JSON at " + at); }
    }
}

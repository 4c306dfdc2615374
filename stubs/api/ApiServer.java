// A stand-in for the app's own API servers (its five http://....example/ base URLs), which cannot
// be had here. It answers the app's actions from a JSON data file and serves a generated
// placeholder PNG for every other path, so that pictures show.
//
//   java stubs/api/ApiServer.java <port|0> <data.json>
//
// The app reaches it as an HTTP proxy (JVM http.proxyHost=127.0.0.1, http.proxyPort=<port>), so a
// request URI is usually absolute (http://host/path?query); plain paths work the same. The host is
// ignored. Path "/" with ?action=... is an API call; any other path is an image request.
// JDK only (Java 17 single-file launch); includes a small JSON reader/writer.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Serves HTTP from one data map: main parses the data file once into the static data field before
 * the server starts, and handlers only read it afterwards, each request running handle on one of
 * four pool threads. handle picks the reply by method and path: images come from placeholderPng,
 * which builds a 160×120 solid PNG through chunk and writeInt, and API calls go through query,
 * answer, list and slice, then Json.write. The status follows the outcome: 405 for a method other
 * than GET or HEAD, 400 for a missing action or a bad start, limit or %-escape, 404 for an unknown
 * action, and 500 for any other runtime failure.
 */
public class ApiServer {
    /** How many news items and videos the home action carries. */
    static final int HOME_ITEMS = 5;
    static Map<String, Object> data;

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java ApiServer.java <port|0> <data.json>");
            System.exit(2);
        }
        Object parsed = new Json(Files.readString(Path.of(args[1]), StandardCharsets.UTF_8)).parseAll();
        if (!(parsed instanceof Map)) throw new IllegalArgumentException("data file must hold a JSON object");
        data = cast(parsed);
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getByName("127.0.0.1"), Integer.parseInt(args[0])), 0);
        server.createContext("/", ApiServer::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("api stand-in listening on 127.0.0.1:" + server.getAddress().getPort());
        System.out.flush();
    }

    // ---- HTTP ----

    static void handle(HttpExchange ex) throws IOException {
        int status = 500;
        try {
            URI uri = ex.getRequestURI();
            String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
            String method = ex.getRequestMethod();
            if (!method.equals("GET") && !method.equals("HEAD")) {
                status = sendJson(ex, 405, error("method not allowed"));
            } else if (!path.equals("/")) {
                ex.getResponseHeaders().set("Cache-Control", "max-age=3600");
                status = send(ex, 200, "image/png", placeholderPng(path));
            } else {
                Object body;
                try {
                    Map<String, String> q = query(uri.getRawQuery());
                    String action = q.getOrDefault("action", "");
                    body = action.isEmpty() ? null : answer(action, q);
                    status = action.isEmpty() ? 400 : body == null ? 404 : 200;
                    if (body == null) body = error(action.isEmpty() ? "missing action" : "unknown action: " + action);
                } catch (IllegalArgumentException e) { // bad start/limit or bad %-escape
                    status = 400; body = error("bad request: " + e.getMessage());
                }
                status = sendJson(ex, status, body);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = sendJson(ex, 500, error("internal error"));
        } finally {
            System.err.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
            ex.close();
        }
    }

    static int send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(status, head ? -1 : body.length);
        if (!head) try (OutputStream out = ex.getResponseBody()) { out.write(body); }
        return status;
    }

    static int sendJson(HttpExchange ex, int status, Object body) throws IOException {
        return send(ex, status, "application/json; charset=utf-8", Json.write(body).getBytes(StandardCharsets.UTF_8));
    }

    static Map<String, Object> error(String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", "error");
        m.put("message", message);
        return m;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            q.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    // ---- actions ----

    /** The answer to an action, or null for an unknown one. Unknown parameters are ignored. */
    static Object answer(String action, Map<String, String> q) {
        switch (action) {
            case "home": {
                Map<String, Object> home = new LinkedHashMap<>();
                for (String k : new String[]{"quote", "gold", "sources", "forex"})
                    if (data.containsKey(k)) home.put(k, data.get(k));
                home.put("news", slice(items("news"), 0, HOME_ITEMS));
                home.put("videos", slice(items("videos"), 0, HOME_ITEMS));
                return home;
            }
            case "rashifal": return data.getOrDefault("rashifal", new LinkedHashMap<>());
            case "news": return list("news", q, "source", "source");
            case "videos": return list("videos", q, "cat_id", "category_id");
            case "ecards": return list("ecards", q, "events_id", "event_id");
            case "messages": return list("messages", q, "events_id", "event_id");
            case "events": case "fms": case "video_categories": return list(action, q, null, null);
            default: return null;
        }
    }

    /** A collection, filtered by one parameter (when given and non-empty) and paged by start/limit. */
    static List<Object> list(String collection, Map<String, String> q, String param, String field) {
        List<Object> all = items(collection), out = new ArrayList<>();
        String want = param == null ? null : q.get(param);
        for (Object item : all) {
            if (want == null || want.isEmpty()
                    || (item instanceof Map && want.equals(String.valueOf(((Map<?, ?>) item).get(field)))))
                out.add(item);
        }
        int start = intParam(q, "start", 0), limit = intParam(q, "limit", Integer.MAX_VALUE);
        return slice(out, start, limit);
    }

    static List<Object> items(String collection) {
        Object v = data.get(collection);
        return v instanceof List ? cast(v) : new ArrayList<>();
    }

    static List<Object> slice(List<Object> l, int start, int limit) {
        int from = Math.min(start, l.size());
        return new ArrayList<>(l.subList(from, (int) Math.min((long) from + limit, l.size())));
    }

    static int intParam(Map<String, String> q, String key, int dflt) {
        String v = q.get(key);
        if (v == null || v.isEmpty()) return dflt;
        int n = Integer.parseInt(v.trim());
        if (n < 0) throw new IllegalArgumentException(key + " must not be negative");
        return n;
    }

    @SuppressWarnings("unchecked")
    static <T> T cast(Object o) { return (T) o; }

    // ---- placeholder image: a solid-colour PNG, the colour picked by a hash of the path ----

    static final int[] PALETTE = {0x5C6BC0, 0x26A69A, 0xEF5350, 0xFFA726, 0x8D6E63, 0x42A5F5, 0xAB47BC, 0x9CCC65, 0x78909C, 0xEC407A};

    static byte[] placeholderPng(String path) throws IOException {
        int rgb = PALETTE[Math.floorMod(path.hashCode(), PALETTE.length)], w = 160, h = 120;
        byte[] raw = new byte[h * (1 + 3 * w)];
        for (int y = 0, i = 0; y < h; y++) {
            raw[i++] = 0; // filter type: none
            for (int x = 0; x < w; x++) { raw[i++] = (byte) (rgb >> 16); raw[i++] = (byte) (rgb >> 8); raw[i++] = (byte) rgb; }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!deflater.finished()) idat.write(buf, 0, deflater.deflate(buf));
        deflater.end();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(png, "IHDR", new byte[]{0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0});
        chunk(png, "IDAT", idat.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(body);
        writeInt(out, body.length);
        out.write(t);
        out.write(body);
        writeInt(out, (int) crc.getValue());
    }

    static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24); out.write(v >>> 16); out.write(v >>> 8); out.write(v);
    }

    // ---- minimal JSON: objects -> LinkedHashMap, arrays -> ArrayList, numbers -> BigDecimal ----

    static final class Json {
        private final String s;
        private int i;

        Json(String s) { this.s = s; }

        Object parseAll() {
            Object v = value();
            ws();
            if (i < s.length()) throw fail("trailing text");
            return v;
        }

        private Object value() {
            ws();
            if (i >= s.length()) throw fail("unexpected end");
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                if (peek('}')) return m;
                do {
                    ws();
                    if (i >= s.length() || s.charAt(i) != '"') throw fail("expected key");
                    String k = string();
                    expect(':');
                    m.put(k, value());
                } while (peek(','));
                expect('}');
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                if (peek(']')) return l;
                do l.add(value()); while (peek(','));
                expect(']');
                return l;
            }
            if (c == '"') return string();
            for (String lit : new String[]{"true", "false", "null"})
                if (s.startsWith(lit, i)) { i += lit.length(); return lit.equals("null") ? null : Boolean.valueOf(lit); }
            int start = i;
            while (i < s.length() && "+-.eE0123456789".indexOf(s.charAt(i)) >= 0) i++;
            try { return new BigDecimal(s.substring(start, i)); } catch (NumberFormatException e) { i = start; throw fail("bad value"); }
        }

        private String string() {
            StringBuilder b = new StringBuilder();
            i++; // opening quote
            while (true) {
                if (i >= s.length()) throw fail("unterminated string");
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') { b.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': b.append('\n'); break;
                    case 't': b.append('\t'); break;
                    case 'r': b.append('\r'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: b.append(e); // \" \\ \/
                }
            }
        }

        private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        private boolean peek(char c) {
            ws();
            if (i < s.length() && s.charAt(i) == c) { i++; return true; }
            return false;
        }

        private void expect(char c) { if (!peek(c)) throw fail("expected '" + c + "'"); }

        private IllegalArgumentException fail(String why) { return new IllegalArgumentException("JSON: " + why + " at offset " + i); }

        /** Compact JSON; non-ASCII is written as \\uXXXX so the body is plain ASCII. */
        static String write(Object v) { StringBuilder b = new StringBuilder(); write(b, v); return b.toString(); }

        static void write(StringBuilder b, Object v) {
            if (v instanceof Map) {
                b.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    b.append(sep); sep = ",";
                    quote(b, String.valueOf(e.getKey()));
                    b.append(':');
                    write(b, e.getValue());
                }
                b.append('}');
            } else if (v instanceof List) {
                b.append('[');
                String sep = "";
                for (Object o : (List<?>) v) { b.append(sep); sep = ","; write(b, o); }
                b.append(']');
            } else if (v instanceof String) {
                quote(b, (String) v);
            } else {
                b.append(v); // BigDecimal, Boolean, null
            }
        }

        static void quote(StringBuilder b, String s) {
            b.append('"');
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20 || c > 0x7e) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        }
    }
}

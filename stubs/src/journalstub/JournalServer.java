/*
 * Serves the app's HTTP calls on the loopback address from a single handler that routes by method
 * and path, with an optional /dev prefix. The JSON operations other than the version check and
 * login need the session cookie set at login. The user named by that cookie, or by the form fields
 * of an attachment upload, must own any transaction used. Entries, maps and attachments collect in
 * an open transaction and reach the journal only when end_journal_transaction closes it.
 */
package journalstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the journal web service, which can't be had here; written from the app's client
 * code. It serves the JSON operations under /rbp/ws/journal-offline/, the multipart attachment
 * upload, the map and tile images, a development host under /dev and the crash-report endpoint,
 * from the users, projects, lists, maps and markers of stubs/data.json. Uploads are kept per
 * transaction and committed to the journal when the transaction ends; GET /stub/journal lists it.
 *
 * Start it alone: mvn -q test-compile exec:java -Dexec.classpathScope=test
 * -Dexec.mainClass=journalstub.JournalServer [-Dexec.args="--port 18089 --newest-version 1.0"]
 */
public class JournalServer {
    public static final int DEFAULT_PORT = 18089;
    private static final String SESSION_COOKIE = "STUBSESSION";
    private static final String DEV_PREFIX = "/dev";

    private final File dir;
    private final int port;
    private final JSONObject data;
    private String newestVersion;
    private HttpServer server;
    private final SecureRandom random = new SecureRandom();

    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, Transaction> transactions = new LinkedHashMap<>();
    private final List<JSONObject> journal = Collections.synchronizedList(new ArrayList<JSONObject>());
    private final List<Map<String, String>> reports = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    /** Entries (by offline number) that set_journal_entry refuses with success false. */
    public final Set<Integer> refusedEntries = Collections.synchronizedSet(new HashSet<Integer>());

    /** Operations whose replies carry an error state: operation -> state code (1 or 100). */
    private final Map<String, Integer> errorStates = Collections.synchronizedMap(new HashMap<String, Integer>());

    private static class Transaction {
        String id;
        String username;
        int definitionId;
        boolean open = true;
        Map<Integer, JSONObject> entries = new LinkedHashMap<>();
        Map<Integer, JSONObject> maps = new LinkedHashMap<>();
        List<JSONObject> attachments = new ArrayList<>();
    }

    /** A server on the given port, with the data and images of the given folder (stubs/). */
    public JournalServer(File dir, int port, String newestVersion) throws IOException, JSONException {
        this.dir = dir;
        this.port = port;
        this.newestVersion = newestVersion;
        this.data = new JSONObject(new String(Files.readAllBytes(new File(dir, "data.json").toPath()), StandardCharsets.UTF_8));
    }

    public JournalServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + port;
    }

    /** The served data (users, projects, definitions); changes show in the next download. */
    public JSONObject data() {
        return data;
    }

    /** From now on the replies of the operation carry this state code (null: OK again). */
    public void setErrorState(String operation, Integer code) {
        if (code == null) {
            errorStates.remove(operation);
        } else {
            errorStates.put(operation, code);
        }
    }

    public void setNewestVersion(String newestVersion) {
        this.newestVersion = newestVersion;
    }

    /** The committed journal entries, each with its attachments and maps. */
    public List<JSONObject> journal() {
        return new ArrayList<>(journal);
    }

    /** The crash reports received, as form fields. */
    public List<Map<String, String>> reports() {
        return new ArrayList<>(reports);
    }

    /** "METHOD path" of every request received, in order. */
    public List<String> requests() {
        return new ArrayList<>(requests);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        requests.add(method + " " + path);
        try {
            byte[] body = readAll(exchange.getRequestBody());
            String local = path.startsWith(DEV_PREFIX + "/") || path.equals(DEV_PREFIX) ? path.substring(DEV_PREFIX.length()) : path;
            if (method.equals("POST") && local.startsWith("/rbp/ws/journal-offline/")) {
                String operation = local.substring("/rbp/ws/journal-offline/".length());
                JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
                JSONObject reply = operation(exchange, operation, request);
                if (reply != null && errorStates.containsKey(operation)) {
                    reply.put("state", state(errorStates.get(operation), "stand-in error in " + operation));
                }
                if (reply == null) {
                    send(exchange, 403, "no session", "text/plain");
                } else {
                    send(exchange, 200, reply.toString(), "application/json");
                }
            } else if (method.equals("POST") && local.equals("/rbp/ws/journal-offline-attachment")) {
                String error = attachment(exchange.getRequestHeaders().getFirst("Content-Type"), body);
                send(exchange, error == null ? 200 : 403, error == null ? "OK" : error, "text/plain");
            } else if (method.equals("POST") && path.equals("/acra/report/submit")) {
                reports.add(parseForm(new String(body, StandardCharsets.UTF_8)));
                send(exchange, 200, "OK", "text/plain");
            } else if (method.equals("GET") && path.startsWith("/files/")) {
                File file = new File(new File(dir, "images"), path.substring("/files/".length()));
                if (file.isFile() && file.getParentFile().equals(new File(dir, "images"))) {
                    send(exchange, 200, Files.readAllBytes(file.toPath()), "image/png");
                } else {
                    send(exchange, 404, "not found", "text/plain");
                }
            } else if (method.equals("GET") && path.equals("/stub/journal")) {
                send(exchange, 200, new JSONObject().put("entries", new JSONArray(journal())).toString(), "application/json");
            } else if (method.equals("GET") && (local.equals("") || local.equals("/"))) {
                send(exchange, 200, "journal stand-in", "text/plain");
            } else {
                send(exchange, 404, "not found", "text/plain");
            }
        } catch (Exception e) {
            send(exchange, 500, String.valueOf(e), "text/plain");
        }
    }

    /** The reply of one JSON operation; null when the operation needs a session and has none. */
    private JSONObject operation(HttpExchange exchange, String operation, JSONObject request) throws Exception {
        if (operation.equals("check_app_version")) {
            return checkAppVersion(request);
        }
        if (operation.equals("login_by_credentials")) {
            return login(exchange, request);
        }
        String username = session(exchange);
        if (username == null) {
            return null;
        }
        JSONObject user = user(username);
        switch (operation) {
            case "get_journal_data":
                return journalData(user, request.optInt("map_marker_dimension", 64));
            case "get_offline_map":
                return offlineMap(user, request.optInt("id"));
            case "get_offline_map_marker":
                return offlineMapMarker(user, request.optInt("id"), request.optInt("map_marker_dimension", 64));
            case "start_journal_transaction":
                return startTransaction(user, request.optInt("definition_id"));
            case "set_journal_entry":
                return setEntry(username, request);
            case "set_journal_entry_map":
                return setEntryMap(username, request);
            case "end_journal_transaction":
                return endTransaction(username, request.optString("transaction_id"));
            default:
                throw new IllegalArgumentException("unknown operation " + operation);
        }
    }

    private JSONObject checkAppVersion(JSONObject request) throws JSONException {
        boolean newest = compareVersions(request.optString("version", "-1"), newestVersion) >= 0;
        JSONArray hosts = new JSONArray()
            .put(host("Journal", getBaseUrl(), false))
            .put(host("Journal (development)", getBaseUrl() + DEV_PREFIX, true))
            .put(host("Unreachable (development)", "http://127.0.0.1:1", true));
        return new JSONObject()
            .put("is_newest", newest)
            .put("newest_version", newestVersion)
            .put("download_url", newest ? JSONObject.NULL : "/download/journal.apk")
            .put("hosts", hosts);
    }

    private static JSONObject host(String name, String url, boolean development) throws JSONException {
        return new JSONObject().put("name", name).put("url", url).put("is_development_server", development);
    }

    private JSONObject login(HttpExchange exchange, JSONObject request) throws JSONException {
        JSONObject user = user(request.optString("username"));
        JSONObject reply = new JSONObject().put("state", state(0, null));
        if (user == null || !user.optString("password").equals(request.optString("password"))) {
            return reply.put("success", false).put("message", "wrong username or password");
        }
        String session = Long.toHexString(random.nextLong());
        synchronized (sessions) {
            sessions.put(session, user.getString("username"));
        }
        exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session + "; Path=/");
        return reply.put("success", true)
            .put("role", user.getString("role"))
            .put("first_name", user.optString("first_name"))
            .put("last_name", user.optString("last_name"));
    }

    private JSONObject journalData(JSONObject user, int dimension) throws JSONException {
        JSONArray projects = new JSONArray();
        JSONArray definitions = new JSONArray();
        for (JSONObject project : list(data.getJSONArray("projects"))) {
            if (hasProject(user, project.getInt("id"))) {
                projects.put(project);
            }
        }
        for (JSONObject definition : list(data.getJSONArray("definitions"))) {
            if (hasProject(user, definition.getInt("project_id"))) {
                JSONObject copy = new JSONObject(definition.toString());
                for (JSONObject marker : list(copy.getJSONArray("offline_map_markers"))) {
                    marker.put("offset_x", marker.getInt("offset_x") * dimension / 64);
                    marker.put("offset_y", marker.getInt("offset_y") * dimension / 64);
                }
                definitions.put(copy);
            }
        }
        return new JSONObject().put("projects", projects).put("definitions", definitions).put("state", state(0, null));
    }

    private JSONObject offlineMap(JSONObject user, int id) throws Exception {
        JSONObject map = find(user, "offline_maps", id);
        int tilesX = map.getInt("tile_count_x");
        int tilesY = map.getInt("tile_count_y");
        JSONArray tiles = new JSONArray();
        for (int y = 0; y < tilesY; y++) {
            for (int x = 0; x < tilesX; x++) {
                tiles.put(new JSONObject()
                    .put("pos_x", x)
                    .put("pos_y", y)
                    .put("offset_x", x * map.getInt("width") / tilesX)
                    .put("offset_y", y * map.getInt("height") / tilesY)
                    .put("checksum", map.getString("checksum") + "-" + x + "-" + y)
                    .put("download_url", getBaseUrl() + "/files/" + String.format(map.getString("tile_image"), x, y)));
            }
        }
        JSONObject offlineMap = new JSONObject(map.toString()).put("download_url", getBaseUrl() + "/files/" + map.getString("image"));
        return new JSONObject().put("offline_map", offlineMap).put("tiles", tiles).put("state", state(0, null));
    }

    private JSONObject offlineMapMarker(JSONObject user, int id, int dimension) throws Exception {
        JSONObject marker = find(user, "offline_map_markers", id);
        String image = marker.getString("image") + "_" + dimension;
        return new JSONObject()
            .put("image", file(image + ".png"))
            .put("image_selected", file(image + "_selected.png"))
            .put("state", state(0, null));
    }

    private JSONObject file(String name) throws IOException, JSONException {
        byte[] bytes = Files.readAllBytes(new File(new File(dir, "images"), name).toPath());
        return new JSONObject().put("name", name).put("body", Base64.getEncoder().encodeToString(bytes));
    }

    private JSONObject startTransaction(JSONObject user, int definitionId) throws JSONException {
        JSONObject definition = definition(definitionId);
        if (definition == null || !hasProject(user, definition.getInt("project_id"))) {
            return new JSONObject().put("success", false).put("state", state(1, "no access to list " + definitionId));
        }
        Transaction transaction = new Transaction();
        transaction.username = user.getString("username");
        transaction.definitionId = definitionId;
        synchronized (transactions) {
            do {
                transaction.id = String.format("%08x", random.nextInt());
            } while (transactions.containsKey(transaction.id));
            transactions.put(transaction.id, transaction);
        }
        return new JSONObject().put("success", true).put("transaction_id", transaction.id).put("state", state(0, null));
    }

    private JSONObject setEntry(String username, JSONObject request) throws JSONException {
        Transaction transaction = openTransaction(username, request.optString("transaction_id"));
        JSONObject entry = request.optJSONObject("entry");
        if (transaction == null || entry == null || entry.optInt("definition_id") != transaction.definitionId) {
            return failure("unknown transaction or list");
        }
        if (refusedEntries.contains(entry.optInt("offline_number"))) {
            return failure("entry refused");
        }
        synchronized (transaction) {
            transaction.entries.put(entry.optInt("offline_number"), entry);
        }
        return new JSONObject().put("success", true).put("state", state(0, null));
    }

    private JSONObject setEntryMap(String username, JSONObject request) throws JSONException {
        Transaction transaction = openTransaction(username, request.optString("transaction_id"));
        if (transaction == null || !transaction.entries.containsKey(request.optInt("offline_number"))) {
            return failure("unknown transaction or entry");
        }
        synchronized (transaction) {
            transaction.maps.put(request.optInt("offline_map_number"), request);
        }
        return new JSONObject().put("success", true).put("state", state(0, null));
    }

    private JSONObject endTransaction(String username, String transactionId) throws JSONException {
        Transaction transaction = openTransaction(username, transactionId);
        if (transaction == null) {
            return failure("unknown transaction");
        }
        synchronized (transaction) {
            for (Map.Entry<Integer, JSONObject> e : transaction.entries.entrySet()) {
                JSONObject committed = new JSONObject(e.getValue().toString())
                    .put("transaction_id", transaction.id)
                    .put("username", username);
                JSONArray attachments = new JSONArray();
                for (JSONObject attachment : transaction.attachments) {
                    if (attachment.getInt("entry_number") == e.getKey()) {
                        attachments.put(attachment);
                    }
                }
                JSONArray maps = new JSONArray();
                for (JSONObject map : transaction.maps.values()) {
                    if (map.optInt("offline_number") == e.getKey()) {
                        maps.put(map);
                    }
                }
                journal.add(committed.put("attachments", attachments).put("maps", maps));
            }
            transaction.open = false;
        }
        return new JSONObject().put("success", true).put("state", state(0, null));
    }

    /** Stores an uploaded attachment; returns an error text or null. */
    private String attachment(String contentType, byte[] body) throws JSONException {
        Map<String, byte[]> parts = parseMultipart(contentType, body);
        JSONObject user = user(text(parts.get("username")));
        if (user == null || !user.optString("password").equals(text(parts.get("password")))) {
            return "wrong username or password";
        }
        Transaction transaction = openTransaction(user.getString("username"), text(parts.get("transaction_id")));
        if (transaction == null || parts.get("file") == null || parts.get("name") == null) {
            return "unknown transaction or missing file";
        }
        int entryNumber = Integer.parseInt(text(parts.get("entry_number")));
        synchronized (transaction) {
            transaction.attachments.add(new JSONObject()
                .put("entry_number", entryNumber)
                .put("name", text(parts.get("name")))
                .put("size", parts.get("file").length)
                .put("sha", Integer.toHexString(Arrays.hashCode(parts.get("file")))));
        }
        return null;
    }

    private Transaction openTransaction(String username, String id) {
        synchronized (transactions) {
            Transaction transaction = transactions.get(id);
            return transaction != null && transaction.open && transaction.username.equals(username) ? transaction : null;
        }
    }

    private static JSONObject failure(String message) throws JSONException {
        return new JSONObject().put("success", false).put("state", state(100, message));
    }

    private static JSONObject state(int code, String message) throws JSONException {
        return new JSONObject().put("code", code).put("message", message == null ? JSONObject.NULL : message);
    }

    private String session(HttpExchange exchange) {
        List<String> cookies = exchange.getRequestHeaders().get("Cookie");
        if (cookies == null) {
            return null;
        }
        String found = null;
        for (String header : cookies) {
            for (String cookie : header.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(SESSION_COOKIE)) {
                    synchronized (sessions) {
                        if (sessions.containsKey(pair[1])) {
                            found = sessions.get(pair[1]);
                        }
                    }
                }
            }
        }
        return found;
    }

    private JSONObject user(String username) {
        try {
            for (JSONObject user : list(data.getJSONArray("users"))) {
                if (user.getString("username").equals(username)) {
                    return user;
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return null;
    }

    private static boolean hasProject(JSONObject user, int projectId) throws JSONException {
        JSONArray projects = user.optJSONArray("projects");
        for (int i = 0; projects != null && i < projects.length(); i++) {
            if (projects.getInt(i) == projectId) {
                return true;
            }
        }
        return false;
    }

    private JSONObject definition(int id) throws JSONException {
        for (JSONObject definition : list(data.getJSONArray("definitions"))) {
            if (definition.getInt("id") == id) {
                return definition;
            }
        }
        return null;
    }

    /** A map or marker (by key) of a list the user can see. */
    private JSONObject find(JSONObject user, String key, int id) throws JSONException {
        for (JSONObject definition : list(data.getJSONArray("definitions"))) {
            if (hasProject(user, definition.getInt("project_id"))) {
                for (JSONObject item : list(definition.getJSONArray(key))) {
                    if (item.getInt("id") == id) {
                        return item;
                    }
                }
            }
        }
        throw new IllegalArgumentException("no " + key + " " + id);
    }

    private static List<JSONObject> list(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    /** Compares dotted version numbers; a part that is not a number counts as -1. */
    static int compareVersions(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int va = i < pa.length ? number(pa[i]) : 0;
            int vb = i < pb.length ? number(pb[i]) : 0;
            if (va != vb) {
                return Integer.compare(va, vb);
            }
        }
        return 0;
    }

    private static int number(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].length() > 0) {
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return form;
    }

    /** The parts of a multipart/form-data body by name. */
    static Map<String, byte[]> parseMultipart(String contentType, byte[] body) {
        Map<String, byte[]> parts = new HashMap<>();
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) {
            return parts;
        }
        String boundaryValue = contentType.substring(b + "boundary=".length()).split(";")[0].trim().replace("\"", "");
        byte[] boundary = ("--" + boundaryValue).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, boundary, 0);
        while (pos >= 0) {
            int start = pos + boundary.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, boundary, start);
            if (headerEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, start, headerEnd - start, StandardCharsets.ISO_8859_1);
            int n = headers.indexOf("name=\"");
            if (n >= 0) {
                String name = headers.substring(n + 6, headers.indexOf('"', n + 6));
                int end = next - 2; // the CRLF before the boundary
                byte[] content = new byte[Math.max(0, end - (headerEnd + 4))];
                System.arraycopy(body, headerEnd + 4, content, 0, content.length);
                parts.put(name, content);
            }
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String text(byte[] bytes) {
        return bytes == null ? null : new String(bytes, StandardCharsets.US_ASCII);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String body, String type) throws IOException {
        send(exchange, status, body.getBytes(StandardCharsets.UTF_8), type + (type.startsWith("image") ? "" : "; charset=UTF-8"));
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = DEFAULT_PORT;
        String newest = "1.0";
        String dir = "stubs";
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) {
                port = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("--newest-version")) {
                newest = args[i + 1];
            } else if (args[i].equals("--dir")) {
                dir = args[i + 1];
            }
        }
        JournalServer server = new JournalServer(new File(dir), port, newest).start();
        System.out.println("Journal stand-in listening on " + server.getBaseUrl() + " (newest app version " + newest + ")");
        Thread.currentThread().join();
    }
}

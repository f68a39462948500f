// Stand-in for the app's backend server: serves the API under /api/ and the files under /files/
// from the sample data in stubs/backend/data, plus what was posted to it (kept in memory).
package stub.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import static stub.backend.Json.arr;
import static stub.backend.Json.obj;

/**
 * Every answer is computed from the data folder (read again on each request) and from the state
 * kept since start: tokens, changed passwords, stored or changed or deleted records, comments,
 * saved specifications, uploads and mails.
 */
public final class BackendServer {
    /** The update/newest order (JSONGetter.API_SUBURL). */
    static final List<String> LISTS = Arrays.asList("categories", "categories/pivot", "process", "series", "machines",
            "news", "introductions", "cases", "compare/fields", "machines/compare/flat", "business/file", "all/process/update");
    static final List<String> INTERVIEW_FIELDS = Arrays.asList("id", "machine_id", "company_name", "contact", "phone",
            "email", "visit_place", "visit_date", "revisited_date", "expected_order_date", "process_type",
            "transaction_condition", "visit_machine", "status");
    static final List<String> REPAIR_FIELDS = Arrays.asList("id", "company_name", "contact", "phone", "email",
            "report_place", "report_date", "purchase_date", "repair_machine", "status");
    private static final Pattern SPEC = Pattern.compile("specifications/process/([^/]+)/(flat|conditions|machines)");
    private static final Pattern SERIES = Pattern.compile("series/([^/]+)/(documents|cuttings|displays|panoramic)");
    private static final Pattern USER = Pattern.compile("users/(\\d+)/(groups|interviews|repairs)");
    private static final Pattern GROUP = Pattern.compile("groups/(\\d+)/users");
    private static final Pattern RECORD = Pattern.compile("(interviews|repairs)/(\\d+)/(.+)");

    private final Path dir;
    private final HttpServer server;
    private final ExecutorService pool;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<Integer, String> passwords = new HashMap<>();
    private final Map<String, Map<String, Object>> created = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> changed = new HashMap<>();
    private final Set<String> deleted = new HashSet<>();
    private final List<Map<String, Object>> comments = new ArrayList<>();
    private final Map<String, List<Object>> specifications = new HashMap<>();
    private final Map<String, List<Map<String, Object>>> uploads = new HashMap<>();
    private final Map<String, byte[]> uploadedFiles = new HashMap<>();
    private final List<Map<String, Object>> mails = new ArrayList<>();

    private record Upload(String filename, byte[] bytes) {
    }

    private BackendServer(Path dataDir, int port) throws IOException {
        dir = dataDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    public static BackendServer start(Path dataDir) throws IOException {
        return new BackendServer(dataDir, 0);
    }

    public String baseUrl() {
        return host() + "api/";
    }

    /** The mails asked for so far: record ("interviews/7"), mail_to, sent_by. */
    public synchronized List<Map<String, Object>> mails() {
        return new ArrayList<>(mails);
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/backend/data");
        System.out.println(new BackendServer(data, port).baseUrl());
    }

    private String host() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                serveFile(ex, path.substring("/files/".length()));
                return;
            }
            Object answer;
            if (!path.startsWith("/api/")) {
                answer = error(404, "Not found");
            } else {
                Map<String, Object> body = body(ex);
                synchronized (this) {
                    answer = route(path.substring("/api/".length()), body);
                }
            }
            Object code = answer instanceof Map ? obj(answer).get("status_code") : null;
            send(ex, code instanceof Long ? ((Long) code).intValue() : 200, "application/json; charset=utf-8",
                    Json.write(answer).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(ex, 500, "application/json; charset=utf-8", Json.write(error(500, e.toString())).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The query parameters, the JSON body or the multipart fields, in one map. */
    private static Map<String, Object> body(HttpExchange ex) throws IOException {
        Map<String, Object> body = new LinkedHashMap<>();
        byte[] bytes = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("multipart/form-data")) {
            String text = new String(bytes, StandardCharsets.ISO_8859_1);
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
            for (String part : text.split(Pattern.quote(boundary))) {
                int split = part.indexOf("\r\n\r\n");
                Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(part);
                if (split < 0 || !name.find() || name.start() > split)
                    continue;
                String content = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
                Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, split));
                byte[] raw = content.getBytes(StandardCharsets.ISO_8859_1);
                body.put(name.group(1), file.find() ? new Upload(file.group(1), raw) : new String(raw, StandardCharsets.UTF_8));
            }
        } else if (bytes.length > 0) {
            Object json = Json.parse(new String(bytes, StandardCharsets.UTF_8));
            if (json instanceof Map)
                body.putAll(obj(json));
        }
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                body.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return body;
    }

    private Object route(String route, Map<String, Object> body) throws IOException {
        if (route.equals("auth/login"))
            return login(String.valueOf(body.get("email")), String.valueOf(body.get("password")));
        Integer me = tokens.get(String.valueOf(body.get("token")));
        if (me == null)
            return error(401, "Token is invalid or has expired");
        if (route.equals("auth/modify/pwd")) {
            int id = toInt(body.get("user_id"));
            if (id != me)
                return error(403, "A user can only change their own password");
            passwords.put(id, String.valueOf(body.get("password")));
            return status("ok", id);
        }
        if (route.equals("update/newest"))
            return newest();
        if (route.equals("all/process/update"))
            return processUpdates();
        if (LISTS.contains(route))
            return data(route + ".json");
        Matcher m;
        if ((m = SPEC.matcher(route)).matches() || (m = SERIES.matcher(route)).matches())
            return data(route + ".json");
        if ((m = USER.matcher(route)).matches())
            return user(Integer.parseInt(m.group(1)), m.group(2));
        if ((m = GROUP.matcher(route)).matches())
            return groupUsers(Integer.parseInt(m.group(1)));
        if (route.equals("interviews/store") || route.equals("repairs/store"))
            return store(route.substring(0, route.indexOf('/')), body, me);
        if ((m = RECORD.matcher(route)).matches())
            return record(m.group(1), Integer.parseInt(m.group(2)), m.group(3), body, me);
        return error(404, "No such endpoint: " + route);
    }

    private Object login(String email, String password) throws IOException {
        for (Object o : arr(read("users.json"))) {
            Map<String, Object> u = obj(o);
            int id = toInt(u.get("id"));
            if (email.equalsIgnoreCase(String.valueOf(u.get("email"))) && password.equals(passwords.getOrDefault(id, String.valueOf(u.get("password"))))) {
                byte[] b = new byte[20];
                random.nextBytes(b);
                StringBuilder token = new StringBuilder();
                for (byte x : b)
                    token.append(String.format("%02x", x));
                tokens.put(token.toString(), id);
                String group = "";
                for (Object g : arr(read("groups.json")))
                    if (group.isEmpty() && toInt(obj(g).get("is_group")) == 1 && arr(obj(g).get("users")).contains((long) id))
                        group = String.valueOf(obj(g).get("display_name"));
                Map<String, Object> user = pick(u, "id", "name", "email", "role");
                user.put("group", group);
                Map<String, Object> answer = new LinkedHashMap<>();
                answer.put("token", token.toString());
                answer.put("user", user);
                return answer;
            }
        }
        return error(401, "Wrong e-mail or password");
    }

    /** One {updated_at, count} per list: the newest updated_at of its items, else a hash of its content. */
    private Object newest() throws IOException {
        List<Object> index = new ArrayList<>();
        for (String list : LISTS) {
            String text = list.equals("all/process/update") ? Json.write(processUpdates())
                    : Files.readString(dir.resolve(list + ".json"));
            List<Object> items = arr(Json.parse(text));
            String newest = items.isEmpty() ? null : "";
            for (Object item : items) {
                Object at = obj(item).get("updated_at");
                if (!(at instanceof String) || newest == null)
                    newest = null;
                else if (((String) at).compareTo(newest) > 0)
                    newest = (String) at;
            }
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("updated_at", newest != null ? newest : hash(text));
            entry.put("count", (long) items.size());
            index.add(entry);
        }
        return index;
    }

    /** Per process line, a hash of each of its three spec files ("" when a file is missing). */
    private Object processUpdates() throws IOException {
        List<Object> answer = new ArrayList<>();
        for (Object o : arr(read("process.json"))) {
            Map<String, Object> p = new LinkedHashMap<>();
            p.put("process_id", obj(o).get("id"));
            String[][] keys = {{"flat", "spec_updated_at"}, {"conditions", "cond_updated_at"}, {"machines", "machine_spec_updated_at"}};
            for (String[] k : keys) {
                Path file = dir.resolve("specifications/process/" + obj(o).get("slug") + "/" + k[0] + ".json");
                p.put(k[1], Files.exists(file) ? hash(Files.readString(file)) : "");
            }
            answer.add(p);
        }
        return answer;
    }

    private Object user(int id, String what) throws IOException {
        if (findUser(id) == null)
            return error(404, "No such user");
        List<Object> answer = new ArrayList<>();
        if (what.equals("groups")) {
            for (Object g : arr(read("groups.json")))
                if (arr(obj(g).get("users")).contains((long) id))
                    answer.add(pick(obj(g), "id", "is_group", "display_name"));
            return answer;
        }
        for (Map<String, Object> r : records(what).values())
            if (toInt(r.get("user_id")) == id)
                answer.add(show(what, r));
        return answer;
    }

    private Object groupUsers(int id) throws IOException {
        for (Object g : arr(read("groups.json"))) {
            if (toInt(obj(g).get("id")) != id)
                continue;
            List<Object> answer = new ArrayList<>();
            for (Object uid : arr(obj(g).get("users")))
                answer.add(pick(findUser(toInt(uid)), "id", "name"));
            return answer;
        }
        return error(404, "No such group");
    }

    private Object store(String kind, Map<String, Object> body, int me) throws IOException {
        int id = 0;
        for (String key : allKeys(kind))
            id = Math.max(id, Integer.parseInt(key.substring(kind.length() + 1)));
        Map<String, Object> r = new LinkedHashMap<>(body);
        r.remove("token");
        r.put("id", (long) id + 1);
        r.put("user_id", (long) (isId(body.get("user_id")) ? toInt(body.get("user_id")) : me));
        created.put(kind + "/" + (id + 1), r);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("id", (long) id + 1);
        return answer;
    }

    private Object record(String kind, int id, String action, Map<String, Object> body, int me) throws IOException {
        String key = kind + "/" + id;
        if (!records(kind).containsKey(id))
            return error(404, "No such record: " + key);
        switch (action) {
            case "update": {
                Map<String, Object> fields = new LinkedHashMap<>(body);
                fields.keySet().removeAll(Arrays.asList("token", "id", "user_id"));
                changed.computeIfAbsent(key, k -> new LinkedHashMap<>()).putAll(fields);
                return status("ok", id);
            }
            case "delete":
                deleted.add(key);
                return status("ok", id);
            case "comments":
                return commentsOf(key);
            case "comment/add": {
                Map<String, Object> c = body.get("comment") instanceof Map ? obj(body.get("comment")) : new HashMap<>();
                Map<String, Object> comment = new LinkedHashMap<>();
                long next = 0;
                for (Object o : allComments())
                    next = Math.max(next, toInt(obj(o).get("id")));
                comment.put("id", next + 1);
                comment.put("record", key);
                comment.put("user_id", (long) (isId(c.get("user_id")) ? toInt(c.get("user_id")) : me));
                comment.put("body", String.valueOf(c.get("body")));
                comment.put("created_at", ZonedDateTime.now(ZoneId.of("Asia/Taipei")).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                comments.add(comment);
                return pick(comment, "id", "created_at");
            }
            case "mail": {
                Map<String, Object> mail = new LinkedHashMap<>();
                mail.put("id", (long) mails.size() + 1);
                mail.put("record", key);
                mail.put("mail_to", body.get("mail_to") instanceof List ? body.get("mail_to") : new ArrayList<>());
                mail.put("sent_by", (long) me);
                mails.add(mail);
                return mail;
            }
            case "attachment/upload": {
                if (!(body.get("attachment") instanceof Upload))
                    return error(422, "No attachment");
                Upload up = (Upload) body.get("attachment");
                String stored = "upload-" + (uploadedFiles.size() + 1) + ".zip";
                uploadedFiles.put(stored, up.bytes());
                Map<String, Object> att = new LinkedHashMap<>();
                att.put("id", 100000L + uploadedFiles.size());
                att.put("attachment_type", "zip");
                att.put("name", up.filename());
                att.put("stored", stored);
                uploads.computeIfAbsent(key, k -> new ArrayList<>()).add(att);
                return showUpload(att);
            }
            case "specifications/save":
                if (!kind.equals("interviews"))
                    break;
                List<Object> saved = new ArrayList<>();
                for (Object o : body.get("specifications") instanceof List ? arr(body.get("specifications")) : new ArrayList<>()) {
                    Map<String, Object> s = new LinkedHashMap<>();
                    s.put("specification_id", (long) toInt(obj(o).get("id")));
                    s.put("text", String.valueOf(obj(o).getOrDefault("text", "")));
                    saved.add(s);
                }
                specifications.put(key, saved);
                return status("ok", id);
            case "specifications": {
                if (!kind.equals("interviews"))
                    break;
                Object seeded = records(kind).get(id).get("specifications");
                Map<String, Object> answer = new LinkedHashMap<>();
                answer.put("interview_specifications", specifications.containsKey(key) ? specifications.get(key)
                        : seeded instanceof List ? seeded : new ArrayList<>());
                return answer;
            }
        }
        return error(404, "No such endpoint: " + key + "/" + action);
    }

    /** Seeded and stored records of one kind, with updates applied and deleted ones left out. */
    private Map<Integer, Map<String, Object>> records(String kind) throws IOException {
        Map<Integer, Map<String, Object>> all = new LinkedHashMap<>();
        for (Object o : arr(read("records/" + kind + ".json")))
            all.put(toInt(obj(o).get("id")), obj(o));
        for (Map.Entry<String, Map<String, Object>> e : created.entrySet())
            if (e.getKey().startsWith(kind + "/"))
                all.put(toInt(e.getValue().get("id")), new LinkedHashMap<>(e.getValue()));
        for (Map.Entry<Integer, Map<String, Object>> e : all.entrySet())
            if (changed.containsKey(kind + "/" + e.getKey()))
                e.getValue().putAll(changed.get(kind + "/" + e.getKey()));
        all.keySet().removeIf(id -> deleted.contains(kind + "/" + id));
        return all;
    }

    private Set<String> allKeys(String kind) throws IOException {
        Set<String> keys = new HashSet<>(deleted);
        for (Integer id : records(kind).keySet())
            keys.add(kind + "/" + id);
        keys.removeIf(k -> !k.startsWith(kind + "/"));
        return keys;
    }

    /** A record as the manager screen reads it: every field present, comments and zip attachments. */
    private Map<String, Object> show(String kind, Map<String, Object> r) throws IOException {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String f : kind.equals("interviews") ? INTERVIEW_FIELDS : REPAIR_FIELDS) {
            Object v = r.get(f);
            if (f.equals("machine_id"))
                out.put(f, isId(v) ? (long) toInt(v) : null);
            else if (f.equals("status"))
                out.put(f, v == null || "".equals(v) ? "NEW" : v);
            else
                out.put(f, v == null ? "" : v);
        }
        String key = kind + "/" + r.get("id");
        out.put("comments", commentsOf(key));
        List<Object> attachments = new ArrayList<>();
        if (r.get("attachments") instanceof List)
            attachments.addAll(arr(expand(r.get("attachments"), files())));
        for (Map<String, Object> att : uploads.getOrDefault(key, new ArrayList<>()))
            attachments.add(showUpload(att));
        out.put("attachments", attachments);
        return out;
    }

    private Map<String, Object> showUpload(Map<String, Object> att) {
        String stored = String.valueOf(att.get("stored"));
        Map<String, Object> file = new LinkedHashMap<>();
        file.put("id", att.get("id"));
        file.put("mime_type", "application/zip");
        file.put("real_name", stored);
        file.put("original_name", att.get("name"));
        file.put("size", (long) uploadedFiles.get(stored).length);
        file.put("public_url", host() + "files/" + stored);
        file.put("attachments", new ArrayList<>());
        Map<String, Object> out = pick(att, "id", "attachment_type", "name");
        out.put("lang", "");
        out.put("file_id", att.get("id"));
        out.put("file", file);
        return out;
    }

    private List<Object> allComments() throws IOException {
        List<Object> all = new ArrayList<>(arr(read("records/comments.json")));
        all.addAll(comments);
        return all;
    }

    /** Newest first. */
    private List<Object> commentsOf(String key) throws IOException {
        List<Object> list = new ArrayList<>();
        for (Object o : allComments()) {
            Map<String, Object> c = obj(o);
            if (!key.equals(c.get("record")))
                continue;
            Map<String, Object> out = pick(c, "id", "body", "created_at");
            Map<String, Object> u = findUser(toInt(c.get("user_id")));
            out.put("user", pick(u == null ? new HashMap<>() : u, "name"));
            list.add(out);
        }
        list.sort((a, b) -> {
            int byDate = String.valueOf(obj(b).get("created_at")).compareTo(String.valueOf(obj(a).get("created_at")));
            return byDate != 0 ? byDate : Long.compare(toInt(obj(b).get("id")), toInt(obj(a).get("id")));
        });
        return list;
    }

    private Map<String, Object> findUser(int id) throws IOException {
        for (Object o : arr(read("users.json")))
            if (toInt(obj(o).get("id")) == id)
                return obj(o);
        return null;
    }

    /** A data file with every attachment's "file": id replaced by the FILE object. */
    private Object data(String name) throws IOException {
        if (!Files.exists(dir.resolve(name)))
            return error(404, "No such item: " + name);
        return expand(read(name), files());
    }

    private Map<Long, Map<String, Object>> files() throws IOException {
        Map<Long, Map<String, Object>> files = new HashMap<>();
        for (Object o : arr(read("files.json")))
            files.put((Long) obj(o).get("id"), obj(o));
        return files;
    }

    private Object expand(Object v, Map<Long, Map<String, Object>> files) throws IOException {
        if (v instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object o : arr(v))
                out.add(expand(o, files));
            return out;
        }
        if (!(v instanceof Map))
            return v;
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : obj(v).entrySet())
            out.put(e.getKey(), expand(e.getValue(), files));
        if (out.get("file") instanceof Long) {
            Long id = (Long) out.get("file");
            Map<String, Object> f = files.get(id);
            if (f == null)
                throw new IllegalStateException("files.json has no file " + id);
            String name = String.valueOf(f.get("name"));
            Map<String, Object> file = new LinkedHashMap<>();
            file.put("id", id);
            file.put("mime_type", mime(name));
            file.put("real_name", name);
            file.put("original_name", f.getOrDefault("original_name", name));
            file.put("size", Files.size(dir.resolve("files").resolve(name)));
            file.put("public_url", host() + "files/" + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20"));
            file.put("attachments", expand(f.getOrDefault("attachments", new ArrayList<>()), files));
            out.put("file_id", id);
            out.put("file", file);
            if (out.containsKey("attachment_type")) {
                out.putIfAbsent("lang", "");
                out.putIfAbsent("name", "");
            }
        }
        return out;
    }

    private void serveFile(HttpExchange ex, String name) throws IOException {
        byte[] bytes;
        synchronized (this) {
            bytes = uploadedFiles.get(name);
        }
        Path file = dir.resolve("files").resolve(name);
        if (bytes == null && !name.contains("/") && !name.startsWith(".") && Files.isRegularFile(file))
            bytes = Files.readAllBytes(file);
        if (bytes == null)
            send(ex, 404, "application/json; charset=utf-8", Json.write(error(404, "No such file")).getBytes(StandardCharsets.UTF_8));
        else
            send(ex, 200, mime(name), bytes);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object read(String name) throws IOException {
        return Json.parse(Files.readString(dir.resolve(name)));
    }

    static String mime(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "pdf": return "application/pdf";
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "mp4": return "video/mp4";
            case "zip": return "application/zip";
            case "txt": return "text/plain";
            case "docx": return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
            default: return "application/octet-stream";
        }
    }

    private static String hash(String text) {
        CRC32 crc = new CRC32();
        crc.update(text.getBytes(StandardCharsets.UTF_8));
        return String.format("crc32-%08x", crc.getValue());
    }

    private static int toInt(Object o) {
        return o instanceof Number ? ((Number) o).intValue() : o == null ? -1 : Integer.parseInt(String.valueOf(o).trim());
    }

    private static boolean isId(Object o) {
        return o != null && String.valueOf(o).trim().matches("\\d+");
    }

    private static Map<String, Object> pick(Map<String, Object> from, String... keys) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String k : keys)
            out.put(k, from.get(k));
        return out;
    }

    private static Map<String, Object> status(String status, int id) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", status);
        m.put("id", (long) id);
        return m;
    }

    private static Map<String, Object> error(int code, String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status_code", (long) code);
        m.put("message", message);
        return m;
    }
}

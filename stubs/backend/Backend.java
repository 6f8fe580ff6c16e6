// Stand-in for the app's backend server (config APIDOMAIN and PORTALDOMAIN): answers on localhost the
// endpoints the app calls, computed from an in-memory store that a seed file fills.
package backend;

import fi.iki.elonen.NanoHTTPD;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The store is the seed's JSON: "users", "objects" (catalogue lists by object type, named as the
 * app's config names the types), "log" (the change feed), "notifications", "files" (path to text)
 * and the lists that the app's uploads fill. Timestamps are epoch seconds.
 */
public class Backend extends NanoHTTPD {

    /** Items per page where the app pages: 201 means more pages follow, 200 is the last. */
    static final int PAGE = 2;
    private static final Pattern CHILDREN = Pattern.compile("get(\\w+?)s?(?:for|of)(\\w+)");

    private final JSONObject db;
    private final String base;
    private long clock;
    private int seq = 1000;

    public Backend(int port, String seedPath) throws Exception {
        super("localhost", port);
        base = "http://localhost:" + port;
        db = new JSONObject(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8).replace("{base}", base));
    }

    /** Runs it by hand: -Dbackend.port (default 8089), -Dbackend.seed (default stubs/backend/seed.json). */
    public static void main(String[] args) throws Exception {
        Backend backend = new Backend(Integer.getInteger("backend.port", 8089), System.getProperty("backend.seed", "stubs/backend/seed.json"));
        backend.start(SOCKET_READ_TIMEOUT, false);
        System.out.println("backend stand-in on " + backend.base);
    }

    /** A list of the store, made when absent; a test adds items to it (e.g. "products" of a user). */
    public synchronized JSONArray list(String name) {
        JSONArray list = db.optJSONArray(name);
        if (list == null) {
            list = new JSONArray();
            put(db, name, list);
        }
        return list;
    }

    @Override
    public synchronized Response serve(IHTTPSession s) {
        try {
            String path = s.getUri();
            if (!path.startsWith("/api/")) return file(s, path.substring(1));
            String body = "";
            if (s.getMethod() == Method.POST) {
                byte[] bytes = new byte[Integer.parseInt(s.getHeaders().getOrDefault("content-length", "0"))];
                new DataInputStream(s.getInputStream()).readFully(bytes);
                body = new String(bytes, StandardCharsets.UTF_8).replaceFirst("^content=", "");
            }
            return api(s, path.substring(5), body);
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, String.valueOf(e));
        }
    }

    private Response api(IHTTPSession s, String name, String body) throws Exception {
        String uid = p(s, "uid");
        JSONObject user = find(list("users"), "uid", uid);
        long now = System.currentTimeMillis() / 1000;
        switch (name) {
            case "download/usermeta":
                if (user == null) return status(404);
                return file(s, "usermeta.zip", zip("usermeta.db", UserMeta.database(user)));
            case "getuserinfo":
                return user == null ? status(404) : json(200, new JSONArray().put(user));
            case "getuserproducts":
                return json(200, select(list("products"), o -> uid.equals(o.optString("uid"))));
            case "getappsyncsettings":
                return json(200, db.opt("syncsettings"));
            case "register/device":
                return status(403);
            case "chip/validate":
                return json(200, new JSONArray().put(new JSONObject().put("status", 401).put("message", "Chip " + p(s, "chipid") + " is not registered")));
            case "getobjectsmodified":
                Set<String> groups = groupsOf(uid + "," + p(s, "userids"));
                return json(200, since(list("log"), "changed", p(s, "ts"), o -> visible(find(o.optString("nid")), groups)));
            case "getallnotifications":
                return json(200, since(list("notifications"), "modified", p(s, "ts"), o -> (!o.has("uid") || ids(o.opt("uid")).contains(uid))
                        && !contains(list("deletednotifications"), uid + "/" + o.optString("nid"))));
            case "delete/notification":
                list("deletednotifications").put(uid + "/" + p(s, "nid"));
                return status(200);
            case "notes/create":
            case "notes/update":
            case "notes/delete":
                return json(200, notes(name.substring(6), uid, new JSONArray(body)));
            case "getnotesofuser":
                return json(200, since(list("notes"), "changed", p(s, "ts"), o -> uid.equals(o.optString("uid"))));
            case "quiz/submit":
                JSONObject result = new JSONObject(body).put("result_id", String.valueOf(++seq)).put("eval_completed", true).put("changed", tick());
                if (!result.has("uid")) result.put("uid", uid);
                list("quizresults").put(result);
                return json(200, new JSONObject().put("result_id", result.get("result_id")).put("eval_completed", true));
            case "getquizresults":
                JSONObject ask = new JSONObject(body);
                return page(since(list("quizresults"), "result_id", ask.optString("result_id"), o -> ask.optString("uid").equals(o.optString("uid"))));
            case "getquizresultfromid":
                JSONObject found = find(list("quizresults"), "result_id", p(s, "resultid"));
                return found == null ? status(404) : json(200, new JSONObject().put("result_id", found.get("result_id")).put("eval_completed", found.get("eval_completed")));
            case "scormsetvalues":
                JSONObject record = new JSONObject(body).put("uid", uid).put("nid", p(s, "nid")).put("updated", tick());
                return json(200, replace(list("scorm"), record, "uid", "nid"));
            case "getscormattempts":
                String learner = new JSONObject(body).optString("uid");
                return page(since(list("scorm"), "updated", p(s, "updated"), o -> learner.equals(o.optString("uid"))));
            case "videoviewhistory":
                JSONArray views = new JSONObject(body).getJSONArray("videoviewed");
                for (int i = 0; i < views.length(); i++) list("videoviews").put(views.getJSONObject(i).put("timestamp", tick()));
                return json(200, views);
            case "getvideoviewhistory":
                return json(200, since(list("videoviews"), "timestamp", p(s, "ts"), o -> uid.equals(o.optString("uid"))));
            case "setsubscriptiondetails":
                JSONArray statuses = new JSONArray(body);
                for (int i = 0; i < statuses.length(); i++) replace(list("coursestatus"), statuses.getJSONObject(i), "uid", "nid");
                return status(200);
            case "getsubscriptiondetails":
                return json(200, select(list("coursestatus"), o -> uid.equals(o.optString("uid"))));
            case "user/subscriptions":
                return json(200, since(list("subscriptions"), "changed", p(s, "time"), o -> uid.equals(o.optString("uid"))));
            case "update/user_search":
                list("searches").put(new JSONObject(body).put("uid", uid));
                return status(200);
            case "test_collection/getcount":
                JSONObject counts = new JSONObject().put("active", 0).put("upcoming", 0).put("attempted", 0).put("missed", 0);
                for (JSONObject quiz : children(null, p(s, "nid"), groups(s, user))) {
                    String state = state(quiz, uid, now);
                    counts.put(state, counts.getInt(state) + 1);
                }
                return json(200, counts);
            case "getM3u8file":
                for (Iterator<String> it = db.getJSONObject("files").keys(); it.hasNext(); ) {
                    String file = it.next();
                    if (file.startsWith("files/" + p(s, "nid") + "/") && file.endsWith(".m3u8")) return newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, base + "/" + file);
                }
                return status(404);
            case "downloadposter":
                return file(s, "files/" + p(s, "nid") + "/poster.jpg");
        }
        if (name.startsWith("review") && name.endsWith("attempt")) {
            list("reviews").put(new JSONObject(body));
            return status(200);
        }
        if (name.startsWith("test_collection/") && name.endsWith("quiz")) {
            String wanted = name.substring(16, name.length() - 4);
            JSONArray quizzes = new JSONArray();
            for (JSONObject quiz : children(null, p(s, "nid"), groups(s, user))) if (state(quiz, uid, now).equals(wanted)) quizzes.put(quiz);
            return json(200, quizzes);
        }
        if (name.startsWith("download")) {
            // a zip of the object's files (quiz, or content as zip), else the content file, or where it lies
            String id = s.getParameters().containsKey("quizid") ? p(s, "quizid") : p(s, "nid");
            if (name.endsWith("/zip") || s.getParameters().containsKey("quizid")) return file(s, id + ".zip", zipFolder("files/" + id + "/"));
            JSONObject content = find(id);
            if (content == null) return status(404);
            String url = content.getString("resourceurl");
            if (s.getParameters().containsKey("download")) return file(s, url.substring(base.length() + 1).split("\\?")[0]);
            return json(200, new JSONArray().put(new JSONObject().put("videourl", new JSONObject().put(p(s, "format"), url))));
        }
        if (name.startsWith("getall")) return json(200, select(kind(name.substring(6)), o -> visible(o, groups(s, user))));
        if (name.endsWith("byuser")) return json(200, select(kind(name.substring(3, name.length() - 6)), o -> visible(o, groupsOf(uid))));
        if (name.endsWith("fromid") || name.endsWith("byid")) {
            JSONObject object = find(p(s, "nid"));
            if (object == null) return status(404);
            // the app reads a caption (type config CLIPPING_CAPTION_API) fetched with auth as one object, all else as arrays
            return json(200, name.contains("caption") && "true".equals(p(s, "auth")) ? object : new JSONArray().put(object));
        }
        Matcher m = CHILDREN.matcher(name);
        if (m.matches() && m.group(2).equals("user")) return json(200, select(kind(m.group(1)), o -> groupsOf(uid).contains(o.optString("nid"))));
        if (m.matches()) return json(200, children(kind(m.group(1)), p(s, "nid"), groups(s, user)));
        if (name.startsWith("get")) return json(200, children(kind(name.substring(3)), p(s, "nid"), groups(s, user)));
        return status(404);
    }

    /** Creates (server nid), updates or deletes the posted notes of the user; each change goes to the notes feed. */
    private JSONArray notes(String op, String uid, JSONArray posted) throws JSONException {
        JSONArray done = new JSONArray();
        for (int i = 0; i < posted.length(); i++) {
            JSONObject note = posted.getJSONObject(i);
            JSONObject stored = op.equals("create") ? null : find(list("notes"), "nid", note.optString("nid"));
            if (op.equals("create")) {
                stored = new JSONObject(note.toString()).put("nid", String.valueOf(++seq)).put("uid", note.optString("uid", uid));
                list("notes").put(stored);
            } else if (stored != null && op.equals("update")) {
                for (String key : new String[]{"note", "duration", "resourceid"}) if (note.has(key)) stored.put(key, note.get(key));
            }
            if (stored != null) done.put(stored.put("op", op).put("changed", tick()));
            else if (op.equals("delete")) done.put(new JSONObject().put("nid", note.optString("nid")));
        }
        return done;
    }

    /** Where a user stands with a quiz of a test collection, from its open/close times and the user's results. */
    private String state(JSONObject quiz, String uid, long now) {
        for (JSONObject r : select(list("quizresults"), o -> uid.equals(o.optString("uid")))) if (r.optString("nid").equals(quiz.optString("nid"))) return "attempted";
        if (now < quiz.optLong("quiz_open", 0)) return "upcoming";
        return now > quiz.optLong("quiz_close", Long.MAX_VALUE) ? "missed" : "active";
    }

    /** Monotonic server time, so that two changes never share a cursor value. */
    private long tick() {
        return clock = Math.max(clock + 1, System.currentTimeMillis() / 1000);
    }

    private static String p(IHTTPSession s, String name) {
        List<String> values = s.getParameters().get(name);
        return values == null || values.isEmpty() ? "" : values.get(0);
    }

    // ---------------------------------------------------------------- the catalogue

    /** The catalogue list of a type, named as the path names it ("categories" finds "category"). */
    private JSONArray kind(String name) {
        JSONObject objects = db.optJSONObject("objects");
        for (Iterator<String> it = objects.keys(); it.hasNext(); ) {
            String k = it.next();
            if (name.equals(k) || name.equals(k + "s") || name.equals(k.replaceAll("y$", "ies")) || name.equals(k.replace("_", ""))) return objects.optJSONArray(k);
        }
        return new JSONArray();
    }

    private JSONObject find(String nid) {
        JSONObject objects = db.optJSONObject("objects");
        for (Iterator<String> it = objects.keys(); it.hasNext(); ) {
            JSONObject o = find(objects.optJSONArray(it.next()), "nid", nid);
            if (o != null) return o;
        }
        return null;
    }

    /** Objects (of the list, or of every type) that name the parent nid in one of their id lists. */
    private List<JSONObject> children(JSONArray list, String nid, Set<String> groups) {
        List<JSONObject> found = new ArrayList<>();
        JSONObject objects = db.optJSONObject("objects");
        List<JSONArray> lists = new ArrayList<>();
        if (list != null) lists.add(list);
        else for (Iterator<String> it = objects.keys(); it.hasNext(); ) lists.add(objects.optJSONArray(it.next()));
        for (JSONArray l : lists) {
            for (JSONObject o : select(l, x -> visible(x, groups))) {
                for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
                    Object v = o.opt(keys.next());
                    if (v instanceof JSONArray && contains((JSONArray) v, nid)) {
                        found.add(o);
                        break;
                    }
                }
            }
        }
        return found;
    }

    /** The groups a request names (ids or titles, comma separated), else the user's groups. */
    private Set<String> groups(IHTTPSession s, JSONObject user) {
        if (p(s, "groups").length() == 0) return user == null ? null : ids(user.opt("groups"));
        Set<String> groups = new HashSet<>();
        for (String token : p(s, "groups").split(",")) {
            groups.add(token);
            for (JSONObject g : select(kind("group"), o -> token.equals(o.optString("title")))) groups.add(g.optString("nid"));
        }
        return groups;
    }

    private Set<String> groupsOf(String uids) {
        Set<String> groups = new HashSet<>();
        for (String uid : uids.split(",")) {
            JSONObject user = find(list("users"), "uid", uid);
            if (user != null) groups.addAll(ids(user.opt("groups")));
        }
        return groups;
    }

    /** An object without groups is open to all; one with groups needs one of them. */
    private static boolean visible(JSONObject o, Set<String> groups) {
        if (o == null || groups == null) return true;
        Set<String> own = ids(o.opt("group"));
        own.addAll(ids(o.opt("groups")));
        if (own.isEmpty()) return true;
        own.retainAll(groups);
        return !own.isEmpty();
    }

    /** Ids of a JSON array, of the text of one, or of a single id. */
    private static Set<String> ids(Object value) {
        Set<String> ids = new HashSet<>();
        try {
            if (value instanceof String && ((String) value).startsWith("[")) value = new JSONArray((String) value);
        } catch (JSONException e) {
            return ids;
        }
        if (value instanceof JSONArray) for (int i = 0; i < ((JSONArray) value).length(); i++) ids.add(((JSONArray) value).optString(i));
        else if (value != null && value != JSONObject.NULL && String.valueOf(value).length() > 0) ids.add(String.valueOf(value));
        return ids;
    }

    // ---------------------------------------------------------------- lists

    private static List<JSONObject> select(JSONArray list, Predicate<JSONObject> keep) {
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            if (o != null && keep.test(o)) found.add(o);
        }
        return found;
    }

    /** Items with field after the cursor (none or "" is 0), oldest first. */
    private static List<JSONObject> since(JSONArray list, String field, String cursor, Predicate<JSONObject> keep) {
        long after = number(cursor);
        List<JSONObject> found = select(list, o -> number(o.optString(field)) > after && keep.test(o));
        found.sort(Comparator.comparingLong(o -> number(o.optString(field))));
        return found;
    }

    private static long number(String text) {
        try {
            return (long) Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static JSONObject find(JSONArray list, String key, String value) {
        List<JSONObject> found = select(list, o -> value.equals(o.optString(key)));
        return found.isEmpty() ? null : found.get(0);
    }

    private static boolean contains(JSONArray list, String value) {
        for (int i = 0; i < list.length(); i++) if (value.equals(list.optString(i))) return true;
        return false;
    }

    /** Stores the item in place of the one with the same values of both keys. */
    private static JSONObject replace(JSONArray list, JSONObject item, String key1, String key2) {
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            if (o.optString(key1).equals(item.optString(key1)) && o.optString(key2).equals(item.optString(key2))) {
                put(list, i, item);
                return item;
            }
        }
        list.put(item);
        return item;
    }

    private static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void put(JSONArray a, int i, Object value) {
        try {
            a.put(i, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- responses

    private static Response json(int code, Object body) {
        if (body instanceof List) body = new JSONArray((List<?>) body);
        return newFixedLengthResponse(Response.Status.lookup(code), "application/json", String.valueOf(body));
    }

    private static Response page(List<JSONObject> items) {
        return json(items.size() > PAGE ? 201 : 200, items.subList(0, Math.min(PAGE, items.size())));
    }

    private static Response status(int code) {
        return newFixedLengthResponse(Response.Status.lookup(code), MIME_PLAINTEXT, "");
    }

    /** A seed file, from the offset of a "Range: bytes=N-" request on. */
    private Response file(IHTTPSession s, String path) {
        String text = db.optJSONObject("files").optString(path, null);
        return text == null ? status(404) : file(s, path, text.getBytes(StandardCharsets.UTF_8));
    }

    private static Response file(IHTTPSession s, String name, byte[] data) {
        String range = s.getHeaders().get("range");
        int from = range == null ? 0 : (int) number(range.replaceAll("bytes=(\\d+)-.*", "$1"));
        if (from >= data.length && from > 0) return status(416);
        String type = URLConnection.guessContentTypeFromName(name);
        Response r = newFixedLengthResponse(range == null ? Response.Status.OK : Response.Status.PARTIAL_CONTENT,
                type == null ? "application/octet-stream" : type, new ByteArrayInputStream(data, from, data.length - from), data.length - from);
        if (range != null) r.addHeader("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
        return r;
    }

    private byte[] zipFolder(String folder) throws Exception {
        List<Object> entries = new ArrayList<>();
        JSONObject files = db.getJSONObject("files");
        for (Iterator<String> it = files.keys(); it.hasNext(); ) {
            String path = it.next();
            if (path.startsWith(folder)) {
                entries.add(path.substring(folder.length()));
                entries.add(files.getString(path).getBytes(StandardCharsets.UTF_8));
            }
        }
        return zip(entries.toArray());
    }

    /** A zip of name, bytes, name, bytes, ... */
    static byte[] zip(Object... entries) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) entries[i]));
                zip.write((byte[]) entries[i + 1]);
            }
        }
        return out.toByteArray();
    }
}

/*
 * Stand-in for the Facebook Graph/FQL API and the VK API (version 3.0), which can't be reached
 * here. It is not the networks' code: a small HTTP server on loopback that answers the requests
 * this library sends, computed from the JSON data file stubs/social-api-data.json (users, their
 * friends, subscribers, likes and wall posts with comments, access tokens and the Facebook
 * application). Shared posts and exchanged tokens are kept in memory for the life of the server.
 *
 * Usage: SocialApiStub PORT [DATA_FILE]   (port 0 takes a free port)
 * Facebook is served at http://127.0.0.1:PORT/ and VK at http://127.0.0.1:PORT/method/.
 */
package apistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SocialApiStub {

    private static final long DAY = 86400;

    /** VK's permission bits of the scopes the data grants. */
    private static final Map<String, Integer> VK_SCOPE_BITS = Map.of("friends", 2, "photos", 4, "wall", 8192, "offline", 65536);

    private final JSONObject facebook;

    private final JSONObject vk;

    private final HttpServer server;

    /** The Unix time in seconds that the posts' ages count back from, so every reply gives a post the same time. */
    private final long startTime = System.currentTimeMillis() / 1000;

    /** Ids of the posts and tokens made while the server runs. */
    private int nextId = 1000;

    public SocialApiStub(int port, String dataFile) throws IOException, JSONException {
        JSONObject data;
        try (FileReader reader = new FileReader(dataFile, StandardCharsets.UTF_8)) {
            data = new JSONObject(new JSONTokener(reader));
        }
        facebook = data.getJSONObject("facebook");
        vk = data.getJSONObject("vk");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        SocialApiStub stub = new SocialApiStub(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "stubs/social-api-data.json");
        System.out.println("Social API stand-in listening on 127.0.0.1:" + stub.getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The posts now on a VK user's wall, for a caller that checks what a share left there.
     */
    public synchronized JSONArray vkWall(String userId) throws JSONException {
        return new JSONArray(vkUser(userId).getJSONArray("posts").toString());
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
            params.putAll(parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/method/")) {
                body = vk(path.substring("/method/".length()), params).toString();
            } else {
                Reply reply = facebook(path, params);
                status = reply.status;
                body = reply.body.toString();
            }
        } catch (JSONException | RuntimeException e) {
            status = 400;
            body = "Bad request : " + e;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> result = new HashMap<String, String>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int equals = pair.indexOf('=');
                String name = equals < 0 ? pair : pair.substring(0, equals);
                String value = equals < 0 ? "" : pair.substring(equals + 1);
                result.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return result;
    }

    private static int friendCount(JSONObject user) {
        return user.optJSONArray("friends") == null ? 0 : user.optJSONArray("friends").length();
    }

    private static List<String> strings(JSONArray array) throws JSONException {
        List<String> result = new ArrayList<String>();
        for (int i = 0; array != null && i < array.length(); i++) {
            result.add(array.getString(i));
        }
        return result;
    }

    // ----- FACEBOOK -----

    /**
     * Answers a Facebook request; an error comes with a non-200 status, as Facebook gives it.
     */
    private Reply facebook(String path, Map<String, String> params) throws JSONException {
        if (path.equals("/oauth/access_token")) {
            return exchangeToken(params);
        }
        JSONObject token = facebook.getJSONObject("tokens").optJSONObject(params.get("access_token"));
        if (token == null) {
            return facebookError(400, "Invalid OAuth access token.", 190, 0);
        }
        if (token.optBoolean("expired")) {
            return facebookError(400, "Error validating access token: Session has expired.", 190, 463);
        }
        String me = token.getString("user");
        if (path.equals("/fql")) {
            return new Reply(200, new JSONObject().put("data", fql(params.get("q").replace("me()", me), token)));
        }
        if (path.equals("/me/feed")) {
            if (!strings(token.getJSONArray("permissions")).contains("publish_actions")) {
                return facebookError(403, "(#200) The user hasn't authorized the application to perform this action", 200, 0);
            }
            String postId = me + "_" + nextId++;
            facebookUser(me).getJSONArray("posts").put(new JSONObject().put("id", postId).put("message", params.get("message"))
                    .put("link", params.get("link")).put("likes", 0).put("days_ago", 0).put("comments", new JSONArray()));
            return new Reply(200, new JSONObject().put("id", postId));
        }
        Matcher subscribers = Pattern.compile("/([^/]+)/subscribers").matcher(path);
        if (subscribers.matches()) {
            JSONObject user = facebookUser(subscribers.group(1).equals("me") ? me : subscribers.group(1));
            JSONArray data = new JSONArray();
            // The whole subscriber list comes back at once with no paging object, whereas the
            // Graph API splits such lists into pages.
            for (String id : strings(user == null ? null : user.optJSONArray("subscribers"))) {
                JSONObject subscriber = facebookUser(id);
                data.put(new JSONObject().put("id", id).put("name", subscriber.getString("name"))
                        .put("locale", subscriber.opt("locale")).put("gender", subscriber.opt("sex"))
                        .put("picture", new JSONObject().put("data", new JSONObject().put("url", subscriber.opt("pic_big")))));
            }
            return new Reply(200, new JSONObject().put("data", data));
        }
        return facebookError(404, "Unknown path " + path, 803, 0);
    }

    private static Reply facebookError(int status, String message, int code, int subcode) throws JSONException {
        JSONObject error = new JSONObject().put("message", message).put("type", "OAuthException").put("code", code);
        if (subcode != 0) {
            error.put("error_subcode", subcode);
        }
        return new Reply(status, new JSONObject().put("error", error));
    }

    private JSONObject facebookUser(String id) throws JSONException {
        return facebook.getJSONObject("users").optJSONObject(id);
    }

    /**
     * Trades a valid token of the application's user for a new one with the same user and
     * permissions, answered as form text.
     */
    private Reply exchangeToken(Map<String, String> params) throws JSONException {
        JSONObject app = facebook.getJSONObject("app");
        if (!"fb_exchange_token".equals(params.get("grant_type")) || !app.getString("id").equals(params.get("client_id"))
                || !app.getString("secret").equals(params.get("client_secret"))) {
            return facebookError(400, "Error validating application.", 101, 0);
        }
        JSONObject source = facebook.getJSONObject("tokens").optJSONObject(params.get("fb_exchange_token"));
        if (source == null || source.optBoolean("expired")) {
            return facebookError(400, "Invalid OAuth access token.", 190, 0);
        }
        String newToken = "fb-long-" + nextId++;
        facebook.getJSONObject("tokens").put(newToken, new JSONObject(source.toString()));
        // Every exchanged token reports expires=5183999, where Facebook reports the seconds the
        // new token has left.
        return new Reply(200, "access_token=" + newToken + "&expires=5183999");
    }

    /**
     * Answers the FQL queries the library sends, with me() already replaced by the user's id.
     */
    private JSONArray fql(String query, JSONObject token) throws JSONException {
        Matcher select = Pattern.compile("SELECT (.+?) (?i:from) (\\w+) (?i:where) (.*)").matcher(query);
        // Only single-table SELECT ... FROM ... WHERE queries are parsed, and anything else gets a
        // 400 plain-text reply, whereas Facebook answers a malformed FQL query with a JSON error.
        if (!select.matches()) {
            throw new IllegalArgumentException("Unknown FQL : " + query);
        }
        List<String> columns = Arrays.asList(select.group(1).split(",\\s*"));
        String where = select.group(3);
        JSONArray rows = new JSONArray();
        switch (select.group(2)) {
            case "permissions":
                JSONObject row = new JSONObject();
                List<String> granted = strings(token.getJSONArray("permissions"));
                for (String column : columns) {
                    row.put(column, granted.contains(column) ? 1 : 0);
                }
                rows.put(row);
                break;
            case "like":
                // The WHERE clause is ignored here and the rows are always the token user's likes,
                // whereas FQL would apply the clause.
                for (String id : strings(facebookUser(token.getString("user")).optJSONArray("likes"))) {
                    rows.put(new JSONObject().put("object_id", id));
                }
                break;
            case "user":
                Matcher friends = Pattern.compile("uid IN \\(SELECT uid2 FROM friend WHERE uid1=(\\w+) LIMIT (\\d+)(?: OFFSET (\\d+))?\\)").matcher(where);
                List<String> ids;
                if (friends.matches()) {
                    ids = strings(facebookUser(friends.group(1)).optJSONArray("friends"));
                    int offset = friends.group(3) == null ? 0 : Integer.parseInt(friends.group(3));
                    ids = ids.subList(Math.min(offset, ids.size()), Math.min(offset + Integer.parseInt(friends.group(2)), ids.size()));
                } else {
                    // Without the friend subquery, the clause must be exactly uid=ID; any other
                    // condition yields no rows, where FQL would evaluate it.
                    ids = Arrays.asList(where.replaceFirst("uid=", ""));
                }
                for (String id : ids) {
                    JSONObject user = facebookUser(id);
                    if (user != null) {
                        rows.put(facebookUserRow(id, user, columns));
                    }
                }
                break;
            case "stream":
                for (JSONObject post : facebookPosts(where)) {
                    rows.put(new JSONObject().put("post_id", post.getString("id")).put("message", post.opt("message"))
                            .put("likes", new JSONObject().put("count", post.optInt("likes")))
                            .put("comment_info", new JSONObject().put("comment_count", post.getJSONArray("comments").length())));
                }
                break;
            case "comment":
                for (JSONObject post : facebookPosts(where)) {
                    JSONArray comments = post.getJSONArray("comments");
                    for (int i = 0; i < comments.length(); i++) {
                        JSONObject comment = comments.getJSONObject(i);
                        rows.put(new JSONObject().put("id", comment.getString("id")).put("post_id", post.getString("id"))
                                .put("text", comment.getString("text")).put("time", postTime(post) + 3600 * (i + 1))
                                .put("fromid", comment.getString("from")).put("likes", comment.optInt("likes")));
                    }
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown FQL table : " + select.group(2));
        }
        return rows;
    }

    private static JSONObject facebookUserRow(String id, JSONObject user, List<String> columns) throws JSONException {
        JSONObject row = new JSONObject();
        for (String column : columns) {
            if (column.equals("uid")) {
                row.put(column, id);
            } else if (column.equals("friend_count")) {
                row.put(column, friendCount(user));
            } else {
                row.put(column, user.has(column) ? user.get(column) : JSONObject.NULL);
            }
        }
        return row;
    }

    /**
     * The stream rows that a WHERE clause on source_id, actor_id and created_time selects, newest
     * first.
     */
    private List<JSONObject> facebookPosts(String where) throws JSONException {
        Matcher stream = Pattern.compile(".*source_id=(\\w+) AND (?:type AND )?actor_id=(\\w+) AND created_time > (\\d+) LIMIT (\\d+)\\)?").matcher(where);
        if (!stream.matches()) {
            throw new IllegalArgumentException("Unknown stream condition : " + where);
        }
        JSONObject owner = facebookUser(stream.group(1));
        List<JSONObject> result = new ArrayList<JSONObject>();
        for (int i = 0; owner != null && i < owner.getJSONArray("posts").length(); i++) {
            JSONObject post = owner.getJSONArray("posts").getJSONObject(i);
            if (post.optString("from", stream.group(1)).equals(stream.group(2)) && postTime(post) > Long.parseLong(stream.group(3))) {
                result.add(post);
            }
        }
        result.sort(Comparator.comparingLong(this::postTime).reversed());
        return result.subList(0, Math.min(result.size(), Integer.parseInt(stream.group(4))));
    }

    /**
     * A post's time in Unix seconds, from its age in days, so the data holds on any date.
     */
    private long postTime(JSONObject post) {
        return startTime - post.optInt("days_ago") * DAY;
    }

    // ----- VK -----

    /**
     * VK answers every call with status 200: {"response":...} or {"error":{...}}.
     */
    private JSONObject vk(String method, Map<String, String> params) throws JSONException {
        JSONObject token = vk.getJSONObject("tokens").optJSONObject(params.get("access_token"));
        if (token == null || token.optBoolean("expired")) {
            return vkError(5, "User authorization failed: invalid session.");
        }
        String me = token.getString("user");
        try {
            Object response;
            if (method.equals("execute")) {
                response = execute(me, params.get("code"));
            } else if (method.equals("account.getAppPermissions")) {
                // Only the four scopes in VK_SCOPE_BITS add bits; any other scope adds 0, though
                // VK defines bits for further rights.
                int mask = 0;
                for (String scope : strings(token.getJSONArray("scopes"))) {
                    mask += VK_SCOPE_BITS.getOrDefault(scope, 0);
                }
                response = mask;
            } else {
                response = vkCall(me, method, new JSONObject(params));
            }
            return new JSONObject().put("response", response);
        } catch (VkError e) {
            return vkError(e.code, e.getMessage());
        }
    }

    private static JSONObject vkError(int code, String message) throws JSONException {
        return new JSONObject().put("error", new JSONObject().put("error_code", code).put("error_msg", message));
    }

    /**
     * Runs "return [API.method({...}),...];" call by call, giving one element per call.
     */
    private JSONArray execute(String me, String code) throws JSONException {
        // Only a literal return [API.method({...}), ...] list is understood. VK's execute runs
        // VKScript code with variables, loops and operators, which this parser rejects with a JSON
        // syntax error and so a 400 reply.
        JSONTokener tokener = new JSONTokener(code);
        tokener.nextTo('[');
        tokener.next('[');
        JSONArray results = new JSONArray();
        char next = tokener.nextClean();
        if (next == ']') {
            return results;
        }
        tokener.back();
        do {
            String method = tokener.nextTo('(').trim().replaceFirst("^API\\.", "");
            tokener.next('(');
            JSONObject args = (JSONObject) tokener.nextValue();
            tokener.next(')');
            // A failing call inside the list turns the whole reply into that call's error, whereas
            // VK's execute gives false for that element and lists the failure under
            // execute_errors.
            results.put(vkCall(me, method, args));
            next = tokener.nextClean();
        } while (next == ',');
        if (next != ']') {
            throw tokener.syntaxError("Expected ']'");
        }
        return results;
    }

    private Object vkCall(String me, String method, JSONObject args) throws JSONException {
        String fields = args.optString("fields");
        switch (method) {
            case "users.get":
                return vkUserObjects(Arrays.asList(args.optString("user_ids", args.optString("uids", me)).split(",")), fields);
            case "friends.get":
                return vkUserObjects(strings(vkUser(args.optString("user_id", me)).optJSONArray("friends")), fields);
            case "users.getFollowers":
                JSONArray followers = vkUserObjects(strings(vkUser(args.optString("user_id", me)).optJSONArray("followers")), fields);
                return new JSONObject().put("count", followers.length()).put("items", followers);
            case "wall.get":
                String owner = args.optString("owner_id", me);
                List<JSONObject> posts = new ArrayList<JSONObject>();
                JSONArray wall = vkUser(owner).getJSONArray("posts");
                for (int i = 0; i < wall.length(); i++) {
                    JSONObject post = wall.getJSONObject(i);
                    // Only filter=owner narrows the result, and any other filter value returns
                    // every post, while VK distinguishes further values such as others.
                    if (!args.optString("filter").equals("owner") || post.optString("from", owner).equals(owner)) {
                        posts.add(post);
                    }
                }
                posts.sort(Comparator.comparingLong(this::postTime).thenComparingInt((JSONObject post) -> post.optInt("id")).reversed());
                JSONArray page = new JSONArray().put(posts.size());
                int offset = args.optInt("offset");
                for (JSONObject post : posts.subList(Math.min(offset, posts.size()), Math.min(offset + args.optInt("count", 20), posts.size()))) {
                    page.put(new JSONObject().put("id", post.getInt("id")).put("from_id", Long.parseLong(post.optString("from", owner)))
                            .put("date", postTime(post)).put("text", post.optString("text"))
                            .put("comments", new JSONObject().put("count", post.getJSONArray("comments").length()))
                            .put("likes", new JSONObject().put("count", post.optInt("likes"))));
                }
                return page;
            case "wall.getComments":
                JSONObject post = vkPost(args.optString("owner_id", me), args.getInt("post_id"));
                JSONArray comments = post.getJSONArray("comments");
                JSONArray result = new JSONArray().put(comments.length());
                for (int i = 0; i < comments.length(); i++) {
                    JSONObject comment = comments.getJSONObject(i);
                    result.put(new JSONObject().put("cid", comment.getInt("cid")).put("from_id", Long.parseLong(comment.getString("from")))
                            .put("date", postTime(post) + 3600 * (i + 1)).put("text", comment.getString("text"))
                            .put("likes", new JSONObject().put("count", comment.optInt("likes"))));
                }
                return result;
            case "wall.post":
                int postId = nextId++;
                vkUser(args.optString("owner_id", me)).getJSONArray("posts").put(new JSONObject().put("id", postId).put("from", me)
                        .put("text", args.optString("message")).put("attachments", args.optString("attachments"))
                        .put("likes", 0).put("days_ago", 0).put("comments", new JSONArray()));
                return new JSONObject().put("post_id", postId);
            default:
                throw new VkError(3, "Unknown method passed : " + method);
        }
    }

    private JSONObject vkUser(String id) throws JSONException {
        JSONObject user = vk.getJSONObject("users").optJSONObject(id);
        if (user == null) {
            throw new VkError(113, "Invalid user id");
        }
        return user;
    }

    private JSONObject vkPost(String ownerId, int postId) throws JSONException {
        JSONArray wall = vkUser(ownerId).getJSONArray("posts");
        for (int i = 0; i < wall.length(); i++) {
            if (wall.getJSONObject(i).getInt("id") == postId) {
                return wall.getJSONObject(i);
            }
        }
        throw new VkError(100, "One of the parameters specified was missing or invalid: post_id");
    }

    /**
     * Users as VK gives them: uid and names always, the other data only when fields names it.
     */
    private JSONArray vkUserObjects(List<String> ids, String fields) throws JSONException {
        List<String> wanted = Arrays.asList(fields.split(","));
        JSONArray result = new JSONArray();
        for (String id : ids) {
            JSONObject user = vkUser(id);
            JSONObject object = new JSONObject().put("uid", Long.parseLong(id))
                    .put("first_name", user.getString("first_name")).put("last_name", user.getString("last_name"));
            // Only these four fields and a counters object holding friends alone are returned;
            // VK's users.get supports many more fields and counters.
            for (String field : new String[]{"sex", "photo_200_orig", "bdate", "relation"}) {
                if (wanted.contains(field) && user.has(field)) {
                    object.put(field, user.get(field));
                }
            }
            if (wanted.contains("counters")) {
                object.put("counters", new JSONObject().put("friends", friendCount(user)));
            }
            result.put(object);
        }
        return result;
    }

    private record Reply(int status, Object body) {
    }

    private static class VkError extends RuntimeException {

        private final int code;

        VkError(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}

/*
 * Stands in for what the remote hosts answer, keyed by the original host (x-stub-host): the
 * photo-sharing service's web login (www.instagram.com), its private API (i.instagram.com), its
 * public profile JSON (instagram.com), its media files (/media/ on any host), and the three
 * profile-picture lookup sites (instadp.io, www.instadp.com, instadphd.com). The accounts come
 * from data.json; sessions handed out by the login are kept in memory.
 */
package instastub;

import instastub.ServiceStub.Request;
import instastub.ServiceStub.Response;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers each request by its original host and path, using accounts read once from data.json into
 * maps by pk and by username, and posts indexed by id with their author's pk added. Any /media/
 * path gets a generated file. The web host serves cookies and the form login, which records a
 * session. The API host only answers when the sessionid and ds_user_id cookies match such a
 * session, then builds its feeds from those maps. The other hosts give the profile-picture JSON or
 * pages.
 */
final class Services {
    private static final Pattern REEL_MEDIA = Pattern.compile("/api/v1/feed/user/([^/]+)/reel_media/?");
    private static final Pattern MEDIA = Pattern.compile("/media/([^/]+)/([^/]+)\\.(jpg|mp4)");
    private static final Pattern PROFILE_PATH = Pattern.compile("/([^/]+)/?");
    private static final Pattern USER_PATH = Pattern.compile("/user/([^/]+)/?");
    private static final Pattern FULLSIZE_PATH = Pattern.compile("/fullsize/([^/]+)/?");

    private final String base;
    private final Map<String, JSONObject> usersByPk = new LinkedHashMap<>();
    private final Map<String, JSONObject> usersByName = new HashMap<>();
    private final Map<String, JSONObject> postsById = new HashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    Services(String dataJson, String base) {
        this.base = base;
        try {
            JSONArray users = new JSONObject(dataJson).getJSONArray("users");
            for (int i = 0; i < users.length(); i++) {
                JSONObject user = users.getJSONObject(i);
                usersByPk.put(user.getString("pk"), user);
                usersByName.put(user.getString("username"), user);
                JSONArray posts = user.getJSONArray("posts");
                for (int j = 0; j < posts.length(); j++) {
                    JSONObject post = posts.getJSONObject(j).put("author", user.getString("pk"));
                    postsById.put(post.getString("id"), post);
                }
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("instastub: bad data.json", e);
        }
    }

    Response handle(Request request) throws JSONException, IOException {
        if (request.path.startsWith("/media/")) {
            return media(request.path);
        }
        switch (request.host) {
            case "www.instagram.com":
                return web(request);
            case "i.instagram.com":
                return api(request);
            case "instagram.com":
                return lookup(request, "json", PROFILE_PATH);
            case "instadp.io":
            case "instadphd.com":
                return lookup(request, request.host, USER_PATH);
            case "www.instadp.com":
                return lookup(request, "instadp.com", FULLSIZE_PATH);
            default:
                return notFound();
        }
    }

    // ---- www.instagram.com: home page cookies and the ajax login ----

    private Response web(Request request) throws JSONException {
        if (request.path.startsWith("/accounts/login/ajax")) {
            return "POST".equals(request.method) ? login(request) : Response.text(405, "POST only");
        }
        if (!"GET".equals(request.method)) {
            return Response.text(405, "GET only");
        }
        return Response.html(200, "<!DOCTYPE html><html><head><title>Stub home</title></head><body></body></html>")
                .cookie("csrftoken=" + token() + "; Path=/")
                .cookie("mid=" + token() + "; Path=/");
    }

    private Response login(Request request) throws JSONException {
        Map<String, String> form = Request.form(request.body);
        JSONObject user = usersByName.get(form.getOrDefault("username", ""));
        boolean authenticated = user != null && user.getString("password").equals(form.get("password"));
        JSONObject body = new JSONObject().put("authenticated", authenticated).put("user", user != null);
        if (authenticated) {
            body.put("userId", user.getString("pk"));
        }
        // A failed login sets a csrftoken too, so a client always finds a set-cookie header.
        Response response = Response.json(200, body.put("status", "ok")).cookie("csrftoken=" + token() + "; Path=/");
        if (authenticated) {
            String sessionId = token();
            sessions.put(sessionId, user.getString("pk"));
            response.cookie("sessionid=" + sessionId + "; Path=/; HttpOnly")
                    .cookie("ds_user_id=" + user.getString("pk") + "; Path=/");
        }
        return response;
    }

    private static String token() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    // ---- i.instagram.com/api/v1/: answers for the signed-in user of the Cookie header ----

    private Response api(Request request) throws JSONException {
        Map<String, String> cookies = request.cookies();
        String pk = cookies.get("ds_user_id");
        String sessionId = cookies.get("sessionid");
        if (pk == null || sessionId == null || !pk.equals(sessions.get(sessionId))) {
            return Response.json(403, new JSONObject().put("message", "login_required").put("status", "fail"));
        }
        JSONObject me = usersByPk.get(pk);
        String path = request.path.endsWith("/") ? request.path : request.path + "/";
        Matcher reel = REEL_MEDIA.matcher(path);
        if (reel.matches()) {
            return ok(new JSONObject().put("items", stories(me, usersByPk.get(reel.group(1)))));
        }
        switch (path) {
            case "/api/v1/feed/reels_tray/":
                return ok(new JSONObject().put("tray", tray(me)));
            case "/api/v1/users/search/":
                return ok(new JSONObject().put("users", search(me, request.query.getOrDefault("q", ""))));
            case "/api/v1/feed/liked/":
                return ok(posts(strings(me, "liked")));
            case "/api/v1/feed/timeline/":
                List<String> ids = new ArrayList<>();
                for (String followed : strings(me, "follows")) {
                    JSONArray posts = usersByPk.get(followed).getJSONArray("posts");
                    for (int i = 0; i < posts.length(); i++) {
                        ids.add(posts.getJSONObject(i).getString("id"));
                    }
                }
                return ok(posts(ids));
            default:
                return notFound();
        }
    }

    private JSONArray tray(JSONObject me) throws JSONException {
        JSONArray tray = new JSONArray();
        if (strings(me, "stories").size() > 0) {
            tray.put(new JSONObject().put("id", me.getString("pk")).put("owner", summary(me)).put("user", summary(me)));
        }
        for (String pk : strings(me, "follows")) {
            JSONObject user = usersByPk.get(pk);
            if (user != null && strings(user, "stories").size() > 0) {
                tray.put(new JSONObject().put("id", pk).put("user", summary(user)));
            }
        }
        return tray;
    }

    /** A private account's stories are shown only to itself and its followers. */
    private JSONArray stories(JSONObject me, JSONObject owner) throws JSONException {
        JSONArray items = new JSONArray();
        if (owner == null || (owner.getBoolean("is_private") && owner != me && !follows(me, owner))) {
            return items;
        }
        List<String> names = strings(owner, "stories");
        for (int i = 0; i < names.size(); i++) {
            items.put(media(owner, names.get(i), owner.getString("pk") + "_" + i));
        }
        return items;
    }

    private JSONArray search(JSONObject me, String query) throws JSONException {
        String needle = query.toLowerCase(Locale.ROOT);
        JSONArray users = new JSONArray();
        for (JSONObject user : usersByPk.values()) {
            if (user.getString("username").toLowerCase(Locale.ROOT).contains(needle)
                    || user.getString("full_name").toLowerCase(Locale.ROOT).contains(needle)) {
                users.put(summary(user).put("friendship_status", new JSONObject().put("following", follows(me, user))));
            }
        }
        return users;
    }

    /** Feed items for the given post ids, e.g. liked posts or the timeline. */
    private JSONObject posts(List<String> ids) throws JSONException {
        JSONArray items = new JSONArray();
        for (String id : ids) {
            JSONObject post = postsById.get(id);
            if (post == null) {
                continue;
            }
            JSONObject author = usersByPk.get(post.getString("author"));
            List<String> names = strings(post, "media");
            JSONObject item = media(author, names.get(0), id).put("user", summary(author));
            if (names.size() > 1) {
                JSONArray carousel = new JSONArray();
                for (int i = 0; i < names.size(); i++) {
                    carousel.put(media(author, names.get(i), id + "_" + i));
                }
                item.remove("video_versions");
                item.put("media_type", 8).put("carousel_media", carousel);
            }
            items.put(item);
        }
        // Every feed comes back as a single page, with more_available fixed at false and no
        // cursor, unlike the real API, which pages through long feeds.
        return new JSONObject().put("items", items).put("num_results", items.length()).put("more_available", false);
    }

    /** One image or video item; a video's image candidate is its .jpg cover. */
    private JSONObject media(JSONObject owner, String name, String id) throws JSONException {
        boolean video = name.endsWith(".mp4");
        String image = video ? name.substring(0, name.length() - 4) + ".jpg" : name;
        // Each image has one 64 by 64 candidate, where the real service lists several sizes of the
        // actual picture.
        JSONObject candidate = new JSONObject().put("url", mediaUrl(owner, image)).put("width", 64).put("height", 64);
        JSONObject item = new JSONObject().put("id", id).put("media_type", video ? 2 : 1)
                .put("image_versions2", new JSONObject().put("candidates", new JSONArray().put(candidate)));
        if (video) {
            item.put("video_versions", new JSONArray().put(new JSONObject().put("url", mediaUrl(owner, name))
                    .put("width", 64).put("height", 64)));
        }
        return item;
    }

    private JSONObject summary(JSONObject user) throws JSONException {
        return new JSONObject().put("pk", user.getString("pk")).put("username", user.getString("username"))
                .put("full_name", user.getString("full_name")).put("is_private", user.getBoolean("is_private"))
                .put("profile_pic_url", mediaUrl(user, "profile.jpg"));
    }

    private boolean follows(JSONObject me, JSONObject user) throws JSONException {
        return strings(me, "follows").contains(user.getString("pk"));
    }

    // ---- profile-picture lookups: the JSON endpoint and three HTML pages ----

    private Response lookup(Request request, String source, Pattern pathPattern) throws JSONException {
        Matcher matcher = pathPattern.matcher(request.path);
        JSONObject user = matcher.matches()
                ? usersByName.get(URLDecoder.decode(matcher.group(1), StandardCharsets.UTF_8)) : null;
        if (user == null || !strings(user, "pic_sources").contains(source)) {
            return notFound();
        }
        String picture = mediaUrl(user, "profile.jpg") + "?src=" + source;
        switch (source) {
            case "json":
                if (!"1".equals(request.query.get("__a"))) {
                    return notFound();
                }
                // The service escapes ampersands in this URL; the app turns "&amp;" back into "&".
                JSONObject graphql = new JSONObject().put("user", new JSONObject()
                        .put("username", user.getString("username")).put("profile_pic_url_hd", picture + "&amp;size=hd"));
                return Response.json(200, new JSONObject().put("graphql", graphql));
            case "instadp.io":
                return page("<a id=\"hd_a\" href=\"" + picture + "\">Download HD</a>");
            case "instadp.com":
                return page("<div class=\"instadp-post\"><img src=\"" + picture + "\"></div>");
            default:
                return page("<a class=\"btn btn-primary download_link\" href=\"" + picture + "\">Download</a>");
        }
    }

    private static Response page(String content) {
        return Response.html(200, "<!DOCTYPE html><html><head><title>Profile picture</title></head><body>"
                + content + "</body></html>");
    }

    // ---- media: generated 64x64 JPEGs and small deterministic MP4-like files ----

    private String mediaUrl(JSONObject user, String name) throws JSONException {
        return base + "/media/" + user.getString("username") + "/" + name;
    }

    private Response media(String path) throws IOException {
        Matcher matcher = MEDIA.matcher(path);
        if (!matcher.matches() || !usersByName.containsKey(matcher.group(1))) {
            return notFound();
        }
        // Files are made up rather than stored. The Random is seeded from the path's hash, so the
        // same URL always gives the same bytes. An MP4 is only a 24-byte ftyp box (size, type and
        // brand, minor version, compatible brands) and a 264-byte mdat box of 256 random bytes,
        // 288 bytes in all, with no playable track. A JPEG is one solid random colour.
        Random random = new Random(path.hashCode());
        if (matcher.group(3).equals("mp4")) {
            byte[] payload = new byte[256];
            random.nextBytes(payload);
            ByteBuffer file = ByteBuffer.allocate(24 + 8 + payload.length);
            file.putInt(24).put(ascii("ftypisom")).putInt(0x200).put(ascii("isomiso2"));
            file.putInt(8 + payload.length).put(ascii("mdat")).put(payload);
            return new Response(200, "video/mp4", file.array());
        }
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(random.nextInt(0x1000000)));
        graphics.fillRect(0, 0, 64, 64);
        graphics.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        return new Response(200, "image/jpeg", jpeg.toByteArray());
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    // ---- helpers ----

    private static Response ok(JSONObject json) {
        return Response.json(200, json);
    }

    private static Response notFound() {
        return Response.text(404, "not found");
    }

    private static List<String> strings(JSONObject object, String key) throws JSONException {
        JSONArray array = object.optJSONArray(key);
        List<String> values = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            values.add(array.getString(i));
        }
        return values;
    }
}

// Stand-in for the app's server, which can't be had. It answers every Controller/Action the app
// sends (POST <host>/api/<Controller>/<Action>, form or multipart, signed as ApiRepository signs),
// keeps users, sessions, content, votes, favourites, comments, subscriptions and notifications in
// memory, starting from seed.json, and serves generated image files for the URLs its items name.
// Run: java apiserver.ApiServer [port]   (port 8099 by default, on 127.0.0.1 only)
package apiserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

public final class ApiServer {
    static final String SIGN_KEY = "YOUR_SIGNING_KEY";
    static final int PAGE = 10;
    static final Gson GSON = new Gson();
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final Pattern GENERATED = Pattern.compile("^\\w*?_(\\d+)x(\\d+)_([0-9a-f]{6})\\.(png|gif)$");
    static final Pattern LOGIN = Pattern.compile("^[a-zA-Z][a-zA-Z0-9_]{4,24}$");
    static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");

    static class User {
        long id;
        String login, email, password, gender = "M", token, avatarUrl = "", avatarTime = "", androidId = "";
        boolean avatar, gifAutostart, verified, premium;
    }

    static class Item {
        long id, by;
        String title, text = "";
        int w = 400, h = 300, hours, up, down, favs, fb, chunks;
        boolean gif, video, waiting;
        Map<Long, Integer> votes = new HashMap<>();
        Set<Long> faved = new HashSet<>();
        List<String> reports = new ArrayList<>();
        transient String kind, time;
    }

    static class Comment {
        long id, content, user, parent, thread;
        String kind, text = "", picture = "";
        int hours, pw, ph;
        boolean pic, pending;
        Map<Long, Integer> votes = new HashMap<>();
        List<String> reports = new ArrayList<>();
        transient String time;
    }

    static class Note {
        long id, user, comment;
        int hours;
        boolean aboutThread, read;
        transient String kind, time, header, text;
        transient long content, thread;
    }

    static class Sub {
        long user, thread;
        boolean ignored;
    }

    static class Data {
        List<User> users = new ArrayList<>();
        List<Item> images = new ArrayList<>(), games = new ArrayList<>(), jokes = new ArrayList<>();
        List<Comment> comments = new ArrayList<>();
        List<Note> notifications = new ArrayList<>();
        List<Sub> subscriptions = new ArrayList<>();
        transient Map<String, Long> sessions = new HashMap<>(), publishTokens = new HashMap<>();
        transient long nextId = 1000;
    }

    static class Upload {
        String contentType;
        byte[] bytes;
    }

    /** A reply other than 200: an error message, or a list of form errors under code 2012. */
    static class Fail extends RuntimeException {
        final int code;
        final List<String> errors;

        Fail(int code, String message) {
            super(message);
            this.code = code;
            this.errors = null;
        }

        Fail(List<String> errors) {
            super(errors.get(0));
            this.code = 2012;
            this.errors = errors;
        }
    }

    private final HttpServer http;
    private final String host;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private Data d;
    /** The mails the server would have sent (password reset links), oldest first. */
    public final List<String> outbox = Collections.synchronizedList(new ArrayList<>());

    private ApiServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        host = "http://127.0.0.1:" + http.getAddress().getPort();
        http.createContext("/", this::handle);
        reset();
    }

    public static void main(String[] args) throws IOException {
        ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
        System.out.println("API at " + server.host + "/api/");
    }

    public static ApiServer start(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        ApiServer server = new ApiServer(port);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** Drops every change and loads the seed again (system property apiserver.seed, the class path, or stubs/apiserver/seed.json). */
    public synchronized void reset() {
        String path = System.getProperty("apiserver.seed");
        InputStream resource = path == null ? ApiServer.class.getResourceAsStream("seed.json") : null;
        if (path == null) path = "stubs/apiserver/seed.json";
        try (InputStream in = resource != null ? resource : Files.newInputStream(Paths.get(path))) {
            d = GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Data.class);
        } catch (IOException e) {
            throw new IllegalStateException("No seed at " + path, e);
        }
        d.sessions = new HashMap<>();
        d.publishTokens = new HashMap<>();
        d.nextId = 1000;
        files.clear();
        outbox.clear();
        for (User u : d.users) {
            d.sessions.put(u.token, u.id);
            if (u.avatar) u.avatarUrl = generated("u" + u.id, 100, 100, u.id * 7);
        }
        for (String kind : new String[] {"Images", "Games", "Jokes"}) {
            for (Item it : items(kind)) {
                it.kind = kind;
                it.time = ago(it.hours);
            }
        }
        for (Comment c : d.comments) {
            c.time = ago(c.hours);
            c.thread = c.parent == 0 ? c.id : comment(c.parent).thread;
            if (c.pic) {
                c.pw = 300;
                c.ph = 200;
                c.picture = generated("cm" + c.id, c.pw, c.ph, c.id * 3);
            }
        }
        for (Note n : d.notifications) describe(n, comment(n.comment));
    }

    // ---- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                serveFile(ex, path.substring(7));
            } else if (path.startsWith("/page/")) {
                servePage(ex, path.substring(6).split("/"));
            } else if (path.startsWith("/profil/")) {
                serveProfile(ex, path.substring(8));
            } else if (path.startsWith("/api/") && "POST".equals(ex.getRequestMethod()) && path.split("/").length == 4) {
                String[] call = path.split("/");
                Map<String, String> p = new HashMap<>();
                Map<String, Upload> uploads = new HashMap<>();
                byte[] body = ex.getRequestBody().readAllBytes();
                String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
                if (type.startsWith("multipart/form-data")) {
                    parseMultipart(body, type.replaceAll(".*boundary=", "").trim(), p, uploads);
                } else {
                    parseForm(new String(body, StandardCharsets.UTF_8), p);
                }
                JsonObject reply;
                try {
                    reply = put(new JsonObject(), "code", 200, "data", call(call[2], call[3], p, uploads.get("image")));
                } catch (Fail f) {
                    reply = put(new JsonObject(), "code", f.code,
                            f.errors != null ? "errors" : "error", f.errors != null ? f.errors : f.getMessage());
                }
                send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    static void parseForm(String body, Map<String, String> p) {
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            p.put(URLDecoder.decode(key, StandardCharsets.UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    /** Parts as MultipartRequest writes them; bytes go through ISO-8859-1 so that they survive unchanged. */
    static void parseMultipart(byte[] body, String boundary, Map<String, String> p, Map<String, Upload> uploads) {
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (part.startsWith("--") || split < 0) continue;
            String head = part.substring(0, split);
            String content = part.substring(split + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            String name = find(head, "[; ]name=\"([^\"]*)\"");
            String fileName = find(head, "filename=\"([^\"]*)\"");
            if (fileName == null) {
                p.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            } else {
                Upload upload = new Upload();
                upload.contentType = String.valueOf(find(head, "(?i)content-type: *(\\S+)"));
                upload.bytes = content.getBytes(StandardCharsets.ISO_8859_1);
                uploads.put(name, upload);
            }
        }
    }

    private static String find(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        return m.find() ? m.group(1) : null;
    }

    /** md5 of the sorted key=URLEncoder(value) pairs joined by '&', with '*' as %2A, followed by the key. */
    static String signature(Map<String, String> params) {
        StringBuilder s = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
            if (!e.getKey().equals("signature")) s.append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8)).append('&');
        }
        String text = s.toString().replace("*", "%2A");
        if (!text.isEmpty()) text = text.substring(0, text.length() - 1);
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest((text + SIGN_KEY).getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void serveFile(HttpExchange ex, String name) throws IOException {
        byte[] bytes = files.get(name);
        Matcher m = GENERATED.matcher(name);
        if (bytes == null && m.matches()) {
            int w = Math.min(Integer.parseInt(m.group(1)), 2000), h = Math.min(Integer.parseInt(m.group(2)), 2000);
            BufferedImage image = new BufferedImage(Math.max(w, 1), Math.max(h, 1), BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = image.createGraphics();
            g.setColor(new Color(Integer.parseInt(m.group(3), 16)));
            g.fillRect(0, 0, w, h);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, m.group(4), out);
            bytes = out.toByteArray();
            files.put(name, bytes);
        }
        if (bytes == null && name.endsWith(".mp4")) {
            // Every video item plays the same one-second solid-colour clip, kept beside this file.
            try (InputStream in = ApiServer.class.getResourceAsStream("video.mp4")) {
                bytes = in.readAllBytes();
            }
        }
        if (bytes == null) {
            send(ex, 404, "text/plain", "No such file".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String ext = name.substring(name.lastIndexOf('.') + 1);
        send(ex, 200, ext.equals("mp4") ? "video/mp4" : "image/" + (ext.equals("jpg") ? "jpeg" : ext), bytes);
    }

    /** The page an item's url names: its title, text and picture. */
    private void servePage(HttpExchange ex, String[] kindAndId) throws IOException {
        String html = null;
        synchronized (this) {
            try {
                Item it = item(kindAndId[0], kindAndId.length > 1 ? kindAndId[1] : "");
                html = "<!DOCTYPE html><html><body><h1>" + escape(it.title) + "</h1><p>" + escape(it.text) + "</p>"
                        + (it.kind.equals("Jokes") ? "" : "<img src=\"" + imageUrl(it) + "\">") + "</body></html>";
            } catch (Fail f) {
                // No such item: answered with 404 below.
            }
        }
        if (html == null) send(ex, 404, "text/plain", "No such page".getBytes(StandardCharsets.UTF_8));
        else send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** A user's profile page, which the app opens from a comment's author (R.string.user_profile_url + login). */
    private void serveProfile(HttpExchange ex, String login) throws IOException {
        User u;
        synchronized (this) {
            u = findUser(x -> x.login.equals(login));
        }
        if (u == null) send(ex, 404, "text/plain", "No such user".getBytes(StandardCharsets.UTF_8));
        else send(ex, 200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><body><h1>" + escape(u.login)
                + "</h1>" + (u.avatar ? "<img src=\"" + u.avatarUrl + "\">" : "") + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    // ---- dispatch

    private synchronized JsonElement call(String controller, String action, Map<String, String> p, Upload upload) {
        if (!signature(p).equals(p.get("signature"))) throw new Fail(400, "Invalid request signature");
        switch (controller) {
            case "User":
                return user(action, p);
            case "Notifications":
                return notifications(action, p);
            case "Images": case "Games": case "Jokes":
                return content(controller, action, p, upload);
            default:
                throw new Fail(404, "Unknown action " + controller + "/" + action);
        }
    }

    private JsonElement content(String kind, String action, Map<String, String> p, Upload upload) {
        switch (action) {
            case "GetImages": case "GetGames": case "GetJokes":
                if (!action.equals("Get" + kind)) break;
                return list(kind, p);
            case "GetImageById": case "GetGameById": case "GetJokeById":
                if (!action.equals("Get" + kind.substring(0, kind.length() - 1) + "ById")) break;
                return itemJson(item(kind, p.get("id_content")), auth(p, false));
            case "VoteUpDown": {
                User me = auth(p, true);
                Item it = item(kind, p.get("id_content"));
                return put(message(vote(it.votes, me.id, p.get("vote"))), "cnt_votes_up", it.up + count(it.votes, 1),
                        "cnt_votes_down", it.down + count(it.votes, -1),
                        "vote_up", Integer.valueOf(1).equals(it.votes.get(me.id)),
                        "vote_down", Integer.valueOf(-1).equals(it.votes.get(me.id)));
            }
            case "AddToFavorites": case "RemoveFromFavorites": {
                User me = auth(p, true);
                Item it = item(kind, p.get("id_content"));
                if (action.startsWith("Add")) it.faved.add(me.id); else it.faved.remove(me.id);
                return put(new JsonObject(), "number_favorites", it.favs + it.faved.size());
            }
            case "ReportContent": {
                User me = auth(p, true);
                item(kind, p.get("id_content")).reports.add(me.login + ": " + p.getOrDefault("report_text", ""));
                return message("Thank you, the report was sent");
            }
            case "GetComments":
                return comments(kind, p);
            case "AddComment": case "EditComment":
                return saveComment(kind, action.equals("EditComment"), p, upload);
            case "VoteComment": {
                User me = auth(p, true);
                Comment c = comment(p.get("id_comment"));
                if (c.user == me.id) throw new Fail(400, "You cannot vote for your own comment");
                return put(message(vote(c.votes, me.id, p.get("vote"))), "id_comment", c.id,
                        "up", count(c.votes, 1), "down", count(c.votes, -1));
            }
            case "ReportComment": {
                User me = auth(p, true);
                comment(p.get("id_comment")).reports.add(me.login);
                return message("Thank you, the report was sent");
            }
            case "SubscribeThreadFromComment": {
                User me = auth(p, true);
                subscription(me.id, comment(p.get("id_comment")).thread).ignored = false;
                return message("You will be notified about new replies in this thread");
            }
            case "DeleteComment": {
                User me = auth(p, true);
                Comment c = comment(p.get("id_comment"));
                if (c.user != me.id) throw new Fail(400, "You can delete only your own comments");
                d.comments.removeIf(x -> x == c || (c.parent == 0 && x.thread == c.id));
                return message("The comment was deleted");
            }
            default:
                break;
        }
        throw new Fail(404, "Unknown action " + kind + "/" + action);
    }

    // ---- content lists

    private JsonElement list(String kind, Map<String, String> p) {
        User me = auth(p, false);
        String sort = p.getOrDefault("sort_type", "").trim();
        if ("true".equals(p.get("favorites"))) sort = "FAVORITES";
        String query = p.getOrDefault("search_query", "").trim().toLowerCase();
        Predicate<Item> keep;
        if (sort.equals("FAVORITES") || sort.equals("ADDED_BY_USER")) {
            User user = auth(p, true);
            keep = sort.equals("FAVORITES") ? it -> it.faved.contains(user.id) : it -> it.by == user.id;
        } else {
            boolean waiting = sort.equals("WAITING_ROOM");
            keep = it -> it.waiting == waiting;
        }
        Comparator<Item> newest = Comparator.<Item>comparingInt(it -> it.hours).thenComparing(it -> -it.id);
        Comparator<Item> best = Comparator.<Item>comparingInt(it -> -score(it)).thenComparing(newest);
        Comparator<Item> popular = Comparator.<Item>comparingInt(it -> -popularity(it)).thenComparing(newest);
        Comparator<Item> order = newest;
        int maxHours = Integer.MAX_VALUE;
        switch (sort) {
            case "BEST": order = best; break;
            case "POPULAR": order = popular; break;
            case "POPULAR_24": order = popular; maxHours = 24; break;
            case "POPULAR_7": order = popular; maxHours = 7 * 24; break;
            case "POPULAR_14": order = popular; maxHours = 14 * 24; break;
            case "MONTH": order = best; maxHours = 30 * 24; break;
            default: break;
        }
        int limit = maxHours;
        List<Item> found = items(kind).stream()
                .filter(keep)
                .filter(it -> it.hours <= limit)
                .filter(it -> query.isEmpty() || (it.title + " " + it.text).toLowerCase().contains(query))
                .sorted(order)
                .collect(Collectors.toList());
        // A random order stays the same for one user, so that its pages follow on.
        if (sort.equals("RANDOM")) Collections.shuffle(found, new Random(p.getOrDefault("id_user", "").hashCode()));
        int offset = (int) Math.max(0, number(p.get("offset")));
        if (offset >= found.size()) throw new Fail(204, offset == 0 ? "Nothing found" : "No more items");
        JsonArray page = new JsonArray();
        for (Item it : found.subList(offset, Math.min(found.size(), offset + PAGE))) page.add(itemJson(it, me));
        return page;
    }

    private int score(Item it) {
        return it.up + count(it.votes, 1) - it.down - count(it.votes, -1);
    }

    private int popularity(Item it) {
        return it.up + it.down + it.votes.size() + it.favs + it.faved.size() + commentCount(it);
    }

    private JsonObject itemJson(Item it, User me) {
        JsonObject o = new JsonObject();
        int up = it.up + count(it.votes, 1), down = it.down + count(it.votes, -1);
        Integer mine = me == null ? null : it.votes.get(me.id);
        put(o, "id", it.id, "sequence", it.id, "title", it.title, "url", host + "/page/" + it.kind + "/" + it.id,
                "update_time", it.time, "width", it.w, "height", it.h, "number_rates", up + down, "cnt_votes_up", up,
                "cnt_votes_down", down, "user_vote_up", Integer.valueOf(1).equals(mine),
                "user_vote_down", Integer.valueOf(-1).equals(mine),
                "avg_rating", up + down == 0 ? 0.0 : 5.0 * up / (up + down), "number_comments", commentCount(it),
                "number_favorites", it.favs + it.faved.size(), "number_fb", it.fb,
                "is_faved", me != null && it.faved.contains(me.id));
        String still = generated(it.kind.substring(0, 1).toLowerCase() + it.id, it.w, it.h, it.id * 5 + it.kind.length());
        switch (it.kind) {
            case "Images":
                put(o, "url_image", imageUrl(it), "url_thumb", still, "gif", it.gif,
                        "gif_url_static", it.gif ? still : "", "is_video", it.video,
                        "video_url_static", it.video ? still : "", "chunked", it.chunks > 0);
                JsonArray chunks = new JsonArray();
                for (int i = 1; i <= it.chunks; i++) {
                    chunks.add(put(new JsonObject(), "sequence_number", i,
                            "url_image", generated("i" + it.id + "c" + i, it.w, it.h / it.chunks, it.id * 5 + i),
                            "width", it.w, "height", it.h / it.chunks));
                }
                o.add("chunks", chunks);
                o.addProperty("vote_mask", "");
                break;
            case "Games":
                put(o, "description", it.text, "game_code", "game" + it.id, "url_image", still, "url_thumb", still,
                        "url_share", host + "/page/" + it.kind + "/" + it.id,
                        "url_code", host + "/page/" + it.kind + "/" + it.id, "new", it.hours < 72);
                break;
            default:
                o.addProperty("text", it.text);
                break;
        }
        return o;
    }

    private String imageUrl(Item it) {
        String name = it.kind.substring(0, 1).toLowerCase() + it.id;
        if (it.video) return host + "/files/" + name + ".mp4";
        return it.gif ? generated(name + "a", it.w, it.h, it.id * 5 + it.kind.length()).replace(".png", ".gif")
                : generated(name, it.w, it.h, it.id * 5 + it.kind.length());
    }

    /** URL of a solid-colour PNG, drawn when first fetched; the colour follows from seed. */
    private String generated(String name, int w, int h, long seed) {
        return String.format("%s/files/%s_%dx%d_%06x.png", host, name, w, h, Color.HSBtoRGB((seed * 0.137f) % 1f, 0.55f, 0.85f) & 0xffffff);
    }

    // ---- comments

    private JsonElement comments(String kind, Map<String, String> p) {
        Item it = item(kind, p.get("id_content"));
        List<Comment> roots = d.comments.stream().filter(c -> visible(c, it) && c.parent == 0)
                .sorted(Comparator.comparingLong(c -> -c.id)).collect(Collectors.toList());
        if (roots.isEmpty()) throw new Fail(204, "No comments yet");
        JsonArray out = new JsonArray();
        for (Comment root : roots) {
            List<Comment> replies = d.comments.stream().filter(c -> visible(c, it) && c.thread == root.id && c != root)
                    .sorted(Comparator.comparingLong(c -> c.id)).collect(Collectors.toList());
            out.add(commentJson(root, replies.size()));
            for (Comment reply : replies) out.add(commentJson(reply, 0));
        }
        return out;
    }

    private static boolean visible(Comment c, Item it) {
        return !c.pending && c.kind.equals(it.kind) && c.content == it.id;
    }

    private JsonObject commentJson(Comment c, int children) {
        User author = findUser(u -> u.id == c.user);
        Comment parent = c.parent == 0 ? null : d.comments.stream().filter(x -> x.id == c.parent).findFirst().orElse(null);
        User parentAuthor = parent == null ? null : findUser(u -> u.id == parent.user);
        return put(new JsonObject(), "id", c.id, "comment", escape(c.text), "time_comment", c.time, "up", count(c.votes, 1),
                "down", count(c.votes, -1), "is_parent", c.parent == 0, "is_child", c.parent != 0,
                "parent_thread", String.valueOf(c.thread), "children_cnt", children,
                "parent_user_login", parentAuthor == null ? "" : parentAuthor.login, "id_user", c.user,
                "login", author == null ? "deleted" : author.login, "user_deleted", author == null,
                "avatar", author != null && author.avatar, "avatar_url", author == null ? "" : author.avatarUrl,
                "premium", author != null && author.premium, "with_picture", !c.picture.isEmpty(),
                "picture_url", c.picture, "picture_url_preview", c.picture, "picture_width", c.pw,
                "picture_height", c.ph);
    }

    private JsonElement saveComment(String kind, boolean edit, Map<String, String> p, Upload upload) {
        User me = auth(p, true);
        Item it = item(kind, p.get("id_content"));
        String text = p.getOrDefault("comment", "").trim();
        if (text.isEmpty() && (edit || upload == null)) throw new Fail(400, "The comment is empty");
        Comment c;
        if (edit) {
            c = comment(p.get("id_comment"));
            if (c.user != me.id) throw new Fail(400, "You can edit only your own comments");
            c.text = text;
        } else {
            c = new Comment();
            c.id = d.nextId++;
            c.kind = kind;
            c.content = it.id;
            c.user = me.id;
            c.text = text;
            c.time = ago(0);
            c.pending = !me.verified;
            Comment parent = p.containsKey("id_parent") ? comment(p.get("id_parent")) : null;
            if (parent != null && (parent.content != it.id || !parent.kind.equals(kind))) throw new Fail(400, "The reply does not belong here");
            c.parent = parent == null ? 0 : parent.id;
            c.thread = parent == null ? c.id : parent.thread;
            if (upload != null) {
                String ext = (upload.contentType.contains("/") ? upload.contentType.replaceAll(".*/", "") : upload.contentType).toLowerCase().replaceAll("[^a-z0-9]", "");
                String name = "up/c" + c.id + "." + (ext.isEmpty() ? "jpg" : ext);
                files.put(name, upload.bytes);
                c.picture = host + "/files/" + name;
                try {
                    BufferedImage image = ImageIO.read(new ByteArrayInputStream(upload.bytes));
                    if (image != null) {
                        c.pw = image.getWidth();
                        c.ph = image.getHeight();
                    }
                } catch (IOException ignored) {
                    // Not a picture ImageIO can read: its size stays unknown (0).
                }
            }
            d.comments.add(c);
            if (!c.pending) notifyThread(c, parent, me);
        }
        JsonObject o = message(c.pending ? "Your comment will appear once your account is verified"
                : edit ? "The comment was changed" : "The comment was added");
        put(o, "id", c.id, "number_comments", commentCount(it), "needs_verification", c.pending);
        return o;
    }

    /** The author of the comment replied to, then each subscriber of the thread who has not ignored it. */
    private void notifyThread(Comment c, Comment parent, User author) {
        Set<Long> told = new HashSet<>();
        told.add(author.id);
        if (parent != null && told.add(parent.user)) addNote(parent.user, c, false);
        for (Sub s : new ArrayList<>(d.subscriptions)) {
            if (s.thread == c.thread && !s.ignored && told.add(s.user)) addNote(s.user, c, true);
        }
    }

    private void addNote(long user, Comment c, boolean aboutThread) {
        Note n = new Note();
        n.id = d.nextId++;
        n.user = user;
        n.comment = c.id;
        n.aboutThread = aboutThread;
        d.notifications.add(n);
        describe(n, c);
    }

    private void describe(Note n, Comment c) {
        User author = findUser(u -> u.id == c.user);
        String login = author == null ? "deleted" : author.login;
        n.time = ago(n.hours);
        n.kind = c.kind;
        n.content = c.content;
        n.thread = c.thread;
        n.header = n.aboutThread ? login + " replied in a thread you follow" : login + " replied to your comment";
        n.text = "<b>" + escape(login) + "</b>: " + escape(c.text);
    }

    // ---- notifications

    private JsonElement notifications(String action, Map<String, String> p) {
        User me = auth(p, true);
        switch (action) {
            case "GetUnreadCnt":
                return put(new JsonObject(), "cnt", d.notifications.stream().filter(n -> n.user == me.id && !n.read).count());
            case "GetNotifications": {
                List<Note> mine = d.notifications.stream().filter(n -> n.user == me.id)
                        .sorted(Comparator.<Note>comparingInt(n -> n.hours).thenComparing(n -> -n.id)).collect(Collectors.toList());
                if (mine.isEmpty()) throw new Fail(204, "No notifications");
                JsonArray out = new JsonArray();
                for (Note n : mine) {
                    Item it = items(n.kind).stream().filter(x -> x.id == n.content).findFirst().orElse(null);
                    Sub sub = d.subscriptions.stream().filter(s -> s.user == me.id && s.thread == n.thread).findFirst().orElse(null);
                    JsonObject o = new JsonObject();
                    put(o, "id", n.id, "notify_time", n.time, "notification", n.text,
                            "notification_header", n.header, "url", host + "/page/" + n.kind + "/" + n.content,
                            "url_title", it == null ? "" : it.title, "section", n.kind,
                            "id_comment", String.valueOf(n.comment), "id_content", String.valueOf(n.content),
                            "notification_type", n.aboutThread ? "thread_reply" : "comment_reply", "read", n.read,
                            "notification_about_thread", n.aboutThread,
                            "notification_thread_ignored", sub != null && sub.ignored);
                    out.add(o);
                    n.read = true;
                }
                return out;
            }
            case "IgnoreThreadByNotificationId": case "ResubscribeThreadByNotificationId": {
                long id = number(p.get("id_notification"));
                Note n = d.notifications.stream().filter(x -> x.id == id && x.user == me.id).findFirst()
                        .orElseThrow(() -> new Fail(404, "No such notification"));
                boolean ignore = action.startsWith("Ignore");
                subscription(me.id, n.thread).ignored = ignore;
                return message(ignore ? "You will get no more notifications from this thread" : "You will be notified about this thread again");
            }
            default:
                throw new Fail(404, "Unknown action Notifications/" + action);
        }
    }

    private Sub subscription(long user, long thread) {
        for (Sub s : d.subscriptions) if (s.user == user && s.thread == thread) return s;
        Sub s = new Sub();
        s.user = user;
        s.thread = thread;
        d.subscriptions.add(s);
        return s;
    }

    // ---- users

    private JsonElement user(String action, Map<String, String> p) {
        switch (action) {
            case "Login": {
                String login = p.getOrDefault("login", "").trim();
                User u = findUser(x -> x.login.equalsIgnoreCase(login) || x.email.equalsIgnoreCase(login));
                if (u == null || !u.password.equals(p.get("password"))) throw new Fail(400, "Wrong login or password");
                u.androidId = p.getOrDefault("android_id", u.androidId);
                return userJson(u, newSession(u));
            }
            case "Register": {
                String login = p.getOrDefault("login", "").trim(), email = p.getOrDefault("email", "").trim(), password = p.getOrDefault("password", "");
                List<String> errors = new ArrayList<>();
                if (!LOGIN.matcher(login).matches()) errors.add("The login must be 5 to 25 letters, digits or _, starting with a letter");
                else if (findUser(x -> x.login.equalsIgnoreCase(login)) != null) errors.add("This login is taken");
                checkEmail(email, errors);
                checkPassword(password, errors);
                if (login.equals(password)) errors.add("The password must differ from the login");
                if (!p.getOrDefault("gender", "").matches("[FM]")) errors.add("Choose your sex");
                if (!"true".equals(p.get("terms"))) errors.add("You must accept the terms");
                if (!errors.isEmpty()) throw new Fail(errors);
                User u = new User();
                u.id = d.nextId++;
                u.login = login;
                u.email = email;
                u.password = password;
                u.gender = p.get("gender");
                u.androidId = p.getOrDefault("android_id", "");
                d.users.add(u);
                outbox.add("To " + email + ": welcome, confirm your account at " + host + "/confirm/" + token());
                return userJson(u, newSession(u));
            }
            case "ForgottenPassword": {
                String key = p.getOrDefault("login_email", "").trim();
                User u = findUser(x -> x.login.equalsIgnoreCase(key) || x.email.equalsIgnoreCase(key));
                if (u == null) throw new Fail(400, "No account has this login or e-mail");
                outbox.add("To " + u.email + ": set a new password at " + host + "/reset/" + token());
                return message("A link to set a new password was sent to your e-mail");
            }
            default:
                break;
        }
        User me = auth(p, true);
        switch (action) {
            case "GetInitialData":
                if (p.containsKey("android_id")) me.androidId = p.get("android_id");
                return userJson(me, p.get("token"));
            case "ChangeEmail": {
                String email = p.getOrDefault("email", "").trim();
                List<String> errors = new ArrayList<>();
                if (!me.password.equals(p.get("password"))) errors.add("Wrong password");
                checkEmail(email, errors);
                if (!errors.isEmpty()) throw new Fail(errors);
                me.email = email;
                return message("Your e-mail was changed");
            }
            case "ChangePassword": {
                String password = p.getOrDefault("new_password", "");
                List<String> errors = new ArrayList<>();
                if (!me.password.equals(p.get("old_password"))) errors.add("The current password is wrong");
                checkPassword(password, errors);
                if (!password.equals(p.get("repeat_password"))) errors.add("The new passwords differ");
                if (!errors.isEmpty()) throw new Fail(errors);
                me.password = password;
                return message("Your password was changed");
            }
            case "ChangeAvatar": {
                byte[] bytes;
                try {
                    bytes = Base64.getMimeDecoder().decode(p.getOrDefault("base64_avatar_image", ""));
                } catch (IllegalArgumentException e) {
                    bytes = new byte[0];
                }
                if (bytes.length == 0) throw new Fail(400, "The picture could not be read");
                boolean gif = new String(bytes, 0, Math.min(4, bytes.length), StandardCharsets.ISO_8859_1).equals("GIF8");
                String name = "up/a" + me.id + "_" + d.nextId++ + (gif ? ".gif" : ".jpg");
                files.put(name, bytes);
                me.avatar = true;
                me.avatarUrl = host + "/files/" + name;
                me.avatarTime = ago(0);
                return message("Your avatar was changed");
            }
            case "ChangeGifAutostart":
                me.gifAutostart = !me.gifAutostart;
                return message(me.gifAutostart ? "GIFs will start by themselves" : "GIFs will start when tapped");
            case "Logout":
                d.sessions.remove(p.get("token"));
                return message("You are logged out");
            case "GetPublishToken": {
                String token = token();
                d.publishTokens.put(token, me.id);
                return put(new JsonObject(), "token", token);
            }
            default:
                throw new Fail(404, "Unknown action User/" + action);
        }
    }

    private void checkEmail(String email, List<String> errors) {
        if (!EMAIL.matcher(email).matches()) errors.add("The e-mail address is not valid");
        else if (findUser(x -> x.email.equalsIgnoreCase(email)) != null) errors.add("This e-mail address is taken");
    }

    private static void checkPassword(String password, List<String> errors) {
        if (password.length() < 6 || password.length() > 2048) errors.add("The password must have at least 6 characters");
    }

    private String newSession(User u) {
        String token = token();
        d.sessions.put(token, u.id);
        return token;
    }

    private JsonObject userJson(User u, String token) {
        return put(new JsonObject(), "id_user", u.id, "onesignal_external_user_id", "user-" + u.id, "token", token, "login", u.login,
                "email", u.email, "gender", u.gender, "avatar", u.avatar, "avatar_url", u.avatarUrl,
                "time_avatar_change", u.avatarTime, "gif_autostart", u.gifAutostart,
                "notification_cnt", d.notifications.stream().filter(n -> n.user == u.id && !n.read).count());
    }

    /**
     * The user the request's id_user and token name. Without them: null, or 400 where a login is
     * required. With a token that is not that user's session: null, or 403 where a login is required.
     */
    private User auth(Map<String, String> p, boolean required) {
        String id = p.getOrDefault("id_user", ""), token = p.getOrDefault("token", "");
        if (id.isEmpty() || id.equals("0") || token.isEmpty()) {
            if (required) throw new Fail(400, "Log in first");
            return null;
        }
        Long owner = d.sessions.get(token);
        if (owner == null || !String.valueOf(owner).equals(id)) {
            if (required) throw new Fail(403, "Your session has expired");
            return null;
        }
        return findUser(u -> u.id == owner);
    }

    // ---- helpers

    private List<Item> items(String kind) {
        switch (kind) {
            case "Images": return d.images;
            case "Games": return d.games;
            case "Jokes": return d.jokes;
            default: throw new Fail(404, "Unknown content type " + kind);
        }
    }

    private Item item(String kind, String id) {
        long wanted = number(id);
        return items(kind).stream().filter(it -> it.id == wanted).findFirst().orElseThrow(() -> new Fail(404, "This content does not exist"));
    }

    private Comment comment(String id) {
        return comment(number(id));
    }

    private Comment comment(long wanted) {
        return d.comments.stream().filter(c -> c.id == wanted).findFirst().orElseThrow(() -> new Fail(404, "This comment does not exist"));
    }

    private User findUser(Predicate<User> test) {
        return d.users.stream().filter(test).findFirst().orElse(null);
    }

    private int commentCount(Item it) {
        return (int) d.comments.stream().filter(c -> visible(c, it)).count();
    }

    /** Casts a vote of "up" or "down"; the same vote again takes it back. Returns the message to show. */
    private static String vote(Map<Long, Integer> votes, long user, String direction) {
        if (!"up".equals(direction) && !"down".equals(direction)) throw new Fail(400, "Unknown vote");
        int value = "up".equals(direction) ? 1 : -1;
        if (Integer.valueOf(value).equals(votes.get(user))) {
            votes.remove(user);
            return "Your vote was withdrawn";
        }
        votes.put(user, value);
        return "Your vote was counted";
    }

    private static int count(Map<Long, Integer> votes, int value) {
        return (int) votes.values().stream().filter(v -> v == value).count();
    }

    /** Adds each key and value (a number, boolean, string or JSON) to o. */
    private static JsonObject put(JsonObject o, Object... pairs) {
        for (int i = 0; i < pairs.length; i += 2) o.add((String) pairs[i], GSON.toJsonTree(pairs[i + 1]));
        return o;
    }

    private static JsonObject message(String text) {
        return put(new JsonObject(), "msg", text);
    }

    private static long number(String text) {
        try {
            return Long.parseLong(text == null ? "" : text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private String token() {
        return String.format("%032x", new java.math.BigInteger(128, random));
    }

    private static String ago(int hours) {
        return LocalDateTime.now().minusHours(hours).format(TIME);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}

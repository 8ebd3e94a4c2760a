/*
 * Stand-in for the short-video service's servers, which no run can reach: the shorts API (login,
 * feed, series and single lists, copyright notices, VE and UB reports), the CDN strategy server
 * and the CDN nodes (the speed-test sample and the videos, plain or AES-128 encrypted). Part of
 * StandInServer; every answer is computed from the "shorts" section of data.json and the request.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import fi.iki.elonen.NanoHTTPD;

import standin.StandInServer.Call;
import standin.StandInServer.Reply;

import static standin.StandInData.num;
import static standin.StandInData.str;

/**
 * Paths under "shorts/": "wow/v1/&lt;call&gt;" for the API (login on the root domain, the others on
 * the domains the login hands out: video "shorts/", log "shorts/log/"), "wow/v1/cdn.json" (also at
 * the root, where the login's cdnPolicy setting points) for the CDN strategy, "cdn/sample.mp4" for
 * the speed test, "v/&lt;wid&gt;_720.mp4" for the videos and "share/&lt;wid&gt;" for the shared page.
 * Media go out at the rate of the CDN node the request's Host names. Logins, favourites and plays
 * are kept per run.
 */
final class StandInShorts {

    private final StandInServer server;
    private final JsonObject shorts;
    private final Map<Long, JsonObject> items = new LinkedHashMap<>();
    private final Map<String, JsonObject> authors = new LinkedHashMap<>();
    private final Map<String, Long> uids = Collections.synchronizedMap(new LinkedHashMap<String, Long>());
    private final Map<Long, Set<Long>> favourites = Collections.synchronizedMap(new LinkedHashMap<Long, Set<Long>>());
    private final Map<Long, List<Long>> history = Collections.synchronizedMap(new LinkedHashMap<Long, List<Long>>());
    /** Uploaded video records by wid: the create body, and the bytes received per file type (1 cover, 2 video). */
    private final Map<Long, JsonObject> records = Collections.synchronizedMap(new LinkedHashMap<Long, JsonObject>());
    private final Map<String, ByteArrayOutputStream> files = Collections.synchronizedMap(new LinkedHashMap<String, ByteArrayOutputStream>());
    /** Billing: unpaid; only a test may set it to paid, from its own code. */
    volatile boolean paid;

    StandInShorts(StandInServer server) {
        this.server = server;
        this.shorts = server.data.section("shorts");
        for (JsonElement e : array(shorts, "authors")) {
            authors.put(str(e.getAsJsonObject(), "uid"), e.getAsJsonObject());
        }
        for (JsonElement e : array(shorts, "videos")) {
            JsonObject v = e.getAsJsonObject();
            items.put((long) num(v, "wow_id", 0), v);
        }
        // Each episode of a series is an item of its own, wid firstWid + n - 1.
        for (JsonElement e : array(shorts, "series")) {
            JsonObject s = e.getAsJsonObject();
            for (int n = 1; n <= num(s, "episodes", 0); n++) {
                JsonObject ep = new JsonObject();
                ep.addProperty("wow_id", num(s, "firstWid", 0) + n - 1);
                ep.addProperty("author", str(s, "author"));
                ep.addProperty("desc", str(s, "desc"));
                ep.addProperty("series", str(s, "id"));
                ep.addProperty("episodes", n);
                ep.addProperty("series_episodes", num(s, "episodes", 0));
                ep.addProperty("series_over", num(s, "over", 0));
                ep.addProperty("series_title", str(s, "title"));
                ep.addProperty("ppv", n > num(s, "freeEpisodes", 0) ? 1 : 0);
                for (String k : new String[] {"digg", "favorite", "share", "play"}) {
                    ep.addProperty(k, num(s, k, 0));
                }
                items.put((long) num(ep, "wow_id", 0), ep);
            }
        }
    }

    private static JsonArray array(JsonObject o, String key) {
        JsonArray a = o.getAsJsonArray(key);
        return a == null ? new JsonArray() : a;
    }

    /** Answers a path under "shorts/". */
    Reply answer(Call call) {
        int at = call.path.indexOf("/shorts/");
        String rest = at < 0 ? call.path.substring(1) : call.path.substring(at + 8);
        String last = rest.substring(rest.lastIndexOf('/') + 1);
        if (rest.startsWith("v/")) {
            return video(call, last);
        }
        if (rest.startsWith("cdn/")) {
            return sample(call);
        }
        if (rest.startsWith("share/")) {
            JsonObject item = items.get(parseLong(last));
            return item == null ? Reply.notFound() : Reply.text("text/html; charset=utf-8",
                    "<html><body><h1>" + str(item, "desc") + "</h1></body></html>");
        }
        switch (last) {
            case "login":
                return Reply.json(login(call));
            case "feed":
                return Reply.json(feed(call));
            case "series":
                return Reply.json(seriesList(call));
            case "list":
                return Reply.json(singleList(call));
            case "copyright":
                return Reply.text("text/plain; charset=utf-8", copyright(call));
            case "ub":
                return Reply.json(userBehaviour(call));
            case "ve":
                return Reply.json(playReport(call));
            case "cdn.json":
                return Reply.json(strategy(call));
            case "create":
                return Reply.json(create(call));
            case "upload":
                return Reply.json(upload(call));
            case "sub":
                return Reply.text("text/html; charset=utf-8", orderPage(call));
            default:
                return Reply.notFound();
        }
    }

    // ---- API ----

    /**
     * Anonymous logins keep the uid they send, or get a new one for their tid; a signed-in IPTV
     * token (not "anonymous") logs in as its own user, with ia 1.
     */
    private JsonObject login(Call call) {
        String token = call.param("iptv");
        boolean signedIn = !token.isEmpty() && !token.toLowerCase().contains("anonymous");
        long uid = parseLong(call.param("uid"));
        if (signedIn) {
            uid = uidFor("token:" + token);
        } else if (uid <= 0) {
            uid = uidFor("tid:" + call.param("tid"));
        }
        JsonObject o = new JsonObject();
        o.addProperty("code", call.param("tid").isEmpty() ? 1 : 0);
        o.addProperty("uid", uid);
        o.addProperty("unique_id", "u" + uid);
        o.addProperty("nickname", signedIn ? "User " + uid : "Guest " + uid);
        o.addProperty("signature", "");
        o.addProperty("avatar", call.base + "img/avatar-" + uid + ".png");
        o.addProperty("sex", 0);
        o.addProperty("email", "");
        o.addProperty("ia", signedIn ? 1 : 0);
        JsonArray settings = new JsonArray();
        // The strategy server is this one.
        settings.add(setting("cdnPolicy", call.base + "wow/v1/cdn.json"));
        JsonObject values = shorts.getAsJsonObject("settings");
        if (values != null) {
            for (Map.Entry<String, JsonElement> e : values.entrySet()) {
                settings.add(setting(e.getKey(), e.getValue().getAsString()));
            }
        }
        o.add("settings", settings);
        JsonObject domain = new JsonObject();
        String base = call.base + "shorts/";
        domain.addProperty("bi", base + "bi/");
        domain.addProperty("interactive", base + "interactive/");
        domain.addProperty("log", base + "log/");
        domain.addProperty("video", base);
        domain.addProperty("user", base + "user/");
        domain.addProperty("preference", base + "preference/");
        domain.addProperty("share", base + "share/");
        domain.addProperty("order", base + "order/");
        o.add("domain", domain);
        o.addProperty("desc", "ok");
        o.add("statistics", statistics(0, 0, 0, 0, 0));
        return o;
    }

    private long uidFor(String who) {
        synchronized (uids) {
            Long uid = uids.get(who);
            if (uid == null) {
                uid = (long) num(shorts, "firstUid", 1) + uids.size();
                uids.put(who, uid);
            }
            return uid;
        }
    }

    private static JsonObject setting(String key, String value) {
        JsonObject s = new JsonObject();
        s.addProperty("Key", key);
        s.addProperty("Value", value);
        return s;
    }

    /**
     * One page of the endless feed (feedPageSize items from coords on, wrapping round), led by the
     * video wid when one is asked for; coords in the answer is where the next page starts.
     */
    private JsonObject feed(Call call) {
        List<Long> order = new ArrayList<>();
        for (JsonElement e : array(shorts, "feed")) {
            order.add(e.getAsLong());
        }
        int size = Math.max(1, num(shorts, "feedPageSize", 2));
        int from = (int) Math.max(0, parseLong(call.param("coords")));
        List<JsonObject> page = new ArrayList<>();
        long uid = parseLong(call.param("uid"));
        JsonObject wanted = items.get(parseLong(call.param("wid")));
        if (wanted != null) {
            page.add(item(call, wanted, uid));
        }
        for (int i = 0; i < size && !order.isEmpty(); i++) {
            page.add(item(call, items.get(order.get((from + i) % order.size())), uid));
        }
        return feedOf(call, page, uid, String.valueOf(order.isEmpty() ? 0 : (from + size) % order.size()), 0, 0);
    }

    /** Every episode of the series the video wid belongs to, page (from 1) of count. */
    private JsonObject seriesList(Call call) {
        long uid = parseLong(call.param("uid"));
        JsonObject of = items.get(parseLong(call.param("wid")));
        List<JsonObject> episodes = new ArrayList<>();
        if (of != null && of.has("series")) {
            for (JsonObject i : items.values()) {
                if (str(of, "series").equals(str(i, "series"))) {
                    episodes.add(i);
                }
            }
        }
        int count = Math.max(1, call.intParam("count", 1000));
        int skip = (Math.max(1, call.intParam("page", 1)) - 1) * count;
        return feedOf(call, slice(call, episodes, skip, count, uid), uid, "", Math.min(episodes.size(), skip + count),
                skip + count >= episodes.size() ? 1 : 0);
    }

    /** One page (skip, count) of an author's videos or series, or of the user's favourites or history. */
    private JsonObject singleList(Call call) {
        long uid = parseLong(call.param("uid"));
        String type = call.param("type");
        String author = call.param("author_id");
        List<JsonObject> list = new ArrayList<>();
        if ("fav".equals(type) || "his".equals(type)) {
            List<Long> wids = new ArrayList<>("fav".equals(type) ? favourites(uid) : history(uid));
            if ("his".equals(type)) {
                Collections.reverse(wids);
            }
            for (Long w : new LinkedHashSet<>(wids)) {
                list.add(items.get(w));
            }
        } else if ("video".equals(type) || "series".equals(type)) {
            for (JsonObject i : items.values()) {
                if (str(i, "author").equals(author) && i.has("series") == "series".equals(type)) {
                    list.add(i);
                }
            }
        }
        int skip = Math.max(0, call.intParam("skip", 0));
        int count = Math.max(1, call.intParam("count", 18));
        return feedOf(call, slice(call, list, skip, count, uid), uid, "", Math.min(list.size(), skip + count),
                skip + count >= list.size() ? 1 : 0);
    }

    private List<JsonObject> slice(Call call, List<JsonObject> list, int skip, int count, long uid) {
        List<JsonObject> out = new ArrayList<>();
        for (int i = skip; i < list.size() && i < skip + count; i++) {
            out.add(item(call, list.get(i), uid));
        }
        return out;
    }

    private JsonObject feedOf(Call call, List<JsonObject> page, long uid, String coords, int index, int eol) {
        JsonObject o = new JsonObject();
        JsonObject extra = new JsonObject();
        extra.addProperty("_code", call.param("_code"));
        extra.addProperty("now", (int) (System.currentTimeMillis() / 1000L));
        o.add("extra", extra);
        JsonArray list = new JsonArray();
        page.forEach(list::add);
        o.add("item_list", list);
        o.addProperty("status_code", 0);
        o.addProperty("uid", uid);
        o.addProperty("coords", coords);
        o.addProperty("item_index", index);
        o.addProperty("item_eol", eol);
        return o;
    }

    /** The copyright notice of an author's series in the language asked for (else English), or "". */
    private String copyright(Call call) {
        JsonObject notes = authors.containsKey(call.param("author_id"))
                ? authors.get(call.param("author_id")).getAsJsonObject("copyright") : null;
        if (notes == null) {
            return "";
        }
        String text = str(notes, call.param("language"));
        return text.isEmpty() ? str(notes, "en") : text;
    }

    /** A user behaviour (UserBehaviorCode) on a known video: favourites are kept; code 1 for an unknown video. */
    private JsonObject userBehaviour(Call call) {
        server.report("ShortsUb", call);
        long wid = parseLong(call.param("wid"));
        int ub = call.intParam("ub", 0);
        if (items.containsKey(wid) && (ub == 15 || ub == 16)) {
            Set<Long> fav = favourites(parseLong(call.param("uid")));
            synchronized (fav) {
                if (ub == 15) {
                    fav.add(wid);
                } else {
                    fav.remove(wid);
                }
            }
        }
        return result(items.containsKey(wid) ? 0 : 1);
    }

    /** A play report (VeInfo as JSON): the play goes into the user's history. */
    private JsonObject playReport(Call call) {
        server.report("ShortsVe", call);
        JsonObject ve;
        try {
            ve = com.google.gson.JsonParser.parseString(call.body).getAsJsonObject();
        } catch (RuntimeException e) {
            return result(1);
        }
        long wid = ve.has("wid") ? ve.get("wid").getAsLong() : 0;
        if (!items.containsKey(wid)) {
            return result(1);
        }
        history(ve.has("uid") ? ve.get("uid").getAsLong() : 0).add(wid);
        return result(0);
    }

    private Set<Long> favourites(long uid) {
        synchronized (favourites) {
            return favourites.computeIfAbsent(uid, k -> Collections.synchronizedSet(new LinkedHashSet<Long>()));
        }
    }

    private List<Long> history(long uid) {
        synchronized (history) {
            return history.computeIfAbsent(uid, k -> Collections.synchronizedList(new ArrayList<Long>()));
        }
    }

    private static JsonObject result(int code) {
        return result(code, code == 0 ? "ok" : "unknown video");
    }

    private static JsonObject result(int code, String desc) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("desc", desc);
        return o;
    }

    // ---- publishing ----

    /**
     * A new video record from the JSON body (uid, title, description, duration, width, height,
     * bitrate): code 0 with the new wid in desc, or code 1 without a uid, a description or a
     * duration within the maxAllowedDuration setting.
     */
    private JsonObject create(Call call) {
        server.report("ShortsCreate", call);
        JsonObject body;
        try {
            body = com.google.gson.JsonParser.parseString(call.body).getAsJsonObject();
        } catch (RuntimeException e) {
            return result(1, "bad record");
        }
        JsonObject values = shorts.getAsJsonObject("settings");
        long max = values == null || !values.has("maxAllowedDuration") ? Long.MAX_VALUE
                : parseLong(values.get("maxAllowedDuration").getAsString()) * 1000;
        if (num(body, "uid", 0) <= 0 || str(body, "description").trim().isEmpty() || num(body, "duration", 0) > max) {
            return result(1, "bad record");
        }
        synchronized (records) {
            long wid = num(shorts, "firstUploadWid", 9001) + records.size();
            records.put(wid, body);
            return result(0, String.valueOf(wid));
        }
    }

    /**
     * One block of a record's cover (ft 1) or video (ft 2): the "file" part of the multipart body,
     * placed at byte offset index. Code 1 for an unknown record, a block out of order or of another
     * size than said, or, on the end block, a file whose md5 (and for the video, length fs) is not
     * the one given.
     */
    private JsonObject upload(Call call) {
        server.report("ShortsUpload", call);
        long wid = parseLong(call.param("wid"));
        byte[] block = filePart(call);
        if (!records.containsKey(wid) || block == null || block.length != call.intParam("size", -1)) {
            return result(1, "bad block");
        }
        String key = wid + "/" + call.param("ft");
        synchronized (files) {
            ByteArrayOutputStream file = files.computeIfAbsent(key, k -> new ByteArrayOutputStream());
            long index = parseLong(call.param("index"));
            if (index > file.size()) {
                return result(1, "bad block");
            }
            if (index < file.size()) {
                // a block sent again after a failed answer: keep what came before it
                byte[] kept = java.util.Arrays.copyOf(file.toByteArray(), (int) index);
                file.reset();
                file.write(kept, 0, kept.length);
            }
            file.write(block, 0, block.length);
            if (call.intParam("end", 0) == 1) {
                boolean whole = !"2".equals(call.param("ft")) || file.size() == parseLong(call.param("fs"));
                if (!whole || !md5(file.toByteArray()).equalsIgnoreCase(call.param("md5"))) {
                    return result(1, "bad file");
                }
            }
        }
        return result(0, "ok");
    }

    /** The bytes of the multipart body's part named "file", or null. */
    private static byte[] filePart(Call call) {
        String type = call.headers.get("content-type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) {
            return null;
        }
        byte[] raw = call.raw;
        String text = new String(raw, StandardCharsets.ISO_8859_1);
        String boundary = "--" + type.substring(at + 9).replace("\"", "").trim();
        int part = text.indexOf("name=\"file\"");
        int start = part < 0 ? -1 : text.indexOf("\r\n\r\n", part);
        int end = start < 0 ? -1 : text.indexOf("\r\n" + boundary, start + 4);
        return end < 0 ? null : java.util.Arrays.copyOfRange(raw, start + 4, end);
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- orders ----

    /**
     * The order page of a series episode (wid, series, episodes, uid, sid): its answer, handed to
     * the app as close_webview_with_params through the page's bridge (order_client in the order
     * screen, shorts_client in the episodes' buy popup), is in the script "result". Unpaid
     * (the default), nothing is ordered; paid, the episode is ordered and CRC is what the app checks:
     * Base64 of ShortsAESCoder's encryption of sid + series + uid + the sum of the ordered episodes.
     */
    private String orderPage(Call call) {
        server.report("ShortsOrder", call);
        JsonObject item = items.get(parseLong(call.param("wid")));
        JsonArray ordered = new JsonArray();
        String crc = "";
        if (paid && item != null && str(item, "series").equals(call.param("series"))) {
            int episode = call.intParam("episodes", 0);
            ordered.add(episode);
            crc = java.util.Base64.getEncoder().encodeToString(cn.drarito.mobile.tv.shorts.utils.ShortsAESCoder.INSTANCE
                    .aesEncrypt(call.param("sid") + call.param("series") + call.param("uid") + episode));
        }
        JsonObject content = new JsonObject();
        content.add("ordered", ordered);
        content.addProperty("CRC", crc);
        JsonObject message = new JsonObject();
        message.addProperty("action", "close_webview_with_params");
        message.add("content", content);
        String title = item == null ? "" : str(item, "series_title") + " " + call.param("episodes");
        return "<html><body><h1>" + title + "</h1><p>" + (ordered.size() > 0 ? "Paid" : "Not paid") + "</p>"
                + "<script id=\"result\" type=\"application/json\">" + message + "</script>"
                + "<button onclick='(window.order_client || shorts_client).sCallClient(document.getElementById(\"result\").textContent)'>OK</button>"
                + "</body></html>";
    }

    /** The CDN strategy: the thresholds, the sample's address on the first node and the nodes. */
    private JsonObject strategy(Call call) {
        JsonObject cdn = shorts.getAsJsonObject("cdn");
        JsonObject o = new JsonObject();
        for (String k : new String[] {"mode", "baseKbps", "mainKbps", "highKbps", "testCycle"}) {
            o.addProperty(k, num(cdn, k, 0));
        }
        o.addProperty("sample", mediaBase(call) + "shorts/cdn/sample.mp4");
        JsonArray cdns = new JsonArray();
        for (JsonElement e : array(cdn, "nodes")) {
            JsonObject c = new JsonObject();
            c.addProperty("name", str(e.getAsJsonObject(), "name"));
            c.addProperty("weight", num(e.getAsJsonObject(), "weight", 1));
            cdns.add(c);
        }
        o.add("cdns", cdns);
        return o;
    }

    // ---- items ----

    /** The base of the media addresses: this server on the first node's name. */
    private String mediaBase(Call call) {
        JsonArray nodes = array(shorts.getAsJsonObject("cdn"), "nodes");
        String host = call.base.substring(7, call.base.length() - 1);
        int colon = host.lastIndexOf(':');
        String port = colon < 0 ? "" : host.substring(colon);
        return nodes.size() == 0 ? call.base : "http://" + str(nodes.get(0).getAsJsonObject(), "name") + port + "/";
    }

    private JsonObject item(Call call, JsonObject v, long uid) {
        long wid = num(v, "wow_id", 0);
        JsonObject video = shorts.getAsJsonObject("video");
        int millis = num(video, "seconds", 4) * 1000;
        byte[] plain = plainVideo(wid);
        String media = mediaBase(call);
        JsonObject a = authors.get(str(v, "author"));
        JsonObject o = new JsonObject();
        o.addProperty("_code", wid + "_" + Integer.toHexString((int) (wid * 2654435761L)));
        JsonObject author = new JsonObject();
        author.add("avatar_large", urls(media + "img/avatar-" + str(v, "author") + ".png"));
        author.add("avatar_thumb", urls(media + "img/avatar-" + str(v, "author") + ".png"));
        author.addProperty("nickname", str(a, "nickname"));
        author.addProperty("signature", str(a, "signature"));
        author.addProperty("uid", str(v, "author"));
        o.add("author", author);
        o.addProperty("author_id", parseLong(str(v, "author")));
        o.addProperty("desc", str(v, "desc"));
        o.addProperty("duration", millis);
        JsonObject share = new JsonObject();
        share.addProperty("share_desc", str(v, "desc"));
        share.addProperty("share_title", str(a, "nickname"));
        o.add("share_info", share);
        o.addProperty("share_url", call.base + "shorts/share/" + wid);
        boolean fav = favourites(uid).contains(wid);
        o.add("statistics", statistics(num(v, "digg", 0), num(v, "play", 0), num(v, "share", 0),
                num(v, "favorite", 0) + (fav ? 1 : 0), num(a, "fans", 0)));
        JsonObject vi = new JsonObject();
        vi.add("cover", urls(media + "img/cover-" + wid + ".png"));
        vi.add("cover_thumb", urls(media + "img/thumb-" + wid + ".png"));
        vi.addProperty("duration", millis);
        vi.addProperty("filesize", plain.length);
        vi.addProperty("height", num(video, "heightMbs", 10) * 16);
        String url = media + "shorts/v/" + wid + "_720.mp4";
        vi.add("play_url", urls(url));
        JsonArray playUrls = new JsonArray();
        JsonObject p = new JsonObject();
        p.addProperty("raw_size", plain.length);
        p.addProperty("kbps", plain.length * 8 / 1000 / Math.max(1, millis / 1000));
        if (v.has("key")) {
            p.addProperty("keys", str(v, "key") + "," + str(v, "iv"));
        }
        p.addProperty("url", url);
        playUrls.add(p);
        vi.add("play_urls", playUrls);
        vi.addProperty("subtitles_mbp", 0);
        vi.addProperty("width", num(video, "widthMbs", 6) * 16);
        o.add("video", vi);
        o.addProperty("wow_id", wid);
        o.addProperty("wow_type", v.has("series") ? 2 : 1);
        o.addProperty("tpp", 0);
        o.addProperty("digg", 0);
        o.addProperty("favorite", fav ? 1 : 0);
        if (v.has("series")) {
            o.addProperty("series", str(v, "series"));
        }
        o.addProperty("ppv", num(v, "ppv", 0));
        // Billing answers unpaid: nothing is ever ordered.
        o.addProperty("ordered", 0);
        o.addProperty("episodes", num(v, "episodes", 0));
        o.addProperty("series_episodes", num(v, "series_episodes", 0));
        o.addProperty("series_over", num(v, "series_over", 0));
        if (v.has("series_title")) {
            o.addProperty("series_title", str(v, "series_title"));
        }
        return o;
    }

    private static JsonObject urls(String url) {
        JsonObject o = new JsonObject();
        JsonArray list = new JsonArray();
        list.add(url);
        o.add("url_list", list);
        return o;
    }

    private static JsonObject statistics(int digg, int play, int share, int favorite, int fans) {
        JsonObject s = new JsonObject();
        s.addProperty("digg_count", digg);
        s.addProperty("play_count", play);
        s.addProperty("share_count", share);
        s.addProperty("favorite_count", favorite);
        s.addProperty("fans_count", fans);
        return s;
    }

    // ---- media ----

    /** The video's plain bytes: an MPEG-TS clip of its own (the IDR pictures carry its wid). */
    byte[] plainVideo(long wid) {
        JsonObject video = shorts.getAsJsonObject("video");
        return StandInTs.segment(wid, 0, num(video, "seconds", 4), num(video, "fps", 5),
                num(video, "widthMbs", 6), num(video, "heightMbs", 10));
    }

    /** "&lt;wid&gt;_&lt;quality&gt;.mp4": the plain clip, or for a keyed video its AES-128-CBC (PKCS5) cipher text. */
    private Reply video(Call call, String file) {
        int cut = file.indexOf('_');
        JsonObject v = cut < 0 ? null : items.get(parseLong(file.substring(0, cut)));
        if (v == null || !file.endsWith(".mp4")) {
            return Reply.notFound();
        }
        byte[] bytes = plainVideo(num(v, "wow_id", 0));
        if (v.has("key")) {
            try {
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(str(v, "key").getBytes(StandardCharsets.UTF_8), "AES"),
                        new IvParameterSpec(str(v, "iv").getBytes(StandardCharsets.UTF_8)));
                bytes = cipher.doFinal(bytes);
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
        return paced(call, bytes);
    }

    /** The speed-test sample: sampleKiB of the first video's clip, repeated. */
    private Reply sample(Call call) {
        byte[] clip = plainVideo(num(array(shorts, "videos").size() == 0 ? new JsonObject()
                : array(shorts, "videos").get(0).getAsJsonObject(), "wow_id", 0));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int size = num(shorts.getAsJsonObject("cdn"), "sampleKiB", 256) * 1024;
        while (out.size() < size) {
            out.write(clip, 0, Math.min(clip.length, size - out.size()));
        }
        return paced(call, out.toByteArray());
    }

    /**
     * The bytes from the "Range: bytes=N-" start on (206) or whole (200), sent at the rate of the
     * node the Host names (unpaced for a host that names none).
     */
    private Reply paced(Call call, byte[] bytes) {
        String range = call.headers.get("range");
        int start = 0;
        if (range != null && range.startsWith("bytes=")) {
            int dash = range.indexOf('-');
            start = (int) Math.min(bytes.length, parseLong(range.substring(6, dash < 0 ? range.length() : dash)));
        }
        String host = call.base.substring(7, call.base.length() - 1);
        host = host.lastIndexOf(':') > 0 ? host.substring(0, host.lastIndexOf(':')) : host;
        int kbps = 0;
        for (JsonElement e : array(shorts.getAsJsonObject("cdn"), "nodes")) {
            if (host.equals(str(e.getAsJsonObject(), "name"))) {
                kbps = num(e.getAsJsonObject(), "kbps", 0);
            }
        }
        InputStream body = new Paced(new ByteArrayInputStream(bytes, start, bytes.length - start), kbps * 1024L);
        return new Reply(start > 0 ? NanoHTTPD.Response.Status.PARTIAL_CONTENT : NanoHTTPD.Response.Status.OK,
                "video/mp4", body, bytes.length - start);
    }

    /** Gives out its bytes no faster than bytesPerSecond (0: at once). */
    private static final class Paced extends InputStream {
        private final InputStream in;
        private final long bytesPerSecond;
        private final long start = System.nanoTime();
        private long sent;

        Paced(InputStream in, long bytesPerSecond) {
            this.in = in;
            this.bytesPerSecond = bytesPerSecond;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int n = in.read(b, off, Math.min(len, 4096));
            if (n > 0 && bytesPerSecond > 0) {
                sent += n;
                long due = sent * 1_000_000_000L / bytesPerSecond - (System.nanoTime() - start);
                if (due > 0) {
                    try {
                        Thread.sleep(due / 1_000_000L, (int) (due % 1_000_000L));
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new IOException(e);
                    }
                }
            }
            return n;
        }
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }
}

/*
 * Stand-in for the IPTV service's EPG server (paths "api/<name>" on the EPG domain) and for the
 * report server's onlineStatus, push and playaction paths. Part of StandInServer.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import standin.StandInData.Programme;
import standin.StandInServer.Call;
import standin.StandInServer.Reply;

import static standin.StandInData.flag;
import static standin.StandInData.num;
import static standin.StandInData.str;
import static standin.StandInData.strings;

/**
 * Computes the EPG answers from the data and the request, and keeps what the app stores here:
 * favourites, viewing history and likes, per user.
 */
final class StandInEpg {

    private static final DateTimeFormatter VIEW_TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss", Locale.ENGLISH);
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd", Locale.ENGLISH);
    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HHmmss", Locale.ENGLISH);

    private final StandInServer server;
    private final StandInData data;
    /** Favourite content ids per user, newest first. */
    private final Map<String, List<String>> favourites = new HashMap<>();
    /** History entries per user, newest first. */
    private final Map<String, List<History>> histories = new HashMap<>();
    /** Votes per content id: user to true (like) or false (unlike). */
    private final Map<String, Map<String, Boolean>> votes = new HashMap<>();

    /** One viewing-history entry: a video, a channel, a series (with its episodes) or a COD item. */
    private static final class History {
        final String key;
        int bookmark;
        long time;
        String platform;
        int seriesIndex;
        final Map<String, int[]> episodeMarks = new LinkedHashMap<>();
        final Map<String, Long> episodeTimes = new LinkedHashMap<>();
        String codContentId;
        String codCatalogId;

        History(String key) {
            this.key = key;
        }
    }

    StandInEpg(StandInServer server) {
        this.server = server;
        this.data = server.data;
    }

    static JsonObject ok() {
        return result(0);
    }

    static JsonObject result(int code) {
        JsonObject o = new JsonObject();
        o.addProperty("ResultCode", code);
        return o;
    }

    Reply answer(String name, Call call) {
        switch (name) {
            case "Config":
                return Reply.json(config());
            case "AllChannelList":
                return Reply.json(allChannels(call));
            case "Catalog":
                return Reply.json(catalog(call));
            case "ContentList":
                return Reply.json(contentList(call));
            case "ContentDetail":
                return Reply.json(contentDetail(call));
            case "SubSeriesDetail":
                return Reply.json(subSeries(call));
            case "Schedule":
                return Reply.json(schedule(call));
            case "Play":
                return Reply.json(play(call));
            case "Search":
                return Reply.json(search(call));
            case "RecommendList":
                return Reply.json(recommend(call));
            case "Subtitle":
                return Reply.json(subtitles(call));
            case "FocusList":
                return Reply.json(focus(call));
            case "Favorite":
            case "GetFav":
                return Reply.json(favourite(name, call));
            case "ViewHistory":
            case "GetViewHistory":
            case "ClearViewHistory":
                return Reply.json(history(name, call));
            case "likeOn":
                return Reply.json(like(call));
            case "GetLike":
                return Reply.json(getLike(call));
            case "Globalization":
                return Reply.json(globalization());
            case "NetArea":
                return Reply.json(netArea(call));
            case "CDNList":
                return Reply.json(cdnList(call));
            case "ServerTime":
                return Reply.json(serverTime());
            case "onlineStatus":
            case "push":
            case "playaction":
                server.report(name, call);
                return Reply.json(ok());
            default:
                return Reply.notFound();
        }
    }

    // ---- helpers ----

    private static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    private static String image(Call call, String name) {
        return call.base + "img/" + name + ".png";
    }

    /** The part of a list that limit and skip select; a limit of 0 or less means all. */
    private static <T> List<T> page(List<T> list, Call call) {
        int skip = Math.max(0, call.intParam("skip", 0));
        int limit = call.intParam("limit", 0);
        if (skip >= list.size()) {
            return new ArrayList<>();
        }
        int end = limit > 0 ? Math.min(list.size(), skip + limit) : list.size();
        return new ArrayList<>(list.subList(skip, end));
    }

    private String user(Call call) {
        return server.aaa.userKey(call.param("u"));
    }

    private String viewTime(long seconds) {
        return VIEW_TIME.format(Instant.ofEpochSecond(seconds).atZone(data.zone));
    }

    private String platform(Call call) {
        String name = str(data.section("platformNames"), call.param("pt"));
        return name.isEmpty() ? call.param("pt") : name;
    }

    /** Whether content belongs to a favourite or history type filter: "1" videos, "2" channels. */
    private boolean ofType(String id, String type) {
        if (type.isEmpty() || "0".equals(type)) {
            return true;
        }
        boolean channel = data.channel(id) != null;
        return "2".equals(type) ? channel : !channel;
    }

    /** Whether the id names a channel, a movie, a series or an episode. */
    private boolean known(String id) {
        return data.channel(id) != null || data.video(id) != null || data.episode(id) != null;
    }

    // ---- items ----

    private JsonObject vodItem(JsonObject v, Call call) {
        JsonObject o = new JsonObject();
        o.addProperty("ContentID", str(v, "ContentID"));
        o.addProperty("Name", str(v, "Name"));
        o.addProperty("Rating", num(v, "Rating", 0));
        o.addProperty("Desc", str(v, "Desc"));
        o.addProperty("Length", length(v));
        o.addProperty("ImageURI", image(call, str(v, "ContentID")));
        o.addProperty("IsParentalControl", num(v, "IsParentalControl", 0));
        o.addProperty("IsEncryption", num(v, "IsEncryption", 0));
        o.addProperty("IsFingerprint", num(v, "IsFingerprint", 0));
        o.addProperty("IsForcedWatermark", num(v, "IsForcedWatermark", 0));
        o.addProperty("VideoType", num(v, "VideoType", 0));
        o.addProperty("IsFree", num(v, "IsFree", 0));
        return o;
    }

    /** A series' length is the sum of its episodes. */
    private int length(JsonObject v) {
        if (!StandInData.isSeries(v)) {
            return num(v, "Length", 0);
        }
        int sum = 0;
        JsonArray list = v.getAsJsonArray("Episodes");
        if (list != null) {
            for (JsonElement e : list) {
                sum += num(e.getAsJsonObject(), "Length", 0);
            }
        }
        return sum;
    }

    private JsonObject channelItem(JsonObject c, Call call) {
        JsonObject o = new JsonObject();
        o.addProperty("ContentID", str(c, "ContentID"));
        o.addProperty("CatalogID", StandInData.firstCatalog(c));
        o.addProperty("Name", str(c, "Name"));
        o.addProperty("ChannelNumber", str(c, "ChannelNumber"));
        o.addProperty("LogoURI", image(call, "logo-" + str(c, "ContentID")));
        o.addProperty("Desc", str(c, "Desc"));
        o.addProperty("IsParentalControl", num(c, "IsParentalControl", 0));
        o.addProperty("IsFingerprint", num(c, "IsFingerprint", 0));
        o.addProperty("VolumeOffset", num(c, "VolumeOffset", 0));
        o.addProperty("IsFree", num(c, "IsFree", 0));
        o.addProperty("IsEncryption", num(c, "IsEncryption", 0));
        o.addProperty("HlsPlayDrm", 0);
        o.addProperty("MultPlayDrm", 0);
        o.addProperty("LiveChannelType", 1);
        o.addProperty("ChannelType", 2);
        // A free channel carries its stream address (encrypted), which the app plays directly.
        if (flag(c, "IsFree")) {
            String url = call.base + StandInMedia.path("live", str(c, "ContentID"), flag(c, "IsEncryption"));
            o.addProperty("MultiPlayUrl", StandInCrypto.encryptPlayUrl(url));
        }
        return o;
    }

    private JsonObject channelDetail(JsonObject c, Call call) {
        JsonObject o = channelItem(c, call);
        o.remove("MultiPlayUrl");
        o.addProperty("WatermarkURI", "");
        o.addProperty("WatermarkPos", 0);
        o.addProperty("AdURI", "");
        o.addProperty("SwitchURI", "");
        return o;
    }

    private JsonArray subtitleList(JsonObject v, String contentId, Call call) {
        JsonArray out = new JsonArray();
        JsonArray list = v == null ? null : v.getAsJsonArray("Subtitles");
        if (list != null) {
            for (JsonElement e : list) {
                JsonObject s = e.getAsJsonObject();
                JsonObject o = new JsonObject();
                o.addProperty("Type", "srt");
                o.addProperty("Lcid", str(s, "Lcid"));
                o.addProperty("LgName", str(s, "LgName"));
                o.addProperty("URI", call.base + "subtitle/" + contentId + "/" + str(s, "Lcid") + ".srt");
                out.add(o);
            }
        }
        return out;
    }

    private JsonObject videoDetail(JsonObject v, Call call) {
        JsonObject o = vodItem(v, call);
        for (String key : new String[] {"ReleaseDate", "Language", "Actor", "Director"}) {
            o.addProperty(key, str(v, key));
        }
        o.addProperty("HasTrailer", num(v, "HasTrailer", 0));
        o.addProperty("TrailerLength", num(v, "TrailerLength", 0));
        o.add("SubtitleDetail", subtitleList(v, str(v, "ContentID"), call));
        return o;
    }

    private JsonObject seriesDetail(JsonObject v, Call call) {
        JsonObject o = videoDetail(v, call);
        o.remove("SubtitleDetail");
        JsonArray list = v.getAsJsonArray("Episodes");
        o.addProperty("SeriesCount", list == null ? 0 : list.size());
        o.addProperty("TitlesTime", num(v, "TitlesTime", 0));
        o.addProperty("TrailerTime", num(v, "TrailerTime", 0));
        return o;
    }

    /** An episode as a video: its own id, name and length, the rest from its series. */
    private JsonObject episodeAsVideo(JsonObject ep, JsonObject series) {
        JsonObject v = series.deepCopy();
        v.remove("Episodes");
        v.addProperty("ContentID", str(ep, "ContentID"));
        v.addProperty("Name", str(ep, "Name"));
        v.addProperty("Length", num(ep, "Length", 0));
        v.addProperty("VideoType", 2);
        v.addProperty("HasTrailer", 0);
        v.addProperty("TrailerLength", 0);
        return v;
    }

    private JsonObject episodeItem(JsonObject ep, JsonObject series, Call call) {
        JsonObject o = new JsonObject();
        o.addProperty("ContentID", str(ep, "ContentID"));
        o.addProperty("Name", str(ep, "Name"));
        o.addProperty("Desc", str(series, "Desc"));
        o.addProperty("VolID", num(ep, "VolID", 0));
        o.addProperty("Length", num(ep, "Length", 0));
        o.addProperty("IsForcedWatermark", num(series, "IsForcedWatermark", 0));
        o.addProperty("IsParentalControl", num(series, "IsParentalControl", 0));
        o.add("SubTitleDetails", subtitleList(series, str(ep, "ContentID"), call));
        return o;
    }

    private JsonObject scheduleItem(Programme p) {
        long now = now();
        boolean ended = p.end <= now;
        boolean catchup = StandInData.catchup(p.channel);
        JsonObject o = new JsonObject();
        o.addProperty("ScheduleID", p.id);
        o.addProperty("Name", p.name);
        o.addProperty("StartTimestamp", p.start);
        o.addProperty("EndTimestamp", p.end);
        o.addProperty("DispFlag", 1);
        // Ended programmes are playable again on catch-up channels; the one on air is live.
        o.addProperty("Status", ended ? (catchup ? 1 : 0) : (p.start <= now ? 1 : 0));
        o.addProperty("WatermarkURI", "");
        o.addProperty("WatermarkPos", 0);
        o.addProperty("ScheduleType", ended && catchup ? 3 : 2);
        o.add("SubTitleDetail", new JsonArray());
        return o;
    }

    private JsonObject playbackItem(Programme p, Call call) {
        JsonObject o = new JsonObject();
        o.addProperty("ScheduleID", p.id);
        o.addProperty("Name", p.name);
        o.addProperty("ImageURI", image(call, p.id));
        o.addProperty("StartTimestamp", p.start);
        o.addProperty("EndTimestamp", p.end);
        o.addProperty("ScheduleType", 3);
        o.addProperty("StartDate", DAY.format(Instant.ofEpochSecond(p.start).atZone(data.zone)));
        o.addProperty("StartTime", CLOCK.format(Instant.ofEpochSecond(p.start).atZone(data.zone)));
        o.add("ChannelInfo", channelItem(p.channel, call));
        return o;
    }

    /**
     * Any content as a favourite or history entry: ContentType 1 (with VideoType) for movies,
     * series and episodes, 2 (with ChannelType) for channels.
     */
    private JsonObject contentEntry(String id, Call call) {
        JsonObject c = data.channel(id);
        if (c != null) {
            JsonObject o = channelItem(c, call);
            o.remove("MultiPlayUrl");
            o.addProperty("ImageURI", "");
            o.addProperty("Length", 0);
            o.addProperty("ContentType", 2);
            return o;
        }
        JsonObject v = data.video(id);
        if (v == null) {
            JsonObject ep = data.episode(id);
            v = episodeAsVideo(ep, data.seriesOf(id));
        }
        JsonObject o = vodItem(v, call);
        o.addProperty("CatalogID", StandInData.firstCatalog(v));
        o.addProperty("ChannelNumber", "");
        o.addProperty("LogoURI", "");
        o.addProperty("ContentType", 1);
        return o;
    }

    // ---- answers ----

    private JsonObject config() {
        JsonObject resp = data.section("config").deepCopy();
        JsonElement smart = resp.remove("SmartService");
        resp.addProperty("SmartService", smart == null ? "[]" : smart.toString());
        resp.addProperty("ScheduleBeforeDaysCount", data.daysBefore());
        resp.addProperty("ScheduleAfterDaysCount", data.daysAfter());
        JsonObject para = resp.getAsJsonObject("ParaList");
        if (para == null) {
            para = new JsonObject();
            resp.add("ParaList", para);
        }
        para.addProperty("ServerTime", now());
        JsonObject o = ok();
        o.add("LoginResp", resp);
        return o;
    }

    private JsonObject allChannels(Call call) {
        JsonArray list = new JsonArray();
        for (JsonObject c : data.allChannels()) {
            list.add(channelItem(c, call));
        }
        JsonObject o = ok();
        o.add("ChannelList", list);
        return o;
    }

    private JsonArray catalogList(String id, Call call) {
        JsonArray out = new JsonArray();
        for (JsonObject c : data.catalogChildren(id)) {
            String cid = str(c, "CatalogID");
            JsonArray children = catalogList(cid, call);
            JsonObject o = new JsonObject();
            o.addProperty("CatalogID", cid);
            o.addProperty("Name", str(c, "Name"));
            o.addProperty("Desc", str(c, "Desc"));
            o.addProperty("ImageURI", image(call, "catalog-" + cid));
            o.addProperty("LinkURI", "");
            o.addProperty("LeafFlag", children.size() == 0 ? 1 : 0);
            o.addProperty("CatalogType", num(c, "CatalogType", 1));
            o.add("CatalogList", children);
            out.add(o);
        }
        return out;
    }

    private JsonObject catalog(Call call) {
        String id = call.param("id");
        if (!"0".equals(id) && data.catalog(id) == null) {
            return result(data.code("contentNotFound"));
        }
        JsonObject o = ok();
        o.add("CatalogList", catalogList(id, call));
        return o;
    }

    private JsonObject contentList(Call call) {
        String id = call.param("id");
        JsonObject cat = data.catalog(id);
        if (cat == null) {
            return result(data.code("contentNotFound"));
        }
        JsonObject o = ok();
        if (flag(cat, "Playback")) {
            // Ended programmes of the last day on the catalog's catch-up channels, newest first.
            List<Programme> ended = new ArrayList<>();
            long now = now();
            LocalDate today = LocalDate.now(data.zone);
            for (String channelId : strings(cat, "Channels")) {
                JsonObject c = data.channel(channelId);
                if (c == null || !StandInData.catchup(c)) {
                    continue;
                }
                for (LocalDate day : new LocalDate[] {today.minusDays(1), today}) {
                    for (Programme p : data.schedule(c, day)) {
                        if (p.end <= now && p.end > now - 86400) {
                            ended.add(p);
                        }
                    }
                }
            }
            ended.sort((a, b) -> Long.compare(b.start, a.start));
            JsonArray list = new JsonArray();
            for (Programme p : page(ended, call)) {
                list.add(playbackItem(p, call));
            }
            o.add("PlaybackList", list);
            return o;
        }
        String ctype = call.param("ctype");
        if (!"2".equals(ctype)) {
            JsonArray list = new JsonArray();
            for (JsonObject c : page(data.channelsIn(id), call)) {
                list.add(channelItem(c, call));
            }
            o.add("ChannelList", list);
        }
        if (!"1".equals(ctype)) {
            JsonArray list = new JsonArray();
            for (JsonObject v : page(data.videosIn(id), call)) {
                list.add(vodItem(v, call));
            }
            o.add("VideoList", list);
        }
        return o;
    }

    private JsonObject contentDetail(Call call) {
        String id = call.param("id");
        JsonObject o = ok();
        if (data.channel(id) != null) {
            o.add("ChannelDetail", channelDetail(data.channel(id), call));
        } else if (data.video(id) != null && StandInData.isSeries(data.video(id))) {
            o.add("SeriesDetail", seriesDetail(data.video(id), call));
        } else if (data.video(id) != null) {
            o.add("VideoDetail", videoDetail(data.video(id), call));
        } else if (data.episode(id) != null) {
            JsonObject series = data.seriesOf(id);
            JsonObject detail = videoDetail(episodeAsVideo(data.episode(id), series), call);
            detail.add("SubtitleDetail", subtitleList(series, id, call));
            o.add("VideoDetail", detail);
        } else {
            return result(data.code("contentNotFound"));
        }
        return o;
    }

    private JsonObject subSeries(Call call) {
        JsonObject series = data.video(call.param("id"));
        if (series == null || !StandInData.isSeries(series)) {
            return result(data.code("contentNotFound"));
        }
        List<JsonObject> episodes = new ArrayList<>();
        for (JsonElement e : series.getAsJsonArray("Episodes")) {
            episodes.add(e.getAsJsonObject());
        }
        JsonArray list = new JsonArray();
        for (JsonObject ep : page(episodes, call)) {
            list.add(episodeItem(ep, series, call));
        }
        JsonObject o = ok();
        o.add("SubSeriesDetails", list);
        return o;
    }

    private JsonObject schedule(Call call) {
        JsonObject c = data.channel(call.param("id"));
        if (c == null) {
            return result(data.code("channelNotFound"));
        }
        LocalDate day;
        try {
            day = call.param("date").isEmpty() ? LocalDate.now(data.zone) : LocalDate.parse(call.param("date"), DAY);
        } catch (RuntimeException e) {
            return result(data.code("scheduleNotFound"));
        }
        JsonArray list = new JsonArray();
        for (Programme p : data.schedule(c, day)) {
            list.add(scheduleItem(p));
        }
        JsonObject o = ok();
        o.add("Channel", channelDetail(c, call));
        o.add("ScheduleList", list);
        o.addProperty("ServerTime", now());
        return o;
    }

    /**
     * The play address: a catch-up programme (sid only), a trailer (type 1), a channel, a movie
     * or an episode. Content that is neither free nor in a valid package of the user is refused
     * with the "not ordered" code, which starts the app's order flow.
     */
    private JsonObject play(Call call) {
        String id = call.param("id");
        String sid = call.param("sid");
        boolean trailer = "1".equals(call.param("type"));
        boolean signedIn = server.aaa.validToken(call.param("u"));
        String kind;
        String target;
        boolean encrypted;
        long rightsEnd;
        if (id.isEmpty()) {
            Programme p = data.programme(sid);
            if (p == null || p.end > now() || !StandInData.catchup(p.channel)) {
                return refused(data.code("scheduleNotFound"), call);
            }
            if (!mayPlay(p.channel, str(p.channel, "ContentID"), signedIn)) {
                return refused(data.code("notOrdered"), call);
            }
            kind = "playback";
            target = p.id;
            encrypted = flag(p.channel, "IsEncryption");
            rightsEnd = signedIn ? data.rightsEnd(str(p.channel, "ContentID")) : 0;
        } else if (trailer) {
            JsonObject v = data.video(id);
            if (v == null || !flag(v, "HasTrailer")) {
                return refused(data.code("contentNotFound"), call);
            }
            kind = "trailer";
            target = id;
            encrypted = false;
            rightsEnd = 0;
        } else if (data.channel(id) != null) {
            JsonObject c = data.channel(id);
            if (!mayPlay(c, id, signedIn)) {
                return refused(data.code("notOrdered"), call);
            }
            kind = "live";
            target = id;
            encrypted = flag(c, "IsEncryption");
            rightsEnd = signedIn ? data.rightsEnd(id) : 0;
        } else {
            JsonObject v = data.video(id);
            if (v != null && StandInData.isSeries(v)) {
                // A series plays from its first episode.
                id = str(v.getAsJsonArray("Episodes").get(0).getAsJsonObject(), "ContentID");
            }
            JsonObject owner = data.seriesOf(id) != null ? data.seriesOf(id) : data.video(id);
            if (owner == null) {
                return refused(data.code("contentNotFound"), call);
            }
            if (!mayPlay(owner, id, signedIn)) {
                return refused(data.code("notOrdered"), call);
            }
            kind = "vod";
            target = id;
            encrypted = flag(owner, "IsEncryption");
            rightsEnd = signedIn ? data.rightsEnd(id) : 0;
        }
        String path = StandInMedia.path(kind, target, encrypted);
        JsonObject o = ok();
        o.addProperty("MainDomain", call.base);
        o.addProperty("SpareDomain", call.base);
        o.addProperty("Path", path);
        o.addProperty("OutsiteURI", "");
        o.addProperty("PlayURI", call.base + path);
        o.addProperty("SparePlayURI", call.base + path);
        o.addProperty("HlsPlayDrm", 0);
        o.addProperty("MultPlayDrm", 0);
        // Both in epoch milliseconds, as the app's offline tasks compare and show them.
        o.addProperty("PlayTimeOut", rightsEnd * 1000L);
        o.addProperty("CopyrightEnd", (now() + 86400L * num(data.section("hls"), "copyrightDays", 30)) * 1000L);
        o.addProperty("Aspect", str(data.section("hls"), "aspect"));
        o.addProperty("ClientIp", call.clientIp);
        return o;
    }

    /** Free content, or content in a valid package when a signed-in user asks. */
    private boolean mayPlay(JsonObject content, String id, boolean signedIn) {
        return flag(content, "IsFree") || signedIn && data.rightsEnd(id) > 0;
    }

    private static JsonObject refused(int code, Call call) {
        JsonObject o = result(code);
        o.addProperty("ClientIp", call.clientIp);
        return o;
    }

    /**
     * Movies and series whose name or keywords (kt 1), actor or director (kt 2), or any of these
     * (other kt) contain the keyword, ignoring case.
     */
    private JsonObject search(Call call) {
        String k;
        try {
            k = URLDecoder.decode(call.param("k"), "UTF-8").trim().toLowerCase(Locale.ROOT);
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            k = call.param("k").trim().toLowerCase(Locale.ROOT);
        }
        String kt = call.param("kt");
        List<JsonObject> found = new ArrayList<>();
        if (!k.isEmpty()) {
            for (JsonObject v : data.allVideos()) {
                String byName = (str(v, "Name") + " " + str(v, "Keywords")).toLowerCase(Locale.ROOT);
                String byPeople = (str(v, "Actor") + " " + str(v, "Director")).toLowerCase(Locale.ROOT);
                boolean hit = "1".equals(kt) ? byName.contains(k)
                        : "2".equals(kt) ? byPeople.contains(k)
                        : byName.contains(k) || byPeople.contains(k);
                if (hit) {
                    found.add(v);
                }
            }
        }
        JsonArray list = new JsonArray();
        for (JsonObject v : page(found, call)) {
            list.add(vodItem(v, call));
        }
        JsonObject o = ok();
        o.add("VideoList", list);
        o.addProperty("Total", found.size());
        return o;
    }

    /** Other movies and series sharing a catalog with the content. */
    private JsonObject recommend(Call call) {
        String id = call.param("id");
        JsonObject v = data.seriesOf(id) != null ? data.seriesOf(id) : data.video(id);
        if (v == null) {
            return result(data.code("contentNotFound"));
        }
        List<String> cats = strings(v, "Catalogs");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject other : data.allVideos()) {
            if (other == v) {
                continue;
            }
            for (String cat : strings(other, "Catalogs")) {
                if (cats.contains(cat)) {
                    found.add(other);
                    break;
                }
            }
        }
        JsonArray list = new JsonArray();
        for (JsonObject item : page(found, call)) {
            list.add(vodItem(item, call));
        }
        JsonObject o = ok();
        o.add("VideoList", list);
        return o;
    }

    private JsonObject subtitles(Call call) {
        String id = call.param("id");
        JsonObject v = data.seriesOf(id) != null ? data.seriesOf(id) : data.video(id);
        if (v == null) {
            return result(data.code("contentNotFound"));
        }
        JsonObject o = ok();
        o.add("SubtitleList", subtitleList(v, id, call));
        return o;
    }

    private JsonObject focus(Call call) {
        JsonArray list = new JsonArray();
        JsonArray items = data.root.getAsJsonArray("focus");
        if (items != null) {
            for (JsonElement e : items) {
                JsonObject f = e.getAsJsonObject();
                JsonObject o = new JsonObject();
                o.addProperty("Title", str(f, "Title"));
                o.addProperty("ImageURI", image(call, "focus-" + str(f, "Image")));
                o.addProperty("Desc", str(f, "Desc"));
                o.addProperty("LinkURI", str(f, "LinkURI"));
                list.add(o);
            }
        }
        JsonObject o = ok();
        o.add("FocusList", list);
        return o;
    }

    private JsonObject favourite(String name, Call call) {
        String user = user(call);
        String id = call.param("id");
        synchronized (favourites) {
            List<String> list = favourites.computeIfAbsent(user, k -> new ArrayList<>());
            if ("Favorite".equals(name)) {
                String action = call.param("action");
                if ("CLEAR".equals(action)) {
                    list.removeIf(fav -> ofType(fav, call.param("ct")));
                    return ok();
                }
                if (!known(id)) {
                    return result(data.code("contentNotFound"));
                }
                list.remove(id);
                if ("ADD".equals(action)) {
                    list.add(0, id);
                }
                return ok();
            }
            JsonObject o = ok();
            if (call.params.containsKey("ft")) {
                List<String> ofType = new ArrayList<>();
                for (String fav : list) {
                    if (ofType(fav, call.param("ft"))) {
                        ofType.add(fav);
                    }
                }
                JsonArray out = new JsonArray();
                for (String fav : page(ofType, call)) {
                    out.add(contentEntry(fav, call));
                }
                o.add("ContentFavList", out);
            } else {
                o.addProperty("FavoriteFlg", list.contains(id) ? 1 : 0);
            }
            return o;
        }
    }

    private JsonObject history(String name, Call call) {
        String user = user(call);
        String id = call.param("id");
        synchronized (histories) {
            List<History> list = histories.computeIfAbsent(user, k -> new ArrayList<>());
            if ("ViewHistory".equals(name)) {
                return addHistory(list, id, call);
            }
            if ("ClearViewHistory".equals(name)) {
                if (call.params.containsKey("ct")) {
                    list.removeIf(h -> ofType(h.key, call.param("ct")));
                } else {
                    list.removeIf(h -> h.key.equals(id) || h.episodeMarks.containsKey(id) || id.equals(h.codContentId));
                }
                return ok();
            }
            JsonObject o = ok();
            if (call.params.containsKey("vt")) {
                JsonArray out = new JsonArray();
                for (History h : list) {
                    if (ofType(h.key, call.param("vt"))) {
                        // A COD entry shows its channel when the data has it, else the item.
                        JsonObject entry = contentEntry(known(h.key) ? h.key : h.codContentId, call);
                        if (h.codContentId != null) {
                            entry.add("CODViewhistory", codHistory(h));
                        } else if (!h.episodeMarks.isEmpty()) {
                            entry.add("SeriesViewhistory", seriesHistory(h));
                        } else {
                            entry.add("Viewhistory", plainHistory(h.bookmark, h.time, h.platform));
                        }
                        out.add(entry);
                    }
                }
                o.add("ContentList", out);
                return o;
            }
            for (History h : list) {
                if (id.equals(h.codContentId) || (h.codContentId != null && h.key.equals(id))) {
                    o.add("CODViewHistory", codHistory(h));
                } else if (h.key.equals(id) && !h.episodeMarks.isEmpty()) {
                    JsonObject series = seriesHistory(h);
                    JsonArray episodes = new JsonArray();
                    for (Map.Entry<String, int[]> e : h.episodeMarks.entrySet()) {
                        JsonObject ep = plainHistory(e.getValue()[0], h.episodeTimes.get(e.getKey()), h.platform);
                        ep.addProperty("ContentID", e.getKey());
                        episodes.add(ep);
                    }
                    series.add("ViewHistoryList", episodes);
                    o.add("SeriesViewHistory", series);
                } else if (h.key.equals(id) && h.codContentId == null) {
                    o.add("Viewhistory", plainHistory(h.bookmark, h.time, h.platform));
                } else if (h.episodeMarks.containsKey(id)) {
                    o.add("Viewhistory", plainHistory(h.episodeMarks.get(id)[0], h.episodeTimes.get(id), h.platform));
                }
            }
            return o;
        }
    }

    /**
     * Adds or updates an entry: an episode updates its series' entry, a channel-on-demand item
     * (cid and codid sent) its COD entry, anything else its own entry. The entry moves to the top.
     */
    private JsonObject addHistory(List<History> list, String id, Call call) {
        if (!known(id)) {
            return result(data.code("contentNotFound"));
        }
        String codId = call.param("codid");
        JsonObject series = data.seriesOf(id);
        String key = !codId.isEmpty() ? codId : series != null ? str(series, "ContentID") : id;
        History h = null;
        for (Iterator<History> it = list.iterator(); it.hasNext(); ) {
            History each = it.next();
            if (each.key.equals(key)) {
                h = each;
                it.remove();
            }
        }
        if (h == null) {
            h = new History(key);
        }
        h.bookmark = Math.max(0, call.intParam("bm", 0));
        h.time = now();
        h.platform = platform(call);
        if (!codId.isEmpty()) {
            h.codContentId = id;
            h.codCatalogId = call.param("cid");
        } else if (series != null) {
            h.seriesIndex = num(data.episode(id), "VolID", 0);
            h.episodeMarks.put(id, new int[] {h.bookmark});
            h.episodeTimes.put(id, h.time);
        }
        list.add(0, h);
        return ok();
    }

    private JsonObject plainHistory(int bookmark, long time, String platform) {
        JsonObject o = new JsonObject();
        o.addProperty("Bookmark", bookmark);
        o.addProperty("ViewTime", viewTime(time));
        o.addProperty("PlatformName", platform);
        return o;
    }

    private JsonObject seriesHistory(History h) {
        JsonObject o = plainHistory(h.bookmark, h.time, h.platform);
        o.addProperty("SeriesBookmark", h.bookmark);
        o.addProperty("SeriesIndex", h.seriesIndex);
        return o;
    }

    private JsonObject codHistory(History h) {
        JsonObject o = plainHistory(h.bookmark, h.time, h.platform);
        JsonObject cat = data.catalog(h.codCatalogId);
        JsonObject cod = data.channel(h.key);
        o.addProperty("CatalogId", h.codCatalogId);
        o.addProperty("CatalogName", cat == null ? "" : str(cat, "Name"));
        o.addProperty("CODId", h.key);
        o.addProperty("CODName", cod == null ? "" : str(cod, "Name"));
        o.addProperty("ContentId", h.codContentId);
        JsonObject content = data.video(h.codContentId) != null ? data.video(h.codContentId) : data.episode(h.codContentId);
        o.addProperty("ContentName", content == null ? "" : str(content, "Name"));
        return o;
    }

    private JsonObject like(Call call) {
        String id = call.param("id");
        if (!known(id)) {
            return result(data.code("contentNotFound"));
        }
        synchronized (votes) {
            votes.computeIfAbsent(id, k -> new HashMap<>()).put(user(call), "like".equals(call.param("action")));
        }
        return ok();
    }

    private JsonObject getLike(Call call) {
        String id = call.param("id");
        if (!known(id)) {
            return result(data.code("contentNotFound"));
        }
        JsonObject v = data.seriesOf(id) != null ? data.seriesOf(id) : data.video(id);
        int likes = num(v, "Likes", 0);
        int unlikes = num(v, "Unlikes", 0);
        synchronized (votes) {
            Map<String, Boolean> byUser = votes.get(id);
            if (byUser != null) {
                for (Boolean vote : byUser.values()) {
                    if (vote) {
                        likes++;
                    } else {
                        unlikes++;
                    }
                }
            }
        }
        JsonObject stat = new JsonObject();
        stat.addProperty("LikeCount", likes);
        stat.addProperty("UnLikeCount", unlikes);
        JsonObject o = ok();
        o.add("LikeStat", stat);
        return o;
    }

    private JsonObject globalization() {
        JsonObject o = ok();
        JsonObject g = data.section("globalization");
        o.addProperty("Ver", str(g, "Ver"));
        o.add("GlobalCode", g.getAsJsonObject("GlobalCode").deepCopy());
        return o;
    }

    /** Inner-network type for clients from the listed address prefixes, outer for the rest. */
    private JsonObject netArea(Call call) {
        JsonObject area = data.section("netArea");
        boolean inner = false;
        for (String prefix : strings(area, "innerPrefixes")) {
            inner |= call.clientIp != null && call.clientIp.startsWith(prefix);
        }
        JsonObject o = ok();
        o.addProperty("NetAreaType", num(area, inner ? "inner" : "outer", 0));
        return o;
    }

    private JsonObject cdnList(Call call) {
        JsonObject o = ok();
        o.addProperty("MainCDN", call.base);
        JsonArray list = new JsonArray();
        list.add(call.base);
        o.add("CDNList", list);
        return o;
    }

    private JsonObject serverTime() {
        JsonObject o = ok();
        o.addProperty("ServerTime", String.valueOf(now()));
        return o;
    }
}

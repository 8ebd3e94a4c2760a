/*
 * Stand-in for the IPTV service's servers (EPG, AAA, report and stream servers), which no run can
 * reach: the content of the plain data file (stubs/standin/data.json) that StandInServer computes
 * its answers from.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The data file, indexed: channels, videos (movies and series), episodes and the catalog tree,
 * plus the day schedules and package rights computed from it relative to the current day.
 */
final class StandInData {

    /** Default place of the data file, relative to the project directory. */
    static final String DEFAULT_FILE = "stubs/standin/data.json";

    final JsonObject root;
    final JsonObject user;
    final ZoneId zone = ZoneId.systemDefault();

    private final Map<String, JsonObject> channels = new LinkedHashMap<>();
    private final Map<String, JsonObject> videos = new LinkedHashMap<>();
    private final Map<String, JsonObject> episodes = new LinkedHashMap<>();
    private final Map<String, JsonObject> episodeSeries = new LinkedHashMap<>();
    private final Map<String, JsonObject> catalogs = new LinkedHashMap<>();
    private final Map<String, String> catalogParent = new LinkedHashMap<>();

    private StandInData(JsonObject root) {
        this.root = root;
        this.user = root.getAsJsonObject("user");
        for (JsonElement e : root.getAsJsonArray("channels")) {
            JsonObject c = e.getAsJsonObject();
            channels.put(str(c, "ContentID"), c);
        }
        for (JsonElement e : root.getAsJsonArray("videos")) {
            JsonObject v = e.getAsJsonObject();
            videos.put(str(v, "ContentID"), v);
            JsonArray list = v.getAsJsonArray("Episodes");
            if (list != null) {
                int vol = 1;
                for (JsonElement ep : list) {
                    JsonObject o = ep.getAsJsonObject();
                    if (!o.has("VolID")) {
                        o.addProperty("VolID", vol);
                    }
                    vol++;
                    episodes.put(str(o, "ContentID"), o);
                    episodeSeries.put(str(o, "ContentID"), v);
                }
            }
        }
        indexCatalogs(root.getAsJsonArray("catalogs"), "0");
    }

    /**
     * Reads the data file: the system property "standin.data" when set, else the class-path
     * resource standin/data.json, else {@link #DEFAULT_FILE}.
     */
    static StandInData load(String file) throws IOException {
        if (file == null) {
            file = System.getProperty("standin.data");
        }
        if (file == null) {
            InputStream in = StandInData.class.getResourceAsStream("/standin/data.json");
            if (in != null) {
                try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    return new StandInData(JsonParser.parseReader(r).getAsJsonObject());
                }
            }
            file = DEFAULT_FILE;
        }
        Path path = Paths.get(file);
        try (Reader r = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            return new StandInData(JsonParser.parseReader(r).getAsJsonObject());
        }
    }

    private void indexCatalogs(JsonArray list, String parent) {
        if (list == null) {
            return;
        }
        for (JsonElement e : list) {
            JsonObject c = e.getAsJsonObject();
            catalogs.put(str(c, "CatalogID"), c);
            catalogParent.put(str(c, "CatalogID"), parent);
            indexCatalogs(c.getAsJsonArray("Children"), str(c, "CatalogID"));
        }
    }

    // ---- plain field access ----

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static int num(JsonObject o, String key, int def) {
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || !e.isJsonPrimitive()) {
            return def;
        }
        if (e.getAsJsonPrimitive().isBoolean()) {
            return e.getAsBoolean() ? 1 : 0;
        }
        try {
            return e.getAsInt();
        } catch (NumberFormatException ex) {
            return def;
        }
    }

    static boolean flag(JsonObject o, String key) {
        return num(o, key, 0) != 0;
    }

    static List<String> strings(JsonObject o, String key) {
        List<String> out = new ArrayList<>();
        JsonArray a = o == null ? null : o.getAsJsonArray(key);
        if (a != null) {
            for (JsonElement e : a) {
                out.add(e.getAsString());
            }
        }
        return out;
    }

    JsonObject section(String name) {
        JsonObject o = root.getAsJsonObject(name);
        return o == null ? new JsonObject() : o;
    }

    /** A reply code named in the "codes" section. */
    int code(String name) {
        return num(section("codes"), name, -1);
    }

    // ---- content ----

    JsonObject channel(String id) {
        return id == null ? null : channels.get(id);
    }

    /** A movie or a series. */
    JsonObject video(String id) {
        return id == null ? null : videos.get(id);
    }

    JsonObject episode(String id) {
        return id == null ? null : episodes.get(id);
    }

    /** The series an episode belongs to, or null. */
    JsonObject seriesOf(String episodeId) {
        return episodeSeries.get(episodeId);
    }

    static boolean isSeries(JsonObject video) {
        return num(video, "VideoType", 0) == 1;
    }

    List<JsonObject> allChannels() {
        List<JsonObject> list = new ArrayList<>(channels.values());
        list.sort((a, b) -> Integer.compare(num(a, "ChannelNumber", 0), num(b, "ChannelNumber", 0)));
        return list;
    }

    List<JsonObject> allVideos() {
        return new ArrayList<>(videos.values());
    }

    JsonObject catalog(String id) {
        return catalogs.get(id);
    }

    /** The children of a catalog; id "0" (or an empty id) gives the top level. */
    List<JsonObject> catalogChildren(String id) {
        List<JsonObject> out = new ArrayList<>();
        String parent = id == null || id.isEmpty() ? "0" : id;
        for (Map.Entry<String, String> e : catalogParent.entrySet()) {
            if (e.getValue().equals(parent)) {
                out.add(catalogs.get(e.getKey()));
            }
        }
        return out;
    }

    /** A catalog's id with the ids of every catalog below it. */
    Set<String> catalogTree(String id) {
        Set<String> out = new LinkedHashSet<>();
        out.add(id);
        for (JsonObject child : catalogChildren(id)) {
            out.addAll(catalogTree(str(child, "CatalogID")));
        }
        return out;
    }

    /** Channels filed under the catalog or below it, by channel number. */
    List<JsonObject> channelsIn(String catalogId) {
        Set<String> tree = catalogTree(catalogId);
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject c : allChannels()) {
            for (String cat : strings(c, "Catalogs")) {
                if (tree.contains(cat)) {
                    out.add(c);
                    break;
                }
            }
        }
        return out;
    }

    /** Movies and series filed under the catalog or below it, in data-file order. */
    List<JsonObject> videosIn(String catalogId) {
        Set<String> tree = catalogTree(catalogId);
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject v : videos.values()) {
            for (String cat : strings(v, "Catalogs")) {
                if (tree.contains(cat)) {
                    out.add(v);
                    break;
                }
            }
        }
        return out;
    }

    /** The catalog a channel or video is shown under first. */
    static String firstCatalog(JsonObject content) {
        List<String> cats = strings(content, "Catalogs");
        return cats.isEmpty() ? "" : cats.get(0);
    }

    // ---- packages ----

    /**
     * The user's packages that are valid now (created on or before today, expiring after now).
     */
    List<JsonObject> validPackages() {
        List<JsonObject> out = new ArrayList<>();
        long now = System.currentTimeMillis() / 1000L;
        JsonArray list = user.getAsJsonArray("Packages");
        if (list != null) {
            for (JsonElement e : list) {
                JsonObject p = e.getAsJsonObject();
                if (packageEnd(p) > now && num(p, "CreatedDaysAgo", 0) >= 0) {
                    out.add(p);
                }
            }
        }
        return out;
    }

    LocalDate packageCreated(JsonObject p) {
        return LocalDate.now(zone).minusDays(num(p, "CreatedDaysAgo", 0));
    }

    /** End of a package: the start of the day ExpiresInDays after today, in seconds. */
    long packageEnd(JsonObject p) {
        return LocalDate.now(zone).plusDays(num(p, "ExpiresInDays", 0)).atStartOfDay(zone).toEpochSecond();
    }

    /**
     * The end (seconds) of the latest valid package holding the content, 0 when none does. An
     * episode counts as its series.
     */
    long rightsEnd(String contentId) {
        JsonObject series = seriesOf(contentId);
        String id = series != null ? str(series, "ContentID") : contentId;
        long end = 0;
        for (JsonObject p : validPackages()) {
            if (strings(p, "Contents").contains(id)) {
                end = Math.max(end, packageEnd(p));
            }
        }
        return end;
    }

    // ---- schedules ----

    /** One programme of a channel on one day. */
    static final class Programme {
        final JsonObject channel;
        final String id;
        final String name;
        final long start;
        final long end;

        Programme(JsonObject channel, String id, String name, long start, long end) {
            this.channel = channel;
            this.id = id;
            this.name = name;
            this.start = start;
            this.end = end;
        }
    }

    int daysBefore() {
        return num(section("schedule"), "daysBefore", 3);
    }

    int daysAfter() {
        return num(section("schedule"), "daysAfter", 3);
    }

    /** True for the days around today that have schedules. */
    boolean hasSchedule(LocalDate day) {
        LocalDate today = LocalDate.now(zone);
        return !day.isBefore(today.minusDays(daysBefore())) && !day.isAfter(today.plusDays(daysAfter()));
    }

    /**
     * A channel's programmes on a day: its template's entries, each running until the next one
     * starts, the last until midnight. Empty outside the schedule days.
     */
    List<Programme> schedule(JsonObject channel, LocalDate day) {
        List<Programme> out = new ArrayList<>();
        JsonArray template = section("scheduleTemplates").getAsJsonArray(str(channel, "Template"));
        if (template == null || !hasSchedule(day)) {
            return out;
        }
        List<LocalTime> times = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (JsonElement e : template) {
            JsonObject t = e.getAsJsonObject();
            times.add(LocalTime.parse(str(t, "At")));
            names.add(str(t, "Name"));
        }
        for (int i = 0; i < times.size(); i++) {
            ZonedDateTime start = day.atTime(times.get(i)).atZone(zone);
            ZonedDateTime end = i + 1 < times.size()
                    ? day.atTime(times.get(i + 1)).atZone(zone)
                    : day.plusDays(1).atStartOfDay(zone);
            String id = str(channel, "ContentID") + "-" + String.format(Locale.ENGLISH, "%04d%02d%02d%02d%02d",
                    day.getYear(), day.getMonthValue(), day.getDayOfMonth(),
                    times.get(i).getHour(), times.get(i).getMinute());
            out.add(new Programme(channel, id, names.get(i), start.toEpochSecond(), end.toEpochSecond()));
        }
        return out;
    }

    /**
     * The programme with this schedule id ("<channel id>-<yyyyMMddHHmm>"), or null.
     */
    Programme programme(String scheduleId) {
        if (scheduleId == null) {
            return null;
        }
        int cut = scheduleId.lastIndexOf('-');
        if (cut <= 0 || scheduleId.length() - cut - 1 != 12) {
            return null;
        }
        JsonObject channel = channel(scheduleId.substring(0, cut));
        if (channel == null) {
            return null;
        }
        String stamp = scheduleId.substring(cut + 1);
        LocalDate day;
        try {
            day = LocalDate.of(Integer.parseInt(stamp.substring(0, 4)), Integer.parseInt(stamp.substring(4, 6)),
                    Integer.parseInt(stamp.substring(6, 8)));
        } catch (RuntimeException e) {
            return null;
        }
        for (Programme p : schedule(channel, day)) {
            if (p.id.equals(scheduleId)) {
                return p;
            }
        }
        return null;
    }

    /** Whether an ended programme of this channel can be played again. */
    static boolean catchup(JsonObject channel) {
        return flag(channel, "Catchup");
    }
}

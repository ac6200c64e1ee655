/*
 * The stub server's maps calls: Opinion Trends (JSON, as OpinionTrendsActivity, SuggestionsTask,
 * FollowTask and the history tasks send them), the HotSpot map's venues (JSON, as
 * HotSpotMapActivity sends them) and hot-zone detection (XML, as core.hotzone.HotzoneController
 * sends it). The opinions and venues come from data/opinions.json and data/venues.json; what
 * each account follows, its search history and the hot zone it was last seen in are kept here.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;

import server.Accounts.Account;
import server.StubServer.CallException;
import server.StubServer.Reply;
import server.StubServer.Request;

public final class MapsCalls {
    /** History areas of fts/GetHistory: the hot-spot searches and the opinion searches. */
    static final String HOTSPOTS = "2";
    static final String OPINIONS = "3";
    /** The bloom filter's false-positive rate is 1 / MULTIPLIER. */
    private static final int MULTIPLIER = 100;

    private final JsonArray opinions = load("opinions.json").getAsJsonArray("opinions");
    private final JsonArray venues = load("venues.json").getAsJsonArray("venues");
    /** By account: the opinions it follows, its searches by history area (latest first), its hot zone. */
    private final Map<String, Set<Long>> follows = new HashMap<>();
    private final Map<String, Map<String, LinkedList<String>>> histories = new HashMap<>();
    private final Map<String, JsonObject> hotzones = new HashMap<>();

    private MapsCalls() {
    }

    static MapsCalls install(StubServer server) {
        final MapsCalls maps = new MapsCalls();
        final Accounts accounts = server.accounts;

        // The circles of the opinions voiced in the area (with a filter: the matching ones).
        StubServer.Call circles = new StubServer.Call() {
            @Override
            public Reply answer(Request request) throws CallException {
                accounts.byToken(request.query.get("token"));
                return Reply.json(maps.circles(request).toString());
            }
        };
        server.handle("opinions/OpinionsOfflineMap", circles);
        server.handle("opinions/OpinionsOnlineMap", circles);

        // A page of the area's opinions in the asked sort: {"Total", "Items"}.
        server.handle("Opinions/GetOpinions", new StubServer.Call() {
            @Override
            public Reply answer(Request request) throws CallException {
                String sort = request.query.get("sort");
                List<JsonObject> list = maps.opinionsIn(request);
                if (!"Rate".equals(sort) && !"Date".equals(sort) && !"TopGrowing".equals(sort)) {
                    throw new CallException(400, "Unknown sort: " + sort);
                }
                String key = accountKey(accounts.byToken(request.query.get("token")));
                maps.sort(list, sort, key);
                JsonArray items = new JsonArray();
                for (JsonObject opinion : list) {
                    items.add(maps.item(opinion, sort, key));
                }
                return Reply.json(page(items, request).toString());
            }
        });

        // A page of the area's leaders, the most followed first: {"Total", "Items": [{"Name", "Count"}]}.
        server.handle("Opinions/GetLeaders", new StubServer.Call() {
            @Override
            public Reply answer(Request request) throws CallException {
                String key = accountKey(accounts.byToken(request.query.get("token")));
                Map<String, Integer> leaders = new HashMap<>();
                for (JsonObject opinion : maps.opinionsIn(request)) {
                    String name = opinion.get("Leader").getAsString();
                    Integer count = leaders.get(name);
                    leaders.put(name, (count == null ? 0 : count) + maps.followers(opinion, key));
                }
                JsonArray items = new JsonArray();
                for (String name : ranked(leaders)) {
                    JsonObject leader = new JsonObject();
                    leader.addProperty("Name", name);
                    leader.addProperty("Count", leaders.get(name));
                    items.add(leader);
                }
                return Reply.json(page(items, request).toString());
            }
        });

        // Suggestions: the most followed opinions and the most followed tags matching the pattern.
        server.handle("Opinions/SearchOpinions", new StubServer.Call() {
            @Override
            public Reply answer(Request request) throws CallException {
                String key = accountKey(accounts.byToken(request.query.get("token")));
                String pattern = lower(request.query.get("pattern"));
                int rows = rowCount(request);
                List<JsonObject> found = new ArrayList<>();
                Map<String, Integer> tags = new HashMap<>();
                for (JsonElement e : maps.opinions) {
                    JsonObject opinion = e.getAsJsonObject();
                    if (lower(opinion.get("Title").getAsString()).contains(pattern)) {
                        found.add(opinion);
                    }
                    for (JsonElement tag : opinion.getAsJsonArray("Tags")) {
                        if (tag.getAsString().contains(pattern)) {
                            Integer count = tags.get(tag.getAsString());
                            tags.put(tag.getAsString(), (count == null ? 0 : count) + maps.followers(opinion, key));
                        }
                    }
                }
                maps.sort(found, "Rate", key);
                JsonArray items = new JsonArray();
                for (JsonObject opinion : found.subList(0, Math.min(rows, found.size()))) {
                    items.add(maps.item(opinion, "Rate", key));
                }
                List<String> names = ranked(tags);
                JsonArray trends = new JsonArray();
                for (String name : names.subList(0, Math.min(rows, names.size()))) {
                    JsonObject trend = new JsonObject();
                    trend.addProperty("Text", name);
                    trends.add(trend);
                }
                JsonObject reply = new JsonObject();
                reply.add("Opinions", items);
                reply.add("Trends", trends);
                return Reply.json(reply.toString());
            }
        });

        // Follows or unfollows the opinion of the body {OpinionId: n}; answers its new followers.
        StubServer.Call follow = new StubServer.Call() {
            @Override
            public Reply answer(Request request) throws CallException {
                String key = accountKey(accounts.byToken(request.query.get("token")));
                JsonElement id = body(request).get("OpinionId");
                JsonObject opinion = id == null ? null : maps.opinion(id.getAsLong());
                if (opinion == null) {
                    throw new CallException(404, "No such opinion.");
                }
                synchronized (maps) {
                    Set<Long> followed = maps.follows.get(key);
                    if (followed == null) {
                        maps.follows.put(key, followed = new HashSet<>());
                    }
                    if (request.tag.startsWith("Opinions/Follow")) {
                        followed.add(id.getAsLong());
                    } else {
                        followed.remove(id.getAsLong());
                    }
                }
                JsonObject reply = new JsonObject();
                reply.addProperty("Followers", maps.followers(opinion, key));
                return Reply.json(reply.toString());
            }
        };
        server.handle("Opinions/FollowOpinionAsync", follow);
        server.handle("Opinions/UnFollowOpinionAsync", follow);

        // Keeps a searched pattern, body {pattern: "..."}, in the opinions history.
        server.handle("Opinions/AddOpinionHistory", new StubServer.Call() {
            @Override
            public Reply answer(Request request) throws CallException {
                JsonElement pattern = body(request).get("pattern");
                if (pattern == null || pattern.getAsString().trim().isEmpty()) {
                    throw new CallException(400, "No pattern.");
                }
                maps.remember(accounts.byToken(request.query.get("token")), OPINIONS, pattern.getAsString().trim());
                return Reply.json("true");
            }
        });

        // The account's latest searches of the area that contain the pattern.
        server.handle("fts/GetHistory", new StubServer.Call() {
            @Override
            public Reply answer(Request request) throws CallException {
                String pattern = lower(request.query.get("pattern"));
                int rows = rowCount(request);
                JsonArray reply = new JsonArray();
                synchronized (maps) {
                    for (String query : maps.history(accounts.byToken(request.query.get("token")), request.query.get("SearchArea"))) {
                        if (reply.size() < rows && lower(query).contains(pattern)) {
                            reply.add(query);
                        }
                    }
                }
                return Reply.json(reply.toString());
            }
        });

        server.handle("fts/RemoveHistory", new StubServer.Call() {
            @Override
            public Reply answer(Request request) throws CallException {
                synchronized (maps) {
                    maps.history(accounts.byToken(request.query.get("token")), request.query.get("SearchArea")).clear();
                }
                return Reply.json("true");
            }
        });

        // The venues of the area (matching the pattern, if any), in clusters of a map cell each.
        server.handle("SponsorshipManager/SearchHotZoneClusters", new StubServer.Call() {
            @Override
            public Reply answer(Request request) throws CallException {
                accounts.byToken(request.query.get("token"));
                List<JsonObject> inArea = new ArrayList<>();
                for (JsonObject venue : maps.venues(request.query.get("pattern"))) {
                    if (inArea(request, venue.get("Lat").getAsDouble(), venue.get("Lng").getAsDouble())) {
                        inArea.add(venue);
                    }
                }
                JsonArray reply = new JsonArray();
                for (List<JsonObject> members : cells(inArea, 64 / Math.pow(2, number(request, "zoomLevel")))) {
                    JsonObject cluster = spot(members.get(0), request);
                    if (members.size() > 1) {
                        JsonArray more = new JsonArray();
                        for (JsonObject venue : members.subList(1, members.size())) {
                            more.add(spot(venue, request));
                        }
                        JsonArray box = bounds(members);
                        cluster = new JsonObject();
                        cluster.add("NELat", box.get(0));
                        cluster.add("NELng", box.get(1));
                        cluster.add("SWLat", box.get(2));
                        cluster.add("SWLng", box.get(3));
                        cluster.add("LocationInfo", spot(members.get(0), request));
                        cluster.add("MoreLocations", more);
                    }
                    cluster.addProperty("LocationsTotal", members.size());
                    reply.add(cluster);
                }
                return Reply.json(reply.toString());
            }
        });

        // A search: the bounds of all matching venues and the venues (zero bounds: none matched).
        server.handle("SponsorshipManager/SearchHotZoneClustersWithBounds", new StubServer.Call() {
            @Override
            public Reply answer(Request request) throws CallException {
                Account account = accounts.byToken(request.query.get("token"));
                String pattern = request.query.get("pattern");
                if (pattern != null && !pattern.trim().isEmpty()) {
                    maps.remember(account, HOTSPOTS, pattern.trim());
                }
                List<JsonObject> found = maps.venues(pattern);
                JsonArray box = bounds(found);
                JsonObject reply = new JsonObject();
                reply.add("NELat", box.get(0));
                reply.add("NELng", box.get(1));
                reply.add("SWLat", box.get(2));
                reply.add("SWLng", box.get(3));
                JsonArray locations = new JsonArray();
                for (JsonObject venue : found) {
                    locations.add(spot(venue, request));
                }
                reply.add("Locations", locations);
                return Reply.json(reply.toString());
            }
        });

        // Suggestions: the venues matching the pattern.
        server.handle("SponsorshipManager/SearchHotZoneLocations", new StubServer.Call() {
            @Override
            public Reply answer(Request request) throws CallException {
                accounts.byToken(request.query.get("token"));
                List<JsonObject> found = maps.venues(request.query.get("pattern"));
                JsonArray reply = new JsonArray();
                for (JsonObject venue : found.subList(0, Math.min(rowCount(request), found.size()))) {
                    reply.add(spot(venue, request));
                }
                return Reply.json(reply.toString());
            }
        });

        // The hot-zone access points as a bloom filter, in Base64: [checksum][multiplier][count][bits].
        server.handle("get-bloom-filter", new StubServer.Call() {
            @Override
            public Reply answer(Request request) {
                return Reply.xml().add("bf", maps.bloomFilter());
            }
        });

        // Whether the device is in a hot zone, by the access points and beacons it reports.
        server.handle("get-hotspot-status", new StubServer.Call() {
            @Override
            public Reply answer(Request request) throws CallException {
                Account account = AccountCalls.authorized(accounts, request);
                JsonObject zone = maps.hotzone(request);
                synchronized (maps) {
                    maps.hotzones.put(accountKey(account), zone);
                }
                // 1 = active, 4 = disabled, 0 = no hot zone here.
                String sponsorship = zone == null ? "0" : zone.get("Enable").getAsBoolean() ? "1" : "4";
                String country = zone == null ? "" : zone.get("Country").getAsString();
                return Reply.xml()
                        .raw("<account-status sponsorship=\"" + sponsorship + "\" current-country=\"" + country
                                + "\" radiant-expiration=\"" + (System.currentTimeMillis() + 3600000L) + "\"/>")
                        .add("call-interval", "300");
            }
        });

        // The sponsorship and the sponsor's logo of the hot zone the account is in.
        server.handle("get-hotzone-info", new StubServer.Call() {
            @Override
            public Reply answer(Request request) throws CallException {
                Account account = AccountCalls.authorized(accounts, request);
                JsonObject zone;
                synchronized (maps) {
                    zone = maps.hotzones.get(accountKey(account));
                }
                if (zone == null || !zone.get("Enable").getAsBoolean()) {
                    return Reply.xml().add("sponsorship", "0");
                }
                JsonElement logo = zone.get("Sponsor");
                return Reply.xml().add("sponsorship", "1").add("hotzone-logo", logo.isJsonNull() ? null : logo.getAsString());
            }
        });
        return maps;
    }

    /** The account's searches of a history area, the latest first. */
    public synchronized LinkedList<String> history(Account account, String area) {
        Map<String, LinkedList<String>> areas = histories.get(accountKey(account));
        if (areas == null) {
            histories.put(accountKey(account), areas = new HashMap<>());
        }
        if (!areas.containsKey(area)) {
            areas.put(area, new LinkedList<String>());
        }
        return areas.get(area);
    }

    /** Whether the account follows the opinion. */
    public synchronized boolean follows(Account account, long opinionId) {
        Set<Long> followed = follows.get(accountKey(account));
        return followed != null && followed.contains(opinionId);
    }

    private synchronized void remember(Account account, String area, String query) {
        LinkedList<String> history = history(account, area);
        history.remove(query);
        history.addFirst(query);
    }

    private synchronized int followers(JsonObject opinion, String key) {
        Set<Long> followed = follows.get(key);
        long id = opinion.get("Id").getAsLong();
        return opinion.get("Followers").getAsInt() + (followed != null && followed.contains(id) ? 1 : 0);
    }

    /** The figure an opinion is sorted by and shown with: followers, new followers or articles. */
    private int figure(JsonObject opinion, String sort, String key) {
        if ("TopGrowing".equals(sort)) {
            return opinion.get("Growth").getAsInt();
        }
        return "Date".equals(sort) ? opinion.get("Mentions").getAsInt() : followers(opinion, key);
    }

    private JsonObject item(JsonObject opinion, String sort, String key) {
        JsonObject item = new JsonObject();
        item.add("Id", opinion.get("Id"));
        item.add("Title", opinion.get("Title"));
        item.addProperty("Followers", followers(opinion, key));
        synchronized (this) {
            Set<Long> followed = follows.get(key);
            item.addProperty("Following", followed != null && followed.contains(opinion.get("Id").getAsLong()));
        }
        item.addProperty("Count", figure(opinion, sort, key));
        return item;
    }

    private JsonObject opinion(long id) {
        for (JsonElement e : opinions) {
            if (e.getAsJsonObject().get("Id").getAsLong() == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** The opinions voiced in the request's area that pass its filter (a query or a tag). */
    private List<JsonObject> opinionsIn(Request request) throws CallException {
        String query = lower(request.query.get("opinionsFilter"));
        String tag = request.query.get("trendsFilter");
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : opinions) {
            JsonObject opinion = e.getAsJsonObject();
            boolean tagged = tag == null || tag.isEmpty();
            for (JsonElement t : opinion.getAsJsonArray("Tags")) {
                tagged |= t.getAsString().equalsIgnoreCase(tag);
            }
            if (tagged && lower(opinion.get("Title").getAsString()).contains(query)
                    && inArea(request, opinion.get("Lat").getAsDouble(), opinion.get("Lng").getAsDouble())) {
                list.add(opinion);
            }
        }
        return list;
    }

    /** The area's opinions as circles: those in one map cell make one, around their middle. */
    private JsonArray circles(Request request) throws CallException {
        JsonArray reply = new JsonArray();
        for (List<JsonObject> members : cells(opinionsIn(request), 45 / Math.pow(2, number(request, "zoomLevel")))) {
            double lat = 0;
            double lng = 0;
            for (JsonObject opinion : members) {
                lat += opinion.get("Lat").getAsDouble() / members.size();
                lng += opinion.get("Lng").getAsDouble() / members.size();
            }
            double radius = 0;
            for (JsonObject opinion : members) {
                radius = Math.max(radius, distance(lat, lng, opinion.get("Lat").getAsDouble(), opinion.get("Lng").getAsDouble()));
            }
            JsonObject center = new JsonObject();
            center.addProperty("Lat", lat);
            center.addProperty("Lng", lng);
            JsonObject circle = new JsonObject();
            circle.add("Center", center);
            circle.addProperty("Radius", Math.round(radius + 250 * members.size()));
            reply.add(circle);
        }
        return reply;
    }

    /** The places grouped by the map cell (of this many degrees a side) they are in. */
    private static Iterable<List<JsonObject>> cells(List<JsonObject> places, double cell) {
        Map<String, List<JsonObject>> cells = new LinkedHashMap<>();
        for (JsonObject place : places) {
            String key = Math.floor(place.get("Lat").getAsDouble() / cell) + "," + Math.floor(place.get("Lng").getAsDouble() / cell);
            if (!cells.containsKey(key)) {
                cells.put(key, new ArrayList<JsonObject>());
            }
            cells.get(key).add(place);
        }
        return cells.values();
    }

    /** The venues whose title or address holds the pattern (all for none). */
    private List<JsonObject> venues(String pattern) {
        String p = lower(pattern);
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : venues) {
            JsonObject venue = e.getAsJsonObject();
            if (lower(venue.get("Title").getAsString()).contains(p) || lower(venue.get("Address").getAsString()).contains(p)) {
                list.add(venue);
            }
        }
        return list;
    }

    /** A venue as the map reads it, with its distance in metres from myLat/myLng when sent. */
    private static JsonObject spot(JsonObject venue, Request request) throws CallException {
        JsonObject spot = new JsonObject();
        for (String name : new String[]{"Id", "Title", "Lat", "Lng", "Enable", "Restricted", "Address", "Description", "Phone", "Url"}) {
            spot.add(name, venue.get(name));
        }
        if (request.query.containsKey("myLat") && request.query.containsKey("myLng")) {
            spot.addProperty("Distance", Math.round(distance(number(request, "myLat"), number(request, "myLng"),
                    venue.get("Lat").getAsDouble(), venue.get("Lng").getAsDouble())));
        } else {
            spot.add("Distance", JsonNull.INSTANCE);
        }
        return spot;
    }

    /** NE lat, NE lng, SW lat, SW lng around the venues; zeros for none. */
    private static JsonArray bounds(List<JsonObject> list) {
        double n = -90;
        double e = -180;
        double s = 90;
        double w = 180;
        for (JsonObject venue : list) {
            n = Math.max(n, venue.get("Lat").getAsDouble());
            s = Math.min(s, venue.get("Lat").getAsDouble());
            e = Math.max(e, venue.get("Lng").getAsDouble());
            w = Math.min(w, venue.get("Lng").getAsDouble());
        }
        JsonArray box = new JsonArray();
        for (double d : list.isEmpty() ? new double[4] : new double[]{n, e, s, w}) {
            box.add(d);
        }
        return box;
    }

    /** The venue one of whose access points or beacons the status request reports, or null. */
    private JsonObject hotzone(Request request) {
        Set<BigInteger> macs = new HashSet<>();
        for (String name : new String[]{"CurrentMACAddress", "HotSpotMACAddresses"}) {
            String text = request.text(name);
            for (String mac : text == null ? new String[0] : text.split(",")) {
                if (!mac.trim().isEmpty()) {
                    macs.add(new BigInteger(mac.trim()));
                }
            }
        }
        NodeList reported = request.xml.getElementsByTagName("Beacon");
        for (JsonElement e : venues) {
            JsonObject venue = e.getAsJsonObject();
            for (JsonElement ap : venue.getAsJsonArray("AccessPoints")) {
                if (macs.contains(mac(ap.getAsString()))) {
                    return venue;
                }
            }
            for (JsonElement b : venue.getAsJsonArray("Beacons")) {
                JsonObject beacon = b.getAsJsonObject();
                for (int i = 0; i < reported.getLength(); i++) {
                    Element r = (Element) reported.item(i);
                    if (beacon.get("uid").getAsString().equalsIgnoreCase(r.getAttribute("uid"))
                            && beacon.get("major").getAsString().equals(r.getAttribute("major"))
                            && beacon.get("minor").getAsString().equals(r.getAttribute("minor"))) {
                        return venue;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The filter of all hot-zone access points: an entry is the decimal text of the MAC read as a
     * hex number; it sets bits |h1 + j * h2| % size (j < hash count), h1 and h2 the first two
     * big-endian ints of its MD5, bit i being bit i % 8 of byte i / 8.
     */
    private String bloomFilter() {
        List<String> entries = new ArrayList<>();
        for (JsonElement e : venues) {
            for (JsonElement ap : e.getAsJsonObject().getAsJsonArray("AccessPoints")) {
                entries.add(mac(ap.getAsString()).toString());
            }
        }
        int hashes = Math.max(1, (int) Math.round(Math.log(MULTIPLIER) / Math.log(2)));
        int size = Math.max(64, (int) Math.ceil(entries.size() * Math.log(MULTIPLIER) / (Math.log(2) * Math.log(2))));
        byte[] bits = new byte[(size + 7) / 8];
        try {
            for (String entry : entries) {
                ByteBuffer digest = ByteBuffer.wrap(MessageDigest.getInstance("MD5").digest(entry.getBytes(StandardCharsets.UTF_8)));
                long h1 = digest.getInt();
                long h2 = digest.getInt();
                for (int j = 0; j < hashes; j++) {
                    long bit = Math.abs(h1 + j * h2) % (bits.length * 8L);
                    bits[(int) (bit / 8)] |= 1 << (bit % 8);
                }
            }
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        CRC32 crc = new CRC32();
        crc.update(bits);
        long crc32 = crc.getValue();
        ByteBuffer data = ByteBuffer.allocate(8 + bits.length);
        data.putShort((short) (crc32 ^ ((crc32 >> 16) & 0xFFFF))).putShort((short) MULTIPLIER).putInt(entries.size()).put(bits);
        return Base64.getEncoder().encodeToString(data.array());
    }

    private static BigInteger mac(String mac) {
        return new BigInteger(mac.replace(":", ""), 16);
    }

    /** Sorts opinions for the list: by date the newest first, else by their figure, the highest first. */
    private void sort(List<JsonObject> list, final String sort, final String key) {
        Collections.sort(list, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                if ("Date".equals(sort)) {
                    return b.get("Date").getAsString().compareTo(a.get("Date").getAsString());
                }
                return Integer.compare(figure(b, sort, key), figure(a, sort, key));
            }
        });
    }

    /** The names, the highest count first (ties by name). */
    private static List<String> ranked(final Map<String, Integer> counts) {
        List<String> names = new ArrayList<>(counts.keySet());
        Collections.sort(names, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                int c = Integer.compare(counts.get(b), counts.get(a));
                return c != 0 ? c : a.compareTo(b);
            }
        });
        return names;
    }

    /** Items offset .. offset + rowCount of the list, with the list's total. */
    private static JsonObject page(JsonArray items, Request request) throws CallException {
        int offset = (int) number(request, "offset");
        JsonArray page = new JsonArray();
        for (int i = offset; i < Math.min(items.size(), offset + rowCount(request)); i++) {
            page.add(items.get(i));
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("Total", items.size());
        reply.add("Items", page);
        return reply;
    }

    /** Whether the point is in the request's area (its east edge may be past the 180th meridian). */
    private static boolean inArea(Request request, double lat, double lng) throws CallException {
        double w = number(request, "southWestLng");
        double e = number(request, "northEastLng");
        return lat >= number(request, "southWestLat") && lat <= number(request, "northEastLat")
                && (w <= e ? lng >= w && lng <= e : lng >= w || lng <= e);
    }

    /** Metres between two points on the earth's mean sphere. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371009 * Math.asin(Math.sqrt(a));
    }

    private static double number(Request request, String name) throws CallException {
        try {
            return Double.parseDouble(request.query.get(name));
        } catch (NullPointerException | NumberFormatException e) {
            throw new CallException(400, "Bad or missing " + name + ".");
        }
    }

    private static int rowCount(Request request) throws CallException {
        return (int) number(request, "rowCount");
    }

    /** The JSON body; the app writes its keys unquoted, so it is read leniently. */
    private static JsonObject body(Request request) throws CallException {
        try {
            return JsonParser.parseString(request.body).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new CallException(400, "Bad body: " + request.body);
        }
    }

    private static String lower(String s) {
        return s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
    }

    /** Whose follows, history and hot zone: a user's (on any device), else the device account's. */
    static String accountKey(Account account) {
        return account.device ? "device " + account.activationNumber : "user " + account.userName.toLowerCase(Locale.ROOT);
    }

    private static JsonObject load(String name) {
        try (InputStream in = StubServer.class.getResourceAsStream("data/" + name)) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalStateException("Can't read data/" + name, e);
        }
    }
}

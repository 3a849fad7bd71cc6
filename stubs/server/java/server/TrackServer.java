// Stand-in for the tracking web service and the map vendor's place service, which cannot be had here: it answers the app's web methods from a JSON data file.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.IntPredicate;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A POST to {@code <endpoint>/<Method>} with a form body gets that method's bare reply, computed from
 * the data file and the request (the host is ignored, so the client can reach it through an HTTP
 * proxy setting). Any other request is a GET of something it hands out: a file under {@code www/}
 * beside the data file, an uploaded head photo, or a share page. Writes are kept in memory only.
 * Times, stored and sent, are UTC "yyyy/MM/dd HH:mm:ss" texts.
 */
public final class TrackServer {
    /**
     * Serves the app's web methods from one JSON document held in memory. handle merges query and
     * form parameters, and call takes the last path segment as the method name, checks credentials
     * through login unless the name is in OPEN, and runs that entry of the methods table. The
     * returned object goes out as text, and a Refused thrown inside becomes the reply instead.
     * Methods change the shared db objects in place, beside in-memory photos, shares and id
     * counters. Every request holds the server's lock, so one method runs at a time. Non-POST
     * requests go to serveFile and never reach the table.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
    /**
     * One name per 45-degree sector, clockwise from north; course() picks the entry.
     */
    private static final String[] COURSES = {"due north", "northeast", "due east", "southeast",
            "due south", "southwest", "due west", "northwest"};
    /**
     * Alarm flag fields copied as stored into the GetDeviceInfo and GetUserInfo replies.
     */
    private static final String[] FLAGS = {"IsSOS", "IsVibrate", "IsOffLine", "IsLowbat", "IsPowerOff",
            "IsEnter", "IsExit", "IsExpired", "IsOpen", "IsSound", "IsShake"};
    /** The order of the flags in UpdateDeviceAlarmSet's "-"-joined alarmSet. */
    private static final String[] ALARM_ORDER = {"IsOpen", "IsSound", "IsShake", "IsSOS", "IsOffLine",
            "IsLowbat", "IsEnter", "IsExit", "IsPowerOff", "IsExpired", "IsVibrate"};
    /** Methods the client sends without credentials. */
    private static final Set<String> OPEN = Set.of("ValidAppLogin", "GetVoiceList", "GetVoiceNew",
            "DelDeviceVoice", "SaveShareURL", "ClearShareURL", "SearchPlace", "ReverseGeocode");

    /**
     * l is null for OPEN methods. p holds the merged query and form parameters. The result goes
     * through String.valueOf, so a JSONObject is sent as its JSON text and a String as it stands.
     */
    private interface Method {
        Object run(Login l, Map<String, String> p) throws Exception;
    }

    /** Who the credentials belong to: an account (user) or a single device. */
    private record Login(JSONObject user, JSONObject device) {}

    /** Ends a method early with the given reply. */
    @SuppressWarnings("serial")
    private static final class Refused extends Exception {
        /**
         * The whole reply to send, already built, usually by code() or state().
         */
        final JSONObject reply;

        Refused(JSONObject reply) {
            // Suppression and stack trace capture are turned off, because this exception only
            // carries a reply out of a method and its trace is never used.
            super(null, null, false, false);
            this.reply = reply;
        }
    }

    private final HttpServer http;
    /**
     * The parsed data file; methods change it in place, and nothing writes it back to disk.
     */
    private final JSONObject db;
    private final Path www;
    private final Map<String, Method> methods = new HashMap<>();
    /**
     * Uploaded head photos, keyed by the URL path they are served at; only headPhoto adds entries
     * and nothing removes them.
     */
    private final Map<String, byte[]> photos = new HashMap<>();
    /**
     * Shares saved by SaveShareURL; serveFile matches a GET path against each url's path, and
     * ClearShareURL removes them by device and type.
     */
    private final List<JSONObject> shares = new ArrayList<>();
    /**
     * Highest id handed out per list key, so nextId stays above ids whose objects were deleted
     * since.
     */
    private final Map<String, Integer> lastIds = new HashMap<>();
    /**
     * Counts every share ever saved and is never lowered, so each share url gets a new suffix even
     * after ClearShareURL.
     */
    private int shareCount;

    private TrackServer(HttpServer http, JSONObject db, Path www) {
        this.http = http;
        this.db = db;
        this.www = www;
        // Bare text 1 when URL equals one of serverPaths, else 0; a missing URL gives 0, because
        // contains compares with equals.
        methods.put("ValidAppLogin", (l, p) -> contains(db.getJSONArray("serverPaths"), p.get("URL")) ? "1" : "0");
        methods.put("GetLocation", this::location);
        methods.put("GetLocationList", this::locationList);
        methods.put("GetAddress", this::address);
        methods.put("SearchPlace", this::searchPlace); // the map vendor's place service
        // Like GetAddress, but open to calls without credentials and with no device id in the
        // reply.
        methods.put("ReverseGeocode", (l, p) -> ok().put("Address", placeNear(number(p, "lat"), number(p, "lng"))));
        methods.put("SendCommand", this::sendCommand);
        methods.put("GetVoiceList", this::voiceList);
        methods.put("GetVoiceNew", this::voiceNew);
        methods.put("DelDeviceVoice", this::deleteVoice);
        methods.put("ClearShareURL", this::clearShare);
        methods.put("SaveShareURL", this::saveShare);
        methods.put("GetAllDeviceByUserID", this::allDevices);
        methods.put("GetInstructionsUrl", (l, p) -> ok().put("InstructionsUrl", db.getString("instructionsUrl")));
        methods.put("GetCommandSet", this::commandSet);
        methods.put("GetDeviceSetFormat", this::deviceSetFormat);
        methods.put("UpdateDeviceAlarmSet", this::alarmSet);
        methods.put("GetDeviceInfo", this::deviceInfo);
        methods.put("GetDeviceList", this::deviceList);
        methods.put("GetUserInfo", this::userInfo);
        methods.put("UpdateUserInfo", this::updateUser);
        methods.put("UpdateUserHeadPhoto", this::headPhoto);
        methods.put("UpdateDeviveInfo", this::updateDevice);
        methods.put("ChangePassword", this::changePassword);
        methods.put("GetSendCommands", this::sentCommands);
        methods.put("GetNewWarn", this::newWarn);
        methods.put("GetExceptionMessage", this::messages);
        methods.put("DeleteExceptionMessage", this::deleteMessages);
        methods.put("GetDevicesHistory", this::history);
        methods.put("GetGeofenceList", this::fences);
        // fence() refuses with Code 0 a fence of a device this login cannot see, so only the
        // caller's own fences are removed.
        methods.put("DelGeoFence", (l, p) -> {
            remove("geofences", fence(l, p));
            return ok();
        });
        // A null fence makes saveFence create one. UpdateGeoFence first looks the fence up through
        // fence(), which refuses an unknown id.
        methods.put("SetGeoFence", (l, p) -> saveFence(l, p, null));
        methods.put("UpdateGeoFence", (l, p) -> saveFence(l, p, fence(l, p)));
        methods.put("CheckVersion", this::checkVersion);
        methods.put("ExitAndroid", (l, p) -> ok()); // nothing is read from the reply but the login is checked
        // commands need no seed, because nothing in this class removes a command, so maxId alone
        // already stays above every id handed out.
        lastIds.put("geofences", maxId("geofences", "GeofenceID")); // fences can be deleted before one is added
    }

    /** Loads the data file and serves it on 127.0.0.1:port (0 = any free port). */
    public static TrackServer start(int port, File dataFile) {
        try {
            // The whole file is read as UTF-8 text. A malformed file throws JSONException and
            // stops start before any port is bound.
            JSONObject db = new JSONObject(Files.readString(dataFile.toPath(), StandardCharsets.UTF_8));
            // A backlog of 0 leaves the queue length to the system default.
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            TrackServer server = new TrackServer(http, db,
                    dataFile.getAbsoluteFile().toPath().getParent().resolve("www").normalize());
            // A single context at the root sends every path to handle, which tells methods from
            // files by the request method.
            http.createContext("/", server::handle);
            http.start();
            return server;
        } catch (IOException | JSONException e) {
            // A missing file, a busy port and bad JSON all end here as one unchecked exception
            // naming the file.
            throw new IllegalStateException("cannot serve " + dataFile + ": " + e, e);
        }
    }

    public int port() {
        // The port actually bound, which is the one the system chose when start was given 0.
        return http.getAddress().getPort();
    }

    public void stop() {
        // A delay of 0 stops at once, without waiting for exchanges still running.
        http.stop(0);
    }

    /** Arguments: the data file and the port. Prints the port and runs until killed. */
    public static void main(String[] args) {
        if (args.length < 1) {
            System.err.println("usage: server.TrackServer <data.json> [port]");
            System.exit(2);
        }
        // With no port argument, 0 is passed, so the printed number is the free port the system
        // picked.
        System.out.println(start(args.length > 1 ? Integer.parseInt(args[1]) : 0, new File(args[0])).port());
    }

    // ------------------------------------------------------------------ transport

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            // The body is read in full before the lock is taken, so a slow sender does not hold up
            // other requests.
            byte[] body = ex.getRequestBody().readAllBytes();
            // One lock on the server guards db, photos, shares and the counters for both GETs and
            // POSTs.
            synchronized (this) {
                // Every method other than POST, HEAD included, is treated as a file request.
                if (!"POST".equals(ex.getRequestMethod())) {
                    serveFile(ex, path);
                    return;
                }
                Map<String, String> params = form(ex.getRequestURI().getRawQuery());
                // Body values overwrite query values of the same name: with deviceId=1 in the
                // query and deviceId=2 in the body, the method sees 2.
                params.putAll(form(new String(body, StandardCharsets.UTF_8)));
                // Only the last path segment names the method, so /a/GetLocation and /GetLocation
                // both call GetLocation, whatever the host.
                String reply = call(path.substring(path.lastIndexOf('/') + 1), params);
                // call gives null only for an unknown method name, and that alone gets a 404.
                send(ex, reply == null ? 404 : 200, "text/plain; charset=utf-8", reply == null ? "unknown method" : reply);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception a method does not turn into a Refused, such as a JSONException from a
            // required db field that is missing, becomes a 500 carrying its text.
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e));
        } finally {
            // Closing in finally releases the exchange on every path, including a failed send.
            ex.close();
        }
    }

    private String call(String name, Map<String, String> p) throws Exception {
        Method method = methods.get(name);
        if (method == null) return null;
        // OPEN methods run with a null login and never read the credential parameters.
        Login l = OPEN.contains(name) ? null : login(p);
        // With a wrong password, GetNewWarn gets Code 4 and GetLocation gets Code 0; both carry
        // the same message.
        if (l == null && !OPEN.contains(name)) {
            // GetNewWarn's caller logs out on Code 4, which fits credentials that stopped working.
            return code(name.equals("GetNewWarn") ? 4 : 0, "Wrong login name or password").toString();
        }
        try {
            // Each Refused is caught here, so the method's reply is sent with status 200 like any
            // other reply.
            return String.valueOf(method.run(l, p));
        } catch (Refused r) {
            return r.reply.toString();
        }
    }

    private void serveFile(HttpExchange ex, String path) throws Exception {
        // Photos are looked up first, then shares, then files under www, so an uploaded photo path
        // wins over a file of the same path.
        if (photos.containsKey(path)) {
            send(ex, 200, "image/png", photos.get(path));
            return;
        }
        for (JSONObject s : shares) {
            // Only the path of the stored url is compared, so the host and port in shareBase do
            // not matter.
            if (URI.create(s.getString("url")).getPath().equals(path)) {
                send(ex, 200, "text/html; charset=utf-8", sharePage(s));
                return;
            }
        }
        Path file = www.resolve(path.replaceFirst("^/+", "")).normalize();
        // A path that normalizes to somewhere outside www, such as /../data.json, gets the same
        // 404 as a missing file.
        if (!file.startsWith(www) || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain; charset=utf-8", "not found");
            return;
        }
        String name = file.getFileName().toString();
        // The type is chosen by file extension only; any other extension is sent as
        // application/octet-stream.
        send(ex, 200, name.endsWith(".wav") ? "audio/wav" : name.endsWith(".png") ? "image/png"
                : name.endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream", Files.readAllBytes(file));
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        send(ex, status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // For an empty body, -1 declares that there is none, because HttpExchange takes a length
        // of 0 to mean a chunked body.
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> map = new HashMap<>();
        // A null query, as for a request without one, gives an empty map.
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            // Empty pieces such as the one in a=1&&b=2 are skipped.
            if (!pair.isEmpty()) {
                // Names and values are decoded separately, with + read as a space. A piece without
                // =, such as flag, maps to the empty string.
                map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    // ------------------------------------------------------------------ logins and lookups

    /** loginType 1 or 3: a device by name, serial (IMEI) or plate; 2 or none: an account by login name. */
    private Login login(Map<String, String> p) {
        String name = p.getOrDefault("loginName", "").trim();
        String pwd = p.getOrDefault("password", "");
        // Without loginType, an account login is assumed. A type other than 1, 2 or 3 matches
        // nothing and yields null.
        String type = p.getOrDefault("loginType", "2").trim();
        if (type.equals("1") || type.equals("3")) {
            for (JSONObject d : objects("devices")) {
                // The name may be the DeviceName or CarNum in any case, or the exact SerialNumber;
                // the first matching device in data order wins.
                boolean named = name.equalsIgnoreCase(d.optString("DeviceName"))
                        || name.equals(d.optString("SerialNumber")) || name.equalsIgnoreCase(d.optString("CarNum"));
                // An empty login name never matches, even a device whose name or plate is empty.
                if (!name.isEmpty() && named && pwd.equals(d.optString("Password"))) return new Login(null, d);
            }
        } else if (type.equals("2")) {
            for (JSONObject u : objects("users")) {
                if (!name.isEmpty() && name.equals(u.optString("LoginName")) && pwd.equals(u.optString("Password"))) {
                    return new Login(u, null);
                }
            }
        }
        return null;
    }

    private List<JSONObject> objects(String key) {
        // A missing list gives an empty result. The returned list is new, so callers may sort or
        // filter it, but its objects are those in db, and changing them changes db.
        JSONArray a = db.optJSONArray(key);
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) list.add(a.optJSONObject(i));
        return list;
    }

    private JSONObject byId(String key, String idField, int id) {
        // The id is read with optInt, so a missing or non-numeric field counts as 0. The first
        // match wins.
        for (JSONObject o : objects(key)) if (o.optInt(idField) == id) return o;
        return null;
    }

    private void remove(String key, JSONObject o) {
        JSONArray a = db.optJSONArray(key);
        // Objects are compared by identity, so o must come from db itself, as objects() and byId()
        // give. Walking backward keeps the unvisited indices in place as entries are removed.
        for (int i = a.length() - 1; i >= 0; i--) if (a.opt(i) == o) a.remove(i);
    }

    private int maxId(String key, String idField) {
        // 0 for an empty or missing list.
        return objects(key).stream().mapToInt(o -> o.optInt(idField)).max().orElse(0);
    }

    /** A new id above every id the list has held since the start, so a deleted id is not handed out again. */
    private int nextId(String key, String idField) {
        // Example: fences 1 to 5 seed lastIds at 5; after fence 5 is deleted, maxId is 4 and the
        // new id is 1 + max(5, 4) = 6.
        int id = 1 + Math.max(lastIds.getOrDefault(key, 0), maxId(key, idField));
        lastIds.put(key, id);
        return id;
    }

    /** True when user uid is root or below it. */
    private boolean under(int uid, int root) {
        // Climbs the ParentID chain; reaching 0 or an unknown user ends with false, and the
        // 100-step cap ends a chain that loops. Example: users 3→2→1, so under(3, 1) is true after
        // two steps.
        for (int i = 0; i < 100 && uid != 0; i++) {
            if (uid == root) return true;
            JSONObject u = byId("users", "UserID", uid);
            uid = u == null ? 0 : u.optInt("ParentID");
        }
        return false;
    }

    /** The devices a login may see: its own device, or every device of the account's user tree, by id. */
    private List<JSONObject> devicesOf(Login l) {
        // A device login sees only itself, even if other devices share its owner.
        if (l.device() != null) return List.of(l.device());
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject d : objects("devices")) {
            // A device's ParentId is the user that owns it, so every device anywhere below the
            // account is included.
            if (under(d.optInt("ParentId"), l.user().optInt("UserID"))) list.add(d);
        }
        // Sorted by DeviceId, which allDevices relies on when it pages with maxDeviceId.
        list.sort(Comparator.comparingInt(d -> d.optInt("DeviceId")));
        return list;
    }

    private Set<Integer> deviceIds(Login l) {
        // A linked set keeps the id order of devicesOf.
        Set<Integer> ids = new LinkedHashSet<>();
        for (JSONObject d : devicesOf(l)) ids.add(d.optInt("DeviceId"));
        return ids;
    }

    /** The login's device with this id; 0 means a device login's own device. */
    private JSONObject device(Login l, String id) {
        // A missing or unreadable id becomes -1. An account login that passes 0 looks for a device
        // whose DeviceId is 0.
        int want = toInt(id, -1);
        if (want == 0 && l.device() != null) return l.device();
        for (JSONObject d : devicesOf(l)) if (d.optInt("DeviceId") == want) return d;
        return null;
    }

    private JSONObject device(Login l, Map<String, String> p) throws Refused {
        // An id that is unknown or not the login's is refused with Code 0.
        return need(device(l, p.get("deviceId")), "Unknown device");
    }

    private static JSONObject account(Login l) throws Refused {
        // Account-only methods refuse a device login with Code 0.
        return need(l.user(), "Not an account login");
    }

    // ------------------------------------------------------------------ positions

    private static String status(JSONObject d) {
        // Each Positions entry is an array: time, lat, lng, speed, course in degrees and,
        // optionally, data type (1 when absent). Offline wins over any point.
        JSONArray ps = d.optJSONArray("Positions");
        if (d.optBoolean("Offline") || ps == null || ps.length() == 0) return "Offline";
        return ps.optJSONArray(ps.length() - 1).optDouble(3) > 0 ? "Move" : "Stop";
    }

    /** The latest point; CarStopTime counts the minutes since the last stop began. Null without points. */
    private static JSONObject latest(JSONObject d) throws JSONException {
        JSONArray ps = d.optJSONArray("Positions");
        if (ps == null || ps.length() == 0) return null;
        int last = ps.length() - 1;
        // still walks back over the zero-speed points before the last one to find where the
        // current stop began. Example: speeds 30, 0, 0, 0 at 10:00, 10:05, 10:20, 10:35 give still
        // = 1, so CarStopTime is 30.
        int still = last;
        while (still > 0 && ps.getJSONArray(still - 1).optDouble(3) == 0) still--;
        JSONArray pt = ps.getJSONArray(last);
        long stopped = pt.optDouble(3) > 0 ? 0 : minutes(ps.getJSONArray(still).getString(0), pt.getString(0));
        // Latitude and OLat hold the same value, as do Longitude and OLng.
        return new JSONObject().put("DeviceID", d.optInt("DeviceId")).put("DeviceName", d.optString("DeviceName"))
                .put("DeviceUtcDate", pt.getString(0)).put("Latitude", pt.getDouble(1)).put("Longitude", pt.getDouble(2))
                .put("OLat", pt.getDouble(1)).put("OLng", pt.getDouble(2)).put("Course", course(pt.optInt(4)))
                .put("Speed", num(pt.optDouble(3))).put("CarNowStatus", status(d)).put("Status", d.optString("Status"))
                .put("CarStopTime", String.valueOf(stopped));
    }

    private Object location(Login l, Map<String, String> p) throws Exception {
        // Without points, need refuses with Code 0. Otherwise, Code 1 is added to the position
        // object itself.
        return need(latest(device(l, p)), "The device has not reported a position yet").put("Code", 1);
    }

    private Object locationList(Login l, Map<String, String> p) throws Exception {
        JSONArray list = new JSONArray();
        // Ids that are unknown, not the login's, or without points are skipped silently. Code 2
        // comes only when none is left.
        for (String id : split(p.get("deviceIds"))) {
            JSONObject d = device(l, id);
            if (d != null && latest(d) != null) list.put(latest(d));
        }
        return list.length() == 0 ? code(2, "No positions") : ok().put("LocationList", list);
    }

    /** Points from startTime to endTime; showLBS adds LBS (DataType 2) and WiFi (3) fixes: 1 both, 2 WiFi, 4 LBS. */
    private JSONObject history(Login l, Map<String, String> p) throws Exception {
        JSONObject d = device(l, p);
        // Both bounds are inclusive, and an unreadable bound is refused with Code 0.
        LocalDateTime from = need(time(p.get("startTime")), "startTime must be yyyy-MM-dd HH:mm:ss or yyyy/MM/dd HH:mm:ss");
        LocalDateTime to = need(time(p.get("endTime")), "endTime must be yyyy-MM-dd HH:mm:ss or yyyy/MM/dd HH:mm:ss");
        int lbs = toInt(p.get("showLBS"), 0);
        // A missing, zero or negative selectCount means no limit.
        int max = positive(p.get("selectCount"), Integer.MAX_VALUE);
        JSONArray ps = d.getJSONArray("Positions");
        JSONArray out = new JSONArray();
        JSONObject point = null;
        for (int i = 0; i < ps.length() && out.length() < max; i++) {
            JSONArray pt = ps.getJSONArray(i);
            LocalDateTime t = time(pt.getString(0));
            int type = pt.optInt(5, 1);
            // type 2 is shown only for showLBS 1 or 4, and type 3 only for 1 or 2. Example:
            // showLBS 2 keeps WiFi fixes and hides LBS ones. Points of type 1 always pass.
            boolean hidden = (type == 2 && lbs != 1 && lbs != 4) || (type == 3 && lbs != 1 && lbs != 2);
            // Points with an unreadable time are skipped.
            if (t == null || t.isBefore(from) || t.isAfter(to) || hidden) continue;
            double speed = pt.optDouble(3);
            // A stopped point's StopTimeMinute runs to the next point of the full list, even one
            // that is hidden or out of range. The final point gets 0.
            long still = speed > 0 || i == ps.length() - 1 ? 0 : minutes(pt.getString(0), ps.getJSONArray(i + 1).getString(0));
            // Example: device 7's first point gets LocationID 7001 and its tenth gets 7010.
            point = new JSONObject().put("LocationID", d.optInt("DeviceId") * 1000 + i + 1)
                    .put("DeviceUtcDate", pt.getString(0)).put("Lat", pt.getDouble(1)).put("Lng", pt.getDouble(2))
                    .put("Speed", num(speed)).put("Course", course(pt.optInt(4)))
                    .put("CarNowStatus", speed > 0 ? "Move" : "Stop").put("StopTimeMinute", String.valueOf(still))
                    .put("DataType", String.valueOf(type));
            out.put(point);
        }
        // point is the last point added, so LastLocationID and LastDeviceUtcDate below describe
        // the newest point returned.
        if (point == null) return code(2, "No points in this time range");
        return ok().put("Devices", out).put("DeviceName", d.optString("DeviceName"))
                .put("LastLocationID", String.valueOf(point.getInt("LocationID")))
                .put("LastDeviceUtcDate", point.getString("DeviceUtcDate"));
    }

    private Object address(Login l, Map<String, String> p) throws Exception {
        // An unreadable deviceId becomes 0. For a device login, 0 is answered with its own id, and
        // any other id is echoed as sent.
        int id = toInt(p.get("deviceId"), 0);
        return ok().put("Address", placeNear(number(p, "lat"), number(p, "lng")))
                .put("DeviceID", id == 0 && l.device() != null ? l.device().optInt("DeviceId") : id);
    }

    /** The place service's search: the places whose name holds the keyword, ignoring case. */
    private Object searchPlace(Login l, Map<String, String> p) throws Exception {
        // An empty keyword matches every place, because every name contains the empty string.
        String keyword = p.getOrDefault("keyword", "").trim().toLowerCase(Locale.ROOT);
        JSONArray found = new JSONArray();
        for (JSONObject place : objects("places")) {
            if (place.optString("name").toLowerCase(Locale.ROOT).contains(keyword)) {
                found.put(new JSONObject().put("Name", place.optString("name"))
                        .put("Lat", place.optDouble("lat")).put("Lng", place.optDouble("lng")));
            }
        }
        return ok().put("Places", found);
    }

    /** The nearest named place within 1 km, else the coordinates. */
    private String placeNear(double lat, double lng) throws Exception {
        String best = null;
        // Starting at 1000 keeps out places beyond 1 km. With <=, a later place at the same
        // distance replaces an earlier one.
        double bestMetres = 1000;
        for (JSONObject place : objects("places")) {
            double m = metres(lat, lng, place.optDouble("lat"), place.optDouble("lng"));
            if (m <= bestMetres) {
                best = place.optString("name");
                bestMetres = m;
            }
        }
        // Example: a place 400 m away gives its name with (about 400 m); none within 1 km gives
        // Near with four decimals. Locale.ROOT keeps the decimal point a dot.
        return best == null ? String.format(Locale.ROOT, "Near %.4f, %.4f", lat, lng)
                : String.format(Locale.ROOT, "%s (about %d m)", best, Math.round(bestMetres));
    }

    // ------------------------------------------------------------------ devices and users

    private Object deviceInfo(Login l, Map<String, String> p) throws Exception {
        JSONObject d = device(l, p);
        // The inner copy puts the device fields into a Code 1 object, and the outer copy adds the
        // alarm flags. Fields absent from the device stay absent.
        return copy(d, copy(d, ok(), "DeviceId", "CellPhone", "DeviceName", "SerialNumber", "CarNum", "HireExpireDate",
                "ModelName", "Model", "ShowDW", "PhoneNum", "CarUserName"), FLAGS);
    }

    private static JSONObject deviceRow(JSONObject d, List<String> selected) throws JSONException {
        // IsSelected compares the id's text with the selected list, so only the plain decimal form
        // selects.
        return new JSONObject().put("DeviceId", d.optInt("DeviceId")).put("CellPhone", d.optString("CellPhone"))
                .put("DeviceName", d.optString("DeviceName")).put("SerialNumber", d.optString("SerialNumber"))
                .put("CarNowStatus", status(d)).put("ParentId", String.valueOf(d.optInt("ParentId")))
                .put("IsSelected", selected.contains(String.valueOf(d.optInt("DeviceId"))) ? "1" : "0");
    }

    /** IsSelected: whether a selected device lies under the user, as the client keeps it. */
    private JSONObject userRow(JSONObject u, List<String> selected) throws JSONException {
        // True when any selected device lies anywhere below this user, not only directly under it.
        boolean holds = objects("devices").stream().anyMatch(d -> selected.contains(String.valueOf(d.optInt("DeviceId")))
                && under(d.optInt("ParentId"), u.optInt("UserID")));
        return new JSONObject().put("UserID", u.optInt("UserID")).put("UserName", u.optString("UserName"))
                .put("HeadImg", u.optString("HeadImg")).put("ParentID", String.valueOf(u.optInt("ParentID")))
                .put("IsSelected", holds ? "1" : "0");
    }

    /** The user asked for (first) and its direct sub-users, and the devices directly under it. */
    private Object deviceList(Login l, Map<String, String> p) throws Exception {
        int uid = toInt(p.get("userId"), 0);
        JSONObject u = byId("users", "UserID", uid);
        // Unknown users and users outside the login's tree both get Code 0. A device login is
        // refused by account() once the user is found.
        if (u == null || !under(uid, account(l).optInt("UserID"))) return code(0, "Unknown user");
        List<String> selected = split(p.get("devices"));
        JSONArray users = new JSONArray().put(userRow(u, selected));
        // Only direct sub-users are listed, after the user itself.
        for (JSONObject child : objects("users")) if (child.optInt("ParentID") == uid) users.put(userRow(child, selected));
        JSONArray devices = new JSONArray();
        for (JSONObject d : devicesOf(l)) {
            // Only devices owned directly by this user are listed, not those of its sub-users.
            if (d.optInt("ParentId") == uid) devices.put(copy(d, deviceRow(d, selected), "ShowDW", "Model", "ModelName"));
        }
        Set<Integer> mine = deviceIds(l);
        List<String> gone = new ArrayList<>(selected);
        // RemoveDevices lists the selected ids this login can no longer see. Example: devices=3,9
        // with only 3 visible gives 9.
        gone.removeIf(id -> mine.contains(toInt(id, -1)));
        JSONObject r = ok().put("DeviceCode", devices.length() > 0 ? 1 : 2).put("UserCode", 1)
                .put("UserList", users).put("RemoveDevices", String.join(",", gone));
        // DeviceList is left out entirely, not sent empty, when the user owns no device directly.
        return devices.length() > 0 ? r.put("DeviceList", devices) : r;
    }

    /** Devices above maxDeviceId whose name, serial or plate holds searchKey, by id, pageSize at most. */
    private Object allDevices(Login l, Map<String, String> p) throws Exception {
        // Called only for its refusal of device logins.
        account(l);
        int after = toInt(p.get("maxDeviceId"), 0);
        int size = positive(p.get("pageSize"), 50);
        String key = p.getOrDefault("searchKey", "").trim().toLowerCase(Locale.ROOT);
        List<String> selected = split(p.get("deviceIds"));
        JSONArray list = new JSONArray();
        for (JSONObject d : devicesOf(l)) {
            // The fields are joined by newlines, so a key matches within one field and not across
            // the end of one and the start of the next.
            String text = String.join("\n", d.optString("DeviceName"), d.optString("SerialNumber"), d.optString("CarNum"));
            // Paging by id: with ids 1 to 5 and pageSize 2, maxDeviceId 0 gives 1 and 2, and
            // maxDeviceId 2 gives 3 and 4.
            if (d.optInt("DeviceId") > after && text.toLowerCase(Locale.ROOT).contains(key) && list.length() < size) {
                list.put(deviceRow(d, selected));
            }
        }
        return list.length() == 0 ? code(2, "No devices found") : ok().put("DeviceList", list);
    }

    private Object userInfo(Login l, Map<String, String> p) throws Exception {
        // account(l) is evaluated first, so a device login is refused before l.user() is read.
        return copy(account(l), copy(l.user(), ok(), "UserID", "UserName", "LoginName", "HeadImg", "FirstName",
                "CellPhone", "PrimaryEmail", "Address1"), FLAGS);
    }

    /** Copies each request field (pairs of parameter and stored name) that was sent, trimmed. */
    private static JSONObject update(JSONObject target, Map<String, String> p, String... pairs) throws JSONException {
        for (int i = 0; i < pairs.length; i += 2) {
            // Only sent fields change. A field sent empty is stored empty, unless the caller
            // checks it first.
            if (p.containsKey(pairs[i])) target.put(pairs[i + 1], p.get(pairs[i]).trim());
        }
        return ok();
    }

    private Object updateUser(Login l, Map<String, String> p) throws Exception {
        JSONObject u = account(l);
        // The default x lets a missing userName through; only one sent blank is refused.
        if (p.getOrDefault("userName", "x").trim().isEmpty()) return code(0, "The user name is empty");
        return update(u, p, "userName", "UserName", "contact", "FirstName", "cellPhone", "CellPhone",
                "primaryEmail", "PrimaryEmail", "address1", "Address1");
    }

    private Object updateDevice(Login l, Map<String, String> p) throws Exception {
        JSONObject d = device(l, p.get("deviceId"));
        // This method refuses an unknown device with Code 12, where need would give Code 0.
        if (d == null) return code(12, "The device is not in this login's list");
        if (p.getOrDefault("deviceName", "x").trim().isEmpty()) return code(0, "The device name is empty");
        return update(d, p, "deviceName", "DeviceName", "carNum", "CarNum", "cellPhone", "CellPhone",
                "carUserName", "CarUserName", "phoneNum", "PhoneNum");
    }

    /** photo: the hex text of a PNG; kept in memory and served at the PhotoUrl returned. */
    private Object headPhoto(Login l, Map<String, String> p) throws Exception {
        JSONObject u = account(l);
        String hex = p.getOrDefault("photo", "").toLowerCase(Locale.ROOT);
        // The text must start with the hex of the PNG signature, have an even length, and hold hex
        // digits only, in either case.
        if (!hex.startsWith("89504e470d0a1a0a") || hex.length() % 2 != 0 || !hex.matches("[0-9a-f]*")) {
            return code(0, "photo must be the hex text of a PNG image");
        }
        byte[] png = new byte[hex.length() / 2];
        // Two hex digits per byte; the cast wraps values above 127 into negative bytes.
        for (int i = 0; i < png.length; i++) png[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        // The suffix counts all photos held so far, so a new upload by the same user gets a new
        // URL beside the old one.
        String url = db.getString("headBase") + u.optInt("UserID") + "-" + (photos.size() + 1) + ".png";
        // Keyed by path, so a later GET finds the photo whatever host it uses.
        photos.put(URI.create(url).getPath(), png);
        u.put("HeadImg", url);
        return ok().put("PhotoUrl", url);
    }

    private Object changePassword(Login l, Map<String, String> p) throws Exception {
        // Works for either kind of login, changing the password that login() checks.
        JSONObject who = l.user() != null ? l.user() : l.device();
        String fresh = p.getOrDefault("newPassword", "");
        // A missing oldPassword never equals the stored one, so it is refused.
        if (!who.optString("Password").equals(p.get("oldPassword"))) return code(0, "The old password is wrong");
        if (fresh.trim().isEmpty()) return code(0, "The new password is empty");
        // The new password is stored as sent; only the emptiness check trims it.
        who.put("Password", fresh);
        return ok();
    }

    /** TypeId 0 sets the account's alarm flags, 1 the device's; alarmSet lists them in ALARM_ORDER. */
    private Object alarmSet(Login l, Map<String, String> p) throws Exception {
        String[] flags = p.getOrDefault("alarmSet", "").split("-");
        // Fewer than eleven flags, or any character other than 0 and 1 in them, is refused. Flags
        // past the eleventh are ignored.
        if (flags.length < ALARM_ORDER.length || !String.join("", flags).matches("[01]+")) {
            return code(0, "alarmSet needs " + ALARM_ORDER.length + " flags of 0 or 1");
        }
        // TypeId defaults to 0 for an account login and 1 for a device login. Any nonzero value
        // sets a device, which needs deviceId. The flags are stored as the texts 0 and 1.
        JSONObject target = toInt(p.get("TypeId"), l.user() != null ? 0 : 1) == 0 ? account(l) : device(l, p);
        for (int i = 0; i < ALARM_ORDER.length; i++) target.put(ALARM_ORDER[i], flags[i]);
        return ok();
    }

    private Object checkVersion(Login l, Map<String, String> p) throws Exception {
        for (JSONObject v : objects("appVersions")) {
            // phoneType defaults to 1; the first matching entry answers.
            if (v.optInt("phoneType") == toInt(p.get("phoneType"), 1)) {
                return copy(v, ok(), "AppVersion", "DownloadUrl");
            }
        }
        return code(2, "No version for this phone type");
    }

    // ------------------------------------------------------------------ commands

    private JSONObject setFor(String model) {
        // The first set whose model equals the name exactly; a device without ModelName matches a
        // set whose model is empty.
        for (JSONObject s : objects("deviceSets")) if (s.optString("model").equals(model)) return s;
        return null;
    }

    /** The entry of the device model's set that sends this command (type 1 confirm or 2 form). */
    private JSONObject setCommand(JSONObject d, String command) {
        JSONObject set = setFor(d.optString("ModelName"));
        JSONArray items = set == null ? null : set.optJSONArray("set");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject c = items.optJSONObject(i);
            // Entries of any other type in the set cannot be sent.
            if (c.optString("command").equals(command) && (c.optInt("type") == 1 || c.optInt("type") == 2)) return c;
        }
        return null;
    }

    /** Refused with 13 unless the model's set lists the command and a form gets one value per row. */
    private Object sendCommand(Login l, Map<String, String> p) throws Exception {
        JSONObject d = device(l, p);
        String type = p.getOrDefault("commandType", "");
        String param = p.getOrDefault("commandParam", "");
        JSONObject c = setCommand(d, type);
        if (c == null) return code(13, "This device does not take the command " + type);
        // The -1 limit keeps trailing empty values, so x| counts as two values, while the config's
        // trailing empty rows are dropped. Example: config Name|Number takes x|.
        if (c.optInt("type") == 2 && param.split("\\|", -1).length != c.optString("config").split("\\|").length) {
            return code(13, "The command " + type + " needs one value per form row");
        }
        // The new command is kept with ResultState Waiting. A missing commands list in db ends the
        // request with a 500.
        db.getJSONArray("commands").put(new JSONObject().put("CommandID", nextId("commands", "CommandID"))
                .put("DeviceID", d.optInt("DeviceId")).put("CommandType", type).put("CommandParam", param)
                .put("SendTime", LocalDateTime.now(ZoneOffset.UTC).format(TIME)).put("SendResult", "Sent")
                .put("ResultState", "Waiting").put("ResponseTime", ""));
        return ok();
    }

    /** The device's sent commands, newest first. */
    private List<JSONObject> commandsOf(JSONObject d) {
        List<JSONObject> list = objects("commands");
        // The list is objects()'s copy, so filtering and sorting leave db's order alone.
        list.removeIf(c -> c.optInt("DeviceID") != d.optInt("DeviceId"));
        list.sort(Comparator.comparingInt(c -> -c.optInt("CommandID")));
        return list;
    }

    /** Newest first: those above maxCommandId, or page pageNo when it is 0. */
    private Object sentCommands(Login l, Map<String, String> p) throws Exception {
        JSONObject d = device(l, p);
        int after = toInt(p.get("maxCommandId"), 0);
        int size = positive(p.get("pageSize"), 30);
        // Example: pageNo 3 with pageSize 30 skips 60. A positive maxCommandId ignores pageNo.
        int skip = after > 0 ? 0 : (positive(p.get("pageNo"), 1) - 1) * size;
        JSONArray list = new JSONArray();
        for (JSONObject c : commandsOf(d)) {
            // skip-- is evaluated only after the maxCommandId test fails, so filtered commands do
            // not use up the skip count.
            if ((after > 0 && c.optInt("CommandID") <= after) || skip-- > 0 || list.length() >= size) continue;
            JSONObject entry = setCommand(d, c.optString("CommandType"));
            // CommandName is the model set's name for the command, or the raw type when the set no
            // longer lists it.
            list.put(copy(c, new JSONObject(), "CommandID", "SendResult", "SendTime", "ResultState", "ResponseTime")
                    .put("CommandName", entry != null ? entry.optString("name") : c.optString("CommandType")));
        }
        return list.length() == 0 ? code(2, "No commands") : ok().put("CmdQueueList", list);
    }

    /** The last value sent for each command of the device. */
    private Object commandSet(Login l, Map<String, String> p) throws Exception {
        Map<String, String> last = new LinkedHashMap<>();
        // Newest first plus putIfAbsent keeps the latest parameter for each command type.
        for (JSONObject c : commandsOf(device(l, p))) last.putIfAbsent(c.optString("CommandType"), c.optString("CommandParam"));
        JSONArray list = new JSONArray();
        for (Map.Entry<String, String> e : last.entrySet()) {
            list.put(new JSONObject().put("Command", e.getKey()).put("Value", e.getValue()));
        }
        return ok().put("List", list);
    }

    /** The set formats of the models among the login's devices. */
    private Object deviceSetFormat(Login l, Map<String, String> p) throws Exception {
        Set<String> models = new LinkedHashSet<>();
        for (JSONObject d : devicesOf(l)) models.add(d.optString("ModelName"));
        JSONArray list = new JSONArray();
        // Models without a set are skipped; each set goes out whole, as stored.
        for (String m : models) if (setFor(m) != null) list.put(setFor(m));
        return list.length() == 0 ? code(2, "No device set formats") : ok().put("list", list);
    }

    // ------------------------------------------------------------------ alarm messages

    /** Messages of these devices that pass the filter, newest (or oldest) first, at most size. */
    private Object messageList(Set<Integer> devices, IntPredicate wanted, int size, boolean oldestFirst) throws Exception {
        List<JSONObject> all = objects("messages");
        // The order is by ExceptionID alone, ascending for oldestFirst and descending otherwise.
        all.sort(Comparator.comparingInt(m -> oldestFirst ? m.optInt("ExceptionID") : -m.optInt("ExceptionID")));
        JSONArray list = new JSONArray();
        for (JSONObject m : all) {
            if (devices.contains(m.optInt("DeviceID")) && wanted.test(m.optInt("ExceptionID")) && list.length() < size) {
                // The name is looked up among all devices; a message of a missing device gets an
                // empty DeviceName.
                JSONObject d = byId("devices", "DeviceId", m.optInt("DeviceID"));
                list.put(copy(m, new JSONObject(), "ExceptionID", "DeviceID", "NotificationType", "Message",
                        "DeviceUTCTime", "Lat", "Lng").put("DeviceName", d == null ? "" : d.optString("DeviceName")));
            }
        }
        return list.length() == 0 ? code(2, "No messages") : ok().put("MessageList", list);
    }

    /**
     * Messages above maxMessageId, oldest first, pageSize at most; Code 2 when there are none. The
     * client keeps the first one's id as its new maxMessageId, so each poll brings the next alarm.
     */
    private Object newWarn(Login l, Map<String, String> p) throws Exception {
        int after = toInt(p.get("maxMessageId"), 0);
        // pageSize defaults to 1, so a poll returns one alarm.
        return messageList(deviceIds(l), id -> id > after, positive(p.get("pageSize"), 1), true);
    }

    /** deviceId 0: all the login's devices. isNew 2: the newest; 0: newer than messageId; 1: older. */
    private Object messages(Login l, Map<String, String> p) throws Exception {
        // A nonzero deviceId must be one of the login's devices, or the call is refused with Code
        // 0.
        Set<Integer> devices = toInt(p.get("deviceId"), 0) == 0 ? deviceIds(l) : Set.of(device(l, p).optInt("DeviceId"));
        int mode = toInt(p.get("isNew"), 2);
        int cursor = toInt(p.get("messageId"), 0);
        // isNew 0 keeps ids above messageId and 1 keeps ids below it; any other value keeps all.
        // Example: messageId 50 with isNew 1 gives 49, 48 and so on, newest first, up to pageSize.
        return messageList(devices, id -> mode == 0 ? id > cursor : mode != 1 || id < cursor,
                positive(p.get("pageSize"), 30), false);
    }

    /** All or nothing: every id must be a message of the login's devices. */
    private Object deleteMessages(Login l, Map<String, String> p) throws Exception {
        List<JSONObject> doomed = new ArrayList<>();
        // Every id is checked before any is removed, so one bad id leaves all messages in place. A
        // repeated id is removed once.
        for (String id : split(p.get("exceptionIds"))) {
            JSONObject m = byId("messages", "ExceptionID", toInt(id, -1));
            if (m == null || !deviceIds(l).contains(m.optInt("DeviceID"))) return code(0, "Unknown message " + id);
            doomed.add(m);
        }
        // Reached when exceptionIds is missing or holds only commas and blanks.
        if (doomed.isEmpty()) return code(0, "No message ids");
        for (JSONObject m : doomed) remove("messages", m);
        return ok();
    }

    // ------------------------------------------------------------------ geofences

    private Object fences(Login l, Map<String, String> p) throws Exception {
        int id = device(l, p).optInt("DeviceId");
        JSONArray list = new JSONArray();
        for (JSONObject f : objects("geofences")) {
            if (f.optInt("DeviceID") == id) {
                list.put(copy(f, new JSONObject(), "GeofenceID", "FenceName", "GeoFenceType", "Latitude", "Longitude",
                        "Radius", "Entry", "Exit", "CreatedTime"));
            }
        }
        // Code 2 when the device has no fences.
        return list.length() == 0 ? code(2, "No fences") : ok().put("GeoFenceList", list);
    }

    private JSONObject fence(Login l, Map<String, String> p) throws Refused {
        JSONObject f = byId("geofences", "GeofenceID", toInt(p.get("geoFenceId"), -1));
        // A fence of a device this login cannot see is treated as unknown.
        return need(f != null && deviceIds(l).contains(f.optInt("DeviceID")) ? f : null, "Unknown fence");
    }

    /** SetGeoFence when fence is null, else UpdateGeoFence of that fence. */
    private Object saveFence(Login l, Map<String, String> p, JSONObject fence) throws Exception {
        // The device is checked first and lat and lng are parsed next, each refusing with Code 0,
        // before the name and radius are tested.
        JSONObject d = device(l, p);
        String name = p.getOrDefault("fenceName", "").trim();
        // An unreadable radius becomes 0 and is refused below.
        int radius = toInt(p.get("radius"), 0);
        double lat = number(p, "lat");
        double lng = number(p, "lng");
        if (name.isEmpty() || radius <= 0) return code(0, "A fence needs a name and a radius");
        if (fence == null) {
            fence = new JSONObject().put("GeofenceID", nextId("geofences", "GeofenceID"))
                    .put("CreatedTime", LocalDateTime.now(ZoneOffset.UTC).format(TIME));
            db.getJSONArray("geofences").put(fence);
        }
        // On update, this may move the fence to another of the login's devices. Entry and Exit are
        // 1 only when sent as exactly 1. CreatedTime is set only on create.
        fence.put("DeviceID", d.optInt("DeviceId")).put("FenceName", name)
                .put("GeoFenceType", p.getOrDefault("geoFenceType", "1")).put("Latitude", lat).put("Longitude", lng)
                .put("Radius", radius).put("Entry", "1".equals(p.get("entry")) ? "1" : "0")
                .put("Exit", "1".equals(p.get("exit")) ? "1" : "0");
        return ok();
    }

    // ------------------------------------------------------------------ voice clips and shares (no login)

    /** The device's clips, oldest first; state 1 for an unknown device. */
    private List<JSONObject> voicesOf(Map<String, String> p) throws Refused, JSONException {
        // The parameter is DeviceID, capitalized, and any device in the data counts, with no
        // login. An unknown one is refused with state 1, not Code.
        int id = toInt(p.get("DeviceID"), -1);
        if (byId("devices", "DeviceId", id) == null) throw new Refused(state(1).put("message", "Unknown device"));
        List<JSONObject> list = objects("voices");
        list.removeIf(v -> v.optInt("DeviceID") != id);
        list.sort(Comparator.comparingInt(v -> v.optInt("VoiceId")));
        return list;
    }

    private static JSONObject voiceRow(JSONObject v) throws JSONException {
        // The numbers are sent as text.
        return new JSONObject().put("VoiceId", String.valueOf(v.optInt("VoiceId"))).put("Path", v.optString("Path"))
                .put("CreateTime", v.optString("CreateTime")).put("Length", String.valueOf(v.optInt("Length")))
                .put("Source", String.valueOf(v.optInt("Source")));
    }

    /** Page PageNo of PageCount clips, newest first; state 2002 past the last one. */
    private Object voiceList(Login l, Map<String, String> p) throws Exception {
        List<JSONObject> voices = voicesOf(p);
        int size = positive(p.get("PageCount"), 30);
        // Example: five clips with PageCount 2 give ids 5 and 4 on page 1, 3 and 2 on page 2, 1 on
        // page 3, and state 2002 on page 4.
        int from = voices.size() - (positive(p.get("PageNo"), 1) - 1) * size;
        JSONArray arr = new JSONArray();
        for (int i = from - 1; i >= 0 && i >= from - size; i--) arr.put(voiceRow(voices.get(i)));
        return arr.length() == 0 ? state(2002) : state(0).put("arr", arr);
    }

    /** Clips above VoiceId, oldest first. */
    private Object voiceNew(Login l, Map<String, String> p) throws Exception {
        JSONArray arr = new JSONArray();
        // A missing VoiceId counts as 0 and returns every clip. The reply is state 0 even when arr
        // is empty.
        for (JSONObject v : voicesOf(p)) if (v.optInt("VoiceId") > toInt(p.get("VoiceId"), 0)) arr.put(voiceRow(v));
        return state(0).put("arr", arr);
    }

    private Object deleteVoice(Login l, Map<String, String> p) {
        // Any clip id may be removed, whatever its device. The reply is the bare text 1, or 0 when
        // no such clip exists.
        JSONObject v = byId("voices", "VoiceId", toInt(p.get("VoiceID"), -1));
        if (v != null) remove("voices", v);
        return v == null ? "0" : "1";
    }

    private void checkShare(Map<String, String> p) throws Refused, JSONException {
        // Key must equal one of shareKeys, and the device only has to exist in the data.
        if (!contains(db.optJSONArray("shareKeys"), p.get("Key"))) throw new Refused(state(1).put("message", "Wrong key"));
        if (byId("devices", "DeviceId", toInt(p.get("DeviceID"), -1)) == null) {
            throw new Refused(state(1).put("message", "Unknown device"));
        }
    }

    /** TypeID 0 shares the live position, 1 the track from StartTime to EndTime; for Term hours (0: no end). */
    private Object saveShare(Login l, Map<String, String> p) throws Exception {
        checkShare(p);
        int type = toInt(p.get("TypeID"), 0);
        // A track needs both times readable by time(); a live share ignores them.
        if (type == 1 && (time(p.get("StartTime")) == null || time(p.get("EndTime")) == null)) {
            return state(1).put("message", "StartTime and EndTime are needed for a track");
        }
        // Example: device 7's third share of any kind, if it is a track, ends with 7-1-3.
        String url = db.getString("shareBase") + p.get("DeviceID") + "-" + type + "-" + (++shareCount);
        shares.add(new JSONObject().put("url", url).put("DeviceID", toInt(p.get("DeviceID"), 0)).put("TypeID", type)
                .put("StartTime", p.getOrDefault("StartTime", "")).put("EndTime", p.getOrDefault("EndTime", ""))
                .put("Term", toInt(p.get("Term"), 0)).put("Created", LocalDateTime.now(ZoneOffset.UTC).format(TIME)));
        return state(0).put("url", url);
    }

    private Object clearShare(Login l, Map<String, String> p) throws Exception {
        checkShare(p);
        // Removes every share of that device and type, and shareCount is not lowered, so later
        // urls stay new.
        shares.removeIf(s -> s.optInt("DeviceID") == toInt(p.get("DeviceID"), 0)
                && s.optInt("TypeID") == toInt(p.get("TypeID"), 0));
        return state(0);
    }

    private String sharePage(JSONObject s) throws Exception {
        JSONObject d = byId("devices", "DeviceId", s.optInt("DeviceID"));
        String text;
        // With Term 0, a share never expires; otherwise it expires Term hours after Created.
        if (s.optInt("Term") > 0 && LocalDateTime.now(ZoneOffset.UTC).isAfter(time(s.getString("Created")).plusHours(s.optInt("Term")))) {
            text = "This link has expired.";
        } else if (s.optInt("TypeID") == 1) {
            // A device login for d lets deviceId 0 pick that device, and showLBS 1 includes every
            // data type.
            JSONObject h = history(new Login(null, d), Map.of("deviceId", "0", "showLBS", "1",
                    "startTime", s.getString("StartTime"), "endTime", s.getString("EndTime")));
            text = "Track from " + s.getString("StartTime") + " to " + s.getString("EndTime") + ": "
                    + (h.optInt("Code") == 1 ? h.getJSONArray("Devices").length() : 0) + " points";
        } else {
            JSONObject at = latest(d);
            text = at == null ? "No position yet" : "At " + at.get("Latitude") + ", " + at.get("Longitude") + " ("
                    + at.getString("DeviceUtcDate") + ", " + at.getString("CarNowStatus") + ")";
        }
        // & is escaped before <, so the &lt; made for < is not escaped again.
        String name = d.optString("DeviceName").replace("&", "&amp;").replace("<", "&lt;");
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + name + "</title></head><body><h1>"
                + name + "</h1><p>" + text + "</p></body></html>";
    }

    // ------------------------------------------------------------------ small helpers

    private static JSONObject ok() throws JSONException {
        // The success reply of the Code style; callers add fields to it.
        return new JSONObject().put("Code", 1);
    }

    private static JSONObject state(int state) throws JSONException {
        // The reply style of the voice and share methods, which the client reads as state.
        return new JSONObject().put("state", state);
    }

    private static JSONObject code(int code, String message) {
        // JSONException is wrapped, so callers without throws clauses, such as call, can build
        // refusals.
        try {
            return new JSONObject().put("Code", code).put("Message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static <T> T need(T value, String message) throws Refused {
        // Every refusal made here has Code 0.
        if (value == null) throw new Refused(code(0, message));
        return value;
    }

    private static JSONObject copy(JSONObject from, JSONObject to, String... keys) throws JSONException {
        // A key absent from from puts null, which removes the key, so missing fields stay missing
        // in the copy.
        for (String k : keys) to.put(k, from.opt(k));
        return to;
    }

    private static boolean contains(JSONArray a, String s) {
        // A null array, or a null s, is never found.
        for (int i = 0; a != null && i < a.length(); i++) if (a.optString(i).equals(s)) return true;
        return false;
    }

    private static List<String> split(String list) {
        List<String> out = new ArrayList<>();
        // Example: "3, ,5," gives 3 and 5.
        for (String s : (list == null ? "" : list).split(",")) if (!s.trim().isEmpty()) out.add(s.trim());
        return out;
    }

    private static int toInt(String s, int fallback) {
        try {
            // Surrounding spaces are allowed; a missing, empty or non-numeric value gives the
            // fallback.
            return s == null ? fallback : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static int positive(String s, int fallback) {
        int n = toInt(s, fallback);
        // Example: pageSize=0 or -3 gives the fallback, such as 30.
        return n > 0 ? n : fallback;
    }

    private static double number(Map<String, String> p, String key) throws Refused {
        try {
            // A missing key is parsed as empty text and so is refused with Code 0 naming the key.
            return Double.parseDouble(p.getOrDefault(key, ""));
        } catch (NumberFormatException e) {
            throw new Refused(code(0, key + " must be a number"));
        }
    }

    /** Reads "yyyy/MM/dd HH:mm:ss" or "yyyy-MM-dd HH:mm:ss"; null when it is neither. */
    private static LocalDateTime time(String s) {
        try {
            // Dashes become slashes and T a space, so the yyyy-MM-dd form and a
            // yyyy-MM-ddTHH:mm:ss form are read too.
            return s == null ? null : LocalDateTime.parse(s.trim().replace('-', '/').replace('T', ' '), TIME);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private static long minutes(String from, String to) {
        // Whole minutes, truncated: 10:05 to 10:35:59 gives 35.
        return Duration.between(time(from), time(to)).toMinutes();
    }

    private static String course(int degrees) {
        // floorMod makes negative courses positive before rounding. Example: -10 becomes 350,
        // which rounds to sector 8, wrapping to 0, so due north; 100 gives sector 2, due east.
        return COURSES[(int) Math.round(Math.floorMod(degrees, 360) / 45.0) % 8];
    }

    private static String num(double d) {
        // Example: 12.0 gives 12 and 12.5 gives 12.5.
        return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d);
    }

    private static double metres(double lat1, double lng1, double lat2, double lng2) {
        // The haversine formula on a sphere of radius 6,371 km; 0.01 degrees of latitude comes to
        // about 1,112 m.
        double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }
}

// A replacement of the company's web service for development and tests; not the real server.
// It serves the master data and users in stubs/data (loaded once into memory), keeps uploads in
// memory only and answers on 127.0.0.1 the way the app's sync code expects.
package server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReplacementServer {
    public static final String APPLICATION_VERSION = "3.1.0";

    static final List<String> MASTER_DATA = List.of("stammdaten/wetterarten", "stammdaten/personaltypen",
            "stammdaten/personal", "stammdaten/teams", "stammdaten/baubereiche", "stammdaten/bauteile",
            "stammdaten/taetigkeiten", "stammdaten/einheiten", "stammdaten/geraete", "stammdaten/materialgruppen",
            "stammdaten/material", "stammdaten/nachunternehmer", "stammdaten/lieferanten", "stammdaten/kontakte",
            "stammdaten/kostentypen", "stammdaten/fehlarten", "stammdaten/elemente", "stammdaten/baustellen",
            "stammdaten/arbeitszeitkalender", "standardarbeitszeiten", "planung");
    static final List<String> UPLOADS = List.of("erfassungsdaten/notizen", "erfassungsdaten/spesen",
            "erfassungsdaten/personalzeiten", "erfassungsdaten/wetter", "erfassungsdaten/geraete",
            "erfassungsdaten/leistungen", "erfassungsdaten/material", "erfassungsdaten/tagelohn",
            "erfassungsdaten/nachunternehmer", "erfassungsdaten/fotos",
            "lohndaten/krankheitstage", "lohndaten/urlaub", "lohndaten/sonstiges");
    static final List<String> WITH_LOGO = List.of("stammdaten/lieferanten", "stammdaten/nachunternehmer", "stammdaten/kontakte");
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");
    static final String JSON = "application/json; charset=utf-8";

    private record Reply(int status, String type, byte[] body) {}

    private final File dataDir;
    private final JSONArray users;
    private final Map<String, List<JSONObject>> rows = new HashMap<>();
    private final Map<String, List<JSONObject>> deleted = new HashMap<>();
    private final Map<String, Map<String, JSONObject>> uploads = new HashMap<>();
    private final Map<String, byte[]> photos = new HashMap<>();
    private long changeCounter;
    private HttpServer http;

    public static ReplacementServer start(int port) throws IOException {
        return start(port, new File("stubs/data"));
    }

    public static ReplacementServer start(int port, File dataDir) throws IOException {
        ReplacementServer server;
        try {
            server = new ReplacementServer(dataDir);
        } catch (JSONException e) {
            throw new IOException("bad data in " + dataDir + ": " + e.getMessage(), e);
        }
        server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.http.createContext("/", server::handle);
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        ReplacementServer server = start(port, new File(args.length > 1 ? args[1] : "stubs/data"));
        System.out.println("Replacement web service at " + server.getBaseUrl());
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /** The items uploaded to e.g. "erfassungsdaten/notizen" and not deleted since, in upload order. */
    public synchronized List<JSONObject> uploads(String resource) {
        return new ArrayList<>(uploads.getOrDefault(resource, Map.of()).values());
    }

    public synchronized byte[] photo(String ident) {
        return photos.get(ident);
    }

    /** Deletes a master data row; the deletion is then listed under {resource}/deleted. */
    public synchronized boolean deleteRow(String resource, String ident) throws JSONException {
        JSONObject row = find(rows.get(resource), ident);
        if (row == null) return false;
        rows.get(resource).remove(row);
        deleted.get(resource).add(stamp(new JSONObject().put("Ident", ident).put("LstChg", LocalDateTime.now().format(DATE_TIME))));
        return true;
    }

    private ReplacementServer(File dataDir) throws IOException, JSONException {
        this.dataDir = dataDir;
        users = new JSONArray(read(new File(dataDir, "users.json")));
        JSONObject data = new JSONObject(read(new File(dataDir, "stammdaten.json")));
        for (String res : MASTER_DATA) {
            rows.put(res, new ArrayList<>());
            deleted.put(res, new ArrayList<>());
            JSONArray list = data.optJSONArray(res);
            for (int i = 0; list != null && i < list.length(); i++) add(res, prepare(res, list.getJSONObject(i)));
        }
        JSONObject gone = data.optJSONObject("deleted");
        for (Iterator<String> it = gone == null ? List.<String>of().iterator() : gone.keys(); it.hasNext(); ) {
            String res = it.next();
            if (!MASTER_DATA.contains(res)) throw new JSONException("unknown resource in deleted: " + res);
            JSONArray list = gone.getJSONArray(res);
            for (int i = 0; i < list.length(); i++) {
                JSONObject d = list.getJSONObject(i);
                deleted.get(res).add(stamp(new JSONObject().put("Ident", d.getString("Ident")).put("LstChg", d.getString("LstChg"))));
            }
        }
    }

    /** Fills in what depends on today: Jahr (current year), Kalender from a Wochenplan, day offsets in Datum. */
    private static JSONObject prepare(String res, JSONObject row) throws JSONException {
        int year = LocalDate.now().getYear();
        if ((res.equals("stammdaten/arbeitszeitkalender") || res.equals("standardarbeitszeiten")) && !row.has("Jahr"))
            row.put("Jahr", year);
        if (row.has("Wochenplan")) {
            JSONArray week = (JSONArray) row.remove("Wochenplan");
            JSONArray kalender = new JSONArray();
            for (int m = 1; m <= 12; m++) {
                YearMonth month = YearMonth.of(row.getInt("Jahr"), m);
                JSONArray zeiten = new JSONArray();
                for (int d = 1; d <= month.lengthOfMonth(); d++)
                    zeiten.put(week.get(month.atDay(d).getDayOfWeek().getValue() - 1));
                kalender.put(new JSONObject().put("Monat", m).put("Zeiten", zeiten));
            }
            row.put("Kalender", kalender);
        }
        if (row.opt("Arbeitszeitkalender") instanceof String ident)
            row.put("Arbeitszeitkalender", new JSONObject().put(String.valueOf(year), ident));
        if (row.opt("Datum") instanceof Number days)
            row.put("Datum", LocalDate.now().plusDays(days.longValue()).format(DATE));
        return row;
    }

    private void add(String resource, JSONObject row) throws JSONException {
        List<JSONObject> list = rows.get(resource);
        if (list == null) throw new IllegalArgumentException("unknown resource " + resource);
        list.remove(find(list, row.getString("Ident")));
        list.add(stamp(row));
    }

    private JSONObject stamp(JSONObject row) throws JSONException {
        if (!row.has("LstChg")) row.put("LstChg", LocalDateTime.now().format(DATE_TIME));
        return row.put("LstChgCnt", "0x" + Long.toHexString(++changeCounter));
    }

    private static JSONObject find(List<JSONObject> list, String ident) {
        for (JSONObject row : list == null ? List.<JSONObject>of() : list)
            if (ident.equals(row.optString("Ident"))) return row;
        return null;
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/+", "/").replaceAll("^/|/$", "");
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (this) {
                reply = route(ex.getRequestMethod(), path, query(ex.getRequestURI().getRawQuery()), ex.getRequestHeaders(), body);
            }
        } catch (JSONException | IllegalArgumentException | DateTimeException e) {
            reply = error(400, String.valueOf(e.getMessage()));
        } catch (Exception e) {
            reply = error(500, e.toString());
        }
        ex.getResponseHeaders().set("Content-Type", reply.type());
        if (reply.status() == 401) ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"site capture service\"");
        ex.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body());
        }
    }

    private Reply route(String method, String path, Map<String, String> q, Headers headers, byte[] body) throws Exception {
        boolean get = method.equals("GET"), post = method.equals("POST");
        if (get && path.equals("applicationinfo"))
            return json(new JSONArray().put(new JSONObject().put("ApplicationVersion", APPLICATION_VERSION).put("Namensformat", "Vorname Nachname")));
        if ((get || post) && path.equals("maps/geo")) return geo(q.get("q"));

        JSONObject user = authenticate(headers.getFirst("Authorization"));
        if (user == null) return error(401, "Authorization has been denied for this request.");
        String[] p = path.split("/");
        if (get && path.equals("benutzerinfo")) return json(new JSONArray().put(info(user)));
        if (get && p.length == 2 && p[0].equals("benutzerinfo")) {
            for (int i = 0; i < users.length(); i++)
                if (users.getJSONObject(i).getString("PersonalIdent").equals(p[1])) return json(new JSONArray().put(info(users.getJSONObject(i))));
            return error(404, "unknown person " + p[1]);
        }
        if (get && rows.containsKey(path)) return json(page(rows.get(path), q, path.equals("planung")));
        String parent = path.contains("/") ? path.substring(0, path.lastIndexOf('/')) : "";
        if (get && path.endsWith("/deleted") && deleted.containsKey(parent)) return json(page(deleted.get(parent), q, false));
        if (get && p.length == 4 && p[3].equals("logo") && WITH_LOGO.contains(p[0] + "/" + p[1])) {
            File logo = new File(new File(dataDir, "logos"), p[2] + ".png");
            if (find(rows.get(p[0] + "/" + p[1]), p[2]) == null || !logo.isFile()) return error(404, "no logo for " + p[2]);
            return new Reply(200, "image/png", Files.readAllBytes(logo.toPath()));
        }
        if (post && UPLOADS.contains(path)) return upload(path, body);
        if (post && p.length == 4 && path.startsWith("erfassungsdaten/fotos/") && p[3].equals("data"))
            return photoUpload(p[2], headers.getFirst("Content-MD5"), body);
        if (method.equals("DELETE") && UPLOADS.contains(parent)) {
            Map<String, JSONObject> store = uploads.get(parent);
            if (store != null) store.remove(p[p.length - 1]);
            if (parent.equals("erfassungsdaten/fotos")) photos.remove(p[p.length - 1]);
            return json(new JSONArray());
        }
        return error(404, "not found: " + method + " /" + path);
    }

    /** Rows with LstChgCnt above the asked one, ascending, at most $top; planung also between von and bis. */
    private static JSONArray page(List<JSONObject> list, Map<String, String> q, boolean byDate) throws JSONException {
        long after = hex(q.getOrDefault("lstChgCnt", "0x0"));
        int top = Integer.parseInt(q.getOrDefault("$top", "1000"));
        LocalDate von = byDate && q.containsKey("von") ? LocalDate.parse(q.get("von"), DATE) : null;
        LocalDate bis = byDate && q.containsKey("bis") ? LocalDate.parse(q.get("bis"), DATE) : null;
        JSONArray out = new JSONArray();
        for (JSONObject row : list) {
            if (out.length() >= top) break;
            if (hex(row.getString("LstChgCnt")) <= after) continue;
            if (von != null || bis != null) {
                LocalDate datum = row.isNull("Datum") ? null : LocalDate.parse(row.getString("Datum"), DATE);
                if (datum == null || (von != null && datum.isBefore(von)) || (bis != null && datum.isAfter(bis))) continue;
            }
            out.put(row);
        }
        return out;
    }

    private Reply upload(String resource, byte[] body) throws JSONException {
        JSONArray items = new JSONArray(new String(body, StandardCharsets.UTF_8)), answer = new JSONArray();
        Map<String, JSONObject> store = uploads.computeIfAbsent(resource, k -> new LinkedHashMap<>());
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            String ident = item.isNull("Ident") ? UUID.randomUUID().toString() : item.getString("Ident");
            store.put(ident, item.put("Ident", ident));
            answer.put(new JSONObject().put("ClientReference", item.opt("ClientReference")).put("Ident", ident));
        }
        return json(answer);
    }

    private Reply photoUpload(String ident, String contentMd5, byte[] body) throws Exception {
        if (!uploads.getOrDefault("erfassungsdaten/fotos", Map.of()).containsKey(ident)) return error(404, "unknown foto " + ident);
        String md5 = Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(body));
        if (contentMd5 != null && !contentMd5.trim().equals(md5)) return error(400, "Content-MD5 does not match the data");
        photos.put(ident, body);
        return json(new JSONArray());
    }

    /** The address of the Baustelle nearest to q = "lat,lon". */
    private Reply geo(String q) throws JSONException {
        String[] p = q == null ? new String[0] : q.split(",");
        if (p.length != 2) throw new IllegalArgumentException("q=<lat>,<lon> expected");
        double lat = Double.parseDouble(p[0].trim()), lon = Double.parseDouble(p[1].trim());
        JSONObject nearest = null;
        double best = Double.MAX_VALUE;
        for (JSONObject b : rows.get("stammdaten/baustellen")) {
            if (b.isNull("GeoLat") || b.isNull("GeoLong")) continue;
            double d = distanceKm(lat, lon, b.getDouble("GeoLat"), b.getDouble("GeoLong"));
            if (d < best) {
                best = d;
                nearest = b;
            }
        }
        JSONArray marks = new JSONArray();
        if (nearest != null)
            marks.put(new JSONObject().put("address", nearest.getString("Strasse") + ", " + nearest.getString("PLZ") + " " + nearest.getString("Ort")));
        return json(new JSONObject().put("Placemark", marks));
    }

    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(a));
    }

    private JSONObject authenticate(String header) throws JSONException {
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) return null;
        String pair;
        try {
            pair = new String(Base64.getMimeDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = pair.indexOf(':');
        return colon < 0 ? null : user(pair.substring(0, colon), pair.substring(colon + 1));
    }

    private JSONObject user(String login, String password) throws JSONException {
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            if (u.getString("Login").equals(login) && u.getString("Passwort").equals(password)) return u;
        }
        return null;
    }

    private static JSONObject info(JSONObject user) throws JSONException {
        JSONObject info = new JSONObject(user.toString());
        info.remove("Login");
        info.remove("Passwort");
        return info;
    }

    private static long hex(String s) {
        return Long.parseLong(s.trim().replaceFirst("^0[xX]", ""), 16);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String part : raw == null ? new String[0] : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static String read(File f) throws IOException {
        return Files.readString(f.toPath(), StandardCharsets.UTF_8);
    }

    private static Reply json(Object value) {
        return new Reply(200, JSON, value.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply error(int status, String message) {
        JSONObject o = new JSONObject();
        try {
            o.put("Message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return new Reply(status, JSON, o.toString().getBytes(StandardCharsets.UTF_8));
    }
}

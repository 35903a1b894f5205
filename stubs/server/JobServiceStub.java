// Stand-in for the app's job service, which can't be had here. It is a small, working HTTP
// server built on the JDK alone (com.sun.net.httpserver), serving the routes the Android client
// calls, under both host postfixes (/en/... and /es_pr/...). Postings, industries, roles and
// locations come from the data files beside this file; users, tokens, preferences and e-mailed
// postings live in memory.
//
// Run from the project root:   java stubs/server/JobServiceStub.java 8765
// In tests:                    JobServiceStub s = JobServiceStub.start(0); s.url(); ... s.stop();
// Data folder: system property jobservice.data, else stubs/server relative to the working dir.

package jobservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import javax.imageio.ImageIO;

public class JobServiceStub {

    private static final Set<String> HOST_POSTFIXES = Set.of("en", "es_pr");
    private static final Set<String> FREQUENCIES = Set.of("instantly", "daily", "weekly");
    private static final int DEFAULT_PER_PAGE = 15;
    private static final int DEFAULT_RADIUS = 50;

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final String baseUrl;
    private final List<Posting> postings;
    private final List<String[]> industries;
    private final List<String> roles;
    private final List<String> locations;

    private final Map<String, User> users = new ConcurrentHashMap<>();   // by e-mail
    private final Map<String, String> tokens = new ConcurrentHashMap<>(); // token -> e-mail
    private final List<String[]> sent = new CopyOnWriteArrayList<>();     // {postingId, email}
    private final Map<String, byte[]> logos = new ConcurrentHashMap<>();

    static {
        System.setProperty("java.awt.headless", "true"); // the logo PNGs need no display
    }

    private JobServiceStub(int port) throws IOException {
        Path dir = Paths.get(System.getProperty("jobservice.data", "stubs/server"));
        postings = Posting.load(dir.resolve("postings.tsv"));
        industries = new ArrayList<>();
        for (String line : dataLines(dir.resolve("industries.tsv"))) {
            String[] cells = line.split("\t", -1);
            if (cells.length != 2) throw new IllegalStateException("bad industries line: " + line);
            industries.add(cells);
        }
        roles = dataLines(dir.resolve("roles.txt"));
        locations = dataLines(dir.resolve("locations.txt"));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** Starts a server on 127.0.0.1; port 0 picks a free port. */
    public static JobServiceStub start(int port) throws IOException {
        JobServiceStub stub = new JobServiceStub(port);
        stub.http.start();
        return stub;
    }

    /** Base URL with a trailing slash, e.g. "http://127.0.0.1:8765/". */
    public String url() {
        return baseUrl;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** Test helper: registers a user (as if signed up) with blank names. */
    public void addUser(String email, String password) {
        users.put(email, new User(email, password, "", "", false));
    }

    /** Every {postingId, email} pair received by POST job_postings/{id}/email, in order. */
    public List<String[]> sentApplications() {
        List<String[]> copy = new ArrayList<>();
        for (String[] pair : sent) copy.add(pair.clone());
        return copy;
    }

    /** Stored preferences of a user under their JSON keys (role, industry, ...), or null. */
    public Map<String, String> preferencesOf(String email) {
        User user = users.get(email);
        return user == null ? null : new LinkedHashMap<>(user.prefs);
    }

    public static void main(String[] args) throws IOException {
        JobServiceStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("jobservice.url=" + stub.url());
        System.out.flush();
        // The HTTP threads are non-daemon, so the JVM keeps running until it is killed.
    }

    // ---------------------------------------------------------------- request handling

    private void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> params = params(ex);
            List<String> path = new ArrayList<>();
            for (String seg : ex.getRequestURI().getPath().split("/")) {
                if (!seg.isEmpty()) path.add(seg);
            }
            String method = ex.getRequestMethod();
            if (path.size() == 2 && path.get(0).equals("logos") && path.get(1).endsWith(".png")
                    && method.equals("GET")) {
                send(ex, 200, "image/png", logo(path.get(1)));
                return;
            }
            if (path.isEmpty() || !HOST_POSTFIXES.contains(path.get(0))) {
                throw new HttpError(404, "no such route");
            }
            Object body = route(method, path.subList(1, path.size()), params);
            int code = body instanceof Created ? 201 : 200;
            if (body instanceof Created) body = ((Created) body).body;
            sendJson(ex, code, body);
        } catch (HttpError e) {
            sendJson(ex, e.code, Map.of("error", e.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            sendJson(ex, 500, Map.of("error", "internal error: " + e));
        } finally {
            ex.close();
        }
    }

    private Object route(String method, List<String> p, Map<String, String> q) {
        String m = method + " " + (p.isEmpty() ? "" : p.get(0)) + "/" + p.size();
        switch (m) {
            case "GET industries/1": return industriesJson();
            case "GET job_postings/1": return search(q, searchFilter(q));
            case "POST sessions/1": return login(q);
            case "POST users/1": return signUp(q);
            case "POST passwords/1": return resetPassword(q);
            case "GET users/2": return userByToken(p.get(1)).prefsJson();
            case "PUT users/2": return updatePrefs(userByToken(p.get(1)), q);
            case "GET locations/1": return names(locations, q);
            case "GET roles/1": return names(roles, q);
            default: break;
        }
        if (m.equals("GET users/3") && p.get(2).equals("job_postings")) {
            return search(q, userByToken(p.get(1)).matchFilter());
        }
        if (m.equals("POST job_postings/3") && p.get(2).equals("email")) {
            return emailPosting(p.get(1), q);
        }
        throw new HttpError(404, "no such route: " + method + " /" + String.join("/", p));
    }

    private List<Object> industriesJson() {
        List<Object> out = new ArrayList<>();
        for (String[] ind : industries) out.add(obj("name", ind[1], "value", ind[0]));
        return out;
    }

    private Object login(Map<String, String> q) {
        User user = users.get(q.getOrDefault("user_id", ""));
        if (user == null || !user.password.equals(q.get("password"))) {
            throw new HttpError(401, "invalid user_id or password");
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, user.email);
        return obj("token", token);
    }

    private Object signUp(Map<String, String> q) {
        for (String key : List.of("first_name", "last_name", "email", "password")) {
            if (blank(q.get(key))) throw new HttpError(400, key + " is required");
        }
        String email = q.get("email").trim();
        if (!email.contains("@")) throw new HttpError(400, "email is not valid");
        User user = new User(email, q.get("password"), q.get("first_name"), q.get("last_name"),
                truthy(q.get("wants_newsletter")));
        if (users.putIfAbsent(email, user) != null) throw new HttpError(409, "email already taken");
        return new Created(obj());
    }

    private Object resetPassword(Map<String, String> q) {
        if (!users.containsKey(q.getOrDefault("email", "").trim())) {
            throw new HttpError(404, "unknown email");
        }
        return obj();
    }

    private User userByToken(String token) {
        String email = tokens.get(token);
        User user = email == null ? null : users.get(email);
        if (user == null) throw new HttpError(401, "unknown token");
        return user;
    }

    private static final Map<String, String> PREF_PARAMS = Map.of(
            "preferred_job_function", "role", "preferred_industry", "industry",
            "preferred_company", "company", "location", "location",
            "wants_sms_job_alerts", "wants_sms_job_alerts",
            "wants_email_job_alerts", "wants_email_job_alerts",
            "sms_phone_number", "sms_phone_number", "job_alert_frequency", "job_alert_frequency");

    private Object updatePrefs(User user, Map<String, String> q) {
        synchronized (user.prefs) {
            for (Map.Entry<String, String> e : PREF_PARAMS.entrySet()) {
                String value = q.get(e.getKey());
                if (value == null) continue;
                String key = e.getValue();
                if (key.startsWith("wants_")) value = Boolean.toString(truthy(value));
                if (key.equals("job_alert_frequency")) {
                    value = value.trim().toLowerCase(Locale.ROOT);
                    if (!FREQUENCIES.contains(value)) continue; // unknown values are ignored
                }
                user.prefs.put(key, value);
            }
        }
        return obj();
    }

    private Object emailPosting(String id, Map<String, String> q) {
        if (postings.stream().noneMatch(p -> p.id.equals(id))) {
            throw new HttpError(404, "unknown job posting " + id);
        }
        sent.add(new String[] {id, q.getOrDefault("email", "")});
        return obj();
    }

    private static List<Object> names(List<String> all, Map<String, String> q) {
        String needle = lower(q.getOrDefault("q", ""));
        int limit = intParam(q, "limit", 10);
        List<Object> out = new ArrayList<>();
        for (String name : all) {
            if (out.size() >= Math.max(limit, 0)) break;
            if (lower(name).contains(needle)) out.add(obj("name", name));
        }
        return out;
    }

    /** Filter for GET job_postings: what, where, industry and company_name. */
    private static Predicate<Posting> searchFilter(Map<String, String> q) {
        String what = lower(q.getOrDefault("what", ""));
        String where = lower(q.getOrDefault("where", ""));
        String industry = q.getOrDefault("industry", "").trim();
        String company = lower(q.getOrDefault("company_name", ""));
        return p -> (lower(p.title).contains(what) || lower(p.description).contains(what))
                && lower(p.location).contains(where)
                && (industry.isEmpty() || p.industry.equals(industry))
                && lower(p.company).contains(company);
    }

    /**
     * Applies the filter plus loc/radius, pages the matches (sorted by id) and builds the result.
     * has_external_jobs tells whether any posting matching everything but include_external is
     * external, so it can be true even when external postings were left out.
     */
    private Object search(Map<String, String> q, Predicate<Posting> filter) {
        Predicate<Posting> near = x -> true;
        String loc = q.getOrDefault("loc", "").trim();
        if (!loc.isEmpty()) {
            String[] ll = loc.split(",");
            double lat, lng;
            try {
                lat = Double.parseDouble(ll[0].trim());
                lng = Double.parseDouble(ll[1].trim());
            } catch (RuntimeException e) {
                throw new HttpError(400, "loc must be \"latitude,longitude\"");
            }
            double radius = doubleParam(q, "radius", DEFAULT_RADIUS);
            near = x -> miles(lat, lng, x.latitude, x.longitude) <= radius;
        }
        boolean includeExternal = "true".equalsIgnoreCase(q.getOrDefault("include_external", ""));
        List<Posting> matches = new ArrayList<>();
        boolean hasExternal = false;
        for (Posting posting : postings) {
            if (!filter.test(posting) || !near.test(posting)) continue;
            hasExternal |= posting.external;
            if (includeExternal || !posting.external) matches.add(posting);
        }
        int perPage = Math.max(1, intParam(q, "per_page", DEFAULT_PER_PAGE));
        int page = Math.max(1, intParam(q, "page", 1));
        List<Object> pageJson = new ArrayList<>();
        long from = (long) (page - 1) * perPage;
        for (long i = from; i < Math.min(matches.size(), from + perPage); i++) {
            pageJson.add(matches.get((int) i).toJson(baseUrl));
        }
        return obj("job_postings", pageJson, "total_entries", matches.size(),
                "has_external_jobs", hasExternal);
    }

    static double miles(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 3958.8 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    private byte[] logo(String name) {
        return logos.computeIfAbsent(name, n -> {
            BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
            int rgb = Color.HSBtoRGB((n.hashCode() & 0xff) / 255f, 0.45f, 0.85f);
            for (int y = 0; y < 48; y++) for (int x = 0; x < 48; x++) img.setRGB(x, y, rgb);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(img, "png", out);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return out.toByteArray();
        });
    }

    // ---------------------------------------------------------------- HTTP helpers

    /** Query string and url-encoded form body merged; the first occurrence of a key wins. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> out = new LinkedHashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), out);
        try (InputStream in = ex.getRequestBody()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type == null || type.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded")) {
                parseForm(body, out);
            }
        }
        return out;
    }

    private static void parseForm(String raw, Map<String, String> out) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            try {
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                out.putIfAbsent(key, value);
            } catch (IllegalArgumentException e) {
                throw new HttpError(400, "malformed parameter: " + pair);
            }
        }
    }

    private static void sendJson(HttpExchange ex, int code, Object body) throws IOException {
        send(ex, code, "application/json; charset=utf-8",
                Json.write(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.sendResponseHeaders(code, -1); // HEAD replies carry no body
            return;
        }
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private static int intParam(Map<String, String> q, String key, int dflt) {
        try {
            return Integer.parseInt(q.getOrDefault(key, "").trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    private static double doubleParam(Map<String, String> q, String key, double dflt) {
        try {
            return Double.parseDouble(q.getOrDefault(key, "").trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static boolean truthy(String s) {
        return s != null && (s.trim().equalsIgnoreCase("true") || s.trim().equals("1"));
    }

    private static String lower(String s) {
        return s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
    }

    /** Ordered JSON object from alternating keys and values. */
    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static List<String> dataLines(Path file) throws IOException {
        List<String> out = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) out.add(line);
        }
        return out;
    }

    // ---------------------------------------------------------------- nested types

    static final class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        HttpError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** Marks a body to be sent with 201 Created. */
    static final class Created {
        final Object body;

        Created(Object body) {
            this.body = body;
        }
    }

    static final class User {
        final String email, password, firstName, lastName;
        final boolean wantsNewsletter;
        final Map<String, String> prefs = Collections.synchronizedMap(new LinkedHashMap<>());

        User(String email, String password, String firstName, String lastName, boolean newsletter) {
            this.email = email;
            this.password = password;
            this.firstName = firstName;
            this.lastName = lastName;
            this.wantsNewsletter = newsletter;
            for (String key : List.of("role", "industry", "company", "location")) prefs.put(key, "");
            prefs.put("wants_sms_job_alerts", "false");
            prefs.put("wants_email_job_alerts", "false");
            prefs.put("sms_phone_number", "");
            prefs.put("job_alert_frequency", "instantly");
        }

        Map<String, Object> prefsJson() {
            synchronized (prefs) {
                Map<String, Object> out = new LinkedHashMap<>();
                prefs.forEach((k, v) -> out.put(k, k.startsWith("wants_") ? (Object) Boolean.valueOf(v) : v));
                out.put("email", email);
                return out;
            }
        }

        /** Postings matching the stored role, industry, company and the city of the location. */
        Predicate<Posting> matchFilter() {
            String role, industry, company, city;
            synchronized (prefs) {
                role = lower(prefs.get("role"));
                industry = prefs.get("industry").trim();
                company = lower(prefs.get("company"));
                city = lower(prefs.get("location").split(",", 2)[0]);
            }
            return p -> lower(p.title).contains(role)
                    && (industry.isEmpty() || p.industry.equals(industry))
                    && lower(p.company).contains(company)
                    && lower(p.location).contains(city);
        }
    }

    static final class Posting {
        final String id, title, company, location, postedOn, url, industry;
        final String description, responsibilities, requirements;
        final boolean external;
        final double latitude, longitude;

        Posting(String[] c) {
            id = c[0];
            title = c[1];
            company = c[2];
            location = c[3];
            postedOn = c[4];
            external = Boolean.parseBoolean(c[5]);
            url = c[6].isEmpty() ? null : c[6];
            industry = c[7];
            latitude = Double.parseDouble(c[8]);
            longitude = Double.parseDouble(c[9]);
            description = c[10];
            responsibilities = c[11];
            requirements = c[12];
        }

        static List<Posting> load(Path file) throws IOException {
            List<Posting> out = new ArrayList<>();
            for (String line : dataLines(file)) {
                String[] cells = line.split("\t", -1);
                if (cells.length != 13) {
                    throw new IllegalStateException(file + ": expected 13 columns: " + line);
                }
                out.add(new Posting(cells));
            }
            out.sort(Comparator.comparingLong((Posting p) -> Long.parseLong(p.id)));
            return Collections.unmodifiableList(out);
        }

        Map<String, Object> toJson(String baseUrl) {
            return obj("id", id, "title", title,
                    "company", obj("name", company, "logo", baseUrl + "logos/" + id + ".png"),
                    "location", location, "posted_on", postedOn, "external", external,
                    "job_posting_url", url, "description", description,
                    "responsibilities", responsibilities, "requirements", requirements,
                    "latitude", latitude, "longitude", longitude);
        }
    }

    /** Minimal JSON writer: null, String, Boolean, Number, Map and List. */
    static final class Json {
        static String write(Object value) {
            StringBuilder sb = new StringBuilder();
            write(value, sb);
            return sb.toString();
        }

        private static void write(Object v, StringBuilder sb) {
            if (v == null) {
                sb.append("null");
            } else if (v instanceof String) {
                quote((String) v, sb);
            } else if (v instanceof Boolean || v instanceof Integer || v instanceof Long) {
                sb.append(v);
            } else if (v instanceof Double) {
                double d = (Double) v;
                sb.append(Double.isFinite(d) ? Double.toString(d) : "null");
            } else if (v instanceof Map) {
                sb.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    sb.append(sep);
                    quote(String.valueOf(e.getKey()), sb);
                    sb.append(':');
                    write(e.getValue(), sb);
                    sep = ",";
                }
                sb.append('}');
            } else if (v instanceof List) {
                sb.append('[');
                String sep = "";
                for (Object item : (List<?>) v) {
                    sb.append(sep);
                    write(item, sb);
                    sep = ",";
                }
                sb.append(']');
            } else {
                throw new IllegalArgumentException("cannot write " + v.getClass() + " as JSON");
            }
        }

        private static void quote(String s, StringBuilder sb) {
            sb.append('"');
            for (char ch : s.toCharArray()) {
                switch (ch) {
                    case '"': sb.append("\\\""); break;
                    case '\\': sb.append("\\\\"); break;
                    case '\n': sb.append("\\n"); break;
                    case '\r': sb.append("\\r"); break;
                    case '\t': sb.append("\\t"); break;
                    default:
                        if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
                        else sb.append(ch);
                }
            }
            sb.append('"');
        }
    }
}

// A stand-in for the app's REST back end, which cannot be had here. It runs on loopback
// (127.0.0.1) for the tests and the start command, and works from stubs/data/backend.json
// (dates relative to today, in UTC) and the documents beside it.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class BackEnd {

    private static final String JWT_HEADER = "{\"alg\":\"HS256\",\"typ\":\"JWT\"}";
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("EEE MMM dd", Locale.US);
    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("h:mma", Locale.US);

    private static BackEnd sInstance;

    private final HttpServer mServer;
    private final JsonObject mData;
    private final Path mDataDir;
    private final byte[] mSecret = new byte[32];
    private final long mDefaultTokenSeconds;
    private volatile long mTokenSeconds;
    private final Set<String> mDevices = ConcurrentHashMap.newKeySet();
    private final List<String> mAnswers = Collections.synchronizedList(new ArrayList<>());
    private final List<String> mCalls = Collections.synchronizedList(new ArrayList<>());

    /** An error answer: HTTP status, error code, detail and optional meta. */
    private static final class ApiError extends Exception {
        private static final long serialVersionUID = 1L;
        final int mStatus;
        final String mCode;
        JsonObject mMeta;

        ApiError(int status, String code, String detail) {
            super(detail);
            mStatus = status;
            mCode = code;
        }
    }

    private BackEnd(Path dataFile, int port, long tokenSeconds) throws IOException {
        mData = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
        mDataDir = dataFile.toAbsolutePath().getParent();
        mDefaultTokenSeconds = tokenSeconds;
        mTokenSeconds = tokenSeconds;
        new SecureRandom().nextBytes(mSecret);
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
    }

    /**
     * Starts the back end once per JVM; later calls return the same running instance.
     * System properties: backend.port (default 0, a free port), backend.tokenSeconds (default
     * 3600) and backend.data (default stubs/data/backend.json, relative to the working dir).
     */
    public static synchronized BackEnd start() {
        if (sInstance != null) {
            return sInstance;
        }
        int port = Integer.getInteger("backend.port", 0);
        long seconds = Long.getLong("backend.tokenSeconds", 3600L);
        Path data = Paths.get(System.getProperty("backend.data", "stubs/data/backend.json"));
        try {
            sInstance = new BackEnd(data, port, seconds);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // The server's thread keeps the JVM alive; both callers, surefire and the phone, end
        // with System.exit.
        sInstance.mServer.start();
        System.out.println("[back end] listening on " + sInstance.url());
        return sInstance;
    }

    /** The base URL, "http://127.0.0.1:port", with no trailing slash. */
    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /** Changes the lifetime of JWTs issued from now on. */
    public void setTokenSeconds(long seconds) {
        mTokenSeconds = seconds;
    }

    /** The raw JSON bodies received on task.success and task.error, in order. */
    public List<String> answers() {
        return mAnswers;
    }

    /** Every request path received, in order, without the query. */
    public List<String> calls() {
        return mCalls;
    }

    /** Issues a JWT for a user as a login would, at the user's first site. */
    public String jwtFor(String username, long lifetimeSeconds) {
        JsonObject user = userBy("username", username);
        if (user == null) {
            throw new IllegalArgumentException("no such user: " + username);
        }
        return jwt(user, sitesOf(user).get(0), lifetimeSeconds);
    }

    /** Forgets devices, answers and calls, and restores the token lifetime. */
    public void reset() {
        mDevices.clear();
        mAnswers.clear();
        mCalls.clear();
        mTokenSeconds = mDefaultTokenSeconds;
    }

    // ---- request handling ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            mCalls.add(path);
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            String method = ex.getRequestMethod();
            if (path.startsWith("/documents/") && "GET".equals(method)) {
                document(ex, path.substring("/documents/".length()));
                return;
            }
            String op = path.startsWith("/mobile/") && "POST".equals(method)
                    ? path.substring("/mobile/".length()) : "";
            String raw = readBody(ex);
            JsonObject body = parse(raw);
            if (op.equals("device.register")) {
                send(ex, 200, registerDevice(body));
                return;
            }
            device(ex);
            JsonObject answer;
            switch (op) {
                case "user.login":
                    answer = login(body);
                    break;
                case "user.hub.login":
                    answer = hubLogin(body);
                    break;
                case "user.info":
                    answer = userInfo(body, "true".equals(query.get("includeHub")));
                    break;
                case "user.register":
                case "user.deregister":
                    if (userBy("id", str(body, "id")) == null) {
                        throw new ApiError(400, "bad_request", "No such user");
                    }
                    answer = ok();
                    break;
                case "dashboard.summary":
                    answer = summary(body, query.get("afterDate"));
                    break;
                case "task.success":
                case "task.error":
                    mAnswers.add(raw);
                    System.out.println("[back end] " + op + ": " + raw);
                    answer = ok();
                    break;
                default:
                    throw new ApiError(404, "not_found", "No such call: " + method + " " + path);
            }
            send(ex, 200, answer);
        } catch (ApiError e) {
            send(ex, e.mStatus, error(e));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, error(new ApiError(500, "server_error", String.valueOf(e))));
        } finally {
            ex.close();
        }
    }

    private JsonObject registerDevice(JsonObject body) throws ApiError {
        String id = str(body, "id");
        if (id.isEmpty()) {
            throw new ApiError(400, "bad_request", "A device id is required");
        }
        mDevices.add(id);
        JsonObject answer = new JsonObject();
        answer.addProperty("token_type", "Bearer");
        answer.addProperty("access_token", id);
        return answer;
    }

    private void device(HttpExchange ex) throws ApiError {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String id = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
        if (!mDevices.contains(id)) {
            throw new ApiError(401, "device_unauthorized", "Unknown device");
        }
    }

    private JsonObject login(JsonObject body) throws ApiError {
        JsonObject user = checkPassword(body);
        List<Long> sites = sitesOf(user);
        // The app sends the site as a numeric string, or no site.
        Long site = body.has("site") ? Long.valueOf(str(body, "site")) : null;
        if (site == null) {
            if (sites.size() > 1) {
                JsonArray list = new JsonArray();
                for (long id : sites) {
                    JsonObject entry = new JsonObject();
                    entry.addProperty("id", id);
                    entry.addProperty("name", str(byId("sites", id), "name"));
                    list.add(entry);
                }
                ApiError e = new ApiError(400, "user_multiple_sites_found",
                        "The user is at several sites; choose one");
                e.mMeta = new JsonObject();
                e.mMeta.add("data", list);
                throw e;
            }
            site = sites.get(0);
        } else if (!sites.contains(site)) {
            throw new ApiError(400, "user_unauthorized", "The user is not at that site");
        }
        return loginAnswer(user, site);
    }

    private JsonObject hubLogin(JsonObject body) throws ApiError {
        String appCode = str(body, "appCode");
        JsonObject company = null;
        for (JsonElement e : mData.getAsJsonArray("companies")) {
            JsonObject c = e.getAsJsonObject();
            if (bool(c, "hub") && !appCode.isEmpty() && appCode.equals(str(c, "appCode"))) {
                company = c;
            }
        }
        if (company == null) {
            throw new ApiError(400, "user_unauthorized", "No hub company has that app code");
        }
        JsonObject user = checkPassword(body);
        for (long site : sitesOf(user)) {
            if (num(byId("sites", site), "company") == num(company, "id")) {
                return loginAnswer(user, site);
            }
        }
        throw new ApiError(400, "user_unauthorized", "The user is not at that company");
    }

    private JsonObject checkPassword(JsonObject body) throws ApiError {
        JsonObject user = userBy("username", str(body, "username"));
        if (user == null || !str(user, "password").equals(str(body, "password"))) {
            throw new ApiError(400, "user_unauthorized", "Wrong username or password");
        }
        return user;
    }

    private JsonObject loginAnswer(JsonObject user, long site) throws ApiError {
        if (!bool(user, "mobile")) {
            throw new ApiError(403, "tw_user_forbidden", "The user has no mobile access");
        }
        JsonObject roleInfo = new JsonObject();
        roleInfo.addProperty("isEmployee", true);
        roleInfo.addProperty("isManager", bool(user, "manager"));
        JsonObject answer = new JsonObject();
        answer.addProperty("jwt", jwt(user, site, mTokenSeconds));
        answer.addProperty("id", str(user, "id"));
        answer.add("roleInfo", roleInfo);
        return answer;
    }

    private JsonObject userInfo(JsonObject body, boolean includeHub) throws ApiError {
        JsonObject claims = verify(str(body, "jwt"));
        if (!str(claims, "sub").equals(str(body, "id"))) {
            throw new ApiError(401, "jwt_invalid", "The jwt is for another user");
        }
        JsonObject user = userOf(claims);
        if (bool(user, "terminated")) {
            throw new ApiError(403, "user_terminated", "The user has been terminated");
        }
        JsonObject company = companyOf(claims);
        JsonObject s = company.getAsJsonObject("settings");
        JsonObject ess = new JsonObject();
        ess.addProperty("beta", bool(company, "beta"));
        ess.add("profile", flags("enabled", bool(s, "profile")));
        JsonObject timeoff = flags("enabled", bool(s, "timeoff"));
        timeoff.addProperty("beta", bool(s, "timeoffBeta"));
        ess.add("timeoff", timeoff);
        ess.add("webclock", flags("enabled", bool(s, "webclock")));
        ess.add("timecard", flags("enabled", bool(s, "timecard")));
        JsonObject schedule = flags("enabled", bool(s, "schedule"));
        schedule.addProperty("advanced", bool(s, "scheduleAdvanced"));
        ess.add("schedule", schedule);
        if (includeHub || bool(company, "hub")) {
            ess.add("hr", flags("enabled", bool(s, "hr")));
        }
        JsonObject mobile = new JsonObject();
        mobile.addProperty("mobileEnabled", bool(s, "mobileEnabled"));
        mobile.addProperty("mobilePunchEnabled", bool(s, "mobilePunch"));
        mobile.addProperty("geoDataEnabled", bool(s, "geoData"));
        mobile.addProperty("enforceGeoFence", bool(s, "enforceGeoFence"));
        JsonObject info = new JsonObject();
        info.add("ess", ess);
        info.add("mobile", mobile);
        JsonObject answer = ok();
        answer.add("info", info);
        return answer;
    }

    private JsonObject summary(JsonObject body, String afterDate) throws ApiError {
        JsonObject claims = verify(str(body, "jwt"));
        JsonObject user = userOf(claims);
        JsonObject company = companyOf(claims);
        JsonObject s = company.getAsJsonObject("settings");
        String userId = str(user, "id");
        long site = num(claims, "site");
        long companyId = num(company, "id");
        Instant after = Instant.parse(afterDate); // yyyy-MM-ddTHH:mm:ssZ, as SummaryTask sends

        // The current pay period is the one that holds today: [periodStart, periodEnd).
        JsonObject period = company.getAsJsonObject("payPeriod");
        LocalDate first = LocalDate.parse(str(period, "firstStart"));
        int days = (int) num(period, "days");
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        long index = Math.floorDiv(ChronoUnit.DAYS.between(first, today), (long) days);
        LocalDate periodStart = first.plusDays(index * days);
        LocalDate periodEnd = periodStart.plusDays(days);
        Instant from = periodStart.atStartOfDay(ZoneOffset.UTC).toInstant();
        Instant to = periodEnd.atStartOfDay(ZoneOffset.UTC).toInstant();

        long seconds = 0;
        for (JsonObject punch : list("punches")) {
            if (!userId.equals(str(punch, "user"))) {
                continue;
            }
            Instant in = at(punch, "in");
            Instant out = at(punch, "out");
            if (!out.isAfter(in)) {
                out = out.plus(1, ChronoUnit.DAYS); // ran past midnight
            }
            Instant a = in.isBefore(from) ? from : in;
            Instant b = out.isAfter(to) ? to : out;
            if (b.isAfter(a)) {
                seconds += Duration.between(a, b).getSeconds();
            }
        }
        JsonObject payPeriod = flags("enabled", bool(s, "payPeriod"));
        payPeriod.addProperty("hoursWorked", BigDecimal.valueOf(seconds)
                .divide(BigDecimal.valueOf(3600), 2, RoundingMode.HALF_UP).toPlainString());

        JsonObject next = null;
        Instant nextStart = null;
        for (JsonObject shift : list("shifts")) {
            Instant start = at(shift, "start");
            if (userId.equals(str(shift, "user")) && num(shift, "site") == site
                    && start.isAfter(after) && (nextStart == null || start.isBefore(nextStart))) {
                next = shift;
                nextStart = start;
            }
        }
        JsonObject nextShift = flags("enabled", bool(s, "nextShift"));
        nextShift.addProperty("isEmpty", next == null);
        if (next != null) {
            nextShift.addProperty("date", DAY.format(nextStart.atOffset(ZoneOffset.UTC)));
            nextShift.addProperty("time", clock(nextStart) + "-" + clock(at(next, "end")));
            nextShift.addProperty("locPos", str(next, "location") + "/" + str(next, "position"));
        }

        int open = 0;
        for (JsonObject shift : list("openShifts")) {
            if (num(shift, "site") == site && at(shift, "start").isAfter(after)) {
                open++;
            }
        }
        JsonObject openShift = flags("enabled", bool(s, "openShift"));
        openShift.addProperty("count", open);

        LocalDate lastDay = periodEnd.minusDays(1);
        JsonObject nextPayDate = flags("enabled", bool(s, "nextPayDate"));
        if (period.has("payDelayDays")) {
            nextPayDate.addProperty("nextPayDate", lastDay.plusDays(num(period, "payDelayDays"))
                    .atStartOfDay(ZoneOffset.UTC).toInstant().toString());
        }
        nextPayDate.addProperty("payPeriodEndDate",
                lastDay.atStartOfDay(ZoneOffset.UTC).toInstant().toString());

        int messages = 0;
        for (JsonObject message : list("messages")) {
            if (num(message, "company") == companyId) {
                messages++;
            }
        }
        JsonObject companyMessages = flags("enabled", bool(s, "companyMessages"));
        companyMessages.addProperty("count", messages);

        JsonObject answer = new JsonObject();
        answer.add("payPeriod", payPeriod);
        answer.add("nextShift", nextShift);
        answer.add("openShift", openShift);
        answer.add("nextPayDate", nextPayDate);
        answer.add("companyMessages", companyMessages);
        return answer;
    }

    private void document(HttpExchange ex, String name) throws IOException, ApiError {
        JsonObject doc = null;
        for (JsonObject d : list("documents")) {
            if (name.equals(str(d, "name"))) {
                doc = d;
            }
        }
        if (doc == null) {
            throw new ApiError(404, "not_found", "No such document: " + name);
        }
        byte[] bytes = Files.readAllBytes(mDataDir.resolve(name));
        ex.getResponseHeaders().set("Content-Type", str(doc, "mimeType"));
        ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + name + "\"");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---- JWTs ----

    private String jwt(JsonObject user, long site, long lifetimeSeconds) {
        long now = Instant.now().getEpochSecond();
        JsonArray roles = new JsonArray();
        roles.add("Employee");
        if (bool(user, "manager")) {
            roles.add("Manager");
        }
        JsonObject claims = new JsonObject();
        claims.addProperty("sub", str(user, "id"));
        claims.addProperty("exp", now + lifetimeSeconds);
        claims.addProperty("iat", now);
        claims.add("roles", roles);
        claims.addProperty("site", site);
        String input = base64(JWT_HEADER.getBytes(StandardCharsets.UTF_8)) + "."
                + base64(claims.toString().getBytes(StandardCharsets.UTF_8));
        return input + "." + base64(hmac(input));
    }

    /** Checks a JWT's signature and expiry and returns its claims. */
    private JsonObject verify(String jwt) throws ApiError {
        String[] parts = jwt.split("\\.", -1);
        if (parts.length != 3) {
            throw new ApiError(401, "jwt_invalid", "Malformed jwt");
        }
        try {
            byte[] given = Base64.getUrlDecoder().decode(parts[2]);
            if (!MessageDigest.isEqual(given, hmac(parts[0] + "." + parts[1]))) {
                throw new ApiError(401, "jwt_invalid", "Bad jwt signature");
            }
            String json = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
            JsonObject claims = JsonParser.parseString(json).getAsJsonObject();
            if (claims.get("exp").getAsLong() <= Instant.now().getEpochSecond()) {
                throw new ApiError(401, "jwt_invalid", "The jwt has expired");
            }
            return claims;
        } catch (RuntimeException e) {
            throw new ApiError(401, "jwt_invalid", "Malformed jwt");
        }
    }

    private byte[] hmac(String input) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(mSecret, "HmacSHA256"));
            return mac.doFinal(input.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String base64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    // ---- data look-ups ----

    private List<JsonObject> list(String name) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : mData.getAsJsonArray(name)) {
            out.add(e.getAsJsonObject());
        }
        return out;
    }

    private JsonObject byId(String listName, long id) {
        for (JsonObject o : list(listName)) {
            if (num(o, "id") == id) {
                return o;
            }
        }
        throw new IllegalStateException("data has no " + listName + " entry " + id);
    }

    /** The user whose field has the given value, or null. */
    private JsonObject userBy(String field, String value) {
        for (JsonObject u : list("users")) {
            if (str(u, field).equals(value)) {
                return u;
            }
        }
        return null;
    }

    private JsonObject userOf(JsonObject claims) throws ApiError {
        JsonObject user = userBy("id", str(claims, "sub"));
        if (user == null) {
            throw new ApiError(401, "jwt_invalid", "The jwt names no known user");
        }
        return user;
    }

    private static List<Long> sitesOf(JsonObject user) {
        List<Long> sites = new ArrayList<>();
        for (JsonElement e : user.getAsJsonArray("sites")) {
            sites.add(e.getAsLong());
        }
        return sites;
    }

    /** The company of the jwt's site. */
    private JsonObject companyOf(JsonObject claims) {
        return byId("companies", num(byId("sites", num(claims, "site")), "company"));
    }

    /** The instant of an entry's dayOffset (days from today) at the given "HH:mm" field. */
    private static Instant at(JsonObject entry, String field) {
        return LocalDate.now(ZoneOffset.UTC).plusDays(num(entry, "dayOffset"))
                .atTime(LocalTime.parse(str(entry, field))).toInstant(ZoneOffset.UTC);
    }

    private static String clock(Instant instant) {
        return CLOCK.format(instant.atOffset(ZoneOffset.UTC)).toLowerCase(Locale.US);
    }

    // ---- small JSON and HTTP helpers ----

    private static String str(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static long num(JsonObject o, String name) {
        return o.get(name).getAsLong();
    }

    private static boolean bool(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e != null && e.isJsonPrimitive() && e.getAsBoolean();
    }

    private static JsonObject flags(String name, boolean value) {
        JsonObject o = new JsonObject();
        o.addProperty(name, value);
        return o;
    }

    private static JsonObject ok() {
        return flags("ok", true);
    }

    private static JsonObject parse(String raw) throws ApiError {
        try {
            return JsonParser.parseString(raw).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new ApiError(400, "bad_request", "The body is not a JSON object");
        }
    }

    /** Splits a raw query; the values are taken as they come: the app does not encode them. */
    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) {
            return out;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            out.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
        }
        return out;
    }

    private static String readBody(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static JsonObject error(ApiError e) {
        JsonObject o = new JsonObject();
        o.addProperty("code", e.mCode);
        o.addProperty("status", String.valueOf(e.mStatus));
        o.addProperty("detail", e.getMessage());
        if (e.mMeta != null) {
            o.add("meta", e.mMeta);
        }
        return o;
    }

    private static void send(HttpExchange ex, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}

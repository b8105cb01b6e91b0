/*
 * Stand-in for the tracker's servers, for runs and tests: its web API (POST JSON under /WebApi/),
 * its push server (TCP, the protocol PushService speaks) and a directions service
 * (GET /maps/api/directions/json). It answers from a store it keeps, loaded at start from a data
 * file (stubs/data/tracker.json by default); times there are seconds relative to the server's start.
 * Run: java standin.TrackerServer httpPort pushPort [dataFile]; in a test: TrackerServer.start(0, 0).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class TrackerServer {
    public static final String DEFAULT_DATA_FILE = "stubs/data/tracker.json";
    private static final String TAG = "TrackerServer";
    private static final String LOG_OUT = "[{\"ErrorCode\":\"LogOut\"}]";
    private static final String LOGIN = "10001";
    private static final String HEARTBEAT = "10002";
    private static final String PUSH = "20007";
    private static final Comparator<JSONObject> BY_TIME = new Comparator<JSONObject>() {
        @Override
        public int compare(JSONObject a, JSONObject b) {
            return Long.compare(a.optLong("Time"), b.optLong("Time"));
        }
    };

    private final long mStartTime;
    private final JSONObject mAccount;
    private final Map<String, Device> mDevices = new LinkedHashMap<>();
    private final List<PushClient> mPushClients = new CopyOnWriteArrayList<>();
    private final AtomicInteger mHeartbeats = new AtomicInteger();
    private final SecureRandom mRandom = new SecureRandom();
    private String mToken;
    private int mLogons;
    private volatile int mPageSize = 100;
    private volatile boolean mStopped;
    private HttpServer mHttp;
    private ServerSocket mPush;

    /** One device's part of the store; lists are kept ascending by Time. */
    private static final class Device {
        final String mSerialNumber;
        final String mDisplayName;
        final List<JSONObject> mPoints = new ArrayList<>();
        final List<JSONObject> mAlarms = new ArrayList<>();
        final List<JSONObject> mZones = new ArrayList<>();
        final List<String> mCommands = new ArrayList<>();
        JSONObject mPower;

        Device(String serialNumber, String displayName) {
            mSerialNumber = serialNumber;
            mDisplayName = displayName;
        }
    }

    private TrackerServer(String dataFile) throws IOException, JSONException {
        mStartTime = System.currentTimeMillis() / 1000;
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        mAccount = data.getJSONObject("Account");
        JSONArray devices = data.getJSONArray("Devices");
        for (int i = 0; i < devices.length(); i++) {
            JSONObject item = devices.getJSONObject(i);
            Device device = new Device(item.getString("SerialNumber"), item.getString("DisplayName"));
            JSONArray points = item.optJSONArray("Points");
            for (int j = 0; points != null && j < points.length(); j++) {
                JSONObject p = points.getJSONObject(j);
                device.mPoints.add(point(device, p, mStartTime + p.getLong("Time")));
            }
            JSONArray alarms = item.optJSONArray("Alarms");
            for (int j = 0; alarms != null && j < alarms.length(); j++) {
                JSONObject a = alarms.getJSONObject(j);
                device.mAlarms.add(alarm(device, a.getString("TypeId"), mStartTime + a.getLong("Time"), a.optString("Message")));
            }
            JSONArray zones = item.optJSONArray("Zones");
            for (int j = 0; zones != null && j < zones.length(); j++) {
                device.mZones.add(zones.getJSONObject(j));
            }
            JSONObject power = item.optJSONObject("Power");
            if (power != null) {
                setPower(device, power.getInt("PowerValue"), mStartTime + power.getLong("Time"));
            }
            Collections.sort(device.mPoints, BY_TIME);
            Collections.sort(device.mAlarms, BY_TIME);
            mDevices.put(device.mSerialNumber, device);
        }
    }

    /** Loads the default data file and serves on the given ports (0 = any free port), on 127.0.0.1. */
    public static TrackerServer start(int httpPort, int pushPort) throws IOException {
        return start(httpPort, pushPort, DEFAULT_DATA_FILE);
    }

    public static TrackerServer start(int httpPort, int pushPort, String dataFile) throws IOException {
        TrackerServer server;
        try {
            server = new TrackerServer(dataFile);
        } catch (JSONException e) {
            throw new IOException("bad data file " + dataFile, e);
        }
        server.listen(httpPort, pushPort);
        return server;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: TrackerServer httpPort pushPort [dataFile]");
            System.exit(2);
        }
        TrackerServer server = start(Integer.parseInt(args[0]), Integer.parseInt(args[1]),
                args.length > 2 ? args[2] : DEFAULT_DATA_FILE);
        System.out.println(TAG + ": http port " + server.getHttpPort() + ", push port " + server.getPushPort());
    }

    private void listen(int httpPort, int pushPort) throws IOException {
        InetAddress host = InetAddress.getLoopbackAddress();
        mHttp = HttpServer.create(new InetSocketAddress(host, httpPort), 0);
        mHttp.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        mHttp.start();
        mPush = new ServerSocket(pushPort, 50, host);
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!mStopped) {
                    try {
                        Thread reader = new Thread(new PushClient(mPush.accept()), TAG + "-push");
                        reader.setDaemon(true);
                        reader.start();
                    } catch (IOException e) {
                        return; // closed by stop()
                    }
                }
            }
        }, TAG + "-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void stop() {
        mStopped = true;
        mHttp.stop(0);
        try {
            mPush.close();
        } catch (IOException ignored) {
            // already closed
        }
        for (PushClient client : mPushClients) {
            client.close();
        }
    }

    public int getHttpPort() {
        return mHttp.getAddress().getPort();
    }

    public int getPushPort() {
        return mPush.getLocalPort();
    }

    /** Epoch seconds the data file's relative times count from. */
    public long getStartTime() {
        return mStartTime;
    }

    public String getUserName() {
        return mAccount.optString("User");
    }

    public String getPassword() {
        return mAccount.optString("Password");
    }

    /** Heartbeats received from logged-in push sockets. */
    public int heartbeatCount() {
        return mHeartbeats.get();
    }

    /** At most this many points per history reply. */
    public void setPageSize(int pageSize) {
        mPageSize = pageSize;
    }

    /**
     * Adds a device event, as Test/AddEvent does: {"SerialNumber", "Kind": "point" (Lat, Lng, Speed,
     * Sates, Mode, optional PowerValue), "alarm" (TypeId, Message) or "message" (Message)}, at the
     * current time. Alarms and messages are then pushed to the account's logged-in push sockets.
     * Returns the stored point or alarm.
     */
    public JSONObject addEvent(JSONObject event) {
        JSONObject stored;
        String kind = event.optString("Kind");
        synchronized (this) {
            Device device = mDevices.get(event.optString("SerialNumber"));
            if (device == null) {
                throw new IllegalArgumentException("no device " + event.optString("SerialNumber"));
            }
            long now = System.currentTimeMillis() / 1000;
            if ("point".equals(kind)) {
                stored = point(device, event, now);
                device.mPoints.add(stored);
                Collections.sort(device.mPoints, BY_TIME);
                if (event.has("PowerValue")) {
                    setPower(device, event.optInt("PowerValue"), now);
                }
                return stored;
            } else if ("alarm".equals(kind) && event.optString("TypeId").length() > 0) {
                stored = alarm(device, event.optString("TypeId"), now, event.optString("Message"));
            } else if ("message".equals(kind)) {
                stored = alarm(device, "GPSCallMessage", now, event.optString("Message"));
            } else {
                throw new IllegalArgumentException("bad event kind " + kind);
            }
            device.mAlarms.add(stored);
            Collections.sort(device.mAlarms, BY_TIME);
        }
        // one account: every logged-in socket belongs to the device's owner
        byte[] message = (PUSH + stored).getBytes(StandardCharsets.UTF_8);
        for (PushClient client : mPushClients) {
            if (client.mLoggedIn) {
                client.write(message);
            }
        }
        return stored;
    }

    private static JSONObject point(Device device, JSONObject from, long time) {
        try {
            return new JSONObject().put("SerialNumber", device.mSerialNumber)
                    .put("Lat", from.getDouble("Lat")).put("Lng", from.getDouble("Lng")).put("Time", time)
                    .put("Speed", from.optDouble("Speed", 0)).put("Sates", from.optInt("Sates"))
                    .put("Mode", from.optInt("Mode", 1));
        } catch (JSONException e) {
            throw new IllegalArgumentException("a point needs Lat and Lng", e);
        }
    }

    private static JSONObject alarm(Device device, String typeId, long time, String message) {
        try {
            return new JSONObject().put("TypeId", typeId).put("Time", time)
                    .put("SerialNumber", device.mSerialNumber).put("Message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setPower(Device device, int value, long time) {
        try {
            device.mPower = new JSONObject().put("SerialNumber", device.mSerialNumber)
                    .put("PowerValue", value).put("Time", time);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- HTTP: web API and directions ----

    private void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        String reply;
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/maps/api/directions/json") && "GET".equals(exchange.getRequestMethod())) {
                reply = directions(exchange.getRequestURI().getRawQuery());
            } else if (path.startsWith("/WebApi/") && "POST".equals(exchange.getRequestMethod())) {
                JSONObject request = parseObject(readAll(exchange.getRequestBody()));
                reply = request == null ? null : webApi(path.substring("/WebApi/".length()), request);
                if (request == null) {
                    status = 400;
                    reply = "{\"ErrorCode\":\"BadRequest\"}";
                } else if (reply == null) {
                    status = 404;
                    reply = "{\"ErrorCode\":\"NoSuchApi\"}";
                }
            } else {
                status = 404;
                reply = "{\"ErrorCode\":\"NotFound\"}";
            }
        } catch (RuntimeException | JSONException e) {
            status = 500;
            reply = "{\"ErrorCode\":\"ServerError\"}";
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** Answers one web API call, or null for an unknown API. */
    private String webApi(String api, JSONObject request) throws JSONException {
        if (api.equals("Test/AddEvent")) {
            try {
                addEvent(request);
                return "{\"Result\":\"OK\"}";
            } catch (IllegalArgumentException e) {
                return new JSONObject().put("ErrorCode", "BadEvent").put("Message", e.getMessage()).toString();
            }
        }
        synchronized (this) {
            if (api.equals("Account/Logon")) {
                return logon(request);
            }
            boolean valid = mToken != null && request.optInt("Id", -1) == mAccount.getInt("Id")
                    && mToken.equals(request.optString("TokenPass"));
            Device device = mDevices.get(request.optString("SerialNumber"));
            JSONArray list = new JSONArray();
            switch (api) {
                case "Device/GetDevicesByAccount":
                    for (Device d : mDevices.values()) {
                        list.put(new JSONObject().put("DisplayName", d.mDisplayName).put("SerialNumber", d.mSerialNumber));
                    }
                    break;
                case "GPSData/GetLastTrackPoiDataBySns":
                case "GPSData/GetLastPowerDataBySns":
                    for (String serialNumber : request.optString("ListSerialNumber").split(",")) {
                        Device d = mDevices.get(serialNumber.trim());
                        if (d == null) {
                            continue;
                        }
                        if (api.endsWith("PowerDataBySns")) {
                            if (d.mPower != null) {
                                list.put(d.mPower);
                            }
                        } else if (!d.mPoints.isEmpty()) {
                            list.put(d.mPoints.get(d.mPoints.size() - 1));
                        }
                    }
                    break;
                case "GPSData/GetHistoryTrackPoiDataByTime":
                    long startTime = request.optLong("StartTime");
                    long endTime = request.optLong("EndTime");
                    for (int i = 0; device != null && i < device.mPoints.size() && list.length() < mPageSize; i++) {
                        long time = device.mPoints.get(i).getLong("Time");
                        if (time > startTime && time <= endTime) {
                            list.put(device.mPoints.get(i));
                        }
                    }
                    break;
                case "Alarm/GetAlarmsBySn":
                    for (int i = 0; device != null && i < device.mAlarms.size(); i++) {
                        list.put(device.mAlarms.get(i));
                    }
                    break;
                case "Zone/GetZonesBySn":
                    for (int i = 0; device != null && i < device.mZones.size(); i++) {
                        list.put(device.mZones.get(i));
                    }
                    break;
                case "Zone/DeleteZone":
                    if (valid) {
                        return deleteZone(device, request.optInt("ZoneId", -1));
                    }
                    break;
                case "Command/SendCommand":
                    if (valid) {
                        if (device == null) {
                            return "{\"ErrorCode\":\"NoDevice\"}";
                        }
                        String command = request.optString("Command");
                        device.mCommands.add(command);
                        return new JSONObject().put("Result", "Command received: " + command).toString();
                    }
                    break;
                default:
                    return null;
            }
            return valid ? list.toString() : LOG_OUT;
        }
    }

    private String logon(JSONObject request) throws JSONException {
        if (!mAccount.optString("User").equals(request.optString("User"))
                || !mAccount.optString("Password").equals(request.optString("Password"))) {
            return "{\"ErrorCode\":\"PasswordError\"}";
        }
        mToken = "T" + (++mLogons) + "-" + Long.toHexString(mRandom.nextLong());
        return new JSONObject().put("Id", mAccount.getInt("Id")).put("ClientType", mAccount.getInt("ClientType"))
                .put("TokenPass", mToken).put("DisplayName", mAccount.optString("DisplayName")).toString();
    }

    private static String deleteZone(Device device, int zoneId) {
        for (Iterator<JSONObject> it = device == null ? null : device.mZones.iterator(); it != null && it.hasNext(); ) {
            if (it.next().optInt("Id") == zoneId) {
                it.remove();
                return "{\"Result\":\"OK\"}";
            }
        }
        return "{\"ErrorCode\":\"NoZone\"}";
    }

    /** A route origin → corner (origin's lat, destination's lng) → destination, as steps. */
    private static String directions(String rawQuery) throws JSONException, IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        double[] from = latLng(query.get("origin"));
        double[] to = latLng(query.get("destination"));
        JSONArray routes = new JSONArray();
        // Unlike the public directions service, which follows roads and returns distances,
        // durations and encoded polylines, this answers with one leg of straight steps holding
        // only start and end locations: two steps through the corner, or one when the points share
        // a latitude or a longitude.
        if (from != null && to != null) {
            List<double[]> corners = new ArrayList<>();
            corners.add(from);
            if (from[0] != to[0] && from[1] != to[1]) {
                corners.add(new double[]{from[0], to[1]});
            }
            corners.add(to);
            JSONArray steps = new JSONArray();
            for (int i = 0; i + 1 < corners.size(); i++) {
                steps.put(new JSONObject().put("start_location", location(corners.get(i)))
                        .put("end_location", location(corners.get(i + 1))));
            }
            routes.put(new JSONObject().put("legs", new JSONArray().put(new JSONObject().put("steps", steps))));
        }
        // When origin or destination is missing or is not "lat,lng" text, this gives ZERO_RESULTS,
        // where the public service answers INVALID_REQUEST for a missing one; place names are
        // never looked up here, and a key parameter is neither needed nor read.
        return new JSONObject().put("status", routes.length() > 0 ? "OK" : "ZERO_RESULTS").put("routes", routes).toString();
    }

    private static double[] latLng(String text) {
        String[] parts = text == null ? new String[0] : text.split(",");
        try {
            return parts.length == 2 ? new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static JSONObject location(double[] latLng) throws JSONException {
        return new JSONObject().put("lat", latLng[0]).put("lng", latLng[1]);
    }

    private static JSONObject parseObject(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    // ---- push socket ----

    /** One push connection: "10001"+JSON logs in (answered with the user id), "10002"+id is a heartbeat. */
    private final class PushClient implements Runnable {
        private final Socket mSocket;
        private final StringBuilder mBuffer = new StringBuilder();
        volatile boolean mLoggedIn;

        PushClient(Socket socket) {
            mSocket = socket;
        }

        @Override
        public void run() {
            mPushClients.add(this);
            try {
                InputStream in = mSocket.getInputStream();
                byte[] chunk = new byte[1024];
                for (int n = in.read(chunk); n >= 0 && !mStopped; n = in.read(chunk)) {
                    mBuffer.append(new String(chunk, 0, n, StandardCharsets.UTF_8));
                    if (!consume()) {
                        break;
                    }
                }
            } catch (IOException ignored) {
                // the client went away
            } finally {
                close();
            }
        }

        /** Handles the whole messages in the buffer; false when the connection should end. */
        private boolean consume() {
            String userId = String.valueOf(mAccount.optInt("Id"));
            while (mBuffer.length() >= 5) {
                String code = mBuffer.substring(0, 5);
                if (code.equals(LOGIN)) {
                    int end = jsonEnd(mBuffer, 5);
                    if (end < 0) {
                        return true; // wait for the rest
                    }
                    JSONObject login = parseObject(mBuffer.substring(5, end));
                    mBuffer.delete(0, end);
                    mLoggedIn = login != null && mAccount.optString("User").equals(login.optString("User"))
                            && mAccount.optString("Password").equals(login.optString("Pwd"));
                    write((mLoggedIn ? userId : "0").getBytes(StandardCharsets.UTF_8));
                    if (!mLoggedIn) {
                        return false;
                    }
                } else if (code.equals(HEARTBEAT)) {
                    int end = 5;
                    if (mBuffer.indexOf(userId, 5) == 5) {
                        end += userId.length();
                    } else {
                        while (end < mBuffer.length() && Character.isDigit(mBuffer.charAt(end))) {
                            end++;
                        }
                    }
                    mBuffer.delete(0, end);
                    if (mLoggedIn) {
                        mHeartbeats.incrementAndGet();
                    }
                } else {
                    int next = mBuffer.indexOf("1000", 1);
                    mBuffer.delete(0, next < 0 ? mBuffer.length() : next);
                }
            }
            return true;
        }

        /** Index after the JSON object starting at from, or -1 while it is incomplete. */
        private int jsonEnd(CharSequence text, int from) {
            int depth = 0;
            boolean inString = false;
            for (int i = from; i < text.length(); i++) {
                char c = text.charAt(i);
                if (inString) {
                    if (c == '\\') {
                        i++;
                    } else if (c == '"') {
                        inString = false;
                    }
                } else if (c == '"') {
                    inString = true;
                } else if (c == '{') {
                    depth++;
                } else if (c == '}' && --depth == 0) {
                    return i + 1;
                }
            }
            return -1;
        }

        /** One message per write, flushed: the client reads each with a single read(). */
        void write(byte[] message) {
            try {
                synchronized (mSocket) {
                    OutputStream out = mSocket.getOutputStream();
                    out.write(message);
                    out.flush();
                }
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            mPushClients.remove(this);
            mLoggedIn = false;
            try {
                mSocket.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }
}

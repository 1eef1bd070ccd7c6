// Stand-in for the game's server: the core. HTTP POSTs to /data_models/<name> go to the endpoint
// handlers that the areas (Show, Accounts, ...) register; the game socket ("/"), the chat socket
// ("/chat") and the practice chat socket ("/practicechat") share the socket port. /control/... lets
// the producer (a test, or a person with curl) move the show. Replies are computed from what the
// server receives and from its data file, stubs/server/data.json.
package gameserver;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameServer {

    /** An endpoint (or a game socket frame) handler: the request in, the reply out. */
    public interface Handler {
        JSONObject handle(JSONObject request) throws Exception;
    }

    public static final String GAME = "game", CHAT = "chat", PRACTICE_CHAT = "practicechat";

    private static final Logger MOCK_LOG = Logger.getLogger(MockWebServer.class.getName());
    private static GameServer running;

    public final int httpPort = Integer.getInteger("standin.httpPort", 80);
    public final int wsPort = Integer.getInteger("standin.wsPort", 3000);

    private final MockWebServer http = new MockWebServer();
    private final MockWebServer sockets = new MockWebServer();
    private final Map<String, Handler> endpoints = new HashMap<>();
    private final Map<String, Handler> frames = new HashMap<>();
    private final List<Runnable> resets = new ArrayList<>();
    private final Map<String, List<WebSocket>> channels = new HashMap<>();
    private final List<JSONObject> events = new ArrayList<>();

    /** The data file, as read at the last reset. */
    JSONObject data;
    /** Players by facebook_id. */
    final Map<String, JSONObject> users = new LinkedHashMap<>();
    final Show show;

    public static synchronized GameServer start() {
        if (running == null) {
            GameServer server = new GameServer();
            server.listen();
            running = server;
        }
        return running;
    }

    private GameServer() {
        channels.put(GAME, new CopyOnWriteArrayList<>());
        channels.put(CHAT, new CopyOnWriteArrayList<>());
        channels.put(PRACTICE_CHAT, new CopyOnWriteArrayList<>());
        show = new Show(this);
        new Accounts(this);
        new Payments(this);
        new Duels(this);
        new Practice(this);
        new MoreLives(this);
        reset();
    }

    private void listen() {
        MOCK_LOG.setLevel(Level.WARNING);
        http.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return serveHttp(request);
            }
        });
        sockets.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                String channel = path.equals("/") ? GAME : path.equals("/chat") ? CHAT
                        : path.equals("/practicechat") ? PRACTICE_CHAT : null;
                if (channel == null) {
                    return new MockResponse().setResponseCode(404);
                }
                return new MockResponse().withWebSocketUpgrade(new SocketListener(channel));
            }
        });
        try {
            http.start(httpPort);
            sockets.start(wsPort);
        } catch (Exception e) {
            stop();
            throw new IllegalStateException("could not listen on " + httpPort + "/" + wsPort, e);
        }
    }

    public void stop() {
        for (MockWebServer each : new MockWebServer[] {http, sockets}) {
            try {
                each.shutdown();
            } catch (Exception e) {
                // not started
            }
        }
        synchronized (GameServer.class) {
            if (running == this) {
                running = null;
            }
        }
    }

    /** Restores the state from the data file: players, the show, recorded events. */
    public synchronized void reset() {
        try {
            String path = System.getProperty("standin.data", "stubs/server/data.json");
            data = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("could not read the data file", e);
        }
        users.clear();
        events.clear();
        for (Runnable r : resets) {
            r.run();
        }
    }

    // ---- registries the areas use ----

    /** Serves data_models/<name> with the handler. A reply without "response" gets "OK". */
    public synchronized void on(String name, Handler handler) {
        endpoints.put(name, handler);
    }

    /** Handles the game socket frames of this type. */
    public synchronized void onFrame(String type, Handler handler) {
        frames.put(type, handler);
    }

    /** Runs at every reset, after the data file is read again. */
    public synchronized void onReset(Runnable r) {
        resets.add(r);
    }

    // ---- the producer's control ----

    /** Moves the show one step and returns the new state (JSON text). */
    public String step() {
        return step(null);
    }

    /** Jumps to a step: countdown, introduction, commencement, question[k], response[k], winners. */
    public synchronized String step(String name) {
        try {
            return show.step(name).toString();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized String state() {
        try {
            return show.state().toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- what tests read ----

    /** The player as the server holds it (the live object), or null. */
    public synchronized JSONObject user(String facebookIdOrUsername) {
        JSONObject u = users.get(facebookIdOrUsername);
        if (u == null) {
            for (JSONObject each : users.values()) {
                if (each.optString("username").equals(facebookIdOrUsername)) {
                    return each;
                }
            }
        }
        return u;
    }

    /** Everything received since the last reset: {"kind": endpoint name or frame type, ...request}. */
    public synchronized List<JSONObject> events() {
        return new ArrayList<>(events);
    }

    public synchronized List<JSONObject> events(String kind) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject e : events) {
            if (e.optString("kind").equals(kind)) {
                out.add(e);
            }
        }
        return out;
    }

    /** Game socket clients connected now. */
    public int viewers() {
        return channels.get(GAME).size();
    }

    /** Sends the message to every client of the channel (GAME, CHAT or PRACTICE_CHAT). */
    public void broadcast(String channel, JSONObject message) {
        String text = message.toString();
        for (WebSocket ws : channels.get(channel)) {
            ws.send(text);
        }
    }

    /**
     * Calls an endpoint as the HTTP path would; null when no handler has that name. A handler
     * refuses a request by throwing IllegalArgumentException: the reply is then
     * {"response":"ERROR","data":message}.
     */
    public synchronized JSONObject call(String name, JSONObject request) throws Exception {
        record(name, request);
        Handler handler = endpoints.get(name);
        if (handler == null) {
            return null;
        }
        JSONObject reply;
        try {
            reply = handler.handle(request);
        } catch (IllegalArgumentException refused) {
            return error(refused.getMessage());
        }
        if (!reply.has("response")) {
            reply.put("response", "OK");
        }
        return reply;
    }

    // ---- helpers for the areas ----

    /** The parameters of the data file, {p_name, p_field, p_value} each (a copy). */
    public synchronized JSONArray parameters() throws Exception {
        return new JSONArray(data.getJSONArray("parameters").toString());
    }

    /** A parameter's p_value, or "" when the data file has none of that name. */
    public synchronized String param(String name) throws Exception {
        JSONArray params = data.getJSONArray("parameters");
        for (int i = 0; i < params.length(); i++) {
            if (params.getJSONObject(i).getString("p_name").equals(name)) {
                return params.getJSONObject(i).getString("p_value");
            }
        }
        return "";
    }

    /** The player named by this request value, or a refusal ("user does not exist"). */
    public synchronized JSONObject player(String facebookIdOrUsername) {
        JSONObject u = user(facebookIdOrUsername);
        if (u == null) {
            throw new IllegalArgumentException("user does not exist");
        }
        return u;
    }

    public static JSONObject error(String data) throws Exception {
        return new JSONObject().put("response", "ERROR").put("data", data);
    }

    /** Money as the app parses it: "0", "150", "12.50". */
    public static String money(double amount) {
        if (amount == Math.floor(amount)) {
            return Long.toString((long) amount);
        }
        return String.format(Locale.US, "%.2f", amount);
    }

    /** "yyyy-MM-dd HH:mm:ss" in UTC, as the app reads times. */
    public static String utc(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    private void record(String kind, JSONObject request) throws Exception {
        JSONObject event = new JSONObject(request.toString());
        event.put("kind", kind);
        events.add(event);
    }

    private MockResponse serveHttp(RecordedRequest request) {
        String path = request.getPath().split("\\?")[0];
        try {
            if (path.startsWith("/data_models/")) {
                String body = request.getBody().readUtf8();
                JSONObject reply = call(path.substring("/data_models/".length()),
                        body.trim().isEmpty() ? new JSONObject() : new JSONObject(body));
                return reply == null ? json(404, error("unknown endpoint")) : json(200, reply);
            }
            if (path.startsWith("/control/")) {
                String name = path.substring("/control/".length());
                if (name.equals("reset")) {
                    reset();
                }
                String state = name.equals("step") ? step()
                        : name.equals("state") || name.equals("reset") ? state() : step(name);
                return json(200, new JSONObject(state));
            }
            return json(404, error("unknown path"));
        } catch (Exception e) {
            try {
                return json(400, error(e.toString()));
            } catch (Exception ignored) {
                return new MockResponse().setResponseCode(500);
            }
        }
    }

    private static MockResponse json(int code, JSONObject body) {
        return new MockResponse().setResponseCode(code)
                .addHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(body.toString());
    }

    private synchronized void frame(String channel, String text) {
        try {
            JSONObject json = new JSONObject(text);
            String type = json.optString("type");
            record(type, new JSONObject(text).put("socket", channel));
            if (channel.equals(GAME)) {
                Handler handler = frames.get(type);
                if (handler != null) {
                    handler.handle(json);
                }
            } else if (type.equals("chat")) {
                json.put("uuid", UUID.randomUUID().toString());
                broadcast(channel, json);
            }
        } catch (Exception e) {
            // frames that are not JSON, or that a handler could not use, are ignored
        }
    }

    private class SocketListener extends WebSocketListener {
        private final String channel;

        SocketListener(String channel) {
            this.channel = channel;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            channels.get(channel).add(webSocket);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            frame(channel, text);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            channels.get(channel).remove(webSocket);
            webSocket.close(1000, null);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            channels.get(channel).remove(webSocket);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            channels.get(channel).remove(webSocket);
        }
    }

    public static void main(String[] args) throws Exception {
        GameServer server = start();
        System.out.println("Game server stand-in: HTTP on port " + server.httpPort
                + " (POST /data_models/<name>), sockets on port " + server.wsPort + " (/, /chat, /practicechat)");
        System.out.println("Run the show: curl -X POST http://localhost:" + server.httpPort + "/control/step");
        System.out.println("  or jump: /control/countdown, introduction, commencement, question[k], response[k], winners;"
                + " /control/state shows it, /control/reset reloads the data file.");
        System.out.println(server.state());
        Thread.currentThread().join();
    }
}

// Stand-in for the meeting server: its HTTP API (rooms, whiteboards, pages, strokes) and its
// WebSocket signalling and media-answer server, on 127.0.0.1, state kept in memory.
package meetingserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MeetingServer {

    private static final Pattern BOARD = Pattern.compile(
            "/v1/whiteboards/([^/]+)(/pages(?:/([^/]+)(/strokes)?)?)?");
    /** Messages that go to the channel's other members. */
    private static final Set<String> RELAYED = new HashSet<>(List.of("joinChannel", "quitChannel",
            "openAudio", "closeAudio", "openVideo", "closeVideo", "openScreen", "closeScreen",
            "startwhiteboard", "finishwhiteboard", "drawing", "pageturn"));

    private final HttpServer http;
    private final Signalling signalling = new Signalling();
    private final Map<String, JSONObject> rooms = new HashMap<>();
    private final Map<String, JSONObject> boards = new HashMap<>();
    /** pages and strokes by their parent's id, in order */
    private final Map<String, List<JSONObject>> children = new HashMap<>();
    private int lastId;

    private MeetingServer(int port) throws IOException, InterruptedException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        signalling.start();
        if (!signalling.started.await(10, TimeUnit.SECONDS)) throw new IOException("no signalling");
        http.start();
    }

    /**
     * Starts the server on 127.0.0.1:port (0: any free port); the signalling server takes any
     * free port.
     */
    public static MeetingServer start(int port) throws IOException, InterruptedException {
        return new MeetingServer(port);
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int signallingPort() {
        return signalling.getPort();
    }

    /** The candidate lines a joined member has sent, in order. */
    public List<String> candidates(String channelId, String senderId) {
        List<String> lines = new ArrayList<>();
        synchronized (signalling.members) {
            Member member = signalling.find(channelId, senderId);
            if (member != null) {
                for (JSONObject candidate : member.candidates) lines.add(candidate.optString("candidate"));
            }
        }
        return lines;
    }

    public void stop() throws InterruptedException {
        http.stop(0);
        signalling.stop();
    }

    private synchronized String newId(String prefix) {
        return prefix + (++lastId);
    }

    // ----------------------------------------------------------------- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        int code = 200;
        String body;
        try {
            if (auth == null || !auth.startsWith("Bearer ") || auth.trim().length() <= "Bearer".length()) {
                code = 401;
                body = error(code, "no token");
            } else {
                body = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                        form(readAll(exchange.getRequestBody()))).toString();
            }
        } catch (IllegalArgumentException | JSONException e) {
            code = 404;
            body = error(code, e.getMessage());
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized JSONObject route(String method, String path, Map<String, String> params) throws JSONException {
        boolean post = "POST".equals(method);
        if (post && path.equals("/v1/meetRooms/room")) {
            String channelId = newId("room");
            rooms.put(channelId, channel(channelId));
            return rooms.get(channelId);
        }
        if (post && path.startsWith("/v1/meetRooms/room/members/")) {
            return found(rooms.get(path.substring("/v1/meetRooms/room/members/".length())), "room");
        }
        if (post && path.equals("/v1/whiteboards")) {
            return createBoard(params);
        }
        Matcher m = BOARD.matcher(path);
        if (!m.matches()) throw new IllegalArgumentException("unknown path " + path);
        JSONObject board = found(boards.get(m.group(1)), "whiteboard");
        if (m.group(2) == null) return board;
        List<JSONObject> pages = children.get(board.getString("id"));
        if (m.group(3) == null) return entries(pages);
        JSONObject page = null;
        for (JSONObject p : pages) {
            if (p.getString("id").equals(m.group(3))) page = p;
        }
        found(page, "page");
        if (m.group(4) == null) return page;
        List<JSONObject> strokes = children.get(page.getString("id"));
        if (!post) return entries(strokes);
        JSONObject stroke = new JSONObject();
        for (String key : new String[]{"type", "text", "data"}) {
            stroke.put(key, params.get(key));
        }
        stroke.put("id", newId("stroke")).put("pageId", page.getString("id"));
        strokes.add(stroke);
        return stroke;
    }

    private JSONObject channel(String channelId) throws JSONException {
        return new JSONObject().put("channelId", channelId)
                .put("audioServerAddr", "127.0.0.1").put("audioServerPort", "5060")
                .put("audioServerPassword", UUID.randomUUID().toString())
                .put("stunServerAddr", "127.0.0.1").put("stunServerPort", "3478")
                .put("turnServerAddr", "127.0.0.1").put("turnServerPort", "3478")
                .put("turnServerUser", channelId).put("turnServerPassword", UUID.randomUUID().toString())
                .put("meetRouter", "ws://127.0.0.1:" + signallingPort());
    }

    /** One page, or one per element when data is a JSON array. */
    private JSONObject createBoard(Map<String, String> params) throws JSONException {
        JSONObject board = new JSONObject().put("id", newId("board"));
        for (String key : new String[]{"channelId", "master", "type", "tags", "data"}) {
            board.put(key, params.get(key));
        }
        List<String> pageData = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(params.get("data"));
            for (int i = 0; i < array.length(); i++) pageData.add(array.get(i).toString());
        } catch (JSONException | NullPointerException e) {
            pageData.add(params.get("data"));
        }
        List<JSONObject> pages = new ArrayList<>();
        for (int i = 0; i < pageData.size(); i++) {
            JSONObject page = new JSONObject().put("id", newId("page")).put("whiteBoardId", board.getString("id"))
                    .put("index", i).put("data", pageData.get(i));
            pages.add(page);
            children.put(page.getString("id"), new ArrayList<>());
        }
        boards.put(board.getString("id"), board);
        children.put(board.getString("id"), pages);
        return board;
    }

    private static JSONObject found(JSONObject value, String what) {
        if (value == null) throw new IllegalArgumentException("no such " + what);
        return value;
    }

    private static JSONObject entries(List<JSONObject> list) throws JSONException {
        return new JSONObject().put("entries", new JSONArray(list)).put("total_count", list.size());
    }

    private static String error(int status, String message) {
        try {
            return new JSONObject().put("status", String.valueOf(status)).put("message", message).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    private static Map<String, String> form(String body) {
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    // ----------------------------------------------------------- signalling

    private static class Member {
        final String channelId;
        final String senderId;
        final Set<String> opened = new HashSet<>();
        /** "Video" and "Screen" streams published with an offer */
        final Set<String> published = new HashSet<>();
        final List<JSONObject> candidates = new ArrayList<>();

        Member(String channelId, String senderId) {
            this.channelId = channelId;
            this.senderId = senderId;
        }
    }

    private class Signalling extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);
        final Map<WebSocket, Member> members = new HashMap<>();

        Signalling() {
            super(new InetSocketAddress("127.0.0.1", 0));
            setReuseAddr(true);
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
        }

        /** A dropped socket quits its channel. */
        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            synchronized (members) {
                Member member = members.remove(conn);
                if (member != null) {
                    try {
                        relay(member, new JSONObject().put("routetype", "groupchat").put("type", "quitChannel")
                                .put("channelId", member.channelId).put("senderId", member.senderId).toString());
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }

        @Override
        public void onMessage(WebSocket conn, String text) {
            synchronized (members) {
                try {
                    JSONObject message = new JSONObject(text);
                    String type = message.optString("type");
                    if (type.equals("joinChannel")) {
                        members.put(conn, new Member(message.optString("channelId"), message.optString("senderId")));
                        conn.send(memberStatus(members.get(conn)));
                    }
                    Member member = members.get(conn);
                    if (member == null) return;
                    if (type.startsWith("presenter") && !type.endsWith("IceCandidate")) {
                        member.published.add(type.substring("presenter".length()));
                        answer(conn, type, "senderId", member.senderId, message);
                    } else if (type.startsWith("viewer") && !type.endsWith("IceCandidate")) {
                        String otherId = message.optString("otheruserId");
                        Member other = find(member.channelId, otherId);
                        if (other != null && other.published.contains(type.substring("viewer".length()))) {
                            answer(conn, type, "otheruserId", otherId, message);
                        } else {
                            conn.send(new JSONObject().put("type", "error").toString());
                        }
                    } else if (type.endsWith("IceCandidate")) {
                        member.candidates.add(message.optJSONObject("iceCandidate"));
                    } else if (RELAYED.contains(type)) {
                        if (type.startsWith("open")) member.opened.add(type.substring(4));
                        if (type.startsWith("close")) member.opened.remove(type.substring(5));
                        relay(member, text);
                        if (type.equals("quitChannel")) members.remove(conn);
                    }
                } catch (JSONException e) {
                    conn.send("{\"type\":\"error\"}");
                }
            }
        }

        private Member find(String channelId, String senderId) {
            for (Member m : members.values()) {
                if (m.channelId.equals(channelId) && m.senderId.equals(senderId)) return m;
            }
            return null;
        }

        private String memberStatus(Member joiner) throws JSONException {
            JSONArray list = new JSONArray();
            for (Member m : members.values()) {
                if (m != joiner && m.channelId.equals(joiner.channelId)) {
                    list.put(new JSONObject().put("othermemberId", m.senderId)
                            .put("audioOpened", m.opened.contains("Audio"))
                            .put("videoOpened", m.opened.contains("Video"))
                            .put("screenOpened", m.opened.contains("Screen")));
                }
            }
            return new JSONObject().put("type", "MemberStatusNotify").put("channelId", joiner.channelId)
                    .put("members", list).toString();
        }

        private void relay(Member from, String text) {
            for (Map.Entry<WebSocket, Member> entry : members.entrySet()) {
                Member m = entry.getValue();
                if (m != from && m.channelId.equals(from.channelId) && entry.getKey().isOpen()) {
                    entry.getKey().send(text);
                }
            }
        }

        /**
         * Accepts each m-line of the offer with its direction reversed, then sends one loopback
         * candidate for the first m-line.
         */
        private void answer(WebSocket conn, String type, String idKey, String id, JSONObject offer) throws JSONException {
            StringBuilder sdp = new StringBuilder();
            String mid = null;
            for (String line : offer.optString("sessionbescription").split("\r\n")) {
                if (line.equals("a=sendonly")) line = "a=recvonly";
                else if (line.equals("a=recvonly")) line = "a=sendonly";
                else if (mid == null && line.startsWith("a=mid:")) mid = line.substring(6);
                sdp.append(line).append("\r\n");
            }
            conn.send(new JSONObject().put("type", type).put(idKey, id)
                    .put("sessionbescription", sdp.toString()).toString());
            JSONObject candidate = new JSONObject().put("sdpMid", mid).put("sdpMLineIndex", 0)
                    .put("candidate", "candidate:1 1 udp 2122260223 127.0.0.1 " + getPort() + " typ host");
            conn.send(new JSONObject().put("type", type + "IceCandidate").put(idKey, id)
                    .put("iceCandidate", candidate).toString());
        }
    }
}

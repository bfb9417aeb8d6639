/*
 * Shared helpers for the Robolectric tests. They start and stop a MeetingServer on loopback,
 * pointing the client configuration at it through system properties. They block until an
 * asynchronous result or event arrives, pumping the main looper between checks, and they record
 * what a Channel's listeners report. Result and Log are filled by callbacks and read by the test
 * thread through await, which polls every 20 ms for up to 15 seconds. Reflection helpers read
 * private Channel fields, while RawMember and offer let a test act as another client over the raw
 * signalling socket.
 */
package com.y2w.av;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.y2w.av.base.AVJson;
import com.y2w.av.base.HttpClient;
import com.y2w.av.base.Urls;
import com.y2w.av.lib.AVBack;
import com.y2w.av.lib.AVMember;
import com.y2w.av.lib.Channel;
import com.y2w.av.rtc.RtcClient;
import com.y2w.av.rtc.RtcClientFactory;
import com.y2w.av.util.AVHttpUtil;

import meetingserver.MeetingServer;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** The meeting server stand-in, waits, and listeners that log what a Channel reports. */
public final class TestSupport {
    /**
     * Null whenever no server is running; shared by every test in the JVM.
     */
    private static MeetingServer server;
    /**
     * 0 before the first start, which lets MeetingServer pick any free port; afterwards it holds
     * that port, and since stopServer leaves it set, a restart binds the same port.
     */
    private static int port;

    /** Starts the stand-in and points AVConfig at it; AVConfig must not be loaded before. */
    public static synchronized void startServer() throws Exception {
        // A second call while the server runs does nothing, so each test class can call this in
        // its setup.
        if (server != null) return;
        server = MeetingServer.start(port);
        port = server.httpPort();
        // Both the meeting and the whiteboard host and port go to the one HTTP server, which
        // serves both APIs.
        for (String key : new String[]{"av.host", "av.whiteboard.host"}) System.setProperty(key, "127.0.0.1");
        for (String key : new String[]{"av.port", "av.whiteboard.port"}) System.setProperty(key, String.valueOf(port));
    }

    public static MeetingServer server() {
        return server;
    }

    public static synchronized void stopServer() throws Exception {
        // Must follow a successful startServer; with no server running, server is null here.
        server.stop();
        server = null;
    }

    /** Waits, running the main looper, until done. */
    public static void await(String what, BooleanSupplier done) {
        // A 15-second deadline, checked before each poll, so a missing callback fails the test
        // instead of hanging it.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            // Runs whatever is queued on the Robolectric main looper, where callbacks posted to
            // the main thread would otherwise never run.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // At 20 ms per pass the loop polls roughly 750 times before the deadline.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static HttpClient client(String uid) {
        // Credentials follow a fixed pattern from the uid, e.g. "alice" gives name-alice,
        // avatar-alice and token-alice; RawMember relies on the same token-uid form.
        return new HttpClient(RuntimeEnvironment.getApplication(), uid, "name-" + uid, "avatar-" + uid, "token-" + uid);
    }

    /** One AVBack result. */
    public static class Result<T> implements AVBack.Result<T> {
        /**
         * volatile so that writes from whatever thread delivers the callback are seen by the
         * polling thread.
         */
        private volatile T value;
        private volatile Integer code;
        private volatile boolean done;

        @Override
        public void onSuccess(T data) {
            value = data;
            // done is written after value, so a reader that sees done also sees value.
            done = true;
        }

        @Override
        public void onError(Integer code) {
            this.code = code;
            done = true;
        }

        public T value() {
            await("a result", () -> done);
            // A result that ended in onError fails the test here, carrying the code.
            if (code != null) throw new AssertionError("error " + code);
            return value;
        }

        public Integer error() {
            // Gives null when the call succeeded.
            await("a result", () -> done);
            return code;
        }
    }

    /** What the listeners of a channel reported, e.g. "join bob", "video.open alice track". */
    public static class Log extends CopyOnWriteArrayList<String> {
        public final Map<String, AVMember> members = new ConcurrentHashMap<>();

        void add(String event, AVMember member, Object track) {
            // E.g. event "video.open" for uid alice with a track gives "video.open alice track";
            // without a track it gives "join bob".
            String entry = event + " " + member.getUid() + (track != null ? " track" : "");
            // Keyed by the full entry, so a repeated entry replaces the stored member.
            members.put(entry, member);
            add(entry);
        }

        public AVMember await(String entry) {
            // Returns the member stored for the entry; error entries are added through the plain
            // list add and so give null.
            TestSupport.await(entry, () -> contains(entry));
            return members.get(entry);
        }
    }

    public static Log listen(Channel channel) {
        final Log log = new Log();
        // Every listener only appends to the log, so the tests can wait on the string form of any
        // event.
        channel.setOnMembersChangedListener(new Channel.OnMembersChangedListener() {
            public void onJoin(AVMember m) { log.add("join", m, null); }
            public void onLeave(AVMember m) { log.add("leave", m, null); }
        });
        channel.setOnVideoListener(new Channel.OnVideoListener() {
            public void onOpen(AVMember m) { log.add("video.open", m, m.getVideoTrack()); }
            public void onClose(AVMember m) { log.add("video.close", m, m.getVideoTrack()); }
            // Error events carry only the code, e.g. "video.error 3", and store no member.
            public void onError(int code) { log.add("video.error " + code); }
        });
        channel.setOnAudioListener(new Channel.OnAudioListener() {
            public void onOpen(AVMember m) { log.add("audio.open", m, null); }
            public void onClose(AVMember m) { log.add("audio.close", m, null); }
            public void OnMute(AVMember m) { log.add("audio.mute", m, null); }
            public void onError(int code) { log.add("audio.error " + code); }
        });
        channel.setOnScreenListener(new Channel.OnScreenListener() {
            public void onOpen(AVMember m) { log.add("screen.open", m, m.getScreenTrack()); }
            public void onClose(AVMember m) { log.add("screen.close", m, m.getScreenTrack()); }
            public void onError(int code) { log.add("screen.error " + code); }
        });
        channel.setOnWhiteBoardListener(new Channel.OnWhiteBoardListener() {
            public void onOpen(AVMember m) { log.add("wb.open", m, null); }
            public void onClose(AVMember m) { log.add("wb.close", m, null); }
            public void onError(int code) { log.add("wb.error " + code); }
        });
        return log;
    }

    /** The connection that sends the channel's own media. */
    public static RtcClient ownClient(Channel channel) throws Exception {
        // The explicit type argument lets the for-each loop take the reflected list; this fails
        // with NoSuchFieldException if either private field is renamed.
        for (RtcClientFactory factory : TestSupport.<List<RtcClientFactory>>field(field(channel, "rtcClientManage"), "rtcClientFactorylist")) {
            // Picks the factory for the channel's own user that already has a client; gives null
            // when none does yet.
            if (factory.getUserId().equals(channel.getUserId()) && factory.getRtcclient() != null) return factory.getRtcclient();
        }
        return null;
    }

    /** The tag types of the channel's retry records for uid. */
    public static Set<String> retries(Channel channel, String uid) throws Exception {
        Set<String> tags = new HashSet<>();
        // Holds the channel's monitor while reading the list, so code that synchronizes on the
        // same channel cannot change it in mid-walk.
        synchronized (channel) {
            List<?> recs = field(channel, "videoRecList");
            // A list that is still null reads as no retries.
            for (Object rec : recs != null ? recs : List.of()) {
                if (uid.equals(field(rec, "userId"))) tags.add(field(rec, "tagType"));
            }
        }
        return tags;
    }

    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class, not its superclasses; a wrong cast
        // target surfaces as ClassCastException at the caller's assignment.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    /** A member that speaks the signalling protocol directly, as another app would. */
    public static class RawMember extends WebSocketClient {
        public final List<AVJson> received = new CopyOnWriteArrayList<>();

        /**
         * Joins over HTTP with the uid's token, then connects to the signalling address from the
         * response's meetRouter; the call sits inside super(...) because that must be the
         * constructor's first statement. connectBlocking returns only once the socket has opened
         * or failed.
         */
        public RawMember(String channelId, String uid) throws Exception {
            super(new URI(new AVJson(AVHttpUtil.post("token-" + uid, Urls.Av_Meeting_Join + channelId,
                    new HashMap<String, String>())).getStr("meetRouter")));
            connectBlocking();
        }

        @Override public void onOpen(ServerHandshake handshake) { }
        /**
         * Each message is parsed into AVJson; text that is not JSON becomes one whose reads give
         * the defaults.
         */
        @Override public void onMessage(String message) { received.add(new AVJson(message)); }
        @Override public void onClose(int code, String reason, boolean remote) { }
        @Override public void onError(Exception ex) { }

        /**
         * Nothing is removed from received, so awaiting the same type twice gives the same first
         * matching message.
         */
        public AVJson await(String type) {
            TestSupport.await(type, () -> received.stream().anyMatch(m -> type.equals(m.getStr("type"))));
            return received.stream().filter(m -> type.equals(m.getStr("type"))).findFirst().get();
        }
    }

    /** An offer of one m-line, as another client's WebRTC would make it. */
    public static String offer(String kind, String direction) {
        // E.g. offer("video", "sendonly") gives a single video m-line with a=mid:video, a=sendonly
        // and a VP8 rtpmap; MeetingServer's answer swaps sendonly and recvonly and uses that mid
        // for its candidate.
        return "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=" + kind + " 9 UDP/TLS/RTP/SAVPF 100\r\n"
                + "a=mid:" + kind + "\r\na=" + direction + "\r\na=rtpmap:100 VP8/90000\r\n";
    }
}

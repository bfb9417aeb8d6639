package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.y2w.av.base.HttpClient;
import com.y2w.av.lib.AVBack;
import com.y2w.av.lib.AVMember;
import com.y2w.av.lib.Channel;
import com.y2w.av.wblib.ui.WhiteBoardView;

import meetingserver.MeetingServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * How an app uses the library: alice creates a meeting, bob joins it, alice opens her video and a
 * whiteboard and draws a stroke, then both leave. Runs under Robolectric against the meeting
 * server stand-in: mvn -q -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeetingExample {
    private final List<String> seen = new CopyOnWriteArrayList<>();
    private volatile Channel channel;
    private volatile WhiteBoardView aliceBoard;
    private volatile WhiteBoardView bobBoard;

    @Test
    public void meeting() throws Exception {
        MeetingServer server = MeetingServer.start(0);
        System.setProperty("av.host", "127.0.0.1");
        System.setProperty("av.whiteboard.host", "127.0.0.1");
        System.setProperty("av.port", String.valueOf(server.httpPort()));
        System.setProperty("av.whiteboard.port", String.valueOf(server.httpPort()));
        Camera.CameraInfo frontCamera = new Camera.CameraInfo();
        frontCamera.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, frontCamera);

        Channel alice = open("alice", null);
        Channel bob = open("bob", alice.getChannelId());
        alice.join();
        bob.join();
        waitFor("bob   onJoin alice");
        waitFor("alice onJoin bob");
        alice.openVideo();
        waitFor("bob   video onOpen alice");
        alice.openWhiteBoard();
        waitFor("bob   whiteboard onOpen alice");

        long t = SystemClock.uptimeMillis();
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 20}, {MotionEvent.ACTION_MOVE, 60}, {MotionEvent.ACTION_UP, 100}}) {
            aliceBoard.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], e[1], e[1], 0));
        }
        bobBoard.layout(0, 0, 120, 120);
        Bitmap bitmap = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 500 && bitmap.getPixel(60, 60) == 0; i++) {
            idle();
            bobBoard.draw(new Canvas(bitmap));
        }
        System.out.println("bob's whiteboard shows alice's stroke: " + (bitmap.getPixel(60, 60) != 0));

        bob.leave();
        waitFor("alice onLeave bob");
        alice.leave();
        server.stop();
    }

    private Channel open(final String uid, String roomId) {
        Application app = RuntimeEnvironment.getApplication();
        HttpClient client = new HttpClient(app, uid, uid, "", "token-" + uid);
        channel = null;
        AVBack.Result<Channel> result = new AVBack.Result<Channel>() {
            public void onSuccess(Channel data) {
                System.out.println(uid + " is in meeting " + data.getChannelId());
                channel = data;
            }

            public void onError(Integer code) {
                System.out.println(uid + " got error " + code);
            }
        };
        if (roomId == null) client.meetingCreate(result);
        else client.meetingJoin(roomId, result);
        for (int i = 0; i < 500 && channel == null; i++) idle();
        listen(uid, channel);
        return channel;
    }

    private void listen(final String uid, Channel channel) {
        final String who = String.format("%-6s", uid);
        channel.setOnMembersChangedListener(new Channel.OnMembersChangedListener() {
            public void onJoin(AVMember m) { print(who + "onJoin " + m.getUid()); }
            public void onLeave(AVMember m) { print(who + "onLeave " + m.getUid()); }
        });
        channel.setOnVideoListener(new Channel.OnVideoListener() {
            public void onOpen(AVMember m) { print(who + "video onOpen " + m.getUid() + ", track: " + (m.getVideoTrack() != null ? "yes" : "no")); }
            public void onClose(AVMember m) { print(who + "video onClose " + m.getUid()); }
            public void onError(int code) { print(who + "video onError " + code); }
        });
        channel.setOnWhiteBoardListener(new Channel.OnWhiteBoardListener() {
            public void onOpen(AVMember m) {
                if (uid.equals("alice")) aliceBoard = m.getWhiteBoardView();
                else bobBoard = m.getWhiteBoardView();
                print(who + "whiteboard onOpen " + m.getUid() + ", page: " + m.getWhiteBoardView().getCurPageId());
            }
            public void onClose(AVMember m) { print(who + "whiteboard onClose " + m.getUid()); }
            public void onError(int code) { print(who + "whiteboard onError " + code); }
        });
    }

    private void print(String line) {
        System.out.println(line);
        seen.add(line);
    }

    /** Waits until a line that starts so is printed. */
    private void waitFor(String start) {
        for (int i = 0; i < 500 && seen.stream().noneMatch(line -> line.startsWith(start)); i++) idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

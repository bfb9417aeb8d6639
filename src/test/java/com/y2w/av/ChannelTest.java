package com.y2w.av;

import static com.y2w.av.TestSupport.await;
import static com.y2w.av.TestSupport.client;
import static com.y2w.av.TestSupport.offer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.y2w.av.base.AVJson;
import com.y2w.av.lib.Channel;
import com.y2w.av.model.WSCrypto;
import com.y2w.av.model.WhiteBoardPage;
import com.y2w.av.rtc.LooperExecutor;
import com.y2w.av.wblib.common.WhiteBoardHttp;
import com.y2w.av.wblib.ui.WhiteBoardView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;

import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

/** Two members, alice (who created the meeting) and bob (who joined it), both joined. */
@RunWith(RobolectricTestRunner.class)
public class ChannelTest {
    private Channel alice;
    private Channel bob;
    private TestSupport.Log aliceLog;
    private TestSupport.Log bobLog;

    @BeforeClass
    public static void server() throws Exception {
        TestSupport.startServer();
    }

    @Before
    public void meet() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        TestSupport.Result<Channel> created = new TestSupport.Result<>();
        client("alice").meetingCreate(created);
        alice = created.value();
        TestSupport.Result<Channel> joined = new TestSupport.Result<>();
        client("bob").meetingJoin(alice.getChannelId(), joined);
        bob = joined.value();
        aliceLog = TestSupport.listen(alice);
        bobLog = TestSupport.listen(bob);
        alice.join();
        bob.join();
        aliceLog.await("join bob");
        bobLog.await("join alice");
    }

    @After
    public void leave() {
        alice.leave();
        bob.leave();
    }

    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    private static MediaStream ownStream(Channel channel) throws Exception {
        await("own connection", () -> {
            try {
                return TestSupport.ownClient(channel) != null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        return TestSupport.field(TestSupport.ownClient(channel), "mediaStream");
    }

    @Test
    public void membersJoinFromStatusAndLeave() throws Exception {
        TestSupport.RawMember dave = new TestSupport.RawMember(alice.getChannelId(), "dave");
        dave.send(WSCrypto.avCmd("groupchat", "joinChannel", alice.getChannelId(), "dave", "Dave", ""));
        aliceLog.await("join dave");
        TestSupport.Result<Channel> joined = new TestSupport.Result<>();
        client("carol").meetingJoin(alice.getChannelId(), joined);
        Channel carol = joined.value();
        TestSupport.Log carolLog = TestSupport.listen(carol);
        carol.join();
        carolLog.await("join alice");
        carolLog.await("join bob");
        aliceLog.await("join carol");

        CountDownLatch busy = new CountDownLatch(1);
        TestSupport.<LooperExecutor>field(carol, "looperExecutor").execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        new Timer(true).schedule(new TimerTask() {
            public void run() {
                busy.countDown();
            }
        }, 300);
        carol.leave();
        aliceLog.await("leave carol");
        bobLog.await("leave carol");
        assertEquals("the quit message itself", "name-carol", dave.await("quitChannel").getStr("senderName"));
        dave.closeBlocking();
    }

    @Test
    public void videoIsSentViewedAndClosed() throws Exception {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        alice.openVideo();
        assertNotNull(aliceLog.await("video.open alice track").getVideoTrack());
        assertNotNull(bobLog.await("video.open alice track").getVideoTrack());
        PeerConnection own = TestSupport.field(TestSupport.ownClient(alice), "peerConnection");
        assertFalse("the local description is the offer sent, VP9 preferred",
                own.getLocalDescription().description.contains("VP8/90000"));
        List<String> candidates = TestSupport.server().candidates(alice.getChannelId(), "alice");
        assertFalse(candidates.isEmpty());
        for (String line : candidates) {
            assertTrue(line, line.startsWith("candidate:"));
        }

        alice.closeVideo();
        bobLog.await("video.close alice");
        await("the closed connections' timer threads to end", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> !before.contains(t) && !t.isDaemon() && t.getName().startsWith("Timer-")));
    }

    @Test
    public void aClosedOrLeftMembersConnectionIsNotRetried() throws Exception {
        TestSupport.RawMember carol = new TestSupport.RawMember(alice.getChannelId(), "carol");
        String channelId = alice.getChannelId();
        carol.send(WSCrypto.avCmd("groupchat", "joinChannel", channelId, "carol", "Carol", ""));
        carol.send(WSCrypto.avCmd("groupchat", "openVideo", channelId, "carol", "Carol", ""));
        carol.send(WSCrypto.avCmd("groupchat", "openScreen", channelId, "carol", "Carol", ""));
        await("bob's retries for carol", () -> {
            try {
                return TestSupport.retries(bob, "carol").size() == 2;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        carol.send(WSCrypto.avCmd("groupchat", "closeVideo", channelId, "carol", "Carol", ""));
        bobLog.await("video.close carol");
        assertEquals(Set.of("screen"), TestSupport.retries(bob, "carol"));
        carol.closeBlocking();
        bobLog.await("leave carol");
        assertEquals(Set.of(), TestSupport.retries(bob, "carol"));
    }

    @Test
    public void videoWithAudioAndAudioOnlyPublishTheirTracks() throws Exception {
        alice.openVideo2Audio();
        aliceLog.await("video.open alice track");
        MediaStream aliceStream = ownStream(alice);
        assertEquals(1, aliceStream.videoTracks.size());
        assertEquals(1, aliceStream.audioTracks.size());

        bob.openonlyAudio();
        MediaStream bobStream = ownStream(bob);
        await("bob's audio track", () -> bobStream.audioTracks.size() == 1);
        assertEquals(0, bobStream.videoTracks.size());
        bob.removeAudioTrack();
        await("bob's audio track removed", () -> bobStream.audioTracks.isEmpty());
    }

    @Test
    public void audioOpensAndCloses() {
        alice.openAudio();
        bobLog.await("audio.open alice");
        alice.closeAudio();
        bobLog.await("audio.close alice");
    }

    @Test
    public void screenShareOpensAndClosesAloneWhileCameraStays() throws Exception {
        TestSupport.RawMember carol = new TestSupport.RawMember(alice.getChannelId(), "carol");
        String channelId = alice.getChannelId();
        carol.send(WSCrypto.avCmd("groupchat", "joinChannel", channelId, "carol", "Carol", ""));
        carol.send(WSCrypto.avVideoCmd("groupchat", "presenterVideo", channelId, "carol", offer("video", "sendonly"), "t"));
        carol.send(WSCrypto.avVideoCmd("groupchat", "presenterScreen", channelId, "carol", offer("video", "sendonly"), "t"));
        assertTrue(carol.await("presenterScreen").getStr("sessionbescription").contains("a=recvonly"));
        carol.send(WSCrypto.avCmd("groupchat", "openVideo", channelId, "carol", "Carol", ""));
        carol.send(WSCrypto.avCmd("groupchat", "openScreen", channelId, "carol", "Carol", ""));
        assertNotNull(bobLog.await("video.open carol track").getVideoTrack());
        assertNotNull(bobLog.await("screen.open carol track").getScreenTrack());

        carol.send(WSCrypto.avCmd("groupchat", "closeScreen", channelId, "carol", "Carol", ""));
        bobLog.await("screen.close carol");
        assertFalse(bobLog.toString(), bobLog.contains("video.close carol"));
        carol.closeBlocking();
    }

    @Test
    public void deviceControlsActOnTheOwnConnection() throws Exception {
        AudioManager audioManager = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        alice.setSpeaker(true);
        assertTrue(alice.isSpeaker() && audioManager.isSpeakerphoneOn());
        alice.setSpeaker(false);
        assertFalse(alice.isSpeaker() || audioManager.isSpeakerphoneOn());
        alice.setMute(true);
        assertTrue(alice.isMute() && audioManager.isMicrophoneMute());

        addCamera(1, Camera.CameraInfo.CAMERA_FACING_BACK);
        alice.openVideo();
        aliceLog.await("video.open alice track");
        MediaStream stream = ownStream(alice);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        alice.switchCamera();
        await("the back camera", () -> ShadowCamera.getLastOpenedCameraId() == 1);

        alice.removeVideoTrack();
        alice.removeAudioTrack();
        await("no tracks", () -> stream.videoTracks.isEmpty() && stream.audioTracks.isEmpty());
        alice.addVideoTrack();
        alice.addAudioTrack();
        await("both tracks", () -> stream.videoTracks.size() == 1 && stream.audioTracks.size() == 1);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void whiteBoardStrokeReachesTheOtherMember() {
        alice.openWhiteBoard();
        WhiteBoardView aliceView = aliceLog.await("wb.open alice").getWhiteBoardView();
        WhiteBoardView bobView = bobLog.await("wb.open alice").getWhiteBoardView();
        assertFalse(aliceView.getCurPageId().isEmpty());
        assertEquals(aliceView.getCurPageId(), bobView.getCurPageId());

        long t = SystemClock.uptimeMillis();
        aliceView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        aliceView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 100, 0));
        aliceView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 150, 150, 0));

        bobView.layout(0, 0, 200, 200);
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        await("bob's view to draw the stroke", () -> {
            bitmap.eraseColor(Color.TRANSPARENT);
            bobView.draw(new Canvas(bitmap));
            return bitmap.getPixel(100, 100) == Color.parseColor("#d81b60");
        });
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(150, 50));

        alice.closeWhiteBoard(aliceView.getWhiteBoardId());
        bobLog.await("wb.close alice");
    }

    @Test
    public void pageTurnShowsThatPageAndFailedCreateReportsItsCode() throws Exception {
        alice.openWhiteBoard("normal", "", "[\"one\",\"two\"]");
        WhiteBoardView bobView = bobLog.await("wb.open alice").getWhiteBoardView();
        String boardId = bobView.getWhiteBoardId();
        TestSupport.Result<List<WhiteBoardPage>> pages = new TestSupport.Result<>();
        new WhiteBoardHttp(RuntimeEnvironment.getApplication(), "bob", "", "", "token-bob").whiteBoardPagesGet(boardId, pages);

        TestSupport.RawMember carol = new TestSupport.RawMember(alice.getChannelId(), "carol");
        carol.send(WSCrypto.avCmd("groupchat", "joinChannel", alice.getChannelId(), "carol", "Carol", ""));
        carol.send(WSCrypto.whiteBoardPageTurn(alice.getChannelId(), "1", boardId));
        String second = pages.value().get(1).getId();
        await("bob's view on page 2", () -> second.equals(bobView.getCurPageId()));
        carol.closeBlocking();

        alice.openWhiteBoard("", "", "");
        aliceLog.await("wb.error 103");
    }
}

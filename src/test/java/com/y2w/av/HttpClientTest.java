/*
 * Drives HttpClient and WhiteBoardHttp end to end against the MeetingServer that TestSupport runs
 * on 127.0.0.1. The tests cover creating and joining a meeting, a join seen by another member's
 * listeners, the whiteboard calls, and the error codes the clients report. Every call is
 * asynchronous: it takes a TestSupport.Result, and the test blocks in value() or error(), which
 * run the main looper until a callback arrives. One server serves the whole class, so ids are
 * always read from responses and never assumed.
 */
package com.y2w.av;

import static com.y2w.av.TestSupport.client;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.y2w.av.base.AVJson;
import com.y2w.av.base.HttpClient;
import com.y2w.av.lib.Channel;
import com.y2w.av.model.WhiteBoard;
import com.y2w.av.model.WhiteBoardPage;
import com.y2w.av.model.WhiteBoardStroke;
import com.y2w.av.wblib.bean.StrokeData;
import com.y2w.av.wblib.bean.StrokePoint;
import com.y2w.av.wblib.common.WhiteBoardHttp;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {

    /**
     * Runs once for the class; startServer returns at once if a server is already up, and it sets
     * the host and port system properties the client configuration reads.
     */
    @BeforeClass
    public static void server() throws Exception {
        TestSupport.startServer();
    }

    @Test
    public void createAndJoinAMeeting() {
        TestSupport.Result<Channel> created = new TestSupport.Result<>();
        client("alice").meetingCreate(created);
        // value() fails the test with the error code if the call reported an error.
        Channel alice = created.value();
        TestSupport.Result<Channel> joined = new TestSupport.Result<>();
        // bob joins the room alice created, by its id.
        client("bob").meetingJoin(alice.getChannelId(), joined);
        Channel bob = joined.value();
        assertFalse(alice.getChannelId().isEmpty());
        assertEquals(alice.getChannelId(), bob.getChannelId());

        // The listeners are set before either join, so alice's log can capture bob's arrival.
        TestSupport.Log aliceLog = TestSupport.listen(alice);
        alice.join();
        bob.join();
        // Waits until alice's members listener reports bob; a log entry is the event name followed
        // by the uid.
        aliceLog.await("join bob");
        alice.leave();
        bob.leave();

        TestSupport.Result<Channel> unknown = new TestSupport.Result<>();
        client("bob").meetingJoin("no-such-room", unknown);
        // An unknown room id makes the server answer 404, which the client reports as 131.
        assertEquals(Integer.valueOf(131), unknown.error());
    }

    @Test
    public void whiteBoardCalls() {
        // The arguments follow the same uid, name, avatar, token order as TestSupport.client; here
        // the avatar is empty.
        WhiteBoardHttp http = new WhiteBoardHttp(RuntimeEnvironment.getApplication(), "alice", "Alice", "", "token-alice");
        TestSupport.Result<WhiteBoard> created = new TestSupport.Result<>();
        // data is a JSON array of two strings, so the server makes one page per element, and the
        // page list below has two entries.
        http.whiteBoardCreate("room1", "normal", "math", "[\"a\",\"b\"]", created);
        String boardId = created.value().getId();
        assertEquals("alice", created.value().getSendId());

        TestSupport.Result<WhiteBoard> got = new TestSupport.Result<>();
        http.whiteBoardGet(boardId, got);
        assertEquals("math", got.value().getTags());

        TestSupport.Result<List<WhiteBoardPage>> pages = new TestSupport.Result<>();
        http.whiteBoardPagesGet(boardId, pages);
        assertEquals(2, pages.value().size());
        String pageId = pages.value().get(1).getId();
        TestSupport.Result<WhiteBoardPage> page = new TestSupport.Result<>();
        // HttpClient's page call must return the same page that WhiteBoardHttp listed.
        client("alice").whiteBoardGetPage(boardId, pageId, page);
        assertEquals(pageId, page.value().getId());

        StrokePoint point = new StrokePoint();
        point.setPx(5);
        point.setPy(7);
        StrokeData.StrokeAttri attri = new StrokeData.StrokeAttri();
        attri.setColor("#00ff00");
        StrokeData stroke = new StrokeData();
        stroke.setWhiteBoardId(boardId);
        stroke.setPageId(pageId);
        stroke.setStrokeType("line");
        stroke.setStroke_attri(attri);
        // A single point at (5, 7).
        stroke.setPoints(Collections.singletonList(point));
        TestSupport.Result<WhiteBoardStroke> sent = new TestSupport.Result<>();
        http.whiteBoardPageStrokeSend(stroke, sent);
        assertNotNull(sent.value().getId());

        TestSupport.Result<List<WhiteBoardStroke>> strokes = new TestSupport.Result<>();
        http.whiteBoardPageStrokesGet(boardId, pageId, strokes);
        // A new page starts with an empty stroke list, so the stroke just sent is first.
        assertEquals(sent.value().getId(), strokes.value().get(0).getId());
        // The stored data field holds the encoded stroke text, which parses back as StrokeData.
        StrokeData back = StrokeData.parse(new AVJson(strokes.value().get(0).getData()));
        assertEquals("#00ff00", back.getStroke_attri().getColor());
        // px 5 comes back as 10, the same doubling that the codec round trip shows.
        assertEquals(10f, back.getPoints().get(0).getPx(), 0);
    }

    @Test
    public void errorCodes() throws Exception {
        TestSupport.Result<Channel> noToken = new TestSupport.Result<>();
        new HttpClient(RuntimeEnvironment.getApplication(), "alice", "", "", "").meetingCreate(noToken);
        // An empty token ends in 103.
        assertEquals(Integer.valueOf(103), noToken.error());
        TestSupport.Result<WhiteBoard> noId = new TestSupport.Result<>();
        client("alice").whiteBoardGet("", noId);
        // An empty board id ends in 103 too.
        assertEquals(Integer.valueOf(103), noId.error());

        TestSupport.Result<WhiteBoard> unknown = new TestSupport.Result<>();
        client("alice").whiteBoardGet("no-such-board", unknown);
        // An unknown board gives 131, as an unknown room does.
        assertEquals(Integer.valueOf(131), unknown.error());

        // With the server stopped, nothing listens on the configured port, so the next call fails
        // with 101.
        TestSupport.stopServer();
        try {
            TestSupport.Result<Channel> unreachable = new TestSupport.Result<>();
            client("alice").meetingCreate(unreachable);
            assertEquals(Integer.valueOf(101), unreachable.error());
        } finally {
            // Restarted in finally so later tests still find a server; startServer reuses the
            // saved port, so the system properties still point at it.
            TestSupport.startServer();
        }
    }
}

/*
 * Checks three codecs without a server, each by building input by hand and comparing the fields
 * read back. The first test covers how AVJson reads nested text, missing keys and malformed input.
 * The second round-trips a whiteboard stroke through StrokeCrypto.buildStroke and
 * StrokeData.parse. The third round-trips a signalling command through WSCrypto.avCmd and
 * AVCmd.parse.
 */
package com.y2w.av;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.y2w.av.base.AVJson;
import com.y2w.av.model.WSCrypto;
import com.y2w.av.wblib.bean.StrokeData;
import com.y2w.av.wblib.bean.StrokePoint;
import com.y2w.av.wblib.common.StrokeCrypto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CodecTest {

    @Test
    public void avJsonReadsTheShapesTheCodeReads() {
        // The attri value is a JSON object written as a quoted string, and pageIndex is the string
        // "2"; the asserts below show that get and getInt read through both.
        AVJson json = new AVJson("{\"ice\":{\"sdpMLineIndex\":1},\"attri\":\"{\\\"width\\\":3}\","
                + "\"track\":[{\"x\":1}],\"pageIndex\":\"2\",\"on\":true,\"list\":[{\"id\":\"a\"},{\"id\":\"b\"}]}");
        assertEquals(1, json.get("ice").getInt("sdpMLineIndex"));
        assertEquals(3, json.get("attri").getInt("width"));
        // getStr on an array field gives the array's compact JSON text, not an empty string.
        assertEquals("[{\"x\":1}]", json.getStr("track"));
        assertEquals(2, json.getInt("pageIndex"));
        assertTrue(json.getBool("on"));
        // getList gives the elements in order as AVJson, so index 1 is the object with id "b".
        assertEquals("b", json.getList("list").get(1).getStr("id"));

        // Missing keys read as defaults rather than throwing: "" for strings, 0 for ints, an empty
        // list, and from get an empty object whose own reads also default.
        assertEquals("", json.getStr("missing"));
        assertEquals(0, json.getInt("missing"));
        assertTrue(json.getList("missing").isEmpty());
        assertEquals("", json.get("missing").getStr("id"));
        // Empty, non-JSON and null input all construct without throwing, and every read then gives
        // the default.
        for (String bad : new String[]{"", "not json", null}) {
            assertEquals("", new AVJson(bad).getStr("type"));
        }
    }

    @Test
    public void strokeRoundTripKeepsAttributesAndDoublesPoints() {
        StrokeData.StrokeAttri attri = new StrokeData.StrokeAttri();
        attri.setWidth(4);
        attri.setColor("#ff0000");
        attri.setJoinstyle("round");
        attri.setCapstyle("square");
        List<StrokePoint> points = new ArrayList<>();
        // 1.5 and 20.25 are exact binary floats, and so are their doubles, so the zero deltas
        // below are sound.
        for (float[] xy : new float[][]{{1.5f, 2}, {10, 20.25f}}) {
            StrokePoint p = new StrokePoint();
            p.setPx(xy[0]);
            p.setPy(xy[1]);
            points.add(p);
        }
        StrokeData stroke = new StrokeData();
        stroke.setPageId("page1");
        stroke.setWhiteBoardId("board1");
        stroke.setStrokeType("line");
        stroke.setStroke_attri(attri);
        stroke.setPoints(points);
        stroke.setMaxWidth(10);

        // The stroke goes through its JSON text, so both the writer and the AVJson-based parser
        // are exercised.
        StrokeData back = StrokeData.parse(new AVJson(StrokeCrypto.buildStroke(stroke).toString()));

        assertEquals("page1", back.getPageId());
        assertEquals("board1", back.getWhiteBoardId());
        assertEquals("line", back.getStrokeType());
        assertEquals(10, back.getMaxWidth());
        assertEquals(4, back.getStroke_attri().getWidth());
        assertEquals("#ff0000", back.getStroke_attri().getColor());
        assertEquals("round", back.getStroke_attri().getJoinstyle());
        assertEquals("square", back.getStroke_attri().getCapstyle());
        assertEquals(2, back.getPoints().size());
        // Coordinates come back doubled: px 1.5 reads as 3 and py 20.25 as 40.5, while maxWidth,
        // width and the string attributes come back unchanged.
        assertEquals(3f, back.getPoints().get(0).getPx(), 0);
        assertEquals(40.5f, back.getPoints().get(1).getPy(), 0);
    }

    @Test
    public void avCmdParsesBackAndLeavesNullsOut() {
        // The last argument, the avatar, is null.
        WSCrypto.AVCmd cmd = WSCrypto.AVCmd.parse(new AVJson(WSCrypto.avCmd("groupchat", "joinChannel",
                "room1", "alice", "Alice", null)));
        assertEquals("groupchat", cmd.getRouteType());
        assertEquals("joinChannel", cmd.getType());
        assertEquals("room1", cmd.getChannelId());
        assertEquals("alice", cmd.getSenderId());
        assertEquals("Alice", cmd.getName());
        // A null avatar parses back as an empty string,
        assertEquals("", cmd.getAvatar());
        // because the senderAvatarUrl key is left out of the command text altogether rather than
        // written as null.
        assertFalse(WSCrypto.avCmd("groupchat", "joinChannel", "room1", "alice", "Alice", null).contains("senderAvatarUrl"));
    }
}

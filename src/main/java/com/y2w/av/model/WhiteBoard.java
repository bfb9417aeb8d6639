package com.y2w.av.model;

import com.y2w.av.base.AVJson;

/**
 * A whiteboard as the server keeps it. sendId is the member who opened it: the master for a
 * board read from the server, the sender of startwhiteboard once Channel sets it.
 */
public class WhiteBoard {
    private String id;
    private String tags;
    private String sendId;

    public static WhiteBoard parse(AVJson json) {
        WhiteBoard whiteBoard = new WhiteBoard();
        whiteBoard.id = json.getStr("id");
        whiteBoard.tags = json.getStr("tags");
        whiteBoard.sendId = json.getStr("master");
        return whiteBoard;
    }

    public String getId() {
        return id;
    }

    public String getTags() {
        return tags;
    }

    public String getSendId() {
        return sendId;
    }

    public void setSendId(String sendId) {
        this.sendId = sendId;
    }
}

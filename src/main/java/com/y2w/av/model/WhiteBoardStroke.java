package com.y2w.av.model;

import com.y2w.av.base.AVJson;

/**
 * One stroke as the server keeps it; data is the JSON text from StrokeCrypto.buildStroke, which
 * StrokeData.parse reads back.
 */
public class WhiteBoardStroke {
    private String id;
    private String pageId;
    private String data;

    /**
     * @param total the stroke count of the list this stroke came in, -1 for a single stroke
     */
    public static WhiteBoardStroke parse(AVJson json, int total) {
        WhiteBoardStroke stroke = new WhiteBoardStroke();
        stroke.id = json.getStr("id");
        stroke.pageId = json.getStr("pageId");
        stroke.data = json.getStr("data");
        return stroke;
    }

    public String getId() {
        return id;
    }

    public String getPageId() {
        return pageId;
    }

    public String getData() {
        return data;
    }
}

package com.y2w.av.model;

import com.y2w.av.base.AVJson;

/**
 * One page of a whiteboard.
 */
public class WhiteBoardPage {
    private String id;

    /**
     * @param total the page count of the list this page came in, -1 for a single page
     */
    public static WhiteBoardPage parse(AVJson json, int total) {
        WhiteBoardPage page = new WhiteBoardPage();
        page.id = json.getStr("id");
        return page;
    }

    public String getId() {
        return id;
    }
}

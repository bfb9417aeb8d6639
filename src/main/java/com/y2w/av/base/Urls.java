/*
 * Endpoint strings that HttpClient joins with ids. Meeting paths start from AVConfig.Host_Port and
 * whiteboard paths from Host_Port_WhiteBoard, both fixed when the class loads.
 */
package com.y2w.av.base;

import java.io.Serializable;

public class Urls implements Serializable {
    public static final String HOST_PORT = AVConfig.Host_Port;
    public static final String HOST_PORT_WHITEBOARD = AVConfig.Host_Port_WhiteBoard;
    public static final String Av_Meeting_Create = HOST_PORT + "/v1/meetRooms/room";
    public static final String Av_Meeting_Join = HOST_PORT + "/v1/meetRooms/room/members/";
    public static final String Wb_WhiteBoard_Create = HOST_PORT_WHITEBOARD + "/v1/whiteboards";
    /**
     * The Get, Pages_Get, Page_Get and Page_Strokes_Get prefixes are equal; the _Middle and _Last
     * parts complete each path after the ids.
     */
    public static final String Wb_WhiteBoard_Get = HOST_PORT_WHITEBOARD + "/v1/whiteboards/";
    public static final String Wb_WhiteBoard_Pages_Get = HOST_PORT_WHITEBOARD + "/v1/whiteboards/";
    public static final String Wb_WhiteBoard_Pages_Get_Last = "/pages";
    public static final String Wb_WhiteBoard_Page_Get = HOST_PORT_WHITEBOARD + "/v1/whiteboards/";
    public static final String Wb_WhiteBoard_Page_Get_Last =  "/pages/";
    public static final String Wb_WhiteBoard_Page_Strokes_Get = HOST_PORT_WHITEBOARD + "/v1/whiteboards/";
    public static final String Wb_WhiteBoard_Page_Strokes_Get_Middle = "/pages/";
    public static final String Wb_WhiteBoard_Page_Strokes_Get_Last = "/strokes";
}

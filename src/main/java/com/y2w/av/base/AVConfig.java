package com.y2w.av.base;

/**
 * 配置类. The hosts and ports are system properties (av.host, av.port, av.whiteboard.host,
 * av.whiteboard.port) whose defaults are the production servers.
 */
public class AVConfig {

    public static final String WS_Host_WhiteBoard = System.getProperty("av.whiteboard.host", "203.0.113.56");
    public static final String WS_Port_WhiteBoard = System.getProperty("av.whiteboard.port", "80");
    public static final String WS_Host = System.getProperty("av.host", "meeting-api.example");
    public static final String WS_Port = System.getProperty("av.port", "80");
    public static final String Host_Port = "http://" + WS_Host + ":" + WS_Port;
    public static final String Host_Port_WhiteBoard = "http://" + WS_Host_WhiteBoard + ":" + WS_Port_WhiteBoard;// 画板地址
    public static final String Token_Prefix = "Bearer ";
    public static final String Device_Type = "TV";
}

package com.y2w.av.base;

/**
 * 配置类
 */
public class AVConfig {

    public static final String WS_Host_WhiteBoard = "203.0.113.56";
    public static final String WS_Port_WhiteBoard = "80";
    public static final String WS_Host = "meeting-api.example";
    public static final String WS_Port = "80";
    public static final String Host_Port = "http://meeting-api.example:80";
    public static final String Host_Port_WhiteBoard = "http://203.0.113.56:80";// 画板地址
    public static final String Token_Prefix = "Bearer ";
    public static final String Device_Type = "TV";
}

package com.y2w.av.util;

import java.net.InetAddress;

public class AVStringUtil {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * The host's IP address text, or the host as given when it can't be resolved.
     */
    public static String getInternetAddress(String host) {
        if (isEmpty(host)) {
            return host;
        }
        try {
            return InetAddress.getByName(host).getHostAddress();
        } catch (Exception e) {
            return host;
        }
    }
}

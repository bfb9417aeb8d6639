/*
 * Builds the JSON text of signalling commands for audio/video channels and whiteboards, and parses
 * incoming commands back into AVCmd. Each static builder puts a fixed set of keys into a new
 * JSONObject and returns its string form. Both ICE builders use one shared helper to build the
 * nested candidate object. Nothing here keeps state between calls.
 */
package com.y2w.av.model;

import com.y2w.av.base.AVJson;

import org.json.JSONObject;

public class WSCrypto {

    /**
     * Builds a command that carries the sender's display name and avatar under senderName and
     * senderAvatarUrl, and AVCmd.parse reads back exactly these six keys. With org.json, a null
     * argument removes that key instead of storing null, so the output simply lacks it.
     */
    public static String avCmd(String routeType, String type, String channelId, String senderId, String nickName, String avatar) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("routetype", routeType);
            jsonObject.put("type", type);
            jsonObject.put("channelId", channelId);
            jsonObject.put("senderId", senderId);
            jsonObject.put("senderName", nickName);
            jsonObject.put("senderAvatarUrl", avatar);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Carries a session description and a token under the sender's id, with no second member
     * named.
     */
    public static String avVideoCmd(String routeType, String type, String channelId, String senderId, String sessionDescription, String mytoken) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("routetype", routeType);
            jsonObject.put("type", type);
            jsonObject.put("channelId", channelId);
            jsonObject.put("senderId", senderId);
            // The key is spelled sessionbescription here and in avVideoSdpCmd, and receivers match
            // on this exact text, so changing it changes the wire format.
            jsonObject.put("sessionbescription", sessionDescription);
            jsonObject.put("mytoken", mytoken);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Places the ICE candidate in a nested object under iceCandidate rather than as flat keys. For
     * example, sdpMLineIndex 0 yields "iceCandidate":{"sdpMLineIndex":0,...}.
     */
    public static String avIceCmd(String routeType, String type, String channelId, String senderId, int sdpMLineIndex, String candidate, String sdpMid) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("routetype", routeType);
            jsonObject.put("type", type);
            jsonObject.put("channelId", channelId);
            jsonObject.put("senderId", senderId);
            jsonObject.put("iceCandidate", avIceCandidateCmd(sdpMLineIndex, candidate, sdpMid));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Returns the JSONObject itself rather than a string, so callers nest it as an object. A
     * string here would be embedded as one escaped value.
     */
    private static JSONObject avIceCandidateCmd(int sdpMLineIndex, String candidate, String sdpMid) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("sdpMLineIndex", sdpMLineIndex);
            jsonObject.put("candidate", candidate);
            jsonObject.put("sdpMid", sdpMid);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Uses the same keys as avVideoCmd plus otheruserId, so the message names a second member
     * besides the sender.
     */
    public static String avVideoSdpCmd(String routetype, String type, String channelId, String otheruserId, String senderId, String sessionbescription, String mytoken) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("routetype", routetype);
            jsonObject.put("type", type);
            jsonObject.put("channelId", channelId);
            jsonObject.put("otheruserId", otheruserId);
            jsonObject.put("senderId", senderId);
            jsonObject.put("sessionbescription", sessionbescription);
            jsonObject.put("mytoken", mytoken);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Builds the ICE counterpart of avVideoSdpCmd, which is the avIceCmd payload plus otheruserId.
     */
    public static String avIceOtherCmd(String routeType, String type, String channelId, String otheruserId, String senderId, int sdpMLineIndex, String candidate, String sdpMid) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("routetype", routeType);
            jsonObject.put("type", type);
            jsonObject.put("channelId", channelId);
            jsonObject.put("otheruserId", otheruserId);
            jsonObject.put("senderId", senderId);
            jsonObject.put("iceCandidate", avIceCandidateCmd(sdpMLineIndex, candidate, sdpMid));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * The route type is fixed to the literal whiteboard, which is not a WSRouteType constant, and
     * type comes from the caller.
     */
    public static String whiteBoard(String type, String channelId, String senderId, String whiteboardID) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("routetype", "whiteboard");
            jsonObject.put("type", type);
            jsonObject.put("channelId", channelId);
            jsonObject.put("senderId", senderId);
            jsonObject.put("whiteboardID", whiteboardID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Page turns carry no senderId, and the page index is stored as a string, so "3" rather than 3
     * appears in the JSON.
     */
    public static String whiteBoardPageTurn(String channelId, String pageIndex, String whiteboardID) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("routetype", "whiteboard");
            jsonObject.put("type", "pageturn");
            jsonObject.put("channelId", channelId);
            jsonObject.put("pageIndex", pageIndex);
            jsonObject.put("whiteboardID", whiteboardID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }


    /**
     * The parameter order is channelId, whiteboardID, pageID, which differs from the order the
     * keys are put. Swapping the last two arguments would exchange the two IDs without any error,
     * and like the page turn, no senderId is sent.
     */
    public static String whiteBoardDraw(String channelId, String whiteboardID, String pageID) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("routetype", "whiteboard");
            jsonObject.put("type", "drawing");
            jsonObject.put("channelId", channelId);
            jsonObject.put("pageID", pageID);
            jsonObject.put("whiteboardID", whiteboardID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }


    /**
     * Only groupchat is defined here; whiteboard commands use the literal whiteboard instead.
     */
    public enum WSRouteType {
        groupchat
    }

    /**
     * The constant names match the type strings exactly, case included, as in MemberStatusNotify,
     * so name() can be compared with AVCmd.getType().
     */
    public enum WSCmdType {
        joinChannel,
        quitChannel,
        openAudio,
        closeAudio,
        presenterVideo,
        presenterVideoIceCandidate,
        openVideo,
        closeVideo,
        closeWhiteBoard,
        viewerVideo,
        viewerVideoIceCandidate,
        MemberStatusNotify,
        error,
        openScreen,
        closeScreen,
        presenterScreen,
        presenterScreenIceCandidate,
        viewerScreen,
        viewerScreenIceCandidate,
        startwhiteboard,
        finishwhiteboard,
        pageturn,
        drawing,
    }

    /**
     * Holds a decoded incoming command: only the common header fields and the sender's profile,
     * with no SDP or ICE data.
     */
    public static class AVCmd {
        /**
         * These are plain strings rather than enums, so a route or command type missing from the
         * enums is still stored as received.
         */
        String routeType; /*WSRouteType*/
        String type; /*WSCmdType*/
        String channelId;
        String senderId;
        private String name;
        private String avatar;

        /**
         * Copies the six keys that avCmd writes, via AVJson.getStr, and ignores every other key in
         * the message.
         */
        public static AVCmd parse(AVJson json) {
            AVCmd cmd = new AVCmd();
            cmd.setRouteType(json.getStr("routetype"));
            cmd.setType(json.getStr("type"));
            cmd.setChannelId(json.getStr("channelId"));
            cmd.setSenderId(json.getStr("senderId"));
            cmd.setName(json.getStr("senderName"));
            cmd.setAvatar(json.getStr("senderAvatarUrl"));
            return cmd;
        }

        public String getRouteType() {
            return routeType;
        }

        public void setRouteType(String routeType) {
            this.routeType = routeType;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getChannelId() {
            return channelId;
        }

        public void setChannelId(String channelId) {
            this.channelId = channelId;
        }

        public String getSenderId() {
            return senderId;
        }

        public void setSenderId(String senderId) {
            this.senderId = senderId;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getAvatar() {
            return avatar;
        }

        public void setAvatar(String avatar) {
            this.avatar = avatar;
        }
    }


}

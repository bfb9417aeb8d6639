/*
 * Keeps the list of RtcClientFactory instances for one local user, each identified by a (userId,
 * tagType) pair, and routes signalling and control calls to them. addRtcClientFactory creates a
 * factory only when no entry has that pair yet, passing the local user id and the manager's
 * STUN/TURN settings. Remote-side calls (peerConnection, setRemoteDescription,
 * addRemoteIceCandidate, closeClientFactory) scan for the matching pair and act on the first hit.
 * Local camera and microphone calls instead pick the first factory whose userId is the local user
 * and whose client sends video or audio. PeerConnectionEvents is the listener interface handed to
 * each factory, tagging every callback with the pair it concerns.
 */
package com.y2w.av.rtc;

import android.content.Context;

import com.y2w.av.lib.Channel;

import java.util.ArrayList;
import java.util.LinkedList;

import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.VideoTrack;

public class RtcClientManage {
    private String myuserId;

    private String stunServerAddr;
    private String stunServerPort;
    private String turnServerAddr;
    private String turnServerPort;
    private String turnUserName;
    private String turnPassword;
    private LinkedList<PeerConnection.IceServer> iceServers = new LinkedList<PeerConnection.IceServer>();


    /**
     * Holds at most one entry per (userId, tagType) pair, because addRtcClientFactory returns
     * early on a duplicate; lookups scan it linearly.
     */
    private ArrayList<RtcClientFactory> rtcClientFactorylist = new ArrayList<RtcClientFactory>();
    private RtcClientFactory currentClientFactory = null;
    private RtcClientFactory sharescreenClientFactory;


    public RtcClientManage(String userId, String stunServerAddr, String stunServerPort,
                           String turnServerAddr, String turnServerPort,
                           String turnUserName, String turnPassword) {
        myuserId = userId;
        this.stunServerAddr = stunServerAddr;
        this.stunServerPort = stunServerPort;
        this.turnServerAddr = turnServerAddr;
        this.turnServerPort = turnServerPort;
        this.turnUserName = turnUserName;
        this.turnPassword = turnPassword;
    }

    /**
     * Duplicate check: with an entry for ("u1", "video"), a second call with "u1" and "video"
     * returns without creating anything, while "u1" with "screen" adds a new factory.
     */
    public void addRtcClientFactory(final Context context, final LooperExecutor executor,
                                    final RtcClientManage.PeerConnectionEvents events,
                                    final EglBase.Context renderEGLContext,
                                    final String tagType, final String userID,
                                    final Channel channel,
                                    final boolean openvideo, final boolean openaudio) {

        boolean find = false;
        for (int i = 0; i < rtcClientFactorylist.size(); i++) {
            if (rtcClientFactorylist.get(i).getUserId().equals(userID) &&
                    rtcClientFactorylist.get(i).getTagType().equals(tagType)) {
                find = true;
                break;
            }
        }

        if (find)
            return;
        // The factory's heavy setup is queued on executor, so it is added to the list before its
        // client exists.
        final RtcClientFactory rtcClientFactory = new RtcClientFactory(context, executor, events, renderEGLContext,
                tagType, userID, myuserId,
                stunServerAddr, stunServerPort,
                turnServerAddr, turnServerPort,
                turnUserName, turnPassword,
                openvideo, openaudio);

        rtcClientFactorylist.add(rtcClientFactory);

    }

    /**
     * Forwards to the first matching factory only; with no match the call is silently dropped.
     */
    public void peerConnection(final String userID, final String tagType) {
        for (int i = 0; i < rtcClientFactorylist.size(); i++) {
            if (rtcClientFactorylist.get(i).getUserId().equals(userID) &&
                    rtcClientFactorylist.get(i).getTagType().equals(tagType)) {
                rtcClientFactorylist.get(i).peerConnection();
                break;
            }
        }

    }

    /**
     * Runs on the calling thread, and so does the factory method it reaches, which uses the
     * factory's client directly.
     */
    public void setRemoteDescription(SessionDescription sdp, final String userID, final String tagType) {
        for (int i = 0; i < rtcClientFactorylist.size(); i++) {
            if (rtcClientFactorylist.get(i).getUserId().equals(userID) &&
                    rtcClientFactorylist.get(i).getTagType().equals(tagType)) {
                rtcClientFactorylist.get(i).setRemoteDescription(sdp);
                break;
            }
        }

    }

    public void addRemoteIceCandidate(IceCandidate candidate, final String userID, final String tagType) {
        for (int i = 0; i < rtcClientFactorylist.size(); i++) {
            if (rtcClientFactorylist.get(i).getUserId().equals(userID) &&
                    rtcClientFactorylist.get(i).getTagType().equals(tagType)) {
                rtcClientFactorylist.get(i).addRemoteIceCandidate(candidate);
                break;
            }
        }

    }

    /**
     * close only queues the teardown, so the entry leaves the list before the client and factory
     * are actually released.
     */
    public void closeClientFactory(final String userId, final String tagType) {
        int index = -1;
        for (int i = 0; i < rtcClientFactorylist.size(); i++) {
            if (rtcClientFactorylist.get(i).getUserId().equals(userId) &&
                    rtcClientFactorylist.get(i).getTagType().equals(tagType)) {
                rtcClientFactorylist.get(i).close();
                index = i;
                break;
            }
        }
        // index stays -1 when nothing matched, so no removal happens.
        if (index >= 0 && index < rtcClientFactorylist.size()) {
            rtcClientFactorylist.remove(index);
        }

    }

    /**
     * Queues close on every factory, then empties the list at once.
     */
    public void closeClientFactory() {

        for (int i = 0; i < rtcClientFactorylist.size(); i++) {
            rtcClientFactorylist.get(i).close();
        }
        rtcClientFactorylist.clear();

    }

    /**
     * getRtcclient is read here on the caller's thread, so a factory whose setup task has not run
     * yet has no client for this check.
     */
    public void switchCamera() {
        for (int i = 0; i < rtcClientFactorylist.size(); i++) {
            if (rtcClientFactorylist.get(i).getUserId().equals(myuserId) &&
                    rtcClientFactorylist.get(i).getRtcclient().getIsSendVideo()) {
                rtcClientFactorylist.get(i).switchCamera();
                break;
            }
        }

    }

    //只是添加摄像头
    public void addVideoTrack() {
        for (int i = 0; i < rtcClientFactorylist.size(); i++) {
            if (rtcClientFactorylist.get(i).getUserId().equals(myuserId) &&
                    rtcClientFactorylist.get(i).getRtcclient().getIsSendVideo()) {
                rtcClientFactorylist.get(i).addVideoTrack();
                break;
            }
        }

    }

    //只是移除摄像头
    public void removeVideoTrack() {
        for (int i = 0; i < rtcClientFactorylist.size(); i++) {
            if (rtcClientFactorylist.get(i).getUserId().equals(myuserId) &&
                    rtcClientFactorylist.get(i).getRtcclient().getIsSendVideo()) {
                rtcClientFactorylist.get(i).removeVideoTrack();
                break;
            }
        }

    }

    //只是添加麦克风
    public void addAudioTrack() {
        // Same selection rule as the video methods, but the client must send audio; only the first
        // qualifying factory gets the call.
        for (int i = 0; i < rtcClientFactorylist.size(); i++) {
            if (rtcClientFactorylist.get(i).getUserId().equals(myuserId) &&
                    rtcClientFactorylist.get(i).getRtcclient().getIsSendAudio()) {
                rtcClientFactorylist.get(i).addAudioTrack();
                break;
            }
        }

    }

    //只是移除麦克风
    public void removeAudioTrack() {
        for (int i = 0; i < rtcClientFactorylist.size(); i++) {
            if (rtcClientFactorylist.get(i).getUserId().equals(myuserId) &&
                    rtcClientFactorylist.get(i).getRtcclient().getIsSendAudio()) {
                rtcClientFactorylist.get(i).removeAudioTrack();
                break;
            }
        }

    }

    /**
     * Every callback carries the userID and tagType of the connection it comes from, so one
     * listener can tell several connections apart.
     */
    public interface PeerConnectionEvents {
        /**
         * Callback fired once local SDP is created.
         */
        void onLocalDescription(
                final SessionDescription sdp, final String userID, final String tagType);

        /**
         * Callback fired once local Ice candidate is generated.
         */
        void onIceCandidate(final IceCandidate candidate, final String userID, final String tagType);

        /**
         * Callback fired once connection is established.
         */
        void onIceConnected(final String userID, final String tagType);

        /**
         * Fired when ICE checking has finished, keyed like the other callbacks.
         */
        void onIceCompleted(final String userID, final String tagType);

        /**
         * Fired when ICE connectivity for this (userID, tagType) pair is lost.
         */
        void onIceDisconnected(final String userID, final String tagType);

        /**
         * Callback fired once peer connection is closed.
         */
        void onPeerConnectionClosed(final String userID, final String tagType);

        /**
         * Callback fired once peer connection statistics is ready.
         */
        void onPeerConnectionStatsReady(final StatsReport[] reports, final String userID, final String tagType);

        /**
         * Callback fired once peer connection error happened.
         */
        void onPeerConnectionError(final String description, final String userID, final String tagType);


        /**
         * Delivers a video track for the connection identified by userID and tagType.
         */
        void onTrack(VideoTrack track, final String userID, final String tagType);
    }
}

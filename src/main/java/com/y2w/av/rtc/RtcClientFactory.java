/*
 * Builds, on a caller-supplied executor, one WebRTC PeerConnectionFactory and one RtcClient for a
 * single remote user and tag type, then forwards connection, track and signalling calls to that
 * client. The constructor stores the STUN/TURN settings and queues a task that runs
 * createPeerConnectionFactory and then addRtcClient, so the client only exists once that task has
 * run. Most later calls are queued on the same executor, and several are gated on the client's
 * send-video or send-audio flags. setRemoteDescription, addRemoteIceCandidate and closeclient
 * instead call the client directly on the caller's thread.
 */
package com.y2w.av.rtc;

import android.content.Context;

import java.util.LinkedList;

import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;
import org.webrtc.voiceengine.WebRtcAudioManager;

public class RtcClientFactory {
    /**
     * Shared with the RtcClient; every queued Runnable in this class runs here, after the
     * constructor's setup task if the executor keeps submission order.
     */
    private final LooperExecutor executor;
    private EglBase.Context renderEGLContext;
    private RtcClientManage.PeerConnectionEvents events;

    private PeerConnectionParameters peerConnectionParameters;

    private PeerConnectionFactory factory;

    private RtcClient currentClient = null;
    private RtcClient sharescreenClient;
    private RtcClient rtcclient;

    public String getTagType() {
        return tagType;
    }

    private String tagType;

    public String getUserId() {
        return userId;
    }

    private String userId;


    /**
     * Filled by createPeerConnectionFactory with one STUN and one TURN entry and handed as the
     * same list object to the RtcClient; each further call appends another pair instead of
     * replacing them.
     */
    private LinkedList<PeerConnection.IceServer> iceServers = new LinkedList<PeerConnection.IceServer>();

    private String stunServerAddr;
    private String stunServerPort;
    private String turnServerAddr;
    private String turnServerPort;
    private String turnUserName;
    private String turnPassword;


    /**
     * Applied through initializeFieldTrials before the factory is created, since field trials are
     * read when the factory starts up.
     */
    private static final String FIELD_TRIAL_AUTOMATIC_RESIZE =
            "WebRTC-MediaCodecVideoEncoder-AutomaticResize/Enabled/";


    private static final String VIDEO_CODEC_VP8 = "VP8";
    private static final String VIDEO_CODEC_VP9 = "VP9";
    private static final String VIDEO_CODEC_H264 = "H264";
    /**
     * Set in createPeerConnectionFactoryInternal from peerConnectionParameters.videoCodec.
     */
    private String preferredVideoCodec;
    private String myId;


    /**
     * Only plain assignments happen on the caller's thread; getRtcclient returns null until the
     * queued setup task has run.
     */
    public RtcClientFactory(final Context context, LooperExecutor executor,
                            final RtcClientManage.PeerConnectionEvents events,
                            final EglBase.Context renderEGLContext,
                            final String tagType, final String userID, final String myId,
                            String stunServerAddr, String stunServerPort,
                            String turnServerAddr, String turnServerPort,
                            String turnUserName, String turnPassword,
                            final boolean openvideo, final boolean openaudio) {
        this.tagType = tagType;
        this.myId = myId;
        this.userId = userID;
        this.stunServerAddr = stunServerAddr;
        this.stunServerPort = stunServerPort;
        this.turnServerAddr = turnServerAddr;
        this.turnServerPort = turnServerPort;
        this.turnUserName = turnUserName;
        this.turnPassword = turnPassword;

        this.executor = executor;
        this.executor.execute(new Runnable() {
            @Override
            public void run() {

                // Order matters: addRtcClient passes this.factory to the new RtcClient, so running
                // it first would give the client a null factory.
                createPeerConnectionFactory(context, events, renderEGLContext);
                addRtcClient(tagType, userID, myId, openvideo, openaudio);
            }
        });
    }

    /**
     * Immutable settings bundle; every field is final and set once in the constructor.
     */
    public static class PeerConnectionParameters {
        public final boolean videoCallEnabled;
        public final int videoStartBitrate;
        public final String videoCodec;
        public final boolean videoCodecHwAcceleration;
        public final int audioStartBitrate;
        public final String audioCodec;
        public final boolean noAudioProcessing;
        public final boolean useOpenSLES;

        public PeerConnectionParameters(boolean videoCallEnabled,
                                        int videoStartBitrate, String videoCodec, boolean videoCodecHwAcceleration, int audioStartBitrate,
                                        String audioCodec, boolean noAudioProcessing, boolean useOpenSLES) {
            this.videoCallEnabled = videoCallEnabled;
            this.videoStartBitrate = videoStartBitrate;
            this.videoCodec = videoCodec;
            this.videoCodecHwAcceleration = videoCodecHwAcceleration;
            this.audioStartBitrate = audioStartBitrate;
            this.audioCodec = audioCodec;
            this.noAudioProcessing = noAudioProcessing;
            this.useOpenSLES = useOpenSLES;
        }
    }

    public void createPeerConnectionFactory(final Context context,
                                            final RtcClientManage.PeerConnectionEvents events,
                                            final EglBase.Context renderEGLContext) {

        // Set up the factory.
        this.events = events;
        this.renderEGLContext = renderEGLContext;
        final int videoStartBitrate = 1000;
        final int audioStartBitrate = 32;

        // Fixed settings: video on, VP9, hardware video acceleration, OPUS, audio processing off
        // and OpenSL ES off; the caller cannot override them.
        this.peerConnectionParameters = new PeerConnectionParameters(
                true, videoStartBitrate, VIDEO_CODEC_VP9, true, audioStartBitrate,
                "OPUS", true, false);
        factory = null;
        currentClient = null;
        sharescreenClient = null;
        // Builds URIs from the stored strings, e.g. address "a" and port "3478" give
        // "stun:a:3478", and the TURN entry becomes "turn:a:3478?transport=udp" with the username
        // and password attached.
        PeerConnection.IceServer stunServer = new PeerConnection.IceServer("stun:" + stunServerAddr + ":" + stunServerPort);
        PeerConnection.IceServer turnServer = new PeerConnection.IceServer("turn:" + turnServerAddr + ":" + turnServerPort + "?transport=udp",
                turnUserName, turnPassword);
        iceServers.add(stunServer);
        iceServers.add(turnServer);
        createPeerConnectionFactoryInternal(context);
    }

    private void createPeerConnectionFactoryInternal(Context context) {

        PeerConnectionFactory.initializeFieldTrials(FIELD_TRIAL_AUTOMATIC_RESIZE);

        // Defaults to VP8 and switches only on an exact match, so null or any other name stays
        // VP8; with the parameters above the result is VP9.
        this.preferredVideoCodec = VIDEO_CODEC_VP8;
        if (peerConnectionParameters.videoCodec != null) {
            if (peerConnectionParameters.videoCodec.equals(VIDEO_CODEC_VP9)) {
                preferredVideoCodec = VIDEO_CODEC_VP9;
            } else if (peerConnectionParameters.videoCodec.equals(VIDEO_CODEC_H264)) {
                preferredVideoCodec = VIDEO_CODEC_H264;
            }
        }

        // useOpenSLES false marks the device as blacklisted for OpenSL ES; the parameters built
        // above always take this branch.
        if (!peerConnectionParameters.useOpenSLES) {
            WebRtcAudioManager.setBlacklistDeviceForOpenSLESUsage(true);
        } else {
            WebRtcAudioManager.setBlacklistDeviceForOpenSLESUsage(false);

        }

        // Initializes audio and video globals with hardware acceleration from the parameters; the
        // boolean result does not change what follows, and the factory is created either way.
        if (!PeerConnectionFactory.initializeAndroidGlobals(context, true, true,
                this.peerConnectionParameters.videoCodecHwAcceleration)) {
        }
        this.factory = new PeerConnectionFactory();

    }

    /**
     * Replaces any previous client reference; the new client shares this factory, the events
     * listener, the executor and the iceServers list.
     */
    public void addRtcClient(String tagtype, String userID, String myId,
                             boolean openvideo, boolean openaudio) {
        this.rtcclient = new RtcClient(tagtype, userID, myId, this.factory, this.events,
                executor, iceServers, openvideo, openaudio);
    }

    public RtcClient getRtcclient() {
        return rtcclient;
    }


    /**
     * Uses renderEGLContext saved by createPeerConnectionFactory, and creates the peer connection
     * before asking for an offer.
     */
    public void peerConnection() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                rtcclient.createPeerConnection(renderEGLContext);
                rtcclient.createOffer();
            }
        });

    }

    public void switchCamera() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // A client that does not send video ignores camera switches and video track
                // changes.
                if (rtcclient.getIsSendVideo()) {
                    rtcclient.switchCamera();
                }

            }
        });
    }

    public void addVideoTrack() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (rtcclient.getIsSendVideo()) {
                    rtcclient.addVideoTrack();
                }

            }
        });
    }

    public void removeVideoTrack() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (rtcclient.getIsSendVideo()) {
                    rtcclient.removeVideoTrack();
                }
            }
        });
    }

    public void addAudioTrack() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Audio track changes are gated on getIsSendAudio, so a client without outgoing
                // audio ignores them.
                if (rtcclient.getIsSendAudio()) {
                    rtcclient.addAudioTrack();
                }
            }
        });
    }

    public void removeAudioTrack() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (rtcclient.getIsSendAudio()) {
                    rtcclient.removeAudioTrack();
                }
            }
        });
    }

    /**
     * Not queued: runs on the caller's thread and needs the setup task to have set rtcclient
     * already.
     */
    public void setRemoteDescription(final SessionDescription sdp) {
        rtcclient.setRemoteDescription(sdp);
    }

    public void addRemoteIceCandidate(final IceCandidate candidate) {
        rtcclient.addRemoteIceCandidate(candidate);
    }

    /**
     * Closes the client before disposing the shared factory, and clears factory so a second close
     * skips dispose.
     */
    public void close() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (rtcclient != null)
                    rtcclient.close();
                if (factory != null){
                    factory.dispose();
                    factory = null;
                }
            }
        });

    }

    /**
     * Caller-thread variant that closes only the client and leaves the factory undisposed.
     */
    public void closeclient(){
        if (rtcclient != null){
            rtcclient.close();
        }
    }
}

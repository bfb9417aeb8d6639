/*
 * Manages one WebRTC peer connection for one user and tag type, and decides from whether that user
 * is the local one if it sends or receives each of audio and video. createPeerConnection builds
 * the constraints and then the connection, with a local stream of camera video and microphone
 * audio. createOffer starts negotiation, and SDPObserver rewrites the created SDP to prefer a
 * codec, sets it locally and reports it through events for signalling. Most callbacks and public
 * calls that change shared state are posted to the executor. Local ICE candidates are held until a
 * remote description is given, and remote candidates are held until a set succeeds while a remote
 * description exists.
 */
package com.y2w.av.rtc;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

import org.webrtc.AudioTrack;
import org.webrtc.CameraEnumerationAndroid;
import org.webrtc.DataChannel;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;
import org.webrtc.VideoCapturerAndroid;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * 使用webRTC的Peer Connection Client控制Peer Connection Client
 *
 * @Class - PeerConnection.Observer为一个回调，实现对ICE协商和媒体协商和媒体流的处理
 * @Class - SdpObserver 为一个回调，创建SDP与设置SDP时的回调
 */

public class RtcClient {

    /**
     * The send flags come from the constructor rules, and isSendVideo is cleared later if the
     * device reports no camera.
     */
    private boolean isSendVideo;
    private boolean isSendAudio;

    /**
     * The receive flags become the OfferToReceiveAudio and OfferToReceiveVideo values in
     * sdpMediaConstraints.
     */
    private boolean isReceiveVideo;
    private boolean isReceiveAudio;

    /**
     * Every event passes tagType and userID so the listener can tell which connection reported; a
     * tagType of "screen" also selects VP8 instead of VP9 when the local SDP is rewritten.
     */
    private String tagType;
    private String userID;

    private MediaConstraints pcConstraints;
    private MediaConstraints videoConstraints;
    private MediaConstraints audioConstraints;
    private MediaConstraints sdpMediaConstraints;


    /**
     * Read in createMediaConstraintsInternal; zero turns off video sending, and fewer than two
     * makes switchCamera return without doing anything.
     */
    private int numberOfCameras;

    private PeerConnectionFactory factory;
    private PeerConnection peerConnection;
    private final PCObserver pcObserver = new PCObserver();
    private final SDPObserver sdpObserver = new SDPObserver();
    private LooperExecutor executor;
    private boolean firstrequest = true;
    private VideoCapturerAndroid videoCapturer;
    /**
     * Each callback is wrapped in a VideoRenderer and attached to the local video track only if it
     * is non-null when createVideoTrack runs.
     */
    private VideoRenderer.Callbacks localRenderback;
    private VideoRenderer.Callbacks remoteRenderback;
    private VideoRenderer.Callbacks landscapeRenderback;
    private VideoRenderer.Callbacks speakerRenderback;
    private VideoRenderer localRender;
    private VideoRenderer remoteRender;
    private VideoRenderer landscapeRender;
    private VideoRenderer speakerRender;
    private VideoRenderer screenRender;

    private RtcClientManage.PeerConnectionEvents events;

    /**
     * Holds remote candidates that arrive before the remote description is applied; once drained
     * it is set to null, and later candidates then go straight to the connection.
     */
    private LinkedList<IceCandidate> queuedRemoteCandidates;
    /**
     * Kept so that onSetSuccess can report the exact rewritten SDP that was set locally.
     */
    private SessionDescription localSdp; // either offer or answer SDP


    private MediaStream mediaStream;
    public static final String AUDIO_TRACK_ID = "ARDAMSa0";
    public static final String VIDEO_TRACK_ID = "ARDAMSv0";
    private VideoSource videoSource;
    private AudioTrack localaudioTrack;
    private VideoTrack localVideoTrack;
    private VideoTrack remoteVideoTrack;

    private String myId;
    private LinkedList<PeerConnection.IceServer> iceServers;

    /**
     * Flipped once by the first setRemoteDescription call; until then, local candidates are held
     * in queuedLocalCandidates rather than sent.
     */
    private boolean hasRemoteSdp = false;
    private ArrayList<IceCandidate> queuedLocalCandidates;


    /**
     * @param openvideo  是否打开视频
     * @param openaudio  是否打开音频
     */
    public RtcClient(String tagType,
                     String userID,
                     String myID,
                     PeerConnectionFactory factory,
                     RtcClientManage.PeerConnectionEvents events,
                     LooperExecutor executor,
                     LinkedList<PeerConnection.IceServer> iceServers,
                     boolean openvideo,
                     boolean openaudio) {

        this.tagType = tagType;
        this.userID = userID;
        this.myId = myID;

        // myID must not be null. For example, with myID "a" and openvideo true, userID "a" gives
        // send true and receive false, while userID "b" gives receive true and send false; a
        // closed medium clears both flags.
        boolean isOwn = myID.equals(userID);

        if (openvideo) {
            if (isOwn) {
                this.isReceiveVideo = false;
                this.isSendVideo = true;
            } else {
                this.isReceiveVideo = true;
                this.isSendVideo = false;
            }

        } else {
            this.isReceiveVideo = false;
            this.isSendVideo = false;
        }

        if (openaudio) {
            if (isOwn) {
                this.isReceiveAudio = false;
                this.isSendAudio = true;
            } else {
                this.isReceiveAudio = true;
                this.isSendAudio = false;
            }

        } else {
            this.isReceiveAudio = false;
            this.isSendAudio = false;
        }

        this.factory = factory;
        this.events = events;
        this.executor = executor;
        this.iceServers = iceServers;

        // queuedRemoteCandidates is not created here; createPeerConnectionInternal creates it, and
        // remote candidates are queued from then on.
        this.queuedLocalCandidates = new ArrayList<IceCandidate>();
        hasRemoteSdp = false;
    }


    public boolean getIsSendVideo() {
        return isSendVideo;
    }

    public boolean getIsSendAudio() {
        return isSendAudio;
    }

    public boolean getIsReceiveVideo() {
        return isReceiveVideo;
    }


    public void setFirstrequest(boolean firstrequest) {
        this.firstrequest = firstrequest;
    }

    public boolean getFirstrequest() {
        return firstrequest;
    }

    public String getTagType() {
        return tagType;
    }

    public String getUserId() {
        return userID;
    }


    public void createPeerConnection(final EglBase.Context renderEGLContext) {
        // Must run first, because the next step reads pcConstraints, videoConstraints,
        // audioConstraints and the possibly cleared isSendVideo flag.
        createMediaConstraintsInternal();
        createPeerConnectionInternal(renderEGLContext);
    }


    public void createMediaConstraintsInternal() {
        this.pcConstraints = new MediaConstraints();
        this.numberOfCameras = CameraEnumerationAndroid.getDeviceCount();
        // With no camera, videoConstraints is never created and no capturer is opened later.
        if (numberOfCameras == 0) {
            isSendVideo = false;
        }

        if (isSendVideo) {
            this.videoConstraints = new MediaConstraints();
        }

        if (isSendAudio) {
            this.audioConstraints = new MediaConstraints();
        }

        // These constraints are used only by createOffer, so they describe what this side asks to
        // receive, not what it sends.
        sdpMediaConstraints = new MediaConstraints();
        if (isReceiveAudio) {
            sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        } else {
            sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "false"));
        }

        if (isReceiveVideo) {
            sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        } else {
            sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"));
        }

    }

    public void createPeerConnectionInternal(EglBase.Context renderEGLContext) {
        // Without a factory no connection is made; later methods check peerConnection for null, so
        // they then do nothing.
        if (this.factory == null) {
            return;
        }

        // Created before the connection exists, so that addRemoteIceCandidate queues rather than
        // adds until drainCandidates runs.
        this.queuedRemoteCandidates = new LinkedList<>();

        if (isSendVideo) {
            factory.setVideoHwAccelerationOptions(renderEGLContext, renderEGLContext);
        }

        mediaStream = factory.createLocalMediaStream("ARDAMS");

        PeerConnection.RTCConfiguration rtcConfig =
                new PeerConnection.RTCConfiguration(iceServers);

        // Candidates are UDP only, all media share one transport, RTCP is multiplexed on it, and
        // the certificate key is ECDSA.
        rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;
        rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        rtcConfig.keyType = PeerConnection.KeyType.ECDSA;

        peerConnection = factory.createPeerConnection(rtcConfig, pcConstraints, pcObserver);

        if (isSendVideo) {
            String frontCameraDeviceName =
                    CameraEnumerationAndroid.getNameOfFrontFacingDevice();
            // The back camera is used only when the front one is not found and there is more than
            // one camera; with one unnamed front camera, no video track is made.
            if (numberOfCameras > 1 && frontCameraDeviceName == null) {
                frontCameraDeviceName = CameraEnumerationAndroid.getNameOfBackFacingDevice();
            }
            if (frontCameraDeviceName != null) {
                videoCapturer = (VideoCapturerAndroid) VideoCapturerAndroid.create(frontCameraDeviceName);
                if (videoCapturer == null) {
                    return;
                }
                VideoTrack videoTrack = createVideoTrack(videoCapturer);// 视频轨
                mediaStream.addTrack(videoTrack);

                // The local track is reported at once, while a remote track is reported only when
                // ICE connects.
                events.onTrack(videoTrack, tagType, userID);// 把本地视频轨流显示
            }

        }


        if (isSendAudio) {
            localaudioTrack = factory.createAudioTrack(
                    AUDIO_TRACK_ID,
                    factory.createAudioSource(audioConstraints));

            mediaStream.addTrack(localaudioTrack);
        }

        // A stream is attached only when something is sent, so a receive-only connection adds no
        // local stream.
        if ((isSendVideo || isSendAudio) && peerConnection != null) {
            peerConnection.addStream(mediaStream);
        }

    }

    private VideoTrack createVideoTrack(VideoCapturerAndroid capturer) {
        // videoConstraints is null here unless isSendVideo was set when the constraints were
        // built.
        videoSource = factory.createVideoSource(capturer, videoConstraints);

        localVideoTrack = factory.createVideoTrack(VIDEO_TRACK_ID, videoSource);
        localVideoTrack.setEnabled(true);

        /**
         * 在本地渲染view显示从视频采集设备获取到的视频源数据
         */
        if (localRenderback != null) {
            localRender = new VideoRenderer(localRenderback);
            localVideoTrack.addRenderer(localRender);
        }
        if(landscapeRenderback != null){
            landscapeRender = new VideoRenderer(landscapeRenderback);
            localVideoTrack.addRenderer(landscapeRender);
        }
        if(speakerRenderback != null){
            speakerRender = new VideoRenderer(speakerRenderback);
            localVideoTrack.addRenderer(speakerRender);
        }

        return localVideoTrack;
    }

    public void createOffer() {
        if (peerConnection != null) {
            // The result comes back through SDPObserver.onCreateSuccess, which sets it locally,
            // and onSetSuccess then reports it.
            peerConnection.createOffer(sdpObserver, sdpMediaConstraints);
        }
    }

    /**
     * SessionDescription被创建或设置时候的系列回调
     */
    private class SDPObserver implements SdpObserver {

        @Override
        public void onCreateSuccess(final SessionDescription origSdp) {
            // Posted to the executor so that localSdp and the connection are touched in the same
            // place as the other negotiation steps.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (peerConnection != null) {
                        String sdpDescription = origSdp.description;
                        // Screen connections keep VP8 and strip the VP9 block; all other
                        // connections keep VP9 and strip the VP8 block.
                        if ("screen".equals(tagType)) {
                            sdpDescription = preferCodec(sdpDescription, "VP8");
                        } else {
                            sdpDescription = preferCodec(sdpDescription, "VP9");
                        }

                        localSdp = new SessionDescription(origSdp.type, sdpDescription);

                        // The same observer gets the result, so onSetSuccess runs for both local
                        // and remote sets.
                        peerConnection.setLocalDescription(sdpObserver, localSdp);
                    }
                }
            });

        }

        @Override
        public void onSetSuccess() {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (peerConnection == null) {
                        return;
                    }

                    // With no remote description yet, this success is for the local offer, so it
                    // is handed to signalling; otherwise the remote side is known and queued
                    // remote candidates can be applied.
                    if (peerConnection.getRemoteDescription() == null) {

                        events.onLocalDescription(localSdp, tagType, userID);

                    } else {

                        drainCandidates();


                    }

                }
            });

        }

        @Override
        public void onCreateFailure(String s) {

        }

        @Override
        public void onSetFailure(String s) {

        }
    }


    /**
     * PeerConnection的一系列回调
     * 运行在信令线程
     */
    private class PCObserver implements PeerConnection.Observer {

        @Override
        public void onSignalingChange(PeerConnection.SignalingState signalingState) {
        }

        /**
         * Runs on the callback thread, not the executor.
         */
        @Override
        public void onIceConnectionChange(
                final PeerConnection.IceConnectionState newState) {
            Log.i("rtc", "--newState=" + newState);
            if (newState == PeerConnection.IceConnectionState.CONNECTED) {


                // For a remote user, the track saved by onAddStream is reported here; it is null
                // if no stream with exactly one video track was added.
                events.onIceConnected(tagType, userID);
                if(!myId.equals(userID))
                    events.onTrack(remoteVideoTrack,tagType,userID);
            }

            if (newState == PeerConnection.IceConnectionState.COMPLETED) {

                events.onIceCompleted(tagType, userID);

            } else if (newState == PeerConnection.IceConnectionState.DISCONNECTED) {

                events.onIceDisconnected(tagType, userID);
            } else if (newState == PeerConnection.IceConnectionState.FAILED) {
            }
        }

        @Override
        public void onIceConnectionReceivingChange(boolean b) {

        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {

        }

        @Override
        public void onIceCandidate(final IceCandidate candidate) {
            // Posted to the executor so the check of hasRemoteSdp and the queue change happen in
            // order with setRemoteDescription.
            executor.execute(new Runnable() {
                @Override
                public void run() {

                    if (hasRemoteSdp) {

                        events.onIceCandidate(candidate, tagType, userID);
                    } else {

                        queuedLocalCandidates.add(candidate);
                    }


                }
            });
        }

        @Override
        public void onAddStream(MediaStream stream) {
            if (peerConnection == null) {
                return;
            }
            // A stream with more than one audio or video track is ignored, and remoteVideoTrack
            // keeps its previous value.
            if (stream.audioTracks.size() > 1
                    || stream.videoTracks.size() > 1) {
                return;
            }
            if (stream.videoTracks.size() == 1) {
                remoteVideoTrack = stream.videoTracks.get(0);
            }
        }

        @Override
        public void onRemoveStream(final MediaStream stream) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    remoteVideoTrack = null;
                }
            });
        }

        @Override
        public void onDataChannel(DataChannel dataChannel) {

        }

        @Override
        public void onRenegotiationNeeded() {
        }
    }

    /**
     * 设置优先编码
     *
     * @param sdpDescription
     * @param codec
     * @return
     */
    private static String preferCodec(String sdpDescription, String codec) {
        // Removes the text from the start marker up to, but not including, the end marker, so the
        // rtpmap line of the unwanted codec and any attribute lines after it disappear. For
        // example, with the start at index 500 and the end at 620, the result is the first 500
        // characters plus everything from 620 onward. If either marker is missing, or the end
        // comes first, the SDP is returned unchanged. The payload list on the m= line is not
        // edited.
        String newsdpDescription = sdpDescription;
        if (codec.equals("VP9")) {
            String needDeletestart = "a=rtpmap:100 VP8/90000";
            String needDeleteend = "a=rtpmap:101 VP9/90000";

            int index1 = sdpDescription.indexOf(needDeletestart);
            int index2 = sdpDescription.indexOf(needDeleteend);
            if (index1 > -1 && index2 > index1) {
                String newstr1 = sdpDescription.substring(0, index1);
                String newstr2 = sdpDescription.substring(index2, sdpDescription.length());
                newsdpDescription = newstr1 + newstr2;
            }
        } else {

            String needDeletestart = "a=rtpmap:101 VP9/90000";
            String needDeleteend = "a=rtpmap:116 red/90000";

            int index1 = sdpDescription.indexOf(needDeletestart);
            int index2 = sdpDescription.indexOf(needDeleteend);
            if (index1 > -1 && index2 > index1) {
                String newstr1 = sdpDescription.substring(0, index1);
                String newstr2 = sdpDescription.substring(index2, sdpDescription.length());
                newsdpDescription = newstr1 + newstr2;

            }
        }
        return newsdpDescription;
    }

    private void drainCandidates() {
        // It does nothing after the first drain, because the queue is null and later candidates
        // are added directly.
        if (queuedRemoteCandidates != null && peerConnection != null) {
            for (IceCandidate candidate : queuedRemoteCandidates) {
                peerConnection.addIceCandidate(candidate);
            }
            queuedRemoteCandidates = null;
        }
    }

    /**
     * 补充发送地址
     *
     * @param candidate
     */
    public void addRemoteIceCandidate(final IceCandidate candidate) {
        // Candidates are dropped if no connection exists; before the drain they are queued,
        // because adding them needs the remote description to be set.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection != null) {
                    if (queuedRemoteCandidates != null) {
                        queuedRemoteCandidates.add(candidate);
                    } else {
                        peerConnection.addIceCandidate(candidate);
                    }
                }
            }
        });

    }

    /**
     * 配置远端的dec
     *
     * @param sdp
     */
    public void setRemoteDescription(final SessionDescription sdp) {
        // On the first remote description, the held local candidates are sent in arrival order and
        // the flag is set before the description is applied, so any candidate gathered later is
        // sent at once.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection == null) {
                    return;
                }
                if (!hasRemoteSdp) {
                    // Only the first call flushes the queue; later calls just set the description
                    // again.
                    for (int i = 0; i < queuedLocalCandidates.size(); i++) {

                        events.onIceCandidate(queuedLocalCandidates.get(i), tagType, userID);
                    }

                    queuedLocalCandidates.clear();

                    hasRemoteSdp = true;
                }
                peerConnection.setRemoteDescription(sdpObserver, sdp);
            }
        });
    }

    /**
     * 切换摄像头
     */
    private void switchCameraInternal() {
        // Needs at least two cameras and an open capturer; a null handler means no completion
        // callback.
        if (numberOfCameras < 2 || videoCapturer == null) {
            return;
        }
        videoCapturer.switchCamera(null);
    }

    /**
     * 关闭P2P
     */
    public void close() {
        // The peer connection is disposed before the video source. Listeners hear about the close
        // only after both are released, and the stats timer's thread is ended.
        statsTimer.cancel();
        if (peerConnection != null) {
            peerConnection.dispose();
            peerConnection = null;
        }
        if (videoSource != null) {
            videoSource.dispose();
            videoSource = null;
        }

        // The track references are dropped so a later onIceConnectionChange or remove call sees
        // null.
        localVideoTrack = null;
        remoteVideoTrack = null;

        events.onPeerConnectionClosed(tagType, userID);
    }

    public PeerConnection getPeerConnection() {
        return peerConnection;
    }

    public void switchCamera() {
        switchCameraInternal();
    }

    /**
     * A java.util.Timer cannot be scheduled again after cancel, so once close or
     * enableStatsEvents(false) has run, stats stay off for this object.
     */
    private Timer statsTimer = new Timer();

    public void enableStatsEvents(boolean enable, int periodMs) {
        if (enable) {
            try {
                // Starts at once and repeats every periodMs on the timer thread, then hops to the
                // executor; a non-positive period or a cancelled timer throws, and the catch below
                // swallows it, so nothing is scheduled.
                statsTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                getStats();
                            }
                        });
                    }
                }, 0, periodMs);
            } catch (Exception e) {
            }
        } else {
            statsTimer.cancel();
        }
    }

    private void getStats() {
        if (peerConnection == null) {
            return;
        }

        // A null track asks for stats of the whole connection; the reports go to events on
        // whatever thread the library calls back on.
        peerConnection.getStats(new StatsObserver() {
            @Override
            public void onComplete(final StatsReport[] statsReports) {
                events.onPeerConnectionStatsReady(statsReports, tagType, userID);
            }
        }, null);

    }


    public void addVideoTrack() {

        // Uses the tracks made in createPeerConnectionInternal, so these calls assume that it has
        // run and that the matching medium was sent.
        mediaStream.addTrack(localVideoTrack);
    }

    public void removeVideoTrack() {
        mediaStream.removeTrack(localVideoTrack);
    }

    public void addAudioTrack() {
        mediaStream.addTrack(localaudioTrack);
    }

    public void removeAudioTrack() {
        mediaStream.removeTrack(localaudioTrack);
    }

}

// Stand-in for the phone's WebRTC library (org.webrtc), whose native code loads only on a phone.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * One call's connection. It sends no media; it runs the signalling: an SDP offer made from the
 * stream added and the OfferToReceive constraints, one loopback host candidate per m-line once
 * the local description is set, the remote video stream of an answer that sends video, and ICE
 * CONNECTED, once, when a remote description and a remote candidate are both there.
 */
public class PeerConnection {

    public enum IceConnectionState {
        NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED
    }

    public enum IceGatheringState {
        NEW, GATHERING, COMPLETE
    }

    public enum SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED
    }

    public enum TcpCandidatePolicy {
        ENABLED, DISABLED
    }

    public enum BundlePolicy {
        BALANCED, MAXBUNDLE, MAXCOMPAT
    }

    public enum RtcpMuxPolicy {
        NEGOTIATE, REQUIRE
    }

    public enum KeyType {
        RSA, ECDSA
    }

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri) {
            this(uri, "", "");
        }

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.NEGOTIATE;
        public KeyType keyType = KeyType.ECDSA;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();
    }

    private final Observer observer;
    private final List<MediaStream> localStreams = new ArrayList<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private IceConnectionState iceConnectionState = IceConnectionState.NEW;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public boolean addStream(MediaStream stream) {
        return localStreams.add(stream);
    }

    /**
     * Here onCreateSuccess runs synchronously on the caller's thread before createOffer returns,
     * and onCreateFailure is never called; in the library the result arrives later, on its
     * signalling thread.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        boolean sendAudio = false;
        boolean sendVideo = false;
        for (MediaStream stream : localStreams) {
            sendAudio |= !stream.audioTracks.isEmpty();
            sendVideo |= !stream.videoTracks.isEmpty();
        }
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + System.identityHashCode(this)
                + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        appendMedia(sdp, "audio", "111", sendAudio, offers(constraints, "OfferToReceiveAudio"),
                "a=rtpmap:111 opus/48000/2\r\n");
        appendMedia(sdp, "video", "100 101 116", sendVideo, offers(constraints, "OfferToReceiveVideo"),
                "a=rtpmap:100 VP8/90000\r\na=rtpmap:101 VP9/90000\r\na=rtpmap:116 red/90000\r\n");
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp.toString()));
    }

    private static boolean offers(MediaConstraints constraints, String key) {
        for (MediaConstraints.KeyValuePair pair : constraints.mandatory) {
            if (pair.getKey().equals(key)) {
                return "true".equals(pair.getValue());
            }
        }
        return false;
    }

    private static void appendMedia(StringBuilder sdp, String kind, String payloads,
                                    boolean send, boolean receive, String rtpmaps) {
        if (!send && !receive) return;
        String direction = send ? (receive ? "sendrecv" : "sendonly") : "recvonly";
        sdp.append("m=").append(kind).append(" 9 UDP/TLS/RTP/SAVPF ").append(payloads).append("\r\n")
                .append("c=IN IP4 0.0.0.0\r\na=mid:").append(kind).append("\r\na=").append(direction)
                .append("\r\n").append(rtpmaps);
    }

    /** The mid of each m-line, in order. */
    private static List<String> mids(String sdp) {
        List<String> mids = new ArrayList<>();
        for (String line : sdp.split("\r\n")) {
            if (line.startsWith("a=mid:")) {
                mids.add(line.substring("a=mid:".length()));
            }
        }
        return mids;
    }

    /** The direction of the m-line of that kind, or null when there is none. */
    private static String direction(String sdp, String kind) {
        String media = null;
        for (String line : sdp.split("\r\n")) {
            if (line.startsWith("m=")) {
                media = line.substring(2).split(" ")[0];
            } else if (kind.equals(media) && line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) {
                return line.substring(2);
            }
        }
        return null;
    }

    /**
     * onSetSuccess and each candidate are delivered synchronously, with no network gathering and
     * no onIceGatheringChange or onSignalingChange callbacks, unlike the library, which works
     * asynchronously.
     */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        localDescription = sdp;
        sdpObserver.onSetSuccess();
        List<String> mids = mids(sdp.description);
        for (int i = 0; i < mids.size(); i++) {
            observer.onIceCandidate(new IceCandidate(mids.get(i), i,
                    "candidate:" + (i + 1) + " 1 udp 2122260223 127.0.0.1 " + (9000 + i) + " typ host"));
        }
    }

    /**
     * Any text is accepted without being parsed, so onSetFailure never fires in this stub.
     */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        remoteDescription = sdp;
        sdpObserver.onSetSuccess();
        String video = direction(sdp.description, "video");
        if (sdp.type == SessionDescription.Type.ANSWER
                && ("sendonly".equals(video) || "sendrecv".equals(video))) {
            MediaStream stream = new MediaStream("remote");
            stream.addTrack(new VideoTrack("remote-video"));
            observer.onAddStream(stream);
        }
        checkConnected();
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    /**
     * This stub returns true and keeps the candidate even before a remote description is set,
     * where the library rejects it.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        remoteCandidates.add(candidate);
        checkConnected();
        return true;
    }

    /**
     * The state goes straight from NEW to CONNECTED, skipping CHECKING, with no connectivity
     * checks run.
     */
    private void checkConnected() {
        if (iceConnectionState == IceConnectionState.NEW && remoteDescription != null
                && !remoteCandidates.isEmpty()) {
            iceConnectionState = IceConnectionState.CONNECTED;
            observer.onIceConnectionChange(iceConnectionState);
        }
    }

    /**
     * An empty report array is delivered at once here; the library reports asynchronously.
     */
    public boolean getStats(StatsObserver statsObserver, MediaStreamTrack track) {
        statsObserver.onComplete(new StatsReport[0]);
        return true;
    }

    public void dispose() {
        iceConnectionState = IceConnectionState.CLOSED;
        localStreams.clear();
    }
}

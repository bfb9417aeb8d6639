/*
 * Holds one joined audio/video meeting channel and turns app calls and server signaling into
 * WebRTC peer connections, member bookkeeping and whiteboard views. parse builds the instance from
 * the channel JSON, creates the RTC manager, whiteboard HTTP helper and WebSocket client, and
 * queues the WebSocket connect. join then announces the local user. Incoming WebSocket text goes
 * through OnWSChannelEvent to messageReceiveDeal, which dispatches on the "type" field.
 * PeerConnectionListener sends each local SDP and ICE candidate back over the same socket. A
 * one-second timer retries every peer connection that has not reached ICE connected within
 * maxCount ticks, and avMembers is the shared, uid-merged member list reported to the listeners.
 */
package com.y2w.av.lib;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.y2w.av.base.AVJson;
import com.y2w.av.base.WSClient;
import com.y2w.av.model.WSCrypto;
import com.y2w.av.model.WhiteBoard;
import com.y2w.av.model.WhiteBoardPage;
import com.y2w.av.rtc.LooperExecutor;
import com.y2w.av.rtc.RtcClientManage;
import com.y2w.av.util.AVStringUtil;
import com.y2w.av.wblib.common.WhiteBoardHttp;
import com.y2w.av.wblib.ui.WhiteBoardView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.VideoTrack;

public class Channel {
    private String TAG = Channel.class.getSimpleName();

    private Context context;

    /**
     * Local user identity. Outgoing commands carry it, and the PeerConnectionListener callbacks
     * compare a connection's uid against it to tell this user's own uploaded stream from a stream
     * viewed from another member.
     */
    private String userId;
    private String name;
    private String avatar;
    private String token;
    private String channelId;
    /**
     * Shared member list, at most one entry per uid as maintained by addMember. It is filled by
     * WebSocket events, track callbacks and whiteboard events, and the entries stored here are the
     * ones passed to the close callbacks.
     */
    private List<AVMember> avMembers;

    /**
     * Audio server settings read from the channel JSON. The address is passed through
     * AVStringUtil.getInternetAddress before it is stored.
     */
    private String audioServerAddr;
    private String audioServerPort;
    private String audioServerPassword;

    /**
     * STUN and TURN settings are only read once, in setRtcClientManage. Changing them after parse
     * has no effect on the existing RtcClientManage.
     */
    private String stunServerAddr;
    private String stunServerPort;
    private String turnServerAddr;
    private String turnServerPort;
    private String turnUserName;
    private String turnPassword;

    /**
     * URL handed to wsClient.connect by wsConnect.
     */
    private String meetRouter;

    private WSClient wsClient;
    /**
     * Created in setWsClient. Runs the WebSocket connect and every send, and is handed to each RTC
     * client factory, so signaling and connection work are queued on it.
     */
    private LooperExecutor looperExecutor;
    private RtcClientManage rtcClientManage;
    /**
     * One EGL base created in parse. Every peer connection receives its context from here, so all
     * video tracks share it.
     */
    private EglBase rootEglBase;
    private WhiteBoardHttp whiteBoardHttp;
    /**
     * Maps a whiteboard id to the view built for it. Only whiteBoardOpen adds entries, and only
     * whiteBoardClose removes them. Drawing and page-turn messages for ids not in this map are
     * ignored.
     */
    private Map<String, WhiteBoardView> whiteBoardMap;

    private OnMembersChangedListener onMembersChangedListener;
    private OnVideoListener onVideoListener;
    private OnAudioListener onAudioListener;
    private OnScreenListener onScreenListener;
    private OnWhiteBoardListener onWhiteBoardListener;

    //是否打开外放模式
    private boolean speaker;
    //是否开启静音模式
    private boolean mute;

    /**
     * Factory that returns a channel that is already connecting but not yet joined. The caller
     * must still call join to announce itself. The listeners should be set soon after, because
     * messages received before a listener is set are applied to the member list without any
     * callback.
     */
    public static Channel parse(Context context, AVJson channelJson,
                                String token, String userId, String name, String avatar) {
        Channel channel = new Channel();
        channel.setContext(context);
        channel.setToken(token);
        channel.setUserId(userId);
        channel.setName(name);
        channel.setAvatar(avatar);

        // Every value is read with getStr from fixed keys. The TURN user and password come from
        // the keys turnServerUser and turnServerPassword.
        channel.setChannelId(channelJson.getStr("channelId"));

        channel.setAudioServerAddr(AVStringUtil.getInternetAddress(channelJson.getStr("audioServerAddr")));
        channel.setAudioServerPort(channelJson.getStr("audioServerPort"));
        channel.setAudioServerPassword(channelJson.getStr("audioServerPassword"));

        channel.setStunServerAddr(channelJson.getStr("stunServerAddr"));
        channel.setStunServerPort(channelJson.getStr("stunServerPort"));
        channel.setTurnServerAddr(channelJson.getStr("turnServerAddr"));
        channel.setTurnServerPort(channelJson.getStr("turnServerPort"));
        channel.setTurnUserName(channelJson.getStr("turnServerUser"));
        channel.setTurnPassword(channelJson.getStr("turnServerPassword"));

        channel.setMeetRouter(channelJson.getStr("meetRouter"));

        // Order matters here. setWhiteBoardHttp needs context, userId, name, avatar and token to
        // be set already. setRtcClientManage reads the STUN and TURN fields set above.
        channel.setAvMembers();
        channel.setWhiteBoardMap();
        channel.setRootEglBase();
        channel.setWhiteBoardHttp();
        channel.setRtcClientManage();

        // setWsClient must come before wsConnect, because it creates both looperExecutor and
        // wsClient. wsConnect does nothing when wsClient is null.
        channel.setWsClient();
        channel.wsConnect();

        return channel;
    }

    private void setContext(Context context) {
        this.context = context;
    }

    private void setToken(String token) {
        this.token = token;
    }

    private void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * 获取用户ID
     *
     * @return
     */
    public String getUserId() {
        return userId;
    }

    /**
     * 获取用户名称
     *
     * @return
     */
    public String getName() {
        return name;
    }

    private void setName(String name) {
        this.name = name;
    }

    /**
     * 获取头像地址
     *
     * @return
     */
    public String getAvatar() {
        return avatar;
    }

    private void setAvatar(String avatar) {
        this.avatar = avatar;
    }


    /**
     * 获取频道ID
     *
     * @return
     */
    public String getChannelId() {
        return channelId;
    }

    private void setChannelId(String channelId) {
        this.channelId = channelId;
    }


    /**
     * 获取频道成员
     *
     * @return
     */
    private List<AVMember> getAvMembers() {
        return avMembers;
    }

    private void setAvMembers() {
        this.avMembers = new ArrayList<>();
    }


    private String getAudioServerAddr() {
        return audioServerAddr;
    }

    private void setAudioServerAddr(String audioServerAddr) {
        this.audioServerAddr = audioServerAddr;
    }

    private String getAudioServerPort() {
        return audioServerPort;
    }

    private void setAudioServerPort(String audioServerPort) {
        this.audioServerPort = audioServerPort;
    }

    private String getAudioServerPassword() {
        return audioServerPassword;
    }

    private void setAudioServerPassword(String audioServerPassword) {
        this.audioServerPassword = audioServerPassword;
    }

    private String getStunServerAddr() {
        return stunServerAddr;
    }

    private void setStunServerAddr(String stunServerAddr) {
        this.stunServerAddr = stunServerAddr;
    }

    private String getTurnServerAddr() {
        return turnServerAddr;
    }

    private void setTurnServerAddr(String turnServerAddr) {
        this.turnServerAddr = turnServerAddr;
    }

    private String getStunServerPort() {
        return stunServerPort;
    }

    private void setStunServerPort(String stunServerPort) {
        this.stunServerPort = stunServerPort;
    }

    private String getTurnServerPort() {
        return turnServerPort;
    }

    private void setTurnServerPort(String turnServerPort) {
        this.turnServerPort = turnServerPort;
    }

    private String getTurnUserName() {
        return turnUserName;
    }

    private void setTurnUserName(String turnUserName) {
        this.turnUserName = turnUserName;
    }

    private String getTurnPassword() {
        return turnPassword;
    }

    private void setTurnPassword(String turnPassword) {
        this.turnPassword = turnPassword;
    }

    private String getMeetRouter() {
        return meetRouter;
    }

    private void setMeetRouter(String meetRouter) {
        this.meetRouter = meetRouter;
    }

    private void setRootEglBase() {
        // Created once per channel and shared by every connection opened through openVideo and
        // openWebRtc.
        rootEglBase = EglBase.create();
    }

    private void setWhiteBoardMap() {
        this.whiteBoardMap = new HashMap<>();
    }

    private void setWhiteBoardHttp() {
        // Captures the identity fields as they are at this point. The same helper is also passed
        // to every WhiteBoardView.
        this.whiteBoardHttp = new WhiteBoardHttp(context, userId, name, avatar, token);
    }


    /**
     * 设置成员变化监听
     *
     * @param onMembersChangedListener
     */
    public void setOnMembersChangedListener(OnMembersChangedListener onMembersChangedListener) {
        this.onMembersChangedListener = onMembersChangedListener;
    }

    /**
     * 设置视频回调监听
     *
     * @param onVideoListener
     */
    public void setOnVideoListener(OnVideoListener onVideoListener) {
        this.onVideoListener = onVideoListener;
    }

    /**
     * 设置音频回调监听
     *
     * @param onAudioListener
     */
    public void setOnAudioListener(OnAudioListener onAudioListener) {
        this.onAudioListener = onAudioListener;
    }

    /**
     * 设置屏幕共享回调监听
     *
     * @param onScreenListener
     */
    public void setOnScreenListener(OnScreenListener onScreenListener) {
        this.onScreenListener = onScreenListener;
    }

    /**
     * 设置白板回调监听
     *
     * @param onWhiteBoardListener
     */
    public void setOnWhiteBoardListener(OnWhiteBoardListener onWhiteBoardListener) {
        this.onWhiteBoardListener = onWhiteBoardListener;
    }

    /**
     * 打开音频
     */
    public void openAudio() {
        // Only broadcasts an openAudio command. Local audio tracks are handled separately through
        // addAudioTrack and removeAudioTrack.
        sendOpenAudio();
    }

    /**
     * 关闭音频
     */
    public void closeAudio() {
        sendCloseAudio();
    }

    /**
     * 打开视频
     */
    public void openVideo() {
        // Publishes the local camera. The uid is the local userId and the tag is "video", so the
        // resulting SDP goes out as presenterVideo and ICE connected triggers the openVideo
        // broadcast.
        openVideo(context, TrackType.video.toString(), userId);
    }

    /**
     * Opens one peer connection for a (uid, tag) pair. When uid is the local user it uploads; for
     * any other uid it views that member's stream. The MemberStatusNotify, openVideo and
     * openScreen handlers call it, and so does the retry timer.
     */
    private void openVideo(Context context, String tagType, String userId) {
        // rtcClientManage is only null if parse was bypassed. In that case no retry record is
        // added and the timer is not started.
        if (rtcClientManage == null) return;

        // The retry record is added before the connection is created. This way an onIceConnected
        // callback on another thread always finds a record to mark through videoConnected.
        addVideoRecList(userId, tagType);
        videoTimerOpen();

        // Both video and audio are requested. openWebRtc is the variant that lets the caller
        // choose.
        rtcClientManage.addRtcClientFactory(context, looperExecutor,
                new PeerConnectionListener(),
                rootEglBase.getEglBaseContext(),
                tagType, userId, this,true,true);
        // Starts negotiation for the same (uid, tag) pair that was just registered with the
        // factory. Its results come back through PeerConnectionListener.
        rtcClientManage.peerConnection(userId, tagType);
    }

    /**
     * 打开音频流
     */
    public void openonlyAudio() {
        // Uploads with the "video" tag but with video disabled and audio enabled. The signaling is
        // therefore identical to a camera upload, including the openVideo broadcast on ICE
        // connected.
        openWebRtc(context, TrackType.video.toString(), userId,false,true);
    }
    public void openVideo2Audio() {
        // Same upload as openonlyAudio, but with both video and audio enabled.
        openWebRtc(context, TrackType.video.toString(), userId,true,true);
    }
    /**
     * 打开音视频流
     */
    private void openWebRtc(Context context, String tagType, String userId,boolean openvideo,boolean openaudio) {
        // Same sequence as the private openVideo, with the video and audio flags passed through to
        // addRtcClientFactory. The retry timer reopens a failed connection through openVideo, and
        // that always requests both video and audio.
        if (rtcClientManage == null) return;

        addVideoRecList(userId, tagType);
        videoTimerOpen();

        rtcClientManage.addRtcClientFactory(context, looperExecutor,
                new PeerConnectionListener(),
                rootEglBase.getEglBaseContext(),
                tagType, userId, this,openvideo,openaudio);
        rtcClientManage.peerConnection(userId, tagType);
    }

    /**
     * 关闭视频
     */
    public void closeVideo() {
        // Broadcasts closeVideo and then tears down the "video" connection of every member
        // currently in avMembers. Screen-share connections are left open.
        sendCloseVideo();
        for (int i = 0; i < avMembers.size(); i++) {
            closeVideo(avMembers.get(i).getUid());
        }
    }

    /**
     * 创建白板
     */
    public void openWhiteBoard() {
        // Default whiteboard with type "normal" and empty tags and data.
        openWhiteBoard("normal", "", "");
    }

    /**
     * 创建白板
     */
    public void openWhiteBoard(String type, String tags, String data) {
        // Creates the whiteboard over HTTP first. Only after the server returns it does the
        // channel broadcast startwhiteboard with the new id and open it locally.
        whiteBoardHttp.whiteBoardCreate(channelId, type, tags, data, new AVBack.Result<WhiteBoard>() {
            @Override
            public void onSuccess(WhiteBoard data) {
                // A null result sends nothing, and whiteBoardOpen returns at once for null. Either
                // way the listener receives no callback.
                if (data != null) {
                    sendOpenWhiteBoard(data.getId());
                }
                whiteBoardOpen(data);
            }

            /**
             * 错误回调
             *
             * @param code 错误码
             */
            @Override
            public void onError(Integer code) {
                // Creation errors reach the listener only if one is set when the response arrives.
                if(onWhiteBoardListener != null ){
                    onWhiteBoardListener.onError(code);
                }
            }
        });
    }

    /**
     * 关闭白板
     */
    public void closeWhiteBoard(String whiteBoardId) {
        sendCloseWhiteBoard(whiteBoardId);
    }

    /**
     * 退出频道
     */
    public void leave() {
        // Peer connections are closed and the retry timer is stopped before leaving. Otherwise a
        // pending record could reopen a connection after the channel is left. The leave message is
        // queued on looperExecutor; the disconnect, called directly, queues the close behind it.
        if (rtcClientManage != null) {
            rtcClientManage.closeClientFactory();
        }
        videoTimerClose();
        sendLeaveRoom();
        wsClose();
    }

    /**
     * 加入频道
     */
    public void join() {
        // Sends joinChannel through wsSend, which queues it on the same looperExecutor that parse
        // used for the connect task.
        sendJoinRoom();
    }

    private void setRtcClientManage() {
        // The manager is keyed by the local userId and receives the STUN and TURN endpoints and
        // credentials stored by parse.
        rtcClientManage = new RtcClientManage(userId, getStunServerAddr(), getStunServerPort(),
                getTurnServerAddr(), getTurnServerPort(), getTurnUserName(), getTurnPassword());
    }

    /**
     * Does nothing when onWhiteBoardListener is null, so no view is built and whiteBoardMap is not
     * updated. The pages are fetched first. They are set on the view after addMember and before
     * onOpen, so the listener receives a view that already has its pages. Fetch errors are
     * passed to onWhiteBoardListener.onError.
     */
    private void whiteBoardOpen(WhiteBoard whiteBoard) {
        // A whiteBoardMap entry is created only when the page fetch succeeds and the id is not
        // already present. If a second open arrives for the same id, the listener still gets the
        // new view, but the map keeps the first one.
        if (whiteBoard == null) return;

        if (onWhiteBoardListener != null) {
            whiteBoardHttp.whiteBoardPagesGet(whiteBoard.getId(), new AVBack.Result<List<WhiteBoardPage>>() {
                @Override
                public void onSuccess(List<WhiteBoardPage> data) {
                    // The member entry for a whiteboard uses the sender id. For a board this
                    // client created, the data comes straight from the create call, and the shown
                    // code does not set a sender id on it.
                    AVMember avMember = new AVMember();
                    avMember.setUid(whiteBoard.getSendId());
                    avMember.setWhiteBoardOpened(true);

                    WhiteBoardView whiteBoardView = new WhiteBoardView(context, userId, name, avatar, token, whiteBoard, whiteBoardHttp,
                            new WhiteBoardView.WBOperateListener() {
                                @Override
                                public void operate(int oper, String whiteBoardId, String pageId) {
                                    // Only operation code 1 (draw) produces a message, a drawing
                                    // notice carrying the whiteboard and page ids. Other codes are
                                    // ignored.
                                    switch (oper) {
                                        case 1://draw
                                            sendDrawWhiteBoard(whiteBoardId,pageId);
                                            break;
                                    }
                                }
                            });
                    avMember.setWhiteBoardView(whiteBoardView);

                    if (!whiteBoardMap.containsKey(whiteBoard.getId())) {
                        whiteBoardMap.put(whiteBoard.getId(), whiteBoardView);
                    }

                    // addMember does not copy an open whiteboard onto an existing entry. The view
                    // therefore reaches the UI only through the member object passed to onOpen.
                    addMember(avMember);
                    whiteBoardView.setWhiteBoardPages(data);
                    onWhiteBoardListener.onOpen(avMember);
                }

                @Override
                public void onError(Integer code) {
                    onWhiteBoardListener.onError(code);
                }
            });
        }

    }

    /**
     * Reports a closed whiteboard. It does nothing unless a listener is set and the id is in
     * whiteBoardMap, so closing an unknown id sends no callback.
     */
    private void whiteBoardClose(String whiteBoardId,String sendId) {
        if (whiteBoardId == null) return;

        if (onWhiteBoardListener != null && whiteBoardMap.containsKey(whiteBoardId)) {
            AVMember avMember = new AVMember();
            avMember.setUid(sendId);
            avMember.setWhiteBoardOpened(false);
            WhiteBoardView whiteBoardView = whiteBoardMap.get(whiteBoardId);
            avMember.setWhiteBoardView(whiteBoardView);

            // With whiteBoardOpened false, addMember clears the whiteboard flag and view on the
            // sender's existing entry, or adds this member if the sender is not listed yet.
            addMember(avMember);
            onWhiteBoardListener.onClose(avMember);
            // The view is removed from the map only after onClose, so the listener receives the
            // view it had been showing.
            whiteBoardMap.remove(whiteBoardId);
        }
    }

    /**
     * Handles another client's drawing notice by reloading that page in the local view.
     */
    private void whiteBoardDrawing(String whiteBoardId, String pageId) {
        if (whiteBoardId == null) return;

        if (onWhiteBoardListener != null && whiteBoardMap.containsKey(whiteBoardId)) {
            String curPageId = whiteBoardMap.get(whiteBoardId).getCurPageId();
            // A reload happens only when the view has no current page or is showing the drawn
            // page. For example, with page "p2" shown, a notice for "p2" refreshes it and a notice
            // for "p5" is ignored.
            if(AVStringUtil.isEmpty(curPageId) || curPageId.equals(pageId)) {
                whiteBoardMap.get(whiteBoardId).refreshPage(pageId);
            }
        }
    }

    private void whiteBoardTurnPage(String whiteBoardId, int pageIndex) {
        Log.i(TAG,"--whiteBoardTurnPage ="+pageIndex);
        if (whiteBoardId == null) return;

        // Negative indices are dropped. The second argument of turnPage is always true on this
        // path.
        if (onWhiteBoardListener != null && whiteBoardMap.containsKey(whiteBoardId) && pageIndex > -1) {
            whiteBoardMap.get(whiteBoardId).turnPage(pageIndex,true);
        }
    }

    /**
     * 获取是否开启外放模式
     *
     * @return
     */
    public boolean isSpeaker() {
        return speaker;
    }

    /**
     * Voice-call volume saved by setSpeaker(true) and restored by setSpeaker(false). It is 0 until
     * the first setSpeaker(true).
     */
    private int currVolume = 0;

    /**
     * 设置外放模式
     *
     * @param speaker
     */
    public void setSpeaker(boolean speaker) {
        // Switches the voice-call route between the loudspeaker and the earpiece through
        // AudioManager. Failures are caught and printed, and the speaker flag then stays as it
        // was.
        if (speaker) {//开启扬声器模式
            try {
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                audioManager.setMode(AudioManager.MODE_IN_CALL);
                // The current volume is saved on every call to setSpeaker(true), even when the
                // speakerphone is already on. In that case the saved value is the already raised
                // volume.
                currVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
                // The speaker flag is set only when the speakerphone was off and is switched on
                // here. If it was already on, isSpeaker keeps its previous value.
                if(!audioManager.isSpeakerphoneOn()){
                    audioManager.setSpeakerphoneOn(true);
                    // Raises the voice-call stream to its maximum. A flags value of 0 requests no
                    // extra behaviour such as showing the volume UI.
                    audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                            audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL),
                            0);
                    this.speaker = speaker;
                }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {//关闭扬声器模式
            try {
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                if (audioManager != null) {
                    // The saved volume is restored only if the speakerphone was actually on. The
                    // flag becomes false whenever an AudioManager is available.
                    if (audioManager.isSpeakerphoneOn()) {
                        audioManager.setSpeakerphoneOn(false);
                        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, currVolume,
                                0);
                    }
                    this.speaker = speaker;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * 是否是无声模式
     *
     * @return
     */
    public boolean isMute() {
        return mute;
    }

    /**
     * 设置静音模式
     *
     * @param mute
     */
    public void setMute(boolean mute) {
        // Mutes the device microphone through AudioManager, not a WebRTC track. The mute flag
        // changes only if the call does not throw.
        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setMicrophoneMute(mute);
            this.mute = mute;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 切换摄像头(仅限于视频直播)
     */
    public void switchCamera() {
        // The methods from here to removeAudioTrack only forward to rtcClientManage when it
        // exists. What they affect is decided there.
        if (rtcClientManage != null) {
            rtcClientManage.switchCamera();
        }
    }

    /**
     * 双向视频和音频打开本地视频
     */
    public void addVideoTrack() {
        if (rtcClientManage != null) {
            rtcClientManage.addVideoTrack();
        }
    }

    /**
     * 双向视频和音频关闭本地视频
     */
    public void removeVideoTrack() {
        if (rtcClientManage != null) {
            rtcClientManage.removeVideoTrack();
        }
    }

    /**
     * 双向视频和音频打开本地音频
     */
    public void addAudioTrack() {
        if (rtcClientManage != null) {
            rtcClientManage.addAudioTrack();
        }
    }

    /**
     * 双向视频和音频关闭本地音频
     */
    public void removeAudioTrack() {
        if (rtcClientManage != null) {
            rtcClientManage.removeAudioTrack();
        }
    }


    /**
     * One pending connection attempt tracked by the retry timer. trackOk is set when ICE connects,
     * and count is the number of timer ticks the attempt has waited.
     */
    class VideoRec {
        String userId;
        String tagType;
        boolean trackOk;
        int count;
        int times;

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getTagType() {
            return tagType;
        }

        public void setTagType(String tagType) {
            this.tagType = tagType;
        }

        public boolean isTrackOk() {
            return trackOk;
        }

        public void setTrackOk(boolean trackOk) {
            this.trackOk = trackOk;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public int getTimes() {
            return times;
        }

        public void setTimes(int times) {
            this.times = times;
        }
    }

    //*************************************************************************//
    private Timer videoTimer;
    private TimerTask videoTask;
    /**
     * Created lazily by addVideoRecList. It is read and changed only inside methods that
     * synchronize on this channel.
     */
    private List<VideoRec> videoRecList;
    /**
     * Number of one-second ticks a connection may stay unconnected before it is reopened. With 30,
     * a record created at count 0 is reopened on the 31st tick, about 30 seconds after the timer
     * first sees it.
     */
    private int maxCount = 30;

    /**
     * Always appends a new record, even if one already exists for the same user and tag. Opening
     * the same pair twice therefore leaves two records.
     */
    private synchronized void addVideoRecList(String userId, String tagType) {
        if (videoRecList == null) {
            videoRecList = new ArrayList<>();
        }
        VideoRec videoRec = new VideoRec();
        videoRec.setUserId(userId);
        videoRec.setTagType(tagType);
        videoRec.setTrackOk(false);
        videoRec.setCount(0);
        videoRec.setTimes(0);
        videoRecList.add(videoRec);
    }

    /**
     * Starts the retry timer only if none is running. Calls made while it runs return at once,
     * because the running timer already picks up records added later.
     */
    private void videoTimerOpen() {
        try {
            if (videoTimer != null) {
                return;
            }
            if (videoTimer == null) {
                // A daemon timer, so it does not keep the process alive on its own.
                videoTimer = new Timer(true);
                videoTask = new TimerTask() {
                    @Override
                    public void run() {

                        videoOpenDeal();
                    }
                };
                // First run is immediate, then once every 1000 ms.
                videoTimer.schedule(videoTask, 0, 1000);
            } else {
                videoTimer.cancel();
                videoTimer = null;
                videoTimer = new Timer(true);

                videoTask = null;
                videoTask = new TimerTask() {
                    @Override
                    public void run() {
                        videoOpenDeal();
                    }
                };
                videoTimer.schedule(videoTask, 0, 1000);

            }
        } catch (Exception ex) {

        }
    }

    /**
     * Runs once a second on the timer thread and drives the retry of peer connections that have
     * not reached ICE connected. Records whose track connected are dropped. The others count one
     * tick each. A record that reaches maxCount ticks is dropped and its connection is opened
     * again through openVideo, which adds a fresh record with a count of 0. When the list is empty
     * the timer stops itself. The list is changed only while holding this channel's lock, since
     * the executor thread adds and marks records too.
     */
    private synchronized void videoOpenDeal() {
        if (videoRecList == null || videoRecList.size() == 0) {
            videoTimerClose();
            return;
        }
        // The loop walks a copy because it removes and re-adds records in videoRecList. Doing that
        // while iterating videoRecList itself would throw ConcurrentModificationException.
        List<Channel.VideoRec> tempList = new ArrayList<>();
        for (Channel.VideoRec videoRec : videoRecList) {
            tempList.add(videoRec);
        }
        for (Channel.VideoRec videoRec : tempList) {
            if (videoRec.isTrackOk()) {
                videoRecList.remove(videoRec);
                continue;
            }

            // Removing and re-adding moves the record to the end of videoRecList, with its count
            // raised by one.
            if (videoRec.getCount() < maxCount) {
                videoRecList.remove(videoRec);
                videoRec.setCount(videoRec.getCount() + 1);
                videoRecList.add(videoRec);
                continue;
            } else {
                // openVideo adds a fresh record. videoTimerOpen then returns early because this
                // timer is still running. Since this method holds the lock, the re-entrant call to
                // addVideoRecList does not block.
                videoRecList.remove(videoRec);
                //重新开启视频
                openVideo(context, videoRec.getTagType(), videoRec.getUserId());
            }
        }
    }

    /**
     * Called from leave and from the timer's own task when the list is empty. Pending records are
     * kept, and a later openVideo starts a new timer that processes them.
     */
    private void videoTimerClose() {
        try {
            if (videoTimer != null) {
                videoTimer.cancel();
                videoTimer = null;
                videoTask = null;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Drops the records of a connection that was closed or whose member left, so the timer does
     * not reopen it.
     */
    private synchronized void removeVideoRec(String userId, String tagType) {
        // Removes every record matching both uid and tag, including duplicates.
        if (videoRecList == null) return;
        for (Channel.VideoRec videoRec : new ArrayList<>(videoRecList)) {
            if (videoRec.getUserId().equals(userId) && videoRec.getTagType().equals(tagType)) {
                videoRecList.remove(videoRec);
            }
        }
    }

    /**
     * Marks only the first record matching the pair. The next timer tick then drops it.
     */
    private synchronized void videoConnected(String userId, String tagType) {
        for (Channel.VideoRec videoRec : videoRecList) {
            if (videoRec.getUserId().equals(userId) && videoRec.getTagType().equals(tagType)) {
                videoRec.setTrackOk(true);
                break;
            }
        }
    }

    //*********************************************************************************************//
    //************                                webSocket相关                          *************//
    //**********************************************************************************************//

    /**
     * 设置更新频道ws
     */
    private void setWsClient() {
        // Events from the socket are delivered to OnWSChannelEvent, and from there to
        // messageReceiveDeal.
        looperExecutor = new LooperExecutor();
        wsClient = new WSClient(looperExecutor, new OnWSChannelEvent());
    }

    /**
     * ws连接wsUrl
     */
    private void wsConnect() {
        if (wsClient != null) {
            // The connect runs on looperExecutor rather than on the calling thread.
            looperExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    wsClient.connect(meetRouter);
                }
            });
        }
    }

    /**
     * ws send
     */
    private void wsSend(final String content) {
        // Each message is queued as its own task on looperExecutor. Nothing is sent when wsClient
        // is null.
        if (wsClient != null) {
            looperExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    wsClient.send(content);
                }
            });
        }
    }

    private void wsClose() {
        if (wsClient != null) {
            wsClient.disconnect(true);
        }
    }

    /**
     * Forwards socket text to messageReceiveDeal. Close and error events are only logged, so a
     * dropped socket produces no listener callback.
     */
    private final class OnWSChannelEvent implements WSClient.WebSocketChannelEvents {

        @Override
        public void onWebSocketMessage(final String message) {
            messageReceiveDeal(message);
            Log.i(TAG,"--ws message"+message);
        }

        @Override
        public void onWebSocketClose() {
            Log.i(TAG,"--ws closed");
        }

        @Override
        public void onWebSocketError(String description) {
            Log.i(TAG,"--ws Error"+description);
        }
    }

    /**
     * 自定义消息
     *
     * @param message
     * @return
     */
    private void messageReceiveDeal(String message) {
        // Empty text is ignored. Any other text is parsed as JSON and dispatched on its "type"
        // field. Unknown types, and the error type, change nothing.
        if (AVStringUtil.isEmpty(message)) return;

        AVJson messageJson = new AVJson(message);
        String type = messageJson.getStr("type");
        Log.i(TAG, "--------type =" + type);

        // A join message adds the sender to avMembers through addMember, which merges with an
        // existing entry, and then reports onJoin.
        if (WSCrypto.WSCmdType.joinChannel.toString().equals(type)) {//加入频道
            WSCrypto.AVCmd avCmd = WSCrypto.AVCmd.parse(messageJson);
            AVMember avMember = new AVMember();
            avMember.setUid(avCmd.getSenderId());

            addMember(avMember);

            if (onMembersChangedListener != null) {
                onMembersChangedListener.onJoin(avMember);
            }
        } else if (WSCrypto.WSCmdType.quitChannel.toString().equals(type)) {//离开频道
            WSCrypto.AVCmd avCmd = WSCrypto.AVCmd.parse(messageJson);
            AVMember avMember = new AVMember();
            avMember.setUid(avCmd.getSenderId());

            // Besides removing the member, the retry records for both of its track types are
            // dropped so that the timer does not reopen its connections.
            removeMember(avCmd.getSenderId());
            removeVideoRec(avCmd.getSenderId(), TrackType.video.toString());
            removeVideoRec(avCmd.getSenderId(), TrackType.screen.toString());

            if (onMembersChangedListener != null) {
                onMembersChangedListener.onLeave(avMember);
            }
        } else if (WSCrypto.WSCmdType.openAudio.toString().equals(type)) {//打开音频
            // Audio open adds or merges the sender before onOpen. Audio close, below, only
            // notifies and leaves avMembers unchanged.
            WSCrypto.AVCmd avCmd = WSCrypto.AVCmd.parse(messageJson);
            AVMember avMember = new AVMember();
            avMember.setUid(avCmd.getSenderId());

            addMember(avMember);

            if (onAudioListener != null) {
                onAudioListener.onOpen(avMember);
            }
        } else if (WSCrypto.WSCmdType.closeAudio.toString().equals(type)) {//关闭音频
            WSCrypto.AVCmd avCmd = WSCrypto.AVCmd.parse(messageJson);
            AVMember avMember = new AVMember();
            avMember.setUid(avCmd.getSenderId());

            if (onAudioListener != null) {
                onAudioListener.onClose(avMember);
            }
        } else if (WSCrypto.WSCmdType.presenterVideo.toString().equals(type)) {
            //收到是自己上传的视频流的answer
            String sdp = messageJson.getStr("sessionbescription");
            String senderId = messageJson.getStr("senderId");
            // Answer to this client's own camera upload. It is applied to the connection keyed by
            // the senderId from the message and the "video" tag.
            SessionDescription sessionDescription = new SessionDescription(SessionDescription.Type.ANSWER, sdp);

            rtcClientManage.setRemoteDescription(sessionDescription, senderId, TrackType.video.toString());
        } else if (WSCrypto.WSCmdType.presenterVideoIceCandidate.toString().equals(type)) {
            //接收自己视频流的候选IceCandidate
            AVJson icejson = messageJson.get("iceCandidate");
            // Builds the WebRTC candidate from the nested iceCandidate object's sdpMid,
            // sdpMLineIndex and candidate fields. The same construction repeats in the three
            // candidate branches below.
            IceCandidate iceCandidate = new IceCandidate(
                    icejson.getStr("sdpMid"),
                    icejson.getInt("sdpMLineIndex"),
                    icejson.getStr("candidate"));
            String senderId = messageJson.getStr("senderId");

            rtcClientManage.addRemoteIceCandidate(iceCandidate, senderId, TrackType.video.toString());
        } else if (WSCrypto.WSCmdType.openVideo.toString().equals(type)) {//打开视频
            WSCrypto.AVCmd avCmd = WSCrypto.AVCmd.parse(messageJson);

            // Another member started publishing, so a viewer connection is opened for the "video"
            // tag under that member's uid.
            openVideo(context, TrackType.video.toString(), avCmd.getSenderId());
        } else if (WSCrypto.WSCmdType.closeVideo.toString().equals(type)) {//关闭视频
            WSCrypto.AVCmd avCmd = WSCrypto.AVCmd.parse(messageJson);
            // Closes only the sender's viewer connection, retry record and video track.
            closeVideo(avCmd.getSenderId());
        } else if (WSCrypto.WSCmdType.viewerVideo.toString().equals(type)) {//获取其他人视频流的answer
            String sdp = messageJson.getStr("sessionbescription");
            String otherId = messageJson.getStr("otheruserId");
            SessionDescription sessionDescription = new SessionDescription(SessionDescription.Type.ANSWER, sdp);

            // Answer for a viewer connection. It is keyed by otheruserId, the uid that openVideo
            // used when it created the connection.
            rtcClientManage.setRemoteDescription(sessionDescription, otherId, TrackType.video.toString());
        } else if (WSCrypto.WSCmdType.viewerVideoIceCandidate.toString().equals(type)) {//获取其他人视频流的候选IceCandidate
            AVJson icejson = messageJson.get("iceCandidate");
            IceCandidate iceCandidate = new IceCandidate(
                    icejson.getStr("sdpMid"),
                    icejson.getInt("sdpMLineIndex"),
                    icejson.getStr("candidate"));
            String otherId = messageJson.getStr("otheruserId");

            rtcClientManage.addRemoteIceCandidate(iceCandidate, otherId, TrackType.video.toString());
        } else if (WSCrypto.WSCmdType.openScreen.toString().equals(type)) {//打开屏幕共享
            WSCrypto.AVCmd avCmd = WSCrypto.AVCmd.parse(messageJson);

            // Screen sharing reuses openVideo with the "screen" tag. onLocalDescription then sends
            // the offer as viewerScreen.
            openVideo(context, TrackType.screen.toString(), avCmd.getSenderId());
        } else if (WSCrypto.WSCmdType.closeScreen.toString().equals(type)) {//关闭屏幕共享
            WSCrypto.AVCmd avCmd = WSCrypto.AVCmd.parse(messageJson);

            closeScreen(avCmd.getSenderId());
        } else if (WSCrypto.WSCmdType.presenterScreen.toString().equals(type)) {//收到是自己上传的屏幕流的answer
            String sdp = messageJson.getStr("sessionbescription");
            String senderId = messageJson.getStr("senderId");
            SessionDescription sessionDescription = new SessionDescription(SessionDescription.Type.ANSWER, sdp);

            // Own screen upload answer. Outgoing screen uploads are not started anywhere in this
            // class, but the answer is still routed to the "screen" connection of senderId.
            rtcClientManage.setRemoteDescription(sessionDescription, senderId, TrackType.screen.toString());
        } else if (WSCrypto.WSCmdType.presenterScreenIceCandidate.toString().equals(type)) {//接收自己屏幕流的候选IceCandidate
            AVJson icejson = messageJson.get("iceCandidate");
            IceCandidate iceCandidate = new IceCandidate(
                    icejson.getStr("sdpMid"),
                    icejson.getInt("sdpMLineIndex"),
                    icejson.getStr("candidate"));
            String senderId = messageJson.getStr("senderId");

            rtcClientManage.addRemoteIceCandidate(iceCandidate, senderId, TrackType.screen.toString());
        } else if (WSCrypto.WSCmdType.viewerScreen.toString().equals(type)) {//获取其他人屏幕流的answer
            String sdp = messageJson.getStr("sessionbescription");
            String otherId = messageJson.getStr("otheruserId");
            SessionDescription sessionDescription = new SessionDescription(SessionDescription.Type.ANSWER, sdp);

            rtcClientManage.setRemoteDescription(sessionDescription, otherId, TrackType.screen.toString());
        } else if (WSCrypto.WSCmdType.viewerScreenIceCandidate.toString().equals(type)) {//获取其他人屏幕流的候选IceCandidate
            AVJson icejson = messageJson.get("iceCandidate");
            IceCandidate iceCandidate = new IceCandidate(
                    icejson.getStr("sdpMid"),
                    icejson.getInt("sdpMLineIndex"),
                    icejson.getStr("candidate"));
            String otherId = messageJson.getStr("otheruserId");

            rtcClientManage.addRemoteIceCandidate(iceCandidate, otherId, TrackType.screen.toString());
        } else if (WSCrypto.WSCmdType.MemberStatusNotify.toString().equals(type)) {//成员状态
            // Status of the members already in the channel. For each listed member, viewer
            // connections open first, then the member is merged and onJoin is reported, one member
            // at a time.
            List<AVJson> memberJsonList = messageJson.getList("members");
            for (AVJson json : memberJsonList) {
                boolean audioOpened = json.getBool("audioOpened");
                boolean videoOpened = json.getBool("videoOpened");
                boolean screenOpened = json.getBool("screenOpened");
                String uid = json.getStr("othermemberId");

                if (videoOpened) {
                    openVideo(context, TrackType.video.toString(), uid);
                }
                if (screenOpened) {
                    openVideo(context, TrackType.screen.toString(), uid);
                }

                AVMember avMember = new AVMember();
                avMember.setUid(uid);
                avMember.setAudioOpened(audioOpened);
                avMember.setVideoOpened(videoOpened);
                avMember.setScreenOpened(screenOpened);
                // A new uid is stored with all three flags. For an existing uid, addMember keeps
                // that entry's stored audio, video and screen flags.
                addMember(avMember);

                if (onMembersChangedListener != null) {
                    onMembersChangedListener.onJoin(avMember);
                }
            }
        } else if (WSCrypto.WSCmdType.startwhiteboard.toString().equals(type)) {//开始
            final String senderId = messageJson.getStr("senderId");
            final String whiteboardID = messageJson.getStr("whiteboardID");

            Log.i(TAG,"--whiteboardID ="+whiteboardID);
            // Another client opened a whiteboard, so its details are fetched by id over HTTP. The
            // sender id is attached and the normal open path builds the view. A failed fetch
            // produces no callback.
            whiteBoardHttp.whiteBoardGet(whiteboardID, new AVBack.Result<WhiteBoard>() {
                @Override
                public void onSuccess(WhiteBoard data) {
                    Log.i(TAG,"--getTags ="+data.getTags());
                data.setSendId(senderId);
                    whiteBoardOpen(data);
                }

                @Override
                public void onError(Integer code) {
                }
            });
        } else if (WSCrypto.WSCmdType.finishwhiteboard.toString().equals(type)) {//停止
            String senderId = messageJson.getStr("senderId");
            String whiteboardID = messageJson.getStr("whiteboardID");

            // Same close path as used for boards this client closes.
            whiteBoardClose(whiteboardID,senderId);
        } else if (WSCrypto.WSCmdType.drawing.toString().equals(type)) {//正在绘制
            String pageID = messageJson.getStr("pageID");
            String whiteboardID = messageJson.getStr("whiteboardID");

            whiteBoardDrawing(whiteboardID, pageID);
        } else if (WSCrypto.WSCmdType.pageturn.toString().equals(type)) {//正在翻页
            // The page index is read as an int from the message. whiteBoardTurnPage then drops
            // negative values.
            int pageIndex = messageJson.getInt("pageIndex");
            String whiteboardID = messageJson.getStr("whiteboardID");

            Log.e(TAG,"--pageturn pageIndex ="+pageIndex);
            whiteBoardTurnPage(whiteboardID, pageIndex);
        } else if(WSCrypto.WSCmdType.error.toString().equals(type)) {
        }
    }

    /**
     * Tears down a member's "video" viewer or upload connection and its retry record. The listener
     * is called only when the uid is in avMembers, and it receives that stored entry with the
     * track cleared.
     */
    private void closeVideo(String uid) {
        if (rtcClientManage != null) {
            rtcClientManage.closeClientFactory(uid, TrackType.video.toString());
        }
        removeVideoRec(uid, TrackType.video.toString());

        int index = -1;
        for (int i = 0; i < avMembers.size(); i++) {
            if (uid.equals(avMembers.get(i).getUid())) {
                index = i;
                break;
            }
        }
        if (index >= 0) {
            avMembers.get(index).setVideoTrack(null);
            avMembers.get(index).setVideoOpened(false);
            if (onVideoListener != null) {
                onVideoListener.onClose(avMembers.get(index));
            }
        }
    }

    /**
     * Like closeVideo(uid), for the member's screen share.
     */
    private void closeScreen(String uid) {
        if (rtcClientManage != null) {
            rtcClientManage.closeClientFactory(uid, TrackType.screen.toString());
        }
        removeVideoRec(uid, TrackType.screen.toString());

        for (AVMember avMember : avMembers) {
            if (uid.equals(avMember.getUid())) {
                avMember.setScreenTrack(null);
                avMember.setScreenOpened(false);
                if (onScreenListener != null) {
                    onScreenListener.onClose(avMember);
                }
                break;
            }
        }
    }

    /**
     * Merges by uid. A new uid is appended as given. For an existing uid, the stored entry is kept
     * at the same index, so list order is unchanged, and only a few fields are copied into it.
     */
    private synchronized void addMember(AVMember avMember) {
        int index = -1;
        for (int i = 0; i < avMembers.size(); i++) {
            if (avMember.getUid().equals(avMembers.get(i).getUid())) {
                index = i;
                break;
            }
        }
        if (index < 0) {
            avMembers.add(avMember);
        } else {
            AVMember member = avMembers.get(index);
            avMembers.remove(index);
            // Non-null tracks replace the stored ones and set their open flags. Null tracks leave
            // the stored entry unchanged, so clearing a track is done directly on the entry, as
            // closeVideo does.
            if (avMember.getVideoTrack() != null) {
                member.setVideoTrack(avMember.getVideoTrack());
                member.setVideoOpened(true);
            }
            if (avMember.getScreenTrack() != null) {
                member.setScreenTrack(avMember.getScreenTrack());
                member.setScreenOpened(true);
            }
            // Only a closed whiteboard is copied over, by clearing the flag and the view. An
            // incoming open whiteboard changes nothing on an existing entry.
            if (!avMember.isWhiteBoardOpened()) {
                member.setWhiteBoardOpened(avMember.isWhiteBoardOpened());
                member.setWhiteBoardView(null);
            }
            avMembers.add(index, member);
        }
    }

    /**
     * Removes the first entry with this uid. The uid must be non-null, since equals is called on
     * it.
     */
    private void removeMember(String uid) {
        int index = -1;
        for (int i = 0; i < avMembers.size(); i++) {
            if (uid.equals(avMembers.get(i).getUid())) {
                index = i;
                break;
            }
        }
        if (index >= 0 && index < avMembers.size()) {
            avMembers.remove(index);
        }
    }

    /**
     * Each send method builds a groupchat command with WSCrypto.avCmd from the channel id and the
     * local identity, then queues it through wsSend.
     */
    private void sendJoinRoom() {
        String message = WSCrypto.avCmd(WSCrypto.WSRouteType.groupchat.toString(),
                WSCrypto.WSCmdType.joinChannel.toString(),
                channelId,userId,name,avatar);
        wsSend(message);
    }

    private void sendLeaveRoom() {
        String message = WSCrypto.avCmd(WSCrypto.WSRouteType.groupchat.toString(),
                WSCrypto.WSCmdType.quitChannel.toString(),
                channelId,userId,name,avatar);
        wsSend(message);
    }

    private void sendOpenAudio() {
        String message = WSCrypto.avCmd(WSCrypto.WSRouteType.groupchat.toString(),
                WSCrypto.WSCmdType.openAudio.toString(),
                channelId,userId,name,avatar);
        wsSend(message);
    }

    private void sendCloseAudio() {
        String message = WSCrypto.avCmd(WSCrypto.WSRouteType.groupchat.toString(),
                WSCrypto.WSCmdType.closeAudio.toString(),
                channelId,userId,name,avatar);
        wsSend(message);
    }

    /**
     * Called from onIceConnected when one of this user's own connections connects. Other clients
     * then open viewer connections through their openVideo handler.
     */
    private void sendOpenVideo() {
        String message = WSCrypto.avCmd(WSCrypto.WSRouteType.groupchat.toString(),
                WSCrypto.WSCmdType.openVideo.toString(),
                channelId,userId,name,avatar);
        wsSend(message);
    }

    private void sendCloseVideo() {
        String message = WSCrypto.avCmd(WSCrypto.WSRouteType.groupchat.toString(),
                WSCrypto.WSCmdType.closeVideo.toString(),
                channelId,userId,name,avatar);
        wsSend(message);
    }

    /**
     * Builds a viewerVideo SDP message for uid in the same form that onLocalDescription sends for
     * a viewer video offer.
     */
    private void sendViewer(String uid,String sdp) {
        String message = WSCrypto.avVideoSdpCmd(WSCrypto.WSRouteType.groupchat.toString(),
                WSCrypto.WSCmdType.viewerVideo.toString(),
                channelId,uid,userId,sdp,token);
        wsSend(message);
    }

    /**
     * Whiteboard commands carry the channel id, the local user id and the whiteboard id. The draw
     * notice carries only the channel, whiteboard and page ids.
     */
    private void sendOpenWhiteBoard(String whiteBoardId) {
        String message = WSCrypto.whiteBoard(WSCrypto.WSCmdType.startwhiteboard.toString(),
                channelId,userId,whiteBoardId);
        wsSend(message);
    }

    private void sendCloseWhiteBoard(String whiteBoardId) {
        String message = WSCrypto.whiteBoard(WSCrypto.WSCmdType.finishwhiteboard.toString(),
                channelId,userId,whiteBoardId);
        wsSend(message);
    }

    private void sendDrawWhiteBoard(String whiteBoardId,String pageId) {
        String message = WSCrypto.whiteBoardDraw(channelId,whiteBoardId,pageId);
        wsSend(message);
    }

    //***********************************************************************************//
    //****************                 video相关回调                   ***********************//
    //**********************************************************************************//

    private class PeerConnectionListener implements RtcClientManage.PeerConnectionEvents {

        @Override
        public void onLocalDescription(SessionDescription sesDes, String tagType, String uid) {
            // The message type is chosen from whose connection it is and its tag. Own "video" is
            // presenterVideo, another member's "video" is viewerVideo, and another member's other
            // tags are viewerScreen. An own connection with any other tag sends nothing.
            if (userId.equals(uid)) {//自己
                if (TrackType.video.toString().equals(tagType)) {
                    wsSend(WSCrypto.avVideoSdpCmd(WSCrypto.WSRouteType.groupchat.toString(),
                            WSCrypto.WSCmdType.presenterVideo.toString(),
                            channelId, uid, userId, sesDes.description, token));
                }
            } else {//其他人
                if (TrackType.video.toString().equals(tagType)) {
                    wsSend(WSCrypto.avVideoSdpCmd(WSCrypto.WSRouteType.groupchat.toString(),
                            WSCrypto.WSCmdType.viewerVideo.toString(),
                            channelId, uid,userId, sesDes.description, token));
                } else {
                    wsSend(WSCrypto.avVideoSdpCmd(WSCrypto.WSRouteType.groupchat.toString(),
                            WSCrypto.WSCmdType.viewerScreen.toString(),
                            channelId, uid,userId, sesDes.description, token));
                }
            }

        }

        @Override
        public void onIceCandidate(IceCandidate candidate, String tagType, String uid) {
            // Every candidate from an own connection is sent as presenterVideoIceCandidate,
            // whatever its tag. Viewer candidates are split by tag and include the viewed member's
            // uid.
            if (userId.equals(uid)) {//自己
                wsSend(WSCrypto.avIceCmd(WSCrypto.WSRouteType.groupchat.toString(),
                        WSCrypto.WSCmdType.presenterVideoIceCandidate.toString(),
                        channelId, userId,
                        candidate.sdpMLineIndex,
                        candidate.sdp,
                        candidate.sdpMid));
            } else {//其他人
                if (TrackType.video.toString().equals(tagType)) {
                    wsSend(WSCrypto.avIceOtherCmd(WSCrypto.WSRouteType.groupchat.toString(),
                            WSCrypto.WSCmdType.viewerVideoIceCandidate.toString(),
                            channelId, uid,userId,
                            candidate.sdpMLineIndex,
                            candidate.sdp,
                            candidate.sdpMid));
                } else {
                    wsSend(WSCrypto.avIceOtherCmd(WSCrypto.WSRouteType.groupchat.toString(),
                            WSCrypto.WSCmdType.viewerScreenIceCandidate.toString(),
                            channelId, uid,userId,
                            candidate.sdpMLineIndex,
                            candidate.sdp,
                            candidate.sdpMid));
                }
            }
        }

        @Override
        public void onIceConnected(String tagType, String uid) {

            // Marks the retry record so the next timer tick drops it instead of reopening the
            // connection.
            videoConnected(uid,tagType);
            // The openVideo broadcast goes out only for this user's own connections, and it
            // happens once per ICE connected event.
            if (userId.equals(uid)) {
                sendOpenVideo();
            }

            Log.i(TAG, "onIceConnected");
        }

        @Override
        public void onIceCompleted(String tagType, String uid) {
            Log.i(TAG, "onIceCompleted");
        }

        @Override
        public void onIceDisconnected(String tagType, String uid) {
            Log.i(TAG, "onIceDisconnected");
        }

        @Override
        public void onPeerConnectionClosed(String tagType, String uid) {
            Log.i(TAG, "onPeerConnectionClosed");
        }

        @Override
        public void onPeerConnectionStatsReady(StatsReport[] reports, String tagType, String uid) {
            Log.i(TAG, "onPeerConnectionStatsReady");
        }

        @Override
        public void onPeerConnectionError(String description, String tagType, String uid) {
            Log.i(TAG, "onPeerConnectionError");
        }

        @Override
        public void onTrack(VideoTrack videoTrack, String tagType, String uid) {
            // A remote track is merged into avMembers through addMember before the listener is
            // called. Tags other than "video" and "screen" are ignored.
            AVMember avMember = new AVMember();
            avMember.setUid(uid);
            if (TrackType.video.toString().equals(tagType)) {
                avMember.setVideoTrack(videoTrack);
                avMember.setVideoOpened(true);
                addMember(avMember);

                if (onVideoListener != null) {
                    onVideoListener.onOpen(avMember);
                }
            } else if (TrackType.screen.toString().equals(tagType)) {
                avMember.setScreenTrack(videoTrack);
                avMember.setScreenOpened(true);
                addMember(avMember);

                if (onScreenListener != null) {
                    onScreenListener.onOpen(avMember);
                }
            }

            Log.i(TAG, "onTrack");
        }
    }

    //***************************************************************************//
    //****************         视频类型                         *******************//
    //***************************************************************************//

    enum TrackType {
        /**
         * The constant names serve as tag strings through toString. They key the RTC connections
         * and retry records and select the signaling message types, so renaming a constant changes
         * the values used on the wire.
         */
        video,//视频
        screen,//屏幕共享
    }

    //**********************************************************************//
    //*************         监听类                ***********************//
    //*********************************************************************//

    /**
     * 视频打开的监听
     */
    public interface OnVideoListener {
        void onOpen(AVMember avMember);

        void onClose(AVMember avMember);

        void onError(int errorCode);
    }

    /**
     * 音频打开的监听
     */
    public interface OnAudioListener {
        void onOpen(AVMember avMember);

        void onClose(AVMember avMember);

        void OnMute(AVMember avMember);

        void onError(int errorCode);
    }

    /**
     * 屏幕共享打开的监听
     */
    public interface OnScreenListener {
        void onOpen(AVMember avMember);

        void onClose(AVMember avMember);

        void onError(int errorCode);
    }

    /**
     * 所有操作的onOpen中avMember都包含有白板的view，需要传入到界面
     */
    public interface OnWhiteBoardListener {
        void onOpen(AVMember avMember);

        void onClose(AVMember avMember);

        void onError(int errorCode);
    }

    /**
     * 成员变化的监听
     */
    public interface OnMembersChangedListener {
        void onJoin(AVMember avMember);

        void onLeave(AVMember avMember);
    }

    /**
     * rtc sdp处理格式
     */
    private String sdpReceiveDelVp8(String sdpDescription) {
        // Cuts the SDP text from the VP8 rtpmap line up to the start of the VP9 rtpmap line. Input
        // without the VP8 line is returned unchanged.
        String newsdpDescription = sdpDescription;
        String needDeletestart = "a=rtpmap:100 VP8/90000";
        String needDeleteend = "a=rtpmap:101 VP9/90000";
        int index1 = sdpDescription.indexOf(needDeletestart);
        int index2 = sdpDescription.indexOf(needDeleteend);
        if (index1 > -1) {
            // Example: for "A\r\na=rtpmap:100 VP8/90000\r\nB\r\na=rtpmap:101 VP9/90000\r\nC", the
            // result is "A\r\na=rtpmap:101 VP9/90000\r\nC". The VP9 line itself is kept.
            newsdpDescription = sdpDescription.substring(0, index1) +
                    sdpDescription.substring(index2, sdpDescription.length());
        }

        return newsdpDescription;
    }

    private String sdpReceiveDelVp9(String sdpDescription){
        // Performs the same cut as sdpReceiveDelVp8, between the same two rtpmap lines, and leaves
        // the VP9 line in place.
        String newsdpDescription = sdpDescription;
        String needDeletestart = "a=rtpmap:100 VP8/90000";
        String needDeleteend = "a=rtpmap:101 VP9/90000";
        int index1 = sdpDescription.indexOf(needDeletestart);
        int index2 = sdpDescription.indexOf(needDeleteend);
        if (index1 > -1) {
            newsdpDescription = sdpDescription.substring(0, index1) +
                    sdpDescription.substring(index2, sdpDescription.length());
        }

        return newsdpDescription;
    }
}

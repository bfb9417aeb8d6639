/*
 * Holds the state of one call participant: its uid, whether audio, video, screen sharing and the
 * whiteboard are on, whether audio is muted, and the video tracks and whiteboard view attached to
 * it. It has no logic of its own, so nothing keeps the flags and the stored objects in step.
 * Whoever changes a flag must also set or clear the matching track or view.
 */
package com.y2w.av.lib;

import com.y2w.av.wblib.ui.WhiteBoardView;

import org.webrtc.VideoTrack;

public class AVMember {

    /**
     * The fields are package-private, so other classes in this package can read and write them
     * without going through the accessors.
     */
    String uid;
    boolean audioOpened;
    boolean audioMuted;
    boolean videoOpened;
    boolean screenOpened;

    VideoTrack videoTrack;
    VideoTrack screenTrack;
    //白板
    boolean whiteBoardOpened;
    WhiteBoardView whiteBoardView;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public boolean isAudioOpened() {
        return audioOpened;
    }

    public void setAudioOpened(boolean audioOpened) {
        this.audioOpened = audioOpened;
    }

    public boolean isAudioMuted() {
        return audioMuted;
    }

    public void setAudioMuted(boolean audioMuted) {
        this.audioMuted = audioMuted;
    }

    public boolean isVideoOpened() {
        return videoOpened;
    }

    public void setVideoOpened(boolean videoOpened) {
        this.videoOpened = videoOpened;
    }

    public boolean isScreenOpened() {
        return screenOpened;
    }

    public void setScreenOpened(boolean screenOpened) {
        this.screenOpened = screenOpened;
    }

    public VideoTrack getScreenTrack() {
        return screenTrack;
    }

    public void setScreenTrack(VideoTrack screenTrack) {
        this.screenTrack = screenTrack;
    }

    public VideoTrack getVideoTrack() {
        return videoTrack;
    }

    public void setVideoTrack(VideoTrack videoTrack) {
        this.videoTrack = videoTrack;
    }

    public boolean isWhiteBoardOpened() {
        return whiteBoardOpened;
    }

    public void setWhiteBoardOpened(boolean whiteBoardOpened) {
        this.whiteBoardOpened = whiteBoardOpened;
    }

    public WhiteBoardView getWhiteBoardView() {
        return whiteBoardView;
    }

    public void setWhiteBoardView(WhiteBoardView whiteBoardView) {
        this.whiteBoardView = whiteBoardView;
    }
}

// Stand-in for QuickBlox's QBMediaStreamManager (the real library is not served here): the media
// of a session; here only the local audio track's state.
package com.quickblox.videochat.webrtc;

import com.quickblox.videochat.webrtc.view.QBRTCAudioTrack;

public class QBMediaStreamManager {
    private final QBRTCAudioTrack mLocalAudioTrack = new QBRTCAudioTrack();

    public QBRTCAudioTrack getLocalAudioTrack() {
        return mLocalAudioTrack;
    }
}

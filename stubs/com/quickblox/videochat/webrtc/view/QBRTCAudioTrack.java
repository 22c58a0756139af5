// Stand-in for QuickBlox's QBRTCAudioTrack (the real library is not served here): the local
// microphone track; this stand-in carries no media, only whether the track is enabled.
package com.quickblox.videochat.webrtc.view;

public class QBRTCAudioTrack {
    private boolean mEnabled = true;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean enabled() {
        return mEnabled;
    }
}

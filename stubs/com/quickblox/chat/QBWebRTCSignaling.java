// Stand-in for QuickBlox's QBWebRTCSignaling (the real library is not served here): the call
// signalling channel with one other user. Signals the other user sends (call, accept, reject,
// hang-up) are handed to the listener that QBRTCClient.addSignaling attached.
package com.quickblox.chat;

import com.quickblox.videochat.webrtc.QBRTCTypes;

import java.util.Map;

public class QBWebRTCSignaling implements QBSignaling {

    /** Stand-in: what QBRTCClient implements to receive the other user's signals. */
    public interface SignalListener {
        void onSignal(QBWebRTCSignaling signaling, String signal, String sessionId,
                      QBRTCTypes.QBConferenceType conferenceType, Map<String, String> userInfo);
    }

    private final QBVideoChatWebRTCSignalingManager mManager;
    private final Integer mParticipant;
    private SignalListener mListener;

    QBWebRTCSignaling(QBVideoChatWebRTCSignalingManager manager, Integer participant) {
        mManager = manager;
        mParticipant = participant;
    }

    @Override
    public Integer getParticipant() {
        return mParticipant;
    }

    public void setSignalListener(SignalListener listener) {
        mListener = listener;
    }

    /** Stand-in: a signal arriving from the participant. False when nobody listens. */
    public boolean deliver(String signal, String sessionId, QBRTCTypes.QBConferenceType conferenceType,
                           Map<String, String> userInfo) {
        if (mListener == null)
            return false;
        mListener.onSignal(this, signal, sessionId, conferenceType, userInfo);
        return true;
    }

    @Override
    public void close() {
        mListener = null;
        mManager.remove(this);
    }
}

// Stand-in for QuickBlox's QBRTCClientSessionCallbacks (the real library is not served here): the
// life of every call session, reported on the main thread to the listeners added to QBRTCClient.
package com.quickblox.videochat.webrtc.callbacks;

import com.quickblox.videochat.webrtc.QBRTCSession;

import java.util.Map;

public interface QBRTCClientSessionCallbacks {
    /** A call from another user arrived. */
    void onReceiveNewSession(QBRTCSession session);

    /** An incoming call was neither accepted nor rejected within the answer time. */
    void onUserNoActions(QBRTCSession session, Integer userId);

    /** An opponent did not answer an outgoing call within the answer time. */
    void onUserNotAnswer(QBRTCSession session, Integer userId);

    void onCallRejectByUser(QBRTCSession session, Integer userId, Map<String, String> userInfo);

    void onCallAcceptByUser(QBRTCSession session, Integer userId, Map<String, String> userInfo);

    void onReceiveHangUpFromUser(QBRTCSession session, Integer userId, Map<String, String> userInfo);

    void onSessionStartClose(QBRTCSession session);

    void onSessionClosed(QBRTCSession session);
}

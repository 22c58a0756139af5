// Stand-in for QuickBlox's QBRTCClient (the real library is not served here): the call engine of
// the app. It creates outgoing sessions, receives the other users' call signals through the
// signalling channels the app adds (addSignaling), and reports every session's life to the
// listeners added with addSessionCallbacksListener. It carries no media.
//
// Run/test hook of this stand-in (there is no call server): deliverRemoteSignal plays another
// user sending a call signal, on the main thread. For example an incoming call from user 1002:
//   QBRTCClient.getInstance(ctx).deliverRemoteSignal(1002, QBRTCClient.SIGNAL_CALL, "session-1",
//           QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_AUDIO, userInfo);
// and that user answering an outgoing session:
//   deliverRemoteSignal(1002, QBRTCClient.SIGNAL_ACCEPT, session.getSessionID(), null, null);
package com.quickblox.videochat.webrtc;

import android.content.Context;

import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBWebRTCSignaling;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientSessionCallbacks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class QBRTCClient implements QBWebRTCSignaling.SignalListener {
    public static final String SIGNAL_CALL = "call";
    public static final String SIGNAL_ACCEPT = "accept";
    public static final String SIGNAL_REJECT = "reject";
    public static final String SIGNAL_HANG_UP = "hangUp";

    private static QBRTCClient sInstance;

    private final List<QBRTCClientSessionCallbacks> mCallbacks = new ArrayList<>();
    private final List<QBWebRTCSignaling> mSignalings = new ArrayList<>();
    private final Map<String, QBRTCSession> mSessions = new HashMap<>();
    private boolean mPrepared;

    public static synchronized QBRTCClient getInstance(Context context) {
        if (sInstance == null)
            sInstance = new QBRTCClient();
        return sInstance;
    }

    public void addSignaling(QBWebRTCSignaling signaling) {
        signaling.setSignalListener(this);
        mSignalings.add(signaling);
    }

    public void addSessionCallbacksListener(QBRTCClientSessionCallbacks callbacks) {
        if (!mCallbacks.contains(callbacks))
            mCallbacks.add(callbacks);
    }

    public void removeSessionsCallbacksListener(QBRTCClientSessionCallbacks callbacks) {
        mCallbacks.remove(callbacks);
    }

    /** Incoming calls are taken only after this. */
    public void prepareToProcessCalls() {
        mPrepared = true;
    }

    /** An outgoing session from the chat's logged-in user; startCall rings the opponents. */
    public QBRTCSession createNewSessionWithOpponents(List<Integer> opponents, QBRTCTypes.QBConferenceType conferenceType) {
        QBRTCSession session = new QBRTCSession(this, UUID.randomUUID().toString(), getMyId(),
                new ArrayList<>(opponents), conferenceType, false, null);
        mSessions.put(session.getSessionID(), session);
        return session;
    }

    /** Hangs up the open sessions, detaches the signalling; the next getInstance gives a new client. */
    public void destroy() {
        for (QBRTCSession session : new ArrayList<>(mSessions.values()))
            session.hangUp(null);
        for (QBWebRTCSignaling signaling : mSignalings)
            signaling.close();
        mSignalings.clear();
        mCallbacks.clear();
        mPrepared = false;
        synchronized (QBRTCClient.class) {
            if (sInstance == this)
                sInstance = null;
        }
    }

    /**
     * Stand-in run/test hook: user fromUserId sends a signal (SIGNAL_CALL with a new session id,
     * conference type and the caller's userInfo; or SIGNAL_ACCEPT, SIGNAL_REJECT, SIGNAL_HANG_UP
     * for an existing session). It travels through the logged-in chat's signalling channel with
     * that user, which is opened and announced to the app's signalling listener when new. Returns
     * false when the chat is not logged in or no client listens on the channel.
     */
    public boolean deliverRemoteSignal(Integer fromUserId, String signal, String sessionId,
                                       QBRTCTypes.QBConferenceType conferenceType, Map<String, String> userInfo) {
        QBChatService chatService = QBChatService.getInstance();
        if (!chatService.isLoggedIn())
            return false;
        return chatService.getVideoChatWebRTCSignalingManager().obtainSignaling(fromUserId, false)
                .deliver(signal, sessionId, conferenceType, userInfo);
    }

    @Override
    public void onSignal(QBWebRTCSignaling signaling, String signal, String sessionId,
                         QBRTCTypes.QBConferenceType conferenceType, Map<String, String> userInfo) {
        QBRTCSession session = mSessions.get(sessionId);
        if (SIGNAL_CALL.equals(signal)) {
            if (!mPrepared || session != null || sessionId == null)
                return;
            session = new QBRTCSession(this, sessionId, signaling.getParticipant(),
                    Collections.singletonList(getMyId()), conferenceType, true, userInfo);
            mSessions.put(sessionId, session);
            for (QBRTCClientSessionCallbacks callbacks : callbacks())
                callbacks.onReceiveNewSession(session);
        } else if (session != null) {
            session.onRemoteSignal(signaling.getParticipant(), signal, userInfo);
        }
    }

    List<QBRTCClientSessionCallbacks> callbacks() {
        return new ArrayList<>(mCallbacks);
    }

    void removeSession(QBRTCSession session) {
        mSessions.remove(session.getSessionID());
    }

    private Integer getMyId() {
        QBUser user = QBChatService.getInstance().getUser();
        return user != null ? user.getId() : null;
    }
}

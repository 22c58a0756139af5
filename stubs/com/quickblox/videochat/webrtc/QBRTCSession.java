// Stand-in for QuickBlox's QBRTCSession (the real library is not served here): one call. An
// outgoing session rings its opponents from startCall; an incoming one rings until acceptCall or
// rejectCall. Answers, hang-ups and timeouts move its state and reach the client's session
// callbacks on the main thread. No media flows; the local audio track only holds its state.
package com.quickblox.videochat.webrtc;

import android.os.Handler;
import android.os.Looper;

import com.quickblox.videochat.webrtc.callbacks.QBRTCClientSessionCallbacks;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

public class QBRTCSession {
    private final QBRTCClient mClient;
    private final String mSessionId;
    private final Integer mCallerId;
    private final List<Integer> mOpponents;
    private final QBRTCTypes.QBConferenceType mConferenceType;
    private final boolean mIncoming;
    private final Set<Integer> mPeers = new HashSet<>();
    private final Set<Integer> mWaiting = new HashSet<>();
    private final QBMediaStreamManager mMediaStreamManager = new QBMediaStreamManager();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Map<String, String> mUserInfo;
    private QBRTCTypes.QBRTCSessionState mState;

    private final Runnable mAnswerTimeout = new Runnable() {
        @Override
        public void run() {
            for (final Integer userId : new ArrayList<>(mWaiting)) {
                mWaiting.remove(userId);
                if (mIncoming) {
                    each(c -> c.onUserNoActions(QBRTCSession.this, userId));
                } else {
                    mPeers.remove(userId);
                    each(c -> c.onUserNotAnswer(QBRTCSession.this, userId));
                }
            }
            if (mIncoming || mPeers.isEmpty())
                close();
        }
    };

    QBRTCSession(QBRTCClient client, String sessionId, Integer callerId, List<Integer> opponents,
                 QBRTCTypes.QBConferenceType conferenceType, boolean incoming, Map<String, String> userInfo) {
        mClient = client;
        mSessionId = sessionId;
        mCallerId = callerId;
        mOpponents = opponents;
        mConferenceType = conferenceType;
        mIncoming = incoming;
        mUserInfo = userInfo;
        if (incoming) {
            mPeers.add(callerId);
            mWaiting.add(callerId);
            mState = QBRTCTypes.QBRTCSessionState.QB_RTC_SESSION_PENDING;
            startAnswerTimer();
        } else {
            mPeers.addAll(opponents);
            mWaiting.addAll(opponents);
            mState = QBRTCTypes.QBRTCSessionState.QB_RTC_SESSION_NEW;
        }
    }

    public String getSessionID() {
        return mSessionId;
    }

    public Integer getCallerID() {
        return mCallerId;
    }

    public List<Integer> getOpponents() {
        return mOpponents;
    }

    public QBRTCTypes.QBConferenceType getConferenceType() {
        return mConferenceType;
    }

    public QBRTCTypes.QBRTCSessionState getState() {
        return mState;
    }

    /** The caller's userInfo for an incoming session, the one given to startCall otherwise. */
    public Map<String, String> getUserInfo() {
        return mUserInfo;
    }

    public QBMediaStreamManager getMediaStreamManager() {
        return mMediaStreamManager;
    }

    public void startCall(Map<String, String> userInfo) {
        if (mIncoming || mState != QBRTCTypes.QBRTCSessionState.QB_RTC_SESSION_NEW)
            return;
        mUserInfo = userInfo;
        mState = QBRTCTypes.QBRTCSessionState.QB_RTC_SESSION_PENDING;
        startAnswerTimer();
    }

    public void acceptCall(Map<String, String> userInfo) {
        if (!mIncoming || mState != QBRTCTypes.QBRTCSessionState.QB_RTC_SESSION_PENDING)
            return;
        mHandler.removeCallbacks(mAnswerTimeout);
        mWaiting.clear();
        mState = QBRTCTypes.QBRTCSessionState.QB_RTC_SESSION_CONNECTED;
    }

    public void rejectCall(Map<String, String> userInfo) {
        if (mIncoming && mState == QBRTCTypes.QBRTCSessionState.QB_RTC_SESSION_PENDING)
            close();
    }

    public void hangUp(Map<String, String> userInfo) {
        close();
    }

    void onRemoteSignal(final Integer userId, String signal, final Map<String, String> userInfo) {
        if (mState == QBRTCTypes.QBRTCSessionState.QB_RTC_SESSION_CLOSED || !mPeers.contains(userId))
            return;
        if (QBRTCClient.SIGNAL_ACCEPT.equals(signal) && !mIncoming && mWaiting.remove(userId)) {
            mState = QBRTCTypes.QBRTCSessionState.QB_RTC_SESSION_CONNECTED;
            if (mWaiting.isEmpty())
                mHandler.removeCallbacks(mAnswerTimeout);
            each(c -> c.onCallAcceptByUser(this, userId, userInfo));
        } else if (QBRTCClient.SIGNAL_REJECT.equals(signal) && !mIncoming && mWaiting.remove(userId)) {
            mPeers.remove(userId);
            each(c -> c.onCallRejectByUser(this, userId, userInfo));
            if (mPeers.isEmpty())
                close();
        } else if (QBRTCClient.SIGNAL_HANG_UP.equals(signal)) {
            mWaiting.remove(userId);
            mPeers.remove(userId);
            each(c -> c.onReceiveHangUpFromUser(this, userId, userInfo));
            if (mPeers.isEmpty())
                close();
        }
    }

    private void startAnswerTimer() {
        mHandler.postDelayed(mAnswerTimeout, QBRTCConfig.getAnswerTimeInterval() * 1000);
    }

    private void close() {
        if (mState == QBRTCTypes.QBRTCSessionState.QB_RTC_SESSION_CLOSED
                || mState == QBRTCTypes.QBRTCSessionState.QB_RTC_SESSION_GOING_TO_CLOSE)
            return;
        mHandler.removeCallbacks(mAnswerTimeout);
        mState = QBRTCTypes.QBRTCSessionState.QB_RTC_SESSION_GOING_TO_CLOSE;
        each(c -> c.onSessionStartClose(this));
        mState = QBRTCTypes.QBRTCSessionState.QB_RTC_SESSION_CLOSED;
        mClient.removeSession(this);
        each(c -> c.onSessionClosed(this));
    }

    private void each(Consumer<QBRTCClientSessionCallbacks> action) {
        for (QBRTCClientSessionCallbacks callbacks : mClient.callbacks())
            action.accept(callbacks);
    }
}

package ml.lenali.kunko.call.audiovideo.utils;

import android.content.Context;

import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.QBRTCTypes;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientSessionCallbacks;

import java.util.Map;

import ml.lenali.kunko.lenacall.activities.CallActivity;

/**
 * Holds the one current QuickBlox call. CallService registers it with the RTC client: an incoming
 * session becomes the current one and opens CallActivity as an incoming call, or is rejected while
 * another call is on. The caller's uid and username come in the session's user info.
 */
public class WebRtcSessionManager implements QBRTCClientSessionCallbacks {

    public static final String USER_INFO_UID = "uid";
    public static final String USER_INFO_USERNAME = "username";

    private static WebRtcSessionManager sInstance;

    private final Context mContext;
    private QBRTCSession mCurrentSession;

    public static synchronized WebRtcSessionManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new WebRtcSessionManager(context.getApplicationContext());
        }
        return sInstance;
    }

    private WebRtcSessionManager(Context context) {
        mContext = context;
    }

    public QBRTCSession getCurrentSession() {
        return mCurrentSession;
    }

    public void setCurrentSession(QBRTCSession currentSession) {
        mCurrentSession = currentSession;
    }

    @Override
    public void onReceiveNewSession(QBRTCSession session) {
        if (mCurrentSession != null && mCurrentSession.getState() != QBRTCTypes.QBRTCSessionState.QB_RTC_SESSION_CLOSED) {
            session.rejectCall(null);
            return;
        }
        mCurrentSession = session;
        Map<String, String> userInfo = session.getUserInfo();
        CallActivity.start(mContext, true,
                userInfo != null ? userInfo.get(USER_INFO_UID) : null,
                String.valueOf(session.getCallerID()),
                userInfo != null ? userInfo.get(USER_INFO_USERNAME) : null);
    }

    @Override
    public void onSessionClosed(QBRTCSession session) {
        if (session == mCurrentSession) {
            mCurrentSession = null;
        }
    }

    @Override
    public void onUserNoActions(QBRTCSession session, Integer userId) {
    }

    @Override
    public void onUserNotAnswer(QBRTCSession session, Integer userId) {
    }

    @Override
    public void onCallRejectByUser(QBRTCSession session, Integer userId, Map<String, String> userInfo) {
    }

    @Override
    public void onCallAcceptByUser(QBRTCSession session, Integer userId, Map<String, String> userInfo) {
    }

    @Override
    public void onReceiveHangUpFromUser(QBRTCSession session, Integer userId, Map<String, String> userInfo) {
    }

    @Override
    public void onSessionStartClose(QBRTCSession session) {
    }
}

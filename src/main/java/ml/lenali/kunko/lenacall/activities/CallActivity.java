package ml.lenali.kunko.lenacall.activities;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.quickblox.videochat.webrtc.QBRTCClient;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.QBRTCTypes;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientSessionCallbacks;

import java.util.HashMap;
import java.util.Map;

import ml.lenali.kunko.FirebaseUtil;
import ml.lenali.kunko.GlideUtil;
import ml.lenali.kunko.LenaCallActivity;
import ml.lenali.kunko.LenaliActivity;
import ml.lenali.kunko.LenaliApplication;
import ml.lenali.kunko.R;
import ml.lenali.kunko.call.audiovideo.utils.RingtonePlayer;
import ml.lenali.kunko.call.audiovideo.utils.WebRtcSessionManager;
import ml.lenali.kunko.models.LenaPerson;
import ml.lenali.kunko.services.CallService;
import ml.lenali.kunko.services.NotificationHelper;

/**
 * The screen of a QuickBlox call, driving the current session of WebRtcSessionManager. An outgoing
 * call is started here and rings in the conversation until the opponent accepts; an incoming call
 * rings with accept and reject until answered. The conversation (GPSAudioConversationFragment)
 * has mic, speaker and hang-up. CallService.sInCall is true while the screen holds a session, and
 * the screen closes with the session.
 */
public class CallActivity extends BaseCallActivity implements QBRTCClientSessionCallbacks {

    private QBRTCSession mSession;

    public static void start(Context context, boolean isIncoming, String userUid, String userId, String username) {
        context.startActivity(createIntent(context, CallActivity.class, isIncoming, userUid, userId, username));
    }

    /**
     * Posts the alert of a user; it opens the main screen with that user's receive_* extras and
     * replaces an earlier alert of the same user.
     */
    public static void displayAlertCallNotification(String userUid, String userId, String username,
                                                    String title, Bitmap image) {
        Context context = LenaliApplication.getInstance();
        Intent intent = new Intent(context, LenaliActivity.class);
        intent.putExtra(CallService.EXTRA_RECEIVE_UID, userUid);
        intent.putExtra(CallService.EXTRA_RECEIVE_ID, userId);
        intent.putExtra(CallService.EXTRA_RECEIVE_USERNAME, username);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, userUid != null ? userUid.hashCode() : 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(context, NotificationHelper.CALL_CHANNEL)
                .setContentTitle(title)
                .setContentText(context.getString(R.string.alert_call_notif_text))
                .setSmallIcon(R.drawable.ic_warning_white_18dp)
                .setLargeIcon(image)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(userUid != null ? userUid.hashCode() : 0, notification);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call);
        setupUI();
        hideActionBar();

        mSession = WebRtcSessionManager.getInstance(this).getCurrentSession();
        if (mSession == null || mSession.getState() == QBRTCTypes.QBRTCSessionState.QB_RTC_SESSION_CLOSED) {
            mSession = null;
            finish();
            return;
        }
        CallService.sInCall = true;
        QBRTCClient.getInstance(this).addSessionCallbacksListener(this);

        View personButton = findViewById(R.id.button_call_person);
        personButton.setVisibility(mUserUid != null ? View.VISIBLE : View.GONE);
        personButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The other person's profile, with chat and call actions refused during the call.
                Intent intent = new Intent(CallActivity.this, LenaCallActivity.class);
                intent.putExtra("user_key", mUserUid);
                intent.putExtra("user_id", mUserId);
                startActivity(intent);
            }
        });

        if (mIsIncoming && mSession.getState() == QBRTCTypes.QBRTCSessionState.QB_RTC_SESSION_PENDING) {
            showIncomingCall();
        } else {
            findViewById(R.id.layout_incoming_call).setVisibility(View.GONE);
            if (savedInstanceState == null)
                showConversation();
            if (mSession.getState() == QBRTCTypes.QBRTCSessionState.QB_RTC_SESSION_NEW) {
                Map<String, String> userInfo = new HashMap<>();
                userInfo.put(WebRtcSessionManager.USER_INFO_UID, FirebaseUtil.getCurrentUserId());
                userInfo.put(WebRtcSessionManager.USER_INFO_USERNAME, mLenaliUserPreference.getUsername());
                mSession.startCall(userInfo);
                playRingtone(new RingtonePlayer(this, R.raw.beep));
            } else if (mSession.getState() == QBRTCTypes.QBRTCSessionState.QB_RTC_SESSION_CONNECTED) {
                callStarted();
            }
        }
    }

    private void showIncomingCall() {
        final TextView nameText = findViewById(R.id.text_incoming_caller_name);
        final ImageView avatarImage = findViewById(R.id.image_incoming_caller_avatar);
        TextView typeText = findViewById(R.id.text_incoming_call_type);

        typeText.setText(mSession.getConferenceType() == QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO
                ? R.string.text_incoming_video_call : R.string.text_incoming_audio_call);
        nameText.setText(mUsername != null ? "+" + mUsername : getString(R.string.user_info_no_name));
        avatarImage.setImageResource(R.drawable.unknown_small);
        if (mUserUid != null) {
            FirebaseUtil.getPeopleRef().child(mUserUid).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    LenaPerson lenaPerson = dataSnapshot.getValue(LenaPerson.class);
                    if (lenaPerson == null || isFinishing())
                        return;
                    if (lenaPerson.getName() != null && !lenaPerson.getName().isEmpty())
                        nameText.setText(lenaPerson.getName());
                    if (lenaPerson.getThumbnailUrl() != null)
                        GlideUtil.loadProfileIcon(lenaPerson.getThumbnailUrl(), avatarImage);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        }

        findViewById(R.id.button_accept_incoming_call).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSession.acceptCall(null);
                findViewById(R.id.layout_incoming_call).setVisibility(View.GONE);
                showConversation();
                callStarted();
            }
        });
        findViewById(R.id.button_reject_incoming_call).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSession.rejectCall(null);
            }
        });
        playRingtone(new RingtonePlayer(this));
    }

    @Override
    public void onSetAudioEnabled(boolean isAudioEnabled) {
        mSession.getMediaStreamManager().getLocalAudioTrack().setEnabled(isAudioEnabled);
    }

    @Override
    public void onHangUpCurrentSession() {
        mSession.hangUp(null);
    }

    @Override
    public void onCallAcceptByUser(QBRTCSession session, Integer userId, Map<String, String> userInfo) {
        if (session == mSession)
            callStarted();
    }

    /**
     * Rejections, hang-ups and unanswered calls all close the session, which ends the screen.
     */
    @Override
    public void onSessionClosed(QBRTCSession session) {
        if (session == mSession) {
            callStopped();
            CallService.sInCall = false;
            finish();
        }
    }

    @Override
    public void onReceiveNewSession(QBRTCSession session) {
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
    public void onReceiveHangUpFromUser(QBRTCSession session, Integer userId, Map<String, String> userInfo) {
    }

    @Override
    public void onSessionStartClose(QBRTCSession session) {
    }

    @Override
    protected void onDestroy() {
        if (mSession != null) {
            QBRTCClient.getInstance(this).removeSessionsCallbacksListener(this);
            // Leaving the screen ends a call that is still on.
            if (isFinishing() && mSession.getState() != QBRTCTypes.QBRTCSessionState.QB_RTC_SESSION_CLOSED)
                mSession.hangUp(null);
            CallService.sInCall = false;
        }
        super.onDestroy();
    }
}

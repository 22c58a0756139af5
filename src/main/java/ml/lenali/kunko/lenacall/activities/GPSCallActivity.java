package ml.lenali.kunko.lenacall.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import ml.lenali.kunko.FirebaseUtil;
import ml.lenali.kunko.LenaliApplication;
import ml.lenali.kunko.LenaliUtils;
import ml.lenali.kunko.R;
import ml.lenali.kunko.call.audiovideo.utils.RingtonePlayer;
import ml.lenali.kunko.lenacall.fragments.GPSIncomeCallFragment;
import ml.lenali.kunko.lenacall.fragments.IncomeCallFragmentCallbackListener;
import ml.lenali.kunko.models.LenaMessage;

/**
 * A GPS (navigation) call with another user, carried by the callStatus of its message at
 * chats/<chatId>/messages/<context key>. An incoming call shows GPSIncomeCallFragment, then
 * GPSAudioConversationFragment once accepted; an outgoing one rings in the conversation until the
 * other side writes ACCEPTED. Accept, reject and hang-up are written to callStatus, and a final
 * status written by either side ends the screen.
 */
public class GPSCallActivity extends BaseCallActivity implements IncomeCallFragmentCallbackListener {

    private static final String EXTRA_CONTEXT_KEY = "context_key";

    private DatabaseReference mCallStatusRef;
    private ValueEventListener mCallStatusListener;

    /**
     * Implemented by the conversation fragments to follow the call.
     */
    public interface CurrentCallStateCallback {
        void onCallStarted();

        void onCallStopped();
    }

    /**
     * Implemented by the conversation fragments to follow the headset and speaker.
     */
    public interface OnChangeDynamicToggle {
        void enableDynamicToggle(boolean headsetPluggedIn, boolean isOnSpeaker);
    }

    public static void start(Context context, boolean isIncoming, String userUid, String userId,
                             String username, String contextKey) {
        Intent intent = createIntent(context, GPSCallActivity.class, isIncoming, userUid, userId, username);
        intent.putExtra(EXTRA_CONTEXT_KEY, contextKey);
        context.startActivity(intent);
    }

    /**
     * The notification opens the chat with the caller and replaces an earlier one of the same
     * caller.
     */
    public static void displayMissedCallNotification(String userUid, String userId, String username,
                                                     String name, Bitmap image) {
        LenaliUtils.displayMissedCallNotification(LenaliApplication.getInstance(), userUid, userId,
                username, name, image);
    }

    public static void cancelMissedCallNotification(String userUid, String userId, String username,
                                                    String name, Bitmap image) {
        LenaliUtils.cancelNotification(userUid);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gps_call);
        setupUI();
        hideActionBar();

        if (savedInstanceState == null) {
            if (mIsIncoming) {
                getFragmentManager().beginTransaction()
                        .add(R.id.fragment_container, GPSIncomeCallFragment.newInstance(mUserUid, mUserId, mUsername))
                        .commit();
            } else {
                showConversation();
                playRingtone(new RingtonePlayer(this, R.raw.beep));
            }
        }
        listenCallStatus(getIntent().getStringExtra(EXTRA_CONTEXT_KEY));
    }

    private void listenCallStatus(String contextKey) {
        String currentUserId = FirebaseUtil.getCurrentUserId();
        if (contextKey == null || mUserUid == null || currentUserId == null)
            return;
        // The chat id of the two users, made as everywhere else from their uids' hash codes.
        String chatID = (mUserUid.hashCode() > currentUserId.hashCode()) ?
                mUserUid + "-" + currentUserId : currentUserId + "-" + mUserUid;
        mCallStatusRef = FirebaseUtil.getChatsRef().child(chatID).child("messages").child(contextKey).child("callStatus");
        mCallStatusListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (!(dataSnapshot.getValue() instanceof Number))
                    return;
                int callStatus = ((Number) dataSnapshot.getValue()).intValue();
                if (callStatus == LenaMessage.CallStatus.CALLING.ordinal()) {
                    if (mIsIncoming)
                        setCallStatus(LenaMessage.CallStatus.RINGING);
                } else if (callStatus == LenaMessage.CallStatus.ACCEPTED.ordinal()) {
                    callStarted();
                } else if (callStatus >= LenaMessage.CallStatus.HANG_UP.ordinal()) {
                    // HANG_UP and every status after it end the call.
                    callStopped();
                    finish();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
        mCallStatusRef.addValueEventListener(mCallStatusListener);
    }

    private void setCallStatus(LenaMessage.CallStatus callStatus) {
        if (mCallStatusRef != null)
            mCallStatusRef.setValue(callStatus.ordinal());
    }

    @Override
    public void onAcceptCurrentSession() {
        setCallStatus(LenaMessage.CallStatus.ACCEPTED);
        showConversation();
        callStarted();
    }

    @Override
    public void onRejectCurrentSession() {
        setCallStatus(LenaMessage.CallStatus.REJECTED);
        finish();
    }

    @Override
    public void onHangUpCurrentSession() {
        // An outgoing call hung up before it was answered is cancelled.
        setCallStatus(mCallStarted || mIsIncoming ? LenaMessage.CallStatus.HANG_UP : LenaMessage.CallStatus.CANCELLED);
        callStopped();
        finish();
    }

    @Override
    public void onSetAudioEnabled(boolean isAudioEnabled) {
        mAudioManager.setMicrophoneMute(!isAudioEnabled);
    }

    @Override
    protected void onDestroy() {
        if (mCallStatusRef != null && mCallStatusListener != null)
            mCallStatusRef.removeEventListener(mCallStatusListener);
        mAudioManager.setMicrophoneMute(false);
        super.onDestroy();
    }
}

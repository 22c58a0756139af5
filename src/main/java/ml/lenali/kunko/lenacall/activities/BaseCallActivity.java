package ml.lenali.kunko.lenacall.activities;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import ml.lenali.kunko.BaseCompatActivity;
import ml.lenali.kunko.R;
import ml.lenali.kunko.call.audiovideo.utils.RingtonePlayer;
import ml.lenali.kunko.lenacall.fragments.GPSAudioConversationFragment;
import ml.lenali.kunko.lenacall.fragments.GPSBaseConversationFragment;
import ml.lenali.kunko.lenacall.fragments.GPSConversationFragmentCallbackListener;

/**
 * Common part of CallActivity and GPSCallActivity: reads the caller extras, hosts
 * GPSAudioConversationFragment in fragment_container, tells it when the call starts and stops,
 * plays the ringing sound, and switches the audio between earpiece and speaker.
 */
public abstract class BaseCallActivity extends BaseCompatActivity implements GPSConversationFragmentCallbackListener {

    protected static final String EXTRA_IS_INCOMING = "is_incoming";
    protected static final String EXTRA_USER_UID = "user_uid";
    protected static final String EXTRA_USER_ID = "user_id";
    protected static final String EXTRA_USERNAME = "username";

    protected boolean mIsIncoming;
    protected String mUserUid;
    protected String mUserId;
    protected String mUsername;
    protected boolean mCallStarted;
    protected AudioManager mAudioManager;

    private RingtonePlayer mRingtonePlayer;
    // True while a conversation fragment is started and its views can take call state changes.
    private boolean mConversationStarted;
    private final List<GPSCallActivity.CurrentCallStateCallback> mCurrentCallStateCallbacks = new ArrayList<>();
    private final List<GPSCallActivity.OnChangeDynamicToggle> mOnChangeDynamicToggles = new ArrayList<>();

    /**
     * The call screens are started from services and the application, hence a new task.
     */
    protected static Intent createIntent(Context context, Class<?> activityClass, boolean isIncoming,
                                         String userUid, String userId, String username) {
        Intent intent = new Intent(context, activityClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra(EXTRA_IS_INCOMING, isIncoming);
        intent.putExtra(EXTRA_USER_UID, userUid);
        intent.putExtra(EXTRA_USER_ID, userId);
        intent.putExtra(EXTRA_USERNAME, username);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mIsIncoming = getIntent().getBooleanExtra(EXTRA_IS_INCOMING, false);
        mUserUid = getIntent().getStringExtra(EXTRA_USER_UID);
        mUserId = getIntent().getStringExtra(EXTRA_USER_ID);
        mUsername = getIntent().getStringExtra(EXTRA_USERNAME);
    }

    /**
     * Replaces the content of fragment_container by the conversation. An outgoing call shows its
     * ringing screen until callStarted.
     */
    protected void showConversation() {
        getFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, GPSBaseConversationFragment.newInstance(
                        new GPSAudioConversationFragment(), mIsIncoming, mUserUid, mUserId, mUsername))
                .commitAllowingStateLoss();
    }

    protected void playRingtone(RingtonePlayer ringtonePlayer) {
        stopRingtone();
        mRingtonePlayer = ringtonePlayer;
        mRingtonePlayer.play(true);
    }

    protected void stopRingtone() {
        if (mRingtonePlayer != null) {
            mRingtonePlayer.stop();
            mRingtonePlayer = null;
        }
    }

    /**
     * The conversation hears of it once it is started (see addOnChangeDynamicToggle).
     */
    protected void callStarted() {
        if (mCallStarted)
            return;
        mCallStarted = true;
        stopRingtone();
        if (mConversationStarted)
            notifyCallStarted();
    }

    protected void callStopped() {
        stopRingtone();
        mCallStarted = false;
        for (GPSCallActivity.CurrentCallStateCallback callback : new ArrayList<>(mCurrentCallStateCallbacks)) {
            callback.onCallStopped();
        }
    }

    private void notifyCallStarted() {
        for (GPSCallActivity.CurrentCallStateCallback callback : new ArrayList<>(mCurrentCallStateCallbacks)) {
            callback.onCallStarted();
        }
        notifyDynamicToggles();
    }

    private void notifyDynamicToggles() {
        for (GPSCallActivity.OnChangeDynamicToggle toggle : new ArrayList<>(mOnChangeDynamicToggles)) {
            toggle.enableDynamicToggle(mAudioManager.isWiredHeadsetOn(), mAudioManager.isSpeakerphoneOn());
        }
    }

    @Override
    public void addCurrentCallStateCallback(GPSCallActivity.CurrentCallStateCallback currentCallStateCallback) {
        mCurrentCallStateCallbacks.add(currentCallStateCallback);
    }

    @Override
    public void removeCurrentCallStateCallback(GPSCallActivity.CurrentCallStateCallback currentCallStateCallback) {
        mCurrentCallStateCallbacks.remove(currentCallStateCallback);
    }

    /**
     * Called from the conversation's onStart, once its views exist.
     */
    @Override
    public void addOnChangeDynamicToggle(GPSCallActivity.OnChangeDynamicToggle onChangeDynamicCallback) {
        mOnChangeDynamicToggles.add(onChangeDynamicCallback);
        mConversationStarted = true;
        if (mCallStarted)
            notifyCallStarted();
        else
            onChangeDynamicCallback.enableDynamicToggle(mAudioManager.isWiredHeadsetOn(), mAudioManager.isSpeakerphoneOn());
    }

    @Override
    public void removeOnChangeDynamicToggle(GPSCallActivity.OnChangeDynamicToggle onChangeDynamicCallback) {
        mOnChangeDynamicToggles.remove(onChangeDynamicCallback);
        mConversationStarted = !mOnChangeDynamicToggles.isEmpty();
    }

    @Override
    public void onSwitchAudio() {
        mAudioManager.setSpeakerphoneOn(!mAudioManager.isSpeakerphoneOn());
        notifyDynamicToggles();
    }

    @Override
    protected void onDestroy() {
        stopRingtone();
        mAudioManager.setSpeakerphoneOn(false);
        super.onDestroy();
    }
}

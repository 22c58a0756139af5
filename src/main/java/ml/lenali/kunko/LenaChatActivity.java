package ml.lenali.kunko;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import ml.lenali.kunko.adapters.LenaPersonViewHolder;
import ml.lenali.kunko.models.LenaMessage;
import ml.lenali.kunko.models.LenaPerson;

/**
 * Chat screen for one conversation: a send fragment and a message list, with row events passed on
 * to LenaliActivity.
 */
public class LenaChatActivity extends BaseCompatActivity implements LenaPersonViewHolder.MessageClickListener {

    public static final String TAG = "LenaChatActivity";

    public static final String USER_KEY_EXTRA = "user_key";
    public static final String USER_ID_EXTRA = "user_id";
    public static final String SEND_MODE_EXTRA = "send_mode";
    public static final String SCROLL_DIRECTION_EXTRA = "scroll_direction";
    public static final String CONTEXT_KEY_EXTRA = "context_key";

    protected String mUserKey;
    protected String mUserId;
    protected String mContextKey;
    protected String mNodeKey;
    protected String mContextUserKey;

    protected String mScrollDirection;
    protected String mSendMode;

    protected LenaChatFragment mLenaChatFragment;
    protected LenaSendFragment mLenaSendFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mUserKey = getIntent().getStringExtra(USER_KEY_EXTRA);
        mUserId = getIntent().getStringExtra(USER_ID_EXTRA);
        mSendMode = getIntent().getStringExtra(SEND_MODE_EXTRA);
        mScrollDirection = getIntent().getStringExtra(SCROLL_DIRECTION_EXTRA);
        mContextKey = getIntent().getStringExtra(CONTEXT_KEY_EXTRA);
        mContextUserKey = getIntent().getStringExtra("context_user_key");

        // The layout must be set before setupUI, whose transaction targets
        // R.id.message_send_fragment inside it.
        setupContentView();
        setupUI();

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Runs after setupUI because the chat fragment takes mLenaSendFragment, which setupUI
        // creates; reversing the order hands it null.
        setupFragment();
    }

    protected void setupContentView() {
        setContentView(getFragmentLayout());
    }

    /**
     * False until the chat fragment has been created.
     */
    public boolean isActionOccurred() {
        return mLenaChatFragment != null && mLenaChatFragment.isActionOccurred();
    }

    @Override
    public void setupUI() {
        super.setupUI();

        // Order both user ids so that both participants resolve to the same chat node
        if(mUserKey != null && FirebaseUtil.getCurrentUserId() != null && mUserKey.hashCode() > FirebaseUtil.getCurrentUserId().hashCode()) {
            mNodeKey = mUserKey + "-" + FirebaseUtil.getCurrentUserId();
        } else {
            mNodeKey = FirebaseUtil.getCurrentUserId() + "-" + mUserKey;
        }

        String audioType = null;
        // audioType stays null unless the local language preference is set.
        if(mLenaliUserPreference.get("lena_local_language") != null) {
            audioType = "resource";
        }

        // The chat path ends with "/", so callers append child keys directly.
        String chatPath = FirebaseUtil.getChatsPath() + mNodeKey + "/";

        mLenaSendFragment = LenaSendFragment.newInstance(audioType,
                "setup_profile_name_", null,
                "chat", chatPath, mUserKey, mUserId, mContextKey, mSendMode, mContextUserKey);

        // When finishing, no transaction is committed, but mLenaSendFragment still exists and is
        // passed to the chat fragment unattached.
        if(!isFinishing()) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.message_send_fragment, mLenaSendFragment)
                    .commit();
        }
    }


    protected void setupFragment() {

        mLenaChatFragment = LenaChatFragment.newInstance( mScrollDirection, mUserKey, mUserId, mContextKey, mLenaSendFragment );

        // Only committed when newInstance returned a fragment.
        if(mLenaChatFragment != null) {
            getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment, mLenaChatFragment)
                .commit();
        }
    }

    @Override
    protected void handleBroadcastType(Intent intent, String action) {

        if(action.equalsIgnoreCase("ml.lenali.lenafrica.CHAT_BROADCAST")) {
            // Marked on the intent itself so whoever inspects it afterwards sees this screen was
            // present.
            intent.putExtra("broadcast_present_handled", true);

            String userKey = intent.getStringExtra(USER_KEY_EXTRA);

            // The chat flag is set only when the broadcast's user matches the open conversation,
            // compared ignoring case; a null on either side leaves it unset.
            if(userKey != null && mUserKey != null) {
                if (userKey.equalsIgnoreCase(mUserKey)) {
                    intent.putExtra("broadcast_chat_handled", true);
                }
            }

        } else {
            super.handleBroadcastType(intent, action);
        }

    }

    protected int getFragmentLayout() {
        return R.layout.activity_lenamessages_list_chat;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The same notifications and unread counter are cleared here and in onPause, so messages
        // arriving while the screen is shown leave nothing behind.
        if(mUserKey != null) {
            LenaliUtils.cancelNotification(mUserKey + "4");
            LenaliUtils.cancelNotification(mUserKey + "1");
            // Setting null deletes the unread child in the Realtime Database, clearing the counter
            // for this conversation on both resume and pause.
            if(FirebaseUtil.getCurrentUserRef() != null && mNodeKey != null) {
                FirebaseUtil.getCurrentUserRef().child("chats").child(mNodeKey).child("unread").setValue(null);
            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        if(mUserKey != null) {
            LenaliUtils.cancelNotification(mUserKey + "4");
            LenaliUtils.cancelNotification(mUserKey + "1");
            if(FirebaseUtil.getCurrentUserRef() != null && mNodeKey != null) {
                FirebaseUtil.getCurrentUserRef().child("chats").child(mNodeKey).child("unread").setValue(null);
            }
        }

    }

    @Override
    public void stopPlayer() {
        super.stopPlayer();
        if(mLenaChatFragment != null) {
            mLenaChatFragment.stopPlayer();
        }
    }

    /**
     * Each row callback forwards to LenaliActivity only when it exists; otherwise the event is
     * dropped.
     */
    @Override
    public void onPersonLike(LenaPerson person) {
        if( LenaliActivity.isInstantiated() ) {
            LenaliActivity.getInstance().onPersonLike(person);
        }
    }

    @Override
    public void onPersonFollow(LenaPerson person) {
        if( LenaliActivity.isInstantiated() ) {
            LenaliActivity.getInstance().onPersonFollow(person);
        }
    }

    @Override
    public void onPersonUnFollow(LenaPerson person) {
        if( LenaliActivity.isInstantiated() ) {
            LenaliActivity.getInstance().onPersonUnFollow(person);
        }
    }

    @Override
    public void onPersonShare(LenaPerson person) {
        if( LenaliActivity.isInstantiated() ) {
            LenaliActivity.getInstance().onPersonShare(person);
        }
    }

    @Override
    public void onMessageLike(LenaPerson person, String messageKey) {
        if( LenaliActivity.isInstantiated() ) {
            LenaliActivity.getInstance().onMessageLike(person, messageKey);
        }
    }

    @Override
    public void onMessageViewed(LenaPerson person, String messageKey, LenaMessage message) {
        if( LenaliActivity.isInstantiated() ) {
            LenaliActivity.getInstance().onMessageViewed(person, messageKey, message);
        }
    }

    @Override
    public void onMessageAudioComment(LenaPerson person, String messageKey, LenaMessage message) {
        if( LenaliActivity.isInstantiated() ) {
            LenaliActivity.getInstance().onMessageAudioComment(person, messageKey, message);
        }
    }

    @Override
    public void onMessageComment(LenaPerson person, String messageKey, LenaMessage message) {
        if( LenaliActivity.isInstantiated() ) {
            LenaliActivity.getInstance().onMessageComment(person, messageKey, message);
        }
    }

    @Override
    public void onMessageDelete(LenaPerson person, String messageKey, LenaMessage message) {
        if( LenaliActivity.isInstantiated() ) {
            LenaliActivity.getInstance().onMessageDelete(person, messageKey, message);
        }
    }

    @Override
    public void onMessageShare(LenaPerson person, String messageKey, LenaMessage message) {
        LenaliActivity.getInstance().onMessageShare(person, messageKey, message);
    }

    @Override
    public void onMessageWarning(LenaPerson person, String messageKey, LenaMessage message) {
        if( LenaliActivity.isInstantiated() ) {
            LenaliActivity.getInstance().onMessageWarning(person, messageKey, message);
        }
    }

    @Override
    public void onMessageHide(LenaPerson person, String messageKey, LenaMessage message) {
        if( LenaliActivity.isInstantiated() ) {
            LenaliActivity.getInstance().onMessageHide(person, messageKey, message);
        }
    }

    @Override
    public void onMessageAuthorCall(LenaPerson person, String messageKey, LenaMessage message) {
        if( LenaliActivity.isInstantiated() ) {
            LenaliActivity.getInstance().onMessageAuthorCall(person, messageKey, message);
        }
    }

    @Override
    public void onMessageAuthorVideoCall(LenaPerson person, String messageKey, LenaMessage message) {
        if( LenaliActivity.isInstantiated() ) {
            LenaliActivity.getInstance().onMessageAuthorVideoCall(person, messageKey, message);
        }
    }

    @Override
    public void onMessageAuthorGPSCall(LenaPerson person, String messageKey, LenaMessage message) {
        if( LenaliActivity.isInstantiated() ) {
            LenaliActivity.getInstance().onMessageAuthorGPSCall(person, messageKey, message);
        }
    }

    @Override
    public void onMessageAuthorChat(LenaPerson person, String messageKey, LenaMessage message) {
        if( LenaliActivity.isInstantiated() ) {
            LenaliActivity.getInstance().onMessageAuthorChat(person, messageKey, message);
        }
    }

    @Override
    public void onMessageAuthorAudioChat(LenaPerson person, String messageKey, LenaMessage message) {
        if( LenaliActivity.isInstantiated() ) {
            LenaliActivity.getInstance().onMessageAuthorAudioChat(person, messageKey, message);
        }
    }

    @Override
    public void onMessageAuthorBlock(LenaPerson person, String messageKey, LenaMessage message) {
        if( LenaliActivity.isInstantiated() ) {
            LenaliActivity.getInstance().onMessageAuthorBlock(person, messageKey, message);
        }
    }

    @Override
    public void onShowUserDetail(Context context, LenaPerson person) {
        if( LenaliActivity.isInstantiated() ) {
            LenaliActivity.getInstance().onShowUserDetail(context, person);
        }
    }
}

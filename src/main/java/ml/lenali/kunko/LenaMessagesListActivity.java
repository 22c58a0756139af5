/*
 * Base screen for a list of messages. onCreate reads string extras from the launching intent and
 * copies four of them into a LenaMessagesListViewHolder it creates. It then sets the content view,
 * runs setupUI, requests portrait, and finally lets the subclass install its fragment through
 * setupFragment. Every person and message callback from the view holders is forwarded to the
 * LenaliActivity singleton, and is dropped without any feedback when that activity is not
 * instantiated. Subclasses can change the layout by overriding getFragmentLayout or
 * setupContentView.
 */
package ml.lenali.kunko;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import ml.lenali.kunko.adapters.LenaMessagesListViewHolder;
import ml.lenali.kunko.adapters.LenaPersonViewHolder;
import ml.lenali.kunko.models.LenaMessage;
import ml.lenali.kunko.models.LenaPerson;

public abstract class LenaMessagesListActivity extends BaseCompatActivity implements LenaPersonViewHolder.MessageClickListener {

    public static final String TAG = "MessagesListActivity";
    /**
     * Intent extra keys shared with the code that starts this screen. onCreate reads the user key,
     * user id, send mode, scroll direction, context user key and context key.
     */
    public static final String USER_KEY_EXTRA = "user_key";
    public static final String FEED_KEY_EXTRA = "feed_key";
    public static final String REQUEST_TYPE_EXTRA = "request_type";
    public static final String USER_ID_EXTRA = "user_id";
    public static final String CONTEXT_KEY_EXTRA = "context_key";
    public static final String CONTEXT_USER_KEY_EXTRA = "context_user_key";
    public static final String SEND_MODE_EXTRA = "send_mode";
    public static final String SCROLL_DIRECTION_EXTRA = "scroll_direction";
    public static final String RECIPIENT_KEY_EXTRA = "recipient_key";
    public static final String MESSAGE_RECEIVED_EXTRA = "message_received";
    public static final String FORCE_PORTRAIT_EXTRA = "force_portrait";

    /**
     * Each of these fields is filled once in onCreate and is null when the matching extra was not
     * put on the intent, because getStringExtra returns null for a missing key.
     */
    protected String mUseKey;
    protected String mContextUserKey;
    protected String mContextKey;
    protected String mUserId;
    /**
     * mSendMode and mContextUserKey are kept only on the activity for subclasses to read; unlike
     * the other four values, they are not copied into the view holder.
     */
    protected String mSendMode;
    protected String mScrollDirection;

    /**
     * Created in onCreate and configured by assigning its public fields after construction, so its
     * constructor sees none of the intent values.
     */
    protected LenaMessagesListViewHolder mLenaMessagesListViewHolder;
    protected LenaSendFragment mLenaSendFragment;

    /**
     * Called last in onCreate, after setupContentView, setupUI and the orientation request, so the
     * layout is already in place when the subclass adds its fragment.
     */
    protected abstract void setupFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUseKey = getIntent().getStringExtra(USER_KEY_EXTRA);
        mUserId = getIntent().getStringExtra(USER_ID_EXTRA);
        mSendMode = getIntent().getStringExtra(SEND_MODE_EXTRA);
        mScrollDirection = getIntent().getStringExtra(SCROLL_DIRECTION_EXTRA);
        mContextUserKey = getIntent().getStringExtra(CONTEXT_USER_KEY_EXTRA);
        mContextKey = getIntent().getStringExtra(CONTEXT_KEY_EXTRA);
        // The holder is built from this activity before the content view exists. Its four fields
        // are set here, before setupFragment runs, so code that reads them during fragment setup
        // sees the intent values.
        mLenaMessagesListViewHolder = new LenaMessagesListViewHolder(this);
        mLenaMessagesListViewHolder.mContextKey = mContextKey;
        mLenaMessagesListViewHolder.mScrollDirection = mScrollDirection;
        mLenaMessagesListViewHolder.mUserId = mUserId;
        mLenaMessagesListViewHolder.mUserKey = mUseKey;
        // The layout is set before setupUI so that setupUI runs against the inflated view tree.
        setupContentView();
        setupUI();
        // Portrait is requested on every creation, whatever extras the intent carries.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setupFragment();
    }

    /**
     * Overridable hook. The default version inflates whatever getFragmentLayout returns, so a
     * subclass can swap only the layout id or replace the whole step.
     */
    protected void setupContentView() {
        setContentView(getFragmentLayout());
    }

    /**
     * Forwards to the single LenaliActivity instance when one exists. Otherwise the like is
     * ignored, so this screen depends on that activity still being alive behind it. The same
     * guard-and-forward pattern is used by every callback below.
     */
    @Override
    public void onPersonLike(LenaPerson lenaPerson) {
        if (LenaliActivity.isInstantiated()) {
            LenaliActivity.getInstance().onPersonLike(lenaPerson);
        }
    }

    @Override
    public void onPersonFollow(LenaPerson lenaPerson) {
        if (LenaliActivity.isInstantiated()) {
            LenaliActivity.getInstance().onPersonFollow(lenaPerson);
        }
    }

    @Override
    public void onPersonUnFollow(LenaPerson lenaPerson) {
        if (LenaliActivity.isInstantiated()) {
            LenaliActivity.getInstance().onPersonUnFollow(lenaPerson);
        }
    }

    @Override
    public void onPersonShare(LenaPerson lenaPerson) {
        if (LenaliActivity.isInstantiated()) {
            LenaliActivity.getInstance().onPersonShare(lenaPerson);
        }
    }

    /**
     * Message callbacks pass along the message key and, from here on, the LenaMessage object
     * unchanged, so the receiving activity handles both the lookup and the action.
     */
    @Override
    public void onMessageLike(LenaPerson lenaPerson, String messageKey) {
        if (LenaliActivity.isInstantiated()) {
            LenaliActivity.getInstance().onMessageLike(lenaPerson, messageKey);
        }
    }

    @Override
    public void onMessageViewed(LenaPerson lenaPerson, String messageKey, LenaMessage lenaMessage) {
        if (LenaliActivity.isInstantiated()) {
            LenaliActivity.getInstance().onMessageViewed(lenaPerson, messageKey, lenaMessage);
        }
    }

    @Override
    public void onMessageAudioComment(LenaPerson lenaPerson, String messageKey, LenaMessage lenaMessage) {
        if (LenaliActivity.isInstantiated()) {
            LenaliActivity.getInstance().onMessageAudioComment(lenaPerson, messageKey, lenaMessage);
        }
    }

    @Override
    public void onMessageComment(LenaPerson lenaPerson, String messageKey, LenaMessage lenaMessage) {
        if (LenaliActivity.isInstantiated()) {
            LenaliActivity.getInstance().onMessageComment(lenaPerson, messageKey, lenaMessage);
        }
    }

    @Override
    public void onMessageDelete(LenaPerson lenaPerson, String messageKey, LenaMessage lenaMessage) {
        if (LenaliActivity.isInstantiated()) {
            LenaliActivity.getInstance().onMessageDelete(lenaPerson, messageKey, lenaMessage);
        }
    }

    @Override
    public void onMessageShare(LenaPerson lenaPerson, String messageKey, LenaMessage lenaMessage) {
        if (LenaliActivity.isInstantiated()) {
            LenaliActivity.getInstance().onMessageShare(lenaPerson, messageKey, lenaMessage);
        }
    }

    @Override
    public void onMessageWarning(LenaPerson lenaPerson, String messageKey, LenaMessage lenaMessage) {
        if (LenaliActivity.isInstantiated()) {
            LenaliActivity.getInstance().onMessageWarning(lenaPerson, messageKey, lenaMessage);
        }
    }

    @Override
    public void onMessageHide(LenaPerson lenaPerson, String messageKey, LenaMessage lenaMessage) {
        if (LenaliActivity.isInstantiated()) {
            LenaliActivity.getInstance().onMessageHide(lenaPerson, messageKey, lenaMessage);
        }
    }

    @Override
    public void onMessageAuthorCall(LenaPerson lenaPerson, String messageKey, LenaMessage lenaMessage) {
        if (LenaliActivity.isInstantiated()) {
            LenaliActivity.getInstance().onMessageAuthorCall(lenaPerson, messageKey, lenaMessage);
        }
    }

    @Override
    public void onMessageAuthorGPSCall(LenaPerson lenaPerson, String messageKey, LenaMessage lenaMessage) {
        if (LenaliActivity.isInstantiated()) {
            LenaliActivity.getInstance().onMessageAuthorGPSCall(lenaPerson, messageKey, lenaMessage);
        }
    }

    @Override
    public void onMessageAuthorVideoCall(LenaPerson lenaPerson, String messageKey, LenaMessage lenaMessage) {
        if (LenaliActivity.isInstantiated()) {
            LenaliActivity.getInstance().onMessageAuthorVideoCall(lenaPerson, messageKey, lenaMessage);
        }
    }

    @Override
    public void onMessageAuthorChat(LenaPerson lenaPerson, String messageKey, LenaMessage lenaMessage) {
        if (LenaliActivity.isInstantiated()) {
            LenaliActivity.getInstance().onMessageAuthorChat(lenaPerson, messageKey, lenaMessage);
        }
    }

    @Override
    public void onMessageAuthorAudioChat(LenaPerson lenaPerson, String messageKey, LenaMessage lenaMessage) {
        if (LenaliActivity.isInstantiated()) {
            LenaliActivity.getInstance().onMessageAuthorAudioChat(lenaPerson, messageKey, lenaMessage);
        }
    }

    @Override
    public void onMessageAuthorBlock(LenaPerson lenaPerson, String messageKey, LenaMessage lenaMessage) {
        if (LenaliActivity.isInstantiated()) {
            LenaliActivity.getInstance().onMessageAuthorBlock(lenaPerson, messageKey, lenaMessage);
        }
    }

    /**
     * The context given by the caller is passed through as is, rather than this activity, so the
     * detail screen is opened from whichever context raised the event.
     */
    @Override
    public void onShowUserDetail(Context context, LenaPerson lenaPerson) {
        if (LenaliActivity.isInstantiated()) {
            LenaliActivity.getInstance().onShowUserDetail(context, lenaPerson);
        }
    }

    /**
     * Default layout for setupContentView; subclasses override this to use a different screen
     * while keeping the same onCreate sequence.
     */
    protected int getFragmentLayout() {
        return R.layout.activity_lenamessages_list;
    }

}

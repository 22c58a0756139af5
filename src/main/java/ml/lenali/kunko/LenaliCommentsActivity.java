/*
 * Shows the comments of one post, identified by mContextKey, on top of the shared message-list
 * activity. setupUI places a send fragment that writes under the comments path for that post, and
 * setupFragment passes the same send fragment to the comments list, so setupUI has to run first or
 * the list gets null. Deletes go to the main activity, comment broadcasts for this post are marked
 * handled, the post's notification is cancelled on resume and pause, and shared messages are
 * tagged as comments before the parent shares them.
 */
package ml.lenali.kunko;

import android.content.Intent;

import ml.lenali.kunko.models.LenaMessage;
import ml.lenali.kunko.models.LenaPerson;

public class LenaliCommentsActivity extends LenaMessagesListActivity {

    public static final String TAG = "LenaliCommentsActivity";

    private LenaCommentsFragment mLenaCommentsFragment;

    @Override
    public void setupUI() {

        super.setupUI();

        // Input path is the comments path, then the post key, then a trailing slash.
        String mInputNode = FirebaseUtil.getCommentsPath() + mContextKey + "/";

        // First argument is "resource" when a local language preference is stored, otherwise null.
        mLenaSendFragment = LenaSendFragment.newInstance((String) mLenaliUserPreference.get("lena_local_language") == null ? null : "resource", "setup_profile_name_",
                null, "comment", mInputNode, mUseKey, mUserId, mContextKey, mSendMode, mContextUserKey);

        // The transaction is skipped once the activity is finishing.
        if (!isFinishing())
            getSupportFragmentManager().beginTransaction().replace(R.id.message_send_fragment, mLenaSendFragment).commit();

    }

    protected void setupFragment() {

        mLenaCommentsFragment = LenaCommentsFragment.newInstance(mScrollDirection, mUseKey, mUserId, mContextKey, mLenaSendFragment);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment, this.mLenaCommentsFragment).commit();

    }

    @Override
    public void onMessageDelete(LenaPerson lenaPerson, String messKey, LenaMessage message) {

        // Deletion runs only when the main activity exists and both keys are set; the work itself
        // is done there.
        if (LenaliActivity.isInstantiated() && mContextKey != null && messKey != null) {

            LenaliActivity.getInstance().deleteComment(lenaPerson, mContextKey, messKey, message);

        }

    }

    @Override
    public void stopPlayer() {

        super.stopPlayer();

        if (mLenaCommentsFragment != null)
            mLenaCommentsFragment.stopPlayer();

    }

    @Override
    protected void handleBroadcastType(Intent intent, String broadcastType) {

        // Comment broadcasts are always marked as present-handled, but comment-handled only when
        // their context_key matches this post ignoring case; other types go to the parent.
        if (broadcastType.equalsIgnoreCase("ml.lenali.lenafrica.COMMENT_BROADCAST")) {

            intent.putExtra("broadcast_present_handled", true);

            final String contextKey = intent.getStringExtra("context_key");

            if (contextKey != null && mContextKey != null) {

                if (contextKey.equalsIgnoreCase(mContextKey))
                    intent.putExtra("broadcast_comment_handled", true);

            }

        } else {

            super.handleBroadcastType(intent, broadcastType);

        }

    }

    @Override
    protected void onResume() {

        super.onResume();

        // Notification id is the post key followed by "9", cancelled both here and in onPause.
        if (mContextKey != null)
            LenaliUtils.cancelNotification(mContextKey + "9");

    }

    @Override
    protected void onPause() {

        super.onPause();

        if (mContextKey != null)
            LenaliUtils.cancelNotification(mContextKey + "9");

    }

    @Override
    protected void onDestroy() {

        // The list's player is stopped before the parent tears the activity down.
        if (mLenaCommentsFragment != null)
            mLenaCommentsFragment.stopPlayer();

        super.onDestroy();

    }

    @Override
    public void onMessageShare(LenaPerson lenaPerson, String messKey, LenaMessage message) {

        if (message != null) {

            // The message is changed in place before the parent shares it: type becomes the
            // COMMENT ordinal and its reference becomes this post's key.
            message.setType(LenaMessage.MessageType.COMMENT.ordinal());
            message.setReference(mContextKey);

        }

        super.onMessageShare(lenaPerson, messKey, message);

    }

}

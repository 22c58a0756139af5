/*
 * Base activity for a message list: it inflates the comments layout and then calls the setupUI
 * hook, which is empty here. Every MessageClickListener callback is an empty body for subclasses
 * to fill. onStop calls stop() on mLenaMessagesListViewHolder without a null check, so a subclass
 * must assign that holder, for example in setupUI, before the activity stops.
 */
package ml.lenali.kunko;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import ml.lenali.kunko.adapters.LenaMessagesListViewHolder;
import ml.lenali.kunko.adapters.LenaPersonViewHolder;
import ml.lenali.kunko.models.LenaMessage;
import ml.lenali.kunko.models.LenaPerson;

public class BaseMessagesListActivity extends AppCompatActivity implements LenaPersonViewHolder.MessageClickListener {
    public static final String TAG = "BMessagesListActivity";

    /**
     * Intent extra keys shared with the code that starts this activity.
     */
    public static final String SCROLL_DIRECTION_EXTRA = "scroll_direction";
    public static final String CONTEXT_KEY_EXTRA = "context_key";

    /**
     * 2 × 60 × 1000 = 120000 milliseconds.
     */
    public static final int DEFAULT_MAX_MESSAGE_INPUT_REC_TIME = 2 * 60 * 1000; // 2 minutes
    public static final int DEFAULT_MSG_LENGTH_LIMIT = 1024;

    /**
     * Not assigned here; onStop relies on a subclass having set it.
     */
    protected LenaMessagesListViewHolder mLenaMessagesListViewHolder;

    /**
     * Each message and person action below is a no-op until a subclass overrides it.
     */
    @Override
    public void onMessageShare(LenaPerson person, String message_key, LenaMessage message) {

    }

    @Override
    public void onMessageComment(LenaPerson person, String message_key, LenaMessage message) {

    }

    @Override
    public void onMessageAudioComment(LenaPerson person, String message_key, LenaMessage message) {

    }

    @Override
    public void onMessageViewed(LenaPerson person, String message_key, LenaMessage message) {

    }

    @Override
    public void onMessageAuthorBlock(LenaPerson person, String message_key, LenaMessage message) {

    }

    @Override
    public void onMessageWarning(LenaPerson person, String message_key, LenaMessage message) {

    }

    @Override
    public void onMessageDelete(LenaPerson person, String message_key, LenaMessage message) {

    }

    @Override
    public void onMessageHide(LenaPerson person, String message_key, LenaMessage message) {

    }

    @Override
    public void onMessageLike(LenaPerson person, String message_key) {

    }

    @Override
    public void onMessageAuthorCall(LenaPerson person, String message_key, LenaMessage message) {

    }

    @Override
    public void onMessageAuthorVideoCall(LenaPerson person, String message_key, LenaMessage message) {

    }

    @Override
    public void onMessageAuthorGPSCall(LenaPerson person, String message_key, LenaMessage message) {

    }

    @Override
    public void onMessageAuthorAudioChat(LenaPerson person, String message_key, LenaMessage message) {

    }

    @Override
    public void onMessageAuthorChat(LenaPerson person, String message_key, LenaMessage message) {

    }

    @Override
    public void onPersonShare(LenaPerson person) {

    }

    @Override
    public void onPersonLike(LenaPerson person) {

    }

    @Override
    public void onPersonFollow(LenaPerson person) {

    }

    @Override
    public void onPersonUnFollow(LenaPerson person) {

    }

    @Override
    public void onShowUserDetail(Context context, LenaPerson person) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The content view is set before setupUI, so lookups made in the hook can find the
        // layout's views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lenali_comments);
        setupUI();
    }

    @Override
    public void onStop() {
        // Stops the holder before the base class stops the activity.
        mLenaMessagesListViewHolder.stop();
        super.onStop();
    }

    /**
     * Empty hook; onCreate calls it once after the layout is set.
     */
    protected void setupUI() {
        ;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Reports the chosen message together with its key and its index in the list.
     */
    public interface OnMessageSelectedListener {
        void onMessageSelected(String message_key, LenaMessage message, int msg_ndx);
    }
}

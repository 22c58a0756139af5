/*
 * Configures an all-posts feed fragment on top of LenaFeedFragment. It picks the feed key from the
 * user's stored language and points the message list holder at the posts root, with the send bar
 * and floating button hidden. It then relaunches LenaliActivity if ActivityLifecycle reports the
 * app as not launched or LenaliActivity has no instance.
 */
package ml.lenali.kunko;

import android.content.Intent;
import android.os.Bundle;

import ml.lenali.kunko.core.utils.ActivityLifecycle;

public class LenaAllFeedFragment extends LenaFeedFragment {

    public static final String TAG = "LenaAllFeedFragment";

    /**
     * feed_key is stored under context_key, not under feed_key. lenaSendFragment goes into a field
     * through the setter rather than into the arguments Bundle.
     */
    public static LenaAllFeedFragment newInstance(String scrollDirection, String user_key, String feed_key, LenaSendFragment lenaSendFragment) {
        Bundle args = new Bundle();
        LenaAllFeedFragment fragment = new LenaAllFeedFragment();
        args.putString("user_key", user_key);
        args.putString("context_key", feed_key);
        args.putString("scroll_direction", scrollDirection);
        fragment.setArguments(args);
        fragment.setLenaSendFragment(lenaSendFragment);
        return fragment;
    }

    @Override
    protected void setupHolder() {
        super.setupHolder();
        // super.setupHolder() runs first and may leave the holder null; in that case nothing else
        // here runs, including the restart check.
        if (mLenaMessagesListViewHolder == null) {
            return;
        }

        // Sets this feed's limits: 120000 for input recording time and 2048 for message length.
        // The four flags turn off both the send bar and the floating action button.
        mLenaMessagesListViewHolder.mMaxMessageInputRecTime = 120000;
        mLenaMessagesListViewHolder.mMaxMessageLength = 2048;
        mLenaMessagesListViewHolder.showSendBar = false;
        mLenaMessagesListViewHolder.floatSendBar = false;
        mLenaMessagesListViewHolder.showFab = false;
        mLenaMessagesListViewHolder.floatFab = false;

        // A missing or null lena_local_language preference, the value "tout", and any unrecognised
        // value all give the base key. A recognised language, matched ignoring case, puts
        // /<language>/ before the same key. Example: a stored "Wolof" matches "wolof" and yields
        // /wolof/ followed by the base key.
        if (!mLenaliUserPreference.has("lena_local_language")
                || ((String) mLenaliUserPreference.get("lena_local_language")) == null) {
            mFeedKey = "-KiS5yJej-poFBQDFbNy";
        } else {
            String locale_language = (String)mLenaliUserPreference.get("lena_local_language");
            if (locale_language.equalsIgnoreCase("tout")) {
                mFeedKey = "-KiS5yJej-poFBQDFbNy";
            } else if (locale_language.equalsIgnoreCase("bambara")) {
                mFeedKey = "/bambara/-KiS5yJej-poFBQDFbNy";
            } else if (locale_language.equalsIgnoreCase("soninke")) {
                mFeedKey = "/soninke/-KiS5yJej-poFBQDFbNy";
            } else if (locale_language.equalsIgnoreCase("sonrai")) {
                mFeedKey = "/sonrai/-KiS5yJej-poFBQDFbNy";
            } else if (locale_language.equalsIgnoreCase("wolof")) {
                mFeedKey = "/wolof/-KiS5yJej-poFBQDFbNy";
            } else if (locale_language.equalsIgnoreCase("moore")) {
                mFeedKey = "/moore/-KiS5yJej-poFBQDFbNy";
            } else if (locale_language.equalsIgnoreCase("francais")) {
                mFeedKey = "/francais/-KiS5yJej-poFBQDFbNy";
            } else {   // default feed i.e. "tout"
                mFeedKey = "-KiS5yJej-poFBQDFbNy";
            }
        }
        // The root node is the relative string posts/ from FirebaseUtil, without the kunko prefix.
        // setupUI() is called only after all of these holder fields are set.
        mLenaMessagesListViewHolder.mRootNode = FirebaseUtil.getPostsPath();
        mLenaMessagesListViewHolder.mInputMode = "feed";
        mLenaMessagesListViewHolder.mLenaSendFragment = mLenaSendFragment;
        mLenaMessagesListViewHolder.setupUI();

        // Do we need to restart the activity
        if (!ActivityLifecycle.getInstance().isLaunched() || !LenaliActivity.isInstantiated()) {
            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
            // application context, not from an activity.
            Intent intent = new Intent(LenaliApplication.getInstance().getApplicationContext(), LenaliActivity.class);
            LenaliApplication.getInstance().getApplicationContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

            // After restarting LenaliActivity, finish the activity hosting this fragment
            if (getActivity() != null) {
                // getActivity() is null while the fragment is detached, so the host activity is
                // finished only when one exists.
                getActivity().finish();
            }
        }
    }
}

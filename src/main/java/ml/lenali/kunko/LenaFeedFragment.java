package ml.lenali.kunko;

import android.content.Intent;
import android.os.Bundle;

import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.Query;

import ml.lenali.kunko.adapters.LenaMessagesContactQueryAdapter;
import ml.lenali.kunko.adapters.LenaMessagesQueryAdapter;
import ml.lenali.kunko.core.utils.ActivityLifecycle;

public class LenaFeedFragment extends LenaMessagesListFragment {

    public static final String TAG = LenaFeedFragment.class.getSimpleName();
    protected String mFeedKey;

    /**
     * The send fragment is set directly on the instance rather than passed through the arguments
     * Bundle.
     */
    public static LenaFeedFragment newInstance(String direction, String userKey,
                                               String chatKey,
                                               LenaSendFragment msgSendFragment, String feedKey) {
        LenaFeedFragment fragment = new LenaFeedFragment();
        Bundle args = new Bundle();
        args.putString("user_key", userKey);
        args.putString("context_key", chatKey);
        args.putString("scroll_direction", direction);
        args.putString("feed_key", feedKey);
        fragment.setArguments(args);
        fragment.setLenaSendFragment(msgSendFragment);

        return fragment;
    }

    @Override
    protected void setupHolder() {
        super.setupHolder();

        // Leaves mFeedKey unset, so setupAdapter() must not be called when this returns early.
        if (mLenaMessagesListViewHolder == null) {
            return;
        }

        mLenaMessagesListViewHolder.mMaxMessageInputRecTime = 120000;
        mLenaMessagesListViewHolder.mMaxMessageLength = 2048;

        mFeedKey = null;

        if(getArguments() != null)
            mFeedKey = getArguments().getString("feed_key");

        // The send bar is shown and floating only when a send fragment was supplied.
        if (mLenaSendFragment == null) {
            mLenaMessagesListViewHolder.showSendBar = false;
            mLenaMessagesListViewHolder.floatSendBar = false;
            mLenaMessagesListViewHolder.showFab = false;
            mLenaMessagesListViewHolder.floatFab = false;

        }
        else {
            mLenaMessagesListViewHolder.showSendBar = true;
            mLenaMessagesListViewHolder.floatSendBar = true;
            mLenaMessagesListViewHolder.showFab = false;
            mLenaMessagesListViewHolder.floatFab = false;
        }

        // These override the FAB values chosen above, so the FAB is always shown and floating.
        mLenaMessagesListViewHolder.showFab = true;
        mLenaMessagesListViewHolder.floatFab = true;

        // Without a "feed_key" argument the default key is used. setupAdapter() may then replace
        // it based on language.
        if (mFeedKey == null) {
            mFeedKey = "-KiS5yJej-poFBQDFbNy";
        }

        mLenaMessagesListViewHolder.mRootNode = FirebaseUtil.getPostsPath();
        mLenaMessagesListViewHolder.mInputMode = "feed";
        mLenaMessagesListViewHolder.mLenaSendFragment = mLenaSendFragment;

        mLenaMessagesListViewHolder.setupUI();

        // The host activity is finished and no adapter is created when LenaliActivity is not
        // running.
        if (!ActivityLifecycle.getInstance().isLaunched() || !LenaliActivity.isInstantiated()) {
            Intent intent = new Intent(LenaliApplication.getInstance().getApplicationContext(),
                    LenaliActivity.class);
            LenaliApplication.getInstance().getApplicationContext().startActivity(
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

            if(getActivity() != null) {
                getActivity().finish();
            }
            return;
        }
        if(LenaliActivity.isInstantiated()) {
            setupAdapter();
        }
    }

    /**
     * Requires mFeedKey to be non-null. A language preference replaces any key except
     * "role/contact".
     */
    public void setupAdapter() {

        // Pick the feed matching the user's preferred language
        if (!mFeedKey.equalsIgnoreCase("role/contact")) {
            if (mLenaliUserPreference.has("lena_local_language") && mLenaliUserPreference.get(
                    "lena_local_language") != null) {
                String lenalanguage = (String) mLenaliUserPreference.get("lena_local_language");

                // "tout" and unknown languages map to the default key. The others map to a path
                // prefixed with the language name.
                if (lenalanguage.equalsIgnoreCase("tout")) {
                    mFeedKey = "-KiS5yJej-poFBQDFbNy";
                } else if (lenalanguage.equalsIgnoreCase("bambara")) {
                    mFeedKey = "/bambara/-KiS5yJej-poFBQDFbNy";
                } else if (lenalanguage.equalsIgnoreCase("soninke")) {
                    mFeedKey = "/soninke/-KiS5yJej-poFBQDFbNy";
                } else if (lenalanguage.equalsIgnoreCase("sonrai")) {
                    mFeedKey = "/sonrai/-KiS5yJej-poFBQDFbNy";
                } else if (lenalanguage.equalsIgnoreCase("peulh")) {
                    mFeedKey = "/peulh/-KiS5yJej-poFBQDFbNy";
                } else if (lenalanguage.equalsIgnoreCase("wolof")) {
                    mFeedKey = "/wolof/-KiS5yJej-poFBQDFbNy";
                } else if (lenalanguage.equalsIgnoreCase("moore")) {
                    mFeedKey = "/moore/-KiS5yJej-poFBQDFbNy";
                } else if (lenalanguage.equalsIgnoreCase("francais")) {
                    mFeedKey = "/francais/-KiS5yJej-poFBQDFbNy";
                } else {
                    mFeedKey = "-KiS5yJej-poFBQDFbNy";
                }
            }
        }

        if (mLenaMessagesListViewHolder != null) {
            // The key may span several path segments under "feed". Only the newest 30 children are
            // loaded.
            Query messagesQuery = FirebaseUtil.getBaseRef().child("feed").child(
                    mFeedKey).limitToLast(30);

            FirebaseRecyclerOptions<Object> messagesOptions =
                    new FirebaseRecyclerOptions.Builder<Object>()
                            .setQuery(messagesQuery, Object.class)
                            .build();

            // Only "role/contact" uses the contact adapter, and the match ignores case.
            if (mFeedKey.equalsIgnoreCase("role/contact")) {
                LenaMessagesContactQueryAdapter<Object, EmptyViewHolder> adapter =
                        new LenaMessagesContactQueryAdapter<Object, EmptyViewHolder>
                                (messagesOptions, FirebaseUtil.getPostsRef());

                adapter.setListener(LenaliActivity.getInstance());
                mLenaMessagesListViewHolder.setupAdapter(adapter);
            } else {
                LenaMessagesQueryAdapter<Object, EmptyViewHolder> adapter =
                        new LenaMessagesQueryAdapter<Object, EmptyViewHolder>
                                (messagesOptions, FirebaseUtil.getPostsRef());

                adapter.setListener(LenaliActivity.getInstance());
                mLenaMessagesListViewHolder.setupAdapter(adapter);
            }
            // Listening starts right after attachment and stops in onDestroy().
            mLenaMessagesListViewHolder.mAdapter.startListening();
        }
    }

    public void notifyDataSetChanged() {
        if (mLenaMessagesListViewHolder != null && mLenaMessagesListViewHolder.mAdapter != null) {
            mLenaMessagesListViewHolder.mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Clears the reference only. Afterwards, onDestroy() finds no adapter and does not call
     * stopListening().
     */
    public void releaseAdapter() {
        if (mLenaMessagesListViewHolder != null && mLenaMessagesListViewHolder.mAdapter != null) {
            mLenaMessagesListViewHolder.mAdapter = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mLenaMessagesListViewHolder != null && mLenaMessagesListViewHolder.mAdapter != null) {
            mLenaMessagesListViewHolder.mAdapter.stopListening();
        }
    }
}

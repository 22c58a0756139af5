/*
 * Shows one person's posts as a message list, with send and floating-button settings fixed for a
 * profile view. newInstance packs the scroll direction, user key, user id and context key into the
 * fragment arguments and hands over the send fragment. setupHolder first lets the parent build the
 * holder, then sets its limits and visibility flags, calls setupUI, and builds a Firebase-backed
 * adapter over either one post or a whole posts node. The adapter starts listening at the end of
 * setupHolder and is stopped in onDestroy, so the two stay paired.
 */
package ml.lenali.kunko;

import android.os.Bundle;

import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;

import ml.lenali.kunko.adapters.LenaMessagesQueryAdapter;
import ml.lenali.kunko.adapters.LenaPersonViewHolder;
import ml.lenali.kunko.services.CallService;

public class LenaPeopleDetailsFragment extends LenaMessagesListFragment {

    public static final String TAG = "LPeopleDetailsFragment";

    public LenaPeopleDetailsFragment() {
    }

    /**
     * The four strings go into the arguments bundle under the same keys shown here, while the send
     * fragment is passed through a setter and so lives only in this instance's memory, not in the
     * bundle.
     */
    public static LenaPeopleDetailsFragment newInstance(String scroll_direction, String user_key, String user_id, String context_key, LenaSendFragment lenaSendFragment) {
        LenaPeopleDetailsFragment fragment = new LenaPeopleDetailsFragment();
        Bundle args = new Bundle();
        args.putString("scroll_direction", scroll_direction);
        args.putString("user_key", user_key);
        args.putString("user_id", user_id);
        args.putString("context_key", context_key);
        fragment.setArguments(args);
        fragment.setLenaSendFragment(lenaSendFragment);
        return fragment;
    }

    @Override
    protected void setupHolder() {

        super.setupHolder();

        // The parent may leave the holder null, and every later step writes into it, so nothing is
        // configured in that case.
        if (mLenaMessagesListViewHolder == null) return;

        // These two limits overwrite whatever the parent setup assigned, so they apply to every
        // profile shown by this fragment.
        mLenaMessagesListViewHolder.mMaxMessageInputRecTime = 120000;
        mLenaMessagesListViewHolder.mMaxMessageLength = 2048;

        // The send bar is shown only when the profile key matches one fixed key (ignoring case)
        // and the signed-in user id is listed in CallService.sBacAdmins; a null at any step falls
        // through to the hidden branch.
        if (mLenaMessagesListViewHolder.mUserKey != null && mLenaMessagesListViewHolder.mUserKey.equalsIgnoreCase("-KmZY7mhidtHGYFVm5ev") && FirebaseUtil.getCurrentUserId() != null &&
                CallService.sBacAdmins != null && CallService.sBacAdmins.contains(FirebaseUtil.getCurrentUserId())) {

            mLenaMessagesListViewHolder.showSendBar = true;
            mLenaMessagesListViewHolder.floatSendBar = true;

            mLenaMessagesListViewHolder.mLenaSendFragment = mLenaSendFragment;

        } else {

            // In the hidden case the send fragment reference is also dropped, so the holder keeps
            // no link to the send fragment passed in newInstance.
            mLenaMessagesListViewHolder.showSendBar = false;
            mLenaMessagesListViewHolder.floatSendBar = false;

            mLenaMessagesListViewHolder.mLenaSendFragment = null;

        }

        mLenaMessagesListViewHolder.showFab = false;
        mLenaMessagesListViewHolder.floatFab = false;

        // Root node and input mode are assigned before setupUI runs on the next steps.
        mLenaMessagesListViewHolder.mRootNode = FirebaseUtil.getPostsPath();
        mLenaMessagesListViewHolder.mInputMode = "profile";

        mLenaMessagesListViewHolder.setupUI();

        // The adapter is built only with a current user feed reference, a host activity and a user
        // key; otherwise the list gets no adapter and onDestroy's null check skips stopListening.
        if (FirebaseUtil.getCurrentUserFeedRef() != null && getActivity() != null && mLenaMessagesListViewHolder.mUserKey != null) {

            LenaMessagesQueryAdapter adapter = null;

            // With a context key, the query keeps only the child of users/<userKey>/posts whose
            // key equals it, so the list holds at most one post.
            if (mLenaMessagesListViewHolder.mContextKey != null) {

                Query query = FirebaseUtil.getUsersRef().child(mLenaMessagesListViewHolder.mUserKey).child("posts").orderByKey().equalTo(mLenaMessagesListViewHolder.mContextKey);

                FirebaseRecyclerOptions<Object> options =
                        new FirebaseRecyclerOptions.Builder<Object>()
                                .setQuery(query, Object.class)
                                .build();

                // Both branches give the adapter the same posts reference alongside the query
                // options.
                adapter = new LenaMessagesQueryAdapter<>(options, FirebaseUtil.getPostsRef());

            } else {

                // Default node is the user's plain posts child; only the language branch below
                // replaces it.
                String postsNode = "posts";

                // Only three fixed user keys switch to a per-language folder, and only when the
                // "lena_local_language" preference exists and is non-null. Example: a stored
                // "Wolof" matches ignoring case and gives "/wolof/posts"; "tout" or any unlisted
                // value keeps "posts".
                if ((mLenaMessagesListViewHolder.mUserKey.equalsIgnoreCase("823334409449443332") || mLenaMessagesListViewHolder.mUserKey.equalsIgnoreCase("-KmZY7mhidtHGYFVm5ev") || mLenaMessagesListViewHolder.mUserKey.equalsIgnoreCase("733650678393016322"))
                        && mLenaliUserPreference.has("lena_local_language") && (String) mLenaliUserPreference.get("lena_local_language") != null) {

                    String localLanguage = (String) mLenaliUserPreference.get("lena_local_language");

                    if (!localLanguage.equalsIgnoreCase("tout")) {

                        if (localLanguage.equalsIgnoreCase("bambara")) {

                            postsNode = "/bambara/posts";

                        } else if (localLanguage.equalsIgnoreCase("soninke")) {

                            postsNode = "/soninke/posts";

                        } else if (localLanguage.equalsIgnoreCase("sonrai")) {

                            postsNode = "/sonrai/posts";

                        } else if (localLanguage.equalsIgnoreCase("peulh")) {

                            postsNode = "/peulh/posts";

                        } else if (localLanguage.equalsIgnoreCase("wolof")) {

                            postsNode = "/wolof/posts";

                        } else if (localLanguage.equalsIgnoreCase("moore")) {

                            postsNode = "/moore/posts";

                        } else if (localLanguage.equalsIgnoreCase("francais")) {

                            postsNode = "/francais/posts";

                        }

                    }

                }

                final DatabaseReference query = FirebaseUtil.getUsersRef().child(mLenaMessagesListViewHolder.mUserKey).child(postsNode);

                FirebaseRecyclerOptions<Object> options =
                        new FirebaseRecyclerOptions.Builder<Object>()
                                .setQuery(query, Object.class)
                                .build();

                adapter = new LenaMessagesQueryAdapter<>(options, FirebaseUtil.getPostsRef());

            }

            // The host activity is cast to the click listener type, so a host that does not
            // implement it raises ClassCastException here.
            adapter.setListener((LenaPersonViewHolder.MessageClickListener) getActivity());

            mLenaMessagesListViewHolder.setupAdapter(adapter);

            // Listening is started through the holder's adapter field, which setupAdapter has just
            // filled.
            mLenaMessagesListViewHolder.mAdapter.startListening();

        }

    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Guards the case where setupHolder returned early or built no adapter.
        if (mLenaMessagesListViewHolder != null && mLenaMessagesListViewHolder.mAdapter != null)
            mLenaMessagesListViewHolder.mAdapter.stopListening();

    }

}

/*
 * Shows the current user's 40 most recent chats, in a fragment whose views and state all live in
 * one LenaUserListViewHolder. newInstance packs four strings into the arguments, and onCreate
 * copies them onto the holder. onCreateView inflates the layout and then runs onActivityCreated
 * itself. That method subscribes to the person under the user key, and every person snapshot calls
 * setupHolder, which rebuilds the UI and a new chat adapter, and then retrieveContextMessage,
 * which subscribes to the post under the context key. onDetach clears the holder so that late
 * callbacks stop, and onDestroy removes both listeners and stops the adapter.
 */
package ml.lenali.kunko;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import ml.lenali.kunko.adapters.LenaChatListQueryAdapter;
import ml.lenali.kunko.adapters.LenaPersonViewHolder;
import ml.lenali.kunko.adapters.LenaUserListViewHolder;
import ml.lenali.kunko.core.utils.ActivityLifecycle;
import ml.lenali.kunko.models.LenaChat;
import ml.lenali.kunko.models.LenaMessage;
import ml.lenali.kunko.models.LenaPerson;

/**
 * The host must implement LenaPersonViewHolder.MessageClickListener, which onAttach checks, yet
 * the chat adapter sends its events to the LenaliActivity singleton instead of the host.
 */
public class LenaChatListFragment extends BaseFragment {

    /**
     * Set as the root view's tag in onCreateView, so the inflated view can be found by this
     * string.
     */
    public static final String TAG = "LenaChatListFragment";

    /**
     * MessagesListViewHolder will track all the views from the included layout file. Holding the views
     * inside a ViewHolder will be easier to use within the shown messages list storing them
     * on memory to avoid to inflate them again and again when they disappear and appear.
     */
    protected LenaUserListViewHolder mLenaUserListViewHolder;

    // Required empty public constructor
    public LenaChatListFragment() {
    }

    /**
     * Any argument may be null, and onCreate reads each one back under the same key. A null user
     * key or context key later makes the fragment skip the matching database lookup. For example,
     * newInstance(dir, null, id, null) builds a list with no person header and no context post.
     */
    public static LenaChatListFragment newInstance(String scrollDirection, String userKey, String userId, String contextKey) {

        LenaChatListFragment fragment = new LenaChatListFragment();

        Bundle args = new Bundle();
        args.putString("user_key", userKey);
        args.putString("user_id", userId);
        args.putString("context_key", contextKey); // contextKey will be the postKey in case of commenting a post
        args.putString("scroll_direction", scrollDirection);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The holder is built before the arguments are read because every argument is stored on
        // it; when getArguments() returns null, nothing is copied.
        mLenaUserListViewHolder = new LenaUserListViewHolder(getActivity());
        if (getArguments() != null) {
            mLenaUserListViewHolder.mContextKey = getArguments().getString("context_key");
            // A null context key also clears mMessage, keeping the rule that a message is only
            // held when there is a key to load it from.
            if (mLenaUserListViewHolder.mContextKey == null) {
                mLenaUserListViewHolder.mMessage = null;
            }
            mLenaUserListViewHolder.mScrollDirection = getArguments().getString("scroll_direction");
            mLenaUserListViewHolder.mUseKey = getArguments().getString("user_key");
            // Likewise, a null user key clears mLenaPerson, since no person listener will be
            // registered to fill it.
            if (mLenaUserListViewHolder.mUseKey == null) {
                mLenaUserListViewHolder.mLenaPerson = null;
            }
            mLenaUserListViewHolder.mUserId = getArguments().getString("user_id");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The holder from onCreate must already exist here, and the root view is stored on it so
        // that later UI setup works on this view.
        mLenaUserListViewHolder.mRootView = setupContentView(inflater, container);
        mLenaUserListViewHolder.mRootView.setTag(TAG);
        // onActivityCreated is called here directly, before the view is returned, so the person
        // listener and the first setupHolder start as soon as the view exists. When the framework
        // calls it again, the earlier person listener is removed first, so the two calls leave one
        // subscription.
        onActivityCreated(savedInstanceState);
        return mLenaUserListViewHolder.mRootView;
    }

    /**
     * Protected so that a subclass can inflate a different layout; attachToRoot is false because
     * the fragment manager attaches the returned view itself.
     */
    protected View setupContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_lenamessages_list, container, false);
    }

    /**
     * Runs on every person snapshot, on a failed person read, and once when there is no user key,
     * so each call creates and starts a new adapter. It returns early once onDetach has cleared
     * the holder, which is how late database callbacks are ignored.
     */
    public void setupHolder() {
        if (mLenaUserListViewHolder == null){
            return;
        }
        // create runs first, then the flags and the input mode are set, and only then does setupUI
        // run, so setupUI sees these values.
        mLenaUserListViewHolder.create();
        // To Hide/Show entire sendBar
        mLenaUserListViewHolder.showSendBar = false;
        // All four send bar and button flags are false, so this list shows neither the send bar
        // nor the floating button.
        mLenaUserListViewHolder.floatSendBar = false;
        // To Hide/Show the FloatingActionButton
        mLenaUserListViewHolder.showFab = false;
        mLenaUserListViewHolder.floatFab = false;

        // Selects the chat input mode on the holder before setupUI reads the holder's settings.
        mLenaUserListViewHolder.mInputMode = "chat";

        // Populate the UI
        mLenaUserListViewHolder.setupUI();

        // Initialize the RecyclerView
        // Set the query: only chats of the current user, ordered/limited
        if (ActivityLifecycle.getInstance().isLaunched() && LenaliActivity.isInstantiated()){
            // If the current user's chats reference is null, no adapter is created and the list
            // stays empty.
            if (LenaliActivity.isInstantiated()  && FirebaseUtil.getCurrentUserChatsRef() != null) {
                Query query;
                // Orders the user's chats by their timestamp child and keeps the last 40, which
                // are the 40 most recent. With 100 chats, ranks 61 through 100 in timestamp order
                // are shown, oldest of those first.
                query = FirebaseUtil.getCurrentUserChatsRef()
                            .orderByChild("timestamp").limitToLast(40);
                FirebaseRecyclerOptions<LenaChat> options =
                        new FirebaseRecyclerOptions.Builder<LenaChat>()
                                .setQuery(query, LenaChat.class)
                                .build();
                // Each call builds a fresh adapter, and the LenaliActivity singleton, checked as
                // instantiated just above, receives its item events.
                LenaChatListQueryAdapter firebaseQueryAdapter = new LenaChatListQueryAdapter(options);
                firebaseQueryAdapter.setListener(LenaliActivity.getInstance());
                mLenaUserListViewHolder.setupAdapter(firebaseQueryAdapter);
                // startListening attaches the query to the database; onDestroy calls stopListening
                // on whichever adapter the holder holds last.
                mLenaUserListViewHolder.mAdapter.startListening();
            }
        } else {
            // just a safety precaution
            Intent intent = new Intent(LenaliApplication.getInstance().getApplicationContext(), LenaliActivity.class);
            // When the main activity is not launched, LenaliActivity is started from the
            // application context, which Android only allows with FLAG_ACTIVITY_NEW_TASK, and the
            // host activity is then finished.
            LenaliApplication.getInstance().getApplicationContext().startActivity(intent
                    // set the new task flag
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            // getActivity returns null once the fragment is detached, hence the check before
            // finish.
            if (getActivity() != null) getActivity().finish();
        }
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);

        // onDetach sets the holder to null, so a call made after detach finds nothing to set up.
        if (mLenaUserListViewHolder == null) {
            return;
        }
        // With a user key, the person is loaded asynchronously and setupHolder waits for the first
        // snapshot or an error; without one, the else branch sets up the UI at once.
        if (mLenaUserListViewHolder.mUseKey != null){
            if (mLenaUserListViewHolder.mLenaPersonListener != null) {
                // Removes the listener left by an earlier call, such as the direct call from
                // onCreateView followed by the framework's call, so only one subscription stays on
                // the person node.
                FirebaseUtil.getPeopleRef().child(mLenaUserListViewHolder.mUseKey).removeEventListener(mLenaUserListViewHolder.mLenaPersonListener);
            }
            mLenaUserListViewHolder.mLenaPersonListener =
                    new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot snapshot) {
                            // The holder is checked again because the snapshot can arrive after
                            // onDetach has cleared it.
                            if (snapshot.exists() &&
                                    mLenaUserListViewHolder != null) {
                                mLenaUserListViewHolder.mLenaPerson = snapshot.getValue(LenaPerson.class);

                                // setupHolder runs before the author fields are written so that
                                // the views they fill exist. retrieveContextMessage then replaces
                                // the context post listener with a fresh one.
                                setupHolder();
                                retrieveContextMessage();

                                String authorName;
                                // Shows the placeholder string when the name is null, or when it
                                // is empty and a recorded name exists. An empty name with a name
                                // audio URI gives the placeholder, while an empty name without one
                                // is shown as it is.
                                if (mLenaUserListViewHolder.mLenaPerson.getName() == null ||
                                        (TextUtils.isEmpty(mLenaUserListViewHolder.mLenaPerson.getName())
                                                && mLenaUserListViewHolder.mLenaPerson.getNameAudioStorageUri() != null)
                                        ) {
                                    authorName = getString(R.string.text_not_provided_then_voice);
                                } else {
                                    authorName = mLenaUserListViewHolder.mLenaPerson.getName();
                                }
                                mLenaUserListViewHolder.setAuthorName(authorName);
                                String authorProfession;
                                // Profession and city follow the same rule, each one checked
                                // against its own audio storage URI.
                                if (mLenaUserListViewHolder.mLenaPerson.getProfession() == null ||
                                        (TextUtils.isEmpty(mLenaUserListViewHolder.mLenaPerson.getProfession())
                                                && mLenaUserListViewHolder.mLenaPerson.getProfessionAudioStorageUri() != null)
                                        ) {
                                    authorProfession = getString(R.string.text_not_provided_then_voice);
                                } else {
                                    authorProfession = mLenaUserListViewHolder.mLenaPerson.getProfession();
                                }
                                String authorCity;
                                if (mLenaUserListViewHolder.mLenaPerson.getCity() == null ||
                                        (TextUtils.isEmpty(mLenaUserListViewHolder.mLenaPerson.getCity())
                                                && mLenaUserListViewHolder.mLenaPerson.getCityAudioStorageUri() != null)
                                        ) {
                                    authorCity = getString(R.string.text_not_provided_then_voice);
                                } else {
                                    authorCity = mLenaUserListViewHolder.mLenaPerson.getCity();
                                }
                                mLenaUserListViewHolder.setAuthorDetail(authorCity, authorProfession);
                                // Icon and audio come straight from the person, with no
                                // placeholder, so null URLs are passed through as they are.
                                mLenaUserListViewHolder.setIcon(mLenaUserListViewHolder.mLenaPerson.getThumbnailUrl());
                                mLenaUserListViewHolder.setAuthorAudio(mLenaUserListViewHolder.mLenaPerson.getNameAudioUrl(),
                                        mLenaUserListViewHolder.mLenaPerson.getProfessionAudioUrl(), mLenaUserListViewHolder.mLenaPerson.getCityAudioUrl());
                            } else {
                                // A missing person node clears the header's name, icon and audio.
                                if (mLenaUserListViewHolder == null) {
                                    return;
                                }
                                mLenaUserListViewHolder.setAuthorName(null);
                                mLenaUserListViewHolder.setIcon(null);
                                mLenaUserListViewHolder.setAuthorAudio(null, null, null);
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            // A failed read still builds the UI and the adapter, then clears the
                            // author fields; setupHolder itself returns early when the holder is
                            // gone.
                            setupHolder(); // just to initialize the UI
                            if (mLenaUserListViewHolder == null) {
                                return;
                            }
                            mLenaUserListViewHolder.setAuthorName(null);
                            mLenaUserListViewHolder.setIcon(null);
                            mLenaUserListViewHolder.setAuthorAudio(null, null, null);
                        }
                    };
            // The listener stays registered and fires on every change of the person node until the
            // next call or onDestroy removes it.
            FirebaseUtil.getPeopleRef().child(mLenaUserListViewHolder.mUseKey).addValueEventListener(mLenaUserListViewHolder.mLenaPersonListener);
        } else {
            if (mLenaUserListViewHolder == null) {
                return;
            }
            // With no user key, the person is cleared and setupHolder runs once, immediately.
            mLenaUserListViewHolder.mLenaPerson = null;
            setupHolder(); // just to initialize the UI
        }
    }

    /**
     * Loads the post or message named by the context key and fills the context views. Each call
     * removes the previous listener before registering a new one in mMessageListener.
     */
    public void retrieveContextMessage() {

        // Returns when onDetach has already cleared the holder.
        if (mLenaUserListViewHolder == null) {
            return;
        }
        // Posts are read from the posts node under the context key, and the earlier listener is
        // removed from that same child before it is replaced.
        if (mLenaUserListViewHolder.mContextKey != null) {
            if (mLenaUserListViewHolder.mMessageListener != null) {
                FirebaseUtil.getPostsRef().child(mLenaUserListViewHolder.mContextKey).removeEventListener(mLenaUserListViewHolder.mMessageListener);
            }
            // commenting a post/sharing a message

            // Get context post/message and setup viewholders
            mLenaUserListViewHolder.mMessageListener =
                    new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot snapshot) {
                            // Only an existing post fills the header; a missing post or a cleared
                            // holder leaves the context views as they were.
                            if (snapshot.exists() && mLenaUserListViewHolder != null) {

                                // The post's text becomes the context name, its thumbnail the
                                // context icon, and its audio URL the context audio.
                                mLenaUserListViewHolder.mMessage = snapshot.getValue(LenaMessage.class);
                                mLenaUserListViewHolder.setContextName(mLenaUserListViewHolder.mMessage.getText());
                                mLenaUserListViewHolder.setContextCommentHint(
                                        "text"
                                );
                                mLenaUserListViewHolder.setContextIcon(mLenaUserListViewHolder.mMessage.getThumbnailUrl());
                                mLenaUserListViewHolder.setContextAudio(mLenaUserListViewHolder.mMessage.getAudioUrl());
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                        }
                    };
            // Like the person listener, this one fires on every change of the post until it is
            // removed here or in onDestroy.
            FirebaseUtil.getPostsRef().child(mLenaUserListViewHolder.mContextKey).addValueEventListener(mLenaUserListViewHolder.mMessageListener);
        } else {
            // Without a context key there is no post to show, so mMessage is cleared.
            mLenaUserListViewHolder.mMessage = null;
        }

    }

    /**
     * Registers the person listener and a context message listener in one pass; its message
     * listener only stores the post in mMessage and does not fill the context views.
     */
    public void onActivityCreated() {
        // Get context user and setup viewholders
        if (mLenaUserListViewHolder.mUseKey != null){
            mLenaUserListViewHolder.mLenaPersonListener =
                    new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot snapshot) {
                            if (snapshot.exists()) {
                                mLenaUserListViewHolder.mLenaPerson = snapshot.getValue(LenaPerson.class);

                                setupHolder();

                                String authorName;
                                if (mLenaUserListViewHolder.mLenaPerson.getName() == null ||
                                        (TextUtils.isEmpty(mLenaUserListViewHolder.mLenaPerson.getName())
                                                && mLenaUserListViewHolder.mLenaPerson.getNameAudioStorageUri() != null)
                                        ) {
                                    authorName = getString(R.string.text_not_provided_then_voice);
                                } else {
                                    authorName = mLenaUserListViewHolder.mLenaPerson.getName();
                                }
                                String authorProfession;
                                if (mLenaUserListViewHolder.mLenaPerson.getProfession() == null ||
                                        (TextUtils.isEmpty(mLenaUserListViewHolder.mLenaPerson.getProfession())
                                                && mLenaUserListViewHolder.mLenaPerson.getProfessionAudioStorageUri() != null)
                                        ) {
                                    authorProfession = getString(R.string.text_not_provided_then_voice);
                                } else {
                                    authorProfession = mLenaUserListViewHolder.mLenaPerson.getProfession();
                                }
                                String authorCity;
                                if (mLenaUserListViewHolder.mLenaPerson.getCity() == null ||
                                        (TextUtils.isEmpty(mLenaUserListViewHolder.mLenaPerson.getCity())
                                                && mLenaUserListViewHolder.mLenaPerson.getCityAudioStorageUri() != null)
                                        ) {
                                    authorCity = getString(R.string.text_not_provided_then_voice);
                                } else {
                                    authorCity = mLenaUserListViewHolder.mLenaPerson.getCity();
                                }
                                // The author fields are written only after all three strings are
                                // chosen, with the same placeholder rule as the Bundle version.
                                mLenaUserListViewHolder.setAuthorName(authorName);
                                mLenaUserListViewHolder.setAuthorDetail(authorCity, authorProfession);
                                mLenaUserListViewHolder.setIcon(mLenaUserListViewHolder.mLenaPerson.getThumbnailUrl());
                                mLenaUserListViewHolder.setAuthorAudio(mLenaUserListViewHolder.mLenaPerson.getNameAudioUrl(),
                                        mLenaUserListViewHolder.mLenaPerson.getProfessionAudioUrl(), mLenaUserListViewHolder.mLenaPerson.getCityAudioUrl());
                            } else {
                                mLenaUserListViewHolder.setAuthorName(null);
                                mLenaUserListViewHolder.setIcon(null);
                                mLenaUserListViewHolder.setAuthorAudio(null, null, null);
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            setupHolder(); // just to initialize the UI
                            mLenaUserListViewHolder.setAuthorName(null);
                            mLenaUserListViewHolder.setIcon(null);
                            mLenaUserListViewHolder.setAuthorAudio(null, null, null);
                        }
                    };
            FirebaseUtil.getPeopleRef().child(mLenaUserListViewHolder.mUseKey).addValueEventListener(mLenaUserListViewHolder.mLenaPersonListener);
        } else {
            mLenaUserListViewHolder.mLenaPerson = null;
            setupHolder(); // just to initialize the UI
        }

        // This listener only stores the post, so the header views stay as setupHolder left them.
        if (mLenaUserListViewHolder.mContextKey != null) {
            // commenting a post/sharing a message

            // Get context post/message and setup viewholders
            mLenaUserListViewHolder.mMessageListener =
                    new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot snapshot) {
                            if (snapshot.exists()) {
                                mLenaUserListViewHolder.mMessage = snapshot.getValue(LenaMessage.class);
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                        }
                    };
            FirebaseUtil.getPostsRef().child(mLenaUserListViewHolder.mContextKey).addValueEventListener(mLenaUserListViewHolder.mMessageListener);
        } else {
            mLenaUserListViewHolder.mMessage = null;
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The holder adds its own state to outState, and the bundle it returns is what the base
        // class saves.
        super.onSaveInstanceState(mLenaUserListViewHolder.saveInstanceState(outState));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement MessageClickListener throws at once, naming
        // the host in the message.
        if (!(context instanceof LenaPersonViewHolder.MessageClickListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement MessageClickListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // notifyDataSetChanged makes every visible row rebind on return to the foreground, without
        // running the query again.
        if (mLenaUserListViewHolder != null && mLenaUserListViewHolder.mAdapter != null)
            mLenaUserListViewHolder.mAdapter.notifyDataSetChanged();
    }

    /**
     * Forwards the visibility to the send fragment when the holder has one, and does nothing
     * before it is set or after onDetach.
     */
    public void setVisibility(int visibility) {
        if (mLenaUserListViewHolder != null && mLenaUserListViewHolder.mLenaSendFragment != null)  {
            mLenaUserListViewHolder.mLenaSendFragment.setVisibility(visibility);
        }
    }

    @Override
    public void onDetach() {
        // The null checks in setupHolder, retrieveContextMessage and the listeners rely on this to
        // stop touching views after detach.
        mLenaUserListViewHolder = null;
        super.onDetach();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // The holder is destroyed first. Then both listeners are removed from the same people and
        // posts children they were added to, and finally the adapter stops listening.
        mLenaUserListViewHolder.destroy();
        if (mLenaUserListViewHolder.mLenaPersonListener != null &&
                mLenaUserListViewHolder.mUseKey != null) {
            FirebaseUtil.getPeopleRef().child(mLenaUserListViewHolder.mUseKey).removeEventListener(mLenaUserListViewHolder.mLenaPersonListener);
        }
        if (mLenaUserListViewHolder.mMessageListener != null &&
                mLenaUserListViewHolder.mContextKey != null) {
            FirebaseUtil.getPostsRef().child(mLenaUserListViewHolder.mContextKey).removeEventListener(mLenaUserListViewHolder.mMessageListener);
        }
        if (mLenaUserListViewHolder != null && mLenaUserListViewHolder.mAdapter != null) {
            mLenaUserListViewHolder.mAdapter.stopListening();
        }
        super.onDestroy();
    }
}

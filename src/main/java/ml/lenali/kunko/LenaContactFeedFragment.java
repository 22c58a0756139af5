/*
 * Configures the inherited messages list holder for a feed with a floating send bar, then loads
 * posts picked by the current user's profession. setupHolder sets the holder's limits and flags,
 * builds its UI, and calls setupAdapter only when the activity lifecycle reports a launch and the
 * main activity exists. Otherwise it starts the main activity in a new task and finishes the host
 * activity. setupAdapter reads the current person record once and maps the profession to mFeedKey.
 * It then replaces any previous adapter with one on the last 30 entries under that feed key.
 */
package ml.lenali.kunko;

import android.content.Intent;
import android.os.Bundle;

import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import ml.lenali.kunko.adapters.LenaMessagesContactQueryAdapter;
import ml.lenali.kunko.core.utils.ActivityLifecycle;
import ml.lenali.kunko.core.utils.ResourceUtils;
import ml.lenali.kunko.models.LenaPerson;

/**
 * Use the {@link LenaContactFeedFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class LenaContactFeedFragment extends LenaFeedFragment {
    public static final String TAG = "LenaCFeedFragment";


    /**
     * Path segment under "feed" chosen from the profession in setupAdapter; it stays null until
     * the person snapshot arrives.
     */
    protected String mFeedKey;

    public LenaContactFeedFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters
     *
     * @param scrollDirection   Scroll direction of the list.
     * @param userKey           User key.
     * @param contextKey        Context key.
     * @param lenaSendFragment  Send fragment attached to the feed.
     * @return A new instance of fragment LenaContactFeedFragment.
     */
    public static LenaContactFeedFragment newInstance(String scrollDirection, String userKey, String contextKey, LenaSendFragment lenaSendFragment) {
        // The three keys go into the argument Bundle, while the send fragment is passed through a
        // setter instead of the Bundle.
        LenaContactFeedFragment fragment = new LenaContactFeedFragment();
        Bundle args = new Bundle();
        args.putString("user_key", userKey);
        args.putString("context_key", contextKey);
        args.putString("scroll_direction", scrollDirection);
        fragment.setArguments(args);
        fragment.setLenaSendFragment(lenaSendFragment);
        return fragment;
    }

    @Override
    protected void setupHolder() {

        // The base class builds the holder first, so the null check that follows must come after
        // this call.
        super.setupHolder();

        // Mandatory check here
        if ( mLenaMessagesListViewHolder == null) return;

        // These limits and flags must be set before setupUI is called on the holder.
        mLenaMessagesListViewHolder.mMaxMessageInputRecTime = 120000;
        mLenaMessagesListViewHolder.mMaxMessageLength = 2048;
        mLenaMessagesListViewHolder.showSendBar = true;
        mLenaMessagesListViewHolder.floatSendBar = true;
        mLenaMessagesListViewHolder.showFab = false;
        mLenaMessagesListViewHolder.floatFab = false;

        mLenaMessagesListViewHolder.mRootNode = FirebaseUtil.getPostsPath();
        mLenaMessagesListViewHolder.mInputMode = "feed";
        mLenaMessagesListViewHolder.mLenaSendFragment = mLenaSendFragment;
        mLenaMessagesListViewHolder.setupUI();

        // Start now we're sure the UI is set up: load data
        if (ActivityLifecycle.getInstance().isLaunched() && LenaliActivity.isInstantiated()) {

            // This repeats part of the outer condition, so setupAdapter runs whenever the outer
            // branch is taken.
            if (LenaliActivity.isInstantiated()) {
                setupAdapter();
            }

        } else {

            // No functioning activity, so the app is reset: relaunch it
            Intent intent = new Intent(LenaliApplication.getInstance().getApplicationContext(), LenaliActivity.class);
            // The application context is used because no activity can be relied on here, and
            // starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
            LenaliApplication.getInstance().getApplicationContext().startActivity(
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            if (getActivity() != null) {
                getActivity().finish();
            }
        }

    }

    @Override
    public void setupAdapter() {
        // Without a signed-in user or person reference this returns silently, leaving any current
        // adapter untouched.
        if (FirebaseUtil.getCurrentUserId() == null || FirebaseUtil.getCurrentUserRef() == null) return;
        DatabaseReference peopleRef = FirebaseUtil.getCurrentPeopleRef();
        if (peopleRef == null) return;
        // The profession is read only once per call, so a later change does not switch feeds until
        // setupAdapter runs again.
        peopleRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                LenaPerson recipient = dataSnapshot.getValue(LenaPerson.class);

                if (recipient == null
                        || recipient.getProfession() == null
                        ) return;

                String profession = recipient.getProfession();
                ResourceUtils.getString(R.string.app_name).toLowerCase();
                // Matching ignores case. For example, "PATIENT" gives "role/medecin/", and both
                // "Spécialiste" and "autorite" give "role/medecin_autorite/". Any unmatched
                // profession takes the final branch.
                if (profession.equalsIgnoreCase("patient")) {
                    mFeedKey = "role/medecin/";
                } else if (profession.equalsIgnoreCase("generaliste") ||
                        profession.equalsIgnoreCase("g\u00e9n\u00e9raliste") ||
                        profession.equalsIgnoreCase("specialiste") ||
                        profession.equalsIgnoreCase("sp\u00e9cialiste")) {
                    mFeedKey = "role/medecin_autorite/";
                } else if (profession.equalsIgnoreCase("autorite") ||
                        profession.equalsIgnoreCase("autorit\u00e9")) {
                    mFeedKey = "role/medecin_autorite/";
                } else if (profession.equalsIgnoreCase("administratreur")) {
                    mFeedKey = "role/tout/";
                } else {
                    mFeedKey = "/role/medecin/";
                }

                // The holder can be gone by the time this asynchronous callback runs. The old
                // adapter is stopped before it is replaced, so only one adapter keeps listening.
                if ( mLenaMessagesListViewHolder == null) return;
                else if ( mLenaMessagesListViewHolder.mAdapter != null ) {
                    mLenaMessagesListViewHolder.mAdapter.stopListening();
                    mLenaMessagesListViewHolder.mAdapter = null;
                }
                // limitToLast(30) keeps the last 30 children of the feed node in the query's
                // default key order.
                Query postsQuery = FirebaseUtil.getBaseRef().child("feed").child(mFeedKey).limitToLast(30);
                FirebaseRecyclerOptions options = new FirebaseRecyclerOptions.Builder<Object>().setQuery(postsQuery, Object.class).build();
                LenaMessagesContactQueryAdapter mAdapter = new LenaMessagesContactQueryAdapter(options, FirebaseUtil.getPostsRef());
                mAdapter.setListener(LenaliActivity.getInstance());
                mLenaMessagesListViewHolder.setupAdapter(mAdapter);
                // startListening is called on the adapter the holder now stores, after the holder
                // has attached it.
                mLenaMessagesListViewHolder.mAdapter.startListening();
            }

            // A cancelled read is ignored, so the feed simply stays unloaded.
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

}

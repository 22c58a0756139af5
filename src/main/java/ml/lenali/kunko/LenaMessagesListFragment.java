package ml.lenali.kunko;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import ml.lenali.kunko.adapters.LenaMessagesListViewHolder;

/**
 * Base of the message list fragments (feed, comments, contacts, a person's posts). It builds the
 * LenaMessagesListViewHolder from the host activity, hands it the user_key, user_id, context_key
 * and scroll_direction arguments, inflates fragment_lenamessages_list and runs setupHolder() once
 * the activity is created. Subclasses set the holder's flags, root node and adapter in setupHolder.
 */
public class LenaMessagesListFragment extends BaseFragment {

    public static final String TAG = "LenaMessagesListFragment";

    protected LenaMessagesListViewHolder mLenaMessagesListViewHolder;
    protected LenaSendFragment mLenaSendFragment;

    /**
     * Type argument of the query adapters whose rows are bound by the adapters themselves.
     */
    public static class EmptyViewHolder extends RecyclerView.ViewHolder {
        public EmptyViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Type argument of LenaMessagesRefQueryAdapter, which binds LenaMessageViewHolder rows itself.
     */
    public static class LenaMessagesRefViewHolder extends RecyclerView.ViewHolder {
        public LenaMessagesRefViewHolder(View itemView) {
            super(itemView);
        }
    }

    public LenaMessagesListFragment() {
    }

    /**
     * The send fragment is kept in a field only; it is not part of the arguments.
     */
    public void setLenaSendFragment(LenaSendFragment lenaSendFragment) {
        mLenaSendFragment = lenaSendFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host activity must implement LenaPersonViewHolder.MessageClickListener, which the
        // holder's constructor casts it to.
        mLenaMessagesListViewHolder = new LenaMessagesListViewHolder(getActivity());
        if (getArguments() != null) {
            mLenaMessagesListViewHolder.mUserKey = getArguments().getString("user_key");
            mLenaMessagesListViewHolder.mUserId = getArguments().getString("user_id");
            mLenaMessagesListViewHolder.mContextKey = getArguments().getString("context_key");
            mLenaMessagesListViewHolder.mScrollDirection = getArguments().getString("scroll_direction");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_lenamessages_list, container, false);
        mRootView.setTag(TAG);
        if (mLenaMessagesListViewHolder != null) {
            mLenaMessagesListViewHolder.mRootView = mRootView;
        }
        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (mLenaMessagesListViewHolder == null) {
            return;
        }
        // setupUI restores the list position from this bundle.
        mLenaMessagesListViewHolder.mSavedInstanceState = savedInstanceState;
        setupHolder();
    }

    /**
     * Subclasses call this first, then set the holder's limits, flags, root node and input mode,
     * call its setupUI and attach their adapter.
     */
    protected void setupHolder() {
        if (mLenaMessagesListViewHolder != null) {
            mLenaMessagesListViewHolder.create();
        }
    }

    public void stopPlayer() {
        if (mLenaMessagesListViewHolder != null) {
            mLenaMessagesListViewHolder.stop();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (mLenaMessagesListViewHolder != null && mLenaMessagesListViewHolder.mRecyclerView != null) {
            mLenaMessagesListViewHolder.saveInstanceState(outState);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        stopPlayer();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // destroy() drops the adapter, so it stops listening first.
        if (mLenaMessagesListViewHolder != null) {
            if (mLenaMessagesListViewHolder.mAdapter != null) {
                mLenaMessagesListViewHolder.mAdapter.stopListening();
            }
            mLenaMessagesListViewHolder.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        mLenaMessagesListViewHolder = null;
        super.onDetach();
    }
}

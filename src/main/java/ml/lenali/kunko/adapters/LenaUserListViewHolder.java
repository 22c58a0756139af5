/*
 * Binds a chat or person header screen to the host activity and drives the message list shown
 * under it. The constructor takes the activity, which must implement the message-click listener.
 * setupUI needs mRootView, and optionally mSavedInstanceState, already set; it looks up the header
 * widgets and the list views and lays out the RecyclerView. setupAdapter then attaches the query
 * adapter and keeps the progress, empty, error and new-item views in step with data and scroll
 * events. When the shown person is the signed-in user, several setters relabel the header as a
 * notebook and drop the call actions. destroy releases the adapter's player and the holder's
 * players.
 */
package ml.lenali.kunko.adapters;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.database.DatabaseError;

import ml.lenali.kunko.BaseCompatActivity;
import ml.lenali.kunko.FirebaseUtil;
import ml.lenali.kunko.GlideUtil;
import ml.lenali.kunko.LenaPeopleDetailsActivity;
import ml.lenali.kunko.LenaSendFragment;
import ml.lenali.kunko.LenaliActivity;
import ml.lenali.kunko.LenaliApplication;
import ml.lenali.kunko.MyFullScreenActivity;
import ml.lenali.kunko.R;
import ml.lenali.kunko.core.utils.ActivityLifecycle;
import ml.lenali.kunko.core.utils.ResourceUtils;
import ml.lenali.kunko.models.LenaChat;
import ml.lenali.kunko.user.LenaliUserPreference;
import ml.lenali.lenaplayer.LenaPlayerFab;
import ml.lenali.lenaplayer.Startable;
import ml.lenali.lenaplayer.StartableListener;

/**
 * Header holder for a list screen: it reuses the message-holder fields for the top section and
 * adds list, pagination, send-bar and floating-button state that callers fill in through its
 * public fields before setupUI and setupAdapter run.
 */
public class LenaUserListViewHolder extends LenaMessageViewHolder implements
        LenaSendFragment.LenaInputFragmentListener {

    public static final String TAG = "LenaChatListViewHolder";
    /**
     * Bundle key under which saveInstanceState stores the first fully visible row; setupUI reads
     * it back from mSavedInstanceState.
     */
    public static final String KEY_LAYOUT_POSITION = "layoutPosition";
    /**
     * Row index read from the saved state in setupUI and scrolled to; it stays 0 when no state was
     * saved.
     */
    public int mRecyclerViewPosition = 0;

    public LenaChatsBaseQueryAdapter<LenaChat, LenaChatPersonViewHolder> mAdapter;

    public View mRootView;
    public LinearLayoutManager mLinearLayoutManager;
    public RecyclerView mRecyclerView;
    public CardView mNewItemUpCard;
    public CardView mNewItemDownCard;
    public AppCompatTextView mNewItemText;
    /**
     * Only the value "bottom-top", compared without case, changes behaviour: the list lays out
     * reversed and the upper new-item card is used instead of the lower one.
     */
    public String mScrollDirection;
    public Bundle mSavedInstanceState;
    public ml.lenali.kunko.user.LenaliUserPreference mLenaliUserPreference;
    /**
     * Becomes true once a call or video-call toolbar action has been passed to mListener; the
     * constructor resets it to false.
     */
    public boolean mIsActionOccurred;

    public LenaSendFragment mLenaSendFragment;
    public String mInputMode;
    public int mMaxMessageInputRecTime;
    public int mMaxMessageLength;

    public TextView mMainTextErrorView;
    public Button mMainButtonRetry;
    public ProgressBar mMainProgressBar;
    public LinearLayout mMainErrorLayout;
    public String mUseKey;
    /**
     * When non-null, setupUI shows the context layout; when null it hides it.
     */
    public String mContextKey;
    public String mUserId;
    public String mUsername;
    public String query;
    public boolean showSendBar;
    public View mBottomBar;
    /**
     * With showSendBar, lets scrolling hide and show the send fragment and bottom bar in
     * onScrolledBottomBarHandler.
     */
    public boolean floatSendBar;
    protected View mContextLayout;

    public String mRootNode;
    public FloatingActionButton mFab;
    public LinearLayout mFooterLayout;
    public boolean showFab;
    /**
     * With showFab, lets scrolling hide and show mFab in onScrolledBottomBarHandler.
     */
    public boolean floatFab;
    public AppCompatTextView mMessageCommentHintText;

    public AppCompatTextView mNoItemView;
    public ProgressBar mProgressBar;
    public View mMessageLayout;

    /**
     * Pagination Vars
     */
    private static final int PAGE_START = 1;
    /**
     * Pagination state handed to the PaginationScrollListener set up in setupAdapter: isLoading is
     * set by loadMoreItems, and isLastPage is reported as is.
     */
    private boolean isLoading = false;
    private boolean isLastPage = false;
    /**
     * Page count returned from getTotalPageCount to the pagination listener.
     */
    private int TOTAL_PAGES = 5;
    /**
     * Starts at PAGE_START (1) and goes up by one each time loadMoreItems runs.
     */
    private int currentPage = PAGE_START;

    /**
     * Host activity; views, the window, the toolbar and navigation all go through it, and setupUI
     * does nothing while it is null.
     */
    public Activity mActivity;

    /**
     * No-op lifecycle hooks; this holder does its set-up in setupUI and setupAdapter instead.
     */
    public void create() {}
    public void initializeBottomBar() {}
    @Override
    public void stop() {}

    /**
     * Builds the holder around a host activity, which must implement
     * LenaPersonViewHolder.MessageClickListener, or the cast below throws ClassCastException.
     */
    public LenaUserListViewHolder(Activity activity) {
        // Gives the superclass a fresh, empty View made from the activity; the real widgets are
        // found later through mActivity and mRootView, not through this view.
        super(new View(activity));

        mActivity = activity;
        // All like, comment, share, viewed and call events from this holder go to the activity
        // through this listener.
        mListener = (LenaPersonViewHolder.MessageClickListener) mActivity;
        mIsActionOccurred = false;
    }

    /**
     * Stores the first fully visible row as an autoboxed Integer so setupUI can cast it back from
     * getSerializable; the value can be -1 when no row is fully visible.
     */
    public Bundle saveInstanceState(Bundle outState) {
        outState.putSerializable(KEY_LAYOUT_POSITION, getRecyclerViewScrollPosition());
        return outState;
    }

    /**
     * Looks up every header and list widget, wires the click handlers, and configures the layout
     * manager. mRootView must be non-null because it is dereferenced without a check, and
     * mScrollDirection, showSendBar, mContextKey and mSavedInstanceState must be set first, since
     * they are read here.
     */
    @Override
    public void setupUI() {
        if (mActivity == null) {
            return;
        }

        // Header widgets come from the activity's layout; any that are missing stay null, and
        // later setters check most of them before use.
        mIconView = (ImageView) mActivity.findViewById(R.id.message_author_icon);
        mAuthorText = (AppCompatTextView) mActivity.findViewById(R.id.message_author_name);
        mAuthorDetailText = (AppCompatTextView) mActivity.findViewById(R.id.message_author_detail);
        mAuthorTextLayout = (LinearLayoutCompat) mActivity.findViewById(R.id.message_author_layout);
        mAuthorAudioIcon = (ImageView) mActivity.findViewById(R.id.message_author_audio_icon);
        // Each player widget holds its own play button and two progress bars, so these are
        // searched inside it, and only when the widget exists.
        mLenaAuthorPlayerFab = (LenaPlayerFab) mActivity.findViewById(R.id.author_player_fab_layout);
        if(mLenaAuthorPlayerFab != null) {
            mAuthorPlayerFab = (FloatingActionButton) mLenaAuthorPlayerFab.findViewById(R.id.play_fab);
            mAuthorPlayInfiniteProgressBar = (ProgressBar) mLenaAuthorPlayerFab.findViewById(R.id.play_infinite_progress);
            mAuthorPlayProgressBar = (ProgressBar) mLenaAuthorPlayerFab.findViewById(R.id.play_progress);
        }

        mMessagePhotoView = (ImageView) mActivity.findViewById(R.id.message_photo);
        mPhotoLayout = (LinearLayoutCompat) mActivity.findViewById(R.id.photo_view);
        mPhotoProgressBar = (ProgressBar) mActivity.findViewById(R.id.photo_progress_infinite);
        mMessageText = (AppCompatTextView) mActivity.findViewById(R.id.message_text);
        mMessageLayout = (View) mActivity.findViewById(R.id.message_layout);
        mMessageCommentHintText = (AppCompatTextView) mActivity.findViewById(R.id.message_comment_hint);
        mAudioLayout = (LinearLayoutCompat) mActivity.findViewById(R.id.audio_view);
        mLenaPhotoPlayerFab = (LenaPlayerFab)mActivity.findViewById(R.id.photo_player_fab_layout);
        if(mLenaPhotoPlayerFab != null) {
            mPhotoPlayerFab = (FloatingActionButton) mLenaPhotoPlayerFab.findViewById(R.id.play_fab);
            mPhotoPlayInfiniteProgressBar = (ProgressBar) mLenaPhotoPlayerFab.findViewById(R.id.play_infinite_progress);
            mPhotoPlayProgressBar = (ProgressBar) mLenaPhotoPlayerFab.findViewById(R.id.play_progress);
        }
        mLenaAudioPlayerFab = (LenaPlayerFab)mActivity.findViewById(R.id.player_fab_layout);
        if(mLenaAudioPlayerFab != null) {
            mAudioPlayerFab = (FloatingActionButton) mLenaAudioPlayerFab.findViewById(R.id.play_fab);
            mAudioPlayInfiniteProgressBar = (ProgressBar) mLenaAudioPlayerFab.findViewById(R.id.play_infinite_progress);
            mAudioPlayProgressBar = (ProgressBar) mLenaAudioPlayerFab.findViewById(R.id.play_progress);
        }
        mAudioPlayTimerText = (AppCompatTextView) mActivity.findViewById(R.id.play_timer_text);
        mAudioPlayDurationText = (AppCompatTextView) mActivity.findViewById(R.id.play_duration_text);
        mTextLayout = (LinearLayoutCompat) mActivity.findViewById(R.id.text_view);
        mTimestampText = (AppCompatTextView) mActivity.findViewById(R.id.message_timestamp);

        mNumLikesText = (AppCompatTextView) mActivity.findViewById(R.id.message_like_text);
        mNumCommentsText = (AppCompatTextView) mActivity.findViewById(R.id.message_comment_text);
        mNumSharesText = (AppCompatTextView) mActivity.findViewById(R.id.message_share_text);
        mNumViewedText = (AppCompatTextView) mActivity.findViewById(R.id.message_viewed_text);

        mSocialBar = mActivity.findViewById(R.id.social_bar);
        mAuthorToolbar = (Toolbar) mActivity.findViewById(R.id.author_toolbar);
        // LenaPeopleDetailsActivity hosts get no navigation icon or call menu on the author
        // toolbar.
        if(mAuthorToolbar != null && !(mActivity instanceof LenaPeopleDetailsActivity))
            setupToolbar(mAuthorToolbar);

        mLikeIcon = (ImageView) mActivity.findViewById(R.id.message_like_icon);
        if(mLikeIcon != null) {
            mLikeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Every social click goes through only when a person is bound, and passes the
                    // message key, falling back to the person's uid when no message is bound.
                    if(mLenaPerson != null) {
                        mListener.onMessageLike(mLenaPerson,
                                (mMessage != null ? mMessage.getKey() : mLenaPerson.getUid()));
                    }
                }
            });
        }

        mCommentIcon = (ImageView) mActivity.findViewById(R.id.message_comment_icon);
        if(mCommentIcon != null) {
            mCommentIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(mLenaPerson != null) {
                        mListener.onMessageComment(mLenaPerson,
                                (mMessage != null ? mMessage.getKey() : mLenaPerson.getUid()), mMessage);
                    }
                }
            });
        }

        mAudioCommentIcon = (ImageView) mActivity.findViewById(R.id.message_audio_comment_icon);
        if(mAudioCommentIcon != null) {
            mAudioCommentIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(mLenaPerson != null) {
                        mListener.onMessageAudioComment(mLenaPerson,
                                (mMessage != null ? mMessage.getKey() : mLenaPerson.getUid()), mMessage);
                    }
                }
            });
        }

        mShareIcon = (ImageView) mActivity.findViewById(R.id.message_share_icon);
        if(mShareIcon != null) {
            mShareIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(mLenaPerson != null) {
                        mListener.onMessageShare(mLenaPerson,
                                (mMessage != null ? mMessage.getKey() : mLenaPerson.getUid()), mMessage);
                    }
                }
            });
        }

        mViewedIcon = (ImageView) mActivity.findViewById(R.id.message_viewed_icon);
        if(mViewedIcon != null) {
            mViewedIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(mLenaPerson != null) {
                        mListener.onMessageViewed(mLenaPerson,
                                (mMessage != null ? mMessage.getKey() : mLenaPerson.getUid()), mMessage);
                    }
                }
            });
        }

        // Cached preferences singleton; nothing else in this holder reads it.
        mLenaliUserPreference = LenaliUserPreference.getInstance();

        // List-side views come from mRootView rather than from the activity, so they belong to the
        // screen's own root view.
        mNewItemUpCard = (CardView) mRootView.findViewById(R.id.new_item_up_card);
        mNewItemDownCard = (CardView) mRootView.findViewById(R.id.new_item_down_card);
        mNewItemText = (AppCompatTextView) mRootView.findViewById(R.id.new_item_text);

        mRecyclerView = (RecyclerView) mRootView.findViewById(R.id.messages_recycler_view);
        mNoItemView = (AppCompatTextView) mRootView.findViewById(R.id.no_items);

        // The bottom bar starts visible only when showSendBar is true; after that,
        // onScrolledBottomBarHandler may toggle it.
        mBottomBar = mRootView.findViewById(R.id.bottom_bar);
        if(mBottomBar != null)
            mBottomBar.setVisibility(showSendBar ? View.VISIBLE : View.GONE);

        mMainProgressBar = (ProgressBar)mRootView.findViewById(R.id.main_progress);
        mMainErrorLayout = (LinearLayout) mRootView.findViewById(R.id.error_layout);
        mMainButtonRetry = (Button) mRootView.findViewById(R.id.error_btn_retry);
        mMainTextErrorView = (TextView) mRootView.findViewById(R.id.error_txt_cause);

        // The context strip is shown up front when a context key is set; the context setters below
        // can also make it visible later.
        mContextLayout = (View) mActivity.findViewById(R.id.context_layout);
        if(mContextKey != null) {
            if(mContextLayout != null)
                mContextLayout.setVisibility(View.VISIBLE);
        }
        else {
            if(mContextLayout != null)
                mContextLayout.setVisibility(View.GONE);
        }

        mFab = (FloatingActionButton) mActivity.findViewById(R.id.fab);
        mFooterLayout = (LinearLayout) mActivity.findViewById(R.id.footerAd);
        // The main toolbar becomes the support action bar only for AppCompatActivity hosts; other
        // Activity types keep their own action bar.
        final Toolbar toolbar = (Toolbar) mActivity.findViewById(R.id.toolbar);
        if(toolbar != null && mActivity instanceof AppCompatActivity)
            ((AppCompatActivity) mActivity).setSupportActionBar(toolbar);

        // Keeps the soft keyboard closed when the screen opens, even if an input view would take
        // focus.
        mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Initialize LinearLayoutManager
        mLinearLayoutManager = new LinearLayoutManager(mActivity);
        // Stacking from the end anchors short lists to the bottom edge, the way a chat view fills.
        mLinearLayoutManager.setStackFromEnd(true);
        // Reversing puts index 0 at the bottom, so with "bottom-top" new rows appear at the top
        // edge, and the up card is used to announce them.
        if(mScrollDirection != null && mScrollDirection.equalsIgnoreCase("bottom-top")) {
            mLinearLayoutManager.setReverseLayout(true);
        }
        mRecyclerView.setLayoutManager(mLinearLayoutManager);

        // Restore only happens when a state bundle was handed in; it needs KEY_LAYOUT_POSITION,
        // because unboxing a missing value throws NullPointerException.
        if (mSavedInstanceState != null) {
            mRecyclerViewPosition = (Integer) mSavedInstanceState
                    .getSerializable(KEY_LAYOUT_POSITION);
            mRecyclerView.scrollToPosition(mRecyclerViewPosition);
        }
    }

    /**
     * Stores the adapter, then wires its data and error callbacks, the insert observer and two
     * scroll listeners, and attaches it to the list. It must run after setupUI, because it uses
     * the views and mLinearLayoutManager that setupUI creates.
     */
    public void setupAdapter(LenaChatsBaseQueryAdapter<LenaChat, LenaChatPersonViewHolder> adapter) {
        mAdapter = adapter;

        // Without an adapter, empty-view or list, the method returns after storing the adapter, so
        // nothing is attached and no listener is registered.
        if(mAdapter == null || mNoItemView == null || mRecyclerView == null)
            return;

        // Loading state: only the progress bar shows until the first onDataChanged or onError
        // switches to list, empty or error view.
        mMainProgressBar.setVisibility(View.VISIBLE);
        mNoItemView.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.GONE);

        // The early returns in these callbacks make them harmless after destroy has set mAdapter
        // to null.
        mAdapter.setLenaChangeEventListener(new LenaChangeEventListener() {
            @Override
            public void onDataChanged() {
                if(mAdapter == null || mNoItemView == null || mRecyclerView == null || mMainProgressBar == null)
                    return;

                mMainProgressBar.setVisibility(View.GONE);
                if(mMainErrorLayout != null) mMainErrorLayout.setVisibility(View.GONE);
                // For example, 0 items shows the "no items" text and hides the list, while 3 items
                // shows the list; the error layout is cleared in both cases.
                if(mAdapter.getItemCount() > 0) {
                    mNoItemView.setVisibility(View.GONE);
                    mRecyclerView.setVisibility(View.VISIBLE);
                }
                else {
                    mNoItemView.setVisibility(View.VISIBLE);
                    mRecyclerView.setVisibility(View.GONE);
                }
            }

            // A failure still shows the list when rows already loaded; with nothing loaded, it
            // shows the error layout with the error's message, or the "no items" text when the
            // layout has no error layout.
            @Override
            public void onError(DatabaseError e) {
                if(mAdapter == null || mNoItemView == null || mRecyclerView == null || mMainProgressBar == null)
                    return;

                mMainProgressBar.setVisibility(View.GONE);
                if(mAdapter.getItemCount() > 0) {
                    mNoItemView.setVisibility(View.GONE);
                    mRecyclerView.setVisibility(View.VISIBLE);
                }
                else {
                    mNoItemView.setVisibility(mMainErrorLayout != null ? View.GONE : View.VISIBLE);
                    mRecyclerView.setVisibility(View.GONE);
                    if(mMainErrorLayout != null) mMainErrorLayout.setVisibility(View.VISIBLE);
                    if(mMainTextErrorView != null && e != null) mMainTextErrorView.setText(e.getMessage());
                }
            }
        });

        // Decides on each insert whether to follow new rows automatically or to show the new-item
        // card so the user's place in the list is kept.
        mAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                if(mAdapter == null || mNoItemView == null || mRecyclerView == null)
                    return;

                // Auto-scroll happens when nothing is fully visible yet (first load), or the
                // insert is at the end and the row just before it was the last fully visible one.
                // With 10 rows, one inserted at 10 gives count 11; if row 9 was fully visible, it
                // scrolls to 10 and hides the card.
                int friendlyMessageCount = mAdapter.getItemCount();
                int lastVisiblePosition = mLinearLayoutManager.findLastCompletelyVisibleItemPosition();
                // If the recycler view is initially being loaded or the
                // user is at the bottom of the list, scroll to the bottom
                // of the list to show the newly added message.
                if (lastVisiblePosition == -1 ||
                        (positionStart >= (friendlyMessageCount - 1) &&
                                lastVisiblePosition == (positionStart - 1))) {
                    mRecyclerView.scrollToPosition(positionStart);
                    if(mScrollDirection != null && mScrollDirection.equalsIgnoreCase("bottom-top")) {
                        mNewItemUpCard.setVisibility(View.GONE);
                    }
                    else {
                        mNewItemDownCard.setVisibility(View.GONE);
                    }
                } else if(mAdapter.getItemCount() > 1) {
                    if(mScrollDirection != null && mScrollDirection.equalsIgnoreCase("bottom-top")) {
                        mNewItemUpCard.setVisibility(View.VISIBLE);
                    }
                    else {
                        mNewItemDownCard.setVisibility(View.VISIBLE);
                    }
                }
            }

            // Removals and full refreshes change no view here; only the base behaviour runs.
            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                super.onItemRangeRemoved(positionStart, itemCount);
            }

            @Override
            public void onChanged() {
                super.onChanged();

                if (mAdapter == null || mNoItemView == null || mRecyclerView == null)
                    return;
            }
        });

        // The insert observer above is registered before setAdapter, so the first batch from the
        // adapter already takes the auto-scroll path.
        if(mRecyclerView != null && mLinearLayoutManager != null) {
            // Initialize Recyclerview
            mRecyclerView.setItemAnimator(new DefaultItemAnimator());
            mRecyclerView.setAdapter(mAdapter);
            // Bookkeeping for infinite scroll: each load request marks the holder as loading and
            // advances currentPage, e.g. from 1 to 2, and logs the call; no data is fetched here.
            mRecyclerView.addOnScrollListener(new PaginationScrollListener(mLinearLayoutManager) {
                @Override
                protected void loadMoreItems() {
                    isLoading = true;
                    currentPage += 1;

                    Log.e(TAG, "loadMoreItems");
                }
                @Override
                public int getTotalPageCount() {
                    return TOTAL_PAGES;
                }

                @Override
                public boolean isLastPage() {
                    return isLastPage;
                }

                @Override
                public boolean isLoading() {
                    return isLoading;
                }
            });
            // The card-hiding listener is added only when both new-item cards exist, because it
            // touches them without null checks.
            if(mLinearLayoutManager != null && mNewItemUpCard != null && mNewItemDownCard != null) {
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                        onScrolledBottomBarHandler(recyclerView, dx, dy);
                        // The card goes away once the last row is fully in view; with 11 rows that
                        // is when row 10 is fully visible, or when nothing is fully visible.
                        int itemCount = mAdapter.getItemCount();
                        int lastVisiblePosition = mLinearLayoutManager.findLastCompletelyVisibleItemPosition();
                        // Hide the new-item card once the end of the list is visible.
                        if (lastVisiblePosition == -1 ||
                                (lastVisiblePosition >= (itemCount - 1))) {
                            if (mScrollDirection != null && mScrollDirection.equalsIgnoreCase("bottom-top")) {
                                mNewItemUpCard.setVisibility(View.GONE);
                            } else {
                                mNewItemDownCard.setVisibility(View.GONE);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Moves the floating send bar and floating action button with scroll direction: a positive dy
     * hides both, while other scrolls bring them back depending on the host's selected tab.
     */
    protected void onScrolledBottomBarHandler(RecyclerView recyclerView, int dx, int dy) {
        // Only applies when the send bar is both shown and set to float, and the fragment and bar
        // view exist.
        if(showSendBar && floatSendBar && mLenaSendFragment != null && mBottomBar != null) {
            if (dy > 0) {
                mLenaSendFragment.setVisibility(View.GONE);
                mBottomBar.setVisibility(View.GONE);
            } else {
                // In a LenaliActivity with a tab other than 0 selected, the send bar stays hidden
                // even when scrolling back; other hosts, or tab 0, show it again.
                if(mActivity instanceof LenaliActivity && ((LenaliActivity)mActivity).getSelectedTabPosition() != 0) {
                    mLenaSendFragment.setVisibility(View.GONE);
                    mBottomBar.setVisibility(View.GONE);
                }
                else {
                    mLenaSendFragment.setVisibility(View.VISIBLE);
                    mBottomBar.setVisibility(View.VISIBLE);
                }
            }
        }
        // The fab follows the opposite rule to the send bar when not scrolling forward: it shows
        // only in a LenaliActivity on a tab other than 0, and stays hidden on tab 0 and in other
        // hosts.
        if(showFab && floatFab && mFab != null) {
            if (dy > 0) {
                mFab.hide();
            } else {
                if(mActivity instanceof LenaliActivity && ((LenaliActivity)mActivity).getSelectedTabPosition() != 0) {
                    mFab.show();
                }
                else {
                    mFab.hide();
                }
            }
        }
    }

    /**
     * When the bound person is the signed-in user (uids compared without case), the header becomes
     * the notebook entry: call actions and the whole author menu are removed, the audio icon is
     * hidden, and fixed notebook strings replace the name; otherwise the superclass handles it.
     */
    @Override
    public boolean setAuthorName(String author) {
        // This check needs both uids to be non-null; if either is missing, control falls to the
        // superclass.
        if (mLenaPerson != null && mLenaPerson.getUid() != null && FirebaseUtil.getCurrentUserId() != null && mLenaPerson.getUid().equalsIgnoreCase(FirebaseUtil.getCurrentUserId())) {
            if(mAuthorToolbar.getMenu().findItem(R.id.action_call) != null)
                mAuthorToolbar.getMenu().removeItem(R.id.action_call);
            if(mAuthorToolbar.getMenu().findItem(R.id.action_video_call) != null)
                mAuthorToolbar.getMenu().removeItem(R.id.action_video_call);
            mAuthorText.setText(ResourceUtils.getString(R.string.notebook));
            mAuthorDetailText.setText(ResourceUtils.getString(R.string.notebook_detail));
            mAuthorToolbar.getMenu().clear();
            mAuthorAudioIcon.setVisibility(View.GONE);
            mAuthorText.setVisibility(View.VISIBLE);
        }
        else {
            // The superclass result is returned as is; the self-user branch always returns true.
            return super.setAuthorName(author);
        }

        return true;
    }

    /**
     * Same self-user relabelling as setAuthorName, but each view is null-checked before use, and
     * city and profession are passed to the superclass only for other users.
     */
    @Override
    public boolean setAuthorDetail(String city, String profession) {
        if (mLenaPerson != null && mLenaPerson.getUid() != null && FirebaseUtil.getCurrentUserId() != null && mLenaPerson.getUid().equalsIgnoreCase(FirebaseUtil.getCurrentUserId())) {
            if(mAuthorToolbar.getMenu().findItem(R.id.action_call) != null)
                mAuthorToolbar.getMenu().removeItem(R.id.action_call);
            if(mAuthorToolbar.getMenu().findItem(R.id.action_video_call) != null)
                mAuthorToolbar.getMenu().removeItem(R.id.action_video_call);
            if(mAuthorText != null)
                mAuthorText.setText(ResourceUtils.getString(R.string.notebook));
            if(mAuthorDetailText != null)
                mAuthorDetailText.setText(ResourceUtils.getString(R.string.notebook_detail));
            if(mAuthorToolbar != null)
                mAuthorToolbar.getMenu().clear();
            if(mAuthorAudioIcon != null)
                mAuthorAudioIcon.setVisibility(View.GONE);
            if(mAuthorText != null)
                mAuthorText.setVisibility(View.VISIBLE);
        }
        else {
            return super.setAuthorDetail(city, profession);
        }

        return true;
    }

    /**
     * Returns false when the person, their uid or the signed-in uid is missing. Otherwise it
     * relabels the header as the notebook only for the signed-in user, makes the author name
     * visible for any user, and returns true.
     */
    protected boolean setCurrentUserName() {
        if (mLenaPerson != null && mLenaPerson.getUid() != null && FirebaseUtil.getCurrentUserId() != null) {
            if (mLenaPerson.getUid().equalsIgnoreCase(FirebaseUtil.getCurrentUserId())) {
                if(mAuthorToolbar.getMenu().findItem(R.id.action_call) != null)
                    mAuthorToolbar.getMenu().removeItem(R.id.action_call);
                if(mAuthorToolbar.getMenu().findItem(R.id.action_video_call) != null)
                    mAuthorToolbar.getMenu().removeItem(R.id.action_video_call);
                mAuthorText.setText(ResourceUtils.getString(R.string.notebook));
                mAuthorDetailText.setText(ResourceUtils.getString(R.string.notebook_detail));
                mAuthorToolbar.getMenu().clear();
                mAuthorAudioIcon.setVisibility(View.GONE);
            }
            // Runs for both the self and the other-user cases, so the name view is always shown
            // once the ids are known.
            mAuthorText.setVisibility(View.VISIBLE);
        }
        else {
           return false;
        }

        return true;
    }


    /**
     * Loads a context image into the message photo view and makes tapping it open the message's
     * photo full screen. It needs a non-null URL, context layout and photo view; otherwise the
     * photo view is hidden.
     */
    @Override
    public void setContextIcon(final String photoUrl) {
        if (photoUrl != null && mContextLayout != null && mMessagePhotoView != null) {
            // An Activity context is checked for isFinishing first so the image load skips a
            // closing screen; any other context loads the image without that check.
            if (mMessagePhotoView.getContext() instanceof android.app.Activity || mMessagePhotoView.getContext() instanceof AppCompatActivity) {
                android.app.Activity context = (android.app.Activity) mMessagePhotoView.getContext();
                if (context != null && !context.isFinishing()) {
                    GlideUtil.loadProfileIcon(photoUrl, mMessagePhotoView);
                    mContextLayout.setVisibility(View.VISIBLE);
                    mMessagePhotoView.setVisibility(View.VISIBLE);
                    mMessagePhotoView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Tapping uses the bound message's photo URL and key, read at click
                            // time, not the photoUrl argument that was loaded.
                            if(mMessage != null && mMessage.getPhotoUrl() != null) {
                                if(mMessage != null && mMessage.getPhotoUrl() != null) {
                                    // If the main activity is not running, it is started from the
                                    // application context; FLAG_ACTIVITY_NEW_TASK is needed
                                    // because a non-Activity context is starting an activity.
                                    if(!ActivityLifecycle.getInstance().isLaunched() || !LenaliActivity.isInstantiated()) {
                                        Intent lenaliIntent = new Intent(LenaliApplication.getInstance().getApplicationContext(), LenaliActivity.class);
                                        lenaliIntent.putExtra("request_parent", "move_to_back_requested");
                                        LenaliApplication.getInstance().getApplicationContext().startActivity(lenaliIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                    }

                                    // The full-screen viewer is started only from an existing
                                    // LenaliActivity instance and gets the message key and image
                                    // URL as extras.
                                    if(LenaliActivity.isInstantiated()) {
                                        // start activity
                                        Intent intent = new Intent(new Intent(LenaliActivity.getInstance(), MyFullScreenActivity.class));
                                        intent.putExtra("context_key", mMessage.getKey());
                                        intent.putExtra("image_url", mMessage.getPhotoUrl());
                                        LenaliActivity.getInstance().startActivity(intent);
                                    }
                                }
                            }
                        }
                    });
                }
                else {
                    mMessagePhotoView.setVisibility(View.GONE);
                }
            }
            else {
                // Non-Activity context: same loading and click behaviour as above, without the
                // finishing check.
                GlideUtil.loadProfileIcon(photoUrl, mMessagePhotoView);
                mContextLayout.setVisibility(View.VISIBLE);
                mMessagePhotoView.setVisibility(View.VISIBLE);
                mMessagePhotoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(mMessage != null && mMessage.getPhotoUrl() != null) {
                            if(!ActivityLifecycle.getInstance().isLaunched() || !LenaliActivity.isInstantiated()) {
                                Intent lenaliIntent = new Intent(LenaliApplication.getInstance().getApplicationContext(), LenaliActivity.class);
                                lenaliIntent.putExtra("request_parent", "move_to_back_requested");
                                LenaliApplication.getInstance().getApplicationContext().startActivity(lenaliIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            }

                            if(LenaliActivity.isInstantiated()) {
                                // start activity
                                Intent intent = new Intent(new Intent(LenaliActivity.getInstance(), MyFullScreenActivity.class));
                                intent.putExtra("context_key", mMessage.getKey());
                                intent.putExtra("image_url", mMessage.getPhotoUrl());
                                LenaliActivity.getInstance().startActivity(intent);
                            }
                        }
                    }
                });
            }
        } else {
            if(mMessagePhotoView != null)
                mMessagePhotoView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the context name text, with its click listener removed, and reveals the context strip;
     * a null name, or missing views, leaves everything as it was.
     */
    public void setContextName(String name) {
        if (name != null && mContextLayout != null && mMessageText != null) {
            mMessageText.setText(name);
            mContextLayout.setVisibility(View.VISIBLE);
            mMessageText.setVisibility(View.VISIBLE);
            mMessageText.setOnClickListener(null);
        }
    }

    /**
     * Always shows the fixed context_comment_hint string resource and reveals the strip; nothing
     * changes when the context layout or the hint view is missing.
     */
    public void setContextCommentHint(String hint) {
        if(mContextLayout != null) {
            if(mMessageCommentHintText != null) {
                mMessageCommentHintText.setText(R.string.context_comment_hint);
                mContextLayout.setVisibility(View.VISIBLE);
                mMessageCommentHintText.setVisibility(View.VISIBLE);
                mMessageCommentHintText.setOnClickListener(null);
            }
        }
    }

    /**
     * Sets up audio playback on the photo's player widget for the bound message. filePath only
     * gates the call; the message's own audio URL is what gets played. Missing audio hides the
     * player widget.
     */
    public void setContextAudio(String filePath) {
        if (filePath != null && mMessage != null && mMessage.getAudioUrl() != null) {
            // These bars are used without null checks, so this path needs setupUI to have found
            // photo_player_fab_layout.
            mPhotoPlayProgressBar.setVisibility(ProgressBar.GONE);
            mPhotoPlayInfiniteProgressBar.setVisibility(ProgressBar.GONE);

            // Only setup failures act on this listener; the other callbacks are intentionally
            // empty.
            StartableListener startableListener = new StartableListener() {
                @Override
                public void onSetupStarted(Startable startable, Object tag) {
                }

                @Override
                public void onSetupCompleted(Startable startable, Object tag, int duration) {
                }

                @Override
                public void onSetupFailed(Startable startable, Object tag, String message) {
                    if(message != null && mListener instanceof BaseCompatActivity) {
                        // The snackbar shows the player's message only when it equals the
                        // error_play_audio text; any other failure message is swapped for that
                        // same generic text, and nothing is shown unless the listener is a
                        // BaseCompatActivity.
                        if(message.equalsIgnoreCase(ResourceUtils.getString(R.string.error_play_audio))) {
                            ((BaseCompatActivity) mListener).showSnackErrorMessage(message);
                        }
                        else {
                            ((BaseCompatActivity) mListener).showSnackErrorMessage(ResourceUtils.getString(R.string.error_play_audio));
                        }
                    }
                }

                @Override
                public void onTeardown(Startable startable, Object tag) {
                }

                @Override
                public void onStart(Startable startable, Object tag) {
                }

                @Override
                public void onStartCompleted(Startable startable, Object tag) {
                }

                @Override
                public void onStartFailed(Startable startable, Object tag, String message) {
                }

                @Override
                public void onPause(Startable startable, Object tag) {
                }

                @Override
                public void onStop(Startable startable, Object tag) {

                }
            };
            if (mMessage.getAudioUrl() != null) {
                // The boolean result decides whether the photo player widget and both bars are
                // shown with the context strip, or hidden together.
                boolean isSet = setupFilePlayer(mLenaPlayer, mLenaPhotoPlayerFab, mPhotoPlayerFab,
                        mPhotoPlayInfiniteProgressBar, mPhotoPlayProgressBar, mMessage.getAudioUrl(),
                        startableListener, null, null, null);
                if(isSet) {
                    if(mLenaPhotoPlayerFab != null)
                        mLenaPhotoPlayerFab.setVisibility(View.VISIBLE);
                    if(mPhotoPlayerFab != null)
                        mPhotoPlayerFab.show();
                    if(mPhotoPlayInfiniteProgressBar != null)
                        mPhotoPlayInfiniteProgressBar.setVisibility(View.VISIBLE);
                    if(mPhotoPlayProgressBar != null)
                        mPhotoPlayProgressBar.setVisibility(View.VISIBLE);
                    mContextLayout.setVisibility(View.VISIBLE);
                }
                else {
                    if(mLenaPhotoPlayerFab != null)
                        mLenaPhotoPlayerFab.setVisibility(View.GONE);
                    if(mPhotoPlayerFab != null)
                        mPhotoPlayerFab.hide();
                    if(mPhotoPlayInfiniteProgressBar != null)
                        mPhotoPlayInfiniteProgressBar.setVisibility(View.GONE);
                    if(mPhotoPlayProgressBar != null)
                        mPhotoPlayProgressBar.setVisibility(View.GONE);
                }
            }
        }
        else {
            // Missing file path or audio URL: only the player widget is hidden, and the bars set
            // earlier keep their state.
            if(mLenaPhotoPlayerFab != null)
                mLenaPhotoPlayerFab.setVisibility(View.GONE);
        }
    }

    /**
     * Gives the given toolbar a back arrow that calls onBackPressed, routes call and video-call
     * menu items to mListener, and rebuilds its menu, hiding call actions when the bound message
     * belongs to the signed-in user.
     */
    @Override
    public void setupToolbar(final Toolbar toolbar) {
        if(toolbar == null)
            return;

        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.onBackPressed();
            }
        });

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();

                switch (id) {
                    // Both call items report handled (true) even when no listener or person is
                    // bound; the action flag is set only when the event was passed on.
                    case R.id.action_call :
                        if(mListener != null && mLenaPerson != null) {
                            mListener.onMessageAuthorCall(mLenaPerson, (mMessage != null ? mMessage.getKey() : mLenaPerson.getUid()), mMessage);
                            mIsActionOccurred = true;
                        }
                        return true;
                    case R.id.action_video_call :
                        if(mListener != null && mLenaPerson != null) {
                            mListener.onMessageAuthorVideoCall(mLenaPerson, (mMessage != null ? mMessage.getKey() : mLenaPerson.getUid()), mMessage);
                            mIsActionOccurred = true;
                        }
                        return true;
                }
                return false;
            }
        });

        // Inflate a menu to be displayed in the toolbar
        if(toolbar.getMenu() != null) {
            // Clearing before inflating keeps repeated calls from adding a second copy of every
            // item.
            toolbar.getMenu().clear();
            toolbar.inflateMenu(R.menu.menu_lenachat_toolbar);

            // Ownership is decided by the message's uid here, not the person's; with no message,
            // the call items stay visible.
            if(mMessage != null && mMessage.getUid() != null && mMessage.getUid().equalsIgnoreCase(FirebaseUtil.getCurrentUserId())) {
                if(toolbar.getMenu().findItem(R.id.action_call) != null)
                    toolbar.getMenu().findItem(R.id.action_call).setVisible(false);
                if(toolbar.getMenu().findItem(R.id.action_video_call) != null)
                    toolbar.getMenu().findItem(R.id.action_video_call).setVisible(false);
                if(toolbar.getMenu().findItem(R.id.action_chat) != null)
                    toolbar.getMenu().findItem(R.id.action_chat).setTitle(R.string.notebook);
            }
            else {
                // Messages from others, or no message at all, restore the call items and the chat
                // label.
                if(toolbar.getMenu().findItem(R.id.action_call) != null)                    toolbar.getMenu().findItem(R.id.action_call).setVisible(true);
                if(toolbar.getMenu().findItem(R.id.action_video_call) != null)
                    toolbar.getMenu().findItem(R.id.action_video_call).setVisible(true);
                if(toolbar.getMenu().findItem(R.id.action_chat) != null)
                    toolbar.getMenu().findItem(R.id.action_chat).setTitle(R.string.content_description_chat);
            }
        }
    }

    /**
     * Titles the collapsing bar "Comments": the collapsed title is opaque black (ARGB 0xff000000),
     * and the expanded title colour has zero alpha, so the title appears only once collapsed.
     */
    public void setupCollapsingToolbar(CollapsingToolbarLayout collapsingToolbarLayout) {
        collapsingToolbarLayout.setTitle("Comments");
        collapsingToolbarLayout.setCollapsedTitleTextColor(0xff000000);
        collapsingToolbarLayout.setExpandedTitleColor(0x00000000);
    }

    /**
     * Returns 0 when the list or its layout manager is missing, otherwise the first fully visible
     * row, which is -1 when no row is fully visible.
     */
    public int getRecyclerViewScrollPosition() {
        int scrollPosition = 0;
        if (mRecyclerView != null && mRecyclerView.getLayoutManager() != null) {
            scrollPosition = mLinearLayoutManager.findFirstCompletelyVisibleItemPosition();
        }

        return scrollPosition;
    }

    /**
     * Releases playback: the adapter's player is stopped and the adapter reference dropped, so
     * later change callbacks return early, and then both player objects are torn down.
     */
    public void destroy() {
        if (mAdapter != null) {
            mAdapter.stopPlayer();
            mAdapter = null;
        }

        // mLenaPlayerFab and mLenaPlayer belong to the superclass and are torn down whether or not
        // an adapter was attached.
        if (mLenaPlayerFab != null) {
            mLenaPlayerFab.teardown();
        }

        if (mLenaPlayer != null) {
            mLenaPlayer.teardown();
        }
    }

    /**
     * Send-fragment callbacks required by LenaInputFragmentListener; this holder takes no action
     * on recording, setup, start or completion events.
     */
    @Override
    public void onRecordMode(LenaSendFragment fragment, String textHint, String audioPath) {
    }

    @Override
    public void onRecordCancelled(LenaSendFragment fragment, String textHint, String audioPath) {
    }

    @Override
    public void onSetupDone(LenaSendFragment fragment, String textHint, Object data) {
    }

    @Override
    public void onStartDone(LenaSendFragment fragment, String textHint, Object data) {
    }

    @Override
    public void onRecordDone(LenaSendFragment fragment, String textHint, Uri audioUri) {
    }
}

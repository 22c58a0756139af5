/*
 * Drives a message-list screen. It looks up views directly from the hosting activity and from
 * mRootView, sets up a RecyclerView over a FirebasePaginationAdapter, and reflects the adapter's
 * load, error and insert events in the progress, empty, error and new-item views. Callers are
 * expected to set the public configuration fields first (mRootView, mInputMode, mScrollDirection,
 * showSendBar, mSavedInstanceState and the rest), then call setupUI, then setupAdapter, because
 * setupAdapter relies on the views and layout manager that setupUI creates. The author header and
 * toolbar menu depend on mInputMode and on whether the shown person or message belongs to the
 * signed-in user. Clicks are forwarded to the activity as a MessageClickListener, and stop and
 * destroy release the adapter and the players.
 */
package ml.lenali.kunko.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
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
import ml.lenali.kunko.LenaliCommentsActivity;
import ml.lenali.kunko.MyFullScreenActivity;
import ml.lenali.kunko.R;
import ml.lenali.kunko.core.utils.ActivityLifecycle;
import ml.lenali.kunko.core.utils.ResourceUtils;
import ml.lenali.kunko.user.LenaliUserPreference;
import ml.lenali.lenaplayer.Startable;
import ml.lenali.lenaplayer.StartableListener;

/**
 * View holder that binds a paginated list of messages and its surrounding screen views.
 **/

public class LenaMessagesListViewHolder extends LenaMessageViewHolder implements LenaSendFragment.LenaInputFragmentListener {
    public static final String TAG = "MessagesListHolder";
    /**
     * Bundle key under which saveInstanceState stores the first fully visible row and from which
     * setupUI reads it back as an Integer.
     */
    public static final String KEY_LAYOUT_POSITION = "layoutPosition";
    /**
     * Starting value of currentPage; the pagination listener adds one to the counter each time it
     * asks for more items.
     */
    private static final int PAGE_START = 1;

    /**
     * setupUI reads this to show or hide the bottom bar and the send fragment. floatSendBar
     * additionally lets scrolling toggle them in onScrolledBottomBarHandler.
     */
    public boolean showSendBar = false;
    public boolean floatSendBar = false;
    /**
     * Like the send-bar pair: the FAB is hidden and shown on scroll only when both showFab and
     * floatFab are true.
     */
    public boolean showFab = false;
    public boolean floatFab = false;
    /**
     * Compared case-insensitively against "feed", "comment", "nodeUsers" and "chat". It must be
     * non-null before setupToolbar or the author-name methods run, because equalsIgnoreCase is
     * called on it directly.
     */
    public String mInputMode;
    public String mRootNode;
    public String query;
    /**
     * Only "bottom-top" (any case) has an effect: it reverses the linear layout and uses the up
     * card for new-item hints. Null or any other value keeps normal order and uses the down card.
     */
    public String mScrollDirection;
    /**
     * Row index restored from mSavedInstanceState in setupUI and scrolled to once the layout
     * manager is attached.
     */
    public int mRecyclerViewPosition = 0;
    public LenaliUserPreference mLenaliUserPreference;
    /**
     * Optional bundle passed in by the host. When it is non-null, setupUI expects it to contain
     * KEY_LAYOUT_POSITION as written by saveInstanceState.
     */
    public Bundle mSavedInstanceState;
    /**
     * When non-null, scroll-driven hiding of the send bar and FAB is switched off unless it
     * matches one specific key (see onScrolledBottomBarHandler).
     */
    public String mUserKey;
    public String mUserId;
    public String mUsername;
    public FloatingActionButton mFab;
    public LinearLayout mFooterLayout;




    //STATE VARIABLES
    public LenaSendFragment mLenaSendFragment;
    /**
     * Reported to the pagination listener through isLoading(). loadMoreItems sets it to true.
     */
    private boolean isLoading = false;
    private boolean isLastPage = false;
    /**
     * Returned as the total page count by the pagination listener's getTotalPageCount.
     */
    private int TOTAL_PAGES = 5;
    private int currentPage = PAGE_START;
    /**
     * Both scroll listeners are kept in fields so that a later setupAdapter call can remove them
     * before adding new ones.
     */
    private RecyclerView.OnScrollListener mPaginationScrollListener;
    private RecyclerView.OnScrollListener mNewItemScrollListener;

    //UI Elements
    public FirebasePaginationAdapter<Object, LenaMessageViewHolder> mAdapter;
    public GridLayoutManager mGridLayoutManager;
    public LinearLayoutManager mLinearLayoutManager;
    public CardView mNewItemUpCard;
    public CardView mNewItemDownCard;
    public AppCompatTextView mNewItemText;
    public RecyclerView mRecyclerView;
    public AppCompatTextView mNoItemView;
    public LinearLayout mMainErrorLayout;
    public Button mMainButtonRetry;
    public TextView mMainTextErrorView;
    public ProgressBar mMainProgressBar;
    public ProgressBar mProgressBar;
    /**
     * Header area for the message this list belongs to. setupUI shows it when mContextKey is set,
     * and the setContext* methods show it when they fill it.
     */
    protected View mContextLayout;
    /**
     * When non-null at setupUI time, the context header layout is made visible; otherwise it is
     * hidden.
     */
    public String mContextKey;
    public View mMessageLayout;
    public AppCompatTextView mMessageCommentHintText;
    public View mBottomBar;
    /**
     * Container for the list, empty, error, progress, new-item and bottom-bar views. It must be
     * assigned before setupUI, which calls findViewById on it without a null check.
     */
    public View mRootView;
    public Activity mActivity;
    public int mMaxMessageInputRecTime;
    public int mMaxMessageLength;

    /**
     * Context Constructor
     **/
    public LenaMessagesListViewHolder(Activity context) {
        // The base holder needs a view, so a new detached View is passed. All real widgets are
        // looked up later from the activity and mRootView in setupUI.
        super(new View(context));
        mActivity = context;
        // The activity must implement LenaPersonViewHolder.MessageClickListener; otherwise this
        // cast throws ClassCastException during construction.
        mListener = (LenaPersonViewHolder.MessageClickListener) context;
    }

    /**
     * Writes the first fully visible row, boxed as an Integer, into the caller's bundle and
     * returns the same bundle. If the list is not set up the value is 0; if no row is fully
     * visible it is -1.
     */
    public Bundle saveInstanceState(Bundle currentBundle) {
        currentBundle.putSerializable(KEY_LAYOUT_POSITION, getRecyclerViewScrollPosition());
        return currentBundle;
    }

    public void create() {
    }

    /**
     * Binds widgets in two passes. The message header fields inherited from the base holder come
     * from the activity, and the list and status views come from mRootView. It then wires the
     * click forwarders, applies visibility flags, attaches the toolbar, and builds a linear layout
     * manager. The saved scroll position is restored at the end. Must run before setupAdapter,
     * which needs mLinearLayoutManager and the status views.
     */
    @Override
    public void setupUI() {


        // Without an activity there is nothing to look views up in, so every field stays unset and
        // setupAdapter will later bail out on its null checks.
        if (mActivity == null) {
            return;
        }

        // These header views are looked up on the activity, not on mRootView, so the holder can
        // bind a header that lives outside the list container.
        mIconView = mActivity.findViewById(R.id.message_author_icon);
        mAuthorText = mActivity.findViewById(R.id.message_author_name);
        mAuthorDetailText = mActivity.findViewById(R.id.message_author_detail);
        mAuthorTextLayout = mActivity.findViewById(R.id.message_author_layout);
        mAuthorAudioIcon = mActivity.findViewById(R.id.message_author_audio_icon);
        mLenaAuthorPlayerFab = mActivity.findViewById(R.id.author_player_fab_layout);

        // Each player layout holds children with the same ids (play_fab, play_infinite_progress,
        // play_progress). The lookups are therefore scoped to each container so the author, photo
        // and audio players get their own widgets.
        if (mLenaAuthorPlayerFab != null) {
            mAuthorPlayerFab = mLenaAuthorPlayerFab.findViewById(R.id.play_fab);
            mAuthorPlayInfiniteProgressBar = mLenaAuthorPlayerFab.findViewById(R.id.play_infinite_progress);
            mAuthorPlayProgressBar = mLenaAuthorPlayerFab.findViewById(R.id.play_progress);
        }


        mMessagePhotoView = mActivity.findViewById(R.id.message_photo);
        mPhotoLayout = mActivity.findViewById(R.id.photo_view);
        mPhotoProgressBar = mActivity.findViewById(R.id.photo_progress_infinite);

        mMessageText = mActivity.findViewById(R.id.message_text);
        mMessageLayout = mActivity.findViewById(R.id.message_layout);

        mMessageCommentHintText = mActivity.findViewById(R.id.message_comment_hint);
        mAudioLayout = mActivity.findViewById(R.id.audio_view);
        mLenaPhotoPlayerFab = mActivity.findViewById(R.id.photo_player_fab_layout);

        if (mLenaPhotoPlayerFab != null) {
            mPhotoPlayerFab = mLenaPhotoPlayerFab.findViewById(R.id.play_fab);
            mPhotoPlayInfiniteProgressBar = mLenaPhotoPlayerFab.findViewById(R.id.play_infinite_progress);
            mPhotoPlayProgressBar = mLenaPhotoPlayerFab.findViewById(R.id.play_progress);
        }


        mLenaAudioPlayerFab = mActivity.findViewById(R.id.player_fab_layout);

        if (mLenaAudioPlayerFab != null) {

            mAudioPlayerFab = mLenaAudioPlayerFab.findViewById(R.id.play_fab);
            mAudioPlayInfiniteProgressBar = mLenaAudioPlayerFab.findViewById(R.id.play_infinite_progress);
            mAudioPlayProgressBar = mLenaAudioPlayerFab.findViewById(R.id.play_progress);
        }

        mAudioPlayTimerText = mActivity.findViewById(R.id.play_timer_text);
        mAudioPlayDurationText = mActivity.findViewById(R.id.play_duration_text);
        mTextLayout = mActivity.findViewById(R.id.text_view);

        mTimestampText = mActivity.findViewById(R.id.message_timestamp);

        mNumLikesText = mActivity.findViewById(R.id.message_like_text);
        mNumCommentsText = mActivity.findViewById(R.id.message_comment_text);
        mNumSharesText = mActivity.findViewById(R.id.message_share_text);
        mNumViewedText = mActivity.findViewById(R.id.message_viewed_text);

        mSocialBar = mActivity.findViewById(R.id.social_bar);


        mAuthorToolbar = mActivity.findViewById(R.id.author_toolbar);

        // The people-details screen is excluded from this toolbar setup; in that case the author
        // toolbar's menu and navigation are left as the activity configured them.
        if (mAuthorToolbar != null && !(mActivity instanceof LenaPeopleDetailsActivity)) {

            setupToolbar(mAuthorToolbar);
        }

        mLikeIcon = mActivity.findViewById(R.id.message_like_icon);
        if (mLikeIcon != null) {

            // Like, comment, audio-comment, share and viewed clicks all pass the message key when
            // a message is bound, and otherwise the person's uid. mLenaPerson therefore has to be
            // non-null whenever mMessage is null.
            mLikeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Send the event with some data to any registered clients
                    mListener.onMessageLike(mLenaPerson, mMessage != null ? mMessage.getKey() : mLenaPerson.getUid());
                }
            });
        }


        mCommentIcon = mActivity.findViewById(R.id.message_comment_icon);
        if (mCommentIcon != null) {

            mCommentIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Send the event with some data to any registered clients
                    mListener.onMessageComment(mLenaPerson, mMessage != null ? mMessage.getKey() : mLenaPerson.getUid(), mMessage);
                }
            });
        }


        mAudioCommentIcon = mActivity.findViewById(R.id.message_audio_comment_icon);
        if (mAudioCommentIcon != null) {

            mAudioCommentIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Send the event with some data to any registered clients
                    mListener.onMessageAudioComment(mLenaPerson, mMessage != null ? mMessage.getKey() : mLenaPerson.getUid(), mMessage);
                }
            });
        }


        mShareIcon = mActivity.findViewById(R.id.message_share_icon);
        if (mShareIcon != null) {

            mShareIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Send the event with some data to any registered clients
                    mListener.onMessageShare(mLenaPerson, mMessage != null ? mMessage.getKey() : mLenaPerson.getUid(), mMessage);
                }
            });
        }


        mViewedIcon = mActivity.findViewById(R.id.message_viewed_icon);
        if (mViewedIcon != null) {

            mViewedIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Send the event with some data to any registered clients
                    mListener.onMessageViewed(mLenaPerson, mMessage != null ? mMessage.getKey() : mLenaPerson.getUid(), mMessage);
                }
            });
        }


        // User preferences are read from the shared singleton on each setup.
        mLenaliUserPreference = LenaliUserPreference.getInstance();

        // From here on the lookups go through mRootView. mRecyclerView must be found, because
        // setLayoutManager is called on it below without a null check.
        mNewItemUpCard = mRootView.findViewById(R.id.new_item_up_card);
        mNewItemDownCard = mRootView.findViewById(R.id.new_item_down_card);
        mNewItemText = mRootView.findViewById(R.id.new_item_text);
        mRecyclerView = mRootView.findViewById(R.id.messages_recycler_view);
        mNoItemView = mRootView.findViewById(R.id.no_items);
        mBottomBar = mRootView.findViewById(R.id.bottom_bar);

        // Visibility here only applies the initial showSendBar choice. When floatSendBar is set,
        // later scrolling can change it in onScrolledBottomBarHandler.
        if (mBottomBar != null) {
            if (showSendBar) {

                if (mLenaSendFragment != null) {
                    mLenaSendFragment.setVisibility(View.VISIBLE);
                }

                mBottomBar.setVisibility(View.VISIBLE);
            } else {
                if (mLenaSendFragment != null) {
                    mLenaSendFragment.setVisibility(View.GONE);
                }
                mBottomBar.setVisibility(View.GONE);
            }
        }

        mMainProgressBar = mRootView.findViewById(R.id.main_progress);
        mMainErrorLayout = mRootView.findViewById(R.id.error_layout);
        mMainButtonRetry = mRootView.findViewById(R.id.error_btn_retry);
        mMainTextErrorView = mRootView.findViewById(R.id.error_txt_cause);


        mContextLayout = mActivity.findViewById(R.id.context_layout);

        // The context header is shown only when a context key was supplied. setContextIcon,
        // setContextName and setContextCommentHint can still make it visible later.
        if (mContextKey != null) {
            //show context

            if (mContextLayout != null) {

                mContextLayout.setVisibility(View.VISIBLE);
            }
        } else {
            //hide context

            if (mContextLayout != null) {

                mContextLayout.setVisibility(View.GONE);
            }

        }

        mFab = mActivity.findViewById(R.id.fab);

        mFooterLayout = mActivity.findViewById(R.id.footerAd);

        // The screen toolbar becomes the support action bar only when the host is an
        // AppCompatActivity; for a plain Activity it is left as is.
        Toolbar toolbar = mActivity.findViewById(R.id.toolbar);
        if (toolbar != null) {
            if (mActivity instanceof AppCompatActivity) {

                ((AppCompatActivity) mActivity).setSupportActionBar(toolbar);
            }
        }


        // The soft keyboard stays hidden when the screen opens, even if an input field would take
        // focus.
        mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        //SET-UP: RecyclerView
        mLinearLayoutManager = new LinearLayoutManager(mActivity);
        mGridLayoutManager = new GridLayoutManager(mActivity, 2);

        // To change layout of reversed RecyclerView
        // to start from the end:
        mLinearLayoutManager.setStackFromEnd(true);
        // With stackFromEnd and reverse layout together, position 0 sits at the bottom of the
        // viewport and older items extend upward.
        if (mScrollDirection != null && mScrollDirection.equalsIgnoreCase("bottom-top")) {
            mLinearLayoutManager.setReverseLayout(true);
        }

        // The list always uses the linear manager; getRecyclerViewScrollPosition and both scroll
        // listeners query mLinearLayoutManager directly.
        mRecyclerView.setLayoutManager(mLinearLayoutManager);

        //save last view state position
        if (mSavedInstanceState != null) {
            mRecyclerViewPosition = 0;
            // The cast and auto-unboxing assume saveInstanceState wrote this key. A bundle without
            // it gives null here and throws NullPointerException on unboxing.
            mRecyclerViewPosition = (Integer) mSavedInstanceState.getSerializable(KEY_LAYOUT_POSITION);

            mRecyclerView.scrollToPosition(mRecyclerViewPosition);
        }
    }

    /**
     * Stores the adapter, then returns early if it or any required status view is missing; a null
     * argument therefore also clears mAdapter. Otherwise it shows the spinner, registers load,
     * error and insert callbacks, attaches the adapter, and installs the scroll listeners. Calling
     * it again replaces the old scroll listeners instead of stacking them.
     */
    public void setupAdapter(FirebasePaginationAdapter<Object, LenaMessageViewHolder> adapter) {
        //SET-UP: FirebasePaginationAdapter
        mAdapter = adapter;

        if (mAdapter == null || mNoItemView == null || mRecyclerView == null || mMainProgressBar == null || mMainButtonRetry == null) {
            return;
        }

        // Until the first onDataChanged or onError, only the main spinner is visible; both the
        // list and the empty text stay hidden.
        mMainProgressBar.setVisibility(View.VISIBLE);
        mNoItemView.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.GONE);

        // Load results switch the screen among three states. Items present shows the list, zero
        // items shows the empty text, and an error also reveals the error layout on top of
        // whichever of those applies.
        mAdapter.setLenaChangeEventListener(new LenaChangeEventListener() {
            @Override
            public void onDataChanged() {
                // The callbacks may run after destroy has nulled mAdapter, so each one rechecks
                // the fields before touching views.
                if (mAdapter == null || mNoItemView == null || mRecyclerView == null || mMainProgressBar == null) {
                    return;
                }


                // A successful load clears any error shown by an earlier failure.
                hideErrorView();

                mMainProgressBar.setVisibility(View.GONE);
                if (mAdapter.getItemCount() > 0) {
                    mNoItemView.setVisibility(View.GONE);
                    mRecyclerView.setVisibility(View.VISIBLE);
                } else {
                    mNoItemView.setVisibility(View.VISIBLE);
                    mRecyclerView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(DatabaseError error) {
                if (mAdapter == null || mNoItemView == null || mRecyclerView == null || mMainProgressBar == null) {
                    return;
                }

                // On failure the list keeps showing whatever was already loaded. The empty text
                // appears only if the adapter holds no items at all.
                mMainProgressBar.setVisibility(View.GONE);
                if (mAdapter.getItemCount() > 0) {
                    mNoItemView.setVisibility(View.GONE);
                    mRecyclerView.setVisibility(View.VISIBLE);
                } else {
                    mNoItemView.setVisibility(View.VISIBLE);
                    mRecyclerView.setVisibility(View.GONE);
                }

                showErrorView(error);

            }
        });

        // Decides after each insert whether to auto-scroll to the new rows or show a new-item
        // card, so a reader scrolled away from the end is not moved.
        mAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                if (mAdapter == null || mNoItemView == null || mRecyclerView == null || mMainProgressBar == null) {
                    return;
                }

                // Auto-scroll happens when nothing is fully visible yet (-1, first layout), or
                // when the insert lands at the last index right after the last fully visible row.
                // Example: the count becomes 10, positionStart is 9 and the last fully visible row
                // is 8, so the list scrolls to 9. With the last visible row at 4 it does not
                // scroll and the card is shown instead.
                int friendlyMessageCount = mAdapter.getItemCount();
                int lastVisiblePosition =
                        mLinearLayoutManager.findLastCompletelyVisibleItemPosition();
                // If the recycler view is initially being loaded or the
                // user is at the bottom of the list, scroll to the bottom
                // of the list to show the newly added message.
                if (lastVisiblePosition == -1 ||
                        (positionStart >= (friendlyMessageCount - 1) &&
                                lastVisiblePosition == (positionStart - 1))) {

                    // After following the new item, the card for the current direction is hidden,
                    // since the new item is already on screen.
                    mRecyclerView.scrollToPosition(positionStart);
                    if (mScrollDirection != null && mScrollDirection.equalsIgnoreCase("bottom-top")) {

                        if (mNewItemUpCard != null) mNewItemUpCard.setVisibility(View.GONE);
                    } else {

                        if (mNewItemDownCard != null) mNewItemDownCard.setVisibility(View.GONE);
                    }
                }

                // Otherwise show the new-item card
                else if (positionStart <= 0) {

                    // An insert at the top (positionStart 0 or less) that was not followed shows
                    // the card, but only when there is more than one item. A single first item
                    // needs no hint.
                    if (mAdapter.getItemCount() > 1) {
                        if (mScrollDirection != null && mScrollDirection.equalsIgnoreCase("bottom-top")) {

                            if (mNewItemUpCard != null) mNewItemUpCard.setVisibility(View.VISIBLE);
                        } else {

                            if (mNewItemDownCard != null) mNewItemDownCard.setVisibility(View.VISIBLE);
                        }

                    }
                } else if (mAdapter.getItemCount() > 1) {

                    // Any other insert that was not followed, such as one in the middle of the
                    // list, also shows the direction's card once the adapter holds at least two
                    // items.
                    if (mScrollDirection != null && mScrollDirection.equalsIgnoreCase("bottom-top")) {

                        if (mNewItemUpCard != null) mNewItemUpCard.setVisibility(View.VISIBLE);
                    } else {

                        if (mNewItemDownCard != null) mNewItemDownCard.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                super.onItemRangeRemoved(positionStart, itemCount);
                if (mAdapter == null || mNoItemView == null || mRecyclerView == null || mMainProgressBar == null) {
                    return;
                }

            }

            @Override
            public void onChanged() {
                super.onChanged();
                if (mAdapter == null || mNoItemView == null || mRecyclerView == null || mMainProgressBar == null) {
                    return;
                }

            }
        });


        //SET-UP: RecyclerView //set animation to recycler view
        if (mRecyclerView != null && mLinearLayoutManager != null) {
            // The default animator animates inserts and removals, including pages added by the
            // adapter.
            mRecyclerView.setItemAnimator(new DefaultItemAnimator());

            mRecyclerView.setAdapter(mAdapter);

            //ADAPTER-PAGINATION SCROLL LISTENER
            if (mPaginationScrollListener != null) {
                // The old listeners are removed first so that repeated setupAdapter calls never
                // leave two pagination or new-item listeners attached.
                mRecyclerView.removeOnScrollListener(mPaginationScrollListener);
            }
            if (mNewItemScrollListener != null) {
                mRecyclerView.removeOnScrollListener(mNewItemScrollListener);
                mNewItemScrollListener = null;
            }
            // On a scroll near the end, the base listener asks for more items unless isLoading or
            // isLastPage reports true. loadMoreItems marks loading and moves currentPage forward
            // by one.
            mPaginationScrollListener = new PaginationScrollListener(mLinearLayoutManager) {
                @Override
                protected void loadMoreItems() {
                    isLoading = true;
                    currentPage += 1;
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
            };
            mRecyclerView.addOnScrollListener(mPaginationScrollListener);

            // The second listener is added only when both new-item cards were found. The send-bar
            // and FAB hiding in onScrolledBottomBarHandler also runs from this listener, so it
            // depends on those cards being present too.
            if (mLinearLayoutManager != null && mNewItemUpCard != null && mNewItemDownCard != null) {

                mNewItemScrollListener = new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                        // The bar and FAB are handled before the adapter check, so they still
                        // react to scrolling after destroy has nulled mAdapter.
                        onScrolledBottomBarHandler(recyclerView, dx, dy);

                        if (mAdapter == null) {
                            return;
                        }

                        int friendlyMessageCount = mAdapter.getItemCount();
                        // The prefix decrement turns the item count into the last index. Example:
                        // with 10 items the last index is 9, and a last fully visible row of 9
                        // counts as reaching the end, so the card for the current direction is
                        // hidden. A value of -1 (nothing fully visible) also hides it.
                        int lastVisiblePosition =
                                mLinearLayoutManager.findLastCompletelyVisibleItemPosition();
                        // If the recycler view is initially being loaded or the
                        // user is at the bottom of the list, hide the new-item card.
                        if (lastVisiblePosition == -1 ||
                                (lastVisiblePosition >= (--friendlyMessageCount))) {

                            if (mScrollDirection != null && mScrollDirection.equalsIgnoreCase("bottom-top")) {

                                mNewItemUpCard.setVisibility(View.GONE);
                            } else {

                                mNewItemDownCard.setVisibility(View.GONE);
                            }
                        }
                    }
                };
                mRecyclerView.addOnScrollListener(mNewItemScrollListener);

            }
        }
    }

    private void loadFirstPage() {
        hideErrorView();
    }

    private void loadNextPage() {
    }

    public void retryPageLoad() {
        loadNextPage();
    }

    /**
     * Acts only when the error layout is currently GONE, so repeated errors do not replace the
     * text already shown. It hides mProgressBar and puts the database error's message in the cause
     * text.
     */
    private void showErrorView(DatabaseError error) {
        if (mMainErrorLayout != null && mMainErrorLayout.getVisibility() == View.GONE) {
            mMainErrorLayout.setVisibility(View.VISIBLE);
            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.GONE);
            }

            if (mMainTextErrorView != null) {
                mMainTextErrorView.setText(error.getMessage());
            }
        }
    }

    /**
     * Mirrors showErrorView: it acts only when the error layout is visible, hides it, and shows
     * mProgressBar again.
     */
    private void hideErrorView() {
        if (mMainErrorLayout != null && mMainErrorLayout.getVisibility() == View.VISIBLE) {
            mMainErrorLayout.setVisibility(View.GONE);
            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    private boolean isNetworkConnected() {

        if (mActivity == null) {
            return false;
        }

        ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);

        return cm.getActiveNetworkInfo() != null;
    }


    /**
     * Toggles the send bar and FAB by scroll direction. dy greater than 0 hides them, and 0 or
     * negative shows them. The method does nothing when mUserKey is set to anything other than one
     * specific key, compared case-insensitively. A null key lets it run.
     */
    protected void onScrolledBottomBarHandler(RecyclerView recyclerView, int dx, int dy) {

        //only handle scrolling when no user key or this particular key is set
        if (mUserKey != null && !mUserKey.equalsIgnoreCase("-KmZY7mhidtHGYFVm5ev")) {
            return;
        }

        // Both flags must be true and the fragment and bar must exist. Otherwise the send bar
        // keeps the visibility that setupUI gave it.
        if (showSendBar) {
            if (floatSendBar) {
                if (mLenaSendFragment != null) {

                    if (mBottomBar != null) {

                        if (dy > 0 /*scroll down*/) {

                            mLenaSendFragment.setVisibility(View.GONE);
                            mBottomBar.setVisibility(View.GONE);
                        } else {

                            //hide send bar on tabs other than the first one
                            if (mActivity instanceof LenaliActivity && ((LenaliActivity) mActivity).getSelectedTabPosition() != 0) {

                                // Scrolling back up on a LenaliActivity tab other than index 0
                                // keeps the send bar hidden; it only reappears on the first tab or
                                // in other hosts.
                                mLenaSendFragment.setVisibility(View.GONE);
                                mBottomBar.setVisibility(View.GONE);
                            } else {

                                mLenaSendFragment.setVisibility(View.VISIBLE);
                                mBottomBar.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            }

        }

        // The FAB uses its own hide and show animations instead of visibility changes, and only
        // when both showFab and floatFab are true.
        if (showFab) {
            if (floatFab) {
                if (mFab != null) {

                    if (dy > 0 /*scroll down*/) {
                        mFab.hide();
                    } else {
                        mFab.show();
                    }
                }

            }
        }
    }

    /**
     * In chat mode, when the shown person is the signed-in user (uid compared case-insensitively),
     * the header becomes the notebook labels, the toolbar menu is emptied, and true is returned
     * without calling super. For another person in chat mode the voice action is removed and super
     * fills in the name. Other modes go straight to super.
     */
    @Override
    public boolean setAuthorName(String personName) {

        if (mLenaPerson != null && (mLenaPerson.getUid() != null) && (FirebaseUtil.getCurrentUserId() != null)) {

            // mInputMode must be non-null here. mAuthorToolbar, mAuthorText, mAuthorDetailText and
            // mAuthorAudioIcon are also used without checks in this branch.
            if (mInputMode.equalsIgnoreCase("chat")) {
                //own chat is shown as the notebook
                if (mLenaPerson.getUid().equalsIgnoreCase(FirebaseUtil.getCurrentUserId())) {

                    if (mAuthorToolbar.getMenu().findItem(R.id.action_call) != null) {

                        mAuthorToolbar.getMenu().removeItem(R.id.action_call);
                    }

                    if (mAuthorToolbar.getMenu().findItem(R.id.action_video_call) != null) {

                        mAuthorToolbar.getMenu().removeItem(R.id.action_video_call);
                    }

                    mAuthorText.setText(ResourceUtils.getString(R.string.notebook));
                    mAuthorDetailText.setText(ResourceUtils.getString(R.string.notebook_detail));
                    // clear removes every remaining item, so the own-chat header ends up with no
                    // toolbar actions at all, not just without the call items.
                    mAuthorToolbar.getMenu().clear();
                    mAuthorAudioIcon.setVisibility(View.GONE);
                    mAuthorText.setVisibility(View.VISIBLE);

                    // Returning true here reports the name as set and skips super, so the notebook
                    // label is not overwritten with the person's name.
                    return true;
                } else {


                    // In a chat with someone else, the voice action is dropped while call, video
                    // call and the other items stay.
                    if (mAuthorToolbar.getMenu().findItem(R.id.action_voice) != null) {

                        mAuthorToolbar.getMenu().removeItem(R.id.action_voice);
                    }
                }
            }
        }

        return super.setAuthorName(personName);
    }

    /**
     * Same decision as setAuthorName. The own chat gets notebook labels and an empty menu and
     * returns true without calling super. In another person's chat the voice action is removed
     * before super sets city and profession.
     */
    @Override
    public boolean setAuthorDetail(String city, String profession) {

        if (mLenaPerson != null && (mLenaPerson.getUid() != null) && (FirebaseUtil.getCurrentUserId() != null)) {

            if (mInputMode.equalsIgnoreCase("chat")) {
                //own chat is shown as the notebook
                if (mLenaPerson.getUid().equalsIgnoreCase(FirebaseUtil.getCurrentUserId())) {

                    if (mAuthorToolbar.getMenu().findItem(R.id.action_call) != null) {

                        mAuthorToolbar.getMenu().removeItem(R.id.action_call);
                    }

                    if (mAuthorToolbar.getMenu().findItem(R.id.action_video_call) != null) {

                        mAuthorToolbar.getMenu().removeItem(R.id.action_video_call);
                    }

                    mAuthorText.setText(ResourceUtils.getString(R.string.notebook));
                    mAuthorDetailText.setText(ResourceUtils.getString(R.string.notebook_detail));
                    mAuthorToolbar.getMenu().clear();
                    mAuthorAudioIcon.setVisibility(View.GONE);
                    mAuthorText.setVisibility(View.VISIBLE);

                    return true;
                } else {


                    if (mAuthorToolbar.getMenu().findItem(R.id.action_voice) != null) {

                        mAuthorToolbar.getMenu().removeItem(R.id.action_voice);
                    }
                }
            }
        }

        return super.setAuthorDetail(city, profession);
    }

    /**
     * Applies the same chat-mode header rules without delegating to a base method. It returns true
     * for every chat-mode person with a uid, whether or not the person is the signed-in user, and
     * false in all other modes or when the uid or the current user id is missing.
     */
    protected boolean setCurrentUserName() {

        if (mLenaPerson != null && (mLenaPerson.getUid() != null) && (FirebaseUtil.getCurrentUserId() != null)) {

            if (mInputMode.equalsIgnoreCase("chat")) {
                //own chat is shown as the notebook
                if (mLenaPerson.getUid().equalsIgnoreCase(FirebaseUtil.getCurrentUserId())) {

                    if (mAuthorToolbar.getMenu().findItem(R.id.action_call) != null) {

                        mAuthorToolbar.getMenu().removeItem(R.id.action_call);
                    }

                    if (mAuthorToolbar.getMenu().findItem(R.id.action_video_call) != null) {

                        mAuthorToolbar.getMenu().removeItem(R.id.action_video_call);
                    }

                    mAuthorText.setText(ResourceUtils.getString(R.string.notebook));
                    mAuthorDetailText.setText(ResourceUtils.getString(R.string.notebook_detail));
                    mAuthorToolbar.getMenu().clear();
                    mAuthorAudioIcon.setVisibility(View.GONE);
                } else {


                    if (mAuthorToolbar.getMenu().findItem(R.id.action_voice) != null) {

                        mAuthorToolbar.getMenu().removeItem(R.id.action_voice);
                    }
                }

                // Shown in both chat branches. For another person the author text itself is not
                // changed here, only made visible.
                mAuthorText.setVisibility(View.VISIBLE);

                return true;
            }
        }

        return false;
    }

    /**
     * Loads imageUrl into mMessagePhotoView with GlideUtil and shows the context header. Tapping
     * it opens the full-screen photo of the bound message. A null url, or a missing header or
     * photo view, only hides the photo view. When the view's context is a finishing activity the
     * image is not loaded and the photo view is hidden.
     */
    @Override
    public void setContextIcon(String imageUrl) {

        if (imageUrl != null && (mContextLayout != null) && (mMessagePhotoView != null)) {

            // AppCompatActivity is a subclass of Activity, so this test succeeds for any activity
            // context. Non-activity contexts take the else branch, which loads the image without
            // the finishing check.
            if (mMessagePhotoView.getContext() instanceof Activity || mMessagePhotoView.getContext() instanceof AppCompatActivity) {

                Activity photoIconActivity = (Activity) mMessagePhotoView.getContext();
                // Loading into a view of a finishing activity is skipped; the view is hidden
                // instead.
                if (photoIconActivity != null && !photoIconActivity.isFinishing()) {
                    GlideUtil.loadProfileIcon(imageUrl, mMessagePhotoView);
                    mContextLayout.setVisibility(View.VISIBLE);
                    mMessagePhotoView.setVisibility(View.VISIBLE);


                    mMessagePhotoView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            if (mMessage != null && mMessage.getPhotoUrl() != null) {
                                //make sure the main activity is running first
                                if (!ActivityLifecycle.getInstance().isLaunched() || !LenaliActivity.isInstantiated()) {

                                    // Starting an activity from the application context requires
                                    // FLAG_ACTIVITY_NEW_TASK. The request_parent extra tells
                                    // LenaliActivity it was started only to act as the parent.
                                    Intent parentIntent = new Intent(LenaliApplication.getInstance().getApplicationContext(), LenaliActivity.class);
                                    parentIntent.putExtra("request_parent", "move_to_back_requested");
                                    LenaliApplication.getInstance().getApplicationContext().startActivity(parentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                }

                                // The full-screen viewer is started from LenaliActivity's instance
                                // and receives the message key and photo url as extras. If no
                                // instance exists at this point, nothing opens.
                                if (LenaliActivity.isInstantiated()) {
                                    Intent detailIntent = new Intent(new Intent(LenaliActivity.getInstance(), MyFullScreenActivity.class));
                                    detailIntent.putExtra("context_key", mMessage.getKey());
                                    detailIntent.putExtra("image_url", mMessage.getPhotoUrl());
                                    LenaliActivity.getInstance().startActivity(detailIntent);
                                }
                            }
                        }
                    });
                } else {

                    // Reached only when the activity is finishing.
                    mMessagePhotoView.setVisibility(View.GONE);
                }

            } else {

                // Non-activity context: the same load, header and click wiring as above, without
                // checking whether the activity is finishing.
                GlideUtil.loadProfileIcon(imageUrl, mMessagePhotoView);
                mContextLayout.setVisibility(View.VISIBLE);
                mMessagePhotoView.setVisibility(View.VISIBLE);


                mMessagePhotoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (mMessage != null && mMessage.getPhotoUrl() != null) {
                            //make sure the main activity is running first
                            if (!ActivityLifecycle.getInstance().isLaunched() || !LenaliActivity.isInstantiated()) {

                                Intent parentIntent = new Intent(LenaliApplication.getInstance().getApplicationContext(), LenaliActivity.class);
                                parentIntent.putExtra("request_parent", "move_to_back_requested");
                                LenaliApplication.getInstance().getApplicationContext().startActivity(parentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            }

                            if (LenaliActivity.isInstantiated()) {
                                Intent detailIntent = new Intent(new Intent(LenaliActivity.getInstance(), MyFullScreenActivity.class));
                                detailIntent.putExtra("context_key", mMessage.getKey());
                                detailIntent.putExtra("image_url", mMessage.getPhotoUrl());
                                LenaliActivity.getInstance().startActivity(detailIntent);
                            }
                        }
                    }
                });

            }
        } else {

            // A null url, or a missing header, hides only the photo view; the header's own
            // visibility is left unchanged.
            if (mMessagePhotoView != null) {

                mMessagePhotoView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the header text by case. With no bound message it is empty. A non-empty title is shown
     * as is. Otherwise the text is a hint based on the message media: thumbnail plus audio gives
     * the photo-and-voice hint, thumbnail only the photo hint, audio only the voice hint. With
     * neither, the previous text stays. The header and text are then shown, and any click listener
     * is removed.
     */
    public void setContextName(String title) {
        if (mContextLayout != null && mMessageText != null) {

            // Checked first, so a title passed while no message is bound is ignored and the text
            // is cleared.
            if (mMessage == null) {

                mMessageText.setText("");
            } else {

                if (title != null && !title.isEmpty()) {

                    mMessageText.setText(title);
                } else {

                    if (mMessage.getThumbnailUrl() != null) {

                        if (mMessage.getAudioUrl() != null) {

                            mMessageText.setText(R.string.context_photo_voice_hint);
                        } else {

                            mMessageText.setText(R.string.context_photo_hint);
                        }
                    } else {

                        if (mMessage.getAudioUrl() != null) {

                            mMessageText.setText(R.string.context_voice_hint);
                        }
                    }

                }
            }


            mContextLayout.setVisibility(View.VISIBLE);
            mMessageText.setVisibility(View.VISIBLE);
            // Removes any click listener set elsewhere, so tapping the header text does nothing.
            mMessageText.setOnClickListener(null);
        }
    }

    /**
     * Always shows the fixed comment-hint string resource and makes the header visible. The hint
     * is made non-clickable.
     */
    public void setContextCommentHint(String title) {
        if (mContextLayout != null && mMessageCommentHintText != null) {

            mMessageCommentHintText.setText(R.string.context_comment_hint);
            mContextLayout.setVisibility(View.VISIBLE);
            mMessageCommentHintText.setVisibility(View.VISIBLE);
            mMessageCommentHintText.setOnClickListener(null);
        }
    }

    @Override
    public void onSetupDone(LenaSendFragment fragment, String textHint, Object data) {

    }

    @Override
    public void onStartDone(LenaSendFragment fragment, String textHint, Object data) {

    }


    @Override
    public void onRecordDone(LenaSendFragment fragment, String textHint, Uri sendUri) {

    }

    @Override
    public void onRecordCancelled(LenaSendFragment fragment, String textHint, String audioPath) {

    }

    @Override
    public void onRecordMode(LenaSendFragment fragment, String textHint, String audioPath) {

    }


    public void initializeBottomBar() {

    }

    /**
     * Needs a non-null audioUrl and a bound message with its own audio url. Note that the player
     * is set up with the message's url, not with the argument. mPhotoPlayProgressBar and
     * mPhotoPlayInfiniteProgressBar must already be bound, because they are hidden here without
     * null checks.
     */
    public void setContextAudio(String audioUrl) {
        if (audioUrl != null && mMessage != null && (mMessage.getAudioUrl() != null)) {

            mPhotoPlayProgressBar.setVisibility(View.GONE);
            mPhotoPlayInfiniteProgressBar.setVisibility(View.GONE);

            // Of all the player callbacks, only a setup failure is acted on. The rest are no-ops.
            StartableListener myStartableListener = new StartableListener() {
                @Override
                public void onSetupStarted(Startable startable, Object data) {

                }

                @Override
                public void onSetupCompleted(Startable startable, Object data, int duration) {


                }

                @Override
                public void onSetupFailed(Startable startable, Object data, String errorMessage) {

                    // The error is shown only when the click listener is a BaseCompatActivity,
                    // since the snackbar helper lives there. A null error message shows nothing.
                    if (errorMessage != null && mListener instanceof BaseCompatActivity) {

                        // Both branches end up showing the generic audio-play error string: it is
                        // passed on unchanged when it already matches (ignoring case), and
                        // substituted otherwise.
                        if (errorMessage.equalsIgnoreCase(ResourceUtils.getString(R.string.error_play_audio))) {

                            ((BaseCompatActivity) mListener).showSnackErrorMessage(errorMessage);
                        } else {

                            ((BaseCompatActivity) mListener).showSnackErrorMessage(ResourceUtils.getString(R.string.error_play_audio));
                        }
                    }
                }

                @Override
                public void onTeardown(Startable startable, Object data) {

                }

                @Override
                public void onStart(Startable startable, Object data) {

                }

                @Override
                public void onPause(Startable startable, Object data) {

                }

                @Override
                public void onStop(Startable startable, Object data) {

                }

                @Override
                public void onStartCompleted(Startable startable, Object data) {

                }

                @Override
                public void onStartFailed(Startable startable, Object data, String errorMessage) {

                }
            };


            if (mMessage.getAudioUrl() != null) {

                // setupFilePlayer wires mLenaPlayer to the photo player widgets. When it returns
                // true, the play FAB, both progress bars and the context header are shown.
                if (setupFilePlayer(mLenaPlayer, mLenaPhotoPlayerFab, mPhotoPlayerFab, mPhotoPlayInfiniteProgressBar, mPhotoPlayProgressBar,
                        mMessage.getAudioUrl(), myStartableListener, null, null, null)) {

                    if (mLenaPhotoPlayerFab != null) {

                        mLenaPhotoPlayerFab.setVisibility(View.VISIBLE);
                    }

                    if (mPhotoPlayerFab != null) {

                        mPhotoPlayerFab.show();
                    }

                    if (mPhotoPlayInfiniteProgressBar != null) {

                        mPhotoPlayInfiniteProgressBar.setVisibility(View.VISIBLE);
                    }

                    if (mPhotoPlayProgressBar != null) {

                        mPhotoPlayProgressBar.setVisibility(View.VISIBLE);
                    }


                    if (mContextLayout != null) {

                        mContextLayout.setVisibility(View.VISIBLE);
                    }
                } else {

                    // When setup reports failure, the photo player layout, FAB and both progress
                    // bars are hidden, and the header visibility is left unchanged.
                    if (mLenaPhotoPlayerFab != null) {

                        mLenaPhotoPlayerFab.setVisibility(View.GONE);
                    }

                    if (mPhotoPlayerFab != null) {

                        mPhotoPlayerFab.hide();
                    }

                    if (mPhotoPlayInfiniteProgressBar != null) {

                        mPhotoPlayInfiniteProgressBar.setVisibility(View.GONE);
                    }

                    if (mPhotoPlayProgressBar != null) {

                        mPhotoPlayProgressBar.setVisibility(View.GONE);
                    }
                }

            }
        } else {

            // Without an audio url on both the argument and the message, only the photo player
            // layout is hidden.
            if (mLenaPhotoPlayerFab != null) {

                mLenaPhotoPlayerFab.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Configures navigation, the click handler and the menu contents from mInputMode, which must
     * be non-null. The menu is cleared and inflated again on each call, so repeated calls do not
     * duplicate items. Item visibility depends on whether the bound message's uid equals the
     * signed-in user's id, compared case-insensitively.
     */
    @Override
    public void setupToolbar(Toolbar myToolBar) {
        if (myToolBar == null) {
            return;
        }

        // Feed mode has no back arrow. Every other mode shows one that calls the activity's
        // onBackPressed.
        if (mInputMode.equalsIgnoreCase("feed")) {

            //hide navigation button
            myToolBar.setNavigationIcon(null);
            myToolBar.setNavigationOnClickListener(null);
        } else {

            //show navigation button
            myToolBar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);

            myToolBar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActivity.onBackPressed();
                }
            });
        }

        // Forwards delete, voice, call, video-call and chat taps to mListener, using the message
        // key when a message is bound and otherwise the person's uid. Nothing is forwarded without
        // a person. Search and done are consumed with no action, and unknown ids return false so
        // other handlers can see them.
        myToolBar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    // Search and done fall through to the break and then to the final return true,
                    // so the menu treats them as handled.
                    case R.id.action_search:
                    case R.id.action_done: {
                    }
                    break;

                    case R.id.action_delete: {

                        if (mListener != null && (mLenaPerson != null)) {

                            mListener.onMessageDelete(mLenaPerson, mMessage != null ? mMessage.getKey() : mLenaPerson.getUid(), mMessage);
                        }
                    }
                    return true;

                    case R.id.action_voice: {

                        if (mListener != null && (mLenaPerson != null)) {

                            mListener.onMessageAuthorAudioChat(mLenaPerson, mMessage != null ? mMessage.getKey() : mLenaPerson.getUid(), mMessage);
                        }
                    }
                    return true;

                    case R.id.action_call: {

                        if (mListener != null && (mLenaPerson != null)) {

                            mListener.onMessageAuthorCall(mLenaPerson, mMessage != null ? mMessage.getKey() : mLenaPerson.getUid(), mMessage);
                        }
                    }
                    return true;

                    case R.id.action_video_call: {
                        if (mListener != null && (mLenaPerson != null)) {

                            mListener.onMessageAuthorVideoCall(mLenaPerson, mMessage != null ? mMessage.getKey() : mLenaPerson.getUid(), mMessage);
                        }
                    }
                    return true;

                    case R.id.action_chat: {

                        if (mListener != null && (mLenaPerson != null)) {

                            mListener.onMessageAuthorChat(mLenaPerson, mMessage != null ? mMessage.getKey() : mLenaPerson.getUid(), mMessage);
                        }

                    }
                    return true;

                    // Returning false lets the host activity or another listener handle ids this
                    // switch does not know.
                    default:
                        return false;
                }
                return true;
            }
        });

        // The menu is rebuilt from scratch. Any items removed or cleared earlier, for example by
        // setAuthorName, come back here.
        if (myToolBar.getMenu() != null) {
            myToolBar.getMenu().clear();

            // Feed mode uses the message toolbar menu. Delete is visible only for the user's own
            // message, call and video call only for others, and the chat item is titled notebook
            // for the own message.
            if (mInputMode.equalsIgnoreCase("feed")) {

                myToolBar.inflateMenu(R.menu.menu_message_toolbar);


                // On the people-details and comments screens the alert item is hidden. In comment
                // and nodeUsers modes it is also hidden again for every host, further down.
                if ((mActivity instanceof LenaPeopleDetailsActivity || mActivity instanceof LenaliCommentsActivity) && myToolBar.getMenu().findItem(R.id.action_alert) != null) {

                    myToolBar.getMenu().findItem(R.id.action_alert).setVisible(false);
                }


                // Ownership needs a bound message with a uid equal to the signed-in user's id. A
                // missing message or uid takes the else branch and shows the other-person items.
                if (mMessage != null && (mMessage.getUid() != null) && mMessage.getUid().equalsIgnoreCase(FirebaseUtil.getCurrentUserId())) {

                    if (myToolBar.getMenu().findItem(R.id.action_delete) != null) {

                        myToolBar.getMenu().findItem(R.id.action_delete).setVisible(true);
                    }

                    if (myToolBar.getMenu().findItem(R.id.action_call) != null) {

                        myToolBar.getMenu().findItem(R.id.action_call).setVisible(false);
                    }

                    if (myToolBar.getMenu().findItem(R.id.action_video_call) != null) {

                        myToolBar.getMenu().findItem(R.id.action_video_call).setVisible(false);
                    }

                    if (myToolBar.getMenu().findItem(R.id.action_chat) != null) {

                        myToolBar.getMenu().findItem(R.id.action_chat).setTitle(R.string.notebook);
                    }

                } else {

                    if (myToolBar.getMenu().findItem(R.id.action_delete) != null) {

                        myToolBar.getMenu().findItem(R.id.action_delete).setVisible(false);
                    }

                    if (myToolBar.getMenu().findItem(R.id.action_call) != null) {

                        myToolBar.getMenu().findItem(R.id.action_call).setVisible(true);
                    }

                    if (myToolBar.getMenu().findItem(R.id.action_video_call) != null) {

                        myToolBar.getMenu().findItem(R.id.action_video_call).setVisible(true);
                    }

                    if (myToolBar.getMenu().findItem(R.id.action_chat) != null) {

                        myToolBar.getMenu().findItem(R.id.action_chat).setTitle(R.string.content_description_chat);
                    }
                }

            } else if (mInputMode.equalsIgnoreCase("comment")) {

                // Comment mode uses the comments menu with the same own-versus-other rules for
                // call, video call and chat, but it has no delete handling and always hides the
                // alert item.
                myToolBar.inflateMenu(R.menu.menu_lenacomments_toolbar);

                if ((mActivity instanceof LenaPeopleDetailsActivity || mActivity instanceof LenaliCommentsActivity) && myToolBar.getMenu().findItem(R.id.action_alert) != null) {

                    myToolBar.getMenu().findItem(R.id.action_alert).setVisible(false);
                }


                if (mMessage != null && (mMessage.getUid() != null) && mMessage.getUid().equalsIgnoreCase(FirebaseUtil.getCurrentUserId())) {

                    if (myToolBar.getMenu().findItem(R.id.action_call) != null) {

                        myToolBar.getMenu().findItem(R.id.action_call).setVisible(false);
                    }

                    if (myToolBar.getMenu().findItem(R.id.action_video_call) != null) {

                        myToolBar.getMenu().findItem(R.id.action_video_call).setVisible(false);
                    }

                    if (myToolBar.getMenu().findItem(R.id.action_chat) != null) {

                        myToolBar.getMenu().findItem(R.id.action_chat).setTitle(R.string.notebook);
                    }

                } else {

                    if (myToolBar.getMenu().findItem(R.id.action_call) != null) {

                        myToolBar.getMenu().findItem(R.id.action_call).setVisible(true);
                    }

                    if (myToolBar.getMenu().findItem(R.id.action_video_call) != null) {

                        myToolBar.getMenu().findItem(R.id.action_video_call).setVisible(true);
                    }

                    if (myToolBar.getMenu().findItem(R.id.action_chat) != null) {

                        myToolBar.getMenu().findItem(R.id.action_chat).setTitle(R.string.content_description_chat);
                    }
                }

                if (myToolBar.getMenu().findItem(R.id.action_alert) != null) {

                    myToolBar.getMenu().findItem(R.id.action_alert).setVisible(false);
                }
            } else if (mInputMode.equalsIgnoreCase("nodeUsers")) {

                // nodeUsers mode behaves exactly like comment mode: the same menu, the same
                // own-versus-other rules, and the alert item always hidden.
                myToolBar.inflateMenu(R.menu.menu_lenacomments_toolbar);


                if ((mActivity instanceof LenaPeopleDetailsActivity || mActivity instanceof LenaliCommentsActivity) && myToolBar.getMenu().findItem(R.id.action_alert) != null) {

                    myToolBar.getMenu().findItem(R.id.action_alert).setVisible(false);
                }


                if (mMessage != null && (mMessage.getUid() != null) && mMessage.getUid().equalsIgnoreCase(FirebaseUtil.getCurrentUserId())) {

                    if (myToolBar.getMenu().findItem(R.id.action_call) != null) {

                        myToolBar.getMenu().findItem(R.id.action_call).setVisible(false);
                    }

                    if (myToolBar.getMenu().findItem(R.id.action_video_call) != null) {

                        myToolBar.getMenu().findItem(R.id.action_video_call).setVisible(false);
                    }

                    if (myToolBar.getMenu().findItem(R.id.action_chat) != null) {

                        myToolBar.getMenu().findItem(R.id.action_chat).setTitle(R.string.notebook);
                    }
                } else {

                    if (myToolBar.getMenu().findItem(R.id.action_call) != null) {

                        myToolBar.getMenu().findItem(R.id.action_call).setVisible(true);
                    }

                    if (myToolBar.getMenu().findItem(R.id.action_video_call) != null) {

                        myToolBar.getMenu().findItem(R.id.action_video_call).setVisible(true);
                    }

                    if (myToolBar.getMenu().findItem(R.id.action_chat) != null) {

                        myToolBar.getMenu().findItem(R.id.action_chat).setTitle(R.string.content_description_chat);
                    }
                }

                if (myToolBar.getMenu().findItem(R.id.action_alert) != null) {

                    myToolBar.getMenu().findItem(R.id.action_alert).setVisible(false);
                }
            } else {

                // Any other mode, chat included, uses the people-comments menu. The alert item is
                // hidden only on the people-details and comments screens, and the own-versus-other
                // rules for call, video call and chat still apply.
                myToolBar.inflateMenu(R.menu.menu_lenacomments_people_toolbar);

                if ((mActivity instanceof LenaPeopleDetailsActivity || mActivity instanceof LenaliCommentsActivity) && myToolBar.getMenu().findItem(R.id.action_alert) != null) {

                    myToolBar.getMenu().findItem(R.id.action_alert).setVisible(false);
                }


                if (mMessage != null && (mMessage.getUid() != null) && mMessage.getUid().equalsIgnoreCase(FirebaseUtil.getCurrentUserId())) {

                    if (myToolBar.getMenu().findItem(R.id.action_call) != null) {

                        myToolBar.getMenu().findItem(R.id.action_call).setVisible(false);
                    }

                    if (myToolBar.getMenu().findItem(R.id.action_video_call) != null) {

                        myToolBar.getMenu().findItem(R.id.action_video_call).setVisible(false);
                    }

                    if (myToolBar.getMenu().findItem(R.id.action_chat) != null) {

                        myToolBar.getMenu().findItem(R.id.action_chat).setTitle(R.string.notebook);
                    }

                } else {

                    if (myToolBar.getMenu().findItem(R.id.action_call) != null) {

                        myToolBar.getMenu().findItem(R.id.action_call).setVisible(true);
                    }

                    if (myToolBar.getMenu().findItem(R.id.action_video_call) != null) {

                        myToolBar.getMenu().findItem(R.id.action_video_call).setVisible(true);
                    }

                    if (myToolBar.getMenu().findItem(R.id.action_chat) != null) {

                        myToolBar.getMenu().findItem(R.id.action_chat).setTitle(R.string.content_description_chat);
                    }
                }

            }

        }
    }

    /**
     * The literal title is visible only while the toolbar is collapsed, because a transparent
     * expanded title color hides it when expanded.
     */
    public void setupCollapsingToolbar(CollapsingToolbarLayout collapsingToolbar) {
        collapsingToolbar.setTitle("Comments");
        collapsingToolbar.setCollapsedTitleTextColor(Color.BLACK);
        collapsingToolbar.setExpandedTitleColor(Color.TRANSPARENT);
    }

    /**
     * Returns 0 before a layout manager is attached. Otherwise it returns the first completely
     * visible row from mLinearLayoutManager, which is -1 when no row is fully visible.
     */
    public int getRecyclerViewScrollPosition() {

        if (mRecyclerView != null && mRecyclerView.getLayoutManager() != null) {

            return mLinearLayoutManager.findFirstCompletelyVisibleItemPosition();
        } else {

            return 0;
        }
    }

    /**
     * Stops the adapter's player and then drops the adapter reference; the adapter callbacks and
     * scroll listener check that reference before touching it. It then tears down the list player
     * FAB and the shared player. Unlike stop, it leaves the author player FAB alone.
     */
    public void destroy() {
        if (mAdapter != null) {
            mAdapter.stopPlayer();
            mAdapter = null;
        }


        if (mLenaPlayerFab != null) {
            mLenaPlayerFab.teardown();
        }

        if (mLenaPlayer != null) {
            mLenaPlayer.teardown();
        }
    }

    /**
     * Releases playback but keeps mAdapter, so the list can continue after being stopped. It also
     * tears down the author player FAB, which destroy does not.
     */
    @Override
    public void stop() {
        if (mAdapter != null) {
            mAdapter.stopPlayer();
        }


        if (mLenaPlayerFab != null) {
            mLenaPlayerFab.teardown();
        }

        if (mLenaAuthorPlayerFab != null) {
            mLenaAuthorPlayerFab.teardown();
        }

        if (mLenaPlayer != null) {
            mLenaPlayer.teardown();
        }
    }
}

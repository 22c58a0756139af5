/*
 * Binds a chat screen's header, context area and message list to views found in the hosting
 * Activity and in mRootView. Taps on the header's social icons and toolbar call actions go to the
 * Activity, which must implement the message click listener. The expected order is: construct, set
 * the configuration fields (mRootView, showSendBar, mScrollDirection, mContextKey,
 * mSavedInstanceState and the others), call setupUI to find views and configure the
 * LinearLayoutManager, then setupAdapter to attach the paginated Firebase adapter. After that,
 * adapter events toggle the progress, empty, error and new-item views, and scroll events hide or
 * show the floating send bar and fab. saveInstanceState and setupUI carry the first fully visible
 * position through a Bundle, and stop and destroy tear down playback.
 */
package ml.lenali.kunko.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.database.DatabaseError;

import ml.lenali.kunko.BaseCompatActivity;
import ml.lenali.kunko.FirebaseUtil;
import ml.lenali.kunko.GlideUtil;
import ml.lenali.kunko.LenaContactsManager;
import ml.lenali.kunko.LenaPeopleDetailsActivity;
import ml.lenali.kunko.LenaSendFragment;
import ml.lenali.kunko.LenaliActivity;
import ml.lenali.kunko.LenaliApplication;
import ml.lenali.kunko.MyFullScreenActivity;
import ml.lenali.kunko.R;
import ml.lenali.kunko.core.utils.ActivityLifecycle;
import ml.lenali.kunko.core.utils.ResourceUtils;
import ml.lenali.kunko.services.CallService;
import ml.lenali.kunko.user.LenaliUserPreference;
import ml.lenali.lenaplayer.LenaPlayerFab;
import ml.lenali.lenaplayer.Startable;
import ml.lenali.lenaplayer.StartableListener;

/**
 * Reuses the per-message holder's binding code for the screen header rather than for a list row.
 * The superclass receives a detached empty View, so every field here is found through mActivity or
 * mRootView instead of through the item view.
 */
public class LenaChatListViewHolder extends LenaMessageViewHolder implements LenaSendFragment.LenaInputFragmentListener {
    public static final String TAG = "LenaChatListViewHolder";

    /**
     * Host screen used for view lookups, the toolbar, the soft-input mode and back navigation.
     * setupUI returns at once when it is null.
     */
    public Activity mActivity;

    /**
     * Area that shows the context photo, name, hint and audio player. setupUI shows it only when
     * mContextKey is non-null, and the setContext methods show it again when they bind content.
     */
    protected View mContextLayout;
    public CardView mNewItemUpCard;
    public CardView mNewItemDownCard;
    public AppCompatTextView mNewItemText;
    public RecyclerView mRecyclerView;
    public AppCompatTextView mNoItemView;
    /**
     * Container of the list, the new-item cards, the bottom bar and the progress and error views.
     * It must be assigned before setupUI, which calls findViewById on it without a null check.
     */
    public View mRootView;

    public ProgressBar mMainProgressBar;
    public LinearLayout mMainErrorLayout;
    public Button mMainButtonRetry;
    public TextView mMainTextErrorView;
    public int mMaxMessageInputRecTime;
    public int mMaxMessageLength;
    /**
     * Together with showSendBar, makes the bottom bar hide while scrolling down and reappear when
     * scrolling up; see onScrolledBottomBarHandler.
     */
    public boolean showSendBar;
    public boolean floatSendBar;
    public View mBottomBar;
    public LenaSendFragment mLenaSendFragment;
    public String mInputMode;
    public String mRootNode;
    public String mUseKey;
    /**
     * Non-null means this screen has a context, so setupUI makes mContextLayout visible; null
     * hides it.
     */
    public String mContextKey;
    public String mUserId;
    public String mUsername;
    /**
     * When equal to "bottom-top" (any case), the list is laid out reversed and the up card
     * announces new items; any other value, including null, uses the down card.
     */
    public String mScrollDirection;
    /**
     * Both this and floatFab must be true before scrolling changes the fab's visibility.
     */
    public boolean showFab;
    public boolean floatFab;
    public LenaliUserPreference mLenaliUserPreference;
    public String query;
    public FloatingActionButton mFab;
    public Bundle mSavedInstanceState;
    /**
     * Position restored from mSavedInstanceState in setupUI. It defaults to 0, the first adapter
     * position.
     */
    public int mRecyclerViewPosition = 0;
    public LinearLayoutManager mLinearLayoutManager;
    /**
     * Bundle key that saveInstanceState writes and setupUI reads; both sides must use this same
     * key.
     */
    public static final String KEY_LAYOUT_POSITION = "layoutPosition";
    /**
     * Paginated list source. destroy sets it to null, and after that the change listener and data
     * observer below stop acting because they check it first.
     */
    public FirebasePaginationAdapter<Object, LenaMessageViewHolder> mAdapter;
    public LinearLayout mFooterLayout;
    public AppCompatTextView mMessageCommentHintText;
    public View mMessageLayout;
    /**
     * Set to true once a toolbar call, video call or GPS call has been passed to mListener.
     */
    public boolean mIsActionOccurred;
    public ImageView mFollowView;
    public ProgressBar mProgressBar;

    /**
     * The activity must implement LenaPersonViewHolder.MessageClickListener; otherwise the cast
     * below throws ClassCastException while the holder is being constructed.
     */
    public LenaChatListViewHolder(Activity activity) {
        // The super constructor needs a View, so a new empty one is made; it is never attached to
        // a window here.
        super(new View(activity));
        mActivity = activity;
        mListener = (LenaPersonViewHolder.MessageClickListener) activity;
        mIsActionOccurred = false;
    }

    /**
     * Stores the first completely visible item position as a boxed Integer, which setupUI later
     * reads back from mSavedInstanceState. LinearLayoutManager reports -1 when no item is fully
     * visible, so the saved value can be -1.
     */
    public Bundle saveInstanceState(Bundle outState) {
        outState.putSerializable(KEY_LAYOUT_POSITION, getRecyclerViewScrollPosition());
        return outState;
    }

    /**
     * Finds views in two places. Header and context views come from mActivity and may be null, so
     * each one used later is null-checked. List-area views come from mRootView. mRootView,
     * showSendBar, mContextKey, mScrollDirection and mSavedInstanceState must all be set before
     * this runs.
     */
    @Override
    public void setupUI() {
        if (mActivity == null) return;

        mIconView = mActivity.findViewById(R.id.message_author_icon);
        mFollowView = mActivity.findViewById(R.id.author_follow_icon);
        mAuthorText = mActivity.findViewById(R.id.message_author_name);
        mAuthorDetailText = (mActivity.findViewById(R.id.message_author_detail));
        mAuthorTextLayout = (mActivity.findViewById(R.id.message_author_layout));
        mAuthorAudioIcon = (mActivity.findViewById(R.id.message_author_audio_icon));
        mLenaAuthorPlayerFab = (mActivity.findViewById(R.id.author_player_fab_layout));
        // The author, photo and audio player layouts each contain children with the same ids
        // (play_fab and the two progress bars). Each set is looked up inside its own layout so the
        // three players do not share views.
        if (mLenaAuthorPlayerFab != null) {
            mAuthorPlayerFab = mLenaAuthorPlayerFab.findViewById(R.id.play_fab);
            mAuthorPlayInfiniteProgressBar = mLenaAuthorPlayerFab.findViewById(R.id.play_infinite_progress);
            mAuthorPlayProgressBar = mLenaAuthorPlayerFab.findViewById(R.id.play_progress);
        }
        mMessagePhotoView = mActivity.findViewById(R.id.message_photo);
        mPhotoLayout = (mActivity.findViewById(R.id.photo_view));
        mPhotoProgressBar = (mActivity.findViewById(R.id.photo_progress_infinite));
        mMessageText = (mActivity.findViewById(R.id.message_text));
        mMessageLayout = (mActivity.findViewById(R.id.message_layout));
        mMessageCommentHintText = (mActivity.findViewById(R.id.message_comment_hint));

        mAudioLayout = (mActivity.findViewById(R.id.audio_view));
        mLenaPhotoPlayerFab = (mActivity.findViewById(R.id.photo_player_fab_layout));
        if (mLenaPhotoPlayerFab != null) {
            mPhotoPlayerFab = mLenaPhotoPlayerFab.findViewById(R.id.play_fab);
            mPhotoPlayInfiniteProgressBar = mLenaPhotoPlayerFab.findViewById(R.id.play_infinite_progress);
            mPhotoPlayProgressBar = mLenaPhotoPlayerFab.findViewById(R.id.play_progress);
        }
        mLenaAudioPlayerFab = (mActivity.findViewById(R.id.player_fab_layout));
        if (mLenaAudioPlayerFab != null) {
            mAudioPlayerFab = mLenaAudioPlayerFab.findViewById(R.id.play_fab);
            mAudioPlayInfiniteProgressBar = mLenaAudioPlayerFab.findViewById(R.id.play_infinite_progress);
            mAudioPlayProgressBar = mLenaAudioPlayerFab.findViewById(R.id.play_progress);
        }
        mAudioPlayTimerText = (mActivity.findViewById(R.id.play_timer_text));
        mAudioPlayDurationText = (mActivity.findViewById(R.id.play_duration_text));
        mTextLayout = (mActivity.findViewById(R.id.text_view));
        mTimestampText = (mActivity.findViewById(R.id.message_timestamp));
        mNumLikesText = (mActivity.findViewById(R.id.message_like_text));
        mNumCommentsText = (mActivity.findViewById(R.id.message_comment_text));
        mNumSharesText = (mActivity.findViewById(R.id.message_share_text));
        mNumViewedText = (mActivity.findViewById(R.id.message_viewed_text));
        mSocialBar = (mActivity.findViewById(R.id.social_bar));

        mAuthorToolbar = mActivity.findViewById(R.id.author_toolbar);
        // LenaPeopleDetailsActivity keeps its own author toolbar behaviour, so the back arrow and
        // call menu are installed only for other activities.
        if (mAuthorToolbar != null && !(mActivity instanceof LenaPeopleDetailsActivity)) {
            setupToolbar(mAuthorToolbar);
        }
        // Each social icon reports the bound person and a key to mListener. The key is the message
        // key when a message is bound, otherwise the person's uid. With mMessage null, the
        // handlers read mLenaPerson.getUid(), so a person must be bound before the icon is tapped.
        mLikeIcon = mActivity.findViewById(R.id.message_like_icon);
        if (mLikeIcon != null) {
            mLikeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mListener.onMessageLike(mLenaPerson, mMessage != null ? mMessage.getKey() : mLenaPerson.getUid());
                }
            });
        }
        mCommentIcon = mActivity.findViewById(R.id.message_comment_icon);
        if (mCommentIcon != null) {
            mCommentIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mListener.onMessageComment(mLenaPerson, mMessage != null ? mMessage.getKey() : mLenaPerson.getUid(), mMessage);
                }
            });
        }
        mAudioCommentIcon = mActivity.findViewById(R.id.message_audio_comment_icon);
        if (mAudioCommentIcon != null) {
            mAudioCommentIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mListener.onMessageAudioComment(mLenaPerson, mMessage != null ? mMessage.getKey() : mLenaPerson.getUid(), mMessage);
                }
            });
        }
        mShareIcon = mActivity.findViewById(R.id.message_share_icon);
        if (mShareIcon != null) {
            mShareIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mListener.onMessageShare(mLenaPerson, mMessage != null ? mMessage.getKey() : mLenaPerson.getUid(), mMessage);
                }
            });
        }
        mViewedIcon = mActivity.findViewById(R.id.message_viewed_icon);
        if (mViewedIcon != null) {
            mViewedIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mListener.onMessageViewed(mLenaPerson, mMessage != null ? mMessage.getKey() : mLenaPerson.getUid(), mMessage);
                }
            });
        }

        // Preferences come from a shared instance and are fetched on every setupUI call.
        mLenaliUserPreference = LenaliUserPreference.getInstance();

        mNewItemUpCard = (mRootView.findViewById(R.id.new_item_up_card));
        mNewItemDownCard = (mRootView.findViewById(R.id.new_item_down_card));
        mNewItemText = (mRootView.findViewById(R.id.new_item_text));
        mRecyclerView = mRootView.findViewById(R.id.messages_recycler_view);
        mNoItemView = mRootView.findViewById(R.id.no_items);

        // Visibility is set once from showSendBar. When floatSendBar is also true,
        // onScrolledBottomBarHandler later toggles it as the list moves.
        mBottomBar = mRootView.findViewById(R.id.bottom_bar);
        if (mBottomBar != null) {
            mBottomBar.setVisibility(showSendBar ? View.VISIBLE : View.GONE);
        }

        mMainProgressBar = (mRootView.findViewById(R.id.main_progress));
        mMainErrorLayout = (mRootView.findViewById(R.id.error_layout));
        mMainButtonRetry = (mRootView.findViewById(R.id.error_btn_retry));
        mMainTextErrorView = (mRootView.findViewById(R.id.error_txt_cause));
        mContextLayout = (mActivity.findViewById(R.id.context_layout));
        if (mContextKey != null) {
            if (mContextLayout != null) mContextLayout.setVisibility(View.VISIBLE);
        } else {
            if (mContextLayout != null) mContextLayout.setVisibility(View.GONE);
        }
        mFab = mActivity.findViewById(R.id.fab);
        mFooterLayout = mActivity.findViewById(R.id.footerAd);

        // The toolbar becomes the action bar only when the host is an AppCompatActivity;
        // setSupportActionBar is not available on a plain Activity.
        Toolbar toolbar = mActivity.findViewById(R.id.toolbar);
        if (toolbar != null) {
            if (mActivity instanceof AppCompatActivity) {
                ((AppCompatActivity) mActivity).setSupportActionBar(toolbar);
            }
        }

        // Keeps the soft keyboard hidden when the screen opens, even though the send fragment may
        // hold a text field.
        mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // setStackFromEnd(true) fills the view from the end. With a short list the items sit at
        // the bottom, next to the input bar. Adding reverse layout for "bottom-top" puts adapter
        // position 0 at the bottom, so the newest end is shown first.
        mLinearLayoutManager = new LinearLayoutManager(mActivity);
        mLinearLayoutManager.setStackFromEnd(true);
        if (mScrollDirection != null && mScrollDirection.equalsIgnoreCase("bottom-top")) {
            mLinearLayoutManager.setReverseLayout(true);
        }
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        // mRecyclerView must exist in mRootView at this point; setLayoutManager on a missing list
        // would throw. On a restore, the position written by saveInstanceState is unboxed from the
        // Bundle and scrolled to.
        if (mSavedInstanceState != null) {
            // The cast assumes the Bundle came from saveInstanceState. If the key is missing,
            // getSerializable returns null and unboxing it throws NullPointerException.
            mRecyclerViewPosition = (Integer) mSavedInstanceState.getSerializable(KEY_LAYOUT_POSITION);
            mRecyclerView.scrollToPosition(mRecyclerViewPosition);
        }
    }

    /**
     * Call after setupUI, because it relies on mLinearLayoutManager, the cards and the progress
     * bar found there. Nothing is wired when the adapter, the empty view or the list is null.
     * mMainProgressBar is used before any null check, so the layout must provide it.
     */
    public void setupAdapter(FirebasePaginationAdapter<Object, LenaMessageViewHolder> adapter) {
        this.mAdapter = adapter;

        if (mAdapter != null && mNoItemView != null && mRecyclerView != null) {
            // Until the first onDataChanged or onError, only the spinner is visible; the list and
            // the empty view both stay hidden.
            mMainProgressBar.setVisibility(View.VISIBLE);
            mNoItemView.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.GONE);

            mAdapter.setLenaChangeEventListener(new LenaChangeEventListener() {
                @Override
                public void onDataChanged() {
                    // Each callback re-checks the fields, because destroy may have cleared
                    // mAdapter before Firebase delivers the event.
                    if (mAdapter != null && mNoItemView != null && mRecyclerView != null &&
                            mMainProgressBar != null) {
                        mMainProgressBar.setVisibility(View.GONE);
                        if (mMainErrorLayout != null) mMainErrorLayout.setVisibility(View.GONE);

                        // With items, the list is shown. With zero items, the "no items" view
                        // replaces it. The error layout is hidden in both cases, so a retry that
                        // succeeds clears an earlier error.
                        if (mAdapter.getItemCount() > 0) {
                            mNoItemView.setVisibility(View.GONE);
                            mRecyclerView.setVisibility(View.VISIBLE);
                        } else {
                            mNoItemView.setVisibility(View.VISIBLE);
                            mRecyclerView.setVisibility(View.GONE);
                        }
                    }
                }

                @Override
                public void onError(DatabaseError databaseError) {
                    if (mAdapter != null && mNoItemView != null && mRecyclerView != null &&
                            mMainProgressBar != null) {
                        mMainProgressBar.setVisibility(View.GONE);

                        // An error hides data only when nothing has loaded. Items already in the
                        // adapter stay visible, and the error text is not shown.
                        if (mAdapter.getItemCount() > 0) {
                            mNoItemView.setVisibility(View.GONE);
                            mRecyclerView.setVisibility(View.VISIBLE);
                        } else {
                            // With an error layout present, the empty view is hidden and the error
                            // layout shows the Firebase message. Without one, the plain "no items"
                            // view is the only sign of the failure.
                            mNoItemView.setVisibility(mMainErrorLayout != null ? View.GONE : View.VISIBLE);
                            mRecyclerView.setVisibility(View.GONE);
                            if (mMainErrorLayout != null) mMainErrorLayout.setVisibility(View.VISIBLE);
                            if (mMainTextErrorView != null && databaseError != null)
                                mMainTextErrorView.setText(databaseError.getMessage());
                        }
                    }
                }
            });

            // Watches insertions to decide between following new messages and showing a "new item"
            // card. onChanged and onItemRangeRemoved only call the base methods.
            mAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                }

                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    super.onItemRangeInserted(positionStart, itemCount);
                    // The branches below call setVisibility on mNewItemUpCard or mNewItemDownCard
                    // without a null check, so the layout must contain both cards.
                    if (mAdapter != null && mNoItemView != null && mRecyclerView != null) {
                        int friendlyMessageCount = mAdapter.getItemCount();
                        int lastVisiblePosition = mLinearLayoutManager.findLastCompletelyVisibleItemPosition();

                        // Follows the new item only when nothing is fully laid out yet (-1), or
                        // when the insert is at the end and the user was looking at the item just
                        // before it. Example: 9 items with the last one (position 8) fully
                        // visible, and 1 item inserted at position 9. The count becomes 10, 9 >=
                        // 10 - 1 and 8 == 9 - 1, so the list scrolls to 9 and the card is hidden.
                        if (lastVisiblePosition == -1 ||
                                (positionStart >= friendlyMessageCount - 1 && lastVisiblePosition == (positionStart - 1))) {
                            mRecyclerView.scrollToPosition(positionStart);
                            if (mScrollDirection != null && mScrollDirection.equalsIgnoreCase("bottom-top")) {
                                mNewItemUpCard.setVisibility(View.GONE);
                            } else {
                                mNewItemDownCard.setVisibility(View.GONE);
                            }
                        } else {
                            // The user is reading earlier items, so the list does not move and a
                            // card tells them something arrived. Example: last fully visible item
                            // is 4 and an item is inserted at 9; the card for the current scroll
                            // direction is shown. With only one item in total, no card is shown.
                            if (mAdapter.getItemCount() > 1) {
                                if (mScrollDirection != null && mScrollDirection.equalsIgnoreCase("bottom-top")) {
                                    mNewItemUpCard.setVisibility(View.VISIBLE);
                                } else {
                                    mNewItemDownCard.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                }

                @Override
                public void onItemRangeRemoved(int positionStart, int itemCount) {
                    super.onItemRangeRemoved(positionStart, itemCount);
                }
            });

            // Setting the adapter after both listeners are registered means the first load already
            // reaches them.
            if (mRecyclerView != null) {
                mRecyclerView.setAdapter(mAdapter);
                if (mLinearLayoutManager != null && mNewItemUpCard != null && mNewItemDownCard != null) {
                    // Registered only when both cards and the layout manager exist, because the
                    // callback updates the cards directly.
                    mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                            super.onScrolled(recyclerView, dx, dy);

                            onScrolledBottomBarHandler(recyclerView, dx, dy);

                            // Once the last item is fully on screen, the user has caught up and
                            // the card is dismissed. Example: 10 items and last fully visible
                            // position 9; 9 >= 9, so the card for the current direction is hidden.
                            // A value of -1 also dismisses it.
                            int friendlyMessageCount = mAdapter.getItemCount();
                            int lastVisiblePosition =
                                    mLinearLayoutManager.findLastCompletelyVisibleItemPosition();
                            if (lastVisiblePosition == -1 ||
                                    (lastVisiblePosition >= friendlyMessageCount - 1)) {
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
    }

    /**
     * Called on every scroll step with the vertical delta dy: positive when content moves up
     * (scrolling toward later items), zero or negative otherwise. Send bar and fab are handled
     * independently, and each is touched only when both of its show and float flags are true.
     */
    protected void onScrolledBottomBarHandler(RecyclerView recyclerView, int dx, int dy) {
        if (showSendBar && floatSendBar) {
            if (mLenaSendFragment != null && mBottomBar != null) {
                // Scrolling toward later items hides the send fragment and the bar together so
                // neither is left half visible.
                if (dy > 0) {
                    mLenaSendFragment.setVisibility(View.GONE);
                    mBottomBar.setVisibility(View.GONE);
                } else {
                    // On a LenaliActivity the bar returns only while tab 0 is selected; on any
                    // other tab it stays hidden. Any other host activity always gets it back.
                    if (mActivity instanceof LenaliActivity &&
                            ((LenaliActivity) mActivity).getSelectedTabPosition() != 0) {
                        mLenaSendFragment.setVisibility(View.GONE);
                        mBottomBar.setVisibility(View.GONE);
                    } else {
                        mLenaSendFragment.setVisibility(View.VISIBLE);
                        mBottomBar.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        if (showFab && floatFab) {
            if (mFab != null) {
                // A positive dy hides the fab. Otherwise the fab shows only when the host is a
                // LenaliActivity with a tab other than 0 selected; on tab 0 or in any other
                // activity it stays hidden.
                if (dy > 0) {
                    mFab.hide();
                } else {
                    if (mActivity instanceof LenaliActivity &&
                            ((LenaliActivity) mActivity).getSelectedTabPosition() != 0) {
                        mFab.show();
                    } else {
                        mFab.hide();
                    }
                }
            }
        }
    }

    /**
     * Returns true when this override handled the name. If the bound person is the signed-in user
     * (uids compared ignoring case), the header shows the notebook title and detail strings with
     * no call actions, and super is skipped. mAuthorToolbar, mAuthorText, mAuthorDetailText and
     * mAuthorAudioIcon must then be present.
     */
    @Override
    public boolean setAuthorName(String name) {
        if (mLenaPerson != null && mLenaPerson.getUid() != null &&
                FirebaseUtil.getCurrentUserId() != null &&
                mLenaPerson.getUid().equalsIgnoreCase(FirebaseUtil.getCurrentUserId())) {
            if (mAuthorToolbar.getMenu().findItem(R.id.action_call) != null) {
                mAuthorToolbar.getMenu().removeItem(R.id.action_call);
            }
            if (mAuthorToolbar.getMenu().findItem(R.id.action_video_call) != null) {
                mAuthorToolbar.getMenu().removeItem(R.id.action_video_call);
            }
            if (mAuthorToolbar.getMenu().findItem(R.id.action_gps_call) != null) {
                mAuthorToolbar.getMenu().removeItem(R.id.action_gps_call);
            }
            mAuthorText.setText(ResourceUtils.getString(R.string.notebook));
            mAuthorDetailText.setText(ResourceUtils.getString(R.string.notebook_detail));
            // Clearing the whole menu after removing the three call items also drops every other
            // entry, so one's own notebook has no toolbar actions.
            mAuthorToolbar.getMenu().clear();
            mAuthorAudioIcon.setVisibility(View.GONE);
            mAuthorText.setVisibility(View.VISIBLE);
            return true;
        }

        return super.setAuthorName(name);
    }

    /**
     * Same own-user check and notebook header as setAuthorName. Either override alone is enough to
     * turn the header into the notebook view, whichever the superclass calls first.
     */
    @Override
    public boolean setAuthorDetail(String city, String profession) {
        if (mLenaPerson != null && mLenaPerson.getUid() != null &&
                FirebaseUtil.getCurrentUserId() != null &&
                mLenaPerson.getUid().equalsIgnoreCase(FirebaseUtil.getCurrentUserId())) {
            if (mAuthorToolbar.getMenu().findItem(R.id.action_call) != null) {
                mAuthorToolbar.getMenu().removeItem(R.id.action_call);
            }
            if (mAuthorToolbar.getMenu().findItem(R.id.action_video_call) != null) {
                mAuthorToolbar.getMenu().removeItem(R.id.action_video_call);
            }
            if (mAuthorToolbar.getMenu().findItem(R.id.action_gps_call) != null) {
                mAuthorToolbar.getMenu().removeItem(R.id.action_gps_call);
            }
            mAuthorText.setText(ResourceUtils.getString(R.string.notebook));
            mAuthorDetailText.setText(ResourceUtils.getString(R.string.notebook_detail));
            mAuthorToolbar.getMenu().clear();
            mAuthorAudioIcon.setVisibility(View.GONE);
            mAuthorText.setVisibility(View.VISIBLE);
            return true;
        }

        return super.setAuthorDetail(city, profession);
    }

    /**
     * Returns true whenever the person's uid and the current user id are both known, even when
     * they differ. In that case only the author name view is made visible. It returns false only
     * when either id or the person is missing.
     */
    protected boolean setCurrentUserName() {
        if (mLenaPerson != null && mLenaPerson.getUid() != null &&
                FirebaseUtil.getCurrentUserId() != null) {
            // Only for one's own notebook are the call items removed, the title and detail
            // replaced and the menu cleared.
            if (mLenaPerson.getUid().equalsIgnoreCase(FirebaseUtil.getCurrentUserId())) {
                if (mAuthorToolbar.getMenu().findItem(R.id.action_call) != null) {
                    mAuthorToolbar.getMenu().removeItem(R.id.action_call);
                }
                if (mAuthorToolbar.getMenu().findItem(R.id.action_video_call) != null) {
                    mAuthorToolbar.getMenu().removeItem(R.id.action_video_call);
                }
                if (mAuthorToolbar.getMenu().findItem(R.id.action_gps_call) != null) {
                    mAuthorToolbar.getMenu().removeItem(R.id.action_gps_call);
                }
                mAuthorText.setText(ResourceUtils.getString(R.string.notebook));
                mAuthorDetailText.setText(ResourceUtils.getString(R.string.notebook_detail));
                mAuthorToolbar.getMenu().clear();
                mAuthorAudioIcon.setVisibility(View.GONE);
            }
            mAuthorText.setVisibility(View.VISIBLE);
            return true;
        }
        return false;
    }

    /**
     * Binds the context photo. A null URL, context layout or photo view hides the photo and leaves
     * the rest unchanged. Otherwise the photo is loaded as a profile icon, shown, and made to open
     * the message photo full screen when tapped.
     */
    @Override
    public void setContextIcon(String iconUrl) {
        if (iconUrl == null || mContextLayout == null || mMessagePhotoView == null) {
            if (mMessagePhotoView != null) mMessagePhotoView.setVisibility(View.GONE);
            return;
        }

        // Views whose context is not an Activity load the image directly. Views inside an Activity
        // are first checked so that nothing is loaded into a finishing screen.
        if (!(mMessagePhotoView.getContext() instanceof Activity)
                && !(mMessagePhotoView.getContext() instanceof AppCompatActivity)) {
            GlideUtil.loadProfileIcon(iconUrl, mMessagePhotoView);
            mContextLayout.setVisibility(View.VISIBLE);
            mMessagePhotoView.setVisibility(View.VISIBLE);
            mMessagePhotoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap does nothing unless a message with a photo URL is bound at tap time,
                    // not at bind time.
                    if (mMessage != null && mMessage.getPhotoUrl() != null) {
                        // If instance is destroyed then restart...
                        if (!ActivityLifecycle.getInstance().isLaunched() ||
                                !LenaliActivity.isInstantiated()) {
                            // When the main activity is not launched or has no instance, it is
                            // started from the application context. FLAG_ACTIVITY_NEW_TASK is
                            // required for startActivity from a non-Activity context, and the
                            // extra tells LenaliActivity why it was started.
                            Intent lenaliActivityIntent = new Intent(LenaliApplication.getInstance().getApplicationContext(),
                                    LenaliActivity.class);
                            lenaliActivityIntent.putExtra("request_parent", "move_to_back_requested");
                            LenaliApplication.getInstance().getApplicationContext().startActivity(lenaliActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        }

                        // The full-screen view opens only if isInstantiated reports true at this
                        // point. It is started from LenaliActivity's instance and receives the
                        // message key and photo URL as extras.
                        if (LenaliActivity.isInstantiated()) {
                            Intent fullScreenIntent =
                                    new Intent(new Intent(LenaliActivity.getInstance(), MyFullScreenActivity.class));
                            fullScreenIntent.putExtra("context_key", mMessage.getKey());
                            fullScreenIntent.putExtra("image_url", mMessage.getPhotoUrl());
                            LenaliActivity.getInstance().startActivity(fullScreenIntent);
                        }
                    }
                }
            });
        } else {
            Activity activity = (Activity) mMessagePhotoView.getContext();
            // A finishing activity gets the photo hidden rather than a Glide load tied to a screen
            // that is going away.
            if (activity == null || activity.isFinishing()) {
                if (mMessagePhotoView != null) mMessagePhotoView.setVisibility(View.GONE);
                return;
            }

            GlideUtil.loadProfileIcon(iconUrl, mMessagePhotoView);
            mContextLayout.setVisibility(View.VISIBLE);
            mMessagePhotoView.setVisibility(View.VISIBLE);
            mMessagePhotoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mMessage != null && mMessage.getPhotoUrl() != null) {
                        // If instance is destroyed then restart...
                        if (!ActivityLifecycle.getInstance().isLaunched() ||
                                !LenaliActivity.isInstantiated()) {
                            Intent lenaliActivityIntent = new Intent(LenaliApplication.getInstance().getApplicationContext(),
                                    LenaliActivity.class);
                            lenaliActivityIntent.putExtra("request_parent", "move_to_back_requested");
                            LenaliApplication.getInstance().getApplicationContext().startActivity(lenaliActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        }

                        if (LenaliActivity.isInstantiated()) {
                            Intent fullScreenIntent =
                                    new Intent(new Intent(LenaliActivity.getInstance(), MyFullScreenActivity.class));
                            fullScreenIntent.putExtra("context_key", mMessage.getKey());
                            fullScreenIntent.putExtra("image_url", mMessage.getPhotoUrl());
                            LenaliActivity.getInstance().startActivity(fullScreenIntent);
                        }
                    }
                }
            });
        }
    }

    /**
     * Shows the given text as the context name and makes the context layout visible. A null name,
     * or a missing layout or text view, leaves everything as it was.
     */
    public void setContextName(String name) {
        if (name == null || mContextLayout == null || mMessageText == null) {
            return;
        }

        mMessageText.setText(name);
        mContextLayout.setVisibility(View.VISIBLE);
        mMessageText.setVisibility(View.VISIBLE);
        // Clearing the listener means the context name does not respond to taps, whatever the
        // superclass may have attached to the same message text view.
        mMessageText.setOnClickListener(null);
    }

    /**
     * Shows the fixed context_comment_hint string resource in the hint view and makes the context
     * area visible. It returns early only when either view is missing.
     */
    public void setContextCommentHint(String name) {
        if (mContextLayout == null || mMessageCommentHintText == null) {
            return;
        }

        mMessageCommentHintText.setText(R.string.context_comment_hint);
        mContextLayout.setVisibility(View.VISIBLE);
        mMessageCommentHintText.setVisibility(View.VISIBLE);
        mMessageCommentHintText.setOnClickListener(null);
    }

    /**
     * Runs the photo player on the bound message's own audio URL. The audioUrl argument only acts
     * as a gate: when it is non-null, mMessage.getAudioUrl() is what gets played.
     */
    public void setContextAudio(String audioUrl) {
        // The player is set up only when an audio URL is passed and the message has one too. Otherwise
        // the photo player is hidden.
        if (audioUrl == null || mMessage == null || mMessage.getAudioUrl() == null) {
            if (mLenaPhotoPlayerFab != null) mLenaPhotoPlayerFab.setVisibility(View.GONE);
            return;
        }

        // Both progress bars start hidden and are shown only if setupFilePlayer succeeds.
        // mMessage holds the audio URL checked above.
        if (mPhotoPlayProgressBar != null) mPhotoPlayProgressBar.setVisibility(View.GONE);
        if (mPhotoPlayInfiniteProgressBar != null) mPhotoPlayInfiniteProgressBar.setVisibility(View.GONE);
        // Of all the callbacks, only onSetupFailed acts; the others are empty.
        StartableListener messageAudioPlayerListener =
                new StartableListener() {
                    @Override
                    public void onSetupStarted(Startable startable, Object argument) {

                    }

                    @Override
                    public void onSetupCompleted(Startable startable, Object argument, int duration) {

                    }

                    @Override
                    public void onSetupFailed(Startable startable, Object argument, String error) {
                        // The snackbar needs a BaseCompatActivity host, so errors are silently
                        // dropped for any other listener.
                        if (error != null && mListener instanceof BaseCompatActivity) {
                            // Both branches show the generic play-audio message. When the incoming
                            // error already equals it (ignoring case), that text is shown as
                            // received; any other error text is replaced by the resource string.
                            if (error.equalsIgnoreCase(ResourceUtils.getString(R.string.error_play_audio))) {
                                ((BaseCompatActivity) mListener).showSnackErrorMessage(error);
                            } else {
                                ((BaseCompatActivity) mListener).showSnackErrorMessage(ResourceUtils.getString(R.string.error_play_audio));
                            }
                        }
                    }

                    @Override
                    public void onStartCompleted(Startable startable, Object argument) {

                    }

                    @Override
                    public void onStartFailed(Startable startable, Object argument, String error) {

                    }

                    @Override
                    public void onStart(Startable startable, Object argument) {

                    }

                    @Override
                    public void onPause(Startable startable, Object argument) {

                    }

                    @Override
                    public void onStop(Startable startable, Object argument) {

                    }

                    @Override
                    public void onTeardown(Startable startable, Object result) {

                    }
                };

        if (mMessage.getAudioUrl() != null) {
            // setupFilePlayer belongs to the superclass and reports whether the player could be
            // prepared. True shows the photo player fab and both progress bars; false hides them
            // all.
            if (setupFilePlayer(mLenaPlayer, mLenaPhotoPlayerFab, mPhotoPlayerFab, mPhotoPlayInfiniteProgressBar,
                    mPhotoPlayProgressBar, mMessage.getAudioUrl(), messageAudioPlayerListener, null,
                    null, null)) {
                if (mLenaPhotoPlayerFab != null) mLenaPhotoPlayerFab.setVisibility(View.VISIBLE);
                if (mPhotoPlayerFab != null) mPhotoPlayerFab.show();
                if (mPhotoPlayInfiniteProgressBar != null)
                    mPhotoPlayInfiniteProgressBar.setVisibility(View.VISIBLE);
                if (mPhotoPlayProgressBar != null) mPhotoPlayProgressBar.setVisibility(View.VISIBLE);

                // mContextLayout is not null-checked here, so the layout must contain
                // context_layout whenever a message with audio is bound.
                mContextLayout.setVisibility(View.VISIBLE);
            } else {
                if (mLenaPhotoPlayerFab != null) mLenaPhotoPlayerFab.setVisibility(View.GONE);
                if (mPhotoPlayerFab != null) mPhotoPlayerFab.hide();
                if (mPhotoPlayInfiniteProgressBar != null)
                    mPhotoPlayInfiniteProgressBar.setVisibility(View.GONE);
                if (mPhotoPlayProgressBar != null) mPhotoPlayProgressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Installs back navigation and the call actions on the given toolbar. The menu is rebuilt on
     * each call from the bound message and person, so this should run after they are set.
     */
    @Override
    public void setupToolbar(Toolbar toolbar) {
        if (toolbar == null) return;
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow acts like the system back button of the host activity.
                mActivity.onBackPressed();
            }
        });
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Each call action goes to mListener with the same person-and-key pair the social
                // icons use. The click is consumed (true) even when no listener or person is
                // bound, so it never falls through to other handlers.
                switch (item.getItemId()) {
                    case R.id.action_call:
                        if (mListener != null && mLenaPerson != null) {
                            mListener.onMessageAuthorCall(mLenaPerson, mMessage != null ? mMessage.getKey() : mLenaPerson.getUid(), mMessage);
                            mIsActionOccurred = true;
                            return true;
                        }
                        return true;
                    case R.id.action_video_call:
                        if (mListener != null && mLenaPerson != null) {
                            mListener.onMessageAuthorVideoCall(mLenaPerson, mMessage != null ? mMessage.getKey() : mLenaPerson.getUid(), mMessage);
                            mIsActionOccurred = true;
                            return true;
                        }
                        return true;
                    case R.id.action_gps_call:
                        if (mListener != null && mLenaPerson != null) {
                            mListener.onMessageAuthorGPSCall(mLenaPerson, mMessage != null ? mMessage.getKey() : mLenaPerson.getUid(), mMessage);
                            mIsActionOccurred = true;
                            return true;
                        }
                        return true;
                }
                // Any other menu id returns false so the toolbar can hand the item on.
                return false;
            }
        });
        if (toolbar.getMenu() != null) {
            // Clearing before inflating keeps items from being added twice when setupToolbar runs
            // again for the same toolbar.
            toolbar.getMenu().clear();
            toolbar.inflateMenu(R.menu.menu_lenachat_toolbar);
            // Three cases. The message's author is the signed-in user: calls and request are
            // hidden and chat is titled as the notebook. The person is not a Lenali number and
            // neither side is in CallService.sBacAdmins: calls and request are hidden, and the
            // chat title is left as inflated. Otherwise calls are shown, request is hidden and
            // chat gets the content_description_chat title.
            if (mMessage != null && mMessage.getUid() != null && FirebaseUtil.getCurrentUserId() != null &&
                    ((mMessage.getUid().equalsIgnoreCase(FirebaseUtil.getCurrentUserId())))) {
                if (toolbar.getMenu().findItem(R.id.action_request) != null)
                    toolbar.getMenu().findItem(R.id.action_request).setVisible(false);

                if (toolbar.getMenu().findItem(R.id.action_call) != null)
                    toolbar.getMenu().findItem(R.id.action_call).setVisible(false);
                if (toolbar.getMenu().findItem(R.id.action_call) != null)
                    toolbar.getMenu().findItem(R.id.action_call).setVisible(false);
                if (toolbar.getMenu().findItem(R.id.action_video_call) != null)
                    toolbar.getMenu().findItem(R.id.action_video_call).setVisible(false);
                if (toolbar.getMenu().findItem(R.id.action_gps_call) != null)
                    toolbar.getMenu().findItem(R.id.action_gps_call).setVisible(false);

                if (toolbar.getMenu().findItem(R.id.action_chat) != null)
                    toolbar.getMenu().findItem(R.id.action_chat).setTitle(R.string.notebook);
            } else if (mLenaPerson != null &&
                    mLenaPerson.getUsername() != null && mLenaPerson.getUid() != null && FirebaseUtil.getCurrentUserId() != null &&
                    CallService.sBacAdmins != null && !LenaContactsManager.isLenaliNumber(("+" + mLenaPerson.getUsername())) &&
                    !CallService.sBacAdmins.contains(FirebaseUtil.getCurrentUserId()) &&
                    !CallService.sBacAdmins.contains(mLenaPerson.getUid())) {
                // A "+" is prefixed to the username before the Lenali number lookup. A null
                // sBacAdmins skips this branch and lands in the branch that shows the call
                // actions.
                if (toolbar.getMenu().findItem(R.id.action_request) != null)
                    toolbar.getMenu().findItem(R.id.action_request).setVisible(false);

                if (toolbar.getMenu().findItem(R.id.action_call) != null)
                    toolbar.getMenu().findItem(R.id.action_call).setVisible(false);
                if (toolbar.getMenu().findItem(R.id.action_call) != null)
                    toolbar.getMenu().findItem(R.id.action_call).setVisible(false);
                if (toolbar.getMenu().findItem(R.id.action_video_call) != null)
                    toolbar.getMenu().findItem(R.id.action_video_call).setVisible(false);
                if (toolbar.getMenu().findItem(R.id.action_gps_call) != null)
                    toolbar.getMenu().findItem(R.id.action_gps_call).setVisible(false);
            } else {
                // Reached also when the message or person data needed by the first two checks is
                // missing, so unknown state shows the call actions.
                if (toolbar.getMenu().findItem(R.id.action_request) != null)
                    toolbar.getMenu().findItem(R.id.action_request).setVisible(false);

                if (toolbar.getMenu().findItem(R.id.action_call) != null)
                    toolbar.getMenu().findItem(R.id.action_call).setVisible(true);
                if (toolbar.getMenu().findItem(R.id.action_video_call) != null)
                    toolbar.getMenu().findItem(R.id.action_video_call).setVisible(true);
                if (toolbar.getMenu().findItem(R.id.action_gps_call) != null)
                    toolbar.getMenu().findItem(R.id.action_gps_call).setVisible(true);

                if (toolbar.getMenu().findItem(R.id.action_chat) != null)
                    toolbar.getMenu().findItem(R.id.action_chat).setTitle(R.string.content_description_chat);
            }
        }
    }

    /**
     * Sets a fixed English title instead of a string resource.
     */
    public void setupCollapsingToolbar(CollapsingToolbarLayout collapsingToolbar) {
        collapsingToolbar.setTitle("Comments");
        collapsingToolbar.setCollapsedTitleTextColor(Color.BLACK);
        // A transparent expanded colour means the title shows only once the toolbar has collapsed.
        collapsingToolbar.setExpandedTitleColor(Color.TRANSPARENT);
    }

    /**
     * Returns 0 when there is no list or no layout manager yet, and -1 when the list has no
     * completely visible item. It reads mLinearLayoutManager, which setupUI installs as the list's
     * manager.
     */
    public int getRecyclerViewScrollPosition() {
        int scrollPosition = 0;
        if (mRecyclerView != null && mRecyclerView.getLayoutManager() != null) {
            scrollPosition = mLinearLayoutManager.findFirstCompletelyVisibleItemPosition();
        }
        return scrollPosition;
    }

    /**
     * Stops the adapter's player and drops the adapter reference, then tears down both players.
     * After this, the adapter callbacks registered in setupAdapter do nothing.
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
     * Same teardown as destroy except that mAdapter is kept, so the list stays attached and can be
     * shown again.
     */
    @Override
    public void stop() {
        if (mAdapter != null) {
            mAdapter.stopPlayer();
        }
        if (mLenaPlayerFab != null) {
            mLenaPlayerFab.teardown();
        }
        if (mLenaPlayer != null) {
            mLenaPlayer.teardown();
        }
    }

    /**
     * Does nothing in this class.
     */
    public void create() {

    }

    public void initializeBottomBar() {

    }

    /**
     * These LenaInputFragmentListener callbacks are empty here, so recording and send events from
     * the input fragment have no effect on this holder.
     */
    @Override
    public void onRecordMode(LenaSendFragment lenaSendFragment, String key, String inputMode) {

    }

    @Override
    public void onSetupDone(LenaSendFragment lenaSendFragment, String key, Object argument) {

    }

    @Override
    public void onStartDone(LenaSendFragment lenaSendFragment, String key, Object argument) {

    }

    @Override
    public void onRecordDone(LenaSendFragment lenaSendFragment, String key, Uri uri) {

    }

    @Override
    public void onRecordCancelled(LenaSendFragment lenaSendFragment, String key, String inputMode) {

    }
}

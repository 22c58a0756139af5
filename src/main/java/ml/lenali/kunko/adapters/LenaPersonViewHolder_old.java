/*
 * Displays one person in a RecyclerView row: it fills the author name, phone, location and profile
 * icon, and routes taps on the row's icons and toolbar menu to a MessageClickListener. The
 * constructor only stores the row view. setupUI must run next, because it looks up every subview,
 * and each setter and handler skips a view that was not found. The bound person (mLenaPerson) and
 * the listener (mListener) are read when a tap happens, not when a handler is attached, so a
 * rebind only needs to swap those fields. Tapping the author text plays the person's recorded
 * audio through a LenaPlayerFab, and a StartableListener keeps the small audio icon and the player
 * fab in opposite visibility states.
 */
package ml.lenali.kunko.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import ml.lenali.kunko.BaseCompatActivity;
import ml.lenali.kunko.FirebaseUtil;
import ml.lenali.kunko.GlideUtil;
import ml.lenali.kunko.LenaliActivity;
import ml.lenali.kunko.LenaliApplication;
import ml.lenali.kunko.LenaliUtils;
import ml.lenali.kunko.MyFullScreenActivity;
import ml.lenali.kunko.R;
import ml.lenali.kunko.core.utils.ActivityLifecycle;
import ml.lenali.kunko.core.utils.ResourceUtils;
import ml.lenali.kunko.models.LenaMessage;
import ml.lenali.kunko.models.LenaPerson;
import ml.lenali.lenaplayer.LenaPlayer;
import ml.lenali.lenaplayer.LenaPlayerFab;
import ml.lenali.lenaplayer.Startable;
import ml.lenali.lenaplayer.StartableListener;

public class LenaPersonViewHolder_old extends RecyclerView.ViewHolder{
    private final String TAG = "LenaPersonViewHolder";

    public boolean mIsRecycled;
    /**
     * Chooses which branch setIcon takes: profile icon for true, invite icon for false. setupUI
     * resets it to true, so a caller that wants the invite state must set it false after setupUI
     * and before setIcon.
     */
    public boolean mIsLenaliUser;

    // Firebase instance variables
    DatabaseReference mPersonRef;
    DatabaseReference mFollowingsRef;
    DatabaseReference mFollowersRef;

    DatabaseReference mUsersRef;

    public ValueEventListener mLenaPersonListener;
    public ValueEventListener mLikeListener;
    public ValueEventListener mViewedListener;
    public ValueEventListener mCommentListener;
    public ValueEventListener mShareListener;
    public ValueEventListener mFollowingListener;
    public ValueEventListener mFollowingsListener;
    public ValueEventListener mFollowersListener;

    /**
     * The same view the base class keeps in itemView; showUserDetail takes its Context from here.
     */
    public View mItemView;
    public CardView mTopCardView;
    public LinearLayout mTopView;
    public LinearLayout mContentView;
    public LinearLayoutCompat mAuthorLayout;
    public ImageView mIconView;
    public ImageView mInviteView;
    public ImageView mFollowView;
    public LinearLayoutCompat mAuthorTextLayout;
    public AppCompatTextView mAuthorText;
    public AppCompatTextView mAuthorDetailText;
    public AppCompatTextView mAuthorPhoneText;
    public CheckBox mCheckBox;
    public LinearLayoutCompat mSeparator;
    public AppCompatTextView mSeparatorText;
    public AppCompatTextView mTimestampText;
    public View mSocialBarSeparator;
    public View mSocialBar;
    public Toolbar mAuthorToolbar;
    public ImageView mAuthorAudioIcon;
    public ImageView mAuthorAudioMessageIcon;
    public ImageView mAuthorChatIcon;
    public ImageView mAuthorAudioCallIcon;
    public ImageView mAuthorGPSCallIcon;
    public ImageView mAuthorVideoCallIcon;
    public ImageView mAuthorShareIcon;

    public AppCompatTextView mNumViewedText;
    public ImageView mViewedIcon;
    public AppCompatTextView mNumLikesText;
    public ImageView mLikeIcon;
    public AppCompatTextView mNumCommentsText;
    public ImageView mCommentIcon;
    public AppCompatTextView mNumSharesText;
    public ImageView mShareIcon;

    /**
     * The next three views are looked up inside mLenaAuthorPlayerFab rather than the whole row, so
     * they stay null when the layout has no player fab. setupFilePlayer refuses to wire playback
     * unless all four are non-null.
     */
    public FloatingActionButton mAuthorPlayerFab;
    public ProgressBar mAuthorPlayInfiniteProgressBar;
    public ProgressBar mAuthorPlayProgressBar;
    public LenaPlayerFab mLenaAuthorPlayerFab;
    public AppCompatTextView mAudioPlayTimerText;
    public AppCompatTextView mAudioPlayDurationText;
    public LenaPlayerFab mLenaPlayerFab;

    /**
     * The person currently bound to this row. Every click handler checks it for null at tap time,
     * so taps before a bind do nothing.
     */
    public LenaPerson mLenaPerson;
    /**
     * Handed to the player fab in setupFilePlayer and torn down by stop(); playAuthorAudio reuses
     * this same instance for every clip.
     */
    public LenaPlayer mLenaPlayer;

    /**
     * Gate checked by showAuthorAudioIcon. Clearing it keeps the audio icon hidden even when
     * playback stops, fails or completes; hideAuthorAudioIcon ignores it.
     */
    public boolean mCanAudioIconBeShown;

    /**
     * Receives taps from the icons and toolbar. In onSetupFailed it is also cast to
     * BaseCompatActivity to show a snackbar, so it is often the hosting activity.
     */
    public MessageClickListener mListener;

    /**
     * Only records the row view; no subview is looked up until setupUI is called.
     */
    public LenaPersonViewHolder_old(View itemView) {
        super(itemView);
        mItemView = itemView;
    }

    /**
     * Finds every subview by id and attaches the icon click handlers. An id the inflated layout
     * lacks yields null, and the null checks here and in the setters skip it, so one holder can
     * serve layouts that carry only some of these views. The icon handlers pass a null key and a
     * null message to the listener; only the toolbar passes the person's uid.
     */
    public void setupUI() {
        mTopCardView = (CardView)itemView.findViewById(R.id.top_card_view);
        mTopView = (LinearLayout)itemView.findViewById(R.id.top_view);
        mContentView = (LinearLayout)itemView.findViewById(R.id.content_view);
        mAuthorLayout = (LinearLayoutCompat)itemView.findViewById(R.id.author_view);
        mIconView = (ImageView) itemView.findViewById(R.id.message_author_icon);
        mInviteView = (ImageView) itemView.findViewById(R.id.author_invite_icon);
        mFollowView = (ImageView) itemView.findViewById(R.id.author_follow_icon);
        mAuthorText = (AppCompatTextView) itemView.findViewById(R.id.message_author_name);
        mAuthorDetailText = (AppCompatTextView) itemView.findViewById(R.id.message_author_detail);
        mAuthorPhoneText = (AppCompatTextView) itemView.findViewById(R.id.message_author_phone);

        mCheckBox = (CheckBox) itemView.findViewById(R.id.check_box);
        mSeparator = (LinearLayoutCompat)itemView.findViewById(R.id.separator);
        mSeparatorText = (AppCompatTextView) itemView.findViewById(R.id.separator_text);
        mAuthorTextLayout = (LinearLayoutCompat)itemView.findViewById(R.id.message_author_layout);

        // The three player views are read only when this container exists.
        mLenaAuthorPlayerFab = (LenaPlayerFab) itemView.findViewById(R.id.author_player_fab_layout);
        if (mLenaAuthorPlayerFab != null) {
            mAuthorPlayerFab = (FloatingActionButton) mLenaAuthorPlayerFab.findViewById(R.id.play_fab);
            mAuthorPlayInfiniteProgressBar = (ProgressBar) mLenaAuthorPlayerFab.findViewById(R.id.play_infinite_progress);
            mAuthorPlayProgressBar = (ProgressBar) mLenaAuthorPlayerFab.findViewById(R.id.play_progress);
        }
        mAudioPlayTimerText = (AppCompatTextView)itemView.findViewById(R.id.play_timer_text);
        mAudioPlayDurationText = (AppCompatTextView)itemView.findViewById(R.id.play_duration_text);
        mTimestampText = (AppCompatTextView) itemView.findViewById(R.id.message_timestamp);

        mSocialBar = (View) itemView.findViewById(R.id.social_bar);
        mSocialBarSeparator = (View) itemView.findViewById(R.id.social_bar_separator);

        mAuthorToolbar = (Toolbar) itemView.findViewById(R.id.author_toolbar);
        mAuthorAudioIcon = (ImageView) itemView.findViewById(R.id.message_author_audio_icon);

        // Allows the audio icon by default; setAuthorAudio and the playback callbacks decide when
        // it actually shows.
        mCanAudioIconBeShown = true;

        mAuthorAudioMessageIcon = (ImageView) itemView.findViewById(R.id.author_audio_message_icon);
        if (mAuthorAudioMessageIcon != null) {
            mAuthorAudioMessageIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both checks happen at tap time, so the handler stays valid across rebinds
                    // and simply does nothing before a person and listener are set.
                    if (mListener != null && mLenaPerson != null) {
                        mListener.onMessageAuthorAudioChat(mLenaPerson, null, null);
                    }
                }
            });
        }

        mAuthorChatIcon = (ImageView) itemView.findViewById(R.id.author_chat_icon);
        if (mAuthorChatIcon != null) {
            mAuthorChatIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null && mLenaPerson != null) {
                        mListener.onMessageAuthorChat(mLenaPerson, null, null);
                    }
                }
            });
        }

        mAuthorAudioCallIcon = (ImageView) itemView.findViewById(R.id.author_audio_call_icon);
        if (mAuthorAudioCallIcon != null) {
            mAuthorAudioCallIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null && mLenaPerson != null) {
                        mListener.onMessageAuthorCall(mLenaPerson, null, null);
                    }
                }
            });
        }

        mAuthorGPSCallIcon = (ImageView) itemView.findViewById(R.id.author_gps_call_icon);
        if (mAuthorGPSCallIcon != null) {
            mAuthorGPSCallIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null && mLenaPerson != null) {
                        mListener.onMessageAuthorGPSCall(mLenaPerson, null, null);
                    }
                }
            });
        }

        mAuthorVideoCallIcon = (ImageView) itemView.findViewById(R.id.author_video_call_icon);
        if (mAuthorVideoCallIcon != null) {
            mAuthorVideoCallIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null && mLenaPerson != null) {
                        mListener.onMessageAuthorVideoCall(mLenaPerson, null, null);
                    }
                }
            });
        }

        mAuthorShareIcon = (ImageView) itemView.findViewById(R.id.author_share_icon);
        if (mAuthorShareIcon != null) {
            mAuthorShareIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null && mLenaPerson != null) {
                        mListener.onMessageShare(mLenaPerson, null, null);
                    }
                }
            });
        }

        // A fresh setup always starts in the Lenali-user state; see mIsLenaliUser.
        mIsLenaliUser = true;

    }

    /**
     * Attaches a menu handler and rebuilds the menu. Which items show depends on mLenaPerson at
     * the time of this call, so call it after the person is bound. Menu actions send the person's
     * uid as the key, unlike the row icons, which send null.
     */
    public void setupToolbar(Toolbar toolbar) {
        if (toolbar == null) {
            return;
        }

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Each handled id returns true to consume the click even when no person or
                // listener is set. An id not listed returns false so the toolbar can pass it on.
                switch (item.getItemId()) {
                    case R.id.action_call:
                        if (mListener != null && mLenaPerson != null) {
                            mListener.onMessageAuthorCall(mLenaPerson, mLenaPerson.getUid(), null);
                        }
                        return true;
                    case R.id.action_chat:
                        if (mListener != null && mLenaPerson != null) {
                            mListener.onMessageAuthorChat(mLenaPerson, mLenaPerson.getUid(), null);
                        }
                        return true;
                    case R.id.action_delete:
                        if (mListener != null && mLenaPerson != null) {
                            mListener.onMessageDelete(mLenaPerson, mLenaPerson.getUid(), null);
                        }
                        return true;
                    case R.id.action_voice:
                        if (mListener != null && mLenaPerson != null) {
                            mListener.onMessageAuthorAudioChat(mLenaPerson, mLenaPerson.getUid(), null);
                        }
                        return true;
                    // Search and done are consumed with no action.
                    case R.id.action_search:
                    case R.id.action_done:
                        return true;
                }

                return false;
            }

        });

        if (toolbar.getMenu() != null) {
            // Clearing before inflating keeps repeated binds of a recycled row from appending a
            // second copy of every menu item.
            toolbar.getMenu().clear();
            toolbar.inflateMenu(R.menu.menu_message_toolbar);

            // Own profile when the uid equals the signed-in user id, ignoring case: delete is
            // shown and chat is retitled with the notebook string. For anyone else, or with no
            // person or uid, delete is hidden and chat keeps its chat label.
            if (mLenaPerson != null && mLenaPerson.getUid() != null && mLenaPerson.getUid().equalsIgnoreCase(FirebaseUtil.getCurrentUserId())) {
                if (toolbar.getMenu().findItem(R.id.action_delete) != null) {
                    toolbar.getMenu().findItem(R.id.action_delete).setVisible(true);
                }

                if (toolbar.getMenu().findItem(R.id.action_chat) != null) {
                    toolbar.getMenu().findItem(R.id.action_chat).setTitle(R.string.notebook);
                }
            } else {
                if (toolbar.getMenu().findItem(R.id.action_delete) != null) {
                    toolbar.getMenu().findItem(R.id.action_delete).setVisible(false);
                }

                if (toolbar.getMenu().findItem(R.id.action_chat) != null) {
                    toolbar.getMenu().findItem(R.id.action_chat).setTitle(R.string.content_description_chat);
                }
            }
        }
    }

    /**
     * Wraps the drawable with DrawableCompat so the tint also applies on older platform versions.
     * Callers must use the returned wrapper; the drawable passed in is not the one that receives
     * the tint.
     */
    public static Drawable setTint(Drawable drawable, int color) {
        Drawable newDrawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(newDrawable, color);
        return newDrawable;
    }

    /**
     * Sets up the avatar area. The follow view is hidden but still gets a follow/unfollow handler.
     * For a non-Lenali user the avatar becomes INVISIBLE, so it keeps its layout space, and an
     * invite icon appears. Otherwise the photo is loaded with Glide, using a drawable built from
     * the author name as the placeholder. That name is read from mAuthorText now, so call
     * setAuthorName first.
     */
    public void setIcon(final String photoUrl) {
        if (mFollowView != null) {
            mFollowView.setVisibility(View.GONE);

            mFollowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mLenaPerson != null && LenaliActivity.isInstantiated()) {
                        // Only acts when the main activity instance exists; the uid is read at tap
                        // time.
                        LenaliActivity.getInstance().followUnFollowUser(mLenaPerson.getUid(), null);
                    }
                }
            });
        }

        if (mIconView != null) {
            if (!mIsLenaliUser) {
                mIconView.setVisibility(View.INVISIBLE);

                if (mInviteView != null) {
                    mInviteView.setVisibility(View.VISIBLE);
                    mInviteView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (LenaliActivity.isInstantiated()) {
                                LenaliActivity.getInstance()
                                        .sendInvite((mAuthorPhoneText != null && !mAuthorPhoneText.getText().toString().isEmpty()) ? mAuthorPhoneText.getText().toString() : null);
                            }
                        }
                    });
                }
            } else {
                mIconView.setVisibility(View.VISIBLE);

                if (mInviteView != null) {
                    mInviteView.setVisibility(View.INVISIBLE);
                }

                if (mAuthorText != null && mAuthorText.getText() != null && !mAuthorText.getText().toString().isEmpty()) {
                    // The name drawable is built from the text already in mAuthorText and passed
                    // to Glide as its fallback image.
                    TextDrawable drawable = LenaliUtils.setImageFromName(mAuthorText.getText().toString(), mIconView);

                    // When the view's context is not an Activity, the load runs directly. With an
                    // Activity context, the load is skipped while that activity is finishing or
                    // when photoUrl is null.
                    if (!(mIconView.getContext() instanceof Activity) && !(mIconView.getContext() instanceof AppCompatActivity)) {
                        GlideUtil.loadProfileIcon(photoUrl, mIconView, drawable);
                    } else {
                        Activity activity = (Activity) mIconView.getContext();
                        if (activity != null && !activity.isFinishing() && photoUrl != null) {
                            GlideUtil.loadProfileIcon(photoUrl, mIconView, drawable);
                        }
                    }
                } else {
                    // No author name is available, so the photo loads without a name placeholder.
                    if (photoUrl != null) {
                        if (!(mIconView.getContext() instanceof Activity) && !(mIconView.getContext() instanceof AppCompatActivity)) {
                            GlideUtil.loadProfileIcon(photoUrl, mIconView);
                        } else {
                            Activity activity = (Activity) mIconView.getContext();
                            if (activity != null && !activity.isFinishing()) {
                                GlideUtil.loadProfileIcon(photoUrl, mIconView);
                            }
                        }
                    } else {
                        // With neither a name nor a photo URL, the generic unknown avatar is
                        // shown.
                        mIconView.setImageResource(R.drawable.unknown_small);
                    }
                }

                // Opens the user detail with uid and id. showUserDetail does nothing when the id
                // is null.
                mIconView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mLenaPerson != null && mLenaPerson.getUid() != null) {
                            showUserDetail(mLenaPerson.getUid(), mLenaPerson.getId());
                        }
                    }
                });
            }
        }

    }

    /**
     * Returns true only when a non-empty phone was shown. It returns false when the phone is null
     * or empty (view hidden) and when the layout has no phone view. Tapping the phone plays the
     * author's audio.
     */
    public boolean setAuthorPhone(String authorPhone) {
        if (mAuthorPhoneText != null) {
            if (authorPhone == null || authorPhone.isEmpty()) {
                mAuthorPhoneText.setVisibility(View.GONE);
            } else {
                mAuthorPhoneText.setVisibility(View.VISIBLE);
                mAuthorPhoneText.setText(authorPhone);
                mAuthorPhoneText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mLenaPerson != null) {
                            playAuthorAudio();
                        }
                    }
                });
                return true;
            }
        }

        return false;
    }


    /**
     * Same contract as setAuthorPhone: true only when a non-empty name is displayed. setIcon later
     * reads this text to draw the placeholder avatar, so call this before setIcon.
     */
    public boolean setAuthorName(String authorName) {
        if (mAuthorText != null) {
            if (authorName == null || authorName.isEmpty()) {
                mAuthorText.setVisibility(View.GONE);
            } else {
                mAuthorText.setVisibility(View.VISIBLE);
                mAuthorText.setText(authorName);
                mAuthorText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mLenaPerson != null) {
                            playAuthorAudio();
                        }
                    }
                });

                return true;
            }
        }

        return false;
    }

    /**
     * Variant of setAuthorName that keeps the spans, for example search highlights. Emptiness is
     * judged on the plain text, so a span-only string with no characters hides the view.
     */
    public boolean setHighlightedAuthorName(SpannableString authorName) {
        if (mAuthorText != null) {
            if (authorName == null || authorName.toString().isEmpty()) {
                mAuthorText.setVisibility(View.GONE);
            } else {
                mAuthorText.setVisibility(View.VISIBLE);
                mAuthorText.setText(authorName);
                mAuthorText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mLenaPerson != null) {
                            playAuthorAudio();
                        }
                    }
                });

                return true;
            }
        }

        return false;
    }

    /**
     * Joins city and country into one line and returns true when anything is shown. City "Lyon"
     * with country "France" gives "Lyon, France"; city "Lyon" alone gives "Lyon"; country "France"
     * alone gives "France". When both are null or empty, the view is hidden and false is returned.
     */
    public boolean setAuthorDetail(String authorCountry, String authorCity) {
        if (mAuthorDetailText != null) {
            if ((authorCountry != null && !authorCountry.isEmpty()) || (authorCity != null && !authorCity.isEmpty())) {
                if (authorCity != null && !authorCity.isEmpty()) {
                    if (authorCountry != null && !authorCountry.isEmpty()) {
                        // authorCountry is reused to hold the combined text that is displayed.
                        authorCountry = authorCity + ", " + authorCountry;
                    } else {
                        authorCountry = authorCity;
                    }
                }

                mAuthorDetailText.setText(authorCountry);

                mAuthorDetailText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mLenaPerson != null) {
                            playAuthorAudio();
                        }
                    }
                });

                if (mAuthorDetailText != null) {
                    mAuthorDetailText.setVisibility(View.VISIBLE);
                }

                return true;
            } else {
                mAuthorDetailText.setVisibility(View.GONE);
            }
        }

        return false;
    }

    /**
     * Plays exactly one clip for the bound person: the name audio if present, otherwise the
     * profession audio, otherwise the city audio. A StartableListener shows the player fab while
     * audio is setting up or playing and restores the audio icon once it stops, fails, completes
     * or is torn down. When setupFilePlayer accepts the URL, the fab and both progress bars are
     * shown and the play fab is clicked in code, so playback starts at once. With no audio URL at
     * all, both the audio icon and the player fab are hidden.
     */
    protected void playAuthorAudio() {
        // Play audio file
        if (mLenaPerson != null && (mLenaPerson.getNameAudioUrl() != null || mLenaPerson.getProfessionAudioUrl() != null || mLenaPerson.getCityAudioUrl() != null)) {
            // Both bars start hidden; they are made visible only after setupFilePlayer succeeds.
            if (mAuthorPlayProgressBar != null) {
                mAuthorPlayProgressBar.setVisibility(View.GONE);
            }
            if (mAuthorPlayInfiniteProgressBar != null) {
                mAuthorPlayInfiniteProgressBar.setVisibility(View.GONE);
            }

            StartableListener listener = new StartableListener() {
                @Override
                public void onSetupStarted(Startable startable, Object result) {
                    if (mLenaAuthorPlayerFab != null) {
                        mLenaAuthorPlayerFab.setVisibility(View.VISIBLE);
                    }
                    hideAuthorAudioIcon();
                }

                @Override
                public void onSetupCompleted(Startable startable, Object result, int status) {
                    if (mLenaAuthorPlayerFab != null) {
                        mLenaAuthorPlayerFab.setVisibility(View.VISIBLE);
                    }
                    hideAuthorAudioIcon();
                }

                @Override
                public void onSetupFailed(Startable startable, Object result, String errorMessage) {
                    // A snackbar appears only when mListener is a BaseCompatActivity. Either
                    // branch shows text equal, ignoring case, to the error_play_audio string, so
                    // any other error message is replaced by that generic text.
                    if (errorMessage != null && mListener instanceof BaseCompatActivity) {
                        if (errorMessage.equalsIgnoreCase(ResourceUtils.getString(R.string.error_play_audio))) {
                            ((BaseCompatActivity) mListener).showSnackErrorMessage(errorMessage);
                        } else {
                            ((BaseCompatActivity) mListener).showSnackErrorMessage(ResourceUtils.getString(R.string.error_play_audio));
                        }
                    }

                    if (mLenaAuthorPlayerFab != null) {
                        mLenaAuthorPlayerFab.setVisibility(View.GONE);
                    }
                    showAuthorAudioIcon();
                }

                @Override
                public void onStart(Startable startable, Object result) {
                    if (mLenaAuthorPlayerFab != null) {
                        mLenaAuthorPlayerFab.setVisibility(View.VISIBLE);
                    }
                    hideAuthorAudioIcon();
                }

                @Override
                public void onStartFailed(Startable startable, Object result, String errorMessage) {
                    if (mLenaAuthorPlayerFab != null) {
                        mLenaAuthorPlayerFab.setVisibility(View.GONE);
                    }
                    showAuthorAudioIcon();
                }

                // Pausing leaves the fab and the icon as they are, so the user can resume from the
                // same fab.
                @Override
                public void onPause(Startable startable, Object result) {

                }

                @Override
                public void onStop(Startable startable, Object result) {
                    if (mLenaAuthorPlayerFab != null) {
                        mLenaAuthorPlayerFab.setVisibility(View.GONE);
                    }
                    showAuthorAudioIcon();
                }

                // A finished clip is handled like a stop: the fab goes and the audio icon comes
                // back, subject to mCanAudioIconBeShown.
                @Override
                public void onStartCompleted(Startable startable, Object result) {
                    if (mLenaAuthorPlayerFab != null) {
                        mLenaAuthorPlayerFab.setVisibility(View.GONE);
                    }
                    showAuthorAudioIcon();
                }

                @Override
                public void onTeardown(Startable startable, Object result) {
                    if (mLenaAuthorPlayerFab != null) {
                        mLenaAuthorPlayerFab.setVisibility(View.GONE);
                    }
                    showAuthorAudioIcon();
                }
            };

            // Name audio takes priority. The three branches differ only in which URL they pass.
            if (mLenaPerson.getNameAudioUrl() != null) {
                if (setupFilePlayer(mLenaPlayer
                        , mLenaAuthorPlayerFab
                        , mAuthorPlayerFab
                        , mAuthorPlayInfiniteProgressBar
                        , mAuthorPlayProgressBar
                        , mLenaPerson.getNameAudioUrl()
                        , listener
                        , null
                        , null
                        , null
                )) {
                    if (mLenaAuthorPlayerFab != null) {
                        mLenaAuthorPlayerFab.setVisibility(View.VISIBLE);
                    }
                    if (mAuthorPlayerFab != null) {
                        mAuthorPlayerFab.setVisibility(View.VISIBLE);
                    }
                    if (mAuthorPlayInfiniteProgressBar != null) {
                        mAuthorPlayInfiniteProgressBar.setVisibility(View.VISIBLE);
                    }
                    if (mAuthorPlayProgressBar != null) {
                        mAuthorPlayProgressBar.setVisibility(View.VISIBLE);
                    }
                    hideAuthorAudioIcon();

                    if (mAuthorPlayerFab != null) {
                        // This relies on setupClick having attached the playback handler to the
                        // play fab; the synthetic click is what starts playback.
                        mAuthorPlayerFab.performClick();
                    }
                } else {
                    // setupFilePlayer declined, because a view is missing or the URL is neither an
                    // existing file nor an https address, so every player view is hidden.
                    if (mLenaAuthorPlayerFab != null) {
                        mLenaAuthorPlayerFab.setVisibility(View.GONE);
                    }
                    if (mAuthorPlayerFab != null) {
                        mAuthorPlayerFab.setVisibility(View.GONE);
                    }
                    if (mAuthorPlayInfiniteProgressBar != null) {
                        mAuthorPlayInfiniteProgressBar.setVisibility(View.GONE);
                    }
                    if (mAuthorPlayProgressBar != null) {
                        mAuthorPlayProgressBar.setVisibility(View.GONE);
                    }
                }
            } else if (mLenaPerson.getProfessionAudioUrl() != null) {
                if (setupFilePlayer(mLenaPlayer
                        , mLenaAuthorPlayerFab
                        , mAuthorPlayerFab
                        , mAuthorPlayInfiniteProgressBar
                        , mAuthorPlayProgressBar
                        , mLenaPerson.getProfessionAudioUrl()
                        , listener
                        , null
                        , null
                        , null
                )) {
                    if (mLenaAuthorPlayerFab != null) {
                        mLenaAuthorPlayerFab.setVisibility(View.VISIBLE);
                    }
                    if (mAuthorPlayerFab != null) {
                        mAuthorPlayerFab.setVisibility(View.VISIBLE);
                    }
                    if (mAuthorPlayInfiniteProgressBar != null) {
                        mAuthorPlayInfiniteProgressBar.setVisibility(View.VISIBLE);
                    }
                    if (mAuthorPlayProgressBar != null) {
                        mAuthorPlayProgressBar.setVisibility(View.VISIBLE);
                    }
                    hideAuthorAudioIcon();

                    if (mAuthorPlayerFab != null) {
                        mAuthorPlayerFab.performClick();
                    }
                } else {
                    if (mLenaAuthorPlayerFab != null) {
                        mLenaAuthorPlayerFab.setVisibility(View.GONE);
                    }
                    if (mAuthorPlayerFab != null) {
                        mAuthorPlayerFab.setVisibility(View.GONE);
                    }
                    if (mAuthorPlayInfiniteProgressBar != null) {
                        mAuthorPlayInfiniteProgressBar.setVisibility(View.GONE);
                    }
                    if (mAuthorPlayProgressBar != null) {
                        mAuthorPlayProgressBar.setVisibility(View.GONE);
                    }
                }
            } else {
                // Reached only when the name and profession URLs are both null; the outer check
                // then guarantees the city URL is non-null.
                if (setupFilePlayer(mLenaPlayer
                        , mLenaAuthorPlayerFab
                        , mAuthorPlayerFab
                        , mAuthorPlayInfiniteProgressBar
                        , mAuthorPlayProgressBar
                        , mLenaPerson.getCityAudioUrl()
                        , listener
                        , null
                        , null
                        , null
                )) {
                    if (mLenaAuthorPlayerFab != null) {
                        mLenaAuthorPlayerFab.setVisibility(View.VISIBLE);
                    }
                    if (mAuthorPlayerFab != null) {
                        mAuthorPlayerFab.setVisibility(View.VISIBLE);
                    }
                    if (mAuthorPlayInfiniteProgressBar != null) {
                        mAuthorPlayInfiniteProgressBar.setVisibility(View.VISIBLE);
                    }
                    if (mAuthorPlayProgressBar != null) {
                        mAuthorPlayProgressBar.setVisibility(View.VISIBLE);
                    }
                    hideAuthorAudioIcon();

                    if (mAuthorPlayerFab != null) {
                        mAuthorPlayerFab.performClick();
                    }
                } else {
                    if (mLenaAuthorPlayerFab != null) {
                        mLenaAuthorPlayerFab.setVisibility(View.GONE);
                    }
                    if (mAuthorPlayerFab != null) {
                        mAuthorPlayerFab.setVisibility(View.GONE);
                    }
                    if (mAuthorPlayInfiniteProgressBar != null) {
                        mAuthorPlayInfiniteProgressBar.setVisibility(View.GONE);
                    }
                    if (mAuthorPlayProgressBar != null) {
                        mAuthorPlayProgressBar.setVisibility(View.GONE);
                    }
                }
            }
        } else {
            hideAuthorAudioIcon();
            if (mLenaAuthorPlayerFab != null) {
                mLenaAuthorPlayerFab.setVisibility(View.GONE);
            }
        }
    }

    public void enableAuthorAudio() {
    }

    /**
     * Prepares the row for audio without playing it. If any of the three URLs is non-null, the
     * audio icon is shown (subject to mCanAudioIconBeShown) and the player fab is hidden until a
     * tap starts playback. If all three are null, it hides both and returns false.
     */
    public boolean setAuthorAudio(String nameAudioUrl, String professionAudioUrl, String cityAudioUrl) {
        if (nameAudioUrl == null && professionAudioUrl == null && cityAudioUrl == null) {
            hideAuthorAudioIcon();
            if (mLenaAuthorPlayerFab != null) {
                mLenaAuthorPlayerFab.setVisibility(View.GONE);
            }

            return false;
        }

        showAuthorAudioIcon();

        if (mLenaAuthorPlayerFab != null) {
            mLenaAuthorPlayerFab.setVisibility(View.GONE);
        }

        return true;
    }

    /**
     * hideSocialBar and showSocialBar always switch the social bar and its separator together.
     */
    public void hideSocialBar() {
        if (mSocialBar != null) {
            mSocialBar.setVisibility(View.GONE);
        }

        if (mSocialBarSeparator != null) {
            mSocialBarSeparator.setVisibility(View.GONE);
        }
    }

    public void showSocialBar() {
        if (mSocialBar != null) {
            mSocialBar.setVisibility(View.VISIBLE);
        }

        if (mSocialBarSeparator != null) {
            mSocialBarSeparator.setVisibility(View.VISIBLE);
        }
    }

    public void hideAuthorAudioIcon() {
        if (mAuthorAudioIcon != null) {
            mAuthorAudioIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Unlike hideAuthorAudioIcon, this respects mCanAudioIconBeShown, so the playback callbacks
     * cannot bring the icon back once a caller has disabled it.
     */
    public void showAuthorAudioIcon() {
        if (mAuthorAudioIcon != null && mCanAudioIconBeShown) {
            mAuthorAudioIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing unless both the row view and the name are non-null and the main activity
     * instance exists. The row view's Context is passed along with the key.
     */
    protected void showUserDetail(String key, String name) {
        if (mItemView != null && name != null) {
            Context context = mItemView.getContext();

            if (LenaliActivity.isInstantiated()) {
                LenaliActivity.getInstance().showUserDetail(context, key, name);
            }
        }
    }

    /**
     * Opens the person's photo full screen, and only when a photo URL exists. If the app has not
     * launched or the main activity has no instance, the main activity is first started in a new
     * task with a request_parent extra. startActivity returns before that activity is created, so
     * on such a call the full-screen step runs only if an instance already existed.
     */
    public void showProfilePhoto() {
        if (mLenaPerson != null && mLenaPerson.getPhotoUrl() != null) {
            if (!ActivityLifecycle.getInstance().isLaunched() || !LenaliActivity.isInstantiated()) {
                Intent intent = new Intent(LenaliApplication.getInstance().getApplicationContext(), LenaliActivity.class);
                intent.putExtra("request_parent", "move_to_back_requested");
                LenaliApplication.getInstance().getApplicationContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }

            if (LenaliActivity.isInstantiated()) {
                Intent intent = new Intent(new Intent(LenaliActivity.getInstance(), MyFullScreenActivity.class));
                // The full-screen screen receives the uid under context_key and the photo under
                // image_url.
                intent.putExtra("context_key", mLenaPerson.getUid());
                intent.putExtra("image_url", mLenaPerson.getPhotoUrl());
                LenaliActivity.getInstance().startActivity(intent);
            }
        }
    }

    /**
     * Replaces any earlier listener; existing handlers pick up the new one on the next tap,
     * because they read mListener at tap time.
     */
    public void setMessageClickListener(MessageClickListener listener) {
        mListener = listener;
    }

    protected boolean setupFilePlayer(LenaPlayer lenaPlayer
            , LenaPlayerFab lenaPlayerFab
            , FloatingActionButton playFab
            , ProgressBar playInfiniteProgressBar
            , ProgressBar playProgressBar
            , String fileName
            , StartableListener listener
            , AppCompatTextView timerTextView
            , AppCompatTextView durationTextView
            , VideoView videoView) {
        if (playFab != null && lenaPlayerFab != null && playInfiniteProgressBar != null && playProgressBar != null) {
            if (fileName == null) {
                return false;
            }

            if (!LenaliUtils.fileExists(fileName) && !fileName.startsWith("https://")) {
                return false;
            }

            // Prepare the fab to play the audio file
            lenaPlayerFab.initUI(playFab, playInfiniteProgressBar, playProgressBar);
            lenaPlayerFab.setupClick(fileName, true, timerTextView, durationTextView, listener, videoView);
            lenaPlayerFab.setLenaPlayer(lenaPlayer);

            return true;
        }

        return false;
    }

    /**
     * Tears down the shared player, if one is set. Call this when the row is recycled or its
     * screen goes away, so audio does not keep playing for a person no longer shown.
     */
    public void stop() {
        if (mLenaPlayer != null) {
            mLenaPlayer.teardown();
        }
    }

    /**
     * Callbacks for actions on a person row. Each call made by this holder passes a null
     * LenaMessage. The key is null from the row icons and the person's uid from the toolbar menu.
     */
    public interface MessageClickListener {
        void onPersonLike(final LenaPerson lenaperson);

        void onPersonShare(final LenaPerson lenaperson);

        void onPersonFollow(final LenaPerson lenaperson);

        void onPersonUnFollow(final LenaPerson lenaperson);

        void onMessageLike(final LenaPerson lenaperson, String key);

        void onMessageViewed(final LenaPerson lenaperson, String key, LenaMessage lm);

        void onMessageComment(final LenaPerson lenaperson, String key, LenaMessage lm);

        void onMessageAudioComment(final LenaPerson lenaperson, String key, LenaMessage lm);

        void onMessageShare(final LenaPerson lenaperson, String key, LenaMessage lenaperson2);

        void onMessageWarning(final LenaPerson lenaperson, String key, LenaMessage lm);

        void onMessageHide(final LenaPerson lenaperson, String key, LenaMessage lm);

        void onMessageDelete(final LenaPerson lenaperson, String key, LenaMessage lm);

        void onMessageAuthorAudioChat(final LenaPerson lenaperson, String key, LenaMessage lm);

        void onMessageAuthorChat(final LenaPerson lenaperson, String key, LenaMessage lm);

        void onMessageAuthorCall(final LenaPerson lenaperson, String key, LenaMessage lm);

        void onMessageAuthorGPSCall(final LenaPerson lenaperson, String key, LenaMessage lm);

        void onMessageAuthorVideoCall(final LenaPerson lenaperson, String key, LenaMessage lm);

        void onMessageAuthorBlock(final LenaPerson lenaperson, String key, LenaMessage lm);

        void onShowUserDetail(final Context context, final LenaPerson lenaperson);
    }

    /**
     * Two-state like flag offered to users of this holder.
     */
    public enum LikeStatus {
        LIKED,
        NOT_LIKED
    }

}

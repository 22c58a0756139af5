/*
 * Binds one person row in a RecyclerView and routes the user's taps on it. setupUI looks up the
 * row's optional child views and wires the author action icons to a MessageClickListener. The
 * setters then fill in the name, detail, phone, avatar and audio-icon state, and setupToolbar
 * builds the row menu. Tapping the name, detail or phone plays the person's recorded audio:
 * setupFilePlayer arms the LenaPlayerFab, and a StartableListener swaps the fab and the static
 * audio icon as playback changes. setupUI must run before the other methods, because every view
 * field stays null until it does. Click handlers read mLenaPerson and mListener when the tap
 * happens, so rebinding a recycled holder needs no rewiring.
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

/**
 * Holder for person items in the recycler view
 */
public class LenaPersonViewHolder extends RecyclerView.ViewHolder {
    private final String TAG = "LenaPersonViewHolder";
    public enum LikeStatus {LIKED, NOT_LIKED}

    /**
     * Callbacks for row actions. The author icons wired in setupUI pass null for both uid and
     * message. The toolbar items pass the person's own uid and a null message.
     */
    public interface MessageClickListener {
        void onMessageAuthorBlock(LenaPerson person, String uid, LenaMessage message);
        void onMessageWarning(LenaPerson person, String uid, LenaMessage message);
        void onMessageAuthorCall(LenaPerson person, String uid, LenaMessage message);
        void onMessageAuthorGPSCall(LenaPerson person, String uid, LenaMessage message);
        void onMessageAuthorVideoCall(LenaPerson person, String uid, LenaMessage message);
        void onMessageAuthorChat(LenaPerson person, String uid, LenaMessage message);
        void onMessageAuthorAudioChat(LenaPerson person, String uid, LenaMessage message);
        void onMessageHide(LenaPerson person, String uid, LenaMessage message);
        void onMessageDelete(LenaPerson person, String uid, LenaMessage message);
        void onMessageViewed(LenaPerson person, String uid, LenaMessage message);
        void onMessageAudioComment(LenaPerson person, String uid, LenaMessage message);
        void onMessageShare(LenaPerson person, String uid, LenaMessage message);
        void onMessageComment(LenaPerson person, String uid, LenaMessage message);
        void onMessageLike(LenaPerson person, String uid);
        void onShowUserDetail(Context context, LenaPerson person);
        void onPersonFollow(LenaPerson person);
        void onPersonUnFollow(LenaPerson person);
        void onPersonLike(LenaPerson person);
        void onPersonShare(LenaPerson person);
    }

    /**
     * Same object as the inherited itemView. showUserDetail takes its Context from this field.
     */
    public View mItemView;

    DatabaseReference mUsersRef;

    DatabaseReference mPersonRef;
    DatabaseReference mFollowingsRef;
    DatabaseReference mFollowersRef;

    //data
    public MessageClickListener mListener;
    /**
     * The person currently bound to this row. Every click handler reads it when the tap happens
     * and does nothing while it is null, so assigning a new person is enough to retarget all the
     * handlers.
     */
    public LenaPerson mLenaPerson;

    //listeners
    public ValueEventListener mLikeListener;
    public ValueEventListener mLenaPersonListener;
    public ValueEventListener mFollowersListener;
    public ValueEventListener mFollowingsListener;
    public ValueEventListener mFollowingListener;
    public ValueEventListener mCommentListener;
    public ValueEventListener mShareListener;
    public ValueEventListener mViewedListener;

    //ui
    public View mSocialBar;
    public LinearLayout mTopView;
    public CardView mTopCardView;
    public LinearLayout mContentView;
    public LinearLayoutCompat mAuthorLayout;
    public Toolbar mAuthorToolbar;
    public ImageView mIconView;
    public ImageView mFollowView;
    public ImageView mInviteView;
    public AppCompatTextView mAuthorText;
    public AppCompatTextView mAuthorDetailText;
    public AppCompatTextView mAuthorPhoneText;
    public LinearLayoutCompat mSeparator;
    public AppCompatTextView mSeparatorText;
    public CheckBox mCheckBox;
    public LinearLayoutCompat mAuthorTextLayout;
    public LenaPlayerFab mLenaAuthorPlayerFab;
    public FloatingActionButton mAuthorPlayerFab;
    public ProgressBar mAuthorPlayInfiniteProgressBar;
    public ProgressBar mAuthorPlayProgressBar;
    public ImageView mAuthorAudioIcon;
    /**
     * Gate used only by showAuthorAudioIcon. hideAuthorAudioIcon ignores it, so clearing it keeps
     * the icon hidden through playback callbacks that would otherwise show it again. setupUI
     * resets it to true.
     */
    public boolean mCanAudioIconBeShown;
    public ImageView mAuthorAudioMessageIcon;
    public ImageView mAuthorChatIcon;
    public ImageView mAuthorShareIcon;
    public ImageView mAuthorAudioCallIcon;
    public ImageView mAuthorGPSCallIcon;
    public ImageView mAuthorVideoCallIcon;
    public AppCompatTextView mTimestampText;
    public AppCompatTextView mAudioPlayTimerText;
    public AppCompatTextView mAudioPlayDurationText;
    public View mSocialBarSeparator;
    public ImageView mLikeIcon;
    public ImageView mCommentIcon;
    public ImageView mShareIcon;
    public ImageView mViewedIcon;
    public ImageView mAudioCommentIcon;
    public AppCompatTextView mNumLikesText;
    public AppCompatTextView mNumCommentsText;
    public AppCompatTextView mNumSharesText;
    public AppCompatTextView mNumViewedText;
    public LenaPlayerFab mLenaPlayerFab;

    //data
    public boolean mIsLenaliUser;
    public boolean mIsRecycled;
    /**
     * Player handed to the author fab by setupFilePlayer and released by stop. This class only
     * reads it and never assigns it.
     */
    public LenaPlayer mLenaPlayer;

    /**
     * Only stores the item view; no child views are looked up here. Call setupUI before any
     * setter, or every field is null and most setters silently do nothing.
     */
    public LenaPersonViewHolder(View itemView) {
        super(itemView);
        mItemView = itemView;
    }

    /**
     * Each findViewById may return null when the inflated layout lacks that view, so each listener
     * is attached only to views that exist. Later methods null-check the same fields for the same
     * reason.
     */
    public void setupUI(){
        mTopCardView = (CardView) itemView.findViewById(R.id.top_card_view);
        mTopView = (LinearLayout) itemView.findViewById(R.id.top_view);
        mContentView = (LinearLayout) itemView.findViewById(R.id.content_view);
        mAuthorLayout = (LinearLayoutCompat) itemView.findViewById(R.id.author_view);
        mIconView = (ImageView) itemView.findViewById(R.id.message_author_icon);
        mInviteView = (ImageView) itemView.findViewById(R.id.author_invite_icon);
        mFollowView = (ImageView) itemView.findViewById(R.id.author_follow_icon);
        mAuthorText = (AppCompatTextView) itemView.findViewById(R.id.message_author_name);
        mAuthorDetailText = (AppCompatTextView) itemView.findViewById(R.id.message_author_detail);
        mAuthorPhoneText = (AppCompatTextView) itemView.findViewById(R.id.message_author_phone);
        mCheckBox = (CheckBox) itemView.findViewById(R.id.check_box);
        mSeparator = (LinearLayoutCompat) itemView.findViewById(R.id.separator);
        mSeparatorText = (AppCompatTextView) itemView.findViewById(R.id.separator_text);
        mAuthorTextLayout = (LinearLayoutCompat) itemView.findViewById(R.id.message_author_layout);
        mLenaAuthorPlayerFab = (LenaPlayerFab) itemView.findViewById(R.id.author_player_fab_layout);
        // The play button and the two progress bars are searched only inside the author fab. A
        // layout without the fab leaves all three null, and setupFilePlayer then returns false,
        // which disables author audio playback.
        if (mLenaAuthorPlayerFab != null) {
            mAuthorPlayerFab = mLenaAuthorPlayerFab.findViewById(R.id.play_fab);
            mAuthorPlayInfiniteProgressBar = mLenaAuthorPlayerFab.findViewById(R.id.play_infinite_progress);
            mAuthorPlayProgressBar = mLenaAuthorPlayerFab.findViewById(R.id.play_progress);
        }
        mAudioPlayTimerText = itemView.findViewById(R.id.play_timer_text);
        mAudioPlayDurationText = itemView.findViewById(R.id.play_duration_text);
        mTimestampText = (AppCompatTextView) itemView.findViewById(R.id.message_timestamp);
        mSocialBar = (View) itemView.findViewById(R.id.social_bar);
        mSocialBarSeparator = (View) itemView.findViewById(R.id.social_bar_separator);
        mAuthorToolbar = (Toolbar) itemView.findViewById(R.id.author_toolbar);
        mAuthorAudioIcon = itemView.findViewById(R.id.message_author_audio_icon);
        // Re-enables the audio icon gate each time the views are bound.
        mCanAudioIconBeShown = true;
        mAuthorAudioMessageIcon = itemView.findViewById(R.id.author_audio_message_icon);
        if(mAuthorAudioMessageIcon != null) {
            // The person-level icons send null for uid and message, unlike the toolbar items,
            // which send the person's uid.
            mAuthorAudioMessageIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mListener != null && mLenaPerson != null) {
                        mListener.onMessageAuthorAudioChat(mLenaPerson, null, null);
                    }
                }
            });
        }
        mAuthorChatIcon = itemView.findViewById(R.id.author_chat_icon);
        if(mAuthorChatIcon != null) {
            mAuthorChatIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mListener != null && mLenaPerson != null) {
                        mListener.onMessageAuthorChat(mLenaPerson, null, null);
                    }
                }
            });
        }
        mAuthorAudioCallIcon = itemView.findViewById(R.id.author_audio_call_icon);
        if(mAuthorAudioCallIcon != null) {
            mAuthorAudioCallIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mListener != null && mLenaPerson != null) {
                        mListener.onMessageAuthorCall(mLenaPerson, null, null);
                    }
                }
            });
        }
        mAuthorGPSCallIcon = itemView.findViewById(R.id.author_gps_call_icon);
        if(mAuthorGPSCallIcon != null) {
            mAuthorGPSCallIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mListener != null && mLenaPerson != null) {
                        mListener.onMessageAuthorGPSCall(mLenaPerson, null, null);
                    }
                }
            });
        }
        mAuthorVideoCallIcon = itemView.findViewById(R.id.author_video_call_icon);
        if(mAuthorVideoCallIcon != null) {
            mAuthorVideoCallIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mListener != null && mLenaPerson != null) {
                        mListener.onMessageAuthorVideoCall(mLenaPerson, null, null);
                    }
                }
            });
        }
        mAuthorShareIcon = itemView.findViewById(R.id.author_share_icon);
        if(mAuthorShareIcon != null) {
            mAuthorShareIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mListener != null && mLenaPerson != null) {
                        mListener.onMessageShare(mLenaPerson, null, null);
                    }
                }
            });
        }
        // Defaults to the registered-user appearance. A caller that wants the invite button
        // instead must clear this after setupUI and before setIcon, which reads it.
        mIsLenaliUser = true;
    }

    /**
     * Setup the lena toolbar
     */
    public void setupToolbar(final Toolbar toolbar){
        // A layout without a toolbar makes this a no-op.
        if(toolbar == null){return;}

        // Return values: done, search and voice fall through to the final return true, so they are
        // reported as handled. Call, chat and delete return true directly, and unknown ids return
        // false so the toolbar can pass them on to other handlers.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch(item.getItemId()){
                    case R.id.action_done:
                    case R.id.action_search:
                        break;
                    case R.id.action_call:
                        if(mListener != null && mLenaPerson != null) {
                            mListener.onMessageAuthorCall(mLenaPerson, mLenaPerson.getUid(), null);
                        }
                        return true;
                    case R.id.action_voice:
                        if(mListener != null && mLenaPerson != null) {
                            mListener.onMessageAuthorAudioChat(mLenaPerson, mLenaPerson.getUid(), null);
                        }
                        break;
                    case R.id.action_chat:
                        if(mListener != null && mLenaPerson != null) {
                            mListener.onMessageAuthorChat(mLenaPerson, mLenaPerson.getUid(), null);
                        }
                        return true;
                    case R.id.action_delete:
                        if(mListener != null  && mLenaPerson != null) {
                            mListener.onMessageDelete(mLenaPerson, mLenaPerson.getUid(), null);
                        }
                        return true;
                    default:
                        return false;
                }
                return true;
            }
        });

        // Clearing the menu before inflating keeps a recycled holder from stacking duplicate menu
        // items when setupToolbar runs again.
        if(toolbar.getMenu() != null) {
            toolbar.getMenu().clear();
            toolbar.inflateMenu(R.menu.menu_message_toolbar);

            // Decided once, when the menu is built, so mLenaPerson must already be set. When its
            // uid matches the signed-in user ignoring case, delete is shown and chat is relabelled
            // with the notebook string. For anyone else, delete is hidden and chat keeps the chat
            // label.
            if (mLenaPerson != null && mLenaPerson.getUid() != null
                    && mLenaPerson.getUid().equalsIgnoreCase(FirebaseUtil.getCurrentUserId())) {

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
     * DrawableCompat.wrap makes the tint apply on older API levels too. Callers must use the
     * returned drawable, because the tint is set on the wrapper, which may be a different object
     * from d.
     */
    public static Drawable setTint(Drawable d, int color) {
        Drawable wrapped = DrawableCompat.wrap(d);
        DrawableCompat.setTint(wrapped, color);
        return wrapped;
    }

    /**
     * Must run after setAuthorName: the placeholder avatar is built from the text already shown in
     * mAuthorText. The follow icon is always hidden here, although it still gets a handler that
     * toggles follow for the bound person.
     */
    public void setIcon(String photoUrl) {
        if(mFollowView != null) {
            mFollowView.setVisibility(View.GONE);
            mFollowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ( mLenaPerson != null
                            && LenaliActivity.isInstantiated()) {
                        LenaliActivity.getInstance().followUnFollowUser(mLenaPerson.getUid(), null);
                    }
                }
            });
        }

        if (mIconView != null) {

            // Non-registered users: the avatar is made INVISIBLE rather than GONE so it keeps its
            // space, and the invite button is shown in its place. The invite sends the displayed
            // phone text, or null when that text is empty.
            if (!mIsLenaliUser) {
                mIconView.setVisibility(View.INVISIBLE);
                if(mInviteView != null) {
                    mInviteView.setVisibility(View.VISIBLE);
                    mInviteView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(LenaliActivity.isInstantiated()) {
                                LenaliActivity.getInstance().sendInvite(
                                        mAuthorPhoneText != null
                                                && !mAuthorPhoneText.getText().toString().isEmpty() ?
                                        mAuthorPhoneText.getText().toString() : null
                                );
                            }
                        }
                    });
                }

            } else { //user is lenali user
                // Registered users: the avatar is shown and the invite is hidden. One of three
                // sources is chosen: the name-based placeholder plus the photo, the photo alone,
                // or the unknown-user image.
                mIconView.setVisibility(View.VISIBLE);
                if(mInviteView != null) {
                    mInviteView.setVisibility(View.INVISIBLE);
                }
                if (mAuthorText != null
                        && mAuthorText.getVisibility() == View.VISIBLE
                        && mAuthorText.getText() != null
                        && !mAuthorText.getText().toString().isEmpty()) {

                    // The drawable built from the displayed name is passed to the photo loader as
                    // its placeholder.
                    TextDrawable drawable = LenaliUtils.setImageFromName(mAuthorText.getText().toString(), mIconView);

                    // With an Activity context, loading is skipped while the activity is
                    // finishing. In this branch it is also skipped when there is no photo URL. Any
                    // other context loads without these checks.
                    if (mIconView.getContext() instanceof Activity || mIconView.getContext() instanceof AppCompatActivity){
                        Activity activity = (Activity) mIconView.getContext();
                        if (activity != null && !activity.isFinishing() && photoUrl != null) {
                            GlideUtil.loadProfileIcon(photoUrl, mIconView, drawable);
                        }
                    }else{
                        GlideUtil.loadProfileIcon(photoUrl, mIconView, drawable);
                    }

                } else if (photoUrl != null) {
                    if (mIconView.getContext() instanceof Activity || mIconView.getContext() instanceof AppCompatActivity){
                        Activity activity = (Activity) mIconView.getContext();
                        if (activity != null && !activity.isFinishing() ) {
                            GlideUtil.loadProfileIcon(photoUrl, mIconView);
                        }
                    }else{
                        GlideUtil.loadProfileIcon(photoUrl, mIconView);
                    }

                } else {
                    // Reached only when no name is shown and there is no photo URL.
                    mIconView.setImageResource(R.drawable.unknown_small);
                }

                // Tapping the avatar opens the person's detail screen through showUserDetail, but
                // only once the bound person has a uid.
                mIconView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(mLenaPerson != null && mLenaPerson.getUid() != null) {
                            showUserDetail(mLenaPerson.getUid(), mLenaPerson.getId());
                        }
                    }
                });
            }
        }
    }

    /**
     * Returns whether the phone row is visible; null or empty input hides it. Tapping the number
     * plays the person's recorded audio through playAuthorAudio rather than placing a call.
     */
    public boolean setAuthorPhone(String phone) {
        if (phone == null || phone.isEmpty()) {
            mAuthorPhoneText.setVisibility(View.GONE);
            return false;
        } else {
            mAuthorPhoneText.setVisibility(View.VISIBLE);
            mAuthorPhoneText.setText(phone);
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

    /**
     * Returns true only when a non-empty name is shown. It returns false when the view is absent
     * or when the name is null or empty, in which case the name view is hidden. Tapping the name
     * plays the author audio.
     */
    public boolean setAuthorName(String name) {
        if (mAuthorText != null) {
            if (name == null || name.isEmpty()) {
                mAuthorText.setVisibility(View.GONE);
            } else {
                mAuthorText.setVisibility(View.VISIBLE);
                mAuthorText.setText(name);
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
     * Same rules as setAuthorName, but it takes a SpannableString so highlight spans survive
     * setText. Emptiness is tested on the plain text of the spans.
     */
    public boolean setHighlightedAuthorName(SpannableString highlightedText) {
        if (mAuthorText != null) {
            if (highlightedText == null || highlightedText.toString().isEmpty()) {
                mAuthorText.setVisibility(View.GONE);
            } else {
                mAuthorText.setVisibility(View.VISIBLE);
                mAuthorText.setText(highlightedText);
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
     * Joins profession and city into one line, with profession first. Examples: ("Lyon", "Nurse")
     * gives "Nurse, Lyon"; ("Lyon", "") gives "Lyon"; (null, "Nurse") gives "Nurse". When both are
     * empty, the view is hidden and the method returns false.
     */
    public boolean setAuthorDetail(String city, String profession) {
        if (mAuthorDetailText != null) {
            if ( (city == null || city.isEmpty()) && (profession == null || profession.isEmpty())) {
                mAuthorDetailText.setVisibility(View.GONE);
            } else {

                if (profession == null || profession.isEmpty()) {
                    profession = city;
                } else if (city != null && !city.isEmpty()) {
                    profession = profession + ", " + city;
                }

                mAuthorDetailText.setText(profession);
                mAuthorDetailText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mLenaPerson != null) {
                            playAuthorAudio();
                        }
                    }
                });
                if(mAuthorDetailText != null) {
                    mAuthorDetailText.setVisibility(View.VISIBLE);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Plays exactly one recording, chosen in the order name, then profession, then city. There is
     * no fallback: if the chosen URL is rejected by setupFilePlayer, the next URL is not tried,
     * and the player widgets are hidden. With no URL at all, the static icon and the fab are
     * hidden.
     */
    protected void playAuthorAudio(){
        if (mLenaPerson != null && (mLenaPerson.getNameAudioUrl() != null
                || mLenaPerson.getProfessionAudioUrl() != null
                || mLenaPerson.getCityAudioUrl() != null)) {
            // The player widgets are only present when the layout contains the author player fab
            if (mAuthorPlayProgressBar != null) {
                // Both bars start hidden so that a rejected setup leaves no progress showing. They
                // are made visible again only once setupFilePlayer succeeds.
                mAuthorPlayProgressBar.setVisibility(View.GONE);
            }
            if (mAuthorPlayInfiniteProgressBar != null) {
                mAuthorPlayInfiniteProgressBar.setVisibility(View.GONE);
            }

            // Setup started, setup completed and start keep the fab visible and hide the static
            // icon. Setup failed, start failed, stop, start completed and teardown hide the fab
            // and restore the icon, subject to mCanAudioIconBeShown. onPause changes nothing, so a
            // paused player keeps its fab on screen.
            StartableListener listener = new StartableListener() {
                @Override
                public void onSetupStarted(Startable startable, Object object) {
                    if (mLenaAuthorPlayerFab != null) {
                        mLenaAuthorPlayerFab.setVisibility(View.VISIBLE);
                    }
                    hideAuthorAudioIcon();
                }

                @Override
                public void onSetupCompleted(Startable startable, Object object, int duration) {
                    if (mLenaAuthorPlayerFab != null) {
                        mLenaAuthorPlayerFab.setVisibility(View.VISIBLE);
                    }
                    hideAuthorAudioIcon();
                }

                @Override
                public void onSetupFailed(Startable startable, Object object, String reason) {
                    // The snackbar appears only when the listener is a BaseCompatActivity. Both
                    // branches end up showing the generic play-error text: the first passes the
                    // reason only when it already equals that text ignoring case, so any other
                    // failure reason is never shown to the user.
                    if (reason != null && mListener instanceof BaseCompatActivity) {
                        if(reason.equalsIgnoreCase(ResourceUtils.getString(R.string.error_play_audio))) {
                            ((BaseCompatActivity) mListener).showSnackErrorMessage(reason);
                        }else{
                            ((BaseCompatActivity) mListener).showSnackErrorMessage(ResourceUtils.getString(R.string.error_play_audio));
                        }
                    }
                    if (mLenaAuthorPlayerFab != null) {
                        mLenaAuthorPlayerFab.setVisibility(View.GONE);
                    }
                    showAuthorAudioIcon();
                }

                @Override
                public void onPause(Startable startable, Object object) {

                }

                @Override
                public void onStart(Startable startable, Object object) {
                    if (mLenaAuthorPlayerFab != null) {
                        mLenaAuthorPlayerFab.setVisibility(View.VISIBLE);
                    }
                    hideAuthorAudioIcon();
                }

                @Override
                public void onStartFailed(Startable startable, Object object, String reason) {
                    if (mLenaAuthorPlayerFab != null) {
                        mLenaAuthorPlayerFab.setVisibility(View.GONE);
                    }
                    showAuthorAudioIcon();
                }

                @Override
                public void onStop(Startable startable, Object object) {
                    if (mLenaAuthorPlayerFab != null) {
                        mLenaAuthorPlayerFab.setVisibility(View.GONE);
                    }
                    showAuthorAudioIcon();
                }

                @Override
                public void onStartCompleted(Startable startable, Object object) {
                    if (mLenaAuthorPlayerFab != null) {
                        mLenaAuthorPlayerFab.setVisibility(View.GONE);
                    }
                    showAuthorAudioIcon();
                }

                @Override
                public void onTeardown(Startable startable, Object object) {
                    if (mLenaAuthorPlayerFab != null) {
                        mLenaAuthorPlayerFab.setVisibility(View.GONE);
                    }
                    showAuthorAudioIcon();
                }
            };

            // The name recording takes precedence over the other two.
            if(mLenaPerson.getNameAudioUrl() != null) {
                if (setupFilePlayer(mLenaPlayer, mLenaAuthorPlayerFab, mAuthorPlayerFab, mAuthorPlayInfiniteProgressBar,
                        mAuthorPlayProgressBar, mLenaPerson.getNameAudioUrl(), listener, null, null, null)) {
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
                    if(mAuthorPlayerFab != null) {
                        // Simulating a press on the play button starts the click handler installed
                        // by setupClick, so a single tap on the name, detail or phone begins
                        // playback at once.
                        mAuthorPlayerFab.performClick();
                    }

                }else{
                    if(mLenaAuthorPlayerFab != null) {
                        mLenaAuthorPlayerFab.setVisibility(View.GONE);
                    }
                    if(mAuthorPlayerFab != null) {
                        mAuthorPlayerFab.setVisibility(View.GONE);
                    }
                    if(mAuthorPlayInfiniteProgressBar != null) {
                        mAuthorPlayInfiniteProgressBar.setVisibility(View.GONE);
                    }
                    if(mAuthorPlayProgressBar != null) {
                        mAuthorPlayProgressBar.setVisibility(View.GONE);
                    }
                }

            }else {
                if(mLenaPerson.getProfessionAudioUrl() != null) {
                    if (setupFilePlayer(mLenaPlayer, mLenaAuthorPlayerFab, mAuthorPlayerFab, mAuthorPlayInfiniteProgressBar,
                            mAuthorPlayProgressBar, mLenaPerson.getProfessionAudioUrl(), listener, null, null, null)) {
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
                }else{
                    // The city URL is non-null here: the outer check required at least one URL,
                    // and the name and profession URLs were both null.
                    if (setupFilePlayer(mLenaPlayer, mLenaAuthorPlayerFab, mAuthorPlayerFab, mAuthorPlayInfiniteProgressBar,
                            mAuthorPlayProgressBar, mLenaPerson.getCityAudioUrl(), listener, null, null, null)) {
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
            }
        }else{
            // No recordings exist, so there is nothing to offer: the static icon and the player
            // are both hidden.
            hideAuthorAudioIcon();
            if (mLenaAuthorPlayerFab != null) {
                mLenaAuthorPlayerFab.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns whether any recording exists. The fab is hidden in both cases because it is shown
     * only by playAuthorAudio. When there is audio, the static icon is shown instead, still
     * subject to mCanAudioIconBeShown.
     */
    public  boolean setAuthorAudio(String nameUrl, String professionUrl, String cityUrl) {
        if(nameUrl== null && professionUrl == null && cityUrl == null){
            hideAuthorAudioIcon();
            if (mLenaAuthorPlayerFab != null) {
                mLenaAuthorPlayerFab.setVisibility(View.GONE);
            }
            return false;
        }else{
            showAuthorAudioIcon();
            if (mLenaAuthorPlayerFab != null) {
                mLenaAuthorPlayerFab.setVisibility(View.GONE);
            }
            return true;
        }
    }

    public void enableAuthorAudio() {
    }

    /**
     * The bar and its separator line are always hidden together.
     */
    public void hideSocialBar(){
        if(mSocialBar != null){
            mSocialBar.setVisibility(View.GONE);
        }
        if(mSocialBarSeparator != null){
            mSocialBarSeparator.setVisibility(View.GONE);
        }
    }

    /**
     * Mirror of hideSocialBar; the bar and its separator are shown together.
     */
    public void showSocialBar(){
        if(mSocialBar != null){
            mSocialBar.setVisibility(View.VISIBLE);
        }
        if(mSocialBarSeparator != null){
            mSocialBarSeparator.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the icon regardless of mCanAudioIconBeShown.
     */
    public void hideAuthorAudioIcon(){
        if(mAuthorAudioIcon != null) {
            mAuthorAudioIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the icon only while the gate allows it, so playback callbacks cannot bring back an
     * icon the caller has suppressed.
     */
    public void showAuthorAudioIcon(){
        if(mAuthorAudioIcon != null
                && mCanAudioIconBeShown) {
            mAuthorAudioIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing when the item view is absent or LenaliActivity has not been instantiated. The
     * row's own context is passed so the detail screen can be launched from it.
     */
    protected void showUserDetail(String uid, String id) {
        View view = mItemView;
        if(view != null) {
            Context context = view.getContext();
            if (LenaliActivity.isInstantiated()) {
                LenaliActivity.getInstance().showUserDetail(context, uid, id);
            }
        }
    }

    /**
     * Requires a photo URL. If the app is not launched, or LenaliActivity has no instance,
     * LenaliActivity is started from the application context. FLAG_ACTIVITY_NEW_TASK is set on
     * that launch because the application context is not an Activity.
     */
    public void showProfilePhoto(){
        if(mLenaPerson != null && mLenaPerson.getPhotoUrl() != null){

            if(!ActivityLifecycle.getInstance().isLaunched()
                    || !LenaliActivity.isInstantiated()) {
                Intent lenaIntent = new Intent(LenaliApplication.getInstance()
                        .getApplicationContext(), LenaliActivity.class);
                lenaIntent.putExtra("request_parent", "move_to_back_requested");
                LenaliApplication.getInstance()
                        .getApplicationContext().startActivity(lenaIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }

            // Checked again on its own: the full-screen photo opens only if LenaliActivity has an
            // instance at this moment, not merely because the launch above was requested.
            if(LenaliActivity.isInstantiated()) {
                Intent intent = new Intent(new Intent(LenaliActivity.getInstance(), MyFullScreenActivity.class));
                intent.putExtra("context_key", mLenaPerson.getUid());
                intent.putExtra("image_url", mLenaPerson.getPhotoUrl());
                LenaliActivity.getInstance().startActivity(intent);
            }
        }
    }

    /**
     * Can be set before or after setupUI, since every handler reads this field when the tap
     * happens.
     */
    public void setMessageClickListener(MessageClickListener listener){
        mListener = listener;
    }

    /**
     * Returns false without touching anything when any of the four widgets is null or the URL is
     * null. It also returns false when the URL is neither an existing local file nor an https
     * address, so an http address is refused unless it names an existing file. Otherwise it arms
     * the container and returns true. The timer, duration and video views may be null; every
     * caller here passes null for all three.
     */
    protected boolean setupFilePlayer(LenaPlayer player, LenaPlayerFab container, FloatingActionButton button,
                                      ProgressBar spinner, ProgressBar progress, String fileUrl, StartableListener listener,
                                      AppCompatTextView timer, AppCompatTextView duration, VideoView videoView) {
        if (button == null || container == null || spinner == null || progress == null) {
            return false;
        }

        if (fileUrl == null) {
            return false;
        }

        if (!LenaliUtils.fileExists(fileUrl) && !fileUrl.startsWith("https://")) {
            return false;
        }
        // The container receives its widgets first, then its click behaviour for this URL and
        // listener, and finally the shared player.
        container.initUI(button, spinner, progress);
        container.setupClick(fileUrl, true, timer, duration, listener, videoView);
        container.setLenaPlayer(player);
        return true;
    }

    /**
     * Releases the player through teardown. Does nothing when no player has been assigned.
     */
    public void stop() {
        if(mLenaPlayer != null){
            mLenaPlayer.teardown();
        }
    }
}

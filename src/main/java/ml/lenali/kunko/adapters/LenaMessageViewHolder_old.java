/*
 * Renders one message card in a RecyclerView list. The constructor looks up all child views once
 * through setupUI and attaches click listeners that read mMessage, mLenaPerson and mListener when
 * a click happens, so a recycled holder can be rebound just by reassigning those fields. After
 * assigning the fields, the binder calls the set* methods (text, photo, audio, video, update
 * button, timestamp, counters). Each of these shows or hides one section, depending on which
 * message fields are non-null. Message audio and the author's name, profession or city clips all
 * go through setupFilePlayer, which attaches a LenaPlayerFab to the shared mLenaPlayer. Toolbar
 * menu visibility is worked out in setupToolbar from whatever message and listener are bound at
 * the moment it runs.
 */
package ml.lenali.kunko.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.youtube.player.YouTubeThumbnailView;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import ml.lenali.kunko.BaseCompatActivity;
import ml.lenali.kunko.FirebaseUtil;
import ml.lenali.kunko.GlideUtil;
import ml.lenali.kunko.LenaPeopleDetailsActivity;
import ml.lenali.kunko.LenaliActivity;
import ml.lenali.kunko.LenaliApplication;
import ml.lenali.kunko.LenaliCommentsActivity;
import ml.lenali.kunko.LenaliUtils;
import ml.lenali.kunko.MyFullScreenActivity;
import ml.lenali.kunko.R;
import ml.lenali.kunko.core.utils.ActivityLifecycle;
import ml.lenali.kunko.core.utils.ResourceUtils;
import ml.lenali.kunko.models.LenaMessage;
import ml.lenali.kunko.models.LenaPerson;
import ml.lenali.kunko.services.CallService;
import ml.lenali.lenaplayer.LenaPlayer;
import ml.lenali.lenaplayer.LenaPlayerFab;
import ml.lenali.lenaplayer.Startable;
import ml.lenali.lenaplayer.StartableListener;

/**
 * View holder for a message card. The holder survives recycling, so every set* method must set
 * visibility in both directions; otherwise a section from a previous message stays visible.
 */
public class LenaMessageViewHolder_old extends RecyclerView.ViewHolder {
    private final String TAG = "LenaMessageViewHolder";

    /**
     * Number of lines shown while the text is collapsed. The click toggle in setText compares
     * getMaxLines against this exact value to decide which way to switch.
     */
    public static final int MESSAGE_TEXT_MAX_LINES = 6;

    /**
     * Same view as the inherited itemView. setupUI returns without binding anything when this is
     * null.
     */
    public View mItemView;

    // All UI research only once
    public CardView mTopCardView;
    public LinearLayout mTopView;
    public LinearLayout mContentView;
    public ImageView mIconView;
    public LinearLayoutCompat mAuthorLayout;
    public AppCompatTextView mAuthorText;
    public AppCompatTextView mAuthorDetailText;
    public LinearLayoutCompat mAuthorTextLayout;
    /**
     * Container for the author audio controls. Its play button and progress bars are looked up
     * inside it because the same child ids repeat in the photo and audio player containers.
     */
    public LenaPlayerFab mLenaAuthorPlayerFab;
    public FloatingActionButton mAuthorPlayerFab;
    public ProgressBar mAuthorPlayInfiniteProgressBar;
    public ProgressBar mAuthorPlayProgressBar;
    public ImageView mAuthorAudioIcon;
    public AppCompatTextView mAudioPlayTimerText;
    public AppCompatTextView mAudioPlayDurationText;
    public Toolbar mAuthorToolbar;
    public LinearLayoutCompat mLenaTubeLayout;
    public YouTubeThumbnailView mLenaTubeThumbnailView;
    public ImageView mLenaTubePlayerIcon;
    public LinearLayoutCompat mSeparatorLayout;
    public AppCompatTextView mSeparatorText;
    public View mSocialBar;
    public LinearLayoutCompat mButtonLayout;
    public ImageView mButtonIcon;
    public AppCompatTextView mButtonText;
    public LinearLayoutCompat mPhotoLayout;
    public ImageView mMessagePhotoView;
    public ProgressBar mPhotoProgressBar;
    public LinearLayoutCompat mTextLayout;
    public AppCompatTextView mMessageText;
    public LinearLayoutCompat mAudioLayout;
    /**
     * Player container for a message that has audio but no thumbnail. It is used together with the
     * timer and duration texts.
     */
    public LenaPlayerFab mLenaAudioPlayerFab;
    public FloatingActionButton mAudioPlayerFab;
    public ProgressBar mAudioPlayInfiniteProgressBar;
    public ProgressBar mAudioPlayProgressBar;
    /**
     * Player container drawn over the photo. setAudio uses it instead of mAudioLayout when the
     * message has a thumbnail, and it gets no timer or duration text.
     */
    public LenaPlayerFab mLenaPhotoPlayerFab;
    public FloatingActionButton mPhotoPlayerFab;
    public ProgressBar mPhotoPlayInfiniteProgressBar;
    public ProgressBar mPhotoPlayProgressBar;
    public SurfaceView mMessageSurfaceView;
    public AppCompatTextView mTimestampText;
    public AppCompatTextView mNumLikesText;
    public AppCompatTextView mNumCommentsText;
    public AppCompatTextView mNumSharesText;
    public AppCompatTextView mNumViewedText;
    public ImageView mLikeIcon;
    public ImageView mCommentIcon;
    public ImageView mAudioCommentIcon;
    public ImageView mShareIcon;
    public ImageView mViewedIcon;

    // Raw data
    public String mModelKey;
    /**
     * Author bound to this card. Every action listener returns early while it is null, and its uid
     * is the fallback key when no message is bound.
     */
    public LenaPerson mLenaPerson;
    /**
     * Message bound to this card. It may be null for a person-only card, in which case the
     * listeners pass mLenaPerson's uid as the key and a null message.
     */
    public LenaMessage mMessage;
    public LenaPlayerFab mLenaPlayerFab;
    /**
     * Player handed to setupFilePlayer for author clips and for message audio alike, so both kinds
     * of playback use this one instance.
     */
    public LenaPlayer mLenaPlayer;

    DatabaseReference mUsersRef;
    DatabaseReference mFollowingsRef;
    DatabaseReference mFollowersRef;
    DatabaseReference mPersonRef;
    public ValueEventListener mLenaPersonListener;
    public ValueEventListener mFollowingsListener;
    public ValueEventListener mFollowersListener;
    public ValueEventListener mFollowingListener;
    public ValueEventListener mMessageListener;
    public ValueEventListener mLikeListener;
    public ValueEventListener mCommentListener;
    public ValueEventListener mShareListener;
    public ValueEventListener mViewedListener;

    public boolean mIsRecycled;
    /**
     * Receives the user's actions. setupToolbar also checks its runtime type to decide whether to
     * hide the alert item, and the player listeners check it to decide whether a snackbar can be
     * shown.
     */
    public LenaPersonViewHolder.MessageClickListener mListener;

    /**
     * Runs setupUI straight away. At that moment mMessage and mListener are still null, which
     * affects the toolbar menu built there.
     */
    public LenaMessageViewHolder_old(View itemView) {
        super(itemView);

        mItemView = itemView;

        setupUI();
    }

    /**
     * Looks up all child views and attaches the click listeners that last for the holder's
     * lifetime. Any view can be null in a layout that lacks it, which is why every later use is
     * null-checked.
     */
    public void setupUI() {
        if (mItemView == null) {
            return;
        }

        // Get item views
        mTopCardView = itemView.findViewById(R.id.top_card_view);
        mTopView = itemView.findViewById(R.id.top_view);
        mContentView = itemView.findViewById(R.id.content_view);
        mAuthorLayout = (LinearLayoutCompat) itemView.findViewById(R.id.author_view);
        mIconView = (ImageView) itemView.findViewById(R.id.message_author_icon);
        mAuthorText = (AppCompatTextView) itemView.findViewById(R.id.message_author_name);
        mAuthorDetailText = (AppCompatTextView) itemView.findViewById(R.id.message_author_detail);
        mAuthorTextLayout = (LinearLayoutCompat) itemView.findViewById(R.id.message_author_layout);
        mLenaAuthorPlayerFab = (LenaPlayerFab) itemView.findViewById(R.id.author_player_fab_layout);
        // The play button and both progress bars are looked up only when the container exists.
        // Otherwise they stay null, and setupFilePlayer then refuses to set up author playback.
        if (mLenaAuthorPlayerFab != null) {
            mAuthorPlayerFab = (FloatingActionButton) mLenaAuthorPlayerFab.findViewById(R.id.play_fab);
            mAuthorPlayInfiniteProgressBar = (ProgressBar) mLenaAuthorPlayerFab.findViewById(R.id.play_infinite_progress);
            mAuthorPlayProgressBar = (ProgressBar) mLenaAuthorPlayerFab.findViewById(R.id.play_progress);
        }
        mAudioPlayTimerText = (AppCompatTextView) itemView.findViewById(R.id.play_timer_text);
        mAudioPlayDurationText = (AppCompatTextView) itemView.findViewById(R.id.play_duration_text);
        mSocialBar = itemView.findViewById(R.id.social_bar);
        mAuthorToolbar = (Toolbar) itemView.findViewById(R.id.author_toolbar);
        // setupToolbar runs here before any message is bound. Because mMessage is null, the owner
        // check fails and the non-owner menu is built until setupToolbar is called again.
        setupToolbar(mAuthorToolbar);
        mAuthorAudioIcon = (ImageView) itemView.findViewById(R.id.message_author_audio_icon);
        mLenaTubeLayout = (LinearLayoutCompat) itemView.findViewById(R.id.lenatube_layout);
        mLenaTubeThumbnailView = (YouTubeThumbnailView) itemView.findViewById(R.id.lenatube_thumbnail_icon);
        mLenaTubePlayerIcon = (ImageView) itemView.findViewById(R.id.lenatube_player_icon);
        mButtonLayout = (LinearLayoutCompat) itemView.findViewById(R.id.button_layout);
        mButtonIcon = (ImageView) itemView.findViewById(R.id.message_button_icon);
        mButtonText = (AppCompatTextView) itemView.findViewById(R.id.message_button_text);
        mMessagePhotoView = (ImageView) itemView.findViewById(R.id.message_photo);
        mPhotoLayout = (LinearLayoutCompat) itemView.findViewById(R.id.photo_view);
        mPhotoProgressBar = (ProgressBar) itemView.findViewById(R.id.photo_progress_infinite);
        mMessageText = (AppCompatTextView) itemView.findViewById(R.id.message_text);
        mAudioLayout = (LinearLayoutCompat) itemView.findViewById(R.id.audio_view);
        mLenaPhotoPlayerFab = (LenaPlayerFab) itemView.findViewById(R.id.photo_player_fab_layout);
        if (mLenaPhotoPlayerFab != null) {
            mPhotoPlayerFab = (FloatingActionButton) mLenaPhotoPlayerFab.findViewById(R.id.play_fab);
            mPhotoPlayInfiniteProgressBar = (ProgressBar) mLenaPhotoPlayerFab.findViewById(R.id.play_infinite_progress);
            mPhotoPlayProgressBar = (ProgressBar) mLenaPhotoPlayerFab.findViewById(R.id.play_progress);
        }
        mLenaAudioPlayerFab = (LenaPlayerFab) itemView.findViewById(R.id.player_fab_layout);
        if (mLenaAudioPlayerFab != null) {
            mAudioPlayerFab = (FloatingActionButton) mLenaAudioPlayerFab.findViewById(R.id.play_fab);
            mAudioPlayInfiniteProgressBar = (ProgressBar) mLenaAudioPlayerFab.findViewById(R.id.play_infinite_progress);
            mAudioPlayProgressBar = (ProgressBar) mLenaAudioPlayerFab.findViewById(R.id.play_progress);
        }
        mTextLayout = (LinearLayoutCompat) itemView.findViewById(R.id.text_view);
        mTimestampText = (AppCompatTextView) itemView.findViewById(R.id.message_timestamp);
        mNumLikesText = (AppCompatTextView) itemView.findViewById(R.id.message_like_text);
        mNumCommentsText = (AppCompatTextView) itemView.findViewById(R.id.message_comment_text);
        mNumSharesText = (AppCompatTextView) itemView.findViewById(R.id.message_share_text);
        mNumViewedText = (AppCompatTextView) itemView.findViewById(R.id.message_viewed_text);
        // Section separator layout and text
        mSeparatorLayout = (LinearLayoutCompat) itemView.findViewById(R.id.separator);
        mSeparatorText = (AppCompatTextView) itemView.findViewById(R.id.separator_text);
        // The section separator starts hidden. Nothing else in this holder shows it.
        if (mSeparatorLayout != null)
            mSeparatorLayout.setVisibility(View.GONE);

        if (mMessagePhotoView != null) {
            mMessagePhotoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Nothing opens without a photo URL, so a message whose photo is still
                    // uploading ignores taps.
                    if (mMessage == null || mMessage.getPhotoUrl() == null) {
                        return;
                    }

                    // Make sure LenaliActivity is running before opening the full screen view
                    if (!ActivityLifecycle.getInstance().isLaunched() ||
                            !LenaliActivity.isInstantiated()) {
                        Intent startActivity =  new Intent(LenaliApplication.getInstance().getApplicationContext(), LenaliActivity.class);
                        startActivity.putExtra("request_parent", "move_to_back_requested");
                        LenaliApplication.getInstance().getApplicationContext().startActivity(startActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                    // Starting an activity is asynchronous, so when the activity was missing on
                    // the check above, this block normally does not run on the same tap. The
                    // full-screen view then opens on a later tap.
                    if (LenaliActivity.isInstantiated()) {
                        Intent intent_full_screen = new Intent(new Intent(LenaliActivity.getInstance(), MyFullScreenActivity.class));
                        intent_full_screen.putExtra("context_key", mMessage.getKey());
                        intent_full_screen.putExtra("image_url", mMessage.getPhotoUrl());
                        LenaliActivity.getInstance().startActivity(intent_full_screen);
                    }
                }
            });
            // The photo stays hidden behind the logo placeholder until setPhoto finds a photo
            // storage URI and shows it.
            mMessagePhotoView.setVisibility(View.GONE);
            mMessagePhotoView.setImageResource(R.drawable.setup_welcome_logo);
        }

        // Like Button
        mLikeIcon = (ImageView) itemView.findViewById(R.id.message_like_icon);
        if (mLikeIcon != null) {
            mLikeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mListener == null || mLenaPerson == null) {
                        return;
                    }

                    // The key is the message key when a message is bound, and otherwise the
                    // person's uid. For example, a person-only card reports the author's uid as
                    // the liked key. The other buttons and the toolbar choose their key the same
                    // way.
                    mListener.onMessageLike(mLenaPerson, (mMessage != null)? mMessage.getKey(): mLenaPerson.getUid());
                }
            });
        }

        // Comment button
        mCommentIcon = (ImageView) itemView.findViewById(R.id.message_comment_icon);
        if (mCommentIcon != null) {
            mCommentIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mListener == null || mLenaPerson == null) {
                        return;
                    }

                    // mMessage is passed even when null, so the listener must accept a null
                    // message together with a uid key.
                    mListener.onMessageComment(mLenaPerson, (mMessage != null)? mMessage.getKey(): mLenaPerson.getUid(), mMessage);
                }
            });
        }
        // Audio comment button
        mAudioCommentIcon = (ImageView) itemView.findViewById(R.id.message_audio_comment_icon);
        if (mAudioCommentIcon != null) {
            mAudioCommentIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mListener == null || mLenaPerson == null) {
                        return;
                    }

                    mListener.onMessageAudioComment(mLenaPerson, (mMessage != null)? mMessage.getKey(): mLenaPerson.getUid(), mMessage);
                }
            });
        }
        // Share button
        mShareIcon = (ImageView) itemView.findViewById(R.id.message_share_icon);
        if (mShareIcon != null) {
            mShareIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mListener == null || mLenaPerson == null) {
                        return;
                    }

                    mListener.onMessageShare(mLenaPerson, (mMessage != null)? mMessage.getKey(): mLenaPerson.getUid(), mMessage);
                }
            });
        }
        // Viewed button
        mViewedIcon = (ImageView) itemView.findViewById(R.id.message_viewed_icon);
        if (mViewedIcon != null) {
            mViewedIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mListener == null || mLenaPerson == null) {
                        return;
                    }

                    mListener.onMessageViewed(mLenaPerson, (mMessage != null)? mMessage.getKey(): mLenaPerson.getUid(), mMessage);
                }
            });
        }
    }

    /**
     * Attaches the menu click handler and rebuilds the menu from scratch. Item visibility depends
     * on whether the current user owns mMessage, and on mListener's type when this runs.
     */
    public void setupToolbar(final Toolbar toolbar) {
        if (toolbar == null)
            return;
        
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Done and search are consumed, returning true, without any action.
                switch (item.getItemId()) {
                    case R.id.action_done:
                    case R.id.action_search:
                        break;

                    // The alert action goes to the main activity rather than to mListener, so it
                    // still works when no listener is set, as long as the activity instance
                    // exists.
                    case R.id.action_alert:
                        if (LenaliActivity.isInstantiated() && mLenaPerson != null) {
                            LenaliActivity.getInstance().onMessageAlert(mLenaPerson, (mMessage != null)? mMessage.getKey(): mLenaPerson.getUid(), mMessage);
                        }
                        break;

                    case R.id.action_chat:
                        if (mListener != null && mLenaPerson != null) {
                            mListener.onMessageAuthorChat(mLenaPerson, (mMessage != null)? mMessage.getKey(): mLenaPerson.getUid(), mMessage);
                        }
                        break;

                    case R.id.action_voice:
                        if (mListener != null && mLenaPerson != null) {
                            mListener.onMessageAuthorAudioChat(mLenaPerson, (mMessage != null)? mMessage.getKey(): mLenaPerson.getUid(), mMessage);
                        }
                        break;

                    case R.id.action_video_call:
                        if (mListener != null && mLenaPerson != null) {
                            mListener.onMessageAuthorVideoCall(mLenaPerson, (mMessage != null)? mMessage.getKey(): mLenaPerson.getUid(), mMessage);
                        }
                        break;

                    case R.id.action_call:
                        if (mListener != null && mLenaPerson != null) {
                            mListener.onMessageAuthorCall(mLenaPerson, (mMessage != null)? mMessage.getKey(): mLenaPerson.getUid(), mMessage);
                        }
                        break;

                    // The owner's delete and the listed users' delete both end up in the same
                    // onMessageDelete callback, which receives the same key and message.
                    case R.id.action_delete:
                    case R.id.action_admin_delete:
                        if (mListener != null && mLenaPerson != null) {
                            mListener.onMessageDelete(mLenaPerson, (mMessage != null)? mMessage.getKey(): mLenaPerson.getUid(), mMessage);
                        }
                        break;

                    // Following is toggled by the author's uid through the main activity, with
                    // null passed as its second argument.
                    case R.id.action_follow:
                        if (mLenaPerson != null && LenaliActivity.isInstantiated()) {
                            LenaliActivity.getInstance().followUnFollowUser(mLenaPerson.getUid(), null);
                        }
                        break;

                    // Returning false leaves unknown menu items to other handlers. Every handled
                    // case falls through to return true.
                    default:
                        return false;
                }
                return true;
            }
        });

        // Inflate toolbar icons
        if (toolbar.getMenu() != null) {
            toolbar.getMenu().clear();
            toolbar.inflateMenu(R.menu.menu_message_toolbar);

            // Follow and admin delete start hidden. Only the non-owner branch below can reveal
            // admin delete, and follow is never made visible here.
            if (toolbar.getMenu().findItem(R.id.action_follow) != null)
                toolbar.getMenu().findItem(R.id.action_follow).setVisible(false);
            if (toolbar.getMenu().findItem(R.id.action_admin_delete) != null)
                toolbar.getMenu().findItem(R.id.action_admin_delete).setVisible(false);

            // Ownership is a case-insensitive match between the message uid and the signed-in
            // user's id. It needs a bound message, so the constructor's call always takes the
            // non-owner branch.
            if (mMessage != null && mMessage.getUid() != null &&
                FirebaseUtil.getCurrentUserId() != null && mMessage.getUid().equalsIgnoreCase(FirebaseUtil.getCurrentUserId())) {
                // This is the owner
                if (toolbar.getMenu().findItem(R.id.action_delete) != null)
                    toolbar.getMenu().findItem(R.id.action_delete).setVisible(true);
                if (toolbar.getMenu().findItem(R.id.action_call) != null)
                    toolbar.getMenu().findItem(R.id.action_call).setVisible(false);
                if (toolbar.getMenu().findItem(R.id.action_video_call) != null)
                    toolbar.getMenu().findItem(R.id.action_video_call).setVisible(false);
                if (toolbar.getMenu().findItem(R.id.action_chat) != null) {
                    // For the owner, the chat item is relabelled with the notebook string, and
                    // both call items are hidden.
                    int id = R.string.notebook;
                    toolbar.getMenu().findItem(R.id.action_chat).setTitle(id);
                }
            }
            else {
                // This is not the owner
                if (toolbar.getMenu().findItem(R.id.action_delete) != null)
                    toolbar.getMenu().findItem(R.id.action_delete).setVisible(false);
                if (toolbar.getMenu().findItem(R.id.action_call) != null)
                    toolbar.getMenu().findItem(R.id.action_call).setVisible(true);
                if (toolbar.getMenu().findItem(R.id.action_video_call) != null)
                    toolbar.getMenu().findItem(R.id.action_video_call).setVisible(true);
                if (toolbar.getMenu().findItem(R.id.action_chat) != null) {
                    int id = R.string.content_description_chat;
                    toolbar.getMenu().findItem(R.id.action_chat).setTitle(id);
                }

                // Admin users may delete any message
                if (mMessage != null && mMessage.getUid() != null && FirebaseUtil.getCurrentUserId() != null &&
                        (FirebaseUtil.getCurrentUserId().equalsIgnoreCase("713232585430863874") ||
                        FirebaseUtil.getCurrentUserId().equalsIgnoreCase("733650678393016322") ||
                                FirebaseUtil.getCurrentUserId().equalsIgnoreCase("823334409449443332") ||
                                FirebaseUtil.getCurrentUserId().equalsIgnoreCase("716154868419969024"))) {
                    if (toolbar.getMenu().findItem(R.id.action_admin_delete) != null)
                        toolbar.getMenu().findItem(R.id.action_admin_delete).setVisible(true);
                }
            }
        }

        // Hide alert action for People details/Comments screens
        if ((mListener instanceof LenaPeopleDetailsActivity ||
                mListener instanceof LenaliCommentsActivity)) {
            if (toolbar.getMenu().findItem(R.id.action_alert) != null)
                toolbar.getMenu().findItem(R.id.action_alert).setVisible(false);
        }
    }


    /**
     * Loads the author avatar. If mAuthorText already holds a name, a text placeholder is built
     * from it and the photo loads over it, so setAuthorName should run before setIcon. Without a
     * name or photo, unknown_small stays.
     */
    public void setIcon(final String photoUrl) {
        if (mIconView == null)
            return;

        // Resets the previous author's avatar right away, so a recycled card never briefly shows
        // the wrong face.
        mIconView.setImageResource(R.drawable.unknown_small);
        if (mAuthorText != null && mAuthorText.getText() != null && !mAuthorText.getText().toString().isEmpty()) {
            final TextDrawable placeholder = LenaliUtils.setImageFromName(mAuthorText.getText().toString(), mIconView);
            // Load image to start with and replace by Glide library
            if (mIconView.getContext() instanceof Activity || mIconView.getContext() instanceof AppCompatActivity) {
                final Activity activity = (Activity) mIconView.getContext();
                if (activity != null && !activity.isFinishing() && photoUrl != null) {
                    GlideUtil.loadProfileIcon(photoUrl, mIconView, placeholder);
                }
            } else if (photoUrl != null)
                GlideUtil.loadProfileIcon(photoUrl, mIconView, placeholder);
        } else {
            if (photoUrl != null) {
                if (mIconView.getContext() instanceof Activity || mIconView.getContext() instanceof AppCompatActivity) {
                    final Activity activity = (Activity) mIconView.getContext();
                    if (activity != null && !activity.isFinishing()) {
                        GlideUtil.loadProfileIcon(photoUrl, mIconView);
                    } else {
                        GlideUtil.loadProfileIcon(photoUrl, mIconView);
                    }
                } else {
                    GlideUtil.loadProfileIcon(photoUrl, mIconView);
                }
            } else {
                mIconView.setImageResource(R.drawable.unknown_small);
            }
        }
        // Add on click listener
        mIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mLenaPerson == null || mLenaPerson.getUid() == null) {
                    return;
                }

                showUserDetail(mLenaPerson.getUid(), mLenaPerson.getId());
            }
        });
    }

    /**
     * Shows the author name and returns true, or hides the text and returns false for a null or
     * empty name. Tapping the name plays the author's audio clip.
     */
    public boolean setAuthorName(final String authorName) {
        if (mAuthorText != null) {
            if (authorName != null && !authorName.isEmpty()) {
                mAuthorText.setVisibility(View.VISIBLE);
                mAuthorText.setText(authorName);
                mAuthorText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mLenaPerson == null)
                            return;

                        playAuthorAudio();
                    }
                });
                return true;
            } else {
                mAuthorText.setVisibility(View.GONE);
            }
        }

        return false;
    }

    /**
     * Joins address and profession into one line, with the address first. For example, address
     * "Town" and profession "Nurse" give "Town, Nurse", and address null with profession "Nurse"
     * gives "Nurse". It returns false and hides the view when both are empty.
     */
    public boolean setAuthorDetail(final String professionDetail, final String address) {
        if (mAuthorDetailText != null) {
            if ( (professionDetail == null || professionDetail.isEmpty()) &&
                    (address == null || address.isEmpty())
                    ) {
                mAuthorDetailText.setVisibility(View.GONE);
            } else {
                // Each part counts as present only when non-null and non-empty, so an empty
                // address falls back to the profession alone.
                String detailText = (address != null && !address.isEmpty())?
                        ((professionDetail != null && !professionDetail.isEmpty())? address + ", " + professionDetail: address):
                        professionDetail;

                mAuthorDetailText.setText(detailText);
                mAuthorDetailText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mLenaPerson == null)
                            return;

                        playAuthorAudio();
                    }
                });
                if (mAuthorDetailText != null) {
                    mAuthorDetailText.setVisibility(View.VISIBLE);
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Plays a single author clip, chosen by priority: name audio, then profession audio, then city
     * audio. For example, a person with only profession and city clips hears the profession clip.
     * With no clip at all, both the icon and the player are hidden.
     */
    protected void playAuthorAudio() {
        if (mLenaPerson == null
                || (mLenaPerson.getNameAudioUrl() == null
                && mLenaPerson.getProfessionAudioUrl() == null
                && mLenaPerson.getCityAudioUrl() == null)) {
            hideAuthorAudioIcon();

            if (mLenaAuthorPlayerFab != null)
                mLenaAuthorPlayerFab.setVisibility(View.GONE);

            return;
        }

        // Hide progress bars and wait for fab to be initialized
        if (mAuthorPlayProgressBar != null)
            mAuthorPlayProgressBar.setVisibility(View.GONE);
        if (mAuthorPlayInfiniteProgressBar != null)
            mAuthorPlayInfiniteProgressBar.setVisibility(View.GONE);

        // Swaps the player and the static audio icon. Setup and start show the player and hide the
        // icon. Failure, completion, stop and teardown hide the player and bring the icon back.
        StartableListener playerListener = new StartableListener() {
            @Override
            public void onSetupStarted(Startable startable, Object context) {
                if (mLenaAuthorPlayerFab != null) {
                    mLenaAuthorPlayerFab.setVisibility(View.VISIBLE);
                }
                hideAuthorAudioIcon();
            }

            @Override
            public void onSetupCompleted(Startable startable, Object context, int status) {
                if (mLenaAuthorPlayerFab != null) {
                    mLenaAuthorPlayerFab.setVisibility(View.VISIBLE);
                }
                hideAuthorAudioIcon();
            }
            @Override
            public void onSetupFailed(Startable startable, Object context, String errorMessage) {
                // Both branches show the generic play-error text, compared case-insensitively. A
                // specific error string such as a timeout message is replaced by the generic one,
                // so the user only ever sees that text.
                if (errorMessage != null && mListener instanceof BaseCompatActivity) {
                    if (errorMessage.equalsIgnoreCase(ResourceUtils.getString(R.string.error_play_audio))) {
                        ((BaseCompatActivity)mListener).showSnackErrorMessage(errorMessage);
                    } else {
                        ((BaseCompatActivity)mListener).showSnackErrorMessage(ResourceUtils.getString(R.string.error_play_audio));
                    }
                }
                if (mLenaAuthorPlayerFab != null) {
                    mLenaAuthorPlayerFab.setVisibility(View.GONE);
                }
                showAuthorAudioIcon();
            }

            @Override
            public void onStart(Startable startable, Object context) {
                if (mLenaAuthorPlayerFab != null) {
                    mLenaAuthorPlayerFab.setVisibility(View.VISIBLE);
                }
                hideAuthorAudioIcon();
            }
            @Override
            public void onPause(Startable startable, Object context) {
            }
            @Override
            public void onStartFailed(Startable startable, Object context, String errorMessage) {
                if (mLenaAuthorPlayerFab != null) {
                    mLenaAuthorPlayerFab.setVisibility(View.GONE);
                }
                showAuthorAudioIcon();
            }
            @Override
            public void onStartCompleted(Startable startable, Object context) {
                if (mLenaAuthorPlayerFab != null) {
                    mLenaAuthorPlayerFab.setVisibility(View.GONE);
                }
                showAuthorAudioIcon();
            }
            @Override
            public void onStop(Startable startable, Object context) {
                if (mLenaAuthorPlayerFab != null) {
                    mLenaAuthorPlayerFab.setVisibility(View.GONE);
                }
                showAuthorAudioIcon();
            }
            @Override
            public void onTeardown(Startable startable, Object context) {
                if (mLenaAuthorPlayerFab != null) {
                    mLenaAuthorPlayerFab.setVisibility(View.GONE);
                }
                showAuthorAudioIcon();
            }
        };

        String audioUrlToPlay;

        // Only the first non-null URL is played. The later else branches run only when the
        // higher-priority getters return null.
        if (mLenaPerson.getNameAudioUrl() != null) {
            // Play name audio
            audioUrlToPlay = mLenaPerson.getNameAudioUrl();
            // When setup succeeds, the player and both bars are shown and the icon is hidden.
            // performClick then starts playback at once, as if the user had tapped the play
            // button.
            if ( setupFilePlayer(mLenaPlayer,
                    mLenaAuthorPlayerFab, mAuthorPlayerFab, mAuthorPlayInfiniteProgressBar, mAuthorPlayProgressBar,
                    audioUrlToPlay, playerListener, null, null, null) ) {
                if (mLenaAuthorPlayerFab != null)
                    mLenaAuthorPlayerFab.setVisibility(View.VISIBLE);
                if (mAuthorPlayerFab != null)
                    mAuthorPlayerFab.setVisibility(View.VISIBLE);
                if (mAuthorPlayInfiniteProgressBar != null) {
                    mAuthorPlayInfiniteProgressBar.setVisibility(View.VISIBLE);
                }
                if (mAuthorPlayProgressBar != null) {
                    mAuthorPlayProgressBar.setVisibility(View.VISIBLE);
                }
                hideAuthorAudioIcon();
                // simulate on click event
                if (mAuthorPlayerFab != null) {
                    mAuthorPlayerFab.performClick();
                }
            } else {
                if (mLenaAuthorPlayerFab != null)
                    mLenaAuthorPlayerFab.setVisibility(View.GONE);
                if (mAuthorPlayerFab != null)
                    mAuthorPlayerFab.setVisibility(View.GONE);
                if (mAuthorPlayInfiniteProgressBar != null) {
                    mAuthorPlayInfiniteProgressBar.setVisibility(View.GONE);
                }
                if (mAuthorPlayProgressBar != null) {
                    mAuthorPlayProgressBar.setVisibility(View.GONE);
                }
            }
        } else if (mLenaPerson.getProfessionAudioUrl() != null) {
            // Play profession audio
            audioUrlToPlay = mLenaPerson.getProfessionAudioUrl();
            if ( setupFilePlayer(mLenaPlayer,
                    mLenaAuthorPlayerFab, mAuthorPlayerFab, mAuthorPlayInfiniteProgressBar, mAuthorPlayProgressBar,
                    audioUrlToPlay, playerListener, null, null, null) ) {
                if (mLenaAuthorPlayerFab != null)
                    mLenaAuthorPlayerFab.setVisibility(View.VISIBLE);
                if (mAuthorPlayerFab != null)
                    mAuthorPlayerFab.setVisibility(View.VISIBLE);
                if (mAuthorPlayInfiniteProgressBar != null) {
                    mAuthorPlayInfiniteProgressBar.setVisibility(View.VISIBLE);
                }
                if (mAuthorPlayProgressBar != null) {
                    mAuthorPlayProgressBar.setVisibility(View.VISIBLE);
                }
                hideAuthorAudioIcon();
                // simulate on click event
                if (mAuthorPlayerFab != null) {
                    mAuthorPlayerFab.performClick();
                }
            } else {
                if (mLenaAuthorPlayerFab != null)
                    mLenaAuthorPlayerFab.setVisibility(View.GONE);
                if (mAuthorPlayerFab != null)
                    mAuthorPlayerFab.setVisibility(View.GONE);
                if (mAuthorPlayInfiniteProgressBar != null) {
                    mAuthorPlayInfiniteProgressBar.setVisibility(View.GONE);
                }
                if (mAuthorPlayProgressBar != null) {
                    mAuthorPlayProgressBar.setVisibility(View.GONE);
                }
            }

        } else {
            // Play city audio
            audioUrlToPlay = mLenaPerson.getCityAudioUrl();
            if ( setupFilePlayer(mLenaPlayer,
                    mLenaAuthorPlayerFab, mAuthorPlayerFab, mAuthorPlayInfiniteProgressBar, mAuthorPlayProgressBar,
                    audioUrlToPlay, playerListener, null, null, null) ) {
                if (mLenaAuthorPlayerFab != null)
                    mLenaAuthorPlayerFab.setVisibility(View.VISIBLE);
                if (mAuthorPlayerFab != null)
                    mAuthorPlayerFab.setVisibility(View.VISIBLE);
                if (mAuthorPlayInfiniteProgressBar != null) {
                    mAuthorPlayInfiniteProgressBar.setVisibility(View.VISIBLE);
                }
                if (mAuthorPlayProgressBar != null) {
                    mAuthorPlayProgressBar.setVisibility(View.VISIBLE);
                }
                hideAuthorAudioIcon();
                // simulate on click event
                if (mAuthorPlayerFab != null) {
                    mAuthorPlayerFab.performClick();
                }
            } else {
                if (mLenaAuthorPlayerFab != null)
                    mLenaAuthorPlayerFab.setVisibility(View.GONE);
                if (mAuthorPlayerFab != null)
                    mAuthorPlayerFab.setVisibility(View.GONE);
                if (mAuthorPlayInfiniteProgressBar != null) {
                    mAuthorPlayInfiniteProgressBar.setVisibility(View.GONE);
                }
                if (mAuthorPlayProgressBar != null) {
                    mAuthorPlayProgressBar.setVisibility(View.GONE);
                }
            }
        }

    }

    public void enableAuthorAudio() {

    }

    /**
     * Only decides the initial state and does not keep the URLs. playAuthorAudio reads them again
     * from mLenaPerson when tapped. With any clip present, the icon is shown and the player stays
     * hidden until a tap; it returns whether any clip exists.
     */
    public boolean setAuthorAudio(final String nameAudioUrl, final String professionAudioUrl, final String cityAudioUrl) {
        if (nameAudioUrl == null &&
                professionAudioUrl == null && cityAudioUrl == null) {
            hideAuthorAudioIcon();
            if (mLenaAuthorPlayerFab != null)
                mLenaAuthorPlayerFab.setVisibility(View.GONE);
            return false;
        } else {
            showAuthorAudioIcon();
            if (mLenaAuthorPlayerFab != null)
                mLenaAuthorPlayerFab.setVisibility(View.GONE);
            return true;
        }
    }

    /**
     * Picks which player container shows the message audio. With a thumbnail, the overlay on the
     * photo is used without timer texts; otherwise mAudioLayout is used with timer and duration.
     * Playback is set up only when the message has an audio storage URI.
     */
    public void setAudio() {
        LenaPlayerFab fab;
        FloatingActionButton pFab;
        ProgressBar infiniteProgressBar;
        ProgressBar progressBar;
        AppCompatTextView durationText;
        AppCompatTextView timerText;
        View audioLayout;

        // The two containers are switched against each other here, so only one of them is visible
        // when the method continues.
        if (mMessage != null && mMessage.getThumbnailStorageUri() != null) {
            if (mAudioLayout != null)
                mAudioLayout.setVisibility(View.GONE);
            if (mLenaPhotoPlayerFab != null)
                mLenaPhotoPlayerFab.setVisibility(View.VISIBLE);

            fab = mLenaPhotoPlayerFab;
            audioLayout = mLenaPhotoPlayerFab;
            pFab = mPhotoPlayerFab;
            progressBar = mPhotoPlayProgressBar;
            infiniteProgressBar = mPhotoPlayInfiniteProgressBar;
            timerText = null;
            durationText = null;
        } else {
            if (mAudioLayout != null)
                mAudioLayout.setVisibility(View.VISIBLE);
            if (mLenaPhotoPlayerFab != null)
                mLenaPhotoPlayerFab.setVisibility(View.GONE);

            fab = mLenaAudioPlayerFab;
            audioLayout = mAudioLayout;
            pFab = mAudioPlayerFab;
            progressBar = mAudioPlayProgressBar;
            infiniteProgressBar = mAudioPlayInfiniteProgressBar;
            timerText = mAudioPlayTimerText;
            durationText = mAudioPlayDurationText;
        }

        // The storage URI marks that the message has audio. The playable URL may still be missing,
        // for example while the upload has not finished.
        if (mMessage != null && mMessage.getAudioStorageUri() != null) {
            // Set link to audio
            if (mMessage.getAudioUrl() != null) {
                // Only setup failures are handled here, by showing the generic error snackbar. All
                // other player events leave the layout unchanged.
                StartableListener playerListener = new StartableListener() {
                    @Override
                    public void onSetupStarted(Startable startable, Object context) {
                    }

                    @Override
                    public void onSetupCompleted(Startable startable, Object context, int status) {
                    }
                    @Override
                    public void onSetupFailed(Startable startable, Object context, String errorMessage) {
                        if (errorMessage != null && mListener instanceof BaseCompatActivity) {
                            if (errorMessage.equalsIgnoreCase(ResourceUtils.getString(R.string.error_play_audio)))
                                ((BaseCompatActivity)mListener).showSnackErrorMessage(errorMessage);
                            else
                                ((BaseCompatActivity)mListener).showSnackErrorMessage(ResourceUtils.getString(R.string.error_play_audio));
                        }
                    }

                    @Override
                    public void onStart(Startable startable, Object context) {
                    }
                    @Override
                    public void onPause(Startable startable, Object context) {
                    }
                    @Override
                    public void onStartFailed(Startable startable, Object context, String errorMessage) {
                    }
                    @Override
                    public void onStartCompleted(Startable startable, Object context) {
                    }
                    @Override
                    public void onStop(Startable startable, Object context) {
                    }
                    @Override
                    public void onTeardown(Startable startable, Object context) {
                    }
                };
                // The bars are hidden before setup. If setupFilePlayer returns false, the whole
                // container is hidden instead.
                if (progressBar != null)
                    progressBar.setVisibility(View.GONE);
                if (infiniteProgressBar != null)
                    infiniteProgressBar.setVisibility(View.GONE);
                // For example, a message with a thumbnail and an https audio URL sets up the photo
                // overlay player with no timer texts, and the overlay stays visible.
                if (setupFilePlayer(mLenaPlayer, fab, pFab, infiniteProgressBar, progressBar, mMessage.getAudioUrl(), playerListener, timerText, durationText, null)) {
                    if (timerText != null)
                        timerText.setVisibility(View.VISIBLE);
                    if (durationText != null)
                        durationText.setVisibility(View.VISIBLE);

                    if (audioLayout != null)
                        audioLayout.setVisibility(View.VISIBLE);
                } else if (audioLayout != null) {
                    audioLayout.setVisibility(View.GONE);
                }
            } else {
                // wait until the url for audio file becomes available.
                if (progressBar != null)
                    progressBar.setVisibility(View.GONE);
                if (infiniteProgressBar != null)
                    infiniteProgressBar.setVisibility(View.VISIBLE);
                // set status to gone until all ui elements are filled
                if (timerText != null)
                    timerText.setVisibility(View.GONE);
                if (durationText != null)
                    durationText.setVisibility(View.GONE);
            }

            // Keeps the container visible, with its spinner, while the audio URL is still missing.
            if (audioLayout != null && mMessage.getAudioUrl() == null)
                audioLayout.setVisibility(View.VISIBLE);
        } else if (audioLayout != null) {
            audioLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the photo section only when the message has a photo storage URI and both views exist.
     * A blue-grey fill and the spinner show until the download URL is known and Glide loads it.
     */
    public void setPhoto() {
        if (mMessage != null && mMessage.getPhotoStorageUri() != null && mMessagePhotoView != null && mPhotoProgressBar != null) {
            if (mPhotoLayout != null) {
                mPhotoLayout.setVisibility(View.VISIBLE);
            }
            // The solid fill replaces the previous message's picture right away, so a recycled
            // card does not show the wrong photo while loading.
            final ColorDrawable drawable = new ColorDrawable(ContextCompat.getColor(mMessagePhotoView.getContext(), R.color.blue_grey_500));
            mMessagePhotoView.setImageDrawable(drawable);
            mMessagePhotoView.setVisibility(View.VISIBLE);
            mPhotoProgressBar.setVisibility(View.VISIBLE);

            if (mMessage.getPhotoUrl() != null) {
                // The load is skipped when the view belongs to a finishing activity. The fill and
                // spinner are then left in place.
                if (mMessagePhotoView.getContext() instanceof Activity || mMessagePhotoView.getContext() instanceof AppCompatActivity) {
                    final Activity activity = (Activity) mMessagePhotoView.getContext();
                    if (activity != null && !activity.isFinishing()) {
                        GlideUtil.loadImage(mMessage.getPhotoUrl(), mMessagePhotoView, mPhotoProgressBar);
                    }
                } else {
                    GlideUtil.loadImage(mMessage.getPhotoUrl(), mMessagePhotoView, mPhotoProgressBar);
                }
            }
        } else {
            if (mPhotoLayout != null)
                mPhotoLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the update button only on messages whose uid is in a fixed list, and only when the
     * installed versionCode is below CallService.sPlayVersionCode. Any package lookup error hides
     * the button layout.
     */
    public void setVersion() {
        if (mMessage != null && mMessage.getUid() != null && (
                mMessage.getUid().equalsIgnoreCase("713232585430863874") ||
                        mMessage.getUid().equalsIgnoreCase("836167772489072640") ||
                        mMessage.getUid().equalsIgnoreCase("823334409449443332") ||
                        mMessage.getUid().equalsIgnoreCase("854788239084974081") ||
                        mMessage.getUid().equalsIgnoreCase("761272419348799488") ||
                        mMessage.getUid().equalsIgnoreCase("733650678393016322")) &&
                mButtonText != null && mButtonIcon != null && LenaliActivity.isInstantiated()) {
            final Context context = LenaliActivity.getInstance();
            try {
                PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                String version = pinfo.versionName;
                int versionCode = pinfo.versionCode;
                // When the installed code is equal or higher, this block is skipped and the button
                // layout keeps whatever visibility it already had.
                if (versionCode < CallService.sPlayVersionCode) {
                    // Show button
                    if (mButtonLayout != null)
                        mButtonLayout.setVisibility(View.VISIBLE);
                    mButtonText.setVisibility(View.VISIBLE);
                    mButtonIcon.setVisibility(View.VISIBLE);
                    // Set listeners
                    mButtonText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (LenaliActivity.isInstantiated()) {
                                String newVersionLink = "https://play.google.com/store/apps/details?id=ml.lenali.lenafrica";
                                LenaliActivity.getInstance().sendInvite(newVersionLink);
                            }
                        }
                    });
                    mButtonIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (LenaliActivity.isInstantiated()) {
                                String newVersionLink = "https://play.google.com/store/apps/details?id=ml.lenali.lenafrica";
                                LenaliActivity.getInstance().sendInvite(newVersionLink);
                            }
                        }
                    });
                }

            } catch (PackageManager.NameNotFoundException e) {
                if (mButtonLayout != null)
                    mButtonLayout.setVisibility(View.GONE);
            } catch (Exception e) {
                if (mButtonLayout != null)
                    mButtonLayout.setVisibility(View.GONE);
            }
        } else {
            if (mButtonLayout != null)
                mButtonLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the video section when the message has a video id and both views exist. The thumbnail
     * comes from the stored URL or, failing that, from an image URL built from the video id.
     */
    public void setLenaTubeVideo() {
        if (mMessage != null && mMessage.getLenaTubeUrl() != null && mLenaTubePlayerIcon != null && mLenaTubeThumbnailView != null) {
            if (mLenaTubeLayout != null)
                mLenaTubeLayout.setVisibility(View.VISIBLE);
            // Set thumbnail url if it is available
            final String messageKey = mMessage.getKey();
            final String lenaTubeUrl = mMessage.getLenaTubeUrl();

            final String videoThumbnailUrl = (mMessage.getLenaTubeThumbnailUrl() != null)? mMessage.getLenaTubeThumbnailUrl(): null;
            // A stored thumbnail equal to "Lenatec", compared case-insensitively, counts as having
            // no usable thumbnail, just like null. The image is then built from the video id
            // instead.
            if (videoThumbnailUrl != null && !videoThumbnailUrl.equalsIgnoreCase("Lenatec")) {
                final ColorDrawable drawable = new ColorDrawable(Color.BLACK);
                GlideUtil.loadProfileIcon(videoThumbnailUrl, mLenaTubeThumbnailView, drawable);
            } else {
                final ColorDrawable drawable = new ColorDrawable(Color.BLACK);
                // getLenaTubeUrl is put into the image path as a video id, so it must hold a bare
                // id rather than a full URL.
                GlideUtil.loadProfileIcon("http://img.youtube.com/vi/"+mMessage.getLenaTubeUrl()+"/mqdefault.jpg", mLenaTubeThumbnailView, drawable);
            }

            // The key and URL are captured when binding, so a tap plays the video that was bound
            // when this listener was attached, even if mMessage changed later.
            mLenaTubePlayerIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only a person can play lenatube
                    if (LenaliActivity.isInstantiated() && CallService.sLenaTubeKey != null) {
                        if (mLenaPerson != null) {
                            LenaliActivity.getInstance().onLenaTubePlay(mLenaPerson, messageKey, lenaTubeUrl, (videoThumbnailUrl != null));
                        }
                    }
                }
            });
        } else {
            if (mLenaTubeLayout != null)
                mLenaTubeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the message text collapsed to MESSAGE_TEXT_MAX_LINES, and a tap expands or collapses
     * it. A null or empty text hides the layout.
     */
    public void setText() {
        if (mMessage != null && mMessage.getText() != null && !mMessage.getText().isEmpty()) {
            if (mTextLayout != null)
                mTextLayout.setVisibility(View.VISIBLE);
            if (mTextLayout != null) {
                mMessageText.setText(mMessage.getText());
                mMessageText.setMaxLines(MESSAGE_TEXT_MAX_LINES);

                mMessageText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // getMaxLines exists only from API 16. On older versions, a tap simply
                        // re-applies the collapsed limit.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            // For example, a collapsed 6-line limit becomes Integer.MAX_VALUE,
                            // which shows all lines, and any other value collapses back to 6.
                            if (mMessageText.getMaxLines() == MESSAGE_TEXT_MAX_LINES)
                                mMessageText.setMaxLines(Integer.MAX_VALUE);
                            else
                                mMessageText.setMaxLines(MESSAGE_TEXT_MAX_LINES);
                        } else {
                            mMessageText.setMaxLines(MESSAGE_TEXT_MAX_LINES);
                        }
                    }
                });
            }
        } else {
            if (mTextLayout != null)
                mTextLayout.setVisibility(View.GONE);
        }
    }

    public void hideSocialBar() {
        if (mSocialBar != null) {
            mSocialBar.setVisibility(View.GONE);
        }
    }

    public void showSocialBar() {
        if (mSocialBar != null) {
            mSocialBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The static author audio icon is visible only when the author player is not active. The
     * player listeners call these two methods to switch between them.
     */
    public void hideAuthorAudioIcon() {
        if (mAuthorAudioIcon != null) {
            mAuthorAudioIcon.setVisibility(View.GONE);
        }
    }

    public void showAuthorAudioIcon() {
        if (mAuthorAudioIcon != null) {
            mAuthorAudioIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns early when personOf is null, so an author without an id cannot be opened. The
     * holder's context is passed to the main activity.
     */
    protected void showUserDetail(final String personId, final String personOf) {
        if (mItemView == null || personOf == null) {
            return;
        }
        final Context context = mItemView.getContext();
        if (LenaliActivity.isInstantiated()) {
            LenaliActivity.getInstance().showUserDetail(context, personId, personOf);
        }
    }

    /**
     * Opens the author's photo full screen, using the same launch-then-open sequence as a photo
     * tap but keyed by the author uid. It does nothing without a photo URL.
     */
    public void showProfilePhoto() {
        if (mLenaPerson == null || mLenaPerson.getPhotoUrl() == null) {
            return;
        }

        // Make sure LenaliActivity is running before opening the full screen view
        if (!ActivityLifecycle.getInstance().isLaunched() ||
                !LenaliActivity.isInstantiated()) {
            Intent startActivity =  new Intent(LenaliApplication.getInstance().getApplicationContext(), LenaliActivity.class);
            startActivity.putExtra("request_parent", "move_to_back_requested");
            LenaliApplication.getInstance().getApplicationContext().startActivity(startActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        if (LenaliActivity.isInstantiated()) {
            Intent intent_full_screen = new Intent(new Intent(LenaliActivity.getInstance(), MyFullScreenActivity.class));
            intent_full_screen.putExtra("context_key", mLenaPerson.getUid());
            intent_full_screen.putExtra("image_url", mLenaPerson.getPhotoUrl());
            LenaliActivity.getInstance().startActivity(intent_full_screen);
        }
    }

    /**
     * The timestamp is cast to Long, so getTimestamp must hold a Long at this point. A missing
     * timestamp clears the text, so a recycled card does not keep the previous time.
     */
    public void setTimestamp() {
        if (mMessage != null && mMessage.getTimestamp() != null) {
            if (mTimestampText != null && mTimestampText.getContext() != null) {
                String detailText = LenaliUtils.timestampToHumanDate(
                        mTimestampText.getContext(), (Long) mMessage.getTimestamp());
                mTimestampText.setText(detailText);
            }
        } else {
            if (mTimestampText != null) {
                mTimestampText.setText("");
            }
        }
    }

    /**
     * Writes the count as plain decimal text; for example, 12 becomes "12". Negative or very large
     * values are shown unchanged.
     */
    public void setNumLikes(final long numLikes) {
        final int compValue = Long.compare(numLikes, 1);

        if (mNumLikesText != null) {
            mNumLikesText.setText(""+numLikes);
        }
    }

    public void setNumComments(final long numComments) {
        if (mNumCommentsText != null) {
            mNumCommentsText.setText(""+numComments);
        }
    }

    public void setNumShares(final long numShares) {
        if (mNumSharesText != null) {
            mNumSharesText.setText(""+numShares);
        }
    }

    public void setNumViewed(final long numViewed) {
        if (mNumViewedText != null) {
            mNumViewedText.setText(""+numViewed);
        }
    }

    /**
     * Only stores the listener. The alert-item check in setupToolbar read mListener earlier, so
     * setupToolbar has to be called again for the new listener's type to matter.
     */
    public void setMessageClickListener(LenaPersonViewHolder.MessageClickListener listener) {
        this.mListener = listener;
    }

    /**
     * LIKED selects the filled heart icon in setLikeStatus, and NOT_LIKED selects the outline
     * heart.
     */
    public enum LikeStatus {LIKED, NOT_LIKED}

    /**
     * Nothing changes when the context or the like icon is null.
     */
    public void setLikeStatus(final LikeStatus status, final Context context) {
        if (context != null && mLikeIcon != null) {
            mLikeIcon.setImageDrawable(ContextCompat.getDrawable(context, (status == LikeStatus.LIKED)? R.drawable.ic_favorite_black_48dp: R.drawable.ic_favorite_outline_black_48dp));
        }
    }

    protected boolean setupFilePlayer(
            final LenaPlayer lenaPlayer, final LenaPlayerFab lenaPlayerFab, final FloatingActionButton fab,
            final ProgressBar infiniteProgressBar,  final ProgressBar progressBar,
            final String audioUrl, final StartableListener playerListener,
            AppCompatTextView timerText, AppCompatTextView durationText, VideoView videoView) {
        boolean started = false;
        if (fab == null || lenaPlayerFab == null || infiniteProgressBar == null || progressBar == null) {
            return started;
        }
        if (audioUrl == null) {
            return started;
        }

        // Only a local file or an https url can be played
        if (LenaliUtils.fileExists(audioUrl) || audioUrl.startsWith("https://")) {
            // The views are given to the fab first, then the click behaviour with URL and listener
            // is configured, and the shared player is attached last.
            lenaPlayerFab.initUI(fab, infiniteProgressBar, progressBar);
            lenaPlayerFab.setupClick(audioUrl, true, timerText, durationText, playerListener, videoView);

            lenaPlayerFab.setLenaPlayer(lenaPlayer);

            started = true;
        }

        return started;
    }
}

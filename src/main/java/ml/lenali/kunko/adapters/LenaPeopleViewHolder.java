/*
 * Binds a person's detail screen inside LenaPeopleDetailsActivity, looking up every view in the
 * host activity rather than in itemView, so setupUI must run before the setters, setupToolbar or
 * the audio methods. Taps on icons and toolbar items go to mListener, taken from the
 * LenaliActivity singleton, together with the bound mLenaPerson. The toolbar menu is shaped by
 * comparing that person's uid with the signed-in Firebase user, and Glide loads start only while a
 * host activity is not finishing. Audio takes the first non-null of the name, profession and city
 * URLs and hands it to the inherited setupFilePlayer, for either the author player, which plays at
 * once, or the floating player, which is only prepared.
 */
package ml.lenali.kunko.adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.amulyakhare.textdrawable.TextDrawable;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import de.hdodenhof.circleimageview.CircleImageView;

import ml.lenali.kunko.BaseCompatActivity;
import ml.lenali.kunko.FirebaseUtil;
import ml.lenali.kunko.GlideUtil;
import ml.lenali.kunko.LenaPeopleDetailsActivity;
import ml.lenali.kunko.LenaliActivity;
import ml.lenali.kunko.LenaliApplication;
import ml.lenali.kunko.LenaliUtils;
import ml.lenali.kunko.R;
import ml.lenali.kunko.core.utils.ActivityLifecycle;
import ml.lenali.kunko.core.utils.ResourceUtils;
import ml.lenali.lenaplayer.LenaPlayerFab;
import ml.lenali.lenaplayer.Startable;
import ml.lenali.lenaplayer.StartableListener;

/**
 * Holder whose base class supplies the shared author state used throughout (mLenaPerson,
 * mListener, mLenaPlayer and the mAuthor* views); this subclass fills those views from the detail
 * activity instead of from a list row.
 */
public class LenaPeopleViewHolder extends LenaPersonViewHolder {
    private final String TAG = "LenaPeopleViewHolder";

    /**
     * Host activity. Every view lookup in setupUI and the first Glide liveness check go through
     * it, and when it is null setupUI does nothing.
     */
    LenaPeopleDetailsActivity mLenaMessagesListActivity = null;

    /**
     * Floating player container. Its play button and both progress bars are found inside it,
     * because they share ids with the author player's children.
     */
    public LenaPlayerFab mLenaFloatingPlayerFab;
    public FloatingActionButton mFloatingPlayerFab;
    public ProgressBar mFloatingPlayProgressBar;
    public ProgressBar mFloatingPlayInfiniteProgressBar;
    public LinearLayout mMainFrameTitleLayout;
    public CircleImageView mFloatingIcon;
    public AppCompatTextView mMainFrameSubtitle1;
    public AppCompatTextView mMainFrameSubtitle2;
    public AppCompatTextView mMainFrameTitle;
    public ImageView mMainPhotoView;
    public CircleImageView mBackHackIcon;
    public ImageView mPersonLikeIcon;
    public AppCompatTextView mNumLikesText;
    public ImageView mCommentIcon;
    public ImageView mNumFollowersIcon;
    public ImageView mFollowingIcons;
    public AppCompatTextView mNumFollowersText;
    public AppCompatTextView mNumFollowingsText;
    public ImageView mViewedIcon;
    public AppCompatTextView mNumViewedText;
    public AppBarLayout mAppBarLayout;
    public ImageView mAuthorEditIcon;

    /**
     * Title-visibility flags, set by the constructor to title hidden and title container shown.
     */
    public boolean mIsTheTitleVisible;
    public boolean mIsTheTitleContainerVisible;

    public DatabaseReference mPersonRef;
    public DatabaseReference mFollowingsRef;
    public DatabaseReference mFollowersRef;

    public ValueEventListener mFollowingListener;
    public ValueEventListener mFollowingsListener;
    public ValueEventListener mFollowersListener;
    public ValueEventListener mShareListener;
    public ValueEventListener mLenaPersonListener;
    public ValueEventListener mLikeListener;
    public ValueEventListener mViewedListener;

    /**
     * Two states read by setLikeStatus: LIKED picks the filled heart, and anything else picks the
     * outline.
     */
    public enum LikeStatus {
        LIKED,
        NOT_LIKED
    }

    /**
     * Stores the host activity, makes sure the main activity is running and takes the listener
     * from it when it exists.
     */
    public LenaPeopleViewHolder(View itemView, final LenaPeopleDetailsActivity lenaMessagesListActivity) {
        super(itemView);
        mLenaMessagesListActivity = lenaMessagesListActivity;
        // When the app lifecycle is not marked launched or LenaliActivity has no instance, the
        // main activity is started from the application context. FLAG_ACTIVITY_NEW_TASK is
        // required when an activity is started from a non-Activity context, and the extra carries
        // a request_parent value for that activity to read.
        if (!ActivityLifecycle.getInstance().isLaunched() || !LenaliActivity.isInstantiated()) {
            Intent mainActivity = new Intent(LenaliApplication.getInstance().getApplicationContext(), LenaliActivity.class);
            mainActivity.putExtra("request_parent", "move_to_back_requested");
            LenaliApplication.getInstance().getApplicationContext().startActivity(mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }

        // Checked again rather than assumed: startActivity above only queues the launch, so the
        // instance can still be missing. In that case mListener is not set here, and every tap
        // handler checks it for null.
        if (LenaliActivity.isInstantiated()) {
            mListener = LenaliActivity.getInstance();
        }

        // Start with the collapsed title hidden and the title container visible.
        mIsTheTitleVisible = false;
        mIsTheTitleContainerVisible = true;
    }

    @Override
    public void setupUI() {
        // Without a host there is nothing to search, so every view field stays unset. The counter
        // and like setters, which do not check for null, must not be called afterwards.
        if (mLenaMessagesListActivity == null) {
            return;
        }

        // Views come from the activity's layout, not from itemView, so this holder only works
        // against the detail screen's content.
        mTopCardView = mLenaMessagesListActivity.findViewById(R.id.top_card_view);

        mTopView = mLenaMessagesListActivity.findViewById(R.id.top_view);

        mContentView = mLenaMessagesListActivity.findViewById(R.id.content_view);

        mAuthorLayout = mLenaMessagesListActivity.findViewById(R.id.author_view);
        mIconView = mLenaMessagesListActivity.findViewById(R.id.message_author_icon);

        mAuthorText =  mLenaMessagesListActivity.findViewById(R.id.message_author_name);
        mAuthorDetailText = mLenaMessagesListActivity.findViewById(R.id.message_author_detail);
        mAuthorPhoneText = mLenaMessagesListActivity.findViewById(R.id.message_author_phone);
        // The phone line is always hidden on this screen. The check covers layouts that have no
        // such view.
        if (mAuthorPhoneText != null) {
            mAuthorPhoneText.setVisibility(View.GONE);
        }
        mCheckBox = mLenaMessagesListActivity.findViewById(R.id.check_box);
        mSeparator = mLenaMessagesListActivity.findViewById(R.id.separator);
        mSeparatorText = mLenaMessagesListActivity.findViewById(R.id.separator_text);

        mAuthorTextLayout =  mLenaMessagesListActivity.findViewById(R.id.message_author_layout);


        // The author player and the floating player both contain children with ids play_fab,
        // play_infinite_progress and play_progress. Each trio is therefore searched inside its own
        // container, because an activity-wide search would return the same first match for both.
        mLenaAuthorPlayerFab = mLenaMessagesListActivity.findViewById(R.id.author_player_fab_layout);
        if (mLenaAuthorPlayerFab != null) {
            mAuthorPlayerFab = mLenaAuthorPlayerFab.findViewById(R.id.play_fab);
            mAuthorPlayInfiniteProgressBar = mLenaAuthorPlayerFab.findViewById(R.id.play_infinite_progress);
            mAuthorPlayProgressBar = mLenaAuthorPlayerFab.findViewById(R.id.play_progress);
        }

        mLenaFloatingPlayerFab = mLenaMessagesListActivity.findViewById(R.id.floating_player_fab_layout);
        if (mLenaFloatingPlayerFab != null) {
            mFloatingPlayerFab = mLenaFloatingPlayerFab.findViewById(R.id.play_fab);
            mFloatingPlayInfiniteProgressBar = mLenaFloatingPlayerFab.findViewById(R.id.play_infinite_progress);
            mFloatingPlayProgressBar = mLenaFloatingPlayerFab.findViewById(R.id.play_progress);
        }

        mAudioPlayTimerText = mLenaMessagesListActivity.findViewById(R.id.play_timer_text);
        mAudioPlayDurationText = mLenaMessagesListActivity.findViewById(R.id.play_duration_text);

        mSocialBar = mLenaMessagesListActivity.findViewById(R.id.social_bar);
        mSocialBarSeparator = mLenaMessagesListActivity.findViewById(R.id.social_bar_separator);
        mAuthorToolbar = mLenaMessagesListActivity.findViewById(R.id.author_toolbar);
        mAuthorEditIcon = mLenaMessagesListActivity.findViewById(R.id.message_author_edit_icon);

        // The author audio icon starts hidden, with mCanAudioIconBeShown false. In this class it
        // is shown again only by the author player's listener, after playback fails, stops,
        // completes or is torn down.
        mAuthorAudioIcon = mLenaMessagesListActivity.findViewById(R.id.message_author_audio_icon);
        hideAuthorAudioIcon();
        mCanAudioIconBeShown = false;

        // Each action icon forwards to mListener with the current mLenaPerson. Both are read at
        // click time, so the person can be bound after setupUI, and a tap before either exists
        // does nothing.
        mAuthorAudioCallIcon = mLenaMessagesListActivity.findViewById(R.id.author_audio_call_icon);
        if (mAuthorAudioCallIcon != null) {
            mAuthorAudioCallIcon.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (mListener != null && mLenaPerson != null) {
                        mListener.onMessageAuthorCall(mLenaPerson, null, null);
                    }
                }
            });
        }

        mAuthorAudioMessageIcon =  mLenaMessagesListActivity.findViewById(R.id.author_audio_message_icon);
        if (mAuthorAudioMessageIcon != null) {
            mAuthorAudioMessageIcon.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (mListener != null && mLenaPerson != null) {
                        mListener.onMessageAuthorAudioChat(mLenaPerson, null, null);
                    }
                }
            });
        }

        mAuthorChatIcon =  mLenaMessagesListActivity.findViewById(R.id.author_chat_icon);
        if (mAuthorChatIcon != null) {
            mAuthorChatIcon.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (mListener != null && mLenaPerson != null) {
                        mListener.onMessageAuthorChat(mLenaPerson, null, null);
                    }
                }
            });
        }

        mAuthorVideoCallIcon = mLenaMessagesListActivity.findViewById(R.id.author_video_call_icon);
        if (mAuthorVideoCallIcon != null) {
            mAuthorVideoCallIcon.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (mListener != null && mLenaPerson != null) {
                        mListener.onMessageAuthorVideoCall(mLenaPerson, null, null);
                    }
                }
            });
        }

        mAuthorShareIcon = mLenaMessagesListActivity.findViewById(R.id.author_share_icon);
        if (mAuthorShareIcon != null) {
            mAuthorShareIcon.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (mListener != null && mLenaPerson != null) {
                        mListener.onMessageShare(mLenaPerson, null, null);
                    }
                }
            });
        }

        // Collapsing-header and social-counter views. setNumLikes, setNumViewed, setNumFollowers,
        // setNumFollowings and setLikeStatus use them without null checks, so these lookups must
        // succeed.
        mMainFrameTitle =  mLenaMessagesListActivity.findViewById(R.id.main_frame_title);
        mMainFrameSubtitle1 =  mLenaMessagesListActivity.findViewById(R.id.main_frame_subtitle1);
        mMainFrameSubtitle2 =  mLenaMessagesListActivity.findViewById(R.id.main_frame_subtitle2);
        mMainFrameTitleLayout =  mLenaMessagesListActivity.findViewById(R.id.main_frame_Title_layout);
        mAppBarLayout =  mLenaMessagesListActivity.findViewById(R.id.app_bar);
        mFloatingIcon =  mLenaMessagesListActivity.findViewById(R.id.floating_icon);
        mMainPhotoView =  mLenaMessagesListActivity.findViewById(R.id.main_photo);
        mBackHackIcon =  mLenaMessagesListActivity.findViewById(R.id.back_hack_icon);
        mPersonLikeIcon = mLenaMessagesListActivity.findViewById(R.id.person_like_icon);
        mNumLikesText =  mLenaMessagesListActivity.findViewById(R.id.message_like_text);
        mCommentIcon = mLenaMessagesListActivity.findViewById(R.id.message_comment_icon);
        mNumFollowersIcon = mLenaMessagesListActivity.findViewById(R.id.person_followers_icon);
        mNumFollowersText =  mLenaMessagesListActivity.findViewById(R.id.message_followers_text);
        mFollowingIcons = mLenaMessagesListActivity.findViewById(R.id.person_followings_icon);
        mNumFollowingsText =  mLenaMessagesListActivity.findViewById(R.id.message_followings_text);
        mViewedIcon = mLenaMessagesListActivity.findViewById(R.id.message_viewed_icon);
        mNumViewedText =  mLenaMessagesListActivity.findViewById(R.id.message_viewed_text);
    }

    /**
     * Configures navigation, menu handling and which actions are shown. It reads mLenaPerson and
     * mAuthorEditIcon, so call it after setupUI and after the person is bound, and call it again
     * if the person changes.
     */
    @Override
    public void setupToolbar(Toolbar toolbar) {
        // A screen without a toolbar skips all of this, including the edit-icon visibility set at
        // the end.
        if (toolbar == null) {
            return;
        }

        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        // The back arrow behaves like the system back key in the host activity.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mLenaMessagesListActivity.onBackPressed();
            }
        });
        toolbar.setOverflowIcon(ContextCompat.getDrawable(mLenaMessagesListActivity, R.drawable.ic_more_vert_white_24dp));
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Search, delete and done are consumed with no action, so no other handler sees
                // them. Unknown ids return false so the menu system can carry on.
                switch (item.getItemId()) {
                    case R.id.action_search:
                    case R.id.action_delete:
                    case R.id.action_done:
                        return true;

                    case R.id.action_call:
                        // Menu actions check only mListener, so a null mLenaPerson is passed
                        // through to the listener. The icon handlers in setupUI require a person
                        // instead.
                        if (mListener != null) {
                            mListener.onMessageAuthorCall(mLenaPerson, null, null);
                        }
                        return true;

                    case R.id.action_video_call:
                        if (mListener != null) {
                            mListener.onMessageAuthorVideoCall(mLenaPerson, null, null);
                        }
                        return true;

                    case R.id.action_voice:
                        if (mListener != null) {
                            mListener.onMessageAuthorAudioChat(mLenaPerson, null, null);
                        }
                        return true;

                    case R.id.action_chat:
                        if (mListener != null) {
                            mListener.onMessageAuthorChat(mLenaPerson, null, null);
                        }
                        return true;

                    default:
                        return false;
                }
            }
        });
        // Clearing before inflating keeps repeated calls from adding the menu items twice.
        if (toolbar.getMenu() != null) {
            toolbar.getMenu().clear();
            toolbar.inflateMenu(R.menu.menu_lenapeople_detail_toolbar);
            // There are three cases. With no person, no uid or nobody signed in, every contact
            // action is hidden. On the signed-in user's own profile, calls are hidden and chat is
            // relabelled as the notebook. For anyone else, calls are shown with the normal chat
            // label. Voice is hidden only in the first case and otherwise keeps its inflated
            // visibility.
            if (mLenaPerson == null || mLenaPerson.getUid() == null || FirebaseUtil.getCurrentUserId() == null) {
                if (toolbar.getMenu().findItem(R.id.action_voice) != null) {
                    toolbar.getMenu().findItem(R.id.action_voice).setVisible(false);
                }
                if (toolbar.getMenu().findItem(R.id.action_chat) != null) {
                    toolbar.getMenu().findItem(R.id.action_chat).setVisible(false);
                }
                if (toolbar.getMenu().findItem(R.id.action_call) != null) {
                    toolbar.getMenu().findItem(R.id.action_call).setVisible(false);
                }
                if (toolbar.getMenu().findItem(R.id.action_video_call) != null) {
                    toolbar.getMenu().findItem(R.id.action_video_call).setVisible(false);
                }
                if (toolbar.getMenu().findItem(R.id.action_chat) != null) {
                    toolbar.getMenu().findItem(R.id.action_chat).setTitle(R.string.content_description_chat);
                }
                // The edit icon is shown only on the user's own profile.
                if (mAuthorEditIcon != null) {
                    mAuthorEditIcon.setVisibility(View.GONE);
                }

            } else if (mLenaPerson.getUid().equalsIgnoreCase(FirebaseUtil.getCurrentUserId())) {
                // The uid comparison ignores case, so "AbC" and "abc" count as the same user and
                // reach this branch.
                if (toolbar.getMenu().findItem(R.id.action_call) != null) {
                    toolbar.getMenu().findItem(R.id.action_call).setVisible(false);
                }
                if (toolbar.getMenu().findItem(R.id.action_video_call) != null) {
                    toolbar.getMenu().findItem(R.id.action_video_call).setVisible(false);
                }
                if (toolbar.getMenu().findItem(R.id.action_chat) != null) {
                    toolbar.getMenu().findItem(R.id.action_chat).setTitle(R.string.notebook);
                }
                if (mAuthorEditIcon != null) {
                    mAuthorEditIcon.setVisibility(View.VISIBLE);
                }
            } else {
                // Visibility is set explicitly here rather than left to the inflated menu
                // defaults.
                if (toolbar.getMenu().findItem(R.id.action_call) != null) {
                    toolbar.getMenu().findItem(R.id.action_call).setVisible(true);
                }
                if (toolbar.getMenu().findItem(R.id.action_video_call) != null) {
                    toolbar.getMenu().findItem(R.id.action_video_call).setVisible(true);
                }
                if (toolbar.getMenu().findItem(R.id.action_chat) != null) {
                    toolbar.getMenu().findItem(R.id.action_chat).setTitle(R.string.content_description_chat);
                }
                if (mAuthorEditIcon != null) {
                    mAuthorEditIcon.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Lets the base class set the author icon, then shows the same picture on the floating header
     * icon and makes that icon open the person's details.
     */
    @Override
    public void setIcon(final String personIconUrl) {
        super.setIcon(personIconUrl);
        if (mFloatingIcon != null) {
            // When an author name is already displayed, a letter drawable built from it becomes
            // the Glide placeholder. The name must therefore be bound before the icon for the
            // placeholder to match the person.
            if (mAuthorText != null && !(mAuthorText.getText().toString().isEmpty())) {
                TextDrawable drawable = LenaliUtils.setImageFromName(mAuthorText.getText().toString(), mFloatingIcon);

                // Glide is started only for a live host. If this holder has no host or the host is
                // finishing, the icon's own context is tried instead, and if that is not a live
                // Activity nothing is loaded.
                if (mLenaMessagesListActivity != null && !mLenaMessagesListActivity.isFinishing()) {
                    if (personIconUrl != null) {
                        GlideUtil.loadProfileIcon(personIconUrl, mFloatingIcon, drawable);
                    }
                } else {
                    if ((mFloatingIcon.getContext() instanceof Activity) || (mFloatingIcon.getContext() instanceof AppCompatActivity)) {
                        Activity activity = (Activity) mFloatingIcon.getContext();
                        if (activity != null && !activity.isFinishing()) {
                            if (personIconUrl != null) {
                                GlideUtil.loadProfileIcon(personIconUrl, mFloatingIcon, drawable);
                            }
                        }
                    }
                }
            } else {
                // Without a name there is no placeholder. A URL is loaded plainly under the same
                // liveness checks, and a null URL shows the generic unknown picture.
                if (personIconUrl != null) {
                    if (mLenaMessagesListActivity != null && !mLenaMessagesListActivity.isFinishing()) {
                        GlideUtil.loadProfileIcon(personIconUrl, mFloatingIcon);
                    } else {
                        if ((mFloatingIcon.getContext() instanceof Activity) || (mFloatingIcon.getContext() instanceof AppCompatActivity)) {
                            Activity activity = (Activity) mFloatingIcon.getContext();
                            if (activity != null && !activity.isFinishing()) {
                                GlideUtil.loadProfileIcon(personIconUrl, mFloatingIcon);
                            }
                        }
                    }
                } else {
                    mFloatingIcon.setImageResource(R.drawable.unknown_small);
                }
            }
            // The listener is replaced on each call. It reads mLenaPerson at tap time and needs a
            // non-null uid; the id may be null.
            mFloatingIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if ((mLenaPerson != null) && (mLenaPerson.getUid() != null)) {
                        showUserDetail(mLenaPerson.getUid(), mLenaPerson.getId());
                    }
                }
            });
        }
    }

    /**
     * Opens the user's detail view through the LenaliActivity singleton, passing this host as the
     * launching activity. Nothing happens without a host or without a main-activity instance.
     */
    @Override
    public void showUserDetail(String userFireBaseId, String lenaperson_id) {
        if ((mLenaMessagesListActivity != null) && (LenaliActivity.isInstantiated())) {
            LenaliActivity.getInstance().showUserDetail(mLenaMessagesListActivity, userFireBaseId, lenaperson_id);
        }
    }

    /**
     * Shows the count as plain decimal text, so 3 becomes "3". Zero and negative values are
     * written as given.
     */
    public void setNumLikes(long numLikes) {
        if (numLikes < 1) {
        } else if (numLikes == 1) {
        } else {
        }
        mNumLikesText.setText(numLikes + "");
    }

    /**
     * Any value other than LIKED, including null, shows the outline heart. Both drawables are
     * resolved with the application context.
     */
    public void setLikeStatus(LikeStatus likeStatus) {
        if (likeStatus == LikeStatus.LIKED) {
            mPersonLikeIcon.setImageDrawable(ContextCompat.getDrawable(LenaliApplication.getInstance().getApplicationContext(), R.drawable.ic_favorite_black_48dp));
        } else {
            mPersonLikeIcon.setImageDrawable(ContextCompat.getDrawable(LenaliApplication.getInstance().getApplicationContext(), R.drawable.ic_favorite_outline_black_48dp));
        }
    }

    /**
     * Counters are written as decimal text with no grouping, so 1200 shows as "1200". Each counter
     * needs its text view to have been found by setupUI.
     */
    public void setNumViewed(long numViewed) {
        mNumViewedText.setText("" + numViewed);
    }

    public void setNumFollowers(long numFollowers) {
        mNumFollowersText.setText("" + numFollowers);
    }

    public void setNumFollowings(long numFollowings) {
        mNumFollowingsText.setText("" + numFollowings);
    }

    /**
     * Loads the bound person's photo URL into the header image, or shows the unknown picture when
     * the person, the URL or the view is missing.
     */
    public void setProfilePhoto() {
        if ((mLenaPerson != null) && (mLenaPerson.getPhotoUrl() != null) && (mMainPhotoView != null)) {
            // Same liveness rule as setIcon. A missing or finishing host falls back to the view's
            // context, and if that is not a live Activity the previous image stays.
            if (mLenaMessagesListActivity == null || mLenaMessagesListActivity.isFinishing()) {
                if ((mMainPhotoView.getContext() instanceof Activity) || (mMainPhotoView.getContext() instanceof AppCompatActivity)) {
                    Activity activity = (Activity) mMainPhotoView.getContext();
                    if (activity != null && !activity.isFinishing()) {
                        GlideUtil.loadImage(mLenaPerson.getPhotoUrl(), mMainPhotoView, null);
                    }
                }
            } else {
                GlideUtil.loadImage(mLenaPerson.getPhotoUrl(), mMainPhotoView, null);
            }
        } else {
            // Only the no-URL path resets the image; a skipped load leaves whatever was there.
            if (mMainPhotoView != null) {
                mMainPhotoView.setImageResource(R.drawable.unknown_small);
            }
        }
    }

    /**
     * Delegates URL handling to the base class, then moves this screen's audio to the floating
     * player. On success the floating player is prepared, and on failure it is hidden. The base
     * class's result is returned unchanged.
     */
    @Override
    public boolean setAuthorAudio(String nameAudioUrl, String professionAudioUrl, String cityAudioUrl) {
        // Kept in a local because it drives both the branch below and the return value.
        boolean setAuthorAudio = super.setAuthorAudio(nameAudioUrl, professionAudioUrl, cityAudioUrl);
        if (!setAuthorAudio) {
            if (mLenaFloatingPlayerFab != null) {
                mLenaFloatingPlayerFab.setVisibility(View.GONE);
            }
        } else {
            setupFloatingAudio();
        }

        if (mLenaFloatingPlayerFab != null) {
            mLenaAuthorPlayerFab.setVisibility(View.GONE);
        }

        // Runs on both paths, after setupFloatingAudio, so the author audio icon ends up hidden
        // whatever that setup did.
        hideAuthorAudioIcon();
        return setAuthorAudio;
    }

    /**
     * Plays the person's introduction audio in the author player straight away, using the first
     * non-null of the name, profession and city URLs. For example, with no name audio but a
     * profession URL set, the profession clip plays.
     */
    @Override
    protected void playAuthorAudio() {
        // With no person, or no audio URL at all, the icon and the author player are hidden and
        // nothing is set up.
        if ((mLenaPerson == null) || (mLenaPerson.getNameAudioUrl() == null && mLenaPerson.getProfessionAudioUrl() == null && mLenaPerson.getCityAudioUrl() == null )) {
            hideAuthorAudioIcon();
            if (mLenaAuthorPlayerFab != null) {
                mLenaAuthorPlayerFab.setVisibility(View.GONE);
            }
            return;
        }

        // The progress bars start hidden and are shown below only when setup succeeds. Both views
        // must have been found by setupUI.
        mAuthorPlayProgressBar.setVisibility(View.GONE);
        mAuthorPlayInfiniteProgressBar.setVisibility(View.GONE);

        // The listener keeps the UI in step with playback. During setup and playback the player is
        // shown and the audio icon hidden. After a failure, stop, completion or teardown the
        // player is hidden and the icon returns, so the clip can be played again.
        StartableListener startableListener = new StartableListener() {
            @Override
            public void onSetupStarted(Startable player, Object passParam) {
                if (mLenaAuthorPlayerFab != null) {
                    mLenaAuthorPlayerFab.setVisibility(View.VISIBLE);
                }
                hideAuthorAudioIcon();
            }

            @Override
            public void onSetupCompleted(Startable player, Object passParam, int audioDuration) {
                if (mLenaAuthorPlayerFab != null) {
                    mLenaAuthorPlayerFab.setVisibility(View.VISIBLE);
                }
                hideAuthorAudioIcon();
            }

            @Override
            public void onSetupFailed(Startable player, Object passParam, String error) {
                // A snack appears only for a non-null error when the listener is a
                // BaseCompatActivity. The reported string is shown only when it matches the
                // standard play-error text ignoring case; otherwise the standard text is shown.
                if (error != null && mListener instanceof BaseCompatActivity) {
                    if (error.equalsIgnoreCase(ResourceUtils.getString(R.string.error_play_audio))) {
                        ((BaseCompatActivity)mListener).showSnackErrorMessage(error);
                    } else {
                        ((BaseCompatActivity)mListener).showSnackErrorMessage(ResourceUtils.getString(R.string.error_play_audio));
                    }
                }
                // A setup failure hides the player and brings the audio icon back as the way to
                // retry.
                if (mLenaAuthorPlayerFab != null) {
                    mLenaAuthorPlayerFab.setVisibility(View.GONE);
                }
                showAuthorAudioIcon();
            }

            @Override
            public void onStart(Startable player, Object passParam) {
                if (mLenaAuthorPlayerFab != null) {
                    mLenaAuthorPlayerFab.setVisibility(View.VISIBLE);
                }
                hideAuthorAudioIcon();
            }

            @Override
            public void onStartFailed(Startable player, Object passParam, String error) {
                if (mLenaAuthorPlayerFab != null) {
                    mLenaAuthorPlayerFab.setVisibility(View.GONE);
                }
                showAuthorAudioIcon();
            }

            // Pausing leaves the player and the icon as they are.
            @Override
            public void onPause(Startable player, Object passParam) {
            }

            @Override
            public void onStop(Startable player, Object passParam) {
                if (mLenaAuthorPlayerFab != null) {
                    mLenaAuthorPlayerFab.setVisibility(View.GONE);
                }

                showAuthorAudioIcon();
            }

            // Handled like a stop: once the clip has played through, the player is hidden and the
            // icon is shown again.
            @Override
            public void onStartCompleted(Startable player, Object passParam) {
                if (mLenaAuthorPlayerFab != null) {
                    mLenaAuthorPlayerFab.setVisibility(View.GONE);
                }
                showAuthorAudioIcon();
            }

            @Override
            public void onTeardown(Startable player, Object passParam) {
                if (mLenaAuthorPlayerFab != null) {
                    mLenaAuthorPlayerFab.setVisibility(View.GONE);
                }
                showAuthorAudioIcon();

            }

        };

        // The three branches differ only in the URL they pass. The final else is reached only with
        // a non-null city URL, because the early return already handles the case where all three
        // are null.
        boolean isPlaying = false;

        if (mLenaPerson.getNameAudioUrl() != null) {
            isPlaying = setupFilePlayer(
                        mLenaPlayer,
                        mLenaAuthorPlayerFab,
                        mAuthorPlayerFab,
                        mAuthorPlayInfiniteProgressBar,
                        mAuthorPlayProgressBar,
                        mLenaPerson.getNameAudioUrl(),
                        startableListener,
                        null,
                        null,
                    null);

            // A true result from setupFilePlayer shows the container, the button and both progress
            // bars.
            if (isPlaying) {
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
                    // Playback is started by simulating a tap on the play button rather than by
                    // calling the player, so no user tap is needed.
                    mAuthorPlayerFab.performClick();
                }
            } else {
                // When setup fails, the whole author player is hidden and the audio icon keeps its
                // current state.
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
            isPlaying = setupFilePlayer(
                    mLenaPlayer,
                    mLenaAuthorPlayerFab,
                    mAuthorPlayerFab,
                    mAuthorPlayInfiniteProgressBar,
                    mAuthorPlayProgressBar,
                    mLenaPerson.getProfessionAudioUrl(),
                    startableListener,
                    null,
                    null,
                    null);

            if (isPlaying) {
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
            isPlaying = setupFilePlayer(
                    mLenaPlayer,
                    mLenaAuthorPlayerFab,
                    mAuthorPlayerFab,
                    mAuthorPlayInfiniteProgressBar,
                    mAuthorPlayProgressBar,
                    mLenaPerson.getCityAudioUrl(),
                    startableListener,
                    null,
                    null,
                    null);

            if (isPlaying) {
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

    /**
     * Prepares the floating header player with the same URL choice and the same mLenaPlayer as
     * playAuthorAudio. It never clicks play, so playback waits for the user.
     */
    protected void setupFloatingAudio() {
        // With no person or no URLs, the floating player and the audio icon are hidden.
        if ((mLenaPerson == null) || (mLenaPerson.getNameAudioUrl() == null &&  mLenaPerson.getProfessionAudioUrl() == null && mLenaPerson.getCityAudioUrl() == null )) {
            hideAuthorAudioIcon();
            if (mLenaFloatingPlayerFab != null) {
                mLenaFloatingPlayerFab.setVisibility(View.GONE);
            }
            return;
        }

        // These two progress bars are used without a null check, so the floating player container
        // and its children must be in the layout.
        mFloatingPlayProgressBar.setVisibility(View.GONE);
        mFloatingPlayInfiniteProgressBar.setVisibility(View.GONE);

        // Only setup failures are acted on, using the same snack rule as the author player. Every
        // other callback leaves the floating player's visibility to the code below.
        StartableListener startableListener = new StartableListener() {
            @Override
            public void onSetupStarted(Startable player, Object passParam) {
            }

            @Override
            public void onSetupCompleted(Startable player, Object passParam, int audioDuration) {
            }

            @Override
            public void onSetupFailed(Startable player, Object passParam, String error) {
                if (error != null && mListener instanceof BaseCompatActivity) {
                    if (error.equalsIgnoreCase(ResourceUtils.getString(R.string.error_play_audio))) {
                        ((BaseCompatActivity)mListener).showSnackErrorMessage(error);
                    } else {
                        ((BaseCompatActivity)mListener).showSnackErrorMessage(ResourceUtils.getString(R.string.error_play_audio));
                    }
                }
            }

            @Override
            public void onStart(Startable player, Object passParam) {
            }

            @Override
            public void onStartFailed(Startable player, Object passParam, String error) {
            }

            @Override
            public void onPause(Startable player, Object passParam) {
            }

            @Override
            public void onStop(Startable player, Object passParam) {
            }

            @Override
            public void onStartCompleted(Startable player, Object passParam) {
            }

            @Override
            public void onTeardown(Startable player, Object passParam) {
            }

        };
        boolean isPlaying = false;

        // Name audio takes priority over profession, and profession over city. The last branch
        // again implies a non-null city URL.
        if (mLenaPerson.getNameAudioUrl() != null) {
            isPlaying = setupFilePlayer(
                    mLenaPlayer,
                    mLenaFloatingPlayerFab,
                    mFloatingPlayerFab,
                    mFloatingPlayInfiniteProgressBar,
                    mFloatingPlayProgressBar,
                    mLenaPerson.getNameAudioUrl(),
                    startableListener,
                    null,
                    null,
                    null);

            // On success the floating container, its button and both progress bars are shown, and
            // the author audio icon stays hidden. On failure all four views are hidden.
            if (isPlaying) {
                if (mLenaFloatingPlayerFab != null) {
                    mLenaFloatingPlayerFab.setVisibility(View.VISIBLE);
                }
                if (mFloatingPlayerFab != null) {
                    mFloatingPlayerFab.setVisibility(View.VISIBLE);
                }
                if (mFloatingPlayInfiniteProgressBar != null) {
                    mFloatingPlayInfiniteProgressBar.setVisibility(View.VISIBLE);
                }
                if (mFloatingPlayProgressBar != null) {
                    mFloatingPlayProgressBar.setVisibility(View.VISIBLE);
                }
                hideAuthorAudioIcon();
            } else {
                if (mLenaFloatingPlayerFab != null) {
                    mLenaFloatingPlayerFab.setVisibility(View.GONE);
                }
                if (mFloatingPlayerFab != null) {
                    mFloatingPlayerFab.setVisibility(View.GONE);
                }
                if (mFloatingPlayInfiniteProgressBar != null) {
                    mFloatingPlayInfiniteProgressBar.setVisibility(View.GONE);
                }
                if (mFloatingPlayProgressBar != null) {
                    mFloatingPlayProgressBar.setVisibility(View.GONE);
                }
            }
        } else if (mLenaPerson.getProfessionAudioUrl() != null) {
            isPlaying = setupFilePlayer(
                    mLenaPlayer,
                    mLenaFloatingPlayerFab,
                    mFloatingPlayerFab,
                    mFloatingPlayInfiniteProgressBar,
                    mFloatingPlayProgressBar,
                    mLenaPerson.getProfessionAudioUrl(),
                    startableListener,
                    null,
                    null,
                    null);

            if (isPlaying) {
                if (mLenaFloatingPlayerFab != null) {
                    mLenaFloatingPlayerFab.setVisibility(View.VISIBLE);
                }
                if (mFloatingPlayerFab != null) {
                    mFloatingPlayerFab.setVisibility(View.VISIBLE);
                }
                if (mFloatingPlayInfiniteProgressBar != null) {
                    mFloatingPlayInfiniteProgressBar.setVisibility(View.VISIBLE);
                }
                if (mFloatingPlayProgressBar != null) {
                    mFloatingPlayProgressBar.setVisibility(View.VISIBLE);
                }
                hideAuthorAudioIcon();
            } else {
                if (mLenaFloatingPlayerFab != null) {
                    mLenaFloatingPlayerFab.setVisibility(View.GONE);
                }
                if (mFloatingPlayerFab != null) {
                    mFloatingPlayerFab.setVisibility(View.GONE);
                }
                if (mFloatingPlayInfiniteProgressBar != null) {
                    mFloatingPlayInfiniteProgressBar.setVisibility(View.GONE);
                }
                if (mFloatingPlayProgressBar != null) {
                    mFloatingPlayProgressBar.setVisibility(View.GONE);
                }
            }
        } else {
            isPlaying = setupFilePlayer(
                    mLenaPlayer,
                    mLenaFloatingPlayerFab,
                    mFloatingPlayerFab,
                    mFloatingPlayInfiniteProgressBar,
                    mFloatingPlayProgressBar,
                    mLenaPerson.getCityAudioUrl(),
                    startableListener,
                    null,
                    null,
                    null);

            if (isPlaying) {
                if (mLenaFloatingPlayerFab != null) {
                    mLenaFloatingPlayerFab.setVisibility(View.VISIBLE);
                }
                if (mFloatingPlayerFab != null) {
                    mFloatingPlayerFab.setVisibility(View.VISIBLE);
                }
                if (mFloatingPlayInfiniteProgressBar != null) {
                    mFloatingPlayInfiniteProgressBar.setVisibility(View.VISIBLE);
                }
                if (mFloatingPlayProgressBar != null) {
                    mFloatingPlayProgressBar.setVisibility(View.VISIBLE);
                }
                hideAuthorAudioIcon();
            } else {
                if (mLenaFloatingPlayerFab != null) {
                    mLenaFloatingPlayerFab.setVisibility(View.GONE);
                }
                if (mFloatingPlayerFab != null) {
                    mFloatingPlayerFab.setVisibility(View.GONE);
                }
                if (mFloatingPlayInfiniteProgressBar != null) {
                    mFloatingPlayInfiniteProgressBar.setVisibility(View.GONE);
                }
                if (mFloatingPlayProgressBar != null) {
                    mFloatingPlayProgressBar.setVisibility(View.GONE);
                }
            }
        }
    }
}

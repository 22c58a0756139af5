/*
 * Binds one message row of a list: it looks up the row's views once, wires tap handlers, and
 * offers setters that fill the main card from mMessage and a second, context card from
 * mContextMessage. Mirror methods swap which message feeds which card. Most tap handlers read
 * mMessage, mContextMessage, mLenaPerson and mListener when they fire, not when attached, so
 * rebinding those fields changes what a tap does without re-registering anything. Body taps route
 * through LenaliActivity to a post or profile, while icon taps reach mListener keyed by the
 * message key or, lacking a message, the person uid. All audio goes through setupFilePlayer, which
 * arms a LenaPlayerFab against the shared mLenaPlayer.
 */
package ml.lenali.kunko.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.amulyakhare.textdrawable.TextDrawable;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.youtube.player.YouTubeThumbnailView;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import ml.lenali.kunko.BaseCompatActivity;
import ml.lenali.kunko.FirebaseUtil;
import ml.lenali.kunko.GlideUtil;
import ml.lenali.kunko.LenaChatActivity;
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
 * Extends LenaPersonViewHolder and overrides its UI setup, toolbar, icon, author and audio hooks.
 * The constructor runs setupUI, so view lookups and most handlers are fixed for the holder's life,
 * while the message and person fields change from bind to bind.
 */
public class LenaMessageViewHolder extends LenaPersonViewHolder {
    private final String TAG = LenaMessageViewHolder.class.getSimpleName();
    /**
     * Collapsed line count for message text. A tap toggles between this value and
     * Integer.MAX_VALUE, and the toggle tests equality with this value, so any other maxLines set
     * elsewhere counts as expanded and the next tap collapses it to six.
     */
    public static final int MESSAGE_TEXT_MAX_LINES = 6;

    /**
     * Set in the constructor only after super returns. setupUI checks it so that a call made
     * before that point binds nothing, and showUserPost takes its Context from it.
     */
    public View mItemView;

    public CardView mTopCardView;
    public CardView mContextCardView;
    public LinearLayout mTopView;
    public LinearLayout mContentView;
    public LinearLayoutCompat mAuthorLayout;
    public LinearLayoutCompat mContextAuthorLayout;
    public ImageView mIconView;
    public ImageView mContextIconView;
    public Toolbar mAuthorToolbar;
    public Toolbar mContextAuthorToolbar;
    public AppCompatTextView mAuthorText;
    public AppCompatTextView mContextAuthorText;
    public AppCompatTextView mAuthorDetailText;
    public AppCompatTextView mContextAuthorDetailText;
    public LinearLayoutCompat mAuthorTextLayout;
    public LinearLayoutCompat mContextAuthorTextLayout;
    public AppCompatTextView mAuthorActionText;
    public ImageView mAuthorAudioIcon;
    public ImageView mContextAuthorAudioIcon;
    public View mSocialBar;

    public LinearLayoutCompat mLenaTubeLayout;
    public YouTubeThumbnailView mLenaTubeThumbnailView;
    public ImageView mLenaTubePlayerIcon;
    public AppCompatTextView mLenaTubeText;

    public LinearLayoutCompat mButtonLayout;
    public ImageView mButtonIcon;
    public AppCompatTextView mButtonText;

    public ImageView mMessagePhotoView;
    public LinearLayoutCompat mPhotoLayout;
    public ProgressBar mPhotoProgressBar;

    public AppCompatTextView mMessageText;
    public AppCompatTextView mContextMessageText;

    public LinearLayoutCompat mTextLayout;
    public LinearLayoutCompat mContextTextLayout;
    public LinearLayoutCompat mAudioLayout;
    public LinearLayoutCompat mContextAudioLayout;

    public SurfaceView mMessageSurfaceView;

    public FloatingActionButton mAudioPlayerFab;
    public FloatingActionButton mContextAudioPlayerFab;
    public FloatingActionButton mAuthorPlayerFab;
    public FloatingActionButton mContextAuthorPlayerFab;
    public FloatingActionButton mPhotoPlayerFab;

    public LenaPlayerFab mLenaAudioPlayerFab;
    public LenaPlayerFab mLenaContextAudioPlayerFab;
    public LenaPlayerFab mLenaAuthorPlayerFab;
    public LenaPlayerFab mLenaContextAuthorPlayerFab;
    public LenaPlayerFab mLenaPhotoPlayerFab;
    public LenaPlayerFab mLenaPlayerFab;

    public ProgressBar mAudioPlayProgressBar;
    public ProgressBar mAudioPlayInfiniteProgressBar;
    public ProgressBar mContextAudioPlayProgressBar;
    public ProgressBar mContextAudioPlayInfiniteProgressBar;
    public ProgressBar mAuthorPlayProgressBar;
    public ProgressBar mAuthorPlayInfiniteProgressBar;
    public ProgressBar mContextAuthorPlayProgressBar;
    public ProgressBar mContextAuthorPlayInfiniteProgressBar;
    public ProgressBar mPhotoPlayInfiniteProgressBar;
    public ProgressBar mPhotoPlayProgressBar;

    public AppCompatTextView mAudioPlayTimerText;
    public AppCompatTextView mContextAudioPlayTimerText;
    public AppCompatTextView mAudioPlayDurationText;
    public AppCompatTextView mContextAudioPlayDurationText;

    public AppCompatTextView mTimestampText;
    public AppCompatTextView mContextTimestampText;

    public ImageView mLikeIcon;
    public ImageView mCommentIcon;
    public ImageView mAudioCommentIcon;
    public ImageView mShareIcon;
    public ImageView mViewedIcon;
    public AppCompatTextView mNumLikesText;
    public AppCompatTextView mNumCommentsText;
    public AppCompatTextView mNumSharesText;
    public AppCompatTextView mNumViewedText;

    public LinearLayoutCompat mSeparatorLayout;
    public AppCompatTextView mSeparatorText;

    /**
     * Receives like, comment, share, call, chat, delete and viewed events. Its runtime type also
     * steers behavior: LenaliActivity or LenaChatActivity selects the GPS coordinates,
     * BaseCompatActivity enables error snackbars, and the people details and comments activities
     * hide the alert menu item.
     */
    public LenaPersonViewHolder.MessageClickListener mListener;
    /**
     * The row's own message. It feeds the main card's photo, audio, text and timestamp, and the
     * context card in setContextText and setContextAudio. setupToolbar also uses it to decide
     * whether the signed-in user owns the row.
     */
    public LenaMessage mMessage;

    /**
     * A second message. When it has both a key and a uid, body taps open it instead of acting on
     * mMessage, and the share icon shares it in preference to mMessage.
     */
    public LenaMessage mContextMessage;

    /**
     * Passed to every setupFilePlayer call in this class, so every player fab in the row attaches
     * to the same player object. This class only reads the field.
     */
    public LenaPlayer mLenaPlayer;
    /**
     * Author of the row. Most listener events need it non-null, and a tap is dropped silently
     * while it is null.
     */
    public LenaPerson mLenaPerson;
    /**
     * Author shown in the context card. The context icon, name and detail taps read it, and
     * playContextAuthorAudio takes its recordings from it.
     */
    public LenaPerson mLenaContextPerson;

    public String mModelKey;

    public boolean mIsRecycled;
    public boolean mIsTextViewClicked;

    public View mContextBackgroundLayout;
    public AppCompatImageView mContextDivider;

    public ValueEventListener mMessageListener;
    public ValueEventListener mContextMessageListener;

    DatabaseReference mUsersRef;
    DatabaseReference mFollowingsRef;
    DatabaseReference mFollowersRef;
    DatabaseReference mPersonRef;

    public ValueEventListener mFollowingsListener;
    public ValueEventListener mFollowersListener;
    public ValueEventListener mFollowingListener;
    public ValueEventListener mLenaPersonListener;
    public ValueEventListener mLenaContextPersonListener;

    public ValueEventListener mLikeListener;
    public ValueEventListener mCommentListener;
    public ValueEventListener mShareListener;
    public ValueEventListener mViewedListener;

    /**
     * The view is stored before setupUI runs, because setupUI returns early while mItemView is
     * still null.
     */
    public LenaMessageViewHolder(View view) {
        super(view);
        mItemView = view;

        // init UI
        setupUI();
    }

    @Override
    public void setupUI() {

        // The parent's setup runs first and this class's lookups follow. Because the constructor
        // is the caller, every lookup and listener set below exists once per holder, not once per
        // bind.
        super.setupUI();

        // init UI
        if (mItemView == null) return;

        // Every lookup goes through itemView. An id missing from the inflated layout leaves its
        // field null, and later code tests each field before touching it, so a layout without some
        // part simply skips that feature.
        mTopCardView = itemView.findViewById(R.id.top_card_view);
        mContextCardView = itemView.findViewById(R.id.message_card_context);
        mTopView = itemView.findViewById(R.id.top_view);
        mContentView = itemView.findViewById(R.id.content_view);

        mAuthorLayout = itemView.findViewById(R.id.author_view);
        mIconView = itemView.findViewById(R.id.message_author_icon);
        mContextIconView = itemView.findViewById(R.id.message_author_icon_context);
        mAuthorText = itemView.findViewById(R.id.message_author_name);
        mContextAuthorText = itemView.findViewById(R.id.message_author_name_context);
        mAuthorDetailText = itemView.findViewById(R.id.message_author_detail);
        mContextAuthorDetailText = itemView.findViewById(R.id.message_author_detail_context);
        mAuthorTextLayout = itemView.findViewById(R.id.message_author_layout);
        mContextAuthorTextLayout = itemView.findViewById(R.id.message_author_layout_context);
        mContextBackgroundLayout = itemView.findViewById(R.id.context_background_view);

        // find player fab layouts
        mLenaAuthorPlayerFab = itemView.findViewById(R.id.author_player_fab_layout);
        // Each player block is a LenaPlayerFab layout that holds a fab and two progress bars under
        // shared ids. The inner ids are searched inside the block, so each block gets its own fab
        // and bars even though the ids repeat.
        if (mLenaAuthorPlayerFab != null) {
            mAuthorPlayerFab = mLenaAuthorPlayerFab.findViewById(R.id.play_fab);
            mAuthorPlayInfiniteProgressBar = mLenaAuthorPlayerFab.findViewById(R.id.play_infinite_progress);
            mAuthorPlayProgressBar = mLenaAuthorPlayerFab.findViewById(R.id.play_progress);
        }
        // The context author block uses the same inner ids as the author block. Its fab and bars
        // serve playContextAuthorAudio only.
        mLenaContextAuthorPlayerFab = itemView.findViewById(R.id.author_player_fab_layout_context);
        if (mLenaContextAuthorPlayerFab != null) {
            mContextAuthorPlayerFab = mLenaContextAuthorPlayerFab.findViewById(R.id.play_fab);
            mContextAuthorPlayInfiniteProgressBar = mLenaContextAuthorPlayerFab.findViewById(R.id.play_infinite_progress);
            mContextAuthorPlayProgressBar = mLenaContextAuthorPlayerFab.findViewById(R.id.play_progress);
        }
        // Timer and duration texts exist only for the main and context audio layouts. The photo
        // overlay player has none, which is why setAudio passes null for both in its photo branch.
        mAudioPlayTimerText = itemView.findViewById(R.id.play_timer_text);
        mContextAudioPlayTimerText = itemView.findViewById(R.id.play_timer_text_context);
        mAudioPlayDurationText = itemView.findViewById(R.id.play_duration_text);
        mContextAudioPlayDurationText = itemView.findViewById(R.id.play_duration_text_context);

        // The menu is inflated here while mMessage is still null, so it starts in the
        // not-own-message state. The own-message state appears only if setupToolbar runs again
        // after mMessage is bound.
        mAuthorToolbar = itemView.findViewById(R.id.author_toolbar);
        // setup the toolbar menu
        setupToolbar(mAuthorToolbar);

        // The context toolbar is looked up, but it gets no menu and no item handler in this class.
        mContextAuthorToolbar = itemView.findViewById(R.id.author_toolbar_context);

        mAuthorAudioIcon = itemView.findViewById(R.id.message_author_audio_icon);
        mContextAuthorAudioIcon = itemView.findViewById(R.id.message_author_audio_icon_context);
        // The social bar holds the row's social controls. hideSocialBar and showSocialBar toggle
        // it, and the counters and icons are looked up on their own.
        mSocialBar = itemView.findViewById(R.id.social_bar);

        // Thumbnail and play icon are filled by setLenaTubeVideo or its context mirror. The layout
        // gets a body-tap handler further down.
        mLenaTubeLayout = itemView.findViewById(R.id.lenatube_layout);
        mLenaTubeThumbnailView = itemView.findViewById(R.id.lenatube_thumbnail_icon);
        mLenaTubePlayerIcon = itemView.findViewById(R.id.lenatube_player_icon);

        // Button layout, icon and text make up the update prompt that setVersion shows or hides.
        mButtonLayout = itemView.findViewById(R.id.button_layout);
        mButtonIcon = itemView.findViewById(R.id.message_button_icon);
        mButtonText = itemView.findViewById(R.id.message_button_text);

        // Photo view, layout and spinner are shared by setPhoto and setPhotoInContext. Whichever
        // runs last decides which message's photo the row shows.
        mMessagePhotoView = itemView.findViewById(R.id.message_photo);
        mPhotoLayout = itemView.findViewById(R.id.photo_view);
        mPhotoProgressBar = itemView.findViewById(R.id.photo_progress_infinite);

        mMessageText = itemView.findViewById(R.id.message_text);
        mContextMessageText = itemView.findViewById(R.id.message_text_context);

        // The main and context audio layouts double as tap targets below; setAudio and
        // setContextAudio control their visibility.
        mAudioLayout = itemView.findViewById(R.id.audio_view);
        mContextAudioLayout = itemView.findViewById(R.id.audio_view_context);

        // The photo player fab block overlays the photo. setAudio uses it instead of the audio
        // layout when the message has a thumbnail.
        mLenaPhotoPlayerFab = itemView.findViewById(R.id.photo_player_fab_layout);
        if (mLenaPhotoPlayerFab != null) {
            mPhotoPlayerFab = mLenaPhotoPlayerFab.findViewById(R.id.play_fab);
            mPhotoPlayInfiniteProgressBar = mLenaPhotoPlayerFab.findViewById(R.id.play_infinite_progress);
            mPhotoPlayProgressBar = mLenaPhotoPlayerFab.findViewById(R.id.play_progress);
        }

        // The main audio player block is used by setAudio and setAudioInContext when no thumbnail
        // is present.
        mLenaAudioPlayerFab = itemView.findViewById(R.id.player_fab_layout);
        if (mLenaAudioPlayerFab != null) {
            mAudioPlayerFab = mLenaAudioPlayerFab.findViewById(R.id.play_fab);
            mAudioPlayInfiniteProgressBar = mLenaAudioPlayerFab.findViewById(R.id.play_infinite_progress);
            mAudioPlayProgressBar = mLenaAudioPlayerFab.findViewById(R.id.play_progress);
        }
        // The context audio player block is armed only by setContextAudio.
        mLenaContextAudioPlayerFab = itemView.findViewById(R.id.player_fab_layout_context);
        if (mLenaContextAudioPlayerFab != null) {
            mContextAudioPlayerFab = mLenaContextAudioPlayerFab.findViewById(R.id.play_fab);
            mContextAudioPlayInfiniteProgressBar = mLenaContextAudioPlayerFab.findViewById(R.id.play_infinite_progress);
            mContextAudioPlayProgressBar = mLenaContextAudioPlayerFab.findViewById(R.id.play_progress);
        }

        mTextLayout = itemView.findViewById(R.id.text_view);
        mContextTextLayout = itemView.findViewById(R.id.text_view_context);

        mTimestampText = itemView.findViewById(R.id.message_timestamp);
        mContextTimestampText = itemView.findViewById(R.id.message_timestamp_context);

        // The four counters take plain numbers from the setNum methods.
        mNumLikesText = itemView.findViewById(R.id.message_like_text);
        mNumCommentsText = itemView.findViewById(R.id.message_comment_text);
        mNumSharesText = itemView.findViewById(R.id.message_share_text);
        mNumViewedText = itemView.findViewById(R.id.message_viewed_text);

        mSeparatorLayout = itemView.findViewById(R.id.separator);
        mSeparatorText = itemView.findViewById(R.id.separator_text);
        // The separator starts hidden, and nothing in this class shows it again.
        if (mSeparatorLayout != null) {
            mSeparatorLayout.setVisibility(View.GONE);
        }
        if (mContextDivider != null) {
            mContextDivider.setVisibility(View.GONE);
        }

        // image
        if (mMessagePhotoView != null) {
            // A photo tap prefers the context message: it opens that message's post when it is a
            // POST and otherwise its author's profile. Only without a usable context message does
            // it open mMessage's photo full screen, and that branch also needs a photo URL and a
            // LenaliActivity instance.
            mMessagePhotoView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // If the app is not launched or LenaliActivity has no instance, the activity
                    // is started from the application context. That context is not an activity, so
                    // FLAG_ACTIVITY_NEW_TASK is required. The step runs on every such tap, even
                    // when no target follows.
                    if (!ActivityLifecycle.getInstance().isLaunched() || !LenaliActivity.isInstantiated()) {
                        Intent intent = new Intent(LenaliApplication.getInstance().getApplicationContext(), LenaliActivity.class);
                        intent.putExtra("request_parent", "move_to_back_requested");
                        LenaliApplication.getInstance().getApplicationContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }

                    // Key and uid must both be set. A context message missing either one falls
                    // through to the full-screen photo branch as though there were no context
                    // message.
                    if (mContextMessage != null && mContextMessage.getKey() != null && mContextMessage.getUid() != null) {
                        // POST is matched by ordinal, so getType() holds the enum's position.
                        // Reordering MessageType would change which messages count as posts.
                        if (mContextMessage.getType() == LenaMessage.MessageType.POST.ordinal()) {
                            showUserPost(mContextMessage.getUid(), "35", mContextMessage.getKey());
                        } else {
                            showUserDetail(mContextMessage.getUid(), "35");
                        }
                    } else if (mMessage != null && mMessage.getPhotoUrl() != null && LenaliActivity.isInstantiated()) {
                        // show the photo full screen
                        Intent intent = new Intent(new Intent(LenaliActivity.getInstance(), MyFullScreenActivity.class));
                        // context_key and image_url are the two extras sent to
                        // MyFullScreenActivity. The outer new Intent(...) only copies the inner
                        // intent, so the extras land on the copy that is started.
                        intent.putExtra("context_key", mMessage.getKey());
                        intent.putExtra("image_url", mMessage.getPhotoUrl());
                        LenaliActivity.getInstance().startActivity(intent);
                    }
                }
            });
            // The photo view starts hidden with a default drawable. setPhoto and setPhotoInContext
            // later replace both the visibility and the image.
            mMessagePhotoView.setVisibility(View.GONE);
            mMessagePhotoView.setImageResource(R.drawable.setup_welcome_logo);
        }

        // audio context click listener
        if (mContextAudioLayout != null) {
            // Unlike the main audio and text layouts, the context audio layout acts only on POST
            // context messages. Any other type makes the tap do nothing after the launch step.
            mContextAudioLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // Same launch-if-needed step as the photo tap. It runs before the target
                    // check, so a tap with no context message can still bring LenaliActivity up.
                    if (!ActivityLifecycle.getInstance().isLaunched() || !LenaliActivity.isInstantiated()) {
                        Intent intent = new Intent(LenaliApplication.getInstance().getApplicationContext(), LenaliActivity.class);
                        intent.putExtra("request_parent", "move_to_back_requested");
                        LenaliApplication.getInstance().getApplicationContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }

                    if (mContextMessage != null && mContextMessage.getKey() != null && mContextMessage.getUid() != null) {
                        if (mContextMessage.getType() == LenaMessage.MessageType.POST.ordinal()) {
                            showUserPost(mContextMessage.getUid(), "35", mContextMessage.getKey());
                        }
                    }
                }
            });
        }

        // audio click listener
        if (mAudioLayout != null) {
            // The main audio layout acts only when a context message is set; with none, the tap
            // does nothing beyond the possible launch. The fab inside handles playback on its own.
            mAudioLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    if (!ActivityLifecycle.getInstance().isLaunched() || !LenaliActivity.isInstantiated()) {
                        Intent intent = new Intent(LenaliApplication.getInstance().getApplicationContext(), LenaliActivity.class);
                        intent.putExtra("request_parent", "move_to_back_requested");
                        LenaliApplication.getInstance().getApplicationContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }

                    // The same post-or-profile choice as the photo tap, but with no full-screen
                    // fallback for mMessage.
                    if (mContextMessage != null && mContextMessage.getKey() != null && mContextMessage.getUid() != null) {
                        if (mContextMessage.getType() == LenaMessage.MessageType.POST.ordinal()) {
                            showUserPost(mContextMessage.getUid(), "35", mContextMessage.getKey());
                        } else {
                            showUserDetail(mContextMessage.getUid(), "35");
                        }
                    }
                }
            });
        }

        // text context click listener
        if (mContextTextLayout != null) {
            // Like the context audio layout, the context text layout handles only POST context
            // messages.
            mContextTextLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    if (!ActivityLifecycle.getInstance().isLaunched() || !LenaliActivity.isInstantiated()) {
                        Intent intent = new Intent(LenaliApplication.getInstance().getApplicationContext(), LenaliActivity.class);
                        intent.putExtra("request_parent", "move_to_back_requested");
                        LenaliApplication.getInstance().getApplicationContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }

                    if (mContextMessage != null && mContextMessage.getKey() != null && mContextMessage.getUid() != null) {
                        if (mContextMessage.getType() == LenaMessage.MessageType.POST.ordinal()) {
                            showUserPost(mContextMessage.getUid(), "35", mContextMessage.getKey());
                        }
                    }
                }
            });
        }

        // text click listener
        if (mTextLayout != null) {
            // Tapping the text layout opens the context message's post or author. The message text
            // view itself gets its own expand and collapse handler in setText and
            // setTextInContext.
            mTextLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    if (!ActivityLifecycle.getInstance().isLaunched() || !LenaliActivity.isInstantiated()) {
                        Intent intent = new Intent(LenaliApplication.getInstance().getApplicationContext(), LenaliActivity.class);
                        intent.putExtra("request_parent", "move_to_back_requested");
                        LenaliApplication.getInstance().getApplicationContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }

                    if (mContextMessage != null && mContextMessage.getKey() != null && mContextMessage.getUid() != null) {
                        if (mContextMessage.getType() == LenaMessage.MessageType.POST.ordinal()) {
                            showUserPost(mContextMessage.getUid(), "35", mContextMessage.getKey());
                        } else {
                            showUserDetail(mContextMessage.getUid(), "35");
                        }
                    }
                }
            });
        }

        // multi-media click listener
        if (mLenaTubeLayout != null) {
            // The LenaTube layout routes taps like the other body views. Playing the video is left
            // to the play icon wired in setLenaTubeVideo.
            mLenaTubeLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    if (!ActivityLifecycle.getInstance().isLaunched() || !LenaliActivity.isInstantiated()) {
                        Intent intent = new Intent(LenaliApplication.getInstance().getApplicationContext(), LenaliActivity.class);
                        intent.putExtra("request_parent", "move_to_back_requested");
                        LenaliApplication.getInstance().getApplicationContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }

                    if (mContextMessage != null && mContextMessage.getKey() != null && mContextMessage.getUid() != null) {
                        if (mContextMessage.getType() == LenaMessage.MessageType.POST.ordinal()) {
                            showUserPost(mContextMessage.getUid(), "35", mContextMessage.getKey());
                        } else {
                            showUserDetail(mContextMessage.getUid(), "35");
                        }
                    }

                }
            });
        }
        if (mLenaTubeText != null) {
            mLenaTubeText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    if (!ActivityLifecycle.getInstance().isLaunched() || !LenaliActivity.isInstantiated()) {
                        Intent intent = new Intent(LenaliApplication.getInstance().getApplicationContext(), LenaliActivity.class);
                        intent.putExtra("request_parent", "move_to_back_requested");
                        LenaliApplication.getInstance().getApplicationContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }

                    if (mContextMessage != null && mContextMessage.getKey() != null && mContextMessage.getUid() != null) {
                        if (mContextMessage.getType() == LenaMessage.MessageType.POST.ordinal()) {
                            showUserPost(mContextMessage.getUid(), "35", mContextMessage.getKey());
                        } else {
                            showUserDetail(mContextMessage.getUid(), "35");
                        }
                    }

                }
            });
        }

        // author context click listener
        if (mContextAuthorLayout != null) {
            mContextAuthorLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    if (!ActivityLifecycle.getInstance().isLaunched() || !LenaliActivity.isInstantiated()) {
                        Intent intent = new Intent(LenaliApplication.getInstance().getApplicationContext(), LenaliActivity.class);
                        intent.putExtra("request_parent", "move_to_back_requested");
                        LenaliApplication.getInstance().getApplicationContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }

                    if (mContextMessage != null && mContextMessage.getKey() != null && mContextMessage.getUid() != null) {
                        if (mContextMessage.getType() == LenaMessage.MessageType.POST.ordinal()) {
                            showUserPost(mContextMessage.getUid(), "35", mContextMessage.getKey());
                        } else {
                            showUserDetail(mContextMessage.getUid(), "35");
                        }
                    }
                }
            });
        }

        // context click listener
        if (mContextBackgroundLayout != null) {
            // The context background is a broad tap target for the context card and uses the same
            // post-or-profile routing as the other body views.
            mContextBackgroundLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    if (!ActivityLifecycle.getInstance().isLaunched() || !LenaliActivity.isInstantiated()) {
                        Intent intent = new Intent(LenaliApplication.getInstance().getApplicationContext(), LenaliActivity.class);
                        intent.putExtra("request_parent", "move_to_back_requested");
                        LenaliApplication.getInstance().getApplicationContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }

                    if (mContextMessage != null && mContextMessage.getKey() != null && mContextMessage.getUid() != null) {
                        if (mContextMessage.getType() == LenaMessage.MessageType.POST.ordinal()) {
                            showUserPost(mContextMessage.getUid(), "35", mContextMessage.getKey());
                        } else {
                            showUserDetail(mContextMessage.getUid(), "35");
                        }
                    }
                }
            });
        }

        // like click listener
        mLikeIcon = itemView.findViewById(R.id.message_like_icon);
        // Like, comment, audio comment and viewed all key the event by mMessage's key and fall
        // back to the person uid, so a row bound to a person but no message still produces an
        // event.
        if (mLikeIcon != null) {
            mLikeIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    if (mListener != null && mLenaPerson != null) {
                        mListener.onMessageLike(mLenaPerson, mMessage != null ? mMessage.getKey() : mLenaPerson.getUid());
                    }
                }
            });
        }

        // comment click listener
        mCommentIcon = itemView.findViewById(R.id.message_comment_icon);
        if (mCommentIcon != null) {
            mCommentIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    if (mListener != null && mLenaPerson != null) {
                        // Comment also passes the message itself, which is null in the person-only
                        // case, so the listener must accept a null message.
                        mListener.onMessageComment(mLenaPerson, mMessage != null ? mMessage.getKey() : mLenaPerson.getUid(), mMessage);
                    }
                }
            });
        }

        // audio comment click listener
        mAudioCommentIcon = itemView.findViewById(R.id.message_audio_comment_icon);
        if (mAudioCommentIcon != null) {
            mAudioCommentIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    if (mListener != null && mLenaPerson != null) {
                        // Audio comment takes the same key fallback and message argument as
                        // comment; only the listener method differs.
                        mListener.onMessageAudioComment(mLenaPerson, mMessage != null ? mMessage.getKey() : mLenaPerson.getUid(), mMessage);
                    }
                }
            });
        }

        // share click listener
        mShareIcon = itemView.findViewById(R.id.message_share_icon);
        if (mShareIcon != null) {
            mShareIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    if (mListener != null && mLenaPerson != null) {
                        // Share prefers the context message, so a row that carries one shares that
                        // message rather than mMessage. With neither message set, nothing is sent
                        // even though a person is bound.
                        if (mContextMessage != null) {
                            mListener.onMessageShare(mLenaPerson, mContextMessage.getKey(), mContextMessage);
                        } else if (mMessage != null) {
                            mListener.onMessageShare(mLenaPerson, mMessage.getKey(), mMessage);
                        }
                    }
                }
            });
        }

        // viewed click listener
        mViewedIcon = itemView.findViewById(R.id.message_viewed_icon);
        if (mViewedIcon != null) {
            mViewedIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    if (mListener != null && mLenaPerson != null) {
                        // Viewed uses the same key fallback as like and passes the message as
                        // well.
                        mListener.onMessageViewed(mLenaPerson, mMessage != null ? mMessage.getKey() : mLenaPerson.getUid(), mMessage);
                    }
                }
            });
        }

        // author audio click listener
        mAuthorAudioMessageIcon = itemView.findViewById(R.id.author_audio_message_icon);
        // Author audio chat passes a null key and a null message, so the listener sees only the
        // person, unlike the toolbar voice item, which passes the message key.
        if (mAuthorAudioMessageIcon != null) {
            mAuthorAudioMessageIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    if (mListener != null && mLenaPerson != null) {
                        mListener.onMessageAuthorAudioChat(mLenaPerson, null, null);
                    }
                }
            });
        }

        // author chat click listener
        mAuthorChatIcon = itemView.findViewById(R.id.author_chat_icon);
        // Author chat, like the author audio chat icon, sends only the person, with no message
        // key.
        if (mAuthorChatIcon != null) {
            mAuthorChatIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    if (mListener != null && mLenaPerson != null) {
                        mListener.onMessageAuthorChat(mLenaPerson, null, null);
                    }
                }
            });
        }

        // call click listener
        mAuthorAudioCallIcon = itemView.findViewById(R.id.author_audio_call_icon);
        // The audio call icon sends only the person; the toolbar call item sends the message key
        // as well.
        if (mAuthorAudioCallIcon != null) {
            mAuthorAudioCallIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    if (mListener != null && mLenaPerson != null) {
                        mListener.onMessageAuthorCall(mLenaPerson, null, null);
                    }
                }
            });
        }

        // GPS call click listener
        mAuthorGPSCallIcon = itemView.findViewById(R.id.author_gps_call_icon);
        // The handler is attached only when mListener is set and LenaliActivity exists at the
        // moment this block runs. Both are checked again when the tap fires.
        if (mAuthorGPSCallIcon != null && mListener != null && LenaliActivity.isInstantiated()) {
            mAuthorGPSCallIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // navigate to the person's or message's location
                    if (mListener != null && LenaliActivity.isInstantiated()) {

                        // The listener's type selects the coordinates: LenaliActivity uses the
                        // person's and LenaChatActivity the message's. Both strings must pass
                        // LenaliUtils.isDouble before parseDouble sees them. Any other listener
                        // type, or a failed check, makes the tap do nothing.
                        if (mListener instanceof LenaliActivity && mLenaPerson != null && LenaliUtils.isDouble(mLenaPerson.getLatitude()) && LenaliUtils.isDouble(mLenaPerson.getLongitude())) {
                            LenaliActivity.getInstance().onNavigateToLocation(Double.parseDouble(mLenaPerson.getLatitude()), Double.parseDouble(mLenaPerson.getLongitude()));
                        } else if (mListener instanceof LenaChatActivity && mMessage != null && LenaliUtils.isDouble(mMessage.getLatitude()) && LenaliUtils.isDouble(mMessage.getLongitude())) {
                            LenaliActivity.getInstance().onNavigateToLocation(Double.parseDouble(mMessage.getLatitude()), Double.parseDouble(mMessage.getLongitude()));
                        }
                    }
                }
            });
        }

        // video call click listener
        mAuthorVideoCallIcon = itemView.findViewById(R.id.author_video_call_icon);
        // The video call icon sends only the person, with null key and message.
        if (mAuthorVideoCallIcon != null) {
            mAuthorVideoCallIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    if (mListener != null && mLenaPerson != null) {
                        mListener.onMessageAuthorVideoCall(mLenaPerson, null, null);
                    }
                }
            });
        }

        // share click listener
        mAuthorShareIcon = itemView.findViewById(R.id.author_share_icon);
        // Sharing from the author row passes null key and message, unlike the share icon above,
        // which always sends a message and its key.
        if (mAuthorShareIcon != null) {
            mAuthorShareIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    if (mListener != null && mLenaPerson != null) {
                        mListener.onMessageShare(mLenaPerson, null, null);
                    }
                }
            });
        }

        // setting is lenali user flag
        mIsLenaliUser = true;
    }

    /**
     * Wires the menu handler, re-inflates the menu and sets item visibility from mMessage, the
     * signed-in user and mListener. Visibility reflects those values at call time, while item taps
     * read the fields when they fire.
     */
    @Override
    public void setupToolbar(Toolbar toolbar) {

        // exit
        if (toolbar == null) return;

        // set listener for toolbar items
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {

                // Handled items return true. action_done and action_follow break out and reach the
                // return true after the switch, and unknown ids return false so the toolbar treats
                // them as not handled.
                switch (menuItem.getItemId()) {

                    // chat
                    case R.id.action_chat: {

                        // set value in listener method
                        if (mListener != null && mLenaPerson != null) {
                            // Item events pass the message key and the message, or the person uid
                            // and null when no message is bound. Chat and voice both follow this
                            // rule.
                            mListener.onMessageAuthorChat(mLenaPerson, mMessage != null ? mMessage.getKey() : mLenaPerson.getUid(), mMessage);
                        }

                        // done
                        return true;
                    }

                    // voice
                    case R.id.action_voice: {

                        // set value in listener method
                        if (mListener != null && mLenaPerson != null) {
                            // Voice sends the audio chat event with the message key, unlike the
                            // author audio icon, which sends none.
                            mListener.onMessageAuthorAudioChat(mLenaPerson, mMessage != null ? mMessage.getKey() : mLenaPerson.getUid(), mMessage);
                        }

                        // done
                        return true;
                    }

                    // call
                    case R.id.action_call: {

                        // set value in listener method
                        if (mListener != null && mLenaPerson != null) {
                            // The call item is hidden on the user's own messages, so this path
                            // serves other users' rows.
                            mListener.onMessageAuthorCall(mLenaPerson, mMessage != null ? mMessage.getKey() : mLenaPerson.getUid(), mMessage);
                        }

                        // done
                        return true;
                    }

                    // video call, falls through to search
                    case R.id.action_video_call: {

                        // set value in listener method
                        if (mListener != null && mLenaPerson != null) {
                            // This case has no return, so after the video call event control
                            // continues into the action_search case and returns true there.
                            mListener.onMessageAuthorVideoCall(mLenaPerson, mMessage != null ? mMessage.getKey() : mLenaPerson.getUid(), mMessage);
                        }
                    }

                    // search
                    case R.id.action_search: {

                        // done
                        return true;
                    }

                    // done
                    case R.id.action_done: {

                        // Done does nothing but still reports the item as handled through the
                        // return after the switch.
                        break;
                    }

                    // delete
                    case R.id.action_delete: {

                        // set value in listener method
                        if (mListener != null && mLenaPerson != null) {
                            // Delete is visible only on the user's own message, but the event uses
                            // the same key fallback as the other items.
                            mListener.onMessageDelete(mLenaPerson, mMessage != null ? mMessage.getKey() : mLenaPerson.getUid(), mMessage);
                        }

                        // done
                        return true;
                    }

                    // admin delete
                    case R.id.action_admin_delete: {

                        // set value in listener method
                        if (mListener != null && mLenaPerson != null) {

                            // Admin delete sends the same onMessageDelete event as the owner's
                            // delete; only its visibility differs.
                            mListener.onMessageDelete(mLenaPerson, mMessage != null ? mMessage.getKey() : mLenaPerson.getUid(), mMessage);

                        }

                        // done
                        return true;
                    }

                    // follow
                    case R.id.action_follow: {

                        // Follow goes through LenaliActivity rather than mListener, so it does
                        // nothing when that activity has no instance, and it never reaches the
                        // listener.
                        if (mLenaPerson != null && LenaliActivity.isInstantiated()) {
                            // call Lenali follow method
                            LenaliActivity.getInstance().followUnFollowUser(mLenaPerson.getUid(), null);
                        }

                        // Reaches the return true after the switch, the same as done.
                        break;
                    }

                    // alert
                    case R.id.action_alert: {

                        // set value in listener method
                        if (LenaliActivity.isInstantiated() && mLenaPerson != null) {
                            // Alert also goes to LenaliActivity directly, with the same key
                            // fallback as the listener items.
                            LenaliActivity.getInstance().onMessageAlert(mLenaPerson, mMessage != null ? mMessage.getKey() : mLenaPerson.getUid(), mMessage);
                        }

                        // done
                        return true;
                    }

                    // Any item not listed reports false.
                    default:

                        // not handled

                        return false;
                }

                // done
                return true;
            }
        });

        // inflate menu
        if (toolbar.getMenu() != null) {

            // clear
            toolbar.getMenu().clear();
            // Clearing before inflating keeps items from appearing twice when setupToolbar runs
            // again on the same toolbar.
            toolbar.inflateMenu(R.menu.menu_message_toolbar);

            // set default
            if (toolbar.getMenu().findItem(R.id.action_follow) != null) {
                // Follow and admin delete start hidden. Only the admin check below can reveal
                // admin delete, and follow stays hidden in this method.
                toolbar.getMenu().findItem(R.id.action_follow).setVisible(false);
            }
            if (toolbar.getMenu().findItem(R.id.action_admin_delete) != null) {
                toolbar.getMenu().findItem(R.id.action_admin_delete).setVisible(false);
            }

            // update UI from model
            if (mMessage != null && mMessage.getUid() != null && FirebaseUtil.getCurrentUserId() != null && mMessage.getUid().equalsIgnoreCase(FirebaseUtil.getCurrentUserId())) {

                // Own message, matched by uid ignoring case: delete is shown, both calls are
                // hidden, and chat is retitled to the notebook string.
                if (toolbar.getMenu().findItem(R.id.action_delete) != null) {
                    toolbar.getMenu().findItem(R.id.action_delete).setVisible(true);
                }
                if (toolbar.getMenu().findItem(R.id.action_call) != null) {
                    toolbar.getMenu().findItem(R.id.action_call).setVisible(false);
                }
                if (toolbar.getMenu().findItem(R.id.action_video_call) != null) {
                    toolbar.getMenu().findItem(R.id.action_video_call).setVisible(false);
                }
                if (toolbar.getMenu().findItem(R.id.action_chat) != null) {
                    toolbar.getMenu().findItem(R.id.action_chat).setTitle(R.string.notebook);
                }

            } else {

                // Another user's message, or no message at all: delete is hidden, both calls are
                // shown, and chat gets the chat description title.
                if (toolbar.getMenu().findItem(R.id.action_delete) != null) {
                    toolbar.getMenu().findItem(R.id.action_delete).setVisible(false);
                }
                if (toolbar.getMenu().findItem(R.id.action_call) != null) {
                    toolbar.getMenu().findItem(R.id.action_call).setVisible(true);
                }
                if (toolbar.getMenu().findItem(R.id.action_video_call) != null) {
                    toolbar.getMenu().findItem(R.id.action_video_call).setVisible(true);
                }
                if (toolbar.getMenu().findItem(R.id.action_chat) != null) {
                    toolbar.getMenu().findItem(R.id.action_chat).setTitle(R.string.content_description_chat);
                }

                // Admin delete appears only for a bound message when the signed-in id matches one
                // of four fixed ids, compared ignoring case. Because this sits in the not-own
                // branch, an owner sees delete rather than admin delete.
                if (mMessage != null && mMessage.getUid() != null && FirebaseUtil.getCurrentUserId() != null) {

                    // Admin
                    if (FirebaseUtil.getCurrentUserId().equalsIgnoreCase("713232585430863874") ||
                            FirebaseUtil.getCurrentUserId().equalsIgnoreCase("733650678393016322") ||
                            FirebaseUtil.getCurrentUserId().equalsIgnoreCase("823334409449443332") ||
                            FirebaseUtil.getCurrentUserId().equalsIgnoreCase("716154868419969024")) {
                        // Checks findItem for null, like every item step here, so a menu resource
                        // without this item is skipped.
                        if (toolbar.getMenu().findItem(R.id.action_admin_delete) != null) {
                            toolbar.getMenu().findItem(R.id.action_admin_delete).setVisible(true);
                        }
                    }
                }
            }
        }

        // The alert item is hidden when the listener is the people details or comments activity;
        // other listeners keep it as inflated.
        if (mListener instanceof LenaPeopleDetailsActivity || mListener instanceof LenaliCommentsActivity) {
            // remove alert from toolbar
            if (toolbar.getMenu().findItem(R.id.action_alert) != null) {
                toolbar.getMenu().findItem(R.id.action_alert).setVisible(false);
            }
        }
    }

    /**
     * Also resets and loads the context icon with the same URL, then fills the main icon. A
     * name-based TextDrawable serves as the placeholder when the author name is visible; otherwise
     * the photo loads without one.
     */
    @Override
    public void setIcon(String photoUrl) {

        // set the context icon too
        setContextIcon(photoUrl);

        // exit
        if (mIconView == null) return;

        // reset view
        mIconView.setImageResource(R.drawable.unknown_small);

        // create text drawable
        if (mAuthorText != null && mAuthorText.getVisibility() == View.VISIBLE && mAuthorText.getText() != null && !mAuthorText.getText().toString().isEmpty()) {
            // The TextDrawable is built from the text already in mAuthorText, so setAuthorName has
            // to run before setIcon for the placeholder to match the current author.
            TextDrawable textDrawable = LenaliUtils.setImageFromName(
                    mAuthorText.getText().toString(),
                    mIconView);

            // Background exists?
            if (mIconView.getContext() instanceof Activity || mIconView.getContext() instanceof AppCompatActivity) {

                // Check if this Activity still exists and has not been destroyed
                Activity activity = (Activity) mIconView.getContext();
                // The cast holds in both tests, since AppCompatActivity is an Activity. A
                // finishing activity skips the load, and a null URL skips it too, leaving what the
                // name step produced.
                if (activity != null && !activity.isFinishing()) {
                    // Check for Null URL and avoid setting image
                    if (photoUrl != null) {
                        GlideUtil.loadProfileIcon(photoUrl, mIconView, textDrawable);
                    }
                }

            } else {
                // Check for Null URL and avoid setting image
                if (photoUrl != null) {
                    // use non activity-bound context
                    GlideUtil.loadProfileIcon(photoUrl, mIconView, textDrawable);
                }
            }

        } else if (photoUrl != null) {
            // only an activity-bound context loads the photo here
            if (mIconView.getContext() instanceof Activity || mIconView.getContext() instanceof AppCompatActivity) {
                // Without a visible name the photo loads with no placeholder, whether or not the
                // activity is finishing. A context that is not an Activity loads nothing in this
                // branch, so the reset drawable stays.
                Activity activity = (Activity) mIconView.getContext();
                if (activity != null && !activity.isFinishing()) {
                    GlideUtil.loadProfileIcon(photoUrl, mIconView);
                } else {
                    GlideUtil.loadProfileIcon(photoUrl, mIconView);
                }
            }
        } else {
            // With no name and no URL, the unknown_small drawable set at the top remains.
            mIconView.setImageResource(R.drawable.unknown_small);
        }

        // setting
        mIconView.setOnClickListener(new View.OnClickListener() {

            // Re-attached on every setIcon call, replacing the previous handler. It opens the
            // profile of whichever person is bound at tap time and ignores taps until that person
            // has a uid.
            @Override
            public void onClick(View view) {

                // show details for this user profile
                if (mLenaPerson == null || mLenaPerson.getUid() == null) {
                    return;
                }

                // call Lenali method
                showUserDetail(mLenaPerson.getUid(), mLenaPerson.getId());
            }
        });

    }

    /**
     * Mirror of setIcon for the context card, with one difference: the name placeholder needs only
     * a non-empty context name, not a visible one. Taps open mLenaContextPerson's profile.
     */
    public void setContextIcon(String photoUrl) {

        // exit
        if (mContextIconView == null) return;

        // reset view
        mContextIconView.setImageResource(R.drawable.unknown_small);

        // create text drawable
        if (mContextAuthorText != null && mContextAuthorText.getText() != null && !mContextAuthorText.getText().toString().isEmpty()) {
            // The context placeholder comes from mContextAuthorText, which setAuthorName fills
            // through setContextAuthorName with the same name.
            TextDrawable textDrawable = LenaliUtils.setImageFromName(
                    mContextAuthorText.getText().toString(),
                    mContextIconView);

            // Background exists?
            if (mContextIconView.getContext() instanceof Activity || mContextIconView.getContext() instanceof AppCompatActivity) {

                // Check if this Activity still exists and has not been destroyed
                Activity activity = (Activity) mContextIconView.getContext();
                if (activity != null && !activity.isFinishing()) {
                    // Check for Null URL and avoid setting image
                    if (photoUrl != null) {
                        GlideUtil.loadProfileIcon(photoUrl, mContextIconView, textDrawable);
                    }
                }

            } else {
                // Check for Null URL and avoid setting image
                if (photoUrl != null) {
                    // use non activity-bound context
                    GlideUtil.loadProfileIcon(photoUrl, mContextIconView, textDrawable);
                }
            }

        } else if (photoUrl != null) {
            // only an activity-bound context loads the photo here
            if (mContextIconView.getContext() instanceof Activity || mContextIconView.getContext() instanceof AppCompatActivity) {
                Activity activity = (Activity) mContextIconView.getContext();
                if (activity != null && !activity.isFinishing()) {
                    GlideUtil.loadProfileIcon(photoUrl, mContextIconView);
                } else {
                    GlideUtil.loadProfileIcon(photoUrl, mContextIconView);
                }
            }
        } else {
            mContextIconView.setImageResource(R.drawable.unknown_small);
        }

        // setting
        mContextIconView.setOnClickListener(new View.OnClickListener() {

            // Reads mLenaContextPerson at tap time and ignores the tap until it has a uid.
            @Override
            public void onClick(View view) {

                // show details for this user profile
                if (mLenaContextPerson == null || mLenaContextPerson.getUid() == null) {
                    return;
                }

                // call Lenali method
                showUserDetail(mLenaContextPerson.getUid(), mLenaContextPerson.getId());
            }
        });

    }

    /**
     * Sets the context name to the same value first, then fills the main name. Returns true only
     * when the main view exists and the name is non-empty; a null or empty name hides the view and
     * returns false.
     */
    @Override
    public boolean setAuthorName(final String name) {

        // set the context name too
        setContextAuthorName(name);

        if (mAuthorText != null) {
            // check for a new name
            if (name != null && !name.isEmpty()) {
                mAuthorText.setVisibility(View.VISIBLE);
                mAuthorText.setText(name);

                // Tapping the name plays the author's recorded audio. The tap is ignored until a
                // person is bound, and playAuthorAudio picks which recording to use.
                mAuthorText.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        if (mLenaPerson == null) {
                            return;
                        }

                        // play name
                        playAuthorAudio();
                    }
                });

                // The return reflects only the main view; the context result from the first call
                // is not used.
                return true;

            } else {
                mAuthorText.setVisibility(View.GONE);
            }
        }

        return false;
    }

    /**
     * Same as setAuthorName for the context name view. Its taps play the context author's audio
     * through playContextAuthorAudio.
     */
    public boolean setContextAuthorName(final String name) {

        if (mContextAuthorText != null) {
            // check for a new name
            if (name != null && !name.isEmpty()) {
                mContextAuthorText.setVisibility(View.VISIBLE);
                mContextAuthorText.setText(name);

                // The context name tap checks mLenaContextPerson, not mLenaPerson.
                mContextAuthorText.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        if (mLenaContextPerson == null) {
                            return;
                        }

                        // play name
                        playContextAuthorAudio();
                    }
                });

                return true;

            } else {
                mContextAuthorText.setVisibility(View.GONE);
            }
        }

        return false;
    }

    /**
     * Combines profession and city into one line, profession first. For example, city "Paris" and
     * profession "Nurse" give "Nurse, Paris"; only profession "Nurse" gives "Nurse". Both empty or
     * null hides the view and returns false, as does a missing view. The context detail always
     * receives the same pair.
     */
    @Override
    public boolean setAuthorDetail(String city, String profession) {

        // set the context detail too
        setContextAuthorDetail(city, profession);

        if (mAuthorDetailText != null) {

            // condition
            if ((city == null || city.isEmpty()) && (profession == null || profession.isEmpty())) {
                mAuthorDetailText.setVisibility(View.GONE);
                return false;
            }

            // profession doubles as the result string. With both values present it grows to
            // profession, comma, city; with only a city, for example profession "" and city
            // "Lagos", it becomes "Lagos".
            if (profession != null && !profession.isEmpty()) {
                if (city != null && !city.isEmpty()) {
                    profession += ", " + city;
                }
            } else {
                if (city != null && !city.isEmpty()) {
                    profession = city;
                }
            }
            // A missing view returned false above before any listener was set, so only a shown
            // detail becomes a tap target.
            mAuthorDetailText.setText(profession);

        } else {
            return false;
        }

        // The detail text plays the same author audio as the name tap.
        mAuthorDetailText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (mLenaPerson == null) {
                    return;
                }

                // play name
                playAuthorAudio();

            }
        });

        // Only reached with a non-empty detail, so the view is shown after its text is set.
        if (mAuthorDetailText != null) {
            mAuthorDetailText.setVisibility(View.VISIBLE);
        }

        return true;
    }

    /**
     * Same formatting as setAuthorDetail for the context detail. For example, profession "Teacher"
     * and city null give "Teacher". Both empty hides the view and returns false.
     */
    public boolean setContextAuthorDetail(String city, String profession) {

        if (mContextAuthorDetailText != null) {

            // condition
            if ((city == null || city.isEmpty()) && (profession == null || profession.isEmpty())) {
                mContextAuthorDetailText.setVisibility(View.GONE);
                return false;
            }

            if (profession != null && !profession.isEmpty()) {
                if (city != null && !city.isEmpty()) {
                    profession += ", " + city;
                }
            } else {
                if (city != null && !city.isEmpty()) {
                    profession = city;
                }
            }
            mContextAuthorDetailText.setText(profession);

        } else {
            return false;
        }

        // Taps play the context author's audio and are ignored while mLenaContextPerson is null.
        mContextAuthorDetailText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (mLenaContextPerson == null) {
                    return;
                }

                // play name
                playContextAuthorAudio();

            }
        });

        if (mContextAuthorDetailText != null) {
            mContextAuthorDetailText.setVisibility(View.VISIBLE);
        }

        return true;
    }

    /**
     * Does nothing in this class; author audio is armed only when a name or detail tap calls
     * playAuthorAudio.
     */
    @Override
    public void enableAuthorAudio() {
    }

    /**
     * Called on name or detail taps. It picks the first recording present in the order name,
     * profession, city, arms the author fab with it, and clicks the fab to start playback at once.
     */
    @Override
    protected void playAuthorAudio() {

        // With no person or no recording at all, both the audio icon and the player are hidden and
        // nothing plays.
        if (mLenaPerson == null || (mLenaPerson.getNameAudioUrl() == null && mLenaPerson.getProfessionAudioUrl() == null && mLenaPerson.getCityAudioUrl() == null)) {
            // hide icon
            hideAuthorAudioIcon();
            // hide player
            if (mLenaAuthorPlayerFab != null) {
                mLenaAuthorPlayerFab.setVisibility(View.GONE);
            }
            return;
        }

        // init UI
        if (mAuthorPlayProgressBar != null) {
            // Both bars are reset to hidden before arming, and the success branch below shows them
            // again.
            mAuthorPlayProgressBar.setVisibility(View.GONE);
        }
        if (mAuthorPlayInfiniteProgressBar != null) {
            mAuthorPlayInfiniteProgressBar.setVisibility(View.GONE);
        }

        // define listener
        StartableListener audioListener = new StartableListener() {

            // The listener keeps two exclusive states: while setting up or starting, the player
            // fab shows and the audio icon hides; on setup failure, start failure, stop,
            // completion or teardown, the fab hides and the icon returns.
            @Override
            public void onSetupStarted(Startable startable, Object userData) {
                // show player
                if (mLenaAuthorPlayerFab != null) {
                    mLenaAuthorPlayerFab.setVisibility(View.VISIBLE);
                }
                // hide icon
                hideAuthorAudioIcon();
            }

            @Override
            public void onSetupCompleted(Startable startable, Object userData, int duration) {
                // show player
                if (mLenaAuthorPlayerFab != null) {
                    mLenaAuthorPlayerFab.setVisibility(View.VISIBLE);
                }
                // hide icon
                hideAuthorAudioIcon();
            }

            // Errors reach the user only when mListener is a BaseCompatActivity. Either branch
            // shows the error_play_audio text; the first passes the received string, which matches
            // it ignoring case.
            @Override
            public void onSetupFailed(Startable startable, Object userData, String error) {
                // report errors
                if (error != null && (mListener instanceof BaseCompatActivity)) {
                    // display to user in activity
                    if (error.equalsIgnoreCase(ResourceUtils.getString(R.string.error_play_audio))) {
                        ((BaseCompatActivity) mListener).showSnackErrorMessage(error);
                    } else {
                        ((BaseCompatActivity) mListener).showSnackErrorMessage(ResourceUtils.getString(R.string.error_play_audio));
                    }
                }
                // hide player
                if (mLenaAuthorPlayerFab != null) {
                    mLenaAuthorPlayerFab.setVisibility(View.GONE);
                }
                // show icon
                showAuthorAudioIcon();
            }

            @Override
            public void onStart(Startable startable, Object userData) {
                // set UI
                if (mLenaAuthorPlayerFab != null) {
                    mLenaAuthorPlayerFab.setVisibility(View.VISIBLE);
                }
                // hide icon
                hideAuthorAudioIcon();
            }

            @Override
            public void onStartFailed(Startable startable, Object userData, String error) {
                // hide player
                if (mLenaAuthorPlayerFab != null) {
                    mLenaAuthorPlayerFab.setVisibility(View.GONE);
                }
                // show icon
                showAuthorAudioIcon();
            }

            // Pause leaves both the fab and the icon as they are, so a paused player stays
            // visible.
            @Override
            public void onPause(Startable startable, Object userData) {
            }

            @Override
            public void onStop(Startable startable, Object userData) {
                // hide player
                if (mLenaAuthorPlayerFab != null) {
                    mLenaAuthorPlayerFab.setVisibility(View.GONE);
                }
                // show icon
                showAuthorAudioIcon();
            }

            @Override
            public void onStartCompleted(Startable startable, Object userData) {
                // hide player
                if (mLenaAuthorPlayerFab != null) {
                    mLenaAuthorPlayerFab.setVisibility(View.GONE);
                }
                // show icon
                showAuthorAudioIcon();
            }

            @Override
            public void onTeardown(Startable startable, Object userData) {
                // hide player
                if (mLenaAuthorPlayerFab != null) {
                    mLenaAuthorPlayerFab.setVisibility(View.GONE);
                }
                // show icon
                showAuthorAudioIcon();
            }
        };

        // setup audio player: name first, then profession, then city
        if (mLenaPerson.getNameAudioUrl() != null) {
            // Once setupFilePlayer accepts the name recording, the fab block is shown, the fab and
            // both bars are revealed, and the icon hides.
            if (setupFilePlayer(mLenaPlayer, mLenaAuthorPlayerFab, mAuthorPlayerFab, mAuthorPlayInfiniteProgressBar, mAuthorPlayProgressBar, mLenaPerson.getNameAudioUrl(), audioListener, null, null, null)) {

                // enable inner progress animation
                if (mLenaAuthorPlayerFab != null) {
                    mLenaAuthorPlayerFab.setVisibility(View.VISIBLE);
                }

                // update UI to active state
                if (mAuthorPlayerFab != null) {
                    // show() animates the fab in, which is needed since a rejected path earlier
                    // may have hidden it.
                    mAuthorPlayerFab.show();
                }
                if (mAuthorPlayInfiniteProgressBar != null) {
                    mAuthorPlayInfiniteProgressBar.setVisibility(View.VISIBLE);
                }
                if (mAuthorPlayProgressBar != null) {
                    mAuthorPlayProgressBar.setVisibility(View.VISIBLE);
                }

                // hide icon
                hideAuthorAudioIcon();

                // auto-play this audio
                if (mAuthorPlayerFab != null) {
                    // performClick fires the fab's click handler as though the user tapped it, so
                    // the recording starts without a second tap.
                    mAuthorPlayerFab.performClick();
                }

            } else {

                // hide inner progress animation
                if (mLenaAuthorPlayerFab != null) {
                    // A rejected path, such as a remote http URL that is not a local file, hides
                    // the fab block, the fab and the bars, and plays nothing. It does not try the
                    // next recording.
                    mLenaAuthorPlayerFab.setVisibility(View.GONE);
                }

                // hide button
                if (mAuthorPlayerFab != null) {
                    mAuthorPlayerFab.hide();
                }
                if (mAuthorPlayInfiniteProgressBar != null) {
                    mAuthorPlayInfiniteProgressBar.setVisibility(View.GONE);
                }
                if (mAuthorPlayProgressBar != null) {
                    mAuthorPlayProgressBar.setVisibility(View.GONE);
                }

            }
        } else if (mLenaPerson.getProfessionAudioUrl() != null) {
            // Reached only when the name recording is null; a profession URL is tried with the
            // same arm-and-click steps.
            if (setupFilePlayer(mLenaPlayer, mLenaAuthorPlayerFab, mAuthorPlayerFab, mAuthorPlayInfiniteProgressBar, mAuthorPlayProgressBar, mLenaPerson.getProfessionAudioUrl(), audioListener, null, null, null)) {

                // enable inner progress animation
                if (mLenaAuthorPlayerFab != null) {
                    mLenaAuthorPlayerFab.setVisibility(View.VISIBLE);
                }

                // update UI to active state
                if (mAuthorPlayerFab != null) {
                    mAuthorPlayerFab.show();
                }
                if (mAuthorPlayInfiniteProgressBar != null) {
                    mAuthorPlayInfiniteProgressBar.setVisibility(View.VISIBLE);
                }
                if (mAuthorPlayProgressBar != null) {
                    mAuthorPlayProgressBar.setVisibility(View.VISIBLE);
                }

                // hide icon
                hideAuthorAudioIcon();

                // auto-play this audio
                if (mAuthorPlayerFab != null) {
                    mAuthorPlayerFab.performClick();
                }

            } else {

                // hide inner progress animation
                if (mLenaAuthorPlayerFab != null) {
                    mLenaAuthorPlayerFab.setVisibility(View.GONE);
                }

                // hide button
                if (mAuthorPlayerFab != null) {
                    mAuthorPlayerFab.hide();
                }
                if (mAuthorPlayInfiniteProgressBar != null) {
                    mAuthorPlayInfiniteProgressBar.setVisibility(View.GONE);
                }
                if (mAuthorPlayProgressBar != null) {
                    mAuthorPlayProgressBar.setVisibility(View.GONE);
                }

            }
        } else {
            // By the guard at the top, the city URL is non-null here, since name and profession
            // are both null.
            if (setupFilePlayer(mLenaPlayer, mLenaAuthorPlayerFab, mAuthorPlayerFab, mAuthorPlayInfiniteProgressBar, mAuthorPlayProgressBar, mLenaPerson.getCityAudioUrl(), audioListener, null, null, null)) {

                // enable inner progress animation
                if (mLenaAuthorPlayerFab != null) {
                    mLenaAuthorPlayerFab.setVisibility(View.VISIBLE);
                }

                // update UI to active state
                if (mAuthorPlayerFab != null) {
                    mAuthorPlayerFab.show();
                }
                if (mAuthorPlayInfiniteProgressBar != null) {
                    mAuthorPlayInfiniteProgressBar.setVisibility(View.VISIBLE);
                }
                if (mAuthorPlayProgressBar != null) {
                    mAuthorPlayProgressBar.setVisibility(View.VISIBLE);
                }

                // hide icon
                hideAuthorAudioIcon();

                // auto-play this audio
                if (mAuthorPlayerFab != null) {
                    mAuthorPlayerFab.performClick();
                }

            } else {

                // hide inner progress animation
                if (mLenaAuthorPlayerFab != null) {
                    mLenaAuthorPlayerFab.setVisibility(View.GONE);
                }

                // hide button
                if (mAuthorPlayerFab != null) {
                    mAuthorPlayerFab.hide();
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
     * Same flow as playAuthorAudio for the context author, using the context fab, bars and audio
     * icon but the same shared mLenaPlayer.
     */
    protected void playContextAuthorAudio() {

        if (mLenaContextPerson == null || (mLenaContextPerson.getNameAudioUrl() == null && mLenaContextPerson.getProfessionAudioUrl() == null && mLenaContextPerson.getCityAudioUrl() == null)) {
            // hide icon
            hideContextAuthorAudioIcon();

            // hide player
            if (mLenaContextAuthorPlayerFab != null) {
                mLenaContextAuthorPlayerFab.setVisibility(View.GONE);
            }
            return;
        }

        // init UI
        if (mContextAuthorPlayProgressBar != null) {
            mContextAuthorPlayProgressBar.setVisibility(View.GONE);
        }
        if (mContextAuthorPlayInfiniteProgressBar != null) {
            mContextAuthorPlayInfiniteProgressBar.setVisibility(View.GONE);
        }

        // define listener
        StartableListener audioListener = new StartableListener() {

            // Same two-state listener as the author player, driving the context fab and the
            // context audio icon.
            @Override
            public void onSetupStarted(Startable startable, Object userData) {
                // show player
                if (mLenaContextAuthorPlayerFab != null) {
                    mLenaContextAuthorPlayerFab.setVisibility(View.VISIBLE);
                }

                // hide icon
                hideContextAuthorAudioIcon();
            }

            @Override
            public void onSetupCompleted(Startable startable, Object userData, int duration) {
                // show player
                if (mLenaContextAuthorPlayerFab != null) {
                    mLenaContextAuthorPlayerFab.setVisibility(View.VISIBLE);
                }

                // hide icon
                hideContextAuthorAudioIcon();
            }

            @Override
            public void onSetupFailed(Startable startable, Object userData, String error) {
                // report errors
                if (error != null && (mListener instanceof BaseCompatActivity)) {
                    // display to user in activity
                    if (error.equalsIgnoreCase(ResourceUtils.getString(R.string.error_play_audio))) {
                        ((BaseCompatActivity) mListener).showSnackErrorMessage(error);
                    } else {
                        ((BaseCompatActivity) mListener).showSnackErrorMessage(ResourceUtils.getString(R.string.error_play_audio));
                    }
                }

                // hide player
                if (mLenaContextAuthorPlayerFab != null) {
                    mLenaContextAuthorPlayerFab.setVisibility(View.GONE);
                }

                // show icon
                showContextAuthorAudioIcon();
            }

            @Override
            public void onStart(Startable startable, Object userData) {
                // set UI
                if (mLenaContextAuthorPlayerFab != null) {
                    mLenaContextAuthorPlayerFab.setVisibility(View.VISIBLE);
                }

                // hide icon
                hideContextAuthorAudioIcon();
            }

            @Override
            public void onStartFailed(Startable startable, Object userData, String error) {
                // hide player
                if (mLenaContextAuthorPlayerFab != null) {
                    mLenaContextAuthorPlayerFab.setVisibility(View.GONE);
                }

                // show icon
                showContextAuthorAudioIcon();
            }

            @Override
            public void onPause(Startable startable, Object userData) {
            }

            @Override
            public void onStop(Startable startable, Object userData) {
                // hide player
                if (mLenaContextAuthorPlayerFab != null) {
                    mLenaContextAuthorPlayerFab.setVisibility(View.GONE);
                }

                // show icon
                showContextAuthorAudioIcon();
            }

            @Override
            public void onStartCompleted(Startable startable, Object userData) {
                // hide player
                if (mLenaContextAuthorPlayerFab != null) {
                    mLenaContextAuthorPlayerFab.setVisibility(View.GONE);
                }

                // show icon
                showContextAuthorAudioIcon();
            }

            @Override
            public void onTeardown(Startable startable, Object userData) {
                // hide player
                if (mLenaContextAuthorPlayerFab != null) {
                    mLenaContextAuthorPlayerFab.setVisibility(View.GONE);
                }

                // show icon
                showContextAuthorAudioIcon();
            }
        };

        // setup audio player: name first, then profession, then city
        if (mLenaContextPerson.getNameAudioUrl() != null) {
            // Same name, profession, city order. A rejected first choice hides the context player
            // and does not fall back to the next recording.
            if (setupFilePlayer(mLenaPlayer, mLenaContextAuthorPlayerFab, mContextAuthorPlayerFab, mContextAuthorPlayInfiniteProgressBar, mContextAuthorPlayProgressBar, mLenaContextPerson.getNameAudioUrl(), audioListener, null, null, null)) {

                // enable inner progress animation
                if (mLenaContextAuthorPlayerFab != null) {
                    mLenaContextAuthorPlayerFab.setVisibility(View.VISIBLE);
                }

                // update UI to active state
                if (mContextAuthorPlayerFab != null) {
                    mContextAuthorPlayerFab.show();
                }
                if (mContextAuthorPlayInfiniteProgressBar != null) {
                    mContextAuthorPlayInfiniteProgressBar.setVisibility(View.VISIBLE);
                }
                if (mContextAuthorPlayProgressBar != null) {
                    mContextAuthorPlayProgressBar.setVisibility(View.VISIBLE);
                }

                // hide icon
                hideContextAuthorAudioIcon();

                // auto-play this audio
                if (mContextAuthorPlayerFab != null) {
                    mContextAuthorPlayerFab.performClick();
                }

            } else {

                // hide inner progress animation
                if (mLenaContextAuthorPlayerFab != null) {
                    mLenaContextAuthorPlayerFab.setVisibility(View.GONE);
                }

                // hide button
                if (mContextAuthorPlayerFab != null) {
                    mContextAuthorPlayerFab.hide();
                }
                if (mContextAuthorPlayInfiniteProgressBar != null) {
                    mContextAuthorPlayInfiniteProgressBar.setVisibility(View.GONE);
                }
                if (mContextAuthorPlayProgressBar != null) {
                    mContextAuthorPlayProgressBar.setVisibility(View.GONE);
                }

            }
        } else if (mLenaContextPerson.getProfessionAudioUrl() != null) {
            if (setupFilePlayer(mLenaPlayer, mLenaContextAuthorPlayerFab, mContextAuthorPlayerFab, mContextAuthorPlayInfiniteProgressBar, mContextAuthorPlayProgressBar, mLenaContextPerson.getProfessionAudioUrl(), audioListener, null, null, null)) {

                // enable inner progress animation
                if (mLenaContextAuthorPlayerFab != null) {
                    mLenaContextAuthorPlayerFab.setVisibility(View.VISIBLE);
                }

                // update UI to active state
                if (mContextAuthorPlayerFab != null) {
                    mContextAuthorPlayerFab.show();
                }
                if (mContextAuthorPlayInfiniteProgressBar != null) {
                    mContextAuthorPlayInfiniteProgressBar.setVisibility(View.VISIBLE);
                }
                if (mContextAuthorPlayProgressBar != null) {
                    mContextAuthorPlayProgressBar.setVisibility(View.VISIBLE);
                }

                // hide icon
                hideContextAuthorAudioIcon();

                // auto-play this audio
                if (mContextAuthorPlayerFab != null) {
                    mContextAuthorPlayerFab.performClick();
                }

            } else {

                // hide inner progress animation
                if (mLenaContextAuthorPlayerFab != null) {
                    mLenaContextAuthorPlayerFab.setVisibility(View.GONE);
                }

                // hide button
                if (mContextAuthorPlayerFab != null) {
                    mContextAuthorPlayerFab.hide();
                }
                if (mContextAuthorPlayInfiniteProgressBar != null) {
                    mContextAuthorPlayInfiniteProgressBar.setVisibility(View.GONE);
                }
                if (mContextAuthorPlayProgressBar != null) {
                    mContextAuthorPlayProgressBar.setVisibility(View.GONE);
                }

            }
        } else {
            // As in the author version, the city URL cannot be null here.
            if (setupFilePlayer(mLenaPlayer, mLenaContextAuthorPlayerFab, mContextAuthorPlayerFab, mContextAuthorPlayInfiniteProgressBar, mContextAuthorPlayProgressBar, mLenaContextPerson.getCityAudioUrl(), audioListener, null, null, null)) {

                // enable inner progress animation
                if (mLenaContextAuthorPlayerFab != null) {
                    mLenaContextAuthorPlayerFab.setVisibility(View.VISIBLE);
                }

                // update UI to active state
                if (mContextAuthorPlayerFab != null) {
                    mContextAuthorPlayerFab.show();
                }
                if (mContextAuthorPlayInfiniteProgressBar != null) {
                    mContextAuthorPlayInfiniteProgressBar.setVisibility(View.VISIBLE);
                }
                if (mContextAuthorPlayProgressBar != null) {
                    mContextAuthorPlayProgressBar.setVisibility(View.VISIBLE);
                }

                // hide icon
                hideContextAuthorAudioIcon();

                // auto-play this audio
                if (mContextAuthorPlayerFab != null) {
                    mContextAuthorPlayerFab.performClick();
                }

            } else {

                // hide inner progress animation
                if (mLenaContextAuthorPlayerFab != null) {
                    mLenaContextAuthorPlayerFab.setVisibility(View.GONE);
                }

                // hide button
                if (mContextAuthorPlayerFab != null) {
                    mContextAuthorPlayerFab.hide();
                }
                if (mContextAuthorPlayInfiniteProgressBar != null) {
                    mContextAuthorPlayInfiniteProgressBar.setVisibility(View.GONE);
                }
                if (mContextAuthorPlayProgressBar != null) {
                    mContextAuthorPlayProgressBar.setVisibility(View.GONE);
                }

            }
        }
    }

    /**
     * Only toggles the audio icon, and the URLs themselves are not stored. The player fab stays
     * hidden in both outcomes until a tap runs playAuthorAudio. Returns true when any of the three
     * URLs is non-null, so only a city recording still returns true.
     */
    @Override
    public boolean setAuthorAudio(String nameAudioUrl, String professionAudioUrl, String cityAudioUrl) {

        if (nameAudioUrl == null && professionAudioUrl == null && cityAudioUrl == null) {

            // hide icon
            hideAuthorAudioIcon();

            // hide audio player button
            if (mLenaAuthorPlayerFab != null) {
                mLenaAuthorPlayerFab.setVisibility(View.GONE);
            }

            return false;

        } else {

            // show icon
            showAuthorAudioIcon();

            // hide audio player button until playback
            if (mLenaAuthorPlayerFab != null) {
                // The icon is what the user taps to hear the author; the fab appears only once
                // playback is set up.
                mLenaAuthorPlayerFab.setVisibility(View.GONE);
            }

            return true;
        }
    }

    /**
     * Same as setAuthorAudio for the context icon and the context player fab.
     */
    public boolean setContextAuthorAudio(String nameAudioUrl, String professionAudioUrl, String cityAudioUrl) {

        if (nameAudioUrl == null && professionAudioUrl == null && cityAudioUrl == null) {

            // hide icon
            hideContextAuthorAudioIcon();

            // hide context audio player button
            if (mLenaContextAuthorPlayerFab != null) {
                mLenaContextAuthorPlayerFab.setVisibility(View.GONE);
            }

            return false;

        } else {

            // show icon
            showContextAuthorAudioIcon();

            // hide context audio player button until playback
            if (mLenaContextAuthorPlayerFab != null) {
                mLenaContextAuthorPlayerFab.setVisibility(View.GONE);
            }

            return true;
        }
    }

    /**
     * Fills the audio player for mMessage. A message with a thumbnail plays through the fab over
     * the photo, without timer or duration, and hides the audio layout; otherwise the audio layout
     * with timer and duration is used.
     */
    public void setAudio() {

        // choose fab
        FloatingActionButton fab;
        LenaPlayerFab lenaPlayerFab;
        ProgressBar infiniteBar;
        ProgressBar progressBar;
        AppCompatTextView timerView;
        AppCompatTextView durationView;
        View layout;

        // if thumbnail exists, play over the photo
        if (mMessage != null && mMessage.getThumbnailStorageUri() != null) {
            // In the photo branch, layout is the fab block itself, so the visibility steps at the
            // end act on that block rather than on the photo layout.
            layout = mLenaPhotoPlayerFab;
            fab = mPhotoPlayerFab;
            lenaPlayerFab = mLenaPhotoPlayerFab;
            infiniteBar = mPhotoPlayInfiniteProgressBar;
            progressBar = mPhotoPlayProgressBar;
            timerView = null;
            durationView = null;

            if (mAudioLayout != null) {
                mAudioLayout.setVisibility(View.GONE);
            }

            if (mLenaPhotoPlayerFab != null) {
                mLenaPhotoPlayerFab.setVisibility(View.VISIBLE);
            }

        } else {
            // The default branch also hides the photo fab, so that only one of the two players is
            // visible.
            layout = mAudioLayout;
            fab = mAudioPlayerFab;
            lenaPlayerFab = mLenaAudioPlayerFab;
            infiniteBar = mAudioPlayInfiniteProgressBar;
            progressBar = mAudioPlayProgressBar;
            timerView = mAudioPlayTimerText;
            durationView = mAudioPlayDurationText;

            if (mAudioLayout != null) {
                mAudioLayout.setVisibility(View.VISIBLE);
            }

            if (mLenaPhotoPlayerFab != null) {
                mLenaPhotoPlayerFab.setVisibility(View.GONE);
            }

        }

        // check for audio
        if (mMessage != null && mMessage.getAudioStorageUri() != null) {

            // check for audio URL
            if (mMessage.getAudioUrl() == null) {

                // audio not uploaded yet, show waiting animation
                if (progressBar != null) {
                    // In the pending state only the indeterminate bar shows and no player is
                    // armed. The layout still becomes visible at the end, so a later bind carrying
                    // the URL is needed before it can play.
                    progressBar.setVisibility(View.GONE);
                }
                if (infiniteBar != null) {
                    infiniteBar.setVisibility(View.VISIBLE);
                }
                if (timerView != null) {
                    timerView.setVisibility(View.GONE);
                }
                if (durationView != null) {
                    durationView.setVisibility(View.GONE);
                }

            } else {

                // define listener
                StartableListener audioListener = new StartableListener() {

                    // Only setup failure is handled, with the same snackbar rule as the author
                    // player; the other callbacks do nothing.
                    @Override
                    public void onSetupStarted(Startable startable, Object userData) {
                    }

                    @Override
                    public void onSetupCompleted(Startable startable, Object userData, int duration) {
                    }

                    @Override
                    public void onSetupFailed(Startable startable, Object userData, String error) {
                        // report errors
                        if (error != null && (mListener instanceof BaseCompatActivity)) {
                            // display to user in activity
                            if (error.equalsIgnoreCase(ResourceUtils.getString(R.string.error_play_audio))) {
                                ((BaseCompatActivity) mListener).showSnackErrorMessage(error);
                            } else {
                                ((BaseCompatActivity) mListener).showSnackErrorMessage(ResourceUtils.getString(R.string.error_play_audio));
                            }
                        }
                    }

                    @Override
                    public void onStart(Startable startable, Object userData) {
                    }

                    @Override
                    public void onStartFailed(Startable startable, Object userData, String error) {
                    }

                    @Override
                    public void onPause(Startable startable, Object userData) {
                    }

                    @Override
                    public void onStop(Startable startable, Object userData) {
                    }

                    @Override
                    public void onStartCompleted(Startable startable, Object userData) {
                    }

                    @Override
                    public void onTeardown(Startable startable, Object userData) {
                    }
                };

                // disable inner progress animation
                if (progressBar != null) {
                    // Bars are hidden before arming. Unlike the author player, nothing is clicked
                    // automatically, so playback waits for the user to tap the fab.
                    progressBar.setVisibility(View.GONE);
                }
                if (infiniteBar != null) {
                    infiniteBar.setVisibility(View.GONE);
                }

                // setup audio player
                if (setupFilePlayer(mLenaPlayer, lenaPlayerFab, fab, infiniteBar, progressBar, mMessage.getAudioUrl(), audioListener, timerView, durationView, null)) {

                    // update UI to active state
                    if (timerView != null) {
                        // Timer and duration are null in the photo branch, and each step checks
                        // for null before use.
                        timerView.setVisibility(View.VISIBLE);
                    }
                    if (durationView != null) {
                        durationView.setVisibility(View.VISIBLE);
                    }
                    if (layout != null) {
                        layout.setVisibility(View.VISIBLE);
                    }

                } else {
                    // hide layout
                    if (layout != null) {
                        layout.setVisibility(View.GONE);
                    }
                    // The early return keeps the layout hidden; the visibility step below would
                    // otherwise show it again.
                    return;
                }
            }

            // Reached after arming or in the pending state, and both leave the chosen layout
            // visible.
            if (layout != null) {
                layout.setVisibility(View.VISIBLE);
            }

        } else {
            // hide view
            if (layout != null) {
                // Without an audio storage URI the chosen layout hides, so a message without audio
                // shows no player.
                layout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Same as setAudio but reads mContextMessage while still filling the main audio or photo
     * players, so the main card plays the context message's audio.
     */
    public void setAudioInContext() {

        // choose fab
        FloatingActionButton fab;
        LenaPlayerFab lenaPlayerFab;
        ProgressBar infiniteBar;
        ProgressBar progressBar;
        AppCompatTextView timerView;
        AppCompatTextView durationView;
        View layout;

        // if thumbnail exists, play over the photo
        if (mContextMessage != null && mContextMessage.getThumbnailStorageUri() != null) {
            // The thumbnail test uses the context message, so the player sits over the photo that
            // setPhotoInContext shows.
            layout = mLenaPhotoPlayerFab;
            fab = mPhotoPlayerFab;
            lenaPlayerFab = mLenaPhotoPlayerFab;
            infiniteBar = mPhotoPlayInfiniteProgressBar;
            progressBar = mPhotoPlayProgressBar;
            timerView = null;
            durationView = null;

            if (mAudioLayout != null) {
                mAudioLayout.setVisibility(View.GONE);
            }

            if (mLenaPhotoPlayerFab != null) {
                mLenaPhotoPlayerFab.setVisibility(View.VISIBLE);
            }

        } else {
            layout = mAudioLayout;
            fab = mAudioPlayerFab;
            lenaPlayerFab = mLenaAudioPlayerFab;
            infiniteBar = mAudioPlayInfiniteProgressBar;
            progressBar = mAudioPlayProgressBar;
            timerView = mAudioPlayTimerText;
            durationView = mAudioPlayDurationText;

            if (mAudioLayout != null) {
                mAudioLayout.setVisibility(View.VISIBLE);
            }

            if (mLenaPhotoPlayerFab != null) {
                mLenaPhotoPlayerFab.setVisibility(View.GONE);
            }

        }

        // check for audio
        if (mContextMessage != null && mContextMessage.getAudioStorageUri() != null) {

            // check for audio URL
            if (mContextMessage.getAudioUrl() == null) {

                // audio not uploaded yet, show waiting animation
                if (progressBar != null) {
                    // A storage URI without a URL means the context message's audio is pending;
                    // only the spinner shows.
                    progressBar.setVisibility(View.GONE);
                }
                if (infiniteBar != null) {
                    infiniteBar.setVisibility(View.VISIBLE);
                }
                if (timerView != null) {
                    timerView.setVisibility(View.GONE);
                }
                if (durationView != null) {
                    durationView.setVisibility(View.GONE);
                }

            } else {

                // define listener
                StartableListener audioListener = new StartableListener() {

                    @Override
                    public void onSetupStarted(Startable startable, Object userData) {
                    }

                    @Override
                    public void onSetupCompleted(Startable startable, Object userData, int duration) {
                    }

                    @Override
                    public void onSetupFailed(Startable startable, Object userData, String error) {
                        // report errors
                        if (error != null && (mListener instanceof BaseCompatActivity)) {
                            // display to user in activity
                            if (error.equalsIgnoreCase(ResourceUtils.getString(R.string.error_play_audio))) {
                                ((BaseCompatActivity) mListener).showSnackErrorMessage(error);
                            } else {
                                ((BaseCompatActivity) mListener).showSnackErrorMessage(ResourceUtils.getString(R.string.error_play_audio));
                            }
                        }
                    }

                    @Override
                    public void onStart(Startable startable, Object userData) {
                    }

                    @Override
                    public void onStartFailed(Startable startable, Object userData, String error) {
                    }

                    @Override
                    public void onPause(Startable startable, Object userData) {
                    }

                    @Override
                    public void onStop(Startable startable, Object userData) {
                    }

                    @Override
                    public void onStartCompleted(Startable startable, Object userData) {
                    }

                    @Override
                    public void onTeardown(Startable startable, Object userData) {
                    }
                };

                // disable inner progress animation
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                if (infiniteBar != null) {
                    infiniteBar.setVisibility(View.GONE);
                }

                // setup audio player
                if (setupFilePlayer(mLenaPlayer, lenaPlayerFab, fab, infiniteBar, progressBar, mContextMessage.getAudioUrl(), audioListener, timerView, durationView, null)) {

                    // update UI to active state
                    if (timerView != null) {
                        timerView.setVisibility(View.VISIBLE);
                    }
                    if (durationView != null) {
                        durationView.setVisibility(View.VISIBLE);
                    }
                    if (layout != null) {
                        layout.setVisibility(View.VISIBLE);
                    }

                } else {
                    // hide layout
                    if (layout != null) {
                        layout.setVisibility(View.GONE);
                    }
                    return;
                }
            }

            if (layout != null) {
                layout.setVisibility(View.VISIBLE);
            }

        } else {
            // hide view
            if (layout != null) {
                layout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fills the context card's audio player from mMessage, the counterpart of setAudioInContext.
     * There is no photo overlay choice here.
     */
    public void setContextAudio() {

        // show or hide
        if (mContextAudioLayout != null) {
            // The context layout is shown first and hidden again below if there is no audio or the
            // path is rejected.
            mContextAudioLayout.setVisibility(View.VISIBLE);
        }

        // choose fab
        LenaPlayerFab lenaPlayerFab = mLenaContextAudioPlayerFab;
        // Fixed to the context block, with its own timer and duration texts.
        FloatingActionButton fab = mContextAudioPlayerFab;
        ProgressBar progressBar = mContextAudioPlayProgressBar;
        ProgressBar infiniteBar = mContextAudioPlayInfiniteProgressBar;
        AppCompatTextView timerView = mContextAudioPlayTimerText;
        AppCompatTextView durationView = mContextAudioPlayDurationText;
        View layout = mContextAudioLayout;

        // check for audio
        if (mMessage != null && mMessage.getAudioStorageUri() != null) {

            // check for audio URL
            if (mMessage.getAudioUrl() == null) {

                // audio not uploaded yet, show waiting animation
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                if (infiniteBar != null) {
                    infiniteBar.setVisibility(View.VISIBLE);
                }
                if (timerView != null) {
                    timerView.setVisibility(View.GONE);
                }
                if (durationView != null) {
                    durationView.setVisibility(View.GONE);
                }

            } else {

                // define listener
                StartableListener audioListener = new StartableListener() {

                    @Override
                    public void onSetupStarted(Startable startable, Object userData) {
                    }

                    @Override
                    public void onSetupCompleted(Startable startable, Object userData, int duration) {
                    }

                    @Override
                    public void onSetupFailed(Startable startable, Object userData, String error) {
                        // report errors
                        if (error != null && (mListener instanceof BaseCompatActivity)) {
                            // display to user in activity
                            if (error.equalsIgnoreCase(ResourceUtils.getString(R.string.error_play_audio))) {
                                ((BaseCompatActivity) mListener).showSnackErrorMessage(error);
                            } else {
                                ((BaseCompatActivity) mListener).showSnackErrorMessage(ResourceUtils.getString(R.string.error_play_audio));
                            }
                        }
                    }

                    @Override
                    public void onStart(Startable startable, Object userData) {
                    }

                    @Override
                    public void onStartFailed(Startable startable, Object userData, String error) {
                    }

                    @Override
                    public void onPause(Startable startable, Object userData) {
                    }

                    @Override
                    public void onStop(Startable startable, Object userData) {
                    }

                    @Override
                    public void onStartCompleted(Startable startable, Object userData) {
                    }

                    @Override
                    public void onTeardown(Startable startable, Object userData) {
                    }
                };

                // disable inner progress animation
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                if (infiniteBar != null) {
                    infiniteBar.setVisibility(View.GONE);
                }

                // setup audio player
                if (setupFilePlayer(mLenaPlayer, lenaPlayerFab, fab, infiniteBar, progressBar, mMessage.getAudioUrl(), audioListener, timerView, durationView, null)) {

                    // update UI to active state
                    if (timerView != null) {
                        timerView.setVisibility(View.VISIBLE);
                    }
                    if (durationView != null) {
                        durationView.setVisibility(View.VISIBLE);
                    }
                    if (layout != null) {
                        layout.setVisibility(View.VISIBLE);
                    }

                } else {
                    // hide layout
                    if (layout != null) {
                        layout.setVisibility(View.GONE);
                    }
                    // A rejected URL leaves the context layout hidden.
                    return;
                }
            }

            if (layout != null) {
                layout.setVisibility(View.VISIBLE);
            }

        } else {
            // hide view
            if (layout != null) {
                layout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows mMessage's photo. A storage URI opens the photo layout with a grey placeholder and
     * spinner, and once the download URL exists GlideUtil loads it along with the progress bar.
     * Without a storage URI, photo view or spinner, the layout hides.
     */
    public void setPhoto() {

        // check record
        if (mMessage == null || mMessage.getPhotoStorageUri() == null || mMessagePhotoView == null || mPhotoProgressBar == null) {
            if (mPhotoLayout != null) {
                mPhotoLayout.setVisibility(View.GONE);
            }
            return;
        } else {
            if (mPhotoLayout != null) {
                mPhotoLayout.setVisibility(View.VISIBLE);
            }
        }
        // set background
        ColorDrawable colorDrawable = new ColorDrawable(ContextCompat.getColor(mMessagePhotoView.getContext(), R.color.blue_grey_500));
        // The grey fill replaces any image left from a previous bind before loading starts.
        mMessagePhotoView.setImageDrawable(colorDrawable);
        mMessagePhotoView.setVisibility(View.VISIBLE);

        // show animation
        if (mPhotoProgressBar != null) {
            mPhotoProgressBar.setVisibility(View.VISIBLE);
        }

        // download message photo
        if (mMessage.getPhotoUrl() == null) {
            // A null URL means the photo is not downloadable yet; the placeholder and spinner
            // remain until a later bind supplies the URL.
            return;
        }
        // A finishing activity skips the load, leaving the placeholder and spinner; a non-activity
        // context loads directly.
        if (mMessagePhotoView.getContext() instanceof Activity || mMessagePhotoView.getContext() instanceof AppCompatActivity) {
            // Check if this Activity still exists and has not been destroyed
            Activity activity = (Activity) mMessagePhotoView.getContext();
            if (activity != null && !activity.isFinishing()) {
                GlideUtil.loadImage(mMessage.getPhotoUrl(), mMessagePhotoView, mPhotoProgressBar);
            }
        } else {
            GlideUtil.loadImage(mMessage.getPhotoUrl(), mMessagePhotoView, mPhotoProgressBar);
        }
    }

    /**
     * Mirror of setPhoto that shows mContextMessage's photo in the same main photo view. Tapping
     * it then opens the context post or profile through the handler in setupUI.
     */
    public void setPhotoInContext() {

        // check record
        if (mContextMessage == null || mContextMessage.getPhotoStorageUri() == null || mMessagePhotoView == null || mPhotoProgressBar == null) {
            if (mPhotoLayout != null) {
                mPhotoLayout.setVisibility(View.GONE);
            }
            return;
        } else {
            if (mPhotoLayout != null) {
                mPhotoLayout.setVisibility(View.VISIBLE);
            }
        }
        // set background
        ColorDrawable colorDrawable = new ColorDrawable(ContextCompat.getColor(mMessagePhotoView.getContext(), R.color.blue_grey_500));
        mMessagePhotoView.setImageDrawable(colorDrawable);
        mMessagePhotoView.setVisibility(View.VISIBLE);

        // show animation
        if (mPhotoProgressBar != null) {
            mPhotoProgressBar.setVisibility(View.VISIBLE);
        }

        // download message photo
        if (mContextMessage.getPhotoUrl() == null) {
            return;
        }
        if (mMessagePhotoView.getContext() instanceof Activity || mMessagePhotoView.getContext() instanceof AppCompatActivity) {
            // Check if this Activity still exists and has not been destroyed
            Activity activity = (Activity) mMessagePhotoView.getContext();
            if (activity != null && !activity.isFinishing()) {
                GlideUtil.loadImage(mContextMessage.getPhotoUrl(), mMessagePhotoView, mPhotoProgressBar);
            }
        } else {
            GlideUtil.loadImage(mContextMessage.getPhotoUrl(), mMessagePhotoView, mPhotoProgressBar);
        }
    }

    /**
     * Shows an update button on messages whose author uid is one of six fixed ids, compared
     * ignoring case, but only when this install's version code is below
     * CallService.sPlayVersionCode. Any failure reading the package info hides it.
     */
    public void setVersion() {

        // update button is shown only on messages of these accounts
        if (mMessage != null && mMessage.getUid() != null && (
                mMessage.getUid().equalsIgnoreCase("713232585430863874") ||
                        mMessage.getUid().equalsIgnoreCase("836167772489072640") ||
                        mMessage.getUid().equalsIgnoreCase("823334409449443332") ||
                        mMessage.getUid().equalsIgnoreCase("854788239084974081") ||
                        mMessage.getUid().equalsIgnoreCase("761272419348799488") ||
                        mMessage.getUid().equalsIgnoreCase("733650678393016322"))) {

            // check for valid data
            if (mButtonText == null || mButtonIcon == null || !LenaliActivity.isInstantiated()) {
                // Missing button views or no LenaliActivity hides the layout and skips the check.
                if (mButtonLayout != null) {
                    mButtonLayout.setVisibility(View.GONE);
                }
                return;
            }

            // The package manager is read through the LenaliActivity instance, which the guard
            // above ensures exists.
            Context context = LenaliActivity.getInstance();

            // compare installed version with the store version
            try {

                // Flags 0 ask for basic package info only, which is enough for the version fields.
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                String versionName = packageInfo.versionName;
                int versionCode = packageInfo.versionCode;

                // For example, installed code 41 against 42 shows the button, while 42 or higher
                // leaves the layout in whatever state it had.
                if (versionCode < CallService.sPlayVersionCode) {
                    // set icon visible for user to tap
                    if (mButtonLayout != null) {
                        mButtonLayout.setVisibility(View.VISIBLE);
                    }
                    mButtonText.setVisibility(View.VISIBLE);
                    mButtonIcon.setVisibility(View.VISIBLE);

                    mButtonText.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {

                            // send invite
                            if (LenaliActivity.isInstantiated()) {
                                // Both the text and the icon send the same fixed store string
                                // through LenaliActivity.sendInvite.
                                LenaliActivity.getInstance().sendInvite("https://play.google.com/store/apps/details?id=ml.lenali.lenafrica");
                            }
                        }
                    });

                    mButtonIcon.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {

                            // send invite
                            if (LenaliActivity.isInstantiated()) {
                                LenaliActivity.getInstance().sendInvite("https://play.google.com/store/apps/details?id=ml.lenali.lenafrica");
                            }
                        }
                    });

                }

            } catch (PackageManager.NameNotFoundException nameNotFoundException) {
                // A missing package name and any other exception both just hide the button.
                if (mButtonLayout != null) {
                    mButtonLayout.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                if (mButtonLayout != null) {
                    mButtonLayout.setVisibility(View.GONE);
                }
            }

        } else {
            // hide icon
            if (mButtonLayout != null) {
                mButtonLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows a video preview for mMessage. The layout opens only when the tube id, play icon and
     * thumbnail view are present; the thumbnail comes from the message's own URL or else from
     * YouTube, and the play icon hands the video to LenaliActivity.
     */
    public void setLenaTubeVideo() {

        // exit
        if (mMessage == null || mMessage.getLenaTubeUrl() == null || mLenaTubePlayerIcon == null || mLenaTubeThumbnailView == null) {
            if (mLenaTubeLayout != null) {
                mLenaTubeLayout.setVisibility(View.GONE);
            }
            return;
        } else {
            if (mLenaTubeLayout != null) {
                mLenaTubeLayout.setVisibility(View.VISIBLE);
            }
        }

        // Key and tube id are copied to finals now, so the play tap uses this bind's values even
        // if mMessage changes later, unlike body taps that read fields at tap time.
        final String messageKey = mMessage.getKey();
        final String tubeUrl = mMessage.getLenaTubeUrl();

        String thumbnailUrl = null;
        if (mMessage.getLenaTubeThumbnailUrl() != null) {
            thumbnailUrl = mMessage.getLenaTubeThumbnailUrl();
        }

        // A null thumbnail, or the value "Lenatec" in any case, falls back to the YouTube
        // mqdefault frame. getLenaTubeUrl() is placed into its path as the video id.
        if (thumbnailUrl == null || thumbnailUrl.equalsIgnoreCase("Lenatec")) {
            // use the YouTube thumbnail of the video
            String photoUrl = "http://img.youtube.com/vi/" + mMessage.getLenaTubeUrl() + "/mqdefault.jpg";
            // A black drawable fills the view while the frame loads.
            GlideUtil.loadProfileIcon(photoUrl, mLenaTubeThumbnailView, new ColorDrawable(Color.BLACK));
        } else {
            // use our thumbnail instead
            GlideUtil.loadProfileIcon(thumbnailUrl, mLenaTubeThumbnailView, new ColorDrawable(Color.BLACK));
        }

        // Copied to a final so the tap can tell whether a thumbnail string was set at bind time.
        final String videoThumbnailUrl = thumbnailUrl;

        // setup player icon
        if (mLenaTubePlayerIcon != null) {
            mLenaTubePlayerIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // check for null to avoid exception
                    if (!LenaliActivity.isInstantiated() || CallService.sLenaTubeKey == null || mLenaPerson == null) {
                        // Play is ignored when LenaliActivity, CallService.sLenaTubeKey or the
                        // person is missing.
                        return;
                    }

                    // The last argument is true whenever a thumbnail string was set, including
                    // "Lenatec"; it is false only when the message had no thumbnail URL.
                    LenaliActivity.getInstance().onLenaTubePlay(mLenaPerson, messageKey, tubeUrl, videoThumbnailUrl != null);
                }
            });
        }
    }

    /**
     * Mirror of setLenaTubeVideo that reads mContextMessage for the id, key and thumbnail.
     */
    public void setLenaTubeVideoInContext() {

        // exit
        if (mContextMessage == null || mContextMessage.getLenaTubeUrl() == null || mLenaTubePlayerIcon == null || mLenaTubeThumbnailView == null) {
            if (mLenaTubeLayout != null) {
                mLenaTubeLayout.setVisibility(View.GONE);
            }
            return;
        } else {
            if (mLenaTubeLayout != null) {
                mLenaTubeLayout.setVisibility(View.VISIBLE);
            }
        }

        // The key and id come from the context message, but the play tap below still passes
        // mLenaPerson, the main row's person.
        final String messageKey = mContextMessage.getKey();
        final String tubeUrl = mContextMessage.getLenaTubeUrl();

        String thumbnailUrl = null;
        if (mContextMessage.getLenaTubeThumbnailUrl() != null) {
            thumbnailUrl = mContextMessage.getLenaTubeThumbnailUrl();
        }

        if (thumbnailUrl == null || thumbnailUrl.equalsIgnoreCase("Lenatec")) {
            // use the YouTube thumbnail of the video
            String photoUrl = "http://img.youtube.com/vi/" + mContextMessage.getLenaTubeUrl() + "/mqdefault.jpg";
            GlideUtil.loadProfileIcon(photoUrl, mLenaTubeThumbnailView, new ColorDrawable(Color.BLACK));
        } else {
            // use our thumbnail instead
            GlideUtil.loadProfileIcon(thumbnailUrl, mLenaTubeThumbnailView, new ColorDrawable(Color.BLACK));
        }

        final String videoThumbnailUrl = thumbnailUrl;

        // setup player icon
        if (mLenaTubePlayerIcon != null) {
            mLenaTubePlayerIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // check for null to avoid exception
                    if (!LenaliActivity.isInstantiated() || CallService.sLenaTubeKey == null || mLenaPerson == null) {
                        // Same guards as the main version.
                        return;
                    }

                    // Passes the context message's key and id with the main person.
                    LenaliActivity.getInstance().onLenaTubePlay(mLenaPerson, messageKey, tubeUrl, videoThumbnailUrl != null);
                }
            });
        }
    }

    /**
     * Rebuilds mMessageText from scratch: the action in bold italic, then a newline and the text
     * only if something precedes it. Action "likes this" with text "Nice" gives two lines, while
     * the text alone gives one. The layout stays hidden unless a part is shown.
     */
    public void setText() {

        if (mTextLayout != null) {
            mTextLayout.setVisibility(View.GONE);
        }

        if (mMessage != null) {

            // set text
            if (mMessageText != null) {
                // Clearing first matters because the parts are appended; a reused row would
                // otherwise keep the previous message's text.
                mMessageText.setText("");
            }
            if (mMessage.getAction() != null && !mMessage.getAction().isEmpty()) {
                // show the action in bold italic
                SpannableString spannableString = new SpannableString(mMessage.getAction());
                // The spans cover the whole action with flags 0, and the two StyleSpans combine
                // into bold italic.
                spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, mMessage.getAction().length(), 0);
                spannableString.setSpan(new StyleSpan(Typeface.ITALIC), 0, mMessage.getAction().length(), 0);
                if (mMessageText != null) {
                    mMessageText.append(spannableString);
                    if (mTextLayout != null) {
                        mTextLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
            if (mMessage.getText() != null && !mMessage.getText().isEmpty()) {
                if (mMessageText != null) {
                    // The newline is added only when the action came first, so text never starts
                    // with a blank line.
                    if (!mMessageText.getText().toString().isEmpty()) {
                        mMessageText.append("\n");
                    }
                    mMessageText.append(mMessage.getText());

                    // Show limited lines at first
                    mMessageText.setMaxLines(MESSAGE_TEXT_MAX_LINES);

                    // Each bind resets to six lines and replaces the click handler, so a row
                    // expanded earlier collapses when it is reused.
                    mMessageText.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // getMaxLines needs API 16, so older systems can only collapse. On 16
                            // and up, a tap at six lines expands to Integer.MAX_VALUE and any
                            // other value collapses back to six.
                            if (Build.VERSION.SDK_INT >= 16) {
                                if (mMessageText.getMaxLines() == MESSAGE_TEXT_MAX_LINES) {
                                    // Expand fully
                                    mMessageText.setMaxLines(Integer.MAX_VALUE);

                                } else {
                                    // Condense
                                    mMessageText.setMaxLines(MESSAGE_TEXT_MAX_LINES);
                                }
                            } else {
                                // Condense
                                mMessageText.setMaxLines(MESSAGE_TEXT_MAX_LINES);
                            }
                        }
                    });

                    if (mTextLayout != null) {
                        mTextLayout.setVisibility(View.VISIBLE);
                    }
                }
            }

        }
    }

    /**
     * Puts mContextMessage into the main text view: the action, then a bold underlined reference
     * line, then the text, each after a newline when text already precedes it.
     */
    public void setTextInContext() {

        if (mTextLayout != null) {
            mTextLayout.setVisibility(View.GONE);
        }

        if (mContextMessage != null) {

            // set text
            if (mMessageText != null) {
                mMessageText.setText("");
            }
            if (mContextMessage.getAction() != null && !mContextMessage.getAction().isEmpty()) {
                // show the action in bold italic
                SpannableString spannableString = new SpannableString(mContextMessage.getAction());
                spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, mContextMessage.getAction().length(), 0);
                spannableString.setSpan(new StyleSpan(Typeface.ITALIC), 0, mContextMessage.getAction().length(), 0);
                if (mMessageText != null) {
                    mMessageText.append(spannableString);
                    if (mTextLayout != null) {
                        mTextLayout.setVisibility(View.VISIBLE);
                    }
                }
            }

            // get reference
            if (mContextMessage.getReference() != null && !mContextMessage.getReference().isEmpty()) {
                // The reference and the timestamp's toString() are joined with no separator, so
                // reference "See" and timestamp 1500 give "See1500". The whole line is bold and
                // underlined.
                String referenceText = mContextMessage.getReference() + mContextMessage.getTimestamp().toString();
                SpannableString referenceSpannableString = new SpannableString(referenceText);
                referenceSpannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, referenceText.length(), 0);
                referenceSpannableString.setSpan(new UnderlineSpan(), 0, referenceText.length(), 0);

                if (mMessageText != null) {
                    if (!mMessageText.getText().toString().isEmpty()) {
                        mMessageText.append("\n");
                    }
                    mMessageText.append(referenceSpannableString);
                    if (mTextLayout != null) {
                        mTextLayout.setVisibility(View.VISIBLE);
                    }
                }
            }

            // The text uses the same six-line collapse and tap toggle as setText.
            if (mContextMessage.getText() != null && !mContextMessage.getText().isEmpty()) {
                if (mMessageText != null) {
                    if (!mMessageText.getText().toString().isEmpty()) {
                        mMessageText.append("\n");
                    }
                    mMessageText.append(mContextMessage.getText());

                    // Show limited lines at first
                    mMessageText.setMaxLines(MESSAGE_TEXT_MAX_LINES);

                    mMessageText.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (Build.VERSION.SDK_INT >= 16) {
                                if (mMessageText.getMaxLines() == MESSAGE_TEXT_MAX_LINES) {
                                    // Expand fully
                                    mMessageText.setMaxLines(Integer.MAX_VALUE);

                                } else {
                                    // Condense
                                    mMessageText.setMaxLines(MESSAGE_TEXT_MAX_LINES);
                                }
                            } else {
                                // Condense
                                mMessageText.setMaxLines(MESSAGE_TEXT_MAX_LINES);
                            }
                        }
                    });

                    if (mTextLayout != null) {
                        mTextLayout.setVisibility(View.VISIBLE);
                    }
                }
            }

        }
    }

    /**
     * Fills the context card's text from mMessage, with the same action-then-text layout and
     * toggle as setText. Together with setTextInContext, this swaps the two messages between the
     * cards.
     */
    public void setContextText() {
        if (mContextTextLayout != null) {
            mContextTextLayout.setVisibility(View.GONE);
        }

        if (mMessage != null) {

            // set text
            if (mContextMessageText != null) {
                mContextMessageText.setText("");
            }
            if (mMessage.getAction() != null && !mMessage.getAction().isEmpty()) {
                // show the action in bold italic
                SpannableString spannableString = new SpannableString(mMessage.getAction());
                spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, mMessage.getAction().length(), 0);
                spannableString.setSpan(new StyleSpan(Typeface.ITALIC), 0, mMessage.getAction().length(), 0);
                if (mContextMessageText != null) {
                    mContextMessageText.append(spannableString);
                    if (mContextTextLayout != null) {
                        mContextTextLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
            if (mMessage.getText() != null && !mMessage.getText().isEmpty()) {
                if (mContextMessageText != null) {
                    if (!mContextMessageText.getText().toString().isEmpty()) {
                        mContextMessageText.append("\n");
                    }
                    mContextMessageText.append(mMessage.getText());

                    // Show limited lines at first
                    mContextMessageText.setMaxLines(MESSAGE_TEXT_MAX_LINES);

                    mContextMessageText.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (Build.VERSION.SDK_INT >= 16) {
                                if (mContextMessageText.getMaxLines() == MESSAGE_TEXT_MAX_LINES) {
                                    // Expand fully
                                    mContextMessageText.setMaxLines(Integer.MAX_VALUE);

                                } else {
                                    // Condense
                                    mContextMessageText.setMaxLines(MESSAGE_TEXT_MAX_LINES);
                                }
                            } else {
                                // Condense
                                mContextMessageText.setMaxLines(MESSAGE_TEXT_MAX_LINES);
                            }
                        }
                    });

                    if (mContextTextLayout != null) {
                        mContextTextLayout.setVisibility(View.VISIBLE);
                    }
                }
            }

        }
    }

    /**
     * Hiding and showing the social bar are no-ops when the layout has no social bar.
     */
    @Override
    public void hideSocialBar() {
        if (mSocialBar != null) {
            mSocialBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void showSocialBar() {
        if (mSocialBar != null) {
            mSocialBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The icon and the author player fab are shown alternately by playAuthorAudio's listener;
     * these helpers are the icon half of that pairing.
     */
    @Override
    public void hideAuthorAudioIcon() {
        if (mAuthorAudioIcon != null) {
            mAuthorAudioIcon.setVisibility(View.GONE);
        }
    }

    public void hideContextAuthorAudioIcon() {
        if (mContextAuthorAudioIcon != null) {
            mContextAuthorAudioIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public void showAuthorAudioIcon() {
        if (mAuthorAudioIcon != null) {
            mAuthorAudioIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The context pair follows the same rule for the context icon and the context fab.
     */
    public void showContextAuthorAudioIcon() {
        if (mContextAuthorAudioIcon != null) {
            mContextAuthorAudioIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Delegates to LenaliActivity with the row's context. It does nothing without the item view,
     * an origin or a LenaliActivity instance, and uid and modelKey are passed unchecked.
     */
    public void showUserPost(final String uid, final String origin, final String modelKey) {

        // exit
        if (mItemView == null || origin == null) {
            return;
        }

        // get context
        Context activity = mItemView.getContext();

        // Check if a Lenali Activity
        if (LenaliActivity.isInstantiated()) {
            // The context comes from the row view, which may be any activity hosting the list, not
            // necessarily LenaliActivity.
            LenaliActivity.getInstance().showUserPost(activity, uid, origin, modelKey);
        }
    }

    /**
     * Opens the bound person's photo full screen, keyed by their uid, after the same
     * launch-if-needed step as the body taps. Without a person or a photo URL, nothing happens.
     */
    @Override
    public void showProfilePhoto() {

        // check for url
        if (mLenaPerson == null || mLenaPerson.getPhotoUrl() == null) {
            return;
        }

        // check for main activity
        if (!ActivityLifecycle.getInstance().isLaunched() || !LenaliActivity.isInstantiated()) {
            Intent intent = new Intent(LenaliApplication.getInstance().getApplicationContext(), LenaliActivity.class);
            intent.putExtra("request_parent", "move_to_back_requested");
            LenaliApplication.getInstance().getApplicationContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }

        // show the profile photo full screen
        Intent intent;
        // The full-screen screen opens only if LenaliActivity has an instance by now, since it is
        // started from that activity.
        if (LenaliActivity.isInstantiated()) {
            intent = new Intent(new Intent(LenaliActivity.getInstance(), MyFullScreenActivity.class));
            intent.putExtra("context_key", mLenaPerson.getUid());
            intent.putExtra("image_url", mLenaPerson.getPhotoUrl());
            LenaliActivity.getInstance().startActivity(intent);
        }
    }

    /**
     * Arms a player fab with a file. On success it inits the fab's views, sets up its click with
     * the path, timer, duration, listener and video view, then attaches lenaPlayer, and returns
     * true. Callers show or hide their views from the result.
     */
    @Override
    protected boolean setupFilePlayer(LenaPlayer lenaPlayer, LenaPlayerFab lenaPlayerFab, FloatingActionButton fab, ProgressBar infiniteBar
            , ProgressBar progressBar, String filePath, StartableListener audioListener, AppCompatTextView timerView, AppCompatTextView durationView, VideoView videoView) {

        // check for valid views
        if (fab == null ||  lenaPlayerFab == null || infiniteBar == null || progressBar == null) {
            // All four views are required; a layout lacking any of them refuses playback.
            return false;
        }
        // accept only existing local files or https URLs
        if (filePath == null) {
            return false;
        } else if (!LenaliUtils.fileExists(filePath)) {
            if(!filePath.startsWith("https://")){
                return false;
            }
        }
        // init UI
        lenaPlayerFab.initUI(fab, infiniteBar, progressBar);
        // initialize audio
        lenaPlayerFab.setupClick(filePath, true, timerView, durationView, audioListener, videoView);
        // attach player
        lenaPlayerFab.setLenaPlayer(lenaPlayer);
        // success
        return true;
    }

    /**
     * Clears the text when there is no timestamp; otherwise formats it with timestampToHumanDate.
     * The cast to Long means the stored timestamp must be a Long.
     */
    public void setTimestamp() {
        if (mMessage == null || mMessage.getTimestamp() == null) {
            if (mTimestampText != null) {
                mTimestampText.setText("");
            }
            return;
        }

        if (mTimestampText != null && mTimestampText.getContext() != null) {
            // The view's own context is passed so the date is formatted for the screen's locale
            // and resources.
            String dateString = LenaliUtils.timestampToHumanDate(mTimestampText.getContext(), (Long) mMessage.getTimestamp());
            mTimestampText.setText(dateString);
        }
    }

    /**
     * Same as setTimestamp for the context message and the context timestamp view.
     */
    public void setContextTimestamp() {
        if (mContextMessage == null || mContextMessage.getTimestamp() == null) {
            if (mContextTimestampText != null) {
                mContextTimestampText.setText("");
            }
            return;
        }

        if (mContextTimestampText != null && mContextTimestampText.getContext() != null) {
            String dateString = LenaliUtils.timestampToHumanDate(mContextTimestampText.getContext(), (Long) mContextMessage.getTimestamp());
            mContextTimestampText.setText(dateString);
        }
    }

    /**
     * Writes the count as plain decimal, so 1200 shows "1200" with no grouping or abbreviation.
     * The same holds for comments, shares and views.
     */
    public void setNumLikes(final long numLikes) {

        if (mNumLikesText != null) {
            mNumLikesText.setText(numLikes + "");
        }
    }

    public void setNumComments(final long numComments) {

        if (mNumCommentsText != null) {
            mNumCommentsText.setText(numComments + "");
        }
    }

    public void setNumShares(final long numShares) {

        if (mNumSharesText != null) {
            mNumSharesText.setText(numShares + "");
        }
    }

    public void setNumViewed(final long numViewed) {

        if (mNumViewedText != null) {
            mNumViewedText.setText(numViewed + "");
        }
    }

    /**
     * Stores the listener that most taps read when they fire; setupToolbar's alert visibility and
     * the GPS handler check it only when they run.
     */
    @Override
    public void setMessageClickListener(LenaPersonViewHolder.MessageClickListener listener) {
        mListener = listener;
    }

    /**
     * LIKED selects the filled heart and anything else, including null, the outline. A null
     * context or missing icon leaves the icon unchanged.
     */
    public void setLikeStatus(LikeStatus likeStatus, Context context) {

        // ignore non-support instances.
        if (context == null || mLikeIcon == null) {
            return;
        }

        // set UI
        Drawable icon = ContextCompat.getDrawable(context,
                likeStatus == LikeStatus.LIKED ? R.drawable.ic_favorite_black_48dp : R.drawable.ic_favorite_outline_black_48dp);
        // The drawable is fetched on each call, so repeated status changes simply swap the image.
        mLikeIcon.setImageDrawable(icon);
    }

    /**
     * The two states read by setLikeStatus.
     */
    public enum LikeStatus {LIKED, NOT_LIKED}
}

/*
 * Binds one person's row in a RecyclerView: name, detail, phone and icon, a toolbar of person
 * actions, and a short audio clip about the person played through a LenaPlayerFab. setupUI must
 * run first, since it looks up the views and wires the action icons; until then every setter finds
 * its view null and returns false. Click handlers read mLenaPerson and mListener when the click
 * happens, not when they are registered, so the binder sets both fields and they can be swapped on
 * rebinding. Tapping the name, detail or phone text calls playAuthorAudio, which configures the
 * fab through setupFilePlayer and triggers it. A StartableListener then flips between showing the
 * fab and showing the plain audio icon as playback moves through its stages.
 */
package ml.lenali.kunko.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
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

public class LenaUserViewHolder extends RecyclerView.ViewHolder {

    private final String TAG = "LenaUserViewHolder";

    public View mItemView;
    /**
     * The view references below are filled only by setupUI. They stay null when the inflated
     * layout lacks the id, because findViewById returns null for an absent id, so most methods
     * check them before use.
     */
    public @Nullable
    CardView mTopCardView;
    public @Nullable
    LinearLayout mTopView;
    public @Nullable ImageView mViewedIcon;
    public @Nullable ImageView mLikeIcon;
    public @Nullable ImageView mShareIcon;
    public @Nullable LinearLayout mContentView;
    public @Nullable AppCompatTextView mNumViewedText;
    public @Nullable  AppCompatTextView mNumLikesText;
    public @Nullable  AppCompatTextView mNumSharesText;
    public @Nullable ImageView mIconView;
    public @Nullable AppCompatTextView mAuthorText;
    public @Nullable  AppCompatTextView mAuthorDetailText;
    public @Nullable  AppCompatTextView mAuthorPhoneText;
    public @Nullable LinearLayoutCompat mSeparator;
    public @Nullable AppCompatTextView mSeparatorText;
    public @Nullable CheckBox mCheckBox;

    public @Nullable LenaPlayerFab mLenaPlayerFab;
    public @Nullable LenaPlayerFab mLenaAuthorPlayerFab;
    public @Nullable FloatingActionButton mAuthorPlayerFab;
    public @Nullable ProgressBar mAuthorPlayInfiniteProgressBar;
    public @Nullable ProgressBar mAuthorPlayProgressBar;
    public @Nullable AppCompatTextView mAudioPlayTimerText;
    public @Nullable AppCompatTextView mAudioPlayDurationText;

    public @Nullable
    LinearLayoutCompat mAuthorLayout;
    public @Nullable
    LinearLayoutCompat mAuthorTextLayout;
    public @Nullable
    Toolbar mAuthorToolbar;
    public @Nullable
    ImageView mAudioCommentIcon;
    public @Nullable
    ImageView mCommentIcon;
    public @Nullable
    ImageView mAuthorAudioIcon;
    public @Nullable
    ImageView mAuthorAudioCallIcon;
    public @Nullable
    ImageView mAuthorAudioMessageIcon;
    public @Nullable
    ImageView mAuthorChatIcon;
    public @Nullable
    ImageView mAuthorVideoCallIcon;
    public @Nullable
    ImageView mAuthorShareIcon;
    public @Nullable
    View mSocialBar;
    public @Nullable
    View mSocialBarSeparator;
    public @Nullable
    AppCompatTextView mNumCommentsText;
    public @Nullable
    AppCompatTextView mTimestampText;

    public boolean mIsRecycled;

    /**
     * No method of this class assigns this field, so whoever binds the holder sets it.
     * setupFilePlayer hands it to the fab, and stop() skips teardown while it is null.
     */
    public LenaPlayer mLenaPlayer;

    /**
     * Receives every toolbar and icon action; while it is null those taps do nothing.
     * onSetupFailed also casts it to BaseCompatActivity to show playback errors, so only an
     * activity listener of that type gets a snackbar.
     */
    public @Nullable
    MessageClickListener mListener;

    DatabaseReference mPersonRef, mFollowersRef, mFollowingsRef, mUsersRef;
    public ValueEventListener mLenaPersonListener, mLikeListener, mShareListener, mViewedListener, mCommentListener, mFollowersListener, mFollowingsListener, mFollowingListener;
    /**
     * The person currently bound to this row. Every click handler reads it at click time, so
     * rebinding a recycled holder to another person redirects its clicks without registering new
     * listeners.
     */
    public LenaPerson mLenaPerson;

    /**
     * Only stores the row view; the child views are looked up later in setupUI, not here.
     */
    public LenaUserViewHolder(View itemView) {
        super(itemView);

        mItemView = itemView;
    }

    /**
     * Caches the row's child views and wires the author action icons. Each icon passes a null
     * userRef and a null message to the listener, unlike the toolbar, which passes the person's
     * uid. Calling it again replaces the icon listeners rather than adding more, because
     * setOnClickListener keeps a single listener.
     */
    public void setupUI() {
        mTopCardView = itemView.findViewById(R.id.top_card_view);
        mTopView = itemView.findViewById(R.id.top_view);
        mContentView = itemView.findViewById(R.id.content_view);

        mAuthorLayout = itemView.findViewById(R.id.author_view);
        mIconView = itemView.findViewById(R.id.message_author_icon);
        mAuthorText = itemView.findViewById(R.id.message_author_name);
        mAuthorDetailText = itemView.findViewById(R.id.message_author_detail);
        mAuthorPhoneText = itemView.findViewById(R.id.message_author_phone);
        mCheckBox = itemView.findViewById(R.id.check_box);
        mSeparator = itemView.findViewById(R.id.separator);
        mSeparatorText = itemView.findViewById(R.id.separator_text);

        mAuthorTextLayout = itemView.findViewById(R.id.message_author_layout);
        mLenaAuthorPlayerFab = itemView.findViewById(R.id.author_player_fab_layout);
        // These three are searched inside the author player layout rather than the whole row, so
        // play_fab and the progress ids resolve to that layout's own children even if the same ids
        // occur elsewhere in the row.
        mAuthorPlayerFab = mLenaAuthorPlayerFab.findViewById(R.id.play_fab);
        mAuthorPlayInfiniteProgressBar = mLenaAuthorPlayerFab.findViewById(R.id.play_infinite_progress);
        mAuthorPlayProgressBar = mLenaAuthorPlayerFab.findViewById(R.id.play_progress);
        mAudioPlayTimerText = itemView.findViewById(R.id.play_timer_text);
        mAudioPlayDurationText = itemView.findViewById(R.id.play_duration_text);

        mSocialBar = itemView.findViewById(R.id.social_bar);
        mSocialBarSeparator = itemView.findViewById(R.id.social_bar_separator);

        mAuthorToolbar = itemView.findViewById(R.id.author_toolbar);

        mAuthorAudioIcon = itemView.findViewById(R.id.message_author_audio_icon);

        mAuthorAudioCallIcon = itemView.findViewById(R.id.author_audio_call_icon);
        // The guard is evaluated on each tap, so a tap that arrives before a listener or person is
        // bound is simply dropped.
        mAuthorAudioCallIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null && mLenaPerson != null) {
                    mListener.onMessageAuthorCall(mLenaPerson, null, null);
                }
            }
        });

        mAuthorAudioMessageIcon = itemView.findViewById(R.id.author_audio_message_icon);
        mAuthorAudioMessageIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null && mLenaPerson != null) {
                    mListener.onMessageAuthorAudioChat(mLenaPerson, null, null);
                }
            }
        });

        mAuthorChatIcon = itemView.findViewById(R.id.author_chat_icon);
        mAuthorChatIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null && mLenaPerson != null) {
                    mListener.onMessageAuthorChat(mLenaPerson, null, null);
                }
            }
        });

        mAuthorVideoCallIcon = itemView.findViewById(R.id.author_video_call_icon);
        mAuthorVideoCallIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null && mLenaPerson != null) {
                    mListener.onMessageAuthorVideoCall(mLenaPerson, null, null);
                }
            }
        });

        mAuthorShareIcon = itemView.findViewById(R.id.author_share_icon);
        // Sharing from the author row goes through onMessageShare with a null LenaMessage, so the
        // listener's share handling receives no message here.
        mAuthorShareIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null && mLenaPerson != null) {
                    mListener.onMessageShare(mLenaPerson, null, null);
                }
            }
        });
    }

    /**
     * Wires the person actions in the given toolbar and decides whether delete is offered; a null
     * toolbar makes it a no-op. Call it after mLenaPerson is set, because the delete decision
     * reads the person only once, when this method runs.
     */
    public void setupToolbar(Toolbar toolbar) {

        if(toolbar == null) {
            return;
        }

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Known ids return true, so the tap counts as handled even when the listener or
                // person is missing. Search and done are consumed with no action. Any other id
                // returns false and is left for other handlers.
                switch (menuItem.getItemId()) {
                    case R.id.action_search:
                        return true;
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
                    case R.id.action_voice:
                        if (mListener != null && mLenaPerson != null) {
                            mListener.onMessageAuthorAudioChat(mLenaPerson, mLenaPerson.getUid(), null);
                        }
                        return true;
                    case R.id.action_delete:
                        if (mListener != null && mLenaPerson != null) {
                            mListener.onMessageDelete(mLenaPerson, mLenaPerson.getUid(), null);
                        }
                        return true;
                    case R.id.action_done:
                        return true;
                }
                return false;
            }
        });

        // inflateMenu adds items to whatever the menu already holds, so without this clear each
        // rebind of a recycled holder would add another copy of every item.
        toolbar.getMenu().clear();
        toolbar.inflateMenu(R.menu.menu_message_toolbar);

        // Delete shows only for the signed-in user's own row, compared ignoring case: a uid of
        // "abc" against a current id of "ABC" still shows it. A null person or uid hides it.
        if(mLenaPerson != null && mLenaPerson.getUid() != null && mLenaPerson.getUid().equalsIgnoreCase(FirebaseUtil.getCurrentUserId())) {
            toolbar.getMenu().findItem(R.id.action_delete).setVisible(true);
        } else {
            toolbar.getMenu().findItem(R.id.action_delete).setVisible(false);
        }
    }

    /**
     * Loads the person's photo into the icon view. When the name text is visible and non-empty, a
     * letter drawable is first built from that name and handed to GlideUtil along with the URL. So
     * setAuthorName has to run before this for the name-based drawable to appear. Without a name,
     * the URL is loaded as is, or unknown_small is shown when the URL is null.
     */
    public void setIcon(String photoUrl) {
        if(mIconView == null) {
            return;
        }

        TextDrawable iconDrawable = null;
        if(mAuthorText != null && mAuthorText.getVisibility() == View.VISIBLE && !mAuthorText.getText().toString().isEmpty()) {
            iconDrawable = LenaliUtils.setImageFromName(mAuthorText.getText().toString(), mIconView);
            // Loading is skipped while the hosting activity is finishing. A context that is not an
            // Activity has no finishing state, so its load goes ahead unconditionally.
            if (mIconView.getContext() instanceof Activity || mIconView.getContext() instanceof AppCompatActivity) {
                Activity activity = (Activity) mIconView.getContext();
                // With a name but a null photoUrl, no load is started and only the letter drawable
                // from setImageFromName remains.
                if(activity != null && !activity.isFinishing() && photoUrl != null) {
                    GlideUtil.loadProfileIcon(photoUrl, mIconView, iconDrawable);
                }
            } else {
                if(photoUrl != null) {
                    GlideUtil.loadProfileIcon(photoUrl, mIconView, iconDrawable);
                }
            }
        } else {
            if(photoUrl != null) {
                if (mIconView.getContext() instanceof Activity || mIconView.getContext() instanceof AppCompatActivity) {
                    Activity activity = (Activity) mIconView.getContext();
                    if(activity != null && !activity.isFinishing()) {
                        GlideUtil.loadProfileIcon(photoUrl, mIconView);
                    }
                } else {
                    GlideUtil.loadProfileIcon(photoUrl, mIconView);
                }
            } else {
                mIconView.setImageResource(R.drawable.unknown_small);
            }
        }

        // Opens the person's detail screen. showUserDetail further requires a non-null id, so a
        // person with a uid but no id gives a tap that does nothing.
        mIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mLenaPerson != null && mLenaPerson.getUid() != null) {
                    showUserDetail(mLenaPerson.getUid(), mLenaPerson.getId());
                }
            }
        });
    }

    /**
     * Returns true only when the phone text is shown. A null or empty phone sets GONE, so the view
     * takes no space in the row, and a missing view also yields false. Tapping the shown phone
     * plays the author audio.
     */
    public boolean setAuthorPhone(String phone) {

        if(mAuthorPhoneText != null) {
            if(phone != null && !phone.isEmpty()) {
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
            } else {
                mAuthorPhoneText.setVisibility(View.GONE);
            }
        }

        return false;
    }

    /**
     * Same contract as setAuthorPhone: true only when the name is shown, GONE for a null or empty
     * name. The shown name becomes a tap target for playAuthorAudio.
     */
    public boolean setAuthorName(String name) {

        if(mAuthorText != null) {
            if(name != null && !name.isEmpty()) {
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
            } else {
                mAuthorText.setVisibility(View.GONE);
            }
        }

        return false;
    }

    /**
     * Variant of setAuthorName that keeps the spans of the given text. Emptiness is checked on its
     * plain string, so a spannable with styling but no characters still hides the view.
     */
    public boolean setHighlightedAuthorName(SpannableString spannableString) {

        if(mAuthorText != null) {
            if (spannableString != null && !spannableString.toString().isEmpty()) {
                mAuthorText.setVisibility(View.VISIBLE);
                mAuthorText.setText(spannableString);
                mAuthorText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mLenaPerson != null) {
                            playAuthorAudio();
                        }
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
     * Joins age and detail into one line. Age "34" with detail "Paris" gives "34, Paris"; age "34"
     * with no detail gives "34"; no age with detail "Paris" gives "Paris". When both are null or
     * empty, the view is hidden and false is returned.
     */
    public boolean setAuthorDetail(String detail, String age) {
        if(mAuthorDetailText != null) {
            if ((detail != null && !detail.isEmpty()) || (age != null && !age.isEmpty())) {

                String authorDetail = null;
                if(age != null && !age.isEmpty()) {
                    authorDetail = age;
                }

                if((detail != null && !detail.isEmpty())) {
                    // The separator is added only when an age already started the text, so a
                    // detail-only line has no leading comma.
                    if(authorDetail != null && !authorDetail.isEmpty()) {
                        authorDetail += ", ";
                    }
                    // In Java, appending to a null String yields "null" followed by the text. So
                    // when no age was set, authorDetail is still null and the detail is assigned
                    // instead of appended.
                    if(age != null && !age.isEmpty()) {
                        authorDetail += detail;
                    } else {
                        authorDetail = detail;
                    }
                }

                mAuthorDetailText.setText(authorDetail);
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
            } else {
                mAuthorDetailText.setVisibility(View.GONE);
            }
        }

        return false;
    }

    /**
     * Plays one audio clip about the bound person, choosing the first non-null URL in the order
     * name, profession, city. Only that one URL is tried. If the name URL is set but
     * setupFilePlayer rejects it, nothing plays even when a city URL exists. The progress bars are
     * hidden before setup so that no stale progress from an earlier clip shows.
     */
    protected void playAuthorAudio() {
        if(mLenaPerson != null && (mLenaPerson.getNameAudioUrl() != null || mLenaPerson.getProfessionAudioUrl() != null || mLenaPerson.getCityAudioUrl() != null)) {
            mAuthorPlayProgressBar.setVisibility(View.GONE);
            mAuthorPlayInfiniteProgressBar.setVisibility(View.GONE);

            // The fab and the audio icon are kept as opposites. Setup and start events show the
            // fab and hide the icon. Failure, stop, completion and teardown hide the fab and bring
            // the icon back. Pause leaves both as they are.
            StartableListener startableListener = new StartableListener() {
                @Override
                public void onSetupStarted(Startable startable, Object startableObject) {
                    if(mLenaAuthorPlayerFab != null) {
                        mLenaAuthorPlayerFab.setVisibility(View.VISIBLE);
                    }
                    hideAuthorAudioIcon();
                }

                @Override
                public void onSetupCompleted(Startable startable, Object startableObject, int duration) {
                    if(mLenaAuthorPlayerFab != null) {
                        mLenaAuthorPlayerFab.setVisibility(View.VISIBLE);
                    }
                    hideAuthorAudioIcon();
                }

                @Override
                public void onSetupFailed(Startable startable, Object startableObject, String error) {
                    // Errors reach the user only as the generic play-audio message. An error equal
                    // to that string is shown as is; any other error text is replaced by it.
                    if (error != null && mListener instanceof BaseCompatActivity) {
                        if (error.equalsIgnoreCase(

                                ResourceUtils.getString(R.string.error_play_audio))) {
                            ((BaseCompatActivity)mListener).showSnackErrorMessage(error);
                        } else {
                            ((BaseCompatActivity)mListener).showSnackErrorMessage(ResourceUtils.getString(R.string.error_play_audio));
                        }
                    }
                    if(mLenaAuthorPlayerFab != null) {
                        mLenaAuthorPlayerFab.setVisibility(View.GONE);
                    }
                    showAuthorAudioIcon();
                }

                @Override
                public void onStart(Startable startable, Object startableObject) {
                    if(mLenaAuthorPlayerFab != null) {
                        mLenaAuthorPlayerFab.setVisibility(View.VISIBLE);
                    }
                    hideAuthorAudioIcon();
                }

                @Override
                public void onStartFailed(Startable startable, Object startableObject, String error) {
                    if(mLenaAuthorPlayerFab != null) {
                        mLenaAuthorPlayerFab.setVisibility(View.GONE);
                    }
                    showAuthorAudioIcon();
                }

                @Override
                public void onPause(Startable startable, Object startableObject) {
                    // Do nothing...
                }

                @Override
                public void onStop(Startable startable, Object startableObject) {
                    if(mLenaAuthorPlayerFab != null) {
                        mLenaAuthorPlayerFab.setVisibility(View.GONE);
                    }
                    showAuthorAudioIcon();
                }

                @Override
                public void onStartCompleted(Startable startable, Object startableObject) {
                    if(mLenaAuthorPlayerFab != null) {
                        mLenaAuthorPlayerFab.setVisibility(View.GONE);
                    }
                    showAuthorAudioIcon();
                }

                @Override
                public void onTeardown(Startable startable, Object startableObject) {
                    if(mLenaAuthorPlayerFab != null) {
                        mLenaAuthorPlayerFab.setVisibility(View.GONE);
                    }
                    showAuthorAudioIcon();
                }
            };

            boolean isSetUpFilePlayer = false;
            if(mLenaPerson.getNameAudioUrl() != null) {
                isSetUpFilePlayer = setupFilePlayer(mLenaPlayer, mLenaAuthorPlayerFab, mAuthorPlayerFab, mAuthorPlayInfiniteProgressBar, mAuthorPlayProgressBar, mLenaPerson.getNameAudioUrl(), startableListener, null, null, null);
                // On a successful setup all four player views are made visible. A simulated tap on
                // the fab just configured follows, so one tap on the name, detail or phone both
                // prepares and triggers the player.
                if (isSetUpFilePlayer) {
                    if(mLenaAuthorPlayerFab != null) {
                        mLenaAuthorPlayerFab.setVisibility(View.VISIBLE);
                    }

                    if(mAuthorPlayerFab != null) {
                        mAuthorPlayerFab.setVisibility(View.VISIBLE);
                    }
                    if(mAuthorPlayInfiniteProgressBar != null) {
                        mAuthorPlayInfiniteProgressBar.setVisibility(View.VISIBLE);
                    }
                    if(mAuthorPlayProgressBar != null) {
                        mAuthorPlayProgressBar.setVisibility(View.VISIBLE);
                    }
                    hideAuthorAudioIcon();
                    if (mAuthorPlayerFab != null) {
                        mAuthorPlayerFab.performClick();
                    }
                } else {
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
            } else if(mLenaPerson.getProfessionAudioUrl() != null) {
                isSetUpFilePlayer = setupFilePlayer(mLenaPlayer, mLenaAuthorPlayerFab, mAuthorPlayerFab, mAuthorPlayInfiniteProgressBar, mAuthorPlayProgressBar, mLenaPerson.getProfessionAudioUrl(), startableListener, null, null, null);
                if (isSetUpFilePlayer) {
                    if(mLenaAuthorPlayerFab != null) {
                        mLenaAuthorPlayerFab.setVisibility(View.VISIBLE);
                    }
                    if(mAuthorPlayerFab != null) {
                        mAuthorPlayerFab.setVisibility(View.VISIBLE);
                    }
                    if(mAuthorPlayInfiniteProgressBar != null) {
                        mAuthorPlayInfiniteProgressBar.setVisibility(View.VISIBLE);
                    }
                    if(mAuthorPlayProgressBar != null) {
                        mAuthorPlayProgressBar.setVisibility(View.VISIBLE);
                    }
                    hideAuthorAudioIcon();
                    if (mAuthorPlayerFab != null) {
                        mAuthorPlayerFab.performClick();
                    }
                } else {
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
            } else {
                isSetUpFilePlayer = setupFilePlayer(mLenaPlayer, mLenaAuthorPlayerFab, mAuthorPlayerFab, mAuthorPlayInfiniteProgressBar, mAuthorPlayProgressBar, mLenaPerson.getCityAudioUrl(), startableListener, null, null, null);
                if (isSetUpFilePlayer) {
                    if(mLenaAuthorPlayerFab != null) {
                        mLenaAuthorPlayerFab.setVisibility(View.VISIBLE);
                    }
                    if(mAuthorPlayerFab != null) {
                        mAuthorPlayerFab.setVisibility(View.VISIBLE);
                    }
                    if(mAuthorPlayInfiniteProgressBar != null) {
                        mAuthorPlayInfiniteProgressBar.setVisibility(View.VISIBLE);
                    }
                    if(mAuthorPlayProgressBar != null) {
                        mAuthorPlayProgressBar.setVisibility(View.VISIBLE);
                    }
                    hideAuthorAudioIcon();
                    if (mAuthorPlayerFab != null) {
                        mAuthorPlayerFab.performClick();
                    }
                } else {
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
            }
        } else {
            hideAuthorAudioIcon();
            if(mLenaAuthorPlayerFab != null) {
                mLenaAuthorPlayerFab.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Prepares the audio affordance while binding, without starting playback. The fab is hidden in
     * both branches so that a recycled row does not show a player left over from an earlier
     * person. The icon shows whenever any URL is non-null, and the return value reports that. The
     * URLs are not checked here; setupFilePlayer checks them when playback is requested.
     */
    public boolean setAuthorAudio(String nameAudioUrl, String professionAudioUrl, String cityAudioUrl) {
        boolean isAuthorAudioEnabled = true;

        if(nameAudioUrl == null && professionAudioUrl == null && cityAudioUrl == null) {
            isAuthorAudioEnabled = false;
            hideAuthorAudioIcon();
            if(mLenaAuthorPlayerFab != null) {
                mLenaAuthorPlayerFab.setVisibility(View.GONE);
            }
        } else {
            showAuthorAudioIcon();
            if(mLenaAuthorPlayerFab != null) {
                mLenaAuthorPlayerFab.setVisibility(View.GONE);
            }
        }

        return isAuthorAudioEnabled;
    }

    /**
     * Hides the bar and its separator together, so no separator line is left above a missing bar.
     */
    public void hideSocialBar() {

        if(mSocialBar != null) {
            mSocialBar.setVisibility(View.GONE);
        }
        if(mSocialBarSeparator != null) {
            mSocialBarSeparator.setVisibility(View.GONE);
        }
    }

    public void showSocialBar() {
        if(mSocialBar != null) {
            mSocialBar.setVisibility(View.VISIBLE);
        }
        if(mSocialBarSeparator != null) {
            mSocialBarSeparator.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Toggled against the fab by the playback listener, so the icon marks that audio exists while
     * the fab marks that audio is loading or playing.
     */
    public void hideAuthorAudioIcon() {
        if(mAuthorAudioIcon != null) {
            mAuthorAudioIcon.setVisibility(View.GONE);
        }
    }

    public void showAuthorAudioIcon() {
        if(mAuthorAudioIcon != null) {
            mAuthorAudioIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing unless id is non-null and a LenaliActivity instance exists.
     */
    protected void showUserDetail(final String uid, final String id) {
        // Needs mItemView for the context it passes on. setIcon calls this only with a non-null
        // uid, and the check here adds the id.
        if(mItemView != null && id != null) {
            Context context = mItemView.getContext();
            if (LenaliActivity.isInstantiated()) {
                LenaliActivity.getInstance().showUserDetail(context, uid, id);
            }
        }
    }

    /**
     * Opens the bound person's photo full screen. When the lifecycle tracker reports the app not
     * launched, or no LenaliActivity instance exists, LenaliActivity is first started from the
     * application context. That start needs FLAG_ACTIVITY_NEW_TASK because the context is not an
     * Activity. The full-screen screen itself is started only when a LenaliActivity instance
     * exists at that moment.
     */
    public void showProfilePhoto() {

        if (mLenaPerson != null && mLenaPerson.getPhotoUrl() != null) {
            if (!ActivityLifecycle.getInstance().isLaunched() || !LenaliActivity.isInstantiated()) {
                Intent intent = new Intent(LenaliApplication.getInstance().getApplicationContext(), LenaliActivity.class);
                intent.putExtra("request_parent", "move_to_back_requested");
                LenaliApplication.getInstance().getApplicationContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }

            if (LenaliActivity.isInstantiated()) {
                // The full-screen activity receives the person's uid under "context_key" and the
                // photo URL under "image_url".
                Intent newintent = new Intent(new Intent(LenaliActivity.getInstance(), MyFullScreenActivity.class));
                newintent.putExtra("context_key", mLenaPerson.getUid());
                newintent.putExtra("image_url", mLenaPerson.getPhotoUrl());
                LenaliActivity.getInstance().startActivity(newintent);
            }
        }
    }

    /**
     * The listener is stored, not called, so it can be set before or after setupUI; handlers look
     * it up at tap time.
     */
    public void setMessageClickListener(MessageClickListener listener) {
        mListener = listener;
    }

    /**
     * Callbacks for person and message actions. Of these, this holder itself calls only author
     * call, audio chat, chat, video call, share and delete. It always passes a null LenaMessage,
     * and userRef is null from the icons and the person's uid from the toolbar.
     */
    public interface MessageClickListener {
        void onMessageLike(LenaPerson lenaPerson, String likeUserRef);
        void onMessageViewed(LenaPerson lenaPerson, String likeUserRef, LenaMessage lenaMessage);
        void onMessageComment(LenaPerson lenaPerson, String likeUserRef, LenaMessage lenaMessage);
        void onMessageHide(LenaPerson lenaPerson, String likeUserRef, LenaMessage lenaMessage);
        void onMessageShare(LenaPerson lenaPerson, String likeUserRef, LenaMessage lenaMessage);
        void onMessageDelete(LenaPerson lenaPerson, String likeUserRef, LenaMessage lenaMessage);
        void onMessageWarning(LenaPerson lenaPerson, String likeUserRef, LenaMessage lenaMessage);
        void onMessageAudioComment(LenaPerson lenaPerson, String likeUserRef, LenaMessage lenaMessage);
        void onMessageAuthorCall(LenaPerson lenaPerson, String userRef, LenaMessage lenaMessage);
        void onMessageAuthorAudioChat(LenaPerson lenaPerson, String userRef, LenaMessage lenaMessage);
        void onMessageAuthorChat(LenaPerson lenaPerson, String userRef, LenaMessage lenaMessage);
        void onMessageAuthorVideoCall(LenaPerson lenaPerson, String userRef, LenaMessage lenaMessage);
        void onMessageAuthorBlock(LenaPerson lenaPerson, String likeUserRef, LenaMessage lenaMessage);
        void onPersonLike(LenaPerson lenaPerson);
        void onPersonFollow(LenaPerson lenaPerson);
        void onPersonUnFollow(LenaPerson lenaPerson);
        void onPersonShare(LenaPerson lenaPerson);
        void onShowUserDetail(Context context, LenaPerson lenaPerson);
    }


    protected boolean setupFilePlayer(@NonNull LenaPlayer lenaPlayer, @NonNull LenaPlayerFab lenaPlayFab, @NonNull FloatingActionButton playFab, @NonNull ProgressBar playInfiniteProgress, @NonNull ProgressBar playProgress, String audioUrl, StartableListener listener, AppCompatTextView playTimerText, AppCompatTextView playDuration, VideoView videoView) {
        boolean isFilePlayerSet = true;

        if(playFab == null || lenaPlayFab == null || playInfiniteProgress == null || playProgress == null) {
            return false;
        }

        String localPlayUri = audioUrl;

        if(localPlayUri == null) {
            return false;
        }

        if(LenaliUtils.fileExists(localPlayUri) || audioUrl.startsWith("https://")) {
            // The views are bound to the fab first, then the click is set up with the URL and
            // listener, and the player is attached last.
            lenaPlayFab.initUI(playFab, playInfiniteProgress, playProgress);
            lenaPlayFab.setupClick(localPlayUri, true, playTimerText, playDuration, listener, videoView);
            lenaPlayFab.setLenaPlayer(lenaPlayer);
        } else {
            isFilePlayerSet = false;
        }
        return isFilePlayerSet;

    }

    /**
     * Ends playback for this row through the player's teardown. It does nothing while no player
     * has been assigned.
     */
    public void stop() {
        if(mLenaPlayer != null) {
            mLenaPlayer.teardown();
        }
    }

    public void enableAuthorAudio() {
    }


    public enum LikeStatus {
        LIKED, NOT_LIKED
    }

}

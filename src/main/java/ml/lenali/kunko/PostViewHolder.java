/*
 * Binds one post's data into a list row. The constructor looks up its child views once and wires
 * the comment, audio-comment and like icons and the toolbar menu to a PostClickListener. The
 * setters fill in author, text, photo, audio section, counts and like state, hiding sections the
 * post lacks. Every click handler calls through mListener, so setPostClickListener must run before
 * the row can be tapped. Author icon, name and detail all route to the same user-detail screen
 * through showUserDetail, and colorizeToolbar is a static helper that tints any toolbar's icons
 * and titles.
 */
package ml.lenali.kunko;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import ml.lenali.lenaplayer.LenaPlayer;

/** ViewHolder for a post in a list of posts. */
public class PostViewHolder extends RecyclerView.ViewHolder {

    /**
     * Chooses between the filled and outlined heart drawables in setLikeStatus.
     */
    public enum LikeStatus {
        LIKED,
        NOT_LIKED
    }

    /**
     * Callbacks the owning screen implements; the holder only forwards taps to them and keeps no
     * post state of its own for these actions.
     */
    public interface PostClickListener {
        void showComments();
        void showAudioComments();
        void toggleLike();
        void call();
        void chat();
        void voiceChat();
        void sharePost();
    }

    /**
     * Firebase reference, post key and value listeners tied to the bound post, kept on the holder
     * so the code that binds it can reach them alongside the views.
     */
    public DatabaseReference mPostRef;
    public String mPostKey;
    public ValueEventListener mPostListener;
    public ValueEventListener mAuthorListener;
    public ValueEventListener mLikeListener;
    public ValueEventListener mCommentsListener;
    public ValueEventListener mSharesListener;

    /**
     * Audio playback widgets left protected so subclasses or the binding code can drive the player
     * UI directly.
     */
    protected LenaPlayer mInputLenaPlayer;
    protected FloatingActionButton mPostPlayerFab;
    protected FloatingActionButton mAuthorPlayerFab;
    protected AppCompatTextView mPostPlayTimerText;
    protected AppCompatTextView mPostPlayDurationText;
    protected ProgressBar mPostPlayProgressBar;

    private ImageView mIconView;
    private AppCompatTextView mAuthorView;
    private AppCompatTextView mAuthorDetailView;
    private ImageView mPostPhotoView;
    private AppCompatTextView mPostTextView;
    private AppCompatTextView mTimestampView;
    private AppCompatTextView mNumLikesView;
    private AppCompatTextView mNumSharesView;
    private AppCompatTextView mNumCommentsView;
    private AppCompatTextView mNumVoiceCommentsView;

    /**
     * Section containers whose visibility the setters toggle per post; the inner views they wrap
     * are filled separately.
     */
    LinearLayoutCompat mAudioView;
    LinearLayoutCompat mPhotoView;
    LinearLayoutCompat mTextView;

    private final ImageView mLikeIcon;

    private final View mView;
    private PostClickListener mListener;
    /**
     * Collapsed line count for post text; setText starts at this value and the text click handler
     * compares against it to decide whether to expand or collapse.
     */
    private static final int POST_TEXT_MAX_LINES = 6;

    private Toolbar mToolbar;

    public PostViewHolder(View itemView) {
        super(itemView);

        mView = itemView;

        mIconView = (ImageView) itemView.findViewById(R.id.message_author_icon);
        mAuthorView = (AppCompatTextView) mView.findViewById(R.id.message_author_name);
        mAuthorDetailView = (AppCompatTextView) mView.findViewById(R.id.message_author_detail);
        mPostPhotoView = (ImageView) itemView.findViewById(R.id.message_photo);
        mPhotoView = (LinearLayoutCompat) itemView.findViewById(R.id.photo_view);
        mPostTextView = (AppCompatTextView) itemView.findViewById(R.id.message_text);

        // audio view specifics
        mAudioView = (LinearLayoutCompat) itemView.findViewById(R.id.audio_view);
        mPostPlayerFab = (FloatingActionButton) itemView.findViewById(R.id.message_play_fab);
        mAuthorPlayerFab = (FloatingActionButton) itemView.findViewById(R.id.message_author_player_fab);
        // Tints the author audio button from the application context, so the colour does not
        // depend on which activity inflated the row.
        mAuthorPlayerFab.setBackgroundTintList(
                ColorStateList.valueOf(ContextCompat.getColor(LenaliApplication.getInstance(), R.color.blue_grey_700)));
        mPostPlayTimerText = (AppCompatTextView) itemView.findViewById(R.id.message_play_timer_text);
        mPostPlayDurationText = (AppCompatTextView) itemView.findViewById(R.id.message_play_duration_text);
        mPostPlayProgressBar = (ProgressBar) itemView.findViewById(R.id.message_play_progress_timer);
        mTextView = (LinearLayoutCompat) itemView.findViewById(R.id.text_view);

        mTimestampView = (AppCompatTextView) itemView.findViewById(R.id.message_timestamp);
        mNumLikesView = (AppCompatTextView) itemView.findViewById(R.id.message_like_text);
        mNumCommentsView = (AppCompatTextView) itemView.findViewById(R.id.message_comment_text);

        mNumVoiceCommentsView = (AppCompatTextView) itemView.findViewById(R.id.message_comment_text);

        mToolbar = (Toolbar) itemView.findViewById(R.id.toolbar);
        // Menu click handling is installed once here, for the lifetime of the holder, not on each
        // bind.
        setupToolbar(mToolbar);

        // Each click listener dereferences mListener when tapped, not when created, so a listener
        // set later by setPostClickListener is the one used.
        itemView.findViewById(R.id.message_comment_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.showComments();
            }
        });

        itemView.findViewById(R.id.message_audio_comment_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.showAudioComments();
            }
        });

        mLikeIcon = (ImageView) itemView.findViewById(R.id.message_like_icon);
        mLikeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.toggleLike();
            }
        });
    }

    /**
     * Maps toolbar menu items to listener calls; returning true marks the item as handled, false
     * lets other menu handling see it.
     */
    protected void setupToolbar(Toolbar toolbar) {

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_call:
                        mListener.call();
                        return true;
                    case R.id.action_chat:
                        mListener.chat();
                        return true;
                    case R.id.action_voice:
                        mListener.voiceChat();
                        return true;

                    // These items are consumed with no action so the tap stops here.
                    case R.id.action_search:
                    case R.id.action_delete:
                    case R.id.action_done:
                        return true;
                    // Any other id falls through as unhandled.
                    default:
                        return false;
                }
            }
        });
    }

    /**
     * Loads the author's profile picture and makes it open the author's detail screen.
     */
    public void setIcon(String photoUrl, final String authorUid, final String authorId) {

        // Loading and click wiring happen only when the view sits in an Activity that is not
        // finishing; otherwise the icon and its listener are left as they were.
        if (mIconView != null
                && ((mIconView.getContext() instanceof Activity) || (mIconView.getContext() instanceof AppCompatActivity))) {

            Activity activity = (Activity) mIconView.getContext();
            if (activity != null && !activity.isFinishing()) {
                GlideUtil.loadProfileIcon(photoUrl, mIconView);
                mIconView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showUserDetail(authorUid, authorId);
                    }
                });
            }
        }
    }

    public void setAuthor(String authorName, final String authorUid, final String authorId) {

        // A null or empty name is replaced by a localized placeholder, so the row never shows a
        // blank author.
        if (authorName == null || authorName.isEmpty()) {
            authorName = mView.getResources().getString(R.string.user_info_no_name);
        }


        mAuthorView.setText(authorName);
        mAuthorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showUserDetail(authorUid, authorId);
            }
        });
    }

    /**
     * Only a null URL hides the author audio button; an empty string still shows it.
     */
    public void setAuthorAudio(String authorAudioUrl, String authorAudioName) {

        if (authorAudioUrl == null) {
            mAuthorPlayerFab.setVisibility(View.GONE);
        } else {
            mAuthorPlayerFab.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows a single detail line for the author, preferring the job over the position.
     */
    public void setAuthorDetail(String authorPosition, String authorJob, final String authorUid, final String authorId) {

        // Example: position "Manager", job "Nurse" shows "Nurse"; position "Manager", job empty
        // shows "Manager"; both null or empty shows the no-detail placeholder.
        if ((authorPosition == null || authorPosition.isEmpty())
                && (authorJob == null || authorJob.isEmpty())) {
            authorPosition = mView.getResources().getString(R.string.user_info_no_detail);
        } else if (authorJob != null && !authorJob.isEmpty()) {
            authorPosition = authorJob;
        }

        mAuthorDetailView.setText(authorPosition);
        mAuthorDetailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showUserDetail(authorUid, authorId);
            }
        });
    }

    /**
     * Only a null URL hides the audio section; any other value, empty included, shows it.
     */
    public void setAudio(String audioUrl) {

        if (audioUrl == null) {
            mAudioView.setVisibility(View.GONE);
        } else {
            mAudioView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null URL hides the photo section; otherwise the image is loaded and the section shown.
     */
    public void setPhoto(String photoUrl) {
        if (mPhotoView != null) {
            if (photoUrl == null) {
                mPhotoView.setVisibility(View.GONE);
            } else {

                // If the context is not an Activity or the activity is finishing, nothing is
                // loaded and the section's visibility is not changed.
                if ((mPostPhotoView.getContext() instanceof Activity) || (mPostPhotoView.getContext() instanceof AppCompatActivity)) {

                    Activity activity = (Activity) mPostPhotoView.getContext();
                    if (activity != null && !activity.isFinishing()) {
                        GlideUtil.loadImage(photoUrl, mPostPhotoView, null);
                        mPhotoView.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Null or empty text hides the text section; otherwise the text is shown collapsed and a tap
     * expands or collapses it.
     */
    public void setText(String text) {
        if (text == null || text.isEmpty()) {
            mTextView.setVisibility(View.GONE);
        } else {
            mTextView.setVisibility(View.VISIBLE);
            mPostTextView.setText(text);
            // Resetting the limit here collapses text that an earlier tap had expanded when the
            // holder showed another post.
            mPostTextView.setMaxLines(POST_TEXT_MAX_LINES);
            mPostTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // TextView.getMaxLines exists only from API 16, so older versions cannot tell
                    // the current state and simply stay at the collapsed limit.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        // At the collapsed limit the tap expands to unlimited lines; any other
                        // value collapses back to six.
                        if (mPostTextView.getMaxLines() == POST_TEXT_MAX_LINES) {

                            mPostTextView.setMaxLines(Integer.MAX_VALUE);

                        } else {

                            mPostTextView.setMaxLines(POST_TEXT_MAX_LINES);
                        }
                    } else {
                        mPostTextView.setMaxLines(POST_TEXT_MAX_LINES);
                    }
                }
            });
        }
    }

    /**
     * Opens the user detail screen through the shared LenaliActivity instance; if none exists the
     * tap does nothing.
     */
    private void showUserDetail(String uid, String userId) {
        Context context = mView.getContext();
        if (LenaliActivity.isInstantiated()) {
            LenaliActivity.getInstance().showUserDetail(context, uid, userId);
        }
    }

    public void setTimestamp(String timestamp) {
        mTimestampView.setText(timestamp);
    }

    public void setNumShares(long numShares) {
    }

    /**
     * String concatenation turns the count into decimal text, e.g. 42 becomes "42".
     */
    public void setNumLikes(long numLikes) {
        mNumLikesView.setText("" + numLikes);
    }

    /**
     * Writes the same count into both the text and voice comment labels.
     */
    public void setNumComments(long numComments) {
        mNumCommentsView.setText("" + numComments);
        mNumVoiceCommentsView.setText("" + numComments);
    }

    public void setPostClickListener(PostClickListener listener) {
        mListener = listener;
    }

    /**
     * LIKED shows the filled heart; NOT_LIKED, or null, shows the outline.
     */
    public void setLikeStatus(LikeStatus status, Context c) {
        mLikeIcon.setImageDrawable(ContextCompat.getDrawable(c,
                (status == LikeStatus.LIKED ?
                        R.drawable.ic_favorite_black_48dp : R.drawable.ic_favorite_outline_black_48dp)));
    }

    /**
     * Tints a toolbar's navigation button, action icons, title and subtitle with one colour by
     * walking its direct children.
     */
    public static void colorizeToolbar(Toolbar toolbarView, int toolbarIconsColor) {
        // MULTIPLY scales each drawable pixel by the colour, so white icons take the colour
        // exactly and darker pixels stay darker.
        final PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(toolbarIconsColor, PorterDuff.Mode.MULTIPLY);

        for (int i = 0; i < toolbarView.getChildCount(); i++) {
            final View v = toolbarView.getChildAt(i);

            //Step 1 : Changing the color of back button (or open drawer button).
            if (v instanceof ImageButton) {
                //Action Bar back button
                ((ImageButton) v).getDrawable().setColorFilter(colorFilter);
            }

            // Action icons live one level deeper, inside the ActionMenuView children.
            if (v instanceof ActionMenuView) {
                for (int j = 0; j < ((ActionMenuView) v).getChildCount(); j++) {

                    //Step 2: Changing the color of any ActionMenuViews - icons that
                    //are not back button, nor text, nor overflow menu icon.
                    final View innerView = ((ActionMenuView) v).getChildAt(j);

                    if (innerView instanceof ActionMenuItemView) {
                        int drawablesCount = ((ActionMenuItemView) innerView).getCompoundDrawables().length;
                        for (int k = 0; k < drawablesCount; k++) {
                            if (((ActionMenuItemView) innerView).getCompoundDrawables()[k] != null) {
                                // The loop index is copied into a final local so the posted
                                // Runnable can capture it; the drawable is fetched again when the
                                // Runnable runs.
                                final int index = k;

                                //Set the color filter later, by adding it to the view's message queue
                                innerView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((ActionMenuItemView) innerView).getCompoundDrawables()[index].setColorFilter(colorFilter);
                                    }
                                });
                            }
                        }
                    }
                }
            }

            //Step 3: Changing the color of title and subtitle.
            toolbarView.setTitleTextColor(toolbarIconsColor);
            // Title and subtitle colours are set on each pass of the loop; the last pass decides
            // the result.
            toolbarView.setSubtitleTextColor(toolbarIconsColor);

        }
    }
}

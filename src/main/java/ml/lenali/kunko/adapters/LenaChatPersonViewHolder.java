/*
 * Binds one chat row for a person. It fills the author's name, detail line, icon and timestamp,
 * shows a context area with the message photo, preview text, comment hint and audio player, and
 * wires the row's toolbar menu. Taps on the name, phone or detail line go to playAuthorAudio, and
 * taps on the icon go to showUserDetail, while the context views and toolbar items forward
 * mLenaPerson to mListener. Author clips and the message clip are both attached through
 * setupFilePlayer to the same mLenaPlayer, which stop tears down. When mLenaPerson's uid matches
 * the signed-in user's id, several setters show notebook texts instead of the person's data.
 * setupUI looks up the views the context setters use, so it has to run before them for them to
 * have any effect.
 */
package ml.lenali.kunko.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;

import com.amulyakhare.textdrawable.TextDrawable;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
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
import ml.lenali.kunko.models.LenaChat;
import ml.lenali.kunko.models.LenaMessage;
import ml.lenali.lenaplayer.LenaPlayer;
import ml.lenali.lenaplayer.LenaPlayerFab;
import ml.lenali.lenaplayer.Startable;
import ml.lenali.lenaplayer.StartableListener;

/**
 * Chat variant of LenaPersonViewHolder. It reuses the base author views, listener and player
 * fields, and adds the context area that previews the last message of the chat with this person.
 */
public class LenaChatPersonViewHolder extends LenaPersonViewHolder {
    private final String TAG = "LChatPersonViewHolder";

    /**
     * Unread badge. setupUI hides it, and nothing in this class makes it visible again.
     */
    public AppCompatTextView mUnreadText;
    /**
     * Chat whose timestamp setTimestamp shows. The field is public and is assigned from outside
     * before setTimestamp runs.
     */
    public LenaChat mLenaChat;
    /**
     * Message whose photo, thumbnail, key and audio drive the context setters. The photo click
     * listener reads it at tap time, so if it is reassigned later the tap opens the newer message.
     */
    protected LenaMessage mMessage;
    protected ValueEventListener mMessageListener;
    protected AppCompatTextView mMessageCommentHintText;
    protected View mContextLayout;
    protected AppCompatImageView mMessagePhotoView;
    protected AppCompatTextView mMessageText;
    /**
     * Player layout for the message clip. The three fields below are looked up inside it, and they
     * stay null when the row layout has no such block.
     */
    protected LenaPlayerFab mLenaPhotoPlayerFab;
    protected FloatingActionButton mPhotoPlayerFab;
    protected ProgressBar mPhotoPlayInfiniteProgressBar;
    protected ProgressBar mPhotoPlayProgressBar;


    /**
     * Keeps itemView in mItemView, which setupUI uses to find views and showUserDetail uses to get
     * a Context.
     */
    public LenaChatPersonViewHolder(View itemView) {
        super(itemView);
        mItemView = itemView;
    }

    @Override
    public void setupUI() {
        // The base lookup runs first. The chat-specific views below are then looked up in the same
        // item view.
        super.setupUI();

        // Without an item view no chat field is looked up, so every chat view stays null and the
        // null-guarded setters skip their views.
        if (mItemView != null) {
            mUnreadText = mItemView.findViewById(R.id.unread_messages);
            mContextLayout = mItemView.findViewById(R.id.context_layout);
            mMessagePhotoView = mItemView.findViewById(R.id.message_photo);
            mMessageText = mItemView.findViewById(R.id.message_text);
            mMessageCommentHintText = mItemView.findViewById(R.id.message_comment_hint);
            mLenaPhotoPlayerFab = mItemView.findViewById(R.id.photo_player_fab_layout);
            // The child views are searched inside the player layout rather than the whole row, so
            // a row without that layout leaves all three of them null.
            if (mLenaPhotoPlayerFab != null) {
                mPhotoPlayerFab = mLenaPhotoPlayerFab.findViewById(R.id.play_fab);
                mPhotoPlayInfiniteProgressBar = mLenaPhotoPlayerFab.findViewById(R.id.play_infinite_progress);
                mPhotoPlayProgressBar = mLenaPhotoPlayerFab.findViewById(R.id.play_progress);
            }

            // The badge starts hidden on every setup, so a reused holder does not show a stale
            // count.
            if (mUnreadText != null) {
                mUnreadText.setVisibility(View.GONE);
            }

            // The context area is always shown, and a tap on it opens the chat with a null uid and
            // null extra. The toolbar's chat item passes the person's uid instead.
            if (mContextLayout != null) {
                mContextLayout.setVisibility(View.VISIBLE);
                mContextLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mListener != null && mLenaPerson != null) {
                            // Il widget del messaggio gestisce la visualizzazione della chat.
                            mListener.onMessageAuthorChat(mLenaPerson, null, null);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void setupToolbar(Toolbar toolbar) {
        // With no toolbar there is nothing to wire, so neither the listener nor the menu is
        // touched.
        if (toolbar == null) {
            return;
        }

        // The listener is attached to the toolbar itself, so it stays in place when the menu is
        // cleared and inflated again below. It reads mListener and mLenaPerson at tap time.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Every handled id returns true to consume the tap. action_done and action_search
                // are consumed with no action, and unknown ids return false so the event can go on
                // to other handlers.
                switch (menuItem.getItemId()) {
                    case R.id.action_done:
                        return true;

                    // Voice, delete, chat and call all forward the person and their uid. Each one
                    // does nothing if the listener or the person is missing.
                    case R.id.action_voice:
                        if (mListener != null && mLenaPerson != null) {
                            // Il widget del messaggio gestisce la visualizzazione della chat.
                            mListener.onMessageAuthorAudioChat(mLenaPerson, mLenaPerson.getUid(), null);
                        }
                        return true;

                    case R.id.action_delete:
                        if (mListener != null && mLenaPerson != null) {
                            mListener.onMessageDelete(mLenaPerson, mLenaPerson.getUid(), null);
                        }
                        return true;

                    case R.id.action_chat:
                        if (mListener != null && mLenaPerson != null) {
                            mListener.onMessageAuthorChat(mLenaPerson, mLenaPerson.getUid(), null);
                        }
                        return true;

                    case R.id.action_call:
                        if (mListener != null && mLenaPerson != null) {
                            mListener.onMessageAuthorCall(mLenaPerson, mLenaPerson.getUid(), null);
                        }
                        return true;

                    case R.id.action_search:
                        return true;

                    default:
                        return false;
                }
            }
        });

        // The menu is cleared before it is inflated, so calling this method again on a reused row
        // does not stack duplicate items.
        if (toolbar.getMenu() != null) {
            toolbar.getMenu().clear();
            toolbar.inflateMenu(R.menu.menu_message_toolbar);

            // Cancellazione del messaggio.
            if (mLenaPerson != null && mLenaPerson.getUid() != null && mLenaPerson.getUid().equalsIgnoreCase(FirebaseUtil.getCurrentUserId())) {
                // Reached only when the row's person is the signed-in user (case-insensitive uid
                // match). Here delete becomes visible and the chat item is titled as the notebook.
                if (toolbar.getMenu().findItem(R.id.action_delete) != null) {
                    toolbar.getMenu().findItem(R.id.action_delete).setVisible(true);
                }
                if (toolbar.getMenu().findItem(R.id.action_chat) != null) {
                    toolbar.getMenu().findItem(R.id.action_chat).setTitle(R.string.notebook);
                }
            } else {
                // For anyone else, or when the person or uid is missing, delete is hidden and the
                // chat item keeps the generic chat label.
                if (toolbar.getMenu().findItem(R.id.action_delete) != null) {
                    toolbar.getMenu().findItem(R.id.action_delete).setVisible(false);
                }
                if (toolbar.getMenu().findItem(R.id.action_chat) != null) {
                    toolbar.getMenu().findItem(R.id.action_chat).setTitle(R.string.content_description_chat);
                }
            }
        }
    }

    @Override
    public void setIcon(String photoUrl) {
        // Without an icon view there is nothing to load into, and no click listener is set.
        if (mIconView == null) {
            return;
        }

        // When the author name is visible and not empty, a TextDrawable built from that text is
        // passed to Glide as the placeholder for the profile photo.
        if (mAuthorText != null && mAuthorText.getVisibility() == View.VISIBLE && !mAuthorText.getText().toString().isEmpty()) {
            TextDrawable textDrawable = LenaliUtils.setImageFromName(mAuthorText.getText().toString(), mIconView);

            // Mette l'immagine con il nome dell'autore.
            if (mIconView.getContext() instanceof Activity || mIconView.getContext() instanceof AppCompatActivity) {
                // E' nella vista.
                Activity activity = (Activity) mIconView.getContext();
                // With an Activity context, the load starts only while the Activity is not
                // finishing and a url exists. A null url starts no Glide load on this path.
                if (activity != null && !activity.isFinishing() && photoUrl != null) {
                    // Carico la foto con il drawable del nome come segnaposto.
                    GlideUtil.loadProfileIcon(photoUrl, mIconView, textDrawable);
                }
            } else {
                // A context that is not an Activity gets a plain load with no placeholder and no
                // null check on the url.
                GlideUtil.loadProfileIcon(photoUrl, mIconView);
            }
        } else if (photoUrl != null) {
            // No usable name but a photo url: the photo is loaded without a placeholder, with the
            // same finishing-Activity check.
            if (mIconView.getContext() instanceof Activity || mIconView.getContext() instanceof AppCompatActivity) {
                // E' nella vista.
                Activity activity = (Activity) mIconView.getContext();
                if (activity != null && !activity.isFinishing()) {
                    GlideUtil.loadProfileIcon(photoUrl, mIconView);
                }
            } else {
                GlideUtil.loadProfileIcon(photoUrl, mIconView);
            }
        } else {
            // Mette l'immagine predefinita quando non c'è né il nome dell'autore né la foto.
            mIconView.setImageResource(R.drawable.unknown_small);
        }

        // The click listener is set on every path, including the default image. It opens the
        // detail only when the person and their uid are known.
        mIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mLenaPerson != null && mLenaPerson.getUid() != null) {
                    showUserDetail(mLenaPerson.getUid(), mLenaPerson.getId());
                }
            }
        });
    }

    @Override
    public boolean setAuthorPhone(String phone) {
        // Returns true only when a number is shown. Tapping the number plays the author's audio;
        // it does not dial.
        if (mAuthorPhoneText != null) {
            if (phone != null && !phone.isEmpty()) {
                mAuthorPhoneText.setVisibility(View.VISIBLE);
                mAuthorPhoneText.setText(phone);
                mAuthorPhoneText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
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
     * Applica il nome nella visualizzazione del messaggio.
     * Se clicco sul nome viene riprodotto l'audio (se presente).
     *
     * @param name Nome dell'utente autore del messaggio.
     **/
    @Override
    public boolean setAuthorName(String name) {
        // Returns true when the name view shows text. For the signed-in user's own row the name
        // argument is ignored: the notebook title and subtitle are shown, and no click listener is
        // added on this path.
        if (mAuthorText != null) {
            // Applico il testo per l'utente Taccuino (Lena).
            if (mLenaPerson != null && mLenaPerson.getUid() != null && FirebaseUtil.getCurrentUserId() != null &&
                    mLenaPerson.getUid().equalsIgnoreCase(FirebaseUtil.getCurrentUserId())) {
                // Taccuino.
                mAuthorText.setText(ResourceUtils.getString(R.string.notebook));
                mAuthorText.setVisibility(View.VISIBLE);

                // Applico il sottotitolo per l'utente Taccuino (Lena).
                mAuthorDetailText.setText(ResourceUtils.getString(R.string.notebook_detail));

                // On the own row the author toolbar menu is emptied and the audio icon hidden, so
                // no author actions or clips are offered there.
                if (mAuthorToolbar != null) {
                    mAuthorToolbar.getMenu().clear();
                }

                if (mAuthorAudioIcon != null) {
                    mAuthorAudioIcon.setVisibility(View.GONE);
                }

                return true;
            }

            // A null or empty name hides the view and returns false, so callers can tell whether
            // anything was shown.
            if (name != null && !name.isEmpty()) {
                mAuthorText.setVisibility(View.VISIBLE);
                mAuthorText.setText(name);
                mAuthorText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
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

    @Override
    public boolean setHighlightedAuthorName(SpannableString name) {
        // Same display and click rules as setAuthorName, but it keeps the spans of the
        // SpannableString and has no notebook branch.
        if (mAuthorText != null) {
            if (name != null && !name.toString().isEmpty()) {
                mAuthorText.setVisibility(View.VISIBLE);
                mAuthorText.setText(name);
                mAuthorText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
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
     * Applica al sottotitolo la città e/o la professione.
     * */
    @Override
    public boolean setAuthorDetail(String city, String profession) {
        // Returns true when the detail line is shown. For the own row, notebook_detail replaces
        // city and profession, and the author toolbar and audio icon are cleared as in
        // setAuthorName.
        if (mAuthorDetailText != null) {
            // Applico il testo per l'utente Taccuino (Lena).
            if (mLenaPerson != null && mLenaPerson.getUid() != null && FirebaseUtil.getCurrentUserId() != null &&
                    mLenaPerson.getUid().equalsIgnoreCase(FirebaseUtil.getCurrentUserId())) {
                // Taccuino.
                mAuthorDetailText.setText(ResourceUtils.getString(R.string.notebook_detail));
                mAuthorDetailText.setVisibility(View.VISIBLE);

                if (mAuthorToolbar != null) {
                    mAuthorToolbar.getMenu().clear();
                }

                if (mAuthorAudioIcon != null) {
                    mAuthorAudioIcon.setVisibility(View.GONE);
                }

                return true;
            }

            // Null and empty count the same for both arguments. When both are missing the line is
            // hidden and the method returns false.
            if ((city == null || city.isEmpty()) && (profession == null || profession.isEmpty())) {
                mAuthorDetailText.setVisibility(View.GONE);
            } else {
                // Joins the two values with the profession first. For example, "Teacher" and
                // "Rome" give "Teacher, Rome", an empty profession with "Rome" gives "Rome", and
                // "Teacher" with an empty city gives "Teacher".
                if (profession == null || profession.isEmpty()) {
                    profession = city;
                } else if (city != null && !city.isEmpty()) {
                    profession = profession + ", " + city;
                }

                mAuthorDetailText.setText(profession);
                // Like the name and phone, tapping the detail line plays the author's audio.
                mAuthorDetailText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mLenaPerson != null) {
                            playAuthorAudio();
                        }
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
     * Audio con il nome dell'utente.
     */
    @Override
    protected void playAuthorAudio() {
        // With no person, or none of the three clip urls, the audio icon and the author player are
        // hidden and nothing plays.
        if (mLenaPerson == null || (mLenaPerson.getNameAudioUrl() == null && mLenaPerson.getProfessionAudioUrl() == null && mLenaPerson.getCityAudioUrl() == null )) {
            hideAuthorAudioIcon();
            if (mLenaAuthorPlayerFab != null) {
                mLenaAuthorPlayerFab.setVisibility(View.GONE);
            }
            return;
        }

        // Both progress bars are reset before setup. The success branches below show them again
        // when setupFilePlayer accepts the url.
        mAuthorPlayProgressBar.setVisibility(View.GONE);
        mAuthorPlayInfiniteProgressBar.setVisibility(View.GONE);

        // Listener che setta la visibilità del player.
        StartableListener startableListener = new StartableListener() {
            // Keeps the player and the icon mutually exclusive. While setup or playback runs the
            // player is shown and the icon hidden, after a failure, completion, stop or teardown
            // the player hides and the icon returns, and pause changes neither.
            @Override
            public void onSetupStarted(Startable startable, Object tag) {
                if (mLenaAuthorPlayerFab != null) {
                    mLenaAuthorPlayerFab.setVisibility(View.VISIBLE);
                }
                hideAuthorAudioIcon();
            }

            @Override
            public void onSetupCompleted(Startable startable, Object tag, int duration) {
                if (mLenaAuthorPlayerFab != null) {
                    mLenaAuthorPlayerFab.setVisibility(View.VISIBLE);
                }
                hideAuthorAudioIcon();
            }

            @Override
            public void onSetupFailed(Startable startable, Object tag, String messageError) {
                // A snackbar appears only when the listener is a BaseCompatActivity. Any error
                // text other than the error_play_audio string is replaced by that string, so the
                // user always sees the same message.
                if (messageError != null && mListener instanceof BaseCompatActivity) {
                    if (messageError.equalsIgnoreCase(ResourceUtils.getString(R.string.error_play_audio))) {
                        ((BaseCompatActivity) mListener).showSnackErrorMessage(messageError);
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
            public void onStart(Startable startable, Object tag) {
                if (mLenaAuthorPlayerFab != null) {
                    mLenaAuthorPlayerFab.setVisibility(View.VISIBLE);
                }
                hideAuthorAudioIcon();
            }

            @Override
            public void onStartFailed(Startable startable, Object tag, String messageError) {
                if (mLenaAuthorPlayerFab != null) {
                    mLenaAuthorPlayerFab.setVisibility(View.GONE);
                }
                showAuthorAudioIcon();
            }

            @Override
            public void onStartCompleted(Startable startable, Object tag) {
                if (mLenaAuthorPlayerFab != null) {
                    mLenaAuthorPlayerFab.setVisibility(View.GONE);
                }
                showAuthorAudioIcon();
            }

            @Override
            public void onStop(Startable startable, Object tag) {
                if (mLenaAuthorPlayerFab != null) {
                    mLenaAuthorPlayerFab.setVisibility(View.GONE);
                }
                showAuthorAudioIcon();
            }

            @Override
            public void onPause(Startable startable, Object tag) {
            }

            @Override
            public void onTeardown(Startable startable, Object tag) {
                if (mLenaAuthorPlayerFab != null) {
                    mLenaAuthorPlayerFab.setVisibility(View.GONE);
                }
                showAuthorAudioIcon();
            }
        };

        // Mi ascolto il nome dell'utente.
        if (mLenaPerson.getNameAudioUrl() != null) {
            // Only one clip plays per tap, in priority order name, profession, city. For example,
            // a person with profession and city clips but no name clip hears the profession clip.
            if (setupFilePlayer(mLenaPlayer, mLenaAuthorPlayerFab, mAuthorPlayerFab, mAuthorPlayInfiniteProgressBar, mAuthorPlayProgressBar, mLenaPerson.getNameAudioUrl(), startableListener, null, null, null)) {
                // Once the url is accepted, the player and its progress bars are shown and the
                // icon hidden. performClick then starts playback at once instead of waiting for a
                // second tap.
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
                // If setupFilePlayer rejects the url (missing views, or neither an existing file
                // nor https), every player view is hidden. The icon is left as it was.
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
            // Mi ascolto la professione dell'utente.
            if (setupFilePlayer(mLenaPlayer, mLenaAuthorPlayerFab, mAuthorPlayerFab, mAuthorPlayInfiniteProgressBar, mAuthorPlayProgressBar, mLenaPerson.getProfessionAudioUrl(), startableListener, null, null, null)) {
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
            // Mi ascolto la città di residenza dell'utente.
            if (setupFilePlayer(mLenaPlayer, mLenaAuthorPlayerFab, mAuthorPlayerFab, mAuthorPlayInfiniteProgressBar, mAuthorPlayProgressBar, mLenaPerson.getCityAudioUrl(), startableListener, null, null, null)) {
                // The guard above ensures the city url is non-null here, since both the name and
                // profession urls were null.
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

    @Override
    public boolean setAuthorAudio(String nameAudio, String professionAudio, String cityAudio) {
        // Argument order is name, profession, city. When any clip exists only the audio icon is
        // shown. The player fab stays hidden until playAuthorAudio sets one up. Returns whether
        // any clip exists.
        if (nameAudio == null && professionAudio == null && cityAudio == null) {
            hideAuthorAudioIcon();
            if (mLenaAuthorPlayerFab != null) {
                mLenaAuthorPlayerFab.setVisibility(View.GONE);
            }
            return false;
        }

        // The icon only signals that a clip exists. A later tap on the name, phone or detail line
        // runs playAuthorAudio, which sets up the player.
        showAuthorAudioIcon();
        if (mLenaAuthorPlayerFab != null) {
            mLenaAuthorPlayerFab.setVisibility(View.GONE);
        }
        return true;
    }

    @Override
    public void enableAuthorAudio() {
    }

    /**
     * The bar and its separator are toggled together, so no separator line is left without its
     * bar.
     */
    @Override
    public void hideSocialBar() {
        if (mSocialBar != null) {
            mSocialBar.setVisibility(View.GONE);
        }
        if (mSocialBarSeparator != null) {
            mSocialBarSeparator.setVisibility(View.GONE);
        }
    }

    @Override
    public void showSocialBar() {
        if (mSocialBar != null) {
            mSocialBar.setVisibility(View.VISIBLE);
        }
        if (mSocialBarSeparator != null) {
            mSocialBarSeparator.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideAuthorAudioIcon() {
        if (mAuthorAudioIcon != null) {
            mAuthorAudioIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public void showAuthorAudioIcon() {
        if (mAuthorAudioIcon != null) {
            mAuthorAudioIcon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void showUserDetail(String uid, String personKey) {
        // Delegates to the LenaliActivity instance with the row's Context. If that instance does
        // not exist, the tap does nothing.
        if (mItemView != null) {
            Context context = mItemView.getContext();

            if (LenaliActivity.isInstantiated()) {
                LenaliActivity.getInstance().showUserDetail(context, uid, personKey);
            }
        }
    }

    @Override
    public void showProfilePhoto() {
        // Without a person or a photo url there is nothing to enlarge.
        if (mLenaPerson == null || mLenaPerson.getPhotoUrl() == null) {
            return;
        }

        // If the app has not launched or LenaliActivity has no instance, LenaliActivity is started
        // in a new task from the application context with the move_to_back_requested extra. The
        // full-screen view below opens only if the instance exists at that point.
        if (!ActivityLifecycle.getInstance().isLaunched() || !LenaliActivity.isInstantiated()) {
            Intent intent = new Intent(LenaliApplication.getInstance().getApplicationContext(), LenaliActivity.class);
            intent.putExtra("request_parent", "move_to_back_requested");
            LenaliApplication.getInstance().getApplicationContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }

        if (LenaliActivity.isInstantiated()) {
            // The full-screen screen gets the person's uid as context_key and the photo url to
            // show.
            Intent myIntent = new Intent(new Intent(LenaliActivity.getInstance(), MyFullScreenActivity.class));
            myIntent.putExtra("context_key", mLenaPerson.getUid());
            myIntent.putExtra("image_url", mLenaPerson.getPhotoUrl());
            LenaliActivity.getInstance().startActivity(myIntent);
        }
    }

    public void setTimestamp() {
        // With no chat or no timestamp the text is blanked, but its visibility is not changed.
        if (mLenaChat == null || mLenaChat.getTimestamp() == null) {
            if (mTimestampText != null) {
                mTimestampText.setText("");
            }
            return;
        }

        if (mTimestampText != null) {
            // getTimestamp is cast to Long, so it must hold a Long at run time; any other type
            // throws ClassCastException here.
            String date = LenaliUtils.timestampToHumanDate(mTimestampText.getContext(), (Long) mLenaChat.getTimestamp());
            mTimestampText.setText(date);
            mTimestampText.setVisibility(View.VISIBLE);
        }
    }

    public void setContextIcon(String photoUrl) {
        // The context area is made visible even when no photo ends up shown.
        if (mContextLayout != null) {
            mContextLayout.setVisibility(View.VISIBLE);
        }

        if (photoUrl != null && mMessagePhotoView != null) {
            boolean canShow = true;
            // canShow becomes false only when the context is an Activity that is finishing. A
            // context that is not an Activity always allows the load.
            if (mMessagePhotoView.getContext() instanceof Activity || mMessagePhotoView.getContext() instanceof AppCompatActivity) {
                // E' nella vista.
                Activity activity = (Activity) mMessagePhotoView.getContext();
                canShow = activity != null && !activity.isFinishing();
            }

            if (canShow) {
                GlideUtil.loadProfileIcon(photoUrl, mMessagePhotoView);
                mMessagePhotoView.setVisibility(View.VISIBLE);
                // The tap opens the photo of mMessage, not the photoUrl argument, with the message
                // key as context_key. It uses the same launch-then-open sequence as
                // showProfilePhoto.
                mMessagePhotoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mMessage == null || mMessage.getPhotoUrl() == null) {
                            return;
                        }

                        if (!ActivityLifecycle.getInstance().isLaunched() || !LenaliActivity.isInstantiated()) {
                            Intent intent = new Intent(LenaliApplication.getInstance().getApplicationContext(), LenaliActivity.class);
                            intent.putExtra("request_parent", "move_to_back_requested");
                            LenaliApplication.getInstance().getApplicationContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        }

                        if (LenaliActivity.isInstantiated()) {
                            Intent myIntent = new Intent(new Intent(LenaliActivity.getInstance(), MyFullScreenActivity.class));
                            myIntent.putExtra("context_key", mMessage.getKey());
                            myIntent.putExtra("image_url", mMessage.getPhotoUrl());
                            LenaliActivity.getInstance().startActivity(myIntent);
                        }
                    }
                });
                // Returning here keeps the photo visible. The hide step below runs only when the
                // url or view is missing or the Activity is finishing.
                return;
            }
        }

        if (mMessagePhotoView != null) {
            // Evito di visualizzare l'icona.
            mMessagePhotoView.setVisibility(View.GONE);
        }
    }

    public void setContextName(String contextName) {
        if (mContextLayout != null) {
            mContextLayout.setVisibility(View.VISIBLE);
        }

        if (mMessageText != null) {
            // Without a message the preview text is blanked, whatever contextName holds.
            if (mMessage == null) {
                mMessageText.setText("");
            } else {
                // A non-empty contextName wins. Otherwise a thumbnail picks a photo hint (the
                // voice variant if there is also audio), audio alone picks the voice hint, and
                // with neither the text is left unchanged.
                if (contextName != null && !contextName.isEmpty()) {
                    mMessageText.setText(contextName);
                } else {
                    if (mMessage.getThumbnailUrl() != null) {
                        // Messaggio di tipo photo_mode.
                        if (mMessage.getAudioUrl() != null) {
                            mMessageText.setText(R.string.context_photo_voice_hint);
                        } else {
                            mMessageText.setText(R.string.context_photo_hint);
                        }
                    } else if (mMessage.getAudioUrl() != null) {
                        // Messaggio di tipo voice_mode.
                        mMessageText.setText(R.string.context_voice_hint);
                    }
                }
            }

            // The preview is made visible on every path, and a tap on it opens the chat with no
            // uid, like the context area.
            mMessageText.setVisibility(View.VISIBLE);
            mMessageText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mListener != null && mLenaPerson != null) {
                        // Il widget del messaggio gestisce la visualizzazione della chat.
                        mListener.onMessageAuthorChat(mLenaPerson, null, null);
                    }
                }
            });
        }
    }

    public void setContextCommentHint(String uidHasCommented) {
        if (mContextLayout != null) {
            mContextLayout.setVisibility(View.VISIBLE);
        }

        if (mMessageCommentHintText != null) {
            // Shows a fixed hint string whatever the argument holds. A tap on it opens the chat
            // like the other context views.
            mMessageCommentHintText.setText(R.string.context_last_message_hint);
            mMessageCommentHintText.setVisibility(View.VISIBLE);
            mMessageCommentHintText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mListener != null && mLenaPerson != null) {
                        // Il widget del messaggio gestisce la visualizzazione della chat.
                        mListener.onMessageAuthorChat(mLenaPerson, null, null);
                    }
                }
            });
        }
    }

    /**
     * Prepara il player per l'audio del messaggio; se manca, nasconde il player.
     */
    public void setContextAudio(String audioUrl) {
        // Both the argument and mMessage must have audio. The argument only gates the setup; the
        // url actually played is mMessage.getAudioUrl().
        if (audioUrl == null || mMessage == null || mMessage.getAudioUrl() == null) {
            if (mLenaPhotoPlayerFab != null) {
                mLenaPhotoPlayerFab.setVisibility(View.GONE);
            }
            return;
        }

        // The progress bars are reset before setup, as in playAuthorAudio.
        mPhotoPlayProgressBar.setVisibility(View.GONE);
        mPhotoPlayInfiniteProgressBar.setVisibility(View.GONE);

        // Listener che segnala gli errori di riproduzione.
        StartableListener startableListener = new StartableListener() {
            // Only a setup failure has an effect, a snackbar with the same message rules as for
            // author audio. No other event changes the visibility of the message player.
            @Override
            public void onSetupStarted(Startable startable, Object tag) {
            }

            @Override
            public void onSetupCompleted(Startable startable, Object tag, int duration) {
            }

            @Override
            public void onSetupFailed(Startable startable, Object tag, String messageError) {
                if (messageError != null && mListener instanceof BaseCompatActivity) {
                    if (messageError.equalsIgnoreCase(ResourceUtils.getString(R.string.error_play_audio))) {
                        ((BaseCompatActivity) mListener).showSnackErrorMessage(messageError);
                    } else {
                        ((BaseCompatActivity) mListener).showSnackErrorMessage(ResourceUtils.getString(R.string.error_play_audio));
                    }
                }
            }

            @Override
            public void onStart(Startable startable, Object tag) {
            }

            @Override
            public void onStartFailed(Startable startable, Object tag, String messageError) {
            }

            @Override
            public void onStartCompleted(Startable startable, Object tag) {
            }

            @Override
            public void onStop(Startable startable, Object tag) {
            }

            @Override
            public void onPause(Startable startable, Object tag) {
            }

            @Override
            public void onTeardown(Startable startable, Object tag) {
            }
        };

        if (mMessage.getAudioUrl() != null) {
            // Unlike author audio there is no performClick, so the message clip waits for the user
            // to tap the player.
            if (setupFilePlayer(mLenaPlayer, mLenaPhotoPlayerFab, mPhotoPlayerFab, mPhotoPlayInfiniteProgressBar, mPhotoPlayProgressBar, mMessage.getAudioUrl(), startableListener, null, null, null)) {
                if (mLenaPhotoPlayerFab != null) {
                    mLenaPhotoPlayerFab.setVisibility(View.VISIBLE);
                }
                if (mPhotoPlayerFab != null) {
                    mPhotoPlayerFab.setVisibility(View.VISIBLE);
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
                // A rejected url hides the whole message player, but the context area stays as it
                // was.
                if (mLenaPhotoPlayerFab != null) {
                    mLenaPhotoPlayerFab.setVisibility(View.GONE);
                }
                if (mPhotoPlayerFab != null) {
                    mPhotoPlayerFab.setVisibility(View.GONE);
                }
                if (mPhotoPlayInfiniteProgressBar != null) {
                    mPhotoPlayInfiniteProgressBar.setVisibility(View.GONE);
                }
                if (mPhotoPlayProgressBar != null) {
                    mPhotoPlayProgressBar.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void setMessageClickListener(LenaPersonViewHolder.MessageClickListener listener) {
        // Every click listener in this class reads mListener at tap time, so setting it after
        // binding still affects the listeners already attached.
        mListener = listener;
    }

    /**
     * Connessione del file audio al player che lo riceverà ed utilizzerà.
     * Disegno il player.
     * */
    @Override
    protected boolean setupFilePlayer(LenaPlayer lenaPlayer, LenaPlayerFab lenaPlayerFab, FloatingActionButton playerFab, ProgressBar infiniteProgressBar, ProgressBar progressBar, String audioUrl, StartableListener startableListener, AppCompatTextView firstText, AppCompatTextView secondText, VideoView videoView) {
        // All four player views are required. If any is missing, nothing is wired and callers hide
        // the player.
        if (playerFab == null || lenaPlayerFab == null || infiniteProgressBar == null || progressBar == null) {
            return false;
        }

        if (audioUrl == null) {
            return false;
        } else if (!LenaliUtils.fileExists(audioUrl)) {
            if (!audioUrl.startsWith("https://")) {
                return false;
            }
        }

        // Applica l'icona al FloatingActionButton.
        lenaPlayerFab.initUI(playerFab, infiniteProgressBar, progressBar);
        // Logica per la riproduzione del file audio nel FloatingActionButton.
        lenaPlayerFab.setupClick(audioUrl, true, firstText, secondText, startableListener, videoView);
        // Collegamento dell'audio al player.
        lenaPlayerFab.setLenaPlayer(lenaPlayer);
        // By this point the fab has its views, the click logic for the url and the player, in that
        // order. true tells callers they may show it. Every call in this class passes null for
        // both texts and the video view.
        return true;
    }


    @Override
    public void stop() {
        // Tears down the one mLenaPlayer that both the author clips and the message clip are
        // attached to, so it ends whichever of them is playing.
        if (mLenaPlayer != null) {
            mLenaPlayer.teardown();
        }
    }

}

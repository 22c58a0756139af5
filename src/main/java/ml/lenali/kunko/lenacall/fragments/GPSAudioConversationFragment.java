/*
 * Builds the audio-call screen on top of GPSBaseConversationFragment: a white outgoing screen and
 * toolbar, the caller's name and avatar, and a speaker toggle. The caller's profile is read once
 * from the Firebase people node under mUserUid. Between onStart and onStop the fragment is
 * registered with conversationFragmentCallbackListener, which lets headset and speaker changes
 * reach enableDynamicToggle. The headsetPlugged flag is shared between enableDynamicToggle and
 * actionButtonsEnabled. The toggle starts hidden and disabled until action buttons are enabled.
 */
package ml.lenali.kunko.lenacall.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;

import com.amulyakhare.textdrawable.TextDrawable;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import ml.lenali.kunko.FirebaseUtil;
import ml.lenali.kunko.GlideUtil;
import ml.lenali.kunko.LenaliUtils;
import ml.lenali.kunko.R;
import ml.lenali.kunko.core.utils.ResourceUtils;
import ml.lenali.kunko.core.utils.UiUtils;
import ml.lenali.kunko.lenacall.activities.GPSCallActivity;
import ml.lenali.kunko.models.LenaPerson;

public class GPSAudioConversationFragment extends GPSBaseConversationFragment implements GPSCallActivity.OnChangeDynamicToggle {
    private static final String TAG = "GPSConversationFragment";

    private ToggleButton audioSwitchToggleButton;

    private TextView otherOpponentsTextView;
    private TextView firstOpponentNameTextView;

    private TextView alsoOnCallText;

    /**
     * Written by enableDynamicToggle and read by actionButtonsEnabled; while true, enabling the
     * action buttons leaves the toggle's enabled state unchanged.
     */
    private boolean headsetPlugged;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the removal in onStop so toggle updates arrive only while the fragment is
        // started.
        conversationFragmentCallbackListener.addOnChangeDynamicToggle(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void configureOutgoingScreen() {
        outgoingOpponentsRelativeLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
        allOpponentsTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_color_outgoing_opponents_names_audio_call));
        ringingTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_color_call_type));
    }

    @Override
    protected void configureToolbar() {
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
        toolbar.setTitleTextColor(ContextCompat.getColor(getActivity(), R.color.toolbar_title_color));
        toolbar.setSubtitleTextColor(ContextCompat.getColor(getActivity(), R.color.toolbar_subtitle_color));
    }

    @Override
    protected void initViews(View view) {
        super.initViews(view);
        // Fills the inherited timer field with the audio-call chronometer from this layout.
        timerChronometer = (Chronometer) view.findViewById(R.id.chronometer_timer_audio_call);
        alsoOnCallText = (TextView) view.findViewById(R.id.text_also_on_call);
        setVisibilityAlsoOnCallTextView();

        firstOpponentNameTextView = (TextView) view.findViewById(R.id.text_caller_name);

        // Without a uid no profile is fetched and the avatar just gets a random color circle.
        if(mUserUid != null) {
            ValueEventListener simpleListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()) {
                        mLenaPerson = dataSnapshot.getValue(LenaPerson.class);
                        if(mLenaPerson != null) {
                            // Name takes precedence, then the username prefixed with "+", e.g.
                            // "alice" shows "+alice". Otherwise the caller view gets a placeholder
                            // string, and allOpponentsTextView is left unchanged.
                            if (mLenaPerson.getName() != null && !mLenaPerson.getName().isEmpty()) {
                                firstOpponentNameTextView.setText(mLenaPerson.getName());
                                allOpponentsTextView.setText(mLenaPerson.getName());
                            } else {
                                if (mLenaPerson.getUsername() != null) {
                                    String username = "+" + mLenaPerson.getUsername();
                                    firstOpponentNameTextView.setText(username);
                                    allOpponentsTextView.setText(username);
                                } else {
                                    firstOpponentNameTextView.setText(R.string.user_info_no_name);
                                }
                            }

                            // Both avatar views must exist, but only the in-call avatar is filled.
                            // Its fallback is a letter drawable when a name exists and the
                            // unknown_small drawable otherwise, either passed with the thumbnail
                            // URL when one is present.
                            if (outgoingFirstAvatarImageView != null && inCallFirstAvatarImageView != null) {
                                TextDrawable textDrawable = null;
                                if (mLenaPerson.getName() != null && !mLenaPerson.getName().isEmpty()) {
                                    textDrawable = LenaliUtils.setImageFromName(mLenaPerson.getName(), inCallFirstAvatarImageView);
                                    if (mLenaPerson.getThumbnailUrl() != null) {
                                        GlideUtil.loadProfileIcon(mLenaPerson.getThumbnailUrl(), inCallFirstAvatarImageView, textDrawable);
                                    }
                                } else if (mLenaPerson.getThumbnailUrl() != null) {
                                    GlideUtil.loadProfileIcon(mLenaPerson.getThumbnailUrl(), inCallFirstAvatarImageView, ResourceUtils.getDrawable(R.drawable.unknown_small));
                                } else {
                                    inCallFirstAvatarImageView.setImageResource(R.drawable.unknown_small);
                                }
                            }
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            };

            // A single-value listener reads the profile once, so later profile edits do not update
            // this call screen.
            DatabaseReference ref = FirebaseUtil.getPeopleRef().child(mUserUid);
            ref.addListenerForSingleValueEvent(simpleListener);
        } else {
            inCallFirstAvatarImageView.setBackgroundDrawable(UiUtils.getRandomColorCircleDrawable());
        }

        otherOpponentsTextView = (TextView) view.findViewById(R.id.text_other_inc_users);
        // getOtherOpponentsNames returns an empty string, so this text stays blank.
        otherOpponentsTextView.setText(getOtherOpponentsNames());

        audioSwitchToggleButton = (ToggleButton) view.findViewById(R.id.toggle_speaker);
        audioSwitchToggleButton.setVisibility(View.GONE);
        // headsetPlugged starts false, so this call leaves the speaker toggle disabled,
        // deactivated and hidden until the base enables the action buttons.
        actionButtonsEnabled(false);
    }

    private void setVisibilityAlsoOnCallTextView() {
        alsoOnCallText.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onStop() {
        super.onStop();
        conversationFragmentCallbackListener.removeOnChangeDynamicToggle(this);
    }

    @Override
    protected void initButtonsListener() {
        super.initButtonsListener();
        audioSwitchToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click only forwards to the listener; the toggle's checked state is then
                // driven by enableDynamicToggle.
                conversationFragmentCallbackListener.onSwitchAudio();
            }
        });
    }

    /**
     * The flag enables when true. Visibility and activation always follow it, but enabling is
     * skipped while a headset is plugged. Example: with a headset in and true, the toggle shows
     * and is activated but stays disabled as enableDynamicToggle last set it.
     */
    @Override
    protected void actionButtonsEnabled(boolean inability) {
        super.actionButtonsEnabled(inability);
        if (!headsetPlugged) {
            audioSwitchToggleButton.setEnabled(inability);
        }
        audioSwitchToggleButton.setActivated(inability);
        audioSwitchToggleButton.setVisibility(inability ? View.VISIBLE : View.GONE);
    }

    @Override
    public void enableDynamicToggle(boolean headsetPluggedIn, boolean isOnSpeaker) {
        this.headsetPlugged = headsetPluggedIn;
        if (isStarted) {
            audioSwitchToggleButton.setEnabled(!headsetPluggedIn);
            if (headsetPluggedIn) {
                audioSwitchToggleButton.setChecked(true);
            } else if (isOnSpeaker) {
                audioSwitchToggleButton.setChecked(true);
            } else {
                audioSwitchToggleButton.setChecked(false);
            }
        }
    }

    private String getOtherOpponentsNames() {
        return "";
    }

    @Override
    protected void configureActionBar() {
    }

    @Override
    int getFragmentLayout() {
        // Audio calls use the shared GPS conversation layout.
        return R.layout.fragment_gps_conversation;
    }
}

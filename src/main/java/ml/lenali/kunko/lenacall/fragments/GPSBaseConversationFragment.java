/*
 * Provides the shared screen for a call conversation. The factory stores the call direction and
 * the other party's ids in the arguments; onCreateView then reads them, inflates the subclass
 * layout, binds views and button listeners, and fills the outgoing screen. That screen shows the
 * other party's name, avatar and name audio, loaded once from the people reference in Firebase.
 * The hosting activity must implement GPSConversationFragmentCallbackListener, and the fragment
 * registers with it in onCreate for call-state callbacks and unregisters in onDestroy.
 * onCallStarted hides the outgoing screen, starts the duration timer and shows the mic toggle,
 * while onCallStopped stops the timer and hides the toggle again.
 */
package ml.lenali.kunko.lenacall.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.amulyakhare.textdrawable.TextDrawable;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.Map;

import ml.lenali.kunko.FirebaseUtil;
import ml.lenali.kunko.GlideUtil;
import ml.lenali.kunko.LenaliUtils;
import ml.lenali.kunko.R;
import ml.lenali.kunko.core.utils.ResourceUtils;
import ml.lenali.kunko.core.utils.UiUtils;
import ml.lenali.kunko.lenacall.activities.GPSCallActivity;
import ml.lenali.kunko.models.LenaPerson;
import ml.lenali.kunko.user.LenaliUserPreference;

/**
 * Abstract base: subclasses supply getFragmentLayout and configureOutgoingScreen, which run during
 * onCreateView, plus action bar and toolbar configuration.
 */
@SuppressWarnings("unused")
public abstract class GPSBaseConversationFragment extends BaseFragment implements GPSCallActivity.CurrentCallStateCallback {

    private static final String TAG = "GPSBaseConvFragment";

    private ToggleButton micToggleVideoCall;

    private ImageButton handUpVideoCall;
    /**
     * Set after the first onStart so the call direction is acted upon only once, even when the
     * fragment is stopped and started again.
     */
    private boolean isMessageProcessed;
    /**
     * True for an incoming call; read from the "conversation_reason" argument and used to hide the
     * outgoing screen straight away.
     */
    private boolean isIncomingCall;

    protected ActionBar actionBar;
    protected Toolbar toolbar;

    protected String mUserId;
    protected String mUserUid;
    protected String mUsername;
    protected LenaPerson mLenaPerson;

    protected FragmentLifeCycleHandler mainHandler;
    protected Chronometer timerChronometer;
    /**
     * Guards startTimer so a repeated onCallStarted does not reset the chronometer base; cleared
     * by stopTimer.
     */
    protected boolean isStarted;

    protected View outgoingOpponentsRelativeLayout;
    protected TextView allOpponentsTextView;
    protected TextView ringingTextView;
    protected CircleImageView inCallFirstAvatarImageView;
    protected CircleImageView outgoingFirstAvatarImageView;
    protected GPSConversationFragmentCallbackListener conversationFragmentCallbackListener;


    /**
     * Fills the given fragment's arguments rather than creating a fragment, so the caller picks
     * the concrete subclass and gets the same instance back; the keys used here must match those
     * read back in initFields.
     */
    public static GPSBaseConversationFragment newInstance(GPSBaseConversationFragment conversationFragment,
                                                       boolean isIncomingCall,
                                                       String userUid,
                                                       String userId,
                                                       String username) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("conversation_reason", isIncomingCall);
        bundle.putString("user_uid", userUid);
        bundle.putString("user_id", userId);
        bundle.putString("username", username);
        conversationFragment.setArguments(bundle);
        return conversationFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Failing here matters because onCreate, the hang-up and mic listeners and onDestroy all
        // call the listener without a null check.
        if (!(activity instanceof GPSConversationFragmentCallbackListener)) {
            throw new RuntimeException(activity.toString()
                    + " must implement GPSConversationFragmentCallbackListener");
        }
        conversationFragmentCallbackListener = (GPSConversationFragmentCallbackListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        mainHandler = new FragmentLifeCycleHandler();
        // Works only because onAttach runs before onCreate and has already set the listener; the
        // matching removal is in onDestroy.
        conversationFragmentCallbackListener.addCurrentCallStateCallback(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters: fields must be read before initViews, which checks isIncomingCall, and
        // views must exist before listeners are attached and the outgoing screen is filled.
        mRootView = inflater.inflate(getFragmentLayout(), container, false);
        initFields();
        initViews(mRootView);
        initButtonsListener();
        prepareAndShowOutgoingScreen();
        return mRootView;
    }

    /**
     * Label fallback: a non-empty name, else the username prefixed with a plus sign, so "123"
     * shows as "+123", else the no-name string.
     */
    private void prepareAndShowOutgoingScreen() {
        configureOutgoingScreen();
        // Without a uid no lookup is made; the label falls back to the no-name string and the
        // avatar gets a random colour circle.
        if (mUserUid != null) {
            ValueEventListener peopleEventListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()) {
                        mLenaPerson = dataSnapshot.getValue(LenaPerson.class);
                        if (mLenaPerson != null) {
                            if (mLenaPerson.getName() != null && !mLenaPerson.getName().isEmpty()) {

                                allOpponentsTextView.setText(mLenaPerson.getName());
                            } else if (mLenaPerson.getUsername() != null) {
                                String username = "+" + mLenaPerson.getUsername();
                                allOpponentsTextView.setText(username);
                            } else {
                                allOpponentsTextView.setText(R.string.user_info_no_name);
                            }
                            // set contact avatars
                            if (outgoingFirstAvatarImageView != null) {
                                if (mLenaPerson.getName() != null && !mLenaPerson.getName().isEmpty()) {
                                    // The letter drawable built from the name becomes the
                                    // placeholder while Glide loads the thumbnail, so the avatar
                                    // shows initials when there is no thumbnail or while it loads.
                                    TextDrawable drawable = LenaliUtils.setImageFromName(mLenaPerson.getName(), outgoingFirstAvatarImageView);
                                    if (mLenaPerson.getThumbnailUrl() != null) {
                                        GlideUtil.loadProfileIcon(mLenaPerson.getThumbnailUrl(), outgoingFirstAvatarImageView, drawable);
                                    }
                                } else {
                                    if (mLenaPerson.getThumbnailUrl() != null) {
                                        GlideUtil.loadProfileIcon(mLenaPerson.getThumbnailUrl(), outgoingFirstAvatarImageView, ResourceUtils.getDrawable(R.drawable.unknown_small));
                                    } else {
                                        outgoingFirstAvatarImageView.setImageResource(R.drawable.unknown_small);
                                    }
                                }
                            }
                            // A non-empty name audio URL is handed to the inherited audio player
                            // setup as a file source.
                            if (mLenaPerson.getNameAudioUrl() != null && !mLenaPerson.getNameAudioUrl().isEmpty()) {
                                mAudioType = "file";
                                mAudioFullFilePath = mLenaPerson.getNameAudioUrl();
                                setupAudioPlayer();
                            }


                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            };
            // A single-value read, so later changes to the person record do not update this
            // screen. The callback writes to views, which is why this method runs last in
            // onCreateView.
            FirebaseUtil.getPeopleRef().child(mUserUid).addListenerForSingleValueEvent(peopleEventListener);
        } else {
            allOpponentsTextView.setText(R.string.user_info_no_name);
            outgoingFirstAvatarImageView.setBackgroundDrawable(UiUtils.getRandomColorCircleDrawable());
        }
    }

    /**
     * Hides both the call toolbar and the support action bar; setSupportActionBar is called even
     * when the toolbar lookup returned null.
     */
    private void initActionBar() {
        toolbar = getActivity().findViewById(R.id.toolbar_call);
        if (toolbar != null)
            toolbar.setVisibility(View.GONE);

        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        actionBar = ((AppCompatActivity) getActivity()).getDelegate().getSupportActionBar();

        if (actionBar != null)
            actionBar.hide();
    }

    protected void initFields() {
        // Missing arguments leave the defaults: not incoming and null ids, which sends
        // prepareAndShowOutgoingScreen down its no-uid branch.
        if (getArguments() != null) {
            isIncomingCall = getArguments().getBoolean("conversation_reason");
            mUserUid = getArguments().getString("user_uid");
            mUserId = getArguments().getString("user_id");
            mUsername = getArguments().getString("username");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs once per fragment instance. For an outgoing call the current user's uid is put in a
        // map when a stored person exists, and log lines mark the accept or start path.
        if (!isMessageProcessed) {
            if (isIncomingCall) {
                Log.e(TAG, "onStart, acceptCall");
            } else {
                Map extraMap = new HashMap();


                if (LenaliUserPreference.getInstance().hasLenaPerson()) {
                    if (LenaliUserPreference.getInstance().getLenaPerson() != null) {
                        extraMap.put("uid", LenaliUserPreference.getInstance().getLenaPerson().getUid());
                    }
                }
                Log.e(TAG, "onStart, startCall");
            }
            isMessageProcessed = true;
        }
    }

    @Override
    public void onDestroy() {
        // Unregistered before super.onDestroy so the activity stops delivering call-state
        // callbacks to a fragment whose views are going away.
        conversationFragmentCallbackListener.removeCurrentCallStateCallback(this);
        super.onDestroy();
    }


    protected void initViews(View view) {
        setupUI();
        micToggleVideoCall = (ToggleButton) view.findViewById(R.id.toggle_mic);
        handUpVideoCall = (ImageButton) view.findViewById(R.id.button_hangup_call);

        outgoingOpponentsRelativeLayout = view.findViewById(R.id.layout_background_outgoing_screen);
        allOpponentsTextView = (TextView) view.findViewById(R.id.text_outgoing_opponents_names);
        ringingTextView = (TextView) view.findViewById(R.id.text_ringing);
        inCallFirstAvatarImageView = (CircleImageView) view.findViewById(R.id.incall_image_caller_avatar);
        outgoingFirstAvatarImageView = (CircleImageView) view.findViewById(R.id.outgoing_image_caller_avatar);
        if (isIncomingCall) {
            hideOutgoingScreen();
        }
        // The mic toggle starts hidden and is shown only by actionButtonsEnabled(true) when the
        // call starts.
        micToggleVideoCall.setVisibility(View.GONE);
    }

    protected void initButtonsListener() {
        micToggleVideoCall.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                conversationFragmentCallbackListener.onSetAudioEnabled(isChecked);
            }
        });

        handUpVideoCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the buttons before notifying the activity keeps a second tap from
                // requesting another hang-up.
                actionButtonsEnabled(false);
                handUpVideoCall.setEnabled(false);
                handUpVideoCall.setActivated(false);
                conversationFragmentCallbackListener.onHangUpCurrentSession();
            }
        });
    }

    abstract int getFragmentLayout();

    protected abstract void configureOutgoingScreen();

    protected abstract void configureActionBar();

    protected abstract void configureToolbar();

    /**
     * One flag drives the enabled, activated and visible states together: true shows an active
     * toggle, false hides it.
     */
    protected void actionButtonsEnabled(boolean inability) {
        micToggleVideoCall.setEnabled(inability);
        micToggleVideoCall.setActivated(inability);
        micToggleVideoCall.setVisibility(inability ? View.VISIBLE : View.GONE);
    }


    private void startTimer() {
        if (!isStarted) {
            timerChronometer.setVisibility(View.VISIBLE);
            // The base is taken from elapsedRealtime, so the displayed duration counts from zero
            // at this moment and does not change with wall-clock adjustments.
            timerChronometer.setBase(SystemClock.elapsedRealtime());
            timerChronometer.start();
            isStarted = true;
        }
    }

    private void stopTimer() {
        // The null check lets onCallStopped run when no chronometer was bound.
        if (timerChronometer != null) {
            timerChronometer.stop();
            isStarted = false;
        }
    }


    private void hideOutgoingScreen() {
        outgoingOpponentsRelativeLayout.setVisibility(View.GONE);
    }

    @Override
    public void onCallStarted() {
        hideOutgoingScreen();
        startTimer();
        actionButtonsEnabled(true);
    }

    @Override
    public void onCallStopped() {
        stopTimer();
        actionButtonsEnabled(false);
    }


    /**
     * Does nothing until initViews has bound the ringing label.
     */
    public void setRingingTextView(String ringingTextView) {
        if (this.ringingTextView != null) {
            this.ringingTextView.setText(ringingTextView);
        }
    }


    /**
     * Drops any message once the fragment is no longer added or has no activity, so queued work
     * does not touch views after detachment.
     */
    class FragmentLifeCycleHandler extends Handler {

        @Override
        public void dispatchMessage(Message msg) {
            if (isAdded() && getActivity() != null) {
                super.dispatchMessage(msg);
            }
        }
    }

}

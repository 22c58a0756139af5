/*
 * Drives the screen for an incoming GPS call. The caller's uid, id and username come from the
 * fragment arguments, and one Firebase read of the caller's record then fills in the name, avatar,
 * cached bitmap and spoken-name audio. From onStart the phone rings and/or vibrates according to
 * the ringer mode, until a button is pressed or the fragment stops. Accept and reject are passed
 * to the host activity through IncomeCallFragmentCallbackListener. onStop then uses isAccepted to
 * post or cancel the missed-call notification, passing it the caller fields and bitmap gathered
 * here.
 */
package ml.lenali.kunko.lenacall.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.amulyakhare.textdrawable.TextDrawable;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.quickblox.videochat.webrtc.QBRTCTypes;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

import ml.lenali.kunko.FirebaseUtil;
import ml.lenali.kunko.GlideUtil;
import ml.lenali.kunko.LenaliUtils;
import ml.lenali.kunko.R;
import ml.lenali.kunko.call.audiovideo.db.QbUsersDbManager;
import ml.lenali.kunko.call.audiovideo.utils.RingtonePlayer;
import ml.lenali.kunko.core.utils.ResourceUtils;
import ml.lenali.kunko.core.utils.UiUtils;
import ml.lenali.kunko.lenacall.activities.GPSCallActivity;
import ml.lenali.kunko.models.LenaPerson;

public class GPSIncomeCallFragment extends BaseFragment implements Serializable, View.OnClickListener {

    private static final String TAG = GPSIncomeCallFragment.class.getSimpleName();
    /**
     * Debounce window for the two call buttons: 2 seconds, or 2000 ms.
     */
    private static final long CLICK_DELAY = TimeUnit.SECONDS.toMillis(2);

    /**
     * Starts at 0, so the first click gets through whenever the device uptime is over 2000 ms.
     */
    private long lastClickTime = 0;

    private ImageButton rejectButton;
    private ImageButton takeButton;

    private TextView callTypeTextView;
    private TextView alsoOnCallText;

    /**
     * Set in initFields to the audio type, so setDisplayedTypeCall shows the GPS text and icon
     * rather than the video ones.
     */
    private QBRTCTypes.QBConferenceType conferenceType;
    private IncomeCallFragmentCallbackListener incomeCallFragmentCallbackListener;
    private Vibrator vibrator;
    private RingtonePlayer ringtonePlayer;
    /**
     * Only accept() sets this to true. onCreate and onStart reset it, and onStop reads it to
     * choose between posting and cancelling the missed-call notification.
     */
    protected boolean isAccepted;
    private QbUsersDbManager qbUserDbManager;

    protected String mUserId;
    protected String mUserUid;
    protected String mUsername;
    protected String mName;
    protected LenaPerson mLenaPerson;
    /**
     * Filled asynchronously by the Glide request in initUI. It stays null if onStop runs before
     * the image has loaded or when the caller has no thumbnail.
     */
    protected Bitmap mBitmap;

    /**
     * Builds the fragment with the three caller values stored under the keys that initFields reads
     * back. Any of them may be null.
     */
    public static GPSIncomeCallFragment newInstance(String userUid, String userId, String username) {
        GPSIncomeCallFragment fragment = new GPSIncomeCallFragment();
        Bundle args = new Bundle();
        args.putString("user_uid", userUid);
        args.putString("user_id", userId);
        args.putString("username", username);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the callback interface, because accept() and
            // reject() call it without a null check.
            incomeCallFragmentCallbackListener = (IncomeCallFragmentCallbackListener) activity;
        } catch (ClassCastException e) {
            // Rethrows the cast failure with a message that names the required interface.
            throw new ClassCastException(activity.toString() + " must implement IncomeCallFragmentCallbackListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A retained instance is kept across configuration changes, so onCreate is not repeated
        // then, while onCreateView still rebuilds the views.
        setRetainInstance(true);
        super.onCreate(savedInstanceState);
        isAccepted = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_income_call, container, false);

        // Order matters: initFields must set mUserUid before initUI reads it, and initUI assigns
        // the views and buttons that setDisplayedTypeCall and initButtonsListener then use.
        initFields();
        hideToolBar();
        initUI(mRootView);

        setDisplayedTypeCall(conferenceType);

        initButtonsListener();
        // Created before onStart runs, so startCallNotification finds a player to start in normal
        // ringer mode.
        ringtonePlayer = new RingtonePlayer(getActivity());
        return mRootView;
    }

    private void initFields() {
        if (getArguments() != null) {
            mUserUid = getArguments().getString("user_uid");
            mUserId = getArguments().getString("user_id");
            mUsername = getArguments().getString("username");
        }
        // The application context is used so the manager does not hold on to the activity.
        qbUserDbManager = QbUsersDbManager.getInstance((getActivity()).getApplicationContext());
        conferenceType = QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_AUDIO;
    }

    public void hideToolBar() {
        // Looks the toolbar up in the host activity's layout, not the fragment's. It throws if the
        // activity has no view with this id.
        Toolbar toolbarCall = (Toolbar) getActivity().findViewById(R.id.toolbar_call);
        toolbarCall.setVisibility(View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Ringing starts every time the fragment becomes visible, and onStop stops it.
        startCallNotification();
        isAccepted = false;
    }

    private void initButtonsListener() {
        rejectButton.setOnClickListener(this);
        takeButton.setOnClickListener(this);
    }

    private void initUI(View view) {
        setupUI();

        callTypeTextView = view.findViewById(R.id.call_type);

        CircleImageView callerAvatarImageView = view.findViewById(R.id.image_caller_avatar);
        TextView qbUserFullNameTextView = view.findViewById(R.id.text_caller_name);
        // Without a uid there is nothing to look up, so only the placeholder avatar is shown and
        // the name view keeps its layout text.
        if (mUserUid != null) {
            ValueEventListener PersonListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    //Get LenaPerson Object from firebase datasnapshot
                    if (dataSnapshot.exists()) {
                        mLenaPerson = dataSnapshot.getValue(LenaPerson.class);
                        if (mLenaPerson != null) {
                            // The fetched record overwrites the id and username taken from the
                            // arguments. These fields are later passed to the missed-call
                            // notification.
                            mUserId = mLenaPerson.getId();
                            mUsername = mLenaPerson.getUsername();
                            mName = mLenaPerson.getName();
                            // Display name fallback: the non-empty name first, then the username
                            // with a plus sign, then a fixed string. For example, a null name and
                            // username "alice" show "+alice".
                            if (mLenaPerson.getName() != null && !mLenaPerson.getName().isEmpty()) {
                                qbUserFullNameTextView.setText(mLenaPerson.getName());
                            } else if (mLenaPerson.getUsername() != null) {
                                String username = "+" + mLenaPerson.getUsername();
                                qbUserFullNameTextView.setText(username);
                            } else {
                                qbUserFullNameTextView.setText(R.string.user_info_no_name);
                            }
                            if (callerAvatarImageView != null) {
                                // When a name exists, its text drawable is the placeholder for the
                                // thumbnail. Otherwise the generic unknown drawable is used.
                                if (mLenaPerson.getName() != null && !mLenaPerson.getName().isEmpty()) {
                                    TextDrawable textDrawable = LenaliUtils.setImageFromName(mLenaPerson.getName(), callerAvatarImageView);
                                    if (mLenaPerson.getThumbnailUrl() != null) {
                                        GlideUtil.loadProfileIcon(mLenaPerson.getThumbnailUrl(), callerAvatarImageView, textDrawable);
                                        // load Bitmap
                                        if (getActivity() != null && getActivity().getApplicationContext() != null) {
                                            // A second, bitmap-only request keeps a copy of the
                                            // thumbnail for the notification. Returning false from
                                            // both callbacks lets Glide go on with its normal
                                            // handling.
                                            Glide.with(getActivity().getApplicationContext()).asBitmap().load(mLenaPerson.getThumbnailUrl()).listener(new RequestListener<Bitmap>() {
                                                @Override
                                                public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                                    return false;
                                                }

                                                @Override
                                                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                                    mBitmap = resource;
                                                    return false;
                                                }
                                            }).submit();
                                        }
                                    }
                                } else if (mLenaPerson.getThumbnailUrl() != null) {
                                    GlideUtil.loadProfileIcon(mLenaPerson.getThumbnailUrl(), callerAvatarImageView, ResourceUtils.getDrawable(R.drawable.unknown_small));
                                    // load Bitmap
                                    if (getActivity() != null && getActivity().getApplicationContext() != null) {
                                        Glide.with(getActivity().getApplicationContext()).asBitmap().load(mLenaPerson.getThumbnailUrl()).listener(new RequestListener<Bitmap>() {
                                            @Override
                                            public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                                return false;
                                            }

                                            @Override
                                            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                                mBitmap = resource;
                                                return false;
                                            }
                                        }).submit();
                                    }
                                } else {
                                    callerAvatarImageView.setImageResource(R.drawable.unknown_small);
                                }
                            }
                            // A non-empty spoken-name URL is handed to the inherited audio setup
                            // as a file source.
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

            // Reads the caller record once under the people reference at this uid. Later changes
            // to it are not tracked.
            FirebaseUtil.getPeopleRef().child(mUserUid).addListenerForSingleValueEvent(PersonListener);

        } else {
            callerAvatarImageView.setImageResource(R.drawable.unknown_small);
        }

        TextView otherIncUsersTextView = view.findViewById(R.id.text_other_inc_users);
        otherIncUsersTextView.setText(getOtherIncUsersNames());

        alsoOnCallText = view.findViewById(R.id.text_also_on_call);
        setVisibilityAlsoOnCallTextView();

        // The buttons are looked up last, so setDisplayedTypeCall and initButtonsListener must run
        // after initUI.
        rejectButton = view.findViewById(R.id.image_button_reject_call);
        takeButton = view.findViewById(R.id.image_button_accept_call);
    }

    private String getOtherIncUsersNames() {
        return "";
    }

    private void setVisibilityAlsoOnCallTextView() {
        alsoOnCallText.setVisibility(View.INVISIBLE);
    }

    private Drawable getBackgroundForCallerAvatar(int id) {
        return UiUtils.getColorCircleDrawable(id);
    }

    public void startCallNotification() {
        if (getActivity() != null) {
            vibrator = (Vibrator) getActivity().getSystemService(getActivity().VIBRATOR_SERVICE);
            // In Android's vibration pattern format this means a 0 ms delay, 1000 ms on and 1000
            // ms off. Repeat index 1 loops the on/off pair until cancel() is called.
            long[] vibrationCycle = {0, 1 * 1000, 1 * 1000};

            AudioManager audioManager = (AudioManager) getActivity().getSystemService(getActivity().AUDIO_SERVICE);
            if (audioManager != null) {
                // Silent mode gives no alert, vibrate mode only vibrates, and normal mode rings in
                // a loop and also vibrates when the device has a vibrator.
                switch (audioManager.getRingerMode()) {
                    case AudioManager.RINGER_MODE_SILENT:
                        //Do nothing
                        break;
                    case AudioManager.RINGER_MODE_VIBRATE:
                        if (vibrator.hasVibrator()) {
                            vibrator.vibrate(vibrationCycle, 1);
                        }
                        break;
                    case AudioManager.RINGER_MODE_NORMAL:
                        if (ringtonePlayer != null) {
                            ringtonePlayer.play(true);
                        }
                        if (vibrator.hasVibrator()) {
                            vibrator.vibrate(vibrationCycle, 1);
                        }
                        break;
                }
            }
        }
    }

    private void stopCallNotification() {
        if (ringtonePlayer != null) {
            ringtonePlayer.stop();
        }
        // The vibrator is null only if startCallNotification ran without an attached activity.
        if (vibrator != null) {
            vibrator.cancel();
        }
    }

    private void setDisplayedTypeCall(QBRTCTypes.QBConferenceType callType) {
        // Picks the text and accept-button icon together: video resources for a video conference
        // type, GPS text and navigation icon for any other type.
        boolean isVideoCall = callType == QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO;
        int typeCallText;
        int iconCallButton;
        typeCallText = isVideoCall ? R.string.text_incoming_video_call : R.string.text_incoming_gps_call;
        iconCallButton = isVideoCall ? R.drawable.ic_video_white : R.drawable.ic_navigation_white_48dp;
        callTypeTextView.setText(typeCallText);
        takeButton.setImageResource(iconCallButton);
    }

    @Override
    public void onStop() {
        // The alert stops first. Then a call that was not accepted, including a rejected one,
        // since reject() leaves isAccepted false, gets a missed-call notification, and an accepted
        // one has it cancelled.
        stopCallNotification();
        if (!isAccepted)
            GPSCallActivity.displayMissedCallNotification(mUserUid, mUserId, mUsername, mName, mBitmap);
        else
            GPSCallActivity.cancelMissedCallNotification(mUserUid, mUserId, mUsername, mName, mBitmap);
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        // Clicks within CLICK_DELAY of the last accepted click are dropped. For example, a click
        // at uptime 10000 ms followed by one at 11500 ms gives a difference of 1500, which is
        // under 2000, so the second click is ignored.
        if ((SystemClock.uptimeMillis() - lastClickTime) < CLICK_DELAY) {
            return;
        }
        lastClickTime = SystemClock.uptimeMillis();
        switch (v.getId()) {
            case R.id.image_button_accept_call:
                accept();
                break;
            case R.id.image_button_reject_call:
                reject();
                break;
        }
    }

    private void accept() {
        // Disabling both buttons before calling the host stops a second accept or reject from
        // being sent for the same session.
        enableButtons(false);
        stopCallNotification();
        incomeCallFragmentCallbackListener.onAcceptCurrentSession();
        // Set after the host callback, so onStop cancels the missed-call notification instead of
        // posting it.
        isAccepted = true;
    }

    private void reject() {
        enableButtons(false);
        stopCallNotification();
        // isAccepted is left false here, which leads onStop to post the missed-call notification.
        incomeCallFragmentCallbackListener.onRejectCurrentSession();
    }

    private void enableButtons(boolean enable) {
        takeButton.setEnabled(enable);
        rejectButton.setEnabled(enable);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}

/*
 * Shows a full-screen outgoing-call screen that plays a beep sound and places itself over the lock
 * screen. Window flags set in onCreate and onAttachedToWindow turn the screen on, show the
 * activity when locked and dismiss the keyguard. onStart disables the keyguard and takes a wake
 * lock that turns the screen on. onResume releases that wake lock at once, so it is held only from
 * start to resume. onStop re-enables the keyguard, releases any lock still held and stops the
 * sound.
 */
package ml.lenali.kunko.lenacall.activities;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import ml.lenali.kunko.BaseCompatActivity;
import ml.lenali.kunko.R;
import ml.lenali.kunko.call.audiovideo.utils.RingtonePlayer;

public class GPSOutgoingCallActivity extends BaseCompatActivity {

    private RingtonePlayer mRingtonePlayer;
    protected KeyguardManager mKeyguardManager;
    protected KeyguardManager.KeyguardLock mKeyguardLock;
    protected PowerManager mPowerManager;
    protected PowerManager.WakeLock mWakeLock;

    /**
     * FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity launch this screen, and
     * REORDER_TO_FRONT brings an existing instance forward instead of stacking a new one.
     */
    public static void start(Context context) {
        Intent view = new Intent(context, GPSOutgoingCallActivity.class);
        view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(view);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gps_outgoing_call);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        hideActionBar();
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });


        // The beep starts here, so on the first onStart the field is already set and no second
        // player is made.
        mRingtonePlayer = new RingtonePlayer(this, R.raw.beep);
        mRingtonePlayer.play(true);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_FULLSCREEN |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


    }

    @Override
    public void onAttachedToWindow() {
        // Passing the same bits as value and mask sets these four flags, leaving every other
        // window flag unchanged.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The field is null only after onStop has cleared it, so coming back from the background
        // starts a fresh player.
        if (mRingtonePlayer == null) {
            mRingtonePlayer = new RingtonePlayer(this, R.raw.beep);
            mRingtonePlayer.play(true);
        }
        mKeyguardManager = ((KeyguardManager) getSystemService(KEYGUARD_SERVICE));
        // Each system-service step is guarded, so a missing service simply skips the keyguard or
        // wake-lock handling.
        if (mKeyguardManager != null)
            mKeyguardLock = mKeyguardManager.newKeyguardLock(KEYGUARD_SERVICE);
        if (mKeyguardLock != null)
            mKeyguardLock.disableKeyguard();

        // force crank up the screen wake lock
        mPowerManager = ((PowerManager) getSystemService(Context.POWER_SERVICE));
        // ACQUIRE_CAUSES_WAKEUP makes acquiring the lock switch the screen on instead of only
        // keeping it on.
        if (mPowerManager != null)
            mWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                                                  PowerManager.ACQUIRE_CAUSES_WAKEUP, getPackageName());
        if (mWakeLock != null)
            mWakeLock.acquire();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // release the screen wake lock if set
        if (mWakeLock != null && mWakeLock.isHeld())
            mWakeLock.release();

        // Cleared so that onStop finds nothing left to release.
        mWakeLock = null;
        mPowerManager = null;
    }

    @Override
    protected void onStop() {
        // Undoes the keyguard disable from onStart; the fields are nulled so the next onStart
        // builds new ones.
        if (mKeyguardLock != null)
            mKeyguardLock.reenableKeyguard();
        mKeyguardLock = null;
        mKeyguardManager = null;

        if (mWakeLock != null && mWakeLock.isHeld())
            mWakeLock.release();

        mWakeLock = null;
        mPowerManager = null;

        //Stop the ringtone player as well
        if (mRingtonePlayer != null) {
            mRingtonePlayer.stop();
            mRingtonePlayer = null;
        }

        // The parent's onStop runs only after this activity's locks and sound are released.
        super.onStop();
    }
}

package ml.lenali.kunko;

import android.app.KeyguardManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.WindowManager;

/**
 * Shows a chat as a centred dialog over the lock screen and finishes itself after 13 s unless an
 * action occurred.
 */
public class LenaDialogChatActivity extends LenaChatActivity {

    public static final String TAG = LenaDialogChatActivity.class.getSimpleName();
    protected KeyguardManager mKeyguardManager;
    protected KeyguardManager.KeyguardLock mKeyguardLock;
    protected PowerManager.WakeLock mWakeLock;
    protected PowerManager mPowerManager;

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        // The flags are added before super.onCreate() so the window carries them from the start.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_FULLSCREEN |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onCreate(savedInstanceState, persistentState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The flags are added before super.onCreate() so the window carries them from the start.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_FULLSCREEN |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The mask leaves FLAG_KEEP_SCREEN_ON out, so the flag added at creation stays set.
        getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);

        final WindowManager.LayoutParams wmLayoutParams =
                (WindowManager.LayoutParams) getWindow().getDecorView().getLayoutParams();

        wmLayoutParams.gravity = Gravity.CENTER;
        // 90% of the width and 70% of the height. For example, 1080x1920 gives 972x1344.
        wmLayoutParams.width = (int) (getApplicationContext().getResources().getDisplayMetrics().widthPixels * 0.9);
        wmLayoutParams.height = (int) (getApplicationContext().getResources().getDisplayMetrics().heightPixels * 0.7);

        getWindowManager().updateViewLayout(getWindow().getDecorView(), wmLayoutParams);

        // finish activity after timeout
        Handler handler = new Handler();
        // Cancelled only by finishing first. If isActionOccurred() is true at 13000 ms, the
        // activity stays open.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(!isActionOccurred()) {
                    finish();
                }
            }
        }, 13000L);
    }

    @Override
    protected void onStart() {
        super.onStart();

        mKeyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);

        if (mKeyguardManager != null) {
            // Disabled on start and re-enabled in onStop/onDestroy, so the keyguard is off only
            // while the activity is started.
            mKeyguardLock = mKeyguardManager.newKeyguardLock(
                    KEYGUARD_SERVICE);
        }
        if (mKeyguardLock != null) {
            mKeyguardLock.disableKeyguard();
        }

        mPowerManager= (PowerManager) getSystemService(POWER_SERVICE);

        if(mPowerManager != null) {
            // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken. The lock has no
            // timeout, so it relies on the releases in onResume, onStop and onDestroy.
            mWakeLock = mPowerManager.newWakeLock((PowerManager.FULL_WAKE_LOCK |
                            PowerManager.ACQUIRE_CAUSES_WAKEUP),
                    getPackageName());
        }
        if(mWakeLock != null)
            mWakeLock.acquire();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Once the activity is resumed, the window flags keep the screen on, so the wake lock is
        // dropped here.
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (mKeyguardLock != null) {
            mKeyguardLock.reenableKeyguard();
        }

        mKeyguardLock = null;
        mKeyguardManager = null;

        // The isHeld() check avoids releasing a lock that is no longer held.
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }

        // Clearing the fields makes the same cleanup in onDestroy a no-op after onStop.
        mWakeLock = null;
        mPowerManager = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mKeyguardLock != null) {
            mKeyguardLock.reenableKeyguard();
        }

        mKeyguardLock = null;
        mKeyguardManager = null;

        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }

        mWakeLock = null;
        mPowerManager = null;
    }
}

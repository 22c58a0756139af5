package ml.lenali.kunko.core.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts the app's activities through ActivityLifecycleCallbacks: isLaunched() tells whether one
 * of them is alive (created and not yet destroyed), isBackground() whether none is started.
 */
public class ActivityLifecycle implements Application.ActivityLifecycleCallbacks {

    private static ActivityLifecycle sInstance = new ActivityLifecycle();
    private static Application sApplication;

    private int mAliveCount;
    private int mStartedCount;

    /**
     * Starts counting the activities of this application (a new application starts from zero).
     */
    public static synchronized void init(Application application) {
        if (sApplication != application) {
            sInstance = new ActivityLifecycle();
            application.registerActivityLifecycleCallbacks(sInstance);
            sApplication = application;
        }
    }

    /**
     * Before init() no activity has been seen, which reads as not launched and in background.
     */
    public static synchronized ActivityLifecycle getInstance() {
        return sInstance;
    }

    public boolean isLaunched() {
        return mAliveCount > 0;
    }

    public boolean isBackground() {
        return mStartedCount == 0;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        mAliveCount++;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        mStartedCount++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (mStartedCount > 0) {
            mStartedCount--;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (mAliveCount > 0) {
            mAliveCount--;
        }
    }
}

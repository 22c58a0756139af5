/*
 * Opens LenaliSplashActivity in a new task for any broadcast it receives, without checking the
 * intent's action.
 */
package ml.lenali.kunko;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.setClass(context, LenaliSplashActivity.class);
        // The new-task flag is needed to start an activity from a receiver's context.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }
}

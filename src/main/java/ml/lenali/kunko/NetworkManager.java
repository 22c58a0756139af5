/*
 * Receives connectivity broadcasts and passes the connectivity manager and the no-connectivity
 * flag to the main activity.
 */
package ml.lenali.kunko;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

public class NetworkManager extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Defaults to false when the broadcast carries no such extra.
        Boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

        // When the main activity does not exist, the change is dropped.
        if (LenaliActivity.isInstantiated()) {

            LenaliActivity.getInstance().connectivityChanged(connectivityManager, noConnectivity);

        }

    }

}

package ml.lenali.kunko.core.gcm;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;

/**
 * Checks that Google Play services (needed for push messages) is on the device.
 */
public class GooglePlayServicesHelper {

    private static final String TAG = GooglePlayServicesHelper.class.getSimpleName();
    private static final int PLAY_SERVICES_REQUEST_CODE = 9000;

    /**
     * True when Play services is available. Otherwise the user is sent to fix it where that is
     * possible, and the activity is closed on a device that can't have it.
     */
    public boolean checkPlayServicesAvailable(Activity activity) {
        GoogleApiAvailabilityLight apiAvailability = GoogleApiAvailabilityLight.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(activity);
        if (resultCode == ConnectionResult.SUCCESS) {
            return true;
        }
        Log.i(TAG, "Google Play services not available: " + apiAvailability.getErrorString(resultCode));
        Intent resolution = apiAvailability.isUserResolvableError(resultCode)
                ? apiAvailability.getErrorResolutionIntent(activity, resultCode, null) : null;
        if (resolution != null) {
            activity.startActivityForResult(resolution, PLAY_SERVICES_REQUEST_CODE);
        } else {
            activity.finish();
        }
        return false;
    }
}

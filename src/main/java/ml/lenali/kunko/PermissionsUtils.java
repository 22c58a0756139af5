package ml.lenali.kunko;

import android.content.pm.PackageManager;

/**
 * Helpers for runtime permission results.
 */
public class PermissionsUtils {

    /**
     * True when at least one result was given and every one is PERMISSION_GRANTED.
     */
    public static boolean verifyPermissions(int[] grantResults) {
        if (grantResults == null || grantResults.length < 1) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}

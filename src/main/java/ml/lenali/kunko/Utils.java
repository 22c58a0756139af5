package ml.lenali.kunko;

import android.os.Build;

/**
 * Platform version checks.
 */
public class Utils {

    /**
     * True from Android 6.0 (API 23), where dangerous permissions are asked at runtime.
     */
    public static boolean hasMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}

package ml.lenali.kunko.core.utils;

import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import ml.lenali.kunko.LenaliApplication;

/**
 * Resources read through the application, for code that has no Context at hand.
 */
public class ResourceUtils {

    public static String getString(int stringId) {
        return LenaliApplication.getInstance().getString(stringId);
    }

    public static Drawable getDrawable(int drawableId) {
        return ContextCompat.getDrawable(LenaliApplication.getInstance(), drawableId);
    }
}

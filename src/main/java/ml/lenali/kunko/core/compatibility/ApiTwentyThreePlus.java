/*
 * Calls TextView.setTextAppearance(int), which exists only from API 23, so callers must check the
 * SDK level first.
 */
package ml.lenali.kunko.core.compatibility;

import android.os.Build;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

@RequiresApi(api = Build.VERSION_CODES.M)
public class ApiTwentyThreePlus {
    public static void setTextAppearance(TextView textView, int id) {
        textView.setTextAppearance(id);
    }
}

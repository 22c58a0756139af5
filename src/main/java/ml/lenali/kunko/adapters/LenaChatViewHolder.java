/*
 * A message view holder that adds only its own log tag to the parent.
 */
package ml.lenali.kunko.adapters;

import android.view.View;

public class LenaChatViewHolder extends LenaMessageViewHolder {
    private final String TAG = "LenaChatViewHolder";

    public LenaChatViewHolder(View itemView) {
        super(itemView);
    }

}

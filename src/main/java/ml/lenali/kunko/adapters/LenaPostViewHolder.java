/*
 * A LenaMessageViewHolder subtype that adds nothing beyond the inherited constructor.
 */
package ml.lenali.kunko.adapters;

import android.view.View;

import androidx.annotation.NonNull;

public class LenaPostViewHolder extends LenaMessageViewHolder {

    public LenaPostViewHolder(@NonNull View view) {
        super(view);
    }
}

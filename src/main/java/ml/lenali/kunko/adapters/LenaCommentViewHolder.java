package ml.lenali.kunko.adapters;

import android.view.View;

/**
 * Comment rows reuse the message row holder unchanged; only the type differs.
 */
public class LenaCommentViewHolder extends LenaMessageViewHolder {

    public LenaCommentViewHolder(View itemView) {
        super(itemView);
    }
}

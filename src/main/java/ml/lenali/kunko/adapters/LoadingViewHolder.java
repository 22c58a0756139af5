/*
 * View holder for the loading row of a paged list. It looks up a progress bar and an error area
 * with a retry button, and sends clicks from both the button and the error area to its own
 * onClick.
 */
package ml.lenali.kunko.adapters;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import ml.lenali.kunko.R;

public class LoadingViewHolder extends LenaMessageViewHolder implements View.OnClickListener {
    public LinearLayout mErrorLayout;
    public ImageButton mRetryBtn;
    public TextView mErrorTxt;
    public ProgressBar mProgressBar;

    public LoadingViewHolder(View view) {
        super(view);
        mProgressBar = (ProgressBar) view.findViewById(R.id.loadmore_progress);
        mRetryBtn = (ImageButton) view.findViewById(R.id.loadmore_retry);
        mErrorTxt = (TextView) view.findViewById(R.id.loadmore_errortxt);
        mErrorLayout = (LinearLayout) view.findViewById(R.id.loadmore_errorlayout);

        // Any of these views may be missing from the inflated layout, so listeners are attached
        // only to those that were found.
        if (mRetryBtn != null) {
            mRetryBtn.setOnClickListener(this);
        }
        if (mErrorLayout != null) {
            mErrorLayout.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.loadmore_retry:
                break;
        }
    }
}

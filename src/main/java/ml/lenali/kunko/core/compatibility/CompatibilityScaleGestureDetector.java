package ml.lenali.kunko.core.compatibility;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Pinch detection on the platform's ScaleGestureDetector, reporting each scale step to a
 * CompatibilityScaleGestureListener.
 */
public class CompatibilityScaleGestureDetector extends ScaleGestureDetector.SimpleOnScaleGestureListener {

    private final ScaleGestureDetector mDetector;
    private final CompatibilityScaleGestureListener mListener;

    public CompatibilityScaleGestureDetector(Context context, CompatibilityScaleGestureListener listener) {
        mDetector = new ScaleGestureDetector(context, this);
        mListener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        return mDetector.onTouchEvent(event);
    }

    public float getScaleFactor() {
        return mDetector.getScaleFactor();
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        return mListener.onScale(this);
    }
}

/*
 * Image view whose measured height tracks its drawable's aspect ratio at whatever width it is
 * given, so images fill the width without distortion.
 */
package ml.lenali.kunko;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

public class ScalingImageView extends AppCompatImageView {

    public ScalingImageView(Context context) {
        super(context);
    }

    public ScalingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScalingImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();

        if (d != null) {
            // height follows the drawable's aspect ratio at the given width
            float dividerValue = (float) d.getIntrinsicWidth() / d.getIntrinsicHeight();
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(
                    (int) (View.MeasureSpec.getSize(widthMeasureSpec) / dividerValue), View.MeasureSpec.EXACTLY);
        }
        // Without a drawable the specs pass through unchanged.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}

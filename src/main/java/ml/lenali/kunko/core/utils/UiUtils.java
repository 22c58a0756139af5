package ml.lenali.kunko.core.utils;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

import com.amulyakhare.textdrawable.util.ColorGenerator;

/**
 * Round coloured backgrounds for avatars without a picture.
 */
public class UiUtils {

    public static Drawable getRandomColorCircleDrawable() {
        return getCircleDrawable(ColorGenerator.MATERIAL.getRandomColor());
    }

    /**
     * The same id always gives the same colour.
     */
    public static Drawable getColorCircleDrawable(int colorPosition) {
        return getCircleDrawable(ColorGenerator.MATERIAL.getColor(colorPosition));
    }

    private static Drawable getCircleDrawable(int color) {
        ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
        drawable.getPaint().setColor(color);
        return drawable;
    }
}

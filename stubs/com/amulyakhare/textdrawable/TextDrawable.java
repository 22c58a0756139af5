// Stand-in for amulyakhare's TextDrawable (the library is not served here): a ShapeDrawable of
// the given colour (a circle after round(), else a rectangle) with the given text centred on it
// and an optional darker border. It has no intrinsic size (-1), so it fills the view that shows it.
package com.amulyakhare.textdrawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RectShape;

public class TextDrawable extends ShapeDrawable {

    private final String mText;
    private final boolean mRound;
    private final int mBorderThickness;
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private TextDrawable(Builder builder, String text, int color) {
        super(builder.mRound ? new OvalShape() : new RectShape());
        mText = text;
        mRound = builder.mRound;
        mBorderThickness = builder.mBorderThickness;
        setIntrinsicWidth(-1);
        setIntrinsicHeight(-1);
        getPaint().setColor(color);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(mBorderThickness);
        mBorderPaint.setColor(Color.rgb((int) (0.9f * Color.red(color)), (int) (0.9f * Color.green(color)),
                (int) (0.9f * Color.blue(color))));
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Rect r = getBounds();
        if (mBorderThickness > 0) {
            RectF rect = new RectF(r);
            rect.inset(mBorderThickness / 2f, mBorderThickness / 2f);
            if (mRound) {
                canvas.drawOval(rect, mBorderPaint);
            } else {
                canvas.drawRect(rect, mBorderPaint);
            }
        }
        mTextPaint.setTextSize(Math.min(r.width(), r.height()) / 2f);
        float baseline = r.centerY() - (mTextPaint.descent() + mTextPaint.ascent()) / 2f;
        canvas.drawText(mText, r.centerX(), baseline, mTextPaint);
    }

    public interface IBuilder {
        TextDrawable build(String text, int color);
    }

    /**
     * The shape and configuration builder: beginConfig()...endConfig() then round(), then build.
     */
    public static class Builder implements IBuilder {
        private boolean mRound;
        private int mBorderThickness;

        private Builder() {
        }

        public Builder beginConfig() {
            return this;
        }

        public Builder withBorder(int thickness) {
            mBorderThickness = thickness;
            return this;
        }

        public Builder endConfig() {
            return this;
        }

        public IBuilder round() {
            mRound = true;
            return this;
        }

        @Override
        public TextDrawable build(String text, int color) {
            return new TextDrawable(this, text, color);
        }
    }
}

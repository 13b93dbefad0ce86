/*
 * Fills an oval with the given colour and paints a string centred over it, sized to half the
 * smaller side of the current bounds. Instances come only from Builder.buildRound, because the
 * constructor is private.
 */
package com.app.flopyup.utils;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

/** A round drawable of one colour with white text centred on it. */
public class TextDrawable extends ShapeDrawable {

    /**
     * The natural width and height in pixels, reported to hosts that size the drawable to its
     * intrinsic dimensions.
     */
    private static final int SIZE = 128;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String text;

    private TextDrawable(String text, int color) {
        super(new OvalShape());
        this.text = text;
        getPaint().setColor(color);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        setIntrinsicWidth(SIZE);
        setIntrinsicHeight(SIZE);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Rect r = getBounds();
        // Text size follows the bounds at every draw, so bounds of 128 by 128 give 64-pixel text.
        textPaint.setTextSize(Math.min(r.width(), r.height()) / 2f);
        // ascent is negative, so subtracting the mean of descent and ascent lowers the baseline
        // until the glyphs' vertical middle sits on the centre.
        float y = r.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(text, r.exactCenterX(), y, textPaint);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        public TextDrawable buildRound(String text, int color) {
            return new TextDrawable(text, color);
        }
    }
}

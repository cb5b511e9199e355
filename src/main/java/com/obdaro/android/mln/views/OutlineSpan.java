package com.obdaro.android.mln.views;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ReplacementSpan;

/**
 * Draws its text twice: first as a dark outline, then filled in the text's own colour, so light
 * text stays readable over an image.
 */
public class OutlineSpan extends ReplacementSpan {
    private static final float STROKE_WIDTH = 3.0f;

    private final int mStrokeColor;
    private final float mStrokeWidth;

    public OutlineSpan(final int strokeColor, final float strokeWidth) {
        mStrokeColor = strokeColor;
        mStrokeWidth = strokeWidth;
    }

    /**
     * The whole text, outlined in black.
     */
    public static Spanned outlineTitle(final String text) {
        final SpannableString result = new SpannableString(text);
        result.setSpan(new OutlineSpan(Color.BLACK, STROKE_WIDTH), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return result;
    }

    @Override
    public int getSize(final Paint paint, final CharSequence text, final int start, final int end,
                       final Paint.FontMetricsInt fm) {
        if (fm != null) {
            paint.getFontMetricsInt(fm);
        }
        // The outline reaches half the stroke beyond each side of the glyphs.
        return Math.round(paint.measureText(text, start, end) + mStrokeWidth);
    }

    @Override
    public void draw(final Canvas canvas, final CharSequence text, final int start, final int end, final float x,
                     final int top, final int y, final int bottom, final Paint paint) {
        final Paint.Style style = paint.getStyle();
        final int color = paint.getColor();
        final float strokeWidth = paint.getStrokeWidth();
        final float textX = x + mStrokeWidth / 2;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(mStrokeWidth);
        paint.setColor(mStrokeColor);
        canvas.drawText(text, start, end, textX, y, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(color);
        canvas.drawText(text, start, end, textX, y, paint);

        paint.setStyle(style);
    }
}

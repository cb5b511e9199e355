/*
 * Draws a notification badge whose text and alert flag are set in the constructor and changed
 * through setText and setAlertEnabled, each of which asks the host to redraw. Each draw picks the
 * circle color from the alert flag, sizes the circle from the measured text and pins it to the top
 * right corner of the bounds. Alpha and color filter are held on the paints and take effect on the
 * next draw.
 */
package com.obdaro.android.mln.push;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.google.common.base.Optional;

/**
 * The badge drawn over the notifications button: a circle in the top right corner holding the
 * count text (e.g. "3" or "9+"). The circle is red while an alert is showing and grey otherwise;
 * with an alert and no text a small red dot is drawn. Nothing is drawn with neither.
 */
public class NotificationCountDrawable extends Drawable {
    private static final int ALERT_COLOR = Color.rgb(0xD3, 0x2F, 0x2F);
    private static final int NO_ALERT_COLOR = Color.rgb(0x61, 0x61, 0x61);
    /**
     * Sizes are in dp and scaled by the density read in the constructor; at density 2 the text is
     * 20 px and the dot radius 8 px.
     */
    private static final float TEXT_SIZE_DP = 10f;
    private static final float DOT_RADIUS_DP = 4f;

    private final Paint mCirclePaint;
    private final Paint mTextPaint;
    private final float mDensity;
    /**
     * Reused by every draw to measure the text, so draw allocates no new Rect.
     */
    private final Rect mTextBounds = new Rect();
    private Optional<String> mText;
    private boolean mAlertEnabled;
    /**
     * Kept apart from the paint because the circle paint's color, and with it its alpha, is set
     * anew on each draw.
     */
    private int mAlpha = 255;

    public NotificationCountDrawable(Context context, Optional<String> text, boolean alertEnabled) {
        mDensity = context.getResources().getDisplayMetrics().density;
        mText = text;
        mAlertEnabled = alertEnabled;

        mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCirclePaint.setStyle(Paint.Style.FILL);

        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(TEXT_SIZE_DP * mDensity);
    }

    public void setText(Optional<String> text) {
        mText = text;
        invalidateSelf();
    }

    public void setAlertEnabled(boolean alertEnabled) {
        mAlertEnabled = alertEnabled;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        mCirclePaint.setColor(mAlertEnabled ? ALERT_COLOR : NO_ALERT_COLOR);
        // setColor resets the alpha.
        mCirclePaint.setAlpha(mAlpha);

        if (mText.isPresent()) {
            String text = mText.get();
            mTextPaint.getTextBounds(text, 0, text.length(), mTextBounds);
            // Half the larger side of the text plus 3 dp of padding; text measuring 12 by 14 px at
            // density 2 gives 7 + 6 = 13 px.
            float radius = Math.max(mTextBounds.width(), mTextBounds.height()) / 2f + 3 * mDensity;
            // One radius in from the right and top edges, so the circle touches both.
            float centerX = bounds.right - radius;
            float centerY = bounds.top + radius;
            canvas.drawCircle(centerX, centerY, radius, mCirclePaint);
            // The text paint centers horizontally on centerX; adding half the text height puts the
            // baseline so the glyphs sit roughly centered vertically in the circle.
            canvas.drawText(text, centerX, centerY + mTextBounds.height() / 2f, mTextPaint);
        } else if (mAlertEnabled) {
            float radius = DOT_RADIUS_DP * mDensity;
            canvas.drawCircle(bounds.right - radius, bounds.top + radius, radius, mCirclePaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        mAlpha = alpha;
        mTextPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mCirclePaint.setColorFilter(colorFilter);
        mTextPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Translucent, since the badge covers only a corner of its bounds and its alpha can be
        // lowered.
        return PixelFormat.TRANSLUCENT;
    }
}

/*
 * Draws a single vertical column of filled dots, centred horizontally between the left and right
 * padding and centred vertically in the padded height. setBottomOverdraw adds extra pixels to the
 * height used for layout, so dots can be placed below the view's own bottom edge.
 */
package com.tk.ibb.izmirtrafik.view.public_transport;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.tk.ibb.izmirtrafik.R;
import com.tk.ibb.izmirtrafik.utils.ViewUtils;

public class TrainDotLineView extends View {
    private int bottomOverdraw = 0;
    private final Paint paint = new Paint();
    private final int dotRadius, dotSpacing;

    public TrainDotLineView(Context context) {
        this(context, null);
    }

    public TrainDotLineView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TrainDotLineView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint.setDither(true);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(context.getResources().getColor(R.color.dot_line));

        dotRadius = ViewUtils.getPixelsFromDp(context, 1.2f);
        dotSpacing = ViewUtils.getPixelsFromDp(context, 3f);
    }

    /**
     * Redraws only when the value actually changes.
     */
    public void setBottomOverdraw(int px) {
        if (bottomOverdraw != px) {
            bottomOverdraw = px;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final float w = getWidth(), h = getHeight() + bottomOverdraw;
        final float x = (w - getPaddingLeft() - getPaddingRight()) / 2f + getPaddingLeft();

        // Each dot takes its diameter plus one gap, but the last dot needs no trailing gap, so one
        // gap is added back before dividing. Example: radius 1, spacing 3 and padded height 20
        // give (20 + 3) / 5 = 4 dots.
        final int dotWtSpacing = dotRadius * 2 + dotSpacing;
        final int dotsCount = ((int) h - getPaddingTop() - getPaddingBottom() + dotSpacing) / dotWtSpacing;

        // The space left over after the dots is split evenly above and below, and adding the
        // radius moves y to the first dot's centre. Continuing the example: 4 dots span 17 px, so
        // (20 - 20 + 3) / 2 = 1.5, plus radius 1 puts the first centre 2.5 px below the top
        // padding.
        float y = (h - getPaddingTop() - getPaddingBottom() - dotWtSpacing * dotsCount + dotSpacing) / 2f + getPaddingTop() + dotRadius;

        for (int i = 0; i < dotsCount; ++i)
            canvas.drawCircle(x, y + i * dotWtSpacing, dotRadius, paint);
    }
}

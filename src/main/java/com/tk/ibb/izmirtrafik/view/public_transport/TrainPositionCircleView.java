/*
 * Draws a position marker at a vertical offset inside the view. It first draws a filled circle in
 * the app's white colour, then a stroked ring of the same radius in a colour the caller chooses.
 * Nothing is drawn until setState supplies a y coordinate.
 */
package com.tk.ibb.izmirtrafik.view.public_transport;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.tk.ibb.izmirtrafik.R;
import com.tk.ibb.izmirtrafik.utils.ViewUtils;

public class TrainPositionCircleView extends View {
    private final Paint paintStroke, paintFill;

    private final int bgRadius, fgRadius;
    /**
     * Integer.MIN_VALUE means no position has been set yet, and onDraw draws nothing while it
     * holds.
     */
    private int centerY = Integer.MIN_VALUE;

    public TrainPositionCircleView(Context context) {
        this(context, null);
    }

    public TrainPositionCircleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TrainPositionCircleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paintStroke = new Paint();
        paintStroke.setDither(true);
        paintStroke.setAntiAlias(true);
        paintStroke.setStyle(Paint.Style.STROKE);
        // A stroke is centred on the circle's outline, so half of the 2.2 dp width lies outside
        // the 4.2 dp white fill and half lies over it.
        paintStroke.setStrokeWidth(ViewUtils.getPixelsFromDp(context, 2.2f));

        paintFill = new Paint();
        paintFill.setDither(true);
        paintFill.setAntiAlias(true);
        paintFill.setStyle(Paint.Style.FILL);
        paintFill.setColor(ContextCompat.getColor(context, R.color.colorAppWhite));

        bgRadius = ViewUtils.getPixelsFromDp(context, 4.2f);
        fgRadius = ViewUtils.getPixelsFromDp(context, 4.2f);
    }

    public void setState(int Y, int color) {
        // The stroke paint's colour serves as the stored colour, so a change to either the y
        // position or the colour triggers a redraw.
        if (centerY != Y || color != paintStroke.getColor()) {
            centerY = Y;
            paintStroke.setColor(color);
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (centerY != Integer.MIN_VALUE) {
            // Width is divided as an int before it becomes a float, so an odd width such as 21
            // centres at 10, not 10.5.
            final float x = getWidth() / 2;
            canvas.drawCircle(x, centerY, bgRadius, paintFill);
            canvas.drawCircle(x, centerY, fgRadius, paintStroke);
        }
    }
}

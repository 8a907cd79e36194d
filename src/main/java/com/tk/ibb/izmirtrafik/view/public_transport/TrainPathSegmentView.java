/*
 * Draws one node of a vertical route diagram. It can draw a line from the centre up to the top
 * edge and a line from the centre down to the bottom edge, then always draws a filled circle at
 * the centre last, so the circle covers both line ends. What to draw comes from an immutable
 * PathSegmentState, which setState swaps in and redraws only when the new state differs by value.
 * One Path and two Paints are reused across every draw.
 */
package com.tk.ibb.izmirtrafik.view.public_transport;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.tk.ibb.izmirtrafik.utils.ViewUtils;

public class TrainPathSegmentView extends View {
    /**
     * paintStroke's colour and width are set again for each line in onDraw, so they carry nothing
     * between draws.
     */
    private final Paint paintStroke, paintFill;

    private final Path path;
    private final int circleRadius;
    private PathSegmentState state;

    public TrainPathSegmentView(Context context) {
        this(context, null);
    }

    public TrainPathSegmentView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TrainPathSegmentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paintStroke = new Paint();
        paintStroke.setDither(true);
        paintStroke.setAntiAlias(true);
        paintStroke.setStyle(Paint.Style.STROKE);

        paintFill = new Paint();
        paintFill.setDither(true);
        paintFill.setAntiAlias(true);
        paintFill.setStyle(Paint.Style.FILL);

        path = new Path();
        circleRadius = ViewUtils.getPixelsFromDp(context, 3.5f);
        // Until setState is called, the node shows thick lines both ways, all in red.
        state = new PathSegmentState(
                PathSegmentState.LINE_TYPE_THICK, PathSegmentState.LINE_TYPE_THICK,
                Color.RED, Color.RED, Color.RED
        );
    }

    public void setState(PathSegmentState state) {
        // Compares by value through PathSegmentState.equals, so passing a new but equal instance
        // causes no redraw.
        if (!this.state.equals(state)) {
            this.state = state;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final float w = getWidth(), h = getHeight();
        final float centerX = w / 2f, centerY = h / 2f;

        if (state.lineTypeUp != PathSegmentState.LINE_TYPE_NONE) {
            paintStroke.setColor(state.colorTop);
            // The stroke is 1 dp for the thin type and 2 dp for any other value that is not none.
            // Values outside the three constants are therefore drawn as thick.
            paintStroke.setStrokeWidth(ViewUtils.getPixelsFromDp(getContext(), state.lineTypeUp == PathSegmentState.LINE_TYPE_THIN ? 1 : 2));

            // rewind empties the shared path. Without it, the bottom drawPath would also redraw
            // the top line, in the bottom colour.
            path.rewind();
            path.moveTo(centerX, centerY);
            path.lineTo(centerX, 0);
            canvas.drawPath(path, paintStroke);
        }

        if (state.lineTypeBottom != PathSegmentState.LINE_TYPE_NONE) {
            paintStroke.setColor(state.colorBottom);
            paintStroke.setStrokeWidth(ViewUtils.getPixelsFromDp(getContext(), state.lineTypeBottom == PathSegmentState.LINE_TYPE_THIN ? 1 : 2));

            path.rewind();
            path.moveTo(centerX, centerY);
            path.lineTo(centerX, h);
            canvas.drawPath(path, paintStroke);
        }

        paintFill.setColor(state.colorCenter);
        canvas.drawCircle(centerX, centerY, circleRadius, paintFill);
    }

    /**
     * Immutable value for a node: a line type (one of the LINE_TYPE constants) for the upper and
     * lower halves, plus the colours of the top line, centre circle and bottom line.
     */
    public static class PathSegmentState {
        public static final int LINE_TYPE_NONE = 0, LINE_TYPE_THIN = 1, LINE_TYPE_THICK = 2;
        public final int lineTypeUp, lineTypeBottom, colorTop, colorCenter, colorBottom;

        public PathSegmentState(int lineTypeUp, int lineTypeBottom, int colorTop, int colorCenter, int colorBottom) {
            this.lineTypeUp = lineTypeUp;
            this.lineTypeBottom = lineTypeBottom;
            this.colorTop = colorTop;
            this.colorCenter = colorCenter;
            this.colorBottom = colorBottom;
        }

        @Override
        public int hashCode() {
            // Folds all five fields together with multiplier 29. These are the same fields that
            // equals compares, so equal states hash equally.
            return ((((lineTypeUp + 17 * 29) * 29 + lineTypeBottom) * 29 + colorTop) * 29 + colorCenter) * 29 + colorBottom;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (!(o instanceof PathSegmentState))
                return false;
            PathSegmentState lhs = (PathSegmentState) o;
            return lhs != null
                    && lineTypeUp == lhs.lineTypeUp && lineTypeBottom == lhs.lineTypeBottom
                    && colorTop == lhs.colorTop && colorCenter == lhs.colorCenter && colorBottom == lhs.colorBottom;
        }
    }
}

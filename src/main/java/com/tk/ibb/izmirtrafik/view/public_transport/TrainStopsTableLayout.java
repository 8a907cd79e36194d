/*
 * A TableLayout that clips every child tagged with the intermediate-stop id to the area below its
 * second child. Such rows stay hidden while they are positioned above that line. Other children
 * draw normally.
 */
package com.tk.ibb.izmirtrafik.view.public_transport;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TableLayout;

import com.tk.ibb.izmirtrafik.R;

public class TrainStopsTableLayout extends TableLayout {

    public TrainStopsTableLayout(Context context) {
        this(context, null);
    }

    public TrainStopsTableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setChildrenDrawingOrderEnabled(true);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean v;
        if (child.getTag(R.id.fj_detail_trip_intermediate_stop) != null) {
            // Intermediate stops are clipped below the second row so they slide in from under it
            canvas.save();
            // The clip's top is the bottom of child 1, in this layout's coordinates, so the layout
            // needs at least two children.
            canvas.clipRect(0, getChildAt(1).getBottom(), child.getWidth(), getBottom());
            v = super.drawChild(canvas, child, drawingTime);
            // Restoring the canvas here keeps the clip from affecting the children drawn after
            // this one.
            canvas.restore();
        } else {
            v = super.drawChild(canvas, child, drawingTime);
        }
        return v;
    }
}

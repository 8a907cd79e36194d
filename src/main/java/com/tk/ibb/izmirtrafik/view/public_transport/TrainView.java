/*
 * Shows one train leg of a connection: vehicle icon and name, direction, departure and arrival
 * stops, a summary row counting intermediate stops, an optional delay line and a dotted connector.
 * onFinishInflate must run before setTrip, which fills these views from a trip and removes any
 * rows left from an earlier expansion. Tapping the summary row calls setExpanded. Expanding
 * inflates one row per stop strictly between the trip's from and to indices, inserts the rows
 * between the summary row and the arrival row, and can slide them in or out over 200 ms. Expansion
 * is not stored in a field; it is read from the child positions in rootStops.
 */
package com.tk.ibb.izmirtrafik.view.public_transport;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tk.ibb.izmirtrafik.R;
import com.tk.ibb.izmirtrafik.public_transport.crws.CrwsConnections;
import com.tk.ibb.izmirtrafik.public_transport.crws.CrwsTrains;
import com.tk.ibb.izmirtrafik.public_transport.style.CustomHtml;
import com.tk.ibb.izmirtrafik.utils.AppUtils;
import com.tk.ibb.izmirtrafik.utils.TimeAndDistanceUtils;
import com.tk.ibb.izmirtrafik.utils.ViewUtils;

import java.util.ArrayList;

public class TrainView extends RelativeLayout {

    private ImageView ivVehIcon;
    private TextView txtVehName, txtDir;

    private ViewGroup rootStops;
    private TextView txtDepTime, txtDepStop, txtIntermediateStops, txtArrTime, txtArrStop, txtDelay;
    private View rootIntermediateStops, rootArrStop;
    private ImageView iconIntermediateStops;

    private TrainDotLineView dotLineView;

    /**
     * Kept so setExpanded knows which route indices to inflate.
     */
    private CrwsConnections.CrwsConnectionTrainInfo trip;
    /**
     * The rows added by the most recent expansion, which the slide animations move.
     */
    private final ArrayList<View> intermediateStops = new ArrayList<>();
    /**
     * Non-null only while an expand or collapse animation is running.
     */
    private Animator expandAnim;

    public TrainView(Context context) {
        super(context);
    }

    public TrainView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TrainView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        ivVehIcon = (ImageView) findViewById(R.id.iv_veh_icon);
        txtVehName = (TextView) findViewById(R.id.txt_veh_name);

        txtDir = (TextView) findViewById(R.id.txt_dir);

        rootStops = (ViewGroup) findViewById(R.id.root_stops);

        txtDepTime = (TextView) findViewById(R.id.txt_dep_time);
        txtDepStop = (TextView) findViewById(R.id.txt_dep_stop);

        rootIntermediateStops = findViewById(R.id.root_intermediate_stops);
        iconIntermediateStops = (ImageView) findViewById(R.id.icon_intermediate_stops);
        txtIntermediateStops = (TextView) findViewById(R.id.txt_intermediate_stops);

        rootArrStop = findViewById(R.id.root_arr_stop);
        txtArrTime = (TextView) findViewById(R.id.txt_arr_time);
        txtArrStop = (TextView) findViewById(R.id.txt_arr_stop);

        txtDelay = (TextView) findViewById(R.id.txt_delay);

        dotLineView = (TrainDotLineView) findViewById(R.id.dot_line_view);
        // The connector draws 20 dp past its own bottom edge.
        dotLineView.setBottomOverdraw(ViewUtils.getPixelsFromDp(getContext(), 20f));

        rootIntermediateStops.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // isExpanded(true) first finishes any running animation, so a tap during a slide
                // jumps to that slide's end state and then toggles from there.
                setExpanded(!isExpanded(true), true);
            }
        });
    }

    public boolean isExpanded(boolean finishAnimFirst) {
        if (finishAnimFirst && expandAnim != null) {
            // Ending the animator runs its end listener straight away. That listener clears
            // expandAnim and, for a collapse, removes the rows, so the index check below sees the
            // finished layout.
            expandAnim.end();
            expandAnim = null;
        }
        // Expanded means at least one child sits between the summary row and the arrival row.
        // Example: summary at index 2 and arrival at 5 gives 3 < 5, which is true.
        return rootStops.indexOfChild(rootIntermediateStops) + 1 < rootStops.indexOfChild(rootArrStop);
    }

    public void setTrip(CrwsConnections.CrwsConnectionTrainInfo t, boolean isLast) {
        trip = t;

        final CrwsTrains.CrwsTrainDataInfo data = t.getTrainData();
        final int vehIconResourceId = AppUtils.getVehIconResource(data.getInfo().getId());
        // A resource id of 0 means there is no icon. INVISIBLE keeps the icon's space, so the name
        // does not shift.
        if (vehIconResourceId != 0) {
            ivVehIcon.setVisibility(VISIBLE);
            ivVehIcon.setImageResource(vehIconResourceId);
        } else {
            ivVehIcon.setVisibility(INVISIBLE);
        }

        txtVehName.setText(CustomHtml.getTripNameWithFixedCodes(getContext(), data.getInfo().getFullName(), data.getInfo().getFixedCodes()));

        // The direction is the last station of the whole route, not the stop at t.getTo(). The
        // route must not be empty.
        txtDir.setText(getContext().getString(R.string.direction) + " " + data.getRoute().get(data.getRoute().size() - 1).getStation().getName());

        // Drops rows added by an earlier expansion and turns the arrow back down. Its padding
        // reset is overridden by the branch below.
        removeIntermediateStops();
        iconIntermediateStops.setImageResource(R.drawable.ic_publictransport_triangle_down);

        // Update departure and arrival times and stations names
        setupStop(data.getRoute().get(t.getFrom()), false, txtDepTime, txtDepStop, true);
        // Only the arrival row shows the arrival time; the departure row shows the departure time.
        setupStop(data.getRoute().get(t.getTo()), true, txtArrTime, txtArrStop, true);

        // from and to are route indices, and only the stops strictly between them count. Example:
        // from 3 and to 7 give 3 intermediate stops, while adjacent stops give 0 and hide the
        // summary row.
        final int intermediateStopsCount = t.getTo() - t.getFrom() - 1;
        if (intermediateStopsCount <= 0) {
            rootIntermediateStops.setVisibility(GONE);
            // When the summary row is hidden, the arrival row gets a small top padding in place of
            // that row.
            rootArrStop.setPadding(rootArrStop.getPaddingLeft(), getResources().getDimensionPixelOffset(R.dimen.margin_vert_small), rootArrStop.getPaddingRight(), rootArrStop.getPaddingBottom());
        } else {
            rootIntermediateStops.setVisibility(VISIBLE);
            txtIntermediateStops.setText(getResources().getQuantityString(R.plurals.intermediate_stop, intermediateStopsCount, intermediateStopsCount));
            rootArrStop.setPadding(rootArrStop.getPaddingLeft(), 0, rootArrStop.getPaddingRight(), rootArrStop.getPaddingBottom());
        }

        final String delayHtml = CustomHtml.getDelayTextHtml(getContext(), t.getDelay(), t.getDelayText(), t.getFromTable());
        // An empty delay text hides the delay line altogether.
        if (!TextUtils.isEmpty(delayHtml)) {
            txtDelay.setVisibility(VISIBLE);
            txtDelay.setText(CustomHtml.fromHtmlWithCustomSpans(getContext(), delayHtml));
            ((LayoutParams) dotLineView.getLayoutParams()).addRule(ALIGN_BOTTOM, R.id.txt_delay);
        } else {
            txtDelay.setVisibility(GONE);
            ((LayoutParams) dotLineView.getLayoutParams()).addRule(ALIGN_BOTTOM, R.id.root_stops);

        }

        // The last leg has no connector below it.
        dotLineView.setVisibility(isLast ? GONE : VISIBLE);
    }

    public void setExpanded(boolean expanded, boolean animate) {
        // Nothing happens unless a trip is set, it has at least one intermediate stop, and the
        // requested state differs from the current one. The isExpanded(true) call also finishes
        // any running animation first.
        if (trip != null && (trip.getFrom() + 1 < trip.getTo()) && isExpanded(true) != expanded) {
            final Context context = getContext();
            if (expanded) {
                final LayoutInflater inflater = LayoutInflater.from(context);

                // The list is refilled with only the new rows, so the slide and a later collapse
                // act on exactly these.
                intermediateStops.clear();
                for (int i = trip.getFrom() + 1; i < trip.getTo(); ++i) {
                    final View v = inflater.inflate(R.layout.detail_intermediate_stop, rootStops, false);
                    // This tag is the marker TrainStopsTableLayout checks before clipping a child,
                    // so rows are hidden while they sit above its second row.
                    v.setTag(R.id.fj_detail_trip_intermediate_stop, Boolean.TRUE);
                    setupStop(trip.getTrainData().getRoute().get(i), false, (TextView) v.findViewById(R.id.txt_time), (TextView) v.findViewById(R.id.txt_stop), false);
                    // Each row goes in just before the arrival row, so the rows keep route order.
                    rootStops.addView(v, rootStops.indexOfChild(rootArrStop));
                    intermediateStops.add(v);
                }

                // While expanded, the arrival row uses a larger top padding, which
                // removeIntermediateStops resets to 0.
                rootArrStop.setPadding(rootArrStop.getPaddingLeft(), getResources().getDimensionPixelOffset(R.dimen.margin_vert_small_normal), rootArrStop.getPaddingRight(), rootArrStop.getPaddingBottom());

                if (animate) {
                    // Row positions are known only after layout, so the offsets are computed in a
                    // listener that runs once after the next layout.
                    ViewUtils.addOnGlobalLayoutCalledOnce(rootStops, new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // h is the gap the new rows fill, from the summary row's bottom to the
                            // arrival row's top. Each row starts shifted up by h and animates back
                            // to its laid-out place.
                            final int h = rootArrStop.getTop() - rootIntermediateStops.getBottom();
                            final ArrayList<Animator> anims = new ArrayList<>(intermediateStops.size());
                            for (View v : intermediateStops) {
                                v.setTranslationY(-h);
                                anims.add(ObjectAnimator.ofFloat(v, View.TRANSLATION_Y, 0f));
                            }
                            final AnimatorSet animSet = new AnimatorSet();
                            animSet.playTogether(anims);
                            animSet.setDuration(200);
                            animSet.addListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    expandAnim = null;
                                    // The arrow flips up only after the rows have finished
                                    // sliding.
                                    iconIntermediateStops.setImageResource(R.drawable.ic_publictransport_triangle_up);
                                }
                            });
                            expandAnim = animSet;
                            animSet.start();
                        }
                    });
                } else {
                    iconIntermediateStops.setImageResource(R.drawable.ic_publictransport_triangle_up);
                }
            } else {
                if (animate) {
                    // The collapse slides every row up by the current gap. The rows stay in
                    // rootStops until the animation ends, and only then does the end listener
                    // remove them.
                    final int h = rootArrStop.getTop() - rootIntermediateStops.getBottom();
                    final ArrayList<Animator> anims = new ArrayList<>(intermediateStops.size());
                    for (View v : intermediateStops)
                        anims.add(ObjectAnimator.ofFloat(v, View.TRANSLATION_Y, -h));
                    final AnimatorSet animSet = new AnimatorSet();
                    animSet.playTogether(anims);
                    animSet.setDuration(200);
                    animSet.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            expandAnim = null;
                            removeIntermediateStops();

                            iconIntermediateStops.setImageResource(R.drawable.ic_publictransport_triangle_down);
                        }
                    });
                    expandAnim = animSet;
                    animSet.start();

                } else {
                    // Without animation, the rows are removed at once and the arrow turns back
                    // down.
                    removeIntermediateStops();

                    iconIntermediateStops.setImageResource(R.drawable.ic_publictransport_triangle_down);
                }
            }
        }
    }

    private void setupStop(CrwsTrains.CrwsTrainRouteInfo s, boolean useArrTime, TextView txtTime, TextView txtStop, boolean showFixedCodes) {
        // Chooses the arrival or departure time according to useArrTime and passes that flag on to
        // the formatter.
        txtTime.setText(TimeAndDistanceUtils.getTimeToString(getContext(), useArrTime ? s.getArrDateTimeValid() : s.getDepDateTimeValid(), useArrTime));
        // Departure and arrival rows show the station name with fixed codes, while intermediate
        // rows show only the plain name.
        txtStop.setText(showFixedCodes ? CustomHtml.getStationNameWithFixedCodes(getContext(), s.getStation().getName(), s.getStation().getFixedCodes(), s.getFixedCodes()) : s.getStation().getName());
    }

    private void removeIntermediateStops() {
        // Removes every child between the summary row and the arrival row. Example: indices 2 and
        // 6 remove 3 views starting at index 3. It then resets the arrival row's top padding to 0,
        // even when nothing was removed.
        final int rootIntermediateStopsInd = rootStops.indexOfChild(rootIntermediateStops), rootArrStopInd = rootStops.indexOfChild(rootArrStop);
        if (rootIntermediateStopsInd + 1 < rootArrStopInd) {
            rootStops.removeViews(rootIntermediateStopsInd + 1, rootArrStopInd - rootIntermediateStopsInd - 1);
        }
        rootArrStop.setPadding(rootArrStop.getPaddingLeft(), 0, rootArrStop.getPaddingRight(), rootArrStop.getPaddingBottom());
    }
}

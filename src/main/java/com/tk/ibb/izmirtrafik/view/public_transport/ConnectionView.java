/*
 * Renders one journey as a list: a header row with the time to departure plus the duration and
 * distance, then a trip row for each leg, with a transfer row before any leg that has a transfer
 * time. Rows are view holders whose views carry the holder as their tag. setJourney reuses the
 * child at each position when its holder type fits, otherwise takes a holder from a shared
 * FjResultJourneyViewCache, and puts the rows it removes back into that cache. init must hand over
 * the cache before setJourney is called, and the connection must have at least one leg.
 */
package com.tk.ibb.izmirtrafik.view.public_transport;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tk.ibb.izmirtrafik.R;
import com.tk.ibb.izmirtrafik.common.GlobalContext;
import com.tk.ibb.izmirtrafik.public_transport.crws.CrwsConnections;
import com.tk.ibb.izmirtrafik.public_transport.crws.CrwsTrains;
import com.tk.ibb.izmirtrafik.public_transport.lib.base.Exceptions;
import com.tk.ibb.izmirtrafik.public_transport.lib.utils.EqualsUtils;
import com.tk.ibb.izmirtrafik.public_transport.style.CustomHtml;
import com.tk.ibb.izmirtrafik.utils.AppUtils;
import com.tk.ibb.izmirtrafik.utils.TimeAndDistanceUtils;
import com.tk.ibb.izmirtrafik.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Stack;

import org.joda.time.Interval;

public class ConnectionView extends LinearLayout {
    private final TextView txtHeaderLeft;
    private final TextView txtHeaderRight;
    /**
     * Position of the header among the children; leg rows are placed starting right after it.
     */
    private final int rootHeaderInd;

    /**
     * Last connection shown; when setJourney gets an equal one, only the left header is refreshed.
     */
    private CrwsConnections.CrwsConnectionInfo connection;

    /**
     * Holders for the current rows in display order, rebuilt whenever the connection changes.
     */
    private final ArrayList<ViewHolderBase> sections = new ArrayList<>();

    private FjResultJourneyViewCache cache;

    private GlobalContext gct;

    private OnBtnBuyTicketClickListener onBtnBuyTicketClickListener;

    public interface OnBtnBuyTicketClickListener {
        void onBtnBuyTicketClick(CrwsConnections.CrwsConnectionInfo connection);
    }

    public ConnectionView(Context context) {
        this(context, null);
    }

    public ConnectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflating with this view as root adds the layout's views as direct children, so they are
        // in place before any leg rows are inserted.
        LayoutInflater.from(context).inflate(R.layout.results_journey, this);

        setOrientation(VERTICAL);
        setClipChildren(false);
        setClipToPadding(false);
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), context.getResources().getDimensionPixelOffset(R.dimen.padding_small));

        txtHeaderLeft = (TextView)findViewById(R.id.txt_header_left);
        txtHeaderRight = (TextView)findViewById(R.id.txt_header_right);
        rootHeaderInd = indexOfChild(findViewById(R.id.root_header));

        txtHeaderLeft.setText("");
        txtHeaderRight.setText("");

        // Descendants can't take focus, so none of the rows or their texts receive it.
        setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    }

    public void init(FjResultJourneyViewCache cache) {
        this.cache = cache;
        this.gct = cache.getGct();
    }

    /**
     * The first leg's departure time sets the left header on every call, since the time left until
     * departure changes; the rows are rebuilt only for a new connection.
     */
    public void setJourney(final CrwsConnections.CrwsConnectionInfo con, Interval normalTimeInterval) {
        txtHeaderLeft.setText(CustomHtml.fromHtmlWithCustomSpans(getContext(), TimeAndDistanceUtils.getTimeToDepartureHtml(getContext(), con.getTrains().get(0).getDateTime1(), false, normalTimeInterval)));

        if (!EqualsUtils.equalsCheckNull(connection, con)) {
            connection = con;
            // Duration and distance are joined with a comma only when both are present: "25 min"
            // and "3 km" give "25 min, 3 km", while an empty duration gives "3 km".
            StringBuilder b = new StringBuilder(con.getTimeLength());
            if (con.getDistance().length() > 0) {
                if (con.getTimeLength().length() > 0) {
                    b.append(", ");
                }
                b.append(con.getDistance());
            }
            txtHeaderRight.setText(b);

            sections.clear();
            // currViewInd is the next child position to fill and moves forward past every row
            // placed or reused.
            int currViewInd = rootHeaderInd + 1;
            for (int i = 0; i < con.getTrains().size(); i++) {
                CrwsConnections.CrwsConnectionTrainInfo train = con.getTrains().get(i);

                // The child at the current position is read once per leg and checked first for a
                // transfer holder, then for a trip holder.
                View v = tryGetFjViewAt(currViewInd);

                // A positive link distance means a transfer precedes this leg, so its row goes
                // before the trip row.
                if (train.getLinkDist() > 0) {
                    ViewHolderTransfer fjViewHolderTransfer;
                    if (v != null && v.getTag() instanceof ViewHolderTransfer) {
                        fjViewHolderTransfer = (ViewHolderTransfer) v.getTag();
                        fjViewHolderTransfer.setup(train.getLinkDist());

                        ++currViewInd;
                    } else {
                        fjViewHolderTransfer = cache.loadTransfer(this, train.getLinkDist());
                        View view = fjViewHolderTransfer.getView();
                        addView(view, currViewInd++);
                    }
                    sections.add(fjViewHolderTransfer);
                }

                // isBeforeTransfer is true when the next leg starts with a transfer; the trip row
                // uses both flags to hide or shorten its connecting line.
                boolean isLast = i + 1 < con.getTrains().size() ? false : true;
                boolean isBeforeTransfer = !isLast && con.getTrains().get(i + 1).getLinkDist() > 0 ? true : false;

                ViewHolderTrip fjViewHolderTrip;
                if (v != null && v.getTag() instanceof ViewHolderTrip) {
                    fjViewHolderTrip = (ViewHolderTrip) v.getTag();
                    fjViewHolderTrip.setup(train, isLast, isBeforeTransfer);
                    ++currViewInd;
                } else {
                    // The child here does not hold a trip, so it is removed and saved to the cache
                    // before a trip row is inserted. If v held a transfer and this leg has none,
                    // that old transfer row is the one removed here.
                    tryRemoveFjViewAt(currViewInd);
                    fjViewHolderTrip = cache.loadTrip(this, train, isLast, isBeforeTransfer);
                    View view = fjViewHolderTrip.getView();
                    addView(view, currViewInd++);
                }
                sections.add(fjViewHolderTrip);
            }

            // Children left after the last leg's row come from a longer earlier journey. They are
            // gathered first because removing them shifts the indexes, and then their holders go
            // back into the cache.
            if (currViewInd < getChildCount()) {
                View[] tmp = new View[getChildCount() - currViewInd];
                for (int i = 0; i < tmp.length; i++) {
                    tmp[i] = getChildAt(currViewInd + i);
                }
                removeViews(currViewInd, tmp.length);
                for (int i = 0; i < tmp.length; i++) {
                    cache.save((ViewHolderBase) tmp[i].getTag());
                }
            }
        }
    }

    /**
     * The last child is never returned, so it is never reused for a leg row.
     */
    private View tryGetFjViewAt(int viewInd) {
        return viewInd < getChildCount()-1 ? getChildAt(viewInd) : null;
    }

    /**
     * Uses the same bound as tryGetFjViewAt, so the last child is never removed here.
     */
    private void tryRemoveFjViewAt(int viewInd) {
        if (viewInd < getChildCount()-1) {
            removeFjViewAt(viewInd);
        }
    }

    /**
     * The removed view's holder is saved so a later row can reuse it.
     */
    private void removeFjViewAt(int viewInd) {
        View v = getChildAt(viewInd);
        removeViewAt(viewInd);
        cache.save((ViewHolderBase) v.getTag());
    }

    /**
     * Common type for row holders, letting sections and the cache handle trips and transfers
     * alike.
     */
    private static abstract class ViewHolderBase {
        public abstract View getView();
        public abstract boolean isTransfer();
    }

    /**
     * One leg row; the inflated view keeps this holder as its tag, which is how setJourney
     * recognizes it for reuse.
     */
    private static class ViewHolderTrip extends ViewHolderBase {
        private final View view;

        private final ImageView ivVehIcon;
        private final TextView txtVehName;
        private final TextView txtDepTime;
        private final TextView txtDepStop;
        private final TextView txtArrTime;
        private final TextView txtArrStop;
        private final TextView txtDelay;

        private final TrainDotLineView dotLineView;

        private final Context context;

        public ViewHolderTrip(Context context, LayoutInflater inflater, ViewGroup parent) {
            view = inflater.inflate(R.layout.result_trip, parent, false);

            ivVehIcon = (ImageView)view.findViewById(R.id.iv_veh_icon);
            txtVehName = (TextView)view.findViewById(R.id.txt_veh_name);
            txtDepTime = (TextView)view.findViewById(R.id.txt_dep_time);
            txtDepStop = (TextView)view.findViewById(R.id.txt_dep_stop);
            txtArrTime = (TextView)view.findViewById(R.id.txt_arr_time);
            txtArrStop = (TextView)view.findViewById(R.id.txt_arr_stop);
            txtDelay = (TextView)view.findViewById(R.id.txt_delay);

            dotLineView = (TrainDotLineView)view.findViewById(R.id.dot_line_view);

            this.context = context;

            view.setTag(this);
        }

        @Override
        public View getView() {
            return view;
        }

        @Override
        public boolean isTransfer() {
            return false;
        }

        /**
         * Fills the row from the leg's train data, whose route list is indexed by the leg's from
         * and to positions to get the departure and arrival stops.
         */
        public void setup(
                CrwsConnections.CrwsConnectionTrainInfo trip,
                boolean isLast,
                boolean isBeforeTransfer
        ) {
            CrwsTrains.CrwsTrainDataInfo data = trip.getTrainData();
            CrwsTrains.CrwsTrainRouteInfo tripStopDep = data.getRoute().get(trip.getFrom());
            CrwsTrains.CrwsTrainRouteInfo tripStopArr = data.getRoute().get(trip.getTo());

            int vehIconResourceId = AppUtils.getVehIconResource(data.getInfo().getId());
            // When no icon resource exists (id 0), the icon is made invisible rather than gone, so
            // it still takes its space.
            if(vehIconResourceId != 0) {
                ivVehIcon.setVisibility(VISIBLE);
                ivVehIcon.setImageResource(vehIconResourceId);
            } else {
                ivVehIcon.setVisibility(INVISIBLE);
            }
            txtVehName.setText(CustomHtml.getTripNameWithFixedCodes(context, data.getInfo().getFullName(), data.getInfo().getFixedCodes()));
            txtDepTime.setText(TimeAndDistanceUtils.getTimeToString(context, trip.getDateTime1(), false, true));
            txtDepStop.setText(CustomHtml.getStationNameWithFixedCodes(context, tripStopDep.getStation().getName(), tripStopDep.getStation().getFixedCodes(), tripStopDep.getFixedCodes()));
            txtArrTime.setText(TimeAndDistanceUtils.getTimeToString(context, trip.getDateTime2(), true, true));
            txtArrStop.setText(CustomHtml.getStationNameWithFixedCodes(context, tripStopArr.getStation().getName(), tripStopArr.getStation().getFixedCodes(), tripStopArr.getFixedCodes()));

            String delay = CustomHtml.getDelayTextHtml(context, trip.getDelay(), trip.getDelayText(), trip.getFromTable());
            // An empty delay text hides the delay view entirely.
            if (delay.length() == 0) {
                txtDelay.setVisibility(GONE);
            } else {
                txtDelay.setVisibility(VISIBLE);
                txtDelay.setText(CustomHtml.fromHtmlWithCustomSpans(context, delay));
            }

            // The last leg has nothing below it, so its connecting line is hidden.
            if(isLast) {
                dotLineView.setVisibility(GONE);
            } else {
                dotLineView.setVisibility(VISIBLE);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)dotLineView.getLayoutParams();
                // The line ends at the lowest text shown: the delay text when present, otherwise
                // the arrival stop.
                int anchor = delay.length() > 0 ? R.id.txt_delay : R.id.txt_arr_stop;
                // The rule is set and a layout pass requested only when the anchor changes, so a
                // reused row with the same anchor is not laid out again.
                if (layoutParams.getRules()[RelativeLayout.ALIGN_BOTTOM] != anchor) {
                    layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, anchor);
                    dotLineView.requestLayout();
                }
                // The line runs 6 dp past its anchor when a transfer row follows and 16 dp
                // otherwise; transfer rows use 12 dp.
                dotLineView.setBottomOverdraw(ViewUtils.getPixelsFromDp(context, isBeforeTransfer ? 6 : 16));
            }
        }
    }

    /**
     * Transfer row between legs; its icon and line overdraw are set once in the constructor, so
     * setup only has to change the minutes.
     */
    private static class ViewHolderTransfer extends ViewHolderBase {
        private final View view;

        private final TextView txtTransferIcon;
        private final TextView txtTransfer;
        private final TrainDotLineView dotLineView;

        private final Context context;

        public ViewHolderTransfer(Context context, LayoutInflater inflater, ViewGroup parent) {
            view = inflater.inflate(R.layout.result_transfer, parent, false);

            txtTransferIcon = (TextView)view.findViewById(R.id.txt_transfer_icon);
            txtTransfer = (TextView)view.findViewById(R.id.txt_transfer);

            dotLineView = (TrainDotLineView)view.findViewById(R.id.dot_line_view);

            this.context = context;

            txtTransferIcon.setText(CustomHtml.fromHtmlWithCustomSpans(context, CustomHtml.getTransferIconHtml()));

            dotLineView.setBottomOverdraw(ViewUtils.getPixelsFromDp(context, 12));

            view.setTag(this);
        }

        @Override
        public View getView() {
            return view;
        }

        @Override
        public boolean isTransfer() {
            return true;
        }

        public void setup(int minutes) {
            // The placeholder "^d^" in the string resource is replaced by the minutes, so 5 puts
            // "5" in its place.
            txtTransfer.setText(context.getString(R.string.transfer_cca).replace("^d^", String.valueOf(minutes)));
        }
    }

    /**
     * Pools detached row holders by type so rows can be reused by every ConnectionView that shares
     * this cache.
     */
    public static class FjResultJourneyViewCache {
        private final GlobalContext gct;
        private final Context context;
        private final LayoutInflater inflater;

        private final Stack<ViewHolderTrip> trips = new Stack<>();
        private final Stack<ViewHolderTransfer> transfers = new Stack<>();

        public FjResultJourneyViewCache(GlobalContext gct, Context context) {
            this.gct = gct;
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        public GlobalContext getGct() {
            return gct;
        }

        /**
         * Any holder type other than trip or transfer raises NotImplementedException.
         */
        public void save(ViewHolderBase holder) {
            if (holder instanceof ViewHolderTrip) {
                trips.push((ViewHolderTrip) holder);
            } else if (holder instanceof ViewHolderTransfer) {
                transfers.push((ViewHolderTransfer) holder);
            } else {
                throw new Exceptions.NotImplementedException();
            }
        }

        public ViewHolderTrip loadTrip(ViewGroup parent,
                                       final CrwsConnections.CrwsConnectionTrainInfo trip,
                                       boolean isLast,
                                       boolean isBeforeTransfer) {
            // Takes the most recently saved trip holder if there is one, otherwise inflates a new
            // row against parent without attaching it; either way the holder is set up before it
            // is returned.
            ViewHolderTrip holder = trips.size() > 0
                    ? trips.pop()
                    : new ViewHolderTrip(context, inflater, parent);
            holder.setup(trip, isLast, isBeforeTransfer);
            return holder;
        }

        /**
         * Works like loadTrip, but for transfer rows and their minutes.
         */
        public ViewHolderTransfer loadTransfer(ViewGroup parent, int transferMinutes) {
            ViewHolderTransfer transfer = transfers.size() > 0
                    ? transfers.pop()
                    : new ViewHolderTransfer(context, inflater, parent);
            transfer.setup(transferMinutes);
            return transfer;
        }
    }
}

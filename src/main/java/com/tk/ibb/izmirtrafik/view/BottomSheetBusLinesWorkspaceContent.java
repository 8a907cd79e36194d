package com.tk.ibb.izmirtrafik.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.tk.ibb.izmirtrafik.R;
import com.tk.ibb.izmirtrafik.activity.base.BaseActivity;
import com.tk.ibb.izmirtrafik.model.BusLine;
import com.tk.ibb.izmirtrafik.model.BusLinesObject;

/**
 * Class representing inflated content for bus lines workspace bottom sheet
 */
public class BottomSheetBusLinesWorkspaceContent extends RelativeLayout {
    /* Private widgets */
    private TableLayout tlLines;

    /* Private fields */
    private int ovalSideWithPaddings;
    private int containerWidthWithPaddings;

    /* Private objects */
    private IBottomSheetCallbacks callbacks;

    /* Private vars */
    private Context mContext;
    private BaseActivity mActivity;
    private LayoutInflater inflater;

    /**
     * Default constructor.
     *
     * @param context app's context
     */
    public BottomSheetBusLinesWorkspaceContent(Context context) {
        this(context, null);
    }

    /**
     * Default constructor.
     *
     * @param context app's context
     * @param attrs   attributes from xml
     */
    public BottomSheetBusLinesWorkspaceContent(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Default constructor.
     *
     * @param context      app's context
     * @param attrs        attributes from xml
     * @param defStyleAttr default style resource id
     */
    public BottomSheetBusLinesWorkspaceContent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.mContext = context;
        // The context must be a BaseActivity or this cast throws; the inflater used for every oval
        // comes from that activity.
        this.mActivity = (BaseActivity) context;
        this.inflater = mActivity.getInflater();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        tlLines = (TableLayout) findViewById(R.id.tl_ovals);
        // Width of one oval cell: the oval background side plus padding_smaller on each side, read
        // once after inflation.
        ovalSideWithPaddings = (int) (getResources().getDimension(R.dimen.bts_bus_lines_oval_side_bg) +
                getResources().getDimension(R.dimen.padding_smaller) * 2);
    }

    /**
     * Prepare all necessary config and data for rendering.
     *
     * @param busLinesObject collection of BusLine objects
     * @param busLine        BusLine object of the currently selected line
     */
    public void setupData(BusLinesObject busLinesObject, BusLine busLine) {
        if (busLinesObject != null) {
            // Usable row width is the table's laid-out width minus its start and end padding, so
            // this needs tlLines to have been measured; before layout getWidth() returns 0.
            containerWidthWithPaddings = tlLines.getWidth() - tlLines.getPaddingStart() - tlLines.getPaddingEnd();
            if (busLinesObject.getBusLines() != null && busLinesObject.getBusLines().size() > 0) {
                // Rows from an earlier call are removed so a repeat call redraws rather than
                // appends; a null or empty list skips this and leaves the old rows showing.
                tlLines.removeAllViews();
                TableRow tr = new TableRow(mContext);
                tr.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
                tr.setGravity(Gravity.CENTER);
                BusLine line;
                RelativeLayout oval;
                // Integer division drops the remainder, e.g. 1000 px usable over 120 px cells
                // gives 8 ovals per row.
                int maxOvalsPerLine = containerWidthWithPaddings / ovalSideWithPaddings;
                int currOvalsAtLine = 0;
                for (int i = 0; i < busLinesObject.getBusLines().size(); i++) {
                    line = busLinesObject.getBusLines().get(i);
                    currOvalsAtLine++;
                    int fgColor = getAppropriateForegroundColor(line.getDelay());

                    // Inflated with no parent, so each oval is sized by the TableRow it is added
                    // to.
                    oval = (RelativeLayout) inflater.inflate(R.layout.layout_bts_worskapce_bus_lines_oval, null);
                    TextView tvNumber = (TextView) oval.findViewById(R.id.tv_bts_bus_lines_workspace_oval_number);
                    ImageView ivBg = (ImageView) oval.findViewById(R.id.iv_bts_bus_lines_workspace_oval_bg);
                    ImageView ivFg = (ImageView) oval.findViewById(R.id.iv_bts_bus_lines_workspace_oval_fg);

                    tvNumber.setText(line.getLine());
                    // The selected line, matched by its line string against busLine, gets a black
                    // background and every other line a white one; busLine and each line's
                    // getLine() must be non-null here.
                    ivBg.getBackground().setColorFilter(
                            line.getLine().equals(busLine.getLine()) ? Color.BLACK : Color.WHITE,
                            PorterDuff.Mode.SRC_IN);
                    ivFg.getBackground().setColorFilter(fgColor, PorterDuff.Mode.SRC_IN);

                    // The tag carries the BusLine so one click handler can report which oval was
                    // pressed.
                    oval.setTag(line);
                    oval.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // callbacks is only set by setupCallbacks, which has to run before any
                            // oval is clicked.
                            callbacks.onLineClicked((BusLine) v.getTag());
                        }
                    });
                    tr.addView(oval);

                    // A full row is committed and a fresh one started; a trailing partial row is
                    // committed by the else branch. When the last line exactly fills a row, the
                    // new empty row is never added.
                    if (currOvalsAtLine == maxOvalsPerLine) {
                        tlLines.addView(tr);
                        tr = new TableRow(mContext);
                        tr.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
                        tr.setGravity(Gravity.CENTER);
                        currOvalsAtLine = 0;
                    } else if (i == busLinesObject.getBusLines().size() - 1) {
                        tlLines.addView(tr);
                    }
                }
            }
        }
    }

    /**
     * Get resolved proper color for oval foreground.
     *
     * @param delay delay in seconds
     * @return resolved color for oval foreground
     */
    private int getAppropriateForegroundColor(int delay) {
        int fgColor;
        // Seconds are truncated to whole minutes: up to 10 min white, 11–25 yellow, 26–45 orange,
        // above that red. E.g. 659 s gives 10 and white, 660 s gives 11 and yellow.
        int delayMin = delay / 60;
        if (delayMin <= 10) {
            fgColor = R.color.colorAppWhite;
        } else if (delayMin <= 25) {
            fgColor = R.color.colorAppBusLinesYellow;
        } else if (delayMin <= 45) {
            fgColor = R.color.colorAppBusLinesOrange;
        } else {
            fgColor = R.color.colorAppBusLinesRed;
        }
        return ContextCompat.getColor(mContext, fgColor);
    }

    /**
     * Setup callbacks for view content.
     *
     * @param btsWorkspaceCallbacks callbacks
     */
    public void setupCallbacks(IBottomSheetCallbacks btsWorkspaceCallbacks) {
        // Kept for the oval click handler built in setupData.
        this.callbacks = btsWorkspaceCallbacks;
    }

    /**
     * Callbacks for bus lines workspace content.
     */
    public interface IBottomSheetCallbacks {
        /**
         * Notifies that user has clicked particular line oval.
         *
         * @param busLine BusLine object for clicked line
         */
        void onLineClicked(BusLine busLine);
    }
}

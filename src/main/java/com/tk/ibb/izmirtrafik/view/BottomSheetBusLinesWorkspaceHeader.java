package com.tk.ibb.izmirtrafik.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tk.ibb.izmirtrafik.R;
import com.tk.ibb.izmirtrafik.activity.BusLinesWorkspaceActivity;
import com.tk.ibb.izmirtrafik.activity.WorkspaceActivity;
import com.tk.ibb.izmirtrafik.model.BusLine;

/**
 * Class representing inflated header for bus lines workspace bottom sheet
 */
public class BottomSheetBusLinesWorkspaceHeader extends LinearLayout {
    /* Private widgets */
    private TextView tvBtsHeaderBusLineName;

    /* Private vars */
    private Context mContext;
    private BusLinesWorkspaceActivity mActivity;
    private BusLine busLine;
    private String busTitle;

    /**
     * Default constructor.
     *
     * @param context app's context
     */
    public BottomSheetBusLinesWorkspaceHeader(Context context) {
        this(context, null);
    }

    /**
     * Default constructor.
     *
     * @param context app's context
     * @param attrs   attributes from xml
     */
    public BottomSheetBusLinesWorkspaceHeader(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Default constructor.
     *
     * @param context      app's context
     * @param attrs        attributes from xml
     * @param defStyleAttr default style resource id
     */
    public BottomSheetBusLinesWorkspaceHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.mContext = context;
        // The context must be a BusLinesWorkspaceActivity, since the header reads its bottom sheet
        // type and state.
        this.mActivity = (BusLinesWorkspaceActivity) context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        tvBtsHeaderBusLineName = (TextView) findViewById(R.id.tv_bts_header_bus_line_workspace_name);
    }

    /**
     * Prepare all necessary config and data for rendering.
     *
     * @param busLine BusLine object for the clicked bus line
     */
    public void setupData(BusLine busLine) {
        if (busLine != null) {
            this.busLine = busLine;
            // A null or empty line string leaves the header text as it was.
            if (busLine.getLine() != null && busLine.getLine().length() > 0) {
                // Built as the line label, a space and the line value, e.g. label + " " + "35".
                busTitle = mContext.getString(R.string.bus_lines_line) + " " + busLine.getLine();
                if (busTitle.length() > 0 && (mActivity.getCurrBtsType() != WorkspaceActivity.BOTTOM_SHEET_TYPE_WORKSPACE
                        || mActivity.getCurrBtsState() == WorkspaceActivity.BOTTOM_SHEET_STATE_COLLAPSED)) {
                    if (busTitle.length() > 0) {
                        // Full line title when the sheet is not the workspace sheet or is collapsed;
                        // otherwise only the generic lines title.
                        setHeaderTextJustLinesTitle(false);
                    }
                } else {
                    setHeaderTextJustLinesTitle(true);
                }
            }
        }
    }

    /**
     * Sets the header title to just bus lines or the whole value of selected line.
     *
     * @param justLinesInHeader justLinesInHeader
     */
    public void setHeaderTextJustLinesTitle(boolean justLinesInHeader) {
        // Passing false shows the busTitle from the last setupData, which is null if no line has
        // been set yet.
        tvBtsHeaderBusLineName.setText(justLinesInHeader ? mActivity.getString(R.string
                .bus_lines_lines) : busTitle);
    }
}

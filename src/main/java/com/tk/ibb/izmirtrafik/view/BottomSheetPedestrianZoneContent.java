/*
 * Fills the body of a pedestrian-zone bottom sheet with the zone's weekly opening hours and a
 * tappable list of entrances. onFinishInflate looks up the child views by id after the XML
 * children exist, so setupData has to run after inflation has finished. setupData then shows or
 * hides each section based on which fields of the zone are present. Entrance rows are inflated
 * from a separate row layout through the hosting activity's inflater. Tapping a row that has valid
 * coordinates sends a geo query to an external navigation app, and the exits section is hidden on
 * every call.
 */
package com.tk.ibb.izmirtrafik.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tk.ibb.izmirtrafik.R;
import com.tk.ibb.izmirtrafik.activity.base.BaseActivity;
import com.tk.ibb.izmirtrafik.model.Entrance;
import com.tk.ibb.izmirtrafik.model.PedestrianZoneZone;
import com.tk.ibb.izmirtrafik.utils.AppUtils;
import com.tk.ibb.izmirtrafik.utils.Utils;

public class BottomSheetPedestrianZoneContent extends LinearLayout {

    private Context mContext;
    /**
     * Used only to reach the activity's inflater when entrance rows are built.
     */
    private BaseActivity mActivity;

    private LinearLayout llBtsContentOpeningHours;
    private TextView tvOpeningHoursMon, tvOpeningHoursTue, tvOpeningHoursWen,
            tvOpeningHoursThu, tvOpeningHoursFri, tvOpeningHoursSat,
            tvOpeningHoursSun;


    private LinearLayout llEntries, llExits;

    private LinearLayout llEntrancesContainer,
                         llExitsContainer;


    public BottomSheetPedestrianZoneContent(Context context) {
        this(context, null);
    }


    public BottomSheetPedestrianZoneContent(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    /**
     * Both shorter constructors end here, and the cast below throws ClassCastException unless the
     * view is created with a BaseActivity as its context.
     */
    public BottomSheetPedestrianZoneContent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mContext = context;
        mActivity = (BaseActivity) mContext;
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // content opening hours
        llBtsContentOpeningHours = (LinearLayout) findViewById(R.id.ll_bts_content_opening_hours);

        // The day views are searched for only inside the opening-hours container, so that
        // container must exist in the inflated layout or this line fails.
        tvOpeningHoursMon = (TextView) llBtsContentOpeningHours.findViewById(R.id.tv_opening_hours_monday_value);
        tvOpeningHoursTue = (TextView) llBtsContentOpeningHours.findViewById(R.id.tv_opening_hours_tuesday_value);
        tvOpeningHoursWen = (TextView) llBtsContentOpeningHours.findViewById(R.id.tv_opening_hours_wednesday_value);
        tvOpeningHoursThu = (TextView) llBtsContentOpeningHours.findViewById(R.id.tv_opening_hours_thursday_value);
        tvOpeningHoursFri = (TextView) llBtsContentOpeningHours.findViewById(R.id.tv_opening_hours_friday_value);
        tvOpeningHoursSat = (TextView) llBtsContentOpeningHours.findViewById(R.id.tv_opening_hours_saturday_value);
        tvOpeningHoursSun = (TextView) llBtsContentOpeningHours.findViewById(R.id.tv_opening_hours_sunday_value);

        // entrance and exit locations
        llEntries = (LinearLayout) findViewById(R.id.ll_entries);
        llExits = (LinearLayout) findViewById(R.id.ll_exits);

        llExitsContainer = (LinearLayout) findViewById(R.id.ll_bts_content_exits);
        llEntrancesContainer = (LinearLayout) findViewById(R.id.ll_bts_content_entries);
    }


    /**
     * A null zone is ignored, which leaves whatever an earlier call displayed on screen.
     */
    public void setupData(final PedestrianZoneZone zone) {
        if (zone != null) {

            if (zone.getOpeningHour() != null) {
                llBtsContentOpeningHours.setVisibility(View.VISIBLE);

                // Each day's value goes through String.valueOf and then
                // AppUtils.getStringValueOrNA, which decides the text shown; the same pattern
                // repeats for all seven days.
                tvOpeningHoursMon.setText(AppUtils.getStringValueOrNA(mContext, String.valueOf(zone.getOpeningHour().getMonday())));
                tvOpeningHoursTue.setText(AppUtils.getStringValueOrNA(mContext, String.valueOf(zone.getOpeningHour().getTuesday())));
                tvOpeningHoursWen.setText(AppUtils.getStringValueOrNA(mContext, String.valueOf(zone.getOpeningHour().getWednesday())));
                tvOpeningHoursThu.setText(AppUtils.getStringValueOrNA(mContext, String.valueOf(zone.getOpeningHour().getThursday())));
                tvOpeningHoursFri.setText(AppUtils.getStringValueOrNA(mContext, String.valueOf(zone.getOpeningHour().getFriday())));
                tvOpeningHoursSat.setText(AppUtils.getStringValueOrNA(mContext, String.valueOf(zone.getOpeningHour().getSaturday())));
                tvOpeningHoursSun.setText(AppUtils.getStringValueOrNA(mContext, String.valueOf(zone.getOpeningHour().getSunday())));
            } else {
                llBtsContentOpeningHours.setVisibility(View.GONE);
            }

            // pedestrian polygon entrance location
            if (zone.getEntrances() != null && zone.getEntrances().size() > 0) {
                // The section is shown only for a non-null, non-empty list, so an empty list hides
                // it just as null does.
                llEntrancesContainer.setVisibility(View.VISIBLE);

                // Rows from an earlier call are removed first, so showing another zone replaces
                // the list rather than adding to it.
                llEntries.removeAllViews();

                for (final Entrance entrance : zone.getEntrances()) {
                    // Inflating with a null parent drops the row root's layout_params, so addView
                    // later gives the row LinearLayout's default wrap_content params.
                    LinearLayout line = (LinearLayout) mActivity.getInflater().inflate(R.layout.layout_bts_pedestrian_zone_polygon_content_entrance_exit_line, null);
                    ((TextView) line.findViewById(R.id.tv_pin_name)).setText(entrance.getName());

                    // Rows without valid coordinates are still listed but get no click listener,
                    // so tapping them does nothing.
                    if (Utils.isLocationValid(entrance.getLat(), entrance.getLng())) {
                        line.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // For lat 38.42, lng 27.14 and name Gate A this builds
                                // "geo:0,0?q=38.42,27.14 (Gate A)", a geo URI that asks a map app
                                // to search those coordinates and show the text in parentheses as
                                // the label.
                                String intentString = "geo:0,0?q=" + entrance.getLat() + "," + entrance.getLng() + " (" + entrance.getName() + ")";
                                Utils.openNavigationInExternalApp(mContext, intentString);
                            }
                        });
                    }

                    llEntries.addView(line);
                }
            } else {
                llEntrancesContainer.setVisibility(View.GONE);
            }

            // exit locations are always hidden
            llExitsContainer.setVisibility(View.GONE);
        }
    }


}

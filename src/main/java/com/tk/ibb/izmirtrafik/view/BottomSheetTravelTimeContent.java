/*
 * Shows, in a bottom sheet, travel times from one chosen origin to its destinations, with a popup
 * for switching the origin. setupData picks the origin and passes it to invalidateFromAndTos. That
 * method sets the title, wires the popup and calls drawToLines, which rebuilds one row per
 * destination. The chosen origin and the duration-or-arrival mode live in fields, so they survive
 * later setupData calls and row taps. setupData must run after onFinishInflate has bound the child
 * views.
 */
package com.tk.ibb.izmirtrafik.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tk.ibb.izmirtrafik.R;
import com.tk.ibb.izmirtrafik.activity.base.BaseActivity;
import com.tk.ibb.izmirtrafik.model.TravelTimeFromObject;
import com.tk.ibb.izmirtrafik.model.TravelTimeObject;
import com.tk.ibb.izmirtrafik.model.TravelTimeTimeObject;
import com.tk.ibb.izmirtrafik.model.TravelTimeToObject;
import com.tk.ibb.izmirtrafik.utils.Utils;

import org.joda.time.DateTime;

public class BottomSheetTravelTimeContent extends LinearLayout {

    private Context mContext;
    private BaseActivity mActivity;
    private RelativeLayout rlBtsContentTitle;
    private TextView tvDropDownTitle;
    private ImageView ivDropDownArrow;
    private LinearLayout llTOs;
    /**
     * Origin currently shown; it is kept across setupData calls so a refresh keeps the user's
     * pick, and the row tap listener reads it to redraw.
     */
    private TravelTimeTimeObject chosenTimeObject = null;
    /**
     * True shows each destination as a trip duration, false as a clock time of arrival; tapping
     * any row toggles it.
     */
    private boolean shownInDrivingTime = true;

    public BottomSheetTravelTimeContent(Context context) {
        this(context, null);
    }

    public BottomSheetTravelTimeContent(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomSheetTravelTimeContent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        // Because of this cast, the view can only be created with a BaseActivity as its context,
        // which supplies the inflater and the preferences manager.
        mActivity = (BaseActivity) context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children are looked up here, after inflation, so these fields stay null until this runs.
        rlBtsContentTitle = (RelativeLayout) findViewById(R.id.rl_bts_content_title);
        tvDropDownTitle = (TextView) findViewById(R.id.tv_drop_down_title);
        ivDropDownArrow = (ImageView) findViewById(R.id.iv_drop_down_arrow);
        llTOs = (LinearLayout) findViewById(R.id.ll_bts_tos);
    }

    public void setupData(final TravelTimeObject data, Location userCurrentLocation) {
        // Null data or an empty origin list leaves the view exactly as it was.
        if(data != null && data.getTravelTimeTimeObjects() != null && data.getTravelTimeTimeObjects().size() > 0){
            //Check if we already have a chosen time object according to user's previous actions
            if(chosenTimeObject != null){
                // Swaps the old object for its same-named counterpart in the fresh data, so the
                // rows show the new times; the from name is the only key used for matching.
                for (TravelTimeTimeObject time : data.getTravelTimeTimeObjects()) {
                    //If names are equal
                    if(time.getFromObject() != null && time.getFromObject().getName() != null && time.getFromObject().getName().equals(chosenTimeObject.getFromObject().getName())) {
                        chosenTimeObject = time;
                        break;
                    }
                }
            }
            
            // When nothing was chosen before, the fallback order is the origin nearest the user,
            // then the origin saved in preferences, then the first one. Because location is tried
            // first, the saved origin is used only when no location is given or no origin has a
            // from object.
            if(chosenTimeObject == null) {
                //If user's location is available, pick the nearest place
                float minReference = Float.MAX_VALUE;
                if(userCurrentLocation != null){
                    for (TravelTimeTimeObject time : data.getTravelTimeTimeObjects()) {
                        if(time.getFromObject() != null) {
                            Location other = new Location("");
                            other.setLatitude(time.getFromObject().getLat());
                            other.setLongitude(time.getFromObject().getLng());
                            // Straight-line distance in meters; the strictly-smaller test keeps
                            // the first of two equally near origins.
                            float distance = other.distanceTo(userCurrentLocation);
                            if(distance < minReference) {
                                minReference = distance;
                                chosenTimeObject = time;
                            }
                        }
                    }
                }

                //If we have nothing yet
                if(chosenTimeObject == null) {
                    //Try getting saved one
                    TravelTimeFromObject fromObject = mActivity.getPrefsManager().getTravelTimeObject();
                    if (fromObject != null) {
                        for (TravelTimeTimeObject time : data.getTravelTimeTimeObjects()) {
                            if(time.getFromObject() != null && fromObject.getName().equals(time.getFromObject().getName())) {
                                chosenTimeObject = time;
                                break;
                            }
                        }
                    }
                }

                //If we still have nothing, get first one
                if(chosenTimeObject == null){
                    // The size was checked above, so index 0 always exists here.
                    chosenTimeObject = data.getTravelTimeTimeObjects().get(0);
                }
            }
            invalidateFromAndTos(data, chosenTimeObject);
        }
    }

    private void invalidateFromAndTos(final TravelTimeObject data, TravelTimeTimeObject timeObject){
        if(timeObject != null) {
            // With no destinations, the title, popup and rows are all left as they were for the
            // previous origin.
            if(timeObject.getTo() != null && timeObject.getTo().size() > 0) {

                tvDropDownTitle.setText(timeObject.getFromObject().getName());
                rlBtsContentTitle.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // inflate menu
                        PopupMenu popup = new PopupMenu(mContext, ivDropDownArrow);
                        MenuInflater inflater = popup.getMenuInflater();
                        // Origin names are appended after whatever the menu resource already
                        // holds, using each list index as the item id and order.
                        inflater.inflate(R.menu.menu_travel_time_from, popup.getMenu());

                        for (int i = 0; i < data.getTravelTimeTimeObjects().size(); i++) {
                            TravelTimeTimeObject time = data.getTravelTimeTimeObjects().get(i);
                            popup.getMenu().add(0, i, i, time.getFromObject().getName());
                        }

                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                for (TravelTimeTimeObject time : data.getTravelTimeTimeObjects()) {
                                    // The tapped item is matched back by its title, so with
                                    // duplicate names the first origin with that name wins.
                                    if(item.getTitle().equals(time.getFromObject().getName())){
                                        chosenTimeObject = time;
                                        // Saving the from object lets a later setupData with no
                                        // prior choice fall back to it when no location is known.
                                        mActivity.getPrefsManager().saveTravelTimeObject(chosenTimeObject.getFromObject());
                                        // Redrawing also re-registers this click listener over the
                                        // same data.
                                        invalidateFromAndTos(data, chosenTimeObject);
                                        break;
                                    }
                                }
                                return true;
                            }
                        });
                        popup.show();
                    }
                });

                drawToLines(timeObject);
            }
        } else {
            tvDropDownTitle.setText(R.string.string_na);
        }
    }

    private OnClickListener onLineClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // One tap flips the mode for every row at once, because all rows share this listener
            // and the whole list is rebuilt.
            shownInDrivingTime = !shownInDrivingTime;
            drawToLines(chosenTimeObject);
        }
    };

    private void drawToLines(TravelTimeTimeObject data) {
        // Old rows are dropped first so repeated calls do not stack rows; null destinations or
        // destinations without a name get no row.
        llTOs.removeAllViews();
        for (TravelTimeToObject to : data.getTo()) {
            if(to != null && to.getName() != null) {
                LinearLayout line = (LinearLayout) mActivity.getInflater().inflate(R.layout.layout_bts_travel_time_content_delay_line, llTOs, false);

                TextView name = (TextView) line.findViewById(R.id.tv_bts_content_travel_time_name);
                TextView delay = (TextView) line.findViewById(R.id.tv_bts_content_travel_time_delay);

                name.setText(to.getName());

                // White background with the default text color is the starting value, so any level
                // other than 2 or 3 looks like level 1.
                Drawable bg = ContextCompat.getDrawable(mContext, R.drawable.round_corners_travel_time_white);
                int textColor = ContextCompat.getColor(mContext, R.color.colorAppTravelTimeText);
                //Level1 -> White
                //Level2 -> Orange
                //Level3 -> Red
                if(to.getLevel() == 3){
                    bg = ContextCompat.getDrawable(mContext, R.drawable.round_corners_travel_time_red);
                    textColor = ContextCompat.getColor(mContext, R.color.colorAppWhite);
                } else if(to.getLevel() == 2){
                    bg = ContextCompat.getDrawable(mContext, R.drawable.round_corners_travel_time_orange);
                    textColor = ContextCompat.getColor(mContext, R.color.colorAppWhite);
                } else if(to.getLevel() == 1){
                    bg = ContextCompat.getDrawable(mContext, R.drawable.round_corners_travel_time_white);
                    textColor = ContextCompat.getColor(mContext, R.color.colorAppTravelTimeText);
                }
                delay.setBackground(bg);
                delay.setTextColor(textColor);

                String timeText;
                if(shownInDrivingTime) {
                    timeText = Utils.getFormattedTimeDurationWithSystemLocale(mContext, to.getTime());
                } else {
                    // The time value is taken as seconds and added to now: a value of 600 at 14:00
                    // shows 14:10.
                    timeText = Utils.getFormattedJustTimeWithSystemLocale(mContext,
                            new DateTime(System.currentTimeMillis() + ((long) to.getTime() * 1000)));
                }
                delay.setText(timeText);

                line.setOnClickListener(onLineClickListener);

                llTOs.addView(line);
            }
        }
    }
}

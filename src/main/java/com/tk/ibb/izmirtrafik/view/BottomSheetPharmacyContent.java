/*
 * Fills the body of a pharmacy bottom sheet: photo, address, navigate and call buttons, weekly
 * opening hours, and icons for nearby transit stations. onFinishInflate looks up every child view
 * once, and setupData must run after it to show or hide each section based on which pharmacy
 * fields are present. The photo URL is built from the API base URL and loaded with Picasso. The
 * navigate and call buttons hand the stored coordinates or phone number to external apps when
 * tapped.
 */
package com.tk.ibb.izmirtrafik.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.tk.ibb.izmirtrafik.R;
import com.tk.ibb.izmirtrafik.activity.base.BaseActivity;
import com.tk.ibb.izmirtrafik.api.IzmirApi;
import com.tk.ibb.izmirtrafik.model.Pharmacy;
import com.tk.ibb.izmirtrafik.utils.AppUtils;
import com.tk.ibb.izmirtrafik.utils.Utils;

import java.net.MalformedURLException;
import java.net.URL;

import timber.log.Timber;

public class BottomSheetPharmacyContent extends LinearLayout {

    private Context mContext;
    private BaseActivity mActivity;

    private ImageView ivBtsContentPhoto;
    private TextView tvBtsContentAddress;
    private LinearLayout llBtsContentNavigate, llBtsContentPhone;
    private TextView tvBtsContentPhone;

    private LinearLayout llBtsContentOpeningHours;
    private TextView tvOpeningHoursMon, tvOpeningHoursTue, tvOpeningHoursWen,
            tvOpeningHoursThu, tvOpeningHoursFri, tvOpeningHoursSat,
            tvOpeningHoursSun;

    private LinearLayout llBtsContentPoi;
    private ImageView ivBtsContentMetro, ivBtsContentBus,
            ivBtsContentTram, ivBtsContentTrain;

    private View vAbovePoiLine;


    public BottomSheetPharmacyContent(Context context) {
        this(context, null);
    }


    public BottomSheetPharmacyContent(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    /**
     * Both shorter constructors end here, and the cast throws ClassCastException unless the
     * context is a BaseActivity.
     */
    public BottomSheetPharmacyContent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mContext = context;
        mActivity = (BaseActivity) mContext;
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // content photo
        ivBtsContentPhoto = (ImageView) findViewById(R.id.iv_bts_content_photo);

        // content address
        tvBtsContentAddress = (TextView) findViewById(R.id.tv_bts_content_address);

        //  content button navigation
        llBtsContentNavigate = (LinearLayout) findViewById(R.id.ll_bts_content_navigation);

        // content button phone
        llBtsContentPhone = (LinearLayout) findViewById(R.id.ll_bts_content_phone);
        tvBtsContentPhone = (TextView) findViewById(R.id.tv_bts_content_phone);

        // content opening hours
        llBtsContentOpeningHours = (LinearLayout) findViewById(R.id.ll_bts_content_opening_hours);

        // These lookups are limited to the opening-hours container, so the day ids only have to be
        // found within it.
        tvOpeningHoursMon = (TextView) llBtsContentOpeningHours.findViewById(R.id.tv_opening_hours_monday_value);
        tvOpeningHoursTue = (TextView) llBtsContentOpeningHours.findViewById(R.id.tv_opening_hours_tuesday_value);
        tvOpeningHoursWen = (TextView) llBtsContentOpeningHours.findViewById(R.id.tv_opening_hours_wednesday_value);
        tvOpeningHoursThu = (TextView) llBtsContentOpeningHours.findViewById(R.id.tv_opening_hours_thursday_value);
        tvOpeningHoursFri = (TextView) llBtsContentOpeningHours.findViewById(R.id.tv_opening_hours_friday_value);
        tvOpeningHoursSat = (TextView) llBtsContentOpeningHours.findViewById(R.id.tv_opening_hours_saturday_value);
        tvOpeningHoursSun = (TextView) llBtsContentOpeningHours.findViewById(R.id.tv_opening_hours_sunday_value);

        // poi stations
        llBtsContentPoi = (LinearLayout) findViewById(R.id.ll_bts_content_poi);
        // The station icons are looked up on the whole view rather than inside the POI container.
        ivBtsContentMetro = (ImageView) findViewById(R.id.iv_bts_content_metro);
        ivBtsContentBus = (ImageView) findViewById(R.id.iv_bts_content_bus);
        ivBtsContentTram = (ImageView) findViewById(R.id.iv_bts_content_tram);
        ivBtsContentTrain = (ImageView) findViewById(R.id.iv_bts_content_train);

        // This divider is shown and hidden together with the POI row, so no separator line is left
        // behind when the row is gone.
        vAbovePoiLine = findViewById(R.id.divider_above_pois);
    }


    /**
     * A null pharmacy is ignored, and every section keeps the state set by the previous call.
     */
    public void setupData(final Pharmacy pharm) {
        if (pharm != null) {

            // content photo
            if (pharm.getImageUrl() != null && pharm.getImageUrl().length() > 0) {
                ivBtsContentPhoto.setVisibility(View.VISIBLE);

                try {
                    URL endPt = new URL(IzmirApi.getApiUrl());
                    String path = "/v1".concat(pharm.getImageUrl());

                    URL url = new URL(endPt, path);
                    Picasso.with(mContext).load(url.toString()).into(ivBtsContentPhoto);

                } catch (MalformedURLException ex) {
                    // A malformed URL is only logged; the photo view stays visible and no new
                    // image is loaded into it.
                    Timber.e(ex);
                }
            } else {
                ivBtsContentPhoto.setVisibility(View.GONE);
            }

            // content address
            if (pharm.getAddress() != null && !pharm.getAddress().equals("")) {
                // The address is shown only when it is non-null and not the empty string.
                tvBtsContentAddress.setVisibility(View.VISIBLE);
                tvBtsContentAddress.setText(pharm.getAddress());
            } else {
                tvBtsContentAddress.setVisibility(View.GONE);
            }


            // The navigate button appears only for coordinates that pass Utils.isLocationValid;
            // otherwise it is hidden and cannot be tapped.
            if (Utils.isLocationValid(pharm.getLat(), pharm.getLng())) {
                // content button navigation
                llBtsContentNavigate.setVisibility(View.VISIBLE);
                llBtsContentNavigate.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // This builds the same geo query form as the entrance rows, for example
                        // "geo:0,0?q=38.42,27.14 (Name)", with the pharmacy name as the map label.
                        String intentString = "geo:0,0?q=" + pharm.getLat() + "," + pharm.getLng() + " (" + pharm.getName() + ")";
                        Utils.openNavigationInExternalApp(mContext, intentString);
                    }
                });

            } else {
                llBtsContentNavigate.setVisibility(View.GONE);
            }

            // content button phone
            if (pharm.getPhone() != null && pharm.getPhone().length() > 0) {
                // A null or empty phone number hides the call button.
                llBtsContentPhone.setVisibility(View.VISIBLE);
                tvBtsContentPhone.setText(pharm.getPhone());

                llBtsContentPhone.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The phone number is read from the captured pharmacy object when the tap
                        // happens.
                        Utils.openPhoneCallInExternalApp(mContext, pharm.getPhone());
                    }
                });

            } else {
                llBtsContentPhone.setVisibility(View.GONE);
            }

            // content opening hours
            if (pharm.getOpeningHour() != null) {
                llBtsContentOpeningHours.setVisibility(View.VISIBLE);

                // Each day's value is passed through String.valueOf and
                // AppUtils.getStringValueOrNA before it is displayed.
                tvOpeningHoursMon.setText(AppUtils.getStringValueOrNA(mContext, String.valueOf(pharm.getOpeningHour().getMonday())));
                tvOpeningHoursTue.setText(AppUtils.getStringValueOrNA(mContext, String.valueOf(pharm.getOpeningHour().getTuesday())));
                tvOpeningHoursWen.setText(AppUtils.getStringValueOrNA(mContext, String.valueOf(pharm.getOpeningHour().getWednesday())));
                tvOpeningHoursThu.setText(AppUtils.getStringValueOrNA(mContext, String.valueOf(pharm.getOpeningHour().getThursday())));
                tvOpeningHoursFri.setText(AppUtils.getStringValueOrNA(mContext, String.valueOf(pharm.getOpeningHour().getFriday())));
                tvOpeningHoursSat.setText(AppUtils.getStringValueOrNA(mContext, String.valueOf(pharm.getOpeningHour().getSaturday())));
                tvOpeningHoursSun.setText(AppUtils.getStringValueOrNA(mContext, String.valueOf(pharm.getOpeningHour().getSunday())));
            } else {
                llBtsContentOpeningHours.setVisibility(View.GONE);
            }

            if (pharm.getPoi() != null && (pharm.getPoi().isMetroStation() || pharm.getPoi().isBusStation() ||
                    pharm.getPoi().isTramStation() || pharm.getPoi().isTrainStation())) {

                // The row appears when at least one of the four station flags is true, and each
                // icon is then toggled by its own flag. For example, bus and tram true shows those
                // two icons and hides metro and train.
                llBtsContentPoi.setVisibility(View.VISIBLE);
                vAbovePoiLine.setVisibility(View.VISIBLE);

                ivBtsContentMetro.setVisibility(pharm.getPoi().isMetroStation() ? View.VISIBLE : View.GONE);
                ivBtsContentBus.setVisibility(pharm.getPoi().isBusStation() ? View.VISIBLE : View.GONE);
                ivBtsContentTram.setVisibility(pharm.getPoi().isTramStation() ? View.VISIBLE : View.GONE);
                ivBtsContentTrain.setVisibility(pharm.getPoi().isTrainStation() ? View.VISIBLE : View.GONE);

            } else {
                llBtsContentPoi.setVisibility(View.GONE);
                vAbovePoiLine.setVisibility(View.GONE);
            }
        }
    }


}

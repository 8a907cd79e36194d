/*
 * Fills a parking-lot bottom sheet's detail area from a ParkingLot. It has a photo loaded with
 * Picasso, a type title, address, a navigation button, opening hours, tariff, payment, provider, a
 * feature list, nearby-transit icons and a weekly statistics bar graph. Child views and the graph
 * style are bound once in onFinishInflate. Each setupData call then shows or hides every section
 * from the lot's fields. The views must be bound before setupData runs, because its view fields
 * stay null until then.
 */
package com.tk.ibb.izmirtrafik.view;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.tk.ibb.izmirtrafik.R;
import com.tk.ibb.izmirtrafik.activity.base.BaseActivity;
import com.tk.ibb.izmirtrafik.api.IzmirApi;
import com.tk.ibb.izmirtrafik.model.Entrance;
import com.tk.ibb.izmirtrafik.model.ParkingLot;
import com.tk.ibb.izmirtrafik.utils.AppUtils;
import com.tk.ibb.izmirtrafik.utils.Utils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

/**
 * Detail part of the parking bottom sheet. It is inflated from XML and filled again from scratch
 * by each setupData call.
 */
public class BottomSheetParkingContent extends LinearLayout {

    private Context mContext;
    private ImageView ivBtsContentPhoto;
    private ImageView ivBtsContentParkingType;
    private ImageView ivBtsContentCash;
    private TextView tvBtsContentType;
    private TextView tvBtsContentAddress;
    private LinearLayout llBtsContentNavigate;
    private TextView tvBtsContentNavigate;
    private LinearLayout llBtsContentOpeningHours;
    private TextView tvOpeningHoursMon;
    private TextView tvOpeningHoursTue;
    private TextView tvOpeningHoursWen;
    private TextView tvOpeningHoursThu;
    private TextView tvOpeningHoursFri;
    private TextView tvOpeningHoursSat;
    private TextView tvOpeningHoursSun;
    private LinearLayout llBtsContentRate;
    private TextView tvBtsContentRate;
    private LinearLayout llBtsContentPayment;
    private TextView tvBtsContentPayment;
    private LinearLayout llBtsContentProvider;
    private TextView tvBtsContentProvider;
    private TextView tvBtsContentAccessoriesAccessibility;
    private LinearLayout llBtsContentPoi;
    private ImageView ivBtsContentMetro;
    private ImageView ivBtsContentBus;
    private ImageView ivBtsContentTram;
    private ImageView ivBtsContentTrain;

    private List<String> graphTitles;
    private List<Float> graphValues;
    /**
     * Holds a single drawable. The whole array is passed to the GraphView as the bar background.
     */
    private Integer[] graphBarsBackground;
    private GraphView graphView;
    private LinearLayout llParkingGraphsContainer;

    private BaseActivity mActivity;

    public BottomSheetParkingContent(Context context) {
        this(context, null);
    }

    public BottomSheetParkingContent(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomSheetParkingContent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        // The cast means the context must be a BaseActivity, or the constructor throws
        // ClassCastException.
        mActivity = (BaseActivity) mContext;

        // The bar style and day titles are built here because they do not change between lots.
        // graphValues is refilled on each setupData call.
        graphBarsBackground = initializeGraphBarsBackground();
        graphTitles = initializeGraphBarTitles(mContext);
        graphValues = new ArrayList<>();
    }

    /**
     * Titles are listed Monday first through Sunday, matching the order setupData adds the
     * statistics values, so title i labels value i.
     */
    private List<String> initializeGraphBarTitles(Context mContext) {
        ArrayList<String> titles = new ArrayList<>();
        titles.add(mContext.getString(R.string.monday_short));
        titles.add(mContext.getString(R.string.tuesday_short));
        titles.add(mContext.getString(R.string.wednesday_short));
        titles.add(mContext.getString(R.string.thursday_short));
        titles.add(mContext.getString(R.string.friday_short));
        titles.add(mContext.getString(R.string.saturday_short));
        titles.add(mContext.getString(R.string.sunday_short));

        return titles;
    }

    private Integer[] initializeGraphBarsBackground() {
        return new Integer[]{R.drawable.parking_graph_bar_bg};
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Views are looked up only after inflation has added the children; setupData dereferences
        // these fields without null checks.
        ivBtsContentPhoto = findViewById(R.id.iv_bts_content_photo);
        ivBtsContentParkingType = findViewById(R.id.iv_bts_content_parking_type);
        ivBtsContentCash = findViewById(R.id.iv_bts_content_cash);
        tvBtsContentType = findViewById(R.id.tv_bts_content_type);
        tvBtsContentAddress = findViewById(R.id.tv_bts_content_address);
        llBtsContentNavigate = findViewById(R.id.ll_bts_content_navigation);
        tvBtsContentNavigate = findViewById(R.id.tv_bts_content_navigation);
        llBtsContentOpeningHours = findViewById(R.id.ll_bts_content_opening_hours);
        // The seven day values are searched inside the opening-hours block only, so the ids
        // resolve to its own rows.
        tvOpeningHoursMon = llBtsContentOpeningHours.findViewById(R.id.tv_opening_hours_monday_value);
        tvOpeningHoursTue = llBtsContentOpeningHours.findViewById(R.id.tv_opening_hours_tuesday_value);
        tvOpeningHoursWen = llBtsContentOpeningHours.findViewById(R.id.tv_opening_hours_wednesday_value);
        tvOpeningHoursThu = llBtsContentOpeningHours.findViewById(R.id.tv_opening_hours_thursday_value);
        tvOpeningHoursFri = llBtsContentOpeningHours.findViewById(R.id.tv_opening_hours_friday_value);
        tvOpeningHoursSat = llBtsContentOpeningHours.findViewById(R.id.tv_opening_hours_saturday_value);
        tvOpeningHoursSun = llBtsContentOpeningHours.findViewById(R.id.tv_opening_hours_sunday_value);
        llBtsContentRate = findViewById(R.id.ll_bts_content_rate);
        tvBtsContentRate = findViewById(R.id.tv_bts_content_rate);
        llBtsContentPayment = findViewById(R.id.ll_bts_content_payment);
        tvBtsContentPayment = findViewById(R.id.tv_bts_content_payment);
        llBtsContentProvider = findViewById(R.id.ll_bts_content_provider);
        tvBtsContentProvider = findViewById(R.id.tv_bts_content_provider);
        tvBtsContentAccessoriesAccessibility = findViewById(R.id.tv_bts_content_accessories_accessibility);
        llBtsContentPoi = findViewById(R.id.ll_bts_content_poi);
        ivBtsContentMetro = findViewById(R.id.iv_bts_content_metro);
        ivBtsContentBus = findViewById(R.id.iv_bts_content_bus);
        ivBtsContentTram = findViewById(R.id.iv_bts_content_tram);
        ivBtsContentTrain = findViewById(R.id.iv_bts_content_train);

        llParkingGraphsContainer = findViewById(R.id.ll_container_parking_graph);
        graphView = findViewById(R.id.graph_parking);
        // The graph's bar background and title colour are set once here, and setupData later only
        // supplies titles and values.
        graphView.setGraphBarsBackgroundDrawable(graphBarsBackground);
        graphView.setGraphBarsTitlesColor(ContextCompat.getColor(mContext, R.color.colorAppGreyLess));
    }

    /**
     * Each section is set to VISIBLE or GONE on every call, so a reused view never keeps a section
     * from the previous lot. A null lot returns early and leaves the old content in place.
     */
    public void setupData(final ParkingLot lot){
        if (lot == null) {
            return;
        }

        //
        // Photo
        //
        if (lot.getImageUrl() != null && lot.getImageUrl().length() > 0) {
            ivBtsContentPhoto.setVisibility(View.VISIBLE);
            URL baseUrl;
            try {
                baseUrl = new URL(IzmirApi.getApiUrl());
                String imageUrl = "/v1".concat(lot.getImageUrl());
                URL wholeUrl = new URL(baseUrl, imageUrl);

                Picasso.with(mContext)
                        .load(wholeUrl.toString())
                        .into(ivBtsContentPhoto);
            } catch (MalformedURLException e) {
                // On a malformed URL the error is only logged and the photo view stays visible
                // without a new image.
                Timber.e(e);
            }
        } else {
            ivBtsContentPhoto.setVisibility(View.GONE);
        }

        //
        // Type (free/paid, on street/off street)
        //
        String contentTitle;
        // The title starts with the paid or free text and a space, then the street-type text is
        // appended. For example, a paid "OnStreet" lot shows the paid string, a space, and the
        // on-street string. For an unknown or null type only the first part and its trailing space
        // remain.
        contentTitle = mContext.getString(lot.isPaid() ? R.string.workspace_parking_bts_paid : R.string.workspace_parking_bts_free) + " ";

        if (lot.getType() != null && lot.getType().equals("OnStreet")) {
            ivBtsContentParkingType.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.legend_icon_onstreetparking));
            ivBtsContentParkingType.setVisibility(VISIBLE);
            contentTitle += mContext.getString(R.string.workspace_parking_on_street_parking);
        } else if (lot.getType() != null && lot.getType().equals("OffStreet")) {
            ivBtsContentParkingType.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.legend_icon_offstreetparking));
            ivBtsContentParkingType.setVisibility(VISIBLE);
            contentTitle += mContext.getString(R.string.workspace_parking_off_street_parking);
        } else {
            ivBtsContentParkingType.setVisibility(GONE);
        }

        // The cash icon follows isPaid alone, independent of the payment section below.
        ivBtsContentCash.setVisibility(lot.isPaid() ? VISIBLE : GONE);

        tvBtsContentType.setText(contentTitle);

        //
        // Address
        //
        if (lot.getAddress() != null && !lot.getAddress().equals("")) {
            tvBtsContentAddress.setVisibility(VISIBLE);
            tvBtsContentAddress.setText(lot.getAddress());
        } else {
            tvBtsContentAddress.setVisibility(GONE);
        }

        // The click listener captures this lot, so a later setupData call replaces it with one
        // bound to the new lot.
        llBtsContentNavigate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (lot.getEntrances() != null && lot.getEntrances().size() > 0) {
                    // The popup is anchored to the navigation text view.
                    PopupMenu popup = new PopupMenu(mContext, tvBtsContentNavigate);
                    // Inflate the menu from xml
                    popup.getMenuInflater().inflate(R.menu.menu_parking_entrances, popup.getMenu());

                    for (int i = 0; i < lot.getEntrances().size(); ++i) {
                        Entrance entrance = lot.getEntrances().get(i);

                        // Entrances that are null or fail the location check get no item, but the
                        // indexes of the others are kept. The item id still points at the right
                        // list position, for example ids 0 and 2 when entrance 1 is invalid.
                        if (entrance != null && Utils.isLocationValid(entrance.getLat(), entrance.getLng())) {
                            // Item id and order are both the entrance index, so the menu lists
                            // entrances in list order. Unnamed entrances use the generic entry
                            // label.
                            popup.getMenu().add(Menu.NONE, i, i,
                                    entrance.getName() != null && entrance.getName().length() > 0 ?
                                            entrance.getName() :
                                            mContext.getString(R.string.workspace_parking_entry));
                        }
                    }

                    // Menu popup click listener; item ids are entrance indexes
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            // The id is read back as a list index; this relies on the entrance
                            // list being the same one the menu was built from.
                            Entrance entrance = lot.getEntrances().get(menuItem.getItemId());
                            if (entrance != null) {
                                // Builds a geo URI that queries the coordinates with the item
                                // title in parentheses as a label, for example
                                // "geo:0,0?q=38.4,27.1 (Entry)".
                                String intentString = "geo:0,0?q=" + entrance.getLat() + "," + entrance.getLng() + " (" + menuItem.getTitle() + ")";
                                Utils.openNavigationInExternalApp(mContext, intentString);
                            }
                            return true;
                        }
                    });

                    // Show popup
                    popup.show();
                } else {
                    // With no entrances the lot's own coordinates and name are used directly, with
                    // no popup.
                    String intentString = "geo:0,0?q=" + lot.getLat() + "," + lot.getLng() + " (" + lot.getName() + ")";
                    Utils.openNavigationInExternalApp(mContext, intentString);
                }
            }
        });

        //
        // Opening Hours
        //
        if (lot.getOpeningHour() != null) {
            llBtsContentOpeningHours.setVisibility(VISIBLE);
            // String.valueOf turns each day's value into text before AppUtils.getStringValueOrNA
            // chooses what is shown for it.
            tvOpeningHoursMon.setText(AppUtils.getStringValueOrNA(mContext, String.valueOf(lot.getOpeningHour().getMonday())));
            tvOpeningHoursTue.setText(AppUtils.getStringValueOrNA(mContext, String.valueOf(lot.getOpeningHour().getTuesday())));
            tvOpeningHoursWen.setText(AppUtils.getStringValueOrNA(mContext, String.valueOf(lot.getOpeningHour().getWednesday())));
            tvOpeningHoursThu.setText(AppUtils.getStringValueOrNA(mContext, String.valueOf(lot.getOpeningHour().getThursday())));
            tvOpeningHoursFri.setText(AppUtils.getStringValueOrNA(mContext, String.valueOf(lot.getOpeningHour().getFriday())));
            tvOpeningHoursSat.setText(AppUtils.getStringValueOrNA(mContext, String.valueOf(lot.getOpeningHour().getSaturday())));
            tvOpeningHoursSun.setText(AppUtils.getStringValueOrNA(mContext, String.valueOf(lot.getOpeningHour().getSunday())));
        } else {
            llBtsContentOpeningHours.setVisibility(GONE);
        }

        //
        // Rate
        //
        if (lot.getTariff() != null
            && lot.getTariff().length() > 0) {
            llBtsContentRate.setVisibility(VISIBLE);
            tvBtsContentRate.setText(lot.getTariff());
        } else {
            llBtsContentRate.setVisibility(GONE);
        }

        //
        // Payment
        //
        if (lot.getPayment() != null
            && (lot.getPayment().isCard() || lot.getPayment().isCash() || lot.getPayment().isSms())) {
            llBtsContentPayment.setVisibility(VISIBLE);

            // The parts are added in the order cash, SMS, card, and each of the first two is
            // followed by ", "; a separator left at the end (no card) is dropped.
            String payment = "";
            payment += lot.getPayment().isCash() ? mContext.getString(R.string.workspace_parking_payment_cash) + ", " : "";
            payment += lot.getPayment().isSms() ? mContext.getString(R.string.workspace_parking_payment_sms) + ", " : "";
            payment += lot.getPayment().isCard() ? mContext.getString(R.string.workspace_parking_payment_credit_card) : "";
            if (payment.endsWith(", "))
                payment = payment.substring(0, payment.length() - 2);

            tvBtsContentPayment.setText(payment);
        } else {
            llBtsContentPayment.setVisibility(GONE);
        }

        //
        // Provider
        //
        if (lot.getProvider() != null && lot.getProvider().length() > 0) {
            llBtsContentProvider.setVisibility(VISIBLE);
            tvBtsContentProvider.setText(lot.getProvider());
        } else {
            llBtsContentProvider.setVisibility(GONE);
        }

        //
        // Accessories and Accessibility
        //
        final boolean hasAccessories =
            lot.getAccessories() != null
            && (lot.getAccessories().isCctv() || lot.getAccessories().isCovered());
        // Accessibility counts when the lot allows disabled parking, forbids LPG, or has a height,
        // width or length limit (a missing limit reads as Float.MIN_VALUE).
        final boolean hasAccessibility =
            lot.getAccessibility() != null
            && (lot.getAccessibility().getDisabled()
                || !lot.getAccessibility().getLpgAllowed()
                || lot.getAccessibility().getMaxHeight() > Float.MIN_VALUE
                || lot.getAccessibility().getMaxWidth() > Float.MIN_VALUE
                || lot.getAccessibility().getMaxLength() > Float.MIN_VALUE);

        // Collects feature labels in a fixed order: non-stop, CCTV, covered, no LPG, disabled,
        // then height, width and length limits. They are then joined with ", " into one text view.
        List<String> accAccText = new ArrayList<>();

        if (lot.isNonstop()) {
            accAccText.add(mContext.getString(R.string.workspace_parking_non_stop));
        }

        // Accessories
        if (hasAccessories) {
            if (lot.getAccessories().isCctv()) {
                accAccText.add(mContext.getString(R.string.workspace_parking_cctv));
            }

            if (lot.getAccessories().isCovered()) {
                accAccText.add(mContext.getString(R.string.workspace_parking_covered));
            }
        }

        // Accessibility
        if (hasAccessibility) {
            if (!lot.getAccessibility().getLpgAllowed()) {
                accAccText.add(mContext.getString(R.string.workspace_parking_no_lpg));
            }

            if (lot.getAccessibility().getDisabled()) {
                accAccText.add(mContext.getString(R.string.workspace_parking_disabled));
            }

            if (lot.getAccessibility().getMaxHeight() > Float.MIN_VALUE) {
                // The limit is divided by 100 and formatted with one decimal in the device locale,
                // so 250 becomes "2.5", or "2,5" in locales that use a decimal comma.
                String maxHeight = String.format(Locale.getDefault(), "%.1f", lot.getAccessibility().getMaxHeight() / 100);
                // The formatted number replaces a placeholder token inside the string resource
                // rather than going through format arguments.
                accAccText.add(mContext.getString(R.string.workspace_parking_max_height).replace("\u02c6d\u02c6", maxHeight));
            }

            if (lot.getAccessibility().getMaxWidth() > Float.MIN_VALUE) {
                String maxWidth = String.format(Locale.getDefault(), "%.1f", lot.getAccessibility().getMaxWidth() / 100);
                accAccText.add(mContext.getString(R.string.workspace_parking_max_width).replace("\u02c6d\u02c6", maxWidth));
            }

            if (lot.getAccessibility().getMaxLength() > Float.MIN_VALUE) {
                String maxLength = String.format(Locale.getDefault(), "%.1f", lot.getAccessibility().getMaxLength() / 100);
                accAccText.add(mContext.getString(R.string.workspace_parking_max_length).replace("\u02c6d\u02c6", maxLength));
            }
        }

        // The view is hidden when no label was collected. The text is still set, and is empty in
        // that case.
        tvBtsContentAccessoriesAccessibility.setVisibility(accAccText.size() > 0 ? VISIBLE : GONE);
        tvBtsContentAccessoriesAccessibility.setText(TextUtils.join(", ", accAccText));

        //
        // POI (metro station, bus station, tram station, train station)
        //
        if (lot.getPoi() != null
                && (lot.getPoi().isMetroStation() || lot.getPoi().isBusStation() || lot.getPoi().isTramStation() || lot.getPoi().isTrainStation())) {
            llBtsContentPoi.setVisibility(VISIBLE);
            ivBtsContentMetro.setVisibility(lot.getPoi().isMetroStation() ? VISIBLE : GONE);
            ivBtsContentBus.setVisibility(lot.getPoi().isBusStation() ? VISIBLE : GONE);
            ivBtsContentTram.setVisibility(lot.getPoi().isTramStation() ? VISIBLE : GONE);
            ivBtsContentTrain.setVisibility(lot.getPoi().isTrainStation() ? VISIBLE : GONE);
        } else {
            llBtsContentPoi.setVisibility(GONE);
        }

        //
        // Statistics graph
        //
        if (lot.getStatistics() == null) {
            llParkingGraphsContainer.setVisibility(GONE);
        } else {
            llParkingGraphsContainer.setVisibility(VISIBLE);

            // The shared list is cleared first so values from a previously shown lot are not
            // carried over.
            graphValues.clear();
            // Each day's statistic is divided by 10 before graphing, so a value of 75 becomes 7.5.
            graphValues.add(lot.getStatistics().getMonday()/10f);
            graphValues.add(lot.getStatistics().getTuesday()/10f);
            graphValues.add(lot.getStatistics().getWednesday()/10f);
            graphValues.add(lot.getStatistics().getThursday()/10f);
            graphValues.add(lot.getStatistics().getFriday()/10f);
            graphValues.add(lot.getStatistics().getSaturday()/10f);
            graphValues.add(lot.getStatistics().getSunday()/10f);

            // The container was already made visible above; it is hidden again when the GraphView
            // reports no usable values, and the graph is only fed data when it does.
            if (graphView.hasValues(graphValues)) {
                llParkingGraphsContainer.setVisibility(VISIBLE);
                graphView.setupData(graphTitles, graphValues, false);
            } else {
                llParkingGraphsContainer.setVisibility(GONE);
            }
        }
    }
}

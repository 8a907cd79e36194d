/*
 * Inflates the about screen's version section, pushes its content below the host's back arrow and
 * fills in the app's version name and code.
 */
package com.tk.ibb.izmirtrafik.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tk.ibb.izmirtrafik.R;
import com.tk.ibb.izmirtrafik.activity.AboutActivity;
import com.tk.ibb.izmirtrafik.utils.Utils;

public class AboutCityDashboardFragment extends Fragment {

    TextView tvVersion;
    private RelativeLayout rlTopPaddedFrame;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_about_dashboard_city, container, false);
        rlTopPaddedFrame = (RelativeLayout) root.findViewById(R.id.rl_top_padded_frame);
        tvVersion = (TextView) root.findViewById(R.id.tv_version);
        // Casts the host to AboutActivity, so this fragment only works inside that activity; the
        // top padding becomes the back-arrow view's current height while the other three paddings
        // keep their layout values.
        rlTopPaddedFrame.setPadding(rlTopPaddedFrame.getPaddingStart(), ((AboutActivity) getActivity()).getBackArrowView().getHeight(), rlTopPaddedFrame.getPaddingEnd(), rlTopPaddedFrame.getPaddingBottom());
        final String appVersionName = Utils.getAppVersionName(getActivity());
        final String appVersionCode = String.valueOf(Utils.getAppVersionCode(getActivity()));
        // Fills the string template's placeholders: "^d^" gets the version name and "^s^" the
        // version code, so with name 2.1 and code 21 those two values appear where the
        // placeholders stood.
        tvVersion.setText(getString(R.string.about_city_dashboard_text_version).replace("^d^", appVersionName).replace("^s^", appVersionCode));
        return root;
    }
}

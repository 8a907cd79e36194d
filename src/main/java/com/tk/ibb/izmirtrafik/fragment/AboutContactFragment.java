/*
 * Builds the contact page of the about screen: it pads the content below the host's back arrow and
 * makes each contact entry clickable. Phone and fax numbers hand their shown text to the
 * phone-call helper, email addresses go to the email helper, and the three social-media icons open
 * fixed page addresses through the URL helper.
 */
package com.tk.ibb.izmirtrafik.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tk.ibb.izmirtrafik.R;
import com.tk.ibb.izmirtrafik.activity.AboutActivity;
import com.tk.ibb.izmirtrafik.utils.Utils;

public class AboutContactFragment extends Fragment {

    /**
     * Fixed profile addresses opened by the icons; unlike the phone and email entries, their
     * targets do not come from layout text.
     */
    private static final String INSTAGRAM_URL = "https://www.instagram.com/examplecity/";
    private static final String TWITTER_URL = "https://twitter.com/examplecity";
    private static final String FACEBOOK_URL = "https://www.facebook.com/examplecity";
    private LinearLayout llTopPaddedFrame;
    /**
     * Phone, fax and email views; the listeners below read their text when clicked, so these
     * fields are assigned before any listener is attached.
     */
    private TextView tvPhone1;
    private TextView tvPhone2;
    private TextView tvFax;
    private TextView tvEmail1;
    private TextView tvPhone3;
    private TextView tvEmail2;
    private ImageView ivTwitter;
    private ImageView ivInstagram;
    private ImageView ivFacebook;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_about_contact, container, false);
        tvPhone1 = (TextView) root.findViewById(R.id.tv_phone1);
        tvPhone2 = (TextView) root.findViewById(R.id.tv_phone2);
        tvFax = (TextView) root.findViewById(R.id.tv_fax);
        tvEmail1 = (TextView) root.findViewById(R.id.tv_email1);
        tvPhone3 = (TextView) root.findViewById(R.id.tv_phone3);
        tvEmail2 = (TextView) root.findViewById(R.id.tv_email2);
        ivTwitter = (ImageView) root.findViewById(R.id.iv_twitter);
        ivInstagram = (ImageView) root.findViewById(R.id.iv_instagram);
        ivFacebook = (ImageView) root.findViewById(R.id.iv_facebook);
        llTopPaddedFrame = (LinearLayout) root.findViewById(R.id.ll_top_padded_frame);
        // The host must be AboutActivity or this cast throws; top padding takes the back-arrow
        // view's height, and the other sides keep their layout values.
        llTopPaddedFrame.setPadding(llTopPaddedFrame.getPaddingStart(), ((AboutActivity) getActivity()).getBackArrowView().getHeight(), llTopPaddedFrame.getPaddingEnd(), llTopPaddedFrame.getPaddingBottom());
        tvPhone1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // tvPhone1's text is turned into a String at click time and passed with the
                // activity to the phone-call helper; phones 2 and 3 do the same with their own
                // views.
                Utils.openPhoneCallInExternalApp(getActivity(), tvPhone1.getText().toString());
            }
        });
        tvPhone2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.openPhoneCallInExternalApp(getActivity(), tvPhone2.getText().toString());
            }
        });
        tvFax.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fax entry goes to the same phone-call helper as the phone numbers.
                Utils.openPhoneCallInExternalApp(getActivity(), tvFax.getText().toString());
            }
        });
        tvEmail1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the recipient address is supplied; the other three arguments are passed as
                // null.
                Utils.openEmailInExternalApp(getActivity(), tvEmail1.getText().toString(), null, null, null);
            }
        });
        tvPhone3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.openPhoneCallInExternalApp(getActivity(), tvPhone3.getText().toString());
            }
        });
        tvEmail2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.openEmailInExternalApp(getActivity(), tvEmail2.getText().toString(), null, null, null);
            }
        });
        // The three icon listeners differ only in the constant they pass to the URL helper.
        ivTwitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.openUrlInExternalApp(getActivity(), TWITTER_URL);
            }
        });
        ivInstagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.openUrlInExternalApp(getActivity(), INSTAGRAM_URL);
            }
        });
        ivFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.openUrlInExternalApp(getActivity(), FACEBOOK_URL);
            }
        });
        // The returned view has every listener attached; the fields keep references to the same
        // views for those listeners to read.
        return root;
    }
}

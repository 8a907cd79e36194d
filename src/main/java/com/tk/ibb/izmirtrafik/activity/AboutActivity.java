package com.tk.ibb.izmirtrafik.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.tk.ibb.izmirtrafik.R;
import com.tk.ibb.izmirtrafik.activity.base.BaseActivity;
import com.tk.ibb.izmirtrafik.fragment.AboutCityDashboardFragment;
import com.tk.ibb.izmirtrafik.fragment.AboutContactFragment;
import com.tk.ibb.izmirtrafik.fragment.AboutSupportFragment;
import com.tk.ibb.izmirtrafik.utils.ViewUtils;

/**
 * About screen: the city dashboard, contact and support pages in tabs, under a back arrow drawn
 * over the top of the pages.
 */
public class AboutActivity extends BaseActivity {

	private ImageView ivBackArrow;
	private ViewPager vpAbout;
	private TabLayout tlAbout;

	public static Intent createIntent(Context context) {
		return new Intent(context, AboutActivity.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		ivBackArrow = (ImageView) findViewById(R.id.iv_back_arrow);
		vpAbout = (ViewPager) findViewById(R.id.vp_about);
		tlAbout = (TabLayout) findViewById(R.id.tl_about);

		ivBackArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The pages pad their tops by the arrow's height when they create their views, so they
		// are added only once the arrow has been laid out.
		ViewUtils.addOnGlobalLayoutCalledOnce(ivBackArrow, new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				vpAbout.setAdapter(new AboutPagerAdapter(getSupportFragmentManager()));
				tlAbout.setupWithViewPager(vpAbout);
			}
		});
	}

	/**
	 * The back arrow drawn over the pages. Its height is the top padding of each page's content.
	 */
	public View getBackArrowView() {
		return ivBackArrow;
	}

	private class AboutPagerAdapter extends FragmentPagerAdapter {

		private final int[] titleRids = {R.string.about_tab_city_dashboard, R.string.about_tab_contact, R.string.about_tab_support};

		AboutPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			switch (position) {
				case 0:
					return new AboutCityDashboardFragment();
				case 1:
					return new AboutContactFragment();
				default:
					return new AboutSupportFragment();
			}
		}

		@Override
		public int getCount() {
			return titleRids.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return getString(titleRids[position]);
		}
	}
}

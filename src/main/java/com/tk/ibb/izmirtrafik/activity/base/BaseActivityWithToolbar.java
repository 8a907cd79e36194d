package com.tk.ibb.izmirtrafik.activity.base;

import android.support.v7.widget.Toolbar;
import android.view.View;

import com.tk.ibb.izmirtrafik.R;

/**
 * Location activity with a support action bar. The subclass's layout must hold a Toolbar with the
 * id toolbar; it becomes the action bar as soon as the layout is set, so getSupportActionBar() is
 * not null right after setContentView.
 */
public class BaseActivityWithToolbar extends BaseActivityWithLocation {

	private Toolbar toolbar;

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
	}

	/**
	 * Null before setContentView.
	 */
	public Toolbar getToolbar() {
		return toolbar;
	}

	/**
	 * Shows the up arrow of the theme in the toolbar and runs onClickListener when it is tapped.
	 */
	public void setupUpNavigationButton(View.OnClickListener onClickListener) {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		toolbar.setNavigationOnClickListener(onClickListener);
	}
}

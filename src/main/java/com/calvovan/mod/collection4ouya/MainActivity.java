/*
 * Sets the main layout and gives its ViewPager an adapter with two pages: position 0 makes the
 * OUYA mods page and any other position makes the controller mods page.
 */
package com.calvovan.mod.collection4ouya;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

/**
 * The launcher activity: the OUYA mods page, then the controller mods page.
 */
public class MainActivity extends FragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				// Because getCount caps positions at 0 and 1, the else branch is only ever reached
				// for position 1.
				return position == 0 ? new OuyaMods_Fragment() : new ControllerMods_Fragment();
			}

			@Override
			public int getCount() {
				return 2;
			}
		});
	}
}

/*
 * Builds the launcher activity under Robolectric and prints its title. It then walks each of the
 * pager's two pages depth-first. Every view with an id is printed with its class and resource
 * entry name, plus on/off for compound buttons and the text for text views. Each level of children
 * is indented two more spaces.
 */
package com.calvovan.mod.collection4ouya;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: its launcher activity under Robolectric, printing what each page shows.
 * Run it with: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		System.out.println(activity.getTitle());
		for (int i = 0; i < 2; i++) {
			// FragmentPagerAdapter tags each page it adds as android:switcher:<pager
			// id>:<position>, so positions 0 and 1 find the two pages.
			Fragment page = activity.getSupportFragmentManager()
					.findFragmentByTag("android:switcher:" + R.id.pager + ":" + i);
			System.out.println("== " + page.getClass().getSimpleName());
			print(page.getView(), "");
		}
	}

	static void print(View view, String indent) {
		if (view.getId() != View.NO_ID) {
			String line = indent + view.getClass().getSimpleName() + " "
					+ view.getResources().getResourceEntryName(view.getId());
			if (view instanceof CompoundButton)
				line += ((CompoundButton) view).isChecked() ? " [on]" : " [off]";
			if (view instanceof TextView)
				line += ": " + ((TextView) view).getText();
			System.out.println(line);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
		}
	}
}

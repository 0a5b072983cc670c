/*
 * Walks the app from launch as far as it goes on its own. Each screen is printed, then followed
 * for up to five seconds, and the walk ends when following returns the same activity.
 */
package com.velberia;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches the app as the host would and prints each screen it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Host.grantPermissions();
		Activity a = Host.launch();
		Activity last = null;
		while (a != last) {
			System.out.println(Host.describe(a));
			last = a;
			a = Host.follow(a, 5000);
		}
	}
}

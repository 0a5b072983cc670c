/*
 * Checks that a launch with nothing saved opens the login screen. The host is reset and
 * permissions granted here, without the stub server that StandInTest starts for the others.
 */
package com.velberia.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.velberia.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogoTest {

	@Before
	public void setUp() throws Exception {
		Host.reset();
		Host.grantPermissions();
	}

	@Test
	public void nothingSavedOpensLogin() {
		Activity a = Host.launch();
		assertEquals(Login.class, a.getClass());
	}
}

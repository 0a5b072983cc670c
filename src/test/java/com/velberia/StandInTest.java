/*
 * Starts the stub server once per test class and stops it after the last test. Before every test
 * the host is reset and permissions are granted again, so tests share the server but not app
 * state.
 */
package com.velberia;

import com.velberia.stub.StubServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A test of the app against the server stand-in, from a clean app state each time. */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {

	@BeforeClass
	public static void startServer() throws Exception {
		StubServer.start();
	}

	@AfterClass
	public static void stopServer() {
		StubServer.stop();
	}

	@Before
	public void setUp() throws Exception {
		Host.reset();
		Host.grantPermissions();
	}
}

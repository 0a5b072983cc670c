/*
 * Covers start-up and login against the stub server. It checks the main list's four rows and the
 * screens they open, the top-left menu and its exit, and the toasts for wrong answers. It also
 * checks the wait dialog across a recreate, and launching again with a saved or unknown token.
 * Host.login drives the login screen and returns the screen shown next.
 */
package com.velberia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velberia.Host;
import com.velberia.StandInTest;
import com.velberia.filesystem.Facade;
import com.velberia.filesystem.util.SharedPreferencesUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Against the stand-in: splash, login and the main list. */
public class LoginTest extends StandInTest {

	@Test
	public void loginOpensListAndRemembersName() {
		Activity list = Host.login(Host.launch(), "alice", "alice123", false);
		assertEquals(ListActivity.class, list.getClass());
		ListView rows = (ListView) list.findViewById(R.id.list_listView_center);
		String[] names = { "我的文档", "群组文档", "我共享出去的文件", "我收到的共享文件" };
		for (int i = 0; i < names.length; i++) {
			// Row views are built from the adapter directly, so the check does not depend on what
			// the list has laid out.
			View row = rows.getAdapter().getView(i, null, rows);
			assertEquals(names[i], ((TextView) row.findViewById(R.id.list_item_textView)).getText().toString());
		}
		Class<?>[] screens = { MyDocument.class, GroupDocument.class, SharedDocument.class, RecSharedDocument.class };
		for (int i = 0; i < screens.length; i++) {
			// Each click leaves a started intent on the application shadow, read and removed in
			// click order.
			shadowOf(rows).performItemClick(i);
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
		}
		// A fresh login screen must show the name used in the login above.
		Activity login = Host.start(new Intent(list, Login.class));
		assertEquals("alice", ((EditText) login.findViewById(R.id.login_editText_userName)).getText().toString());
	}

	@Test
	public void menuOpensScreensAndExitFinishesEverything() {
		Activity list = Host.login(Host.launch(), "alice", "alice123", false);
		int[] items = { R.id.list_popWindow_transport, R.id.list_popWindow_setting };
		Class<?>[] screens = { UploadManage.class, SettingActivity.class };
		for (int i = 0; i < items.length; i++) {
			list.findViewById(R.id.list_imageView_topLeft).performClick();
			Host.popup().findViewById(items[i]).performClick();
			assertEquals(screens[i], Host.follow(list, 3000).getClass());
			// Each menu item's screen replaces the list, so a new list is started before the next
			// round.
			list = Host.start(new Intent(list, ListActivity.class));
		}
		list.findViewById(R.id.list_imageView_topLeft).performClick();
		Host.popup().findViewById(R.id.list_popWindow_exit).performClick();
		assertTrue(list.isFinishing());
	}

	@Test
	public void wrongAnswersGiveTheirToasts() {
		Activity login = Host.launch();
		// A wrong password stays on Login. Toasts are reset between tries so each wait sees only
		// the new one.
		assertEquals(Login.class, Host.login(login, "alice", "wrong", false).getClass());
		assertEquals("密码错误！", Host.toast(10000));
		ShadowToast.reset();
		Host.login(login, "nobody", "x", false);
		assertEquals("用户名不存在！", Host.toast(10000));
		ShadowToast.reset();
		// An empty name and password get the same toast as an unknown name.
		Host.login(login, "", "", false);
		assertEquals("用户名不存在！", Host.toast(10000));
	}

	@Test
	public void turnedWhileLoggingInLeavesNoWaitDialog() {
		// The controller lets the test recreate the screen mid-login, as turning the device would.
		ActivityController<Login> c = Robolectric.buildActivity(Login.class).setup();
		((EditText) c.get().findViewById(R.id.login_editText_userName)).setText("alice");
		((EditText) c.get().findViewById(R.id.login_editText_password)).setText("wrong");
		c.get().findViewById(R.id.login_button_login).performClick();
		// Right after the click, the latest dialog is the wait dialog shown while logging in.
		Dialog wait = ShadowDialog.getLatestDialog();
		// the old screen's window goes at the turn, and its wait dialog with it
		c.recreate();
		assertFalse(wait.isShowing());
		// The answer still arrives as a toast after the recreate.
		assertEquals("密码错误！", Host.toast(10000));
	}

	@Test
	public void savedTokenLogsInAgainAndUnknownTokenGoesToLogin() throws Exception {
		Host.login(Host.launch(), "bob", "bob123", true);
		Host.reset();
		// After the reset, launch goes straight to the list, as the token kept by the login above
		// is used again.
		assertEquals(ListActivity.class, Host.launch().getClass());
		// A token the server does not know replaces it, so launch falls back to Login with the
		// invalid-token toast.
		new SharedPreferencesUtil(RuntimeEnvironment.getApplication()).putString("token", "forgotten");
		Host.reset();
		assertEquals(Login.class, Host.launch().getClass());
		assertEquals("验证不合法！", Host.toast(1000));
	}
}

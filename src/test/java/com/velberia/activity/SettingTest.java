/*
 * Walks the settings screen against the stub server. It checks the rows as drawn, the bottom
 * list's toasts, back to the main list, the lock row and switching account. Switching must make
 * the server refuse the old token, so a later launch lands on Login.
 */
package com.velberia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.ListView;

import com.velberia.Host;
import com.velberia.StandInTest;
import com.velberia.filesystem.Facade;
import com.velberia.filesystem.api.AccountAPI;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Against the stand-in: the settings screen. */
public class SettingTest extends StandInTest {

	@Test
	public void rowsToastsLockSwitchAccountAndBack() {
		Activity list = Host.login(Host.launch(), "alice", "alice123", true);
		list.findViewById(R.id.list_imageView_topLeft).performClick();
		Host.popup().findViewById(R.id.list_popWindow_setting).performClick();
		Activity setting = Host.follow(list, 3000);
		String screen = Host.describe(setting);
		// The description is the failure message, so a mismatch shows what was drawn.
		assertTrue(screen, screen.contains("[用户:alice] [>] [锁定账户] [关闭     >] [切换账户] [>] [帮助] [用户反馈] [关于青石安全云存储]"));
		ListView bottom = (ListView) setting.findViewById(R.id.setting_listView_bottom);
		String[] toasts = { "帮助", "用户反馈", "关于青石安全云存储" };
		for (int i = 0; i < toasts.length; i++) {
			shadowOf(bottom).performItemClick(i);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
		}
		setting.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(ListActivity.class, Host.follow(setting, 1000).getClass());
		ListView center = (ListView) setting.findViewById(R.id.setting_listView_center);
		// Row 1 of the center list opens the lock screen; row 2 switches account.
		shadowOf(center).performItemClick(1);
		assertEquals(LockAccount.class, Host.follow(setting, 1000).getClass());
		String token = Facade.getInstances().getUser().getToken();
		// The current token is checked straight through AccountAPI: accepted before the switch and
		// answered as invalid after it.
		assertTrue(AccountAPI.relogin(token).startsWith("[\"ok\""));
		shadowOf(center).performItemClick(2);
		assertEquals(Login.class, Host.follow(setting, 1000).getClass());
		assertEquals("[\"invalidToken\"]", AccountAPI.relogin(token));
		assertEquals(Login.class, Host.launch().getClass());
	}
}

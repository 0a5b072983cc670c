/*
 * Tests the four-digit lock against the stub server. It covers turning the lock on and off,
 * choosing the delay, the dialog that asks for the digits when a screen returns, keypad entry with
 * delete, the keypads' timer threads and changing the digits. Screens run under Robolectric
 * controllers so the test can play the host. Keypad screens start from the intent the lock screen
 * asked for, and their result is handed back in the host's order. Leaving and returning is one
 * controller's full pause-to-resume cycle, after which the latest dialog tells whether the lock
 * asked.
 */
package com.velberia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velberia.Host;
import com.velberia.StandInTest;
import com.velberia.filesystem.Facade;

import java.lang.ref.Reference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Against the stand-in: the four-digit lock and the lock on return. */
public class LockTest extends StandInTest {

	/**
	 * Indexed by digit value: '7' - '0' is 7, so KEYS[7] is the key for 7.
	 */
	private static final int[] KEYS = { R.id.keyboard0, R.id.keyboard1, R.id.keyboard2, R.id.keyboard3,
			R.id.keyboard4, R.id.keyboard5, R.id.keyboard6, R.id.keyboard7, R.id.keyboard8, R.id.keyboard9 };
	/**
	 * The four boxes that show how many digits are in, in order.
	 */
	private static final int[] BOXES = { R.id.changeclose_imageView_01, R.id.changeclose_imageView_02,
			R.id.changeclose_imageView_03, R.id.changeclose_imageView_04 };

	/** Taps the keypad: digits, d for delete. */
	private static void type(View keypad, String keys) {
		for (char c : keys.toCharArray()) {
			keypad.findViewById(c == 'd' ? R.id.keyboarddel : KEYS[c - '0']).performClick();
		}
		// Posted work runs once after all taps, so checks after type see the keypad's answer to
		// the last key.
		Host.idle();
	}

	/** How many of the four boxes show filled. */
	private static int filled(View keypad) {
		// Drawables loaded from the same resource share a constant state. A box counts as filled
		// when its background came from the black square.
		Object black = keypad.getResources().getDrawable(R.drawable.image_squareness_black).getConstantState();
		int n = 0;
		for (int id : BOXES) {
			n += keypad.findViewById(id).getBackground().getConstantState() == black ? 1 : 0;
		}
		return n;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Logs in and opens a screen with its controller, as ListActivity's row or menu does. */
	private static <T extends Activity> ActivityController<T> open(Class<T> c) {
		// Every screen opens after a real login from launch, so the facade holds a user before the
		// screen is built.
		Activity list = Host.login(Host.launch(), "alice", "alice123", false);
		return Robolectric.buildActivity(c, new Intent(list, c)).setup();
	}

	/**
	 * Opens the keypad screen the lock screen asked for, types the keys and, when it finishes,
	 * gives its result back as the host does: restart, start, result, resume.
	 */
	private static Activity keypad(ActivityController<LockAccount> lock, String keys) {
		// Taking the request removes it, so the next call reads the next request.
		IntentForResult asked = shadowOf(lock.get()).getNextStartedActivityForResult();
		lock.pause().stop();
		Activity pad = Host.start(asked.intent);
		type(pad.getWindow().getDecorView(), keys);
		// A keypad that is not finishing has given no result, as after wrong digits. The lock
		// screen stays stopped, and the pad is returned for more typing.
		if (pad.isFinishing()) {
			lock.restart().start();
			shadowOf(lock.get()).receiveResult(asked.intent, shadowOf(pad).getResultCode(), shadowOf(pad).getResultIntent());
			lock.resume();
			Host.idle();
		}
		return pad;
	}

	/** The app leaves for another one and comes back; returns the lock dialog when one shows. */
	private static Dialog leaveAndReturn(ActivityController<?> c) {
		// The whole cycle runs on one controller, so the app sees a trip to the background and
		// back with no new activity. Idling afterwards lets the return's posted work show any
		// dialog.
		c.pause().stop().restart().start().resume();
		Host.idle();
		return asking();
	}

	/** The lock dialog when one shows. */
	private static Dialog asking() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Only a showing lock dialog counts. One dismissed on an earlier return can still be the
		// latest dialog and must read as no ask.
		return d instanceof ParentInputPasswordDialog && d.isShowing() ? d : null;
	}

	@Test
	public void lockOpensChoosesDelayAndCloses() {
		ActivityController<LockAccount> lock = open(LockAccount.class);
		LockAccount a = lock.get();
		assertEquals("打开密码锁", text(a, R.id.buttonOpenPasswordLock));
		assertFalse(a.findViewById(R.id.buttonChangePasswordLock).isEnabled());
		a.findViewById(R.id.buttonOpenPasswordLock).performClick();
		// Peeking leaves the request queued, so keypad still finds it.
		Intent asked = shadowOf(a).peekNextStartedActivityForResult().intent;
		// Request code 2 is what the keypad reports back with, next to the title and prompt it
		// shows.
		assertEquals("设置密码锁 请输入密码 2", asked.getStringExtra("pageTitle") + " " + asked.getStringExtra("prompt") + " "
				+ asked.getIntExtra("requestCode", 0));
		keypad(lock, "1234");
		assertEquals("关闭密码锁", text(a, R.id.buttonOpenPasswordLock));
		assertTrue(a.findViewById(R.id.buttonChangePasswordLock).isEnabled());
		assertNull(asking());

		a.findViewById(R.id.buttonNeedPasswordTime).performClick();
		// Item 2 is the five-minute choice, stored as 5 * 60 * 1000 = 300000 ms.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals("何时需要密码  5分钟后", text(a, R.id.buttonNeedPasswordTime));
		assertEquals(5 * 60 * 1000, Facade.getInstances().getTimeOut(a));

		a.findViewById(R.id.buttonOpenPasswordLock).performClick();
		// Wrong digits while turning the lock off keep the pad open, toast and leave the lock on.
		// The next click starts a fresh pad.
		Activity pad = keypad(lock, "1111");
		assertEquals("关闭密码锁 请输入密码", text(pad, R.id.changeclose_textView_top) + " " + text(pad, R.id.changeclose_inputpassword));
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		assertFalse(pad.isFinishing());
		a.findViewById(R.id.buttonOpenPasswordLock).performClick();
		keypad(lock, "1234");
		assertEquals("打开密码锁", text(a, R.id.buttonOpenPasswordLock));
		assertFalse(Facade.getInstances().getIsLock(a));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(SettingActivity.class, Host.follow(a, 1000).getClass());
	}

	@Test
	public void returnToMyDocumentAsksForTheDigits() {
		ActivityController<MyDocument> doc = open(MyDocument.class);
		// The digits are set straight through the facade. With the delay left as it is, the first
		// return asks at once.
		Facade.getInstances().setLockPassword("1234", doc.get());
		Dialog d = leaveAndReturn(doc);
		View pad = d.getWindow().getDecorView();
		// Back down, back up and a touch outside are all refused: the dialog stays and toasts that
		// the tap does nothing.
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		d.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
		assertTrue(d.isShowing());
		assertEquals("对不起，当前你点击无效", ShadowToast.getTextOfLatestToast());
		// Wrong digits toast and clear all four boxes, so the next four start from empty.
		type(pad, "1111");
		assertEquals("输入密码错误", ShadowToast.getTextOfLatestToast());
		assertEquals(0, filled(pad));
		type(pad, "1234");
		assertNull(asking());

		d = leaveAndReturn(doc);
		// The dialog's back button leads to Login and also turns the lock off.
		assertEquals("重新登陆", ((Button) d.findViewById(R.id.changeclose_button_back)).getText().toString());
		d.findViewById(R.id.changeclose_button_back).performClick();
		assertEquals(Login.class, Host.follow(doc.get(), 1000).getClass());
		assertFalse(Facade.getInstances().getIsLock(doc.get()));
	}

	@Test
	public void noAskWhenOffNeverOrSooner() {
		ActivityController<ListActivity> list = open(ListActivity.class);
		Facade facade = Facade.getInstances();
		// Three returns that must not ask: with no digits set, with the delay at -1, and with a
		// one-minute delay not yet reached by an immediate return.
		assertNull(leaveAndReturn(list));
		facade.setLockPassword("1234", list.get());
		facade.setTimeOut(-1, list.get());
		assertNull(leaveAndReturn(list));
		facade.setTimeOut(60 * 1000, list.get());
		assertNull(leaveAndReturn(list));
	}

	@Test
	public void fourBoxEntryWithDelete() {
		ActivityController<ListActivity> list = open(ListActivity.class);
		Facade.getInstances().setLockPassword("1234", list.get());
		View pad = leaveAndReturn(list).getWindow().getDecorView();
		// Delete on empty does nothing: "d19" fills two boxes, "d" leaves one, and "234" then
		// makes 1-2-3-4, which unlocks.
		type(pad, "d19");
		assertEquals(2, filled(pad));
		type(pad, "d");
		assertEquals(1, filled(pad));
		type(pad, "234");
		assertNull(asking());
	}

	/** Live threads of java.util.Timer, which names them Timer-N. */
	private static long timers() {
		// Counts every live thread named Timer-, whoever started it, which is why the test
		// compares with the count taken before.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
	}

	/** The keypad screen and the lock dialog each start a timer thread that must end with them. */
	@Test
	public void keypadsEndTheirTimers() {
		// Both keypads are built and torn down here. The screen goes through destroy, and the
		// dialog is dismissed by typing the right digits.
		long before = timers();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChangeClosePasswordLock.class)
				.putExtra("prompt", "输入旧密码");
		ActivityController<ChangeClosePasswordLock> pad = Robolectric.buildActivity(ChangeClosePasswordLock.class, intent).setup();
		Activity closed = pad.get();
		pad.pause().stop().destroy();
		Activity lock = Robolectric.buildActivity(LockAccount.class).setup().get();
		Facade.getInstances().setLockPassword("1234", lock);
		Dialog d = new ParentInputPasswordDialog(lock, R.style.dialog);
		d.show();
		type(d.getWindow().getDecorView(), "1234");
		assertFalse(d.isShowing());
		// Waits up to two seconds, since a timer thread ends some time after its timer is
		// cancelled.
		assertTrue(Host.until(() -> timers() <= before, 2000));
		// The fences keep both keypads reachable until here, so their timers cannot be lost to
		// collection of the owner; only ending them passes.
		Reference.reachabilityFence(closed);
		Reference.reachabilityFence(d);
	}

	@Test
	public void changePasswordSteps() {
		ActivityController<LockAccount> lock = Robolectric.buildActivity(LockAccount.class);
		// The digits are stored on the application context before setup, so the screen opens with
		// the lock already on.
		Facade.getInstances().setLockPassword("1234", RuntimeEnvironment.getApplication());
		lock.setup();
		lock.get().findViewById(R.id.buttonChangePasswordLock).performClick();
		// The change button starts the keypad and finishes the lock screen at once; keypad still
		// finds the queued request.
		assertTrue(lock.get().isFinishing());
		Activity pad = keypad(lock, "0000");
		// Wrong old digits keep the pad asking for the old ones.
		assertEquals("旧密码错误 输入旧密码", ShadowToast.getTextOfLatestToast() + " " + text(pad, R.id.changeclose_inputpassword));
		// Pairs of typed digits and the prompt expected after them: the right old digits, the new
		// ones, then a repeat that differs and is asked for again.
		String[] steps = { "1234", "输入新密码", "5678", "再次输入密码", "5679", "再次输入密码" };
		for (int i = 0; i < steps.length; i += 2) {
			type(pad.getWindow().getDecorView(), steps[i]);
			assertEquals(steps[i + 1], text(pad, R.id.changeclose_inputpassword));
		}
		assertEquals("两次输入密码不一致", ShadowToast.getTextOfLatestToast());
		// The matching repeat stores the new digits and finishes the pad.
		type(pad.getWindow().getDecorView(), "5678");
		assertEquals("5678", Facade.getInstances().getLockPassword(pad));
		assertTrue(pad.isFinishing());
		// Del tapped right after the fourth digit, before the screen is gone
		type(pad.getWindow().getDecorView(), "d");
		// Following the pad still reaches the lock screen.
		assertEquals(LockAccount.class, Host.follow(pad, 1000).getClass());
	}
}

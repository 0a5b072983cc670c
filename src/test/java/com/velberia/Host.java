/*
 * Robolectric helper that plays the system's part for tests. reset waits out the last test's
 * worker threads, drains leftover intents and toasts, and nulls the app's singleton fields so the
 * next test builds fresh ones. launch and login start screens, then call follow, which idles the
 * main looper every 50 ms through until and builds whichever activity the app asked for.
 */
package com.velberia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.widget.CheckBox;
import android.widget.EditText;

import com.velberia.activity.Logo;
import com.velberia.activity.R;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Does the host's part under Robolectric: grants the manifest's permissions, launches activities,
 * runs the main looper and starts each activity the app asks for.
 */
public class Host {

	/** The app's singletons, emptied between tests since Robolectric keeps static state. */
	private static final String[] SINGLETONS = { "filesystem.Facade", "filesystem.core.Account",
			"filesystem.core.CacheDataManager", "filesystem.core.DownloadCacheDataManager",
			"filesystem.core.UploadCacheDataManager", "filesystem.core.FileSystem",
			"filesystem.core.GroupFile", "filesystem.core.FileShare", "filesystem.core.WebClient",
			"filesystem.thread.RequestTaskManager", "filesystem.thread.RequestTaskPool",
			"filesystem.thread.DownloadTaskManager", "filesystem.thread.UploadTaskManager",
			"activity.ApplicationManager" };

	/**
	 * Clears what would carry over between tests: posted work, queued activity starts, toasts and
	 * the singletons listed above.
	 */
	public static void reset() throws Exception {
		// The last test's worker threads (the screens poll every second) post what they still
		// had to; it runs here, against the old state, and is then forgotten.
		sleep(1100);
		try {
			idle();
		} catch (RuntimeException e) {
			// a leftover of the last test, not of this one
		}
		// The empty body is intended: getNextStartedActivity removes the intent it returns, so the
		// loop drains every queued start.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
		}
		ShadowToast.reset();
		for (String name : SINGLETONS) {
			for (Field f : Class.forName("com.velberia." + name).getDeclaredFields()) {
				int m = f.getModifiers();
				// Only static, non-final fields of object type are cleared, because finals cannot
				// be set this way and primitives cannot hold null; a lazy getInstance then builds
				// a new object.
				if (Modifier.isStatic(m) && !Modifier.isFinal(m) && !f.getType().isPrimitive()) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
	}

	public static void grantPermissions() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String[] permissions = app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
		shadowOf(app).grantPermissions(permissions);
	}

	public static Activity launch() {
		// Logo is the entry screen; follow gives it up to ten seconds to move on to the next
		// activity.
		return follow(Robolectric.buildActivity(Logo.class).setup().get(), 10000);
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the main looper until the app asks for another activity, then starts it. Returns the
	 * current activity when none is asked for within the time.
	 */
	public static Activity follow(Activity current, long millis) {
		Intent[] next = new Intent[1];
		// The one-element array lets the lambda hand the intent out; intents without a component,
		// such as implicit ones, are taken off the queue but not followed.
		if (until(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
				&& next[0].getComponent() != null, millis)) {
			return start(next[0]);
		}
		return current;
	}

	/** The next intent the app starts, of any kind, waiting for it at most `millis`; null when none. */
	public static Intent next(long millis) {
		Intent[] next = new Intent[1];
		// Unlike follow, this accepts any intent, including implicit ones with no component.
		until(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, millis);
		return next[0];
	}

	/** Runs the main looper until `done` holds, at most `millis`; says whether it held. */
	public static boolean until(BooleanSupplier done, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!done.getAsBoolean()) {
			// The condition is tested before the deadline, so a zero timeout still checks once,
			// and no further idle runs after the deadline.
			if (System.currentTimeMillis() > end) {
				return false;
			}
			idle();
			// The pause lets worker threads post to the main looper between idles.
			sleep(50);
		}
		return true;
	}

	@SuppressWarnings("unchecked")
	public static Activity start(Intent intent) {
		try {
			Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			// setup drives create, start and resume, and the idle then runs what those steps
			// posted.
			Activity a = Robolectric.buildActivity(c, intent).setup().get();
			idle();
			return a;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so callers can still see it.
			Thread.currentThread().interrupt();
		}
	}

	/** Types the name and password into Login, ticks auto-login when asked, taps 登录 and follows. */
	public static Activity login(Activity login, String user, String password, boolean auto) {
		((EditText) login.findViewById(R.id.login_editText_userName)).setText(user);
		((EditText) login.findViewById(R.id.login_editText_password)).setText(password);
		((CheckBox) login.findViewById(R.id.login_checkBox)).setChecked(auto);
		// performClick calls the click listener directly, as a tap would.
		login.findViewById(R.id.login_button_login).performClick();
		return follow(login, 10000);
	}

	/** The content of the popup window shown last. */
	public static View popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	/** Runs the main looper until a toast shows, and returns its text (null when none). */
	public static String toast(long millis) {
		until(() -> ShadowToast.getTextOfLatestToast() != null, millis);
		// Returns the latest toast even if it was shown before this call; reset clears it between
		// tests.
		return ShadowToast.getTextOfLatestToast();
	}

	/** The screen's name and the texts it shows. */
	public static String describe(Activity a) {
		StringBuilder sb = new StringBuilder(a.getClass().getSimpleName()).append(':');
		texts(a.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void texts(View v, StringBuilder sb) {
		// Invisible or gone views are skipped together with their children, so only text a user
		// could see is listed.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are left out; each other text is appended as " [text]" in depth-first order.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(" [").append(((TextView) v).getText()).append(']');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}
}

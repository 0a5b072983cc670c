/*
 * Provides helpers for the activity tests and one test of the outgoing and incoming share lists.
 * open restarts the host and logs in, and rows polls a list until its row strings match. at turns
 * those strings into a position, and tap, longPress and hold deliver an item click, a direct
 * long-click call or a real touch sequence. The test shares three entries of the root through
 * FileShare, then holds and opens rows in the sharer's outgoing list. It then does the same in a
 * receiver's incoming list, where a document inside 工作 is refused.
 */
package com.velberia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.TextView;

import com.velberia.Host;
import com.velberia.StandInTest;
import com.velberia.filesystem.Facade;
import com.velberia.filesystem.bean.DirEntry;
import com.velberia.filesystem.core.FileShare;
import com.velberia.filesystem.core.WebClient;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Against the stand-in: files shared out (o_0) and received (i_0). */
public class SharedDocumentTest extends StandInTest {

	/**
	 * Reads a document row's name label; it serves every list of 我的文档 and both share lists.
	 */
	static final Function<View, String> NAME = v -> ((TextView) v.findViewById(R.id.mydocument_textView_content)).getText().toString();

	/**
	 * Logs in on a fresh start (password: name + "123") and opens row `row` of the main list. Waits
	 * first for the requests still queued, which would otherwise run against the emptied singletons.
	 */
	static Activity open(String user, int row) throws Exception {
		Host.sleep(1000);
		Host.reset();
		Activity list = Host.login(Host.launch(), user, user + "123", false);
		shadowOf((ListView) list.findViewById(R.id.list_listView_center)).performItemClick(row);
		return Host.follow(list, 5000);
	}

	/** Runs the looper until the rows of the screen's list read `expected` (at most 20 s), and returns them. */
	static String rows(Activity a, int list, Function<View, String> row, String expected) {
		String s = null;
		// Stops once a pass yields expected or after 20 s; s starts null, so there is always at
		// least one pass, and on timeout the last reading is returned, letting the caller's
		// assertEquals show what the list held.
		for (long end = System.currentTimeMillis() + 20000; !expected.equals(s) && System.currentTimeMillis() < end; Host.sleep(50)) {
			Host.idle();
			ListView lv = (ListView) a.findViewById(list);
			StringBuilder sb = new StringBuilder();
			// A list with no adapter yet reads as the empty string, so polling goes on until an
			// adapter is set.
			for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
				// Each row is built fresh from the adapter with the list as parent, so rows off
				// screen are read as well.
				sb.append(i == 0 ? "" : " ").append(row.apply(lv.getAdapter().getView(i, null, lv)));
			}
			s = sb.toString();
		}
		return s;
	}

	static int at(String rows, String name) {
		// Row strings are space-joined, so a name holding a space would be split; a name not found
		// gives -1.
		return Arrays.asList(rows.split(" ")).indexOf(name);
	}

	static void tap(Activity a, int list, int position) {
		shadowOf((ListView) a.findViewById(list)).performItemClick(position);
	}

	static void longPress(Activity a, int list, int position) {
		ListView lv = (ListView) a.findViewById(list);
		// Calls the long-click listener directly with a null view and id 0, so only the position
		// reaches it; hold goes through real touch events instead.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, position, 0);
	}

	/** A finger held on the row past the long-press time, then lifted: what the list makes of it. */
	static void hold(Activity a, int list, int position) {
		ListView lv = (ListView) a.findViewById(list);
		// getChildAt counts only rows laid out on screen, so the position is shifted by the first
		// visible one; a row off screen gives null.
		View row = lv.getChildAt(position - lv.getFirstVisiblePosition());
		float x = row.getLeft() + 10, y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Advancing the main looper's clock past the long-press timeout lets the list's pending
		// long-press check fire before the finger lifts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		Host.idle();
	}

	@Test
	public void sharedFoldersOpenAndTheirFilesShowOrOpen() throws Exception {
		Activity list = Host.login(Host.launch(), "alice", "alice123", false);
		DirEntry root = Facade.getInstances().getDirEntry("f_0", list);
		// Waits until the root's listing is complete before reading its children.
		while (!root.isComplete()) {
			Host.sleep(100);
		}
		List<DirEntry> top = new ArrayList<DirEntry>(root.getFolderChilds());
		top.addAll(root.getFileChilds());
		for (DirEntry d : top) {
			// Shares both folders and the file with a null target list, which FileShareTest shows
			// reads back as the unit at path root.
			if (d.getFname().matches("图片|工作|说明.txt")) {
				FileShare.getInstances().shareFile(null, d.getFileid());
			}
		}
		int lv = R.id.mydocument_listView_center;
		// Row 2 of the main list is the outgoing list, as the assertSame on SharedDocument below
		// confirms.
		Activity out = open("alice", 2);
		String shared = rows(out, lv, NAME, "上一层目录 图片 工作 说明.txt");
		assertEquals("上一层目录 图片 工作 说明.txt", shared);
		assertSame(out, SharedDocument.getInstance());
		// Held on 说明.txt: its popup and no detail screen; a download whose dialog says 返回 is not opened.
		synchronized (WebClient.class) {
			hold(out, lv, at(shared, "说明.txt"));
			assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
			Host.popup().findViewById(R.id.sharedocument_openStyle).performClick();
			assertTrue(Host.until(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing(), 5000));
			((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		// No activity starts within 3 s of pressing the dialog's button, so the download is not
		// opened.
		assertNull(Host.next(3000));
		tap(out, lv, at(shared, "图片"));
		assertEquals("上一层目录 logo.png", rows(out, lv, NAME, "上一层目录 logo.png"));
		tap(out, lv, 1);
		// Two hops: the picture row opens one screen, which starts the viewer; the second wait is
		// the longer one, up to 20 s.
		Activity viewer = Host.follow(Host.follow(out, 5000), 20000);
		assertEquals("ImageViewer: [返回] [logo.png]", Host.describe(viewer));
		assertTrue(new File(viewer.getIntent().getStringExtra("file")).length() > 0);

		// open resets the host, so the receiver logs in afresh; row 3 of the main list is the
		// incoming list.
		Activity in = open("bob", 3);
		shared = rows(in, lv, NAME, "上一层目录 图片 工作 说明.txt");
		assertEquals("上一层目录 图片 工作 说明.txt", shared);
		assertSame(in, RecSharedDocument.getInstance());
		hold(in, lv, at(shared, "说明.txt"));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
		Host.popup().findViewById(R.id.recsharedocument_openStyle).performClick();
		// In the incoming list, the popup's open action ends in a VIEW intent for a downloaded
		// copy of the file.
		Intent view = Host.next(20000);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertTrue(new File(view.getData().getPath()).getName().equals("说明.txt") && new File(view.getData().getPath()).length() > 0);
		tap(in, lv, at(shared, "工作"));
		String work = rows(in, lv, NAME, "上一层目录 2024计划 报告.doc");
		assertEquals("上一层目录 2024计划 报告.doc", work);
		tap(in, lv, at(work, "报告.doc"));
		Intent request = Host.next(5000);
		// The document row asks for another activity, which finishes at once when started; feeding
		// its result back to the incoming list makes that list show its toast.
		Activity content = Host.start(request);
		assertTrue(content.isFinishing());
		shadowOf(in).receiveResult(request, shadowOf(content).getResultCode(), shadowOf(content).getResultIntent());
		assertEquals("当前文件夹无法打开", Host.toast(1000));
	}
}

/*
 * Tests my documents, reached as row 0 of the main list, and holds helpers the group test reuses.
 * All of them read the list through rows, which waits for the adapter to change, so each step's
 * result is the list drawn after its action. Files are compared byte for byte with the stub's data
 * folder after a download, view or open-with. The one test walks browse, open, download, delete,
 * restore and clean in order, each step starting in the folder the last one left.
 */
package com.velberia.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velberia.Host;
import com.velberia.StandInTest;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Against the stand-in: my documents, their downloads and the recycle bin. */
public class MyDocumentTest extends StandInTest {

	/** Logs in, taps row `row` of ListActivity and waits for the screen's list. */
	static Activity open(String user, String password, int row) {
		Activity list = Host.login(Host.launch(), user, password, false);
		shadowOf((ListView) list.findViewById(R.id.list_listView_center)).performItemClick(row);
		Activity doc = Host.follow(list, 3000);
		// Waits for the screen's first list, so callers can read rows at once.
		rows(doc, null);
		return doc;
	}

	static ListView listView(Activity doc) {
		return (ListView) doc.findViewById(R.id.mydocument_listView_center);
	}

	/** Runs the action (when given) and waits until the list is drawn again; each row's name and size. */
	static List<String> rows(Activity doc, Runnable action) {
		// With an action, a list counts as redrawn only once the adapter object differs from this
		// one.
		Object before = listView(doc).getAdapter();
		if (action != null) {
			action.run();
		}
		long end = System.currentTimeMillis() + 10000;
		// Without an action it waits only for any adapter. After ten seconds it stops and reads
		// whatever is there, so a list that never changes fails an assertion instead of hanging.
		while (System.currentTimeMillis() < end && (listView(doc).getAdapter() == null || action != null && listView(doc).getAdapter() == before)) {
			Host.idle();
			Host.sleep(100);
		}
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < listView(doc).getAdapter().getCount(); i++) {
			View v = listView(doc).getAdapter().getView(i, null, listView(doc));
			CharSequence size = ((TextView) v.findViewById(R.id.mydocument_textView_size)).getText();
			// A row reads "说明.txt 1kb" when the size field is filled, and just the name when it is
			// empty, as for folders.
			rows.add(((TextView) v.findViewById(R.id.mydocument_textView_content)).getText() + (size.length() > 0 ? " " + size : ""));
		}
		return rows;
	}

	static int row(Activity doc, String name) {
		List<String> rows = rows(doc, null);
		for (int i = 0; i < rows.size(); i++) {
			// Names are compared up to the first space, which drops the size.
			if (rows.get(i).split(" ")[0].equals(name)) {
				return i;
			}
		}
		throw new AssertionError(name + " not in " + rows);
	}

	/** Taps the row named (row 0 for null) and waits for the list drawn next. */
	static List<String> tap(final Activity doc, final String name) {
		return rows(doc, new Runnable() {
			public void run() {
				// Row 0 is the up-one-level row. The row is found inside the action, before the
				// adapter changes.
				shadowOf(listView(doc)).performItemClick(name == null ? 0 : row(doc, name));
			}
		});
	}

	/** Long-presses the row named, or taps it in a recycle bin, then taps the popup's button. */
	static void menu(Activity doc, String name, int button, boolean bin) {
		// In a recycle bin a plain tap brings up the popup; elsewhere a long press does.
		if (bin) {
			shadowOf(listView(doc)).performItemClick(row(doc, name));
		} else {
			listView(doc).getOnItemLongClickListener().onItemLongClick(listView(doc), null, row(doc, name), 0);
		}
		Host.popup().findViewById(button).performClick();
	}

	static List<String> menuAndWait(final Activity doc, final String name, final int button, final boolean bin) {
		return rows(doc, new Runnable() {
			public void run() {
				menu(doc, name, button, bin);
			}
		});
	}

	static List<String> refresh(final Activity doc) {
		return rows(doc, new Runnable() {
			public void run() {
				doc.findViewById(R.id.mydocument_imageView_topRight).performClick();
			}
		});
	}

	static void assertSameBytes(String stubFile, String path) throws Exception {
		// Expected bytes are read from stubs/data, relative to the working directory, under the
		// path the stub serves.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data", stubFile)), Files.readAllBytes(Paths.get(path)));
	}

	@Test
	public void browseViewDownloadDeleteAndRestore() throws Exception {
		final Activity doc = open("alice", "alice123", 0);
		assertEquals(Arrays.asList("上一层目录", "图片", "工作", "说明.txt 1kb", "回收站"), rows(doc, null));
		// describe brackets each text on screen. The row must show the name, a date in
		// year-month-day form and the size.
		assertTrue(Host.describe(doc).matches(".*\\[说明.txt\\] \\[\\d{4}年\\d\\d月\\d\\d日\\] \\[1kb\\].*"));

		assertEquals(Arrays.asList("上一层目录", "2024计划", "报告.doc 1kb"), tap(doc, "工作"));
		shadowOf(listView(doc)).performItemClick(row(doc, "报告.doc"));
		// A plain tap on a .doc only toasts. The open-with button downloads the file and hands it
		// on as application/msword.
		assertEquals("此类型的文件不支持直接打开查看", Host.toast(1000));
		menu(doc, "报告.doc", R.id.mydocument_popWindow_openStyle, false);
		Intent with = Host.next(10000);
		assertEquals(Intent.ACTION_VIEW, with.getAction());
		assertEquals("application/msword", with.getType());
		assertSameBytes("home/alice/工作/报告.doc", with.getData().getPath());
		// Up one level brings back the five top rows.
		assertEquals(5, tap(doc, null).size());
		assertEquals("我的文档", ((TextView) doc.findViewById(R.id.mydocument_textView_top)).getText().toString());

		shadowOf(listView(doc)).performItemClick(row(doc, "说明.txt"));
		// The wait dialog shows while the text file downloads and is gone once the view intent
		// comes.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		Intent view = Host.next(10000);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertSameBytes("home/alice/说明.txt", view.getStringExtra("file"));
		Activity web = Host.start(view);
		// The view screen loads the downloaded file by its file URL.
		assertEquals("file://" + view.getStringExtra("file"), shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
		// A second tap needs no wait: the view screen's intent is already there when read.
		shadowOf(listView(doc)).performItemClick(row(doc, "说明.txt"));
		assertEquals(WebViewActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

		tap(doc, "图片");
		ShadowToast.reset();
		// Downloading first means the tap below opens the image viewer on the local file.
		menu(doc, "logo.png", R.id.mydocument_popWindow_downloadLocal, false);
		assertEquals("你的logo.png 下载好了", Host.toast(10000));
		shadowOf(listView(doc)).performItemClick(row(doc, "logo.png"));
		Activity image = Host.start(Host.next(1000));
		assertEquals("logo.png", ((TextView) image.findViewById(R.id.imageviewer_filename)).getText().toString());
		assertNotNull(((ImageView) image.findViewById(R.id.imageviewer_img)).getDrawable());
		assertSameBytes("home/alice/图片/logo.png", image.getIntent().getStringExtra("file"));

		// Deleted from its folder, then restored or cleaned in the bin; each list is the one after the change.
		assertEquals(Arrays.asList("上一层目录"), menuAndWait(doc, "logo.png", R.id.mydocument_popWindow_deleteDocument, false));
		// Back inside a folder goes up one level instead of leaving, which brings back the five
		// top rows.
		assertEquals(5, rows(doc, new Runnable() {
			public void run() {
				doc.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			}
		}).size());
		assertEquals(Arrays.asList("上一层目录", "图片", "工作", "回收站"), menuAndWait(doc, "说明.txt", R.id.mydocument_popWindow_deleteDocument, false));
		List<String> bin = tap(doc, "回收站");
		// The bin's order is not fixed, so only its size and members are checked.
		assertTrue(bin.size() == 3 && bin.containsAll(Arrays.asList("上一层目录", "logo.png", "说明.txt")));
		assertEquals(Arrays.asList("上一层目录", "logo.png"), menuAndWait(doc, "说明.txt", R.id.mydocument_gabage_restoreFile, true));
		assertEquals(Arrays.asList("上一层目录"), menuAndWait(doc, "logo.png", R.id.mydocument_gabage_deleteFile, true));
		// A refresh of the emptied bin shows that the clean holds after a fresh listing.
		assertEquals(Arrays.asList("上一层目录"), refresh(doc));
		tap(doc, null);
		// The restored text file is back at the top, and the picture folder stays empty because
		// the cleaned image is gone.
		assertEquals(Arrays.asList("上一层目录", "图片", "工作", "说明.txt 1kb", "回收站"), refresh(doc));
		assertEquals(Arrays.asList("上一层目录"), tap(doc, "图片"));
		assertEquals(Arrays.asList("上一层目录"), refresh(doc));

		tap(doc, null);
		// Back at the top level leaves for ListActivity and finishes the screen.
		doc.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(ListActivity.class.getName(), Host.next(1000).getComponent().getClassName());
		assertTrue(doc.isFinishing());
	}
}

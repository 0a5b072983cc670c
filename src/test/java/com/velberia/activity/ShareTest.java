/*
 * Drives the share screen end to end. shareScreen opens 我的文档, waits for the enterprise tree,
 * long-presses 工作 and starts the screen it asked for; rows then polls the people list through ROW
 * until it reads a given string. The test ticks one user and one unit, confirms, and checks the
 * folder in the sharer's outgoing list and both receivers' incoming lists. It then reopens the
 * screen, cancels the share and checks the lists empty. open resets the host, so each receiver is
 * checked from a fresh login.
 */
package com.velberia.activity;

import static com.velberia.activity.SharedDocumentTest.NAME;
import static com.velberia.activity.SharedDocumentTest.at;
import static com.velberia.activity.SharedDocumentTest.open;
import static com.velberia.activity.SharedDocumentTest.rows;
import static com.velberia.activity.SharedDocumentTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velberia.Host;
import com.velberia.StandInTest;
import com.velberia.filesystem.core.CacheDataManager;

import java.util.function.Function;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Against the stand-in: a folder of 我的文档 shared with a user and a unit, then not. */
public class ShareTest extends StandInTest {

	/**
	 * FILES is the document list of 我的文档 and of both share lists; PEOPLE is the share screen's
	 * list of units and users.
	 */
	static final int FILES = R.id.mydocument_listView_center, PEOPLE = R.id.mydocument_sharedocument_listView;

	/** A row of the share screen: "+" when ticked, the name, then "v" or ">" for an open or closed unit. */
	static final Function<View, String> ROW = v -> (drawable(v, R.id.mydocument_sharedocument_item_imageViewNotCheck) == R.drawable.image_squareness_black ? "+" : "")
			+ ((TextView) v.findViewById(R.id.mydocument_sharedocument_item_textView)).getText()
			+ (drawable(v, R.id.mydocument_sharedocument_item_imageView_right) == R.drawable.image_arrow_down ? "v"
					: drawable(v, R.id.mydocument_sharedocument_item_imageView_right) == R.drawable.image_arrow_right ? ">" : "");

	static int drawable(View row, int id) {
		// Tells images apart by the drawable resource their background was created from, read
		// through Robolectric's shadow, so ROW can compare them with R.drawable ids.
		return shadowOf(((ImageView) row.findViewById(id)).getBackground()).getCreatedFromResId();
	}

	/** Alice's 我的文档, a long-press on 工作: the share screen, started for request code 1. */
	static Activity shareScreen() throws Exception {
		Activity docs = open("alice", 0);
		// The enterprise tree is built by a system request, which runs after the screen's own.
		Host.until(() -> CacheDataManager.getInstances().getEnterpriseUserMap() != null, 5000);
		// Polls until the top of 我的文档 shows these five rows, so at can find 工作's position among
		// them.
		String names = rows(docs, FILES, NAME, "上一层目录 图片 工作 说明.txt 回收站");
		SharedDocumentTest.longPress(docs, FILES, at(names, "工作"));
		// The long-press must have started the share screen for a result; Host.next then yields
		// that intent and Host.start builds the activity from it.
		IntentForResult started = shadowOf(docs).getNextStartedActivityForResult();
		assertEquals(1, started.requestCode);
		return Host.start(Host.next(1000));
	}

	/** The rows of 我收到的共享文件 (or 我共享出去的文件 when `user` is null) once they read `expected`. */
	static String shared(String user, Activity from, String expected) throws Exception {
		// A null user opens the outgoing list of the current session straight from an intent;
		// otherwise open logs that user in afresh and opens row 3 of the main list.
		return rows(user == null ? Host.start(new Intent(from, SharedDocument.class)) : open(user, 3), FILES, NAME, expected);
	}

	@Test
	public void folderSharedWithUserAndUnitIsReceivedUntilCancelled() throws Exception {
		Activity share = shareScreen();
		assertEquals("研发部> 市场部>", rows(share, PEOPLE, ROW, "研发部> 市场部>"));
		// Expanding the first unit inserts its child unit and its user beneath it, which moves 市场部
		// to position 3, so the ticks below go to positions 2 and 3.
		tap(share, PEOPLE, 0);
		assertEquals("研发部v 移动组> bob 市场部>", rows(share, PEOPLE, ROW, "研发部v 移动组> bob 市场部>"));
		for (int tick : new int[] { 2, 3 }) {
			View row = ((ListView) share.findViewById(PEOPLE)).getAdapter().getView(tick, null, null);
			// Ticks through the tick image's own click listener on a freshly built row, not
			// through an item click, which expands a unit instead.
			row.findViewById(R.id.mydocument_sharedocument_item_imageViewNotCheck).performClick();
		}
		assertEquals("研发部v 移动组> +bob +市场部>", rows(share, PEOPLE, ROW, "研发部v 移动组> +bob +市场部>"));
		share.findViewById(R.id.mydocument_sharedocument_button_confirmshare).performClick();
		assertTrue(share.isFinishing());
		assertEquals(1, shadowOf(share).getResultCode());
		Host.sleep(500);
		// share only supplies a context for the intent; the pause before it gives the share
		// request time to reach the server.
		assertEquals("上一层目录 工作", shared(null, share, "上一层目录 工作"));
		assertEquals("上一层目录 工作", shared("bob", null, "上一层目录 工作"));
		// The member of the ticked unit receives the folder as well as the user ticked by name.
		assertEquals("上一层目录 工作", shared("carol", null, "上一层目录 工作"));

		share = shareScreen();
		// On reopening, the existing targets come back ticked, and the ticked user stays hidden
		// until its unit is expanded.
		assertEquals("研发部> +市场部>", rows(share, PEOPLE, ROW, "研发部> +市场部>"));
		tap(share, PEOPLE, 0);
		assertEquals("研发部v 移动组> +bob +市场部>", rows(share, PEOPLE, ROW, "研发部v 移动组> +bob +市场部>"));
		share.findViewById(R.id.mydocument_sharedocument_button_cancelshare).performClick();
		assertTrue(share.isFinishing());
		// Restarting the screen from the same intent shows no ticked row once the cancel has gone
		// through.
		assertFalse(rows(Host.start(share.getIntent()), PEOPLE, ROW, "研发部v 市场部>").contains("+"));
		Host.sleep(500);
		assertEquals("上一层目录", shared(null, share, "上一层目录"));
		assertEquals("上一层目录", shared("bob", null, "上一层目录"));
	}
}

/*
 * Drives the group documents screen, reached as row 1 of the main list, through the helpers of
 * MyDocumentTest. It browses into a group, opens and downloads files, and restores a file from the
 * group's recycle bin, reading each list only after the change it waits for. The second test calls
 * the account, group-file and cache singletons directly, with no screen. It checks that a new
 * folder's name survives being created and listed again.
 */
package com.velberia.activity;

import static com.velberia.activity.MyDocumentTest.assertSameBytes;
import static com.velberia.activity.MyDocumentTest.listView;
import static com.velberia.activity.MyDocumentTest.menu;
import static com.velberia.activity.MyDocumentTest.menuAndWait;
import static com.velberia.activity.MyDocumentTest.open;
import static com.velberia.activity.MyDocumentTest.refresh;
import static com.velberia.activity.MyDocumentTest.row;
import static com.velberia.activity.MyDocumentTest.rows;
import static com.velberia.activity.MyDocumentTest.tap;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.velberia.Host;
import com.velberia.StandInTest;
import com.velberia.filesystem.bean.DirEntry;
import com.velberia.filesystem.core.Account;
import com.velberia.filesystem.core.CacheDataManager;
import com.velberia.filesystem.core.GroupFile;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Against the stand-in: group documents and a group's recycle bin. */
public class GroupDocumentTest extends StandInTest {

	@Test
	public void groupFilesDownloadsAndRecycleBin() throws Exception {
		Activity doc = open("bob", "bob123", 1);
		assertEquals(Arrays.asList("上一层目录", "项目组"), rows(doc, null));
		assertEquals(Arrays.asList("上一层目录", "设计", "项目计划.txt", "回收站"), tap(doc, "项目组"));

		// The long-press listener is called directly with a null view, as menu does. In a group
		// the popup hides its delete button.
		listView(doc).getOnItemLongClickListener().onItemLongClick(listView(doc), null, row(doc, "项目计划.txt"), 0);
		assertEquals(View.GONE, Host.popup().findViewById(R.id.mydocument_popWindow_deleteDocument).getVisibility());
		Host.popup().findViewById(R.id.mydocument_popWindow_openStyle).performClick();
		// The open-with intent comes only after the download, hence the ten-second wait. Its data
		// path must hold the same bytes as the stub's copy.
		Intent with = Host.next(10000);
		assertEquals("text/plain", with.getType());
		assertSameBytes("groups/项目组/项目计划.txt", with.getData().getPath());

		tap(doc, "设计");
		shadowOf(listView(doc)).performItemClick(row(doc, "需求.txt"));
		Intent view = Host.next(10000);
		assertEquals(WebViewActivity.class.getName(), view.getComponent().getClassName());
		assertSameBytes("groups/项目组/设计/需求.txt", view.getStringExtra("file"));
		menu(doc, "需求.txt", R.id.mydocument_popWindow_downloadLocal, false);
		assertEquals("你的需求.txt 下载好了", Host.toast(1000));

		// Tapping row 0 goes up one level, back to the group's top folder.
		tap(doc, null);
		assertEquals(Arrays.asList("上一层目录", "旧方案.txt"), tap(doc, "回收站"));
		shadowOf(listView(doc)).performItemClick(row(doc, "旧方案.txt"));
		assertEquals(View.GONE, Host.popup().findViewById(R.id.mydocument_gabage_deleteFile).getVisibility());
		// Restoring leaves the bin empty. The refresh at the group's top then shows the restored
		// file again, listed before the bin row.
		assertEquals(Arrays.asList("上一层目录"), menuAndWait(doc, "旧方案.txt", R.id.mydocument_gabage_restoreFile, true));
		tap(doc, null);
		assertEquals(Arrays.asList("上一层目录", "设计", "项目计划.txt", "旧方案.txt", "回收站"), refresh(doc));
	}

	@Test
	public void aNewGroupFolderKeepsItsWholeName() {
		Account.getInstances().login(RuntimeEnvironment.getApplication(), "bob", "bob123");
		GroupFile groupFile = GroupFile.getInstances();
		CacheDataManager cache = CacheDataManager.getInstances();
		// dir fills the cache for the id it is given, so each id read after it comes from the
		// listing just made.
		groupFile.dir("g_0");
		String group = cache.getDirEntry("g_0").getFolderChildIds().get(0);
		groupFile.dir(group);
		DirEntry design = cache.getDirEntry(group).getFolderChilds().get(0);
		assertEquals("设计", design.getFname());
		// A name with an ampersand must come back whole once the folder is listed again.
		groupFile.newFolder(design.getFileid(), "规划&预算", "");
		groupFile.dir(design.getFileid());
		assertEquals("规划&预算", design.getFolderChilds().get(0).getFname());
	}
}

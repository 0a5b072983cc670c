/*
 * Checks that the folder cache is saved per user and survives a restart. The first test opens 我的文档
 * and 工作, exits through the main list's menu, then logs back in and finds both folders with their
 * children. A login as another user afterwards finds none of them. The second writes a hand-built
 * tree with DirEntryDAOImpl.batchInsert, clears the cache and calls loadAll, checking that
 * children are linked to their parents and recycle nodes come last.
 */
package com.velberia.filesystem.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.velberia.Host;
import com.velberia.StandInTest;
import com.velberia.activity.ListActivity;
import com.velberia.activity.R;
import com.velberia.filesystem.bean.DirEntry;
import com.velberia.filesystem.bean.User;
import com.velberia.filesystem.core.Account;
import com.velberia.filesystem.core.CacheDataManager;
import com.velberia.filesystem.dao.impl.DirEntryDAOImpl;

import java.util.HashMap;
import java.util.Vector;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The folders fetched are saved at exit and loaded back at the next login. */
public class DirEntryCacheTest extends StandInTest {

	private static ListView rowsOnceLoaded(Activity a, String title) {
		ListView rows = (ListView) a.findViewById(R.id.mydocument_listView_center);
		TextView top = (TextView) a.findViewById(R.id.mydocument_textView_top);
		// The title must read the folder's name too, so a list still showing the previous folder
		// is not returned; waits up to 10 s.
		Host.until(() -> rows.getAdapter() != null && title.equals(top.getText().toString()), 10000);
		return rows;
	}

	private static DirEntry cached(String fileId) {
		// Polls up to 5 s, as the entry may be loaded after login returns.
		Host.until(() -> CacheDataManager.getInstances().getDirEntry(fileId) != null, 5000);
		return CacheDataManager.getInstances().getDirEntry(fileId);
	}

	@Test
	public void foldersOpenedBeforeExitAreCachedAtNextLogin() throws Exception {
		Activity list = Host.login(Host.launch(), "alice", "alice123", false);
		shadowOf((ListView) list.findViewById(R.id.list_listView_center)).performItemClick(0);
		Activity documents = Host.follow(list, 5000);
		ListView rows = rowsOnceLoaded(documents, "我的文档");
		// The loop does not stop at the first match, so every row named 工作 is clicked.
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			if ("工作".equals(((DirEntry) rows.getAdapter().getItem(i)).getFname())) {
				shadowOf(rows).performItemClick(i);
			}
		}
		rowsOnceLoaded(documents, "工作");
		// Returns to the main list by intent, since exit is reached from its top-left popup.
		list = Host.start(new Intent(documents, ListActivity.class));
		list.findViewById(R.id.list_imageView_topLeft).performClick();
		Host.popup().findViewById(R.id.list_popWindow_exit).performClick();

		Host.reset();
		Host.login(Host.launch(), "alice", "alice123", false);
		DirEntry work = cached("f_3");
		// f_3 is 工作, opened before exit, and comes back holding two entries.
		assertEquals(2, work.getFolderChilds().size() + work.getFileChilds().size());
		Vector<DirEntry> rootFolders = cached("f_0").getFolderChilds();
		assertEquals("r_0", rootFolders.lastElement().getFileid());

		Host.reset();
		Host.login(Host.launch(), "bob", "bob123", false);
		Host.sleep(1000);
		// The other user's login must not load folders saved by the first.
		assertNull(CacheDataManager.getInstances().getDirEntry("f_3"));
	}

	private static DirEntry entry(String id, String parent, String ftype, HashMap<String, DirEntry> map) {
		DirEntry e = new DirEntry();
		e.setFileid(id);
		e.setParent(parent);
		e.setFtype(ftype);
		e.setFname(id);
		// Only folders get the four empty child lists, which loadAll fills.
		if (ftype.equals("folder")) {
			e.setFileChilds(new Vector<DirEntry>());
			e.setFolderChilds(new Vector<DirEntry>());
			e.setFileChildIds(new Vector<String>());
			e.setFolderChildIds(new Vector<String>());
		}
		map.put(id, e);
		return e;
	}

	@Test
	public void loadAllLinksChildrenToParentsAndPutsTheBinsLast() {
		User user = new User();
		user.setUsername("alice");
		// A user is in place before the DAO writes, and the same user is still set when loadAll
		// reads back.
		Account.getInstances().setUser(user);
		HashMap<String, DirEntry> map = new HashMap<String, DirEntry>();
		entry("f_0", "e_0", "folder", map);
		entry("r_0", "f_0", "folder", map);
		entry("f_1", "f_0", "folder", map);
		entry("f_2", "f_1", "file", map);
		entry("f_3", "f_0", "file", map);
		entry("g_0", "e_0", "folder", map);
		entry("c_0", "g_0", "folder", map);
		// prop3 must be saved and read back as 5.
		entry("g_4", "g_0", "folder", map).setProp3(5);
		new DirEntryDAOImpl(RuntimeEnvironment.getApplication()).batchInsert(map);

		CacheDataManager cache = CacheDataManager.getInstances();
		cache.clear();
		new DirEntryDAOImpl(RuntimeEnvironment.getApplication()).loadAll();
		DirEntry root = cache.getDirEntry("f_0");
		// f_1 comes before the bin r_0 although r_0 was inserted first.
		assertEquals(2, root.getFolderChilds().size());
		assertEquals(cache.getDirEntry("f_1"), root.getFolderChilds().get(0));
		assertEquals(cache.getDirEntry("r_0"), root.getFolderChilds().get(1));
		assertEquals("f_3", root.getFileChildIds().get(0));
		assertEquals(cache.getDirEntry("f_2"), cache.getDirEntry("f_1").getFileChilds().get(0));
		// The group bin c_0 ends g_0's folder ids as well.
		assertEquals("c_0", cache.getDirEntry("g_0").getFolderChildIds().lastElement());
		assertEquals(2, cache.getDirEntry("g_0").getFolderChilds().size());
		assertEquals(5, cache.getDirEntry("g_4").getProp3());
	}
}

/*
 * Tests how the cache builds folders, without calling the server. listing builds a map from fileid
 * to bare DirEntry of a given type, and each updateDirEntry call gives a folder that map as its
 * new child list. The calls go through the FileSystem, GroupFile or FileShare singletons, which
 * Host.reset clears first. The tests check that recycle nodes (r_0 under the root, c_ plus the
 * group folder's number) stay last, and that children no longer listed leave the cache. They also
 * check how JsonUtil prefixes ids and parents.
 */
package com.velberia.filesystem.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.velberia.Host;
import com.velberia.filesystem.bean.DirEntry;
import com.velberia.filesystem.util.JsonUtil;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How the cache builds folders from the server's listings, and how those listings are parsed. */
@RunWith(RobolectricTestRunner.class)
public class DirTreeTest {

	/**
	 * One entry of a server listing; the holes set parent, ftype and groupid in that order, and
	 * fileid is always 7.
	 */
	private static final String ITEM = "{\"fileid\":7,\"parent\":%d,\"fname\":\"说明.txt\",\"ftype\":\"%s\",\"fsize\":64,"
			+ "\"fsha\":\"8d47\",\"fver\":1,\"opver\":16,\"ctime\":5,\"mtime\":6,\"footprint\":\"\",\"prop\":0,"
			+ "\"userid\":\"1\",\"creator\":\"alice\",\"entid\":\"1\",\"groupid\":%d}";

	@Before
	public void setUp() throws Exception {
		// Clears the singletons so each test starts from an empty cache.
		Host.reset();
	}

	private static HashMap<String, DirEntry> listing(String... idsAndTypes) {
		HashMap<String, DirEntry> map = new HashMap<String, DirEntry>();
		// Arguments come in id, type pairs; an odd count would read past the end.
		for (int i = 0; i < idsAndTypes.length; i += 2) {
			DirEntry e = new DirEntry();
			e.setFileid(idsAndTypes[i]);
			e.setFtype(idsAndTypes[i + 1]);
			map.put(e.getFileid(), e);
		}
		return map;
	}

	@Test
	public void myDocumentsKeepTheRecycleBinLastAndDropChildrenThatLeft() {
		FileSystem fileSystem = FileSystem.getInstances();
		CacheDataManager cache = CacheDataManager.getInstances();
		DirEntry root = cache.getDirEntry("f_0");
		fileSystem.updateDirEntry(root, listing("f_1", "folder", "f_2", "file"));
		// The root's folder ids end with r_0 after the listed folder, while the file goes to the
		// file list.
		assertEquals(Arrays.asList("f_1", "r_0"), root.getFolderChildIds());
		assertEquals(Arrays.asList("f_2"), root.getFileChildIds());
		fileSystem.updateDirEntry(root, listing("f_3", "folder"));
		assertEquals(Arrays.asList("f_3", "r_0"), root.getFolderChildIds());
		assertSame(cache.getDirEntry("r_0"), root.getFolderChilds().lastElement());
		assertTrue(root.getFileChildIds().isEmpty() && root.getFileChilds().isEmpty());
		// f_1 and f_2 are missing from the new listing, so they leave the cache as well as the
		// root.
		assertNull(cache.getDirEntry("f_1"));
		assertNull(cache.getDirEntry("f_2"));
	}

	@Test
	public void aGroupFolderGetsOneRecycleNodeKeptLast() {
		GroupFile groupFile = GroupFile.getInstances();
		CacheDataManager cache = CacheDataManager.getInstances();
		DirEntry group = listing("g_11", "folder").get("g_11");
		group.setParent("g_0");
		group.setGroupId("1");
		cache.putDirEntry(group);
		groupFile.updateDirEntry(group, listing("g_13", "folder", "g_15", "file"));
		// The group bin's id is c_ plus the group folder's number, 11 from g_11, and its parent is
		// the group folder.
		assertEquals(Arrays.asList("g_13", "c_11"), group.getFolderChildIds());
		DirEntry bin = cache.getDirEntry("c_11");
		assertEquals("回收站 1 g_11", bin.getFname() + " " + bin.getGroupId() + " " + bin.getParent());
		groupFile.updateDirEntry(group, listing("g_16", "folder"));
		assertEquals(Arrays.asList("g_16", "c_11"), group.getFolderChildIds());
		assertSame(bin, group.getFolderChilds().lastElement());
		assertNull(cache.getDirEntry("g_13"));
		assertTrue(group.getFileChildIds().isEmpty());
	}

	@Test
	public void aCompleteFolderListsNewChildrenAndOnesMovedIn() {
		FileShare share = FileShare.getInstances();
		DirEntry shared = listing("i_9", "folder").get("i_9");
		share.updateDirEntry(shared, listing("i_10", "file"));
		share.updateDirEntry(shared, listing("i_10", "file", "i_11", "folder"));
		// The second listing adds i_11 to a folder already listed, and it must show up among the
		// child ids.
		assertEquals(Arrays.asList("i_11"), shared.getFolderChildIds());
		GroupFile groupFile = GroupFile.getInstances();
		DirEntry from = listing("g_21", "folder").get("g_21"), to = listing("g_22", "folder").get("g_22");
		groupFile.updateDirEntry(from, listing("g_25", "file"));
		groupFile.updateDirEntry(to, listing());
		// g_25 moves: it is listed under to while still a child of from.
		groupFile.updateDirEntry(to, listing("g_25", "file"));
		assertEquals(Arrays.asList("g_25"), to.getFileChildIds());
		groupFile.updateDirEntry(from, listing());
		// Dropping g_25 from from's listing keeps it in the cache, because to holds it, and both
		// refer to one object.
		assertSame(to.getFileChilds().get(0), CacheDataManager.getInstances().getDirEntry("g_25"));
		FileSystem fileSystem = FileSystem.getInstances();
		from = listing("f_21", "folder").get("f_21");
		to = listing("f_22", "folder").get("f_22");
		fileSystem.updateDirEntry(from, listing("f_25", "file"));
		fileSystem.updateDirEntry(to, listing());
		fileSystem.updateDirEntry(to, listing("f_25", "file"));
		assertEquals(Arrays.asList("f_25"), to.getFileChildIds());
	}

	@Test
	public void entriesTakeTheirPrefixAndParent() {
		String answer = "[\"ok\", 1, 1, [" + String.format(ITEM, 0, "delfile", 0) + "]]";
		// Index 3 of the answer array is the listing; ids take the given prefix, so fileid 7
		// becomes r_7 and parent 0 becomes r_0.
		DirEntry bin = JsonUtil.jsonToDirEntryMap(JsonUtil.jsonToStringArray(answer)[3], "r_").get("r_7");
		assertEquals("r_0 说明.txt delfile 64 6 8d47", bin.getParent() + " " + bin.getFname() + " " + bin.getFtype()
				+ " " + bin.getFsize() + " " + bin.getMtime() + " " + bin.getFsha());
		// A single entry follows ok; with prefix f_, parent 3 becomes f_3.
		DirEntry file = JsonUtil.jsonToDirEntry("[\"ok\", " + String.format(ITEM, 3, "file", 0) + "]", "f_");
		assertEquals("f_7 f_3", file.getFileid() + " " + file.getParent());
		String group = "[" + String.format(ITEM, 11, "file", 1) + "]";
		DirEntry inGroup = JsonUtil.jsonToGroupDirEntryMap(group, "g_").get("g_7");
		assertEquals("g_11 1 alice", inGroup.getParent() + " " + inGroup.getGroupId() + " " + inGroup.getCreator());
		// Under prefix c_ the parent comes out empty instead of prefixed.
		assertEquals("", JsonUtil.jsonToGroupDirEntryMap(group, "c_").get("c_7").getParent());
		// The JSON null yields an empty map.
		assertTrue(JsonUtil.jsonToDirEntryMap("null", "f_").isEmpty());
	}
}

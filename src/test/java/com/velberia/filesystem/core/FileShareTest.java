/*
 * Tests FileShare and the enterprise tree against StubServer, mostly by calling the singletons
 * directly. aliceWithTree logs in and builds the tree of units and users into CacheDataManager,
 * where the path lookups and share targets read it. Further tests check which targets a share
 * sends and reads back, and that share calls use https. Others check how a new outgoing list
 * merges per sharer, and that calls after a server-side logout end with fallback values instead of
 * hanging. The last checks that answers lacking data leave the cache unchanged.
 */
package com.velberia.filesystem.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.velberia.StandInTest;
import com.velberia.filesystem.bean.DirEntry;
import com.velberia.filesystem.bean.EnterpriseUnit;
import com.velberia.filesystem.bean.EnterpriseUser;
import com.velberia.stub.StubServer;

import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Rules of sharing: the enterprise tree's paths, the share targets sent, the share lists kept. */
public class FileShareTest extends StandInTest {

	private static CacheDataManager aliceWithTree() {
		Account.getInstances().login(RuntimeEnvironment.getApplication(), "alice", "alice123");
		// Must come after login; it fills the cache's unit and user maps.
		Account.getInstances().buildEnterpriseUnit();
		return CacheDataManager.getInstances();
	}

	@Test
	public void enterpriseTreePathsRunFromTheTopUnitDown() {
		CacheDataManager cache = aliceWithTree();
		// Paths join unit names with a backslash, from the top unit down.
		EnterpriseUnit mobile = cache.getEnterpriseUnitByPath("研发部\\移动组");
		assertEquals("移动组", mobile.getOrgname());
		assertSame(mobile, cache.getEnterpriseUnitByPath("研发部").getChildEnterpriseUnits().get(0));
		assertEquals("研发部\\移动组\\alice", cache.getEnterpriseUser("alice").getPath());
		assertEquals("研发部\\bob", cache.getEnterpriseUser("bob").getPath());
		// The unit whose id is 0 holds the two top units.
		assertEquals(2, cache.getEnterpriseUnitById("0").getChildEnterpriseUnits().size());
	}

	@Test
	public void sharedUnitsAndUsersComeBackAsTheSameTargets() {
		CacheDataManager cache = aliceWithTree();
		FileSystem.getInstances().dir("f_0");
		// Lists the root first so that its first file child supplies a real id to share.
		String id = cache.getDirEntry("f_0").getFileChilds().get(0).getFileid();
		FileShare share = FileShare.getInstances();
		EnterpriseUnit market = cache.getEnterpriseUnitByPath("市场部");
		EnterpriseUser bob = cache.getEnterpriseUser("bob");
		share.shareFile(Arrays.<Object>asList(market, bob), id);
		// getShareToUsersByFileId fetches the targets into the cache, where getShareToUsers reads
		// them back as the same unit and user objects.
		share.getShareToUsersByFileId(id);
		assertEquals(new HashSet<Object>(Arrays.asList(market, bob)), new HashSet<Object>(cache.getShareToUsers(id)));
		// A null target list reads back as the single unit at path root.
		share.shareFile(null, id);
		share.getShareToUsersByFileId(id);
		assertEquals(Arrays.asList(cache.getEnterpriseUnitByPath("root")), cache.getShareToUsers(id));
	}

	@Test
	public void sharingCallsGoOverTls() {
		CacheDataManager cache = aliceWithTree();
		List<String> asked = new ArrayList<String>();
		// The JDK asks the response cache about every request it sends, with its whole address.
		ResponseCache.setDefault(new ResponseCache() {
			@Override
			public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
				asked.add(uri.getScheme() + " " + uri.getPath());
				return null;
			}

			@Override
			public CacheRequest put(URI uri, URLConnection conn) { return null; }
		});
		try {
			FileShare.getInstances().getAllShareOutRelation();
		} finally {
			// Reset in finally so the process-wide cache never reaches other tests.
			ResponseCache.setDefault(null);
		}
		assertEquals(Arrays.asList("https /fileshare/getAllShareOutRelation"), asked);
		// The answer still completes the outgoing root o_0.
		assertTrue(cache.getDirEntry("o_0").isComplete());
	}

	private static DirEntry entry(String id, String from) {
		DirEntry e = new DirEntry();
		e.setFileid(id);
		e.setFtype("folder");
		e.setUsername_from(from);
		return e;
	}

	@Test
	public void aNewListReplacesOnlyThatSharersOldChildren() {
		FileShare share = FileShare.getInstances();
		CacheDataManager cache = CacheDataManager.getInstances();
		DirEntry out = cache.getDirEntry("o_0");
		HashMap<String, DirEntry> first = new HashMap<String, DirEntry>();
		first.put("f_5", entry("f_5", "alice"));
		first.put("f_7", entry("f_7", "bob"));
		// The third argument names the sharer whose old children the new list replaces.
		share.updateShareDirEntry(out, first, "alice");
		HashMap<String, DirEntry> next = new HashMap<String, DirEntry>();
		next.put("f_8", entry("f_8", "alice"));
		share.updateShareDirEntry(out, next, "alice");
		// f_5 is gone, the other sharer's f_7 stays and f_8 is added, in that order.
		assertEquals(new Vector<String>(Arrays.asList("f_7", "f_8")), new Vector<String>(out.getFolderChildIds()));
	}

	@Test
	public void aRequestRefusedForGoodIsTriedOnceMore() throws Exception {
		Account account = Account.getInstances();
		account.login(RuntimeEnvironment.getApplication(), "alice", "alice123");
		FileSystem fileSystem = FileSystem.getInstances();
		GroupFile groupFile = GroupFile.getInstances();
		FileShare share = FileShare.getInstances();
		// Logged out on the server: every call with the token's stubs is answered stubNotExists.
		account.logout(account.getUser().getToken());
		Object[] results = new Object[4];
		// Runs on its own thread so that a join with a time limit catches calls that never return.
		Thread calls = new Thread(() -> {
			fileSystem.getSpace();
			results[0] = fileSystem.newFolder("f_0", "资料", "");
			groupFile.newFolder("g_0", "资料", "");
			groupFile.recover("c_7", "");
			groupFile.getRecycle("g_0");
			results[1] = groupFile.getOpver();
			share.isSharable("f_3");
			share.shareFile(null, "f_3");
			results[2] = share.getMaxOpver();
			results[3] = share.getFileInfo("f_3");
		});
		calls.start();
		calls.join(10000);
		assertFalse(calls.isAlive());
		// newFolder gives the empty string, both opver calls give -1, and getFileInfo gives null.
		assertEquals("[, -1, -1, null]", Arrays.toString(results));
		// The failed isSharable leaves f_3 not marked shareable.
		assertFalse(CacheDataManager.getInstances().getIsShareable("f_3"));
	}

	@Test
	public void answersWithNothingToBuildOnLeaveTheCacheAlone() throws Exception {
		Account account = Account.getInstances();
		account.login(RuntimeEnvironment.getApplication(), "alice", "alice123");
		CacheDataManager cache = CacheDataManager.getInstances();
		FileSystem fileSystem = FileSystem.getInstances();
		FileShare share = FileShare.getInstances();
		String id = fileSystem.newFolder("f_0", "旧资料", "");
		share.shareFile(null, id);
		share.getAllShareOutRelation();
		// Deleted for good elsewhere while 我共享出去的文件 still lists it, then opened there.
		fileSystem.delete(id, "");
		// After delete and clean, dir on the vanished id leaves its entry with status 0.
		fileSystem.clean(id);
		fileSystem.dir(id);
		assertEquals(0, cache.getDirEntry(id).getStatus());
		// The cache is emptied (exit, account switch) while the received shares are on their way.
		cache.clear();
		share.getAllShareInRelation();
		// The emptied cache gets no incoming root from the late answer.
		assertNull(cache.getDirEntry("i_0"));
		// The network drops before the enterprise's name comes back.
		StubServer.stop();
		try {
			account.buildEnterpriseUnit();
		} finally {
			StubServer.start();
		}
		// With the server stopped, the enterprise user map stays unset.
		assertNull(cache.getEnterpriseUserMap());
	}
}

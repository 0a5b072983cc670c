/*
 * Robolectric tests of DownloadTask: a helper puts a DirEntry into the CacheDataManager singleton,
 * runs the task and reads back the DownloadInfomation that DownloadCacheDataManager then holds.
 * The tests check that a name leading out of the download folder is refused and that a file
 * already on disk with a matching SHA-1 is kept.
 */
package com.velberia.filesystem.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.velberia.Host;
import com.velberia.filesystem.bean.DirEntry;
import com.velberia.filesystem.bean.DownloadInfomation;
import com.velberia.filesystem.core.CacheDataManager;
import com.velberia.filesystem.core.DownloadCacheDataManager;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {

	@Before
	public void setUp() throws Exception {
		Host.reset();
	}

	private static DownloadInfomation run(String fileId, String fname, String fsha) {
		DirEntry e = new DirEntry();
		e.setFileid(fileId);
		e.setFtype("file");
		e.setFname(fname);
		e.setFsha(fsha);
		CacheDataManager.getInstances().putDirEntry(e);
		// Calling run() directly keeps the task on this thread, so its result is already cached
		// when the next line reads it.
		new DownloadTask(fileId).run();
		return DownloadCacheDataManager.getInstances().getDownloadInformation(fileId);
	}

	@Test
	public void refusesANameOutsideItsFolderAndKeepsAFileWhoseSha1Matches() throws Exception {
		String downloads = DownloadTaskManager.getInstances().getDownloadDirectory();
		assertEquals(2, run("f_9", "../../evil.txt", "abc").getState());
		// From the per-file folder downloads + "f_9", "../../evil.txt" would land in the download
		// directory's parent, so both the target and its .tmp file are checked at
		// downloads/../evil.txt.
		assertFalse(new File(downloads, "../evil.txt").exists() || new File(downloads, "../evil.txt.tmp").exists());

		File kept = new File(downloads + "f_8", "a.txt");
		kept.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(kept);
		out.write("abc".getBytes("UTF-8"));
		out.close();
		// The server sends the SHA-1 in lower case; no server is running, so a download would fail.
		DownloadInfomation info = run("f_8", "a.txt", "a9993e364706816aba3e25717850c26c9cd0d89d");
		assertEquals(3, info.getState());
		assertEquals(kept.getPath(), info.getPath());
	}
}

package com.velberia.filesystem.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.velberia.activity.util.GroupFileType;
import com.velberia.activity.util.MyDocumentType;
import com.velberia.filesystem.bean.DirEntry;
import com.velberia.filesystem.constant.Constants;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	@Test
	public void desRoundTripHidesThePassword() {
		String secret = DesUtil.encryption("1234", Constants.DES_KEY);
		assertFalse(secret.contains("1234"));
		assertEquals("1234", DesUtil.decryption(secret, Constants.DES_KEY));
		assertNull(DesUtil.decryption(null, Constants.DES_KEY));
	}

	@Test
	public void sha1OfAFileIsUpperCaseHex() throws Exception {
		File f = File.createTempFile("sha", ".txt");
		FileOutputStream out = new FileOutputStream(f);
		out.write("abc".getBytes("UTF-8"));
		out.close();
		assertEquals("A9993E364706816ABA3E25717850C26C9CD0D89D", Sha1Util.getFileSha1(f.getPath()));
	}

	private static DirEntry entry(String id, String ftype, String name) {
		DirEntry e = new DirEntry();
		e.setFileid(id);
		e.setFtype(ftype);
		e.setFname(name);
		return e;
	}

	@Test
	public void fileTypesAndMimeTypes() {
		MyDocumentType t = MyDocumentType.getInstance();
		assertEquals("folderType", t.getFileType(entry("f_3", "folder", "a.txt")));
		assertEquals("gabageType", GroupFileType.getInstance().getFileType(entry("c_2", "folder", "回收站")));
		assertEquals("folderType", t.getFileType(entry("c_9", "delfolder", "old")));
		assertEquals("txtType", t.getFileType(entry("f_4", "file", "note.TXT")));
		assertEquals("pirtureType", t.getFileType(entry("f_5", "file", "p.png")));
		assertEquals("fileType", t.getFileType(entry("f_6", "file", "archive.zip")));
		assertEquals("image/jpeg", GroupFileType.getMIMEType("x.jpg"));
		assertEquals("text/plain", MyDocumentType.getMIMEType("x.txt"));
		assertEquals("*/*", MyDocumentType.getMIMEType("noext"));
	}
}

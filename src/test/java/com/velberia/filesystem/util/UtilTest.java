/*
 * Robolectric checks of the filesystem utilities on fixed inputs: a DES round trip with
 * Constants.DES_KEY, the SHA-1 of a file, file-type and MIME-type lookup from a DirEntry's ftype
 * and name, network detection on a shadowed ConnectivityManager, and e-mail syntax. The network
 * test sets the Account user and sets it back to null when it ends.
 */
package com.velberia.filesystem.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.velberia.Host;
import com.velberia.activity.util.GroupFileType;
import com.velberia.activity.util.MyDocumentType;
import com.velberia.filesystem.bean.DirEntry;
import com.velberia.filesystem.bean.User;
import com.velberia.filesystem.core.Account;
import com.velberia.filesystem.constant.Constants;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	@Test
	public void desRoundTripHidesThePassword() {
		String secret = DesUtil.encryption("1234", Constants.DES_KEY);
		assertFalse(secret.contains("1234"));
		assertEquals("1234", DesUtil.decryption(secret, Constants.DES_KEY));
		// Decrypting null gives null rather than an exception.
		assertNull(DesUtil.decryption(null, Constants.DES_KEY));
	}

	@Test
	public void sha1OfAFileIsUpperCaseHex() throws Exception {
		File f = File.createTempFile("sha", ".txt");
		FileOutputStream out = new FileOutputStream(f);
		out.write("abc".getBytes("UTF-8"));
		out.close();
		// The digest is upper-case hex, while DownloadTaskTest passes the same value in lower case
		// and still expects the file to be kept.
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
		// The ftype decides before the name: a folder called a.txt is still folderType, and so is
		// a delfolder.
		assertEquals("folderType", t.getFileType(entry("f_3", "folder", "a.txt")));
		assertEquals("gabageType", GroupFileType.getInstance().getFileType(entry("c_2", "folder", "回收站")));
		assertEquals("folderType", t.getFileType(entry("c_9", "delfolder", "old")));
		// Extensions match without regard to case, and an extension with no type of its own, such
		// as .zip, falls back to fileType.
		assertEquals("txtType", t.getFileType(entry("f_4", "file", "note.TXT")));
		assertEquals("pirtureType", t.getFileType(entry("f_5", "file", "p.png")));
		assertEquals("fileType", t.getFileType(entry("f_6", "file", "archive.zip")));
		assertEquals("image/jpeg", GroupFileType.getMIMEType("x.jpg"));
		assertEquals("text/plain", MyDocumentType.getMIMEType("x.txt"));
		// A name with no extension gets the wildcard MIME type.
		assertEquals("*/*", MyDocumentType.getMIMEType("noext"));
	}

	@Test
	public void aWifiOnlyTabletIsOnWifi() throws Exception {
		Host.grantPermissions();
		Application app = RuntimeEnvironment.getApplication();
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		// Mobile is null and the active network is Wi-Fi, as on a tablet with no mobile radio;
		// isConnect then answers 3.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(connectivity).setActiveNetworkInfo(wifi);
		NetWorkCheck check = NetWorkCheck.getInstances();
		assertEquals(3, check.isConnect(app));
		User user = new User();
		user.setOnline(true);
		// checkConnect runs with an online user set, and the user is set back to null at the end
		// so that later tests do not see it.
		Account.getInstances().setUser(user);
		check.checkConnect(app);
		assertEquals(3, check.getConnectionType());
		Account.getInstances().setUser(null);
	}

	@Test
	public void ordinaryEmailAddressesPass() {
		assertTrue(StringUtil.checkEmail("zhang.san@qq.com"));
		assertTrue(StringUtil.checkEmail("alice@mail.example.cn"));
		// A dotted local part and a multi-level domain pass; a string with no '@' fails.
		assertFalse(StringUtil.checkEmail("alice.example.com"));
	}
}

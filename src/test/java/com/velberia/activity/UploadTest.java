/*
 * Tests uploading against StubServer. The first test registers Pictures as the media provider and
 * writes a picture to external storage. It picks the picture while holding WebClient's lock, so
 * the pending row can be checked before any transfer. It then checks that a pick without an SD
 * card leaves that row alone, that picking a finished picture again adds nothing, and that the
 * file lands in 我的照片 with the right size, hash and version. The second runs UploadTask on a broken
 * address and then the right one; the third checks CustomMultiPartEntity's byte counting.
 */
package com.velberia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.Images.Media;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velberia.Host;
import com.velberia.StandInTest;
import com.velberia.filesystem.bean.CustomMultiPartEntity;
import com.velberia.filesystem.bean.DirEntry;
import com.velberia.filesystem.bean.ServiceStub;
import com.velberia.filesystem.core.Account;
import com.velberia.filesystem.core.FileSystem;
import com.velberia.filesystem.core.UploadCacheDataManager;
import com.velberia.filesystem.core.WebClient;
import com.velberia.filesystem.thread.UploadTask;
import com.velberia.filesystem.util.Sha1Util;
import com.velberia.stub.StubServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.apache.http.entity.mime.content.ByteArrayBody;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Against the stand-in: a picked picture is uploaded into 我的文档/我的照片. */
public class UploadTest extends StandInTest {

	/**
	 * Static because Robolectric builds the provider itself; the first test sets it before
	 * setupContentProvider, and query reads it.
	 */
	private static File picture;

	/** A picker's part: answers a picked picture's query, picture 1 and picture 2 in different column layouts. */
	public static class Pictures extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// The picture number is the uri's last segment, as pick builds it.
			String id = uri.getLastPathSegment();
			// Picture 2's file is never written, so File.length gives 0 for its size.
			File p = "1".equals(id) ? picture : new File(picture.getParent(), "IMG_0002.png");
			// The two column orders differ, so a reader that took columns by position would get
			// wrong values for one of them.
			MatrixCursor c = new MatrixCursor("1".equals(id) ? new String[] { Media.DISPLAY_NAME, Media.SIZE, Media.DATA, Media._ID }
					: new String[] { Media._ID, Media.DATA, Media.SIZE, Media.DISPLAY_NAME });
			// MatrixCursor's row builder puts each value under its named column, so the same call
			// fills either layout.
			c.newRow().add(Media._ID, id).add(Media.DATA, p.getPath()).add(Media.SIZE, p.length()).add(Media.DISPLAY_NAME, p.getName());
			return c;
		}

		@Override
		public boolean onCreate() { return true; }
		@Override
		public String getType(Uri uri) { return "image/png"; }
		@Override
		public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void pickedPictureIsUploadedIntoMyPhotosOnce() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		picture = new File(Environment.getExternalStorageDirectory(), "DCIM/IMG_0001.png");
		picture.getParentFile().mkdirs();
		// 3 * 1024 + 100 = 3,172 bytes, which the list later shows as 3kb.
		byte[] bytes = new byte[3 * 1024 + 100];
		for (int i = 0; i < bytes.length; i++) {
			// A repeating byte pattern gives the file content whose SHA-1 is compared with the
			// server's at the end.
			bytes[i] = (byte) (i * 31);
		}
		Files.write(picture.toPath(), bytes);
		Robolectric.setupContentProvider(Pictures.class, "media");

		Activity list = Host.login(Host.launch(), "alice", "alice123", false);
		list.findViewById(R.id.list_imageView_topLeft).performClick();
		Host.popup().findViewById(R.id.list_popWindow_transport).performClick();
		Activity upload = Host.follow(list, 3000);
		ListView ing = (ListView) upload.findViewById(R.id.uploadmanage_listViewing);
		ListView done = (ListView) upload.findViewById(R.id.uploadmanage_listViewfinish);
		// Holding WebClient's lock keeps the upload off the network, as a slow connection would.
		synchronized (WebClient.class) {
			pick(upload, 1);
			assertEquals("添加图片成功", Host.toast(1000));
			View row = row(ing);
			assertEquals("IMG_0001.png", text(row, R.id.uploadmanage_item_ing_textView_Name));
			assertEquals(0, ((ProgressBar) row.findViewById(R.id.uploadmanage_item_ing_progress)).getProgress());
			// A picture picked next, here with no SD card, does not rename the row of the upload under way.
			ShadowToast.reset();
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
			pick(upload, 2);
			assertEquals("SD卡不存在，请插入SD卡！", Host.toast(1000));
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			// Waits and runs the looper so that any refresh caused by the second pick has reached
			// the list before it is read again.
			Host.sleep(600);
			Host.idle();
			assertEquals("IMG_0001.png", text(row(ing), R.id.uploadmanage_item_ing_textView_Name));
		}
		// With the lock released the upload can run; row then polls the finished list up to 10 s
		// until it shows the picture.
		upload.findViewById(R.id.uploadmanage_uploadmanagefinish).performClick();
		assertEquals("IMG_0001.png", text(row(done), R.id.uploadmanage_item_finish_textView_Name));
		assertEquals(0, ing.getAdapter().getCount());
		// Picks the finished picture again: after 2.5 s the finished list still has one row and
		// the pending list none, so it is not uploaded twice.
		pick(upload, 1);
		Host.sleep(2500);
		Host.idle();
		assertEquals(1, done.getAdapter().getCount());
		assertEquals(0, ing.getAdapter().getCount());

		upload.findViewById(R.id.uploadmanage_LiearLayout_button_back).performClick();
		list = Host.follow(upload, 3000);
		assertEquals(ListActivity.class, list.getClass());
		shadowOf((ListView) list.findViewById(R.id.list_listView_center)).performItemClick(0);
		Activity doc = Host.follow(list, 3000);
		ListView rows = (ListView) doc.findViewById(R.id.mydocument_listView_center);
		row(rows);
		// photos stays -1 unless a row named 我的照片 is found; the last match wins.
		int n = rows.getAdapter().getCount(), photos = -1;
		for (int i = 0; i < n; i++) {
			photos = "我的照片".equals(((DirEntry) rows.getAdapter().getItem(i)).getFname()) ? i : photos;
		}
		assertEquals("回收站", ((DirEntry) rows.getAdapter().getItem(n - 1)).getFname());
		// Row 0 is 上一层目录, so a found folder sits at 1 or later.
		assertTrue(photos > 0);
		shadowOf(rows).performItemClick(photos);
		doc.findViewById(R.id.mydocument_imageView_topRight).performClick();
		// Row 1 is the first after 上一层目录; polls up to 10 s for the picture to be listed there.
		Host.until(() -> rows.getAdapter().getCount() > 1 && "IMG_0001.png".equals(((DirEntry) rows.getAdapter().getItem(1)).getFname()), 10000);
		View file = rows.getAdapter().getView(1, null, rows);
		assertEquals("IMG_0001.png", text(file, R.id.mydocument_textView_content));
		assertEquals("3kb", text(file, R.id.mydocument_textView_size));
		DirEntry entry = (DirEntry) rows.getAdapter().getItem(1);
		// The server's entry holds all 3,172 bytes, the local SHA-1 (compared in upper case) and
		// version 1.
		assertEquals(bytes.length, entry.getFsize());
		assertEquals(Sha1Util.getFileSha1(picture.getPath()), entry.getFsha().toUpperCase());
		assertEquals(1, entry.getFver());
	}

	@Test
	public void anUploadCutOffByTheNetworkIsTriedAgain() throws Exception {
		// A three-byte file in the cache directory, so neither external storage nor the provider
		// is involved.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "IMG_0002.png");
		Files.write(file.toPath(), new byte[] { 1, 2, 3 });
		// Logs in and lists the root directly, without any screen, so the root folder is cached
		// before uploading.
		Account.getInstances().login(RuntimeEnvironment.getApplication(), "alice", "alice123");
		FileSystem.getInstances().dir("f_0");
		ServiceStub web = Account.getInstances().getUser().getServiceStubs().get("webclient");
		String url = web.getUrl();
		// Nothing listens on that port: the connection is refused, as on a dropped network.
		web.setUrl(url.replaceFirst("/", ":1/"));
		// The first run fails on the changed address; the url is restored before the second run,
		// whose cached record, looked up by the file's SHA-1, must be in state 3.
		new UploadTask(file.getPath()).run();
		web.setUrl(url);
		try {
			new UploadTask(file.getPath()).run();
			assertEquals(3, UploadCacheDataManager.getInstances().getUploadInformation(Sha1Util.getFileSha1(file.getPath())).getState());
		} finally {
			// The other tests of this class find 我的照片 as the stand-in's data has it.
			StubServer.start();
		}
	}

	@Test
	public void multipartEntityCountsEveryByteItWrites() throws Exception {
		// A one-element array lets the lambda store the count; the last value the entity passes is
		// what is checked.
		long[] counted = { 0 };
		CustomMultiPartEntity entity = new CustomMultiPartEntity(n -> counted[0] = n);
		entity.addPart("uploaded_file", new ByteArrayBody(new byte[10000], "a.png"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		entity.writeTo(out);
		// The count must equal both the bytes actually written and the length the entity
		// announces.
		assertEquals(out.size(), counted[0]);
		assertEquals(entity.getContentLength(), counted[0]);
	}

	/** Taps 添加 and answers the chooser with picture n's uri. */
	private static void pick(Activity upload, int n) {
		upload.findViewById(R.id.uploadmanage_LiearLayout_button_changeDocument).performClick();
		IntentForResult asked = shadowOf(upload).getNextStartedActivityForResult();
		// The upload screen starts a chooser; the request itself is the GET_CONTENT intent in its
		// EXTRA_INTENT.
		Intent chooser = asked.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
		assertEquals("image/*", chooser.getType());
		// The result goes back for the chooser intent that was started, carrying picture n's
		// content uri.
		shadowOf(upload).receiveResult(asked.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/" + n)));
	}

	/** Runs the main looper until the list shows a row, and returns the first. */
	private static View row(ListView list) {
		Host.until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 10000);
		return list.getAdapter().getView(0, null, list);
	}


	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}

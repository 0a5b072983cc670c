/*
 * Backs a Gallery of downloaded images keyed by file id. getView hands out one cached ImageView
 * per position, which is a placeholder until the worker threads replace it, and each first request
 * for a position also asks the download facade for the file. The UI thread and the workers share
 * mImages without locking, while the three queues are synchronized lists. DesThread trims the
 * cache around positions recently shown, so slots scrolled away are rebuilt with a new placeholder
 * and a new request on their next getView.
 */
package com.velberia.activity.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.velberia.activity.R;
import com.velberia.filesystem.Facade;
import com.velberia.filesystem.bean.DownloadInfomation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Gallery adapter that shows a placeholder per file id and later swaps in a reflected thumbnail.
 * Three threads, running until the screen that built the adapter is destroyed, hand work along:
 * getView queues positions in listImgRequest, RequestThread turns them into path maps in
 * ImagePathList, and ImageThread decodes those into mImages and posts 0x111 to refresh.
 */
public class ImageAdapter extends BaseAdapter {
	int mGalleryItemBackground;
	private Context mContext;
	/**
	 * One slot per file id, where null means not built yet or dropped by DesThread; sized once
	 * from the list passed to the constructor.
	 */
	private ImageView[] mImages;
	private List<String> ImageIDList;
	private List<Map<String, String>> ImagePathList;
	private DownloadInfomation downloadInfomation;
	private Facade facade;
	/**
	 * Positions handed out by getView, consumed by DesThread.
	 */
	private List<Integer> listDesPosition;
	/**
	 * Positions still waiting for a file path, consumed by RequestThread.
	 */
	private List<Integer> listImgRequest;
	BitmapFactory.Options options;

	Bitmap defaultbmp;

	public ImageAdapter(Context c, List<String> ImageList) {
		mContext = c;
		ImageIDList = ImageList;
		mImages = new ImageView[ImageList.size()];
		ImagePathList = Collections.synchronizedList(new ArrayList<Map<String, String>>());
		facade = Facade.getInstances();

		listDesPosition = Collections.synchronizedList(new ArrayList<Integer>());
		listImgRequest = Collections.synchronizedList(new ArrayList<Integer>());

		new Thread(new ImageThread()).start();
		new Thread(new DesThread()).start();
		new Thread(new RequestThread()).start();

		options = new BitmapFactory.Options();
		// The same options serve the placeholder and every thumbnail; the decoder rounds 5 down to
		// a power of two, so a 720x960 file is read as 180x240.
		options.inSampleSize = 5/* 缩小采样，减少内存占用 */;
		defaultbmp = createReflectedImages(BitmapFactory.decodeResource(mContext.getResources(),
				R.drawable.downloading, options));
	}

	/**
	 * The threads stop once the screen that built the adapter is destroyed.
	 */
	private boolean running() {
		// For a context that is not an Activity this is always true, so the loops keep going.
		return !(mContext instanceof Activity && ((Activity) mContext).isDestroyed());
	}

	/**
	 * Stores the latest download information in a field and always returns true; RequestThread
	 * repeats the same request when it resolves the path.
	 */
	public boolean findReflectedImages(int position) {
		String fileId = ImageIDList.get(position);
		facade.requestDownload(fileId);
		this.downloadInfomation = facade.getDownloadInformation(fileId);
		return true;
	}

	public int getCount() {
		return ImageIDList.size();
	}

	public Object getItem(int position) {
		// Returns the boxed position rather than the file id.
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * The no-argument Handler binds to the looper of the constructing thread, so the adapter must
	 * be built on the UI thread for the refresh to run there.
	 */
	android.os.Handler handler = new android.os.Handler() {
		public void handleMessage(Message m) {
			switch (m.what) {
			case 0x111:
				System.out.println("更新了数据");
				ImageAdapter.this.notifyDataSetChanged();
				break;
			}
		}
	};

	public View getView(final int position, View convertView, ViewGroup parent) {

		// The cached view is returned whether or not convertView is given, so the Gallery's
		// recycling is bypassed.
		ImageView view = mImages[position];
		if (view == null) {
			final ImageView i1 = new ImageView(mContext);
			i1.setImageBitmap(defaultbmp);
			mImages[position] = i1;

			i1.setLayoutParams(new Gallery.LayoutParams(180, 240));
			findReflectedImages(position);
			listImgRequest.add(position);
			// Both queues get the position: one to fetch its image, one to let DesThread trim
			// around it.
			listDesPosition.add(position);
			return i1;
		} else {
			// Re-shown positions are queued too, so scrolling keeps feeding DesThread.
			listDesPosition.add(position);
			return view;
		}
	}

	public float getScale(boolean focused, int offset) {
		// Halves per step away from the centre: offset 0 gives 1, offset 1 gives 0.5, offset -2
		// gives 0.25; focused is not read.
		return Math.max(0, 1.0f / (float) Math.pow(2, Math.abs(offset)));
	}

	/**
	 * 生成倒影图片
	 */
	public Bitmap createReflectedImages(Bitmap originalImage) {

		// The output is 1.5 times the source height; a 180x240 source becomes 180x360, with the
		// mirrored lower half starting at row 244.
		final int reflectionGap = 4;
		int width = originalImage.getWidth();
		int height = originalImage.getHeight();

		Matrix matrix = new Matrix();
		// The negative y scale flips the copied half upside down.
		matrix.preScale(1, -1);

		// Only the lower half of the source is copied, starting at row height/2.
		Bitmap reflectionImage = Bitmap.createBitmap(originalImage, 0, height / 2, width, height / 2, matrix, false);

		Bitmap bitmapWithReflection = Bitmap
				.createBitmap(width, (height + height / 2), Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(bitmapWithReflection);
		canvas.drawBitmap(originalImage, 0, 0, null);
		Paint defaultPaint = new Paint();
		canvas.drawRect(0, height, width, height + reflectionGap, defaultPaint);

		canvas.drawBitmap(reflectionImage, 0, height + reflectionGap, null);

		Paint paint = new Paint();
		LinearGradient shader = new LinearGradient(0, originalImage.getHeight(), 0, bitmapWithReflection.getHeight()
				+ reflectionGap, 0x70ffffff, 0x00ffffff, Shader.TileMode.CLAMP);
		paint.setShader(shader);
		// DST_IN keeps the pixels already drawn but scales their alpha by the gradient, fading the
		// reflection from 0x70 alpha to fully clear.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		// Draw a rectangle using the paint with our linear gradient
		canvas.drawRect(0, height, width, bitmapWithReflection.getHeight() + reflectionGap, paint);

		return bitmapWithReflection;
	}

	class ImageThread implements Runnable {
		public void run() {
			while (running()) {

				if (!ImagePathList.isEmpty()) {
					// ImageThread is the only remover of this list, so the isEmpty check and
					// remove(0) cannot race another consumer.
					Map<String, String> map = ImagePathList.remove(0);
					String filePath = map.get("path");
					// RequestThread stored the position as a string.
					final int position = Integer.parseInt(map.get("position"));
					Bitmap bmp = BitmapFactory.decodeFile(filePath, options);
					// A file that does not decode keeps its placeholder.
					if (bmp == null) {
						continue;
					}
					Bitmap bmp2 = createReflectedImages(bmp);
					ImageView i1 = new ImageView(mContext);
					i1.setImageBitmap(bmp2);
					i1.setLayoutParams(new Gallery.LayoutParams(180, 240));
					// Replaces the slot from a worker thread; the message below makes the Gallery
					// call getView again, which then returns this new view.
					mImages[position] = i1;
					Message msg = new Message();
					msg.what = 0x111;
					// The handler ignores arg1 and refreshes the whole Gallery.
					msg.arg1 = position;
					handler.sendMessage(msg);
				}
			}
		}
	}

	class DesThread implements Runnable {
		public void run() {
			while (running()) {
				// Trimming runs only once more than 8 positions are queued; otherwise the thread
				// sleeps a second. Position 10, for example, clears slots 5 and 15.
				if (listDesPosition.size() > 8) {
					int position = listDesPosition.remove(0);
					if (position - 5 >= 0 && mImages[position - 5] != null) {
						mImages[position - 5] = null;
					}
					if (position + 5 < mImages.length && mImages[position + 5] != null) {
						mImages[position + 5] = null;
					}
				} else {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	class RequestThread implements Runnable {
		public void run() {
			while (running()) {
				if (!listImgRequest.isEmpty()) {
					int position = listImgRequest.remove(0);
					String fileId = ImageIDList.get(position);
					facade.requestDownload(fileId);
					DownloadInfomation downloadInfomation = facade.getDownloadInformation(fileId);
					// Both loops poll without pausing, so later positions wait until this file has
					// download information and a path.
					while (downloadInfomation == null) {
						downloadInfomation = facade.getDownloadInformation(fileId);
					}
					String path = downloadInfomation.getPath();
					while (path == null) {
						path = downloadInfomation.getPath();
					}
					Map<String, String> map = new HashMap<String, String>();
					// Stored as a string because the map holds only strings; ImageThread parses it
					// back.
					map.put("position", position + "");
					map.put("path", path);
					ImagePathList.add(map);
				}
			}
		}
	}

}

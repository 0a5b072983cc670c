/*
 * Full-screen viewer for a downloaded picture: the intent's "filename" extra becomes the caption,
 * the "file" extra is decoded from disk into the image view, and the previous button closes the
 * screen.
 */
package com.velberia.activity;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 显示下载好的图片，extra "file" 为图片路径，"filename" 为文件名
 */
public class ImageViewer extends Activity {

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Has to come before setContentView, because requestWindowFeature fails once content has
		// been set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.imageviewer);

		((TextView) findViewById(R.id.imageviewer_filename)).setText(getIntent().getStringExtra("filename"));
		((ImageView) findViewById(R.id.imageviewer_img)).setImageBitmap(
				BitmapFactory.decodeFile(getIntent().getStringExtra("file")));
		findViewById(R.id.imageviewer_previous).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ImageViewer.this.finish();
			}
		});
	}
}

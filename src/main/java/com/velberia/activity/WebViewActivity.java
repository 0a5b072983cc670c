/*
 * Previews a local file in a WebView. The path comes from the intent's "file" extra, and the
 * file's name is shown in a header text. Files up to 100 KB are loaded by file URL, while larger
 * ones get an inline HTML message instead. The previous button clears the WebView's cache and
 * history and closes the activity.
 */
package com.velberia.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;

/**
 * 类名：WebViewActivity 作用描述：在网页上预览文档
 */
public class WebViewActivity extends Activity {

	private WebView webView;
	static final String mimeType = "text/html";
	static final String encoding = "utf-8";
	private Button button_previous;
	private TextView text;

	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.webviewlayout);
		init();
	}

	public void init() {
		button_previous = (Button) findViewById(R.id.webview_previous);
		button_previous.setOnClickListener(new ClickListener());
		text = (TextView) findViewById(R.id.webview_filename);

		webView = (WebView) findViewById(R.id.webview);

		// The "file" extra must be present; a null path makes the File constructor throw
		// NullPointerException.
		String str = getIntent().getStringExtra("file");

		File f = new File(str);
		text.setText(f.getName());
		WebSettings wSet = webView.getSettings();
		wSet.setJavaScriptEnabled(true);
		wSet.setDefaultTextEncodingName(encoding);
		wSet.setSupportZoom(true);// 必须支持缩放
		wSet.setBuiltInZoomControls(true);// 设置原生支持缩放
		wSet.setAllowFileAccess(true);// 设置允许访问文件数据
		// File access is allowed for the page load itself, but scripts in file URLs may not read
		// other files or cross-origin content.
		wSet.setAllowFileAccessFromFileURLs(false);
		wSet.setAllowUniversalAccessFromFileURLs(false);

		
		// The limit is 1024 * 100 = 102400 bytes: a 150 KB file gets the message, and an 80 KB
		// file is loaded. A missing file has length 0 and so goes to loadUrl.
		if (f.length() > 1024 * 100) {
			str = "<HTML><h3>打开失败</br><h5>原因：文件太大了。";
			webView.loadDataWithBaseURL(null, str, "text/html", "utf-8", null);
		} else {

			webView.loadUrl("file://" + str);
		}

	}

	
	
	
	
	
	class webViewCilent extends WebViewClient {

		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			webView.loadUrl(url);
			return true;
		}
	}

	class ClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			webView.clearCache(true);
			webView.clearHistory();
			WebViewActivity.this.finish();
		}

	}

}

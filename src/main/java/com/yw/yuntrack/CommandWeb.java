/*
 * Shows the page named by the "url" extra in a WebView and keeps each later navigation inside it,
 * loading only http and https addresses. isWebUrl guards both the first load and each link the
 * page follows. The back key walks the WebView history before closing the screen.
 */
package com.yw.yuntrack;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class CommandWeb extends BaseActivity implements View.OnClickListener {
	private CommandWeb activity;

	private WebView webView;

	/**
	 * 根据主题改变布局风格
	 */
	private void applyTheme() {
		findViewById(R.id.toolbar).setBackgroundResource(App.getInstance().getStyleConfig().getLevelTextRes());
		findViewById(R.id.divider1).setBackgroundResource(App.getInstance().getStyleConfig().getLevelDrawableRes());
	}

	private static boolean isWebUrl(String url) {
		if (url == null) {
			return false;
		}
		String scheme = Uri.parse(url).getScheme();
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_back:
				// The button closes at once, without walking back through the page history as the
				// back key does.
				finish();
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
				break;
		}
	}

	/**
	 * 创建方法
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.command_web_layout);
		activity = this;
		findViewById(R.id.btn_back).setOnClickListener(this);

		webView = (WebView) findViewById(R.id.web_content);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);
		webSettings.setSupportZoom(true); //可否放大
		webSettings.setBuiltInZoomControls(true); //是否显示缩放按钮
		webSettings.setLoadsImagesAutomatically(true); //自动加载图片
		webSettings.setUseWideViewPort(true); //支持viewport
		webSettings.setAllowFileAccess(true); //允许访问文件
		// File access stays on, but scripts in file: pages get no access to other files or to
		// other origins.
		webSettings.setAllowFileAccessFromFileURLs(false);
		webSettings.setAllowUniversalAccessFromFileURLs(false);
		// Geolocation data is kept in the app-private "database" directory, which getDir creates
		// when it is missing.
		String databasePath = getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
		webSettings.setGeolocationEnabled(true);
		webSettings.setGeolocationDatabasePath(databasePath);
		webView.requestFocus();
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (isWebUrl(url)) {
					view.loadUrl(url);
				}
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Nothing makes the indicator visible again, so it is hidden after the first page
				// finishes and stays hidden for later pages.
				findViewById(R.id.loading).setVisibility(View.GONE);
			}
		});

		//根据主题改变布局风格
		applyTheme();

		String initUrl = getIntent().getStringExtra("url");
		// A missing or non-web extra leaves the view empty.
		if (isWebUrl(initUrl)) {
			webView.loadUrl(initUrl);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			// The key is consumed in both cases; the screen closes only when there is no page to
			// go back to.
			if (webView.canGoBack()) {
				webView.goBack();
			} else {
				finishWithAnimation(R.anim.push_right_in, R.anim.push_right_out);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}

/*
 * Help screen that shows a web page in a WebView with JavaScript, DOM storage, zoom and
 * geolocation enabled. It hides the loading indicator when a page finishes loading and keeps link
 * navigation inside the view. The back key steps back through the page history before it closes
 * the screen.
 */
package com.yw.yuntrack;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class AppInstructions extends BaseActivity implements
		View.OnClickListener {

	private AppInstructions activity;
	private WebView webView;

	private void applyStyleBackground() {
		findViewById(R.id.title_bar).setBackgroundResource(
				App.getInstance().getStyleConfig().getLevelTextRes());
		findViewById(R.id.divide_2).setBackgroundResource(
				App.getInstance().getStyleConfig().getLevelDrawableRes());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.back) {
			finish();
			overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.app_instructions);
		activity = this;
		findViewById(R.id.back).setOnClickListener(this);

		webView = (WebView) findViewById(R.id.webview);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);

		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setAllowFileAccess(true);

		// With the cache disabled, every load is fetched again from the network.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		// The geolocation database goes in the app's private "database" directory.
		String databasePath = getApplicationContext().getDir("database",
				Context.MODE_PRIVATE).getPath();
		webSettings.setGeolocationEnabled(true);
		webSettings.setGeolocationDatabasePath(databasePath);

		webView.requestFocus();
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// The loading indicator is hidden after the first page finishes and is not shown
				// again for later pages.
				findViewById(R.id.loading).setVisibility(View.GONE);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the URL in the same view and returning true keeps links from opening
				// outside the app.
				view.loadUrl(url);
				return true;
			}
		});

		applyStyleBackground();
		webView.loadUrl("http://www.help-site.example/acsh2.html");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// The back key goes back one page while history exists, and closes the screen only
			// when there is none.
			if (webView.canGoBack()) {
				webView.goBack();
			} else {
				finishWithAnimation(R.anim.push_right_in,
						R.anim.push_right_out);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}

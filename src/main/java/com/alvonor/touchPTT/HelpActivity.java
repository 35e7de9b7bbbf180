/*
 * Shows the help page bundled in the app's assets by loading help/help.htm into the WebView of the
 * act_help layout.
 */
package com.alvonor.touchPTT;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * 帮助文档的Activity
 */
public class HelpActivity extends Activity {
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		this.setContentView(R.layout.act_help);
		WebView view = (WebView) findViewById(R.id.view_webview);
		view.loadUrl("file:///android_asset/help/help.htm");
		view.computeScroll();
	}
}

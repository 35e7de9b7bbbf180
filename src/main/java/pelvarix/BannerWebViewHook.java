/*
 * Page lifecycle listener for banners. After the page finishes loading, it scrolls the banner's
 * web view one pixel right and then back, which leaves the scroll position unchanged.
 */
package pelvarix;

import android.webkit.WebView;

public class BannerWebViewHook extends AbsAdController.PageLifecycleListener {
	private final BannerController controller;

	public BannerWebViewHook(BannerController controller) {
		// The qualified super call is required because PageLifecycleListener is an inner class of
		// the controller.
		controller.super();
		this.controller = controller;
	}

	@Override
	public void handlePageFinished(WebView view) {
		super.handlePageFinished(view);

		this.controller.webView.scrollBy(1, 0);
		this.controller.webView.scrollBy(-1, 0);
	}
}

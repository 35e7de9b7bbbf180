// A stand-in for AdMob's AdView (play-services-ads is not served), not the real library: no network and no real ads.
// It is a plain view of the AdSize's size that shows a placeholder banner with the word "AD" once loadAd is called.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {

	private String adUnitId;
	private AdSize adSize;
	private AdListener adListener;
	private AdRequest adRequest;

	public AdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	/** The request of the last loadAd (not in AdMob's API: it lets the request's keywords be seen). */
	public AdRequest getAdRequest() {
		return adRequest;
	}

	public void loadAd(AdRequest adRequest) {
		this.adRequest = adRequest;
		if (getChildCount() == 0) {
			TextView banner = new TextView(getContext());
			banner.setText("AD");
			banner.setTextColor(Color.BLACK);
			banner.setBackgroundColor(Color.rgb(224, 224, 224));
			banner.setGravity(Gravity.CENTER);
			addView(banner, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		if (adListener != null) {
			adListener.onAdLoaded();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (adSize != null) {
			int width = adSize.width > 0
					? (int) (adSize.width * getResources().getDisplayMetrics().density + 0.5f)
					: MeasureSpec.getSize(widthMeasureSpec);
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(adSize.getHeightInPixels(getContext()), MeasureSpec.EXACTLY);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
		removeAllViews();
		adListener = null;
	}
}

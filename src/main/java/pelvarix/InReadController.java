/*
 * Controls an in-read video ad. bindAd inflates a video view into the container, attaches a
 * VideoStateDispatcher, sets the media URL and starts an open-measurement session. openFullScreen
 * registers the controller under the ad id and launches VponAdActivity. The full-screen view takes
 * over the shared media player and listener, and exitFullScreen hands them back to the inline
 * view. While fullScreen is true, clearAd, pauseVideo and onLeftApplication do nothing; a clear
 * requested meanwhile is recorded and run on exit. The exposure listener plays the video at 50
 * percent viewable or more and pauses below that.
 */
package pelvarix;

import android.content.Intent;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.vpon.ads.R;
import com.vpon.ads.VponAdActivity;
import com.vpon.ads.VponInReadAd;
import com.vpon.pojo.VponObstructView;
import com.vpon.view.VponVideoView;

import java.io.IOException;
import java.util.List;

public final class InReadController extends InReadBaseController {
	/**
	 * Set in bindAd. getOpenMeasureController dereferences it, so bindAd must run first.
	 */
	public VideoStateDispatcher viewershipListener = null;
	/**
	 * Built lazily by getOpenMeasureController on first use and reused afterwards.
	 */
	public MeasureController openMeasureController = null;

	public VponInReadAd adContainer = null;
	public VponMediaPlayer mediaPlayer = null;

	/**
	 * Flipped by openFullScreen and exitFullScreen.
	 */
	public boolean fullScreen = false;

	public boolean clearOnExit = false;

	public InReadController(VponInReadAd adContainer) {
		super(adContainer.getContext(), adContainer.getLicenseKey());
		this.adContainer = adContainer;

		setAdView(adContainer);
	}

	public VideoStateDispatcher getViewershipListener() {
		return viewershipListener;
	}

	/**
	 * Inflated without attaching, so the caller attaches it. It takes over the inline view's media
	 * player so playback carries over, and keeps that player in mediaPlayer for exitFullScreen to
	 * restore.
	 */
	public VponVideoView createFullScreenView() {
		VponVideoView videoViewFull = (VponVideoView) LayoutInflater.from(
				getContext()).inflate(R.layout.vpon_inread_ad_container_full,
				adContainer, false);
		if (videoView != null && videoView.getVponMediaPlayer() != null) {
			mediaPlayer = videoView.getVponMediaPlayer();

			videoViewFull.setVponMediaPlayer(mediaPlayer);
		}

		if (viewershipListener != null) {
			videoViewFull.setVideoViewershipListener(viewershipListener);
		}

		return videoViewFull;
	}

	@Override
	public void bindAd(VastAd ad) {
		super.bindAd(ad);

		// If the ad data is itself a VponInReadAd, it replaces the container before the video view
		// is added.
		if (this.getAdData() instanceof VponInReadAd) {
			adContainer = (VponInReadAd) this.getAdData();
		}

		videoView = (VponVideoView) LayoutInflater.from(getContext()).inflate(
				R.layout.vpon_inread_ad_container, adContainer, false);
		adContainer.addView(videoView);
		adContainer.setVisibility(View.VISIBLE);

		// An IOException here is only printed, and the video view stays attached with no video
		// source.
		try {
			viewershipListener = new VideoStateDispatcher(this, ad);
			videoView.setVideoViewershipListener(viewershipListener);
			videoView.setVideoPath(ad.getMediaFile().getUrl());
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (this.hasMeasureController()) {
			MeasureController controller = this.getOpenMeasureController();

			if (controller != null) {
				controller.setObstructions(obstructViews);
				controller.prepareSession();

				// registerView, startSession and notifyLoaded run only when adView is set.
				// Otherwise the session stays prepared but not started.
				if (adView != null) {
					controller.registerView(adView);

					controller.startSession();
					controller.notifyLoaded();
				}
			}
		}
	}

	@Override
	public void setObserving(boolean observing) {
		super.setObserving(observing);
	}

	@Override
	public void exitFullScreen() {
		if (fullScreen) {
			if (activity != null) {
				// The full-screen activity is finished first, then the player and listener are
				// given back to the inline view.
				activity.finish();
			}

			if (videoView != null) {
				if (viewershipListener != null) {
					videoView.setVideoViewershipListener(viewershipListener);
				}

				if (mediaPlayer != null) {
					videoView.setVponMediaPlayer(mediaPlayer);
				}
			}

			fullScreen = !fullScreen;

			// A clear deferred during full screen runs now. fullScreen is already false, so
			// clearAd no longer returns early.
			if (clearOnExit) {
				clearAd();
			}
		}
	}

	@Override
	public void clearAd() {
		// Clearing is deferred while in full screen; markClearOnExit records the request.
		if (fullScreen)
			return;

		// The measurement session is finished before playback stops and the base clear runs.
		if (this.hasMeasureController()) {
			MeasureController controller = this.getOpenMeasureController();
			if (controller != null) {
				controller.finishSession();
			}
		}

		if (videoView != null) {
			videoView.stopPlayback();
		}

		super.clearAd();
	}

	@Override
	public void markClearOnExit() {
		clearOnExit = true;
	}

	@Override
	public void openFullScreen() {
		if (!fullScreen) {
			// The ad id used for registration is also the intent extra, so the activity can look
			// this controller up.
			this.registerController(adData.getId(), this);

			Intent intent = new Intent();
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("k3y_vp0n_controller_",
					this.adData.getId());
			intent.setClass(getContext(), VponAdActivity.class);
			getContext().startActivity(intent);

			// Set after startActivity, and the guard above prevents a second launch while in full
			// screen.
			fullScreen = !fullScreen;
		}
	}

	@Override
	public void onImpression() {
		if (null != adView) {
			// Same opacity rule as the banner: the ad view and its immediate parent must both have
			// alpha exactly 1.
			if (adView.getAlpha() != 1.0f) {
				AdLog.debug("VponInReadAdController",
						"ad view adView.getAlpha() != 1, impression not sent");
				return;
			} else if (adView.getParent() instanceof View
					&& ((View) adView.getParent()).getAlpha() != 1.0f) {
				AdLog.debug("VponInReadAdController",
						"ad view adView.parent.getAlpha() != 1, impression not sent");
				return;
			}
		}

		super.onImpression();
	}

	@Override
	public MeasureController getOpenMeasureController() {
		if (this.openMeasureController == null) {
			AdLog.debug("VponInReadAdController",
					"getOpenMeasureController null, construct new");

			VideoOmController controller = new VideoOmController(getContext(),
					adData.getMeasureConfig(), true);
			openMeasureController = controller;

			// The new controller becomes the dispatcher's listener so video events reach
			// measurement.
			viewershipListener.setListener(controller);
		} else {
			AdLog.debug("VponInReadAdController",
					"getOpenMeasureController not null, return old");
		}

		return this.openMeasureController;
	}

	@Override
	public void pauseVideo() {
		if (fullScreen)
			return;

		if (videoView != null) {
			videoView.suspend();
		}
	}

	@Override
	public void setAdView(View adView) {
		super.setAdView(adView);

		// Each setAdView replaces the exposure listener. The constructor calls this method, so a
		// listener exists from construction.
		this.viewTreeListener = new InReadExposureListener(adView);
	}

	@Override
	public void onLeftApplication() {
		if (fullScreen)
			return;

		if (videoView != null) {
			videoView.pause();
		}
	}

	/**
	 * landscape and portrait
	 */
	@Override
	public void adjustFullScreenVideoPanelByDirection(VponVideoView videoView,
			int orientation) {
		AdLog.debug("VponInReadAdController",
				"adjustFullScreenVideoPanelByDirection(" + orientation
						+ ") invoked!!");

		// mediaPlayer is set only by createFullScreenView, when the inline view had a player.
		if ((videoView != null) && (mediaPlayer != null)) {
			RelativeLayout.LayoutParams rlParams = null;

			// 1: portrait
			if (orientation != 1) {
				// Any orientation other than 1 gets full width with wrapped height.
				rlParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
			} else {
				DeviceInfo deviceProvider = DeviceInfo
						.getInstance(contextRef.get());
				DisplayMetrics dm = deviceProvider.getDisplayMetrics();
				int measuredWidth = dm.widthPixels;
				// Height keeps the video's aspect ratio. For example, a 1080 px wide screen and a
				// 1280x720 video give 1080*720/1280 = 607 after integer truncation. A video width
				// of 0 throws ArithmeticException.
				int measuredHeight = (dm.widthPixels * mediaPlayer
						.getVideoHeight()) / mediaPlayer.getVideoWidth();
				rlParams = new RelativeLayout.LayoutParams(measuredWidth,
						measuredHeight);
				rlParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			}

			videoView.setVideoLayoutParams(rlParams);
		}
	}

	public class InReadExposureListener extends AbsExposureListener {
		public InReadExposureListener(View adView) {
			super(adView);
		}

		@Override
		public String getAdType() {
			return "in_read";
		}

		@Override
		public List<VponObstructView> getObstructViews() {
			return obstructViews;
		}

		@Override
		public String getLogPrefix() {
			return licenseKey;
		}

		@Override
		public List<VponObstructView> getCoveredObstructs() {
			return friendlyObstructions;
		}

		@Override
		public List<View> getOverlapViews() {
			return observedViews;
		}

		@Override
		public void onExposed() {
			scheduleObsPayload();
		}

		@Override
		public void onGlobalLayout() {
			// ad view not visible
			if (!isViewOnScreen()) {
				AdLog.debug("VponInReadAdController",
						"ad view not visible on screen");
				return;
			}

			super.onGlobalLayout();
		}

		@Override
		public void onScrollChanged() {
			// ad view not visible
			if (!isViewOnScreen()) {
				AdLog.debug("VponInReadAdController",
						"ad view not visible on screen");
				return;
			}

			super.onScrollChanged();
		}

		@Override
		public void onViewablePercentChanged(double viewablePercent,
				Rect exposedRect, Rect totalRect, Rect clipRect) {
			AdLog.debug("VponInReadAdController", "viewablePercent : "
					+ viewablePercent);

			// Only the percent is stored; the rectangles are not used here.
			InReadController.this.viewablePercent = viewablePercent;

			if (videoView != null) {
				// The threshold is in percent: 50.0 plays and 49.9 pauses.
				if (viewablePercent >= 50) {
					videoView.play();
				} else {
					videoView.pause();
				}
			}
		}
	}
}

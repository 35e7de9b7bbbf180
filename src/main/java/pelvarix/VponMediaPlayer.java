/*
 * MediaPlayer subclass that tracks playback in flags (started, prepared, completed, muted) and
 * holds view-related values set by callers. Prepared and completion listeners are wrapped so the
 * flags change before the caller's listener runs. The first start rewinds to 0 and mutes.
 * resetAndRelease clears the flags and listeners, then resets and releases the player, after which
 * it cannot be used.
 */
package pelvarix;

import android.media.MediaPlayer;

public class VponMediaPlayer extends MediaPlayer {
	public boolean muted = true;
	public boolean started = false;
	public boolean prepared = false;
	public boolean completed = false;
	public boolean inView = false;
	public boolean viewable = false;
	public boolean looping = false;

	/**
	 * position, progress and duration change only through their setters; nothing here copies them
	 * from the native player.
	 */
	public int position;
	public int progress;
	public int duration;

	public class PreparedWrapper implements OnPreparedListener {
		public OnPreparedListener listener;

		public PreparedWrapper(OnPreparedListener listener) {
			this.listener = listener;

			// muted by default
			VponMediaPlayer.this.setMuted(true);
		}

		@Override
		public void onPrepared(MediaPlayer mp) {
			AdLog.debug("InnerOnPreparedListener", "onPrepared invoked!!");
			VponMediaPlayer.this.prepared = true;

			if (null != listener) {
				listener.onPrepared(mp);
			} else {
				AdLog.warn("InnerOnPreparedListener", "listener is null");
			}
		}
	}

	public class CompletionWrapper implements OnCompletionListener {
		public OnCompletionListener listener;

		public CompletionWrapper(OnCompletionListener listener) {
			this.listener = listener;
		}

		@Override
		public void onCompletion(MediaPlayer mp) {
			AdLog.debug("InnerOnCompletionListener", "onCompletion invoked!!");
			VponMediaPlayer.this.completed = true;

			// Seeking to the end makes the current position equal the duration, which isCompleted
			// also counts as complete.
			mp.seekTo(mp.getDuration());

			if (null != listener) {
				listener.onCompletion(mp);
			} else {
				AdLog.warn("InnerOnCompletionListener", "listener is null");
			}
		}
	}

	/**
	 * Sets the volume to 0 when muted, otherwise to 1.
	 */
	public void setMuted(boolean muted) {
		AdLog.debug("VponMediaPlayer", "setMute(" + muted + ") invoked!!");

		this.muted = muted;

		if (this.muted) {
			this.setVolume(0, 0);
		} else {
			this.setVolume(1, 1);
		}
	}

	public void setLoopFlag(boolean looping) {
		this.looping = looping;
	}

	public int getProgress() {
		return this.progress;
	}

	@Override
	public boolean isPlaying() {
		// The base call throws IllegalStateException in some states, such as after release; that
		// case is reported as not playing.
		try {
			return super.isPlaying();
		} catch (IllegalStateException e) {
			return false;
		}
	}

	public boolean isCompleted() {
		AdLog.debug("VponMediaPlayer", "isCompleted.isStarted ? " + this.started);

		// Before the first start this always returns false, even if the completion callback has
		// already set completed.
		if (!started)
			return false;

		AdLog.verbose("VponMediaPlayer", "getCurrentPosition() : " + getCurrentPosition());
		AdLog.verbose("VponMediaPlayer", "getDuration() : " + getDuration());

		// Reaching or passing the duration latches completed until the next start clears it.
		if (getCurrentPosition() >= getDuration()) {
			this.completed = true;
		}

		return this.completed;
	}

	public boolean isInView() {
		return inView;
	}

	public boolean isViewable() {
		return viewable;
	}

	public boolean isMuted() {
		return muted;
	}

	public boolean isPrepared() {
		return prepared;
	}

	public boolean isLoopFlag() {
		return looping;
	}

	public void resumePlayback() {
		AdLog.debug("VponMediaPlayer", "resume invoked!!");

		// Completed playback is not resumed; restart rewinds instead.
		if (!this.completed) {
			this.start();
		}
	}

	public void restart() {
		// On later calls started is already true, so start neither rewinds nor re-mutes; the
		// seekTo(0) here does the rewind.
		this.pause();

		this.seekTo(0);

		this.start();
	}

	@Override
	public void setOnCompletionListener(OnCompletionListener listener) {
		AdLog.debug("VponMediaPlayer", "setOnCompletionListener(" + listener + ") invoked!!");

		// Only a non-null listener is wrapped; null clears the listener.
		if (listener != null) {
			super.setOnCompletionListener(new CompletionWrapper(listener));
		} else {
			super.setOnCompletionListener(null);
		}
	}

	@Override
	public void setOnPreparedListener(OnPreparedListener listener) {
		AdLog.debug("VponMediaPlayer", "setOnPreparedListener(" + listener + ") invoked!!");

		if (listener != null) {
			super.setOnPreparedListener(new PreparedWrapper(listener));
		} else {
			super.setOnPreparedListener(null);
		}
	}

	@Override
	public void start() throws IllegalStateException {
		AdLog.debug("VponMediaPlayer", "start invoked!!");
		AdLog.verbose("VponMediaPlayer", "start.isStarted(before) ? " + started);

		// the first start rewinds and mutes the player
		if (!started) {
			this.seekTo(0);

			this.setMuted(true);
		}

		// completed is cleared on every start so that isCompleted is worked out again.
		this.started = true;
		this.completed = false;

		super.start();
	}

	public double getAspectRatio() {
		double aspectRatio = 1.0;

		// Height over width: for example, 720/1280 = 0.5625. It defaults to 1.0 when either
		// dimension is 0.
		if ((getVideoHeight() != 0) && (getVideoWidth() != 0)) {
			aspectRatio = (double) getVideoHeight() / getVideoWidth();
		}

		return aspectRatio;
	}

	public void resetAndRelease() {
		this.started = false;
		this.prepared = false;
		this.completed = false;
		this.muted = true;

		// clear listener; a player not yet prepared, or in error, has nothing to stop
		try {
			this.stop();
		} catch (IllegalStateException ignored) {
		}
		this.setSurface(null);
		this.setOnPreparedListener(null);
		this.setOnCompletionListener(null);
		this.setOnErrorListener(null);
		this.setOnBufferingUpdateListener(null);
		// reset comes before release, which frees the native player.
		this.reset();
		this.release();
	}

	public int getStoredDuration() {
		return this.duration;
	}

	public void setInView(boolean inView) {
		this.inView = inView;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public void setViewable(boolean viewable) {
		this.viewable = viewable;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}
}

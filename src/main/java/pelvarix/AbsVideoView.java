/*
 * Base layout for a video ad player that scales its overlay controls and text to the width it is
 * actually laid out at, using 320 pixels as the reference width. After inflation, onFinishInflate
 * records the display metrics and calls the subclass's setupViews. Each later onLayout with a new
 * width updates videoWidth, scale and textScale, recomputes the three text sizes from dimension
 * resources, then calls adjustLayout. adjustLayout writes the scaled sizes into the layout params
 * of whichever control fields are non-null. The size getters read the same fields, so they only
 * return scaled values after a layout with a new width has run.
 */
package pelvarix;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vpon.ads.R;

public abstract class AbsVideoView extends RelativeLayout {
    /**
     * Filled once in onFinishInflate; its widthPixels is the divisor for textScale in onLayout.
     */
    public DisplayMetrics displayMetrics = new DisplayMetrics();

    /**
     * Last laid-out width in pixels; 320 is both the starting value and the reference width the
     * base control sizes below are given for.
     */
    public int videoWidth = 320;
    /**
     * videoWidth / 320, e.g. 1.5 for a 480-pixel-wide view; multiplies every base control size.
     */
    public double scale = 1.0;

    /**
     * Laid-out width as a fraction of the display width, e.g. 480 / 1080 ≈ 0.44. It multiplies the
     * text dimension resources, unlike scale, which is relative to 320.
     */
    public float textScale = 1.0f;

    public ImageView adImageView = null;
    public ImageView logoView = null;
    public ImageView replayView = null;
    public ImageView learnMoreView = null;
    public TextureView textureView = null;
    public Button audioSwitchButton = null;
    public Button moreButton = null;
    public Button pauseButton = null;
    public Button restoreButton = null;

    public ProgressBar progressBar = null;
    public View containerView = null;
    public View overlayView = null;
    public View controlsView = null;

    public TextView learnMoreText = null;
    public TextView replayText = null;

    /**
     * Pixel text sizes. They stay at 1 until onLayout sees a width change with a non-null context;
     * adjustLayout applies them in COMPLEX_UNIT_PX.
     */
    public float replayTextSize = 1.0f;
    public float learnMoreTextSize = 1.0f;
    public float moreTextSize = 1.0f;

    public AbsVideoView(Context context) {
        super(context);
    }

    public AbsVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AbsVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Called from onFinishInflate once the children exist; adjustLayout only touches view fields
     * that have been assigned, and skips each one left null.
     */
    public abstract void setupViews();

    /**
     * Returns videoWidth whether or not it is 320, so the ad image always spans the laid-out
     * width.
     */
    public int getAdWidthInPixel() {
        return videoWidth != 320? videoWidth : 320;
    }

    /**
     * Each getter below returns its base size when the width is 320, else round(scale × base). For
     * a 480-pixel view scale is 1.5, so the 19-pixel logo width becomes round(28.5) = 29 and the
     * 85-pixel more button becomes 128.
     */
    public int getAdHeightInPixel() {
        return videoWidth != 320? (int) Math.round(scale * 15.0) : 15;
    }

    public int getLogoWidthInPixel() {
        return videoWidth != 320? (int) Math.round(scale * 19.0) : 19;
    }

    public int getLogoHeightInPixel() {
        return videoWidth != 320? (int) Math.round(scale * 15.0) : 15;
    }

    public int getRestoreWidthInPixel() {
        return videoWidth != 320? (int) Math.round(scale * 20.0) : 20;
    }

    public int getRestoreHeightInPixel() {
        return videoWidth != 320? (int) Math.round(scale * 20.0) : 20;
    }

    public int getReplayWidthInPixel() {
        return videoWidth != 320? (int) Math.round(scale * 40.0) : 40;
    }

    public int getReplayHeightInPixel() {
        return videoWidth != 320? (int) Math.round(scale * 40.0) : 40;
    }

    public int getLearnMoreWidthInPixel() {
        return videoWidth != 320? (int) Math.round(scale * 40.0) : 40;
    }

    public int getLearnMoreHeightInPixel() {
        return videoWidth != 320? (int) Math.round(scale * 40.0) : 40;
    }

    public int getMoreWidthInPixel() {
        return videoWidth != 320? (int) Math.round(scale * 85.0) : 85;
    }

    public int getMoreHeightInPixel() {
        return videoWidth != 320? (int) Math.round(scale * 20.0) : 20;
    }

    public int getAudioSwitchWidthInPixel() {
        return videoWidth != 320? (int) Math.round(scale * 20.0) : 20;
    }

    public int getAudioSwitchHeightInPixel() {
        return videoWidth != 320? (int) Math.round(scale * 20.0) : 20;
    }

    /**
     * Judges orientation by the display's rotation from its natural orientation, not by its width
     * and height. Rotations of 90 and 270 count as landscape; any other rotation, or a missing
     * WindowManager, counts as portrait.
     */
    public final boolean isPortrait() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);

        if (wm != null) {
            int rotation = wm.getDefaultDisplay().getRotation();
            switch (rotation) {
                case Surface.ROTATION_90:
                case Surface.ROTATION_270:
                    return false;
                default:
                    return true;
            }
        }

        return true;
    }

    @Override
    public void onFinishInflate() {
        Log.d("AbsVponVideoView", "onFinishInflate invoked!!");
        super.onFinishInflate();

        // Metrics are read here, before setupViews and before any layout, because onLayout divides
        // by widthPixels.
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);

        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(displayMetrics);
        }

        // Children are inflated by now, so setupViews can look them up.
        setupViews();
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        Log.d("AbsVponVideoView", "onLayout(" + changed + "/" + l + "/" + t + "/" + r + "/" + b + ") invoked!!");
        super.onLayout(changed, l, t, r, b);

        boolean portraitMode = isPortrait();
        Context context = getContext();

        // Sizes are recomputed only when the width actually changes. A first width of exactly 320
        // returns early and keeps the base sizes and scale.
        if (changed) {
            Log.d("AbsVponVideoView", "width : " + videoWidth);

            // The new width comes from the bounds given to this layout pass, not from the measured
            // width.
            int width = r - l;

            if (320 == width && videoWidth == 320) {
                return;
            } else if (videoWidth != width) {
                videoWidth = width;
                scale = (double)width / (double)320;
                // Example: a 480-pixel view on a 1080-pixel-wide display gives textScale ≈ 0.444,
                // so each dimension resource shrinks to about 44% of its value.
                textScale = videoWidth / (float) displayMetrics.widthPixels;

                Log.d("AbsVponVideoView", "scale : " + scale);
                Log.d("AbsVponVideoView", "textScale : " + textScale);
                Log.d("AbsVponVideoView", "textScale != 1f ? " + (textScale != 1));

                if (context != null) {
                    // getDimension returns the resource already converted to pixels, so the
                    // product can go straight to setTextSize in COMPLEX_UNIT_PX.
                    replayTextSize = context.getResources().getDimension(R.dimen.size_complete_replay) * textScale;
                    learnMoreTextSize = context.getResources().getDimension(R.dimen.size_complete_learn_more) * textScale;
                    moreTextSize = context.getResources().getDimension(R.dimen.size_video_more) * textScale;

                    Log.e("AbsVponVideoView", "scaledTextSizeReplay : " + replayTextSize);
                    Log.e("AbsVponVideoView", "scaledTextSizeLearnMore : " + learnMoreTextSize);
                    Log.e("AbsVponVideoView", "scaledTextSizeBtnMore : " + moreTextSize);
                }

                // Runs only after the new scale and text sizes are stored; calling it earlier
                // would write the previous width's sizes.
                adjustLayout();
            }
        }
    }

    /**
     * Writes each control's scaled width and height into its existing layout params, then sets
     * them again so the change causes a new layout. Controls without layout params, such as those
     * not yet attached to a parent, are skipped.
     */
    public final void adjustLayout() {
        Log.d("AbsVponVideoView", "adjustLayout invoked!!");
        // A missing replayText, or any tag set on it, turns off all resizing, including the other
        // controls.
        if (replayText == null || replayText.getTag() != null) {
            return;
        }

        if (adImageView != null && adImageView.getLayoutParams() != null) {
            adImageView.getLayoutParams().width = getAdWidthInPixel();
            adImageView.getLayoutParams().height = getAdHeightInPixel();

            adImageView.setLayoutParams(adImageView.getLayoutParams());
        }

        if (logoView != null && logoView.getLayoutParams() != null) {
            logoView.getLayoutParams().width = getLogoWidthInPixel();
            logoView.getLayoutParams().height = getLogoHeightInPixel();

            logoView.setLayoutParams(logoView.getLayoutParams());
        }

        if (pauseButton != null && pauseButton.getLayoutParams() != null) {
            // The pause button uses the restore button's 20 × 20 base size.
            pauseButton.getLayoutParams().width = getRestoreWidthInPixel();
            pauseButton.getLayoutParams().height = getRestoreHeightInPixel();

            pauseButton.setLayoutParams(pauseButton.getLayoutParams());
        }

        if (restoreButton != null && restoreButton.getLayoutParams() != null) {
            restoreButton.getLayoutParams().width = getRestoreWidthInPixel();
            restoreButton.getLayoutParams().height = getRestoreHeightInPixel();

            restoreButton.setLayoutParams(restoreButton.getLayoutParams());
        }

        if (audioSwitchButton != null && audioSwitchButton.getLayoutParams() != null) {
            audioSwitchButton.getLayoutParams().width = getAudioSwitchWidthInPixel();
            audioSwitchButton.getLayoutParams().height = getAudioSwitchHeightInPixel();

            audioSwitchButton.setLayoutParams(audioSwitchButton.getLayoutParams());
        }

        if (moreButton != null && moreButton.getLayoutParams() != null) {
            moreButton.getLayoutParams().width = getMoreWidthInPixel();
            moreButton.getLayoutParams().height = getMoreHeightInPixel();

            moreButton.setLayoutParams(moreButton.getLayoutParams());

            // Text takes the sizes computed for the current width, the resource sizes at textScale 1.
            if (replayText != null && replayText.getTag() == null) {
                moreButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, moreTextSize);
            }
        }

        if (replayView != null && replayView.getLayoutParams() != null) {
            replayView.getLayoutParams().width = getReplayWidthInPixel();
            replayView.getLayoutParams().height = getReplayHeightInPixel();

            replayView.setLayoutParams(replayView.getLayoutParams());
        }

        if (learnMoreView != null && learnMoreView.getLayoutParams() != null) {
            learnMoreView.getLayoutParams().width = getLearnMoreWidthInPixel();
            learnMoreView.getLayoutParams().height = getLearnMoreHeightInPixel();

            learnMoreView.setLayoutParams(learnMoreView.getLayoutParams());
        }

        if (replayText != null) {
            // Sizes are in raw pixels, so the font scale already folded in by getDimension is not
            // applied a second time.
            replayText.setTextSize(TypedValue.COMPLEX_UNIT_PX, replayTextSize);
        }

        if (learnMoreText != null) {
            learnMoreText.setTextSize(TypedValue.COMPLEX_UNIT_PX, learnMoreTextSize);
        }
    }
}

/*
 * Fresco image view that resizes itself to fit each image it loads. setImageURI builds a
 * controller carrying a listener, and the listener passes the decoded size of every intermediate
 * and final image to applyImageInfo. That method scales the size, may double small images, clamps
 * it to the maxima while keeping the aspect ratio, and writes it into the layout params. The
 * setters only store values that are read when a callback fires, so they must be called before
 * loading.
 */
package com.alvonor.touchPTT;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.util.AttributeSet;

import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;

public class PicView2 extends SimpleDraweeView {

    /**
     * Fresco passes image info as Object, so each override casts it to ImageInfo and forwards it.
     * Progressive intermediate images therefore resize the view as well as the final one.
     */
    private final ControllerListener controllerListener = new BaseControllerListener() {

        @Override
        public void onFinalImageSet(String id, Object imageInf, Animatable animatable) {
            onFinalImageSet(id, (ImageInfo) imageInf, animatable);
        }

        public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
            applyImageInfo(imageInfo);
        }

        @Override
        public void onIntermediateImageSet(String id, Object imageInf) {
            this.onIntermediateImageSet(id, (ImageInfo) imageInf);
        }

        public void onIntermediateImageSet(String id, ImageInfo imageInfo) {
            applyImageInfo(imageInfo);
        }
    };

    public void setdoublesmall(boolean doubleSmall) {
        this.doubleSmall = doubleSmall;
    }

    public void setmax(int widthDp, int heightDp) {
        this.maxWidth = widthDp;
        this.maxHeight = heightDp;
    }

    /**
     * A maximum of 0 turns off the limit on that side, and a scale factor of 1 keeps the decoded
     * pixel size.
     */
    private int maxWidth = 0;
    private int maxHeight = 0;
    private float scaleFactor = 1f;
    private boolean doubleSmall = false;

    public void setSC(float scaleFactor) {
        this.scaleFactor = scaleFactor;
    }

    void applyImageInfo(ImageInfo imageInfo) {
        // A missing size or a zero side leaves the layout untouched, and it also keeps the ratio
        // divisions below from dividing by zero.
        if (imageInfo == null || imageInfo.getWidth() == 0 || imageInfo.getHeight() == 0) {
            return;
        }
        boolean toScaleOnMax = false;
        int newW = (int) (imageInfo.getWidth() * scaleFactor);
        if (newW > maxWidth && maxWidth > 0) {
            toScaleOnMax = true;
        }
        int newH = (int) (imageInfo.getHeight() * scaleFactor);
        if (newH > maxHeight && maxHeight > 0) {
            toScaleOnMax = true;
        }

        // small images are shown at double size when enabled
        if (newW * 2 < maxWidth && newH * 2 < maxHeight && doubleSmall) {
            // Doubling needs both maxima set and both doubled sides still under them, so a doubled
            // image never triggers the clamp below.
            newW = newW * 2;
            newH = newH * 2;
        }

        // The ratio comes from the decoded image, not from the scaled or clamped size.
        setAspectRatio((float) imageInfo.getWidth() / imageInfo.getHeight());

        if (toScaleOnMax) {
            try {
                // FIT_START fits the whole image inside the view bounds and aligns it to the start
                // edge.
                getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_START);
                // From here on the clamped sides come only from the maxima and the ratio, so
                // scaleFactor no longer affects them.
                float ratW = (float) imageInfo.getWidth() / (float) imageInfo.getHeight();
                float ratH = (float) imageInfo.getHeight() / (float) imageInfo.getWidth();

                // The longer side is clamped to its max, or else the side over its max, and the other
                // side is recomputed from the ratio. Example: 800x600 with maxWidth 300 gives 300x225.
                if (imageInfo.getWidth() > imageInfo.getHeight()) {
                    if (newW > maxWidth) {
                        newH = (int) (maxWidth / ratW);
                        newW = maxWidth;
                    } else {
                        newW = (int) (maxHeight / ratH);
                        newH = maxHeight;
                    }
                } else {
                    // Square images take this branch. Example: 400x800 with maxHeight 500 gives
                    // 250x500, and 600x700 with only maxWidth 300 exceeded gives 300x350.
                    if (newH > maxHeight) {
                        newW = (int) (maxHeight / ratH);
                        newH = maxHeight;
                    } else {
                        newH = (int) (maxWidth / ratW);
                        newW = maxWidth;
                    }
                }
            } catch (Exception e) {
                // This fallback caps each side on its own, so the aspect ratio may not be kept.
                if (newW > maxWidth) {
                    newW = maxWidth;
                }
                if (newH > maxHeight) {
                    newH = maxHeight;
                }
            }
        }

        // The view must already have layout params, because the sizes are written into that object
        // in place.
        getLayoutParams().width = newW;
        getLayoutParams().height = newH;
    }

    @Override
    public void setImageURI(Uri uri, Object callerContext) {
        // The cast assumes Fresco's pipeline builder. Passing the old controller lets Fresco reuse
        // it, and animated images do not start playing on their own.
        DraweeController controller = ((PipelineDraweeControllerBuilder) getControllerBuilder())
                .setControllerListener(controllerListener)
                .setAutoPlayAnimations(false)
                .setCallerContext(callerContext)
                .setUri(uri)
                .setOldController(getController())
                .build();

        setController(controller);
    }

    /**
     * The constructors only pass through to SimpleDraweeView, so all sizing state starts at the
     * field defaults.
     */
    public PicView2(Context context, GenericDraweeHierarchy hierarchy) {
        super(context, hierarchy);
    }

    public PicView2(Context context) {
        super(context);
    }

    public PicView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PicView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PicView2(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


}

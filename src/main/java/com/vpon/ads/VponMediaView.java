package com.vpon.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Where a native ad's media (cover image or video) goes in the publisher's layout.
 */
public class VponMediaView extends RelativeLayout {
    public VponMediaView(Context context) {
        super(context);
    }

    public VponMediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

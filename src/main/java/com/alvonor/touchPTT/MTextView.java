package com.alvonor.touchPTT;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The text view of a link preview's description: it shows the text as given, wrapped over as many
 * lines as it needs.
 */
public class MTextView extends TextView {

	public MTextView(Context context) {
		super(context);
	}

	public MTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMText(CharSequence text) {
		setSingleLine(false);
		setText(text);
	}
}

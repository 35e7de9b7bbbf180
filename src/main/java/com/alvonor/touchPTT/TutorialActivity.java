/*
 * Steps through ten tutorial images in a single drawee view: each tap raises pageIndex and shows
 * the next drawable, and the tap after the tenth image closes the activity.
 */
package com.alvonor.touchPTT;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;

public class TutorialActivity extends Activity {
	/**
	 * 0 shows the first image; the index is not saved, so a recreated activity restarts at the
	 * first page.
	 */
	private int pageIndex = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// opened from Settings, the process may not have run mainActivity, which also initialises Fresco
		Fresco.initialize(this);
		// The layout contains the drawee view, so it is inflated only after Fresco is initialised.
		setContentView(R.layout.act_picview); 
		setTitle(getString(R.string.app_name) + " " + getString(R.string.terminal_tutorial));
		final SimpleDraweeView pictureView=(SimpleDraweeView) findViewById(R.id.pic01);
		pictureView.setImageResource(R.drawable.tutorial01);
		pictureView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pageIndex++;
				switch (pageIndex) {
				case 1:
					pictureView.setImageResource(R.drawable.tutorial02);
					break;
				case 2:
					pictureView.setImageResource(R.drawable.tutorial03);
					break;
				case 3:
					pictureView.setImageResource(R.drawable.tutorial04);
					break;
				case 4:
					pictureView.setImageResource(R.drawable.tutorial05);
					break;
				case 5:
					pictureView.setImageResource(R.drawable.tutorial06);
					break;
				case 6:
					pictureView.setImageResource(R.drawable.tutorial07);
					break;
				case 7:
					pictureView.setImageResource(R.drawable.tutorial08);
					break;
				case 8:
					pictureView.setImageResource(R.drawable.tutorial09);
					break;
				case 9:
					pictureView.setImageResource(R.drawable.tutorial10);
					break;
				// Tapping the last image makes pageIndex 10, which lands here and closes the
				// activity.
				default:
					finish(); 
					break;
				}
			}
		});	 
	}
}

/*
 * Feeds a list of GridItem entries to a sticky-header grid: an item's section is its header id,
 * and its title is the header text. Each cell shows either a single-character code at full cell
 * size or, for longer codes, the item's span label sized to fit, with labels over marqueeThreshold
 * characters scrolled sideways. getView registers scrolling views in marqueeViews. A
 * Handler-driven runnable, started by startMarquee and cancelled by stopMarquee, moves them every
 * marqueeInterval ms and keeps each view's offset and speed in offsets. setItemheight reapplies
 * all sizing for a new cell size.
 */
package com.alvonor.touchPTT;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class StickyGridAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter {
	private List items; 
	/**
	 * Cell labels to scroll; getView fills it, the runnable iterates it, and it is cleared on
	 * resize.
	 */
	private List marqueeViews;
	/**
	 * Maps label@identity keys to the current pixel offset, and key.speed to the signed step per
	 * frame.
	 */
	private HashMap offsets;
	private Handler handler;
	private Typeface typeface;
	private int itemSize;
	/**
	 * Longest label shown without scrolling; lowered to 4 on small screens.
	 */
	private int marqueeThreshold = 5;
	private int marqueeInterval = 81;
	private double speedDivisor = 20;
	private boolean stopped;
	private int padding;
	private int cellSize;
	private LayoutInflater inflater;
	private RelativeLayout.LayoutParams normalParams;
	private RelativeLayout.LayoutParams marqueeParams;
	private RelativeLayout.LayoutParams itemParams;
	
	public StickyGridAdapter(Context context, List<GridItem> items, int cellSize) {
		this.items = items;
		this.itemSize = cellSize;
		this.marqueeViews = new ArrayList();
		this.offsets = new HashMap();
		this.handler = new Handler();
		// Padding is 2% of the cell, truncated: cellSize 200 gives padding 4, an inner cellSize of
		// 192 for text, and an itemSize of 200 for the cell itself.
		this.padding=(int) (cellSize*0.02);
		this.cellSize=cellSize-padding*2;
		this.normalParams = new RelativeLayout.LayoutParams(this.cellSize, this.cellSize);
		this.marqueeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, this.cellSize);
		this.itemParams = new RelativeLayout.LayoutParams(this.itemSize, this.itemSize);
		this.inflater = LayoutInflater.from(context);		
		this.typeface = Typeface.createFromAsset(context.getResources().getAssets(), "SpecialChar2f.ttf");
		
		// small screens (diagonal under 5 inches) scroll shorter labels
		try {
			// For 720x1280 at 320 dpi the screen is 2.25 by 4 inches, a diagonal of about 4.59, so
			// the threshold drops to 4; if the metrics fail, it stays 5.
			DisplayMetrics metrics = context.getResources().getDisplayMetrics(); 
			float widthInches = metrics.widthPixels / metrics.xdpi;
			float heightInches = metrics.heightPixels / metrics.ydpi;
			double diagonal=Math.sqrt(Math.pow(widthInches, 2)+Math.pow(heightInches, 2));
			if (diagonal < 5) {this.marqueeThreshold=4;}
		}
		catch(Throwable t) {			
		}
				
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public long getHeaderId(int position) {
		// Items sharing a section value are grouped under one header.
		return ((GridItem)items.get(position)).getSection();
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		 HeaderViewHolder holder;
	        if (convertView == null) {
	            holder = new HeaderViewHolder();
	            convertView = inflater.inflate(R.layout.sgh_header, parent, false);
	            holder.mTitleView = (TextView)convertView.findViewById(R.id.sgh_header);
	            convertView.setTag(holder);
	        } else {
	            holder = (HeaderViewHolder)convertView.getTag();
	        }
	        CharSequence headerText = ((GridItem)items.get(position)).getTitle();
	        holder.mTitleView.setText(headerText);
	        // Header text is a third of the inner cell, e.g. 192/3 = 64px.
	        holder.mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.cellSize/3);
	        
	        return convertView;
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
				
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.sgh_item, parent, false);
			holder.mCodeView = (TextView)convertView.findViewById(R.id.sgh_item);
		    convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}

		convertView.setPadding(padding,0,padding,padding);
		String code = ((GridItem)items.get(position)).getCode();
       	String tag = ((GridItem)items.get(position)).getSpan();			
        
		float codelength = code.length(); 
		holder.mCodeView.setTag(code);				
		holder.mCodeView.setText(code);
		holder.mCodeView.setTextColor(Color.WHITE);				
		holder.mCodeView.setTypeface(typeface);

		RelativeLayout rl = (RelativeLayout)convertView.findViewById(R.id.sgh_itemRL);
		rl.setLayoutParams(itemParams);
		rl.setBackgroundColor(Color.argb(255,17,17,17));
		// Multi-character codes show the span label instead; its size divides the cell by its
		// length, so a 3-letter label in 192px is 64px.
		if (codelength>1) { 
			holder.mCodeView.setText(tag);
			holder.mCodeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.cellSize/tag.length());
			holder.mCodeView.setSingleLine();
			// Longer labels get wrap-content width so they overflow the cell, at a size fixed to
			// cellSize/threshold (192/5 = 38.4px), and join the scrolling set once.
			if (tag.length()>this.marqueeThreshold) {
				holder.mCodeView.setLayoutParams(marqueeParams);
				float size=(float)this.cellSize/(float)this.marqueeThreshold;
				holder.mCodeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
				if (!marqueeViews.contains(holder.mCodeView)) marqueeViews.add(holder.mCodeView);
			} else {
				holder.mCodeView.setLayoutParams(normalParams);
				// A recycled view that scrolled before leaves marqueeViews.
				if (marqueeViews.contains(holder.mCodeView)) marqueeViews.remove(holder.mCodeView);
			}
		} else {
			holder.mCodeView.setLayoutParams(normalParams);
			if (marqueeViews.contains(holder.mCodeView)) marqueeViews.remove(holder.mCodeView);
			// A single-character code fills the whole inner cell.
			holder.mCodeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.cellSize);
		}
		
		return convertView;
	}
	
	/**
	 * Reapplies the constructor's sizing for a new list and cell size; clearing marqueeViews drops
	 * views sized for the old cell until getView re-adds them. The small-screen check can only
	 * lower the threshold.
	 */
	public void setItemheight(Context context, List<GridItem> items, int cellSize) {
		this.items = items;
		this.itemSize=cellSize;
		this.padding=(int) (cellSize*0.02);
		this.cellSize=cellSize-padding*2;
		this.normalParams = new RelativeLayout.LayoutParams(this.cellSize, this.cellSize);
		this.marqueeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, this.cellSize);
		this.itemParams = new RelativeLayout.LayoutParams(this.itemSize, this.itemSize);
		this.marqueeViews.clear();
		
		try {
			DisplayMetrics metrics = context.getResources().getDisplayMetrics(); 
			float widthInches = metrics.widthPixels / metrics.xdpi;
			float heightInches = metrics.heightPixels / metrics.ydpi;
			double diagonal=Math.sqrt(Math.pow(widthInches, 2)+Math.pow(heightInches, 2));
			if (diagonal < 5) {this.marqueeThreshold=4;}
		}
		catch(Throwable t) {			
		}
	}
	
	/**
	 * Removing first leaves a single pending callback, so repeated calls don't speed up the
	 * scroll.
	 */
	public void startMarquee() {
		handler.removeCallbacks(marqueeRunnable);
		handler.post(marqueeRunnable);
	}
	
	public void stopMarquee() {
		handler.removeCallbacks(marqueeRunnable);
	}
	
	private Runnable marqueeRunnable = new Runnable() {
		// A key's first call stores and returns 0, so each label starts unshifted; later calls add
		// the signed speed.
		private int addOffset(String code, int increment) {
			if (offsets.containsKey(code)) {
				int current = ((Integer)offsets.get(code)).intValue() + increment;
				offsets.put(code, current);
				return current;
			} else {
				offsets.put(code, 0);
				return 0;
			}
		}
		private int measureTextWidth(TextView textView) {
			return (int)textView.getPaint().measureText(textView.getText().toString());
		}
		private int getSpeed(TextView textView, String code) {
			// Offsets are keyed by label text and view, so each cell keeps its own position and speed.
			if (offsets.containsKey(code + ".speed")) {
				return ((Integer)offsets.get(code + ".speed")).intValue();
			} else {
				int width = measureTextWidth(textView);
				// Speed is the width overflow / 20: a label 292px wide in a 192px cell
				// moves 5px per frame, at least 1.
				int speed = (int)Math.floor((width-cellSize) / speedDivisor);
				if (speed < 1) speed = 1;
				offsets.put(code + ".speed", speed);
				return speed;
			}
		}
		private void setSpeed(String code, int speed) {
			offsets.put(code + ".speed",speed);
		}
		// One frame: shift each scrolling view, then reschedule.
		public void run() {
			if (stopped) {
				handler.removeCallbacks(marqueeRunnable);
				return;
			}
			Iterator viewItr = marqueeViews.iterator();
			while (viewItr.hasNext()) {
				TextView textView = (TextView)viewItr.next();
				// Skips views rebound to a label short enough to fit.
				if (textView.getText().length() > marqueeThreshold) {
					// A recycled view that shows a new label gets a new key and starts again at
					// offset 0.
					String code = textView.getText().toString() + "@" + System.identityHashCode(textView);
					int speed = getSpeed(textView, code);
					int offset = addOffset(code, speed);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, cellSize);
					// A negative left margin slides the text left by offset pixels.
					params.leftMargin = -offset;
					textView.setLayoutParams(params);
					// Reversal check with width 292, cell 192 and speed 5: offsets run 0, 5 … 105,
					// where 297 exceeds 292 and the step becomes -5. Coming back, offset -5 flips
					// it to +5. A new speed takes effect on the next frame.
					int width = measureTextWidth(textView);
					// reverse direction at either end of the text
					if (speed > 0 && (cellSize + offset) > width) {
						setSpeed(code, Math.abs(speed) * -1);
					} else if (speed < 0 && offset < 0) {
						setSpeed(code, Math.abs(speed));
					}
				}
			}
			handler.removeCallbacks(marqueeRunnable);
			// Keeps the loop running every 81 ms until it is cancelled.
			handler.postDelayed(marqueeRunnable, marqueeInterval);
		}
		
	};
		
	/**
	 * Holds the cell's text view in the recycled view's tag so getView skips the lookup.
	 */
	public static class ViewHolder{
		public TextView mCodeView;
	}
	
	public static class HeaderViewHolder{
        public TextView mTitleView;
    }
}

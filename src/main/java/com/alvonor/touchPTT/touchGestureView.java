/*
 * Turns touches on a transparent overlay above the terminal into gesture strings for a listener,
 * and paints visual feedback for them. onTouchEvent records each touch-down, schedules a
 * long-press row jump, and on lift maps the lift point to a screen-zone key or an edge key; the
 * GestureDetector's onScroll turns drag distance into arrow or page keys, or stretches a copy
 * selection. Keys are collected in currentGesture by recognize, then handed to the listener and
 * emptied by clear, which also resets the drag accumulators. Four bitmaps made in onSizeChanged
 * hold gesture text, a description line, a ctrl label and zone highlights; onDraw stacks them over
 * an optional magnified view of the terminal. setmainActivity has to be called before touch or
 * draw handling, because nearly every path reads the activity.
 */
package com.alvonor.touchPTT;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.roiding.rterm.bean.Host;
import com.roiding.rterm.util.ChineseUtils;

import de.welvalor.terminal.VDUBuffer;

public class touchGestureView extends View implements View.OnLongClickListener{
	/**
	 * Callback pair: onGestureEvent receives each finished gesture string from clear, and
	 * getGestureText turns a gesture string into the label drawn by refreshGestureBitmap and
	 * drawDescText.
	 */
	public interface OnGestureListener{

		public void onGestureEvent(String gesture);
		public String getGestureText(String gesture);
		
	}

	/**
	 * Strip one text line tall that shows the pending gesture; it is created in onSizeChanged and
	 * drawn at the top-left in onDraw.
	 */
	private	Bitmap gestureBitmap;
	private	Canvas gestureCanvas;
	
    /**
     * Single-character codes that recognize appends to currentGesture; the long-press row jump
     * puts a row count after UPS or DOWNS, for example "^3".
     */
    public static final char GESTURE_UP = 'U';
    public static final char GESTURE_DOWN = 'D';
    public static final char GESTURE_LEFT = 'L';
    public static final char GESTURE_RIGHT = 'R';
    public static final char GESTURE_PGUP = 'u';
    public static final char GESTURE_PGDN = 'd';
    public static final char GESTURE_HOME = 'H';
    public static final char GESTURE_END = 'E';
    public static final char GESTURE_ENTER = 'e';
    public static final char GESTURE_SPACE = 'S';
    public static final char GESTURE_UPS = '^';
    public static final char GESTURE_DOWNS = 'v';
    public static final char GESTURE_ADD = ']';
    public static final char GESTURE_SUB = '[';
    
    
    
    /**
     * Full-view layer holding either the nine-zone highlight or the sk2 key grid.
     */
    private	Bitmap skBitmap;
	private	Canvas skCanvas;
	private	Bitmap ctrlBitmap;
	private	Canvas ctrlCanvas;
	private	Bitmap descBitmap;
	private	Canvas descCanvas;
	
	protected boolean showctrl=false;
	protected boolean showsk=false;
	/**
	 * Snapshot of the terminal's attribute matrix taken when copy mode starts; each selection
	 * redraw begins from a fresh copy of it, and it is put back when copy mode ends.
	 */
	private int[][] savedCharAttributes;
	/**
	 * Copy selection bounds in the cell units returned by cellAt, where index 0 is the column and
	 * index 1 the row.
	 */
	private int startLine;
	private int endLine;
	private int startColumn;
	private int endColumn;
	/**
	 * Lowest allowed vertical scroll and magnifier position, read from the terminal view's MH in
	 * onSizeChanged.
	 */
	private float bottomLimit;
    /**
     * Stays true until a drag passes the small-movement threshold in onScroll; on lift it decides
     * between a zone tap key and an edge key.
     */
    private boolean gestureAllowed=true;
	private boolean longPressFired=false;
    private Handler longPressHandler;
    private Runnable longPressRunnable;
    /**
     * Reset to true on every touch-down; a slow drag sets one to false once it has sent a lone
     * step for that direction, which stops later steps from being added through recognize during
     * the same touch.
     */
    private boolean upAllowed=true;
    private boolean downAllowed=true;
	/**
	 * Set once a touch has lasted longer than activity.slowdowntime; slow drags step row by row,
	 * while fast drags send at most one page key per touch.
	 */
	private boolean slowTouch=false;
	private boolean gestureSent=false;
    protected OnGestureListener mOnGestureListener;
    private mainActivity activity;
    /**
     * Touch-down position in view coordinates; downRawPoint holds the same point in screen
     * coordinates and is used to measure total drag movement.
     */
    private Point downPoint;
    private Point lastUpPoint;
    private final String logTag="GestureView";
    private int gestureBgColor=Color.RED;
    private int gestureTextColor=Color.WHITE;
    private float baseTextSize;
    private int copyModeBgColor=0xccffffff;
    private int copyModeTextColor=Color.RED;
    private int skBgColor=0x30ffff00;
    private int descBgColor=0xcc0000ff;
    private int descTextColor=0xccffffff;
    private Point downRawPoint;
    /**
     * Absolute row distance of the copy selection; zero means a column range inside one row, above
     * zero means whole rows.
     */
    private int selectedLineCount=0;
    /**
     * Time mark set by drawDescText, pushed far ahead by drawTopText and set to 1 when copy mode
     * ends.
     */
    public long desctime=0;
    /**
     * Margin in pixels where a touch-down counts as an edge touch: the smaller view side divided
     * by 50, never below 4.
     */
    private int edgeSize=4;
	private final Rect dirtyRect = new Rect();
	protected int displaywidth;
	protected int displayheight;
	protected boolean magnifierOn=false;
	protected boolean copymodeOn=false;
	protected boolean fingerOnScreen=false;
	private boolean edgeTouch=false;
	private int magnifierHeightPx=100;
	private int magnifierWidthPx=200;
	private float magnifierHeight=50;
	private float magnifierWidth=100;
	/**
	 * Magnifier zoom factor, kept between 1.1 and 6 by setMagnifierParms.
	 */
	public float MAGNIFIER_rate=1.6f;
	/**
	 * Edge bands used on lift to pick which edge key to send: 2% of width and height, each at
	 * least 4 pixels.
	 */
	private int edgeHorizontal=4;
	private int edgeVertical=4;
    /**
     * Single taps are passed on to the terminal view, and drags go through onScroll; the
     * detector's own long press is switched off in the constructor because the row jump uses a
     * Handler.
     */
    GestureDetector gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
   		// A tap that did not turn into a drag is forwarded so the terminal view still gets it.
   		public boolean onSingleTapConfirmed(MotionEvent e)
		{

			TerminalView activeTerminal = activity.getCurrentTerminalView();
				if (activeTerminal!=null)
					 return activeTerminal.onTouchEvent(e);
			return false;
			
		}
    	
    	
		
		// distanceX and distanceY are the previous position minus the current one, so a finger
		// moving left or up gives positive values.
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			try{
				// Any scroll cancels the pending long-press row jump and marks the touch as a
				// drag, so the lift does not send a tap key.
				if (longPressHandler!=null)	longPressHandler.removeCallbacks(longPressRunnable);
				gestureAllowed=false;
				
	   		TerminalView currentVT = activity.getCurrentTerminalView();
	   		if (currentVT==null)return false;
			if (!copymodeOn)
			{
					// Moves the scroll position by the drag and keeps it within 0..displaywidth
					// and 0..bottomLimit; for example, currenty 10 with distanceY -30 would reach
					// -20 and is held at 0.
					currentx =Math.min(currentx+ distanceX,displaywidth);
					if (currentx<0)currentx=0;
					currenty =Math.min(currenty+ distanceY,bottomLimit);
					if (currenty<0)currenty=0;
			}
			if (copymodeOn)
			{
				// In copy mode the selection end follows the finger, and the line count decides
				// between row and column selection in drawcopyArea.
				endLine=cellAt((int)e2.getX(),(int)e2.getY())[1];
				endColumn=cellAt((int)e2.getX(),(int)e2.getY())[0];
				selectedLineCount=Math.round(Math.abs(startLine-endLine));
				logEvent(logTag,"copy_line "+(selectedLineCount)+"l "+endLine+" c "+endColumn);
				
				drawcopyArea();
			}
			
			final float base_charHeight = currentVT.CHAR_HEIGHT;
			boolean bchkUP=true;
			boolean bchkDown=true;
			float charHeight =0;
			// When the cursor sits in the terminal's last cell, slow stepping is limited by scroll
			// position: at the top only down steps are blocked, at bottomLimit only up steps, and
			// anywhere else both.
			if (magnifierOn && !copymodeOn)
				{
					charHeight =currentVT.MCHAR_HEIGHT;
					int pos_x=currentVT.buffer.getCursorColumn();
					int pos_y=currentVT.buffer.getCursorRow();
					boolean bchkBottomRight=((pos_x==currentVT.TERM_WIDTH-1) && (pos_y==currentVT.TERM_HEIGHT-1));
					if (currenty==0 && bchkBottomRight)bchkDown=false;
					else if (currenty==bottomLimit && bchkBottomRight)bchkUP=false;
					else if (bchkBottomRight)bchkUP=bchkDown=false;
					invalidate();
				}
			else
                	charHeight = base_charHeight;

			
			
                // Reads the terminal's last row and decodes it with the host's encoding (Big5 when
                // there is no host) to look for article markers.
                String pagebottom="";
                int vt_width=currentVT.buffer.getColumns();
				for (int i=0; i<vt_width; i++)				
                pagebottom+=currentVT.buffer.getChar(i, currentVT.TERM_HEIGHT-1);
                
				String encode = "Big5";
				Host host = currentVT.host;
				if (host != null)
				 encode=host.getEncoding();
                pagebottom= ChineseUtils.decode(pagebottom.toCharArray(), encode, activity.getResources());

				
				// The vertical direction is reversed when the last row contains the Articlemode
				// marker and readinginv is on.
				boolean keepDirection = !((pagebottom.trim().indexOf(activity.Articlemode.trim())>=0) && activity.readinginv);
				// dy gathers distanceY, so it is negative when the finger moves down; base_dy < 0
				// selects the down branch below.
				final float base_dy = (keepDirection ? dy : -dy);
				
				// A step fires when the larger of the gathered dx and dy reaches charHeight ×
				// readingsens; for example, a char height of 20 with readingsens 1.5 needs 30
				// pixels.
				if (Math.max(Math.abs(dx),Math.abs(dy))>=charHeight*activity.readingsens ) 
				{
					if (!copymodeOn){
					// This empty branch still falls through to the dx/dy reset below, so a drag
					// that starts at an edge sends nothing until lift.
					if (edgeTouch && activity.enable_edge_key){
						// edge touches are handled when the finger is lifted
						}
					else
					if (Math.abs(dx) > Math.abs(dy )) {
		
						// Positive dx means the finger moved left.
						if (dx>0)
						{//left
		            		// A slow side drag sends nothing; a fast one sends sckey_sl once
		            		// pagedx reaches charHeight × pagesens, only if nothing was sent yet
		            		// in this touch and the magnifier is off.
		            		if (slowTouch && !gestureSent);
		            		else  if (!slowTouch && (Math.abs(pagedx))>=charHeight*activity.pagesens  && !gestureSent)
		            		if (!magnifierOn){
		            		final char key = activity.sckey_sl;
		        			gestureSent=true;
		            		currentGesture= Character.toString(key);
		            		clear();
		            		}

						}
						else
						{//right

		            		// Mirror of the left case, using sckey_sr.
		            		if (slowTouch && !gestureSent);
		            		else  if (!slowTouch && (Math.abs(pagedx))>=charHeight*activity.pagesens  && !gestureSent)
		            		if (!magnifierOn){
		            		final char key = activity.sckey_sr;
		        			gestureSent=true;
		            		currentGesture= Character.toString(key);
		            		clear();
		            		}

						}
					
		        	}	
					
		        	else {	      
	
		        		if (base_dy<0)
		        		{		//////down
		        			// Slow downward step: if the last row lacks the Articlebottom marker,
		        			// a lone D is sent at once through clear; otherwise D is added to the
		        			// pending gesture, unless an immediate D was already sent during this
		        			// touch.
		        			if (slowTouch && !gestureSent && bchkDown){

		        			      String enterpage="";
                                  for (int i=0; i<vt_width; i++)				
                                	  enterpage+=currentVT.buffer.getChar(i, currentVT.TERM_HEIGHT-1);
									String enterencode = "Big5";
									Host enterhost = currentVT.host;
									if (enterhost != null)
									 enterencode=enterhost.getEncoding();
                                	  enterpage= ChineseUtils.decode(enterpage.toCharArray(), enterencode, activity.getResources());
		        				if(enterpage.trim().indexOf(activity.Articlebottom.trim())==-1 ){
		        					downAllowed=false;
		        					currentGesture=Character.toString(GESTURE_DOWN);
		        					clear();
		        					}
		        				else if (downAllowed)
		        					recognize(GESTURE_DOWN);
		        			}

		        			else if (!slowTouch &&(Math.abs(pagedy))>=charHeight*activity.pagesens  && !gestureSent)
		            			{	final char key = activity.sckey_sd;
		        				gestureSent=true;
		        				currentGesture=Character.toString(key);
		        				clear();
		        				logEvent("slowtime",slowTouch+"");
		            			}
		        		}
		        		else 
		        		{					///////up
		        			// Slow upward step, using the same approach as the down case but
		        			// testing for the Articletop marker.
		        			if (slowTouch && !gestureSent && bchkUP){
					      String enterpage="";
                          for (int i=0; i<vt_width; i++)				
                        	  enterpage+=currentVT.buffer.getChar(i, currentVT.TERM_HEIGHT-1);
							String enterencode = "Big5";
							Host enterhost = currentVT.host;
							if (enterhost != null)
							 enterencode=enterhost.getEncoding();
                        	  enterpage= ChineseUtils.decode(enterpage.toCharArray(), enterencode, activity.getResources());
                        		  
		        				if(enterpage.trim().indexOf(activity.Articletop.trim())==-1 ){
        					upAllowed=false;
		        				currentGesture=Character.toString(GESTURE_UP);
        					clear();
		        				}
		        				else if (upAllowed) recognize(GESTURE_UP);
		        			}
		        			else if (!slowTouch &&(Math.abs(pagedy))>=charHeight*activity.pagesens  && !gestureSent)
		            			{final char key = activity.sckey_su;
		        				gestureSent=true;
		        				currentGesture=Character.toString(key);
		        				clear();
		        				logEvent("slowtime",slowTouch+"");
		            			}
		 
		        		}
					}
					// Resets the step accumulators so the next step is measured from here; pagedx
					// and pagedy keep growing until clear.
					dy=0;dx=0;
					}//if copymode
				}//if dysens
				else 
				{
					
					if (!copymodeOn){
					// Below the threshold the movement is added up, and tapping becomes allowed
					// again while the total raw distance from touch-down stays under ¾ of the
					// threshold or under 1% of the shorter screen side.
					dx+= distanceX;
					dy+= distanceY;
					float movetotal = Math.max(
							Math.abs(Math.max(downRawPoint.x, e2.getRawX())-Math.min(downRawPoint.x, e2.getRawX())),
							Math.abs(Math.max(downRawPoint.y, e2.getRawY())-Math.min(downRawPoint.y, e2.getRawY()))
							);
					int minScreen=Math.min(displayheight ,displaywidth );
					// minScreen / 100 is integer division, so a 1080-pixel side gives 10.
					float decent = (minScreen)/100;
					if(movetotal<charHeight*activity.readingsens*0.75f || movetotal<decent)gestureAllowed=true;
					}
				}
				// Total scroll since the last clear; this is compared with the page thresholds
				// above.
				pagedx+=distanceX;
				pagedy+=distanceY;
			}
			catch (Exception e){e.printStackTrace();}

    	return true;	
		}

    });
    public int minGestureDistance = 50;
    /**
     * Pending gesture: codes joined by commas, built by recognize and sent and emptied by clear;
     * other forms are "@" plus a grid index and "^n" or "vn".
     */
    protected String currentGesture="";
    private Paint skPaint;
    private Paint descPaint;
    private Paint ctrlPaint;
    private Paint gesturePaint;
	public float pagedx=0;
	public float pagedy=0;

	public float dy=0;
	public float dx=0;
	public float currentx=0;
	public float currenty=0;
	
    /**
     * Returning false leaves the long click unconsumed.
     */
    public boolean onLongClick(View view) {
        return false;
    }
    
    
    private void logEvent(String msgType, String s)
    {
    	// logging is disabled
    }
	
	/**
	 * Sets up four monospaced anti-aliased paints and the translucent green paint for the
	 * magnified cursor bar.
	 */
	public touchGestureView(Context context, AttributeSet attrs) {
		super(context, attrs);
	
  	magCursorPaint = new Paint();
  	magCursorPaint.setColor(Color.argb(128, 0, 255, 0));
		skPaint = new Paint();
		skPaint.setAntiAlias(true);
		skPaint.setTextSize(15);
		skPaint.setTypeface(Typeface.MONOSPACE);
		descPaint = new Paint();
		descPaint.setAntiAlias(true);
		descPaint.setTextSize(15);
		descPaint.setTypeface(Typeface.MONOSPACE);
		ctrlPaint = new Paint();
		ctrlPaint.setAntiAlias(true);
		ctrlPaint.setTextSize(15);
		ctrlPaint.setTypeface(Typeface.MONOSPACE);
		gesturePaint = new Paint();
		gesturePaint.setAntiAlias(true);
		gesturePaint.setTextSize(15);
		gesturePaint.setTypeface(Typeface.MONOSPACE);
    this.setOnLongClickListener(this);
   gestureDetector.setIsLongpressEnabled(false);
	}

	
	
	
	/**
	 * Copies each row into a new array, so later bit changes to the result leave the source alone;
	 * rows may differ in length.
	 */
	private static int[][] copyIntMatrix(int[][] source) {
		int n = source.length;
		int[][] result = new int[n][];
		for (int i = 0; i < n; i++) {
			int[] sourceRow = source[i];
			int[] row = new int[sourceRow.length];
			System.arraycopy(sourceRow, 0, row, 0, sourceRow.length);
			result[i] = row;
		}
		return result;
	}

	
	  /**
	   * Renders the pending gesture's label. It returns early until onSizeChanged has made the
	   * bitmap, and uses a text height of 16 when there is no terminal view.
	   */
	  private void refreshGestureBitmap() {
		  if (gestureBitmap == null)return; // if not determined the size.
	        final String gestureText = mOnGestureListener.getGestureText(currentGesture);
	  		TerminalView currentTerminalView = activity.getCurrentTerminalView();
	  		
	  		float mcharHeight=16;
	  		float mdecent=16;
	  	if (currentTerminalView != null)
		{
	  		if (!magnifierOn){ 
		  		mcharHeight = currentTerminalView.CHAR_HEIGHT;
	  			  mdecent=currentTerminalView.CHAR_POS_FIX;
	  		}
	  		else
	  		{
		  		mcharHeight = currentTerminalView.magcharHeight;
	  			  mdecent=currentTerminalView.magdecent;
	  		}
		}
  			gesturePaint.setTextSize(mcharHeight);
    		Rect bounds=new Rect();
    		gesturePaint.getTextBounds(gestureText, 0, gestureText.length(), bounds);
    		gestureBitmap.eraseColor(0);
    		gesturePaint.setColor(gestureBgColor);
    		// The background box is 10% wider than the text, so text 100 pixels wide gets a
    		// 110-pixel box.
    		gestureCanvas.drawRect(0, 0, bounds.right*1.1f,mcharHeight , gesturePaint);
    		gesturePaint.setColor(gestureTextColor);
    		gestureCanvas.drawText(gestureText, 0,mdecent, gesturePaint);
	        
	        dirtyRect.set(0, 0, gestureBitmap.getWidth(), gestureBitmap.getHeight());
	        invalidate(dirtyRect);
	    }
	  /**
	   * Turns a view pixel into [column, row], or returns null when there is no terminal view. For
	   * example, with a char width of 10, a char height of 20 and an offset of 5, the point (57,
	   * 45) gives newx 52 and the cell [5, 2].
	   */
	  private int[] cellAt(int x,int y){
		  if ( activity.getCurrentTerminalView()!=null)
		  {
			  TerminalView currentTerminalView =  activity.getCurrentTerminalView();
			  int rows = TerminalView.TERM_HEIGHT;
			  final float char_width = currentTerminalView.CHAR_WIDTH;
			  final float char_height = currentTerminalView.CHAR_HEIGHT;
			  int h = rows;
			  int screenwidth = currentTerminalView.SCREEN_WIDTH;
			  int chunk_height = (int) (h * char_height);
			  int offset = currentTerminalView.offsetW+currentTerminalView.offsetWs;
			  int newx=(x-offset);
			  if (newx<0)newx=0; 
			  if (offset>=0) if (newx > screenwidth) newx = screenwidth-1;
			  // y is kept inside the terminal's pixel height, so a lift below the text maps to the
			  // last row.
			  if (y > chunk_height) y = chunk_height-1;
			  
			  int[] cellCor=new int[]{(int)Math.floor(newx/(char_width)),(int)Math.floor(y/(char_height))};
			  return cellCor;
		  }
		  else return null;
	  }


	    /**
	     * Sends any pending gesture to the listener, then empties it and resets every drag
	     * accumulator. Callers build currentGesture first and call this to send it.
	     */
	    protected void clear()
	    {
	        	if (currentGesture.length()>0) {
	        		mOnGestureListener.onGestureEvent(currentGesture);
	        		logEvent("clear",currentGesture);
	        	}
	            currentGesture = "";
	            gestureBitmap.eraseColor(0);
	            dy=0;
	            dx=0;
	    	    pagedy=0;
	    	    pagedx=0;
	            invalidate();

	    }

	    /**
	     * Hides the ctrl label that drawCtrlText painted.
	     */
	    protected void clearCtrl()
	    {   	logEvent(logTag,"clearCtrl");
	    		showctrl=false;
	    		ctrlBitmap.eraseColor(0);
	            invalidate();

	    }

	    protected void cleardesc()
	    {
            descBitmap.eraseColor(0);
            invalidate();
	    }
	    protected void clearskaera()
	    {
	            skBitmap.eraseColor(0);
            invalidate();
	    }
	    /**
	     * Toggles copy mode. Turning it on first turns the magnifier off while copymodeOn is still
	     * false, so switchmagnifier does not call back into copymode; it then shows the label and
	     * takes the attribute snapshot. Turning it off puts the snapshot back and redraws the
	     * terminal.
	     */
	    public void copymode(){
	    	if (!copymodeOn) {
	    		if (magnifierOn) switchmagnifier();    
	    		drawTopText(activity.getResources().getString(R.string.copy),copyModeBgColor,copyModeTextColor);
	    		copymodeOn=true;
	    		if ( activity.getCurrentTerminalView()!=null)
	    			savedCharAttributes = copyIntMatrix(activity.getCurrentTerminalView().getVDUBuffer().charAttributes);
	    	}
	    	else {copymodeOn=false;
	    		selectedLineCount=0;
	    		desctime=1;
	    		if ( activity.getCurrentTerminalView()!=null)
	    		{TerminalView currentTerminalView =  activity.getCurrentTerminalView();
	    		currentTerminalView.getVDUBuffer().charAttributes=savedCharAttributes;
	    		currentTerminalView.fullRedraw();
	    		}
	    	}
	    }
	    
	    /**
	     * Euclidean distance rounded down; (0,0) and (3,4) give 5.
	     */
	    protected int distance(Point p1, Point p2) {
	        return (int)Math.pow(Math.pow((p1.x - p2.x),2) + Math.pow((p1.y - p2.y),2),0.5);
	    }
	    
	    /**
	     * Paints the ctrl label strip; onDraw places it one character height above the bottom
	     * edge.
	     */
	    public void drawCtrlText() {

	  		if(ctrlBitmap==null)return;
	    	logEvent(logTag,"drawCtrlText");
	        final String gestureText = activity.getString(R.string.TerminalView_ctrl);
	  		TerminalView currentTerminalView = activity.getCurrentTerminalView();
	  		float mcharHeight=16;
	  		float mdecent=16;
		  	if (currentTerminalView != null)
		  	{
	  		if (!magnifierOn){ 
		  		mcharHeight = (currentTerminalView.CHAR_HEIGHT);
		  		mdecent=currentTerminalView.CHAR_POS_FIX;
	  		}
	  		else{
		  		mcharHeight = (currentTerminalView.magcharHeight);
		  		mdecent=currentTerminalView.magdecent;
	  		
	  		}
		  	}
		  	ctrlPaint.setTextSize(mcharHeight);
    		Rect bounds=new Rect();
    		ctrlPaint.getTextBounds(gestureText, 0, gestureText.length(), bounds);
    		ctrlBitmap.eraseColor(0);
    		ctrlPaint.setColor(0xc0ffffff);
    		ctrlCanvas.drawRect(0, 0, bounds.right*1.1f,mcharHeight , ctrlPaint);
    		ctrlPaint.setColor(Color.BLACK);
    		ctrlCanvas.drawText(gestureText, 0,mdecent, ctrlPaint);
    		showctrl=true;
            invalidate();
	    }

	    /**
	     * Records when the description was shown and draws the listener's text for the gesture;
	     * null or empty gestures are ignored.
	     */
	    public void drawDescText(String gesture) {
	    	if (descBitmap==null)return;
	    	if (gesture==null)return;
	    	if (gesture.length()==0)return;
	    	desctime=System.currentTimeMillis();
	  		final String gestureText = mOnGestureListener.getGestureText(gesture);
	  		TerminalView currentTerminalView = activity.getCurrentTerminalView();
	  		float mcharWidth=12;
	  		float mcharHeight=16;
	  		float mdecent=16;
	  	if (currentTerminalView != null)
		{
	  		if (!magnifierOn){ 
		  		mcharWidth = currentTerminalView.CHAR_WIDTH;
		  		mcharHeight = currentTerminalView.CHAR_HEIGHT;
	  			  mdecent=currentTerminalView.CHAR_POS_FIX;
	  		}
	  		else
	  		{
		  		mcharWidth = currentTerminalView.magcharWidth;
		  		mcharHeight = currentTerminalView.magcharHeight;
	  			  mdecent=currentTerminalView.magdecent;
	  		}
		}
	  	logEvent(logTag,"ch "+mcharHeight+" "+mcharWidth+" "+mdecent );
	  		descPaint.setTextSize(mcharHeight);
    		Rect bounds=new Rect();
    		descPaint.getTextBounds(gestureText, 0, gestureText.length(), bounds);
	        descBitmap.eraseColor(0);
	        descPaint.setColor(descBgColor);
	        descCanvas.drawRect(0, 0, bounds.right*1.1f,mcharHeight , descPaint);
	        descPaint.setColor(descTextColor);
	        descCanvas.drawText(gestureText, 0,mdecent, descPaint);

	        dirtyRect.set(0, 0, descBitmap.getWidth(), descBitmap.getHeight());
	        invalidate(dirtyRect);
	    }

	    /**
	     * Draws the sk2 grid with the touched cell highlighted, and resets activity.sk2_c to 0.
	     */
	    public void drawSK2Area(int downx,int downy,int verticalLine,int HorizontalLine) {
	     if (skBitmap==null)return;
	    	skBitmap.eraseColor(0);

			drawsk2feedback(skCanvas,downx,downy,verticalLine,HorizontalLine);
	      dirtyRect.set(0, 0, skBitmap.getWidth(), skBitmap.getHeight());
          invalidate(dirtyRect);
          showsk=true;
          activity.sk2_c=0;
	    }
	    /**
	     * The index's tens digit picks the column band (1 left, 2 middle, 4 right) and its units
	     * digit the row band (1 top, 2 middle, 4 bottom), the same scheme onTouchEvent uses. For
	     * example, a width of 800 with sksize 0.25 gives maxx 200 and minx 600, so case 21 shades
	     * x 200..600 along the top; any other index leaves an empty rectangle.
	     */
	    public void drawSKArea(int skareaindex) {
	    	if (skBitmap==null)return;
	    	int x1=0;
	    	int x2=0;
	    	int y1=0;
	    	int y2=0;
	    	int maxx=(int) (displaywidth*activity.sksize);
	    	int maxy=(int) (displayheight*activity.sksize);
	    	
	    	int miny=(int) (displayheight-(displayheight*activity.sksize));
	    	int minx=(int) (displaywidth-(displaywidth*activity.sksize));
	    	switch (skareaindex)
	    	{
	    	case 11:
	    	x1=0;
	    	y1=0;
	    	x2=maxx;
	    	y2=maxy;
	    		break;

	    	case 12:
	    	x1=0;
	    	y1=maxy;
	    	x2=maxx;
	    	y2=miny;
	    		break;
	    	case 21:
	    	x1=maxx;
	    	y1=0;
	    	x2=minx;
	    	y2=maxy;
	    		break;

	    	case 22:
	    	x1=maxx;
	    	y1=maxy;
	    	x2=minx;
	    	y2=miny;
	    		break;

	    	case 24:
	    	x1=maxx;
	    	y1=miny;
	    	x2=minx;
	    	y2=displayheight;
	    		break;

	    	case 42:
	    	x1=minx;
	    	y1=maxy;
	    	x2=displaywidth;
	    	y2=miny;
	    		break;
	    	case 41:
	    	x1=minx;
	    	y1=0;
	    	x2=displaywidth;
	    	y2=maxy;
	    		break;


	    	case 14:
	    	x1=0;
	    	y1=miny;
	    	x2=maxx;
	    	y2=displayheight;
	    		break;

	    	case 44:
	    	x1=minx;
	    	y1=miny;
	    	x2=displaywidth;
	    	y2=displayheight;
	    		break;
	    	}
	    	

	    	
	    	skBitmap.eraseColor(0);
		    skPaint.setColor(skBgColor);
		    skCanvas.drawRect(x1, y1, x2,y2 , skPaint);
	    	
	    	
	      dirtyRect.set(0, 0, skBitmap.getWidth(), skBitmap.getHeight());
          invalidate(dirtyRect);
          showsk=true;
	    }
	    
	    /**
	     * Shows a label framed as "> label <" in the description strip; desctime is pushed far
	     * ahead of the current time.
	     */
	    public void drawTopText(String gesture,int inBgColor,int inTextColor) {
	    	if (descBitmap==null)return;
	    	desctime=System.currentTimeMillis()+999999;
	    	
	    	
	    	String gestureText ="> "+gesture+" <";
	  		TerminalView currentTerminalView = activity.getCurrentTerminalView();
	  		float mcharHeight=16;
	  		float mdecent=16;
	  	if (currentTerminalView != null)
		{
	  		if (!magnifierOn){ 
		  		mcharHeight = currentTerminalView.CHAR_HEIGHT;
	  			  mdecent=currentTerminalView.CHAR_POS_FIX;
	  		}
	  		else
	  		{
		  		mcharHeight = currentTerminalView.magcharHeight;
	  			  mdecent=currentTerminalView.magdecent;
	  		}
		}
	  		descPaint.setTextSize(mcharHeight);
    		Rect bounds=new Rect();
    		descPaint.getTextBounds(gestureText, 0, gestureText.length(), bounds);
	        descBitmap.eraseColor(0);
	        descPaint.setColor(inBgColor);
	        descCanvas.drawRect(0, 0, bounds.right*1.1f,mcharHeight , descPaint);
	        descPaint.setColor(inTextColor);
	        descCanvas.drawText(gestureText, 0,mdecent, descPaint);
	        dirtyRect.set(0, 0, descBitmap.getWidth(), descBitmap.getHeight());
		    invalidate(dirtyRect);
	    }
	    /**
	     * Rebuilds the highlight from a fresh copy of the snapshot each time, so a shrinking
	     * selection drops its old marks. Row mode ORs the value 4 into every column of rows
	     * minl..maxl; column mode marks startLine from minc up to maxc − 1, so a start column of 3
	     * and an end column of 7 mark columns 3..6.
	     */
	    public void drawcopyArea(){
	    	if ( activity.getCurrentTerminalView()!=null)
	    	{
	    		TerminalView currentTerminalView =  activity.getCurrentTerminalView();
	    		VDUBuffer disp = currentTerminalView.getVDUBuffer();
	    		
	    		disp.charAttributes=copyIntMatrix(savedCharAttributes);
	    		if (selectedLineCount>0){
		    		int minl=Math.min(startLine, endLine);
		    		int maxl=Math.max(startLine, endLine);
		    		logEvent(logTag,"minl "+minl+" maxl"+maxl);
		    		for (int i=minl;i<=maxl;i++)
					for (int r = 0; r < TerminalView.TERM_WIDTH; r++)
						disp.charAttributes[i][r] |= 4;
	    		}
	    		else if (selectedLineCount==0)
	    		{
		    		int minc=Math.min(startColumn, endColumn);
		    		int maxc=Math.max(startColumn, endColumn);
		    		for (int r = minc; r < maxc; r++)
						disp.charAttributes[startLine][r] |= 4;
	    			
	    		}
	    		currentTerminalView.fullRedraw();
	    	}
	    }

	/**
	 * Draws the configurable key grid inside a circle around the touch. The sk2_y fractions are
	 * scaled by the view's height and sk2_x by its width.
	 */
	protected void drawsk2feedback(Canvas gestureCanvas,int ix,int iy, int rows, int cols)
	{
	    if (activity.getCurrentTerminalView()==null)return;

		// Line width follows the shorter view side: 1 up to 400 pixels, 2 above that, 3 from 1024
		// pixels.
		int viewHeight=displayheight;
		int viewWidth=displaywidth;
		float strokewidth=1f;
		if (Math.min(viewHeight, viewWidth)<=400)strokewidth=1f; else strokewidth=2f;
		if (Math.min(viewHeight, viewWidth)>=1024)strokewidth=3f;

		// Clip radius is a quarter of the longer view side, centred on the touch point.
		int rx=Math.max(viewWidth/4, viewHeight/4);
		gestureCanvas.save();
        Path startingPath = new Path();
        startingPath.reset();
        gestureCanvas.clipPath(startingPath);
        startingPath.addCircle(ix, iy, rx, Path.Direction.CCW);
        // older platforms replace the clip; newer ones restore the saved state and clip again
        if (mainActivity.sdkint()<Build.VERSION_CODES.P)gestureCanvas.clipPath(startingPath,Region.Op.REPLACE);
        else {
        	try{if (gestureCanvas.getSaveCount() > 1) {
        	    gestureCanvas.restore(); 
        		}
        	}catch (Exception e) {  }
        		gestureCanvas.save();gestureCanvas.clipPath(startingPath);
        }
        
        
		Paint gPaint = new Paint(); gPaint.setColor(Color.WHITE);
		gPaint.setAlpha(127);
		gPaint.setStrokeWidth(strokewidth);

		Paint ldPaint = new Paint(); ldPaint.setColor(Color.WHITE);
		ldPaint.setTextSize(baseTextSize);
		ldPaint.setAlpha(127);

		Paint lsdPaint = new Paint(); lsdPaint.setColor(Color.WHITE);
		lsdPaint.setTextSize(baseTextSize);
		lsdPaint.setAlpha(127);
		lsdPaint.setColor(Color.YELLOW);

		int left,right,top,bottom,x,y;

		String key="";
		float labelAnchor=0.5f;		
		for (int c=0;c <=activity.sk2_allxline;c++)
		{
			for (int l=0;l <=activity.sk2_allyline;l++)
			{
				// horizontal separators are drawn once, while walking the first column
				if (c==0 && l!=activity.sk2_allyline) gestureCanvas.drawLine(0, (int)(activity.sk2_y[l]*viewHeight), viewWidth, (int)(activity.sk2_y[l]*viewHeight), gPaint);
				
				// Same index scheme as the "@" code built in onTouchEvent: column × 100 + row.
				int mapindex=c*100+l;
				key=activity.sk2_descMap.get(mapindex);
				if (key==null)key="";
				if (activity.IsSpecKeyCode (key)) key= activity.keycodedesc2.get(key);
				
				// Longer labels get smaller text and sit nearer the cell's top-left; labels over
				// six characters are cut to five plus "..", so "ABCDEFGH" becomes "ABCDE..".
				if (key.length()<1){
					ldPaint.setTextSize(baseTextSize*0.9f); 
					lsdPaint.setTextSize(baseTextSize); 
					labelAnchor=0.5f; 
					}
				else if (key.length()<=6){
					ldPaint.setTextSize(baseTextSize*0.6f); 
					lsdPaint.setTextSize(baseTextSize*0.7f); 
					labelAnchor=0.4f; 
					}
				else {
					  ldPaint.setTextSize(baseTextSize*0.5f); 
					  lsdPaint.setTextSize(baseTextSize*0.6f); 
					  labelAnchor=0.3f; 
					  key=key.substring(0, 5)+"..";
					  }

				// Cell bounds come from the previous and current fractions, and the first and last
				// cells stretch to the view edges.
				x=c-1;
				if (x<0) left=0;
				else left=(int)(activity.sk2_x[x]*viewWidth);
				   
				y=l-1;
				if (y<0)top=0;
				else top=(int)(activity.sk2_y[y]*viewHeight);
					
				x=c;
				if (x==activity.sk2_allxline)right=viewWidth;
				else right=(int)(activity.sk2_x[x]*viewWidth);
			
				y=l;
				if (y==activity.sk2_allyline)bottom=viewHeight;
				else bottom=(int)(activity.sk2_y[y]*viewHeight);
				
				 left =(int) (left + (right-left)* labelAnchor- baseTextSize/2);
				 top =(int)(top + (bottom-top)* labelAnchor+baseTextSize/2);
				// The cell matching the touched column and row is drawn in yellow, all others in
				// half-transparent white.
				if (rows!=c || cols!=l) gestureCanvas.drawText(key,left,top, ldPaint);
				else
				gestureCanvas.drawText(key,left,top, lsdPaint);
			}
			// Vertical separators are drawn after each column except the last.
			if (c!=activity.sk2_allxline) gestureCanvas.drawLine((int)(activity.sk2_x[c]*viewWidth), 0,(int)(activity.sk2_x[c]*viewWidth), viewHeight, gPaint);
		}
		// Pops the clip state saved above so later drawing on this canvas is not clipped.
		try{if (gestureCanvas.getSaveCount() > 1) {
			gestureCanvas.restore(); 
		
		}
	}catch (Exception e) {  }
	}
	

	public OnGestureListener getOnGestureListener() {
		return mOnGestureListener;
	}
	@Override
	protected void onDraw(Canvas canvas) {
		
		super.onDraw(canvas);
		// Nothing is drawn while the activity is finishing or when there is no terminal view.
		if (activity.isFinishing()) return;

		if (activity.getCurrentTerminalView()==null) return;
		float drawX = currentx;
		float drawY = currenty;
		final TerminalView currentVT = activity.getCurrentTerminalView();
		// The magnifier follows the cursor row, except when the cursor sits in the last cell,
		// where it follows the scroll position instead.
		if (currentVT.buffer.getCursorRow()==currentVT.TERM_HEIGHT-1 &&
				currentVT.buffer.getCursorColumn()==currentVT.TERM_WIDTH-1) drawY =currenty;
		else if (magnifierOn)
			drawY =currentVT.buffer.getCursorRow() * currentVT.MCHAR_HEIGHT;
		else
			drawY=currentVT.buffer.getCursorRow() * currentVT.CHAR_HEIGHT;
		if (magnifierOn)
		{


		    Rect source = new Rect();
		    source.set(0, 0, magnifierWidthPx, magnifierHeightPx);
		    
			  // The magnifier window is centred on the follow point and moved to stay inside
			  // 0..displaywidth and 0..bottomLimit; with a 1000×1600 view and a rate of 2 it is
			  // 500×800.
			  if (magnifierRect==null)magnifierRect= new RectF(drawX-magnifierWidth/2,drawY-magnifierHeight/2, 0, 0);
				else
					magnifierRect.set(drawX-magnifierWidth/2,drawY-magnifierHeight/2, 0, 0);
			    magnifierRect.right = magnifierRect.left + magnifierWidth;
			    magnifierRect.bottom = magnifierRect.top + magnifierHeight;
			    if(magnifierRect.left<0){ magnifierRect.left = 0; magnifierRect.right = magnifierRect.left + magnifierWidth; }
			    else if (magnifierRect.right> displaywidth){
			    	magnifierRect.left = magnifierRect.right = displaywidth;
			    	magnifierRect.left = magnifierRect.right - magnifierWidth;
			    }
			    if(magnifierRect.top<0){ magnifierRect.top = 0; magnifierRect.bottom = magnifierRect.top + magnifierHeight; }
			    else if (magnifierRect.bottom> bottomLimit){
			    	magnifierRect.bottom = bottomLimit;
			    	magnifierRect.top = magnifierRect.bottom - magnifierHeight;
			    	if (magnifierRect.top<0) magnifierRect.top = 0;
			    }
			    

			currentVT.renderMagnifier(canvas,source,magnifierRect);
		
		if (currentVT.buffer.isCursorVisible() && activity.mcursor_line)
		{
			
			// Draws a translucent bar over the cursor row when that row falls inside the magnified
			// window.
			if (!(currentVT.buffer.getCursorRow()== currentVT.TERM_HEIGHT-1 &&
				currentVT.buffer.getCursorColumn()==currentVT.TERM_WIDTH-1))
					
			{
			
				float fp = (float)(currentVT.buffer.getCursorRow()*1.0);
				float fo = (float)((magnifierRect.top)/currentVT.MCHAR_HEIGHT);
				float fi = (float)((magnifierRect.bottom)/currentVT.MCHAR_HEIGHT);
				if (fp>=fo && fp<=fi)
				{
					float ff = (float) Math.ceil((fp*currentVT.magcharHeight) - ((magnifierRect.top)*MAGNIFIER_rate));
					canvas.drawRect(0, ff, displaywidth, (float)Math.ceil(currentVT.magcharHeight + ff), magCursorPaint);
				}
				
			}
			
		}
			// Layers are stacked with the gesture strip first and the zone layer last, and the
			// ctrl strip is placed one character height above the bottom.
			canvas.drawBitmap(gestureBitmap, 0, 0, null);
			   canvas.drawBitmap(descBitmap, 0, 0, null);
			   canvas.drawBitmap(ctrlBitmap, 0,  displayheight-currentVT.magcharHeight, null);
			   canvas.drawBitmap(skBitmap, 0, 0, null);
		}
		else
		{

		   canvas.drawBitmap(gestureBitmap, 0, 0, null);
		   canvas.drawBitmap(descBitmap, 0, 0, null);
		   canvas.drawBitmap(ctrlBitmap, 0,  displayheight-currentVT.CHAR_HEIGHT, null);
		   canvas.drawBitmap(skBitmap, 0, 0, null);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec,
			int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		displaywidth=MeasureSpec.getSize(widthMeasureSpec);
		displayheight=MeasureSpec.getSize(heightMeasureSpec);
	}

	/**
	 * Rebuilds all four bitmaps for the new size. The text strips are as wide as the longer side
	 * and one magnified character tall (24 without a terminal view), and the sizes of text and
	 * edges come from the shorter side. For example, 1080 gives a baseTextSize of about 93.9 and
	 * an edgeSize of 21.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		try{
		logEvent("GestureView","onSizeChanged "+w+","+h);
		
		this.displaywidth=w;
		this.displayheight=h;
		// With a zero dimension no bitmap is made, and the draw helpers that check for null return
		// early.
		if (w==0 || h==0) return;
		setMagnifierParms(w, h, activity.mzoom);
		edgeHorizontal=(int) (displaywidth*0.02);
		edgeVertical=(int) (displayheight*0.02);
		if (edgeHorizontal<4)edgeHorizontal=4;
		if (edgeVertical<4)edgeVertical=4;
		 if (skBitmap!=null)
				{skBitmap.recycle();
				 }
		skBitmap= Bitmap.createBitmap( w, h, Bitmap.Config.ARGB_4444);
		skCanvas = new Canvas();
		skCanvas.setBitmap(skBitmap);
	  		TerminalView currentTerminalView = activity.getCurrentTerminalView();
	  		int mcharHeight=24;
		  	if (currentTerminalView != null)
			{
		  		bottomLimit = currentTerminalView.MH;
		  		int ih = (int) Math.ceil(currentTerminalView.magcharHeight);
		  		mcharHeight=(ih>0 ? ih : mcharHeight);}
			int mw=Math.max(w,h);
		 if (gestureBitmap!=null)
			{gestureBitmap.recycle();
			 }
		 gestureBitmap= Bitmap.createBitmap( mw, mcharHeight, Bitmap.Config.ARGB_4444);
		 gestureCanvas = new Canvas();
		 gestureCanvas.setBitmap(gestureBitmap);

///////////desc
		 if (descBitmap!=null)
		 {descBitmap.recycle();
		 }
		 descBitmap= Bitmap.createBitmap(mw, mcharHeight, Bitmap.Config.ARGB_4444);
		 descCanvas = new Canvas();
		 descCanvas.setBitmap(descBitmap);
		 
///////////ctrl
		 if (ctrlBitmap!=null)
		 {
			 ctrlBitmap.recycle();
		 }
		 ctrlBitmap= Bitmap.createBitmap(mw, mcharHeight, Bitmap.Config.ARGB_4444);
		 ctrlCanvas = new Canvas();
		 ctrlCanvas.setBitmap(ctrlBitmap);
		 logEvent(logTag," tGV "+displaywidth+","+displayheight);
		 showctrl=false;
		 float basefitsize=Math.min(w, h);
		 baseTextSize=basefitsize/11.5f;
		 edgeSize=(int) (basefitsize/50);
		if (edgeSize<4)edgeSize=4;
		}
		catch (Exception ee)
		{
		logEvent(logTag,"ERROR! onSizeChanged");
		ee.printStackTrace();
		// Any failure while sizing closes the activity.
		activity.close(ee, 4);
		}
		catch (OutOfMemoryError ee){activity.close(ee);}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Point point = new Point((int)event.getX(),(int)event.getY());
		Point rawPoint = new Point((int)event.getRawX(),(int)event.getRawY());
		if (event.getAction() == MotionEvent.ACTION_DOWN) {// 点击屏幕时刻
			
			// When input is open, a touch only toggles it and is not passed on.
			if (activity.inputON){activity.toggleinput();return false;}
			
			downRawPoint=rawPoint;
			downPoint = point;
			
			// A touch-down inside edgeSize of any border is marked as an edge touch.
			if (downPoint.x< edgeSize || downPoint.y< edgeSize
					||
					(downPoint.x > displaywidth-edgeSize) || (downPoint.y > displayheight-edgeSize)
					)
			edgeTouch=true;
			else
			edgeTouch=false;
			
			// Resets the per-touch state; the flags from the last touch must not carry over.
			fingerOnScreen=true;
			upAllowed=true;
			downAllowed=true;
			slowTouch=false;
			longPressFired=false;
			gestureSent=false;
				if (activity.rowjump && !copymodeOn)
				{
					
					if (longPressHandler!=null)
						longPressHandler.removeCallbacks(longPressRunnable);
					longPressHandler=new Handler();
					// a long press jumps the cursor to the touched row
					longPressRunnable=new Runnable() {
						public void run() {
							longPressFired = true;
							// After 1000 ms the touched row is compared with the cursor row.
							// Without magnification, a char height of 20 and y = 105 give row 5;
							// with the cursor on row 8 the result is 3 and the gesture becomes
							// "^3". Magnified y is first mapped back through the zoom window, and
							// row 0 sends only what was already pending.
							int ofy=downPoint.y;
					  		TerminalView currentTerminalView = activity.getCurrentTerminalView();
					  		if (currentTerminalView==null)return;
						if (currentTerminalView.buffer.getCursorRow()==currentTerminalView.TERM_HEIGHT-1 &&
								currentTerminalView.buffer.getCursorColumn()==currentTerminalView.TERM_WIDTH-1) return;
						if (magnifierOn){
							float mag_charHeight =currentTerminalView.MCHAR_HEIGHT;
	                	final float mag_p = MAGNIFIER_rate;
                	float srctop=currentTerminalView.buffer.getCursorRow()*mag_charHeight-(magnifierHeight/2);
                	float srcbot=srctop+magnifierHeight;
                	if (srctop<0) srctop = 0;
                	else if (srcbot>bottomLimit) {
                		srctop =(bottomLimit-magnifierHeight);
                		if (srctop<0) srctop = 0;
                	}
                	
                        ofy=(int)( ((srctop+ofy/mag_p))  /mag_charHeight);
						}
						else ofy = (int)Math.floor((ofy)/(currentTerminalView.CHAR_HEIGHT));
						 ofy = currentTerminalView.buffer.getCursorRow()-ofy ;
						int row=ofy;
                    	if ((row)>0)
                    	{
                        		currentGesture = Character.toString(GESTURE_UPS) + Math.abs(row);
                    	}                        
                        else if ((row)<0)
                        {       
                        		currentGesture = Character.toString(GESTURE_DOWNS) + Math.abs(row);
                        }
                		clear();
					}
				};
				longPressHandler.postDelayed(longPressRunnable, 1000);	 
				}
			
			
			// A copy-mode touch starts a selection of zero length at the touched cell.
			if (copymodeOn)
			{
				drawTopText(activity.getResources().getString(R.string.copy),copyModeBgColor,copyModeTextColor);
				
					startLine=cellAt(downPoint.x,downPoint.y)[1];
					startColumn=cellAt(downPoint.x,downPoint.y)[0];
					endLine=cellAt(downPoint.x,downPoint.y)[1];
					endColumn=cellAt(downPoint.x,downPoint.y)[0];
					selectedLineCount=Math.round(Math.abs(startLine-endLine));
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL) {// 放開屏幕時刻
			
			// Lifting or cancelling stops the pending row jump and clears all drag totals.
			if (longPressHandler!=null)
				longPressHandler.removeCallbacks(longPressRunnable);
			dy=0;
			dx=0;
    	    pagedy=0;
    	    pagedx=0;
			fingerOnScreen=false;
			lastUpPoint = point;
			// A tap is a touch that never became a drag and did not fire the row jump. In sk2 mode
			// each index counts the grid lines passed, so with sk2_x {0.3, 0.6}, sk2_allxline 2
			// and a tap at 50% width, x is 1 and the gesture reads "@1" followed by the row index.
			if (gestureAllowed && !copymodeOn && !longPressFired)
				{
            	if (activity.enable_sk2)
				{
				int x=0;
				int y=0;
				while (x<activity.sk2_allxline && point.x>displaywidth*activity.sk2_x[x])x++;
				while (y<activity.sk2_allyline && point.y>displayheight*activity.sk2_y[y])y++;
				
	    		logEvent(logTag,"sk2 "+x+","+y);
            	currentGesture= "@"+(x*100+y);
            	if (activity.enable_sk2_feedback)
            	drawSK2Area(point.x,point.y,x,y);
				}
				else{ 
	    		// Nine-zone tap: with sksize 0.3, a tap at 10% width and 80% height gives 10 + 4 =
	    		// 14, which is sckey_lb.
	    		int keyindex=0;

	    		if (event.getX()/displaywidth <=activity.sksize) keyindex=10;
	    		else if (event.getX()/displaywidth >=1-activity.sksize) keyindex=40;
	    		else keyindex=20;
	    		if (event.getY()/displayheight >=1-activity.sksize) keyindex+=4;
	    		else if (event.getY()/displayheight <=activity.sksize) keyindex+=1;
	    		else keyindex+=2;
	    		
	    		final char key;
	    	    switch (keyindex) {
                case 11 : key = activity.sckey_lt;        break;
                case 14 : key = activity.sckey_lb;        break;
                case 41 : key = activity.sckey_rt;        break;
                case 44 : key = activity.sckey_rb;        break;
                case 21 : key = activity.sckey_mt;        break;
                case 24 : key = activity.sckey_mb;        break;
                case 12 : key = activity.sckey_lm;        break;
                case 42 : key = activity.sckey_rm;        break;
                case 22 : key = activity.sckey_mm;        break;
	    		default: key = '?';
	    	    }
            	if (activity.prefshowsk)drawSKArea(keyindex);
                recognize(key);
				}
			}
			else{
			// Edge keys fire only for edge touches that turned into drags, and are checked in the
			// order top, left, bottom, right.
			if (edgeTouch && !gestureAllowed && !copymodeOn && !longPressFired && !magnifierOn &&
					activity.enable_edge_key){
				logEvent(logTag,"<<<<<<edge action>>>>>>>");
				
				if (downPoint.y<edgeVertical)//top
					recognize(activity.sckey_et);
				else if (downPoint.x<edgeHorizontal)//left
					recognize(activity.sckey_el);
				else if (downPoint.y>displayheight-edgeVertical)//bottom
					recognize(activity.sckey_eb);
				else if (downPoint.x>displaywidth-edgeHorizontal)//right
					recognize(activity.sckey_er);
			}
			
			}
			
			
			// Builds the copied text from the untouched snapshot: row mode adds each decoded row
			// followed by a newline, column mode adds a single decoded range. The text is then
			// handed to activity.cm, and copymode() turns copy mode off and restores the display.
			if (copymodeOn && activity.getCurrentTerminalView()!=null)
			{
				TerminalView currentTerminalView =  activity.getCurrentTerminalView();

					VDUBuffer disp = currentTerminalView.getVDUBuffer();
	    		
	    		disp.charAttributes=copyIntMatrix(savedCharAttributes);
	    		String selected="";
	    		if (selectedLineCount>0){
		    		int minl=Math.min(startLine, endLine);
		    		int maxl=Math.max(startLine, endLine);
		    		logEvent(logTag,"minl "+minl+" maxl"+maxl);
		    		for (int i=minl;i<=maxl;i++)
		    		{String line="";
		    		for (int c = 0; c < TerminalView.TERM_WIDTH; c++)
		    			line +=disp.getChar(c,i);
		
		
					String encode = "Big5";
					Host host = currentTerminalView.host;
					if (host != null)
					 encode=host.getEncoding();
		    	line= ChineseUtils.decode(line.toCharArray(), encode, activity.getResources())+"\n";
		    	selected +=line;
		    		}
	    		}
	    		else if (selectedLineCount==0)
	    		{
		    		int minc=Math.min(startColumn, endColumn);
		    		int maxc=Math.max(startColumn, endColumn);
		    		String line="";
		    		for (int r = minc; r < maxc; r++)
		    			line +=disp.getChar(r,startLine);
		    		
		
					String encode = "Big5";
					Host host = currentTerminalView.host;
					if (host != null)
					 encode=host.getEncoding();
		    	line= ChineseUtils.decode(line.toCharArray(), encode, activity.getResources())+"\n";
		    	selected +=line;
		    	
	    		}
	    		logEvent("clip",selected);
	    		activity.cm.setText(selected);

				copymode();
			}//if	copymode
			
			
			// Sends the key recognised on lift and gets ready for the next touch.
			clear();
			gestureAllowed = true;
			logEvent(logTag, point.x + "," + point.y + " => " + java.util.Arrays.toString(cellAt(point.x, point.y)));
			activity.setImmersiveModeEnabled(activity.enable_Immersive);
		}
		// Checked on every event, before the detector runs, so onScroll already knows when a drag
		// has become slow.
		if (event.getEventTime() - event.getDownTime() > activity.slowdowntime) {//如果放開时刻與點下時刻的時間超过設定值
			slowTouch=true;
    		}
		super.onTouchEvent(event);
		
		// The detector runs after this method's own handling, so onScroll sees the updated down
		// point and flags.
		gestureDetector.onTouchEvent(event);
		return true;
	}

	// call this method to add a gesture to the current cache
	
	public void recognize(char gesture) {

			if(currentGesture.length()>0)
			{
		        if (currentGesture.charAt(currentGesture.length()-1)!=gesture )
		        	{currentGesture+=","+ gesture;
		        	refreshGestureBitmap();
		        	}
			}		 
			else
				{
					currentGesture+= gesture;
					refreshGestureBitmap();
				}

	}

	/**
	 * zoomParm is in tenths: 15 gives 1.5, 5 is raised to 1.1, and 80 is lowered to 6. The window
	 * size comes from displaywidth and displayheight divided by the rate.
	 */
	public void setMagnifierParms(int originw, int originh, int zoomParm)
	{
		float rate = zoomParm/10f;
		if (rate<1.1f) rate=1.1f;
		if (rate>6) rate=6;
		

		MAGNIFIER_rate=rate;
		magnifierWidthPx = displaywidth;
		magnifierHeightPx =displayheight;
		magnifierWidth = magnifierWidthPx/rate;
		magnifierHeight = magnifierHeightPx/rate;
		logEvent(logTag,"setMagnifierParms "+magnifierWidthPx+","+magnifierHeightPx+" x "+rate);
		
	}
    public void setOnGestureListener(OnGestureListener gestureListener) {
    	mOnGestureListener = gestureListener;
    }
	
public void setmainActivity(mainActivity activity) {
	this.activity = activity ;
}


/**
 * Returns false without a terminal view or before the bitmaps exist. Turning the magnifier off
 * also leaves copy mode; turning it on happens only when no gesture is pending, yet true is still
 * returned when it stays off.
 */
public boolean switchmagnifier() {
  	if ((activity.getCurrentTerminalView()==null)) return false;
	if ((gestureBitmap==null)) return false;
	
	currentx =currenty= 0;
	
	if (magnifierOn) {
			magnifierOn=false;
			if (copymodeOn)copymode();
		if ( activity.getCurrentTerminalView()!=null) activity.getCurrentTerminalView().fullRedraw();
		clearCtrl();
		return true;
	}
  		if (currentGesture.length()==0){
    			gestureBitmap.eraseColor(0);
    			descBitmap.eraseColor(0);
    			skBitmap.eraseColor(0);
  			if (copymodeOn)copymode();
  			magnifierOn=true;
  			logEvent(logTag,"magnifier on x"+MAGNIFIER_rate);	
  		}
	    if ( activity.getCurrentTerminalView()!=null)activity.getCurrentTerminalView().fullRedraw();
		clearCtrl();
		return true;
}

 /**
  * Reused from frame to frame by onDraw, and read when placing the magnified cursor bar.
  */
 private RectF magnifierRect;
 private Paint magCursorPaint;
}

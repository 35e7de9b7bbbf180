/*
 * Shows one item as a picture or looping video with a caption, and opens the item's text as a URI
 * in another app when the caption is single-tapped or the layout is double-tapped. loadimage fills
 * child views found by fixed ids, and both gesture detectors call openExternal, which prefers a
 * cached local copy unless a web open is forced. startAnim and stopAnim resume and pause playback
 * through the shared resumePosition. setText must run before any tap.
 */
package com.alvonor.touchPTT;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

public class PicViewLL extends LinearLayout { 
	/**
	 * Video position in ms saved by stopAnim; 0 makes startAnim start the video directly instead
	 * of seeking.
	 */
	private int resumePosition = 0;
	private boolean paused = false;
	private boolean forceWebOpen = false;
	/**
	 * Serves both as the URI to open and as the key for every cache lookup.
	 */
	private String text;
	private String desc;
	private Spannable pttText;
	private Context context;
	TextView textView;
	
	private GestureDetector doubleTapDetector;
    private GestureDetector singleTapDetector;
    
	public PicViewLL(Context context) {
       super(context);
       this.context=context;
       
       doubleTapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

         public boolean onDoubleTap(MotionEvent e) {
             openExternal(text);
             return(true);
         }
         
       });

       // Bound to the caption's touches in loadimage; onSingleTapConfirmed fires only once a
       // double tap is ruled out.
       singleTapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

           public boolean onSingleTapConfirmed(MotionEvent e) {
               openExternal(text);
               if (textView!=null) {
            	   textView.setTextColor(Color.rgb(164, 42, 42));   
               }
               return(true);
           }
            
       });
	}
	
	/**
	 * Builds the URI in three steps: decide forceWebOpen, strip the marker, then swap in a cached
	 * copy unless forced; later steps read the flag the earlier ones set.
	 */
	private void openExternal(String text) {
		Uri textUri = Uri.parse(text);
		    		
		if (CacheDBContentProvider.ist2urlcache(context, text)) {
			String url = CacheDBContentProvider.getcachet2url(context, text);
			// A web open is forced when either marker appears or the cached URL contains any
			// listed host fragment; one fragment counts only when a second fragment is also
			// present.
			if (text.contains("#OpenAdInWebUrL")||url.contains("#OpenInWebUrL")||url.contains("instagram.com/")||url.contains("fbcdn.net/")||(url.contains("akamaihd.net/")&&url.contains("fbcdn"))||url.contains("facebook.com/")||url.contains("on.fb.me/")||url.contains("flic.kr/")||url.contains("flickr.com/")||url.contains("youtube.com/")||url.contains("youtu.be/")||url.contains("twitch.tv/")||url.contains("ptt-app.example/")||url.contains("ytimg.com/")) { 
				forceWebOpen=true;
			}
		}

	    if (text.contains("#OpenAdInWebUrL")) { 
	    	// The fallback intent below still parses the unstripped text.
	    	textUri = Uri.parse(text.replace("#OpenAdInWebUrL",""));		    		       
	    }       
   	    // A cache lifetime of exactly 1 forces the web URI; a missing or non-numeric value is
   	    // ignored and leaves the flag as it was.
   	    try {SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);long cachelife = Long.parseLong(prefs.getString("settings_cachelifetime", "86400000")); if (cachelife==1){forceWebOpen=true;} } catch (Exception ex) {}
   	    					
	    // The second cache is consulted only when the first has no entry.
	    if (CacheDBContentProvider.ispictcache(context, text)) { 	
	    	if (!forceWebOpen) {	    		
		    	textUri = Uri.parse(CacheDBContentProvider.getcachepicturl(context, text));
	    	}
    	} else {
    		if (CacheDBContentProvider.ispiccache(context, text)) { 
    			if (!forceWebOpen) {
    				textUri = Uri.parse(CacheDBContentProvider.getcachepicurl(context, text));
    			}
    		}
    	}
	    
		Intent intent = new Intent(Intent.ACTION_VIEW, textUri);
		if (!textUri.toString().toLowerCase().startsWith("http")) {
			intent.setDataAndType(textUri, "image/*");
		}
		Intent alternateintent = new Intent(Intent.ACTION_VIEW, Uri.parse(text));
		
		// If no app handles the resolved URI, the raw text is tried; if that fails too, the tap
		// does nothing.
		try {
			context.startActivity(intent);
	    } catch (ActivityNotFoundException e) {
	        try {				
				context.startActivity(alternateintent);
			} catch (ActivityNotFoundException e1) {				
			}	        
	       
	    }
	}
	
	public String getDesc() {
		return desc;
	}

	public String getText() {
		return text;
	}

	
	/**
	 * A null purl only colours the caption blue; mp4 shows the video view and hides the picture,
	 * and other types load purl into the picture. Exceptions, such as a missing child view, are
	 * printed and swallowed.
	 */
	public void loadimage(String purl,final String videotype) {
		try {					
			final TextView textView=(TextView) findViewById(555666);
			this.textView=textView;
			if (purl==null) {
				textView.setTextColor(Color.BLUE);
				
			} else {			
				if ("mp4".equals(videotype)) {
					final VideoView videoView=(VideoView) findViewById(777666);
					
					videoView.setVisibility(View.VISIBLE);
					videoView.setVideoPath(purl);
					
					videoView.setOnPreparedListener( new MediaPlayer.OnPreparedListener() {
					    @Override
					    public void onPrepared(MediaPlayer vidplayer) {
					        vidplayer.setLooping(true);
					       
					        // Playback itself starts in startAnim; this listener restarts the
					        // video after the seek used to resume.
					        MediaPlayer.OnSeekCompleteListener onseeklistener=new MediaPlayer.OnSeekCompleteListener() {
									@Override
									public void onSeekComplete(MediaPlayer mp) {
										videoView.start();
									}					        	
					        };
					        
					        vidplayer.setOnSeekCompleteListener(onseeklistener );
					    
					    }
					});
					
					PicView2 picview=(PicView2) findViewById(666666);
					picview.setVisibility(View.GONE);
				} else {
					PicView2 picview=(PicView2) findViewById(666666);
					picview.setImageURI(purl);
				}			
			}
			
			textView.setOnTouchListener(new View.OnTouchListener() {
	            public boolean onTouch(View v, MotionEvent event) {
	            	singleTapDetector.onTouchEvent(event);
	                return true;
	            }
	        });				
			
			
			final MTextView mTextView = (MTextView) findViewById(444666);
			// Text size scales from its current value, e.g. 20px becomes 16px.
			if ((pttText!= null)&&(purl!=null)) {
				mTextView.setVisibility(View.VISIBLE);
				mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextView.getTextSize() * 0.8F);
				mTextView.setMText(pttText);
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
	
	}
	
	/**
	 * Returning true claims the gesture from ACTION_DOWN so the detector receives the rest of a
	 * double tap.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
	    doubleTapDetector.onTouchEvent(event);
	    return(true);
	}
	
	
	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setpttText(Spannable text) {
		this.pttText = text;
	}
	
	/**
	 * Starts the picture's animatable if it has one, and plays a stopped video from the start or,
	 * when resumePosition is set, by seeking so that onSeekComplete restarts it.
	 */
	public void startAnim() {
		PicView2 picview=(PicView2) findViewById(666666);
		if (picview!=null) {
			if (picview.getController()!=null)	{ 
				Animatable animatable=picview.getController().getAnimatable();
				if (animatable!=null) { 
					animatable.start();
				} 
			}
		}
		
		VideoView videoView=(VideoView) findViewById(777666);
		if (videoView!=null) {
		    if (!videoView.isPlaying()) {
			  if (resumePosition==0) {
			    paused=false;
		        videoView.start();
		        
	          } else {
 		        paused=false;
		        videoView.seekTo(resumePosition);
	          }
		    }	    	  
		}
	}
	
	/**
	 * Pauses a playing video and records its position, e.g. 3500 ms, which the next startAnim
	 * seeks to.
	 */
	public void stopAnim() {
		PicView2 picview=(PicView2) findViewById(666666);
		if (picview!=null) {
			if (picview.getController()!=null)	{ 
				Animatable animatable=picview.getController().getAnimatable();
				if (animatable!=null) {
					animatable.stop();
				}
			}
		} 
		
		
		VideoView videoView=(VideoView) findViewById(777666);
		if (videoView!=null) {
		    if (videoView.isPlaying()) {
		    	videoView.pause();
		    	paused=true;
		    	resumePosition=videoView.getCurrentPosition();
		    } 	    	  
		}
	}

}

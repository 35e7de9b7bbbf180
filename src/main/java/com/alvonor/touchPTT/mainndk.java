/*
 * Loads the native library getac on first use of the class and declares three native methods
 * implemented in it.
 */
package com.alvonor.touchPTT;

import android.content.Context;

public class mainndk {
	
	static {
		System.loadLibrary("getac");
	}
	
	public native String jnitemp(Context ctx);
	public native String jni1(Context ctx, String text);
	public native String jni2(Context ctx, String text); 

}

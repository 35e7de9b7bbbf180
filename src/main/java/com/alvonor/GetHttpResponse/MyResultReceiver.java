/*
 * Passes each result delivered to this ResultReceiver on to one settable callback, drops results
 * while no callback is set, and prints any exception the callback throws.
 */
package com.alvonor.GetHttpResponse;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public class MyResultReceiver extends ResultReceiver {
	private Receiver receiver;
	
	public MyResultReceiver(Handler handler) {
		super(handler);
		}
	

	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		// The callback is set after construction, so a result that arrives before setReceiver is
		// called is lost.
		if (receiver != null) {
		        try {
		                receiver.onReceiveResult(resultCode, resultData);
		        	} catch (Exception e) {
		        		e.printStackTrace();
		    			}
			}
		}

		public void setReceiver(Receiver receiver) {
			this.receiver = receiver;
		}

	public interface Receiver {
		public void onReceiveResult(int resultCode, Bundle resultData)
				throws Exception;
		}

	}

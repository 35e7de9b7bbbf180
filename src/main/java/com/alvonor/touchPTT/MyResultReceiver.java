/*
 * Forwards each result delivered to this Android ResultReceiver to a callback installed later
 * through setReceiver, running on the Handler given to the constructor.
 */
package com.alvonor.touchPTT;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public class MyResultReceiver extends ResultReceiver {
    private Receiver receiver;

    public MyResultReceiver(Handler handler) {
        super(handler);
    }

    public void setReceiver(Receiver receiver) {
        this.receiver = receiver;
    }

    public interface Receiver {
        public void onReceiveResult(int resultCode, Bundle resultData);
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // With no callback installed the result is simply discarded, not queued for a later
        // receiver.
        if (receiver != null) {
            receiver.onReceiveResult(resultCode, resultData);
        }
    }

}

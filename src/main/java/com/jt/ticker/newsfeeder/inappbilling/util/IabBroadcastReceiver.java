package com.jt.ticker.newsfeeder.inappbilling.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver that forwards every received in-app billing broadcast
 * to its listener, if one is set.
 */
public class IabBroadcastReceiver extends BroadcastReceiver {
    /**
     * A listener to be notified when IAB broadcasts states.
     */
    public interface IabBroadcastListener {
        void receivedBroadcast();
    }

    private IabBroadcastListener listener;

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null listener makes each broadcast a no-op. The context and intent are never
        // inspected, so every broadcast this receiver gets is treated alike.
        if (listener != null) listener.receivedBroadcast();
    }
}

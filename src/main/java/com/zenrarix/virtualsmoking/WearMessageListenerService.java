/*
 * Listens for wearable messages on the "/smoke_cig" path and decodes the payload as a command
 * number. When MainActivity has a live instance, the command runs on that activity's UI thread: 0
 * stops smoking, 1 starts it, and other values do nothing. Messages on other paths go to the base
 * class.
 */
package com.zenrarix.virtualsmoking;

import android.app.Activity;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

public class WearMessageListenerService extends WearableListenerService {
    @Override
    public void onMessageReceived(MessageEvent pEvent) {
        if (pEvent.getPath().equalsIgnoreCase("/smoke_cig")) {
            final int command = bytesToInt(pEvent.getData());
            DebugLog.log("got wearable msg=" + command);
            Activity mainActivity = MainActivity.instance;
            if (mainActivity != null) {
                mainActivity.runOnUiThread(new Runnable() {

                    public void run() {
                        switch (command) {
                            case 0: {
                                MainActivity.instance.stopSmoking();
                                break;
                            }
                            case 1: {
                                MainActivity.instance.startSmoking();
                                break;
                            }
                        }
                    }
                });
            }
        } else {
            super.onMessageReceived(pEvent);
        }
    }

    /**
     * Reads the first four bytes as a big-endian int; for example, {0, 0, 0, 1} gives 1. The array
     * needs at least four bytes.
     */
    public static int bytesToInt(byte[] bytes) {
        int ret = 0;
        ret += (bytes[3] & 0xFF) << 0;
        ret += (bytes[2] & 0xFF) << 8;
        ret += (bytes[1] & 0xFF) << 16;
        ret += (bytes[0] & 0xFF) << 24;
        return ret;
    }
}

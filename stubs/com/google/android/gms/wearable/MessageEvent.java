package com.google.android.gms.wearable;

/**
 * Stand-in for the wearable data layer's message: a path and its payload.
 */
public interface MessageEvent {
    String getPath();

    byte[] getData();
}

package com.zenrarix.virtualsmoking;

/**
 * Every log call is a no-op, but callers still build the strings they pass.
 */
public class DebugLog {

    public static final void log(String str) {
        // Logging is disabled.
    }
}

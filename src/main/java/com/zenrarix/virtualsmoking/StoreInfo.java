/*
 * Returns the fixed store name that MenuActivity puts into the rating prompt.
 */
package com.zenrarix.virtualsmoking;

public class StoreInfo {

    public static final String getStoreName() {
        return "Google Play";
    }
}

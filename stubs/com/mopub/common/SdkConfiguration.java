package com.mopub.common;

/**
 * Stand-in for the ad SDK's configuration; the stand-in SDK needs nothing from it.
 */
public class SdkConfiguration {

    public static class Builder {
        public Builder(String adUnitId) {
        }

        public SdkConfiguration build() {
            return new SdkConfiguration();
        }
    }
}

package com.zenrarix.virtualsmoking.houseads;

/**
 * The house ads of the maker's other apps, shown in the loading screen's backup ad.
 */
public class HouseAds_InterstitialActivity {
    /**
     * For each entry of loading_backupad_packages, the close button's {x, y} as fractions of the
     * shown image.
     */
    public static final float[][] closeButtonPositions = {
            {0.92f, 0.06f},
            {0.92f, 0.06f},
            {0.92f, 0.06f}
    };
}

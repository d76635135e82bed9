package com.zenrarix.virtualsmoking;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

/**
 * Live wallpaper that draws one background bitmap scaled to the surface.
 */
public class CigaretteWallpaperService extends WallpaperService {
        /**
         * Decode a Bitmap resource with a proper sample size.
         * @param res Resources from which the resource is loaded.
         * @param resId Id to the resource to be loaded.
         * @param reqWidth Desired bitmap width after sampling.
         * @param reqHeight Desired bitmap height after sampling.
         * @return Sampled bitmap.
         */
        private static Bitmap decodeSampledBitmap(Resources res, int resId, int reqWidth, int reqHeight) {
                // Get the original image's dimensions.
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A bounds-only decode yields the image size without allocating pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeResource(res, resId, options);

                options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

                // Decode bitmap with inSampleSize set.
                options.inJustDecodeBounds = false;
                return BitmapFactory.decodeResource(res, resId, options);
        }

        /**
         * Create a scaled bitmap.
         * @param res Resources from which the resource is loaded.
         * @param resId Id to the resource to be loaded.
         * @param reqWidth Desired bitmap width after sampling and scaling.
         * @param reqHeight Desired bitmap height after sampling and scaling.
         * @return Scaled bitmap.
         */
        public static Bitmap decodeScaledBitmap(Resources res, int resId, int reqWidth, int reqHeight) {
                Bitmap  sampled = decodeSampledBitmap(res, resId, reqWidth, reqHeight);
                // Stretches to exactly the requested size, without keeping the aspect ratio.
                return Bitmap.createScaledBitmap(sampled, reqWidth, reqHeight, true);
        }

        @Override
        public Engine onCreateEngine() {
                return new WallpaperEngine();
        }

        /**
         * Calculate a proper sample size to decode a Bitmap.
         * @param options Bitmap ops.
         * @param reqWidth Desired bitmap width after sampling.
         * @param reqHeight Desired bitmap height after sampling.
         * @return Sample size.
         */
        private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
                // Raw height and width of image
                int height = options.outHeight;
                int width = options.outWidth;
                int inSampleSize = 1;

                // The divisor uses the shorter side. For example, 2000x1000 into 500x400 gives
                // round(1000/400 = 2.5) = 3. The bitmap is never sampled when it already fits.
                if (height > reqHeight || width > reqWidth) {
                        if (width > height) {
                                inSampleSize = Math.round((float) height / (float) reqHeight);
                        } else {
                                inSampleSize = Math.round((float) width / (float) reqWidth);
                        }
                }

                return inSampleSize;
        }

        private class WallpaperEngine extends WallpaperService.Engine {

                private Object          lock = new Object();
                private int             surfaceWidth;
                private int             surfaceHeight;
                private int             backgroundResId;
                private Bitmap          background;

                public WallpaperEngine() {
                }

                /**
                 * The lock only guards the background reference. The canvas is posted only when
                 * locking it succeeded.
                 */
                private void drawFrame() {
                        final SurfaceHolder holder = getSurfaceHolder();
                        Canvas c = null;
                        try {
                                c = holder.lockCanvas();
                                synchronized (lock) {
                                        if (c != null && background != null) {  // Background may not be loaded yet
                                                c.drawBitmap(background, 0.0f, 0.0f, null);
                                        }
                                }
                        } finally {
                                if (c != null) {
                                        holder.unlockCanvasAndPost(c);
                                }
                        }
                }

                @Override
                public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                        surfaceWidth = width;
                        surfaceHeight = height;

                        // Loads when there is no bitmap yet or the surface size changed, e.g. on
                        // rotation; loading also draws the new frame.
                        if (background == null || background.getWidth() != width || background.getHeight() != height) {
                                loadBackground(backgroundResId);
                        }
                        super.onSurfaceChanged(holder, format, width, height);
                }

                @Override
                public void onSurfaceDestroyed(SurfaceHolder holder) {
                        super.onSurfaceDestroyed(holder);

                        // Dropping the bitmap makes the next onSurfaceChanged reload it at the new
                        // size.
                        background = null;
                        System.gc();
                }

                @Override
                public void onVisibilityChanged(boolean visible) {
                        // check if Engine is visible on screen
                        if (visible) {
                                // Draws only when becoming visible; no continuous redraw.
                                drawFrame();
                        }
                }

                /**
                 * Load background for wallpaper.
                 * @param resId Background resource id.
                 */
                private void loadBackground(int resId) {
                        synchronized (lock) {
                                background = decodeScaledBitmap(getResources(), R.drawable.mainview_bg, surfaceWidth, surfaceHeight);
                        }

                        // Draw recently loaded background
                        drawFrame();
                }
        }
}

/*
 * Fills the whole view with a radial gradient from startColor at a center point to endColor at a
 * radius, both given as fractions of the view size by XML attributes. onMeasure builds the shader
 * when the measured size changes, and onDraw only paints a rectangle with it.
 */
package com.zenrarix.virtualsmoking;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public class GradientView extends View {
        private int             startColor;
        private int             endColor;
        /**
         * Minimum-value sentinels force the first positive measurement to build the shader.
         */
        int     lastWidth = Integer.MIN_VALUE;
        int     lastHeight = Integer.MIN_VALUE;

        private final float     radiusFraction;
        private final float     centerXFraction;
        private final float     centerYFraction;
        private Paint           paint;

        /**
         * GradientView
         * @param context Context
         * @param attrs Attribute set
         */
        public GradientView(Context context, AttributeSet attrs) {
                super(context, attrs);
                // Retrieve xml attributes
                TypedArray      a = context.obtainStyledAttributes(attrs, R.styleable.RadialGradientView, 0, 0);
                // Defaults are opaque red at the center, opaque black at the edge, a radius equal
                // to the full width and the center of the view.
                startColor = a.getColor(R.styleable.RadialGradientView_startColor, 0xffff0000);
                endColor = a.getColor(R.styleable.RadialGradientView_endColor, 0xff000000);
                radiusFraction = a.getFloat(R.styleable.RadialGradientView_radiusFraction, 1.0f);
                centerXFraction = a.getFloat(R.styleable.RadialGradientView_centerXFraction, 0.5f);
                centerYFraction = a.getFloat(R.styleable.RadialGradientView_centerYFraction, 0.5f);
                a.recycle();

                paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setDither(true);
        }

        @Override
        protected void onDraw(Canvas canvas) {
                canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                int w = MeasureSpec.getSize(widthMeasureSpec);
                int h = MeasureSpec.getSize(heightMeasureSpec);
                // Example with defaults and a 400x800 measurement: center (200, 400) and radius
                // 400.
                if (w > 0 && h > 0 && (lastWidth != w || lastHeight != h)) {
                        lastWidth = w;
                        lastHeight = h;
                        try {
                                Shader  gradient = new RadialGradient(lastWidth * centerXFraction, lastHeight * centerYFraction, lastWidth * radiusFraction,
                                    new int[]{ startColor, endColor }, null, Shader.TileMode.CLAMP);
                                paint.setShader(gradient);
                        } catch (IllegalArgumentException ex) {
                                paint.setColor(startColor);
                        }
                } else {
                        // A shader already on the paint takes precedence over this color, so an
                        // unchanged size keeps the existing gradient.
                        paint.setColor(startColor);
                }
        }

        /**
         * Set the gradient's edge color.
         * @param c Edge color.
         */
        public void setEndColor(int c) {
                // Only stored: the gradient picks it up when onMeasure next sees a different size.
                endColor = c;
        }

        /**
         * Set the gradient's center color.
         * @param c Center color.
         */
        public void setStartColor(int c) {
                startColor = c;
        }
}

/*
 * Shows the splash icon drawable as its background and sizes itself to the width it is offered,
 * with a height that keeps the drawable's aspect ratio.
 */
package com.zenrarix.virtualsmoking;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class ImageViewCustom extends View {
  private final Drawable background;
  
  public ImageViewCustom(Context context) {
    super(context);
    background = context.getResources().getDrawable(R.drawable.splash_icon);
    setBackgroundDrawable(background);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    final int width  = MeasureSpec.getSize(widthMeasureSpec);
    // Example: 600 px offered and a 300x200 drawable give 600x400; the height spec is ignored, and
    // the drawable needs a positive intrinsic width.
    final int height = width * background.getIntrinsicHeight()
                             / background.getIntrinsicWidth();

    setMeasuredDimension(width, height);
  }
  
  /**
   * @param context Context
   * @param attrs Attribute set
   */
  public ImageViewCustom(Context context, AttributeSet attrs) {
          super(context, attrs);
          background = context.getResources().getDrawable(R.drawable.splash_icon);
          setBackgroundDrawable(background);
  }

  /**
   * @param context Context
   * @param attrs Attribute set
   * @param defStyle Style.
   */
  public ImageViewCustom(Context context, AttributeSet attrs, int defStyle) {
          super(context, attrs, defStyle);
          background = context.getResources().getDrawable(R.drawable.splash_icon);
          setBackgroundDrawable(background);
  }
}

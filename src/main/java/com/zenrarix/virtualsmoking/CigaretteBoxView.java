/*
 * Custom view of a cigarette box that the user flings up to open and down to close; once open, the
 * user drags one cigarette upward out of it. A self-reposting AnimationTask advances the opening
 * or closing progress and redraws about every 30 ms, and onDraw cross-fades the open and closed
 * caps from that progress. After 8 seconds idle in the closed or open state, a dimmed overlay with
 * a looping hand gesture is drawn and the activity is told to show its tutorial button. Pulling a
 * cigarette past its own height locks input and asks the activity to switch screens. The activity
 * field must be set before the first draw or touch, and the loop only starts through resetBox.
 */
package com.zenrarix.virtualsmoking;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.util.Vector;

public class CigaretteBoxView extends View {

  /**
   * Flow is CLOSED, then OPENING after an upward fling, then OPENED when progress reaches
   * openDurationMs; a downward fling leads through CLOSING back to CLOSED.
   */
  private enum BoxState {
    CLOSED,
    OPENING,
    OPENED,
    CLOSING
  }

  //
  // Elements
  //
  private Context context;
  private Resources res;
  private GestureDetector gestureDetector;

  // Rects
  private Rect bodySrc;
  /**
   * Filled by computeLayout: it spans the full view width, from the scaled box top down to the
   * bottom edge.
   */
  private Rect bodyDst;
  /**
   * Runs from the view top down to capY, so only the part of each cigarette above the cap line
   * shows.
   */
  private Rect clipRect;

  // Drawables
  private Bitmap bodyBitmap;
  private Bitmap capClosedBitmap;
  private Bitmap capOpenBitmap;
  private Bitmap cigaretteBitmap;
  private Bitmap handBitmap;
  private Bitmap handPressedBitmap;

  // Paints
  private Paint bitmapPaint;
  private Paint alphaPaint;

  // Animation
  private AnimationTask animator;
  /**
   * Timestamp of the last animation tick, used to measure the elapsed time between ticks.
   */
  private long animationTime;
  private final int openDurationMs;
  /**
   * Milliseconds spent in the current opening or closing, reset to 0 when either starts; it can
   * pass openDurationMs by up to one tick.
   */
  private int openProgress;

  private Cigarette selectedCigarette;

  private Vector<Cigarette> cigarettes;
  public BoxState state;

  /**
   * Y of the cap line: the scaled box top plus the scaled cap height. Cigarettes rest on it.
   */
  int capY;
  /**
   * Resting pushOffset of every cigarette and the lowest value a drag can reach.
   */
  private int minCigaretteY;

  /**
   * Each proportion is applied in computeLayout: cap height to body height, side margin and
   * cigarette span to body width, and inner top to body height. It also sets cigarette height to
   * scaled body height, cigarette width to cigarette height, hand height to hand width, and the
   * hand's horizontal shift to hand width.
   */
  float capOpenRatio = 0.25162128f;
  float marginRatio = 0.12705882f;
  float spanRatio = 0.76235294f;
  float yRatio = 0.18837920f;
  float heightRatio = 0.7057069f;
  float widthRatio = 0.09417041f;
  float handSizeRatio = 1.0568421f;
  float handOffsetRatio = 0.06105263f;
  /**
   * Dereferenced in onDraw and in callbacks without a null check, so it must be assigned from
   * outside before use.
   */
  MainActivity activity;

  /**
   * Idle clocks for the hint. Zero in closedTime means restart on the next draw, and
   * Long.MAX_VALUE means the hint already fired.
   */
  long closedTime;
  long openedTime;


  /**
   * A message of 1 switches the activity to the cigarette screen, run on the looper of the thread
   * that built the view.
   */
  Handler uiHandler = new Handler(new Handler.Callback() {
    @Override
    public boolean handleMessage(Message message) {
      if (message.what == 1) {
        activity.switchScreen(MainActivity.Screen.CIGARETTE);
      }
      return false;
    }
  });
  int handX;
  int handY;
  /**
   * Y that the pressed hand slides to in phase 2 of the hint.
   */
  int handDrop;
  /**
   * When set, gestures are ignored and AnimationTask stops reposting itself.
   */
  boolean inputLocked = false;
  /**
   * Hint phases: 0 shows the open hand for 600 ms, 1 shows it pressed for 300 ms, 2 slides it for
   * 1000 ms, and 3 holds it at handDrop for 300 ms before looping.
   */
  private int handPhase = 0;
  /**
   * -1 makes drawHand restart the phase clock on its next call.
   */
  private long phaseTime = -1;
  int cigaretteWidth;

  public CigaretteBoxView(Context context, AttributeSet attrs) {
    super(context, attrs);

    this.context = context;
    res = context.getResources();

    animator = new AnimationTask();
    bitmapPaint = new Paint();
    alphaPaint = new Paint();

    openDurationMs = 300;

    // Graphic elements
    bodyBitmap = ((BitmapDrawable) res.getDrawable(R.drawable.box_body)).getBitmap();
    capOpenBitmap = ((BitmapDrawable) res.getDrawable(R.drawable.box_cap_open)).getBitmap();
    capClosedBitmap = ((BitmapDrawable) res.getDrawable(R.drawable.box_cap_closed)).getBitmap();
    bodySrc = new Rect(0, 0, bodyBitmap.getWidth(), bodyBitmap.getHeight());
    bodyDst = new Rect();
    clipRect = new Rect();

    // Setup touch events and GUI
    state = BoxState.CLOSED;
    gestureDetector = new GestureDetector(this.context, new GestureListener());
    cigarettes = new Vector<Cigarette>();
    setSoundEffectsEnabled(false);
  }

  @Override
  public void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    // Zero means the box was just reset or created, so the closed idle clock starts at this first
    // draw.
    if (closedTime == 0) closedTime = System.currentTimeMillis();

    // Draw order matters: the open cap goes behind the cigarettes and the body goes over their
    // lower part.
    switch (state) {
      case CLOSED:
        canvas.drawBitmap(bodyBitmap, bodySrc, bodyDst, bitmapPaint);
        canvas.drawBitmap(capClosedBitmap, bodySrc, bodyDst, bitmapPaint);

        // Long.MAX_VALUE makes this difference negative, so the hint fires once per reset or close.
        if (System.currentTimeMillis() - closedTime > 8000) {
          closedTime = Long.MAX_VALUE;
          phaseTime = -1;
          handPhase = 0;
          // For the closed box, the hand starts centred on the cap line and, with handDrop 0,
          // slides up to the top edge as a swipe-up cue.
          handX = getWidth() / 2;
          handY = capY;
          handDrop = 0;
          activity.showTutorialButton();
        }
        break;

      case OPENED:
        canvas.drawBitmap(capOpenBitmap, bodySrc, bodyDst, bitmapPaint);
        drawCigarettes(canvas);
        canvas.drawBitmap(bodyBitmap, bodySrc, bodyDst, bitmapPaint);

        if (System.currentTimeMillis() - openedTime > 8000) {
          openedTime = Long.MAX_VALUE;
          phaseTime = -1;
          handPhase = 0;
          // The hand points at the held cigarette, or at the middle one when nothing is held.
          if (selectedCigarette == null) {
            handX = cigarettes.get(cigarettes.size() / 2).x + (cigaretteWidth / 2) - (int)(handOffsetRatio * handBitmap.getWidth());
          } else {
            handX = selectedCigarette.x + (cigaretteWidth / 2) - (int)(handOffsetRatio * handBitmap.getWidth());
          }
          handY = capY - minCigaretteY;
          // A negative target makes the hand slide past the top edge, showing a pull-out drag.
          handDrop = -handBitmap.getHeight() / 2;
          activity.showTutorialButton();
        }
        break;

      case OPENING:
        // The open cap fades in while the closed cap fades out. At progress 75, integer math gives
        // 255 × 75 / 300 = 63 for the open cap and 192 for the closed cap.
        alphaPaint.setAlpha(255 * (openProgress) / openDurationMs);
        canvas.drawBitmap(capOpenBitmap, bodySrc, bodyDst, alphaPaint);
        drawCigarettes(canvas);
        canvas.drawBitmap(bodyBitmap, bodySrc, bodyDst, bitmapPaint);
        alphaPaint.setAlpha(255 - 255 * (openProgress) / openDurationMs);
        canvas.drawBitmap(capClosedBitmap, bodySrc, bodyDst, alphaPaint);
        break;

      case CLOSING:
        // Mirror of OPENING: the open cap fades out as the closed cap fades in.
        alphaPaint.setAlpha(255 - 255 * (openProgress) / openDurationMs);
        canvas.drawBitmap(capOpenBitmap, bodySrc, bodyDst, alphaPaint);
        drawCigarettes(canvas);
        canvas.drawBitmap(bodyBitmap, bodySrc, bodyDst, bitmapPaint);
        alphaPaint.setAlpha(255 * (openProgress) / openDurationMs);
        canvas.drawBitmap(capClosedBitmap, bodySrc, bodyDst, alphaPaint);
        break;

      default:
        break;
    }

    if (activity.tutorialButtonShown) drawHand(canvas); // Render transparent film above everything
  }

  @Override
  public void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);
    computeLayout();
  }

  private void drawHand(Canvas canvas) {
    // Dims everything beneath the hand with translucent black.
    canvas.drawColor(0x96000000);

    if (phaseTime == -1) phaseTime = System.currentTimeMillis();

    switch (handPhase) {
      case 0:
        canvas.drawBitmap(handBitmap, handX, handY, null);
        if (System.currentTimeMillis() - phaseTime > 600) {
          handPhase = 1;
          phaseTime = System.currentTimeMillis();
        }
        break;
      case 1:
        canvas.drawBitmap(handPressedBitmap, handX, handY, null);
        if (System.currentTimeMillis() - phaseTime > 300) {
          handPhase = 2;
          phaseTime = System.currentTimeMillis();
        }
        break;
      case 2:
        float cycleDuration = 1000f;
        float deltaTime = System.currentTimeMillis() - phaseTime;
        // deltaY grows linearly from 0 to handY − handDrop over one cycle. For example, with handY
        // 800 and handDrop 0, at 500 ms the hand is drawn at 400.
        float deltaY = deltaTime * (handY - handDrop) / cycleDuration;
        // drawHand schedules no redraw itself; it moves because AnimationTask invalidates about
        // every 30 ms.
        canvas.drawBitmap(handPressedBitmap, handX, handY - deltaY, null);
        if (deltaTime > cycleDuration) {
          phaseTime = System.currentTimeMillis();
          handPhase = 3;
        }
        break;
      case 3:
        canvas.drawBitmap(handPressedBitmap, handX, handDrop, null);
        if (System.currentTimeMillis() - phaseTime > 300) {
          phaseTime = System.currentTimeMillis();
          handPhase = 0;
        }
        break;
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    super.onTouchEvent(event);
    // Gestures are skipped while input is locked or the tutorial is shown, but true is still
    // returned so the touch stream keeps arriving.
    if (!inputLocked && !activity.tutorialButtonShown) gestureDetector.onTouchEvent(event);
    return true;
  }

  private void computeLayout() {
    int w = getWidth();
    int h = getHeight();

    // Compute upscaling to fit 80% screen's height
    float scale = 1f;
    // Only upscales. For example, a 600 px bitmap in a 1000 px view is 0.6 of the height, under
    // 0.8, so scale = 800 / 600 ≈ 1.33; taller bitmaps keep scale 1.
    if ((float) bodyBitmap.getHeight() / (float) h < 0.8f) {
      scale = h * 0.80f / bodyBitmap.getHeight();
    }

    // Box rectangle
    float capHeight = capOpenRatio * bodyBitmap.getHeight();
    int x = 0;
    // The box is anchored to the bottom edge; horizontally it stretches to the full width
    // regardless of scale.
    int y = h - (int) (bodyBitmap.getHeight() * scale);
    capY = y + (int) (capHeight * scale);
    bodyDst.set(x, y, w, h);
    clipRect.set(0, 0, w, capY);

    // Cigarette rectangle
    cigarettes.removeAllElements();
    int cigaretteHeight = (int) ((bodyBitmap.getHeight() * scale) * heightRatio);
    cigaretteWidth = (int) (widthRatio * cigaretteHeight);
    cigaretteBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, R.drawable.box_cigarette), cigaretteWidth, cigaretteHeight, false);
    DebugLog.log("Cigarette=" + cigaretteBitmap.getWidth() + "x" + cigaretteBitmap.getHeight());
    float marginSpan = marginRatio * bodyBitmap.getWidth();
    float cigSpan = spanRatio * bodyBitmap.getWidth();
    float innerY = yRatio * bodyBitmap.getHeight();
    // Converts lengths measured in body bitmap pixels to view pixels across the width.
    float localRatio = w / (float) bodyBitmap.getWidth();
    cigSpan *= localRatio;
    int cigCount = (int) cigSpan / cigaretteBitmap.getWidth();
    minCigaretteY = (int) (innerY * scale);
    marginSpan *= localRatio;
    // Left margin plus half the leftover span centres the row. For example, a span of 500 with
    // width 45 fits 11 cigarettes, leaves 5, and adds 2.
    x += (int) marginSpan + ((((int) cigSpan) - (cigCount * cigaretteBitmap.getWidth())) >> 1);
    for (int i = 0; i < cigCount; ++i) {
      // Each cigarette sits on the cap line with its top raised by minCigaretteY.
      cigarettes.add(new Cigarette(x, capY, minCigaretteY));
      x += cigaretteBitmap.getWidth();
    }

    // Hand
    float handWidth = w / 2;
    float handHeight = handSizeRatio * handWidth;
    handBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, R.drawable.hand_gesture), (int)handWidth, (int)handHeight, false);
    handPressedBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, R.drawable.hand_gesture_pressed), (int)handWidth, (int)handHeight, false);
  }

  private void stopAnimation() {
    animationTime = 0;
    removeCallbacks(animator);
  }

  /**
   * Removing first avoids a second copy of the task, and restamping the time keeps the first
   * tick's delta small.
   */
  private void setAnimating(boolean animating) {
    removeCallbacks(animator);
    if (animating) {
      animationTime = System.currentTimeMillis();
      post(animator);
    }
  }

  private void drawCigarettes(Canvas canvas) {
    // Stays null until the first layout.
    if (cigaretteBitmap == null) {
      return;
    }
    // The clip is restored in finally so the body drawn afterwards is not cut off.
    canvas.save();

    try {
      canvas.clipRect(clipRect);
      for (Cigarette cigarette : cigarettes) {
        canvas.drawBitmap(cigaretteBitmap, cigarette.x, cigarette.y - cigarette.pushOffset, bitmapPaint);
      }
    } finally {
      canvas.restore();
    }
  }

  public void lockInput() {
    inputLocked = true;
    // With inputLocked set, the removed task is not reposted.
    setAnimating(false);
  }

  /**
   * Returns to the closed box, restarts the idle clock and restarts the animation loop. Cigarette
   * offsets are left as they are.
   */
  public void resetBox() {
    inputLocked = false;
    state = BoxState.CLOSED;
    closedTime = 0;
    stopAnimation();
    setAnimating(true);
    invalidate();
  }

  //
  // Gestures
  //

  private class GestureListener extends GestureDetector.SimpleOnGestureListener {
    @Override
    public boolean onDown(MotionEvent e) {
      // Before layout there are no cigarette sizes to hit-test.
      if (cigaretteBitmap == null) {
        return true;
      }
      switch (state) {
        case OPENED:
          int touchX = (int) e.getX();
          int touchY = (int) e.getY();
          // A hit needs x within the cigarette's width and y between its visible top and the cap
          // line. Returning true keeps scroll and fling events coming.
          for (Cigarette cigarette : cigarettes) {
            if (touchX >= cigarette.x &&
                touchX <= cigarette.x + cigaretteBitmap.getWidth() &&
                touchY >= cigarette.y - cigarette.pushOffset &&
                touchY <= cigarette.y) {
              selectedCigarette = cigarette;
              return true;
            }
          }
          // A touch that misses every cigarette clears the selection, which a closing fling
          // requires.
          selectedCigarette = null;
          break;
        default:
          break;
      }
      return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
      // The start event can be null, so the fling is ignored then.
      if (e1 == null || e2 == null) return true;

      float distX = e2.getRawX() - e1.getRawX();
      float distY = e2.getRawY() - e1.getRawY();

      // Only a mostly vertical upward fling opens the box; its progress restarts from 0.
      if (state == BoxState.CLOSED && distY < 0 && Math.abs(distY) > Math.abs(distX)) {
        openProgress = 0;
        state = BoxState.OPENING;
      } else if (state == BoxState.OPENED && selectedCigarette == null && distY > 0 && Math.abs(distY) > Math.abs(distX)) {
        boolean closeReady = true;
        for (Cigarette cigarette : cigarettes) {
          // Closing is refused while any cigarette is pulled above its resting offset.
          if (cigarette.pushOffset > minCigaretteY) {
            closeReady = false;
            break;
          }
        }
        if (closeReady) {
          openProgress = 0;
          state = BoxState.CLOSING;
        }
      }

      return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
      if (cigaretteBitmap == null) {
        return true;
      }
      if (state == BoxState.OPENED && selectedCigarette != null) {
        // distanceY is positive when the finger moves up, so dragging up raises the cigarette.
        selectedCigarette.pushOffset += distanceY;
        // Pulled past its full height, the cigarette counts as taken: input locks and the screen
        // switch is posted.
        if (selectedCigarette.pushOffset > cigaretteBitmap.getHeight()) {
          lockInput();
          uiHandler.sendEmptyMessage(1);
        } else if (selectedCigarette.pushOffset < minCigaretteY) {
          selectedCigarette.pushOffset = minCigaretteY;
        }
        // Each drag resets the open idle clock, so the hint does not appear mid-drag.
        openedTime = System.currentTimeMillis();
      }

      return true;
    }
  }

  private class Cigarette {
    public int x;
    public int y;
    /**
     * How far above y the cigarette's top is drawn; it grows as the cigarette is pulled up.
     */
    public float pushOffset;

    public Cigarette(int x, int y, int pushOffset) {
      this.x = x;
      this.y = y;
      this.pushOffset = pushOffset;
    }
  }

  //
  // Animation
  //

  public class AnimationTask implements Runnable {
    @Override
    public void run() {
      // Returning without reposting ends the loop until resetBox or setAnimating restarts it.
      if (inputLocked) {
        return;
      }

      long currentTime = System.currentTimeMillis();
      int delta = (int) (currentTime - animationTime);
      animationTime = currentTime;

      // The step is clamped to 0–500 ms so clock jumps or stalls cannot skip far; a 2 s pause
      // counts as 500 ms and ends a 300 ms opening in one tick.
      if (delta < 0) {
        delta = 0;
      } else if (delta > 500) {
        delta = 500;
      }

      switch (state) {
        case OPENING:
          openProgress += delta;
          if (openProgress >= openDurationMs) {
            state = BoxState.OPENED;
            openedTime = System.currentTimeMillis();
            // The toast is shown on the activity's UI thread.
            activity.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                Toast.makeText(activity, R.string.open_pocket, Toast.LENGTH_LONG).show();
              }
            });
          }
          break;

        case CLOSING:
          openProgress += delta;
          if (openProgress >= openDurationMs) {
            state = BoxState.CLOSED;
            // The idle clock of the closed box starts again once it is closed.
            closedTime = System.currentTimeMillis();
          }
          break;

        default:
          break;
      }

      invalidate();
      // Repeats about every 30 ms in every state, which also drives the hint overlay.
      postDelayed(this, 30);
    }
  }
}

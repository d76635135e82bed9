/*
 * Draws a cigarette that burns down over time, with ash and ember images on its tip, and emits
 * smoke particles while it burns. startBurning posts a BurnRunnable that reposts itself every 30
 * ms; each frame moves burnedHeight on by elapsed time times burnSpeed, shrinks the clip over the
 * cigarette, sets ember alpha and burn sound from the speed, emits a puff when due and reads the
 * microphone level into burnSpeed. Touching the cigarette forces the fastest speed, and
 * onSensorChanged keeps a smoothed unit gravity vector that steers the smoke. updateLayout, run
 * from onLayout, sizes every rectangle and speed from the view height and sets layoutReady, which
 * frames and onDraw wait for. When burnedHeight reaches burnLength the activity switches to the
 * main menu and no further frame is posted.
 */
package com.zenrarix.virtualsmoking;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.Random;

import app.particle.ParticleSystem;
import app.particle.fade.AlphaModifier;
import app.particle.fade.ScaleModifier;

public class CigaretteSmokeView extends View implements SensorEventListener {
	/**
	 * One simulation frame, posted to this view's handler so it runs on the UI thread alongside
	 * onDraw and the touch handlers that share its fields.
	 */
	public class BurnRunnable implements Runnable {
		@Override
		public void run() {
			// A frame that runs before layout returns without reposting itself, so the loop only
			// continues once startBurning is called after layout.
			if (!layoutReady) {
				Thread.yield();
				return;
			}
			long	t = System.currentTimeMillis();
			// Elapsed time is clamped to 0..500 ms: a clock going backwards adds nothing and a
			// 2000 ms stall advances only 500 ms of burning.
			int		dt = (int)(t - lastFrameTime);
			lastFrameTime = t;
			if (dt < 0) dt = 0;
			else if (dt > 500) dt = 500;
			// burnSpeed is burnLength divided by a duration resource, so burnLength 962 over 96200
			// gives 0.01 per ms and a 30 ms frame burns 0.3 px.
			burnedHeight += dt*burnSpeed;
			boolean keepOn = true;
			if (burnedHeight >= burnLength) {
				activity.switchScreen(MainActivity.Screen.MAINMENU);
				keepOn = false;
			}
			// Moving the clip top down by burnedHeight hides the burned part of the cigarette in
			// onDraw.
			clipRect.top = (int)(cigaretteRect.top + burnedHeight);
			DebugLog.log("Clip="+clipRect+" burnH="+burnedHeight);
			// Alpha rises linearly from emberAlphaMin at the slow speed to emberAlphaMax at the
			// fast one, e.g. min 100, max 255 and half speed give 100+77 = 177.
			emberPaint.setAlpha(
					emberAlphaMin 
					+ (int)((float)emberAlphaRange*(burnSpeed-slowBurnSpeed)/burnSpeedRange)
					);
			// Normalized speed: 0 at slowBurnSpeed, 1 at fastBurnSpeed; the microphone and touch
			// paths both keep it within that range.
			float		speed = (burnSpeed-slowBurnSpeed)/burnSpeedRange;
			// Above half speed the looping burn sound plays, otherwise it pauses; while muted it
			// is left as is, since applySettings already paused it.
			if (burnSound != null) {
				if (soundMuted) {
				} else if (speed > 0.5) {
					if (!burnSound.isPlaying()) {
						burnSound.start();
					}
				} else {
					if (burnSound.isPlaying()) {
						burnSound.pause();
					}
				}
			}
			// Smoke
			int puffThreshold = smokeEngageThreshold - (int)(80*speed);	// Max 80 ms earlier smoking
			// The puff interval shrinks with speed: with a threshold of 90 ms, speed 0 puffs after
			// 90 ms and speed 1 after 10 ms, i.e. on every 30 ms frame.
			if (System.currentTimeMillis()-lastPuffTime > puffThreshold) {
				lastPuffTime = System.currentTimeMillis();
				// Smoke direction from the smoothed gravity vector
				int smokeDirection = (int)Math.toDegrees(Math.atan2(gravityDirection[1], -gravityDirection[0])+Math.PI);	// Radians to degrees
				// Each side gets a random spread of 0..14 degrees, clamped to 0..360 without
				// wrapping around.
				int smokeDirMin = Math.max(0, smokeDirection-random.nextInt(15));
				int smokeDirMax = Math.min(360, smokeDirection+random.nextInt(15));
				float	smokeGrowth = 0.7f*speed;
				int particleCount = 1;
				smokeScale = baseSmokeScale + baseSmokeScale*speed*0.5f;
				// Smoke lives 2300 ms at the slowest speed and 3300 ms at the fastest.
				int	smokeLifetime = (int)(speed*1000 + 2300);
				for (int i = 0; i < particleCount; i++) {
					// nextInt needs a positive bound, so ashHeight must be large enough that
					// puffMaxOffset exceeds puffMinOffset.
					int smokeOffsetY = puffMinOffset+random.nextInt(puffMaxOffset-puffMinOffset);
					// The bound is puffMaxOffset minus half of puffMinOffset; with ashHeight 213
					// (offsets 42 and 106) an offset above 85 puts X in eighth 3..5 of the
					// cigarette width, otherwise in eighth 2..6.
					int smokeX = cigaretteRect.left + (cigaretteRect.width()/8)*(smokeOffsetY > puffMaxOffset-puffMinOffset/2 ? 3+random.nextInt(3) : 2+random.nextInt(5));
					// Both branches make identical calls to the same particle system.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
						// A new single-particle system per puff fades the particle out and grows
						// it from 0.1 to 1 plus smokeGrowth over its lifetime.
						ParticleSystem particleSystem = new ParticleSystem(activity, 1, dustDrawable, 4000L);

						particleSystem.setSpeedRange(smokeScale, smokeScale, smokeDirMin, smokeDirMax);
						particleSystem.setAccelerationRange(smokeScaleFinal, smokeScaleFinal, smokeDirMin, smokeDirMax);
						particleSystem.setFrameRange(0, 360);
						particleSystem.addModifier(new AlphaModifier(0xff, 0, 1000L, 4000L));
						particleSystem.addModifier(new ScaleModifier(0.1f, 1+smokeGrowth, 0L, smokeLifetime));

						// Particles are rendered inside the smoke container
						particleSystem.setParentViewGroup((ViewGroup) activity.findViewById(R.id.smoke_view));

						// ashPosY plus burnedHeight is the current ash top, so puffs start below
						// it and follow the tip down as it burns.
						particleSystem.emit(smokeX, (int)(ashPosY+burnedHeight) + smokeOffsetY, particleCount);
					} else {
						ParticleSystem particleSystem = new ParticleSystem(activity, 1, dustDrawable, 4000L);

						particleSystem.setSpeedRange(smokeScale, smokeScale, smokeDirMin, smokeDirMax);
						particleSystem.setAccelerationRange(smokeScaleFinal, smokeScaleFinal, smokeDirMin, smokeDirMax);
						particleSystem.setFrameRange(0, 360);
						particleSystem.addModifier(new AlphaModifier(0xff, 0, 1000L, 4000L));
						particleSystem.addModifier(new ScaleModifier(0.1f, 1+smokeGrowth, 0L, smokeLifetime));

						// Particles are rendered inside the smoke container
						particleSystem.setParentViewGroup((ViewGroup) activity.findViewById(R.id.smoke_view));

						particleSystem.emit(smokeX, (int)(ashPosY+burnedHeight) + smokeOffsetY, particleCount);
					}
				}
			}
			// Check microphone
			if (recorder != null) try {
				float max = recorder.getMaxAmplitude();
				if (max > maxAmplitude) {
					// maxAmplitude only grows, so the loudest blow so far becomes full speed and
					// quieter input counts proportionally less.
					maxAmplitude = max;
				}
				float currentLevel = max*noiseLevel;
				if (currentLevel > maxAmplitude) currentLevel = maxAmplitude;
				if (!touchHeld) {
					// Example: maxAmplitude 16000, a reading of 8000 and noiseLevel 1.0 give level
					// 8000 and a speed halfway between slow and fast; a held touch keeps the fast
					// speed instead.
					burnSpeed = slowBurnSpeed + burnSpeedRange*currentLevel/maxAmplitude;
				}
			} catch (Exception ex) {}
			invalidate();
			// Next frame
			if (keepOn) postDelayed(burnRunnable, 30);
		}
	}
	/**
	 * Acceleration for smoke particles, used with the puff direction.
	 */
	float smokeScaleFinal = 0.000011f;
	/**
	 * Smoke speed at zero burn speed; each puff raises smokeScale by up to half of this.
	 */
	float baseSmokeScale = 0.03f;
	float smokeScale;

	private Random		random = new Random();

	/**
	 * Must be assigned before the burn loop runs, since frames dereference it for the menu switch
	 * and particle container.
	 */
	public MainActivity activity;

	private Context		context;
	private Resources	resources;
	private float		noiseLevel;
	private boolean		soundMuted;
	private boolean		microphoneEnabled;
	private MediaRecorder recorder;	
	/**
	 * Ember alpha bounds from resources; the range scales alpha with normalized speed.
	 */
	private final int	emberAlphaMin, emberAlphaMax, emberAlphaRange;
	private MediaPlayer	burnSound;
	private Bitmap		cigaretteBitmap, ashBitmap, embersBitmap;
	Rect				cigaretteRect, ashRect, embersRect,
						cigaretteSrcRect, ashSrcRect, embersSrcRect;
	private Rect		clipRect;
	private int			ashPosY;
	int	ashHeight;
	/**
	 * Pixels burned from the top of the cigarette, grown by each frame and reset only by
	 * resetBurn.
	 */
	private float		burnedHeight;
	/**
	 * Burn distance in pixels that ends the cigarette; set by updateLayout as a fraction of the
	 * cigarette height.
	 */
	private int			burnLength;
	private int			emberOffset;
	private Paint		emberPaint;
	/**
	 * Speeds in pixels per elapsed millisecond, all derived in updateLayout; burnSpeed always
	 * starts at slowBurnSpeed.
	 */
	private float		slowBurnSpeed, fastBurnSpeed, burnSpeedRange, burnSpeed;
	private long		lastFrameTime, lastPuffTime;
	private BurnRunnable	burnRunnable;
	/**
	 * Random vertical range, below the ash top, where puffs start.
	 */
	private int			puffMinOffset, puffMaxOffset;
	private int smokeEngageThreshold = 90;	// millisec between 1st finger touch and smoking cig start
	int embersHeight;
	/**
	 * Running peak microphone amplitude, seeded at half the resource value.
	 */
	private float maxAmplitude;
	
	/**
	 * Needs an Activity context, since it is cast to Activity to read the screen size.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	public CigaretteSmokeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		resources = context.getResources();
		burnRunnable = new BurnRunnable();
		emberPaint = new Paint();
		display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		// Halving the resource value lets moderate blowing reach full speed before the peak has
		// grown.
		maxAmplitude = resources.getInteger(R.integer.recorder_max_amplitude)>>1;
		noiseLevel = resources.getInteger(R.integer.noise_detection_level_percent_default)/100.0f;
		resources.getInteger(R.integer.noise_detection_level_percent_base);
		resources.getInteger(R.integer.noise_detection_level_percent_range);
		emberAlphaMin = resources.getInteger(R.integer.embers_alpha_min);
		emberAlphaMax = resources.getInteger(R.integer.embers_alpha_max);
		emberAlphaRange = emberAlphaMax-emberAlphaMin;
		// The casts require these three drawables to be plain bitmaps.
		cigaretteBitmap = ((BitmapDrawable)resources.getDrawable(R.drawable.cigarette)).getBitmap();
		cigaretteSrcRect = new Rect(0, 0, cigaretteBitmap.getWidth(), cigaretteBitmap.getHeight());
		ashBitmap = ((BitmapDrawable)resources.getDrawable(R.drawable.cigarette_cap_ash)).getBitmap();
		ashSrcRect = new Rect(0, 0, ashBitmap.getWidth(), ashBitmap.getHeight());
		embersBitmap = ((BitmapDrawable)resources.getDrawable(R.drawable.cigarette_cap_embers)).getBitmap();
		embersSrcRect = new Rect(0, 0, embersBitmap.getWidth(), embersBitmap.getHeight());
		smokeEngageThreshold = resources.getInteger(R.integer.smoke_engage_threshold);
		clipRect = new Rect();
        WindowManager wm = ((Activity)context).getWindowManager();
        int screenWidth, screenHeight;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
        	Point size = new Point();
        	wm.getDefaultDisplay().getSize(size);
        	screenWidth = size.x;
        	screenHeight = size.y;
        } else {
            Display d = wm.getDefaultDisplay();
            screenWidth = d.getWidth();
            screenHeight = d.getHeight();
        }
        // Dust particle size relative to screen height
        int		dustSize = (int)((double)screenHeight*0.237037037037037);
        // Example: a 1920 px high screen gives a 455 px square dust bitmap.
        Bitmap	srcBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dust);
        Bitmap	scaledBitmap  = Bitmap.createScaledBitmap(srcBitmap, dustSize, dustSize, false);
        smokeScale =  baseSmokeScale;
		dustDrawable = new BitmapDrawable(getResources(), scaledBitmap);

		// Gravity starts pointing straight down the screen until sensor data arrives.
		gravityDirection = new float[]{ 0.0f, 1.0f };

		setSoundEffectsEnabled(false);
	}

	/**
	 * Applies mute, blow detection and noise level at once; noiseLevel is a percent, so 150
	 * becomes a 1.5 multiplier on the microphone reading.
	 */
	public void applySettings(SimulatorSettings settings) {
		soundMuted = settings.soundMuted;
		if (soundMuted) {
			if (burnSound != null && burnSound.isPlaying()) {
				try {
					burnSound.pause();
				} catch (IllegalStateException ex) {}
			}
		}
		microphoneEnabled = settings.blowEnabled;
		if (microphoneEnabled) {
			startRecording();
		} else {
			stopRecording();
		}
		noiseLevel = settings.noiseLevel/100.0f;
		invalidate();
	}

	/**
	 * Removing pending callbacks first keeps at most one loop posted; resetting lastFrameTime
	 * makes the first dt measure from now.
	 */
	private void setBurning(boolean start) {
		removeCallbacks(burnRunnable);
		if (start) {
			lastFrameTime = System.currentTimeMillis();
			post(burnRunnable);
		}
	}

	public void stopBurnLoop() {
		setBurning(false);
	}

	/**
	 * Clearing smoothedGravity makes the next sensor event reseed the filter rather than blend
	 * with old readings.
	 */
	private void resetBurn() {
        smoothedGravity = null;
        lastFrameTime = 0;
		burnedHeight = 0;
		emberPaint.setAlpha(emberAlphaMax);
		removeCallbacks(burnRunnable);
	}

	/**
	 * stop can throw when recording never started; the recorder is released and cleared either
	 * way.
	 */
	private void stopRecording() {
		if (recorder != null) {
			try {
				recorder.stop();
			} catch (Exception ex) {}
			recorder.release();
			recorder = null;
		}
	}

	public void startSmokingFast() {
		touchHeld = true;
		burnSpeed = fastBurnSpeed;
	}

	/**
	 * Does nothing if a recorder exists; on any failure the recorder is released and left null, so
	 * frames skip the microphone and no toast is shown.
	 */
	public void startRecording() {
		if (recorder == null) {
			try {
				recorder = new MediaRecorder();
				recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				// Only the amplitude is needed, the recording itself is discarded
				recorder.setOutputFile("/dev/null");
				recorder.prepare();
				recorder.start();
				Toast.makeText(context, R.string.blow_near_microphone_to_smoke_faster, Toast.LENGTH_LONG).show();
			} catch (Exception ex) {
				if (recorder != null) {
					recorder.release();
					recorder = null;
				}
			}
		}
	}

	public void stopSmokingFast() {
		touchHeld = false;
		// While the microphone records, the next frame sets the speed from the level instead.
		if (recorder == null) {
			burnSpeed = slowBurnSpeed;
		}
	}

	/**
	 * The cigarette is drawn inside clipRect between save and restore so the clip does not cut off
	 * the ash and embers drawn after it.
	 */
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!layoutReady) return;
		canvas.save();
		try {
			canvas.clipRect(clipRect);
			canvas.drawBitmap(cigaretteBitmap, cigaretteSrcRect, cigaretteRect, null);
		} finally {
			canvas.restore();
		}
		// Ash and embers are repositioned on each draw from burnedHeight, and the embers sit
		// emberOffset below the ash top with the speed-based alpha.
		ashRect.top = (int)(ashPosY + burnedHeight);
		ashRect.bottom = ashRect.top+ashHeight;
		canvas.drawBitmap(ashBitmap, ashSrcRect, ashRect, null);
		embersRect.top = ashRect.top + emberOffset;
		embersRect.bottom = embersRect.top+embersHeight;
		canvas.drawBitmap(embersBitmap, embersSrcRect, embersRect, emberPaint);
	}

	public void releaseMedia() {
		stopRecording();
		if (burnSound != null) {
			burnSound.release();
			burnSound = null;
		}
	}

	/**
	 * Example with a 1000x1600 view: h = 1360, w = 129, left = 435, top = 240, ashPosY = 112,
	 * ashHeight = 213, embersHeight = 97, burnLength = 962, emberOffset = 34.
	 */
	private void updateLayout() {
		int parentW = getWidth();
		int parentH = getHeight();
		int w, h;
		w = (int)(0.09531374f*(float)(h=(int)(0.85f*parentH)));
		// Centered horizontally and resting on the bottom of the view.
		cigaretteRect = new Rect((parentW-w)>>1, parentH-h, ((parentW-w)>>1)+w, parentH);
		// Every layout restores the full clip and the slow speed; the next frame reapplies
		// burnedHeight to the clip.
		clipRect.set(cigaretteRect);
		ashPosY = cigaretteRect.top-(int)(0.09451946f*(float)h);
		DebugLog.log("Cigarette="+w+"x"+h+" _cigaretteAshPosY="+ashPosY);
		// 120x199 ash
		ashHeight = (int)(1.6583333f*(float)w);
		ashRect = new Rect(cigaretteRect.left, ashPosY, cigaretteRect.right, ashPosY+ashHeight);
		DebugLog.log("Ash="+ashRect.width()+"x"+ashRect.height());
		// 120x91 embers
		embersHeight = (int)(0.7583333f*(float)w);
		embersRect = new Rect(cigaretteRect.left, ashPosY, cigaretteRect.right, ashPosY+embersHeight);
		burnLength = (int)(0.70770454f*(float)h);
		emberOffset = (int)(0.16080402f*ashHeight);
		DebugLog.log("Embers="+embersRect.width()+"x"+embersRect.height()+" offset="+emberOffset);
		fastBurnSpeed = (float)burnLength/(float)resources.getInteger(R.integer.cigarette_burning_duration_fastest);
		slowBurnSpeed = (float)burnLength/(float)resources.getInteger(R.integer.cigarette_burning_duration_slowest);
		burnSpeedRange = fastBurnSpeed-slowBurnSpeed;
		puffMinOffset = (int)(0.2f*ashHeight);
		puffMaxOffset = (int)(0.5f*ashHeight);
		burnSpeed = slowBurnSpeed;
		layoutReady = true;
	}

	/**
	 * MediaPlayer.create may return null; every later use checks for that, so the burn runs
	 * silently. With startNew false the burn resumes from the current burnedHeight.
	 */
	public void startBurning(boolean startNew) {
		if (burnSound == null) {
			burnSound = MediaPlayer.create(context, R.raw.sound_burn);
			if (burnSound != null) {
				burnSound.setLooping(true);
			}
		}
		if (startNew) resetBurn();
		setBurning(true);
		invalidate();
		if (microphoneEnabled) {
			startRecording();
		}
	}

	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		updateLayout();
	}

	/**
	 * This method is overridden to handle touch screen motion events.
	 *
	 * @param event  The motion event.
	 * @return Always true.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true claims the gesture so move and up events keep arriving; a move outside
		// the cigarette or a lift drops back to the slow or microphone speed, while a cancel
		// leaves touchHeld as it was.
		int x = (int)event.getX();
		int y = (int)event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (cigaretteRect.contains(x, y)) startSmokingFast();
			break;
		case MotionEvent.ACTION_MOVE:
			if (cigaretteRect.contains(x, y)) {
			} else {
				stopSmokingFast();
			}
			break;
		case MotionEvent.ACTION_UP:
			stopSmokingFast();
			break;
		case MotionEvent.ACTION_CANCEL:
			break;
		}
		return true;
	}

	boolean touchHeld;

	//------------------- Accelerometer

	private float[] smoothedGravity;
	/**
	 * Unit vector in screen axes that sets the smoke direction; it keeps its last value when the
	 * smoothed vector is near zero length.
	 */
	private float[] gravityDirection;
	Display				display;

	@Override
	public void onAccuracyChanged(Sensor gravSensor, int arg1) {}

	/**
	 * Remaps the sensor's x and y to the current display rotation, then low-pass filters with
	 * weight 0.8 on the old value: from 0, a reading of 10 becomes 2 after one event and 3.6 after
	 * two. Only the first two components are used.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
    	float[] tmpGravity = new float[event.values.length];
    	for (int i = 0; i < tmpGravity.length; i++) {
    		tmpGravity[i] = event.values[i];
    	}
    	switch (display.getRotation()) {
		case Surface.ROTATION_0:
			break;
		case Surface.ROTATION_90:
			tmpGravity[0] = -event.values[1];
			tmpGravity[1] = event.values[0];
			break;
		case Surface.ROTATION_180:
			tmpGravity[0] = -event.values[0];
			tmpGravity[1] = -event.values[1];
			break;
		case Surface.ROTATION_270:
			tmpGravity[0] = event.values[1];
			tmpGravity[1] = -event.values[0];
			break;
		}
    	
    	// Smooth gravity
    	if (smoothedGravity == null) {
    		smoothedGravity = new float[2];
    	    for (int i = 0; i < smoothedGravity.length; i++) {
    	    	smoothedGravity[i] = tmpGravity[i];
    	    }
    	}
    	for (int i = 0; i < smoothedGravity.length; i++) {
    		smoothedGravity[i] = smoothedGravity[i]*0.8f+tmpGravity[i]*(1.0f-0.8f); 
    	}
    	
    	// Normalize|scale
    	float	distance = 0;
    	for (int i = 0; i < smoothedGravity.length; i++) {
    		distance += smoothedGravity[i]*smoothedGravity[i];
    	}
    	distance = (float)Math.sqrt(distance);
    	// Skipping near-zero vectors avoids dividing by almost nothing when the device lies flat.
    	if (distance >= 0.0001f) {
    		for (int i = 0; i < smoothedGravity.length; i++) {
    			gravityDirection[i] = smoothedGravity[i]/distance;	// Normalize
    		}
    	}
    }

	Drawable dustDrawable;
	/**
	 * Set by updateLayout; frames and onDraw return early until it is true.
	 */
	private boolean layoutReady = false;
}

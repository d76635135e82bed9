package app.particle;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import app.particle.fade.ParticleModifier;
import app.particle.spawn.AccelerationInitializer;
import app.particle.spawn.FrameInitializer;
import app.particle.spawn.ParticleInitializer;
import app.particle.spawn.SpeedInitializer;

/**
 * Emits particles of one drawable into a parent view, where each lives timeToLive ms. Time is
 * the main looper's clock.
 */
public class ParticleSystem {
    private static final long FRAME_MS = 16;

    private final Activity activity;
    private final int maxParticles;
    private final Drawable drawable;
    private final long timeToLive;
    private final List<ParticleInitializer> initializers = new ArrayList<ParticleInitializer>();
    private final List<ParticleModifier> modifiers = new ArrayList<ParticleModifier>();
    private final Random random = new Random();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ViewGroup parent;
    private ParticleView view;

    public ParticleSystem(Activity activity, int maxParticles, Drawable drawable, long timeToLive) {
        this.activity = activity;
        this.maxParticles = maxParticles;
        this.drawable = drawable;
        this.timeToLive = timeToLive;
    }

    /** Speed in px per ms, in a direction between the angles in degrees. */
    public void setSpeedRange(float minSpeed, float maxSpeed, int minAngle, int maxAngle) {
        initializers.add(new SpeedInitializer(minSpeed, maxSpeed, minAngle, maxAngle));
    }

    /** Acceleration in px per ms², in a direction between the angles in degrees. */
    public void setAccelerationRange(float minAcceleration, float maxAcceleration, int minAngle, int maxAngle) {
        initializers.add(new AccelerationInitializer(minAcceleration, maxAcceleration, minAngle, maxAngle));
    }

    /** The rotation in degrees that each particle is drawn at. */
    public void setFrameRange(int minFrame, int maxFrame) {
        initializers.add(new FrameInitializer(minFrame, maxFrame));
    }

    public void addModifier(ParticleModifier modifier) {
        modifiers.add(modifier);
    }

    public void setParentViewGroup(ViewGroup parent) {
        this.parent = parent;
    }

    /** Emits count particles, at most maxParticles, at (x, y) of the parent view, once. */
    public void emit(int x, int y, int count) {
        long now = SystemClock.uptimeMillis();
        if (view == null) {
            view = new ParticleView(activity);
            parent.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            handler.postDelayed(frame, FRAME_MS);
        }
        for (int i = 0; i < count && view.particles.size() < maxParticles; i++) {
            Particle particle = new Particle();
            for (ParticleInitializer initializer : initializers) {
                initializer.initialize(particle, random);
            }
            particle.start(x, y, now);
            particle.update(now, timeToLive, modifiers);
            view.particles.add(particle);
        }
        view.invalidate();
    }

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            long now = SystemClock.uptimeMillis();
            for (Iterator<Particle> it = view.particles.iterator(); it.hasNext(); ) {
                if (!it.next().update(now, timeToLive, modifiers)) {
                    it.remove();
                }
            }
            if (view.particles.isEmpty()) {
                parent.removeView(view);
                view = null;
                return;
            }
            view.invalidate();
            handler.postDelayed(this, FRAME_MS);
        }
    };

    /** Draws the living particles of one system; its parent holds it while they live. */
    public class ParticleView extends View {
        public final List<Particle> particles = new ArrayList<Particle>();

        ParticleView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            for (Particle particle : particles) {
                particle.draw(canvas, drawable);
            }
        }
    }
}

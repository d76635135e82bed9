/*
 * Drives a particle's float scale between two values over a time window, holding the start value
 * before the window and the end value after it. Inside the window the elapsed fraction goes
 * through the interpolator, linear by default, and the result is not rounded.
 */
package app.particle.fade;

import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import app.particle.Particle;

public class ScaleModifier implements ParticleModifier {
    private long startTime;
    private long endTime;
    private long duration;
    private float startValue;
    private float endValue;
    private float delta;
    private Interpolator interpolator;

    public ScaleModifier(float startValue, float endValue,
               long startTime, long endTime) {
        this(startValue, endValue, startTime, endTime, new LinearInterpolator());
    }

    public ScaleModifier(float startValue, float endValue,
               long startTime, long endTime, Interpolator interpolator) {
        this.startValue = startValue;
        this.endValue = endValue;
        this.startTime = startTime;
        this.endTime = endTime;
        this.duration = this.endTime - this.startTime;
        this.delta = this.endValue - this.startValue;
        this.interpolator = interpolator;
    }

    @Override
    public void update(Particle particle, long now) {
        if (now < startTime) {
            particle.scale = startValue;
        }
        else if (now > endTime) {
            particle.scale = endValue;
        }
        else {
            // duration is a long, so the 1f factor makes the division floating point. For example,
            // a window from 100 to 300 at now 150 gives 0.25, and a scale going from 1 to 2
            // becomes 1.25.
            float time = (now - startTime) * 1f / duration;
            particle.scale = startValue + (interpolator.getInterpolation(time) * delta);
        }
    }
}

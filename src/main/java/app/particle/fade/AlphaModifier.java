/*
 * Drives a particle's integer alpha from a start value to an end value over a time window. Before
 * startTime it holds startValue and after endTime it holds endValue. In between, the elapsed
 * fraction passes through the interpolator, which is linear by default.
 */
package app.particle.fade;

import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import app.particle.Particle;

public class AlphaModifier implements ParticleModifier {
    private long startTime;
    private long endTime;
    private float duration;
    private int startValue;
    private int endValue;
    private float delta;
    private Interpolator interpolator;

    public AlphaModifier(int startValue, int endValue,
               long startTime, long endTime) {
        this(startValue, endValue, startTime, endTime, new LinearInterpolator());
    }

    public AlphaModifier(int startValue, int endValue,
               long startTime, long endTime, Interpolator interpolator) {
        this.startValue = startValue;
        this.endValue = endValue;
        this.startTime = startTime;
        this.endTime = endTime;
        // Span and change are computed once, so each update only has to scale the eased fraction.
        this.duration = this.endTime - this.startTime;
        this.delta = this.endValue - this.startValue;
        this.interpolator = interpolator;
    }

    @Override
    public void update(Particle particle, long now) {
        if (now < startTime) {
            particle.alpha = startValue;
        }
        else if (now > endTime) {
            particle.alpha = endValue;
        }
        else {
            // Example: a window from 0 to 1000 at now 250 gives 0.25. With alpha going from 255 to
            // 0 and linear easing, the result is 255 + 0.25 × -255 = 191.25, which the cast cuts
            // to 191.
            float time = (now - startTime) * 1f / duration;
            particle.alpha = (int)(startValue + (interpolator.getInterpolation(time) * delta));
        }
    }
}

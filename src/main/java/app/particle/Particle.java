package app.particle;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import java.util.List;

import app.particle.fade.ParticleModifier;

/**
 * One particle: the initializers set its start, the modifiers change it with its age, in ms.
 */
public class Particle {
    public int alpha = 255;
    public float scale = 1f;
    public float speedX;
    public float speedY;
    public float accelerationX;
    public float accelerationY;
    /** Rotation in degrees. */
    public int frame;

    float x;
    float y;
    private float initialX;
    private float initialY;
    private long startTime;

    void start(float x, float y, long startTime) {
        this.initialX = this.x = x;
        this.initialY = this.y = y;
        this.startTime = startTime;
    }

    /**
     * Moves the particle to where it is at time now, by its speed and acceleration per ms, and
     * applies every modifier with its age. Returns false once its time to live is up.
     */
    boolean update(long now, long timeToLive, List<ParticleModifier> modifiers) {
        long age = now - startTime;
        if (age >= timeToLive) {
            return false;
        }
        x = initialX + speedX * age + accelerationX * age * age / 2f;
        y = initialY + speedY * age + accelerationY * age * age / 2f;
        for (ParticleModifier modifier : modifiers) {
            modifier.update(this, age);
        }
        return true;
    }

    /** Draws the drawable centred on the particle, turned by its frame, at its scale and alpha. */
    void draw(Canvas canvas, Drawable drawable) {
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        canvas.save();
        canvas.translate(x, y);
        canvas.rotate(frame);
        canvas.scale(scale, scale);
        drawable.setBounds(-width / 2, -height / 2, width - width / 2, height - height / 2);
        drawable.setAlpha(alpha);
        drawable.draw(canvas);
        canvas.restore();
    }
}

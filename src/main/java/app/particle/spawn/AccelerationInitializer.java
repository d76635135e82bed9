/*
 * Gives a new particle a random acceleration vector. The magnitude is drawn uniformly between the
 * two bounds and the direction is a whole number of degrees; cosine and sine then split it into X
 * and Y components.
 */
package app.particle.spawn;

import java.util.Random;

import app.particle.Particle;

public class AccelerationInitializer implements ParticleInitializer {
    private float minAcceleration;
    private float maxAcceleration;
    private int minAngle;
    private int maxAngle;

    public AccelerationInitializer(float minAcceleration, float maxAcceleration, int minAngle, int maxAngle) {
        this.minAcceleration = minAcceleration;
        this.maxAcceleration = maxAcceleration;
        this.minAngle = minAngle;
        this.maxAngle = maxAngle;
    }

    @Override
    public void initialize(Particle particle, Random random) {
        // When the bounds differ, the angle is an integer from minAngle inclusive to maxAngle
        // exclusive. Equal bounds give that one fixed angle.
        double angle = minAngle != maxAngle ?
                random.nextInt(maxAngle - minAngle) + minAngle :
                minAngle;
        double acceleration = minAcceleration + (random.nextFloat() * (maxAcceleration - minAcceleration));

        // Degrees to radians. For example, 90 gives π/2, so X is about 0 and Y equals acceleration.
        double radianAngle = (float)(angle * Math.PI / 180);
        particle.accelerationX = (float)(acceleration * Math.cos(radianAngle));
        particle.accelerationY = (float)(acceleration * Math.sin(radianAngle));
    }

}

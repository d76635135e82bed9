package app.particle.spawn;

import java.util.Random;

import app.particle.Particle;

/**
 * Sets a particle's starting acceleration from a random magnitude and a random direction given in
 * degrees.
 */
public class AccelerationInitializer implements ParticleInitializer {
    private float minSpeed;
    private float maxSpeed;
    private int minAngle;
    private int maxAngle;

    public AccelerationInitializer(float minSpeed, float maxSpeed, int minAngle, int maxAngle) {
        this.minSpeed = minSpeed;
        this.maxSpeed = maxSpeed;
        this.minAngle = minAngle;
        this.maxAngle = maxAngle;
    }

    @Override
    public void initialize(Particle particle, Random random) {
        // Equal bounds skip nextInt, which needs a positive bound. Otherwise the angle falls in
        // [minAngle, maxAngle), so minAngle must be below maxAngle.
        double carAngle = minAngle != maxAngle ?
                (float) (random.nextInt(maxAngle - minAngle) + minAngle) :
                minAngle;
        double carSpeed = minSpeed + (random.nextFloat() * (maxSpeed - minSpeed));

        // Degrees to radians. For example, 90 gives π/2, so X is about 0 and Y equals carSpeed.
        double radianAngle = (float)(carAngle * Math.PI / 180);
        particle.accelerationX = (float)(carSpeed * Math.cos(radianAngle));
        particle.accelerationY = (float)(carSpeed * Math.sin(radianAngle));
    }

}

/*
 * Gives a new particle a random velocity: a speed uniform between the bounds and an integer-degree
 * direction, converted to X and Y components. The constructor moves negative angles into range and
 * orders the pair, so min is at or below max when an angle is drawn.
 */
package app.particle.spawn;

import java.util.Random;

import app.particle.Particle;

public class SpeedInitializer implements ParticleInitializer {
    private float minSpeed;
    private float maxSpeed;
    private int minAngle;
    private int maxAngle;

    public SpeedInitializer(float minSpeed, float maxSpeed, int minAngle, int maxAngle) {
        this.minSpeed = minSpeed;
        this.maxSpeed = maxSpeed;

        // Normalize angles
        this.minAngle = minAngle;
        this.maxAngle = maxAngle;
        // Adds 360 until the angle is non-negative, so -90 and -45 become 270 and 315. Values
        // above 360 are kept as they are.
        while (this.minAngle < 0) {
            this.minAngle += 360;
        }
        while (this.maxAngle < 0) {
            this.maxAngle += 360;
        }
        if (this.minAngle > this.maxAngle) {
            int tmp = this.minAngle;
            this.minAngle = this.maxAngle;
            this.maxAngle = tmp;
        }
    }

    @Override
    public void initialize(Particle particle, Random random) {
        float speed = minSpeed + (random.nextFloat() * (maxSpeed - minSpeed));
        // The angle is an integer from minAngle inclusive to maxAngle exclusive, or the single
        // value when both match.
        double angle = maxAngle != minAngle ?
                random.nextInt(maxAngle - minAngle) + minAngle :
                minAngle;

        double radianAngle = (float)(angle * Math.PI / 180);
        particle.speedX = (float)(speed * Math.cos(radianAngle));
        particle.speedY = (float)(speed * Math.sin(radianAngle));
    }
}

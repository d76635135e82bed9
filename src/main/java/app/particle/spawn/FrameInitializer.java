/*
 * Picks a random starting frame for each particle.
 */
package app.particle.spawn;

import java.util.Random;

import app.particle.Particle;

public class FrameInitializer implements ParticleInitializer {
    private int minFrame;
    private int maxFrame;

    public FrameInitializer(int minFrame, int maxFrame) {
        this.minFrame = minFrame;
        this.maxFrame = maxFrame;
    }

    @Override
    public void initialize(Particle particle, Random random) {
        // Range is minFrame inclusive to maxFrame exclusive; bounds 2 and 5 give 2, 3 or 4.
        particle.frame = random.nextInt(maxFrame - minFrame) + minFrame;
    }
}

/*
 * Contract that sets a new particle's starting values from a random source.
 */
package app.particle.spawn;

import java.util.Random;

import app.particle.Particle;

public interface ParticleInitializer {
    public void initialize(Particle particle, Random random);
}

/*
 * Contract for a change applied to a particle at a given time.
 */
package app.particle.fade;

import app.particle.Particle;

public interface ParticleModifier {
    public void update(Particle particle, long now);
}

/*
 * Checks the particle code against hand-worked values. Modifiers hold their ends outside their
 * time window and move between them inside it. The speed initializer turns an angle and a speed
 * into x and y parts. A particle moves by speed and acceleration until its time to live is up.
 */
package app.particle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Random;

import app.particle.fade.AlphaModifier;
import app.particle.fade.ParticleModifier;
import app.particle.fade.ScaleModifier;
import app.particle.spawn.SpeedInitializer;

@RunWith(RobolectricTestRunner.class)
public class ParticleTest {

    @Test
    public void modifiersMoveWithinTheirWindowAndHoldTheEndsOutside() {
        Particle p = new Particle();
        AlphaModifier fade = new AlphaModifier(255, 0, 1000, 4000);
        fade.update(p, 500);
        assertEquals(255, p.alpha);
        fade.update(p, 2500);
        // Age 2500 is halfway through the 1000 to 4000 window: (2500 − 1000) / 3000 = 0.5, between
        // 255 and 0.
        assertEquals(127, p.alpha);
        fade.update(p, 5000);
        assertEquals(0, p.alpha);

        ScaleModifier grow = new ScaleModifier(0.1f, 1.7f, 1000, 3000);
        grow.update(p, 0);
        assertEquals(0.1f, p.scale, 1e-6);
        grow.update(p, 2000);
        // Age 2000 is half of the 1000 to 3000 window: 0.1 + 0.5 × 1.6 = 0.9.
        assertEquals(0.9f, p.scale, 1e-6);
        grow.update(p, 9000);
        assertEquals(1.7f, p.scale, 1e-6);
    }

    @Test
    public void speedAnglesAreNormalisedAndSwapped() {
        Particle p = new Particle();
        new SpeedInitializer(2, 2, -90, -90).initialize(p, new Random(1));
        // −90 degrees at speed 2 gives cos 0 and sin −1, so (0, −2).
        assertEquals(0, p.speedX, 1e-5);
        assertEquals(-2, p.speedY, 1e-5);

        // (180, 90) is swapped to (90, 180): every direction then has x <= 0 and y >= 0.
        SpeedInitializer swapped = new SpeedInitializer(1, 1, 180, 90);
        Random random = new Random(7);
        for (int i = 0; i < 50; i++) {
            swapped.initialize(p, random);
            assertTrue(p.speedX <= 1e-6 && p.speedY >= 0);
        }
    }

    @Test
    public void particleMovesBySpeedAndAccelerationUntilItsTimeIsUp() {
        Particle p = new Particle();
        p.speedX = 0.1f;
        p.accelerationY = 0.002f;
        p.start(10, 20, 1000);
        assertTrue(p.update(1100, 4000, Collections.<ParticleModifier>emptyList()));
        // Age 100 gives x = 10 + 0.1 × 100 = 20 and y = 20 + 0.002 × 100² / 2 = 30.
        assertEquals(20, p.x, 1e-4);
        assertEquals(30, p.y, 1e-4);
        // Age 4000 equals the time to live, and update returns false from age >= timeToLive on.
        assertFalse(p.update(5000, 4000, Collections.<ParticleModifier>emptyList()));
    }
}

/*
 * Tests two services: the watch message listener that switches fast smoking on the open cigarette,
 * and the live wallpaper engine's background bitmap. message() builds a MessageEvent whose int
 * payload is narrowed to bytes. cigaretteWithWatch starts the cigarette screen before setting up
 * the service, delivers the messages in order and returns the cigarette view so its touchHeld flag
 * can be checked. The wallpaper test reads the engine's private background field by reflection
 * after each surface change.
 */
package com.zenrarix.virtualsmoking;

import static com.zenrarix.virtualsmoking.Screens.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.service.wallpaper.WallpaperService;

import com.google.android.gms.wearable.MessageEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    private static MessageEvent message(final String path, final int... payload) {
        return new MessageEvent() {
            public String getPath() {
                return path;
            }

            public byte[] getData() {
                byte[] data = new byte[payload.length];
                // Each int is cast to a byte, keeping only its low 8 bits. A new array is built on
                // every call.
                for (int i = 0; i < data.length; i++) data[i] = (byte) payload[i];
                return data;
            }
        };
    }

    private CigaretteSmokeView cigaretteWithWatch(MessageEvent... messages) {
        MainActivity activity = start(MainActivity.class, intent(MainActivity.class).putExtra("show_cigarette", true));
        WearMessageListenerService service = Robolectric.setupService(WearMessageListenerService.class);
        for (MessageEvent message : messages) {
            service.onMessageReceived(message);
        }
        return (CigaretteSmokeView) activity.findViewById(R.id.mainview_cigarette_smoke);
    }

    @Test
    public void watchStartsAndStopsFastSmoking() {
        assertTrue(cigaretteWithWatch(message("/smoke_cig", 0, 0, 0, 1)).touchHeld);
        // A payload of 1 turns touchHeld on and a payload of 0 turns it off. The last message
        // decides.
        assertFalse(cigaretteWithWatch(message("/smoke_cig", 0, 0, 0, 1), message("/smoke_cig", 0, 0, 0, 0)).touchHeld);
    }

    @Test
    public void unknownPayloadOrPathChangesNothing() {
        CigaretteSmokeView cigarette = cigaretteWithWatch(message("/smoke_cig", 0, 0, 0, 1),
                message("/smoke_cig", 0, 0, 1, 0), message("/other", 0, 0, 0, 0));
        assertTrue(cigarette.touchHeld);
    }

    @Test
    public void payloadIsBigEndian() {
        assertEquals(1, WearMessageListenerService.bytesToInt(new byte[]{0, 0, 0, 1}));
        assertEquals(256, WearMessageListenerService.bytesToInt(new byte[]{0, 0, 1, 0}));
        // Read big-endian, the bytes 1, 2, 3, 4 give 0x01020304. A fifth byte is not read.
        assertEquals(0x01020304, WearMessageListenerService.bytesToInt(new byte[]{1, 2, 3, 4, 9}));
    }

    @Test
    public void wallpaperHoldsTheBackgroundScaledToTheSurfaceAndItsNewSize() throws Exception {
        WallpaperService.Engine engine = Robolectric.setupService(CigaretteWallpaperService.class).onCreateEngine();
        // A 200x300 surface must leave background at exactly that size.
        engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, 200, 300);
        Field field = engine.getClass().getDeclaredField("background");
        field.setAccessible(true);
        Bitmap background = (Bitmap) field.get(engine);
        assertEquals(200, background.getWidth());
        assertEquals(300, background.getHeight());

        // Turned while shown: the same surface takes the new size.
        engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, 300, 200);
        background = (Bitmap) field.get(engine);
        assertEquals(300, background.getWidth());
        assertEquals(200, background.getHeight());
    }
}

/*
 * Checks that music, effects and vibration follow their settings. The device is swapped for a
 * dynamic proxy that counts vibrate calls and forwards every call to the real device, which the
 * finally block puts back. Phone.field reads private fields reflectively to inspect the player and
 * tune.
 */
import static org.junit.Assert.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

public class SoundTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void soundAndVibrationFollowTheirSettings() throws Exception {
        final Device device = DeviceFactory.getDevice();
        final int[] vibrations = {0};
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[]{Device.class}, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                if (method.getName().equals("vibrate")) {
                    vibrations[0]++;
                }
                return method.invoke(device, args);
            }
        }));
        try {
            SoundPlayer sound = Phone.game().sound;
            sound.playMusicSet2();
            sound.playCoin();
            // The coin effect replaces the music player and plays once, with a loop count of 1.
            assertEquals(1, Phone.field(Phone.field(sound, "player"), "iLoopCount"));
            // the effect leaves the music, which play() starts again, looping
            sound.play();
            assertEquals("/music_bridge.mid", Phone.field(sound, "tune"));
            // A loop count of -1 makes the restarted tune loop without end.
            assertEquals(-1, Phone.field(Phone.field(sound, "player"), "iLoopCount"));
            GameScreen2.vibrate(50, 100);
            assertEquals(1, vibrations[0]);
            Phone.startMenu();
            // These menu choices first leave sound off, so no player exists; the later choice also
            // stops vibrate from reaching the device, keeping the count at 1.
            Phone.choose(1);
            Phone.choose(0);
            assertNull(Phone.field(sound, "player"));
            Phone.choose(1);
            sound.playCoin();
            assertNull(Phone.field(sound, "player"));
            GameScreen2.vibrate(50, 100);
            assertEquals(1, vibrations[0]);
        } finally {
            DeviceFactory.setDevice(device);
        }
    }
}

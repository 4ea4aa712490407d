/*
 * Loads eight tone resources into static Sound fields and plays them on request. It records the
 * last one played so stopSound can halt it. loadSounds must run before any play method, since each
 * play method calls play on its cached field. Every play method does nothing while soundEnabled is
 * false.
 */
package unnamed;

import com.nokia.mid.sound.Sound;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.midlet.MIDlet;

public class SoundManager {
    private static boolean soundEnabled = true;
    private static Sound titleSound;
    private static Sound end1Sound;
    private static Sound end2Sound;
    private static Sound end3Sound;
    private static Sound fx1Sound;
    private static Sound fx2Sound;
    private static Sound fx3Sound;
    private static Sound fx4Sound;
    private static Sound currentSound = null;
    private static Random random = new Random();

    // Load a sound resource into memory.
    public static Sound loadSound(MIDlet midlet, String resourcePath, byte[] buffer) throws Exception {
        // Each resource is read in chunks through the shared buffer until the stream ends.
        DataInputStream input = new DataInputStream(midlet.getClass().getResourceAsStream(resourcePath));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int bytesRead;
        // A read can return fewer bytes than the buffer holds, so only bytesRead bytes are copied;
        // stale bytes from an earlier, longer read never reach the output.
        while ((bytesRead = input.read(buffer)) != -1) {
            out.write(buffer, 0, bytesRead);
        }
        byte[] data = out.toByteArray();
        Sound sound = new Sound(data, 1); // tone format
        input.close();
        return sound;
    }

    // Initialize and cache all sound effects.
    public static void loadSounds(MIDlet midlet) {
        // If any load throws, the catch ends the whole sequence, so the sounds after the failing
        // one keep their previous value, which is null on a first call.
        try {
            byte[] buffer = new byte[1000];
            titleSound = loadSound(midlet, "/title.ott", buffer);
            end1Sound = loadSound(midlet, "/end1.ott", buffer);
            end2Sound = loadSound(midlet, "/end2.ott", buffer);
            end3Sound = loadSound(midlet, "/end3.ott", buffer);
            fx1Sound = loadSound(midlet, "/fx1.ott", buffer);
            fx2Sound = loadSound(midlet, "/fx2.ott", buffer);
            fx3Sound = loadSound(midlet, "/fx3.ott", buffer);
            fx4Sound = loadSound(midlet, "/fx4.ott", buffer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Stop the current sound if any.
    public static void stopSound() {
        if (currentSound != null) {
            currentSound.stop();
            // Clearing the reference makes a second stopSound call do nothing.
            currentSound = null;
        }
    }

    public static void playTitle() {
        if (soundEnabled) {
            // A loop count of 2 plays the title tune twice; the end and effect sounds pass 1 for a
            // single play.
            titleSound.play(2);
            currentSound = titleSound;
        }
    }

    public static void playEnd1() {
        if (soundEnabled) {
            end1Sound.play(1);
            currentSound = end1Sound;
        }

    }

    public static void playEnd2() {
        if (soundEnabled) {
            end2Sound.play(1);
            currentSound = end2Sound;
        }
    }

    public static void playEnd3() {
        if (soundEnabled) {
            end3Sound.play(1);
            currentSound = end3Sound;
        }
    }

    public static void playRandomFx() {
        if (soundEnabled) {
            // nextInt can be negative, and Java's % keeps the sign of the dividend, so this yields
            // -3 to 3; for example -7 % 4 is -3, which the next step turns into 3, selecting case
            // 3.
            int soundIndex = (random.nextInt() % 4);
            if (soundIndex < 0) {
                soundIndex = -soundIndex;
            }
            switch (soundIndex) {
                case 0:
                    fx1Sound.play(1);
                    currentSound = fx1Sound;
                    break;
                case 1:
                    fx2Sound.play(1);
                    currentSound = fx2Sound;
                    break;
                case 2:
                    fx3Sound.play(1);
                    currentSound = fx3Sound;
                    break;
                case 3:
                    fx4Sound.play(1);
                    currentSound = fx4Sound;
                    break;

            }
        }
    }

}

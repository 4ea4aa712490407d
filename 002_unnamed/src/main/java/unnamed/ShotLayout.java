package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shot sprite frames, cut from the 13-pixel-wide horizontal strip in {@code /shots.png}.
 */
public final class ShotLayout {
    final boolean tall;

    public ShotLayout(final boolean tall) {
        this.tall = tall;
    }

    /**
     * Row height for the selected layout.
     */
    public final int getRowHeight() {
        return tall ? 20 : 19;
    }

    /**
     * Cuts the first four 13x19 frames out of {@code /shots.png}.
     */
    public static Image[] loadShotFrames() throws IOException {
        final Image source = Image.createImage("/shots.png");
        final Image[] frames = new Image[4];
        int xOffset = 0;
        // Frame i draws the strip at x = -13 * i, so frame 2 uses offset -26. Anchor 20 is
        // TOP|LEFT. Filling all four frames needs a strip at least 52 px wide.
        for (int i = 0; i < frames.length; ++i) {
            frames[i] = Image.createImage(13, 19);
            frames[i].getGraphics().drawImage(source, xOffset, 0, Graphics.TOP | Graphics.LEFT);
            xOffset -= 13;
        }
        return frames;
    }
}

/*
 * Supplies fixed layout sizes and per-level tuning values through getters that return constants,
 * and builds sprite frames by cutting rectangles out of PNG resources. Each sheet loader reads one
 * resource with Image.createImage and passes every rectangle to cropImage, which copies that
 * region into a new image of its own. Level-keyed getters give explicit values for levels 1 to 4
 * and a fallback for any other level. Nothing is cached, so each loader call reads its sheet again
 * and throws if the resource cannot be read.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AssetLoader {
    public int getSpacing() {
        return 4;
    }

    public int getFieldHeight() {
        return 10;
    }

    public int getRowSpacing() {
        return 14;
    }

    public int getTrackWidth() {
        return 75;
    }

    public int getColumnCount() {
        return 3;
    }

    public int getBarWidth() {
        return 96;
    }

    public int getPanelHeight() {
        return 64;
    }

    public int getLaneCount() {
        return 3;
    }

    public int getTitleHeight() {
        return 58;
    }

    public int getMarkerHeight() {
        return 30;
    }

    public int getButtonWidth() {
        return 56;
    }

    public int getButtonHeight() {
        return 48;
    }

    public int getIconSize() {
        return 20;
    }

    public int getCellWidth() {
        return 17;
    }

    public Image loadImage(String path) throws Exception {
        return Image.createImage(path);
    }

    public int getSkyWidth() {
        return 79;
    }

    public int getHudHeight() {
        return 59;
    }

    public int getMenuOffset() {
        return 10;
    }

    /**
     * Levels 1 to 4 are matched exactly; any other value, including 0 or a negative level, takes
     * the fallback, so getStepA(3) gives 19 and getStepA(7) gives 8.
     */
    public int getStepA(int lvl) {
        if (lvl == 1) {
            return 11;
        } else if (lvl == 2) {
            return 14;
        } else if (lvl == 3) {
            return 19;
        } else if (lvl == 4) {
            return 23;
        } else {
            return 8;
        }
    }

    public int getStepB(int lvl) {
        if (lvl == 1) {
            return 10;
        } else if (lvl == 2) {
            return 12;
        } else if (lvl == 3) {
            return 16;
        } else if (lvl == 4) {
            return 19;
        } else {
            return 7;
        }
    }

    public int getStepC(int lvl) {
        if (lvl == 1) {
            return 7;
        } else if (lvl == 2) {
            return 17;
        } else if (lvl == 3) {
            return 29;
        } else if (lvl == 4) {
            return 45;
        } else {
            return 0;
        }
    }

    /**
     * Level 4 and the fallback both give 30, so levels above 4 behave like level 4 here.
     */
    public int getStepD(int lvl) {
        if (lvl == 1) {
            return 26;
        } else if (lvl == 2) {
            return 25;
        } else if (lvl == 3) {
            return 26;
        } else if (lvl == 4) {
            return 30;
        } else {
            return 30;
        }
    }

    public int getShadowSize() {
        return 14;
    }

    /**
     * Level 3 gives 0, the same value as the fallback.
     */
    public int getLevelSpeed(int lvl) {
        if (lvl == 1) {
            return 30;
        } else if (lvl == 2) {
            return 56;
        } else if (lvl == 3) {
            return 0;
        } else if (lvl == 4) {
            return 26;
        } else {
            return 0;
        }
    }

    /**
     * The test is strictly greater than 2, so levels 1 and 2 give 0 and level 3 and above give 14.
     */
    public int getBonusAmount(int lvl) {
        if (lvl > 2) {
            return 14;
        } else {
            return 0;
        }
    }

    public int getMaxSegments() {
        return 77;
    }

    public int getMaxLives() {
        return 88;
    }

    public int getOffsetX() {
        return 55;
    }

    /**
     * Frames are stacked vertically, each starting where the previous one ends: 8+1=9, 9+2=11,
     * 11+2=13, 13+3=16, and they grow in size with the index.
     */
    public Image[] loadTrackImages() throws Exception {
        Image fullImg = Image.createImage("/track.png");
        Image[] frames = new Image[5];

        frames[0] = cropImage(fullImg, 0, 8, 6, 1);
        frames[1] = cropImage(fullImg, 0, 9, 8, 2);
        frames[2] = cropImage(fullImg, 0, 11, 11, 2);
        frames[3] = cropImage(fullImg, 0, 13, 16, 3);
        frames[4] = cropImage(fullImg, 0, 16, 22, 3);

        return frames;
    }

    /**
     * Each frame's top is the previous top plus the previous height: 0+5=5, 5+8=13, 13+10=23,
     * 23+13=36.
     */
    public Image[] loadSignImages() throws Exception {
        Image fullImg = Image.createImage("/sign.png");
        Image[] frames = new Image[5];

        frames[0] = cropImage(fullImg, 0, 0, 6, 5);
        frames[1] = cropImage(fullImg, 0, 5, 9, 8);
        frames[2] = cropImage(fullImg, 0, 13, 12, 10);
        frames[3] = cropImage(fullImg, 0, 23, 17, 13);
        frames[4] = cropImage(fullImg, 0, 36, 23, 16);

        return frames;
    }

    /**
     * Same stacking as the sign sheet: 0+5=5, 5+7=12, 12+9=21, 21+10=31.
     */
    public Image[] loadPostImages() throws Exception {
        Image fullImg = Image.createImage("/post.png");
        Image[] frames = new Image[5];

        frames[0] = cropImage(fullImg, 0, 0, 2, 5);
        frames[1] = cropImage(fullImg, 0, 5, 3, 7);
        frames[2] = cropImage(fullImg, 0, 12, 4, 9);
        frames[3] = cropImage(fullImg, 0, 21, 5, 10);
        frames[4] = cropImage(fullImg, 0, 31, 6, 12);

        return frames;
    }

    /**
     * The background takes rows 0 to 11 of the sky sheet; loadSkyBorder starts at row 12, directly
     * below it.
     */
    public Image loadSkyBackground() throws Exception {
        Image fullImg = Image.createImage("/sky.png");
        return cropImage(fullImg, 0, 0, 64, 12);
    }

    public Image loadSkyBorder() throws Exception {
        Image fullImg = Image.createImage("/sky.png");
        return cropImage(fullImg, 0, 12, 64, 17);
    }

    /**
     * These tiles fill rows 0 to 7 of the track sheet (tops 0, 1, 2, 4, 6), and the last one ends
     * at row 8, where loadTrackImages starts its frames.
     */
    public Image[] loadTrackTiles() throws Exception {
        Image fullImg = Image.createImage("/track.png");
        Image[] tiles = new Image[5];

        tiles[0] = cropImage(fullImg, 0, 0, 1, 1);
        tiles[1] = cropImage(fullImg, 0, 1, 2, 1);
        tiles[2] = cropImage(fullImg, 0, 2, 3, 2);
        tiles[3] = cropImage(fullImg, 0, 4, 4, 2);
        tiles[4] = cropImage(fullImg, 0, 6, 5, 2);

        return tiles;
    }

    /**
     * Eleven cells of width getSpacing() (4) are cut from left to right, so cell i starts at x =
     * 4*i and cell 10 covers x 40 to 43. Each cell uses the full sheet height.
     */
    public Image[] loadNumberImages() throws Exception {
        Image fullImg = null;
        fullImg = Image.createImage("/numbers.png");

        int startX = 0;
        Image[] digits = new Image[11];

        for (int i = 0; i < 11; i++) {
            digits[i] = cropImage(fullImg, startX, 0, getSpacing(), fullImg.getHeight());
            startX += getSpacing();
        }

        return digits;
    }

    /**
     * The negative offset shifts the source so that point (x, y) lands at the origin, and the
     * w-by-h canvas clips the rest. Images made by createImage(w, h) are mutable, start all white
     * and are opaque in MIDP, so any area the source does not cover stays white.
     */
    public Image cropImage(Image source, int x, int y, int w, int h) {
        Image img = Image.createImage(w, h);
        Graphics g = img.getGraphics();
        g.drawImage(source, -x, -y, Graphics.TOP | Graphics.LEFT);
        return img;
    }
}

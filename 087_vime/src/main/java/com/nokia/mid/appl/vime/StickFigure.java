package com.nokia.mid.appl.vime;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The StickFigure class draws and animates the stick figure. Body part dimensions and
 * animations are loaded from resources, and each animation frame is reached by
 * interpolating the current pose values towards the frame's values.
 */
public class StickFigure {
    /**
     * Figure dimensions: entries 0..7 come from bodyParts, entries 8..14 from altBodyParts.
     */
    public static short[] params;
    public static int centerX; // horizontal position of the stick figure
    public static int centerY; // vertical position of the stick figure
    public static int bodyPartIndex = 0; // set copied into params[0..7] (see setBodyPart)
    public static int altBodyPartIndex = 0; // set copied into params[8..14] (see setAltBodyPart)
    // Current pose values, 25 of them, driven by the animations
    public static int[] pose;
    // Fill colours of the figure
    public static int redColor, darkColor, lightColor;
    // Body part parameter sets loaded from bodyparts.dat
    public static short[][] bodyParts;
    /**
     * Rows of 7, copied into params[8..14].
     */
    public static short[][] altBodyParts;
    /**
     * Shared scratch buffers, overwritten by every set*Points and compute*Segment call. The
     * largest polygon uses 6 entries.
     */
    public static int[] polyX, polyY; // used to draw VIME polygon

    // named animations
    public static Vector animations;
    // animation being played
    public static short[][] currentAnimation;
    // current animation frame and tick within it
    public static int frameIndex, frameTick;

    public static short[][] defaultAnimation;
    public static short[][] fidgetAnimation;

    /**
     * Constructor, initialize all the static parameters used for the VIME logic.
     */
    public StickFigure() {
        // Load body part and animation data.
        loadBodyParts();
        loadAnimations();
        // Copy the selected body part sets into params.
        params = new short[15];
        // setBodyPart skips the copy when the index is unchanged, so index 0 depends on this
        // initial copy.
        System.arraycopy(bodyParts[bodyPartIndex], 0, params, 0, 8);
        System.arraycopy(altBodyParts[altBodyPartIndex], 0, params, 8, 7);
        // Pose indices: 1-2 and 5-6 hand offsets, 3/7 hand transforms, 4/8 hand image frames, 9-10
        // and 12-13 foot offsets, 11/14 foot transforms, 15-16 face, 17-18 head top, 19-20 torso
        // top, 21-22 compface offset, 23-24 held prop index.
        pose = new int[25];

        resetPose();
        centerX = 0;
        centerY = 0;
        polyX = new int[32];
        polyY = new int[32];
        redColor = 0xFF0000;
        darkColor = 0x6655BB;
        lightColor = 0xFFEE99;
    }

    /**
     * Reads the body part sets from the bodyparts.dat resource. Does nothing if they
     * are already loaded.
     */
    public void loadBodyParts() {
        // The fields are static, so a second StickFigure reuses the loaded sets. Read errors are
        // ignored, and a short file leaves unread entries at 0.
        if (bodyParts != null) {
            return;
        }
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(getClass().getResourceAsStream("/bodyparts.dat"));
            short numBodyParts = dis.readShort(); // number of normal bodyparts
            short numAltBodyParts = dis.readShort(); // number of alternate bodyparts
            bodyParts = new short[numBodyParts][8]; // Allocate array
            for (int i = 0; i < numBodyParts; i++) { // Read as short
                for (int j = 0; j < 8; j++) {
                    bodyParts[i][j] = dis.readShort();
                }
            }
            altBodyParts = new short[numAltBodyParts][7]; // Allocate array
            for (int i = 0; i < numAltBodyParts; i++) { // Read as short
                for (int j = 0; j < 7; j++) {
                    altBodyParts[i][j] = dis.readShort();
                }
            }
        } catch (Exception e) {
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (Exception e) {
                }
            }
        }
        System.gc();
    }

    /**
     * Reads the animations from the animations.dat resource. Does nothing if they
     * are already loaded. The file holds:<br>
     * animation count (short), then for each animation:<br>
     * – animation name (UTF string)<br>
     * – frame count (short)<br>
     * – 25 signed bytes per frame, one for each pose value<br>
     */
    public void loadAnimations() {
        if (animations != null) {
            return;
        }
        animations = new Vector();
        DataInputStream buffer = null;
        try {
            buffer = new DataInputStream(getClass().getResourceAsStream("/animations.dat"));
            short animationCount = buffer.readShort();
            for (int i = 0; i < animationCount; i++) {
                String animationName = buffer.readUTF();
                short animationSize = buffer.readShort();
                // frame[0] is the frame duration in ticks, and entries 1..24 are pose values.
                // readByte is signed, so values lie in -128..127 before transform decoding.
                short[][] animation = new short[animationSize][25];
                for (int frame = 0; frame < animationSize; frame++) {
                    for (int part = 0; part < 25; part++) {
                        animation[frame][part] = buffer.readByte();
                        if (isFlipped(part)) {
                            // Rotation and flip values are packed into one byte. The low two bits
                            // count quarter turns (0, 90, 180 or 270). The bits above are shifted
                            // up by 11, so bit 2 becomes DirectGraphics.FLIP_HORIZONTAL (0x2000)
                            // and bit 3 becomes FLIP_VERTICAL (0x4000). For example, byte 5
                            // becomes 90 | 0x2000.
                            animation[frame][part] = (short) (((animation[frame][part] & 3) * 90) | ((animation[frame][part] & 0xfffc) << 11));
                        }
                    }
                }
                NGameMidlet.putNamed(animations, animationName, animation);
            }
        } catch (Exception e) {
        } finally {
            if (buffer != null) {
                try {
                    buffer.close();
                } catch (Exception e) {
                }
            }
        }
        defaultAnimation = (short[][]) NGameMidlet.getNamed(StickFigure.animations, "default");
        // A 1x1 array used only as a marker. updateAnimation compares it by identity and never
        // reads its frames; registering it lets setAnimation("fidget") select it.
        fidgetAnimation = new short[1][1];
        NGameMidlet.putNamed(animations, "fidget", fidgetAnimation);
        System.gc();
    }

    /**
     * Draw the VIME stick figure.
     * 
     * @param g Canvas on wich the stickfigure is drawn
     * @param clipHeadRegion whether parts of the figure are clipped to the top stripe
     */
    public synchronized static void paint(Graphics g, boolean clipHeadRegion) {
        // The clip starts at minus half the screen size, so the origin is expected at the screen
        // centre. It keeps the top 70 rows. Drawing order matters: arms and feet go under the
        // torso, and hands and face go over everything.
        if (clipHeadRegion) { // Clip to a 70 pixel stripe at the top
            g.clipRect(-(NGameMidlet.screenWidth / 2), -(NGameMidlet.screenHeight / 2),
                    NGameMidlet.screenWidth,
                    50 + 20);
        } else { // Arms and feet are only drawn without clipping
            drawArms(g);
            drawFeet(g);
        }
        drawTorso(g);
        drawHips(g);
        if (clipHeadRegion) {
            // Legs are drawn unclipped; the clip is set again only for the head.
            NGameMidlet.resetClip(g); // Clear clipping
        }
        drawLegs(g);
        if (clipHeadRegion) {
            g.clipRect(-(NGameMidlet.screenWidth / 2), -(NGameMidlet.screenHeight / 2),
                    NGameMidlet.screenWidth,
                    50 + 20);
        }
        drawHead(g);
        if (clipHeadRegion) {
            NGameMidlet.resetClip(g);
        }
        drawHands(g);
        drawFace(g);
    }

    /**
     * Draw the body of the vime figure
     *
     * @param g the Graphics context used for drawing
     */
    static void drawTorso(Graphics g) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        int numPoints = setTorsoPoints();
        // DirectGraphics takes ARGB colours; OR-ing in 0xFF000000 makes the fill opaque.
        dg.fillPolygon(polyX, 0, polyY, 0, numPoints, 0xFF000000 | darkColor);
        // A nonzero params[12] selects the full outline here and light arms in drawArms. Zero
        // draws only the top edge.
        if (params[12] != 0) {
            // Outline the whole polygon
            dg.drawPolygon(polyX, 0, polyY, 0, numPoints, 0xFF000000);
        } else {
            g.setColor(0);
            g.drawLine(polyX[0], polyY[0], polyX[1], polyY[1]);
        }
    }

    /**
     * Initialize the coordinates for the body polygon to be displayed
     *
     * @return Number of points in the poly set
     */
    static int setTorsoPoints() {
        int i = 0;
        polyX[i] = centerX - params[11] / 2 + pose[19];
        polyX[i + 1] = centerX + params[11] / 2 + pose[19];

        polyX[i + 2] = centerX + pose[19];

        polyY[i] = centerY + pose[20];
        polyY[i + 1] = polyY[i];
        polyY[i + 2] = polyY[i] + params[9];
        return 3; // Number of points in polygon
    }

    /**
     * Draw the arms.
     *
     * @param g Drawing context
     */
    static void drawArms(Graphics g) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        int numPoints = setTorsoPoints();
        short boneLength = params[10];
        // The torso points are copied to locals because computeArmSegment overwrites polyX/polyY,
        // and the second arm needs the same base points.
        int shoulderCenter = polyX[0];
        int shoulderLx = polyX[1];
        int shoulderUy = polyY[0];
        int shoulderJoint = polyX[2]; // Common joins of both arms
        int shoulderJointY = polyY[2];

        int armColor = darkColor;
        if (params[12] != 0) {
            armColor = lightColor;
        }

        numPoints = computeArmSegment(0, shoulderCenter, shoulderUy, shoulderJoint, shoulderJointY);
        dg.fillPolygon(polyX, 0, polyY, 0, numPoints, 0xFF000000 | armColor);

        // Draw three sides of the arm outline using simple lines.
        g.setColor(0);
        // Edge 0 to 1 lies along the torso and is left without an outline.
        g.drawLine(polyX[1], polyY[1], polyX[2], polyY[2]);
        g.drawLine(polyX[2], polyY[2], polyX[3], polyY[3]);
        g.drawLine(polyX[3], polyY[3], polyX[0], polyY[0]);

        // Then repeat for second arm
        numPoints = computeArmSegment(1, shoulderLx, shoulderUy, shoulderJoint, shoulderJointY);
        dg.fillPolygon(polyX, 0, polyY, 0, numPoints, 0xFF000000 | armColor);

        g.setColor(0);
        g.drawLine(polyX[1], polyY[1], polyX[2], polyY[2]);
        g.drawLine(polyX[2], polyY[2], polyX[3], polyY[3]);
        g.drawLine(polyX[3], polyY[3], polyX[0], polyY[0]);
    }

    /**
     * Calculate arm segment points.
     *
     * @param side Side to draw, 0 or 1.
     * @param sx x of the first base point
     * @param sy y of the first base point
     * @param sl x of the second base point
     * @param sr y of the second base point
     * @return Size of poly
     */
    static int computeArmSegment(int side, int sx, int sy, int sl, int sr) {
        int jointCenterX = (sx + sl) >> 1;
        int jointCenterY = (sy + sr) >> 1;
        // This end point is the same point drawFeet uses for foot "side".
        int gloveX = centerX + pose[9 + side * 3] + (side == 0 ? -13 : 13);
        int gloveY = centerY + params[8] + pose[10 + side * 3];
        int angle = NGameMidlet.atan2(gloveY - jointCenterY, gloveX - jointCenterX);
        angle += (side == 0 ? 64 : -64);
        // Create segment
        int px = NGameMidlet.cos(angle) * params[10] / 2 >> 14;
        int py = NGameMidlet.sin(angle) * params[10] / 2 >> 14;
        // Compute poly coordinates
        polyX[0] = sx;
        polyY[0] = sy;
        polyX[1] = sl;
        polyY[1] = sr;
        polyX[2] = gloveX - px;
        polyY[2] = gloveY - py;
        polyX[3] = gloveX + px;
        polyY[3] = gloveY + py;
        return 4;
    }

    /**
     * Draw the body part in the hips
     *
     * @param g Drawing context
     */
    static void drawHips(Graphics g) {
        // Nothing to draw when params[13] is zero.
        if (params[13] == 0) {
            return;
        }

        setTorsoPoints();
        int shoulderCenter = polyX[0];
        int shoulderLx = polyX[1];
        int shoulderUy = polyY[0];

        int hipsCX, hipsCY;
        hipsCX = (pose[9] + pose[12]) >> 1;
        hipsCY = params[8] + ((pose[10] + pose[13]) >> 1);

        // Point at params[13]/params[8] of the way from pose[19..20] towards the hip centre. With
        // a ratio of 1/2, pose[19] = 0 and hipsCX = 10, x1 is 5. params[8] must be nonzero
        // whenever params[13] is.
        int x1 = pose[19] + ((hipsCX - pose[19]) * params[13] / params[8]);
        int y1 = pose[20] + ((hipsCY - pose[20]) * params[13] / params[8]);
        // polyX[0..1] still hold the torso's top corners. The corners run left-top, right-top,
        // right-bottom, left-bottom, so the quad does not cross itself.
        polyX[2] = centerX + x1 + params[14] / 2;
        polyX[3] = centerX + x1 - params[14] / 2;
        polyY[0] = shoulderUy;
        polyY[1] = shoulderUy;
        polyY[2] = centerY + y1;
        polyY[3] = polyY[2];

        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        dg.fillPolygon(polyX, 0, polyY, 0, 4, 0xFF000000 | darkColor);
        dg.drawPolygon(polyX, 0, polyY, 0, 4, 0xFF000000);
    }

    /**
     * Draw the red six-point polygon and the image above it
     *
     * @param g drawing context
     */
    static void drawHead(Graphics g) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        int numPoints = setHeadPoints();
        dg.fillPolygon(polyX, 0, polyY, 0, numPoints, 0xFF000000 | redColor);
        dg.drawPolygon(polyX, 0, polyY, 0, numPoints, 0xFF000000);

        NGameMidlet.drawImage(g, MakeoverScreen.tileKeys[11], centerX + pose[17], centerY - params[0] + pose[18], Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Set the coordinates of the six-point polygon drawn by drawHead
     *
     * @return Number of points in the polygon set
     */
    static int setHeadPoints() {
        // Point at params[5]/params[0] of the way from the base (pose[19..20]) to the top
        // (pose[17..18]). With 20/40, pose[17] = 4 and pose[19] = 0, x is 2. params[0] must be
        // nonzero.
        int x = (pose[17] - pose[19]) * params[5] / params[0] + pose[19];
        int y = (pose[18] - pose[20]) * params[5] / params[0] + pose[20];
        int i = 0;
        polyX[i] = centerX - params[6] / 2 + pose[19];
        polyX[i + 1] = centerX - params[4] / 2 + x;
        polyX[i + 2] = centerX - params[1] / 2 + pose[17];
        polyX[i + 3] = centerX + params[1] / 2 + pose[17];
        polyX[i + 4] = centerX + params[4] / 2 + x;
        polyX[i + 5] = centerX + params[6] / 2 + pose[19];

        polyY[i] = centerY + pose[20];
        polyY[i + 1] = centerY - params[5] + y;
        polyY[i + 2] = centerY - params[0] + pose[18];
        polyY[i + 3] = polyY[i + 2];
        polyY[i + 4] = polyY[i + 1];
        polyY[i + 5] = polyY[i];
        return 6; // Number of points in polygon
    }

    /**
     * Draw Legs.
     *
     * @param g Drawing context
     */
    static void drawLegs(Graphics g) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        int numPoints = setHeadPoints();
        short legLength = params[3];
        short boneLength = params[2];
        // Copied before computeLegSegment overwrites polyX/polyY, since the second leg and the
        // discs still need these points.
        int kneeLx = polyX[2];
        int kneeRx = polyX[3];
        // The base y is half of params[2] below the top corners of the head polygon.
        int kneeCY = polyY[2] + boneLength / 2;
        int legColor;
        if (params[7] != 0) {
            legColor = lightColor;
        } else {
            legColor = redColor;
        }

        numPoints = computeLegSegment(0, kneeLx, kneeCY);
        dg.fillPolygon(polyX, 0, polyY, 0, numPoints, 0xFF000000 | legColor);
        dg.drawPolygon(polyX, 0, polyY, 0, numPoints, 0xFF000000);

        // Then repeat for second leg
        numPoints = computeLegSegment(1, kneeRx, kneeCY);
        dg.fillPolygon(polyX, 0, polyY, 0, numPoints, 0xFF000000 | legColor);
        dg.drawPolygon(polyX, 0, polyY, 0, numPoints, 0xFF000000);

        g.setColor(legColor);
        // Discs of diameter params[2] over the segment bases are painted after the outlines, so
        // they round off the joint.
        g.fillArc(kneeLx - boneLength / 2, kneeCY - boneLength / 2,
                boneLength, boneLength,
                0, 360);
        g.fillArc(kneeRx - boneLength / 2, kneeCY - boneLength / 2,
                boneLength, boneLength,
                0, 360);
    }

    /**
     * Calculate leg segment points
     *
     * @param side which side to draw, 0 or 1
     * @param kx x of the base point
     * @param ky y of the base point
     * @return size of poly
     */
    static int computeLegSegment(int side, int kx, int ky) {
        int i = 0;
        int hipCenterX, hipCenterY;
        // This is the same point drawHands uses for hand "side", so each hand sits on the far end
        // of a segment.
        hipCenterX = centerX + pose[1 + side * 4] + (side == 0 ? -28 : 28);
        hipCenterY = centerY + pose[2 + side * 4] + 0;
        int angle = NGameMidlet.atan2(hipCenterY - ky, hipCenterX - kx);
        angle += (side == 0 ? 64 : -64);
        // Half widths at the far end (params[3]) and at the base point (params[2])
        int px = NGameMidlet.cos(angle) * params[3] / 2 >> 14;
        int py = NGameMidlet.sin(angle) * params[3] / 2 >> 14;
        int qx = NGameMidlet.cos(angle) * params[2] / 2 >> 14;
        int qy = NGameMidlet.sin(angle) * params[2] / 2 >> 14;
        // Compute poly coordinates
        polyX[i] = hipCenterX + px;
        polyY[i] = hipCenterY + py;
        i = 1;
        polyX[i] = hipCenterX - px;
        polyY[i] = hipCenterY - py;
        i = 2;
        polyX[i] = kx - qx;
        polyY[i] = ky - qy;
        i = 3;
        polyX[i] = kx + qx;
        polyY[i] = ky + qy;
        return 4;
    }

    /**
     * Draw character hands and the objects they hold, if any
     *
     * @param g drawing context
     */
    static void drawHands(Graphics g) {
        setHeadPoints();
        int ankleX = polyX[2];
        int otherAnkleX = polyX[3];
        int kneeCY = polyY[2] + params[2] / 2;

        // Draw both hands
        for (int i = 0; i < 2; i++) {
            int x, y, frame, angle;
            x = centerX + pose[1 + i * 4] + (i == 0 ? -28 : 28);
            y = centerY + pose[2 + i * 4] + 0;
            frame = pose[4 + i * 4]; // hand image frame
            angle = pose[3 + i * 4];
            VirtualMeMidlet.drawImageFrame(g, "handtest",
                    x, y, 20, 20, frame, Graphics.VCENTER | Graphics.HCENTER,
                    i == 0 ? angle : angle ^ DirectGraphics.FLIP_HORIZONTAL);

            // Draw objects held in hands
            if (pose[23 + i] >= 0) {
                String s = PlayLevel.props[pose[23 + i]].imageKey;
                if (s != null) {
                    NGameMidlet.drawImage(g, s, x, y, Graphics.VCENTER | Graphics.HCENTER);
                }
            }
        }
    }

    /**
     * Draw the character feet
     *
     * @param g drawing context
     */
    static void drawFeet(Graphics g) {
        for (int i = 0; i < 2; i++) {
            int x, y, angle;
            x = centerX + pose[9 + i * 3] + (i == 0 ? -13 : 13);
            y = centerY + params[8] + pose[10 + i * 3];
            angle = pose[11 + i * 3];
            int dx = 0, dy = 0, an = 0;
            // Only exact 0, 90 and 270 get offsets. Any other transform, including one with a flip
            // bit, draws at the foot point with anchor 0.
            if (angle == 0) {
                dx = MakeoverScreen.feetX * (i == 0 ? -1 : 1);
                dy = MakeoverScreen.feetY;
                an = (i == 0 ? Graphics.RIGHT : Graphics.LEFT) | Graphics.TOP;
            } else if (angle == 90) {
                dx = MakeoverScreen.feetY * (i == 0 ? 1 : -1);
                dy = MakeoverScreen.feetX;
                an = (i == 0 ? Graphics.RIGHT : Graphics.LEFT) | Graphics.TOP;
            } else if (angle == 270) {
                dx = MakeoverScreen.feetY * (i == 0 ? -1 : 1);
                dy = -MakeoverScreen.feetX;
                an = (i == 0 ? Graphics.RIGHT : Graphics.LEFT) | Graphics.BOTTOM;
            }
            VirtualMeMidlet.drawCachedImage(g, MakeoverScreen.tileKeys[14], x + dx, y + dy, an, i == 0 ? angle : angle ^ DirectGraphics.FLIP_HORIZONTAL);
        }
    }

    /**
     * Draw the character face
     *
     * @param g drawing context
     */
    static void drawFace(Graphics g) {
        // The face is always drawn unclipped, whatever clipHeadRegion is.
        NGameMidlet.resetClip(g);
        int x, y;
        x = centerX + pose[15];
        y = centerY - params[0] + pose[16];
        // The same image is drawn once anchored RIGHT and once flipped and anchored LEFT at the
        // same x, giving a symmetric whole.
        VirtualMeMidlet.drawCachedImage(g, MakeoverScreen.tileKeys[8], x + MakeoverScreen.earsX, y + MakeoverScreen.earsY, Graphics.BOTTOM | Graphics.RIGHT, 0);
        VirtualMeMidlet.drawCachedImage(g, MakeoverScreen.tileKeys[8], x - MakeoverScreen.earsX, y + MakeoverScreen.earsY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);

        NGameMidlet.drawImage(g, MakeoverScreen.tileKeys[0], x, y + 4, Graphics.BOTTOM | Graphics.RIGHT);
        VirtualMeMidlet.drawCachedImage(g, MakeoverScreen.tileKeys[0], x, y + 4, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);

        // Draw composite face
        NGameMidlet.drawImage(g, "compface",
                x + pose[21], y + MakeoverScreen.mouthY + pose[22], Graphics.BOTTOM | Graphics.HCENTER);
        NGameMidlet.drawImage(g, MakeoverScreen.tileKeys[2], x, y + MakeoverScreen.headAxisY, Graphics.BOTTOM | Graphics.RIGHT);
        VirtualMeMidlet.drawCachedImage(g, MakeoverScreen.tileKeys[2], x, y + MakeoverScreen.headAxisY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
    }

    /**
     * Select the body part set copied into params[0..7].
     *
     * @param i index into bodyParts
     */
    static void setBodyPart(int i) {
        if (i != bodyPartIndex) {
            bodyPartIndex = i;
            System.arraycopy(bodyParts[bodyPartIndex], 0, params, 0, 8);
        }
    }

    /**
     * Select the alternative body part set copied into params[8..14].
     *
     * @param i index into altBodyParts
     */
    static void setAltBodyPart(int i) {
        if (altBodyPartIndex != i) {
            altBodyPartIndex = i;
            System.arraycopy(altBodyParts[altBodyPartIndex], 0, params, 8, 7);
        }
    }

    /**
     * Start an animation from its name
     */
    public synchronized static void setAnimation(String an) {
        short[][] animation = (short[][]) NGameMidlet.getNamed(animations, an);
        if (animation == null) {
            clearAnimation();
        } else if (animation != currentAnimation) {
            // if this animation differs from the one being played, start it
            currentAnimation = animation;
            frameIndex = frameTick = 0;
        }
    }

    /**
     * Reset pose
     */
    public synchronized static void clearAnimation() {
        currentAnimation = null;
        resetPose();
    }

    /**
     * Reset pose to the default
     */
    static void resetPose() {
        for (int i = 0; i < 25; i++) {
            pose[i] = 0;
        }
        // Rest pose: hands at transform 90, feet at 0, and no props.
        pose[3] = 90;
        pose[7] = 90;
        pose[4] = MakeoverScreen.handsRestFrame;
        pose[8] = MakeoverScreen.handsRestFrame;
        pose[11] = 0;
        pose[14] = 0;
        pose[23] = -1;
        pose[24] = -1;
    }

    /**
     * Advance animation
     */
    public synchronized static void updateAnimation() {
        // These synchronized static methods share the class lock with paint, so the pose does not
        // change during a paint.
        if (currentAnimation == fidgetAnimation) {
            // if we're in 'fidgeting' mode, randomize the pose every fourth tick
            if (++frameTick >= 4) {
                for (int i = 0; i < 21; i++) {
                    if (isInterpolated(i)) {
                        // nextInt() % 2 gives -1, 0 or 1, so interpolated values jitter by one
                        // pixel around 0.
                        pose[i] = (short) (NGameMidlet.random.nextInt() % 2);
                    }
                }
                // The loop never touches switched values or 21..24. Setting them to rest here
                // means fidgeting after another animation drops that animation's transforms, hand
                // frames and props.
                pose[3] = pose[7] = 90;
                pose[4] = pose[8] = MakeoverScreen.handsRestFrame;
                pose[11] = pose[14] = 0;
                pose[21] = pose[22] = 0;
                pose[23] = pose[24] = -1;
                frameTick = 0;
            }
        } else if (currentAnimation != null) {
            frameTick++;
            short[] frame = currentAnimation[frameIndex];
            short duration = frame[0];
            // Steps left, counting this tick. Each tick moves 1/steps of the remaining distance,
            // and the last tick (steps 1) lands exactly on the frame value. With duration 4, going
            // from 0 to 8 gives 0, 2, 4, 6, 8. frame[0] is the duration and must be at least 1.
            int interpolationSteps = duration - frameTick + 1;
            for (int i = 1; i < 25; i++) {
                if (!isInterpolated(i)) {
                    // Values that cannot be blended (image transforms, hand frames, held props)
                    // switch at half the frame. With duration 4 that is tick 2; with duration 1 it
                    // is at once.
                    if (frameTick >= duration >> 1) {
                        pose[i] = frame[i];
                    }
                } else {
                    pose[i] += (frame[i] - pose[i]) / interpolationSteps;
                }
            }
            // Because frameTick starts at 0 and rises by 1, it always meets a positive duration
            // exactly. A finished animation falls back to "default"; the default itself requests
            // "" instead.
            if (frameTick == duration) {
                frameTick = 0;
                // advance to next animation frame
                if (++frameIndex >= currentAnimation.length) {
                    // move to default or other pose
                    setAnimation(currentAnimation == defaultAnimation ? "" : "default");
                }
            }
        }
    }

    /**
     * Whether a pose value is interpolated between frames rather than switched
     */
    static boolean isInterpolated(int i) {
        return (i != 3 && i != 7 && i != 4 && i != 8 && i != 11 && i != 14 && i != 23 && i != 24);
    }

    /**
     * Whether a pose value holds an encoded image transform (rotation and flip flags)
     */
    static boolean isFlipped(int i) {
        return (i == 3 || i == 7 || i == 11 || i == 14);
    }
}

/*
 * Runs the whole game on one background thread: nested blocking menus, track loading, per-frame
 * car physics and collision, 3D drawing through the javax.microedition.m3g API, results and
 * unlocks, and a two-player race over a Bluetooth link. run() loads shared assets and loops over
 * menus whose handlers call startRace or resumeRace, which call runFrame and renderFrame until the
 * race ends. renderFrame draws whatever screenState selects, so most blocking loops set
 * screenState, render, and restore the old value. Track data sits in 256 reusable TrackSegment
 * records, and only the 16 TrackBlock meshes near the camera are rebuilt, segment n going to block
 * n % 16. Single-player progress is copied into the save profile each frame so a race can be
 * resumed.
 */
package com.nokia.mid.appl.rally3d;

import com.nokia.mid.ui.DeviceControl;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

/**
 * A game canvas that is also the Runnable for its own game thread; all game logic runs on that
 * thread, while hideNotify and showNotify only set the hidden flag or refresh the Graphics.
 */
final class RallyCanvas extends BaseCanvas implements Runnable {

    /**
     * Called when the canvas leaves the screen; an interactive runFrame then returns -1, and
     * runMenuLoop clears the flag together with the key state.
     */
    protected final void hideNotify() {
        hidden = true;
    }

    /**
     * Fetches a fresh Graphics on return, since renderFrame draws only through screenGraphics.
     */
    protected final void showNotify() {
        screenGraphics = getGraphics();
        repaint();
    }

    /**
     * Takes a Graphics at once so screenGraphics is set before the game thread starts drawing.
     */
    public RallyCanvas(TheMidlet midlet) {
        super(midlet);
        screenGraphics = getGraphics();
    }

    /**
     * Starts the game thread only on the first call, so later calls do nothing. Bluetooth support
     * is detected by looking up the javax.bluetooth LocalDevice class by name; without it the
     * multiplayer menu item and the two Bluetooth help pages are left out.
     */
    final void initScreen() {
        if (gameThread == null) {
            super.initScreen();
            gameThread = new Thread(this);
            gameThread.start();
            try {
                Class.forName("javax.bluetooth.LocalDevice");
                bluetoothAvailable = true;
            } catch (ClassNotFoundException ex) {
                bluetoothAvailable = false;
            }
        }
    }

    /**
     * Stores the viewport and passes the same rectangle to Graphics3D and to TrackBlock, which
     * draws billboards in 2D over the 3D view. setupCamera reads viewportWidth and viewportHeight
     * afterwards for the aspect ratio, so this must run before it.
     */
    private void applyViewport(int x, int y, int width, int height) {
        viewportX = x;
        viewportY = y;
        viewportWidth = width;
        viewportHeight = height;
        graphics3D.setViewport(viewportX, viewportY, viewportWidth, viewportHeight);
        TrackBlock.setViewport(viewportX, viewportY, viewportWidth, viewportHeight);
    }

    /**
     * Creates the camera once and reuses it, then sets a 60 degree field of view with near plane 1
     * and far plane 128; a 176 by 208 viewport gives an aspect of about 0.85. The projection is
     * copied into a new Transform each time because drawRace passes it to
     * TrackBlock.drawBillboards.
     */
    private void setupCamera() {
        if (camera == null) {
            camera = new Camera();
            cameraTransform = new Transform();
        }
        camera.setPerspective(60.0F, (float) viewportWidth / viewportHeight, 1.0F, 128.0F);
        projection = new Transform();
        camera.getProjection(projection);
        graphics3D.setCamera(camera, null);
    }

    // Moves the chase camera towards the car, keeping it the given distance behind.
    private void updatePlayerCamera(float distance) {
        // Heading closes one sixth of the gap to the car's yaw per call: car at 60 and camera at 0
        // gives 10. Only x and z copy the car here; height eases separately.
        cameraState.heading += (carState.rotation.values[1] - cameraState.heading) / 6.0F;
        cameraState.position.values[0] = carState.position.values[0];
        cameraState.position.values[2] = carState.position.values[2];
        float targetHeight = carState.position.values[1] + 3.5F;
        float rise = targetHeight - cameraState.position.values[1];
        // Height closes 1/1.6 of the gap to 3.5 above the car, so a gap of 1.6 lifts the camera by
        // 1.
        cameraState.position.values[1] += rise / 1.6F;
        float[] position = cameraState.position.values;
        // Backs off along the camera's own heading, not the car's: heading 0 and distance 8 put
        // the camera 8 units further along +z than the car, heading 90 puts it 8 units toward -x.
        position[0] = (float) (position[0] - Math.sin(cameraState.heading * 3.141592653589793 / 180.0) * distance);
        position[2] = (float) (position[2] + Math.cos(cameraState.heading * 3.141592653589793 / 180.0) * distance);
    }

    // Recreates the sound player when none exists or the current one stopped working.
    private void initSound() {
        // A missing player is created at once, but a dead one is rebuilt at most once per second,
        // so a failing audio player is not recreated every frame. If the media-based player throws
        // while being built, the plain Controller is used instead, and start() runs on whichever
        // was made.
        long currentTimeMillis = System.currentTimeMillis();
        if (soundPlayer == null || soundPlayer != null && !soundPlayer.alive && currentTimeMillis > lastSoundInit + 1000L) {
            lastSoundInit = currentTimeMillis;
            try {
                soundPlayer = new MediaController();
            } catch (Exception ex) {
                soundPlayer = new Controller();
            }
            soundPlayer.start();
        }
    }

    /**
     * Draws a label and a bar for one car statistic from 0 to 100. The bar spans the right half
     * minus 6 pixels, or starts at x 6 for right-to-left text. A one pixel frame, a full 4 pixel
     * track and then the filled part are drawn in that order so each covers the last, centred on
     * the text line. Width 82 and percent 75 give a 61 pixel fill; zero draws no fill.
     */
    private void drawStatBar(Graphics graphics, String label, int y, int percent) {
        int x = screenWidth / 2;
        int width = screenWidth / 2 - 6;
        if (Strings.rightToLeft) {
            drawText(graphics, 5, y, label, -86, 9);
            x = 6;
        } else {
            drawText(graphics, 5, y, label, -86, 1);
        }
        graphics.setColor(0);
        graphics.fillRect(x - 1, y + (titleFontHeight - 4) / 2 - 1, width + 2, 6);
        graphics.setColor(16711680);
        graphics.fillRect(x, y + (titleFontHeight - 4) / 2, width, 4);
        if (percent > 0) {
            graphics.setColor(-86);
            graphics.fillRect(x, y + (titleFontHeight - 4) / 2, width * percent / 100, 4);
        }
    }

    private void drawCars(Graphics graphics) {
        // Only the four car entries get a preview, and drawing stops once scrollOffset is within 4
        // of titleBarHeight, the slid-out end of the menu animation.
        if (selectedIndex <= 3 && scrollOffset <= titleBarHeight - 4) {
            // Binds with depth buffering on; clear uses the Background built by initGraphics3D,
            // which leaves the menu image already drawn.
            graphics3D.bindTarget(graphics, true, 0);
            graphics3D.clear(background);
            worldTransform.setIdentity();
            // The car recedes as scrollOffset grows from 8 units at rest, and turns about y by
            // cameraState.heading, which drawMenu advances by 10 degrees per frame while the
            // preview is shown.
            worldTransform.postTranslate(0.0F, 0.0F, -(8.0F + scrollOffset));
            worldTransform.postRotate(35.0F, 1.0F, 0.0F, 0.0F);
            worldTransform.postRotate(cameraState.heading, 0.0F, 1.0F, 0.0F);
            carModels[selectedIndex].render(graphics3D, worldTransform);
            // Wheels are placed by chaining translations from the car origin: (1.05, -0.1, 1.5),
            // then 2.1 left, 3.1 back and 2.1 right again, giving x ±1.05 at z 1.5 and -1.6, the
            // same spots renderCar uses.
            worldTransform.postTranslate(1.05F, -0.1F, 1.5F);
            wheelModel.render(graphics3D, worldTransform);
            worldTransform.postTranslate(-2.1F, 0.0F, 0.0F);
            wheelModel.render(graphics3D, worldTransform);
            worldTransform.postTranslate(0.0F, 0.0F, -3.1F);
            wheelModel.render(graphics3D, worldTransform);
            worldTransform.postTranslate(2.1F, 0.0F, 0.0F);
            wheelModel.render(graphics3D, worldTransform);
            graphics3D.releaseTarget();
            // Statistics or the lock notice appear only when the menu has fully slid in; a locked
            // car shows the notice instead of the bars.
            if (scrollOffset == 0) {
                if (menuLocked[selectedIndex]) {
                    drawText(graphics, 0, (screenHeight - titleFontHeight) / 2, Strings.lockedText, -86, 5);
                    return;
                }
                // The three stat rows stack upward from the bottom title bar, one titleFontHeight
                // each, with 2 pixels to spare.
                int y = screenHeight - titleBarHeight - titleFontHeight * 3 - 2;
                drawStatBar(graphics, Strings.topSpeedLabel, y, carTopSpeed[selectedIndex]);
                y += titleFontHeight;
                drawStatBar(graphics, Strings.accelerationLabel, y, carAcceleration[selectedIndex]);
                y += titleFontHeight;
                drawStatBar(graphics, Strings.handlingLabel, y, carHandling[selectedIndex]);
            }
        }
    }

    /**
     * Builds the mesh used for car lights: seven vertices from carVertexCoords scaled by 0.6, one
     * RGBA colour per vertex, and six triangles listed explicitly, each a strip of length 3
     * sharing vertex 0. The blending mode is set once on a shared CompositingMode. drawLights
     * needs this first; changeState calls it in state 1 right after the car models load.
     */
    private void createLightMesh() {
        carVertexBuffer = new VertexBuffer();
        carPositions = new VertexArray(7, 3, 2);
        carPositions.set(0, 7, carVertexCoords);
        carVertexBuffer.setPositions(carPositions, 0.6F, null);
        carColors = new VertexArray(7, 4, 1);
        carColors.set(0, 7, carVertexRgba);
        carVertexBuffer.setColors(carColors);
        carAppearance = new Appearance();
        blendMode = new CompositingMode();
        blendMode.setBlending(65);
        carAppearance.setCompositingMode(blendMode);
        stripArray = new TriangleStripArray(stripIndices, stripLengths);
    }

    /**
     * Only the first four bytes of carVertexRgba, the colour and alpha of vertex 0, change here,
     * taken from the car's tail colour tables and the current brakeLight; all seven colours are
     * then uploaded again while the other six stay fixed.
     */
    private void drawLights(Graphics3D g3d, Transform transform, int car) {
        carVertexRgba[0] = (byte) tailRed[car];
        carVertexRgba[1] = (byte) tailGreen[car];
        carVertexRgba[2] = (byte) tailBlue[car];
        carVertexRgba[3] = (byte) brakeLight;
        carColors.set(0, 7, carVertexRgba);
        g3d.render(carVertexBuffer, stripArray, carAppearance, transform);
    }

    /**
     * Draws one car relative to cameraTransform, which drawRace sets up for the frame. Each wheel
     * rebuilds the full chain from the camera (translate to the car, yaw, roll, pitch, then move
     * to the wheel), so no wheel depends on the one before. Front wheels at z 1.5 also turn by
     * four times carState.steering, the rear ones at z -1.6 do not. The body comes last with roll
     * reduced by steering, which leans it in turns.
     */
    private void renderCar(Vec4 position, Vec4 rotation, int car, boolean withLights) {
        // The model faces the opposite way to the physics heading, so yaw is turned by 180 and
        // pitch and yaw are negated: rotation y 30 is drawn with yaw 150.
        float pitch = -rotation.values[0];
        float yaw = -rotation.values[1] + 180.0F;
        float roll = rotation.values[2];
        // Each angle within ±0.001 of zero is replaced by 0.001 before use; the three checks are
        // independent.
        if (pitch < 0.001F && pitch > -0.001F) {
            pitch = 0.001F;
        }
        if (yaw < 0.001F && yaw > -0.001F) {
            yaw = 0.001F;
        }
        if (roll < 0.001F && roll > -0.001F) {
            roll = 0.001F;
        }
        // Exceptions from the transform calls are swallowed, so a failed step leaves
        // worldTransform as far as it got, and the wheel is still drawn with it.
        try {
            worldTransform.set(cameraTransform);
            worldTransform.postTranslate(position.values[0], position.values[1], position.values[2]);
            worldTransform.postRotate(yaw, 0.0F, 1.0F, 0.0F);
            worldTransform.postRotate(roll, 0.0F, 0.0F, 1.0F);
            worldTransform.postRotate(pitch, 1.0F, 0.0F, 0.0F);
            worldTransform.postTranslate(1.05F, -0.1F, 1.5F);
            worldTransform.postRotate(-carState.steering * 4.0F, 0.0F, 1.0F, 0.0F);
        } catch (Exception ex) {
        }
        wheelModel.render(graphics3D, worldTransform);
        try {
            worldTransform.set(cameraTransform);
            worldTransform.postTranslate(position.values[0], position.values[1], position.values[2]);
            worldTransform.postRotate(yaw, 0.0F, 1.0F, 0.0F);
            worldTransform.postRotate(roll, 0.0F, 0.0F, 1.0F);
            worldTransform.postRotate(pitch, 1.0F, 0.0F, 0.0F);
            worldTransform.postTranslate(-1.05F, -0.1F, 1.5F);
            worldTransform.postRotate(-carState.steering * 4.0F, 0.0F, 1.0F, 0.0F);
        } catch (Exception ex) {
        }
        wheelModel.render(graphics3D, worldTransform);
        try {
            worldTransform.set(cameraTransform);
            worldTransform.postTranslate(position.values[0], position.values[1], position.values[2]);
            worldTransform.postRotate(yaw, 0.0F, 1.0F, 0.0F);
            worldTransform.postRotate(roll, 0.0F, 0.0F, 1.0F);
            worldTransform.postRotate(pitch, 1.0F, 0.0F, 0.0F);
            worldTransform.postTranslate(1.05F, -0.1F, -1.6F);
        } catch (Exception ex) {
        }
        wheelModel.render(graphics3D, worldTransform);
        try {
            worldTransform.set(cameraTransform);
            worldTransform.postTranslate(position.values[0], position.values[1], position.values[2]);
            worldTransform.postRotate(yaw, 0.0F, 1.0F, 0.0F);
            worldTransform.postRotate(roll, 0.0F, 0.0F, 1.0F);
            worldTransform.postRotate(pitch, 1.0F, 0.0F, 0.0F);
            worldTransform.postTranslate(-1.05F, -0.1F, -1.6F);
        } catch (Exception ex) {
        }
        wheelModel.render(graphics3D, worldTransform);
        try {
            worldTransform.set(cameraTransform);
            worldTransform.postTranslate(position.values[0], position.values[1], position.values[2]);
            worldTransform.postRotate(yaw, 0.0F, 1.0F, 0.0F);
            worldTransform.postRotate(roll - carState.steering, 0.0F, 0.0F, 1.0F);
            worldTransform.postRotate(pitch, 1.0F, 0.0F, 0.0F);
        } catch (Exception ex) {
        }
        carModels[car].render(graphics3D, worldTransform);
        // From the body transform the lights move up by lightOffsetY and back by lightOffsetZ,
        // then left by lightOffsetX for one lamp and right by twice that for the other, so the
        // pair sits at ±lightOffsetX. For car 0 that is ±0.7, 1.2 up and 2.8 back. Only the
        // player's car passes withLights.
        if (withLights && brakeLight > 0) {
            try {
                worldTransform.postTranslate(0.0F, lightOffsetY[car], -lightOffsetZ[car]);
                worldTransform.postTranslate(-lightOffsetX[car], 0.0F, 0.0F);
                drawLights(graphics3D, worldTransform, car);
                worldTransform.postTranslate(2.0F * lightOffsetX[car], 0.0F, 0.0F);
                drawLights(graphics3D, worldTransform, car);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Draws one race frame: a scrolling background strip with flat sky colour above and below, up
     * to six track blocks, the opponent in a two-player race, the player's car, and then the HUD
     * text. The viewport clip keeps the 2D background inside the 3D area; it is widened again
     * before the text.
     */
    private void drawRace(Graphics graphics) {
        graphics.setClip(viewportX, viewportY, viewportWidth, viewportHeight);
        // Background scroll is 5 * heading * screenWidth / 256 pixels, offset by 3600 so the value
        // is usually positive before the modulo, then moved one image width left so tiles cover x
        // from below 0. Heading 90, width 176 and a 256 wide image: 3600 - 309.375 gives 3290,
        // modulo 256 is 218, minus 256 is -38, so tiles go at -38 and 218.
        int x = (int) (-(cameraState.heading * 5.0F * screenWidth / 256.0F) + 3600.0F) % backgroundImage.getWidth()
                - backgroundImage.getWidth();
        // The strip sits 110 pixels above screen centre; the colour fills cover what the image
        // does not reach above it and down to the viewport bottom.
        int y = screenHeight / 2 - 110;
        for (; x < screenWidth; x += backgroundImage.getWidth()) {
            graphics.drawImage(backgroundImage, x, y, 0);
        }
        if (y > 0) {
            graphics.setColor(skyTopColor);
            graphics.fillRect(0, 0, screenWidth, y);
        }
        int bottom = y + backgroundImage.getHeight();
        if (bottom < viewportY + viewportHeight) {
            graphics.setColor(skyBottomColor);
            graphics.fillRect(0, bottom, screenWidth, viewportY + viewportHeight - bottom);
        }
        graphics3D.bindTarget(graphics, false, 0);
        // The view transform turns by the camera heading and then moves by the negated camera
        // position; renderCar starts every car transform from it.
        cameraTransform.setIdentity();
        cameraTransform.postRotate(cameraState.heading, 0.0F, 1.0F, 0.0F);
        cameraTransform.postTranslate(-cameraState.position.values[0], -cameraState.position.values[1],
                -cameraState.position.values[2]);
        // Draw blocks from far to near in the viewing direction.
        for (int offset = 4; offset >= -1; offset--) {
            // segment % 16 picks the block slot updateSegments filled for that segment; negative
            // segments are skipped. Offsets 4 to -1 cover six segments, one of them behind the
            // camera, and against the track direction the offsets count backwards from the camera
            // segment.
            int segment = facingForward ? cameraState.segment + offset : cameraState.segment - offset;
            if (segment >= 0) {
                int block = segment % 16;
                trackBlocks[block].render(graphics3D, cameraTransform);
                // Billboards are drawn with 2D calls, so the 3D target is released first and bound
                // again afterwards; blocks with neither billboard skip this round trip.
                if (trackBlocks[block].leftBillboard != -1 || trackBlocks[block].rightBillboard != -1) {
                    graphics3D.releaseTarget();
                    trackBlocks[block].drawBillboards(graphics, projection, cameraTransform);
                    graphics3D.bindTarget(graphics, false, 0);
                }
            }
        }
        // Mode 2 is the two-player race; the opponent is drawn without lights.
        if (raceState.mode == 2) {
            renderCar(opponentPosition, opponentRotation, opponentCar, false);
        }
        renderCar(carState.position, carState.rotation, raceState.car, true);
        graphics3D.releaseTarget();
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setFont(titleFont);
        // message carries the countdown, wrong-way, time-out and connection-lost texts set
        // elsewhere.
        if (message != null) {
            drawText(graphics, 0, screenHeight / 3, message, -86, 5);
        }
        if (showHud) {
            // The lap message under the time counts down once per drawn frame, so lapMessageTimer
            // set to twice framesPerSecond shows it for about two seconds.
            drawText(graphics, viewportX + 2, viewportY + 2, formatTime(raceState.time), hudColor, 8);
            if (lapMessageTimer > 0) {
                drawText(graphics, viewportX + 2, viewportY + 2 + titleFontHeight, lapMessage, lapMessageColor, 8);
                lapMessageTimer--;
            }
            // Speed is scaled for display, 9.5 for the speedUnits 0 label and 15 otherwise, so a
            // speed of 6.0 reads 57 or 90.
            if (profile.speedUnits == 0) {
                drawText(graphics, viewportX + 2, viewportY + 2, Strings.mphSpeedLabel + (int) (carState.speed * 9.5F), hudColor, 0);
                return;
            }
            drawText(graphics, viewportX + 2, viewportY + 2, Strings.kmhSpeedLabel + (int) (carState.speed * 15.0F), hudColor, 0);
        }
    }

    /**
     * Loads a PNG into an M3G texture. hasAlpha picks the RGBA or RGB Image2D format, and modulate
     * picks the modulate or replace texture function. The garbage collector is asked to run after
     * the image loads and again after the texture is built.
     */
    private static Texture2D loadTexture(String path, boolean hasAlpha, boolean modulate, boolean mipmapped) {
        Image image = loadImage(path);
        System.gc();
        int format = hasAlpha ? 100 : 99;
        Image2D image2D = new Image2D(format, image);
        Texture2D texture = new Texture2D(image2D);
        System.gc();
        texture.setBlending(modulate ? 227 : 228);
        return texture;
    }

    /**
     * Themes 1, 2 and 3 have their own resource folder and colours; any other value, including the
     * -1 readTrack returns on a read error, uses the default folder. Slots 0 to 2 and 4 of the
     * seven billboards come from the theme folder, slot 4 reusing the first image, while 3, 5 and
     * 6 are shared by all themes. readTrack puts slot 3 at the finish, 5 at the quarter
     * checkpoints and 6 on track 0, and random billboards come from slots 0 to 2.
     */
    private void loadTheme(int theme, boolean modulate) {
        String dir;
        switch (theme) {
            case 1:
                dir = "/winter";
                skyTopColor = -12821864;
                skyBottomColor = -2828839;
                hudColor = -86;
                break;
            case 2:
                dir = "/summer";
                skyTopColor = -10058565;
                skyBottomColor = -10198189;
                hudColor = -86;
                break;
            case 3:
                dir = "/night";
                skyTopColor = -9078942;
                skyBottomColor = -16514546;
                hudColor = -86;
                break;
            default:
                dir = "/desert";
                skyTopColor = -9667900;
                skyBottomColor = -4940137;
                hudColor = -7770560;
                break;
        }
        backgroundImage = loadImage(dir + "/background.png");
        squaresTexture = loadTexture(dir + "/squares.png", false, modulate, true);
        billboards = new Billboard[7];
        billboards[0] = new Billboard(dir + "/billboard1.png", dir + "/billboard1.off");
        billboards[1] = new Billboard(dir + "/billboard2.png", dir + "/billboard2.off");
        billboards[2] = new Billboard(dir + "/billboard3.png", dir + "/billboard3.off");
        billboards[3] = new Billboard("/billboard4.png", "/billboard4.off");
        billboards[4] = new Billboard(dir + "/billboard1.png", dir + "/billboard1.off");
        billboards[5] = new Billboard("/billboard6.png", "/billboard6.off");
        billboards[6] = new Billboard("/billboard7.png", "/billboard7.off");
    }

    /**
     * Loads four car models with their textures from /cars/1 to /cars/4 and one wheel model shared
     * by all cars; worldTransform is created here and reused by every later render and wheel
     * position call.
     */
    private void loadCarModels() {
        carModels = new Model[4];
        carTextures = new Texture2D[4];
        for (int i = 0; i < 4; i++) {
            carTextures[i] = loadTexture("/cars/" + (i + 1) + ".png", false, false, false);
            carModels[i] = new Model();
            carModels[i].load("/cars/" + (i + 1) + ".syn");
            carModels[i].setTexture(carTextures[i]);
        }
        worldTransform = new Transform();
        wheelModel = new Model();
        wheelModel.load("/cars/wheel.syn");
        wheelTexture = loadTexture("/cars/wheel.png", false, false, false);
        wheelModel.setTexture(wheelTexture);
    }

    /**
     * Menu previews use the high quality setting and races the other one; changeState calls this
     * on each switch.
     */
    private void setModelQuality(boolean racing) {
        for (int i = 0; i < 4; i++) {
            carModels[i].setHighQuality(!racing);
        }
        wheelModel.setHighQuality(!racing);
    }

    /**
     * Gets the Graphics3D singleton and sets the viewport, full screen or between the top and
     * bottom bars, then rebuilds the camera because its aspect ratio depends on the viewport. The
     * Background is made once with colour clearing off, so clearing resets only depth and keeps
     * the 2D image already drawn.
     */
    private void initGraphics3D(boolean withBars) {
        graphics3D = Graphics3D.getInstance();
        if (withBars) {
            applyViewport(0, topBarHeight, screenWidth, screenHeight - bottomBarHeight - topBarHeight);
        } else {
            applyViewport(0, 0, screenWidth, screenHeight);
        }
        setupCamera();
        if (background == null) {
            background = new Background();
            background.setColorClearEnable(false);
        }
    }

    /**
     * The 256 TrackSegment records are allocated once and refilled by readTrack, which also sets
     * segmentCount. The theme number from the file chooses textures and colours, and TrackBlock
     * gets the textures before the 16 new blocks exist. Blocks stay empty until updateSegments
     * builds them, which placeCar and resetCamera do.
     */
    private void loadTrack(int track) {
        if (trackSegments == null) {
            trackSegments = new TrackSegment[256];
            for (int i = 0; i < trackSegments.length; i++) {
                trackSegments[i] = new TrackSegment();
            }
        }
        loadTheme(readTrack("/tracks/" + trackFileNames[track], track), true);
        TrackBlock.setTextures(squaresTexture, billboards, true);
        trackBlocks = new TrackBlock[16];
        for (int i = 0; i < trackBlocks.length; i++) {
            trackBlocks[i] = new TrackBlock();
        }
    }

    /**
     * Places four wheels and four bounding corners in world space by translating to the car and
     * rotating about y by the negated yaw. Wheels sit at x ±2 and z ±4, corners at x ±6 and z ±8,
     * all at height 0, so callers take height from the ground. Index order counts: 0 and 1 lie at
     * +z, 2 and 3 at -z, even indices at +x. Either array may be null; the opponent passes null
     * corners.
     */
    private void computeWheelPositions(Vec4[] wheels, Vec4[] corners, Vec4 position, Vec4 rotation) {
        worldTransform.setIdentity();
        worldTransform.postTranslate(position.values[0], position.values[1], position.values[2]);
        worldTransform.postRotate(-rotation.values[1], 0.0F, 1.0F, 0.0F);
        if (wheels != null) {
            wheels[0].values[0] = 2.0F;
            wheels[0].values[1] = 0.0F;
            wheels[0].values[2] = 4.0F;
            wheels[1].values[0] = -2.0F;
            wheels[1].values[1] = 0.0F;
            wheels[1].values[2] = 4.0F;
            wheels[2].values[0] = 2.0F;
            wheels[2].values[1] = 0.0F;
            wheels[2].values[2] = -4.0F;
            wheels[3].values[0] = -2.0F;
            wheels[3].values[1] = 0.0F;
            wheels[3].values[2] = -4.0F;
            worldTransform.transform(wheels[0].values);
            worldTransform.transform(wheels[1].values);
            worldTransform.transform(wheels[2].values);
            worldTransform.transform(wheels[3].values);
        }
        if (corners != null) {
            corners[0].values[0] = 6.0F;
            corners[0].values[1] = 0.0F;
            corners[0].values[2] = 8.0F;
            corners[1].values[0] = -6.0F;
            corners[1].values[1] = 0.0F;
            corners[1].values[2] = 8.0F;
            corners[2].values[0] = 6.0F;
            corners[2].values[1] = 0.0F;
            corners[2].values[2] = -8.0F;
            corners[3].values[0] = -6.0F;
            corners[3].values[1] = 0.0F;
            corners[3].values[2] = -8.0F;
            worldTransform.transform(corners[0].values);
            worldTransform.transform(corners[1].values);
            worldTransform.transform(corners[2].values);
            worldTransform.transform(corners[3].values);
        }
    }

    /**
     * Settles the opponent on the ground like updateWheelContacts does for the player, but without
     * wheel speeds or gravity: a wheel with no ground keeps its last height. Roll, pitch and
     * height then follow the same formulas and ±45 limits used for the player's car.
     */
    private void updateOpponentPose() {
        computeWheelPositions(opponentWheels, null, opponentPosition, opponentRotation);
        for (int i = 0; i < 4; i++) {
            computeVisibility(opponentBlocks, opponentWheels[i]);
            float height = findGroundHeight(opponentBlocks, opponentWheels[i]);
            if (height != -999999.0F) {
                opponentWheelHeights[i] = height;
            }
        }
        opponentRotation.values[2] += ((opponentWheelHeights[3] - opponentWheelHeights[2]) * 6.0F - opponentRotation.values[2]) / 2.0F;
        if (opponentRotation.values[2] > 45.0F) {
            opponentRotation.values[2] = 45.0F;
        }
        if (opponentRotation.values[2] < -45.0F) {
            opponentRotation.values[2] = -45.0F;
        }
        opponentRotation.values[0] += ((opponentWheelHeights[2] + opponentWheelHeights[3] - opponentWheelHeights[0]
                - opponentWheelHeights[1]) * 4.0F - opponentRotation.values[0]) / 2.0F;
        if (opponentRotation.values[0] > 45.0F) {
            opponentRotation.values[0] = 45.0F;
        }
        if (opponentRotation.values[0] < -45.0F) {
            opponentRotation.values[0] = -45.0F;
        }
        opponentPosition.values[1] = (opponentWheelHeights[0] + opponentWheelHeights[1] + opponentWheelHeights[2]
                + opponentWheelHeights[3]) / 4.0F;
    }

    // Lets each wheel fall under gravity and rest on the ground below it.
    private void updateWheelContacts(float dt) {
        // Gravity scales with dt squared: at 20 frames per second dt is 0.5 and each wheel's
        // vertical speed loses 0.0875 per frame. The counters restart on every call, and
        // wheelsAirborne begins at 4 and drops for each wheel touching ground.
        float gravity = 0.35F * (dt * dt);
        wheelsOffTrack = 0;
        wheelsHitCount = 0;
        wheelsAirborne = 4;
        edgeSide = 0;
        rearWheelsOnEdge = 0;
        for (int i = 0; i < 4; i++) {
            float oldHeight = carState.wheelHeights[i];
            // newHeight is where the wheel would be after its speed is applied. findGroundHeight
            // also sets groundLane, which the edge check below reads, so it must run before that
            // check.
            float newHeight = carState.wheelHeights[i] + carState.wheelSpeeds[i];
            computeVisibility(carBlocks, carState.wheels[i]);
            float ground = findGroundHeight(carBlocks, carState.wheels[i]);
            if (ground == -999999.0F) {
                wheelsOffTrack++;
            } else {
                // A wheel that started below the ground is lifted at least as fast as the ground
                // rose since the last frame, so a climbing wheel follows the slope instead of
                // sinking.
                if (oldHeight < ground) {
                    float climb = ground - carState.groundHeights[i];
                    if (carState.wheelSpeeds[i] < climb) {
                        carState.wheelSpeeds[i] = climb;
                    }
                }
                // A wheel that would end below ground is put on it and, as above, gets at least
                // the ground's rise as speed.
                if (newHeight < ground) {
                    carState.wheelHeights[i] = ground;
                    float climb = ground - carState.groundHeights[i];
                    if (carState.wheelSpeeds[i] <= climb) {
                        carState.wheelSpeeds[i] = climb;
                    }
                } else {
                    carState.wheelHeights[i] = newHeight;
                }
                carState.groundHeights[i] = ground;
                // Lanes 2 to 4 are the middle; a wheel over lanes 0, 1, 5 or 6 counts as an edge
                // hit, rear wheels 2 and 3 are counted again in rearWheelsOnEdge, and edgeSide
                // becomes -1 for the low lanes and 1 for the high ones.
                if (groundLane > 4 || groundLane < 2) {
                    wheelsHitCount++;
                    if (i >= 2) {
                        rearWheelsOnEdge++;
                    }
                    edgeSide = groundLane < 3 ? -1 : 1;
                }
                // A wheel counts as grounded if its old or its new height was at or below the
                // ground.
                if (oldHeight <= ground || newHeight <= ground) {
                    wheelsAirborne--;
                }
            }
            // Gravity is applied to every wheel after the ground checks, including wheels with no
            // ground under them.
            carState.wheelSpeeds[i] -= gravity;
        }
        // Roll eases halfway each call toward 6 × (height of wheel 3 − height of wheel 2). A
        // difference of 2 targets 12, so from 0 roll becomes 6. Roll is held within ±45.
        carState.rotation.values[2] += ((carState.wheelHeights[3] - carState.wheelHeights[2]) * 6.0F - carState.rotation.values[2]) / 2.0F;
        if (carState.rotation.values[2] > 45.0F) {
            carState.rotation.values[2] = 45.0F;
        }
        if (carState.rotation.values[2] < -45.0F) {
            carState.rotation.values[2] = -45.0F;
        }
        // Pitch eases halfway toward 4 × (wheels 2 + 3 − wheels 0 + 1), also held within ±45.
        carState.rotation.values[0] += ((carState.wheelHeights[2] + carState.wheelHeights[3] - carState.wheelHeights[0]
                - carState.wheelHeights[1]) * 4.0F - carState.rotation.values[0]) / 2.0F;
        if (carState.rotation.values[0] > 45.0F) {
            carState.rotation.values[0] = 45.0F;
        }
        if (carState.rotation.values[0] < -45.0F) {
            carState.rotation.values[0] = -45.0F;
        }
        // Car height is the mean of the four wheel heights; a wheel with no ground keeps its
        // previous height and still counts.
        carState.position.values[1] = (carState.wheelHeights[0] + carState.wheelHeights[1] + carState.wheelHeights[2]
                + carState.wheelHeights[3]) / 4.0F;
    }

    /**
     * Overwrites all 16 flags with whether each block's bounds contain the point, so it also
     * clears earlier results; accumulateVisibility then adds more points.
     */
    private void computeVisibility(BlockFlags flags, Vec4 point) {
        for (int i = 0; i < 16; i++) {
            flags.flags[i] = trackBlocks[i].bounds.contains(point);
        }
    }

    /**
     * Sets flags for blocks containing the point without clearing the others, so a series of calls
     * gives the union.
     */
    private void accumulateVisibility(BlockFlags flags, Vec4 point) {
        for (int i = 0; i < 16; i++) {
            if (trackBlocks[i].bounds.contains(point)) {
                flags.flags[i] = true;
            }
        }
    }

    /**
     * Returns the lowest segmentIndex among flagged blocks, or -1 when none is flagged; 999 only
     * marks that nothing was found.
     */
    private int findNearestVisibleBlock(BlockFlags flags) {
        int nearest = 999;
        for (int i = 0; i < 16; i++) {
            if (flags.flags[i] && trackBlocks[i].segmentIndex < nearest) {
                nearest = trackBlocks[i].segmentIndex;
            }
        }
        if (nearest == 999) {
            return -1;
        }
        return nearest;
    }

    /**
     * Rebuilds blocks for segments segment-7 to segment+7 that exist on the track: 15 segments in
     * 16 slots, so no two in the window share a slot. Segment 20 covers 13 to 27 in slots 13, 14,
     * 15 and 0 to 11. Each block also gets its neighbours, or null at the first and last segment.
     */
    private void updateSegments(int segment) {
        for (int offset = -7; offset <= 7; offset++) {
            int index = segment + offset;
            if (index >= 0 && index < segmentCount) {
                int block = index % 16;
                TrackSegment previous = index > 0 ? trackSegments[index - 1] : null;
                TrackSegment next = index < segmentCount - 1 ? trackSegments[index + 1] : null;
                trackBlocks[block].build(index, trackSegments[index], previous, next);
            }
        }
    }

    /**
     * Chooses the edge type stored for a segment: the requested type is kept at the start of the
     * track or when it equals the previous one; otherwise the table entry for the previous and
     * requested types is used, and the following segment looks up again from that result.
     */
    private static short nextEdgeType(short type, short previous) {
        if (previous == -1) {
            return type;
        }
        if (previous == type) {
            return type;
        }
        return segmentTransitions[previous][type];
    }

    // Reads a track file into the segment list and returns its theme.
    private int readTrack(String path, int track) {
        // The file is a list of 16-bit little-endian values, each read as low byte plus 256 times
        // high byte and cast to short, so FF FF reads as -1 and FE FF as -2. A header of theme and
        // run count is followed by ten values per run. Each run repeats one segment description
        // length times while position, height, slope and heading advance.
        Transform transform = new Transform();
        Vec4 position = new Vec4(0.0F, 0.0F, 0.0F);
        // The travel direction starts along +z with length stepCount * 4 / 2 and is rotated in
        // place as the track turns.
        Vec4 direction = new Vec4(0.0F, 0.0F, TrackBlock.stepCount * 4 / 2);
        float height = 0.0F;
        float slope = 0.0F;
        float heading = 0.0F;
        try {
            InputStream in = getClass().getResourceAsStream(path);
            short theme = (short) (in.read() + in.read() * 256);
            short count = (short) (in.read() + in.read() * 256);
            short leftEdge = -1;
            short rightEdge = -1;
            segmentCount = 0;
            for (int i = 0; i < count; i++) {
                short length = (short) (in.read() + in.read() * 256);
                short turn = (short) (in.read() + in.read() * 256);
                short curvature = (short) (in.read() + in.read() * 256);
                short leftType = (short) (in.read() + in.read() * 256);
                short rightType = (short) (in.read() + in.read() * 256);
                short flags = (short) (in.read() + in.read() * 256);
                short leftBillboard = (short) (in.read() + in.read() * 256);
                short leftBillboardSize = (short) (in.read() + in.read() * 256);
                short rightBillboard = (short) (in.read() + in.read() * 256);
                short rightBillboardSize = (short) (in.read() + in.read() * 256);
                // curvature / 16384 * 1.3 is added to the slope every step, so 16384 adds 1.3;
                // turn is scaled so 2048 means 180 degrees and negated, giving -180 degrees per
                // step.
                float slopeRate = (float) (curvature / 16384.0 * 1.3);
                float turnRate = -(float) (turn * 180.0 / 2048.0);
                // Edge types advance once per segment, so a change of edge style spreads over
                // consecutive segments of the run.
                for (int j = 0; j < length; j++) {
                    leftEdge = nextEdgeType(leftType, leftEdge);
                    rightEdge = nextEdgeType(rightType, rightEdge);
                    TrackSegment segment = trackSegments[segmentCount];
                    segment.position = new Vec4(position);
                    segment.direction = new Vec4(direction);
                    segment.height = height;
                    segment.slope = slope;
                    segment.slopeRate = slopeRate;
                    segment.leftEdge = leftEdge;
                    segment.rightEdge = rightEdge;
                    segment.leftBillboard = leftBillboard;
                    segment.leftBillboardSize = leftBillboardSize;
                    segment.rightBillboard = rightBillboard;
                    segment.rightBillboardSize = rightBillboardSize;
                    segment.turnRate = turnRate;
                    segment.flags = flags;
                    segment.heading = heading;
                    // Billboard codes: -1 asks for a random slot 0 to 2 and -2 means none,
                    // becoming -1; the -1 test runs first so a converted -2 is not randomised.
                    // Sizes of -1 or below become a random 1 or 2.
                    if (segment.leftBillboard == -1) {
                        segment.leftBillboard = (short) (nextRandom() % 3);
                    }
                    if (segment.rightBillboard == -1) {
                        segment.rightBillboard = (short) (nextRandom() % 3);
                    }
                    if (segment.leftBillboard == -2) {
                        segment.leftBillboard = -1;
                    }
                    if (segment.rightBillboard == -2) {
                        segment.rightBillboard = -1;
                    }
                    if (segment.leftBillboardSize <= -1) {
                        segment.leftBillboardSize = (short) (nextRandom() % 2 + 1);
                    }
                    if (segment.rightBillboardSize <= -1) {
                        segment.rightBillboardSize = (short) (nextRandom() % 2 + 1);
                    }
                    // After a segment is stored its geometry steps forward: for each of rowCount
                    // rows the position takes the current height and moves by direction, and each
                    // row's stepCount/2 steps add slope to height, slopeRate to slope, and turn
                    // direction and heading by turnRate. The next segment starts from the advanced
                    // values.
                    segmentCount++;
                    // Rotation about y by turnRate, applied once per step.
                    transform.setIdentity();
                    transform.postRotate(turnRate, 0.0F, 1.0F, 0.0F);
                    for (int row = 0; row < TrackBlock.rowCount; row++) {
                        position.values[1] = height;
                        position.add(position, direction);
                        for (int step = 0; step < TrackBlock.stepCount / 2; step++) {
                            height += slope;
                            slope += slopeRate;
                            transform.transform(direction.values);
                            heading += turnRate;
                        }
                    }
                }
            }
            in.close();
            // Track 0 always gets billboard slot 6 on the right of segment 27, whatever the file
            // says.
            if (track == 0) {
                trackSegments[27].rightBillboard = 6;
                trackSegments[27].rightBillboardSize = 1;
            }
            // The finish lies 5 segments before the end and gets slot 3 on both sides at size 0.
            checkpoints[3] = segmentCount - 5;
            trackSegments[checkpoints[3]].leftBillboard = 3;
            trackSegments[checkpoints[3]].leftBillboardSize = 0;
            trackSegments[checkpoints[3]].rightBillboard = 3;
            trackSegments[checkpoints[3]].rightBillboardSize = 0;
            // Three checkpoints at a quarter, half and three quarters of the track get slot 5;
            // with 200 segments they are 50, 100 and 150 and the finish 195.
            for (int i = 0; i < 3; i++) {
                checkpoints[i] = segmentCount * (i + 1) / 4;
                trackSegments[checkpoints[i]].leftBillboard = 5;
                trackSegments[checkpoints[i]].leftBillboardSize = 0;
                trackSegments[checkpoints[i]].rightBillboard = 5;
                trackSegments[checkpoints[i]].rightBillboardSize = 0;
            }
            return theme;
        } catch (IOException ex) {
            // A read error returns -1, which loadTheme turns into the default theme; segments read
            // before the error stay in place.
            return -1;
        }
    }

    /**
     * Returns 1 when the car's horizontal distance to a billboard post in any flagged block is
     * under 3, else 0. A post's position is read from the block's vertices, stored as shorts at 8
     * times world scale: the left post from row 3 + leftBillboardRow, the right one from row 3 -
     * rightBillboardRow, at vertex columnCount - 2 and the vertex after it.
     */
    private int checkObstacleHit(BlockFlags flags) {
        for (int i = 0; i < 16; i++) {
            if (flags.flags[i]) {
                if (trackBlocks[i].leftBillboard > -1) {
                    int columns = TrackBlock.columnCount;
                    float x = trackBlocks[i].vertices[(columns - 2) * 3 + columns * 3 * (3 + trackBlocks[i].leftBillboardRow) + 0] / 8;
                    float z = trackBlocks[i].vertices[(columns - 2) * 3 + columns * 3 * (3 + trackBlocks[i].leftBillboardRow) + 2] / 8;
                    deltaVector.values[0] = carState.position.values[0] - x;
                    deltaVector.values[1] = 0.0F;
                    deltaVector.values[2] = carState.position.values[2] - z;
                    // Only x and z count: a car 2 beside and 2 along from a post is 2.83 away and
                    // hits.
                    float distance = (float) Math.sqrt(deltaVector.values[0] * deltaVector.values[0]
                            + deltaVector.values[2] * deltaVector.values[2]);
                    if (distance < 3.0F) {
                        return 1;
                    }
                }
                if (trackBlocks[i].rightBillboard > -1) {
                    int columns = TrackBlock.columnCount;
                    float x = trackBlocks[i].vertices[(columns - 2) * 3 + columns * 3 * (3 - trackBlocks[i].rightBillboardRow) + 3] / 8;
                    float z = trackBlocks[i].vertices[(columns - 2) * 3 + columns * 3 * (3 - trackBlocks[i].rightBillboardRow) + 5] / 8;
                    deltaVector.values[0] = carState.position.values[0] - x;
                    deltaVector.values[1] = 0.0F;
                    deltaVector.values[2] = carState.position.values[2] - z;
                    float distance = (float) Math.sqrt(deltaVector.values[0] * deltaVector.values[0]
                            + deltaVector.values[2] * deltaVector.values[2]);
                    if (distance < 3.0F) {
                        return 1;
                    }
                }
            }
        }
        return 0;
    }

    // Pushes the car out of any wall crossed by the edges of its bounding box.
    private int collideWithTrack(BlockFlags flags) {
        // nearest starts at 0, so only negative depths, corners beyond a wall, are kept; the
        // deepest over all walls wins and only that one push is applied.
        int hit = 0;
        deltaVector.values[0] = 0.0F;
        deltaVector.values[1] = 0.0F;
        deltaVector.values[2] = 0.0F;
        float nearest = 0.0F;
        for (int block = 0; block < 16; block++) {
            if (flags.flags[block]) {
                for (int wall = 0; wall < trackBlocks[block].wallCount; wall++) {
                    wallStart.set(trackBlocks[block].wallStarts[wall]);
                    wallEnd.set(trackBlocks[block].wallEnds[wall]);
                    // The wall direction between its two ends is flattened to the ground plane and
                    // normalized; the normal is that direction turned 90 degrees about y.
                    wallDirection.subtract(wallStart, wallEnd);
                    wallDirection.values[1] = 0.0F;
                    wallDirection.normalize();
                    wallNormal.values[0] = -wallDirection.values[2];
                    wallNormal.values[1] = 0.0F;
                    wallNormal.values[2] = wallDirection.values[0];
                    // For each corner, taken around the box in wheelCornerOrder, edgeSides holds
                    // the 2D cross product of the wall direction with the offset between corner
                    // and wall start; its sign tells which side of the wall line the corner is on.
                    // The fifth entry repeats the first so the fourth edge closes the box.
                    for (int corner = 0; corner < 4; corner++) {
                        cornerOffset.subtract(wallStart, carState.corners[wheelCornerOrder[corner]]);
                        cornerOffset.values[1] = 0.0F;
                        edgeSides[corner] = cornerOffset.values[0] * wallDirection.values[2]
                                - wallDirection.values[0] * cornerOffset.values[2];
                    }
                    edgeSides[4] = edgeSides[0];
                    for (int edge = 0; edge < 4; edge++) {
                        // An edge crosses the wall line when its end values differ in sign or one
                        // is zero. t is the fraction from the positive end to the crossing: values
                        // 3 and -1 give 0.75. The crossing must also lie between the wall ends,
                        // tested on x for walls running mostly along x and on z otherwise.
                        if (edgeSides[edge] * edgeSides[edge + 1] <= 0.0F) {
                            float depth;
                            if (edgeSides[edge] > 0.0F) {
                                boolean onWall = false;
                                float t = edgeSides[edge] / (edgeSides[edge] - edgeSides[edge + 1]);
                                if (!(t <= 1.0F)) {
                                    continue;
                                }
                                Vec4 from = carState.corners[wheelCornerOrder[edge]];
                                Vec4 to = carState.corners[wheelCornerOrder[edge + 1]];
                                hitPoint.values[0] = from.values[0] + t * (to.values[0] - from.values[0]);
                                hitPoint.values[2] = from.values[2] + t * (to.values[2] - from.values[2]);
                                if (Math.abs(wallNormal.values[2]) > Math.abs(wallNormal.values[0])) {
                                    if (hitPoint.values[0] >= wallStart.values[0] && hitPoint.values[0] <= wallEnd.values[0]) {
                                        onWall = true;
                                    }
                                    if (hitPoint.values[0] <= wallStart.values[0] && hitPoint.values[0] >= wallEnd.values[0]) {
                                        onWall = true;
                                    }
                                } else {
                                    if (hitPoint.values[2] >= wallStart.values[2] && hitPoint.values[2] <= wallEnd.values[2]) {
                                        onWall = true;
                                    }
                                    if (hitPoint.values[2] <= wallStart.values[2] && hitPoint.values[2] >= wallEnd.values[2]) {
                                        onWall = true;
                                    }
                                }
                                if (!onWall) {
                                    continue;
                                }
                                // Depth is the offset from the positive corner to the crossing
                                // projected on the wall normal; it is kept only if deeper than the
                                // best so far.
                                hitOffset.values[0] = hitPoint.values[0] - from.values[0];
                                hitOffset.values[1] = 0.0F;
                                hitOffset.values[2] = hitPoint.values[2] - from.values[2];
                                depth = hitOffset.dot(wallNormal);
                                if (!(depth < nearest)) {
                                    continue;
                                }
                            } else {
                                boolean onWall = false;
                                float t = edgeSides[edge + 1] / (edgeSides[edge + 1] - edgeSides[edge]);
                                if (!(t <= 1.0F)) {
                                    continue;
                                }
                                Vec4 from = carState.corners[wheelCornerOrder[edge + 1]];
                                Vec4 to = carState.corners[wheelCornerOrder[edge]];
                                hitPoint.values[0] = from.values[0] + t * (to.values[0] - from.values[0]);
                                hitPoint.values[2] = from.values[2] + t * (to.values[2] - from.values[2]);
                                if (Math.abs(wallNormal.values[2]) > Math.abs(wallNormal.values[0])) {
                                    if (hitPoint.values[0] >= wallStart.values[0] && hitPoint.values[0] <= wallEnd.values[0]) {
                                        onWall = true;
                                    }
                                    if (hitPoint.values[0] <= wallStart.values[0] && hitPoint.values[0] >= wallEnd.values[0]) {
                                        onWall = true;
                                    }
                                } else {
                                    if (hitPoint.values[2] >= wallStart.values[2] && hitPoint.values[2] <= wallEnd.values[2]) {
                                        onWall = true;
                                    }
                                    if (hitPoint.values[2] <= wallStart.values[2] && hitPoint.values[2] >= wallEnd.values[2]) {
                                        onWall = true;
                                    }
                                }
                                if (!onWall) {
                                    continue;
                                }
                                hitOffset.values[0] = hitPoint.values[0] - from.values[0];
                                hitOffset.values[1] = 0.0F;
                                hitOffset.values[2] = hitPoint.values[2] - from.values[2];
                                depth = hitOffset.dot(wallNormal);
                                if (!(depth < nearest)) {
                                    continue;
                                }
                            }
                            // The push moves by depth along the normal, against the normal since
                            // depth is negative; hitWall keeps the direction of the chosen wall.
                            deltaVector.values[0] = depth * wallNormal.values[0];
                            deltaVector.values[2] = depth * wallNormal.values[2];
                            nearest = depth;
                            hit = 1;
                            hitWall.set(wallDirection);
                        }
                    }
                }
            }
        }
        // The single push moves the car and its wheels; corners stay as they are until runFrame
        // recomputes them from the position next frame.
        if (hit > 0) {
            carState.position.add(carState.position, deltaVector);
            for (int i = 0; i < 4; i++) {
                carState.wheels[i].add(carState.wheels[i], deltaVector);
            }
        }
        return hit;
    }

    // Height of the plane through one triangle of a track quad at the given point.
    private static float groundHeight(short[] vertices, int base, Vec4 point, int triangle) {
        // The point is scaled by 8 like the stored vertices and truncated, so x 1.26 becomes 10.
        // Two edge vectors of the chosen triangle give the plane normal by cross product, and the
        // plane through vertex base+1, shared by both triangles, is solved for height. The result
        // stays at 8 times scale.
        float x = (short) (int) (point.values[0] * 8.0F);
        float z = (short) (int) (point.values[2] * 8.0F);
        float ux;
        float uy;
        float uz;
        float vx;
        float vy;
        float vz;
        // Triangle 1 uses quad vertices 1, 3 and 2, any other value vertices 0, 1 and 2, matching
        // the split quadSide reports.
        if (triangle != 1) {
            ux = vertices[(base + 1) * 3 + 0] - vertices[(base + 0) * 3 + 0];
            uy = vertices[(base + 1) * 3 + 1] - vertices[(base + 0) * 3 + 1];
            uz = vertices[(base + 1) * 3 + 2] - vertices[(base + 0) * 3 + 2];
            vx = vertices[(base + 2) * 3 + 0] - vertices[(base + 0) * 3 + 0];
            vy = vertices[(base + 2) * 3 + 1] - vertices[(base + 0) * 3 + 1];
            vz = vertices[(base + 2) * 3 + 2] - vertices[(base + 0) * 3 + 2];
        } else {
            ux = vertices[(base + 3) * 3 + 0] - vertices[(base + 1) * 3 + 0];
            uy = vertices[(base + 3) * 3 + 1] - vertices[(base + 1) * 3 + 1];
            uz = vertices[(base + 3) * 3 + 2] - vertices[(base + 1) * 3 + 2];
            vx = vertices[(base + 2) * 3 + 0] - vertices[(base + 1) * 3 + 0];
            vy = vertices[(base + 2) * 3 + 1] - vertices[(base + 1) * 3 + 1];
            vz = vertices[(base + 2) * 3 + 2] - vertices[(base + 1) * 3 + 2];
        }
        float nx = uy * vz - uz * vy;
        float ny = uz * vx - ux * vz;
        float nz = ux * vy - uy * vx;
        return -(nx * x + nz * z + -(nx * vertices[(base + 1) * 3] + ny * vertices[(base + 1) * 3 + 1]
                + nz * vertices[(base + 1) * 3 + 2])) / ny;
    }

    // Returns 0 if the point is outside the quad, else the triangle (1 or 2) that holds it.
    private static int quadSide(short[] vertices, int base, Vec4 point) {
        // The quad's corners run in the order 0, 1, 3, 2; the point is tested against each edge by
        // the sign of a 2D cross product in x and z and is outside if any result is negative, so
        // points on an edge count as inside. Inside, the diagonal from vertex 1 to vertex 2
        // chooses the half: negative means the 1, 3, 2 triangle.
        short x = (short) (int) (point.values[0] * 8.0F);
        short z = (short) (int) (point.values[2] * 8.0F);
        int dx = x - vertices[(base + 0) * 3];
        int dz = z - vertices[(base + 0) * 3 + 2];
        int edgeX = vertices[(base + 1) * 3] - vertices[(base + 0) * 3];
        if (dx * (vertices[(base + 1) * 3 + 2] - vertices[(base + 0) * 3 + 2]) - dz * edgeX < 0) {
            return 0;
        }
        dx = x - vertices[(base + 1) * 3];
        dz = z - vertices[(base + 1) * 3 + 2];
        edgeX = vertices[(base + 3) * 3] - vertices[(base + 1) * 3];
        if (dx * (vertices[(base + 3) * 3 + 2] - vertices[(base + 1) * 3 + 2]) - dz * edgeX < 0) {
            return 0;
        }
        dx = x - vertices[(base + 3) * 3];
        dz = z - vertices[(base + 3) * 3 + 2];
        edgeX = vertices[(base + 2) * 3] - vertices[(base + 3) * 3];
        if (dx * (vertices[(base + 2) * 3 + 2] - vertices[(base + 3) * 3 + 2]) - dz * edgeX < 0) {
            return 0;
        }
        dx = x - vertices[(base + 2) * 3];
        dz = z - vertices[(base + 2) * 3 + 2];
        edgeX = vertices[(base + 0) * 3] - vertices[(base + 2) * 3];
        if (dx * (vertices[(base + 0) * 3 + 2] - vertices[(base + 2) * 3 + 2]) - dz * edgeX < 0) {
            return 0;
        }
        dx = x - vertices[(base + 1) * 3];
        dz = z - vertices[(base + 1) * 3 + 2];
        edgeX = vertices[(base + 2) * 3] - vertices[(base + 1) * 3];
        if (dx * (vertices[(base + 2) * 3 + 2] - vertices[(base + 1) * 3 + 2]) - dz * edgeX < 0) {
            return 1;
        }
        return 2;
    }

    /**
     * Searches flagged blocks in index order, then lanes with non-zero laneFlags, row by row; the
     * first quad holding the point gives the height, divided back to world scale by 8, and its
     * lane is left in groundLane. Quad bases step 2 vertices per row and (rowCount + 1) * 2 per
     * lane, so each lane is a column of vertex pairs. Returns -999999 when no quad holds the
     * point, leaving groundLane unchanged.
     */
    private float findGroundHeight(BlockFlags flags, Vec4 point) {
        for (int block = 0; block < 16; block++) {
            if (flags.flags[block]) {
                for (int lane = 0; lane < 7; lane++) {
                    if (trackBlocks[block].laneFlags[lane] != 0) {
                        short[] vertices = trackBlocks[block].vertices;
                        for (int row = 0; row < TrackBlock.rowCount; row++) {
                            int base = row * 2 + lane * (TrackBlock.rowCount + 1) * 2;
                            int triangle = quadSide(vertices, base, point);
                            if (triangle != 0) {
                                float height = groundHeight(vertices, base, point, triangle);
                                groundLane = lane;
                                return height / 8.0F;
                            }
                        }
                    }
                }
            }
        }
        return -999999.0F;
    }

    /**
     * Puts the player on a segment. Blocks around it are rebuilt first so the ground search can
     * find them; the car takes the segment's position and a yaw of 180 minus the mean heading of
     * this segment and the next, so segment must be below segmentCount - 1. Speed and velocity are
     * zeroed, and each wheel is set on the ground with no vertical speed; a wheel without ground
     * keeps its old height.
     */
    private void placeCar(int segment) {
        updateSegments(segment);
        carState.position.set(trackSegments[segment].position);
        carState.rotation.values[1] = 180.0F - (trackSegments[segment].heading + trackSegments[segment + 1].heading) / 2.0F;
        computeWheelPositions(carState.wheels, carState.corners, carState.position, carState.rotation);
        carState.velocity.values[0] = 0.0F;
        carState.velocity.values[1] = 0.0F;
        carState.velocity.values[2] = 0.0F;
        carState.speed = 0.0F;
        for (int i = 0; i < 4; i++) {
            computeVisibility(carBlocks, carState.wheels[i]);
            float ground = findGroundHeight(carBlocks, carState.wheels[i]);
            if (ground != -999999.0F) {
                carState.wheelHeights[i] = ground;
                carState.groundHeights[i] = ground;
            }
            carState.wheelSpeeds[i] = 0.0F;
        }
    }

    // Advances the race by one frame; returns 0 to go on, 1 when finished, 2 on time out, -1 to quit.
    private int runFrame(boolean interactive) {
        // Step order: keys, clock, steering, brake light and speed, movement, blocks under the
        // car, billboards and walls, wheel heights, camera and the blocks near it, then
        // checkpoints, finish, time-out, resets, network and saving. displacement keeps the
        // position from before this frame for the wall speed cap.
        int keys = getKeyMask();
        displacement.set(carState.position);
        // A two-player race always uses the top speed of car 2; otherwise the player's car
        // decides. carTopSpeed 60 gives 6.0.
        int car = raceState.mode == 2 ? 2 : raceState.car;
        float topSpeed = carTopSpeed[car] / 10.0F;
        if (!raceFinished) {
            // Race time is in tenths of a second since startTime and stops updating after the
            // finish.
            raceState.time = (int) (now() / 100L) - startTime;
        }
        // dt is 10 over the measured frame rate, with the rate held at 2 or more: 20 frames per
        // second gives 0.5, anything below 2 gives 5, so per-frame changes scale with elapsed
        // time.
        int fps = (int) framesPerSecond;
        if (fps < 2) {
            fps = 2;
        }
        float dt = 10.0F / fps;
        carState.velocity.values[0] = 0.0F;
        carState.velocity.values[1] = 0.0F;
        carState.velocity.values[2] = 0.0F;
        // Steering works only while a wheel touches ground; in the air steering and tilt drop to
        // 0. A held key moves steering by 1.5 * dt per frame up to ±6, and with no key it returns
        // toward 0 by 2.5 * dt without passing it. At dt 0.5 full lock takes 8 frames.
        if (wheelsAirborne < 4) {
            if ((keys & 4) != 0 && !raceFinished && (carState.speed > 0.1F || (keys & 4) != 0)) {
                carState.steering -= 1.5F * dt;
                if (carState.steering < -6.0F) {
                    carState.steering = -6.0F;
                }
                carState.tilt = -45.0F;
            } else if ((keys & 0x20) != 0 && !raceFinished && (carState.speed > 0.1F || (keys & 0x20) != 0)) {
                carState.steering += 1.5F * dt;
                if (carState.steering > 6.0F) {
                    carState.steering = 6.0F;
                }
                carState.tilt = -45.0F;
            } else {
                if (carState.steering > 0.0F) {
                    carState.steering -= 2.5F * dt;
                    if (carState.steering < 0.0F) {
                        carState.steering = 0.0F;
                    }
                } else {
                    carState.steering += 2.5F * dt;
                    if (carState.steering > 0.0F) {
                        carState.steering = 0.0F;
                    }
                }
                carState.tilt = 0.0F;
            }
        } else {
            carState.steering = 0.0F;
            carState.tilt = 0.0F;
        }
        // Yaw changes by steering times dt, so full lock at dt 0.5 turns the car 3 degrees per
        // frame.
        carState.rotation.values[1] += carState.steering * dt;
        // The brake key raises brakeLight by 255 * dt up to 255 and releasing lets it fade by 48 *
        // dt to 0; at dt 0.5 that is two frames to full and about eleven to dark.
        if ((keys & 0x40) != 0) {
            brakeLight = (int) (brakeLight + 255.0F * dt);
            if (brakeLight > 255) {
                brakeLight = 255;
            }
        } else {
            brakeLight = (int) (brakeLight - 48.0F * dt);
            if (brakeLight < 0) {
                brakeLight = 0;
            }
        }
        if (wheelsAirborne < 4) {
            // Acceleration closes 2.5 percent of the gap to top speed per unit of dt, slowing as
            // speed rises: from 0 with top speed 6 at dt 0.5 the car gains 0.075. It needs a key
            // in mask 0x102 unless profile.autoAccelerate is 0. Braking, or any frame after the
            // finish, takes 0.3 * dt off, down to 0.
            if ((keys & 0x40) == 0 && !raceFinished) {
                if ((profile.autoAccelerate == 0 || (keys & 0x102) != 0) && carState.speed < topSpeed) {
                    carState.speed = (float) (carState.speed + 0.25 * (topSpeed - carState.speed) / 10.0 * dt);
                    if (carState.speed > topSpeed) {
                        carState.speed = topSpeed;
                    }
                }
            } else {
                carState.speed = (float) (carState.speed - 0.3 * dt);
                if (carState.speed < 0.0F) {
                    carState.speed = 0.0F;
                }
            }
            // With two or more wheels in edge lanes speed drops by 0.14 * dt per frame, but not
            // below 1.
            if (wheelsHitCount > 1 && carState.speed > 1.0F) {
                carState.speed = (float) (carState.speed - 0.14 * dt);
                if (carState.speed < 1.0F) {
                    carState.speed = 1.0F;
                }
            }
            // Edge contact vibrates at most once every 500 ms, and only when profile.vibration is
            // 0.
            if (wheelsHitCount > 0 && !raceFinished) {
                long currentTimeMillis = System.currentTimeMillis();
                if (lastSkidTime < currentTimeMillis - 500L) {
                    lastSkidTime = currentTimeMillis;
                    if (profile.vibration == 0) {
                        vibrate(250);
                    }
                }
            }
        }
        // Velocity is rebuilt from yaw and speed each frame: yaw 0 moves along -z and yaw 90 along
        // +x. Only x and z move here; height comes from updateWheelContacts.
        float[] velocity = carState.velocity.values;
        velocity[0] = (float) (velocity[0] + Math.sin(carState.rotation.values[1] * 3.141592653589793 / 180.0) * carState.speed);
        velocity[2] = (float) (velocity[2] - Math.cos(carState.rotation.values[1] * 3.141592653589793 / 180.0) * carState.speed);
        carState.position.values[0] += carState.velocity.values[0] * dt;
        carState.position.values[2] += carState.velocity.values[2] * dt;
        computeWheelPositions(carState.wheels, carState.corners, carState.position, carState.rotation);
        // The car's blocks are all those containing any of its four corners, and its segment is
        // the lowest of them.
        computeVisibility(carBlocks, carState.corners[0]);
        accumulateVisibility(carBlocks, carState.corners[1]);
        accumulateVisibility(carBlocks, carState.corners[2]);
        accumulateVisibility(carBlocks, carState.corners[3]);
        carState.segment = findNearestVisibleBlock(carBlocks);
        // The billboard hit sound plays and speed is cut to 0.5 only on the frame contact begins,
        // not while it lasts.
        int contact = checkObstacleHit(carBlocks);
        if (contact > 0 && lastContactState == 0) {
            initSound();
            soundPlayer.play(5);
            if (carState.speed > 0.5F) {
                carState.speed = 0.5F;
            }
        }
        lastContactState = contact;
        if (collideWithTrack(carBlocks) > 0) {
            // Limit the speed to how far the car actually moved this frame.
            displacement.subtract(carState.position, displacement);
            // Distance moved is taken as the larger of |dx| and |dz| plus half the smaller, over
            // dt: dx 0.3, dz 0.4 and dt 0.5 give (0.15 + 0.4) / 0.5 = 1.1. Speed is capped there
            // but never below 0.1, so being pushed back by a wall slows the car.
            displacement.values[0] = Math.abs(displacement.values[0]);
            displacement.values[2] = Math.abs(displacement.values[2]);
            float major;
            float minor;
            if (displacement.values[0] > displacement.values[2]) {
                major = displacement.values[0];
                minor = displacement.values[2] / 2.0F;
            } else {
                major = displacement.values[0] / 2.0F;
                minor = displacement.values[2];
            }
            float moved = major + minor;
            float maxSpeed = moved / dt;
            if (maxSpeed < 0.1F) {
                maxSpeed = 0.1F;
            }
            if (carState.speed > maxSpeed) {
                carState.speed = maxSpeed;
            }
        }
        // Wheel heights are settled after all horizontal moves so they match the final position.
        updateWheelContacts(dt);
        // After the finish the camera stops following the car.
        if (!raceFinished) {
            updatePlayerCamera(8.0F);
        }
        // The camera's nearest segment drives block rebuilding, drawing order and checkpoints;
        // over no block, cameraState.segment and the blocks stay as they were.
        computeVisibility(cameraBlocks, cameraState.position);
        int nearest = findNearestVisibleBlock(cameraBlocks);
        if (nearest >= 0) {
            cameraState.segment = nearest;
            updateSegments(cameraState.segment);
        }
        // The view direction in x and z, heading minus 90 degrees, is dotted with the segment's
        // direction; a positive result means facing along the track.
        float viewX = (float) Math.cos(Math.toRadians(cameraState.heading - 90.0F));
        float viewZ = (float) Math.sin(Math.toRadians(cameraState.heading - 90.0F));
        facingForward = viewX * trackSegments[cameraState.segment].direction.values[0]
                + viewZ * trackSegments[cameraState.segment].direction.values[2] > 0.0F;
        // After the finish a single-player race ends once finishCountdown frames have passed; a
        // two-player race first waits for the opponent's time.
        if (raceFinished) {
            if (raceState.mode != 2 || opponentTime >= 0) {
                if (finishCountdown <= 0) {
                    return 1;
                }
                finishCountdown--;
            }
        } else if (checkpoints[raceState.checkpoint] == nearest) {
            // A checkpoint counts when the camera's segment equals the next one in order, so they
            // must be passed in sequence, and the frame rate is saved for setFrameRate on the next
            // start. The split compares with the first result's time scaled to this quarter:
            // reference 800, second checkpoint, time 420 gives 420 - 400 = 20, shown as +2:0.
            // Without a reference the plain time shows.
            profile.frameRate = (int) framesPerSecond;
            if (referenceTime < 0) {
                lapMessage = formatTime(raceState.time);
                lapMessageColor = -86;
            } else {
                int difference = raceState.time - referenceTime * (raceState.checkpoint + 1) / 4;
                if (difference > 0) {
                    lapMessage = "+" + formatTime(difference);
                    lapMessageColor = 16711680;
                } else {
                    lapMessage = "-" + formatTime(-difference);
                    lapMessageColor = 65280;
                }
            }
            lapMessageTimer = (int) (framesPerSecond * 2L);
            raceState.checkpoint++;
            // The fourth checkpoint finishes the race; in a two-player race the time goes out as a
            // type 5 packet with 4 payload bytes.
            if (raceState.checkpoint >= 4) {
                initSound();
                soundPlayer.play(4);
                raceFinished = true;
                finishCountdown = (int) (framesPerSecond * 2L / 3L);
                if (raceState.mode == 2) {
                    packetBuffer[0] = 5;
                    packetBuffer[1] = 4;
                    writeInt(raceState.time, packetBuffer, 2);
                    connection.send(packetBuffer, 6);
                }
            } else {
                initSound();
                soundPlayer.play(0);
            }
        }
        // The wrong-way text appears only after the first 3 seconds and clears when the car faces
        // forward again.
        if (raceState.time > 30) {
            message = !facingForward ? Strings.wrongWayText : null;
        }
        // At 3000 tenths, five minutes, the race ends with result 2 after the time-out message has
        // shown for one second.
        if (raceState.time >= 3000) {
            message = Strings.timeOutText;
            renderFrame();
            sleep(1000);
            return 2;
        }
        // The car goes back to the camera's segment when more than one wheel has no ground, or
        // when two rear wheels are in edge lanes and the segment's edge picked by edgeSide is type
        // 7. Segments 0 to 3 always send it to segment 5, where resetRace starts it.
        if (wheelsOffTrack > 1) {
            placeCar(cameraState.segment);
        }
        if (rearWheelsOnEdge >= 2 && (edgeSide == -1 && trackSegments[carState.segment].rightEdge == 7
                || edgeSide == 1 && trackSegments[carState.segment].leftEdge == 7)) {
            placeCar(cameraState.segment);
        }
        if (carState.segment >= 0 && carState.segment < 4) {
            placeCar(5);
        }
        // In a two-player race the opponent is updated every frame, and a closed session returns
        // -1.
        if (raceState.mode == 2 && !syncNetwork(dt)) {
            return -1;
        }
        // Single-player progress is copied to the profile slot for the mode each frame until the
        // finish; resumeRace restores from there.
        if (!raceFinished && raceState.mode != 2) {
            profile.savedCars[raceState.mode].copyFrom(carState);
            profile.savedCameras[raceState.mode].copyFrom(cameraState);
            profile.savedRaces[raceState.mode].copyFrom(raceState);
        }
        // Only interactive frames can be left; the countdown calls runFrame with false, so it
        // cannot end the race.
        if (interactive) {
            if (!isShown()) {
                hidden = true;
            }
            if ((keys & 0x200) != 0 || hidden) {
                return -1;
            }
        }
        return 0;
    }

    /**
     * Writes 32 bits little-endian, low byte first: 0x01020304 becomes 04 03 02 01.
     */
    private static void writeInt(int value, byte[] buffer, int offset) {
        buffer[offset + 0] = (byte) (value >> 0 & 0xff);
        buffer[offset + 1] = (byte) (value >> 8 & 0xff);
        buffer[offset + 2] = (byte) (value >> 16 & 0xff);
        buffer[offset + 3] = (byte) (value >> 24 & 0xff);
    }

    /**
     * Reverses writeInt; adding 256 and taking the remainder turns each signed byte into 0 to 255
     * before shifting, so -1 adds 255.
     */
    private static int readInt(byte[] buffer, int offset) {
        return ((buffer[offset + 0] + 256) % 256 << 0) + ((buffer[offset + 1] + 256) % 256 << 8)
                + ((buffer[offset + 2] + 256) % 256 << 16) + ((buffer[offset + 3] + 256) % 256 << 24);
    }

    /**
     * Sends a float as 32-bit fixed point with 14 fraction bits: 1.5 becomes 24576, written 00 60
     * 00 00. Steps are 1/16384, and magnitudes past about 131072 saturate in the int cast.
     */
    private static void writeFloat(float value, byte[] buffer, int offset) {
        int fixed = (int) (value * 16384.0F);
        buffer[offset + 0] = (byte) (fixed >> 0 & 0xff);
        buffer[offset + 1] = (byte) (fixed >> 8 & 0xff);
        buffer[offset + 2] = (byte) (fixed >> 16 & 0xff);
        buffer[offset + 3] = (byte) (fixed >> 24 & 0xff);
    }

    /**
     * Inverse of writeFloat: 00 60 00 00 reads as 24576 / 16384 = 1.5.
     */
    private static float readFloat(byte[] buffer, int offset) {
        int fixed = ((buffer[offset + 0] + 256) % 256 << 0) + ((buffer[offset + 1] + 256) % 256 << 8)
                + ((buffer[offset + 2] + 256) % 256 << 16) + ((buffer[offset + 3] + 256) % 256 << 24);
        return fixed / 16384.0F;
    }

    // Sends the own car state and applies the opponent's; returns false when the session ends.
    private boolean syncNetwork(float dt) {
        // Every 250 ms the player's x, z, yaw and x and z velocity go out as a type 4 packet with
        // a 20 byte payload, 22 bytes in all; byte 1 of each packet holds its payload length.
        long time = now();
        if (time > nextSyncTime) {
            packetBuffer[0] = 4;
            packetBuffer[1] = 20;
            writeFloat(carState.position.values[0], packetBuffer, 2);
            writeFloat(carState.position.values[2], packetBuffer, 6);
            writeFloat(carState.rotation.values[1], packetBuffer, 10);
            writeFloat(carState.velocity.values[0], packetBuffer, 14);
            writeFloat(carState.velocity.values[2], packetBuffer, 18);
            connection.send(packetBuffer, 22);
            nextSyncTime = time + 250L;
        }
        // At most one packet is handled per frame: type 0 lost connection, 1 opponent left, 4
        // opponent pose, 5 opponent finish time; others are ignored.
        if (connection.receive(packetBuffer)) {
            switch (packetBuffer[0]) {
                case 0:
                    message = Strings.connectionLostText;
                    renderFrame();
                    sleep(500);
                    return false;
                case 1:
                    return false;
                case 4: {
                    float x = readFloat(packetBuffer, 2);
                    float z = readFloat(packetBuffer, 6);
                    opponentRotation.values[1] = readFloat(packetBuffer, 10);
                    opponentVelocity.values[0] = readFloat(packetBuffer, 14);
                    opponentVelocity.values[2] = readFloat(packetBuffer, 18);
                    // The position error is removed over 4 frames in equal steps: received x 10
                    // against local 8 adds 0.5 per frame. Apart from that, the received velocity
                    // moves the car for about one second of frames, so it keeps going between
                    // packets.
                    correctionFrames = 4;
                    correctionStep.values[0] = (x - opponentPosition.values[0]) / correctionFrames;
                    correctionStep.values[2] = (z - opponentPosition.values[2]) / correctionFrames;
                    extrapolationFrames = (int) framesPerSecond;
                    break;
                }
                case 5:
                    opponentTime = readInt(packetBuffer, 2);
                    break;
                default:
                    break;
            }
        }
        if (extrapolationFrames > 0) {
            opponentPosition.values[0] += opponentVelocity.values[0] * dt;
            opponentPosition.values[2] += opponentVelocity.values[2] * dt;
            extrapolationFrames--;
        }
        if (correctionFrames > 0) {
            opponentPosition.values[0] += correctionStep.values[0];
            opponentPosition.values[2] += correctionStep.values[2];
            correctionFrames--;
        }
        // Ground height, pitch and roll of the opponent are refreshed every frame, with or without
        // a packet.
        updateOpponentPose();
        return true;
    }

    /**
     * Places the camera 8 units behind the car, takes its segment (0 when over no block) and
     * rebuilds the blocks there, then refreshes the wheel and corner positions.
     */
    private void resetCamera() {
        updatePlayerCamera(8.0F);
        computeVisibility(cameraBlocks, cameraState.position);
        cameraState.segment = findNearestVisibleBlock(cameraBlocks);
        if (cameraState.segment < 0) {
            cameraState.segment = 0;
        }
        updateSegments(cameraState.segment);
        computeWheelPositions(carState.wheels, carState.corners, carState.position, carState.rotation);
    }

    // Formats a time given in tenths of a second.
    private static String formatTime(int time) {
        // Negative times mean no result and print as -:-. 95 prints 9:5, 754 prints 1:15:4 and 605
        // prints 1:00:5; seconds get a leading zero only when minutes show.
        if (time < 0) {
            return "-:-";
        }
        int tenths = time % 10;
        int seconds = time / 10 % 60;
        int minutes = time / 600;
        if (minutes <= 0) {
            return "" + seconds + ":" + tenths;
        }
        if (seconds < 10) {
            return "" + minutes + ":0" + seconds + ":" + tenths;
        }
        return "" + minutes + ":" + seconds + ":" + tenths;
    }

    /**
     * Outlines a rectangle with one pixel lines; the bottom line is one pixel wider so it reaches
     * the bottom-right corner.
     */
    private static void drawRect(Graphics graphics, int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, 1);
        graphics.fillRect(x, y, 1, height);
        graphics.fillRect(x, y + height, width + 1, 1);
        graphics.fillRect(x + width, y, 1, height);
    }

    /**
     * Fills the area with a 4 by 4 ARGB tile blended over what lies beneath, clipping partial
     * tiles at the edges, then frames it with one outline and a second one a pixel further out.
     */
    private void drawPanel(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
        for (int row = 0; row < height; row += 4) {
            for (int column = 0; column < width; column += 4) {
                graphics.drawRGB(patternColors, 0, 4, x + column, y + row, 4, 4, true);
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
        drawRect(graphics, x, y, width, height);
        graphics.setColor(0);
        drawRect(graphics, x - 1, y - 1, width + 2, height + 2);
    }

    /**
     * The first call after prepareResults or showRaceResults draws the panel, the header or result
     * list and the wrapped prompt; later calls only redraw the blinking prompt, since resultsDrawn
     * stays true. The first wrap counts the prompt lines, and more than three removes the side
     * margin.
     */
    private void drawResults(Graphics graphics) {
        int textLines = 2;
        int margin = 3;
        if (!resultsDrawn) {
            wrapText(3, 0, screenWidth - 6, screenHeight, resultsText, true);
            if ((textLines = lineCount) > 3) {
                margin = 0;
            }
        }
        titleFont.stringWidth("3. ");
        // Panel height: with the header titleFontHeight * (textLines + 2), without it
        // titleFontHeight * textLines plus two small lines per result. With 2 lines, title 15,
        // small 12 and 5 results that is 60 or 150. A panel taller than the screen loses one title
        // line.
        int fullHeight = titleFontHeight * (textLines + 3) + smallFontHeight * resultCount;
        int height = showResultsHeader ? fullHeight - (smallFontHeight * resultCount + titleFontHeight)
                : fullHeight - titleFontHeight * 3 + smallFontHeight * resultCount;
        if (height > screenHeight) {
            height -= titleFontHeight;
        }
        int top = (screenHeight - height) / 2;
        int y = top;
        if (!resultsDrawn) {
            // The panel reaches 2 pixels past the text and is kept on screen.
            int panelY = y - 2;
            int panelHeight = height + 4;
            if (panelY < 0) {
                panelY = 0;
            }
            if (panelHeight > screenHeight - 1) {
                panelHeight = screenHeight - 1;
            }
            drawPanel(graphics, 2, panelY, screenWidth - 6, panelHeight);
            graphics.setFont(titleFont);
            if (showResultsHeader) {
                drawText(graphics, 0, y, resultsTitle, -86, 5);
                y += titleFontHeight;
                drawText(graphics, 3, y, Strings.trackNames[raceState.track], -1, 5);
                y += titleFontHeight;
            }
            if (!showResultsHeader) {
                graphics.setFont(smallFont);
                // Each result takes two small lines, numbered name and then time, with label and
                // time swapped for right-to-left text.
                for (int i = 0; i < resultCount; i++) {
                    String[] args = new String[2];
                    args[0] = "" + (i + 1);
                    args[1] = resultNames[i];
                    String name = Messages.format(31, args);
                    if (Strings.rightToLeft) {
                        String time = "" + formatTime(resultTimes[i]) + " " + Messages.get(32);
                        drawText(graphics, 6, y, name, -86, 9);
                        y += smallFontHeight;
                        drawText(graphics, 6, y, time, -1, 9);
                    } else {
                        String time = Messages.get(32) + " " + formatTime(resultTimes[i]);
                        drawText(graphics, 6, y, name, -86, 1);
                        y += smallFontHeight;
                        drawText(graphics, 6, y, time, -1, 1);
                    }
                    y += smallFontHeight;
                }
            }
            // The second wrap places the prompt in the last textLines lines of the panel, where
            // drawTextBox draws it.
            wrapText(margin, top + height - titleFontHeight * textLines, screenWidth - margin * 2, top + height, resultsText, true);
            resultsDrawn = true;
        }
        // A six frame cycle: three frames in each of two colours.
        blinkFrame = (blinkFrame + 1) % 6;
        int color = blinkFrame < 3 ? 9764863 : 37549;
        graphics.setFont(titleFont);
        drawTextBox(graphics, color, 1);
    }

    /**
     * Fills the result list for the current mode and resets drawing so drawResults starts over.
     * Time trial lists the track's five records, the championship four computed opponent times
     * plus the player with no time, two-player both names with no times. referenceTime takes the
     * first entry for checkpoint splits, -1 when empty. With wait set outside two-player it shows
     * the list until key bit 0x100 returns 1 or 0x200 returns -1.
     */
    private int prepareResults(boolean wait) {
        showResultsHeader = true;
        if (raceState.mode == 1) {
            resultsTitle = Strings.timeTrialTitle;
            resultsSubtitle = Strings.recordsLabel;
            resultCount = 5;
            for (int i = 0; i < 5; i++) {
                resultNames[i] = profile.recordNames[i][raceState.track];
                resultTimes[i] = profile.recordTimes[i][raceState.track];
            }
        } else if (raceState.mode == 0) {
            resultsTitle = Strings.championshipTitle;
            resultsSubtitle = Strings.championshipSubtitle;
            resultCount = 5;
            for (int i = 0; i < 4; i++) {
                resultNames[i] = Strings.opponentNames[i];
                resultTimes[i] = GameSave.opponentTime(raceState.track, i);
            }
            resultNames[4] = profile.playerName;
            resultTimes[4] = -1;
        } else {
            resultsTitle = Strings.multiplayerTitle;
            resultsSubtitle = Strings.multiplayerSubtitle;
            resultCount = 2;
            resultNames[0] = profile.playerName;
            resultTimes[0] = -1;
            resultNames[1] = opponentName;
            resultTimes[1] = -1;
        }
        referenceTime = resultTimes[0];
        scrollOffset = 0;
        resultsDrawn = false;
        resultsText = Strings.startPrompt;
        if (wait && raceState.mode != 2) {
            int previousState = screenState;
            screenState = 4;
            while (true) {
                int keys = getNewKeys();
                if ((keys & 0x200) != 0) {
                    screenState = previousState;
                    return -1;
                }
                if ((keys & 0x100) != 0) {
                    screenState = previousState;
                    return 1;
                }
                renderFrame();
            }
        }
        return 1;
    }

    /**
     * After a championship race: switches to time trial mode to load this track's records, inserts
     * the race time, writes the list back and restores mode 0. The profile is saved after each of
     * the five entries.
     */
    private void saveTimeTrialRecords() {
        raceState.mode = 1;
        prepareResults(false);
        insertResult();
        for (int i = 0; i < 5; i++) {
            profile.recordNames[i][raceState.track] = resultNames[i];
            profile.recordTimes[i][raceState.track] = resultTimes[i];
            profile.save();
        }
        raceState.mode = 0;
    }

    /**
     * Ranks the finished race, shows the results for three seconds, then stores the outcome. In
     * the championship every place past third uses the fourth result text; time trial writes the
     * new records back; two-player puts the faster time first, a tie going to the player.
     * Championship races then update ranks and unlocks through awardRank and also enter the time
     * trial table.
     */
    private void showRaceResults() {
        int previousState = screenState;
        showResultsHeader = false;
        int position = insertResult();
        switch (raceState.mode) {
            case 0:
                if (position > 3) {
                    position = 3;
                }
                resultsText = Strings.championshipResults[position];
                break;
            case 1:
                resultsText = Strings.resultTexts[position];
                for (int i = 0; i < 5; i++) {
                    profile.recordNames[i][raceState.track] = resultNames[i];
                    profile.recordTimes[i][raceState.track] = resultTimes[i];
                    profile.save();
                }
                break;
            case 2:
                if (raceState.time <= opponentTime) {
                    resultNames[0] = profile.playerName;
                    resultTimes[0] = raceState.time;
                    resultNames[1] = opponentName;
                    resultTimes[1] = opponentTime;
                    resultsText = Strings.resultTexts[0];
                    break;
                }
                resultNames[1] = profile.playerName;
                resultTimes[1] = raceState.time;
                resultNames[0] = opponentName;
                resultTimes[0] = opponentTime;
                resultsText = Strings.resultTexts[1];
                break;
            default:
                break;
        }
        scrollOffset = 0;
        resultsDrawn = false;
        screenState = 4;
        flushKeys();
        long end = now() + 3000L;
        while (now() < end) {
            renderFrame();
        }
        screenState = previousState;
        if (raceState.mode == 0) {
            awardRank(raceState.track, position);
        }
        if (raceState.mode == 0) {
            saveTimeTrialRecords();
        }
    }

    // Inserts the player's time into the sorted result list and returns its position.
    private int insertResult() {
        // Walks from the last slot up; each slot that is empty or slower is shifted down one and
        // replaced by the player, so the entry rises to its place and the last entry falls off.
        // Times 500, 600, 700, empty, empty with a race time of 650 become 500, 600, 650, 700,
        // empty and return 2. A time slower than all five changes nothing and returns 5.
        int position = 5;
        for (int i = 4; i >= 0; i--) {
            if (resultTimes[i] < 0 || raceState.time < resultTimes[i]) {
                if (i < 4) {
                    resultNames[i + 1] = resultNames[i];
                    resultTimes[i + 1] = resultTimes[i];
                }
                resultNames[i] = profile.playerName;
                resultTimes[i] = raceState.time;
                position = i;
            }
        }
        return position;
    }

    // Stores a better championship rank and unlocks tracks and cars that became available.
    private void awardRank(int track, int rank) {
        // Ranks 0 to 2 are podium places, 3 unlocked but unplaced, 4 locked, as selectTrack's lock
        // test and cup images use them. A rank is stored only if better than the one held. Car c
        // opens when each of the first requiredTracks[c] tracks has rank at most requiredRanks[c]:
        // car 1 needs the first 4 on the podium, car 2 the first 8 in the top two, car 3 all 12
        // won.
        int[] requiredTracks = {-1, 4, 8, 12};
        int[] requiredRanks = {-1, 2, 1, 0};
        if (rank > 2) {
            return;
        }
        if (profile.trackRanks[track] <= rank) {
            return;
        }
        profile.trackRanks[track] = rank;
        // Tracks open in order, so one improvement can open only the next track, which has no
        // podium place yet.
        for (int i = 1; i < 12; i++) {
            if (profile.trackRanks[i] == 4 && profile.trackRanks[i - 1] <= 2) {
                profile.trackRanks[i] = 3;
                showMessage(Strings.trackUnlockedText, Strings.trackNames[i]);
            }
        }
        for (int car = 1; car < 4; car++) {
            if (profile.carLocked[car] == 1) {
                boolean missing = false;
                for (int i = 0; i < requiredTracks[car]; i++) {
                    if (profile.trackRanks[i] > requiredRanks[car]) {
                        missing = true;
                    }
                }
                if (!missing) {
                    profile.carLocked[car] = 0;
                    showMessage(Strings.carUnlockedText, Strings.carNames[car]);
                    if (car == 3) {
                        showMessage(Strings.allUnlockedTitle, Strings.allUnlockedText);
                    }
                }
            }
        }
        profile.save();
    }

    /**
     * Draws the race scene behind a panel holding the dialog title and text; reached through
     * showMessage.
     */
    private void drawNotice(Graphics graphics) {
        int height = titleFontHeight * 6;
        int y = (screenHeight - height) / 2;
        drawRace(graphics);
        drawPanel(graphics, 2, y - 3, screenWidth - 6, height + 6);
        int textY = (screenHeight - titleFontHeight * 3) / 2;
        graphics.setFont(titleFont);
        drawText(graphics, 0, textY, dialogTitle, -86, 5);
        drawText(graphics, 0, textY + titleFontHeight * 2, dialogText, 16777215, 5);
    }

    /**
     * Renders the notice once and then blocks for three seconds without reading keys; screenState
     * is restored before the wait, so nothing redraws meanwhile.
     */
    private void showMessage(String title, String text) {
        int previousState = screenState;
        dialogTitle = title;
        dialogText = text;
        screenState = 6;
        renderFrame();
        screenState = previousState;
        long end = now() + 3000L;
        while (now() < end) {
            sleep(100);
        }
    }

    /**
     * Among unlocked tracks picks the one with the highest rank value, first on ties, so the first
     * unlocked track without a podium place wins over placed ones; with every track won it returns
     * 0.
     */
    private int findLatestTrack() {
        int bestRank = 0;
        int track = 0;
        for (int i = 0; i < 12; i++) {
            if (profile.trackRanks[i] < 4 && profile.trackRanks[i] > bestRank) {
                bestRank = profile.trackRanks[i];
                track = i;
            }
        }
        return track;
    }

    /**
     * Builds the track menu from stored ranks: tracks ranked above 3 are locked, and with showCups
     * each row shows the cup for its rank and the preselection jumps to findLatestTrack. Returns
     * the chosen index or -1.
     */
    private int selectTrack(int selected, boolean showCups) {
        if (showCups) {
            selected = findLatestTrack();
        }
        beginMenu(Strings.selectTrackTitle);
        for (int i = 0; i < 12; i++) {
            int rank = profile.trackRanks[i];
            if (showCups) {
                addIconMenuItem(Strings.trackNames[i], cupImages[rank], i, profile.trackRanks[i] > 3);
            } else {
                addIconMenuItem(Strings.trackNames[i], null, i, profile.trackRanks[i] > 3);
            }
        }
        return runMenuLoop(selected);
    }

    /**
     * Lists the four cars, locking still-locked ones only when respectLocks is set, which
     * two-player leaves off. The preselection is the last unlocked car, and the menu shows the
     * rotating preview and a single-item chooser.
     */
    private int selectCar(boolean respectLocks) {
        int selected = 0;
        beginMenu(Strings.selectCarTitle);
        for (int i = 0; i < 4; i++) {
            addIconMenuItem(Strings.carNames[i], null, i, profile.carLocked[i] > 0 && respectLocks);
            if (profile.carLocked[i] == 0) {
                selected = i;
            }
        }
        showCarPreview = 1;
        menuMode = 1;
        return runMenuLoop(selected);
    }

    /**
     * Sends a type 3 ready packet and blocks, polling every 100 ms, until any packet arrives; only
     * another type 3 counts as ready.
     */
    private boolean waitForOpponentReady() {
        packetBuffer[0] = 3;
        packetBuffer[1] = 1;
        packetBuffer[2] = 0;
        connection.send(packetBuffer, 3);
        while (true) {
            if (connection.receive(packetBuffer)) {
                if (packetBuffer[0] == 3) {
                    return true;
                }
                return false;
            }
            sleep(100);
        }
    }

    /**
     * Discards queued packets, pausing 10 ms after each, before a new race handshake.
     */
    private void drainPackets() {
        while (connection.receive(packetBuffer)) {
            sleep(10);
        }
    }

    /**
     * Packet type 6 holds byte 1 as 2 plus the name length, then the car index, the name byte
     * count and the name in UTF-16BE, two bytes per character; an 8 character name sends 20 bytes.
     * The first reply must be type 6 with a car index inside the model array, or the exchange
     * fails. A name that cannot be decoded becomes a fixed placeholder.
     */
    private boolean exchangeNames() {
        String encoding = "UTF-16BE";
        byte[] bytes;
        try {
            bytes = profile.playerName.getBytes(encoding);
        } catch (Exception ex) {
            bytes = new byte[2];
        }
        packetBuffer[0] = 6;
        packetBuffer[1] = (byte) (2 + bytes.length);
        packetBuffer[2] = (byte) raceState.car;
        packetBuffer[3] = (byte) bytes.length;
        for (int i = 0; i < bytes.length; i++) {
            packetBuffer[4 + i] = bytes[i];
        }
        connection.send(packetBuffer, packetBuffer[1] + 2);
        while (true) {
            if (connection.receive(packetBuffer)) {
                switch (packetBuffer[0]) {
                    case 6:
                        opponentCar = packetBuffer[2];
                        if (opponentCar < 0 || opponentCar >= carModels.length) {
                            return false;
                        }
                        try {
                            opponentName = new String(packetBuffer, 4, packetBuffer[3], encoding);
                        } catch (Exception ex) {
                            opponentName = "Opponent";
                        }
                        return true;
                    default:
                        return false;
                }
            }
            sleep(100);
        }
    }

    // Swings the camera in from behind the car before the start.
    private void introCamera() {
        // Starts from a fresh camera and pulls in from 18 to 8 units behind the car, one frame per
        // unit, eleven frames in all.
        resetCamera();
        for (int distance = 18; distance >= 8; distance--) {
            updatePlayerCamera(distance);
            renderFrame();
        }
    }

    /**
     * On resume the saved segment's blocks are rebuilt and startTime is set back by the saved time
     * so the clock goes on: saved 425 at now 10000 tenths gives 9575. Otherwise new car and camera
     * states are made and the car goes to segment 5. In two-player races both cars start from one
     * spot 2 units apart along x, the host at -x, so both sides see the same layout.
     */
    private void resetRace(boolean resume) {
        if (resume) {
            updateSegments(carState.segment);
            startTime = (int) (now() / 100L) - raceState.time;
        } else {
            carState = new CarState();
            cameraState = new CameraState();
            cameraState.position.values[0] = 0.0F;
            cameraState.position.values[1] = 5.0F;
            cameraState.position.values[2] = 0.0F;
            cameraState.heading = 180.0F;
            placeCar(5);
            opponentWheels = new Vec4[4];
            for (int i = 0; i < 4; i++) {
                opponentWheels[i] = new Vec4();
            }
        }
        if (raceState.mode == 2) {
            opponentPosition.set(carState.position);
            opponentRotation.set(carState.rotation);
            if (isHost) {
                opponentPosition.values[0] += 2.0F;
                carState.position.values[0] -= 2.0F;
            } else {
                opponentPosition.values[0] -= 2.0F;
                carState.position.values[0] += 2.0F;
            }
            correctionFrames = 0;
        }
        wheelsOffTrack = 0;
        wheelsHitCount = 0;
        wheelsAirborne = 0;
        lapMessageTimer = 0;
        raceFinished = false;
        finishCountdown = 0;
    }

    private int raceLoop() {
        showHud = true;
        int result;
        do {
            // Frames run until runFrame reports something other than 0, each one drawn.
            if ((result = runFrame(true)) == 0) {
                renderFrame();
            }
        } while (result == 0);
        // Quitting with -1 keeps the saved race for resuming; a finish or time-out clears the
        // saved flag in single-player modes.
        switch (result) {
            case -1:
                return -1;
            case 1:
                showHud = false;
                renderFrame();
                showRaceResults();
                if (raceState.mode != 2) {
                    profile.savedRace[raceState.mode] = 0;
                }
                return 1;
            case 2:
                if (raceState.mode != 2) {
                    profile.savedRace[raceState.mode] = 0;
                }
                return 1;
            default:
                return 1;
        }
    }

    /**
     * Restores the saved car, camera and race state for slot 0 (championship) or 1 (time trial),
     * loads the track, keeps the clock going from the saved time, refreshes the result list for
     * splits and races on without a countdown.
     */
    private int resumeRace(int slot) {
        carState.copyFrom(profile.savedCars[slot]);
        cameraState.copyFrom(profile.savedCameras[slot]);
        raceState.copyFrom(profile.savedRaces[slot]);
        changeState(3, raceState.track);
        resetRace(true);
        prepareResults(false);
        soundPlayer.stop();
        setFrameRate(profile.frameRate);
        hidden = false;
        return raceLoop();
    }

    /**
     * Chooses car and track, loads the track and shows the start screen, going back to car
     * selection when the player backs out of it. In single-player, raceState.car -1 means the
     * track is chosen first, and backing out of the car menu sets it again; backing out of the
     * track menu returns 1. In two-player, car, track and names are exchanged and any failure
     * returns -1.
     */
    private int startRace() {
        raceState.car = -1;
        do {
            changeState(2, 0);
            if (raceState.mode == 2) {
                raceState.car = selectCar(false);
                if (raceState.car == -1) {
                    return -1;
                }
                raceState.track = chooseMultiplayerTrack();
                if (raceState.track == -1) {
                    return -1;
                }
                if (!exchangeNames()) {
                    return -1;
                }
            } else {
                do {
                    boolean showCups = true;
                    if (raceState.mode == 1) {
                        showCups = false;
                    }
                    if (raceState.car == -1) {
                        raceState.track = selectTrack(0, showCups);
                        if (raceState.track == -1) {
                            return 1;
                        }
                    }
                    raceState.car = selectCar(true);
                } while (raceState.car == -1);
            }
            // Race fields are reset before introCamera starts drawing frames.
            raceState.checkpoint = 0;
            changeState(3, raceState.track);
            resetRace(false);
            soundPlayer.stop();
            lastSkidTime = 0L;
            opponentTime = -1;
            facingForward = true;
            message = null;
            showHud = false;
            raceState.time = 0;
            introCamera();
            if (raceState.mode == 2 && !waitForOpponentReady()) {
                return 1;
            }
        } while (prepareResults(true) == -1);
        if (raceState.mode != 2) {
            profile.savedRace[raceState.mode] = 1;
        }
        // Countdown; the race clock starts with the last step.
        for (int step = 0; step < 3; step++) {
            // Each of the three steps lasts one second, the first two with sound 1 and the last
            // with sound 2. Only in the last step, with the clock already running, does physics
            // run, non-interactively, so the player can already drive.
            initSound();
            soundPlayer.play(step < 2 ? 1 : 2);
            message = Strings.countdownTexts[step];
            if (step == 2) {
                hidden = false;
                setFrameRate(profile.frameRate);
                startTime = (int) (now() / 100L);
            }
            long stepStart = now();
            while (now() < stepStart + 1000L) {
                if (step == 2) {
                    runFrame(false);
                }
                renderFrame();
            }
        }
        message = null;
        return raceLoop();
    }

    /**
     * Draws whatever screenState selects, then flushes, waits for frame pacing and counts the
     * frame. Screen size is read every time and the backlight is set through DeviceControl on each
     * frame. Values without a case, such as -1 during loading, draw nothing but still flush and
     * wait.
     */
    private void renderFrame() {
        screenWidth = getWidth();
        screenHeight = getHeight();
        DeviceControl.setLights(0, 100);
        switch (screenState) {
            case 2:
                drawMenu(screenGraphics);
                break;
            case 3:
                drawRace(screenGraphics);
                break;
            case 4:
                drawResults(screenGraphics);
                break;
            case 5:
                drawLoadingBar(screenGraphics);
                break;
            case 6:
                drawNotice(screenGraphics);
                break;
            case 7:
                drawStatusBar(screenGraphics);
                break;
            default:
                break;
        }
        flushGraphics();
        waitFrame();
        countFrame();
    }

    /**
     * Switches the loaded resource set and returns at once if it is already loaded. Track and
     * title images are dropped and the garbage collector asked to run before loading, so the old
     * set can be reclaimed first. State 1 loads images, models and the light mesh used everywhere;
     * 2 sets up the menu with a full-screen viewport; 3 loads a track behind a loading bar.
     * screenState stays -1 while loading.
     */
    private void changeState(int state, int track) {
        if (loadedState == state) {
            return;
        }
        screenState = -1;
        loadedState = -1;
        titleBackground = null;
        titleTextImage = null;
        trackSegments = null;
        trackBlocks = null;
        squaresTexture = null;
        billboards = null;
        backgroundImage = null;
        TrackBlock.releaseResources();
        System.gc();
        switch (state) {
            case 1: {
                titleUpImage = loadImage("/title/title_up.png");
                titleDownImage = loadImage("/title/title_down.png");
                titleBarHeight = titleDownImage.getHeight();
                cupImages[0] = loadImage("/cup/1.png");
                cupImages[1] = loadImage("/cup/2.png");
                cupImages[2] = loadImage("/cup/3.png");
                cupImages[3] = loadImage("/cup/4.png");
                cupImages[4] = loadImage("/cup/5.png");
                leftArrowImages[0] = loadImage("/arrows/l1.png");
                leftArrowImages[1] = loadImage("/arrows/l2.png");
                rightArrowImages[0] = loadImage("/arrows/r1.png");
                rightArrowImages[1] = loadImage("/arrows/r2.png");
                arrowWidth = leftArrowImages[0].getWidth();
                leftArrowImages[0].getHeight();
                loadCarModels();
                createLightMesh();
                break;
            }
            case 2:
                initGraphics3D(false);
                setModelQuality(false);
                titleBackground = loadImage("/title/title.png");
                titleTextImage = loadImage("/title/title_text.png");
                screenState = 2;
                break;
            case 3:
                // showLoading draws the bar at each step because screenState is -1 in between.
                showLoading(5);
                TrackBlock.setLevelOfDetail(3);
                showLoading(50);
                loadTrack(track);
                showLoading(60);
                setModelQuality(true);
                showLoading(100);
                screenState = 3;
                initGraphics3D(true);
                break;
            default:
                break;
        }
        loadedState = state;
    }

    /**
     * Draws the loading label and a 3 pixel bar whose width is the progress percent of the screen
     * width minus 4, over a copy one pixel down and right as a shadow.
     */
    private void drawLoadingBar(Graphics graphics) {
        int width = loadingProgress * (screenWidth - 4) / 100;
        int y = screenHeight - 8;
        drawText(graphics, 3, y - titleFontHeight - 3, Strings.loadingText, -86, 1);
        graphics.setColor(0);
        graphics.fillRect(2, y + 1, width, 3);
        graphics.setColor(-86);
        graphics.fillRect(1, y, width, 3);
    }

    /**
     * Renders one loading frame and restores the previous screen state.
     */
    private void showLoading(int progress) {
        int previousState = screenState;
        screenState = 5;
        loadingProgress = progress;
        renderFrame();
        screenState = previousState;
    }

    /**
     * Draws the menu: the title image or, when needed, a race frame behind, the spinning car
     * preview, the optional text box, both title bars moved by scrollOffset, the title, then the
     * item list or the single-item chooser. scrollOffset is 0 with the menu in place and
     * titleBarHeight when slid out.
     */
    private void drawMenu(Graphics graphics) {
        graphics.setFont(titleFont);
        if (titleMode == 1) {
            graphics.drawImage(titleBackground, 0, 0, 0);
        } else if (needsRedraw) {
            drawRace(graphics);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            needsRedraw = false;
        }
        if (showCarPreview != 0) {
            drawCars(graphics);
            // The preview angle is cameraState.heading, shared with the race camera, and grows by
            // 10 degrees every drawn frame.
            cameraState.heading += 10.0F;
        }
        if (showOverlay != 0) {
            drawTextBox(graphics, -86, 1);
        }
        if (menuIsTop) {
            graphics.drawImage(titleUpImage, 0, 0, 0);
        } else {
            graphics.drawImage(titleUpImage, 0, -scrollOffset, 0);
        }
        graphics.drawImage(titleDownImage, 0, screenHeight - titleBarHeight + scrollOffset, 0);
        if (menuLayout == 0) {
            if (modeTitle != null) {
                if (modeSubtitle != null) {
                    int y = (titleBarHeight - titleFontHeight * 2) / 2 - scrollOffset;
                    drawText(graphics, 0, y, modeTitle, -86, 5);
                    drawText(graphics, 0, y + titleFontHeight, modeSubtitle, -86, 5);
                } else {
                    drawText(graphics, 0, (titleBarHeight - titleFontHeight) / 2 - scrollOffset, modeTitle, -86, 5);
                }
            } else if (titleTextImage != null) {
                int y = menuIsTop ? (titleBarHeight - titleTextImage.getHeight()) / 2
                        : (titleBarHeight - titleTextImage.getHeight()) / 2 - scrollOffset;
                graphics.drawImage(titleTextImage, (screenWidth - titleTextImage.getWidth()) / 2, y, 0);
            }
        }
        // Items slide sideways six times as far as the bars move, and the sign flips after each
        // text-only row so rows come in from alternating sides.
        int offsetX = -scrollOffset * 6;
        if (menuMode == 0) {
            int y = menuTop;
            for (int i = 0; i < visibleRows; i++) {
                int item = i + firstVisibleIndex;
                int color = menuLocked[item] ? -7829470 : -86;
                // Animated arrows mark the selected row only with no overlay and the menu at rest;
                // arrowFrame runs 0 to 5 and values below 3 pick the second image.
                if (showArrows && showOverlay == 0 && selectedIndex == item && scrollOffset == 0) {
                    int frame = arrowFrame < 3 ? 1 : 0;
                    int arrowY = y + (titleFontHeight - leftArrowImages[0].getHeight()) / 2;
                    // With icons the text and icon sit on opposite sides, so only one arrow is
                    // drawn, on the side away from the icon.
                    if (!hasIconItem || !Strings.rightToLeft) {
                        graphics.drawImage(rightArrowImages[frame], 1, arrowY, 0);
                    }
                    if (!hasIconItem || Strings.rightToLeft) {
                        graphics.drawImage(leftArrowImages[frame], screenWidth - leftArrowImages[0].getWidth() - 1, arrowY, 0);
                    }
                }
                if (menuIcons[item] != null) {
                    if (Strings.rightToLeft) {
                        graphics.drawImage(menuIcons[item], offsetX, y + (titleFontHeight - menuIcons[item].getHeight()) / 2, 0);
                        drawText(graphics, 1 + arrowWidth + 1 + offsetX, y, menuLabels[item], color, 9);
                    } else {
                        graphics.drawImage(menuIcons[item], screenWidth - menuIcons[item].getWidth() - offsetX - 1,
                                y + (titleFontHeight - menuIcons[item].getHeight()) / 2, 0);
                        drawText(graphics, 1 + arrowWidth + 1 + offsetX, y, menuLabels[item], color, 1);
                    }
                } else {
                    drawText(graphics, offsetX, y, menuLabels[item], color, 5);
                    offsetX = -offsetX;
                }
                y += titleFontHeight + 2;
            }
            // Select and back labels sit on the bottom bar; select is dimmed briefly after being
            // pressed and always for a locked item.
            if (showExtraOption1) {
                int color = scrollCooldown > 0 && pressedOption == 1 ? -7829470 : -86;
                if (menuLocked[selectedIndex]) {
                    color = -7829470;
                }
                drawText(graphics, -5, menuBottomY + scrollOffset, extraLabel1, color, 5);
            }
            if (showExtraOption2) {
                int color = scrollCooldown > 0 && pressedOption == 2 ? -7829470 : -86;
                drawText(graphics, 4, menuBottomY + scrollOffset, extraLabel2, color, 9);
            }
        } else if (menuMode == 1) {
            // menuMode 1 shows only the selected item between two arrows, as the car chooser uses.
            int y = menuBottomY + scrollOffset;
            int color = -86;
            if (menuLocked[selectedIndex]) {
                color = -7829470;
            }
            int frame = arrowFrame < 3 ? 1 : 0;
            int arrowY = y + (titleFontHeight - leftArrowImages[0].getHeight()) / 2;
            graphics.drawImage(leftArrowImages[frame], 1, arrowY, 0);
            graphics.drawImage(rightArrowImages[frame], screenWidth - leftArrowImages[0].getWidth() - 1, arrowY, 0);
            drawText(graphics, 0, y, menuLabels[selectedIndex], color, 5);
        }
    }

    // Runs the current menu until an item is chosen; returns its id, or -1 for back.
    private int runMenuLoop(int initial) {
        // Sets the layout, then loops a frame at a time: moves scrollOffset 4 pixels per frame,
        // moves the selection with wrap-around, and stops on select, back, a passed deadline or
        // the awaited connection event. The result comes back only after the slide-out ends,
        // unless animateOut is 0 or less.
        int result = 0;
        boolean chosen = false;
        needsRedraw = true;
        if (animateIn == 0) {
            scrollOffset = 0;
        }
        // Rows fit between the two title bars at titleFontHeight + 2 each: height 208, bars 40 and
        // font 16 give (208 - 80) / 18 = 7 rows, fewer for a shorter menu, centred vertically.
        visibleRows = (screenHeight - titleBarHeight - titleBarHeight) / (titleFontHeight + 2);
        if (menuItemCount < visibleRows) {
            visibleRows = menuItemCount;
        }
        menuTop = (screenHeight - visibleRows * (titleFontHeight + 2)) / 2;
        arrowFrame = 0;
        firstVisibleIndex = 0;
        menuBottomY = screenHeight - titleBarHeight + (titleBarHeight - (titleFontHeight + 2)) / 2;
        selectedIndex = 0;
        // The initial id is matched to a row; if none matches, the first row is selected.
        for (int i = 0; i < menuItemCount; i++) {
            if (menuIds[i] == initial) {
                selectedIndex = i;
            }
        }
        // setMenuDeadline stores a relative timeout, made absolute here.
        if (timedMenu) {
            menuDeadline += now();
        }
        int previousState = screenState;
        screenState = 2;
        flushKeys();
        while (true) {
            if (scrollCooldown > 0) {
                scrollCooldown--;
            }
            // Until a choice the bars slide in; afterwards they slide out once scrollCooldown,
            // which dims the pressed label, has run down.
            if (!chosen) {
                if (scrollOffset > 0) {
                    scrollOffset -= 4;
                    if (scrollOffset < 0) {
                        scrollOffset = 0;
                    }
                }
            } else if (scrollCooldown == 0 && scrollOffset < titleBarHeight) {
                scrollOffset += 4;
            }
            if (menuMode == 0) {
                // The list scrolls to keep the selection near the middle, clamped at the ends: 10
                // items, 7 rows, selection 9 gives 9 - 3 = 6, clamped to 3.
                firstVisibleIndex = selectedIndex - visibleRows / 2;
                if (firstVisibleIndex < 0) {
                    firstVisibleIndex = 0;
                }
                if (firstVisibleIndex > menuItemCount - visibleRows) {
                    firstVisibleIndex = menuItemCount - visibleRows;
                }
            }
            renderFrame();
            arrowFrame = (arrowFrame + 1) % 6;
            pollKeys();
            int keys = getNewKeys();
            if (keys != 0) {
                arrowFrame = 0;
                needsRedraw = true;
            }
            // Key bits in 6 move up and in 0x60 down; the modulo wraps, so up from the first row
            // selects the last.
            if ((keys & 6) != 0) {
                selectedIndex--;
            }
            if ((keys & 0x60) != 0) {
                selectedIndex++;
            }
            selectedIndex = (selectedIndex + menuItemCount) % menuItemCount;
            if (!chosen) {
                // Select works only when its label is shown and the item is unlocked; back returns
                // -1 and sets animateOut to 1 unless it is -1.
                if (showExtraOption1 && (keys & 0x100) != 0 && !menuLocked[selectedIndex]) {
                    chosen = true;
                    result = menuIds[selectedIndex];
                    scrollCooldown = 4;
                    pressedOption = 1;
                    menuIsTop = false;
                }
                if (showExtraOption2 && (keys & 0x200) != 0) {
                    chosen = true;
                    result = -1;
                    scrollCooldown = 4;
                    pressedOption = 2;
                    if (animateOut != -1) {
                        animateOut = 1;
                    }
                    menuIsTop = false;
                }
            }
            // A passed deadline ends the menu with -1, like back.
            if (timedMenu && menuDeadline < now()) {
                chosen = true;
                result = -1;
                scrollCooldown = 1;
                pressedOption = 1;
                menuIsTop = false;
            }
            // Waiting dialogs end on a connection event rather than a key: modes 1 to 3 report
            // success as 1 and failure as -1, mode 4 returns the track the host sent.
            if (!chosen) {
                switch (waitMode) {
                    case 1:
                        if (connection.acceptDone) {
                            result = connection.acceptSucceeded ? 1 : -1;
                            chosen = true;
                        }
                        break;
                    case 2:
                        if (connection.searchDone) {
                            result = connection.foundDevices() ? 1 : -1;
                            chosen = true;
                        }
                        break;
                    case 3:
                        if (connection.connectDone) {
                            result = connection.connectSucceeded ? 1 : -1;
                            chosen = true;
                        }
                        break;
                    case 4:
                        if (receiveTrackChoice()) {
                            result = receivedTrack;
                            chosen = true;
                        }
                        break;
                    default:
                        break;
                }
            }
            if (chosen && (scrollOffset >= titleBarHeight || animateOut <= 0)) {
                screenState = previousState;
                return result;
            }
            // A player whose state reads -1 is rebuilt and the menu music played again.
            if (soundPlayer != null && soundPlayer.getState() == -1) {
                initSound();
                soundPlayer.play(3);
            }
            // After the canvas was hidden the key state is cleared once.
            if (hidden) {
                hidden = false;
                clearKeys();
            }
        }
    }

    /**
     * Marks the next runMenuLoop as timed; the value is a duration in milliseconds, added to the
     * current time there.
     */
    private void setMenuDeadline(long timeout) {
        timedMenu = true;
        menuDeadline = timeout;
    }

    private void addMenuItem(String label, int id) {
        addMenuItemEntry(label, null, id, false);
    }

    private void addIconMenuItem(String label, Image icon, int id, boolean locked) {
        addMenuItemEntry(label, icon, id, locked);
    }

    /**
     * Items past the 32 allocated slots are ignored. Any icon sets hasIconItem, which changes
     * arrow placement in drawMenu.
     */
    private void addMenuItemEntry(String label, Image icon, int id, boolean locked) {
        if (menuItemCount < menuLabels.length) {
            menuLabels[menuItemCount] = label;
            menuIcons[menuItemCount] = icon;
            menuIds[menuItemCount] = id;
            menuLocked[menuItemCount] = locked;
            menuItemCount++;
            if (icon != null) {
                hasIconItem = true;
            }
        }
    }

    /**
     * Resets every per-menu setting to a plain list with select and back labels, bars slid out and
     * animations on, and clears the items. The item arrays are made once with 32 slots. A title
     * too wide for the screen is wrapped and its first two lines become title and subtitle, which
     * replaces wrappedLines.
     */
    private void beginMenu(String title) {
        if (menuLabels == null) {
            menuLabels = new String[32];
            menuIds = new int[32];
            menuIcons = new Image[32];
            menuLocked = new boolean[32];
        }
        showExtraOption1 = true;
        extraLabel1 = Strings.selectLabel;
        showExtraOption2 = true;
        extraLabel2 = Strings.backLabel;
        scrollOffset = titleBarHeight;
        scrollCooldown = 0;
        pressedOption = 0;
        showCarPreview = 0;
        showOverlay = 0;
        menuItemCount = 0;
        menuMode = 0;
        menuLayout = 0;
        animateIn = 1;
        animateOut = 1;
        titleMode = 1;
        timedMenu = false;
        waitMode = 0;
        showArrows = true;
        modeTitle = title;
        modeSubtitle = null;
        if (title != null && titleFont.stringWidth(title) >= screenWidth) {
            wrapText(0, 0, screenWidth - 1, screenHeight, title, true);
            modeTitle = wrappedLines[0];
            modeSubtitle = wrappedLines[1];
        }
        hasIconItem = false;
    }

    /**
     * Draws the lines of the last wrapText box, only with the menu at rest, adds a scroll bar when
     * not all fit, and scrolls one line per frame while key bit 2 or 0x40 is held. With
     * colorfulLines each line takes a colour from rainbowColors, shifted by one every frame.
     */
    private void drawTextBox(Graphics graphics, int color, int anchor) {
        int y = textTop + textOffsetY;
        if (scrollOffset != 0) {
            return;
        }
        for (int i = 0; i < visibleLines; i++) {
            int lineAnchor = 4;
            int x = 0;
            int lineColor = color;
            if (colorfulLines) {
                lineAnchor = 0;
                if (Strings.rightToLeft) {
                    lineAnchor = 8;
                    x = 4;
                }
                lineColor = rainbowColors[(colorCycle + i) % 10];
            }
            drawText(graphics, x, y + 1, wrappedLines[firstLine + i], lineColor, lineAnchor | anchor);
            y += titleFontHeight;
        }
        colorCycle++;
        if (lineCount > visibleLines) {
            int trackHeight = textBottom - textTop;
            int start = trackHeight * firstLine / lineCount;
            int end = trackHeight * (firstLine + visibleLines) / lineCount;
            graphics.setColor(color);
            graphics.fillRect(textRight + 2, textTop + start, 2, end - start);
        }
        int keys = getKeyMask();
        if ((keys & 2) != 0 && firstLine > 0) {
            firstLine--;
        }
        if ((keys & 0x40) != 0 && firstLine < lineCount - visibleLines) {
            firstLine++;
        }
    }

    // Splits the text into lines for the given box; returns how many lines do not fit.
    private int wrapText(int left, int top, int right, int bottom, String text, boolean mirror) {
        // Sets the box to the given rectangle with fresh 128-line arrays, then cuts lines until
        // wrapNextLine reports the end. visibleLines is capped at the line count and the block is
        // centred vertically. For right-to-left text with mirror set, line order is reversed along
        // with widths and character counts.
        colorfulLines = false;
        textLeft = left;
        textTop = top;
        textRight = right;
        textBottom = bottom;
        wrappedLines = new String[128];
        lineWidths = new int[128];
        lineCharCounts = new int[128];
        int width = textRight - textLeft;
        visibleLines = (textBottom - textTop) / titleFontHeight;
        lineCount = 0;
        int consumed;
        // Each pass drops the consumed characters; the loop stops when wrapNextLine returns -1
        // after the last line.
        for (; (consumed = wrapNextLine(text, width)) > 0; text = text.substring(consumed)) {
        }
        if (visibleLines > lineCount) {
            visibleLines = lineCount;
        }
        firstLine = 0;
        if (Strings.rightToLeft && mirror) {
            int last = lineCount - 1;
            for (int first = 0; first < last; first++, last--) {
                String line = wrappedLines[first];
                wrappedLines[first] = wrappedLines[last];
                wrappedLines[last] = line;
                int lineWidth = lineWidths[first];
                lineWidths[first] = lineWidths[last];
                lineWidths[last] = lineWidth;
                int charCount = lineCharCounts[first];
                lineCharCounts[first] = lineCharCounts[last];
                lineCharCounts[last] = charCount;
            }
        }
        textOffsetY = (textBottom - textTop - visibleLines * titleFontHeight) / 2;
        return lineCount - visibleLines;
    }

    // Cuts one line from the text; returns the characters consumed or -1 at the end.
    private int wrapNextLine(String text, int maxWidth) {
        // Scans to the next space, hyphen, bar, newline or end. Bars and newlines force a break,
        // so two bars give an empty line. If the text up to there is too wide, the line ends at
        // the previous space or hyphen; with none, it is shortened one character at a time until
        // it fits.
        int pos = 0;
        int breakPos = -1;
        int breakWidth = 0;
        while (true) {
            char c = pos >= text.length() ? '\0' : text.charAt(pos);
            if (c == ' ' || c == '\0' || c == '|' || c == '-' || c == '\n') {
                String line = text.substring(0, pos);
                int stringWidth = titleFont.stringWidth(line);
                if (stringWidth > maxWidth) {
                    if (breakPos == -1) {
                        breakPos = pos;
                        do {
                            String part = line.substring(0, breakPos);
                            breakWidth = titleFont.stringWidth(part);
                            breakPos--;
                        } while (breakWidth > maxWidth);
                    }
                    wrappedLines[lineCount] = text.substring(0, breakPos);
                    lineCharCounts[lineCount] = breakPos;
                    lineWidths[lineCount] = breakWidth;
                    lineCount++;
                    // At least one character is consumed, so wrapping cannot stall on a character
                    // wider than the box.
                    if (breakPos != 0) {
                        return breakPos;
                    }
                    return 1;
                }
                if (c == '\0' || c == '|' || c == '\n') {
                    // Lines past 128 are consumed but not stored.
                    if (lineCount < 128) {
                        wrappedLines[lineCount] = text.substring(0, pos);
                        lineCharCounts[lineCount] = pos;
                        lineWidths[lineCount] = stringWidth;
                        lineCount++;
                    }
                    if (c == '\0') {
                        return -1;
                    }
                    return pos + 1;
                }
                breakPos = pos;
                breakWidth = stringWidth;
            }
            pos++;
        }
    }

    /**
     * Shows wrapped text in a one-item menu: withButton 0 hides the select label, otherwise select
     * reads OK and back has no label; a positive timeout closes it by itself.
     */
    private void showNotice(String title, String text, long timeout, int withButton) {
        wrapText(2, titleBarHeight + 2, screenWidth - 5, screenHeight - titleBarHeight - 3, text, true);
        beginMenu(title);
        addMenuItem("", 0);
        if (withButton == 0) {
            showExtraOption1 = false;
        } else {
            extraLabel1 = Strings.okLabel;
            extraLabel2 = "";
        }
        showOverlay = 1;
        if (timeout > 0L) {
            setMenuDeadline(timeout);
        }
        runMenuLoop(0);
    }

    /**
     * Builds one text for the chosen track with each record as a numbered name line and a time
     * line, separated by bars so each starts a new line. The screen repeats until back; select
     * asks to reset, and a confirmed reset clears all records, shows a notice and returns.
     */
    private void showRecords() {
        String text = "";
        for (int i = 0; i < 5; i++) {
            String[] args = new String[2];
            args[0] = "" + (i + 1);
            args[1] = profile.recordNames[i][recordsTrack];
            String line = text + Messages.format(31, args);
            String withSeparator = line + "|";
            String time = formatTime(profile.recordTimes[i][recordsTrack]);
            if (Strings.rightToLeft) {
                text = withSeparator + "" + time + " " + Messages.get(32);
            } else {
                text = withSeparator + Messages.get(32) + " " + time;
            }
            if (i < 4) {
                text = text + "|";
            }
        }
        int choice;
        do {
            wrapText(2, titleBarHeight + 2, screenWidth - 5, screenHeight - titleBarHeight - 3, text, false);
            beginMenu(Strings.recordsTitle);
            addMenuItem("", 0);
            extraLabel1 = Strings.resetLabel;
            showOverlay = 1;
            colorfulLines = true;
            if ((choice = runMenuLoop(0)) == 0 && confirm(Strings.resetRecordsQuestion)) {
                profile.resetRecords();
                showNotice(Strings.resetRecordsQuestion, Strings.recordsResetText, 0L, 1);
                return;
            }
        } while (choice != -1);
    }

    /**
     * Alternates track choice and its records until the track menu is left, keeping the last track
     * preselected.
     */
    private void runRecordsLoop() {
        recordsTrack = 0;
        while (true) {
            recordsTrack = selectTrack(recordsTrack, false);
            if (recordsTrack == -1) {
                return;
            }
            showRecords();
        }
    }

    /**
     * The select key is labelled no and the back key yes, so only back confirms. -1 matches no
     * item id, so the single empty row stays selected.
     */
    private boolean confirm(String question) {
        beginMenu(question);
        addMenuItem("", 0);
        extraLabel1 = Strings.noLabel;
        extraLabel2 = Strings.yesLabel;
        showArrows = false;
        if (runMenuLoop(-1) == -1) {
            return true;
        }
        return false;
    }

    /**
     * A dialog without a select option that ends on the connection event for mode, or -1 when
     * backed out.
     */
    private int waitDialog(String text, int mode) {
        wrapText(2, titleBarHeight + 2, screenWidth - 5, screenHeight - titleBarHeight - 3, text, true);
        beginMenu(Strings.bluetoothTitle);
        addMenuItem("", 1);
        showExtraOption1 = false;
        showOverlay = 1;
        waitMode = mode;
        return runMenuLoop(0);
    }

    /**
     * Repeats the host-or-join choice, each time with a new link that is closed after a
     * half-second pause. runBluetoothSession returns -1 on every path, so the loop ends only when
     * chooseHostOrJoin returns -1.
     */
    private void runBluetooth() {
        int result;
        do {
            int role;
            if ((role = chooseHostOrJoin()) == -1) {
                return;
            }
            connection = new BluetoothLink(this);
            isHost = role == 0;
            result = runBluetoothSession();
            sleep(500);
            connection.close();
            connection = null;
        } while (result != 1);
    }

    /**
     * The host listens and waits; the guest searches, picks a device and connects. Races then
     * repeat until startRace returns -1, after which a type 1 packet tells the other side the
     * session ended and the menu resources are reloaded.
     */
    private int runBluetoothSession() {
        if (isHost) {
            connection.startHost();
            if (waitDialog(Strings.waitingForOpponentText, 1) == -1) {
                if (!connection.cancelled) {
                    showNotice("", Strings.connectionFailedText, 0L, 1);
                }
                return -1;
            }
        } else {
            connection.startSearch();
            if (waitDialog(Strings.searchingText, 2) == -1) {
                if (!connection.cancelled) {
                    showNotice("", Strings.connectionFailedText, 0L, 1);
                }
                return -1;
            }
            int device;
            if ((device = selectDevice(connection)) == -1) {
                return -1;
            }
            connection.connect(device);
            if (waitDialog(Strings.waitingForOpponentText, 3) == -1) {
                return -1;
            }
        }
        int result;
        do {
            drainPackets();
            raceState.mode = 2;
        } while ((result = startRace()) != -1);
        packetBuffer[0] = 1;
        packetBuffer[1] = 0;
        connection.send(packetBuffer, 2);
        changeState(2, 0);
        return result;
    }

    /**
     * Any packet ends the wait; only type 2 with a valid track index gives a track, anything else
     * -1.
     */
    private boolean receiveTrackChoice() {
        if (connection.receive(packetBuffer)) {
            switch (packetBuffer[0]) {
                case 2:
                    receivedTrack = packetBuffer[2];
                    if (receivedTrack < 0 || receivedTrack >= trackFileNames.length) {
                        receivedTrack = -1;
                    }
                    break;
                default:
                    receivedTrack = -1;
                    break;
            }
            return true;
        }
        return false;
    }

    /**
     * The guest waits for the host's choice; the host picks and sends a type 2 packet with the
     * index in one payload byte, -1 too if it backed out, which the guest reads as no track.
     */
    private int chooseMultiplayerTrack() {
        if (!isHost) {
            return waitDialog(Strings.waitingForTrackText, 4);
        }
        int track = selectTrack(0, false);
        packetBuffer[0] = 2;
        packetBuffer[1] = 1;
        packetBuffer[2] = (byte) track;
        connection.send(packetBuffer, 3);
        return track;
    }

    /**
     * Lists the devices found by the search, with the index as item id for connect.
     */
    private int selectDevice(BluetoothLink link) {
        beginMenu(Strings.selectDeviceTitle);
        for (int i = 0; i < link.deviceCount; i++) {
            addMenuItem(link.deviceNames[i], i);
        }
        return runMenuLoop(0);
    }

    /**
     * With resume the first pass skips the menu and resumes the saved championship race. The reset
     * option appears only when a championship is under way; confirming clears and saves the
     * profile and returns -1, as does a race returning -1. Back returns 1.
     */
    private int runChampionshipMenu(boolean resume) {
        int selected = 0;
        while (true) {
            changeState(2, 0);
            int choice;
            if (resume) {
                choice = 0;
            } else {
                beginMenu(Strings.championshipMenuTitle);
                addMenuItem(Strings.startLabel, 0);
                if (profile.hasChampionship()) {
                    addMenuItem(Strings.resetChampionshipLabel, 1);
                }
                choice = runMenuLoop(selected);
            }
            selected = choice;
            switch (choice) {
                case 0: {
                    raceState.mode = 0;
                    int result = resume ? resumeRace(0) : startRace();
                    if (result == -1) {
                        return -1;
                    }
                    break;
                }
                case 1:
                    if (confirm(Strings.resetChampionshipQuestion)) {
                        profile.resetChampionship();
                        profile.save();
                        showNotice(Strings.resetChampionshipQuestion, Strings.championshipResetText, 0L, 1);
                        return -1;
                    }
                    break;
                default:
                    return 1;
            }
            resume = false;
        }
    }

    /**
     * Time trial uses save slot 1.
     */
    private int runTimeTrial(boolean resume) {
        raceState.mode = 1;
        if (resume) {
            return resumeRace(1);
        }
        return startRace();
    }

    private int chooseHostOrJoin() {
        beginMenu(Strings.bluetoothTitle);
        addMenuItem(Strings.hostLabel, 0);
        addMenuItem(Strings.joinLabel, 1);
        return runMenuLoop(0);
    }

    /**
     * Play menu; resume jumps once straight into the given mode with its saved race. Multiplayer
     * is listed only when the Bluetooth API exists, and -1 from championship or time trial goes
     * back to the main menu.
     */
    private void runTopMenu(boolean resume, int resumeMode) {
        int selected = 0;
        while (true) {
            changeState(2, 0);
            int mode;
            if (resume) {
                mode = resumeMode;
            } else {
                beginMenu(Strings.playTitle);
                addMenuItem(Strings.championshipTitle, 0);
                addMenuItem(Strings.timeTrialTitle, 1);
                if (bluetoothAvailable) {
                    addMenuItem(Strings.multiplayerTitle, 2);
                }
                mode = runMenuLoop(selected);
            }
            selected = mode;
            switch (mode) {
                case 0:
                    if (runChampionshipMenu(resume) == -1) {
                        return;
                    }
                    break;
                case 1:
                    if (runTimeTrial(resume) == -1) {
                        return;
                    }
                    break;
                case 2:
                    runBluetooth();
                    break;
                default:
                    return;
            }
            resume = false;
        }
    }

    /**
     * The options menu is rebuilt after each change so its labels show the new values; only the
     * first showing slides in and none slides out. Back saves the profile. Entering unlock as
     * player name opens all tracks and cars through the profile.
     */
    private void runOptions() {
        int selected = 0;
        int animate = 1;
        while (true) {
            beginMenu(Strings.optionsTitle);
            addMenuItem(profile.vibration == 0 ? Strings.vibrationOnLabel : Strings.vibrationOffLabel, 1);
            addMenuItem(profile.autoAccelerate == 0 ? Strings.autoAccelerateOnLabel : Strings.autoAccelerateOffLabel, 7);
            addMenuItem(profile.speedUnits == 0 ? Strings.mphUnitsLabel : Strings.kmhUnitsLabel, 8);
            addMenuItem(Strings.playerNameLabel, 9);
            animateIn = animate;
            animateOut = 0;
            selected = runMenuLoop(selected);
            animate = 0;
            switch (selected) {
                case -1:
                    profile.save();
                    return;
                case 0:
                    profile.soundVolume = (profile.soundVolume + 1) % 4;
                    soundPlayer.enabled = profile.soundVolume != 0;
                    if (profile.soundVolume == 0) {
                        soundPlayer.stop();
                    }
                    continue;
                case 1:
                    // Switching vibration to 0 gives a 500 ms test buzz; 0 is the value runFrame
                    // needs to vibrate.
                    if (profile.vibration == 0) {
                        profile.vibration = 1;
                        continue;
                    }
                    profile.vibration = 0;
                    vibrate(500);
                    continue;
                case 7:
                    if (profile.autoAccelerate == 0) {
                        profile.autoAccelerate = 1;
                        continue;
                    }
                    profile.autoAccelerate = 0;
                    continue;
                case 8:
                    if (profile.speedUnits == 0) {
                        profile.speedUnits = 1;
                        continue;
                    }
                    profile.speedUnits = 0;
                    continue;
                case 9:
                    profile.playerName = editText(Strings.enterNameTitle, profile.playerName, 8);
                    if (profile.playerName.equals("unlock")) {
                        profile.unlockAll();
                    }
                    continue;
                default:
                    continue;
            }
        }
    }

    /**
     * Fills a bar one title line high across the top and writes statusText on it.
     */
    private void drawStatusBar(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, titleFontHeight);
        drawText(graphics, 0, 0, statusText, 16777215, 0);
    }

    /**
     * Offers saved races, with select labelled yes and back no; the chosen id, 0 or 1, is the mode
     * runTopMenu resumes.
     */
    private void runContinueMenu() {
        beginMenu(Strings.continueTitle);
        if (profile.savedRace[0] != 0) {
            addMenuItem(Strings.championshipTitle, 0);
        }
        if (profile.savedRace[1] != 0) {
            addMenuItem(Strings.timeTrialTitle, 1);
        }
        extraLabel2 = Strings.noLabel;
        extraLabel1 = Strings.yesLabel;
        int choice;
        if ((choice = runMenuLoop(0)) != -1) {
            runTopMenu(true, choice);
        }
    }

    /**
     * Body of the game thread. Sets up fonts and strings, passes the names of the keys for the
     * FIRE, LEFT, RIGHT, UP and DOWN game actions to the string table and opens the save profile.
     * Font heights become the larger of measured and saved values and are stored back. It waits
     * while the MIDlet is paused, loads shared resources and the menu, starts sound, shows the
     * canvas and runs the main menu forever.
     */
    public final void run() {
        int selected = 0;
        resetTimer();
        initFonts();
        stringTable = new Strings();
        Strings.setKeyNames(getKeyName(getKeyCode(8)), getKeyName(getKeyCode(2)), getKeyName(getKeyCode(5)),
                getKeyName(getKeyCode(1)), getKeyName(getKeyCode(6)), 4, 8);
        profile = new GameSave(Strings.recordStoreName);
        if (titleFontHeight < profile.fontHeight) {
            titleFontHeight = profile.fontHeight;
        }
        profile.fontHeight = titleFontHeight;
        if (smallFontHeight < profile.smallFontHeight) {
            smallFontHeight = profile.smallFontHeight;
        }
        profile.smallFontHeight = smallFontHeight;
        while (midlet.paused) {
            sleep(50);
        }
        changeState(1, -1);
        changeState(2, 0);
        initSound();
        soundPlayer.enabled = profile.soundVolume != 0;
        soundPlayer.start();
        initSound();
        soundPlayer.play(3);
        display.setCurrent(this);
        clearKeys();
        while (true) {
            changeState(2, 0);
            beginMenu(null);
            // Continue appears only when a saved race exists, and is then preselected.
            if (profile.savedRace[0] != 0 || profile.savedRace[1] != 0) {
                addMenuItem(Strings.continueLabel, 8);
                selected = 8;
            }
            addMenuItem(Strings.playLabel, 0);
            addMenuItem(Strings.recordsLabel, 3);
            addMenuItem(Strings.optionsLabel, 4);
            addMenuItem(Strings.helpLabel, 5);
            extraLabel2 = Strings.exitLabel;
            switch (selected = runMenuLoop(selected)) {
                // Exit stops sound and asks the MIDlet to quit, then the loop goes on.
                case -1:
                    soundPlayer.stop();
                    midlet.quit();
                    continue;
                case 0:
                    runTopMenu(false, -1);
                    continue;
                case 3:
                    runRecordsLoop();
                    continue;
                case 4:
                    runOptions();
                    continue;
                case 5: {
                    String text;
                    // Help pages are joined with an empty line between them, in reverse page order
                    // for right-to-left text; the two Bluetooth pages are added only when the API
                    // exists.
                    if (Strings.rightToLeft) {
                        text = Strings.helpTexts[5] + "||" + Strings.helpTexts[4] + "||" + Strings.helpTexts[3] + "||"
                                + Strings.helpTexts[2] + "||" + Strings.helpTexts[1] + "||" + Strings.helpTexts[0];
                        if (bluetoothAvailable) {
                            text = Strings.helpTexts[7] + "||" + Strings.helpTexts[6] + "||" + text;
                        }
                    } else {
                        text = Strings.helpTexts[0] + "||" + Strings.helpTexts[1] + "||" + Strings.helpTexts[2] + "||"
                                + Strings.helpTexts[3] + "||" + Strings.helpTexts[4] + "||" + Strings.helpTexts[5];
                        if (bluetoothAvailable) {
                            text = text + "||" + Strings.helpTexts[6] + "||" + Strings.helpTexts[7];
                        }
                    }
                    showNotice(Strings.helpTitle, text, 0L, 0);
                    continue;
                }
                case 8:
                    runContinueMenu();
                    continue;
                default:
                    continue;
            }
        }
    }

    /**
     * Per-car stats in percent for the preview bars; carTopSpeed divided by 10 is also the top
     * speed in runFrame.
     */
    static final int[] carTopSpeed = {60, 68, 75, 80};
    static final int[] carAcceleration = {20, 60, 90, 80};
    static final int[] carHandling = {40, 80, 80, 90};
    Thread gameThread;
    boolean hidden;
    Strings stringTable;
    GameSave profile;
    Controller soundPlayer;
    Graphics screenGraphics;
    Graphics3D graphics3D;
    Texture2D squaresTexture;
    Billboard[] billboards;
    Camera camera;
    Transform cameraTransform;
    Transform worldTransform;
    Background background;
    Model[] carModels;
    Texture2D[] carTextures;
    Model wheelModel;
    Texture2D wheelTexture;
    Image backgroundImage;
    int skyTopColor;
    int skyBottomColor;
    /**
     * Count of valid entries in trackSegments after readTrack.
     */
    int segmentCount;
    TrackSegment[] trackSegments;
    TrackBlock[] trackBlocks;
    /**
     * Per-block flags of which blocks contain the camera; carBlocks and opponentBlocks hold the
     * same for the two cars, all filled by computeVisibility.
     */
    BlockFlags cameraBlocks = new BlockFlags();
    BlockFlags carBlocks = new BlockFlags();
    /**
     * Set by runFrame from the camera view and segment direction; drawRace uses it for block
     * order.
     */
    boolean facingForward;
    CameraState cameraState = new CameraState();
    CarState carState = new CarState();
    RaceRecord raceState = new RaceRecord();
    String message;
    int topBarHeight;
    int bottomBarHeight;
    int lapMessageColor;
    int hudColor;
    String lapMessage;
    int lapMessageTimer;
    boolean showHud;
    /**
     * Time of the first result entry in tenths, or -1; used for checkpoint splits.
     */
    int referenceTime;
    /**
     * Race start in tenths of a second on the now() clock.
     */
    int startTime;
    /**
     * Segment numbers of the three quarter checkpoints and, last, the finish.
     */
    int[] checkpoints = new int[4];
    boolean raceFinished;
    int finishCountdown;
    BluetoothLink connection;
    /**
     * Shared send and receive buffer: byte 0 is the packet type, byte 1 the payload length.
     */
    byte[] packetBuffer = new byte[128];
    boolean isHost;
    long nextSyncTime;
    int opponentCar;
    /**
     * Frames left in which the opponent moves by its received velocity.
     */
    int extrapolationFrames;
    Vec4 opponentRotation = new Vec4();
    Vec4 opponentPosition = new Vec4();
    Vec4 opponentVelocity = new Vec4();
    /**
     * Frames left of position correction, each adding correctionStep.
     */
    int correctionFrames;
    Vec4 correctionStep = new Vec4();
    Vec4[] opponentWheels;
    float[] opponentWheelHeights = new float[4];
    BlockFlags opponentBlocks = new BlockFlags();
    /**
     * Opponent's finish time in tenths, -1 until a type 5 packet arrives.
     */
    int opponentTime;
    String opponentName;
    boolean bluetoothAvailable;
    Image titleBackground;
    Image titleUpImage;
    Image titleDownImage;
    Image titleTextImage;
    int titleBarHeight;
    Image[] cupImages = new Image[5];
    Image[] leftArrowImages = new Image[2];
    Image[] rightArrowImages = new Image[2];
    int arrowWidth;
    int viewportX;
    int viewportY;
    int viewportWidth;
    int viewportHeight;
    Transform projection;
    /**
     * Time the sound player was last created, limiting rebuilds to one per second.
     */
    long lastSoundInit = 0L;
    /**
     * Light offsets for each car from the body origin; the two lamps sit at ±lightOffsetX.
     */
    float[] lightOffsetX = {0.7F, 0.8F, 0.7F, 0.9F};
    float[] lightOffsetY = {1.2F, 1.7F, 1.4F, 0.9F};
    float[] lightOffsetZ = {2.8F, 2.5F, 2.8F, 2.9F};
    /**
     * Colour of the light centre vertex for each car.
     */
    int[] tailRed = {255, 255, 255, 255};
    int[] tailGreen = {200, 200, 255, 255};
    int[] tailBlue = {0, 0, 255, 255};
    /**
     * Brake light strength 0 to 255, also the alpha of the light centre; lights are drawn only
     * above 0.
     */
    int brakeLight;
    VertexBuffer carVertexBuffer;
    VertexArray carPositions;
    VertexArray carColors;
    TriangleStripArray stripArray;
    Appearance carAppearance;
    CompositingMode blendMode;
    /**
     * Seven light vertices as x, y, z triples in the z 0 plane: a centre and six around it.
     */
    short[] carVertexCoords = {0, 0, 0, -2, 0, 0, -1, 1, 0, 1, 1, 0, 2, 0, 0, 1, -1, 0, -1, -1, 0};
    /**
     * Seven RGBA entries; drawLights overwrites the first four bytes.
     */
    byte[] carVertexRgba = {-1, 100, 100, -1, -1, 0, 0, 0, -1, 0, 0, 0, -1, 0, 0, 0, -1, 0, 0, 0, -1, 0, 0, 0, -1, 0, 0, 0};
    /**
     * Six triangles, each its own strip of three, fanning around vertex 0.
     */
    int[] stripIndices = {0, 1, 2, 0, 2, 3, 0, 3, 4, 0, 4, 5, 0, 5, 6, 0, 6, 1};
    int[] stripLengths = {3, 3, 3, 3, 3, 3};
    /**
     * Resource file for each track index; the order differs from the file numbers.
     */
    String[] trackFileNames = {"track12.bin", "track06.bin", "track07.bin", "track09.bin", "track05.bin", "track02.bin",
            "track04.bin", "track01.bin", "track03.bin", "track10.bin", "track08.bin", "track11.bin"};
    /**
     * Counters from updateWheelContacts: wheels with no ground, wheels in edge lanes, wheels not
     * touching ground, side of the last edge contact, and rear wheels in edge lanes.
     */
    int wheelsOffTrack;
    int wheelsHitCount;
    int wheelsAirborne;
    int edgeSide;
    int rearWheelsOnEdge;
    /**
     * Edge type to store, indexed by previous and requested edge type; read only by nextEdgeType.
     */
    static short[][] segmentTransitions = {{0, -1, -1, 1, -1, -1, 1, 9, -1, -1, -1, 9, -1, -1, -1},
            {2, -1, -1, 3, -1, -1, 4, 2, -1, -1, -1, 2, -1, -1, -1},
            {0, -1, -1, 1, -1, -1, 1, 9, -1, -1, -1, 9, -1, -1, -1},
            {2, -1, -1, 3, -1, -1, 4, 2, -1, -1, -1, 2, -1, -1, -1},
            {5, -1, -1, 5, -1, -1, 6, 5, -1, -1, -1, 5, -1, -1, -1},
            {2, -1, -1, 3, -1, -1, 4, 2, -1, -1, -1, 2, -1, -1, -1},
            {5, -1, -1, 5, -1, -1, 6, 5, -1, -1, -1, 5, -1, -1, -1},
            {8, -1, -1, 8, -1, -1, 8, 7, -1, -1, -1, 12, -1, -1, -1},
            {0, -1, -1, 1, -1, -1, 1, 9, -1, -1, -1, 9, -1, -1, -1},
            {8, -1, -1, 8, -1, -1, 8, 7, -1, -1, -1, 12, -1, -1, -1},
            {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1},
            {13, -1, -1, 13, -1, -1, 13, 13, -1, -1, -1, 11, -1, -1, -1},
            {13, -1, -1, 13, -1, -1, 13, 13, -1, -1, -1, 11, -1, -1, -1},
            {8, -1, -1, 8, -1, -1, 8, 7, -1, -1, -1, 12, -1, -1, -1}};
    /**
     * Obstacle result of the previous frame, so the hit sound plays once per contact.
     */
    int lastContactState;
    /**
     * Corner indices in order around the car box with the first repeated to close it; 0 and 1 lie
     * at +z, 2 and 3 at -z.
     */
    int[] wheelCornerOrder = {0, 1, 3, 2, 0};
    /**
     * Signed sides of the four corners against a wall, with the first copied into the fifth slot.
     */
    float[] edgeSides = {0.0F, 0.0F, 0.0F, 0.0F, 0.0F};
    /**
     * Scratch vectors shared by the collision and obstacle code; their contents hold only within
     * one call.
     */
    Vec4 wallStart = new Vec4();
    Vec4 wallEnd = new Vec4();
    Vec4 cornerOffset = new Vec4();
    Vec4 wallDirection = new Vec4();
    Vec4 wallNormal = new Vec4();
    Vec4 hitPoint = new Vec4();
    Vec4 hitOffset = new Vec4();
    Vec4 hitWall = new Vec4();
    Vec4 deltaVector = new Vec4();
    Vec4 displacement = new Vec4();
    /**
     * Lane 0 to 6 of the last quad found by findGroundHeight.
     */
    int groundLane;
    long lastSkidTime = 0L;
    /**
     * One 4 by 4 ARGB tile, 16 equal entries, for drawPanel's drawRGB.
     */
    static final int[] patternColors = {1442840575, 1442840575, 1442840575, 1442840575, 1442840575, 1442840575,
            1442840575, 1442840575, 1442840575, 1442840575, 1442840575, 1442840575, 1442840575, 1442840575,
            1442840575, 1442840575};
    String resultsTitle;
    String resultsSubtitle;
    int resultCount;
    /**
     * Result list shared by prepareResults, insertResult and drawing; five entries, -1 for no
     * time.
     */
    int[] resultTimes = new int[5];
    String[] resultNames = new String[5];
    boolean resultsDrawn;
    String resultsText;
    int blinkFrame;
    boolean showResultsHeader;
    String dialogTitle;
    String dialogText;
    /**
     * Picks what renderFrame draws: 2 menu, 3 race, 4 results, 5 loading, 6 notice, 7 status bar;
     * -1 draws nothing.
     */
    int screenState = -1;
    /**
     * Resource set last loaded by changeState, -1 for none.
     */
    int loadedState = -1;
    int loadingProgress = 0;
    String modeTitle;
    String modeSubtitle;
    String[] menuLabels;
    Image[] menuIcons;
    boolean[] menuLocked;
    int[] menuIds;
    boolean showExtraOption1;
    String extraLabel1;
    boolean showExtraOption2;
    String extraLabel2;
    int menuItemCount;
    int menuMode;
    int menuLayout;
    int showCarPreview;
    int showOverlay;
    int titleMode;
    boolean timedMenu;
    long menuDeadline;
    boolean showArrows;
    boolean hasIconItem;
    boolean menuIsTop = true;
    int waitMode;
    int menuBottomY;
    int arrowFrame;
    int menuTop;
    int selectedIndex;
    int visibleRows;
    int firstVisibleIndex;
    /**
     * 0 with the menu in place, rising to titleBarHeight when slid out.
     */
    int scrollOffset;
    /**
     * Frames before the slide-out starts after a choice; while above 0 the pressed label is
     * dimmed.
     */
    int scrollCooldown;
    int pressedOption;
    int animateIn;
    int animateOut;
    boolean needsRedraw;
    int textLeft;
    int textTop;
    int textRight;
    int textBottom;
    int textOffsetY;
    int visibleLines;
    int lineCount;
    String[] wrappedLines;
    int[] lineWidths;
    int[] lineCharCounts;
    int firstLine;
    boolean colorfulLines;
    int recordsTrack;
    int colorCycle;
    /**
     * Ten colours cycled over the lines when colorfulLines is set.
     */
    int[] rainbowColors = {16711680, 16730368, 16758272, 16776960, 11992832, 4849408, 2406058, 18943, 9568426, 14361770};
    int receivedTrack;
    String statusText;
}

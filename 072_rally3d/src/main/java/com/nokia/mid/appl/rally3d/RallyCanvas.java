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

class RallyCanvas extends GameCanvasBase implements Runnable {
	final int lapCount = 4;
	final boolean showHud = true;
	final int cupRounds = 3;
	final boolean soundEnabled = true;
	final int opponentCount = 4;
	final int maxDrivers = 8;

	static final int[] ITEM_COST_A = {60, 68, 75, 80};
	static final int[] ITEM_COST_B = {20, 60, 90, 80};
	static final int[] ITEM_COST_C = {40, 80, 80, 90};

	Thread thread;
	boolean exitRequested;
	Strings strings;
	SaveData saveData;
	Module module;
	Graphics screenGraphics;
	Graphics3D d3g;
	Texture2D squaresTexture;
	Sprite[] billboards;
	Camera camera;
	Transform viewTransform;
	Transform worldTransform;
	Background background;
	MeshModel[] carModels;
	Texture2D[] carTextures;
	MeshModel wheelModel;
	Texture2D wheelTexture;
	Image backgroundImage;
	int skyColor;
	int groundColor;
	int segmentCount;
	SegmentData[] segments;
	TrackSegment[] trackObjects;
	KeyBuffer wheelContacts;
	KeyBuffer tmpContacts;
	boolean movingForward;
	Pose cameraPose;
	CarState2 carState;
	StateRecord raceState;
	String statusText;
	int topMargin;
	int bottomMargin;
	int hudTextColor;
	int hudColor;
	String hudText;
	int hudTimer;
	boolean showHudFlag;
	int bestTime;
	int timeOffset;
	int[] checkpoints;
	boolean isFinished;
	int finishTimer;
	BluetoothConnector btSend;
	byte[] sendBuf;
	boolean isHost;
	long nextBroadcastTime;
	int opponentCar;
	int extrapolateTicks;
	Vec4 opponentRotation;
	Vec4 opponentPosition;
	Vec4 opponentVelocity;
	int interpSteps;
	Vec4 stepDelta;
	Vec4[] probes;
	float[] cornerHeights;
	KeyBuffer probeContacts;
	int remoteFinishTime;
	String opponentName;
	boolean canUseBluetooth;
	Image titleImage;
	Image titleUp;
	Image titleDown;
	Image titleText;
	int titleDownHeight;
	Image[] cupImages;
	Image[] arrowLeft;
	Image[] arrowRight;
	int arrowWidth;
	int arrowHeight;
	int viewX;
	int viewY;
	int viewW;
	int viewH;
	Transform projection;
	long lastModuleSwitch;
	float[] wheelOffsetX;
	float[] wheelHeight;
	float[] wheelOffsetZ;
	int[] colorR;
	int[] colorG;
	int[] colorB;
	int spriteAlpha;
	VertexBuffer vertexBuffer;
	VertexArray vertexPositions;
	VertexArray vertexColorArray;
	TriangleStripArray stripArray;
	Appearance appearance;
	CompositingMode compositing;
	short[] vertexPos;
	byte[] vertexColors;
	int[] stripIndices;
	int[] stripLengths;
	String[] trackFiles;
	int contactCount;
	int skidCount;
	int gripWheels;
	int skidDir;
	int rearSkidCount;

	// Surface type resulting from a transition [previous][next]
	static short[][] SURFACE_TRANSITIONS = {{0, -1, -1, 1, -1, -1, 1, 9, -1, -1, -1, 9, -1, -1, -1},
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

	int lastContact;
	int[] surfaceIndices;
	float[] sideDist;
	Vec4 segStart;
	Vec4 segEnd;
	Vec4 cornerOffset;
	Vec4 normal;
	Vec4 axis;
	Vec4 hit;
	Vec4 offset;
	Vec4 hitNormal;
	Vec4 contactPoint;
	Vec4 prevPosition;
	int contactSegment;
	int contactPart;
	long lastBeepTime;

	// Semi-transparent fill tile for dialog panels
	static final int[] PANEL_PATTERN = {1442840575, 1442840575, 1442840575, 1442840575, 1442840575, 1442840575, 1442840575,
			1442840575, 1442840575, 1442840575, 1442840575, 1442840575, 1442840575, 1442840575, 1442840575, 1442840575};

	String menuTitle;
	String menuFooter;
	int menuCount;
	int[] menuTimes;
	String[] menuNames;
	boolean menuLayoutDone;
	String menuHeader;
	int blinkPhase;
	boolean menuHasTimes;
	String dialogLine1;
	String dialogLine2;

	// render state
	int mode;
	int currentState;
	int loadProgress;

	String textLine1;
	String textLine2;
	String[] textLines;
	Image[] textImages;
	boolean[] textLocked;
	int[] textValues;
	boolean hasOptionA;
	String optionAText;
	boolean hasOptionB;
	String optionBText;
	int textCount;
	int textMode;
	int menuStyle;
	int hideTitle;
	int showCarPreview;
	int showOverlay;
	int showTitleImage;
	boolean hasDeadline;
	long deadline;
	boolean showArrows;
	boolean hasIcons;
	boolean titleFixed;
	int inputMode;
	int optionY;
	int blinkFrame;
	int firstLineY;
	int selectedIndex;
	int visibleCount;
	int scrollOffset;
	int slideOffset;
	int cooldown;
	int pressedOption;
	int slideIn;
	int slideOut;
	boolean redrawBackground;
	int textLeft;
	int textTop;
	int textRight;
	int textBottom;
	int textMargin;
	int visibleLines;
	int lineCount;
	String[] lineTexts;
	int[] lineWidths;
	int[] lineStarts;
	int lineScroll;
	boolean rainbowText;
	int scoreTrack;
	int colorTick;
	int[] rainbowColors;
	int receivedValue;
	String helpText;

	protected void hideNotify() {
		exitRequested = true;
	}

	protected void showNotify() {
		screenGraphics = getGraphics();
		repaint();
	}

	// =========================================================================
	// Constructor & Init
	// =========================================================================

	public RallyCanvas(TheMidlet midlet) {
		super(midlet);
		wheelContacts = new KeyBuffer();
		tmpContacts = new KeyBuffer();
		cameraPose = new Pose();
		carState = new CarState2();
		raceState = new StateRecord();
		checkpoints = new int[4];
		sendBuf = new byte[128];
		opponentRotation = new Vec4();
		opponentPosition = new Vec4();
		opponentVelocity = new Vec4();
		stepDelta = new Vec4();
		cornerHeights = new float[4];
		probeContacts = new KeyBuffer();
		cupImages = new Image[5];
		arrowLeft = new Image[2];
		arrowRight = new Image[2];
		lastModuleSwitch = 0L;
		wheelOffsetX = new float[]{0.7f, 0.8f, 0.7f, 0.9f};
		wheelHeight = new float[]{1.2f, 1.7f, 1.4f, 0.9f};
		wheelOffsetZ = new float[]{2.8f, 2.5f, 2.8f, 2.9f};
		colorR = new int[]{255, 255, 255, 255};
		colorG = new int[]{200, 200, 255, 255};
		colorB = new int[]{0, 0, 255, 255};
		vertexPos = new short[]{0, 0, 0, -2, 0, 0, -1, 1, 0, 1, 1, 0, 2, 0, 0, 1, -1, 0, -1, -1, 0};
		vertexColors = new byte[]{-1, 100, 100, -1, -1, 0, 0, 0, -1, 0, 0, 0, -1, 0, 0, 0, -1, 0, 0, 0, -1, 0, 0, 0, -1, 0, 0, 0};
		stripIndices = new int[]{0, 1, 2, 0, 2, 3, 0, 3, 4, 0, 4, 5, 0, 5, 6, 0, 6, 1};
		stripLengths = new int[]{3, 3, 3, 3, 3, 3};
		trackFiles = new String[]{"track12.bin", "track06.bin", "track07.bin", "track09.bin", "track05.bin", "track02.bin",
		"track04.bin", "track01.bin", "track03.bin", "track10.bin", "track08.bin", "track11.bin"};
		surfaceIndices = new int[]{0, 1, 3, 2, 0};
		sideDist = new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
		segStart = new Vec4();
		segEnd = new Vec4();
		cornerOffset = new Vec4();
		normal = new Vec4();
		axis = new Vec4();
		hit = new Vec4();
		offset = new Vec4();
		hitNormal = new Vec4();
		contactPoint = new Vec4();
		prevPosition = new Vec4();
		lastBeepTime = 0L;
		menuTimes = new int[5];
		menuNames = new String[5];
		mode = -1;
		currentState = -1;
		loadProgress = 0;
		titleFixed = true;
		rainbowColors = new int[]{16711680, 16730368, 16758272, 16776960, 11992832, 4849408, 2406058, 18943, 9568426, 14361770};
		screenGraphics = getGraphics();
	}

	void init() {
		if (thread == null) {
			super.init();
			thread = new Thread(this);
			thread.start();
			try {
				Class.forName("javax.bluetooth.LocalDevice");
				canUseBluetooth = true;
			} catch (ClassNotFoundException e) {
				canUseBluetooth = false;
			}
		}
	}

	// =========================================================================
	// Viewport & Camera Setup
	// =========================================================================

	void setViewport(int x, int y, int w, int h) {
		viewX = x;
		viewY = y;
		viewW = w;
		viewH = h;
		d3g.setViewport(viewX, viewY, viewW, viewH);
		TrackSegment.setViewport(viewX, viewY, viewW, viewH);
	}

	void setupCamera() {
		if (camera == null) {
			camera = new Camera();
			viewTransform = new Transform();
		}
		camera.setPerspective(60.0f, (float) viewW / viewH, 1.0f, 128.0f);
		projection = new Transform();
		camera.getProjection(projection);
		d3g.setCamera(camera, null);
	}

	void updateCamera(float distance) {
		cameraPose.heading += (carState.rotation.coords[1] - cameraPose.heading) / 6.0f;
		cameraPose.position.coords[0] = carState.position.coords[0];
		cameraPose.position.coords[2] = carState.position.coords[2];
		float dy = carState.position.coords[1] + 3.5f - cameraPose.position.coords[1];
		cameraPose.position.coords[1] += dy / 1.6f;
		float[] pos = cameraPose.position.coords;
		pos[0] = (float) (pos[0] - Math.sin(cameraPose.heading * Math.PI / 180.0) * distance);
		pos = cameraPose.position.coords;
		pos[2] = (float) (pos[2] + Math.cos(cameraPose.heading * Math.PI / 180.0) * distance);
	}

	// =========================================================================
	// Module Playback
	// =========================================================================

	void playModule() {
		long now = System.currentTimeMillis();
		if (module == null || module != null && !module.active && now > lastModuleSwitch + 1000L) {
			lastModuleSwitch = now;
			try {
				module = new MidiPlayer();
			} catch (Exception e) {
				module = new Module();
			}
			module.onTimer(0);
		}
	}

	void drawBar(Graphics g, String text, int y, int percent) {
		int barX = screenWidth / 2;
		int barW = screenWidth / 2 - 6;
		if (Strings.rightToLeft) {
			drawFrameText(g, 5, y, text, -86, 9);
			barX = 6;
		} else {
			drawFrameText(g, 5, y, text, -86, 1);
		}
		g.setColor(0);
		g.fillRect(barX - 1, y + (lineHeight - 4) / 2 - 1, barW + 2, 6);
		g.setColor(16711680);
		g.fillRect(barX, y + (lineHeight - 4) / 2, barW, 4);
		if (percent > 0) {
			g.setColor(-86);
			g.fillRect(barX, y + (lineHeight - 4) / 2, barW * percent / 100, 4);
		}
	}

	void drawGrid(Graphics g) {
		if (selectedIndex > 3) {
			return;
		}
		if (slideOffset > titleDownHeight - 4) {
			return;
		}
		d3g.bindTarget(g, true, 0);
		d3g.clear(background);
		worldTransform.setIdentity();
		worldTransform.postTranslate(0.0f, 0.0f, -(8.0f + slideOffset));
		worldTransform.postRotate(35.0f, 1.0f, 0.0f, 0.0f);
		worldTransform.postRotate(cameraPose.heading, 0.0f, 1.0f, 0.0f);
		carModels[selectedIndex].render(d3g, worldTransform);
		worldTransform.postTranslate(1.05f, -0.1f, 1.5f);
		wheelModel.render(d3g, worldTransform);
		worldTransform.postTranslate(-2.1f, 0.0f, 0.0f);
		wheelModel.render(d3g, worldTransform);
		worldTransform.postTranslate(0.0f, 0.0f, -3.1f);
		wheelModel.render(d3g, worldTransform);
		worldTransform.postTranslate(2.1f, 0.0f, 0.0f);
		wheelModel.render(d3g, worldTransform);
		d3g.releaseTarget();
		if (slideOffset == 0) {
			if (textLocked[selectedIndex]) {
				int y = (screenHeight - lineHeight) / 2;
				drawFrameText(g, 0, y, Strings.lockedHint, -86, 5);
			} else {
				int y = screenHeight - titleDownHeight - lineHeight * 3 - 2;
				drawBar(g, Strings.itemPartsLabel, y, ITEM_COST_A[selectedIndex]);
				y += lineHeight;
				drawBar(g, Strings.itemTiresLabel, y, ITEM_COST_B[selectedIndex]);
				y += lineHeight;
				drawBar(g, Strings.itemEngineLabel, y, ITEM_COST_C[selectedIndex]);
			}
		}
	}

	void initMeshes() {
		vertexBuffer = new VertexBuffer();
		vertexPositions = new VertexArray(7, 3, 2);
		vertexPositions.set(0, 7, vertexPos);
		vertexBuffer.setPositions(vertexPositions, 0.6f, null);
		vertexColorArray = new VertexArray(7, 4, 1);
		vertexColorArray.set(0, 7, vertexColors);
		vertexBuffer.setColors(vertexColorArray);
		appearance = new Appearance();
		compositing = new CompositingMode();
		compositing.setBlending(65);
		appearance.setCompositingMode(compositing);
		stripArray = new TriangleStripArray(stripIndices, stripLengths);
	}

	void renderWheel(Graphics3D g3d, Transform transform, int carType) {
		vertexColors[0] = (byte) colorR[carType];
		vertexColors[1] = (byte) colorG[carType];
		vertexColors[2] = (byte) colorB[carType];
		vertexColors[3] = (byte) spriteAlpha;
		vertexColorArray.set(0, 7, vertexColors);
		g3d.render(vertexBuffer, stripArray, appearance, transform);
	}

	void renderCar(Vec4 pos, Vec4 rot, int carType, boolean lights) {
		float rotX = -rot.coords[0];
		float rotY = -rot.coords[1] + 180.0f;
		float rotZ = rot.coords[2];
		if (rotX < 0.001f && rotX > -0.001f) {
			rotX = 0.001f;
		}
		if (rotY < 0.001f && rotY > -0.001f) {
			rotY = 0.001f;
		}
		if (rotZ < 0.001f && rotZ > -0.001f) {
			rotZ = 0.001f;
		}
		try {
			worldTransform.set(viewTransform);
			worldTransform.postTranslate(pos.coords[0], pos.coords[1], pos.coords[2]);
			worldTransform.postRotate(rotY, 0.0f, 1.0f, 0.0f);
			worldTransform.postRotate(rotZ, 0.0f, 0.0f, 1.0f);
			worldTransform.postRotate(rotX, 1.0f, 0.0f, 0.0f);
			worldTransform.postTranslate(1.05f, -0.1f, 1.5f);
			worldTransform.postRotate(-carState.steering * 4.0f, 0.0f, 1.0f, 0.0f);
		} catch (Exception e) {}
		wheelModel.render(d3g, worldTransform);
		try {
			worldTransform.set(viewTransform);
			worldTransform.postTranslate(pos.coords[0], pos.coords[1], pos.coords[2]);
			worldTransform.postRotate(rotY, 0.0f, 1.0f, 0.0f);
			worldTransform.postRotate(rotZ, 0.0f, 0.0f, 1.0f);
			worldTransform.postRotate(rotX, 1.0f, 0.0f, 0.0f);
			worldTransform.postTranslate(-1.05f, -0.1f, 1.5f);
			worldTransform.postRotate(-carState.steering * 4.0f, 0.0f, 1.0f, 0.0f);
		} catch (Exception e) {}
		wheelModel.render(d3g, worldTransform);
		try {
			worldTransform.set(viewTransform);
			worldTransform.postTranslate(pos.coords[0], pos.coords[1], pos.coords[2]);
			worldTransform.postRotate(rotY, 0.0f, 1.0f, 0.0f);
			worldTransform.postRotate(rotZ, 0.0f, 0.0f, 1.0f);
			worldTransform.postRotate(rotX, 1.0f, 0.0f, 0.0f);
			worldTransform.postTranslate(1.05f, -0.1f, -1.6f);
		} catch (Exception e) {}
		wheelModel.render(d3g, worldTransform);
		try {
			worldTransform.set(viewTransform);
			worldTransform.postTranslate(pos.coords[0], pos.coords[1], pos.coords[2]);
			worldTransform.postRotate(rotY, 0.0f, 1.0f, 0.0f);
			worldTransform.postRotate(rotZ, 0.0f, 0.0f, 1.0f);
			worldTransform.postRotate(rotX, 1.0f, 0.0f, 0.0f);
			worldTransform.postTranslate(-1.05f, -0.1f, -1.6f);
		} catch (Exception e) {}
		wheelModel.render(d3g, worldTransform);
		try {
			worldTransform.set(viewTransform);
			worldTransform.postTranslate(pos.coords[0], pos.coords[1], pos.coords[2]);
			worldTransform.postRotate(rotY, 0.0f, 1.0f, 0.0f);
			worldTransform.postRotate(rotZ - carState.steering, 0.0f, 0.0f, 1.0f);
			worldTransform.postRotate(rotX, 1.0f, 0.0f, 0.0f);
		} catch (Exception e) {}
		carModels[carType].render(d3g, worldTransform);
		if (lights && spriteAlpha > 0) {
			try {
				worldTransform.postTranslate(0.0f, wheelHeight[carType], -wheelOffsetZ[carType]);
				worldTransform.postTranslate(-wheelOffsetX[carType], 0.0f, 0.0f);
				renderWheel(d3g, worldTransform, carType);
				worldTransform.postTranslate(2.0f * wheelOffsetX[carType], 0.0f, 0.0f);
				renderWheel(d3g, worldTransform, carType);
			} catch (Exception e) {}
		}
	}

	// =========================================================================
	// Rendering Entry Point
	// =========================================================================

	void drawRace(Graphics g) {
		g.setClip(viewX, viewY, viewW, viewH);
		int bgOffset = (int) (-(cameraPose.heading * 5.0f * screenWidth / 256.0f) + 3600.0f) % backgroundImage.getWidth() - backgroundImage.getWidth();
		int horizonY = screenHeight / 2 - 110;
		while (bgOffset < screenWidth) {
			g.drawImage(backgroundImage, bgOffset, horizonY, 0);
			bgOffset += backgroundImage.getWidth();
		}
		if (horizonY > 0) {
			g.setColor(skyColor);
			g.fillRect(0, 0, screenWidth, horizonY);
		}
		int groundY = horizonY + backgroundImage.getHeight();
		if (groundY < viewY + viewH) {
			g.setColor(groundColor);
			g.fillRect(0, groundY, screenWidth, viewY + viewH - groundY);
		}
		d3g.bindTarget(g, false, 0);
		viewTransform.setIdentity();
		viewTransform.postRotate(cameraPose.heading, 0.0f, 1.0f, 0.0f);
		viewTransform.postTranslate(-cameraPose.position.coords[0], -cameraPose.position.coords[1], -cameraPose.position.coords[2]);
		for (int i = 4; i >= -1; i--) {
			int segIndex;
			if (movingForward) {
				segIndex = cameraPose.segment + i;
			} else {
				segIndex = cameraPose.segment - i;
			}
			if (segIndex >= 0) {
				int bufferIdx = segIndex % 16;
				trackObjects[bufferIdx].render(d3g, viewTransform);
				if (trackObjects[bufferIdx].leftBillboard != -1 || trackObjects[bufferIdx].rightBillboard != -1) {
					d3g.releaseTarget();
					trackObjects[bufferIdx].renderBillboards(g, projection, viewTransform);
					d3g.bindTarget(g, false, 0);
				}
			}
		}
		if (raceState.gameMode == 2) {
			renderCar(opponentPosition, opponentRotation, opponentCar, false);
		}
		renderCar(carState.position, carState.rotation, raceState.car, true);
		d3g.releaseTarget();
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setFont(largeFont);
		if (statusText != null) {
			drawFrameText(g, 0, screenHeight / 3, statusText, -86, 5);
		}
		if (showHudFlag) {
			int hudLeft = viewX + 2;
			int hudTop = viewY + 2;

			drawFrameText(g, hudLeft, hudTop, formatTime(raceState.time), hudColor, 8);

			if (hudTimer > 0) {
				drawFrameText(g, hudLeft, hudTop + lineHeight, hudText, hudTextColor, 8);
				hudTimer--;
			}

			if (saveData.speedUnit == 0) {
				drawFrameText(g, hudLeft, hudTop, Strings.speedLabel + ((int) (carState.speed * 15.0f)), hudColor, 0);
			} else {
				drawFrameText(g, hudLeft, hudTop, Strings.speedLabelMph + ((int) (carState.speed * 9.5f)), hudColor, 0);
			}
		}

	} // end drawRace

	// =========================================================================
	// Resource Loading - Textures, Models, Tracks
	// =========================================================================

	Texture2D loadTexture(String path, boolean withAlpha, boolean replace, boolean highQuality) {
		int size = 32;
		Image atlas = loadImage(path);

		int[][] pixels = null;
		System.gc();

		int format = withAlpha ? 100 : 99;

		Image2D image2D = new Image2D(format, atlas);

		Texture2D texture = new Texture2D(image2D);
		atlas = null;
		System.gc();

		if (replace) {
			texture.setBlending(227);
		} else {
			texture.setBlending(228);
		}

		return texture;
	} // end loadTexture

	void loadTheme(int surfaceType, boolean replace) {
		String themeDir;

		switch (surfaceType) {
		case 1:
			themeDir = "/winter";
			skyColor = -12821864;
			groundColor = -2828839;
			hudColor = -86;
			break;
		case 2:
			themeDir = "/summer";
			skyColor = -10058565;
			groundColor = -10198189;
			hudColor = -86;
			break;
		case 3:
			themeDir = "/night";
			skyColor = -9078942;
			groundColor = -16514546;
			hudColor = -86;
			break;
		default:
			themeDir = "/desert";
			skyColor = -9667900;
			groundColor = -4940137;
			hudColor = -7770560;
			break;
		}

		backgroundImage = loadImage(themeDir + "/background.png");

		// Load track textures
		squaresTexture = loadTexture(themeDir + "/squares.png", false, replace, true);

		// Load billboards
		billboards = new Sprite[7];
		billboards[0] = new Sprite(themeDir + "/billboard1.png", themeDir + "/billboard1.off");
		billboards[1] = new Sprite(themeDir + "/billboard2.png", themeDir + "/billboard2.off");
		billboards[2] = new Sprite(themeDir + "/billboard3.png", themeDir + "/billboard3.off");
		billboards[3] = new Sprite("/billboard4.png", "/billboard4.off");
		billboards[4] = new Sprite(themeDir + "/billboard1.png", themeDir + "/billboard1.off");
		billboards[5] = new Sprite("/billboard6.png", "/billboard6.off");
		billboards[6] = new Sprite("/billboard7.png", "/billboard7.off");
	} // end loadTheme

	void loadCars() {
		carModels = new MeshModel[4];
		carTextures = new Texture2D[4];
		int carType = 0;
		for (carType = 0; carType < 4; carType++) {
			carTextures[carType] = loadTexture("/cars/" + (carType + 1) + ".png", false, false, false);
			carModels[carType] = new MeshModel();
			carModels[carType].load("/cars/" + (carType + 1) + ".syn");
			carModels[carType].setTexture(carTextures[carType]);
		}
		worldTransform = new Transform();

		// Загрузка колеса
		wheelModel = new MeshModel();
		wheelModel.load("/cars/wheel.syn");
		wheelTexture = loadTexture("/cars/wheel.png", false, false, false);
		wheelModel.setTexture(wheelTexture);
	}

	void setModelsEnabled(boolean flag) {
		int carType = 0;
		for (carType = 0; carType < 4; carType++) {
			carModels[carType].setDepthEnabled(!flag);
		}
		wheelModel.setDepthEnabled(!flag);
	}

	void initRenderer(boolean raceMode) {
		d3g = Graphics3D.getInstance();
		if (raceMode) {
			setViewport(0, topMargin, screenWidth, screenHeight - bottomMargin - topMargin);
		} else {
			setViewport(0, 0, screenWidth, screenHeight);
		}
		setupCamera();
		if (background == null) {
			background = new Background();
			background.setColorClearEnable(false);
		}
	}

	void loadTrack(int trackIndex) {
		// Pre-allocate track data arrays if first load
		if (segments == null) {
			segments = new SegmentData[256];
			for (int i = 0; i < segments.length; i++) {
				segments[i] = new SegmentData();
			}
		}

		// Load track geometry and theme
		String trackPath = "/tracks/" + trackFiles[trackIndex];
		loadTheme(loadTrackFile(trackPath, trackIndex), true);

		// Initialize track segment rendering
		TrackSegment.setup(squaresTexture, billboards, true);

		// Ring buffer of 16 renderable segments around the camera
		trackObjects = new TrackSegment[16];
		for (int i = 0; i < trackObjects.length; i++) {
			trackObjects[i] = new TrackSegment();
		}
	} // end loadTrack

	// =========================================================================
	// Collision Detection - Wheel Probes
	// =========================================================================

	void computeProbes(Vec4[] localProbes, Vec4[] worldProbes, Vec4 pos, Vec4 rot) {
		worldTransform.setIdentity();
		worldTransform.postTranslate(pos.coords[0], pos.coords[1], pos.coords[2]);
		worldTransform.postRotate(-rot.coords[1], 0.0f, 1.0f, 0.0f);
		if (localProbes != null) {
			localProbes[0].coords[0] = 2.0f;
			localProbes[0].coords[1] = 0.0f;
			localProbes[0].coords[2] = 4.0f;
			localProbes[1].coords[0] = -2.0f;
			localProbes[1].coords[1] = 0.0f;
			localProbes[1].coords[2] = 4.0f;
			localProbes[2].coords[0] = 2.0f;
			localProbes[2].coords[1] = 0.0f;
			localProbes[2].coords[2] = -4.0f;
			localProbes[3].coords[0] = -2.0f;
			localProbes[3].coords[1] = 0.0f;
			localProbes[3].coords[2] = -4.0f;
			worldTransform.transform(localProbes[0].coords);
			worldTransform.transform(localProbes[1].coords);
			worldTransform.transform(localProbes[2].coords);
			worldTransform.transform(localProbes[3].coords);
		}
		if (worldProbes != null) {
			worldProbes[0].coords[0] = 6.0f;
			worldProbes[0].coords[1] = 0.0f;
			worldProbes[0].coords[2] = 8.0f;
			worldProbes[1].coords[0] = -6.0f;
			worldProbes[1].coords[1] = 0.0f;
			worldProbes[1].coords[2] = 8.0f;
			worldProbes[2].coords[0] = 6.0f;
			worldProbes[2].coords[1] = 0.0f;
			worldProbes[2].coords[2] = -8.0f;
			worldProbes[3].coords[0] = -6.0f;
			worldProbes[3].coords[1] = 0.0f;
			worldProbes[3].coords[2] = -8.0f;
			worldTransform.transform(worldProbes[0].coords);
			worldTransform.transform(worldProbes[1].coords);
			worldTransform.transform(worldProbes[2].coords);
			worldTransform.transform(worldProbes[3].coords);
		}
	}

	void updateCameraTarget() {
		computeProbes(probes, null, opponentPosition, opponentRotation);
		int i;
		for (i = 0; i < 4; i++) {
			probeContacts(probeContacts, probes[i]);
			float height = probeHeight(probeContacts, probes[i]);
			if (height != -999999.0f) {
				cornerHeights[i] = height;
			}
		}
		opponentRotation.coords[2] += ((cornerHeights[3] - cornerHeights[2]) * 6.0f - opponentRotation.coords[2]) / 2.0f;
		if (opponentRotation.coords[2] > 45.0f) {
			opponentRotation.coords[2] = 45.0f;
		}
		if (opponentRotation.coords[2] < -45.0f) {
			opponentRotation.coords[2] = -45.0f;
		}
		opponentRotation.coords[0] += ((cornerHeights[2] + cornerHeights[3] - cornerHeights[0] - cornerHeights[1]) * 4.0f - opponentRotation.coords[0]) / 2.0f;
		if (opponentRotation.coords[0] > 45.0f) {
			opponentRotation.coords[0] = 45.0f;
		}
		if (opponentRotation.coords[0] < -45.0f) {
			opponentRotation.coords[0] = -45.0f;
		}
		opponentPosition.coords[1] = (cornerHeights[0] + cornerHeights[1] + cornerHeights[2] + cornerHeights[3]) / 4.0f;
	}

	// =========================================================================
	// Car Physics - Wheel Update
	// =========================================================================

	void updateWheels(float dt) {
		int wheel = 0;
		float damping = 0.35f * (dt * dt);
		contactCount = 0;
		skidCount = 0;
		gripWheels = 4;
		skidDir = 0;
		rearSkidCount = 0;
		for (wheel = 0; wheel < 4; wheel++) {
			float prevY = carState.wheelY[wheel];
			float newY = carState.wheelY[wheel] + carState.wheelVel[wheel];
			probeContacts(tmpContacts, carState.wheels[wheel]);
			float groundY = probeHeight(tmpContacts, carState.wheels[wheel]);
			if (groundY == -999999.0f) {
				contactCount++;
			} else {
				if (prevY < groundY) {
					float maxVel = groundY - carState.groundY[wheel];

					if (carState.wheelVel[wheel] < maxVel) {
						carState.wheelVel[wheel] = maxVel;
					}
				}
				if (newY < groundY) {
					carState.wheelY[wheel] = groundY;
					float maxVel = groundY - carState.groundY[wheel];

					if (carState.wheelVel[wheel] <= maxVel) {
						carState.wheelVel[wheel] = maxVel;
					}
				} else {
					carState.wheelY[wheel] = newY;
				}
				carState.groundY[wheel] = groundY;
				if (contactPart > 4 || contactPart < 2) {
					skidCount++;
					if (wheel >= 2) {
						rearSkidCount++;
					}
					if (contactPart < 3) {
						skidDir = -1;
					} else {
						skidDir = 1;
					}
				}
				if (prevY <= groundY || newY <= groundY) {
					gripWheels--;
				}
			}
			carState.wheelVel[wheel] -= damping;
		}
		carState.rotation.coords[2] += ((carState.wheelY[3] - carState.wheelY[2]) * 6.0f - carState.rotation.coords[2]) / 2.0f;
		if (carState.rotation.coords[2] > 45.0f) {
			carState.rotation.coords[2] = 45.0f;
		}
		if (carState.rotation.coords[2] < -45.0f) {
			carState.rotation.coords[2] = -45.0f;
		}
		carState.rotation.coords[0] += ((carState.wheelY[2] + carState.wheelY[3] - carState.wheelY[0] - carState.wheelY[1]) * 4.0f - carState.rotation.coords[0]) / 2.0f;
		if (carState.rotation.coords[0] > 45.0f) {
			carState.rotation.coords[0] = 45.0f;
		}
		if (carState.rotation.coords[0] < -45.0f) {
			carState.rotation.coords[0] = -45.0f;
		}
		carState.position.coords[1] = (carState.wheelY[0] + carState.wheelY[1] + carState.wheelY[2] + carState.wheelY[3]) / 4.0f;
	} // end updateWheels

	// =========================================================================
	// Collision Detection - Track Probing
	// =========================================================================

	void probeContacts(KeyBuffer buffer, Vec4 point) {
		int i = 0;
		for (i = 0; i < 16; i++) {
			buffer.flags[i] = trackObjects[i].bounds.contains(point);
		}
	}

	void probeHit(KeyBuffer buffer, Vec4 point) {
		int i = 0;
		for (i = 0; i < 16; i++) {
			if (trackObjects[i].bounds.contains(point)) {
				buffer.flags[i] = true;
			}
		}
	}

	int lowestContact(KeyBuffer contacts) {
		int i = 0;
		int lowestId = 999;
		for (i = 0; i < 16; i++) {
			if (contacts.flags[i] && trackObjects[i].index < lowestId) {
				lowestId = trackObjects[i].index;
			}
		}
		if (lowestId == 999) {
			return -1;
		}
		return lowestId;
	}

	// =========================================================================
	// Track Segment Streaming
	// =========================================================================

	void updateSegments(int center) {
		int i = 0;
		for (i = -7; i <= 7; i++) {
			int segmentId = center + i;
			if (segmentId >= 0 && segmentId < segmentCount) {
				int bufferIdx = segmentId % 16;
				SegmentData prevSegment;
				if (segmentId > 0) {
					prevSegment = segments[segmentId - 1];
				} else {
					prevSegment = null;
				}
				SegmentData nextSegment;
				if (segmentId < segmentCount - 1) {
					nextSegment = segments[segmentId + 1];
				} else {
					nextSegment = null;
				}
				trackObjects[bufferIdx].build(segmentId, segments[segmentId], prevSegment, nextSegment);
			}
		}
	}

	// =========================================================================
	// Track Geometry Parsing
	// =========================================================================

	short nextSurface(short surface, short prev) {
		if (prev == -1) {
			return surface;
		}
		if (prev == surface) {
			return surface;
		}
		return SURFACE_TRANSITIONS[prev][surface];
	}

	int loadTrackFile(String resourcePath, int trackIndex) {
		Transform xform = new Transform();
		Vec4 posAccum = new Vec4(0.0f, 0.0f, 0.0f);
		Vec4 step = new Vec4(0.0f, 0.0f, TrackSegment.length * 4 / 2);
		float height = 0.0f;
		float slope = 0.0f;
		float bankAccum = 0.0f;
		float angle = 0.0f;
		try {
			InputStream is = getClass().getResourceAsStream(resourcePath);
			// Little-endian 16-bit values
			short theme = (short) (is.read() + is.read() * 256);
			short blockCount = (short) (is.read() + is.read() * 256);
			short leftSurf = -1;
			short rightSurf = -1;
			segmentCount = 0;
			for (int block = 0; block < blockCount; block++) {
				short count = (short) (is.read() + is.read() * 256);
				short turnRaw = (short) (is.read() + is.read() * 256);
				short slopeRaw = (short) (is.read() + is.read() * 256);
				short leftSurfRaw = (short) (is.read() + is.read() * 256);
				short rightSurfRaw = (short) (is.read() + is.read() * 256);
				short param = (short) (is.read() + is.read() * 256);
				short leftObject = (short) (is.read() + is.read() * 256);
				short leftObjectCount = (short) (is.read() + is.read() * 256);
				short rightObject = (short) (is.read() + is.read() * 256);
				short rightObjectCount = (short) (is.read() + is.read() * 256);
				float slopeDelta = (float) (slopeRaw / 16384.0 * 1.3);
				float turn = -(float) (turnRaw * 180.0 / 2048.0);
				for (int j = 0; j < count; j++) {
					leftSurf = nextSurface(leftSurfRaw, leftSurf);
					rightSurf = nextSurface(rightSurfRaw, rightSurf);
					segments[segmentCount].start = new Vec4(posAccum);
					segments[segmentCount].direction = new Vec4(step);
					segments[segmentCount].height = height;
					segments[segmentCount].slope = slope;
					segments[segmentCount].slopeDelta = slopeDelta;
					segments[segmentCount].leftSurface = leftSurf;
					segments[segmentCount].rightSurface = rightSurf;
					segments[segmentCount].leftObject = leftObject;
					segments[segmentCount].leftObjectCount = leftObjectCount;
					segments[segmentCount].rightObject = rightObject;
					segments[segmentCount].rightObjectCount = rightObjectCount;
					segments[segmentCount].turn = turn;
					segments[segmentCount].param = param;
					segments[segmentCount].angle = angle;
					if (segments[segmentCount].leftObject == -1) {
						segments[segmentCount].leftObject = (short) (nextPositiveRandom() % 3);
					}
					if (segments[segmentCount].rightObject == -1) {
						segments[segmentCount].rightObject = (short) (nextPositiveRandom() % 3);
					}
					if (segments[segmentCount].leftObject == -2) {
						segments[segmentCount].leftObject = -1;
					}
					if (segments[segmentCount].rightObject == -2) {
						segments[segmentCount].rightObject = -1;
					}
					if (segments[segmentCount].leftObjectCount <= -1) {
						segments[segmentCount].leftObjectCount = (short) (nextPositiveRandom() % 2 + 1);
					}
					if (segments[segmentCount].rightObjectCount <= -1) {
						segments[segmentCount].rightObjectCount = (short) (nextPositiveRandom() % 2 + 1);
					}
					segmentCount++;
					xform.setIdentity();
					xform.postRotate(turn, 0.0f, 1.0f, 0.0f);
					for (int di = 0; di < TrackSegment.steps; di++) {
						posAccum.coords[1] = height;
						posAccum.add(posAccum, step);
						for (int k = 0; k < TrackSegment.length / 2; k++) {
							height += slope;
							slope += slopeDelta;
							xform.transform(step.coords);
							angle += turn;
						}
					}
				}
			}
			is.close();
			// Track-specific overrides
			if (trackIndex == 0) {
				segments[27].rightObject = 6;
				segments[27].rightObjectCount = 1;
			}
			checkpoints[3] = segmentCount - 5;
			segments[checkpoints[3]].leftObject = 3;
			segments[checkpoints[3]].leftObjectCount = 0;
			segments[checkpoints[3]].rightObject = 3;
			segments[checkpoints[3]].rightObjectCount = 0;
			for (int i = 0; i < 3; i++) {
				checkpoints[i] = segmentCount * (i + 1) / 4;
				segments[checkpoints[i]].leftObject = 5;
				segments[checkpoints[i]].leftObjectCount = 0;
				segments[checkpoints[i]].rightObject = 5;
				segments[checkpoints[i]].rightObjectCount = 0;
			}
			return theme;
		} catch (IOException e) {
			return -1;
		}
	} // end loadTrackFile

	// =========================================================================
	// Collision Detection - Objects & Walls
	// =========================================================================

	int checkCheckpoint(KeyBuffer contacts) {
		for (int sCount = 0; sCount < 16; sCount++) {
			if (contacts.flags[sCount]) {
				if (trackObjects[sCount].leftBillboard > -1) {
					int rowSize = TrackSegment.rowSize;
					float x = trackObjects[sCount].vertices[(rowSize - 2) * 3 + rowSize * 3 * (3 + trackObjects[sCount].leftBillboardRow) + 0] / 8;
					float y = trackObjects[sCount].vertices[(rowSize - 2) * 3 + rowSize * 3 * (3 + trackObjects[sCount].leftBillboardRow) + 2] / 8;
					contactPoint.coords[0] = carState.position.coords[0] - x;
					contactPoint.coords[1] = 0.0f;
					contactPoint.coords[2] = carState.position.coords[2] - y;
					if ((float) Math.sqrt(contactPoint.coords[0] * contactPoint.coords[0] + contactPoint.coords[2] * contactPoint.coords[2]) < 3.0f) {
						return 1;
					}
				}
				if (trackObjects[sCount].rightBillboard > -1) {
					int rowSize = TrackSegment.rowSize;
					float x = trackObjects[sCount].vertices[(rowSize - 2) * 3 + rowSize * 3 * (3 - trackObjects[sCount].rightBillboardRow) + 3] / 8;
					float y = trackObjects[sCount].vertices[(rowSize - 2) * 3 + rowSize * 3 * (3 - trackObjects[sCount].rightBillboardRow) + 5] / 8;
					contactPoint.coords[0] = carState.position.coords[0] - x;
					contactPoint.coords[1] = 0.0f;
					contactPoint.coords[2] = carState.position.coords[2] - y;
					if ((float) Math.sqrt(contactPoint.coords[0] * contactPoint.coords[0] + contactPoint.coords[2] * contactPoint.coords[2]) < 3.0f) {
						return 1;
					}
				}
			}
		}
		return 0;
	}

	int collideWithWalls(KeyBuffer buffer) {
		float total = 0.0f;
		int c = 0;
		contactPoint.coords[0] = 0.0f;
		contactPoint.coords[1] = 0.0f;
		contactPoint.coords[2] = 0.0f;
		float maxOffset = 0.0f;
		int si = 0;
		int idx = 0;
		for (si = 0; si < 16; si++) {
			if (buffer.flags[si]) {
				for (idx = 0; idx < trackObjects[si].wallCount; idx++) {
					segStart.set(trackObjects[si].wallStart[idx]);
					segEnd.set(trackObjects[si].wallEnd[idx]);
					normal.sub(segStart, segEnd);
					normal.coords[1] = 0.0f;
					normal.normalize();
					axis.coords[0] = -normal.coords[2];
					axis.coords[1] = 0.0f;
					axis.coords[2] = normal.coords[0];
					int i = 0;
					// Signed side of each car corner relative to the wall line
					for (i = 0; i < 4; i++) {
						cornerOffset.sub(segStart, carState.corners[surfaceIndices[i]]);
						cornerOffset.coords[1] = 0.0f;
						sideDist[i] = cornerOffset.coords[0] * normal.coords[2] - normal.coords[0] * cornerOffset.coords[2];
					}
					sideDist[4] = sideDist[0];
					for (i = 0; i < 4; i++) {
						if (sideDist[i] * sideDist[i + 1] <= 0.0f) {
							if (sideDist[i] > 0.0f) {
								boolean inSegment = false;
								float t = sideDist[i] / (sideDist[i] - sideDist[i + 1]);

								if (t <= 1.0f) {
									hit.coords[0] = carState.corners[surfaceIndices[i]].coords[0] + t * (carState.corners[surfaceIndices[i + 1]].coords[0] - carState.corners[surfaceIndices[i]].coords[0]);
									hit.coords[2] = carState.corners[surfaceIndices[i]].coords[2] + t * (carState.corners[surfaceIndices[i + 1]].coords[2] - carState.corners[surfaceIndices[i]].coords[2]);
									if (Math.abs(axis.coords[2]) > Math.abs(axis.coords[0])) {
										if (hit.coords[0] >= segStart.coords[0] && hit.coords[0] <= segEnd.coords[0]) {
											inSegment = true;
										}
										if (hit.coords[0] <= segStart.coords[0] && hit.coords[0] >= segEnd.coords[0]) {
											inSegment = true;
										}
									} else {
										if (hit.coords[2] >= segStart.coords[2] && hit.coords[2] <= segEnd.coords[2]) {
											inSegment = true;
										}
										if (hit.coords[2] <= segStart.coords[2] && hit.coords[2] >= segEnd.coords[2]) {
											inSegment = true;
										}
									}

									if (inSegment) {
										offset.coords[0] = hit.coords[0] - carState.corners[surfaceIndices[i]].coords[0];
										offset.coords[1] = 0.0f;
										offset.coords[2] = hit.coords[2] - carState.corners[surfaceIndices[i]].coords[2];
										float proj = offset.dot(axis);
										if (proj < maxOffset) {
											contactPoint.coords[0] = proj * axis.coords[0];
											contactPoint.coords[2] = proj * axis.coords[2];
											maxOffset = proj;
											c = 1;
											hitNormal.set(normal);
										}
									}
								}
							} else {
								boolean inSegment = false;
								float t = sideDist[i + 1] / (sideDist[i + 1] - sideDist[i]);

								if (t <= 1.0f) {
									hit.coords[0] = carState.corners[surfaceIndices[i + 1]].coords[0] + t * (carState.corners[surfaceIndices[i]].coords[0] - carState.corners[surfaceIndices[i + 1]].coords[0]);
									hit.coords[2] = carState.corners[surfaceIndices[i + 1]].coords[2] + t * (carState.corners[surfaceIndices[i]].coords[2] - carState.corners[surfaceIndices[i + 1]].coords[2]);
									if (Math.abs(axis.coords[2]) > Math.abs(axis.coords[0])) {
										if (hit.coords[0] >= segStart.coords[0] && hit.coords[0] <= segEnd.coords[0]) {
											inSegment = true;
										}
										if (hit.coords[0] <= segStart.coords[0] && hit.coords[0] >= segEnd.coords[0]) {
											inSegment = true;
										}
									} else {
										if (hit.coords[2] >= segStart.coords[2] && hit.coords[2] <= segEnd.coords[2]) {
											inSegment = true;
										}
										if (hit.coords[2] <= segStart.coords[2] && hit.coords[2] >= segEnd.coords[2]) {
											inSegment = true;
										}
									}

									if (inSegment) {
										offset.coords[0] = hit.coords[0] - carState.corners[surfaceIndices[i + 1]].coords[0];
										offset.coords[1] = 0.0f;
										offset.coords[2] = hit.coords[2] - carState.corners[surfaceIndices[i + 1]].coords[2];
										float proj = offset.dot(axis);
										if (proj < maxOffset) {
											contactPoint.coords[0] = proj * axis.coords[0];
											contactPoint.coords[2] = proj * axis.coords[2];
											maxOffset = proj;
											c = 1;
											hitNormal.set(normal);
										}
									}
								}
							}
						}
					}
				}
			}
		}
		if (c > 0) {
			carState.position.add(carState.position, contactPoint);
			int k = 0;
			for (k = 0; k < 4; k++) {
				carState.wheels[k].add(carState.wheels[k], contactPoint);
			}
		}
		return c;
	}

	float segmentHeight(short[] verts, int startIdx, Vec4 point, int triIdx) {
		float ux = 0.0f;
		float uy = 0.0f;
		float uz = 0.0f;
		float vx = 0.0f;
		float vy = 0.0f;
		float vz = 0.0f;
		float px = (short) (int) (point.coords[0] * 8.0f);
		float pz = (short) (int) (point.coords[2] * 8.0f);
		if (triIdx != 1) {
			ux = (float) verts[(startIdx + 1) * 3 + 0] - (float) verts[(startIdx + 0) * 3 + 0];
			uy = (float) verts[(startIdx + 1) * 3 + 1] - (float) verts[(startIdx + 0) * 3 + 1];
			uz = (float) verts[(startIdx + 1) * 3 + 2] - (float) verts[(startIdx + 0) * 3 + 2];
			vx = (float) verts[(startIdx + 2) * 3 + 0] - (float) verts[(startIdx + 0) * 3 + 0];
			vy = (float) verts[(startIdx + 2) * 3 + 1] - (float) verts[(startIdx + 0) * 3 + 1];
			vz = (float) verts[(startIdx + 2) * 3 + 2] - (float) verts[(startIdx + 0) * 3 + 2];
		} else {
			ux = (float) verts[(startIdx + 3) * 3 + 0] - (float) verts[(startIdx + 1) * 3 + 0];
			uy = (float) verts[(startIdx + 3) * 3 + 1] - (float) verts[(startIdx + 1) * 3 + 1];
			uz = (float) verts[(startIdx + 3) * 3 + 2] - (float) verts[(startIdx + 1) * 3 + 2];
			vx = (float) verts[(startIdx + 2) * 3 + 0] - (float) verts[(startIdx + 1) * 3 + 0];
			vy = (float) verts[(startIdx + 2) * 3 + 1] - (float) verts[(startIdx + 1) * 3 + 1];
			vz = (float) verts[(startIdx + 2) * 3 + 2] - (float) verts[(startIdx + 1) * 3 + 2];
		}
		float nx = uy * vz - uz * vy;
		float ny = uz * vx - ux * vz;
		float nz = ux * vy - uy * vx;
		// Solve the plane equation for y at (px, pz)
		return -(nx * px + nz * pz + -(nx * verts[(startIdx + 1) * 3] + ny * verts[(startIdx + 1) * 3 + 1] + nz * verts[(startIdx + 1) * 3 + 2])) / ny;
	}

	// 0 = outside the quad, 1 or 2 = which of its two triangles contains the point
	int pointInQuad(short[] verts, int startIdx, Vec4 point) {
		short px = (short) (int) (point.coords[0] * 8.0f);
		short pz = (short) (int) (point.coords[2] * 8.0f);
		int dx = px - verts[(startIdx + 0) * 3];
		int dz = pz - verts[(startIdx + 0) * 3 + 2];
		int ex = verts[(startIdx + 1) * 3] - verts[(startIdx + 0) * 3];
		if (dx * (verts[(startIdx + 1) * 3 + 2] - verts[(startIdx + 0) * 3 + 2]) - dz * ex < 0) {
			return 0;
		}
		dx = px - verts[(startIdx + 1) * 3];
		dz = pz - verts[(startIdx + 1) * 3 + 2];
		ex = verts[(startIdx + 3) * 3] - verts[(startIdx + 1) * 3];
		if (dx * (verts[(startIdx + 3) * 3 + 2] - verts[(startIdx + 1) * 3 + 2]) - dz * ex < 0) {
			return 0;
		}
		dx = px - verts[(startIdx + 3) * 3];
		dz = pz - verts[(startIdx + 3) * 3 + 2];
		ex = verts[(startIdx + 2) * 3] - verts[(startIdx + 3) * 3];
		if (dx * (verts[(startIdx + 2) * 3 + 2] - verts[(startIdx + 3) * 3 + 2]) - dz * ex < 0) {
			return 0;
		}
		dx = px - verts[(startIdx + 2) * 3];
		dz = pz - verts[(startIdx + 2) * 3 + 2];
		ex = verts[(startIdx + 0) * 3] - verts[(startIdx + 2) * 3];
		if (dx * (verts[(startIdx + 0) * 3 + 2] - verts[(startIdx + 2) * 3 + 2]) - dz * ex < 0) {
			return 0;
		}
		dx = px - verts[(startIdx + 1) * 3];
		dz = pz - verts[(startIdx + 1) * 3 + 2];
		ex = verts[(startIdx + 2) * 3] - verts[(startIdx + 1) * 3];
		if (dx * (verts[(startIdx + 2) * 3 + 2] - verts[(startIdx + 1) * 3 + 2]) - dz * ex < 0) {
			return 1;
		}
		return 2;
	}

	float probeHeight(KeyBuffer probes, Vec4 point) {
		int si = 0;
		int idx = 0;
		for (si = 0; si < 16; si++) {
			if (probes.flags[si]) {
				for (idx = 0; idx < 7; idx++) {
					if (trackObjects[si].laneFlags[idx] != 0) {
						short[] vtx = trackObjects[si].vertices;
						int segVertBase = 0;
						for (segVertBase = 0; segVertBase < TrackSegment.steps; segVertBase++) {
							int quadBase = segVertBase * 2 + idx * (TrackSegment.steps + 1) * 2;
							int match = pointInQuad(vtx, quadBase, point);
							if (match != 0) {
								float dist = segmentHeight(vtx, quadBase, point, match);
								contactSegment = segVertBase;
								contactPart = idx;
								return dist / 8.0f;
							}
						}
					}
				}
			}
		}
		return -999999.0f;
	}

	void resetCarOnTrack(int segIndex) {
		updateSegments(segIndex);
		carState.position.set(segments[segIndex].start);
		carState.rotation.coords[1] = 180.0f - (segments[segIndex].angle + segments[segIndex + 1].angle) / 2.0f;
		computeProbes(carState.wheels, carState.corners, carState.position, carState.rotation);
		carState.velocity.coords[0] = 0.0f;
		carState.velocity.coords[1] = 0.0f;
		carState.velocity.coords[2] = 0.0f;
		carState.speed = 0.0f;
		int wheel = 0;
		for (wheel = 0; wheel < 4; wheel++) {
			probeContacts(tmpContacts, carState.wheels[wheel]);
			float groundY = probeHeight(tmpContacts, carState.wheels[wheel]);
			if (groundY != -999999.0f) {
				carState.wheelY[wheel] = groundY;
				carState.groundY[wheel] = groundY;
			}
			carState.wheelVel[wheel] = 0.0f;
		}
	}

	// =========================================================================
	// Main Race Update Tick
	// =========================================================================

	int updateRace(boolean handleInput) {
		int keys = keyMask();

		prevPosition.set(carState.position);
		int car;
		if (raceState.gameMode == 2) {
			car = 2;
		} else {
			car = raceState.car;
		}
		float maxSpeed = ITEM_COST_A[car] / 10.0f;
		if (!isFinished) {
			raceState.time = (int) (now() / 100L) - timeOffset;
		}
		int frames = (int) fps;
		if (frames < 2) {
			frames = 2;
		}
		float dt = 10.0f / frames;
		carState.velocity.coords[0] = 0.0f;
		carState.velocity.coords[1] = 0.0f;
		carState.velocity.coords[2] = 0.0f;
		if (gripWheels < 4) {
			if ((keys & 4) != 0 && !isFinished && (carState.speed > 0.1f || (keys & 4) != 0)) {
				carState.steering -= 1.5f * dt;
				if (carState.steering < -6.0f) {
					carState.steering = -6.0f;
				}
				carState.steerLean = -45.0f;
			} else if ((keys & 32) != 0 && !isFinished && (carState.speed > 0.1f || (keys & 32) != 0)) {
				carState.steering += 1.5f * dt;
				if (carState.steering > 6.0f) {
					carState.steering = 6.0f;
				}
				carState.steerLean = -45.0f;
			} else {
				if (carState.steering > 0.0f) {
					carState.steering -= 2.5f * dt;
					if (carState.steering < 0.0f) {
						carState.steering = 0.0f;
					}
				} else {
					carState.steering += 2.5f * dt;
					if (carState.steering > 0.0f) {
						carState.steering = 0.0f;
					}
				}
				carState.steerLean = 0.0f;
			}
		} else {
			carState.steering = 0.0f;
			carState.steerLean = 0.0f;
		}
		carState.rotation.coords[1] += carState.steering * dt;
		if ((keys & 64) != 0) {
			spriteAlpha = (int) (spriteAlpha + 255.0f * dt);
			if (spriteAlpha > 255) {
				spriteAlpha = 255;
			}
		} else {
			spriteAlpha = (int) (spriteAlpha - 48.0f * dt);
			if (spriteAlpha < 0) {
				spriteAlpha = 0;
			}
		}
		if (gripWheels < 4) {
			if ((keys & 64) == 0 && !isFinished) {
				if ((saveData.throttleSetting == 0 || (keys & (2 | 0x100)) != 0) && carState.speed < maxSpeed) {
					carState.speed = (float) (carState.speed + 0.25 * (maxSpeed - carState.speed) / 10.0 * dt);
					if (carState.speed > maxSpeed) {
						carState.speed = maxSpeed;
					}
				}
			} else {
				carState.speed = (float) (carState.speed - 0.3 * dt);
				if (carState.speed < 0.0f) {
					carState.speed = 0.0f;
				}
			}
			if (skidCount > 1 && carState.speed > 1.0f) {
				carState.speed = (float) (carState.speed - 0.14 * dt);
				if (carState.speed < 1.0f) {
					carState.speed = 1.0f;
				}
			}
			if (skidCount > 0 && !isFinished) {
				long now = System.currentTimeMillis();
				if (lastBeepTime < now - 500L) {
					lastBeepTime = now;
					if (saveData.vibrationSetting == 0) {
						vibrate(250);
					}
				}
			}
		}
		float[] velVec = carState.velocity.coords;
		velVec[0] = (float) (velVec[0] + Math.sin(carState.rotation.coords[1] * Math.PI / 180.0) * carState.speed);
		velVec = carState.velocity.coords;
		velVec[2] = (float) (velVec[2] - Math.cos(carState.rotation.coords[1] * Math.PI / 180.0) * carState.speed);
		carState.position.coords[0] += carState.velocity.coords[0] * dt;
		carState.position.coords[2] += carState.velocity.coords[2] * dt;
		computeProbes(carState.wheels, carState.corners, carState.position, carState.rotation);
		probeContacts(tmpContacts, carState.corners[0]);
		probeHit(tmpContacts, carState.corners[1]);
		probeHit(tmpContacts, carState.corners[2]);
		probeHit(tmpContacts, carState.corners[3]);
		carState.segment = lowestContact(tmpContacts);
		int newContact = checkCheckpoint(tmpContacts);
		if (newContact > 0 && lastContact == 0) {
			playModule();
			module.onKey(5);
			if (carState.speed > 0.5f) {
				carState.speed = 0.5f;
			}
		}
		lastContact = newContact;
		if (collideWithWalls(tmpContacts) > 0) {
			// Limit speed to the distance actually moved this frame
			prevPosition.sub(carState.position, prevPosition);
			prevPosition.coords[0] = Math.abs(prevPosition.coords[0]);
			prevPosition.coords[2] = Math.abs(prevPosition.coords[2]);
			float moved;
			if (prevPosition.coords[0] > prevPosition.coords[2]) {
				moved = prevPosition.coords[0] + prevPosition.coords[2] / 2.0f;
			} else {
				moved = prevPosition.coords[0] / 2.0f + prevPosition.coords[2];
			}
			float limit = moved / dt;
			if (limit < 0.1f) {
				limit = 0.1f;
			}
			if (carState.speed > limit) {
				carState.speed = limit;
			}
		}
		updateWheels(dt);
		if (!isFinished) {
			updateCamera(8.0f);
		}
		probeContacts(wheelContacts, cameraPose.position);

		int contact = lowestContact(wheelContacts);
		if (contact >= 0) {
			cameraPose.segment = contact;
			updateSegments(cameraPose.segment);
		}
		float cosA = (float) Math.cos(Math.toRadians(cameraPose.heading - 90.0f));
		float sinA = (float) Math.sin(Math.toRadians(cameraPose.heading - 90.0f));
		movingForward = cosA * segments[cameraPose.segment].direction.coords[0] + sinA * segments[cameraPose.segment].direction.coords[2] > 0.0f;
		if (isFinished) {
			if (raceState.gameMode != 2 || remoteFinishTime >= 0) {
				if (finishTimer <= 0) {
					return 1;
				}
				finishTimer--;
			}
		} else if (checkpoints[raceState.checkpoint] == contact) {
			saveData.selectedCar = (int) fps;
			if (bestTime < 0) {
				hudText = formatTime(raceState.time);
				hudTextColor = -86;
			} else {
				int delta = raceState.time - bestTime * (raceState.checkpoint + 1) / 4;
				if (delta > 0) {
					hudText = "+" + formatTime(delta);
					hudTextColor = 16711680;
				} else {
					hudText = "-" + formatTime(-delta);
					hudTextColor = 65280;
				}
			}
			hudTimer = (int) (fps * 2L);
			raceState.checkpoint++;
			if (raceState.checkpoint >= 4) {
				playModule();
				module.onKey(4);
				isFinished = true;
				finishTimer = (int) (fps * 2L / 3L);
				if (raceState.gameMode == 2) {
					sendBuf[0] = 5;
					sendBuf[1] = 4;
					writeInt(raceState.time, sendBuf, 2);
					btSend.writePacket(sendBuf, 6);
				}
			} else {
				playModule();
				module.onKey(0);
			}
		}
		if (raceState.time > 30) {
			if (!movingForward) {
				statusText = Strings.wrongWay;
			} else {
				statusText = null;
			}
		}
		if (raceState.time >= 3000) {
			statusText = Strings.timeUp;
			renderFrame();
			sleep(1000);
			return 2;
		}
		if (contactCount > 1) {
			resetCarOnTrack(cameraPose.segment);
		}
		if (rearSkidCount >= 2 && (skidDir == -1 && segments[carState.segment].rightSurface == 7 || skidDir == 1 && segments[carState.segment].leftSurface == 7)) {
			resetCarOnTrack(cameraPose.segment);
		}
		if (carState.segment >= 0 && carState.segment < 4) {
			resetCarOnTrack(5);
		}
		if (raceState.gameMode == 2 && !exchangeState(dt)) {
			return -1;
		}
		if (!isFinished && raceState.gameMode != 2) {
			saveData.drivers[raceState.gameMode].copyFrom(carState);
			saveData.poses[raceState.gameMode].copyFrom(cameraPose);
			saveData.tunings[raceState.gameMode].copyFrom(raceState);
		}
		if (handleInput) {
			if (!isShown()) {
				exitRequested = true;
			}
			if ((keys & 0x200) != 0 || exitRequested) {
				return -1;
			}
		}
		return 0;
	} // end updateRace

	// =========================================================================
	// Buffer Helpers & Race Session Management
	// =========================================================================

	void writeInt(int value, byte[] buffer, int offset) {
		buffer[offset + 0] = (byte) (value >> 0 & 255);
		buffer[offset + 1] = (byte) (value >> 8 & 255);
		buffer[offset + 2] = (byte) (value >> 16 & 255);
		buffer[offset + 3] = (byte) (value >> 24 & 255);
	}

	int readInt(byte[] buffer, int offset) {
		return ((buffer[offset + 0] + 256) % 256 << 0) + ((buffer[offset + 1] + 256) % 256 << 8) + ((buffer[offset + 2] + 256) % 256 << 16) + ((buffer[offset + 3] + 256) % 256 << 24);
	}

	void writeFloat(float value, byte[] buffer, int offset) {
		int scaled = (int) (value * 16384.0f);
		buffer[offset + 0] = (byte) (scaled >> 0 & 255);
		buffer[offset + 1] = (byte) (scaled >> 8 & 255);
		buffer[offset + 2] = (byte) (scaled >> 16 & 255);
		buffer[offset + 3] = (byte) (scaled >> 24 & 255);
	}

	float readFloat(byte[] buffer, int offset) {
		int scaled = ((buffer[offset + 0] + 256) % 256 << 0) + ((buffer[offset + 1] + 256) % 256 << 8) + ((buffer[offset + 2] + 256) % 256 << 16) + ((buffer[offset + 3] + 256) % 256 << 24);
		return scaled / 16384.0f;
	}

	// =========================================================================
	// Bluetooth Opponent Per-Frame Sync
	// =========================================================================

	boolean exchangeState(float dt) {
		long now = now();
		if (now > nextBroadcastTime) {
			sendBuf[0] = 4;
			sendBuf[1] = 20;
			writeFloat(carState.position.coords[0], sendBuf, 2);
			writeFloat(carState.position.coords[2], sendBuf, 6);
			writeFloat(carState.rotation.coords[1], sendBuf, 10);
			writeFloat(carState.velocity.coords[0], sendBuf, 14);
			writeFloat(carState.velocity.coords[2], sendBuf, 18);
			btSend.writePacket(sendBuf, 22);
			nextBroadcastTime = now + 250L;
		}
		if (btSend.readPacket(sendBuf)) {
			switch (sendBuf[0]) {
			case 0:
				statusText = Strings.disconnected;
				renderFrame();
				sleep(500);
				return false;
			case 1:
				return false;
			case 4: {
				float remoteX = readFloat(sendBuf, 2);
				float remoteZ = readFloat(sendBuf, 6);
				opponentRotation.coords[1] = readFloat(sendBuf, 10);
				opponentVelocity.coords[0] = readFloat(sendBuf, 14);
				opponentVelocity.coords[2] = readFloat(sendBuf, 18);
				// Blend towards the reported position over a few frames
				interpSteps = 4;
				stepDelta.coords[0] = (remoteX - opponentPosition.coords[0]) / interpSteps;
				stepDelta.coords[2] = (remoteZ - opponentPosition.coords[2]) / interpSteps;
				extrapolateTicks = (int) fps;
				break;
			}
			case 5:
				remoteFinishTime = readInt(sendBuf, 2);
				break;
			default:
				break;
			}
		}
		if (extrapolateTicks > 0) {
			opponentPosition.coords[0] += opponentVelocity.coords[0] * dt;
			opponentPosition.coords[2] += opponentVelocity.coords[2] * dt;
			extrapolateTicks--;
		}
		if (interpSteps > 0) {
			opponentPosition.coords[0] += stepDelta.coords[0];
			opponentPosition.coords[2] += stepDelta.coords[2];
			interpSteps--;
		}
		updateCameraTarget();
		return true;
	}

	void placeCarAtStart() {
		updateCamera(8.0f);
		probeContacts(wheelContacts, cameraPose.position);
		cameraPose.segment = lowestContact(wheelContacts);
		if (cameraPose.segment < 0) {
			cameraPose.segment = 0;
		}
		updateSegments(cameraPose.segment);
		computeProbes(carState.wheels, carState.corners, carState.position, carState.rotation);
	}

	// =========================================================================
	// Time Formatting & UI Drawing
	// =========================================================================

	// Time is given in tenths of a second
	String formatTime(int seconds) {
		if (seconds < 0) {
			return "-:-";
		}
		int m = seconds % 10;
		int s = seconds / 10 % 60;
		int h = seconds / 600;
		if (h <= 0) {
			return "" + s + ":" + m;
		}
		if (s < 10) {
			return "" + h + ":0" + s + ":" + m;
		}
		return "" + h + ":" + s + ":" + m;
	}

	void drawFrame(Graphics g, int x, int y, int w, int h) {
		g.fillRect(x, y, w, 1);
		g.fillRect(x, y, 1, h);
		g.fillRect(x, y + h, w + 1, 1);
		g.fillRect(x + w, y, 1, h);
	}

	void drawPanel(Graphics g, int x, int y, int w, int h) {
		g.setClip(x, y, w, h);
		for (int row = 0; row < h; row += 4) {
			for (int col = 0; col < w; col += 4) {
				g.drawRGB(PANEL_PATTERN, 0, 4, x + col, y + row, 4, 4, true);
			}
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(16777215);
		drawFrame(g, x, y, w, h);
		g.setColor(0);
		drawFrame(g, x - 1, y - 1, w + 2, h + 2);
	}

	void drawResults(Graphics g) {
		int footLines = 2;
		int footMargin = 3;
		if (!menuLayoutDone) {
			drawText(footMargin, 0, screenWidth - footMargin * 2, screenHeight, menuHeader, true);
			footLines = lineCount;
			if (footLines > 3) {
				footMargin = 0;
			}
		}
		int startX = 3;
		largeFont.stringWidth("3. ");
		int fullH = lineHeight * (footLines + 3) + smallLineHeight * menuCount;
		int dialogH;
		if (menuHasTimes) {
			dialogH = fullH - (smallLineHeight * menuCount + lineHeight);
		} else {
			dialogH = fullH - lineHeight * 3 + smallLineHeight * menuCount;
		}
		int separator = 1;
		if (dialogH > screenHeight) {
			dialogH -= lineHeight;
			separator = 1;
		}
		int top = (screenHeight - dialogH) / 2;
		int y = top;
		if (!menuLayoutDone) {
			int panelTop = y - 2;
			int panelH = dialogH + 4;
			if (panelTop < 0) {
				panelTop = 0;
			}
			if (panelH > screenHeight - 1) {
				panelH = screenHeight - 1;
			}
			drawPanel(g, startX - 1, panelTop, screenWidth - startX * 2, panelH);
			g.setFont(largeFont);
			if (menuHasTimes) {
				drawFrameText(g, 0, y, menuTitle, -86, 5);
				y += lineHeight;
				drawFrameText(g, 3, y, Strings.trackNames[raceState.track], -1, 5);
				y += lineHeight;
			}
			if (!menuHasTimes) {
				if (separator == 0) {
					drawFrameText(g, 0, y, menuFooter, -86, 5);
					y += lineHeight;
				}
				g.setFont(smallFont);
				for (int i = 0; i < menuCount; i++) {
					String[] args = new String[2];
					args[0] = "" + (i + 1);
					args[1] = menuNames[i];
					String label = Messages.format(31, args);
					int nameY;
					if (Strings.rightToLeft) {
						String rowText = "" + formatTime(menuTimes[i]) + " " + Messages.get(32);
						drawFrameText(g, startX + 3, y, label, -86, 9);
						nameY = y + smallLineHeight;
						drawFrameText(g, startX + 3, nameY, rowText, -1, 9);
					} else {
						String rowText = Messages.get(32) + " " + formatTime(menuTimes[i]);
						drawFrameText(g, startX + 3, y, label, -86, 1);
						nameY = y + smallLineHeight;
						drawFrameText(g, startX + 3, nameY, rowText, -1, 1);
					}
					y = nameY + smallLineHeight;
				}
			}
			drawText(footMargin, top + dialogH - lineHeight * footLines, screenWidth - footMargin * 2, top + dialogH, menuHeader, true);
			menuLayoutDone = true;
		}
		blinkPhase = (blinkPhase + 1) % 6;
		int hi;
		if (blinkPhase < 3) {
			hi = 9764863;
		} else {
			hi = 37549;
		}
		g.setFont(largeFont);
		drawSlideOverlay(g, hi, 1);
	}

	int prepareResults(boolean inGame) {
		menuHasTimes = true;
		if (raceState.gameMode == 1) {
			menuTitle = Strings.timeTrial;
			menuFooter = Strings.highScores;
			menuCount = 5;
			for (int row = 0; row < 5; row++) {
				menuNames[row] = saveData.driverNames[row][raceState.track];
				menuTimes[row] = saveData.driverTimes[row][raceState.track];
			}
		} else if (raceState.gameMode == 0) {
			menuTitle = Strings.cup;
			menuFooter = Strings.cupStandings;
			menuCount = 5;
			for (int row = 0; row < 4; row++) {
				menuNames[row] = Strings.opponentNames[row];
				menuTimes[row] = saveData.getStageTime(raceState.track, row);
			}
			menuNames[4] = saveData.playerName;
			menuTimes[4] = -1;
		} else {
			menuTitle = Strings.multiplayer;
			menuFooter = Strings.multiplayerResults;
			menuCount = 2;
			menuNames[0] = saveData.playerName;
			menuTimes[0] = -1;
			menuNames[1] = opponentName;
			menuTimes[1] = -1;
		}
		bestTime = menuTimes[0];
		slideOffset = 0;
		menuLayoutDone = false;
		menuHeader = Strings.continueHint;
		if (inGame && raceState.gameMode != 2) {
			int savedMode = mode;
			mode = 4;
			while (true) {
				int keys = renderFrameKeys();
				if ((keys & 0x200) != 0) {
					mode = savedMode;
					return -1;
				}
				if ((keys & 0x100) != 0) {
					mode = savedMode;
					return 1;
				}
				renderFrame();
			}
		}
		return 1;
	}

	void saveResults() {
		raceState.gameMode = 1;
		prepareResults(false);
		insertResult();
		for (int row = 0; row < 5; row++) {
			saveData.driverNames[row][raceState.track] = menuNames[row];
			saveData.driverTimes[row][raceState.track] = menuTimes[row];
			saveData.save();
		}
		raceState.gameMode = 0;
	}

	void showResults() {
		int oldMode = mode;
		menuHasTimes = false;
		int rank = insertResult();
		switch (raceState.gameMode) {
		case 0:
			if (rank > 3) {
				rank = 3;
			}
			menuHeader = Strings.cupPlaces[rank];
			break;
		case 1:
			menuHeader = Strings.trialPlaces[rank];
			for (int row = 0; row < 5; row++) {
				saveData.driverNames[row][raceState.track] = menuNames[row];
				saveData.driverTimes[row][raceState.track] = menuTimes[row];
				saveData.save();
			}
			break;
		case 2:
			if (raceState.time <= remoteFinishTime) {
				menuNames[0] = saveData.playerName;
				menuTimes[0] = raceState.time;
				menuNames[1] = opponentName;
				menuTimes[1] = remoteFinishTime;
				menuHeader = Strings.trialPlaces[0];
				break;
			}
			menuNames[1] = saveData.playerName;
			menuTimes[1] = raceState.time;
			menuNames[0] = opponentName;
			menuTimes[0] = remoteFinishTime;
			menuHeader = Strings.trialPlaces[1];
			break;
		default:
			break;
		}
		slideOffset = 0;
		menuLayoutDone = false;
		mode = 4;
		updatePrevKeys();
		long pause = now() + 3000L;
		while (now() < pause) {
			renderFrame();
		}
		mode = oldMode;
		if (raceState.gameMode == 0) {
			unlockAchievement(raceState.track, rank);
		}
		if (raceState.gameMode == 0) {
			saveResults();
		}
	}

	// Inserts the current time into the sorted table; returns its place or 5
	int insertResult() {
		int rank = 5;
		for (int row = 4; row >= 0; row--) {
			if (menuTimes[row] < 0 || raceState.time < menuTimes[row]) {
				if (row < 4) {
					menuNames[row + 1] = menuNames[row];
					menuTimes[row + 1] = menuTimes[row];
				}
				menuNames[row] = saveData.playerName;
				menuTimes[row] = raceState.time;
				rank = row;
			}
		}
		return rank;
	}

	void unlockAchievement(int track, int placement) {
		int[] trackLimits = {-1, 4, 8, 12};
		int[] requiredPlace = {-1, 2, 1, 0};
		if (placement > 2) {
			return;
		}
		if (saveData.partLevels[track] <= placement) {
			return;
		}
		saveData.partLevels[track] = placement;
		for (int i = 1; i < 12; i++) {
			if (saveData.partLevels[i] == 4 && saveData.partLevels[i - 1] <= 2) {
				saveData.partLevels[i] = 3;
				showMessage(Strings.trackUnlocked, Strings.trackNames[i]);
			}
		}
		for (int i = 1; i < 4; i++) {
			if (saveData.slotLevels[i] == 1) {
				int missing = 0;
				for (int check = 0; check < trackLimits[i]; check++) {
					if (saveData.partLevels[check] > requiredPlace[i]) {
						missing = 1;
					}
				}
				if (missing == 0) {
					saveData.slotLevels[i] = 0;
					showMessage(Strings.carUnlocked, Strings.carNames[i]);
					if (i == 3) {
						showMessage(Strings.bonusTitle, Strings.bonusText);
					}
				}
			}
		}
		saveData.save();
	}

	void drawDialogScreen(Graphics g) {
		int midY = 3;
		int blockH = lineHeight * 6;
		int topY = (screenHeight - blockH) / 2;
		drawRace(g);
		drawPanel(g, midY - 1, topY - 3, screenWidth - midY * 2, blockH + 6);
		int titleY = (screenHeight - lineHeight * 3) / 2;
		g.setFont(largeFont);
		drawFrameText(g, 0, titleY, dialogLine1, -86, 5);
		drawFrameText(g, 0, titleY + lineHeight * 2, dialogLine2, 16777215, 5);
	}

	void showMessage(String title, String message) {
		int previousMode = mode;
		dialogLine1 = title;
		dialogLine2 = message;
		mode = 6;
		renderFrame();
		mode = previousMode;
		long end = now() + 3000L;
		while (now() < end) {
			sleep(100);
		}
	}

	int findBestSegment() {
		int bestLevel = 0;
		int bestIndex = 0;
		for (int i = 0; i < 12; i++) {
			if (saveData.partLevels[i] < 4 && saveData.partLevels[i] > bestLevel) {
				bestLevel = saveData.partLevels[i];
				bestIndex = i;
			}
		}
		return bestIndex;
	}

	int runSelectMenu(int cursor, boolean preferBest) {
		if (preferBest) {
			cursor = findBestSegment();
		}
		setMenuTitle(Strings.selectTrack);
		for (int i = 0; i < 12; i++) {
			int icon = saveData.partLevels[i];
			if (preferBest) {
				addMenuLine(Strings.trackNames[i], cupImages[icon], i, saveData.partLevels[i] > 3);
			} else {
				addMenuLine(Strings.trackNames[i], null, i, saveData.partLevels[i] > 3);
			}
		}
		return runMenu(cursor);
	}

	int runCarSelect(boolean useDefault) {
		int defaultSlot = 0;
		setMenuTitle(Strings.selectCar);
		for (int i = 0; i < 4; i++) {
			addMenuLine(Strings.carNames[i], null, i, saveData.slotLevels[i] > 0 && useDefault);
			if (saveData.slotLevels[i] == 0) {
				defaultSlot = i;
			}
		}
		showCarPreview = 1;
		textMode = 1;
		return runMenu(defaultSlot);
	}

	boolean waitForPeerReady() {
		sendBuf[0] = 3;
		sendBuf[1] = 1;
		sendBuf[2] = 0;
		btSend.writePacket(sendBuf, 3);
		while (true) {
			if (btSend.readPacket(sendBuf)) {
				if (sendBuf[0] == 3) {
					return true;
				}
				return false;
			}
			sleep(100);
		}
	}

	void drainPackets() {
		while (btSend.readPacket(sendBuf)) {
			sleep(10);
		}
	}

	boolean sendPlayerName() {
		String encoding = "UTF-16BE";
		byte[] nameBytes;
		try {
			nameBytes = saveData.playerName.getBytes(encoding);
		} catch (Exception e) {
			nameBytes = new byte[2];
		}
		sendBuf[0] = 6;
		sendBuf[1] = (byte) (2 + nameBytes.length);
		sendBuf[2] = (byte) raceState.car;
		sendBuf[3] = (byte) nameBytes.length;
		for (int ni = 0; ni < nameBytes.length; ni++) {
			sendBuf[4 + ni] = nameBytes[ni];
		}
		btSend.writePacket(sendBuf, sendBuf[1] + 2);
		while (true) {
			if (btSend.readPacket(sendBuf)) {
				switch (sendBuf[0]) {
				case 6:
					opponentCar = sendBuf[2];
					try {
						opponentName = new String(sendBuf, 4, sendBuf[3], encoding);
					} catch (Exception e) {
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

	void runCountdown() {
		placeCarAtStart();
		for (int i = 18; i >= 8; i--) {
			updateCamera((float) i);
			renderFrame();
		}
	}

	void setupRace(boolean resume) {
		if (resume) {
			updateSegments(carState.segment);
			timeOffset = (int) (now() / 100L) - raceState.time;
		} else {
			carState = new CarState2();
			cameraPose = new Pose();
			cameraPose.position.coords[0] = 0.0f;
			cameraPose.position.coords[1] = 5.0f;
			cameraPose.position.coords[2] = 0.0f;
			cameraPose.heading = 180.0f;
			resetCarOnTrack(5);
			probes = new Vec4[4];
			for (int i = 0; i < 4; i++) {
				probes[i] = new Vec4();
			}
		}
		if (raceState.gameMode == 2) {
			opponentPosition.set(carState.position);
			opponentRotation.set(carState.rotation);
			if (isHost) {
				opponentPosition.coords[0] += 2.0f;
				carState.position.coords[0] -= 2.0f;
			} else {
				opponentPosition.coords[0] -= 2.0f;
				carState.position.coords[0] += 2.0f;
			}
			interpSteps = 0;
		}
		contactCount = 0;
		skidCount = 0;
		gripWheels = 0;
		hudTimer = 0;
		isFinished = false;
		finishTimer = 0;
	}

	// =========================================================================
	// Race Loops - Session, Continue, and Library Modes
	// =========================================================================

	int runRaceLoop() {
		int result = 0;
		showHudFlag = true;
		do {
			result = updateRace(true);
			if (result == 0) {
				renderFrame();
			}
		} while (result == 0);
		switch (result) {
		case -1:
			return -1;
		case 1:
			showHudFlag = false;
			renderFrame();
			showResults();
			if (raceState.gameMode != 2) {
				saveData.points[raceState.gameMode] = 0;
			}
			return 1;
		case 2:
			if (raceState.gameMode != 2) {
				saveData.points[raceState.gameMode] = 0;
			}
			return 1;
		default:
			return 1;
		}
	}

	int startRaceFromSave(int saveSlot) {
		carState.copyFrom(saveData.drivers[saveSlot]);
		cameraPose.copyFrom(saveData.poses[saveSlot]);
		raceState.copyFrom(saveData.tunings[saveSlot]);
		setScreen(3, raceState.track);
		setupRace(true);
		prepareResults(false);
		module.reset();
		setSoundLevel(saveData.selectedCar);
		exitRequested = false;
		return runRaceLoop();
	}

	int runSession() {
		raceState.car = -1;
		do {
			setScreen(2, 0);
			if (raceState.gameMode == 2) {
				raceState.car = runCarSelect(false);
				if (raceState.car == -1) {
					return -1;
				}
				raceState.track = selectSlot();
				if (raceState.track == -1) {
					return -1;
				}
				if (!sendPlayerName()) {
					return -1;
				}
			} else {
				do {
					boolean showCups = true;
					if (raceState.gameMode == 1) {
						showCups = false;
					}
					if (raceState.car == -1) {
						raceState.track = runSelectMenu(0, showCups);
						if (raceState.track == -1) {
							return 1;
						}
					}
					raceState.car = runCarSelect(true);
				} while (raceState.car == -1);
			}
			raceState.checkpoint = 0;
			setScreen(3, raceState.track);
			setupRace(false);
			module.reset();
			lastBeepTime = 0L;
			remoteFinishTime = -1;
			movingForward = true;
			statusText = null;
			showHudFlag = false;
			raceState.time = 0;
			runCountdown();
			if (raceState.gameMode == 2 && !waitForPeerReady()) {
				return 1;
			}
		} while (prepareResults(true) == -1);
		if (raceState.gameMode != 2) {
			saveData.points[raceState.gameMode] = 1;
		}
		for (int step = 0; step < 3; step++) {
			playModule();
			if (step < 2) {
				module.onKey(1);
			} else {
				module.onKey(2);
			}
			statusText = Strings.countdown[step];
			if (step == 2) {
				exitRequested = false;
				setSoundLevel(saveData.selectedCar);
				timeOffset = (int) (now() / 100L);
			}
			long start = now();
			while (now() < start + 1000L) {
				if (step == 2) {
					updateRace(false);
				}
				renderFrame();
			}
		}
		statusText = null;
		return runRaceLoop();
	} // end runSession

	// =========================================================================
	// Rendering Mode Dispatch
	// =========================================================================

	void renderFrame() {
		screenWidth = getWidth();
		screenHeight = getHeight();
		DeviceControl.setLights(0, 100);
		switch (mode) {
		case 2:
			drawTitleScreen(screenGraphics);
			break;
		case 3:
			drawRace(screenGraphics);
			break;
		case 4:
			drawResults(screenGraphics);
			break;
		case 5:
			drawProgress(screenGraphics);
			break;
		case 6:
			drawDialogScreen(screenGraphics);
			break;
		case 7:
			drawHelp(screenGraphics);
			break;
		default:
			break;
		}
		flushGraphics();
		frameTick();
		frameSync();
	}

	void setScreen(int target, int track) {
		if (currentState == target) {
			return;
		}
		mode = -1;
		currentState = -1;
		titleImage = null;
		titleText = null;
		segments = null;
		trackObjects = null;
		squaresTexture = null;
		billboards = null;
		backgroundImage = null;
		TrackSegment.release();
		System.gc();
		switch (target) {
		case 1:
			titleUp = loadImage("/title/title_up.png");
			titleDown = loadImage("/title/title_down.png");
			titleDownHeight = titleDown.getHeight();
			cupImages[0] = loadImage("/cup/1.png");
			cupImages[1] = loadImage("/cup/2.png");
			cupImages[2] = loadImage("/cup/3.png");
			cupImages[3] = loadImage("/cup/4.png");
			cupImages[4] = loadImage("/cup/5.png");
			arrowLeft[0] = loadImage("/arrows/l1.png");
			arrowLeft[1] = loadImage("/arrows/l2.png");
			arrowRight[0] = loadImage("/arrows/r1.png");
			arrowRight[1] = loadImage("/arrows/r2.png");
			arrowWidth = arrowLeft[0].getWidth();
			arrowHeight = arrowLeft[0].getHeight();
			loadCars();
			initMeshes();
			break;
		case 2:
			initRenderer(false);
			setModelsEnabled(false);
			titleImage = loadImage("/title/title.png");
			titleText = loadImage("/title/title_text.png");
			mode = 2;
			break;
		case 3:
			setProgress(5);
			TrackSegment.setMode(3);
			setProgress(50);
			loadTrack(track);
			setProgress(60);
			setModelsEnabled(true);
			setProgress(100);
			mode = 3;
			initRenderer(true);
			break;
		default:
			break;
		}
		currentState = target;
	}

	void drawProgress(Graphics g) {
		int w = loadProgress * (screenWidth - 4) / 100;
		int barY = screenHeight - 8;
		int textY = barY - lineHeight - 3;
		drawFrameText(g, 3, textY, Strings.loading, -86, 1);
		g.setColor(0);
		g.fillRect(2, barY + 1, w, 3);
		g.setColor(-86);
		g.fillRect(1, barY, w, 3);
	}

	void setProgress(int percent) {
		int previousMode = mode;
		mode = 5;
		loadProgress = percent;
		renderFrame();
		mode = previousMode;
	}

	// =========================================================================
	// Input Menus - Title, Main, and Modal Dialogs
	// =========================================================================

	void drawTitleScreen(Graphics g) {
		g.setFont(largeFont);
		if (showTitleImage == 1) {
			g.drawImage(titleImage, 0, 0, 0);
		} else if (redrawBackground) {
			drawRace(g);
			g.setClip(0, 0, screenWidth, screenHeight);
			redrawBackground = false;
		}
		if (showCarPreview != 0) {
			drawGrid(g);
			cameraPose.heading += 10.0f;
		}
		if (showOverlay != 0) {
			drawSlideOverlay(g, -86, 1);
		}
		if (titleFixed) {
			g.drawImage(titleUp, 0, 0, 0);
		} else {
			g.drawImage(titleUp, 0, -slideOffset, 0);
		}
		g.drawImage(titleDown, 0, screenHeight - titleDownHeight + slideOffset, 0);
		if (hideTitle == 0) {
			if (textLine1 != null) {
				if (textLine2 != null) {
					int textY2 = (titleDownHeight - lineHeight * 2) / 2 - slideOffset;
					drawFrameText(g, 0, textY2, textLine1, -86, 5);
					drawFrameText(g, 0, textY2 + lineHeight, textLine2, -86, 5);
				} else {
					drawFrameText(g, 0, (titleDownHeight - lineHeight) / 2 - slideOffset, textLine1, -86, 5);
				}
			} else if (titleText != null) {
				int y;
				if (titleFixed) {
					y = (titleDownHeight - titleText.getHeight()) / 2;
				} else {
					y = (titleDownHeight - titleText.getHeight()) / 2 - slideOffset;
				}
				g.drawImage(titleText, (screenWidth - titleText.getWidth()) / 2, y, 0);
			}
		}
		int textX = -slideOffset * 6;
		if (textMode == 0) {
			int y = firstLineY;
			for (int row = 0; row < visibleCount; row++) {
				int color;
				if (textLocked[row + scrollOffset]) {
					color = -7829470;
				} else {
					color = -86;
				}
				if (showArrows && showOverlay == 0 && selectedIndex == row + scrollOffset && slideOffset == 0) {
					int frame;
					if (blinkFrame < 3) {
						frame = 1;
					} else {
						frame = 0;
					}
					int imgY = y + (lineHeight - arrowLeft[0].getHeight()) / 2;
					if (hasIcons) {
						if (!Strings.rightToLeft) {
							g.drawImage(arrowRight[frame], 1, imgY, 0);
						}
					} else {
						g.drawImage(arrowRight[frame], 1, imgY, 0);
					}
					if (hasIcons) {
						if (Strings.rightToLeft) {
							g.drawImage(arrowLeft[frame], screenWidth - arrowLeft[0].getWidth() - 1, imgY, 0);
						}
					} else {
						g.drawImage(arrowLeft[frame], screenWidth - arrowLeft[0].getWidth() - 1, imgY, 0);
					}
				}
				if (textImages[row + scrollOffset] != null) {
					if (Strings.rightToLeft) {
						g.drawImage(textImages[row + scrollOffset], textX, y + (lineHeight - textImages[row + scrollOffset].getHeight()) / 2, 0);
						drawFrameText(g, 1 + arrowWidth + 1 + textX, y, textLines[row + scrollOffset], color, 9);
					} else {
						g.drawImage(textImages[row + scrollOffset], screenWidth - textImages[row + scrollOffset].getWidth() - textX - 1,
								y + (lineHeight - textImages[row + scrollOffset].getHeight()) / 2, 0);
						drawFrameText(g, 1 + arrowWidth + 1 + textX, y, textLines[row + scrollOffset], color, 1);
					}
				} else {
					drawFrameText(g, textX, y, textLines[row + scrollOffset], color, 5);
					textX = -textX;
				}
				y += lineHeight + 2;
			}
			if (hasOptionA) {
				int color;
				if (cooldown > 0 && pressedOption == 1) {
					color = -7829470;
				} else {
					color = -86;
				}
				if (textLocked[selectedIndex]) {
					color = -7829470;
				}
				drawFrameText(g, -5, optionY + slideOffset, optionAText, color, 5);
			}
			if (hasOptionB) {
				int color;
				if (cooldown > 0 && pressedOption == 2) {
					color = -7829470;
				} else {
					color = -86;
				}
				drawFrameText(g, 4, optionY + slideOffset, optionBText, color, 9);
			}
		} else if (textMode == 1) {
			int y = optionY + slideOffset;
			int color = -86;
			if (textLocked[selectedIndex]) {
				color = -7829470;
			}
			int frame;
			if (blinkFrame < 3) {
				frame = 1;
			} else {
				frame = 0;
			}
			int imgY = y + (lineHeight - arrowLeft[0].getHeight()) / 2;
			g.drawImage(arrowLeft[frame], 1, imgY, 0);
			g.drawImage(arrowRight[frame], screenWidth - arrowLeft[0].getWidth() - 1, imgY, 0);
			drawFrameText(g, 0, y, textLines[selectedIndex], color, 5);
		}
	}

	int runMenu(int initialIndex) {
		int selected = 0;
		boolean dismissed = false;
		redrawBackground = true;
		if (slideIn == 0) {
			slideOffset = 0;
		}
		visibleCount = (screenHeight - titleDownHeight - titleDownHeight) / (lineHeight + 2);
		if (textCount < visibleCount) {
			visibleCount = textCount;
		}
		firstLineY = (screenHeight - visibleCount * (lineHeight + 2)) / 2;
		blinkFrame = 0;
		scrollOffset = 0;
		optionY = screenHeight - titleDownHeight + (titleDownHeight - (lineHeight + 2)) / 2;
		selectedIndex = 0;
		for (int idx = 0; idx < textCount; idx++) {
			if (textValues[idx] == initialIndex) {
				selectedIndex = idx;
			}
		}
		if (hasDeadline) {
			deadline += now();
		}
		int savedMode = mode;
		mode = 2;
		updatePrevKeys();
		while (true) {
			if (cooldown > 0) {
				cooldown--;
			}
			if (!dismissed) {
				if (slideOffset > 0) {
					slideOffset -= 4;
					if (slideOffset < 0) {
						slideOffset = 0;
					}
				}
			} else if (cooldown == 0 && slideOffset < titleDownHeight) {
				slideOffset += 4;
			}
			if (textMode == 0) {
				scrollOffset = selectedIndex - visibleCount / 2;
				if (scrollOffset < 0) {
					scrollOffset = 0;
				}
				if (scrollOffset > textCount - visibleCount) {
					scrollOffset = textCount - visibleCount;
				}
			}
			renderFrame();
			blinkFrame = (blinkFrame + 1) % 6;
			clearDigitKeys();
			int keys = renderFrameKeys();
			if (keys != 0) {
				blinkFrame = 0;
				redrawBackground = true;
			}
			if ((keys & 6) != 0) {
				selectedIndex--;
			}
			if ((keys & 0x60) != 0) {
				selectedIndex++;
			}
			selectedIndex = (selectedIndex + textCount) % textCount;
			if (!dismissed) {
				if (hasOptionA && (keys & 0x100) != 0 && !textLocked[selectedIndex]) {
					dismissed = true;
					selected = textValues[selectedIndex];
					cooldown = 4;
					pressedOption = 1;
					titleFixed = false;
				}
				if (hasOptionB && (keys & 0x200) != 0) {
					dismissed = true;
					selected = -1;
					cooldown = 4;
					pressedOption = 2;
					if (slideOut != -1) {
						slideOut = 1;
					}
					titleFixed = false;
				}
			}
			if (hasDeadline && deadline < now()) {
				dismissed = true;
				selected = -1;
				cooldown = 1;
				pressedOption = 1;
				titleFixed = false;
			}
			if (!dismissed) {
				switch (inputMode) {
				case 1:
					if (btSend.hostDone()) {
						if (btSend.hostConnected()) {
							selected = 1;
						} else {
							selected = -1;
						}
						dismissed = true;
					}
					break;
				case 2:
					if (btSend.searchDone()) {
						if (btSend.searchSucceeded()) {
							selected = 1;
						} else {
							selected = -1;
						}
						dismissed = true;
					}
					break;
				case 3:
					if (btSend.connectDone()) {
						if (btSend.connectSucceeded()) {
							selected = 1;
						} else {
							selected = -1;
						}
						dismissed = true;
					}
					break;
				case 4:
					if (readKeyPacket()) {
						selected = receivedValue;
						dismissed = true;
					}
					break;
				default:
					break;
				}
			}
			if (dismissed && (slideOffset >= titleDownHeight || slideOut <= 0)) {
				mode = savedMode;
				return selected;
			}
			if (module != null && module.getState() == -1) {
				playModule();
				module.onKey(3);
			}
			if (exitRequested) {
				exitRequested = false;
				clearKeys();
			}
		}
	}

	void setDeadline(long deadline) {
		hasDeadline = true;
		this.deadline = deadline;
	}

	void addMenuLine(String text, int value) {
		addLine(text, null, value, false);
	}

	void addMenuLine(String text, Image icon, int value, boolean locked) {
		addLine(text, icon, value, locked);
	}

	void addLine(String text, Image icon, int value, boolean locked) {
		if (textCount < textLines.length) {
			textLines[textCount] = text;
			textImages[textCount] = icon;
			textValues[textCount] = value;
			textLocked[textCount] = locked;
			textCount++;
			if (icon != null) {
				hasIcons = true;
			}
		}
	}

	void setMenuTitle(String title) {
		if (textLines == null) {
			textLines = new String[32];
			textValues = new int[32];
			textImages = new Image[32];
			textLocked = new boolean[32];
		}
		hasOptionA = true;
		optionAText = Strings.select;
		hasOptionB = true;
		optionBText = Strings.back;
		slideOffset = titleDownHeight;
		cooldown = 0;
		pressedOption = 0;
		showCarPreview = 0;
		showOverlay = 0;
		textCount = 0;
		textMode = 0;
		menuStyle = 1;
		hideTitle = 0;
		slideIn = 1;
		slideOut = 1;
		showTitleImage = 1;
		hasDeadline = false;
		inputMode = 0;
		showArrows = true;
		textLine1 = title;
		textLine2 = null;
		if (title != null && largeFont.stringWidth(title) >= screenWidth) {
			drawText(0, 0, screenWidth - 1, screenHeight, title, true);
			textLine1 = lineTexts[0];
			textLine2 = lineTexts[1];
		}
		hasIcons = false;
	}

	void drawSlideOverlay(Graphics g, int baseColor, int alignFlags) {
		int textY = textTop + textMargin;
		if (slideOffset != 0) {
			return;
		}
		for (int lineIdx = 0; lineIdx < visibleLines; lineIdx++) {
			int align = 4;
			int originX = 0;
			int paramColor = baseColor;
			if (rainbowText) {
				align = 0;
				if (Strings.rightToLeft) {
					align = 8;
					originX = 4;
				}
				paramColor = rainbowColors[(colorTick + lineIdx) % 10];
			}
			drawFrameText(g, originX, textY + 1, lineTexts[lineScroll + lineIdx], paramColor, align | alignFlags);
			textY += lineHeight;
		}
		colorTick++;
		if (lineCount > visibleLines) {
			// Scroll bar
			int railH = textBottom - textTop;
			int top = railH * lineScroll / lineCount;
			int bottom = railH * (lineScroll + visibleLines) / lineCount;
			g.setColor(baseColor);
			g.fillRect(textRight + 2, textTop + top, 2, bottom - top);
		}
		int keys = keyMask();
		if ((keys & 2) != 0 && lineScroll > 0) {
			lineScroll--;
		}
		if ((keys & 0x40) != 0 && lineScroll < lineCount - visibleLines) {
			lineScroll++;
		}
	}

	int drawText(int left, int top, int right, int bottom, String text, boolean reverseLines) {
		rainbowText = false;
		textLeft = left;
		textTop = top;
		textRight = right;
		textBottom = bottom;
		lineTexts = new String[128];
		lineWidths = new int[128];
		lineStarts = new int[128];
		int width = textRight - textLeft;
		visibleLines = (textBottom - textTop) / lineHeight;
		lineCount = 0;
		int consumed;
		for (; (consumed = wrapLine(text, width)) > 0; text = text.substring(consumed)) {}
		if (visibleLines > lineCount) {
			visibleLines = lineCount;
		}
		lineScroll = 0;
		if (Strings.rightToLeft && reverseLines) {
			int last = lineCount - 1;
			for (int line = 0; line < last; line++, last--) {
				String tempText = lineTexts[line];
				lineTexts[line] = lineTexts[last];
				lineTexts[last] = tempText;
				int tempWidth = lineWidths[line];
				lineWidths[line] = lineWidths[last];
				lineWidths[last] = tempWidth;
				int tempStart = lineStarts[line];
				lineStarts[line] = lineStarts[last];
				lineStarts[last] = tempStart;
			}
		}
		textMargin = (textBottom - textTop - visibleLines * lineHeight) / 2;
		return lineCount - visibleLines;
	}

	// Appends the next wrapped line; returns the characters consumed or -1 at the end
	int wrapLine(String text, int maxWidth) {
		int pos = 0;
		int lastSpace = -1;
		int lastWidth = 0;
		while (true) {
			char ch;
			if (pos >= text.length()) {
				ch = '\u0000';
			} else {
				ch = text.charAt(pos);
			}
			if (ch == ' ' || ch == '\u0000' || ch == '|' || ch == '-' || ch == '\n') {
				String chunk = text.substring(0, pos);
				int width = largeFont.stringWidth(chunk);
				if (width > maxWidth) {
					if (lastSpace == -1) {
						lastSpace = pos;
						do {
							String part = chunk.substring(0, lastSpace);
							lastWidth = largeFont.stringWidth(part);
							lastSpace--;
						} while (lastWidth > maxWidth);
					}
					int consume = 1;
					lineTexts[lineCount] = text.substring(0, lastSpace);
					lineStarts[lineCount] = lastSpace;
					lineWidths[lineCount] = lastWidth;
					lineCount++;
					return lastSpace != 0 ? lastSpace + 1 - consume : 1;
				}
				if (ch == '\u0000' || ch == '|' || ch == '\n') {
					if (lineCount < 128) {
						lineTexts[lineCount] = text.substring(0, pos);
						lineStarts[lineCount] = pos;
						lineWidths[lineCount] = width;
						lineCount++;
					}
					if (ch == '\u0000') {
						return -1;
					}
					return pos + 1;
				}
				lastSpace = pos;
				lastWidth = width;
			}
			pos++;
		}
	}

	void showDialog(String title, String body, long visibleUntil, int requiresButton) {
		drawText(2, titleDownHeight + 2, screenWidth - 5, screenHeight - titleDownHeight - 3, body, true);
		setMenuTitle(title);
		addMenuLine("", 0);
		if (requiresButton == 0) {
			hasOptionA = false;
		} else {
			optionAText = Strings.ok;
			optionBText = "";
		}
		showOverlay = 1;
		if (visibleUntil > 0L) {
			setDeadline(visibleUntil);
		}
		runMenu(0);
	}

	void showScores(int track) {
		String body = "";
		for (int row = 0; row < 5; row++) {
			String[] timeArgs = new String[1];
			String[] nameArgs = new String[2];
			nameArgs[0] = "" + (row + 1);
			nameArgs[1] = saveData.driverNames[row][scoreTrack];
			String withName = body + Messages.format(31, nameArgs);
			String line = withName + "|";
			timeArgs[0] = formatTime(saveData.driverTimes[row][scoreTrack]);
			if (Strings.rightToLeft) {
				body = line + "" + timeArgs[0] + " " + Messages.get(32);
			} else {
				body = line + Messages.get(32) + " " + timeArgs[0];
			}
			if (row < 4) {
				body = body + "|";
			}
		}
		int selected;
		do {
			drawText(2, titleDownHeight + 2, screenWidth - 5, screenHeight - titleDownHeight - 3, body, false);
			setMenuTitle(Strings.bestTimes);
			addMenuLine("", 0);
			optionAText = Strings.reset;
			showOverlay = 1;
			rainbowText = true;
			selected = runMenu(0);
			if (selected == 0) {
				if (setMenuTitleIfConfirmed(Strings.resetTimes)) {
					saveData.clampLevels();
					showDialog(Strings.resetTimes, Strings.timesReset, 0L, 1);
					return;
				}
			}
		} while (selected != -1);
	}

	void showScoresLoop() {
		scoreTrack = 0;
		while (true) {
			scoreTrack = runSelectMenu(scoreTrack, false);
			if (scoreTrack == -1) {
				return;
			}
			showScores(scoreTrack);
		}
	}

	// Returns true when the second (right) option is chosen
	boolean setMenuTitleIfConfirmed(String question) {
		setMenuTitle(question);
		addMenuLine("", 0);
		optionAText = Strings.no;
		optionBText = Strings.yes;
		showArrows = false;
		return runMenu(-1) == -1;
	}

	int showTimedMenu(String body, int waitMode) {
		drawText(2, titleDownHeight + 2, screenWidth - 5, screenHeight - titleDownHeight - 3, body, true);
		setMenuTitle(Strings.bluetooth);
		addMenuLine("", 1);
		hasOptionA = false;
		showOverlay = 1;
		inputMode = waitMode;
		return runMenu(0);
	}

	// =========================================================================
	// Multiplayer Flow & Main Boot
	// =========================================================================

	void runMain() {
		int result;
		do {
			int selected = runHostSelect();
			if (selected == -1) {
				return;
			}
			btSend = new BluetoothConnector(this);
			isHost = selected == 0;
			result = runLinkSession();
			sleep(500);
			btSend.close();
			btSend = null;
		} while (result != 1);
	}

	int runLinkSession() {
		if (isHost) {
			btSend.startHost();
			if (showTimedMenu(Strings.waitingForOpponent, 1) == -1) {
				if (!btSend.aborted) {
					showDialog("", Strings.connectionFailed, 0L, 1);
				}
				return -1;
			}
		} else {
			btSend.startSearch();
			if (showTimedMenu(Strings.searching, 2) == -1) {
				if (!btSend.aborted) {
					showDialog("", Strings.connectionFailed, 0L, 1);
				}
				return -1;
			}

			int service = selectServiceFromLink(btSend);
			if (service == -1) {
				return -1;
			}
			btSend.connect(service);
			if (showTimedMenu(Strings.waitingForOpponent, 3) == -1) {
				return -1;
			}
		}

		int result;
		do {
			drainPackets();
			raceState.gameMode = 2;
			result = runSession();
		} while (result != -1);
		sendBuf[0] = 1;
		sendBuf[1] = 0;
		btSend.writePacket(sendBuf, 2);
		setScreen(2, 0);
		return result;
	}

	boolean readKeyPacket() {
		if (btSend.readPacket(sendBuf)) {
			switch (sendBuf[0]) {
			case 2:
				receivedValue = sendBuf[2];
				break;
			default:
				receivedValue = -1;
				break;
			}
			return true;
		}
		return false;
	}

	int selectSlot() {
		if (!isHost) {
			return showTimedMenu(Strings.opponentChoosingTrack, 4);
		}
		int track = runSelectMenu(0, false);
		sendBuf[0] = 2;
		sendBuf[1] = 1;
		sendBuf[2] = (byte) track;
		btSend.writePacket(sendBuf, 3);
		return track;
	}

	int selectServiceFromLink(BluetoothConnector link) {
		setMenuTitle(Strings.selectDevice);
		for (int i = 0; i < link.deviceCount; i++) {
			addMenuLine(link.deviceNames[i], i);
		}
		return runMenu(0);
	}

	int runHostChoice(boolean autoDriver) {
		int menuSelection = 0;
		while (true) {
			setScreen(2, 0);
			if (autoDriver) {
				menuSelection = 0;
			} else {
				setMenuTitle(Strings.cupMenu);
				addMenuLine(Strings.newCup, 0);
				if (saveData.hasProgress()) {
					addMenuLine(Strings.resetCup, 1);
				}
				menuSelection = runMenu(menuSelection);
			}
			switch (menuSelection) {
			case 0: {
				raceState.gameMode = 0;
				int result;
				if (autoDriver) {
					result = startRaceFromSave(0);
				} else {
					result = runSession();
				}
				if (result == -1) {
					return -1;
				}
				break;
			}
			case 1:
				if (setMenuTitleIfConfirmed(Strings.resetCupConfirm)) {
					saveData.resetProgress();
					saveData.save();
					showDialog(Strings.resetCupConfirm, Strings.cupReset, 0L, 1);
					return -1;
				}
				break;
			default:
				return 1;
			}
			autoDriver = false;
		}
	}

	int runRaceMenu(boolean autoDriver) {
		raceState.gameMode = 1;
		if (autoDriver) {
			return startRaceFromSave(1);
		}
		return runSession();
	}

	int runHostSelect() {
		setMenuTitle(Strings.bluetooth);
		addMenuLine(Strings.host, 0);
		addMenuLine(Strings.join, 1);
		return runMenu(0);
	}

	void runOptions(boolean autoDriver, int preset) {
		int menuSelection = 0;
		while (true) {
			setScreen(2, 0);
			if (autoDriver) {
				menuSelection = preset;
			} else {
				setMenuTitle(Strings.selectMode);
				addMenuLine(Strings.cup, 0);
				addMenuLine(Strings.timeTrial, 1);
				if (canUseBluetooth) {
					addMenuLine(Strings.multiplayer, 2);
				}
				menuSelection = runMenu(menuSelection);
			}
			switch (menuSelection) {
			case 0:
				if (runHostChoice(autoDriver) == -1) {
					return;
				}
				break;
			case 1:
				if (runRaceMenu(autoDriver) == -1) {
					return;
				}
				break;
			case 2:
				runMain();
				break;
			default:
				return;
			}
			autoDriver = false;
		}
	}

	void runTitle() {
		int selection = 0;
		int firstShow = 1;
		while (true) {
			setMenuTitle(Strings.options);
			if (saveData.vibrationSetting == 0) {
				addMenuLine(Strings.vibrationOnItem, 1);
			} else {
				addMenuLine(Strings.vibrationOffItem, 1);
			}
			if (saveData.throttleSetting == 0) {
				addMenuLine(Strings.autoAccelOnItem, 7);
			} else {
				addMenuLine(Strings.autoAccelOffItem, 7);
			}
			if (saveData.speedUnit == 0) {
				addMenuLine(Strings.kmhItem, 8);
			} else {
				addMenuLine(Strings.mphItem, 8);
			}
			addMenuLine(Strings.nameItem, 9);
			slideIn = firstShow;
			slideOut = 0;
			selection = runMenu(selection);
			firstShow = 0;
			switch (selection) {
			case -1:
				saveData.save();
				return;
			case 0:
				saveData.soundLevel = (saveData.soundLevel + 1) % 4;
				module.setEnabled(saveData.soundLevel != 0);
				if (saveData.soundLevel == 0) {
					module.reset();
				}
				continue;
			case 1:
				if (saveData.vibrationSetting == 0) {
					saveData.vibrationSetting = 1;
					continue;
				}
				saveData.vibrationSetting = 0;
				vibrate(500);
				continue;
			case 7:
				if (saveData.throttleSetting == 0) {
					saveData.throttleSetting = 1;
					continue;
				}
				saveData.throttleSetting = 0;
				continue;
			case 8:
				if (saveData.speedUnit == 0) {
					saveData.speedUnit = 1;
					continue;
				}
				saveData.speedUnit = 0;
				continue;
			case 9:
				saveData.playerName = drawTextInput(Strings.enterName, saveData.playerName, 8);
				if (saveData.playerName.equals("unlock")) {
					saveData.unlockAll();
				}
				continue;
			default:
				continue;
			}
		}
	}

	void drawHelp(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, lineHeight);
		drawFrameText(g, 0, 0, helpText, 16777215, 0);
	}

	void runMainMenu() {
		setMenuTitle(Strings.continueTitle);
		if (saveData.points[0] != 0) {
			addMenuLine(Strings.cup, 0);
		}
		if (saveData.points[1] != 0) {
			addMenuLine(Strings.timeTrial, 1);
		}
		optionBText = Strings.no;
		optionAText = Strings.yes;
		int selection = runMenu(0);
		if (selection != -1) {
			runOptions(true, selection);
		}
	}

	public void run() {
		int selection = 0;
		resetFrameTimer();
		loadFonts();
		strings = new Strings();
		Strings.init(0, getKeyName(getKeyCode(8)), getKeyName(getKeyCode(2)), getKeyName(getKeyCode(5)),
				getKeyName(getKeyCode(1)), getKeyName(getKeyCode(6)), 4, 8);
		saveData = new SaveData(Strings.defaultPlayerName);
		if (lineHeight < saveData.lineHeight) {
			lineHeight = saveData.lineHeight;
		}
		saveData.lineHeight = lineHeight;
		if (smallLineHeight < saveData.smallLineHeight) {
			smallLineHeight = saveData.smallLineHeight;
		}
		saveData.smallLineHeight = smallLineHeight;
		while (Controller.running) {
			sleep(50);
		}
		setScreen(1, -1);
		setScreen(2, 0);
		playModule();
		module.setEnabled(saveData.soundLevel != 0);
		module.onTimer(0);
		playModule();
		module.onKey(3);
		display.setCurrent(this);
		clearKeys();
		while (true) {
			setScreen(2, 0);
			setMenuTitle(null);
			if (saveData.points[0] != 0 || saveData.points[1] != 0) {
				addMenuLine(Strings.continueRace, 8);
				selection = 8;
			}
			addMenuLine(Strings.play, 0);
			addMenuLine(Strings.highScores, 3);
			addMenuLine(Strings.optionsItem, 4);
			addMenuLine(Strings.about, 5);
			optionBText = Strings.exit;
			selection = runMenu(selection);
			switch (selection) {
			case -1:
				module.reset();
				Controller.stop();
				continue;
			case 0:
				runOptions(false, -1);
				continue;
			case 3:
				showScoresLoop();
				continue;
			case 4:
				runTitle();
				continue;
			case 5: {
				String credits;
				if (Strings.rightToLeft) {
					credits = Strings.aboutLines[5] + "||" + Strings.aboutLines[4] + "||" + Strings.aboutLines[3] + "||" + Strings.aboutLines[2] + "||" + Strings.aboutLines[1] + "||" + Strings.aboutLines[0];
					if (canUseBluetooth) {
						credits = Strings.aboutLines[7] + "||" + Strings.aboutLines[6] + "||" + credits;
					}
				} else {
					credits = Strings.aboutLines[0] + "||" + Strings.aboutLines[1] + "||" + Strings.aboutLines[2] + "||" + Strings.aboutLines[3] + "||" + Strings.aboutLines[4] + "||" + Strings.aboutLines[5];
					if (canUseBluetooth) {
						credits = credits + "||" + Strings.aboutLines[6] + "||" + Strings.aboutLines[7];
					}
				}
				showDialog(Strings.aboutTitle, credits, 0L, 0);
				continue;
			}
			case 8:
				runMainMenu();
				continue;
			default:
				continue;
			}
		}
	}
}

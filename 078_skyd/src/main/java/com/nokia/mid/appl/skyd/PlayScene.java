/*
 * Runs one sky-diving round as a numbered state machine: update advances the current phase each
 * tick and paint draws it, and both share the same position, altitude and score fields. newGame
 * resets the campaign and startRound prepares a level through setupTerrain, setupLevel and
 * setupHazards before setState moves into the first phase. setState builds each phase's sprites,
 * labels and banner images, then the phases run through a banner, a climb, free fall, several
 * descent phases, landing and result screens, plus a separate bonus round. Positions are world
 * units shifted left by 8, and paint rotates and scales them around the diver at screen point (48,
 * 32), clipping polygons itself. saveState and loadState write and read the same fields in the
 * same order, so a round can resume.
 */
package com.nokia.mid.appl.skyd;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PlayScene
    implements GlobalDefs
{

    /**
     * Wind pair: each falling tick update moves posX and posY by bank times the sine and cosine of
     * tilt * 2, so tilt is a direction in half-degrees and bank a strength; paint shows bank as a
     * digit and the direction as an arrow.
     */
    public byte tilt;
    public byte bank;
    /**
     * Current phase number; it is -1 while setState rebuilds a phase and after a demo ends, and
     * update and paint return at once in that case.
     */
    public byte state;
    public boolean bonusLevel;
    public boolean active;
    public boolean loading;
    /**
     * Altitude gap in units between one hazard and the next, set by setupHazards.
     */
    public int climbStep;
    /**
     * Has two uses: setupTerrain uses it as the running pad index and leaves it at the pad count,
     * and setupHazards then overwrites it with the number of hazards still to be generated.
     */
    public int countdown;
    /**
     * Base points for one hazard before the accuracy percentage: levelParams[1] / levelParams[4]
     * in normal rounds, 50 in bonus rounds.
     */
    public int drift;
    /**
     * Diver position in world units times 256; altitude uses the same 8-bit scale, so altitude >>
     * 8 is the height in units.
     */
    public int posX;
    public int posY;
    public int altitude;
    /**
     * View rotation in degrees times 256, kept in 0 to 92159 by the % 92160 (360 << 8) in update.
     */
    public int heading;
    /**
     * Body angle in degrees during free fall, wrapped to -180..180; the product of its sine and
     * cosine sets forward speed.
     */
    public int steer;
    /**
     * Sideways push angle in degrees; when non-zero, each falling tick shifts the diver by its
     * sine and cosine shifted right 9, at most half a unit.
     */
    public int spin;
    /**
     * Height lost per falling tick in the same 8-bit scale as altitude, before the extra term that
     * depends on steer.
     */
    public int descentRate;
    public int prevAltitude;
    public int level;
    public int startX;
    public int startY;
    /**
     * Ticks since the last setState, which resets it to 0; the phases use it to time animations
     * and exits.
     */
    public int frame;
    public int score;
    public int roundScore;
    /**
     * Hazards hit during a bonus round; 20 means every one was hit.
     */
    public int bonusCount;
    /**
     * Level whose bonus round was last played, so setupLevel plays the bonus only once per level
     * even if the level is replayed.
     */
    public int lastBonusLevel;
    public int lives;
    /**
     * Picks result messages and overlays: 0 and 1 select an overlay in paint state 13, 2 shows
     * none, and 3 marks that a bonus round added a life.
     */
    public int resultKind;
    /**
     * World position in units of the first pad found by setupTerrain; both stay 0x7fffffff until a
     * pad is found.
     */
    public int targetX;
    public int targetY;
    /**
     * Distance in units from the diver to a pad, recomputed every fifth tick in update and per pad
     * during landing scoring.
     */
    public int targetDist;
    /**
     * Ticks left before update clears labels[0] and labels[1]; 0 means the labels stay.
     */
    public int messageTimer;
    /**
     * Sprite slot of the diver image that paint draws; it also indexes spriteSizes for frame size.
     */
    public int pose;
    /**
     * Pixel offset of the current animation frame inside the pose sprite sheet, passed to
     * drawSprite as its source offset.
     */
    public int thrust;
    /**
     * Two hazards of four ints: [0..3] the next one and [4..7] the current one, each as x, y,
     * altitude in units and (span << 8) + kind. A -1 altitude means no hazard in that slot.
     */
    public int hazards[];
    /**
     * Copy of one levelConfigs row: [0] landing accuracy maximum, [1] hazard maximum, [2] time
     * maximum, [3] score needed to advance, [4] hazard count, [5] jump altitude in units.
     */
    public int levelParams[];
    /**
     * Points earned this round: [0] landing accuracy, [1] hazards, [2] time, each capped by the
     * same index of levelParams.
     */
    public int results[];
    public SkyDiverMIDlet midlet;
    public int stateTicks;
    public int totalTicks;
    /**
     * Layout row for the current level; it is the terrainLayouts array itself, so pad positions
     * written into it change the table and persist into later rounds.
     */
    public short terrain[][];
    /**
     * Rings per pad, each a short[] in shapeData format already rotated by the pad's angle,
     * indexed in the order pads appear in terrain.
     */
    public short terrainSubs[][][];
    public int screenWidth;
    public int screenHeight;
    /**
     * Turn step in degrees while in state 7: it climbs by 1 every fifth turning tick up to 10 and
     * resets when no turn key is held.
     */
    public int speedLevel;
    /**
     * 0 during play; 1 to 4 run the demo script phaseTimings[inputMode - 1].
     */
    public byte inputMode;
    /**
     * Key code the demo pressed this tick, or -1, handed to drawSkyPlane.
     */
    public byte lastKey;
    /**
     * Set at landing: true for the upright landing and for a landing too fast to score, false for
     * the other fall animation; it chooses pose 13 in state 12.
     */
    public boolean safe;
    /**
     * True when the layout holds a kind 7 polygon; paint then uses a different background colour.
     */
    public boolean hasMovers;
    /**
     * Vertical offsets of the water bands in the bonus round; -1 marks a band not started yet.
     */
    public int ripples[];
    /**
     * Controls sound 1: setState(15) plays it only when this is false, and state 4 plays it once
     * when true and then clears it.
     */
    public boolean introPending;
    /**
     * True when the pixel sampled under the diver close to the ground equals skyColor; landing
     * scoring then skips the distance fallback.
     */
    public boolean nearTarget;
    /**
     * One-pixel buffer that paint fills through getPixels.
     */
    public short pixelBuf[];
    public short skyColor;
    /**
     * Text lines for the current phase; setState gives each phase a fresh array and may enlarge it
     * to five entries.
     */
    public String labels[];
    /**
     * Pre-rendered text block for states 0 and 14, built once in setState and drawn every frame.
     */
    public Image banner;
    /**
     * Scroll position of banner; when bannerVel is -99 the banner fits on screen and stays
     * centred, otherwise bannerVel is the scroll step of +1 or -1.
     */
    public int bannerY;
    public int bannerVel;
    /**
     * Sine and cosine of each whole degree 0..359 in 16.16 fixed point (65536 is 1.0), filled by
     * the constructor.
     */
    public int sinTable[];
    public int cosTable[];
    /**
     * Scratch vertex buffers: drawTerrain passes a polygon back and forth between polyX/polyY and
     * clipX/clipY through the four clip passes.
     */
    public int polyX[];
    public int polyY[];
    public int clipX[];
    public int clipY[];
    /**
     * Per-slot flag read by loadSprites: flagged slots are loaded or kept, unflagged ones are
     * released.
     */
    boolean spriteDirty[];
    short sprites[][];
    /**
     * Two ints per slot handed to loadSprite; this class reads [0] as the sheet row length and [1]
     * as its height.
     */
    int spriteOrigins[][];
    /**
     * Width and height of one animation frame per sprite slot; frames sit side by side, so frame n
     * of a row starts n * width pixels along it.
     */
    int spriteSizes[][] = {
        {
            18, 19
        }, {
            18, 19
        }, {
            36, 22
        }, {
            32, 24
        }, {
            22, 10
        }, {
            40, 29
        }, {
            3, 7
        }, {
            1, 7
        }, {
            64, 40
        }, {
            44, 40
        }, {
            45, 15
        }, {
            27, 11
        }, {
            6, 6
        }, {
            69, 65
        }, {
            48, 52
        }, {
            54, 34
        }, {
            18, 23
        }, {
            38, 11
        }, {
            128, 12
        }
    };
    /**
     * Resource id for each sprite slot; slots holding -1 are never loaded and stay null.
     */
    int spriteIds[] = {
        20, 21, 3, 4, 6, 13, 0, -1, 14, -1, 
        -1, 18, 8, 24, 16, 9, 15, 2, 10
    };
    /**
     * One row per level, chosen by (level - 1) % 15; columns are laid out as described for
     * levelParams. Level 1 asks for 400 points from a 3030-unit jump with 3 hazards.
     */
    int levelConfigs[][] = {
        {
            400, 300, 300, 400, 3, 3030
        }, {
            400, 300, 300, 450, 3, 3060
        }, {
            400, 300, 300, 500, 4, 3090
        }, {
            400, 300, 300, 550, 4, 3120
        }, {
            400, 300, 300, 600, 5, 3150
        }, {
            450, 350, 200, 600, 5, 3180
        }, {
            450, 350, 200, 625, 6, 3210
        }, {
            450, 350, 200, 650, 6, 3240
        }, {
            450, 350, 200, 675, 7, 3270
        }, {
            450, 350, 200, 700, 7, 3300
        }, 
        {
            500, 400, 100, 725, 8, 3330
        }, {
            500, 400, 100, 750, 8, 3360
        }, {
            500, 400, 100, 775, 9, 3390
        }, {
            500, 400, 100, 800, 9, 3420
        }, {
            500, 400, 100, 825, 10, 3450
        }
    };
    /**
     * Pad rings from largest to smallest: a kind (4 down to 1, whose parity sets the fill colour)
     * followed by four corners with half-widths 80, 50, 30 and 15.
     */
    short shapeData[][] = {
        {
            4, -80, -80, 80, -80, 80, 80, -80, 80
        }, {
            3, -50, -50, 50, -50, 50, 50, -50, 50
        }, {
            2, -30, -30, 30, -30, 30, 30, -30, 30
        }, {
            1, -15, -15, 15, -15, 15, 15, -15, 15
        }
    };
    /**
     * Four layouts, chosen by (level - 1) % 4. An entry starting with 0 is a pad {0, x, y, rings,
     * angle, minX, maxX, minY, maxY} whose x and y are filled at setup; any other entry is a
     * polygon: its kind, then x, y pairs in world units.
     */
    short terrainLayouts[][][] = {
        {
            {
                7, -64, 1936, 416, 1936, 680, 1544, 1744, 1168, 1744, 
                -1328, -392, -1840, -864, -760, -1864, 244, -1864, 464, -1208, 
                1352, -824, 1176
            }, {
                7, -864, -760, 680, 1544, 1744, 1168, 1744, -1328, -392, 
                -1840
            }, {
                7, -864, -760, -824, 1176, -64, 1936, 416, 1936, 680, 
                1544
            }, {
                7, -864, -760, -1864, 224, -1864, 464, -1208, 1352, -824, 
                1176
            }, {
                10, -152, -72, -1088, -184, -928, 536, -376, 536
            }, {
                10, -1088, -184, -1736, 416, -1232, 1160, -928, 1096, -928, 
                536
            }, {
                8, 727, 496, 949, 406, 275, -1262, 52, -1172
            }, {
                8, -959, -443, -980, -204, 912, -38, 933, -277
            }, {
                0, 0, 0, 4, 0, -44, 266, 10, 1016
            }
        }, {
            {
                8, -1357, 1500, -1107, 1500, -1107, -1500, -1357, -1500
            }, {
                8, -1107, 1500, -981, 1716, 1616, 216, 1491, 0
            }, {
                8, -1107, -1500, -981, -1716, 1616, -216, 1491, 0
            }, {
                13, -992, 1052, -680, 1052, -680, -520, -844, -520, -844, 
                740, -992, 740
            }, {
                10, 0, 588, 172, 416, 416, 416, 416, 172, 588, 
                0, 416, -172, 416, -416, 172, -416, 0, -588, -172, 
                -416, -416, -416, -416, -172, -588, 0, -416, 172, -416, 
                416, -172, 416
            }, {
                11, 224, -1448, 352, -1224, 808, -1024, 992, -1104, 1184, 
                -792, 1560, -712, 1784, -944, 1560, -1304, 1104, -1344, 792, 
                -1680, 336, -1680
            }, {
                12, -1344, -1326, -1319, -1326, -1319, -1426, -1344, -1426
            }, {
                12, -1294, -1326, -1269, -1326, -1269, -1426, -1294, -1426
            }, {
                12, -1244, -1326, -1219, -1326, -1219, -1426, -1244, -1426
            }, {
                12, -1194, -1326, -1169, -1326, -1169, -1426, -1194, -1426
            }, {
                12, -1144, -1326, -1119, -1326, -1119, -1426, -1144, -1426
            }, {
                12, 1447, -69, 1360, -119, 1348, -97, 1435, -47
            }, {
                12, 1472, -112, 1385, -162, 1373, -140, 1460, -90
            }, {
                12, 1485, -134, 1497, -155, 1410, -205, 1398, -184
            }, {
                12, 1510, -177, 1522, -199, 1435, -249, 1423, -227
            }, {
                12, 1535, -220, 1547, -242, 1460, -292, 1448, -270
            }, {
                12, -1016, 1459, -1003, 1480, -917, 1430, -929, 1409
            }, {
                12, -991, 1502, -978, 1524, -892, 1474, -904, 1452
            }, {
                12, -953, 1567, -867, 1517, -879, 1495, -966, 1545
            }, {
                12, -941, 1588, -928, 1610, -842, 1560, -854, 1538
            }, {
                12, -916, 1632, -903, 1653, -817, 1603, -829, 1582
            }, {
                13, 459, 1720, 779, 1720, 779, 1344, 459, 1344
            }, {
                14, 459, 1720, 779, 1720, 619, 1624
            }, {
                14, 619, 1439, 779, 1344, 459, 1344
            }, {
                13, 859, 1720, 1179, 1720, 1179, 1344, 859, 1344
            }, {
                14, 859, 1720, 1179, 1720, 1019, 1624
            }, {
                14, 859, 1344, 1179, 1344, 1019, 1439
            }, {
                13, 1259, 1720, 1579, 1720, 1579, 1344, 1259, 1344
            }, {
                14, 1259, 1720, 1579, 1720, 1419, 1624
            }, {
                14, 1579, 1344, 1259, 1344, 1419, 1439
            }, {
                0, 0, 0, 4, 45, -350, 350, -350, 350
            }, {
                0, 0, 0, 1, 0, 1674, 1515, 1785, 1626
            }
        }, {
            {
                6, 144, 1864, 1184, 1648, 1808, 936, 1824, -376, 1368, 
                -1648, 144, -1697
            }, {
                6, 144, -1376, -1648, -1376, -1768, 352, -1328, 1616, 144, 
                1864
            }, {
                6, -280, -1692, -1648, -1376, -280, -1376
            }, {
                10, 488, 744, 1244, 376, 1024, -664, 464, -1000, -200, 
                -568, -440, -698, -1000, -272, -1104, 760, -512, 1312, 136, 
                824, 160, 498
            }, {
                15, -512, 1312, 136, 824, 144, 464, -200, -432, -440, 
                -696, -1000, -272, -1104, 760
            }, {
                15, -200, -432, 144, 464, 472, 672, 1128, 328, 936, 
                -568, 472, -904
            }, {
                8, -901, 780, -724, 957, 689, -456, 512, -633
            }, {
                13, 350, 435, 899, -113, 793, -219, 402, 171, 350, 
                118, 192, 277
            }, {
                0, 0, 0, 4, 45, -720, -180, -370, 170
            }
        }, {
            {
                11, -1496, -272, -1256, -432, -1320, -696, -984, -856, -928, 
                -1232, -1016, -1600, -1280, -1768, -1640, -1688, -1496, -1400, -1704, 
                -1120, -1560, -848, -1752, -424
            }, {
                11, -808, 1264, -496, 1176, -272, 1280, 176, 1240, 640, 
                1312, 792, 1072, 728, 224, 472, 128, -104, 192, -120, 
                432, 304, 352, 560, 544, 472, 912, 152, 888, -240, 
                1040, -448, 936, -712, 1040
            }, {
                8, -1579, 808, 421, 808, 421, 558, -1579, 558
            }, {
                8, -704, 558, -454, 558, -454, -1692, -704, -1692
            }, {
                8, -454, -113, 961, -1527, 784, -1704, -454, -465
            }, {
                0, 0, 0, 4, 0, -1120, -780, 140, 480
            }
        }
    };
    /**
     * Hexagon vertices for the three hazard sizes, radii 20, 40 and 60, which match half of the
     * spans 40, 80 and 120 stored in hazards.
     */
    int hazardShapes[][] = {
        {
            0, 20, 17, 10, 17, -10, 0, -20, -17, -10, 
            -17, 10
        }, {
            0, 40, 34, 20, 34, -20, 0, -40, -34, -20, 
            -34, 20
        }, {
            0, 60, 51, 30, 51, -30, 0, -60, -51, -30, 
            -51, 30
        }
    };
    /**
     * Current row of the demo script.
     */
    public int stepIndex;
    /**
     * Demo scripts, one per inputMode: rows of {first tick, last tick, index into midlet.codes or
     * -1 for no key}. A row whose first value is -1 ends the script.
     */
    public static int phaseTimings[][][] = {
        {
            {
                0, 9, -1
            }, {
                10, 20, 0
            }, {
                25, 37, 2
            }, {
                40, 50, 1
            }, {
                55, 63, 3
            }, {
                70, 90, -1
            }, {
                -1, -1, -1
            }
        }, {
            {
                0, 5, 0
            }, {
                6, 7, 1
            }, {
                8, 39, -1
            }, {
                40, 41, 0
            }, {
                42, 55, -1
            }, {
                -1, -1, -1
            }
        }, {
            {
                0, 9, -1
            }, {
                10, 15, 4
            }, {
                20, 30, 2
            }, {
                35, 45, 3
            }, {
                50, 60, -1
            }, {
                -1, -1, -1
            }
        }, {
            {
                0, 9, -1
            }, {
                10, 15, 4
            }, {
                16, 29, -1
            }, {
                20, 90, 4
            }, {
                -1, -1, -1
            }
        }
    };
    /**
     * Hazard colours, indexed by kind / 2 for kinds 0, 2 and 4.
     */
    int lineColors[] = {
        -655872, -16772626, -65298
    };
    /**
     * Polygon fill colours: kinds 5 and above use palette[kind - 5], and pad ring kinds alternate
     * between [11] for odd kinds and [0] for even ones.
     */
    int palette[];
    /**
     * Crossing point written by intersectEdge and read back by clipPolygon.
     */
    public int hitX;
    public int hitY;
    /**
     * Clip rectangle, one pixel outside the 96x65 screen on every side, so clipped edges fall just
     * off the visible area.
     */
    public int minX;
    public int maxX;
    public int minY;
    public int maxY;

    /**
     * Builds the lookup tables and fixed buffers; initSprites must still run before setState,
     * because setState and loadSprites index spriteDirty.
     */
    public PlayScene(SkyDiverMIDlet skydmidlet)
    {
        midlet = skydmidlet;
        screenWidth = 96;
        screenHeight = 65;
        sinTable = new int[360];
        cosTable = new int[360];
        // degrees converted to 16.16 fixed-point radians
        for(frame = 0; frame < 360; frame++)
        {
            // The frame field is only a loop counter here and is reset by setState later. With
            // frame = 90 the angle is 102870, which stays in fixedSin's first range and gives a
            // value close to 65536.
            int angle = (int)(((long)(frame << 16) * 0x477L) >> 16);
            sinTable[frame] = fixedSin(angle);
            cosTable[frame] = fixedCos(angle);
        }

        // Sized from the rows of levelConfigs, so setupLevel can copy a whole row with one
        // arraycopy.
        levelParams = new int[levelConfigs[0].length];
        polyX = new int[48];
        polyY = new int[48];
        clipX = new int[64];
        clipY = new int[64];
        minX = -1;
        maxX = screenWidth + 1;
        minY = -1;
        maxY = screenHeight + 1;
        palette = new int[12];
        pixelBuf = new short[1];
        palette[0] = -16777216;
        palette[1] = -7483404;
        palette[2] = -13386923;
        palette[3] = -16777216;
        palette[4] = -9934744;
        palette[5] = -1575;
        palette[6] = -14253800;
        palette[7] = -1;
        palette[8] = -7566196;
        palette[9] = -10855846;
        palette[10] = -13386923;
        palette[11] = -22784;
        // Compared with a pixel read in USHORT_4444_ARGB format, so it is kept as a short.
        skyColor = -1842;
        // Stays -1 until the first setState, so update and paint do nothing before then.
        state = -1;
    }

    /**
     * Makes the loaded sprite set match spriteDirty: flagged slots with a real id are loaded if
     * empty, and every other slot is set to null so its memory can be collected.
     */
    public void loadSprites()
    {
        for(int i = 0; i < spriteDirty.length; i++)
            if(spriteDirty[i] && spriteIds[i] != -1)
            {
                // Only empty slots load, so calling this again with an overlapping set keeps the
                // sprites already loaded; a slot that fails to load stays null.
                if(sprites[i] == null)
                    try
                    {
                        sprites[i] = midlet.loadSprite(spriteIds[i], spriteOrigins[i], null);
                        // Slots 13 and 14 skip clearMarkers, unlike the other slots.
                        if(i != 13 && i != 14)
                            midlet.clearMarkers(sprites[i]);
                    }
                    catch(Exception ignored) { }
            } else
            {
                sprites[i] = null;
            }

        // Runs after slots were nulled, so the released arrays can be reclaimed before new phases
        // allocate banners.
        midlet.collectGarbage();
    }

    /**
     * Allocates the per-slot arrays for every entry of spriteIds; this must run before the first
     * setState or loadSprites call.
     */
    public void initSprites()
    {
        spriteDirty = new boolean[spriteIds.length];
        sprites = new short[spriteIds.length][];
        spriteOrigins = new int[spriteIds.length][2];
    }

    /**
     * Restores a round written by saveState; each read must match the write order there, or every
     * later field is misread.
     */
    public void loadState()
    {
        // While true, setState for states 13 and 14 rebuilds the screens without changing lives,
        // score or level a second time.
        loading = true;
        tilt = (byte)midlet.readUnsignedByte();
        bank = (byte)midlet.readUnsignedByte();
        state = (byte)midlet.readUnsignedByte();
        bonusLevel = midlet.readUnsignedByte() == 1;
        active = midlet.readUnsignedByte() == 1;
        climbStep = midlet.readInt();
        countdown = midlet.readInt();
        drift = midlet.readInt();
        posX = midlet.readInt();
        posY = midlet.readInt();
        startX = midlet.readInt();
        startY = midlet.readInt();
        altitude = midlet.readInt();
        heading = midlet.readInt();
        steer = midlet.readInt();
        spin = midlet.readInt();
        descentRate = midlet.readInt();
        prevAltitude = midlet.readInt();
        level = midlet.readInt();
        frame = midlet.readInt();
        score = midlet.readInt();
        roundScore = midlet.readInt();
        bonusCount = midlet.readInt();
        lastBonusLevel = midlet.readInt();
        lives = midlet.readInt();
        resultKind = midlet.readInt();
        messageTimer = midlet.readInt();
        pose = midlet.readInt();
        thrust = midlet.readInt();
        hazards = midlet.readIntArray();
        results = midlet.readIntArray();
        levelParams = midlet.readIntArray();
        // Terrain data is saved only for normal rounds, matching the same condition in saveState.
        if(!bonusLevel)
        {
            // setupTerrain re-selects the layout and rolls new pad positions; the saved rings and
            // pad positions read next overwrite them.
            setupTerrain();
            terrainSubs = midlet.readShortArray3();
            // Read a second time because setupTerrain just used countdown as its pad index; this
            // restores the hazard counter.
            countdown = midlet.readInt();
            for(int i = 0; i < terrain.length; i++)
                if(terrain[i][0] == 0)
                {
                    terrain[i][1] = (short)midlet.readInt();
                    terrain[i][2] = (short)midlet.readInt();
                }

            hasMovers = midlet.readUnsignedByte() == 1;
            targetDist = midlet.readInt();
            targetX = midlet.readInt();
            targetY = midlet.readInt();
        }
        // Only state 15 sets it, so setState(15) does not replay its sound on resume.
        if(state == 15)
            introPending = true;
        else
            introPending = false;
        // Rebuilds labels, banners and sprites for the saved phase; the state field read above is
        // passed in and set again at the end of setState.
        setState(state);
        introPending = false;
        // setState loads no sprites for states 7 to 10, so the set that state 6 uses is flagged
        // here; state 6 gets the same set again.
        if(state >= 6 && state <= 10)
        {
            spriteDirty[2] = true;
            spriteDirty[3] = true;
            spriteDirty[5] = true;
            spriteDirty[6] = true;
            spriteDirty[7] = true;
            loadSprites();
        }
        loading = false;
    }

    /**
     * Writes the round in the exact order loadState reads it; countdown is written twice because
     * loadState needs it again after setupTerrain reuses the field.
     */
    public void saveState()
    {
        midlet.writeByte(tilt);
        midlet.writeByte(bank);
        midlet.writeByte(state);
        midlet.writeByte(bonusLevel ? 1 : 0);
        midlet.writeByte(active ? 1 : 0);
        midlet.writeInt(climbStep);
        midlet.writeInt(countdown);
        midlet.writeInt(drift);
        midlet.writeInt(posX);
        midlet.writeInt(posY);
        midlet.writeInt(startX);
        midlet.writeInt(startY);
        midlet.writeInt(altitude);
        midlet.writeInt(heading);
        midlet.writeInt(steer);
        midlet.writeInt(spin);
        midlet.writeInt(descentRate);
        midlet.writeInt(prevAltitude);
        midlet.writeInt(level);
        midlet.writeInt(frame);
        midlet.writeInt(score);
        midlet.writeInt(roundScore);
        midlet.writeInt(bonusCount);
        midlet.writeInt(lastBonusLevel);
        midlet.writeInt(lives);
        midlet.writeInt(resultKind);
        midlet.writeInt(messageTimer);
        midlet.writeInt(pose);
        midlet.writeInt(thrust);
        midlet.writeIntArray(hazards);
        midlet.writeIntArray(results);
        midlet.writeIntArray(levelParams);
        if(!bonusLevel)
        {
            midlet.writeShortArray3(terrainSubs);
            midlet.writeInt(countdown);
            // Only pad entries have runtime positions; polygon entries come unchanged from
            // terrainLayouts.
            for(int i = 0; i < terrain.length; i++)
                if(terrain[i][0] == 0)
                {
                    midlet.writeInt(terrain[i][1]);
                    midlet.writeInt(terrain[i][2]);
                }

            midlet.writeByte(hasMovers ? 1 : 0);
            midlet.writeInt(targetDist);
            midlet.writeInt(targetX);
            midlet.writeInt(targetY);
            return;
        }
    }

    /**
     * Resets the campaign; startRound must follow to set up the first level.
     */
    public void newGame()
    {
        level = 1;
        bonusLevel = false;
        lastBonusLevel = 0;
        lives = 3;
        score = 0;
        roundScore = 0;
    }

    /**
     * Prepares a round for the current level and enters state 0; with no lives left it goes to
     * state 16 instead.
     */
    public void startRound()
    {
        if(lives <= 0)
        {
            setState((byte)16);
            return;
        }
        inputMode = 0;
        // Four units (1024 in the 8-bit scale), the height the climb in state 2 starts from.
        altitude = 0x100000 / 1024;
        heading = 0;
        tilt = (byte)(SkyDiverMIDlet.randomInt(180) - 90);
        // Wind strength grows with level: 0 on level 1, abs(randomInt(2L) - L) on levels 2 to 6
        // (up to 4 on level 4), and randomInt(9) from level 7.
        if(level == 1)
            bank = 0;
        else
        if(level < 7)
            bank = (byte)abs(SkyDiverMIDlet.randomInt(level << 1) - level);
        else
            bank = (byte)SkyDiverMIDlet.randomInt(9);
        steer = 0;
        spin = 0;
        prevAltitude = 0;
        roundScore = 0;
        resultKind = 0;
        totalTicks = 0;
        // Must run before posX is set, because it supplies targetX and targetY.
        setupTerrain();
        // The climb view in states 1 and 2 is centred on the first pad; the jump itself starts
        // from startX, startY.
        posX = targetX << 8;
        posY = targetY << 8;
        // Random start offset of up to 8 * level units each way, e.g. level 2 gives randomInt(32)
        // - 16 units.
        startX = (SkyDiverMIDlet.randomInt(level << 4) - (level << 3)) << 8;
        startY = (SkyDiverMIDlet.randomInt(level << 4) - (level << 3)) << 8;
        // Can switch the round to a bonus round and override altitude and positions, so it runs
        // after the values above are set.
        setupLevel();
        // Uses levelParams and startX, startY, so it must follow setupLevel.
        setupHazards();
        safe = false;
        active = true;
        introPending = true;
        setState((byte)0);
    }

    /**
     * Selects the layout, gives every pad a random position, makes the first pad the target and
     * builds each pad's rotated rings.
     */
    public void setupTerrain()
    {
        int padCount = 0;
        terrain = terrainLayouts[(level - 1) % terrainLayouts.length];
        for(int j = 0; j < terrain.length; j++)
            if(terrain[j][0] == 0)
                padCount++;

        // One ring set per pad, in the order pads appear in terrain; drawTerrain walks them in
        // that same order.
        terrainSubs = new short[padCount][][];
        countdown = 0;
        // 0x7fffffff marks that no pad has been placed yet; it stays if the layout has no pad.
        targetY = 0x7fffffff;
        targetX = 0x7fffffff;
        for(int k = 0; k < terrain.length; k++)
            if(terrain[k][0] == 0)
            {
                // Position drawn from randomInt of the range width plus its low bound; level 1's
                // pad gets x from -44 and y from 10.
                terrain[k][1] = (short)(SkyDiverMIDlet.randomInt(terrain[k][6] - terrain[k][5]) + terrain[k][5]);
                terrain[k][2] = (short)(SkyDiverMIDlet.randomInt(terrain[k][8] - terrain[k][7]) + terrain[k][7]);
                if(targetX == 0x7fffffff)
                {
                    targetX = terrain[k][1];
                    targetY = terrain[k][2];
                }
                // Shifted right 6, so 1024 stands for 1.0, and the rotation below divides by it
                // with >> 10.
                int rotSin = sin(terrain[k][4]) >> 6;
                int rotCos = cos(terrain[k][4]) >> 6;
                terrainSubs[countdown] = new short[terrain[k][3]][];
                for(int ring = 0; ring < terrainSubs[countdown].length; ring++)
                {
                    // A pad with n rings uses the n smallest shapes: 4 rings take shapes 0 to 3, 1
                    // ring only shape 3.
                    int shapeIndex = 4 - terrain[k][3] + ring;
                    terrainSubs[countdown][ring] = new short[shapeData[shapeIndex].length];
                    terrainSubs[countdown][ring][0] = shapeData[shapeIndex][0];
                    // Number of x, y pairs after the kind value; 4 for every shapeData row.
                    for(int p = 0; p < (terrainSubs[countdown][ring].length - 1 >> 1); p++)
                    {
                        short px = shapeData[shapeIndex][(p << 1) + 1];
                        short py = shapeData[shapeIndex][(p << 1) + 2];
                        // Rotates each corner by the pad angle; with an angle of 45 a corner at
                        // (80, -80) moves onto an axis at about 113 units.
                        int rx = (px * rotCos + py * rotSin) >> 10;
                        int ry = (py * rotCos - px * rotSin) >> 10;
                        terrainSubs[countdown][ring][(p << 1) + 1] = (short)rx;
                        terrainSubs[countdown][ring][(p << 1) + 2] = (short)ry;
                    }

                }

                countdown++;
            }

        // A layout with any kind 7 polygon switches the play background colour in paint.
        hasMovers = false;
        for(int i = 0; i < terrain.length; i++)
            if(terrain[i][0] == 7)
            {
                hasMovers = true;
                break;
            }

    }

    /**
     * Loads the level's parameters, decides whether this round is a bonus round and clears
     * results.
     */
    public void setupLevel()
    {
        System.arraycopy(levelConfigs[(level - 1) % levelConfigs.length], 0, levelParams, 0, levelParams.length);
        // Level 3 first plays a bonus round; the next startRound sees bonusLevel true and plays
        // normal level 3, and lastBonusLevel == 3 stops the bonus coming back if level 3 is
        // retried.
        if(level % 3 == 0 && !bonusLevel && lastBonusLevel != level)
        {
            bonusLevel = true;
            lastBonusLevel = level;
        } else
        {
            bonusLevel = false;
        }
        if(bonusLevel)
        {
            bonusCount = 0;
            // A bonus round starts from 4500 units with 20 rings, at the origin; levelParams[1]
            // starts at 0 and grows as hazards are passed.
            levelParams[5] = 4500;
            levelParams[4] = 20;
            levelParams[1] = 0;
            altitude = levelParams[5] << 8;
            startX = 0;
            startY = 0;
            posX = 0;
            posY = 0;
        }
        // Fresh results for every round, so landing scoring starts from zero.
        results = new int[3];
    }

    /**
     * Sets the hazard count, spacing and base points and places the first two hazards near the
     * start point.
     */
    void setupHazards()
    {
        if(bonusLevel)
        {
            countdown = 20;
            climbStep = 200;
            drift = 50;
        } else
        {
            // Level 1 worked through: countdown 3, climbStep (3030 - 1000) / 3 = 676, countdown
            // becomes 1 and drift 300 / 3 = 100. The hazards sit at 2354 and 1678 units, one more
            // is generated at 1002, and then none.
            countdown = levelParams[4];
            climbStep = (levelParams[5] - 1000) / countdown;
            countdown -= 2;
            // Splits the hazard maximum evenly, so hitting every hazard dead centre earns about
            // levelParams[1].
            drift = levelParams[1] / levelParams[4];
        }
        hazards = new int[8];
        // Placed randomly around the start point within a window that grows with level:
        // randomInt(48) - 16 units on level 1.
        hazards[4] = (startX >> 8) + SkyDiverMIDlet.randomInt(level + 2 << 4) - (level + 1 << 3);
        hazards[5] = (startY >> 8) + SkyDiverMIDlet.randomInt(level + 2 << 4) - (level + 1 << 3);
        hazards[6] = levelParams[5] - climbStep;
        int kind = pickHazardKind();
        // Packs the span into the upper bits and the kind into the low bits; kind 0 with span 120
        // gives 30720.
        hazards[7] = (hazardSpan(kind) << 8) + kind;
        hazards[0] = (startX >> 8) + SkyDiverMIDlet.randomInt(level + 2 << 4) - (level + 1 << 3);
        hazards[1] = (startY >> 8) + SkyDiverMIDlet.randomInt(level + 2 << 4) - (level + 1 << 3);
        hazards[2] = hazards[6] - climbStep;
        int nextKind = pickHazardKind();
        hazards[3] = (hazardSpan(nextKind) << 8) + nextKind;
    }

    /**
     * Picks a hazard kind, with harder kinds more likely at higher levels: 4 when the first draw
     * beats 255 - 8 * level, else 2 when a second draw beats 255 - 16 * level, else 0.
     */
    int pickHazardKind()
    {
        if(SkyDiverMIDlet.randomInt(255) > 255 - level * 8)
            return 4;
        if(SkyDiverMIDlet.randomInt(255) > 255 - level * 16)
            return 2;
        return 0;
    }

    /**
     * Picks the hazard span: kind 0 gets 120 and kind 2 gets 80, or half that in the alternate
     * case, while kind 4 gets 40, or 80 in the alternate case. The alternate case gets likelier
     * with level.
     */
    int hazardSpan(int kind)
    {
        boolean alternate = SkyDiverMIDlet.randomInt(255) > 255 - level * 2;
        if(kind == 0)
            return alternate ? 80 : 120;
        if(kind == 2)
            return alternate ? 40 : 80;
        else
            return alternate ? 80 : 40;
    }

    /**
     * Returns input to the player; update stops feeding scripted keys.
     */
    public void stopDemo()
    {
        inputMode = 0;
    }

    /**
     * Starts demo script mode - 1 in state 5 at 2000 units, with two fixed hazards and level 1
     * terrain; mode 3 starts at 800 units and 600 units south.
     */
    public void startDemo(int mode)
    {
        inputMode = (byte)mode;
        stepIndex = 0;
        stateTicks = 0;
        posX = 0;
        posY = 0;
        altitude = 512000;
        if(mode == 3)
        {
            altitude = 204800;
            posY -= 153600;
        }
        heading = 0;
        tilt = 0;
        bank = 0;
        steer = 0;
        spin = 0;
        prevAltitude = 0;
        roundScore = 0;
        level = 1;
        setupTerrain();
        hazards = new int[8];
        // Next hazard at 1600 units with span 40 (10240 = 40 << 8), current one at 1800 units with
        // span 120; with countdown 0 no more follow.
        hazards[2] = 1600;
        hazards[3] = 10240;
        hazards[6] = 1800;
        hazards[7] = 30720;
        countdown = 0;
        results = new int[3];
        active = true;
        setState((byte)5);
    }

    public void activate()
    {
        active = true;
    }

    /**
     * Synchronized with paint, so a frame is never drawn from a half-built phase; state is -1
     * until the switch finishes.
     */
    public synchronized void setState(byte newState)
    {
        state = -1;
        frame = 0;
        thrust = 0;
        messageTimer = 0;
        // Fresh labels for every phase; cases that need five lines replace this array.
        labels = new String[2];
        // Every phase starts from an empty sprite set, so a case's loadSprites call releases
        // whatever it does not flag.
        for(int i = 0; i < spriteDirty.length; i++)
            spriteDirty[i] = false;

        switch(newState)
        {
        case 1:
            banner = null;
            spriteDirty[15] = true;
            loadSprites();
            pose = 15;
            midlet.consumeAnyKey();
            break;

        case 2:
            spriteDirty[3] = true;
            spriteDirty[4] = true;
            spriteDirty[6] = true;
            spriteDirty[7] = true;
            loadSprites();
            midlet.consumeAnyKey();
            break;

        case 4:
            labels[0] = midlet.menuLabels[4];
            // Descent stops here; state 4 is the exit animation before free fall.
            descentRate = 0;
            pose = 3;
            break;

        case 5:
            spriteDirty[0] = true;
            spriteDirty[1] = true;
            spriteDirty[2] = true;
            spriteDirty[3] = true;
            spriteDirty[5] = true;
            spriteDirty[6] = true;
            spriteDirty[7] = true;
            loadSprites();
            // Free fall drops 1200 units per 256 per tick plus the steer term.
            descentRate = 1200;
            pose = 0;
            break;

        case 6:
            spriteDirty[2] = true;
            spriteDirty[3] = true;
            spriteDirty[5] = true;
            spriteDirty[6] = true;
            spriteDirty[7] = true;
            loadSprites();
            steer = 12;
            pose = 3;
            // Entering state 6 sets a fixed forward lean (steer 12) that lasts until landing and
            // gives forward speed under canopy.
            midlet.playSound(2);
            break;

        case 7:
            // Turns start slow under canopy; update raises the step every fifth turning tick.
            speedLevel = 4;
            pose = 2;
            break;

        case 8:
            descentRate = 300;
            pose = 2;
            // Frame offset at the start of the second row of sprite slot 2: a full row length
            // times one frame height.
            thrust = spriteOrigins[2][0] * spriteSizes[2][1];
            break;

        case 9:
            descentRate = 1200;
            messageTimer = 20;
            labels[0] = midlet.menuLabels[5];
            // Second row, third frame of slot 2 (two frame widths in).
            thrust = spriteOrigins[2][0] * spriteSizes[2][1] + (spriteSizes[2][0] << 1);
            break;

        case 10:
            descentRate = 800;
            thrust = spriteOrigins[2][0] * spriteSizes[2][1] + (spriteSizes[2][0] << 1);
            break;

        case 11:
        {
            spriteDirty[6] = true;
            spriteDirty[7] = true;
            // Pose 0 or 1 means the diver fell face-first from state 5 into the ground; any canopy
            // pose lands with pose 5 instead.
            if(pose == 0 || pose == 1)
            {
                spriteDirty[0] = true;
                pose = 0;
                // Snaps the body to upright or reversed, so the landing frame is one of the two
                // ends of the rotation set.
                if(steer <= 90 && steer >= -90)
                    steer = 0;
                else
                    steer = 180;
                int frameBase = 0;
                if(steer >= 0)
                    frameBase = spriteOrigins[0][1] >> 1;
                frameBase *= spriteOrigins[0][0];
                int absSteer = steer >= 0 ? steer : -steer;
                // Steer below 0 uses the first half of the sheet rows and the rest the second
                // half; the column is |steer| * 256 / 6579, so 90 picks column 3 and 180 column 7.
                thrust = frameBase + spriteSizes[0][0] * ((absSteer << 8) / 6579);
                safe = true;
            } else
            {
                spriteDirty[5] = true;
                pose = 5;
                thrust = 0;
                safe = false;
                midlet.playSound(0);
            }
            loadSprites();
            prevAltitude = 0;
            // time bonus scales with how quickly the jump was finished
            int fastTicks = (levelParams[5] << 8) / 2220;
            // Level 1: fastTicks is 775680 / 2220 = 349 and the slow mark 775680 / 800 = 969, so
            // tickRange is 620. 349 ticks earn the full 300, and 659 ticks give timeFactor 128 and
            // 150 points.
            int tickRange = (levelParams[5] << 8) / 800 - fastTicks;
            int timeFactor = 256 - (totalTicks - fastTicks << 8) / tickRange;
            results[2] = ((levelParams[2] << 8) * timeFactor) >> 16;
            // Drops the remainder and another 10 when the value is not a multiple of 10: 157
            // becomes 140, while 150 stays.
            if(results[2] % 10 != 0)
                results[2] -= results[2] % 10 + 10;
            if(results[2] < 0)
                results[2] = 0;
            if(results[2] > levelParams[2])
                results[2] = levelParams[2];
            // Hazard points get the same rounding and clamping, then are capped at levelParams[1].
            if(results[1] % 10 != 0)
                results[1] -= results[1] % 10 + 10;
            if(results[1] < 0)
                results[1] = 0;
            if(results[1] > levelParams[1])
                results[1] = levelParams[1];
            boolean perfect = false;
            int padCount = 0;
            for(int n = 0; n < terrain.length; n++)
            {
                if(terrain[n][0] != 0)
                    continue;
                int padX = terrain[n][1];
                int padY = terrain[n][2];
                // Distance from the diver to each pad in turn; a later qualifying pad overwrites
                // results[0] from an earlier one.
                targetDist = isqrt((padX - (posX >> 8)) * (padX - (posX >> 8)) + (padY - (posY >> 8)) * (padY - (posY >> 8)));
                // Accuracy tiers need enough rings: within 20 units pays the full levelParams[0],
                // within 40 pays 13/16, within 70 pays 10/16 and within 120 pays half. Level 1
                // gives 400, 325, 250 or 200 before rounding.
                if(targetDist <= 20 && terrain[n][3] >= 1)
                {
                    results[0] = levelParams[0];
                    // A one-ring pad hit within 20 units counts as perfect.
                    if(terrain[n][3] == 1)
                        perfect = true;
                } else
                if(targetDist <= 40 && terrain[n][3] >= 2)
                    results[0] = (levelParams[0] << 4) * 13 >> 8;
                else
                if(targetDist <= 70 && terrain[n][3] >= 3)
                    results[0] = (levelParams[0] << 4) * 10 >> 8;
                else
                if(targetDist <= 120 && terrain[n][3] >= 4)
                    results[0] = levelParams[0] >> 1;
                padCount++;
            }

            // No pad paid, so distance to the first pad can still pay something unless the ground
            // under the diver matched skyColor.
            if(results[0] == 0)
            {
                targetDist = isqrt((targetX - (posX >> 8)) * (targetX - (posX >> 8)) + (targetY - (posY >> 8)) * (targetY - (posY >> 8)));
                if(targetDist < 300 && !nearTarget)
                {
                    int maxDist = 300 - level * 10;
                    if(maxDist < 120)
                        maxDist = 120;
                    int minDist = 40;
                    // Level 1: maxDist 290, and at 165 units closeness is 256 - 32000 / 250 = 128,
                    // giving (51200 * 128 >> 16) + 10 = 110 points.
                    int closeness = 256 - (targetDist - minDist << 8) / (maxDist - minDist);
                    results[0] = ((levelParams[0] << 7) * closeness >> 16) + 10;
                } else
                if(nearTarget)
                    midlet.playSound(8);
            }
            // Landing too fast voids every part of the score; above 660 the accuracy part is
            // halved and above 600 it is scaled by 13/16. State 7 settles at exactly 600, which is
            // not penalised.
            if(descentRate > 1000)
            {
                results[0] = 0;
                safe = true;
                results[1] = 0;
                results[2] = 0;
            } else
            if(descentRate > 660)
                results[0] = results[0] >> 1;
            else
            if(descentRate > 600)
                results[0] = (results[0] << 4) * 13 >> 8;
            if(results[0] % 10 != 0)
                results[0] -= results[0] % 10 + 10;
            if(results[0] < 0)
                results[0] = 0;
            if(results[0] > levelParams[0])
                results[0] = levelParams[0];
            // A perfect landing replaces all three parts with their maxima, after every penalty
            // and rounding above.
            if(perfect)
            {
                results[0] = levelParams[0];
                results[1] = levelParams[1];
                results[2] = levelParams[2];
            }
            // Total used by state 12 to decide on the special picture, and by state 13 to compare
            // against levelParams[3].
            roundScore = results[0] + results[1] + results[2];
            break;
        }

        case 12:
            spriteDirty[5] = true;
            spriteDirty[6] = true;
            spriteDirty[7] = true;
            // The safe flag shows picture 13; otherwise a score above 900 with full accuracy shows
            // picture 14, and anything else skips straight to the tally in state 14.
            if(safe)
            {
                pose = 13;
                spriteDirty[13] = true;
            } else
            if(roundScore > 900 && results[0] == levelParams[0])
            {
                pose = 14;
                spriteDirty[14] = true;
            } else
            {
                // The return matters: falling through would make the final assignment replace
                // state 14 with 12.
                setState((byte)14);
                return;
            }
            loadSprites();
            midlet.consumeAnyKey();
            break;

        case 14:
        {
            banner = null;
            spriteDirty[10] = true;
            spriteDirty[12] = true;
            spriteDirty[11] = true;
            spriteDirty[6] = true;
            loadSprites();
            // Five lines: title, three parts and total for normal rounds; in bonus rounds only the
            // hit count and points are filled.
            labels = new String[5];
            labels[0] = midlet.menuLabels[bonusLevel ? 11 : 12];
            if(!bonusLevel)
            {
                // Each part is shown as "earned/maximum", e.g. "310/400".
                for(int j = 0; j < 3; j++)
                    labels[j + 1] = (new StringBuffer()).append(String.valueOf(results[0 + j])).append('/').append(String.valueOf(levelParams[0 + j])).toString();

                roundScore = results[0] + results[1] + results[2];
                labels[4] = String.valueOf(roundScore);
            } else
            {
                labels[1] = null;
                labels[2] = (new StringBuffer()).append(String.valueOf(bonusCount)).append('/').append(String.valueOf(levelParams[4])).toString();
                labels[3] = null;
                // All 20 rings hit earns a life when fewer than 3 remain; resultKind 3 then
                // selects the extra-life message in state 13.
                if(bonusCount == 20)
                {
                    resultKind = 1;
                    if(lives < 3)
                    {
                        // Lives already went up before the save, so a resumed round does not add
                        // another.
                        if(!loading)
                            lives++;
                        resultKind = 3;
                    }
                } else
                {
                    resultKind = 1;
                }
                labels[4] = (new StringBuffer()).append(String.valueOf(results[1])).append('/').append(String.valueOf(levelParams[1])).toString();
            }
            // Height is the title line plus three 12-pixel rows, a 4-pixel rule and the total
            // line.
            banner = Image.createImage(96, midlet.fontHeights[1] + 1 + 12 * 3 + 4 + midlet.fontHeights[0]);
            int width = banner.getWidth();
            int height = banner.getHeight();
            Graphics g = banner.getGraphics();
            DirectGraphics directgraphics = DirectUtils.getDirectGraphics(g);
            g.setColor(-13386923);
            g.fillRect(0, 0, width, height);
            g.setColor(0xff000000);
            int lineY = 0;
            g.setFont(midlet.fonts[1]);
            g.drawString(labels[0], width >> 1, lineY, Graphics.TOP|Graphics.HCENTER);
            lineY += midlet.fontHeights[1] + 1;
            g.setFont(midlet.fonts[0]);
            // Centres the smaller font vertically in each 12-pixel icon row.
            int textShift = (12 - midlet.fontHeights[0]) >> 1;
            if(labels[1] != null)
            {
                // Each row draws its own slice of icon sheet 11 at x 12: columns 0, 11 and 20 with
                // widths 11, 9 and 7.
                midlet.drawSprite(directgraphics, sprites[11], true, 0, spriteOrigins[11][0], 12, lineY, 11, 11, 0);
                g.drawString(labels[1], width >> 1, lineY + textShift, Graphics.TOP|Graphics.HCENTER);
            }
            lineY += 12;
            if(labels[2] != null)
            {
                midlet.drawSprite(directgraphics, sprites[11], true, 11, spriteOrigins[11][0], 12, lineY, 9, 11, 0);
                g.drawString(labels[2], width >> 1, lineY + textShift, Graphics.TOP|Graphics.HCENTER);
            }
            lineY += 12;
            if(labels[3] != null)
            {
                midlet.drawSprite(directgraphics, sprites[11], true, 20, spriteOrigins[11][0], 12, lineY, 7, 11, 0);
                g.drawString(labels[3], width >> 1, lineY + textShift, Graphics.TOP|Graphics.HCENTER);
            }
            lineY += 12;
            g.setColor(0xff000000);
            g.drawLine(6, lineY, 90, lineY);
            g.setColor(0xffffffff);
            g.drawLine(6, lineY + 1, 90, lineY + 1);
            g.setColor(0xff000000);
            g.drawLine(6, lineY + 2, 90, lineY + 2);
            lineY += 4;
            g.drawString(labels[4], width >> 1, lineY, Graphics.TOP|Graphics.HCENTER);
            // A banner taller than 65 pixels scrolls: it starts at 10 and bannerVel is -1. One
            // that fits is centred and marked by bannerVel -99, e.g. a 49-pixel banner sits at y
            // 8.
            if(65 - height < 0)
            {
                bannerY = 10;
                bannerVel = -1;
            } else
            {
                bannerY = (65 - height) >> 1;
                bannerVel = -99;
            }
            midlet.consumeAnyKey();
            break;
        }

        case 13:
            spriteDirty[12] = true;
            spriteDirty[8] = true;
            loadSprites();
            labels = new String[2];
            // Bonus hazard points are added to the total score, and resultKind 3 from state 14
            // shows the extra-life line.
            if(bonusLevel)
            {
                if(!loading)
                    score += results[1];
                if(resultKind == 3)
                    labels[0] = midlet.menuLabels[6];
                else
                    labels[0] = null;
            } else
            {
                if(!loading)
                    score += roundScore;
                labels[0] = midlet.menuLabels[7];
                resultKind = 2;
                // A score below levelParams[3] costs a life, and below half of it the worse
                // message menuLabels[8] is shown. Level 1 needs 400, so anything under 200 gets
                // menuLabels[8].
                if(roundScore < levelParams[3])
                {
                    // Level 1 needs 400: 300 loses a life with menuLabels[9], while 150 falls
                    // under half and shows menuLabels[8].
                    if(roundScore < levelParams[3] >> 1)
                    {
                        labels[0] = midlet.menuLabels[8];
                        resultKind = 0;
                    } else
                    {
                        labels[0] = midlet.menuLabels[9];
                        resultKind = 1;
                    }
                    if(!loading)
                        lives--;
                    // The last life lost replaces the message; startRound from state 13 then moves
                    // to state 16.
                    if(lives <= 0)
                    {
                        labels[0] = midlet.menuLabels[10];
                        resultKind = 0;
                        midlet.playSound(5);
                    }
                } else
                if(!loading)
                    level++;
            }
            // Total score as the second line, drawn under the message in paint state 13.
            labels[1] = String.valueOf(score);
            midlet.consumeAnyKey();
            break;

        default:
            break;

        case 15:
            spriteDirty[16] = true;
            spriteDirty[17] = true;
            spriteDirty[18] = true;
            spriteDirty[6] = true;
            spriteDirty[7] = true;
            loadSprites();
            // Only the first band starts moving; update starts each further band once the one
            // before it has travelled screenHeight / 10 pixels.
            ripples = new int[5];
            for(int r = 0; r < ripples.length; r++)
                if(r == 0)
                    ripples[r] = 1;
                else
                    ripples[r] = -1;

            pose = 16;
            thrust = 0;
            // A resumed bonus round arrives here with introPending set and stays silent.
            if(!introPending)
                midlet.playSound(1);
            break;

        case 16:
            // Stops update and paint for this scene before handing the screen to the midlet.
            active = false;
            midlet.setScreen((byte)10);
            break;

        case 0:
        {
            spriteDirty[12] = true;
            spriteDirty[9] = true;
            spriteDirty[6] = true;
            loadSprites();
            labels = new String[5];
            labels[0] = midlet.menuLabels[bonusLevel ? 0 : 1];
            labels[1] = midlet.menuLabels[2];
            labels[2] = String.valueOf(levelParams[3]);
            labels[3] = midlet.menuLabels[3];
            labels[4] = String.valueOf(lives);
            // Copy of the digit sprite with every pixel that is not -1 replaced by one fixed
            // colour value, leaving -1 pixels unchanged, so digits draw in that colour on the
            // banner.
            short digitSprite[] = new short[sprites[6].length];
            for(int p = 0; p < digitSprite.length; p++)
                digitSprite[p] = sprites[6][p] != -1 ? (short)0xfff : sprites[6][p];

            // A bonus banner holds only the title and level number; a normal one also shows the
            // target score and lives.
            int bannerHeight;
            if(bonusLevel)
                bannerHeight = 8 + midlet.fontHeights[1] * 2;
            else
                bannerHeight = midlet.fontHeights[1] + 1 + (midlet.fontHeights[0] + 1) * 2 + 21;
            banner = Image.createImage(96, bannerHeight);
            int width = banner.getWidth();
            int height = banner.getHeight();
            Graphics g = banner.getGraphics();
            DirectGraphics directgraphics = DirectUtils.getDirectGraphics(g);
            g.setColor(-14518273);
            g.fillRect(0, 0, width, height);
            g.setColor(0xff000000);
            int lineY = 0;
            if(bonusLevel)
                lineY += 4;
            g.setFont(midlet.fonts[1]);
            g.drawString(labels[0], width >> 1, lineY, Graphics.TOP|Graphics.HCENTER);
            lineY += midlet.fontHeights[1] + 1 + (bonusLevel ? 3 : 0);
            // Only the last two digits of the level are drawn.
            midlet.drawNumber(directgraphics, level % 100, level % 100, width >> 1, lineY, digitSprite, null, 2);
            lineY += 7;
            if(!bonusLevel)
            {
                g.setFont(midlet.fonts[0]);
                g.drawString(labels[1], width >> 1, lineY, Graphics.TOP|Graphics.HCENTER);
                lineY += midlet.fontHeights[0] + 1;
                midlet.drawNumber(directgraphics, levelParams[3], levelParams[3], width >> 1, lineY, digitSprite, null, 4);
                lineY += 7;
                g.drawString(labels[3], width >> 1, lineY, Graphics.TOP|Graphics.HCENTER);
                lineY += midlet.fontHeights[0] + 1;
                midlet.drawNumber(directgraphics, lives, lives, width >> 1, lineY, digitSprite, null, 4);
            }
            if(65 - height < 0)
            {
                bannerY = 10;
                bannerVel = -1;
            } else
            {
                bannerY = (65 - height) >> 1;
                bannerVel = -99;
            }
            break;
        }
        }
        // Set last, so update and paint see the new phase only once every field above is ready.
        state = newState;
    }

    /**
     * Advances one tick. Demo input is written into keyFlags before the regular key handling, so
     * scripted presses act like real ones.
     */
    public void update()
    {
        // Nothing runs while inactive or before a phase is set.
        if(!active)
            return;
        if(state == -1)
            return;
        // The pause key hands over to screen 12, except in a demo or during the exit animation of
        // state 4.
        if(midlet.keyFlags[12] && inputMode == 0 && state != 4)
        {
            active = false;
            midlet.setScreen((byte)12);
            return;
        }
        frame++;
        if(inputMode != 0)
        {
            // demo playback: press the scripted key during each time window
            lastKey = -1;
            stateTicks++;
            // Script rows are read from phaseTimings with inputMode - 1 as the script index.
            int mode = inputMode - 1;
            int start = phaseTimings[mode][stepIndex][0];
            int end = phaseTimings[mode][stepIndex][1];
            int key = phaseTimings[mode][stepIndex][2];
            // Any key after the first 10 ticks ends the demo and shows help; earlier presses are
            // ignored.
            if(midlet.consumeAnyKey() && stateTicks > 10)
            {
                state = -1;
                stateTicks = 0;
                midlet.showHelp();
                return;
            }
            // Holds the scripted key down on every tick of the row's window; -1 rows only pass
            // time.
            if(stateTicks >= start && stateTicks <= end && key != -1)
                midlet.keyFlags[midlet.codes[key]] = true;
            // Moves to the next row once the window is over, at most one row per tick.
            if(stateTicks > end)
                stepIndex++;
            // Reaching the -1 terminator row ends the demo.
            if(phaseTimings[mode][stepIndex][0] == -1)
            {
                state = -1;
                stateTicks = 0;
                midlet.showHelp();
                return;
            }
        }
        // Turning works in every phase except the bonus round and the two landing phases.
        if(state != 15 && state != 11 && state != 12)
        {
            if(midlet.keyFlags[midlet.codes[2]])
            {
                // Each turning tick adds 10 degrees, or speedLevel degrees in state 7; the modulo
                // keeps heading below 360 << 8.
                heading = (heading + ((state == 7 ? speedLevel : 10) << 8)) % 92160;
                if(frame % 5 == 0 && speedLevel < 10)
                    speedLevel++;
                if(inputMode != 0)
                    lastKey = midlet.codes[2];
            } else
            if(midlet.keyFlags[midlet.codes[3]])
            {
                heading = (heading + ((360 - (state == 7 ? speedLevel : 10)) << 8)) % 92160;
                if(frame % 5 == 0 && speedLevel < 10)
                    speedLevel++;
                if(inputMode != 0)
                    lastKey = midlet.codes[3];
            } else
            if((altitude >> 8) > 180)
                speedLevel = 4;
            else
                speedLevel = 10;
        }
        if(messageTimer > 0)
        {
            messageTimer--;
            if(messageTimer == 0)
            {
                labels[0] = null;
                labels[1] = null;
            }
        }
        // Phases in the switch that do not fall clear this flag, which skips descent, movement and
        // hazard checks below.
        boolean falling = true;
        switch(state)
        {
        case 15:
            falling = false;
            // Hazard handling counts countdown down to 0 after the last ring has been passed, and
            // then the tally starts.
            if(countdown <= 0)
            {
                setState((byte)14);
                return;
            }
            for(int r = 0; r < ripples.length; r++)
            {
                if(ripples[r] >= 0)
                    ripples[r] += (ripples[r] >> 4) + 1;
                if(ripples[r] > (screenHeight >> 1))
                    ripples[r] = 1;
                // Band 0 starts at 1 and only grows or resets to 1, so this test never runs with r
                // = 0 and r - 1 stays in range.
                if(ripples[r] == -1 && ripples[r - 1] >= screenHeight / 10)
                    ripples[r] = 1;
            }

            // Falls 3 units per tick, plus 3 for each full three levels: 6 units on level 3 and 9
            // on level 6.
            altitude -= (3 * (level / 3) + 3) << 8;
            // Each held arrow moves the diver 16 units per tick (4096 >> 8) and sets a lean of ±2
            // degrees.
            if(midlet.keyFlags[midlet.codes[2]])
            {
                posX -= 4096;
                steer = -2;
            }
            if(midlet.keyFlags[midlet.codes[3]])
            {
                posX += 4096;
                steer = 2;
            }
            if(midlet.keyFlags[midlet.codes[0]])
            {
                posY += 4096;
                spin = -2;
            }
            if(midlet.keyFlags[midlet.codes[1]])
            {
                posY -= 4096;
                spin = 2;
            }
            // Alternates between the first two frames every tick.
            thrust = spriteSizes[pose][0] * (frame % 2);
            break;

        case 11:
            falling = false;
            totalTicks++;
            // Without the safe flag, frames 0 to 8 step through the first three frames of sprite 5
            // and frames 9 to 17 through its second row; the phase ends after frame 20.
            if(frame < 9)
            {
                if(!safe)
                    thrust = spriteSizes[5][0] * (frame / 3 % 3);
            } else
            if(frame < 18)
            {
                if(!safe)
                    thrust = spriteOrigins[5][0] * spriteSizes[5][1] + spriteSizes[5][0] * ((frame / 3 - 3) % 3);
            } else
            if(frame > 20)
                setState((byte)12);
            break;

        case 13:
            falling = false;
            // Any key, or 60 ticks, starts the next round; startRound switches to game over when
            // no lives remain.
            if(midlet.consumeAnyKey() || frame > 60)
                startRound();
            break;

        case 14:
        {
            falling = false;
            int waitTicks = 100;
            // A 90-pixel banner has minTop -25: bannerY moves from 10 down to -35 and back, and
            // paint clamps the draw position to -25..0, so the text rests at each end. waitTicks
            // becomes (25 + 20) * 4 = 180.
            if(bannerVel != -99)
            {
                bannerY += bannerVel;
                if(bannerY > 10)
                {
                    bannerVel = -1;
                    bannerY = 10;
                }
                int minTop = 65 - banner.getHeight();
                if(bannerY < minTop - 10)
                {
                    bannerVel = 1;
                    bannerY = minTop - 10;
                }
                waitTicks = (-minTop + 20) * 4;
            }
            if(midlet.consumeAnyKey() || frame > waitTicks)
                setState((byte)13);
            break;
        }

        case 4:
            falling = false;
            // Sprite slots join the flagged set in three steps at frames 10, 20 and 30;
            // loadSprites keeps the slots already loaded.
            if(frame < 10)
            {
                spriteDirty[3] = true;
                spriteDirty[4] = true;
                spriteDirty[6] = true;
                spriteDirty[7] = true;
                spriteDirty[0] = true;
                loadSprites();
            } else
            if(frame < 20)
            {
                spriteDirty[3] = true;
                spriteDirty[4] = true;
                spriteDirty[6] = true;
                spriteDirty[7] = true;
                spriteDirty[0] = true;
                spriteDirty[1] = true;
                spriteDirty[2] = true;
                loadSprites();
            } else
            if(frame < 30)
            {
                spriteDirty[3] = true;
                spriteDirty[4] = true;
                spriteDirty[6] = true;
                spriteDirty[7] = true;
                spriteDirty[0] = true;
                spriteDirty[1] = true;
                spriteDirty[2] = true;
                spriteDirty[5] = true;
                loadSprites();
            }
            // After frame 39 the diver shows the free-fall pose and the sound plays once.
            if(frame > 39)
            {
                if(introPending)
                {
                    midlet.playSound(1);
                    introPending = false;
                }
                pose = 0;
            }
            if(frame > 50)
                setState((byte)5);
            break;

        case 12:
            falling = false;
            if(midlet.consumeAnyKey() || frame > 60)
                setState((byte)14);
            break;

        case 6:
            totalTicks++;
            // Descent starts at 1200 and loses 20 per tick here; after three ticks it is 1140 when
            // state 7 begins.
            if(descentRate > 800)
                descentRate -= 20;
            // Three frames of the opening animation, then the canopy phase.
            if(frame < 3)
                thrust = frame * spriteSizes[3][0];
            else
                setState((byte)7);
            break;

        case 5:
        {
            totalTicks++;
            // Each held key rotates the body by 22 degrees per tick.
            if(midlet.keyFlags[midlet.codes[0]])
            {
                steer += 22;
                if(inputMode != 0)
                    lastKey = midlet.codes[0];
            }
            if(midlet.keyFlags[midlet.codes[1]])
            {
                steer -= 22;
                if(inputMode != 0)
                    lastKey = midlet.codes[1];
            }
            while(steer > 180) 
                steer -= 360;
            while(steer < -180) 
                steer += 360;
            // Picks the frame for steer as in setState case 11: -44 takes column 1 of the first
            // half of the rows.
            int frameBase = 0;
            if(steer >= 0)
                frameBase = spriteOrigins[0][1] >> 1;
            frameBase *= spriteOrigins[0][0];
            int absSteer = steer >= 0 ? steer : -steer;
            thrust = frameBase + spriteSizes[0][0] * ((absSteer << 8) / 6579);
            // Below 800 units a warning line blinks: on for 5 ticks and off for 5, with sound 3
            // each time it returns.
            if((altitude >> 8) < 800)
            {
                if(labels[0] != null && frame % 5 == 0)
                    labels[0] = null;
                if(labels[0] == null && frame % 10 == 0)
                {
                    labels[0] = midlet.menuLabels[13];
                    midlet.playSound(3);
                }
            }
            // The canopy opens only below 1200 units.
            if(midlet.keyFlags[midlet.codes[4]] && (altitude >> 8) < 1200)
            {
                if(inputMode != 0)
                    lastKey = midlet.codes[4];
                setState((byte)6);
            }
            break;
        }

        case 7:
            totalTicks++;
            // Descent moves 20 per tick toward 600, so 1140 takes 27 ticks to settle.
            if(descentRate > 600)
                descentRate -= 20;
            if(descentRate < 600)
                descentRate += 20;
            // Either key starts state 8; a turn key alone sets the sideways push to ±90 degrees
            // and shows a turn frame.
            if(midlet.keyFlags[midlet.codes[4]] || midlet.keyFlags[midlet.codes[1]])
            {
                setState((byte)8);
                if(inputMode != 0)
                    lastKey = midlet.codes[4];
            } else
            if(midlet.keyFlags[midlet.codes[2]])
            {
                thrust = spriteSizes[2][0] * 2;
                spin = -90;
                if(inputMode != 0)
                    lastKey = midlet.codes[2];
            } else
            if(midlet.keyFlags[midlet.codes[3]])
            {
                thrust = spriteSizes[2][0];
                spin = 90;
                if(inputMode != 0)
                    lastKey = midlet.codes[3];
            } else
            {
                thrust = 0;
                spin = 0;
            }
            break;

        case 8:
            totalTicks++;
            // Steps through frames 0 to 3 of the second row, one every 9 ticks, and moves to state
            // 9 at tick 30.
            if(frame < 30)
                thrust = spriteOrigins[2][0] * spriteSizes[2][1] + ((frame / 9) * spriteSizes[2][0]);
            else
                setState((byte)9);
            // Releasing the key returns to state 7, even on the tick state 9 was just entered.
            if(!midlet.keyFlags[midlet.codes[4]] && !midlet.keyFlags[midlet.codes[1]])
                setState((byte)7);
            else
            if(inputMode != 0)
                lastKey = midlet.codes[4];
            break;

        case 9:
            totalTicks++;
            // Alternates frames 3 and 2 of the second row while the key is held.
            thrust = spriteOrigins[2][0] * spriteSizes[2][1] + (spriteSizes[2][0] * ((frame & 1) != 1 ? 3 : 2));
            if(!midlet.keyFlags[midlet.codes[4]] && !midlet.keyFlags[midlet.codes[1]])
                setState((byte)10);
            else
            if(inputMode != 0)
                lastKey = midlet.codes[4];
            break;

        case 10:
            totalTicks++;
            // Descent drops 20 per tick from the 800 set on entry; the frame goes (descentRate -
            // 600) / 70, so 2 at first, and after 10 ticks state 7 resumes.
            descentRate -= 20;
            if(descentRate > 600)
                thrust = spriteOrigins[2][0] * spriteSizes[2][1] + spriteSizes[2][0] * ((descentRate - 600) / 70);
            else
                setState((byte)7);
            break;

        case 0:
        {
            falling = false;
            int waitTicks = 50;
            // Same scroll rules as state 14, but it waits (overflow + 20) * 3 ticks.
            if(bannerVel != -99)
            {
                bannerY += bannerVel;
                if(bannerY > 10)
                {
                    bannerVel = -1;
                    bannerY = 10;
                }
                int minTop = 65 - banner.getHeight();
                if(bannerY < minTop - 10)
                {
                    bannerVel = 1;
                    bannerY = minTop - 10;
                }
                waitTicks = (-minTop + 20) * 3;
            }
            if(midlet.consumeAnyKey() || frame > waitTicks)
                setState(bonusLevel ? (byte)15 : 1);
            break;
        }

        case 1:
            falling = false;
            if(midlet.consumeAnyKey() || frame > 66)
                setState((byte)2);
            break;

        case 2:
            falling = false;
            // Climbs 100 units per tick while the view turns 6 degrees; level 1 takes 31 ticks
            // from 4 units to pass 3030, and then the height is set to exactly 3030.
            altitude += 0x6400;
            heading = (heading + 1536) % 92160;
            if(midlet.consumeAnyKey() || (altitude >> 8) >= levelParams[5])
            {
                altitude = levelParams[5] << 8;
                posX = startX;
                posY = startY;
                setState((byte)4);
            }
            break;
        }
        int steerSin = sin(steer);
        int steerCos = cos(steer);
        // Forward speed from sin(steer) * cos(steer) in 16.16, shifted to about ±32; steer 45
        // gives about 32 and steer 12 about 13.
        int speed = mulFixed(steerSin, steerCos) >> 10;
        if(falling)
        {
            prevAltitude = altitude >> 8;
            // A tilted body falls a little faster: the sine of steer at 1024 per 1.0 is added to
            // the descent rate.
            altitude -= descentRate + abs(steerSin >> 6);
            // 30 units counts as ground: altitude is pinned at 7680 (30 << 8) and landing scoring
            // runs in setState(11).
            if((altitude >> 8) <= 30)
            {
                altitude = 7680;
                setState((byte)11);
                falling = false;
            }
        }
        // Every fifth tick refreshes the distance to the first pad shown in the HUD.
        if(frame % 5 == 0)
            targetDist = isqrt((targetX - (posX >> 8)) * (targetX - (posX >> 8)) + (targetY - (posY >> 8)) * (targetY - (posY >> 8)));
        if(falling)
        {
            // States 9 and 10 get no forward speed.
            if(state == 9 || state == 10)
                speed = 0;
            // Moves along the heading: speed 32 with heading 0 adds 32 * 1024 >> 3 = 4096, 16
            // units per tick, or 32 units in state 7 through the smaller shift.
            posX -= speed * (sin(heading >> 8) >> 6) >> (state != 7 ? 3 : 2);
            posY += speed * (cos(heading >> 8) >> 6) >> (state != 7 ? 3 : 2);
            if(spin != 0)
            {
                posX -= sin(spin) >> 9;
                posY += cos(spin) >> 9;
            }
            // altitude >> 22 stays 0 below 16384 units, so for these jumps the drift is bank times
            // the wind sine, shifted right 2, or 1 in state 7.
            posX -= ((bank * (sin(tilt << 1) >> 6) * (1 + (altitude >> 22))) >> (state != 7 ? 2 : 1));
            posY += ((bank * (cos(tilt << 1) >> 6) * (1 + (altitude >> 22))) >> (state != 7 ? 2 : 1));
        }
        // The current hazard counts as reached once the diver is less than 16 units above it, and
        // it is scored on that tick only, because it is replaced at once.
        if(((falling) || state == 15) && hazards[6] != -1 && hazards[6] + 16 > altitude >> 8)
        {
            // Half the span, 20 to 60 units, used as a half-width for the hit test.
            byte radius = (byte)(hazards[7] >> 9);
            // Kind 0, 2 or 4 multiplies the base points by 1, 2 or 3.
            int points = (1 + (hazards[7] >> 1 & 3)) * drift;
            // In a bonus round the maximum grows with every hazard passed, hit or missed, so
            // results[1] / levelParams[1] shows the share earned.
            if(bonusLevel)
                levelParams[1] += points;
            // Square hit test around the hazard centre; corners of the square lie further out than
            // radius, where accuracy below turns negative and scores 20%.
            if(posX >> 8 <= hazards[4] + radius && posX >> 8 >= hazards[4] - radius && posY >> 8 <= hazards[5] + radius && posY >> 8 >= hazards[5] - radius)
            {
                // 100 minus distance as a percentage of radius: 15 units from a radius-60 hazard
                // gives 100 - 25 = 75, which pays 100%.
                int accuracy = 100 - ((isqrt((hazards[4] - (posX >> 8)) * (hazards[4] - (posX >> 8)) + (hazards[5] - (posY >> 8)) * (hazards[5] - (posY >> 8))) << 8) / radius * 100 >> 8);
                int percent;
                if(accuracy < 20)
                    percent = 20;
                else
                if(accuracy < 40)
                    percent = 40;
                else
                if(accuracy < 60)
                    percent = 60;
                else
                    percent = 100;
                // Scales points by the percentage in 8-bit fixed point: 100 points at 100% gives
                // (25600 / 100) * 100 >> 8 = 100.
                int gained = (points << 8) / 100 * percent >> 8;
                results[1] += gained;
                if(bonusLevel)
                    bonusCount++;
                messageTimer = 20;
                labels[0] = midlet.menuLabels[14];
                labels[1] = (new StringBuffer()).append(percent).append("%").toString();
                midlet.playSound(7);
            } else
            {
                messageTimer = 10;
                labels[0] = midlet.menuLabels[15];
                labels[1] = null;
                midlet.playSound(6);
            }
            // The next hazard becomes the current one; hazards[2] keeps the altitude just copied,
            // so the new next hazard is spaced climbStep below it.
            hazards[4] = hazards[0];
            hazards[5] = hazards[1];
            hazards[6] = hazards[2];
            hazards[7] = hazards[3];
            if(state == 15)
            {
                // Bonus rings spawn around the diver's current position, within randomInt(64) - 32
                // units on level 3.
                hazards[0] = (posX >> 8) + SkyDiverMIDlet.randomInt((level / 3) << 6) - ((level / 3) << 5);
                hazards[1] = (posY >> 8) + SkyDiverMIDlet.randomInt((level / 3) << 6) - ((level / 3) << 5);
                hazards[2] -= climbStep;
                int kind = pickHazardKind();
                hazards[3] = (hazardSpan(kind) << 8) + kind;
                // From 20, each pass decrements; at 1 the next slot is emptied, one more pass
                // empties the current slot and brings countdown to 0, and update then leaves for
                // the tally. That is 20 passes.
                if(--countdown <= 1)
                {
                    hazards[0] = hazards[1] = hazards[2] = hazards[3] = -1;
                }
            } else
            if(countdown-- > 0)
            {
                // Normal rounds spawn the next hazard around the diver until the count runs out;
                // after that the next slot is emptied, and the last current hazard leaves
                // hazards[6] at -1.
                hazards[0] = (posX >> 8) + SkyDiverMIDlet.randomInt(level + 2 << 4) - (level + 1 << 3);
                hazards[1] = (posY >> 8) + SkyDiverMIDlet.randomInt(level + 2 << 4) - (level + 1 << 3);
                hazards[2] -= climbStep;
                int kind = pickHazardKind();
                hazards[3] = (hazardSpan(kind) << 8) + kind;
            } else
            {
                hazards[0] = hazards[1] = hazards[2] = hazards[3] = -1;
            }
        }
    }

    /**
     * Draws the current phase on a 96x65 area; every phase repaints the whole screen, and the
     * default branch covers the jump phases 2 and 5 to 11.
     */
    public synchronized void paint(Graphics g)
    {
        if(!active)
            return;
        if(state == -1)
            return;
        DirectGraphics directgraphics = DirectUtils.getDirectGraphics(g);
        g.setClip(0, 0, screenWidth, screenHeight);
        // Heading sine and cosine scaled so 1024 is 1.0, used to rotate world offsets into screen
        // space.
        int hSin = sin(heading >> 8) >> 6;
        int hCos = cos(heading >> 8) >> 6;
        switch(state)
        {
        case 0:
        {
            g.setColor(-14518273);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0xff000000);
            // While scrolling, bannerY runs 10 past each end and the draw position is clamped to
            // the range, so the banner pauses at top and bottom.
            int bannerTop = bannerY;
            if(bannerVel != -99)
            {
                if(bannerY > 0)
                    bannerTop = 0;
                int minTop = 65 - banner.getHeight();
                if(bannerY < minTop)
                    bannerTop = minTop;
            }
            g.drawImage(banner, 96 - banner.getWidth() >> 1, bannerTop, Graphics.TOP|Graphics.LEFT);
            drawPanel(g, 0, 0, screenWidth, screenHeight, true);
            break;
        }

        case 1:
        {
            g.setColor(-13386923);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0xff000000);
            int left = 48 - (spriteSizes[15][0] >> 1);
            int top = 32 - (spriteSizes[15][1] >> 1);
            midlet.drawSprite(directgraphics, sprites[15], true, 0, spriteOrigins[15][0], left, top, spriteSizes[15][0], spriteSizes[15][1], 0);
            int partY = 12;
            int partShift[] = {
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
                -1, 1, 0, -1, 1, 0, 0, 0, 0, 0, 
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
                0, 0, 0
            };
            int overlayX = 21;
            int overlayY = 22;
            int overlayFrames[] = {
                99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 
                99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 
                99, 0, 13, 0, 0, 0, 0, 0, 0, 0, 
                0, 0, 0
            };
            // The plane animation loops every 33 frames; entries of 99 draw no overlay, and
            // partShift jiggles a part a pixel left or right on a few frames.
            int step = frame % 33;
            if(overlayFrames[step] != 99)
                midlet.drawSprite(directgraphics, sprites[15], true, spriteOrigins[15][0] * overlayFrames[step] + spriteSizes[15][0], spriteOrigins[15][0], left + overlayX, top + overlayY, 13, 13, 0);
            midlet.drawSprite(directgraphics, sprites[15], true, spriteOrigins[15][0] * spriteSizes[15][1], spriteOrigins[15][0], left + partShift[step], top + partY, 56, 18, 0);
            midlet.drawSprite(directgraphics, sprites[15], true, spriteOrigins[15][0] * 54 + frame % 5 * 11, spriteOrigins[15][0], left + 18, top + 1, 11, 10, 0);
            break;
        }

        case 12:
            g.setColor(0xff000000);
            g.fillRect(0, 0, screenWidth, screenHeight);
            // Draws the whole sheet of the pose sprite centred, using its row length and height as
            // the size.
            midlet.drawSprite(directgraphics, sprites[pose], false, 0, spriteOrigins[pose][0], 48 - (spriteOrigins[pose][0] >> 1), 32 - (spriteOrigins[pose][1] >> 1), spriteOrigins[pose][0], spriteOrigins[pose][1], 0);
            break;

        case 13:
        {
            g.setColor(-13386923);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0xff000000);
            midlet.drawSprite(directgraphics, sprites[8], true, 0, spriteOrigins[8][0], 30, 0, 37, 40, 0);
            // resultKind 0 and 1 draw different regions of sprite 8 over the head image; 2 and 3
            // draw none.
            if(resultKind < 2)
            {
                int srcOffset;
                int srcHeight;
                if(resultKind == 0)
                {
                    srcOffset = 1317;
                    srcHeight = 20;
                } else
                {
                    srcOffset = 37;
                    srcHeight = 20;
                }
                midlet.drawSprite(directgraphics, sprites[8], true, srcOffset, spriteOrigins[8][0], 30, 18, 27, srcHeight, 0);
            }
            g.setFont(midlet.fonts[1]);
            int fontHeight = midlet.fonts[1].getHeight();
            drawPanel(g, 0, 0, screenWidth, screenHeight);
            int textY = 50;
            // Two lines when a message exists; otherwise the score alone, centred on y 50.
            if(labels[0] != null)
            {
                g.drawString(labels[0], 48, textY - fontHeight - 1, Graphics.TOP|Graphics.HCENTER);
                g.drawString(labels[1], 48, textY + 1, Graphics.TOP|Graphics.HCENTER);
            } else
            {
                g.drawString(labels[1], 48, textY - (fontHeight >> 1), Graphics.TOP|Graphics.HCENTER);
            }
            break;
        }

        case 14:
        {
            g.setColor(-13386923);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0xff000000);
            g.setFont(midlet.fonts[1]);
            midlet.fonts[1].getHeight();
            int bannerTop = bannerY;
            if(bannerVel != -99)
            {
                if(bannerY > 0)
                    bannerTop = 0;
                int minTop = 65 - banner.getHeight();
                if(bannerY < minTop)
                    bannerTop = minTop;
            }
            g.drawImage(banner, 96 - banner.getWidth() >> 1, bannerTop, Graphics.TOP|Graphics.LEFT);
            drawPanel(g, 0, 0, screenWidth, screenHeight, true);
            break;
        }

        case 15:
        {
            g.setColor(-13386923);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0xff000000);
            g.setColor(-7943951);
            g.fillRect(0, 0, screenWidth, 32);
            g.setColor(-16163805);
            // Band thickness grows with distance from the horizon at y 32.
            for(int r = 0; r < ripples.length; r++)
                g.fillRect(0, 32 + ripples[r], screenWidth, (ripples[r] >> 2) + 1);

            // Scrolls sprite 18 with posX at one pixel per two units, wrapping: with a 128-pixel
            // row and scroll 100 the first piece covers 28 pixels from column 100 and the second
            // fills the remaining 68 from column 0.
            int scroll = posX >> 9;
            scroll %= spriteOrigins[18][0];
            if(scroll < 0)
                scroll = spriteOrigins[18][0] + scroll;
            int firstWidth = spriteOrigins[18][0] - scroll;
            if(firstWidth > screenWidth)
                firstWidth = screenWidth;
            midlet.drawSprite(directgraphics, sprites[18], true, scroll, spriteOrigins[18][0], 0, 32, firstWidth, spriteOrigins[18][1], 0);
            if(spriteOrigins[18][0] - scroll < screenWidth)
                midlet.drawSprite(directgraphics, sprites[18], true, 0, spriteOrigins[18][0], spriteOrigins[18][0] - scroll, 32, screenWidth - firstWidth, spriteOrigins[18][1], 0);
            // Bonus hit count in the top-right corner.
            midlet.drawNumber(directgraphics, bonusCount, 0, screenWidth - 10, 3, sprites[6], sprites[7], 2);
            drawHazards(g, hSin, hCos);
            int diverX = 48 - (spriteSizes[pose][0] >> 1);
            int diverY = 30;
            midlet.drawSprite(directgraphics, sprites[pose], true, thrust, spriteOrigins[pose][0], diverX, diverY, spriteSizes[pose][0], spriteSizes[pose][1], 0);
            int canopyX = 48 - (spriteSizes[17][0] >> 1);
            int canopyY = diverY - spriteSizes[17][1] - 6;
            midlet.drawSprite(directgraphics, sprites[17], true, 0, spriteOrigins[17][0], canopyX, canopyY, spriteSizes[17][0], spriteSizes[17][1], 0);
            // x, y pairs of line ends on the canopy and on the diver; six lines join them.
            int lineTops[] = {
                3, 10, 6, 10, 13, 9, 24, 9, 31, 10, 
                34, 10
            };
            int lineBottoms[] = {
                0, 8, 3, 4, 7, 1, 10, 1, 14, 4, 
                17, 8
            };
            g.setColor(-2305601);
            for(int n = 0; n < lineTops.length >> 1; n++)
                g.drawLine(canopyX + lineTops[(n << 1)], canopyY + lineTops[(n << 1) + 1], diverX + lineBottoms[(n << 1)], diverY + lineBottoms[(n << 1) + 1]);

            if(labels != null && labels[0] != null)
            {
                g.setColor(0xffff0000);
                g.setFont(midlet.fonts[0]);
                int fontHeight = midlet.fonts[0].getHeight();
                if(labels[1] != null)
                {
                    g.drawString(labels[0], 48, 1, Graphics.TOP|Graphics.HCENTER);
                    g.drawString(labels[1], 48, screenHeight - fontHeight - 1, Graphics.TOP|Graphics.HCENTER);
                } else
                {
                    g.drawString(labels[0], 48, 1, Graphics.TOP|Graphics.HCENTER);
                }
            }
            break;
        }

        case 4:
        {
            g.setColor(-13386923);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0xff000000);
            // Frames 0 to 29 move sprite 4 across in steps of 8 pixels, in a 10-frame loop.
            if(frame < 30)
                midlet.drawSprite(directgraphics, sprites[4], true, 0, spriteOrigins[4][0], 3 + (frame % 10) << 3, 32 - (spriteOrigins[4][1] >> 1), spriteOrigins[4][0], spriteOrigins[4][1], 0);
            // After frame 44 the opening around the diver widens by one half-sprite per frame.
            int zoom = 1;
            if(frame > 44)
                zoom = frame - 44;
            int holeW = (spriteSizes[0][0] >> 1) * zoom;
            int holeH = (spriteSizes[0][1] >> 1) * zoom;
            int marginX = 6;
            int marginY = 4;
            // Four rectangles cover everything outside a rectangle around the diver, and four
            // quarter-arcs round the corners of that opening.
            g.fillRect(0, 32 + holeH + 3, screenWidth, screenHeight >> 1);
            g.fillRect(0, 0, screenWidth, 32 - holeH - marginY);
            g.fillRect(0, 0, 48 - holeW - marginX, screenHeight);
            g.fillRect(48 + holeW + marginX, 0, screenWidth >> 1, screenHeight);
            g.fillArc((48 - holeW - marginX) - 6, (32 + holeH + 6) - 6, 12, 12, 0, 90);
            g.fillArc((48 + holeW + marginX) - 6, (32 + holeH + 6) - 6, 12, 12, 180, -90);
            g.fillArc((48 - holeW - marginX) - 6, (32 - holeH - marginY) - 6, 12, 12, 0, -90);
            g.fillArc((48 + holeW + marginX) - 6, (32 - holeH - marginY) - 6, 12, 12, 180, 90);
            if(frame > 33 && frame < 49) {}
            if(frame > 39 && frame < 45) {}
            if(frame < 30 && labels[0] != null)
            {
                g.setColor(0xfff);
                g.drawString(labels[0], 48, screenHeight - 20, 0x10 | 1);
            }
            midlet.drawSprite(directgraphics, sprites[pose], true, thrust, spriteOrigins[pose][0], 48 - (spriteSizes[pose][0] >> 1), 32 - (spriteSizes[pose][1] >> 1), spriteSizes[pose][0], spriteSizes[pose][1], 0);
            break;
        }

        default:
        {
            // The layout decides the background: a kind 7 polygon in it selects the other colour.
            g.setColor(hasMovers ? -7483404 : -13386923);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0xff000000);
            drawTerrain(g, directgraphics, hSin, hCos, terrain, 0, 0);
            if(state != 2)
                drawHazards(g, hSin, hCos);
            int dx = targetX - (posX >> 8);
            int dy = targetY - (posY >> 8);
            // World-to-screen scale: at 1200 units (altitude 307200) the divisor is 25600, so a
            // point 100 units ahead with heading 0 lands 4 pixels from the centre; at 120 units it
            // is 40 pixels away.
            int scale = altitude / 12;
            int screenX = (dx * hCos + dy * hSin) / scale;
            int screenY = (dy * hCos - dx * hSin) / scale;
            // Length in 16.16 so divFixed below returns a unit vector; a target under the diver
            // gives 0 and draws two circles instead.
            int length = isqrt(screenX * screenX + screenY * screenY) << 16;
            g.setColor(0xff000000);
            g.fillRect(84, 1, 11, 11);
            g.setColor(0xffffffff);
            if(length >> 1 != 0)
            {
                // Unit vector in 16.16 shifted right 14, so arrows reach about 4 pixels: screen
                // offset (30, 40) gives arrowX 2 and arrowY 3.
                int arrowY = divFixed(screenY << 16, length) >> 14;
                int arrowX = divFixed(screenX << 16, length) >> 14;
                g.drawLine(89 + arrowX, 6 - arrowY, 89 - arrowX, 6 + arrowY);
                g.drawLine(89 + arrowX, 6 - arrowY, 89 - arrowY, 6 - arrowX);
                g.drawLine(89 + arrowX, 6 - arrowY, 89 + arrowY, 6 + arrowX);
            } else
            {
                g.setColor(0xffffffff);
                g.drawArc(85, 2, 8, 8, 0, 360);
                g.drawArc(87, 4, 4, 4, 0, 360);
            }
            midlet.drawNumber(directgraphics, targetDist, 0, 73, 3, sprites[6], sprites[7], 4);
            g.setColor(0xff000000);
            g.fillRect(41, 1, 11, 11);
            g.setColor(0xffffffff);
            // Wind direction relative to the view, about 4 pixels long after the >> 14.
            int windX = sin((tilt << 1) - (heading >> 8)) >> 14;
            int windY = cos((tilt << 1) - (heading >> 8)) >> 14;
            g.drawLine(46 - windX, 6 - windY, 46 + windX, 6 + windY);
            g.drawLine(46 - windX, 6 - windY, 46 - windY, 6 + windX);
            g.drawLine(46 - windX, 6 - windY, 46 + windY, 6 - windX);
            midlet.drawNumber(directgraphics, bank, 0, 37, 3, sprites[6], sprites[7], 1);
            // Height is shown minus 30, so the ground at 30 units reads 0.
            midlet.drawNumber(directgraphics, (altitude >> 8) - 30, 0, 12, 3, sprites[6], sprites[7], 5);
            // Below 100 units the colour at screen centre (48, 32) is sampled; it sets nearTarget,
            // which landing scoring reads.
            if(state != 11 && altitude <= 0x6400)
            {
                // sample the pixel under the diver to detect the landing target
                directgraphics.getPixels(pixelBuf, 0, 1, 48, 32, 1, 1, DirectGraphics.TYPE_USHORT_4444_ARGB);
                if(pixelBuf[0] == skyColor)
                    nearTarget = true;
                else
                    nearTarget = false;
            }
            int yOffset = 0;
            // Every phase except free fall, and any landing without the safe flag, draws the diver
            // 8 pixels lower.
            if(state != 5 && !safe)
                yOffset += 8;
            if(state != 2)
            {
                // After landing on a matched pixel, two filled circles pulse outward around the
                // diver, cycling every 10 frames.
                if(state == 11 && nearTarget)
                {
                    int ring = (frame << 2) % 40;
                    g.setColor(-12799253);
                    g.fillArc(48 - ring, (32 + yOffset) - ring, ring << 1, ring << 1, 0, 360);
                    g.setColor(-15648323);
                    g.fillArc(48 - (ring >> 1), (32 + yOffset) - (ring >> 1), ring, ring, 0, 360);
                }
                drawShadow(g, yOffset);
                midlet.drawSprite(directgraphics, sprites[pose], true, thrust, spriteOrigins[pose][0], 48 - (spriteSizes[pose][0] >> 1), 32 - (spriteSizes[pose][1] >> 1) + yOffset, spriteSizes[pose][0], spriteSizes[pose][1], 0);
                // In free fall the frame from sprite 1 is drawn over the diver every other frame.
                if(state == 5 && ((frame & 1) == 0))
                    midlet.drawSprite(directgraphics, sprites[1], true, thrust, spriteOrigins[0][0], 48 - (spriteSizes[0][0] >> 1), 32 - (spriteSizes[0][1] >> 1) + yOffset, spriteSizes[0][0], spriteSizes[0][1], 0);
            }
            if(labels != null && labels[0] != null)
            {
                g.setColor(0xffff0000);
                g.setFont(midlet.fonts[0]);
                int fontHeight = midlet.fonts[0].getHeight();
                if(labels[1] != null)
                {
                    g.drawString(labels[0], 48, screenHeight - (fontHeight << 1) - 4, Graphics.TOP|Graphics.HCENTER);
                    g.drawString(labels[1], 48, screenHeight - fontHeight - 2, Graphics.TOP|Graphics.HCENTER);
                } else
                {
                    g.drawString(labels[0], 48, screenHeight - fontHeight - 2, Graphics.TOP|Graphics.HCENTER);
                }
            }
            // In a demo the midlet draws its overlay for the scripted key.
            if(inputMode != 0)
                midlet.drawSkyPlane(directgraphics, lastKey);
            break;
        }
        }
    }

    /**
     * Draws a shadow ellipse below 190 units that grows as the ground nears: at 100 units height
     * is 2240 and the ellipse is 5 pixels; at 40 units it reaches 29 and is clamped to the sprite
     * size.
     */
    public void drawShadow(Graphics g, int offsetY)
    {
        if((altitude >> 8) < 190)
        {
            g.setColor(0);
            int height = altitude - 7680 >> 3;
            int w;
            int h;
            if(height <= 0)
                w = h = spriteSizes[pose][0];
            else
                w = h = 1 + 9216 / height;
            if(w > spriteSizes[pose][0])
                w = spriteSizes[pose][0];
            if(h > spriteSizes[pose][1])
                h = spriteSizes[pose][1];
            // After landing the shadow is a fixed 20 pixels high and shifted up by half the sprite
            // height.
            if(state == 11)
                h = 20;
            if(state == 11)
                offsetY -= spriteSizes[pose][1] >> 1;
            g.fillArc(48 - (w >> 1), (32 + spriteSizes[pose][1]) - h + offsetY, w, h, 0, 360);
        }
    }

    /**
     * Draws a list of shapes projected around the diver: polygons are filled or outlined, and each
     * pad entry recurses into its rings offset by the pad's position.
     */
    public void drawTerrain(Graphics g, DirectGraphics directgraphics, int hSin, int hCos, short shapes[][], int offsetX, int offsetY)
    {
        int subIndex = 0;
        // Same altitude / 12 divisor as the target arrow, so terrain and arrow share one scale.
        int scale = altitude / 12;
        for(int s = 0; s < shapes.length; s++)
        {
            short kind = shapes[s][0];
            if(kind != 0)
            {
                int color;
                // Layout kinds 5 and above take palette[kind - 5]; ring kinds 1 to 4 alternate
                // colours by parity.
                if(kind >= 5)
                    color = palette[kind - 5];
                else
                if(kind % 2 != 0)
                    color = palette[11];
                else
                    color = palette[0];
                for(int p = 0; p < (shapes[s].length - 1 >> 1); p++)
                {
                    int dx = shapes[s][(p << 1) + 1] + offsetX - (posX >> 8);
                    int dy = shapes[s][(p << 1) + 2] + offsetY - (posY >> 8);
                    // Rotates the offset by the heading and divides by scale, with the diver fixed
                    // at (48, 32); screen y grows downward, hence the subtraction.
                    polyX[p] = 48 + (dx * hCos + dy * hSin) / scale;
                    polyY[p] = 32 - (dy * hCos - dx * hSin) / scale;
                }

                // Kinds 9 to 14 are only outlined with clipEdges; kind 15 and kinds up to 8 are
                // filled.
                if(kind > 8 && kind != 15)
                {
                    int outlineCount = clipEdges(shapes[s].length - 1 >> 1, polyX, polyY, clipX, clipY);
                    if(outlineCount > 2)
                        directgraphics.drawPolygon(clipX, 0, clipY, 0, outlineCount, color);
                    continue;
                }
                // Clips against top, left, bottom and right in turn, alternating buffers, so the
                // last pass leaves the result in polyX and polyY; an empty result stops the chain.
                int count = clipPolygon(shapes[s].length - 1 >> 1, polyX, polyY, clipX, clipY, 0);
                if(count > 0)
                {
                    count = clipPolygon(count, clipX, clipY, polyX, polyY, 1);
                    if(count > 0)
                    {
                        count = clipPolygon(count, polyX, polyY, clipX, clipY, 2);
                        if(count > 0)
                            count = clipPolygon(count, clipX, clipY, polyX, polyY, 3);
                    }
                }
                if(count > 2)
                {
                    // Fills the convex clipped polygon as a triangle fan from vertex 0.
                    for(int t = 1; t < count - 1; t++)
                        directgraphics.fillTriangle(polyX[0], polyY[0], polyX[t], polyY[t], polyX[t + 1], polyY[t + 1], color);

                }
                continue;
            }
            // subIndex follows pad order in terrain, matching the order setupTerrain built
            // terrainSubs; the nested call is passed ring shapes, which have no kind 0.
            drawTerrain(g, directgraphics, hSin, hCos, terrainSubs[subIndex++], terrain[s][1], terrain[s][2]);
        }

    }

    // Clips a polygon against one screen edge (0 top, 1 left, 2 bottom, 3 right).
    public int clipPolygon(int count, int srcX[], int srcY[], int dstX[], int dstY[], int edge)
    {
        int out = 0;
        int prevX = srcX[count - 1];
        int prevY = srcY[count - 1];
        for(int n = 0; n < count; n++)
        {
            int curX = srcX[n];
            int curY = srcY[n];
            // Both ends inside keep the current point; entering adds the crossing and the point;
            // leaving adds only the crossing; both outside add nothing.
            if(inClipEdge(curX, curY, edge))
            {
                if(inClipEdge(prevX, prevY, edge))
                {
                    dstX[out] = curX;
                    dstY[out] = curY;
                    out++;
                } else
                {
                    intersectEdge(prevX, prevY, curX, curY, edge);
                    dstX[out] = hitX;
                    dstY[out] = hitY;
                    out++;
                    dstX[out] = curX;
                    dstY[out] = curY;
                    out++;
                }
            } else
            if(inClipEdge(prevX, prevY, edge))
            {
                intersectEdge(prevX, prevY, curX, curY, edge);
                dstX[out] = hitX;
                dstY[out] = hitY;
                out++;
            }
            prevX = curX;
            prevY = curY;
        }

        return out;
    }

    /**
     * The test is strict, so a point exactly on the clip line counts as outside.
     */
    public boolean inClipEdge(int x, int y, int edge)
    {
        if(edge == 0 && y > minY)
            return true;
        if(edge == 1 && x > minX)
            return true;
        if(edge == 2 && y < maxY)
            return true;
        return edge == 3 && x < maxX;
    }

    /**
     * Finds where segment (x0, y0) to (x1, y1) crosses the given edge and writes it to hitX and
     * hitY, with 8 extra bits during the division.
     */
    public void intersectEdge(int x0, int y0, int x1, int y1, int edge)
    {
        int dx = x1 - x0;
        int dy = y1 - y0;
        // When either delta is 0 the segment runs along one axis, so the crossing keeps x0 or y0
        // and no division by zero can happen.
        if(dx != 0 && dy != 0)
        {
            if(edge == 0)
            {
                hitX = x0 + (((dx * (minY - y0)) << 8) / dy >> 8);
                hitY = minY;
            } else
            if(edge == 1)
            {
                hitX = minX;
                hitY = y0 + (((dy * (minX - x0)) << 8) / dx >> 8);
            } else
            if(edge == 2)
            {
                hitX = x0 + (((dx * (maxY - y0)) << 8) / dy >> 8);
                hitY = maxY;
            } else
            if(edge == 3)
            {
                hitX = maxX;
                hitY = y0 + (((dy * (maxX - x0)) << 8) / dx >> 8);
            }
        } else
        {
            if(edge == 0)
            {
                hitX = x0;
                hitY = minY;
            } else
            if(edge == 1)
            {
                hitX = minX;
                hitY = y0;
            } else
            if(edge == 2)
            {
                hitX = x0;
                hitY = maxY;
            } else
            if(edge == 3)
            {
                hitX = maxX;
                hitY = y0;
            }
            return;
        }
    }

    // Clips a closed outline against the screen rectangle, segment by segment,
    // using parametric entry and exit times in 8-bit fixed point.
    public int clipEdges(int count, int srcX[], int srcY[], int dstX[], int dstY[])
    {
        int out = 0;
        // Writes the first point after the last to close the outline, so the source arrays need
        // one spare slot beyond count.
        srcX[count] = srcX[0];
        srcY[count] = srcY[0];
        for(int k = 0; k < count; k++)
        {
            int dx = srcX[k + 1] - srcX[k];
            int dy = srcY[k + 1] - srcY[k];
            int enterX;
            int leaveX;
            // Chooses the edge the segment enters and the one it leaves on x by its direction, and
            // likewise on y below.
            if(dx <= 0 && (dx != 0 || srcX[k] <= maxX))
            {
                enterX = maxX;
                leaveX = minX;
            } else
            {
                enterX = minX;
                leaveX = maxX;
            }
            int enterY;
            int leaveY;
            if(dy <= 0 && (dy != 0 || srcY[k] <= maxY))
            {
                enterY = maxY;
                leaveY = minY;
            } else
            {
                enterY = minY;
                leaveY = maxY;
            }
            int tLeaveX;
            // Exit time along the segment with 256 as its end; a vertical segment inside the x
            // range never leaves it, and one outside has already left.
            if(dx != 0)
                tLeaveX = ((leaveX - srcX[k]) << 8) / dx;
            else
            if(srcX[k] <= maxX && minX <= srcX[k])
                tLeaveX = 0x7fffffff;
            else
                tLeaveX = -2147483647;
            int tLeaveY;
            if(dy != 0)
                tLeaveY = ((leaveY - srcY[k]) << 8) / dy;
            else
            if(srcY[k] <= maxY && minY <= srcY[k])
                tLeaveY = 0x7fffffff;
            else
                tLeaveY = -2147483647;
            int tLeaveFirst;
            int tLeaveLast;
            if(tLeaveX < tLeaveY)
            {
                tLeaveFirst = tLeaveX;
                tLeaveLast = tLeaveY;
            } else
            {
                tLeaveFirst = tLeaveY;
                tLeaveLast = tLeaveX;
            }
            // Only segments still inside both ranges at some t > 0 can add points.
            if(tLeaveLast > 0)
            {
                int tEnterX;
                if(dx != 0)
                    tEnterX = ((enterX - srcX[k]) << 8) / dx;
                else
                    tEnterX = -2147483647;
                int tEnterY;
                if(dy != 0)
                    tEnterY = ((enterY - srcY[k]) << 8) / dy;
                else
                    tEnterY = -2147483647;
                int tEnter;
                if(tEnterX < tEnterY)
                    tEnter = tEnterY;
                else
                    tEnter = tEnterX;
                // If it leaves one range before entering the other, the segment passes outside a
                // corner, and that corner is added when the turn falls within the segment.
                if(tLeaveFirst < tEnter)
                {
                    if(0 < tLeaveFirst && tLeaveFirst <= 256)
                    {
                        if(tEnterX < tEnterY)
                        {
                            dstX[out] = leaveX;
                            dstY[out] = enterY;
                        } else
                        {
                            dstX[out] = enterX;
                            dstY[out] = leaveY;
                        }
                        out++;
                    }
                } else
                if(0 < tLeaveFirst && tEnter <= 256)
                {
                    if(0 <= tEnter)
                    {
                        if(tEnterX > tEnterY)
                        {
                            dstX[out] = enterX;
                            dstY[out] = srcY[k] + ((tEnterX * dy) >> 8);
                        } else
                        {
                            dstX[out] = srcX[k] + ((tEnterY * dx) >> 8);
                            dstY[out] = enterY;
                        }
                        out++;
                    }
                    if(256 >= tLeaveFirst)
                    {
                        if(tLeaveX < tLeaveY)
                        {
                            dstX[out] = leaveX;
                            dstY[out] = srcY[k] + ((tLeaveX * dy) >> 8);
                        } else
                        {
                            dstX[out] = srcX[k] + ((tLeaveY * dx) >> 8);
                            dstY[out] = leaveY;
                        }
                        out++;
                    } else
                    {
                        dstX[out] = srcX[k + 1];
                        dstY[out] = srcY[k + 1];
                        out++;
                    }
                }
                // A second exit inside the segment adds the rectangle corner, so the outline
                // follows the screen edge around it.
                if(0 < tLeaveLast && tLeaveLast <= 256)
                {
                    dstX[out] = leaveX;
                    dstY[out] = leaveY;
                    out++;
                }
            }
        }

        return out;
    }

    /**
     * Draws the current and next hazards as six squares at their hexagon vertices, seen from above
     * and scaled by height difference.
     */
    public void drawHazards(Graphics g, int hSin, int hCos)
    {
        for(int k = 0; k < 2; k++)
        {
            // Span 40, 80 or 120 selects hexagon 0, 1 or 2; -1 slots give -1 and are skipped.
            int shapeIndex = (hazards[k * 4 + 3] >> 8) / 40 - 1;
            if(shapeIndex >= 0)
            {
                int shape[] = hazardShapes[shapeIndex];
                g.setColor(lineColors[hazards[k * 4 + 3] >> 1 & 3]);
                int above = (altitude >> 8) - hazards[k * 4 + 2];
                // Only hazards between 0 and 750 units below the diver are drawn, and in normal
                // rounds only those above 750 units.
                if(above < 750 && above > 0)
                {
                    if(hazards[k * 4 + 2] > (bonusLevel ? 0 : 750))
                    {
                        int depth = altitude - (hazards[k * 4 + 2] << 8) >> 3;
                        // The squares grow as the diver nears: 100 units above gives depth 3200
                        // and size 3, 10 units gives size 26.
                        int size = 1 + 8192 / depth;
                        for(int p = 0; p < 6; p++)
                        {
                            int dx = shape[p << 1] + hazards[k * 4] - (posX >> 8);
                            int dy = shape[(p << 1) + 1] + hazards[k * 4 + 1] - (posY >> 8);
                            int sx = (dx * hCos + dy * hSin) / depth;
                            int sy = (dy * hCos - dx * hSin) / depth;
                            int left = (sx - (size >> 1)) + 48;
                            int top = 32 - (sy + (size >> 1));
                            g.fillRect(left, top, size, size);
                            g.setColor(0);
                            if(size == 2)
                                g.drawRect(left, top, 0, 0);
                            else
                            if(size > 2)
                                g.drawRect(left, top, size, size);
                            g.setColor(lineColors[hazards[k * 4 + 3] >> 1 & 3]);
                        }

                        // On levels 1 and 2 of normal rounds a centre square marks the middle of
                        // each hazard.
                        if(level < 3 && !bonusLevel)
                        {
                            int dx = hazards[k * 4] - (posX >> 8);
                            int dy = hazards[k * 4 + 1] - (posY >> 8);
                            int sx = (dx * hCos + dy * hSin) / depth;
                            int sy = (dy * hCos - dx * hSin) / depth;
                            int left = (sx - (size >> 1)) + 48;
                            int top = 32 - (sy + (size >> 1));
                            g.fillRect(left, top, size, size);
                            g.setColor(0);
                            if(size == 2)
                                g.drawRect(left, top, 0, 0);
                            else
                            if(size > 2)
                                g.drawRect(left, top, size, size);
                        }
                    }
                }
            }
        }

    }

    /**
     * Plain frame variant, without the notches on top and bottom.
     */
    public void drawPanel(Graphics g, int x, int y, int width, int height)
    {
        drawPanel(g, x, y, width, height, false);
    }

    /**
     * Draws a 3-pixel black-white-black frame with 6x6 corner images; the notched version draws
     * only short pieces of the top and bottom edges. The colour set on entry is restored at the
     * end.
     */
    public void drawPanel(Graphics g, int x, int y, int width, int height, boolean notched)
    {
        DirectGraphics directgraphics = DirectUtils.getDirectGraphics(g);
        int oldColor = g.getColor();
        int cornerW = 6;
        int cornerH = 6;
        midlet.drawSprite(directgraphics, sprites[12], true, 0, cornerW, x, y, cornerW, cornerH, 0);
        // The flips and the rotation mirror one corner image into all four corners.
        midlet.drawSprite(directgraphics, sprites[12], true, 0, cornerW, (x + width) - cornerW, y, cornerW, cornerH, DirectGraphics.FLIP_HORIZONTAL);
        midlet.drawSprite(directgraphics, sprites[12], true, 0, cornerW, x, (y + height) - cornerH, cornerW, cornerH, DirectGraphics.FLIP_VERTICAL);
        midlet.drawSprite(directgraphics, sprites[12], true, 0, cornerW, (x + width) - cornerW, (y + height) - cornerH, cornerW, cornerH, DirectGraphics.ROTATE_180);
        g.setColor(0xff000000);
        g.drawLine(x, y + cornerH, x, (y + height) - cornerH - 1);
        g.setColor(0xffffffff);
        g.drawLine(x + 1, y + cornerH, x + 1, (y + height) - cornerH - 1);
        g.setColor(0xff000000);
        g.drawLine(x + 2, y + cornerH, x + 2, (y + height) - cornerH - 1);
        g.drawLine((x + width) - 3, y + cornerH, (x + width) - 3, (y + height) - cornerH - 1);
        g.setColor(0xffffffff);
        g.drawLine((x + width) - 2, y + cornerH, (x + width) - 2, (y + height) - cornerH - 1);
        g.setColor(0xff000000);
        g.drawLine((x + width) - 1, y + cornerH, (x + width) - 1, (y + height) - cornerH - 1);
        if(notched)
        {
            g.setColor(0xff000000);
            g.drawLine(x + cornerW, y, (x + cornerW) + 7, y);
            g.drawLine((-cornerW + x + width) - 8, y, -cornerW + x + width, y);
            g.drawLine((x + cornerW + 4), y + 1, (x + cornerW + 4) + 1, y + 1);
            g.drawLine((-cornerW + x + width) - 6, y + 1, (-cornerW + x + width) - 5, y + 1);
            g.drawLine(x + cornerW, y + 2, (x + cornerW) + 3, y + 2);
            g.drawLine((-cornerW + x + width) - 4, y + 2, (-cornerW + x + width) - 1, y + 2);
            g.setColor(0xffffffff);
            g.drawLine(x + cornerW, y + 1, (x + cornerW) + 3, y + 1);
            g.drawLine((-cornerW + x + width) - 4, y + 1, -cornerW + x + width, y + 1);
            g.setColor(0xff000000);
            g.drawLine(x + cornerW, (y + height) - 1, (x + cornerW) + 7, (y + height) - 1);
            g.drawLine((-cornerW + x + width) - 8, (y + height) - 1, -cornerW + x + width, (y + height) - 1);
            g.drawLine((x + cornerW + 4), (y + height) - 2, (x + cornerW + 4) + 1, (y + height) - 2);
            g.drawLine((-cornerW + x + width) - 6, (y + height) - 2, (-cornerW + x + width) - 5, (y + height) - 2);
            g.drawLine(x + cornerW, (y + height) - 3, (x + cornerW) + 3, (y + height) - 3);
            g.drawLine((-cornerW + x + width) - 4, (y + height) - 3, (-cornerW + x + width) - 1, (y + height) - 3);
            g.setColor(0xffffffff);
            g.drawLine(x + cornerW, (y + height) - 2, (x + cornerW) + 3, (y + height) - 2);
            g.drawLine((-cornerW + x + width) - 4, (y + height) - 2, -cornerW + x + width, (y + height) - 2);
        } else
        {
            g.drawLine(x + cornerW, y, ((-cornerW + x + width) - 1), y);
            g.setColor(0xffffffff);
            g.drawLine(x + cornerW, y + 1, ((-cornerW + x + width) - 1), y + 1);
            g.setColor(0xff000000);
            g.drawLine(x + cornerW, y + 2, ((-cornerW + x + width) - 1), y + 2);
            g.drawLine(x + cornerW, (y + height) - 3, ((-cornerW + x + width) - 1), (y + height) - 3);
            g.setColor(0xffffffff);
            g.drawLine(x + cornerW, (y + height) - 2, ((-cornerW + x + width) - 1), (y + height) - 2);
            g.setColor(0xff000000);
            g.drawLine(x + cornerW, (y + height) - 1, ((-cornerW + x + width) - 1), (y + height) - 1);
        }
        g.setColor(oldColor);
    }

    /**
     * Returns -i for negatives; Integer.MIN_VALUE stays negative.
     */
    public static int abs(int i)
    {
        if(i < 0)
            return -i;
        else
            return i;
    }

    /**
     * Wraps any degree value into 0..359 by repeated steps of 360 and reads the 16.16 table.
     */
    public int sin(int degrees)
    {
        for(; degrees >= 360; degrees -= 360);
        for(; degrees < 0; degrees += 360);
        return sinTable[degrees];
    }

    public int cos(int degrees)
    {
        for(; degrees >= 360; degrees -= 360);
        for(; degrees < 0; degrees += 360);
        return cosTable[degrees];
    }

    /**
     * Integer square root: sets bits from 32768 down and keeps each one whose square stays at or
     * below value, so isqrt(20) returns 4.
     */
    public int isqrt(int value)
    {
        int root = 0;
        int bit = 32768;
        do
        {
            root ^= bit;
            if(root * root > value)
                root ^= bit;
        } while((bit >>= 1) != 0);
        return root;
    }

    /**
     * 16.16 product through a long, so the intermediate cannot overflow int.
     */
    public static final int mulFixed(int a, int b)
    {
        return (int)(((long)a * (long)b) >> 16);
    }

    /**
     * 16.16 quotient: divFixed(65536, 131072) is 2^48 / 2^17 = 2^31, shifted right 16 gives 32768,
     * which is 0.5.
     */
    public static final int divFixed(int a, int b)
    {
        return (int)((((long)a << 32) / (long)b) >> 16);
    }

    // Polynomial sine of a 16.16 fixed-point angle in radians.
    public static int fixedSin(int angle)
    {
        int sign = 1;
        // The three thresholds split the angle into four ranges; each upper range is reflected or
        // shifted onto the lowest and the sign is set to match.
        if(angle > 102943 && angle <= 205887)
            angle = 205887 - angle;
        else
        if(angle > 205887 && angle <= 308830)
        {
            angle -= 205887;
            sign = -1;
        } else
        if(angle > 308830)
        {
            angle = 411774 - angle;
            sign = -1;
        }
        int square = mulFixed(angle, angle);
        // Evaluates x(1 + x²(-10882 + 498x²)) with the coefficients in 16.16.
        return sign * mulFixed(mulFixed(mulFixed(498, square) - 10882, square) + 65536, angle);
    }

    // Polynomial cosine of a 16.16 fixed-point angle in radians.
    public static int fixedCos(int angle)
    {
        // Same four ranges as fixedSin; the second test only sees angles above the first range's
        // end, so it covers the third range.
        int sign = 1;
        if(angle > 102943 && angle <= 205887)
        {
            angle = 205887 - angle;
            sign = -1;
        } else
        if(angle > 102943 && angle <= 308830)
        {
            angle -= 205887;
            sign = -1;
        } else
        if(angle > 308830)
            angle = 411774 - angle;
        int square = mulFixed(angle, angle);
        // Evaluates 1 + x²(-32551 + 2328x²) in 16.16 and applies the range sign.
        return (mulFixed(mulFixed(2328, square) - 32551, square) + 65536) * sign;
    }
}

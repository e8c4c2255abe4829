import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

public final class GameState extends MIDlet
{
    static GameCanvas display;
    private static SensorReader menuState = null;

    private static final Font[] fonts = new Font[3];
    private static final byte[][] dataBlocks = new byte[3][];
    private static int[] cachedLayout;
    private static String[] strings = null;
    private static final short[][] emptyShorts = new short[0][];
    private static final byte[][] byteData = new byte[0][];
    static BluetoothClient atlas;
    public static boolean paused = false;
    public static volatile byte[] buffer;
    private static int frameCounter;
    public static int buildNumber = GameState.baseBuildNumber;

    private static int curX;

    private static int bonusCount;
    private static int bonusSpeed;
    private static final int[] laneOrder = {
        2, 5, 16, 3, 17, 4, 0, 7, 9, 21, 20, 18, 15, 14, 10, 13, 6, 19, 1, 12, 11, 8
    };
    private static int[] lastOrder;
    private static int[] currentOrder;
    private static final int[] scoreWeights = {
        10, 8, 6, 5, 4, 3, 2, 1
    };
    private static boolean endFlag;
    private static int difficulty;
    private static int currentMode;
    private static int activeSlot;
    private static int moves;
    private static int pageIndex;
    public static Random random3 = new Random();
    private static final boolean[] flags3 = new boolean[0];
    private static int frameTick = 0;
    private static int lineCount;
    private static int[] scoreA;
    private static int[] scoreB;
    public static int[] cameraX;
    private static int[] tileHeights;
    private static int[] sectionValues;
    private static int[] sectionKinds;
    private static int matchCount;
    private static int[] tileScale;
    private static int[][] matchTable;
    private static Random random = new Random();
    private static int blockCount;
    private static byte[] layerKind;
    private static int[] layerOffsets;
    private static int[] layerBounds;
    private static int[] layerEdges;
    private static byte[] blockTypes;
    private static byte[] layerColorB;
    private static int[] layerShade;
    private static final int[][] bodySizes = {
        { 134663, 283690 },
        { 79900, 84388 },
        { 217256, 278303 },
        { 231620, 96957 },
        { 161595, 94264 },
        { 109525, 107730 }
    };
    public static int gameMode;
    private static int levelIndex;
    public static int boardHeight;
    public static int currentRound;
    private static int playerIndex;
    public static Actor[] players;
    public static int count;
    private static int dialogMode;
    private static boolean requestNext;
    /**
     * These are copied once at class initialisation; later changes to GameCanvas are not seen
     * here.
     */
    public static int screenWidth = GameCanvas.screenWidth;
    public static int screenHeight = GameCanvas.screenHeight;
    static int[] pixels;

    private static String playerName2 = "";
    public static int trackLength;
    private static int pointCount;
    private static int[] segmentStarts;
    private static int[] segmentOffsets;
    private static int[][] segmentLanes;
    private static int[] segmentBase;
    private static int cursorPos;
    private static int colorFrom;
    private static int colorTo;
    private static int shade;
    private static int[] cameraBounds;
    private static int themeIndex;
    private static boolean hasSave;
    private static final int[] spriteIds = {
        71, 72, 73, 74, 75, 71, 72, 73, 74, 75, 71, 72, 73, 74, 75,
        71, 72, 73, 74
    };
    public static int baseY = GameCanvas.screenHeight;
    private static int pendingLevel;
    private static int scriptDeadline;
    private static int pendingX;
    private static int pendingY;
    private static int pendingRot;
    private static int pendingState;
    private static boolean pendingVibrate;
    private static final int[] menuValuesA = {
        10, 11, 12, 13, 14, 15
    };
    private static final int[] menuValuesB = {
        20, 22, 21
    };

    private static final int[] menuValuesC = {
        5, 24, 12, 13, 40
    };
    private static final int[] menuValuesD = {
        5, 12, 13, 40
    };
    private static int slotMenuIndex;
    private static int menuIndex;
    private static int toggleMenuIndex;
    private static int lastResult;
    private static int sideMenuIndex;
    private static int menuCursor;
    private static int optionMenuIndex;
    private static int lastKey3;
    private static int levelMenuIndex;
    private static int lastAction2;
    private static int pendingFlag = 0;
    private static int barWidth;
    /**
     * The chained assignment sets frameWidth = screenWidth - 6, barWidth = frameWidth - 12 and
     * innerLeft = barWidth - 5. For example, a width of 176 gives 170, 158 and 153.
     */
    private static int innerLeft = (GameState.barWidth = (GameState.frameWidth = GameCanvas.screenWidth - 6) - 12) - 5;
    private static int animActive;
    private static int selectedSlot;
    private static int barRow;
    private static int[] displaySlots;
    private static int[] slotSums;
    private static String labelText;
    private static int menuX;
    private static int menuRow;
    private static int lineSpacing;
    private static boolean showSelector;
    private static int lastOption;
    private static int optionValue;
    private static boolean showCounter;
    private static int menuHeight2;
    private static final int fontIndex;


    private static void loadLevel(DataInputStream stream) throws IOException {
        cursorPos = levelIndex;
        int r, g, b;
        int length, len;

        // colour tables
        r = stream.readInt();
        tileScale = new int[matchCount = r];
        matchTable = new int[matchCount][];
        for (g = 0; g < matchCount; g++) {
            len = stream.readInt();
            (tileScale [g]) = len;
            matchTable[g] = new int[(len = stream.readInt())];
            for (int t = 0; t < len; t++) {
                r = stream.readInt();
                // Colours are stored as RGB; the OR forces the top byte to 0xFF.
                matchTable[g][t] = r | 0xFF000000;
            }
        }

        // sections
        r = stream.readInt();
        scoreA = new int[lineCount = r];
        scoreB = new int[lineCount];
        // Two ints per section, at 2b and 2b+1.
        cameraX = new int[2 * lineCount];
        tileHeights = new int[lineCount];
        sectionValues = new int[lineCount];
        sectionKinds = new int[lineCount];
        for (b = 0; b < lineCount; b++) {
            (scoreA [b]) = stream.readUnsignedByte();
            (scoreB [b]) = stream.readUnsignedByte();
            // The record length depends on scoreA. Sections with scoreA 0 carry an extra int,
            // sectionValues; the others do not. Reading out of this order misaligns every later
            // field.
            if ((scoreA[b]) == 0) {
                (cameraX[(b << 1)]) = stream.readInt();
                (cameraX[(b << 1) + 1]) = stream.readInt();
                (sectionValues[b]) = stream.readInt();
            } else {
                (cameraX[b << 1]) = stream.readInt();
                (cameraX[(b << 1) + 1]) = stream.readInt();
            }
            tileHeights[b] = stream.readInt();
            sectionKinds[b] = stream.readUnsignedByte();
        }

        // track points
        b = stream.readInt();
        segmentStarts = new int[pointCount = b];
        segmentOffsets = new int[pointCount];
        segmentLanes = new int[pointCount][];
        segmentBase = new int[pointCount];
        // Reallocated on each load, so the bounds from an earlier level do not carry over.
        cameraBounds = new int[2];
        for (r = 0; r < pointCount; r++) {
            segmentStarts[r] = stream.readInt();
            segmentOffsets[r] = stream.readInt();
            segmentLanes[r] = new int[(length = stream.readUnsignedByte())];
            for (g = 0; g < segmentLanes[r].length; g++) {
                length = stream.readUnsignedByte();
                len = length;
                (segmentLanes[r][g]) = len;
                // A lane value is a section index into sectionKinds and cameraX, so the sections
                // must already be read. When a lane's section has kind bit 0 set, the camera is
                // limited to that section's pair, inset by 131072 on each side. The last matching
                // lane wins, and the bounds stay 0 when none matches.
                if ((sectionKinds[segmentLanes[r][g]] & 1) != 0) {
                    cameraBounds[0] = (cameraX[length << 1]) + 131072;
                    cameraBounds[1] = (cameraX[((length << 1) + 1)]) - 131072;
                }
            }

            if (r == 0) {
                segmentBase[0] = 0;
            } else {
                // segmentBase is cumulative from 0 at the first point. Each step subtracts the
                // product of 6553, the distance between the starts, and the sum of both offsets.
                segmentBase[r] = segmentBase[r - 1]
                        - multiplyFixed(multiplyFixed(6553, segmentStarts[r] - segmentStarts[r - 1]),
                                segmentOffsets[r] + segmentOffsets[r - 1]);
            }
        }
        // Wrapping in findSegment, interpolateAt and findSpriteHit uses this as the period, so the
        // points must end at the full track length.
        trackLength = segmentStarts[(pointCount - 1)];
        {
            // scenery blocks; fixed seed keeps the generated layout identical on every load
            random.setSeed(1138L);
            r = stream.readInt();
            layerKind = new byte[blockCount = r];
            layerOffsets = new int[r << 1];
            layerBounds = new int[r << 1];
            layerEdges = new int[r];
            blockTypes = new byte[r];
            layerColorB = new byte[r];
            layerShade = new int[r];
            for (g = 0; g < blockCount; g++) {
                layerKind[g] = stream.readByte();
                // A non-zero kind is one explicit block. Kind 0 is a generator record that fills
                // `repeat` consecutive slots, so the header count must already include the
                // expanded slots. The generated slots after the first keep kind 0 from the array
                // default.
                if ((layerKind[g]) != 0) {
                    (layerEdges[g]) = stream.readInt();
                    (layerOffsets[g << 1]) = stream.readInt();
                    (layerOffsets[(g << 1) + 1]) = stream.readInt();
                    (layerBounds[g << 1]) = stream.readInt();
                    (layerBounds[(g << 1) + 1]) = stream.readInt();
                    (layerShade[g]) = stream.readInt() | 0xFF000000;
                } else {
                    int rangeStart = stream.readInt();
                    int rangeEnd = stream.readInt();
                    byte spacing = stream.readByte();
                    byte repeat = stream.readByte();
                    int center = stream.readInt();
                    int bound = stream.readInt();
                    int spread = stream.readInt();
                    byte type = stream.readByte();
                    byte colorB = stream.readByte();
                    // one record expands into several blocks
                    byte count = repeat;
                    // Slots are filled with count running from repeat-1 down to 0, so evenly
                    // spaced edges come out in descending slot order. For example, rangeStart 0,
                    // rangeEnd 100 and repeat 3 give edges 100, 50, 0; the sort below reorders
                    // them.
                    while (--count >= 0) {
                        if (spacing == 1) {
                            (layerEdges[g]) = randomRange(random, rangeStart, rangeEnd + 1);
                        } else {
                            if (repeat > 1) {
                                (layerEdges[g]) = rangeStart + (count * (rangeEnd - rangeStart) / (repeat - 1));
                            } else {
                                (layerEdges[g]) = rangeStart;
                            }
                        }
                        (layerOffsets[g << 1]) = randomRange(random, (center - spread), (center + spread + 1));
                        (layerBounds[g << 1]) = bound;
                        (blockTypes[g]) = type;
                        (layerColorB[g]) = colorB;
                        g++;
                    }
                    // This undoes the last g++ of the expansion loop, since the enclosing for loop
                    // increments g again.
                    g--;
                }
            }
            // sort blocks by edge position
            for (len = 1; len < blockCount; len++) {
                boolean ordered = true;
                b = 0;
                while (b < (blockCount - len)) {
                    if ((layerEdges[b]) > (layerEdges[(b + 1)])) {
                        ordered = false;
                        int tmp = layerEdges[b];
                        (layerEdges[b]) = (layerEdges[(b + 1)]);
                        (layerEdges[(b + 1)]) = tmp;
                        tmp = layerOffsets[b << 1];
                        (layerOffsets[b << 1]) = layerOffsets[((b << 1) + 2)];
                        layerOffsets[((b << 1) + 2)] = tmp;
                        tmp = (layerOffsets[((b << 1) + 1)]);
                        (layerOffsets[((b << 1) + 1)]) = (layerOffsets[((b << 1) + 3)]);
                        (layerOffsets[((b << 1) + 3)]) = tmp;
                        tmp = layerBounds[b << 1];
                        (layerBounds[b << 1]) = layerBounds[((b << 1) + 2)];
                        layerBounds[((b << 1) + 2)] = tmp;
                        tmp = layerBounds[((b << 1) + 1)];
                        (layerBounds[((b << 1) + 1)]) = layerBounds[((b << 1) + 3)];
                        layerBounds[((b << 1) + 3)] = tmp;
                        byte tmp8 = layerKind[b];
                        (layerKind[b]) = layerKind[(b + 1)];
                        layerKind[(b + 1)] = tmp8;
                        tmp8 = blockTypes[b];
                        (blockTypes[b]) = blockTypes[(b + 1)];
                        blockTypes[(b + 1)] = tmp8;
                        tmp8 = layerColorB[b];
                        (layerColorB[b]) = (layerColorB[(b + 1)]);
                        (layerColorB[(b + 1)]) = tmp8;
                        int tmp4 = layerShade[b];
                        (layerShade[b]) = (layerShade[(b + 1)]);
                        (layerShade[(b + 1)]) = tmp4;
                    }
                    b++;
                }
                if (ordered) {
                    break;
                }
            }
        }

        r = themeIndex;
        g = cursorPos;
        // The palette is chosen by levelIndex, copied to cursorPos above, with a stride of 2.
        int[] palette = palettes[(g << 1)];
        if (r == 1) {
            colorFrom = palette[0];
            colorTo = palette[1];
            shade = palette[2];
        } else {
            // Scaling rewrites matchTable in place. It does not compound, because this method
            // rebuilds the table from the stream on each load.
            int percent = (r == 2) ? 80 : 120;
            for (r = matchCount; --r >= 0;) {
                for (g = matchTable[r].length; --g >= 0;) {
                    (matchTable [r][g]) = scaleColor(matchTable[r][g], percent);
                }
            }
            colorFrom = scaleColor(palette[0], percent);
            colorTo = scaleColor(palette[1], percent);
            shade = scaleColor(palette[2], percent);
        }
    }

    private static int floorDiv(int value) {
        return (value >= 0) ? (value / trackLength) : ((value / trackLength) - 1);
    }

    public static final int findSegment(int pos, int startPoint) {
        pos = positiveMod(pos, trackLength);
        // The startPoint hint is only used when pos is at or past its start; otherwise the scan
        // restarts at 0.
        int i = (pos >= segmentStarts[startPoint]) ? startPoint : 0;
        // pos has been wrapped below trackLength, which equals the last start, so with ascending
        // starts the scan stops before the last index and segmentStarts[i+1] stays in bounds.
        while (segmentStarts[i + 1] <= pos) {
            i++;
        }
        return i;
    }

    public static final int interpolateAt(int pos, int point) {
        int tI, nI, i;
        pos = positiveMod(pos, trackLength);
        i = findSegment(pos, point);

        tI = i;
        nI = (i + 1) % pointCount;
        return interpolate(segmentStarts[tI], segmentStarts[nI], segmentOffsets[tI], segmentOffsets[nI], pos);
    }

    private static int fixedScale(int x, int y) {
        return multiplyFixed(y / 12, squareFixed(x));
    }

    /**
     * Returns the first value of the lane's cameraX pair at pos; segmentY returns the second. The
     * value is interpolated across the segment only when both points have the same lane count and
     * different sections in that lane. point+1 must exist.
     */
    private static int segmentX(int point, int pos, int lane) {
        int pt1, pt2, currentLaneCount, nextLaneCount;
        currentLaneCount = (segmentLanes[point]).length;
        nextLaneCount = (segmentLanes[point + 1]).length;
        if (currentLaneCount != nextLaneCount || (segmentLanes[point][lane] == segmentLanes[point + 1][lane])) {
            pt2 = cameraX[(segmentLanes[point][lane] << 1)];
        } else {
            pt1 = cameraX[(segmentLanes[point][lane] << 1)];
            pt2 = cameraX[(segmentLanes[point + 1][lane] << 1)];
            pt2 = interpolate(segmentStarts[point], segmentStarts[point + 1], pt1, pt2, positiveMod(pos, trackLength));
        }
        return pt2;
    }

    private static int segmentY(int point, int pos, int lane) {
        int pt1, pt2, currentLaneCount, nextLaneCount;
        currentLaneCount = (segmentLanes[point]).length;
        nextLaneCount = (segmentLanes[point + 1]).length;
        if (currentLaneCount != nextLaneCount || (segmentLanes[point][lane] == segmentLanes[point + 1][lane])) {
            pt2 = cameraX[((segmentLanes[point][lane] << 1) + 1)];
        } else {
            pt1 = cameraX[((segmentLanes[point][lane] << 1) + 1)];
            pt2 = cameraX[((segmentLanes[point + 1][lane] << 1) + 1)];
            pt2 = interpolate(segmentStarts[point], segmentStarts[point + 1], pt1, pt2, positiveMod(pos, trackLength));
        }
        return pt2;
    }

    /**
     * Lanes are scanned from last to first, so a later lane wins where faces overlap. A section
     * value of 0 cannot be told apart from no hit.
     */
    public static final int getPickupValue(int point, int x, int pos) {
        for (int i = (segmentLanes[point]).length; --i >= 0;) {
            final int lane = segmentLanes[point][i];
            if ((scoreA[lane]) == 0) {

                final int faceL = segmentX(point, pos, i);
                final int faceR = segmentY(point, pos, i);

                if (faceL <= x && faceR >= x) {
                    return sectionValues[lane];
                }
            }
        }

        return 0;
    }

    public static final int getMarkerType(int point, int x, int pos) {
        int l;
        int faceL, faceR;
        for (int i = (segmentLanes[point]).length; --i >= 0;) {
            l = segmentLanes[point][i];
            // Kind 0 means no marker, so those sections are skipped.
            if (sectionKinds[l] != 0 && (scoreA[l]) == 0) {
                faceL = segmentX(point, pos, i);
                faceR = segmentY(point, pos, i);
                if (faceL <= x && faceR >= x) {
                    return sectionKinds[l];
                }
            }
        }
        return 0;
    }

    private static final int findBlocker(int leftEdge, int rightEdge, int limit, int pos, int angle, int point) {
        int l;
        int faceL;
        final int[] lanes = segmentLanes[point];
        for (int i = 0; i < lanes.length; i++) {
            l = lanes[i];
            // Only sections with scoreA 1 and a zero second cameraX value block. The first such
            // lane in order decides the result, and 0 means no blocker.
            if (scoreA[l] == 1 && (cameraX[((l << 1) + 1)]) == 0) {
                faceL = segmentX(point, leftEdge, i);
                if (segmentX(point, angle, i) > pos) {
                    if (limit > faceL) {
                        return faceL - limit;
                    }
                } else if (rightEdge < faceL) {
                    return faceL - rightEdge;
                }
            }
        }

        return 0;
    }

    /**
     * Its arguments go positionally into findBlocker's (leftEdge, rightEdge, limit, pos, angle,
     * point). The result with the larger magnitude wins, and a tie goes to collision2.
     */
    public static final int pickCollision(int newPos, int oldPos, int dir1, int dir2, int limit, int ups, int point) {
        int collision1 = findBlocker(dir2, newPos, oldPos, limit, ups, point);
        int collision2 = findBlocker(dir1, newPos, oldPos, limit, ups, point);

        return abs(collision1) > abs(collision2) ? collision1 : collision2;
    }


    /**
     * This always tests lane 1, so the point needs at least two lanes. The left overlap is checked
     * first and returns a positive push; the right one returns a negative push.
     */
    public static final int getOverlapOffset(int left, int right, int pos, int point) {
        int leftEdge = segmentX(point, pos, 1);
        int rightEdge = segmentY(point, pos, 1);

        if (left < leftEdge) {
            return leftEdge - left;
        } else if (right > rightEdge) {
            return rightEdge - right;
        }

        return 0;
    }


    /**
     * Returns {push, edgeDelta, firstIndex}. It only considers blocks whose edge lies between the
     * wrapped ends, and skips blocks with a positive first bound.
     */
    public static final int[] findSpriteHit(int leftEdge, int rightEdge,
            int y1, int y2,
            int y, int point) {

        int z1 = positiveMod(leftEdge, trackLength);
        int z2 = positiveMod(rightEdge, trackLength);

        int collisionRadD2 = y / 2;
        int minX = min(y1 - collisionRadD2, y2 - collisionRadD2);
        int maxX = max(y1 + collisionRadD2, y2 + collisionRadD2);
        int leftDistX, rightDistX;

        int j;
        int firstIndex = (j = findThresholdIndex(z1, point) + 1) - 1;

        while (j < blockCount && (layerEdges[j]) <= z2) {
            if ((layerBounds[j << 1]) > 0) {
                j++;
                continue;
            }
            // horizontal extent of the block
            final int[] lanes = new int[2];
            if (layerKind[j] >= 1) {
                lanes[0] = layerOffsets[j << 1];
                lanes[1] = layerOffsets[(j << 1) + 1];
            } else if (layerKind[j] == 0) {
                // For kind 0 the width comes from bodySizes, so blockTypes must be 0..5. For
                // example, type 1 gives half-width 79900 / 2 = 39950.
                int halfWidth = bodySizes[blockTypes[j]][0] / 2;
                int centerX = layerOffsets[j << 1];
                lanes[0] = centerX - halfWidth;
                lanes[1] = centerX + halfWidth;
            }
            if (lanes[0] <= maxX && lanes[1] >= minX) {
                leftDistX = lanes[0] - maxX;
                rightDistX = lanes[1] - minX;

                // The smaller push direction is chosen. A push larger than half of y is reported
                // as {y, distance from z2 to the block edge} instead.
                if (-leftDistX < rightDistX) {
                    if (-leftDistX > collisionRadD2) {
                        return new int[] { y, (layerEdges[j]) - z2, firstIndex };
                    }
                    return new int[] { leftDistX, 0, firstIndex };
                }
                if (rightDistX > collisionRadD2) {
                    return new int[] { y, (layerEdges[j]) - z2, firstIndex };
                }
                return new int[] { rightDistX, 0, firstIndex };
            }
            j++;
        }
        return new int[] { 0, 0, firstIndex };
    }

    /**
     * Returns the section index, not the lane position, or -1 when no lane has kind 2.
     */
    public static final int findSpecialIndex(int point, int x) {
        for (int i = 0; i < (segmentLanes[point]).length; i++) {
            if ((sectionKinds[segmentLanes[point][i]]) == 2 ) {
                return segmentLanes[point][i];
            }
        }
        return -1;
    }

    public static final int abs(int a) {
        return (a < 0) ? -a : a;
    }

    public static final int min(int a, int b) {
        return a < b ? a : b;
    }

    public static final int max(int a, int b) {
        return a > b ? a : b;
    }



    private static int wrapModulo(int z, int x, int y) {
        int zAdjusted = 0;
        zAdjusted = z % y;
        return (zAdjusted >= 0) ? zAdjusted : (zAdjusted + y);
    }

    /**
     * Java's % keeps the dividend's sign; for example positiveMod(-3, 10) = 7. y must be positive.
     */
    public static final int positiveMod(int x, int y) {
        int result = x % y;
        return result >= 0 ? result : result + y;
    }


    public static final int clamp(int x, int min, int max) {
        return x < min ? min : (x > max ? max : x);
    }

    public static final boolean inRange(int x, int min, int max) {
        return x >= min && x <= max;
    }

    /**
     * Returns a value in [min, max-1]. For example, (5, 8) yields 5, 6 or 7. The remainder is
     * always smaller in magnitude than max-min, so abs keeps it in range. max == min divides by
     * zero.
     */
    public static final int randomRange(Random r, int min, int max) {
        return min + abs((r.nextInt() % (max - min)));
    }



    /**
     * Each flag value selects its own string set. The two-letter tokens %LB and %RB are replaced
     * before %L and %R so the shorter tokens cannot match the start of the longer ones.
     */
    private static String expandTags(String s) {
        if (pendingFlag == 1) {
            s = replaceToken(s, "%LB", strings[163]);
            s = replaceToken(s, "%RB", strings[164]);
            s = replaceToken(s, "%L", strings[165]);
            s = replaceToken(s, "%R", strings[166]);
            s = replaceToken(s, "%B", strings[167]);
            s = replaceToken(s, "%P", strings[168]);
        } else if (pendingFlag == 2) {
            s = replaceToken(s, "%LB", strings[169]);
            s = replaceToken(s, "%RB", strings[170]);
            s = replaceToken(s, "%L", strings[171]);
            s = replaceToken(s, "%R", strings[172]);
            s = replaceToken(s, "%B", strings[173]);
            s = replaceToken(s, "%P", strings[174]);
        } else {
            s = replaceToken(s, "%LB", strings[175]);
            s = replaceToken(s, "%RB", strings[176]);
            s = replaceToken(s, "%L", strings[177]);
            s = replaceToken(s, "%R", strings[178]);
            s = replaceToken(s, "%B", strings[179]);
            s = replaceToken(s, "%P", strings[180]);
        }
        return s;
    }


    private static void resetState() {
        bonusCount = 0;
        bonusSpeed = 0;

        initRenderer();
    }


    private static void resetPhase() {
        pendingLevel = 0;
        pendingVibrate = false;
    }

    private static final void loadCurrentPoint() {
        Actor actor = players[playerIndex];
        pendingX = actor.posX;
        pendingY = actor.posY;
        // The stored rotation is the actor's rotation less 655360.
        pendingRot = (actor.rotation) - 655360;
        pendingState = pendingLevel;
    }



    public static final void startFinish() {
        // Only state 7 moves to 8, with the deadline 400 past boardHeight; calls in any other
        // state do nothing.
        if (pendingLevel == 7) {
            pendingLevel = 8;
            scriptDeadline = boardHeight + 400;
        }
    }


    private static void showMainMenu(int id) {
        int item = spriteIds[levelIndex];
        selectItem(item);
        if (gameMode == 3) {
            if (isNewGameAllowed()) {
                dialogMode = 0;
            } else {
                dialogMode = 7;
                requestNext = true;
            }
        }
        setTransition(popMessageResult(), 1);
    }

    private static void showOptionsMenu(int menuId) {
        boolean alertEnabled;
        alertEnabled = (count != 0 && gameMode != 3);
        String[] items;
        // Item and value arrays must stay the same length: five items with menuValuesC, four with
        // menuValuesD. strings[33] pairs with value 24.
        if (alertEnabled) {
            items = new String[] {
                strings[32],
                strings[33],
                strings[34],
                strings[35],
                strings[36]
            };
        } else {
            items = new String[] {
                strings[32],
                strings[34],
                strings[35],
                strings[36]
            };
        }
        int menu = allocateTitled(20, null, null, -1);
        sideMenuIndex = allocateEntry(20);
        showMenu(menu, items, alertEnabled ? menuValuesC : menuValuesD);
        setFocusIndex(sideMenuIndex, menuCursor);
        replacePending(menu, sideMenuIndex);
        setCellValue(menu, 1, 1);
        setTransition(menu, menuId);
    }

    private static void showHelpMenu(int id) {
        selectItem(70);
        int dialogId = allocateTitled(2, null, null, -1);

        slotMenuIndex = allocateEntry(2);
        setScrollMode(true);
        String[] labels = new String[] {
            strings[38],
            strings[39],
            strings[34],
            strings[35],
            strings[40],
            strings[41]
        };
        // The arrays are sized by menuValuesA, so labels must not be longer than it.
        int[] compacted = new int[menuValuesA.length];
        String[] finalLabels = new String[menuValuesA.length];
        int finalCount = 0;
        for (int i = 0; i < labels.length; i++) {
            finalLabels[finalCount] = labels[i];
            compacted[finalCount] = menuValuesA[i];
            finalCount++;
        }
        showMenu(slotMenuIndex, finalLabels, compacted);
        setFocusIndex(slotMenuIndex, menuIndex);
        replacePending(dialogId, slotMenuIndex);
        setCellValue(dialogId, 1, 15);
        setTransition(dialogId, id);
    }

    private static void showSoundMenu(int id) {
        int dialogId = allocateTitled(3, null, null, -1);
        String[] listItems = {
            strings[42],
            strings[43],
            strings[44]
        };
        // The option order 0, 2, 1 matches menuValuesB {20, 22, 21}: each row's value minus 20 is
        // its option index. For example, row two has value 22 and option 2.
        boolean[] flags = {
            isOptionEnabled(0),
            isOptionEnabled(2),
            isOptionEnabled(1)
        };
        toggleMenuIndex = allocateEntry(3);
        setScrollMode(true);
        showMenuWithEnabled(toggleMenuIndex,
                listItems,
                menuValuesB,
                flags);
        setFocusIndex(toggleMenuIndex, lastResult);
        replacePending(dialogId, toggleMenuIndex);
        setCellValue(dialogId, 1, 1);
        setTransition(dialogId, id);
    }

    private static void showNameMenu(int id) {
        String title = strings[45];
        int dialogId = allocateTitled(4, title, null, -1);
        if (playerName2 != null) {
            replacePending(dialogId, allocateEditor(7, playerName2, 4, strings[46]));
        } else {
            replacePending(dialogId, allocateEditor(7, "", 4, strings[46]));
        }
        setTransition(dialogId, id);
    }


    private static void showSpeedMenu(int id) {
        int dialogId = allocateTitled(5, strings[47], null, -1);
        levelMenuIndex = allocateEntry(5);
        String[] components = new String[11];
        int[] components2 = new int[11];
        int i = 11;
        while (--i >= 0) {
            components[i] = getMenuLabel(i);
            // Row i carries value 150 + i, so 0..10 maps to 150..160.
            components2[i] = i + 150;
        }
        showMenu(levelMenuIndex, components, components2);
        replacePending(dialogId, levelMenuIndex);
        setFocusIndex(levelMenuIndex, lastAction2);
        setCellValue(dialogId, 1, 6);
        setTransition(dialogId, id);
    }

    private static void showLevelMenu(int id) {
        int dialogId = allocateTitled(6, strings[48], null, -1);
        optionMenuIndex = allocateEntry(6);
        String[] items = new String[18];
        String[] labels = new String[18];
        int[] values = new int[18];
        int[] indh = new int[18];
        boolean[] flags = new boolean[18];
        int i = 18;
        while (--i >= 0) {
            items[i] = getHelpLabel(i);
            labels[i] = Integer.toString(i + 1);
            indh[i] = i;
            // Row i carries value 100 + i, and its label is the 1-based number.
            values[i] = i + 100;
            // A level is selectable on difficulty 3 or when its lastOrder entry is 1, so lastOrder
            // needs at least 18 entries.
            flags[i] = (difficulty == 3 || (lastOrder [i]) == 1);
        }
        showMenuFull(optionMenuIndex,
                items,
                values,
                flags,
                labels,
                indh);
        replacePending(dialogId, optionMenuIndex);
        setFocusIndex(optionMenuIndex, lastKey3);
        setCellValue(dialogId, 1, 1);
        setTransition(dialogId, id);
    }


    private static void showResultMenu(int itemIndex) {
        int level = activeSlot;
        String title = getHelpLabel(level);
        int dialogId = allocateTitled(7, title, Integer.toString(level + 1), level);
        StringBuffer sb = new StringBuffer();
        // The 18 entries are indexed by level, so activeSlot must be 0..17.
        sb.append((new String[] {
                    strings[127],
                    strings[128],
                    strings[129],
                    strings[130],
                    strings[131],
                    strings[132],
                    strings[133],
                    strings[134],
                    strings[135],
                    strings[136],
                    strings[137],
                    strings[138],
                    strings[139],
                    strings[140],
                    strings[141],
                    strings[142],
                    strings[143],
                    strings[144]
                })[level])
                .append("<c1>\n\n").append(strings[49])
                .append(" ");
        // A stored time of 0 means no time yet and shows the dashed placeholder.
        sb.append((currentOrder[level]) == 0 ? "--:--.--" : formatTime((currentOrder[level])));
        final String text = sb.toString();
        int theme = themeIndex;
        boolean saveEnabled = hasSave;
        int slot = allocSlot(10);
        labelText = text;
        optionValue = theme;
        showCounter = saveEnabled;
        lineSpacing = 4;
        lastOption = 44;
        menuRow = 0;
        menuX = 0;
        int height = getRightLimit(lastOption);
        int w1 = measureLabel(lookupWidth(34));
        int w2 = getLineHeight(fontIndex);
        // text area: limit minus margins and the taller of the two line heights
        menuHeight2 = height - 10 - 4;
        menuHeight2 = menuHeight2 - (6 + max(w1, w2));
        layoutText(labelText, barWidth - 4, menuHeight2, lineSpacing);
        // If the text does not fit at barWidth, it is laid out again at the narrower innerLeft
        // width to make room for the selector.
        showSelector = (textViewRange() < textScrollRange());
        if (showSelector) {
            layoutText(labelText, innerLeft - 4, menuHeight2, lineSpacing);
        }
        replacePending(dialogId, slot);
        setCellValue(dialogId, 0, 0);
        if (difficulty == 1) {
            setCellValue(dialogId, 1, 1);
        } else {
            setCellValue(dialogId, 1, 6);
        }
        setTransition(dialogId, itemIndex);
    }



    private static void showRecordMenu(int menuId) {
        String label;
        if (currentMode == 5) {
            label = strings[50];
        } else {
            label = strings[51];
        }
        int dialogId = allocateTitled(8, label, null, -1);
        selectedSlot = 0;
        barRow = 44;
        recalcSlotSums();
        // displaySlots shares the slotSums array rather than holding a copy.
        displaySlots = slotSums;
        animActive = 0;
        replacePending(dialogId, allocSlot(8));
        setCellValue(dialogId, 0, 0);
        setCellValue(dialogId, 1, 1);
        setTransition(dialogId, menuId);
    }

}

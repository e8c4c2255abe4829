import java.util.Random;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameState extends MIDlet {
    static GameCanvas display;
    private static SensorReader menuState = null;
    private static int pendingCommand;
    private static int[] frameData = new int[105];
    private static int[] counters = new int[15];
    private static final Font[] fonts = new Font[3];
    private static final byte[][] dataBlocks = new byte[3][];
    private static final byte[][] dataBlocksAlt = new byte[3][];
    private static int[] cachedLayout;
    private static String[] strings = null;
    private static int counter;
    private static final byte[][] byteData = new byte[0][];
    private static final Image[][] imageSets = new Image[2][];
    static BluetoothClient atlas;
    public static boolean paused = false;
    public static volatile byte[] buffer;
    private static L2CAPConnectionNotifier notifier;
    /**
     * Static fields initialise in textual order, so this reads baseX before its own initializer
     * has run and gets 0.
     */
    public static int buildNumber = GameState.baseX;
    private static int[] lastScores = new int[3];
    private static int curX;
    private static int bonusCount;
    private static int bonusSpeed;
    private static final int[] laneOrder = {2, 5, 16, 3, 17, 4, 0, 7, 9, 21, 20, 18, 15, 14, 10, 13, 6, 19, 1, 12, 11, 8};
    private static boolean endFlag;
    private static int difficulty;
    public static Random random3 = new Random();
    private static final String[] menuNames = {"FINISH", "UNLOCKNONE", "UNLOCKWARMUP", "UNLOCKALL", "UNLOCKFIRST",
            "UNLOCKSECOND", "UNLOCKTHIRD", "UNLOCKLAST", "ENDSEASON"};
    private static int headerSprite;
    private static int[] scoreA;
    private static int[] scoreB;
    public static int[] cameraX;
    private static int[] tileHeights;
    private static int eventsHandled;
    private static int historyCount;
    private static int[] tileScale;
    private static int[][] matchTable;
    private static int blockCount;
    private static byte[] layerKind;
    private static int[] layerOffsets;
    private static int[] layerBounds;
    private static int[] layerEdges;
    private static byte[] blockTypes;
    private static byte[] layerColorB;
    private static int[] layerShade;
    private static int[] drawOrder;
    private static int[] drawKeys;
    private static final int[][] bodySizeTable = {{134663, 283690}, {79900, 84388}, {217256, 278303}, {231620, 96957},
            {161595, 94264}, {109525, 107730}};
    private static int[][] cachedArrays = new int[11][];
    public static int gameMode;
    public static int boardHeight;
    private static int pendingStep;
    public static int currentRound;
    private static int playerIndex;
    public static Actor[] players;
    public static int count;
    private static boolean showStars;
    public static int screenWidth = GameCanvas.screenWidth;
    public static int screenHeight = GameCanvas.screenHeight;
    private static int rowStride;
    /**
     * Pixel index is y * rowStep + x * colStep, with one pixels row per screen width.
     */
    private static int rowStep = GameState.rowStride = GameState.screenWidth;
    private static int colStep = 1;
    static int[] pixels;
    private static Graphics screenGraphics;
    private static int[] starX = new int[320];
    private static int[] starY = new int[320];
    private static int[] starAngle = new int[8];
    private static int[] starColor = new int[8];
    private static int lastTime;
    private static final int[] bufferSizes = new int[3];
    private static final byte[][] cachedIcons = new byte[1][];
    private static final byte[][][] cachedSprites = new byte[1][][];
    private static int[] frameBuffer;
    private static int menuHeight;
    private static int lastScroll;
    private static int[] slotW = new int[12];
    private static int[] slotH = new int[12];
    private static byte[][] slotPixels = new byte[12][];
    private static int[] slotPalette = new int[12];
    private static final short[][] spriteOffsets = new short[16][];
    private static final int[][] spriteFrames = new int[16][];
    public static int trackLength;
    private static int segmentCount;
    private static int[] segmentStarts;
    private static int[][] segmentLanes;
    private static int cursorPos;
    private static int colorFrom;
    private static int colorTo;
    public static int baseX = GameCanvas.screenWidth;
    public static int baseY = GameCanvas.screenHeight;
    private static Random random2 = new Random();
    private static int barHeight2;
    private static int rightMargin;
    private static int boxHeight;
    private static int barHeight;
    private static int barWidth;
    private static int[] barColors;
    private static final int[] itemTypes;
    private static boolean hasLegend;
    private static int rowY;
    private static int pendingX2;
    private static String subtitle;
    private static String subtitleAlt;
    private static int subtitleFlags;
    private static int[][] cellValues;
    private static int[] hintIcons;
    private static int maxHeight;
    private static StringBuffer inputBuffer;
    private static int cursorPos2;
    private static int blinkTick;
    private static String editPrefix;
    private static int menuX;
    private static int menuY;
    private static boolean showSelector;
    private static int lastOption;
    private static int menuHeight2;
    private static boolean showCounter;
    private static int optionValue;
    private static final int fontIndex;
    private static int titleIndex;
    private static int titleFrame;
    private static int bannerId;

    /**
     * Paints one screen element chosen by itemTypes[index]; types outside 1 to 10 draw nothing.
     * Type 1 renders the 3D race view and HUD into pixels and onto graphics.
     */
    private static void drawState(int index, Graphics graphics) {
        switch (itemTypes[index]) {
            case 1:
                {
                    Graphics graphics1 = graphics;
                    Graphics graphics2 = graphics1;
                    Actor actor = players[playerIndex];
                    lastScores[0] = actor.x;
                    // lastScores holds the camera position: the followed actor's x and z, and 1.5
                    // units (98304) above its y. The depth math below measures from lastScores[2].
                    lastScores[1] = actor.y + 98304;
                    lastScores[2] = actor.z;
                    prepareActor(actor);
                    screenGraphics = graphics2;
                    int[] path = buildPath(cursorPos);
                    int[] point;
                    // A ground point 15 units (983040 = 15 << 16) ahead of the camera. Its screen
                    // row is the horizon, and the depth walk starts at the same distance.
                    projectPoint(point = new int[2], new int[]{0, 0, lastScores[2] + 983040});
                    int horizon = point[1];
                    int colorStart = colorFrom;
                    int colorEnd = colorTo;
                    int shadeRgb = colorStart;
                    int shadeSteps = horizon;
                    // sky gradient down to the horizon, channels kept in 8.16 fixed point
                    int shadeR = shadeRgb & 0xff0000;
                    int shadeG = (shadeRgb & 0xff00) << 8;
                    int shadeB = (shadeRgb & 0xff) << 16;
                    int endR = colorEnd & 0xff0000;
                    int endG = (colorEnd & 0xff00) << 8;
                    int endB = (colorEnd & 0xff) << 16;
                    // The horizon must not be 0, since these divisions run before the loop. Red
                    // from 0 to 255 over 51 rows gives a step of 255 * 65536 / 51 = 327680, which
                    // is 5 per row.
                    int stepR = (endR - shadeR) / shadeSteps;
                    int stepG = (endG - shadeG) / shadeSteps;
                    int stepB = (endB - shadeB) / shadeSteps;
                    for (int row = 0; row < shadeSteps + 0; row++) {
                        fillRow(0, baseX, row, shadeR >> 16 << 16 | shadeG >> 16 << 8 | shadeB >> 16);
                        shadeR += stepR;
                        shadeG += stepG;
                        shadeB += stepB;
                    }
                    int time = currentTime();
                    // scrolling background layers, tiled horizontally
                    for (int seg = 0; seg < path.length / 3; seg++) {
                        int segY = 73 * path[seg * 3 + 1] / 96;
                        int segPhase = multiplyFixed(time, path[seg * 3 + 2]) >> 16;
                        int slot;
                        // path holds three ints per layer: slot id plus 8, a vertical offset
                        // (scaled by 73/96 into segY), and a scroll rate multiplied with the
                        // current time.
                        int sprite = slot = ensureSlot(path[seg * 3] - 8, 1);
                        // slotPalette holds a palette number plus one; the minus one turns it into
                        // an index into cachedArrays.
                        int palette = slotPalette[sprite] - 1;
                        int sw = slotW[slot];
                        int sh = slotH[slot];
                        // Starts one tile left of the phase. Java's % can be negative, so this
                        // keeps x = 0 covered for any phase.
                        for (int sx = segPhase % sw - sw; sx < GameCanvas.screenWidth; sx += sw) {
                            int pal = palette;
                            int spr = slot;
                            int dy = horizon + segY - sh;
                            int dx = sx;
                            int[] px = pixels;
                            int pw = slotW[spr];
                            int ph = slotH[spr];
                            int x0 = clamp(dx, 0, screenWidth);
                            int x1;
                            if ((x1 = clamp(dx + pw, 0, screenWidth)) != x0) {
                                int y0 = clamp(dy, 0, screenHeight);
                                int y1;
                                if ((y1 = clamp(dy + ph, 0, screenHeight)) != y0) {
                                    int cw = x1 - x0;
                                    int chh = y1 - y0;
                                    byte[] spix = slotPixels[spr];
                                    int[] spal = cachedArrays[pal];
                                    // Copies from the bottom-right visible corner backwards,
                                    // reading the slot row by row (x + y * width). Palette index 0
                                    // is skipped, so it is transparent.
                                    int srcPos = x0 - dx + cw - 1 + (y0 - dy + chh - 1) * pw;
                                    int dstPos = (x1 - 1) * colStep + (y1 - 1) * rowStep;
                                    int srcSkip = pw - cw;
                                    int dstSkip = rowStep - cw * colStep;
                                    int rows = chh;
                                    while (--rows >= 0) {
                                        int cols = cw;
                                        while (--cols >= 0) {
                                            byte pixel;
                                            if ((pixel = spix[srcPos]) != 0) {
                                                px[dstPos] = spal[pixel & 0xff];
                                            }
                                            dstPos -= colStep;
                                            srcPos--;
                                        }
                                        dstPos -= dstSkip;
                                        srcPos -= srcSkip;
                                    }
                                }
                            }
                        }
                    }
                    int ex = curveRate(lastScores[2], players[playerIndex].curvature);
                    int lx = lastScores[2] + 983040;
                    int ly = lastScores[2] + 983040;
                    // Whole track lengths added to depths so segments and actors line up across
                    // the start line. It is reduced by one track length each time the walk passes
                    // segment 0.
                    int lz = getOverlapOffset(lx) * trackLength;
                    int yIdx = getMarkerType(lx, players[playerIndex].curvature);
                    int curT;
                    lastTime = curT = findThresholdIndex(ly, lastTime);
                    int m = wrapModulo(ly - 1, 0, trackLength);
                    drawOrder = new int[players.length];
                    drawKeys = new int[players.length];
                    // The key is the distance from m back to each actor, wrapped to the track. The
                    // depth walk takes drawOrder from index 0 on and meets actors only if the
                    // order runs from the smallest key up.
                    for (int pi = 0; pi < players.length; pi++) {
                        drawKeys[pi] = positiveMod(m - players[pi].z, trackLength);
                        drawOrder[pi] = pi;
                    }
                    copyTable(drawOrder, drawKeys);
                    int first = drawOrder[0];
                    // ws is the sideways shift at a depth from the curve. Each slice uses the
                    // value at its far edge (prevWs) and at its near edge.
                    int ws = scaleByRate(lx - lastScores[2], ex);
                    // walk the track from far to near, drawing road, scenery and actors in depth order
                    while (lx > lastScores[2] + 32768) {
                        int h0 = max(segmentStarts[yIdx] + lz, lastScores[2] + 32768);
                        int kk = 0;
                        int h1;
                        // Slices the segment into pieces that end on whole-unit boundaries. A
                        // depth on a boundary steps one full unit; anything else steps down to the
                        // unit below. Starting at 3.25 units (212992), the slice edges go 196608,
                        // then 131072, and so on. The stripe colour picked from matchTable is
                        // therefore constant within a slice.
                        for (int cur = lx; cur > h0; cur = h1) {
                            if ((cur & 0xffff) == 0) {
                                h1 = max(cur - 65536, h0);
                            } else {
                                h1 = max(cur & ~0xffff, h0);
                            }
                            // Also cuts the slice at the next scenery block edge, so the block
                            // loop below finds a block edge exactly equal to h1.
                            if (curT >= 0 && cur > layerEdges[curT] + lz) {
                                h1 = max(h1, layerEdges[curT] + lz);
                            }
                            // Also cuts at the next actor's depth. kk keeps that depth so the
                            // actor loop fires when h1 reaches it.
                            if (first >= 0 && (kk = positiveMod(players[first].z, trackLength) + lz) <= cur) {
                                h1 = max(h1, kk);
                            }
                            int curA = cur;
                            int prevWs = ws;
                            ws = scaleByRate(h1 - lastScores[2], ex);
                            int wsA = prevWs;
                            int wsB = ws;
                            int curB = curA;
                            int hB = h1;
                            int lane = yIdx;
                            int[] lanes = segmentLanes[lane];
                            for (int li = 0; li < lanes.length; li++) {
                                if (li != 1) {
                                    if (scoreA[lanes[li]] == 1) {
                                        // vertical strip, filled column by column
                                        int xa = segmentX(lane, hB, li) + wsB;
                                        int ya = segmentY(lane, hB, li);
                                        int xb = segmentX(lane, curB, li) + wsA;
                                        int yb = segmentY(lane, hB, li);
                                        int hA = tileHeights[lanes[li]];
                                        int hB2 = scoreB[lanes[li]];
                                        int x1v = hA;
                                        int y1v = curB;
                                        int y2v = yb;
                                        int x2v = xb;
                                        int yy = hB;
                                        int xx = ya;
                                        int xStart = xa;
                                        // computeDepthA results are used as screen rows and
                                        // computeDepthB results as screen columns. The lines below
                                        // clamp them to screenHeight and screenWidth respectively.
                                        int o0 = computeDepthA(xx, yy);
                                        int o1 = computeDepthA(xx + x1v, yy);
                                        int o2 = computeDepthA(y2v, y1v);
                                        int o3 = computeDepthA(y2v + x1v, y1v);
                                        int n0 = computeDepthB(xStart, yy);
                                        int n1;
                                        // Edges that project to the same column draw nothing. This
                                        // check also keeps n1 - n0, the divisor just below,
                                        // nonzero.
                                        if ((n1 = computeDepthB(x2v, y1v)) != n0) {
                                            int e2 = clamp(min(n0, n1), 0, GameCanvas.screenWidth);
                                            int e3 = clamp(max(n0, n1), 0, GameCanvas.screenWidth);
                                            // Top and bottom rows are carried in 16.16 and
                                            // advanced once per column. They start at the clipped
                                            // column e2, not at the projected edge.
                                            int a1 = interpolate(n1, n0, o2 << 16, o0 << 16, e2);
                                            int stA = (o2 - o0 << 16) / (n1 - n0);
                                            int a2 = interpolate(n1, n0, o3 << 16, o1 << 16, e2);
                                            int stB = (o3 - o1 << 16) / (n1 - n0);
                                            // Floor division that also works for negative depths.
                                            // For yy = -1 with a scale of 65536, (0 / 65536) - 1
                                            // gives -1, where plain / would give 0. The stripe
                                            // index then wraps into the colour table.
                                            int bi2 = positiveMod(yy >= 0 ? yy / tileScale[hB2] : (yy + 1) / tileScale[hB2] - 1,
                                                    matchTable[hB2].length);
                                            int col = matchTable[hB2][bi2];
                                            for (int px2 = e2; px2 < e3; px2++) {
                                                fillColumn(px2, a2 >> 16, a1 >> 16, col);
                                                a1 += stA;
                                                a2 += stB;
                                            }
                                        }
                                    } else {
                                        int k = segmentX(lane, hB, li);
                                        int l = segmentY(lane, hB, li);
                                        // An edge pair of -100 and +100 units (6553600 = 100 <<
                                        // 16) marks a lane treated as full width. It is filled
                                        // edge to edge per row, without projecting its sides.
                                        if (k == -6553600 && l == 6553600) {
                                            // full-width band, shaded by depth
                                            int sIdx = scoreB[lanes[li]];
                                            int yA = curB;
                                            int yB = hB;
                                            int o = computeDepthA(0, yB);
                                            int o1b;
                                            // Equal rows mean the band has no height on screen.
                                            // This also guards the division by o1b - o.
                                            if ((o1b = computeDepthA(0, yA)) != o) {
                                                int e2 = clamp(min(o, o1b), 0, GameCanvas.screenHeight);
                                                int e3 = clamp(max(o, o1b), 0, GameCanvas.screenHeight);
                                                int tIdx = positiveMod(yB / tileScale[sIdx], matchTable[sIdx].length);
                                                // Inverse depth: 2^30 / (dz >> 2) is about 2^32 /
                                                // dz, which is 1/dz in 16.16 without needing a 2^32
                                                // literal. For example, dz = 2 units (131072) gives
                                                // 32768, which is 0.5. Inverse depth is interpolated
                                                // linearly down the screen rows so the shading stays
                                                // perspective-correct.
                                                int ia = 1073741824 / (yB - lastScores[2] >> 2);
                                                int ib = 1073741824 / (yA - lastScores[2] >> 2);
                                                int a1 = interpolate(o1b, o, ib, ia, e2);
                                                int stc = (ib - ia) / (o1b - o);
                                                for (int yy2 = e2; yy2 < e3; yy2++) {
                                                    // Turns the interpolated inverse back into a depth
                                                    // with the same trick. 32768 gives 2^30 / 8192 =
                                                    // 131072, which is 2 units.
                                                    int inv = 1073741824 / (a1 >> 2);
                                                    int tone = computeShade(matchTable[sIdx][tIdx], inv);
                                                    a1 += stc;
                                                    fillRow(0, baseX, yy2, tone);
                                                }
                                            }
                                        } else {
                                            // horizontal strip between two projected edges, shaded by depth
                                            int xa = k + wsB;
                                            int hs = tileHeights[lanes[li]];
                                            int xb = segmentX(lane, curB, li) + wsA;
                                            // In this branch segmentX and segmentY both give x
                                            // values: the two side edges of the lane. Both are
                                            // shifted by the curve offset and projected to
                                            // columns.
                                            int yb = segmentY(lane, curB, li) + wsA;
                                            int hs2 = tileHeights[lanes[li]];
                                            int sIdx = scoreB[lanes[li]];
                                            int cA = curB;
                                            int cB2 = hs2;
                                            int cC2 = yb;
                                            int cD2 = xb;
                                            int cE2 = hB;
                                            int cF2 = hs;
                                            int cG2 = l + wsB;
                                            int n0 = computeDepthB(xa, cE2);
                                            int n1 = computeDepthB(cG2, cE2);
                                            int n2 = computeDepthB(cD2, cA);
                                            int n3 = computeDepthB(cC2, cA);
                                            int o0 = computeDepthA(cF2, cE2);
                                            int o1c;
                                            // Each row gets an inverse depth for shading plus left
                                            // and right columns, all stepped linearly from the far
                                            // edge (o0) toward the near edge (o1c).
                                            if ((o1c = computeDepthA(cB2, cA)) != o0) {
                                                int ia = 1073741824 / (cE2 - lastScores[2] >> 2);
                                                int ib = 1073741824 / (cA - lastScores[2] >> 2);
                                                int e2 = clamp(min(o0, o1c), 0, GameCanvas.screenHeight);
                                                int e3 = clamp(max(o0, o1c), 0, GameCanvas.screenHeight);
                                                int a1 = interpolate(o1c, o0, ib, ia, e2);
                                                int stc = (ib - ia) / (o1c - o0);
                                                int a2 = interpolate(o1c, o0, n2 << 16, n0 << 16, e2);
                                                int stB = (n2 - n0 << 16) / (o1c - o0);
                                                int a3 = interpolate(o1c, o0, n3 << 16, n1 << 16, e2);
                                                int stD = (n3 - n1 << 16) / (o1c - o0);
                                                // Same floor division and wrap as in the vertical
                                                // strip: it picks one stripe colour per slice from
                                                // its far edge.
                                                int bi3 = positiveMod(cE2 >= 0 ? cE2 / tileScale[sIdx] : (cE2 + 1) / tileScale[sIdx] - 1,
                                                        matchTable[sIdx].length);
                                                int col2 = matchTable[sIdx][bi3];
                                                int yy3 = e2;
                                                int cnt = e3 - e2;
                                                while (--cnt >= 0) {
                                                    int tone = computeShade(col2, 1073741824 / (a1 >> 2));
                                                    a1 += stc;
                                                    fillRow(a2 >> 16, a3 >> 16, yy3, tone);
                                                    yy3++;
                                                    a2 += stB;
                                                    a3 += stD;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // scenery blocks standing at this depth
                            for (; layerEdges[curT] + lz == h1; curT = positiveMod(curT - 1, blockCount)) {
                                int pj = lz;
                                int pk = ws;
                                int pl = curT;
                                // Kinds of 1 or more are filled rectangles in layerShade colour,
                                // kind 0 is a scaled sprite, and negative kinds draw nothing.
                                if (layerKind[pl] >= 1) {
                                    int x1b = layerOffsets[pl << 1] + pk;
                                    int x2b = layerOffsets[(pl << 1) + 1] + pk;
                                    int y2b = layerBounds[(pl << 1) + 1];
                                    int y1b = layerBounds[pl << 1];
                                    int zb = layerEdges[pl] + pj;
                                    int colb = layerShade[pl];
                                    int[] p3 = new int[2];
                                    int[] p4 = new int[2];
                                    projectPoint(p3, new int[]{x1b, y2b, zb});
                                    projectPoint(p4, new int[]{x2b, y1b, zb});
                                    int px0 = p3[0];
                                    int py0 = p3[1];
                                    int wdt = p4[0] - p3[0];
                                    int hgt = p4[1] - p3[1];
                                    int cc = colb;
                                    int ph2 = hgt;
                                    int pw2 = wdt;
                                    int py2 = py0;
                                    int px2 = px0;
                                    // Left and top overhang is cut here; right and bottom are cut
                                    // by the clamps below.
                                    if (px0 < 0) {
                                        pw2 += px2;
                                        px2 = 0;
                                    }
                                    if (py2 < 0) {
                                        ph2 += py2;
                                        py2 = 0;
                                    }
                                    if (pw2 > 0 && ph2 > 0 && px2 < screenWidth && py2 < screenHeight) {
                                        int e2 = clamp(pw2, 0, screenWidth - px2);
                                        int e3 = clamp(ph2, 0, screenHeight - py2);
                                        int pos;
                                        // endPos is the last pixel of the row, inclusive.
                                        int endPos = (pos = py2 * rowStep + px2 * colStep) + (e2 - 1) * colStep;
                                        while (--e3 >= 0) {
                                            for (int q = pos; q <= endPos; q += colStep) {
                                                pixels[q] = cc;
                                            }
                                            pos += rowStep;
                                            endPos += rowStep;
                                        }
                                    }
                                } else if (layerKind[pl] == 0) {
                                    int x1c = layerOffsets[pl << 1] + pk;
                                    int y1c = layerBounds[pl << 1];
                                    int zc = layerEdges[pl] + pj;
                                    byte bt = blockTypes[pl];
                                    byte bt2 = layerColorB[pl];
                                    byte bt3 = bt;
                                    int zz = zc;
                                    int yy4 = y1c;
                                    int xx4 = x1c;
                                    int ad0 = ensureSprite(bt3 + 50);
                                    int sp;
                                    int spId = sp = spriteFrames[ad0][bt2];
                                    int spPal = slotPalette[spId] - 1;
                                    // bodySizeTable is indexed by block type and gives width then
                                    // height in position units, so block types must stay below 6.
                                    // The sprite is centred on x and stands on y.
                                    int bw = bodySizeTable[bt3][0];
                                    int bh2 = bodySizeTable[bt3][1];
                                    int[] q1;
                                    projectPoint(q1 = new int[2], new int[]{xx4 - bw / 2, yy4 + bh2, zz});
                                    int[] q2;
                                    projectPoint(q2 = new int[2], new int[]{xx4 + bw / 2, yy4, zz});
                                    int qx0 = q1[0];
                                    int qy0 = q1[1];
                                    int qx1 = q2[0];
                                    int qy1 = q2[1];
                                    int ssw = spPal;
                                    int ssp = sp;
                                    int sy1 = qy1;
                                    int sx1 = qx1;
                                    int sy0 = qy0;
                                    int sx0 = qx0;
                                    int[] tt = pixels;
                                    int e2 = clamp(sx0, 0, baseX);
                                    int e3;
                                    if ((e3 = clamp(sx1, 0, baseX)) != e2) {
                                        int e4 = clamp(sy0, 0, baseY);
                                        int e5;
                                        if ((e5 = clamp(sy1, 0, baseY)) != e4) {
                                            // scaled sprite blit with 20.12 fixed-point texture coordinates
                                            int fx0 = 4096 - (sx1 - e2 << 12) / (sx1 - sx0);
                                            int fy0 = 4096 - (sy1 - e4 << 12) / (sy1 - sy0);
                                            int fx1 = 0 + (e3 - sx0 << 12) / (sx1 - sx0);
                                            int fy1 = 0 + (e5 - sy0 << 12) / (sy1 - sy0);
                                            int sw2 = slotW[ssp];
                                            int sh2 = slotH[ssp];
                                            // Multiplying by size - 1 turns the fractions into
                                            // 20.12 texel coordinates that reach the last texel
                                            // exactly.
                                            int ux0 = fx0 * (sw2 - 1);
                                            int ux1 = fx1 * (sw2 - 1);
                                            int uy0 = fy0 * (sh2 - 1);
                                            int uy1 = fy1 * (sh2 - 1);
                                            int dux = (ux1 - ux0) / (e3 - e2);
                                            int duy = (uy1 - uy0) / (e5 - e4);
                                            byte[] spix2 = slotPixels[ssp];
                                            int[] spal2 = cachedArrays[ssw];
                                            // Adding half a texel (2048) makes the later shift
                                            // round to the nearest texel instead of truncating.
                                            int u0 = ux0 + 2048;
                                            int pos2 = e2 * colStep + e4 * rowStep;
                                            int cnt2 = e5 - e4;
                                            int vv0 = (uy0 & ~0xfff) + 2048;
                                            for (int xi = e2; xi < e3; xi++) {
                                                // This blit reads the slot column by column, at
                                                // index u * height + v. Each screen column walks
                                                // down one source column, and v restarts from vv0
                                                // for every column.
                                                int uvIdx = vv0 + (u0 & ~0xfff) * sh2;
                                                int pp = pos2;
                                                int cc2 = cnt2;
                                                while (--cc2 >= 0) {
                                                    byte b4;
                                                    if ((b4 = spix2[uvIdx >>> 12]) != 0) {
                                                        tt[pp] = spal2[b4 & 0xff];
                                                    }
                                                    uvIdx += duy;
                                                    pp += rowStep;
                                                }
                                                pos2 += colStep;
                                                u0 += dux;
                                            }
                                        }
                                    }
                                }
                            }
                            // actors standing at this depth
                            while (first >= 0 && kk == h1) {
                                Actor actor1 = players[first];
                                int pz = ws;
                                Actor actor2 = actor1;
                                if (!actor1.hidden) {
                                    int px3 = actor2.x + pz;
                                    int fy2 = actor2.y;
                                    int gz = actor2.z;
                                    int f1 = actor2.getFrame();
                                    int ssi = loadTileIndex(actor2.model);
                                    int[] q3;
                                    projectPoint(q3 = new int[2], new int[]{px3 - 65536, fy2 + 56912, gz});
                                    int[] q4;
                                    projectPoint(q4 = new int[2], new int[]{px3 + 65536, fy2, gz});
                                    // partMap is copied for each actor, so hiding part 9 for this
                                    // actor leaves the shared table unchanged. A mapped value of
                                    // -1 makes the composer skip that part.
                                    byte[] bsArr = new byte[Actor.partMap.length];
                                    System.arraycopy(Actor.partMap, 0, bsArr, 0, Actor.partMap.length);
                                    if ((actor2.reader.flags & 4) == 0) {
                                        bsArr[9] = -1;
                                    }
                                    int imgKind = computeSlot(35 + actor2.reader.colorIndex);
                                    int qa0 = q3[0];
                                    int qa1 = q3[1];
                                    int qb0 = q4[0];
                                    int qb1 = q4[1];
                                    boolean hflag = actor2.isFlipped();
                                    // Other actors are drawn scaled to their projected box; the
                                    // followed actor is copied unscaled.
                                    int nb = actor2 != players[playerIndex] ? 1 : 0;
                                    byte[] bsCopy = bsArr;
                                    int kindA = imgKind;
                                    int kindB = nb;
                                    boolean zflag = hflag;
                                    int qb1b = qb1;
                                    int qb0b = qb0;
                                    int qa1b = qa1;
                                    int qa0b = qa0;
                                    int f1b = f1;
                                    int ssb = ssi;
                                    // ssi also indexes cachedIcons and cachedSprites, which hold
                                    // one entry each, so it has to be 0 here.
                                    int tw = bufferSizes[ssi + 0];
                                    int th = bufferSizes[ssb + 1];
                                    int th2 = th;
                                    int tw2 = tw;
                                    // clear the first quarter, then double it twice to clear the whole buffer
                                    int cntFill = tw * th2 / 4;
                                    while (--cntFill >= 0) {
                                        frameBuffer[cntFill] = 0;
                                    }
                                    System.arraycopy(frameBuffer, 0, frameBuffer, tw2 * th2 / 4, tw2 * th2 / 4);
                                    System.arraycopy(frameBuffer, 0, frameBuffer, tw2 * th2 / 2, tw2 * th2 / 2);
                                    // compose the actor from its parts, four bytes per part, read backwards
                                    byte b1;
                                    // A frame holds b1 part records of four bytes each, read from
                                    // the end: part id, sprite frame, x offset, y offset. A
                                    // skipped part still consumes all four bytes, which is what
                                    // the extra minus 3 does.
                                    int fcount = (b1 = cachedIcons[ssb][f1b]) << 2;
                                    byte[] spr2 = cachedSprites[ssb][f1b];
                                    int ops = b1;
                                    while (--ops >= 0) {
                                        fcount--;
                                        byte b2;
                                        if ((b2 = bsCopy[spr2[fcount]]) == -1) {
                                            fcount -= 3;
                                            continue;
                                        }
                                        int ad = ensureSprite(b2 + 56);
                                        fcount--;
                                        byte b3 = spr2[fcount];
                                        int sId;
                                        int sId2 = sId = spriteFrames[ad][b3];
                                        int sw3 = slotW[sId2];
                                        int sh3 = slotH[sId];
                                        fcount--;
                                        // Entries 2 and 3 of each four-short frame record are the
                                        // anchor, subtracted so the part's offset refers to that
                                        // anchor.
                                        int ox = spr2[fcount] - spriteOffsets[ad][(b3 << 2) + 2];
                                        fcount--;
                                        int oy = spr2[fcount] - spriteOffsets[ad][(b3 << 2) + 3];
                                        byte[] spx = slotPixels[sId];
                                        int[] spl = cachedArrays[kindA];
                                        int sidx = 0;
                                        // frameBuffer is column-major with column height th2. Part
                                        // positions are not clipped here, so every part must lie
                                        // inside tw by th.
                                        int dst = oy + ox * th2;
                                        int rw = sw3;
                                        while (--rw >= 0) {
                                            int cl = sh3;
                                            while (--cl >= 0) {
                                                byte b4;
                                                if ((b4 = spx[sidx]) != 0) {
                                                    // Composed pixels get full alpha, so even black
                                                    // stays nonzero. The unscaled copy below treats 0 as
                                                    // "not drawn".
                                                    frameBuffer[dst] = 0xff000000 | spl[b4 & 0xff];
                                                }
                                                sidx++;
                                                dst++;
                                            }
                                            dst += th2 - sh3;
                                        }
                                    }
                                    if (kindB != 0) {
                                        if (zflag) {
                                            // The two calls differ only in the order of the 16.16
                                            // texture coordinates. Swapping them mirrors the actor
                                            // when isFlipped() is true.
                                            drawImageSlotExFlip(qa0b, qa1b, qb0b, qb1b, 65536, 0, 0, 65536, frameBuffer, tw2, th2);
                                        } else {
                                            drawImageSlotExFlip(qa0b, qa1b, qb0b, qb1b, 0, 0, 65536, 65536, frameBuffer, tw2, th2);
                                        }
                                    } else {
                                        // own actor is drawn unscaled
                                        int[] fb = frameBuffer;
                                        boolean zz1 = zflag;
                                        int hh = th2;
                                        int ww = tw2;
                                        int[] src = fb;
                                        int sy3 = qa1b;
                                        int sx3 = qa0b;
                                        int[] tt2 = pixels;
                                        int e2b = clamp(sx3, 0, screenWidth);
                                        int e3b;
                                        if ((e3b = clamp(sx3 + ww, 0, screenWidth)) != e2b) {
                                            int e4b = clamp(sy3, 0, screenHeight);
                                            int e5b;
                                            if ((e5b = clamp(sy3 + hh, 0, screenHeight)) != e4b) {
                                                int wcw = e3b - e2b;
                                                int wch = e5b - e4b;
                                                // Starts at the bottom-right visible cell of the
                                                // column-major source. The destination starts at the
                                                // right edge, or at the left edge when flipped, so
                                                // the image is mirrored by walking columns the other
                                                // way.
                                                int si = (e2b - sx3 + wcw - 1) * hh + (e4b - sy3 + wch - 1);
                                                int di = (e5b - 1) * rowStep + (zz1 ? e2b : e3b - 1) * colStep;
                                                int dstep = zz1 ? -colStep : colStep;
                                                int dskip = hh - wch;
                                                int cx = wcw;
                                                while (--cx >= 0) {
                                                    int cy = wch;
                                                    while (--cy >= 0) {
                                                        int pv;
                                                        if ((pv = src[si]) != 0) {
                                                            tt2[di] = pv;
                                                        }
                                                        di -= rowStep;
                                                        si--;
                                                    }
                                                    // Undoes the upward walk (wch rows) and moves one
                                                    // column in the dstep direction. si moves to the
                                                    // bottom visible row of the previous source column.
                                                    di -= dstep - wch * rowStep;
                                                    si -= dskip;
                                                }
                                            }
                                        }
                                    }
                                }
                                // Linear search for the actor just drawn, then moves to the next
                                // one in drawOrder. After the last entry, first becomes -1 and the
                                // loop ends.
                                int cur2 = first;
                                int pos3;
                                for (pos3 = 0; drawOrder[pos3] != cur2; pos3++) {
                                }
                                if ((first = pos3 == players.length - 1 ? -1 : drawOrder[pos3 + 1]) >= 0) {
                                    kk = positiveMod(players[first].z, trackLength) + lz;
                                }
                            }
                        }
                        // Continues from the near edge of the finished segment toward the camera.
                        lx = h0;
                        if (yIdx == 0) {
                            lz -= trackLength;
                        }
                        yIdx = positiveMod(yIdx - 1, segmentCount - 1);
                    }
                    if (showStars) {
                        // falling particles, 40 per layer, longer and faster for nearer layers
                        int sc = 1;
                        int stc2 = starColor[7];
                        int cnt3 = 40;
                        int sp2 = max(1, starAngle[7] * computeRate() / 1000);
                        int si2 = 320;
                        while (--si2 >= 0) {
                            fillColumn(starX[si2], starY[si2], starY[si2] + sc, stc2);
                            starY[si2] += sp2;
                            if (starY[si2] > baseY) {
                                // A particle leaving the bottom restarts near the top at a random
                                // column.
                                starY[si2] = randomRange(random2, 0, sp2);
                                starX[si2] = randomRange(random2, 0, GameCanvas.screenWidth);
                            }
                            if (--cnt3 == 0 && sc != 8) {
                                sc++;
                                stc2 = starColor[8 - sc];
                                cnt3 = 40;
                                sp2 = max(1, starAngle[8 - sc] * computeRate() / 1000);
                            }
                        }
                    }
                    // The 3D view goes to the screen in one call. Everything after this is drawn
                    // with Graphics on top of it.
                    screenGraphics.drawRGB(pixels, 0, rowStride, 0, 0, screenWidth, screenHeight, false);
                    screenGraphics = null;
                    Graphics graphics3 = graphics2;
                    int labelId = getLabel(69);
                    int n;
                    int labelW = getImageWidth(n = ensureImage(20));
                    int imgH = getImageHeight(n);
                    int ox2 = (GameCanvas.screenWidth - labelW) / 2;
                    drawImageSlot(n, graphics3, ox2, 2, 20);
                    Actor actor3;
                    // Speed is shown as speed times 20 (1310720 = 20 << 16), integer part only.
                    // 2.5 units (163840) shows as 50.
                    int scoreVal = multiplyFixed((actor3 = players[playerIndex]).speed, 1310720) >> 16;
                    drawString(labelId, graphics3, new StringBuffer().append("").append(scoreVal).toString(), ox2 + labelW - 14, 25, 24);
                    int lapVal = difficulty == 0 ? 1 : actor3.position;
                    drawString(labelId, graphics3, new StringBuffer().append("").append(lapVal).toString(), ox2 + 32, 9, 24);
                    drawString(labelId, graphics3, new StringBuffer().append("").append(currentRound).toString(), ox2 + labelW - 15, 9, 20);
                    // The lap shown never exceeds the race length.
                    int gv = min(actor3.getLap(), currentRound);
                    drawString(labelId, graphics3, new StringBuffer().append("").append(gv).toString(), ox2 + labelW - 31, 9, 20);
                    drawString(labelId, graphics3, formatTime(boardHeight), ox2 + 46, 8, 20);
                    // The bar is the image width times the level ratio in 16.16. A level of 30 of
                    // 60 on a 40-pixel image shows 20 pixels.
                    int b1v = divideFixed(actor3.primaryLevel, actor3.levelMax);
                    int ix = ox2 + 13;
                    int n1;
                    int mh1 = getImageHeight(n1 = ensureImage(21));
                    drawImageSlotEx(n1, graphics3, 0, 0, getImageWidth(n1) * b1v >> 16, mh1, ix, 25, 20);
                    int b2v = divideFixed(actor3.secondaryLevel, actor3.levelMax);
                    int ix2 = ox2 + 26;
                    int n2;
                    int mh2 = getImageHeight(n2 = ensureImage(22));
                    drawImageSlotEx(n2, graphics3, 0, 0, getImageWidth(n2) * b2v >> 16, mh2, ix2, 34, 20);
                    // Four start lights are shown while count == 1, lit by pendingStep / 800 (2000
                    // lights two), or all in frame 2 while boardHeight < 800. Each light is drawn
                    // twice, one above the other.
                    if (count == 1 || boardHeight < 800) {
                        int fh;
                        int fw = getSpriteWidth(fh = findSpriteId(29));
                        int fhh = getSpriteHeight(fh);
                        int fx2 = (GameCanvas.screenWidth - (fw << 2)) / 2;
                        int fy3 = imgH + 2;
                        for (int fi = 0; fi < 4; fi++) {
                            int fv2;
                            if (count == 1) {
                                fv2 = fi < pendingStep / 800 ? 1 : 0;
                            } else {
                                fv2 = 2;
                            }
                            drawIconSlot(fh, graphics3, fv2, fx2, fy3);
                            drawIconSlot(fh, graphics3, fv2, fx2, fy3 + fhh);
                            fx2 += fw;
                        }
                    }
                    if (actor3.showLapTime && !isMessageOpen()) {
                        int n3;
                        int lw = getImageWidth(n3 = ensureImage(23));
                        int lh = getImageHeight(n3);
                        int bwid = lw + 8;
                        int bhei = lh + 5 + 3;
                        int bx0 = (GameCanvas.screenWidth - bwid) / 2;
                        int by0 = imgH + 2 - 1;
                        drawFrame(graphics3, bx0, by0, bwid, bhei);
                        drawImageSlot(n3, graphics3, bx0 + 4, by0 + 5, 20);
                        int pH = getLineHeight(labelId);
                        String s = formatTime(actor3.lapTime);
                        int tw3 = stringWidth2(labelId, s) + 16;
                        int ph3 = pH + 4;
                        int tx = (GameCanvas.screenWidth - tw3) / 2;
                        int ty = by0 + bhei + 1;
                        drawFrame(graphics3, tx, ty, tw3, ph3);
                        drawString(labelId, graphics3, s, tx + 8, ty + 2, 20);
                    }
                    int aRid;
                    int hw = getImageWidth(aRid = headerSprite);
                    int hx = (GameCanvas.screenWidth - hw) / 2;
                    int hsp;
                    int hz = getOriginY(hsp = lookupSlot(48));
                    int hy = getOriginX(hsp);
                    // The header shakes only while bonusCount > 0, by a random amount bounded by
                    // bonusSpeed.
                    int jit = randomRange(random2, 0, (bonusCount > 0 ? bonusSpeed : 0) + 1);
                    int hyy = GameCanvas.screenHeight - hz + jit;
                    int g1;
                    // Gear 2 gives frame 6 and gear 3 gives frame 7.
                    int hdx = (g1 = players[playerIndex].getGear()) % 2 == 0 ? 8 - g1 : 10 - g1;
                    drawFrameTransformedNum(hsp, graphics3, g1, hx + 8, hyy);
                    drawFrameTransformed(hsp, graphics3, hdx, hx + hw - hy - 8, hyy, 2);
                    int n3b;
                    int spw = getImageWidth(n3b = ensureImage(lookupBlock(cursorPos)));
                    int cx2 = hx + 38;
                    int cy2 = GameCanvas.screenHeight - 33;
                    graphics3.setClip(cx2, cy2, 26, 8);
                    int shift = -(currentTime() / 6 + 3 * players[playerIndex].x) >> 16;
                    // Starts one tile left because the shift can be negative, so the 26-pixel clip
                    // is always covered. The second strip is offset a further 10 pixels.
                    for (int sx2 = cx2 + shift % spw - spw; sx2 < cx2 + spw; sx2 += spw) {
                        drawImageSlot(n3b, graphics3, sx2, cy2, 20);
                    }
                    int cx3 = hx + hw - 38 - 26;
                    graphics3.setClip(cx3, cy2, 26, 8);
                    for (int sx3b = cx3 + shift % spw - spw - 10; sx3b < cx3 + spw; sx3b += spw) {
                        drawImageSlot(n3b, graphics3, sx3b, cy2, 20);
                    }
                    // Restores the full clip before the header image, which the two strips above
                    // had narrowed.
                    graphics3.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    drawImageSlot(aRid, graphics3, hx, GameCanvas.screenHeight, 36);
                    int sIdx2 = lookupSlot(49);
                    // Negative values are drawn mirrored using their magnitude.
                    int sx4 = (g1 >> 1) - 2;
                    int sy4 = (GameCanvas.screenWidth - getOriginX(sIdx2)) / 2;
                    int sz4 = GameCanvas.screenHeight - getOriginY(sIdx2);
                    if (sx4 < 0) {
                        drawFrameTransformed(sIdx2, graphics3, -sx4, sy4, sz4, 2);
                    } else {
                        drawFrameTransformedNum(sIdx2, graphics3, sx4, sy4, sz4);
                    }
                    int d3;
                    if ((d3 = players[playerIndex].getFlashLevel()) > 0) {
                        drawScanlines(graphics2, d3);
                    }
                    if (isMessageOpen()) {
                        paintOptions(graphics1);
                        drawSideIcon(graphics1, 2, 4);
                        if (hasLegend) {
                            drawSideIcon(graphics1, 3, 8);
                        }
                    }
                    return;
                }
            case 2:
                paintMenu(index, graphics);
                return;
            case 3:
                {
                    Graphics graphics1 = graphics;
                    int idx = index;
                    drawTiledBackground(graphics1);
                    if (subtitle != null) {
                        int d1 = getLabel(68);
                        if (subtitleFlags != -1) {
                            maxHeight = drawLabelPair(graphics1, GameCanvas.screenWidth / 2, 3, getLineHeight(d1), subtitleAlt, subtitle, subtitleFlags, d1, 1);
                        } else {
                            drawString(d1, graphics1, subtitle, GameCanvas.screenWidth / 2, 3, 17);
                            maxHeight = stringWidth2(d1, subtitle);
                        }
                    } else {
                        maxHeight = 0;
                    }
                    // The referenced entry is drawn through this same method, so a chain of type-3
                    // entries must end.
                    if (hintIcons[idx] != -1) {
                        drawState(hintIcons[idx], graphics1);
                    }
                    if (cellValues[idx][0] != -1) {
                        drawEdgeFrame(graphics1, cellValues[idx][0], 4);
                    }
                    if (cellValues[idx][1] != -1) {
                        drawEdgeFrame(graphics1, cellValues[idx][1], 8);
                    }
                    return;
                }
            case 4:
                {
                    Graphics graphics1 = graphics;
                    int fade = fadeProgressFor(8);
                    int y0 = 3 + rightMargin + 1;
                    int rl = getRightLimit(44);
                    int y1 = y0 + getLineSpacing(y0 + rl + barHeight2, fadeProgressFor(2));
                    drawPanel(graphics1, 3, y1, barHeight, rl, 44, true);
                    int y2 = y1 + 5;
                    int inner = rl - 10;
                    int fid;
                    int lh3 = getLineHeight(fid = getLabel(67));
                    int ty2;
                    int ty3 = (ty2 = y2 + (inner - lh3) / 2) - 2 - lh3;
                    int sxp = (GameCanvas.screenWidth - stringWidth2(fid, editPrefix)) / 2;
                    graphics1.setColor(blendColor(16777215, 6324400, fade));
                    drawString(fid, graphics1, editPrefix, sxp, ty3, 20);
                    String s = inputBuffer.toString();
                    int sxs = (GameCanvas.screenWidth - stringWidth2(fid, s)) / 2;
                    drawLabelAt(graphics1, ty2, s, fade);
                    ty2 += 2;
                    int cp2 = cursorPos2;
                    // Cursor width is that of the character under it, or a space at the end of the
                    // text.
                    int cw2 = charWidth(fid, cp2 < s.length() ? s.charAt(cp2) : ' ') + 1;
                    int cxp = sxs + stringWidth2(fid, s.substring(0, cp2));
                    // blinking cursor
                    if (((blinkTick / 200 & 1) != 0 ? 1 : 0) != 0) {
                        fillRect(graphics1, cxp, ty2, cw2, getLineHeight(fid), blendColor(0, 6324400, fade));
                    }
                    if (inputBuffer.toString().length() > 0) {
                        drawEdgeFrame(graphics1, 7, 4);
                        drawEdgeFrame(graphics1, 8, 8);
                    }
                    return;
                }
            case 5:
                {
                    Graphics graphics1 = graphics;
                    if (pendingX2 == 0) {
                        int w1 = GameCanvas.screenWidth - 30;
                        // The historyCount check avoids division by zero. 3 of 12 events on a
                        // 210-pixel bar fills 52.
                        int fill = historyCount > 0 ? eventsHandled * w1 / historyCount : 0;
                        fillRect(graphics1, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 16777215);
                        drawImageSlot(ensureImage(0), graphics1, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 3);
                        int ry = rowY;
                        int cWhite = 16777215;
                        int cA2 = 173033;
                        int cB3 = 7785976;
                        int cC3 = 491968;
                        int fl = fill;
                        int bw2 = w1;
                        int yy5 = ry;
                        Graphics graphics2 = graphics1;
                        graphics1.setColor(cC3);
                        graphics2.drawLine(14, yy5 - 2, bw2 + 15 + 1, yy5 - 2);
                        graphics2.drawLine(14, yy5 + 6 + 1, bw2 + 15 + 1, yy5 + 6 + 1);
                        graphics2.drawLine(13, yy5, 13, yy5 + 6);
                        graphics2.drawLine(bw2 + 15 + 2, yy5, bw2 + 15 + 2, yy5 + 6);
                        graphics2.drawLine(14, yy5 - 1, bw2 + 15 + 1, yy5 - 1);
                        graphics2.drawLine(14, yy5 - 1, 14, yy5 + 6);
                        graphics2.setColor(cB3);
                        graphics2.drawLine(15, yy5 + 6, bw2 + 15, yy5 + 6);
                        graphics2.drawLine(bw2 + 15 + 1, yy5, bw2 + 15 + 1, yy5 + 6);
                        graphics2.setColor(cA2);
                        graphics2.fillRect(15, yy5, fl + 1, 6);
                        graphics2.setColor(cWhite);
                        graphics2.fillRect(fl + 15 + 1, yy5, bw2 - fl, 6);
                        return;
                    }
                    if (pendingX2 == 1) {
                        drawTiledBackground(graphics1);
                        int dI2 = barWidth;
                        int fill2 = historyCount > 0 ? eventsHandled * (dI2 - 2) / historyCount : 0;
                        int y3 = 3 + (boxHeight - 18) / 2;
                        int y4 = y3 + getLineSpacing(y3 + 18 + barHeight2, fadeProgressFor(2));
                        drawPlainPanel(graphics1, 3, y4, barHeight, 18, 8);
                        int y5 = y4 + 5;
                        int fl2 = fill2;
                        int bw3 = dI2;
                        int yy6 = y5;
                        Graphics graphics2 = graphics1;
                        drawLine(graphics1, 8, yy6 - 1, bw3 + 8 - 1, yy6 - 1, barColors[0]);
                        drawLine(graphics2, 7, yy6, 7, yy6 + 8 - 1, barColors[1]);
                        drawLine(graphics2, bw3 + 8, yy6, bw3 + 8, yy6 + 8 - 1, barColors[1]);
                        drawLine(graphics2, 8, yy6 + 8, bw3 + 8 - 1, yy6 + 8, barColors[2]);
                        drawLine(graphics2, 8, yy6 + 8 - 1, bw3 + 8 - 1, yy6 + 8 - 1, barColors[3]);
                        fillRect(graphics2, 8, yy6, fl2 + 1, 7, barColors[4]);
                        fillRect(graphics2, fl2 + 8 + 1, yy6, bw3 - fl2 - 1, 8, barColors[8]);
                        // The highlight lines need a fill of at least 3 to have positive width.
                        if (fl2 >= 3) {
                            drawLine(graphics2, 9, yy6 + 1, fl2 + 8 - 1, yy6 + 1, barColors[5]);
                            fillRect(graphics2, 9, yy6 + 2, fl2 - 1, 2, barColors[6]);
                            fillRect(graphics2, 9, yy6 + 2 + 2, fl2 - 1, 2, barColors[7]);
                        }
                    }
                    return;
                }
            case 6:
                paintOptions(graphics);
                return;
            case 7:
                paintTable(index, graphics);
                return;
            case 8:
                paintOverlay(graphics);
                return;
            case 9:
                {
                    Graphics graphics1 = graphics;
                    int y6 = 3 + rightMargin + 1;
                    int rl2 = getRightLimit(bannerId);
                    drawPlainPanel(graphics1, 3, y6 + getLineSpacing(y6 + rl2 + barHeight2, fadeProgressFor(2)), barHeight, rl2, bannerId);
                    int bid;
                    int bw4 = getSpriteWidth(bid = findSpriteId(titleIndex));
                    int bh4 = getSpriteHeight(bid);
                    int bx4 = (GameCanvas.screenWidth - bw4) / 2;
                    int by4 = (GameCanvas.screenHeight - bh4) / 2;
                    drawIconSlot(bid, graphics1, titleFrame, bx4, by4);
                    drawText(graphics1, 9, by4 + bh4 + 2, true);
                    return;
                }
            case 10:
                {
                    Graphics graphics1 = graphics;
                    int y7 = 3 + rightMargin + 1;
                    int rl3 = getRightLimit(lastOption);
                    int y8 = y7 + getLineSpacing(y7 + rl3 + barHeight2, fadeProgressFor(2));
                    drawPlainPanel(graphics1, 3, y8, barHeight, rl3, lastOption);
                    int y9 = y8 + 5;
                    int hh2 = 4 + optionValue;
                    if (showSelector) {
                        int lb1 = divideFixed(menuX, getCharSpacing());
                        // Thumb start and end are menuX and menuX plus the visible count, as 16.16
                        // fractions of the total.
                        int lb2 = divideFixed(menuX + getVisibleCount(), getCharSpacing());
                        drawProgressBar(graphics1, 3 + barHeight - 5, y9, 5, hh2, lb1, lb2);
                    }
                    int wd = showSelector ? barWidth - 5 : barWidth;
                    drawPanelFrame(graphics1, 9, y9, wd, hh2, fadeProgressFor(8), false);
                    lastScroll = menuY;
                    drawText(graphics1, 11, y9 + (optionValue - menuHeight) / 2 + 2, true);
                    int y10 = y9 + (hh2 + 2);
                    int fid2;
                    int lh4 = getSpriteHeight(fid2 = findSpriteId(34));
                    int lw4 = getSpriteWidth(fid2);
                    int fh2 = getLineHeight(fontIndex);
                    int hh3;
                    drawPanelFrame(graphics1, 9, y10, wd, (hh3 = max(lh4, fh2)) + 4, fadeProgressFor(8), false);
                    y10 += 2;
                    String s = strings[205];
                    int tw4 = stringWidth2(fontIndex, s);
                    int tw5 = stringWidth2(fontIndex, " ");
                    int sumW = tw4 + tw5 + lw4;
                    int extra;
                    if (showCounter) {
                        int ff = fontIndex;
                        extra = counters[ff + 3] + lw4;
                    } else {
                        extra = 0;
                    }
                    int totW = sumW + extra;
                    int ty4 = y10 + (hh3 - fh2) / 2;
                    int ty5 = y10 + (hh3 - lh4) / 2;
                    int tx2 = 3 + (wd - totW) / 2;
                    graphics1.setColor(blendColor(16777215, 6324400, fadeProgressFor(8)));
                    drawString(fontIndex, graphics1, s, tx2, ty4, 20);
                    int ex2 = tx2 + (tw4 + tw5);
                    drawIconSlot(fid2, graphics1, menuHeight2, ex2, ty5);
                    if (showCounter) {
                        drawIconSlot(fid2, graphics1, 3, ex2 + (lw4 + tw5), ty5);
                    }
                    return;
                }
            default:
                return;
        }
    }
}

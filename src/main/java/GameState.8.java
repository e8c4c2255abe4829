import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameState extends MIDlet
{

    static GameCanvas display;
    /**
     * Holds three ints per image, indexed by image number times three; entry 1 is the width and
     * entry 2 the height. 105 entries hold 35 images.
     */
    private static int[] frameData = new int[105];

    private static int[] counters = new int[15];

    private static final Font[] fonts = new Font[3];

    private static final byte[][] dataBlocks = new byte[3][];

    private static int counter;

    public static boolean paused = false;

    public static volatile byte[] buffer;

    public static int buildNumber = GameState.defaultBuildNumber;

    private static byte flags2;

    private static final String[] menuNames = {
        "FINISH", "UNLOCKNONE", "UNLOCKWARMUP", "UNLOCKALL", "UNLOCKFIRST", "UNLOCKSECOND", "UNLOCKTHIRD", "UNLOCKLAST", "ENDSEASON"
    };

    private static final boolean[] flags3 = new boolean[0];

    private static final int[] counters2 = new int[9];

    public static int gameMode;

    public static int boardHeight;

    public static int count;

    private static int fontId;

    private static Random random2 = new Random();

    private static int padding;

    private static int barHeight2;

    private static int rightMargin;

    private static int bottomMargin;

    private static int spacing = 3;

    private static int gap = 3;

    private static int footerHeight;

    private static int boxHeight;

    private static int barHeight;

    private static int barWidth;

    private static int innerLeft = (barWidth = (barHeight = GameCanvas.screenWidth - 6) - 12) - 5;

    private static int panelX;

    private static int panelWidth;

    private static int cellX;

    private static int contentHeight;

    private static int borderInset;

    private static int arrowInset;

    private static int arrowY;

    private static int[] palette = {
        16777215, 8300764, 6324400, 5929893
    };

    private static int[] paletteD = {
        8961006, 4478327, 4214896, 657930
    };

    private static int[] borderPalette = {
        5797023, 6324400, 8300764, 7642061, 6917311, 6324400, 6851516, 7246788, 7838155, 5929893
    };

    private static int[] tintPalette;

    private static int[] jitterX;

    private static int[] jitterY;

    private static final int[] itemTypes = new int[12];

    private static int[] itemIds;

    private static int[] hintIcons;

    private static int maxHeight;


    public static final void initData()
    {

        // Recomputed from the current screen width. With a 176-pixel screen, barHeight is 170,
        // barWidth 158 and innerLeft 153.
        innerLeft = (barWidth = (barHeight = GameCanvas.screenWidth - 6) - 12) - 5;

        jitterX = new int[GameCanvas.screenHeight];

        jitterY = new int[GameCanvas.screenHeight];

        rightMargin = getLineHeight(getLabel(67));

        barHeight2 = getFontHeight(findFontSlot(28));

        padding = getFontWidth(findFontSlot(28));

        footerHeight = getFontHeight(findFontSlot(27)) + 8;

        boxHeight = GameCanvas.screenHeight - 3 - footerHeight;

        // contentHeight is the larger of a text line plus 4 and two bar heights plus 2. For
        // example, rightMargin 14 and barHeight2 6 give max(18, 14) = 18, so borderInset is (18 -
        // 6) / 2 = 6.
        borderInset = ((contentHeight = maxOf(contentHeight = 4 + rightMargin, 2 + 2 * barHeight2)) - 6) / 2;

        panelX = 30 + padding / 2;

        panelWidth = GameCanvas.screenWidth - 2 * panelX - 6;

        cellX = 3 + panelX;

        arrowInset = padding;

        arrowY = contentHeight / 3;

        // One entry per screen row. Read in units of 1/65536, the ranges are about 0 to 0.2 and
        // 1.25 to 3.0.
        for (int i = 0; i < GameCanvas.screenHeight; i++)
        {
            jitterX[i] = randomRange(random2, 0, 13107);

            jitterY[i] = randomRange(random2, 81920, 196608);

        }
        // Needs image 20 loaded and spacing set.
        bottomMargin = getImageHeight(ensureImage(20)) + 2 + spacing;
    }

    private static final void drawIconSlot(Graphics graphics, int index,

            int anchorX, int anchorY, int flags, boolean z)
    {


        int fontSlot = findFontSlot(27);
        int fontWidth = getFontWidth(fontSlot);
        int fontHeight = getFontHeight(fontSlot);


        int fadeValue = fadeProgressFor(-1);


        int shift = 0;
        // With no fade the label sits 12 pixels in from the anchor. As the fade grows, the shift
        // carries it out toward the anchored edge by up to the icon width plus 24 plus half the
        // footer height.
        if (fadeValue != 0)
        {
            int midY = fontWidth + 24 + (fontHeight + 8) / 2;
            shift = lerpFixed(0, midY, fadeValue);
        }


        int labelX;
        // Bit 8 places the label left of a right-side anchor; otherwise it goes right of a
        // left-side anchor. Bit 32 lifts it 4 pixels, and drawEdgeFrame passes 40 and 36, so both
        // edges get the lift.
        if ((flags & 8) != 0)
        {

            labelX = anchorX - (fontWidth + 12 - shift);
        }
        else
        {

            labelX = anchorX + (12 - shift);
        }


        if ((flags & 32) != 0)
        {
            anchorY -= 4;
        }


        // The icon's bottom lands on anchorY.
        drawSlotIcon(fontSlot, graphics,

                toCategory(index), labelX, anchorY - fontHeight);
    }

    private static void drawSideIcon(Graphics graphics, int index, int side)
    {
        int fontSlot = findFontSlot(27);
        int fontWidth = getFontWidth(fontSlot);
        int x;
        // Centers the icon inside a 30-pixel column 3 pixels in from the chosen edge. A 16-pixel
        // icon lands at x 10 on the left or at screenWidth - 26 on the right.
        if (side == 8)
        {

            x = GameCanvas.screenWidth - 3 - (fontWidth + 30) / 2;
        }
        else
        {

            x = 3 + (30 - fontWidth) / 2;
        }
        int y = GameCanvas.screenHeight - footerHeight + gap;
        drawSlotIcon(fontSlot, graphics,

                toCategory(index), x, y);
    }

    private static void drawEdgeFrame(Graphics graphics, int index, int side)
    {
        // Sides other than 8 and 4 draw nothing.
        if (side == 8)
        {
            drawIconSlot(graphics, index,

                    GameCanvas.screenWidth, GameCanvas.screenHeight, 40, true);
        }
        else
        {
            if (side == 4)
            {
                drawIconSlot(graphics, index,

                        0, GameCanvas.screenHeight, 36, true);
            }
        }
    }

    private static void drawTiledBackground(Graphics graphics)
    {
        int tile = ensureImage(7);
        int screenW = GameCanvas.screenWidth;
        int screenH = GameCanvas.screenHeight;
        int rowWidth = screenW;
        int remainingH = screenH;
        int rowY = 0;


        Graphics clipGraphics = graphics;
        int tileId = tile;
        int clipX = clipGraphics.getClipX();
        int clipY = clipGraphics.getClipY();
        int clipWidth = clipGraphics.getClipWidth();
        int clipHeight = clipGraphics.getClipHeight();
        // clipRect only narrows the current clip. The caller's clip is saved above and restored at
        // the end, so tiles past the screen edge are cut off and the caller's clip comes back
        // unchanged.
        clipGraphics.clipRect(0, 0, screenW, screenH);

        int base = tileId * 3;
        // Both loops advance by the tile's stored width and height, so a tile with a zero or
        // negative size never ends the loop.
        while (remainingH > 0)
        {
            int colX = 0;
            int rowLeft = rowWidth;
            while (rowLeft > 0)
            {
                drawImageSlot(tileId, clipGraphics, colX, rowY, 20);

                rowLeft -= frameData[base + 1];
                colX += frameData[base + 1];
            }
            remainingH -= frameData[base + 2];
            rowY += frameData[base + 2];
        }
        clipGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static void drawProgressBar(Graphics graphics, int x, int y, int width,

            int height, int from, int to)
    {

        // Every color fades toward the same base 6324400 by the same progress, and tintPalette
        // needs at least six entries.
        int frameColor = blendColor(paletteD[1], 6324400, fadeProgressFor(8));

        int topColor = blendColor(tintPalette[1], 6324400, fadeProgressFor(8));

        int leftColor = blendColor(tintPalette[2], 6324400, fadeProgressFor(8));

        int bottomColor = blendColor(tintPalette[3], 6324400, fadeProgressFor(8));

        int fillColor = blendColor(tintPalette[4], 6324400, fadeProgressFor(8));

        int dotColor = blendColor(tintPalette[5], 6324400, fadeProgressFor(8));

        int bgColor = blendColor(tintPalette[0], 6324400, fadeProgressFor(8));

        fillRect(graphics, x, y, 5, height, frameColor);

        drawLine(graphics, x, y - 1, x + 5 - 2, y - 1, topColor);

        drawLine(graphics, x - 1, y, x - 1, y + height - 1, leftColor);

        drawLine(graphics, x, y + height, x + 5 - 2, y + height, bottomColor);

        fillRect(graphics, x + 1, y + 1, 3, height - 2, bgColor);

        int innerH = height - 2;

        // from and to are fractions of the inner height in units of 1/65536. With height 42,
        // innerH is 40, so from 16384 gives row 10 and to 49152 gives row 30; to is expected to be
        // at least from.
        int fromY = from * innerH / 65536;

        int toY = to * innerH / 65536;

        fillRect(graphics, x + 1, y + 1 + fromY, 3, toY - fromY, fillColor);

        drawLine(graphics, x + 1, y + 1 + fromY, x + 1, y + 1 + fromY, dotColor);

        drawLine(graphics, x + 1, y + toY, x + 1, y + toY, dotColor);

        drawLine(graphics, x + 5 - 2, y + 1 + fromY, x + 5 - 2, y + 1 + fromY, dotColor);

        drawLine(graphics, x + 5 - 2, y + toY, x + 5 - 2, y + toY, dotColor);
    }

    private static void drawHorizontalLine(Graphics graphics, int x, int y,

            int w, int tail, int color)
    {

        // The end pixels are left out of the main line. A nonzero tail puts them one row off,
        // below for 1 and above for -1, rounding the corners.
        drawLine(graphics, x + 1, y, x + w - 2, y, color);

        if (tail != 0)
        {

            drawLine(graphics, x, y + tail, x, y + tail, color);

            drawLine(graphics, x + w - 1, y + tail, x + w - 1, y + tail, color);

        }
    }

    private static void drawVerticalLine(Graphics graphics, int x, int y, int h, int tail, int color)
    {

        drawLine(graphics, x, y + 1, x, y + h - 2, color);

        if (tail != 0)
        {

            drawLine(graphics, x + tail, y, x + tail, y, color);

            drawLine(graphics, x + tail, y + h - 1, x + tail, y + h - 1, color);

        }
    }

    private static void drawPanelFrame(Graphics graphics, int x, int y, int w, int h, int blend, boolean plain)
    {

        drawHorizontalLine(graphics, x, y, w, 1, blendColor(borderPalette[0], 6324400, blend));
        if (!plain)
        {

            drawHorizontalLine(graphics, x + 1, y + 2, w - 2, 0, blendColor(borderPalette[2], 6324400, blend));

            drawHorizontalLine(graphics, x, y + 2 + 1, w, 0, blendColor(borderPalette[3], 6324400, blend));

            // The fill stops borderInset rows above the lower bevel, leaving that strip unpainted.
            fillRect(graphics, x + 1, y + 2 + 2, w - 2, h - 2 - 3 - 2 - borderInset, blendColor(borderPalette[4], 6324400, blend));

            drawHorizontalLine(graphics, x, y + h - 4, w, 0, blendColor(borderPalette[6], 6324400, blend));

            drawHorizontalLine(graphics, x + 1, y + h - 3, w - 2, 0, blendColor(borderPalette[7], 6324400, blend));

        }
        drawHorizontalLine(graphics, x, y + h - 1, w, -1, blendColor(borderPalette[8], 6324400, blend));
    }

    private static void drawLabelCentered(Graphics graphics, int x, int y,

            int h, String label, String label2,
            int icon, int font)
    {
        drawLabelGroup(graphics, x, y, h, label, label2, icon, font, 4);
    }

    private static int drawLabelGroup(Graphics graphics, int x, int y,

            int h, String label, String label2,
            int icon, int font, int align)
    {
        int slotId;
        int iconWidth = getFontWidth(slotId = findFontSlot(30));

        int iconY = y + (h - getFontHeight(slotId)) / 2;

        int totalWidth = stringWidth2(font, label) + stringWidth2(font, label2) + iconWidth + 4;
        // Only align 1 centers the group on x. Any other value, such as the 4 passed by
        // drawLabelCentered, keeps x as the left edge.
        if (align == 1)
        {
            x -= totalWidth / 2;
        }

        // Anchor 6 is LEFT|VCENTER, so both labels are centered vertically on the box. The layout
        // is label, 2 pixels, icon, 2 pixels, label2.
        drawString(font, graphics, label, x, y + h / 2, 6);

        int iconX = x + (stringWidth2(font, label) + 2);

        drawSlotIcon(slotId, graphics, icon, iconX, iconY);

        drawString(font, graphics, label2, iconX + (iconWidth + 2), y + h / 2, 6);

        return totalWidth;
    }

    private static void drawBoxedLabel(Graphics graphics, int x, int y, int w, int h,

            String label, String label2, int blend, int icon, boolean plain)
    {

        drawPanelFrame(graphics, x, y, w, h, blend, plain);

        drawLabelCentered(graphics, x + 2, y, h, label, label2, icon, fontId);
    }

    private static void drawCenteredBox(Graphics graphics, int x, int y, int w,

            int h, String label, int blend,
            boolean plain)
    {

        drawPanelFrame(graphics, x, y, w, h, blend, plain);

        // Anchor 3 is HCENTER|VCENTER, centering the label in the box.
        drawString(fontId, graphics, label, x + w / 2, y + h / 2, 3);
    }

    private static void drawCellBox(Graphics graphics, int y, String text, int value)
    {
        // value is also the blend passed to the frame, and from 65536 up the box is skipped.
        if (value < 65536)
        {

            drawCenteredBox(graphics, cellX, y, panelWidth, contentHeight, text, value, false);
        }
    }

    private static void drawBarSlot(int slot, Graphics graphics, int x, int y, int w, boolean topOnly, int inset)
    {
        // The bar runs between two end icons, each padding wide, inset from each side; inset << 1
        // covers both insets.
        fillRect(graphics, x + inset + padding, y, w - (inset << 1) - 2 * padding, barHeight2, 6324400);
        if (topOnly)
        {
            drawLine(graphics, x + inset + padding, y, x + w - inset - padding - 1, y, paletteD[0]);
            drawSlotIcon(slot, graphics, 1, x + inset, y);
            drawSlotIcon(slot, graphics, 0, x + w - inset - padding, y);
        }
        else
        {
            drawLine(graphics, x + inset + padding, y + barHeight2 - 1, x + w - inset - padding - 1, y + barHeight2 - 1, paletteD[2]);
            drawLine(graphics, x + inset + padding, y + barHeight2, x + w - inset - padding - 1, y + barHeight2, paletteD[3]);
            drawSlotIcon(slot, graphics, 3, x + inset, y);
            drawSlotIcon(slot, graphics, 2, x + w - inset - padding, y);
        }
    }

    private static void drawTab(int slot, Graphics graphics, int x, int y, int w, boolean topOnly, int inset)
    {
        // On top the end icons use frames 0 and 1, the reverse left-right order of drawBarSlot.
        fillRect(graphics, x + 1, y, inset - 1, barHeight2, 6324400);
        fillRect(graphics, x + w - inset, y, inset - 1, barHeight2, 6324400);
        if (topOnly)
        {
            drawLine(graphics, x, y + 1, x, y + barHeight2, paletteD[1]);
            drawLine(graphics, x + w - 1, y + 1, x + w - 1, y + barHeight2, paletteD[1]);
            drawLine(graphics, x + 1, y, x + inset - 1, y, paletteD[0]);
            drawLine(graphics, x + w - inset, y, x + w - 2, y, paletteD[0]);
            drawSlotIcon(slot, graphics, 0, x + inset, y);
            drawSlotIcon(slot, graphics, 1, x + w - inset - padding, y);
        }
        else
        {
            drawLine(graphics, x, y, x, y + barHeight2 - 2, paletteD[1]);
            drawLine(graphics, x + w - 1, y, x + w - 1, y + barHeight2 - 2, paletteD[1]);
            drawLine(graphics, x + 1, y + barHeight2 - 1, x + inset - 1, y + barHeight2 - 1, paletteD[2]);
            drawLine(graphics, x + 2, y + barHeight2, x + inset - 1, y + barHeight2, paletteD[3]);
            drawLine(graphics, x + w - inset, y + barHeight2 - 1, x + w - 2, y + barHeight2 - 1, paletteD[2]);
            drawLine(graphics, x + w - inset, y + barHeight2, x + w - 3, y + barHeight2, paletteD[3]);
            drawSlotIcon(slot, graphics, 2, x + inset, y);
            drawSlotIcon(slot, graphics, 3, x + w - inset - padding, y);
        }
    }

    private static void drawPlainPanel(Graphics graphics, int x, int y, int w, int h,

            int flags)
    {

        drawPanel(graphics, 3, y, w, h, flags, false);
    }

    private static void drawPanel(Graphics graphics, int x, int y, int w, int h,

            int flags, boolean autoInset)
    {

        int slotId = findFontSlot(28);
        // A panel with no height still gets its tabs or bars.
        if (h > 0)
        {

            fillRect(graphics, x + 1, y + 1, w - 2, h - 3, 6324400);

            drawLine(graphics, x + 1, y, x + w - 2, y, paletteD[0]);

            drawLine(graphics, x + w - 1, y + 1, x + w - 1, y + h - 3, paletteD[1]);

            drawLine(graphics, x, y + 1, x, y + h - 3, paletteD[1]);

            drawLine(graphics, x + 1, y + h - 2, x + w - 2, y + h - 2, paletteD[2]);

            drawLine(graphics, x + 2, y + h - 1, x + w - 3, y + h - 1, paletteD[3]);

        }

        int barInset = 30;
        if (autoInset)
        {
            // The bar inset is clamped to 0..30. For example, w 150, barHeight2 6 and maxHeight
            // 100 give (150 - 12 - 100) / 2 = 19.
            barInset = minOf(maxOf(0, (w - 2 * barHeight2 - maxHeight) / 2), 30);
        }

        // A tab (bit 4) wins over a bar (bit 2) on top, and a tab (bit 16) over a bar (bit 8) at
        // the bottom, which always uses inset 30. The top piece ends on row y, overlapping the
        // panel's top line.
        if ((flags & 4) != 0)
        {

            drawTab(slotId, graphics, x, y - barHeight2 + 1, w, true, barInset);

        }
        else if ((flags & 2) != 0)
        {

            drawBarSlot(slotId, graphics, x, y - barHeight2 + 1, w, true, barInset);

        }

        if ((flags & 16) != 0)
        {

            drawTab(slotId, graphics, x, y + h - 2, w, false, 30);

        }
        else if ((flags & 8) != 0)
        {

            drawBarSlot(slotId, graphics, x, y + h - 2, w, false, 30);

        }
    }

    private static void drawGradientBar(Graphics graphics, int x, int step,

            int y, int h, boolean solid,
            int blend)
    {
        int colorA;
        int colorB;
        if (solid)
        {

            // The solid variant blends toward black instead of the panel base color.
            colorB = (colorA = blendColor(palette[0], 0, blend));
        }
        else
        {

            colorA = blendColor(palette[1], 6324400, blend);

            colorB = blendColor(palette[2], 6324400, blend);

        }
        // Draws h / 2 + 1 columns, each two pixels taller than the last, moving x by step each
        // time, so a negative step builds the wedge leftward. The inner colorB line leaves colorA
        // only on the top and bottom pixels.
        for (int half = 0; half <= h / 2; half++)
        {
            drawLine(graphics, x, y - half, x, y + half, colorA);
            if (half > 0)
            {

                drawLine(graphics, x, y - half + 1, x, y + half - 1, colorB);
            }
            x += step;
        }
        // The closing column sits one step past the last wedge column, at full height.
        if (!solid)
        {

            drawLine(graphics, x, y - h / 2, x, y + h / 2, blendColor(palette[3], 6324400, blend));
        }
    }

    private static int getRightLimit(int index)
    {
        return GameCanvas.screenHeight - footerHeight - (3 + rightMargin + 1);
    }

    // Claims the highest free slot for the given type; returns -1 when none is free.
    private static int allocSlot(int type)
    {
        // Scans from slot 11 down to 0, and if every slot is taken the loop ends with slot at -1.
        // type must be nonzero, because 0 marks a free slot.
        int slot = 12;
        while (--slot >= 0)
        {
            if (itemTypes[slot] == 0)
            {
                itemTypes[slot] = type;
                itemIds[slot] = -1;
                break;
            }
        }
        return slot;
    }

    // Frees a slot; a type-3 slot also frees the slot linked to it.
    private static void freeSlot2(int index)
    {
        if (itemTypes[index] == 3)
        {
            int slot = index;
            if (hintIcons[slot] != -1)
            {
                // Links must not form a cycle. The link is cleared only after the recursive call
                // returns, so two type-3 slots pointing at each other would recurse until the
                // stack overflows.
                freeSlot2(hintIcons[slot]);
                hintIcons[slot] = -1;
            }
        }
        itemTypes[index] = 0;
    }

}

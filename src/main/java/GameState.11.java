import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameState extends MIDlet {
    static GameCanvas canvas;
    private static Image[] images = new Image[35];
    private static int[] counters = new int[15];
    private static final Font[] fonts = new Font[3];
    private static final byte[][] dataBlocks = new byte[3][];
    private static final byte[][] dataBlocksAlt = new byte[3][];
    private static int[] cachedLayout;
    private static final Object[] handles = new Object[6];
    private static int counter;
    private static final int[][] indexTables = new int[2][];
    public static boolean paused = false;
    public static volatile byte[] buffer;
    public static int buildNumber = GameState.baseBuildNumber;
    private static int bonusSpeed;
    /**
     * Each of 0 to 21 appears exactly once.
     */
    private static final int[] laneOrder = {2, 5, 16, 3, 17, 4, 0, 7, 9, 21, 20, 18, 15, 14, 10, 13, 6, 19, 1, 12, 11, 8};
    private static int pageIndex;
    private static int itemCount;
    private static String playerName;
    private static Actor[] menuItems;
    private static Actor[] aiPieces;
    private static int[] order;
    private static int rankCount;
    private static byte flags2;
    private static final String[] menuNames = {"FINISH", "UNLOCKNONE", "UNLOCKWARMUP", "UNLOCKALL", "UNLOCKFIRST",
            "UNLOCKSECOND", "UNLOCKTHIRD", "UNLOCKLAST", "ENDSEASON"};
    private static final boolean[] flags3 = new boolean[0];
    private static final int[] counters2 = new int[9];
    private static int frameTick = 0;
    private static int frameDelay = 0;
    private static int cursorX;
    private static int cursorY;
    private static int dragOffset;
    private static int currentPage;
    public static int gameMode;
    public static int boardHeight;
    public static Actor[] players;
    public static int count;
    /**
     * Holds GameCanvas.screenHeight as it was when this class was initialized.
     */
    public static int screenHeight = GameCanvas.screenHeight;
    private static int menuHeight;
    private static int lastScroll;
    private static int menuOffsetY2;
    private static int topMargin;
    private static int bottomMargin;
    private static int borderWidth = 4;
    private static int footerHeight;
    private static int boxHeight;
    private static int frameWidth;
    private static int textWidth;
    /**
     * Static initializers run in textual order, so this chain assigns frameWidth, then textWidth,
     * then textWidthNarrow. For a screen 240 wide that gives 234, 222 and 217.
     */
    private static int textWidthNarrow = (GameState.textWidth = (GameState.frameWidth = GameCanvas.screenWidth - 6) - 12) - 5;
    private static int panelWidth;
    private static int cellX;
    private static int contentHeight;
    private static int[] palette = {5797023, 6324400, 8300764, 7642061, 6917311, 6324400, 6851516, 7246788, 7838155, 5929893};
    private static int[] itemIds;
    private static boolean scrollable;
    private static String[] labels;
    private static String[] subLabels;
    private static boolean[] enabled;
    private static int[] indexList;
    private static int[] subValues;
    private static int focusIndex;
    // 16.16 fixed-point index of the first visible menu row
    private static int scrollPos;
    private static int visibleRows;
    private static String subtitle;
    private static String subtitleAlt;
    private static int subtitleFlags;
    private static int[][] cellValues;
    private static int[] childSlots;
    private static final int[] fontIndices;
    private static final int iconImage;
    private static final int iconWidth;
    private static final int iconHeight;
    private static int pageOffset;
    private static int scrollRow;
    // 16.16 fixed-point index of the first visible table row
    private static int scrollOffset;
    private static int visibleTableRows;
    private static int columnCount;
    private static int rowCount;
    private static int[] columnAligns;
    private static int[] columnOffsets;
    private static int[] columnWidths;
    private static String[] headers;
    private static String[][] cells;
    private static int[] rowFonts;
    private static int[][] cellIcons;
    private static boolean layoutDirty;
    private static int tableStyle;
    private static int contentWidth;
    private static int clipTop;
    private static int clipHeight;
    private static boolean shortenLabels;
    private static String[] optionNames;
    private static String[] optionValues;
    private static int optionIndex;
    private static int sliderTarget;
    private static int sliderPos;
    private static int optionFlags;
    private static boolean textScrolls;
    private static int optionStyle;
    private static int menuMode;
    private static int inputMaxLen;
    private static StringBuffer inputBuffer;
    private static int cursorPos;
    private static int editAnchor;
    private static String editPrefix;

    private static int allocateEntry(int itemId) {
        int slot = allocSlot(2);
        labels = null;
        indexList = null;
        setScrollMode(false);
        focusIndex = 0;
        scrollPos = 0;
        itemIds[slot] = itemId;
        return slot;
    }

    private static void setScrollMode(boolean scrollable) {
        GameState.scrollable = scrollable;
        // 10 pixels of padding are taken off, 5 at the top and 5 at the bottom.
        int height = getPanelHeight(12) - 10;
        int usable;
        if (GameState.scrollable) {
            // A scrollable list also gives up room for the arrow image plus 5 pixels.
            usable = height - getImageHeight(ensureImage(1)) - 5;
        } else {
            usable = height;
        }
        // The 2-pixel gap sits only between rows, so 2 is added back for the last one. Usable 100
        // with rows of 18 gives 102 / 20 = 5 rows, taking 98 pixels.
        visibleRows = (usable + 2) / (contentHeight + 2);
    }

    private static int visibleRowCount() {
        return min(indexList.length, visibleRows);
    }

    private static void showMenu(int itemId, String[] labels, int[] indexList) {
        boolean[] enabled = new boolean[labels.length];
        int index = labels.length;
        while (--index >= 0) {
            enabled[index] = true;
        }
        showMenuWithEnabled(itemId, labels, indexList, enabled);
    }

    private static void showMenuWithEnabled(int itemId, String[] labels, int[] indexList, boolean[] enabled) {
        showMenuFull(itemId, labels, indexList, enabled, null, null);
    }

    private static void showMenuFull(int itemId, String[] labels, int[] indexList, boolean[] enabled, String[] subLabels,
            int[] subValues) {
        GameState.labels = labels;
        GameState.indexList = indexList;
        GameState.enabled = enabled;
        GameState.subLabels = subLabels;
        GameState.subValues = subValues;
        focusIndex = 0;
        scrollPos = computeViewOffset(itemId);
    }

    private static void setFocusIndex(int itemId, int focusIndex) {
        GameState.focusIndex = focusIndex;
        scrollPos = computeViewOffset(itemId);
    }

    private static int focusOffset() {
        return wrapModulo(focusIndex, 0, indexList.length);
    }

    private static void paintMenu(int itemId, Graphics graphics) {
        int offset = scrollPos;
        int firstRow = offset >> 16;
        // Keeps the highlighted row on screen, and off the top row when at least 3 rows show.
        int focusRow = clamp(focusIndex, visibleRowCount() < 3 ? firstRow : firstRow + 1, firstRow + 2);
        int arrowImage = ensureImage(1);
        int top = 3 + topMargin + 1;
        int height = getPanelHeight(12);
        int panelTop = top + computeOffset(top + height, fadeProgressFor(2));
        // Labels fade in twice as fast, capped at 1.0 (65536). At 65536 they are no longer drawn.
        int progress = min(2 * fadeProgressFor(8), 65536);
        int innerTop = panelTop + 5;
        int innerHeight = height - 10;
        int listTop;
        int listSpace;
        if (scrollable) {
            listTop = innerTop + getImageHeight(arrowImage) + 10;
            listSpace = innerHeight - getImageHeight(arrowImage) - 10;
        } else {
            listTop = innerTop;
            listSpace = innerHeight;
        }
        int rowHeight = contentHeight;
        int rows = min(indexList.length, visibleRows);
        // No gap after the last row: 5 rows of 18 take 98 pixels.
        int listHeight = rows * (rowHeight + 2) - 2;
        int listY = listTop + (listSpace - listHeight) / 2;
        // Pixel shift from the fractional part of scrollPos. Half a row (0x8000) with a row step
        // of 20 gives 10.
        int rowShift = wrapModulo(offset, 0, 65536) * (rowHeight + 2) >> 16;
        // The highlight starts moving only in the second half of the fade.
        int highlightProgress = max(2 * fadeProgressFor(4) - 65536, 0);
        int focusY = listY - rowShift + (focusRow - firstRow) * (rowHeight + 2);
        int upperOffset = computeOffset(focusY + menuOffsetY2, highlightProgress);
        int lowerOffset = computeOffset(focusY + rowHeight - panelTop, highlightProgress);
        // The panel is drawn in two parts, above and below the focused row. The highlight offsets
        // move the parts apart as the highlight fades in.
        drawPanel(graphics, 3, panelTop + upperOffset, frameWidth, focusY - panelTop + 2, 20, true);
        drawPlainPanel(graphics, 3, focusY + rowHeight + lowerOffset - 1, frameWidth,
                panelTop + height - (focusY + rowHeight + lowerOffset) + 1, 12);
        graphics.setClip(0, panelTop + 5 + upperOffset, GameCanvas.screenWidth, innerHeight);
        if (scrollable) {
            drawImageSlot(arrowImage, graphics, GameCanvas.screenWidth / 2, innerTop + upperOffset + 5, 17);
        }
        // Clipping to the list cuts off rows that are partly scrolled out.
        graphics.setClip(0, listY, GameCanvas.screenWidth, listHeight);
        int y = listY - rowShift;
        // One extra row is drawn so a partly scrolled-in row at the bottom is covered.
        for (int row = firstRow; row < firstRow + rows + 1; row++) {
            // Row numbers wrap, so the list repeats end to start.
            int index = wrapModulo(row, 0, indexList.length);
            if (subValues == null) {
                if (row == focusRow) {
                    String label = labels[index];
                    if (progress < 65536) {
                        drawString(getFont(68), graphics, label, cellX + panelWidth / 2, y + contentHeight / 2, 3);
                    }
                } else if (enabled[index]) {
                    drawLabelAt(graphics, y, labels[index], progress);
                } else {
                    String label = labels[index];
                    if (progress < 65536) {
                        drawCenteredBox(graphics, cellX, y, panelWidth, contentHeight, label, progress, true);
                    }
                }
            } else if (row == focusRow) {
                String subLabel = subLabels[index];
                String label = labels[index];
                int value = subValues[index];
                if (progress < 65536) {
                    drawLabelPairCell(graphics, cellX + 2, y, contentHeight, subLabel, label, value, getFont(68));
                }
            } else if (enabled[index]) {
                String subLabel = subLabels[index];
                String label = labels[index];
                int value = subValues[index];
                if (progress < 65536) {
                    drawLabelRow(graphics, cellX, y, panelWidth, contentHeight, subLabel, label, progress, value, false);
                }
            } else {
                String subLabel = subLabels[index];
                String label = labels[index];
                int value = subValues[index];
                if (progress < 65536) {
                    drawLabelRow(graphics, cellX, y, panelWidth, contentHeight, subLabel, label, progress, value, true);
                }
            }
            y += rowHeight + 2;
        }
        // The full-screen clip is restored before the edge frame, which draws outside the list.
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        drawEdgeFrame(graphics, indexList[wrapModulo(focusRow, 0, indexList.length)], 4);
    }

    private static boolean handleSelect(int itemId, int key) {
        if (key == 0) {
            setItemState(itemId, indexList[wrapModulo(focusIndex, 0, indexList.length)]);
            return true;
        }
        return false;
    }

    private static int computeViewOffset(int itemId) {
        if (visibleRowCount() < 3) {
            // With fewer than 3 rows, the focused entry is the top row.
            return focusIndex << 16;
        }
        // With 3 or more rows, the view starts one row above the focus so the focus sits on the
        // second row. For focusIndex 0 the start is negative, and the first drawn row wraps to the
        // list's last entry.
        return (focusIndex - 1) << 16;
    }

    private static int allocateTitled(int itemId, String subtitle, String subtitleAlt, int subtitleFlags) {
        int slot = allocSlot(3);
        int[] targets = cellValues[slot];
        // -1 marks "no target" for the keys and "no child" for the slot.
        cellValues[slot][1] = -1;
        targets[0] = -1;
        childSlots[slot] = -1;
        GameState.subtitle = subtitle;
        GameState.subtitleAlt = subtitleAlt;
        GameState.subtitleFlags = subtitleFlags;
        itemIds[slot] = itemId;
        return slot;
    }

    private static boolean handleOption(int slot, int key) {
        if (!isFadeActive(-1)) {
            // A child slot gets the key first. If it consumes the key, this slot does nothing
            // more.
            if (childSlots[slot] != -1 && handleMenuInput(childSlots[slot], key)) {
                return true;
            }
            // Keys index this slot's target row. A target of -1 means the key does nothing.
            if (cellValues[slot][key] != -1) {
                setItemState(slot, cellValues[slot][key]);
            }
        }
        // This slot consumes every key, even while a fade is running.
        return true;
    }

    private static void setCellValue(int slot, int key, int target) {
        cellValues[slot][key] = target;
    }

    /**
     * Any earlier child slot is freed before the new one replaces it.
     */
    private static void replacePending(int slot, int child) {
        if (childSlots[slot] != -1) {
            freeSlot(childSlots[slot]);
            childSlots[slot] = -1;
        }
        childSlots[slot] = child;
    }

    private static int initTable(int itemId) {
        columnCount = 3;
        rowCount = 0;
        columnOffsets = new int[3];
        columnWidths = new int[3];
        columnAligns = new int[3];
        headers = new String[3];
        layoutDirty = true;
        pageOffset = 0;
        tableStyle = 44;
        return allocSlot(7);
    }

    private static void setRowCount(int rowCount) {
        GameState.rowCount = rowCount;
        // Reallocates all rows, discarding earlier cell text, icons and fonts.
        cells = new String[rowCount][columnCount];
        cellIcons = new int[rowCount][columnCount];
        rowFonts = new int[rowCount];
    }

    private static void setCellText(int row, int column, String text, int icon) {
        cells[row][column] = text;
        cellIcons[row][column] = -1;
        layoutDirty = true;
    }

    private static void setColumnHeader(int column, String text, int align) {
        columnAligns[column] = align;
        headers[column] = text;
    }

    private static final int rowHeight() {
        return max(getLineHeight(getFont(fontIndices[0])), iconHeight);
    }

    private static final int tableWidth() {
        // With more rows than fit, the narrower width leaves room for the scroll bar.
        int width = rowCount > visibleTableRows ? textWidthNarrow : textWidth;
        width -= 8;
        return width;
    }

    private static final void layoutTable() {
        int rowStep = rowHeight() + 1;
        int headerStep = contentHeight + 2;
        // Rows that fit under the header after the panel's 10 pixels of padding.
        visibleTableRows = (getPanelHeight(tableStyle) - 10 - menuOffsetY2 - headerStep) / rowStep;
        int width = tableWidth();
        int font = getFont(fontIndices[0]);
        for (int column = 0; column < GameState.columnCount; column++) {
            // Each column is 4 pixels wider than its widest text. Cells with an icon add the icon
            // width plus 2.
            columnWidths[column] = 4 + stringWidth(font, headers[column]);
            for (int row = 0; row < rowCount; row++) {
                if (cells[row][column] != null) {
                    if (cellIcons[row][column] == -1) {
                        columnWidths[column] = Math.max(columnWidths[column], 4 + stringWidth(font, cells[row][column]));
                    } else {
                        columnWidths[column] = Math.max(columnWidths[column],
                                4 + stringWidth(font, cells[row][column]) + iconWidth + 2);
                    }
                }
            }
        }
        contentWidth = 0;
        int column = GameState.columnCount;
        while (--column >= 0) {
            contentWidth += columnWidths[column];
        }
        shortenLabels = false;
        // the second column absorbs the remaining width
        if (GameState.columnCount > 1) {
            int oldWidth = columnWidths[1];
            // With width 200 and a natural sum of 230, column 1 loses 30 pixels.
            columnWidths[1] += width - contentWidth;
            // The second column can also shrink below its text width. The leading "N. " prefixes
            // are then dropped to make room.
            if (oldWidth > columnWidths[1]) {
                shortenLabels = true;
            }
            // With a single column, contentWidth stays the natural sum of widths.
            contentWidth = width;
        }
        columnOffsets[0] = 0;
        for (int next = 1; next < GameState.columnCount; next++) {
            columnOffsets[next] = columnOffsets[next - 1] + columnWidths[next - 1];
        }
        layoutDirty = false;
    }

    private static final void drawLabelCell(Graphics graphics, String text, int x, int y, int width, int height,
            int align, int font, int icon, boolean clip) {
        int textY = y;
        int textX;
        // Bit 8 in align right-aligns the text, with any icon placed to its left.
        if ((align & 8) != 0) {
            textX = x + width - 2 - stringWidth(font, text);
            if (icon != -1) {
                textX -= iconWidth + 2;
            }
        } else {
            textX = x + 2;
        }
        if (icon != -1) {
            drawIcon(iconImage, graphics, icon, textX, y + (height - iconHeight) / 2);
            textX += iconWidth + 2;
        }
        if (clip) {
            // Body cells clip to their column and the table's body rows.
            graphics.setClip(x, clipTop, width, clipHeight);
        }
        // drop a leading "N. " prefix when the column is too narrow
        if (shortenLabels && text.length() > 3 && text.charAt(1) == '.') {
            text = text.substring(3, text.length());
        }
        drawString(font, graphics, text, textX, textY, 20);
    }

    private static void paintTable(int itemId, Graphics graphics) {
        if (layoutDirty) {
            layoutTable();
        }
        int top = 3 + topMargin + 1;
        int height = getPanelHeight(tableStyle);
        int y = top + computeOffset(top + height + menuOffsetY2, fadeProgressFor(2));
        drawPanel(graphics, 3, y, frameWidth, height, tableStyle, true);
        y += 5;
        int headerTextY = y + 2;
        int lineHeight = rowHeight();
        int boxWidth = contentWidth + 4;
        drawPanelFrame(graphics, 9, y, boxWidth, contentHeight, fadeProgressFor(8), false);
        for (int column = 0; column < columnCount; column++) {
            int cellLeft = 11 + columnOffsets[column];
            drawLabelCell(graphics, headers[column], cellLeft, headerTextY, columnWidths[column], lineHeight,
                    columnAligns[column], getFont(fontIndices[0]), -1, false);
        }
        int bodyTop = y + (contentHeight + 2);
        int rowsTop = bodyTop + 2;
        // Box height covers the shown rows, each with a 1-pixel gap, plus 4 pixels of padding.
        int bodyHeight = (lineHeight + 1) * Math.min(rowCount, visibleTableRows) + 4;
        int progress = fadeProgressFor(8);
        drawPanelFrame(graphics, 9, bodyTop, boxWidth, bodyHeight, progress, false);
        int lineColor = blendColor(palette[9], 6324400, progress);
        drawLine(graphics, 9, bodyTop + 2, 9, bodyTop + bodyHeight - 4, lineColor);
        drawLine(graphics, boxWidth + 9 - 1, bodyTop + 2, boxWidth + 9 - 1, bodyTop + bodyHeight - 4, lineColor);
        int rowsHeight = visibleTableRows * (rowHeight() + 1);
        graphics.setClip(11, rowsTop, tableWidth(), rowsHeight);
        clipTop = rowsTop;
        clipHeight = rowsHeight;
        int cellHeight = rowHeight();
        int firstRow = scrollOffset >> 16;
        // One extra row is drawn for the partly visible row at the bottom, never past rowCount.
        int endRow = Math.min(rowCount, firstRow + visibleTableRows + 1);
        // Rows move up by the fractional part of the offset, in pixels.
        int rowY = rowsTop - ((scrollOffset & 0xffff) * (cellHeight + 1) >> 16);
        for (int row = firstRow; row < endRow; row++) {
            int font = getFont(fontIndices[rowFonts[row]]);
            for (int column = 0; column < columnCount; column++) {
                int cellLeft = 11 + columnOffsets[column];
                int cellWidth = columnWidths[column];
                if (cells[row][column] != null) {
                    drawLabelCell(graphics, cells[row][column], cellLeft, rowY, cellWidth, cellHeight,
                            columnAligns[column], font, cellIcons[row][column], true);
                }
            }
            rowY += cellHeight + 1;
        }
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (rowCount > visibleTableRows) {
            // Dividing the 16.16 offset by rowCount gives fractions of the whole list. With 20
            // rows, 5 visible and offset 5<<16, the bar runs from 16384 (0.25) to 32768 (0.5).
            int from = scrollOffset / rowCount;
            int to = (scrollOffset + (visibleTableRows << 16)) / rowCount;
            drawProgressBar(graphics, 3 + frameWidth - 5, bodyTop, 5, bodyHeight, from, to);
        }
    }

    private static void scrollTableTo(int row) {
        if (layoutDirty) {
            layoutTable();
        }
        // Centres the requested row, clamped so the view never starts before row 0 or past the
        // last full page. With 20 rows, 6 visible and row 10, the view starts at row 7.
        scrollOffset = (scrollRow = clamp(row - visibleTableRows / 2, 0, Math.max(rowCount - visibleTableRows, 0))) << 16;
    }

    private static int allocateSingle(String text) {
        return allocateOptions(null, new String[]{text}, 1, 0);
    }

    private static int allocateOptions(String[] optionNames, String[] optionValues, int optionFlags, int menuMode) {
        int slot = allocSlot(6);
        GameState.optionNames = optionNames;
        GameState.optionValues = optionValues;
        GameState.optionFlags = optionFlags;
        GameState.menuMode = menuMode;
        showOptionAt(0);
        switch (GameState.menuMode) {
            case 0:
                optionStyle = 44;
                break;
            case 1:
            case 2:
                optionStyle = 8;
                break;
            default:
                break;
        }
        return slot;
    }

    private static void showOptionAt(int optionIndex) {
        // A title row with "< name i/n >" shows only when there are at least two option names.
        boolean hasTitles = optionNames != null && optionNames.length > 1;
        GameState.optionIndex = optionIndex;
        sliderPos = 0;
        sliderTarget = 0;
        int height;
        if (menuMode == 2) {
            // Mode 2 fills the screen down to the footer and bottom margin.
            height = GameCanvas.screenHeight - footerHeight - bottomMargin;
        } else {
            height = getPanelHeight(optionStyle);
        }
        // The title row's height is taken from the text area when titles show.
        int textHeight = height - 10 - (hasTitles ? contentHeight + 2 : 0);
        layoutText(optionValues[optionIndex], textWidth, textHeight, optionFlags);
        // relayout narrower to leave room for the scroll bar
        if (textScrolls = textViewRange() < textScrollRange()) {
            layoutText(optionValues[optionIndex], textWidthNarrow, textHeight, optionFlags);
        }
    }

    private static void paintOptions(Graphics graphics) {
        if (menuMode == 1) {
            int height = menuHeight + 10;
            int top = 3 + (boxHeight - height) / 2;
            int y = top + computeOffset(top + height + menuOffsetY2, fadeProgressFor(2));
            drawPanel(graphics, 3, y, frameWidth, height, optionStyle, true);
            // lastScroll holds the slider position used for this frame's text.
            lastScroll = sliderPos;
            drawText(graphics, 9, y + 5, false);
            return;
        }
        int top;
        int height;
        if (menuMode == 0) {
            top = 3 + topMargin + 1;
            height = getPanelHeight(optionStyle);
        } else {
            height = menuHeight + 10 + menuOffsetY2;
            top = GameCanvas.screenHeight - footerHeight - height;
            // Mode 2 fills a backdrop behind the panel down to the footer.
            fillRect(graphics, 3, top + 1, frameWidth, height + footerHeight - borderWidth - 1, 1776411);
        }
        int y = top + computeOffset(top + height + menuOffsetY2, fadeProgressFor(2));
        drawPlainPanel(graphics, 3, y, frameWidth, height, optionStyle);
        int textY = y + 5;
        int textHeight = height - 10;
        if (textScrolls) {
            int from = divideFixed(sliderTarget, textScrollRange());
            int to = divideFixed(sliderTarget + textViewRange(), textScrollRange());
            drawProgressBar(graphics, 3 + frameWidth - 5, textY, 5, textHeight, from, to);
        }
        if (optionNames != null && optionNames.length > 1) {
            drawLabelAt(graphics, textY,
                    new StringBuffer().append("< ").append(optionNames[optionIndex]).append(" ").append(optionIndex + 1)
                    .append("/").append(optionNames.length).append(" >").toString(), fadeProgressFor(8));
            int titleStep = contentHeight + 2;
            textY += titleStep;
            textHeight -= titleStep;
            drawEdgeFrame(graphics, 0, 4);
        }
        lastScroll = sliderPos;
        drawText(graphics, 9, textY + (textHeight - menuHeight) / 2, true);
    }

    private static void updateSlider() {
        // A new key step is taken only once the animation has reached its target, so held keys
        // cannot queue up moves.
        if (textScrolls && sliderPos == sliderTarget) {
            int limit = textScrollRange() - textViewRange();
            if (GameCanvas.keyState == 1) {
                sliderTarget = clamp(sliderTarget - 65536, 0, limit);
            } else if (GameCanvas.keyState == 2) {
                sliderTarget = clamp(sliderTarget + 65536, 0, limit);
            }
        }
        // The rate is 196608 (three 16.16 units) per second, scaled by the frame delay in
        // milliseconds. At 50 ms a frame the step is 9830, so one 65536 move takes about 7 frames.
        int step = 196608 * GameCanvas.getFrameDelay() / 1000;
        if (sliderPos < sliderTarget) {
            sliderPos = min(sliderPos + step, sliderTarget);
            return;
        }
        if (sliderPos > sliderTarget) {
            sliderPos = max(sliderPos - step, sliderTarget);
        }
    }

    private static int allocateEditor(int itemId, String text, int targetId, String editPrefix) {
        int slot = allocSlot(4);
        inputMaxLen = 7;
        // The caret starts at the end of the given text.
        cursorPos = (inputBuffer = new StringBuffer(text)).length();
        editAnchor = 0;
        itemIds[slot] = targetId;
        GameState.editPrefix = editPrefix;
        return slot;
    }

    private static final void deleteEditChar() {
        // Truncates the buffer at the caret. When the caret is at the end, it first steps back
        // one, so the last character goes. The caret never drops below 0, so an empty buffer stays
        // empty.
        if (cursorPos >= inputBuffer.length()) {
            cursorPos = Math.max(cursorPos - 1, 0);
        }
        inputBuffer.setLength(cursorPos);
    }

    private static final void moveEditCaret() {
        // The caret never moves past the buffer length.
        if (cursorPos < inputBuffer.length()) {
            cursorPos++;
        }
    }

    /**
     * The cast to T is erased, so a checked exception passes through undeclared when T is inferred
     * as RuntimeException. The return type lets callers write "throw rethrow(e)" so the compiler
     * sees the branch end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

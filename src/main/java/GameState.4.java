import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameState extends MIDlet {
    private static GameState instance;
    static GameCanvas display;
    private static SensorReader menuState = null;
    private static int pendingCommand;
    private static int[] frameData = new int[105];
    private static Image[] images = new Image[35];
    private static int[] counters = new int[15];
    private static final byte[][] primaryBanks = new byte[3][];
    private static final byte[][] secondaryBanks = new byte[3][];
    private static int[] intBuffer;
    private static final byte[] slotTypes = new byte[6];
    private static final Object[] slotObjects = new Object[6];
    private static int slotCursor;
    private static final short[][] shortTables = new short[0][];
    private static final byte[][] byteTables = new byte[0][];
    private static int[] stateValues = new int[8];
    private static short[][] layerShorts = new short[2][];
    private static final int[][] layerInts = new int[2][];
    private static final Image[][] layerImages = new Image[2][];
    private static final byte[][] layerBytes = new byte[2][];
    private static final int[][] layerOffsets = new int[2][];
    private static final int[][] layerSizes = new int[2][];
    private static int[] initialLimits = {11, 11, 1, 1, 2, 3, 1, 1, 1, 1, 1};
    private static int[] maximumLimits = {15, 15, 12, 5, 2, 1, 18, 4, 3, 1, 4};
    private static final int[] sharedValues = new int[66];
    public static int musicMode;
    public static boolean paused = false;
    public static volatile byte[] receivedBytes;
    private static L2CAPConnectionNotifier notifier;
    private static int frameCounter;
    public static int buildNumber = GameState.baseX;
    public static int cameraY = GameState.baseY;
    private static int[] scoreSlots = new int[3];
    private static int lastEvent;
    private static int curX;
    private static int stageValue;
    private static int[] lastOrder;
    private static int[] currentOrder;
    private static boolean endFlag;
    private static int difficulty;
    private static int currentMode;
    private static int activeSlot;
    private static int moves;
    private static int pageIndex;
    private static Actor[] aiPieces;
    public static Random random3 = new Random();
    private static int timer;
    private static int frameTick = 0;
    private static int frameDelay = 0;
    private static int cursorX;
    private static int dragOffset;
    private static int cursorY;
    private static int currentPage;
    private static int fadeActive;
    private static int fadeElapsed;
    private static int lastKey2 = -1;
    private static boolean keyReleased;
    private static long lastVibrate = System.currentTimeMillis();
    private static long frameDelay2 = 200L;
    private static final int[] bevelColors = {16252928, 12911106, 16671073, 16532548, 7931141};
    private static int headerSprite;
    public static int[] cameraX;
    private static int[] eventQueue = new int[64];
    private static int historyStart;
    private static int historyHead;
    private static int eventsHandled;
    private static int historyCount;
    private static int blockCount;
    private static int[] layerEdges;
    private static byte[] blockTypes;
    private static int[][] cachedArrays = new int[11][];
    private static byte[][] cachedBlobs = new byte[13][];
    public static int gameMode;
    private static int levelIndex;
    public static int counter;
    private static int pendingStep;
    public static int boardHeight;
    private static int difficulty2;
    private static int playerIndex;
    public static Actor[] players;
    private static Actor[] opponents;
    public static int count;
    private static boolean showStars;
    private static boolean pendingDialog;
    private static int dialogMode;
    private static boolean requestNext;
    public static int screenWidth = GameCanvas.screenWidth;
    public static int screenHeight = GameCanvas.screenHeight;
    static int[] pixels;
    private static int languageIndex;
    private static boolean hintsOn;
    private static boolean pendingVibrate;
    private static boolean hintOn;
    private static boolean flagA = false;
    private static boolean flagB = false;
    private static String playerName2 = "";
    private static final int[] bufferSizes = new int[3];
    private static final byte[][] cachedIcons = new byte[1][];
    private static final byte[][][] cachedSprites = new byte[1][][];
    private static final byte[][] cachedExtras = new byte[1][];
    private static int[] gridOffsets = {46, -1, -1, 46, 47, 46, -1, 47, 46, 46, 47};
    public static int trackLength;
    private static int cursorPos;
    private static boolean starsOption;
    private static final int[] spriteIds = {71, 72, 73, 74, 75, 71, 72, 73, 74, 75, 71, 72, 73, 74, 75, 71, 72, 73, 74};
    public static int baseX = GameCanvas.screenWidth;
    public static int baseY = GameCanvas.screenHeight;
    private static boolean pendingNotice;
    private static int menuIndex;
    private static int[] currentIndex = new int[1];
    private static int[] jitterX;
    private static int[] jitterY;
    private static final int[] itemTypes;
    private static int pendingX2;
    private static int idleTicks;

    private static void clearScores() {
        lastOrder = new int[19];
        currentOrder = new int[19];
        int slot = 19;
        while (--slot >= 0) {
            lastOrder[slot] = 0;
            currentOrder[slot] = 0;
        }
    }

    private static void loadCareer() {
        // clearScores runs first so readCareer has a 19-entry currentOrder to fill, and a missing
        // store leaves both orders zeroed.
        clearScores();
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore("CareerStore", false);
            byte[] record = store.getRecord(1);
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record));
            readCareer(stream);
            stream.close();
            store.closeRecordStore();
        } catch (Exception ex) {
            try {
                store.closeRecordStore();
            } catch (Exception ignored) {
            }
        }

    }

    private static void saveCareer() {
        try {
            RecordStore oldStore = null;

            try {
                oldStore = RecordStore.openRecordStore("CareerStore", false);
                oldStore.deleteRecord(1);
                oldStore.closeRecordStore();
            } catch (Exception ex) {
                try {
                    oldStore.closeRecordStore();
                } catch (Exception ignored) {
                }
            }

            // Dropping the whole store makes the new record the first one added, which MIDP
            // numbers 1, the id loadCareer reads.
            RecordStore.deleteRecordStore("CareerStore");
        } catch (Exception ignored) {
        }

        RecordStore store = null;

        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(buffer);
            writeCareer(stream);
            stream.close();
            byte[] bytes = buffer.toByteArray();
            store = RecordStore.openRecordStore("CareerStore", true);
            store.addRecord(bytes, 0, bytes.length);
            store.closeRecordStore();
        } catch (Exception ex) {
            try {
                store.closeRecordStore();
            } catch (Exception ignored) {
            }
        }

    }

    /**
     * Layout: an int length (-1 for none) followed by that many ints from the last index down; 19
     * ints of currentOrder from slot 18 down; a byte for moves; a byte for the page; then one int
     * x per AI piece.
     */
    private static void readCareer(DataInputStream stream) throws IOException {
        int length = stream.readInt();
        Object order = null;
        // A negative length leaves lastOrder null.
        if (length >= 0) {
            int[] values = new int[length];

            for (int index = values.length; --index >= 0; values[index] = stream.readInt()) {
            }

            order = values;
        }

        lastOrder = (int[]) order;

        for (int slot = 19; --slot >= 0; currentOrder[slot] = stream.readInt()) {
        }

        moves = activeSlot = stream.readByte();
        rollEncounter(activeSlot);
        pageIndex = stream.readByte();
        // Piece positions are read only for a saved slot of 1 to 17, and aiPieces must exist after
        // resetPlayers.
        if (activeSlot < 18 && activeSlot > 0) {
            resetPlayers();

            for (int piece = 0; piece < aiPieces.length; ++piece) {
                int x = stream.readInt();
                aiPieces[piece].x = x;
            }

            resetSlots();
        }

    }

    /**
     * Writes the layout that readCareer reads. The two bytes and the piece positions are written
     * only when aiPieces exists.
     */
    private static void writeCareer(DataOutputStream stream) throws IOException {
        int[] order = lastOrder;
        DataOutputStream out = stream;
        if (order == null) {
            out.writeInt(-1);
        } else {
            out.writeInt(order.length);

            for (int index = order.length; --index >= 0; out.writeInt(order[index])) {
            }
        }

        for (int slot = 19; --slot >= 0; stream.writeInt(currentOrder[slot])) {
        }

        if (aiPieces != null) {
            stream.writeByte((byte) moves);
            stream.writeByte((byte) getMode());

            for (int piece = 0; piece < aiPieces.length; ++piece) {
                stream.writeInt(aiPieces[piece].x);
            }
        }

    }

    public static final void tickVibration() {
        checkPrompt(true);
    }

    private static void checkPrompt(boolean fromSelection) {
        boolean show;
        if (fromSelection) {
            // The selection prompt is skipped while the selected item has type 5; -1 means nothing
            // is selected.
            show = currentIndex[0] != -1 && itemTypes[currentIndex[0]] == 5;
            show = !endFlag && count != 0 && !show;
        } else {
            show = !endFlag && musicMode == 5;
        }

        if (show) {
            // endFlag makes either prompt fire only once until it is cleared.
            endFlag = true;
            if (fromSelection) {
                showOptionsMenu(0);
            } else {
                // Fade mode 2 is used only when currentMode is not 8 and difficulty is 3.
                if (currentMode == 8 || difficulty != 3) {
                    startFade(25, 257, 1);
                    return;
                }

                startFade(25, 257, 2);
            }

        }
    }

    private static boolean isTimerRunning() {
        return timer > 0;
    }

    private static int collectInput() {
        int keys = GameCanvas.keyState;
        int input = 0;
        if (canContinue()) {
            input = input | frameDelay;
            // A full 255 tilt in bits 4 to 11 also raises value 8, the same bit that frameTick bit
            // 0x10 sets.
            if ((input & 0x0ff0) >> 4 == 255) {
                input |= 8;
            }
        } else if ((keys & 0x4) != 0) {
            input = 1;
        } else if ((keys & 0x8) != 0) {
            input = 2;
        }

        if ((keys & 0x2) != 0) {
            input |= 4;
        }

        if ((frameTick & 0x00000010) != 0) {
            input |= 8;
        }

        // frameTick is cleared on every poll, so bit 0x10 reports only what arrived since the last
        // call.
        frameTick = 0;
        return input;
    }

    public static final void handleDrag(int dx, int dy, int depth) {
        frameDelay = 0;
        if (canContinue()) {
            // 5898240 is 90 << 16. It is kept when dy is 0, so no division by zero happens.
            int angle = 5898240;
            int x = dx;
            int y = dy;
            if (y != 0) {
                angle = squareFixed((x << 16) / y);
                int square = angle;
                int sine = sqrtFixed(divideFixed(square, square + 65536));
                angle = sqrtFixed(divideFixed(65536, square + 65536));
                square = y > 0 ? angle : -angle;
                // The sine is never negative. For dx > 0 the result is computeTone's value, and
                // for dx < 0 its negation.
                angle = (x > 0 ? sine : -sine) >= 0 ? computeTone(square) : -computeTone(square);
            }

            x = angle;
            if (angle > 0) {
                // Magnitudes are capped at 1966080 (30 << 16) and scaled to 0 to 255, so 15 << 16
                // gives 127. Positive values go from bit 4 and negative ones from bit 12.
                frameDelay |= min(x, 1966080) * 255 / 1966080 << 4;
            } else if (x < 0) {
                frameDelay |= min(-x, 1966080) * 255 / 1966080 << 12;
            }

            // A depth under 600 becomes 0 to 255 at bit 16: 450 gives 127, and 300 or less gives
            // 255.
            if (depth < 600) {
                frameDelay |= min((600 - depth) * 255 / 300, 255) << 16;
            }

        }
    }

    /**
     * A nonzero mode starts a fade of type 2 with length 500. Mode 0 skips the fade and runs
     * handleCommand at once.
     */
    private static void startFade(int steps, int page, int mode) {
        if (mode != 0) {
            cursorX = mode;
            cursorY = 25;
            currentPage = page;
            fadeElapsed = dragOffset = 500;
            fadeActive = 2;
            return;
        }

        cursorX = mode;
        cursorY = 25;
        currentPage = page;
        fadeElapsed = dragOffset = 0;
        fadeActive = 0;
        handleCommand(cursorY, currentPage);
    }

    private static boolean isFadeActive(int mask) {
        return fadeElapsed > 0 && (cursorX & mask) != 0;
    }

    private static final int fadeProgress() {
        // The result is a 16.16 fraction. With fadeElapsed at 125 of 500, type 1 gives 16384 and
        // type 2 gives 49152.
        return fadeActive == 1 ? (fadeElapsed << 16) / dragOffset : (fadeActive == 2 ? (dragOffset - fadeElapsed << 16) / dragOffset : 0);
    }

    private static int fadeProgressFor(int mask) {
        return isFadeActive(mask) ? fadeProgress() : 0;
    }

    private static void drawScanlines(final Graphics graphics, int offset) {
        graphics.setColor(2302755);

        int row;
        int width;
        for (row = 0; row < GameCanvas.screenHeight; ++row) {
            // jitterX and jitterY need at least screenHeight entries.
            width = multiplyFixed(offset - jitterX[row], jitterY[row]);
            width = lerpFixed(0, GameCanvas.screenWidth, width);
            graphics.drawLine(GameCanvas.screenWidth - width, row, GameCanvas.screenWidth, row);
        }

    }

    private static int computeOffset(int amount, int progress) {
        // Squaring the progress makes the offset change slowly at first.
        return lerpFixed(0, -amount, squareFixed(progress));
    }

    public static final void updateSelection() {
        if (lastKey2 != -1 && keyReleased) {
            startPlayer(loadSound(lastKey2), -1);
            return;
        }

        if (lastKey2 != -1) {
            stopPlayer(loadSound(lastKey2));
        }

    }

    public static final void vibrateIfEnabled() {
        if (hintsOn) {
            long now;
            // Vibrates for 100 ms, at most once per frameDelay2 milliseconds.
            if ((now = System.currentTimeMillis()) - lastVibrate > frameDelay2) {
                lastVibrate = now;
                Display.getDisplay(instance).vibrate(100);
            }
        }

    }

    /**
     * -1 clears the selection. The old sound stops before switching, and choosing the same key
     * again does nothing.
     */
    private static void selectItem(final int key) {
        if (lastKey2 != -1 && key != lastKey2) {
            stopPlayer(loadSound(lastKey2));
        }

        if (lastKey2 != key) {
            lastKey2 = key;
            if (key != -1 && keyReleased) {
                startPlayer(loadSound(lastKey2), -1);
            }
        }

    }

    private static void drawFrame(Graphics graphics, int x, int y, int width, int height) {
        fillRect(graphics, x + 1, y + 4, width - 2, height - 6, bevelColors[0]);
        drawLine(graphics, x + 1, y, x + width - 2, y, bevelColors[1]);
        drawLine(graphics, x + 1, y + height - 2, x + width - 2, y + height - 2, bevelColors[1]);
        drawLine(graphics, x, y + 1, x, y + height - 2, bevelColors[1]);
        drawLine(graphics, x + width - 1, y + 1, x + width - 1, y + height - 2, bevelColors[1]);
        drawLine(graphics, x + 1, y + 1, x + width - 2, y + 1, bevelColors[2]);
        fillRect(graphics, x + 1, y + 2, width - 2, 2, bevelColors[3]);
        drawLine(graphics, x + 1, y + height - 1, x + width - 2, y + height - 1, bevelColors[4]);
    }

    /**
     * Formats as mm:ss.cc, so 83456 gives "01:23.45".
     */
    private static String formatTime(int millis) {
        return new StringBuffer().append(padLeft(Integer.toString(millis / 1000 / 60), 2, '0')).append(":").append(padLeft(Integer.toString(millis / 1000 % 60), 2, '0')).append(".").append(padLeft(Integer.toString(millis % 1000 / 10), 2, '0')).toString();
    }

    private static void pushZeros(int samples) {
        while (--samples >= 0) {
            pushSample(0);
        }

    }

    private static void pushSample(int sample) {
        // eventQueue is a 64-entry ring. The head wraps modulo 64 and the count is head minus
        // start modulo 64, so start 60 and head 3 give 7. Pushing 64 samples without consuming any
        // brings the head back to start, and the count reads zero.
        eventQueue[historyHead] = sample;
        historyHead = (historyHead + 1) % 64;
        eventsHandled = 0;
        historyCount = positiveMod(historyHead - historyStart, 64);
    }

    private static void resetPosition(final int x, final int mode) {
        int startX = x;
        int transition = resolveTransition(5);
        pendingX2 = startX;
        idleTicks = 0;
        setTransition(transition, mode);
    }

    /**
     * The upper half of a command selects its kind and the lower half carries its argument;
     * 0x90041 gives kind 0x90000 and argument 65.
     */
    private static final void dispatchCommand(final int command) {
        // The upper half of a command selects its kind, the lower half carries its argument.
        int kind = command & -65536;
        int argument = command & '\uffff';
        // Command 0 only sleeps 100 ms. Plain commands 1 to 11 have kind 0, miss every kind test
        // and reach the numbered branches below.
        if (command == 0) {
            try {
                Thread.sleep(100L);
            } catch (Exception ignored) {
            }

        } else if (kind == 65536) {
            ensureImage(argument);
        } else if (kind == 131072) {
            loadSound(argument);
        } else if (kind == 196608) {
            loadSpriteTable(argument);
        } else if (kind == 262144) {
            getLabel(argument);
        } else if (kind != 458752 && kind != 524288) {
            if (kind == 327680) {
                selectEntry(argument);
            } else if (kind == 393216) {
                ensureSprite(argument);
            } else if (kind == 655360) {
                loadTileIndex(argument);
            } else if (kind == 720896) {
                ensureArray(argument);
            } else if (kind == 589824) {
                // Ids from 56 up always load. Lower ids load only when some block has type id
                // minus 50; otherwise the method returns without loading.
                if (argument >= 56) {
                    ensureSprite(argument);
                } else {
                    search:
                    {
                        argument -= 50;
                        int block = blockCount;

                        while (true) {
                            if (--block >= 0) {
                                if (blockTypes[block] != argument) {
                                    continue;
                                }
                            }

                            if (block < 0) {
                                return;
                            }
                            break search;
                        }
                    }

                    // Reached only after the search found a matching block, so the id is taken
                    // again from the command.
                    ensureSprite(command & '\uffff');
                }
            } else if (command == 1) {
                loadStrings(0);
                pendingVibrate = false;
                hintOn = true;
                hintsOn = true;
                RecordStore store = null;

                try {
                    // Defaults are set before reading, so a missing store keeps them. A record
                    // that fails partway keeps the fields already read.
                    store = RecordStore.openRecordStore("SettingsStore", false);
                    byte[] record = store.getRecord(1);
                    store.closeRecordStore();
                    DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record));
                    // The language index is forced into 0 to 4 whatever was stored.
                    languageIndex = clamp(stream.readInt(), 0, 4);
                    hintsOn = stream.readBoolean();
                    playerName2 = stream.readUTF();
                    hintOn = stream.readBoolean();
                } catch (Exception ex) {
                    try {
                        store.closeRecordStore();
                    } catch (Exception ignored) {
                    }
                }

                loadCareer();
            } else if (command == 2) {
                startFade(25, 263, 1);
            } else if (command == 5) {
                int level = levelIndex;

                try {
                    // The level data is resource levelIndex + 76. A read error is swallowed and
                    // resetGame still runs.
                    DataInputStream stream = new DataInputStream(openResource(level + 76));
                    loadLevel(stream);
                    stream.close();
                } catch (IOException ignored) {
                }

                resetGame();
            } else if (command == 3) {
                showMainMenu(1);
            } else if (command == 4) {
                menuIndex = 0;
                startFade(25, 256, 2);
            } else if (command == 6) {
                startFade(25, 279, 2);
            } else if (command == 7) {
                openSettings();
            } else if (command == 8) {
                resetHistory();
            } else if (command == 9) {
                saveCareer();
            } else if (command == 11) {
                int offset;
                // -1 means this mode uses image 2 for the header. Other values are blob ids 46 or
                // 47, which clearLevel drops.
                if ((offset = gridOffsets[getMode()]) == -1) {
                    headerSprite = ensureImage(2);
                } else {
                    int blob = ensureBlobBlock(offset);
                    headerSprite = loadImageSlot(2, cachedBlobs[blob]);
                }

                ensureImage(getOptionValue(cursorPos));
            } else if (command == 10) {
                int[] entries = getCellEntries(cursorPos);

                // Entries come in triples. Only the first of each is used, shifted down by 8.
                for (int entry = 0; entry < entries.length / 3; ++entry) {
                    ensureSlot(entries[entry * 3] - 8, 1);
                }
            }
        }

    }

    private static final void queueInitialEvents() {
        // Each value is kind plus argument. 65536 loads image 0, 65543 image 7 and 65537 image 1;
        // 327707 (0x5001B) selects entry 27; 262211 (0x40043) fetches label 67.
        pushSample(65536);
        pushSample(65543);
        pushSample(65537);
        pushSample(327707);
        pushSample(327710);
        pushSample(327711);
        pushSample(327712);
        pushSample(327713);
        pushSample(327714);
        pushSample(262211);
        pushSample(262212);
    }

    /**
     * Releases what startMatch queued: the level sound, sprites, array slots 0 to 10 (ids 35 to
     * 45), images 20 to 23, the header, and blobs 46 and 47.
     */
    private static final void clearLevel() {
        selectItem(-1);
        int level = levelIndex;
        releaseSound(spriteIds[level]);
        pixels = null;
        int index = 16;

        int extra;
        while (--index >= 0) {
            freeSprite(index + 50 - 50);
        }

        index = 0;
        if (cachedIcons[index] != null) {
            extra = cachedExtras[index].length;

            while (--extra >= 0) {
                freeSprite(56 + cachedExtras[index][extra] - 50);
            }
        }

        bufferSizes[index + 2] = 0;
        cachedIcons[index] = null;
        cachedSprites[index] = null;

        for (index = 11; --index >= 0; cachedArrays[index + 35 - 35] = null) {
        }

        index = 2;
        extra = counters[index + 0];
        counters[index + 0] = 0;
        if (extra == -2) {
            releaseSlot(counters[index + 12]);
        }

        releaseSlot(29 - 24);
        releaseImage(23);
        releaseImage(20);
        releaseImage(21);
        releaseImage(22);
        int sprite;
        if ((sprite = headerSprite) != -1) {
            frameData[0 + sprite * 3] = 0;
            images[sprite] = null;
        }

        clearBlob(47);
        clearBlob(46);
        releaseImage(3);
        releaseImage(4);
        releaseImage(5);
        releaseImage(6);

        for (index = 12; --index >= 0; freeSlot(index)) {
        }

    }

    private static int scaleColor(int color, int percent) {
        // Each channel is scaled and clamped to 255, so 0x804020 at 150 gives 0xC06030.
        return clamp((color >> 16 & 255) * percent / 100, 0, 255) << 16 | clamp((color >> 8 & 255) * percent / 100, 0, 255) << 8 | clamp((color & 255) * percent / 100, 0, 255);
    }

    private static int findThresholdIndex(int position, int start) {
        position = positiveMod(position, trackLength);

        int index;
        // The search resumes at start only when the position lies past that edge; otherwise it
        // scans from the first block.
        for (index = position > layerEdges[start] ? start : -1; index < blockCount - 1 && layerEdges[index + 1] < position; ++index) {
        }

        // A position at or before the first edge wraps to the last block.
        return index == -1 ? blockCount - 1 : index;
    }

    private static void loadBlock(final int index, final DataInputStream stream) {
        try {
            cachedArrays[index] = readIntArray(stream);
        } catch (Exception ignored) {
        }

    }

    private static final int findFreeSlot() {
        int slot;
        // Slots 0 to 10 are reserved for level arrays, so the search starts at 11.
        for (slot = 11; slot < cachedArrays.length && cachedArrays[slot] != null; ++slot) {
        }

        if (slot < cachedArrays.length) {
            return slot;
        } else {
            // When the table is full it doubles, and the first new slot, the old length, is
            // returned: 11 grows to 22 and 11 comes back. max(..., 1) lets an empty table grow.
            // The slot counts as used only once the caller stores into it.
            int newLength = max(cachedArrays.length << 1, 1);
            int[][] grown = new int[newLength][];
            System.arraycopy(cachedArrays, 0, grown, 0, Math.min(cachedArrays.length, newLength));
            cachedArrays = grown;
            return grown.length / 2;
        }
    }

    private static int ensureArray(int id) {
        // Ids 35 to 45 map to slots 0 to 10. Ids below 35 fall outside the table.
        int index = id - 35;
        if (cachedArrays[index] == null) {
            try {
                DataInputStream stream = new DataInputStream(openResource(id));
                loadBlock(index, stream);
                stream.close();
            } catch (Exception ignored) {
            }
        }

        return index;
    }

    private static int ensureBlobBlock(final int id) {
        // cachedBlobs has 13 slots, so ids 35 to 47 fit.
        int index = id - 35;
        if (cachedBlobs[index] == null) {
            try {
                DataInputStream stream = new DataInputStream(openResource(id));
                final DataInputStream input = stream;
                final int slot = index;

                try {
                    // A first byte n means n + 1 triples plus 4 bytes, not counting n itself; n =
                    // 255 reads 772 bytes.
                    int size = (input.readUnsignedByte() & 255) + 1;
                    size = size * 3 + 4;
                    cachedBlobs[slot] = new byte[size];
                    input.readFully(cachedBlobs[slot]);
                } catch (Exception ignored) {
                }

                stream.close();
            } catch (Exception ignored) {
            }
        }

        return index;
    }

    private static void clearBlob(final int id) {
        cachedBlobs[id - 35] = null;
    }

    private static void startMatch(final int mode, final int level, final Actor[] playerList, final Actor[] opponentList, final int[] order) {
        GameState.gameMode = mode;
        levelIndex = level;
        players = playerList;
        opponents = opponentList;
        showStars = starsOption;
        // Mode 3 uses three rows and starts with player 1 unless paused is set. Modes 1 and 2 use
        // two rows and one row.
        switch (GameState.gameMode) {
            case 1:
                boardHeight = 2;
                playerIndex = 0;
                break;
            case 2:
                boardHeight = 1;
                playerIndex = 0;
                break;
            case 3:
                boardHeight = 3;
                playerIndex = paused ? 0 : 1;
                break;
            default:
                boardHeight = 3;
                playerIndex = 0;
        }

        setSubState(0);

        // order maps a position to a player index and must be at least as long as playerList.
        // Player 0, and every player in modes 0 and 3, gets setActive(false, false).
        for (int position = 0; position < playerList.length; ++position) {
            int slot = order[position];
            playerList[slot].setRole(GameState.gameMode, position);
            if (slot != 0 && GameState.gameMode != 0 && GameState.gameMode != 3) {
                playerList[slot].setActive(true, true);
            } else {
                playerList[slot].setActive(false, false);
            }

            playerList[slot].reset();
        }

        selectItem(-1);
        releaseSound(70);
        releaseImage(0);
        releaseImage(7);
        releaseImage(1);
        releaseSlot(30 - 24);
        releaseSlot(31 - 24);
        releaseSlot(32 - 24);
        releaseSlot(33 - 24);
        releaseSlot(34 - 24);
        // Menu assets are released and collected before the level's assets are queued.
        System.gc();
        resetState();
        int currentLevel = levelIndex;
        // These are pushed in this order: the level's sound, command 5 to read the level, command
        // 10, sprites 65 down to 50, tile index 66, arrays 45 down to 35, label 69, entry 29,
        // images 23, 20, 21 and 22, then commands 11 and 3.
        pushSample(0x20000 | spriteIds[currentLevel]);
        pushSample(5);
        pushSample(10);

        int index;
        // Sprites below 56 load only if the level has a block of the matching type, as
        // dispatchCommand checks.
        for (index = 16; --index >= 0; pushSample(0x90000 | index + 50)) {
        }

        pushSample(655426);

        for (index = 11; --index >= 0; pushSample(0xb0000 | index + 35)) {
        }

        pushSample(262213);
        pushSample(327709);
        pushSample(65559);
        pushSample(65556);
        pushSample(65557);
        pushSample(65558);
        pushSample(11);
        pushSample(3);
        resetPosition(1, 2);
    }

    private static void resetGame() {
        pendingDialog = false;
        counter = 0;
        frameTick = 0;
        frameDelay = 0;
        assignRanks();
        setSubState(1);
        difficulty2 = 0;
    }

    private static void setSubState(final int state) {
        count = state;
        pendingStep = 0;
    }

    public static final Actor currentPlayer() {
        return players[playerIndex];
    }

    private static Actor opponentPlayer() {
        // Assumes exactly two players, at indexes 0 and 1.
        return players[1 - playerIndex];
    }

    private static void handleTouch(int choice) {
        if (pendingDialog) {
            pendingDialog = false;
            dismissMessage();
            if (isTurnOver()) {
                advanceTurn();
            } else if (count == 1) {
                flagA = choice == 0;
                flagB = true;
                if (gameMode == 3) {
                    dialogMode = 7;
                    requestNext = true;
                }
            }
        } else {
            dismissMessage();
            if (pendingNotice) {
                pendingNotice = false;
                startFade(25, 23, 1);
            }
        }

    }

    /**
     * Modes above 2 use a fixed 83. The others follow the canvas delay, capped at 200.
     */
    public static final int computeRate() {
        return gameMode > 2 ? 83 : min(GameCanvas.getFrameDelay(), 200);
    }
}

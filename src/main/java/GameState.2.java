import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameState extends MIDlet {

    private static GameState instance;

    static GameCanvas canvas;

    private static SensorReader sensorReader = null;

    private static int pendingCommand;

    /**
     * Three ints per image slot: state (0 free, -1 decoded), width, height. 105 ints give 35
     * slots.
     */
    private static int[] frameData = new int[105];

    private static Image[] images = new Image[35];
    /**
     * Five fields per font at stride 3: +0 kind (-1 system Font, -2 glyph), +3 letter spacing, +6
     * extra line gap, +9 baseline offset, +12 block.
     */
    private static int[] counters = new int[15];
    private static final Font[] fonts = new Font[3];

    private static final byte[][] dataBlocks = new byte[3][];

    private static final byte[][] dataBlocksAlt = new byte[3][];

    private static int[] cachedLayout;

    private static String[] strings = null;

    /**
     * Content type per sound slot; 0 means not loaded. handles holds the matching Player.
     */
    private static final byte[] controlBuffer = new byte[6];

    private static final Object[] handles = new Object[6];

    /**
     * Track last started by startPlayer; -1 after it is stopped.
     */
    private static int counter;

    private static final short[][] emptyShorts = new short[0][];

    private static final byte[][] byteData = new byte[0][];

    /**
     * Four ints per frame set: kind, origin width, origin height. 8 ints cover both sets.
     */
    private static int[] imageOffsets = new int[8];
    private static short[][] imageSizes = new short[2][];
    private static final int[][] frameTimes = new int[2][];
    private static final Image[][] imageSets = new Image[2][];
    private static final byte[][] byteRows = new byte[2][];
    private static final int[][] indexTables = new int[2][];

    private static final int[][] frameIndices = new int[2][];

    private static int[] cellCounts = {15, 15, 12, 5, 2, 1, 18, 4, 3, 1, 4};

    private static final int[] flags = new int[66];

    public static int musicMode;

    public static boolean fullLayout = false;

    public static volatile byte[] buffer;

    public static int displayWidth = GameState.canvasWidth;

    public static int displayHeight = GameState.canvasHeight;

    private static boolean endFlag;

    public static Random random = new Random();

    private static int activeSlot = -1;

    private static int timer;

    private static int dragOffset;

    private static int currentPage;

    private static int fadeActive;

    private static int fadeElapsed;

    private static int lastKey = -1;

    private static int lastAction = -1;

    private static boolean keyHeld;

    private static boolean keyReleased;

    public static int[] tableData;

    private static int[][] cachedArrays = new int[11][];

    public static int gameMode;

    public static int buildNumber;

    public static int trackLength;

    public static GameObject[] objects;

    public static int objectCount;

    public static int viewWidth = GameCanvas.screenWidth;

    public static int viewHeight = GameCanvas.screenHeight;

    static int[] players;

    public static int boardHeight;

    public static int canvasWidth = GameCanvas.screenWidth;

    public static int canvasHeight = GameCanvas.screenHeight;

    private static int currentIndex[] = new int[1];

    public static final void update() {

        if (isTimerRunning()) {

            timer -= GameCanvas.getFrameDelay();
        }

        // Everything below runs only while pendingCommand is 1.
        if (pendingCommand == 1) {

            if (musicMode == 0
                    || musicMode == 1
                    || musicMode == 2
                    || musicMode == 3) {
            } else if (musicMode == 4) {

                // Leaving mode 4 clears the music and starts a fade that mode 5 then waits on.
                clearMusic();
                musicMode = 5;
                startFade(25, 200, 2);
            } else if (musicMode == 6) {
            } else if (musicMode == 5) {

                // In mode 5 the music is cleared every frame once the fade is over, unless endFlag
                // is set.
                if (isFadeActive(-1)) {
                } else if (endFlag) {
                } else {

                    clearMusic();
                }
            }

            if (fadeActive != 0) {
                // fadeElapsed counts down by the frame delay and never drops below 0; the step
                // that reaches 0 ends the fade.
                if ((fadeElapsed = max(fadeElapsed - GameCanvas.getFrameDelay(), 0)) == 0) {
                    if (fadeActive == 2) {
                        fadeActive = 0;
                        // Fade kind 2 carries a deferred command, run only once the fade has
                        // finished.
                        handleCommand(dragOffset, currentPage);
                    } else {
                        fadeActive = 0;
                    }
                }
            }

            // Runs exactly once. currentIndex holds the single active entry, or -1 when there is
            // none.
            for (int remaining = 1; --remaining >= 0; ) {
                if (currentIndex[0] != -1) {
                    updateMenuItem(currentIndex[0]);
                }
            }

            // A queued sound plays only while a key is held and no release was recorded for the
            // last key. The request is dropped at the end of the frame either way.
            if (lastAction != -1) {
                if (lastKey == -1 || !keyReleased) {
                    if (keyHeld) {
                        startPlayer(loadSound(lastAction), 1);
                    }
                }
                lastAction = -1;
            }
        }
    }

    public static final void handleKey(int key) {
        if (pendingCommand == 1) {
            // Keys are ignored while a fade runs.
            if (!isFadeActive(-1)) {
                int remaining = 1;
                // stops at the first entry that takes the key
                while (--remaining >= 0 && (currentIndex[0] == -1 || !dispatchKey(currentIndex[0], key))) {
                }
            }
        }
    }

    private static int[] resizeIntArray(int[] source, int length) {
        // Copies the common prefix; any extra length is zero-filled.
        int[] result = new int[length];
        System.arraycopy(source, 0, result, 0, Math.min(source.length, length));
        return result;
    }

    // Orders the indices in order by ascending key value.
    private static void sortIndices(int[] order, int[] keys) {
        // Only order is rearranged; keys stays untouched. Each pass leaves the smallest remaining
        // key at position outer, so order ends ascending. Cost is quadratic.
        int outer = order.length;
        while (--outer >= 0) {
            int inner = order.length;
            while (--inner > outer) {
                if (keys[order[outer]] > keys[order[inner]]) {
                    int swap = order[outer];
                    order[outer] = order[inner];
                    order[inner] = swap;
                }
            }
        }
    }

    // Blends the RGB channels of two colours; the alpha of the first is kept.
    private static int blendColor(int from, int to, int t) {
        // t is a 16.16 fraction. With t = 32768, a channel going from 0 to 255 becomes 127.
        return from & ~0xffffff | lerpFixed(from >> 16 & 0xff, to >> 16 & 0xff, t) << 16
                | lerpFixed(from >> 8 & 0xff, to >> 8 & 0xff, t) << 8
                | lerpFixed(from & 0xff, to & 0xff, t);
    }

    private static void drawImageRegion(Graphics graphics, Image image, int srcX, int srcY, int width, int height,
                                        int transform, int x, int y, int anchor) {
        graphics.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
    }

    private static void fillRect(Graphics graphics, int x, int y, int width, int height, int color) {
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
    }

    private static void drawLine(Graphics graphics, int x1, int y1, int x2, int y2, int color) {
        graphics.setColor(color);
        graphics.drawLine(x1, y1, x2, y2);
    }

    private static final void createImageSlot(int slot, byte[] data, int offset, int length) {
        int slotBase = slot * 3;

        images[slot] = Image.createImage(data, 0, length);
        frameData[slotBase + 1] = images[slot].getWidth();
        frameData[slotBase + 2] = images[slot].getHeight();
        // Set last: a nonzero state marks the slot as occupied, and -1 makes drawImageSlot draw
        // the image whole.
        frameData[slotBase + 0] = -1;
    }

    private static int loadImageSlot(int id, byte[] data) {
        int index = 35;
        int capacity = frameData.length / 3;

        for (; capacity != index && index < capacity; ++index) {
            if (frameData[0 + index * 3] == 0) {
                break;
            }
        }

        int slot;
        if (index < capacity) {
            slot = index;
        } else {
            // With no free slot both arrays double and the first new slot is used. With 35 slots,
            // frameData grows from 105 to 210 ints, images grows to 70, and slot 35 is returned.
            frameData = resizeIntArray(frameData, frameData.length << 1);
            Image[] oldImages = images;
            int newLength = images.length << 1;
            Image[] newImages = new Image[newLength];
            System.arraycopy(oldImages, 0, newImages, 0, Math.min(oldImages.length, newLength));
            images = newImages;
            slot = capacity;
        }

        int result = slot;

        try {

            // Precondition: data.length is at most 41, since the copy ends at offset 41. Example:
            // 6 bytes land at indices 35 to 40.
            InputStream input = openResource(2);
            byte[] template = readAllBytes(input);
            // the given bytes are written into the template so that they end at offset 41
            int target = 41 + data.length;
            int source = data.length;

            while (--source >= 0) {
                --target;
                template[target] = data[source];
            }

            createImageSlot(slot, template, 0, template.length);
            input.close();
        } catch (Exception ignore) {
        }

        // The slot is returned even when loading failed; its image is then null.
        return result;
    }

    private static final void readImageData(int slot, int resourceId) {
        try {

            InputStream input = openResource(resourceId);
            int signature = readInt32(input);
            frameData[0 + slot * 3] = signature;
            byte[] header = new byte[4];
            header[0] = (byte) (signature >> 24);
            header[1] = (byte) (signature >> 16 & 255);
            header[2] = (byte) (signature >> 8 & 255);
            header[3] = (byte) (signature & 255);
            ByteArrayOutputStream output;
            (output = new ByteArrayOutputStream()).write(header);
            byte[] chunk = new byte[256];

            int read;
            // read returns -1 at end of stream, which ends the loop.
            while ((read = input.read(chunk, 0, 256)) > 0) {
                output.write(chunk, 0, read);
            }

            byte[] data = output.toByteArray();
            createImageSlot(slot, data, 0, data.length);
            input.close();
        } catch (Exception ignore) {
        }
    }

    private static void releaseImage(int slot) {
        if (slot != -1) {
            frameData[0 + slot * 3] = 0;
            images[slot] = null;
        }
    }

    private static int getImageWidth(int slot) {
        return frameData[1 + slot * 3];
    }

    private static int getImageHeight(int slot) {
        return frameData[2 + slot * 3];
    }

    private static void drawImageSlot(int slot, Graphics graphics, int x, int y, int anchor) {
        int slotBase = slot * 3;
        // PNG, JPEG and already decoded images are drawn whole
        if (frameData[slotBase + 0] != -1991225785
                && frameData[slotBase + 0] != -2555936
                && frameData[slotBase + 0] != -1) {
            drawImageSlotEx(
                    slot, graphics, 0, 0, frameData[slotBase + 1], frameData[slotBase + 2], x, y, anchor);
        } else {
            graphics.drawImage(images[slot], x, y, anchor);
        }
    }

    private static void drawImageSlotEx(
            int slot, Graphics graphics, int srcX, int srcY, int width, int height, int x, int y, int anchor) {
        drawImageRegion(graphics, images[slot], srcX, srcY, width, height, 0, x, y, anchor);
    }

    /**
     * The slot number doubles as the resource id. Loading happens only while the slot's state is
     * 0.
     */
    private static int ensureImage(int slot) {
        int loadedImages = slot;
        if (frameData[0 + loadedImages * 3] == 0) {
            readImageData(loadedImages, slot);
        }

        return loadedImages;
    }

    private static void initFont(int font, int height, int spacing, int reserved1,
                                 int reserved2, byte[] widthData, byte[] charMap) {
        counters[font + 3] = spacing;
        counters[font + 6] = 0;
        counters[font + 9] = 0;
        dataBlocks[font] = widthData;
        dataBlocksAlt[font] = charMap;
        // Heights 24, 25 and 26 give blocks 0, 1 and 2, so each built-in font draws from the block
        // with its own index.
        int baseline = height - 24;
        setBaseline(baseline, height);
        counters[font + 12] = baseline;
        counters[font + 0] = -2;
    }

    private static final int getSpaceWidth(int block) {
        return counters[block + 0] == -2 ? getGlyphSpacing(counters[block + 12]) : 0;
    }

    public static final int stringWidth2(int form, String value) {
        if (counters[form + 0] == -1) {
            return fonts[form].stringWidth(value);
        } else if (dataBlocks[form] == null) {
            return value.length() * getSpaceWidth(form);
        } else {
            // Spacing is added between characters only. "abc" with widths 5, 6, 5 and spacing -1
            // gives 16 - 2 = 14.
            int sum = (value.length() - 1) * counters[form + 3];

            for (int i = value.length(); --i >= 0; ) {
                sum += charWidth2(form, value.charAt(i));
            }

            return sum;
        }
    }

    public static final int charWidth2(int form, char ch) {
        if (counters[form + 0] == -1) {
            return fonts[form].charWidth(ch);
        } else {
            int width;
            if (dataBlocks[form] == null) {
                width = getSpaceWidth(form);
            } else {
                int index;
                if ((index = charIndex(form, ch)) != -1) {
                    width = dataBlocks[form][index];
                } else {
                    width = 0;
                }
            }

            return width;
        }
    }

    private static int getLineHeight(int form) {
        int height = 0;
        if (counters[form + 0] == -1) {
            height = fonts[form].getHeight();
        } else if (counters[form + 0] == -2) {
            height = getGlyphHeight(counters[form + 12]);
        }

        return height;
    }

    private static int getLineSpacing(int form) {
        return getLineHeight(form) + counters[form + 6];
    }

    public static final int getCharSpacing(int form) {
        return counters[form + 3];
    }

    /**
     * Glyph indices start at the space character. With a map, 'A' (65) looks up entry 33, read
     * unsigned as 0 to 255. Without a map, characters below space give -1.
     */
    private static final int charIndex(int form, char ch) {
        int index = ch - 32;

        if (dataBlocksAlt[form] != null) {
            return index >= 0 && index < dataBlocksAlt[form].length ? dataBlocksAlt[form][index] & 255 : -1;
        } else {
            return index >= 0 ? index : -1;
        }
    }

    public static final void drawString(int font, Graphics graphics, String value, int x, int y, int anchor) {
        // Anchor bits follow Graphics: RIGHT (8) and HCENTER (1) shift x; BOTTOM (32), BASELINE
        // (64) and VCENTER (2) shift y. Otherwise x, y is the top-left corner.
        if ((anchor & 8) != 0) {
            x -= stringWidth2(font, value);
        } else if ((anchor & 1) != 0) {
            x -= stringWidth2(font, value) >> 1;
        }

        if ((anchor & 32) != 0) {
            y -= getLineHeight(font);
        } else if ((anchor & 64) != 0) {
            y -= counters[font + 9];
        } else if ((anchor & 2) != 0) {
            y -= getLineHeight(font) >> 1;
        }

        int length = value.length();

        for (int i = 0; i < length; ++i) {
            char ch = value.charAt(i);
            int index;
            // Characters without a glyph are skipped and do not advance x.
            if ((index = charIndex(font, ch)) != -1) {
                // Glyph fonts advance by the character width; other fonts advance by the width
                // table entry, or by the space width when there is no table.
                if (counters[font + 0] == -2) {
                    drawGlyph(counters[font + 12], graphics, index, x, y);
                    x += charWidth2(font, ch) + counters[font + 3];
                } else {
                    drawFrame(counters[font + 12], graphics, index, x, y);
                    int next = x + counters[font + 3];
                    if (dataBlocks[font] == null) {
                        x = next + getSpaceWidth(font);
                    } else {
                        x = next + dataBlocks[font][index];
                    }
                }
            }
        }
    }

    public static final int getLabel(int id) {
        int slot = id - 67;

        // Built-in fonts are set up only when openResource returns null. While the kind stays 0,
        // this check repeats on every call.
        if (counters[slot + 0] == 0) {
            try {
                InputStream input;
                if ((input = openResource(id)) != null) {
                    input.close();
                } else if (id == 67) {
                    initFont(slot, 24, 0, 0, 0, readResource(96), readResource(95));
                } else if (id == 68) {
                    initFont(slot, 25, 0, 0, 0, readResource(96), readResource(95));
                } else if (id == 69) {
                    // The third font has its own width and map tables and a spacing of -1, so each
                    // character starts one pixel closer to the previous one.
                    initFont(slot, 26, -1, 0, 0, readResource(98), readResource(97));
                }
            } catch (Exception ignore) {
            }
        }

        return slot;
    }

    private static int readInt32(InputStream input) throws IOException {
        // Big-endian: the first byte read is the most significant.
        return ((input.read() & 0xFF) << 24) | ((input.read() & 0xFF) << 16)
                | ((input.read() & 0xFF) << 8) | (input.read() & 0xFF);
    }

    private static short[] readShortArray(InputStream input) throws IOException {
        DataInputStream data;
        // The length is an unsigned 16-bit prefix, so at most 65535 values follow, each
        // big-endian.
        short[] shorts = new short[(data = new DataInputStream(input)).readUnsignedShort()];

        for (int i = 0; i < shorts.length; i++) {
            shorts[i] = data.readShort();
        }

        return shorts;
    }

    private static int[] readIntArray(InputStream input) throws IOException {
        DataInputStream data;
        int[] ints = new int[(data = new DataInputStream(input)).readUnsignedShort()];

        for (int i = 0; i < ints.length; i++) {
            ints[i] = data.readInt();
        }

        return ints;
    }

    // Widens 4-bit ARGB colours to 8 bits per channel.
    private static int[] expandNibbles(short[] shorts) {
        int[] result = new int[shorts.length];
        for (int i = result.length; --i >= 0; ) {
            int val = shorts[i] & 65535;
            // Each nibble moves to its own byte and is then copied into that byte's upper half.
            // For example, 0xF80C becomes 0xFF8800CC.
            result[i] = (val & 61440) << 12 | (val & 3840) << 8 | (val & 240) << 4 | val & 15;
            result[i] |= result[i] << 4;
        }

        return result;
    }

    public static final String getString(int slot) {
        return strings[slot];
    }

    public static final int multiplyFixed(int a, int b) {
        // 16.16 fixed point; the long product keeps all bits before the shift. 98304 (1.5) times
        // 131072 (2.0) gives 196608 (3.0).
        return (int) (((long) a * (long) b) >> 16);
    }

    private static int squareFixed(int value) {
        return (int) ((long) value * (long) value >> 16);
    }

    public static final int divideFixed(int numerator, int denominator) {
        // A zero denominator throws ArithmeticException.
        return (int) (((long) numerator << 16) / (long) denominator);
    }

    public static final int lerpFixed(int a, int b, int t) {
        // t of 0 gives a and t of 65536 gives b.
        return a + (int) (((long) (b - a) * t) >> 16);
    }

    /**
     * Newton iteration in 16.16. For example, 262144 (4.0) settles near 131072 (2.0). It stops
     * once a step moves the estimate by at most 4096 (1/16), and an x of 0 divides by zero on the
     * first step.
     */
    private static int sqrtFixed(int x) {
        int estimate = x;
        int previous;

        do {
            previous = estimate;
            estimate = (int) (estimate + ((long) x << 16) / estimate >> 1);
        } while (estimate - previous > 4096 || estimate - previous < -4096);

        return estimate;
    }

    private static int computeTone(int value) {
        int negative = 0;
        if (value < 0) {
            negative = 1;
        }

        // Input is clamped to -1.0 .. 1.0 in 16.16. The search needs curveTable to hold an entry
        // of at least 65536 so that it stops inside the table.
        int magnitude = Math.abs(clamp(value, -65536, 65536));

        int index;
        for (index = 0; curveTable[index] < magnitude; ++index) {
        }

        if (negative != 0) {
            // 5898240 is 90.0 in 16.16. Over 64 steps, positive inputs map from 90.0 down toward
            // 0.0 and negative ones from 90.0 up toward 180.0.
            return (index + 64) * 5898240 / 64;
        } else {
            return (64 - index) * 5898240 / 64;
        }
    }

    private static final void createPlayer(int slot, int resourceId, String contentType) {
        try {
            Player player = Manager.createPlayer(openResource(resourceId), contentType);
            handles[slot] = player;
        } catch (Exception ignore) {
        }
    }

    private static void startPlayer(int track, int repeat) {
        try {
            // Only the record of the current track is cleared; a different track that was playing
            // is not stopped here.
            if (counter >= 0
                    && handles[counter] != null
                    && track != counter) {
                counter = -1;
            }

            try {
                ((Player) handles[track]).stop();
            } catch (Exception ignore) {
            }

            // Player.setLoopCount throws while the player is started, which is why the track is
            // stopped first. A repeat of 1 plays once.
            try {
                ((Player) handles[track]).setLoopCount(repeat);
            } catch (Exception ignore) {
            }

            ((Player) handles[track]).start();
            // Reached only when start succeeded. If handles[track] is null, the exception is
            // swallowed and counter keeps its earlier value.
            counter = track;
        } catch (Exception ignore) {
        }
    }

    private static void stopPlayer(int track) {
        if (handles[track] != null) {
            try {
                ((Player) handles[track]).stop();
            } catch (Exception ignore) {
            }
        }

        if (counter == track) {
            counter = -1;
        }
    }

    public static final void stopAllPlayers() {
        for (int track = 6; --track >= 0; ) {
            stopPlayer(track);
        }
    }

    private static int loadSound(int id) {
        // Sound ids start at 70, so id 72 uses slot 2.
        int slot = id - 70;
        if (controlBuffer[slot] == 0) {
            try {
                InputStream input = openResource(id);
                int magic;
                // the file header selects the content type
                int type = (magic = new DataInputStream(input).readInt()) == 1297377380
                        ? 1
                        : (magic == 1380533830
                        ? 4
                        : (magic == 589381965 ? 6 : 0));
                if (type == 1) {
                    createPlayer(slot, id, "audio/midi");
                } else if (type == 4) {
                    createPlayer(slot, id, "audio/x-wav");
                } else if (type == 6) {
                    createPlayer(slot, id, "audio/amr");
                }

                // A header matching none of the three leaves type 0 and creates no player, so the
                // next call reads the resource again.
                controlBuffer[slot] = (byte) type;
            } catch (Exception ignore) {
            }
        }

        return slot;
    }

    /**
     * Stops, frees and closes the player, then marks the slot unloaded so loadSound builds a new
     * one. The slot is reset even if closing failed.
     */
    private static void releaseSound(int id) {
        int slot = id - 70;
        if (handles[slot] != null) {
            try {
                Player player;
                (player = (Player) handles[slot]).stop();
                player.deallocate();
                player.close();
            } catch (Exception ignore) {
            }
        }

        handles[slot] = null;
        controlBuffer[slot] = 0;
    }

    private static final int loadSpriteTable(int id) {
        int slot = id - 66;
        if (emptyShorts[slot] == null) {
            try {
                InputStream input = openResource(id);
                DataInputStream data = new DataInputStream(input);
                // Format: pair count, byte count, two unsigned shorts per pair, then the raw
                // bytes.
                emptyShorts[slot] = new short[data.readUnsignedShort() << 1];
                byteData[slot] = new byte[data.readUnsignedShort()];

                for (int i = 0; i < emptyShorts[slot].length; ++i) {
                    emptyShorts[slot][i] = (short) data.readUnsignedShort();
                }

                data.readFully(byteData[slot]);
                input.close();
            } catch (Exception ignore) {
            }
        }

        return slot;
    }

    /**
     * Appends count frames to the set, growing its arrays. Each frame has four shorts: width,
     * height, and signed x, y offsets read from single bytes. Each call adds one int to
     * frameTimes.
     */
    private static final void readFrames(int set, DataInputStream in, int count) {
        try {
            int imageCount = imageSets[set] != null ? imageSets[set].length : 0;
            int sizeCount = imageSizes[set] != null ? imageSizes[set].length : 0;
            int timeCount = frameTimes[set] != null ? frameTimes[set].length : 0;
            byte[] imageData;
            if (imageSets[set] == null) {
                imageSets[set] = new Image[count];
                imageSizes[set] = new short[count << 2];
                frameTimes[set] = new int[1];
            } else {
                Image[] grownImages = new Image[imageCount + count];
                System.arraycopy(imageSets[set], 0, grownImages, 0, imageCount);
                imageSets[set] = grownImages;
                short[] grownSizes = new short[sizeCount + (count << 2)];
                System.arraycopy(imageSizes[set], 0, grownSizes, 0, sizeCount);
                imageSizes[set] = grownSizes;
                int[] grownTimes = new int[timeCount + 1];
                System.arraycopy(frameTimes[set], 0, grownTimes, 0, timeCount);
                frameTimes[set] = grownTimes;
            }

            frameTimes[set][timeCount] = in.readInt();

            for (int i = 0; i < count; ++i) {
                imageSizes[set][sizeCount + (i << 2) + 2] = (short) in.readByte();
                imageSizes[set][sizeCount + (i << 2) + 3] = (short) in.readByte();
                imageData = new byte[in.readInt()];
                in.readFully(imageData);
                imageSets[set][imageCount + i] = Image.createImage(imageData, 0, imageData.length);
                imageSizes[set][sizeCount + (i << 2)] = (short) imageSets[set][imageCount + i].getWidth();
                imageSizes[set][sizeCount + (i << 2) + 1] =
                        (short) imageSets[set][imageCount + i].getHeight();
            }
        } catch (Throwable error) {

            throw rethrowUnchecked(error);
        }
    }

    /**
     * Format: frame count, origin width and height, then blocks each introduced by a 4-byte
     * marker. The first other int ends the loop; end of stream throws EOFException.
     */
    private static final void readImageSet(int set, InputStream input) throws IOException {
        DataInputStream data;
        int frameCount = (data = new DataInputStream(input)).readUnsignedShort();
        imageOffsets[1 + (set << 2)] = data.readUnsignedShort();
        imageOffsets[2 + (set << 2)] = data.readUnsignedShort();

        while (data.readInt() == 1178878292) {
            readFrames(set, data, frameCount);
        }
    }

    private static void drawFrame(int block, Graphics graphics, int index, int x, int y) {
        // The set kind is the first int of its imageOffsets record. This kind is drawn
        // untransformed, offset by the frame's x, y (anchor 20 is TOP|LEFT).
        if (imageOffsets[0 + (block << 2)] == 1397772851) {
            int drawX = x - imageSizes[block][(index << 2) + 2];
            int drawY = y - imageSizes[block][(index << 2) + 3];
            graphics.drawImage(imageSets[block][index], drawX, drawY, 20);
        } else {
            drawFrameTransformed(block, graphics, index, x, y, 0);
        }
    }

    private static void drawFrameTransformed(int set, Graphics graphics, int frame, int x, int y, int transform) {
        // This kind keeps palette indices in byteRows, starting at frameIndices[frame], and
        // expands them to ARGB before drawing. Other kinds draw prebuilt images.
        if (imageOffsets[0 + (set << 2)] == 1346449976) {
            int drawX = x - getFrameX(set, frame, transform);
            int drawY = y - getFrameY(set, frame, transform);
            short width = imageSizes[set][frame << 2];
            short height = imageSizes[set][(frame << 2) + 1];
            byte[] pixelData = byteRows[set];
            int pixelOffset = frameIndices[set][frame];
            int[] palette = indexTables[set];
            // A frame with both dimensions zero draws nothing.
            if (width != 0 || height != 0) {
                int pixelCount = width * height;
                // The pixel buffer is kept between calls and only grows, so it can be longer than
                // width*height. drawRGB reads just the first width*height entries, one row per
                // width values.
                if (cachedLayout == null || cachedLayout.length < pixelCount) {
                    cachedLayout = null;
                    cachedLayout = new int[pixelCount];
                }

                int target = pixelCount;
                int source = pixelOffset + pixelCount;

                // unrolled palette lookup; ends when the index runs below zero
                try {
                    while (true) {
                        --target;
                        cachedLayout[target] = palette[pixelData[--source] & 255];
                        --target;
                        cachedLayout[target] = palette[pixelData[--source] & 255];
                        --target;
                        cachedLayout[target] = palette[pixelData[--source] & 255];
                        --target;
                        cachedLayout[target] = palette[pixelData[--source] & 255];
                        --target;
                        cachedLayout[target] = palette[pixelData[--source] & 255];
                        --target;
                        cachedLayout[target] = palette[pixelData[--source] & 255];
                        --target;
                        cachedLayout[target] = palette[pixelData[--source] & 255];
                        --target;
                        cachedLayout[target] = palette[pixelData[--source] & 255];
                    }
                } catch (Exception ignore) {
                    // The loop above always ends in an exception, so drawing happens here.
                    // processAlpha is true, so alpha from the palette is honoured.
                    graphics.drawRGB(cachedLayout, 0, width, drawX, drawY, width, height, true);
                }
            }
        } else {
            int drawX = x - getFrameX(set, frame, transform);
            int drawY = y - getFrameY(set, frame, transform);
            drawImageRegion(
                    graphics,
                    imageSets[set][frame],
                    0,
                    0,
                    imageSets[set][frame].getWidth(),
                    imageSets[set][frame].getHeight(),
                    transform,
                    drawX,
                    drawY,
                    20);
        }
    }

    private static int getFrameX(int set, int frame, int transform) {
        short offsetX = imageSizes[set][(frame << 2) + 2];
        short offsetY = imageSizes[set][(frame << 2) + 3];
        // Transforms are the Sprite TRANS_ values. Mirror and 180 (2, 3) measure x from the right
        // edge of the set's box. With box width 32, frame width 10 and offset 4, this gives -(32 -
        // 10 + 4) = -26, so the frame is drawn 26 pixels right of x. Transforms 4 to 7 swap axes.
        switch (transform) {
            case 2:
            case 3:
                return -(imageOffsets[1 + (set << 2)] - imageSizes[set][frame << 2] + offsetX);
            case 4:
            case 6:
                return offsetY;
            case 5:
            case 7:
                return -(imageOffsets[2 + (set << 2)] - imageSizes[set][(frame << 2) + 1] + offsetY);
            default:
                return offsetX;
        }
    }

    private static int getFrameY(int set, int frame, int transform) {
        short offsetX = imageSizes[set][(frame << 2) + 2];
        short offsetY = imageSizes[set][(frame << 2) + 3];
        // Same scheme for y: 1 and 3 flip against the box height, and 4 to 7 swap axes.
        switch (transform) {
            case 1:
            case 3:
                return -(imageOffsets[2 + (set << 2)] - imageSizes[set][(frame << 2) + 1] + offsetY);
            case 4:
            case 5:
                return offsetX;
            case 6:
            case 7:
                return -(imageOffsets[1 + (set << 2)] - imageSizes[set][frame << 2] + offsetX);
            default:
                return offsetY;
        }
    }

    private static int getOriginX(int set) {
        return imageOffsets[1 + (set << 2)];
    }

    private static int getOriginY(int set) {
        return imageOffsets[2 + (set << 2)];
    }
}

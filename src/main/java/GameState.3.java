import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DataElement;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameState extends MIDlet {
    private static GameState instance;
    static GameCanvas display;
    private static SensorReader menuState = null;
    private static int pendingCommand;
    private static int[] frameData = new int[105];
    private static Image[] images = new Image[35];
    private static int[] counters = new int[15];
    private static final Font[] fonts = new Font[3];
    private static final byte[][] dataBlocks = new byte[3][];
    private static final byte[][] dataBlocksAlt = new byte[3][];
    private static int[] cachedLayout;
    private static String[] strings = null;
    private static final byte[] controlBuffer = new byte[6];
    private static final Object[] handles = new Object[6];
    private static int counter;
    private static final short[][] emptyShorts = new short[0][];
    private static final byte[][] byteData = new byte[0][];
    // Four entries per frame set: format tag followed by two header values.
    private static int[] imageOffsets = new int[8];
    private static short[][] imageSizes = new short[2][];
    private static final int[][] frameTimes = new int[2][];
    private static final byte[][] byteRows = new byte[2][];
    private static final int[][] indexTables = new int[2][];
    private static final int[][] frameIndices = new int[2][];
    private static int[] alignTable = {11, 11, 1, 1, 2, 3, 1, 1, 1, 1, 1};
    private static int[] cellCounts = {15, 15, 12, 5, 2, 1, 18, 4, 3, 1, 4};
    // Sheet data in blocks of 11 per field: header, columns, rows, cell width, cell height, image id.
    private static final int[] flags = new int[66];
    public static int musicMode;
    public static String statusMessage;
    public static Object sendLock = new Object();
    public static Object receiveLock = new Object();
    static BluetoothClient atlas;
    public static boolean paused = false;
    public static volatile byte[] buffer;
    private static L2CAPConnectionNotifier notifier;
    private static int frameCounter;
    public static int buildNumber = GameState.baseX;
    public static int cameraY = GameState.baseY;
    private static int[] lastScores = new int[3];
    private static int lastEvent;
    private static int curX;
    private static int bonusCount;
    private static int bonusSpeed;
    private static final int[] laneOrder = {2, 5, 16, 3, 17, 4, 0, 7, 9, 21, 20, 18, 15, 14, 10, 13, 6, 19, 1, 12, 11, 8};
    private static int[] lastOrder;
    private static int[] currentOrder;
    private static boolean endFlag;
    private static int difficulty;
    private static int currentMode;
    private static int activeSlot;
    private static int moves;
    private static int pageIndex;
    private static int itemCount;
    private static String playerName;
    private static Actor[] menuItems;
    private static Actor[] aiPieces;
    private static int[] order;
    private static int rankCount;
    public static Random random3 = new Random();
    private static byte flags2;
    public static int[] cameraX;
    private static int[][] cachedArrays = new int[11][];
    public static int gameMode;
    public static int boardHeight;
    public static int currentRound;
    private static int playerIndex;
    public static Actor[] players;
    public static int count;
    private static int dialogMode;
    private static int leftBarLevel;
    private static int rightBarLevel;
    private static int sequenceNumber;
    private static byte[] receiveBuffer;
    private static int lastTag;
    private static boolean resultFlag;
    private static boolean requestNext;
    private static int sendCount;
    private static byte[] primaryBuffer;
    private static byte[] altBuffer;
    static int[] pixels;
    private static String playerName2 = "";
    public static int trackLength;
    private static int pointCount;
    private static int[] segmentStarts;
    private static int[] segmentValues;
    private static int[] segmentLevels;
    public static int baseX = GameCanvas.screenWidth;
    public static int baseY = GameCanvas.screenHeight;
    private static Random random2 = new Random();
    private static String messageText;
    private static int[] slotSums;

    private static int loadFrameSet(int id) {
        int slot = id - 48;
        if (imageOffsets[0 + (slot << 2)] == 0) {
            int sourceId = id;
            int slotCopy = slot;
            try {
                InputStream stream = openResource(sourceId);
                imageOffsets[0 + (slotCopy << 2)] = readInt32(stream);
                // The leading tag selects the resource format.
                if (imageOffsets[0 + (slotCopy << 2)] == 1346449976) {
                    InputStream stream1 = stream;
                    int slot1 = slotCopy;
                    DataInputStream stream2;
                    int frameTotal = (stream2 = new DataInputStream(stream1)).readUnsignedShort();
                    imageOffsets[1 + (slot1 << 2)] = stream2.readUnsignedShort();
                    imageOffsets[2 + (slot1 << 2)] = stream2.readUnsignedShort();
                    imageSizes[slot1] = new short[frameTotal << 2];
                    frameIndices[slot1] = new int[frameTotal];
                    indexTables[slot1] = expandNibbles(readShortArray((InputStream) stream2));
                    for (int j1 = 0; j1 < imageSizes[slot1].length; j1++) {
                        imageSizes[slot1][j1] = stream2.readShort();
                    }
                    for (int j1 = 0; j1 < frameTotal; j1++) {
                        frameIndices[slot1][j1] = stream2.readInt();
                    }
                    byteRows[slot1] = new byte[stream2.readInt()];
                    stream2.readFully(byteRows[slot1]);
                } else if (imageOffsets[0 + (slotCopy << 2)] == 1397772851) {
                    readImageSet(slotCopy, stream);
                }
                stream.close();
            } catch (Exception ex) {}
        }
        return slot;
    }

    public static final int indexOfAny(String text, String chars, int from) {
        int best = text.length();
        int index = chars.length();
        while (--index >= 0) {
            int found;
            if ((found = text.indexOf(chars.charAt(index), from)) > 0) {
                best = Math.min(found, best);
            }
        }
        if (best < text.length()) {
            return best;
        }
        return -1;
    }

    private static String replaceAll(String text, String target, String replacement) {
        int indexOf;
        if ((indexOf = text.indexOf(target)) < 0) {
            return text;
        }
        return new StringBuffer().append(text.substring(0, indexOf)).append(replacement)
                .append(replaceAll(text.substring(indexOf + target.length()), target, replacement)).toString();
    }

    private static String padTwoDigits(String text, int width, char pad) {
        StringBuffer out = new StringBuffer(2);
        int missing = 2 - text.length();
        while (--missing >= 0) {
            out.append('0');
        }
        return out.append(text).toString();
    }

    private static String substitute(String text, String value) {
        return replaceAll(replaceAll(text, "%%", "%"), "%1", value);
    }

    private static final void loadSlot(int slot, int id) {
        try {
            InputStream stream = openResource(id);
            flags[slot + 0] = readInt32(stream);
            stream.close();
            int dataId = id;
            int dataId2 = id;
            readImageData(id, dataId);
            int cells = cellCounts[slot];
            int align = alignTable[slot];
            int cellsCopy = cells;
            int dataCopy = dataId2;
            int slotCopy = slot;
            flags[slotCopy + 55] = dataCopy;
            flags[slotCopy + 11] = cellsCopy;
            flags[slotCopy + 22] = align;
            flags[slotCopy + 33] = getImageWidth(dataCopy) / cellsCopy;
            flags[slotCopy + 44] = getImageHeight(dataCopy) / align;
            return;
        } catch (Exception ex) {
            return;
        }
    }

    private static void resetSlot(int slot) {
        flags[slot + 0] = 0;
        releaseImage(flags[slot + 55]);
    }

    private static int getCellWidth(int slot) {
        return flags[slot + 33];
    }

    private static int getCellHeight(int slot) {
        return flags[slot + 44];
    }

    private static void drawCell(int slot, Graphics graphics, int index, int x, int y) {
        int px = index % flags[slot + 11] * flags[slot + 33];
        int py = index / flags[slot + 11] * flags[slot + 44];
        drawImageSlotEx(flags[slot + 55], graphics, px, py, flags[slot + 33], flags[slot + 44], x, y, 20);
    }

    private static int resolveSlot(int slot) {
        int index = slot - 24;
        if (flags[index + 0] == 0) {
            loadSlot(index, slot);
        }
        return index;
    }

    private static int getTierCode(int index) {
        int tier;
        if ((tier = rowTable[(index << 1) + 1][6]) == 19) {
            return 3;
        }
        if (tier == 18) {
            return 4;
        }
        if (tier == 17) {
            return 5;
        }
        return 6;
    }

    private static int[] getRowData(int index) {
        return rowTable[(index << 1) + 1];
    }

    private static int computeTrackScore() {
        int pos;
        int floor = floorDiv(pos = lastScores[2]);
        int mod;
        int segment = findSegment(mod = positiveMod(pos, trackLength), players[playerIndex].count);
        int level;
        if (segmentValues[segment] == segmentValues[segment + 1]) {
            level = interpolate(segmentStarts[segment], segmentStarts[segment + 1], segmentLevels[segment], segmentLevels[segment + 1], mod);
        } else {
            int scaled = multiplyFixed(multiplyFixed(6553, mod - segmentStarts[segment]),
                    interpolate(segmentStarts[segment], segmentStarts[segment + 1], segmentValues[segment], segmentValues[segment + 1], mod)
                            + segmentValues[segment]);
            level = segmentLevels[segment] - scaled;
        }
        return 73 * (level + floor * segmentLevels[pointCount - 1]);
    }

    private static int receive(byte[] dest, long timeoutMs) {
        if (BluetoothClient.running) {
            while (buffer == null) {
                synchronized (receiveLock) {
                    try {
                        receiveLock.wait(timeoutMs);
                    } catch (InterruptedException ex) {}
                }
                if (!BluetoothClient.running) {
                    statusMessage = BluetoothClient.errorMessage;
                    return 3;
                }
                if (buffer == null) {
                    statusMessage = null;
                    return 7;
                }
            }
            synchronized (sendLock) {
                System.arraycopy(buffer, 0, dest, 0, min(buffer.length, dest.length));
                buffer = null;
            }
            return 0;
        }
        statusMessage = BluetoothClient.errorMessage;
        return 3;
    }

    private static int send(byte[] data) {
        try {
            BluetoothClient.connection.send(data);
            return 0;
        } catch (IOException ex) {
            statusMessage = ex.toString();
            return 3;
        }
    }

    private static String getStatusText(int code) {
        String s;
        switch (code) {
            case 0:
                s = strings[0];
                break;
            case 1:
                s = strings[1];
                break;
            case 2:
                s = strings[2];
                break;
            case 3:
                s = strings[5];
                break;
            case 4:
                s = strings[3];
                break;
            case 5:
                s = strings[4];
                break;
            case 8:
                s = strings[6];
                break;
            default:
                s = strings[7];
                break;
        }
        if (statusMessage != null) {
            s = substitute(s, statusMessage);
        }
        return s;
    }

    private static void disconnect() {
        try {
            closeDiscovery();
            ((Connection) BluetoothClient.connection).close();
        } catch (Exception ex) {}
        musicMode = 0;
    }

    private static void beginFade() {
        startFade(25, 306, 0);
        musicMode = 4;
    }

    private static int readIntAt(byte[] data, int offset) {
        return 0 + ((data[2] & 0xff) << 24) + ((data[3] & 0xff) << 16) + ((data[4] & 0xff) << 8) + (data[5] & 0xff);
    }

    private static void writeIntAt(int value, byte[] data, int offset) {
        data[2] = (byte) (value >> 24);
        data[3] = (byte) (value >> 16 & 0xff);
        data[4] = (byte) (value >> 8 & 0xff);
        data[5] = (byte) (value & 0xff);
    }

    public static final void resetMatch() {
        musicMode = 5;
        difficulty = 3;
        resetSlots();
        endFlag = false;
        dialogMode = 0;
        sequenceNumber = 0;
        lastTag = 0;
        requestNext = false;
        receiveBuffer = new byte[9];
        sendCount = 0;
        primaryBuffer = new byte[9];
        altBuffer = new byte[9];
        primaryBuffer[0] = -1;
        altBuffer[0] = -1;
        showMenuStep1();
    }

    public static void postStatus(int code) {
        if (code == 8) {
            startFade(25, 301, 0);
            return;
        }
        messageText = getStatusText(code);
        startFade(25, 304, 0);
    }

    public static void updateFrame() {
        startFade(25, 310, 0);
    }

    public static void postError(int code) {
        if (code == 8) {
            startFade(25, 301, 0);
            return;
        }
        messageText = getStatusText(code);
        startFade(25, 304, 0);
    }

    public static void postCancel() {
        startFade(25, 307, 0);
    }

    public static void postNotice(int code) {
        if (code == 8) {
            startFade(25, 301, 0);
            return;
        }
        messageText = getStatusText(code);
        startFade(25, 304, 0);
    }

    public static final int startServer() {
        LocalDevice localDevice;
        try {
            // Remember the previous mode so it can be restored on teardown; 10390323 is DiscoveryAgent.GIAC.
            frameCounter = (localDevice = LocalDevice.getLocalDevice()).getDiscoverable();
            if (!localDevice.setDiscoverable(10390323) && localDevice.getDiscoverable() != 10390323
                    && localDevice.getDiscoverable() != 0) {
                statusMessage = new StringBuffer()
                        .append("javax.bluetooth.LocalDevice.setDiscoverable(DiscoveryAgent.GIAC) failed, localDevice.getDiscoverable() == 0x")
                        .append(Integer.toString(localDevice.getDiscoverable(), 16)).toString();
                return 3;
            }
        } catch (BluetoothStateException ex) {
            statusMessage = ((Throwable) ex).toString();
            return 1;
        }
        try {
            notifier = (L2CAPConnectionNotifier) Connector.open("btl2cap://localhost:177c33e0635411dbbd130800200c9a66;ReceiveMTU=128;TransmitMTU=128;authenticate=false;authorize=false;encrypt=false;name=FORMULA");
        } catch (SecurityException ex) {
            statusMessage = ex.toString();
            return 2;
        } catch (IOException ex) {
            statusMessage = new StringBuffer().append("Connector.open: ").append(ex.toString()).toString();
            return 3;
        }
        localDevice.getRecord(notifier).setAttributeValue(8, new DataElement(8, 255L));
        return acceptConnection();
    }

    public static final int acceptConnection() {
        try {
            L2CAPConnection connection = notifier.acceptAndOpen();
            atlas = new BluetoothClient(connection);
            new Thread(atlas).start();
            statusMessage = null;
            return 0;
        } catch (BluetoothStateException ex) {
            statusMessage = new StringBuffer().append("acceptAndOpen: ").append(((Throwable) ex).toString()).toString();
            return 2;
        } catch (IOException ex) {
            statusMessage = ex.toString();
            return 8;
        }
    }

    private static void closeDiscovery() {
        try {
            if (notifier != null) {
                ((Connection) notifier).close();
            }
            LocalDevice.getLocalDevice().setDiscoverable(frameCounter);
            return;
        } catch (Exception ex) {
            return;
        }
    }

    public static final void setBonusSpeed(int ignored, int speed) {
        if (speed > 0 && (bonusCount <= 0 || speed > GameState.bonusSpeed)) {
            bonusCount = 100;
            GameState.bonusSpeed = speed;
        }
    }

    private static void projectPoint(int[] out, int[] world) {
        int depth = world[2] - lastScores[2];
        out[0] = curX + (multiplyFixed(4784128, divideFixed(world[0] - lastScores[0], depth)) >> 16);
        out[1] = lastEvent - (multiplyFixed(4784128, divideFixed(world[1] - lastScores[1], depth)) >> 16);
    }

    private static int projectX(int x, int z) {
        int depth = z - lastScores[2];
        return curX + (multiplyFixed(4784128, divideFixed(x - lastScores[0], depth)) >> 16);
    }

    private static int projectY(int y, int z) {
        int depth = z - lastScores[2];
        return lastEvent - (multiplyFixed(4784128, divideFixed(y - lastScores[1], depth)) >> 16);
    }

    private static void followActor(Actor actor) {
        lastEvent = cameraY / 2;
        curX = buildNumber / 2;
        projectPoint(new int[2], new int[]{actor.posX, actor.posY, actor.posZ + 65536});
        // Shake the view while the bonus timer runs.
        if (bonusCount > 0) {
            bonusCount -= GameCanvas.getFrameDelay();
            lastEvent += randomRange(random2, -bonusSpeed, bonusSpeed);
            curX += randomRange(random2, -bonusSpeed, bonusSpeed);
        }
    }

    private static boolean checkOrderFlag(int mode) {
        if (mode == 0) {
            return true;
        }
        if (mode == 1) {
            int index = 18;
            while (--index >= 0) {
                if (lastOrder[index] == 1) {
                    return true;
                }
            }
            return false;
        }
        if (lastOrder[18] == 1) {
            return true;
        }
        return false;
    }

    private static int getActiveHeight() {
        return getPlayerActor().state.yOffset;
    }

    private static int getRemaining(int index, int limit) {
        if (currentOrder[index] == 0) {
            return 0;
        }
        if (currentOrder[index] <= limit) {
            return -1;
        }
        return currentOrder[index] - limit;
    }

    private static void resetRound() {
        difficulty = 2;
        activeSlot = 0;
        moves = 0;
        endFlag = false;
        rollEncounter(activeSlot);
        resetSlots();
        saveCareer();
        showMenuStep1();
    }

    private static void showMenuStep1() {
        currentMode = 1;
        startFade(25, 265, 12);
    }

    private static void showMenuStep2() {
        currentMode = 2;
        startFade(25, 269, 12);
    }

    private static void showMenuStep16() {
        currentMode = 16;
        startFade(25, 269, 12);
    }

    private static void showMenuStep3() {
        currentMode = 3;
        if (difficulty == 3 && !paused) {
            dialogMode = 2;
            startFade(25, 312, 2);
            return;
        }
        flags2 = (byte) randomRange(random3, 0, 100);
        random3.setSeed(flags2);
        startFade(25, 266, 12);
    }

    private static void showMenuStep4() {
        if (difficulty == 3) {
            (menuItems = new Actor[]{new Actor(), new Actor()})[0].reset();
            menuItems[1].reset();
            (aiPieces = new Actor[]{new Actor(), new Actor()})[paused ? 0 : 1].configure(0, menuItems[paused ? 0 : 1], playerName2, pageIndex);
            aiPieces[paused ? 1 : 0].configure(0, menuItems[paused ? 1 : 0], playerName, itemCount);
            order = new int[]{0, 1};
        }
        currentMode = 4;
        startFade(25, 267, 12);
    }

    private static void showMenuStep5() {
        currentMode = 5;
        startFade(25, 268, 12);
    }

    private static void showMenuStep11() {
        if (currentMode == 9) {
            selectItem(70);
            startFade(25, 272, 2);
            rankCount = 2;
        } else {
            startFade(25, 272, 12);
            rankCount = 12;
        }
        currentMode = 11;
    }

    private static void showMenuStep12() {
        if (currentMode == 8) {
            selectItem(70);
            startFade(25, 273, 2);
            rankCount = 2;
        } else {
            startFade(25, 273, 12);
            rankCount = 12;
        }
        currentMode = 12;
    }

    private static void showMenuStep13() {
        currentMode = 13;
        startFade(25, 274, 12);
    }

    private static void showMenuStep14() {
        currentMode = 14;
        startFade(25, 275, 12);
    }

    private static void startSlot(int slot) {
        activeSlot = slot;
        rollEncounter(slot);
        if (difficulty == 3 && paused) {
            dialogMode = 1;
            startFade(25, 313, 2);
            return;
        }
        showMenuStep4();
    }

    private static void initActors() {
        menuItems = new Actor[22];
        aiPieces = new Actor[22];
        order = new int[22];
        for (int index = 0; index < 22; index++) {
            menuItems[index] = new Actor();
            menuItems[index].setTransform((111 - index << 16) / 100, 65536, 65536, 65536, 786432);
            aiPieces[index] = new Actor();
            if (index == 0) {
                aiPieces[index].configure(0, menuItems[index], playerName2, pageIndex);
            } else {
                int other = index / 2 <= pageIndex ? index - 1 : index;
                aiPieces[index].configure(1, menuItems[index], Actor.labelFor(other), other / 2);
            }
        }
        buildOrder();
    }

    private static void buildOrder() {
        for (int index = 0; index < 22; index++) {
            if (index == 0) {
                order[index] = laneOrder[2 * pageIndex + 1];
            } else {
                int other = index / 2 <= pageIndex ? index - 1 : index;
                order[index] = laneOrder[other];
            }
        }
        // Drop the first zero entry and shift the rest forward.
        int pos;
        for (pos = 0; order[pos] != 0; pos++) {}
        for (; pos < order.length - 1; pos++) {
            order[pos] = order[pos + 1];
        }
        order[order.length - 1] = 0;
    }

    private static Actor getPlayerActor() {
        if (difficulty == 3) {
            return menuItems[paused ? 0 : 1];
        }
        return menuItems[0];
    }

    private static Actor getOpponentActor() {
        if (difficulty == 3) {
            return menuItems[paused ? 1 : 0];
        }
        return menuItems[1];
    }

    // One exchange step: one side sends first and then waits for the reply, the other side
    // receives first and answers. Outgoing packets alternate between two buffers so a
    // lost packet can be resent unchanged.
    private static int processNetwork() {
        int result;
        if (dialogMode != 0) {
            if (paused) {
                int tag = GameState.lastTag;
                byte[] target;
                if ((GameState.primaryBuffer[0] & 0xff) == tag) {
                    target = GameState.primaryBuffer;
                } else if ((altBuffer[0] & 0xff) == tag) {
                    target = altBuffer;
                } else {
                    byte[] buf = sendCount % 2 == 0 ? GameState.primaryBuffer : altBuffer;
                    sendCount++;
                    if (dialogMode == 1) {
                        buf[2] = (byte) pageIndex;
                        buf[3] = (byte) activeSlot;
                        buf[4] = flags2;
                    } else if (dialogMode == 3) {
                        byte[] bytes;
                        System.arraycopy(bytes = playerName2.getBytes(), 0, buf, 2, min(7, bytes.length));
                        if (bytes.length < 7) {
                            buf[2 + bytes.length] = 0;
                        }
                    } else if (dialogMode == 5) {
                        int slot = 4;
                        while (--slot >= 0) {
                            buf[slot + 2] = (byte) slotSums[slot];
                        }
                    } else {
                        writeIntAt(rightBarLevel = collectInput(), buf, 2);
                    }
                    buf[0] = (byte) tag;
                    target = buf;
                }
                byte[] payload = target;
                target[1] = (byte) sequenceNumber;
                int sendResult;
                if ((sendResult = send(payload)) != 0) {
                    result = sendResult;
                } else {
                    int receiveResult;
                    if ((receiveResult = receive(receiveBuffer = new byte[9], 3000L)) != 0) {
                        result = receiveResult;
                    } else {
                        int retryResult;
                        if ((receiveBuffer[0] + 1 & 0xff) == (sequenceNumber & 0xff) && (retryResult = receive(receiveBuffer, 3000L)) != 0) {
                            result = retryResult;
                        } else {
                            GameState.lastTag = receiveBuffer[1] & 0xff;
                            result = 0;
                        }
                    }
                }
            } else {
                int receiveResult;
                if ((receiveResult = receive(receiveBuffer = new byte[9], 3000L)) != 0) {
                    result = receiveResult;
                } else {
                    int retryResult;
                    if ((receiveBuffer[0] + 1 & 0xff) == (sequenceNumber & 0xff) && (retryResult = receive(receiveBuffer, 3000L)) != 0) {
                        result = retryResult;
                    } else {
                        int tag = GameState.lastTag = receiveBuffer[1] & 0xff;
                        byte[] target;
                        if ((GameState.primaryBuffer[0] & 0xff) == tag) {
                            target = primaryBuffer;
                        } else if ((altBuffer[0] & 0xff) == tag) {
                            target = altBuffer;
                        } else {
                            byte[] buf = sendCount % 2 == 0 ? primaryBuffer : altBuffer;
                            sendCount++;
                            if (dialogMode == 2) {
                                buf[2] = (byte) pageIndex;
                            } else if (dialogMode == 4) {
                                byte[] bytes;
                                System.arraycopy(bytes = playerName2.getBytes(), 0, buf, 2, min(7, bytes.length));
                                if (bytes.length < 7) {
                                    buf[2 + bytes.length] = 0;
                                }
                            } else if (dialogMode == 6) {
                                int slot = 4;
                                while (--slot >= 0) {
                                    buf[slot + 2] = (byte) slotSums[slot];
                                }
                            } else {
                                writeIntAt(rightBarLevel = collectInput(), buf, 2);
                            }
                            buf[0] = (byte) tag;
                            target = buf;
                        }
                        byte[] payload = target;
                        if (receiveBuffer[0] == (byte) sequenceNumber) {
                            payload[1] = (byte) (sequenceNumber + 1);
                        } else {
                            payload[1] = (byte) sequenceNumber;
                        }
                        int sendResult;
                        if ((sendResult = send(payload)) != 0) {
                            result = sendResult;
                        } else {
                            result = 0;
                        }
                    }
                }
            }
        } else {
            result = 0;
        }
        int code = result;
        if (result == 0) {
            if (dialogMode != 0 && (resultFlag = (receiveBuffer[0] & 0xff) == sequenceNumber)) {
                requestNext = false;
                if (paused) {
                    if (dialogMode == 1) {
                        itemCount = receiveBuffer[2];
                        dialogMode = 3;
                    } else if (dialogMode == 3) {
                        int end;
                        for (end = 2; end < 9 && receiveBuffer[end] != 0; end++) {}
                        playerName = new String(receiveBuffer, 2, end - 2);
                        dialogMode = 0;
                        showMenuStep4();
                    } else if (dialogMode == 5) {
                        getOpponentActor().setTransform(frameOffset(0, receiveBuffer[2]), frameOffset(1, receiveBuffer[3]), frameOffset(2, receiveBuffer[4]), frameOffset(3, receiveBuffer[5]), 458752);
                        dialogMode = 0;
                        currentMode = 8;
                        startFade(25, 212, 2);
                    } else {
                        leftBarLevel = readIntAt(receiveBuffer, 2);
                    }
                } else if (dialogMode == 2) {
                    itemCount = receiveBuffer[2];
                    activeSlot = receiveBuffer[3];
                    random3.setSeed(receiveBuffer[4]);
                    dialogMode = 4;
                } else if (dialogMode == 4) {
                    int end;
                    for (end = 2; end < 9 && receiveBuffer[end] != 0; end++) {}
                    playerName = new String(receiveBuffer, 2, end - 2);
                    dialogMode = 0;
                    startSlot(activeSlot);
                } else if (dialogMode == 6) {
                    getOpponentActor().setTransform(frameOffset(0, receiveBuffer[2]), frameOffset(1, receiveBuffer[3]), frameOffset(2, receiveBuffer[4]), frameOffset(3, receiveBuffer[5]), 458752);
                    dialogMode = 0;
                    currentMode = 8;
                    startFade(25, 212, 2);
                } else {
                    leftBarLevel = readIntAt(receiveBuffer, 2);
                }
                sequenceNumber = sequenceNumber + 1 & 0xff;
            }
        } else {
            resultFlag = false;
            if (currentMode == 8) {
                if (count != 0 && !requestNext) {
                    checkPrompt(false);
                }
            } else if (code != 7 && musicMode == 5) {
                checkPrompt(false);
            }
        }
        return 0;
    }
}

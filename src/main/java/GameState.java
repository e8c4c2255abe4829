import java.util.Random;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.microedition.lcdui.Display;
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
    // Quarter sine wave in 16.16 fixed point, 64 steps
    private static final int[] curveTable = {0, 1608, 3215, 4821, 6423, 8022, 9616, 11204, 12785, 14359, 15923, 17479,
            19024, 20557, 22078, 23586, 25079, 26557, 28020, 29465, 30893, 32302, 33692, 35061, 36409, 37736, 39039,
            40319, 41575, 42806, 44011, 45189, 46340, 47464, 48558, 49624, 50660, 51665, 52639, 53581, 54491, 55368,
            56212, 57022, 57797, 58538, 59243, 59913, 60547, 61144, 61705, 62228, 62714, 63162, 63571, 63943, 64276,
            64571, 64826, 65043, 65220, 65358, 65457, 65516, 65536};
    private static final byte[] controlBuffer = new byte[6];
    private static final Object[] handles = new Object[6];
    private static int resourceCount;
    private static final short[][] emptyShorts = new short[0][];
    private static final byte[][] byteData = new byte[0][];
    private static int[] imageOffsets = new int[8];
    private static short[][] imageSizes = new short[2][];
    private static final int[][] frameTimes = new int[2][];
    private static final Image[][] imageSets = new Image[2][];
    private static final byte[][] byteRows = new byte[2][];
    private static final int[][] indexTables = new int[2][];
    private static final int[][] frameIndices = new int[2][];
    private static int[] alignTable = {11, 11, 1, 1, 2, 3, 1, 1, 1, 1, 1};
    private static int[] cellCounts = {15, 15, 12, 5, 2, 1, 18, 4, 3, 1, 4};
    private static final int[] flags = new int[66];
    /**
     * Rows alternate between three and nine entries, making 19 pairs in all. The layout of a row
     * therefore depends on whether its index is even or odd.
     */
    private static final int[][] colorTable = {{7439779, 11914728, 8033351},
            {13, -36, 13107, 10, -16, 32768, 17, 0, 52428},
            {5731235, 7705798, 5668359}, {8, -50, 13107, 15, -12, 32768, 19, 0, 52428},
            {5995948, 10272492, 13151276}, {12, -30, 13107, 11, -9, 32768, 14, 0, 52428},
            {7439779, 11914728, 7582779}, {13, -36, 13107, 16, -14, 32768, 17, 0, 52428},
            {5995948, 10272492, 6582544}, {12, -44, 19660, 9, -18, 32768, 18, 0, 52428},
            {7439779, 11914728, 9672792}, {8, -30, 13107, 10, -18, 32768, 17, 0, 52428},
            {5731235, 7705798, 4668219}, {13, -38, 13107, 15, -16, 32768, 18, 0, 52428},
            {5995948, 10272492, 9082667}, {12, -50, 13107, 15, -12, 32768, 17, 0, 52428},
            {5731235, 7705798, 6126464}, {8, -40, 13107, 9, -14, 32768, 18, 0, 52428},
            {3910612, 14412756, 5074208}, {13, -44, 13107, 9, -16, 32768, 19, 0, 52428},
            {5995948, 10272492, 5142279}, {12, -54, 13107, 16, -12, 32768, 19, 0, 52428},
            {5731235, 7705798, 11049546}, {8, -32, 13107, 10, -14, 32768, 17, 0, 52428},
            {5995948, 10272492, 4875802}, {12, -58, 13107, 9, -20, 32768, 18, 0, 52428},
            {5731235, 7705798, 5140519}, {8, -48, 13107, 15, -12, 32768, 19, 0, 52428},
            {7439779, 11914728, 7512072}, {13, -40, 13107, 11, -10, 32768, 17, 0, 52428},
            {5995948, 10272492, 7512072}, {12, -56, 13107, 9, -22, 32768, 18, 0, 52428},
            {5731235, 7705798, 3823154}, {13, -36, 13107, 16, -12, 32768, 19, 0, 52428},
            {5995948, 10272492, 7181124}, {12, -62, 13107, 15, -20, 32768, 18, 0, 52428},
            {7439779, 11914728, 4944695}, {13, -42, 13107, 15, -14, 32768, 19, 0, 52428}};
    public static int musicMode;
    public static String statusText;
    public static Object lockA = new Object();
    public static Object lockB = new Object();
    static LinkHandler linkHandler;
    public static boolean linkActive = false;
    public static volatile byte[] syncBuffer;
    private static L2CAPConnectionNotifier l2capNotifier;
    private static int linkState;
    public static int initialWidth = GameState.baseX;
    public static int initialHeight = GameState.baseY;
    private static int[] slotValues = new int[3];
    private static int menuIndex;
    private static int menuOffset;
    private static int menuCount;
    private static int menuTop;
    /**
     * A permutation of 0..21, so each value appears exactly once.
     */
    private static final int[] trackOrder = {2, 5, 16, 3, 17, 4, 0, 7, 9, 21, 20, 18, 15, 14, 10, 13, 6, 19, 1, 12,
            11, 8};
    private static int[] lastOrder;
    private static int[] seasonPoints;
    /**
     * Eight places score, from 10 for first down to 1 for eighth.
     */
    private static final int[] pointsTable = {10, 8, 6, 5, 4, 3, 2, 1};
    private static boolean seasonStarted;
    private static int difficulty;
    private static int currentMode;
    private static int activeSlot;
    private static int moves;
    private static int nextMode;
    private static int modeTimer;
    private static String titleText;
    private static Actor[] actors;
    private static Actor[] sortedActors;
    private static int[] standings;
    private static int standingCount;
    public static Random random = new Random();
    private static byte inputMode;
    /**
     * Each name is typed on the keypad as a code in handleKey. Its index is the code number tested
     * there.
     */
    private static final String[] menuNames = {"FINISH", "UNLOCKNONE", "UNLOCKWARMUP", "UNLOCKALL", "UNLOCKFIRST",
            "UNLOCKSECOND", "UNLOCKTHIRD", "UNLOCKLAST", "ENDSEASON"};
    private static final boolean[] flags3 = new boolean[0];
    /**
     * One typing-progress counter for each entry in menuNames.
     */
    private static final int[] counters2 = new int[9];
    private static int lastKey = -1;
    private static int timer;
    private static int scrollX = 0;
    private static int scrollY = 0;
    private static int cursorX;
    private static int cursorY;
    private static int cursorTarget;
    private static int cursorStep;
    private static int blinkTimer;
    private static int blinkPhase;
    private static int selectedItem = -1;
    private static int previousItem = -1;
    private static boolean soundEnabled;
    private static boolean vibraEnabled;
    private static long lastTickTime = System.currentTimeMillis();
    private static long tickInterval = 200L;
    private static final int[] flagColors = {16252928, 12911106, 16671073, 16532548, 7931141};
    private static int colorIndex;
    private static int colorPhase;
    private static int[] lapTimes;
    private static int[] bestLapTimes;
    public static int[] results;
    private static int[] trackX;
    private static int[] trackY;
    private static int[] trackZ;
    private static int[] segmentBuffer = new int[64];
    private static int segmentCount;
    private static int segmentStart;
    private static int segmentEnd;
    private static int segmentIndex;
    private static int segmentOffset;
    private static int[] lanePositions;
    private static int[][] laneTables;
    private static Random trackRandom = new Random();
    private static int seed;
    private static byte[] trackBytes;
    private static int[] curveX;
    private static int[] curveY;
    private static int[] curveAngle;
    private static byte[] surfaceTypes;
    private static byte[] sideTypes;
    private static int[] pointX;
    private static int[] pointY;
    private static int[] pointZ;
    private static final int[][] startPositions = {{134663, 283690}, {79900, 84388}, {217256, 278303},
            {231620, 96957}, {161595, 94264}, {109525, 107730}};
    private static int[][] modelData = new int[11][];
    private static byte[][] modelBytes = new byte[13][];
    public static int gameMode;
    private static int gameModeIndex;
    public static int lapCount;
    private static int lapIndex;
    public static int raceIndex;
    private static int raceCount;
    private static int raceState;
    public static Actor[] entities;
    private static Actor[] entitySlots;
    public static int entityCount;
    private static boolean paused;
    private static boolean raceOver;
    private static int countdown;
    private static int countdownTimer;
    private static int finishTimer;
    private static int finishPosition;
    private static byte[] replayData;
    private static int replayLength;
    private static boolean replayPlaying;
    private static boolean replayRecording;
    private static int replayIndex;
    private static byte[] saveData;
    private static byte[] saveBackup;
    public static int screenWidth = GameCanvas.screenWidth;
    public static int screenHeight = GameCanvas.screenHeight;
    private static int viewLeft;
    /**
     * viewLeft and viewRight both start at the screen width.
     */
    private static int viewRight = GameState.viewLeft = GameState.screenWidth;
    private static int viewScale = 1;
    static int[] palette;
    private static Graphics offscreenGraphics;
    private static int[] lineStart = new int[320];
    private static int[] lineEnd = new int[320];
    private static int[] clipX = new int[8];
    private static int[] clipY = new int[8];
    private static int clipCount;
    private static String[] resourcePaths = {"/a:3", "/a:5", "/b:0", "/c", "/d", "/e", "/f", "/a:6", "/g:3", "/h:1",
            "/g:0", "/g:1", "/g:2", "/i", "/h:0", "/h:2", "/h:3", "/h:4", "/h:5", "/h:6", "/j:5", "/j:4", "/j:0",
            "/j:7", "/k", "/l", "/j:1", "/a:0", "/a:1", "/j:6", "/a:2", "/a:4", "/m", "/n", "/o", "/p:8", "/p:3",
            "/p:6", "/p:11", "/p:7", "/p:9", "/p:4", "/p:10", "/p:2", "/p:5", "/p:12", "/p:1", "/p:0", "/b:2", "/b:1",
            "/q:2", "/r", "/s", "/q:0", "/q:3", "/q:1", "/t:0", "/t:1", "/t:2", "/t:3", "/t:4", "/t:5", "/t:6",
            "/t:7", "/t:8", "/t:9", "/u", "", "", "", "/v:1", "/w:0", "/w:1", "/w:2", "/x", "/v:0", "/y:0", "/y:1",
            "/y:2", "/y:3", "/y:4", "/y:5", "/y:6", "/y:7", "/y:8", "/z", "/0:0", "/0:1", "/0:2", "/0:3", "/0:4",
            "/0:5", "/0:6", "/0:7", "/0:8", "/1", "/2", "/j:2", "/j:3", "/3", "/4", "/5", "/6", "/7"};
    private static String[] languageNames = {"English", "Deutsch", "Fran\u00e7ais", "Italiano", "Espa\u00f1ol"};
    private static int languageIndex;
    private static boolean musicOn;
    private static boolean soundOn;
    private static boolean vibrationOn;
    private static boolean saveLoaded = false;
    private static boolean saveDirty = false;
    private static String playerName = "";
    private static final int[] fontHeights = new int[3];
    private static final byte[][] textData = new byte[1][];
    private static final byte[][][] textTables = new byte[1][][];
    private static final byte[][] textIndex = new byte[1][];
    private static int[] textOffsets;
    private static int[] menuIcons = {46, -1, -1, 46, 47, 46, -1, 47, 46, 46, 47};
    private static int menuCursor;
    private static int menuFirst;
    private static int menuVisible;
    private static String[] menuItems;
    private static int[] menuValues;
    private static int menuX;
    private static int menuY;
    private static int menuWidth;
    private static int[] soundIds = new int[12];
    private static int[] soundLengths = new int[12];
    private static int[] soundTypes = new int[12];
    private static byte[][] soundData = new byte[12][];
    private static int[] soundPriorities = new int[12];
    private static final int[] tileBuffer = new int[64];
    private static final short[][] tileShorts = new short[16][];
    private static final int[][] tilePixels = new int[16][];
    private static int[] tileCounts = new int[16];
    public static int frameCount;
    private static int frameTimer;
    private static int[] skyColors;
    private static int[] groundColors;
    private static int[][] scenery;
    private static int[] sceneryCounts;
    private static int horizonY;
    private static int horizonShift;
    private static int roadWidth;
    private static int roadCenter;
    private static int[] roadColors;
    private static int roadPhase;
    private static boolean nightMode;
    /**
     * trackLengths, trackWidths, trackWeather, trackMusic and trackGrip run in parallel. Each has
     * 19 entries and they share one index, so a new track needs an entry in all five.
     */
    private static int[] trackLengths = {25, 85, 0, 28, 14, 0, 0, 27, 20, 23, 20, 11, 24, 28, 10, 68, 25, 55, 0};
    private static int[] trackWidths = {50, 50, 50, 40, 70, 50, 50, 80, 50, 55, 75, 40, 80, 55, 40, 50, 50, 75, 50};
    private static int[][] trackWeather = {{60, 20}, {70, 15}, {90, 5}, {70, 20}, {50, 20}, {40, 30}, {40, 30},
            {75, 20}, {50, 25}, {55, 25}, {60, 30}, {75, 15}, {75, 20}, {55, 25}, {60, 30}, {50, 20}, {50, 25},
            {65, 25}, {0, 100}};
    private static final int[] trackMusic = {71, 72, 73, 74, 75, 71, 72, 73, 74, 75, 71, 72, 73, 74, 75, 71, 72, 73,
            74};
    private static int[] trackGrip = {63569, 62914, 63569, 62914, 61603, 62914, 64225, 63569, 64225, 62914, 63569,
            64225, 62259, 64880, 63569, 62914, 62914, 63569, 58982};
    public static int baseX = GameCanvas.screenWidth;
    public static int baseY = GameCanvas.screenHeight;
    private static Random aiRandom = new Random();
    private static int aiTarget;
    private static int aiSpeed;
    private static int aiLane;
    private static int aiTimer;
    private static int aiState;
    private static int aiCount;
    private static boolean aiEnabled;
    private static final int[] hudIds = {10, 11, 12, 13, 14, 15};
    private static final int[] gearIds = {20, 22, 21};
    private static final int[] menuIds = {5, 24, 12, 13, 40};
    private static final int[] pauseIds = {5, 12, 13, 40};
    private static final int[] resultIds = {35, 30, 33, 34, 36};
    private static final int[] confirmIds = {302, 303};
    private static int hudX;
    private static int hudY;
    private static int speedValue;
    private static int gearValue;
    private static int rpmValue;
    private static int positionValue;
    private static int lapValue;
    private static int timeValue;
    private static int bestValue;
    private static int gapValue;
    private static int damageValue;
    private static int fuelValue;
    private static String hudText;
    private static int hudTimer;
    private static int pendingFlag = 0;
    private static int hintLevel = 0;
    private static int[] currentIndex = new int[1];
    private static Image backBuffer;
    private static int panelX;
    private static int panelY;
    private static int panelWidth;
    private static int panelHeight;
    private static int borderSize = 3;
    private static int paddingSize = 4;
    private static int shadowSize = 3;
    private static int titleY;
    private static int footerY;
    private static int contentRight;
    private static int scrollBarX;
    /**
     * Each value is chained from the right edge. On a 176-wide screen contentRight is 170,
     * scrollBarX is 158 and arrowX is 153.
     */
    private static int arrowX = (GameState.scrollBarX = (GameState.contentRight = GameCanvas.screenWidth - 6) - 12)
            - 5;
    private static int listTop;
    private static int listBottom;
    private static int listHeight;
    private static int listRows;
    private static int listFirst;
    private static int listSelected;
    private static int listCount;
    private static int[] textColors = {16777215, 8300764, 6324400, 5929893};
    private static int[] panelColors = {5797023, 6324400, 8300764, 7642061, 6917311, 6324400, 6719675, 6324400,
            7838155};
    private static int[] buttonColors = {6324400, 15658734, 16777215, 15921906, 14474460, 12303291, 6324400};
    private static int[] shadowColors = {8961006, 4478327, 4214896, 657930};
    private static int[] frameColors = {5797023, 6324400, 8300764, 7642061, 6917311, 6324400, 6851516, 7246788,
            7838155, 5929893};
    private static int[] gradientColors;
    private static int[] highlightColors;
    private static int[] gaugeColors;
    private static int[] gaugeValues;
    private static final int[] itemTypes;
    private static int[] itemValues;
    private static int focusedItem;
    private static boolean itemsChanged;
    private static String itemText;
    private static final int initialCursor;
    private static int dialogX;
    private static int dialogY;
    private static int dialogWidth;
    private static final int[][] directionSigns;
    private static final int[][][] cornerOffsets;
    private static final int[] slopeFactors;
    private static int[] scorePair;
    private static int scoreIndex;
    private static int scoreTimer;
    private static int[] highScores;
    private static int[] highTimes;
    private static int footerTop;
    private static int footerLeft;
    private static int footerRight;
    private static boolean footerVisible;
    private static String[] leftLabels;
    private static String[] rightLabels;
    private static boolean[] optionStates;
    private static int[] optionValues;
    private static int[] optionLimits;
    private static int optionIndex;
    private static int optionCount;
    private static int optionTop;
    private static String leftSoftkey;
    private static String rightSoftkey;
    private static int softkeyMode;
    private static int[][] itemBounds;
    private static int[] itemStates;
    private static int itemCount;
    private static final int[] labelIds;
    private static final int tiltAngle;
    private static final int tiltSin;
    private static final int tiltCos;
    private static int scrollPos;
    private static int scrollTarget;
    private static int scrollSpeed;
    private static int scrollMin;
    private static int scrollMax;
    private static int scrollDirection;
    private static int[] trophyIds;
    private static int[] trophyStates;
    private static int[] trophyTimes;
    private static String[] trophyNames;
    private static String[][] helpPages;
    private static int[] helpPageLengths;
    private static int[][] helpLayout;
    private static boolean helpVisible;
    private static int helpPage;
    private static int helpLine;
    private static int helpTop;
    private static int helpBottom;
    private static boolean textWrapped;
    private static String[] wrappedLines;
    private static String[] wrappedTitles;
    private static int textX;
    private static int textY;
    private static int textWidth;
    private static int textHeight;
    private static boolean editing;
    private static int editKey;
    private static int editRepeat;
    private static final String[] keyLetters;
    private static int editLength;
    private static StringBuffer editBuffer;
    private static int editCursor;
    private static int editTimer;
    private static int editMaxLength;
    private static String editTitle;
    private static String editResult;
    private static int popupX;
    private static int popupY;
    private static int popupTimer;
    private static boolean popupVisible;
    private static int popupWidth;
    private static int popupHeight;
    private static boolean loading;
    private static int loadProgress;
    private static final int loadCursor;
    private static final int[] loadFontStyles;
    private static final int[] loadFontSizes;
    private static String loadText;
    private static int loadStep;
    private static int loadTotal;
    private static int loadTimer;

    static {
        int[] shades = {1664717, 1729735, 1794754, 1859774};
        gradientColors = new int[]{4214896, 5269391, 8300764, 8882055, 12895428, 15658734, 16777215, 14474460, 2175298};
        highlightColors = new int[]{5336724, 5534361, 5929893, 7574734, 16777215, 8098226};
        itemTypes = new int[12];
        itemValues = new int[12];
        focusedItem = -1;
        // menuCursor has not been assigned yet at this point, so this captures its default of 0.
        // loadCursor below gets the same value.
        initialCursor = menuCursor;
        directionSigns = new int[][]{{-1, 1, 1, -1}, {1, 0, 0, 1}, {0, 1, 1, 0}, {-1, -1, -1, -1}};
        cornerOffsets = new int[][][]{{{2, 1, -2, -1}, {0, 0, 0, 0}, {-2, -1, 2, 1}},
                {{1, -1, -1, 1}, {0, 0, 0, 0}, {-1, 1, 1, -1}}};
        slopeFactors = new int[]{1310, 4587, 3932, -4587};
        scorePair = new int[2];
        // Leaves 15 + 6 pixels at the bottom; on a 220-high screen the footer starts at row 199.
        footerTop = GameCanvas.screenHeight - 15 - 6;
        itemBounds = new int[12][2];
        itemStates = new int[12];
        labelIds = new int[]{67, 68};
        // tiltAngle is assigned inside this call, so this line must stay ahead of the tiltCos line
        // that reads it.
        tiltSin = sin(tiltAngle = degreesToAngle(30));
        tiltCos = cos(GameState.tiltAngle);
        int[] blackWhite = {0, 16777215};
        // Multi-tap letters indexed by keypad digit, in cycle order. Key 0 gives a space and then
        // '0'; key 1 gives '.', ',' and '1'.
        keyLetters = new String[]{" 0", ".,1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"};
        loadCursor = menuCursor;
        loadFontStyles = new int[]{32, 32, 32, 33};
        loadFontSizes = new int[]{0, 1, 2, 0};
    }

    public GameState() {
        // Keeps the running MIDlet reachable from static code.
        instance = this;
    }

    /**
     * True only when startApp found the Sensor API and built a reader.
     */
    private static boolean hasSensor() {
        return menuState != null;
    }

    public final void startApp() {
        // The canvas is only built on the first start. Later calls, such as a resume after
        // pauseApp, just show it again and resume it.
        if (GameState.display == null) {
            display = new GameCanvas();
            // Check at runtime whether JSR-256 Sensor API is available
            try {
                // Class.forName throws when the Sensor API is absent. That lands in the catch and
                // leaves menuState null, so hasSensor() reports false.
                if (Class.forName("javax.microedition.sensor.SensorManager") != null) {
                    if (System.getProperty("microedition.sensor.version") != null) {
                        menuState = new SensorReader();
                    }
                }
            } catch (Exception e) {
                // JSR-256 not supported, ignore
            }
            int count = 1;

            // Runs once and sets the current state index to -1. paint and handleKey treat -1 as
            // nothing to draw and nowhere to route input.
            while (--count >= 0) {
                currentIndex[0] = -1;
            }

            initData();
            pushSample(1);

            queueInitialEvents();
            pushZeros(10);
            pushSample(2);

            resetPosition(0, 0);

            Display.getDisplay(this).setCurrent(display);
            GameState.display.start2();
            // This is set last on purpose. paint and handleKey ignore everything until it is 1, so
            // events that arrive during start2 are dropped.
            pendingCommand = 1;
        } else {
            Display.getDisplay(this).setCurrent(display);
            GameState.display.resume();
        }
    }

    public final void pauseApp() {
        if (GameState.display != null) {
            display.pause();
        }
    }

    public final void destroyApp(boolean unconditional) {
        if (GameState.display != null) {
            display.stop();
        }
    }

    public static final void paint(Graphics screen) {
        // Nothing is drawn until startApp has finished setup and set pendingCommand to 1.
        if (pendingCommand == 1) {
            int index = 12;
            int found;

            // Scans itemTypes from index 11 down to 0, looking for any entry of type 1.
            while (true) {
                if (--index < 0) {
                    found = 0;
                    break;
                }
                if (itemTypes[index] == 1) {
                    found = 1;
                    break;
                }
            }

            // Screen rotation applies only while an item of type 1 is present
            int rotation = found != 0 ? hintLevel : 0;
            // The size is only reported when the rotation changes, so onSizeChanged runs once per
            // switch rather than on every frame.
            if (pendingFlag != rotation) {
                pendingFlag = rotation;
                if (rotation == 0) {
                    // Unrotated is portrait 176x220; both rotated states swap this to 220x176.
                    GameCanvas.onSizeChanged(176, 220);
                } else {
                    GameCanvas.onSizeChanged(220, 176);
                }
            }

            Graphics buffer = backBuffer.getGraphics();

            for (int pass = 0; pass < 1; ++pass) {
                if (currentIndex[0] != -1) {
                    drawState(currentIndex[0], buffer);
                }
            }

            // Scanlines are drawn onto the back buffer before the blit, so they rotate together
            // with the scene.
            if (isFadeActive(1)) {
                drawScanlines(buffer, fadeProgress());
            }

            if (pendingFlag == 0) {
                screen.drawImage(backBuffer, 0, 0, 20);
            } else if (pendingFlag == 1) {
                // Transform 5 is Sprite.TRANS_ROT90 and 6 is TRANS_ROT270, and anchor 20 is
                // TOP|LEFT. A pendingFlag other than 0, 1 or 2 leaves the screen unpainted.
                screen.drawRegion(backBuffer, 0, 0, baseX, baseY, 5, 0, 0, 20);
            } else if (pendingFlag == 2) {
                screen.drawRegion(backBuffer, 0, 0, baseX, baseY, 6, 0, 0, 20);
            }

            // The notice is drawn straight onto the screen after the blit. It is therefore never
            // rotated, and it blacks out the whole frame behind it.
            if (hasPendingNotice()) {
                fillRect(screen, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0);
                int noticeIndex = lastKey;
                StringBuffer text = new StringBuffer(menuNames[noticeIndex]);
                if (lastKey < 0) {
                    text.append(' ').append(flags3[lastKey] ? strings[8] : strings[9]);
                }
                screen.setColor(16777215);
                // Anchor 65 is HCENTER|BASELINE, which centres the text on the screen midpoint.
                drawString(getLabel(67), screen, text.toString(), GameCanvas.screenWidth / 2,
                        GameCanvas.screenHeight / 2, 65);
            }
        }
    }

    public static final void handleKey(int key) {
        if (pendingCommand == 1) {
            int pressed = key;
            int code = 9;

            // Every key press is tested against all nine codes, each with its own progress counter
            // in counters2. menuNames and counters2 must keep the same length.
            while (--code >= 0) {
                char letter;
                // Keypad digit that types the next letter of this code
                int digit;
                // The mapping only holds for the upper case letters A to Z, so the entries of
                // menuNames must stay in that range.
                if ((letter = menuNames[code].charAt(counters2[code])) < 'W') {
                    if (letter >= 'P') {
                        // Letters P to V sit four to a key on keypad 7 and 8. P to S give 55 ('7')
                        // and T to V give 56 ('8'); for example 'U' gives 55 + 5/4 = 56.
                        digit = 55 + (letter - 80) / 4;
                    } else {
                        // Letters A to O sit three to a key, starting at keypad 2. For example 'F'
                        // gives 50 + 5/3 = 51, the character code of '3'. The result is compared
                        // with the raw key code, so digit keys must arrive as their character
                        // codes.
                        digit = 50 + (letter - 65) / 3;
                    }
                } else {
                    // W and everything above it share key 9 (57).
                    digit = 57;
                }

                if (digit == pressed) {
                    // Progress goes back to zero after a full match, so the same code can be typed
                    // again.
                    if (++counters2[code] == menuNames[code].length()) {
                        counters2[code] = 0;
                        if (code < 0) {
                            flags3[code] = !flags3[code];
                            lastKey = code;
                            timer = 1000;
                            continue;
                        }

                        // FINISH only advances while the mode is 8, 9 or 10 and gameMode is at
                        // most 2.
                        if ((currentMode == 8 || currentMode == 9 || currentMode == 10) && gameMode <= 2 && code == 0) {
                            advanceTurn();
                        }

                        // ENDSEASON also needs mode 8 and difficulty 2. It sets both activeSlot
                        // and moves to 16 before advancing.
                        if (currentMode == 8 && gameMode <= 2 && code == 8 && difficulty == 2) {
                            activeSlot = moves = 16;
                            advanceTurn();
                        }

                        // Each unlock code writes to lastOrder and then persists the change at
                        // once through saveCareer.
                        if (code == 1) {
                            clearScores();
                        } else if (code == 2) {
                            lastOrder[18] = 1;
                            saveCareer();
                        } else if (code == 3) {
                            // Counts down from 18 to 0, which marks the first 19 entries of
                            // lastOrder.
                            int slot = 19;

                            while (--slot >= 0) {
                                lastOrder[slot] = 1;
                            }

                            saveCareer();
                        } else if (code == 4) {
                            lastOrder[0] = 1;
                            saveCareer();
                        } else if (code == 5) {
                            lastOrder[1] = 1;
                            saveCareer();
                        } else if (code == 6) {
                            lastOrder[2] = 1;
                            saveCareer();
                        } else if (code == 7) {
                            lastOrder[17] = 1;
                            saveCareer();
                        }
                    }
                    continue;
                }

                // A wrong key drops progress to zero. That key is not tested again as a first
                // letter, so typing has to restart from the first letter.
                counters2[code] = 0;
            }

            // Menu input is dropped while a fade is running, but the code typing above still
            // counts those keys.
            if (!isFadeActive(-1)) {
                int pass = 1;

                while (--pass >= 0) {
                    if (currentIndex[0] != -1) {
                        applyMenuInput(currentIndex[0], pressed);
                    }
                }
            }
        }
    }
}

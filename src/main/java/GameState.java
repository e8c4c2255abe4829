import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DataElement;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameState extends MIDlet {

    private static GameState instance;
    static GameCanvas canvas;
    private static SensorReader tiltSensor = null;
    private static int appState;
    private static int[] imageInfo = new int[105];
    private static Image[] images = new Image[35];
    private static int[] fontInfo = new int[15];
    private static final Font[] fonts = new Font[3];
    private static final byte[][] glyphWidths = new byte[3][];
    private static final byte[][] glyphMaps = new byte[3][];
    private static int[] rgbBuffer;
    private static String[] strings = null;
    // Quarter sine wave in 16.16 fixed point, 64 steps
    private static final int[] sineTable = {0, 1608, 3215, 4821, 6423, 8022, 9616, 11204, 12785, 14359, 15923, 17479,
            19024, 20557, 22078, 23586, 25079, 26557, 28020, 29465, 30893, 32302, 33692, 35061, 36409, 37736, 39039,
            40319, 41575, 42806, 44011, 45189, 46340, 47464, 48558, 49624, 50660, 51665, 52639, 53581, 54491, 55368,
            56212, 57022, 57797, 58538, 59243, 59913, 60547, 61144, 61705, 62228, 62714, 63162, 63571, 63943, 64276,
            64571, 64826, 65043, 65220, 65358, 65457, 65516, 65536};
    private static final byte[] soundFormats = new byte[6];
    private static final Object[] soundPlayers = new Object[6];
    private static int resourceCount;
    private static final short[][] emptyShorts = new short[0][];
    private static final byte[][] byteData = new byte[0][];
    private static int[] imageOffsets = new int[8];
    private static short[][] imageSizes = new short[2][];
    private static final int[][] frameTimes = new int[2][];
    private static final Image[][] imageSets = new Image[2][];
    private static final byte[][] frameSetPixels = new byte[2][];
    private static final int[][] frameSetPalettes = new int[2][];
    private static final int[][] framePixelOffsets = new int[2][];
    private static int[] sheetRows = {11, 11, 1, 1, 2, 3, 1, 1, 1, 1, 1};
    private static int[] sheetColumns = {15, 15, 12, 5, 2, 1, 18, 4, 3, 1, 4};
    private static final int[] sheetInfo = new int[66];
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
    public static int linkPhase;
    public static String statusText;
    public static Object lockA = new Object();
    public static Object lockB = new Object();
    static BluetoothClient linkHandler;
    public static boolean linkActive = false;
    public static volatile byte[] receivedPacket;
    private static L2CAPConnectionNotifier l2capNotifier;
    private static int linkState;
    public static int initialWidth = GameCanvas.screenWidth;
    public static int initialHeight = GameCanvas.screenHeight;
    private static int[] slotValues = new int[3];
    private static int mainMenuFocus;
    private static int menuOffset;
    private static int menuCount;
    private static int menuTop;
    /**
     * A permutation of 0..21, so each value appears exactly once.
     */
    private static final int[] trackOrder = {2, 5, 16, 3, 17, 4, 0, 7, 9, 21, 20, 18, 15, 14, 10, 13, 6, 19, 1, 12,
            11, 8};
    private static int[] unlockedLevels;
    private static int[] seasonPoints;
    /**
     * Eight places score, from 10 for first down to 1 for eighth.
     */
    private static final int[] pointsTable = {10, 8, 6, 5, 4, 3, 2, 1};
    private static boolean seasonStarted;
    private static int sessionType;
    private static int currentMode;
    private static int currentLevel;
    private static int careerRaces;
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
    private static final String[] keypadCodes = {"FINISH", "UNLOCKNONE", "UNLOCKWARMUP", "UNLOCKALL", "UNLOCKFIRST",
            "UNLOCKSECOND", "UNLOCKTHIRD", "UNLOCKLAST", "ENDSEASON"};
    private static final boolean[] codeToggles = new boolean[0];
    /**
     * One typing-progress counter for each entry in keypadCodes.
     */
    private static final int[] codeProgress = new int[9];
    private static int noticeCode = -1;
    private static int noticeTimer;
    private static int scrollX = 0;
    private static int scrollY = 0;
    private static int fadeMask;
    private static int fadeState;
    private static int cursorTarget;
    private static int cursorStep;
    private static int blinkTimer;
    private static int blinkPhase;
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
    public static Actor[] entities;
    private static Actor[] entitySlots;
    public static int entityCount;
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
    private static final int[] fontHeights = new int[3];
    private static final byte[][] textData = new byte[1][];
    private static final byte[][][] textTables = new byte[1][][];
    private static final byte[][] textIndex = new byte[1][];
    private static int[] textOffsets;
    private static int pauseMenuFocus;
    private static int menuFirst;
    private static int menuVisible;
    private static int[] menuValues;
    private static int infoScrollTarget;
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
    private static int screenRotation = 0;
    private static int sensorRotation = 0;
    private static int[] activeScreen = new int[1];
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
    private static final int[] screenTypes;
    private static int[] screenIds;
    private static int messageBox;
    private static boolean itemsChanged;
    private static String itemText;
    private static final int garageFont;
    private static int dialogX;
    private static int dialogY;
    private static int dialogWidth;
    private static final int[][] carStats;
    private static final int[][][] upgradeBonuses;
    private static final int[] statScales;
    private static int[] upgradeLevels;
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
    private static int[] optionLimits;
    private static int optionIndex;
    private static int optionCount;
    private static int optionTop;
    private static String leftSoftkey;
    private static String rightSoftkey;
    private static int softkeyMode;
    private static int[][] keyActions;
    private static int[] childScreens;
    private static int opponentTeam;
    private static final int[] labelIds;
    private static final int iconImage;
    private static final int iconWidth;
    private static final int iconHeight;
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
    private static final int infoFont;
    private static final int[] placeIconSheets;
    private static final int[] placeIconFrames;
    private static String loadText;
    private static int loadStep;
    private static int loadTotal;
    private static int loadTimer;

    private static SensorReader sensorReader = null;

    /**
     * Track last started by startPlayer; -1 after it is stopped.
     */
    private static int playingSound;

    public static boolean fullLayout = false;

    public static int displayWidth = GameCanvas.screenWidth;

    public static int displayHeight = GameCanvas.screenHeight;

    private static boolean paused;

    private static int fadeAction;

    private static int fadeType;

    private static int fadeRemaining;

    private static int musicTrack = -1;

    private static int pendingEffect = -1;

    private static boolean effectsAllowed;

    private static boolean musicAllowed;

    public static int[] tableData;

    private static int[][] palettes = new int[11][];

    public static int objectCount;

    public static int viewWidth = GameCanvas.screenWidth;

    public static int viewHeight = GameCanvas.screenHeight;

    public static int canvasWidth = GameCanvas.screenWidth;

    public static int canvasHeight = GameCanvas.screenHeight;
    static GameCanvas display;
    public static String lastError;
    public static Object dataLock = new Object();
    public static Object eventLock = new Object();
    static BluetoothClient client;
    public static boolean isHost = false;
    private static L2CAPConnectionNotifier notifier;
    private static int savedDiscoverable;
    public static int sceneWidth = GameState.baseX;
    public static int sceneHeight = GameState.baseY;
    private static int[] cameraPos = new int[3];
    private static int viewCenterY;
    private static int viewCenterX;
    private static int shakeTimer;
    private static int shakeAmount;
    private static final int[] laneOrder = {2, 5, 16, 3, 17, 4, 0, 7, 9, 21, 20, 18, 15, 14, 10, 13, 6, 19, 1, 12, 11, 8};
    private static int[] bestTimes;
    private static int playerTeam;
    private static String opponentName;
    private static Actor[] cars;
    private static Actor[] drivers;
    private static int[] order;
    private static int rankCount;
    public static Random raceRandom = new Random();
    private static byte linkSeed;
    public static int[] sectionEdges;
    public static int raceTime;
    public static int raceLaps;
    private static int playerIndex;
    public static Actor[] players;
    public static int racePhase;
    private static int linkStep;
    private static int remoteInput;
    private static int localInput;
    private static int sequenceNumber;
    private static byte[] receiveBuffer;
    private static int lastTag;
    private static boolean remoteFrameReady;
    private static boolean requestNext;
    private static int sendCount;
    private static byte[] primaryBuffer;
    private static byte[] altBuffer;
    static int[] pixels;
    private static String playerName = "";
    public static int trackLength;
    private static int pointCount;
    private static int[] segmentStarts;
    private static int[] segmentCurves;
    private static int[] segmentHeadings;
    private static Random sceneRandom = new Random();
    private static String messageText;
    private static int[] statBonuses;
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
    private static final int[][] layerSizes = new int[2][];
    private static int[] initialLimits = {11, 11, 1, 1, 2, 3, 1, 1, 1, 1, 1};
    private static int[] maximumLimits = {15, 15, 12, 5, 2, 1, 18, 4, 3, 1, 4};
    private static final int[] sharedValues = new int[66];
    private static int[] scoreSlots = new int[3];
    private static int stageValue;
    private static int pendingKeys = 0;
    private static int tiltInput = 0;
    private static int fadeDuration;
    private static long lastVibrate = System.currentTimeMillis();
    private static long vibrateInterval = 200L;
    private static final int[] bevelColors = {16252928, 12911106, 16671073, 16532548, 7931141};
    private static int headerSprite;
    private static int[] commandQueue = new int[64];
    private static int queueTail;
    private static int queueHead;
    private static int commandsRun;
    private static int commandsQueued;
    private static int blockCount;
    private static int[] layerEdges;
    private static byte[] blockTypes;
    private static byte[][] cachedBlobs = new byte[13][];
    private static int levelIndex;
    private static int stateTime;
    private static int countdownStep;
    private static Actor[] raceDrivers;
    private static boolean showRain;
    private static boolean pendingDialog;
    private static boolean vibrateOn;
    private static boolean qualifyingOn;
    private static boolean tiltSteering = false;
    private static boolean tiltAsked = false;
    private static final int[] bufferSizes = new int[3];
    private static final byte[][] modelPartCounts = new byte[1][];
    private static final byte[][][] modelParts = new byte[1][][];
    private static final byte[][] cachedExtras = new byte[1][];
    private static int[] gridOffsets = {46, -1, -1, 46, 47, 46, -1, 47, 46, 46, 47};
    private static int cursorPos;
    private static boolean raining;
    private static final int[] levelMusic = {71, 72, 73, 74, 75, 71, 72, 73, 74, 75, 71, 72, 73, 74, 75, 71, 72, 73, 74};
    private static boolean pendingNotice;
    private static int[] scanlineDelays;
    private static int[] scanlineSpeeds;
    private static int loadingStyle;
    private static int idleTicks;
	private static final int[] scoreWeights = { 10, 8, 6, 5, 4, 3, 2, 1 };
	private static int rowStride;
	private static int rowStep = GameState.rowStride = GameState.screenWidth;
	private static int colStep = 1;
	private static int[] dropX = new int[320];
	private static int[] dropY = new int[320];
	private static int[] dropSpeed = new int[8];
	private static int[] dropColor = new int[8];
	private static int lastBlock = 0;
	private static int[] modelPixels = null;
	private static int fontId = 0;
	private static int textViewHeight = 0;
	private static String[] lines = null;
	private static int[] lineFonts = null;
	private static int lastScroll = 0;
	private static int textAlign = 0;
	private static int textTotal = 0;
	private static int[] slotUsed = new int[12];
	private static int[] slotW = new int[12];
	private static int[] slotH = new int[12];
	private static byte[][] slotPixels = new byte[12][];
	private static int[] slotPalette = new int[12];
	private static final int[] spriteFlags = new int[64];
	private static final short[][] spriteOffsets = new short[16][];
	private static final int[][] spriteFrames = new int[16][];
	private static int[] spritePalette = new int[16];
	private static int shade = 0;
	private static int weather;
	private static int[] rainChance = { 25, 85, 0, 28, 14, 0, 0, 27, 20, 23, 20, 11, 24, 28, 10, 68, 25, 55, 0 };
	private static int[] probB = { 50, 50, 50, 40, 70, 50, 50, 80, 50, 55, 75, 40, 80, 55, 40, 50, 50, 75, 50 };
	private static int[][] weatherWeights = new int[][] { { 60, 20 }, { 70, 15 }, { 90, 5 }, { 70, 20 }, { 50, 20 }, { 40, 30 }, { 40, 30 }, { 75, 20 }, { 50, 25 }, { 55, 25 }, { 60, 30 }, { 75, 15 }, { 75, 20 }, { 55, 25 }, { 60, 30 }, { 50, 20 }, { 50, 25 }, { 65, 25 }, { 0, 100 } };
	private static int playMenuFocus = 0;
    private static int sectionCount;
    private static int[] sectionShapes;
    private static int[] sectionPatterns;
    private static int[] sectionHeights;
    private static int[] sectionValues;
    private static int[] sectionKinds;
    private static int patternCount;
    private static int[] stripeLengths;
    private static int[][] patternColors;
    private static byte[] layerKind;
    private static int[] layerOffsets;
    private static int[] layerBounds;
    private static byte[] layerFrames;
    private static int[] layerShade;
    private static final int[][] bodySizes = {
        { 134663, 283690 },
        { 79900, 84388 },
        { 217256, 278303 },
        { 231620, 96957 },
        { 161595, 94264 },
        { 109525, 107730 }
    };
    private static int[][] segmentLanes;
    private static int colorFrom;
    private static int colorTo;
    private static int[] cameraBounds;
    private static int tutorialStep;
    private static int scriptDeadline;
    private static int checkpointX;
    private static int checkpointHealth;
    private static int checkpointZ;
    private static int checkpointStep;
    private static final int[] mainMenuActions = {
        10, 11, 12, 13, 14, 15
    };
    private static final int[] playMenuActions = {
        20, 22, 21
    };

    private static final int[] pauseMenuActions = {
        5, 24, 12, 13, 40
    };
    private static final int[] pauseMenuActionsNoRestart = {
        5, 12, 13, 40
    };
    private static int mainMenuSlot;
    private static int playMenuSlot;
    private static int pauseMenuSlot;
    private static int trackMenuSlot;
    private static int trackMenuFocus;
    private static int teamMenuSlot;
    private static int teamMenuFocus;
    private static int barWidth;
    /**
     * The chained assignment sets frameWidth = screenWidth - 6, barWidth = frameWidth - 12 and
     * innerLeft = barWidth - 5. For example, a width of 176 gives 170, 158 and 153.
     */
    private static int innerLeft = (GameState.barWidth = (GameState.frameWidth = GameCanvas.screenWidth - 6) - 12) - 5;
    private static String infoText;
    private static int infoScroll;
    private static int infoAlign;
    private static boolean infoScrolls;
    private static int infoPanelFlags;
    private static int infoWeather;
    private static boolean infoRaining;
    private static int infoTextHeight;

    private static final int[] menuIcons = {35, 30, 33, 34, 36};

    private static int optionsMenuSlot;
    private static String[] labels;
    private static int[] rowFonts;

    private static String seasonText;
    private static int placeIconSheet;
    private static int placeIconFrame;
    private static int bannerId;

    private static int padding;

    private static int barHeight;

    private static int textLineHeight;

    private static int bottomMargin;

    private static int spacing = 3;

    private static int gap = 3;

    private static int footerHeight;

    private static int boxHeight;

    private static int frameWidth;

    private static int cellX;

    private static int contentHeight;

    private static int borderInset;

    private static int arrowInset;

    private static int arrowY;

    private static int[] edgeColors = {
        8961006, 4478327, 4214896, 657930
    };

    private static int[] borderPalette = {
        5797023, 6324400, 8300764, 7642061, 6917311, 6324400, 6851516, 7246788, 7838155, 5929893
    };

    private static int subtitleWidth;
    private static int[] drawOrder;
    private static int[] drawKeys;
    private static final int[][] bodySizeTable = {{134663, 283690}, {79900, 84388}, {217256, 278303}, {231620, 96957},
            {161595, 94264}, {109525, 107730}};
    private static Graphics screenGraphics;
    private static boolean messageModal;
    private static String subtitle;
    private static String subtitleAlt;
    private static int subtitleFlags;
    private static StringBuffer inputBuffer;
    private static int inputCursor;
    private static String editPrefix;
    private static final byte[][] charMaps = new byte[3][];
    private static final byte[][] charWidths = new byte[3][];
    private static final byte[][] emptyData = new byte[0][];
    private static final int[][] playerTables = new int[2][];
    private static final byte[][] playerBytes = new byte[2][];
    private static final int[][] playerValues = new int[2][];
    private static int[] sectionSizes = {11, 11, 1, 1, 2, 3, 1, 1, 1, 1, 1};
    private static int connectionState;
    public static Random rng = new Random();
    private static final int[] stats = new int[9];
    private static int slotCount;
    private static int highlight;
    public static int[] settings;
    private static int selectedCar;
    private static boolean useSpecialCar;
    private static int[] barColors = {5797023, 6324400, 8300764, 7642061, 6917311, 6324400, 6719675, 6324400, 7838155};
    private static int[] fillColors = {6324400, 15658734, 16777215, 15921906, 14474460, 12303291, 6324400};
    private static int upgradeTimer;
    private static int previousLevel;
    private static int upgradeChanged;
    private static int upgradeCursor;
    private static int garageTitle;
    private static int[] displayedStats;
    private static boolean[] enabled;
    private static int[] indexList;
    private static int focusIndex;
    private static int scrollTimer;
    private static int scrollRow;
    private static int scrollOffset;
    private static int visibleTableRows;
    private static int rowCount;
    private static String[] optionNames;
    private static String[] optionValues;
    private static int inputMaxLen;
    private static int keyTimer;
    private static int borderWidth = 4;
    private static boolean scrollable;
    private static String[] subLabels;
    private static int[] subValues;
    private static int visibleRows;
    private static int columnCount;
    private static int[] columnAligns;
    private static int[] columnOffsets;
    private static int[] columnWidths;
    private static String[] headers;
    private static String[][] cells;
    private static int[][] cellIcons;
    private static boolean layoutDirty;
    private static int tableStyle;
    private static int contentWidth;
    private static int clipTop;
    private static int clipHeight;
    private static boolean shortenLabels;
    private static int sliderTarget;
    private static int sliderPos;
    private static int optionFlags;
    private static boolean textScrolls;
    private static int optionStyle;
    private static int menuMode;
    private static int repaintCount;
    private static int linkMenuFocus;
    public static boolean cancelRequested;

    static {
        int[] shades = {1664717, 1729735, 1794754, 1859774};
        gradientColors = new int[]{4214896, 5269391, 8300764, 8882055, 12895428, 15658734, 16777215, 14474460, 2175298};
        highlightColors = new int[]{5336724, 5534361, 5929893, 7574734, 16777215, 8098226};
        screenTypes = new int[12];
        screenIds = new int[12];
        messageBox = -1;
        // pauseMenuFocus has not been assigned yet at this point, so this captures its default of
        // 0. infoFont below gets the same value.
        garageFont = pauseMenuFocus;
        carStats = new int[][]{{-1, 1, 1, -1}, {1, 0, 0, 1}, {0, 1, 1, 0}, {-1, -1, -1, -1}};
        upgradeBonuses = new int[][][]{{{2, 1, -2, -1}, {0, 0, 0, 0}, {-2, -1, 2, 1}},
                {{1, -1, -1, 1}, {0, 0, 0, 0}, {-1, 1, 1, -1}}};
        statScales = new int[]{1310, 4587, 3932, -4587};
        upgradeLevels = new int[2];
        // Leaves 15 + 6 pixels at the bottom; on a 220-high screen the footer starts at row 199.
        footerTop = GameCanvas.screenHeight - 15 - 6;
        keyActions = new int[12][2];
        childScreens = new int[12];
        labelIds = new int[]{67, 68};
        // iconImage is assigned inside this call, so this line must stay ahead of the iconHeight line
        // that reads it.
        iconWidth = getCellWidth(iconImage = ensureSheet(30));
        iconHeight = getCellHeight(GameState.iconImage);
        int[] blackWhite = {0, 16777215};
        // Multi-tap letters indexed by keypad digit, in cycle order. Key 0 gives a space and then
        // '0'; key 1 gives '.', ',' and '1'.
        keyLetters = new String[]{" 0", ".,1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"};
        infoFont = pauseMenuFocus;
        placeIconSheets = new int[]{32, 32, 32, 33};
        placeIconFrames = new int[]{0, 1, 2, 0};
    }

    public GameState() {
        // Keeps the running MIDlet reachable from static code.
        instance = this;
    }

    /**
     * True only when startApp found the Sensor API and built a reader.
     */
    private static boolean hasSensor() {
        return tiltSensor != null;
    }

    public final void startApp() {
        // The canvas is only built on the first start. Later calls, such as a resume after
        // pauseApp, just show it again and resume it.
        if (GameState.canvas == null) {
            canvas = new GameCanvas();
            // Check at runtime whether JSR-256 Sensor API is available
            try {
                // Class.forName throws when the Sensor API is absent. That lands in the catch and
                // leaves tiltSensor null, so hasSensor() reports false.
                if (Class.forName("javax.microedition.sensor.SensorManager") != null) {
                    if (System.getProperty("microedition.sensor.version") != null) {
                        tiltSensor = new SensorReader();
                    }
                }
            } catch (Exception e) {
                // JSR-256 not supported, ignore
            }
            int count = 1;

            // Runs once and sets the current state index to -1. paint and handleKey treat -1 as
            // nothing to draw and nowhere to route input.
            while (--count >= 0) {
                activeScreen[0] = -1;
            }

            initLayout();
            queueCommand(1);

            queueInitialEvents();
            queuePauses(10);
            queueCommand(2);

            showLoadingScreen(0, 0);

            Display.getDisplay(this).setCurrent(canvas);
            GameState.canvas.start();
            // This is set last on purpose. paint and handleKey ignore everything until it is 1, so
            // events that arrive during start are dropped.
            appState = 1;
        } else {
            Display.getDisplay(this).setCurrent(canvas);
            GameState.canvas.resume();
        }
    }

    public final void pauseApp() {
        if (GameState.canvas != null) {
            canvas.pause();
        }
    }

    public final void destroyApp(boolean unconditional) {
        if (GameState.canvas != null) {
            canvas.stop();
        }
    }

    public static final void render(Graphics screen) {
        // Nothing is drawn until startApp has finished setup and set appState to 1.
        if (appState == 1) {
            int index = 12;
            int found;

            // Scans screenTypes from index 11 down to 0, looking for any entry of type 1.
            while (true) {
                if (--index < 0) {
                    found = 0;
                    break;
                }
                if (screenTypes[index] == 1) {
                    found = 1;
                    break;
                }
            }

            // Screen rotation applies only while an item of type 1 is present
            int rotation = found != 0 ? sensorRotation : 0;
            // The size is only reported when the rotation changes, so onSizeChanged runs once per
            // switch rather than on every frame.
            if (screenRotation != rotation) {
                screenRotation = rotation;
                if (rotation == 0) {
                    // Unrotated is portrait 176x220; both rotated states swap this to 220x176.
                    GameCanvas.onSizeChanged(176, 220);
                } else {
                    GameCanvas.onSizeChanged(220, 176);
                }
            }

            Graphics buffer = backBuffer.getGraphics();

            for (int pass = 0; pass < 1; ++pass) {
                if (activeScreen[0] != -1) {
                    drawScreen(activeScreen[0], buffer);
                }
            }

            // Scanlines are drawn onto the back buffer before the blit, so they rotate together
            // with the scene.
            if (isFadeActive(1)) {
                drawScanlines(buffer, fadeProgress());
            }

            if (screenRotation == 0) {
                screen.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            } else if (screenRotation == 1) {
                // A screenRotation other than 0, 1 or 2 leaves the screen unpainted.
                screen.drawRegion(backBuffer, 0, 0, baseX, baseY, Sprite.TRANS_ROT90, 0, 0, Graphics.TOP | Graphics.LEFT);
            } else if (screenRotation == 2) {
                screen.drawRegion(backBuffer, 0, 0, baseX, baseY, Sprite.TRANS_ROT270, 0, 0, Graphics.TOP | Graphics.LEFT);
            }

            // The notice is drawn straight onto the screen after the blit. It is therefore never
            // rotated, and it blacks out the whole frame behind it.
            if (isNoticeShown()) {
                fillRect(screen, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0);
                StringBuffer text = new StringBuffer(keypadCodes[noticeCode]);
                if (noticeCode < 0) {
                    text.append(' ').append(codeToggles[noticeCode] ? strings[8] : strings[9]);
                }
                screen.setColor(16777215);
                // The text is centred on the screen midpoint.
                drawString(loadFont(67), screen, text.toString(), GameCanvas.screenWidth / 2,
                        GameCanvas.screenHeight / 2, Graphics.BASELINE | Graphics.HCENTER);
            }
        }
    }

    public static final void onKey(int key) {
        if (appState == 1) {
            int code = 9;

            // Every key press is tested against all nine codes, each with its own progress counter
            // in codeProgress. keypadCodes and codeProgress must keep the same length.
            while (--code >= 0) {
                char letter;
                // Keypad digit that types the next letter of this code
                int digit;
                // The mapping only holds for the upper case letters A to Z, so the entries of
                // keypadCodes must stay in that range.
                if ((letter = keypadCodes[code].charAt(codeProgress[code])) < 'W') {
                    if (letter >= 'P') {
                        // Letters P to V sit four to a key on keypad 7 and 8. P to S give 7 and T
                        // to V give 8; for example 'U' gives 7 + 5/4 = 8.
                        digit = Canvas.KEY_NUM7 + (letter - 'P') / 4;
                    } else {
                        // Letters A to O sit three to a key, starting at keypad 2. For example 'F'
                        // gives 2 + 5/3 = 3. The result is compared with the raw key code, so digit
                        // keys must arrive as their KEY_NUM codes.
                        digit = Canvas.KEY_NUM2 + (letter - 'A') / 3;
                    }
                } else {
                    // W and everything above it share key 9.
                    digit = Canvas.KEY_NUM9;
                }

                if (digit == key) {
                    // Progress goes back to zero after a full match, so the same code can be typed
                    // again.
                    if (++codeProgress[code] == keypadCodes[code].length()) {
                        codeProgress[code] = 0;
                        if (code < 0) {
                            codeToggles[code] = !codeToggles[code];
                            noticeCode = code;
                            noticeTimer = 1000;
                            continue;
                        }

                        // FINISH only advances while the mode is 8, 9 or 10 and gameMode is at
                        // most 2.
                        if ((currentMode == 8 || currentMode == 9 || currentMode == 10) && gameMode <= 2 && code == 0) {
                            endRace();
                        }

                        // ENDSEASON also needs mode 8 and session type 2. It sets both
                        // currentLevel and careerRaces to 16 before advancing.
                        if (currentMode == 8 && gameMode <= 2 && code == 8 && sessionType == 2) {
                            currentLevel = careerRaces = 16;
                            endRace();
                        }

                        // Each unlock code writes to unlockedLevels and then persists the change at
                        // once through saveCareer.
                        if (code == 1) {
                            clearScores();
                        } else if (code == 2) {
                            unlockedLevels[18] = 1;
                            saveCareer();
                        } else if (code == 3) {
                            // Counts down from 18 to 0, which marks the first 19 entries of
                            // unlockedLevels.
                            int slot = 19;

                            while (--slot >= 0) {
                                unlockedLevels[slot] = 1;
                            }

                            saveCareer();
                        } else if (code == 4) {
                            unlockedLevels[0] = 1;
                            saveCareer();
                        } else if (code == 5) {
                            unlockedLevels[1] = 1;
                            saveCareer();
                        } else if (code == 6) {
                            unlockedLevels[2] = 1;
                            saveCareer();
                        } else if (code == 7) {
                            unlockedLevels[17] = 1;
                            saveCareer();
                        }
                    }
                    continue;
                }

                // A wrong key drops progress to zero. That key is not tested again as a first
                // letter, so typing has to restart from the first letter.
                codeProgress[code] = 0;
            }

            // Menu input is dropped while a fade is running, but the code typing above still
            // counts those keys.
            if (!isFadeActive(-1)) {
                int pass = 1;

                while (--pass >= 0) {
                    if (activeScreen[0] != -1) {
                        handleKey(activeScreen[0], key);
                    }
                }
            }
        }
    }

    public static final void update() {

        if (isNoticeShown()) {

            noticeTimer -= GameCanvas.getFrameDelay();
        }

        // Everything below runs only while appState is 1.
        if (appState == 1) {

            if (linkPhase == 0
                    || linkPhase == 1
                    || linkPhase == 2
                    || linkPhase == 3) {
            } else if (linkPhase == 4) {

                // Leaving mode 4 clears the music and starts a fade that mode 5 then waits on.
                processNetwork();
                linkPhase = 5;
                startFade(25, 200, 2);
            } else if (linkPhase == 6) {
            } else if (linkPhase == 5) {

                // In link phase 5 the link is polled every frame once the fade is over, unless
                // paused is set.
                if (isFadeActive(-1)) {
                } else if (paused) {
                } else {

                    processNetwork();
                }
            }

            if (fadeType != 0) {
                // fadeRemaining counts down by the frame delay and never drops below 0; the step
                // that reaches 0 ends the fade.
                if ((fadeRemaining = max(fadeRemaining - GameCanvas.getFrameDelay(), 0)) == 0) {
                    if (fadeType == 2) {
                        fadeType = 0;
                        // Fade kind 2 carries a deferred command, run only once the fade has
                        // finished.
                        handleCommand(fadeState, fadeAction);
                    } else {
                        fadeType = 0;
                    }
                }
            }

            // Runs exactly once. activeScreen holds the single active entry, or -1 when there is
            // none.
            for (int remaining = 1; --remaining >= 0; ) {
                if (activeScreen[0] != -1) {
                    updateScreen(activeScreen[0]);
                }
            }

            // A queued sound effect plays only with effects allowed, and only while no music track
            // is set or music is off. The request is dropped at the end of the frame either way.
            if (pendingEffect != -1) {
                if (musicTrack == -1 || !musicAllowed) {
                    if (effectsAllowed) {
                        startPlayer(loadSound(pendingEffect), 1);
                    }
                }
                pendingEffect = -1;
            }
        }
    }

    public static final void onSoftKey(int key) {
        if (appState == 1) {
            // Keys are ignored while a fade runs.
            if (!isFadeActive(-1)) {
                int remaining = 1;
                // stops at the first entry that takes the key
                while (--remaining >= 0 && (activeScreen[0] == -1 || !handleSoftKey(activeScreen[0], key))) {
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
        imageInfo[slotBase + 1] = images[slot].getWidth();
        imageInfo[slotBase + 2] = images[slot].getHeight();
        // Set last: a nonzero state marks the slot as occupied, and -1 makes drawImageSlot draw
        // the image whole.
        imageInfo[slotBase + 0] = -1;
    }

    private static int loadImageSlot(int id, byte[] data) {
        int index = 35;
        int capacity = imageInfo.length / 3;

        for (; capacity != index && index < capacity; ++index) {
            if (imageInfo[0 + index * 3] == 0) {
                break;
            }
        }

        int slot;
        if (index < capacity) {
            slot = index;
        } else {
            // With no free slot both arrays double and the first new slot is used. With 35 slots,
            // imageInfo grows from 105 to 210 ints, images grows to 70, and slot 35 is returned.
            imageInfo = resizeIntArray(imageInfo, imageInfo.length << 1);
            Image[] oldImages = images;
            int newLength = images.length << 1;
            Image[] newImages = new Image[newLength];
            System.arraycopy(oldImages, 0, newImages, 0, Math.min(oldImages.length, newLength));
            images = newImages;
            slot = capacity;
        }

        try {

            // The copy starts at offset 41, the PLTE data of a template whose PLTE follows IHDR.
            // Example: 6 bytes land at indices 41 to 46.
            InputStream input = openResource(2);
            byte[] template = readAllBytes(input);
            // the given bytes are written into the template so that they start at offset 41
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
        return slot;
    }

    private static final void readImageData(int slot, int resourceId) {
        try {

            InputStream input = openResource(resourceId);
            int signature = readInt32(input);
            imageInfo[0 + slot * 3] = signature;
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
            imageInfo[0 + slot * 3] = 0;
            images[slot] = null;
        }
    }

    private static int getImageWidth(int slot) {
        return imageInfo[1 + slot * 3];
    }

    private static int getImageHeight(int slot) {
        return imageInfo[2 + slot * 3];
    }

    private static void drawImageSlot(int slot, Graphics graphics, int x, int y, int anchor) {
        int slotBase = slot * 3;
        // PNG, JPEG and already decoded images are drawn whole
        if (imageInfo[slotBase + 0] != -1991225785
                && imageInfo[slotBase + 0] != -2555936
                && imageInfo[slotBase + 0] != -1) {
            drawImageSlotEx(
                    slot, graphics, 0, 0, imageInfo[slotBase + 1], imageInfo[slotBase + 2], x, y, anchor);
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
        if (imageInfo[0 + slot * 3] == 0) {
            readImageData(slot, slot);
        }

        return slot;
    }

    private static void initFont(int font, int height, int spacing, int reserved1,
                                 int reserved2, byte[] widthData, byte[] charMap) {
        fontInfo[font + 3] = spacing;
        fontInfo[font + 6] = 0;
        fontInfo[font + 9] = 0;
        glyphWidths[font] = widthData;
        glyphMaps[font] = charMap;
        // Heights 24, 25 and 26 give blocks 0, 1 and 2, so each built-in font draws from the block
        // with its own index.
        int slot = height - 24;
        loadSheet(slot, height);
        fontInfo[font + 12] = slot;
        fontInfo[font + 0] = -2;
    }

    private static final int getSpaceWidth(int font) {
        return fontInfo[font + 0] == -2 ? getCellWidth(fontInfo[font + 12]) : 0;
    }

    public static final int stringWidth(int font, String value) {
        if (fontInfo[font + 0] == -1) {
            return fonts[font].stringWidth(value);
        } else if (glyphWidths[font] == null) {
            return value.length() * getSpaceWidth(font);
        } else {
            // Spacing is added between characters only. "abc" with widths 5, 6, 5 and spacing -1
            // gives 16 - 2 = 14.
            int sum = (value.length() - 1) * fontInfo[font + 3];

            for (int i = value.length(); --i >= 0; ) {
                sum += charWidth(font, value.charAt(i));
            }

            return sum;
        }
    }

    public static final int charWidth(int font, char ch) {
        if (fontInfo[font + 0] == -1) {
            return fonts[font].charWidth(ch);
        } else {
            int width;
            if (glyphWidths[font] == null) {
                width = getSpaceWidth(font);
            } else {
                int index;
                if ((index = charIndex(font, ch)) != -1) {
                    width = glyphWidths[font][index];
                } else {
                    width = 0;
                }
            }

            return width;
        }
    }

    private static int getLineHeight(int font) {
        int height = 0;
        if (fontInfo[font + 0] == -1) {
            height = fonts[font].getHeight();
        } else if (fontInfo[font + 0] == -2) {
            height = getCellHeight(fontInfo[font + 12]);
        }

        return height;
    }

    private static int getLineSpacing(int font) {
        return getLineHeight(font) + fontInfo[font + 6];
    }

    public static final int getCharSpacing(int font) {
        return fontInfo[font + 3];
    }

    /**
     * Glyph indices start at the space character. With a map, 'A' (65) looks up entry 33, read
     * unsigned as 0 to 255. Without a map, characters below space give -1.
     */
    private static final int charIndex(int font, char ch) {
        int index = ch - 32;

        if (glyphMaps[font] != null) {
            return index >= 0 && index < glyphMaps[font].length ? glyphMaps[font][index] & 255 : -1;
        } else {
            return index >= 0 ? index : -1;
        }
    }

    public static final void drawString(int font, Graphics graphics, String value, int x, int y, int anchor) {
        // Anchor bits follow Graphics: RIGHT and HCENTER shift x; BOTTOM, BASELINE
        // and VCENTER shift y. Otherwise x, y is the top-left corner.
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= stringWidth(font, value);
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= stringWidth(font, value) >> 1;
        }

        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= getLineHeight(font);
        } else if ((anchor & Graphics.BASELINE) != 0) {
            y -= fontInfo[font + 9];
        } else if ((anchor & Graphics.VCENTER) != 0) {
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
                if (fontInfo[font + 0] == -2) {
                    drawCell(fontInfo[font + 12], graphics, index, x, y);
                    x += charWidth(font, ch) + fontInfo[font + 3];
                } else {
                    drawFrame(fontInfo[font + 12], graphics, index, x, y);
                    int next = x + fontInfo[font + 3];
                    if (glyphWidths[font] == null) {
                        x = next + getSpaceWidth(font);
                    } else {
                        x = next + glyphWidths[font][index];
                    }
                }
            }
        }
    }

    public static final int loadFont(int id) {
        int slot = id - 67;

        // Built-in fonts are set up only when openResource returns null. While the kind stays 0,
        // this check repeats on every call.
        if (fontInfo[slot + 0] == 0) {
            try {
                InputStream input;
                if ((input = openResource(id)) != null) {
                    input.close();
                } else if (id == 67) {
                    initFont(slot, 24, 0, 0, 0, loadResourceBytes(96), loadResourceBytes(95));
                } else if (id == 68) {
                    initFont(slot, 25, 0, 0, 0, loadResourceBytes(96), loadResourceBytes(95));
                } else if (id == 69) {
                    // The third font has its own width and map tables and a spacing of -1, so each
                    // character starts one pixel closer to the previous one.
                    initFont(slot, 26, -1, 0, 0, loadResourceBytes(98), loadResourceBytes(97));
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
        return (int) (((long) a * b) >> 16);
    }

    private static int squareFixed(int value) {
        return (int) ((long) value * value >> 16);
    }

    public static final int divideFixed(int numerator, int denominator) {
        // A zero denominator throws ArithmeticException.
        return (int) (((long) numerator << 16) / denominator);
    }

    public static final int lerpFixed(int a, int b, int t) {
        // t of 0 gives a and t of 65536 gives b.
        return a + (int) (((long) (b - a) * t) >> 16);
    }

    /**
     * Newton iteration in 16.16. For example, 262144 (4.0) settles near 131072 (2.0). It stops
     * once a step moves the estimate by at most 4096 (1/16). An x of 0 gives 0.
     */
    private static int sqrtFixed(int x) {
        if (x == 0) {
            return 0;
        }
        int estimate = x;
        int previous;

        do {
            previous = estimate;
            estimate = (int) (estimate + ((long) x << 16) / estimate >> 1);
        } while (estimate - previous > 4096 || estimate - previous < -4096);

        return estimate;
    }

    private static int acosDegrees(int value) {
        int negative = 0;
        if (value < 0) {
            negative = 1;
        }

        // Input is clamped to -1.0 .. 1.0 in 16.16. The search needs sineTable to hold an entry
        // of at least 65536 so that it stops inside the table.
        int magnitude = Math.abs(clamp(value, -65536, 65536));

        int index;
        for (index = 0; sineTable[index] < magnitude; ++index) {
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
            soundPlayers[slot] = player;
        } catch (Exception ignore) {
        }
    }

    private static void startPlayer(int track, int repeat) {
        try {
            // Only the record of the current track is cleared; a different track that was playing
            // is not stopped here.
            if (playingSound >= 0
                    && soundPlayers[playingSound] != null
                    && track != playingSound) {
                playingSound = -1;
            }

            try {
                ((Player) soundPlayers[track]).stop();
            } catch (Exception ignore) {
            }

            // Player.setLoopCount throws while the player is started, which is why the track is
            // stopped first. A repeat of 1 plays once.
            try {
                ((Player) soundPlayers[track]).setLoopCount(repeat);
            } catch (Exception ignore) {
            }

            ((Player) soundPlayers[track]).start();
            // Reached only when start succeeded. If soundPlayers[track] is null, the exception is
            // swallowed and playingSound keeps its earlier value.
            playingSound = track;
        } catch (Exception ignore) {
        }
    }

    private static void stopPlayer(int track) {
        if (soundPlayers[track] != null) {
            try {
                ((Player) soundPlayers[track]).stop();
            } catch (Exception ignore) {
            }
        }

        if (playingSound == track) {
            playingSound = -1;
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
        if (soundFormats[slot] == 0) {
            try {
                InputStream input = openResource(id);
                int magic;
                // the file header selects the content type
                int type = (magic = new DataInputStream(input).readInt()) == 1297377380
                        ? 1
                        : (magic == 1380533830
                        ? 4
                        : (magic == 589381965 ? 6 : 0));
                input.close();
                if (type == 1) {
                    createPlayer(slot, id, "audio/midi");
                } else if (type == 4) {
                    createPlayer(slot, id, "audio/x-wav");
                } else if (type == 6) {
                    createPlayer(slot, id, "audio/amr");
                }

                // A header matching none of the three leaves type 0 and creates no player, so the
                // next call reads the resource again.
                soundFormats[slot] = (byte) type;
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
        if (soundPlayers[slot] != null) {
            try {
                Player player;
                (player = (Player) soundPlayers[slot]).stop();
                player.deallocate();
                player.close();
            } catch (Exception ignore) {
            }
        }

        soundPlayers[slot] = null;
        soundFormats[slot] = 0;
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
                imageSizes[set][sizeCount + (i << 2) + 2] = in.readByte();
                imageSizes[set][sizeCount + (i << 2) + 3] = in.readByte();
                imageData = new byte[in.readInt()];
                in.readFully(imageData);
                imageSets[set][imageCount + i] = Image.createImage(imageData, 0, imageData.length);
                imageSizes[set][sizeCount + (i << 2)] = (short) imageSets[set][imageCount + i].getWidth();
                imageSizes[set][sizeCount + (i << 2) + 1] =
                        (short) imageSets[set][imageCount + i].getHeight();
            }
        } catch (Throwable error) {

            throw rethrow(error);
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

    private static void drawFrame(int set, Graphics graphics, int frame, int x, int y) {
        // The set kind is the first int of its imageOffsets record. This kind is drawn
        // untransformed, offset by the frame's x, y (anchor 20 is TOP|LEFT).
        if (imageOffsets[0 + (set << 2)] == 1397772851) {
            int drawX = x - imageSizes[set][(frame << 2) + 2];
            int drawY = y - imageSizes[set][(frame << 2) + 3];
            graphics.drawImage(imageSets[set][frame], drawX, drawY, Graphics.TOP | Graphics.LEFT);
        } else {
            drawFrameTransformed(set, graphics, frame, x, y, 0);
        }
    }

    private static void drawFrameTransformed(int set, Graphics graphics, int frame, int x, int y, int transform) {
        // This kind keeps palette indices in frameSetPixels, starting at
        // framePixelOffsets[frame], and expands them to ARGB before drawing. Other kinds draw
        // prebuilt images.
        if (imageOffsets[0 + (set << 2)] == 1346449976) {
            int drawX = x - getFrameX(set, frame, transform);
            int drawY = y - getFrameY(set, frame, transform);
            short width = imageSizes[set][frame << 2];
            short height = imageSizes[set][(frame << 2) + 1];
            byte[] pixelData = frameSetPixels[set];
            int pixelOffset = framePixelOffsets[set][frame];
            int[] palette = frameSetPalettes[set];
            // A frame with both dimensions zero draws nothing.
            if (width != 0 || height != 0) {
                int pixelCount = width * height;
                // The pixel buffer is kept between calls and only grows, so it can be longer than
                // width*height. drawRGB reads just the first width*height entries, one row per
                // width values.
                if (rgbBuffer == null || rgbBuffer.length < pixelCount) {
                    rgbBuffer = null;
                    rgbBuffer = new int[pixelCount];
                }

                int target = pixelCount;
                int source = pixelOffset + pixelCount;

                // unrolled palette lookup; ends when the index runs below zero
                try {
                    while (true) {
                        --target;
                        rgbBuffer[target] = palette[pixelData[--source] & 255];
                        --target;
                        rgbBuffer[target] = palette[pixelData[--source] & 255];
                        --target;
                        rgbBuffer[target] = palette[pixelData[--source] & 255];
                        --target;
                        rgbBuffer[target] = palette[pixelData[--source] & 255];
                        --target;
                        rgbBuffer[target] = palette[pixelData[--source] & 255];
                        --target;
                        rgbBuffer[target] = palette[pixelData[--source] & 255];
                        --target;
                        rgbBuffer[target] = palette[pixelData[--source] & 255];
                        --target;
                        rgbBuffer[target] = palette[pixelData[--source] & 255];
                    }
                } catch (Exception ignore) {
                    // The loop above always ends in an exception, so drawing happens here.
                    // processAlpha is true, so alpha from the palette is honoured.
                    graphics.drawRGB(rgbBuffer, 0, width, drawX, drawY, width, height, true);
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
        // Mirror and 180 measure x from the right edge of the set's box. With box width 32, frame
        // width 10 and offset 4, this gives -(32 - 10 + 4) = -26, so the frame is drawn 26 pixels
        // right of x. The 90 and 270 transforms swap axes.
        switch (transform) {
            case Sprite.TRANS_MIRROR:
            case Sprite.TRANS_ROT180:
                return -(imageOffsets[1 + (set << 2)] - imageSizes[set][frame << 2] + offsetX);
            case Sprite.TRANS_MIRROR_ROT270:
            case Sprite.TRANS_ROT270:
                return offsetY;
            case Sprite.TRANS_ROT90:
            case Sprite.TRANS_MIRROR_ROT90:
                return -(imageOffsets[2 + (set << 2)] - imageSizes[set][(frame << 2) + 1] + offsetY);
            default:
                return offsetX;
        }
    }

    private static int getFrameY(int set, int frame, int transform) {
        short offsetX = imageSizes[set][(frame << 2) + 2];
        short offsetY = imageSizes[set][(frame << 2) + 3];
        // Same scheme for y: mirror 180 and 180 flip against the box height, and the 90 and 270
        // transforms swap axes.
        switch (transform) {
            case Sprite.TRANS_MIRROR_ROT180:
            case Sprite.TRANS_ROT180:
                return -(imageOffsets[2 + (set << 2)] - imageSizes[set][(frame << 2) + 1] + offsetY);
            case Sprite.TRANS_MIRROR_ROT270:
            case Sprite.TRANS_ROT90:
                return offsetX;
            case Sprite.TRANS_ROT270:
            case Sprite.TRANS_MIRROR_ROT90:
                return -(imageOffsets[1 + (set << 2)] - imageSizes[set][frame << 2] + offsetX);
            default:
                return offsetY;
        }
    }

    private static int getSetWidth(int set) {
        return imageOffsets[1 + (set << 2)];
    }

    private static int getSetHeight(int set) {
        return imageOffsets[2 + (set << 2)];
    }

    private static int loadFrameSet(int id) {
        int slot = id - 48;
        if (imageOffsets[0 + (slot << 2)] == 0) {
            try {
                InputStream stream = openResource(id);
                imageOffsets[0 + (slot << 2)] = readInt32(stream);
                // The leading tag selects the resource format.
                if (imageOffsets[0 + (slot << 2)] == 1346449976) {
                    DataInputStream data;
                    int frameTotal = (data = new DataInputStream(stream)).readUnsignedShort();
                    imageOffsets[1 + (slot << 2)] = data.readUnsignedShort();
                    imageOffsets[2 + (slot << 2)] = data.readUnsignedShort();
                    imageSizes[slot] = new short[frameTotal << 2];
                    framePixelOffsets[slot] = new int[frameTotal];
                    frameSetPalettes[slot] = expandNibbles(readShortArray(data));
                    for (int i = 0; i < imageSizes[slot].length; i++) {
                        imageSizes[slot][i] = data.readShort();
                    }
                    for (int i = 0; i < frameTotal; i++) {
                        framePixelOffsets[slot][i] = data.readInt();
                    }
                    frameSetPixels[slot] = new byte[data.readInt()];
                    data.readFully(frameSetPixels[slot]);
                } else if (imageOffsets[0 + (slot << 2)] == 1397772851) {
                    readImageSet(slot, stream);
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
            if ((found = text.indexOf(chars.charAt(index), from)) >= 0) {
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

    private static final void loadSheet(int slot, int id) {
        try {
            InputStream stream = openResource(id);
            sheetInfo[slot + 0] = readInt32(stream);
            stream.close();
            readImageData(id, id);
            int columns = sheetColumns[slot];
            int rows = sheetRows[slot];
            sheetInfo[slot + 55] = id;
            sheetInfo[slot + 11] = columns;
            sheetInfo[slot + 22] = rows;
            sheetInfo[slot + 33] = getImageWidth(id) / columns;
            sheetInfo[slot + 44] = getImageHeight(id) / rows;
            return;
        } catch (Exception ex) {
            return;
        }
    }

    private static void releaseSheet(int slot) {
        sheetInfo[slot + 0] = 0;
        releaseImage(sheetInfo[slot + 55]);
    }

    private static int getCellWidth(int slot) {
        return sheetInfo[slot + 33];
    }

    private static int getCellHeight(int slot) {
        return sheetInfo[slot + 44];
    }

    private static void drawCell(int slot, Graphics graphics, int index, int x, int y) {
        int px = index % sheetInfo[slot + 11] * sheetInfo[slot + 33];
        int py = index / sheetInfo[slot + 11] * sheetInfo[slot + 44];
        drawImageSlotEx(sheetInfo[slot + 55], graphics, px, py, sheetInfo[slot + 33], sheetInfo[slot + 44], x, y, Graphics.TOP | Graphics.LEFT);
    }

    private static int ensureSheet(int id) {
        int index = id - 24;
        if (sheetInfo[index + 0] == 0) {
            loadSheet(index, id);
        }
        return index;
    }

    private static int getStripImage(int index) {
        int tier;
        if ((tier = colorTable[(index << 1) + 1][6]) == 19) {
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

    private static int[] getBackdropLayers(int index) {
        return colorTable[(index << 1) + 1];
    }

    private static int computeHeading() {
        int pos;
        int laps = floorDiv(pos = cameraPos[2]);
        int lapPos;
        int segment = findSegment(lapPos = positiveMod(pos, trackLength), players[playerIndex].segment);
        int level;
        if (segmentCurves[segment] == segmentCurves[segment + 1]) {
            level = interpolate(segmentStarts[segment], segmentStarts[segment + 1], segmentHeadings[segment], segmentHeadings[segment + 1], lapPos);
        } else {
            int scaled = multiplyFixed(multiplyFixed(6553, lapPos - segmentStarts[segment]),
                    interpolate(segmentStarts[segment], segmentStarts[segment + 1], segmentCurves[segment], segmentCurves[segment + 1], lapPos)
                            + segmentCurves[segment]);
            level = segmentHeadings[segment] - scaled;
        }
        return 73 * (level + laps * segmentHeadings[pointCount - 1]);
    }

    private static int receive(byte[] dest, long timeoutMs) {
        if (BluetoothClient.running) {
            while (receivedPacket == null) {
                synchronized (eventLock) {
                    try {
                        eventLock.wait(timeoutMs);
                    } catch (InterruptedException ex) {}
                }
                if (!BluetoothClient.running) {
                    lastError = BluetoothClient.errorMessage;
                    return 3;
                }
                if (receivedPacket == null) {
                    lastError = null;
                    return 7;
                }
            }
            synchronized (dataLock) {
                System.arraycopy(receivedPacket, 0, dest, 0, min(receivedPacket.length, dest.length));
                receivedPacket = null;
            }
            return 0;
        }
        lastError = BluetoothClient.errorMessage;
        return 3;
    }

    private static int send(byte[] data) {
        try {
            BluetoothClient.connection.send(data);
            return 0;
        } catch (IOException ex) {
            lastError = ex.toString();
            return 3;
        }
    }

    private static String getStatusText(int code) {
        String text;
        switch (code) {
            case 0:
                text = strings[0];
                break;
            case 1:
                text = strings[1];
                break;
            case 2:
                text = strings[2];
                break;
            case 3:
                text = strings[5];
                break;
            case 4:
                text = strings[3];
                break;
            case 5:
                text = strings[4];
                break;
            case 8:
                text = strings[6];
                break;
            default:
                text = strings[7];
                break;
        }
        if (lastError != null) {
            text = substitute(text, lastError);
        }
        return text;
    }

    private static void disconnect() {
        try {
            closeDiscovery();
            BluetoothClient.connection.close();
        } catch (Exception ex) {}
        linkPhase = 0;
    }

    private static void waitForOpponent() {
        startFade(25, 306, 0);
        linkPhase = 4;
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

    public static final void onConnected() {
        linkPhase = 5;
        sessionType = 3;
        resetUpgrades();
        paused = false;
        linkStep = 0;
        sequenceNumber = 0;
        lastTag = 0;
        requestNext = false;
        receiveBuffer = new byte[9];
        sendCount = 0;
        primaryBuffer = new byte[9];
        altBuffer = new byte[9];
        primaryBuffer[0] = -1;
        altBuffer[0] = -1;
        enterNameEntry();
    }

    public static void onError(int code) {
        if (code == 8) {
            startFade(25, 301, 0);
            return;
        }
        messageText = getStatusText(code);
        startFade(25, 304, 0);
    }

    public static void onInquiryDone() {
        startFade(25, 310, 0);
    }

    public static void onInquiryError(int code) {
        if (code == 8) {
            startFade(25, 301, 0);
            return;
        }
        messageText = getStatusText(code);
        startFade(25, 304, 0);
    }

    public static void onServicesFound() {
        startFade(25, 307, 0);
    }

    public static void onServiceError(int code) {
        if (code == 8) {
            startFade(25, 301, 0);
            return;
        }
        messageText = getStatusText(code);
        startFade(25, 304, 0);
    }

    public static final int connect() {
        LocalDevice localDevice;
        try {
            // Remember the previous mode so it can be restored on teardown.
            savedDiscoverable = (localDevice = LocalDevice.getLocalDevice()).getDiscoverable();
            if (!localDevice.setDiscoverable(DiscoveryAgent.GIAC) && localDevice.getDiscoverable() != DiscoveryAgent.GIAC
                    && localDevice.getDiscoverable() != DiscoveryAgent.NOT_DISCOVERABLE) {
                lastError = new StringBuffer()
                        .append("javax.bluetooth.LocalDevice.setDiscoverable(DiscoveryAgent.GIAC) failed, localDevice.getDiscoverable() == 0x")
                        .append(Integer.toString(localDevice.getDiscoverable(), 16)).toString();
                return 3;
            }
        } catch (BluetoothStateException ex) {
            lastError = ex.toString();
            return 1;
        }
        try {
            notifier = (L2CAPConnectionNotifier) Connector.open("btl2cap://localhost:177c33e0635411dbbd130800200c9a66;ReceiveMTU=128;TransmitMTU=128;authenticate=false;authorize=false;encrypt=false;name=FORMULA");
        } catch (SecurityException ex) {
            lastError = ex.toString();
            return 2;
        } catch (IOException ex) {
            lastError = new StringBuffer().append("Connector.open: ").append(ex.toString()).toString();
            return 3;
        }
        localDevice.getRecord(notifier).setAttributeValue(8, new DataElement(DataElement.U_INT_1, 255L));
        return acceptConnection();
    }

    public static final int acceptConnection() {
        try {
            L2CAPConnection connection = notifier.acceptAndOpen();
            client = new BluetoothClient(connection);
            new Thread(client).start();
            lastError = null;
            return 0;
        } catch (BluetoothStateException ex) {
            lastError = new StringBuffer().append("acceptAndOpen: ").append(ex.toString()).toString();
            return 2;
        } catch (IOException ex) {
            lastError = ex.toString();
            return 8;
        }
    }

    private static void closeDiscovery() {
        try {
            if (notifier != null) {
                notifier.close();
            }
            LocalDevice.getLocalDevice().setDiscoverable(savedDiscoverable);
            return;
        } catch (Exception ex) {
            return;
        }
    }

    public static final void startShake(int ignored, int speed) {
        if (speed > 0 && (shakeTimer <= 0 || speed > GameState.shakeAmount)) {
            shakeTimer = 100;
            GameState.shakeAmount = speed;
        }
    }

    private static void projectPoint(int[] out, int[] world) {
        int depth = world[2] - cameraPos[2];
        out[0] = viewCenterX + (multiplyFixed(4784128, divideFixed(world[0] - cameraPos[0], depth)) >> 16);
        out[1] = viewCenterY - (multiplyFixed(4784128, divideFixed(world[1] - cameraPos[1], depth)) >> 16);
    }

    private static int projectX(int x, int z) {
        int depth = z - cameraPos[2];
        return viewCenterX + (multiplyFixed(4784128, divideFixed(x - cameraPos[0], depth)) >> 16);
    }

    private static int projectY(int y, int z) {
        int depth = z - cameraPos[2];
        return viewCenterY - (multiplyFixed(4784128, divideFixed(y - cameraPos[1], depth)) >> 16);
    }

    private static void updateViewCenter(Actor actor) {
        viewCenterY = sceneHeight / 2;
        viewCenterX = sceneWidth / 2;
        projectPoint(new int[2], new int[]{actor.x, actor.y, actor.z + 65536});
        // Shake the view while the shake timer runs.
        if (shakeTimer > 0) {
            shakeTimer -= GameCanvas.getFrameDelay();
            viewCenterY += randomRange(sceneRandom, -shakeAmount, shakeAmount);
            viewCenterX += randomRange(sceneRandom, -shakeAmount, shakeAmount);
        }
    }

    private static boolean isPlayModeUnlocked(int mode) {
        if (mode == 0) {
            return true;
        }
        if (mode == 1) {
            int index = 18;
            while (--index >= 0) {
                if (unlockedLevels[index] == 1) {
                    return true;
                }
            }
            return false;
        }
        if (unlockedLevels[18] == 1) {
            return true;
        }
        return false;
    }

    private static int getPlayerTeam() {
        return getPlayerActor().driver.team;
    }

    private static int getImprovement(int index, int limit) {
        if (bestTimes[index] == 0) {
            return 0;
        }
        if (bestTimes[index] <= limit) {
            return -1;
        }
        return bestTimes[index] - limit;
    }

    private static void startNewCareer() {
        sessionType = 2;
        currentLevel = 0;
        careerRaces = 0;
        paused = false;
        rollWeather(currentLevel);
        resetUpgrades();
        saveCareer();
        enterNameEntry();
    }

    private static void enterNameEntry() {
        currentMode = 1;
        startFade(25, 265, 12);
    }

    private static void enterTeamMenu() {
        currentMode = 2;
        startFade(25, 269, 12);
    }

    private static void enterLinkTeamMenu() {
        currentMode = 16;
        startFade(25, 269, 12);
    }

    private static void enterTrackMenu() {
        currentMode = 3;
        if (sessionType == 3 && !isHost) {
            linkStep = 2;
            startFade(25, 312, 2);
            return;
        }
        linkSeed = (byte) randomRange(raceRandom, 0, 100);
        raceRandom.setSeed(linkSeed);
        startFade(25, 266, 12);
    }

    private static void enterTrackInfo() {
        if (sessionType == 3) {
            (cars = new Actor[]{new Actor(), new Actor()})[0].init();
            cars[1].init();
            (drivers = new Actor[]{new Actor(), new Actor()})[isHost ? 0 : 1].configure(0, cars[isHost ? 0 : 1], playerName, playerTeam);
            drivers[isHost ? 1 : 0].configure(0, cars[isHost ? 1 : 0], opponentName, opponentTeam);
            order = new int[]{0, 1};
        }
        currentMode = 4;
        startFade(25, 267, 12);
    }

    private static void enterCarSetup() {
        currentMode = 5;
        startFade(25, 268, 12);
    }

    private static void enterQualifyingResults() {
        if (currentMode == 9) {
            playMusic(70);
            startFade(25, 272, 2);
            rankCount = 2;
        } else {
            startFade(25, 272, 12);
            rankCount = 12;
        }
        currentMode = 11;
    }

    private static void enterRaceResults() {
        if (currentMode == 8) {
            playMusic(70);
            startFade(25, 273, 2);
            rankCount = 2;
        } else {
            startFade(25, 273, 12);
            rankCount = 12;
        }
        currentMode = 12;
    }

    private static void enterDriverStandings() {
        currentMode = 13;
        startFade(25, 274, 12);
    }

    private static void enterTeamStandings() {
        currentMode = 14;
        startFade(25, 275, 12);
    }

    private static void selectTrack(int slot) {
        currentLevel = slot;
        rollWeather(slot);
        if (sessionType == 3 && isHost) {
            linkStep = 1;
            startFade(25, 313, 2);
            return;
        }
        enterTrackInfo();
    }

    private static void initActors() {
        cars = new Actor[22];
        drivers = new Actor[22];
        order = new int[22];
        for (int index = 0; index < 22; index++) {
            cars[index] = new Actor();
            cars[index].setStats((111 - index << 16) / 100, 65536, 65536, 65536, 786432);
            drivers[index] = new Actor();
            if (index == 0) {
                drivers[index].configure(0, cars[index], playerName, playerTeam);
            } else {
                int driverIndex = index / 2 <= playerTeam ? index - 1 : index;
                drivers[index].configure(1, cars[index], Actor.driverName(driverIndex), driverIndex / 2);
            }
        }
        buildOrder();
    }

    private static void buildOrder() {
        for (int index = 0; index < 22; index++) {
            if (index == 0) {
                order[index] = laneOrder[2 * playerTeam + 1];
            } else {
                int driverIndex = index / 2 <= playerTeam ? index - 1 : index;
                order[index] = laneOrder[driverIndex];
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
        if (sessionType == 3) {
            return cars[isHost ? 0 : 1];
        }
        return cars[0];
    }

    private static Actor getOpponentActor() {
        if (sessionType == 3) {
            return cars[isHost ? 1 : 0];
        }
        return cars[1];
    }

    // One exchange step: one side sends first and then waits for the reply, the other side
    // receives first and answers. Outgoing packets alternate between two buffers so a
    // lost packet can be resent unchanged.
    private static int processNetwork() {
        int result;
        if (linkStep != 0) {
            if (isHost) {
                int tag = GameState.lastTag;
                byte[] target;
                if ((GameState.primaryBuffer[0] & 0xff) == tag) {
                    target = GameState.primaryBuffer;
                } else if ((altBuffer[0] & 0xff) == tag) {
                    target = altBuffer;
                } else {
                    byte[] buf = sendCount % 2 == 0 ? GameState.primaryBuffer : altBuffer;
                    sendCount++;
                    if (linkStep == 1) {
                        buf[2] = (byte) playerTeam;
                        buf[3] = (byte) currentLevel;
                        buf[4] = linkSeed;
                    } else if (linkStep == 3) {
                        byte[] bytes;
                        System.arraycopy(bytes = playerName.getBytes(), 0, buf, 2, min(7, bytes.length));
                        if (bytes.length < 7) {
                            buf[2 + bytes.length] = 0;
                        }
                    } else if (linkStep == 5) {
                        int slot = 4;
                        while (--slot >= 0) {
                            buf[slot + 2] = (byte) statBonuses[slot];
                        }
                    } else {
                        writeIntAt(localInput = collectInput(), buf, 2);
                    }
                    buf[0] = (byte) tag;
                    target = buf;
                }
                target[1] = (byte) sequenceNumber;
                int sendResult;
                if ((sendResult = send(target)) != 0) {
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
                            if (linkStep == 2) {
                                buf[2] = (byte) playerTeam;
                            } else if (linkStep == 4) {
                                byte[] bytes;
                                System.arraycopy(bytes = playerName.getBytes(), 0, buf, 2, min(7, bytes.length));
                                if (bytes.length < 7) {
                                    buf[2 + bytes.length] = 0;
                                }
                            } else if (linkStep == 6) {
                                int slot = 4;
                                while (--slot >= 0) {
                                    buf[slot + 2] = (byte) statBonuses[slot];
                                }
                            } else {
                                writeIntAt(localInput = collectInput(), buf, 2);
                            }
                            buf[0] = (byte) tag;
                            target = buf;
                        }
                        if (receiveBuffer[0] == (byte) sequenceNumber) {
                            target[1] = (byte) (sequenceNumber + 1);
                        } else {
                            target[1] = (byte) sequenceNumber;
                        }
                        int sendResult;
                        if ((sendResult = send(target)) != 0) {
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
        if (result == 0) {
            if (linkStep != 0 && (remoteFrameReady = (receiveBuffer[0] & 0xff) == sequenceNumber)) {
                requestNext = false;
                if (isHost) {
                    if (linkStep == 1) {
                        opponentTeam = receiveBuffer[2];
                        linkStep = 3;
                    } else if (linkStep == 3) {
                        int end;
                        for (end = 2; end < 9 && receiveBuffer[end] != 0; end++) {}
                        opponentName = new String(receiveBuffer, 2, end - 2);
                        linkStep = 0;
                        enterTrackInfo();
                    } else if (linkStep == 5) {
                        getOpponentActor().setStats(statValue(0, receiveBuffer[2]), statValue(1, receiveBuffer[3]), statValue(2, receiveBuffer[4]), statValue(3, receiveBuffer[5]), 458752);
                        linkStep = 0;
                        currentMode = 8;
                        startFade(25, 212, 2);
                    } else {
                        remoteInput = readIntAt(receiveBuffer, 2);
                    }
                } else if (linkStep == 2) {
                    opponentTeam = receiveBuffer[2];
                    currentLevel = receiveBuffer[3];
                    raceRandom.setSeed(receiveBuffer[4]);
                    linkStep = 4;
                } else if (linkStep == 4) {
                    int end;
                    for (end = 2; end < 9 && receiveBuffer[end] != 0; end++) {}
                    opponentName = new String(receiveBuffer, 2, end - 2);
                    linkStep = 0;
                    selectTrack(currentLevel);
                } else if (linkStep == 6) {
                    getOpponentActor().setStats(statValue(0, receiveBuffer[2]), statValue(1, receiveBuffer[3]), statValue(2, receiveBuffer[4]), statValue(3, receiveBuffer[5]), 458752);
                    linkStep = 0;
                    currentMode = 8;
                    startFade(25, 212, 2);
                } else {
                    remoteInput = readIntAt(receiveBuffer, 2);
                }
                sequenceNumber = sequenceNumber + 1 & 0xff;
            }
        } else {
            remoteFrameReady = false;
            if (currentMode == 8) {
                if (racePhase != 0 && !requestNext) {
                    pauseRace(false);
                }
            } else if (result != 7 && linkPhase == 5) {
                pauseRace(false);
            }
        }
        return 0;
    }

    private static void clearScores() {
        unlockedLevels = new int[19];
        bestTimes = new int[19];
        int slot = 19;
        while (--slot >= 0) {
            unlockedLevels[slot] = 0;
            bestTimes[slot] = 0;
        }
    }

    private static void loadCareer() {
        // clearScores runs first so readCareer has a 19-entry bestTimes to fill, and a missing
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
     * ints of bestTimes from slot 18 down; a byte for careerRaces; a byte for the team; then one int
     * of points per driver.
     */
    private static void readCareer(DataInputStream stream) throws IOException {
        int length = stream.readInt();
        int[] levels = null;
        // A negative length leaves unlockedLevels null.
        if (length >= 0) {
            int[] values = new int[length];

            for (int index = values.length; --index >= 0; values[index] = stream.readInt()) {
            }

            levels = values;
        }

        unlockedLevels = levels;

        for (int slot = 19; --slot >= 0; bestTimes[slot] = stream.readInt()) {
        }

        careerRaces = currentLevel = stream.readByte();
        rollWeather(currentLevel);
        playerTeam = stream.readByte();
        // Driver points are read only for a saved level of 1 to 17, and drivers must exist after
        // initActors.
        if (currentLevel < 18 && currentLevel > 0) {
            initActors();

            for (int index = 0; index < drivers.length; ++index) {
                drivers[index].points = stream.readInt();
            }

            resetUpgrades();
        }

    }

    /**
     * Writes the layout that readCareer reads. The two bytes and the driver points are written
     * only when drivers exists.
     */
    private static void writeCareer(DataOutputStream stream) throws IOException {
        int[] levels = unlockedLevels;
        if (levels == null) {
            stream.writeInt(-1);
        } else {
            stream.writeInt(levels.length);

            for (int index = levels.length; --index >= 0; stream.writeInt(levels[index])) {
            }
        }

        for (int slot = 19; --slot >= 0; stream.writeInt(bestTimes[slot])) {
        }

        if (drivers != null) {
            stream.writeByte((byte) careerRaces);
            stream.writeByte((byte) getPlayerTeam());

            for (int index = 0; index < drivers.length; ++index) {
                stream.writeInt(drivers[index].points);
            }
        }

    }

    public static final void onPause() {
        pauseRace(true);
    }

    private static void pauseRace(boolean fromCanvas) {
        boolean show;
        if (fromCanvas) {
            // The pause menu is skipped while the shown screen has type 5 (loading); -1 means no
            // screen.
            show = activeScreen[0] != -1 && screenTypes[activeScreen[0]] == 5;
            show = !paused && racePhase != 0 && !show;
        } else {
            show = !paused && linkPhase == 5;
        }

        if (show) {
            // paused makes either prompt fire only once until it is cleared.
            paused = true;
            if (fromCanvas) {
                showPauseMenu(0);
            } else {
                // Fade mode 2 is used only when currentMode is not 8 and sessionType is 3.
                if (currentMode == 8 || sessionType != 3) {
                    startFade(25, 257, 1);
                    return;
                }

                startFade(25, 257, 2);
            }

        }
    }

    private static boolean isNoticeShown() {
        return noticeTimer > 0;
    }

    private static int collectInput() {
        int keys = GameCanvas.keyState;
        int input = 0;
        if (isTiltSteering()) {
            input = input | tiltInput;
            // A full 255 tilt in bits 4 to 11 also raises value 8, the same bit that pendingKeys bit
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

        if ((pendingKeys & 0x00000010) != 0) {
            input |= 8;
        }

        // pendingKeys is cleared on every poll, so bit 0x10 reports only what arrived since the last
        // call.
        pendingKeys = 0;
        return input;
    }

    public static final void setAccel(int dx, int dy, int depth) {
        tiltInput = 0;
        if (isTiltSteering()) {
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
                // The sine is never negative. For dx > 0 the result is acosDegrees's value, and
                // for dx < 0 its negation.
                angle = (x > 0 ? sine : -sine) >= 0 ? acosDegrees(square) : -acosDegrees(square);
            }

            x = angle;
            if (angle > 0) {
                // Magnitudes are capped at 1966080 (30 << 16) and scaled to 0 to 255, so 15 << 16
                // gives 127. Positive values go from bit 4 and negative ones from bit 12.
                tiltInput |= min(x, 1966080) * 255 / 1966080 << 4;
            } else if (x < 0) {
                tiltInput |= min(-x, 1966080) * 255 / 1966080 << 12;
            }

            // A depth under 600 becomes 0 to 255 at bit 20: 450 gives 127, and 300 or less gives
            // 255.
            if (depth < 600) {
                tiltInput |= min((600 - depth) * 255 / 300, 255) << 20;
            }

        }
    }

    /**
     * A nonzero mode starts a fade of type 2 with length 500. Mode 0 skips the fade and runs
     * handleCommand at once.
     */
    private static void startFade(int steps, int page, int mode) {
        if (mode != 0) {
            fadeMask = mode;
            fadeState = 25;
            fadeAction = page;
            fadeRemaining = fadeDuration = 500;
            fadeType = 2;
            return;
        }

        fadeMask = mode;
        fadeState = 25;
        fadeAction = page;
        fadeRemaining = fadeDuration = 0;
        fadeType = 0;
        handleCommand(fadeState, fadeAction);
    }

    private static boolean isFadeActive(int mask) {
        return fadeRemaining > 0 && (fadeMask & mask) != 0;
    }

    private static final int fadeProgress() {
        // The result is a 16.16 fraction. With fadeRemaining at 125 of 500, type 1 gives 16384 and
        // type 2 gives 49152.
        return fadeType == 1 ? (fadeRemaining << 16) / fadeDuration : (fadeType == 2 ? (fadeDuration - fadeRemaining << 16) / fadeDuration : 0);
    }

    private static int fadeProgressFor(int mask) {
        return isFadeActive(mask) ? fadeProgress() : 0;
    }

    private static void drawScanlines(final Graphics graphics, int progress) {
        graphics.setColor(2302755);

        int row;
        int width;
        for (row = 0; row < GameCanvas.screenHeight; ++row) {
            // scanlineDelays and scanlineSpeeds need at least screenHeight entries.
            width = multiplyFixed(progress - scanlineDelays[row], scanlineSpeeds[row]);
            width = lerpFixed(0, GameCanvas.screenWidth, width);
            graphics.drawLine(GameCanvas.screenWidth - width, row, GameCanvas.screenWidth, row);
        }

    }

    private static int computeOffset(int amount, int progress) {
        // Squaring the progress makes the offset change slowly at first.
        return lerpFixed(0, -amount, squareFixed(progress));
    }

    public static final void refreshMusic() {
        if (musicTrack != -1 && musicAllowed) {
            startPlayer(loadSound(musicTrack), -1);
            return;
        }

        if (musicTrack != -1) {
            stopPlayer(loadSound(musicTrack));
        }

    }

    public static final void vibrateIfEnabled() {
        if (vibrateOn) {
            long now;
            // Vibrates for 100 ms, at most once per vibrateInterval milliseconds.
            if ((now = System.currentTimeMillis()) - lastVibrate > vibrateInterval) {
                lastVibrate = now;
                Display.getDisplay(instance).vibrate(100);
            }
        }

    }

    /**
     * -1 stops the music. The old tune stops before switching, and choosing the same tune again
     * does nothing.
     */
    private static void playMusic(final int track) {
        if (musicTrack != -1 && track != musicTrack) {
            stopPlayer(loadSound(musicTrack));
        }

        if (musicTrack != track) {
            musicTrack = track;
            if (track != -1 && musicAllowed) {
                startPlayer(loadSound(musicTrack), -1);
            }
        }

    }

    private static void drawBevelBox(Graphics graphics, int x, int y, int width, int height) {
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
        return new StringBuffer().append(padTwoDigits(Integer.toString(millis / 1000 / 60), 2, '0')).append(":").append(padTwoDigits(Integer.toString(millis / 1000 % 60), 2, '0')).append(".").append(padTwoDigits(Integer.toString(millis % 1000 / 10), 2, '0')).toString();
    }

    private static void queuePauses(int count) {
        while (--count >= 0) {
            queueCommand(0);
        }

    }

    private static void queueCommand(int command) {
        // commandQueue is a 64-entry ring. The head wraps modulo 64 and the count is head minus
        // start modulo 64, so start 60 and head 3 give 7. Pushing 64 samples without consuming any
        // brings the head back to start, and the count reads zero.
        commandQueue[queueHead] = command;
        queueHead = (queueHead + 1) % 64;
        commandsRun = 0;
        commandsQueued = positiveMod(queueHead - queueTail, 64);
    }

    private static void showLoadingScreen(final int style, final int transition) {
        int slot = allocSlot(5);
        loadingStyle = style;
        idleTicks = 0;
        showScreen(slot, transition);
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
            loadFont(argument);
        } else if (kind != 458752 && kind != 524288) {
            if (kind == 327680) {
                ensureSheet(argument);
            } else if (kind == 393216) {
                ensureSprite(argument);
            } else if (kind == 655360) {
                loadCarModel(argument);
            } else if (kind == 720896) {
                ensurePalette(argument);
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
                musicOn = false;
                qualifyingOn = true;
                vibrateOn = true;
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
                    vibrateOn = stream.readBoolean();
                    playerName = stream.readUTF();
                    qualifyingOn = stream.readBoolean();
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
                try {
                    // The level data is resource levelIndex + 76. A read error is swallowed and
                    // resetRace still runs.
                    DataInputStream stream = new DataInputStream(openResource(levelIndex + 76));
                    loadLevel(stream);
                    stream.close();
                } catch (IOException ignored) {
                }

                resetRace();
            } else if (command == 3) {
                showRaceScreen(1);
            } else if (command == 4) {
                mainMenuFocus = 0;
                startFade(25, 256, 2);
            } else if (command == 6) {
                startFade(25, 279, 2);
            } else if (command == 7) {
                enterQualifyingResults();
            } else if (command == 8) {
                enterRaceResults();
            } else if (command == 9) {
                saveCareer();
            } else if (command == 11) {
                int blobId;
                // -1 means this mode uses image 2 for the header. Other values are blob ids 46 or
                // 47, which clearLevel drops.
                if ((blobId = gridOffsets[getPlayerTeam()]) == -1) {
                    headerSprite = ensureImage(2);
                } else {
                    int blob = ensureBlobBlock(blobId);
                    headerSprite = loadImageSlot(2, cachedBlobs[blob]);
                }

                ensureImage(getStripImage(cursorPos));
            } else if (command == 10) {
                int[] entries = getBackdropLayers(cursorPos);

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
        queueCommand(65536);
        queueCommand(65543);
        queueCommand(65537);
        queueCommand(327707);
        queueCommand(327710);
        queueCommand(327711);
        queueCommand(327712);
        queueCommand(327713);
        queueCommand(327714);
        queueCommand(262211);
        queueCommand(262212);
    }

    /**
     * Releases what startMatch queued: the level sound, sprites, array slots 0 to 10 (ids 35 to
     * 45), images 20 to 23, the header, and blobs 46 and 47.
     */
    private static final void clearLevel() {
        playMusic(-1);
        releaseSound(levelMusic[levelIndex]);
        pixels = null;
        int index = 16;

        int extra;
        while (--index >= 0) {
            freeSprite(index + 50 - 50);
        }

        index = 0;
        if (modelPartCounts[index] != null) {
            extra = cachedExtras[index].length;

            while (--extra >= 0) {
                freeSprite(56 + cachedExtras[index][extra] - 50);
            }
        }

        bufferSizes[index + 2] = 0;
        modelPartCounts[index] = null;
        modelParts[index] = null;

        for (index = 11; --index >= 0; palettes[index + 35 - 35] = null) {
        }

        index = 2;
        extra = fontInfo[index + 0];
        fontInfo[index + 0] = 0;
        if (extra == -2) {
            releaseSheet(fontInfo[index + 12]);
        }

        releaseSheet(29 - 24);
        releaseImage(23);
        releaseImage(20);
        releaseImage(21);
        releaseImage(22);
        if (headerSprite != -1) {
            imageInfo[0 + headerSprite * 3] = 0;
            images[headerSprite] = null;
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

    private static int findBlockIndex(int position, int start) {
        position = positiveMod(position, trackLength);

        int index;
        // The search resumes at start only when the position lies past that edge; otherwise it
        // scans from the first block.
        for (index = position > layerEdges[start] ? start : -1; index < blockCount - 1 && layerEdges[index + 1] < position; ++index) {
        }

        // A position at or before the first edge wraps to the last block.
        return index == -1 ? blockCount - 1 : index;
    }

    private static void readPalette(final int index, final DataInputStream stream) {
        try {
            palettes[index] = readIntArray(stream);
        } catch (Exception ignored) {
        }

    }

    private static final int findFreePalette() {
        int slot;
        // Slots 0 to 10 are reserved for level arrays, so the search starts at 11.
        for (slot = 11; slot < palettes.length && palettes[slot] != null; ++slot) {
        }

        if (slot < palettes.length) {
            return slot;
        } else {
            // When the table is full it doubles, and the first new slot, the old length, is
            // returned: 11 grows to 22 and 11 comes back. max(..., 1) lets an empty table grow.
            // The slot counts as used only once the caller stores into it.
            int newLength = max(palettes.length << 1, 1);
            int[][] grown = new int[newLength][];
            System.arraycopy(palettes, 0, grown, 0, Math.min(palettes.length, newLength));
            palettes = grown;
            return grown.length / 2;
        }
    }

    private static int ensurePalette(int id) {
        // Ids 35 to 45 map to slots 0 to 10. Ids below 35 fall outside the table.
        int index = id - 35;
        if (palettes[index] == null) {
            try {
                DataInputStream stream = new DataInputStream(openResource(id));
                readPalette(index, stream);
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

                try {
                    // A first byte n means n + 1 triples plus 4 bytes, not counting n itself; n =
                    // 255 reads 772 bytes.
                    int size = (stream.readUnsignedByte() & 255) + 1;
                    size = size * 3 + 4;
                    cachedBlobs[index] = new byte[size];
                    stream.readFully(cachedBlobs[index]);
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

    private static void startMatch(final int mode, final int level, final Actor[] carList, final Actor[] driverList, final int[] order) {
        GameState.gameMode = mode;
        levelIndex = level;
        players = carList;
        raceDrivers = driverList;
        showRain = raining;
        // Mode 3 uses three rows and starts with player 1 unless isHost is set. Modes 1 and 2 use
        // two rows and one row.
        switch (GameState.gameMode) {
            case 1:
                raceLaps = 2;
                playerIndex = 0;
                break;
            case 2:
                raceLaps = 1;
                playerIndex = 0;
                break;
            case 3:
                raceLaps = 3;
                playerIndex = isHost ? 0 : 1;
                break;
            default:
                raceLaps = 3;
                playerIndex = 0;
        }

        setRacePhase(0);

        // order maps a position to a player index and must be at least as long as carList.
        // Player 0, and every player in modes 0 and 3, gets setGhost(false, false).
        for (int position = 0; position < carList.length; ++position) {
            int player = order[position];
            carList[player].placeOnGrid(GameState.gameMode, position);
            if (player != 0 && GameState.gameMode != 0 && GameState.gameMode != 3) {
                carList[player].setGhost(true, true);
            } else {
                carList[player].setGhost(false, false);
            }

            carList[player].reset();
        }

        playMusic(-1);
        releaseSound(70);
        releaseImage(0);
        releaseImage(7);
        releaseImage(1);
        releaseSheet(30 - 24);
        releaseSheet(31 - 24);
        releaseSheet(32 - 24);
        releaseSheet(33 - 24);
        releaseSheet(34 - 24);
        // Menu assets are released and collected before the level's assets are queued.
        System.gc();
        resetState();
        // These are pushed in this order: the level's sound, command 5 to read the level, command
        // 10, sprites 65 down to 50, tile index 66, arrays 45 down to 35, label 69, entry 29,
        // images 23, 20, 21 and 22, then commands 11 and 3.
        queueCommand(0x20000 | levelMusic[levelIndex]);
        queueCommand(5);
        queueCommand(10);

        int index;
        // Sprites below 56 load only if the level has a block of the matching type, as
        // dispatchCommand checks.
        for (index = 16; --index >= 0; queueCommand(0x90000 | index + 50)) {
        }

        queueCommand(655426);

        for (index = 11; --index >= 0; queueCommand(0xb0000 | index + 35)) {
        }

        queueCommand(262213);
        queueCommand(327709);
        queueCommand(65559);
        queueCommand(65556);
        queueCommand(65557);
        queueCommand(65558);
        queueCommand(11);
        queueCommand(3);
        showLoadingScreen(1, 2);
    }

    private static void resetRace() {
        pendingDialog = false;
        raceTime = 0;
        pendingKeys = 0;
        tiltInput = 0;
        assignRanks();
        setRacePhase(1);
        countdownStep = 0;
    }

    private static void setRacePhase(final int phase) {
        racePhase = phase;
        stateTime = 0;
    }

    public static final Actor currentPlayer() {
        return players[playerIndex];
    }

    private static Actor opponentPlayer() {
        // Assumes exactly two players, at indexes 0 and 1.
        return players[1 - playerIndex];
    }

    private static void answerRaceMessage(int choice) {
        if (pendingDialog) {
            pendingDialog = false;
            closeMessage();
            if (isRaceOver()) {
                endRace();
            } else if (racePhase == 1) {
                tiltSteering = choice == 0;
                tiltAsked = true;
                if (gameMode == 3) {
                    linkStep = 7;
                    requestNext = true;
                }
            }
        } else {
            closeMessage();
            if (pendingNotice) {
                pendingNotice = false;
                startFade(25, 23, 1);
            }
        }

    }

    /**
     * Modes above 2 use a fixed 83. The others follow the canvas delay, capped at 200.
     */
    public static final int getStepTime() {
        return gameMode > 2 ? 83 : min(GameCanvas.getFrameDelay(), 200);
    }

	private static void endRace() {
		setRacePhase(0);
		int latestFinish = 0;

		int index = players.length;

		while (--index >= 0) {
			Actor actor;
			// Actors still running get an estimated finish: the distance left to the end of the
			// last round, at their current speed, added to the elapsed time.
			if ((actor = players[index]).finishTime == 0) {
				final int distanceLeft = trackLength * raceLaps - actor.z;
				// Scaling by 1000 is done on a long before dropping the 16 fraction bits, so
				// sub-unit precision survives. For example, a quotient of 163840 gives 1000 *
				// 163840 >> 16 = 2500.
				final long timeLeft = 1000L * divideFixed(distanceLeft, actor.speed) >> 16;
				actor.finishTime = raceTime + (int) timeLeft;
			}
			if (!actor.isRetired() && actor.finishTime > latestFinish) {
				latestFinish = actor.finishTime;
			}
		}

		index = players.length;

		// Adding the latest running finish time to every done actor sorts them behind all actors
		// still running.
		while (--index >= 0) {
			Actor actor;

			if ((actor = players[index]).isRetired()) {
				actor.finishTime += latestFinish;
			}
		}

		if (sessionType == 0) {
			if (players[playerIndex].isRetired()) {
				playMenuFocus = 0;
			} else {
				playMenuFocus = 1;

				if (unlockedLevels[18] == 0) {
					unlockedLevels[18] = 1;
					saveCareer();
				}
			}

			startFade(25, 215, 1);
		} else {
			if (currentMode == 9) {
				final int[] ranking;
				ranking = order;
				final int[] finishTimes = new int[players.length];
				int e = players.length;

				while (--e >= 0) {
					finishTimes[e] = players[e].finishTime;
					ranking[e] = e;
				}
				sortIndices(ranking, finishTimes);

				startFade(25, 216, 1);
				return;
			}
			final int[] ranking;
			ranking = new int[players.length];
			final int[] finishTimes = new int[players.length];
			int e = players.length;

			while (--e >= 0) {
				finishTimes[e] = players[e].finishTime;
				ranking[e] = e;
			}
			// Afterwards ranking[e] is used as the player in place e.
			sortIndices(ranking, finishTimes);
			order = ranking;
			e = players.length;

			while (--e >= 0) {
				// Points go to the next of the actor in place e, not to that actor itself. Places
				// past the eighth score nothing.
				final Actor driver = players[ranking[e]].driver;

				if (e < GameState.scoreWeights.length) {
					driver.points += GameState.scoreWeights[e];
				}

				if (driver.car == players[playerIndex] && unlockedLevels[GameState.currentLevel] == 0 && !driver.car.isRetired()) {
					unlockedLevels[GameState.currentLevel] = 1;
				}
			}

			if ((sessionType == 2 || sessionType == 1) && !players[playerIndex].isRetired() && getImprovement(currentLevel, players[playerIndex].finishTime) >= 0) {
				bestTimes[currentLevel] = players[playerIndex].finishTime;
			}

			if (sessionType == 2) {
				careerRaces++;
			}

			startFade(25, 217, 1);
		}

		return;
	}

	private static final void showRaceMessage(final String text, final boolean modal) {
		pendingDialog = true;

		showMessage(text, modal);
	}

	private static boolean isRaceOver() {
		final Actor player;
		player = players[playerIndex];

		if (gameMode == 3) {
			final Actor opponent;
			opponent = opponentPlayer();

			if ((player.getLap() > raceLaps && opponent.getLap() > raceLaps) || player.isRetired() || opponent.isRetired()) {
				return true;
			}
			return false;
		} else if (player.getLap() > raceLaps || player.isRetired()) {
			return true;
		}
		return false;
	}

	private static final void assignRanks() {
		int e = players.length;

		while (--e >= 0) {
			players[e].rank = 1;
		}

		e = players.length;

		// Each pair is compared once, and the farther position keeps the better rank. On a tie the
		// higher index drops a place, so ranks always form 1..n with no repeats. For example,
		// positions {5, 9, 7} give ranks {3, 1, 2}.
		while (--e >= 0) {
			int k = e;

			while (--k >= 0) {
				if (players[e].z > players[k].z) {
					players[k].rank = players[k].rank + 1;
				} else {
					players[e].rank = players[e].rank + 1;
				}
			}
		}

	}

	private static void drawMappedQuad(int x0, int y0, int x1, int y1, int u0, int v0, int u1, int v1, final int[] src, final int srcWidth, final int srcHeight) {
		final int[] dst = GameState.pixels;
		// u0 and u1 carry 4 more fraction bits than the 12 used below, so they are shifted down
		// first.
		final int uStart = u0 >> 4;
		final int uEnd = u1 >> 4;

		// Clamp to screen bounds
		final int x0c = clamp(x0, 0, baseX);
		final int x1c = clamp(x1, 0, baseX);
		// Returning on an empty span also guarantees x1 != x0 and y1 != y0 before the divisions
		// below.
		if (x1c == x0c)
			return;
		final int y0c = clamp(y0, 0, baseY);
		final int y1c = clamp(y1, 0, baseY);
		if (y1c == y0c)
			return;

		// Recompute UV at clamped coordinates
		int u0c = uEnd - (x1 - x0c) * (uEnd - uStart) / (x1 - x0);
		// v runs from 0 at the top edge to 4096 at the bottom edge. Rows clipped off the top start
		// v part way in. For example, clipping 10 of 40 rows gives 4096 - 30*4096/40 = 1024.
		int v0c = 4096 - (y1 - y0c << 12) / (y1 - y0);
		int u1c = uStart + (x1c - x0) * (uEnd - uStart) / (x1 - x0);
		int v1c = 0 + (y1c - y0 << 12) / (y1 - y0);

		// Scale UVs to source pixel coords
		final int texW = srcWidth - 1;
		final int texH = srcHeight - 1;
		u0c *= texW;
		u1c *= texW;
		v0c *= texH;
		v1c *= texH;

		final int dudx = (u1c - u0c) / (x1c - x0c);
		final int dvdy = (v1c - v0c) / (y1c - y0c);

		// Adding half a texel (2048) rounds to the nearest texel centre.
		int u = u0c + 2048;
		int destPos = x0c * colStep + y0c * rowStep;
		final int h = y1c - y0c;
		int vBase = (v0c & ~4095) + 2048;

		// Draws column by column; zero texels are transparent
		for (int x = x0c; x < x1c; x++) {
			// The source is stored column by column: the integer part of u selects a column of
			// srcHeight texels, and v adds the row. Both carry 12 fraction bits.
			int v = vBase + (u & ~4095) * srcHeight;
			int dstIndex = destPos;

			int i = h;
			while (--i >= 0) {
				int texPixel;
				if ((texPixel = src[v >> 12]) != 0) {
					dst[dstIndex] = texPixel;
				}
				v += dvdy;
				dstIndex += rowStep;
			}
			destPos += colStep;
			u += dudx;
		}
		return;
	}

	public static final void initRenderer() {
		rowStep = GameState.rowStride = GameState.screenWidth;
		GameState.colStep = 1;
		GameState.pixels = new int[GameState.screenWidth * GameState.screenHeight];

		cameraPos[2] = 98304;
		updateViewCenter(currentPlayer());
		int i = 8;

		while (--i >= 0) {
			final int blend = (i << 16) / 7;
			// blend runs from 0 to 65536 (i / 7 in 16.16). The added constant sets the alpha byte
			// to fully opaque.
			GameState.dropColor[i] = -16777216 + blendColor(4617590, 11587557, blend);
			GameState.dropSpeed[i] = (8 - i) * 90;
		}

		i = 320;

		while (--i >= 0) {
			GameState.dropX[i] = randomRange(sceneRandom, 0, GameCanvas.screenWidth);
			GameState.dropY[i] = randomRange(sceneRandom, 0, GameState.baseY);
		}

		lastBlock = 0;
	}

	private static int interpolate(int x0, int x1, int y0, int y1, int x) {
		// The long product avoids overflow. x1 == x0 throws ArithmeticException.
		return (int) (y0 + (long) (x - x0) * (y1 - y0) / (x1 - x0));
	}

	private static int computeShade(int color, int k) {
		final int shadeT = divideFixed(k - 32768, 950272);
		return blendColor(color, shade, shadeT);
	}

	private static void fillRow(int x0, int x1, int y, int color) {
		final int startX = clamp(x0, 0, GameCanvas.screenWidth);
		final int endX = clamp(x1, 0, GameCanvas.screenWidth);

		int[] dst = GameState.pixels;
		// The index starts one before the span because it is incremented before each write. y is
		// not clamped.
		for (int i = y * rowStep + startX - 1, count = endX - startX; --count >= 0;) {
			dst[++i] = color;
		}
		return;
	}

	private static void fillColumn(int x, int y0, int y1, int color) {
		final int[] dst = GameState.pixels;
		// A column entirely above or below the screen is skipped. Otherwise both ends are clamped
		// and the end row is inclusive.
		if (y1 < 0 || y0 >= screenHeight) return;
		final int startY = clamp(y0, 0, screenHeight - 1);
		final int endY = clamp(y1, 0, screenHeight - 1);
		for (int i = x * colStep + startY * rowStep, count = endY - startY + 1; --count >= 0;) {
			dst[i] = color;
			i += rowStep;
		}
		return;
	}

	private static byte[] readAllBytes(final InputStream in) throws IOException {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final byte[] buf = new byte[256];
		int n;
		// Reading stops on end of stream or a zero-length read. The caller closes the stream.
		while ((n = in.read(buf, 0, 256)) > 0) {
			baos.write(buf, 0, n);
		}
		return baos.toByteArray();
	}

	private static InputStream openResource(final int resourceId) {
		final String path;
		if ((path = resourcePaths[resourceId]).indexOf(':') != -1)
			return new ByteArrayInputStream(loadResourceBytes(resourceId));
		return resourcePaths.getClass().getResourceAsStream(path);
	}

	private static byte[] loadResourceBytes(final int resourceId) {
		return loadBytesFromPath(resourcePaths[resourceId]);
	}

	private static byte[] loadBytesFromPath(final String path) {
		try {
			// "file:index" names an entry inside a packed resource file
			if (path.indexOf(':') != -1) {
				final String file = path.substring(0, path.indexOf(':'));
				final int idx = Integer.parseInt(path.substring(path.indexOf(':') + 1));
				final DataInputStream dis;
				(dis = new DataInputStream(resourcePaths.getClass().getResourceAsStream(file))).skip(idx << 2);
				final int offset = dis.readUnsignedShort();
				final int len = dis.readUnsignedShort();
				// Each index entry is 4 bytes: an unsigned short offset from the start of the file
				// and an unsigned short length. After reading entry idx, the remaining skip
				// reaches that offset. For example, idx 2 skips 8, reads 4, then skips offset -
				// 12.
				dis.skip(offset - (idx << 2) - 4);
				final byte[] bytes = new byte[len];
				dis.readFully(bytes);

				dis.close();
				return bytes;
			} else {
				final InputStream in;
				final byte[] data = readAllBytes(in = path.indexOf(':') != -1 ? new ByteArrayInputStream(loadBytesFromPath(path)) : resourcePaths.getClass().getResourceAsStream(path));
				in.close();
				return data;
			}
		} catch (final Exception e) {
			return null;
		}
	}

	private static void toggleSound() {
		GameState.musicOn = !GameState.musicOn;
		stopAllPlayers();
		effectsAllowed = false;
		musicAllowed = GameState.musicOn;
		refreshMusic();
	}

	private static void loadStrings(final int language) {
		GameState.languageIndex = language;
		final DataInputStream dis;

		try {
			// The first byte holds the string count, so at most 255 strings. If reading fails part
			// way, later entries stay null.
			strings = new String[(dis = new DataInputStream(openResource(language + 99))).readUnsignedByte()];
			for (int i = 0; i < strings.length; ++i) {
				strings[i] = dis.readUTF();
			}
			dis.close();
			System.gc();
		} catch (final Exception ex) {}

		return;
	}

	public static final boolean isTiltSteering() {
		if (hasSensor() && tiltSteering) {
			return true;
		}

		return false;
	}

	private static boolean shouldAskTilt() {
		if (hasSensor() && !tiltAsked) {
			return true;
		}

		return false;
	}

	private static void saveSettings() {
		RecordStore store = null;

		try {
			final ByteArrayOutputStream baos;
			final DataOutputStream dos;
			(dos = new DataOutputStream(baos = new ByteArrayOutputStream())).writeInt(GameState.languageIndex);
			dos.writeBoolean(GameState.vibrateOn);
			dos.writeUTF(GameState.playerName);
			dos.writeBoolean(GameState.qualifyingOn);
			dos.close();

			final byte[] data = baos.toByteArray();
			store = RecordStore.openRecordStore("SettingsStore", true);

			if (store.getNumRecords() >= 1) {
				store.setRecord(1, data, 0, data.length);
			} else {
				store.addRecord(data, 0, data.length);
			}

			store.closeRecordStore();
		} catch (final Exception ex2) {
			// This also runs when opening failed and store is still null; the inner catch absorbs
			// that.
			try {
				store.closeRecordStore();
			} catch (final Exception ex) {}
		}
	}

	/**
	 * Header bytes: width, height, extra count, sprite count. Then come the extras, then for each
	 * sprite a count byte followed by four bytes per count. Indexes only work for tileIdx 0, since
	 * the caches hold one entry.
	 */
	private static final void readCarModel(final int tileIdx, final DataInputStream dis) throws IOException {
		final int width = GameState.bufferSizes[tileIdx + 0] = dis.readUnsignedByte();
		final int height = GameState.bufferSizes[tileIdx + 1] = dis.readUnsignedByte();
		final int extraCount = dis.readUnsignedByte();
		final int spriteCount = GameState.bufferSizes[tileIdx + 2] = dis.readUnsignedByte();
		dis.readFully(GameState.cachedExtras[tileIdx] = new byte[extraCount]);
		GameState.modelPartCounts[tileIdx] = new byte[spriteCount];

		GameState.modelParts[tileIdx] = new byte[spriteCount][];
		for (int i = 0; i < spriteCount; ++i) {
			final byte count = GameState.modelPartCounts[tileIdx][i] = dis.readByte();
			dis.readFully(GameState.modelParts[tileIdx][i] = new byte[count << 2]);
		}

		GameState.modelPixels = new int[width * height];
	}

	private static int loadCarModel(final int resourceId) {
		final int tileIdx = resourceId - 66;
		// A tile counts as loaded once its sprite count is nonzero.
		if (GameState.bufferSizes[tileIdx + 2] == 0) {
			try {
				final DataInputStream dis = new DataInputStream(openResource(resourceId));
				readCarModel(tileIdx, dis);
				dis.close();
			} catch (final Exception ex) {}
			for (int i = GameState.cachedExtras[tileIdx].length; --i >= 0;)
				ensureSprite(56 + GameState.cachedExtras[tileIdx][i]);
		}
		return tileIdx;
	}

	private static String getTeamName(final int team) {
		// team ranges from 0 to 10, for strings 116 to 126.
		return new String[] { GameState.strings[116], GameState.strings[117], GameState.strings[118], GameState.strings[119], GameState.strings[120], GameState.strings[121], GameState.strings[122], GameState.strings[123], GameState.strings[124], GameState.strings[125], GameState.strings[126] }[team];
	}

	private static void layoutText(final String rawText, final int width, final int heightLimit, final int align) {
		GameState.textWidth = width;
		GameState.fontId = loadFont(67);
		final String wrapped = TextRenderer.wrapText(rawText, GameState.fontId, width);
		int lineCount = 1;
		for (int j = wrapped.length(); --j >= 0;) {
			if (wrapped.charAt(j) == '\n') {
				++lineCount;
			}
		}

		// One slot per newline plus one. If the text ends with a newline, the last slot stays
		// null; null lines are skipped in height and in drawing.
		final String[] lineArray = new String[lineCount];
		int pos = 0;
		lineCount = 0;
		while (pos < wrapped.length()) {
			final int newLine;
			if ((newLine = wrapped.indexOf(10, pos)) == -1) {
				lineArray[lineCount] = wrapped.substring(pos);
				break;
			}
			lineArray[lineCount] = wrapped.substring(pos, newLine);
			pos = newLine + 1;
			++lineCount;
		}
		GameState.lines = lineArray;
		GameState.lineFonts = TextRenderer.parseColorTags(GameState.lines);
		int textH = 0;

		for (int k = 0; k < GameState.lines.length; ++k) {
			if (GameState.lines[k] != null) {
				textH += getLineSpacing(GameState.fontId);
			}
		}

		// The spacing below the last line is taken off, and the visible height is capped at heightLimit.
		GameState.textTotal = textH -= fontInfo[GameState.fontId + 6];
		GameState.textViewHeight = min(heightLimit, textTotal);
		GameState.lastScroll = 0;
		GameState.textAlign = align;
	}

	private static void drawText(final Graphics gfx, final int x, final int y, final boolean hasClip) {
		if (hasClip) {
			gfx.setClip(x, y, GameState.textWidth, GameState.textViewHeight);
		}

		final int lineH = getLineSpacing(GameState.fontId);
		final int firstLine = GameState.lastScroll >> 16;
		// Two extra lines cover the partly visible lines at the top and bottom.
		final int endLine = min(GameState.lines.length, firstLine + 2 + GameState.textViewHeight / lineH);
		int yPos = y - (GameState.lastScroll - (firstLine << 16)) * lineH / 65536;
		TextRenderer.parseColorTags(GameState.lines);
		for (int m = firstLine; m < endLine; ++m) {
			final String line;
			if ((line = GameState.lines[m]) != null) {
				if (GameState.textAlign == Graphics.LEFT) {
					// Centred lines are drawn with x moved to the middle of the
					// box.
					TextRenderer.drawColored(GameState.fontId, gfx, line, x, yPos, Graphics.TOP | Graphics.LEFT, GameState.lineFonts[m]);
				} else {
					TextRenderer.drawColored(GameState.fontId, gfx, line, x + GameState.textWidth / 2, yPos, Graphics.TOP | Graphics.HCENTER, GameState.lineFonts[m]);
				}
				yPos += lineH;
			}
		}

		if (hasClip) {
			// The clip is reset to the whole screen, not to any clip the caller had set.
			gfx.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		}
	}

	private static int textScrollRange() {
		// Both ranges are in the same 16.16 line units as lastScroll.
		return (GameState.textTotal << 16) / getLineSpacing(GameState.fontId);
	}

	private static int textViewRange() {
		return (GameState.textViewHeight << 16) / getLineSpacing(GameState.fontId);
	}

	private static void readSprite(final int slotIndex, final DataInputStream dis, final int loadFlags) throws IOException {
		dis.readInt();
		GameState.slotW[slotIndex] = dis.readUnsignedShort();
		GameState.slotH[slotIndex] = dis.readUnsignedShort();
		GameState.slotPixels[slotIndex] = new byte[GameState.slotW[slotIndex] * GameState.slotH[slotIndex]];
		final int slot;
		readPalette(slot = findFreePalette(), new DataInputStream(dis));
		// The palette slot is stored plus one, so 0 means the slot has no palette.
		GameState.slotPalette[slotIndex] = slot + 1;

		// Flag 0x10000 means the pixels are row-major on disk and are transposed while reading.
		// Without it, they are read as stored.
		if ((loadFlags & 0x10000) != 0x0) {
			for (int i = 0; i < GameState.slotH[slotIndex]; ++i) {
				for (int j = 0; j < GameState.slotW[slotIndex]; ++j) {
					GameState.slotPixels[slotIndex][j * GameState.slotH[slotIndex] + i] = dis.readByte();
				}
			}
		} else {
			dis.readFully(GameState.slotPixels[slotIndex]);
		}
	}

	private static int addSlot(final int width, int height, final byte[] data, final int palette) {
		int free;
		// The search starts at 12, so slots 0 to 11 are left to the fixed indices used by
		// ensureSlot.
		for (free = 12; free < GameState.slotUsed.length && GameState.slotUsed[free] != 0; ++free) {}
		int slotIdx = 0;
		if (free < GameState.slotUsed.length) {
			slotIdx = free;
		} else {
			// When full, every parallel slot array doubles, and the first new slot (the old
			// length) is used.
			GameState.slotUsed = resizeIntArray(GameState.slotUsed, GameState.slotUsed.length << 1);
			GameState.slotW = resizeIntArray(GameState.slotW, GameState.slotW.length << 1);
			GameState.slotH = resizeIntArray(GameState.slotH, GameState.slotH.length << 1);
			final int length = GameState.slotPixels.length << 1;
			final byte[][] oldPixels = GameState.slotPixels;
			final byte[][] newPixels = new byte[length][];
			System.arraycopy(oldPixels, 0, newPixels, 0, Math.min(oldPixels.length, length));
			GameState.slotPixels = newPixels;
			GameState.slotPalette = resizeIntArray(GameState.slotPalette, GameState.slotPalette.length << 1);
			slotIdx = GameState.slotUsed.length / 2;
		}
		GameState.slotUsed[slotIdx] = 1;
		GameState.slotW[slotIdx] = width;
		GameState.slotH[slotIdx] = height;
		GameState.slotPalette[slotIdx] = palette + 1;
		GameState.slotPixels[slotIdx] = new byte[data.length];
		// The input is row-major; it is stored transposed, column by column.
		for (int i = 0; i < GameState.slotH[slotIdx]; ++i) {
			for (int j = 0; j < GameState.slotW[slotIdx]; ++j) {
				GameState.slotPixels[slotIdx][j * GameState.slotH[slotIdx] + i] = data[i * GameState.slotW[slotIdx] + j];
			}
		}
		return slotIdx;
	}

	private static void freeSlot(final int slot) {
		GameState.slotPixels[slot] = null;
		if ((GameState.slotUsed[slot] & 0x1) != 0x0 && GameState.slotPalette[slot] != 0) {
			palettes[GameState.slotPalette[slot] - 1] = null;
			GameState.slotPalette[slot] = 0;
		}
		GameState.slotUsed[slot] = 0;
	}

	private static int ensureSlot(final int slot, final int n2) {
		if (GameState.slotUsed[slot] == 0) {
			int loadFlags = 1;
			try {
				final DataInputStream dis = new DataInputStream(openResource(slot + 8));
				if ((loadFlags & 0x1) != 0x0) {
					readSprite(slot, dis, loadFlags);
				}
				GameState.slotUsed[slot] = loadFlags;
				dis.close();
			} catch (final Exception ex) {}
		}
		return slot;
	}

	private static void freeSprite(final int spriteIdx) {
		if (GameState.spriteFrames[spriteIdx] != null) {
			GameState.spriteFlags[spriteIdx + 0] = 0;
			GameState.spriteOffsets[spriteIdx] = null;
			palettes[GameState.spritePalette[spriteIdx]] = null;
			// -1 marks the sprite as having no palette.
			GameState.spritePalette[spriteIdx] = -1;
			for (int i = 0; i < GameState.spriteFrames[spriteIdx].length; ++i) {
				freeSlot(GameState.spriteFrames[spriteIdx][i]);
			}
			GameState.spriteFrames[spriteIdx] = null;
		}
	}

	private static int ensureSprite(final int resourceId) {
		final int spriteIdx = resourceId - 50;
		if (GameState.spriteFlags[spriteIdx + 0] == 0) {
			try {
				final InputStream in = openResource(resourceId);
				// The first int marks the sprite as loaded. The other header values are stored 16
				// and 32 entries further on in spriteFlags.
				GameState.spriteFlags[spriteIdx + 0] = readInt32(in);
				final DataInputStream dis = new DataInputStream(in);
				final int numFrames = dis.readUnsignedShort();
				GameState.spriteFlags[spriteIdx + 16] = dis.readUnsignedShort();
				GameState.spriteFlags[spriteIdx + 32] = dis.readUnsignedShort();
				// Four shorts per frame; the first two are the frame's width and height, used to
				// size its pixel data below.
				GameState.spriteOffsets[spriteIdx] = new short[numFrames << 2];
				final int[] array = new int[numFrames];

				final int[] palette = readIntArray(dis);
				GameState.spritePalette[spriteIdx] = findFreePalette();
				palettes[GameState.spritePalette[spriteIdx]] = palette;
				for (int i = 0; i < GameState.spriteOffsets[spriteIdx].length; ++i) {
					GameState.spriteOffsets[spriteIdx][i] = dis.readShort();
				}
				for (int j = 0; j < numFrames; ++j) {
					array[j] = dis.readInt();
				}
				dis.readInt();
				GameState.spriteFrames[spriteIdx] = new int[numFrames];
				for (int m = 0; m < numFrames; ++m) {
					final short frameW = GameState.spriteOffsets[spriteIdx][m << 2];
					final short frameH = GameState.spriteOffsets[spriteIdx][(m << 2) + 1];
					final byte[] framePixels = new byte[frameW * frameH];
					dis.readFully(framePixels);
					GameState.spriteFrames[spriteIdx][m] = addSlot(frameW, frameH, framePixels, GameState.spritePalette[spriteIdx]);
				}
				in.close();
			} catch (final Exception ex) {}
		}
		return spriteIdx;
	}

	private static void rollWeather(final int level) {
		// The special outcome is taken with probability rainChance[level] percent. It sets raining and
		// chooses weather 1 or 2 by probB[level].
		if (raining = randomRange(raceRandom, 0, 100) < rainChance[level]) {
			if (randomRange(raceRandom, 0, 100) < probB[level]) {
				weather = 1;
			} else {
				weather = 2;
			}
			return;
		}
		int roll = randomRange(raceRandom, 0, 100);

		int k = 0;
		// With no special event, a weighted pick is made among 0, 1 and 2. For row {60, 20}, rolls
		// below 60 give 0, rolls from 60 to 79 give 1, and the rest give 2. Row {0, 100} always
		// gives 1 for rolls under 100.
		while (k != 2 && roll >= weatherWeights[level][k]) {
			roll -= weatherWeights[level][k];
			++k;
		}
		weather = k;
	}

	private static String getTrackName(final int level) {
		// level ranges from 0 to 17, for strings 145 to 162.
		return new String[] { GameState.strings[145], GameState.strings[146], GameState.strings[147], GameState.strings[148], GameState.strings[149], GameState.strings[150], GameState.strings[151], GameState.strings[152], GameState.strings[153], GameState.strings[154], GameState.strings[155], GameState.strings[156], GameState.strings[157], GameState.strings[158], GameState.strings[159], GameState.strings[160], GameState.strings[161], GameState.strings[162] }[level];
	}


    private static void loadLevel(DataInputStream stream) throws IOException {
        cursorPos = levelIndex;
        int r, g, b;
        int length, len;

        // colour tables
        r = stream.readInt();
        stripeLengths = new int[patternCount = r];
        patternColors = new int[patternCount][];
        for (g = 0; g < patternCount; g++) {
            len = stream.readInt();
            (stripeLengths [g]) = len;
            patternColors[g] = new int[(len = stream.readInt())];
            for (int t = 0; t < len; t++) {
                r = stream.readInt();
                // Colours are stored as RGB; the OR forces the top byte to 0xFF.
                patternColors[g][t] = r | 0xFF000000;
            }
        }

        // sections
        r = stream.readInt();
        sectionShapes = new int[sectionCount = r];
        sectionPatterns = new int[sectionCount];
        // Two ints per section, at 2b and 2b+1.
        sectionEdges = new int[2 * sectionCount];
        sectionHeights = new int[sectionCount];
        sectionValues = new int[sectionCount];
        sectionKinds = new int[sectionCount];
        for (b = 0; b < sectionCount; b++) {
            (sectionShapes [b]) = stream.readUnsignedByte();
            (sectionPatterns [b]) = stream.readUnsignedByte();
            // The record length depends on sectionShapes. Sections with sectionShapes 0 carry an
            // extra int, sectionValues; the others do not. Reading out of this order misaligns
            // every later field.
            if ((sectionShapes[b]) == 0) {
                (sectionEdges[(b << 1)]) = stream.readInt();
                (sectionEdges[(b << 1) + 1]) = stream.readInt();
                (sectionValues[b]) = stream.readInt();
            } else {
                (sectionEdges[b << 1]) = stream.readInt();
                (sectionEdges[(b << 1) + 1]) = stream.readInt();
            }
            sectionHeights[b] = stream.readInt();
            sectionKinds[b] = stream.readUnsignedByte();
        }

        // track points
        b = stream.readInt();
        segmentStarts = new int[pointCount = b];
        segmentCurves = new int[pointCount];
        segmentLanes = new int[pointCount][];
        segmentHeadings = new int[pointCount];
        // Reallocated on each load, so the bounds from an earlier level do not carry over.
        cameraBounds = new int[2];
        for (r = 0; r < pointCount; r++) {
            segmentStarts[r] = stream.readInt();
            segmentCurves[r] = stream.readInt();
            segmentLanes[r] = new int[(length = stream.readUnsignedByte())];
            for (g = 0; g < segmentLanes[r].length; g++) {
                length = stream.readUnsignedByte();
                (segmentLanes[r][g]) = length;
                // A lane value is a section index into sectionKinds and sectionEdges, so the sections
                // must already be read. When a lane's section has kind bit 0 set, the camera is
                // limited to that section's pair, inset by 131072 on each side. The last matching
                // lane wins, and the bounds stay 0 when none matches.
                if ((sectionKinds[segmentLanes[r][g]] & 1) != 0) {
                    cameraBounds[0] = (sectionEdges[length << 1]) + 131072;
                    cameraBounds[1] = (sectionEdges[((length << 1) + 1)]) - 131072;
                }
            }

            if (r == 0) {
                segmentHeadings[0] = 0;
            } else {
                // segmentHeadings is cumulative from 0 at the first point. Each step subtracts the
                // product of 6553, the distance between the starts, and the sum of both offsets.
                segmentHeadings[r] = segmentHeadings[r - 1]
                        - multiplyFixed(multiplyFixed(6553, segmentStarts[r] - segmentStarts[r - 1]),
                                segmentCurves[r] + segmentCurves[r - 1]);
            }
        }
        // Wrapping in findSegment, getCurveAt and findSpriteHit uses this as the period, so the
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
            layerFrames = new byte[r];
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
                    byte frame = stream.readByte();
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
                        (layerFrames[g]) = frame;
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
                        byte tmpByte = layerKind[b];
                        (layerKind[b]) = layerKind[(b + 1)];
                        layerKind[(b + 1)] = tmpByte;
                        tmpByte = blockTypes[b];
                        (blockTypes[b]) = blockTypes[(b + 1)];
                        blockTypes[(b + 1)] = tmpByte;
                        tmpByte = layerFrames[b];
                        (layerFrames[b]) = (layerFrames[(b + 1)]);
                        (layerFrames[(b + 1)]) = tmpByte;
                        tmp = layerShade[b];
                        (layerShade[b]) = (layerShade[(b + 1)]);
                        (layerShade[(b + 1)]) = tmp;
                    }
                    b++;
                }
                if (ordered) {
                    break;
                }
            }
        }

        r = weather;
        g = cursorPos;
        // The palette is chosen by levelIndex, copied to cursorPos above, with a stride of 2.
        int[] palette = colorTable[(g << 1)];
        if (r == 1) {
            colorFrom = palette[0];
            colorTo = palette[1];
            shade = palette[2];
        } else {
            // Scaling rewrites patternColors in place. It does not compound, because this method
            // rebuilds the table from the stream on each load.
            int percent = (r == 2) ? 80 : 120;
            for (r = patternCount; --r >= 0;) {
                for (g = patternColors[r].length; --g >= 0;) {
                    (patternColors [r][g]) = scaleColor(patternColors[r][g], percent);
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

    public static final int getCurveAt(int pos, int point) {
        int next, i;
        pos = positiveMod(pos, trackLength);
        i = findSegment(pos, point);

        next = (i + 1) % pointCount;
        return interpolate(segmentStarts[i], segmentStarts[next], segmentCurves[i], segmentCurves[next], pos);
    }

    private static int fixedScale(int x, int y) {
        return multiplyFixed(y / 12, squareFixed(x));
    }

    /**
     * Returns the first value of the lane's sectionEdges pair at pos; segmentY returns the second.
     * The value is interpolated across the segment only when both points have the same lane count and
     * different sections in that lane. point+1 must exist.
     */
    private static int segmentX(int point, int pos, int lane) {
        int pt1, pt2, currentLaneCount, nextLaneCount;
        currentLaneCount = (segmentLanes[point]).length;
        nextLaneCount = (segmentLanes[point + 1]).length;
        if (currentLaneCount != nextLaneCount || (segmentLanes[point][lane] == segmentLanes[point + 1][lane])) {
            pt2 = sectionEdges[(segmentLanes[point][lane] << 1)];
        } else {
            pt1 = sectionEdges[(segmentLanes[point][lane] << 1)];
            pt2 = sectionEdges[(segmentLanes[point + 1][lane] << 1)];
            pt2 = interpolate(segmentStarts[point], segmentStarts[point + 1], pt1, pt2, positiveMod(pos, trackLength));
        }
        return pt2;
    }

    private static int segmentY(int point, int pos, int lane) {
        int pt1, pt2, currentLaneCount, nextLaneCount;
        currentLaneCount = (segmentLanes[point]).length;
        nextLaneCount = (segmentLanes[point + 1]).length;
        if (currentLaneCount != nextLaneCount || (segmentLanes[point][lane] == segmentLanes[point + 1][lane])) {
            pt2 = sectionEdges[((segmentLanes[point][lane] << 1) + 1)];
        } else {
            pt1 = sectionEdges[((segmentLanes[point][lane] << 1) + 1)];
            pt2 = sectionEdges[((segmentLanes[point + 1][lane] << 1) + 1)];
            pt2 = interpolate(segmentStarts[point], segmentStarts[point + 1], pt1, pt2, positiveMod(pos, trackLength));
        }
        return pt2;
    }

    /**
     * Lanes are scanned from last to first, so a later lane wins where faces overlap. A section
     * value of 0 cannot be told apart from no hit.
     */
    public static final int getSurfaceDrag(int point, int x, int pos) {
        for (int i = (segmentLanes[point]).length; --i >= 0;) {
            final int lane = segmentLanes[point][i];
            if ((sectionShapes[lane]) == 0) {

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
        int section;
        int faceL, faceR;
        for (int i = (segmentLanes[point]).length; --i >= 0;) {
            section = segmentLanes[point][i];
            // Kind 0 means no marker, so those sections are skipped.
            if (sectionKinds[section] != 0 && (sectionShapes[section]) == 0) {
                faceL = segmentX(point, pos, i);
                faceR = segmentY(point, pos, i);
                if (faceL <= x && faceR >= x) {
                    return sectionKinds[section];
                }
            }
        }
        return 0;
    }

    private static final int findBlocker(int z, int left, int right, int oldX, int oldZ, int point) {
        int section;
        int wallX;
        final int[] lanes = segmentLanes[point];
        for (int i = 0; i < lanes.length; i++) {
            section = lanes[i];
            // Only sections with sectionShapes 1 and a zero second sectionEdges value block. The
            // first such lane in order decides the result, and 0 means no blocker.
            if (sectionShapes[section] == 1 && (sectionEdges[((section << 1) + 1)]) == 0) {
                wallX = segmentX(point, z, i);
                if (segmentX(point, oldZ, i) > oldX) {
                    if (right > wallX) {
                        return wallX - right;
                    }
                } else if (left < wallX) {
                    return wallX - left;
                }
            }
        }

        return 0;
    }

    /**
     * Tests the car's front and rear ends with findBlocker. The result with the larger magnitude
     * wins, and a tie goes to the front.
     */
    public static final int pickCollision(int left, int right, int frontZ, int rearZ, int oldX, int oldZ, int point) {
        int rearPush = findBlocker(rearZ, left, right, oldX, oldZ, point);
        int frontPush = findBlocker(frontZ, left, right, oldX, oldZ, point);

        return abs(rearPush) > abs(frontPush) ? rearPush : frontPush;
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
    public static final int[] findSpriteHit(int fromZ, int toZ,
            int fromX, int toX,
            int actorWidth, int point) {

        int startZ = positiveMod(fromZ, trackLength);
        int endZ = positiveMod(toZ, trackLength);

        int actorHalfWidth = actorWidth / 2;
        int minX = min(fromX - actorHalfWidth, toX - actorHalfWidth);
        int maxX = max(fromX + actorHalfWidth, toX + actorHalfWidth);
        int leftDistX, rightDistX;

        int j;
        int firstIndex = (j = findBlockIndex(startZ, point) + 1) - 1;

        while (j < blockCount && (layerEdges[j]) <= endZ) {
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

                // The smaller push direction is chosen. A push larger than half of actorWidth is
                // reported as {actorWidth, distance from endZ to the block edge} instead.
                if (-leftDistX < rightDistX) {
                    if (-leftDistX > actorHalfWidth) {
                        return new int[] { actorWidth, (layerEdges[j]) - endZ, firstIndex };
                    }
                    return new int[] { leftDistX, 0, firstIndex };
                }
                if (rightDistX > actorHalfWidth) {
                    return new int[] { actorWidth, (layerEdges[j]) - endZ, firstIndex };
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
    public static final int findPitSection(int point, int x) {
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
        if (screenRotation == 1) {
            s = replaceAll(s, "%LB", strings[163]);
            s = replaceAll(s, "%RB", strings[164]);
            s = replaceAll(s, "%L", strings[165]);
            s = replaceAll(s, "%R", strings[166]);
            s = replaceAll(s, "%B", strings[167]);
            s = replaceAll(s, "%P", strings[168]);
        } else if (screenRotation == 2) {
            s = replaceAll(s, "%LB", strings[169]);
            s = replaceAll(s, "%RB", strings[170]);
            s = replaceAll(s, "%L", strings[171]);
            s = replaceAll(s, "%R", strings[172]);
            s = replaceAll(s, "%B", strings[173]);
            s = replaceAll(s, "%P", strings[174]);
        } else {
            s = replaceAll(s, "%LB", strings[175]);
            s = replaceAll(s, "%RB", strings[176]);
            s = replaceAll(s, "%L", strings[177]);
            s = replaceAll(s, "%R", strings[178]);
            s = replaceAll(s, "%B", strings[179]);
            s = replaceAll(s, "%P", strings[180]);
        }
        return s;
    }


    private static void resetState() {
        shakeTimer = 0;
        shakeAmount = 0;

        initRenderer();
    }


    private static void resetTutorial() {
        tutorialStep = 0;
        pendingNotice = false;
    }

    private static final void saveCheckpoint() {
        Actor actor = players[playerIndex];
        checkpointX = actor.x;
        // checkpointHealth keeps the health at the checkpoint: the tutorial's damage checks
        // compare with it.
        checkpointHealth = actor.health;
        // The stored depth is the actor's z less 655360.
        checkpointZ = (actor.z) - 655360;
        checkpointStep = tutorialStep;
    }



    public static final void onPlayerOvertake() {
        // Only state 7 moves to 8, with the deadline 400 past raceTime; calls in any other
        // state do nothing.
        if (tutorialStep == 7) {
            tutorialStep = 8;
            scriptDeadline = raceTime + 400;
        }
    }


    private static void showRaceScreen(int id) {
        playMusic(levelMusic[levelIndex]);
        if (gameMode == 3) {
            if (shouldAskTilt()) {
                linkStep = 0;
            } else {
                linkStep = 7;
                requestNext = true;
            }
        }
        showScreen(allocateRaceView(), 1);
    }

    private static void showPauseMenu(int transition) {
        boolean restartAllowed;
        restartAllowed = (racePhase != 0 && gameMode != 3);
        String[] items;
        // Item and value arrays must stay the same length: five items with pauseMenuActions, four with
        // pauseMenuActionsNoRestart. strings[33] pairs with value 24.
        if (restartAllowed) {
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
        pauseMenuSlot = allocateMenu(20);
        showMenu(pauseMenuSlot, items, restartAllowed ? pauseMenuActions : pauseMenuActionsNoRestart);
        setFocusIndex(pauseMenuSlot, pauseMenuFocus);
        setChildSlot(menu, pauseMenuSlot);
        setKeyAction(menu, 1, 1);
        showScreen(menu, transition);
    }

    private static void showMainMenu(int transition) {
        playMusic(70);
        int dialogId = allocateTitled(2, null, null, -1);

        mainMenuSlot = allocateMenu(2);
        setScrollMode(true);
        String[] labels = new String[] {
            strings[38],
            strings[39],
            strings[34],
            strings[35],
            strings[40],
            strings[41]
        };
        // The arrays are sized by mainMenuActions, so labels must not be longer than it.
        int[] compacted = new int[mainMenuActions.length];
        String[] finalLabels = new String[mainMenuActions.length];
        int finalCount = 0;
        for (int i = 0; i < labels.length; i++) {
            finalLabels[finalCount] = labels[i];
            compacted[finalCount] = mainMenuActions[i];
            finalCount++;
        }
        showMenu(mainMenuSlot, finalLabels, compacted);
        setFocusIndex(mainMenuSlot, mainMenuFocus);
        setChildSlot(dialogId, mainMenuSlot);
        setKeyAction(dialogId, 1, 15);
        showScreen(dialogId, transition);
    }

    private static void showPlayMenu(int transition) {
        int dialogId = allocateTitled(3, null, null, -1);
        String[] listItems = {
            strings[42],
            strings[43],
            strings[44]
        };
        // The option order 0, 2, 1 matches playMenuActions {20, 22, 21}: each row's value minus 20 is
        // its option index. For example, row two has value 22 and option 2.
        boolean[] flags = {
            isPlayModeUnlocked(0),
            isPlayModeUnlocked(2),
            isPlayModeUnlocked(1)
        };
        playMenuSlot = allocateMenu(3);
        setScrollMode(true);
        showMenuWithEnabled(playMenuSlot,
                listItems,
                playMenuActions,
                flags);
        setFocusIndex(playMenuSlot, playMenuFocus);
        setChildSlot(dialogId, playMenuSlot);
        setKeyAction(dialogId, 1, 1);
        showScreen(dialogId, transition);
    }

    private static void showNameMenu(int transition) {
        String title = strings[45];
        int dialogId = allocateTitled(4, title, null, -1);
        if (playerName != null) {
            setChildSlot(dialogId, allocateEditor(7, playerName, 4, strings[46]));
        } else {
            setChildSlot(dialogId, allocateEditor(7, "", 4, strings[46]));
        }
        showScreen(dialogId, transition);
    }


    private static void showTeamMenu(int transition) {
        int dialogId = allocateTitled(5, strings[47], null, -1);
        teamMenuSlot = allocateMenu(5);
        String[] items = new String[11];
        int[] values = new int[11];
        int i = 11;
        while (--i >= 0) {
            items[i] = getTeamName(i);
            // Row i carries value 150 + i, so 0..10 maps to 150..160.
            values[i] = i + 150;
        }
        showMenu(teamMenuSlot, items, values);
        setChildSlot(dialogId, teamMenuSlot);
        setFocusIndex(teamMenuSlot, teamMenuFocus);
        setKeyAction(dialogId, 1, 6);
        showScreen(dialogId, transition);
    }

    private static void showTrackMenu(int transition) {
        int dialogId = allocateTitled(6, strings[48], null, -1);
        trackMenuSlot = allocateMenu(6);
        String[] items = new String[18];
        String[] labels = new String[18];
        int[] values = new int[18];
        int[] indices = new int[18];
        boolean[] flags = new boolean[18];
        int i = 18;
        while (--i >= 0) {
            items[i] = getTrackName(i);
            labels[i] = Integer.toString(i + 1);
            indices[i] = i;
            // Row i carries value 100 + i, and its label is the 1-based number.
            values[i] = i + 100;
            // A level is selectable in session type 3 or when its unlockedLevels entry is 1, so
            // unlockedLevels needs at least 18 entries.
            flags[i] = (sessionType == 3 || (unlockedLevels [i]) == 1);
        }
        showMenuFull(trackMenuSlot,
                items,
                values,
                flags,
                labels,
                indices);
        setChildSlot(dialogId, trackMenuSlot);
        setFocusIndex(trackMenuSlot, trackMenuFocus);
        setKeyAction(dialogId, 1, 1);
        showScreen(dialogId, transition);
    }


    private static void showTrackInfo(int transition) {
        int level = currentLevel;
        String title = getTrackName(level);
        int dialogId = allocateTitled(7, title, Integer.toString(level + 1), level);
        StringBuffer sb = new StringBuffer();
        // The 18 entries are indexed by level, so currentLevel must be 0..17.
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
        sb.append((bestTimes[level]) == 0 ? "--:--.--" : formatTime((bestTimes[level])));
        int slot = allocSlot(10);
        infoText = sb.toString();
        infoWeather = weather;
        infoRaining = raining;
        infoAlign = 4;
        infoPanelFlags = 44;
        infoScroll = 0;
        infoScrollTarget = 0;
        int height = getPanelHeight(infoPanelFlags);
        int cellHeight = getCellHeight(ensureSheet(34));
        int lineHeight = getLineHeight(infoFont);
        // text area: limit minus margins and the taller of the two line heights
        infoTextHeight = height - 10 - 4;
        infoTextHeight = infoTextHeight - (6 + max(cellHeight, lineHeight));
        layoutText(infoText, barWidth - 4, infoTextHeight, infoAlign);
        // If the text does not fit at barWidth, it is laid out again at the narrower innerLeft
        // width to make room for the selector.
        infoScrolls = (textViewRange() < textScrollRange());
        if (infoScrolls) {
            layoutText(infoText, innerLeft - 4, infoTextHeight, infoAlign);
        }
        setChildSlot(dialogId, slot);
        setKeyAction(dialogId, 0, 0);
        if (sessionType == 1) {
            setKeyAction(dialogId, 1, 1);
        } else {
            setKeyAction(dialogId, 1, 6);
        }
        showScreen(dialogId, transition);
    }



    private static void showCarSetup(int transition) {
        String label;
        if (currentMode == 5) {
            label = strings[50];
        } else {
            label = strings[51];
        }
        int dialogId = allocateTitled(8, label, null, -1);
        upgradeCursor = 0;
        garageTitle = 44;
        computeBonuses();
        // displayedStats shares the statBonuses array rather than holding a copy.
        displayedStats = statBonuses;
        upgradeChanged = 0;
        setChildSlot(dialogId, allocSlot(8));
        setKeyAction(dialogId, 0, 0);
        setKeyAction(dialogId, 1, 1);
        showScreen(dialogId, transition);
    }

    private static void showQualifyingResults(int transition) {
        int screenId = allocateTitled(9, strings[52], null, -1);
        setChildSlot(screenId, initTable(3));
        setColumnHeader(0, "", 8);
        setColumnHeader(1, strings[54], 4);
        setColumnHeader(2, strings[55], 8);
        setRowCount(order.length);
        int highlightRow = 0;
        int prevSec = -1;
        int prevHundr = -1;
        for (int row = 0; row < order.length; ++row) {
            Actor actor = players[order[row]].driver;
            setCellText(row, 0, Integer.toString(row + 1), -1);
            setCellText(row, 1, actor.name, -1);
            String timeText;
            if (actor.car.isRetired()) {
                timeText = "--.--";
            } else {
                // Gap to the leader, forced to grow strictly from row to row
                int gap = (actor.car.finishTime - players[order[0]].finishTime) / 5;
                int seconds = gap / 1000;
                // The last digit is truncated, not rounded: 1239 gives 23 hundredths.
                int hundredths = gap % 1000 / 10;
                // Each gap must display strictly larger than the row above. Otherwise it becomes
                // the previous value plus one hundredth, rolling into the next second at 100. For
                // example, "+1.23" followed by a computed 1.20 shows "+1.24", and "+1.99" followed
                // by anything not larger shows "+2.00". The first row is never adjusted because
                // prevSec starts at -1.
                if (seconds < prevSec || seconds == prevSec && hundredths <= prevHundr) {
                    hundredths = (prevHundr + 1) % 100;
                    seconds = hundredths == 0 ? prevSec + 1 : prevSec;
                }
                // Hundredths below 10 get a leading zero, so 5 shows as "05" rather than "5".
                timeText = (new StringBuffer()).append("+").append(Integer.toString(seconds)).append(".").append(hundredths < 10 ? "0" : "").append(Integer.toString(hundredths)).toString();
                prevSec = seconds;
                prevHundr = hundredths;
            }
            setCellText(row, 2, timeText, -1);
            // Rows whose controller is 0 are highlighted. If several rows qualify, the last one is
            // scrolled to; if none does, row 0 is.
            if (actor.kind != 0) {
                rowFonts[row] = 0;
            } else {
                rowFonts[row] = 1;
                highlightRow = row;
            }
        }
        scrollTableTo(highlightRow);
        setKeyAction(screenId, 0, 0);
        setKeyAction(screenId, 1, 6);
        showScreen(screenId, transition);
    }

    private static void showRaceResults(int transition) {
        int screenId = allocateTitled(10, strings[56], null, -1);
        setChildSlot(screenId, initTable(3));
        setColumnHeader(0, "", 8);
        setColumnHeader(1, strings[54], 4);
        setColumnHeader(2, strings[55], 8);
        setRowCount(order.length);
        int highlightRow = 0;
        int prevSec = -1;
        int prevHundr = -1;
        for (int row = 0; row < order.length; ++row) {
            Actor actor = players[order[row]].driver;
            setCellText(row, 0, Integer.toString(row + 1), -1);
            setCellText(row, 1, actor.name, -1);
            String timeText;
            if (actor.car.isRetired()) {
                timeText = "--.--";
            } else {
                // Gap to the leader, forced to grow strictly from row to row
                int gap = (actor.car.finishTime - players[order[0]].finishTime) / (sessionType > 2 ? 1 : 5);
                int seconds = gap / 1000;
                int hundredths = gap % 1000 / 10;
                if (seconds < prevSec || seconds == prevSec && hundredths <= prevHundr) {
                    hundredths = (prevHundr + 1) % 100;
                    seconds = hundredths == 0 ? prevSec + 1 : prevSec;
                }
                timeText = (new StringBuffer()).append("+").append(Integer.toString(seconds)).append(".").append(hundredths < 10 ? "0" : "").append(Integer.toString(hundredths)).toString();
                prevSec = seconds;
                prevHundr = hundredths;
            }
            setCellText(row, 2, timeText, -1);
            if (actor.kind != 0) {
                rowFonts[row] = 0;
            } else {
                rowFonts[row] = 1;
                highlightRow = row;
            }
        }
        scrollTableTo(highlightRow);
        setKeyAction(screenId, 0, 0);
        setKeyAction(screenId, 1, 6);
        showScreen(screenId, transition);
    }

    private static void showDriverStandings(int transition) {
        int screenId = allocateTitled(11, strings[57], null, -1);
        int[] indices = new int[players.length];
        int[] points = new int[players.length];
        for (int index = players.length; --index >= 0; points[index] = players[index].driver.points) {
            indices[index] = index;
        }
        // Rows are filled from the bottom and read indices from its end, so row 0 takes the last
        // entry of indices as it stands after sortIndices.
        sortIndices(indices, points);
        setChildSlot(screenId, initTable(3));
        setColumnHeader(0, strings[53], 8);
        setColumnHeader(1, strings[54], 4);
        setColumnHeader(2, strings[58], 8);
        setRowCount(indices.length);
        int highlightRow = 0;
        for (int row = indices.length; --row >= 0; ) {
            Actor actor = players[indices[indices.length - row - 1]].driver;
            setCellText(row, 0, Integer.toString(row + 1), -1);
            setCellText(row, 1, actor.name, -1);
            setCellText(row, 2, Integer.toString(actor.points), -1);
            if (actor.kind != 0) {
                rowFonts[row] = 0;
            } else {
                rowFonts[row] = 1;
                highlightRow = row;
            }
        }
        scrollTableTo(highlightRow);
        setKeyAction(screenId, 0, 0);
        setKeyAction(screenId, 1, 1);
        showScreen(screenId, transition);
    }

    private static void showTeamStandings(int transition) {
        int screenId = allocateTitled(12, strings[59], null, -1);
        // Exactly 11 teams. Every teamIndex in drivers must lie in 0..10 or the sum throws
        // ArrayIndexOutOfBoundsException.
        int[] teams = new int[11];
        int[] teamPoints = new int[11];
        for (int index = 0; index < drivers.length; ++index) {
            teamPoints[drivers[index].team] += drivers[index].points;
        }
        int team;
        // The body sits in the loop header: teams[team] = team for 10 down to 0.
        for (team = 11; --team >= 0; teams[team] = team) {
        }
        sortIndices(teams, teamPoints);
        setChildSlot(screenId, initTable(3));
        setColumnHeader(0, strings[53], 8);
        setColumnHeader(1, strings[60], 4);
        setColumnHeader(2, strings[58], 8);
        setRowCount(teams.length);
        int highlightRow = 0;
        for (int row = teams.length; --row >= 0; ) {
            setCellText(row, 0, Integer.toString(row + 1), -1);
            setCellText(row, 1, getTeamName(teams[teams.length - row - 1]), -1);
            setCellText(row, 2, Integer.toString(teamPoints[teams[teams.length - row - 1]]), -1);
            // The highlighted row is the team equal to getPlayerTeam().
            if (teams[teams.length - row - 1] != getPlayerTeam()) {
                rowFonts[row] = 0;
            } else {
                rowFonts[row] = 1;
                highlightRow = row;
            }
        }
        scrollTableTo(highlightRow);
        setKeyAction(screenId, 0, 0);
        setKeyAction(screenId, 1, 1);
        showScreen(screenId, transition);
    }

    private static void showSeasonResult(int transition) {
        int screenId = allocateTitled(13, strings[61], null, -1);
        // Rank is 1 plus the number of drivers with strictly more points, so ties share a rank.
        // For example, 10 points against 12, 10 and 8 gives rank 2.
        int rank = 1;
        int ownPoints = getPlayerActor().driver.points;
        for (int index = drivers.length; --index >= 0; ) {
            if (drivers[index].points > ownPoints) {
                ++rank;
            }
        }
        String rankText = replaceAll(strings[62], "%1", Integer.toString(rank));
        int placeSheet;
        int placeFrame;
        // Places 1 to 3 each have their own banner position. Every place from 4 on shares entry 3,
        // so placeIconSheets and placeIconFrames need at least four entries.
        if (rank <= 3) {
            placeSheet = placeIconSheets[rank - 1];
            placeFrame = placeIconFrames[rank - 1];
        } else {
            placeSheet = placeIconSheets[3];
            placeFrame = placeIconFrames[3];
        }
        int slot = allocSlot(9);
        seasonText = rankText;
        placeIconSheet = placeSheet;
        placeIconFrame = placeFrame;
        bannerId = 44;
        int textWidth = getCellWidth(ensureSheet(placeIconSheet));
        // The text is centred in the banner width minus 10. For example, a limit of 200 and a
        // width of 80 give x = 55.
        int textX = (getPanelHeight(bannerId) - 10 - textWidth) / 2;
        layoutText(seasonText, barWidth, textX, 1);
        setChildSlot(screenId, slot);
        setKeyAction(screenId, 0, 0);
        setKeyAction(screenId, 1, 1);
        showScreen(screenId, transition);
    }

    private static final void buildOptionsMenu(boolean labelsOnly) {
        String[] items = {
            substitute(strings[63], qualifyingOn ? strings[64] : strings[65]),
            substitute(strings[66], musicOn ? strings[64] : strings[65]),
            substitute(strings[67], vibrateOn ? strings[64] : strings[65]),
            substitute(strings[68], languageNames[languageIndex]),
            substitute(strings[69], isTiltSteering() ? strings[64] : strings[65])
        };
        int[] icons = menuIcons;
        // Without a sensor, the last label and its icon are dropped together so items and icons
        // stay the same length.
        if (!hasSensor()) {
            // Drop the last entry
            int newLength = items.length - 1;
            String[] trimmed = new String[newLength];
            System.arraycopy(items, 0, trimmed, 0, Math.min(items.length, newLength));
            items = trimmed;
            icons = resizeIntArray(icons, icons.length - 1);
        }
        // In labels-only mode the texts are stored without opening the menu.
        if (labelsOnly) {
            labels = items;
        } else {
            showMenu(optionsMenuSlot, items, icons);
        }
    }

    private static void showInfoPanel(int screenId, String title, String text, int transition) {
        screenId = allocateTitled(screenId, title, null, -1);
        setChildSlot(screenId, allocateTextPanel(text));
        setKeyAction(screenId, 0, 2);
        setKeyAction(screenId, 1, 3);
        showScreen(screenId, transition);
    }

    private static void showHelpPages(int transition, int screenType) {
        int screenId = allocateTitled(screenType, strings[71], null, -1);
        String[] titles = {strings[72], strings[73], strings[74], strings[75], strings[76]};
        String[] descriptions = {
            expandTags(strings[77]),
            strings[78],
            strings[79],
            strings[80],
            strings[81]
        };
        // With a sensor present, the first help page uses a different string.
        if (hasSensor()) {
            descriptions[0] = expandTags(strings[82]);
        }
        setChildSlot(screenId, allocateOptions(titles, descriptions, 4, 0));
        setKeyAction(screenId, 1, 1);
        showScreen(screenId, transition);
    }

    private static void showMessage(int transition) {
        int screenId;
        setChildSlot(screenId = allocateTitled(31, null, null, -1), allocateTextPanel(messageText));
        setKeyAction(screenId, 0, 0);
        showScreen(screenId, transition);
    }

    private static void showNotice(int screenId, String text, int unused) {
        setChildSlot(screenId = allocateTitled(screenId, null, null, -1), allocateTextPanel(text));
        setKeyAction(screenId, 1, 4);
        showScreen(screenId, 0);
    }

    /**
     * States 3, 4, 8 and 15 share category 2, and 6 maps to 4. Any state not listed, including 2
     * and 5, falls to 3.
     */
    private static int softKeyFrame(int state) {
        switch (state) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 3:
            case 4:
            case 8:
            case 15:
                return 2;
            case 6:
                return 4;
            default:
                return 3;
        }
    }

    private static void showScreen(int screenId, int transition) {
        // Any nonzero transition runs for 500; zero switches screens instantly.
        int duration = transition != 0 ? 500 : 0;

        // Release the previously shown screen
        if (activeScreen[0] != -1) {
            releaseSlot(activeScreen[0]);
        }

        activeScreen[0] = screenId;

        // fadeDuration and fadeRemaining both start at the full duration, and fadeType 1 marks a
        // screen transition in progress.
        if (transition != 0) {
            fadeMask = transition;
            fadeDuration = duration;
            fadeRemaining = duration;
            fadeType = 1;
        } else {
            fadeMask = transition;
            fadeDuration = 0;
            fadeRemaining = 0;
            fadeType = 0;
        }
    }


    public static final void initLayout()
    {

        // Recomputed from the current screen width. With a 176-pixel screen, frameWidth is 170,
        // barWidth 158 and innerLeft 153.
        innerLeft = (barWidth = (frameWidth = GameCanvas.screenWidth - 6) - 12) - 5;

        scanlineDelays = new int[GameCanvas.screenHeight];

        scanlineSpeeds = new int[GameCanvas.screenHeight];

        textLineHeight = getLineHeight(loadFont(67));

        barHeight = getCellHeight(ensureSheet(28));

        padding = getCellWidth(ensureSheet(28));

        footerHeight = getCellHeight(ensureSheet(27)) + 8;

        boxHeight = GameCanvas.screenHeight - 3 - footerHeight;

        // contentHeight is the larger of a text line plus 4 and two bar heights plus 2. For
        // example, textLineHeight 14 and barHeight 6 give max(18, 14) = 18, so borderInset is (18 -
        // 6) / 2 = 6.
        borderInset = ((contentHeight = max(contentHeight = 4 + textLineHeight, 2 + 2 * barHeight)) - 6) / 2;

        panelX = 30 + padding / 2;

        panelWidth = GameCanvas.screenWidth - 2 * panelX - 6;

        cellX = 3 + panelX;

        arrowInset = padding;

        arrowY = contentHeight / 3;

        // One entry per screen row. Read in units of 1/65536, the ranges are about 0 to 0.2 and
        // 1.25 to 3.0.
        for (int i = 0; i < GameCanvas.screenHeight; i++)
        {
            scanlineDelays[i] = randomRange(sceneRandom, 0, 13107);

            scanlineSpeeds[i] = randomRange(sceneRandom, 81920, 196608);

        }
        // Needs image 20 loaded and spacing set.
        bottomMargin = getImageHeight(ensureImage(20)) + 2 + spacing;
    }

    private static final void drawIconSlot(Graphics graphics, int index,

            int anchorX, int anchorY, int flags, boolean z)
    {


        int softKeySlot = ensureSheet(27);
        int softKeyWidth = getCellWidth(softKeySlot);
        int softKeyHeight = getCellHeight(softKeySlot);


        int fadeValue = fadeProgressFor(-1);


        int shift = 0;
        // With no fade the label sits 12 pixels in from the anchor. As the fade grows, the shift
        // carries it out toward the anchored edge by up to the icon width plus 24 plus half the
        // footer height.
        if (fadeValue != 0)
        {
            int maxShift = softKeyWidth + 24 + (softKeyHeight + 8) / 2;
            shift = lerpFixed(0, maxShift, fadeValue);
        }


        int labelX;
        // Bit 8 places the label left of a right-side anchor; otherwise it goes right of a
        // left-side anchor. Bit 32 lifts it 4 pixels, and drawSoftKeyIcon passes 40 and 36, so both
        // edges get the lift.
        if ((flags & 8) != 0)
        {

            labelX = anchorX - (softKeyWidth + 12 - shift);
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
        drawCell(softKeySlot, graphics,

                softKeyFrame(index), labelX, anchorY - softKeyHeight);
    }

    private static void drawSideIcon(Graphics graphics, int index, int side)
    {
        int softKeySlot = ensureSheet(27);
        int softKeyWidth = getCellWidth(softKeySlot);
        int x;
        // Centers the icon inside a 30-pixel column 3 pixels in from the chosen edge. A 16-pixel
        // icon lands at x 10 on the left or at screenWidth - 26 on the right.
        if (side == 8)
        {

            x = GameCanvas.screenWidth - 3 - (softKeyWidth + 30) / 2;
        }
        else
        {

            x = 3 + (30 - softKeyWidth) / 2;
        }
        int y = GameCanvas.screenHeight - footerHeight + gap;
        drawCell(softKeySlot, graphics,

                softKeyFrame(index), x, y);
    }

    private static void drawSoftKeyIcon(Graphics graphics, int index, int side)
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
        int remainingH = screenH;
        int rowY = 0;


        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // clipRect only narrows the current clip. The caller's clip is saved above and restored at
        // the end, so tiles past the screen edge are cut off and the caller's clip comes back
        // unchanged.
        graphics.clipRect(0, 0, screenW, screenH);

        int base = tile * 3;
        // Both loops advance by the tile's stored width and height, so a tile with a zero or
        // negative size never ends the loop.
        while (remainingH > 0)
        {
            int colX = 0;
            int rowLeft = screenW;
            while (rowLeft > 0)
            {
                drawImageSlot(tile, graphics, colX, rowY, Graphics.TOP | Graphics.LEFT);

                rowLeft -= imageInfo[base + 1];
                colX += imageInfo[base + 1];
            }
            remainingH -= imageInfo[base + 2];
            rowY += imageInfo[base + 2];
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static void drawScrollBar(Graphics graphics, int x, int y, int width,

            int height, int from, int to)
    {

        // Every color fades toward the same base 6324400 by the same progress, and highlightColors
        // needs at least six entries.
        int frameColor = blendColor(edgeColors[1], 6324400, fadeProgressFor(8));

        int topColor = blendColor(highlightColors[1], 6324400, fadeProgressFor(8));

        int leftColor = blendColor(highlightColors[2], 6324400, fadeProgressFor(8));

        int bottomColor = blendColor(highlightColors[3], 6324400, fadeProgressFor(8));

        int fillColor = blendColor(highlightColors[4], 6324400, fadeProgressFor(8));

        int dotColor = blendColor(highlightColors[5], 6324400, fadeProgressFor(8));

        int bgColor = blendColor(highlightColors[0], 6324400, fadeProgressFor(8));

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
        int iconWidth = getCellWidth(slotId = ensureSheet(30));

        int iconY = y + (h - getCellHeight(slotId)) / 2;

        int totalWidth = stringWidth(font, label) + stringWidth(font, label2) + iconWidth + 4;
        // Only align 1 centers the group on x. Any other value, such as the 4 passed by
        // drawLabelCentered, keeps x as the left edge.
        if (align == 1)
        {
            x -= totalWidth / 2;
        }

        // Anchor 6 is LEFT|VCENTER, so both labels are centered vertically on the box. The layout
        // is label, 2 pixels, icon, 2 pixels, label2.
        drawString(font, graphics, label, x, y + h / 2, Graphics.LEFT | Graphics.VCENTER);

        int iconX = x + (stringWidth(font, label) + 2);

        drawCell(slotId, graphics, icon, iconX, iconY);

        drawString(font, graphics, label2, iconX + (iconWidth + 2), y + h / 2, Graphics.LEFT | Graphics.VCENTER);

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
        drawString(fontId, graphics, label, x + w / 2, y + h / 2, Graphics.HCENTER | Graphics.VCENTER);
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
        fillRect(graphics, x + inset + padding, y, w - (inset << 1) - 2 * padding, barHeight, 6324400);
        if (topOnly)
        {
            drawLine(graphics, x + inset + padding, y, x + w - inset - padding - 1, y, edgeColors[0]);
            drawCell(slot, graphics, 1, x + inset, y);
            drawCell(slot, graphics, 0, x + w - inset - padding, y);
        }
        else
        {
            drawLine(graphics, x + inset + padding, y + barHeight - 1, x + w - inset - padding - 1, y + barHeight - 1, edgeColors[2]);
            drawLine(graphics, x + inset + padding, y + barHeight, x + w - inset - padding - 1, y + barHeight, edgeColors[3]);
            drawCell(slot, graphics, 3, x + inset, y);
            drawCell(slot, graphics, 2, x + w - inset - padding, y);
        }
    }

    private static void drawTab(int slot, Graphics graphics, int x, int y, int w, boolean topOnly, int inset)
    {
        // On top the end icons use frames 0 and 1, the reverse left-right order of drawBarSlot.
        fillRect(graphics, x + 1, y, inset - 1, barHeight, 6324400);
        fillRect(graphics, x + w - inset, y, inset - 1, barHeight, 6324400);
        if (topOnly)
        {
            drawLine(graphics, x, y + 1, x, y + barHeight, edgeColors[1]);
            drawLine(graphics, x + w - 1, y + 1, x + w - 1, y + barHeight, edgeColors[1]);
            drawLine(graphics, x + 1, y, x + inset - 1, y, edgeColors[0]);
            drawLine(graphics, x + w - inset, y, x + w - 2, y, edgeColors[0]);
            drawCell(slot, graphics, 0, x + inset, y);
            drawCell(slot, graphics, 1, x + w - inset - padding, y);
        }
        else
        {
            drawLine(graphics, x, y, x, y + barHeight - 2, edgeColors[1]);
            drawLine(graphics, x + w - 1, y, x + w - 1, y + barHeight - 2, edgeColors[1]);
            drawLine(graphics, x + 1, y + barHeight - 1, x + inset - 1, y + barHeight - 1, edgeColors[2]);
            drawLine(graphics, x + 2, y + barHeight, x + inset - 1, y + barHeight, edgeColors[3]);
            drawLine(graphics, x + w - inset, y + barHeight - 1, x + w - 2, y + barHeight - 1, edgeColors[2]);
            drawLine(graphics, x + w - inset, y + barHeight, x + w - 3, y + barHeight, edgeColors[3]);
            drawCell(slot, graphics, 2, x + inset, y);
            drawCell(slot, graphics, 3, x + w - inset - padding, y);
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

        int slotId = ensureSheet(28);
        // A panel with no height still gets its tabs or bars.
        if (h > 0)
        {

            fillRect(graphics, x + 1, y + 1, w - 2, h - 3, 6324400);

            drawLine(graphics, x + 1, y, x + w - 2, y, edgeColors[0]);

            drawLine(graphics, x + w - 1, y + 1, x + w - 1, y + h - 3, edgeColors[1]);

            drawLine(graphics, x, y + 1, x, y + h - 3, edgeColors[1]);

            drawLine(graphics, x + 1, y + h - 2, x + w - 2, y + h - 2, edgeColors[2]);

            drawLine(graphics, x + 2, y + h - 1, x + w - 3, y + h - 1, edgeColors[3]);

        }

        int barInset = 30;
        if (autoInset)
        {
            // The bar inset is clamped to 0..30. For example, w 150, barHeight 6 and subtitleWidth
            // 100 give (150 - 12 - 100) / 2 = 19.
            barInset = min(max(0, (w - 2 * barHeight - subtitleWidth) / 2), 30);
        }

        // A tab (bit 4) wins over a bar (bit 2) on top, and a tab (bit 16) over a bar (bit 8) at
        // the bottom, which always uses inset 30. The top piece ends on row y, overlapping the
        // panel's top line.
        if ((flags & 4) != 0)
        {

            drawTab(slotId, graphics, x, y - barHeight + 1, w, true, barInset);

        }
        else if ((flags & 2) != 0)
        {

            drawBarSlot(slotId, graphics, x, y - barHeight + 1, w, true, barInset);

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

    private static void drawMenuArrow(Graphics graphics, int x, int step,

            int y, int h, boolean solid,
            int blend)
    {
        int colorA;
        int colorB;
        if (solid)
        {

            // The solid variant blends toward black instead of the panel base color.
            colorB = (colorA = blendColor(textColors[0], 0, blend));
        }
        else
        {

            colorA = blendColor(textColors[1], 6324400, blend);

            colorB = blendColor(textColors[2], 6324400, blend);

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

            drawLine(graphics, x, y - h / 2, x, y + h / 2, blendColor(textColors[3], 6324400, blend));
        }
    }

    private static int getPanelHeight(int index)
    {
        return GameCanvas.screenHeight - footerHeight - (3 + textLineHeight + 1);
    }

    // Claims the highest free slot for the given type; returns -1 when none is free.
    private static int allocSlot(int type)
    {
        // Scans from slot 11 down to 0, and if every slot is taken the loop ends with slot at -1.
        // type must be nonzero, because 0 marks a free slot.
        int slot = 12;
        while (--slot >= 0)
        {
            if (screenTypes[slot] == 0)
            {
                screenTypes[slot] = type;
                screenIds[slot] = -1;
                break;
            }
        }
        return slot;
    }

    // Frees a slot; a type-3 slot also frees the slot linked to it.
    private static void releaseSlot(int index)
    {
        if (screenTypes[index] == 3)
        {
            if (childScreens[index] != -1)
            {
                // Links must not form a cycle. The link is cleared only after the recursive call
                // returns, so two type-3 slots pointing at each other would recurse until the
                // stack overflows.
                releaseSlot(childScreens[index]);
                childScreens[index] = -1;
            }
        }
        screenTypes[index] = 0;
    }

    /**
     * Paints one screen element chosen by screenTypes[index]; types outside 1 to 10 draw nothing.
     * Type 1 renders the 3D race view and HUD into pixels and onto graphics.
     */
    private static void drawScreen(int index, Graphics graphics) {
        switch (screenTypes[index]) {
            case 1:
                {
                    Actor actor = players[playerIndex];
                    cameraPos[0] = actor.x;
                    // cameraPos holds the camera position: the followed actor's x and z, and 1.5
                    // units (98304) above its y. The depth math below measures from cameraPos[2].
                    cameraPos[1] = actor.y + 98304;
                    cameraPos[2] = actor.z;
                    updateViewCenter(actor);
                    screenGraphics = graphics;
                    int[] backdrop = getBackdropLayers(cursorPos);
                    int[] point;
                    // A ground point 15 units (983040 = 15 << 16) ahead of the camera. Its screen
                    // row is the horizon, and the depth walk starts at the same distance.
                    projectPoint(point = new int[2], new int[]{0, 0, cameraPos[2] + 983040});
                    int horizon = point[1];
                    // sky gradient down to the horizon, channels kept in 8.16 fixed point
                    int shadeR = colorFrom & 0xff0000;
                    int shadeG = (colorFrom & 0xff00) << 8;
                    int shadeB = (colorFrom & 0xff) << 16;
                    int endR = colorTo & 0xff0000;
                    int endG = (colorTo & 0xff00) << 8;
                    int endB = (colorTo & 0xff) << 16;
                    // The horizon must not be 0, since these divisions run before the loop. Red
                    // from 0 to 255 over 51 rows gives a step of 255 * 65536 / 51 = 327680, which
                    // is 5 per row.
                    int stepR = (endR - shadeR) / horizon;
                    int stepG = (endG - shadeG) / horizon;
                    int stepB = (endB - shadeB) / horizon;
                    for (int row = 0; row < horizon + 0; row++) {
                        fillRow(0, baseX, row, shadeR >> 16 << 16 | shadeG >> 16 << 8 | shadeB >> 16);
                        shadeR += stepR;
                        shadeG += stepG;
                        shadeB += stepB;
                    }
                    int heading = computeHeading();
                    // scrolling background layers, tiled horizontally
                    for (int layer = 0; layer < backdrop.length / 3; layer++) {
                        int layerY = 73 * backdrop[layer * 3 + 1] / 96;
                        int layerPhase = multiplyFixed(heading, backdrop[layer * 3 + 2]) >> 16;
                        // backdrop holds three ints per layer: slot id plus 8, a vertical offset
                        // (scaled by 73/96 into layerY), and a scroll rate multiplied with the
                        // current heading.
                        int slot = ensureSlot(backdrop[layer * 3] - 8, 1);
                        // slotPalette holds a palette number plus one; the minus one turns it into
                        // an index into palettes.
                        int palette = slotPalette[slot] - 1;
                        int sw = slotW[slot];
                        int sh = slotH[slot];
                        // Starts one tile left of the phase. Java's % can be negative, so this
                        // keeps x = 0 covered for any phase.
                        for (int sx = layerPhase % sw - sw; sx < GameCanvas.screenWidth; sx += sw) {
                            int dy = horizon + layerY - sh;
                            int x0 = clamp(sx, 0, screenWidth);
                            int x1;
                            if ((x1 = clamp(sx + sw, 0, screenWidth)) != x0) {
                                int y0 = clamp(dy, 0, screenHeight);
                                int y1;
                                if ((y1 = clamp(dy + sh, 0, screenHeight)) != y0) {
                                    int clipW = x1 - x0;
                                    int clipH = y1 - y0;
                                    byte[] spix = slotPixels[slot];
                                    int[] spal = palettes[palette];
                                    // Copies from the bottom-right visible corner backwards,
                                    // reading the slot row by row (x + y * width). Palette index 0
                                    // is skipped, so it is transparent.
                                    int srcPos = x0 - sx + clipW - 1 + (y0 - dy + clipH - 1) * sw;
                                    int dstPos = (x1 - 1) * colStep + (y1 - 1) * rowStep;
                                    int srcSkip = sw - clipW;
                                    int dstSkip = rowStep - clipW * colStep;
                                    int rows = clipH;
                                    while (--rows >= 0) {
                                        int cols = clipW;
                                        while (--cols >= 0) {
                                            byte pixel;
                                            if ((pixel = spix[srcPos]) != 0) {
                                                pixels[dstPos] = spal[pixel & 0xff];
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
                    int curve = getCurveAt(cameraPos[2], players[playerIndex].segment);
                    int segFar = cameraPos[2] + 983040;
                    // Whole track lengths added to depths so segments and actors line up across
                    // the start line. It is reduced by one track length each time the walk passes
                    // segment 0.
                    int lapOffset = floorDiv(segFar) * trackLength;
                    int segIdx = findSegment(segFar, players[playerIndex].segment);
                    int blockIdx;
                    lastBlock = blockIdx = findBlockIndex(segFar, lastBlock);
                    int farPos = wrapModulo(segFar - 1, 0, trackLength);
                    drawOrder = new int[players.length];
                    drawKeys = new int[players.length];
                    // The key is the distance from farPos back to each actor, wrapped to the track. The
                    // depth walk takes drawOrder from index 0 on and meets actors only if the
                    // order runs from the smallest key up.
                    for (int pi = 0; pi < players.length; pi++) {
                        drawKeys[pi] = positiveMod(farPos - players[pi].z, trackLength);
                        drawOrder[pi] = pi;
                    }
                    sortIndices(drawOrder, drawKeys);
                    int first = drawOrder[0];
                    // ws is the sideways shift at a depth from the curve. Each slice uses the
                    // value at its far edge (prevWs) and at its near edge.
                    int ws = fixedScale(segFar - cameraPos[2], curve);
                    // walk the track from far to near, drawing road, scenery and actors in depth order
                    while (segFar > cameraPos[2] + 32768) {
                        int segNear = max(segmentStarts[segIdx] + lapOffset, cameraPos[2] + 32768);
                        int actorZ = 0;
                        int sliceNear;
                        // Slices the segment into pieces that end on whole-unit boundaries. A
                        // depth on a boundary steps one full unit; anything else steps down to the
                        // unit below. Starting at 3.25 units (212992), the slice edges go 196608,
                        // then 131072, and so on. The stripe colour picked from patternColors is
                        // therefore constant within a slice.
                        for (int sliceFar = segFar; sliceFar > segNear; sliceFar = sliceNear) {
                            if ((sliceFar & 0xffff) == 0) {
                                sliceNear = max(sliceFar - 65536, segNear);
                            } else {
                                sliceNear = max(sliceFar & ~0xffff, segNear);
                            }
                            // Also cuts the slice at the next scenery block edge, so the block
                            // loop below finds a block edge exactly equal to sliceNear.
                            if (blockIdx >= 0 && sliceFar > layerEdges[blockIdx] + lapOffset) {
                                sliceNear = max(sliceNear, layerEdges[blockIdx] + lapOffset);
                            }
                            // Also cuts at the next actor's depth. actorZ keeps that depth so the
                            // actor loop fires when sliceNear reaches it.
                            if (first >= 0 && (actorZ = positiveMod(players[first].z, trackLength) + lapOffset) <= sliceFar) {
                                sliceNear = max(sliceNear, actorZ);
                            }
                            int prevWs = ws;
                            ws = fixedScale(sliceNear - cameraPos[2], curve);
                            int[] lanes = segmentLanes[segIdx];
                            for (int li = 0; li < lanes.length; li++) {
                                if (li != 1) {
                                    if (sectionShapes[lanes[li]] == 1) {
                                        // vertical strip, filled column by column
                                        int xa = segmentX(segIdx, sliceNear, li) + ws;
                                        int ya = segmentY(segIdx, sliceNear, li);
                                        int xb = segmentX(segIdx, sliceFar, li) + prevWs;
                                        int yb = segmentY(segIdx, sliceFar, li);
                                        int height = sectionHeights[lanes[li]];
                                        int pattern = sectionPatterns[lanes[li]];
                                        // projectY results are used as screen rows and
                                        // projectX results as screen columns. The lines below
                                        // clamp them to screenHeight and screenWidth respectively.
                                        int nearBottom = projectY(ya, sliceNear);
                                        int nearTop = projectY(ya + height, sliceNear);
                                        int farBottom = projectY(yb, sliceFar);
                                        int farTop = projectY(yb + height, sliceFar);
                                        int nearCol = projectX(xa, sliceNear);
                                        int farCol;
                                        // Edges that project to the same column draw nothing. This
                                        // check also keeps farCol - nearCol, the divisor just below,
                                        // nonzero.
                                        if ((farCol = projectX(xb, sliceFar)) != nearCol) {
                                            int xFrom = clamp(min(nearCol, farCol), 0, GameCanvas.screenWidth);
                                            int xTo = clamp(max(nearCol, farCol), 0, GameCanvas.screenWidth);
                                            // Top and bottom rows are carried in 16.16 and
                                            // advanced once per column. They start at the clipped
                                            // column xFrom, not at the projected edge.
                                            int bottom = interpolate(farCol, nearCol, farBottom << 16, nearBottom << 16, xFrom);
                                            int bottomStep = (farBottom - nearBottom << 16) / (farCol - nearCol);
                                            int top = interpolate(farCol, nearCol, farTop << 16, nearTop << 16, xFrom);
                                            int topStep = (farTop - nearTop << 16) / (farCol - nearCol);
                                            // Floor division that also works for negative depths.
                                            // For sliceNear = -1 with a scale of 65536, (0 / 65536) - 1
                                            // gives -1, where plain / would give 0. The stripe
                                            // index then wraps into the colour table.
                                            int stripe = positiveMod(sliceNear >= 0 ? sliceNear / stripeLengths[pattern] : (sliceNear + 1) / stripeLengths[pattern] - 1,
                                                    patternColors[pattern].length);
                                            int color = patternColors[pattern][stripe];
                                            for (int x = xFrom; x < xTo; x++) {
                                                fillColumn(x, top >> 16, bottom >> 16, color);
                                                bottom += bottomStep;
                                                top += topStep;
                                            }
                                        }
                                    } else {
                                        int leftEdge = segmentX(segIdx, sliceNear, li);
                                        int rightEdge = segmentY(segIdx, sliceNear, li);
                                        // An edge pair of -100 and +100 units (6553600 = 100 <<
                                        // 16) marks a lane treated as full width. It is filled
                                        // edge to edge per row, without projecting its sides.
                                        if (leftEdge == -6553600 && rightEdge == 6553600) {
                                            // full-width band, shaded by depth
                                            int pattern = sectionPatterns[lanes[li]];
                                            int nearRow = projectY(0, sliceNear);
                                            int farRow;
                                            // Equal rows mean the band has no height on screen.
                                            // This also guards the division by farRow - nearRow.
                                            if ((farRow = projectY(0, sliceFar)) != nearRow) {
                                                int yFrom = clamp(min(nearRow, farRow), 0, GameCanvas.screenHeight);
                                                int yTo = clamp(max(nearRow, farRow), 0, GameCanvas.screenHeight);
                                                int stripe = positiveMod(sliceNear / stripeLengths[pattern], patternColors[pattern].length);
                                                // Inverse depth: 2^30 / (dz >> 2) is about 2^32 /
                                                // dz, which is 1/dz in 16.16 without needing a 2^32
                                                // literal. For example, dz = 2 units (131072) gives
                                                // 32768, which is 0.5. Inverse depth is interpolated
                                                // linearly down the screen rows so the shading stays
                                                // perspective-correct.
                                                int invNear = 1073741824 / (sliceNear - cameraPos[2] >> 2);
                                                int invFar = 1073741824 / (sliceFar - cameraPos[2] >> 2);
                                                int invZ = interpolate(farRow, nearRow, invFar, invNear, yFrom);
                                                int invStep = (invFar - invNear) / (farRow - nearRow);
                                                for (int y = yFrom; y < yTo; y++) {
                                                    // Turns the interpolated inverse back into a depth
                                                    // with the same trick. 32768 gives 2^30 / 8192 =
                                                    // 131072, which is 2 units.
                                                    int depth = 1073741824 / (invZ >> 2);
                                                    int tone = computeShade(patternColors[pattern][stripe], depth);
                                                    invZ += invStep;
                                                    fillRow(0, baseX, y, tone);
                                                }
                                            }
                                        } else {
                                            // horizontal strip between two projected edges, shaded by depth
                                            int nearLeft = leftEdge + ws;
                                            int height = sectionHeights[lanes[li]];
                                            int farLeft = segmentX(segIdx, sliceFar, li) + prevWs;
                                            // In this branch segmentX and segmentY both give x
                                            // values: the two side edges of the lane. Both are
                                            // shifted by the curve offset and projected to
                                            // columns.
                                            int farRight = segmentY(segIdx, sliceFar, li) + prevWs;
                                            int pattern = sectionPatterns[lanes[li]];
                                            int nearRight = rightEdge + ws;
                                            int nearLeftCol = projectX(nearLeft, sliceNear);
                                            int nearRightCol = projectX(nearRight, sliceNear);
                                            int farLeftCol = projectX(farLeft, sliceFar);
                                            int farRightCol = projectX(farRight, sliceFar);
                                            int nearRow = projectY(height, sliceNear);
                                            int farRow;
                                            // Each row gets an inverse depth for shading plus left
                                            // and right columns, all stepped linearly from the near
                                            // edge (nearRow) toward the far edge (farRow).
                                            if ((farRow = projectY(height, sliceFar)) != nearRow) {
                                                int invNear = 1073741824 / (sliceNear - cameraPos[2] >> 2);
                                                int invFar = 1073741824 / (sliceFar - cameraPos[2] >> 2);
                                                int yFrom = clamp(min(nearRow, farRow), 0, GameCanvas.screenHeight);
                                                int yTo = clamp(max(nearRow, farRow), 0, GameCanvas.screenHeight);
                                                int invZ = interpolate(farRow, nearRow, invFar, invNear, yFrom);
                                                int invStep = (invFar - invNear) / (farRow - nearRow);
                                                int left = interpolate(farRow, nearRow, farLeftCol << 16, nearLeftCol << 16, yFrom);
                                                int leftStep = (farLeftCol - nearLeftCol << 16) / (farRow - nearRow);
                                                int right = interpolate(farRow, nearRow, farRightCol << 16, nearRightCol << 16, yFrom);
                                                int rightStep = (farRightCol - nearRightCol << 16) / (farRow - nearRow);
                                                // Same floor division and wrap as in the vertical
                                                // strip: it picks one stripe colour per slice from
                                                // its near edge.
                                                int stripe = positiveMod(sliceNear >= 0 ? sliceNear / stripeLengths[pattern] : (sliceNear + 1) / stripeLengths[pattern] - 1,
                                                        patternColors[pattern].length);
                                                int color = patternColors[pattern][stripe];
                                                int y = yFrom;
                                                int rowsLeft = yTo - yFrom;
                                                while (--rowsLeft >= 0) {
                                                    int tone = computeShade(color, 1073741824 / (invZ >> 2));
                                                    invZ += invStep;
                                                    fillRow(left >> 16, right >> 16, y, tone);
                                                    y++;
                                                    left += leftStep;
                                                    right += rightStep;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // scenery blocks standing at this depth
                            for (; layerEdges[blockIdx] + lapOffset == sliceNear; blockIdx = positiveMod(blockIdx - 1, blockCount)) {
                                // Kinds of 1 or more are filled rectangles in layerShade colour,
                                // kind 0 is a scaled sprite, and negative kinds draw nothing.
                                if (layerKind[blockIdx] >= 1) {
                                    int leftX = layerOffsets[blockIdx << 1] + ws;
                                    int rightX = layerOffsets[(blockIdx << 1) + 1] + ws;
                                    int topY = layerBounds[(blockIdx << 1) + 1];
                                    int bottomY = layerBounds[blockIdx << 1];
                                    int z = layerEdges[blockIdx] + lapOffset;
                                    int shadeColor = layerShade[blockIdx];
                                    int[] topLeft = new int[2];
                                    int[] bottomRight = new int[2];
                                    projectPoint(topLeft, new int[]{leftX, topY, z});
                                    projectPoint(bottomRight, new int[]{rightX, bottomY, z});
                                    int rectH = bottomRight[1] - topLeft[1];
                                    int rectW = bottomRight[0] - topLeft[0];
                                    int rectY = topLeft[1];
                                    int rectX = topLeft[0];
                                    // Left and top overhang is cut here; right and bottom are cut
                                    // by the clamps below.
                                    if (rectX < 0) {
                                        rectW += rectX;
                                        rectX = 0;
                                    }
                                    if (rectY < 0) {
                                        rectH += rectY;
                                        rectY = 0;
                                    }
                                    if (rectW > 0 && rectH > 0 && rectX < screenWidth && rectY < screenHeight) {
                                        int spanW = clamp(rectW, 0, screenWidth - rectX);
                                        int rowsLeft = clamp(rectH, 0, screenHeight - rectY);
                                        int pos;
                                        // endPos is the last pixel of the row, inclusive.
                                        int endPos = (pos = rectY * rowStep + rectX * colStep) + (spanW - 1) * colStep;
                                        while (--rowsLeft >= 0) {
                                            for (int q = pos; q <= endPos; q += colStep) {
                                                pixels[q] = shadeColor;
                                            }
                                            pos += rowStep;
                                            endPos += rowStep;
                                        }
                                    }
                                } else if (layerKind[blockIdx] == 0) {
                                    int x = layerOffsets[blockIdx << 1] + ws;
                                    int y = layerBounds[blockIdx << 1];
                                    int z = layerEdges[blockIdx] + lapOffset;
                                    byte blockType = blockTypes[blockIdx];
                                    byte frame = layerFrames[blockIdx];
                                    int spriteSet = ensureSprite(blockType + 50);
                                    int frameSlot = spriteFrames[spriteSet][frame];
                                    int spPal = slotPalette[frameSlot] - 1;
                                    // bodySizeTable is indexed by block type and gives width then
                                    // height in position units, so block types must stay below 6.
                                    // The sprite is centred on x and stands on y.
                                    int bodyW = bodySizeTable[blockType][0];
                                    int bodyH = bodySizeTable[blockType][1];
                                    int[] topLeft;
                                    projectPoint(topLeft = new int[2], new int[]{x - bodyW / 2, y + bodyH, z});
                                    int[] bottomRight;
                                    projectPoint(bottomRight = new int[2], new int[]{x + bodyW / 2, y, z});
                                    int sy1 = bottomRight[1];
                                    int sx1 = bottomRight[0];
                                    int sy0 = topLeft[1];
                                    int sx0 = topLeft[0];
                                    int xFrom = clamp(sx0, 0, baseX);
                                    int xTo;
                                    if ((xTo = clamp(sx1, 0, baseX)) != xFrom) {
                                        int yFrom = clamp(sy0, 0, baseY);
                                        int yTo;
                                        if ((yTo = clamp(sy1, 0, baseY)) != yFrom) {
                                            // scaled sprite blit with 20.12 fixed-point texture coordinates
                                            int fx0 = 4096 - (sx1 - xFrom << 12) / (sx1 - sx0);
                                            int fy0 = 4096 - (sy1 - yFrom << 12) / (sy1 - sy0);
                                            int fx1 = 0 + (xTo - sx0 << 12) / (sx1 - sx0);
                                            int fy1 = 0 + (yTo - sy0 << 12) / (sy1 - sy0);
                                            int texW = slotW[frameSlot];
                                            int texH = slotH[frameSlot];
                                            // Multiplying by size - 1 turns the fractions into
                                            // 20.12 texel coordinates that reach the last texel
                                            // exactly.
                                            int ux0 = fx0 * (texW - 1);
                                            int ux1 = fx1 * (texW - 1);
                                            int uy0 = fy0 * (texH - 1);
                                            int uy1 = fy1 * (texH - 1);
                                            int dux = (ux1 - ux0) / (xTo - xFrom);
                                            int duy = (uy1 - uy0) / (yTo - yFrom);
                                            byte[] spix = slotPixels[frameSlot];
                                            int[] spal = palettes[spPal];
                                            // Adding half a texel (2048) makes the later shift
                                            // round to the nearest texel instead of truncating.
                                            int u0 = ux0 + 2048;
                                            int colTop = xFrom * colStep + yFrom * rowStep;
                                            int clipH = yTo - yFrom;
                                            int v0 = (uy0 & ~0xfff) + 2048;
                                            for (int xi = xFrom; xi < xTo; xi++) {
                                                // This blit reads the slot column by column, at
                                                // index u * height + v. Each screen column walks
                                                // down one source column, and v restarts from v0
                                                // for every column.
                                                int uvIdx = v0 + (u0 & ~0xfff) * texH;
                                                int dst = colTop;
                                                int rowsLeft = clipH;
                                                while (--rowsLeft >= 0) {
                                                    byte pixel;
                                                    if ((pixel = spix[uvIdx >>> 12]) != 0) {
                                                        pixels[dst] = spal[pixel & 0xff];
                                                    }
                                                    uvIdx += duy;
                                                    dst += rowStep;
                                                }
                                                colTop += colStep;
                                                u0 += dux;
                                            }
                                        }
                                    }
                                }
                            }
                            // actors standing at this depth
                            while (first >= 0 && actorZ == sliceNear) {
                                Actor racer = players[first];
                                if (!racer.hidden) {
                                    int worldX = racer.x + ws;
                                    int worldY = racer.y;
                                    int worldZ = racer.z;
                                    int frame = racer.getFrame();
                                    int modelIdx = loadCarModel(racer.model);
                                    int[] topLeft;
                                    projectPoint(topLeft = new int[2], new int[]{worldX - 65536, worldY + 56912, worldZ});
                                    int[] bottomRight;
                                    projectPoint(bottomRight = new int[2], new int[]{worldX + 65536, worldY, worldZ});
                                    // partMap is copied for each actor, so hiding part 9 for this
                                    // actor leaves the shared table unchanged. A mapped value of
                                    // -1 makes the composer skip that part.
                                    byte[] parts = new byte[Actor.partMap.length];
                                    System.arraycopy(Actor.partMap, 0, parts, 0, Actor.partMap.length);
                                    if ((racer.driver.flags & 4) == 0) {
                                        parts[9] = -1;
                                    }
                                    int teamPalette = ensurePalette(35 + racer.driver.team);
                                    int x0 = topLeft[0];
                                    int y0 = topLeft[1];
                                    int x1 = bottomRight[0];
                                    int y1 = bottomRight[1];
                                    boolean flipped = racer.isFlipped();
                                    // Other actors are drawn scaled to their projected box; the
                                    // followed actor is copied unscaled.
                                    int scaled = racer != players[playerIndex] ? 1 : 0;
                                    // modelIdx also indexes modelPartCounts and modelParts, which hold
                                    // one entry each, so it has to be 0 here.
                                    int tw = bufferSizes[modelIdx + 0];
                                    int th = bufferSizes[modelIdx + 1];
                                    // clear the first quarter, then double it twice to clear the whole buffer
                                    int cntFill = tw * th / 4;
                                    while (--cntFill >= 0) {
                                        modelPixels[cntFill] = 0;
                                    }
                                    System.arraycopy(modelPixels, 0, modelPixels, tw * th / 4, tw * th / 4);
                                    System.arraycopy(modelPixels, 0, modelPixels, tw * th / 2, tw * th / 2);
                                    // compose the actor from its parts, four bytes per part, read backwards
                                    byte partCount;
                                    // A frame holds partCount part records of four bytes each, read from
                                    // the end: part id, sprite frame, x offset, y offset. A
                                    // skipped part still consumes all four bytes, which is what
                                    // the extra minus 3 does.
                                    int recPos = (partCount = modelPartCounts[modelIdx][frame]) << 2;
                                    byte[] records = modelParts[modelIdx][frame];
                                    int partsLeft = partCount;
                                    while (--partsLeft >= 0) {
                                        recPos--;
                                        byte part;
                                        if ((part = parts[records[recPos]]) == -1) {
                                            recPos -= 3;
                                            continue;
                                        }
                                        int spriteSet = ensureSprite(part + 56);
                                        recPos--;
                                        byte partFrame = records[recPos];
                                        int slot = spriteFrames[spriteSet][partFrame];
                                        int partW = slotW[slot];
                                        int partH = slotH[slot];
                                        recPos--;
                                        // Entries 2 and 3 of each four-short frame record are the
                                        // anchor, subtracted so the part's offset refers to that
                                        // anchor.
                                        int ox = records[recPos] - spriteOffsets[spriteSet][(partFrame << 2) + 2];
                                        recPos--;
                                        int oy = records[recPos] - spriteOffsets[spriteSet][(partFrame << 2) + 3];
                                        byte[] spx = slotPixels[slot];
                                        int[] spl = palettes[teamPalette];
                                        int sidx = 0;
                                        // modelPixels is column-major with column height th. Part
                                        // positions are not clipped here, so every part must lie
                                        // inside tw by th.
                                        int dst = oy + ox * th;
                                        int cols = partW;
                                        while (--cols >= 0) {
                                            int rows = partH;
                                            while (--rows >= 0) {
                                                byte pixel;
                                                if ((pixel = spx[sidx]) != 0) {
                                                    // Composed pixels get full alpha, so even black
                                                    // stays nonzero. The unscaled copy below treats 0 as
                                                    // "not drawn".
                                                    modelPixels[dst] = 0xff000000 | spl[pixel & 0xff];
                                                }
                                                sidx++;
                                                dst++;
                                            }
                                            dst += th - partH;
                                        }
                                    }
                                    if (scaled != 0) {
                                        if (flipped) {
                                            // The two calls differ only in the order of the 16.16
                                            // texture coordinates. Swapping them mirrors the actor
                                            // when isFlipped() is true.
                                            drawMappedQuad(x0, y0, x1, y1, 65536, 0, 0, 65536, modelPixels, tw, th);
                                        } else {
                                            drawMappedQuad(x0, y0, x1, y1, 0, 0, 65536, 65536, modelPixels, tw, th);
                                        }
                                    } else {
                                        // own actor is drawn unscaled
                                        int xFrom = clamp(x0, 0, screenWidth);
                                        int xTo;
                                        if ((xTo = clamp(x0 + tw, 0, screenWidth)) != xFrom) {
                                            int yFrom = clamp(y0, 0, screenHeight);
                                            int yTo;
                                            if ((yTo = clamp(y0 + th, 0, screenHeight)) != yFrom) {
                                                int clipW = xTo - xFrom;
                                                int clipH = yTo - yFrom;
                                                // Starts at the bottom-right visible cell of the
                                                // column-major source. The destination starts at the
                                                // right edge, or at the left edge when flipped, so
                                                // the image is mirrored by walking columns the other
                                                // way.
                                                int si = (xFrom - x0 + clipW - 1) * th + (yFrom - y0 + clipH - 1);
                                                int di = (yTo - 1) * rowStep + (flipped ? xFrom : xTo - 1) * colStep;
                                                int dstep = flipped ? -colStep : colStep;
                                                int dskip = th - clipH;
                                                int cx = clipW;
                                                while (--cx >= 0) {
                                                    int cy = clipH;
                                                    while (--cy >= 0) {
                                                        int pixel;
                                                        if ((pixel = modelPixels[si]) != 0) {
                                                            pixels[di] = pixel;
                                                        }
                                                        di -= rowStep;
                                                        si--;
                                                    }
                                                    // Undoes the upward walk (clipH rows) and moves one
                                                    // column in the dstep direction. si moves to the
                                                    // bottom visible row of the previous source column.
                                                    di -= dstep - clipH * rowStep;
                                                    si -= dskip;
                                                }
                                            }
                                        }
                                    }
                                }
                                // Linear search for the actor just drawn, then moves to the next
                                // one in drawOrder. After the last entry, first becomes -1 and the
                                // loop ends.
                                int orderPos;
                                for (orderPos = 0; drawOrder[orderPos] != first; orderPos++) {
                                }
                                if ((first = orderPos == players.length - 1 ? -1 : drawOrder[orderPos + 1]) >= 0) {
                                    actorZ = positiveMod(players[first].z, trackLength) + lapOffset;
                                }
                            }
                        }
                        // Continues from the near edge of the finished segment toward the camera.
                        segFar = segNear;
                        if (segIdx == 0) {
                            lapOffset -= trackLength;
                        }
                        segIdx = positiveMod(segIdx - 1, pointCount - 1);
                    }
                    if (showRain) {
                        // falling particles, 40 per layer, longer and faster for nearer layers
                        int streak = 1;
                        int color = dropColor[7];
                        int leftInLayer = 40;
                        int fallSpeed = max(1, dropSpeed[7] * getStepTime() / 1000);
                        int drop = 320;
                        while (--drop >= 0) {
                            fillColumn(dropX[drop], dropY[drop], dropY[drop] + streak, color);
                            dropY[drop] += fallSpeed;
                            if (dropY[drop] > baseY) {
                                // A particle leaving the bottom restarts near the top at a random
                                // column.
                                dropY[drop] = randomRange(sceneRandom, 0, fallSpeed);
                                dropX[drop] = randomRange(sceneRandom, 0, GameCanvas.screenWidth);
                            }
                            if (--leftInLayer == 0 && streak != 8) {
                                streak++;
                                color = dropColor[8 - streak];
                                leftInLayer = 40;
                                fallSpeed = max(1, dropSpeed[8 - streak] * getStepTime() / 1000);
                            }
                        }
                    }
                    // The 3D view goes to the screen in one call. Everything after this is drawn
                    // with Graphics on top of it.
                    screenGraphics.drawRGB(pixels, 0, rowStride, 0, 0, screenWidth, screenHeight, false);
                    screenGraphics = null;
                    int hudFont = loadFont(69);
                    int hudImg;
                    int hudW = getImageWidth(hudImg = ensureImage(20));
                    int hudH = getImageHeight(hudImg);
                    int hudLeft = (GameCanvas.screenWidth - hudW) / 2;
                    drawImageSlot(hudImg, graphics, hudLeft, 2, Graphics.TOP | Graphics.LEFT);
                    // Speed is shown as speed times 20 (1310720 = 20 << 16), integer part only.
                    // 2.5 units (163840) shows as 50.
                    int shownSpeed = multiplyFixed(actor.speed, 1310720) >> 16;
                    drawString(hudFont, graphics, new StringBuffer().append("").append(shownSpeed).toString(), hudLeft + hudW - 14, 25, Graphics.TOP | Graphics.RIGHT);
                    int place = sessionType == 0 ? 1 : actor.rank;
                    drawString(hudFont, graphics, new StringBuffer().append("").append(place).toString(), hudLeft + 32, 9, Graphics.TOP | Graphics.RIGHT);
                    drawString(hudFont, graphics, new StringBuffer().append("").append(raceLaps).toString(), hudLeft + hudW - 15, 9, Graphics.TOP | Graphics.LEFT);
                    // The lap shown never exceeds the race length.
                    int lap = min(actor.getLap(), raceLaps);
                    drawString(hudFont, graphics, new StringBuffer().append("").append(lap).toString(), hudLeft + hudW - 31, 9, Graphics.TOP | Graphics.LEFT);
                    drawString(hudFont, graphics, formatTime(raceTime), hudLeft + 46, 8, Graphics.TOP | Graphics.LEFT);
                    // The bar is the image width times the level ratio in 16.16. A level of 30 of
                    // 60 on a 40-pixel image shows 20 pixels.
                    int fuelFrac = divideFixed(actor.fuel, actor.levelMax);
                    int fuelX = hudLeft + 13;
                    int fuelImg;
                    int fuelH = getImageHeight(fuelImg = ensureImage(21));
                    drawImageSlotEx(fuelImg, graphics, 0, 0, getImageWidth(fuelImg) * fuelFrac >> 16, fuelH, fuelX, 25, Graphics.TOP | Graphics.LEFT);
                    int healthFrac = divideFixed(actor.health, actor.levelMax);
                    int healthX = hudLeft + 26;
                    int healthImg;
                    int healthH = getImageHeight(healthImg = ensureImage(22));
                    drawImageSlotEx(healthImg, graphics, 0, 0, getImageWidth(healthImg) * healthFrac >> 16, healthH, healthX, 34, Graphics.TOP | Graphics.LEFT);
                    // Four start lights are shown while racePhase == 1, lit by stateTime / 800 (2000
                    // lights two), or all in frame 2 while raceTime < 800. Each light is drawn
                    // twice, one above the other.
                    if (racePhase == 1 || raceTime < 800) {
                        int lightSlot;
                        int lightW = getCellWidth(lightSlot = ensureSheet(29));
                        int lightH = getCellHeight(lightSlot);
                        int lightX = (GameCanvas.screenWidth - (lightW << 2)) / 2;
                        int lightY = hudH + 2;
                        for (int light = 0; light < 4; light++) {
                            int lightFrame;
                            if (racePhase == 1) {
                                lightFrame = light < stateTime / 800 ? 1 : 0;
                            } else {
                                lightFrame = 2;
                            }
                            drawCell(lightSlot, graphics, lightFrame, lightX, lightY);
                            drawCell(lightSlot, graphics, lightFrame, lightX, lightY + lightH);
                            lightX += lightW;
                        }
                    }
                    if (actor.showLapTime && !isMessageShown()) {
                        int lapImg;
                        int lw = getImageWidth(lapImg = ensureImage(23));
                        int lh = getImageHeight(lapImg);
                        int boxW = lw + 8;
                        int boxH = lh + 5 + 3;
                        int boxX = (GameCanvas.screenWidth - boxW) / 2;
                        int boxY = hudH + 2 - 1;
                        drawBevelBox(graphics, boxX, boxY, boxW, boxH);
                        drawImageSlot(lapImg, graphics, boxX + 4, boxY + 5, Graphics.TOP | Graphics.LEFT);
                        int lineH = getLineHeight(hudFont);
                        String s = formatTime(actor.lapTime);
                        int timeW = stringWidth(hudFont, s) + 16;
                        int timeH = lineH + 4;
                        int tx = (GameCanvas.screenWidth - timeW) / 2;
                        int ty = boxY + boxH + 1;
                        drawBevelBox(graphics, tx, ty, timeW, timeH);
                        drawString(hudFont, graphics, s, tx + 8, ty + 2, Graphics.TOP | Graphics.LEFT);
                    }
                    int headerW = getImageWidth(headerSprite);
                    int headerX = (GameCanvas.screenWidth - headerW) / 2;
                    int cockpitSet;
                    int cockpitH = getSetHeight(cockpitSet = loadFrameSet(48));
                    int cockpitW = getSetWidth(cockpitSet);
                    // The header shakes only while shakeTimer > 0, by a random amount bounded by
                    // shakeAmount.
                    int jitter = randomRange(sceneRandom, 0, (shakeTimer > 0 ? shakeAmount : 0) + 1);
                    int cockpitY = GameCanvas.screenHeight - cockpitH + jitter;
                    int wheelFrame;
                    // The mirrored side shows the opposite wheel: frame 2 gives 6 and frame 3 gives 7.
                    int mirrorFrame = (wheelFrame = players[playerIndex].getWheelFrame()) % 2 == 0 ? 8 - wheelFrame : 10 - wheelFrame;
                    drawFrame(cockpitSet, graphics, wheelFrame, headerX + 8, cockpitY);
                    drawFrameTransformed(cockpitSet, graphics, mirrorFrame, headerX + headerW - cockpitW - 8, cockpitY, Sprite.TRANS_MIRROR);
                    int stripImg;
                    int stripW = getImageWidth(stripImg = ensureImage(getStripImage(cursorPos)));
                    int leftStripX = headerX + 38;
                    int stripY = GameCanvas.screenHeight - 33;
                    graphics.setClip(leftStripX, stripY, 26, 8);
                    int shift = -(computeHeading() / 6 + 3 * players[playerIndex].x) >> 16;
                    // Starts one tile left because the shift can be negative, so the 26-pixel clip
                    // is always covered. The second strip is offset a further 10 pixels.
                    for (int x = leftStripX + shift % stripW - stripW; x < leftStripX + stripW; x += stripW) {
                        drawImageSlot(stripImg, graphics, x, stripY, Graphics.TOP | Graphics.LEFT);
                    }
                    int rightStripX = headerX + headerW - 38 - 26;
                    graphics.setClip(rightStripX, stripY, 26, 8);
                    for (int x = rightStripX + shift % stripW - stripW - 10; x < rightStripX + stripW; x += stripW) {
                        drawImageSlot(stripImg, graphics, x, stripY, Graphics.TOP | Graphics.LEFT);
                    }
                    // Restores the full clip before the header image, which the two strips above
                    // had narrowed.
                    graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    drawImageSlot(headerSprite, graphics, headerX, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                    int steerSet = loadFrameSet(49);
                    // Negative values are drawn mirrored using their magnitude.
                    int steerFrame = (wheelFrame >> 1) - 2;
                    int steerX = (GameCanvas.screenWidth - getSetWidth(steerSet)) / 2;
                    int steerY = GameCanvas.screenHeight - getSetHeight(steerSet);
                    if (steerFrame < 0) {
                        drawFrameTransformed(steerSet, graphics, -steerFrame, steerX, steerY, Sprite.TRANS_MIRROR);
                    } else {
                        drawFrame(steerSet, graphics, steerFrame, steerX, steerY);
                    }
                    int flash;
                    if ((flash = players[playerIndex].getFlashLevel()) > 0) {
                        drawScanlines(graphics, flash);
                    }
                    if (isMessageShown()) {
                        paintOptions(graphics);
                        drawSideIcon(graphics, 2, 4);
                        if (messageModal) {
                            drawSideIcon(graphics, 3, 8);
                        }
                    }
                    return;
                }
            case 2:
                paintMenu(index, graphics);
                return;
            case 3:
                {
                    drawTiledBackground(graphics);
                    if (subtitle != null) {
                        int font = loadFont(68);
                        if (subtitleFlags != -1) {
                            subtitleWidth = drawLabelGroup(graphics, GameCanvas.screenWidth / 2, 3, getLineHeight(font), subtitleAlt, subtitle, subtitleFlags, font, 1);
                        } else {
                            drawString(font, graphics, subtitle, GameCanvas.screenWidth / 2, 3, Graphics.TOP | Graphics.HCENTER);
                            subtitleWidth = stringWidth(font, subtitle);
                        }
                    } else {
                        subtitleWidth = 0;
                    }
                    // The referenced entry is drawn through this same method, so a chain of type-3
                    // entries must end.
                    if (childScreens[index] != -1) {
                        drawScreen(childScreens[index], graphics);
                    }
                    if (keyActions[index][0] != -1) {
                        drawSoftKeyIcon(graphics, keyActions[index][0], 4);
                    }
                    if (keyActions[index][1] != -1) {
                        drawSoftKeyIcon(graphics, keyActions[index][1], 8);
                    }
                    return;
                }
            case 4:
                {
                    int fade = fadeProgressFor(8);
                    int restTop = 3 + textLineHeight + 1;
                    int panelH = getPanelHeight(44);
                    int panelTop = restTop + computeOffset(restTop + panelH + barHeight, fadeProgressFor(2));
                    drawPanel(graphics, 3, panelTop, frameWidth, panelH, 44, true);
                    int innerTop = panelTop + 5;
                    int innerH = panelH - 10;
                    int font;
                    int lineH = getLineHeight(font = loadFont(67));
                    int inputY;
                    int prefixY = (inputY = innerTop + (innerH - lineH) / 2) - 2 - lineH;
                    int prefixX = (GameCanvas.screenWidth - stringWidth(font, editPrefix)) / 2;
                    graphics.setColor(blendColor(16777215, 6324400, fade));
                    drawString(font, graphics, editPrefix, prefixX, prefixY, Graphics.TOP | Graphics.LEFT);
                    String s = inputBuffer.toString();
                    int inputX = (GameCanvas.screenWidth - stringWidth(font, s)) / 2;
                    drawCellBox(graphics, inputY, s, fade);
                    inputY += 2;
                    // Cursor width is that of the character under it, or a space at the end of the
                    // text.
                    int cursorW = charWidth(font, inputCursor < s.length() ? s.charAt(inputCursor) : ' ') + 1;
                    int cursorX = inputX + stringWidth(font, s.substring(0, inputCursor));
                    // blinking cursor
                    if (((blinkTimer / 200 & 1) != 0 ? 1 : 0) != 0) {
                        fillRect(graphics, cursorX, inputY, cursorW, getLineHeight(font), blendColor(0, 6324400, fade));
                    }
                    if (inputBuffer.toString().length() > 0) {
                        drawSoftKeyIcon(graphics, 7, 4);
                        drawSoftKeyIcon(graphics, 8, 8);
                    }
                    return;
                }
            case 5:
                {
                    if (loadingStyle == 0) {
                        int barW = GameCanvas.screenWidth - 30;
                        // The commandsQueued check avoids division by zero. 3 of 12 events on a
                        // 210-pixel bar fills 52.
                        int fill = commandsQueued > 0 ? commandsRun * barW / commandsQueued : 0;
                        fillRect(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 16777215);
                        drawImageSlot(ensureImage(0), graphics, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                        int emptyColor = 16777215;
                        int fillColor = 173033;
                        int shineColor = 7785976;
                        int outlineColor = 491968;
                        graphics.setColor(outlineColor);
                        graphics.drawLine(14, footerTop - 2, barW + 15 + 1, footerTop - 2);
                        graphics.drawLine(14, footerTop + 6 + 1, barW + 15 + 1, footerTop + 6 + 1);
                        graphics.drawLine(13, footerTop, 13, footerTop + 6);
                        graphics.drawLine(barW + 15 + 2, footerTop, barW + 15 + 2, footerTop + 6);
                        graphics.drawLine(14, footerTop - 1, barW + 15 + 1, footerTop - 1);
                        graphics.drawLine(14, footerTop - 1, 14, footerTop + 6);
                        graphics.setColor(shineColor);
                        graphics.drawLine(15, footerTop + 6, barW + 15, footerTop + 6);
                        graphics.drawLine(barW + 15 + 1, footerTop, barW + 15 + 1, footerTop + 6);
                        graphics.setColor(fillColor);
                        graphics.fillRect(15, footerTop, fill + 1, 6);
                        graphics.setColor(emptyColor);
                        graphics.fillRect(fill + 15 + 1, footerTop, barW - fill, 6);
                        return;
                    }
                    if (loadingStyle == 1) {
                        drawTiledBackground(graphics);
                        int fill = commandsQueued > 0 ? commandsRun * (barWidth - 2) / commandsQueued : 0;
                        int restTop = 3 + (boxHeight - 18) / 2;
                        int panelTop = restTop + computeOffset(restTop + 18 + barHeight, fadeProgressFor(2));
                        drawPlainPanel(graphics, 3, panelTop, frameWidth, 18, 8);
                        int barY = panelTop + 5;
                        drawLine(graphics, 8, barY - 1, barWidth + 8 - 1, barY - 1, gradientColors[0]);
                        drawLine(graphics, 7, barY, 7, barY + 8 - 1, gradientColors[1]);
                        drawLine(graphics, barWidth + 8, barY, barWidth + 8, barY + 8 - 1, gradientColors[1]);
                        drawLine(graphics, 8, barY + 8, barWidth + 8 - 1, barY + 8, gradientColors[2]);
                        drawLine(graphics, 8, barY + 8 - 1, barWidth + 8 - 1, barY + 8 - 1, gradientColors[3]);
                        fillRect(graphics, 8, barY, fill + 1, 7, gradientColors[4]);
                        fillRect(graphics, fill + 8 + 1, barY, barWidth - fill - 1, 8, gradientColors[8]);
                        // The highlight lines need a fill of at least 3 to have positive width.
                        if (fill >= 3) {
                            drawLine(graphics, 9, barY + 1, fill + 8 - 1, barY + 1, gradientColors[5]);
                            fillRect(graphics, 9, barY + 2, fill - 1, 2, gradientColors[6]);
                            fillRect(graphics, 9, barY + 2 + 2, fill - 1, 2, gradientColors[7]);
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
                drawGarage(graphics);
                return;
            case 9:
                {
                    int top = 3 + textLineHeight + 1;
                    int panelH = getPanelHeight(bannerId);
                    drawPlainPanel(graphics, 3, top + computeOffset(top + panelH + barHeight, fadeProgressFor(2)), frameWidth, panelH, bannerId);
                    int titleSlot;
                    int imgW = getCellWidth(titleSlot = ensureSheet(placeIconSheet));
                    int imgH = getCellHeight(titleSlot);
                    int imgX = (GameCanvas.screenWidth - imgW) / 2;
                    int imgY = (GameCanvas.screenHeight - imgH) / 2;
                    drawCell(titleSlot, graphics, placeIconFrame, imgX, imgY);
                    drawText(graphics, 9, imgY + imgH + 2, true);
                    return;
                }
            case 10:
                {
                    int restTop = 3 + textLineHeight + 1;
                    int panelH = getPanelHeight(infoPanelFlags);
                    int panelTop = restTop + computeOffset(restTop + panelH + barHeight, fadeProgressFor(2));
                    drawPlainPanel(graphics, 3, panelTop, frameWidth, panelH, infoPanelFlags);
                    int boxY = panelTop + 5;
                    int boxH = 4 + infoTextHeight;
                    if (infoScrolls) {
                        int thumbFrom = divideFixed(infoScrollTarget, textScrollRange());
                        // Thumb start and end are infoScrollTarget and infoScrollTarget plus the
                        // visible count, as 16.16 fractions of the total.
                        int thumbTo = divideFixed(infoScrollTarget + textViewRange(), textScrollRange());
                        drawScrollBar(graphics, 3 + frameWidth - 5, boxY, 5, boxH, thumbFrom, thumbTo);
                    }
                    int boxW = infoScrolls ? barWidth - 5 : barWidth;
                    drawPanelFrame(graphics, 9, boxY, boxW, boxH, fadeProgressFor(8), false);
                    lastScroll = infoScroll;
                    drawText(graphics, 11, boxY + (infoTextHeight - textViewHeight) / 2 + 2, true);
                    int rowY = boxY + (boxH + 2);
                    int iconSlot;
                    int iconH = getCellHeight(iconSlot = ensureSheet(34));
                    int iconW = getCellWidth(iconSlot);
                    int fontH = getLineHeight(infoFont);
                    int rowH;
                    drawPanelFrame(graphics, 9, rowY, boxW, (rowH = max(iconH, fontH)) + 4, fadeProgressFor(8), false);
                    rowY += 2;
                    String s = strings[205];
                    int labelW = stringWidth(infoFont, s);
                    int spaceW = stringWidth(infoFont, " ");
                    int sumW = labelW + spaceW + iconW;
                    int extra;
                    if (infoRaining) {
                        extra = fontInfo[infoFont + 3] + iconW;
                    } else {
                        extra = 0;
                    }
                    int totW = sumW + extra;
                    int labelY = rowY + (rowH - fontH) / 2;
                    int iconY = rowY + (rowH - iconH) / 2;
                    int labelX = 3 + (boxW - totW) / 2;
                    graphics.setColor(blendColor(16777215, 6324400, fadeProgressFor(8)));
                    drawString(infoFont, graphics, s, labelX, labelY, Graphics.TOP | Graphics.LEFT);
                    int iconX = labelX + (labelW + spaceW);
                    drawCell(iconSlot, graphics, infoWeather, iconX, iconY);
                    if (infoRaining) {
                        drawCell(iconSlot, graphics, 3, iconX + (iconW + spaceW), iconY);
                    }
                    return;
                }
            default:
                return;
        }
    }

    private static void handleKey(int screen, int key) {
        switch (screenTypes[screen]) {
            case 1:
                {
                    int actions;
                    // On the race screen, fire answers an open message first. Otherwise it is
                    // recorded in pendingKeys.
                    if (((actions = GameCanvas.mapKey(key)) & 0x10) != 0) {
                        if (messageBox != -1) {
                            answerRaceMessage(0);
                            return;
                        }
                        pendingKeys |= actions;
                    }
                    return;
                }
            case 2:
                {
                    int actions;
                    if ((actions = GameCanvas.mapKey(key)) == 16) {
                        handleSelect(screen, 0);
                        return;
                    }
                    if (actions == 1) {
                        // The neighbour index wraps, and the selection moves only if that item is
                        // enabled. A disabled neighbour leaves the selection where it is.
                        int previous = wrapModulo(focusIndex - 1, 0, indexList.length);
                        if (enabled[previous]) {
                            focusIndex--;
                            return;
                        }
                    } else if (actions == 2) {
                        int next = wrapModulo(focusIndex + 1, 0, indexList.length);
                        if (enabled[next]) {
                            focusIndex++;
                        }
                    }
                    return;
                }
            case 3:
                {
                    // No input is handled while busy. Fire goes to handleDialogKey when there is no
                    // child screen or the child is of type 6 or higher. Any other key is passed on
                    // to the child.
                    if (!isFadeActive(-1)) {
                        if (GameCanvas.mapKey(key) == 16) {
                            if (childScreens[screen] == -1) {
                                handleDialogKey(screen, 0);
                                return;
                            }
                            int child = childScreens[screen];
                            if (screenTypes[child] >= 6) {
                                handleDialogKey(screen, 0);
                                return;
                            }
                        }
                        if (childScreens[screen] != -1) {
                            handleKey(childScreens[screen], key);
                        }
                    }
                    return;
                }
            case 4:
                {
                    // multi-tap text entry on the digit keys
                    if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
                        int digit = key - Canvas.KEY_NUM0;
                        // While the cursor is on an existing character, pressing a key that holds
                        // that character cycles to the key's next letter, wrapping at the end. If
                        // the character is not on this key, the key's first letter is appended and
                        // then committed.
                        if (inputCursor < inputBuffer.length()) {
                            int charIndex = 0;
                            while (true) {
                                if (charIndex >= keyLetters[digit].length()) {
                                    if (inputBuffer.length() < inputMaxLen) {
                                        inputBuffer.append(keyLetters[digit].charAt(0));
                                    }
                                    moveEditCaret();
                                    break;
                                }
                                if (keyLetters[digit].charAt(charIndex) == inputBuffer.charAt(inputCursor)) {
                                    inputBuffer.setCharAt(inputCursor, keyLetters[digit].charAt(wrapModulo(charIndex + 1, 0, keyLetters[digit].length())));
                                    break;
                                }
                                charIndex++;
                            }
                        } else if (inputBuffer.length() < inputMaxLen) {
                            inputBuffer.append(keyLetters[digit].charAt(0));
                        }
                        keyTimer = 0;
                        return;
                    }
                    if (key == -8) {
                        deleteEditChar();
                    }
                    break;
                }
            case 6:
                {
                    int actions = GameCanvas.mapKey(key);
                    // Left goes to the previous page, and right or fire to the next, wrapping over
                    // optionValues.length. A single page ignores these keys.
                    if (optionNames != null && optionNames.length > 1) {
                        if (actions == 4) {
                            showOptionAt(wrapModulo(optionIndex - 1, 0, optionValues.length));
                            return;
                        }
                        if (actions == 8 || actions == 16) {
                            showOptionAt(wrapModulo(optionIndex + 1, 0, optionValues.length));
                        }
                    }
                    return;
                }
            default:
                break;
        }
    }

    private static boolean handleSoftKey(int screen, int command) {
        switch (screenTypes[screen]) {
            case 1:
                {
                    if (isMessageShown()) {
                        answerRaceMessage(command);
                    } else {
                        // A command during the race pauses it and opens screen 25 with the pause
                        // cursor at the first entry, unless a message is up. In that case the
                        // command answers the message.
                        pauseMenuFocus = 0;
                        setRunning(false);
                        startFade(25, 257, 1);
                    }
                    return true;
                }
            case 2:
                return handleSelect(screen, command);
            case 3:
                return handleDialogKey(screen, command);
            case 4:
                {
                    if (command == 0) {
                        // Confirm only moves on when some text has been entered; empty input is
                        // ignored.
                        if (inputBuffer.toString().length() > 0) {
                            runSlotAction(screen, 7);
                        }
                    } else if (command == 1) {
                        deleteEditChar();
                    }
                    return true;
                }
            case 6:
                if (command == 0 && optionNames != null && optionNames.length > 1) {
                    showOptionAt(wrapModulo(optionIndex + 1, 0, optionValues.length));
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    private static void updateScreen(int slot) {
        switch (screenTypes[slot]) {
            case 1:
                if (isMessageShown()) {
                    updateSlider();
                    return;
                }
                // Nothing is simulated after the race has ended or while busy.
                if (!paused && !isFadeActive(-1)) {
                    boolean proceed = true;
                    if (gameMode == 3) {
                        // In mode 3 the simulation advances only on frames where a remote frame
                        // has arrived, which keeps both sides stepping together. Local steering is
                        // not read here.
                        proceed = remoteFrameReady;
                    } else {
                        int steering = collectInput();
                        players[playerIndex].driver.applyInput(steering);
                    }
                    if (proceed) {
                        if (gameMode > 2) {
                            // In the networked modes both network cars get an input each frame:
                            // the local car gets localInput and the other car gets remoteInput. 1
                            // - playerIndex selects the other car because only two players exist.
                            raceDrivers[playerIndex].applyInput(localInput);
                            raceDrivers[1 - playerIndex].applyInput(remoteInput);
                        }
                        // stateTime measures time spent in the current race state.
                        stateTime += getStepTime();
                        if (racePhase == 1) {
                            if (shouldAskTilt()) {
                                if (!isMessageShown()) {
                                    showRaceMessage(strings[110], true);
                                }
                            } else {
                                // countdownStep rises by at most one per frame, so no step is
                                // skipped even after a long frame. Steps come every 800 ms, and at
                                // 4000 ms (step 5) the race switches to state 2.
                                if (countdownStep < stateTime / 800) {
                                    countdownStep++;
                                }
                                if (stateTime > 4000) {
                                    setRacePhase(2);
                                }
                            }
                        } else if (racePhase == 2) {
                            // raceTime only runs in race state 2, so the countdown does not
                            // count toward lap times or tutorial timers.
                            raceTime += getStepTime();
                            int index = players.length;
                            // All controllers decide before any car moves, so every decision in a
                            // frame sees the same positions.
                            while (--index >= 0) {
                                players[index].driver.update();
                            }
                            for (int carIndex = 0; carIndex < players.length; carIndex++) {
                                players[carIndex].move();
                            }
                            // check every pair of cars still racing for a collision
                            for (int first = 0; first < players.length - 1; first++) {
                                if (!players[first].finished) {
                                    for (int second = first + 1; second < players.length; second++) {
                                        if (!players[second].finished && abs(players[first].z - players[second].z) < 78643
                                                && abs(players[first].x - players[second].x) < 131072) {
                                            int side = players[first].collisionSide(players[second]);
                                            players[first].resolveCollision(players[second], side);
                                        }
                                    }
                                }
                            }
                        }
                        // tutorial script
                        if (gameMode == 1) {
                            if (tutorialStep == 0) {
                                if (racePhase == 2 && raceTime >= 800) {
                                    if (isTiltSteering()) {
                                        showMessage(strings[181], false);
                                    } else {
                                        showMessage(strings[182], false);
                                    }
                                    tutorialStep = 1;
                                }
                            } else if (tutorialStep == 1) {
                                if (players[playerIndex].z >= 3932160) {
                                    showMessage(strings[183], false);
                                    saveCheckpoint();
                                    tutorialStep = 2;
                                }
                            } else if (tutorialStep == 2) {
                                if (players[playerIndex].z >= 9830400) {
                                    // Keeping health equal to checkpointHealth means the section was
                                    // passed without damage. On failure pendingNotice is set and
                                    // the step does not advance.
                                    if (players[playerIndex].health == checkpointHealth) {
                                        showMessage(strings[184], false);
                                        tutorialStep = 3;
                                    } else {
                                        showMessage(strings[185], false);
                                        pendingNotice = true;
                                    }
                                }
                            } else if (tutorialStep == 3) {
                                if (players[playerIndex].z >= 11796480) {
                                    if (isTiltSteering()) {
                                        showMessage(strings[186], false);
                                    } else {
                                        showMessage(strings[187], false);
                                    }
                                    tutorialStep = 4;
                                }
                            } else if (tutorialStep == 4) {
                                if (players[playerIndex].z >= 13107200) {
                                    showMessage(strings[188], false);
                                    saveCheckpoint();
                                    tutorialStep = 5;
                                }
                            } else if (tutorialStep == 5) {
                                if (players[playerIndex].z >= 18350080) {
                                    if (players[playerIndex].health == checkpointHealth) {
                                        showMessage(strings[184], false);
                                        tutorialStep = 6;
                                    } else {
                                        showMessage(strings[185], false);
                                        pendingNotice = true;
                                    }
                                }
                            } else if (tutorialStep == 6) {
                                if (players[playerIndex].z >= 19005440) {
                                    showMessage(strings[189], false);
                                    Actor rival = players[1];
                                    Actor player = players[playerIndex];
                                    // The rival is placed 655360 (10.0 in 16.16) ahead at half the
                                    // player's speed with AI off.
                                    rival.z = player.z + 655360;
                                    rival.speed = player.speed / 2;
                                    rival.setGhost(false, false);
                                    saveCheckpoint();
                                    tutorialStep = 7;
                                }
                            } else if (tutorialStep == 7) {
                                if (players[playerIndex].z >= 23592960) {
                                    showMessage(strings[185], false);
                                    pendingNotice = true;
                                }
                            } else if (tutorialStep == 8) {
                                if (raceTime >= scriptDeadline) {
                                    showMessage(strings[184], false);
                                    players[1].setGhost(true, true);
                                    tutorialStep = 9;
                                }
                            } else if (tutorialStep == 9) {
                                if (players[playerIndex].z >= 23592960) {
                                    showMessage(strings[190], false);
                                    saveCheckpoint();
                                    tutorialStep = 10;
                                }
                            } else if (tutorialStep == 10) {
                                // Taking damage here is the goal: it moves to step 11 and waits
                                // 2000 ms of race time before the next message.
                                if (players[playerIndex].health < checkpointHealth) {
                                    tutorialStep = 11;
                                    scriptDeadline = raceTime + 2000;
                                } else if (players[playerIndex].z >= 26869760) {
                                    showMessage(strings[185], false);
                                    pendingNotice = true;
                                }
                            } else if (tutorialStep == 11) {
                                if (raceTime >= scriptDeadline) {
                                    showMessage(strings[191], false);
                                    tutorialStep = 12;
                                }
                            } else if (tutorialStep == 12) {
                                if (players[playerIndex].z >= 26869760) {
                                    showMessage(strings[192], false);
                                    saveCheckpoint();
                                    tutorialStep = 13;
                                }
                            } else if (tutorialStep == 13) {
                                // Step 13 waits for controller state 2 and step 14 waits for
                                // controller state 1. Passing the distance limit first counts as a
                                // failure.
                                if (players[playerIndex].driver.state == 2) {
                                    if (isTiltSteering()) {
                                        showMessage(strings[193], false);
                                    } else {
                                        showMessage(strings[194], false);
                                    }
                                    tutorialStep = 14;
                                } else if (players[playerIndex].z >= 31457280) {
                                    showMessage(strings[185], false);
                                    pendingNotice = true;
                                }
                            } else if (tutorialStep == 14) {
                                if (players[playerIndex].driver.state == 1) {
                                    showMessage(strings[195], false);
                                    tutorialStep = 15;
                                }
                            } else if (tutorialStep == 15 && players[playerIndex].getLap() == 3) {
                                showMessage(strings[196], false);
                                tutorialStep = 16;
                            }
                        }
                        // A car is out when its health reaches 0, or when it has no fuel and has
                        // stopped. In mode 3 the opponent is checked the same way.
                        if (players[playerIndex].health <= 0) {
                            showRaceMessage(strings[111], false);
                        } else if (players[playerIndex].fuel <= 0 && players[playerIndex].speed <= 0) {
                            showRaceMessage(strings[112], false);
                        }
                        if (gameMode == 3) {
                            if (opponentPlayer().health <= 0) {
                                showRaceMessage(strings[113], false);
                            } else if (opponentPlayer().fuel <= 0 && opponentPlayer().speed <= 0) {
                                showRaceMessage(strings[114], false);
                            }
                            // In mode 3 a car that has finished drives on by autopilot.
                            if (opponentPlayer().getLap() > raceLaps) {
                                opponentPlayer().driver.autopilot();
                            }
                            if (players[playerIndex].getLap() > raceLaps) {
                                players[playerIndex].driver.autopilot();
                            }
                        }
                        assignRanks();
                        if (isRaceOver()) {
                            if (gameMode == 3) {
                                // The sync counter restarts when a networked race ends.
                                linkStep = 0;
                            }
                            int improvement;
                            // A record message is shown only for race types 1 and 2 at stage 8,
                            // when the player is not disqualified and improved on the track's record.
                            if ((sessionType == 2 || sessionType == 1) && currentMode == 8 && !players[playerIndex].isRetired()
                                    && (improvement = getImprovement(currentLevel, players[playerIndex].finishTime)) > 0) {
                                String timeText = formatTime(improvement);
                                showRaceMessage(replaceAll(strings[115], "%1", timeText), false);
                            }
                            // showRaceMessage may open a message. Results then wait until that message
                            // is gone, and this check repeats every frame.
                            if (!isMessageShown()) {
                                endRace();
                            }
                        }
                    }
                }
                return;
            case 2:
                {
                    // With fewer than three visible items there is nothing to centre, so the
                    // scroll snaps straight to the selection.
                    if (visibleRowCount() < 3) {
                        scrollPos = focusIndex << 16;
                        return;
                    }
                    // Shift binds looser than minus, so this is (focusIndex - 1) << 16. That
                    // keeps the selected item in the middle of three visible rows.
                    int target = focusIndex - 1 << 16;
                    if (scrollPos < target) {
                        // The list scrolls at 2 items per second in 16.16 and is clamped so it
                        // never overshoots. For example, a 50 ms frame moves 6553, about 0.1 item.
                        scrollPos = min(scrollPos += 131072 * GameCanvas.getFrameDelay() / 1000, target);
                        return;
                    }
                    if (scrollPos > target) {
                        scrollPos = max(scrollPos -= 131072 * GameCanvas.getFrameDelay() / 1000, target);
                    }
                    return;
                }
            case 3:
                {
                    if (childScreens[slot] != -1) {
                        updateScreen(childScreens[slot]);
                    }
                    return;
                }
            case 4:
                blinkTimer += GameCanvas.getFrameDelay();
                // If no digit is pressed for more than 1000 ms, the pending character is
                // committed. keyTimer is reset on every digit press.
                if ((keyTimer += GameCanvas.getFrameDelay()) > 1000) {
                    moveEditCaret();
                }
                return;
            case 5:
                idleTicks += GameCanvas.getFrameDelay();
                // At most one queued event is handled per frame, and only while nothing is busy.
                // The queue is empty when tail equals head, and indices wrap at 64.
                if (!isFadeActive(-1) && queueTail != queueHead) {
                    dispatchCommand(commandQueue[queueTail]);
                    commandsRun++;
                    queueTail = (queueTail + 1) % 64;
                }
                return;
            case 6:
                updateSlider();
                return;
            case 7:
                if (scrollTimer > 0) {
                    int delta = GameCanvas.getFrameDelay();
                    scrollTimer -= delta;
                    if (scrollOffset < scrollRow << 16) {
                        // The offset moves toward scrollRow at one line per 300 ms. For example,
                        // a 30 ms frame adds 6553, about 0.1 line.
                        scrollOffset += (delta << 16) / 300;
                    } else if (scrollOffset > scrollRow << 16) {
                        scrollOffset -= (delta << 16) / 300;
                    }
                }
                if (scrollTimer <= 0) {
                    // When the timer runs out the offset snaps to the exact line, which removes
                    // rounding left over from the per-frame steps.
                    scrollOffset = scrollRow << 16;
                    int held = GameCanvas.keyState;
                    int step = 0;
                    if (held == 1) {
                        step = -1;
                        scrollTimer = 300;
                    } else if (held == 2) {
                        step = 1;
                        scrollTimer = 300;
                    }
                    // Math.max with 0 keeps the upper bound from going negative when the text has
                    // fewer lines than fit on screen.
                    scrollRow = clamp(scrollRow + step, 0, Math.max(rowCount - visibleTableRows, 0));
                }
                return;
            case 8:
                if (upgradeTimer > 0) {
                    upgradeTimer -= GameCanvas.getFrameDelay();
                }
                if (upgradeTimer <= 0) {
                    // Keep this alias of the previous bonuses. computeBonuses assigns a fresh
                    // array to statBonuses, so after a level change displayedStats still holds the
                    // old values and the bars can animate from old to new. If computeBonuses
                    // refilled the same array in place, the animation would have nothing to start
                    // from.
                    displayedStats = statBonuses;
                    upgradeChanged = 0;
                    int held;
                    if ((held = GameCanvas.keyState) == 1) {
                        // The cursor wraps over the 2 upgrade rows, and each row's level wraps
                        // over 3 values (0 to 2).
                        upgradeCursor = wrapModulo(upgradeCursor - 1, 0, 2);
                        upgradeTimer = 300;
                        return;
                    }
                    if (held == 2) {
                        upgradeCursor = wrapModulo(upgradeCursor + 1, 0, 2);
                        upgradeTimer = 300;
                        return;
                    }
                    if (held == 4) {
                        int level;
                        // The level before the change is stored in previousLevel for drawGarage.
                        previousLevel = level = upgradeLevels[upgradeCursor];
                        upgradeLevels[upgradeCursor] = wrapModulo(level - 1, 0, 3);
                        computeBonuses();
                        upgradeChanged = 1;
                        upgradeTimer = 300;
                        return;
                    }
                    if (held == 8) {
                        int level;
                        previousLevel = level = upgradeLevels[upgradeCursor];
                        upgradeLevels[upgradeCursor] = wrapModulo(level + 1, 0, 3);
                        computeBonuses();
                        upgradeChanged = 1;
                        upgradeTimer = 300;
                    }
                }
                return;
            case 10:
                {
                    if (infoScrolls && infoScroll == infoScrollTarget) {
                        int limit = textScrollRange() - textViewRange();
                        // A new line step is taken only after the previous scroll has reached its
                        // target. Each step is 65536 (one line), clamped to the scrollable height.
                        if (GameCanvas.keyState == 1) {
                            infoScrollTarget = clamp(infoScrollTarget - 65536, 0, limit);
                        } else if (GameCanvas.keyState == 2) {
                            infoScrollTarget = clamp(infoScrollTarget + 65536, 0, limit);
                        }
                    }
                    // The scroll speed is 3.0 per second in 16.16. For example, a 40 ms frame
                    // gives a step of 7864.
                    int step = 196608 * GameCanvas.getFrameDelay() / 1000;
                    if (infoScroll < infoScrollTarget) {
                        infoScroll = min(infoScroll + step, infoScrollTarget);
                        return;
                    }
                    if (infoScroll > infoScrollTarget) {
                        infoScroll = max(infoScroll - step, infoScrollTarget);
                    }
                    break;
                }
            default:
                break;
        }
    }

    private static void runSlotAction(int slot, int action) {
        handleCommand(screenIds[slot], action);
    }

    private static void showMessage(String text, boolean modal) {
        // Any open message is closed first, so messageBox never refers to more than one dialog.
        // Text and modality are kept so refreshMessage can rebuild it.
        closeMessage();
        messageBox = allocateOptions(null, new String[]{expandTags(text)}, 4, 2);
        messageModal = modal;
        itemText = text;
    }

    public static final void refreshMessage() {
        if (isMessageShown()) {
            showMessage(itemText, messageModal);
        }
    }

    private static boolean isMessageShown() {
        if (messageBox != -1) {
            return true;
        }
        return false;
    }

    private static void closeMessage() {
        if (messageBox != -1) {
            releaseSlot(messageBox);
            messageBox = -1;
            itemText = null;
        }
    }

    /**
     * messageBox is cleared but messageText is left unchanged.
     */
    private static int allocateRaceView() {
        int result = allocSlot(1);
        messageBox = -1;
        return result;
    }

    private static void resetUpgrades() {
        // Both upgrade categories start at level 1, the middle of 0 to 2.
        upgradeLevels[0] = 1;
        upgradeLevels[1] = 1;
    }

    // 16.16 fixed-point value of a car stat with the given bonus
    private static int statValue(int stat, byte bonus) {
        int base;
        // The special car always uses row 3 of carStats instead of the selected car.
        if (useSpecialCar) {
            base = carStats[3][stat];
        } else {
            base = carStats[selectedCar][stat];
        }
        // The result is 1.0 in 16.16 plus (base + bonus) steps of statScales[stat]. For example,
        // base 2 with bonus 1 adds 3 * statScales[stat].
        return 65536 + (base + bonus) * statScales[stat];
    }

    private static int upgradedStat(int stat) {
        int base;
        if (useSpecialCar) {
            base = carStats[3][stat];
        } else {
            base = carStats[selectedCar][stat];
        }
        return 65536 + (base + statBonuses[stat]) * statScales[stat];
    }

    private static final void computeBonuses() {
        // A new array is allocated on every call, never reused; updateScreen relies on this to
        // keep the previous bonuses in displayedStats.
        statBonuses = new int[4];
        int stat = 4;
        while (--stat >= 0) {
            statBonuses[stat] = 0;
        }
        // Each stat bonus is the sum over both categories of the bonus at the level chosen for
        // that category.
        int category = 2;
        while (--category >= 0) {
            int level = upgradeLevels[category];
            int bonusStat = 4;
            while (--bonusStat >= 0) {
                statBonuses[bonusStat] += upgradeBonuses[category][level][bonusStat];
            }
        }
    }

    private static void drawGarage(Graphics graphics) {
        int top = 3 + textLineHeight + 1;
        int garageHeight = getPanelHeight(garageTitle);
        int left = (GameCanvas.screenWidth - GameState.panelWidth) / 2;
        int rowHeight = getLineHeight(garageFont) + getLineSpacing(garageFont) + 4;
        // fade and slide are 16.16 progress values clamped to 0..65536. Rows and bars are drawn
        // only while fade is below 1.0.
        int fade = min(2 * fadeProgressFor(8), 65536);
        int slide = max(2 * fadeProgressFor(4) - 65536, 0);
        int shift = computeOffset(top + garageHeight, fadeProgressFor(2));
        int panelTop;
        int rowsTop;
        int cursorTop;
        // This chained assignment computes panelTop, then rowsTop 13 px below it, then cursorTop
        // for the selected row, with rows spaced rowHeight + 2 apart.
        int cursorShift = computeOffset((cursorTop = (rowsTop = (panelTop = top + shift) + 8 + 5) + upgradeCursor * (rowHeight + 2)) + barHeight, slide);
        int bottomShift = computeOffset(cursorTop + rowHeight - panelTop, slide);
        drawPanel(graphics, 3, panelTop + cursorShift, frameWidth, cursorTop - panelTop + 2, 20, true);
        drawPlainPanel(graphics, 3, cursorTop + rowHeight + bottomShift - 1, frameWidth, panelTop + garageHeight - (cursorTop + rowHeight + bottomShift) + 1, 12);
        int y = rowsTop;
        if (fade < 65536) {
            for (int row = 0; row < 2; row++) {
                boolean selected;
                int level;
                // while a level change animates, the selected row still shows the old level
                if ((selected = upgradeCursor == row) && upgradeChanged != 0 && upgradeTimer > 150) {
                    level = GameState.previousLevel;
                } else {
                    level = upgradeLevels[row];
                }
                String label = (new String[]{strings[197], strings[198]})[row];
                String value = (new String[][]{{strings[199], strings[200], strings[201]}, {strings[202], strings[203], strings[204]}})[row][level];
                int rowMidY = y + rowHeight / 2;
                int textY = y;
                int lineOffset = getLineHeight(garageFont);
                int font;
                if (!selected) {
                    drawPanelFrame(graphics, left, textY, GameState.panelWidth, rowHeight, fadeProgressFor(8), false);
                    font = loadFont(67);
                } else {
                    font = loadFont(68);
                }
                textY += 2;
                drawString(font, graphics, label, GameCanvas.screenWidth / 2, textY, Graphics.TOP | Graphics.HCENTER);
                drawString(font, graphics, value, GameCanvas.screenWidth / 2, textY + lineOffset, Graphics.TOP | Graphics.HCENTER);
                drawMenuArrow(graphics, left + arrowInset, 1, rowMidY, GameState.arrowY, selected, fade);
                drawMenuArrow(graphics, left + GameState.panelWidth - arrowInset, -1, rowMidY, GameState.arrowY, selected, fade);
                y += rowHeight + 2;
            }
            y += 6;
            int icons;
            int iconH = getCellHeight(icons = ensureSheet(31));
            int iconW = getCellWidth(icons);
            // Four icons share the panel width minus 16 px of margin, leaving three equal gaps
            // between them.
            int gap = (frameWidth - 16 - (iconW << 2)) / 3;
            int iconY;
            int statBarHeight = (iconY = GameCanvas.screenHeight - footerHeight - 8 - iconH + shift) - y - 2;
            int statBarWidth = (iconW << 1) / 3;
            int barInset = (iconW - statBarWidth) / 2;
            int x = 11;
            for (int stat = 0; stat < 4; stat++) {
                drawCell(icons, graphics, stat, x, iconY);
                int value;
                if (upgradeTimer > 0) {
                    // The bar value is blended between new and previous bonuses, weighted by
                    // upgradeTimer / 300 in 16.16. That weight goes from 1.0 to 0 as the timer
                    // runs down.
                    value = lerpFixed(statBonuses[stat] << 16, displayedStats[stat] << 16, (upgradeTimer << 16) / 300);
                } else {
                    value = displayedStats[stat] << 16;
                }
                // The bonus is offset by 196608 (3.0) and divided by 393216 (6.0) before scaling
                // to the bar height minus 2 px.
                int fillHeight = (statBarHeight - 2) * divideFixed(value + 196608, 393216) >> 16;
                int barX = x + barInset;
                int barMid = barX + statBarWidth / 2;
                drawVerticalLine(graphics, barX, y, statBarHeight, 1, blendColor(barColors[0], 6324400, fade));
                drawVerticalLine(graphics, barX + 1, y, statBarHeight, 1, blendColor(barColors[1], 6324400, fade));
                drawVerticalLine(graphics, barX + 2, y, statBarHeight, 1, blendColor(barColors[2], 6324400, fade));
                drawVerticalLine(graphics, barX + 3, y, statBarHeight, 0, blendColor(barColors[3], 6324400, fade));
                fillRect(graphics, barX + 4, y, barMid - barX - 4, statBarHeight, blendColor(barColors[4], 6324400, fade));
                fillRect(graphics, barMid, y, barX + statBarWidth - 3 - barMid, statBarHeight, blendColor(barColors[5], 6324400, fade));
                drawVerticalLine(graphics, barX + statBarWidth - 3, y, statBarHeight, 0, blendColor(barColors[6], 6324400, fade));
                drawVerticalLine(graphics, barX + statBarWidth - 2, y, statBarHeight, -1, blendColor(barColors[7], 6324400, fade));
                drawVerticalLine(graphics, barX + statBarWidth - 1, y, statBarHeight, -1, blendColor(barColors[8], 6324400, fade));
                if (fillHeight > 0) {
                    int fillTop = y + statBarHeight - fillHeight - 1;
                    int fillBottom = y + statBarHeight - 2;
                    drawLine(graphics, barX + 1, fillTop, barX + 1, fillBottom, blendColor(fillColors[0], 6324400, fade));
                    drawLine(graphics, barX + 2, fillTop, barX + 2, fillBottom, blendColor(fillColors[1], 6324400, fade));
                    drawLine(graphics, barX + 3, fillTop, barX + 3, fillBottom, blendColor(fillColors[2], 6324400, fade));
                    fillRect(graphics, barX + 4, fillTop, barMid - barX - 4, fillHeight, blendColor(fillColors[3], 6324400, fade));
                    fillRect(graphics, barMid, fillTop, barX + statBarWidth - 3 - barMid, fillHeight, blendColor(fillColors[4], 6324400, fade));
                    drawLine(graphics, barX + statBarWidth - 3, fillTop, barX + statBarWidth - 3, fillBottom, blendColor(fillColors[5], 6324400, fade));
                    drawLine(graphics, barX + statBarWidth - 2, fillTop, barX + statBarWidth - 2, fillBottom, blendColor(fillColors[6], 6324400, fade));
                }
                x += gap + iconW;
            }
        }
    }

    private static int allocateMenu(int itemId) {
        int slot = allocSlot(2);
        labels = null;
        indexList = null;
        setScrollMode(false);
        focusIndex = 0;
        scrollPos = 0;
        screenIds[slot] = itemId;
        return slot;
    }

    private static void setScrollMode(boolean scrollable) {
        GameState.scrollable = scrollable;
        // 10 pixels of padding are taken off, 5 at the top and 5 at the bottom.
        int height = getPanelHeight(12) - 10;
        int usable;
        if (GameState.scrollable) {
            // A scrollable list also gives up room for the arrow image plus 10 pixels, as
            // paintMenu leaves above its rows.
            usable = height - getImageHeight(ensureImage(1)) - 10;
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

    private static void showMenu(int slot, String[] labels, int[] indexList) {
        boolean[] enabled = new boolean[labels.length];
        int index = labels.length;
        while (--index >= 0) {
            enabled[index] = true;
        }
        showMenuWithEnabled(slot, labels, indexList, enabled);
    }

    private static void showMenuWithEnabled(int slot, String[] labels, int[] indexList, boolean[] enabled) {
        showMenuFull(slot, labels, indexList, enabled, null, null);
    }

    private static void showMenuFull(int slot, String[] labels, int[] indexList, boolean[] enabled, String[] subLabels,
            int[] subValues) {
        GameState.labels = labels;
        GameState.indexList = indexList;
        GameState.enabled = enabled;
        GameState.subLabels = subLabels;
        GameState.subValues = subValues;
        focusIndex = 0;
        scrollPos = computeViewOffset(slot);
    }

    private static void setFocusIndex(int slot, int focusIndex) {
        GameState.focusIndex = focusIndex;
        scrollPos = computeViewOffset(slot);
    }

    private static int focusOffset() {
        return wrapModulo(focusIndex, 0, indexList.length);
    }

    private static void paintMenu(int slot, Graphics graphics) {
        int firstRow = scrollPos >> 16;
        // Keeps the highlighted row on screen, and off the top row when at least 3 rows show.
        int focusRow = clamp(focusIndex, visibleRowCount() < 3 ? firstRow : firstRow + 1, firstRow + 2);
        int arrowImage = ensureImage(1);
        int top = 3 + textLineHeight + 1;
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
        int rows = min(indexList.length, visibleRows);
        // No gap after the last row: 5 rows of 18 take 98 pixels.
        int listHeight = rows * (contentHeight + 2) - 2;
        int listY = listTop + (listSpace - listHeight) / 2;
        // Pixel shift from the fractional part of scrollPos. Half a row (0x8000) with a row step
        // of 20 gives 10.
        int rowShift = wrapModulo(scrollPos, 0, 65536) * (contentHeight + 2) >> 16;
        // The highlight starts moving only in the second half of the fade.
        int highlightProgress = max(2 * fadeProgressFor(4) - 65536, 0);
        int focusY = listY - rowShift + (focusRow - firstRow) * (contentHeight + 2);
        int upperOffset = computeOffset(focusY + barHeight, highlightProgress);
        int lowerOffset = computeOffset(focusY + contentHeight - panelTop, highlightProgress);
        // The panel is drawn in two parts, above and below the focused row. The highlight offsets
        // move the parts apart as the highlight fades in.
        drawPanel(graphics, 3, panelTop + upperOffset, frameWidth, focusY - panelTop + 2, 20, true);
        drawPlainPanel(graphics, 3, focusY + contentHeight + lowerOffset - 1, frameWidth,
                panelTop + height - (focusY + contentHeight + lowerOffset) + 1, 12);
        graphics.setClip(0, panelTop + 5 + upperOffset, GameCanvas.screenWidth, innerHeight);
        if (scrollable) {
            drawImageSlot(arrowImage, graphics, GameCanvas.screenWidth / 2, innerTop + upperOffset + 5, Graphics.TOP | Graphics.HCENTER);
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
                        drawString(loadFont(68), graphics, label, cellX + panelWidth / 2, y + contentHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                    }
                } else if (enabled[index]) {
                    drawCellBox(graphics, y, labels[index], progress);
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
                    drawLabelCentered(graphics, cellX + 2, y, contentHeight, subLabel, label, value, loadFont(68));
                }
            } else if (enabled[index]) {
                String subLabel = subLabels[index];
                String label = labels[index];
                int value = subValues[index];
                if (progress < 65536) {
                    drawBoxedLabel(graphics, cellX, y, panelWidth, contentHeight, subLabel, label, progress, value, false);
                }
            } else {
                String subLabel = subLabels[index];
                String label = labels[index];
                int value = subValues[index];
                if (progress < 65536) {
                    drawBoxedLabel(graphics, cellX, y, panelWidth, contentHeight, subLabel, label, progress, value, true);
                }
            }
            y += contentHeight + 2;
        }
        // The full-screen clip is restored before the edge frame, which draws outside the list.
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        drawSoftKeyIcon(graphics, indexList[wrapModulo(focusRow, 0, indexList.length)], 4);
    }

    private static boolean handleSelect(int slot, int key) {
        if (key == 0) {
            runSlotAction(slot, indexList[wrapModulo(focusIndex, 0, indexList.length)]);
            return true;
        }
        return false;
    }

    private static int computeViewOffset(int slot) {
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
        // -1 marks "no target" for the keys and "no child" for the slot.
        keyActions[slot][1] = -1;
        keyActions[slot][0] = -1;
        childScreens[slot] = -1;
        GameState.subtitle = subtitle;
        GameState.subtitleAlt = subtitleAlt;
        GameState.subtitleFlags = subtitleFlags;
        screenIds[slot] = itemId;
        return slot;
    }

    private static boolean handleDialogKey(int slot, int key) {
        if (!isFadeActive(-1)) {
            // A child slot gets the key first. If it consumes the key, this slot does nothing
            // more.
            if (childScreens[slot] != -1 && handleSoftKey(childScreens[slot], key)) {
                return true;
            }
            // Keys index this slot's target row. A target of -1 means the key does nothing.
            if (keyActions[slot][key] != -1) {
                runSlotAction(slot, keyActions[slot][key]);
            }
        }
        // This slot consumes every key, even while a fade is running.
        return true;
    }

    private static void setKeyAction(int slot, int key, int target) {
        keyActions[slot][key] = target;
    }

    /**
     * Any earlier child slot is freed before the new one replaces it.
     */
    private static void setChildSlot(int slot, int child) {
        if (childScreens[slot] != -1) {
            releaseSlot(childScreens[slot]);
            childScreens[slot] = -1;
        }
        childScreens[slot] = child;
    }

    private static int initTable(int itemId) {
        columnCount = 3;
        rowCount = 0;
        columnOffsets = new int[3];
        columnWidths = new int[3];
        columnAligns = new int[3];
        headers = new String[3];
        layoutDirty = true;
        scrollTimer = 0;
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
        cellIcons[row][column] = icon;
        layoutDirty = true;
    }

    private static void setColumnHeader(int column, String text, int align) {
        columnAligns[column] = align;
        headers[column] = text;
    }

    private static final int rowHeight() {
        return max(getLineHeight(loadFont(labelIds[0])), iconHeight);
    }

    private static final int tableWidth() {
        // With more rows than fit, the narrower width leaves room for the scroll bar.
        int width = rowCount > visibleTableRows ? innerLeft : barWidth;
        width -= 8;
        return width;
    }

    private static final void layoutTable() {
        int rowStep = rowHeight() + 1;
        int headerStep = contentHeight + 2;
        // Rows that fit under the header after the panel's 10 pixels of padding.
        visibleTableRows = (getPanelHeight(tableStyle) - 10 - barHeight - headerStep) / rowStep;
        int width = tableWidth();
        int font = loadFont(labelIds[0]);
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
        if (clip) {
            // Body cells clip to their column and the table's body rows.
            graphics.setClip(x, clipTop, width, clipHeight);
        }
        if (icon != -1) {
            drawCell(iconImage, graphics, icon, textX, y + (height - iconHeight) / 2);
            textX += iconWidth + 2;
        }
        // drop a leading "N. " prefix when the column is too narrow
        if (shortenLabels && text.length() > 3 && text.charAt(1) == '.') {
            text = text.substring(3, text.length());
        }
        drawString(font, graphics, text, textX, y, Graphics.TOP | Graphics.LEFT);
    }

    private static void paintTable(int slot, Graphics graphics) {
        if (layoutDirty) {
            layoutTable();
        }
        int top = 3 + textLineHeight + 1;
        int height = getPanelHeight(tableStyle);
        int y = top + computeOffset(top + height + barHeight, fadeProgressFor(2));
        drawPanel(graphics, 3, y, frameWidth, height, tableStyle, true);
        y += 5;
        int headerTextY = y + 2;
        int lineHeight = rowHeight();
        int boxWidth = contentWidth + 4;
        drawPanelFrame(graphics, 9, y, boxWidth, contentHeight, fadeProgressFor(8), false);
        for (int column = 0; column < columnCount; column++) {
            int cellLeft = 11 + columnOffsets[column];
            drawLabelCell(graphics, headers[column], cellLeft, headerTextY, columnWidths[column], lineHeight,
                    columnAligns[column], loadFont(labelIds[0]), -1, false);
        }
        int bodyTop = y + (contentHeight + 2);
        int rowsTop = bodyTop + 2;
        // Box height covers the shown rows, each with a 1-pixel gap, plus 4 pixels of padding.
        int bodyHeight = (lineHeight + 1) * Math.min(rowCount, visibleTableRows) + 4;
        int progress = fadeProgressFor(8);
        drawPanelFrame(graphics, 9, bodyTop, boxWidth, bodyHeight, progress, false);
        int lineColor = blendColor(frameColors[9], 6324400, progress);
        drawLine(graphics, 9, bodyTop + 2, 9, bodyTop + bodyHeight - 4, lineColor);
        drawLine(graphics, boxWidth + 9 - 1, bodyTop + 2, boxWidth + 9 - 1, bodyTop + bodyHeight - 4, lineColor);
        int rowsHeight = visibleTableRows * (rowHeight() + 1);
        graphics.setClip(11, rowsTop, tableWidth(), rowsHeight);
        clipTop = rowsTop;
        clipHeight = rowsHeight;
        int firstRow = scrollOffset >> 16;
        // One extra row is drawn for the partly visible row at the bottom, never past rowCount.
        int endRow = Math.min(rowCount, firstRow + visibleTableRows + 1);
        // Rows move up by the fractional part of the offset, in pixels.
        int rowY = rowsTop - ((scrollOffset & 0xffff) * (lineHeight + 1) >> 16);
        for (int row = firstRow; row < endRow; row++) {
            int font = loadFont(labelIds[rowFonts[row]]);
            for (int column = 0; column < columnCount; column++) {
                int cellLeft = 11 + columnOffsets[column];
                if (cells[row][column] != null) {
                    drawLabelCell(graphics, cells[row][column], cellLeft, rowY, columnWidths[column], lineHeight,
                            columnAligns[column], font, cellIcons[row][column], true);
                }
            }
            rowY += lineHeight + 1;
        }
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (rowCount > visibleTableRows) {
            // Dividing the 16.16 offset by rowCount gives fractions of the whole list. With 20
            // rows, 5 visible and offset 5<<16, the bar runs from 16384 (0.25) to 32768 (0.5).
            int from = scrollOffset / rowCount;
            int to = (scrollOffset + (visibleTableRows << 16)) / rowCount;
            drawScrollBar(graphics, 3 + frameWidth - 5, bodyTop, 5, bodyHeight, from, to);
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

    private static int allocateTextPanel(String text) {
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
        layoutText(optionValues[optionIndex], barWidth, textHeight, optionFlags);
        // relayout narrower to leave room for the scroll bar
        if (textScrolls = textViewRange() < textScrollRange()) {
            layoutText(optionValues[optionIndex], innerLeft, textHeight, optionFlags);
        }
    }

    private static void paintOptions(Graphics graphics) {
        if (menuMode == 1) {
            int height = textViewHeight + 10;
            int top = 3 + (boxHeight - height) / 2;
            int y = top + computeOffset(top + height + barHeight, fadeProgressFor(2));
            drawPanel(graphics, 3, y, frameWidth, height, optionStyle, true);
            // lastScroll holds the slider position used for this frame's text.
            lastScroll = sliderPos;
            drawText(graphics, 9, y + 5, false);
            return;
        }
        int top;
        int height;
        if (menuMode == 0) {
            top = 3 + textLineHeight + 1;
            height = getPanelHeight(optionStyle);
        } else {
            height = textViewHeight + 10 + barHeight;
            top = GameCanvas.screenHeight - footerHeight - height;
            // Mode 2 fills a backdrop behind the panel down to the footer.
            fillRect(graphics, 3, top + 1, frameWidth, height + footerHeight - borderWidth - 1, 1776411);
        }
        int y = top + computeOffset(top + height + barHeight, fadeProgressFor(2));
        drawPlainPanel(graphics, 3, y, frameWidth, height, optionStyle);
        int textY = y + 5;
        int textHeight = height - 10;
        if (textScrolls) {
            int from = divideFixed(sliderTarget, textScrollRange());
            int to = divideFixed(sliderTarget + textViewRange(), textScrollRange());
            drawScrollBar(graphics, 3 + frameWidth - 5, textY, 5, textHeight, from, to);
        }
        if (optionNames != null && optionNames.length > 1) {
            drawCellBox(graphics, textY,
                    new StringBuffer().append("< ").append(optionNames[optionIndex]).append(" ").append(optionIndex + 1)
                    .append("/").append(optionNames.length).append(" >").toString(), fadeProgressFor(8));
            int titleStep = contentHeight + 2;
            textY += titleStep;
            textHeight -= titleStep;
            drawSoftKeyIcon(graphics, 0, 4);
        }
        lastScroll = sliderPos;
        drawText(graphics, 9, textY + (textHeight - textViewHeight) / 2, true);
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
        inputCursor = (inputBuffer = new StringBuffer(text)).length();
        blinkTimer = 0;
        screenIds[slot] = targetId;
        GameState.editPrefix = editPrefix;
        return slot;
    }

    private static final void deleteEditChar() {
        // Truncates the buffer at the caret. When the caret is at the end, it first steps back
        // one, so the last character goes. The caret never drops below 0, so an empty buffer stays
        // empty.
        if (inputCursor >= inputBuffer.length()) {
            inputCursor = Math.max(inputCursor - 1, 0);
        }
        inputBuffer.setLength(inputCursor);
    }

    private static final void moveEditCaret() {
        // The caret never moves past the buffer length.
        if (inputCursor < inputBuffer.length()) {
            inputCursor++;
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

    /** Dispatches the command chosen on a menu screen; screen 25 opens the screen given by the action code. */
    private static void handleCommand(final int state, final int action) {
        // Action codes for screen 25: 264 opens the play menu, 301 the two-entry link menu, 252
        // options, 250 the help pages for screen 17, 251 the two-choice prompt, and 253 info
        // panel 24.
        if (state == 2) {
            // Keeps the focused entry of this menu before leaving it.
            mainMenuFocus = focusOffset();
            if (action == 10) {
                startFade(25, 264, 12);
            }
            else if (action == 11) {
                startFade(25, 301, 12);
            }
            else if (action == 12) {
                startFade(25, 252, 12);
            }
            else if (action == 13) {
                startFade(25, 250, 12);
            }
            else if (action == 14) {
                startFade(25, 251, 12);
            }
            else {
                startFade(25, 253, 12);
            }
        }
        else if (state == 31) {
            startFade(25, 301, 8);
        }
        else if (state == 27) {
            if (action == 4) {
                closeDiscovery();
            }
        }
        else if (state == 28) {
            if (action == 4) {
                BluetoothClient.cancelInquiry();
            }
        }
        else if (state == 29) {
            if (action == 4) {
                BluetoothClient.cancelServiceSearch();
            }
        }
        else if (state == 30) {
            if (action == 4) {}
        }
        else if (state == 26) {
            if (action == 1) {
                linkMenuFocus = 0;
                startFade(25, 255, 12);
            }
            else {
                linkMenuFocus = focusOffset();
                if (action == 302) {
                    startFade(25, 308, 12);
                }
                else if (action == 303) {
                    startFade(25, 309, 12);
                }
            }
        }
        else if (state == 32) {
            if (action == 4) {}
        }
        else if (state == 33) {
            if (action == 4) {
                showInfoPanel(34, null, strings[94], 2);
            }
        }
        else if (state == 34) {
            if (action == 2) {
                disconnect();
                if (currentMode == 8) {
                    startFade(25, 214, 1);
                }
                else {
                    startFade(25, 301, 1);
                }
            }
            else {
                showNotice(33, strings[95], 0);
            }
        }
        else if (state == 24) {
            if (action == 2) {
                stopAllPlayers();
                if (GameState.tiltSensor != null) {
                    GameState.tiltSensor.close();
                }
                // shutdown and tiltSensor.close run before destroyApp and notifyDestroyed.
                // tiltSensor is null until something assigns it, because the static block clears
                // it.
                GameState.instance.destroyApp(false);
                GameState.instance.notifyDestroyed();
            }
            else {
                startFade(25, 255, 12);
            }
        }
        else if (state == 3) {
            // Keeps the focused entry so this menu's position is not lost.
            playMenuFocus = focusOffset();
            if (action == 20) {
                // Quick race uses session type 0, mode 10 and level 18. Level 18 is the last entry
                // of trackGrip (58982) and is separate from the career levels 0..17. It has two fresh
                // actors, driven in the fixed order {0, 1}.
                GameState.sessionType = 0;
                currentMode = 10;
                GameState.paused = false;
                currentLevel = 18;
                rollWeather(18);
                GameState.cars = new Actor[] { new Actor(), new Actor() };
                GameState.cars[0].init();
                GameState.cars[1].init();
                GameState.drivers = new Actor[] { new Actor(), new Actor() };
                GameState.drivers[0].configure(0, GameState.cars[0], "", 0);
                GameState.drivers[1].configure(1, GameState.cars[1], "", 1);
                GameState.order = new int[] { 0, 1 };
                resetTutorial();
                startFade(25, 212, 2);
            }
            else if (action == 21) {
                GameState.sessionType = 1;
                GameState.paused = false;
                resetUpgrades();
                enterNameEntry();
            }
            else if (action == 22) {
                loadCareer();
                // A stored level strictly between 0 and 18 means a career in progress, so the
                // player is asked first through screen 277. Level 0 or the quick-race level 18
                // starts a new career directly.
                if (currentLevel < 18 && currentLevel > 0) {
                    startFade(25, 277, 12);
                }
                else {
                    startNewCareer();
                }
            }
            else if (action == 1) {
                startFade(25, 255, 12);
            }
        }
        else if (state == 4) {
            if (action == 7) {
                final String enteredName = GameState.inputBuffer.toString();
                if (GameState.playerName != enteredName) {
                    GameState.playerName = enteredName;
                    saveSettings();
                }
                // trackMenuFocus and teamMenuFocus hold the focus captured in states 6 and 5. Clearing
                // them makes the following lists start at their first entry.
                GameState.trackMenuFocus = 0;
                GameState.teamMenuFocus = 0;
                if (GameState.sessionType == 3) {
                    enterLinkTeamMenu();
                }
                else {
                    enterTeamMenu();
                }
            }
        }
        else if (state == 5) {
            GameState.teamMenuFocus = focusOffset();
            if (action == 6) {
                startFade(25, 257, 2);
            }
            else {
                // Team entries carry action codes from 150 upward, so action 153 selects page 3.
                GameState.playerTeam = action - 150;
                if (GameState.sessionType != 3) {
                    initActors();
                }
                if (GameState.sessionType == 2) {
                    enterTrackInfo();
                }
                else if (GameState.sessionType == 3) {
                    currentMode = 17;
                    // In link play, isHost is true only after hosting (action 308) and false after
                    // joining (action 309). The joining side shows the wait screen 312.
                    if (GameState.sessionType == 3 && !GameState.isHost) {
                        GameState.linkStep = 2;
                        startFade(25, 312, 2);
                    }
                    else {
                        // The host draws a value into linkSeed and reseeds raceRandom with it. From
                        // then on, raceRandom gives the same sequence for that seed.
                        GameState.linkSeed = (byte)randomRange(GameState.raceRandom, 0, 100);
                        GameState.raceRandom.setSeed(GameState.linkSeed);
                        startFade(25, 266, 12);
                    }
                }
                else {
                    enterTrackMenu();
                }
            }
        }
        else if (state == 6) {
            GameState.trackMenuFocus = focusOffset();
            if (action == 1) {
                if (currentMode == 3) {
                    enterTeamMenu();
                }
                else if (currentMode == 17) {
                    enterLinkTeamMenu();
                }
            }
            else {
                // Track-menu entries carry action codes from 100 upward. Action 100 selects track 0.
                selectTrack(action - 100);
            }
        }
        else if (state == 7) {
            if (action == 0) {
                if (GameState.sessionType == 3) {
                    enterCarSetup();
                }
                else if (GameState.qualifyingOn) {
                    currentMode = 6;
                    startFade(25, 268, 12);
                }
                else {
                    buildOrder();
                    enterCarSetup();
                }
            }
            else if (action == 6) {
                startFade(25, 257, 2);
            }
            else if (action == 1) {
                enterTrackMenu();
            }
        }
        else if (state == 8) {
            if (action == 0) {
                getPlayerActor().setStats(upgradedStat(0), upgradedStat(1), upgradedStat(2), upgradedStat(3), 458752);
                if (GameState.sessionType == 3) {
                    if (GameState.isHost) {
                        GameState.linkStep = 5;
                    }
                    else {
                        GameState.linkStep = 6;
                    }
                    startFade(25, 313, 2);
                }
                else if (currentMode == 6) {
                    currentMode = 9;
                    startFade(25, 213, 2);
                }
                else {
                    currentMode = 8;
                    startFade(25, 212, 2);
                }
            }
            else if (action == 1) {
                // Qualifying is offered only with qualifyingOn set, outside link play, and when not
                // already in mode 6. In every other case it goes back to the race weekend.
                if (currentMode != 6 && GameState.sessionType != 3 && GameState.qualifyingOn) {
                    enterQualifyingResults();
                }
                else {
                    enterTrackInfo();
                }
            }
        }
        else if (state == 9) {
            if (action == 0) {
                enterCarSetup();
            }
            else if (action == 6) {
                startFade(25, 257, 2);
            }
        }
        else if (state == 10) {
            if (action == 0) {
                if (GameState.sessionType == 2) {
                    enterDriverStandings();
                }
                else if (GameState.sessionType == 3) {
                    enterLinkTeamMenu();
                }
                else {
                    currentMode = 0;
                    startFade(25, 255, 12);
                }
            }
            else if (action == 6) {
                startFade(25, 257, 2);
            }
        }
        else if (state == 11) {
            if (action == 0) {
                enterTeamStandings();
            }
            else if (action == 1) {
                enterRaceResults();
            }
        }
        else if (state == 12) {
            if (action == 0) {
                // Level 17 is the last career round and leads to the final screen 276. Otherwise
                // the level is advanced before rollWeather, so the new round's weather is
                // rolled.
                if (currentLevel == 17) {
                    currentMode = 15;
                    startFade(25, 276, 12);
                }
                else {
                    rollWeather(++currentLevel);
                    enterTrackInfo();
                }
            }
            else if (action == 1) {
                enterDriverStandings();
            }
        }
        else if (state == 13) {
            if (action == 0) {
                currentMode = 0;
                startFade(25, 255, 12);
            }
            else if (action == 1) {
                enterTeamStandings();
            }
        }
        else if (state == 16) {
            if (action == 1) {
                saveSettings();
                GameState.repaintCount = 0;
                if (currentMode != 0) {
                    startFade(25, 258, 12);
                }
                else {
                    startFade(25, 255, 12);
                }
            }
            else if (action == 35) {
                GameState.qualifyingOn = !GameState.qualifyingOn;
                buildOptionsMenu(true);
            }
            else if (action == 30) {
                toggleSound();
                buildOptionsMenu(true);
            }
            else if (action == 33) {
                GameState.vibrateOn = !GameState.vibrateOn;
                buildOptionsMenu(true);
                vibrateIfEnabled();
            }
            else if (action == 34) {
                // Language cycles through the five entries of languageNames, so index 4 wraps to
                // 0. The menu is rebuilt with the new strings and focus is then put back on the
                // language entry, the one with action 34. If no entry has action 34, focus is left
                // as the rebuild set it.
                loadStrings((GameState.languageIndex + 1) % 5);
                buildOptionsMenu(true);
                int entry = GameState.indexList.length;
                while (--entry >= 0) {
                    if (GameState.indexList[entry] == 34) {
                        setFocusIndex(GameState.optionsMenuSlot, entry);
                        break;
                    }
                }
            }
            else if (action == 36) {
                GameState.tiltSteering = !GameState.tiltSteering;
                GameState.tiltAsked = true;
                buildOptionsMenu(true);
            }
        }
        else if (state == 17) {
            startFade(25, 255, 8);
        }
        else if (state == 18) {
            startFade(25, 255, 8);
        }
        else if (state == 0) {
            // Language entries carry action codes 51..55 (built under action 263), so subtracting
            // 51 gives an index 0..4 into languageNames.
            loadStrings(action - 51);
            saveSettings();
            startFade(25, 249, 12);
        }
        else if (state == 20) {
            pauseMenuFocus = focusOffset();
            // Actions 1 and 5 both resume. Difficulty above 2 is link play, which resumes through
            // the link instead of screen 200.
            if (action == 1 || action == 5) {
                if (GameState.sessionType > 2) {
                    waitForOpponent();
                }
                else {
                    startFade(25, 200, 2);
                }
            }
            else if (action == 24) {
                startFade(25, 261, 2);
            }
            else if (action == 12) {
                startFade(25, 252, 12);
            }
            else if (action == 13) {
                startFade(25, 259, 12);
            }
            else if (action == 40) {
                startFade(25, 260, 2);
            }
        }
        else if (state == 23) {
            startFade(25, 258, 12);
        }
        else if (state == 1) {
            if (action == 2) {
                toggleSound();
            }
            startFade(25, 255, 12);
        }
        else if (state == 21) {
            if (action == 2) {
                if (GameState.sessionType == 3) {
                    disconnect();
                }
                currentMode = 0;
                // With a nonzero racePhase the game returns through action 214. Otherwise it goes to
                // the main menu.
                if (GameState.racePhase != 0) {
                    startFade(25, 214, 2);
                }
                else {
                    startFade(25, 255, 8);
                }
            }
            else {
                startFade(25, 257, 2);
            }
        }
        else if (state == 22) {
            if (action == 2) {
                resetRace();
                // Restart walks players in grid order, so position is the grid place passed to
                // placeOnGrid. Player 0 stays manual in every mode. All players stay manual in game
                // modes 0 and 3. Every other player is switched to automatic.
                for (int position = 0; position < GameState.players.length; ++position) {
                    final int slot = order[position];
                    GameState.players[slot].placeOnGrid(GameState.gameMode, position);
                    if (slot != 0 && GameState.gameMode != 0 && GameState.gameMode != 3) {
                        GameState.players[slot].setGhost(true, true);
                    }
                    else {
                        GameState.players[slot].setGhost(false, false);
                    }
                    GameState.players[slot].reset();
                }
                resetTutorial();
                // Dropping pixels before resetState lets any pixel data held there be rebuilt for
                // the new race.
                GameState.pixels = null;
                resetState();
                if (GameState.sessionType > 2) {
                    waitForOpponent();
                }
                else {
                    startFade(25, 200, 2);
                }
            }
            else {
                startFade(25, 257, 2);
            }
        }
        else if (state == 14) {
            if (action == 2) {
                loadCareer();
                currentMode = 4;
                GameState.sessionType = 2;
                startFade(25, 200, 2);
            }
            else if (action == 3) {
                startFade(25, 278, 12);
            }
        }
        else if (state == 15) {
            if (action == 2) {
                startNewCareer();
            }
            else if (action == 3) {
                startFade(25, 264, 12);
            }
        }
        else if (state == 25) {
            if (action == 255) {
                showMainMenu(12);
            }
            else if (action == 256) {
                showMainMenu(2);
            }
            else if (action == 264) {
                showPlayMenu(12);
            }
            else if (action == 279) {
                playMusic(70);
                showPlayMenu(2);
            }
            else if (action == 265) {
                showNameMenu(12);
            }
            else if (action == 269) {
                showTeamMenu(12);
            }
            else if (action == 266) {
                showTrackMenu(12);
            }
            else if (action == 267) {
                showTrackInfo(12);
            }
            else if (action == 268) {
                showCarSetup(12);
            }
            else if (action == 272) {
                showQualifyingResults(GameState.rankCount);
            }
            else if (action == 273) {
                showRaceResults(GameState.rankCount);
            }
            else if (action == 274) {
                showDriverStandings(12);
            }
            else if (action == 275) {
                showTeamStandings(12);
            }
            else if (action == 276) {
                showSeasonResult(12);
            }
            else if (action == 257) {
                showPauseMenu(2);
            }
            else if (action == 258) {
                showPauseMenu(12);
            }
            else if (action == 212) {
                // The match type follows the session type: 1 and 2 place the grid first and use type 0,
                // link play uses type 3 with no placement here, and everything else uses type 1.
                switch (GameState.sessionType) {
                    case 1:
                    case 2: {
                        // Only items with status 1 take a grid spot, so an inactive item leaves no
                        // gap. Spots start at trackGrip[currentLevel] and step back 491 each. For
                        // slot 0 that gives 63569, 63078, 62587 and so on.
                        int placed = 0;
                        final int grip = GameState.trackGrip[GameState.currentLevel];
                        for (int position = 0; position < GameState.cars.length; ++position) {
                            if (GameState.cars[GameState.order[position]].driver.kind == 1) {
                                GameState.cars[GameState.order[position]].setPace(grip - placed * 491, 65536, 69468, 65536, 786432);
                                ++placed;
                            }
                        }
                        startMatch(0, GameState.currentLevel, GameState.cars, GameState.drivers, GameState.order);
                        break;
                    }
                    case 3: {
                        startMatch(3, GameState.currentLevel, GameState.cars, GameState.drivers, GameState.order);
                        break;
                    }
                    default: {
                        startMatch(1, GameState.currentLevel, GameState.cars, GameState.drivers, GameState.order);
                        break;
                    }
                }
            }
            else if (action == 213) {
                // Action 213 builds the grid from a working copy of order, so order itself is
                // passed to startMatch unchanged. The keys for sortIndices are each car's points
                // negated, indexed by car.
                final int[] grid = new int[GameState.cars.length];
                System.arraycopy(GameState.order, 0, grid, 0, grid.length);
                final int[] keys = new int[GameState.cars.length];
                int slot = GameState.cars.length;
                while (--slot >= 0) {
                    keys[slot] = -GameState.cars[slot].driver.points;
                }
                sortIndices(grid, keys);
                // swap random neighbours a fixed number of times
                int swaps = 15;
                while (--swaps >= 0) {
                    final int swap = randomRange(GameState.raceRandom, 0, GameState.cars.length - 1);
                    final int held = grid[swap];
                    grid[swap] = grid[swap + 1];
                    grid[swap + 1] = held;
                }
                // Same placement as the grid above, but following the shuffled grid instead of
                // order.
                final int grip = GameState.trackGrip[GameState.currentLevel];
                int placed = 0;
                for (int position = 0; position < GameState.cars.length; ++position) {
                    if (GameState.cars[grid[position]].driver.kind == 1) {
                        GameState.cars[grid[position]].setPace(grip - placed * 491, 65536, 69468, 65536, 786432);
                        ++placed;
                    }
                }
                startMatch(2, GameState.currentLevel, GameState.cars, GameState.drivers, GameState.order);
            }
            else if (action == 277) {
                showInfoPanel(14, GameState.strings[96], GameState.strings[97], 12);
            }
            else if (action == 278) {
                showInfoPanel(15, GameState.strings[98], GameState.strings[99], 12);
            }
            else if (action == 214) {
                // Actions 214..217 share the same reload sequence and differ only in the samples
                // pushed. Only 214 also resets the sub-state. Clearing the level before System.gc
                // lets its memory be reclaimed before new events are queued.
                setRacePhase(0);
                clearLevel();
                System.gc();
                queueInitialEvents();
                queuePauses(10);
                queueCommand(131142);
                queueCommand(4);
                showLoadingScreen(1, 2);
            }
            else if (action == 215) {
                // The warm-up is over: back in the menus, as the other race ends set it.
                currentMode = 0;
                clearLevel();
                System.gc();
                queueInitialEvents();
                queuePauses(10);
                queueCommand(131142);
                queueCommand(6);
                showLoadingScreen(1, 2);
            }
            else if (action == 216) {
                clearLevel();
                System.gc();
                queueInitialEvents();
                queuePauses(10);
                queueCommand(131142);
                queueCommand(7);
                showLoadingScreen(1, 2);
            }
            else if (action == 217) {
                clearLevel();
                System.gc();
                queueInitialEvents();
                queuePauses(10);
                queueCommand(9);
                queueCommand(131142);
                queueCommand(8);
                showLoadingScreen(1, 2);
            }
            else if (action == 249) {
                showInfoPanel(1, GameState.strings[100], GameState.strings[101], 12);
            }
            else if (action == 263) {
                // The language menu gives entry i the action code 51 + i, which state 0 turns back
                // into an index. Focus starts on the current language.
                final int titleSlot = allocateTitled(0, GameState.strings[37], null, -1);
                final int menuSlot = allocateMenu(0);
                final int[] actions = new int[5];
                for (int entry = 0; entry < actions.length; ++entry) {
                    actions[entry] = entry + 51;
                }
                showMenu(menuSlot, GameState.languageNames, actions);
                setFocusIndex(menuSlot, GameState.languageIndex);
                setChildSlot(titleSlot, menuSlot);
                showScreen(titleSlot, 2);
            }
            else if (action == 250) {
                showHelpPages(8, 17);
            }
            else if (action == 259) {
                showHelpPages(8, 23);
            }
            else if (action == 260) {
                showInfoPanel(21, GameState.strings[102], GameState.strings[103], 2);
            }
            else if (action == 261) {
                showInfoPanel(22, GameState.strings[104], (GameState.gameMode == 2) ? GameState.strings[105] : GameState.strings[106], 2);
            }
            else if (action == 251) {
                final int titleSlot = allocateTitled(18, GameState.strings[83], null, -1);
                setChildSlot(titleSlot, allocateOptions(new String[] { GameState.strings[84], GameState.strings[85] }, new String[] { GameState.strings[86], GameState.strings[87] }, 4, 0));
                setKeyAction(titleSlot, 1, 1);
                showScreen(titleSlot, 8);
            }
            else if (action == 252) {
                final int titleSlot = allocateTitled(16, GameState.strings[70], null, -1);
                GameState.optionsMenuSlot = allocateMenu(16);
                buildOptionsMenu(false);
                setFocusIndex(GameState.optionsMenuSlot, 0);
                setChildSlot(titleSlot, GameState.optionsMenuSlot);
                setKeyAction(titleSlot, 1, 1);
                showScreen(titleSlot, 12);
            }
            else if (action == 253) {
                showInfoPanel(24, null, GameState.strings[107], 12);
            }
            else if (action == 23) {
                final Actor player;
                (player = GameState.players[GameState.playerIndex]).x = GameState.checkpointX;
                player.health = GameState.checkpointHealth;
                player.setMotion(0, 0, GameState.checkpointZ);
                player.speed = 0;
                player.driver.state = 1;
                GameState.tutorialStep = GameState.checkpointStep;
                GameState.paused = false;
                showScreen(allocateRaceView(), 1);
            }
            else if (action == 200) {
                // Action 200 returns to the screen that belongs to currentMode. Modes with no
                // branch here, such as 0 and 7, change nothing on screen.
                GameState.paused = false;
                if (currentMode == 13) {
                    showDriverStandings(2);
                }
                else if (currentMode == 5) {
                    showCarSetup(2);
                }
                else if (currentMode == 6) {
                    showCarSetup(2);
                }
                else if (currentMode == 12) {
                    showRaceResults(2);
                }
                else if (currentMode == 1) {
                    showNameMenu(2);
                }
                else if (currentMode == 11) {
                    showQualifyingResults(2);
                }
                else if (currentMode == 8) {
                    showRaceScreen(1);
                }
                else if (currentMode == 9) {
                    showRaceScreen(1);
                }
                else if (currentMode == 10) {
                    showRaceScreen(1);
                }
                else if (currentMode == 2) {
                    showTeamMenu(2);
                }
                else if (currentMode == 16) {
                    showTeamMenu(2);
                }
                else if (currentMode == 17) {
                    showTrackInfo(2);
                }
                else if (currentMode == 14) {
                    showTeamStandings(2);
                }
                else if (currentMode == 4) {
                    showTrackInfo(2);
                }
                else if (currentMode == 3) {
                    showTrackMenu(2);
                }
                else if (currentMode == 15) {
                    showSeasonResult(2);
                }
            }
            else if (action == 301) {
                // The two link entries carry the action codes from confirmIds, 302 and 303. State 26
                // turns these into actions 308 and 309.
                final String[] linkLabels = { GameState.strings[88], GameState.strings[89] };
                final int titleSlot = allocateTitled(26, null, null, -1);
                final int menuSlot = allocateMenu(26);
                showMenu(menuSlot, linkLabels, GameState.confirmIds);
                setFocusIndex(menuSlot, GameState.linkMenuFocus);
                setChildSlot(titleSlot, menuSlot);
                setKeyAction(titleSlot, 1, 1);
                showScreen(titleSlot, 12);
            }
            else if (action == 304) {
                showMessage(8);
            }
            else if (action == 306) {
                showNotice(32, GameState.strings[95], 0);
            }
            else if (action == 307) {
                final int titleSlot = allocateTitled(30, null, null, -1);
                setChildSlot(titleSlot, allocateTextPanel(GameState.strings[93]));
                showScreen(titleSlot, 8);
                GameState.linkPhase = 3;
                // Each link role runs on its own thread, so the menu keeps handling keys while the
                // link works. The codes used are 5 here, 1 for host, 3 for join and 4 for action
                // 310.
                new Thread(new BluetoothClient(5)).start();
            }
            else if (action == 308) {
                final int titleSlot = allocateTitled(27, null, null, -1);
                setChildSlot(titleSlot, allocateTextPanel(GameState.strings[90]));
                setKeyAction(titleSlot, 1, 4);
                showScreen(titleSlot, 8);
                // isHost records that this side hosts, which later decides the seed and the dialog
                // mode.
                GameState.isHost = true;
                GameState.linkPhase = 3;
                new Thread(new BluetoothClient(1)).start();
            }
            else if (action == 309) {
                final int titleSlot = allocateTitled(28, null, null, -1);
                setChildSlot(titleSlot, allocateTextPanel(GameState.strings[91]));
                setKeyAction(titleSlot, 1, 4);
                showScreen(titleSlot, 8);
                GameState.isHost = false;
                GameState.linkPhase = 1;
                new Thread(new BluetoothClient(3)).start();
            }
            else if (action == 310) {
                final int titleSlot = allocateTitled(29, null, null, -1);
                setChildSlot(titleSlot, allocateTextPanel(GameState.strings[92]));
                setKeyAction(titleSlot, 1, 4);
                showScreen(titleSlot, 8);
                GameState.linkPhase = 2;
                new Thread(new BluetoothClient(4)).start();
            }
            else if (action == 311) {
                disconnect();
                GameState.messageText = GameState.strings[108];
                showMessage(0);
            }
            else if (action == 312) {
                final int titleSlot = allocateTitled(30, null, null, -1);
                setChildSlot(titleSlot, allocateTextPanel(GameState.strings[109]));
                showScreen(titleSlot, 2);
            }
            else if (action == 313) {
                final int titleSlot = allocateTitled(30, null, null, -1);
                setChildSlot(titleSlot, allocateTextPanel(GameState.strings[90]));
                showScreen(titleSlot, 2);
            }
        }
    }

    /**
     * Image.createImage with a size makes a mutable image that can be drawn into off screen. Width
     * and height must be positive.
     */
    public static final void createBackBuffer(final int width, final int height) {
        GameState.backBuffer = Image.createImage(width, height);
    }

    public static final void setSensorRotation(final int rotation) {
        GameState.sensorRotation = rotation;
    }

    public static final int getRotation() {
        return GameState.screenRotation;
    }
    // Latched key presses are dropped, so none fires after a pause.
    public static final void clearInput() {
        pendingKeys = 0;
    }

    static void setRunning(boolean running) {
        paused = !running;
    }

    // A cancelled link goes back to the link menu, as status 8 does.
    public static final void onCancel() {
        startFade(25, 301, 0);
    }
}

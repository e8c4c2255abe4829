import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point whose static fields hold all menu, race and link state. Every handler below
 * reads and writes these fields directly, so they are shared across screens.
 */
public final class __ extends MIDlet {
    private static __ instance;
    static MainCanvas display;
    private static MenuState menuState;
    private static int pendingCommand;
    private static int[] frameData;
    private static Image[] images;
    private static int[] counters;
    private static final Font[] fonts;
    private static final byte[][] dataBlocks;
    private static final byte[][] dataBlocksAlt;
    private static int[] cachedLayout;
    private static String[] strings;
    private static final byte[] controlBuffer;
    private static final Object[] handles;
    private static int counter;
    private static final short[][] emptyShorts;
    private static int[] imageOffsets;
    private static short[][] imageSizes;
    private static final int[][] frameIndices;
    private static int[] alignTable;
    private static final int[] flags;
    public static int musicMode;
    public static boolean paused;
    public static int buildNumber;
    public static int cameraY;
    private static int lastEvent;
    private static int bonusCount;
    private static int[] lastOrder;
    private static int[] currentOrder;
    private static final int[] scoreWeights;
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
    public static Random random3;
    private static byte flags2;
    private static int timer;
    private static int frameTick;
    public static int gameMode;
    public static int boardHeight;
    private static int playerIndex;
    public static Actor[] players;
    public static int count;
    private static int dialogMode;
    public static int screenWidth;
    public static int screenHeight;
    static int[] pixels;
    private static String[] languageNames;
    private static int languageIndex;
    private static boolean hintsOn;
    private static boolean hintOn;
    private static boolean flagA;
    private static boolean flagB;
    private static String playerName2;
    public static int trackLength;
    private static int[] stepTable;
    public static int baseX;
    public static int baseY;
    private static int pendingLevel;
    private static int pendingX;
    private static int pendingY;
    private static int pendingRot;
    private static int pendingState;
    private static final int[] fileIds;
    private static int menuIndex;
    private static int lastResult;
    private static int menuCursor;
    private static int menuIndex2;
    private static int repaintCount;
    private static int lastKey3;
    private static int lastAction2;
    private static String messageText;
    private static int pendingIndex;
    private static int pendingFlag;
    private static int hintLevel;
    private static Image backBuffer;
    private static int[] indexList;
    private static StringBuffer inputBuffer;

    /** Dispatches the command chosen on a menu screen; screen 25 opens the screen given by the action code. */
    private static void handleCommand(final int state, final int action) {
        // Action codes for screen 25: 264 opens the sound menu, 301 the two-entry link menu, 252
        // options, 250 the difficulty menu for screen 17, 251 the two-choice prompt, and 253 info
        // panel 24.
        if (state == 2) {
            // Keeps the focused entry of this menu before leaving it.
            menuIndex = focusOffset();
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
                cancelHosting();
            }
        }
        else if (state == 28) {
            if (action == 4) {
                BluetoothLink.cancelInquiry();
            }
        }
        else if (state == 29) {
            if (action == 4) {
                BluetoothLink.cancelServiceSearch();
            }
        }
        else if (state == 30) {
            if (action == 4) {}
        }
        else if (state == 26) {
            if (action == 1) {
                pendingIndex = 0;
                startFade(25, 255, 12);
            }
            else {
                pendingIndex = focusOffset();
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
                shutdown();
                if (__.menuState != null) {
                    __.menuState.close();
                }
                // shutdown and menuState.close run before destroyApp and notifyDestroyed.
                // menuState is null until something assigns it, because the static block clears
                // it.
                __.instance.destroyApp(false);
                ((MIDlet)__.instance).notifyDestroyed();
            }
            else {
                startFade(25, 255, 12);
            }
        }
        else if (state == 3) {
            // Keeps the focused entry so this menu's position is not lost.
            lastResult = focusOffset();
            if (action == 20) {
                // Quick race uses difficulty 0, mode 10 and slot 18. Slot 18 is the last entry of
                // stepTable (58982) and is separate from the career slots 0..17. It has two fresh
                // actors, driven in the fixed order {0, 1}.
                __.difficulty = 0;
                currentMode = 10;
                __.endFlag = false;
                activeSlot = 18;
                rollEncounter(18);
                __.menuItems = new Actor[] { new Actor(), new Actor() };
                __.menuItems[0].init();
                __.menuItems[1].init();
                __.aiPieces = new Actor[] { new Actor(), new Actor() };
                __.aiPieces[0].setup(0, __.menuItems[0], "", 0);
                __.aiPieces[1].setup(1, __.menuItems[1], "", 1);
                __.order = new int[] { 0, 1 };
                resetPhase();
                startFade(25, 212, 2);
            }
            else if (action == 21) {
                __.difficulty = 1;
                __.endFlag = false;
                resetSlots();
                startSeason();
            }
            else if (action == 22) {
                loadCareer();
                // A stored slot strictly between 0 and 18 means a career in progress, so the
                // player is asked first through screen 277. Slot 0 or the quick-race slot 18
                // starts a new career directly.
                final boolean v2 = activeSlot < 18 && activeSlot > 0;
                if (v2) {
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
                final String v3 = __.inputBuffer.toString();
                if (__.playerName2 != v3) {
                    __.playerName2 = v3;
                    saveSettings();
                }
                // lastKey3 and lastAction2 hold the focus captured in states 6 and 5. Clearing
                // them makes the following lists start at their first entry.
                __.lastKey3 = 0;
                __.lastAction2 = 0;
                if (__.difficulty == 3) {
                    openMultiplayerSetup();
                }
                else {
                    openTeamSelection();
                }
            }
        }
        else if (state == 5) {
            __.lastAction2 = focusOffset();
            if (action == 6) {
                startFade(25, 257, 2);
            }
            else {
                // Team entries carry action codes from 150 upward, so action 153 selects page 3.
                __.pageIndex = action - 150;
                if (__.difficulty != 3) {
                    applyTeamSelection();
                }
                if (__.difficulty == 2) {
                    openRaceWeekend();
                }
                else if (__.difficulty == 3) {
                    currentMode = 17;
                    // In link play, paused is true only after hosting (action 308) and false after
                    // joining (action 309). The joining side shows the wait screen 312.
                    if (__.difficulty == 3 && !__.paused) {
                        __.dialogMode = 2;
                        startFade(25, 312, 2);
                    }
                    else {
                        // The host draws a value into flags2 and reseeds random3 with it. From
                        // then on, random3 gives the same sequence for that seed.
                        __.flags2 = (byte)randomRange(__.random3, 0, 100);
                        __.random3.setSeed(__.flags2);
                        startFade(25, 266, 12);
                    }
                }
                else {
                    openRaceOptions();
                }
            }
        }
        else if (state == 6) {
            __.lastKey3 = focusOffset();
            if (action == 1) {
                if (currentMode == 3) {
                    openTeamSelection();
                }
                else if (currentMode == 17) {
                    openMultiplayerSetup();
                }
            }
            else {
                // Team-info entries carry action codes from 100 upward. Action 100 shows team 0.
                showTeamInfo(action - 100);
            }
        }
        else if (state == 7) {
            if (action == 0) {
                if (__.difficulty == 3) {
                    startRace();
                }
                else if (__.hintOn) {
                    currentMode = 6;
                    startFade(25, 268, 12);
                }
                else {
                    buildGrid();
                    startRace();
                }
            }
            else if (action == 6) {
                startFade(25, 257, 2);
            }
            else if (action == 1) {
                openRaceOptions();
            }
        }
        else if (state == 8) {
            if (action == 0) {
                records().add(currentFrameOffset(0), currentFrameOffset(1), currentFrameOffset(2), currentFrameOffset(3), 458752);
                if (__.difficulty == 3) {
                    if (__.paused) {
                        __.dialogMode = 5;
                    }
                    else {
                        __.dialogMode = 6;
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
                // Qualifying is offered only with hintOn set, outside link play, and when not
                // already in mode 6. In every other case it goes back to the race weekend.
                if (currentMode != 6 && __.difficulty != 3 && __.hintOn) {
                    openQualifying();
                }
                else {
                    openRaceWeekend();
                }
            }
        }
        else if (state == 9) {
            if (action == 0) {
                startRace();
            }
            else if (action == 6) {
                startFade(25, 257, 2);
            }
        }
        else if (state == 10) {
            if (action == 0) {
                if (__.difficulty == 2) {
                    showCareerProgress();
                }
                else if (__.difficulty == 3) {
                    openMultiplayerSetup();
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
                showSeasonSummary();
            }
            else if (action == 1) {
                showStandingsMenu();
            }
        }
        else if (state == 12) {
            if (action == 0) {
                // Slot 17 is the last career round and leads to the final screen 276. Otherwise
                // the slot is advanced before rollEncounter, so the new round's encounter is
                // rolled.
                if (activeSlot == 17) {
                    currentMode = 15;
                    startFade(25, 276, 12);
                }
                else {
                    rollEncounter(++activeSlot);
                    openRaceWeekend();
                }
            }
            else if (action == 1) {
                showCareerProgress();
            }
        }
        else if (state == 13) {
            if (action == 0) {
                currentMode = 0;
                startFade(25, 255, 12);
            }
            else if (action == 1) {
                showSeasonSummary();
            }
        }
        else if (state == 16) {
            if (action == 1) {
                saveSettings();
                __.repaintCount = 0;
                final boolean v4 = currentMode != 0;
                if (v4) {
                    startFade(25, 258, 12);
                }
                else {
                    startFade(25, 255, 12);
                }
            }
            else if (action == 35) {
                __.hintOn = !__.hintOn;
                buildOptionsMenu(true);
            }
            else if (action == 30) {
                toggleSound();
                buildOptionsMenu(true);
            }
            else if (action == 33) {
                __.hintsOn = !__.hintsOn;
                buildOptionsMenu(true);
                vibrateIfEnabled();
            }
            else if (action == 34) {
                // Language cycles through the five entries of languageNames, so index 4 wraps to
                // 0. The menu is rebuilt with the new strings and focus is then put back on the
                // language entry, the one with action 34. If no entry has action 34, focus is left
                // as the rebuild set it.
                loadStrings((__.languageIndex + 1) % 5);
                buildOptionsMenu(true);
                final int v5 = __.menuIndex2;
                int v6 = __.indexList.length;
                while (--v6 >= 0) {
                    if (__.indexList[v6] == 34) {
                        setFocusIndex(v5, v6);
                        break;
                    }
                }
            }
            else if (action == 36) {
                __.flagA = !__.flagA;
                __.flagB = true;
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
            menuCursor = focusOffset();
            // Actions 1 and 5 both resume. Difficulty above 2 is link play, which resumes through
            // the link instead of screen 200.
            if (action == 1 || action == 5) {
                if (__.difficulty > 2) {
                    resumeMultiplayer();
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
                if (__.difficulty == 3) {
                    disconnect();
                }
                currentMode = 0;
                // With a nonzero count the game returns through action 214. Otherwise it goes to
                // the main menu.
                if (__.count != 0) {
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
                // Restart walks players in grid order, so v7 is the grid position passed to
                // configure. Player 0 stays manual in every mode. All players stay manual in game
                // modes 0 and 3. Every other player is switched to automatic.
                final int[] order = __.order;
                for (int v7 = 0; v7 < __.players.length; ++v7) {
                    final int v8 = order[v7];
                    __.players[v8].configure(__.gameMode, v7);
                    if (v8 != 0 && __.gameMode != 0 && __.gameMode != 3) {
                        __.players[v8].setAutomatic(true, true);
                    }
                    else {
                        __.players[v8].setAutomatic(false, false);
                    }
                    __.players[v8].reset();
                }
                resetPhase();
                // Dropping pixels before resetState lets any pixel data held there be rebuilt for
                // the new race.
                __.pixels = null;
                resetState();
                if (__.difficulty > 2) {
                    resumeMultiplayer();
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
                __.difficulty = 2;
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
                showHelpMenu(12);
            }
            else if (action == 256) {
                showHelpMenu(2);
            }
            else if (action == 264) {
                showSoundMenu(12);
            }
            else if (action == 279) {
                selectItem(70);
                showSoundMenu(2);
            }
            else if (action == 265) {
                showNameMenu(12);
            }
            else if (action == 269) {
                showSpeedMenu(12);
            }
            else if (action == 266) {
                showLevelMenu(12);
            }
            else if (action == 267) {
                showResultMenu(12);
            }
            else if (action == 268) {
                showRecordMenu(12);
            }
            else if (action == 272) {
                showResults(__.rankCount);
            }
            else if (action == 273) {
                showQualifyResults(__.rankCount);
            }
            else if (action == 274) {
                showRankings(12);
            }
            else if (action == 275) {
                showTeamStandings(12);
            }
            else if (action == 276) {
                showPosition(12);
            }
            else if (action == 257) {
                showOptionsMenu(2);
            }
            else if (action == 258) {
                showOptionsMenu(12);
            }
            else if (action == 212) {
                // The match type follows difficulty: 1 and 2 place the grid first and use type 0,
                // link play uses type 3 with no placement here, and everything else uses type 1.
                switch (__.difficulty) {
                    case 1:
                    case 2: {
                        // Only items with status 1 take a grid spot, so an inactive item leaves no
                        // gap. Spots start at stepTable[activeSlot] and step back 491 each. For
                        // slot 0 that gives 63569, 63078, 62587 and so on.
                        int v2 = 0;
                        final int v9 = __.stepTable[__.activeSlot];
                        for (int v6 = 0; v6 < __.menuItems.length; ++v6) {
                            if (__.menuItems[__.order[v6]].body.status == 1) {
                                __.menuItems[__.order[v6]].setPosition(v9 - v2 * 491, 65536, 69468, 65536, 786432);
                                ++v2;
                            }
                        }
                        startMatch(0, __.activeSlot, __.menuItems, __.aiPieces, __.order);
                        break;
                    }
                    case 3: {
                        startMatch(3, __.activeSlot, __.menuItems, __.aiPieces, __.order);
                        break;
                    }
                    default: {
                        startMatch(1, __.activeSlot, __.menuItems, __.aiPieces, __.order);
                        break;
                    }
                }
            }
            else if (action == 213) {
                // Action 213 builds the grid from a working copy of order, so order itself is
                // passed to startMatch unchanged. The keys for copyTable are each item's progress
                // negated, indexed by item.
                final int[] v10 = new int[__.menuItems.length];
                System.arraycopy(__.order, 0, v10, 0, v10.length);
                final int[] v11 = new int[__.menuItems.length];
                int v6 = __.menuItems.length;
                while (--v6 >= 0) {
                    v11[v6] = -__.menuItems[v6].body.progress;
                }
                copyTable(v10, v11);
                // swap random neighbours a fixed number of times
                int v12 = 15;
                while (--v12 >= 0) {
                    final int v13 = randomRange(__.random3, 0, __.menuItems.length - 1);
                    final int v14 = v10[v13];
                    v10[v13] = v10[v13 + 1];
                    v10[v13 + 1] = v14;
                }
                // Same placement as the grid above, but following the shuffled v10 instead of
                // order.
                final int v2 = __.stepTable[__.activeSlot];
                int v9 = 0;
                for (int v15 = 0; v15 < __.menuItems.length; ++v15) {
                    if (__.menuItems[v10[v15]].body.status == 1) {
                        __.menuItems[v10[v15]].setPosition(v2 - v9 * 491, 65536, 69468, 65536, 786432);
                        ++v9;
                    }
                }
                startMatch(2, __.activeSlot, __.menuItems, __.aiPieces, __.order);
            }
            else if (action == 277) {
                showInfoPanel(14, __.strings[96], __.strings[97], 12);
            }
            else if (action == 278) {
                showInfoPanel(15, __.strings[98], __.strings[99], 12);
            }
            else if (action == 214) {
                // Actions 214..217 share the same reload sequence and differ only in the samples
                // pushed. Only 214 also resets the sub-state. Clearing the level before System.gc
                // lets its memory be reclaimed before new events are queued.
                setSubState(0);
                clearLevel();
                System.gc();
                queueInitialEvents();
                pushZeros(10);
                pushSample(131142);
                pushSample(4);
                resetPosition(1, 2);
            }
            else if (action == 215) {
                clearLevel();
                System.gc();
                queueInitialEvents();
                pushZeros(10);
                pushSample(131142);
                pushSample(6);
                resetPosition(1, 2);
            }
            else if (action == 216) {
                clearLevel();
                System.gc();
                queueInitialEvents();
                pushZeros(10);
                pushSample(131142);
                pushSample(7);
                resetPosition(1, 2);
            }
            else if (action == 217) {
                clearLevel();
                System.gc();
                queueInitialEvents();
                pushZeros(10);
                pushSample(9);
                pushSample(131142);
                pushSample(8);
                resetPosition(1, 2);
            }
            else if (action == 249) {
                showInfoPanel(1, __.strings[100], __.strings[101], 12);
            }
            else if (action == 263) {
                // The language menu gives entry i the action code 51 + i, which state 0 turns back
                // into an index. Focus starts on the current language.
                final int v12 = allocateTitled(0, __.strings[37], null, -1);
                final int v13 = allocateEntry(0);
                final int[] v14 = new int[5];
                for (int v6 = 0; v6 < v14.length; ++v6) {
                    v14[v6] = v6 + 51;
                }
                showMenu(v13, __.languageNames, v14);
                setFocusIndex(v13, __.languageIndex);
                replacePending(v12, v13);
                setTransition(v12, 2);
            }
            else if (action == 250) {
                showDifficultyMenu(8, 17);
            }
            else if (action == 259) {
                showDifficultyMenu(8, 23);
            }
            else if (action == 260) {
                showInfoPanel(21, __.strings[102], __.strings[103], 2);
            }
            else if (action == 261) {
                showInfoPanel(22, __.strings[104], (__.gameMode == 2) ? __.strings[105] : __.strings[106], 2);
            }
            else if (action == 251) {
                final int v12 = allocateTitled(18, __.strings[83], null, -1);
                replacePending(v12, allocateOptions(new String[] { __.strings[84], __.strings[85] }, new String[] { __.strings[86], __.strings[87] }, 4, 0));
                setCellValue(v12, 1, 1);
                setTransition(v12, 8);
            }
            else if (action == 252) {
                final int v12 = allocateTitled(16, __.strings[70], null, -1);
                __.menuIndex2 = allocateEntry(16);
                buildOptionsMenu(false);
                setFocusIndex(__.menuIndex2, 0);
                replacePending(v12, __.menuIndex2);
                setCellValue(v12, 1, 1);
                setTransition(v12, 12);
            }
            else if (action == 253) {
                showInfoPanel(24, null, __.strings[107], 12);
            }
            else if (action == 23) {
                final Actor v15;
                (v15 = __.players[__.playerIndex]).posX = __.pendingX;
                v15.posY = __.pendingY;
                v15.setMotion(0, 0, __.pendingRot);
                v15.speed = 0;
                v15.body.mode = 1;
                __.pendingLevel = __.pendingState;
                __.endFlag = false;
                setTransition(popMessageResult(), 1);
            }
            else if (action == 200) {
                // Action 200 returns to the screen that belongs to currentMode. Modes with no
                // branch here, such as 0 and 7, change nothing on screen.
                __.endFlag = false;
                if (currentMode == 13) {
                    showRankings(2);
                }
                else if (currentMode == 5) {
                    showRecordMenu(2);
                }
                else if (currentMode == 6) {
                    showRecordMenu(2);
                }
                else if (currentMode == 12) {
                    showQualifyResults(2);
                }
                else if (currentMode == 1) {
                    showNameMenu(2);
                }
                else if (currentMode == 11) {
                    showResults(2);
                }
                else if (currentMode == 8) {
                    showMainMenu(1);
                }
                else if (currentMode == 9) {
                    showMainMenu(1);
                }
                else if (currentMode == 10) {
                    showMainMenu(1);
                }
                else if (currentMode == 2) {
                    showSpeedMenu(2);
                }
                else if (currentMode == 16) {
                    showSpeedMenu(2);
                }
                else if (currentMode == 17) {
                    showResultMenu(2);
                }
                else if (currentMode == 14) {
                    showTeamStandings(2);
                }
                else if (currentMode == 4) {
                    showResultMenu(2);
                }
                else if (currentMode == 3) {
                    showLevelMenu(2);
                }
                else if (currentMode == 15) {
                    showPosition(2);
                }
            }
            else if (action == 301) {
                // The two link entries carry the action codes from fileIds, 302 and 303. State 26
                // turns these into actions 308 and 309.
                final String[] v16 = { __.strings[88], __.strings[89] };
                final int v12 = allocateTitled(26, null, null, -1);
                final int v13 = allocateEntry(26);
                showMenu(v13, v16, __.fileIds);
                setFocusIndex(v13, __.pendingIndex);
                replacePending(v12, v13);
                setCellValue(v12, 1, 1);
                setTransition(v12, 12);
            }
            else if (action == 304) {
                showMessage(8);
            }
            else if (action == 306) {
                showNotice(32, __.strings[95], 0);
            }
            else if (action == 307) {
                final int v17 = allocateTitled(30, null, null, -1);
                replacePending(v17, allocateSingle(__.strings[93]));
                setTransition(v17, 8);
                __.musicMode = 3;
                // Each link role runs on its own thread, so the menu keeps handling keys while the
                // link works. The codes used are 5 here, 1 for host, 3 for join and 4 for action
                // 310.
                new Thread(new BluetoothLink(5)).start();
            }
            else if (action == 308) {
                final int v17 = allocateTitled(27, null, null, -1);
                replacePending(v17, allocateSingle(__.strings[90]));
                setCellValue(v17, 1, 4);
                setTransition(v17, 8);
                // paused records that this side hosts, which later decides the seed and the dialog
                // mode.
                __.paused = true;
                __.musicMode = 3;
                new Thread(new BluetoothLink(1)).start();
            }
            else if (action == 309) {
                final int v17 = allocateTitled(28, null, null, -1);
                replacePending(v17, allocateSingle(__.strings[91]));
                setCellValue(v17, 1, 4);
                setTransition(v17, 8);
                __.paused = false;
                __.musicMode = 1;
                new Thread(new BluetoothLink(3)).start();
            }
            else if (action == 310) {
                final int v17 = allocateTitled(29, null, null, -1);
                replacePending(v17, allocateSingle(__.strings[92]));
                setCellValue(v17, 1, 4);
                setTransition(v17, 8);
                __.musicMode = 2;
                new Thread(new BluetoothLink(4)).start();
            }
            else if (action == 311) {
                disconnect();
                __.messageText = __.strings[108];
                showMessage(0);
            }
            else if (action == 312) {
                final int v17 = allocateTitled(30, null, null, -1);
                replacePending(v17, allocateSingle(__.strings[109]));
                setTransition(v17, 2);
            }
            else if (action == 313) {
                final int v17 = allocateTitled(30, null, null, -1);
                replacePending(v17, allocateSingle(__.strings[90]));
                setTransition(v17, 2);
            }
        }
    }

    /**
     * Image.createImage with a size makes a mutable image that can be drawn into off screen. Width
     * and height must be positive.
     */
    public static final void createBuffer(final int x, final int y) {
        __.backBuffer = Image.createImage(x, y);
    }

    public static final void setHintLevel(final int level) {
        __.hintLevel = level;
    }

    public static final int getPendingFlag() {
        return __.pendingFlag;
    }

    static {
        __.menuState = null;
        __.frameData = new int[105];
        __.images = new Image[35];
        __.counters = new int[15];
        fonts = new Font[3];
        dataBlocks = new byte[3][];
        dataBlocksAlt = new byte[3][];
        __.strings = null;
        controlBuffer = new byte[6];
        handles = new Object[6];
        emptyShorts = new short[0][];
        __.imageOffsets = new int[8];
        __.imageSizes = new short[2][];
        frameIndices = new int[2][];
        __.alignTable = new int[] { 11, 11, 1, 1, 2, 3, 1, 1, 1, 1, 1 };
        flags = new int[66];
        __.paused = false;
        // baseX and baseY are assigned only further down this block. At this point they still hold
        // 0, so buildNumber and cameraY start at 0, and moving these lines changes that.
        __.buildNumber = __.baseX;
        __.cameraY = __.baseY;
        // Eight descending values. Index 0 gets the most (10) and index 7 the least (1).
        scoreWeights = new int[] { 10, 8, 6, 5, 4, 3, 2, 1 };
        __.random3 = new Random();
        __.frameTick = 0;
        // Screen size is read from MainCanvas when this class is initialised, so it reflects
        // whatever MainCanvas holds at that moment.
        __.screenWidth = MainCanvas.width;
        __.screenHeight = MainCanvas.height;
        __.languageNames = new String[] { "English", "Deutsch", "Fran\u00e7ais", "Italiano", "Espa\u00f1ol" };
        __.flagA = false;
        __.flagB = false;
        __.playerName2 = "";
        // One entry per slot 0..18, indexed by activeSlot. It is the starting grid value used in
        // the placement under action 212.
        __.stepTable = new int[] { 63569, 62914, 63569, 62914, 61603, 62914, 64225, 63569, 64225, 62914, 63569, 64225, 62259, 64880, 63569, 62914, 62914, 63569, 58982 };
        __.baseX = MainCanvas.width;
        __.baseY = MainCanvas.height;
        // Action codes of the two entries in the link menu built under action 301.
        fileIds = new int[] { 302, 303 };
        __.pendingFlag = 0;
        __.hintLevel = 0;
    }
}

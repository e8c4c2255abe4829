import java.util.Random;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameState extends MIDlet {
    static GameCanvas display;
    private static int frameCounter;
    private static int[] frameData = new int[105];
    private static Image[] images = new Image[35];
    private static int[] counters = new int[15];
    private static final Font[] fonts = new Font[3];
    private static final byte[][] charMaps = new byte[3][];
    private static final byte[][] charWidths = new byte[3][];
    private static String[] strings = null;
    private static final Object[] objects = new Object[6];
    private static int loadStep;
    private static final byte[][] emptyData = new byte[0][];
    private static final int[][] playerTables = new int[2][];
    private static final byte[][] playerBytes = new byte[2][];
    private static final int[][] playerValues = new int[2][];
    private static int[] sectionSizes = {11, 11, 1, 1, 2, 3, 1, 1, 1, 1, 1};
    public static boolean initialized = false;
    public static volatile byte[] receivedData;
    private static L2CAPConnectionNotifier notifier;
    private static int connectionState;
    public static int viewWidth = GameState.canvasWidth;
    public static int viewHeight = GameState.canvasHeight;
    private static int[] slotValues = new int[3];
    private static int menuIndex;
    private static int menuOffset;
    private static final int[] trackOrder = {2, 5, 16, 3, 17, 4, 0, 7, 9, 21, 20, 18, 15, 14, 10, 13, 6, 19, 1, 12, 11, 8};
    private static final int[] pointsTable = {10, 8, 6, 5, 4, 3, 2, 1};
    private static boolean raceEnded;
    private static int raceType;
    private static int raceStage;
    private static int recordTime;
    private static int menuCursor;
    private static int menuTop;
    private static int[] lapTimes;
    private static int lapIndex;
    public static Random rng = new Random();
    private static byte difficulty;
    private static final int[] stats = new int[9];
    private static int selectedSlot = -1;
    private static int slotCount;
    private static int pendingKeys = 0;
    private static int highlight;
    public static int[] settings;
    // ring buffer of pending events, read at queueTail and written at queueHead
    private static int[] queue = new int[64];
    private static int queueTail;
    private static int queueHead;
    private static int processed;
    public static int gameMode;
    public static int elapsedTime;
    private static int stateTime;
    public static int maxGear;
    private static int countdownStep;
    private static int playerIndex;
    public static Car[] cars;
    private static Car[] networkCars;
    public static int raceState;
    private static int syncCounter;
    private static int remoteInput;
    private static int localInput;
    private static boolean frameReceived;
    public static int screenWidth = GameCanvas.width;
    public static int screenHeight = GameCanvas.height;
    private static int selectedCar;
    private static boolean useSpecialCar;
    public static int canvasWidth = GameCanvas.width;
    private static int tutorialStep;
    private static int tutorialTimer;
    private static int tutorialHealth;
    private static boolean tutorialFailed;
    private static int pauseSelection;
    private static int cursorOffset;
    private static int headerHeight;
    private static int footerHeight;
    private static int panelWidth;
    private static int rowWidth;
    private static int arrowInset;
    private static int arrowSize;
    private static int[] barColors = {5797023, 6324400, 8300764, 7642061, 6917311, 6324400, 6719675, 6324400, 7838155};
    private static int[] fillColors = {6324400, 15658734, 16777215, 15921906, 14474460, 12303291, 6324400};
    private static final int[] screenTypes;
    private static int[] screenIds;
    // id of the open message dialog, -1 when none is shown
    private static int messageBox;
    private static boolean messageModal;
    private static String messageText;
    private static final int fontId;
    private static int upgradeTimer;
    private static int previousLevel;
    private static int upgradeChanged;
    private static final int[][] carStats;
    private static final int[][][] upgradeBonuses;
    private static final int[] statScales;
    private static int[] upgradeLevels;
    private static int upgradeCursor;
    private static int garageTitle;
    private static int[] displayedStats;
    private static int[] statBonuses;
    private static int screenTime;
    private static boolean[] itemEnabled;
    private static int[] items;
    private static int selectedItem;
    private static int listScroll;
    private static int[] childScreens;
    private static int lineScrollTimer;
    private static int scrollLine;
    private static int lineScrollOffset;
    private static int visibleLines;
    private static int lineCount;
    private static String[] pages;
    private static String[] pageTitles;
    private static int pageIndex;
    private static final String[] keyCharacters;
    private static int maxInputLength;
    private static StringBuffer input;
    private static int cursorPosition;
    private static int keyTimer;
    private static int blinkTimer;
    private static int textScrollTarget;
    private static int textScroll;
    private static boolean scrollable;

    private static void handleKey(int screen, int key) {
        switch (screenTypes[screen]) {
            case 1:
                {
                    int actions;
                    // On the race screen, fire answers an open message first. Otherwise it is
                    // recorded in pendingKeys.
                    if (((actions = GameCanvas.actionBits(key)) & 0x10) != 0) {
                        if (messageBox != -1) {
                            answerMessage(0);
                            return;
                        }
                        pendingKeys |= actions;
                    }
                    return;
                }
            case 2:
                {
                    int actions;
                    if ((actions = GameCanvas.actionBits(key)) == 16) {
                        selectListItem(screen, 0);
                        return;
                    }
                    if (actions == 1) {
                        // The neighbour index wraps, and the selection moves only if that item is
                        // enabled. A disabled neighbour leaves the selection where it is.
                        int previous = wrap(selectedItem - 1, 0, items.length);
                        if (itemEnabled[previous]) {
                            selectedItem--;
                            return;
                        }
                    } else if (actions == 2) {
                        int next = wrap(selectedItem + 1, 0, items.length);
                        if (itemEnabled[next]) {
                            selectedItem++;
                        }
                    }
                    return;
                }
            case 3:
                {
                    // No input is handled while busy. Fire goes to selectChild when there is no
                    // child screen or the child is of type 6 or higher. Any other key is passed on
                    // to the child.
                    if (!isBusy(-1)) {
                        if (GameCanvas.actionBits(key) == 16) {
                            if (childScreens[screen] == -1) {
                                selectChild(screen, 0);
                                return;
                            }
                            int child = childScreens[screen];
                            if (screenTypes[child] >= 6) {
                                selectChild(screen, 0);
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
                    if (key >= 48 && key <= 57) {
                        int digit = key - 48;
                        // While the cursor is on an existing character, pressing a key that holds
                        // that character cycles to the key's next letter, wrapping at the end. If
                        // the character is not on this key, the key's first letter is appended and
                        // then committed.
                        if (cursorPosition < input.length()) {
                            int charIndex = 0;
                            while (true) {
                                if (charIndex >= keyCharacters[digit].length()) {
                                    if (input.length() < maxInputLength) {
                                        input.append(keyCharacters[digit].charAt(0));
                                    }
                                    commitCharacter();
                                    break;
                                }
                                if (keyCharacters[digit].charAt(charIndex) == input.charAt(cursorPosition)) {
                                    input.setCharAt(cursorPosition, keyCharacters[digit].charAt(wrap(charIndex + 1, 0, keyCharacters[digit].length())));
                                    break;
                                }
                                charIndex++;
                            }
                        } else if (input.length() < maxInputLength) {
                            input.append(keyCharacters[digit].charAt(0));
                        }
                        keyTimer = 0;
                        return;
                    }
                    if (key == -8) {
                        deleteCharacter();
                    }
                    break;
                }
            case 6:
                {
                    int actions = GameCanvas.actionBits(key);
                    // Left goes to the previous page, and right or fire to the next, wrapping over
                    // pageTitles.length. A single page ignores these keys.
                    if (pages != null && pages.length > 1) {
                        if (actions == 4) {
                            showPage(wrap(pageIndex - 1, 0, pageTitles.length));
                            return;
                        }
                        if (actions == 8 || actions == 16) {
                            showPage(wrap(pageIndex + 1, 0, pageTitles.length));
                        }
                    }
                    return;
                }
            default:
                break;
        }
    }

    private static boolean handleCommand(int screen, int command) {
        switch (screenTypes[screen]) {
            case 1:
                {
                    if (isMessageShown()) {
                        answerMessage(command);
                    } else {
                        // A command during the race pauses it and opens screen 25 with the pause
                        // cursor at the first entry, unless a message is up. In that case the
                        // command answers the message.
                        pauseSelection = 0;
                        setRunning(false);
                        openScreen(25, 257, 1);
                    }
                    return true;
                }
            case 2:
                return selectListItem(screen, command);
            case 3:
                return selectChild(screen, command);
            case 4:
                {
                    if (command == 0) {
                        // Confirm only moves on when some text has been entered; empty input is
                        // ignored.
                        if (input.toString().length() > 0) {
                            showLinkedScreen(screen, 7);
                        }
                    } else if (command == 1) {
                        deleteCharacter();
                    }
                    return true;
                }
            case 6:
                if (command == 0 && pages != null && pages.length > 1) {
                    showPage(wrap(pageIndex + 1, 0, pageTitles.length));
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    private static void updateScreen(int screen) {
        switch (screenTypes[screen]) {
            case 1:
                if (isMessageShown()) {
                    updateDialog();
                    return;
                }
                // Nothing is simulated after the race has ended or while busy.
                if (!raceEnded && !isBusy(-1)) {
                    boolean proceed = true;
                    if (gameMode == 3) {
                        // In mode 3 the simulation advances only on frames where a remote frame
                        // has arrived, which keeps both sides stepping together. Local steering is
                        // not read here.
                        proceed = frameReceived;
                    } else {
                        int steering = readSteering();
                        cars[playerIndex].controller.applyInput(steering);
                    }
                    if (proceed) {
                        if (gameMode > 2) {
                            // In the networked modes both network cars get an input each frame:
                            // the local car gets localInput and the other car gets remoteInput. 1
                            // - playerIndex selects the other car because only two players exist.
                            networkCars[playerIndex].setRemoteInput(localInput);
                            networkCars[1 - playerIndex].setRemoteInput(remoteInput);
                        }
                        // stateTime measures time spent in the current race state.
                        stateTime += elapsedFrameTime();
                        if (raceState == 1) {
                            if (raceAborted()) {
                                if (!isMessageShown()) {
                                    finishRace(strings[110], true);
                                }
                            } else {
                                // countdownStep rises by at most one per frame, so no step is
                                // skipped even after a long frame. Steps come every 800 ms, and at
                                // 4000 ms (step 5) the race switches to state 2.
                                if (countdownStep < stateTime / 800) {
                                    countdownStep++;
                                }
                                if (stateTime > 4000) {
                                    setRaceState(2);
                                }
                            }
                        } else if (raceState == 2) {
                            // elapsedTime only runs in race state 2, so the countdown does not
                            // count toward lap times or tutorial timers.
                            elapsedTime += elapsedFrameTime();
                            int index = cars.length;
                            // All controllers decide before any car moves, so every decision in a
                            // frame sees the same positions.
                            while (--index >= 0) {
                                cars[index].controller.update();
                            }
                            for (int carIndex = 0; carIndex < cars.length; carIndex++) {
                                cars[carIndex].move();
                            }
                            // check every pair of cars still racing for a collision
                            for (int first = 0; first < cars.length - 1; first++) {
                                if (!cars[first].finished) {
                                    for (int second = first + 1; second < cars.length; second++) {
                                        if (!cars[second].finished && absValue(cars[first].distance - cars[second].distance) < 78643
                                                && absValue(cars[first].lane - cars[second].lane) < 131072) {
                                            int side = cars[first].collisionSide(cars[second]);
                                            cars[first].resolveCollision(cars[second], side);
                                        }
                                    }
                                }
                            }
                        }
                        // tutorial script
                        if (gameMode == 1) {
                            if (tutorialStep == 0) {
                                if (raceState == 2 && elapsedTime >= 800) {
                                    if (isTouchDevice()) {
                                        showMessage(strings[181], false);
                                    } else {
                                        showMessage(strings[182], false);
                                    }
                                    tutorialStep = 1;
                                }
                            } else if (tutorialStep == 1) {
                                if (cars[playerIndex].distance >= 3932160) {
                                    showMessage(strings[183], false);
                                    pauseRace();
                                    tutorialStep = 2;
                                }
                            } else if (tutorialStep == 2) {
                                if (cars[playerIndex].distance >= 9830400) {
                                    // Keeping health equal to tutorialHealth means the section was
                                    // passed without damage. On failure tutorialFailed is set and
                                    // the step does not advance.
                                    if (cars[playerIndex].health == tutorialHealth) {
                                        showMessage(strings[184], false);
                                        tutorialStep = 3;
                                    } else {
                                        showMessage(strings[185], false);
                                        tutorialFailed = true;
                                    }
                                }
                            } else if (tutorialStep == 3) {
                                if (cars[playerIndex].distance >= 11796480) {
                                    if (isTouchDevice()) {
                                        showMessage(strings[186], false);
                                    } else {
                                        showMessage(strings[187], false);
                                    }
                                    tutorialStep = 4;
                                }
                            } else if (tutorialStep == 4) {
                                if (cars[playerIndex].distance >= 13107200) {
                                    showMessage(strings[188], false);
                                    pauseRace();
                                    tutorialStep = 5;
                                }
                            } else if (tutorialStep == 5) {
                                if (cars[playerIndex].distance >= 18350080) {
                                    if (cars[playerIndex].health == tutorialHealth) {
                                        showMessage(strings[184], false);
                                        tutorialStep = 6;
                                    } else {
                                        showMessage(strings[185], false);
                                        tutorialFailed = true;
                                    }
                                }
                            } else if (tutorialStep == 6) {
                                if (cars[playerIndex].distance >= 19005440) {
                                    showMessage(strings[189], false);
                                    Car rival = cars[1];
                                    Car player = cars[playerIndex];
                                    // The rival is placed 655360 (10.0 in 16.16) ahead at half the
                                    // player's speed with AI off.
                                    rival.distance = player.distance + 655360;
                                    rival.speed = player.speed / 2;
                                    rival.setAiEnabled(false, false);
                                    pauseRace();
                                    tutorialStep = 7;
                                }
                            } else if (tutorialStep == 7) {
                                if (cars[playerIndex].distance >= 23592960) {
                                    showMessage(strings[185], false);
                                    tutorialFailed = true;
                                }
                            } else if (tutorialStep == 8) {
                                if (elapsedTime >= tutorialTimer) {
                                    showMessage(strings[184], false);
                                    cars[1].setAiEnabled(true, true);
                                    tutorialStep = 9;
                                }
                            } else if (tutorialStep == 9) {
                                if (cars[playerIndex].distance >= 23592960) {
                                    showMessage(strings[190], false);
                                    pauseRace();
                                    tutorialStep = 10;
                                }
                            } else if (tutorialStep == 10) {
                                // Taking damage here is the goal: it moves to step 11 and waits
                                // 2000 ms of race time before the next message.
                                if (cars[playerIndex].health < tutorialHealth) {
                                    tutorialStep = 11;
                                    tutorialTimer = elapsedTime + 2000;
                                } else if (cars[playerIndex].distance >= 26869760) {
                                    showMessage(strings[185], false);
                                    tutorialFailed = true;
                                }
                            } else if (tutorialStep == 11) {
                                if (elapsedTime >= tutorialTimer) {
                                    showMessage(strings[191], false);
                                    tutorialStep = 12;
                                }
                            } else if (tutorialStep == 12) {
                                if (cars[playerIndex].distance >= 26869760) {
                                    showMessage(strings[192], false);
                                    pauseRace();
                                    tutorialStep = 13;
                                }
                            } else if (tutorialStep == 13) {
                                // Step 13 waits for controller state 2 and step 14 waits for
                                // controller state 1. Passing the distance limit first counts as a
                                // failure.
                                if (cars[playerIndex].controller.state == 2) {
                                    if (isTouchDevice()) {
                                        showMessage(strings[193], false);
                                    } else {
                                        showMessage(strings[194], false);
                                    }
                                    tutorialStep = 14;
                                } else if (cars[playerIndex].distance >= 31457280) {
                                    showMessage(strings[185], false);
                                    tutorialFailed = true;
                                }
                            } else if (tutorialStep == 14) {
                                if (cars[playerIndex].controller.state == 1) {
                                    showMessage(strings[195], false);
                                    tutorialStep = 15;
                                }
                            } else if (tutorialStep == 15 && cars[playerIndex].gear() == 3) {
                                showMessage(strings[196], false);
                                tutorialStep = 16;
                            }
                        }
                        // A car is out when its health reaches 0, or when it has no fuel and has
                        // stopped. In mode 3 the opponent is checked the same way.
                        if (cars[playerIndex].health <= 0) {
                            finishRace(strings[111], false);
                        } else if (cars[playerIndex].fuel <= 0 && cars[playerIndex].speed <= 0) {
                            finishRace(strings[112], false);
                        }
                        if (gameMode == 3) {
                            if (opponent().health <= 0) {
                                finishRace(strings[113], false);
                            } else if (opponent().fuel <= 0 && opponent().speed <= 0) {
                                finishRace(strings[114], false);
                            }
                            // In mode 3 both cars are held at or below maxGear by shifting down
                            // one gear per frame.
                            if (opponent().gear() > maxGear) {
                                opponent().controller.shiftDown();
                            }
                            if (cars[playerIndex].gear() > maxGear) {
                                cars[playerIndex].controller.shiftDown();
                            }
                        }
                        updateCamera();
                        if (isRaceOver()) {
                            if (gameMode == 3) {
                                // The sync counter restarts when a networked race ends.
                                syncCounter = 0;
                            }
                            int improvement;
                            // A record message is shown only for race types 1 and 2 at stage 8,
                            // when the player is not disqualified and improved on recordTime.
                            if ((raceType == 2 || raceType == 1) && raceStage == 8 && !cars[playerIndex].isDisqualified()
                                    && (improvement = timeImprovement(recordTime, cars[playerIndex].time)) > 0) {
                                String timeText = formatTime(improvement);
                                finishRace(replacePlaceholder(strings[115], "%1", timeText), false);
                            }
                            // finishRace may open a message. Results then wait until that message
                            // is gone, and this check repeats every frame.
                            if (!isMessageShown()) {
                                showResults();
                            }
                        }
                    }
                }
                return;
            case 2:
                {
                    // With fewer than three visible items there is nothing to centre, so the
                    // scroll snaps straight to the selection.
                    if (visibleItemCount() < 3) {
                        listScroll = selectedItem << 16;
                        return;
                    }
                    // Shift binds looser than minus, so this is (selectedItem - 1) << 16. That
                    // keeps the selected item in the middle of three visible rows.
                    int target = selectedItem - 1 << 16;
                    if (listScroll < target) {
                        // The list scrolls at 2 items per second in 16.16 and is clamped so it
                        // never overshoots. For example, a 50 ms frame moves 6553, about 0.1 item.
                        listScroll = minOf(listScroll += 131072 * GameCanvas.frameTime() / 1000, target);
                        return;
                    }
                    if (listScroll > target) {
                        listScroll = maxOf(listScroll -= 131072 * GameCanvas.frameTime() / 1000, target);
                    }
                    return;
                }
            case 3:
                {
                    if (childScreens[screen] != -1) {
                        updateScreen(childScreens[screen]);
                    }
                    return;
                }
            case 4:
                blinkTimer += GameCanvas.frameTime();
                // If no digit is pressed for more than 1000 ms, the pending character is
                // committed. keyTimer is reset on every digit press.
                if ((keyTimer += GameCanvas.frameTime()) > 1000) {
                    commitCharacter();
                }
                return;
            case 5:
                screenTime += GameCanvas.frameTime();
                // At most one queued event is handled per frame, and only while nothing is busy.
                // The queue is empty when tail equals head, and indices wrap at 64.
                if (!isBusy(-1) && queueTail != queueHead) {
                    handleEvent(queue[queueTail]);
                    processed++;
                    queueTail = (queueTail + 1) % 64;
                }
                return;
            case 6:
                updateDialog();
                return;
            case 7:
                if (lineScrollTimer > 0) {
                    int delta = GameCanvas.frameTime();
                    lineScrollTimer -= delta;
                    if (lineScrollOffset < scrollLine << 16) {
                        // The offset moves toward scrollLine at one line per 300 ms. For example,
                        // a 30 ms frame adds 6553, about 0.1 line.
                        lineScrollOffset += (delta << 16) / 300;
                    } else if (lineScrollOffset > scrollLine << 16) {
                        lineScrollOffset -= (delta << 16) / 300;
                    }
                }
                if (lineScrollTimer <= 0) {
                    // When the timer runs out the offset snaps to the exact line, which removes
                    // rounding left over from the per-frame steps.
                    lineScrollOffset = scrollLine << 16;
                    int held = GameCanvas.heldActions;
                    int step = 0;
                    if (held == 1) {
                        step = -1;
                        lineScrollTimer = 300;
                    } else if (held == 2) {
                        step = 1;
                        lineScrollTimer = 300;
                    }
                    // Math.max with 0 keeps the upper bound from going negative when the text has
                    // fewer lines than fit on screen.
                    scrollLine = clamp(scrollLine + step, 0, Math.max(lineCount - visibleLines, 0));
                }
                return;
            case 8:
                if (upgradeTimer > 0) {
                    upgradeTimer -= GameCanvas.frameTime();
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
                    if ((held = GameCanvas.heldActions) == 1) {
                        // The cursor wraps over the 2 upgrade rows, and each row's level wraps
                        // over 3 values (0 to 2).
                        upgradeCursor = wrap(upgradeCursor - 1, 0, 2);
                        upgradeTimer = 300;
                        return;
                    }
                    if (held == 2) {
                        upgradeCursor = wrap(upgradeCursor + 1, 0, 2);
                        upgradeTimer = 300;
                        return;
                    }
                    if (held == 4) {
                        int level;
                        // The level before the change is stored in previousLevel for drawGarage.
                        previousLevel = level = upgradeLevels[upgradeCursor];
                        upgradeLevels[upgradeCursor] = wrap(level - 1, 0, 3);
                        computeBonuses();
                        upgradeChanged = 1;
                        upgradeTimer = 300;
                        return;
                    }
                    if (held == 8) {
                        int level;
                        previousLevel = level = upgradeLevels[upgradeCursor];
                        upgradeLevels[upgradeCursor] = wrap(level + 1, 0, 3);
                        computeBonuses();
                        upgradeChanged = 1;
                        upgradeTimer = 300;
                    }
                }
                return;
            case 10:
                {
                    if (scrollable && textScroll == textScrollTarget) {
                        int limit = contentHeight() - viewportHeight();
                        // A new line step is taken only after the previous scroll has reached its
                        // target. Each step is 65536 (one line), clamped to the scrollable height.
                        if (GameCanvas.heldActions == 1) {
                            textScrollTarget = clamp(textScrollTarget - 65536, 0, limit);
                        } else if (GameCanvas.heldActions == 2) {
                            textScrollTarget = clamp(textScrollTarget + 65536, 0, limit);
                        }
                    }
                    // The scroll speed is 3.0 per second in 16.16. For example, a 40 ms frame
                    // gives a step of 7864.
                    int step = 196608 * GameCanvas.frameTime() / 1000;
                    if (textScroll < textScrollTarget) {
                        textScroll = minOf(textScroll + step, textScrollTarget);
                        return;
                    }
                    if (textScroll > textScrollTarget) {
                        textScroll = maxOf(textScroll - step, textScrollTarget);
                    }
                    break;
                }
            default:
                break;
        }
    }

    private static void showLinkedScreen(int screen, int transition) {
        showScreen(screenIds[screen], transition);
    }

    private static void showMessage(String text, boolean modal) {
        // Any open message is closed first, so messageBox never refers to more than one dialog.
        // Text and modality are kept so refreshMessage can rebuild it.
        closeMessage();
        messageBox = openDialog(null, new String[]{formatMessage(text)}, 4, 2);
        messageModal = modal;
        messageText = text;
    }

    public static final void refreshMessage() {
        if (isMessageShown()) {
            showMessage(messageText, messageModal);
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
            closeDialog(messageBox);
            messageBox = -1;
            messageText = null;
        }
    }

    /**
     * messageBox is cleared but messageText is left unchanged.
     */
    private static int dismissMessage() {
        int result = popDialog(1);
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
        int top = 3 + headerHeight + 1;
        int titleSize = titleHeight(garageTitle);
        int left = (GameCanvas.width - GameState.rowWidth) / 2;
        int rowHeight = lineHeight(fontId) + lineSpacing(fontId) + 4;
        // fade and slide are 16.16 progress values clamped to 0..65536. Rows and bars are drawn
        // only while fade is below 1.0.
        int fade = minOf(2 * transitionProgress(8), 65536);
        int slide = maxOf(2 * transitionProgress(4) - 65536, 0);
        int shift = fixedMul(top + titleSize, transitionProgress(2));
        int panelTop;
        int rowsTop;
        int cursorTop;
        // This chained assignment computes panelTop, then rowsTop 13 px below it, then cursorTop
        // for the selected row, with rows spaced rowHeight + 2 apart.
        int cursorShift = fixedMul((cursorTop = (rowsTop = (panelTop = top + shift) + 8 + 5) + upgradeCursor * (rowHeight + 2)) + cursorOffset, slide);
        int bottomShift = fixedMul(cursorTop + rowHeight - panelTop, slide);
        drawPanelTop(graphics, 3, panelTop + cursorShift, panelWidth, cursorTop - panelTop + 2, 20, true);
        drawPanelBottom(graphics, 3, cursorTop + rowHeight + bottomShift - 1, panelWidth, panelTop + titleSize - (cursorTop + rowHeight + bottomShift) + 1, 12);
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
                int arrowY = y + rowHeight / 2;
                int width = GameState.rowWidth;
                int textY = y;
                int lineOffset = lineHeight(fontId);
                int style;
                if (!selected) {
                    drawHighlight(graphics, left, textY, width, rowHeight, transitionProgress(8), false);
                    style = textStyle(67);
                } else {
                    style = textStyle(68);
                }
                textY += 2;
                drawText(style, graphics, label, GameCanvas.width / 2, textY, 17);
                drawText(style, graphics, value, GameCanvas.width / 2, textY + lineOffset, 17);
                drawArrow(graphics, left + arrowInset, 1, arrowY, arrowSize, selected, fade);
                drawArrow(graphics, left + GameState.rowWidth - arrowInset, -1, arrowY, arrowSize, selected, fade);
                y += rowHeight + 2;
            }
            y += 6;
            int icons;
            int iconH = iconHeight(icons = iconSet(31));
            int iconW = iconWidth(icons);
            // Four icons share the panel width minus 16 px of margin, leaving three equal gaps
            // between them.
            int gap = (panelWidth - 16 - (iconW << 2)) / 3;
            int iconY;
            int barHeight = (iconY = GameCanvas.height - footerHeight - 8 - iconH + shift) - y - 2;
            int barWidth = (iconW << 1) / 3;
            int barInset = (iconW - barWidth) / 2;
            int x = 11;
            for (int stat = 0; stat < 4; stat++) {
                drawIcon(icons, graphics, stat, x, iconY);
                int value;
                if (upgradeTimer > 0) {
                    // The bar value is blended between new and previous bonuses, weighted by
                    // upgradeTimer / 300 in 16.16. That weight goes from 1.0 to 0 as the timer
                    // runs down.
                    value = lerp(statBonuses[stat] << 16, displayedStats[stat] << 16, (upgradeTimer << 16) / 300);
                } else {
                    value = displayedStats[stat] << 16;
                }
                // The bonus is offset by 196608 (3.0) and divided by 393216 (6.0) before scaling
                // to the bar height minus 2 px.
                int fillHeight = (barHeight - 2) * fixedDiv(value + 196608, 393216) >> 16;
                int barX = x + barInset;
                int barMid = barX + barWidth / 2;
                drawBarEdge(graphics, barX, y, barHeight, 1, blendColor(barColors[0], 6324400, fade));
                drawBarEdge(graphics, barX + 1, y, barHeight, 1, blendColor(barColors[1], 6324400, fade));
                drawBarEdge(graphics, barX + 2, y, barHeight, 1, blendColor(barColors[2], 6324400, fade));
                drawBarEdge(graphics, barX + 3, y, barHeight, 0, blendColor(barColors[3], 6324400, fade));
                fillRect(graphics, barX + 4, y, barMid - barX - 4, barHeight, blendColor(barColors[4], 6324400, fade));
                fillRect(graphics, barMid, y, barX + barWidth - 3 - barMid, barHeight, blendColor(barColors[5], 6324400, fade));
                drawBarEdge(graphics, barX + barWidth - 3, y, barHeight, 0, blendColor(barColors[6], 6324400, fade));
                drawBarEdge(graphics, barX + barWidth - 2, y, barHeight, -1, blendColor(barColors[7], 6324400, fade));
                drawBarEdge(graphics, barX + barWidth - 1, y, barHeight, -1, blendColor(barColors[8], 6324400, fade));
                if (fillHeight > 0) {
                    int fillTop = y + barHeight - fillHeight - 1;
                    int fillBottom = y + barHeight - 2;
                    drawLine(graphics, barX + 1, fillTop, barX + 1, fillBottom, blendColor(fillColors[0], 6324400, fade));
                    drawLine(graphics, barX + 2, fillTop, barX + 2, fillBottom, blendColor(fillColors[1], 6324400, fade));
                    drawLine(graphics, barX + 3, fillTop, barX + 3, fillBottom, blendColor(fillColors[2], 6324400, fade));
                    fillRect(graphics, barX + 4, fillTop, barMid - barX - 4, fillHeight, blendColor(fillColors[3], 6324400, fade));
                    fillRect(graphics, barMid, fillTop, barX + barWidth - 3 - barMid, fillHeight, blendColor(fillColors[4], 6324400, fade));
                    drawLine(graphics, barX + barWidth - 3, fillTop, barX + barWidth - 3, fillBottom, blendColor(fillColors[5], 6324400, fade));
                    drawLine(graphics, barX + barWidth - 2, fillTop, barX + barWidth - 2, fillBottom, blendColor(fillColors[6], 6324400, fade));
                }
                x += gap + iconW;
            }
        }
    }
}

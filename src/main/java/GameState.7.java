import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

public final class GameState extends MIDlet {

    private static GameState instance;
    static GameCanvas display;
    private static SensorReader menuState = null;
    private static final Font[] fonts = new Font[3];
    private static final byte[][] dataBlocks = new byte[3][];
    private static int[] cachedLayout;
    private static String[] strings = null;
    private static int counter;
    private static int frameCounter;
    public static int buildNumber = GameState.defaultBuildNumber;
    private static int difficulty;
    private static int itemCount;
    private static String playerName;
    private static Actor[] menuItems;
    private static Actor[] aiPieces;
    private static int[] order;
    private static int rankCount;
    private static byte flags2;

    private static final String[] menuNames = {
        "FINISH", "UNLOCKNONE", "UNLOCKWARMUP", "UNLOCKALL", "UNLOCKFIRST",
        "UNLOCKSECOND", "UNLOCKTHIRD", "UNLOCKLAST", "ENDSEASON"
    };
    private static final int[] counters2 = new int[9];

    private static int cursorX;
    private static int cursorY;
    private static int dragOffset;

    private static int fadeActive;
    private static int fadeElapsed;

    public static int boardHeight;
    public static Actor[] players;
    public static int screenHeight = GameCanvas.screenHeight;

    static int[] pixels;

    // Menu state
    private static String[] languageNames = {
        "English", "Deutsch", "Français", "Italiano", "Español"
    };
    private static int languageIndex;

    private static boolean hintsOn;
    private static boolean musicOn;
    private static boolean hintOn;
    public static int baseY = GameCanvas.screenHeight;

    private static final int[] menuIcons = {35, 30, 33, 34, 36};

    private static int menuIndex2;

    private static String messageText;

    private static int[] currentIndex = new int[1];
    private static int barWidth;
    private static String[] labels;
    private static int[] rowHighlights;

    private static final int[] rankXs;
    private static final int[] rankYs;

    private static String languageCode;
    private static int titleIndex;
    private static int titleFrame;
    private static int bannerId;

    private static void showResults(int uiState) {
        int screenId = allocateTitled(9, strings[52], null, -1);
        replacePending(screenId, initTable(3));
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
            if (actor.result.isUnset()) {
                timeText = "--.--";
            } else {
                // Gap to the leader, forced to grow strictly from row to row
                int gap = (actor.result.time - players[order[0]].time) / 5;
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
            if (actor.controller != 0) {
                rowHighlights[row] = 0;
            } else {
                rowHighlights[row] = 1;
                highlightRow = row;
            }
        }
        scrollTableTo(highlightRow);
        setCellValue(screenId, 0, 0);
        setCellValue(screenId, 1, 6);
        setTransition(screenId, uiState);
    }

    private static void showQualifyResults(int uiState) {
        int screenId = allocateTitled(10, strings[56], null, -1);
        replacePending(screenId, initTable(3));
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
            if (actor.result.isUnset()) {
                timeText = "--.--";
            } else {
                // Gap to the leader, forced to grow strictly from row to row
                int gap = (actor.result.time - players[order[0]].time) / (difficulty > 2 ? 1 : 5);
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
            if (actor.controller != 0) {
                rowHighlights[row] = 0;
            } else {
                rowHighlights[row] = 1;
                highlightRow = row;
            }
        }
        scrollTableTo(highlightRow);
        setCellValue(screenId, 0, 0);
        setCellValue(screenId, 1, 6);
        setTransition(screenId, uiState);
    }

    private static void showRankings(int uiState) {
        int screenId = allocateTitled(11, strings[57], null, -1);
        int[] indices = new int[players.length];
        int[] points = new int[players.length];
        for (int index = players.length; --index >= 0; points[index] = players[index].driver.points) {
            indices[index] = index;
        }
        // Rows are filled from the bottom and read indices from its end, so row 0 takes the last
        // entry of indices as it stands after copyTable.
        copyTable(indices, points);
        replacePending(screenId, initTable(3));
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
            if (actor.controller != 0) {
                rowHighlights[row] = 0;
            } else {
                rowHighlights[row] = 1;
                highlightRow = row;
            }
        }
        scrollTableTo(highlightRow);
        setCellValue(screenId, 0, 0);
        setCellValue(screenId, 1, 1);
        setTransition(screenId, uiState);
    }

    private static void showTeamStandings(int uiState) {
        int screenId = allocateTitled(12, strings[59], null, -1);
        // Exactly 11 teams. Every teamIndex in aiPieces must lie in 0..10 or the sum throws
        // ArrayIndexOutOfBoundsException.
        int[] teams = new int[11];
        int[] teamPoints = new int[11];
        for (int index = 0; index < aiPieces.length; ++index) {
            teamPoints[aiPieces[index].teamIndex] += aiPieces[index].points;
        }
        // This is an alias, not a copy: totals and teamPoints are the same array.
        int[] totals = teamPoints;
        int team;
        // The body sits in the loop header: teams[team] = team for 10 down to 0.
        for (team = 11; --team >= 0; teams[team] = team) {
        }
        copyTable(teams, totals);
        replacePending(screenId, initTable(3));
        setColumnHeader(0, strings[53], 8);
        setColumnHeader(1, strings[60], 4);
        setColumnHeader(2, strings[58], 8);
        setRowCount(teams.length);
        int highlightRow = 0;
        for (int row = teams.length; --row >= 0; ) {
            setCellText(row, 0, Integer.toString(row + 1), -1);
            setCellText(row, 1, getMenuLabel(teams[teams.length - row - 1]), -1);
            setCellText(row, 2, Integer.toString(totals[teams[teams.length - row - 1]]), -1);
            // The highlighted row is the team equal to selectedIndex().
            if (teams[teams.length - row - 1] != selectedIndex()) {
                rowHighlights[row] = 0;
            } else {
                rowHighlights[row] = 1;
                highlightRow = row;
            }
        }
        scrollTableTo(highlightRow);
        setCellValue(screenId, 0, 0);
        setCellValue(screenId, 1, 1);
        setTransition(screenId, uiState);
    }

    private static void showPosition(int uiState) {
        int screenId = allocateTitled(13, strings[61], null, -1);
        // Rank is 1 plus the number of aiPieces with strictly more points, so ties share a rank.
        // For example, 10 points against 12, 10 and 8 gives rank 2.
        int rank = 1;
        int ownPoints = getSelectedActor().driver.points;
        for (int index = aiPieces.length; --index >= 0; ) {
            if (aiPieces[index].points > ownPoints) {
                ++rank;
            }
        }
        int position = rank;
        String rankText = formatString(strings[62], "%1", Integer.toString(position));
        int rankX;
        int rankY;
        // Places 1 to 3 each have their own banner position. Every place from 4 on shares entry 3,
        // so rankXs and rankYs need at least four entries.
        if (position <= 3) {
            rankX = rankXs[position - 1];
            rankY = rankYs[position - 1];
        } else {
            rankX = rankXs[3];
            rankY = rankYs[3];
        }
        int frame = rankY;
        int index = rankX;
        String text = rankText;
        int slot = allocSlot(9);
        languageCode = text;
        titleIndex = index;
        titleFrame = frame;
        bannerId = 44;
        int textWidth = titleTextWidth(titleTextId(titleIndex));
        // The text is centred in the banner width minus 10. For example, a limit of 200 and a
        // width of 80 give x = 55.
        int textX = (getRightLimit(bannerId) - 10 - textWidth) / 2;
        layoutText(languageCode, barWidth, textX, 1);
        replacePending(screenId, slot);
        setCellValue(screenId, 0, 0);
        setCellValue(screenId, 1, 1);
        setTransition(screenId, uiState);
    }

    private static final void buildOptionsMenu(boolean labelsOnly) {
        String[] items = {
            formatString(strings[63], hintOn ? strings[64] : strings[65]),
            formatString(strings[66], musicOn ? strings[64] : strings[65]),
            formatString(strings[67], hintsOn ? strings[64] : strings[65]),
            formatString(strings[68], languageNames[languageIndex]),
            formatString(strings[69], canContinue() ? strings[64] : strings[65])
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
            showMenu(menuIndex2, items, icons);
        }
    }

    private static void showInfoPanel(int screenId, String title, String text, int uiState) {
        screenId = allocateTitled(screenId, title, null, -1);
        replacePending(screenId, allocateSingle(text));
        setCellValue(screenId, 0, 2);
        setCellValue(screenId, 1, 3);
        setTransition(screenId, uiState);
    }

    private static void showDifficultyMenu(int uiState, int screenType) {
        int screenId = allocateTitled(screenType, strings[71], null, -1);
        String[] titles = {strings[72], strings[73], strings[74], strings[75], strings[76]};
        String[] descriptions = {
            expandTags(strings[77]),
            strings[78],
            strings[79],
            strings[80],
            strings[81]
        };
        // With a sensor present, the first difficulty description uses a different string.
        if (hasSensor()) {
            descriptions[0] = expandTags(strings[82]);
        }
        replacePending(screenId, allocateOptions(titles, descriptions, 4, 0));
        setCellValue(screenId, 1, 1);
        setTransition(screenId, 8);
    }

    private static void showMessage(int uiState) {
        int screenId;
        replacePending(screenId = allocateTitled(31, null, null, -1), allocateSingle(messageText));
        setCellValue(screenId, 0, 0);
        setTransition(screenId, uiState);
    }

    private static void showNotice(int screenId, String text, int unused) {
        replacePending(screenId = allocateTitled(screenId, null, null, -1), allocateSingle(text));
        setCellValue(screenId, 1, 4);
        setTransition(screenId, 0);
    }

    /**
     * States 3, 4, 8 and 15 share category 2, and 6 maps to 4. Any state not listed, including 2
     * and 5, falls to 3.
     */
    private static int toCategory(int state) {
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

    private static void setTransition(int screenId, int transition) {
        // Any nonzero transition runs for 500; zero switches screens instantly.
        int duration = transition != 0 ? 500 : 0;

        // Release the previously shown screen
        if (currentIndex[0] != -1) {
            freeSlot2(currentIndex[0]);
        }

        currentIndex[0] = screenId;

        // cursorY and fadeElapsed both start at the full duration, and fadeActive marks a fade in
        // progress.
        if (transition != 0) {
            cursorX = transition;
            cursorY = duration;
            fadeElapsed = duration;
            fadeActive = 1;
        } else {
            cursorX = transition;
            cursorY = 0;
            fadeElapsed = 0;
            fadeActive = 0;
        }
    }

}

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameState extends MIDlet 
{

	private static GameState instance;
	static GameCanvas display;
	private static int[] counters = new int[15];
	private static String[] strings = null;
	private static int counter = 0;
	private static final int[][] frameTimes = new int[2][];
	private static final int[][] frameIndices = new int[2][];
	private static int[] cellCounts = { 15, 15, 12, 5, 2, 1, 18, 4, 3, 1, 4 };
	private static final int[] flags = new int[66];
	public static boolean paused = false;
	private static L2CAPConnectionNotifier notifier = null;
	private static int frameCounter = 0;
	/**
	 * baseX is declared further down, so this reads its default value 0 during static
	 * initialization, not the screen width. The same holds for cameraY and baseY.
	 */
	public static int buildNumber = GameState.baseX;
	public static int cameraY = GameState.baseY;
	private static int[] lastScores = new int[3];
	private static int lastEvent = 0;
	private static int curX = 0;
	private static int bonusCount = 0;
	private static int bonusSpeed = 0;
	private static final int[] laneOrder = { 2, 5, 16, 3, 17, 4, 0, 7, 9, 21, 20, 18, 15, 14, 10, 13, 6, 19, 1, 12, 11, 8 };
	private static int[] lastOrder = null;
	private static int[] currentOrder = null;
	private static final int[] scoreWeights = { 10, 8, 6, 5, 4, 3, 2, 1 };
	private static int difficulty = 0;
	private static int currentMode = 0;
	private static int activeSlot = 0;
	private static int moves = 0;
	private static int[] order = null;
	public static Random random3 = new Random();
	private static boolean keyHeld = false;
	private static boolean keyReleased;
	public static int[] cameraX = null;
	private static int[][] cachedArrays = new int[11][];
	public static int gameMode;
	public static int boardHeight = 0;
	public static int currentRound = 0;
	private static int playerIndex = 0;
	public static Actor[] players = null;
	public static int count = 0;
	private static boolean pendingDialog = false;
	public static int screenWidth = GameCanvas.screenWidth;
	public static int screenHeight = GameCanvas.screenHeight;
	private static int rowStride;
	private static int rowStep = GameState.rowStride = GameState.screenWidth;
	private static int colStep = 1;
	static int[] pixels = null;
	private static int[] starX = new int[320];
	private static int[] starY = new int[320];
	private static int[] starAngle = new int[8];
	private static int[] starColor = new int[8];
	private static int lastTime = 0;
	private static int languageIndex = 0;
	private static boolean hintsOn;
	private static boolean musicOn;
	private static boolean hintOn;
	private static boolean flagA = false;
	private static boolean flagB = false;
	private static String playerName2 = "";
	private static final int[] bufferSizes = new int[3];
	private static final byte[][] cachedIcons = new byte[1][];
	private static final byte[][][] cachedSprites = new byte[1][][];
	private static final byte[][] cachedExtras = new byte[1][];
	private static int[] frameBuffer = null;
	private static int fontId = 0;
	private static int textWidth = 0;
	private static int menuHeight = 0;
	private static String[] lines = null;
	private static int[] lineWidths = null;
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
	public static int trackLength = 0;
	private static int shade = 0;
	private static int themeIndex;
	private static boolean hasSave = false;
	private static int[] probA = { 25, 85, 0, 28, 14, 0, 0, 27, 20, 23, 20, 11, 24, 28, 10, 68, 25, 55, 0 };
	private static int[] probB = { 50, 50, 50, 40, 70, 50, 50, 80, 50, 55, 75, 40, 80, 55, 40, 50, 50, 75, 50 };
	private static int[][] weightTable = new int[][] { { 60, 20 }, { 70, 15 }, { 90, 5 }, { 70, 20 }, { 50, 20 }, { 40, 30 }, { 40, 30 }, { 75, 20 }, { 50, 25 }, { 55, 25 }, { 60, 30 }, { 75, 15 }, { 75, 20 }, { 55, 25 }, { 60, 30 }, { 50, 20 }, { 50, 25 }, { 65, 25 }, { 0, 100 } };
	public static int baseX = GameCanvas.screenWidth;
	public static int baseY = GameCanvas.screenHeight;
	private static Random random2 = new Random();
	private static int lastResult = 0;

	private static void advanceTurn() {
		setSubState(0);
		int k = 0;

		int sc = players.length;

		while (--sc >= 0) {
			Actor a;
			// Actors still running get an estimated finish: the distance left to the end of the
			// last round, at their current speed, added to the elapsed time.
			if ((a = players[sc]).finishTime == 0) {
				final int ms = trackLength * currentRound - a.position;
				// Scaling by 1000 is done on a long before dropping the 16 fraction bits, so
				// sub-unit precision survives. For example, a quotient of 163840 gives 1000 *
				// 163840 >> 16 = 2500.
				final long ts = 1000L * divideFixed(ms, a.speed) >> 16;
				a.finishTime = boardHeight + (int) ts;
			}
			if (!a.isDone() && a.finishTime > k) {
				k = a.finishTime;
			}
		}

		sc = players.length;

		// Adding the latest running finish time to every done actor sorts them behind all actors
		// still running.
		while (--sc >= 0) {
			Actor a;

			if ((a = players[sc]).isDone()) {
				a.finishTime += k;
			}
		}

		if (difficulty == 0) {
			if (players[playerIndex].isDone()) {
				lastResult = 0;
			} else {
				lastResult = 1;

				if (lastOrder[18] == 0) {
					lastOrder[18] = 1;
					saveCareer();
				}
			}

			startFade(25, 215, 1);
		} else {
			if (currentMode == 9) {
				final int[] a3;
				a3 = order;
				final int[] a4 = new int[players.length];
				int e = players.length;

				while (--e >= 0) {
					a4[e] = players[e].finishTime;
					a3[e] = e;
				}
				copyTable(a3, a4);
				order = a3;

				startFade(25, 216, 1);
				return;
			}
			final int[] a3;
			a3 = new int[players.length];
			final int[] a4 = new int[players.length];
			int e = players.length;

			while (--e >= 0) {
				a4[e] = players[e].finishTime;
				a3[e] = e;
			}
			// Afterwards a3[e] is used as the player in place e.
			copyTable(a3, a4);
			order = a3;
			e = players.length;

			while (--e >= 0) {
				// Points go to the next of the actor in place e, not to that actor itself. Places
				// past the eighth score nothing.
				final Actor a = players[a3[e]].next;

				if (e < GameState.scoreWeights.length) {
					a.points += GameState.scoreWeights[e];
				}

				if (a.target == players[playerIndex] && lastOrder[GameState.activeSlot] == 0 && !a.target.isDone()) {
					lastOrder[GameState.activeSlot] = 1;
				}
			}

			if ((difficulty == 2 || difficulty == 1) && !players[playerIndex].isDone() && rankAt(activeSlot, players[playerIndex].finishTime) >= 0) {
				currentOrder[activeSlot] = players[playerIndex].finishTime;
			}

			if (difficulty == 2) {
				moves++;
			}

			startFade(25, 217, 1);
		}

		return;
	}

	private static final void showMessage(final String s, final boolean b) {
		pendingDialog = true;

		showMessage2(s, b);
	}

	private static boolean isTurnOver() {
		final Actor a;
		a = players[playerIndex];

		if (gameMode == 3) {
			final Actor a2;
			a2 = opponentPlayer();

			if ((a.getScore() > currentRound && a2.getScore() > currentRound) || a.isDone() || a2.isDone()) {
				return true;
			}
			return false;
		} else if (a.getScore() > currentRound || a.isDone()) {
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
			final int e2;
			e2 = e;
			int k = e2;

			while (--k >= 0) {
				if (players[e2].position > players[k].position) {
					final Actor[] array = players;
					final int n2 = k;
					array[n2].rank = array[n2].rank + 1;
				} else {
					final Actor[] array2 = players;
					final int n3 = e2;
					array2[n3].rank = array2[n3].rank + 1;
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
			int y = destPos;

			int i = h;
			while (--i >= 0) {
				int texPixel;
				if ((texPixel = src[v >> 12]) != 0) {
					dst[y] = texPixel;
				}
				v += dvdy;
				y += rowStep;
			}
			destPos += colStep;
			u += dudx;
		}
		return;
	}

	public static final void initRenderer() {
		final int[] array;
		rowStep = GameState.rowStride = GameState.screenWidth;
		GameState.colStep = 1;
		array = new int[GameState.screenWidth * GameState.screenHeight];
		GameState.pixels = array;

		lastScores[2] = 98304;
		loadStage(currentStage());
		int i = 8;

		while (--i >= 0) {
			final int blend = (i << 16) / 7;
			// blend runs from 0 to 65536 (i / 7 in 16.16). The added constant sets the alpha byte
			// to fully opaque.
			GameState.starColor[i] = -16777216 + blendColor(4617590, 11587557, blend);
			GameState.starAngle[i] = (8 - i) * 90;
		}

		i = 320;

		while (--i >= 0) {
			GameState.starX[i] = randomRange(random2, 0, GameCanvas.screenWidth);
			GameState.starY[i] = randomRange(random2, 0, GameState.baseY);
		}

		lastTime = 0;
	}

	private static int interpolate(int x0, int x1, int y0, int y1, int x) {
		// The long product avoids overflow. x1 == x0 throws ArithmeticException.
		return (int) (y0 + (long) (x - x0) * (y1 - y0) / (x1 - x0));
	}

	private static int computeShade(int len, int k) {
		final int shadeT = divideFixed(k - 32768, 950272);
		return blendColor(len, shade, shadeT);
	}

	private static void fillRow(int x0, int x1, int y, int color) {
		final int startX = clamp(x0, 0, GameCanvas.screenWidth);
		final int endX = clamp(x1, 0, GameCanvas.screenWidth);

		int c = color, row = y;
		int[] dst = GameState.pixels;
		// The index starts one before the span because it is incremented before each write. y is
		// not clamped.
		for (int i = row * rowStep + startX - 1, count = endX - startX; --count >= 0;) {
			dst[++i] = c;
		}
		return;
	}

	private static void fillColumn(int x, int y0, int y1, int color) {
		int c = color;
		int y = y0;
		final int[] dst = GameState.pixels;
		// A column entirely above or below the screen is skipped. Otherwise both ends are clamped
		// and the end row is inclusive.
		if (y1 < 0 || y >= screenHeight) return;
		final int startY = clamp(y, 0, screenHeight - 1);
		final int endY = clamp(y1, 0, screenHeight - 1);
		for (int i = x * colStep + startY * rowStep, count = endY - startY + 1; --count >= 0;) {
			dst[i] = c;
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

	private static InputStream openResource(final int i) {
		final String p;
		if ((p = resourcePaths[i]).indexOf(':') != -1)
			return new ByteArrayInputStream(loadResourceBytes(i));
		return resourcePaths.getClass().getResourceAsStream(p);
	}

	private static byte[] loadResourceBytes(final int i) {
		return loadBytesFromPath(resourcePaths[i]);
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
		final boolean music;
		music = GameState.musicOn;
		keyHeld = false;
		keyReleased = music;
		updateSelection();
	}

	private static void loadStrings(final int i) {
		GameState.languageIndex = i;
		final int n = i + 99;
		final DataInputStream dis;

		try {
			// The first byte holds the string count, so at most 255 strings. If reading fails part
			// way, later entries stay null.
			strings = new String[(dis = new DataInputStream(openResource(n))).readUnsignedByte()];
			for (int i2 = 0; i2 < strings.length; ++i2) {
				strings[i2] = dis.readUTF();
			}
			dis.close();
			System.gc();
		} catch (final Exception ex) {}

		return;
	}

	public static final boolean canContinue() {
		if (hasSensor() && flagA) {
			return true;
		}

		return false;
	}

	private static boolean isNewGameAllowed() {
		if (hasSensor() && !flagB) {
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
			dos.writeBoolean(GameState.hintsOn);
			dos.writeUTF(GameState.playerName2);
			dos.writeBoolean(GameState.hintOn);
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
	private static final void readTileHeader(final int tileIdx, final DataInputStream dis) throws IOException {
		final int width = GameState.bufferSizes[tileIdx + 0] = dis.readUnsignedByte();
		final int height = GameState.bufferSizes[tileIdx + 1] = dis.readUnsignedByte();
		final int extraCount = dis.readUnsignedByte();
		final int spriteCount = GameState.bufferSizes[tileIdx + 2] = dis.readUnsignedByte();
		dis.readFully(GameState.cachedExtras[tileIdx] = new byte[extraCount]);
		GameState.cachedIcons[tileIdx] = new byte[spriteCount];

		GameState.cachedSprites[tileIdx] = new byte[spriteCount][];
		for (int i = 0; i < spriteCount; ++i) {
			final byte n = GameState.cachedIcons[tileIdx][i] = dis.readByte();
			dis.readFully(GameState.cachedSprites[tileIdx][i] = new byte[n << 2]);
		}

		GameState.frameBuffer = new int[width * height];
	}

	private static int loadTileIndex(final int n) {
		final int n2 = n - 66;
		// A tile counts as loaded once its sprite count is nonzero.
		if (GameState.bufferSizes[n2 + 2] == 0) {
			final int n3 = n;
			final int n4 = n2;
			try {
				final DataInputStream dis = new DataInputStream(openResource(n3));
				readTileHeader(n4, dis);
				dis.close();
			} catch (final Exception ex) {}
			for (int i = GameState.cachedExtras[n4].length; --i >= 0;)
				ensureSprite(56 + GameState.cachedExtras[n4][i]);
		}
		return n2;
	}

	private static String getMenuLabel(final int i) {
		final String[] array;
		array = new String[] { GameState.strings[116], GameState.strings[117], GameState.strings[118], GameState.strings[119], GameState.strings[120], GameState.strings[121], GameState.strings[122], GameState.strings[123], GameState.strings[124], GameState.strings[125], GameState.strings[126] };
		// i ranges from 0 to 10, for strings 116 to 126.
		return array[i];
	}

	private static void layoutText(final String s, final int n, final int n2, final int n3) {
		GameState.textWidth = n;
		GameState.fontId = getLabel(67);
		final String s2 = TextRenderer.wrapText(s, GameState.fontId, n);
		int lineCount = 1;
		for (int j = s2.length(); --j >= 0;) {
			if (s2.charAt(j) == '\n') {
				++lineCount;
			}
		}

		// One slot per newline plus one. If the text ends with a newline, the last slot stays
		// null; null lines are skipped in height and in drawing.
		final String[] lineArray = new String[lineCount];
		int pos = 0;
		lineCount = 0;
		while (pos < s2.length()) {
			final int newLine;
			if ((newLine = s2.indexOf(10, pos)) == -1) {
				lineArray[lineCount] = s2.substring(pos);
				break;
			}
			lineArray[lineCount] = s2.substring(pos, newLine);
			pos = newLine + 1;
			++lineCount;
		}
		GameState.lines = lineArray;
		GameState.lineWidths = TextRenderer.parseColorTags(GameState.lines);
		int textH = 0;

		for (int k = 0; k < GameState.lines.length; ++k) {
			if (GameState.lines[k] != null) {
				textH += getLineSpacing(GameState.fontId);
			}
		}

		// The spacing below the last line is taken off, and the visible height is capped at n2.
		GameState.textTotal = textH -= counters[GameState.fontId + 6];
		GameState.menuHeight = min(n2, textTotal);
		GameState.lastScroll = 0;
		GameState.textAlign = n3;
	}

	private static void drawText(final Graphics gfx, final int x, final int y, final boolean hasClip) {
		if (hasClip) {
			gfx.setClip(x, y, GameState.textWidth, GameState.menuHeight);
		}

		final int lineH = getLineSpacing(GameState.fontId);
		final int firstLine = GameState.lastScroll >> 16;
		// Two extra lines cover the partly visible lines at the top and bottom.
		final int n5 = min(GameState.lines.length, firstLine + 2 + GameState.menuHeight / lineH);
		int yPos = y - (GameState.lastScroll - (firstLine << 16)) * lineH / 65536;
		TextRenderer.parseColorTags(GameState.lines);
		for (int m = firstLine; m < n5; ++m) {
			final String line;
			if ((line = GameState.lines[m]) != null) {
				if (GameState.textAlign == 4) {
					// 20 is TOP|LEFT; 17 below is TOP|HCENTER, with x moved to the middle of the
					// box.
					TextRenderer.drawColored(GameState.fontId, gfx, line, x, yPos, 20, GameState.lineWidths[m]);
				} else {
					TextRenderer.drawColored(GameState.fontId, gfx, line, x + GameState.textWidth / 2, yPos, 17, GameState.lineWidths[m]);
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
		return (GameState.menuHeight << 16) / getLineSpacing(GameState.fontId);
	}

	private static void readSprite(final int n, final DataInputStream dis, final int n2) throws IOException {
		dis.readInt();
		GameState.slotW[n] = dis.readUnsignedShort();
		GameState.slotH[n] = dis.readUnsignedShort();
		GameState.slotPixels[n] = new byte[GameState.slotW[n] * GameState.slotH[n]];
		final int[] slotPalette = GameState.slotPalette;
		final int slot;
		loadBlock(slot = findFreeSlot(), new DataInputStream(dis));
		// The palette slot is stored plus one, so 0 means the slot has no palette.
		slotPalette[n] = slot + 1;

		// Flag 0x10000 means the pixels are row-major on disk and are transposed while reading.
		// Without it, they are read as stored.
		if ((n2 & 0x10000) != 0x0) {
			for (int i = 0; i < GameState.slotH[n]; ++i) {
				for (int j = 0; j < GameState.slotW[n]; ++j) {
					GameState.slotPixels[n][j * GameState.slotH[n] + i] = dis.readByte();
				}
			}
		} else {
			dis.readFully(GameState.slotPixels[n]);
		}
	}

	private static int addSlot(final int n, int n2, final byte[] array, final int n3) {
		int n4;
		// The search starts at 12, so slots 0 to 11 are left to the fixed indices used by
		// ensureSlot.
		for (n4 = 12; n4 < GameState.slotUsed.length && GameState.slotUsed[n4] != 0; ++n4) {}
		int n5 = 0;
		if (n4 < GameState.slotUsed.length) {
			n5 = n4;
		} else {
			// When full, every parallel slot array doubles, and the first new slot (the old
			// length) is used.
			GameState.slotUsed = resizeIntArray(GameState.slotUsed, GameState.slotUsed.length << 1);
			GameState.slotW = resizeIntArray(GameState.slotW, GameState.slotW.length << 1);
			GameState.slotH = resizeIntArray(GameState.slotH, GameState.slotH.length << 1);
			final int length = GameState.slotPixels.length << 1;
			final byte[][] slotPixels2 = GameState.slotPixels;
			final byte[][] slotPixels3 = new byte[length][];
			System.arraycopy(slotPixels2, 0, slotPixels3, 0, Math.min(slotPixels2.length, length));
			GameState.slotPixels = slotPixels3;
			GameState.slotPalette = resizeIntArray(GameState.slotPalette, GameState.slotPalette.length << 1);
			n5 = GameState.slotUsed.length / 2;
		}
		GameState.slotUsed[n5] = 1;
		GameState.slotW[n5] = n;
		GameState.slotH[n5] = n2;
		GameState.slotPalette[n5] = n3 + 1;
		GameState.slotPixels[n5] = new byte[array.length];
		// The input is row-major; it is stored transposed, column by column.
		for (int i = 0; i < GameState.slotH[n5]; ++i) {
			for (int j = 0; j < GameState.slotW[n5]; ++j) {
				GameState.slotPixels[n5][j * GameState.slotH[n5] + i] = array[i * GameState.slotW[n5] + j];
			}
		}
		return n5;
	}

	private static void freeSlot(final int n) {
		GameState.slotPixels[n] = null;
		if ((GameState.slotUsed[n] & 0x1) != 0x0 && GameState.slotPalette[n] != 0) {
			final int n2 = GameState.slotPalette[n];
			cachedArrays[n2] = null;
			GameState.slotPalette[n] = 0;
		}
		GameState.slotUsed[n] = 0;
	}

	private static int ensureSlot(final int n, final int n2) {
		final int n3 = n;
		if (GameState.slotUsed[n3] == 0) {
			int n4 = 1;
			final int n5 = n;
			final int n6 = n3;
			try {
				final DataInputStream dis = new DataInputStream(openResource(n5 + 8));
				if ((n4 & 0x1) != 0x0) {
					readSprite(n6, dis, n4);
				}
				final int[] slotUsed = GameState.slotUsed;
				final int n7 = n6;
				final int n8 = n4;
				slotUsed[n7] = n8;
				dis.close();
			} catch (final Exception ex) {}
		}
		return n3;
	}

	private static void freeSprite(final int n) {
		if (GameState.spriteFrames[n] != null) {
			GameState.spriteFlags[n + 0] = 0;
			GameState.spriteOffsets[n] = null;
			final int n2 = GameState.spritePalette[n];
			cachedArrays[n2] = null;
			// -1 marks the sprite as having no palette.
			GameState.spritePalette[n] = -1;
			for (int i = 0; i < GameState.spriteFrames[n].length; ++i) {
				freeSlot(GameState.spriteFrames[n][i]);
			}
			GameState.spriteFrames[n] = null;
		}
	}

	private static int ensureSprite(final int n) {
		final int n2 = n - 50;
		if (GameState.spriteFlags[n2 + 0] == 0) {
			final int n3 = n;
			final int n4 = n2;
			try {
				final InputStream in = openResource(n3);
				// The first int marks the sprite as loaded. The other header values are stored 16
				// and 32 entries further on in spriteFlags.
				GameState.spriteFlags[n4 + 0] = readInt32(in);
				final InputStream in2 = in;
				final int n5 = n4;
				final DataInputStream dis = new DataInputStream(in2);
				final int n6 = dis.readUnsignedShort();
				GameState.spriteFlags[n5 + 16] = dis.readUnsignedShort();
				GameState.spriteFlags[n5 + 32] = dis.readUnsignedShort();
				// Four shorts per frame; the first two are the frame's width and height, used to
				// size its pixel data below.
				GameState.spriteOffsets[n5] = new short[n6 << 2];
				final int[] array = new int[n6];

				final int[] array3 = readIntArray(dis);
				GameState.spritePalette[n5] = findFreeSlot();
				cachedArrays[GameState.spritePalette[n5]] = array3;
				for (int i = 0; i < GameState.spriteOffsets[n5].length; ++i) {
					GameState.spriteOffsets[n5][i] = dis.readShort();
				}
				for (int j = 0; j < n6; ++j) {
					array[j] = dis.readInt();
				}
				dis.readInt();
				GameState.spriteFrames[n5] = new int[n6];
				for (int m = 0; m < n6; ++m) {
					final short n7 = GameState.spriteOffsets[n5][m << 2];
					final short n8 = GameState.spriteOffsets[n5][(m << 2) + 1];
					final byte[] array4 = new byte[n7 * n8];
					dis.readFully(array4);
					GameState.spriteFrames[n5][m] = addSlot(n7, n8, array4, GameState.spritePalette[n5]);
				}
				in.close();
			} catch (final Exception ex) {}
		}
		return n2;
	}

	private static void rollEncounter(final int i) {
		// The special outcome is taken with probability probA[i] percent. It sets hasSave and
		// chooses theme 1 or 2 by probB[i].
		if (hasSave = randomRange(random3, 0, 100) < probA[i]) {
			if (randomRange(random3, 0, 100) < probB[i]) {
				themeIndex = 1;
			} else {
				themeIndex = 2;
			}
			return;
		}
		int roll = randomRange(random3, 0, 100);

		int k = 0;
		// With no special event, a weighted pick is made among 0, 1 and 2. For row {60, 20}, rolls
		// below 60 give 0, rolls from 60 to 79 give 1, and the rest give 2. Row {0, 100} always
		// gives 1 for rolls under 100.
		while (k != 2 && roll >= weightTable[i][k]) {
			roll -= weightTable[i][k];
			++k;
		}
		themeIndex = k;
	}

	private static String getHelpLabel(final int i) {
		final String[] array;
		array = new String[] { GameState.strings[145], GameState.strings[146], GameState.strings[147], GameState.strings[148], GameState.strings[149], GameState.strings[150], GameState.strings[151], GameState.strings[152], GameState.strings[153], GameState.strings[154], GameState.strings[155], GameState.strings[156], GameState.strings[157], GameState.strings[158], GameState.strings[159], GameState.strings[160], GameState.strings[161], GameState.strings[162] };
		// i ranges from 0 to 17, for strings 145 to 162.
		return array[i];
	}
	
}

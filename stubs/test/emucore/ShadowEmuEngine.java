/*
 * Stand-in for the native emulator core behind EmuEngine (a device that can't be had here): a
 * Robolectric shadow of its natives. It reads (up to 1 MiB of) the disc image it is given, draws a
 * 320x240 RGB565 picture per run from those bytes, the frame count and the pad bits (a cursor the
 * d-pad moves, one box per pad bit, one dot per cheat), writes a short tone into the sound buffer
 * (16-bit stereo at 44100 Hz), keeps options, pads, cheats, memory card files, disk images and
 * rewind states, and saves/loads its machine state as real files.
 */
package emucore;

import android.graphics.Bitmap;
import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.*;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.zip.CRC32;

@Implements(className = "com.valranex.EmuEngine")
public class ShadowEmuEngine {
	private static final String TAG = "EmuCoreStandIn";
	public static final int WIDTH = 320, HEIGHT = 240, MAX_WIDTH = 640, MAX_HEIGHT = 480, SOUND_RATE = 44100;
	private static final int ROM_READ_LIMIT = 1 << 20, CARD_SIZE = 128 * 1024, REWIND_LIMIT = 1200;
	private static final int STATE_MAGIC = 0x50535853; // "PSXS"
	private static final int PLAYERS = 4, PAD_ROWS = 20, CURSOR = 16;
	/** Pad bits of the d-pad/stick as InputHandler sets them. */
	private static final int UP = 16, DOWN = 32, LEFT = 64, RIGHT = 128;

	/* the game: the ROM, its images (an .m3u lists several), the one inserted and its bytes */
	private static String romPath, diskPath;
	private static final List<String> disks = new ArrayList<>();
	private static int diskIndex;
	private static byte[] data;
	private static boolean palDisc, biosMode;
	/* the machine */
	private static long frameCount;
	private static final int[] pads = new int[PLAYERS];
	private static int cursorX, cursorY;
	private static double tonePhase;
	private static final short[] pixels = new short[WIDTH * HEIGHT];
	/* settings */
	private static final Map<String, String> options = new HashMap<>();
	private static final List<String> cheats = new ArrayList<>();
	private static String[] memoryCards = new String[2];
	/* rewind: states kept in memory; the present is taken when a preview starts */
	private static boolean rewindOn, preview;
	private static int rewindInterval = 1, rewindMax, restoredSteps = -1;
	private static final List<byte[]> rewindStates = new ArrayList<>();
	private static byte[] present;

	@Implementation protected static void __staticInitializer__() { }

	@Resetter
	public static synchronized void reset() {
		clearGame();
		options.clear();
		cheats.clear();
		memoryCards = new String[2];
		rewindOn = false;
		rewindInterval = 1; rewindMax = 0;
	}

	private static void clearGame() {
		romPath = diskPath = null; data = null; diskIndex = 0;
		disks.clear();
		palDisc = biosMode = false;
		resetMachine();
	}

	private static void resetMachine() {
		frameCount = 0; tonePhase = 0;
		Arrays.fill(pads, 0);
		cursorX = (WIDTH - CURSOR) / 2; cursorY = (top() - CURSOR) / 2;
		rewindStates.clear();
		present = null; restoredSteps = -1; preview = false;
	}

	/** What a test can see of the machine: frames run, a player's pad bits, cheats, the image inserted, BIOS boot. */
	public static synchronized long frames() { return frameCount; }
	public static synchronized int pad(int player) { return pads[player]; }
	public static synchronized List<String> cheats() { return new ArrayList<>(cheats); }
	public static synchronized String disk() { return diskPath; }
	public static synchronized boolean bios() { return biosMode; }

	@Implementation protected static void init() { reset(); }
	@Implementation protected static void unInit() { reset(); }
	@Implementation protected static synchronized void powerOnReset() { resetMachine(); }

	/* ---- ROM and disks ---- */
	private static boolean readable(String path) {
		return path != null && new File(path).isFile() && new File(path).canRead();
	}

	/** The images of a ROM: the entries of an .m3u (relative to it), else the file itself; none if unreadable. */
	private static List<String> diskList(String path) {
		List<String> list = new ArrayList<>();
		if (readable(path) && !path.toLowerCase().endsWith(".m3u")) {
			list.add(path);
		} else if (readable(path)) {
			try {
				File dir = new File(path).getAbsoluteFile().getParentFile();
				for (String line : Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8)) {
					line = line.trim();
					if (line.isEmpty() || line.startsWith("#")) { continue; }
					list.add(new File(line).isAbsolute() ? line : new File(dir, line).getPath());
				}
			} catch (IOException e) {
				list.clear();
			}
		}
		return list;
	}

	private static byte[] readRom(String path) {
		if (!readable(path)) { return null; }
		try (InputStream in = new FileInputStream(path)) {
			return in.readNBytes(ROM_READ_LIMIT);
		} catch (IOException e) {
			return null;
		}
	}

	/** Inserts image index of list (rom: the file they come from); false if it can't be read. */
	private static boolean insert(String rom, List<String> list, int index) {
		byte[] bytes = index >= 0 && index < list.size() ? readRom(list.get(index)) : null;
		if (bytes == null) {
			Log.w(TAG, "can't read image " + index + " of " + rom);
			return false;
		}
		romPath = rom;
		if (list != disks) {
			disks.clear();
			disks.addAll(list);
		}
		diskIndex = index; diskPath = disks.get(index); data = bytes;
		palDisc = new String(bytes, StandardCharsets.ISO_8859_1).contains("SCEE");
		return true;
	}

	/** A readable file (an .m3u: with at least one entry). */
	@Implementation protected static synchronized boolean checkRom(String filePath) { return !diskList(filePath).isEmpty(); }

	@Implementation
	protected static synchronized boolean romSet(String filePath) {
		List<String> list = diskList(filePath);
		if (list.isEmpty() || readRom(list.get(0)) == null) {
			Log.w(TAG, "romSet: can't read " + filePath);
			return false;
		}
		clearGame();
		cheats.clear();
		return insert(filePath, list, 0);
	}

	/** Boots the BIOS file of option "gameset_set_bios_path" (false if "none" or unreadable). */
	@Implementation
	protected static synchronized boolean startBios() {
		String bios = options.get("gameset_set_bios_path");
		if ("none".equals(bios) || readRom(bios) == null) { return false; }
		resetMachine();
		biosMode = true;
		return insert(romPath, Collections.singletonList(bios), 0);
	}

	@Implementation protected static synchronized int getDiskNumImages() { return Math.max(1, disks.size()); }

	/** A file replaces the disc (and its image list); with none, diskNo picks an image of the list. */
	@Implementation
	protected static synchronized boolean changeDisk(String filePath, int diskNo) {
		return filePath != null ? insert(filePath, diskList(filePath), 0) : insert(romPath, disks, diskNo);
	}

	/* ---- frames and sound ---- */
	@Implementation protected static int getWidth() { return WIDTH; }
	@Implementation protected static int getHeight() { return HEIGHT; }
	@Implementation protected static int getMaxWidth() { return MAX_WIDTH; }
	@Implementation protected static int getMaxHeight() { return MAX_HEIGHT; }
	@Implementation protected static int getSoundRate() { return SOUND_RATE; }

	/** Shorts per frame, both channels (NTSC 1470, PAL 1764). */
	@Implementation
	protected static synchronized int getSoundBufferSize() {
		return 2 * (int) Math.round(SOUND_RATE / getFps());
	}

	/** Option "gameset_region": "PAL" 50, "NTSC" 60, else ("Automatic") by the disc's SCEE licence string. */
	@Implementation
	protected static synchronized double getFps() {
		String region = options.get("gameset_region");
		return "PAL".equals(region) || (!"NTSC".equals(region) && palDisc) ? 50 : 60;
	}

	/** One frame: advances the machine (not while a rewind preview shows), then draws and sounds. */
	@Implementation
	protected static synchronized boolean run(ByteBuffer frame, short[] sound) {
		if (data == null) { return false; }
		if (!preview) {
			commitRewind();
			step();
		}
		draw(frame);
		tone(sound, !preview);
		return true;
	}

	private static void step() {
		frameCount++;
		int p = pads[0];
		cursorX += ((p & RIGHT) != 0 ? 2 : 0) - ((p & LEFT) != 0 ? 2 : 0);
		cursorY += ((p & DOWN) != 0 ? 2 : 0) - ((p & UP) != 0 ? 2 : 0);
		cursorX = Math.max(0, Math.min(WIDTH - CURSOR, cursorX)); cursorY = Math.max(0, Math.min(top() - CURSOR, cursorY));
		if (rewindOn && rewindMax > 0 && frameCount % rewindInterval == 0) {
			rewindStates.add(snapshot());
			while (rewindStates.size() > rewindMax) { rewindStates.remove(0); }
		}
	}

	/** The disc's bytes scrolling a line a frame, the cursor, a dot per cheat, a box per pad bit (2 players). */
	private static void draw(ByteBuffer frame) {
		int words = data.length / 2, top = top();
		long scroll = frameCount * WIDTH;
		int cursorColor = (pads[0] & ~(UP | RIGHT | DOWN | LEFT)) != 0 ? 0xFFE0 : 0xFFFF;
		for (int y = 0; y < top; y++) {
			for (int x = 0; x < WIDTH; x++) {
				int c;
				if (x >= cursorX && x < cursorX + CURSOR && y >= cursorY && y < cursorY + CURSOR) {
					c = cursorColor;
				} else if (words == 0) {
					c = (int) ((x + y + frameCount) & 0x1F) * 0x0841;
				} else {
					int i = (int) ((scroll + y * WIDTH + x) % words) * 2;
					c = (((data[i] & 0xFF) | (data[i + 1] & 0xFF) << 8) >> 1) & 0x7BEF;
				}
				pixels[y * WIDTH + x] = (short) c;
			}
		}
		for (int k = 0; k < cheats.size() && k < 40; k++) { fill(2 + k * 8, 2, 5, 5, 0x07E0); }
		for (int p = 0; p < 2; p++) {
			fill(0, top + p * 10, WIDTH, 10, 0);
			for (int b = 0; b < 32; b++) {
				boolean on = (pads[p] >>> b & 1) != 0;
				fill(b * 10 + 1, top + p * 10 + 1, 8, 8, on ? (p == 0 ? 0xFFFF : 0xFFE0) : 0x2104);
			}
		}
		if (frame != null && frame.capacity() >= pixels.length * 2) { shorts(frame).put(pixels); }
	}

	/** The whole of a buffer as shorts in its byte order (RGB565 in native order, as GLESRenderer allocates it). */
	private static ShortBuffer shorts(ByteBuffer buffer) {
		ByteBuffer b = buffer.duplicate().order(buffer.order());
		b.clear();
		return b.asShortBuffer();
	}

	private static int top() { return HEIGHT - PAD_ROWS; }

	private static void fill(int x0, int y0, int w, int h, int color) {
		for (int y = y0; y < y0 + h; y++) {
			Arrays.fill(pixels, y * WIDTH + x0, y * WIDTH + x0 + w, (short) color);
		}
	}

	/** A boot chime for the first half second, then a tone while a button is held (pitch by button). */
	private static void tone(short[] sound, boolean sounding) {
		if (sound == null) { return; }
		int count = Math.min(getSoundBufferSize(), sound.length), held = pads[0] | pads[1];
		double freq = !sounding ? 0 : frameCount <= getFps() / 2 ? 440
				: held != 0 ? 220 + 55 * (Integer.numberOfTrailingZeros(held) % 16) : 0;
		for (int i = 0; i + 1 < count; i += 2) {
			short s = 0;
			if (freq > 0) {
				s = (short) (3000 * Math.sin(tonePhase));
				tonePhase += 2 * Math.PI * freq / SOUND_RATE;
			}
			sound[i] = sound[i + 1] = s;
		}
		tonePhase %= 2 * Math.PI;
	}

	/** Copies the frame in textureBuffer (the buffer run draws into; null: the last frame) into bitmap's top left. */
	@Implementation
	protected static synchronized boolean getBitmapByTexure(Bitmap bitmap, ByteBuffer textureBuffer) {
		if (bitmap == null || bitmap.isRecycled() || !bitmap.isMutable()
				|| (bitmap.getConfig() != Bitmap.Config.RGB_565 && bitmap.getConfig() != Bitmap.Config.ARGB_8888)
				|| (textureBuffer != null && textureBuffer.capacity() < pixels.length * 2)) {
			return false;
		}
		ShortBuffer src = textureBuffer != null ? shorts(textureBuffer) : ShortBuffer.wrap(pixels);
		int w = Math.min(WIDTH, bitmap.getWidth()), h = Math.min(HEIGHT, bitmap.getHeight());
		int[] argb = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int c = src.get(y * WIDTH + x) & 0xFFFF;
				int r = c >> 11, g = (c >> 5) & 0x3F, b = c & 0x1F;
				argb[y * w + x] = 0xFF000000 | (r << 3 | r >> 2) << 16 | (g << 2 | g >> 4) << 8 | (b << 3 | b >> 2);
			}
		}
		bitmap.setPixels(argb, 0, w, 0, 0, w, h);
		return true;
	}

	/* ---- input, options ---- */
	/** key is the player (0..3), state the pressed pad bits. */
	@Implementation
	protected static synchronized void setKeyState(int key, int state) {
		if (key >= 0 && key < PLAYERS) { pads[key] = state; }
	}

	@Implementation
	protected static synchronized void setOption(String name, String data) {
		if (name != null) { options.put(name, data); }
	}

	/* Save RAM file, link cable and EEPROM belong to other consoles; a PSX has none (initEngine turns the link off). */
	@Implementation protected static void setRomSaveDataFile(String filePath) { }
	@Implementation protected static void setSerialPartnerExist(boolean exist) { }
	@Implementation protected static void setSerialSendListener() { }
	@Implementation
	protected static void initEepRom(String filePath, short romSize, byte batteryCells, byte pinState, byte mirrorStart,
			byte mirrorSize) { }

	/* ---- cheats ---- */
	/** PSX codes: lines "XXXXXXXX YYYY" (hex). Returns them upper-cased, one a line, or null if rejected. */
	@Implementation
	protected static String checkCheatCode(String code) {
		if (code == null) { return null; }
		StringBuilder sb = new StringBuilder();
		for (String line : code.split("\\r?\\n|\\r")) {
			line = line.trim();
			if (line.isEmpty()) { continue; }
			if (!line.matches("[0-9A-Fa-f]{8} [0-9A-Fa-f]{4}")) { return null; }
			sb.append(sb.length() > 0 ? "\n" : "").append(line.toUpperCase());
		}
		return sb.length() > 0 ? sb.toString() : null;
	}

	@Implementation
	protected static synchronized void setCheatCode(String code) {
		String checked = checkCheatCode(code);
		if (checked != null) {
			cheats.addAll(Arrays.asList(checked.split("\n")));
		} else { Log.w(TAG, "setCheatCode: rejected " + code); }
	}

	@Implementation protected static synchronized void resetAllCheatCode() { cheats.clear(); }

	/* ---- memory cards ---- */
	/** "none" (or null/empty) leaves a slot empty; a missing card is created formatted. */
	@Implementation
	protected static synchronized void loadMcds(String card1, String card2) {
		memoryCards = new String[] {card1, card2};
		for (String card : memoryCards) {
			if (card == null || card.isEmpty() || "none".equals(card) || new File(card).exists()) { continue; }
			try {
				File f = new File(card).getAbsoluteFile();
				f.getParentFile().mkdirs();
				Files.write(f.toPath(), formattedCard());
			} catch (IOException e) {
				Log.w(TAG, "loadMcds: can't create " + card, e);
			}
		}
	}

	/** An empty PSX card: "MC" header frame, 15 free directory frames, 20 unused broken-sector entries. */
	private static byte[] formattedCard() {
		byte[] card = new byte[CARD_SIZE];
		card[0] = 'M'; card[1] = 'C';
		for (int f = 1; f < 36; f++) {
			Arrays.fill(card, f * 128, f * 128 + (f < 16 ? 1 : 4), (byte) (f < 16 ? 0xA0 : 0xFF));
			card[f * 128 + 8] = card[f * 128 + 9] = (byte) 0xFF;
		}
		for (int f = 0; f < 36; f++) {
			for (int i = 0; i < 127; i++) { card[f * 128 + 127] ^= card[f * 128 + i]; }
		}
		System.arraycopy(card, 0, card, 63 * 128, 128);
		return card;
	}

	/* ---- states ---- */
	/** The machine state: ROM, image, BIOS mode, frame count, pads, cursor, then a CRC32 of all that. */
	private static byte[] snapshot() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(STATE_MAGIC);
			out.writeUTF(romPath == null ? "" : romPath); out.writeUTF(diskPath == null ? "" : diskPath);
			out.writeInt(diskIndex); out.writeBoolean(biosMode); out.writeLong(frameCount);
			for (int pad : pads) { out.writeInt(pad); }
			out.writeInt(cursorX); out.writeInt(cursorY);
			CRC32 crc = new CRC32();
			crc.update(bytes.toByteArray());
			out.writeLong(crc.getValue());
			return bytes.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Restores a snapshot; false (nothing changed) when it is corrupt or its image can't be read. */
	private static boolean restore(byte[] state) {
		if (state == null || state.length < 12) { return false; }
		CRC32 crc = new CRC32();
		crc.update(state, 0, state.length - 8);
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(state));
			if (in.readInt() != STATE_MAGIC) { return false; }
			String rom = in.readUTF(), disk = in.readUTF();
			int index = in.readInt(); boolean bios = in.readBoolean(); long frames = in.readLong();
			int[] p = new int[PLAYERS];
			for (int i = 0; i < PLAYERS; i++) { p[i] = in.readInt(); }
			int cx = in.readInt(), cy = in.readInt();
			if (in.readLong() != crc.getValue() || in.available() != 0) { return false; }
			if (!disk.equals(diskPath)) {
				List<String> list = bios ? Collections.singletonList(disk) : diskList(rom);
				if (index < 0 || index >= list.size() || !disk.equals(list.get(index))) {
					list = Collections.singletonList(disk); index = 0;
				}
				if (!insert(rom.isEmpty() ? null : rom, list, index)) { return false; }
			}
			biosMode = bios; frameCount = frames; cursorX = cx; cursorY = cy;
			System.arraycopy(p, 0, pads, 0, PLAYERS);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@Implementation
	protected static synchronized void saveState(String stateFile) {
		if (data == null) { Log.w(TAG, "saveState: no game running"); return; }
		try {
			File f = new File(stateFile).getAbsoluteFile();
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), snapshot());
		} catch (IOException e) {
			Log.w(TAG, "saveState: can't write " + stateFile, e);
		}
	}

	@Implementation
	protected static synchronized void loadState(String stateFile) {
		byte[] state;
		try {
			state = Files.readAllBytes(new File(stateFile).toPath());
		} catch (IOException e) {
			state = null;
		}
		if (restore(state)) {
			present = null; restoredSteps = -1;
		} else { Log.w(TAG, "loadState: missing or corrupt " + stateFile); }
	}

	/* ---- rewind ---- */
	/** enabled: rewind on (as EmuRunner passes it); a state every saveInterval frames, the last maxStoreNum kept. */
	@Implementation
	protected static synchronized void setPlayBackStateSave(boolean enabled, int saveInterval, int maxStoreNum,
			String saveDir) {
		rewindOn = enabled;
		rewindInterval = Math.max(1, saveInterval);
		rewindMax = Math.max(0, Math.min(maxStoreNum, REWIND_LIMIT));
		while (rewindStates.size() > rewindMax) { rewindStates.remove(0); }
	}

	@Implementation protected static synchronized int getPlayBackStateNum() { return rewindStates.size(); }

	/** stateNum steps back from the present (0: the present the preview started from). */
	@Implementation
	protected static synchronized void loadPlayBackState(int stateNum) {
		if (present == null) { present = snapshot(); }
		int steps = Math.max(0, Math.min(stateNum, rewindStates.size()));
		if (restore(steps == 0 ? present : rewindStates.get(rewindStates.size() - steps))) {
			restoredSteps = steps;
		}
	}

	@Implementation
	protected static synchronized void enterPlayBackPreview(boolean isPreview) {
		preview = isPreview;
		if (isPreview && present == null) {
			present = snapshot(); restoredSteps = 0;
		}
	}

	/** On the first frame after a preview: the states newer than the one restored are dropped. */
	private static void commitRewind() {
		if (present == null) { return; }
		if (restoredSteps > 0) {
			int keep = rewindStates.size() - restoredSteps + 1;
			while (rewindStates.size() > keep) { rewindStates.remove(rewindStates.size() - 1); }
		}
		present = null; restoredSteps = -1;
	}
}

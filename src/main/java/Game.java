import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The game canvas. It runs the frame loop that sends the screen events (0 enter, 1 update,
 * 2 paint, 3 leave) of Game.mode to GameStateMachine.handleScreenEvent, keeps the key bits, reads
 * the resource packs and holds the game state that the other classes share.
 */
public final class Game extends Canvas implements Runnable {

	// ---------------------------------------------------------------- platform

	static GloftCOWB midlet;
	static Display display;
	static Game instance;
	static Thread thread;
	static boolean running;
	// true between pauseApp and the next startApp
	static boolean suspended;
	static boolean interrupted;
	// Everything is drawn into this buffer; paint only copies it to the screen.
	static Image buffer;
	static Graphics graphics;
	static Random rnd = new Random();
	static int frameTime;
	static int frameCounter;
	static long frameStart;

	// ---------------------------------------------------------------- keys

	// Bits of the key word: 0-9 digits, 10 up, 11 down, 12 left, 13 right, 14 fire, 15 left soft
	// key, 16 right soft key.
	static int keysHeld;
	static int keysPressed;
	static int keysReleased;
	static int keysDown;
	static int pendingPressed;
	static int pendingReleased;
	static boolean keyEvent;
	static boolean keyEventSeen;

	// ---------------------------------------------------------------- screens

	static int mode;
	static int lastState;
	static int redraw;
	static boolean inputPending;
	static int transitionType;
	static int nextScreen;
	static int returnScreen;
	static int dir;
	static long timer;
	static boolean menuScrolled;
	static int highlight;
	static int phase;
	static int step;
	static int stepLimit;
	static boolean loadDone;
	static boolean busy;
	static int splashTime;

	Game(GloftCOWB m, Display d) {
		midlet = m;
		display = d;
		instance = this;
	}

	// ---------------------------------------------------------------- lifecycle

	void init() {
		setFullScreenMode(true);
		buffer = Image.createImage(240, 320);
		graphics = buffer.getGraphics();
		loadSettings();
		display.setCurrent(this);
		running = true;
		setScreen(1);
		thread = new Thread(this);
		thread.start();
	}

	void resume() {
		display.setCurrent(this);
		resetKeys();
		frameStart = System.currentTimeMillis();
		redraw = 1;
		inputPending = true;
		// Outside play an interruption leaves screen 18 over the screen it stopped; play goes to
		// its pause menu by itself.
		synchronized (Game.class) {
			if (suspended && mode > 4 && mode != 11 && mode != 15 && mode != 18 && !dialogOpen) {
				lastState = mode;
				mode = 18;
			}
		}
		suspended = false;
	}

	static synchronized void pause() {
		suspended = true;
		interrupted = true;
		stopMusic();
	}

	static void destroy() {
		running = false;
		stopMusic();
		midlet.notifyDestroyed();
	}

	// Dialog 18 answered "yes" on the main menu: the program ends.
	static void exitProgram() {
		stopMusic();
		GloftCOWB.instance.destroyApp(true);
	}

	protected void hideNotify() {
		if (running && !suspended) {
			interrupted = true;
		}
	}

	protected void showNotify() {
		redraw = 1;
		inputPending = true;
	}

	public void run() {
		frameStart = System.currentTimeMillis();
		while (running) {
			long now = System.currentTimeMillis();
			if (!suspended) {
				frameTime = (int) (now - frameStart);
				if (frameTime > 100) {
					frameTime = 100;
				}
				frameStart = now;
				frame();
				repaint();
				serviceRepaints();
			}
			long wait = 40 - (System.currentTimeMillis() - now);
			try {
				Thread.sleep(wait < 5 ? 5 : wait);
			} catch (InterruptedException e) {
			}
		}
	}

	/** One frame: latch the keys, answer an open dialog, update the screen and paint it. */
	static synchronized void frame() {
		latchKeys();
		frameCounter++;
		if (dialogOpen) {
			updateDialog();
		}
		GameStateMachine.handleScreenEvent(instance, 1);
		GameStateMachine.handleScreenEvent(instance, 2);
		if (mode == 15) {
			drawTrack();
		}
		MenuUtil.drawOverlay();
		redraw = 0;
		interrupted = false;
	}

	protected void paint(Graphics g) {
		if (buffer != null) {
			g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}

	static void setScreen(int screen) {
		GameStateMachine.handleScreenEvent(instance, 3);
		lastState = mode;
		mode = screen;
		redraw = 1;
		inputPending = true;
		graphics.setClip(0, 0, 240, 320);
		GameStateMachine.handleScreenEvent(instance, 0);
	}

	/** Sends event to the screen when it is the current one; the screen itself stays. */
	static void setScreen(int screen, int event) {
		redraw = 1;
		if (mode == screen) {
			GameStateMachine.handleScreenEvent(instance, event);
		}
	}

	// ---------------------------------------------------------------- keys

	protected void keyPressed(int keyCode) {
		int bit = keyBit(keyCode);
		synchronized (Game.class) {
			pendingPressed |= bit;
			keysDown |= bit;
			keyEvent = true;
		}
	}

	protected void keyReleased(int keyCode) {
		int bit = keyBit(keyCode);
		synchronized (Game.class) {
			pendingReleased |= bit;
			keysDown &= ~bit;
		}
	}

	int keyBit(int keyCode) {
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			return 1 << (keyCode - KEY_NUM0);
		}
		if (keyCode == -6) {
			return 1 << 15;
		}
		if (keyCode == -7) {
			return 1 << 16;
		}
		int action = 0;
		try {
			action = getGameAction(keyCode);
		} catch (Exception e) {
		}
		switch (action) {
		case UP:
			return 1 << 10;
		case DOWN:
			return 1 << 11;
		case LEFT:
			return 1 << 12;
		case RIGHT:
			return 1 << 13;
		case FIRE:
			return 1 << 14;
		default:
			return 0;
		}
	}

	static void latchKeys() {
		keysPressed = pendingPressed;
		keysReleased = pendingReleased;
		pendingPressed = 0;
		pendingReleased = 0;
		// A key pressed and released between two frames still counts as held for this frame.
		keysHeld = keysDown | keysPressed;
		keyEventSeen = keyEvent;
		keyEvent = false;
	}

	static boolean isKeyPressed(int mask) {
		return (keysPressed & mask) != 0;
	}

	static boolean isKeyHeld(int mask) {
		return (keysHeld & mask) != 0;
	}

	static boolean isKeyReleased(int mask) {
		return (keysReleased & mask) != 0;
	}

	// Button 1 scrolls a text box forward (down), button 2 back (up).
	static boolean isButtonHeld(int button) {
		return isKeyHeld(button == 1 ? 2304 : 1028);
	}

	// Level records name a key by its bit in the key word.
	static int keyFor(int bit) {
		return bit;
	}

	static boolean hasPressed() {
		return keyEventSeen;
	}

	static void clearKey(int mask) {
		keysPressed &= ~mask;
		keysHeld &= ~mask;
		keysDown &= ~mask;
	}

	static void resetKeys() {
		keysPressed = 0;
		keysHeld = 0;
		keysReleased = 0;
		keysDown = 0;
		pendingPressed = 0;
		pendingReleased = 0;
	}

	// ---------------------------------------------------------------- resource packs

	/*
	 * A pack is one resource file of numbered sections, little-endian like the level data:
	 *   u16 n, u32 off[n + 1], data
	 * where section i is data[off[i] .. off[i + 1]) and off counts from the end of the header.
	 * The pack opened by loadResource stays open until closeResource; selectSection and
	 * seekSection put the read position at the start of a section for readResourceInt and
	 * readBytes. An array section (loadArray) is u8 type (1 = s16), u16 count, count values; a
	 * string table is s32 count, s32 end[count] (cumulative), then the UTF-8 bytes; a layout of
	 * /19 is u16 slots, each seven s16 {kind, anchor, x, y, frame, w, h}.
	 */
	static byte[] pack;
	static int[] packOffsets;
	static int packData;
	static int section;
	static int readPos;

	static void loadResource(String path) {
		pack = null;
		try {
			InputStream in = Game.class.getResourceAsStream(path);
			byte[] data = new byte[4096];
			int size = 0;
			int n;
			while ((n = in.read(data, size, data.length - size)) > 0) {
				size += n;
				if (size == data.length) {
					byte[] more = new byte[size * 2];
					System.arraycopy(data, 0, more, 0, size);
					data = more;
				}
			}
			in.close();
			pack = data;
			int count = readShort(pack, 0) & 0xFFFF;
			packOffsets = new int[count + 1];
			for (int i = 0; i <= count; i++) {
				packOffsets[i] = readInt(pack, 2 + (i << 2));
			}
			packData = 2 + ((count + 1) << 2);
			section = 0;
			readPos = packData;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static void closeResource() {
		pack = null;
		packOffsets = null;
	}

	static void selectSection(int index) {
		section = index;
	}

	static void seekSection() {
		readPos = packData + packOffsets[section];
	}

	static int readResourceInt() {
		int v = readInt(pack, readPos);
		readPos += 4;
		return v;
	}

	static void readBytes(byte[] buf, int off, int len) {
		System.arraycopy(pack, readPos, buf, off, len);
		readPos += len;
	}

	static byte[] loadData(int index) {
		int start = packOffsets[index];
		byte[] data = new byte[packOffsets[index + 1] - start];
		System.arraycopy(pack, packData + start, data, 0, data.length);
		return data;
	}

	static Object loadArray(int index) {
		byte[] data = loadData(index);
		int count = readShort(data, 1) & 0xFFFF;
		short[] array = new short[count];
		for (int i = 0; i < count; i++) {
			array[i] = readShort(data, 3 + (i << 1));
		}
		return array;
	}

	static Loader createLoader(int index, int palettes, boolean cached, boolean shared) {
		return createLoader(index, palettes, cached, shared, true);
	}

	static Loader createLoader(int index, int palettes, boolean cached, boolean shared, boolean pooled) {
		Loader loader = new Loader();
		loader.load(loadData(index), palettes);
		return loader;
	}

	// A script command of 100 and above carries (op - 100) bytes of arguments.
	static int getCommandSize(byte op) {
		return (op & 0xFF) - 100;
	}

	static void initUnlocks() {
		layoutData = new short[22][][];
		unlocked = new boolean[22];
	}

	/**
	 * Sets the unlock flag of id. /19 is open while the flags are set up, and the screen layout
	 * of the same number is read from it.
	 */
	static void setUnlocked(int id, boolean value) {
		unlocked[id] = value;
		byte[] data = loadData(id);
		int slots = data.length > 0 ? readShort(data, 0) : 0;
		layoutData[id] = new short[slots][7];
		for (int s = 0; s < slots; s++) {
			for (int f = 0; f < 7; f++) {
				layoutData[id][s][f] = readShort(data, 2 + ((s * 7 + f) << 1));
			}
		}
	}

	static boolean isUnlocked(int id) {
		return unlocked[id];
	}

	static void initResources() {
		loadSound();
	}

	static void setBusy(boolean value) {
		busy = value;
	}

	static void releaseMemory() {
		System.gc();
	}

	static void clearTables() {
		System.gc();
	}

	static byte findSlot(byte[] ids, byte value) {
		if (ids != null) {
			for (int i = 0; i < ids.length; i++) {
				if (ids[i] == value) {
					return (byte) i;
				}
			}
		}
		return -1;
	}

	// ---------------------------------------------------------------- text

	static String[] textLines;
	static String[] strings;
	static String[] names = { "EN" };
	static String[] runtimeText = new String[32];
	static int runtimeCount;
	static String textRef;
	static short[] layout;
	static int textY;

	static String getName(int index) {
		return names[index];
	}

	static String getText(int id) {
		if (id >= 1000) {
			return runtimeText[id - 1000];
		}
		if (textLines == null || id < 0 || id >= textLines.length) {
			return null;
		}
		return textLines[id];
	}

	/** Keeps a string made at run time and answers a text id for it. */
	static int stringId(String s) {
		int id = runtimeCount;
		runtimeText[id] = s;
		runtimeCount = (runtimeCount + 1) % runtimeText.length;
		return 1000 + id;
	}

	static int timeTextId(int seconds) {
		int s = seconds % 60;
		return stringId(seconds / 60 + (s < 10 ? ":0" : ":") + s);
	}

	// The text marks the place of the value with %V.
	static String insertValue(String text, String value) {
		int at = text.indexOf("%V");
		if (at < 0) {
			return text;
		}
		return text.substring(0, at) + (value == null ? "" : value) + text.substring(at + 2);
	}

	// The device font draws Cyrillic itself, so the text needs no remapping.
	static String encodeText(String s) {
		return s;
	}

	// ---------------------------------------------------------------- settings and saves

	/*
	 * The settings record "Ghost5", written by MenuUtil.saveSettings: byte 0 is 1 once progress
	 * is saved, 1 sound on, 2 language, 3 hard unlocked, 4 difficulty, 5 vibration on,
	 * s16 6 unlocked stages, s16 8 stage reached.
	 */
	// the defaults of loadSettings, for the bytes a slot of saveSettings does not write
	static byte[] saveBuffer = { 0, 1, 0, 0, 1, 1, 1, 0, 0, 0 };
	static boolean soundOn;
	static boolean vibrateOn;
	static int language;

	static void loadSettings() {
		soundOn = true;
		vibrateOn = true;
		difficulty = 1;
		unlockedStages = 1;
		try {
			RecordStore rs = RecordStore.openRecordStore("Ghost5", false);
			byte[] data = rs.getRecord(1);
			rs.closeRecordStore();
			System.arraycopy(data, 0, saveBuffer, 0, Math.min(data.length, saveBuffer.length));
		} catch (Exception e) {
			return;
		}
		hasSave = saveBuffer[0] == 1;
		soundOn = saveBuffer[1] != 0;
		language = saveBuffer[2];
		bonusUnlocked = saveBuffer[3] != 0;
		difficulty = saveBuffer[4];
		vibrateOn = saveBuffer[5] != 0;
		unlockedStages = readShort(saveBuffer, 6);
		levelNum = readShort(saveBuffer, 8);
	}

	static void store(String name, byte[] data) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(name, true);
		if (rs.getNumRecords() == 0) {
			rs.addRecord(data, 0, data.length);
		} else {
			rs.setRecord(1, data, 0, data.length);
		}
		rs.closeRecordStore();
	}

	static void writeByte(byte[] buf, int off, byte v) {
		buf[off] = v;
	}

	static void writeShort(byte[] buf, int off, short v) {
		buf[off] = (byte) v;
		buf[off + 1] = (byte) (v >> 8);
	}

	static void writeInt(byte[] buf, int off, int v) {
		writeShort(buf, off, (short) v);
		writeShort(buf, off + 2, (short) (v >> 16));
	}

	static short readShort(byte[] buf, int off) {
		return (short) ((buf[off] & 0xFF) | (buf[off + 1] << 8));
	}

	static int readInt(byte[] buf, int off) {
		return (readShort(buf, off) & 0xFFFF) | (readShort(buf, off + 2) << 16);
	}

	// ---------------------------------------------------------------- sound

	// The sound art is missing: every sound and track plays the same silent placeholder.
	static byte[] soundData;
	static Player musicTrack;
	static Player effect;

	static void loadSound() {
		try {
			InputStream in = Game.class.getResourceAsStream("/sound.wav");
			DataInputStream din = new DataInputStream(in);
			soundData = new byte[in.available()];
			din.readFully(soundData);
			din.close();
		} catch (Exception e) {
			soundData = null;
		}
	}

	static Player createPlayer(int loops) {
		if (!soundOn || soundData == null) {
			return null;
		}
		try {
			Player p = Manager.createPlayer(new java.io.ByteArrayInputStream(soundData), "audio/x-wav");
			p.setLoopCount(loops);
			p.start();
			return p;
		} catch (Throwable t) {
			// a phone without an audio device plays nothing
			return null;
		}
	}

	static void playSound(int id) {
		if (effect != null) {
			effect.close();
		}
		effect = createPlayer(1);
	}

	// loop 1 repeats the track until it is stopped
	static void playMusic(int id, int loop) {
		stopMusic();
		musicTrack = createPlayer(loop == 1 ? -1 : 1);
	}

	static void stopMusic() {
		if (musicTrack != null) {
			musicTrack.close();
			musicTrack = null;
		}
	}

	// a jingle played once, before the music of a screen
	static void playJingle(int id) {
		playSound(id);
	}

	static void vibrate(int ms) {
		if (vibrateOn) {
			display.vibrate(ms);
		}
	}

	// ---------------------------------------------------------------- drawing

	static short[][][] layoutData;
	static boolean[] unlocked;

	static int screenWidth() {
		return 240;
	}

	static int screenHeight() {
		return 320;
	}

	// the current colour with its alpha byte, which clipRect blends with
	static int color;

	static void setColor(int argb) {
		color = argb;
		graphics.setColor(argb);
	}

	static void fillRect(int x, int y, int w, int h) {
		graphics.fillRect(x, y, w, h);
	}

	// The border of a slot of a layout.
	static void drawBox(int layoutId, int slot, int dx, int dy) {
		short[] box = layoutData[layoutId][slot];
		graphics.setColor(0xFFFFFF);
		graphics.drawRect(box[2] + dx, box[3] + dy, box[5] - 1, box[6] - 1);
	}

	static void setClip(int x, int y, int w, int h) {
		graphics.setClip(x, y, w, h);
	}

	/** Fills the rectangle with the current colour, blended by its alpha byte over what is drawn. */
	static void clipRect(int x, int y, int w, int h) {
		int argb = color;
		int[] row = new int[w];
		for (int i = 0; i < w; i++) {
			row[i] = argb;
		}
		// MicroEmulator's drawRGB ignores the alpha; an image with alpha is blended
		Image line = Image.createRGBImage(row, w, 1, true);
		for (int j = 0; j < h; j++) {
			graphics.drawImage(line, x, y + j, Graphics.TOP | Graphics.LEFT);
		}
	}

	static void drawBorder(int x, int y, int w, int h) {
		graphics.drawRect(x, y, w - 1, h - 1);
	}

	static void drawLine(int x1, int y1, int x2, int y2) {
		graphics.drawLine(x1, y1, x2, y2);
	}

	static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
		g.drawLine(x1, y1, x2, y2);
	}

	static void drawBar(Graphics g, int x, int y, int w, int h) {
		g.drawRect(x, y, w, h);
	}

	static void drawFill(Graphics g, int x, int y, int w, int h) {
		g.fillRect(x, y, w, h);
	}

	// The frame around a text box drawn on g.
	static void drawFrame(Graphics g, int x, int y, int w, int h) {
		g.setColor(0xFFFFFF);
		g.drawRect(x, y, w - 1, h - 1);
	}

	static void clearScreen() {
		drawBackground();
	}

	static void drawBackground() {
		graphics.setColor(0x101828);
		graphics.fillRect(0, 0, 240, 320);
	}

	/**
	 * The background of a layout with its boxes (slot kind 1) and pictures (kind 2, a frame of the
	 * UI sheet). A layout slot is {kind, anchor, x, y, frame, w, h}.
	 */
	static void drawLayout(int layoutId) {
		drawBackground();
		short[][] l = layoutData[layoutId];
		for (int i = 0; i < l.length; i++) {
			if (l[i][0] == 1) {
				drawPanel(l[i][2], l[i][3], l[i][5], l[i][6]);
			} else if (l[i][0] == 2 && loaders[11] != null) {
				loaders[11].paintFrame(graphics, l[i][4], l[i][2], l[i][3], 0);
			}
		}
	}

	static void drawPanel(int x, int y, int w, int h) {
		graphics.setColor(0x304878);
		graphics.fillRect(x, y, w, h);
		graphics.setColor(0xFFFFFF);
		graphics.drawRect(x, y, w - 1, h - 1);
	}

	static void drawItem(int textId, int layoutId, int slot, int dx, int dy) {
		drawItem(textId, layoutId, slot, dx, dy, false);
	}

	/** Draws a text in a slot of a layout, wrapped to the slot's box when wrap is set. */
	static void drawItem(int textId, int layoutId, int slot, int dx, int dy, boolean wrap) {
		String s = getText(textId);
		short[] box = layoutData[layoutId][slot];
		if (s == null || loaders[6] == null) {
			return;
		}
		// the anchor places the text in the slot's box: left, centre or right, top, middle or bottom
		int anchor = box[1] == 0 ? 17 : box[1];
		int x = box[2] + dx + ((anchor & Graphics.HCENTER) != 0 ? box[5] >> 1 : (anchor & Graphics.RIGHT) != 0 ? box[5] : 0);
		int y = box[3] + dy + ((anchor & Graphics.VCENTER) != 0 ? box[6] >> 1 : (anchor & Graphics.BOTTOM) != 0 ? box[6] : 0);
		if (wrap) {
			loaders[6].drawText(graphics, s, loaders[6].wrapText(s, box[5], box[6]), x, y, 0, -1, anchor);
		} else {
			loaders[6].draw(graphics, s, x, y, anchor);
		}
	}

	// ---------------------------------------------------------------- menus

	static int[] menuItems = new int[16];
	static int[] menuSelections = new int[6];
	static int itemCount;
	static int visibleRows;
	static int selection;
	static int scrollOffset;
	static int menuLayout;
	static Animation cursor;
	static Animation cursorIcon;
	static int leftSoftkey = -1;
	static int pendingId = -1;
	static int pendingValue = -1;
	static boolean inputReady;

	static int[] itemsOffline = { 63, 65, 44, 64, 50, 51, 53, 48 };
	static int[] itemsSmall = { 63, 65, 44, 64, 50, 51, 53, 104, 48 };
	static int[] itemsLarge = itemsSmall;
	static int[] stageItems = { 25, 26, 27, 28, 29, 30, 31, 32, 33, 34 };
	static int[] mainMenuItems = { 10, 11, 36, 56, 51, 53 };
	static int[] optionItems = { 10, 11 };
	static int[] pauseItems = { 66, 67, 51, 43, 55 };
	static int[] difficultyItems = { 37, 38, 39 };

	static int getStageCount() {
		return stageItems.length;
	}

	static void openMenu(int layoutId) {
		menuLayout = layoutId;
		notice = null;
		if (selection < 0 || selection >= itemCount) {
			selection = 0;
		}
		redraw = 1;
	}

	/** Up and down move the cursor over the items that are not locked, and scroll the list. */
	static void updateMenuInput() {
		int move = isKeyPressed(1028) ? -1 : isKeyPressed(2304) ? 1 : 0;
		if (move == 0 || itemCount == 0) {
			return;
		}
		int i = selection;
		do {
			i = (i + move + itemCount) % itemCount;
		} while (menuItems[i] < 0 && i != selection);
		selection = i;
		updateMenuScroll();
		redraw = 1;
	}

	static void updateMenuScroll() {
		if (selection < scrollOffset) {
			scrollOffset = selection;
		} else if (selection > scrollOffset + visibleRows - 1) {
			scrollOffset = selection - (visibleRows - 1);
		}
	}

	static void updateStageSelection() {
		updateMenuInput();
	}

	/** Carries out the screen change that a menu asked for in transitionType and nextScreen. */
	static void applyTransition(boolean menu) {
		if (transitionType == 4) {
			transitionType = 0;
			setScreen(nextScreen);
		} else if (transitionType == 1) {
			transitionType = 0;
			setScreen(4);
		}
	}

	static void drawMenu() {
		short[][] l = layoutData[menuLayout];
		drawPanel(l[0][2], l[0][3], l[0][5], l[0][6]);
		int x = l[1][2];
		int y = l[1][3];
		int w = l[1][5];
		int h = l[1][6];
		for (int i = scrollOffset; i < itemCount && i < scrollOffset + visibleRows; i++) {
			int id = menuItems[i] & 0xFFFFFFF;
			String s = getText(id);
			if (id == 10) {
				s += " " + getText(soundOn ? 12 : 13);
			} else if (id == 11) {
				s += " " + getText(vibrateOn ? 12 : 13);
			}
			if (i == selection) {
				graphics.setColor(0xC08020);
				graphics.fillRect(x, y, w, h);
				if (cursor != null) {
					cursor.setPosition(x + 4, y + (h >> 1));
					cursor.update(frameTime);
					cursor.draw();
				}
			}
			loaders[6].setPalette(menuItems[i] < 0 ? 1 : 0);
			loaders[6].draw(graphics, s, x + (w >> 1), y + (h >> 1), 3);
			if (menuItems[i] < 0) {
				// a locked item is dimmed
				setColor(0xB0304878);
				clipRect(x, y, w, h);
			}
			y += h;
		}
		loaders[6].setPalette(0);
		// slot 2 is the title: a frame of the UI sheet, or the text whose id the slot holds
		if (l.length > 2) {
			if (l[2][0] == 2) {
				loaders[11].paintFrame(graphics, l[2][4], l[2][2], l[2][3], 0);
			} else if (l[2][4] >= 0) {
				drawItem(l[2][4], menuLayout, 2, 0, 0);
			}
		}
		if (notice != null) {
			loaders[6].draw(graphics, notice, 120, l[0][3] + l[0][6] + 8, 17);
		}
		if (scrollOffset > 0) {
			loaders[11].paintFrame(graphics, 89, 120, l[1][3] - 10, 0);
		}
		if (scrollOffset + visibleRows < itemCount) {
			loaders[11].paintFrame(graphics, 90, 120, y + 16, 0);
		}
	}

	static void drawMain() {
		drawMenu();
	}

	static void drawMainMenu(int highlight) {
		drawMenu();
	}

	static void drawOptionsMenu(int highlight) {
		drawMenu();
	}

	static void drawDifficultyMenu() {
		drawMenu();
	}

	static void drawStageMenu() {
		drawMenu();
	}

	static void drawPauseMenu() {
		drawMenu();
	}

	// ---------------------------------------------------------------- dialogs

	static boolean dialogOpen;
	static boolean dialogActive;
	static boolean dialogAnswered;
	static int dialogId;
	static int dialogChoice;
	static String pendingText;
	static short[] dialogLines;

	/** Left/up picks "yes", right/down "no"; select answers, the right soft key answers "no". */
	static void updateDialog() {
		if (isKeyPressed(1028 | 4112)) {
			dialogChoice = 0;
		} else if (isKeyPressed(2304 | 8256)) {
			dialogChoice = 1;
		}
		if (isKeyPressed(49184 | 65536)) {
			if (isKeyPressed(65536)) {
				dialogChoice = 1;
			}
			dialogOpen = false;
			dialogActive = false;
			dialogAnswered = true;
		}
		// the keys belong to the dialog, not to the screen under it
		if (keysPressed != 0) {
			redraw = 1;
		}
		keysPressed = 0;
	}

	static void drawDialog(int id) {
		drawPanel(20, 90, 200, 140);
		if (pendingText != null) {
			loaders[7].drawText(graphics, pendingText, dialogLines, 120, 100, 0, -1, 17);
		}
		for (int i = 0; i < 2; i++) {
			int x = 40 + i * 90;
			if (i == dialogChoice) {
				graphics.setColor(0xC08020);
				graphics.fillRect(x, 200, 70, 20);
			}
			loaders[6].draw(graphics, getText(6 + i), x + 35, 203, 17);
		}
	}

	// ---------------------------------------------------------------- screens Game handles itself

	/** Screen 1: waits until the canvas is on the display, then runs the start-up load. */
	static void onState(int event) {
		if (event == 1 && instance.isShown()) {
			phase = 0;
			nextScreen = 2;
			setScreen(4);
		}
		if (event == 2) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
		}
	}

	/** Screen 2: the splash with the logo, until a key or two seconds, then the title. */
	static void onIdle(int event) {
		if (event == 0) {
			splashTime = 0;
		}
		if (event == 1) {
			splashTime += frameTime;
			if (splashTime > 2000 || hasPressed()) {
				resetKeys();
				setScreen(3);
			}
		}
		if (event == 2 && redraw == 1) {
			drawBackground();
			loaders[11].paintFrame(graphics, 43, 120 - (loaders[11].width(43) >> 1), 120, 0);
		}
	}

	/** Screen 4: runs one load step a frame, then goes on to nextScreen. */
	static void onMessage(int event) {
		if (event == 0) {
			loadDone = false;
			stepLimit = phase == 0 ? 19 : phase == 1 ? 37 : 4;
			MenuUtil.setPendingInput(-1, -1, false);
		}
		if (event == 1) {
			if (loadDone) {
				step = 0;
				busy = false;
				setScreen(nextScreen);
				return;
			}
			GameStateMachine.runLoadStep();
		}
		if (event == 2) {
			drawBackground();
			MenuUtil.drawHud();
			graphics.setColor(0x01AA13);
			graphics.fillRect(20, 300, 200 * step / stepLimit, 6);
		}
	}

	/** Screen 17: the ending text after the last stage; select returns to the menu. */
	static void onTransition(int event) {
		if (event == 0) {
			MenuUtil.setPendingInput(-1, -4, false);
			gameCompleted = false;
		}
		if (event == 1 && isKeyPressed(49184)) {
			playSound(12);
			setScreen(6);
		}
		if (event == 2 && redraw == 1) {
			drawBackground();
			drawItem(endingText, 14, 0, 0, 0, true);
		}
	}

	/** Screen 18: shown when the program comes back from an interruption; 5 or fire goes on. */
	static void onResume(int event) {
		if (event == 1 && isKeyPressed(16416)) {
			// the stopped screen goes on as it was, without being entered again
			mode = lastState;
			redraw = 1;
		}
		if (event == 2 && redraw == 1) {
			drawBackground();
			drawItem(16, 3, 1, 0, 0);
		}
	}

	/** Screen 23: leaves the program (item 48) or goes back to the menu. */
	static void onEnd(int event) {
		if (event == 1) {
			if (pauseRequested) {
				exitProgram();
			} else {
				paused = false;
				setScreen(6);
			}
		}
	}

	// ---------------------------------------------------------------- geometry
	// Boxes are int[4] {left, top, right, bottom}; positions are 24.8 fixed point.

	static int interpX;
	static int interpY;
	static int targetX = -1;
	static int targetY = -1;
	static int[][] clipBounds = new int[2][2];

	static boolean intersects(int[] a, int[] b) {
		return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
	}

	static boolean containsBox(int[] box, int[] area) {
		return box[0] >= area[0] && box[2] <= area[2] && box[1] >= area[1] && box[3] <= area[3];
	}

	static boolean contains(int x, int y, int[] box) {
		return x >= box[0] && x < box[2] && y >= box[1] && y < box[3];
	}

	// an actor without a sprite (a projectile) is its position
	static boolean overlapsActor(Actor a, int[] box) {
		if (a.anim == null) {
			return contains(a.x, a.y, box);
		}
		ActorLogic.updateBox(a, 0);
		return !isEmpty(a.currBounds) && intersects(a.currBounds, box);
	}

	static boolean isEmpty(int[] box) {
		return box == null || box[2] <= box[0] || box[3] <= box[1];
	}

	static void clearBox(int[] box) {
		box[0] = box[1] = box[2] = box[3] = 0;
	}

	static int min(int a, int b) {
		return a < b ? a : b;
	}

	static int max(int a, int b) {
		return a > b ? a : b;
	}

	static int clamp(int v, int lo, int hi) {
		return v < lo ? lo : v > hi ? hi : v;
	}

	static int stepTo(int delta, int maxStep) {
		return clamp(delta, -maxStep, maxStep);
	}

	static int abs(int v) {
		return v < 0 ? -v : v;
	}

	// a random int from min up to, not including, max
	static int randomRange(int min, int max) {
		if (max <= min) {
			return min;
		}
		return min + ((rnd.nextInt() >>> 1) % (max - min));
	}

	// Sine of angles 0..64 (a quarter turn of 256), scaled by 256.
	static final short[] SINE = { 0, 6, 13, 19, 25, 31, 38, 44, 50, 56, 62, 68, 74, 80, 86, 92, 98, 104,
			109, 115, 121, 126, 132, 137, 142, 147, 152, 157, 162, 167, 172, 177, 181, 185, 190, 194,
			198, 202, 206, 209, 213, 216, 220, 223, 226, 229, 231, 234, 237, 239, 241, 243, 245, 247,
			248, 250, 251, 252, 253, 254, 255, 255, 256, 256, 256 };

	static int sin(int angle) {
		angle &= 255;
		if (angle < 64) {
			return SINE[angle];
		} else if (angle < 128) {
			return SINE[128 - angle];
		} else if (angle < 192) {
			return -SINE[angle - 128];
		}
		return -SINE[256 - angle];
	}

	static int cos(int angle) {
		return sin(angle + 64);
	}

	/** The direction of (dx, dy) in 0..255, 0 along +x and 64 along +y. */
	static int angle(int dx, int dy) {
		int best = 0;
		long bestDot = Long.MIN_VALUE;
		long len = (long) dx * dx + (long) dy * dy;
		if (len == 0) {
			return 0;
		}
		// unshifted, so short vectors keep their direction
		for (int a = 0; a < 256; a++) {
			long dot = (long) dx * cos(a) + (long) dy * sin(a);
			if (dot > bestDot) {
				bestDot = dot;
				best = a;
			}
		}
		return best;
	}

	// the distance in pixels between two fixed-point points
	static int distance(int x0, int y0, int x1, int y1) {
		long dx = (x1 - x0) >> 8;
		long dy = (y1 - y0) >> 8;
		return isqrt(dx * dx + dy * dy);
	}

	static int isqrt(long v) {
		long r = 0;
		long bit = 1L << 40;
		while (bit > v) {
			bit >>= 2;
		}
		while (bit != 0) {
			if (v >= r + bit) {
				v -= r + bit;
				r = (r >> 1) + bit;
			} else {
				r >>= 1;
			}
			bit >>= 2;
		}
		return (int) r;
	}

	static int distanceTo(Actor a, Actor b) {
		return distance(a.x, a.y, b.x, b.y);
	}

	/**
	 * The point at t (0..256) of the quadratic curve from (x0, y0) through the control point
	 * (x1, y1) to (x2, y2), in interpX, interpY and in targetX, targetY.
	 */
	static void interpolate(int x0, int y0, int x1, int y1, int x2, int y2, int t) {
		int u = 256 - t;
		interpX = targetX = (u * u * x0 + 2 * u * t * x1 + t * t * x2) >> 16;
		interpY = targetY = (u * u * y0 + 2 * u * t * y1 + t * t * y2) >> 16;
	}

	static int toPixel(int fixed) {
		return fixed >> 8;
	}

	static int toFixed(int px) {
		return px << 8;
	}

	static int toScreenX(int fixedX) {
		return (fixedX >> 8) - cameraX;
	}

	static int toScreenY(int fixedY) {
		return (fixedY >> 8) - cameraY;
	}

	/**
	 * Crossings of the segment (x0, y0)-(x1, y1) with the border of the rectangle; answers their
	 * count (0 to 2) and puts the points, nearest to (x0, y0) first, in clipBounds.
	 */
	static int resolveCollision(int x0, int y0, int x1, int y1, int rx, int ry, int rw, int rh) {
		int n = 0;
		long best = -1;
		int[] edges = { rx, ry, rx + rw, ry + rh };
		for (int e = 0; e < 4 && n < 2; e++) {
			boolean vertical = (e & 1) == 0;
			int a0 = vertical ? x0 : y0;
			int a1 = vertical ? x1 : y1;
			if (a0 == a1 || (edges[e] - a0 > 0) == (edges[e] - a1 > 0)) {
				continue;
			}
			long num = edges[e] - a0;
			long den = a1 - a0;
			int px = vertical ? edges[e] : (int) (x0 + (x1 - x0) * num / den);
			int py = vertical ? (int) (y0 + (y1 - y0) * num / den) : edges[e];
			if (px < rx || px > rx + rw || py < ry || py > ry + rh) {
				continue;
			}
			long d = (long) (px - x0) * (px - x0) + (long) (py - y0) * (py - y0);
			if (n == 1 && d < best) {
				clipBounds[1][0] = clipBounds[0][0];
				clipBounds[1][1] = clipBounds[0][1];
				clipBounds[0][0] = px;
				clipBounds[0][1] = py;
			} else {
				clipBounds[n][0] = px;
				clipBounds[n][1] = py;
				best = d;
			}
			n++;
		}
		return n;
	}

	// ---------------------------------------------------------------- stages and levels

	static int levelNum;
	// the stage that screen 19 cleared, whose par time the results use
	static int clearedLevel;
	static int unlockedStages;
	static int difficulty;
	static boolean bonusUnlocked;
	static boolean levelCleared;
	static boolean gameCompleted;
	static boolean hasSave;
	static int endingText;
	static boolean levelStarted;
	static boolean reloading;

	// two packs a stage: the tiles, then the level data
	static String[] levelNames = { "/0", "/6", "/0", "/7", "/0", "/8", "/0", "/9", "/0", "/10", "/0", "/11",
			"/0", "/12", "/0", "/13", "/0", "/14", "/0", "/15" };
	// the layer mode of each stage (256: one map layer)
	static int[] layerModes = { 256, 256, 256, 256, 256, 256, 256, 256, 256, 256 };
	static int[] actorIndex = new int[10];
	// rows {sprite slot, key, section of /18}
	static int[][] mapEntries = new int[0][];

	// the sprite slot of each actor kind below 100, -1 for none
	static int[] kindSprites = { 0, 1, 2, -1, -1, -1, -1, 2, 5, 9, -1, 10, -1, -1, -1, 8, -1, -1, -1, -1, 5, -1,
			6, -1, -1, 11, -1, -1, 13, 10, 7, -1, 10, -1, 2, -1, -1, -1, 10, 5 };
	// kind 4 object types: their sprite slot and what they do (2 effect, 14 breakable, 15 switch,
	// 17 falling rock)
	static int[] objectSprites = { 3, 4, 4, 4 };
	static int[] itemKinds = { 2, 14, 15, 17 };
	// kind 19 sprites (16: the exit door)
	static int[] propSprites = { 14, 16 };
	static int[] mapTypes33 = new int[0];
	static int[] spritesNeeded = new int[18];

	static byte[] commonPoolIds = { 1 };
	static byte[] pool = new byte[0];
	static byte[] levelPoolIds = new byte[0];
	static byte[] poolIds = new byte[0];
	static byte[] corePools = new byte[0];
	static byte[] menuPools = new byte[0];
	static byte[] effectPools = new byte[0];

	static Loader[] loaders = new Loader[18];
	static Loader[] sprites;
	static Loader[] tileLoaders;
	static byte[] actorRecords;
	static byte[] blockData;
	static int[] mapData;
	static Object tileMap;
	static byte[][][] levelScripts;
	static short[] scriptIds;
	// the draw depth of map layers 0 to 3 among the actors
	static int[] layerDepth = new int[4];

	static boolean hasFlag(int mask) {
		return (layerModes[levelNum] & mask) != 0;
	}

	static void setLayerDepth(int id, int value) {
		layerDepth[id - 200] = value;
	}

	// The collision code of a 20-px cell; outside the map the sides and the bottom are solid.
	static int getCell(int col, int row) {
		if (blockData == null || mapData == null) {
			return 1;
		}
		if (row < 0) {
			return 1;
		}
		if (col < 0 || col >= mapData[0] || row >= mapData[1]) {
			return 0;
		}
		return blockData[row * mapData[0] + col] & 0xFF;
	}

	static int getTile(int px, int py) {
		return getCell(floorDiv(px, 20), floorDiv(py, 20));
	}

	static int floorDiv(int a, int b) {
		return a >= 0 ? a / b : -((-a + b - 1) / b);
	}

	static boolean isBlocked(int tx, int ty) {
		return !Actor.isPassable(getCell(tx, ty));
	}

	// the cell under the middle of the box is blocked
	static boolean isBlocked(int[] box) {
		return !Actor.isPassable(getTile((box[0] + box[2]) >> 9, (box[1] + box[3]) >> 9));
	}

	static void drawTile(int x, int y) {
		int code = getCell((cameraX + x) / 20, (cameraY + y) / 20);
		if (code != 1) {
			graphics.setColor(Animation.tileColour(code));
			graphics.fillRect(x, y, 20, 20);
		}
	}

	static void triggerTileEffect(int type, int tx, int ty) {
		spawnActor(toFixed(tx * 20 + 10), toFixed(ty * 20 + 10), 2, type == 0 ? 13 : 17);
	}

	static void startLevel(int level) {
		stats = new int[5];
		gold = 0;
		saveData = null;
		waypoint = null;
		hasSave = true;
		levelStarted = true;
		reloading = true;
		setCameraTarget(0);
		busy = false;
		MenuUtil.saveSettings(0);
	}

	// a door that leads on to a later stage clears this one once the frame's updates are done
	static void loadLevel(int level) {
		if (level > levelNum) {
			pendingLevel = level;
		}
	}

	// ---------------------------------------------------------------- actors

	static Hero player;
	static Hero focusActor;
	static Hero defaultFocus;
	static Actor companion;
	static Actor[] actors = new Actor[64];
	static int actorCount;
	static Actor[] enemies = new Actor[64];
	static int enemyCount;
	static Actor[] allies = new Actor[64];
	static int allyCount;
	static Actor[] targets = new Actor[64];
	static int targetCount;
	static Actor[] slots = new Actor[64];
	static int slotCount;
	static int projectileCount;
	static boolean actorsDirty;
	static Actor[] persistentActors = new Actor[100];
	static int persistentCount;
	static Actor[] slotsA = new Actor[14];
	static Actor[] slotsB = new Actor[14];
	static Actor[] slotsC = new Actor[50];
	static int countA;
	static int countB;
	static int countC;
	static Actor anchorActor;
	static Actor activeDoor;
	static Actor activeCameraZone;
	static Actor selectedActor;
	static Actor cameraTarget;
	static Object spriteA;
	static Object mapB, mapC, mapD, mapE, mapF, mapG, mapH;
	static boolean aiFrozen;
	static boolean slowMotion;
	static int slowFactor = 1;
	static boolean frozen;

	static Actor[] append(Actor[] list, int count, Actor a) {
		if (count == list.length) {
			Actor[] more = new Actor[count * 2];
			System.arraycopy(list, 0, more, 0, count);
			list = more;
		}
		list[count] = a;
		return list;
	}

	/** Adds a new actor to the actor list and to the lists its kind belongs to. */
	static void addActor(Actor a) {
		actors = append(actors, actorCount++, a);
		addToLists(a);
		// actors with an id are the ones a checkpoint saves
		if (a.id != -1 && persistentCount < persistentActors.length) {
			persistentActors[persistentCount++] = a;
		}
	}

	static void addToLists(Actor a) {
		switch (a.kind) {
		case 22:
		case 30:
			enemies = append(enemies, enemyCount++, a);
			break;
		case 1:
		case 33:
		case 36:
			allies = append(allies, allyCount++, a);
			break;
		case 2:
			projectileCount++;
			break;
		default:
			break;
		}
		switch (a.kind) {
		case 0:
		case 1:
		case 22:
		case 27:
		case 30:
		case 33:
		case 36:
			// actors that fight
			targets = append(targets, targetCount++, a);
			break;
		case 2:
		case 8:
		case 20:
		case 39:
			// actors that hurt enemies
			slots = append(slots, slotCount++, a);
			break;
		default:
			break;
		}
	}

	static void removeActor(Actor a) {
		a.flags |= 0x8000;
		actorsDirty = true;
	}

	/** Drops the removed actors (flag 0x8000) from index from on and rebuilds the lists. */
	static void refreshActors(int from) {
		int n = from;
		for (int i = from; i < actorCount; i++) {
			if ((actors[i].flags & 0x8000) == 0) {
				actors[n++] = actors[i];
			} else if (actors[i] == companion) {
				companion = null;
			}
		}
		for (int i = n; i < actorCount; i++) {
			actors[i] = null;
		}
		actorCount = n;
		actorsDirty = false;
		resetActorLists();
	}

	static void resetActorLists() {
		enemyCount = allyCount = targetCount = slotCount = projectileCount = 0;
		for (int i = 0; i < actorCount; i++) {
			addToLists(actors[i]);
		}
	}

	/** Creates the actors of the level's actor stream: per record u8 n, then n s16 values. */
	static void spawnActors(byte[] records) {
		for (int i = 0; i < records.length;) {
			short[] rec = new short[records[i++] & 0xFF];
			for (int j = 0; j < rec.length; j++, i += 2) {
				rec[j] = readShort(records, i);
			}
			Actor a = Actor.createEntity(rec[0], rec);
			if (a.kind == 0) {
				player = (Hero) a;
				defaultFocus = player;
			} else if (a.kind == 22) {
				companion = a;
			}
		}
	}

	static void clearActors() {
		for (int i = 0; i < actorCount; i++) {
			actors[i] = null;
		}
		actorCount = 0;
		persistentCount = 0;
		resetActorLists();
		player = null;
		focusActor = null;
		defaultFocus = null;
		companion = null;
		anchorActor = null;
		activeDoor = null;
		activeCameraZone = null;
		selectedActor = null;
		cameraTarget = null;
		cutscene = null;
		cutscenePlaying = false;
	}

	static Actor getActorById(int id) {
		for (int i = 0; i < actorCount; i++) {
			if (actors[i].id == id && (actors[i].flags & 0x8000) == 0) {
				return actors[i];
			}
		}
		return null;
	}

	/** A kind 7 effect: action anim of sprite set sprite, played once at the fixed-point position. */
	static Actor spawnActor(int x, int y, int sprite, int anim) {
		short[] rec = new short[6];
		rec[1] = -1;
		rec[2] = (short) (x >> 8);
		rec[3] = (short) (y >> 8);
		rec[4] = (short) sprite;
		rec[5] = (short) anim;
		return Actor.createEntity(7, rec);
	}

	/** A projectile of type type flying from (x, y) at angle, 6 px a frame. */
	static void spawnProjectile(int type, int angle, int x, int y, int depth, int originX, int originY,
			boolean guided, int extra) {
		short[] rec = new short[11];
		rec[0] = (short) type;
		rec[1] = -1;
		rec[2] = (short) (x >> 8);
		rec[3] = (short) (y >> 8);
		rec[4] = (short) (cos(angle) * 6 >> 8);
		rec[5] = (short) (sin(angle) * 6 >> 8);
		rec[7] = (short) depth;
		rec[8] = (short) extra;
		Actor.createEntity(2, rec);
	}

	// the kind 4 object type that behaves as key
	static int findObjectType(int key) {
		for (int i = 0; i < itemKinds.length; i++) {
			if (itemKinds[i] == key) {
				return i;
			}
		}
		return -1;
	}

	static boolean isGuided(int type) {
		return false;
	}

	static boolean isActive(Actor a) {
		return a.isActive();
	}

	static int attributesOf(Actor a) {
		return a.flags;
	}

	static boolean isVisible(Actor a) {
		// the off-screen arrow is drawn at the edge of the view, away from its position
		if (a.kind == 25) {
			return true;
		}
		ActorLogic.updateBox(a, 4);
		// an actor without a box (a kind 101 trigger) is there when its position is
		if (isEmpty(a.bounds)) {
			return contains(a.x, a.y, wideView);
		}
		return intersects(a.bounds, wideView);
	}

	static boolean isNear(Actor a, int[] box) {
		return overlapsActor(a, box);
	}

	static void clearSpriteLists() {
		for (int i = 0; i < 14; i++) {
			slotsA[i] = null;
			slotsB[i] = null;
		}
	}

	// entries of the same draw depth share a place in the draw list
	static boolean drawsBefore(Actor a, Actor b) {
		return a.depth <= b.depth;
	}

	static void addToList(Actor[] list, Actor a, int index, int count) {
		System.arraycopy(list, index, list, index + 1, count - index);
		list[index] = a;
	}

	// ---------------------------------------------------------------- checkpoint

	static byte[] saveData;
	static int[] stats = new int[5];
	static int gold;
	static int totalScore;
	static int timeText;
	static int savedHealth;
	static int savedMode;
	static int[] savedInventory;
	static Waypoint waypoint;
	static boolean saveAllowed;
	static boolean dirty;
	static boolean scoreChanged;
	static boolean hpChanged;

	static void createSaveData() {
		saveData = new byte[1832];
	}

	static boolean hasSaveData() {
		return saveData != null;
	}

	// ---------------------------------------------------------------- camera

	static int cameraX;
	static int cameraY;
	static int camX;
	static int camY;
	static int focusMode;
	static int camMode;
	static int camStep;
	static int velX;
	static int velY;
	static int padX;
	static int padY;
	static int offsetX;
	static int offsetY;
	static int mapX1;
	static int mapX2;
	static int mapY1;
	static int mapY2;
	static boolean slowScroll;
	static int zoomDiv = 1;
	static boolean debugCamera;
	static int[] cameraLimits = new int[4];
	static int[] viewBounds = new int[4];
	static int[] wideView = new int[4];
	static int shakeX;
	static int shakeY;
	static int shakeTime;

	/** Mode 0 snaps the camera onto the hero on the next update. */
	static void setCameraTarget(int mode) {
		focusMode = mode;
		focusActor = player;
	}

	static void setFocus(Hero focus) {
		focusActor = focus;
	}

	static void setScroll(int step) {
		camStep = step;
	}

	static void setZoom(int div) {
		zoomDiv = div;
	}

	static void setView(int mode) {
		focusMode = mode;
	}

	static void clearLimits(int[] limits) {
		limits[0] = limits[1] = limits[2] = limits[3] = 0;
	}

	static void resetCameraState() {
		velX = velY = 0;
		padX = padY = 0;
		offsetX = offsetY = 0;
	}

	static void resetCamera() {
		cameraX = cameraY = camX = camY = 0;
		resetCameraState();
	}

	static void resetCameraLimits(int[] limits) {
		clearLimits(limits);
	}

	// Shakes the view by (dx, dy) px for frames frames.
	static void shakeScreen(int dx, int dy, int frames) {
		shakeX = dx;
		shakeY = dy;
		shakeTime = frames;
	}

	// ---------------------------------------------------------------- play

	static Cutscene cutscene;
	static boolean cutscenePlaying;
	static boolean introPending;
	static int resumeCount;
	static int skipFrames;
	static int pendingKeyClears;
	static int fadeMode;
	static int fadeLevel;
	static int fadeColor;
	static int fadeAlpha;
	static int fadeTime;
	static Timer activeTimer;
	static Timer eventTimer;
	static boolean timerResumePending;
	static boolean timerResumeAllowed;
	static int event;
	static int eventArg;
	static int pendingLevel;
	static boolean locked;
	static boolean paused;

	static void setEvent(int id) {
		event = id;
	}

	static void setEventArg(int arg) {
		eventArg = arg;
	}

	static void clearEvent() {
		event = 0;
		eventArg = 0;
	}

	static void startEvent() {
		locked = true;
	}

	static void updateEffects() {
		if (eventTimer != null) {
			eventTimer.tick();
			if (!eventTimer.isRunning()) {
				eventTimer = null;
				locked = false;
			}
		}
		if (activeTimer != null) {
			activeTimer.tick();
		}
		if (actorsDirty) {
			refreshActors(0);
		}
		if (pendingLevel > levelNum) {
			pendingLevel = 0;
			setScreen(19);
		}
	}

	static void pauseGame() {
		stopMusic();
	}

	static void setPaused(boolean value) {
		paused = value;
	}

	static void endCutscene() {
		cutscenePlaying = false;
		pageOpen = false;
	}

	static void restoreControls() {
		locked = false;
		pendingKeyClears = 2;
	}

	static void reset() {
		clearActors();
	}

	static void resetState() {
		clearActors();
		locked = false;
		eventTimer = null;
		activeTimer = null;
		shakeTime = shakeX = shakeY = 0;
		fadeMode = 0;
	}

	static void resetRound() {
		resetState();
		saveData = null;
		waypoint = null;
		levelScripts = null;
		scriptIds = null;
		mapData = null;
		actorRecords = null;
		blockData = null;
	}

	static void clearScripts() {
		cutscene = null;
		cutscenePlaying = false;
		activeTimer = null;
	}

	static void resetTimers() {
		eventTimer = null;
		activeTimer = null;
	}

	static void resetFlags() {
		clearEvent();
		locked = false;
	}

	static void resetPalettes() {
		fadeMode = 0;
		fadeLevel = 0;
	}

	static void clearMessages() {
		hint = null;
	}

	// a short message over the play view
	static String hint;
	static int hintTime;

	// Hints are texts of the level (Game.strings); a level without that text shows none.
	static void showHint(int id) {
		if (strings != null && id < strings.length) {
			hint = strings[id];
			hintTime = 1500;
		}
	}

	// the stage's name
	static void showLevelIntro(int level) {
		hint = getText(stageItems[level]);
		hintTime = 1500;
	}

	static void notifyEvent() {
		dirty = true;
	}

	static boolean isFrozen() {
		return frozen;
	}

	static boolean isBusy() {
		return busy;
	}

	static boolean isLoaded() {
		return loadDone;
	}

	static void tickScreen(int n) {
		timer += n * frameTime;
	}

	// true once every ms milliseconds of the screen timer
	static boolean hasElapsed(int ms) {
		if (timer >= ms) {
			timer -= ms;
			return true;
		}
		return false;
	}

	// The release build keeps no profile.
	static void beginProfile(String name) {
	}

	static void endProfile(String name) {
	}

	// ---------------------------------------------------------------- dialogue track and quick-time events

	static Animation[] trackSprites;
	static int trackType;
	static int[] trackIds = new int[3];
	static int trackStep;
	static boolean trackActive;
	static int trackTimer;
	static int trackTimerB;
	static Animation portrait;
	static Animation nextMark;
	static Actor trackActor;
	static Loader trackLoader;
	static boolean trackFacing;
	static int trackStart;
	static int trackIndex;
	static int trackEnd;
	static boolean pageOpen;
	static int trackFrame;
	static String pageText;
	static short[] trackData;
	static int trackSpeed = 40;
	static boolean flagA;

	// Every frame over the play view, which a cutscene redraws only twice a second: the open
	// dialogue page at the top (portrait, two lines, the blinking "next" mark) and the quick-time
	// prompts.
	static void drawTrack() {
		if (pageOpen && trackData != null) {
			drawPanel(0, 0, 240, 64);
			portrait.setPosition(4, 60);
			portrait.draw();
			trackLoader.drawText(graphics, pageText, trackData, 58, 8, trackFrame, 2, Graphics.TOP | Graphics.LEFT);
			nextMark.setPosition(230, 60);
			nextMark.draw();
		}
		for (int i = 0; trackActive && trackSprites != null && i < trackSprites.length; i++) {
			trackSprites[i].draw();
			// the placeholder art shows no key: the digit of action 43 + k (53 + k) is written on
			// it, where GameLogic.startStage put it, at the hero
			loaders[6].draw(graphics, String.valueOf((trackSprites[i].getAction() - 43) % 10),
					toScreenX(player.x), toScreenY(player.y), Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	// ---------------------------------------------------------------- menu and screen state

	static boolean aboutFromMenu;
	static boolean pauseRequested;
	static boolean exitRequested;
	static boolean sceneReady;
	static int rowState;
	static int popupState = -1;
	static int pendingKey = -1;
	static int pendingT;
	static int pendingMin;
	static int pendingMax;
	static boolean hintDisabled;
	static int pauseCount;
	static int nextState;
	static int screenMode;
	static int overlayState;
	static int scrollState;
	static int scrollSpeed;
	static int scrollTop;
	static int scrollBottom;
	static int scrollY2;
	static int scrollZ;
	static boolean textScrolls;
	static MessageBox aboutBox;
	static Object dialogBox;
	static String notice;

	// the blink phase of "press 5"
	static boolean blinkOn() {
		return (frameCounter & 8) == 0;
	}

	static void redraw() {
		redraw = 1;
	}

	// the menu timer
	static void updateTimers() {
		timer += frameTime;
	}

	// the notice shown under the menu after the progress was reset
	static void setNotice(String text) {
		notice = text;
	}

	// there is no online service to refresh
	static void refreshSession() {
	}

	static void unloadMenu() {
		dialogLines = null;
		pendingText = null;
	}

	static void drawPauseBackground() {
		drawGame();
		setColor(0x80000000);
		clipRect(0, 0, 240, 320);
	}

	// ---------------------------------------------------------------- play screen

	static int flashFrames;
	static int clipFrame = -1;
	static int clipWidth;
	static Loader barSprite;

	static void drawGame() {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0x6080C0);
		graphics.fillRect(0, 0, 240, 260);
		Animation.setLayerPosition(1, shakeX, shakeY);
		// map layers with a negative depth lie behind every actor
		for (int l = 0; l < 4; l++) {
			if (layerDepth[l] < 0) {
				Animation.drawLayer(graphics, l);
			}
		}
		graphics.setClip(0, 0, 240, 260);
		// actors in the order of their draw depth (Actor.depth)
		Actor[] order = new Actor[actorCount];
		int n = 0;
		for (int i = 0; i < actorCount; i++) {
			Actor a = actors[i];
			// zones and waypoints have no sprite; a projectile is drawn as a tracer
			if ((a.flags & 0x8010) != 0 || a.anim == null && a.kind != 2 || !isVisible(a)) {
				continue;
			}
			int j = n++;
			while (j > 0 && order[j - 1].depth > a.depth) {
				order[j] = order[j - 1];
				j--;
			}
			order[j] = a;
		}
		for (int i = 0; i < n; i++) {
			order[i].draw(graphics);
		}
		for (int l = 0; l < 4; l++) {
			if (layerDepth[l] > 0) {
				Animation.drawLayer(graphics, l);
			}
		}
		// the HUD under the view
		graphics.setClip(0, 0, 240, 320);
		drawPanel(0, 260, 240, 60);
		if (focusActor != null) {
			barSprite = loaders[10];
			GameLogic.drawProgressBar(4, 266);
			GameLogic.drawStatusIcons(4, 286);
			GameLogic.drawSecondaryStatus(60, 286);
		}
		if (hintTime > 0 && hint != null) {
			hintTime -= frameTime;
			loaders[6].draw(graphics, hint, 120, 240, 33);
		}
		if (hpChanged && ++flashFrames > 25) {
			hpChanged = false;
			flashFrames = 0;
		}
		graphics.setClip(0, 0, 240, 320);
	}

	// The next drawIcon of frame is cut to its first width pixels.
	static void clipIcon(int set, int frame, int width, int height) {
		clipFrame = frame;
		clipWidth = width;
	}

	/** A frame of a HUD sheet (set 2, in loaders[10] like the health bar of set 1) at x, y. */
	static void drawIcon(int set, int frame, int x, int y) {
		Loader l = loaders[10];
		if (frame == clipFrame) {
			graphics.clipRect(x, 0, clipWidth, 320);
			clipFrame = -1;
		}
		if (set == 1 && frame == 1) {
			// the frame around the health bar: placeholder art would fill it, so only its border
			int[] r = barRect(l, 1, 0);
			graphics.setColor(0xFFFFFF);
			drawBorder(x + r[0], y + r[1], r[2], r[3]);
		} else {
			l.paintFrame(graphics, frame, x, y, 0);
		}
		graphics.setClip(0, 0, 240, 320);
	}

	// set 0 restores the full clip; another set draws the frame
	static void setRegion(int set, int frame, int x, int y) {
		if (set == 0) {
			graphics.setClip(0, 0, 240, 320);
		} else {
			drawIcon(set, frame, x, y);
		}
	}

	// {x, y, w, h} of a frame of the sheet on the screen
	static int[] barRect(Loader sheet, int frame, int flags) {
		int[] r = new int[4];
		sheet.getFrameRect(r, frame, 0, 0, flags);
		r[2] -= r[0];
		r[3] -= r[1];
		return r;
	}

	// the HUD blinks while the hero is hurt
	static boolean isBlinking() {
		return player != null && player.shakeTimer > 0 && (frameCounter & 2) != 0;
	}

	// and flashes for a moment after a pickup
	static boolean isFlashing() {
		return hpChanged && (frameCounter & 2) != 0;
	}

	static boolean isDayPhase() {
		return frameCounter % 400 < 200;
	}

	static boolean bossPhasesEnabled() {
		return true;
	}

	// a door can take the hero only where the level has waypoints
	static boolean hasWaypointSlot() {
		return Actor.curveCount > 0;
	}

	// a door has moved the hero: the camera is put back on it
	static void clearTarget() {
		setCameraTarget(0);
	}

	static void stopAll() {
		player.resetOffsets();
	}

	// a coin toss: the swinging object goes forward or back
	static boolean canAdvance() {
		return randomRange(0, 2) == 0;
	}

	// the hero has a free hand for slot 1
	static boolean checkSlot(int slot) {
		return player.attached == null && player.canUseSpecial();
	}

	static void applyHit() {
		dirty = true;
	}
}

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless phone, in this JVM, as the phone does, and
 * drives it through Game's own key callbacks.
 */
final class Phone {

	/**
	 * Negative codes the emulated device sends for its direction, fire and soft keys.
	 */
	static final int FIRE = -5;
	static final int UP = -1;
	static final int DOWN = -2;
	static final int LEFT = -3;
	static final int RIGHT = -4;
	static final int LEFT_SOFT = -6;
	static final int RIGHT_SOFT = -7;

	/** Starts the MIDlet and waits for the given screen. */
	static void start(int screen) {
		// A daemon thread, so the running MIDlet never keeps the JVM alive after the tests.
		Thread t = new Thread() {
			public void run() {
				// Record stores are kept in memory, not written to disk.
				Headless.main(new String[] { "--device", "org/microemu/device/large/device.xml", "--appclassloader",
						"system", "--rms", "memory", "GloftCOWB", "--propertiesjad", "GloftCOWB.jad" });
			}
		};
		t.setDaemon(true);
		t.start();
		waitFor(screen);
	}

	/** Starts the MIDlet, answers "no" to the sound question and passes the title to the main menu. */
	static void toMenu() {
		start(3);
		frames(3);
		// RIGHT then FIRE answers "no" to sound; the second FIRE passes the title.
		press(RIGHT);
		press(FIRE);
		press(FIRE);
		waitFor(6);
		frames(2);
	}

	/** Stores progress (stage reached, stages unlocked) in Ghost5 and reads it back as a start does. */
	static void saveProgress(int level, int unlocked) {
		// Under the lock so no frame runs between setting the fields and saving them.
		synchronized (Game.class) {
			Game.levelNum = level;
			Game.unlockedStages = unlocked;
			MenuUtil.saveSettings(0);
			Game.loadSettings();
		}
	}

	/** Holds a key down for n frames. */
	static void hold(int keyCode, int n) {
		Game.instance.keyPressed(keyCode);
		frames(n);
		Game.instance.keyReleased(keyCode);
		// Two frames after the release let the game act on it.
		frames(2);
	}

	/** Moves the menu cursor down to the item id and selects it. */
	static void choose(int id) {
		// Compares only the low 28 bits of the item; at most 16 presses, so an id not in the menu
		// still ends with FIRE on whatever is selected.
		for (int i = 0; i < 16 && (Game.menuItems[Game.selection] & 0xFFFFFFF) != id; i++) {
			press(DOWN);
		}
		press(FIRE);
	}

	/** From the main menu, plays the stage levelNum (Play, or Continue once progress is saved). */
	static void play(int levelNum) {
		Game.levelNum = levelNum;
		// 65 is Continue and 63 is Play; which one the menu shows depends on saved progress.
		choose(Game.hasSave ? 65 : 63);
		waitFor(15);
		frames(5);
	}

	/** Presses a key that should end the program; true once the MIDlet has stopped. */
	static boolean pressToEnd(int keyCode) {
		Game.instance.keyPressed(keyCode);
		// Gives up after 10 s and reports whether the program stopped.
		long limit = System.currentTimeMillis() + 10000;
		while (Game.running && System.currentTimeMillis() < limit) {
			sleep();
		}
		return !Game.running;
	}

	/** Plays stage 3, which has the sprites of enemies, pickups and the reticle, with its own enemies taken away. */
	static void playWithoutEnemies() {
		play(2);
		synchronized (Game.class) {
			for (int i = 0; i < Game.enemyCount; i++) {
				Game.enemies[i].remove();
			}
		}
	}

	/** An enemy (kind 30) with hp health, dx px ahead of the hero. */
	static Actor enemy(int dx, int hp) {
		Hero h = Game.player;
		// The record puts the enemy dx px ahead at the hero's height, with hp at index 7.
		short[] rec = { 30, 50, (short) ((h.x >> 8) + dx), (short) (h.y >> 8), 0, 4, 50, (short) hp, 0, 100, 0, 0, 0, 0, 6, 0, 0, 0, 0, 30, -1 };
		synchronized (Game.class) {
			return Actor.createEntity(30, rec);
		}
	}

	/** From a level: pause, main menu, yes; waits for the main menu. */
	static boolean quitToMenu() {
		press(LEFT_SOFT);
		choose(43);
		press(LEFT);
		press(FIRE);
		return waitFor(6);
	}

	/** Puts the hero at (x, y) px and the camera on it (a stand-in for walking there). */
	static void warp(int x, int y) {
		synchronized (Game.class) {
			Game.player.x = x << 8;
			Game.player.y = y << 8;
			Game.setCameraTarget(0);
		}
		frames(3);
	}

	/** Runs up to n frames until the actor is in the state; true once it is. */
	static boolean waitState(Actor a, int state, int n) {
		for (int i = 0; i < n && a.state != state; i++) {
			frames(1);
		}
		return a.state == state;
	}

	static void press(int keyCode) {
		Game.instance.keyPressed(keyCode);
		frames(2);
		Game.instance.keyReleased(keyCode);
		frames(2);
	}

	static void frames(int n) {
		// If the game restarts its frame counter meanwhile, end lies ahead of it and the wait can
		// run to the 10 s limit.
		int end = Game.frameCounter + n;
		long limit = System.currentTimeMillis() + 10000;
		while (Game.frameCounter < end && System.currentTimeMillis() < limit) {
			sleep();
		}
	}

	/** Waits up to 20 seconds for the screen. */
	static boolean waitFor(int screen) {
		long limit = System.currentTimeMillis() + 20000;
		// Game.instance is null until the MIDlet has built it.
		while ((Game.instance == null || Game.mode != screen) && System.currentTimeMillis() < limit) {
			sleep();
		}
		return Game.mode == screen;
	}

	/** The colour drawn at a point of the screen. */
	static int pixel(int x, int y) {
		int[] rgb = new int[1];
		Game.buffer.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Drops the alpha byte so colours compare as plain 0xRRGGBB.
		return rgb[0] & 0xFFFFFF;
	}

	static void sleep() {
		try {
			// Polls every 10 ms; an interruption only cuts one poll short.
			Thread.sleep(10);
		} catch (InterruptedException e) {
		}
	}
}

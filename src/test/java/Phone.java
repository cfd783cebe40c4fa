import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless phone, in this JVM, as the phone does, and
 * drives it through Game's own key callbacks.
 */
final class Phone {

	static final int FIRE = -5;
	static final int UP = -1;
	static final int DOWN = -2;
	static final int LEFT = -3;
	static final int RIGHT = -4;
	static final int LEFT_SOFT = -6;
	static final int RIGHT_SOFT = -7;

	/** Starts the MIDlet and waits for the given screen. */
	static void start(int screen) {
		Thread t = new Thread() {
			public void run() {
				Headless.main(new String[] { "--device", "org/microemu/device/large/device.xml", "--appclassloader",
						"system", "--rms", "memory", "GloftCOWB", "--propertiesjad", "GloftCOWB.jad" });
			}
		};
		t.setDaemon(true);
		t.start();
		waitFor(screen);
	}

	static void press(int keyCode) {
		Game.instance.keyPressed(keyCode);
		frames(2);
		Game.instance.keyReleased(keyCode);
		frames(2);
	}

	static void frames(int n) {
		int end = Game.frameCounter + n;
		long limit = System.currentTimeMillis() + 10000;
		while (Game.frameCounter < end && System.currentTimeMillis() < limit) {
			sleep();
		}
	}

	/** Waits up to 20 seconds for the screen. */
	static boolean waitFor(int screen) {
		long limit = System.currentTimeMillis() + 20000;
		while ((Game.instance == null || Game.mode != screen) && System.currentTimeMillis() < limit) {
			sleep();
		}
		return Game.mode == screen;
	}

	/** The colour drawn at a point of the screen. */
	static int pixel(int x, int y) {
		int[] rgb = new int[1];
		Game.buffer.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	static void sleep() {
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
		}
	}
}

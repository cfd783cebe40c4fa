/*
 * Checks the about screen, reached from the menu by UP twice and FIRE: it shows the version text,
 * scrolls faster while DOWN is held, and the back soft key returns to mode 6.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AboutTest {

	// px a frame, measured over a few frames
	static int speed() {
		int f, o;
		synchronized (Game.class) {
			f = Game.frameCounter;
			o = Game.aboutBox.scrollOffset;
		}
		Phone.frames(8);
		synchronized (Game.class) {
			// Integer division truncates, so a scroll under one pixel a frame counts as 0 and
			// fails the slow > 0 check.
			return (Game.aboutBox.scrollOffset - o) / (Game.frameCounter - f);
		}
	}

	@Test
	public void aboutShowsTheVersionScrollsFasterWithDownAndBackReturns() {
		Phone.toMenu();
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(16));
		assertTrue(Game.textRef.indexOf("Version 1.0.0") >= 0);
		int slow = speed();
		Game.instance.keyPressed(Phone.DOWN);
		int fast = speed();
		Game.instance.keyReleased(Phone.DOWN);
		assertTrue(slow > 0 && fast > slow);
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.waitFor(6));
	}
}

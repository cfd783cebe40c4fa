/*
 * Opens the help screen from the main menu, checks that its text scrolls between its top and
 * bottom limits under DOWN and UP, and leaves with the right soft key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpTest {

	@Test
	public void helpScrollsWithUpAndDownAndBackReturns() {
		Phone.toMenu();
		// Four DOWN presses reach the fifth item, Help (51), of the menu offered without progress.
		for (int i = 0; i < 4; i++) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(13));
		Phone.frames(2);
		assertEquals(Game.getText(72), Game.textRef);
		// taller than its box: it scrolls
		assertTrue(Game.textScrolls);
		assertEquals(Game.scrollTop, Game.textY);
		Phone.hold(Phone.DOWN, 3);
		int y = Game.textY;
		assertTrue(y < Game.scrollTop);
		Phone.hold(Phone.DOWN, 60);
		assertEquals(Game.scrollBottom, Game.textY);
		Phone.hold(Phone.UP, 2);
		assertTrue(Game.textY > Game.scrollBottom);
		Phone.hold(Phone.UP, 60);
		assertEquals(Game.scrollTop, Game.textY);
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.waitFor(6));
	}
}

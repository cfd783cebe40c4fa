/*
 * Opens the difficulty choice from options and checks that hard stays locked until
 * Game.bonusUnlocked is set. Each choice is stored in Game.difficulty and saveBuffer[4], and the
 * screen then returns to mode 8.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DifficultyTest {

	@Test
	public void hardOnlyOnceUnlockedAndTheChoiceReturnsToOptions() {
		Phone.toMenu();
		for (int i = 0; i < 3; i++) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(8));
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(10));
		assertEquals(1, Game.selection);
		// hard is locked: down from normal goes round to easy
		assertTrue(Game.menuItems[2] < 0);
		// With hard locked, DOWN from normal (1) wraps to easy (0) instead of reaching 2.
		Phone.press(Phone.DOWN);
		assertEquals(0, Game.selection);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(8));
		assertEquals(0, Game.difficulty);
		assertEquals(0, Game.saveBuffer[4]);

		Game.bonusUnlocked = true;
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(10));
		// Now that hard is unlocked, UP wraps round to selection 2.
		Phone.press(Phone.UP);
		assertEquals(2, Game.selection);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(8));
		assertEquals(2, Game.difficulty);
		assertEquals(2, Game.saveBuffer[4]);
	}
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EndingTest {

	/** Plays the last stage, leaves it by its exit door and reads the ending; answers its text. */
	static int finish(int difficulty) {
		Game.difficulty = difficulty;
		Phone.play(8);
		synchronized (Game.class) {
			// Level 9 is past the last stage, so loading it goes to the results (mode 21).
			Game.loadLevel(9);
		}
		assertTrue(Phone.waitFor(21));
		// the frame that entered the results ends (the results restart the frame counter)
		synchronized (Game.class) {
		}
		// no way back to the menu from the last results
		Phone.press(Phone.RIGHT_SOFT);
		// Back does nothing on the last results.
		assertEquals(21, Game.mode);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(17, Game.mode);
		int text = Game.endingText;
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(6));
		return text;
	}

	@Test
	public void theLastStageShowsTheEndingAndUnlocksHardOnce() {
		Phone.toMenu();
		// finished on easy: nothing is unlocked
		assertEquals(75, finish(0));
		assertFalse(Game.bonusUnlocked);
		// the first finish on normal unlocks hard, and the progress is stored
		assertEquals(106, finish(1));
		assertTrue(Game.bonusUnlocked);
		assertEquals(1, Game.saveBuffer[3]);
		// The stored progress starts over at the first stage.
		assertEquals(0, Game.levelNum);
		// Every stage is open after the first finish on normal.
		assertEquals(Game.getStageCount(), Game.unlockedStages);
		// the next finish only shows the ending
		assertEquals(75, finish(1));
	}
}

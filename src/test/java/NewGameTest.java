/*
 * Checks that New game with saved progress asks for confirmation first, that declining keeps the
 * progress, and that confirming goes through the difficulty screen (10) to stage 0 with the saved
 * state reset.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {

	@Test
	public void newGameAsksFirstThenDifficultyThenTheFirstStage() {
		Phone.start(3);
		Phone.frames(3);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		// Progress is saved before the title is passed, so the main menu that follows is built
		// with saved progress.
		Phone.saveProgress(1, 2);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(6));
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertTrue(Game.dialogOpen);
		assertEquals(21, Game.dialogId);
		// no answer leaves the dialog open
		Phone.press(Phone.UP);
		Phone.press(Phone.DOWN);
		Phone.frames(5);
		assertTrue(Game.dialogOpen);
		// back answers "no": the progress stays
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(!Game.dialogOpen && Game.hasSave);
		assertEquals(6, Game.mode);

		Phone.press(Phone.FIRE);
		// LEFT moves the answer to yes before FIRE confirms it.
		Phone.press(Phone.LEFT);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(10));
		assertEquals(1, Game.selection);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(15));
		assertEquals(0, Game.levelNum);
		assertEquals(0, Game.difficulty);
		assertEquals(0, Game.saveBuffer[4]);
		assertEquals(1, Game.saveBuffer[0]);
	}
}

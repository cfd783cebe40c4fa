import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Stage 6: its first cutscene waits, shows pages turned by 5/FIRE and is skipped; the second cannot be. */
public class CutsceneTest {

	@Test
	public void playsTurnsPagesAndSkips() {
		Phone.toMenu();
		// Zero-based, so stage 6.
		Game.levelNum = 5;
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(15));

		// the trigger at the start: a second with the AI frozen and the controls locked, no page yet
		Phone.frames(5);
		assertNotNull(Game.cutscene);
		assertTrue(Game.aiFrozen && Game.locked && !Game.cutscenePlaying);
		// Back does not skip while the cutscene is still waiting.
		Phone.press(Phone.RIGHT_SOFT);
		assertNotNull(Game.cutscene);

		// Waits up to 60 frames for the first page to open.
		for (int i = 0; i < 60 && !Game.cutscenePlaying; i++) {
			Phone.frames(1);
		}
		assertTrue(Game.pageOpen);
		assertEquals(0, Game.trackIndex);
		Phone.frames(1);
		// the page box and the skip label
		assertEquals(0x304878, Phone.pixel(200, 56));

		Phone.press(Phone.FIRE);
		// FIRE and 5 each turn exactly one page.
		assertEquals(1, Game.trackIndex);
		Phone.press(Game.KEY_NUM5);
		assertEquals(2, Game.trackIndex);

		Phone.press(Phone.RIGHT_SOFT);
		// The skip takes effect over the next frames.
		Phone.frames(2);
		assertNull(Game.cutscene);
		assertFalse(Game.cutscenePlaying || Game.pageOpen || Game.locked || Game.aiFrozen);

		// the second cannot be skipped: the back key leaves it on its page, 5 ends it
		Game.player.x = 300 << 8;
		GameLogic.setCameraTarget(180, 0);
		for (int i = 0; i < 60 && !Game.cutscenePlaying; i++) {
			Phone.frames(1);
		}
		assertEquals(3, Game.trackIndex);
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Game.cutscenePlaying && Game.cutscene != null);
		assertEquals(3, Game.trackIndex);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		Phone.frames(2);
		assertNull(Game.cutscene);
		assertFalse(Game.cutscenePlaying || Game.locked);
	}
}

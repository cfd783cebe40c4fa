import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameOverTest {

	static void die() {
		synchronized (Game.class) {
			// 9999 damage is more than any health used here, so the hero always dies.
			Game.player.takeHit(null, 9999, 0);
		}
		assertTrue(Phone.waitFor(20));
		// the frame that entered game over ends (game over restarts the frame counter)
		synchronized (Game.class) {
		}
	}

	@Test
	public void checkpointDeathContinueRestores() {
		Phone.toMenu();
		Phone.play(0);
		int half = Game.player.params[1] / 2;

		// the hero walks into the checkpoint of stage 1 (x 240) with half its health and 2 kills
		synchronized (Game.class) {
			Game.player.params[2] = half;
			Game.stats[0] = 2;
			// Positions are fixed point with 8 fraction bits: 250 << 8 is 250 px, just past the
			// checkpoint at 240.
			Game.player.x = 250 << 8;
		}
		// The checkpoint save comes within a frame or more; 50 frames at most.
		for (int i = 0; i < 50 && !Game.hasSaveData(); i++) {
			Phone.frames(1);
		}
		assertTrue(Game.hasSaveData());
		synchronized (Game.class) {
			// Moves the hero and changes the kills after the save, so the continue visibly
			// restores both.
			Game.player.x = 100 << 8;
			Game.stats[0] = 5;
		}
		die();

		// continue: back at the checkpoint as it was, counted as a continue
		Phone.press(Phone.LEFT_SOFT);
		assertTrue(Phone.waitFor(15));
		assertEquals(250, Game.player.x >> 8);
		assertEquals(half, Game.player.params[2]);
		assertEquals(2, Game.stats[0]);
		// stats[4] counts the continues.
		assertEquals(1, Game.stats[4]);
		assertNull(Game.getActorById(105));

		// quit to the menu
		die();
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.waitFor(6));
	}
}

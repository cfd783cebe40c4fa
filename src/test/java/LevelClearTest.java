import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelClearTest {

	/** Clears the stage being played as its exit door does, with the given score, time and continues. */
	static void clear(int gold, int ms, int continues) {
		synchronized (Game.class) {
			Game.gold = gold;
			Game.stats[3] = ms;
			Game.stats[4] = continues;
			Game.player.params[2] = Game.player.params[1] / 2;
			// Loading the next stage is what the exit door does; it brings up the results (screen
			// 21).
			Game.loadLevel(Game.levelNum + 1);
		}
		assertTrue(Phone.waitFor(21));
		// the frame that entered the results ends (the results restart the frame counter)
		synchronized (Game.class) {
		}
	}

	@Test
	public void resultsShowTheBonusesThenTheNextStageOrTheMenu() {
		Phone.toMenu();
		Phone.play(2);

		// 100 s against a par of 300: 2000; one continue: 50; half health: 50 * 100
		clear(7, 100000, 1);
		// 7 + 2000 + 50 + 5000 = 7057.
		assertEquals(7 + 2000 + 50 + 5000, Game.totalScore);
		assertEquals("1:40", Game.getText(Game.timeText));
		assertEquals(50, Game.stats[1]);
		// stage 3 is skipped
		assertEquals(4, Game.levelNum);
		assertEquals(5, Game.unlockedStages);
		// The stage reached is saved as a short at offset 8 of the save buffer.
		assertEquals(4, Game.readShort(Game.saveBuffer, 8));
		// the results panel with the score
		assertEquals(0x304878, Phone.pixel(120, 30));

		// the left soft key plays the next stage
		Phone.press(Phone.LEFT_SOFT);
		assertTrue(Phone.waitFor(15));
		assertEquals(4, Game.levelNum);

		// over par and two continues give no bonus; stage 6 is skipped
		Game.levelNum = 5;
		clear(0, 400000, 2);
		// Only the half-health bonus is left: 0 + 0 + 0 + 5000.
		assertEquals(5000, Game.totalScore);
		assertEquals(7, Game.levelNum);

		// the right soft key goes to the menu
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.waitFor(6));
		// Stages unlocked follow the stage reached: 4 gave 5, 7 gives 8.
		assertEquals(8, Game.unlockedStages);
	}
}

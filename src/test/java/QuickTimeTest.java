import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Stage 6: the key a quick-time zone shows warps the hero onto the ledge; a wrong key leaves it. */
public class QuickTimeTest {

	@Test
	public void rightKeyWarpsWrongKeyFails() {
		Phone.toMenu();
		Game.levelNum = 5;
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(15));
		// past the two cutscenes
		untilPlaying();
		Phone.press(Phone.RIGHT_SOFT);
		Game.player.x = 300 << 8;
		GameLogic.setCameraTarget(180, 0);
		untilPlaying();
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		Phone.frames(2);

		GameLogic.setCameraTarget(300, 0);
		enterZone(470);
		assertEquals(80, Game.player.state);
		int i = 0;
		while (GameTables.QTE_KEYS[i] != Game.trackIds[0]) {
			i++;
		}
		assertEquals(GameTables.QTE_FRAMES[i], Game.trackSprites[0].getAction());
		Phone.frames(1);
		assertEquals(0x40C0FF, Phone.pixel(Game.toScreenX(Game.player.x) - 8, Game.toScreenY(Game.player.y) + 8));
		// the prompt's key: digit k for the mask 1 << k
		int k = 0;
		while (1 << k != Game.trackIds[0]) {
			k++;
		}
		Phone.press(Game.KEY_NUM0 + k);
		assertFalse(Game.trackActive || Game.cutscenePlaying);
		// up on the ledge (the key, still held, may walk it on a step)
		assertEquals(500, Game.player.x >> 8, 10);
		assertEquals(140, Game.player.y >> 8);
		assertEquals(1, Game.player.state);

		enterZone(580);
		Phone.press(Phone.FIRE);
		assertFalse(Game.trackActive || Game.cutscenePlaying);
		assertEquals(580, Game.player.x >> 8);
		assertEquals(220, Game.player.y >> 8);
		assertEquals(1, Game.player.state);
	}

	static void untilPlaying() {
		for (int i = 0; i < 60 && !Game.cutscenePlaying; i++) {
			Phone.frames(1);
		}
		assertTrue(Game.cutscenePlaying);
	}

	static void enterZone(int x) {
		Game.player.x = x << 8;
		Game.player.y = 220 << 8;
		for (int i = 0; i < 20 && !Game.trackActive; i++) {
			Phone.frames(1);
		}
		assertTrue(Game.trackActive && Game.cutscenePlaying);
	}
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {

	@Test
	public void pauseMenuAndInterruptions() {
		Phone.toMenu();
		Phone.play(0);
		// The sky colour at this point before pausing.
		int sky = Phone.pixel(4, 120);

		// the left soft key pauses over the darkened game; resume goes back
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(11, Game.mode);
		// Darkened: no longer the sky colour, yet not black.
		assertTrue(Phone.pixel(4, 120) != sky && Phone.pixel(4, 120) != 0);
		Phone.choose(66);
		assertTrue(Phone.waitFor(15));

		// help over the game, back to the pause menu
		Phone.press(Phone.LEFT_SOFT);
		Phone.choose(51);
		assertTrue(Phone.waitFor(14));
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(11, Game.mode);

		// restart (dialog 70, yes): the level starts again and is not counted as a continue
		Game.player.x = 300 << 8;
		Phone.choose(67);
		assertEquals(70, Game.dialogId);
		Phone.press(Phone.LEFT);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(15));
		assertEquals(40, Game.player.x >> 8);
		assertEquals(0, Game.stats[4]);

		// a phone interruption in play: after it the pause menu is shown
		Phone.frames(3);
		// Pausing and starting the MIDlet again, as the phone does around a call.
		GloftCOWB.instance.pauseApp();
		GloftCOWB.instance.startApp();
		Phone.frames(3);
		assertEquals(11, Game.mode);

		// main menu (dialog 69, yes) unloads the level
		Phone.choose(43);
		assertEquals(69, Game.dialogId);
		Phone.press(Phone.LEFT);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(6));
		assertNull(Game.sprites);

		// an interruption in the menu: screen 18 waits for 5, then the menu goes on
		GloftCOWB.instance.pauseApp();
		GloftCOWB.instance.startApp();
		Phone.frames(2);
		// Screen 18 waits for the 5 key, which FIRE stands for here.
		assertEquals(18, Game.mode);
		Phone.press(Phone.FIRE);
		assertEquals(6, Game.mode);

		// exit (dialog 18, yes) from the pause menu ends the program
		Phone.play(0);
		Phone.press(Phone.LEFT_SOFT);
		Phone.choose(55);
		assertEquals(18, Game.dialogId);
		Phone.press(Phone.LEFT);
		// No release: the program ends; it is given up to 200 polls of 10 ms.
		Game.instance.keyPressed(Phone.FIRE);
		for (int i = 0; i < 200 && Game.running; i++) {
			Phone.sleep();
		}
		assertFalse(Game.running);
	}
}

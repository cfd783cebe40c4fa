import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HudTest {

	static final int WHITE = 0xFFFFFF;

	@Test
	public void theHudShowsHealthWeaponsAndSoftKeys() {
		Phone.toMenu();
		Phone.play(0);
		// A point of the panel with nothing drawn on it gives the background colour.
		int panel = Phone.pixel(150, 300);

		// the health bar: its frame, filled as far as the hero's health goes
		assertEquals(WHITE, Phone.pixel(100, 270));
		// Half the most health: the fill reaches x 30 but not x 80, while the frame above stays.
		Game.player.takeHit(null, Game.player.params[1] / 2, 0);
		Phone.frames(2);
		assertEquals(WHITE, Phone.pixel(30, 270));
		assertEquals(panel, Phone.pixel(80, 270));
		assertEquals(WHITE, Phone.pixel(80, 266));
		// below a third the fill is the thin one
		Game.player.immuneTimer = 0;
		// Leaves 5 health, below a third of the most.
		Game.player.takeHit(null, Game.player.params[2] - 5, 0);
		Phone.frames(2);
		assertEquals(panel, Phone.pixel(6, 268));
		assertEquals(WHITE, Phone.pixel(6, 271));

		// the weapon in use with a pixel a round left in its clip, and the mark of unlimited ammo
		int clip = Game.player.getClipRounds();
		assertEquals(WHITE, Phone.pixel(8, 292));
		// Rounds start at x 18, a pixel each; with 12 rounds x 29 is lit and x 31 is not.
		assertEquals(WHITE, Phone.pixel(4 + 14 + clip - 1, 291));
		assertEquals(panel, Phone.pixel(4 + 14 + clip + 1, 291));
		assertEquals(WHITE, Phone.pixel(20, 296));

		// a weapon pickup: the second weapon and its rounds appear
		assertEquals(panel, Phone.pixel(66, 292));
		BattleActions.useItem(19);
		Phone.frames(2);
		assertEquals(WHITE, Phone.pixel(66, 292));
		int rounds = Game.player.getSlotRounds(1);
		// The second weapon's rounds start at x 76, again a pixel a round.
		assertEquals(WHITE, Phone.pixel(60 + 16 + rounds - 1, 291));
		assertEquals(panel, Phone.pixel(60 + 16 + rounds + 1, 291));

		// the pause soft key in the bottom-left corner
		assertEquals(WHITE, Phone.pixel(6, 312));
		// Only the left soft key has a label; the middle of the bar stays dark.
		assertTrue(Phone.pixel(120, 312) != WHITE);
	}
}

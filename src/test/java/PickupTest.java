import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Stage 3: a pickup is taken on touch and gives what BattleActions.useItem says: item 0 scores 10,
 * item 3 heals 20 % of the most health, item 7 is one more special item, item 19 puts weapon 4 in
 * the free slot, item 8 heals everything but no more than the most.
 */
public class PickupTest {

	@Test
	public void pickupsGiveWhatTheirItemSays() {
		Phone.toMenu();
		Phone.playWithoutEnemies();
		Hero hero = Game.player;
		int most = hero.params[1];
		synchronized (Game.class) {
			// Half health, so the heal of the pickup ahead shows.
			hero.params[2] = most / 2;
		}
		int gold = Game.gold;
		// Walking right takes pickups 20 and 21: 10 gold and the 20 % heal.
		Phone.hold(Phone.RIGHT, 35);
		assertEquals(gold + 10, Game.gold);
		assertEquals(1, Game.stats[2]);
		// With most 100: 50 + 20 = 70.
		assertEquals(most / 2 + most / 5, hero.params[2]);
		assertTrue(Game.getActorById(20) == null && Game.getActorById(21) == null);

		// Each warp lands the hero on a pickup, taken within the warp's 3 frames.
		Phone.warp(180, 160);
		assertEquals(1, hero.getItemCount(1));
		Phone.warp(440, 180);
		assertEquals(4, hero.weapons[1]);
		// the full heal hangs where a jump takes it
		Phone.warp(580, 220);
		// UP jumps into the pickup; 12 frames cover the rise.
		Phone.press(Phone.UP);
		Phone.frames(12);
		assertEquals(most, hero.params[2]);
		// The gold is still 10 up: the heals add no score.
		assertEquals(gold + 10, Game.gold);
	}
}

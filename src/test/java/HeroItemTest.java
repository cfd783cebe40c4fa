import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The special item, once picked up, shows on the right soft key; that key uses it: a blast (the summon) fells the aimed enemy. */
public class HeroItemTest {

	@Test
	public void pickUpAndUseTheSpecialItem() {
		Phone.toMenu();
		Phone.playWithoutEnemies();
		Hero hero = Game.player;
		Actor e = Phone.enemy(70, 100);
		synchronized (Game.class) {
			// A pickup of item 7 right on the hero, taken within the next 5 frames.
			short[] item = { 15, 70, (short) (hero.x >> 8), (short) (hero.y >> 8), 7, 0, 50, 0, -1 };
			Actor.createEntity(15, item);
		}
		Phone.frames(5);
		assertEquals(1, hero.getItemCount(1));
		assertEquals(-3, Game.pendingId);
		assertTrue(hero.canUseSpecial());

		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(0, hero.getItemCount(1));
		// The blast may already be over by now, so either no summon or the one of kind 7.
		assertTrue(hero.summon == null || hero.summon.kind == 7);
		Phone.frames(10);
		// 10 frames are enough for the blast to fell the enemy.
		assertTrue(e.params[1] <= 0);
		assertEquals(1, Game.stats[0]);
		assertTrue(hero.summon == null);

		// with none left the key does nothing
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(hero.summon == null);
		assertTrue(!hero.canUseSpecial());
	}
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Hits lower the hero's health, pickups heal it up to the maximum, and at 0 the hero dies: no
 * more control or pickups (state 20), then game over (screen 20).
 */
public class HeroDamageTest {

	@Test
	public void hurtHealDieGameOver() {
		Phone.toMenu();
		// stage 3 has the sprites of enemies, pickups and the reticle; its own enemies are taken away
		Phone.play(2);
		Hero hero = Game.player;
		Actor e;
		synchronized (Game.class) {
			for (int i = 0; i < Game.enemyCount; i++) {
				Game.enemies[i].remove();
			}
			// The removed first enemy only serves as the attacker passed to attackTarget.
			e = Game.enemies[0];
			// A pickup of item 3 (at index 4 of the record) placed 40 px ahead of the hero.
			short[] rec = { 15, 70, (short) ((hero.x >> 8) + 40), (short) (hero.y >> 8), 3, 0, 50, 0, -1 };
			Actor.createEntity(15, rec);
		}
		int max = hero.params[1];
		assertEquals(max, hero.params[2]);
		ActorLogic.attackTarget(e, hero, 30, 1, 0);
		assertEquals(max - 30, hero.params[2]);
		assertTrue(hero.isAlive());
		// while it blinks after a hit, another does nothing
		ActorLogic.attackTarget(e, hero, 30, 1, 0);
		assertEquals(max - 30, hero.params[2]);

		// walking onto a pickup of item 3 heals 20 %
		Phone.hold(Phone.RIGHT, 15);
		// Item 3 adds max / 5; with max 100: 70 + 20 = 90.
		assertEquals(max - 30 + max / 5, hero.params[2]);
		// healing stops at the maximum
		BattleActions.useItem(8);
		assertEquals(max, hero.params[2]);

		ActorLogic.attackTarget(e, hero, 9999, 1, 0);
		assertEquals(0, hero.params[2]);
		assertEquals(20, hero.state);
		int x = hero.x;
		Actor heal;
		synchronized (Game.class) {
			// This pickup sits on the hero itself, so only the dying state keeps it from being
			// taken.
			short[] rec = { 15, 71, (short) (hero.x >> 8), (short) (hero.y >> 8), 8, 0, 50, 0, -1 };
			heal = Actor.createEntity(15, rec);
		}
		Phone.hold(Phone.RIGHT, 5);
		// dying, the hero neither moves nor takes the pickup
		assertEquals(x, hero.x);
		// State 0 means the pickup is still there, untaken.
		assertEquals(0, heal.state);
		assertEquals(0, hero.params[2]);
		assertTrue(Phone.waitFor(20));
	}
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Stage 3, projectiles and effects: the thrower's lob (kind 7, action 21) flies an arc onto the
 * hero and hurts it (10); an enemy that walks into the fire (kind 7, action 23) dies at once as a
 * kill and brings out its drop (pickup 12, score 100) where it fell; a shot ends at a wall.
 */
public class EffectTest {

	static Actor lob() {
		for (int i = 0; i < Game.actorCount; i++) {
			if (Game.actors[i].kind == 7 && Game.actors[i].currentAction() == 21) {
				return Game.actors[i];
			}
		}
		return null;
	}

	@Test
	public void lobsHurtFireKillsAndShotsEndAtWalls() {
		Phone.toMenu();
		Phone.play(2);
		Hero hero = Game.player;
		Actor thrower = Game.getActorById(11);
		synchronized (Game.class) {
			// Only the thrower is left to throw.
			Game.getActorById(10).remove();
			Game.getActorById(13).remove();
			hero.params[1] = hero.params[2] = 5000;
		}
		Phone.warp(180, 220);
		Phone.warp(480, 220);
		Actor lob = null;
		for (int i = 0; i < 100 && lob == null; i++) {
			Phone.frames(1);
			lob = lob();
		}
		assertTrue(lob != null);
		int hp = hero.params[2];
		for (int i = 0; i < 30 && hero.params[2] == hp; i++) {
			Phone.frames(1);
		}
		assertEquals(hp - 10, hero.params[2]);
		// The lob came down at the hero's x.
		assertEquals(480, lob.x >> 8);

		Phone.warp(200, 220);
		// stats[0] counts kills.
		int kills = Game.stats[0];
		int gold = Game.gold;
		assertTrue(Phone.waitState(thrower, 20, 150));
		assertEquals(kills + 1, Game.stats[0]);
		// The kill gives 50 and the drop 100 more when picked up.
		assertEquals(gold + 50, Game.gold);
		Actor drop = Game.getActorById(12);
		assertEquals(0, drop.flags & 0x30);
		// Within 4 px, in 24.8 fixed point.
		assertTrue(Game.abs(drop.x - thrower.x) < 4 << 8);
		Phone.warp(drop.x >> 8, 220);
		assertEquals(gold + 150, Game.gold);

		Phone.warp(200, 220);
		Phone.press(Phone.FIRE);
		int far = 0;
		// Runs until no projectile is left in flight.
		for (int i = 0; i < 40 && Game.projectileCount > 0; i++) {
			for (int j = 0; j < Game.actorCount; j++) {
				if (Game.actors[j].kind == 2) {
					far = Game.max(far, Game.actors[j].x >> 8);
				}
			}
			Phone.frames(1);
		}
		// The shot stops at the wall between 260 and 300 px.
		assertTrue(far > 260 && far < 300);
	}
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** 5/FIRE strikes an enemy in reach (state 28), DOWN while walking slides into it (22), and FIRE by a downed one finishes it (29). */
public class HeroAttackTest {

	static Actor enemy(int dx, int hp) {
		Hero h = Game.player;
		short[] rec = { 30, 50, (short) ((h.x >> 8) + dx), (short) (h.y >> 8), 0, 4, 50, (short) hp, 0, 100, 0, 0, 0, 0, 6, 0, 0, 0, 0, 30, -1 };
		synchronized (Game.class) {
			return Actor.createEntity(30, rec);
		}
	}

	static void waitState(Actor a, int state) {
		for (int i = 0; i < 100 && a.state != state; i++) {
			Phone.frames(1);
		}
	}

	@Test
	public void strikeSlideAndFinish() {
		Phone.toMenu();
		// stage 3 has the sprites of enemies, pickups and the reticle; its own enemies are taken away
		Phone.play(2);
		Hero hero = Game.player;
		synchronized (Game.class) {
			for (int i = 0; i < Game.enemyCount; i++) {
				Game.enemies[i].remove();
			}
		}
		Actor e = enemy(25, 15);
		waitState(e, 1);
		// idle (state 1) within reach: the enemy can be hit
		e.x = hero.x + (25 << 8);
		Phone.press(Phone.FIRE);
		assertEquals(28, hero.state);
		Phone.frames(20);
		// 20 damage: knocked back, dead, counted
		assertTrue(e.params[1] <= 0);
		assertEquals(1, Game.stats[0]);
		assertEquals(12, hero.getStatusCount());
		assertEquals(1, hero.state);

		Actor f = enemy(70, 100);
		waitState(f, 1);
		f.x = hero.x + (60 << 8);
		Game.instance.keyPressed(Phone.RIGHT);
		Phone.frames(2);
		Phone.press(Phone.DOWN);
		Game.instance.keyReleased(Phone.RIGHT);
		assertEquals(22, hero.state);
		waitState(f, 23);
		assertEquals(90, f.params[1]);
		// walk up to the downed enemy
		Game.instance.keyPressed(hero.x < f.x ? Phone.RIGHT : Phone.LEFT);
		for (int i = 0; i < 30 && hero.heldActor != f; i++) {
			Phone.frames(1);
		}
		Game.instance.keyReleased(Phone.RIGHT);
		Game.instance.keyReleased(Phone.LEFT);
		assertTrue(hero.heldActor == f);
		Phone.press(Phone.FIRE);
		assertEquals(29, hero.state);
		Phone.frames(5);
		assertEquals(0, f.params[1]);
		assertEquals(2, Game.stats[0]);
	}
}

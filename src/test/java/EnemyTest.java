import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Stage 3: the hero's coming wakes the enemies (relay 42, mode 4); a shot of the first weapon (25)
 * takes the shield (20) first, then the health (60); with none left the enemy dies (state 20), is
 * worth 50 and counts as a kill, and goes once its death is played.
 */
public class EnemyTest {

	static void shoot(Actor e) {
		Phone.press(Phone.FIRE);
		// Waits up to 40 frames for the shot to land or vanish, so the next shot never starts with
		// one still in flight.
		for (int i = 0; i < 40 && Game.projectileCount > 0; i++) {
			Phone.frames(1);
		}
	}

	@Test
	public void shotsTakeTheShieldThenTheHealthAndTheDeadCountAsKills() {
		Phone.toMenu();
		Phone.play(2);
		Actor e = Game.getActorById(10);
		// State is changed under the Game.class lock so the change falls between frames.
		synchronized (Game.class) {
			Game.getActorById(11).remove();
			Game.getActorById(13).remove();
			// Gives the hero 5000 most and current health so the fight cannot kill it.
			Game.player.params[1] = Game.player.params[2] = 5000;
		}
		assertFalse(e.isActive());
		Phone.hold(Phone.RIGHT, 45);
		assertTrue(e.isActive());
		assertTrue(Game.getActorById(42) == null);
		int gold = Game.gold;
		int kills = Game.stats[0];
		for (int i = 0; i < 10 && e.params[3] > 0; i++) {
			shoot(e);
		}
		// Shield 20 less a 25 shot gives -5; the 5 left over does not reach the health.
		assertEquals(-5, e.params[3]);
		assertEquals(60, e.params[1]);
		shoot(e);
		// 60 - 25 = 35.
		assertEquals(35, e.params[1]);
		for (int i = 0; i < 10 && e.params[1] > 0; i++) {
			shoot(e);
		}
		assertTrue(Phone.waitState(e, 20, 10));
		assertEquals(gold + 50, Game.gold);
		assertEquals(kills + 1, Game.stats[0]);
		Phone.frames(40);
		assertTrue(Game.getActorById(10) == null);
	}
}

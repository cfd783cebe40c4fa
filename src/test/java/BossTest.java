import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Stage 9: the boss (kind 22) waits until the hero comes into the arena (relay 62), then fights
 * (its first move asks for its music, Game.playMusic(7, 1)); a hit takes 25 and at most one hit
 * counts in each of its moves; beaten, it stays down (state 18) where the hero stands and brings
 * out its reward (a full heal).
 */
public class BossTest {

	@Test
	public void bossWakesFightsAndLeavesItsReward() {
		Phone.toMenu();
		Phone.play(8);
		Hero hero = Game.player;
		Actor boss = Game.getActorById(60);
		Phone.frames(10);
		assertEquals(0, boss.state);
		synchronized (Game.class) {
			// Enough health to last the fight.
			hero.params[1] = hero.params[2] = 30000;
		}
		Phone.warp(620, 220);
		// The warp into the arena wakes the boss and uses up relay 62.
		assertTrue(boss.state != 0);
		assertTrue(Game.getActorById(62) == null);
		for (int i = 0; i < 80 && boss.params[2] > 0; i++) {
			synchronized (Game.class) {
				hero.setFacing(boss.x < hero.x);
				// Topped up each round, so the boss's hits never end the test.
				hero.params[2] = 20000;
			}
			int hp = boss.params[2];
			Phone.press(Phone.FIRE);
			Phone.frames(4);
			// Four frames can span two of the boss's moves, so up to two hits of 25 count.
			assertTrue(hp - boss.params[2] == 0 || hp - boss.params[2] == 25 || hp - boss.params[2] == 50);
		}
		assertTrue(Phone.waitState(boss, 18, 5));
		assertEquals(hero.x, boss.x);
		Phone.frames(5);
		// The reward has been brought out and taken.
		assertTrue(Game.getActorById(61) == null);
		// a full heal, less a shot of the boss's that may still have been in flight
		assertTrue(30000 - hero.params[2] <= BattleActions.getDamage(30));
	}
}

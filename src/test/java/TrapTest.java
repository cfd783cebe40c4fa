import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Stage 5: spikes (kind 19) hurt 27 and make the hero blink, and hurt again while it stays on them;
 * a slide (an attack) in zone 21 takes them away; trap 22 (kind 20, mode 1) is out 1000 ms (rising,
 * then out) and in 1500 ms in turn (its out time counts once it has risen); zone 19 drops a rock
 * every 25 ticks near the hero, and a rock that falls on it hurts 35.
 */
public class TrapTest {

	// ms the trap spends in the states from..to, from the next time it enters from
	static int time(Actor trap, int from, int to) {
		while (trap.state >= from && trap.state <= to) {
			Phone.frames(1);
		}
		Phone.waitState(trap, from, 200);
		int ms = 0;
		while (trap.state >= from && trap.state <= to) {
			int n = Game.frameCounter;
			Phone.frames(1);
			ms += Game.frameTime * (Game.frameCounter - n);
		}
		return ms;
	}

	@Test
	public void spikesTrapsAndRocks() {
		Phone.toMenu();
		Phone.play(4);
		Hero hero = Game.player;
		synchronized (Game.class) {
			hero.params[1] = hero.params[2] = 5000;
		}
		Phone.warp(560, 220);
		assertEquals(0, (5000 - hero.params[2]) % 27);
		assertTrue(hero.params[2] < 5000 && hero.shakeTimer > 0);
		// a hero who stays on them is hurt again once the hit's immunity is over
		int hit = hero.params[2];
		Phone.frames(30);
		assertTrue(hero.params[2] < hit);
		Phone.warp(500, 220);
		Game.instance.keyPressed(Phone.RIGHT);
		Phone.press(Phone.DOWN);
		Game.instance.keyReleased(Phone.RIGHT);
		Phone.frames(10);
		assertTrue(Game.getActorById(20) == null);

		Phone.warp(640, 220);
		Actor trap = Game.getActorById(22);
		int before = hero.params[2];
		int off = time(trap, 1, 1);
		int out = time(trap, 3, 3);
		assertTrue("in " + off, off > 1400 && off < 1700);
		assertTrue("out " + out, out > 900 && out < 1200);
		// out, it hurts the hero standing on it, 27 a hit
		assertTrue(hero.params[2] < before && (before - hero.params[2]) % 27 == 0);

		Phone.warp(480, 220);
		Actor[] rocks = new Actor[8];
		int n = 0;
		int hp = hero.params[2];
		for (int i = 0; i < 60; i++) {
			Phone.frames(1);
			for (int j = 0; j < Game.actorCount; j++) {
				Actor a = Game.actors[j];
				int k = 0;
				while (k < n && rocks[k] != a) {
					k++;
				}
				if (a.kind == 4 && a.id == -1 && k == n) {
					rocks[n++] = a;
					synchronized (Game.class) {
						a.x = hero.x;
					}
				}
			}
		}
		assertEquals(2, n);
		assertEquals(0, (hp - hero.params[2]) % 35);
		assertTrue(hero.params[2] < hp);
	}
}

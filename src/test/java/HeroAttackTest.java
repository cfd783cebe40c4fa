import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** 5/FIRE strikes an enemy in reach (state 28), DOWN while walking slides into it (22), and FIRE by a downed one finishes it (29). */
public class HeroAttackTest {

	@Test
	public void strikeSlideAndFinish() {
		Phone.toMenu();
		Phone.playWithoutEnemies();
		Hero hero = Game.player;
		Actor e = Phone.enemy(25, 15);
		Phone.waitState(e, 1, 100);
		// idle (state 1) within reach: the enemy can be hit
		e.x = hero.x + (25 << 8);
		Phone.press(Phone.FIRE);
		assertEquals(28, hero.state);
		Phone.frames(20);
		// 20 damage: knocked back, dead, counted
		assertTrue(e.params[1] <= 0);
		assertEquals(1, Game.stats[0]);
		// The strike spends no round: the clip stays full at 12.
		assertEquals(12, hero.getClipRounds());
		assertEquals(1, hero.state);

		Actor f = Phone.enemy(70, 100);
		Phone.waitState(f, 1, 100);
		f.x = hero.x + (60 << 8);
		// RIGHT is held first so the hero is walking when DOWN comes; DOWN alone does not slide.
		Game.instance.keyPressed(Phone.RIGHT);
		Phone.frames(2);
		Phone.press(Phone.DOWN);
		Game.instance.keyReleased(Phone.RIGHT);
		assertEquals(22, hero.state);
		Phone.waitState(f, 23, 100);
		// The slide does 10: 100 - 10 = 90.
		assertEquals(90, f.params[1]);
		// walk up to the downed enemy
		Game.instance.keyPressed(hero.x < f.x ? Phone.RIGHT : Phone.LEFT);
		for (int i = 0; i < 30 && hero.downedEnemy != f; i++) {
			Phone.frames(1);
		}
		// Both keys are released because either one may have been pressed.
		Game.instance.keyReleased(Phone.RIGHT);
		Game.instance.keyReleased(Phone.LEFT);
		assertTrue(hero.downedEnemy == f);
		Phone.press(Phone.FIRE);
		assertEquals(29, hero.state);
		Phone.frames(5);
		assertEquals(0, f.params[1]);
		assertEquals(2, Game.stats[0]);
	}
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Stage 5: a sign shows while the hero stands at it; a shot switch (kind 4, type 2) brings out the
 * lever it links (kind 28), which relay 13 (mode 18) selects while the hero faces it; a shot crate
 * (type 1) lets out the enemy it links, and once that one is dead relay 17 (mode 8) shows the arrow
 * to the door.
 */
public class SwitchTest {

	// fires until the target leaves its first action
	static void shoot(Actor target, int action) {
		for (int i = 0; i < 4 && target.currentAction() == action; i++) {
			Phone.press(Phone.FIRE);
			Phone.frames(12);
		}
	}

	@Test
	public void switchesAndCratesOpenWhatTheyLink() {
		Phone.toMenu();
		Phone.play(4);
		Hero hero = Game.player;
		Actor sign = Game.getActorById(10);
		Actor lever = Game.getActorById(12);
		assertTrue(sign.isPaused());
		Phone.warp(90, 220);
		assertTrue(!sign.isPaused());
		Phone.warp(40, 220);
		assertTrue(sign.isPaused());

		assertEquals(0x30, lever.flags & 0x30);
		shoot(Game.getActorById(11), 0);
		assertEquals(0, lever.flags & 0x30);
		Phone.frames(10);
		assertTrue(Game.getActorById(11) == null);
		Phone.warp(250, 220);
		synchronized (Game.class) {
			hero.setFacing(true);
		}
		Phone.frames(2);
		assertEquals(1, lever.state);
		assertEquals(6, lever.currentAction());
		assertTrue(hero.selectedActor == lever);

		Actor enemy = Game.getActorById(16);
		Actor arrow = Game.getActorById(18);
		Phone.warp(310, 220);
		synchronized (Game.class) {
			hero.setFacing(false);
			hero.params[1] = hero.params[2] = 5000;
		}
		assertTrue(!enemy.isActive());
		shoot(Game.getActorById(15), 43);
		assertTrue(enemy.isActive() && !enemy.isPaused());
		assertTrue(arrow.isPaused());
		for (int i = 0; i < 20 && enemy.params[1] > 0; i++) {
			synchronized (Game.class) {
				hero.setFacing(enemy.x < hero.x);
			}
			Phone.press(Phone.FIRE);
			Phone.frames(6);
		}
		Phone.frames(2);
		assertTrue(!arrow.isPaused());
	}
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * 5/FIRE shoots the weapon in use at the enemy the reticle marks and fills an empty clip from the
 * reserve; 0 takes the second weapon, which leaves its slot once spent.
 */
public class HeroWeaponTest {

	static void waitHit(Actor e, int hp) {
		// Waits up to 40 frames while the health is unchanged, that is, while the round is in
		// flight.
		for (int i = 0; i < 40 && e.params[1] == hp; i++) {
			Phone.frames(1);
		}
	}

	@Test
	public void shootReloadAimAndSwitch() {
		Phone.toMenu();
		Phone.playWithoutEnemies();
		Hero hero = Game.player;
		Actor e = Phone.enemy(70, 100);
		Actor reticle = Game.getActorById(950);
		Phone.frames(5);
		// the reticle sits on the enemy ahead
		assertTrue(hero.aimTarget == e);
		assertEquals(1, reticle.currentAction());
		// The reticle sits within 1 px (256 in fixed point) of the enemy's centre plus its step
		// this frame.
		assertTrue(Game.abs(reticle.x - e.getCenterX(0) - e.moveDx) < 256);

		Phone.press(Phone.FIRE);
		// One round from a full clip of 12 leaves 11.
		assertEquals(11, hero.getClipRounds());
		waitHit(e, 100);
		assertEquals(100 - 25, e.params[1]);

		// an empty clip is filled from the unlimited reserve
		hero.clips[0] = 0;
		Phone.press(Phone.FIRE);
		assertEquals(12, hero.getClipRounds());
		assertEquals(50000, hero.getTimer());

		// a picked-up weapon (row 4) goes to the second slot; 0 takes it, and its rounds do 35
		BattleActions.useItem(19);
		Phone.press(Game.KEY_NUM0);
		assertEquals(1, hero.activeSlot);
		Phone.press(Phone.FIRE);
		waitHit(e, 75);
		// The first shot left 75; 75 - 35 = 40.
		assertEquals(75 - 35, e.params[1]);

		// the last round of a limited weapon empties its slot and the first weapon is back
		hero.clips[1] = 1;
		hero.ammo[1] = 0;
		Phone.press(Phone.FIRE);
		assertEquals(-1, hero.weapons[1]);
		assertEquals(0, hero.activeSlot);

		// facing away, nothing is aimed at and the reticle hides
		Phone.press(Phone.LEFT);
		Phone.frames(2);
		assertTrue(hero.aimTarget == null);
		assertEquals(-1, reticle.currentAction());
	}
}

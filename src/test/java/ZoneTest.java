import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Stage 2: zone 30 (kind 104, sub-type 34) keeps the hero on foot, with no jump, until it walks
 * out; zone 32 (17) takes the hero back 300 px to zone 31 (16), only once the hero has been at 31.
 */
public class ZoneTest {

	@Test
	public void heldOnFootAndTakenBack() {
		Phone.toMenu();
		Phone.play(1);
		Hero hero = Game.player;
		Phone.hold(Phone.LEFT, 5);
		assertNull(Game.activeDoor);
		assertTrue(hero.x >> 8 < 200);

		Phone.warp(500, 220);
		Phone.hold(Phone.RIGHT, 10);
		assertEquals(83, hero.state);
		Phone.press(Phone.UP);
		assertEquals(220, hero.y >> 8);
		Phone.hold(Phone.RIGHT, 60);
		assertEquals(1, hero.state);
		assertNull(hero.attached);

		Phone.warp(310, 220);
		assertEquals(31, Game.activeDoor.id);
		Phone.hold(Phone.LEFT, 40);
		assertTrue(hero.x >> 8 > 400);
	}
}

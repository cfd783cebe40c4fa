import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Stage 8: the key trigger 40 (kind 32) takes the 5 key only with the hero in its box, then holds
 * the hero's keys for a second; the crumbling object 41 (kind 39) stops once the hero touches it
 * and goes 800 ms later.
 */
public class KeyTriggerTest {

	@Test
	public void keyTriggerAndCrumblingObject() {
		Phone.toMenu();
		Phone.play(7);
		// 53 is the key code of the 5 key; far from the trigger it does nothing.
		Phone.press(53);
		assertNotNull("the key far from the trigger", Game.getActorById(40));
		// Puts the hero inside the trigger's box.
		Phone.warp(160, 220);
		Phone.press(53);
		assertNull(Game.getActorById(40));
		assertTrue(Game.locked);
		// The keys are held: ten frames of RIGHT leave the hero at 160.
		Phone.hold(Phone.RIGHT, 10);
		assertTrue(Game.player.x >> 8 == 160);
		// 25 more frames end the second of held keys.
		Phone.frames(25);
		assertFalse(Game.locked);

		Actor crumbling = Game.getActorById(41);
		Phone.warp(crumbling.x >> 8, 220);
		assertTrue(Phone.waitState(crumbling, 2, 5));
		int x = crumbling.x;
		// Ten frames after the touch it has stopped but is still there.
		Phone.frames(10);
		assertTrue(crumbling.x == x && Game.getActorById(41) != null);
		// 30 more frames pass the 800 ms, so it is gone.
		Phone.frames(30);
		assertNull(Game.getActorById(41));
	}
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Stage 3: the rider (kind 30, mode 2) sits 60 px up on its mount (kind 1), which follows it; shot
 * down, it counts as a kill and lets the mount go. The off-screen arrow (kind 25) shows at the edge
 * of the view the way to the exit, and marks the exit once it is in view.
 */
public class RiderTest {

	@Test
	public void riderFallsFromItsMountAndTheArrowShowsTheExit() {
		Phone.toMenu();
		Phone.play(2);
		Hero hero = Game.player;
		Actor rider = Game.getActorById(13);
		Actor mount = Game.getActorById(14);
		Actor arrow = Game.getActorById(40);
		assertTrue(rider.attached == mount && mount.owner == rider);
		assertEquals(-60, rider.heightOffset);
		assertEquals(3, mount.state);
		assertEquals(210, arrow.anchorX);
		assertEquals(34, arrow.currentAction());

		synchronized (Game.class) {
			Game.getActorById(10).remove();
			Game.getActorById(11).remove();
			hero.params[1] = hero.params[2] = 5000;
		}
		Phone.warp(780, 220);
		assertEquals(2, arrow.state);
		assertEquals(850 - Game.cameraX, arrow.anchorX);
		assertEquals(rider.x, mount.x);
		int kills = Game.stats[0];
		for (int i = 0; i < 30 && rider.params[1] > 0; i++) {
			synchronized (Game.class) {
				hero.setFacing(rider.x < hero.x);
			}
			Phone.press(Phone.FIRE);
			Phone.frames(4);
		}
		assertTrue(Phone.waitState(rider, 20, 10));
		assertEquals(kills + 1, Game.stats[0]);
		Phone.frames(3);
		assertTrue(rider.attached == null);
		assertTrue(mount.state != 3);
	}
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CameraTest {

	/** Holds right and jumps until the hero is past x or the level is left. */
	static void walkTo(int x) {
		Game.instance.keyPressed(Phone.RIGHT);
		// x is 24.8 fixed point, so >> 8 gives pixels; the loop stops once the level is left (mode
		// 15 is play) or after 40 jumps.
		for (int i = 0; i < 40 && Game.mode == 15 && Game.player.x >> 8 < x; i++) {
			Phone.press(Phone.UP);
			Phone.frames(8);
		}
		Game.instance.keyReleased(Phone.RIGHT);
		Phone.frames(2);
	}

	@Test
	public void theViewFollowsTheHeroHoldsInItsZoneAndTheDoorEndsTheLevel() {
		Phone.toMenu();
		Phone.play(0);
		assertEquals(0, Game.cameraX);

		// the view follows the hero to the right and keeps it on screen
		walkTo(300);
		int onScreen = Game.toScreenX(Game.player.x);
		// The hero stays inside the screen, with a 20 px margin on each side.
		assertTrue(Game.cameraX > 0 && onScreen > 20 && onScreen < 220);

		// the camera zone between x 400 and 640 holds the view at 400
		walkTo(560);
		assertEquals(400, Game.cameraX);
		// The animation layer scrolls with the camera.
		assertEquals(400, Animation.getOffsetX(1));

		// past it the view goes on to the end of the map, where the door opens and ends the level
		walkTo(2000);
		assertTrue(Phone.waitFor(21));
		assertEquals(1, Game.levelNum);
	}
}

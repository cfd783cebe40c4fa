import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Stage 5: door 28 (kind 109) opens its door (13, then 8 open) as the hero comes, takes it to its
 * waypoint (56, by the start) where the other door plays 7 and the camera is on the hero, and
 * closes again (14, then 9); zone 25 (kind 104, type 26) sets event 7 with argument 3; the zip line
 * (kind 107) starts the ride along its curve (hero state 31); camera zone 26 (kind 103) holds the
 * view's left side while the hero is in it; kind 11 slides down at the middle of the view.
 */
public class DoorTest {

	@Test
	public void doorsZonesAndTheZipLine() {
		Phone.toMenu();
		Phone.play(4);
		Hero hero = Game.player;
		Actor door = Game.getActorById(31);
		synchronized (Game.class) {
			// Enough health to survive the stage's enemies.
			hero.params[1] = hero.params[2] = 5000;
		}
		Phone.warp(420, 140);
		// Coming near starts the opening action at once.
		assertEquals(13, door.currentAction());
		Phone.frames(12);
		assertEquals(8, door.currentAction());
		Phone.warp(446, 140);
		Phone.frames(2);
		assertEquals(60, hero.x >> 8);
		// The camera has moved with the hero back to the left edge.
		assertEquals(0, Game.camX);
		assertEquals(7, Game.getActorById(32).currentAction());
		Phone.warp(300, 220);
		Phone.frames(10);
		assertEquals(9, door.currentAction());

		Phone.warp(280, 200);
		assertEquals(7, Game.event);
		assertEquals(3, Game.eventArg);
		// The zone is used up once it has fired.
		assertTrue(Game.getActorById(25) == null);

		Phone.warp(170, 180);
		Phone.press(Phone.RIGHT);
		assertEquals(31, hero.state);

		Actor slide = Game.getActorById(27);
		Phone.warp(860, 220);
		// The zone holds the left camera limit while the hero is inside it.
		assertEquals(720, Game.cameraLimits[0]);
		Phone.frames(30);
		assertEquals(0, slide.heightOffset);
		// The slide has come to rest at x 120, the middle of the view.
		assertEquals(120, slide.anchorX);
		Phone.warp(600, 220);
		// Leaving the zone lets the limit go.
		assertEquals(0, Game.cameraLimits[0]);
	}
}

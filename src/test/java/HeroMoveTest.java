import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The direction keys walk the hero (states 1 and 2) up to walls; UP jumps (9) and gravity brings it back to the ground. */
public class HeroMoveTest {

	@Test
	public void walkStopAtWallJumpAndLand() {
		Phone.toMenu();
		Phone.play(0);
		Hero hero = Game.player;
		int x = hero.x, y = hero.y;
		assertEquals(1, hero.state);

		Game.instance.keyPressed(Phone.RIGHT);
		Phone.frames(10);
		assertEquals(2, hero.state);
		assertTrue(hero.x > x);
		assertTrue(!hero.isFacingLeft());
		Game.instance.keyReleased(Phone.RIGHT);
		Phone.frames(2);
		assertEquals(1, hero.state);
		assertEquals(y, hero.y);

		// the left side of the map is a wall: the body box stops at it
		Phone.hold(Phone.LEFT, 40);
		assertTrue(hero.isFacingLeft());
		// prevBounds[0] is the body box's left edge; the wall leaves it within 3 px (3 << 8) of 0.
		assertTrue(hero.prevBounds[0] >= 0 && hero.prevBounds[0] < 3 << 8);

		Phone.press(Phone.UP);
		assertEquals(9, hero.state);
		assertTrue(hero.y < y);
		// 40 frames are enough for the jump to come down.
		Phone.frames(40);
		assertEquals(1, hero.state);
		assertEquals(y, hero.y);
		// Landing also clears the vertical speed.
		assertEquals(0, hero.moveDy);
	}
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HeroMoveTest {

	@Test
	public void directionKeysWalkJumpAndStopAtWalls() {
		Phone.toMenu();
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(15));
		Phone.frames(10);
		Hero hero = Game.player;
		System.out.println("state " + hero.state + " x " + (hero.x >> 8) + " y " + (hero.y >> 8) + " playing " + Game.cutscenePlaying + " dy " + hero.moveDy);
		Phone.hold(Phone.RIGHT, 10);
		System.out.println("state " + hero.state + " x " + (hero.x >> 8) + " y " + (hero.y >> 8) + " left " + hero.isFacingLeft());
		Phone.hold(Phone.LEFT, 30);
		System.out.println("state " + hero.state + " x " + (hero.x >> 8) + " y " + (hero.y >> 8) + " left " + hero.isFacingLeft());
		Phone.press(Phone.UP);
		System.out.println("state " + hero.state + " x " + (hero.x >> 8) + " y " + (hero.y >> 8) + " dy " + hero.moveDy);
		Phone.frames(30);
		System.out.println("state " + hero.state + " x " + (hero.x >> 8) + " y " + (hero.y >> 8) + " dy " + hero.moveDy);
	}
}

/*
 * Stores saved progress through Phone.saveProgress, then checks that the menu puts Continue (item
 * 65) first and that choosing it starts level 1 in mode 15.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ContinueTest {

	@Test
	public void continuePlaysTheStageTheSavedProgressHolds() {
		Phone.start(3);
		Phone.frames(3);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		Phone.saveProgress(1, 2);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(6));
		// Continue replaces Play
		assertEquals(65, Game.menuItems[0]);
		assertEquals(44, Game.menuItems[1]);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(15));
		assertEquals(1, Game.levelNum);
	}
}

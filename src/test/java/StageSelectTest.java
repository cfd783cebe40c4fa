import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StageSelectTest {

	@Test
	public void onlyUnlockedStagesCanBeChosenAndTheChosenOneIsPlayed() {
		Phone.toMenu();
		Game.unlockedStages = 2;
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(7));
		// stages 3, 6 and 9 are never offered; from stage 2 on they are locked
		int[] items = { 25, 26, 27, 29, 30, 32, 33 };
		assertEquals(items.length, Game.itemCount);
		for (int i = 0; i < items.length; i++) {
			assertEquals(items[i], Game.menuItems[i] & 0xFFFFFFF);
			assertEquals(i >= 2, Game.menuItems[i] < 0);
		}
		// the cursor never lands on a locked stage
		Phone.press(Phone.DOWN);
		assertEquals(1, Game.selection);
		Phone.press(Phone.DOWN);
		assertEquals(0, Game.selection);
		Phone.press(Phone.UP);
		assertEquals(1, Game.selection);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(15));
		assertEquals(1, Game.levelNum);
	}
}

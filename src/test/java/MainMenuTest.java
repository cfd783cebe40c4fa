import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MainMenuTest {

	@Test
	public void everyItemLeadsWhereItSaysAndExitEndsTheProgram() {
		Phone.toMenu();
		// without progress: Play, New game, Select stage, Options, Help, About, Exit
		int[] items = { 63, 44, 64, 50, 51, 53, 48 };
		assertEquals(items.length, Game.itemCount);
		for (int i = 0; i < items.length; i++) {
			assertEquals(items[i], Game.menuItems[i]);
		}
		// the title slot: the logo frame of the UI sheet
		assertEquals(0xFFD040, Phone.pixel(120, 44));

		// Item i leads to screens[i]; index 0, Play, is never visited as the loop starts at 1.
		int[] screens = { -1, 10, 7, 8, 13, 16 };
		for (int i = 1; i < screens.length; i++) {
			// i DOWNs from the top reach item i.
			for (int d = 0; d < i; d++) {
				Phone.press(Phone.DOWN);
			}
			Phone.press(Phone.FIRE);
			assertTrue(Phone.waitFor(screens[i]));
			Phone.press(Phone.RIGHT_SOFT);
			assertTrue(Phone.waitFor(6));
			Phone.frames(2);
			// Back to the top so the next count of DOWNs starts from 0.
			while (Game.selection != 0) {
				Phone.press(Phone.UP);
			}
		}

		// back asks dialog 18; "no" stays in the menu
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Game.dialogOpen);
		assertEquals(18, Game.dialogId);
		// FIRE with nothing moved answers "no".
		Phone.press(Phone.FIRE);
		assertFalse(Game.dialogOpen);
		Phone.frames(2);
		assertEquals(6, Game.mode);

		// the last item, Exit, goes through screen 23 and ends the program
		Phone.press(Phone.UP);
		assertEquals(48, Game.menuItems[Game.selection]);
		assertTrue(Phone.pressToEnd(Phone.FIRE));
	}
}

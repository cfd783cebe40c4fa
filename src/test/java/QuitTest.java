/*
 * From the menu, the right soft key opens a dialog; left then fire ends the program.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuitTest {

	@Test
	public void backThenYesEndsTheProgram() {
		Phone.toMenu();
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Game.dialogOpen);
		Phone.press(Phone.LEFT);
		assertTrue(Phone.pressToEnd(Phone.FIRE));
	}
}

/*
 * Starts the program, checks that the sound dialog shows with yes highlighted, answers it, and
 * checks that the title screen follows with sound off.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

	@Test
	public void startAsksForSoundThenShowsTheTitle() {
		Phone.start(3);
		Phone.frames(3);
		assertTrue(Game.dialogActive);
		assertEquals(9, Game.dialogId);
		assertEquals("Enable sound?", Game.pendingText);
		// the dialog box is drawn, "yes" chosen
		assertEquals(0xC08020, Phone.pixel(50, 205));

		// Right moves the choice off yes, so fire answers no and sound ends up off.
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		assertTrue(Game.dialogAnswered || !Game.dialogActive);
		Phone.frames(3);
		assertEquals(3, Game.mode);
		assertTrue(!Game.dialogActive);
		assertTrue(!Game.soundOn);
		// the title, not the dialog any more
		assertTrue(Phone.pixel(50, 205) != 0xC08020);

		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(6));
	}
}

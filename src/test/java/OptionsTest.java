/*
 * Sets saved progress, opens Options, and checks that the sound and vibration toggles match bytes
 * 1 and 5 of record 1 in the Ghost5 store; resetting the progress through dialog 59 must clear
 * both the game's state and the stored record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class OptionsTest {

	/**
	 * Opens the existing store without creating it, so it throws if the store was never written,
	 * and returns one byte of record 1.
	 */
	static byte stored(int index) throws Exception {
		RecordStore rs = RecordStore.openRecordStore("Ghost5", false);
		byte[] record = rs.getRecord(1);
		rs.closeRecordStore();
		return record[index];
	}

	@Test
	public void togglesAreKeptAndResetClearsTheProgress() throws Exception {
		Phone.toMenu();
		Phone.saveProgress(4, 5);
		Game.bonusUnlocked = true;
		// The fourth item opens Options (screen 8).
		for (int i = 0; i < 3; i++) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(8));

		// sound was answered "no" at the start
		Phone.press(Phone.FIRE);
		assertTrue(Game.soundOn);
		assertEquals(1, stored(1));
		Phone.press(Phone.DOWN);
		Phone.press(Phone.RIGHT);
		assertTrue(!Game.vibrateOn);
		assertEquals(0, stored(5));
		Phone.press(Phone.LEFT);
		assertTrue(Game.vibrateOn);
		assertEquals(1, stored(5));

		// reset progress: dialog 59, yes
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(59, Game.dialogId);
		Phone.press(Phone.LEFT);
		Phone.press(Phone.FIRE);
		assertEquals(Game.getText(60), Game.notice);
		assertTrue(!Game.hasSave && !Game.bonusUnlocked);
		assertEquals(1, Game.unlockedStages);
		assertEquals(0, Game.levelNum);
		assertEquals(0, stored(0));
		assertEquals(1, stored(6));
		assertEquals(0, stored(8));

		// the main menu offers Play again, not Continue
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.waitFor(6));
		assertEquals(63, Game.menuItems[0]);
	}
}

/*
 * Sets settings and progress, saves them, reads record 1 of the Ghost5 store, then resets the
 * fields and reloads them to check that every value comes back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SettingsTest {

	@Test
	public void settingsAndProgressAreStoredInGhost5AndReadBack() throws Exception {
		Phone.toMenu();
		byte[] record;
		synchronized (Game.class) {
			Game.soundOn = false;
			Game.vibrateOn = false;
			Game.bonusUnlocked = true;
			Game.difficulty = 2;
			Game.unlockedStages = 5;
			Game.levelNum = 4;
			// Called with 0 and then 1 before the store is read; the test inspects only record 1.
			MenuUtil.saveSettings(0);
			MenuUtil.saveSettings(1);
			RecordStore rs = RecordStore.openRecordStore("Ghost5", false);
			record = rs.getRecord(1);
			rs.closeRecordStore();

			// what the next start finds
			Game.soundOn = Game.vibrateOn = true;
			Game.bonusUnlocked = Game.hasSave = false;
			Game.difficulty = Game.levelNum = 0;
			Game.unlockedStages = 1;
			// A fresh ten-byte buffer matches the record length asserted below; loadSettings must
			// restore every field from the store.
			Game.saveBuffer = new byte[10];
			Game.loadSettings();
		}
		// saved, sound off, language 0, hard unlocked, hard, no vibration, 5 stages, stage 4 reached
		assertArrayEquals(new byte[] { 1, 0, 0, 1, 2, 0, 5, 0, 4, 0 }, record);
		assertTrue(Game.hasSave);
		assertTrue(!Game.soundOn && !Game.vibrateOn && Game.bonusUnlocked);
		assertEquals(2, Game.difficulty);
		assertEquals(5, Game.unlockedStages);
		assertEquals(4, Game.levelNum);
	}
}

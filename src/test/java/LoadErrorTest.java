import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LoadErrorTest {

	/** Plays stage 0, checks that no level came up, and quits to the menu through the pause menu. */
	static void playsNothingAndQuits() {
		Phone.play(0);
		// The play screen (15) comes up, but loading stays at step 0 with nothing loaded.
		assertEquals(15, Game.mode);
		assertEquals(0, Game.step);
		assertNull(Game.pack);
		assertNull(Game.player);
		assertEquals(0, Game.actorCount);
		assertNull(Game.blockData);
		assertTrue(Phone.quitToMenu());
		assertNull(Game.sprites);
		assertNull(Game.mapData);
	}

	@Test
	public void loadingEndsWhenTheLevelCannotBeRead() {
		Phone.toMenu();

		// the level data is missing: every step that reads it fails, the load still ends
		Game.levelNames[1] = "/none";
		playsNothingAndQuits();
		// Puts the level name back before the next case.
		Game.levelNames[1] = "/6";

		// a stage without a layer mode builds no map and spawns no actors
		Game.layerModes[0] = 0;
		playsNothingAndQuits();
		// Puts the layer mode back, so the last play shows the stage whole again.
		Game.layerModes[0] = 256;

		// after both the stage loads as it should
		Phone.play(0);
		// A proper load puts the hero at its start, 40 px.
		assertEquals(40, Game.player.x >> 8);
		assertTrue(Game.blockData != null && Game.actorCount > 1);
	}
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelLoadTest {

	@Test
	public void everyOfferedStageLoadsShowsItsActorsAndUnloads() {
		Phone.toMenu();
		// Unlocks every stage so each one is offered in Select stage.
		Game.unlockedStages = 10;
		// 3 and 6 are left out, as the stages that clearing skips.
		int[] stages = { 0, 1, 2, 4, 5, 7, 8 };
		for (int i = 0; i < stages.length; i++) {
			// Item 64 is Select stage, screen 7.
			Phone.choose(64);
			assertTrue(Phone.waitFor(7));
			Phone.choose(Game.stageItems[stages[i]]);
			assertTrue(Phone.waitFor(15));
			Phone.frames(3);
			assertEquals(stages[i], Game.levelNum);
			// the prompt sprite of the quick-time events is there again
			assertNotNull(Game.loaders[3]);

			// a map two screens wide, the hero on its ground, drawn where it stands
			assertTrue(Game.mapData[0] >= 24 && Game.mapData[1] == 13);
			Hero hero = Game.player;
			assertEquals(220, hero.y >> 8);
			// 10 px above the hero's feet lies the hero's body colour.
			assertEquals(0x3080FF, Phone.pixel(Game.toScreenX(hero.x), Game.toScreenY(hero.y) - 10));

			// the exit door at the end: drawn closed once the view is there
			Actor exit = Game.getActorById(901);
			assertEquals(109, exit.kind);
			assertEquals(stages[i] + 1, exit.params[8]);
			assertNotNull(Actor.findCurveById(exit.params[7]));
			Actor door = Game.getActorById(exit.params[6]);
			assertEquals(9, door.currentAction());
			// Puts the hero 100 px before the door and the camera on it, so the door is in view.
			hero.x = door.x - (100 << 8);
			Game.setCameraTarget(0);
			Phone.frames(3);
			assertEquals(0x604020, Phone.pixel(Game.toScreenX(door.x), Game.toScreenY(door.y) - 20));

			// pause, main menu, yes: the level is unloaded
			assertTrue(Phone.quitToMenu());
			assertNull(Game.sprites);
			assertNull(Game.mapData);
			assertNull(Game.blockData);
			assertNull(Game.player);
			assertEquals(0, Game.actorCount);
			// Unloading also clears every actor and curve.
			assertEquals(0, Actor.curveCount);
		}
	}
}

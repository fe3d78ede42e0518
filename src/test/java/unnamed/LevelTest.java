package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The level-complete and game-over screens, and the gallery once a level is passed. */
public class LevelTest extends GameHarness
{
	/** Fills the board while paused, so that the piece after the next drop cannot enter. */
	static void topOut () throws Exception
	{
		engine.speed = 100000;
		press (RIGHT_SOFT);
		awaitPlace (4, 0, 1);
		// Rows 1 to 19 overlap the spawn position, so the drop locks the piece at once and the
		// next piece cannot enter.
		fill (engine, 1, 19, 0, 8);
		press (FIRE);
		await (GameCanvas.class, "screen", 0);
		press (UP);
	}

	@Test
	public void levelGoalThenGameOverThenGallery () throws Exception
	{
		openMenu (RIGHT_SOFT);
		newGame ();
		press (RIGHT_SOFT);
		awaitPlace (4, 0, 1);
		// With 9 lines, clearing one row with the bar reaches the 10-line goal.
		engine.lines = 9;
		engine.bonusBlocks = 2;
		engine.spawnBlock ();
		fill (engine, 19, 19, 0, 2);
		fill (engine, 19, 19, 7, 9);
		press (FIRE);
		await (GameCanvas.class, "screen", 0);
		press (UP);
		await (GameCanvas.class, "screen", 4);
		assertEquals (1, engine.levelCount);
		assertNotNull (engine.levelImages[0]);
		await (GameCanvas.class, "levelCompleteTimer", 20);
		press (LEFT_SOFT);
		awaitPlace (4, 0, 0);
		// The next level starts with no lines, its own colour, and speed 20 - 3 = 17.
		assertEquals (1, engine.level);
		assertEquals (0, engine.lines);
		assertEquals (engine.colorValues[1], engine.currentColor);
		assertTrue (engine.speed < 20);

		// A piece that cannot enter ends the game; retry starts a new one.
		topOut ();
		await (GameCanvas.class, "screen", 3);
		await (canvas, "optionTimer", 20);
		press (LEFT_SOFT);
		awaitPlace (4, 0, 0);
		// Retry starts from level 0 on an empty board.
		assertEquals (0, engine.level);
		assertEquals (0, board (engine)[19][0]);

		topOut ();
		await (canvas, "optionTimer", 20);
		// The second option goes back to the main menu.
		press (DOWN);
		press (LEFT_SOFT);
		awaitPlace (3, 0, 3);

		playItem (3);
		await (GameCanvas.class, "stage", 11);
		// The passed level's picture stays after the game ends.
		assertNotNull (engine.levelImages[0]);
	}
}

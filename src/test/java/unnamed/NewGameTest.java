/*
 * The first new game starts at once. Once a game is saved, new game asks first: the right soft key
 * keeps the saved score, and the left soft key starts over at score 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest extends GameHarness
{
	@Test
	public void startsAtOnceThenAsksOnceSaved () throws Exception
	{
		openMenu (RIGHT_SOFT);
		newGame ();
		assertEquals (0, engine.level);
		engine.score = 700;
		saveToMenu ();

		playItem (0);
		await (GameCanvas.class, "stage", 13);
		press (RIGHT_SOFT);
		await (GameCanvas.class, "stage", 7);
		assertEquals (700, engine.score);
		press (FIRE);
		await (GameCanvas.class, "stage", 13);
		press (LEFT_SOFT);
		awaitPlace (4, 0, 0);
		assertEquals (0, engine.score);
	}
}

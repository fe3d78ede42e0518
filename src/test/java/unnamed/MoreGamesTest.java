/*
 * Two presses up from item 0 wrap to item 4, which opens stage 12; confirming with the left soft
 * key ends the game loop.
 */
package unnamed;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class MoreGamesTest extends GameHarness
{
	@Test
	public void confirmOpensTheChannelAndQuits () throws Exception
	{
		openMenu (RIGHT_SOFT);
		press (UP);
		press (UP);
		press (FIRE);
		await (GameCanvas.class, "stage", 12);
		press (LEFT_SOFT);
		loop.join (TIMEOUT);
		assertFalse (loop.isAlive ());
	}
}

/*
 * Practice runs as stage 9 of state 3. The left key moves the piece, the right soft key returns to
 * the menu, and a board that blocks the next piece also ends practice and returns to the menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Practice plays inside the menu state and returns to the menu. */
public class PracticeTest extends GameHarness
{
	@Test
	public void playsInTheMenuAndReturns () throws Exception
	{
		openMenu (RIGHT_SOFT);
		playItem (2);
		awaitPlace (3, 9, 0);
		await (engine, "blockY", 1);
		int x = ((Integer) get (engine, "blockX")).intValue ();
		press (LEFT);
		assertEquals (x - 1, get (engine, "blockX"));
		press (RIGHT_SOFT);
		awaitPlace (3, 0, 0);

		playItem (2);
		awaitPlace (3, 9, 0);
		fill (engine, 1, 19, 0, 8);
		awaitPlace (3, 0, 0);
	}
}

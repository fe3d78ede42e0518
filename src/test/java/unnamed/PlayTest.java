/*
 * Plays a piece through the keys. A one-frame speed shows the automatic fall. A held left moves
 * the bar to the wall. Turning twice lays it flat on box row 2. One step down and then a drop
 * complete row 19.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest extends GameHarness
{
	@Test
	public void moveTurnFallDropAndClearARow () throws Exception
	{
		openMenu (RIGHT_SOFT);
		newGame ();
		pauseItem (0);
		await (GameCanvas.class, "screen", 0);
		// The piece falls by itself.
		engine.speed = 1;
		await (engine, "blockY", 2);
		engine.speed = 100000;

		press (RIGHT_SOFT);
		awaitPlace (4, 0, 1);
		engine.bonusBlocks = 2;
		engine.spawnBlock ();
		// Row 19 is filled in columns 4 to 9, so the bar must lie in columns 0 to 3 to clear it.
		fill (engine, 19, 19, 4, 9);
		press (FIRE);
		await (GameCanvas.class, "screen", 0);

		// A held key goes on moving the piece to the wall.
		canvas.keyPressed (LEFT);
		await (engine, "blockX", 0);
		canvas.keyReleased (LEFT);
		press (FIRE);
		int[] cells = (int[]) get (engine, "cells");
		for (int i = 0; i < 8; i += 2)
			assertEquals (2, cells[i]);
		// The second turn maps the vertical cells to box row 2, columns 0 to 3.
		press (FIRE);
		press (DOWN);
		assertEquals (1, get (engine, "blockY"));
		press (UP);
		assertEquals (100, engine.score);
		assertEquals (1, engine.lines);
		for (int col = 0; col < 10; col++)
			assertEquals (0, board (engine)[19][col]);
		assertTrue (engine.bestScore >= 100);
	}
}

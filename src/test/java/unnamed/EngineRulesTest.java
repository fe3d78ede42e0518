/*
 * Tests the engine's rules on new GameEngine instances, so the engine of the running game is left
 * alone. Each test starts from bar(), which queues piece type 2 through bonusBlocks so that the
 * falling piece is the flat bar over columns 3 to 6. Board contents are set directly with fill and
 * checked through board(e).
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/** The engine's rules, each on an engine of its own beside the running game. */
public class EngineRulesTest extends GameHarness
{
	/**
	 * Opens the main menu with sound off before any test runs; lockBlock plays its sound through
	 * GameCanvas.background.
	 */
	@BeforeClass
	public static void loadMusic () throws Exception
	{
		openMenu (RIGHT_SOFT);
	}

	/** A new game whose falling piece is the straight bar, flat at the top centre. */
	static GameEngine bar () throws Exception
	{
		GameEngine e = new GameEngine (canvas);
		e.reset ();
		e.bonusBlocks = 2;
		e.spawnBlock ();
		return e;
	}

	/**
	 * Ten steps reach the right wall from any start, because refused moves do nothing.
	 */
	static void moveRight (GameEngine e) throws Exception
	{
		for (int i = 0; i < 10; i++)
			e.moveRight ();
	}

	@Test
	public void wallsFloorAndStackStopThePiece () throws Exception
	{
		GameEngine e = bar ();
		for (int i = 0; i < 10; i++)
			e.moveLeft ();
		assertEquals (0, get (e, "blockX"));
		moveRight (e);
		// The flat bar is four cells wide, so its rightmost x is 10 − 4 = 6.
		assertEquals (6, get (e, "blockX"));
		e.drop ();
		e.bonusBlocks = 2;
		e.spawnBlock ();
		moveRight (e);
		e.moveDown ();
		assertEquals (1, get (e, "blockY"));
		e.drop ();
		for (int col = 6; col < 10; col++)
		{
			// The first bar lay on row 19 in columns 6 to 9, so the second one stops on row 18.
			assertNotEquals (0, board (e)[19][col]);
			assertNotEquals (0, board (e)[18][col]);
		}
		assertEquals (0, board (e)[17][9]);
	}

	@Test
	public void turnThatDoesNotFitIsRefused () throws Exception
	{
		GameEngine e = bar ();
		e.rotate ();
		for (int i = 0; i < 10; i++)
			e.moveLeft ();
		// The vertical bar's cells sit at box column 2, so blockX −2 puts them in board column 0.
		assertEquals (-2, get (e, "blockX"));
		Object cells = get (e, "cells");
		// Turning back would place cells in columns −2 to 1, which fits refuses, so the same cells
		// array is kept.
		e.rotate ();
		assertSame (cells, get (e, "cells"));
		assertEquals (-2, get (e, "blockX"));
	}

	@Test
	public void rowsClearTogetherRowsAboveFallAndCombosPayMore () throws Exception
	{
		GameEngine e = bar ();
		fill (e, 18, 19, 0, 8);
		board (e)[17][0] = 0x654321;
		// The vertical bar moved to the right wall lands in column 9, rows 16 to 19. That
		// completes rows 18 and 19 together for 300 points, then rows 16 and 17 fall to 18 and 19,
		// and the marker at row 17 falls to 19.
		e.rotate ();
		moveRight (e);
		e.drop ();
		assertEquals (300, e.score);
		assertEquals (2, e.lines);
		assertEquals (1, e.comboCount);
		assertEquals (0x654321, board (e)[19][0]);
		assertNotEquals (0, board (e)[19][9]);
		assertNotEquals (0, board (e)[18][9]);
		assertEquals (0, board (e)[17][9]);

		// The clear sound has ended and the emulator closed its player: the next clear still
		// counts.
		await (GameCanvas.background.players[1], "state", Player.CLOSED);
		// Row 19 is left open only in columns 3 to 6, so a flat bar spawned there fills it. The
		// second clear in a row pays 100 × 2, bringing the score to 500.
		fill (e, 19, 19, 1, 2);
		fill (e, 19, 19, 7, 8);
		e.bonusBlocks = 2;
		e.spawnBlock ();
		e.drop ();
		assertEquals (500, e.score);
		assertEquals (500, e.bestScore);
		assertEquals (2, e.comboCount);
		// A lock that clears nothing resets the combo count.
		e.drop ();
		assertEquals (0, e.comboCount);
	}

	@Test
	public void lastLevelGoalUnlocksItsPictureAndStaysLast () throws Exception
	{
		GameEngine e = bar ();
		e.level = 5;
		e.lines = 9;
		// One more line reaches the goal of 10; at level 5, levelCount becomes 6.
		fill (e, 19, 19, 0, 2);
		fill (e, 19, 19, 7, 9);
		e.drop ();
		assertTrue (e.isLevelComplete ());
		assertEquals (6, e.levelCount);
		assertNotNull (e.levelImages[5]);
		int[] before = (int[]) board (e)[19].clone ();
		// With the level complete, a drop is refused and the board stays as it was.
		e.drop ();
		assertEquals (before[0], board (e)[19][0]);
		e.advance ();
		assertEquals (5, e.level);
		assertEquals (e.colorValues[5], e.colorSlots[0]);
		assertEquals (0, e.lines);
		assertEquals (0, board (e)[19][0]);
	}

	@Test
	public void pieceThatCannotEnterEndsTheGame () throws Exception
	{
		GameEngine e = bar ();
		// Columns 0 to 8 are filled from row 1 down, so the new bar overlaps at spawn.
		fill (e, 1, 19, 0, 8);
		e.spawnBlock ();
		assertTrue (e.isGameOver ());
		Object x = get (e, "blockX");
		e.moveLeft ();
		assertEquals (x, get (e, "blockX"));
	}

	@Test
	public void explosionRemovesTheFourHighestLayers () throws Exception
	{
		GameEngine e = bar ();
		// Column 0 is filled from row 10 down, plus one cell at row 12. The four removals take
		// rows 10 to 13 in turn, and row 14 stays.
		fill (e, 10, 19, 0, 0);
		board (e)[12][5] = 1;
		e.explodeTopLayers ();
		assertEquals (0, board (e)[13][0]);
		assertEquals (0, board (e)[12][5]);
		assertNotEquals (0, board (e)[14][0]);
	}

	@Test
	public void boughtPieceEntersOnce () throws Exception
	{
		GameEngine e = bar ();
		// The queued piece is used once and the queue goes back to −1; the following spawn takes
		// nextBlock.
		e.bonusBlocks = 6;
		e.spawnBlock ();
		assertEquals (6, get (e, "blockType"));
		assertEquals (-1, e.bonusBlocks);
		int next = e.nextBlock;
		e.spawnBlock ();
		assertEquals (next, get (e, "blockType"));
	}
}

/*
 * Keeps the state of a falling-block game on a 20-row by 10-column grid, where 0 is an empty cell
 * and any other value is the colour of a locked cell. reset and advance both run initLevel and
 * then spawnBlock. update counts frames and steps the piece down. Every move goes through tryMove,
 * which commits a new position or shape only when fits accepts it. When a step down is refused,
 * lockBlock writes the piece into the board, removes full rows, scores them and spawns the next
 * piece, unless the level goal was reached. While gameOver or levelComplete is set, playing()
 * refuses all moves. The draw methods read the same fields and paint at fixed pixel positions.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The falling-block game: a board of 10 columns by 20 rows, the falling piece, the next piece,
 * score, levels and their pictures.
 */
public final class GameEngine
{

	private static final int COLS = 10;
	private static final int ROWS = 20;
	/**
	 * Pixels per cell, so the board covers 150 by 300 pixels starting at BOARD_X, BOARD_Y.
	 */
	private static final int CELL = 15;
	private static final int BOARD_X = 20;
	private static final int BOARD_Y = 10;
	private static final int LEVELS = 6;
	private static final int LEVEL_LINES = 10;
	/**
	 * Indexed by the number of rows cleared in one lock, from 0 to 4.
	 */
	private static final int[] ROW_SCORES = { 0, 100, 300, 600, 1000 };
	// The seven pieces as four x, y cells inside a square box of BOXES[type] cells; type 2 is the
	// straight bar.
	private static final int[][] SHAPES = { { 0, 1, 1, 1, 2, 1, 1, 0 },
	    { 0, 1, 1, 1, 2, 1, 2, 0 }, { 0, 1, 1, 1, 2, 1, 3, 1 },
	    { 0, 0, 0, 1, 1, 1, 2, 1 }, { 1, 0, 2, 0, 0, 1, 1, 1 },
	    { 0, 0, 1, 0, 1, 1, 2, 1 }, { 0, 0, 1, 0, 0, 1, 1, 1 } };
	/**
	 * Side of each piece's square box; spawnBlock uses it to centre the piece and rotate uses it
	 * as the turning frame.
	 */
	private static final int[] BOXES = { 3, 3, 4, 3, 3, 3, 2 };

	int score;
	int bestScore;
	int level;
	int lines;
	int speed;
	int levelCount;
	int nextBlock;
	/**
	 * -1 means nothing is queued; any other value is a piece type that spawnBlock uses once in
	 * place of nextBlock.
	 */
	int bonusBlocks = -1;
	/**
	 * Counts consecutive locks that cleared at least one row, and multiplies their score.
	 */
	int comboCount;
	int boostTimer = 500;
	int currentColor;
	/**
	 * Slot 0 follows currentColor and colours the next-piece preview.
	 */
	int[] colorSlots = new int[2];
	// One colour for each level, then the slow-fall boost colour.
	int[] colorValues = { 0xE04040, 0xF09030, 0xE0E040, 0x40C040, 0x4080F0,
	    0xB050E0, 0x00FFFF };
	Image[] levelImages = new Image[LEVELS];

	private int[][] board = new int[ROWS][COLS];
	private int blockType;
	private int blockX;
	private int blockY;
	/**
	 * Offsets of the falling piece from blockX, blockY; after a rotation this is the turned array
	 * rather than an entry of SHAPES.
	 */
	private int[] cells = SHAPES[0];
	/**
	 * Frames since the last automatic step down.
	 */
	private int tick;
	private boolean gameOver;
	private boolean levelComplete;

	public GameEngine (GameCanvas canvas)
	{
		// The first preview piece is drawn here; reset keeps it, so the first game starts with
		// this piece.
		nextBlock = GameUtil.nextRandom (SHAPES.length);
	}

	public final void reset ()
	{
		level = 0;
		score = 0;
		comboCount = 0;
		bonusBlocks = -1;
		currentColor = colorSlots[0] = colorValues[0];
		initLevel ();
		spawnBlock ();
	}

	public final void initLevel ()
	{
		board = new int[ROWS][COLS];
		lines = 0;
		// Frames per step: 20 at level 0, down to 5 at level 5.
		speed = 20 - 3 * level;
		tick = 0;
		gameOver = false;
		levelComplete = false;
	}

	public final void spawnBlock ()
	{
		blockType = nextBlock;
		if (bonusBlocks != -1)
		{
			blockType = bonusBlocks;
			bonusBlocks = -1;
		}
		cells = SHAPES[blockType];
		// For example, the bar's box of 4 gives x = 3, a box of 3 also gives 3 and the box of 2
		// gives 4.
		blockX = (COLS - BOXES[blockType]) / 2;
		blockY = 0;
		// With the luck boost the straight bar comes every other piece on average.
		if (GameCanvas.luckBoostActive && GameUtil.nextRandom (2) == 0)
			nextBlock = 2;
		else
			nextBlock = GameUtil.nextRandom (SHAPES.length);
		// A piece that overlaps at its spawn position ends the game; it is still set as the
		// current piece but can no longer move.
		if (!fits (blockX, blockY, cells))
			gameOver = true;
	}

	public final void update ()
	{
		// The slow-fall boost doubles the frames between two steps.
		if (playing ()
		    && ++tick >= (GameCanvas.speedBoostActive ? speed * 2 : speed))
		{
			tick = 0;
			moveDown ();
		}
	}

	public final void moveLeft ()
	{
		tryMove (-1, 0, cells);
	}

	public final void moveRight ()
	{
		tryMove (1, 0, cells);
	}

	public final void rotate ()
	{
		int box = BOXES[blockType];
		int[] turned = new int[8];
		for (int i = 0; i < 8; i += 2)
		{
			// Maps (x, y) to (box-1-y, x) inside the box. For example, the flat bar (0,1)…(3,1) in
			// a box of 4 becomes (2,0)…(2,3), a vertical bar in box column 2.
			turned[i] = box - 1 - cells[i + 1];
			turned[i + 1] = cells[i];
		}
		// A turn is checked in place with no sideways shift, so a turn that does not fit is simply
		// dropped.
		tryMove (0, 0, turned);
	}

	public final void moveDown ()
	{
		// Only a collision locks the piece, because the playing() test comes first; without it, a
		// refused move in a stopped game would lock again.
		if (playing () && !tryMove (0, 1, cells))
			lockBlock ();
	}

	public final void drop ()
	{
		if (!playing ())
			return;
		// The piece jumps straight to its landing row and locks there without any intermediate
		// steps.
		blockY = landingY ();
		lockBlock ();
	}

	public final void explodeTopLayers ()
	{
		// Four times over, the highest non-empty row is removed and the rows above it move down.
		// An empty board removes nothing. No score or line count changes.
		for (int i = 0; i < 4; i++)
		{
			int row = 0;
			while (row < ROWS && isEmptyRow (row))
				row++;
			if (row < ROWS)
				removeRow (row);
		}
	}

	public final void advance ()
	{
		// The level stops at 5, so advancing from the last level replays it on a fresh board.
		if (level < LEVELS - 1)
			level++;
		currentColor = colorSlots[0] = colorValues[level];
		initLevel ();
		spawnBlock ();
	}

	public final boolean isGameOver ()
	{
		return gameOver;
	}

	public final boolean isLevelComplete ()
	{
		return levelComplete;
	}

	public final void drawBoard (Graphics g)
	{
		g.setClip (0, 0, 240, 320);
		for (int row = 0; row < ROWS; row++)
			for (int col = 0; col < COLS; col++)
				if (board[row][col] != 0)
				{
					g.setColor (board[row][col]);
					g.fillRect (BOARD_X + col * CELL, BOARD_Y + row * CELL, CELL,
					    CELL);
				}
	}

	public final void drawGrid (Graphics g)
	{
		g.setClip (0, 0, 240, 320);
		g.setColor (0x808080);
		for (int col = 0; col <= COLS; col++)
			g.drawLine (BOARD_X + col * CELL, BOARD_Y, BOARD_X + col * CELL,
			    BOARD_Y + ROWS * CELL);
		for (int row = 0; row <= ROWS; row++)
			g.drawLine (BOARD_X, BOARD_Y + row * CELL, BOARD_X + COLS * CELL,
			    BOARD_Y + row * CELL);
	}

	public final void drawNext (Graphics g)
	{
		g.setClip (0, 0, 240, 320);
		g.setColor (0);
		g.fillRect (190, 95, 46, 46);
		// The queued bonus piece is shown when there is one, because spawnBlock will take it
		// before nextBlock.
		int type = bonusBlocks != -1 ? bonusBlocks : nextBlock;
		g.setColor (colorSlots[0]);
		for (int i = 0; i < 8; i += 2)
			g.fillRect (193 + SHAPES[type][i] * 10, 98 + SHAPES[type][i + 1] * 10,
			    9, 9);
	}

	public final void drawScore (Graphics g)
	{
		Image digits = GameCanvas.gameImages[5];
		// The digit image is read as ten glyphs of equal width.
		int w = digits.getWidth () / 10;
		GameUtil.drawDigits (g, String.valueOf (level + 1), w,
		    digits.getHeight (), 200, 20, digits, false);
		GameUtil.drawDigits (g, String.valueOf (lines), w, digits.getHeight (),
		    200, 40, digits, false);
		GameUtil.drawDigits (g, String.valueOf (bestScore), w,
		    digits.getHeight (), 190, 290, digits, false);
	}

	public final void drawExtra (Graphics g)
	{
		// Outlines the cells where the piece would land, in the piece's own colour.
		int y = landingY ();
		g.setClip (0, 0, 240, 320);
		g.setColor (currentColor);
		for (int i = 0; i < 8; i += 2)
			g.drawRect (BOARD_X + (blockX + cells[i]) * CELL, BOARD_Y
			    + (y + cells[i + 1]) * CELL, CELL - 1, CELL - 1);
	}

	public final void drawCurrent (Graphics g)
	{
		g.setClip (0, 0, 240, 320);
		g.setColor (currentColor);
		for (int i = 0; i < 8; i += 2)
			g.fillRect (BOARD_X + (blockX + cells[i]) * CELL, BOARD_Y
			    + (blockY + cells[i + 1]) * CELL, CELL, CELL);
	}

	private boolean playing ()
	{
		return !gameOver && !levelComplete;
	}

	private boolean fits (int x, int y, int[] shape)
	{
		for (int i = 0; i < 8; i += 2)
		{
			int col = x + shape[i];
			int row = y + shape[i + 1];
			// The bounds test comes before the board lookup so an out-of-range column is never
			// indexed. There is no row < 0 test: blockY starts at 0, only grows, and every shape
			// offset is 0 or more.
			if (col < 0 || col >= COLS || row >= ROWS || board[row][col] != 0)
				return false;
		}
		return true;
	}

	private boolean tryMove (int dx, int dy, int[] shape)
	{
		// Nothing changes unless the whole move fits, so a refused move leaves position and shape
		// untouched.
		if (!playing () || !fits (blockX + dx, blockY + dy, shape))
			return false;
		blockX += dx;
		blockY += dy;
		cells = shape;
		return true;
	}

	/** The row the falling piece would stop on if it went straight down. */
	private int landingY ()
	{
		int y = blockY;
		// Ends at the latest on the floor, where row >= ROWS makes fits false.
		while (fits (blockX, y + 1, cells))
			y++;
		return y;
	}

	private boolean isEmptyRow (int row)
	{
		for (int col = 0; col < COLS; col++)
			if (board[row][col] != 0)
				return false;
		return true;
	}

	private void removeRow (int row)
	{
		// Row arrays are moved rather than copied, so row 0 must get a new array; otherwise rows 0
		// and 1 would share one array.
		for (int i = row; i > 0; i--)
			board[i] = board[i - 1];
		board[0] = new int[COLS];
	}

	private void lockBlock ()
	{
		for (int i = 0; i < 8; i += 2)
			board[blockY + cells[i + 1]][blockX + cells[i]] = currentColor;
		int cleared = 0;
		// Top to bottom: a removed row takes the one above it, which was already checked.
		for (int row = 0; row < ROWS; row++)
		{
			boolean full = true;
			for (int col = 0; col < COLS; col++)
				full &= board[row][col] != 0;
			if (full)
			{
				removeRow (row);
				cleared++;
			}
		}
		if (cleared == 0)
			comboCount = 0;
		else
		{
			comboCount++;
			// For example, two rows on a first combo add 300 × 1. One row on the next clearing
			// lock adds 100 × 2 = 200.
			score += ROW_SCORES[cleared] * comboCount;
			if (score > bestScore)
				bestScore = score;
			lines += cleared;
			GameCanvas.background.play (1, 1);
			// Reaching 10 lines stops the level and returns without spawning, so no piece falls
			// until advance.
			if (lines >= LEVEL_LINES)
			{
				levelComplete = true;
				// Only raises the count of passed levels; replaying a lower level never lowers it.
				if (levelCount <= level)
					levelCount = level + 1;
				// Loads the picture for the level just passed, for example /levelImage/L0.png for
				// the first.
				levelImages[level] = GameUtil.loadImage ("/levelImage/L" + level
				    + ".png");
				return;
			}
		}
		spawnBlock ();
	}
}

/*
 * Each test starts and ends on the main menu, using the sound-off answer given once in soundOff.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/** The main menu's screens; each test starts and ends on the main menu. */
public class MenuTest extends GameHarness
{
	@BeforeClass
	public static void soundOff () throws Exception
	{
		openMenu (RIGHT_SOFT);
	}

	@Test
	public void menuWrapsAndMoreGamesGoesBack () throws Exception
	{
		press (UP);
		// Moving up from the first item wraps to index 5, the last of six.
		assertEquals (5, canvasInt ("selectedIndex"));
		press (DOWN);
		assertEquals (0, canvasInt ("selectedIndex"));
		press (UP);
		press (UP);
		press (LEFT_SOFT);
		await (GameCanvas.class, "stage", 12);
		press (RIGHT_SOFT);
		awaitPlace (3, 0, 0);
	}

	@Test
	public void volumeStepsByTwentyWithinBounds () throws Exception
	{
		// The sound-off answer leaves musicMode at 1 and the volume at 0.
		assertEquals (1, Settings.musicMode);
		assertEquals (0, GameCanvas.volume);
		press (DOWN);
		press (FIRE);
		await (GameCanvas.class, "stage", 2);
		press (LEFT);
		// Left at 0 keeps the volume at 0, and the music player is not prefetched.
		assertEquals (0, GameCanvas.volume);
		assertNotEquals (Player.PREFETCHED, GameCanvas.background.players[0].getState ());
		for (int i = 0; i < 6; i++)
			press (RIGHT);
		// Five steps of 20 reach 100; the sixth press is ignored at the top.
		assertEquals (100, GameCanvas.volume);
		press (LEFT);
		assertEquals (80, GameCanvas.volume);
		press (RIGHT_SOFT);
		awaitPlace (3, 0, 0);
	}

	@Test
	public void helpWrapsLongLinesIntoPages () throws Exception
	{
		// One line of 84 characters, which must wrap within 220 pixels, followed by 23 short
		// lines.
		StringBuffer text = new StringBuffer ();
		for (int i = 0; i < 12; i++)
			text.append ("很长的一行帮助");
		text.append ("\n");
		for (int i = 0; i < 23; i++)
			text.append ("第" + i + "行\n");
		GameUtil.helpText = text.toString ();
		press (DOWN);
		press (DOWN);
		press (FIRE);
		await (GameCanvas.class, "stage", 3);
		String[] lines = (String[]) get (GameCanvas.class, "helpLines");
		Font font = (Font) get (GameCanvas.class, "uiFont");
		StringBuffer joined = new StringBuffer ();
		for (int i = 0; i < lines.length; i++)
		{
			assertTrue (lines[i], font.stringWidth (lines[i]) <= 220);
			joined.append (lines[i]);
		}
		// The long line breaks into at least two, so there are more than 24 lines in total.
		assertTrue (lines.length > 24);
		assertEquals (text.toString ().replace ("\n", ""), joined.toString ());
		int pages = canvasInt ("helpPageCount");
		// Twelve lines per page, rounded up; for example, 25 lines give 3 pages.
		assertEquals ((lines.length + 11) / 12, pages);
		// More presses than there are pages stop on the last page.
		for (int i = 0; i < pages; i++)
			press (DOWN);
		assertEquals (pages - 1, canvasInt ("helpPage"));
		press (UP);
		assertEquals (pages - 2, canvasInt ("helpPage"));
		press (RIGHT_SOFT);
		awaitPlace (3, 0, 0);
	}

	@Test
	public void aboutShowsAndGoesBack () throws Exception
	{
		for (int i = 0; i < 3; i++)
			press (DOWN);
		press (FIRE);
		await (GameCanvas.class, "stage", 4);
		press (RIGHT_SOFT);
		awaitPlace (3, 0, 0);
	}

	@Test
	public void galleryWithNoLevelPassed () throws Exception
	{
		// Play menu item 3 opens the gallery, stage 11, while no level has been passed.
		playItem (3);
		await (GameCanvas.class, "stage", 11);
		assertEquals (0, engine.levelCount);
		press (RIGHT_SOFT);
		await (GameCanvas.class, "stage", 7);
		press (RIGHT_SOFT);
		awaitPlace (3, 0, 0);
	}
}

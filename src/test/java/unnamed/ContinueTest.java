package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** Continue reads the saved game; the gallery then shows the levels it had passed. */
public class ContinueTest extends GameHarness
{
	@Test
	public void continuesTheSavedGameAndItsGallery () throws Exception
	{
		openMenu (RIGHT_SOFT);
		newGame ();
		engine.score = 1234;
		engine.level = 2;
		engine.levelCount = 3;
		saveToMenu ();
		// What the engine holds now is not what was saved.
		engine.score = 0;
		engine.level = 0;
		engine.levelCount = 0;

		// Item 1 of the play menu is Continue, and the values can only come back from the save.
		playItem (1);
		awaitPlace (4, 7, 0);
		assertEquals (1234, engine.score);
		assertEquals (2, engine.level);
		assertEquals (3, engine.levelCount);

		saveToMenu ();
		// Item 3 is the gallery. With levelCount 3, the pictures of levels 0 to 2 must be loaded.
		playItem (3);
		await (GameCanvas.class, "stage", 11);
		for (int i = 0; i < 3; i++)
			assertNotNull (engine.levelImages[i]);
		// These asserts hold if up steps forward and down steps back, wrapping below 0 to
		// levelCount - 1.
		press (UP);
		assertEquals (1, canvasInt ("galleryIndex"));
		press (DOWN);
		press (DOWN);
		assertEquals (2, canvasInt ("galleryIndex"));
	}
}

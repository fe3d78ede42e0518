/*
 * Goes through each pause menu item and back to play. The record store "ZD" exists only after the
 * menu item is answered with yes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class PauseTest extends GameHarness
{
	@Test
	public void itemsOpenTheirScreensAndMenuSavesOnYes () throws Exception
	{
		openMenu (RIGHT_SOFT);
		newGame ();
		press (RIGHT_SOFT);
		awaitPlace (4, 0, 1);
		// Moving up from item 0 wraps to item 4.
		press (UP);
		assertEquals (4, canvasInt ("selectedButton"));
		press (DOWN);
		press (LEFT_SOFT);
		awaitPlace (4, 0, 0);

		pauseItem (1);
		await (GameCanvas.class, "screen", 6);
		press (RIGHT);
		assertEquals (20, GameCanvas.volume);
		press (RIGHT_SOFT);
		await (GameCanvas.class, "screen", 0);

		pauseItem (2);
		await (GameCanvas.class, "screen", 8);
		assertTrue (canvasInt ("helpPageCount") > 0);
		press (RIGHT_SOFT);
		await (GameCanvas.class, "screen", 0);

		pauseItem (3);
		await (GameCanvas.class, "screen", 2);
		press (RIGHT_SOFT);
		await (GameCanvas.class, "screen", 0);

		pauseItem (4);
		await (GameCanvas.class, "screen", 7);
		press (RIGHT_SOFT);
		await (GameCanvas.class, "screen", 0);
		assertEquals (4, get (canvas, "state"));
		// Answering no returns to play and writes no record store.
		assertNull (RecordStore.listRecordStores ());
		saveToMenu ();
		assertEquals ("ZD", RecordStore.listRecordStores ()[0]);
	}
}

/*
 * Exit from the main menu, answered twice. Answering no returns to the menu and leaves the record
 * store "ZD" in place. Answering yes sets exitConfirmed, and the next right soft key ends the game
 * loop thread.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ExitTest extends GameHarness
{
	@Test
	public void noSavesAndReturnsYesShowsChannelThenQuits () throws Exception
	{
		openMenu (RIGHT_SOFT);
		press (UP);
		press (FIRE);
		await (GameCanvas.class, "state", 8);
		press (RIGHT_SOFT);
		awaitPlace (3, 0, 0);
		assertEquals ("ZD", RecordStore.listRecordStores ()[0]);

		press (UP);
		press (FIRE);
		await (GameCanvas.class, "state", 8);
		press (LEFT_SOFT);
		assertEquals (Boolean.TRUE, get (GameCanvas.class, "exitConfirmed"));
		press (RIGHT_SOFT);
		loop.join (TIMEOUT);
		assertFalse (loop.isAlive ());
	}
}

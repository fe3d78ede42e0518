/*
 * Saves a game through the record store and reads it back, checking that eight engine fields and
 * the static extra-block flag survive, that two saves leave one record, and that a shortened
 * record makes reading fail.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StorageTest extends GameHarness
{
	@Test
	public void oneRecordKeepsEveryField () throws Exception
	{
		GameEngine saved = new GameEngine (canvas);
		saved.score = 1;
		saved.level = 2;
		saved.lines = 3;
		saved.speed = 4;
		saved.nextBlock = 5;
		saved.bestScore = 6;
		saved.levelCount = 7;
		saved.comboCount = 8;
		GameCanvas.extraBlockActive = true;
		assertTrue (new GameStorage (saved).saveGame ());
		// The second save must replace the first, as the record count below checks.
		assertTrue (new GameStorage (saved).saveGame ());
		// Cleared so the later assert shows the flag was restored by reading.
		GameCanvas.extraBlockActive = false;
		GameEngine read = new GameEngine (canvas);
		assertTrue (new GameStorage (read).readGame ());
		assertEquals ("1 2 3 4 5 6 7 8", read.score + " " + read.level + " "
		    + read.lines + " " + read.speed + " " + read.nextBlock + " "
		    + read.bestScore + " " + read.levelCount + " " + read.comboCount);
		assertTrue (GameCanvas.extraBlockActive);
		RecordStore store = RecordStore.openRecordStore ("ZD", false);
		assertEquals (1, store.getNumRecords ());

		// Overwrites the saved data with four bytes, which readGame must reject.
		store.setRecord (1, new byte[] { 0, 0, 0, 9 }, 0, 4);
		store.closeRecordStore ();
		assertFalse (new GameStorage (read).readGame ());
	}
}

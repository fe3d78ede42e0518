/*
 * Saves and restores one game snapshot as a single record in the record store named ZD. saveGame
 * turns the engine's score, level, lines, speed, next block, best score, level count and combo
 * count, plus the canvas's extra-block flag, into bytes. readGame reads them back in the same
 * order into the same engine. Both close the store and return false on any exception.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class GameStorage
{

	private GameEngine state;

	public GameStorage (GameEngine state)
	{
		this.state = state;
	}

	/**
	 * The record is eight 4-byte ints and then one boolean byte, 33 bytes in all. readGame must
	 * read the fields in exactly this order.
	 */
	public final boolean saveGame ()
	{
		System.out.println ("<saveGame>");

		RecordStore recordStore = null;
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream ();
			DataOutputStream output = new DataOutputStream (bos);

			output.writeInt (state.score);
			output.writeInt (state.level);
			output.writeInt (state.lines);
			output.writeInt (state.speed);
			output.writeInt (state.nextBlock);
			output.writeInt (state.bestScore);
			output.writeInt (state.levelCount);
			output.writeInt (state.comboCount);
			output.writeBoolean (GameCanvas.extraBlockActive);
			byte[] b = bos.toByteArray ();
			bos.close ();
			output.close ();

			recordStore = RecordStore.openRecordStore ("ZD", true);
			// A new store has no records, so the first save adds record 1, and later saves
			// overwrite record 1.
			if (recordStore.getNumRecords () == 0)
			{
				recordStore.addRecord (b, 0, b.length);
			}
			else
			{
				recordStore.setRecord (1, b, 0, b.length);
			}
			recordStore.closeRecordStore ();
		}
		catch (Exception e)
		{
			System.out.println ("save game err--------" + e);
			closeStore (recordStore);
			return false;
		}
		return true;

	}

	public final boolean readGame ()
	{
		System.out.println ("<readGame>");
		RecordStore mRs = null;
		try
		{
			// With create set to false, a missing store throws, so this returns false instead of
			// creating an empty store.
			mRs = RecordStore.openRecordStore ("ZD", false);
			if (mRs == null)
			{
				return false;
			}
			byte[] data = mRs.getRecord (1);
			ByteArrayInputStream input = new ByteArrayInputStream (data);
			DataInputStream bufDis = new DataInputStream (input);
			// If a read fails partway, the fields read before the failure keep their new values
			// and the rest keep the old ones.
			state.score = bufDis.readInt ();
			state.level = bufDis.readInt ();
			state.lines = bufDis.readInt ();
			state.speed = bufDis.readInt ();
			state.nextBlock = bufDis.readInt ();
			state.bestScore = bufDis.readInt ();
			state.levelCount = bufDis.readInt();
			state.comboCount = bufDis.readInt();
			GameCanvas.extraBlockActive = bufDis.readBoolean();
			input.close ();
			bufDis.close ();
			mRs.closeRecordStore ();
		}
		catch (Exception e)
		{
			System.err.println ("E: " + e);
			closeStore (mRs);
			return false;
		}
		return true;
	}

	// A store opened before a failing read or write is closed here, so that no open is left over.
	private static void closeStore (RecordStore recordStore)
	{
		try
		{
			if (recordStore != null)
				recordStore.closeRecordStore ();
		}
		catch (Exception e)
		{
		}
	}
}

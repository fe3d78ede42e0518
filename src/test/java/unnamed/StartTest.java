/*
 * Answering the sound question with the left soft key sets musicMode to 0 and the volume to 20,
 * and both music players are prefetched.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.media.Player;

import org.junit.Test;

public class StartTest extends GameHarness
{
	@Test
	public void soundOnLoadsPlayersAndIntroOpensMenu () throws Exception
	{
		openMenu (LEFT_SOFT);
		assertEquals (0, Settings.musicMode);
		assertEquals (20, GameCanvas.volume);
		for (int i = 0; i < 2; i++)
		{
			assertNotNull (GameCanvas.background.players[i]);
			assertEquals (Player.PREFETCHED, GameCanvas.background.players[i].getState ());
		}
	}
}

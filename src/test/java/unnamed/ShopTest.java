/*
 * With 600 points, the first purchase is refused: the error is shown and neither the boost nor the
 * score changes. Offer 3, one step down, is then bought for 500 points and turns on
 * extraBlockActive.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ShopTest extends GameHarness
{
	@Test
	public void refusesWithTooFewCoinsAndSellsTheHint () throws Exception
	{
		openMenu (RIGHT_SOFT);
		newGame ();
		engine.score = 600;
		pauseItem (3);
		await (GameCanvas.class, "screen", 2);
		press (LEFT_SOFT);
		assertTrue (((Boolean) get (canvas, "shopErrorShown")).booleanValue ());
		assertFalse (GameCanvas.speedBoostActive);
		assertEquals (600, engine.score);
		press (DOWN);
		assertEquals (3, canvasInt ("shopIndex"));
		press (LEFT_SOFT);
		await (GameCanvas.class, "screen", 0);
		assertTrue (GameCanvas.extraBlockActive);
		assertEquals (100, engine.score);
	}
}

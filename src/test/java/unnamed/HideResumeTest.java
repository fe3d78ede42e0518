/*
 * Showing another screen over the canvas in play moves the game to state 7. When the canvas is
 * shown again, one key returns to play, and menuImages[9] is loaded at that point.
 */
package unnamed;

import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import legend.TerrisMIDlet;

import org.junit.Test;

public class HideResumeTest extends GameHarness
{
	@Test
	public void anyKeyReturnsToTheHiddenGame () throws Exception
	{
		openMenu (RIGHT_SOFT);
		newGame ();
		Display display = Display.getDisplay (TerrisMIDlet.midlet);
		display.setCurrent (new Form ("来电"));
		await (GameCanvas.class, "state", 7);
		display.setCurrent (canvas);
		press (FIRE);
		awaitPlace (4, 0, 0);
		assertNotNull (((Image[]) get (GameCanvas.class, "menuImages"))[9]);
	}
}

/*
 * Boots the game: the constructor publishes the MIDlet in a static field, and each startApp makes
 * one shared GameCanvas current and prints the device's profile, configuration, locale, platform
 * and encoding properties to the console.
 */
package legend;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public class TerrisMIDlet extends MIDlet
{
	public static MIDlet midlet = null;
	private static GameCanvas canvas = null;

	public TerrisMIDlet()
	{
		midlet = this;
	}

	protected void destroyApp(boolean unconditional)
	{
	}

	protected void pauseApp()
	{
	}

	protected void startApp()
	{
		// startApp runs again after every resume, so the canvas is built once and kept, which
		// leaves the game state intact.
		if (canvas == null)
			canvas = new GameCanvas();

		Display.getDisplay(midlet).setCurrent(canvas);
		System.out.println ("===========================");
		System.out.println (System.getProperty("microedition.profiles"));
		System.out.println (System.getProperty("microedition.configuration"));
		System.out.println (System.getProperty("microedition.locale"));
		System.out.println (System.getProperty("microedition.platform"));
		System.out.println (System.getProperty("microedition.encoding"));
		System.out.println ("===========================");
	}

	public final void quit()
	{
		notifyDestroyed();
	}
}

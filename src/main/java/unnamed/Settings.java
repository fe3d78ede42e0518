package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The first screen, state 0: asks whether the game plays sound.
 */
public final class Settings
{

	// 0 = sound on, 1 = sound off; MusicPlayer.loadMusic turns it into the volume.
	static int musicMode;
	private static Image image;
	private static int frame;

	public Settings ()
	{
		image = GameUtil.loadImage ("/settings/S0.png");
	}

	public final void update (int keyState)
	{
		// Only these two key states answer the question; any other key leaves the screen waiting.
		if (keyState == 4096)
			musicMode = 0;
		else if (keyState == 8192)
			musicMode = 1;
		else
			return;
		// musicMode must be set first, because loadMusic reads it.
		GameCanvas.background.loadMusic ();
		GameCanvas.changeState (2);
	}

	static void update ()
	{
		// Counts frames for the blinking question.
		frame++;
	}

	static void draw (Graphics g)
	{
		Font font = Font.getFont (Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
		    Font.SIZE_SMALL);
		g.setClip (0, 0, 240, 320);
		g.setColor (0);
		g.fillRect (0, 0, 240, 320);
		g.drawImage (image, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
		g.setFont (font);
		g.setColor (0xFFFFFF);
		// The question blinks: shown for 10 frames, hidden for 5.
		if (frame % 15 < 10)
			g.drawString ("是否开启声音？", 120, 160, Graphics.HCENTER
			    | Graphics.TOP);
		// The answers sit in the bottom corners: yes at the left, no 3 px from the right edge.
		g.drawString ("是", 1, 320 - font.getHeight (), Graphics.TOP
		    | Graphics.LEFT);
		g.drawString ("否", 240 - font.stringWidth ("否") - 3,
		    320 - font.getHeight (), Graphics.TOP | Graphics.LEFT);
	}

	static void releaseImages ()
	{
		// Lets the picture go; only the constructor loads it again.
		image = null;
	}
}

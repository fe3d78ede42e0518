/*
 * Static helpers for loading images from /res, drawing a clipped region of an image, drawing a
 * number from a strip of digit images, and picking random numbers from one shared generator.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameUtil
{

	static String helpText = "左软键确定，\n右软键返回，\n4键向左移动方块，\n6键向右移动方块，\n5键方块变形，\n2键方块下落到底部，\n8键方块快速下落，\n游戏中右软键弹出菜单，\n练习模式中右软键返回。\n";
	private static Random random = new Random ();

	public static Image loadImage (String name)
	{
		Image pic = null;
		try
		{
			// The name is appended directly, so it must start with a slash. A failure yields null.
			pic = Image.createImage ("/res" + name);
		}
		catch (Exception e)
		{
			pic = null;
			System.out.println ("createImage error = " + e + name);
		}
		return pic;
	}

	static void drawClipped (Graphics g, int xsrc, int ysrc, int width,
	    int height, int x, int y, int transform, Image img)
	{
		// The clip stays set to this rectangle after the call. Transforms other than the three
		// cases below draw nothing.
		g.setClip (x, y, width, height);
		switch (transform)
		{
			case Sprite.TRANS_NONE:
				g.drawImage (img, x - xsrc, y - ysrc, Graphics.TOP
				    | Graphics.LEFT);
				break;
			case Sprite.TRANS_MIRROR_ROT180:
				g.clipRect (x, y, width, height);
				g.drawRegion (img, xsrc, ysrc, width, height,
				    Sprite.TRANS_MIRROR, x, y, Graphics.TOP | Graphics.LEFT);
				break;
			case Sprite.TRANS_MIRROR:
				g.clipRect (x, y, width, height);
				g.drawRegion (img, xsrc, ysrc, width, height,
				    Sprite.TRANS_MIRROR_ROT180, x, y, Graphics.TOP | Graphics.LEFT);
				break;
		}
	}

	static public int nextRandom (int val)
	{
		// Masking clears the sign bit, so the remainder lies in 0 to val-1. val must be positive,
		// and zero throws.
		return (random.nextInt () & 0x7fffffff) % val;
	}

	static final void drawDigits (Graphics g, String num, int w, int h, int x,
	    int y, Image img, boolean shaw)
	{
		int len = num.length ();
		byte[] digits = new byte[len];
		for (int i = 0; i < len; i++)// char转byte
			digits[i] = (byte) Integer.parseInt (num.substring (i, i + 1));
		for (int i = 0; i <= len - 1; i++)
		{
			drawClipped (g, digits[i] * w, 0, w, h, x + i * w, y,
			    Sprite.TRANS_NONE, img);
		}
	}

}

package unnamed;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Iterator;

import legend.TerrisMIDlet;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator headless, in this JVM, and plays it through the
 * canvas's own key handlers. Each test class runs in a fresh JVM, so each gets a fresh game.
 */
public abstract class GameHarness
{
	/**
	 * Soft keys, then keypad digit codes: 2 up, 8 down, 4 left, 6 right, 5 fire.
	 */
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
	static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53;
	static final long TIMEOUT = 10000;

	static GameCanvas canvas;
	static GameEngine engine;
	static Thread loop;

	@BeforeClass
	public static void startMidlet () throws Exception
	{
		new Thread (new Runnable ()
		{
			public void run ()
			{
				// The system class loader makes the MIDlet run on the same classes the test reads,
				// so its static fields are visible here.
				Headless.main (new String[] { "--usesystemclassloader",
				    "legend.TerrisMIDlet" });
			}
		}).start ();
		long end = System.currentTimeMillis () + TIMEOUT;
		// If the time-out passes first, canvas stays null.
		while (get (TerrisMIDlet.class, "canvas") == null
		    && System.currentTimeMillis () < end)
			Thread.sleep (10);
		canvas = (GameCanvas) get (TerrisMIDlet.class, "canvas");
		// The loop thread is the one with GameCanvas.run on its stack.
		for (Iterator it = Thread.getAllStackTraces ().keySet ().iterator (); it
		    .hasNext ();)
		{
			Thread t = (Thread) it.next ();
			if (Arrays.toString (t.getStackTrace ()).indexOf ("GameCanvas.run") >= 0)
				loop = t;
		}
		engine = (GameEngine) get (canvas, "engine");
	}

	/** Reads a field of the canvas (or of a class, for a static one) by name. */
	static Object get (Object owner, String name) throws Exception
	{
		Class type = owner instanceof Class ? (Class) owner : owner.getClass ();
		Field f = type.getDeclaredField (name);
		f.setAccessible (true);
		// A static field is read with a null receiver.
		return f.get (owner instanceof Class ? null : owner);
	}

	static void set (Object owner, String name, Object value) throws Exception
	{
		Field f = owner.getClass ().getDeclaredField (name);
		f.setAccessible (true);
		f.set (owner, value);
	}

	static int canvasInt (String name) throws Exception
	{
		return ((Integer) get (canvas, name)).intValue ();
	}

	/** Polls a field until it holds the value; fails after the time-out. */
	static void await (Object owner, String name, int value) throws Exception
	{
		long end = System.currentTimeMillis () + TIMEOUT;
		Object now = get (owner, name);
		// Only int fields can match, because the value is boxed as an Integer.
		while (!now.equals (Integer.valueOf (value)))
		{
			if (System.currentTimeMillis () > end)
				fail (name + " is " + now + ", expected " + value);
			Thread.sleep (10);
			now = get (owner, name);
		}
	}

	/** Waits for the canvas to be in this state, stage and screen. */
	static void awaitPlace (int state, int stage, int screen) throws Exception
	{
		await (GameCanvas.class, "state", state);
		await (GameCanvas.class, "stage", stage);
		await (GameCanvas.class, "screen", screen);
	}

	static String place () throws Exception
	{
		return get (canvas, "state") + "/" + get (canvas, "stage") + "/"
		    + get (canvas, "screen");
	}

	/**
	 * Presses a key as the phone does, and releases it once the game has taken it or has moved
	 * to another screen (some screens read the key without taking it).
	 */
	static void press (int keyCode) throws Exception
	{
		// The key arrives between two frames, never during an update.
		awaitFrameEnd ();
		String before = place ();
		canvas.keyPressed (keyCode);
		long end = System.currentTimeMillis () + 500;
		// keyState 0 means the game took the key. The 500 ms cap covers screens that read the key
		// without clearing it.
		while (canvasInt ("keyState") != 0 && before.equals (place ())
		    && System.currentTimeMillis () < end)
			Thread.sleep (2);
		awaitFrameEnd ();
		canvas.keyReleased (keyCode);
	}

	/** Waits until the game loop sleeps between two frames. */
	static void awaitFrameEnd () throws Exception
	{
		long end = System.currentTimeMillis () + TIMEOUT;
		while (loop.isAlive () && System.currentTimeMillis () < end)
		{
			StackTraceElement[] stack = loop.getStackTrace ();
			int i = 0;
			// Skips the frames of Thread itself. The loop is asleep between frames only when it
			// sleeps directly in run.
			while (i < stack.length && stack[i].getClassName ().equals ("java.lang.Thread"))
				i++;
			if (i > 0 && stack[0].getMethodName ().startsWith ("sleep")
			    && i < stack.length && stack[i].getMethodName ().equals ("run"))
				return;
			Thread.sleep (2);
		}
	}

	/** Opens the pause menu in play and confirms one of its items. */
	static void pauseItem (int item) throws Exception
	{
		press (RIGHT_SOFT);
		await (GameCanvas.class, "screen", 1);
		while (canvasInt ("selectedButton") != item)
			press (DOWN);
		press (FIRE);
	}

	/** Pause menu, back to the main menu, yes: the game is saved. */
	static void saveToMenu () throws Exception
	{
		pauseItem (4);
		// Screen 7 asks whether to leave; the left soft key is yes.
		await (GameCanvas.class, "screen", 7);
		press (LEFT_SOFT);
		awaitPlace (3, 0, 7);
	}

	/** The engine's board, rows of columns, 0 for an empty cell. */
	static int[][] board (GameEngine engine) throws Exception
	{
		return (int[][]) get (engine, "board");
	}

	/** Fills the rows from top to bottom in the columns from left to right. */
	static void fill (GameEngine engine, int top, int bottom, int left,
	    int right) throws Exception
	{
		for (int row = top; row <= bottom; row++)
			for (int col = left; col <= right; col++)
				board (engine)[row][col] = 0x123456;
	}

	/** Answers the sound question, waits out the intro and opens the main menu. */
	static void openMenu (int soundKey) throws Exception
	{
		await (GameCanvas.class, "state", 0);
		press (soundKey);
		await (GameCanvas.class, "state", 2);
		// The intro takes FIRE only once introState is 1.
		await (canvas, "introState", 1);
		press (FIRE);
		awaitPlace (3, 0, 0);
	}

	/** From the main menu: play, then the play menu's item. */
	static void playItem (int item) throws Exception
	{
		press (FIRE);
		await (GameCanvas.class, "stage", 7);
		for (int i = 0; i < item; i++)
			press (DOWN);
		press (FIRE);
	}

	/** Starts a new game from the main menu, with no save yet, and stops the fall. */
	static void newGame () throws Exception
	{
		playItem (0);
		awaitPlace (4, 0, 0);
		// With 100000 frames between steps, the piece does not fall during a test.
		engine.speed = 100000;
	}
}

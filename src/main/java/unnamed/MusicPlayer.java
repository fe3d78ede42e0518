package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer
{

	Player[] players = new Player[2];
	private VolumeControl[] volumeControls = new VolumeControl[10];

	/**
	 * Each player loads only while its slot is null, so repeat calls keep existing players.
	 */
	public final void loadMusic ()
	{
		try
		{
			if (players[0] == null)
			{
				players[0] = Manager.createPlayer (getClass ()
				    .getResourceAsStream ("/res/critical.mid"), "audio/midi");
				players[0].realize ();// 将player 配置到REALIZED状态
				// The volume control can be null, which setVolume checks for before use.
				volumeControls[0] = (VolumeControl) players[0]
				    .getControl ("VolumeControl");
				players[0].prefetch (); // 将player控制权移到PREFETCHED状态
				// Mode 0 sets level 20, mode 1 mutes; other modes leave the volume unchanged.
				if (Settings.musicMode == 0)
				{
					GameCanvas.volume = 20;
					setVolume (0, GameCanvas.volume);
				}
				else if (Settings.musicMode == 1)
				{
					GameCanvas.volume = 0;
					setVolume (0, GameCanvas.volume);
				}
			}
			if (players[1] == null)
			{
				players[1] = Manager.createPlayer (getClass ()
				    .getResourceAsStream ("/res/clear2.mid"), "audio/midi");
				players[1].realize ();
				volumeControls[1] = (VolumeControl) players[1]
				    .getControl ("VolumeControl");
				players[1].prefetch (); // 将player控制权移到PREFETCHED状态
				if (Settings.musicMode == 0)
				{
					GameCanvas.volume = 20;
					setVolume (1, GameCanvas.volume);
				}
				else if (Settings.musicMode == 1)
				{
					GameCanvas.volume = 0;
					setVolume (1, GameCanvas.volume);
				}
			}

		}
		catch (Exception e)
		{
			System.out.println ("load music = " + e);
		}

	}

	public final void play (int id, int loop)
	{
		// A player that failed to load is skipped, and one already running is not restarted. The
		// loop argument is ignored and each play runs once.
		if (players[id] == null || players[id].getState () == Player.STARTED)
			return;
		players[id].setLoopCount (1);
		try
		{
			players[id].prefetch ();
			players[id].start ();
		}
		// The emulator closes a player at the end of its media, so a later start throws
		// IllegalStateException: the sound is skipped and the game goes on.
		catch (Exception me)
		{
			System.err.println ("music err: " + me + " " + id);
		}

	}

	public final void stop (int id)
	{
		// Only player 0 is stopped, whatever id is passed.
		if (players[0] != null && players[0].getState () == Player.STARTED)
		{
			try
			{
				players[0].stop ();
			}
			catch (MediaException me)
			{
				return;
			}
		}
	}

	public final void setVolume (int id, int l)
	{
		try
		{
			// volumeControls has ten slots but only 0 and 1 are filled.
			if (volumeControls[id] != null)
				volumeControls[id].setLevel (l);
		}
		catch (Exception e)
		{
			System.out.println ("setVolume " + e);
		}
	}
}

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the music, res/music/<index>.mid, while GameUtil.musicOn; a loop count of -1 loops
 * without end.
 */
public final class SoundPlayer
{
	private Player player;

	void play( int index, int loopCount )
	{
		// Closing first keeps at most one player open, and it also silences the music when it is
		// turned off.
		stop();
		if( !GameUtil.musicOn )
			return;
		try
		{
			// play(3, -1) loops /res/music/3.mid without end.
			player = Manager.createPlayer( getClass().getResourceAsStream( "/res/music/" + index + ".mid" ), "audio/midi" );
			player.setLoopCount( loopCount );
			player.start();
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	void stop()
	{
		if( player != null )
		{
			player.close();
			player = null;
		}
	}
}

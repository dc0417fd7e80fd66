import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: puts up the one MidletHost canvas that runs the game. version carries the version
 * number at characters 4 to 8, which the about page shows.
 */
public class GameMIDlet extends MIDlet
{
	/**
	 * The about page reads characters 4 to 8, so the prefix must stay four characters: "MH_V1.0.0"
	 * gives "1.0.0".
	 */
	static String version = "MH_V1.0.0";
	
	Display display;

	protected void startApp()
	{
		// startApp runs again on resume; the canvas is made once.
		if( display == null )
		{
			// Set before the canvas is made, because its constructor already starts the frame
			// loop.
			MidletHost.midlet = this;
			display = Display.getDisplay( this );
			display.setCurrent( new MidletHost() );
		}
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp( boolean unconditional )
	{
	}
}

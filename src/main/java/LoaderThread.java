/**
 * Runs GameCanvas.loadGame off the frame loop, so the loading screen keeps painting.
 */
public final class LoaderThread extends Thread
{
	private GameCanvas canvas;
	private int nextState;

	LoaderThread( GameCanvas canvas, int nextState )
	{
		this.canvas = canvas;
		this.nextState = nextState;
	}

	public void run()
	{
		try
		{
			// An exception here is only printed, so the loading screen gets no word of the
			// failure.
			GameCanvas.loadGame( canvas, nextState );
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}
}

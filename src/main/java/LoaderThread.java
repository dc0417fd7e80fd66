/**
 * Runs GameCanvas.loadGame off the frame loop, so the loading screen keeps painting.
 */
public final class LoaderThread extends Thread
{
	private GameCanvas canvas;
	private int param;

	LoaderThread( GameCanvas canvas, int param )
	{
		this.canvas = canvas;
		this.param = param;
	}

	public void run()
	{
		try
		{
			GameCanvas.loadGame( canvas, param );
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}
}

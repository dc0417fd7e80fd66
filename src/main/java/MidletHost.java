import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas and frame loop: about every 80 ms the current screen, the GameCanvas
 * front end or the play screen, gets the raw key bits pressed since the last frame and the last
 * key code, then an update, then a repaint.
 */
public final class MidletHost extends Canvas implements Runnable
{
	static GameMIDlet midlet;
	static Font font = Font.getDefaultFont();
	
	/**
	 * Doubles as the frame loop's run flag: exit clears it, and run returns after the frame in
	 * progress.
	 */
	private static MidletHost host;
	
	private GameCanvas frontEnd = new GameCanvas();
	private PlayScreen playScreen;
	private int keyBits, lastKey;

	MidletHost()
	{
		setFullScreenMode( true );
		host = this;
		frontEnd.startLogo();
		new Thread( this ).start();
	}

	/**
	 * 2 leaves the front end for the play screen; 1 comes back through loading to the main menu.
	 */
	static void switchScreen( int screen )
	{
		if( screen == 2 )
		{
			host.playScreen = new PlayScreen();
			host.frontEnd.release();
		}
		else
		{
			host.frontEnd.startLoading( 4 );
			host.playScreen = null;
		}
	}

	static void exit()
	{
		host = null;
		midlet.destroyApp( true );
		midlet.notifyDestroyed();
	}

	public void run()
	{
		while( host == this )
		{
			int keyState;
			// keyPressed runs on the event thread. Taking and clearing the bits under one lock
			// loses no press that lands between the two steps.
			synchronized( this )
			{
				keyState = keyBits;
				keyBits = 0;
			}
			// A key handler's exception is printed and the frame goes on, so one bad key leaves
			// the loop running.
			try
			{
				if( playScreen != null )
					playScreen.handleKey( keyState, lastKey );
				else
					frontEnd.handleKey( keyState, lastKey );
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}
			// The play screen only gets keys here; only the front end is updated from this loop.
			if( playScreen == null )
				frontEnd.update();
			repaint();
			try
			{
				// That is about 12 frames a second, and the frame's own work time adds to each
				// wait.
				Thread.sleep( 80 );
			}
			catch( InterruptedException e )
			{
			}
		}
	}

	protected void paint( Graphics g )
	{
		if( playScreen != null )
			playScreen.render( g );
		else
			frontEnd.render( g );
	}

	/**
	 * Number key n gives 1 << n, * 0x400, # 0x800; then left 0x1000, right 0x2000, up 0x4000,
	 * down 0x8000, fire 0x10000, left soft 0x20000, right soft 0x40000, any other key 0x80000.
	 */
	protected synchronized void keyPressed( int keyCode )
	{
		lastKey = keyCode;
		// MIDP numbers KEY_NUM0 to KEY_NUM9 consecutively, so key 5 gives 1 << 5, 0x20.
		if( keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 )
			keyBits |= 1 << ( keyCode - KEY_NUM0 );
		else if( keyCode == KEY_STAR )
			keyBits |= 0x400;
		else if( keyCode == KEY_POUND )
			keyBits |= 0x800;
		else if( keyCode == -6 )
			keyBits |= 0x20000;
		else if( keyCode == -7 )
			keyBits |= 0x40000;
		else
		{
			switch( getGameAction( keyCode ) )
			{
			case LEFT:
				keyBits |= 0x1000;
				break;
			case RIGHT:
				keyBits |= 0x2000;
				break;
			case UP:
				keyBits |= 0x4000;
				break;
			case DOWN:
				keyBits |= 0x8000;
				break;
			case FIRE:
				keyBits |= 0x10000;
				break;
			default:
				keyBits |= 0x80000;
			}
		}
	}
}

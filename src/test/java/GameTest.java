import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * Starts the real GameMIDlet in MicroEmulator's headless mode, presses keys through its display
 * and waits for the frames. Key codes: -1 up, -2 down, -3 left, -4 right, -5 select, -6 and -7 the
 * left and right soft keys.
 */
public abstract class GameTest
{
	MidletHost host;
	GameCanvas canvas;

	void start() throws Exception
	{
		// The 240 by 320 size matches the pixel positions the tests check. The system class loader
		// lets the tests read the game's own statics.
		Headless.main( new String[]{ "--usesystemclassloader", "--resizableDevice", "240", "320", "GameMIDlet" } );
		waitForHost( null );
	}

	/** Starts the game again in the same emulator, with the same record store, as its launcher does. */
	void restart() throws Exception
	{
		MIDlet old = MidletHost.midlet;
		( (Common)MIDletBridge.getMicroEmulator() ).initMIDlet( true );
		waitForHost( old );
	}

	private void waitForHost( MIDlet old ) throws Exception
	{
		// After a restart the old MIDlet and its display stay set until the new one takes over, so
		// old is excluded.
		waitUntil( "the game canvas", () -> MidletHost.midlet != old && MidletHost.midlet != null && MidletHost.midlet.display != null && MidletHost.midlet.display.getCurrent() instanceof MidletHost );
		host = (MidletHost)MidletHost.midlet.display.getCurrent();
		canvas = (GameCanvas)field( host, "frontEnd" );
	}

	void startToMenu() throws Exception
	{
		start();
		waitState( 2 );
		press( -5 );
		waitState( 3 );
		press( -5 );
		waitState( 4 );
	}

	/** Moves the mark down from the first main-menu item to item index and confirms it. */
	static void choose( int index ) throws Exception
	{
		// Assumes the mark starts on the first item.
		for( int i = 0; i < index; i++ )
			press( -2 );
		press( -5 );
	}

	@After
	public void stop()
	{
		// Tests that exit the game themselves leave host null and are not exited a second time.
		if( field( MidletHost.class, "host" ) != null )
			MidletHost.exit();
	}

	/** A field of o, or a static one where o is a class. */
	static Object field( Object o, String name )
	{
		try
		{
			// getDeclaredField sees only fields declared by that class itself, not inherited ones.
			// For a static field, get ignores o.
			Field f = ( o instanceof Class ? (Class)o : o.getClass() ).getDeclaredField( name );
			f.setAccessible( true );
			return f.get( o );
		}
		catch( ReflectiveOperationException e )
		{
			throw new RuntimeException( e );
		}
	}

	int state()
	{
		return ( (Integer)field( canvas, "state" ) ).intValue();
	}

	static void send( int keyCode )
	{
		// The key goes through the emulator's display, so keyPressed runs as it would for a real
		// key.
		MIDletBridge.getMIDletAccess( MidletHost.midlet ).getDisplayAccess().keyPressed( keyCode );
	}

	/** Presses a key on the current screen, then lets three frames pass. */
	static void press( int keyCode ) throws Exception
	{
		send( keyCode );
		// 250 ms covers three frames of 80 ms.
		Thread.sleep( 250 );
	}

	static void waitUntil( String what, BooleanSupplier condition ) throws Exception
	{
		// The wait gives up after 20 seconds and polls every 2 ms.
		long end = System.currentTimeMillis() + 20000;
		while( !condition.getAsBoolean() )
		{
			assertTrue( "timed out waiting for " + what, System.currentTimeMillis() < end );
			Thread.sleep( 2 );
		}
	}

	void waitState( int state ) throws Exception
	{
		waitUntil( "state " + state, () -> state() == state );
	}

	/** A pixel of the emulator's screen as last painted, or -1 before the first paint. */
	static int pixel( int x, int y )
	{
		Image screen = ( (J2SEDeviceDisplay)DeviceFactory.getDevice().getDeviceDisplay() ).getDisplayImage();
		if( screen == null )
			return -1;
		int[] rgb = new int[1];
		screen.getRGB( rgb, 0, 1, x, y, 1, 1 );
		// The alpha byte is dropped, so pixels compare as 0xRRGGBB.
		return rgb[0] & 0xffffff;
	}
}

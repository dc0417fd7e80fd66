/*
 * Drives the front end through the emulator and checks each stage by screen pixels and by
 * GameCanvas's private fields, read by reflection. The canvas passes through state 2 for the
 * intro, 3 for the prompt over the title picture and 4 for the main menu. Each test starts the
 * game, and GameTest's stop ends it afterwards.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Jobs 1-5: logos, loading, intro, press-any-key and the main menu. The placeholder art is plain
 * colour: logos 0x3060c0 and 0xe08020, title picture 0x507840, title 0xc04030, menu marks 0xb08050
 * on the menu background 0x645045; the intro's sky is 0x003060.
 */
public class FrontEndTest extends GameTest
{
	@Test
	public void startShowsLogosThenLoadsToFullBar() throws Exception
	{
		start();
		// The corner pixel shows the background and the centre pixel shows the logo.
		waitUntil( "the first logo on white", () -> pixel( 2, 2 ) == 0xffffff && pixel( 120, 160 ) == 0x3060c0 );
		waitUntil( "the second logo on black", () -> pixel( 2, 2 ) == 0 && pixel( 120, 160 ) == 0xe08020 );
		// A yellow pixel at the right edge near the bottom means the loading bar has filled the
		// whole width.
		waitUntil( "the loading bar at full width", () -> pixel( 239, 316 ) == 0xf5be00 );
		assertEquals( 100, field( canvas, "loadProgress" ) );
		waitState( 2 );
	}

	@Test
	public void introPlaysItsScriptThenFadesToThePrompt() throws Exception
	{
		start();
		waitState( 2 );
		// The sky pixel lies strictly between black and the full sky colour while the fade is
		// under way.
		waitUntil( "the sky fading in from black", () -> pixel( 5, 100 ) > 0 && pixel( 5, 100 ) < 0x003060 );
		waitUntil( "the hunter walking under the sky, with a caption", () -> pixel( 5, 100 ) == 0x003060 && field( canvas, "textLines" ) != null && ( (short[][])field( canvas, "spriteStates" ) )[0][1] > 0 );
		waitUntil( "the darkening fade", () -> field( canvas, "fadingIn" ).equals( Boolean.TRUE ) );
		waitUntil( "the flash", () -> pixel( 5, 100 ) == 0xffffff );
		waitUntil( "the white fade-out over the title picture", () -> field( canvas, "fadingOut" ).equals( Boolean.TRUE ) && field( canvas, "fadeColor" ).equals( 0xffffff ) );
		waitState( 3 );
		assertNull( field( canvas, "scriptData" ) );
	}

	@Test
	public void fireOrLeftSoftKeySkipsTheIntro() throws Exception
	{
		// These are select (-5) and the left soft key (-6); each one gets a fresh game run.
		int[] keys = { -5, -6 };
		for( int i = 0; i < keys.length; i++ )
		{
			start();
			waitState( 2 );
			press( keys[i] );
			// The state is read right after the key's 250 ms wait, so the skip takes effect within
			// those frames.
			assertEquals( 3, state() );
			assertNull( field( canvas, "scriptData" ) );
			// This ends the run so the next loop pass can start the game again.
			stop();
		}
	}

	@Test
	public void anyKeyOnThePromptOpensTheMenuWithMusic() throws Exception
	{
		start();
		waitState( 2 );
		press( -5 );
		waitUntil( "the title picture", () -> pixel( 5, 100 ) == 0x507840 && pixel( 120, 20 ) == 0xc04030 );
		// The music is stopped first, so a player found after the star key must have been started
		// when the menu opened.
		GameUtil.soundPlayer.stop();
		press( Canvas.KEY_STAR );
		assertEquals( 4, state() );
		assertNotNull( field( GameUtil.soundPlayer, "player" ) );
	}

	@Test
	public void upAndDownMoveTheMarkRoundTheMenu() throws Exception
	{
		startToMenu();
		waitUntil( "the mark on the first item", () -> pixel( 45, 104 ) == 0xb08050 );
		press( -1 );
		// Menu items are 28 pixels apart, so up from the first item wraps round to the seventh, at
		// 104 + 6 * 28 = 272.
		waitUntil( "the mark on the last item", () -> pixel( 45, 104 + 6 * 28 ) == 0xb08050 && pixel( 45, 104 ) == 0x645045 );
		press( -2 );
		// Down from the last item wraps to 0, then moves to 1; menuIndex is a byte, so it is
		// compared with (byte)1.
		press( -2 );
		assertEquals( (byte)1, field( canvas, "menuIndex" ) );
		waitUntil( "the mark on the second item", () -> pixel( 45, 104 + 28 ) == 0xb08050 );
		press( -7 );
		assertEquals( 3, state() );
	}
}

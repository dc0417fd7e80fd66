/*
 * Opens the main menu and selects each item with choose: 0 new game, 1 continue, 2 settings, 3
 * help, 4 score query, 5 game centre, 6 exit. It then tests wrapText, the help page count and
 * RecordStorage on their own. Results are read from private fields by reflection, from screen
 * pixels and from the record store.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.device.ui.CommandUI;
import org.microemu.device.ui.DisplayableUI;

/**
 * Jobs 6-14, from the main menu, then the rules they rest on.
 */
public class MenuTest extends GameTest
{
	/**
	 * This is MidletHost's playScreen, which is non-null only while the play screen runs.
	 */
	Object playScreen()
	{
		return field( host, "playScreen" );
	}

	@Test
	public void newGameLeavesForThePlayScreenAndComesBackThroughLoading() throws Exception
	{
		startToMenu();
		choose( 0 );
		assertNotNull( playScreen() );
		assertFalse( GameUtil.continueGame );
		// The front end frees its static menu sprite while the play screen runs.
		assertNull( field( GameCanvas.class, "menuSprite" ) );
		waitUntil( "the play screen", () -> pixel( 5, 5 ) == 0 );
		// send is used without press's 250 ms wait, so the short loading state 1 can still be
		// caught before the menu (4) returns.
		send( -5 );
		waitState( 1 );
		waitState( 4 );
		assertNull( playScreen() );
		assertNotNull( field( GameUtil.soundPlayer, "player" ) );
	}

	@Test
	public void continueStartsThePlayScreenOnlyOnceThereIsASave() throws Exception
	{
		startToMenu();
		choose( 1 );
		// Without a save, continue stays disabled: selecting it opens nothing and leaves the menu
		// in state 4.
		assertEquals( Boolean.FALSE, field( canvas, "continueEnabled" ) );
		assertNull( playScreen() );
		assertEquals( 4, state() );
		press( -1 );
		press( -5 );
		// Up to new game, select to play, then any key on the play screen writes record 2 and
		// comes back through loading.
		press( -5 );
		waitState( 4 );
		assertEquals( Boolean.TRUE, field( canvas, "continueEnabled" ) );
		choose( 1 );
		assertNotNull( playScreen() );
		assertTrue( GameUtil.continueGame );
	}

	@Test
	public void settingsTurnTheMusicOffAndTheNextStartReadsIt() throws Exception
	{
		// Setting the flag false first shows that startup itself turns the music on when nothing
		// is saved.
		GameUtil.musicOn = false;
		startToMenu();
		assertTrue( "music is on where nothing is saved", GameUtil.musicOn );
		choose( 2 );
		assertEquals( 5, state() );
		// Right turns the music off and closes the player; left turns it on and starts a new one.
		press( -4 );
		assertFalse( GameUtil.musicOn );
		assertNull( field( GameUtil.soundPlayer, "player" ) );
		press( -3 );
		assertTrue( GameUtil.musicOn );
		assertNotNull( field( GameUtil.soundPlayer, "player" ) );
		press( -4 );
		press( -5 );
		assertEquals( 4, state() );
		assertNull( "no music on the menu while it is off", field( GameUtil.soundPlayer, "player" ) );
		RecordStore store = RecordStore.openRecordStore( "MH_D_1_0_0", false );
		// Record 1 of the store holds a single 0 byte once the music is off.
		assertArrayEquals( new byte[]{ 0 }, store.getRecord( 1 ) );
		store.closeRecordStore();
		choose( 6 );
		// restart runs the game again in the same emulator, with the store kept, so musicOn must
		// come back false.
		restart();
		waitState( 2 );
		assertFalse( GameUtil.musicOn );
	}

	@Test
	public void helpMenuSwitchesItsItemsAndGoesBack() throws Exception
	{
		startToMenu();
		choose( 3 );
		assertEquals( 6, state() );
		// The help items are also 28 pixels apart, at 160 and 188.
		waitUntil( "the mark on 帮助", () -> pixel( 45, 160 ) == 0xb08050 );
		press( -2 );
		waitUntil( "the mark on 关于", () -> pixel( 45, 188 ) == 0xb08050 && pixel( 45, 160 ) == 0x645045 );
		press( -1 );
		assertEquals( (byte)0, field( canvas, "helpIndex" ) );
		press( -7 );
		assertEquals( 4, state() );
	}

	@Test
	public void helpPagePagesRoundItsWrappedText() throws Exception
	{
		startToMenu();
		choose( 3 );
		press( -5 );
		assertEquals( 7, state() );
		Vector lines = (Vector)field( canvas, "textLines" );
		// The help text is the intro text followed by the controls text, wrapped to 230 pixels in
		// the host font.
		assertEquals( GameUtil.wrapText( field( canvas, "introText" ) + GameUtil.controlsText, 230, MidletHost.font ), lines );
		int pages = ( (Integer)field( canvas, "pageCount" ) ).intValue();
		assertTrue( pages > 1 );
		// Up from page 0 wraps to the last page, and down from there wraps back to 0.
		press( -1 );
		assertEquals( pages - 1, field( canvas, "pageIndex" ) );
		press( -2 );
		assertEquals( 0, field( canvas, "pageIndex" ) );
		press( -7 );
		assertEquals( 6, state() );
	}

	@Test
	public void aboutPageShowsTheVersionAndContacts() throws Exception
	{
		startToMenu();
		choose( 3 );
		press( -2 );
		press( -5 );
		assertEquals( 8, state() );
		Vector lines = (Vector)field( canvas, "textLines" );
		// The version line shows version from its fifth character on, which gives "1.0.0".
		assertTrue( lines.contains( "版本号：1.0.0" ) );
		assertTrue( lines.contains( "support@studio.example" ) );
		press( -7 );
		assertEquals( 6, state() );
	}

	@Test
	public void scoreQueryOpensOverTheGameAndItsBackCommandReturns() throws Exception
	{
		startToMenu();
		choose( 4 );
		Form form = (Form)MidletHost.midlet.display.getCurrent();
		assertEquals( "游戏积分查询", form.getTitle() );
		// The back command, fired as MicroEmulator's window fires a soft key's command.
		Field ui = Displayable.class.getDeclaredField( "ui" );
		ui.setAccessible( true );
		Command back = ( (CommandUI)( (DisplayableUI)ui.get( form ) ).getCommandsUI().elementAt( 0 ) ).getCommand();
		MIDletBridge.getMIDletAccess( MidletHost.midlet ).getDisplayAccess().commandAction( back, form );
		Thread.sleep( 250 );
		assertSame( host, MidletHost.midlet.display.getCurrent() );
		press( -2 );
		// One step down from item 4 gives 5, so the menu kept its mark while the form was shown.
		assertEquals( (byte)5, field( canvas, "menuIndex" ) );
	}

	@Test
	public void gameCentreRequestsItsLinkStopsTheMusicAndExits() throws Exception
	{
		final Vector messages = new Vector();
		// The emulator reports the platform request as a message, and this listener collects the
		// message texts.
		Message.addListener( ( level, title, text, e ) -> messages.addElement( text ) );
		startToMenu();
		choose( 5 );
		waitUntil( "the platform request", () -> messages.toString().contains( "http://3g.qq.com/forward.jsp?from=kjavagame&bid=4" ) );
		assertNull( field( GameUtil.soundPlayer, "player" ) );
		assertNull( field( MidletHost.class, "host" ) );
	}

	@Test
	public void exitEndsTheGame() throws Exception
	{
		startToMenu();
		choose( 6 );
		assertNull( field( MidletHost.class, "host" ) );
		assertNotSame( MidletHost.midlet, MIDletBridge.getCurrentMIDlet() );
	}

	@Test
	public void helpPagesAreTwelveLinesRoundedUp() throws Exception
	{
		// controlsText is shared and static, so the finally block puts it back for later tests.
		String controls = GameUtil.controlsText;
		startToMenu();
		int introLines = GameUtil.wrapText( (String)field( canvas, "introText" ), 230, MidletHost.font ).size();
		try
		{
			// Pages hold 12 lines each, rounded up: 36 lines give 3 pages and 37 give (37 + 11) /
			// 12 = 4.
			for( int total = 36; total <= 37; total++ )
			{
				GameUtil.controlsText = "";
				// Each "x\n" adds exactly one line, which brings the total to total.
				for( int i = introLines; i < total; i++ )
					GameUtil.controlsText += "x\n";
				choose( 3 );
				press( -5 );
				assertEquals( total, ( (Vector)field( canvas, "textLines" ) ).size() );
				assertEquals( ( total + 11 ) / 12, field( canvas, "pageCount" ) );
				// Two presses of back lead from the page to the help menu and then to the main
				// menu, ready for the next choose(3).
				press( -7 );
				press( -7 );
			}
		}
		finally
		{
			GameUtil.controlsText = controls;
		}
	}

	@Test
	public void wrapTextBreaksBeforeTheWidthAndAtEachNewline() throws Exception
	{
		start();
		Font font = MidletHost.font;
		// Each '\n' ends a line, so the two newlines leave an empty line between "ab" and "cd".
		assertEquals( Arrays.asList( "ab", "", "cd" ), GameUtil.wrapText( "ab\n\ncd", 230, font ) );
		String text = "abcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyz";
		Vector lines = GameUtil.wrapText( text, 100, font );
		String joined = "";
		for( int i = 0; i < lines.size(); i++ )
		{
			String line = (String)lines.elementAt( i );
			assertTrue( font.stringWidth( line ) <= 100 );
			if( i < lines.size() - 1 )
				assertTrue( font.stringWidth( line + ( (String)lines.elementAt( i + 1 ) ).charAt( 0 ) ) > 100 );
			joined += line;
		}
		// Joining the lines gives back the text, so wrapping loses no characters.
		assertEquals( text, joined );
	}

	@Test
	public void recordStorageReadsNullForAMissingOrEmptyRecord() throws Exception
	{
		start();
		RecordStorage storage = RecordStorage.open( "rules" );
		assertNull( storage.read( 1 ) );
		// write adds empty records 1 and 2, and then 3 itself, before it sets record 3, because
		// the next record id starts at 1.
		storage.write( 3, new byte[]{ 7 } );
		assertNull( storage.read( 2 ) );
		assertArrayEquals( new byte[]{ 7 }, storage.read( 3 ) );
		// Record 4 was never added, so reading it throws InvalidRecordIDException, which read
		// turns into null.
		assertNull( storage.read( 4 ) );
		storage.store.closeRecordStore();
	}
}

/*
 * Drives a 240x320 game front end as a state machine over `state`: logo (0), loading (1), scripted
 * intro (2), press-any-key (3), main menu (4), settings (5), help menu (6), help text (7) and
 * about text (8). A host calls handleKey for input, update for each intro frame and render to draw
 * the current state. startLogo begins the sequence, and after the logo frames render calls
 * startLoading, which shows progress while a LoaderThread starts with the target state. loadGame
 * fills the shared images, the settings and the intro script, then sets the next state. The music
 * setting is kept as one boolean in record 1 of a record store, and a non-null record 2 enables
 * the continue entry.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
{
	
	/**
	 * loadProgress is the loading bar percentage: startLoading sets it to 2 and loadGame adds 20,
	 * 30, 8, 20 and 20, ending at exactly 100.
	 */
	private int state, loadProgress;
	
	/**
	 * Static, so it is shared by every instance; release nulls it and loadGame builds a new sheet
	 * on every call.
	 */
	private static SpriteSheet menuSprite;
	private Image faceImage, titleImage;
	private Image[] logoImages;
	/**
	 * Counts render calls in state 0: calls 0 to 20 show the first logo on white, 21 to 40 the
	 * second on black, and the next call frees both and starts loading.
	 */
	private byte logoFrame;
		
	/**
	 * Index into mainMenuItems that wraps at both ends; it also picks the highlight frame of
	 * sprite action 0, and it stays at 2 in the settings screen so that screen's heading shows its
	 * own menu entry.
	 */
	private byte menuIndex;

	private String[] mainMenuItems = {"新建游戏","继续游戏","设置","帮助","游戏积分查询","QQ游戏中心","退出游戏"};	
	/**
	 * Set by loadGame when record 2 holds data; when false the continue entry is greyed and
	 * selecting it does nothing.
	 */
	private boolean continueEnabled;
	
	private String[] helpItems = {"帮助","关于"};
	private byte helpIndex;
	/**
	 * Help text is paged 12 wrapped lines at a time; pageCount is the ceiling of the line count
	 * over 12.
	 */
	private int pageIndex, pageCount;
	private String introText = "概述：\n您将在本游戏中体验作为塔塔村新上任的猎人，保护村子，铲除周围凶猛的怪兽，为了获得最高猎人称号——屠龙者的精彩传奇。\n玩法：\n游戏以ARPG的游戏形式表现，您需要领取并按照指定条件完成任务，获取报酬。\n在任务中，您可以依靠打怪杀敌获得各种素材，并以素材打造更强的装备提升个人能力。最终将挑战龙王。\n游戏很好的表现出了猎人野外生存的特色，您可以探索、收集地图中的各种道具，狩猎野兽获得素材，使用素材打造装备或合成道具，使用投掷道具等各种游戏要素。\n操作指南：\n";
	private String footerText = 
		"\n联系邮箱：\n"+"support@studio.example"+"\n客服电话：\n"+"000-00000000-0000"+"\n示例游戏工作室\n"+"版权所有";
	/**
	 * Shared by the help pages and the intro captions; in the intro, null means no caption is
	 * drawn.
	 */
	private Vector textLines;
	
	/**
	 * -1, set by loadGame, means the scene band gets no background fill; a script value of 1
	 * becomes white, and any other value is used as the colour directly.
	 */
	private int bgColor;
	
	/**
	 * Cycles 0 to 6 once per render call; the prompt is hidden at 5 and 6, so it shows for 5 of
	 * every 7 frames.
	 */
	private int promptFrame;
	
	private Image[] sceneImages;
	/**
	 * Seven shorts per sprite: [0] visible flag, [1] x, [2] y, [3] x step, [4] y step, [5] frames
	 * between steps, [6] frames since the last step.
	 */
	private short[][] spriteStates;

	/**
	 * Row 0 lists the scene images; each later row is [frame, opcode, arguments...].
	 */
	private short[][] scriptData;
	private String[] scriptTexts;
	/**
	 * scriptPos is the next script row to test; frameCount counts update calls since the intro
	 * started.
	 */
	private short scriptPos, frameCount;
	private boolean fadingOut, fadingIn;
	private int fadeColor;
	/**
	 * Moves in steps of 15 between 0 and 255, so one full fade takes 17 updates.
	 */
	private short fadeAlpha;
	private boolean flashing;
	private byte flashTimer, flashCount;

	/**
	 * keyState is the raw key state and goes through mapKeys first, so the masks tested here are the
	 * mapped ones (4 up, 8 down, 0x10 fire, 0x20 left soft, 0x40 right soft), not raw key bits.
	 */
	public void handleKey( int keyState, int keyCode ) throws Exception
	{
		if( state == 2 )
		{
			// In the intro, fire or the left soft key skips the rest: the script data is dropped
			// and the press-key screen starts.
			if( ( mapKeys(keyState) & 0x20 ) != 0 || ( mapKeys(keyState) & 0x10 ) != 0 )
			{
				clearScene();
				enterPressKey();
			}
		}
		else if( state == 3 )
		{
			// Any raw key bit counts here, including ones mapKeys would not map.
			if( keyState != 0 )
				enterMainMenu();
		}
		else if( state == 4 )
		{
			// Without fire or the left soft key, up and down move the highlight with wrap-around
			// (up from 0 gives -1, which becomes 6), and the right soft key goes back to the
			// press-key screen.
			if( ( mapKeys(keyState) & 0x20 ) == 0 && ( mapKeys(keyState) & 0x10 ) == 0 )
			{
				if( ( mapKeys(keyState) & 4 ) != 0 )
				{
					if( --menuIndex < 0 )
						menuIndex = (byte)( mainMenuItems.length - 1 );
				}
				else if( ( mapKeys(keyState) & 8 ) != 0 )
				{
					if( ++menuIndex > mainMenuItems.length - 1 )
						menuIndex = 0;
				}
				else if( ( mapKeys(keyState) & 0x40 ) != 0 )
				{
					enterPressKey();
				}
			}
			else
			{
				if( menuIndex == 0 )//新建游戏
				{
					// New game and continue both switch the host to screen 2 and differ only in
					// GameUtil.continueGame.
					GameUtil.continueGame = false;
					MidletHost.switchScreen( 2 );
				}
				else if( menuIndex == 1 )//继续游戏
				{
					if( continueEnabled )
					{
						GameUtil.continueGame = true;
						MidletHost.switchScreen( 2 );
					}
				}
				else if( menuIndex == 2 )//设置
				{
					// menuIndex stays 2, and render draws mainMenuItems[menuIndex] as the settings
					// heading.
					state = 5;
				}
				else if( menuIndex == 3 )//帮助
					enterHelp();
				else if( menuIndex == 4 )//积分查询
				{
					GameUtil.scoreQuery.init( MidletHost.midlet.display );
					GameUtil.scoreQuery.show();
				}
				else if( menuIndex == 5 )//qq游戏
				{
					// Asks the platform to handle a request, then stops the music and exits the
					// application.
					MidletHost.midlet.platformRequest( "http://3g.qq.com/forward.jsp?from=kjavagame&bid=4" );
					GameUtil.soundPlayer.stop();
					MidletHost.exit();
				}
				else if( menuIndex == 6 )//退出
					MidletHost.exit();
			}
		}
		else if( state == 5 )
		{
			// Confirm serialises the music flag as a single boolean into record 1, the record
			// loadGame reads at startup, then returns to the main menu.
			if( ( mapKeys(keyState) & 0x20 ) != 0 || ( mapKeys(keyState) & 0x10 ) != 0 )
			{
				ByteArrayOutputStream baos = null;
				DataOutputStream dos = null;
				byte[] data = null;
					
				baos = new ByteArrayOutputStream();
				dos = new DataOutputStream( baos );
				
				dos.writeBoolean( GameUtil.musicOn );
				
				data = baos.toByteArray();
	
				baos.close();
				baos = null;
				
				dos.close();
				dos = null;
				
				RecordStorage storage = RecordStorage.open( "MH_D_1_0_0" );
				storage.write( 1, data );
				storage.store.closeRecordStore();
				enterMainMenu();
			}
			else if( ( mapKeys(keyState) & 1 ) != 0 || ( mapKeys(keyState) & 2 ) != 0 )
			{
				// The assignment inside the condition flips the flag and tests its new value:
				// turning it on starts track 0 again and turning it off stops playback.
				if( GameUtil.musicOn = !GameUtil.musicOn )
					GameUtil.soundPlayer.play( 0, -1 );
				else
					GameUtil.soundPlayer.stop();
			}
		}
		else if( state == 6 )
		{
			if( ( mapKeys(keyState) & 0x40 ) != 0 )
			{
				enterMainMenu();
			}
			else if( ( mapKeys(keyState) & 4 ) != 0 || ( mapKeys(keyState) & 8 ) != 0 )
			{
				// There are only two help entries, so up and down both just toggle between them.
				helpIndex = ( helpIndex == 0 ) ? (byte)1 : (byte)0;
			}
			else if( ( mapKeys(keyState) & 0x20 ) != 0 || ( mapKeys(keyState) & 0x10 ) != 0 )
			{
				if( helpIndex == 0 ) //显示介绍
				{
					state = 7;
					// Wrapped to 230 pixels, which fits the text drawn from x 7 on the 240-pixel
					// screen.
					textLines = GameUtil.wrapText( introText + GameUtil.controlsText, 230, MidletHost.font );
					pageIndex = 0;
					// Ceiling division, for example 25 lines gives 25 / 12 = 2 plus 1 for the
					// remainder, so 3 pages.
					pageCount = ( textLines.size() % 12 == 0  ) ? ( textLines.size() / 12 ) : ( textLines.size() / 12 + 1 );
				}
				else
				{
					state = 8;
					
					// Takes the five characters at indexes 4 to 8, so the version string needs at
					// least 9 characters or substring throws.
					String versionStr = GameMIDlet.version.substring( 4, 9 );
					
					textLines = GameUtil.wrapText( "魔兽猎人" + "\n" + "版本号：" + versionStr + footerText, 230, MidletHost.font );
					pageIndex = 0;
					pageCount = ( textLines.size() % 12 == 0  ) ? ( textLines.size() / 12 ) : ( textLines.size() / 12 + 1 );
				}
			}
		}
		else if( state == 7 )
		{
			if( ( mapKeys(keyState) & 0x40 ) != 0 )
				enterHelp();
			else
			{
				if( ( mapKeys(keyState) & 4 ) != 0 )
				{
					// Pages wrap both ways: up from the first page goes to the last.
					if( --pageIndex < 0 )
						pageIndex = pageCount - 1;
				}
				else if( ( mapKeys(keyState) & 8 ) != 0 )
				{
					if( ++pageIndex > pageCount - 1 )
						pageIndex = 0;
				}
			}
		}
		else if( state == 8 )
		{
			// Same paging as state 7; only the draw method differs.
			if( ( mapKeys(keyState) & 0x40 ) != 0 )
				enterHelp();
			else
			{
				if( ( mapKeys(keyState) & 4 ) != 0 )
				{
					if( --pageIndex < 0 )
						pageIndex = pageCount - 1;
				}
				else if( ( mapKeys(keyState) & 8 ) != 0 )
				{
					if( ++pageIndex > pageCount - 1 )
						pageIndex = 0;
				}
			}
		}
	}

	public void update()
	{
		if( state == 2 )
		{
			// Each script row starts with the frame on which it fires; rows must be in rising
			// frame order, since only the row at scriptPos is checked and at most one row runs per
			// frame. Past the last row, only the running fades and movement go on.
			if( scriptPos < scriptData.length && scriptData[scriptPos][0] == frameCount )
			{
				// dataPos starts at the opcode in column 1; each opcode's arguments begin at
				// column 2.
				int dataPos = 1;
				switch( scriptData[scriptPos][1] )
				{
				case 13://show caption text
					// The argument is an index into scriptTexts; captions are wrapped to 220
					// pixels because they are drawn from x 12.
					textLines = GameUtil.wrapText( scriptTexts[ scriptData[scriptPos][2] ], 220, MidletHost.font );
					break;
				case 14://hide caption text
					textLines = null;
					break;
					
				case 5://set sprite movement
					
					// Row layout is [frame, 5, count, then count groups of four: sprite, x step, y
					// step, interval], so the groups start at column 3 and each one also resets
					// that sprite's step counter.
					dataPos += 2;
				
					for( int i = 0; i < scriptData[scriptPos][ 2 ]; i++ )
					{
						spriteStates[ scriptData[scriptPos][ dataPos + i * 4 ] ][ 3 ] = scriptData[scriptPos][ dataPos + i * 4 + 1 ];
						spriteStates[ scriptData[scriptPos][ dataPos + i * 4 ] ][ 4 ] = scriptData[scriptPos][ dataPos + i * 4 + 2 ];						
						spriteStates[ scriptData[scriptPos][ dataPos + i * 4 ] ][ 5 ] = scriptData[scriptPos][ dataPos + i * 4 + 3 ];		
						spriteStates[ scriptData[scriptPos][ dataPos + i * 4 ] ][ 6 ] = 0;
					}

					break;
					
				case 4://place sprites and set background
					
					// Every sprite is hidden first, so only the sprites listed in this row are
					// visible afterwards.
					for( int k = 0; k < spriteStates.length; k++ )
						spriteStates[k][0] = 0;
					
					dataPos += 2;

					
					// Each group of three is sprite index, x and y; after the last group dataPos
					// points at the background value.
					for( int i = 0; i < scriptData[scriptPos][2]; i++ )
					{
						spriteStates[ scriptData[scriptPos][dataPos] ][ 0 ] = 1;
						spriteStates[ scriptData[scriptPos][dataPos] ][ 1 ] = scriptData[scriptPos][ dataPos + 1 ];
						spriteStates[ scriptData[scriptPos][dataPos] ][ 2 ] = scriptData[scriptPos][ dataPos + 2 ];
						dataPos += 3;
					}
					
					if( ( bgColor = scriptData[scriptPos][dataPos] ) == 1 )
						bgColor = 0xffffff;

					break;
				
				case 6://fade out
					// An argument of 0 fades with black, anything else with white.
					fadeColor = ( scriptData[scriptPos][2] == 0 ) ? 0x000000 : 0xffffff;

					// Fade out counts fadeAlpha down from 255 and cancels a running fade in; the
					// fade-in opcode below does not clear fadingOut.
					fadingOut = true;
					
					if( fadingIn )
						fadingIn = false;
					
					fadeAlpha = 255;
					break;
					
				case 7://fade in
					fadeColor = ( scriptData[scriptPos][2] == 0 ) ? 0x000000 : 0xffffff;

					fadingIn = true;
					
					fadeAlpha = 0;
					
					break;
					
				case 8://flash
					flashing = true;
					// drawScene paints one white frame per unit of flashCount, on odd flashTimer
					// values.
					flashCount = (byte)scriptData[ scriptPos ][ 2 ];
					flashTimer = 1;
					break;
				}
				// Advances after every matched row, including rows with an unknown opcode, so each
				// row runs once.
				scriptPos++;
			}
			
			//move visible sprites
			if( sceneImages != null && spriteStates != null )
			{
				for( int i = 0; i < spriteStates.length; i++ )
				{
					if( spriteStates[i][0] == 1 )
					{
						// A sprite moves by its steps once every [5] updates: with an interval of
						// 3 the counter goes 1, 2, 3, then the sprite moves and the counter resets
						// to 0.
						spriteStates[i][6]++;
						if( spriteStates[i][6] == spriteStates[i][5] )
						{
							spriteStates[i][1] += spriteStates[i][3];
							spriteStates[i][2] += spriteStates[i][4];
							spriteStates[i][6] = 0;
						}
					}
				}
			}
			
			if( fadingOut )
			{
				if( fadeAlpha > 0 )
				{
					fadeAlpha -= 15;
					// 255 minus 17 steps of 15 reaches exactly 0; a white fade out that finishes
					// ends the intro, while a black one is cleared on the next update.
					if( fadeAlpha <= 0 )
					{
						fadeAlpha = 0;
						
						if( fadeColor == 0xffffff )
						{
							clearScene();
							enterPressKey();
						}
					}
				}
				else
					fadingOut = false;
			}
			
			if( fadingIn )
			{
				if( fadeAlpha < 255 )
				{
					fadeAlpha += 15;
					if( fadeAlpha > 255 )
					{
						fadeAlpha = 255;
					}
				}
				else
				{
					// At full alpha a black fade in ends, but a white one stays active and hides
					// every sprite on each update, leaving only the white mask until the intro is
					// skipped.
					if( fadeColor == 0x000000 )
						fadingIn = false;
					else
					{
						for( int i = 0; i < spriteStates.length; i++ )
							spriteStates[i][0] = 0;
					}
				}
			}
			
			
			// Counts every update in state 2, including the one that ends the intro, and script
			// rows fire when their frame equals this value.
			frameCount++;
		}
	}

	public void render( Graphics g )
	{
		g.setFont( MidletHost.font );
		if( state == 0 )
		{
			if( logoFrame <= 20 )
			{
				g.setColor(0xffffff);
				g.fillRect(0, 0, 240, 320 );
				GameUtil.drawRegion(g, logoImages[0], 0, 0, logoImages[0].getWidth(), logoImages[0].getHeight(), 0, 120, 160, Graphics.HCENTER | Graphics.VCENTER );
			}
			else if( logoFrame <= 40 )
			{
				g.setColor(0x000000);
				g.fillRect(0, 0, 240, 320 );
				GameUtil.drawRegion(g, logoImages[1], 0, 0, logoImages[1].getWidth(), logoImages[1].getHeight(), 0, 120, 160, Graphics.HCENTER | Graphics.VCENTER );
			}
			else
			{
				logoImages = null;
				// Past frame 40 the logos are freed and loading starts for state 2, the intro.
				startLoading( 2 );
			}
			logoFrame++;
		}
		else if( state == 1 )
		{
			g.setColor( 0 );
			g.fillRect( 0, 0, 240, 320 );
			
			GameUtil.drawString( g, "加载中…", 120, 150, Graphics.HCENTER | Graphics.TOP, 0xffffff );
			GameUtil.drawString( g, ( loadProgress + "%" ), 120, 280, Graphics.HCENTER | Graphics.TOP, 0xffffff );
			
			g.setColor(  0xf5be00 );
			// Scales 0 to 100 percent onto 240 pixels, so 50 percent fills 120 pixels; the loop
			// adds darker one-pixel lines at y 314 and 319.
			g.fillRect( 0, 314, loadProgress * 240 / 100, 6 );
			
			g.setColor( 0xff6e00 );
			for( int i = 0; i < 2; i++ )
				g.fillRect( 0, 314 + i * 5, loadProgress * 240 / 100, 1 );
		
		}
		else if( state == 2 )
		{
			drawScene( g );
		}
		else if( state == 3 )
		{
			GameUtil.drawRegion( g, faceImage, 0, 0, faceImage.getWidth(), faceImage.getHeight(), 0, 0, 0, Graphics.LEFT | Graphics.TOP );
			GameUtil.drawRegion( g, titleImage, 0, 0, titleImage.getWidth(), titleImage.getHeight(), 0, 120, 0, Graphics.HCENTER | Graphics.TOP );
				

			// Drawing the text in black at four one-pixel offsets and then in white on top gives
			// it an outline.
			if( promptFrame != 5 && promptFrame != 6 )
			{
				GameUtil.drawString( g, "按任意键继续", 119, 310, Graphics.HCENTER | Graphics.BOTTOM, 0 );
				GameUtil.drawString( g, "按任意键继续", 121, 310, Graphics.HCENTER | Graphics.BOTTOM, 0 );
				GameUtil.drawString( g, "按任意键继续", 120, 309, Graphics.HCENTER | Graphics.BOTTOM, 0 );
				GameUtil.drawString( g, "按任意键继续", 120, 311, Graphics.HCENTER | Graphics.BOTTOM, 0 );

				GameUtil.drawString( g, "按任意键继续", 120, 310, Graphics.HCENTER | Graphics.BOTTOM, 0xffffff );
			}
			promptFrame++;
			
			if( promptFrame > 6 )
				promptFrame = 0;
		}
		else if( state == 4 )
		{
			drawMainMenu( g );
		}
		else if( state == 5 )
		{
			g.setColor( 0x645045 );
			g.fillRect( 0, 0, 240, 320 );
			
			// Action 1 of the menu sprite shows frame 0 when music is on and frame 1 when it is
			// off.
			menuSprite.drawFrame( g, 120, 160, false, false, menuSprite.getFrame( 1, GameUtil.musicOn ? 0 : 1 ) );
			GameUtil.drawString( g, mainMenuItems[ menuIndex ], 120, 7, Graphics.HCENTER | Graphics.TOP, 0 );
			
			GameUtil.drawString( g, "音乐", 72, 67, Graphics.HCENTER | Graphics.TOP, 0 );
			GameUtil.drawString( g, "开", 157, 67, Graphics.HCENTER | Graphics.TOP, 0 );
			GameUtil.drawString( g, "关", 203, 67, Graphics.HCENTER | Graphics.TOP, 0 );
			GameUtil.drawSoftKeys( g, "确定", null, 10, 318, 184, 0xffffff );
		}
		else if( state == 6 )
		{
			drawHelpMenu( g );
		}
		else if( state == 7 )
		{
			drawTextPage( g );
		}
		else if( state == 8 )
		{
			drawVersionPage( g );
		}
	}

	private void enterPressKey()
	{
		promptFrame = 0;
		GameUtil.soundPlayer.play( 0, -1 );
		
		state = 3;
	}
	
	private void enterMainMenu()
	{
		GameUtil.soundPlayer.play( 0, -1 );
		
		menuIndex = 0;
		
		state = 4;
	}

	private void drawMainMenu( Graphics g )
	{
		g.setColor( 0x645045 );
		g.fillRect( 0, 0, 240, 320 );
		
		// The sprite frame from action 0 indexed by menuIndex marks the selected entry; items are
		// spaced 28 pixels apart from y 96, so the last one sits at y 264.
		menuSprite.drawFrame( g, 120, 160, false, false, menuSprite.getFrame( 0, menuIndex ) );
		GameUtil.drawRegion( g, titleImage, 0, 0, titleImage.getWidth(), titleImage.getHeight(), 0, 120, 0, Graphics.HCENTER | Graphics.TOP );
		
		for( int i = 0; i < mainMenuItems.length; i++ )
		{
			// Entry 1 is drawn grey when no saved game was found.
			if( i == 1 && !continueEnabled )
				GameUtil.drawString( g, mainMenuItems[i], 120, 96 + i * 28, Graphics.HCENTER | Graphics.TOP, 0x888888 );
			else
				GameUtil.drawString( g, mainMenuItems[i], 120, 96 + i * 28, Graphics.HCENTER | Graphics.TOP, 0 );
		}
		GameUtil.drawSoftKeys( g, "确定", "返回", 10, 318, 184, 0xffffff );
	}
	
	private void enterHelp()
	{
		helpIndex = 0;
		
		state = 6;
	}

	private void drawHelpMenu( Graphics g )
	{
		g.setColor( 0x645045 );
		g.fillRect( 0, 0, 240, 320 );
		
		menuSprite.drawFrame( g, 120, 160, false, false, menuSprite.getFrame( 3, helpIndex ) );
		GameUtil.drawSoftKeys( g, "确定", "返回", 10, 318, 184, 0xffffff );
		GameUtil.drawRegion( g, titleImage, 0, 0, titleImage.getWidth(), titleImage.getHeight(), 0, 120, 0, Graphics.HCENTER | Graphics.TOP );
		
		for( int i = 0; i < helpItems.length; i++ )
			GameUtil.drawString( g, helpItems[i], 120, 152 + i * 28, Graphics.HCENTER | Graphics.TOP, 0 );
	}

	private void drawTextPage( Graphics g )
	{
		g.setColor( 0x645045 );
		g.fillRect( 0, 0, 240, 320 );
		
		menuSprite.drawFrame( g, 120, 160, false, false, menuSprite.getFrame( 2, 0 ) );

		GameUtil.drawString( g, helpItems[helpIndex], 120, 7, Graphics.HCENTER | Graphics.TOP, 0 );

		
		for( int i = pageIndex * 12; i < pageIndex * 12 + 12; i++ )
		{
			if( i < textLines.size() )
				GameUtil.drawString( g, textLines.elementAt(i).toString(), 7, 45 + ( i - pageIndex * 12 ) * 20, Graphics.LEFT | Graphics.TOP, 0xffffff );
		}
		// The page counter appears only when there is more than one page.
		if( pageCount > 1 )
			GameUtil.drawString( g, ( pageIndex + 1 ) + "/" + pageCount, 120, 315, Graphics.HCENTER | Graphics.BOTTOM, 0xffffff );
		
		GameUtil.drawSoftKeys(  g, null, "返回", 10, 318, 184, 0xffffff );
	}
	
	private void drawVersionPage( Graphics g )
	{
		g.setColor( 0x645045 );
		g.fillRect( 0, 0, 240, 320 );

		menuSprite.drawFrame( g, 120, 160, false, false, menuSprite.getFrame( 2, 0 ) );
		
		GameUtil.drawString( g, helpItems[helpIndex], 120, 7, Graphics.HCENTER | Graphics.TOP, 0 );

		for( int i = pageIndex * 12; i < pageIndex * 12 + 12; i++ )
		{
			if( i < textLines.size() )
				GameUtil.drawString( g, textLines.elementAt(i).toString(), 7, 45 + ( i - pageIndex * 12 ) * 20, Graphics.LEFT | Graphics.TOP, 0xffffff );
		}
		if( pageCount > 1 )
			GameUtil.drawString( g, ( pageIndex + 1 ) + "/" + pageCount, 120, 315, Graphics.HCENTER | Graphics.BOTTOM, 0xffffff );
		GameUtil.drawSoftKeys(  g, null, "返回", 10, 318, 184, 0xffffff );
	}

	private void clearScene()
	{
		sceneImages = null;
		spriteStates = null;
		scriptData = null;
		scriptTexts = null;
	}

	private void drawScene( Graphics g )
	{
		// Nothing is drawn before loadGame has built the scene or after clearScene.
		if( sceneImages == null || spriteStates == null )
			return;

		g.setColor(0);
		g.fillRect(0, 0, 240, 320 );
		
		// The scene is confined to a band 135 pixels high starting at y 64, and the black fill
		// above stays outside it.
		g.setClip( 0, 64, 240, 135 );
		
		if( bgColor >= 0 )
		{
			g.setColor( bgColor );
			g.fillRect( 0, 0, 240, 320 );
		}
		
		// Sprites are drawn in index order, so higher indices appear on top.
		for( int i = 0; i < sceneImages.length; i++ )
		{
			if( spriteStates[i][0] == 1 )
				g.drawImage(sceneImages[i], spriteStates[i][1], spriteStates[i][2], Graphics.LEFT | Graphics.TOP);
		}
		
		// During a white fade out the face image is drawn over the whole screen beneath the mask,
		// so the intro dissolves into the press-key picture.
		if( fadeColor == 0xffffff && fadingOut )
		{
			g.setClip( 0, 0, 240, 320 );
			
			g.drawImage( faceImage, 0, 0, Graphics.LEFT | Graphics.TOP);
		}
		
		//draw the flash on every other frame
		if( flashing )
		{
			// flashTimer starts at 1, so with flashCount 3 the band turns white on the first,
			// third and fifth render calls, and the next call clears the flag; the timing follows
			// render calls, not update calls.
			if( flashCount > 0 )
			{
				if( flashTimer % 2 != 0 )
				{
					g.setColor( 0xffffff );
					g.fillRect( 0, 64, 240, 135 );
					flashCount--;
				}	
				flashTimer++;
			}
			else
				flashing = false;
		}
		
		
		//draw the fade mask
		if( fadingOut || fadingIn )
		{
			// A black mask covers only the scene band, while a white mask covers the full screen
			// after the clip is lifted.
			if( fadeColor == 0x000000 )
				GameUtil.fillMask( g, 0, 64, 240, 135, fadeAlpha, fadeColor );
			else
			{
				g.setClip( 0, 0, 240, 320 );
				GameUtil.fillMask( g, 0, 0, 240, 320, fadeAlpha, fadeColor );
			}
		}
		
		if( textLines != null )
		{
			// Captions are drawn below the band from y 210 at 20-pixel spacing, so the clip is
			// reset first.
			g.setClip( 0, 0, 240, 320 );
			for( int i = 0; i < textLines.size(); i++ )
				GameUtil.drawString( g, textLines.elementAt(i).toString(), 12, 210 + i * 20, Graphics.LEFT | Graphics.TOP, 0xffffff );
		}
	}
	
	//maps the raw key state to 1 left, 2 right, 4 up, 8 down, 16 fire, 32 left soft key, 64 right soft key
	private static int mapKeys(int n)
	{
		// Each output bit is set from one or two raw bits and added at most once, so the sum
		// equals a bitwise OR; raw 0x4000 together with 0x20 gives 4 + 16 = 20.
		int bits = 0;
		if( ( n & 0x1000 ) != 0 || ( n & 0x10 ) != 0  )
			bits+=1;
		if( ( n & 0x2000 ) != 0 ||( n & 0x40 ) != 0 )
			bits+=2;
		if( ( n & 0x4000 ) != 0 ||( n & 4 ) != 0 )
			bits+=4;
		if( ( n & 0x8000 ) != 0  ||( n & 0x100 ) != 0 )
			bits+=8;
		if( ( n & 0x10000 ) != 0  ||( n & 0x20 ) != 0 )
			bits+=16;
		if( ( n & 0x20000 ) != 0 )
			bits+=32;
		if( ( n & 0x40000 ) != 0 )
			bits+=64;

		return bits;
	}

	public void startLogo()
	{
		state = 0;
		
		if( logoImages == null )
		{
			String[] logoFileNames = new String[]{ "logo_SP.png", "logo_CP.png" };
			logoImages = new Image[logoFileNames.length]; 
			for( int i = 0; i < logoImages.length; i++ )
				logoImages[i] = GameUtil.loadImage( "/res/" +  logoFileNames[ i ] );
			logoFrame = 0;
		}
	}

	public void release()
	{
		menuSprite = null;
		titleImage = null;
		textLines = null;
		
		GameUtil.soundPlayer.stop();
		GameUtil.soundPlayer = null;
	}

	public void startLoading( int nextState )
	{
		loadProgress = 2;
		state = 1;
		
		new LoaderThread(this, nextState).start();
	}

	static void loadGame( GameCanvas canvas, int nextState ) throws Exception
	{
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;

		if( canvas.faceImage == null )
			canvas.faceImage = GameUtil.loadImage( "/res/face.png" );
		if( canvas.titleImage == null )
			canvas.titleImage = GameUtil.loadImage( "/res/title.png" );
		canvas.loadProgress += 20;
		
		menuSprite = new SpriteSheet();
		Image menuImage = GameUtil.loadImage( "/res/pMenu.png" );
		// The sprite sheet is built from the menu image and its frame data file.
		menuSprite.load( menuImage, new DataInputStream( canvas.getClass().getResourceAsStream( "/res/a/mMenu.dat" ) ) );
		menuImage = null;
		canvas.loadProgress += 30;
		
		// A null read of record 1 means no saved settings, and the code below then defaults music
		// to on.
		RecordStorage storage = RecordStorage.open( "MH_D_1_0_0" );
		byte[] data = storage.read( 1 );
		storage.store.closeRecordStore();
		
		boolean settingsReaded = false;
		
		if( data != null )
		{
			settingsReaded = true;
			bais = new ByteArrayInputStream( data );
			dis = new DataInputStream( bais );

			GameUtil.musicOn = dis.readBoolean();

			bais.close();
			bais = null;
				
			dis.close();
			dis = null;
		}
		
		//play music by default when no settings were saved
		if( !settingsReaded)
		{
			GameUtil.musicOn = true;
		}
		
		canvas.loadProgress += 8;
		
		// Only whether record 2 exists matters here; its content is not read.
		storage = RecordStorage.open( "MH_D_1_0_0" );
		byte[] saveData = storage.read( 2 );
		storage.store.closeRecordStore();
		if( saveData != null )
			canvas.continueEnabled = true;
		else
			canvas.continueEnabled = false;
		canvas.loadProgress += 20;
		
		GameUtil.soundPlayer = new SoundPlayer();
		canvas.loadProgress += 20;


		// Pauses 100 ms before switching away from the loading screen.
		Thread.sleep( 100 );

		if( nextState == 2 )//load the intro scene script
		{
			// Resets the intro so that it starts with no background fill, no sprites shown and no
			// fade or flash running.
			canvas.bgColor = -1;	
			
			canvas.sceneImages = null;
			canvas.spriteStates = null;
			canvas.scriptData = null;
			
			canvas.fadingOut = canvas.fadingIn = canvas.flashing = false;

			InputStream is = null;
			int scriptIdx = 0;
			is = canvas.getClass().getResourceAsStream( "/res/script/" + scriptIdx );
			dis = new DataInputStream( is );
			
			short row[];
			
			// Script layout: short row count, then for each row a byte length and that many
			// shorts, then a short string count and that many UTF strings.
			canvas.scriptData= new short[ dis.readShort() ][];
			
			for( int i = 0; i < canvas.scriptData.length; i++ )
			{				
				row = new short[ dis.readByte() ];
				for( int j = 0; j < row.length; j++ )
				{
					row[j] = dis.readShort();
				}
				canvas.scriptData[i] = row;
			}
				
			canvas.scriptTexts = new String[ dis.readShort() ];
			for( int i = 0; i < canvas.scriptTexts.length; i++ )
				canvas.scriptTexts[i] = dis.readUTF();
			dis.close();
			
			int ptr = 0;
			// Row 0 is [1, n, then n image numbers], and image i is loaded from /res/si/s followed
			// by its number; spriteStates starts zeroed, so every sprite is hidden. If the first
			// value is not 1, no images are loaded and drawScene draws nothing.
			if( canvas.scriptData[0][ptr] == 1 )
			{
				ptr++;
					
				canvas.sceneImages = new Image[ canvas.scriptData[ 0 ][ ptr ] ];
				canvas.spriteStates = new short[ canvas.scriptData[ 0 ][ ptr ] ][ 7 ];
					
				ptr++;						
				for( int i = 0; i < canvas.sceneImages.length; i++ )
				{
					canvas.sceneImages[i] = GameUtil.loadImage( "/res/si/s" + canvas.scriptData[ 0 ][ ptr ] + ".png");
					ptr++;
				}	
			}
				
			// Row 0 is already consumed, so script playback starts at row 1 and frame 0.
			canvas.scriptPos = 1;
			canvas.frameCount = 0;
			
			GameUtil.soundPlayer.play( 0, -1 );
			
			canvas.state = 2;
		}
		else if( nextState == 4 )//back to the main menu
			canvas.enterMainMenu();
	}
}

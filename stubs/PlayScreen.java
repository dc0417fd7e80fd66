import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the play screen, which is not part of these sources. It shows which start it was
 * given; any key saves record 2 of the store, as the game's save would, and goes back to the front
 * end.
 */
public final class PlayScreen
{
	public void handleKey( int keyState, int keyCode ) throws Exception
	{
		if( keyState != 0 )
		{
			RecordStorage storage = RecordStorage.open( "MH_D_1_0_0" );
			storage.write( 2, new byte[]{ 1 } );
			storage.store.closeRecordStore();
			MidletHost.switchScreen( 1 );
		}
	}

	public void render( Graphics g )
	{
		g.setColor( 0 );
		g.fillRect( 0, 0, 240, 320 );
		GameUtil.drawString( g, GameUtil.continueGame ? "继续游戏" : "新建游戏", 120, 120, Graphics.HCENTER | Graphics.TOP, 0xffffff );
		GameUtil.drawString( g, "游戏内容不在本源码中", 120, 150, Graphics.HCENTER | Graphics.TOP, 0xffffff );
		GameUtil.drawString( g, "按任意键返回", 120, 180, Graphics.HCENTER | Graphics.TOP, 0xffffff );
	}
}

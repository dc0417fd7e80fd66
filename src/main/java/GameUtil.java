import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * State shared between the screens, and the drawing and text helpers they use.
 */
public final class GameUtil
{
	static boolean continueGame, musicOn;
	static SoundPlayer soundPlayer;
	static ScoreQuery scoreQuery = new ScoreQuery();
	
	// Appended to the help page after "操作指南：".
	static String controlsText = "方向键上、下或数字键2、8：选择，翻页\n方向键左、右或数字键4、6：开关音乐\n确定键、数字键5或左软键：确定，跳过片头\n右软键：返回\n";

	/**
	 * Breaks text at each '\n' and before the character that would make a line wider than width.
	 */
	static Vector wrapText( String text, int width, Font font )
	{
		Vector lines = new Vector();
		int start = 0;
		for( int i = 0; i < text.length(); i++ )
		{
			// The newline is dropped, and two in a row give an empty line: "ab\n\ncd" gives "ab",
			// "", "cd".
			if( text.charAt( i ) == '\n' )
			{
				lines.addElement( text.substring( start, i ) );
				start = i + 1;
			}
			else if( i > start && font.substringWidth( text, start, i - start + 1 ) > width )
			{
				// Character i would make the line too wide, so it starts the next line. The i >
				// start test keeps at least one character on each line, even one wider than width.
				lines.addElement( text.substring( start, i ) );
				start = i;
			}
		}
		// A trailing newline adds no empty last line, and empty text gives an empty Vector.
		if( start < text.length() )
			lines.addElement( text.substring( start ) );
		return lines;
	}

	static void drawRegion( Graphics g, Image img, int sx, int sy, int w, int h, int transform, int x, int y, int anchor )
	{
		g.drawRegion( img, sx, sy, w, h, transform, x, y, anchor );
	}

	static void drawString( Graphics g, String s, int x, int y, int anchor, int colour )
	{
		g.setColor( colour );
		g.drawString( s, x, y, anchor );
	}

	static void drawSoftKeys( Graphics g, String left, String right, int leftX, int y, int rightX, int colour )
	{
		if( left != null )
			drawString( g, left, leftX, y, Graphics.LEFT | Graphics.BOTTOM, colour );
		if( right != null )
			drawString( g, right, rightX, y, Graphics.LEFT | Graphics.BOTTOM, colour );
	}

	/**
	 * Lays colour over the rectangle at alpha 0 (clear) to 255 (opaque), as an image, since
	 * MicroEmulator's drawRGB writes the pixels without blending them.
	 */
	static void fillMask( Graphics g, int x, int y, int w, int h, int alpha, int colour )
	{
		// A new w * h array is made on every call. MIDP's createRGBImage rejects a width or height
		// of 0.
		int[] rgb = new int[ w * h ];
		for( int i = 0; i < rgb.length; i++ )
			rgb[i] = ( alpha << 24 ) | colour;
		g.drawImage( Image.createRGBImage( rgb, w, h, true ), x, y, Graphics.LEFT | Graphics.TOP );
	}

	static Image loadImage( String path )
	{
		try
		{
			return Image.createImage( path );
		}
		catch( Exception e )
		{
			System.out.println( "cannot load " + path + ": " + e );
			// Callers get null for a missing or bad image and must check for it.
			return null;
		}
	}
}

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Frames cut from one image, grouped in animations. Data layout: byte frame count, then for each
 * frame a byte piece count and per piece six shorts: source x, y, width, height, then the piece's
 * offset from the draw point; then byte animation count, and for each animation a byte frame
 * count and that many byte frame numbers.
 */
public final class SpriteSheet
{
	private Image image;
	private short[][] frames;
	private byte[][] anims;

	void load( Image image, DataInputStream dis ) throws IOException
	{
		this.image = image;
		// All counts are signed bytes. A count above 127 reads as negative, and making the array
		// then throws.
		frames = new short[ dis.readByte() ][];
		for( int i = 0; i < frames.length; i++ )
		{
			frames[i] = new short[ dis.readByte() * 6 ];
			for( int j = 0; j < frames[i].length; j++ )
				frames[i][j] = dis.readShort();
		}
		anims = new byte[ dis.readByte() ][];
		for( int i = 0; i < anims.length; i++ )
		{
			anims[i] = new byte[ dis.readByte() ];
			dis.readFully( anims[i] );
		}
		// This closes the caller's stream, even though the stream was opened outside.
		dis.close();
	}

	int getFrame( int anim, int index )
	{
		return anims[ anim ][ index ];
	}

	/**
	 * Draws the frame's pieces about (x, y), mirrored across it when flipX or flipY.
	 */
	void drawFrame( Graphics g, int x, int y, boolean flipX, boolean flipY, int frame )
	{
		short[] p = frames[ frame ];
		// Flipping both ways is a 180 degree turn, and flipping only vertically is a mirror turned
		// 180 degrees.
		int transform = flipX ? ( flipY ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR ) : ( flipY ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE );
		for( int i = 0; i < p.length; i += 6 )
		{
			// A flip mirrors each piece's place as well. A piece at x offset 4 and 10 wide lands
			// at -14, so it spans -14 to -4.
			int dx = flipX ? -p[i + 4] - p[i + 2] : p[i + 4];
			int dy = flipY ? -p[i + 5] - p[i + 3] : p[i + 5];
			g.drawRegion( image, p[i], p[i + 1], p[i + 2], p[i + 3], transform, x + dx, y + dy, Graphics.LEFT | Graphics.TOP );
		}
	}
}

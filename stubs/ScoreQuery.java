import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Stand-in for the platform's score query service, which cannot be reached here: a form that says
 * so, whose back command puts back the screen that was shown.
 */
public final class ScoreQuery implements CommandListener
{
	private Display display;
	private Displayable shown;

	public void init( Display display )
	{
		this.display = display;
		shown = display.getCurrent();
	}

	public void show()
	{
		Form form = new Form( "游戏积分查询" );
		form.append( "无法连接积分服务。" );
		form.addCommand( new Command( "返回", Command.BACK, 1 ) );
		form.setCommandListener( this );
		display.setCurrent( form );
	}

	public void commandAction( Command c, Displayable d )
	{
		display.setCurrent( shown );
	}
}

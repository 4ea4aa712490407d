/*
 * The shooter's start: shows its game canvas, which runs its own repaint thread and ends the
 * application itself (notifyDestroyed) when Exit is chosen on the title.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Hag extends MIDlet
{
	private GameCanvas canvas;

	protected void startApp()
	{
		// Resumed after a pause, the game goes on in the same canvas.
		if(canvas == null)
		{
			canvas = new GameCanvas(this);
			Display.getDisplay(this).setCurrent(canvas);
		}
	}

	protected void pauseApp() {}

	protected void destroyApp(boolean unconditional) {}
}

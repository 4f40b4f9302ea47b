import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * 程序入口: shows the one GameScreen that runs the whole game.
 */
public class GameMidlet extends MIDlet {
	/** 显示屏 */
	public Display display;
	/** 声音开关 */
	boolean soundOn = true;
	GameScreen canvas;

	protected void startApp() {
		display = Display.getDisplay(this);
		// startApp runs again after a pause, so the existing canvas is reused rather than rebuilt.
		if (canvas == null)
			canvas = new GameScreen(this);
		display.setCurrent(canvas);
	}

	protected void pauseApp() {
		GameScreen.pauseGame();
	}

	protected void destroyApp(boolean unconditional) {
		// destroyApp can arrive before startApp ever created the canvas.
		if (canvas != null)
			canvas.stopLoop();
	}
}

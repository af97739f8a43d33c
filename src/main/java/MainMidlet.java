/*
 * Entry point of the MIDlet. The constructor builds the single GameMain screen and caches the
 * Display in statics. startApp shows that screen, pauseApp opens its pause menu, and exit ends the
 * app through the static instance.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {
	public static GameMain gameScreen;
	public static Display display;
	public static MainMidlet instance;

	public MainMidlet() {
		instance = this;
		gameScreen = new GameMain();
		display = Display.getDisplay(this);
	}

	protected void startApp() {
		display.setCurrent(gameScreen);
	}

	protected void pauseApp() {
		if (gameScreen != null)
			gameScreen.openPauseMenu();
	}

	protected void destroyApp(boolean arg0) {
	}

	public static void exit() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

}

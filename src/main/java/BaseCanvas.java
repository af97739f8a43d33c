/*
 * Holds the screen size, layout constants and static key-held flags that the game shares as global
 * state, on a Canvas subclass whose paint draws nothing.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class BaseCanvas extends Canvas {

	public static int unsetKey = -1;
	public final byte keyRepeat = 51;
	public static int screenWidth = 176;
	public static int screenHeight = 240;
	public static int unsetIndex = -1;
	public static int titleHeight = 21;
	public static int lineSpacing = 2;
	public static int padding = 16;
	public static boolean running = true;
	public static boolean upHeld;
	public static boolean downHeld;
	public static boolean leftHeld;
	public static boolean rightHeld;
	public static boolean tipShown;
	public static boolean charging;
	public static boolean fireHeld;

	/**
	 * These menu grid metrics are static, so any change applies to every user at once.
	 */
	static int menuRows = 6;
	static int menuCols = 3;
	static int menuMargin = 5;
	static int menuStart = 1;

	protected void paint(Graphics g) {
	}
}

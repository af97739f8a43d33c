import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots the built MIDlet jar in MicroEmulator (headless, record stores in memory) once for each test
 * class, reaches the game through the MIDlet's class loader and presses keys through the host, which
 * hands them to GameMain's own key handler.
 */
public class Phone {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6,
			RIGHT_SOFT = -7, STAR = 42, POUND = 35;
	public static Object game;
	static ClassLoader loader;
	static DisplayAccess display;

	@BeforeClass
	public static void boot() throws Exception {
		Headless.main(new String[] { "--rms", "memory", System.getProperty("midlet.jar") });
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != null, 10000);
		loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		display = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
		game = get("MainMidlet", "gameScreen");
	}

	static Class<?> type(Object owner) throws Exception {
		if (owner instanceof String) {
			return ((String) owner).startsWith("org.") ? Class.forName((String) owner) : loader.loadClass((String) owner);
		}
		return owner.getClass();
	}

	static Field field(Object owner, String name) throws Exception {
		for (Class<?> c = type(owner); c != null; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (f.getName().equals(name)) {
					f.setAccessible(true);
					return f;
				}
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** A field of an object, or a static field of the game class named by a String. */
	public static Object get(Object owner, String name) throws Exception {
		return field(owner, name).get(owner instanceof String ? null : owner);
	}

	public static int num(Object owner, String name) throws Exception {
		return ((Number) get(owner, name)).intValue();
	}

	public static void set(Object owner, String name, Object value) throws Exception {
		field(owner, name).set(owner instanceof String ? null : owner, value);
	}

	public static Object call(Object owner, String name, Object... args) throws Exception {
		for (Class<?> c = type(owner); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					m.setAccessible(true);
					return m.invoke(owner instanceof String ? null : owner, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	public static int state() throws Exception {
		return num("GameMain", "state");
	}

	public static Object player() throws Exception {
		return get("GameMain", "player");
	}

	/** Waits until the host's event queue has handled everything put in it so far. */
	static void handled() throws Exception {
		for (int round = 0; round < 2; round++) {
			CountDownLatch done = new CountDownLatch(1);
			display.getDisplay().callSerially(done::countDown);
			done.await(5, TimeUnit.SECONDS);
		}
	}

	/** A key goes down through the host, which calls GameMain.keyPressed on its event thread. */
	public static void down(int key) throws Exception {
		display.keyPressed(key);
		handled();
	}

	public static void up(int key) throws Exception {
		display.keyReleased(key);
		handled();
	}

	public static void press(int key) throws Exception {
		down(key);
		up(key);
	}

	public static void hold(int key, int millis) throws Exception {
		down(key);
		Thread.sleep(millis);
		up(key);
	}

	public static void waitFor(Callable<Boolean> done, int millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!done.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting, in state " + state() + ", script state "
						+ num("GameMain", "scriptState") + ", hero at " + (player() == null ? "-" : num(player(), "posX")));
			}
			Thread.sleep(20);
		}
	}

	public static void waitState(int state, int millis) throws Exception {
		waitFor(() -> state() == state, millis);
	}

	/** The last living actor of a kind, or null. */
	public static Object actor(int kind) throws Exception {
		Object[] actors = (Object[]) get("GameMain", "actors");
		for (int i = num("GameMain", "actorCount") - 1; i > 0; i--) {
			if (num(actors[i], "kind") == kind && num(actors[i], "hp") > 0) {
				return actors[i];
			}
		}
		return null;
	}

	/**
	 * Walks the hero next to the actor, facing it: one held key at a time, the last one over half a
	 * second before, so that no double tap dashes past it.
	 */
	public static void approach(Object enemy) throws Exception {
		for (int step = 0; step < 5 && state() == 11; step++) {
			int toward = num(enemy, "screenX") > num(player(), "screenX") ? 4 : 2;
			if (Math.abs(num(enemy, "screenX") - num(player(), "screenX")) <= 18 && num(player(), "facing") == toward) {
				return;
			}
			Thread.sleep(600);
			down(toward == 4 ? RIGHT : LEFT);
			long end = System.currentTimeMillis() + 3000;
			do {
				Thread.sleep(20);
			} while (Math.abs(num(enemy, "screenX") - num(player(), "screenX")) > 12 && System.currentTimeMillis() < end);
			up(toward == 4 ? RIGHT : LEFT);
		}
	}

	/** Walks to the dropped item until it is picked up. */
	public static void pickUp() throws Exception {
		for (int step = 0; step < 30 && (Boolean) get("GameMain", "showBurst"); step++) {
			hold(num("GameMain", "burstX") > num(player(), "posX") ? RIGHT : LEFT, 100);
		}
		org.junit.Assert.assertFalse((Boolean) get("GameMain", "showBurst"));
	}

	/** Attacks the actor until it is removed; true if a hit knocked it back, the way the hero faces. */
	public static boolean defeat(Object enemy) throws Exception {
		boolean pushed = false;
		for (int tap = 0; tap < 40 && num("GameMain", "actorCount") > 1 && actor(num(enemy, "kind")) == enemy; tap++) {
			approach(enemy);
			waitFor(() -> num(player(), "state") == 0, 3000);
			press(FIRE);
			int way = num(player(), "facing") == 4 ? 1 : -1;
			Integer hitAt = null;
			for (int frame = 0; frame < 5; frame++) {
				Thread.sleep(100);
				if (num(enemy, "state") == 10) {
					hitAt = num(enemy, "posX");
				} else if (hitAt != null) {
					pushed |= (num(enemy, "posX") - hitAt) * way >= 3;
				}
			}
		}
		waitFor(() -> (Integer) call("GameMain", "findActorIndex", num(enemy, "id")) == -1, 5000);
		return pushed;
	}

	/** Runs script lines through the game's interpreter, one a frame, and waits until they end. */
	public static void script(String... lines) throws Exception {
		waitFor(() -> num("GameMain", "scriptState") == 5, 15000);
		// one frame more, so that the game has emptied the list of the script that ended
		Thread.sleep(150);
		Vector<?> list = (Vector<?>) get("GameMain", "scriptLines");
		list.removeAllElements();
		set("GameMain", "lineIndex", 0);
		for (String line : lines) {
			call(game, "addScriptLine", line);
		}
		set("GameMain", "scriptState", 3);
		waitFor(() -> num("GameMain", "scriptState") == 5 && num("GameMain", "lineIndex") >= list.size(), 15000);
	}

	/**
	 * The hero loses a life, into the pit or, with hits, at 1 hp to a thrower's hits, and the test
	 * waits until done.
	 */
	public static void loseLife(boolean hits, Callable<Boolean> done) throws Exception {
		if (hits) {
			set(player(), "hp", 1);
			script("<5,l,7,4");
			waitFor(done, 10000);
		} else {
			script("018,1");
			waitFor(() -> num(player(), "state") == 0, 3000);
			down(RIGHT);
			waitFor(done, 5000);
			up(RIGHT);
		}
	}

	/** Waits until play runs with no script pending. */
	public static void playing() throws Exception {
		waitFor(() -> state() == 11 && num("GameMain", "scriptState") == 5, 15000);
	}

	/** From the main menu, 开始游戏 (or 继续游戏), then waits until play begins. */
	public static void startGame(boolean resume) throws Exception {
		waitState(101, 5000);
		if (resume) {
			press(DOWN);
		}
		press(FIRE);
		playing();
		waitFor(() -> num(player(), "state") == 0, 5000);
	}

	/** A new game, then the trigger scripts up to stage n, as stepping on their cells runs them. */
	public static void stage(int n) throws Exception {
		newGame();
		for (int next = 2; next <= n; next++) {
			call(game, "runScript", get("GameMain", "resourcePak"), "/to" + next + ".s");
			int stage = next;
			waitFor(() -> num(get("GameMain", "session"), "stage") == stage && num("GameMain", "scriptState") == 5
					&& (state() == 11 || state() == 15), 15000);
		}
	}

	/**
	 * After a paid message the game sets its canvas current again; MicroEmulator then sends
	 * hideNotify, which opens the pause menu: close it and wait for play.
	 */
	public static void hostResumed() throws Exception {
		if (state() == 18) {
			press(LEFT_SOFT);
		}
		playing();
	}

	/**
	 * Back to the main menu: from play through the pause menu's 退出游戏, as a player leaves, so the
	 * game loop is frozen while everything is freed; from any other page through resetToMenu.
	 */
	public static void toMenu() throws Exception {
		waitFor(() -> state() != 100, 5000);
		if (state() == 11) {
			press(RIGHT_SOFT);
		}
		if (state() == 18) {
			press(UP);
			press(FIRE);
		} else if (state() != 101) {
			call(game, "resetToMenu");
		}
		waitState(101, 5000);
	}

	/** Back to the main menu, then a new game. */
	public static void newGame() throws Exception {
		toMenu();
		startGame(false);
	}
}

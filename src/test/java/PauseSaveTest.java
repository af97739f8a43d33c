/*
 * Covers the pause menu, saving to the record store named "Ssss" and resuming from it. Each test
 * from b onward leaves for the main menu and starts a new game through Phone, so none depends on
 * where the previous one stopped in play. The save written in c and f is what h later overwrites,
 * and f and h both resume by choosing the second main menu item. Test g opens the pause menu
 * without a key, from the host's pauseApp and from another Displayable becoming current.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Issue: pause menu, save and continue. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseSaveTest extends Phone {
	@Test
	public void a_continueWithoutSaveStartsNewGame() throws Exception {
		// The resume item, chosen before any test here has saved, still starts stage one with the
		// hero at x 48.
		startGame(true);
		assertEquals("第一关", get(game, "stageTitle"));
		assertEquals(48, num(player(), "posX"));
		assertEquals(6, num("GameMain", "actorCount"));
	}

	@Test
	public void b_pauseMenuFreezesPlayAndResumes() throws Exception {
		newGame();
		press(RIGHT_SOFT);
		assertEquals(18, state());
		// The item order sets the key paths below: DOWN reaches save, DOWN twice reaches help, and
		// UP from the first item wraps round to exit.
		assertArrayEquals(new String[] { "返回游戏", "保存游戏", "游戏帮助", "退出游戏" }, (String[]) get(get(game, "menuOverlay"), "items"));
		int x = num(player(), "posX");
		// Holding RIGHT for half a second while paused must leave the hero's x unchanged.
		hold(RIGHT, 500);
		assertEquals(x, num(player(), "posX"));
		assertEquals(18, state());
		press(FIRE);
		assertEquals(11, state());
		// LEFT_SOFT closes the pause menu just as choosing the first item does.
		press(RIGHT_SOFT);
		press(LEFT_SOFT);
		assertEquals(11, state());
		hold(RIGHT, 300);
		assertTrue(num(player(), "posX") > x);
	}

	@Test
	public void c_saveWritesTheRecord() throws Exception {
		newGame();
		press(RIGHT_SOFT);
		press(DOWN);
		press(FIRE);
		// Saving passes through state 108, and the store is only opened once play is back at 11.
		assertEquals(108, state());
		waitState(11, 5000);
		// openRecordStore with false throws when the store does not exist, so this also checks
		// that saving created it.
		RecordStore store = RecordStore.openRecordStore("Ssss", false);
		assertEquals(1, store.getNumRecords());
		store.closeRecordStore();
	}

	@Test
	public void d_helpFromPauseMenu() throws Exception {
		newGame();
		press(RIGHT_SOFT);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		assertEquals(105, state());
		press(DOWN);
		// Help opened from pause scrolls by 16 as on the main menu, and LEFT_SOFT steps back one
		// page at a time: help, then the pause menu, then play.
		assertEquals(-16, num(game, "scrollY"));
		press(UP);
		assertEquals(0, num(game, "scrollY"));
		press(LEFT_SOFT);
		assertEquals(18, state());
		press(LEFT_SOFT);
		assertEquals(11, state());
	}

	@Test
	public void e_exitFreesAndNewGameStartsAgain() throws Exception {
		newGame();
		press(RIGHT_SOFT);
		// After exit every loaded resource checked below is null, so the new game that follows has
		// to load them all again.
		press(UP);
		press(FIRE);
		waitState(101, 5000);
		assertNull(get("GameMain", "mapData"));
		assertNull(get(game, "tileImages"));
		assertNull(get(game, "hudBar"));
		assertNull(get("Fighter", "fireImage"));
		assertNull(get(player(), "attackFrames"));
		startGame(false);
		assertEquals("第一关", get(game, "stageTitle"));
	}

	@Test
	public void f_continueRestoresTheSave() throws Exception {
		newGame();
		hold(RIGHT, 800);
		// Sets the script variable stage to 7, so that the reload can be checked to restore
		// variables too.
		script("8stage=7");
		set(player(), "hp", 70);
		set(player(), "lives", 5);
		set("GameMain", "heartCount", 2);
		set("GameMain", "maxCharge", 20);
		// Position and scroll offset are read after the walk, so they can be compared exactly with
		// what the save brings back.
		int x = num(player(), "posX");
		int offset = num(game, "mapOffsetX");
		press(RIGHT_SOFT);
		press(DOWN);
		press(FIRE);
		waitState(11, 5000);
		// Leaving through the pause menu frees everything, so the values checked below can only
		// come back from the record.
		toMenu();
		startGame(true);
		assertEquals(x, num(player(), "posX"));
		assertEquals(offset, num(game, "mapOffsetX"));
		assertEquals(70, num(player(), "hp"));
		assertEquals(5, num(player(), "lives"));
		assertEquals(2, num("GameMain", "heartCount"));
		assertEquals(20, num("GameMain", "maxCharge"));
		assertEquals(7, call(game, "getVariableValue", "stage"));
	}

	@Test
	public void g_hostPauseOrHiddenCanvasOpensPauseMenu() throws Exception {
		newGame();
		// Both the host's pauseApp and, below, making a Form current in place of the canvas put
		// the game in the pause menu, 18.
		MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).pauseApp();
		assertEquals(18, state());
		press(LEFT_SOFT);
		assertEquals(11, state());
		display.setCurrent(new Form("other"));
		handled();
		assertEquals(18, state());
		// handled waits until the host has delivered what making the canvas current again set off,
		// before LEFT_SOFT closes the pause menu it opened.
		display.setCurrent((javax.microedition.lcdui.Displayable) game);
		handled();
		press(LEFT_SOFT);
		assertEquals(11, state());
	}

	@Test
	public void h_unreadableSaveStartsNewGame() throws Exception {
		toMenu();
		// a save cut short after the hearts
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream record = new DataOutputStream(bytes);
		record.writeShort(1);
		record.writeInt(7);
		record.writeShort(0);
		record.writeShort(0);
		record.writeShort(70);
		record.writeShort(2);
		RecordStore store = RecordStore.openRecordStore("Ssss", true);
		// setRecord replaces only an existing record, and record 1 already exists from the saves
		// in c and f.
		store.setRecord(1, bytes.toByteArray(), 0, bytes.size());
		store.closeRecordStore();
		// Resuming from the short record falls back to a fresh stage one: default x, one heart and
		// stage 1, with none of the 70 or 2 written above.
		startGame(true);
		assertEquals("第一关", get(game, "stageTitle"));
		assertEquals(48, num(player(), "posX"));
		assertEquals(1, num("GameMain", "heartCount"));
		assertEquals(1, call(game, "getVariableValue", "stage"));
	}
}
